/*
 * Boots the game from its JAD in MicroEmulator for each test and drives the title front end with
 * key taps, touches and a pause call, reading state by reflection. The helpers form a chain: boot
 * answers the music prompt and waits for mode 1, and title also waits for the carousel. keys, open
 * and touch each act, wait two frames of frameCount and then check a field. A static listener
 * copies each URL the game asks the device to open into a shared list, which boot empties and
 * nextUrl drains. The @After hook shuts down any emulator still running.
 */
package src;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * The title front end driven through the real MIDlet: music
 * prompt, loading, intro, carousel and its sub-pages (gameState.selectedItem), pause and touch.
 */
public class TitleTest {
    /** Headless MicroEmulator answers platformRequest with this info message. */
    private static final String URL_MSG = "MIDlet requests that the device handle the following URL: ";
    /**
     * Synchronized because the static listener fills it and nextUrl empties it. The listener is
     * registered once per class load, so entries would carry across tests if boot did not clear
     * the list.
     */
    private static final List<String> urls = Collections.synchronizedList(new ArrayList<String>());
    static {
        Message.addListener((level, title, msg, e) -> {
            // Keeps only the text after the prefix, trimmed, so the list holds bare URLs.
            if (msg != null && msg.startsWith(URL_MSG)) urls.add(msg.substring(URL_MSG.length()).trim());
        });
    }
    /** Carousel rows (gameState.menuEntry). */
    private static final int CONTINUE = 0, NEW_GAME = 1, SETTINGS = 2, HELP = 3, ABOUT = 4, MORE = 5, EXIT = 6;
    private static final int UP = Emulator.UP, DOWN = Emulator.DOWN, LEFT = Emulator.LEFT, RIGHT = Emulator.RIGHT,
            FIRE = Emulator.FIRE, LSK = Emulator.SOFT1, RSK = Emulator.SOFT2;
    /**
     * The names are padded with spaces, so contains(" ready ") matches only whole names; "read"
     * would not match.
     */
    private static final String GS = " selectedItem menuEntry introFrames ready promoPage ";
    private Emulator emu;

    @After
    public void shutdown() {
        // Exit tests end the MIDlet themselves, so shutdown is called only if it is still running.
        if (emu != null && emu.running()) emu.shutdown();
    }

    /** Boots, answers the music prompt, and returns the mode/script-row pairs seen until mode 1. */
    private List<String> boot(int answer, String... jad) throws Exception {
        // Clearing keeps URLs from an earlier test from satisfying nextUrl.
        urls.clear();
        emu = Emulator.boot("game.jad", jad);
        emu.waitFor("mode", 9, 30000);
        // RSK answers "no" and LSK "yes"; the settings test shows volume 0 and 50 for these
        // answers.
        emu.tap(answer);
        List<String> seen = new ArrayList<>();
        emu.waitFor(() -> {
            // Each poll records the current mode/index pair once, in first-seen order, until mode
            // reads 1.
            String s = emu.field("mode") + "/" + emu.field("index");
            if (!seen.contains(s)) seen.add(s);
            return get("mode") == 1;
        }, 30000, "mode 1");
        return seen;
    }

    /** Boots to the carousel, letting the intro run out by itself after 30 paints. */
    private void title(String... jad) throws Exception {
        boot(RSK, jad);
        until("selectedItem", 0);
        // No key was pressed, so the intro ends after exactly 30 paints.
        assertEquals("intro paints", 30, get("introFrames"));
        frames(2); // the touch set follows the page one frame later
    }

