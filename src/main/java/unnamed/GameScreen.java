/*
 * Runs the game's main loop on its own thread as a state machine: it builds scenes through a
 * SceneFactory, passes them the current key code each frame, and paints menus and soft-key icons
 * before flushing the off-screen buffer. Key and pointer callbacks turn input into one static
 * keyState value, which the loop, menus, scenes and the text pager all read and clear. Menus form
 * a singly linked chain of Widget objects, and while one exists it takes input instead of the
 * scene. Shared static helpers slice and transform images, draw shadowed or outlined text, and
 * wrap text for a paged typewriter display.
 */
package unnamed;

import talradex.GameMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * The state field drives run(): -1 idles (paused or not started), 0 builds pendingScene, 1 runs
 * the current scene or menu each frame, and 2 releases the scene before switching to queuedScene.
 */
public final class GameScreen extends GameCanvas implements Runnable {
	/**
	 * Face 0 and style 0 are the system face and plain style; every static text helper measures
	 * with this one font.
	 */
	public static final Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
	public static final int fontHeight = font.getHeight();
	public static final int fontHalfHeight = fontHeight >> 1;

	private Backdrop scene;
	private Graphics graphics;
	private MIDlet midlet;
	private Widget menu;
	public static int screenWidth;
	public static int screenHeight;
	private long frameStart;
	private long frameTime;
	private SceneFactory sceneFactory;
	private byte pendingScene;
	private byte queuedScene;
	private byte leftIcon;
	private byte rightIcon;
	/**
	 * Loaded at class initialisation as 14×14 tiles; leftIcon and rightIcon index into this array,
	 * and showText uses tiles 0 and 1 directly.
	 */
	public static Image[] buttonImages = splitImages(loadImage("/button.png"), 14, 14);
	/**
	 * Starts at -1, so the loop only sleeps until queueScene moves it to 0.
	 */
	private byte state = -1;
	/**
	 * Holds one value, not a set of held keys: each press overwrites it and each release sets it
	 * to 0.
	 */
	private static int keyState;
	private static Image tempImage = null;
	/**
	 * Set by showText so that flushGraphics hides the left icon while paging text.
	 */
	private static boolean showingText = false;
	public static boolean textFinished = false;
	public static boolean waitingForKey = false;

	/**
	 * super(false) keeps key events flowing to keyPressed. Graphics is taken once from the
	 * off-screen buffer and reused by every painting method.
	 */
	public GameScreen(MIDlet parent) {
		super(false);
		this.midlet = parent;
		this.setFullScreenMode(true);
		screenWidth = super.getWidth();
		screenHeight = super.getHeight();
		this.graphics = super.getGraphics();
		if (this.graphics != null) {
			this.graphics.setFont(font);
		}

		// The loop thread starts inside the constructor, so it may run before setSceneFactory or
		// queueScene is called.
		new Thread(this).start();
	}

	public final Graphics getGraphics() {
		return this.graphics;
	}

	public final MIDlet getMidlet() {
		return this.midlet;
	}

	/**
	 * The first widget becomes the head and later ones are passed to the head's append2. keyState
	 * is cleared so the press that opened the menu does not also act inside it. The soft-key icons
	 * then follow the newest widget.
	 */
	public final void setMenu(Widget w) {
		if (this.menu == null) {
			this.menu = w;
		} else {
			this.menu.append2(w);
		}

		GameScreen.keyState = 0;
		this.resetIcons();
		this.setIcons(w.leftKey, w.rightKey);
	}

	public final void closeMenus() {
		while (this.menu != null) {
			this.closeTopMenu();
		}

	}

	/**
	 * Walks to the last widget and marks each one before it dirty. With one widget it releases the
	 * head, empties the chain and restarts the scene. Otherwise it unlinks the tail and restores
	 * the icons of the widget below it.
	 */
	public final void closeTopMenu() {
		if (this.menu != null) {
			Widget tail = this.menu;

			Widget previous;
			for (previous = null; tail.next != null; tail = tail.next) {
				previous = tail;
				tail.markDirty(true);
			}

			GameScreen.keyState = 0;
			this.resetIcons();
			if (previous == null) {
				this.menu.release();
				this.menu = null;
				this.scene.start();
			} else {
				tail.release();
				previous.next = null;
				this.setIcons(previous.leftKey, previous.rightKey);
			}
		}

	}

