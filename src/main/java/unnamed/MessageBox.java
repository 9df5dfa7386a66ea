/*
 * Holds a rectangle's bounds with a link to a next entry, and offers two static blocking dialogs.
 * Each dialog builds a TextBox, installs it with canvas.setMenu, then polls GameScreen.getKeyState
 * about every 20 ms. Until a closing key arrives, it passes each key to the box and flushes the
 * screen. The box is always removed with closeTopMenu before the dialog returns true for confirm
 * or false for back.
 */
package unnamed;

/* MessageBox.class
 * Bounds data holder plus static helpers that show modal text boxes
 */

public class MessageBox {

    // Bounds
    int left;   // Left edge x
    int width;  // Width in pixels
    int right;  // Right edge x (left + width)
    int top;    // Top edge y
    int height; // Height in pixels

    // Next entry in a linked list
    MessageBox next;

    /**
     * Creates a MessageBox from coordinates and dimensions
     */
    public MessageBox(MapView map, int top, int height, int left, int width) {
        this.next = null;
        this.top = top;
        this.height = height;
        this.left = left;
        this.width = width;
        // Derived once here, so a box with left 10 and width 50 gets right 60; changing left or
        // width later does not update it.
        this.right = this.left + this.width;
    }

    public MessageBox() {
    }

    // Shows a full-width text box centred vertically; returns false when closed with the back key
    public static boolean showMessage(String text, int lines, byte leftKeyImg, byte rightKeyImg, byte resetVal, GameScreen canvas, boolean flag) {
        TextBox textBox = new TextBox(canvas);
        textBox.setText(text, 5);
        // Shift binds looser than minus, so this is (screenHeight - boxHeight) / 2; a 320-pixel
        // screen and 100-pixel box give y 110.
        textBox.setPosition(textBox.getX(), GameScreen.getScreenHeight() - textBox.getHeight2() >> 1);
        textBox.setKeys((byte)0, (byte)0);
        canvas.setMenu(textBox);
        int key;
        // Keys 25 and 16 end the loop and lead to a true return; key 64 returns false; every other
        // value, including 0, goes to onKey so the box can scroll and debounce.
        while ((key = GameScreen.getKeyState()) != 25 && key != 16) {
            if (key == 64) {
                canvas.closeTopMenu();
                return false;
            }
            textBox.onKey(key);
            canvas.flushGraphics();
            try {
                Thread.sleep(20L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Removing the box before returning keeps it from staying on the menu stack.
        canvas.closeTopMenu();
        return true;
    }

    /**
     * Show modal message dialog
     */
    public static boolean showMessageAt(String text, final int lines, final byte leftKey, final byte rightKey, final byte resetVal, final GameScreen canvas, final boolean repaintScene, final int width, final int height, final Backdrop backdrop, final Widget widget) {
        final TextBox tb = new TextBox(canvas, width, height);
        tb.setText(text, lines);
        // setText has already resized the height to fit the lines, so this centring must come
        // after it; a 240-wide screen and 200-wide box give x 20.
        tb.setPosition(GameScreen.getScreenWidth() - width >> 1, GameScreen.getScreenHeight() - tb.getHeight2() >> 1);
        tb.setKeys(leftKey, rightKey);
        canvas.setMenu(tb);
        if (repaintScene) {
            canvas.getScene().paint(canvas.getGraphics());
        }
        int key;
        while (true) {
            key = GameScreen.getKeyState();
            // A leftKey of -1 disables confirming; otherwise 25 always confirms and 16 confirms
            // unless leftKey is 3.
            if (leftKey != -1 && (key == 25 || (key == 16 && leftKey != 3))) {
                break;
            }
            // A rightKey of -1 disables the back key.
            if (rightKey != -1 && key == 64)
            {
                canvas.closeTopMenu();
                return false;
            }
            tb.onKey(key);
            // Only one of these is painted each frame, and a widget wins over a backdrop.
            if (widget != null) {
                widget.paint(canvas.getGraphics());
            } else if (backdrop != null) {
                backdrop.paint(canvas.getGraphics());
            }
            canvas.setIcons(leftKey, rightKey);
            canvas.flushGraphics();
            // Painting can leave the clip narrowed to a frame, so the full-screen clip is restored
            // before the key images. Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT.
            canvas.getGraphics().setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            if (leftKey != -1) {
                canvas.getGraphics().drawImage(GameScreen.buttonImages[leftKey], 1, GameScreen.screenHeight - 1, 36);
            }
            if (rightKey != -1) {
                canvas.getGraphics().drawImage(GameScreen.buttonImages[rightKey], GameScreen.screenWidth - 1, GameScreen.screenHeight - 1, 40);
            }
            try {
                Thread.sleep(20L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        canvas.closeTopMenu();
        return true;
    }

}
