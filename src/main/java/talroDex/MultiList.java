package talroDex;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.Shape;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.BitSet;

/**
* This class implements a multi-column table. The rows are stored in
* a matrix of cells, the columns have headings that can be clicked
* for sorting and splitters that can be dragged to resize the columns.
* The selection facility can be single or multi.
*
* The list is drawn into an offscreen image which is only rebuilt when
* its size or the column layout changes; otherwise it is repainted in place.
*/

public final class MultiList extends Panel implements ItemSelectable, MouseListener, MouseMotionListener, FocusListener, AdjustmentListener, KeyListener, Folders
{
	// Variable Scope constants
	public static final long CLICKTHRESHOLD=350;
	/**
	 * Alignment values stored in columnAlignments. LEFT equals defaultColumnAlignment.
	 */
	public static final int LEFT				= 0;
	public static final int CENTER			= 1;
	public static final int RIGHT				= 2;
	protected static final int BORDER			= 1;
	/**
	 * A press or hover is on a splitter when x lies strictly within 3 pixels of it, a band 5
	 * pixels wide.
	 */
	protected static final int RESIZE_FUDGE_FACTOR = 3;

	//
	// These are the gray shades used for a pressed column heading.
	static Color thirtyThreePercentGray		= new Color( 33 * 0x010101 );
	static Color sixtySixPercentGray		= new Color( 67 * 0x010101 );

	//
	// These variables manage states that you might want to
	// change throughout the course of the lists life.
	protected boolean allowSorting			=true;
	protected boolean allowDragging			=true;	
	protected boolean multiSelect			=false;	
	protected boolean allowResizingOfColumns=true;	

	//
	// These variables manage information about columns
	protected String[] headings;	
	protected int headingHeight;			// height of the headings
	protected Font textFont;				// current font of the text
	/**
	 * splitters[k] and splitters[k + 1] are the left and right x of column k in image coordinates.
	 * The length is headings.length + 1, splitters[0] is 0 and the last entry is the total column
	 * width.
	 */
	protected int[] splitters;		
	protected int[] columnAlignments;		// alignment of each column
	protected final static int defaultColumnAlignment=LEFT;		// default alignment
	/**
	 * null means the columns share the width equally. Otherwise the Resizer scales them.
	 */
	protected int[] columnSizes;

	//
	// These variables manage states of the lists
	protected int columnClicked=-1;
	protected int lastColumnClicked=-1;
	/**
	 * The heading that was pressed but which the mouse has left during a drag; -1 for none.
	 */
	protected int memoryClick=-1;
	/**
	 * The row with the focus box and the anchor of shift ranges; -1 for none. It need not be
	 * highlighted.
	 */
	protected int selectedRow=-1;

	//
	// This contains the highlighted rows
	protected BitSet highlightedRows=new BitSet();

	//
	// This variable manages the cells of the List.
	protected Matrix cells = new Matrix();	
	protected int cellHeight;				// calculated height
	/**
	 * Always set together with sbVPosition.
	 */
	protected int topRow;					// Top row visble in the list
	protected int cachedHeight=-1;			// Height at the last rebuild of the offscreen image
	protected int cachedWidth=-1;			// Width at the last rebuild of the offscreen image
	protected int cachedLastSplitter=-1;
	protected int dragColumn=-1;			// splitter that is being dragged
	/**
	 * Image coordinates, so it includes sbHPosition.
	 */
	protected int xDragLast=-1;				// last x position of the dragger
	protected int sbVPosition;				// position of the Vertical scroll bar 
	protected int sbHPosition;				// position of the horizontal scroll bar 
	/**
	 * 15 until the first layout, then the bar's preferred width minus 1, or 0 while the bar is
	 * hidden.
	 */
	protected int verticalScrollbarWidth=15;		// width of the vertical scroll bar
	/**
	 * 0 while the horizontal bar is hidden.
	 */
	protected int scrollbarHeight;
	protected final static int minColumnWidth=10;

	//
	// These variables manages the scroll bars and other 
	// objects
	protected transient long clickTime;
	protected Scrollbar verticalScrollbar;			// vertical scroll bars 
	protected Scrollbar horizontalScrollbar;		// horizontal scroll bar
	protected ActionListener actionListener;		// action listener called for doubleclick and enter events
	protected ItemListener itemListener;			// item listener called for selection changes

	//
	// First column whose splitter can be resized
	private int firstReCol=1;

	// 
	// These variables manage the various states the list can take.
	protected transient boolean isDragging=false;			// true if a splitter is being dragged
	protected transient boolean msgDragging=false;			// true if a msg has been selected to be dragged
	protected transient boolean clickedInHeadings=false;	// true if the mouse was pressed somewhere in the heading window
	protected transient boolean sbVShow=false;			// if the vertical scroll bar is shown this is true
	protected transient boolean sbHShow=false;			// if the horizontal scroll bar is shown this is true
	protected transient boolean forceRedraw=false;
	protected transient boolean forceColumnSizeRecalc=false;	// forces the column sizes to be recalculated
	protected transient boolean forceFullRedraw=false;			// forces a full redraw of the image
	protected transient boolean isSuppressRedraw=false;			// surpressor for redrawing screen
	protected transient boolean redrawWasSupressed=false;		// redraw was surprssed
	protected transient boolean hasFocus=false;				// has the keyboard focus

	//
	// These variables manage the actual drawing of the list.
	protected transient Image offscreenImage;
	protected transient Graphics offscreenImageGraphics;

	/**
	* Creates a new <code>MultiList</code> instance. Single selection.
	*/
	public MultiList(Font listFont)
	{
		this(0,false, listFont);
	}

	/**
	* Creates a new <code>MultiList</code> instance.
	*
	* @param multi of type <code>boolean</code>, true for multiple selections
	*/
	public MultiList(boolean multi, Font listFont)
	{
		this(0,multi, listFont);
	}

	/**
	* Creates a new <code>MultiList</code> with the given number of columns,
	* selection mode and font.
	*/
	public MultiList(int numberOfColumns, boolean multi, Font listFont)
	{
		// creates the columns;
		internalCreateColumns(numberOfColumns);

		// sets the multi select variables
		multiSelect=multi;

		// sets the layout scheme
		super.setLayout(null);

		// sets the list font
		setFont(listFont);

		// sets the color to white
		setBackground(Color.white);

		// Creates the ScrollBar and adds it
		verticalScrollbar=new Scrollbar(Scrollbar.VERTICAL);
		// Both bars start hidden. redraw shows them and places them with setBounds, which works
		// because the layout is null. This class's setLayout does nothing, so the constructor
		// calls the super method.
		verticalScrollbar.setVisible(false);	
		verticalScrollbar.addAdjustmentListener(this);
		add(verticalScrollbar);
		
		// creates the horizontal scroll bar
		horizontalScrollbar=new Scrollbar(Scrollbar.HORIZONTAL);
		horizontalScrollbar.setVisible(false);
		horizontalScrollbar.addAdjustmentListener(this);
		add(horizontalScrollbar);
		
		//
		// Add All of the Input listeners
		addMouseListener(this);	
		addMouseMotionListener(this);
		addFocusListener(this);
		addKeyListener(this);

		//
		// Add Component listener
		addComponentListener(new Resizer(this));
	}

	/**
	* <code>setNumberOfCols</code>: this method will change the number of columns
	* in the multi list. When the number changes, all existing headings are
	* dropped and every column gets a default name.
	*
	* @param numberOfCols <code>int</code> refering to the new number of columns
	* to have in the MultiList.
	*/
	public void setNumberOfCols(int numberOfCols)
	{
		// Checks to if the number of cols has changed
		if (numberOfCols != headings.length)
		{
			// The columns are emptied first, so resizeHeadings names every column "Column n" and
			// spaces the splitters minColumnWidth apart. Example: 3 columns give 0,10,20,30.
			// Alignments and column sizes are dropped as well.
			internalCreateColumns(0);
			resizeHeadings(numberOfCols);

			//
			// Set the force column resize to true
			forceColumnSizeRecalc=true;

			// Triggers the redraw event
			if(isSuppressRedraw==false)
			{
				// raise the redraw flag
				forceRedraw=true; repaint();
			}

			else
			{
				redrawWasSupressed=true;
			}
		}
	}

	/**
	* <code>setFirstResizableColumn</code>: forces the list to not resize a column
	* to the left of the parameter. When the list is resized, the columns from
	* this one on are resized pro rata relative to each other.
	*/
	public void setFirstResizableColumn(int columnNumber)
	{
		// At least 1, because splitter 0 is the left edge and the Resizer reads
		// splitters[firstReCol - 1].
		if (columnNumber<1)
			columnNumber=1;

		// sets the internal variable
		firstReCol=columnNumber;
	}

	/**
	* <code>setSort</code>: sets the column that was last used for sorting.
	*
	* @param columnNumber a negative one signifies the default case.
	*/
	public void setSort(int columnNumber)
	{
		lastColumnClicked=columnNumber;
	}

	/**
	* <code>getNumberOfRows</code> returns the total number of rows in
	* the MultiList class.
	*
	* @return <code>int</code> number of rows in the multilist.
	*/
	public int getNumberOfRows()
	{
		return cells.rows();
	}

	/**
	* <code>SetHeadings</code> designates the strings that are to be displayed at the
	* top of the multi list, these strings also define the columns.
	*
	* @param newHeadings are the headings of the columns; an empty array removes all columns.
	*/
	public void setHeadings(String[] newHeadings)
	{
		// suppresses the redrawing of the screen
		boolean suppress=setSupressRedraw(true);
	
			// an empty array removes all columns
			if(0 == newHeadings.length)
				internalCreateColumns(0);
				
			// performs the calculation of the headings
			else
				calcHeadings(newHeadings);

			//
			// Set the force column resize to true
			forceColumnSizeRecalc=true;

			// Triggers the redraw event
			if(isSuppressRedraw==false)
			{
				// raise the redraw flag
				forceRedraw=true; repaint();
			}

			else
			{
				redrawWasSupressed=true;
			}

		// redraws all the headings
		setSupressRedraw(suppress);
	}

	/**
	* <code>setFont</code> changes the font of the list. 
	*
	* @param newFont new font of the list
	*/
	public void setFont(Font newFont)
	{
		// recalculates the heights if the font has changed
		if ( textFont != newFont && ((textFont == null) || (textFont.equals(newFont) == false)))
		{
			// Sets the internal text font
			textFont = newFont;
			FontMetrics fontMetrics = getFontMetrics(textFont);

			// Reflects changes in heights
			cellHeight=fontMetrics.getHeight();
			// Example: a font with height 15 and leading 2 gives cellHeight 15 and headingHeight
			// 15 + 2 + 5 + 2 = 24.
			headingHeight=cellHeight + fontMetrics.getLeading() + 5 + BORDER + BORDER;

			// Triggers the redraw event
			if(isSuppressRedraw==false)
			{
				// raise the redraw flag
				forceRedraw=true; repaint();
			}

			else
				redrawWasSupressed=true;
		}
	}

