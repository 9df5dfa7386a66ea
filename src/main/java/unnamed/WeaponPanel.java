/*
 * Shows the crafting requirements of six weapon levels in two stacked frames: a header with the
 * selected level's icon and a text area with wrapped requirement lines. The constructor loads the
 * icon and arrow sprites, then calls updateInfo(0). Left and right keys change the selection and
 * rebuild the text through updateInfo; up and down move a one-line scroll window over it. Each
 * onKey call also advances a blink counter that paint reads to flash the side arrows.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WeaponPanel extends Widget {

    GameScreen canvas;
    GameCanvas2 screen;

    private Image[] weaponIcons = null;
    private int blinkTick;
    /**
     * Also the index into weaponIcons and the recipes rows, so its bounds come from
     * weaponIcons.length.
     */
    byte selected;  // Current selected weapon level (0-5)
    private int headerHeight;
    private Sprite arrowLeft, arrowRight, arrowUp, arrowDown;

    private String[] lines = null;
    private int lineHeight = GameScreen.fontHeight + 2;
    /**
     * For example, a height of 200, padding 6 and line height 14 give (200 - 50 - 12) / 14 = 9
     * lines.
     */
    private int visibleLines;
    /**
     * Index of the first wrapped line shown; updateInfo resets it to 0.
     */
    private int scroll;

    // Items each weapon level can produce (byte values are item IDs)
    // Repeated neighbouring IDs are listed only once
    byte[][] recipes = {
        {14, 14, 14, 14},
        {15, 15, 16, 17},
        {18, 18, 19, 20},
        {21, 21, 22, 23},
        {24, 24, 25, 26},
        {27, 28, 29, 30}
    };

    public WeaponPanel(final GameCanvas2 screen, final GameScreen canvas, final int width, final int height) {
        super();
        this.canvas = canvas;
        this.screen = screen;
        this.setSize(width, height);

        // Load weapon sprites
        Sprite.load("weapons", null, false, (byte) 0);

        // Load all 6 weapon icon sprites
        this.weaponIcons = new Image[6];
        // Six icons match the six recipe rows; onKey and paint take the last selectable level from
        // this array's length.
        for (int i = 0; i < 6; i++) {
            this.weaponIcons[i] = Sprite.copyOrGet("weapon" + i, false).createImage();
        }

        // Load arrow sprites
        Sprite.load("arrow", null, false, (byte) 0);
        // Each copyOrGet relies on the "arrow" sheet loaded just before.
        this.arrowLeft = Sprite.copyOrGet("arrowleft", false);
        arrowRight = Sprite.copyOrGet("arrowright", false);
        arrowUp = Sprite.copyOrGet("arrowup", false);
        arrowDown = Sprite.copyOrGet("arrowdown", false);

        // Set header height
        this.headerHeight = 50;

        // Calculate visible lines for text area
        this.visibleLines = (height - this.headerHeight - padding - padding) / this.lineHeight;

        // Initialize scroll to top
        this.scroll = 0;

        // Update weapon info display
        this.updateInfo((byte) 0);
    }

    /**
     * Sets the selection, resets scrolling, and rebuilds lines, which paint and onKey then use for
     * drawing and scroll limits.
     */
    private void updateInfo(final byte selected) {
        this.selected = selected;
        this.scroll = 0;

        // Calculate weapon level and materials
        int weaponLevel = 0;
        String materialName = "";
        String recipeStr = "";

        // Level 0 maps to weapon level 5 and the others to selected * 10, so 3 gives 30. Levels
        // 0-2 need item 70 and levels 3-5 need item 71, in growing counts.
        if (this.selected == 0) {
            weaponLevel = 5;
            materialName = "5个" + ItemDef.find((byte) 70).name;
        } else if (this.selected == 1) {
            weaponLevel = this.selected * 10;
            materialName = "15个" + ItemDef.find((byte) 70).name;
        } else if (this.selected == 2) {
            weaponLevel = this.selected * 10;
            materialName = "25个" + ItemDef.find((byte) 70).name;
        } else if (this.selected == 3) {
            weaponLevel = this.selected * 10;
            materialName = "20个" + ItemDef.find((byte) 71).name;
        } else if (this.selected == 4) {
            weaponLevel = this.selected * 10;
            materialName = "30个" + ItemDef.find((byte) 71).name;
        } else if (this.selected == 5) {
            weaponLevel = this.selected * 10;
            materialName = "50个" + ItemDef.find((byte) 71).name;
        }

        // Build list of producible items
        byte lastItem = 0;
        // Only changes between neighbours add a name, so {15, 15, 16, 17} lists three items and
        // {14, 14, 14, 14} lists one.
        for (int i = 0; i < this.recipes[this.selected].length; ++i) {
            if (lastItem != this.recipes[this.selected][i]) {
                lastItem = this.recipes[this.selected][i];
                recipeStr = recipeStr + "  " + ItemDef.find(lastItem).name;
            }
        }

        // Format info string
        final String info = weaponLevel + "级剑  \n打造需求：\n" +
                           "20个" + ItemDef.find((byte) (64 + this.selected)).name + "\n" +
                           materialName + "\n" +
                           "金钱：" + (500 + this.selected * 1000) + "G" + "\n" +
                           "可造出：" + recipeStr;

        if (info != null) {
            final Vector vec = new Vector();
            // Wraps to the inner width, so a 176-wide panel with margin 6 wraps at 164 pixels.
            GameScreen.wrapText(vec, info, this.width - unnamed.Widget.margin - unnamed.Widget.margin);
            this.lines = new String[vec.size()];
            vec.copyInto(this.lines);
        } else {
            this.lines = null;
        }
    }

    /**
     * Release all resources
     */
    public final void release() {
        this.weaponIcons = null;
        this.arrowLeft = null;
        arrowRight = null;
        arrowUp = null;
        arrowDown = null;
        // Also clears the shared sprite store, not just this panel's references.
        Sprite.clearAll();
    }

    /**
     * Paint/render method
     */
    public final void paint(final Graphics graphics) {
        // Draw parent scene first
        this.screen.paint(graphics);

        // Draw header frame
        drawFrame(ListMenu.startX, ListMenu.startY, this.width, this.headerHeight, graphics);

        // Draw content frame
        drawFrame(ListMenu.startX, ListMenu.startY + this.headerHeight, this.width, this.height - this.headerHeight, graphics);

        // Draw weapon icon
        final int x = ListMenu.startX;
        final int y = ListMenu.startY;
        // drawFrame left the clip on the content frame, so it is widened to the whole canvas. The
        // icon is centred in the header with anchor 0x14, TOP|LEFT.
        graphics.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        graphics.drawImage(this.weaponIcons[this.selected], x + (this.width >> 1) - (this.weaponIcons[this.selected].getWidth() >> 1), y + (this.headerHeight >> 1) - (this.weaponIcons[this.selected].getHeight() >> 1), 0x14);

        // Draw weapon info text
        int lineY = ListMenu.startY + this.headerHeight + padding;
        // Draws at most visibleLines lines starting at scroll, stopping early at the end of the
        // text.
        for (int i = this.scroll; i < this.scroll + this.visibleLines && i < this.lines.length; ++i) {
            GameScreen.drawWhiteText(this.lines[i], ListMenu.startX + margin, lineY, 0xffffff, 0x3e0d05, 0x14, graphics);
            lineY += this.lineHeight;
        }

        // Draw weapon selection arrows (blinking)
        if (this.blinkTick < 8) {
            // The left arrow is hidden at the first level and the right arrow at the last,
            // matching the limits in onKey.
            if (this.selected != 0) {
                this.arrowLeft.paintFrame(ListMenu.startX + 18, y + (this.headerHeight >> 1) + 6, graphics);
            }
            if (this.selected != this.weaponIcons.length - 1) {
                arrowRight.paintFrame(ListMenu.startX + this.width - 18, y + (this.headerHeight >> 1) + 6, graphics);
            }
        }

        // Draw scroll arrows
        if (this.scroll != 0) {
            // The up arrow shows whenever the view is scrolled; the down arrow shows while lines
            // remain below the window.
            this.arrowUp.paintFrame(ListMenu.startX + (this.width >> 1) - 2, ListMenu.startY + this.headerHeight + padding + 3, graphics);
            this.arrowUp.nextFrame();
        }
        if (this.scroll + this.visibleLines < this.lines.length) {
            this.arrowDown.paintFrame(ListMenu.startX + (this.width >> 1) - 2, ListMenu.startY + this.height - 3, graphics);
            this.arrowDown.nextFrame();
        }
    }

    public final boolean containsPoint(final int x, final int y) {
        return false;
    }

    public final void onKey(final int n) {
        // Update blink counter
        ++this.blinkTick;
        // The counter cycles 0-16 and the side arrows show on 0-7. It advances before debouncing,
        // so ignored and zero keys still drive the blink.
        if (this.blinkTick > 16) {
            this.blinkTick = 0;
        }

        // Debounce keys
        if (this.debounceKey(n)) {
            return;
        }

        // Up: scroll up
        if (n == 1) {
            if (this.scroll > 0) {
                --this.scroll;
            }
            return;
        }

        // Down: scroll down
        if (n == 2) {
            // Scrolling stops when the last line is visible; 12 lines with 9 visible allow scroll
            // values 0-3.
            if (this.scroll + this.visibleLines < this.lines.length) {
                ++this.scroll;
            }
            return;
        }

        // Left: select prev weapon
        if (n == 4) {
            if (this.selected > 0) {
                --this.selected;
                // The decremented value is passed in so the text and scroll reset follow the new
                // level.
                this.updateInfo(this.selected);
            }
            return;
        }

        // Right: select next weapon
        if (n == 8 && this.selected < this.weaponIcons.length - 1) {
            ++this.selected;
            this.updateInfo(this.selected);
        }
    }
}
