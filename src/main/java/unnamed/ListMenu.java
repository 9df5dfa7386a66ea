package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Vertical list with optional title lines, in a framed full style or a compact style. selected and
 * scrollOffset index items, so itemCodes and disabled must be at least as long as items.
 */
public final class ListMenu extends Widget
{
	private GameScreen canvas;		// holds a reference to the paint canvas
	private Backdrop backdrop;	// drawn behind the full-style menu when there is no parent
	private Widget parent;			// the previous widget in the chain if there is one
							
	private String[] textLines;		// an array of strings to display at the top
	private String[] items;			// an array of menu items
	private Image[] icons;			// an array of menu item icons
	private byte[] itemCodes;		// an array of item codes
	private boolean[] disabled;		// which items are disabled

	private int visibleCount;		// how many items to show
	private int selected;			// which item is selected

	private int scrollOffset;		// which one appears first in the list
	private int rowHeight;			// the height of an item
	private int iconSpace;       	// how wide the icon is

	public static int menuWidth = 176;
	public static int menuHeight = 208;
	public static int startX = 0;
	public static int startY = 0;
	private boolean compact = false;		// compact menu style?
	private Image[] glyphs;					// per-item images for the compact style

	private int textScroll;					// horizontal offset of the selected item's text
	private boolean scrollForward = true;	// scrolling text (forward or reverse)

	private int[] rowTops;					// top Y of each visible row, for touch input

// ----------------------------- constructor for full menu style -----------------------------

	public ListMenu (int w, int rows, String title,
					 String[] items, Image[] icons, byte[] itemCodes,
               		 GameScreen canvas, Backdrop backdrop, Widget parent)
	{
		// rowHeight must be set before setSize, which uses it. For example, rows 5, rowHeight 16
		// and padding 3 give 5*16+6+2 = 88.
		rowHeight = GameScreen.fontHeight + 2;

		this.canvas = canvas;
		this.backdrop = backdrop;
		this.parent = parent;

		visibleCount = rows;

		// Size is set before setContent because the title is wrapped to width-margin-2.
		setSize(w, (visibleCount * rowHeight)+(padding << 1)+2);
		setPosition(((GameScreen.getScreenWidth()-width) >> 1), (GameScreen.getScreenHeight()-height) >> 1);
		setContent(title, items, null, itemCodes);
		
		// if total number of lines (both text and menu items) is less than the number of rows, 
		// then resize the menu
		if (items.length + textLines.length < rows)
		{
			// Shrinks the box to the lines present and keeps x. visibleCount stays at rows, and
			// paint stops at the last item.
			int totalItems = items.length + textLines.length;
			setSize(width, (totalItems * rowHeight)+(padding << 1)+2);
			setPosition(x, (GameScreen.getScreenHeight()-height) >> 1);
		} 

		compact = false;
	}


// ----------------------------- constructor for compact menu style -----------------------------

	public ListMenu (int relativeTo, int relativeTo2, int w, int h,
				     String title, String[] items, byte[] itemCodes, 
		   			 GameScreen canvas, boolean brute, Image[] icons, 
		   			 Backdrop backdrop, Widget parent)
	{
		this.canvas = canvas;
		this.backdrop = null;
		this.parent = parent;

		// Size is set before setContent so wrapping uses the final width.
		setSize(w, h);
		setPosition(0, 0);
		setContent(null, items, null, itemCodes);

		// font height > menu row height then adjust accordingly
		if (GameScreen.fontHeight > 12)	
		{
			rowHeight = GameScreen.fontHeight + 2;
		} else {
			rowHeight = 12;
		}

		// textLines is empty here since no title is passed. For example, h 100, padding 3 and
		// rowHeight 12 give (100-8)/12 = 7 rows.
		visibleCount =  (h - (padding << 1) - 2) / rowHeight - textLines.length;

		compact = true;
		glyphs = null;
	}


// ----------------------------- commit changes to the menu object -----------------------------