	/**
	* <code>setColumnAlignments</code> the parameters are "Left", "Center"
	* or "Right"; any other value or null means LEFT.
	* @param newColumnAlignments the columns that need their alignments set
	* set to null or empty to remove all column alignments.
	*/
	public void setColumnAlignments(String[] newColumnAlignments)
	{
		// an empty array counts as null
		if (newColumnAlignments != null)
		{
			// removing all column alignments
			if(newColumnAlignments.length == 0)
				newColumnAlignments=null;
		}

		// Sets the array according to the inputed data. Unknown values
		// become LEFT
		if (newColumnAlignments != null)
		{
			// creates the new array
			columnAlignments=new int[newColumnAlignments.length];

			// Iterates through all the columns and converts each string to an alignment
			for (int k=0; k < newColumnAlignments.length; k++)
			{
				// Obtains an alignment string
				String alignmentString = newColumnAlignments[k];
				// Unknown or null strings stay LEFT, which is 0.
				int localAlignment = defaultColumnAlignment;

				// set the local alignment if an alignment string is available
				if (alignmentString != null)
				{
					//
					// Checks which alignment to set
					if ( alignmentString.equalsIgnoreCase("Left") ) {
						localAlignment = LEFT;
					}
					else if( alignmentString.equalsIgnoreCase("Center") ) {
						localAlignment = CENTER;
					}
					else if( alignmentString.equalsIgnoreCase("Right") ) {
						localAlignment = RIGHT; 
					}
				}

				// stores the alignment of the column
				columnAlignments[k]=localAlignment;
			}
		}

		// sets them to null
		else
			columnAlignments=null;

		// Triggers the redraw event
		if (isSuppressRedraw==false)
		{
			forceRedraw=true; repaint();
		}

		else
			redrawWasSupressed=true;
	}

	/**
	* <code>getColumnAlignment</code> return a the column alignment
	* of a single column by referencing the column alignments. If the 
	* column alignment is invalid this method will return the default 
	* alignment: LEFT.
	*
	* @param columnNumber is the column number.
	* @return <code>int</code> the alignment of the column.
	*/
	protected int getColumnAlignment(int columnNumber)
	{
		if (columnAlignments != null)
		{
			// Entries of -1, and columns past the end of the array, fall back to LEFT.
			if ((columnNumber < columnAlignments.length) && (columnAlignments[columnNumber] != -1))
				return columnAlignments[columnNumber];
		}

		// This is the default alignment
		return defaultColumnAlignment ;
	}

	/**
	* <code>setColumnSizes</code> this method will let you set individual column sizes.
	* The splitters are recalculated from the sizes as far as there are splitters
	* for them.
	*
	* @param newColumnSizes this sets the size of the columns in the multi list;
	* null makes the columns share the width of the list equally.
	*/
	public void setColumnSizes(int[] newColumnSizes)
	{
		// suppress the drawing of the list
		boolean suppress=setSupressRedraw(true);

		// The first case is that the column sizes
		// are given
		if (newColumnSizes != null)
		{
			//
			// copies the new column sizes
			columnSizes=new int[newColumnSizes.length];

			// The splitters are the running sums of the sizes. Example: sizes {50,80,30} give
			// 0,50,130,160. Sizes beyond the number of columns are stored but move no splitter.
			int tmpSplitter=0;
			for(int k=0; k < newColumnSizes.length; k++)
			{
				// copy
				int temp=newColumnSizes[k];
				columnSizes[k]=temp;

				// sets the correct splitter
				if(splitters.length > (k+1))
					splitters[k+1]=(tmpSplitter += temp);
			}

			// the first splitter is always at zero
			if (splitters.length > 1)
				splitters[0]=0;
		}

		// if the column sizes are set to null then the columns
		// share the width of the list
		else
		{
			columnSizes=null;
			adjustHeadings();
		}

		// redraws the screen
		if (isSuppressRedraw==false)
		{
			forceRedraw=true; repaint();
		}

		else
			redrawWasSupressed=true;

		// resets the suppress settings of the list
		setSupressRedraw(suppress);
	}

	/**
	* <code>getSelectedRow</code> gets the selected row.
	*
	* @return <code>int</code> the selected row if exactly one row
	* is selected, otherwise -1.
	*/
	public int getSelectedRow()
	{
		// get the array of selected rows
		int[] selected = getSelectedRows();

		// check to make sure that
		// exactly one row was
		// selected
		if(selected.length == 1)
			return selected[0];

		// error code for getSelectedRow()
		return -1;
	}

	/**
	* <code>selectAll</code> selects all the rows in the multi list
	* if and only if the multi list
	* was initiated with a multiselect variable set to true.
	*/
	public void selectAll()
	{
		int rows;
		if (multiSelect==false)
			return;
	
		// iterates through the matrix
		rows=cells.rows();
		for(int k=0; k < rows; k++)
		{
			// Each newly selected row fires its own SELECTED event.
			selectRow(k);
		}
	}

	/** 
	* <code>deSelectAll</code> deselects all the elements in the multi list.
	*/
	public void deselectAll()
	{
		// The rows are read before deselecting because deselectRow clears the bits.
		int[] rows = getSelectedRows();
		for(int k=0; k < rows.length; k++)
			deselectRow(rows[k]);
	}

	/**
	* <code>getSelectedRows</code> get the list of rows that are currently
	* selcted
	*
	* @return <code>int[]</code> returns an empty int array if no rows are selected
	*/
	public int[] getSelectedRows()
	{
		int count=0;
		// size() is the BitSet's capacity in bits, not the number of set bits, so every bit that
		// can be set is scanned. Rows come out in ascending order.
		int rowsSize=highlightedRows.size();

		//
		// Determines the number of rows to search through
		for(int k=0; k < rowsSize; k++)
			if(highlightedRows.get(k))
				count++;

		//
		// Creates the array of rows that are indicated to be selected
		int[] array = new int[count];

		//
		// Fills the selected row items
		int j=0;
		for(int k=0; k < rowsSize; k++)
			if(highlightedRows.get(k))
				array[j++]=k;

		//
		// returns the selected rows
		return array;
	}

	/**
	* Return selected items in this list as object
	*
	* @return an Object[] of selected interger valued objects
	*/  
    public Object[] getSelectedObjects()
	{	
            // The row indices are returned as Integer objects in ascending order.
            int[] selected = getSelectedRows();
		
            // converts the integer valued items into object items
            int selectedSize=selected.length;
            Integer[] returnArray =new Integer[selectedSize];

	    // adds the Row values to the new object array
	    for (int k=0; k < selectedSize; k++) {
	        returnArray[k]=new Integer(selected[k]);
            }

            return returnArray;
	}

	/**
	* <code>setSupressRedraw</code> will cause the list to 
	* ignore all redraw events to the list. In the event that
	* a redraw event was called during the supression of the
	* draw of the list a redraw will occur. This method will also
	* return the old value of the boolean, so later the old value
	* of the boolean supresses redraw variable can be restored
	*
	* @param suppress if true supresses the draw of the screen
	*/
	public boolean setSupressRedraw(boolean suppress)
	{
		// Determines if the old value of the supression is 
		// different from the supression being set.
		boolean oldValue=isSuppressRedraw;
		// The old value is returned so callers can nest: setSupressRedraw(true) ...
		// setSupressRedraw(old). Only a change from true to false with a recorded request issues a
		// repaint, so inner calls that restore true do not flush.
		isSuppressRedraw=suppress;

		// redraw event occurs
		if ((oldValue != isSuppressRedraw))
		{
			// A redraw event occured during the event
			// cycle and the surpressor was lifted
			if ((isSuppressRedraw==false)&&(redrawWasSupressed==true))
			{
				redrawWasSupressed=false;

				// raise the redraw flag
				if (isSuppressRedraw==false)
				{
					forceRedraw=true; repaint();
				}

				else
					redrawWasSupressed=true;
			}
		}

		// returns the old value
		return oldValue;
	}

	/**
	* resizes the heading fields of the list according to the following rule:
	* 1) any added fields will have the following names: "Column " plus a number
	* 2) fields beyond the new number of columns are dropped.
	*/
	protected void resizeHeadings(int numberOfCols)
	{
		if (numberOfCols == headings.length)
			return;

		// creates a new array of strings
		String[] newStringArray = new String[headings.length + (numberOfCols - headings.length)];

		// creates the new spliters
		int[] newSplitters=new int[newStringArray.length + 1];

		// Iterates through the new columns
		for (int k=0; k < newStringArray.length; k++)
		{
			// Checks to see if the headings have not been exceeded
			// then that index is added to the string array.

			if (k < headings.length)
			{
				newStringArray[k]=headings[k];
				// Kept columns keep their splitters. Example: splitters 0,100,200 grown to 4
				// columns become 0,100,200,210,220.
				newSplitters[k+1]=splitters[k+1];
			}

			// Otherwise it adds in a default heading
			else
			{
				 newStringArray[k]=("Column ") + (k+1);

				 // the new splitter is placed the minimum column width
				 // after the previous one
				 newSplitters[k+1]=newSplitters[k] + minColumnWidth;
			}
		}

		// duplicates the value of the new string array
		headings=newStringArray;
		splitters=newSplitters;
		// Fixed column sizes are left as they are; without them the next redraw shares the width
		// equally.
		if (columnSizes==null)
		{
			// forces the column sizes to be recalculated
			forceColumnSizeRecalc=true;
		}
	}

	/**
	* <code>setListItems</code> fills the list from the string array, one
	* row per string with the cells separated by ';'.
	* THE MATRICX IS CLEARED HERE.
	*
	* @param list       - the set of items that need to be put in the list
	*/
	public void setListItems(String[] list)
	{
		String rowString=null;

		//
		// suppress the drawing of the list
		boolean suppress=setSupressRedraw(true);
		// The finally block restores the previous suppression even if a row fails, and requests
		// one redraw for the whole fill.
		try
		{
			// Clears the contents of the current list
			clear();

			// Fills the cells with new items
			for(int k=0; k < list.length; k++)
			{
				int elementStart, elementCount, column;
				// A null row is stored as one empty cell plus padding.
				rowString=list[k];

				//
				// copies a null string
				if(rowString == null)
					rowString=("");

				// length of the current string
				int stringLength = rowString.length();

				// sets the initial element start to zero and then increments as a position
				elementStart = 0;
				// Example: "a;;b" gives cells "a", "", "b", and "a;" gives "a" and "". The extra
				// pass at j == stringLength closes the last cell. The loop below pads the row with
				// empty cells up to headings.length.
				elementCount = 0;

				// Iterates through the string
				for(int j=0; j <= stringLength; j++)
				{
					// Adds a string to the element
					if(j == stringLength || rowString.charAt(j)==';')
					{
						// gets the element column
						column = elementCount++;

						// Creates the current string
						String currentString = rowString.substring(elementStart, j);

						// creates a new string if the current string is null
						if(currentString == null)
							currentString = "";

						// Adds the string to the current string
						cells.updateElement(k, column, currentString);

						// Triggers the redraw event
						if(isSuppressRedraw==false)
						{
							// raise the redraw flag
							forceRedraw=true; repaint();
						}

						else
							redrawWasSupressed=true;

						// the next element starts after the separator
						elementStart=j + 1;
					}
				}

				// fills in the remaining columns
				while(elementCount < headings.length)
				{
					// gets the element column
					column = elementCount++;

					// Creates the current string
					String currentString = "";

					// creates a new string if the current string is null
					if (currentString == null)
						currentString = "";

					// Adds the string to the current string
					cells.updateElement(k, column, currentString);

					// Triggers the redraw event
					if(isSuppressRedraw==false)
					{
						// raise the redraw flag
						forceRedraw=true; repaint();	
					}

					else
						redrawWasSupressed=true;
				}
			}
		}

		// resets the supress parameters of the list
		finally
		{
			// Triggers the redraw event
			if(isSuppressRedraw==false)
			{
				// raise the redraw flag
				forceRedraw=true; repaint();
			}

			else
				redrawWasSupressed=true;

			// resets the suppress settings of the list
			setSupressRedraw(suppress);
		}
	}

