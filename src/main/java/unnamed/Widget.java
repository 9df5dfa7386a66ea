package unnamed;

import javax.microedition.lcdui.Graphics;

/* Widget.class
 * Base class for UI widgets
 * Implements a widget chain for layering UI elements; the last widget in the chain has focus
 */

public abstract class Widget {

    // Margins/padding for widget drawing
    protected static int margin = 6;
    /**
     * These are static, so changing margin or padding affects every widget.
     */
    protected static int padding = 6;

    // Position and size
    protected int x;
    protected int y;
    protected int width;
    protected int height;

    // Layout info - used for grid/cell calculations
    private int xLayout;      // Half the width, reset to 0 after layout
    private int yLayout;      // Half the height

    public static int getPadding() {
        return padding;
    }

    /**
     * Cell sizes start at 12, and setSize recomputes them from their current values, so repeated
     * calls build on earlier results.
     */
    private int cellWidth = 12;
    private int cellHeight = 12;

    private WidgetListener listener;

    byte leftKey = -1;
    byte rightKey = -1;

    Widget next; // Next widget in chain

    private boolean dirty;  // Needs repaint

    // Input debouncing - for repeat input handling
    private int lastKey;
    private long lastKeyTime;
    private long lastRepeatTime;

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.xLayout = width >> 1;
        this.yLayout = height >> 1;
        // For a tall widget, the cell width is the width divided by the number of cells along half
        // the height. For example, 100x200 gives 100 / (100 / 12) = 100 / 8 = 12. Math.max keeps
        // the divisor at least 1.
        if (height > width) this.cellWidth = width / Math.max(1, this.yLayout / this.cellHeight);
        // Only one of the two branches runs, so a square widget keeps its cell sizes.
        if (width > height) this.cellHeight = height / Math.max(1, this.xLayout / this.cellWidth);
        this.xLayout = 0;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getWidth2() {
        return this.width;
    }

