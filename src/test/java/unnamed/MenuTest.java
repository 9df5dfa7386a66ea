/*
 * Opens the in-game menu on map 1 and works through its entries: items, attributes, equipment,
 * skills, forge, save and load, quests, help and the return to the title. Each test sets the state
 * it needs directly, with calls such as changeItemCount, addGold, addMember and levelUpMember,
 * then drives the panels with keys and checks counts, slots and stats. openMenu is given the
 * entry's position in the menu, 0 to 8, and waitTop waits for the panel that entry opens.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

// The in-game menu (left soft key on the map): ForgeMenu and its panels
public class MenuTest extends GameTestBase {
    /**
     * Polls until the top panel is an instance of the given class, so subclasses match too; the
     * class name labels the wait.
     */
    static void waitTop(final Class panel) throws Exception {
        waitFor(panel.getName(), new Check() { public boolean holds() throws Exception { return panel.isInstance(top()); } });
    }

    @Test
    public void itemsUseAPotionAndEquipASword() throws Exception {
        GameCanvas2 game = newGame();
        // At 10 HP one herb's +50 would reach 60, well over the maximum, so the cap at 40 can be
        // seen.
        hero().hp = 10;
        game.changeItemCount((byte) 1, (byte) 2); // 止血草 +50 HP
        game.changeItemCount((byte) 11, (byte) 1); // 木剑 物攻+5
        answer(MESSAGE, FIRE);
        openMenu(0);
        waitTop(EquipPanel2.class);
        press(LEFT_SOFT);
        answer(LIST, FIRE); // 朱由德使用
        answer(MESSAGE, FIRE); // HP已恢复
        assertEquals(40, hero().hp); // capped at the maximum
        assertEquals(1, game.itemCounts[1]);

        press(RIGHT); // equipment page
        press(LEFT_SOFT);
        answer(LIST, FIRE); // 朱由德装备
        answer(MESSAGE, FIRE);
        assertEquals(11, game.equipSlots[0]);
        // Equipping takes the sword out of the bag: slot 0 holds item 11 and its count goes from 1
        // to 0.
        assertEquals(0, game.itemCounts[11]);
        // Attack 20 is the hero's 15, which the damage test also uses, plus the sword's 5.
        assertEquals(20, hero().getAttack());
    }

    @Test
    public void attributesShowEachMember() throws Exception {
        GameCanvas2 game = newGame();
        // Only the id is given and the name is left empty, yet the second page shows 祁西琪, so the
        // name is filled in by id.
        game.addMember("", (byte) 1);
        answer(MESSAGE, FIRE);
        openMenu(1);
        waitTop(CharacterPanel.class);
        // The panel holds its values as display strings, so they are compared as "40", not 40.
        String[] left = (String[]) get(top(), "leftValues"), right = (String[]) get(top(), "rightValues");
        assertEquals("朱由德", left[0]);
        assertEquals("40", left[1]);
        assertEquals("1", right[0]);
        assertEquals("15", right[2]);
        press(RIGHT);
        assertEquals("祁西琪", ((String[]) get(top(), "leftValues"))[0]);
        // RIGHT_SOFT leaves the panel and the menu list is back on top.
        press(RIGHT_SOFT);
        waitTop(ListMenu.class);
    }

    @Test
    public void equipmentWearsAndRemovesArmourButRefusesATooHighSword() throws Exception {
        GameCanvas2 game = newGame();
        game.changeItemCount((byte) 12, (byte) 1); // 布衣 防御+3
        game.changeItemCount((byte) 14, (byte) 1); // 青铜剑, level 5
        answer(MESSAGE, FIRE);
        openMenu(2);
        waitTop(EquipPanel.class);
        press(LEFT_SOFT); // weapon slot
        answer(LIST, FIRE); // 青铜剑
        answer(MESSAGE, FIRE); // 还没有达到装备青铜剑的条件！
        // A refused equip leaves the weapon slot empty and the sword still in the bag.
        assertEquals(0, game.equipSlots[0]);
        assertEquals(1, game.itemCounts[14]);

        press(DOWN); // armour slot
        press(LEFT_SOFT);
        answer(LIST, FIRE); // 布衣
        assertEquals(12, game.equipSlots[1]);
        assertEquals(0, game.itemCounts[12]);
        assertEquals(8, hero().getDefense()); // defence 5 + 3
        press(LEFT_SOFT);
        answer(LIST, FIRE); // 卸下
        // Removing the armour puts it back in the bag and defence returns to the base 5.
        assertEquals(0, game.equipSlots[1]);
        assertEquals(1, game.itemCounts[12]);
        assertEquals(5, hero().getDefense());
    }

    @Test
    public void skillsSpendTwoPointsOnALevelAndRefuseWithoutThem() throws Exception {
        GameCanvas2 game = newGame();
        game.levelUpMember((byte) 0, (byte) 3); // level 4, 烈焰剑 learned at 2
        // Two free points are exactly the cost of one upgrade, so after it a second try must be
        // refused.
        assertEquals(2, hero().calcFreeSlots());
        answer(MESSAGE, FIRE);
        openMenu(3);
        waitTop(SkillPanel.class);
        press(DOWN);
        press(LEFT); // 烈焰剑
        press(LEFT_SOFT);
        answer(MESSAGE, FIRE); // 升级需要2个技能点数，是否升级？
        // 烈焰剑 goes from level 1, as learned at level 2, to level 2, and both free points are used
        // up.
        assertEquals(2, hero().skillLevels[1]);
        assertEquals(0, hero().calcFreeSlots());
        press(DOWN); // the panel is rebuilt with no skill selected
        press(LEFT);
        press(LEFT_SOFT);
        answer(MESSAGE, FIRE); // 剩余技能点数不足
        assertEquals(2, hero().skillLevels[1]);
    }

    @Test
    public void forgeRefusesWithoutMaterialsAndForgesWithThem() throws Exception {
        GameCanvas2 game = newGame();
        answer(MESSAGE, FIRE);
        openMenu(4);
        waitTop(WeaponPanel.class);
        press(LEFT_SOFT); // 5级剑: 20 狼牙, 5 铁矿石, 500G
        answer(MESSAGE, FIRE); // 材料不足
        assertEquals(0, game.itemCounts[14]);

        // 20 fangs, one ore more than the 5 needed, and 600 gold: the leftovers of 0 fangs, 1 ore
        // and 100 gold show exactly what the forge took.
        game.changeItemCount((byte) 64, (byte) 20);
        game.changeItemCount((byte) 70, (byte) 6);
        game.addGold(600);
        press(LEFT_SOFT);
        answer(MESSAGE, FIRE); // 是否需要打造5级剑？
        answer(MESSAGE, FIRE); // 恭喜您，成功打造出新剑
        assertEquals(1, game.itemCounts[14]); // 青铜剑
        assertEquals(0, game.itemCounts[64]);
        assertEquals(1, game.itemCounts[70]);
        assertEquals(100, game.itemCounts[0]);
    }

    @Test
    public void saveAndLoadASlot() throws Exception {
        GameCanvas2 game = newGame();
        answer(MESSAGE, FIRE);
        // One step right takes the hero from column 5 to 6, the column the load has to bring back.
        walk(RIGHT, 1);
        game.addGold(123);
        saveToSlot(0);
        // A save to slot 0 is recorded both in savedSlot and in config[1], and the slot's label is
        // no longer 无.
        assertEquals(0, GameCanvas2.savedSlot);
        assertEquals(1, GameCanvas2.config[1]);
        assertFalse("无".equals(GameCanvas2.saveLabels[0]));

        // Another step, 1000 gold and a quest, all taken after the save, which the load has to
        // undo.
        walk(RIGHT, 1);
        game.addGold(1000);
        game.updateQuestLog(true, (byte) 1); // a quest taken after the save
        openMenu(5);
        press(DOWN);
        answer(LIST, FIRE); // 游戏加载
        answer(LIST, FIRE); // slot 1
        // The wait checks column 6 because the second step had put the hero on 7.
        waitFor("loaded", new Check() { public boolean holds() { return settled() && game().party != null && hero().col == 6; } });
        assertEquals(3, hero().row);
        assertEquals(1, currentMap());
        assertEquals(123, game.itemCounts[0]);
        assertEquals("123G", get(game, "goldText"));
        assertEquals(0, game.questLog[0]); // the quest list is the saved one
    }

    @Test
    public void questListShowsTheTakenQuests() throws Exception {
        GameCanvas2 game = newGame();
        game.updateQuestLog(true, (byte) 1);
        game.updateQuestLog(true, (byte) 2);
        answer(MESSAGE, FIRE);
        openMenu(6);
        waitTop(QuestListPanel.class);
        // The lines are joined without separators, so a quest's text still matches where the panel
        // splits it across lines.
        String[] lines = (String[]) get(top(), "lines");
        String text = "";
        for (int i = 0; i < lines.length; i++) {
            text += lines[i];
        }
        assertTrue(text, text.startsWith("任务1:消灭村外的野狼10只"));
        // The check is > 0 and not >= 0: quest 2 must come after quest 1, not at the start of the
        // text.
        assertTrue(text, text.indexOf("任务2:打败盘踞在村外的山贼头目") > 0);
        press(RIGHT_SOFT);
        waitTop(ListMenu.class);
    }

    @Test
    public void helpReturnsToTheMenuAndTheMenuReturnsToTheTitle() throws Exception {
        newGame();
        answer(MESSAGE, FIRE);
        openMenu(7);
        answer(TEXT, RIGHT_SOFT); // the story and keys
        waitTop(ListMenu.class); // the menu opens again
        openMenu(8);
        answer(MESSAGE, RIGHT_SOFT); // 确定返回主菜单？ no
        // Refusing the question leaves the game scene in place.
        assertTrue(screen.getScene() instanceof GameCanvas2);
        openMenu(8);
        answer(MESSAGE, FIRE);
        waitFor("title", new Check() { public boolean holds() { return screen.getScene() instanceof TitleScreen; } });
    }
}