	/**
	* <code>setListItems</code> fills the list from a two dimensional array,
	* one row per inner array and one cell per string. The matrix is cleared
	* first and missing cells are filled with empty strings.
	*/
	public void setListItems(String[][] rows)
	{
		int k,j;

		//
		// suppress the drawing of the list
		boolean suppress=setSupressRedraw(true);
		try
		{
			// Clears the contents of the current list
			clear();

			// Fills the cells with new items
			for(k=0; k < rows.length; k++)
			{
				for(j=0; j < rows[k].length; j++)
				{
					// Fills in the rest of the array with strings
					String currentString=rows[k][j];

					// creates a new string if the current string is null
					if(currentString == null)
						currentString = "";

					// Adds the string to the current string
					cells.updateElement(k, j, currentString);

					// Triggers the redraw event
					if(isSuppressRedraw==false)
					{
						// raise the redraw flag
						forceRedraw=true; repaint();
					}

					else
						redrawWasSupressed=true;
				}

				// fills in the remaining columns
				while(j < headings.length)
				{
					// Fills in the rest of the array with strings
					String currentString = "";

					// creates a new string if the current string is null
					if(currentString == null)
						currentString = "";

					// Adds the string to the current string
					cells.updateElement(k, j++, currentString);

					// Triggers the redraw event
					if(isSuppressRedraw==false)
					{
						// raise the redraw flag
						forceRedraw=true; repaint();
					}

					else
						redrawWasSupressed=true;
				}
			}
		}

		// resets the supress parameters of the list
		finally
		{
			// Triggers the redraw event
			if(isSuppressRedraw==false)
			{
				// raise the redraw flag
				forceRedraw=true; repaint();
			}

			else
				redrawWasSupressed=true;

			// resets the supress property of the list
			setSupressRedraw(suppress);
		}
	}

	/**
	* adds one row at the end of the list, the cells separated by ';'
	*
	*@param row - the row of strings to be inserted in the table
	*/
	public void addRow(String row)
	{
		// declare the elementCount and the elementStart
		int elementCount, elementStart, column;
		int stringLength = row.length();

		// sets the initial element start to zero and then increments as a position
		elementCount=0; elementStart=0;
		// The new row's index is the current row count, so it follows the last row.
		int rows=cells.rows();

		// Iterates through the string
		for(int k=0; k <= stringLength; k++)
		{
			// Adds a string to the element
			if((k == stringLength) || (row.charAt(k) == ';'))
			{
				// gets the element column
				column = elementCount++;

				// Creates the current string
				String currentString = row.substring(elementStart, k);

				// creates a new string if the current string is null.
				// null strings should not be inserted into the cells array.
				if(currentString == null)
					currentString = "";

				// Adds the string to the current string
				cells.updateElement(rows, column, currentString);

				//
				// Triggers the redraw event
				if(isSuppressRedraw==false)
				{
					// raise the redraw flag
					forceRedraw=true; repaint();
				}

				else
					redrawWasSupressed=true;

				// the next element starts after the separator
				elementStart=k + 1;
			}
		}//for

		// fills in the remaining columns
		while(elementCount < headings.length)
		{
			// gets the element column
			column=elementCount++;

			// Creates the current string
			String currentString = "";

			// creates a new string if the current string is null
			if(currentString == null)
				currentString = "";

			// Adds the string to the current string
			cells.updateElement(rows, column, currentString);

			// Triggers the redraw event
			if(isSuppressRedraw==false)
			{
				// raise the redraw flag
				forceRedraw=true; repaint();
			}

			else
				redrawWasSupressed=true;
		}
	}

	/**
	* <code>getListItems</code> returns the rows of the list, each row
	* as one string with the cells separated by ';'.
	*
	* @return <code>String[]</code> one string per row.
	*/
	public String[] getListItems()
	{
		int k=0, j=0;

		// Iterates through the matrix
		int rows=cells.rows();

		// creates the array of rows
		String[] returnValue=new String[rows];
		for(k=0; k < rows; k++)
		{
			StringBuffer sb = new StringBuffer();
			// Only headings.length cells per row are returned. Extra cells stored by setListItems
			// or addRow are left out.
			for(j=0; j < headings.length; j++)
			{
				String currentString=getCellText(k, j);
				if(j != 0)
					sb.append(';');

				sb.append(currentString != null ? currentString : "");
			}

			// adds a new string to the return value
			returnValue[k]=new String(sb);
		}

		// returns the strings to the caller
		return returnValue;
	}

	/**
	* <code>setAllowSorting</code> enables or disables the ability of the
	* user to sort by clicking the column headings.
	*
	* @param activeSorting if true enables sorting.
	*/
	public void setAllowSorting(boolean activeSorting)
	{
		if (allowSorting != activeSorting)
			allowSorting=activeSorting;
	}

	/**
	* <code>setAllowDragging</code> the list will allow people to drag items in the list.
	*
	* @param activeDragging if true enables dragging
	*/
	public void setAllowDragging(boolean activeDragging)
	{
		if (allowDragging != activeDragging)
		{
			// Changing the setting cancels a message drag in progress.
			msgDragging=false;
			allowDragging=activeDragging;
		}
	}

	/** 
	* <code>adjustHeadings</code> recalculates the splitter values so that the
	* columns share the width of the list equally. Any previous values will be lost.
	*/
	public void adjustHeadings()
	{
		// With no headings the arrays are reset, leaving the single splitter 0.
		if(headings.length == 0)
		{
			internalCreateColumns(0);

			// Triggers the redraw event
			if(isSuppressRedraw==false)
			{
				// raise the redraw flag
				forceRedraw=true; repaint();	
			}

			else
				redrawWasSupressed=true;

			// terminates here
			return;
		}

		// sets up some local variables
		int j=0;
		Dimension size = getSize();
	
		//, width of 1/(# of colum)
		int wholeColumnSize = (size.width - verticalScrollbarWidth) / headings.length;

		//remainder to add to each column as width
		int remainder = size.width - verticalScrollbarWidth- wholeColumnSize * headings.length;

		// Iterates through all the headings
		splitters[0] = 0;
		for(int k=0; k < headings.length; k++)
		{
			// places each splitter after its column, spreading the
			// remainder over the first columns
			splitters[k + 1] = (j +=  wholeColumnSize + ((k < remainder) ? 1 : 0));
		}
	}

	/**
	* <code>internalCreateColumns</code> creates the columns based on the number
	* that the user wishes to set them. set clears out all old information.
	*
	* @param numbOfColumns defines the number of columns for the purposes 
	* of multi list.
	*/
	protected void internalCreateColumns(int numbOfColumns)
	{
		// Alignments and fixed sizes are dropped with the columns, and every splitter starts at 0.
		headings=new String[numbOfColumns];
		splitters=new int[numbOfColumns + 1];
		columnAlignments=null;
		columnSizes=null;
	}

	/**
	* Clears all the information from the list and initializes the cells.
	*/
	public void clear()
	{
		// deletes all the cells
		cells.removeAllElements();

		//
		// initializes the parameters of the list box
		xDragLast = -1;        // last x (where the mouse was down)
		isDragging=false;      // start the flag for dragging in false
		msgDragging=false;     // start the flag for message dragging in nothing being dragged
		selectedRow=-1;        // starting out no row is selected

		//
		// clears the selection and scroll position
		highlightedRows = new BitSet();
		topRow=0;
		sbVPosition=0;
	
		// Triggers the redraw event
		if(isSuppressRedraw==false)
		{
			// raise the redraw flag
			forceRedraw=true; repaint();	
		}

		else
			redrawWasSupressed=true;
	}

	/**
	* <code>removeRow</code> this method removes the given row of the multi list.
	* The selection bits of the following rows are moved up one place.
	*
	* @param row which item in the Multi List is to be removed. If the argument
	* is out of range nothing happens.
	*/
	public void removeRow(int row)
	{
		int k;
		int rows = cells.rows();

		if ((row < 0) || (row > (rows - 1)))
			return;

		// Removes the row
		cells.removeRow(row);

		// The focus row goes with its row, highlighted or not, and moves up with the rows below it.
		if (selectedRow==row)
			selectedRow=-1;
		else if (selectedRow>row)
			selectedRow--;

		//
		// Updates the row selected bit set
		if (highlightedRows.get(row))
		{
			highlightedRows.clear(row);
		}

		//
		// Iterates through the remaining rows that can be selected
		for(k=(row+1);k<rows;k++)
		{
			// Bits move down one place in ascending order, so a bit is never moved twice. Example:
			// bits {2,5} with row 3 removed become {2,4}.
			if(highlightedRows.get(k))
			{
				highlightedRows.clear(k);
				highlightedRows.set(k-1);
			}
		}

		//
		// Triggers the redraw event
		if(isSuppressRedraw==false)
		{
			// raise the redraw flag
			forceRedraw=true; repaint();	
		}

		else
			redrawWasSupressed=true;
	}

	/**
	* <code>addCell</code> sets the text of a single cell.
	*
	* @param row the row in which to add the cell
	* @param column the column in which to add the cell
	* @param text the text of the cell; null is stored as an empty string
	*/
	public void addCell(int row, int column, String text)
	{
		// ensures that the text is not null
		if(text == null)
			text = "";

		cells.updateElement(row, column, text);

		// Triggers the redraw event
		if(isSuppressRedraw==false)
		{
			// raise the redraw flag
			forceRedraw=true; repaint();	
		}

		else
			redrawWasSupressed=true;
	}

	/**
	* Returns the text inside the cell.
	*
	* @param row the row of the cell
	* @param column the column of the cell
	* @return the text, or an empty string if the cell is out of range.
	*/
	public String getCellText(int row, int column)
	{
		try
		{
			// Only ArrayIndexOutOfBoundsException is turned into an empty string; other exceptions
			// pass through.
			return cells.elementAt(row, column);
		}
		catch(ArrayIndexOutOfBoundsException ex)
		{		
			return "";
		}
	}

	/**
	* <code>update</code> paints without clearing the background first
	*/
	public void update(Graphics graphics)
	{
		// Overridden so the background is not cleared before paint, which copies the whole image.
		paint(graphics);
	}

