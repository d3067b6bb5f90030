/*
 * Walks a Matrix forward, element by element along each row's nextElt chain, then on to the next
 * row through nextRow, skipping rows that have neither a value nor elements. currRow and currCol
 * report the node last reached.
 */
package talroDex;

import java.util.Enumeration;

/**
 * Enumeration traverses rows and cols (hence, <code>elements()</code>)
 **/
public final class MatrixEnumeration extends Object implements Enumeration
{
   private Matrix m;
   /**
    * False until the first step, so the starting node's own value is handed out once before moving
    * on.
    */
   private boolean started;

   public MatrixEnumeration (Matrix s)
   {
      m = s;
      started = false;
   }
   
   public boolean hasMoreElements ()
   {
      if (m == null) {
	 return false;
      } else if (!started && m.value != null) {
	 return true;
      } else if (m.nextElt != null) {
	 return true;
      } else {
	 return hasMoreRows();
      }
   }

   public boolean hasMoreRows ()
   {
      if (m.nextRow == null) return false;
      // A row counts only when its head has a value or it has any element; empty rows are passed
      // over.
      for(Matrix m2 = m.nextRow; m2.value == null && m2.nextElt == null; ) {
	 m2 = m2.nextRow;
	 if (m2 == null) {
	    return false;
	 }
      }
      return true;
   }

   public Object nextElement ()
   {
      if (!started) {
	 started = true;
	 if (m.value != null) {
	    return m.value;
	 }
      } 
      if (m == null) {
	 return null;
      } else if (m.nextElt != null) {
	 m=m.nextElt;
      } else if ((m=findNextRow()) == null) {
	 return null;
      }
      return m.value;
   }

   public int currRow ()
   {
      return m.row;
   }
   
   public int currCol ()
   {
      return m.col;
   }

   /**
    * Returns null on the last non-empty row, and the position is kept.
    */
   public String nextRow ()
   {
      Matrix next = findNextRow();
      if (next == null) return null;
      m = next;
      return m.value;
   }

   public String advanceTo (int r)
      throws IllegalArgumentException
   {
      started = true;
      if (r < m.row || r == m.row) {
	 throw new IllegalArgumentException("r must be greater than current row: r="+r+"current row="+ m.row);
      }
      Matrix s = m;
      // Moves one row at a time. If row r itself is absent, it stops on the first later row. On
      // running off the end, the old position is restored before throwing.
      while (m != null && m.row < r) {
	 m = findNextRow();
      }
      if (m == null) {
	 m = s;
	 throw new IllegalArgumentException("requested row too large: r="+ r);
      }
      return m.value;
   }
   
   private Matrix findNextRow ()
   {
      started = true;
      Matrix next=m.nextRow;
      if (next == null) {
	 return null;
      } 
      while (next.value == null && next.nextElt == null) {
	 next = next.nextRow;
	 if (next == null) { 
	    return null; 
	 }
      }
      // A row whose head has no value starts at its first element instead.
      return (next.value != null) ? next : next.nextElt;
   }
}
