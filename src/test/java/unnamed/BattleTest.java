package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

// Battles run through GameCanvas2's own turn loop; Actor.rng is fixed so hits, escapes and loot are certain,
// and stats are raised after the battle started so that it ends in one blow
public class BattleTest extends GameTestBase {
    static void waitBattle(final boolean in) throws Exception {
        waitFor(in ? "battle" : "map", new Check() {
            // On the map, nothing may be waiting either, so the return from battle has shown all
            // its messages.
            public boolean holds() { return screen.getScene() instanceof GameCanvas2 && game().inBattle == in && settled() && (in || waiting() == null); }
        });
    }

    // Answers the victory messages until the map is back
    static void endVictory() throws Exception {
        // Only plain messages are answered. Thirty seconds without leaving the battle fails the
        // test.
        for (long end = System.currentTimeMillis() + 30000; game().inBattle; ) {
            assertTrue("the battle goes on", System.currentTimeMillis() < end);
            if (MESSAGE.equals(waiting())) {
                answer(MESSAGE, FIRE);
            }
            Thread.sleep(20);
        }
    }

    // A new game on map 2 at (1,7), come in through the east exit of map 1
    static GameCanvas2 onMapTwo() throws Exception {
        GameCanvas2 game = newGame();
        // Set while the welcome message blocks the game thread. Facing right, one step right then
        // leaves through the exit.
        placeHero(18, 7, 3);
        answer(MESSAGE, FIRE);
        walk(RIGHT, 1);
        arrive(2);
        return game;
    }

    @Test
    public void randomBattleWonGivesExperienceLevelAndLoot() throws Exception {
        GameCanvas2 game = onMapTwo();
        for (byte i = 0; i < 10; i++) {
            game.setEncounter(i, (byte) 2); // every roll that meets an enemy meets 野狼 and 毒蛇
        }
        // Steps alternate right and left so the hero stays near the exit; 80 steps bound the
        // search.
        for (int i = 0; i < 80 && !game.inBattle; i++) {
            walk(i % 2 == 0 ? RIGHT : LEFT, 1);
        }
        waitBattle(true);
        assertEquals(2, game.enemyCount);
        // Fixed only once the battle has begun, so the encounter roll itself stays random.
        fixRandom(0);
        DefenseCard hero = hero();
        hero.baseAttack = 200;
        // One attack per enemy; baseAttack 200 fells each in one blow.
        heroTurn(0);
        heroTurn(0);
        endVictory();
        waitBattle(false);
        assertEquals(2, currentMap());
        assertEquals(18, hero.exp);
        assertEquals(2, hero.level);
        assertEquals(56, hero.baseMaxHp);
        assertEquals(2, hero.skills[1]); // 烈焰剑 learned at level 2
        assertEquals(1, game.itemCounts[64]); // 狼牙
        assertEquals(1, game.itemCounts[1]); // 止血草
        assertEquals(1, game.itemCounts[70]); // 铁矿石
        assertEquals(1, game.itemCounts[4]); // 回气散
        // After the battle the hero is back in the actor table at its own tile.
        assertSame(hero, Actor.findAt(hero.col, hero.row));
    }

    @Test
    public void scriptedBattleRefusesFleeingAndIsWon() throws Exception {
        GameCanvas2 game = onMapTwo();
        for (byte i = 0; i < 10; i++) {
            game.setEncounter(i, (byte) 0); // no random battles on the way
        }
        walk(RIGHT, 10);
        walk(UP, 2);
        face(UP); // 山贼头目 at (11,4)
        press(FIRE);
        answer(MESSAGE, RIGHT_SOFT); // 要向山贼头目挑战吗？ no
        assertFalse(game.inBattle);
        press(FIRE);
        answer(MESSAGE, FIRE);
        answer(TALK, FIRE); // 找死！
        waitBattle(true);
        fixRandom(0);
        // The battle refuses the flee even with the roll at 0, which makes fleeing succeed in the
        // other tests.
        heroTurn(4);
        answer(MESSAGE, FIRE); // 该战斗不允许逃跑！
        assertTrue(game.inBattle);
        hero().baseAttack = 500;
        heroTurn(0);
        endVictory();
        answer(MESSAGE, FIRE); // 山贼头目被打败了！
        waitBattle(false);
        byte[] vars = (byte[]) get(game, "variables");
        assertEquals(3, vars[4]);
        assertEquals(60, hero().exp);
        assertEquals(3, hero().level);
        assertEquals(300, game.itemCounts[0]);
        assertEquals(1, game.itemCounts[72]); // 山贼令牌
        assertEquals(1, game.itemCounts[71]); // loot: 玄铁, 护身符, 金创药
        assertEquals(1, game.itemCounts[13]);
        assertEquals(1, game.itemCounts[2]);
        assertEquals(0, game.questLog[0]); // the quest is done
        assertTrue(((Boolean) get(game, "inEvent")).booleanValue()); // the cut-scene follows (MapTest)
        // A cut-scene is left with the left soft key only.
        press(LEFT_SOFT);
        waitFor("the map", new Check() { public boolean holds() throws Exception { return MapTest.map() != null && "村外".equals(MapTest.map().name); } });
        assertNull(Actor.findById(20));
    }