	/**
	* Paints the list by copying the offscreen image, redrawing it first
	* if the size changed or a redraw was requested.
	*
	* @param graphics  - graphics to use.
	*/
	public void paint(Graphics graphics)
	{
		// forces a redraw to occur if the offscreen image is null for whatever reason
		if (offscreenImage == null)
			redraw();

		// check to make sure the offscreenImage is not null
		if(offscreenImage == null)
			return;

		//
		// if the graphics has no font, set the list font and skip this paint
		if(graphics.getFont() == null)
		{
			graphics.setFont(textFont);
			return;
		}

		//
		// this method will make sure that the screen is redrawn even though if
		// the size of the screen changes
		Dimension size = getSize();
		// Comparing with size.width matches what redraw stores in cachedWidth.
		if((cachedWidth != size.width || cachedHeight != size.height || forceRedraw))
			redraw();

		//
		// the visible area without the scroll bars
		int maxHeight=size.height - scrollbarHeight;
		// The graphics are shifted by -sbHPosition, so image x sbHPosition appears at screen x 0.
		// The clip, the frame and the corner between the bars are placed at sbHPosition for that
		// reason.
		int maxWidth=size.width -verticalScrollbarWidth;

		//
		// Shifts the offScreen Image to the horizontal position of the slider
		graphics.translate(-sbHPosition,0);

		//
		// Paints the Corner that needs to be painted of the two scroll bars
		if(sbVShow && sbHShow)
		{
			graphics.setColor(Color.lightGray);
			graphics.fillRect(sbHPosition+maxWidth,maxHeight,verticalScrollbarWidth,scrollbarHeight);
			graphics.setColor(Color.black);
			graphics.drawRect(sbHPosition+maxWidth-1,maxHeight-1,verticalScrollbarWidth,scrollbarHeight);
		}

		// paints the component
		graphics.clipRect(sbHPosition,0,maxWidth,maxHeight);
		graphics.drawImage(offscreenImage,0,0, this);
		graphics.setColor(Color.black);
		graphics.drawRect(sbHPosition,0,maxWidth-1,maxHeight-1);
	}

	/**
	* This checks for column range check
	*/
	protected void rangeCheckColumn(int column)
	{
		if (column < 0 || column > headings.length - 1)
			throw new IllegalArgumentException("Column out of range : "+column);
	}

	/**
	* This check to make sure that the argument pass to the method
	* is a valid alignment.
	*/
	protected void rangeCheckAlignment(int alignment)
	{
		if ((alignment != LEFT) && (alignment != CENTER) && (alignment != RIGHT))
			throw new IllegalArgumentException(alignment + " must be either LEFT, CENTER, or RIGHT");
	}

	/** 
	* Decides whether the vertical scroll bar is needed and recalculates
	* the column widths if necessary.
	*/
	protected void calcVerticalScrollbarPosition(boolean horizontalScrollBar)
	{
		Dimension size=getSize();
		// Without a heading one extra pixel is reserved, as in getNumVisibleRows and drawRows.
		int addedDim=(headingHeight > 0) ? 0 : 1;
		int horizontalBarHeight = (horizontalScrollBar) ? scrollbarHeight : 0;

		int matrixSize = cells.rows() * cellHeight;
		int currDimension = (size.height - headingHeight - BORDER - addedDim) - horizontalBarHeight;
		// Example: 40 rows of 15 pixels need 600. With a height of 400 and a 24 high heading, 375
		// is available, so the vertical bar is shown.
		if(matrixSize > currDimension)
		{
			sbVShow=true;

			// SetThewidth of the scroll bar
			verticalScrollbarWidth=verticalScrollbar.getPreferredSize().width - 1;
		}

		else
		{
			sbVShow=false;
			verticalScrollbarWidth=0;
		}

		// recalculates the column widths if no sizes are set and either a
		// recalculation was forced or the width changed
		if (columnSizes==null)
		{
			// This applies only without fixed sizes. With sizes set, the splitters change only
			// through setColumnSizes, a drag or the Resizer.
			if (forceColumnSizeRecalc || (cachedWidth != (size.width - verticalScrollbarWidth)))
				adjustHeadings();
		}

		// sets the main check to zero
		forceColumnSizeRecalc=false;
	}

	/**
	* Redraws the offscreen image: lays out the scroll bars, rebuilds
	* the image if its size changed and draws the visible rows and the headings.
	*/
	public void redraw()
	{
		int r;

		// Register the size of the image
		Dimension size=getSize();

		//
		// resets that after the first redraw is completed the
		// redraw flag can be set to false.
		forceRedraw=false;

		// cannot draw if the size of the component is zero
		if((size.width == 0) || (size.height == 0))
			return;

		//
		// Sets the vertical scroll bar show
		boolean suppressVal=isSuppressRedraw;
		// Suppression keeps a repaint requested during the column recalculation from setting
		// forceRedraw inside redraw itself. The flag is restored by plain assignment, so such a
		// request is only recorded in redrawWasSupressed.
		isSuppressRedraw=true;
		try
		{
			// The vertical bar is decided first, without a horizontal bar, because the width left
			// for the columns depends on it. The second pass runs only when the columns then
			// overflow.
			calcVerticalScrollbarPosition(false);
		}

		finally
		{
			isSuppressRedraw=suppressVal;
		}

		// this sets up the variable to scroll horizontally
		int horizontalSize=splitters[splitters.length -1];

		//
		// Larger then the width of the column
		if(horizontalSize > (size.width - verticalScrollbarWidth))
		{
			sbHShow=true;

			// sets the scroll bar height
			scrollbarHeight=horizontalScrollbar.getPreferredSize().height - 1;

			// Supresses screen paint then unsuspreses
			suppressVal=isSuppressRedraw;
			isSuppressRedraw=true;
			try
			{
				// recalculates the view size again
				calcVerticalScrollbarPosition(true);
			}

			finally
			{
				isSuppressRedraw=suppressVal;
			}
		}

		// Column is below the required size
		else
		{
			// makes sure that the scroll bar horizontal does not show.
			sbHShow=false;

			// makes sure that the scroll bar height is zero
			scrollbarHeight=0;
		}

		//
		// resets the scroll bar show if not needed.
		if(sbVShow == false)
			sbVPosition=0;

		// resets the horizontal position variable.
		if(sbHShow == false)
			sbHPosition=0;

		// Determines the width of the image
		int width=Math.max(horizontalSize, size.width + sbHPosition);

		// sets up conditions necessary for creating a new image
		if(
			((offscreenImage == null) || (offscreenImageGraphics == null)) ||
			(
				(cachedWidth != width) ||
				(cachedHeight != (size.height)) ||
				(cachedLastSplitter != horizontalSize)
				) ||

				// checks to see if the cached width has changed
				(offscreenImage.getWidth(this) != width) ||

				// forces a full redraw because of a parametric change
				forceFullRedraw)
		{
			//
			// resets the force full redraw flag so the test can be re-run.
			forceFullRedraw=false;

			// disposes of the offscreen image
			if (offscreenImage != null)
			{
				offscreenImage.flush();
				offscreenImage=null;
			}

			// recreates the off screen image
			offscreenImage = createImage(width, size.height);

			// sets the last cached value of width
			cachedWidth=size.width;
			// cachedWidth stores the component width, not the image width, because paint compares
			// it with getSize().width. The image width is checked separately through getWidth.
			cachedHeight=size.height;
			cachedLastSplitter=horizontalSize;

			// disposes of the offscreen image graphics
			if(offscreenImageGraphics != null)
			{
				// Each getGraphics call gives a context for one image, so the old context is
				// disposed of with its image.
				offscreenImageGraphics.dispose();
				offscreenImageGraphics=null;
			}

			// recreates the off screen image graphics
			if(offscreenImage != null)
				offscreenImageGraphics = offscreenImage.getGraphics();
		}

		//
		// fills in the background of the image with a color
		// the color is resized to the rectangle upperleft=0,0
		// lowerRight=width of image, height of list.
		if(offscreenImageGraphics != null)
		{
			offscreenImageGraphics.setColor(Color.white);
			offscreenImageGraphics.fillRect(0, 0, offscreenImage.getWidth(this), size.height);
		}

		//
		// Sets up the scrollbars as appropriate
		int n=cells.rows();
		// With 40 rows and 25 visible, the bar value runs 0..15. The block increment of 24 keeps
		// one row in view across a page step.
		if(sbVShow)
		{
			// getsthe number of visible rows
			int visibleRows = getNumVisibleRows();

			// sets up the scroll bar to scroll the windows
			verticalScrollbar.setBounds(size.width - verticalScrollbarWidth, 0, verticalScrollbarWidth, size.height - scrollbarHeight);

			// sets the values of the scroll bar
			verticalScrollbar.setValues(sbVPosition, visibleRows, 0, n);
			
			// The block increment is one less than a page
			verticalScrollbar.setBlockIncrement(visibleRows - 1);

			// shows the scroll bar
			verticalScrollbar.setVisible(true);
		}

		else
		{
			// sets the top row to zero because there is nothing to view
			topRow=0;

			// sets scroll bar to not be visible
			verticalScrollbar.setVisible(false);
		}

		//
		// Case 2: the horizontal scroll bar is shown and sized
		// along the bottom of the list.
		if(sbHShow)
		{
			int sbH = size.height - scrollbarHeight;
			horizontalScrollbar.setBounds(0,
										 sbH,
										 size.width - verticalScrollbarWidth,            // Width of horizontal scroll bar
										 scrollbarHeight);                            // Height of the horizontal scroll bars

			// The visible amount is the width left for the columns and the maximum is the total
			// column width. Example: 800 wide columns in a 500 wide view let sbHPosition run
			// 0..300.
			horizontalScrollbar.setValues(sbHPosition, size.width - verticalScrollbarWidth, 0, horizontalSize);
			horizontalScrollbar.setBlockIncrement(size.width - verticalScrollbarWidth); 
			horizontalScrollbar.setUnitIncrement(4);
			horizontalScrollbar.setVisible(true);
		}

		//
		// Case non show
		else
		{
			horizontalScrollbar.setVisible(false);
		}

		//
		// draws the rows and the headings into the image
		if(offscreenImageGraphics != null&&headings.length > 0)
		{
			//
			// clips the drawing to the width of the columns
			if(horizontalSize > 0)
				offscreenImageGraphics.clipRect(0, 0, horizontalSize, size.height);

			// the number of rows to draw
			r = (cellHeight > 0) ? getNumVisibleRows() : 0;

			// never draw more rows than the list has
			if(r > n)
				r=n;

			//
			// draws the rows
			offscreenImageGraphics.setFont(textFont);
			// Rows are drawn before the headings and without per-row repaints, since paint copies
			// the whole image afterwards.
			drawRows(topRow, r, false);
			drawHeading(false);
		}
	}

