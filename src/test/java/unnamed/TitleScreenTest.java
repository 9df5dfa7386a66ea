/*
 * Drives the title menu by position: 1 continues a saved game, 3 and 4 open text pages, and 5 asks
 * whether to quit. Answering 是 ends the MIDlet, so that case runs TitleExitRun in a child JVM and
 * checks only its exit code. The 否 case runs in this JVM and checks that the game thread and the
 * title scene are still there.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import talradex.GameMIDlet;

// The title screen and its menu: 步入江湖 再战江湖 更多游戏 关于我们 游戏说明 退出江湖
public class TitleScreenTest extends GameTestBase {
    @Test
    public void helpAndAboutPagesReturnToTheMenu() throws Exception {
        // Positions 3 and 4 are 关于我们 and 游戏说明; each pass starts again from the title.
        for (int item = 3; item <= 4; item++) {
            toTitle();
            selectTitle(item);
            press(FIRE);
            answer(TEXT, RIGHT_SOFT);
            waitFor("menu", new Check() { public boolean holds() { return waiting() == null; } });
            assertTrue(screen.getScene() instanceof TitleScreen);
        }
    }

    @Test
    public void exitAsksFirstAndStaysOnNo() throws Exception {
        toTitle();
        selectTitle(5);
        press(FIRE);
        answer(TWO_CHOICES, LEFT_SOFT); // 否
        waitFor("menu", new Check() { public boolean holds() { return waiting() == null; } });
        assertFalse(GameMIDlet.exitRequested);
        assertTrue(gameThread.isAlive());
        assertTrue(screen.getScene() instanceof TitleScreen);
    }

    // 是 ends the MIDlet, so it runs in a JVM of its own (TitleExitRun)
    @Test
    public void exitOnYesEndsTheGame() throws Exception {
        java.util.Properties jvm = System.getProperties(); // (System.getProperty is MicroEmulator's in a MIDlet)
        // Surefire's test class path is used when it is set, and the JVM's own class path
        // otherwise, so the child JVM can load the test classes.
        String classPath = jvm.getProperty("surefire.test.class.path", jvm.getProperty("java.class.path"));
        File log = new File("target/title-exit-run.log");
        Process run = new ProcessBuilder(jvm.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp", classPath,
                "org.junit.runner.JUnitCore", "unnamed.TitleExitRun").redirectErrorStream(true).redirectOutput(log).start();
        // A 90-second limit keeps a game that never exits from hanging the build; on timeout the
        // process is destroyed.
        if (!run.waitFor(90, TimeUnit.SECONDS)) {
            run.destroy();
            fail("the game did not end; see " + log);
        }
        // JUnitCore exits with 0 only when every test in TitleExitRun has passed.
        assertEquals("see " + log, 0, run.exitValue());
    }

    @Test
    public void continueLoadsTheSavedSlot() throws Exception {
        GameCanvas2 saved = newGame();
        answer(MESSAGE, FIRE);
        walk(RIGHT, 2);
        saved.addGold(321);
        saveToSlot(1);
        toTitle();
        selectTitle(1);
        press(FIRE);
        waitPolling(LIST);
        press(DOWN);
        // DOWN moves to the second slot, index 1, where the game was saved.
        answer(LIST, FIRE); // the second slot
        waitFor("the saved game", new Check() { public boolean holds() { return screen.getScene() instanceof GameCanvas2 && game().party != null && settled(); } });
        // The load builds a new GameCanvas2 instead of reusing the one that was saved.
        assertNotSame(saved, game());
        assertEquals(1, GameCanvas2.savedSlot);
        assertEquals(1, currentMap());
        // Column 7 is the starting column 5 plus the two steps taken before the save.
        assertEquals(7, hero().col);
        assertEquals(3, hero().row);
        assertEquals(321, game().itemCounts[0]);
        assertNull(waiting()); // no second welcome
    }
}
