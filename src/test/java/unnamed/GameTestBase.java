package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.runner.RunWith;

import talradex.MidletRunner;

/* Tests run inside the MIDlet that MicroEmulator's Headless host started (see MidletRunner)
 * and drive it through GameScreen's keys. */
@RunWith(MidletRunner.class)
public abstract class GameTestBase {
    static GameScreen screen;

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

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    // One key press as the player makes it: held for a few frames, then released
    static void press(int keyCode) throws Exception {
        screen.keyPressed(keyCode);
        Thread.sleep(120);
        screen.keyReleased(keyCode);
        Thread.sleep(80);
    }

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
}
