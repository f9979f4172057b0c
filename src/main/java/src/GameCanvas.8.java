/*
 * Renders a bitmap font and turns touch input into key states. wrapText splits strings into lines
 * by a fixed 6- or 12-pixel width per character and carries inline '$'-digit palette codes. The
 * draw methods then set a 14-colour vertical gradient with buildPalette and unpack each glyph from
 * fontData through drawGradientGlyph. The palette, glyph tables and pixel buffers are shared, so a
 * palette set by one call persists into the next. Presses are matched against KeyState.regions and
 * filtered by mode before KeyState.holdKey, and in mode 1 a missed press starts a swipe that
 * pointerDragged converts into held keys.
 */
package src;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas holding the text renderer's shared buffers and palette, the loaded door data and role
 * images, and the touch-to-key translation; mode selects which touch keys are accepted.
 */
public final class GameCanvas extends Canvas implements Runnable{
    GameMidlet midlet;
    private GameState gameState;
    private SoundPlayer soundPlayer;
    Camera camera;
    private long lastTime;
    byte mode;
    Graphics graphics;
    int selected;
    private byte counter;
    private int selected2 = -1;
    /**
     * Role images per door set: roles[i][j] is loaded from image number mapIndices[i][j].
     */
    Sprite2[][] roles;
    /**
     * These five arrays are indexed by door set i (0 or 1) and hold what RandomUtil exposed after
     * loading /data/door<i>.data.
     */
    short[][] doorSizes;
    short[][][] doorLayer1;
    short[][][] animationTable;
    short[][][] countdown;
    short[][][] doorLayer4;
    /**
     * Image numbers for each door set, turned into /role/<number>.png paths; the first set has two
     * images and the second has one.
     */
    private byte[][] mapIndices = {{102, 103}, {104}};
    /**
     * Sorted character codes of the 6-pixel glyphs. A code's position is its glyph slot in
     * fontData, and the array length is how many narrow glyphs come before the wide ones.
     */
    private int[] bonuses;
    /**
     * Sorted character codes of the 12-pixel glyphs, searched the same way for characters at or
     * above 128.
     */
    private int[] fontWidths;
    /**
     * Glyph bitmaps: all narrow glyphs at 12 bytes each, then the wide glyphs at 24 bytes each,
     * with every byte stored offset by -128.
     */
    private byte[] fontData;
    /**
     * Pixel buffer for one narrow glyph, 6 by 12 = 72.
     */
    private int[] colorBuffer2 = new int[72];
    /**
     * Pixel buffer for one wide glyph, 12 by 12 = 144.
     */
    private int[] rowBuffer = new int[144];
    /**
     * Gradient colours from buildPalette; glyph row r takes entry r, so only entries 0 to 11 are
     * ever drawn.
     */
    private int[] palette2 = new int[14];
    /**
     * Index into KeyState.regions choosing which set of touch rectangles is live.
     */
    private int frameDelay;
    /**
     * Set on every press and cleared when the press lands in a region, so after the loop it tells
     * whether the press missed them all.
     */
    private boolean dirty;
    /**
     * Enables swipe tracking in pointerDragged; only a missed press in mode 1 sets it.
     */
    private boolean needsRedraw;
    /**
     * Anchor of the current swipe. It moves each time a swipe step fires and is reset to 0 on
     * release.
     */
    private int lastX;
    private int lastY;

    /**
     * Loads both door sets. RandomUtil's static fields must be read after loadPalettes and before
     * clearPalettes, because the same statics are reused for the next file in the loop.
     */
    private void loadMapData() {
        this.roles = new Sprite2[2][];
        this.doorSizes = new short[2][];
        this.doorLayer1 = new short[2][][];
        this.animationTable = new short[2][][];
        this.countdown = new short[2][][];
        this.doorLayer4 = new short[2][][];

        for (int i = 0; i < 2; i++) {
            // Builds /data/door0.data on the first pass and /data/door1.data on the second.
            RandomUtil.loadPalettes(new StringBuffer().append("/data/door").append(i).append(".data").toString());
            this.doorSizes[i] = RandomUtil.palette;
            this.doorLayer1[i] = RandomUtil.layerG;
            this.animationTable[i] = RandomUtil.layerH;
            this.countdown[i] = RandomUtil.tileSet;
            this.doorLayer4[i] = RandomUtil.paletteIndex;
            RandomUtil.clearPalettes();
            this.roles[i] = new Sprite2[this.mapIndices[i].length];

            for (int j = 0; j < this.roles[i].length; j++) {
                this.roles[i][j] = ImageCache.load(new StringBuffer().append("/role/").append(this.mapIndices[i][j]).append(".png").toString());
            }
        }
    }

