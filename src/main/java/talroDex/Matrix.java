package talroDex;

/**
 * A sparse matrix ADT. Creates a matrix from Strings, specifying
 * each coordinate on entering the value.
 * Each row is a linked list of its elements; rows are linked to
 * the following row. Suited to datasets in which elements are
 * irregularly or minimally populated in two dimensions.
 **/
public final class Matrix
{
   /**
    * Nodes of one row are chained by nextElt in rising column order, starting at a column-0 head.
    * Rows run in rising order: every node's nextRow points to the head of the next row, and
    * rowHead points to its own row's head.
    */
   Matrix rowHead;      // pointer to head of row
   Matrix nextRow;      // pointer to next row
   Matrix nextElt;      // pointer to next element in this row.
   int row, col;
   String value;

   /**
    * Instantiate an empty Matrix. Adding any element at row x col y
    * will produce an r x c matrix where dimensions correspond to
    * the added element.
    **/
   public Matrix ()
   {
      // An empty matrix is a row-0, column-0 head with a null value.
      rowHead = this;
   }

   private Matrix (int r, int c, String e)
   {
      this(r, c, e, null);
   }

   /**
    * With no head given and c above 0, a column-0 head with a null value is made in front of this
    * node, so every row starts at column 0.
    */
   private Matrix (int r, int c, String e, Matrix head,
		   Matrix nr, Matrix ne)
   {
      if (head == null) {
	 if (c != 0) rowHead = new Matrix(r, 0, null, null, nr, this);
	 else        rowHead = this;
      } else {
	 rowHead = head;
      }
      row = r;
      col = c;
      value = e;
      nextRow = nr;
      nextElt = ne;
   }

   private Matrix (int r, int c, String e, Matrix nr, Matrix ne)
   {
      this(r, c, e, null, nr, ne);
   }

   private Matrix (int r, int c, String e, Matrix nr)
   {
      this(r, c, e, null, nr, null);
   }

   /** 
    * Add an element to the matrix.
    * @param r row
    * @param c column
    * @param e element
    * @exception IllegalArgumentException if element already exists
    **/
   public final synchronized void addElement (int r, int c, String e)
      throws IllegalArgumentException
   {
      // nearest gives the last row at or before r, and within row r the last node at or before
      // column c. A new row goes right after near, and every node of near's row is relinked to it.
      Matrix near = nearest(r, c);
      if (near.row != r) {
	 Matrix newr = new Matrix(r, c, e, near.nextRow);
	 near.setNextRow(newr.rowHead);
	 return;
      } else if (c != near.col) {
	 near.nextElt = new Matrix(r, c, e, near.rowHead, near.nextRow, near.nextElt);
      } else if (near.value != null) {
	 throw new IllegalArgumentException("Element already in Matrix");
      } else {
	 near.value = e;
      }
   }

   /**
    * Add an element to the matrix.
    * Unlike <code>addElement</code>, no exception is thrown if
    * element exists.
    * @param r row
    * @param c column
    * @param e element
    **/
   public final synchronized void updateElement (int r, int c, String e)
   {
      Matrix near = nearest(r, c);
      try {
	 if (near == null) {
	    addElement(r, c, e);
	 } else if (near.row != r || near.col != c) {
	    // The search restarts from near, which lies at or before (r, c).
	    near.addElement(r, c, e);
	 } else {
	    near.value = e;
	 }
      } catch (IllegalArgumentException x) {
	 x.printStackTrace();
      }
   }

   /**
    * Remove all elements from the matrix.
    * Will create the empty matrix; e.g., matrix.removeAllElements() 
    * will produce an empty 0x0 matrix to work with.
    **/
   public final synchronized void removeAllElements ()
   {
      // row and col are kept.
      nextRow=nextElt=null;
      value=null;
   }

   /**
    * Get element at specified row and column.
    * @param r row
    * @param c column
    * @exception ArrayIndexOutOfBoundsException if element does not exist
    **/
   public final synchronized String elementAt (int r, int c)
      throws ArrayIndexOutOfBoundsException
   {
      Matrix m = nearest(r, c);
      // A null value counts as absent, so empty column-0 heads are never returned.
      if (m == null || m.row != r || m.col != c || m.value==null) {
	 throw new ArrayIndexOutOfBoundsException("Element row="+r+" col="+c+" is not in matrix");
      } else {
	 return m.value;
      }
   }