	/**
	* <code>changeSelection</code> changes the selection to the given row
	* and scrolls it into view.
	*
	* @param row the row that is under selection.
	* @param modifiers the input modifiers of the triggering event
	*/
	public void changeSelection(int row,int modifiers)
	{
		boolean suppress=setSupressRedraw(true);
		try
		{
			// checks for validity
			int n=cells.rows();
			// An out-of-range row, for example -1 from a key on an empty list, clears the
			// selection. In multi mode it does not when shift or control is held. In single mode
			// the selection is cleared without an item event.
			if ((row >= n) || (row <= -1))
			{
				int[] currentArray=getSelectedRows();

				// with multi select, shift or control keeps the selection
				if (multiSelect)
				{
					if (((modifiers & InputEvent.SHIFT_MASK) == InputEvent.SHIFT_MASK)
						||((modifiers & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK))
						return;

					//
					deselectEvent(row,currentArray);
				}

				// clears out all previous selections
				highlightedRows=new BitSet();
				// The bits are cleared before repainting, so the old rows are drawn unhighlighted.
				// The return still passes through the finally block.
				paintSelection(currentArray);

				//
				// repaints the list
				repaint(); return;
			}

			// performs the selection according to the selection mode
			if (multiSelect)
				multiSel(row,modifiers);

			else
				singleSel(row, modifiers);

			// scrolls up if the row is above the top row
			if(row < topRow)
			{
				// sets up the scroll to start on the 
				// clicked row
				topRow=row;
				// Moving above the view scrolls so the row becomes the top row.
				if(topRow < 0)
					topRow=0; 

				// sets the vertical position
				sbVPosition=topRow;
				verticalScrollbar.setValue(sbVPosition);

				// Triggers the redraw event
				if(isSuppressRedraw==false)
				{
					// raise the redraw flag
					forceRedraw=true; repaint();	
				}

				else
					redrawWasSupressed=true;
			}

			// case two moving down toward the end of the list
			if(((row - topRow) + 1) > getNumVisibleRows())
			{
				// sets the topRow so the row is the last one shown
				topRow=row - getNumVisibleRows() + 1;

				// problems in the top row 
				if (topRow > n-1)
					topRow=row;

				// sets the vertical position
				sbVPosition=topRow;
				// Moving below the view scrolls the row to the bottom of the view. topRow falls back
				// to row when it would pass the last row.
				verticalScrollbar.setValue(sbVPosition);

				// Triggers the redraw event
				if(isSuppressRedraw==false)
				{
					// raise the redraw flag
					forceRedraw=true; repaint();	
				}

				else
					redrawWasSupressed=true;
			}

			// selects the row in question
			selectedRow=row; drawRows(selectedRow,1,true);

		}
		finally
		{
			// Triggers the redraw event
			if (isSuppressRedraw==false)
			{
				forceRedraw=true; repaint();
			}

			else
				redrawWasSupressed=true;

			// restores the old suppress setting
			setSupressRedraw(suppress);
		}
	}

	/**
	* <code>multiSel</code> performs a selection in multi select mode:
	* control toggles the row, shift selects a range, otherwise the row
	* replaces the selection.
	*/
	private void multiSel(int row, int modifiers)
	{
		// Control toggles the row, shift adds a range and a plain click replaces the selection.
		int k;

		//
		// control toggles the row
		if ((modifiers & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK)
		{
			// remove the item from the bitset
			if(highlightedRows.get(row))
				deselectRow(row);

			// sets the bitset to the row
			else
			{
				removeSelectionBorder();
				selectRow(row);
			}
		}

		// shift selects a range
		else if((modifiers & InputEvent.SHIFT_MASK) == InputEvent.SHIFT_MASK)
		{
			// if the selectedRow == -1 then the
			// starting point of the range is the row variable otherwise
			// it is the selected row
			if(selectedRow == -1)
				selectedRow=row;

			//
			// Sets the bits between the row's within the minimum 
			// and maximum values of the selected row and the 
			// current row
			int min=Math.min(selectedRow,row);
			// The range runs from the anchor selectedRow to the clicked row, both included, and is
			// added to the existing bits. Example: anchor 3, shift-click at 7 sets rows 3..7. One
			// SELECTED event covers the whole range.
			int max=Math.max(selectedRow,row);

			// sets all the values in between the minimum and the 
			// maximum
			for(k=min;k<=max;k++)
			{
				if (k>=0)
					highlightedRows.set(k);
			}

			// notifies the item listener
			if(itemListener != null)
				itemListener.itemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, this, ItemEvent.SELECTED));

			//
			// repaints the changed rows
			selectedRow=-1;
			// selectedRow is -1 while the rows are repainted, so no focus box is drawn.
			// changeSelection then sets it to the clicked row, which anchors the next shift-click.
			int currentArray[]=getSelectedRows();
			paintSelection(currentArray);
		}

		// replaces the selection with the row
		else
		{
			// sets the flag to reflect that no rows are selected
			int[] currentArray=getSelectedRows();
			// At most one DESELECTED event is fired before the bits are replaced. selectRow then
			// fires SELECTED for the clicked row.
			deselectEvent(row, currentArray);

			// clears the selection
			highlightedRows = new BitSet();
			removeSelectionBorder();

			// instructs paint events to draw the old selected items in black
			selectedRow=-1;
			// The old rows are redrawn after the bits are cleared, so they appear unhighlighted.
			paintSelection(currentArray);

			// adds the item to the selected array
			selectRow(row);
		}
	}

