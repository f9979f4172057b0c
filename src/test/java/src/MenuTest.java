/*
 * Plays the in-game menus through the emulator: the system menu's entries, saving into slots,
 * continuing a saved game after the emulator restarts, and the character menu's pages. The menu
 * helper opens a menu with a soft key and checks through battleState's actionType which one came
 * up. It keeps that battleState in the state field for later assertions. press taps and waits two
 * frames so the game reacts before the next read. Slots are read from archiveRecords, each row
 * starting with the saved leader level, or -1 when empty.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The in-game menus (mode 7): the system menu with saving, settings, help, the shop and the way
 * back to the title; the character menu; and continuing a saved game from the title.
 */
public class MenuTest extends Play {
    private static final int DOWN = Emulator.DOWN;
    /**
     * Set by menu; each test reads it after a menu has been opened.
     */
    private Object state;

    /**
     * Opens a menu with a key, waits for mode 7 and checks actionType: 0 for the system menu, 1
     * for the character menu.
     */
    private void menu(int key, int step) throws Exception {
        state = emu.field("battleState");
        emu.tap(key);
        emu.waitFor("mode", 7, 3000);
        assertEquals(step, num(state, "actionType"));
    }

    private void press(int key) throws InterruptedException {
        emu.tap(key);
        frames(2);
    }

    /**
     * One row per save slot; index 0 holds the leader's level, or -1 when the slot is empty.
     */
    private int[][] slots() {
        return (int[][]) emu.field("archiveRecords");
    }

    @Test
    public void systemMenuEntriesDoTheirJobs() throws Exception {
        newGame();
        noSpawns();
        menu(LSK, 0);
        press(RSK);
        assertEquals("RSK returns to play", 3, num(emu.field("mode")));
        menu(LSK, 0);
        // FIRE on the first entry opens the slot list, seen as actionFlag 11.
        press(FIRE);
        assertEquals("save: the slot list", 11, num(state, "actionFlag"));
        press(RSK);
        assertEquals("its RSK goes back to play", 3, num(emu.field("mode")));
        menu(LSK, 0);
        press(DOWN);
        press(FIRE);
        assertEquals("settings", 1, num(state, "subScreen"));
        // The array is read once; the check after RIGHT relies on the game changing this same
        // array.
        byte[] volumes = (byte[]) emu.field("volumes");
        press(DOWN);
        // Records volumes[1] before RIGHT changes the setting DOWN moved to.
        int before = volumes[1];
        press(RIGHT);
        assertTrue("a setting changes", volumes[1] != before);
        press(RSK);
        assertEquals("back to the system menu", 0, num(state, "subScreen"));
        press(DOWN);
        press(FIRE);
        assertEquals("help", 2, num(state, "subScreen"));
        press(RIGHT);
        // Turning a help page shows as columns becoming 1.
        assertEquals("help pages turn", 1, num(emu.field("columns")));
        press(RSK);
        // Leaving help puts the cursor back on row 2, the help entry.
        assertEquals("back on the help entry", 2, num(state, "row"));
        press(DOWN);
        press(FIRE);
        // The next entry opens the shop, mode 17, with archive amount 0 as its list context.
        assertEquals("the shop", 17, num(emu.field("mode")));
        assertEquals("its list (context 0)", 0, num(emu.field("archive"), "amount"));
        press(RSK);
        assertEquals("back from the shop's list", 7, num(emu.field("mode")));
        press(DOWN);
        press(FIRE);
        // The last entry runs script 10 in mode 5, which ends on the title, mode 1.
        emu.waitFor(() -> num(emu.field("mode")) == 5 && num(emu.field("index")) == 10, 8000, "script 10");
        emu.waitFor("mode", 1, 30000);
    }