	private void setContent(String title, String[] listItemTexts, Image[] itemIcons, byte[] itemCodes)
	{
		final int PADDING = 2;
		Vector myVec;
	
		if (title != null)	// if there's title to display
		{
			// create a string array of the title
			GameScreen.wrapText(myVec = new Vector(), title, width-margin-PADDING);
			textLines = new String[myVec.size()];		
			myVec.copyInto(textLines);
	
		} else {	// no title to display
			textLines = new String [0];
		}

		// Entries after the last non-"-" one are dropped, so {"A","-","B","-","-"} keeps three.
		int validItemCount = 1;	// always at least one item

		// find the last entry that is not "-"
		for (int i = 0; i < listItemTexts.length; i++)
		{
			if (listItemTexts[i] != "-")
			{
				validItemCount = i+1;
			}
		}

		items = new String [validItemCount];

		// copy just the valid items from the big array into the 'shortened' one
		for (int i = 0; i < validItemCount; i++)
		{
			items[i] = listItemTexts[i];
		}

		icons = itemIcons;
		this.itemCodes = itemCodes;

		// create space to draw the icon
		if (icons != null)
		{
		 	// Both constructors pass null icons, so iconSpace is 1. A 16 px icon would give 18.
		 	iconSpace = icons[0].getWidth()+1+PADDING-1;
		} else {
			iconSpace = 1;
		}
	}


    public final void onKey(int key)
    {
		if (debounceKey(key)) { return; }	// skip repeats of a held key for its first 300 ms

		if (key == 1)
		{
			// up key
			selected--;
			
			// moved off the top (so wrap!)
			if (selected < 0)
			{
				// Wrapping to the bottom shows the last page. scrollOffset stays within
				// 0..items.length-visibleCount when there are more items than rows.
				selected = items.length-1;	// bottom

				// any off-screen items?
				if (visibleCount < items.length)
				{
					// move list offset by items off-screen
					scrollOffset = items.length-visibleCount;		
				}
			} else if (scrollOffset > selected) {
				// if have scrolled off the top of containing box then adjust it as well
				scrollOffset--;
			}

			// reset scroller for next
			textScroll  = 0;
			scrollForward = true;
	    } else if (key == 2) {
			// down key
			selected++;			
			
			// moved off the bottom (so wrap!)
			if (selected >= items.length)
			{
				selected = 0;	// top
				scrollOffset = 0;
			} else if (selected >= scrollOffset+visibleCount)	{	// scroll list if not at bottom of screen
				scrollOffset++;
			}		 

			// reset scroller for next
			textScroll  = 0;
			scrollForward = true;
	    }	
    }


// ----------------------------- sets selected menu item -----------------------------

	public final void setSelected (int newSelection)
	{
		selected = newSelection;

		// scroll so the selected item is the bottom one displayed if it would be off-screen
		if (selected >= visibleCount) 
		{
			// This only scrolls down. With visibleCount 5, selecting 7 sets scrollOffset 3, so
			// rows 3..7 show. The index is not range-checked.
			scrollOffset = selected - visibleCount + 1;
		}
	}


// ----------------------------- gets the highlighted menu item -----------------------------

	public final int getSelected()
	{
		// exception in case of disabled items
		if (disabled != null && disabled[selected])
		{
			// -2 marks a disabled item. disabled is indexed by selected, so it must cover every
			// item.
			return -2;
		} else {
			return selected;
		}
	}


// ----------------------------- gets selected menu item code -----------------------------

	public final int getSelectedCode()
	{
		if (itemCodes != null && itemCodes.length > 0)	// item codes already set
		{
			if (disabled != null && disabled[selected])
			{
				return -2;	// if disabled exception
			}

			return itemCodes[selected];
		} else {
			// -1 means no codes were given.
			return -1;
		}
	}


// ----------------------------- configures menu item text on the fly -----------------------------