	public final Backdrop getScene() {
		return this.scene;
	}

	/**
	 * While a scene is running (state 1), the id is parked in queuedScene and state goes to 2, so
	 * the loop releases the old scene first. Otherwise the id is loaded directly on the next pass
	 * through state 0.
	 */
	public final void queueScene(byte sceneId) {
		if (this.state == 1) {
			this.state = 2;
			this.queuedScene = sceneId;
		} else {
			this.pendingScene = sceneId;
			this.state = 0;
		}

	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	/**
	 * Each pass handles one state. A running frame sends keyState to the top menu if any, or else
	 * to the scene, then repaints. When the loop ends because exitRequested is set, the MIDlet's
	 * quit is called.
	 */
	public final void run() {
		while (!GameMIDlet.exitRequested) {
			try {
				this.frameStart = System.currentTimeMillis();
				if (this.state == 1) {
					if (this.menu != null) {
						this.menu.dispatchKey(GameScreen.keyState);
					} else {
						this.scene.update(GameScreen.keyState);
					}

					this.flushGraphics();
				} else if (this.state == 0) {
					byte sceneId = this.pendingScene;
					if (this.sceneFactory != null) {
						this.scene = this.sceneFactory.createScene(sceneId);
						this.scene.init(this);
						this.scene.start();
					}
					this.state = 1;
				} else if (this.state == 2) {
					this.resetIcons();
					this.scene.release();
					this.scene = null;
					this.queueScene(this.queuedScene);
					GameScreen.keyState = 0;
				} else {
					this.frameTime = System.currentTimeMillis() - this.frameStart;
					if (this.frameTime < 17L) {
						Thread.sleep(17L - this.frameTime);
					} else {
						Thread.sleep(1L);
					}
				}

				// keep each frame at roughly 17 ms
				this.frameTime = System.currentTimeMillis() - this.frameStart;
				if (this.frameTime < 17L) {
					Thread.sleep(17L - this.frameTime);
				} else {
					Thread.sleep(1L);
				}
			} catch (Exception e) {
				e.printStackTrace();
				MessageBox.showMessage(e.getMessage(), 5, (byte) 0, (byte) 0, (byte) 0, this, false);
				return;
			}
		}

		if (GameMIDlet.exitRequested) {
			try {
				((GameMIDlet) this.midlet).quit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public final void setSceneFactory(SceneFactory factory) {
		this.sceneFactory = factory;
	}

	public static int getKeyState() {
		return GameScreen.keyState;
	}

	public static void clearKeyState() {
		GameScreen.keyState = 0;
	}

	// Maps game actions and number keys to direction/fire bits; left soft keys give 25, right soft keys 64.
	public final void keyPressed(int keyCode) {
		// A key code of 0 only clears the state.
		if (keyCode == 0) {
			GameScreen.keyState = 0;
		} else {
			// Game actions map to bits: UP 1, DOWN 2, LEFT 4, RIGHT 8, FIRE 16. getGameAction can
			// throw for codes it does not know; that is caught, and the raw-code checks below
			// still run.
			try {
				int i;
				if ((i = this.getGameAction(keyCode)) == 1) {
					GameScreen.keyState = 1;
					return;
				}

				if (i == 6) {
					GameScreen.keyState = 2;
					return;
				}

				if (i == 2) {
					GameScreen.keyState = 4;
					return;
				}

				if (i == 5) {
					GameScreen.keyState = 8;
					return;
				}

				if (i == 8) {
					GameScreen.keyState = 16;
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Number keys '2', '8', '4', '6' and '5' (codes 50, 56, 52, 54, 53) give the same bits
			// as up, down, left, right and fire.
			if (keyCode == 50) {
				GameScreen.keyState = 1;
			} else if (keyCode == 56) {
				GameScreen.keyState = 2;
			} else if (keyCode == 52) {
				GameScreen.keyState = 4;
			} else if (keyCode == 54) {
				GameScreen.keyState = 8;
			} else if (keyCode == 53) {
				GameScreen.keyState = 16;
			} else if (keyCode != -6 && keyCode != -21 && keyCode != -202 && keyCode != 21 && keyCode != -11) {
				if (keyCode != -7 && keyCode != -22 && keyCode != -203 && keyCode != 22 && keyCode != -8) {
					// Any other code is stored unchanged, so readers may see raw key codes as well
					// as the bit values.
					GameScreen.keyState = keyCode;
				} else {
					GameScreen.keyState = 64;
				}
			} else {
				GameScreen.keyState = 25;
			}

		}
	}

	public final void pointerPressed(int x, int y) {
		// Two 60-pixel squares in the bottom corners act as the soft keys.
		if (x > 0 && x < 60 && y > screenHeight - 60) {
			GameScreen.keyState = 25;
		} else if (x > screenWidth - 60 && x < screenWidth && y > screenHeight - 60) {
			GameScreen.keyState = 64;
		} else if ((this.menu == null || !this.menu.handlePointer(x, y)) && this.scene != null && !this.scene.onPointerEvent(x, y)) {
			// Zones: the left and right 80-pixel strips give left or right; otherwise the top
			// third gives up, the bottom third gives down, and the middle gives fire. On a
			// 320-pixel-high screen, y≤106 is up and y≥212 is down, because (320/3)<<1 is 212.
			if (x <= 80) {
				GameScreen.keyState = 4;
			} else if (x >= screenWidth - 80) {
				GameScreen.keyState = 8;
			} else if (y <= screenHeight / 3) {
				GameScreen.keyState = 1;
			} else if (y >= screenHeight / 3 << 1) {
				GameScreen.keyState = 2;
			} else {
				GameScreen.keyState = 16;
			}

		}
	}

	public final void pointerReleased(int x, int y) {
		GameScreen.keyState = 0;
	}

	public final void keyReleased(int keyCode) {
		GameScreen.keyState = 0;
	}

	public final void setIcons(byte leftIcon, byte rightIcon) {
		this.leftIcon = leftIcon;
		this.rightIcon = rightIcon;
	}

	public final void resetIcons() {
		this.leftIcon = -1;
		this.rightIcon = -1;
	}

	/**
	 * Cuts the image into w×h tiles in row-major order; any leftover edge pixels are dropped. A
	 * 42×28 sheet with 14×14 tiles gives 3 columns × 2 rows, so 6 images.
	 */
	public static Image[] splitImages(Image src, int w, int h) {
		int cols = src.getWidth() / w;
		int rows = src.getHeight() / h;
		Image[] images = new Image[cols * rows];

		int index = 0;
		int y = 0;

		for (int row = 0; row < rows; ++row) {
			int x = 0;

			for (int col = 0; col < cols; ++col) {
				images[index] = Image.createImage(src, x, y, w, h, 0);
				x += w;
				++index;
			}

			y += h;
		}

		return images;
	}

	public static Image[] loadImages(String path, int width, int height) {
		Image[] images = null;

		try {
			images = splitImages(loadImage(path), width, height);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return images;
	}

	public static void drawColoredText(String txt, int x, int y, int color, int shadow, int anchor, Graphics g) {
		g.setColor(shadow);
		g.drawString(txt, x + 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(txt, x, y, anchor);
	}

	/**
	 * The color argument is not used: the face is always drawn in white (0xFFFFFF) over a shadow
	 * offset by one pixel.
	 */
	public static void drawWhiteText(String txt, int x, int y, int color, int shadow, int anchor, Graphics g) {
		g.setColor(shadow);
		g.drawString(txt, x + 1, y + 1, anchor);
		g.setColor(16777215);
		g.drawString(txt, x, y, anchor);
	}

	/**
	 * The outline colour is drawn at offsets left, up, right and down-right, then the face is
	 * drawn at (x, y).
	 */
	public static void drawOutlinedText(String txt, int x, int y, int color, int outline, int anchor, Graphics g) {
		g.setColor(outline);
		g.drawString(txt, x - 1, y, anchor);
		g.drawString(txt, x, y - 1, anchor);
		g.drawString(txt, x + 1, y, anchor);
		g.drawString(txt, x + 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(txt, x, y, anchor);
	}

	/**
	 * Transform codes -1 to -6 select a Sprite transform, and mirror chooses the paired one. Any
	 * other code, or an exception, returns null because tempImage is reset first.
	 */
	public static Image createTransformedImage(Image src, int srcX, int srcY, int w, int h, int transform, boolean mirror) {
		try {
			tempImage = null;
			switch (transform) {
				case -6:
					if (mirror) {
						tempImage = Image.createImage(src, srcX, srcY, w, h, Sprite.TRANS_ROT90);
					} else {
						tempImage = Image.createImage(src, srcX, srcY, w, h, Sprite.TRANS_ROT270);
					}
					break;
				case -5:
					if (mirror) {
						tempImage = Image.createImage(src, srcX, srcY, w, h, Sprite.TRANS_MIRROR_ROT180);
					} else {
						tempImage = Image.createImage(src, srcX, srcY, w, h, Sprite.TRANS_ROT180);
					}
					break;
				case -4:
					if (mirror) {
						tempImage = Image.createImage(src, srcX, srcY, w, h, Sprite.TRANS_ROT270);
					} else {
						tempImage = Image.createImage(src, srcX, srcY, w, h, Sprite.TRANS_ROT90);
					}
					break;
				case -3:
					if (mirror) {
						tempImage = Image.createImage(src, srcX, srcY, w, h, Sprite.TRANS_ROT180);
					} else {
						tempImage = Image.createImage(src, srcX, srcY, w, h, Sprite.TRANS_MIRROR_ROT180);
					}
					break;
				case -2:
					if (mirror) {
						tempImage = Image.createImage(src, srcX, srcY, w, h, Sprite.TRANS_NONE);
					} else {
						tempImage = Image.createImage(src, srcX, srcY, w, h, Sprite.TRANS_MIRROR);
					}
					break;
				case -1:
					if (mirror) {
						tempImage = Image.createImage(src, srcX, srcY, w, h, Sprite.TRANS_MIRROR);
					} else {
						tempImage = Image.createImage(src, srcX, srcY, w, h, Sprite.TRANS_NONE);
					}
					break;
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return tempImage;
	}

	/**
	 * Uses the same code table as createTransformedImage. Plain draws anchor at the top-left of
	 * dstX (anchor 20). Mirrored draws anchor at the top-right of dstX+w (anchor 24), so both
	 * cover the same w-wide area.
	 */
	public static void drawTransformedRegion(Image src, int srcX, int srcY, int w, int h, int transform, boolean mirror, int dstX, int dstY, Graphics g) {
		try {
			switch (transform) {
				case -6:
					if (mirror) {
						g.drawRegion(src, srcX, srcY, w, h, Sprite.TRANS_ROT90, dstX + w, dstY, 24);
					} else {
						g.drawRegion(src, srcX, srcY, w, h, Sprite.TRANS_ROT270, dstX, dstY, 20);
					}
					break;
				case -5:
					if (mirror) {
						g.drawRegion(src, srcX, srcY, w, h, Sprite.TRANS_MIRROR_ROT180, dstX + w, dstY, 24);
					} else {
						g.drawRegion(src, srcX, srcY, w, h, Sprite.TRANS_ROT180, dstX, dstY, 20);
					}
					break;
				case -4:
					if (mirror) {
						g.drawRegion(src, srcX, srcY, w, h, Sprite.TRANS_ROT270, dstX + w, dstY, 24);
					} else {
						g.drawRegion(src, srcX, srcY, w, h, Sprite.TRANS_ROT90, dstX, dstY, 20);
					}
					break;
				case -3:
					if (mirror) {
						g.drawRegion(src, srcX, srcY, w, h, Sprite.TRANS_ROT180, dstX + w, dstY, 24);
					} else {
						g.drawRegion(src, srcX, srcY, w, h, Sprite.TRANS_MIRROR_ROT180, dstX, dstY, 20);
					}
					break;
				case -2:
					if (mirror) {
						g.drawRegion(src, srcX, srcY, w, h, Sprite.TRANS_NONE, dstX + w, dstY, 24);
					} else {
						g.drawRegion(src, srcX, srcY, w, h, Sprite.TRANS_MIRROR, dstX, dstY, 20);
					}
					break;
				case -1:
					if (mirror) {
						g.drawRegion(src, srcX, srcY, w, h, Sprite.TRANS_MIRROR, dstX + w, dstY, 24);
					} else {
						g.drawRegion(src, srcX, srcY, w, h, Sprite.TRANS_NONE, dstX, dstY, 20);
					}
					break;
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * w and h are not used. Only the clipW×clipH area at (x, y) is drawn, and the caller's clip is
	 * restored afterwards.
	 */
	public static void drawClippedImage(Graphics g, Image src, int x, int y, int w, int h, int clipW, int clipH) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(x, y, clipW, clipH);
		g.drawImage(src, x, y, 0);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Resumes only a scene that hideNotify paused (state -1 with a scene present); a scene that is
	 * loading or switching is left alone.
	 */
	public final void showNotify() {
		if (this.scene != null && this.state == -1) {
			this.state = 1;
			this.scene.resume();
		}

	}

	public final void hideNotify() {
		if (this.scene != null && this.state == 1) {
			this.state = -1;
			this.scene.pause();
		}

	}

	public static int getTextWidth(String text) {
		return font.stringWidth(text);
	}

	public static Image loadImage(String path) {
		Image img = null;

		try {
			img = Image.createImage(path);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return img;
	}

	/**
	 * Blocks the calling thread until the pages are dismissed. Soft key 25 first reveals a whole
	 * page, then moves to the next one. Soft key 64 leaves at once, unless textFinished is set.
	 */
	public final void showText(String text, long interval) {
		GameScreen.showingText = true;

		Vector lines = new Vector();
		wrapText(lines, text, screenWidth - 10);

		String[] wrappedLines = new String[lines.size()];
		lines.copyInto(wrappedLines);

		int lineHeight;
		// Lines are drawn lineHeight apart, but pages are sized with a step one pixel larger. With
		// fontHeight 14 and a 320-pixel screen: lineHeight 16, yStep 17, and (320-17)/17 gives 17
		// lines per page.
		int yStep = (lineHeight = fontHeight + 2) + 1;
		int linesPerPage = (screenHeight - yStep) / yStep;
		// Ceiling division: 40 wrapped lines at 17 per page gives 2 pages plus 1 for the 6 left
		// over, so 3 pages.
		int totalPages = wrappedLines.length / linesPerPage + (wrappedLines.length % linesPerPage != 0 ? 1 : 0);

		int page = 0;
		while (page < totalPages) {
			int start;
			int count;
			String[] pageLines = new String[count = ((start = page * linesPerPage) + linesPerPage < wrappedLines.length ? linesPerPage : wrappedLines.length - start)];
			System.arraycopy(wrappedLines, start, pageLines, 0, count);

			int drawnLines = 0;
			int charIndex = 0;
			// Centres the page block vertically; the subtraction happens before the shift.
			int y = screenHeight - lineHeight * pageLines.length >> 1;
			int lastLine = pageLines.length - 1;

			// typewriter loop: reveals one more character per frame
			while (true) {
				this.graphics.setColor(0);
				this.graphics.fillRect(0, 0, screenWidth, screenHeight);

				int textY = y;

				this.graphics.setColor(16777215);
				int key = GameScreen.keyState;

				if (page < totalPages || GameScreen.textFinished) {
					this.graphics.drawImage(buttonImages[0], 1, screenHeight - 1, 36);
				}

				if (key != -1 && !GameScreen.textFinished) {
					this.graphics.drawImage(buttonImages[1], screenWidth - 1, screenHeight - 1, 40);
				}

				this.graphics.drawString("" + (page + 1) + "/" + totalPages, screenWidth >> 1, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);

				// Lines before drawnLines are drawn whole and the current one only up to
				// charIndex. Each line is centred on its full width, so the text does not shift as
				// characters appear.
				for (int lineIdx = 0; lineIdx <= drawnLines; ++lineIdx) {

					if (lineIdx == drawnLines) {
						this.graphics.drawString(pageLines[lineIdx].substring(0, charIndex), screenWidth - GameScreen.font.stringWidth(pageLines[lineIdx]) >> 1, textY, 20);
					} else {
						this.graphics.drawString(pageLines[lineIdx], screenWidth - GameScreen.font.stringWidth(pageLines[lineIdx]) >> 1, textY, 20);
					}

					textY += lineHeight;
				}

				if (key == 25 && page < totalPages || key == 25 && GameScreen.textFinished) {
					// The first press on a partly revealed page fills it at once and clears the
					// key so the same press does not also turn the page.
					if (drawnLines < lastLine) {
						drawnLines = lastLine;
						charIndex = pageLines[lastLine].length();
						GameScreen.keyState = 0;
						if (page < totalPages - 1 || GameScreen.textFinished) {
							continue;
						}
					} else if (page < totalPages - 1 || GameScreen.textFinished) {
						GameScreen.keyState = 0;
						++page;
						break;
					}
				} else if (key == 64 && !GameScreen.textFinished) {
					GameScreen.showingText = false;
					return;
				}

				// Adds one character per frame, moving to the next line at index 0 when a line
				// fills, and stops at the end of the last line.
				if (drawnLines < lastLine) {
					++charIndex;
					if (charIndex >= pageLines[drawnLines].length()) {
						++drawnLines;
						charIndex = 0;
					}
				} else if (charIndex < pageLines[drawnLines].length()) {
					++charIndex;
				}

				this.flushGraphics();

				try {
					Thread.sleep(interval);
				} catch (Exception e) {
				}
			}
		}

		GameScreen.showingText = false;
	}

	/**
	 * Appends to out one line per hard newline or width overflow, cutting at character level
	 * rather than at words.
	 */
	public static void wrapText(Vector out, String text, int width) {
		try {
			while (true) {
				int lineEnd = 0;
				int lastFit = 0;
				int lineWidth = 0;

				for (int index = 0; index < text.length(); ++index) {
					if (text.charAt(index) == '\n') {
						// lastFit is the last index that fit, so lastFit+2 is one past the
						// newline. At index 0 the result 1 gives an empty line and skips the
						// newline.
						lineEnd = index == 0 ? lastFit + 1 : lastFit + 2;
						break;
					}

					// On overflow the line ends after lastFit. If the very first character is
					// wider than width, lastFit is still 0, so that one character is taken alone
					// and the loop still moves forward. Example: width 20 with 6-pixel characters
					// overflows at index 3, giving a 3-character line.
					if ((lineWidth += font.charWidth(text.charAt(index))) > width) {
						lineEnd = lastFit + 1;
						break;
					}

					lastFit = index;
				}

				// No newline and no overflow means the rest fits, so it becomes the last line;
				// empty text adds one empty string.
				if (lineEnd == 0) {
					out.addElement(text);
					return;
				}

				// A line ending at a newline drops that character before it is stored.
				String line = text.charAt(lineEnd - 1) == '\n' ? text.substring(0, lineEnd - 1) : text.substring(0, lineEnd);
				out.addElement(line);
				text = text.substring(lineEnd, text.length());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static int measureText(String text) {
		return GameScreen.font.stringWidth(text);
	}

	/**
	 * Overrides GameCanvas.flushGraphics so every frame also paints the menus and soft-key icons.
	 */
	public final void flushGraphics() {
		// While waitingForKey is set, it shows a blocking prompt until soft key 25 is pressed. It
		// then has the scene and up to three menu widgets repaint before the normal frame
		// continues; waitingForKey itself is not cleared here.
		if (GameScreen.waitingForKey) {
			GameScreen.keyState = 0;

			while (true) {
				this.graphics.setColor(0);
				this.graphics.fillRect(0, 0, screenWidth, screenHeight);
				this.graphics.setColor(16777215);
				this.graphics.drawString("请按确定键返回!", screenWidth - GameScreen.font.stringWidth("请按任意键返回!") >> 1, screenHeight >> 1, 20);
				if (GameScreen.keyState == 25) {
					break;
				}

				this.graphics.setClip(0, 0, screenWidth, screenHeight);
				drawWhiteText("确定", 2, screenHeight - 2, 16777215, 0, 36, this.graphics);
				super.flushGraphics();

				try {
					Thread.sleep(20L);
				} catch (Exception e) {
				}
			}

			GameScreen.keyState = 0;
			this.scene.onShow();
			this.scene.paint(this.graphics);
			if (this.menu != null) {
				this.menu.paint(this.graphics);
				if (this.menu.next != null) {
					this.menu.next.paint(this.graphics);
					if (this.menu.next.next != null) {
						this.menu.next.next.paint(this.graphics);
					}
				}
			}
		}

		if (this.menu != null) {
			this.menu.paintChain(this.graphics);
		}

		this.graphics.setClip(0, 0, screenWidth, screenHeight);
		// An icon value of -1 means no icon. The left icon is hidden while showText is paging
		// text, because the pager draws its own button there.
		if (this.leftIcon != -1 && !GameScreen.showingText) {
			this.graphics.drawImage(buttonImages[this.leftIcon], 1, screenHeight - 1, 36);
		}

		if (this.rightIcon != -1) {
			this.graphics.drawImage(buttonImages[this.rightIcon], screenWidth - 1, screenHeight - 1, 40);
		}

		super.flushGraphics();
	}
}
