/*
 * Builds the in-game menu and routes its choices to sub-panels. openMenu must run before anything
 * else: it creates the list menu once and pushes it onto the GameScreen menu stack. Every panel it
 * opens reports back to this object as its WidgetListener, so onConfirm and onBack dispatch on
 * which widget fired. onConfirm either opens a panel or runs the save/load, help and quit paths,
 * and onBack pops a panel and forgets it. paint draws the game scene, a frame and one status block
 * per party member, using icons cut from a sprite file at construction.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ForgeMenu extends Widget
    implements WidgetListener
{
    /**
     * Selection codes for the options, help and quit entries. openMenu resets them to 9, 7 and 8
     * before building the code list, and because they are static every ForgeMenu sees the same
     * values.
     */
    private static byte optionsCode = 7;

    private static byte helpCode = 8;

    private static byte quitCode = 9;
    private GameScreen canvas;
    private GameCanvas2 gameHandler;
    private ListMenu mainMenu;
    private CharacterPanel archiveScreen;
    private EquipPanel2 itemScreen;
    private EquipPanel equipScreen;
    private SkillPanel skillScreen;
    private WeaponPanel forgeScreen;
    private QuestListPanel taskScreen;
    /**
     * Size of this widget captured in openMenu, used by paint for the outer frame.
     */
    private int panelWidth;
    private int panelHeight;
    private Image[] unusedIcons;
    /**
     * Slots 0-3 hold the images named attname0 to attname3, and slots 4-7 those named attlv,
     * atthp, attmp and attexp, all filled in the constructor.
     */
    private Image[] attributeIcons;

    public ForgeMenu(GameCanvas2 gameHandler, GameScreen canvas)
    {
        this.canvas = canvas;
        this.gameHandler = gameHandler;
        setSize(ListMenu.menuWidth, ListMenu.menuHeight);

        // Loads sysatt into the shared sprite store and turns the current frame of each named
        // sprite into a standalone Image. clearAll then drops all sprite data, so only the Images
        // built here survive.
        Sprite.load("sysatt", null, false, (byte)0);
        this.attributeIcons = new Image[8];
        for (int i = 0; i <= 3; i++) {
            this.attributeIcons[i] = Sprite.copyOrGet(new StringBuffer().append("attname").append(i).toString(), false).createImage();
        }

        this.attributeIcons[4] = Sprite.copyOrGet("attlv", false).createImage();
        this.attributeIcons[5] = Sprite.copyOrGet("atthp", false).createImage();
        this.attributeIcons[6] = Sprite.copyOrGet("attmp", false).createImage();
        this.attributeIcons[7] = Sprite.copyOrGet("attexp", false).createImage();
        Sprite.clearAll();
    }

    /**
     * Builds the list menu only on the first call; later calls push the same instance again.
     */
    final void openMenu() {
        if (this.mainMenu == null) {
            String[] labels = {
                "物品", "属性", "装备", "技能", "铸造", "进度", "任务", "帮助", "返回主菜单"
            };

            optionsCode = 9;
            helpCode = 7;
            quitCode = 8;

            byte[] codes = {
                0,

                1,

                2,

                3,

                4,

                5,

                6,

                helpCode,

                quitCode
            };

            // Menu width is the pixel width of a three-character sample string, but never less
            // than 40.
            this.mainMenu = new ListMenu(0, 0, GameScreen.getTextWidth("一二三") > 40 ? GameScreen.getTextWidth("一二三") : 40, this.height, null, labels, codes, this.canvas, true, null, null, this);

            this.mainMenu.setListener(this);
            this.mainMenu.setPosition(ListMenu.startX, ListMenu.startY);
            this.mainMenu.setKeys((byte)0, (byte)1);
            markDirty(true);

            this.panelWidth = width;
            this.panelHeight = height;
        }

        this.canvas.setMenu(this.mainMenu);
    }

    /**
     * When the source is the main menu, its selected code picks what to open; when the source is a
     * panel, that panel's own action runs.
     */
    public final void onConfirm(Widget widget)
    {
        if (widget == this.mainMenu) {
            switch (this.mainMenu.getSelectedCode())
            {
            // Each panel case builds a fresh panel sized like this widget, makes this object its
            // listener and pushes it with setMenu. onBack later pops it and clears the field.
            case 0:
                this.itemScreen = new EquipPanel2(this.gameHandler, this.canvas, this.width, this.height);
                this.itemScreen.setListener(this);
                this.itemScreen.setKeys((byte)0, (byte)1);
                this.canvas.setMenu(this.itemScreen);
                break;
            case 1:
                // The graphics are flushed before this panel is built, and the scene is repainted
                // onto the canvas graphics before the panel is shown.
                this.canvas.flushGraphics();
                this.archiveScreen = new CharacterPanel(null, this.gameHandler, this.canvas, this.width, this.height);
                this.archiveScreen.setListener((WidgetListener) this);
                this.archiveScreen.setKeys((byte)-1, (byte)1);
                this.canvas.getScene().paint(this.canvas.getGraphics());
                this.canvas.setMenu(this.archiveScreen);
                break;
            case 2:
                this.equipScreen = new EquipPanel(null, this.gameHandler, this.canvas, this.width, this.height);
                this.equipScreen.setListener(this);
                this.equipScreen.setKeys((byte)0, (byte)1);
                this.canvas.setMenu(this.equipScreen);
                break;
            case 3:
                this.skillScreen = new SkillPanel(null, this.gameHandler, this.canvas, this.width, this.height);
                this.skillScreen.setListener(this);
                this.skillScreen.setKeys((byte)0, (byte)1);
                this.canvas.getScene().paint(this.canvas.getGraphics());
                this.canvas.setMenu(this.skillScreen);
                break;
            case 4:
                this.forgeScreen = new WeaponPanel(this.gameHandler, this.canvas, this.width, this.height);
                this.forgeScreen.setListener(this);
                this.forgeScreen.setKeys((byte)0, (byte)1);
                this.canvas.getScene().paint(this.canvas.getGraphics());
                this.canvas.setMenu(this.forgeScreen);
                break;
            case 5:
                // Two menus are popped before asking which progress action to take. selectCode
                // returning 0 opens the save menu, 1 opens the load menu, and any other value does
                // nothing.
                this.canvas.closeTopMenu();
                this.canvas.closeTopMenu();
                String[] progressOptions = { "游戏存档", "游戏加载" };
                byte[] progressCodes = { 0, 1 };
                ListMenu progressMenu;
                (progressMenu = new ListMenu(ListMenu.menuWidth, progressOptions.length + 1, "游戏进度", progressOptions, null, progressCodes, this.canvas, this.gameHandler, null)).setKeys((byte)0, (byte)1);
                byte choice;

                if ((choice = ListMenu.selectCode(true, progressMenu, this.canvas)) == 0)
                    this.gameHandler.showSaveMenu();
                else if (choice == 1) {
                    this.gameHandler.showLoadMenu();
                }
                break;
            case 6:
                this.taskScreen = new QuestListPanel(this.gameHandler, this.canvas, this.width, this.height);
                this.taskScreen.setListener(this);
                this.taskScreen.setKeys((byte)0, (byte)1);
                this.canvas.getScene().paint(this.canvas.getGraphics());
                this.canvas.setMenu(this.taskScreen);
            }

            // Codes 7-9 are handled after the switch, which has no case for them. With openMenu's
            // values the help entry carries 7 and the quit entry 8.
            if (this.mainMenu != null) {
                if (this.mainMenu.getSelectedCode() == optionsCode) {
                    this.gameHandler.showOptionsMenu();
                    return;
                }
                if (this.mainMenu.getSelectedCode() == helpCode) {
                    // Help pops two menus, shows TitleScreen.storyText with argument 60, then
                    // passes menu code 46 to the game handler.
                    this.canvas.closeTopMenu();
                    this.canvas.closeTopMenu();
                    this.canvas.showText(TitleScreen.storyText, 60L);
                    this.gameHandler.onMenuSelect((byte)46);
                    return;
                }
                if (this.mainMenu.getSelectedCode() == quitCode) {
                    this.gameHandler.onMenuSelect((byte)7);
                    return;
                }
            }
        } else {
            // A confirm from a panel runs that panel's action and leaves it open, except the quest
            // panel, which closes as if backed out of.
            if (widget == this.itemScreen) {
                this.itemScreen.applyChoice();
                return;
            }
            if (widget == this.equipScreen) {
                this.equipScreen.changeEquipment();
                return;
            }
            if (widget == this.skillScreen) {
                this.skillScreen.upgrade();
                return;
            }
            if (widget == this.forgeScreen) {
                WeaponPanel weaponPanel = this.forgeScreen;
                // sword level, material amount and material item slot for the selected recipe
                int level = 0;
                int amount = 0;
                int materialIndex = 70;
                // Row 0 forges a level-5 sword from 5 of slot 70. Rows 1 and 2 need 15 or 25 of
                // slot 70, and rows 3-5 need 20, 30 or 50 of slot 71, with level = row * 10.
                if (weaponPanel.selected == 0) { level = 5;
                    amount = 5; }
                else if (weaponPanel.selected == 1) { level = weaponPanel.selected * 10;
                    amount = 15; }
                else if (weaponPanel.selected == 2) { level = weaponPanel.selected * 10;
                    amount = 25; }
                else if (weaponPanel.selected == 3) { level = weaponPanel.selected * 10;
                    amount = 20;
                    materialIndex = 71; }
                else if (weaponPanel.selected == 4) { level = weaponPanel.selected * 10;
                    amount = 30;
                    materialIndex = 71; }
                else if (weaponPanel.selected == 5) { level = weaponPanel.selected * 10;
                    amount = 50;
                    materialIndex = 71; }

                // There are three requirements: the material count, hasItemCount for item 64+row
                // with 20, and slot 0 holding at least 500 + row*1000. Example: row 2 needs 25 of
                // slot 70, item 66 and 2500 in slot 0. Failing any one shows the shortage message
                // and stops.
                if ((weaponPanel.screen.itemCounts[materialIndex] < amount) || (!weaponPanel.screen.hasItemCount((byte)(64 + weaponPanel.selected), (byte)20)) || (weaponPanel.screen.itemCounts[0] < 500 + weaponPanel.selected * 1000)) {
                    MessageBox.showMessageAt(new StringBuffer().append("对不起，打造").append(level).append("级剑的材料不足，暂时不能打造新剑，请多努力收集材料！").toString(), 3, (byte)0, (byte)1, (byte)0, weaponPanel.canvas, true, ListMenu.menuWidth, ListMenu.menuHeight, null, weaponPanel);

                    return;
                }
                // Materials are deducted only when the confirmation box returns true. The
                // deduction happens before the roll, so every confirmed forge consumes them.
                if (MessageBox.showMessageAt(new StringBuffer().append("是否需要打造").append(level).append("级剑？无论打造成功与否，打造材料将被消耗掉。请按左键继续，按右键取消。").toString(), 5, (byte)0, (byte)1, (byte)0, weaponPanel.canvas, true, ListMenu.menuWidth, ListMenu.menuHeight, null, weaponPanel)) {
                    weaponPanel.screen.itemCounts[materialIndex] -= amount;
                    weaponPanel.screen.itemCounts[(byte)(64 + weaponPanel.selected)] -= 20;
                    weaponPanel.screen.itemCounts[0] -= 500 + weaponPanel.selected * 1000;

                    Random random = new Random();
                    // nextInt() % 10 lies in -9..9, so roll is 0-9, and roll % 4 picks one of four
                    // recipe columns. Rolls 0-9 map to 0,1,2,3,0,1,2,3,0,1, so columns 0 and 1
                    // each come up three times in ten and columns 2 and 3 twice.
                    int roll = Math.abs(random.nextInt() % 10);

                    byte itemId = weaponPanel.recipes[weaponPanel.selected][roll % 4];
                    // One sword of the rolled id is added, and the message shows the name that
                    // ItemDef.find gives for the same id.
                    weaponPanel.screen.changeItemCount(itemId, (byte)1);
                    MessageBox.showMessageAt(new StringBuffer().append("恭喜您，成功打造出新剑  ").append(ItemDef.find(itemId).name).append(" 一把！").toString(), 3, (byte)0, (byte)1, (byte)0, weaponPanel.canvas, true, ListMenu.menuWidth, ListMenu.menuHeight, null, weaponPanel);
                }
            }
            else if (widget == this.taskScreen) {
                this.taskScreen = null;
                this.canvas.closeTopMenu();
            }
        }
    }

    /**
     * Pops the panel that was backed out of and clears its field, so the next confirm builds a new
     * one. Backing out of the main menu also notifies the game handler.
     */
    public final void onBack(Widget widget)
    {
        if (widget == this.mainMenu) {
            this.canvas.closeTopMenu();
            this.gameHandler.onBack(this);
        } else if (widget == this.archiveScreen) {
            this.archiveScreen = null;
            this.canvas.closeTopMenu();
        } else if (widget == this.itemScreen) {
            this.itemScreen = null;
            this.canvas.closeTopMenu();
        }
        else if (widget == this.equipScreen) {
            this.equipScreen = null;
            this.canvas.closeTopMenu();
        } else if (widget == this.skillScreen) {
            // Leaving the skill panel also empties the ItemTemplate registry.
            ItemTemplate.clearRegistry();

            this.skillScreen = null;
            this.canvas.closeTopMenu();
        }
        else if (widget == this.forgeScreen) {
            this.forgeScreen = null;
            this.canvas.closeTopMenu();
        } else if (widget == this.taskScreen) {
            this.taskScreen = null;
            this.canvas.closeTopMenu();
        }
    }

    /**
     * The alternate key behaves exactly like confirm for every widget.
     */
    public final void onAlt(Widget widget)
    {
        onConfirm(widget);
    }

    /**
     * Drops every menu, panel and icon reference, so a later openMenu builds a new main menu.
     */
    public final void release()
    {
        this.mainMenu = null;
        this.archiveScreen = null;
        this.itemScreen = null;
        this.equipScreen = null;
        this.skillScreen = null;
        this.forgeScreen = null;
        this.taskScreen = null;
        this.unusedIcons = null;
        this.attributeIcons = null;
    }

    public final boolean containsPoint(int x, int y)
    {
        return false;
    }

    public final void onKey(int keyCode)
    {
    }

    /**
     * Draws the game scene first. Once the main menu exists, it adds a frame and the party status
     * to the right of the list.
     */
    public final void paint(Graphics g)
    {
        this.gameHandler.paint(g);

        if (this.mainMenu != null) {
            // k is the menu's getWidth2 plus startX plus 7. The name icon sits at k-3, and the
            // level and stat columns start two pixels past the name icon's right edge.
            int i = this.mainMenu.getWidth2() + ListMenu.startX - 25;
            int j = 2 + ListMenu.startY;
            int k = i + 32;
            drawFrame(ListMenu.startX, 0 + ListMenu.startY, this.panelWidth, this.panelHeight, g);

            int m = j;

            // Null party slots are skipped without moving down. Each member takes 64 pixels from
            // m: name and level at m+5, HP text at m+15 and its bar at m+24, MP at m+30 and m+39,
            // experience at m+45 and m+54, and the next block starts at m+64.
            for (int n = 0; n < this.gameHandler.partySize; n++) {
                if (this.gameHandler.party[n] != null)
                {
                    Actor actor = this.gameHandler.party[n];

                    m += 5;
                    // spriteId selects one of the four name images held in slots 0-3.
                    g.drawImage(this.attributeIcons[actor.spriteId], k - 3, m, 20);
                    i = k + (this.attributeIcons[actor.spriteId].getWidth() + 1);
                    j = m;
                    g.drawImage(this.attributeIcons[4], i + 2, j, 20);
                    this.gameHandler.drawDigitString(new StringBuffer().append(actor.level).append("").toString(), i + 1 + this.attributeIcons[4].getWidth(), j, 0, 11);

                    j++;

                    short maxHp = actor.getMaxHp();
                    short maxMp = actor.getMaxMp();
                    int nextExp = actor.getNextExp();
                    this.gameHandler.drawDigitString(new StringBuffer().append(actor.hp).append("/").append(maxHp).toString(), i + 2 + this.attributeIcons[5].getWidth(), j += 9, 0, 11);

                    j += 9;
                    g.drawImage(this.attributeIcons[5], i + 2, j - 2, 20);
                    // Fill length is the value scaled to 50 pixels with integer division: hp 30 of
                    // 120 gives 1,500,000 / 120 / 1000 = 12.
                    drawBar(i + 4 + this.attributeIcons[5].getWidth(), j, 50, 3, 50 * actor.hp * 1000 / maxHp / 1000, 16755714, 15539228, g);

                    this.gameHandler.drawDigitString(new StringBuffer().append(actor.mp).append("/").append(maxMp).toString(), i + 2 + this.attributeIcons[5].getWidth(), j += 6, 0, 11);

                    j += 9;
                    g.drawImage(this.attributeIcons[6], i + 2, j - 2, 20);
                    // The MP and experience rows are offset by the HP icon's width, as the HP row
                    // is, so all three bars line up.
                    drawBar(i + 4 + this.attributeIcons[5].getWidth(), j, 50, 3, 50 * actor.mp * 1000 / maxMp / 1000, 6682099, 298983, g);

                    this.gameHandler.drawDigitString(new StringBuffer().append(actor.exp).append("/").append(nextExp).toString(), i + 2 + this.attributeIcons[5].getWidth(), j += 6, 0, 11);

                    j += 9;
                    g.drawImage(this.attributeIcons[7], i + 2, j - 2, 20);
                    drawBar(i + 4 + this.attributeIcons[5].getWidth(), j, 50, 3, 50 * actor.exp * 1000 / nextExp / 1000, 6991165, 15793967, g);

                    m = j + 7;

                    m += 3;
                }
            }

            // Leaves the clip set to this widget's size at the menu origin.
            g.setClip(ListMenu.startX, ListMenu.startY, this.width, height);
        }
    }

    /**
     * Draws an outline covering 54 by 7 pixels and a 52 by 5 background. Over these it draws a
     * second outline fillLength+2 pixels wide and a fill fillLength by 3 pixels. The 50-pixel
     * scale is applied by the caller when it computes fillLength.
     */
    private static void drawBar(int x, int y, int maxLength, int barHeight, int fillLength, int borderColor, int fillColor, Graphics g) {
        g.setColor(4066565);
        g.drawRect(x, y - 2, 53, 6);
        g.setColor(22565);
        g.fillRect(x + 1, y - 1, 52, 5);
        g.setColor(borderColor);
        g.drawRect(x + 1, y - 1, fillLength + 1, 4);
        g.setColor(fillColor);
        g.fillRect(x + 2, y, fillLength, 3);
    }
}