	public final void setItem(String newText, int itemID)
	{
		// Out-of-range ids are ignored.
		if (itemID >= 0 && itemID < items.length)
		{
			items[itemID] = newText;
		}
	}


// ----------------------------- configures disabled codes in the item array -----------------------------

	public final void setDisabled(boolean[] newDisabled)
	{
		disabled = newDisabled;
	}

	public final int getItemCount()
	{
		return items.length;
	}


// ----------------------------- clean up -----------------------------

	public final void release()
	{
		glyphs = null;
		icons = null;
		textLines = null;
		items = null;
	}


// ----------------------------- touchscreen handler -----------------------------

	public final boolean containsPoint(int x, int y)
	{
		int rowTop;	// top position of row

		// rows have not been painted yet
		if (rowTops == null)
		{
			return false;
		} 

	 	// is X within range of the menu width?
		if (x < this.x || x > this.x+width)
		{
			return false;
		} 

		// check row item positions to see if menu item is being pressed
		for (int i = 0; i < rowTops.length; i++)
		{
			rowTop = rowTops[i];

			if (y >= rowTop && y < rowTop + rowHeight)
			{
				// A first tap on a row only selects it and returns false. A tap on the row already
				// selected returns true, so choosing takes two taps.
				if (selected == i+scrollOffset)
				{
					setSelected(i+scrollOffset);

					return true;
				} else {
					setSelected(i+scrollOffset);
					return false;
				}
			}
		}
		
		return false;	// didn't touch on any of the items		
	}


// ----------------------------- painter -----------------------------

	public final void paint(Graphics paintFun)
	{
		if (!compact)	// full menu style
		{
			// A parent widget, when set, is drawn first as the background. The backdrop is used
			// only when there is no parent.
			if (parent != null)	// go up the chain (if there is one)
			{
				parent.paint(paintFun);	// fill background
			} else if (backdrop != null)	// otherwise draw the backdrop beneath this menu
			{
				backdrop.paint(paintFun);
			}

			// refresh the clip so the whole background isn't clipped
			paintFun.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());

			// draws the menu box
			drawFrame(x, y, width, height, paintFun);
		}

		int textX;	// real X and Y position to place text
		int textY;

		if (compact)	// compact menu style
		{
			textX = x+4;
			textY = y+5;
		} else {
			textX = x+1+margin;
			textY = y+1+padding;
		}

		// some variables to calculate the text width etc
		int innerWidth = width-(margin << 1)-2;
		int innerHeight = height-(padding << 1)-2;
		
		// does the menu scroll?
		boolean scrollable = items.length+textLines.length > visibleCount + textLines.length;

		
		// scroller dimensions
		int scrollerX = textX +innerWidth+3+1;	// a magic number to fit inside the menu box
		// The scrollbar starts below the title lines and is 5 px shorter than the inner area left
		// after them.
		int scrollerY = textY+(textLines.length*rowHeight);
		int scrollerHeight = innerHeight - (textLines.length*rowHeight) - 5;

		// full width if not scrolling
		int textingWidth = innerWidth+1;

		// scrollable reduces to items.length > visibleCount, since the title count appears on both
		// sides.
		if (scrollable)
		{
			textingWidth = innerWidth+3+1;
		}

		if (icons != null)
		{
			// text area shifted to the right to make room for the icons
			textingWidth -= icons[0].getWidth()+1;
		}

		// special screen texts
		if (textLines.length != 0)	// number of title lines
		{
			for (int i = 0; i < textLines.length; i++)
			{
				// Anchor 17 is TOP|HCENTER, so title lines are centred on the middle of the box.
				GameScreen.drawColoredText(textLines[i], x + (width >> 1), textY+1, 0xffffff, 0x3e0d05, 17, paintFun);

				textY += rowHeight;
			}
		}

		// initialise row heights for touch screen controls
		if (rowTops == null)
		{
			// Allocated once with visibleCount slots. Slot i-scrollOffset holds the screen top of
			// each drawn row.
			rowTops = new int[visibleCount];
		}

