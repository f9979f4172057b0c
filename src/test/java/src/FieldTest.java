/*
 * Drives the running game with key taps, touch events and reflection on the current Displayable,
 * then checks fields of the hero, the enemies, the fighter pool and the canvas. Each test starts a
 * new game and stages its case by placing fighters or writing HP, experience, timer or mode
 * fields, so it does not have to play its way there. Field names are looked up by string at run
 * time, so renaming a game field breaks these tests only when they run. Game classes belong to the
 * MIDlet's class loader, which is why PathFinder is loaded and called through that loader.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Field play (mode 3) after "new game": loading script 1 puts the hero on the first map, where he
 * walks, fights the enemies that come out, grows from their fall, falls himself, and meets the
 * boss. Everything runs through the real MIDlet; the tests move fighters or set HP by reflection
 * only to stage a situation quickly.
 */
public class FieldTest extends Play {
    @Test
    public void heroWalksWallsStopHimAndTheCameraFollows() throws Exception {
        newGame();
        noSpawns();
        assertEquals("the party's start", 100, num(hero, "originX"));
        assertEquals(240, num(hero, "originZ"));
        Object camera = emu.field("camera");
        hold(LEFT, 25);
        // From the start at x 100 he walks left until the first 24 px border cell stops him, so
        // his origin rests at 24, that cell's right edge, and the camera stays at its lowest
        // scroll of 0.
        assertEquals("the border wall (cells of 24 px) stops him", 24, num(hero, "originX"));
        assertEquals(0, num(camera, "cameraX"));
        // The number keys '6' and '8' are tried as well as the arrow keys, so both ways of walking
        // are covered.
        hold('6', 30);
        int x = num(hero, "originX");
        assertTrue("6 walks right, got " + x, x > 150);
        assertTrue("the camera follows", num(camera, "cameraX") > 0);
        assertEquals("facing right", 1, num(hero, "facing"));
        // A wall block spans cells 10-11 of rows 4-7 (x 240-287, z 96-191): walking up into it stops below it.
        place(hero, 260, 240, 1);
        hold(UP, 20);
        // The block's rows 4-7 end at z 8 * 24 - 1 = 191, so the first free position below it is
        // 192.
        assertEquals("the block's lower edge stops him", 192, num(hero, "originZ"));
        hold('8', 10);
        assertTrue("8 walks down", num(hero, "originZ") > 192);
        // The fighters' way round walls (grid [row][column], 24 px cells): 7 steps, not 9.
        String[] rows = { ".....", "..#..", "....#", "#.###", "....." };
        // '#' becomes 1 (blocked) and '.' becomes 0 (free), indexed as [row][column].
        byte[][] grid = new byte[5][5];
        for (int r = 0; r < 5; r++) {
            for (int c = 0; c < 5; c++) grid[r][c] = (byte) (rows[r].charAt(c) == '#' ? 1 : 0);
        }
        Object finder = Class.forName("src.PathFinder", true, emu.midlet.getClass().getClassLoader()).newInstance();
        finder.getClass().getMethod("setMap", byte[][].class, int.class, int.class).invoke(finder, grid, 5, 5);
        // Both points are given in pixels, each a whole multiple of the 24 px cell, and the answer
        // is checked only by how many points the path has.
        int[][] path = (int[][]) finder.getClass().getMethod("findPath", int.class, int.class, int.class, int.class)
                .invoke(finder, 2 * 24, 0, 3 * 24, 4 * 24);
        assertEquals("the shortest way round", 7, path.length);
    }