    // Unpacks a 12-row 1-bit glyph bitmap into ARGB pixels, shading each row from the palette, and draws it.
    private void drawGradientGlyph(byte[] data, int index, int spare, int x, int y, int flag, int color) {
        int offset;
        int bytesPerRow;
        int[] buffer;
        int pixelWidth;

        // Narrow glyphs (flag 0) start at index*12, while wide ones skip all bonuses.length narrow
        // glyphs first. With 40 narrow glyphs, wide glyph 3 starts at 40*12 + 3*24 = 552.
        if (flag == 0) {
            offset = index * 12;
            bytesPerRow = 1;
            buffer = this.colorBuffer2;
            pixelWidth = 6;
        } else {
            offset = this.bonuses.length * 12 + index * 24;
            bytesPerRow = 2;
            buffer = this.rowBuffer;
            pixelWidth = 12;
        }

        for (int row = 0; row < 12; row++) {
            // Each row gets its own gradient colour. ORing color in supplies the alpha, and
            // -16777216 makes the row opaque.
            int rowColor = color | this.palette2[row];
            int count = 0;

            for (int byteCol = 0; byteCol < bytesPerRow; byteCol++) {
                // Adding 128 undoes the storage bias and gives 0..255. A stored -128 is an empty
                // row byte, and 127 sets all eight pixels.
                char bits = (char) (data[offset + row * bytesPerRow + byteCol] + 128);

                for (int bit = 0; bit < 8; bit++) {
                    // Bits are read most significant first, so bit 0 is the leftmost pixel;
                    // row*pixelWidth places the row in the packed buffer.
                    int pos = (byteCol << 3) + bit + row * pixelWidth;
                    // A narrow glyph uses only the top six bits of its byte, and the count stops
                    // before the other two overwrite the next row.
                    if (count >= pixelWidth) {
                        break;
                    }

                    if ((bits & 128 >> bit) != 0) {
                        buffer[pos] = rowColor;
                    } else {
                        // Clear pixels get alpha 0, so drawRGB with processAlpha true leaves the
                        // background showing.
                        buffer[pos] = 0;
                    }

                    count++;
                }
            }
        }

        // Every glyph of the same width reuses this buffer, which is why the loop rewrites all of
        // its pixels each time.
        this.graphics.drawRGB(buffer, 0, pixelWidth, x, y, pixelWidth, 12, true);
    }

    // Same as drawGradientGlyph, but every set pixel is drawn white.
    private void drawFlatGlyph(byte[] data, int index, int spare1, int x, int y, int flag, int color, int spare2) {
        int offset;
        int bytesPerRow;
        int[] buffer;
        int pixelWidth;

        if (flag == 0) {
            offset = index * 12;
            bytesPerRow = 1;
            buffer = this.colorBuffer2;
            pixelWidth = 6;
        } else {
            offset = this.bonuses.length * 12 + index * 24;
            bytesPerRow = 2;
            buffer = this.rowBuffer;
            pixelWidth = 12;
        }

        for (int row = 0; row < 12; row++) {
            // Every row is color with all RGB bits set, so -16777216 gives opaque white and the
            // glyph works as a solid outline stamp.
            int rowColor = color | 16777215;
            int count = 0;

            for (int byteCol = 0; byteCol < bytesPerRow; byteCol++) {
                char bits = (char) (data[offset + row * bytesPerRow + byteCol] + 128);

                for (int bit = 0; bit < 8; bit++) {
                    int pos = (byteCol << 3) + bit + row * pixelWidth;
                    if (count >= pixelWidth) {
                        break;
                    }

                    if ((bits & 128 >> bit) != 0) {
                        buffer[pos] = rowColor;
                    } else {
                        buffer[pos] = 0;
                    }

                    count++;
                }
            }
        }

        this.graphics.drawRGB(buffer, 0, pixelWidth, x, y, pixelWidth, 12, true);
    }