   /**
    * Remove element at specified row and column.
    * @param r row
    * @param c column
    * @exception ArrayIndexOutOfBoundsException if element does not exist
    **/
   public final synchronized void removeElementAt (int r, int c)
      throws ArrayIndexOutOfBoundsException
   {
      Matrix nxt, last, m = nearest(r, c);
      if (m == null || m.row != r || m.col != c) {
	 throw new ArrayIndexOutOfBoundsException("Element row="+r+" col="+c+" is not in matrix");
      } else if (c == 0) {
	 // A column-0 head is only emptied, never unlinked, since the row's other nodes hang from it.
	 m.value = null;
      } else {
	 nxt=last=m.rowHead;
	 while(nxt.col != c) { last = nxt; nxt = nxt.nextElt; }
	 last.nextElt = nxt.nextElt;
      }
   }

   /**
    * Remove row r and everything in it; following rows move up by one.
    * @param r row index of row to remove
    **/
   public final synchronized void removeRow (int r)
   {
      Matrix nxt;
      
      // Row 0 is removed by copying row 1 into this node, so the object callers hold stays the
      // head. The moved nodes are repointed to it, and all rows are renumbered one lower. With row
      // 1 empty, row 0 is left empty and only the later rows move up.
      if (r == 0) {
	 value = null;
	 nextElt = null;
	 if (nextRow != null && nextRow.row > 1) {
	    for (nxt = nextRow; nxt != null; nxt = nxt.nextRow)
	       nxt.updateRowNum(nxt.row-1);
	 } else if (nextRow != null) {
	    Matrix newr = nextRow;
	    nextRow = newr.nextRow;
	    nextElt = newr.nextElt;
	    row = newr.row;
	    col = newr.col;
	    value = newr.value;
	    for (nxt = nextElt; nxt != null; nxt = nxt.nextElt) {
	       nxt.rowHead = this;
	    }
	    for (nxt = this; nxt != null; nxt = nxt.nextRow) {
	       nxt.updateRowNum(nxt.row-1);
	    }
	 }
      } else {
	 Matrix last = this;
	 // Later rows move up by one even when row r has no node.
	 for (nxt = nextRow; nxt != null && nxt.row < r; nxt = nxt.nextRow)
	    last = nxt;
	 if (nxt != null) {
	    if (nxt.row == r) {
	       last.nextRow = nxt.nextRow;
	       nxt.value = null;
	       nxt.nextElt = null;
	       nxt = nxt.nextRow;
	    }
	    while (nxt != null) {
	       nxt.updateRowNum(nxt.row-1);
	       nxt = nxt.nextRow;
	    }
	 }
      }
   }

   /**
    * Return the number of rows in this matrix: the index of the last
    * row, plus one if that row is not empty.
    **/
   public final synchronized int rows ()
   {
      Matrix nxt = this;
      while (nxt.nextRow != null) nxt = nxt.nextRow;
      // If the last row is 4 and holds values, this gives 5; if row 4 is empty, it gives 4.
      return ((nxt.nextElt == null && nxt.value==null)?nxt.row:nxt.row+1);
   }

   private final synchronized void updateRowNum (int i)
   {
      Matrix m = this;
      while (m != null) {
	 m.row = i;
	 m = m.nextElt;
      }
   }

   /**
    * Return an enumeration of the elements of this matrix,
    * traversed forward by rows.
    **/
   public final synchronized MatrixEnumeration elements ()
   {
      return new MatrixEnumeration(this);
   }

   private final synchronized Matrix nearest (int r, int c)
   {
      Matrix m = this;

      while (r > m.row) {
	 if (m.nextRow != null && m.nextRow.row <= r)    m = m.nextRow;
	 else                                            return m;
      }

      while (m.nextElt != null && c >= m.nextElt.col) { m = m.nextElt; }

      return m;
   }

   private final synchronized void setRowHead ()
   {
      Matrix m = nextElt;
      while (m != null) { 
	 m.rowHead = this; 
	 m = m.nextElt;
      }
   }

   private final synchronized void setNextRow (Matrix nr)
   {
      Matrix m = this;
      while (m != null) { 
	 m.nextRow = nr; 
	 m = m.nextElt; 
      }
   }
}