    @Test
    public void savingFillsEmptySlotsAsksBeforeOverwritingAndKeepsSlotFive() throws Exception {
        newGame();
        noSpawns();
        menu(LSK, 0);
        press(FIRE);
        // Slot 1 starts empty.
        assertEquals(-1, slots()[0][0]);
        // 3690 s is 1 h 1 min 30 s, which the record keeps as 1, 1, 30.
        Emulator.set(state, "fieldFrames", 46125); // 3690 s of play at 80 ms a frame
        press(FIRE);
        assertEquals("an empty slot is written at once: the leader's level, characters not in the party, "
                + "the play time 01:01:30", "[1, -1, -1, -1, 1, 1, 30]", Arrays.toString(slots()[0]));
        // The slot's record store, opened by name without creating it, holds five records after
        // the write.
        assertEquals("the slot's store holds the game", 5,
                MIDletBridge.getRecordStoreManager().openRecordStore("xxhjl0", false).getNumRecords());
        assertEquals("a message says so", 1, num(state, "visible"));
        press(FIRE);
        // Raising the level to 7 makes an overwrite visible in the slot's first value.
        Emulator.set(Emulator.field(hero, "stats"), "level", 7);
        press(FIRE);
        // An occupied slot pauses on a question before writing; the next FIRE confirms.
        assertEquals("an occupied slot asks first", 1, num(emu.field("paused")));
        assertEquals("nothing written yet", 1, slots()[0][0]);
        press(FIRE);
        assertEquals("overwritten", 7, slots()[0][0]);
        press(FIRE);
        // Four DOWNs from slot 1 select index 4, the fifth slot.
        for (int i = 0; i < 4; i++) press(DOWN);
        assertEquals(4, num(emu.canvas().getClass().getMethod("getSelectedIndex").invoke(emu.canvas())));
        press(FIRE);
        // The assertion message holds the on-screen text: FIRE on slot 5 raises a question with
        // confirmChoice 1 instead of saving, and RSK dismisses it without writing.
        assertEquals("系统存档，玩家无法存储。", 1, num(emu.field("confirmChoice")));
        assertEquals(1, num(emu.field("paused")));
        press(RSK);
        assertEquals(0, num(emu.field("paused")));
        assertEquals("slot 5 stays empty", -1, slots()[4][0]);
    }

    @Test
    public void continueLoadsASlotAlsoAfterARestart() throws Exception {
        throughTheDoor();
        Object stats = Emulator.field(hero, "stats");
        // Stages a place, experience, 3 of item 53 and one beaten boss, so each can be checked
        // after loading.
        place(hero, 420, 300, 1);
        Emulator.set(stats, "exp", 55);
        int[] bag = (int[]) Emulator.field(emu.field("battleState"), "items");
        bag[53] = 3;
        Emulator.set(emu.field("battleState"), "bossesBeaten", 1);
        menu(LSK, 0);
        press(FIRE);
        // Saves into slot 2 while on map 1.
        press(DOWN);
        press(FIRE);
        assertEquals(1, slots()[1][0]);
        press(FIRE);
        // FIRE clears the saved message and RSK closes the menu.
        press(RSK);
        walkOnto(70, 420, LEFT, 3); // back into the first area, where the old man stands
        noSpawns();
        menu(LSK, 0);
        press(FIRE);
        // The slot list scrolls, so the selected slot is topSlot plus slotRow; this stops on index
        // 2, slot 3, saved on map 0.
        tapUntil(DOWN, () -> num(emu.field("topSlot")) + num(emu.field("slotRow")) == 2, "slot 3");
        press(FIRE);
        assertEquals(1, slots()[2][0]);

        // Keeps the record stores so the rebooted emulator starts with the saved slots.
        Object saved = Emulator.stores();
        emu.shutdown();
        emu = Emulator.boot(saved, "game.jad");
        // As in newGame, mode 9 comes first and RSK leads on to the title.
        emu.waitFor("mode", 9, 30000);
        emu.tap(RSK);
        emu.waitFor("mode", 1, 30000);
        Object gs = emu.field("gameState");
        emu.waitFor(() -> num(gs, "selectedItem") == 0, 8000, "the carousel");
        // menuEntry 0 is continue, where newGame stops at 1.
        tapUntil(RIGHT, () -> num(gs, "menuEntry") == 0, "continue on the carousel");
        press(FIRE);
        // selectedItem 4 is the slot list.
        assertEquals("continue lists the slots", 4, num(gs, "selectedItem"));
        press(FIRE);
        // Slot 1 was never written, so choosing it pauses on an empty-slot notice.
        assertEquals("空存档！", 1, num(emu.field("paused")));
        press(RSK);
        // DOWN moves to slot 2, whose load runs script 9.
        press(DOWN);
        press(FIRE);
        emu.waitFor(() -> num(emu.field("mode")) == 5 && num(emu.field("index")) == 9, 5000, "loading script 9");
        emu.waitFor("mode", 3, 30000);
        // The reboot made new game objects, so actors and the leader are fetched again instead of
        // using the fields newGame set.
        Object actors = emu.field("actors");
        Object leader = Array.get(Emulator.field(actors, "mainUnits"), 0);
        assertEquals("the saved map", 1, num(emu.field("battle"), "mapNumber"));
        assertEquals("the saved place", 420, num(leader, "originX"));
        assertEquals(300, num(leader, "originZ"));
        assertEquals("experience", 55, num(Emulator.field(leader, "stats"), "exp"));
        assertEquals("the bag", 3, ((int[]) Emulator.field(emu.field("battleState"), "items"))[53]);
        assertEquals("progress", 1, num(emu.field("battleState"), "bossesBeaten"));
        // Key 1 still costs MP after loading.
        int mp = stat(leader, "curMp");
        emu.tap('1');
        assertTrue("key 1 casts", stat(leader, "curMp") < mp);

        // Map 1 has no people: back on the title, the slot saved on map 0, where the old man stands.
        menu(LSK, 0);
        // The fifth system menu entry leads back to the title.
        for (int i = 0; i < 4; i++) press(DOWN);
        press(FIRE);
        emu.waitFor("mode", 1, 30000);
        Object title = emu.field("gameState");
        emu.waitFor(() -> num(title, "selectedItem") == 0, 8000, "the carousel");
        tapUntil(RIGHT, () -> num(title, "menuEntry") == 0, "continue on the carousel");
        press(FIRE);
        tapUntil(DOWN, () -> num(emu.field("topSlot")) + num(emu.field("slotRow")) == 2, "slot 3");
        press(FIRE);
        // Waits for field play on map 0, where slot 3 was saved.
        emu.waitFor(() -> num(emu.field("mode")) == 3 && num(emu.field("battle"), "mapNumber") == 0, 30000, "the slot saved on map 0");
        Object man = ((Object[]) Emulator.field(emu.field("actors"), "npcs"))[0];
        assertEquals("the map's people stand on the field", 6, num(man, "spriteName"));
        assertEquals(1, num(man, "playMode"));
    }

