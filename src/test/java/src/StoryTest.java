/*
 * Drives story and shop scenarios through the running game, reading and writing its private fields
 * by name to set up each case and check the result. The first three tests start a new game with
 * spawns off; the last starts from the world map. Each test feeds keys and waits on the game's
 * mode field: 3 is play, 6 is dialogue, 7 the system menu, 11 a result screen and 17 the shop.
 * Each key helper waits two frames, so the game loop has handled the key before any field is read.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

/**
 * The story and the shop: someone on the first map talks (mode 6), a place shows a result screen
 * (mode 11), the SMS shop (mode 17) opens from the system menu, and the unlock check ends the
 * trial at the second region. The billing stand-in always answers unpaid.
 */
public class StoryTest extends Play {
    private static final int DOWN = Emulator.DOWN;

    /**
     * Taps the key, then waits two frames so the next field read sees the key's effect.
     */
    private void press(int key) throws InterruptedException {
        emu.tap(key);
        frames(2);
    }

    /** A key pressed and let go at once: the game still sees it on its next frame, and no repeat follows. */
    private void click(int key) throws InterruptedException {
        // Both happen before any frame runs, so the game can only see the press if it remembers it
        // past the release.
        emu.press(key);
        emu.release(key);
        frames(2);
    }

    /**
     * Takes Object so a reflected field can be passed without a cast; drops each $ plus one digit,
     * so {"$1ab", "c"} gives "abc".
     */
    private static String text(Object lines) {
        return String.join("", (String[]) lines).replaceAll("\\$\\d", "");
    }

    @Test
    public void facingSomeoneWithFireShowsTheirWordsPageByPage() throws Exception {
        newGame();
        noSpawns();
        String[] table = (String[]) Emulator.field(battle, "stringTable");
        for (int i = 0; i < table.length; i++) {
            // The null check is needed because some slots of the table hold no string.
            if (table[i] != null && table[i].startsWith("老村长：少侠")) table[i] += "|"; // an empty line after his first words
        }
        // The spot faces the speaker, so FIRE starts a talk; the actionState check below confirms
        // that no attack began.
        place(hero, 120, 160, 1);
        press(FIRE);
        emu.waitFor("mode", 6, 3000);
        Object state = emu.field("battleState");
        assertEquals("talking, not attacking", 0, num(hero, "actionState"));
        String[] lines = (String[]) Emulator.field(state, "menuLabels");
        assertTrue(text(lines).startsWith("老村长：少侠，村外山林里有山贼出没。"));
        assertTrue("the empty line is kept", java.util.Arrays.stream(lines).anyMatch(l -> l.matches("\\$\\d")));
        // FIRE does different things mid-reveal and on a full page, so this first waits for
        // lineIndex to reach charCount.
        emu.waitFor(() -> num(state, "lineIndex") == num(state, "charCount"), 8000, "the page to be shown");
        click(FIRE);
        // A full first page plus FIRE moves pageStart from 0 to 3, so this page held three lines.
        assertEquals("FIRE pages on", 3, num(state, "pageStart"));
        assertTrue("the new page is revealed letter by letter", num(state, "lineIndex") < num(state, "charCount"));
        click(FIRE);
        assertEquals("FIRE shows the rest of the page", num(state, "charCount"), num(state, "lineIndex"));
        // At most six more clicks, stopping once mode leaves 6, so a dialogue that never ends
        // fails the asserts instead of hanging.
        for (int i = 0; i < 6 && num(emu.field("mode")) == 6; i++) click(FIRE);
        // pageStart beyond the last line index shows the dialogue ended by running out of pages.
        assertTrue("past the last page, at " + num(state, "pageStart"), num(state, "pageStart") > lines.length - 1);
        assertEquals("the last page returns to play", 3, num(emu.field("mode")));
    }

