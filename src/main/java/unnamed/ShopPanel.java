/*
 * Runs a two-tab shop screen. Tab 0 lists items for sale and tab 1 lists items the party owns;
 * both lists sit in stock and are filled by setStock. party.itemCounts is the shared ledger: it is
 * indexed by item id, slot 0 holds the money, and every trade edits it directly. onKey moves a
 * cursor inside a scrolling window of visibleRows or switches tabs, and confirmTrade opens a
 * quantity menu for the item under the cursor. refreshInfo rebuilds the wrapped description in the
 * bottom frame after the cursor, the tab or the counts change.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ShopPanel extends Widget {
    private GameCanvas2 party;
    private GameScreen screen;
    /**
     * stock[0] is the sale list and stock[1] the owned list. Either may be null, and tab picks the
     * one that onKey, paint and confirmTrade use.
     */
    private ItemDef[][] stock = new ItemDef[2][];
    private String[] infoLines;
    private int tab;
    /**
     * cursor is an absolute index into stock[tab] and topRow is the first row listed; onKey keeps
     * cursor between topRow and topRow + visibleRows - 1.
     */
    private int cursor;
    private Sprite arrowUp;
    private Sprite arrowDown;
    private int topRow;
    /**
     * Shows 2 rows when four font lines would exceed 70 pixels, else 4. A font height of 18, for
     * example, gives 72, so 2 rows.
     */
    private int visibleRows = 4 * GameScreen.fontHeight > 70 ? 2 : 4;
    private String buyLabel = "购买";
    private String sellLabel = "卖出";

    public ShopPanel(GameCanvas2 party, GameScreen screen) {
        this.party = party;
        this.screen = screen;
        // Centers the shop on the screen by writing ListMenu's shared startX and startY, which
        // paint uses afterwards. Screen width 240 and menu width 176 give startX 32, because the
        // subtraction binds before the shift.
        if (screen.getWidth() > ListMenu.menuWidth) {
            ListMenu.startX = screen.getWidth() - ListMenu.menuWidth >> 1;
        }

        if (screen.getHeight() > ListMenu.menuHeight) {
            ListMenu.startY = screen.getHeight() - ListMenu.menuHeight >> 1;
        }

        this.setPosition(ListMenu.startX, ListMenu.startY);
        this.setSize(ListMenu.menuWidth, ListMenu.menuHeight);
        Sprite.load("arrow", null, false, (byte)0);
        this.arrowUp = Sprite.copyOrGet("arrowup", false);
        this.arrowDown = Sprite.copyOrGet("arrowdown", false);
    }

    /**
     * Stores both arrays as given and rebuilds the info text for the current cursor, which must
     * lie inside the current tab's array.
     */
    public final void setStock(ItemDef[] forSale, ItemDef[] owned) {
        this.stock[0] = forSale;
        this.stock[1] = owned;
        this.refreshInfo();
    }

    private void refreshInfo() {
        // When the list is null the old infoLines stay, which is why a tab switch clears them
        // before calling here.
        if (this.stock[this.tab] != null) {
            ItemDef item;
            if ((item = this.stock[this.tab][this.cursor]) != null) {
                Vector wrapped = new Vector();
                // The text is the owned count of the item, a separator, then the description,
                // wrapped to the panel width less both margins and another 6 pixels.
                GameScreen.wrapText(wrapped, this.party.itemCounts[item.id] + "件," + item.description, this.width - (this.margin << 1) - 6);
                this.infoLines = new String[wrapped.size()];
                wrapped.copyInto(this.infoLines);
            } else {
                this.infoLines = null;
            }
        }
    }

    /**
     * The owned list holds each id once. An item already present is not added again; otherwise the
     * list grows by one copy with the item at the end.
     */
    private void addToBag(ItemDef item) {
        if (this.stock[1] != null) {
            for(int index = 0; index < this.stock[1].length; ++index) {
                if (this.stock[1][index].id == item.id) {
                    return;
                }
            }

            ItemDef[] grown = new ItemDef[this.stock[1].length + 1];
            System.arraycopy(this.stock[1], 0, grown, 0, this.stock[1].length);
            grown[grown.length - 1] = item;
            this.stock[1] = grown;
        } else {
            this.stock[1] = new ItemDef[1];
            this.stock[1][0] = item;
        }
    }

    // Drops the first owned item whose count reached zero
    private void removeFromBag() {
        int emptyIndex;
        // Stops at the first entry whose count is zero; any later zero-count entries stay.
        for(emptyIndex = 0; emptyIndex < this.stock[1].length; ++emptyIndex) {
            if (this.party.itemCounts[this.stock[1][emptyIndex].id] == 0) {
                this.stock[1][emptyIndex] = null;
                break;
            }
        }

        // With no zero count there is nothing to remove, and a one-item list becomes null.
        // Otherwise later items shift left over the gap and the last slot is cut, so [A, B, C]
        // with B at zero becomes [A, C]. The cursor and window go back to the top so they cannot
        // point past the shorter list.
        if (emptyIndex == this.stock[1].length) {
        } else if (this.stock[1].length == 1) {
            this.stock[1] = null;
            this.cursor = 0;
            this.infoLines = null;
        } else {
            for(int index = emptyIndex; index < this.stock[1].length - 1; ++index) {
                this.stock[1][index] = this.stock[1][index + 1];
            }

            ItemDef[] shrunk = new ItemDef[this.stock[1].length - 1];
            System.arraycopy(this.stock[1], 0, shrunk, 0, this.stock[1].length - 1);
            this.stock[1] = shrunk;
            this.cursor = 0;
            this.topRow = 0;
            this.infoLines = null;
        }
    }

    public final void onKey(int key) {
        // After debounceKey, key 1 moves the cursor up, key 2 moves it down, and keys 4 and 8 both
        // flip between the tabs; other keys are ignored.
        if (!this.debounceKey(key)) {
            if (key == 1) {
                if (this.stock[this.tab] == null) {
                    return;
                }

                // When the window is scrolled and the cursor sits on its top row, both move up
                // together; topRow 2 and cursor 2 become 1 and 1. Otherwise only the cursor moves.
                if (this.topRow != 0) {
                    if (this.topRow != this.cursor) {
                        --this.cursor;
                    } else {
                        --this.cursor;
                        --this.topRow;
                    }

                    this.refreshInfo();
                    return;
                }

                if (this.cursor != 0) {
                    --this.cursor;
                    this.refreshInfo();
                    return;
                }

                return;
            } else if (key == 2) {
                if (this.stock[this.tab] == null) {
                    return;
                }

                // Moving below the last visible row scrolls by one. With 4 rows, cursor 3 going to
                // 4 makes topRow 1.
                if (this.topRow == 0) {
                    if (this.cursor >= this.stock[this.tab].length - 1) {
                        return;
                    }

                    ++this.cursor;
                    if (this.cursor >= this.visibleRows) {
                        ++this.topRow;
                    }

                    this.refreshInfo();
                    return;
                }

                if (this.cursor >= this.stock[this.tab].length - 1) {
                    return;
                }

                ++this.cursor;
                // Once the window has scrolled, the test uses the cursor's distance from topRow.
                if (this.cursor - this.topRow >= this.visibleRows) {
                    ++this.topRow;
                }

                this.refreshInfo();
                return;
            } else if (key != 4 && key != 8) {
                return;
            }

            // A tab flip resets the cursor and window, because the other list may be shorter. It
            // also clears infoLines, so nothing stale remains when that list is null.
            this.tab = 1 - this.tab;
            this.cursor = 0;
            this.topRow = 0;
            this.infoLines = null;
            this.refreshInfo();
        }
    }

    public final void confirmTrade() {
        if (this.stock[this.tab] != null) {
            ItemDef item;
            if ((item = this.stock[this.tab][this.cursor]) == null) {
            } else {
                byte choice;
                ListMenu menu;
                if (this.tab == 0) {
                    String[] labels = new String[]{"购买1个", "购买5个", "购买10个"};
                    // Each option is disabled when the money in slot 0 is below its total. At
                    // price 30 with 100 money, 1 is allowed but 5 (150) and 10 (300) are not.
                    boolean[] disabled = new boolean[]{this.party.itemCounts[0] < item.price, this.party.itemCounts[0] < item.price * 5, this.party.itemCounts[0] < item.price * 10};
                    // The menu is half the panel wide and placed a quarter of the width and height
                    // in from the panel's corner, which centers it.
                    menu = new ListMenu(this.width >> 1, 3, null, labels, null, null, this.screen, null, null);
                    menu.setPosition(ListMenu.startX + (this.width >> 2), ListMenu.startY + (this.height >> 2));
                    menu.setDisabled(disabled);
                    menu.setKeys((byte)0, (byte)1);
                    // selectCode returns the chosen row; a result of -2 shows the not-enough-money
                    // notice instead. Each purchase takes price times quantity from slot 0, adds
                    // the count through addItemCount and puts the item in the owned list.
                    if ((choice = ListMenu.selectCode(false, menu, this.screen)) == 0) {
                        this.party.itemCounts[0] -= item.price;
                        this.party.addItemCount(item.id, 1);
                        this.addToBag(item);
                    } else if (choice == 1) {
                        this.party.itemCounts[0] -= item.price * 5;
                        this.party.addItemCount(item.id, 5);
                        this.addToBag(item);
                    } else if (choice == 2) {
                        this.party.itemCounts[0] -= item.price * 10;
                        this.party.addItemCount(item.id, 10);
                        this.addToBag(item);
                    } else if (choice == -2) {
                        this.party.askChoice("金钱不足，无法购买！", (byte)0, (byte)1, true, true, false);
                    }

                    // Rebuilds the info text so that the new owned count shows.
                    this.refreshInfo();
                } else {
                    String[] labels = new String[]{"卖出1个", "卖出5个", "卖出10个", "卖出全部"};
                    // A sell option is disabled when the owned count is below its quantity; both
                    // the single and the sell-all options need at least one.
                    boolean[] disabled = new boolean[]{this.party.itemCounts[item.id] <= 0, this.party.itemCounts[item.id] < 5, this.party.itemCounts[item.id] < 10, this.party.itemCounts[item.id] <= 0};
                    menu = new ListMenu(this.width >> 1, 4, null, labels, null, null, this.screen, null, null);
                    menu.setPosition(ListMenu.startX + (this.width >> 2), ListMenu.startY + (this.height >> 2));
                    menu.setDisabled(disabled);
                    menu.setKeys((byte)0, (byte)1);
                    // Items sell for half their price
                    if ((choice = ListMenu.selectCode(false, menu, this.screen)) == 0) {
                        --this.party.itemCounts[item.id];
                        // The half price is divided per unit with integer division: price 35 pays
                        // 17 each, so 85 for five.
                        this.party.itemCounts[0] += item.price / 2;
                        // After each sale removeFromBag drops the entry if its count reached zero,
                        // which may reset the cursor or null the list.
                        this.removeFromBag();
                    } else if (choice == 1) {
                        this.party.itemCounts[item.id] -= 5;
                        this.party.itemCounts[0] += item.price / 2 * 5;
                        this.removeFromBag();
                    } else if (choice == 2) {
                        this.party.itemCounts[item.id] -= 10;
                        this.party.itemCounts[0] += item.price / 2 * 10;
                        this.removeFromBag();
                    } else if (choice == 3) {
                        // The payout is multiplied by the count before the count is zeroed; in the
                        // reverse order it would pay nothing.
                        this.party.itemCounts[0] += item.price / 2 * this.party.itemCounts[item.id];
                        this.party.itemCounts[item.id] = 0;
                        this.removeFromBag();
                    }

                    // Shows the item now under the cursor, or leaves infoLines null when the owned
                    // list became null.
                    this.refreshInfo();
                }

            }
        }
    }

    /**
     * Must come after the last paint or key event, since both read stock.
     */
    public final void release() {
        this.stock = null;
        this.arrowUp = null;
        this.arrowDown = null;
    }

    public final boolean containsPoint(int pointX, int pointY) {
        return false;
    }

    public final void paint(Graphics graphics) {
        this.party.paint(graphics);
        int textX = this.x + this.margin;
        int textY = this.y + this.padding;
        // The tab bar is one font line plus top and bottom padding. The list frame below holds
        // visibleRows rows of fontHeight + 1 plus padding, and the info frame takes the remaining
        // height.
        int tabHeight = GameScreen.fontHeight + (this.padding << 1);
        this.drawFrame(ListMenu.startX, ListMenu.startY, this.width, tabHeight, graphics);
        graphics.setColor(13421772);
        // The active tab's label sits on a filled rectangle with swapped text colors. Anchor 17
        // (TOP|HCENTER) centers the buy label on the panel's middle, and the sell label is
        // right-aligned by subtracting its measured width.
        if (this.tab == 0) {
            graphics.fillRect(ListMenu.startX + (this.width >> 1) - (GameScreen.measureText(this.buyLabel) >> 1), textY, GameScreen.measureText(this.buyLabel), GameScreen.font.getHeight());
            GameScreen.drawColoredText(this.buyLabel, ListMenu.startX + (this.width >> 1), textY, 16777215, 0, 17, graphics);
            int right = ListMenu.startX + this.width;
            GameScreen.drawColoredText(this.sellLabel, right - this.margin - GameScreen.measureText(this.sellLabel), textY, 0, 16777215, 20, graphics);
        } else if (this.tab == 1) {
            int sellX = ListMenu.startX + this.width - this.margin - GameScreen.measureText(this.sellLabel);
            graphics.fillRect(sellX, textY, GameScreen.measureText(this.sellLabel), GameScreen.font.getHeight());
            GameScreen.drawColoredText(this.buyLabel, ListMenu.startX + (this.width >> 1), textY, 0, 16777215, 17, graphics);
            GameScreen.drawColoredText(this.sellLabel, ListMenu.startX + this.width - this.margin - GameScreen.measureText(this.sellLabel), textY, 16777215, 0, 20, graphics);
        }

        // The money from slot 0 is drawn at the left of the tab bar with a G suffix.
        GameScreen.drawColoredText(this.party.itemCounts[0] + "G", textX, textY, 16312064, 10438694, 20, graphics);
        int listHeight = this.visibleRows * (GameScreen.fontHeight + 1) + (this.padding << 1);
        this.drawFrame(ListMenu.startX, ListMenu.startY + tabHeight, this.width, listHeight, graphics);
        int rowY = textY + tabHeight;
        if (this.stock[this.tab] != null) {
            // Rows run from topRow until visibleRows have been drawn or the list ends. The cursor
            // row gets a filled bar and swapped text colors.
            for(int row = 0; row < this.visibleRows && row + this.topRow < this.stock[this.tab].length; ++row) {
                int itemIndex;
                int price;
                if (this.cursor == row + this.topRow) {
                    graphics.setColor(13421772);
                    graphics.fillRect(textX, rowY, this.width - (this.margin << 1), GameScreen.fontHeight + 1);
                    itemIndex = this.topRow + row;
                    GameScreen.drawColoredText(this.stock[this.tab][itemIndex].name, textX, rowY, 16777215, 0, 20, graphics);
                    if (this.tab == 0) {
                        // The buy tab shows the full price and the owned tab half of it, which
                        // matches the sale payout for non-negative prices. Anchor 24 (TOP|RIGHT)
                        // aligns the price to the right margin.
                        price = this.stock[this.tab][itemIndex].price;
                    } else {
                        price = this.stock[this.tab][itemIndex].price >> 1;
                    }

                    GameScreen.drawColoredText(price + "G", ListMenu.startX + this.width - this.margin, rowY, 16777215, 0, 24, graphics);
                } else {
                    itemIndex = this.topRow + row;
                    GameScreen.drawColoredText(this.stock[this.tab][itemIndex].name, textX, rowY, 0, 16777215, 20, graphics);
                    if (this.tab == 0) {
                        price = this.stock[this.tab][itemIndex].price;
                    } else {
                        price = this.stock[this.tab][itemIndex].price >> 1;
                    }

                    GameScreen.drawColoredText(price + "G", ListMenu.startX + this.width - this.margin, rowY, 0, 16777215, 24, graphics);
                }

                rowY += GameScreen.fontHeight + 1;
            }
        }

        int infoHeight = this.height - listHeight - tabHeight;
        this.drawFrame(ListMenu.startX, ListMenu.startY + listHeight + tabHeight, this.width, infoHeight, graphics);
        // Info lines start under the list frame and step down by the font height; no limit is
        // placed on how many are drawn.
        int lineY = ListMenu.startY + listHeight + tabHeight + this.padding;
        if (this.infoLines != null) {
            for(int line = 0; line < this.infoLines.length; ++line) {
                GameScreen.drawColoredText(this.infoLines[line], textX, lineY, 16777215, 0, 20, graphics);
                lineY += GameScreen.fontHeight;
            }
        }

        if (this.stock[this.tab] != null) {
            // The arrows follow topRow: up when scrolled, down while items remain below the
            // window; neither is drawn for a null list.
            if (this.topRow != 0) {
                this.arrowUp.paintFrame(ListMenu.startX + (this.width >> 1) - 2, ListMenu.startY + tabHeight + 5, graphics);
                this.arrowUp.nextFrame();
            }

            if (this.topRow + this.visibleRows < this.stock[this.tab].length) {
                this.arrowDown.paintFrame(ListMenu.startX + (this.width >> 1) - 2, ListMenu.startY + tabHeight + listHeight + 5, graphics);
                this.arrowDown.nextFrame();
            }
        }

    }
}