    public final int getHeight2() {
        return this.height;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final byte getLeftKey() {
        return this.leftKey;
    }

    public final byte getRightKey() {
        return this.rightKey;
    }

    /**
     * Input debouncing - prevents key repeat spam
     * Returns: true if key should be ignored (held less than 300 ms after first press)
     * false if key should be processed
     */
    protected final boolean debounceKey(int key) {
        // Key 0 means nothing is pressed. It clears the held key, so the next press counts as new.
        if (key == 0) {
            // Key released - reset state
            if (this.lastKey != 0) {
                this.lastKey = 0;
            }
        } else if (this.lastKey != 0 && this.lastKey == key) {
            // Same key held down - check repeat timing
            long currentTime = System.currentTimeMillis();

            if (currentTime - this.lastKeyTime < 300L) {
                // Too soon after initial press - filter out
                return true;
            }

            // This holds whenever the clock has not moved back, so after 300 ms every call for the
            // held key is processed.
            if (currentTime - this.lastRepeatTime >= 0L) {
                // Allow repeat
                this.lastRepeatTime = currentTime;
            }
        } else {
            // New key pressed
            this.lastKey = key;
            // The first press of a key is always processed.
            this.lastKeyTime = System.currentTimeMillis();
        }

        return false;
    }

    public final void dispatchKey(int key) {
        // Walk to end of chain to find focused widget
        Widget current;
        Widget focused;
        // The last widget in the chain has focus and receives every key.
        for (current = this; current.next != null; current = current.next) {
            ;
        }

        focused = current;

        // Dispatch to listener if exists
        if (focused.listener != null) {
            if (key == 25) {       // confirm
                focused.listener.onConfirm(focused);
                return;
            }

            if (key == 64) {       // back
                focused.listener.onBack(focused);
                return;
            }

            if (key == 16) {       // alt
                focused.listener.onAlt(focused);
                return;
            }
        }

        // No listener or different key - let widget handle it
        focused.onKey(key);
    }

    public final void setListener(WidgetListener listener) {
        this.listener = listener;
    }

    public final void setKeys(byte leftKey, byte rightKey) {
        this.leftKey = leftKey;
        this.rightKey = rightKey;
    }

    public final void markDirty(boolean unused) {
        this.dirty = true;
    }

    /**
     * Adds widget to end of chain, recursively
     */
    public final void append2(Widget widget) {
        // Each widget along the recursion marks itself dirty, so the whole chain repaints once on
        // the next paintChain.
        this.dirty = true;

        if (this.next != null) {
            this.next.append2(widget);
        } else {
            this.next = widget;
        }
    }

    public final void paintChain(Graphics g) {
        Widget current = this;

        // Paint entire chain of widgets
        while (true) {
            // Only repaint dirty widgets (and always the last one)
            if (current.dirty || current.next == null) {
                current.paint(g);
                // Dirty is cleared only after painting. The last widget is painted on every call
                // regardless.
                current.dirty = false;
            }

            // Continue to next widget in chain
            if (current.next == null) {
                break;
            }
            current = current.next;
        }
    }

    public final boolean handlePointer(int x, int y) {
        Widget current;

        // Walk to end of chain to find focused widget
        for (current = this; current.next != null; current = current.next) {
            ;
        }

        // Check if pointer is in widget's bounds
        return current.containsPoint(x, y);
    }

    public abstract boolean containsPoint(int x, int y);

    public abstract void onKey(int key);

    public abstract void paint(Graphics g);

    public abstract void release();

    /**
     * drawFrame(x, y, width, height, Graphics)
     * Draws a 3-layer bordered frame (window chrome)
     * Layer 1: Fill (0xE6C08F)
     * Layer 2: Outer and inner border (0x005825)
     * Layer 3: Middle border (0x8DC63F)
     */
    public static void drawFrame(int x, int y, int width, int height, Graphics g) {
        // The clip is left on the frame, so callers reset it before drawing outside it.
        g.setClip(x, y, width, height);

        // Layer 1: Background fill
        g.setColor(15122575);  // 0xE6C08F
        g.fillRect(x, y, width, height);

        // Layer 2: Outer and inner border rectangles
        g.setColor(22565);    // 0x005825
        // drawRect covers width + 1 pixels, so width - 1 keeps the outer line inside the frame.
        // The inner line is inset 2 pixels on each side.
        g.drawRect(x, y, width - 1, height - 1);
        g.drawRect(x + 2, y + 2, width - 5, height - 5);

        // Layer 3: Middle border
        g.setColor(9291327);  // 0x8DC63F
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
    }

    /**
     * drawFrameClipped(x, y, width, height, Graphics)
     * Draws the same 3-layer bordered frame as drawFrame, but always at x = 0 (x is ignored)
     */
    public static void drawFrameClipped(int x, int y, int width, int height, Graphics g) {
        g.setClip(0, y, width, height);  // Clip to 0, y

        // Layer 1: Background fill
        g.setColor(15122575);  // 0xE6C08F
        g.fillRect(0, y, width, height);

        // Layer 2: Outer and inner border rectangles
        g.setColor(22565);    // 0x005825
        g.drawRect(0, y, width - 1, height - 1);
        g.drawRect(2, y + 2, width - 5, height - 5);

        // Layer 3: Middle border
        g.setColor(9291327);  // 0x8DC63F
        g.drawRect(1, y + 1, width - 3, height - 3);
    }

    /**
     * drawCorners
     * Draws decorative corner brackets (4 corners)
     * Each corner: 8-pixel lines + 7-pixel inner accent
     * All in specified color
     */
    public static void drawCorners(int x1, int y1, int x2, int y2, int color, Graphics g) {
        // x2 and y2 are the far corner pixels themselves, so each arm runs from the corner 7
        // pixels inward.
        g.setColor(color);

        // Top-left corner: horizontal + vertical lines
        g.drawLine(x1, y1, x1 + 7, y1);                     // Horizontal
        g.drawLine(x1, y1, x1, y1 + 7);                     // Vertical

        // Top-right corner
        g.drawLine(x2 - 7, y1, x2, y1);                     // Horizontal
        g.drawLine(x2, y1, x2, y1 + 7);                     // Vertical

        // Bottom-left corner
        g.drawLine(x1, y2, x1, y2 - 7);                     // Vertical
        g.drawLine(x1, y2, x1 + 7, y2);                     // Horizontal

        // Bottom-right corner
        g.drawLine(x2 - 7, y2, x2, y2);                     // Horizontal
        g.drawLine(x2, y2, x2, y2 - 7);                     // Vertical

        // Inner accent corners (same colour)
        g.drawLine(x1 + 1, y1 + 1, x1 + 1 + 6, y1 + 1);     // Top-left horizontal
        g.drawLine(x1 + 1, y1 + 1, x1 + 1, y1 + 1 + 6);     // Top-left vertical

        g.drawLine(x2 - 1 - 6, y1 + 1, x2 - 1, y1 + 1);     // Top-right horizontal
        g.drawLine(x2 - 1, y1 + 1, x2 - 1, y1 + 1 + 6);     // Top-right vertical

        g.drawLine(x1 + 1, y2 - 1, x1 + 1, y2 - 1 - 6);     // Bottom-left vertical
        g.drawLine(x1 + 1, y2 - 1, x1 + 1 + 6, y2 - 1);     // Bottom-left horizontal

        g.drawLine(x2 - 1 - 6, y2 - 1, x2 - 1, y2 - 1);     // Bottom-right horizontal
        g.drawLine(x2 - 1, y2 - 1, x2 - 1, y2 - 1 - 6);     // Bottom-right vertical
    }

}