    @Test
    public void enemiesComeToTheHeroAndAttack() throws Exception {
        newGame();
        int hp = stat(hero, "curHp");
        Object enemy = enemy(4, 15000);
        int far = Math.abs(num(enemy, "originX") - num(hero, "originX"));
        // The party starts at (100, 240), so an enemy must come out at least 100 px away from that
        // point along x or along z.
        assertTrue("an enemy comes out away from the hero, " + far, far >= 100 || Math.abs(num(enemy, "originZ") - 240) >= 100);
        int level = num(Emulator.field(enemy, "stats"), "level");
        assertTrue("at a level of region 1's range, 1-2: " + level, level >= 1 && level <= 2);
        // The AI rolls its moves, so the first blow comes after some 120 to 260 frames (about
        // 80 ms each), and on a busy machine later still.
        emu.waitFor(() -> stat(hero, "curHp") < hp, 90000, "the hero to be hit");
        // 1000 is larger than any gap on the map, so it only shrinks when some enemy with playMode
        // 1 is standing nearby.
        int near = 1000;
        for (Object e : enemies()) {
            if (num(e, "playMode") == 1) near = Math.min(near, Math.abs(num(e, "originX") - num(hero, "originX")));
        }
        assertTrue("an enemy came within reach, " + near, near < 80);
        boolean number = false;
        // Only a popup that is still showing (framesLeft above 0) and of kind 1, a damage number,
        // counts.
        for (Object popup : (Object[]) Emulator.field(hero, "popups")) {
            number |= num(popup, "framesLeft") > 0 && num(popup, "kind") == 1;
        }
        assertTrue("a damage number pops up over the hero", number);
        // A summoned helper's time (lifeTimer) running out ends in its defeat and removal.
        Emulator.set(enemy, "lifeTimer", 1);
        emu.waitFor(() -> num(enemy, "playMode") == 0, 8000, "the helper whose time is up to leave");
    }

    @Test
    public void fireAttacksAndQuickSkillsSpendStaminaAndRest() throws Exception {
        newGame();
        Object enemy = enemy(4, 15000);
        noSpawns();
        standInFront(enemy);
        int enemyHp = stat(enemy, "curHp");
        emu.tap(FIRE);
        // seqIndex 7 is the hero's attack sequence; 17 and 18 below are the sequences of quick
        // skills 0 and 1.
        assertEquals("FIRE starts the attack animation", 7, num(hero, "seqIndex"));
        emu.waitFor(() -> stat(enemy, "curHp") < enemyHp, 3000, "the blow to land");
        Emulator.set(enemy, "playMode", 0); // nobody hits back while the skills are tried

        // Each row belongs to one quick skill; column 1 is the stamina it costs, as the curMp
        // checks below use it.
        int[][] costs = (int[][]) Emulator.field(actors, "quickSkillCosts");
        int[] quickCooldowns = (int[]) Emulator.field(actors, "quickCooldowns");
        frames(12);
        int mp = stat(hero, "curMp");
        emu.tap('1');
        assertEquals("1 casts quick skill 0", 17, num(hero, "seqIndex"));
        assertEquals("its stamina is spent", mp - costs[0][1], stat(hero, "curMp"));
        assertTrue("and it rests", quickCooldowns[0] > 0);
        frames(12);
        emu.tap('1');
        // While quickCooldowns[0] is above 0 the second tap casts nothing, so curMp stays at its
        // value after the first cast.
        assertEquals("resting: nothing is cast again", mp - costs[0][1], stat(hero, "curMp"));

        emu.tap('3');
        assertEquals("3 casts quick skill 1", 18, num(hero, "seqIndex"));
        assertEquals(mp - costs[0][1] - costs[1][1], stat(hero, "curMp"));
        emu.waitFor(() -> {
            // The ball counts as thrown once any entry of the structures pool is active (playMode
            // 1).
            for (Object s : (Object[]) Emulator.field(actors, "structures")) {
                if (num(s, "playMode") == 1) return true;
            }
            return false;
        }, 3000, "the thrown ball");

        emu.waitFor(() -> quickCooldowns[0] == 0 && num(hero, "actionState") == 0, 15000, "skill 0 to rest");
        // One point below the cost, say 9 for a cost of 10, must refuse the cast: no action
        // starts, curMp keeps 9 and no cooldown begins.
        setStat(hero, "curMp", costs[0][1] - 1);
        emu.tap('1');
        assertEquals("without enough stamina nothing is cast", 0, num(hero, "actionState"));
        assertEquals(costs[0][1] - 1, stat(hero, "curMp"));
        assertEquals(0, quickCooldowns[0]);
        // displayMp is the shown value, which catches up with curMp over a few frames instead of
        // jumping to it.
        emu.waitFor(() -> num(hero, "displayMp") == stat(hero, "curMp"), 3000, "the shown stamina to come down");
    }