    @Test
    public void aPlaceShowsAResultScreenThatZeroSkipsAndLeaves() throws Exception {
        newGame();
        noSpawns();
        place(hero, 560, 300, 1);
        hold(RIGHT, 8);
        emu.waitFor("mode", 11, 3000);
        Object state = emu.field("battleState");
        assertEquals("林中石碑", ((String[]) Emulator.field(state, "actionLabels"))[0]);
        // fxLevel counts the revealed lines up to 4.
        assertTrue("its lines come one by one", num(state, "fxLevel") < 4);
        press('0');
        // The first '0' only finishes the animation: timer becomes -1 and fxLevel 4, while mode
        // stays 11.
        assertEquals("0 skips the animation", -1, num(state, "timer"));
        assertEquals(4, num(state, "fxLevel"));
        assertEquals(11, num(emu.field("mode")));
        press('0');
        assertEquals("and 0 returns", 3, num(emu.field("mode")));
        // Stepping off the spot and back must leave mode at 3.
        hold(LEFT, 4);
        hold(RIGHT, 6);
        assertEquals("once a visit", 3, num(emu.field("mode")));
    }

    @Test
    public void theShopListSendsAndFailsUnpaid() throws Exception {
        newGame();
        noSpawns();
        emu.tap(LSK);
        emu.waitFor("mode", 7, 3000);
        // Three DOWNs from the top select the fourth menu entry, which FIRE opens as the shop.
        for (int i = 0; i < 3; i++) press(DOWN);
        press(FIRE);
        assertEquals("高级商城", 17, num(emu.field("mode")));
        Object shop = emu.field("archive");
        // The list holds item codes 2 and 3; LSK on index 0 opens code 2, as the itemIndex check
        // shows.
        assertEquals("[2, 3]", java.util.Arrays.toString((byte[]) Emulator.field(shop, "menuOptions")));
        press(DOWN);
        assertEquals(1, num(shop, "selectedIndex"));
        press(UP);
        assertEquals(0, num(shop, "selectedIndex"));
        press(LSK);
        assertEquals("购买气量's pages", 1, num(shop, "pageMode"));
        assertEquals(2, num(shop, "itemIndex"));
        // Taps LSK until busy reads 1, the sign that a send has started.
        tapUntil(LSK, () -> num(shop, "busy") == 1, "the send");
        // Stage 3 follows the billing listener's unpaid answer.
        emu.waitFor(() -> num(shop, "stage") == 3, 5000, "the send to fail");
        assertEquals("发送失败。", text(Emulator.field(shop, "information")).replace("$1", ""));
        // Slot 79 of statValues must stay 0 after the failed send.
        assertEquals("nothing granted", 0, ((int[]) Emulator.field(emu.field("battleState"), "statValues"))[79]);
        press(RSK);
        press(RSK);
        assertEquals("back to the list", 0, num(shop, "pageMode"));
        press(DOWN);
        Object players = Emulator.field(actors, "players");
        // Uses java.lang.reflect.Array because the players array's element type is not visible
        // here; every player is set to level 100.
        for (int i = 0; i < Array.getLength(players); i++) Emulator.set(Array.get(players, i), "level", 100);
        press(LSK);
        // Stops on either answer: a visible message or the shop leaving page mode 1.
        tapUntil(LSK, () -> num(emu.field("battleState"), "visible") == 1 || num(shop, "pageMode") != 1, "the shop's answer");
        assertEquals("所有角色已满级，无法继续升级。", text(Emulator.field(emu.field("battleState"), "message")));
        // busy stays 0, so the refusal came without any send.
        assertEquals(0, num(shop, "busy"));
        // FIRE dismisses the message; the two RSKs leave the item page and then the list.
        press(FIRE);
        press(RSK);
        press(RSK);
        assertEquals("RSK backs out to the menu", 7, num(emu.field("mode")));
    }

    @Test
    public void theTrialEndsAtTheSecondRegion() throws Exception {
        toWorldMap();
        press(RIGHT);
        assertEquals("the cursor on the second region", 1, num(battle, "cursor"));
        press(FIRE);
        // The long wait covers moving to the second region before the unlock offer opens the shop.
        emu.waitFor("mode", 17, 40000);
        Object shop = emu.field("archive");
        assertEquals("开启英雄之路 is offered", 0, num(shop, "itemIndex"));
        assertEquals(2, num(shop, "amount"));
        assertEquals(2, num(battle, "mapNumber"));
        press(RSK);
        // Declining runs script row 10 of mode 5 before the title screen, mode 1.
        emu.waitFor(() -> num(emu.field("mode")) == 5 && num(emu.field("index")) == 10, 8000, "the way to the title");
        emu.waitFor("mode", 1, 30000);
    }
}