    // Binary search of a sorted character table; -1 if the character is absent.
    private static int findGlyphIndex(char c, int[] table) {
        // Requires a non-empty table sorted in ascending order. Example with table {32, 65, 66}
        // and c 66: mid 1 holds 65, so low becomes 2, mid becomes 2, and 2 is returned.
        int low = 0;
        int high = table.length - 1;
        int mid = high + 0 >> 1;

        while (table[mid] != c && low < high) {
            if (c < table[mid]) {
                high = mid - 1;
            } else if (c > table[mid]) {
                low = mid + 1;
            }

            mid = low + high >> 1;
        }

        // The loop also ends when low meets high, so the final slot must be checked; a character
        // falling between two entries returns -1.
        if (table[mid] != c) {
            return -1;
        } else {
            return mid;
        }
    }

    /**
     * Returns a 400 by 400 ARGB image of opaque black with a 2*radius square copied in at (startX,
     * startY). Inside that square, pixels grow more transparent toward the centre of the inscribed
     * circle.
     */
    public static int[] createShadowImage(int radius, int spare1, int startX, int startY, int spare2, int spare3, int spare4) {
        int[] screen = new int[160000];
        int[] shadow = new int[radius * 4 * radius];

        for (int p = 0; p < radius * 4 * radius; p++) {
            // row and col locate the pixel in the 2*radius square, and distSq is compared against
            // twentieths of radius*radius.
            int row = p / (radius * 2);
            int col = p % (radius * 2);
            int distSq;
            // Pixels outside the circle stay fully opaque black, and each band inward lowers the
            // alpha, down to 0 within the innermost twentieth. With radius 10, the pixel at row
            // 10, col 0 has distSq 100, which is not above 100 but is above 95, so its alpha is
            // 0xF2.
            if ((distSq = (radius - row) * (radius - row) + (radius - col) * (radius - col)) > radius * radius) {
                shadow[p] = -16777216;
            } else if (distSq > radius * radius * 19 / 20) {
                shadow[p] = -234881024;
            } else if (distSq > radius * radius * 18 / 20) {
                shadow[p] = -452984832;
            } else if (distSq > radius * radius * 17 / 20) {
                shadow[p] = -671088640;
            } else if (distSq > (radius * radius << 4) / 20) {
                shadow[p] = -872415232;
            } else if (distSq > radius * radius * 15 / 20) {
                shadow[p] = -1090519040;
            } else if (distSq > radius * radius * 14 / 20) {
                shadow[p] = -1308622848;
            } else if (distSq > radius * radius * 13 / 20) {
                shadow[p] = -1526726656;
            } else if (distSq > radius * radius * 12 / 20) {
                shadow[p] = -1728053248;
            } else if (distSq > radius * radius * 11 / 20) {
                shadow[p] = -1946157056;
            } else if (distSq > radius * radius * 10 / 20) {
                // From this band on the alpha byte is below 0x80, so the ARGB values are positive
                // ints.
                shadow[p] = 2130706432;
            } else if (distSq > radius * radius * 9 / 20) {
                shadow[p] = 1912602624;
            } else if (distSq > (radius * radius << 3) / 20) {
                shadow[p] = 1711276032;
            } else if (distSq > radius * radius * 7 / 20) {
                shadow[p] = 1493172224;
            } else if (distSq > radius * radius * 6 / 20) {
                shadow[p] = 1275068416;
            } else if (distSq > radius * radius * 5 / 20) {
                shadow[p] = 1056964608;
            } else if (distSq > (radius * radius << 2) / 20) {
                shadow[p] = 855638016;
            } else if (distSq > radius * radius * 3 / 20) {
                shadow[p] = 637534208;
            } else if (distSq > (radius * radius << 1) / 20) {
                shadow[p] = 419430400;
            } else if (distSq > radius * radius / 20) {
                shadow[p] = 201326592;
            } else {
                shadow[p] = 0;
            }
        }

        // The whole screen starts opaque black, so only the circle shows through.
        for (int p = 0; p < screen.length; p++) {
            screen[p] = -16777216;
        }

        int p = 0;

        try {
            // x runs in the outer loop while shadow is laid out row by row, so the square is
            // written transposed. distSq is symmetric in row and col, so the picture comes out the
            // same.
            for (int x = startX; x < startX + (radius << 1); x++) {
                for (int y = startY; y < startY + (radius << 1); y++) {
                    // The index assumes a 400-pixel row stride. A square reaching past the array
                    // throws, the catch absorbs it, and the pixels already written are kept.
                    if (screen[x + y * 400] != shadow[p]) {
                        screen[x + y * 400] = shadow[p];
                    }
                    p++;
                }
            }
        } catch (Exception e) {
            Exception e2 = e;
            e.printStackTrace();
        }

        return screen;
    }

