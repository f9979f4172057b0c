/*
 * Tracks key and touch input as bit masks. The event handlers pressKey, releaseKey, releaseAt,
 * holdKey and releaseKeyFlag write live masks, and update copies those into snapshots once per
 * frame. The query methods read only the snapshots, so a press is seen from the next update on.
 * The just-pressed and released masks are cleared on each update, while the held mask lasts until
 * a release. While enabled is false, each event handler clears the live masks instead of
 * recording.
 */
package src;

public final class KeyState {

    private static int pressedKeys = 0; // 当前处于按下状态的按键
    private static int downKeys = 0; // 本帧内新按下的按键
    private static int releasedKeys = 0; // 本帧内释放的按键
    private static int heldSnapshot = 0; // 上次 update 时按下状态的快照
    private static int downSnapshot = 0; // 上次 update 时新按下按键的快照
    private static int releasedSnapshot = 0; // 上次 update 时释放按键的快照

    static boolean enabled = true; // 输入是否启用
    private static int repeatCount = 0;// 按住不放时的 update 计数

    // 触屏区域：{x, y, 宽, 高, 按键位}
    public static int[][][] regions = {
            {{0, 290, 60, 30, 65536}, {180, 290, 60, 30, 131072},},
            {{38, 14, 33, 150, 262176}, {0, 61, 38, 38, 16400},
                    {82, 64, 58, 39, 32832}, {180, 290, 60, 30, 131072},},
            {{0, 133, 60, 30, 65536}, {180, 133, 60, 30, 131072},},
            {{0, 283, 28, 36, 65536}, {209, 283, 30, 35, 131072}, {31, 292, 26, 26, 2},
                    {61, 292, 26, 26, 8}, {91, 292, 26, 26, 128}, {121, 292, 26, 26, 512},
                    {151, 292, 26, 26, 2048}, {181, 292, 26, 26, 1024},},
            {{0, 0, 240, 320, 1}},
            {{0, 0, 240, 320, 32}},
            {{0, 223, 60, 30, 65536}, {180, 223, 60, 30, 131072},},
            {{0, 243, 240, 36, 1},},
            {{0, 238, 60, 30, 65536}, {180, 238, 60, 30, 131072},},
            {{0, 161, 60, 30, 65536},},
            {{0, 280, 50, 40, 65536}, {190, 280, 50, 40, 131072}, {50, 280, 140, 40, 1},},
            {{0, 290, 60, 30, 65536}, {180, 290, 60, 30, 131072}, {0, 130, 40, 40, 65536},
                    {187, 130, 40, 40, 131072},},};

    // 将键码映射为按键位
    private static final int keyToMask(int keycode) {
        // Several codes share one bit: -7, -22 and 22 all give 131072. Digits 48 to 57 give bits 1
        // through 512, and any unlisted code gives 0, which changes no mask.
        switch (keycode) {
            case -22:
            case -7:
            case 22:
                return 131072;
            case -21:
            case -6:
            case 21:
                return 65536;
            case -20:
            case -5:
            case 20:
                return 262144;
            case -4:
            case 5:
                return 32768;
            case -3:
            case 2:
                return 16384;
            case -2:
            case 6:
                return 8192;
            case -1:
            case 1:
                return 4096;
            case 35: // '#'
                return 1024;
            case 42: // '*'
                return 2048;
            case 48: // '0'
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57: // '9'
                return 512;

            default:
                return 0;
        }
    }

    /**
     * Clears only the live masks; snapshots and repeatCount keep their values until the next
     * update or clearCurrent.
     */
    public static final void resetAll() {
        downKeys = pressedKeys = releasedKeys = 0;
    }

    /**
     * The snapshots taken here are what every query reports until the next call, so call it once
     * per frame before querying.
     */
    public static final void update() {
        downSnapshot = downKeys;
        heldSnapshot = pressedKeys;
        releasedSnapshot = releasedKeys;

        /* 清空本帧的按下与释放记录 */
        downKeys = releasedKeys = 0;

        /* 更新重复按键计数 */
        if (heldSnapshot != 0) {
            // Counts updates during which something was held; any press or release resets it, and
            // isRepeating caps it at 10.
            repeatCount++;
        }
    }