		// a row is a single menu item (the number in a currently visible menu is a set above) and
		// row information can then be saved for touchscreen stuff.
		for (int i = scrollOffset; i < scrollOffset+visibleCount; i++)
		{
			// draw no more than the number of currently visible items
			if (i >= items.length)
			{
				break;
			}
			else if (items[i] == "")
			{
				// An item that is "" ends paint here, so the clip reset, soft-key image and
				// scrollbar below are not drawn this frame.
				return;
			}

			// icon
			if (icons != null)
			{
				paintFun.setClip(textX, textY, icons[i].getWidth(), icons[i].getHeight());
				// Anchor 6 is LEFT|VCENTER. With y at textY plus half the icon height, the icon's
				// top sits at textY.
				paintFun.drawImage(icons[i], textX, (textY+(icons[i].getHeight()>>1)), 6);		// vertically centred, left-aligned
			}

			// The limit is measured on a fixed reference string, not on items[i], so every
			// selected row scrolls when that string is wider than textingWidth. The last compact
			// item uses a longer reference.
			int textingLimit = GameScreen.font.stringWidth("一而") - textingWidth;

			if (compact && (i == items.length-1))	// the last item gets more width
			{
				textingLimit = GameScreen.font.stringWidth("一而三四五") - textingWidth;
			}

			// Clipping each row to its text area keeps scrolled text inside the row.
			paintFun.setClip(textX+iconSpace, textY, textingWidth, rowHeight);

			rowTops[i-scrollOffset] = textY;		// top of this row

			if (i == selected)	// highlighted one gets highlighted text colours
			{
				// draw highlighted background unless it's a small format
				if (!compact)
				{
					paintFun.setColor(0xcccccc);
					paintFun.fillRect(textX+iconSpace, textY, textingWidth, rowHeight);
					paintFun.setColor(0x000000);
				} else {
					// paints a menu item selection box
					int cursorX = textX+iconSpace;

					if (glyphs != null)
					{
						// glyphs[9] and glyphs[10] are the box images while glyphs[i] is the item
						// image, so item indices must stay below 9 when glyphs is set.
						paintFun.drawImage(glyphs[10], cursorX, textY, 20);
					} else {
						// otherwise display the box (approx sized  "一 而 三")
						paintFun.setColor(0x9c4925);
						// The box is at least as wide as the reference text and 5 px taller than a
						// row.
						paintFun.fillRect(cursorX, textY, GameScreen.getTextWidth("一而三") > textingWidth ? GameScreen.getTextWidth("一而三") : textingWidth, rowHeight+5);
					}
					
					textY += 2;	// text rises up within box
				}

				// scroll text
				if (textingLimit > 0)		// only if the text is wider than the menu allows
				{
					// allow text scrolling
					if (scrollForward)
					{
						// Text moves 2 px per paint and turns back past +10 or below
						// -textingLimit-10. With textingLimit 30 it runs from 0 down to -42, then
						// back up to 12.
						textScroll -= 2;
					} else {
						textScroll += 2;
					}

					// if got to the end of text forward then reverse direction
					if (textScroll > 10 || textScroll < -textingLimit-10)
					{
						scrollForward = !scrollForward;
					}
				}

				// disabled item
				if (disabled != null && disabled[i])
				{
					if (!compact)	// large text
					{
						paintFun.setColor(0x999999);
						GameScreen.drawColoredText(items[i], textX+iconSpace+textScroll, textY+1, 0xffffff, 0, 20, paintFun);
					} else {	// small text
						paintFun.setColor(0x8dc63f);

						if (glyphs != null)
						{
							// big style
							paintFun.drawImage(glyphs[i], textX + 9 + iconSpace + textScroll, textY-5, 20);
						} else {
							// small style
							paintFun.drawString(items[i], textX+iconSpace+ ( i == items.length-1 ? textScroll : 0), textY-2, 20);
						}
					}
				} else {
					if (!compact)	// large text
					{
						paintFun.setColor(0x8dc63f);
						GameScreen.drawColoredText(items[i], textX+iconSpace+textScroll, textY, 0xffffff, 0, 20, paintFun);
					} else {
						paintFun.setColor(0x8dc63f);

						if (glyphs != null)
						{
							// big style
							paintFun.drawImage(glyphs[i], textX + 9 + iconSpace + textScroll, textY-5, 20);
						} else {
							// small style
							paintFun.drawString(items[i], textX + iconSpace + ( i == items.length-1 ? textScroll : 0), textY-2, 20);
						}
					}
				}
			} else { // unhighlighted text
				if (compact)
				{
					// paints a menu item box
					int cursorX = textX+iconSpace;

					if (glyphs != null)
					{
						paintFun.drawImage(glyphs[9], cursorX, textY, 20);
					} else {
						// otherwise display the box (approx sized  "一 而 三")
						paintFun.setColor(0x999999);
						paintFun.fillRect(cursorX, textY, GameScreen.getTextWidth("一而三") > textingWidth ? GameScreen.getTextWidth("一而三") : textingWidth, rowHeight+5);
					}

					textY += 2;	// text rises up within box
				}

				// disabled item
				if (disabled != null && disabled[i])
				{
					if (!compact)	// large text
					{
						paintFun.setColor(0x8dc63f);
						GameScreen.drawColoredText(items[i], textX+iconSpace, textY, 0, 0xffffff, 20, paintFun);
					} else {
						paintFun.setColor(0x8dc63f);

						if (glyphs != null)
						{
							// big style
							paintFun.drawImage(glyphs[i], textX + 9 + iconSpace, textY-4, 20);
						} else {
							// small style
							paintFun.drawString(items[i], textX + iconSpace + ( i == items.length-1 ? textScroll : 0), textY-1, 20);
						}
					}
				} else {	// Normal Menu Items
					if (!compact)	// large text
					{
						paintFun.setColor(0x000000);
						GameScreen.drawColoredText(items[i], textX+iconSpace, textY+1, 0, 0xffffff, 20, paintFun);
					} else {
						paintFun.setColor(0x000000);

						if (glyphs != null)
						{
							// big style
							paintFun.drawImage(glyphs[i], textX + 9 + iconSpace, textY-5, 20);
						} else {
							// small style
							paintFun.drawString(items[i], textX + iconSpace + ( i == items.length-1 ? textScroll : 0), textY-2, 20);
						}

					}
				}
			}
			
			textY += rowHeight;	// next row
		}