    /**
     * Fills palette2 with 14 steps from to (index 0) to from (index 13), interpolating each
     * channel separately and masking it back to its byte.
     */
    public final void buildPalette(int from, int to) {
        for (int index = 0; index < this.palette2.length; index++) {
            // The sum is masked because + binds tighter than &. Going from 0xFFFFFF to 0, red at
            // index 1 is 16711680/13 = 1285513, masked to 0x130000. Negative differences truncate
            // toward zero and stay between the two channel values.
            int red = index * ((from & 16711680) - (to & 16711680)) / 13 + to & 16711680;
            int green = index * ((from & 65280) - (to & 65280)) / 13 + to & 65280;
            int blue = index * ((from & 255) - (to & 255)) / 13 + to & 255;
            this.palette2[index] = red | green | blue;
        }
    }

    // '|' forces a line break; '$' plus one digit selects a palette and takes no width.
    public final String[] wrapText(String text, int maxWidth, int prefixFlag) {
        // Returns lines no wider than maxWidth, counting 6 pixels per character below 128 and 12
        // otherwise; '$' and its digit cost nothing. With prefixFlag 0 every line starts with a
        // palette code, so it renders in the right colours when drawn alone.
        Vector vector = new Vector();
        String str = text;
        // Palette digit in force at the start of the next line; it stays '0' until a code is seen.
        char colorChar = '0';
        int start = 0;
        // pos is pre-incremented, so it starts one before the first character.
        int pos = -1;
        int width = 0;

        while (start < str.length()) {
            pos++;
            if (pos <= str.length() - 1) {
                char charAt;
                if ((charAt = str.charAt(pos)) == '|') {
                    String part = str.substring(start, pos);
                    addWrappedLine(vector, part, colorChar, prefixFlag);
                    int lastIndexOf;
                    // The last code in the finished line is the one still active, so it becomes
                    // the next line's default.
                    if ((lastIndexOf = part.lastIndexOf('$')) >= 0) {
                        colorChar = part.charAt(lastIndexOf + 1);
                    }
                    start = pos + 1;
                    width = 0;
                } else if (charAt == '$') {
                    // Skips the digit after '$' so it isn't measured.
                    pos++;
                } else {
                    if (charAt < 128) {
                        width += 6;
                    } else {
                        width += 12;
                    }

                    // Example with maxWidth 12 and "ABC": A and B bring width to 12, C makes 18,
                    // so "AB" is emitted.
                    if (width > maxWidth) {
                        String part = str.substring(start, pos);
                        addWrappedLine(vector, part, colorChar, prefixFlag);
                        int lastIndexOf;
                        if ((lastIndexOf = part.lastIndexOf('$')) >= 0) {
                            colorChar = part.charAt(lastIndexOf + 1);
                        }
                        // The overflowing character opens the new line; stepping pos back makes
                        // the next pass measure it again against the fresh width.
                        start = pos;
                        pos--;
                        width = 0;
                    }
                }
            } else {
                // pos has run past the end, so the rest of the text becomes the last line.
                String part = str.substring(start);
                addWrappedLine(vector, part, colorChar, prefixFlag);
                int lastIndexOf;
                if ((lastIndexOf = part.lastIndexOf('$')) >= 0) {
                    part.charAt(lastIndexOf + 1);
                }
                break;
            }
        }

        String[] result = new String[vector.size()];

        for (int k = 0; k < vector.size(); k++) {
            result[k] = (String) vector.elementAt(k);
        }

        return result;
    }

    // Carries the current palette code over to a line that does not start with one.
    private static void addWrappedLine(Vector lines, String line, char colorChar, int prefixFlag) {
        // With prefixFlag 0 and line "AB" under colour '2', the stored line is "$2AB". A line that
        // already starts with '$' keeps its own code. The line must be non-empty for charAt(0).
        if (prefixFlag == 0 && line.charAt(0) != '$') {
            StringBuffer buffer;
            (buffer = new StringBuffer("$")).append(colorChar);
            buffer.append(line);
            line = buffer.toString();
        }

        lines.addElement(line);
    }

    /**
     * Passing the same colour twice gives a flat palette.
     */
    public final void drawText(String text, int x, int y, int align, int color) {
        drawTextWithColor(text, x, y, align, color, color);
    }

