/*
 * Checks rules that a short play would not expose: DataReader's tables, the order in which the
 * event script runs, the record stores behind saves and config, text box layout and drawing,
 * damage and hit rolls, levelling, and the conditions for equipping. Most tests start a game or
 * the MIDlet and then call the game's methods directly, a private one through reflection.
 * fixRandom pins the random rolls so that each outcome is exact. The script test writes its own
 * event file next to the compiled classes and deletes it in finally, so later tests do not see it.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;

import talradex.MidletRunner;

// The rules the jobs rest on, where a fault would not show in a short play
public class RulesTest extends GameTestBase {
    @Test
    public void dataReaderFindsRecordsAndAnswersEmptyForMissingKeys() throws Exception {
        DataReader monsters = new DataReader("/m.dat");
        // Records are keyed by their first field as a string. The wolf's record has 17 fields,
        // with its name at 0 and 64 at 11, the same id as the fangs in the forge test.
        String[] wolf = monsters.lookup("53");
        assertEquals(17, wolf.length);
        assertEquals("野狼", wolf[0]);
        assertEquals("64", wolf[11]);
        // A missing key returns a one-element array holding an empty string rather than null, and
        // a comment line is not a key.
        assertArrayEquals(new String[]{""}, monsters.lookup("99"));
        assertArrayEquals(new String[]{""}, monsters.lookup("# monsters: id")); // comments are no records
        assertEquals("", new DataReader("/q.dat").lookup("3")[0]);
        // A table file that does not exist makes the constructor throw IOException.
        try {
            new DataReader("/no.dat");
            fail("a missing table must throw");
        } catch (IOException expected) {
        }
    }

    /**
     * Four events on the tick trigger. The first sets 50 and 51 and passes over the unknown
     * action. The second fails its first condition, so its assignVariable condition is never
     * tested and 55 and 56 stay 0. The third passes on those values, sets 52 and warps. The fourth
     * would set 54.
     */
    static final String SCRIPT = "; events of a trigger run in file order; an event's conditions stop at the first false one\n"
            + "on tick\nif variableIs 50 0\ndo setVariable 50 1\ndo noSuchAction 1   ; skipped, the event goes on\ndo setVariable 51 2\n"
            + "on tick\nif variableIs 50 9\nif assignVariable 55 1\ndo setVariable 56 1\n"
            + "on tick\nif variableIs 50 1\nif variableIs 51 2\ndo setVariable 52 1\ndo warpTo 1 6 3 1\ndo setVariable 53 1\n"
            + "on tick\ndo setVariable 54 1\n";

    @Test
    public void mapScriptRunsInOrderAndStopsOnAWarp() throws Exception {
        // The file goes into a map folder under the classes root of MidletRunner's code source, so
        // the resource path /map/s99.dat reaches it.
        File dir = new File(new File(MidletRunner.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "map");
        File file = new File(dir, "s99.dat");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(SCRIPT.getBytes("UTF-8"));
        out.close();
        try {
            GameCanvas2 game = newGame();
            LoadProgress.load("/map/s99.dat", game); // replaces map 1's events while the welcome message waits
            answer(MESSAGE, FIRE);
            // warpTo 1 6 3 puts the hero on map 1 at column 6, row 3, so reaching column 6 shows
            // that the third event ran.
            waitFor("warp", new Check() { public boolean holds() { return settled() && hero().col == 6; } });
            byte[] vars = (byte[]) get(game, "variables");
            assertEquals(1, vars[50]);
            assertEquals(2, vars[51]);
            assertEquals(0, vars[55]); // never tested
            assertEquals(0, vars[56]);
            assertEquals(1, vars[52]); // saw the first event's actions
            assertEquals(0, vars[53]); // the warp ended the pass
            assertEquals(0, vars[54]);
            assertEquals(1, currentMap());
            assertEquals(3, hero().row);
        } finally {
            file.delete();
            dir.delete();
        }
    }

    @Test
    public void savedSlotSurvivesConfigWrites() throws Exception {
        newGame();
        answer(MESSAGE, FIRE);
        saveToSlot(2);
        // Config is written after the save and config[3] is set to 0 in memory, so only the stored
        // record can bring back the 1.
        GameCanvas2.setWalkSpeed((byte) 8);
        GameCanvas2.applySound((byte) 0, false);
        GameCanvas2.config[3] = 0;
        RecordStorage.openFixedStore("talradex01", 1, null);
        // Reading record 1 of the config store replaces the in-memory config with what was saved.
        GameCanvas2.readConfig(RecordStorage.loadStream(1));
        RecordStorage.closeStore();
        assertEquals(1, GameCanvas2.config[3]);
        assertFalse("无".equals(GameCanvas2.saveLabels[2]));
        RecordStorage.openFixedStore("dajian_slot2", 5, null);
        // The slot store keeps the game state in record 1, whose byte 1 is the map, and the hero
        // in record 2.
        byte[] state = RecordStorage.loadRecord(1), hero = RecordStorage.loadRecord(2);
        RecordStorage.closeStore();
        assertEquals(1, state[0]);
        assertEquals(1, state[1]); // on map 1
        assertTrue(hero.length > 1);
    }

    @Test
    public void aSlotIsCopiedFromTheOpenStore() throws Exception {
        startMidlet();
        try {
            // An earlier run may have left copytest_b behind; deleting it makes the copy create
            // the store afresh.
            RecordStore.deleteRecordStore("copytest_b");
        } catch (RecordStoreException e) {
            // not there yet
        }
        RecordStorage.openFixedStore("copytest_a", 1, null);
        RecordStorage.saveRecord(new byte[]{1, 2, 3}, 1);
        // copyStore is called while copytest_a is still open, the case this test covers.
        RecordStorage.copyStore("copytest_a", "copytest_b");
        RecordStorage.closeStore();
        RecordStorage.openFixedStore("copytest_b", 1, null);
        byte[] copied = RecordStorage.loadRecord(1);
        RecordStorage.closeStore();
        assertArrayEquals(new byte[]{1, 2, 3}, copied);
    }

    // Text boxes of any size lay out; they draw their colour codes, and the arrow while text is below a page capped by the screen
    @Test
    public void textBoxesDrawTheirColoursAndTheArrowBelowACappedPage() throws Exception {
        startMidlet();
        new TextBox(screen, 10, 20); // smaller than two layout cells
        TextBox box = new TextBox(screen, 176, 100);
        set(TextBox.class, "arrowDownIcon", null); // as another box's release leaves it
        // #r starts red text and the next # ends it. With 24 numbered lines after it the text has
        // 25 lines, and setText is given 30.
        String text = "#rHP#";
        for (int i = 0; i < 24; i++) {
            text += "\n" + i;
        }
        box.setText(text, 30); // 30 lines do not fit on the screen
        int page = ((Integer) get(box, "pageLines")).intValue(), lines = ((Integer) get(box, "totalLines")).intValue();
        // Fewer lines per page than lines in total means there is text below the first page, which
        // is the state where the down arrow is drawn.
        assertTrue(page + " < " + lines + " <= 30", page < lines && lines <= 30);
        Image image = Image.createImage(176, 220);
        box.paint(image.getGraphics());
        int[] rgb = new int[176 * 220];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        boolean red = false;
        for (int i = 0; i < rgb.length; i++) {
            // A pixel counts as red when its red channel is above 150 and its green and blue are
            // both below 80.
            red |= (rgb[i] >> 16 & 0xff) > 150 && (rgb[i] >> 8 & 0xff) < 80 && (rgb[i] & 0xff) < 80;
        }
        assertTrue("#r text is drawn red", red);
    }

    @Test
    public void damageIsAttackLessDefenceAtLeastOneAndMissesAboveTheHitChance() throws Exception {
        GameCanvas2 game = newGame();
        // Battle 1 is against a wolf with 24 HP and defence 3, as the damage asserts show.
        game.startBattle((short) 1);
        answer(MESSAGE, FIRE);
        waitFor("battle", new Check() { public boolean holds() { return game().inBattle && settled(); } });
        fixRandom(0); // rolls 1 of 100, no spread
        final Actor wolf = enemy();
        heroTurn(0);
        waitFor("hit", new Check() { public boolean holds() { return wolf.hp < 24; } });
        // Attack 15 minus defence 3 takes 12 off 24, leaving 12.
        assertEquals(24 - (15 - 3), wolf.hp);
        wolf.baseDefense = 50;
        heroTurn(0);
        waitFor("hit", new Check() { public boolean holds() { return wolf.hp < 12; } });
        // Defence 50 is more than attack 15, yet the hit still takes the minimum of 1, so 12
        // becomes 11.
        assertEquals(11, wolf.hp);
        fixRandom(99); // rolls 100: above 10 agility + 85 of 攻击
        heroTurn(0);
        waitPolling(BATTLE_MENU); // the next turn
        // The miss leaves HP at 11, and the battle goes on to the next turn.
        assertEquals(11, wolf.hp);
        fixRandom(0);
        // Action 4 is fleeing, which the message and the return to the map confirm.
        heroTurn(4);
        answer(MESSAGE, FIRE); // fled
        waitFor("map", new Check() { public boolean holds() { return !game().inBattle && settled(); } });
    }

    @Test
    public void levelsFollowTheExperienceTable() throws Exception {
        GameCanvas2 game = newGame();
        // gainExp is private, so it is called through reflection; its result says whether a level
        // was gained.
        Method gain = GameCanvas2.class.getDeclaredMethod("gainExp", new Class[]{Actor.class, boolean.class});
        gain.setAccessible(true);
        DefenseCard hero = hero();
        hero.exp = 14;
        // 14 is one short of level 2's threshold of 15, so no level is gained.
        assertEquals(Boolean.FALSE, gain.invoke(game, new Object[]{hero, Boolean.TRUE}));
        assertEquals(1, hero.level);
        hero.exp = 15; // (3 + 7) * 1 + 5
        assertEquals(Boolean.TRUE, gain.invoke(game, new Object[]{hero, Boolean.TRUE}));
        assertEquals(2, hero.level);
        assertEquals(56, hero.baseMaxHp); // + CON 2 x 8
        assertEquals(56, hero.hp);
        assertEquals(21, hero.baseAttack); // + STR 2 x 3
        assertEquals(1, hero.skillLevels[1]); // 烈焰剑
        hero.exp = 63; // 36 for level 3, 63 for level 4
        gain.invoke(game, new Object[]{hero, Boolean.TRUE});
        assertEquals(4, hero.level);
        assertEquals(88, hero.baseMaxHp);
        // From level 49, 30000 experience takes the hero to level 50.
        hero.level = 49;
        hero.exp = 30000;
        gain.invoke(game, new Object[]{hero, Boolean.TRUE});
        assertEquals(50, hero.level);
    }

    @Test
    public void equippingNeedsTheLevelAndTheOwner() throws Exception {
        newGame();
        DefenseCard hero = hero();
        DefenseCard qi = new DefenseCard((byte) 1, "祁西琪", (byte) 1, new byte[]{1, 2, 4, 8, 11, 1}, false);
        ItemDef woodenSword = ItemDef.find((byte) 11), bronzeSword = ItemDef.find((byte) 14); // 全部 level 1; 朱由德、剑仙 level 5
        assertTrue(woodenSword.canEquip(hero));
        assertTrue(woodenSword.canEquip(qi));
        hero.level = 4;
        assertFalse(bronzeSword.canEquip(hero));
        hero.level = 5;
        assertTrue(bronzeSword.canEquip(hero));
        // Even at level 50 she cannot equip the bronze sword, because the sword names its owners.
        qi.level = 50;
        assertFalse(bronzeSword.canEquip(qi));
        set(woodenSword, "owner", new Byte((byte) -1)); // no one named: anyone may
        // The owner is set back to 0 in finally, so later tests see the table's own value.
        try {
            assertTrue(woodenSword.canEquip(qi));
        } finally {
            set(woodenSword, "owner", new Byte((byte) 0));
        }
    }
}