    /** A number or flag of gameState (the names listed in GS), else of the canvas; "volumes1" is volumes[1]. */
    private int get(String name) {
        // charAt(7) is the digit after "volumes", so "volumes3" reads volumes[3]; only indices 0
        // to 9 can be named.
        if (name.startsWith("volumes")) return volumes()[name.charAt(7) - '0'];
        Object v = GS.contains(" " + name + " ") ? Emulator.field(emu.field("gameState"), name) : emu.field(name);
        // Flags read as 1 or 0, so until and keys can compare every value as an int.
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    private void until(String name, int value) throws InterruptedException {
        emu.waitFor(() -> get(name) == value, 5000, name + " == " + value);
    }

    /** Waits until the game loop has run n more frames. */
    private void frames(int n) throws InterruptedException {
        // The count is relative to frameCount at the call, not absolute.
        int start = get("frameCount");
        emu.waitFor(() -> get("frameCount") - start >= n, 5000, n + " frames");
    }

    /** Pairs of (key, value of name after it), each checked once the key has been handled. */
    private void keys(String name, int... keyThenValue) throws InterruptedException {
        for (int i = 0; i < keyThenValue.length; i += 2) {
            emu.tap(keyThenValue[i]);
            frames(2);
            assertEquals(name + " after key " + keyThenValue[i] + " (step " + i / 2 + ")", keyThenValue[i + 1], get(name));
        }
    }

    /** Moves the carousel to row with RIGHT, confirms it and, for page >= 0, waits for that sub-page. */
    private void open(int row, int page) throws InterruptedException {
        while (get("menuEntry") != row) {
            // Each RIGHT must advance menuEntry by one modulo 7, so from EXIT (6) it wraps to
            // CONTINUE (0).
            keys("menuEntry", RIGHT, (get("menuEntry") + 1) % 7);
        }
        emu.tap(FIRE);
        // A page of -1 is used for rows that open no sub-page, such as exit and more games.
        if (page >= 0) until("selectedItem", page);
    }

    private byte[] volumes() { return (byte[]) emu.field("volumes"); }

    private String nextUrl() throws InterruptedException {
        emu.waitFor(() -> !urls.isEmpty(), 5000, "a platformRequest");
        // Takes the oldest URL, so repeated calls match requests in order.
        return urls.remove(0);
    }

    private void assertEnds(String why) throws InterruptedException {
        // Polls every 20 ms for up to 5 s, then asserts the emulator stopped.
        long end = System.currentTimeMillis() + 5000;
        while (emu.running() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertFalse(why, emu.running());
    }

    private DisplayAccess display() { return MIDletBridge.getMIDletAccess(emu.midlet).getDisplayAccess(); }

    /** A tap at (x, y), or a swipe to a second point, then name is expected to read value. */
    private void touch(String name, int value, int x, int y, int... to) throws InterruptedException {
        display().pointerPressed(x, y);
        // x and y are reassigned, so the release and the failure message use the end point of the
        // swipe.
        if (to.length == 2) display().pointerDragged(x = to[0], y = to[1]);
        Thread.sleep(150);
        // The pointer is held 150 ms before the release.
        display().pointerReleased(x, y);
        frames(2);
        assertEquals(name + " after touch at " + x + "," + y, value, get(name));
    }

    private static String text(String[] lines) { return String.join("", lines).replaceAll("\\$\\d", ""); }

    @Test
    public void promptLoadingIntroAndCarousel() throws Exception {
        List<String> seen = boot(RSK);
        // boot records only the pairs present at a poll, so this checks that row 0 of mode 5 was
        // seen.
        assertTrue("loading script 0 (mode 5, row 0) before the title, saw " + seen, seen.contains("5/0"));
        assertEquals("intro page", 5, get("selectedItem"));
        emu.tap(RIGHT);
        until("selectedItem", 0);
        assertTrue("a key skips the 30-paint intro", get("introFrames") < 30);
        // The key that skipped the intro did not move the carousel.
        assertEquals("the skipping key does not move; new game preselected with no save", NEW_GAME, get("menuEntry"));
        assertArrayEquals("continue, new game, settings, help, about, more games, exit",
                new byte[] {0, 1, 2, 3, 4, 10, 5}, (byte[]) Emulator.field(emu.field("gameState"), "itemOrder"));
        // '4' acts as LEFT and '6' as RIGHT; LEFT from CONTINUE wraps to EXIT.
        keys("menuEntry", LEFT, CONTINUE, LEFT, EXIT, RIGHT, CONTINUE, '4', EXIT, '6', CONTINUE, '6', NEW_GAME);
    }

    @Test
    public void settingsStepClampSaveAndReload() throws Exception {
        title();
        open(SETTINGS, 1);
        assertArrayEquals("music prompt 'no' gives volume 0, others default", new byte[] {0, 50, 50, 50, 50}, volumes());
        // Volume: steps of 10 within 0..100; the other rows within 0..90.
        keys("volumes0", LEFT, 0, '6', 10, RIGHT, 20, '6', 30, RIGHT, 40, RIGHT, 50, RIGHT, 60, RIGHT, 70, RIGHT, 80,
                RIGHT, 90, RIGHT, 100, RIGHT, 100);
        keys("menuIndex", DOWN, 1);
        keys("volumes1", RIGHT, 60, RIGHT, 70, '6', 80, RIGHT, 90, RIGHT, 90);
        // '8' acts as DOWN and '2' as UP.
        keys("menuIndex", '8', 2);
        keys("volumes2", LEFT, 40, '4', 30, LEFT, 20, LEFT, 10, LEFT, 0, LEFT, 0);
        // UP from row 0 wraps to 4 and DOWN from 4 to 0. LEFT and RIGHT keep the row but change
        // its value: RIGHT takes row 4 from 50 to 60 and LEFT takes row 3 from 50 to 40, which
        // gives expected below.
        keys("menuIndex", UP, 1, '2', 0, UP, 4, RIGHT, 4, DOWN, 0, UP, 4, UP, 3, LEFT, 3);
        byte[] expected = {100, 90, 0, 40, 60};
        assertArrayEquals(expected, volumes());
        keys("selectedItem", RSK, 0);
        assertArrayEquals("RSK writes record 1 of xxhjlsystem", expected,
                MIDletBridge.getRecordStoreManager().openRecordStore("xxhjlsystem", false).getRecord(1));

        // Restart on the first run's stores: the game loads its settings as it starts.
        Object saved = Emulator.stores();
        emu.shutdown();
        // Restarts on the saved record stores, then answers "yes" with LSK.
        emu = Emulator.boot(saved, "game.jad");
        emu.waitFor("mode", 9, 30000);
        emu.tap(LSK);
        emu.waitFor("mode", 1, 30000);
        until("selectedItem", 0);
        open(SETTINGS, 1);
        assertArrayEquals("rows 1-4 show the saved values", Arrays.copyOfRange(expected, 1, 5), Arrays.copyOfRange(volumes(), 1, 5));
        // The music prompt sets the volume at every launch: "yes" gives 50.
        assertEquals("the volume row shows the prompt's answer", 50, volumes()[0]);
    }

    @Test
    public void helpPagesScrollTurnAndBack() throws Exception {
        title();
        open(HELP, 2);
        String[][] pages = (String[][]) emu.field("dialogLines");
        assertEquals("three pages (counter n/3)", 3, pages.length);
        // options indexed by columns is the current page's title.
        assertEquals("游戏操作", ((String[]) emu.field("options"))[get("columns")]);
        // LEFT from page 0 wraps to 2, RIGHT from 2 wraps to 0, and '6' steps forward.
        keys("columns", LEFT, 2, RIGHT, 0, '6', 1);
        // Scrolling needs a page longer than the 11-line view (the real pages have 4, 11 and 4
        // lines), so page 2 gets four more lines: the view can start at lines 0..4.
        String[] longer = Arrays.copyOf(pages[1], pages[1].length + 4);
        Arrays.fill(longer, pages[1].length, longer.length, "$9-");
        pages[1] = longer;
        // The 11-line page plus 4 gives 15 lines, so last = 15 - 11 = 4. DOWN stops at 4; UP and
        // '2' go back to 3 and 2.
        int last = longer.length - 11;
        keys("frameIndex", DOWN, 1, '8', 2, DOWN, 3, DOWN, last, DOWN, last, UP, last - 1, '2', last - 2);
        // '4' turns back from page 1 to page 0.
        keys("columns", '4', 0);
        assertEquals("a page turn starts at the top", 0, get("frameIndex"));
        keys("frameIndex", UP, 0);
        keys("selectedItem", RSK, 0);
        assertEquals(HELP, get("menuEntry"));
    }

    @Test
    public void aboutPageAndBack() throws Exception {
        title();
        open(ABOUT, 3);
        String[][] pages = (String[][]) emu.field("dialogLines");
        assertEquals("one page", 1, pages.length);
        assertTrue(text(pages[0]).contains("游戏名"));
        keys("selectedItem", RSK, 0);
        assertEquals(ABOUT, get("menuEntry"));
    }

    @Test
    public void exitPromptCloseAndConfirm() throws Exception {
        title();
        open(EXIT, -1);
        // ready turns 1 once the exit prompt is showing.
        until("ready", 1);
        assertEquals("是否退出游戏？", text((String[]) Emulator.field(emu.field("gameState"), "labels")));
        // LEFT while the prompt is open leaves menuEntry at EXIT.
        keys("menuEntry", LEFT, EXIT);
        keys("ready", RSK, 0);
        assertEquals("RSK closes the prompt without opening the promo page", 0, get("selectedItem"));
        keys("ready", FIRE, 1);
        // Pressed without a release; the MIDlet must end within 5 s.
        emu.press(FIRE);
        assertEnds("confirm ends the MIDlet");
    }

    @Test
    public void moreGamesOpensTheJadUrl() throws Exception {
        title("Sms-MoreGamesUrl: http://example.com/more-games");
        open(MORE, -1);
        assertEquals("http://example.com/more-games", nextUrl());
        assertEquals(0, get("selectedItem"));
    }

    @Test
    public void recommendedGamesRotateChooseDownloadAndBack() throws Exception {
        title();
        // RSK on the carousel opens page 6, the rotating promo pages.
        keys("selectedItem", RSK, 6);
        int first = get("promoPage");
        // Waiting alone advances promoPage, wrapping over three pages.
        until("promoPage", (first + 1) % 3);
        // '1' picks page 0 directly; LEFT wraps 0 to 2, RIGHT 2 to 0, '6' goes to 1 and '4' back
        // to 0.
        keys("promoPage", '1', 0, LEFT, 2, RIGHT, 0, '6', 1, '4', 0);
        // FIRE, '5' and LSK each request the current page's URL: page 0 gives tj1, 1 gives tj2 and
        // 2 gives tj3.
        emu.tap(FIRE);
        assertEquals("http://localhost/tj1", nextUrl());
        keys("promoPage", '2', 1);
        emu.tap('5');
        assertEquals("http://localhost/tj2", nextUrl());
        keys("promoPage", '3', 2);
        emu.tap(LSK);
        assertEquals("http://localhost/tj3", nextUrl());
        keys("selectedItem", RSK, 0);
        assertEquals(NEW_GAME, get("menuEntry"));
    }

    @Test
    public void pauseShowsPauseScreenAndRskResumes() throws Exception {
        title();
        open(SETTINGS, 1);
        MIDletBridge.getMIDletAccess(emu.midlet).pauseApp();
        // pauseApp switches the game to mode 10.
        until("mode", 10);
        frames(2);
        BufferedImage shot = emu.screenshot();
        // Counts pixels in a 120x35 box at (60, 130) whose low 24 bits equal the text colour; more
        // than 20 matches means the text was drawn.
        long text = IntStream.range(0, 120 * 35).filter(i -> (shot.getRGB(60 + i % 120, 130 + i / 120) & 0xFFFFFF) == 14876636).count();
        assertTrue("游戏暂停 drawn at the centre in its colour", text > 20);
        // LSK and FIRE leave the pause screen up; only RSK resumes to mode 1.
        keys("mode", LSK, 10, FIRE, 10, RSK, 1);
        assertEquals("back on the settings page", 1, get("selectedItem"));
    }

    @Test
    public void touchRegionsAndSwipeActLikeKeys() throws Exception {
        title();
        touch("menuEntry", CONTINUE, 10, 80); // left item
        touch("menuEntry", NEW_GAME, 110, 80); // right item
        // A second tap on the right item steps again, from NEW_GAME to SETTINGS.
        touch("menuEntry", SETTINGS, 110, 80);
        touch("selectedItem", 1, 54, 90); // centre item
        touch("selectedItem", 0, 210, 305); // RSK
        // A 40-pixel drag to the left steps back one item, like LEFT; the next swipe to the right
        // steps forward.
        touch("menuEntry", NEW_GAME, 200, 220, 160, 222); // swipe left
        touch("menuEntry", SETTINGS, 160, 220, 200, 222); // swipe right
        // From the carousel, the RSK region opens the promo page, 6, as the RSK key does; the next
        // tap closes it.
        touch("selectedItem", 6, 210, 305);
        touch("selectedItem", 0, 210, 305);
        keys("menuEntry", LEFT, NEW_GAME, LEFT, CONTINUE, LEFT, EXIT);
        keys("ready", FIRE, 1);
        // The prompt's RSK region at (210, 148) closes it, as the RSK key does.
        touch("ready", 0, 210, 148); // the prompt's RSK
        keys("ready", FIRE, 1);
        // A press alone, with no release, is enough for the confirm region to end the MIDlet.
        display().pointerPressed(30, 148); // the prompt's LSK
        assertEnds("the prompt's LSK region confirms the exit");
    }
}