    /**
     * Draws without interpreting '$' codes. colorB colours the top row, and the rows shade toward
     * colorA by the bottom.
     */
    public final void drawTextWithColor(String text, int x, int y, int align, int colorA, int colorB) {
        // Align bits match the Graphics anchors. HCENTER (1) shifts left by half the width, RIGHT
        // (8) by the full width, and BOTTOM (32) moves up by the 12-pixel glyph height.
        if ((align & 1) != 0) {
            x -= measureText(text) >> 1;
        }

        if ((align & 8) != 0) {
            x -= measureText(text);
        }

        if ((align & 32) != 0) {
            y -= 12;
        }

        this.buildPalette(colorA, colorB);

        for (int k = 0; k < text.length(); k++) {
            char charAt;
            // Characters below 128 are looked up in the narrow table and drawn 6 wide, others in
            // the wide table and drawn 12 wide. A character found in neither table is skipped and
            // doesn't advance x.
            if ((charAt = text.charAt(k)) < 128) {
                int glyph;
                if ((glyph = findGlyphIndex(charAt, this.bonuses)) != -1) {
                    this.drawGradientGlyph(this.fontData, glyph, 12, x, y, 0, -16777216);
                    x += 6;
                }
            } else {
                int glyph;
                if ((glyph = findGlyphIndex(charAt, this.fontWidths)) != -1) {
                    this.drawGradientGlyph(this.fontData, glyph, 12, x, y, 1, -16777216);
                    x += 12;
                }
            }
        }
    }

    /**
     * Works like drawTextWithColor, but the gradient ends come from column paletteIndex of
     * palettes: row 0 gives the bottom-end colour and row 1 the top.
     */
    public final void drawTextWithPalette(String text, int x, int y, int align, int[][] palettes, int paletteIndex) {
        if ((align & 1) != 0) {
            x -= measureText(text) >> 1;
        }

        if ((align & 8) != 0) {
            x -= measureText(text);
        }

        if ((align & 32) != 0) {
            y -= 12;
        }

        this.buildPalette(palettes[0][paletteIndex], palettes[1][paletteIndex]);

        for (int k = 0; k < text.length(); k++) {
            char charAt;
            if ((charAt = text.charAt(k)) < 128) {
                int glyph;
                if ((glyph = findGlyphIndex(charAt, this.bonuses)) != -1) {
                    this.drawGradientGlyph(this.fontData, glyph, 12, x, y, 0, -16777216);
                    x += 6;
                }
            } else {
                int glyph;
                if ((glyph = findGlyphIndex(charAt, this.fontWidths)) != -1) {
                    this.drawGradientGlyph(this.fontData, glyph, 12, x, y, 1, -16777216);
                    x += 12;
                }
            }
        }
    }

    /**
     * Draws text that may contain '$'-digit codes and returns the updated character count, so
     * callers can spread one limit across several lines. count continues from the value passed in,
     * and maxCount -1 means no limit. The palette isn't reset first, so text before the first code
     * uses whatever the last buildPalette left.
     */
    public final int drawTextScripted(String text, int x, int y, int align, int[][] palettes, int count, int maxCount, int color) {
        if ((align & 1) != 0) {
            x -= measureText(text) >> 1;
        }

        if ((align & 8) != 0) {
            x -= measureText(text);
        }

        if ((align & 32) != 0) {
            y -= 12;
        }

        for (int k = 0; k < text.length() && (maxCount == -1 || count < maxCount); k++) {
            char charAt;
            if ((charAt = text.charAt(k)) == '$') {
                k++;
                // Only one digit is read after '$', so palette columns 0 to 9 are reachable.
                int paletteIdx = Integer.parseInt(new StringBuffer().append(text.charAt(k)).append("").toString());
                this.buildPalette(palettes[0][paletteIdx], palettes[1][paletteIdx]);
            } else {
                if (charAt < 128) {
                    int glyph;
                    if ((glyph = findGlyphIndex(charAt, this.bonuses)) != -1) {
                        this.drawGradientGlyph(this.fontData, glyph, 12, x, y, 0, color);
                        x += 6;
                    }
                } else {
                    int glyph;
                    if ((glyph = findGlyphIndex(charAt, this.fontWidths)) != -1) {
                        this.drawGradientGlyph(this.fontData, glyph, 12, x, y, 1, color);
                        x += 12;
                    }
                }

                // Palette codes don't count toward maxCount, but characters missing from the
                // tables do.
                count++;
            }
        }

        return count;
    }