		paintFun.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());	// refresh for RHS buttons
													  
		if (getRightKey() != -1)
		{
			// The soft-key image goes to the canvas graphics, anchored at the bottom-right screen
			// corner (anchor 40 is BOTTOM|RIGHT).
			canvas.getGraphics().drawImage(GameScreen.buttonImages[getRightKey()], (GameScreen.screenWidth-1), (GameScreen.screenHeight-1), 40);
		}

		// draw scrollbar if menu is scrolling
		if (scrollable)
		{
			// faking scrollbar with a rectangles too
			int barStep = ((scrollerHeight-2) * 10000 / items.length) / 10000;
			// barStep is (scrollerHeight-2)/items.length, so the last item's bar ends exactly at
			// the track end. For example, 60 px and 9 items give step 6 and a 12 px bar, and the
			// last bar covers 48..60.
			int barExtra = (scrollerHeight-2) % items.length;	// remainder added to the bar length

			paintFun.setColor(0x333333);
			paintFun.fillRect(scrollerX, scrollerY, 3, scrollerHeight);	// border
			paintFun.setColor(0x888888);		// position of scroll motion
			paintFun.fillRect(scrollerX+1, scrollerY+1+(selected * barStep), 1, barStep+barExtra);	// bar
		}
	}


// ---------------------------------------- text menu stuff ----------------------------------------

	// select code with no side menu or extra info
	public static final byte selectCode (boolean useCode, ListMenu menu, GameScreen canvas)
	{
		byte sk1;					// these keys terminate the menu
		byte sk2;
		int key;	

    	canvas.setMenu(menu);

		// left hand soft key pressed (OK)?
		sk1 = menu.getLeftKey();

		// right hand soft key pressed (cancel)?
		sk2 = menu.getRightKey();

		canvas.getScene().paint(canvas.getGraphics());		// shade the background

		// keep checking key presses until menu handler is decommissioned
		while (true)
		{	
			key = GameScreen.getKeyState();			// read the key state into a local variable

			// confirm key pressed
			if (sk1 != -1 && (key == 25 || key == 16))
			{
				canvas.closeTopMenu();

				if (useCode)
				{
					// The byte cast keeps -1 and -2 but turns indices or codes above 127 negative.
					// Cancel also returns -1, the same as a menu with no codes.
					return (byte)menu.getSelectedCode();	// return code for the selected item
				} else {
					return (byte)menu.getSelected();	// return the index of the menu item
				}
			} else if (sk2 != -1 && key == 64) {
				// disposes current menu
				canvas.closeTopMenu();

				return -1;
			}		

			menu.onKey(key);

			canvas.flushGraphics();

            // set the speed of executing this loop
            try
            {
                // Keys are polled about every 20 ms.
                Thread.sleep(20);
            }
            catch (Exception e)
            {
				e.printStackTrace();
            }
        }
    }


