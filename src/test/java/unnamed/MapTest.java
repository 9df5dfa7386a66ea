/*
 * Plays maps 1 and 2 through key input and checks the running game by reading fields of
 * GameCanvas2, the map view and the actors, several of them private and read by name through get.
 * Most tests start a fresh game and dismiss the welcome message with FIRE. They then drive the
 * hero with press, walk and answer, and assert on tiles, camera, script variables, item counts,
 * the party and the HUD text. The order of inputs follows the dialogs as they come up, so each
 * test doubles as a script of that piece of play.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

// Map 1 and 2 as the player meets them: the start, walking, people, the shop, the chest, a companion, the exits
public class MapTest extends GameTestBase {
    /**
     * Reads the game's private variables array, where the scripts keep their flags. The asserts
     * show index 0 set by the welcome, 1 and 2 by the elder's quest, 3 by the companion and 4 by
     * the bandit chief.
     */
    static byte[] vars() throws Exception {
        return (byte[]) get(game(), "variables");
    }

    /**
     * Reads the field again on every call, so the name and tiles checked after a warp or a
     * cut-scene are the current ones.
     */
    static MapView map() throws Exception {
        return (MapView) get(game(), "map");
    }

    @Test
    public void newGameStartsOnMapOneWithHudAndWelcome() throws Exception {
        GameCanvas2 game = newGame();
        assertEquals(1, currentMap());
        assertEquals(1, game.partySize);
        assertEquals("朱由德", hero().name);
        assertEquals(1, hero().level);
        assertEquals(40, hero().hp);
        assertEquals(5, hero().col);
        assertEquals(3, hero().row);
        assertEquals("青石村", map().name);
        // Gold is held in itemCounts[0], as the shop test shows, and the HUD keeps its text form;
        // a new game has 0.
        assertEquals("0G", get(game, "goldText"));
        assertNotNull(get(game, "moneyIcon"));
        answer(MESSAGE, FIRE);
        assertEquals(3, ((Byte) get(screen, "leftIcon")).byteValue()); // the menu key
        assertEquals(1, vars()[0]); // welcome shown once
    }

    @Test
    public void walkingMovesTheHeroAndTheCamera() throws Exception {
        GameCanvas2 game = newGame();
        answer(MESSAGE, FIRE);
        walk(RIGHT, 3);
        assertEquals(8, hero().col);
        // Tiles are 16 pixels wide, as the last assert checks, so three steps right account for a
        // 48-pixel camera shift.
        assertEquals(48, game.cameraX); // the camera follows to the right
        walk(UP, 2);
        assertEquals(1, hero().row);
        assertEquals(0, game.cameraY); // top edge: the camera stays, the hero moves
        press(UP); // the wall
        assertEquals(1, hero().row);
        walk(DOWN, 2);
        walk(LEFT, 1);
        // One step left takes the camera back one tile, from 48 to 32; the vertical walks in
        // between leave cameraX alone.
        assertEquals(32, game.cameraX);
        assertEquals(hero().col * 16, hero().pixelX);
    }

    @Test
    public void aWandererOnTheTopRowLetsTheGameGoOn() throws Exception {
        newGame();
        // Actor 12 is the 祁西琪 of the companion test. Her target is set far from the hero so her
        // wandering does not block his step.
        Actor qi = Actor.findById(12);
        qi.targetCol = 15; // her home near the top edge, away from the hero
        qi.targetRow = 2;
        // Putting her on row 0 makes her choose her moves from the map's top row, the case this
        // test covers.
        GameCanvas2.placeActor((byte) 12, (byte) 15, (byte) 0);
        answer(MESSAGE, FIRE);
        Thread.sleep(500); // she picks her steps from row 0
        // A step from column 5 to 4 that still goes through shows that input is handled after her
        // moves.
        walk(LEFT, 1);
        assertEquals(4, hero().col);
    }

    @Test
    public void elderOffersTheQuestDeclinedThenAccepted() throws Exception {
        newGame();
        answer(MESSAGE, FIRE);
        walk(RIGHT, 3);
        face(DOWN); // 村长 at (8,4)
        press(FIRE);
        answer(TALK, FIRE);
        waitPolling(POPUP);
        // DOWN picks the popup's second answer, the refusal; the accepting answer is the first
        // one, taken with FIRE alone.
        press(DOWN);
        answer(POPUP, FIRE); // 不行
        answer(TALK, FIRE); // 那就算了。
        // A refusal sets variable 2 and leaves variable 1 and quest slot 0 at 0, so the offer
        // comes again on the next talk.
        assertEquals(2, vars()[2]);
        assertEquals(0, vars()[1]);
        assertEquals(0, game().questLog[0]);

        press(FIRE);
        answer(TALK, FIRE);
        answer(POPUP, FIRE); // 好的
        answer(MESSAGE, FIRE); // 接受任务
        assertEquals(1, vars()[1]);
        assertEquals(1, game().questLog[0]);
        // Slot 0 of killCounts holds the quest and slot 1 holds the monster id 53, which the data
        // test reads as 野狼.
        assertEquals(1, game().killCounts[0]);
        assertEquals(53, game().killCounts[1]); // wolves are counted
        byte[] bubbles = (byte[]) get(game(), "questFlags");
        assertEquals(10, bubbles[1]);
        assertEquals(-2, bubbles[2]);
        assertNull(hero().talkTarget); // the elder is released
    }

    @Test
    public void shopBuysSellsAndRefusesWithoutGold() throws Exception {
        GameCanvas2 game = newGame();
        placeHero(12, 7, 0); // below 商人 (12,6)
        // 100 gold pays for five 10G herbs but not for the 300G 还魂丹, and the test needs both
        // outcomes.
        game.addGold(100);
        answer(MESSAGE, FIRE);
        press(FIRE);
        answer(TALK, FIRE);
        waitFor("shop", new Check() { public boolean holds() throws Exception { return top() instanceof ShopPanel; } });
        press(LEFT_SOFT); // 止血草 10G
        press(DOWN);
        answer(LIST, FIRE); // 购买5个
        // Five herbs at 10G cost 50, so 100 − 50 leaves 50.
        assertEquals(50, game.itemCounts[0]);
        assertEquals(5, game.itemCounts[1]);

        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(LEFT_SOFT); // 还魂丹 300G
        answer(LIST, FIRE);
        // 50 gold against 300: the purchase is refused, and both gold and item 7 stay unchanged.
        answer(MESSAGE, FIRE); // 金钱不足
        assertEquals(50, game.itemCounts[0]);
        assertEquals(0, game.itemCounts[7]);

        press(RIGHT); // 卖出
        press(LEFT_SOFT);
        answer(LIST, FIRE); // 卖出1个 at half price
        // Selling one herb at half of 10G adds 5: herbs go from 5 to 4 and gold from 50 to 55.
        assertEquals(4, game.itemCounts[1]);
        assertEquals(55, game.itemCounts[0]);
        press(RIGHT_SOFT);
        waitFor("shop closed", new Check() { public boolean holds() throws Exception { return top() == null; } });
        assertNull(hero().talkTarget);
        assertEquals("55G", get(game, "goldText")); // the HUD
    }

    @Test
    public void chestPaysOnce() throws Exception {
        GameCanvas2 game = newGame();
        placeHero(3, 11, 2); // facing the chest at (2,11)
        answer(MESSAGE, FIRE);
        press(FIRE);
        answer(MESSAGE, FIRE); // 你获得200G金钱
        assertEquals(200, game.itemCounts[0]);
        assertEquals("200G", get(game, "goldText"));
        // Tiles are indexed [row][column], so the chest at column 2, row 11 is tiles[11][2].
        assertEquals(map().lastTileIndex, map().tiles[11][2]); // drawn open

        // Setting done[1] to −1 makes the wait below pass only once the talk pass that the second
        // FIRE starts has brought it up to total[1].
        LoadProgress.done[1] = -1;
        press(FIRE);
        waitFor("talk pass", new Check() { public boolean holds() { return LoadProgress.done[1] == LoadProgress.total[1]; } });
        // Using the open chest again shows no dialog and adds no gold.
        assertNull(waiting());
        assertEquals(200, game.itemCounts[0]);
    }

    @Test
    public void companionJoinsTheParty() throws Exception {
        GameCanvas2 game = newGame();
        Actor qi = Actor.findById(12);
        qi.active = false; // stop her wandering off
        GameCanvas2.placeActor((byte) 12, (byte) 5, (byte) 4); // in front of the hero
        answer(MESSAGE, FIRE);
        press(FIRE);
        answer(TALK, FIRE);
        answer(MESSAGE, FIRE); // 祁西琪加入了队伍！
        assertEquals(2, game.partySize);
        assertEquals(1, game.party[1].id);
        assertEquals("祁西琪", game.party[1].name);
        // She joins with 32 HP against the hero's 40, and in the party she has id 1, not her map
        // id 12.
        assertEquals(32, game.party[1].hp);
        // Once she has joined, no actor with id 12 is left on the map.
        assertNull(Actor.findById(12));
        assertEquals(1, vars()[3]);
    }

    @Test
    public void exitsWarpBetweenTheMaps() throws Exception {
        newGame();
        // Column 18 is one step left of the east exit; the third argument is the facing, and 3 is
        // kept through the warp.
        placeHero(18, 7, 3);
        answer(MESSAGE, FIRE);
        walk(RIGHT, 1);
        // One step right warps to map 2 at column 1, row 7, with the facing unchanged.
        arrive(2);
        assertEquals(1, hero().col);
        assertEquals(7, hero().row);
        assertEquals(3, hero().dir);
        assertEquals("村外", map().name);
        assertEquals(11, Actor.findById(20).col); // 山贼头目
        // Map 1's actors, here id 10, are absent on map 2 and come back when the hero returns.
        assertNull(Actor.findById(10));

        walk(LEFT, 1);
        arrive(1);
        assertEquals(18, hero().col);
        assertEquals(7, hero().row);
        assertEquals("青石村", map().name);
        assertNotNull(Actor.findById(10));
    }

    @Test
    public void cutSceneAfterTheBanditChiefShowsOnceAndReturnsToTheSameTile() throws Exception {
        GameCanvas2 game = BattleTest.onMapTwo();
        // An encounter value of 0 for each of the ten indices keeps random battles from cutting
        // into the walk.
        for (byte i = 0; i < 10; i++) {
            game.setEncounter(i, (byte) 0); // no random battles on the way
        }
        walk(RIGHT, 2);
        game.setVariable((byte) 4, (byte) 2); // the chief is beaten, as the map's reload after that battle leaves it
        answer(MESSAGE, FIRE); // 山贼头目被打败了！
        waitFor("the cut-scene", new Check() {
            public boolean holds() throws Exception { return ((Boolean) get(game(), "inEvent")).booleanValue() && ((Boolean) get(game(), "dialogActive")).booleanValue(); }
        });
        // While the scene plays, the shared cgImage is set and the map's tiles are dropped.
        assertNotNull(get(MapView.class, "cgImage"));
        assertTrue(((ChatPanel) get(game, "dialog")).items.size() > 0); // the caption
        assertNull(map().tiles);
        press(LEFT_SOFT);
        waitFor("the map again", new Check() {
            public boolean holds() throws Exception { return !((Boolean) get(game(), "inEvent")).booleanValue() && map() != null && "村外".equals(map().name); }
        });
        // The scene puts the hero back where he stood when it began, at column 3, row 7, facing 3.
        assertEquals(3, hero().col);
        assertEquals(7, hero().row);
        assertEquals(3, hero().dir);
        // findAt checks that the actor grid holds him on that tile as well, not only his own col
        // and row.
        assertSame(hero(), Actor.findAt(3, 7));
        assertNull(top()); // the soft key that ended the scene opens no menu
        assertNull(Actor.findById(20)); // the chief does not come back
        walk(LEFT, 1);
        assertFalse(((Boolean) get(game, "inEvent")).booleanValue()); // once only
        assertNull(waiting());
        // Variable 4 went from 2 to 3 when the scene played, which is why a later step does not
        // start it again.
        assertEquals(3, vars()[4]);
    }
}