    /**
     * Draws count rows 14 pixels apart starting at lines[first], so first acts as a scroll offset;
     * rows outside the array stay blank but keep their space. The palette starts flat in color,
     * and each line's own codes change it from there.
     */
    public final void drawTextLines(String[] lines, int x, int startY, int align, int first, int count, int color, int[][] palettes) {
        int baseY = startY;
        this.buildPalette(color, color);

        for (int row = 0; row < count; row++) {
            int idx;
            if ((idx = row + first) >= 0 && idx < lines.length) {
                this.drawTextScripted(lines[idx], x, baseY + row * 14, align, palettes, 0, -1, -16777216);
            }
        }
    }

    public final void drawTextOutlinedLines(String[] lines, int spare1, int startY, int spare2, int spare3, int count, int spare4, int[][] palettes, int lastColor) {
        int baseY = startY;
        // Starts with a flat white palette until a line's code changes it. Each of the first count
        // lines is centred on x 120, since anchor 17 includes the centre bit 1. Row count-1 is
        // ORed with lastColor instead of plain opaque.
        this.buildPalette(16777215, 16777215);

        for (int row = 0; row < count; row++) {
            int idx = row;
            if (row >= 0 && idx < lines.length) {
                String line = lines[idx];
                int lineY = baseY + row * 14;
                int color;
                if (row == count - 1) {
                    color = lastColor;
                } else {
                    color = -16777216;
                }
                this.drawTextScripted(line, 120, lineY, 17, palettes, 0, -1, color);
            }
        }
    }

    // Draws each line as a vertical column, right to left, with a white outline around every glyph.
    public final void drawTextShadowLines(String[] lines, int x, int startY, int spare, int count, int[][] palettes, int lastColor) {
        // Each line's column sits 14 pixels left of the previous one, and each glyph sits 14 below
        // the last whatever its width; '$' codes change the palette without moving.
        int baseY = startY;

        for (int row = 0; row < count; row++) {
            int idx = row;
            if (row >= 0 && idx < lines.length) {
                String line = lines[idx];
                int lineX = x - row * 14;
                int lineY = baseY;
                int color;
                if (row == count - 1) {
                    color = lastColor;
                } else {
                    color = -16777216;
                }

                for (int k = 0; k < line.length(); k++) {
                    char charAt;
                    if ((charAt = line.charAt(k)) == '$') {
                        k++;
                        int paletteIdx = Integer.parseInt(new StringBuffer().append(line.charAt(k)).append("").toString());
                        this.buildPalette(palettes[0][paletteIdx], palettes[1][paletteIdx]);
                    } else {
                        if (charAt < 128) {
                            int glyph;
                            if ((glyph = findGlyphIndex(charAt, this.bonuses)) != -1) {
                                // Four white copies offset one pixel up, down, left and right form
                                // the outline, and the gradient glyph drawn last covers the
                                // centre.
                                this.drawFlatGlyph(this.fontData, glyph, 12, lineX, lineY - 1, 0, color, 16777215);
                                this.drawFlatGlyph(this.fontData, glyph, 12, lineX, lineY + 1, 0, color, 16777215);
                                this.drawFlatGlyph(this.fontData, glyph, 12, lineX - 1, lineY, 0, color, 16777215);
                                this.drawFlatGlyph(this.fontData, glyph, 12, lineX + 1, lineY, 0, color, 16777215);
                                this.drawGradientGlyph(this.fontData, glyph, 12, lineX, lineY, 0, color);
                            }
                        } else {
                            int glyph;
                            if ((glyph = findGlyphIndex(charAt, this.fontWidths)) != -1) {
                                this.drawFlatGlyph(this.fontData, glyph, 12, lineX, lineY - 1, 1, color, 16777215);
                                this.drawFlatGlyph(this.fontData, glyph, 12, lineX, lineY + 1, 1, color, 16777215);
                                this.drawFlatGlyph(this.fontData, glyph, 12, lineX - 1, lineY, 1, color, 16777215);
                                this.drawFlatGlyph(this.fontData, glyph, 12, lineX + 1, lineY, 1, color, 16777215);
                                this.drawGradientGlyph(this.fontData, glyph, 12, lineX, lineY, 1, color);
                            }
                        }

                        lineY += 14;
                    }
                }
            }
        }
    }