    @Test
    public void characterMenuShowsAndChangesTheCharacter() throws Exception {
        newGame();
        noSpawns();
        Object stats = Emulator.field(hero, "stats");
        int[] bag = (int[]) Emulator.field(emu.field("battleState"), "items");
        // Two of item 53, used as a potion below.
        bag[53] = 2;
        // Casts with key 1 first so its cooldown is running for the rebind check.
        emu.tap('1');
        // Lowers HP to 100 so the potion's +100 shows as 200.
        setStat(hero, "curHp", 100);
        menu(RSK, 1);
        assertEquals("stats first", 0, num(state, "page"));
        // RIGHT turns to the next page and FIRE acts there: items, then equipment, then quick
        // keys, then talents.
        press(RIGHT);
        press(FIRE);
        assertEquals("a potion: +100 HP", 200, stat(hero, "curHp"));
        assertEquals(1, bag[53]);
        press(RIGHT);
        // Slot 0 of attackGrowth is the current value; the sword adds 5 to it.
        int attack = Array.getInt(Emulator.field(stats, "attackGrowth"), 0);
        press(FIRE);
        assertEquals("the sword comes off", attack - 5, Array.getInt(Emulator.field(stats, "attackGrowth"), 0));
        press(FIRE);
        assertEquals("and goes on again", attack, Array.getInt(Emulator.field(stats, "attackGrowth"), 0));
        press(RIGHT);
        // quickSkills holds a skill per key; -128 marks an empty key.
        byte[] keys = (byte[]) Emulator.field(stats, "quickSkills");
        int[] quickCooldowns = (int[]) Emulator.field(actors, "quickCooldowns");
        int resting = quickCooldowns[0];
        assertTrue("key 1 rests after its cast", resting > 0);
        press(FIRE);
        assertEquals("a rebind leaves the running cooldown", resting, quickCooldowns[0]);
        assertEquals("skill 1 moves to key 3", 1, keys[1]);
        assertEquals("leaving key 1 empty", -128, keys[0]);
        // With key 1 empty, its cost row reads 0.
        assertEquals("key 1 casts nothing now", 0, ((int[][]) Emulator.field(actors, "quickSkillCosts"))[0][0]);
        press(RIGHT);
        // One talent point is staged so FIRE can spend it.
        Emulator.set(stats, "talentPoints", 1);
        int hp = Array.getInt(Emulator.field(stats, "hp"), 0);
        press(FIRE);
        assertEquals("a talent point raises talent 0", 1, ((byte[]) Emulator.field(stats, "talentLevels"))[0]);
        assertEquals("which adds 20 HP", hp + 20, Array.getInt(Emulator.field(stats, "hp"), 0));
        assertEquals(0, num(stats, "talentPoints"));
        press(RSK);
        assertEquals("RSK returns to play", 3, num(emu.field("mode")));
    }
}
