/*
 * Lays out and draws a scrollable menu of text labels or icons in a grid, and turns key presses
 * into selection moves and events for the main screen. A constructor works out the cell size and
 * row count, then paint draws the frame, the title, each visible cell and the selection marker,
 * reading the shared screen state to pick a layout. handleKey moves the selected index, scrolls
 * topRow to keep it visible and reports choices through AppMidlet.mainScreen.onMenuEvent. Only the
 * menu last passed to show is active, since the focused field is static.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// GridMenu - grid style menu
public final class GridMenu
{
    // Flags
    public boolean focusable;
    /**
     * When set, the selection outline pulses in yellow driven by focusBlink instead of staying
     * solid yellow.
     */
    boolean pulse;
    public boolean showFrame = true;
    /**
     * When set, moving off an edge stops at that edge (or fires a -1/-2 event sideways) instead of
     * wrapping round to the other end.
     */
    boolean noWrap;

    public Image[] icons;
    public String[] items;

    public int visibleRows;
    private int itemCount;
    private int columns;
    /**
     * Number of rows needed for itemCount cells, rounded up in setup.
     */
    int rowCount;

    /**
     * Title wrapped to the menu width; each line takes 16 pixels of header height in paint and
     * centerVertically.
     */
    private String[] titleLines = null;

    public int cellWidth;

    /**
     * Subtracted from the width and height of each cell frame so neighbouring frames leave a gap.
     */
    int cellInset = 2;
    private int tipX;
    private int tipY;
    /**
     * Position and index of the selected cell, recorded while painting in states 16, 24 and 28 so
     * the tip image can be drawn after all cells.
     */
    private int tipIndex;

    // Per cell layout and marker colors
    int[] cellX;
    /**
     * Optional per-row cell rectangles; when cellX is set, paint places icons from these arrays,
     * indexed by row, instead of from the grid origin.
     */
    int[] cellY;
    int[] cellW;
    public int cellHeight;
    int[] cellH;
    /**
     * Marker code per icon cell: 1, 2 and 3 add a small colored square over the icon, any other
     * value draws none.
     */
    public byte[] cellColors;
    public String[] tips;

    // Optional multi line text support
    private String[][] itemLines;
    /**
     * Extra pixels a multi-line label needs beyond one font line, used to size the highlight strip
     * behind the selected item.
     */
    int extraHeight;

    /**
     * Starts at -1 so an image menu has no selection until reset is called.
     */
    int selected = -1;
    /**
     * Frame counter for the pulsing outline, advanced by 70 each painted frame.
     */
    private int focusBlink;
    /**
     * Index of the first row drawn; handleKey moves it to keep the selection in view.
     */
    int topRow;
    private int originX;
    private int originY;
    /**
     * Subtracted from the y of every cell drawn relative to the origin.
     */
    private int scrollPixels;

    private boolean inputEnabled = true;
    boolean autoLayout = true;
    boolean dirty;

    /**
     * The one menu that draws a selection and is compared against bottomMenu during key handling.
     */
    private static GridMenu focused;

    public GridMenu(String title, String[] itemLabels, int x, int y, int visibleRows, 
            int rowCount, int padding)
    {
        this.items = itemLabels;

        // A non-null label array must hold at least one entry, since index 0 is measured first.
        int labelCount = (this.items == null) ? 0 : this.items.length;
        int maxLabelWidth = 0;
        if (itemLabels != null)
        {
            maxLabelWidth = GameCanvas.mediumFont.stringWidth(itemLabels[0]);
            for (int i = 1; i < itemLabels.length; i++)
            {
                if (GameCanvas.mediumFont.stringWidth(itemLabels[i]) > maxLabelWidth)
                {
                    maxLabelWidth = GameCanvas.mediumFont.stringWidth(itemLabels[i]);
                }
            }
            if (title != null)
            {
            	if (maxLabelWidth < GameCanvas.mediumFont.stringWidth(title))
            	{
            		maxLabelWidth = GameCanvas.mediumFont.stringWidth(title);
            	}
            }
            // Leaves a 5 pixel margin after the widest of the labels and the title.
            maxLabelWidth += 5;
        }
        // Text menus always use a single column
        setup(labelCount, x, y, visibleRows, 1);

        // Overwrites the default width from setup; it has to be set before the title is wrapped,
        // because contentWidth depends on it.
        cellWidth = maxLabelWidth;
        cellWidth += padding;
        
    	if (title != null)
    	{
    	    titleLines = GameScreen.wrapText(title, contentWidth());
    	}
    	
        // Selects the first item and makes this menu the focused one.
        this.reset();
        this.show();
    }
    
    public GridMenu(String title, String[] itemLabels, char separator, int x, int y, int visibleRows, 
            int rowCount, int padding)
    {
        this.items = itemLabels;

        int labelCount = (this.items == null) ? 0 : this.items.length;
        int maxLabelWidth = 0;
        // The label array must be non-null and non-empty here, since it is read without a check.
        itemLines = new String[itemLabels.length][];
        extraHeight = 0;
        for (int i = 0; i < itemLabels.length; i++)
        {
            // Splits each label at the separator; a label split into 3 lines with a 12 pixel font
            // sets extraHeight to 24.
            itemLines[i] = GameScreen.splitString(itemLabels[i], separator);
            if (itemLines[i].length * GameCanvas.mediumFont.getHeight() > 
                extraHeight)
            {
                extraHeight = (itemLines[i].length - 1) * GameCanvas.mediumFont.getHeight();
            }
        }
    	// Widths are measured on the whole unsplit labels, separators included.
    	maxLabelWidth = GameCanvas.mediumFont.stringWidth(itemLabels[0]);
        for (int i = 1; i < itemLabels.length; i++)
        {
            if (GameCanvas.mediumFont.stringWidth(itemLabels[i]) > maxLabelWidth)
            {
                maxLabelWidth = GameCanvas.mediumFont.stringWidth(itemLabels[i]);
            }
        }
        maxLabelWidth += 5;
        setup(labelCount, x, y, visibleRows, 1);
        // Uses a fixed 60 pixel padding instead of a parameter.
        cellWidth = maxLabelWidth + 60;
        titleLines = GameScreen.wrapText(title, contentWidth());
        
        this.reset();
        this.show();
    }

    // Arbitary size image menus
    public GridMenu(Image[] images, int x, int y, int visibleRows, int columns)
    {
    	icons = images;
        // Unlike the text constructors, this neither resets nor shows the menu, so it stays
        // unfocused with selected at -1 until the caller does both.
        this.setup(icons.length, x, y, visibleRows, columns);
    }

    // Horizontal centering
    public final void centerHorizontally()
    {
        originX = (GameCanvas.screenWidth - this.contentWidth()) / 2;
    }

    // Vertical centering
    public final void centerVertically()
    {
        int titleHeight = 0;
        if (titleLines != null)
        {
        	titleHeight = 16 * titleLines.length;
        }
        
        // Centers the visible rows plus the title lines and 16 pixels of frame margin.
        originY = (GameCanvas.screenHeight - 
            (this.cellHeight * this.visibleRows + titleHeight + 16)) / 2;
    }
    
    private int contentWidth()
    {
        // Adds 8 pixels for the left and right frame border.
        return cellWidth * columns + 8;
    }
    
    private void setup(int labelCount, int x, int y, int visibleRows, int columns)
    {
        // Store the configuration parameters
        this.originX = x;
        this.originY = y;
        this.visibleRows = visibleRows;
        this.columns = columns;

        // Default cell dimensions - shared by image and text menus
        this.cellWidth = 35;
        this.cellHeight = 20;

        // Initialize labels and compute row count
        this.itemCount = labelCount;
        // Rounds up to whole rows: 7 items in 3 columns gives 7/3 = 2, and since 2*3 < 7 the count
        // becomes 3. Columns must not be zero.
        this.rowCount = this.itemCount / this.columns;

        if (this.rowCount * this.columns < this.itemCount)
        {
            this.rowCount++;
        }
    }
    
    // Reset the menu state
    public final void reset()
    {
        this.topRow = 0;
        this.selected = 0;
    }

    // Fire event to listener
    private void fireEvent(int notificationID, int selectedIndex)
    {
        // Event ids used in this class: 0 for an action key on a valid item, -1 for leaving the
        // left edge and -2 for leaving the right edge with noWrap set.
        AppMidlet.mainScreen.onMenuEvent(this, notificationID, selectedIndex);
    }

    // Focus management
    public final void show()
    {
        // Taking focus here removes the selection marker from whichever menu held it before.
        focused = this;
        dirty = true;
    }
    
    public final void invalidate(boolean flag)
	{
		// Only sets dirty; the argument has no effect.
		dirty = true;
	}
    
    public final boolean isActive()
    {
        return (focused == this) ? true : false;
    }

    // Blinky selection frame
    public final void paint(Graphics g)
    {    
        int contentHeight;

        // Nothing is drawn, and the blink timer does not advance, while dirty is clear.
        if (!dirty)
        {
            return;
        }

        if (autoLayout)
        {
            // With autoLayout on, the x given to the constructor is replaced by a centered one on
            // every paint.
            this.centerHorizontally();
        }

        // Advance the selection timer
        this.focusBlink += 70;
        // Wraps the counter to keep it small; red and green are taken from it modulo 255, so after
        // 4 frames 280 gives a level of 25.
        if (this.focusBlink > 10000)
        {
            this.focusBlink = 0;
        }

        contentHeight = 0;
        if (titleLines != null)
        {
        	// 16 pixels per title line plus 2, so a two-line title pushes the cells down 34
        	// pixels.
        	contentHeight = (titleLines.length << 4) + 2;
        }

        // Compute the container'frame height as a function of the number of rows
        if (showFrame)
        {
        	int heightAdjust = 8;
            if ((visibleRows == 0) || (columns == 0) || (items == null))
            {
            	// Empty or itemless menus get a frame 2 pixels shorter.
            	heightAdjust = 6;
            }
            int frameWidth = cellWidth * columns + 14;
            // For 5 visible rows of 20 pixels, no title and items present: 100 + 8 + 0 + 8 = 116.
            int frameHeight = cellHeight * visibleRows + heightAdjust + contentHeight + 8;

            AppMidlet.mainScreen.drawFrame(
                g, GameScreen.frameImages, 9437184, originX - 1, originY - 1, frameWidth, frameHeight
            );
        }

        // Draw the menu label in the header area
        if (titleLines != null)
        {
        	for (int i = 0, n = titleLines.length; i < n; i++)
        	{
        	    GameScreen.drawOutlinedText(g, titleLines[i], originX + 8, originY + (i << 4) + 5, 0);
        	}
        }
        
        int cx = 0;
        int cy = 0;
        
        // Iterate over all display cells
        for (int row = topRow; row < topRow + visibleRows; row++)
        {
            for (int col = 0; col < columns; col++)
            {
            	cx = originX + cellWidth * col;
            	
                if (GameScreen.screenState == 104)
                {
                	// In state 104 every cell is drawn at one fixed y, four fifths down the screen
                	// plus 5 (261 on a 320 pixel screen), and that y plus 10 is handed to the main
                	// screen's counter.
                	cy = (GameCanvas.screenHeight << 2) / 5 + 5;
                	AppMidlet.mainScreen.counter = cy + 10;
                }
                else
                {
                	cy = originY + cellHeight * (row - topRow);
                }

                // Compute the cell offset into the label/image array
                int cellIndex = row * columns + col;

                // Stays -1 when no marker colors are set, so the marker square test below fails.
                int menuColor = -1;

                // Render cell image, if any
                if ((icons != null) && (cellIndex < icons.length))
                {   
                    if (cellColors != null)
                    {
                        switch (cellColors[cellIndex])
                        {
                            case 1: menuColor = 0xFFFF; break;   // Cyan
                            case 2: menuColor = 0xFF0000; break; // Red
                            case 3: menuColor = 0xFF00D8; break; // Magenta
                            default: menuColor = 0xFFFFFF; break; // White
                        }   
                    }
                    
                    // Without per-row rectangles the cells sit on a regular grid offset 7 and 8
                    // pixels inside the menu frame.
                    if (this.cellX == null)
                    {
		            	if (GameScreen.screenState != 104)
			            {
		            		AppMidlet.mainScreen.drawFrame(g, GameScreen.cellFrameImages, 0xFFFFFFFF, cx + 7, cy + contentHeight - this.scrollPixels + 8, this.cellWidth - cellInset, this.cellHeight - cellInset);
			            }

                        if (this.icons[cellIndex] != null)
                        {
                            // Centers the icon in the cell: a 16 pixel icon in a 35 pixel cell is
                            // shifted (35 - 16 - 1) / 2 = 9 pixels.
                            GameScreen.drawImage(
                                g, this.icons[cellIndex], 
                                cx + (this.cellWidth - this.icons[cellIndex].getWidth() - 1) / 2 + 7,
                                cy + contentHeight - this.scrollPixels + (this.cellHeight - this.icons[cellIndex].getHeight() - 1) / 2 + 8
                            );
                            
                            g.setColor(menuColor);
    
                            // Only marker codes 1 to 3 produce a color that passes this test, so
                            // white and unset cells get no square.
                            if ((menuColor > 0) && (menuColor != 0xFFFFFF))
                            {
                                g.fillRect(
                                    cx + 8 + (this.cellWidth - this.icons[cellIndex].getWidth() - 1) / 2,
                                    cy + contentHeight - this.scrollPixels + 10 + (this.cellHeight - this.icons[cellIndex].getHeight() - 1) / 2,
                                    5, 5
                                );
                            }
                        }
                        
                        // Only the focused menu outlines its selected cell.
                        if ((selected == cellIndex) && (this.isActive()))
                        {
                            if (this.pulse)
                            {
                                g.setColor(
                                    this.focusBlink % 255,
                                    this.focusBlink % 255, 0
                                );
                            }
                            else
                            {
                                g.setColor(0xFFFF00);
		                    }

		                    if (GameScreen.screenState != 104)
		                    {
			                    g.drawRoundRect(cx + 6, cy + contentHeight - this.scrollPixels + 7, this.cellWidth - 1, this.cellHeight - 1, 3, 3);
			                }
	
	                    	switch (GameScreen.screenState)
						    {
	                    		case 16: 
	                    		case 24: 
	            	            case 28: 
		                            tipIndex = cellIndex;
			            	        tipX = cx + this.cellWidth;
				                    tipY = cy + contentHeight - this.scrollPixels + this.cellHeight;	
				                    // State 28 also draws a frame over the selected cell.
				                    if (GameScreen.screenState == 28)
			                        {
			                            AppMidlet.mainScreen.drawFrame(g, GameScreen.frameImages, 0xFFFFFFFF, cx + 6, cy + contentHeight - this.scrollPixels + 7, this.cellWidth - 1, this.cellHeight - 1);
		                            }
	                            	break;
    	                	}
	                    }
                    }
                    else
                    {
                        // Draw icon
                        if (this.icons[cellIndex] != null)
                        {
                            // Rectangles come from cellX, cellY, cellW and cellH at the row index,
                            // so every column of a row shares one rectangle.
                            GameScreen.drawImage(
                                g, this.icons[cellIndex],
                                this.cellX[row] + (this.cellW[row] - this.icons[cellIndex].getWidth() - 1) / 2 + 1,
                                this.cellY[row] + (this.cellH[row] - this.icons[cellIndex].getHeight()) / 2 + 1
                            );

                            g.setColor(menuColor);

                            if ((menuColor > 0) && (menuColor != 0xFFFFFF))
                            {
                                g.fillRect(
                                    this.cellX[row] + 1 + (this.cellW[row] - this.icons[cellIndex].getWidth() - 1) / 2 + 3,
                                    this.cellY[row] + 1 + (this.cellH[row] - this.icons[cellIndex].getHeight()) / 2 + 5,
                                    5, 5
                                );
                            }
                        }

                        // Draw the rectangular selection widget, suitably translated for geometry
                        if ((selected == cellIndex) && (this.isActive()))
                        {
                            if (this.pulse)
                            {
                                g.setColor(
                                    this.focusBlink % 255,
                                    this.focusBlink % 255, 0
                                );

                                // The pulsing outline is drawn 1 pixel wider on each side than the
                                // solid one.
                                g.drawRoundRect(
                                    this.cellX[row] - 1, this.cellY[row], this.cellW[row] + 2, this.cellH[row] + 2,
                                    3, 3
                                );
                            }
                            else
                            {
                                g.setColor(0xFFFF00);

                                g.drawRoundRect(
                                    this.cellX[row], this.cellY[row] + 1, this.cellW[row], this.cellH[row], 3, 3
                                );
                            }
                        }
                    }
                }

                // Render cell text, if any
                if (items != null)
                {
                    g.setColor(0xFFFFFF);

                    if (cellIndex < items.length)
                    {
                    	switch (GameScreen.screenState)
					    {
		            	    case 104: 
		            	    	// State 104 shows only the selected label, without the title
		            	    	// offset.
		            	    	if (this.selected == cellIndex)
		            	    	{
			                        g.drawString(items[cellIndex], cx + 8, cy + 6, Graphics.LEFT | Graphics.TOP);
		            	    	} 
           	            break;
		    				default: 
		    		            // Render text alone
		                    	if (itemLines != null)
		                    	{
		                    		// Lines of a split label are stacked one font height apart.
		                    		for (int i = 0; i < itemLines[cellIndex].length; i++)
		    	                    	g.drawString(itemLines[cellIndex][i], cx + 8, cy + contentHeight - this.scrollPixels + 10 + i * GameCanvas.mediumFont.getHeight(), Graphics.LEFT | Graphics.TOP);		                    		
		                    	}
		                    	else
		                    	{
        	                    	switch (GameScreen.screenState)
        						    {
			                    		case 17: 
	        	        	            case 28: 
	        	                            // States 17 and 28 draw the unselected labels in black
	        	                            // instead of white.
	        	                            g.setColor(0x000000);
	                                    	break;
	                                }
        	
			 						if (titleLines != null)
			                    	{
			                    		// Shifts the label right when there is a title; cx keeps
			                    		// this shift for the highlight text and tip drawn later
			                    		// for this cell.
			                    		cx += 10;
			                    	}
			                    	
			                        g.drawString(items[cellIndex], cx + 8, cy + contentHeight - this.scrollPixels + 10, Graphics.LEFT | Graphics.TOP);
		                    	}
		            	    	break;
	                }
                    }
                    
                    // The selected label is drawn again with an outline on top of the plain one,
                    // except in states 14 and 104.
                    if ((selected == cellIndex) && (cellIndex < items.length) && (GameScreen.screenState != 14) && (GameScreen.screenState != 104))
                    {
                    	switch (GameScreen.screenState)
					    {
                    		case GameScreen.MENU_STATE: 
                                // In the menu state a strip spanning the whole menu width, tall
                                // enough for the label's lines, is drawn behind the selected label
                                // before the outlined text goes over it.
                                AppMidlet.mainScreen.drawFrame(g, GameScreen.frameImages, 9437184, originX - 1, cy + contentHeight - this.scrollPixels, cellWidth * columns + 14, GameCanvas.mediumFont.getHeight() + extraHeight);
	                            break;
    	            	}
                    	if (itemLines != null)
                    	{
                    		for (int i = 0; i < itemLines[cellIndex].length; i++)
	                            GameScreen.drawOutlinedText(g, itemLines[cellIndex][i], cx + 8, cy + contentHeight - this.scrollPixels + 10 + i * GameCanvas.mediumFont.getHeight(), 0);
                    	}
                    	else
                            GameScreen.drawOutlinedText(g, items[cellIndex], cx + 8, cy + contentHeight - this.scrollPixels + 9, 0);
                    }            	    
                }  

	        	if ((selected == row * columns + col) && (tips != null))
	        	{
	        		// The tip for the selected cell is drawn 26 pixels above the cell's text area.
	        		GameScreen.drawOutlinedText(g, tips[row * columns + col], cx, cy + contentHeight - 16 - 10, 0);
	        	}
            }
        }

        // The tip image is drawn after all cells so nothing covers it; it uses the position saved
        // from the last selected cell.
        if ((selected == tipIndex) && (this.isActive()))
        {
        	switch (GameScreen.screenState)
		    {
        		case 24: 
	            case 28: 
	            	GameScreen.drawImage(g, GameScreen.tipImage, tipX, tipY);
                    break;
        	}    	
        }
            
	        // Restores a full-screen clip for whatever draws next.
	        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    
    // Selection query
    public final int getSelectedIndex()
    {
        int index;
        
        // Returns -1 when the menu is empty or the selection lies past the last item, including
        // the initial -1.
        if ((itemCount > 0) && (selected < itemCount))
        {
            index = selected;
        }
        else
        {
            index = -1;
        }

        return index;
    }

    // Input handling
    public final void handleKey(int key)
    {
        if (!inputEnabled)
        {
            return;
        }

        // An action key reports the current item and then falls through to the direction handling
        // below.
        if (GameScreen.isActionKey(key))
        {
        	if ((this.getSelectedIndex() >= 0) && (this.getSelectedIndex() < itemCount))
        	{
            	this.fireEvent(0, this.getSelectedIndex());
        	}
        }
        
        switch (key)
        {
            case 1:
            case Canvas.KEY_NUM2:
            {
                if (this.rowCount > 1)
                {
                    if (topRow > 0)
                    {
                        // Scrolls up before moving once the selected row is within half a page of
                        // the top: with 5 visible rows, row 4 with topRow 3 gives 1 <= 2, so
                        // topRow becomes 2.
                        if (((selected / columns) - topRow) <= ((visibleRows) / 2))
                        {
                            topRow--;
                        }
                    }

                    if (selected >= columns)
                    {
                        selected -= columns;
                    }
                    else
                    {
                        if (!noWrap)
                        {
                            // Wraps to the same column in the last row, clamped to the last item:
                            // with 7 items in 3 columns, index 2 goes to min(8, 6) = 6.
                            selected = Math.min(selected + (rowCount - 1) * columns, itemCount - 1);
                        }
                        else
                        {
                        	break;
                        }

                        if (visibleRows > this.rowCount)
                        {
                            topRow = 0;
                        }
                        else
                        {
                            // After wrapping, shows the last page so the new selection is visible.
                            topRow = rowCount - visibleRows;
                        }
                    }
                }
                break;
            }

            case 2:
            case Canvas.KEY_NUM8:
            {
                if (this.rowCount > 1)
                {
                    // Scrolls down only if rows remain below the view and the selected row is at
                    // or past the middle of it.
                    if (((this.rowCount - topRow) > visibleRows) && ((selected / columns - topRow) >= ((visibleRows) / 2)))
                    {
                        topRow++;
                    }

                    if (focused == AppMidlet.mainScreen.bottomMenu)
                    {
	                    // The bottom menu also refuses to move down from its last row.
	                    if (selected < ((this.rowCount - 1) * columns) && (selected + columns < itemCount))
	                    {
	                        selected += columns;
	                    }
	                    else
	                    {
	                        if (!noWrap)
	                        {
	                            // Wrapping back to the first item also scrolls to the top.
	                            selected = 0;
	                            topRow = 0;
	                        }
	                        else
	                        {
	                        	break;
	                        }
	                    }
                    }
                    else
                    {
	                    if (selected + columns < itemCount)
	                    {
	                        selected += columns;
	                    }
	                    else
	                    {
	                        if (!noWrap)
	                        {
	                            selected = 0;
	                            topRow = 0;
	                        }
	                        else
	                        {
	                        	break;
	                        }
	                    }
                    }
                }
                break;
            }

            case 3:
            case Canvas.KEY_NUM4:
            {    
                if (columns > 1)
                {
					// With noWrap, pressing left on the first item reports event -1 and leaves the
					// selection.
					if ((selected == 0) && (noWrap))
					{
						fireEvent(-1, 0);
					}

                	if (selected < 1)
                	{
                        if (!noWrap)
                        {
                            // Wrapping left from the first item goes to the last one and scrolls
                            // to the last page.
                            selected = itemCount - 1;
                            topRow = Math.max(0, rowCount - visibleRows);
                        }
                        else
                        {
                        	break;
                        }
                	}
                	else 
                	{
                        selected--;

                        if ((noWrap))
                        {
                    		// Landing in the last column means the move crossed a row edge, so it
                    		// is undone and -1 is reported: with 3 columns, index 3 becomes 2, 2 %
                    		// 3 == 2, so it goes back to 3.
                    		if (selected % columns == columns - 1)
                    		{
                    			selected++;
        						fireEvent(-1, 0);
        						break;
                    		}
                    	}
                	}
                }
                break;
            }

            case 4:
            case Canvas.KEY_NUM6:
            {
                if (columns > 1)
                {
                	if (focused == AppMidlet.mainScreen.bottomMenu)
                	{
	                	// Both branches handle right the same way: advance, or at the last item
	                	// wrap to the start unless noWrap is set.
	                	if (selected < itemCount - 1)
	                	{
	                		selected++;
	
	                    	if ((noWrap))
	                    	{
	                    		// Landing in column 0 means the move crossed a row edge, so it is
	                    		// undone and -2 is reported: with 3 columns, index 2 becomes 3, 3
	                    		// % 3 == 0, so it goes back to 2.
	                    		if (selected % columns == 0)
	                    		{
	                    			selected--;
	        						fireEvent(-2, 0);
	        						break;
	                    		}
	                    	}
	                	}
	                	else
	                	{
	                		if (!noWrap)
	                		{
                                selected = 0;
                                topRow = 0;
	                		}
	                		else
	                		{
	                			break;
	                		}
	                	}
                	}
                	else
                	{
	                	if (selected < itemCount - 1)
	                	{
	                		selected++;
	
	                    	if ((noWrap))
	                    	{
	                    		// Same row edge check as the bottom menu branch: undo the step and
	                    		// report -2.
	                    		if (selected % columns == 0)
	                    		{
	                    			selected--;
	        						fireEvent(-2, 0);
	        						break;
	                    		}
	                    	}
	                	}
	                	else
	                	{
	                		if (!noWrap)
	                		{
                                selected = 0;
                                topRow = 0;
	                		}
	                		else
	                		{
	                			break;
	                		}
	                	}
                		
                	}
                }
                break;
            }
        }
    }

	public final void clearImages() {
		// Without icons, paint skips all image drawing; the item count and selection stay
		// unchanged.
		icons = null;
	}
}