    /**
     * Draws up to three lines from lines[first] at x 10, starting at y 270 and 14 pixels apart.
     * Anchor 20 is LEFT|TOP, so there is no shift. count is threaded through drawTextScripted, so
     * maxCount caps the characters across all three: with maxCount 25 and three 10-character
     * lines, the third stops after 5.
     */
    public final void drawTextColumns(String[] lines, int spare1, int spare2, int spare3, int first, int spare4, int maxCount, int[][] palettes) {
        int count = 0;

        for (int row = 0; row < 3; row++) {
            int idx;
            if ((idx = row + first) >= 0 && idx < lines.length) {
                count = this.drawTextScripted(lines[idx], 10, 270 + row * 14, 20, palettes, count, maxCount, -16777216);
            }
        }
    }

    /**
     * Measures 6 or 12 pixels per character and skips '$' with the digit after it, matching
     * wrapText's measure. Characters missing from the font tables are still counted here.
     */
    private static int measureText(String text) {
        int width = 0;

        for (int i = 0; i < text.length(); i++) {
            char charAt;
            if ((charAt = text.charAt(i)) == '$') {
                i++;
            } else if (charAt < 128) {
                width += 6;
            } else {
                width += 12;
            }
        }

        return width;
    }

    /**
     * Draws four copies in outlineColor offset one pixel each way, then mainColor on top. Each
     * drawText call rebuilds a flat palette, so the outline colour doesn't leak into the main
     * text.
     */
    public final void drawTextOutlined(String text, int x, int y, int align, int mainColor, int outlineColor) {
        this.drawText(text, x, y - 1, align, outlineColor);
        this.drawText(text, x, y + 1, align, outlineColor);
        this.drawText(text, x - 1, y, align, outlineColor);
        this.drawText(text, x + 1, y, align, outlineColor);
        this.drawText(text, x, y, align, mainColor);
    }

    /**
     * Each region is {x, y, width, height, key}. A press inside one, edges included, holds that
     * key only if the current mode accepts it, and mode 12 accepts any key. Every matching region
     * is handled, because the loop doesn't stop at the first hit.
     */
    protected final void pointerPressed(int x, int y) {
        this.dirty = true;
        // Ends any earlier swipe; only a miss in mode 1 turns tracking back on.
        this.needsRedraw = false;

        for (int i = 0; i < KeyState.regions[this.frameDelay].length; i++) {
            int py = y;
            int px = x;
            int[] rect = KeyState.regions[this.frameDelay][i];
            if ((px >= rect[0] && px <= rect[0] + rect[2] && py >= rect[1] && py <= rect[1] + rect[3] ? 1 : 0) != 0) {
                int index = i;

                GameCanvas self = this;
                switch (this.mode) {
                    case 1:
                        if (((KeyState.regions[self.frameDelay][index][4] == 262176 ? 1 : 0) | (KeyState.regions[self.frameDelay][index][4] == 16400 ? 1 : 0) | (KeyState.regions[self.frameDelay][index][4] == 32832 ? 1 : 0)
                                | (KeyState.regions[self.frameDelay][index][4] == 65536 ? 1 : 0) | (KeyState.regions[self.frameDelay][index][4] == 131072 ? 1 : 0)) != 0) {
                            KeyState.holdKey(KeyState.regions[self.frameDelay][index][4]);
                        }
                        break;
                    case 3:
                        if (((KeyState.regions[self.frameDelay][index][4] == 2 ? 1 : 0) | (KeyState.regions[self.frameDelay][index][4] == 8 ? 1 : 0) | (KeyState.regions[self.frameDelay][index][4] == 128 ? 1 : 0) | (KeyState.regions[self.frameDelay][index][4] == 65536 ? 1 : 0)
                                | (KeyState.regions[self.frameDelay][index][4] == 131072 ? 1 : 0) | (KeyState.regions[self.frameDelay][index][4] == 512 ? 1 : 0) | (KeyState.regions[self.frameDelay][index][4] == 2048 ? 1 : 0)
                                | (KeyState.regions[self.frameDelay][index][4] == 1024 ? 1 : 0) | (KeyState.regions[self.frameDelay][index][4] == 32 ? 1 : 0)) != 0) {
                            KeyState.holdKey(KeyState.regions[self.frameDelay][index][4]);
                        }
                        break;
                    case 6:
                        if (KeyState.regions[self.frameDelay][index][4] == 32) {
                            KeyState.holdKey(KeyState.regions[self.frameDelay][index][4]);
                        }
                        break;
                    case 7:
                        if (((KeyState.regions[self.frameDelay][index][4] == 65536 ? 1 : 0) | (KeyState.regions[self.frameDelay][index][4] == 131072 ? 1 : 0) | (KeyState.regions[self.frameDelay][index][4] == 32 ? 1 : 0) | (KeyState.regions[self.frameDelay][index][4] == 1 ? 1 : 0)) != 0) {
                            KeyState.holdKey(KeyState.regions[self.frameDelay][index][4]);
                        }
                        break;
                    case 8:
                        if (KeyState.regions[self.frameDelay][index][4] == 1) {
                            KeyState.holdKey(KeyState.regions[self.frameDelay][index][4]);
                        }
                        break;
                    case 9:
                        if (((KeyState.regions[self.frameDelay][index][4] == 65536 ? 1 : 0) | (KeyState.regions[self.frameDelay][index][4] == 131072 ? 1 : 0)) != 0) {
                            KeyState.holdKey(KeyState.regions[self.frameDelay][index][4]);
                        }
                        break;
                    case 10:
                        if (((KeyState.regions[self.frameDelay][index][4] == 65536 ? 1 : 0) | (KeyState.regions[self.frameDelay][index][4] == 131072 ? 1 : 0)) != 0) {
                            KeyState.holdKey(KeyState.regions[self.frameDelay][index][4]);
                        }
                        break;
                    case 11:
                        if (KeyState.regions[self.frameDelay][index][4] == 1) {
                            KeyState.holdKey(KeyState.regions[self.frameDelay][index][4]);
                        }
                        break;
                    case 12:
                        KeyState.holdKey(KeyState.regions[self.frameDelay][index][4]);
                        break;
                    case 17:
                        if (((KeyState.regions[self.frameDelay][index][4] == 65536 ? 1 : 0) | (KeyState.regions[self.frameDelay][index][4] == 131072 ? 1 : 0)) != 0) {
                            KeyState.holdKey(KeyState.regions[self.frameDelay][index][4]);
                        }
                }

                // A hit clears dirty even when the mode rejected the key, so the press doesn't
                // count as a miss.
                this.dirty = false;
            }
        }

        // A press outside every touch region starts a swipe gesture.
        if (this.dirty) {
            switch (this.mode) {
                case 1:
                    this.lastX = x;
                    this.lastY = y;
                    this.needsRedraw = true;
            }
        }
    }

