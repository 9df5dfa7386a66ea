package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import talradex.GameMIDlet;
import talradex.MidletRunner;

// Run by TitleScreenTest in a JVM of its own: 退出江湖, 是 ends the MIDlet
public class TitleExitRun extends GameTestBase {
    @Test
    public void yesEndsTheMidlet() throws Exception {
        toTitle();
        selectTitle(5);
        press(FIRE);
        // 是 is on the right soft key; a second two-choice page follows before the exit.
        answer(TWO_CHOICES, RIGHT_SOFT); // 是
        answer(TWO_CHOICES, RIGHT_SOFT); // the more-games page: 退出
        waitFor("the game thread to end", new Check() { public boolean holds() { return !gameThread.isAlive(); } });
        assertTrue(GameMIDlet.exitRequested);
        // Both ends are awaited: the game thread stops and the emulator drops the MIDlet.
        waitFor("the MIDlet to be destroyed", new Check() { public boolean holds() { return MIDletBridge.getCurrentMIDlet() != MidletRunner.midlet; } });
    }
}
