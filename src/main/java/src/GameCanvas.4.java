/*
 * Drives a canvas whose drawing helpers all paint through the shared graphics field, so that field
 * must be set before any of them runs. Key presses and releases go straight to KeyState. setState
 * and start2 change mode, and start2 also resets the counters, picks a tip text and may stop the
 * sound.
 */
package src;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private SoundPlayer soundPlayer;
    private long lastTime;
    byte mode;
    byte animIndex;
    byte menuColumn;
    Graphics graphics;
    int frameCount;
    private byte counter;
    private byte index;
    private byte cursorY;
    private String[] labels;
    private byte activeAnim;
    private byte animFrame;
    private int selected2 = -1;

    /**
     * Key codes go straight to KeyState's static pressKey and releaseKey, so key state is held
     * outside this canvas.
     */
    protected final void keyPressed(int key) { KeyState.pressKey(key); }
    protected final void keyReleased(int key) { KeyState.releaseKey(key); }

    public final void fillRect(int color, int x, int y, int width, int height) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    public final void drawRect(int color, int x, int y, int width, int height) {
        graphics.setColor(color);
        graphics.drawRect(x, y, width, height);
    }

    /**
     * Builds one row holding width copies of color and draws it once per row with alpha processing
     * on, so the color's top byte acts as alpha; width 3 and rows 2 give two 3x1 strips, at y and
     * at y+1.
     */
    public final void fillRgbBlock(int color, int x, int y, int width, int rows) {
        int[] rgbRow = new int[width];
        for (int k = 0; k < rgbRow.length; k++) rgbRow[k] = color;
        for (int row = 0; row < rows; row++) {
            graphics.drawRGB(rgbRow, 0, width, x, y + row, width, 1, true);
        }
    }

    public final void fillOval(int color, int x, int y, int width, int height, int extra1, int extra2) {
        graphics.setColor(color);
        // A 0 to 360 degree arc fills the whole ellipse inside the bounding box.
        graphics.fillArc(x, y, width, height, 0, 360);
    }

    public final void drawLine(int color, int x1, int y1, int x2, int y2) {
        graphics.setColor(color);
        graphics.drawLine(x1, y1, x2, y2);
    }

    public final void drawImage(Image image, int x, int y, int anchor, int transform) {
        graphics.drawImage(image, x, y, anchor);
    }

    public final void drawSprite(Sprite2 sprite, int x, int y, int anchor, int transform,
                                 short srcX, short srcY, short width, short height) {
        this.graphics.drawRegion(sprite.image, srcX, srcY, width, height, transform, x, y, anchor);
    }

    // Transforms 4..7 rotate by 90 degrees, so the two extents swap.
    public static short pickShort(int transform, short first, short second) {
        switch (transform) {
            case 4:
            case 5:
            case 6:
            case 7:
                return second;
            default:
                return first;
        }
    }

    /**
     * Mirrors pickShort: for transform 5 with first 10 and second 20, pickShort gives 20 and this
     * gives 10.
     */
    public static short pickOtherShort(int transform, short first, short second) {
        switch (transform) {
            case 4:
            case 5:
            case 6:
            case 7:
                return first;
            default:
                return second;
        }
    }

    public final void setState(int newState) {
        // Keeps the mode being left in menuColumn; each call overwrites it, so only one earlier
        // mode is remembered.
        menuColumn = mode;
        mode = (byte) newState;
    }

    public final void start2(int param1, int param2, int param3) {
        animIndex = (byte) param1;
        cursorY = (byte) param2;
        index = (byte) param3;
        mode = 5;
        counter = 0;
        activeAnim = 0;
        animFrame = 0;
        // Case 0 wraps a random tip to width 220, then falls through to case 1 and stops the
        // sound; any other cursorY leaves the sound playing.
        switch (cursorY) {
            case 0:
                String randomTip = tipTexts[RandomUtil.randomIndex(tipTexts.length)];
                labels = null;
                labels = wrapText(randomTip, 220, 0);
            case 1:
                soundPlayer.stop();
                break;
            default:
                break;
        }
    }
}