	/**
	* <code>singleSelect</code> performs a selection in single select mode.
	*/
	private void singleSel(int row, int modifiers)
	{
		// a row is selected
		if((selectedRow >= 0) && (highlightedRows.get(selectedRow)))
		{
			// If the selected row does not match the event object, the 
			// selected object removes itself.
			if(selectedRow != row)
			{
				deselectRow(selectedRow);
				selectRow(row);
			}

			// unhighlights the row if the user has control-clicked the
			// selected row.
			else if((modifiers & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK)
				deselectRow(selectedRow);

			// nothing needs to be done otherwise
		}

		// nothing was selected 
		else
		{
			// ensures no other rows are selected
			removeSelectionBorder();
			selectRow(row);
		}
	}

	/**
	* <code>deselectEvent</code> fires a deselect event if the current selection
	* holds more than one row or a row other than the given one.
	*/
	private void deselectEvent(int row, int[] currentArray)
	{
		// Example: with selection {4}, clicking row 4 fires nothing and clicking row 6 fires
		// DESELECTED. The test uses selectedRow, not the array contents.
		int size=currentArray.length;

		// Has a new item been selected  
		if((size > 1) || ((size == 1) && (selectedRow != row)))
		{
			if(itemListener != null)
				itemListener.itemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, this, ItemEvent.DESELECTED));
		}
	}

	/** 
	* <code>PaintSelection</code> redraws the given rows if they are visible.
	*/
	protected void paintSelection(int[] array)
	{
		// Rows up to two past the visible count are passed on; drawRows itself rejects rows
		// outside the window.
		int k;
		int sizeOfList=array.length;
		for(k=0; k < sizeOfList; k++)
		{
			int currentRow=array[k];
			int currentDiff = currentRow - sbVPosition;
			if (
					(currentDiff >=0) && 
					(currentDiff <= (getNumVisibleRows() + 1))
				)
				drawRows(currentRow, 1, true);
		}
	}// end of method
 
	/**
	* <code>selectRow</code> selects a row. If multi select is turned off the
	* previously selected row is deselected first.
	*
	* @param i which row to select.
	*/
	protected void selectRow(int i)
	{
		// An already selected row causes no event and no redraw. In single mode the previous row
		// is deselected first, so its DESELECTED event comes before the SELECTED one.
		if(!highlightedRows.get(i))
		{
			// in single select mode the previously selected row is deselected
			if(multiSelect==false)
			{
				int selectedIndex=getSelectedRow();
				if(selectedIndex!=-1)
				{
					// Deselect the last row unless thei is about to 
					// get selected
					if(selectedIndex!=i) deselectRow(selectedIndex);
				}
			}

			// set out the new row
			highlightedRows.set(i);

			// notifies the item listener
			if(itemListener != null)
				itemListener.itemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, this, ItemEvent.SELECTED));

			//
			// draw rows rows
			drawRows(i, 1, true);
			}
		}

	/**
	* <code>deselectRow</code> this is used to de-select a row. It clears the bit
	* in the bit set and redraws the row.
	*
	* @param i which row needs to be deselected
	*/
	protected void deselectRow(int i)
	{
		if(highlightedRows.get(i))
		{
			highlightedRows.clear(i);

			// notifies the item listener
			if(itemListener != null)
				itemListener.itemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, this, ItemEvent.DESELECTED));

			// repaints the list with the new items painted on the screen
			if (i==selectedRow)
				removeSelectionBorder();

			else
				drawRows(i, 1, true);
		}
	}

	/**
	* <code>removeSelectionBorder</code> redraws the selected row without
	* its focus border.
	*/
	protected void removeSelectionBorder()
	{
		// redraws the selected row without the border
		if(selectedRow != -1)
		{
			int row=selectedRow;
			// selectedRow is set to -1 only for the draw call, so drawRows leaves out the focus
			// box, and is then restored.
			selectedRow=-1;

			// draws the rows
			drawRows(row,1,true);
			selectedRow=row;
		}
	}

	/**
	* <code>getPreferredSize</code>: is the preferred size for the multi list:
	* the sum of the column sizes, or 300 if none are set, and ten rows high.
	*
	* @return screen size
	*/
	public synchronized Dimension getPreferredSize()
	{
		// checks the size of the columns for preferred width
		int width=0;
		// Example: sizes 100 and 200 with a 15 wide bar give 315. The height is ten cells plus the
		// heading, 15 * 10 + 24 = 174. verticalScrollbarWidth is 15 until the first layout and 0
		// while the bar is hidden.
		if (columnSizes != null)
		{
			for (int k=0; k < columnSizes.length; k++)
				width += columnSizes[k];

			// adds the size of the scroll bar unconditionally
			width += verticalScrollbarWidth;
		}

		// no column sizes are set
		else
			width=300;

		// returns the new dimension
		return new Dimension(width ,(cellHeight * 10) + headingHeight);
	}

	/**
	* <code>getMinimumSize</code>: is the minimum size for the multi.
	*
	* @return screen size
	*/
	public synchronized Dimension getMinimumSize()
	{
		return getPreferredSize();
	}

	/**
	* add an action listener to the list
	*/
	public void addActionListener(ActionListener actionListener1)
	{
		// The multicaster chains listeners and accepts a null current listener.
		actionListener=AWTEventMulticaster.add(actionListener,actionListener1);
	}

	/**
	* remove an action listener from the list
	*/
	public void removeActionListener(ActionListener actionListener1)
	{
		actionListener=AWTEventMulticaster.remove(actionListener,actionListener1);
	}

	/**
	*  this adds the ItemListener that is used to send events
	*  to inidicate that the user has selected an item
	*/
	public void addItemListener(ItemListener itemListener1)
	{
		itemListener=AWTEventMulticaster.add(itemListener,itemListener1);
	}

	/**
	* remove an item listener from the list
	*/
	public void removeItemListener(ItemListener itemListener1)
	{
		itemListener=AWTEventMulticaster.remove(itemListener,itemListener1);
	}

	/**
	* <code>mouseClicked</code>.
	*/
	public void mouseClicked(MouseEvent event)
	{

	}

	/**
	* <code>mouseEntered</code>
	*/
	public void mouseEntered(MouseEvent event)
	{

	}

	/**
	* <code>mousePressed</code> in the headings starts a splitter drag or
	* presses a column heading; in the body it selects a row, fires the
	* action event on a double click or starts dragging messages.
	*/
	public void mousePressed(MouseEvent event)
	{
		int x=event.getX();
		int y=event.getY();

		// requests the keyboard focus
		requestFocus();

		//
		// Starts out with no column
		clickedInHeadings=false;

		// Case 1: The mouse has pressed in the Column
		if(y < headingHeight)
		{
			// Checks if the user is allowed to size the columns
			if (allowResizingOfColumns)
			{
				// loop through the splitters to see if the user selected one
				for(int k=firstReCol; k < splitters.length; k++)
				{
					// check the value of the dragged column
					int splitter=splitters[k];

					// Check to see if the
					// x value being inspected is within three units of the splitter
					if(x < Math.min((splitter + RESIZE_FUDGE_FACTOR)-sbHPosition, (getSize().width - verticalScrollbarWidth)) &&
					   x > (splitter - sbHPosition - RESIZE_FUDGE_FACTOR) )
					{
						// starts dragging the splitter
						dragColumn=k;
						// The clip is widened to the full image width so the XOR drag line can be
						// drawn right of the last column.
						isDragging=true;

						//
						// Modifies the size of the image
						offscreenImageGraphics.setClip(0,0,Math.max(splitters[splitters.length-1],getSize().width+sbHPosition),getSize().height);	

						// simulates a retrigger of the mouse
						mouseDragged(event); return;
					}
				}
			}

			// Check if sorting is allowed
			if(allowSorting)
			{
				// cycles through the headings events
				for(int k=0; k < headings.length; k++)
				{
					// The x value is inside the heading
					if((x > splitters[k]-sbHPosition) && (x < splitters[k + 1] - sbHPosition - BORDER - 1))
					{
						// A heading press only draws it pressed; sorting waits for the release.
						clickedInHeadings=true;
						columnClicked=k;
						drawHeading(true);
						repaint();
						return;
					}
				}
			}
		}

		// Case 2: The mouse was pressed inside the body
		else
		{
			// ignores presses on the scroll bars
			Dimension size = getSize();
			// Presses on the scroll bar areas are ignored.
			if( (x >= (size.width - verticalScrollbarWidth)) ||
				(y >= (size.height - scrollbarHeight)) ) return;
		
			// the row that was clicked
			int clickedRow = (y - headingHeight) / cellHeight + topRow;

			//
			// Determine if the row is valid
			int n=cells.rows();
			if((clickedRow >=0) && (clickedRow <= n -1))
			{
				// reads in the click time.
				long currentClickTime=event.getWhen();

				//
				// the clicked row is not selected yet
				if(highlightedRows.get(clickedRow) == false)
				{
					//
					// selects the row
					changeSelection(clickedRow, event.getModifiers());

					//
					// prepares dragging of the selected messages
					if(allowDragging)
					{
						msgDragging=true;
						setCursor(new Cursor(Cursor.HAND_CURSOR));
					}
				}

				//
				// a double click on a selected row
				else if((currentClickTime - clickTime) < CLICKTHRESHOLD)
				{
					// A second press on a highlighted row within CLICKTHRESHOLD milliseconds of
					// the previous body press is a double click. The action command is the focus
					// row in decimal.

					//
					// Determines if the action listener was set.
					if(actionListener != null)
						actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, Integer.toString(selectedRow, 10)));

					//
					// restores the default cursor
					setCursor(BMStatics.DEFAULT_CURSOR);
				}

				else if(allowDragging)
				{
					// are ready to be dragged
					msgDragging=true;
					setCursor(new Cursor(Cursor.HAND_CURSOR));
				}

				// remembers the click time
				clickTime=currentClickTime;
			}
		}
	}

	/**
	* <code>mouseReleased</code> finishes a splitter drag, drops dragged
	* messages onto a folder, or sorts by the pressed column heading.
	*/
	public void mouseReleased(MouseEvent event)
	{
		int x=event.getX();

		// Dragging was initiated
		if(isDragging)
		{
			// The mouse was dragged off the window
			if(x < 0)
				x=0;

			// The dragged splitter stays at least minColumnWidth right of the previous one.
			// Example: splitters 0,100,200,300 with splitter 1 released at x 40 give xDragLast 40
			// and difference -60, and so 0,40,140,240. The later columns keep their widths.
			int realStart=dragColumn - 1;

			// Sets up the local variables
			xDragLast=Math.max(splitters[realStart] + minColumnWidth,x + sbHPosition);

			// Determines if the column size change has occured
			int currentSplitter = splitters[dragColumn];
			int difference=xDragLast - currentSplitter;
			boolean performedSplitterChange = (difference == 0) ? false : true;

			// moves the following splitters
			if(performedSplitterChange)
			{
				for(int k=(dragColumn + 1); k < splitters.length; k++)
				{
					splitters[k] += difference;
				}
			}

			// sets the value of the current splitter if necessary
			if(splitters[dragColumn] != xDragLast)
			{
				// The loop above starts after dragColumn, so the dragged splitter itself is set
				// here.
				performedSplitterChange=true;
				splitters[dragColumn]=xDragLast;
			}

			// resets For next drawing all the settings
			xDragLast=-1;
			isDragging=false;

			// restores the default cursor below the headings
			if(event.getY() > headingHeight)
				setCursor(BMStatics.DEFAULT_CURSOR);

			// recalcutates the column sizes if it was set
			if((performedSplitterChange) && (columnSizes == null))
				setColumnSizes(getColumnSizesFromSplitters());

			//
			// Triggers the redraw event
			if(isSuppressRedraw==false)
			{
				// raise the redraw flag
				forceRedraw=true; repaint();	
			}

			else
				redrawWasSupressed=true;

			return;
		}

		// msgDragging
		else if(msgDragging)
		{
			int localX		= event.getX();
			int localY		= event.getY();
			Point listLoc	= this.getLocationOnScreen();

			// Only a release outside the list's bounds drops messages. The parent must be a
			// Folder.
			if(!contains(localX, localY))
			{
				// the folder that holds the list
				Container parent = getParent();
				if(parent instanceof Folder)
				{
					//
					// Searches the folder list for the folder the
					// messages were dropped on
					int k;
					int sizeOfList=folderList.size();
					for(k=0;k<sizeOfList;k++)
					{
						// The drop point is converted to screen coordinates by adding the list's
						// screen location, so it can be tested against each folder.
						if (((Folder)folderList.elementAt(k)).isInside(localX+listLoc.x, localY+listLoc.y))
							break;
					}

					//
					// a folder was found
					if(k < sizeOfList)
					{
						int[] rows = getSelectedRows();
						long[] messageNumbers = new long[rows.length];

						// iterates through all the selected rows
						for(int j=0; j < rows.length; j++)
						{
							String cellText= getCellText(rows[j], 0);
							// Column 0 of every selected row must hold a decimal number, otherwise
							// Long.parseLong throws NumberFormatException.
							messageNumbers[j]=Long.parseLong(cellText);
						}

						//
						// if the modifier is the alt modifier
						if(event.getModifiers() == InputEvent.ALT_MASK)
							((Folder)parent).copyMessages(((Folder)folderList.elementAt(k)).number, messageNumbers);

						//
						// The default is move messages
						else
							((Folder)parent).moveMessages(((Folder)folderList.elementAt(k)).number, messageNumbers);
					}
				}
			}

			//
			// Terminates the flag
			msgDragging=false;
			setCursor(BMStatics.DEFAULT_CURSOR);
		}

		//
		// Determine if a click has occured because if it has then call the
		// users method and set the last selected clicked method to the default.
		if(columnClicked != -1)
		{
			//
			// the container of the list
			Container parent = getParent();

			//
			// Sets the sorting on the folder
			if(parent instanceof Folder)
				((Folder)parent).setSorting(columnClicked, (columnClicked ==  lastColumnClicked));

			//
			// Sets the sorting on the topic
			else if(parent instanceof Topic)
				((Topic)parent).setSorting(columnClicked, (columnClicked ==  lastColumnClicked));

			//
			// remembers the sorted column
			lastColumnClicked=columnClicked; columnClicked=-1;
		}
	}

	/**
	* <code>mouseExited</code>
	*/
	public void mouseExited(MouseEvent event)
	{
		Cursor cursor=getCursor();
		if(cursor != null)
		{
			// restores the default cursor
			if((cursor.getType() != Cursor.DEFAULT_CURSOR) && !isDragging && !msgDragging)
				setCursor(BMStatics.DEFAULT_CURSOR);
		}
	}

	/**
	* <code>mouseMotion</code> shows the resize cursor when the mouse is
	* over a splitter in the headings.
	*/
	public void mouseMoved(MouseEvent event)
	{
		// check to see whether the user should be allowed to resize
		int cursorType=Cursor.DEFAULT_CURSOR;
		if (allowResizingOfColumns)
		{
			// sets up whether to set the cursor to the resize cursor
			boolean setResizeCursor=false;

			// The event is at the header level
			if(event.getY() < headingHeight)
			{
				// determines if the x value is within plus minus three
				// of any resizable splitter
				int x=event.getX();
				// The same hit test as in mousePressed, so the resize cursor appears exactly where
				// a drag can start.
				for(int k=firstReCol; k < splitters.length; k++)
				{
					int splitter=splitters[k];

					// Check to see if the
					// x value being inspected is within three units of the splitter
					if(x < Math.min((splitter + RESIZE_FUDGE_FACTOR) - sbHPosition, getSize().width - verticalScrollbarWidth) &&
					   x > (splitter - sbHPosition - RESIZE_FUDGE_FACTOR) )
					{
						// sets the splitters
						setResizeCursor=true;
						break;
					}
				}
			}

			//
			// The resize cursor should be set
			if(setResizeCursor)
				cursorType=Cursor.W_RESIZE_CURSOR;

			// Gets the cursor and sets the cursor type as appropriate
			Cursor currCursor = getCursor();
			// The cursor is only replaced when its type differs, so plain mouse moves create no
			// new cursors.
			if((currCursor != null) && (cursorType != currCursor.getType()))
				setCursor(new Cursor(cursorType));
		}
	}

	/**
	* handles dragging:
	*  case 1: a column heading was pressed; dragging out of it releases the
	*          heading and dragging back in presses it again.
	*  case 2: a splitter is being dragged; the drag line is drawn in XOR mode.
	*/
	public void mouseDragged(MouseEvent event)
	{
		// While a heading is pressed, leaving it moves the column into memoryClick and draws it
		// released. Coming back presses it again. Only a column still pressed at release sorts.
		int x=event.getX(),
			y=event.getY();

		// gets the size of the element being inspected
		Dimension size=getSize();

		//case 1: the user is not dragging the splitters raw
		if(isDragging == false)
		{
			if(clickedInHeadings)
			{
				// case where a heading is pressed
				if(columnClicked > -1)
				{
					// The first heading reaches to x 0 and the last one to the component width, so
					// presses near the outer edges still count.
					int minimum = (columnClicked == 0) ? 0 : splitters[columnClicked] - sbHPosition;
					int maximum = (columnClicked == headings.length - 1) ? size.width : splitters[columnClicked + 1] - sbHPosition;

					// Checks to see if the mouse left the pressed heading
					if((x < minimum) ||
					   (x > maximum) ||
					   (y > headingHeight) || (y < 0))
					{
						// remembers the heading and draws it released
						memoryClick=columnClicked; columnClicked=-1;
						drawHeading(false); paint(getGraphics());
					}
				}

				//
				// case where the mouse returns into the remembered heading,
				// which is drawn pressed again.
				else if(memoryClick > -1)
				{
					int minimum = (memoryClick == 0) ? 0 : splitters[memoryClick]- sbHPosition;
					int maximum = (memoryClick == headings.length - 1) ? size.width : splitters[memoryClick + 1] -sbHPosition;
					if((x > minimum) &&
					   (x < maximum) &&
					   (y < headingHeight) && (y > 0))
					{
						columnClicked=memoryClick; memoryClick=-1;
						drawHeading(true); paint(getGraphics());
					}
				}
			}
		}

		// case 2: a splitter is being dragged
		else
		{
			// stops the dragging column because it went outside the perimeter
			if(x < 0)
				x=0;

			// the area between the old and the new drag line
			int lBound=Math.min(x,xDragLast - sbHPosition);
			// xDragLast is in image coordinates and x in screen coordinates. Example: with
			// sbHPosition 50, old line 150 and x 120, screen x 100..120 (width 21) is repainted.
			int uBound=Math.max(x,xDragLast - sbHPosition);

			// draws in XOR mode so drawing a line twice erases it
			offscreenImageGraphics.setColor(Color.white);
			// XOR drawing of the same line twice restores the pixels. The old line at xDragLast is
			// erased and the new one drawn. On the first call xDragLast is -1, outside the image,
			// so only the new line shows.
			offscreenImageGraphics.setXORMode(Color.gray);
		
			// Erases the previous line
			offscreenImageGraphics.drawLine(xDragLast, 0, xDragLast, size.height);

			// draws the new line
			offscreenImageGraphics.drawLine(x + sbHPosition, 0, x + sbHPosition, size.height);
			offscreenImageGraphics.setColor(getForeground());
			offscreenImageGraphics.setPaintMode();

			//
			// remembers the position of the drag line
			xDragLast=x + sbHPosition;
			repaint(lBound, 0,(uBound - lBound + 1), getSize().height);
		}
	}

	/**
	* <code>keyTyped</code>
	*/
	public void keyTyped(KeyEvent event)
	{
	}

	/**
	* <code>keyReleased</code>
	*/
	public void keyReleased(KeyEvent event)
	{
	}

	/**
	* <code>keyPressed</code>
	*/
	public void keyPressed(KeyEvent event)
	{
		// Gets the modifiers
		int modifiers = event.getModifiers();
		// The event modifiers are passed on, so shift or control with a key extends the selection
		// in multi mode.
		switch (event.getKeyCode())
		{

			// KEY CASE 1: 
			case KeyEvent.VK_DOWN:
				//
                if(selectedRow < (cells.rows() - 1))
					changeSelection(selectedRow + 1, modifiers);

				// On the last row down does nothing. With selectedRow -1 it selects row 0.
				break;

			// KEY CASE 2: 
			case KeyEvent.VK_UP:
				//
                if(selectedRow > 0)
					changeSelection(selectedRow - 1, modifiers);
				else
					changeSelection(0, modifiers);

				break;

			// KEY CASE 3:
			case KeyEvent.VK_PAGE_DOWN:
				//
                changeSelection(Math.min((selectedRow+getNumVisibleRows()), cells.rows()-1), modifiers);
                // The target is capped at the last row. On an empty list it is -1, which clears
                // the selection.
                break;

			// KEY CASE 4:
			case KeyEvent.VK_PAGE_UP:
				//
                changeSelection(Math.max((selectedRow-getNumVisibleRows()), 0), modifiers);
				break;

			// KEY CASE 5:
			// Sends event if the enter keye was selected
			case KeyEvent.VK_ENTER:
				if(selectedRow > -1)
				{
					if(actionListener != null)
						actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, Integer.toString(selectedRow, 10)));
					break;
				}
		}
	}

	/**
	* <code>adjustmentValueChanged</code>
	*/
	public void adjustmentValueChanged(AdjustmentEvent event)
	{
		// topRow and sbVPosition are kept equal. drawRows and paintSelection test visibility
		// against sbVPosition.
		if(event.getSource() == verticalScrollbar)
		{
			// does not continue if the top row and the 
			// vertical scroll bar value are identical
			if(topRow != verticalScrollbar.getValue())
			{
				// effects the change
				topRow=verticalScrollbar.getValue();
				
				// keeps the vertical position in step
				sbVPosition=topRow;

				// invokes the redraw event otherwise
				if(isSuppressRedraw==false)
				{
					forceRedraw=true; repaint();
				}

				else
					redrawWasSupressed=true;
			}
		}

		// the horizontal scroll bar fired an event
		else if(event.getSource() == horizontalScrollbar)
		{
			// Sets the horizontalPosition to the slider value
			if(sbHPosition != horizontalScrollbar.getValue())
			{
				// sbHPosition is a pixel offset into the image; paint translates by it.
				sbHPosition = horizontalScrollbar.getValue();

				// invokes the redraw event otherwise
				if(isSuppressRedraw==false)
				{
					forceRedraw=true; repaint();
				}

				else
				{
					redrawWasSupressed=true;
				}
			}
		}
	}

	/**
	* set the appropriate state change events 
	*/
	protected void sourceItemEvent(int stateChange)
	{
		// sets up the event chain
		if(itemListener != null)
			itemListener.itemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, this, stateChange));
	}

	/**
	* <code>RepaintSelection</code> repaints the selected row and the
	* highlighted rows. This method is called by the focus events so the
	* focus border is shown or removed.
	*/
	protected void repaintFocus()
	{
		// the current selected row
		if(selectedRow != -1)
		{
			// drops a selected row that no longer exists
			if(selectedRow >= cells.rows())
				selectedRow=-1;

			// otherwise the selectedRow has a value and should be drawn
			else
				drawRows(selectedRow, 1, true);
		}

		// paints the selected rows
		int array[] = getSelectedRows();
		paintSelection(array);
	}

	/**
	* <code>focusGained</code> records the focus and repaints the selection
	* so the focus border is drawn.
	*/
	public void focusGained(FocusEvent event)
	{
		// The focus box is drawn only while hasFocus is set, so the focus row is redrawn on every
		// focus change.
		hasFocus=true;
		repaintFocus();
	}

	/**
	* <code>focusLost</code> records the loss of focus and repaints the selection.
	*/
	public void focusLost(FocusEvent event)
	{
		hasFocus=false;
		repaintFocus();
	}

	//
	// utility method to send the action event to all the relavant listeneres
	protected void sourceActionEvent(int row)
	{
		if(actionListener != null)
			actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, Integer.toString(row, 10)));	
	}

	/**
	* <code>getNumVisibleRows</code> returns the number of rows that fit
	* between the headings and the horizontal scroll bar. The cellHeight
	* must have been set at least once.
	*/
	protected int getNumVisibleRows()
	{
		int currentSize=getSize().height;
		int addedDim=(headingHeight > 0) ? 0 : 1;

		// Returns the number of Visible rows
		return (currentSize - headingHeight - scrollbarHeight - BORDER - addedDim) / cellHeight;	
	}

	/**
	* <code>drawRows</code> draws rows into the offscreen image, starting
	* at rowNumber and drawing at most numberDraw rows. Nothing is drawn if
	* the starting row is not visible.
	*
	* @param rowNumber the starting row number to use in scanning the matrix
	* @param numberDraw the number of rows to draw from the previous row
	* @param updateOffscreenImage if true the drawn rows are also repainted on screen.
	*/
	protected void drawRows(int rowNumber, int numberDraw, boolean updateOffscreenImage)
	{
		int currRow=rowNumber;

		//
		// Determines if a draw is necessary
		int verticalMaskedPos=currRow - sbVPosition;
		// Only the starting row is tested against the window from sbVPosition to sbVPosition +
		// getNumVisibleRows() - 1. A start row above or below it draws nothing.
		if (verticalMaskedPos < 0)
			return;

		//
		// verticalMasked is greater then the number of visible rows
		if (verticalMaskedPos > (getNumVisibleRows() - 1))
			return;

		// gets the enumerator start to the row.
		MatrixEnumeration enumeration= cells.elements();

		//
		// the current string under inspection
		String currentString=null;

		//
		// Initial advance
		if(currRow > 0)
			currentString=enumeration.advanceTo(currRow);

		//
		// gets the metrics and offset of the drawing
		int ascent=getFontMetrics(textFont).getAscent();

		int columnCount=headings.length;
		int addedDim=(headingHeight > 0) ? 0 : 1;

		int offsetHeading=headingHeight + addedDim;

		// The loop ends when numberDraw reaches zero or the enumeration has no more cells. A
		// string read ahead for a later cell is carried in currentString and drawn only when its
		// row and column match.
		while(enumeration.hasMoreElements() || currentString != null)
		{
			//
			// determines if the row number is selected or note. 
			boolean selected=highlightedRows.get(currRow);
	
			//
			// Sets the starting row number
			int startingX=1;
		
			//
			// the top of the row
			int currY=offsetHeading +((verticalMaskedPos) * cellHeight);
			// Each cell's background fill starts at startingX and is four pixels wider than the
			// column. Cells after the first start at the next splitter minus BORDER minus 2, so
			// neighbouring fills overlap and leave no gap.
			for(int j=0; j < columnCount; j++)
			{
				// the width of the column
				int columnWidth=splitters[j + 1] - splitters[j];

				//
				// erases the background of the cell.
				offscreenImageGraphics.setColor(selected ? SystemColor.textHighlight : Color.white);
				offscreenImageGraphics.fillRect(startingX, currY, columnWidth + 4, cellHeight);
	
				//
				// Sets the modified text.
				offscreenImageGraphics.setColor(selected ? SystemColor.textHighlightText : Color.black);

				//
				// fetches the next string if none is pending
				if(currentString == null)
					currentString=(String)enumeration.nextElement();

				//
				// deisplays the text if it belongs to this cell.
				if(currentString != null && enumeration.currRow() == currRow && enumeration.currCol() == j)
				{
					int alignment=getColumnAlignment(j);
					int textWidth=offscreenImageGraphics.getFontMetrics().stringWidth(currentString);
					int textY = currY + ascent;

					switch(alignment)
					{
						// display text left aligned
						case LEFT:
							offscreenImageGraphics.drawString(currentString, splitters[j] + 3, textY);
							break;

						// text justified centered
						case CENTER:
							if(textWidth > columnWidth)
								offscreenImageGraphics.drawString(currentString, splitters[j] + 3, textY);

							else
							{
								// centers the text in the column
								offscreenImageGraphics.drawString(currentString, splitters[j] + 3 + (columnWidth- textWidth) / 2,textY);
							}

							break;

						// text justified to the right-hand
						case RIGHT:
							if (textWidth > columnWidth)
								offscreenImageGraphics.drawString(currentString, splitters[j] + 3, textY);

							else
								offscreenImageGraphics.drawString(currentString, splitters[j] + columnWidth- textWidth - 3, textY);

							break;
					}//switch

					currentString=null;
				}

				//
				// drops a string that belongs to an earlier row
				if((currentString != null) && (enumeration.currRow() < currRow))
					currentString=null;

				// the next cell starts just before the next splitter
				startingX=splitters[j+1] - BORDER - 2;
			}

			//
			// Draws an inline box around the selected row
			if(hasFocus)
			{
				if(currRow == selectedRow)
				{
					offscreenImageGraphics.setColor(Color.white);
					offscreenImageGraphics.setXORMode(Color.gray);
					// The box is drawn in XOR mode, so its colour shows on both white and
					// highlighted rows. Its width comes from the current clip, which is the column
					// area set in redraw.
					offscreenImageGraphics.drawRect(1, currY, offscreenImageGraphics.getClipBounds().width - 3, cellHeight - 1);
					offscreenImageGraphics.setPaintMode();
				}
			}

			//
			// Repaints the drawn row on screen
			if(updateOffscreenImage)
			{
				// Rows sit at the same y on screen as in the image, because paint shifts only
				// horizontally. The repaint region can therefore use currY directly.
				Rectangle clipRect = offscreenImageGraphics.getClipBounds();
				if(clipRect != null)
					repaint(0, currY, clipRect.width, cellHeight);
			}

			//
			// stops when the requested number of rows is drawn
			numberDraw--;
			if(numberDraw == 0)
				break;

			currRow++; verticalMaskedPos++;	
		}
	}

	/**
	* setLayout is ignored; the list places its scroll bars itself.
	*/
	public void setLayout(LayoutManager layout)
	{
	}

	/**
	* <code>setCursor</code> replaces the default cursor with the cursor of the parent.
	*
	* @param cursor of type <code>Cursor</code>
	*/
	public void setCursor(Cursor cursor)
	{
		// the default cursor is taken from the parent
		if ((cursor != null) && ((cursor.getType() == Cursor.DEFAULT_CURSOR)))
		{
			// The default cursor is replaced by the parent's cursor. This requires a parent, since
			// getParent() returns null without one.
			super.setCursor(getParent().getCursor());
		}

		// call super.setCursor()
		else
			super.setCursor(cursor);
	}

	/** 
	* <code>isFocusTraversable</code> can the cursor grab focus?
	* 
	* @return <code>boolean</code> if a keyboard focus can be granted
	*/
	public boolean isFocusTraversable()
	{
	    return true;
	}

	/**
	* Draws a single column heading as a button, pressed or not.
	*
	* @param r of type <code>Rectangle</code>, the bounds of the heading
	* @param pressed of type <code>boolean</code>, true to draw it pressed
	*/
	protected void drawColumnHeading(Rectangle r, boolean pressed)
	{
		offscreenImageGraphics.setColor(Color.black);
		offscreenImageGraphics.drawRect(r.x, r.y, r.width - 1, r.height - 1);

		// the top corner is defined as r.x + 1 the .. + 1
		int left=(r.x + BORDER);
		int top=(r.y + BORDER);

		// the sub corner is defined as 2
		left += BORDER;
		top += BORDER;

		//
		// Defines the 4 corners
		int right=(r.x + r.width - 1 - BORDER - BORDER);
		// Example: r = (0,0,100,24) gives left = top = 2, right 97 and bottom 21. The fill covers
		// 96 x 20 inside the black frame, with light edges on top and left and dark edges on
		// bottom and right.
		int bottom=(r.y + r.height -1 - BORDER - BORDER);

		// sets the color for the
		// fill in the background
		offscreenImageGraphics.setColor(pressed ? Color.gray : Color.lightGray);
		offscreenImageGraphics.fillRect(left, top, r.width - 4, r.height - 4);

		// fills in the button that is selected
		if(pressed)
			offscreenImageGraphics.setColor(Color.black);

		// draw in the button
		offscreenImageGraphics.drawLine(left - BORDER, bottom + BORDER, left - BORDER, bottom + BORDER);
		offscreenImageGraphics.drawLine(right + BORDER, top - BORDER, right + BORDER, top - BORDER);

		// draw the heading white
		offscreenImageGraphics.setColor(pressed ? thirtyThreePercentGray : Color.white); // 33% gray
		offscreenImageGraphics.drawLine(left - BORDER, top - BORDER,left - BORDER, bottom);
		offscreenImageGraphics.drawLine(left, top - BORDER, right, top - BORDER);

		// draw the end gray
		offscreenImageGraphics.setColor(pressed ? sixtySixPercentGray : Color.gray);
		offscreenImageGraphics.drawLine(left, bottom + BORDER, right + BORDER, bottom + BORDER);
		offscreenImageGraphics.drawLine(right + BORDER,top, right + BORDER, bottom + BORDER);
	}

	/**
	* <code>drawHeading</code> draws the list headings and fills the
	* heading area right of the last column.
	*
	* @param pressed if true the clicked heading is drawn pressed.
	*/
	protected void drawHeading(boolean pressed)
	{
   		// no heading
   		if(headings.length > 0)
   		{
   			int width=0;

			// gets the font
			Font currentFont=offscreenImageGraphics.getFont();
	
			// Sets the font of the Heading
			offscreenImageGraphics.setFont(textFont);

			// Gets the metrics of the image
			FontMetrics fontMetrics= offscreenImageGraphics.getFontMetrics();

			// the left edge of the current heading
			int x=splitters[0];

			//
			// Iterate through all the headings
			for(int k=0; k < headings.length; k++)
			{
				// Gets the right edge and the width of the heading
				int right=splitters[k + 1];
				// After each heading x trails the splitter by one pixel, so neighbouring frames
				// share a border line. Example: splitters 0,100,200 give headings at 0..99 and
				// 99..199.
				width=right - x;

				// draws the column heading
				Rectangle rect= new Rectangle(x,0, width, headingHeight);
				boolean currentSelection=(columnClicked == k);

				//
				// Draws the column heading
				drawColumnHeading(rect, currentSelection);	

				//
				// gets the string heading
				String heading=headings[k];

				//
				// Checks to make sure that the temp string was not null
				if(heading != null)
				{
					offscreenImageGraphics.setColor(Color.black);

					//
					// Sets the width of the heading
	                int headingWidth = fontMetrics.stringWidth(heading);
					int columnDim=width - BORDER - 2;
					int pressOffset = (pressed && currentSelection) ? BORDER : 0;
					// A pressed heading shifts its text one pixel right and down. The baseline is
					// headingHeight - 6.
					int y=headingHeight - (BORDER + BORDER + 4) + pressOffset;

					//
					// Sets the clip to the rectangle
					Shape shape = offscreenImageGraphics.getClip();
					// Text is clipped to its own heading and the previous clip is restored
					// afterwards.
					offscreenImageGraphics.setClip(rect.x, rect.y, rect.width, rect.height);

					switch(getColumnAlignment(k))
					{
						// standard left justified event
						case LEFT:
							offscreenImageGraphics.drawString(heading, x + 8 + pressOffset, y);
							break;

						// centered text justification event
						case CENTER:
							// Centers the heading
							if (headingWidth > columnDim)
								offscreenImageGraphics.drawString(heading, x + 8 + pressOffset, y);

							else
								offscreenImageGraphics.drawString(heading, x + (columnDim - headingWidth) / 2 + pressOffset, y);

							break;

						// rightjustfied text.
						case RIGHT:
							if(headingWidth > columnDim)
								offscreenImageGraphics.drawString(heading, x + 8 + pressOffset, y);

							else
								offscreenImageGraphics.drawString(heading, x + columnDim - headingWidth - 6 + pressOffset, y);

							break;
					}//switch

					//
					// Resets the clipping
					offscreenImageGraphics.setClip(shape);

					// draws the a line under the heading
					if(currentSelection)
						offscreenImageGraphics.drawLine(rect.x + 1, headingHeight - 1, x + width - BORDER - 2, headingHeight - 1);
				}

				//
				// Adds the i column dimension to the x, for a null heading too
				x +=(width - BORDER);
			}

			// resets the offscreenImageGraphics font
			offscreenImageGraphics.setFont(currentFont);
	   }

		// Paints an empty heading right of the last column
		// up to the edge of the list
		Dimension size=getSize();	
		// Headings narrower than the view are followed by an empty heading that reaches the right
		// edge.
		int maxExpectedWidth=splitters[splitters.length - 1];

		//
		// Getting the next available width
		if(maxExpectedWidth < (sbHPosition + size.width - verticalScrollbarWidth))
			drawColumnHeading(new Rectangle(maxExpectedWidth - BORDER,0,
				sbHPosition + size.width - verticalScrollbarWidth - maxExpectedWidth + BORDER,headingHeight), false);
	}

	/**
	* <code>getColumnSizesFromSplitters</code> will create or simulate a ColumnSizes array from
	* the splitters. 
	*
	* @return <code>int[]</code> column sizes array.
	*/
	protected int[] getColumnSizesFromSplitters()
	{
		//set up the columnArray variable
		int[] newArray = new int[headings.length];
		
		// Example: splitters 0,40,140 give sizes {40,100}.
		for(int k=0; k < headings.length; k++)
			newArray[k]=splitters[k + 1] - splitters[k];

		// returns the new column sizes
		return newArray;
	}

	/**
	* <code>triggerRedraw</code> requests a redraw, or records it if
	* redrawing is suppressed.
	*/
	protected void triggerRedraw()
	{
		if(isSuppressRedraw == false)
		{
			forceRedraw=true; repaint();
		}

		else
		{
			redrawWasSupressed=true;
		}
	}

	/**
	* <code>calcHeadings</code>: this method simply sets the new headings and
	* recreates the splitters.
	*
	* @param newHeadings the new headings
	*/
	protected void calcHeadings(String[] newHeadings)
	{
		// iterates through the headings checking to see if a new update is needed
		headings=new String[newHeadings.length];	
		// headings is replaced by a new array first, so each existing element read below is null.
		// Non-null new headings are copied with a redraw request, and null ones stay null.
		splitters=new int[newHeadings.length+1];
		for(int j=0; j<newHeadings.length; j++)
		{
			String newHeading=newHeadings[j]; // new element
			String oldHeading=headings[j]; // existing elements

			// If They are the same reference then they are equal
			if(oldHeading != newHeading)
			{
				// the existing heading may be null, so both null
				// or equal values count as equal
				boolean strEquals = false;

				// checks for null values
				if(oldHeading!=null)
					 strEquals= oldHeading.equals(newHeading);

				// both are null
				else if(newHeading==null)
					continue;

				// don't waste redraw events on testing if they are different
				if(!strEquals)
				{
					// the items are not the same element within the list
					headings[j]=newHeading;

					// forces a redraw in response to the change
					if(isSuppressRedraw==false)
					{
						forceRedraw=true; repaint();	
					}

					else
						redrawWasSupressed=true;
				}
			}
		}

		// recreates the column sizes
		if (columnSizes != null)
			setColumnSizes(columnSizes);
	}

	//
	// This class resizes the columns when the list is resized.
	private final static class  Resizer extends ComponentAdapter 
	{
		private MultiList list;

		public void componentResized(ComponentEvent componentevent)
	   	{
			// With columnSizes null the columns share the width equally again instead.
			if (list.columnSizes!=null)
			{
				// The width uses verticalScrollbarWidth as set by the last redraw, which is 0
				// while the bar is hidden.
				int width=list.getSize().width-list.verticalScrollbarWidth;
		
				// component resized
				int splitterLength=(list.splitters.length-1);
				int currentSplitter=list.splitters[splitterLength];
				if (width!=currentSplitter)
				{

					// recalculates the column sizes
					int[] oldSizes = list.getColumnSizesFromSplitters();

					//
					// scales the resizable columns to the new width
					int splittersBegin=list.splitters[list.firstReCol-1];
					// Splitters left of firstReCol - 1 are not touched, so those columns keep
					// their widths.
					for(int k=list.firstReCol; k < splitterLength; k++)
					{
						// Columns from firstReCol - 1 on are scaled by their share of the old
						// total. Example: widths 100,200,100 (total 400) resized to 600 with
						// firstReCol 1 give splitters 150 and 450, so widths 150,300,150. The
						// float result is truncated, and the last column absorbs the rounding
						// because the last splitter is set to exactly the new width.
						splittersBegin=list.splitters[k]=(int)(splittersBegin+(float)oldSizes[k -1]/currentSplitter*width);
					}
					// the last splitter is at the new width
					list.splitters[splitterLength]=width;

					// sets the last column
					list.setColumnSizes(list.getColumnSizesFromSplitters());
				}

			// the column sizes have to be recalced
			} else
				list.adjustHeadings();
	   	}

		Resizer(MultiList list)
		{
			this.list=list;
		}
	}
}//MultiList
