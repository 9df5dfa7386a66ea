package unnamed;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import static org.junit.Assert.assertTrue;

import org.junit.runner.RunWith;

import talradex.MidletRunner;

/* Tests run inside the MIDlet that MicroEmulator's Headless host started (see MidletRunner)
 * and drive it through GameScreen's keys. Menus and dialogs are blocking loops on the game thread;
 * waiting() names the loop the game thread is in, so a test answers a dialog only once it is up. */
@RunWith(MidletRunner.class)
public abstract class GameTestBase {
    static GameScreen screen;
    static Thread gameThread;

    /**
     * GameScreen becomes current some time after the MIDlet is found; waits up to 20 s.
     */
    static synchronized GameScreen startMidlet() throws Exception {
        if (screen == null) {
            long end = System.currentTimeMillis() + 20000;
            while (screen == null && System.currentTimeMillis() < end) {
                MIDlet midlet = MidletRunner.midlet;
                if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof GameScreen) {
                    screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
                } else {
                    Thread.sleep(50);
                }
            }
        }
        return screen;
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /**
     * The failure names the loop the game thread was in, which shows which dialog stalled.
     */
    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (game thread in " + waiting() + ")");
            }
            Thread.sleep(20);
        }
    }

    // One key press as the player makes it: held for a few frames, then released
    static void press(int keyCode) throws Exception {
        // Each press takes 200 ms, so tests that press many keys run slowly.
        screen.keyPressed(keyCode);
        Thread.sleep(120);
        screen.keyReleased(keyCode);
        Thread.sleep(80);
    }

    /**
     * The order also gives directions: -key - 1 is 0 up, 1 down, 2 left, 3 right (see face()).
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Each entry is matched against a stack frame as "SimpleClass.method". Renaming one of these
     * methods in the game stops the matching without an error.
     */
    static final String MESSAGE = "MessageBox.showMessageAt", LIST = "ListMenu.selectCode", POPUP = "ListMenu.selectWithPopup",
            BATTLE_MENU = "ImageMenu.selectWithKeys", TARGET = "GameCanvas2.chooseTarget", TALK = "GameCanvas2.showInfoPanel",
            TEXT = "GameScreen.showText", TWO_CHOICES = "TitleScreen.waitForChoice";
    private static final String[] LOOPS = {MESSAGE, LIST, POPUP, BATTLE_MENU, TARGET, TALK, TEXT, TWO_CHOICES,
            "MessageBox.showMessage", "GameCanvas2.showGameOver", "GameCanvas2.showStatusPanel"};

    // The blocking loop the game thread is in (innermost first), or null when it runs the frame loop
    static String waiting() {
        return loop(false);
    }

    // The loop the game thread sleeps in between two looks at the keys (its menu is up and takes keys), or null
    static String polling() {
        return loop(true);
    }

    /**
     * The game thread is found by its GameScreen.run frame and kept until it dies.
     */
    private static String loop(boolean polling) {
        if (gameThread == null || !gameThread.isAlive()) {
            for (Iterator it = Thread.getAllStackTraces().keySet().iterator(); it.hasNext(); ) {
                Thread t = (Thread) it.next();
                StackTraceElement[] st = t.getStackTrace();
                for (int i = 0; i < st.length; i++) {
                    if (st[i].getClassName().equals("unnamed.GameScreen") && st[i].getMethodName().equals("run")) {
                        gameThread = t;
                    }
                }
            }
        }
        StackTraceElement[] st = gameThread.getStackTrace();
        boolean asleep = false;
        // Frames run from innermost outward, so a Thread.sleep frame is seen before the loop that
        // called it.
        for (int i = 0; i < st.length; i++) {
            String c = st[i].getClassName();
            String m = c.substring(c.lastIndexOf('.') + 1) + "." + st[i].getMethodName();
            asleep |= c.equals("java.lang.Thread") && st[i].getMethodName().startsWith("sleep");
            for (int j = 0; j < LOOPS.length; j++) {
                if (LOOPS[j].equals(m)) {
                    // When polling, a loop counts only if the thread sleeps inside it, meaning it
                    // waits for keys.
                    return !polling || asleep ? m : null;
                }
            }
            // Any other game frame below the loop means the thread is busy in other game code.
            // GameCanvas2.sleep is let through as part of the wait.
            if (polling && c.startsWith("unnamed.") && !m.equals("GameCanvas2.sleep")) {
                return null;
            }
        }
        return null;
    }

    static Widget top() throws Exception {
        // Widgets are chained through next, and the last one is on top.
        Widget w = (Widget) get(screen, "menu");
        while (w != null && w.next != null) {
            w = w.next;
        }
        return w;
    }

    static void waitPolling(final String loop) throws Exception {
        waitFor(loop, new Check() { public boolean holds() { return loop.equals(polling()); } });
    }

    // Waits until the game thread polls keys in the given loop, then presses a key until the loop takes it
    static void answer(final String loop, int key) throws Exception {
        waitPolling(loop);
        screen.keyPressed(key);
        long end = System.currentTimeMillis() + 2000;
        // getKeyState() reads 0 while the key is still held once the loop has taken it. After 2 s
        // the key is released anyway.
        while (GameScreen.getKeyState() != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        screen.keyReleased(key);
        Thread.sleep(30);
    }

    static Object get(Object o, String name) throws Exception {
        // Passing a Class selects a static field.
        return field(o, name).get(o instanceof Class ? null : o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o instanceof Class ? null : o, value);
    }

    private static Field field(Object o, String name) throws Exception {
        // Walks up the superclasses, so inherited and private fields are found alike.
        for (Class c = o instanceof Class ? (Class) o : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static GameCanvas2 game() {
        return (GameCanvas2) screen.getScene();
    }

    static DefenseCard hero() {
        return game().party[0];
    }

    static int currentMap() throws Exception {
        return ((Byte) get(game(), "currentMap")).intValue();
    }

    // True once no scene change (warp, battle start, return from battle, cut-scene) is under way on the game thread
    static boolean settled() {
        // Method names are matched in any class, so any of these on the stack counts as a scene
        // change under way.
        StackTraceElement[] st = gameThread.getStackTrace();
        for (int i = 0; i < st.length; i++) {
            String m = st[i].getMethodName();
            if (m.equals("warpTo") || m.equals("loadMap") || m.equals("reloadMap") || m.equals("startBattle") || m.equals("startEvent")) {
                return false;
            }
        }
        return true;
    }

    // Waits until a warp to the map has finished
    static void arrive(final int map) throws Exception {
        waitFor("map " + map, new Check() {
            public boolean holds() throws Exception {
                return screen.getScene() instanceof GameCanvas2 && currentMap() == map && settled();
            }
        });
    }

    // Every draw of Actor.rng (hits, damage, escape, loot) gives this value, until the next toTitle()
    static void fixRandom(final int value) {
        // Only nextInt() is overridden; draws through other methods of Random do not see the
        // value.
        Actor.rng = new Random() {
            public int nextInt() {
                return value;
            }
        };
    }

    // Brings the game back to the title from whatever it does: answers dialogs, closes menus, queues the title
    static void toTitle() throws Exception {
        startMidlet();
        // A fresh generator undoes fixRandom from an earlier test.
        Actor.rng = new Random();
        long end = System.currentTimeMillis() + 60000;
        String last = null;
        int lastKey = 0;
        while (System.currentTimeMillis() < end) {
            String w = waiting();
            Widget t = top();
            if (w == null && t == null) {
                // Done once nothing waits, no widget is up and the title scene reports state 2.
                if (screen.getScene() instanceof TitleScreen && ((Byte) get(screen.getScene(), "state")).byteValue() == 2) {
                    Actor.paused = false; // as after a battle's end, should a failed test have left one
                    return;
                }
                // The game scene may only be left when no scene change is under way.
                if (screen.getScene() instanceof GameCanvas2 && ((Byte) get(screen, "state")).byteValue() == 1 && settled()) {
                    if (((Boolean) get(game(), "inEvent")).booleanValue()) {
                        press(LEFT_SOFT); // a cut-scene is left with the left soft key only
                    } else {
                        screen.queueScene((byte) 1);
                    }
                }
                Thread.sleep(50);
            } else if (w != null && polling() == null) {
                // A key pressed before the menu is up would be lost.
                Thread.sleep(20); // until its menu is up
            } else if (TWO_CHOICES.equals(w)) {
                press(LEFT_SOFT); // "否": never confirm leaving the game
            } else if (BATTLE_MENU.equals(w)) {
                press(RIGHT);
                press(FIRE); // rest: ends the hero's turn (a cancelled command gives the menu again)
            } else {
                // the right soft key backs out of menus; where it does nothing, fire answers
                String now = w + "@" + System.identityHashCode(t);
                // If the same loop and widget are still up after a right soft key, fire follows. A
                // new widget or loop starts again with the right soft key.
                lastKey = now.equals(last) && lastKey == RIGHT_SOFT ? FIRE : RIGHT_SOFT;
                last = now;
                press(lastKey);
            }
        }
        throw new AssertionError("could not return to the title (game thread in " + waiting() + ")");
    }

    // Moves the title cursor to an entry (0 步入江湖 ... 5 退出江湖)
    static void selectTitle(final int item) throws Exception {
        for (int i = 0; ((Integer) get(TitleScreen.class, "selectedItem")).intValue() != item; i++) {
            assertTrue("the title menu does not move", i < 12);
            press(DOWN);
        }
    }

    // A new game from the title; returns while the welcome message blocks the game thread (a safe point to set up state)
    static GameCanvas2 newGame() throws Exception {
        toTitle();
        selectTitle(0);
        press(FIRE);
        waitFor("welcome message on map 1", new Check() {
            public boolean holds() { return screen.getScene() instanceof GameCanvas2 && MESSAGE.equals(waiting()); }
        });
        return game();
    }

    // Puts the hero on a tile facing a direction (0 up, 1 down, 2 left, 3 right) with the game's own placing and camera code;
    // only while the game thread is blocked in a dialog
    static void placeHero(int col, int row, int dir) {
        GameCanvas2.placeActor((byte) 0, (byte) col, (byte) row);
        hero().changeSprite(dir);
        game().focusActor(hero(), 0);
    }

    // Walks whole tiles: holds the arrow until the step starts, releases it, waits until the step ends
    static void walk(int key, int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            final Actor h = hero();
            final int col = h.col, row = h.row;
            screen.keyPressed(key);
            long end = System.currentTimeMillis() + 5000;
            // Holding the key until the step starts and releasing it before the step ends keeps
            // the walk to one tile per step. After 5 s the key is released anyway, and the step
            // wait then times out.
            while (h.state != 10 && h.col == col && h.row == row && System.currentTimeMillis() < end) {
                Thread.sleep(1);
            }
            screen.keyReleased(key);
            waitFor("a step", new Check() { public boolean holds() { return h.state == 0 && (h.col != col || h.row != row); } });
        }
    }

    // Turns the hero towards a blocked neighbour (a person or a chest) without moving
    static void face(int key) throws Exception {
        final Actor h = hero();
        // UP -1 → 0, DOWN -2 → 1, LEFT -3 → 2, RIGHT -4 → 3, the same numbers placeHero uses.
        final int dir = -key - 1;
        screen.keyPressed(key);
        waitFor("turn", new Check() { public boolean holds() { return h.dir == dir; } });
        screen.keyReleased(key);
        Thread.sleep(50);
    }

    // Opens the in-game menu (left soft key) unless it is open, and confirms an entry:
    // 0 物品 1 属性 2 装备 3 技能 4 铸造 5 进度 6 任务 7 帮助 8 返回主菜单
    static void openMenu(final int code) throws Exception {
        // The left soft key on an open menu would confirm an entry, so it is pressed only when the
        // menu is not on top.
        if (!(top() instanceof ListMenu)) {
            press(LEFT_SOFT);
            waitFor("in-game menu", new Check() { public boolean holds() throws Exception { return top() instanceof ListMenu; } });
        }
        final ListMenu main = (ListMenu) top();
        for (int i = 0; main.getSelectedCode() != code; i++) {
            assertTrue("the in-game menu does not move", i < 12);
            press(DOWN);
        }
        // Here the left soft key confirms the selected entry.
        press(LEFT_SOFT);
    }

    // Saves into a slot (0..2) through 进度 → 游戏存档
    static void saveToSlot(int slot) throws Exception {
        // Read before saving: a slot in use asks for overwriting, which takes one more answer.
        boolean used = GameCanvas2.config[slot + 1] == 1;
        openMenu(5);
        answer(LIST, FIRE);
        waitPolling(LIST); // the slots
        for (int i = 0; i < slot; i++) {
            press(DOWN);
        }
        answer(LIST, FIRE);
        if (used) {
            answer(MESSAGE, FIRE); // overwrite
        }
        answer(MESSAGE, FIRE); // 记录已经保存!
    }

    // Waits for the hero's turn and gives a command: 0 attack the first enemy, 3 rest, 4 flee
    static void heroTurn(int command) throws Exception {
        waitPolling(BATTLE_MENU);
        // Attack is the default command; right reaches rest and down reaches flee.
        if (command == 3) {
            press(RIGHT);
        } else if (command == 4) {
            press(DOWN);
        }
        answer(BATTLE_MENU, FIRE);
        if (command == 0) {
            answer(LIST, FIRE);   // 攻击
            answer(TARGET, FIRE); // the first enemy
        }
    }

    static Actor enemy() {
        // Returns the first enemy in the table's iteration order, or null once none is left.
        for (Iterator it = Actor.actors.values().iterator(); it.hasNext(); ) {
            Actor a = (Actor) it.next();
            if (a.team == 2) {
                return a;
            }
        }
        return null;
    }
}