    @Test
    public void itemHealsInBattleAndIsKeptWhenItsTargetIsCancelled() throws Exception {
        GameCanvas2 game = newGame();
        game.changeItemCount((byte) 1, (byte) 2); // 止血草 +50 HP
        hero().hp = 10;
        game.startBattle((short) 1); // one 野狼
        answer(MESSAGE, FIRE);
        waitBattle(true);
        fixRandom(0);
        // With hp 10 + 50 healed = 60 and 1 HP lost per blow, hp > 30 shows the heal happened.
        enemy().baseAttack = 0; // its blows take 1 HP
        for (int i = 0; i < 2; i++) {
            waitPolling(BATTLE_MENU);
            press(UP); // 物品
            answer(BATTLE_MENU, FIRE);
            answer(POPUP, FIRE); // 止血草
            // Cancelling the target must keep the item; the count is checked to be still 2.
            answer(TARGET, i == 0 ? RIGHT_SOFT : FIRE); // first no target, then the hero
            if (i == 0) {
                waitPolling(BATTLE_MENU); // the commands again
                assertEquals(2, game.itemCounts[1]);
            }
        }
        waitPolling(BATTLE_MENU); // the next turn
        assertTrue(hero().hp > 30);
        assertEquals(1, game.itemCounts[1]);
        heroTurn(4);
        answer(MESSAGE, FIRE); // 逃跑成功！
        waitBattle(false);
    }

    @Test
    public void lostBattleEndsAtTheTitle() throws Exception {
        GameCanvas2 game = newGame();
        hero().hp = 1;
        game.startBattle((short) 1); // the encounter map 2 rolls (one 野狼), queued while the welcome message waits
        answer(MESSAGE, FIRE);
        waitBattle(true);
        fixRandom(0);
        // Against 1 HP, the first blow ends the battle; the hero rests on every turn until then.
        enemy().baseAttack = 100;
        for (long end = System.currentTimeMillis() + 30000; !(screen.getScene() instanceof TitleScreen); ) {
            assertTrue("no way back to the title", System.currentTimeMillis() < end);
            String w = polling();
            if (BATTLE_MENU.equals(w)) {
                heroTurn(3); // rest
            } else if (w != null) {
                answer(w, FIRE); // 战斗失败, the epitaph, 请重新读取进度
            }
            Thread.sleep(20);
        }
        assertTrue(game.gameOver);
        assertEquals(0, game.party[0].hp);
    }

    @Test
    public void fleeingFailsOnABadRollAndSucceedsOnAGoodOne() throws Exception {
        GameCanvas2 game = newGame();
        game.startBattle((short) 1);
        answer(MESSAGE, FIRE);
        waitBattle(true);
        // A roll of 99 fails the flee and a roll of 0 succeeds, both from the same battle.
        fixRandom(99);
        heroTurn(4);
        answer(MESSAGE, FIRE); // 逃跑失败！
        assertTrue(game.inBattle);
        fixRandom(0);
        heroTurn(4);
        answer(MESSAGE, FIRE); // 逃跑成功！
        waitBattle(false);
        assertEquals(5, hero().col);
        assertEquals(3, hero().row);
        assertNull(enemy());
        // Fleeing gives no experience.
        assertEquals(0, hero().exp);
    }
}
