/*
 * Shows a skill screen: a row of party member icons or labels on top and, below it, a skill grid
 * built by SkillPanel2 from the selected member's skills and skill levels. Focus is either on the
 * member row, marked by a selectedSlot of -1 in the grid, or inside the grid. onKey moves focus
 * between the two and between members, and buildSkillMenu rebuilds the grid on each member change.
 * upgrade checks the point cost, the level cap of 5 and a confirmation before raising a level,
 * then rebuilds so the grid shows the new level and the remaining points.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SkillPanel extends Widget {
    private GameScreen game;
    private GameCanvas2 party;
    private Image[] icons;
    /**
     * Index into party.party of the member whose skills are shown.
     */
    private int selected;
    private int itemHeight;
    /**
     * Rebuilt whole on every member change or upgrade; a selectedSlot of -1 means focus is on the
     * member row, not the grid.
     */
    private SkillPanel2 skillMenu;
    /**
     * Opened on the first build and reused by later builds; release drops it.
     */
    private DataReader skillData;


    public SkillPanel(Image[] icons, GameCanvas2 party, GameScreen game, int width, int height) {
        this.game = game;
        this.party = party;
        this.setSize(width, height);
        if (icons != null) {
            this.icons = icons;
        }

        // Text-only row height, the larger of fontHeight + 4 and 32.
        this.itemHeight = GameScreen.fontHeight + 4 > 32 ? GameScreen.fontHeight + 4 : 32;
        if (icons != null) {
            // With icons the height is the first icon's height plus padding on both sides plus 3
            // pixels, so padding 2 and 24-high icons give 31.
            this.itemHeight = (Widget.getPadding() << 1) + icons[0].getHeight() + 2 + 1;
        }

        this.buildSkillMenu(party.party[0]);
    }

    private void buildSkillMenu(Actor actor) {
        if (this.skillData == null) {
            this.skillData = ItemTemplate.openDataFile();
        }

        // The template registry is cleared and refilled before the grid is built, so ItemTemplate
        // lookups in upgrade and onKey use the current member's records.
        ItemTemplate.clearRegistry();
        // Records load for party[selected]; every caller passes that same member as actor, the
        // constructor included since selected starts at 0.
        ItemTemplate.loadRecords(this.party.party[this.selected], this.skillData);
        byte[] slots = actor.skills;
        byte[] flags = actor.skillLevels;
        // The grid fills the space under the member row; calcFreeSlots supplies the remaining
        // points the grid is built with.
        this.skillMenu = new SkillPanel2(ListMenu.startX + this.x, ListMenu.startY + this.y + this.itemHeight, this.width, this.height - this.itemHeight, flags, slots, (byte)actor.id, actor.calcFreeSlots(), this.game, null, null);
    }

    /**
     * Raises the level of the selected grid skill. An id of 0 or less does nothing, and id 1 only
     * shows its description.
     */
    final void upgrade() {
        int skillId;
        if ((skillId = this.skillMenu.findSelectedSkillId()) <= 0) {
        } else {
            if (skillId == 1) {
                ItemTemplate template = ItemTemplate.get((byte)skillId);
                MessageBox.showMessageAt("#b" + template.getDescription() + "#", 4, (byte)0, (byte)1, (byte)0, this.game, true, ListMenu.menuWidth, ListMenu.menuHeight, null, this);
            } else if (skillId > 1) {
                ItemTemplate template = ItemTemplate.get((byte)skillId);
                // slots 3 to 5 cost three points per level, the others two
                if (this.skillMenu.selectedSlot != 3 && this.skillMenu.selectedSlot != 4 && this.skillMenu.selectedSlot != 5) {
                    // Checks run in order: enough points, then a level below 5, then confirmation.
                    // The first one that fails shows its message and stops.
                    if (this.party.party[this.selected].calcFreeSlots() < 2) {
                        MessageBox.showMessageAt(template.getDescription() + "  角色剩余技能点数不足以升级！还需要2个技能点。", 3, (byte)0, (byte)1, (byte)0, this.game, true, ListMenu.menuWidth, ListMenu.menuHeight, null, this);
                    } else if (this.party.party[this.selected].skillLevels[this.skillMenu.selectedSlot] >= 5) {
                        MessageBox.showMessageAt(template.getDescription() + " 级数已满！", 5, (byte)0, (byte)1, (byte)0, this.game, true, ListMenu.menuWidth, ListMenu.menuHeight, null, this);
                    } else if (this.askConfirm(5, template.getDescription() + " 升级需要2个技能点数，是否升级？", (byte)0, (byte)1, true, ListMenu.menuWidth, ListMenu.menuHeight) == 0) {
                        Actor actor = this.party.party[this.selected];
                        int slot = this.skillMenu.selectedSlot;
                        // Only the level is raised here; buildSkillMenu then recreates the grid
                        // with a fresh calcFreeSlots value.
                        actor.skillLevels[slot] = (byte)(actor.skillLevels[slot] + 1);
                        this.buildSkillMenu(this.party.party[this.selected]);
                    }
                } else if (this.party.party[this.selected].calcFreeSlots() < 3) {
                    MessageBox.showMessageAt(template.getDescription() + "  角色剩余技能点数不足以升级！还需要3个技能点。", 3, (byte)0, (byte)1, (byte)0, this.game, true, ListMenu.menuWidth, ListMenu.menuHeight, null, this);
                } else if (this.party.party[this.selected].skillLevels[this.skillMenu.selectedSlot] >= 5) {
                    MessageBox.showMessageAt(template.getDescription() + " 级数已满！", 5, (byte)0, (byte)1, (byte)0, this.game, true, ListMenu.menuWidth, ListMenu.menuHeight, null, this);
                } else if (this.askConfirm(5, template.getDescription() + " 升级需要3个技能点数，是否升级？", (byte)0, (byte)1, true, ListMenu.menuWidth, ListMenu.menuHeight) == 0) {
                    Actor actor = this.party.party[this.selected];
                    int slot = this.skillMenu.selectedSlot;
                    actor.skillLevels[slot] = (byte)(actor.skillLevels[slot] + 1);
                    this.buildSkillMenu(this.party.party[this.selected]);
                }

            }
        }
    }

    /**
     * Returns 0 when the message box returns true and 1 otherwise; upgrade raises a level only on
     * 0.
     */
    private int askConfirm(int style, String message, byte firstKey, byte secondKey, boolean modal, int boxWidth, int boxHeight) {
        return MessageBox.showMessageAt(message, 5, (byte)0, (byte)1, (byte)0, this.game, true, boxWidth, boxHeight, null, this) ? 0 : 1;
    }

    public final boolean containsPoint(int px, int py) {
        // Never reports a hit, so pointer input selects nothing here.
        return false;
    }

    public final void release() {
        this.skillData = null;
        this.icons = null;
        this.skillMenu = null;
    }

    public final void onKey(int key) {
        // Keys caught by debounceKey are dropped.
        if (this.debounceKey(key)) {
        } else {
            if (key == 1) {
                // Key 1 does nothing while focus is on the member row; inside the grid it goes to
                // the grid.
                if (this.skillMenu.selectedSlot == -1) {
                    return;
                }

                this.skillMenu.onKey(key);
                // After a move the hint shows the selected skill's name, unless the id cast to
                // byte is -1.
                if ((byte)this.skillMenu.findSelectedSkillId() == -1) {
                    return;
                }

                this.skillMenu.hintText = ItemTemplate.getName((byte)this.skillMenu.findSelectedSkillId());
            } else if (key == 2) {
                // Key 2 from the member row enters the grid at slot 0 instead of moving within it.
                if (this.skillMenu.selectedSlot == -1) {
                    this.skillMenu.selectedSlot = 0;
                    if ((byte)this.skillMenu.findSelectedSkillId() == -1) {
                        return;
                    }

                    this.skillMenu.hintText = ItemTemplate.getName((byte)this.skillMenu.findSelectedSkillId());
                    return;
                }

                this.skillMenu.onKey(key);
                if ((byte)this.skillMenu.findSelectedSkillId() == -1) {
                    return;
                }

                this.skillMenu.hintText = ItemTemplate.getName((byte)this.skillMenu.findSelectedSkillId());
            } else if (key == 4) {
                // Key 4 switches to the previous member only while focus is on the member row and
                // a previous member exists; otherwise it goes to the grid, or does nothing on the
                // row at the first member.
                if (this.selected <= 0 || this.skillMenu.selectedSlot != -1) {
                    if (this.skillMenu.selectedSlot == -1) {
                        return;
                    }

                    this.skillMenu.onKey(key);
                    if ((byte)this.skillMenu.findSelectedSkillId() == -1) {
                        return;
                    }

                    this.skillMenu.hintText = ItemTemplate.getName((byte)this.skillMenu.findSelectedSkillId());
                    return;
                }

                --this.selected;
                this.buildSkillMenu(this.party.party[this.selected]);
                // Set to -1 after the rebuild so focus stays on the member row.
                this.skillMenu.selectedSlot = -1;
            } else if (key == 8) {
                // Mirrors key 4, toward the last member.
                if (this.selected >= this.party.partySize - 1 || this.skillMenu.selectedSlot != -1) {
                    if (this.skillMenu.selectedSlot == -1) {
                        return;
                    }

                    this.skillMenu.onKey(key);
                    if ((byte)this.skillMenu.findSelectedSkillId() == -1) {
                        return;
                    }

                    this.skillMenu.hintText = ItemTemplate.getName((byte)this.skillMenu.findSelectedSkillId());
                    return;
                }

                ++this.selected;
                this.buildSkillMenu(this.party.party[this.selected]);
                this.skillMenu.selectedSlot = -1;
            }

        }
    }

    public final void paint(Graphics graphics) {
        this.party.paint(graphics);
        this.drawFrame(ListMenu.startX, ListMenu.startY, this.width, this.itemHeight, graphics);

        for(int i = 0; i < this.party.partySize; ++i) {
            int left;
            if (this.icons != null) {
                left = ListMenu.startX + this.x + Widget.margin + 2 + i * (this.icons[this.party.party[i].id].getWidth() + 2);
            } else {
                left = ListMenu.startX + this.x + Widget.margin + 2 + i * (GameScreen.getTextWidth(Actor.labels[this.party.party[i].id]) + 2);
            }

            int top = ListMenu.startY + this.y + Widget.padding + 2;
            if (this.icons != null) {
                graphics.drawImage(this.icons[this.party.party[i].id], left, top, 20);
            } else {
                GameScreen.drawColoredText(Actor.labels[this.party.party[i].id], left, ListMenu.startY + this.y + 2, 16777215, 0, 20, graphics);
            }
            if (this.icons != null) {
                if (this.selected == i) {
                    // The corner color differs depending on whether focus is in the grid or on the
                    // member row.
                    if (this.skillMenu.selectedSlot != -1) {
                        this.drawCorners(left - 1, top - 1, left + this.icons[this.party.party[i].id].getWidth(), top + this.icons[this.party.party[i].id].getHeight(), 12829635, graphics);
                    } else {
                        this.drawCorners(left - 1, top - 1, left + this.icons[this.party.party[i].id].getWidth(), top + this.icons[this.party.party[i].id].getHeight(), 16777215, graphics);
                    }
                }
            } else if (this.selected == i) {
                GameScreen.drawColoredText(Actor.labels[this.party.party[i].id], left, ListMenu.startY + this.y + 2, 10242341, 0, 20, graphics);
            }
        }

        // Null after release.
        if (this.skillMenu != null) {
            this.skillMenu.paint(graphics);
        }

    }
}