    public static final void clearCurrent() {
        downSnapshot = 0;
        heldSnapshot = 0;
        releasedSnapshot = 0;
    }

    /**
     * Keeps only the just-pressed bits also set in masker, so masker 65536 leaves only that bit
     * visible this frame; the held and released snapshots are dropped.
     */
    public static final void maskCurrent(int masker) {
        downSnapshot &= masker;
        heldSnapshot = 0;
        releasedSnapshot = 0;
    }

    /**
     * The argument is a bit mask, not a key code; with several bits, such as 65536 | 131072, it is
     * true when any of them was just pressed.
     */
    public static final boolean isJustPressed(int keycode) {
        if ((downSnapshot & keycode) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isReleased(int keycode) {
        if ((releasedSnapshot & keycode) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isDown(int keycode) {
        return (heldSnapshot & keycode) != 0;
    }

    /**
     * True once repeatCount reaches 10, that is, a key held through ten updates with no press or
     * release in between, and it stays true each frame while held.
     */
    public static final boolean isRepeating(int keycode, int interval) {
        if (repeatCount >= 10) {
            repeatCount = 10; // 避免上溢
            return (heldSnapshot & keycode) != 0;
        }

        return false;
    }

    public static final void pressKey(int keycode) {
        // 检查输入是否启用
        if (!enabled) {
            resetAll();
            return;
        }

        // An unmapped code gives 0, so no bit changes, but repeatCount is still reset.
        int key = keyToMask(keycode);

        downKeys |= key;
        pressedKeys |= key;
        repeatCount = 0; // 重置计数
    }

    public static final void releaseKey(int keycode) {
        // 检查输入是否启用
        if (!enabled) {
            resetAll();
            return;
        }

        int key = keyToMask(keycode);

        releasedKeys |= key;
        pressedKeys &= ~key;
        repeatCount = 0; // 重置计数
    }

    /**
     * Moves every held bit into the released mask, so each one reports as released after the next
     * update.
     */
    public static final void releaseAll() {
        releasedKeys |= pressedKeys;
        pressedKeys &= ~pressedKeys;
        repeatCount = 0; // 重置计数
    }

    public static final void releaseAt(int x, int y, int region) {
        // 检查输入是否启用
        if (!enabled) {
            resetAll();
            return;
        }

        int key = 0;
        // region selects a row of regions, each entry being {x, y, width, height, mask}.
        for (int i = 0; i < regions[region].length; ++i) {
            // Bounds are strict, so a touch on an edge misses: the first box of region 0 spans x 0
            // to 60, so x must be 1 to 59. The first matching entry wins, and no match leaves key
            // at 0.
            boolean pressed = x > regions[region][i][0] && x < regions[region][i][0] + regions[region][i][2]
                    && y > regions[region][i][1] && y < regions[region][i][1] + regions[region][i][3];

            if (pressed) {
                key = regions[region][i][4];
                break;
            }
        }
        // One mask can hold several bits, for example 262176 = 262144 | 32, so one touch area
        // releases two logical keys at once.
        releasedKeys |= key;
        pressedKeys &= ~key;
        pressedKeys = 0;
    }

    /**
     * Unlike pressKey, this takes a ready bit mask, skips keyToMask and leaves repeatCount
     * unchanged.
     */
    public static final void holdKey(int keycode) {
        // 检查输入是否启用
        if (!enabled) {
            resetAll();
            return;
        }

        downKeys |= keycode;
        pressedKeys |= keycode;
    }

    /**
     * The mask counterpart of releaseKey, taking bits directly.
     */
    public static final void releaseKeyFlag(int keycode) {
        // 检查输入是否启用
        if (!enabled) {
            resetAll();
            return;
        }

        releasedKeys |= keycode;
        pressedKeys &= ~keycode;
        repeatCount = 0;
    }
}