    protected final void pointerReleased(int x, int y) {
        // Passes the release point and current region set to KeyState.pressRegion, then clears the
        // press flag and swipe anchor; needsRedraw is left for the next press to reset.
        KeyState.pressRegion(x, y, this.frameDelay);
        this.dirty = false;
        this.lastX = 0;
        this.lastY = 0;
    }

    // Turns a swipe of more than 10 pixels into a directional key press.
    protected final void pointerDragged(int x, int y) {
        // Example: with the anchor at (100, 100), a drag to (115, 103) gives absDx 15, which
        // exceeds both 10 and absDy; dx is positive, so 16400 is released and 32832 is held.
        if (this.needsRedraw) {
            int dx = x - this.lastX;
            int dy = y - this.lastY;
            int absDx = Math.abs(x - this.lastX);
            int absDy = Math.abs(y - this.lastY);
            // The anchor moves with each fired step, so a long drag fires again after every
            // further 10 pixels. Equal horizontal and vertical movement only moves the anchor.
            if (absDx > 10 || absDy > 10) {
                this.lastX = x;
                this.lastY = y;
                if (absDx > absDy) {
                    if (dx > 0) {
                        // Releasing the opposite code first keeps the two codes of one axis from
                        // being held together.
                        KeyState.releaseKeyFlag(16400);
                        KeyState.holdKey(32832);
                    } else {
                        KeyState.releaseKeyFlag(32832);
                        KeyState.holdKey(16400);
                    }
                } else if (absDx < absDy) {
                    if (dy > 0) {
                        KeyState.releaseKeyFlag(4100);
                        KeyState.holdKey(8448);
                    } else {
                        KeyState.releaseKeyFlag(8448);
                        KeyState.holdKey(4100);
                    }
                }
            }
        }
    }

    public final void openUrl(String url) {
        // Any exception from platformRequest, such as for an unsupported URL scheme, is dropped,
        // so callers get no signal that the request failed.
        try {
            this.midlet.platformRequest(url);
        } catch (Exception e) {
            return;
        }
    }
}
