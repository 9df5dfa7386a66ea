/*
 * Shows a party status screen over the game scene. The top strip holds one icon per party member,
 * or a name label when no images are given, and below it a framed, scrollable two-column table
 * shows the selected member's stats. The constructor fixes the label arrays, loads the arrow
 * sprites and sizes the header and the number of visible rows. loadStats fills the value arrays
 * from one Actor. onKey changes either the scroll offset or the selected member, and reloads the
 * values when the member changes. paint reads selected, scrollOffset and visibleRows on every
 * frame, so a change made by onKey shows on the next repaint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The listener callbacks are empty and containsPoint always answers false, so the panel reacts
 * only through onKey.
 */
public final class CharacterPanel extends Widget implements WidgetListener {
    private GameCanvas2 party;
    private Image[] itemImages;
    /**
     * Index into party.party of the member whose stats are shown; onKey keeps it between 0 and
     * partySize - 1.
     */
    private int selected;
    private int headerHeight;
    /**
     * Value strings, parallel by index to leftLabels and rightLabels; loadStats is the only writer
     * and replaces the whole array.
     */
    private String[] leftValues;
    private String[] rightValues;
    private String[] leftLabels;
    private String[] rightLabels;
    private int visibleRows;
    /**
     * First table row drawn. onKey keeps it between 0 and leftValues.length - visibleRows, and it
     * stays 0 when all six rows fit.
     */
    private int scrollOffset;
    /**
     * Row height is the font height, but at least 22 pixels.
     */
    private int lineHeight = GameScreen.fontHeight > 22 ? GameScreen.fontHeight : 22;
    private Sprite arrowUp;
    private Sprite arrowDown;

    public CharacterPanel(Image[] images, GameCanvas2 party, GameScreen screen, int panelWidth, int panelHeight) {
        this.party = party;
        this.setSize(panelWidth, panelHeight);
        if (images != null) {
            this.itemImages = images;
        }

        // Six rows per column. On the left, paint never draws the label at index 0, because that
        // row shows the member's name.
        this.leftLabels = new String[6];
        this.rightLabels = new String[6];
        this.leftLabels[0] = "生命";
        this.leftLabels[1] = "生命";
        this.leftLabels[2] = "经验";
        this.leftLabels[3] = "魔攻";
        this.leftLabels[4] = "力量";
        this.leftLabels[5] = "智力";
        this.rightLabels[0] = "等级";
        this.rightLabels[1] = "功力";
        this.rightLabels[2] = "物攻";
        this.rightLabels[3] = "防御";
        this.rightLabels[4] = "体质";
        this.rightLabels[5] = "敏捷";
        Sprite.load("arrow", null, false, (byte)0);
        this.arrowUp = Sprite.copyOrGet("arrowup", false);
        this.arrowDown = Sprite.copyOrGet("arrowdown", false);
        // The header is the font height plus 4, with a 32-pixel minimum. When images are given it
        // becomes twice the padding plus the first image's height plus 3.
        this.headerHeight = GameScreen.fontHeight + 4 > 32 ? GameScreen.fontHeight + 4 : 32;
        if (images != null) {
            this.headerHeight = (this.getPadding() << 1) + images[0].getHeight() + 2 + 1;
        }

        // Starts on the first party member, matching the initial value 0 of selected.
        this.loadStats(party.party[0]);
        // Rows that fit under the header after top and bottom padding. For example, height 200,
        // header 32 and padding 4 give 160 / 22 = 7, which is more than the six rows, so no
        // scrolling happens.
        this.visibleRows = (panelHeight - this.headerHeight - (this.getPadding() << 1)) / this.lineHeight;
    }

    private void loadStats(Actor actor) {
        // Index 0 holds the name, which paint does not draw; it keeps both arrays aligned with the
        // six-row label arrays.
        this.leftValues = new String[]{actor.name + "", actor.hp + "", actor.exp + "", actor.getMagicAttack() + "", actor.getStrength() + "", actor.getIntellect() + ""};
        this.rightValues = new String[]{actor.level + "", actor.mp + "", actor.getAttack() + "", actor.getDefense() + "", actor.getConstitution() + "", actor.getAgility() + ""};
    }

    public final void onConfirm(Widget widget) {
    }

    public final void onBack(Widget widget) {
    }

    public final void onAlt(Widget widget) {
    }

    public final boolean containsPoint(int pointX, int pointY) {
        return false;
    }

    /**
     * Nulls the image, label and arrow references, then calls Sprite.clearAll. Painting after this
     * would dereference the nulled arrows and labels.
     */
    public final void release() {
        this.itemImages = null;
        this.leftLabels = null;
        this.rightLabels = null;
        this.arrowUp = null;
        this.arrowDown = null;
        Sprite.clearAll();
    }

