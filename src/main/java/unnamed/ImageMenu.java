package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Five-button cross menu drawn from one background image. Cursor values 0..4 index both frames and
 * values, so values needs at least five entries.
 */
public final class ImageMenu extends Widget
{
	private String[] lines;			// an array of strings to display at the top
	private byte[] values;			// an array of codes corresponding to each button

	private int cursor;				// 0 centre, 1 left, 2 top, 3 right, 4 bottom

	// decor
	private Image background = null;		// the painted menu
	private Sprite[] frames;			// one animated cursor per position

	private boolean showCursor = true;		// whether the cursor is drawn
	private long lastFrameTime; 	// animate these buttons

	private int cellSize = 0;		// distance between the buttons

	public ImageMenu (String title, String[] buttons, byte[] itemCodes, GameScreen canvas)
	{
		// load the side menu decor
		try
		{
			Sprite.load("warmenu", null, false, (byte)0);
			background = Sprite.copyOrGet("warmenu", false).getFirstImage();

			// one cursor sprite per position
			frames = new Sprite[5];

			for (int i = 0; i <= 4; i++)
			{
				frames[i] = Sprite.copyOrGet("image"+i, false);
			}

			// One grid step is the cursor image height minus one. A 20 px cursor gives 19, which
			// puts the centre at x+38 and the right button at x+57.
			cellSize = frames[0].createImage().getHeight()-1;

			// Only the first image is kept in background. The "warmenu" entries are dropped from
			// both the store and the cache.
			Sprite.spriteStore.remove("warmenu");
			Sprite.spriteCache.remove("warmenu");

			setSize(background.getWidth(), background.getHeight());	// BG image size
		} catch (Exception e) {
			// A load failure is printed and construction goes on, so background and frames may be
			// left unset.
			e.printStackTrace();
		}

		// paint anchors the background at its vertical centre, so setting y to half the screen
		// height centres it. Shorter screens lift it 25 px.
		if (GameScreen.screenHeight >= 230)	// devices with more space
		{
			setPosition((GameScreen.getScreenWidth()-width)>>1, (GameScreen.getScreenHeight() >> 1));
		} else {
			setPosition((GameScreen.getScreenWidth()-width)>>1, (GameScreen.getScreenHeight() >> 1)-25);
		}

		// title is passed as null, so lines is always empty here, and the icon array is not used.
		setContent(null, buttons, new Image[3], itemCodes);
	}


// ----------------------------- commit changes to the menu object -----------------------------

	private void setContent(String title, String[] buttons, Image[] icons, byte[] itemCodes)
	{
		final int PADDING = 2;
		Vector myVec;

		if (title != null)
		{
			GameScreen.wrapText(myVec = new Vector(), title, width-margin-PADDING);

			lines = new String [myVec.size()];
			myVec.copyInto(lines);
		} else {
			lines = new String [0];
		}

		values = itemCodes;
	}


    /**
     * Pressing away from an edge button returns to centre. Pressing toward the edge the cursor is
     * already on leaves it in place. Left or right from top or bottom jumps straight to that side.
     */
    public final void onKey(int key)
    {
		if (debounceKey(key)) { return; }

		// up key
		if (key == 1)
		{
			showCursor = true;

			if (cursor == 1 || cursor == 0 || cursor == 3) // left, centre or right
			{
				cursor = 2;	// top
			} else if (cursor == 4) {
				cursor = 0;	// back to centre
			}			
		} else if (key == 2) {
			// down key
			showCursor = true;

			if (cursor == 1 || cursor == 0 || cursor == 3) // left, centre or right
			{
				cursor = 4;	// bottom
			} else if (cursor == 2) {
				cursor = 0;	// back to centre
			}
	    } else if (key == 4) {
			// left key
			showCursor = true;

			if (cursor == 2 || cursor == 0 || cursor == 4) // top, centre or bottom
			{
				cursor = 1;	// left
			} else if (cursor == 3) {
				cursor = 0;	// back to centre
			}
	    } else if (key == 8) {
			// right key
			showCursor = true;

			if (cursor == 2 || cursor == 0 || cursor == 4) // top, centre or bottom
			{
				cursor = 3;	// right
			} else if (cursor == 1) {
				cursor = 0;	// back to centre
			}
	    }
    }


// ----------------------------- touchscreen handler -----------------------------

	public final boolean containsPoint (int x, int y)
	{
		return false;
	}


// ----------------------------- clean up -----------------------------

	public final void release()
	{
		frames = null;
		background = null;
		lines = null;
	}


// ----------------------------- painter -----------------------------

	public final void paint(Graphics paintFun)
	{
		// Anchor 6 is LEFT|VCENTER, so y is the middle of the background, not its top.
		paintFun.drawImage(background, x, y, 6);

		if (showCursor)
		{
			switch (cursor)
			{
				case 0:
					frames[0].paintFrame(x+19+cellSize, y+19, paintFun);	// centre
					break;
				case 1:
					frames[1].paintFrame(x+19, y+19, paintFun);	// left
					break;
				case 2:
					frames[2].paintFrame(x+19+cellSize, y+19-cellSize, paintFun);	// top
					break;
				case 3:
					frames[3].paintFrame(x+19+cellSize+cellSize, y+19, paintFun);	// right
					break;
				case 4:
					frames[4].paintFrame(x+19+cellSize, y+19+cellSize, paintFun);	// bottom
					break;
				default:
					break;
			}
		}
		
		long time = System.currentTimeMillis();	// animate the cursor

		// All five sprites step together every 80 ms or more, even while hidden, so the cursor
		// stays in phase when it moves.
		if (time - lastFrameTime >= 80)
		{
			// reset the timer
			lastFrameTime = time;

			frames[0].nextFrame();
			frames[1].nextFrame();
			frames[2].nextFrame();
			frames[3].nextFrame();
			frames[4].nextFrame();
		}									  
	}
	

// ---------------------------------------- menu loop ----------------------------------------

	public static final byte selectWithKeys (ImageMenu menu, GameScreen canvas)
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

			// Alternative Menu Selection	
			if (key == GameScreen.KEY_NUM1)
			{
				// Number keys pick a side directly (1 left, 3 top, 7 bottom, 9 right), using the
				// same indices as cursor.
				canvas.closeTopMenu();
				return menu.values[1];	// return code for the selected item
			} else if (key == GameScreen.KEY_NUM3) {
				canvas.closeTopMenu();
				return menu.values[2];
			} else if (key == GameScreen.KEY_NUM7) {
				canvas.closeTopMenu();
				return menu.values[4];
		    } else if (key == GameScreen.KEY_NUM9) {
				canvas.closeTopMenu();
				return menu.values[3];
		    }

			// confirm key pressed
			if (sk1 != -1 && (key == 25 || key == 16))
			{
				canvas.closeTopMenu();
				// With no codes, confirm returns -1. Cancel returns -3, so callers can tell the
				// two apart.
				return (menu.values != null && menu.values.length > 0) ? menu.values[menu.cursor] : -1;
			}
			else if (sk2 != -1 && key == 64)
			{
				// disposes current menu
				canvas.closeTopMenu();
				return -3;		// Cancel Operation
			}

			menu.onKey(key);

			canvas.flushGraphics();

            // set the speed of executing this loop
            try
            {
                // Keys are polled about every 25 ms.
                Thread.sleep(25);
            }
            catch (Exception e)
            {
				e.printStackTrace();
            }
        }
    }
}