    @Test
    public void aFallenEnemyGivesExperienceLevelsAndDrops() throws Exception {
        newGame();
        Object enemy = enemy(4, 15000);
        noSpawns();
        Object stats = Emulator.field(hero, "stats");
        int next = num(stats, "nextLevelExp");
        // Starting 10 below the threshold, the enemy's 40 experience gives next - 10 + 40 = next +
        // 30, so one level is reached and 30 carries over.
        Emulator.set(stats, "exp", next - 10);
        int maxHp = Array.getInt(Emulator.field(stats, "hp"), 0);
        ((byte[][]) Emulator.field(actors, "dropLists"))[1][1] = 100; // this enemy's first drop always falls
        int[] bag = (int[]) Emulator.field(emu.field("battleState"), "items");
        java.util.Arrays.fill((byte[]) emu.field("volumes"), 1, 5, (byte) 0); // no potion is used up by itself
        // Slot 53 of the bag is the potion count that this enemy's first drop adds to.
        int potions = bag[53];
        standInFront(enemy);
        // With 1 HP left, the first blow that lands fells the enemy.
        setStat(enemy, "curHp", 1);
        emu.tap(FIRE);
        emu.waitFor(() -> num(enemy, "playMode") == 0, 8000, "the enemy to fall and be removed");
        assertEquals("level up past the threshold", 2, num(stats, "level"));
        assertEquals("40 experience, 30 carried over", 30, num(stats, "exp"));
        assertEquals("a level gained grants a talent point", 1, num(stats, "talentPoints"));
        assertTrue("the level's growth", Array.getInt(Emulator.field(stats, "hp"), 0) > maxHp);
        assertEquals("the drop is in the bag", potions + 1, bag[53]);
    }

    @Test
    public void aFallenHeroStartsTheMapAgain() throws Exception {
        newGame();
        Object enemy = enemy(4, 15000);
        place(hero, 300, 240, 1);
        // At 1 HP the hero falls to the first blow the enemy lands on him.
        setStat(hero, "curHp", 1);
        standInFront(enemy);
        // Hurt, and with its home far off, so it is still out when the restart comes and only
        // the restart's clearing takes it off.
        setStat(enemy, "curHp", stat(enemy, "hp") / 2);
        Emulator.set(enemy, "lockX", 900);
        emu.waitFor(() -> stat(hero, "curHp") == 0, 60000, "the last blow");
        emu.waitFor(() -> num(actors, "battleOver") == 1, 8000, "the party to fall");
        assertEquals("the defeat removed him", 0, num(hero, "playMode"));
        // Mode 17 is the shop that offers a revive (item 1, amount 1) after the whole party has
        // fallen; the right soft key takes the offer.
        emu.waitFor("mode", 17, 3000);
        Object shop = emu.field("archive");
        assertEquals("the shop offers the revive", 1, num(shop, "itemIndex"));
        assertEquals(1, num(shop, "amount"));
        emu.tap(RSK);
        emu.waitFor("mode", 3, 3000);
        // canEnter goes to 1 while the map is set up again and back to 0 after the fade in, so
        // both waits are needed before play resumes.
        emu.waitFor(() -> num(emu.field("canEnter")) == 1, 8000, "the map to restart");
        emu.waitFor(() -> num(emu.field("canEnter")) == 0, 8000, "the fade back in");
        assertEquals(3, num(emu.field("mode")));
        assertEquals("back on his feet", 1, num(hero, "playMode"));
        assertEquals("with full HP", stat(hero, "hp"), stat(hero, "curHp"));
        assertEquals("at the start", 100, num(hero, "originX"));
        assertFalse(num(actors, "battleOver") == 1);
        for (Object e : enemies()) {
            // A surviving enemy from before the restart would still be hurt, so every enemy must
            // be removed or be a new one at full HP.
            assertTrue("the enemies are gone or new", num(e, "playMode") == 0 || stat(e, "curHp") == stat(e, "hp"));
        }
    }