    public final void onKey(int key) {
        // A key that debounceKey reports true for is ignored. Keys 1 and 2 scroll, keys 4 and 8
        // step through party members, and the last branch drops any other key.
        if (!this.debounceKey(key)) {
            if (key == 1) {
                if (this.scrollOffset <= 0) {
                    return;
                }

                --this.scrollOffset;
            } else if (key == 2) {
                // Stops once the last row is visible. With 4 visible rows, for example, the offset
                // tops out at 6 - 4 = 2.
                if (this.scrollOffset >= this.leftValues.length - this.visibleRows) {
                    return;
                }

                ++this.scrollOffset;
            } else if (key == 4) {
                if (this.selected <= 0) {
                    return;
                }

                --this.selected;
                this.loadStats(this.party.party[this.selected]);
            } else {
                // Any key other than 8 also ends here; key 8 advances only while a later member
                // exists.
                if (key != 8 || this.selected >= this.party.partySize - 1) {
                    return;
                }

                ++this.selected;
                this.loadStats(this.party.party[this.selected]);
            }

        }
    }

    public final void paint(Graphics graphics) {
        // The game scene is painted first so that the frames draw over it.
        this.party.paint(graphics);
        this.drawFrame(ListMenu.startX, ListMenu.startY, this.width, this.headerHeight, graphics);

        for (int member = 0; member < this.party.partySize; ++member) {
            int iconX;
            if (this.itemImages != null) {
                // Icons run left to right, starting 2 pixels inside the margin. Each member's x is
                // its index times its own icon (or label) width plus a 2-pixel gap, which lines
                // the icons up when all widths match.
                iconX = ListMenu.startX + this.x + this.margin + 2 + member * (this.itemImages[this.party.party[member].id].getWidth() + 2);
            } else {
                iconX = ListMenu.startX + this.x + this.margin + 2 + member * (GameScreen.getTextWidth(Actor.labels[this.party.party[member].id]) + 2);
            }

            int iconY = ListMenu.startY + this.y + this.padding + 2;
            if (this.itemImages != null) {
                graphics.drawImage(this.itemImages[this.party.party[member].id], iconX, iconY, 20);
            } else {
                GameScreen.drawColoredText(Actor.labels[this.party.party[member].id], iconX, ListMenu.startY + this.y + 2, 16777215, 0, 20, graphics);
            }

            if (this.itemImages != null) {
                // In the image layout the selected member gets corner marks one pixel outside its
                // icon. In the label layout its name is instead redrawn in a second color on top.
                if (this.selected == member) {
                    this.drawCorners(iconX - 1, iconY - 1, iconX + this.itemImages[this.party.party[member].id].getWidth(), iconY + this.itemImages[this.party.party[member].id].getHeight(), 16777215, graphics);
                }
            } else if (this.selected == member) {
                GameScreen.drawColoredText(Actor.labels[this.party.party[member].id], iconX, ListMenu.startY + this.y + 2, 10242341, 0, 20, graphics);
            }
        }

        int left = 0 + ListMenu.startX;
        int top = ListMenu.startY + this.headerHeight;
        this.drawFrame(left, top, this.width, this.height - this.headerHeight, graphics);
        graphics.setColor(16777215);

        // Draws at most visibleRows rows starting at scrollOffset and stops at the end of the
        // six-row arrays. Each row's y is its distance from scrollOffset times lineHeight.
        for (int row = this.scrollOffset; row < this.scrollOffset + this.visibleRows && row < this.leftValues.length; ++row) {
            graphics.setColor(0);
            if (row > 0) {
                GameScreen.drawOutlinedText(this.leftLabels[row], left + 2 + this.margin, top + (row - this.scrollOffset) * this.lineHeight + this.padding, 16777215, 0, 20, graphics);
            }

            // The first row shows the character's name instead of a labelled value
            if (row == 0) {
                GameScreen.drawColoredText(Actor.labels[this.party.party[this.selected].id], left + 2 + this.margin, top + (row - this.scrollOffset) * this.lineHeight + this.padding, 16777215, 0, 20, graphics);
            } else {
                // The value starts just after its label, placed using the label's measured width.
                GameScreen.drawColoredText(this.leftValues[row], left + 2 + this.margin + GameScreen.getTextWidth(this.leftLabels[row]), top + (row - this.scrollOffset) * this.lineHeight + this.padding, 16777215, 0, 20, graphics);
            }

            // The right column starts at the horizontal middle of the panel.
            GameScreen.drawOutlinedText(this.rightLabels[row], (this.width >> 1) + left + this.margin, top + (row - this.scrollOffset) * this.lineHeight + this.padding, 16777215, 0, 20, graphics);
            GameScreen.drawColoredText(this.rightValues[row], (this.width >> 1) + left + this.margin + GameScreen.getTextWidth(this.leftLabels[row]), top + (row - this.scrollOffset) * this.lineHeight + this.padding, 16777215, 0, 20, graphics);
        }

        // An up arrow appears whenever rows are hidden above; nextFrame advances its animation on
        // each paint.
        if (this.scrollOffset != 0) {
            this.arrowUp.paintFrame((this.width >> 1) + ListMenu.startX, top + 6, graphics);
            this.arrowUp.nextFrame();
        }

        // A down arrow appears while rows remain below the visible window.
        if (this.scrollOffset + this.visibleRows < this.leftValues.length) {
            this.arrowDown.paintFrame((this.width >> 1) + ListMenu.startX, ListMenu.startY + this.height, graphics);
            this.arrowDown.nextFrame();
        }

    }
}
