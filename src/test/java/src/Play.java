package src;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Array;
import java.util.function.BooleanSupplier;

import org.junit.After;

/**
 * What the play tests share: a new game started through the title, and reading or staging the
 * field's fighters by reflection.
 */
abstract class Play {
    static final int UP = Emulator.UP, LEFT = Emulator.LEFT, RIGHT = Emulator.RIGHT, FIRE = Emulator.FIRE,
            LSK = Emulator.SOFT1, RSK = Emulator.SOFT2;
    Emulator emu;
    Object actors, battle, hero;

    @After
    public void shutdown() {
        if (emu != null && emu.running()) emu.shutdown();
    }

    /** Boots without music, picks "new game" on the title and waits for field play. */
    void newGame() throws Exception {
        emu = Emulator.boot("game.jad");
        emu.waitFor("mode", 9, 30000);
        emu.tap(RSK);
        emu.waitFor("mode", 1, 30000);
        Object gs = emu.field("gameState");
        emu.waitFor(() -> num(gs, "selectedItem") == 0, 8000, "the carousel");
        tapUntil(RIGHT, () -> num(gs, "menuEntry") == 1, "new game on the carousel");
        emu.tap(FIRE);
        emu.waitFor(() -> num(emu.field("mode")) == 5 && num(emu.field("index")) == 1, 5000, "loading script 1");
        emu.waitFor("mode", 3, 30000);
        actors = emu.field("actors");
        battle = emu.field("battle");
        hero = Array.get(Emulator.field(actors, "mainUnits"), 0);
    }

    /** Taps a key until a condition holds, and fails after 20 taps. */
    void tapUntil(int key, BooleanSupplier cond, String what) throws InterruptedException {
        for (int i = 0; !cond.getAsBoolean(); i++) {
            if (i == 20) throw new AssertionError("20 taps did not reach " + what);
            emu.tap(key);
            frames(2);
        }
    }

    /** Walks the leader onto a door from a few steps away, then waits for the next scene. */
    void walkOnto(int x, int z, int key, int mode) throws InterruptedException {
        place(hero, x, z, 1);
        emu.press(key);
        emu.waitFor(() -> num(emu.field("canEnter")) == 1, 5000, "the door to start a scene change");
        emu.release(key);
        emu.waitFor(() -> num(emu.field("canEnter")) == 0 && num(emu.field("mode")) == mode, 30000, "mode " + mode);
    }

    /** A new game, then through the door of map 0 into map 1, the region's second area. */
    void throughTheDoor() throws Exception {
        newGame();
        noSpawns();
        Emulator.set(battle, "spawnIndex", 5); // the last of map 0's six spawn points came last
        walkOnto(894, 420, RIGHT, 3);
        assertEquals("the door leads to the region's second area", 1, num(battle, "mapNumber"));
        assertEquals("arriving at its door back", 40, num(hero, "originX"));
        noSpawns();
        frames(35); // spawns are looked for among map 1's three points
    }

    /** Through the door, then out of map 1's exit onto the world map. */
    void toWorldMap() throws Exception {
        throughTheDoor();
        walkOnto(660, 240, RIGHT, 12);
    }

    static int num(Object v) {
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    static int num(Object obj, String name) {
        return num(Emulator.field(obj, name));
    }

    /** Current value of slot 0 of a Stats pair array (curHp, curMp, hp ...). */
    static int stat(Object fighter, String name) {
        return Array.getInt(Emulator.field(Emulator.field(fighter, "stats"), name), 0);
    }

    static void setStat(Object fighter, String name, int value) {
        Array.setInt(Emulator.field(Emulator.field(fighter, "stats"), name), 0, value);
    }

    void frames(int n) throws InterruptedException {
        int start = num(emu.field("frameCount"));
        emu.waitFor(() -> num(emu.field("frameCount")) - start >= n, 8000, n + " frames");
    }

    void hold(int key, int frames) throws InterruptedException {
        emu.press(key);
        frames(frames);
        emu.release(key);
        frames(2);
    }

    /** No more enemies come out (the spawn limit of the map goes to 0). */
    void noSpawns() {
        Emulator.set(battle, "spawnLimit", 0);
    }

    Object[] enemies() {
        return (Object[]) Emulator.field(actors, "enemies");
    }

    /** Waits for a standing enemy of a role to be on the field and returns it. */
    Object enemy(int role, long ms) throws InterruptedException {
        Object[] found = new Object[1];
        emu.waitFor(() -> {
            for (Object e : enemies()) {
                if (num(e, "playMode") == 1 && num(e, "spriteName") == role && stat(e, "curHp") > 0) {
                    found[0] = e;
                    return true;
                }
            }
            return false;
        }, ms, "an enemy of role " + role);
        return found[0];
    }

    /** Puts a fighter at a place (map pixels) facing a direction. */
    static void place(Object f, int x, int z, int facing) {
        Emulator.set(f, "originX", x);
        Emulator.set(f, "originZ", z);
        Emulator.set(f, "facing", facing);
    }

    /** Holds an enemy still next to the hero, in reach of his blade. */
    void standInFront(Object enemy) throws InterruptedException {
        place(hero, num(hero, "originX"), 240, 1);
        place(enemy, num(hero, "originX") + 30, 240, -1);
        Emulator.set(enemy, "cooldown", 0);
        Emulator.set(enemy, "actionDelay", 0);
        Emulator.set(enemy, "lifeTimer", 0);
    }

}
