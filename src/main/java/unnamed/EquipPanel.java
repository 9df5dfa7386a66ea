/*
 * Shows an equipment screen for the party: a row of member icons or text labels across the top, a
 * three-entry menu of the current member's equipped slots under it, and a frame of stat values
 * below that. showCharacter rebuilds the slot menu, stat strings and bonus strings whenever the
 * shown member or their gear changes, and onKey, changeEquipment and paint all read the state it
 * leaves. Picking gear for a slot opens a second menu that lists matching items plus an unequip
 * entry. The choice is written back through the party object and the screen is rebuilt.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EquipPanel extends Widget {
    private GameScreen game;
    private GameCanvas2 party;
    private Image[] icons;
    /**
     * Index into party.party of the member being shown; onKey keeps it within 0..partySize-1.
     */
    private int selected;
    /**
     * Height of the member row frame; the slot menu and the stat frame are placed below it.
     */
    private int itemHeight;
    private ListMenu menu;
    private String[] statLabels;
    private Actor character;
    private ItemDef equipment;
    /**
     * Four display strings read by paint in index order, the third holding magic attack instead of
     * attack for members with non-zero rank.
     */
    private String[] statValues;
    /**
     * Per-stat bonus strings of the item in the selected slot, or null when that slot is empty.
     */
    private String[] equipBonuses;
    /**
     * Slot menu position saved across showCharacter rebuilds, so switching members keeps the same
     * slot highlighted.
     */
    private int menuIndex;


    public EquipPanel(Image[] icons, GameCanvas2 party, GameScreen game, int width, int height) {
        this.game = game;
        this.party = party;
        this.setSize(width, height);
        // Row height is the larger of fontHeight + 4 and 32: fontHeight 16 gives 32, fontHeight 30
        // gives 34.
        this.itemHeight = GameScreen.fontHeight + 4 > 32 ? GameScreen.fontHeight + 4 : 32;
        if (icons != null) {
            this.icons = icons;
            // With icons the height follows the first icon instead, plus padding above and below,
            // replacing the text-based value.
            this.itemHeight = (Widget.getPadding() << 1) + icons[0].getHeight();
        }

        // Starts on the first party member, matching the initial value 0 of selected.
        this.showCharacter(party.party[0]);
        // Six labels against four values; paint pairs indexes 0..3 with the values and uses index
        // 4 in place of 2 for members with non-zero rank.
        this.statLabels = new String[6];
        this.statLabels[0] = "生命";
        this.statLabels[1] = "功力";
        this.statLabels[2] = "物攻";
        this.statLabels[3] = "防御";
        this.statLabels[4] = "魔攻";
        this.statLabels[5] = "力量";
    }

    private void showCharacter(Actor actor) {
        this.character = actor;
        String[] slotNames = new String[]{"武器： ", "防具： ", "饰品： "};
        // Each slot line starts with its label and gets the item name appended; its code stays 0
        // when the slot is empty.
        byte[] slotCodes = new byte[]{0, 0, 0};

        for(int i = 0; i < 3; ++i) {
            ItemDef item;
            // equipSlots holds three entries per actor at id*3 + slot, so actor 2's slot 1 is
            // entry 7; a null from find means that slot is empty.
            if ((item = ItemDef.find(this.party.equipSlots[actor.id * 3 + i])) != null) {
                slotNames[i] = slotNames[i] + " " + item.name;
                slotCodes[i] = item.id;
            }
        }

        // The menu is replaced rather than updated, so its selection is restored from menuIndex
        // right after.
        this.menu = new ListMenu(this.width, 3, null, slotNames, null, slotCodes, this.game, null, null);
        this.menu.setSelected(this.menuIndex);
        this.menu.setPosition(ListMenu.startX + this.x, ListMenu.startY + this.y + this.itemHeight);
        this.statValues = new String[4];
        this.statValues[0] = this.character.getMaxHp() + "";
        this.statValues[1] = this.character.getMaxMp() + "";
        // Members with non-zero rank show magic attack on this line, and paint switches the label
        // to match.
        this.statValues[2] = this.character.rank != 0 ? this.character.getMagicAttack() + "" : this.character.getAttack() + "";
        this.statValues[3] = this.character.getDefense() + "";
        // Bonuses follow the restored selection, not slot 0.
        this.loadEquipBonuses(this.menu.getSelected());
    }

    private void loadEquipBonuses(int slot) {
        this.equipment = ItemDef.find(this.party.equipSlots[this.character.id * 3 + slot]);
        if (this.equipment != null) {
            this.equipBonuses = new String[4];
            // A zero bonus becomes null and any other a signed string, so a bonus of 5 reads "+5".
            this.equipBonuses[0] = this.equipment.getHpBonus() != 0 ? "+" + this.equipment.getHpBonus() : null;
            this.equipBonuses[1] = this.equipment.getMpBonus() != 0 ? "+" + this.equipment.getMpBonus() : null;
            this.equipBonuses[2] = this.equipment.getAttackBonus() != 0 ? "+" + this.equipment.getAttackBonus() : null;
            this.equipBonuses[3] = this.equipment.getDefenseBonus() != 0 ? "+" + this.equipment.getDefenseBonus() : null;
            return;
        }

        // An empty slot clears the whole bonus array at once.
        this.equipBonuses = null;
    }

    public final boolean containsPoint(int px, int py) {
        // Never reports a hit, so pointer input selects nothing in this panel.
        return false;
    }

    public final void release() {
        this.icons = null;
        this.statLabels = null;
        this.menu = null;
        Sprite.clearAll();
    }

    /**
     * Lists the party's items for the selected slot and applies the choice. The category passed to
     * collectItems is the slot index plus one, so slot 0 asks for category 1. Both arrays get one
     * extra final entry for unequipping.
     */
    final void changeEquipment() {
        Vector items;
        String[] names = new String[(items = this.party.collectItems((Vector) null, (byte)(this.menu.getSelected() + 1))).size() + 1];
        byte[] codes = new byte[items.size() + 1];

        for(int i = 0; i < items.size(); ++i) {
            ItemDef item = (ItemDef)items.elementAt(i);
            names[i] = item.name;
            codes[i] = item.id;
        }

        // -2 marks the unequip entry
        names[names.length - 1] = "卸下";
        codes[codes.length - 1] = -2;
        // The item menu is three quarters of the panel wide: width 240 gives 120 + 60 = 180.
        ListMenu itemMenu = new ListMenu((this.width >> 1) + (this.width >> 2), 4, null, names, null, codes, this.game, null, null);
        itemMenu.setKeys((byte)0, (byte)1);
        byte result;
        // Code -2 is the unequip entry and -1 leads to no change; any other code names an item to
        // try.
        if ((result = ListMenu.selectCode(true, itemMenu, this.game)) != -2 && result != -1) {
            ItemDef item = ItemDef.find((byte)itemMenu.getSelectedCode());
            // The requirement check runs before equipItem, so a member who fails it keeps the
            // current gear and gets a message instead.
            if (item.canEquip(this.character)) {
                this.party.equipItem(this.character.id, itemMenu.getSelectedCode());
                // Rebuilding after the change refreshes the slot names, stats and bonuses.
                this.showCharacter(this.character);
            } else {
                MessageBox.showMessageAt(this.character.name + "还没有达到装备" + item.name + "的条件！", 3, (byte)0, (byte)-1, (byte)0, this.game, true, ListMenu.menuWidth, ListMenu.menuHeight, null, this);
            }
        } else {
            if (result == -2) {
                // Unequip uses the same slot-plus-one numbering as collectItems.
                this.party.unequipSlot((byte)this.character.id, (byte)(this.menu.getSelected() + 1));
                this.showCharacter(this.character);
            } else if (result == -1) {
            }

        }
    }

    public final void onKey(int key) {
        // Keys caught by debounceKey are dropped.
        if (this.debounceKey(key)) {
        } else {
            // Keys 1 and 2 go to the slot menu, then the bonuses and the saved index are refreshed
            // so they track its new selection.
            if (key == 1) {
                if (this.menu != null) {
                    this.menu.onKey(key);
                    this.loadEquipBonuses(this.menu.getSelected());
                    this.menuIndex = this.menu.getSelected();
                }

            } else if (key == 2) {
                if (this.menu != null) {
                    this.menu.onKey(key);
                    this.loadEquipBonuses(this.menu.getSelected());
                    this.menuIndex = this.menu.getSelected();
                }

            } else if (key == 4) {
                // Key 4 steps to the previous member and key 8 to the next, each stopping at the
                // ends of the party without wrapping.
                if (this.selected > 0) {
                    --this.selected;
                    this.character = this.party.party[this.selected];
                    this.showCharacter(this.character);
                }

            } else {
                if (key == 8) {
                    if (this.selected < this.party.partySize - 1) {
                        ++this.selected;
                        this.character = this.party.party[this.selected];
                        this.showCharacter(this.character);
                    }
                }

            }
        }
    }

    public final void paint(Graphics graphics) {
        // The party view is painted first so the panel frames draw over it.
        this.party.paint(graphics);
        this.drawFrame(ListMenu.startX, ListMenu.startY, this.width, this.itemHeight, graphics);

        for(int i = 0; i < this.party.partySize; ++i) {
            int left;
            if (this.icons != null) {
                // Each entry is offset by i times that entry's own width plus 2; with margin 4 and
                // 24-wide icons, entry 1 starts at startX + x + 6 + 26.
                left = ListMenu.startX + this.x + Widget.margin + 2 + i * (this.icons[this.party.party[i].id].getWidth() + 2);
            } else {
                left = ListMenu.startX + this.x + Widget.margin + 2 + i * (GameScreen.getTextWidth(Actor.labels[this.party.party[i].id]) + 2);
            }

            int top = ListMenu.startY + this.y + Widget.padding + 2;
            if (this.icons != null) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                graphics.drawImage(this.icons[this.party.party[i].id], left, top, 20);
            } else {
                GameScreen.drawColoredText(Actor.labels[this.party.party[i].id], left, ListMenu.startY + this.y + 2, 16777215, 0, 20, graphics);
            }

            if (this.icons != null) {
                if (this.selected == i) {
                    // The selected member gets corner marks one pixel outside its icon; without
                    // icons its label is drawn again in a second color over the first.
                    this.drawCorners(left - 1, top - 1, left + this.icons[this.party.party[i].id].getWidth(), top + this.icons[this.party.party[i].id].getHeight(), 16777215, graphics);
                }
            } else if (this.selected == i) {
                GameScreen.drawColoredText(Actor.labels[this.party.party[i].id], left, ListMenu.startY + this.y + 2, 10242341, 0, 20, graphics);
            }
        }

        if (this.menu != null) {
            this.menu.paint(graphics);
            int left = ListMenu.startX + this.x;
            // The stat frame starts below both the member row and the slot menu, and fills the
            // rest of the panel height.
            int top = ListMenu.startY + this.itemHeight + this.menu.getHeight2();
            this.drawFrame(left, top, this.width, this.height - this.itemHeight - this.menu.getHeight2(), graphics);

            // Two rows, row 0 and row 2, each with a left column and a right column at half the
            // width; row 0 shows values 0 and 1, row 2 values 2 and 3.
            for(int row = 0; row < 4; row += 2) {
                int textX = left + Widget.margin;
                int textY = top + Widget.padding;
                GameScreen.drawOutlinedText(row == 2 && this.character.rank != 0 ? this.statLabels[4] : this.statLabels[row], textX, textY, 16777215, 0, 20, graphics);
                // Each value sits right of its label and is shifted down by (fontHeight - 8) / 2,
                // which is 4 pixels with fontHeight 16.
                GameScreen.drawColoredText(this.statValues[row], textX + GameScreen.getTextWidth(this.statLabels[row]) + 2, textY + (GameScreen.fontHeight - 8 >> 1), 16777215, 0, 20, graphics);
                int rightX = textX + (this.width >> 1);
                GameScreen.drawOutlinedText(this.statLabels[row + 1], rightX, textY, 16777215, 0, 20, graphics);
                GameScreen.drawColoredText(this.statValues[row + 1], rightX + GameScreen.getTextWidth(this.statLabels[row]) + 2, textY + (GameScreen.fontHeight - 8 >> 1), 16777215, 0, 20, graphics);
                // Each row moves down by fontHeight + 8.
                top += GameScreen.fontHeight + 8;
            }
        }

    }
}