// ----------------------------- select code using side menu -----------------------------

	public static final byte selectWithPopup (boolean useCode, ListMenu menu,
											  String[] description, GameScreen canvas,
											  GameCanvas2 scene2)
	{
		byte sk1;					// these keys terminate the menu
		byte sk2;
		int key;				  
		int oldItem;

		// The popup shows description[selected], so description needs an entry for every item.
		TextBox popup = new TextBox(canvas, menuWidth, menuHeight, scene2);

		oldItem = menu.selected;

		// initialise some text
		popup.setText(description[oldItem], 4);
		// The popup is placed below the menu, at the shared startX and startY plus the menu
		// height.
		popup.setPosition(startX, startY+menu.height);
		popup.markDirty(true);

		// place 'front' popup
		canvas.setMenu(popup);
		canvas.getScene().paint(canvas.getGraphics());
		canvas.flushGraphics();

		// to load the first one and add menu text
		menu.parent = popup;
		popup.append2(menu);

		// left hand soft key pressed (OK)?
		sk1 = menu.getLeftKey();

		// right hand soft key pressed (cancel)?
		sk2 = menu.getRightKey();

		// keep checking key presses until menu handler is decommissioned
		while (true)
		{
			key = GameScreen.getKeyState();			// read the key state into a local variable

			// confirm key pressed
			if (sk1 != -1 && (key == 25 || key == 16))
			{				
				// close popup first
				canvas.closeTopMenu();
				canvas.closeTopMenu();

				if (useCode)
				{
					return (byte)menu.getSelectedCode();
				} else {
					return (byte)menu.getSelected();
				}
			} else if (sk2 != -1 && key == 64) {
				// close popup first
				canvas.closeTopMenu();
				canvas.closeTopMenu();

				return -1;
			}

			menu.onKey(key);

			int newItem = menu.selected;

			// setText and markDirty run only when the selection changes, not on every tick.
			if (newItem != oldItem)		// changed
			{
				popup.setText(description[newItem], 4);	// change text
				popup.markDirty(true);

				oldItem = newItem;
			}

			canvas.flushGraphics();

            // set the speed of executing this loop
            try
            {
                Thread.sleep(20);
            }
            catch (Exception e)
            {
				e.printStackTrace();
            }
		}
	}
}
