package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class TitleScreenTest extends GameTestBase {
    @Test
    public void titleStartsAndNewGameEntersMapOne() throws Exception {
        startMidlet();
        waitFor("title", new Check() { public boolean holds() { return screen.getScene() instanceof TitleScreen; } });
        Thread.sleep(1500);
        press(LEFT_SOFT);
        waitFor("map 1", new Check() { public boolean holds() { return screen.getScene() instanceof GameCanvas2; } });
        GameCanvas2 game = (GameCanvas2) screen.getScene();
        waitFor("hero", new Check() { public boolean holds() { return ((GameCanvas2) screen.getScene()).party != null && ((GameCanvas2) screen.getScene()).party[0] != null; } });
        assertEquals(5, game.party[0].col);
        assertEquals(3, game.party[0].row);
    }
}