    @Test
    public void theBossFallsWithAFlash() throws Exception {
        newGame();
        noSpawns();
        place(hero, 700, 240, 1);
        Object boss = enemy(5, 15000);
        int[] bag = (int[]) Emulator.field(emu.field("battleState"), "items");
        java.util.Arrays.fill((byte[]) emu.field("volumes"), 1, 5, (byte) 0); // no potion is used up by itself
        standInFront(boss);
        setStat(boss, "curHp", 1);
        emu.tap(FIRE);
        // Mode 16 is the flash shown when the boss falls; frameCount is read at its start to time
        // how long it lasts.
        emu.waitFor("mode", 16, 5000);
        int start = num(emu.field("frameCount"));
        emu.waitFor("mode", 3, 5000);
        assertEquals("17 flash frames", 17, num(emu.field("blinkTimer")));
        int took = num(emu.field("frameCount")) - start;
        // The 20 ms polling may notice the switch to and from mode 16 up to about a frame late,
        // hence the margin of two frames either side of 17.
        assertTrue("about 17 frames, " + took, took >= 15 && took <= 19);
        emu.waitFor(() -> num(boss, "playMode") == 0, 8000, "the boss to be removed");
        // Slot 54 of the bag holds the boss's drop.
        assertEquals("the boss's drop", 1, bag[54]);
        frames(5);
        assertEquals("play goes on", 3, num(emu.field("mode")));
    }

    @Test
    public void touchSendsTheSoftKeysAndTheIconKeys() throws Exception {
        newGame();
        noSpawns();
        DisplayAccess display = MIDletBridge.getMIDletAccess(emu.midlet).getDisplayAccess();
        // Each entry is a touch point {x, y} on the bottom strip and the pressedKeys bit it should
        // set; the last entry, at x 10, is the left soft key.
        int[][] icons = { { 40, 300, 2 }, { 70, 300, 8 }, { 100, 300, 128 }, { 130, 300, 512 }, { 160, 300, 2048 },
                { 190, 300, 1024 }, { 220, 300, 131072 }, { 10, 300, 65536 } };
        int mp = stat(hero, "curMp");
        frames(2); // the touch set of mode 3 follows one frame after it
        for (int[] icon : icons) {
            display.pointerPressed(icon[0], icon[1]);
            frames(2);
            // pressedKeys is read while the finger is still down, since releasing clears the bit.
            int held = num(emu.staticField("src.KeyState", "pressedKeys"));
            display.pointerReleased(icon[0], icon[1]);
            assertEquals("touch at " + icon[0] + "," + icon[1], icon[2], held);
            // Bit 2 is the first icon, which should act like key '1' and cast quick skill 0.
            if (icon[2] == 2) {
                assertEquals("icon 1 casts quick skill 0", 17, num(hero, "seqIndex"));
                assertTrue(stat(hero, "curMp") < mp);
            }
            if (icon[2] == 131072) {
                assertEquals("RSK opens the character menu", 7, num(emu.field("mode")));
                assertEquals(1, num(emu.field("battleState"), "actionType"));
                // The right soft key has opened the menu, so mode is set back to 3 so that the
                // icons after it still act on field play.
                Emulator.set(emu.canvas(), "mode", 3);
            }
            frames(2);
        }
        // The left soft key comes last in the loop, so the menu it opens is still showing here,
        // with actionType 0 in place of the right soft key's 1.
        assertEquals("LSK opens the system menu", 7, num(emu.field("mode")));
        assertEquals(0, num(emu.field("battleState"), "actionType"));
    }
}
