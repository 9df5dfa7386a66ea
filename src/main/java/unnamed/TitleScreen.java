/*
 * Runs the title menu: init loads the art and menu data, and the first time only it blocks until a
 * Loader finishes. After that, update is called once per frame with the key state; it acts on
 * keys, advances the counters and then paints. While musicPlaying is set, paint slides the menu
 * frame open and then moves state to 2, and keys are ignored until then. The sound options submenu
 * reports back through onConfirm and onBack, which match the widget against activeMenu. Exiting
 * goes through waitForChoice, a blocking loop that draws and reads keys itself.
 */
package unnamed;

import talradex.GameMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScreen implements Backdrop, WidgetListener {

    private GameScreen canvas;
    private String[] menuItems;
    // Action id for each menu position
    private byte[] menuIds;
    private int screenWidth;
    private int screenHeight;
    private ListMenu activeMenu;
    /**
     * Static, so the highlighted position survives new TitleScreen instances; it indexes both
     * menuItems and menuIds and stays within 0..menuCount-1.
     */
    private static int selectedItem;
    private Graphics graphics;
    private Image background;
    private Image listLeft;
    private Image listRight;
    private Image listBody;
    private Image moreGamesImage;
    /**
     * Pixels of the menu frame still hidden; init sets 10 and each paint subtracts slideSpeed, so
     * with speed 2 it reads 8, 6, 4, 2, 0 and the slide ends on the fifth paint.
     */
    private int slideOffset;
    private int slideSpeed;
    private int menuCount;
    /**
     * 0 while the frame slides in, 2 once keys are accepted, 3 after exit is chosen, when paint
     * draws nothing.
     */
    private byte state;
    private Sprite arrowUp;
    private Sprite arrowDown;
    private GameMIDlet midlet;
    /**
     * Static, so the Loader wait in init happens once per process rather than once per instance.
     */
    private static boolean initialized = false;
    /**
     * Both offsets wrap using screenWidth, including the vertical one.
     */
    private int bgOffsetX;
    private int bgOffsetY;
    private String hintText;
    /**
     * Cycles 0..16; the arrows are drawn only while it is below 8, so they show for 8 of every 17
     * frames.
     */
    private int tick;
    /**
     * Shown by action id 4 through canvas.showText.
     */
    public static String storyText = "游戏简介：\u5728明朝期间的某日，有位皇子名叫“朱由德”，他的保镖“路甲”无意中听到他的父皇“朱见深”暗中下令要把“朱由德”皇子之位废除，并加以追杀。“路甲”与“朱由德”情同手足，为保“朱由德”安全，决心带他逃离皇城。而在途中“路甲”被“朱见深”的手下“黑寡妇”成员杀害。“朱由德”把“黑寡妇”成员击败后晕倒在路上，而正好上山采药回来的西琪看到朱由德晕倒在地上，只好把他救回家中。也就这样开始了朱由德的历险之旅。\n \n方向键上/数字键2：菜单指令向上移动/人物向上移动\n方向键下/数字键8：菜单指令向下移动/人物向下移动 \n方向键左/数字键4：菜单指令向左移动/人物向左移动\n方向键右/数字键6：菜单指令向右移动/人物向右移动\n导航中心键/数字键5：对话/确认\n左软键：确定/游戏中调出菜单\n右软键：取消/返回";
    /**
     * Makes pause and resume act only on a real change, so MIDI is stopped once and the graphics
     * are refetched once.
     */
    private boolean paused;

    public TitleScreen() {
        // Only the slide speed and hint are set here; everything else waits for init.
        slideSpeed = 2;
        hintText = "";
    }

    /**
     * Must run before start, update or paint, since they use the graphics, images and menu arrays
     * set here. ListMenu's static size is set to the full screen so later menus span it.
     */
    public final void init(GameScreen canvas) {
        this.canvas = canvas;
        graphics = canvas.getGraphics();
        screenWidth = GameScreen.getScreenWidth();
        screenHeight = GameScreen.getScreenHeight();
        midlet = (GameMIDlet) canvas.getMidlet();
        ListMenu.menuWidth = screenWidth;
        ListMenu.menuHeight = screenHeight;
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        canvas.resetIcons();
        try {
            // The title sprite set is loaded before copyOrGet looks up listleft, listright and
            // list from it; arrow is loaded the same way before its lookups.
            Sprite.load("title", null, false, (byte) 0);

            menuItems = new String[6];
            menuItems[0] = "步入江湖";
            menuItems[1] = "再战江湖";
            menuItems[2] = "更多游戏";
            menuItems[3] = "关于我们";
            menuItems[4] = "游戏说明";
            menuItems[5] = "退出江湖";

            listLeft = Sprite.copyOrGet("listleft", false).createImage();
            listRight = Sprite.copyOrGet("listright", false).createImage();
            listBody = Sprite.copyOrGet("list", false).createImage();
            slideOffset = 10;
            Sprite.load("arrow", null, false, (byte) 0);
            arrowUp = Sprite.copyOrGet("arrowup", false);
            arrowDown = Sprite.copyOrGet("arrowdown", false);
            // Position 3 maps to id 5 and position 4 to id 4, so a label's index and its action id
            // differ from position 3 on.
            menuIds = new byte[]{0, 1, 2, 5, 4, 6};
            menuCount = menuIds.length;
            // config[1..3] hold one flag per save slot; if any is non-zero the default highlight
            // becomes index 1. Otherwise the static value from earlier is kept.
            if (GameCanvas2.config[1] != 0 || GameCanvas2.config[2] != 0 || GameCanvas2.config[3] != 0) {
                selectedItem = 1;
            }
            background = GameScreen.loadImage("/title.png");
            moreGamesImage = Image.createImage("/sprite/last.png");
            // First call only: sound is applied with mode 0, a Loader is started and the thread
            // sleeps in 100 ms steps while Loader.loading stays true.
            if (!initialized) {
                GameCanvas2.applySound((byte) 0, false);

                new Loader(canvas.getMidlet(), canvas);
                Loader.loaded = false;
                do {
                    Thread.sleep(100L);
                } while (Loader.loading);
                initialized = true;
            }
            // musicPlaying turns on the slide-in in paint; with state 0, update ignores keys until
            // that slide finishes.
            GameCanvas2.musicPlaying = true;
            state = 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void start() {
        canvas.setIcons((byte) 0, (byte) -1);
    }

    /**
     * Drops the image references before System.gc so they can be reclaimed, then stops music with
     * code 100 and pauses 20 ms.
     */
    public final void release() {
        background = null;
        arrowUp = null;
        arrowDown = null;
        listLeft = null;
        listRight = null;
        listBody = null;
        moreGamesImage = null;
        GameCanvas2.stopMusic((byte) 100);
        System.gc();
        try {
            Thread.sleep(20L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Key codes: 1 moves up, 2 moves down, 16 or 25 confirms. They are read only in state 2.
     * Example: at index 0, up wraps to menuCount - 1, which is 5.
     */
    public final void update(int keyState) {
        if (state != 0) {
            if (state == 2) {
                if (keyState == 1) {
                    selectedItem--;
                    if (selectedItem < 0) {
                        selectedItem = menuCount - 1;
                    }
                } else if (keyState == 2) {
                    selectedItem++;
                    if (selectedItem >= menuCount) {
                        selectedItem = 0;
                    }
                } else if (keyState == 16 || keyState == 25) {
                    // The action comes from the id table, not from the position.
                    byte selectedId = menuIds[selectedItem];
                    String[] itemsWithSlots;
                    switch (selectedId) {
                        case 0:
                            // savedSlot -1 starts a new game when scene 4 runs.
                            GameCanvas2.savedSlot = -1;
                            canvas.queueScene((byte) 4);
                            break;
                        case 1:
                            // The picker is built only if some slot flag is non-zero; with none it
                            // falls through to a new game below.
                            byte[] filledSlots = new byte[]{GameCanvas2.config[1], GameCanvas2.config[2], GameCanvas2.config[3]};
                            itemsWithSlots = null;
                            for (int i = 0; i < filledSlots.length; i++) {
                                if (filledSlots[i] != 0) {
                                    itemsWithSlots = new String[]{GameCanvas2.saveLabels[0], GameCanvas2.saveLabels[1], GameCanvas2.saveLabels[2]};
                                    break;
                                }
                            }
                            if (itemsWithSlots != null) {
                                final ListMenu savePickerMenu;
                                // Rows are the three labels plus one.
                                savePickerMenu = new ListMenu(screenWidth, itemsWithSlots.length + 1, "江湖进度", itemsWithSlots, null, null, canvas, this, null);
                                savePickerMenu.setPosition(ListMenu.startX, (screenHeight >> 1) - (savePickerMenu.getHeight2() >> 1));
                                savePickerMenu.setSize(ListMenu.menuWidth, savePickerMenu.getHeight2());
                                savePickerMenu.setKeys((byte) 0, (byte) 1);
                                final byte selectedSlot;
                                // The result indexes config from 1, so slot 0 checks config[1];
                                // only a flag of exactly 1 loads. Any other result leaves the
                                // title screen as it is.
                                if ((selectedSlot = ListMenu.selectCode(false, savePickerMenu, canvas)) != -1 && GameCanvas2.config[selectedSlot + 1] == 1) {
                                    GameCanvas2.savedSlot = selectedSlot;
                                    canvas.queueScene((byte) 4);
                                }
                                break;
                            }
                            GameCanvas2.savedSlot = -1;
                            canvas.queueScene((byte) 4);
                            break;
                        case 2:
                            // exitRequested is set whether platformRequest succeeds or throws.
                            try {
                                String url = "http://portal.example/cms/go/more";
                                midlet.platformRequest(url);
                                GameMIDlet.exitRequested = true;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                GameMIDlet.exitRequested = true;
                            }
                            GameMIDlet.exitRequested = true;
                            break;
                        case 3:
                            byte[] settingsCodes = new byte[]{0, 1};
                            // The single label reflects the current music state when the menu
                            // opens.
                            itemsWithSlots = new String[]{ GameCanvas2.isMusicOn() ? "声音-已开" : "声音-已关"};
                            activeMenu = new ListMenu(this.screenWidth, settingsCodes.length + 1, "系统选项", itemsWithSlots, null, settingsCodes, this.canvas, this, null);
                            activeMenu.setPosition(ListMenu.startX, (this.screenHeight >> 1) - (activeMenu.getHeight2() >> 1));
                            activeMenu.setSize(ListMenu.menuWidth, activeMenu.getHeight2());
                            activeMenu.setListener(this);
                            activeMenu.setKeys((byte) 0, (byte) 1);
                            // The menu is pushed onto the canvas, and its answers arrive in
                            // onConfirm, onBack or onAlt.
                            canvas.setMenu(activeMenu);
                            break;
                        case 4:
                            // Pending keys and icons are cleared before the text is shown with
                            // delay 60, then icons are set to 0 and 1.
                            GameScreen.clearKeyState();
                            canvas.resetIcons();
                            canvas.showText(storyText, 60L);
                            canvas.setIcons((byte) 0, (byte) 1);
                            break;
                        case 5:
                            GameScreen.clearKeyState();
                            canvas.resetIcons();
                            canvas.showText("\n生死大逃亡（玩命版）\n版本号：V1.0.0  \n星河互动版权所有\n客服电话：000－00000000 \n邮箱:service@mail.example", 60L);
                            canvas.setIcons((byte) 0, (byte) 1);
                            break;
                        case 6:
                            // The first prompt puts 否 on the left key, which returns true and
                            // keeps the title running. Choosing the right key shows the second
                            // prompt, whose left key opens the portal. Both answers of the second
                            // prompt end in state 3 with exitRequested set.
                            if (!waitForChoice((byte) 1, (byte) 0, (byte) 1)) {
                                if (waitForChoice((byte) 0, (byte) 1, (byte) 2)) {
                                    state = 3;
                                    GameMIDlet.exitRequested = true;
                                    try {
                                        String url = "http://portal.example/cms/go/more";
                                        midlet.platformRequest(url);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                state = 3;
                                GameMIDlet.exitRequested = true;
                            }
                            break;
                    }
                }
                // Key state is cleared after every state-2 frame, whatever key was seen.
                GameScreen.clearKeyState();
            }
        }
        // Example with width 240: the offset counts 0, -1 … -240, then jumps to 240 and counts
        // down again.
        bgOffsetX--;
        if (bgOffsetX <= -screenWidth) {
            bgOffsetX = screenWidth;
        }
        bgOffsetY--;
        if (bgOffsetY <= -screenWidth) {
            bgOffsetY = screenWidth;
        }
        tick++;
        if (tick > 16) {
            tick = 0;
        }
        // update draws the frame itself, so the caller does not need a separate paint call.
        paint(graphics);
    }
    /**
     * The g argument is not used; drawing goes to the canvas graphics fetched below.
     */
    public final void paint(Graphics g) {
        if (state == 3) {
            return;
        }
        Graphics graphics = canvas.getGraphics();
        // Width and height are reread every frame into both GameScreen's statics and this object,
        // so a size change shows up on the next paint.
        GameScreen.screenWidth = canvas.getWidth();
        GameScreen.screenHeight = canvas.getHeight();
        screenWidth = GameScreen.screenWidth;
        screenHeight = GameScreen.screenHeight;
        graphics.setColor(0x00A1D394);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Anchor 3 is HCENTER|VCENTER, which centres the background.
        graphics.drawImage(background, screenWidth >> 1, screenHeight >> 1, 3);
        if (hintText != null) {
            GameScreen.drawColoredText(hintText, screenWidth >> 1, screenHeight - GameScreen.fontHeight - 2, 0, 0x00FFFFFF, 17, graphics);
        }
        if (GameCanvas2.musicPlaying) {
            boolean animating = true;
            Graphics graphics1 = graphics;
            // Slide example with a 100 px body and offset 10: clip x = centre - (50 - 5) = centre
            // - 45 and clip width 90, with the caps drawn at ±45. At offset 8 they sit at ±46,
            // until offset 0 resets the clip.
            if (this.slideOffset != 0) {
                this.slideOffset -= this.slideSpeed;
            }
            if (this.slideOffset <= 0) {
                this.slideOffset = 0;
                graphics1.setClip(0, 0, this.screenWidth, this.screenHeight);
                animating = false;
            } else {
                graphics1.setClip((this.screenWidth >> 1) - ((listBody.getWidth() >> 1) - (slideOffset >> 1)), this.screenHeight - GameScreen.fontHeight - 56, this.listBody.getWidth() - this.slideOffset, this.listBody.getHeight());
                graphics1.drawImage(listBody, this.screenWidth >> 1, this.screenHeight - GameScreen.fontHeight - 56, 17);
                // Anchor 20 is LEFT|TOP and 24 is RIGHT|TOP, so each cap's outer edge sits on the
                // computed x.
                graphics1.drawImage(listLeft, (this.screenWidth >> 1) - ((listBody.getWidth() >> 1) - (slideOffset >> 1)), this.screenHeight - GameScreen.fontHeight - 56, 20);
                graphics1.drawImage(listRight, (this.screenWidth >> 1) + ((listBody.getWidth() >> 1) - (slideOffset >> 1)), this.screenHeight - GameScreen.fontHeight - 56, 24);
            }
            // After the slide ends this runs on every paint, re-setting state 2, keys and icons
            // each frame rather than once.
            if (!animating) {
                state = 2;
                GameScreen.clearKeyState();
                canvas.setIcons((byte) 0, (byte) -1);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (state == 2) {
            // In state 2 the full frame is drawn with the caps at the body's own half-width.
            graphics.drawImage(listBody, screenWidth >> 1, screenHeight - GameScreen.fontHeight - 56, 17);
            graphics.drawImage(listLeft, (screenWidth >> 1) - (listBody.getWidth() >> 1), screenHeight - GameScreen.fontHeight - 56, 20);
            graphics.drawImage(listRight, (screenWidth >> 1) + (listBody.getWidth() >> 1), screenHeight - GameScreen.fontHeight - 56, 24);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Index 2 is drawn with red as its first colour; the others use black, 6 px below the
        // frame's top.
        if (selectedItem == 2) {
            GameScreen.drawColoredText(menuItems[selectedItem], screenWidth >> 1, screenHeight - GameScreen.fontHeight - 50, 0x00FF0000, 0x00FFFFFF, 17, graphics);
        } else {
            GameScreen.drawColoredText(menuItems[selectedItem], screenWidth >> 1, screenHeight - GameScreen.fontHeight - 50, 0, 0x00FFFFFF, 17, graphics);
        }
        if (tick < 8) {
            arrowUp.paintFrame(screenWidth >> 1, screenHeight - GameScreen.fontHeight - 57, graphics);
            arrowDown.paintFrame(screenWidth >> 1, screenHeight - 52 + GameScreen.fontHeight, graphics);
        }
    }

    /**
     * Code 0 toggles music via applySound 1 or 0; code 1 switches walk speed between 4 and 8.
     * Either way the menu is then closed and activeMenu cleared.
     */
    public final void onConfirm(Widget widget) {
        if (widget == activeMenu) {
            if (activeMenu.getSelectedCode() == 0) {
                if (GameCanvas2.isMusicOn()) {
                    GameCanvas2.applySound((byte) 0, false);
                    activeMenu.setItem("声音-已关", activeMenu.getSelected());
                } else {
                    GameCanvas2.applySound((byte) 1, false);
                    activeMenu.setItem("声音-已开", activeMenu.getSelected());
                }
            } else if (activeMenu.getSelectedCode() == 1) {
                if (GameCanvas2.isFastWalk()) {
                    GameCanvas2.setWalkSpeed((byte) 4);
                    activeMenu.setItem("移动速度-慢", activeMenu.getSelected());
                } else {
                    GameCanvas2.setWalkSpeed((byte) 8);
                    activeMenu.setItem("移动速度-快", activeMenu.getSelected());
                }
            }
            activeMenu = null;
            canvas.closeTopMenu();
            GameScreen.clearKeyState();
            canvas.setIcons((byte) 0, (byte) -1);
        }
    }

    public final boolean onPointerEvent(int x, int y) {
        // Returning false leaves pointer events unconsumed.
        return false;
    }

    /**
     * Same teardown as onConfirm, but nothing changes.
     */
    public final void onBack(Widget widget) {
        if (widget == activeMenu) {
            activeMenu = null;
            canvas.closeTopMenu();
            GameScreen.clearKeyState();
            canvas.setIcons((byte) 0, (byte) -1);
        }
    }

    public final void onAlt(Widget widget) {
        // The alternate key acts exactly like confirm.
        onConfirm(widget);
    }

    // Draws a blocking two-choice screen until a key decides; true for the left soft key
    private boolean waitForChoice(byte leftKey, byte rightKey, byte kind) {
        // The current scene is painted once, then the loop owns the screen and blocks the calling
        // thread until a deciding key arrives.
        canvas.getScene().paint(canvas.getGraphics());
        int keyState;
        while (true) {
            keyState = GameScreen.getKeyState();
            // A leftKey of -1 disables the left answer. Code 25 always accepts, and code 16
            // accepts unless leftKey is 3. The right answer is key code 64.
            if (leftKey != -1 && (keyState == 25 || (keyState == 16 && leftKey != 3))) {
                return true;
            }
            if (rightKey != -1 && keyState == 64) {
                return false;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            // Kind 1 is the exit prompt with 否 in a green box on the left and 是 in a red box on
            // the right. Each box is twice the width of one glyph plus 4, which fits a
            // two-character label.
            if (kind == 1) {
                GameScreen.drawWhiteText("确认退出", GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 0x00FFFFFF, 0, 17, graphics);
                graphics.fillRect(0, GameScreen.screenHeight - 10 - GameScreen.fontHeight, GameScreen.screenWidth, 1);
                graphics.setColor(0x0000FF00);
                graphics.fillRect(2, GameScreen.screenHeight - 4 - GameScreen.fontHeight, (GameScreen.getTextWidth("一") << 1) + 4, GameScreen.fontHeight + 2);
                graphics.setColor(0x00FF0000);
                graphics.fillRect(GameScreen.screenWidth - 6 - (GameScreen.getTextWidth("一") << 1), GameScreen.screenHeight - 4 - GameScreen.fontHeight, (GameScreen.getTextWidth("一") << 1) + 4, GameScreen.fontHeight + 2);
                GameScreen.drawWhiteText("否", 8, GameScreen.screenHeight - 2, 0x00FFFFFF, 0, 36, graphics);
                GameScreen.drawWhiteText("是", GameScreen.screenWidth - 8, GameScreen.screenHeight - 2, 0x00FFFFFF, 0, 40, graphics);
            } else {
                // Other kinds draw the more-games panel, with 确认 in a red box on the left and 退出
                // in a green box on the right.
                graphics.drawImage(moreGamesImage, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 3);
                GameScreen.drawWhiteText("更多精彩游戏", GameScreen.screenWidth >> 1, (GameScreen.screenHeight >> 1) - GameScreen.fontHeight - 3, 0x00FFFFFF, 0, 17, graphics);
                GameScreen.drawWhiteText("尽在游戏频道", GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 0x00FFFFFF, 0, 17, graphics);
                GameScreen.drawWhiteText("wap.channel.example", GameScreen.screenWidth >> 1, (GameScreen.screenHeight >> 1) + GameScreen.fontHeight + 3, 0x00FFFFFF, 0, 17, graphics);
                graphics.fillRect(0, GameScreen.screenHeight - 10 - GameScreen.fontHeight, GameScreen.screenWidth, 1);
                graphics.setColor(0x00FF0000);
                graphics.fillRect(2, GameScreen.screenHeight - 4 - GameScreen.fontHeight, (GameScreen.getTextWidth("一") << 1) + 4, GameScreen.fontHeight + 2);
                graphics.setColor(0x0000FF00);
                graphics.fillRect(GameScreen.screenWidth - 6 - (GameScreen.getTextWidth("一") << 1), GameScreen.screenHeight - 4 - GameScreen.fontHeight, (GameScreen.getTextWidth("一") << 1) + 4, GameScreen.fontHeight + 2);
                GameScreen.drawWhiteText("确认", 4, GameScreen.screenHeight - 2, 0x00FFFFFF, 0, 36, graphics);
                GameScreen.drawWhiteText("退出", GameScreen.screenWidth - 4, GameScreen.screenHeight - 2, 0x00FFFFFF, 0, 40, graphics);
            }
            canvas.resetIcons();
            // Each pass flushes and sleeps 20 ms, so keys are polled about every 20 ms plus
            // drawing time.
            canvas.flushGraphics();
            try {
                Thread.sleep(20L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void resume() {
        // Runs only after init has completed and a pause has happened; it refetches the graphics
        // and sets waitingForKey.
        if (!initialized) return;
        if (!paused) return;
        graphics = canvas.getGraphics();
        GameScreen.waitingForKey = true;
        paused = false;
    }

    public final void pause() {
        if (!initialized) return;
        if (paused) return;
        // MIDI is stopped once per pause, guarded by paused.
        MidiPlayer.stopQuietly();
        paused = true;
    }

    public final void onShow() {
        GameScreen.waitingForKey = false;
        // Music is replayed only when bit 0 of config[0] is set.
        if ((GameCanvas2.config[0] & 1) != 0) {
            MidiPlayer.replay();
        }
    }
}
