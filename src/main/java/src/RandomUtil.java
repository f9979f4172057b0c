/*
 * Reads binary game resources from the classpath into static fields that other classes read
 * directly, and supplies two random-number helpers. Most loaders open the path with
 * DataInputStream, read counts and values in a fixed order, and fill one group of fields; a
 * matching clear method sets that group to null. loadSpritePack instead reads the whole file into
 * a byte buffer and parses it with small helpers that advance a shared cursor. Loaders print a
 * stack trace on a caught failure instead of throwing, so fields assigned before it stay, possibly
 * partly filled, and the rest keep their earlier values.
 */
package src;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class RandomUtil {
    /**
     * One generator shared by randomIndex and randomModulo.
     */
    private static Random rng = new Random();

    /**
     * Read by loadMap as a count and then that many shorts. Entries 0, 1 and 3 size mapCells, so a
     * map file's header needs at least four entries and a nonzero entry 3.
     */
    static short[] mapHeader;

    static short[][] mapSpans;
    /**
     * Each entry starts with a type code from 0 to 4, and its length follows from that code: 1, 3,
     * 5, 13 or 11 shorts.
     */
    static short[][][] mapSprites;
    /**
     * Shaped like mapSprites in its first two levels; each frame's width depends on the type code
     * of the matching mapSprites entry.
     */
    static short[][][][] mapFrames;
    static byte[][] mapCells;
    static short[][] mapObjects;
    static String[] stringTable;
    static short[][] mapPeople;
    static short[][] mapPlaces;
    static short[][] mapLayerC;
    static short[][][] mapGroups;
    static short[][][][] animFrames;
    static short[][][][] animFramesAlt;
    static short[][][] tileGrid;
    static byte[][] byteGrid;

    /**
     * Only the arrays loadMap fills are cleared; mapTag keeps its last value, and the event tables
     * have their own clearEvents.
     */
    public static void clearMapData() {
        mapHeader = null;

        mapSpans = null;
        mapSprites = null;
        mapFrames = null;
        mapCells = null;
        mapObjects = null;
    }

    /**
     * The file is read in this order: header, mapTag, spans, sprite entries, frames, cells,
     * objects. Each section's length except the cells is read just before its data, so this order
     * cannot change without changing the file format.
     */
    public static void loadMap(String path) {
        try {
            // The path is resolved from the class of a plain Object, so it must be absolute; the
            // resource must exist, because only IOException is caught below.
            DataInputStream dataInputStream = new DataInputStream(new Object().getClass().getResourceAsStream(path));
            mapHeader = new short[dataInputStream.readShort()];

            for (int i = 0; i < mapHeader.length; i++) {
                mapHeader[i] = dataInputStream.readShort();
            }
            // A four-byte int sitting between the header and the spans.
            mapTag = dataInputStream.readInt();
            mapSpans = new short[dataInputStream.readShort()][];
            for (int i = 0; i < mapSpans.length; i++) {
                // Every span has exactly five shorts; only the number of spans comes from the
                // stream.
                mapSpans[i] = new short[5];
                for (int j = 0; j < mapSpans[i].length; j++) {
                    mapSpans[i][j] = dataInputStream.readShort();
                }
            }
            mapSprites = new short[dataInputStream.readShort()][][];
            for (int i = 0; i < mapSprites.length; i++) {
                mapSprites[i] = new short[dataInputStream.readShort()][];
                for (int j = 0; j < mapSprites[i].length; j++) {

                    // The type code decides how many shorts follow in the stream; a code outside 0
                    // to 4 matches no case, reads nothing and leaves the entry null.
                    short ta = dataInputStream.readShort();

                    switch (ta) {

                        case 0:
                            mapSprites[i][j] = new short[1];
                            mapSprites[i][j][0] = ta;
                            break;

                        // Type 1 takes no further data from the stream; slots 1 and 2 start at
                        // zero.
                        case 1:
                            mapSprites[i][j] = new short[3];
                            mapSprites[i][j][0] = ta;
                            mapSprites[i][j][1] = 0;
                            mapSprites[i][j][2] = 0;
                            break;

                        case 2:
                            mapSprites[i][j] = new short[5];
                            mapSprites[i][j][0] = ta;
                            for (int k = 1; k < mapSprites[i][j].length; k++) {
                                mapSprites[i][j][k] = dataInputStream.readShort();
                            }
                            break;

                        // The loop stops at length minus 2, so type 3 reads ten shorts into slots
                        // 1 to 10 and slots 11 and 12 start at zero.
                        case 3:
                            mapSprites[i][j] = new short[13];
                            mapSprites[i][j][0] = ta;
                            for (int k = 1; k < mapSprites[i][j].length - 2; k++) {
                                mapSprites[i][j][k] = dataInputStream.readShort();
                            }
                            mapSprites[i][j][11] = 0;
                            mapSprites[i][j][12] = 0;
                            break;

                        // Length minus 4 is 7, so type 4 reads six shorts into slots 1 to 6 and
                        // slots 7 to 10 start at zero.
                        case 4:
                            mapSprites[i][j] = new short[11];
                            mapSprites[i][j][0] = ta;
                            for (int k = 1; k < (mapSprites[i][j].length - 4); k++) {
                                mapSprites[i][j][k] = dataInputStream.readShort();
                            }
                            mapSprites[i][j][7] = 0;
                            mapSprites[i][j][8] = 0;
                            mapSprites[i][j][9] = 0;
                            mapSprites[i][j][10] = 0;
                            break;
                    }

                }
            }
            // Only the frame count per entry is read here; the entry counts come from mapSprites,
            // so the sprite entries must be parsed first.
            mapFrames = new short[mapSprites.length][][][];
            for (int i = 0; i < mapFrames.length; i++) {
                mapFrames[i] = new short[mapSprites[i].length][][];
                for (int j = 0; j < mapFrames[i].length; j++) {
                    mapFrames[i][j] = new short[dataInputStream.readShort()][];
                    for (int k = 0; k < mapFrames[i][j].length; k++) {
                        // Frame widths by type: 0 and 2 read four shorts, 1 and 4 read five, and 3
                        // reads four but keeps six.
                        switch (mapSprites[i][j][0]) {

                            case 0:
                                mapFrames[i][j][k] = new short[4];
                                for (int l = 0; l < mapFrames[i][j][k].length; l++) {
                                    mapFrames[i][j][k][l] = dataInputStream.readShort();
                                }
                                break;

                            case 1:
                                mapFrames[i][j][k] = new short[5];
                                for (int l = 0; l < mapFrames[i][j][k].length; l++) {
                                    mapFrames[i][j][k][l] = dataInputStream.readShort();
                                }
                                break;

                            case 2:
                                mapFrames[i][j][k] = new short[4];
                                for (int l = 0; l < mapFrames[i][j][k].length; l++) {
                                    mapFrames[i][j][k][l] = dataInputStream.readShort();
                                }
                                break;

                            case 3:
                                mapFrames[i][j][k] = new short[6];
                                for (int l = 0; l < 4; l++) {
                                    mapFrames[i][j][k][l] = dataInputStream.readShort();
                                }
                                // Type 3 frames repeat slots 2 and 3 in slots 4 and 5, so the
                                // stream holds only four shorts for each. Example: a frame read as
                                // 10, 20, 30, 40 becomes 10, 20, 30, 40, 30, 40.
                                mapFrames[i][j][k][4] = mapFrames[i][j][k][2];
                                mapFrames[i][j][k][5] = mapFrames[i][j][k][3];
                                break;

                            case 4:
                                mapFrames[i][j][k] = new short[5];
                                for (int l = 0; l < mapFrames[i][j][k].length; l++) {
                                    mapFrames[i][j][k][l] = dataInputStream.readShort();
                                }
                                break;
                        }
                    }
                }
            }
            // Rows are header[1] / header[3] and columns header[0] / header[3], with integer
            // division. Example: values 320, 240 and 16 at entries 0, 1 and 3 give 15 rows of 20,
            // so 300 bytes follow.
            mapCells = new byte[mapHeader[1] / mapHeader[3]][mapHeader[0] / mapHeader[3]];
            for (int i = 0; i < mapCells.length; i++) {
                for (int j = 0; j < mapCells[i].length; j++) {
                    mapCells[i][j] = dataInputStream.readByte();
                }
            }
            // The object count comes from the stream; every object holds five shorts.
            mapObjects = new short[dataInputStream.readShort()][5];
            for (int i = 0; i < mapObjects.length; i++) {
                for (int j = 0; j < mapObjects[i].length; j++) {
                    mapObjects[i][j] = dataInputStream.readShort();
                }
            }
            dataInputStream.close();
        } catch (IOException e) {
            // Fields already assigned stay set, possibly partly filled; later ones keep their
            // previous contents.
            e.printStackTrace();
        }
    }



    /**
     * Reads, in order, a count-prefixed list of UTF strings, three tables whose rows each carry
     * their own length, and a three-level table with a length before every level. All counts are
     * shorts.
     */
    public static void loadEvents(String path) {
        try {
            DataInputStream dis = new DataInputStream(new Object().getClass().getResourceAsStream(path));
            stringTable = new String[dis.readShort()];
            for (int i = 0; i < stringTable.length; i++) {
                // Each string is in DataInputStream's modified UTF-8 form, led by a two-byte
                // length.
                stringTable[i] = dis.readUTF();
            }
            mapPeople = new short[dis.readShort()][];
            for (int i = 0; i < mapPeople.length; i++) {
                mapPeople[i] = new short[dis.readShort()];
                for (int j = 0; j < mapPeople[i].length; j++) {
                    mapPeople[i][j] = dis.readShort();
                }
            }
            mapPlaces = new short[dis.readShort()][];

            for (int i = 0; i < mapPlaces.length; i++) {
                mapPlaces[i] = new short[dis.readShort()];

                for (int j = 0; j < mapPlaces[i].length; j++) {
                    mapPlaces[i][j] = dis.readShort();
                }
            }
            mapLayerC = new short[dis.readShort()][];
            for (int i = 0; i < mapLayerC.length; i++) {
                mapLayerC[i] = new short[dis.readShort()];
                for (int j = 0; j < mapLayerC[i].length; j++) {
                    mapLayerC[i][j] = dis.readShort();
                }
            }
            // Each group count, member count and value list is read just before its contents, so
            // groups and members may differ in size.
            mapGroups = new short[dis.readShort()][][];
            for (int i = 0; i < mapGroups.length; i++) {
                mapGroups[i] = new short[dis.readShort()][];
                for (int j = 0; j < mapGroups[i].length; j++) {
                    mapGroups[i][j] = new short[dis.readShort()];
                    for (int k = 0; k < mapGroups[i][j].length; k++) {
                        mapGroups[i][j][k] = dis.readShort();
                    }
                }
            }
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears exactly the five fields loadEvents fills.
     */
    public static void clearEvents() {

        stringTable = null;
        mapPeople = null;
        mapPlaces = null;
        mapLayerC = null;
        mapGroups = null;
    }

    /**
     * Any failure to create the image, including a missing file, is caught; the path is printed
     * and null is returned, so callers must handle a null image.
     */
    public static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(path);
        }
        return image;
    }

    /**
     * Masking the sign bit gives a non-negative int before the remainder, so the result lies in 0
     * to i-1 for positive i. Example: nextInt -7 masks to 2147483641, and 2147483641 % 5 is 1. i
     * must not be zero.
     */
    public static int randomIndex(int i) {
        return (rng.nextInt() & Integer.MAX_VALUE) % i;
    }

    /**
     * The remainder keeps the sign of nextInt, so for positive i the result lies in -(i-1) to i-1.
     * Example: -7 % 5 gives -2.
     */
    public static int randomModulo(int i) {
        return rng.nextInt() % i;
    }

    /**
     * Clears both animation tables together, since loadAnimations fills them as a pair.
     */
    public static void clearAnimations() {
        animFrames = null;
        animFramesAlt = null;
    }

    /**
     * Every leaf frame is exactly 17 shorts. The second table's outer count is not in the file: it
     * reuses animFrames.length, so both tables have the same number of top-level entries and the
     * file holds that count once.
     */
    public static void loadAnimations(String path) {
        try {
            DataInputStream dataInputStream = new DataInputStream(new Object().getClass().getResourceAsStream(path));
            animFrames = new short[dataInputStream.readShort()][][][];
            for (int i = 0; i < animFrames.length; i++) {
                animFrames[i] = new short[dataInputStream.readShort()][][];
                for (int i2 = 0; i2 < animFrames[i].length; i2++) {
                    animFrames[i][i2] = new short[dataInputStream.readShort()][];
                    for (int i3 = 0; i3 < animFrames[i][i2].length; i3++) {
                        animFrames[i][i2][i3] = new short[17];
                        for (int i4 = 0; i4 < animFrames[i][i2][i3].length; i4++) {
                            animFrames[i][i2][i3][i4] = dataInputStream.readShort();
                        }
                    }
                }
            }
            animFramesAlt = new short[animFrames.length][][][];
            for (int i5 = 0; i5 < animFramesAlt.length; i5++) {
                animFramesAlt[i5] = new short[dataInputStream.readShort()][][];
                for (int i6 = 0; i6 < animFramesAlt[i5].length; i6++) {
                    animFramesAlt[i5][i6] = new short[dataInputStream.readShort()][];
                    for (int i7 = 0; i7 < animFramesAlt[i5][i6].length; i7++) {
                        animFramesAlt[i5][i6][i7] = new short[17];
                        for (int i8 = 0; i8 < animFramesAlt[i5][i6][i7].length; i8++) {
                            animFramesAlt[i5][i6][i7][i8] = dataInputStream.readShort();
                        }
                    }
                }
            }
            dataInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void clearTileGrid() {
        tileGrid = null;
    }

    public static void loadTileGrid(String path) {
        try {
            DataInputStream dataInputStream = new DataInputStream(new Object().getClass().getResourceAsStream(path));
            // Java evaluates array dimension expressions left to right, so the first short read is
            // the outer size and the last the innermost. Values then fill the grid in row-major
            // order. This catch takes any Exception, unlike loadMap's.
            tileGrid = new short[dataInputStream.readShort()][dataInputStream.readShort()][dataInputStream.readShort()];
            for (int i = 0; i < tileGrid.length; i++) {
                for (int i2 = 0; i2 < tileGrid[i].length; i2++) {
                    for (int i3 = 0; i3 < tileGrid[i][i2].length; i3++) {
                        tileGrid[i][i2][i3] = dataInputStream.readShort();
                    }
                }
            }
            dataInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String[][] textGrid;
    static String[][][] textGrid3;

    public static void clearTextGrid() {
        textGrid = null;
    }

    public static void loadTextGrid(String path) {
        try {
            DataInputStream dis = new DataInputStream(new Object().getClass().getResourceAsStream(path));
            // Two shorts give rows then columns; every cell is a readUTF string, filled row by
            // row.
            textGrid = new String[dis.readShort()][dis.readShort()];
            for (int i = 0; i < textGrid.length; i++) {
                for (int j = 0; j < textGrid[i].length; j++) {
                    textGrid[i][j] = dis.readUTF();
                }
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears only textGrid3; textGrid has its own clearTextGrid.
     */
    public static void clearTextGrid3() {
        textGrid3 = null;
    }

    public static void loadTextGrid3(String path) {
        try {
            DataInputStream dataInputStream = new DataInputStream(new Object().getClass().getResourceAsStream(path));
            // Three shorts give the sizes from outermost to innermost, as in loadTileGrid.
            textGrid3 = new String[dataInputStream.readShort()][dataInputStream.readShort()][dataInputStream.readShort()];
            for (int i = 0; i < textGrid3.length; i++) {
                for (int i2 = 0; i2 < textGrid3[i].length; i2++) {
                    for (int i3 = 0; i3 < textGrid3[i][i2].length; i3++) {
                        textGrid3[i][i2][i3] = dataInputStream.readUTF();
                    }
                }
            }
            dataInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void clearByteGrid() {
        byteGrid = null;
    }

    public static void loadByteGrid(String path) {
        try {
            DataInputStream dis = new DataInputStream(new Object().getClass().getResourceAsStream(path));
            // Rows and columns as shorts, then one signed byte per cell.
            byteGrid = new byte[dis.readShort()][dis.readShort()];
            for (int i = 0; i < byteGrid.length; i++) {
                for (int j = 0; j < byteGrid[i].length; j++) {
                    byteGrid[i][j] = dis.readByte();
                }
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static short[][] shortGrid;

    public static void clearShortGrid() {
        shortGrid = null;
    }

    public static void loadShortGrid(String path) {
        try {
            DataInputStream dataInputStream = new DataInputStream(new Object().getClass().getResourceAsStream(path));
            // Same layout as loadByteGrid but with two bytes per value.
            shortGrid = new short[dataInputStream.readShort()][dataInputStream.readShort()];
            for (int i = 0; i < shortGrid.length; i++) {
                for (int i2 = 0; i2 < shortGrid[i].length; i2++) {
                    shortGrid[i][i2] = dataInputStream.readShort();
                }
            }
            dataInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static int[][] intGrid;

    public static void clearIntGrid() {
        intGrid = null;
    }

    public static void loadIntGrid(String path) {
        try {
            DataInputStream dis = new DataInputStream(new Object().getClass().getResourceAsStream(path));
            // Dimensions are still shorts, while each value is a four-byte big-endian int.
            intGrid = new int[dis.readShort()][dis.readShort()];
            for (int i = 0; i < intGrid.length; i++) {
                for (int j = 0; j < intGrid[i].length; j++) {
                    intGrid[i][j] = dis.readInt();
                }
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * fileBuffer is left set, so the last buffer stays referenced until the next loadSpritePack
     * replaces it.
     */
    public static void clearSpritePack() {
        partData = null;
        hitRects = null;
        bodyRects = null;
        partFrames = null;
        actions = null;
    }

    public static void loadSpritePack(String path) {
        // A new 30000-byte buffer each call, and the cursor returns to 0 so parsing starts at the
        // first byte.
        fileBuffer = new byte[30000];
        readPos[0] = 0;
        try {
            InputStream resourceAsStream = new Object().getClass().getResourceAsStream(path);
            DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            dataInputStream.skip(0L);
            // One read may return only part of the stream, so reading goes on until it ends.
            int got = 0;
            int n;
            // read returns -1 at end of stream and 0 once no room is left; both end the loop, so
            // only the first 30000 bytes of a larger file are kept.
            while ((n = dataInputStream.read(fileBuffer, got, fileBuffer.length - got)) > 0) {
                got += n;
            }
            dataInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Read order is fixed: partData, partFrames, actions, then two grouped arrays.
        partData = readShortArray(fileBuffer, readPos);
        partFrames = readShortGrid(fileBuffer, readPos);
        actions = readShortGrid(fileBuffer, readPos);
        short[] groups = readShortArray(fileBuffer, readPos);
        // partFrames must already be read because it sizes both grouped tables. The first grouped
        // array goes to bodyRects and the second to hitRects.
        bodyRects = groupByIndex(groups, partFrames.length);
        groups = readShortArray(fileBuffer, readPos);
        hitRects = groupByIndex(groups, partFrames.length);
    }

    /**
     * Set only by loadIntTables, to 12 and 24.
     */
    static int smallFont;
    static int largeFont;

    private static byte[] fileBuffer = null;
    /**
     * Held in a one-element array so the parsing helpers share one cursor; each helper call moves
     * it past the bytes it consumed.
     */
    private static int[] readPos = {0};

    /**
     * Filled by loadSpritePack and nulled by clearSpritePack, so a reader must take its own
     * reference before the clear.
     */
    public static short[] partData;

    /**
     * One row per partFrames row, each a run of four-short entries, or null where no record named
     * that row; bodyRects has the same shape.
     */
    public static short[][] hitRects;

    public static short[][] bodyRects;

    public static short[][] partFrames;

    public static short[][] actions;

    private static short[] readShortArray(byte[] bArr, int[] iArr) {
        // The element count is the product of two header shorts: 3 and 5 give 15 values. Each
        // value is big-endian: bytes 0xFF and 0x38 give (-1 << 8) + 0x38 = -200, and masking to
        // 65336 then the cast bring it back to -200.
        short[] sArr = new short[(readShortAt(bArr, iArr) * readShortAt(bArr, iArr))];
        for (int i = 0; i < sArr.length; i++) {
            sArr[i] = (short) (((bArr[iArr[0]] << 8) + (bArr[iArr[0] + 1] & 255)) & 65535);
            iArr[0] = iArr[0] + 2;
        }
        return sArr;
    }

    private static short[][] readShortGrid(byte[] bArr, int[] iArr) {
        // A grid header holds a row count and a width; each row then has its own count, multiplied
        // by the width. Example: width 5 and a row count of 2 give a row of 10 shorts.
        short rowCount = readShortAt(bArr, iArr);
        short rowWidth = readShortAt(bArr, iArr);
        short[][] sArr = new short[rowCount][];
        for (int i = 0; i < rowCount; i++) {
            sArr[i] = new short[(readShortAt(bArr, iArr) * rowWidth)];
            for (int i2 = 0; i2 < sArr[i].length; i2++) {
                sArr[i][i2] = (short) (((bArr[iArr[0]] << 8) + (bArr[iArr[0] + 1] & 255)) & 65535);
                iArr[0] = iArr[0] + 2;
            }
        }
        return sArr;
    }

    /**
     * Java evaluates the left operand first, so the high byte comes from the lower position; the
     * cursor ends 2 further on and the result is signed.
     */
    private static short readShortAt(byte[] bArr, int[] iArr) {
        return (short) ((bArr[iArr[0]++] & 255) << 8 | (bArr[iArr[0]++] & 255));
    }

    // Each record is five shorts: a target index followed by four values appended to that index's group.
    private static short[][] groupByIndex(short[] records, int count) {
        // A null input gives null rather than an empty table.
        if (records == null) {
            return null;
        }
        short[][] groups = new short[count][];
        // Integer division drops a trailing part shorter than five shorts. Example: records
        // 2,a,b,c,d,2,e,f,g,h with count 3 give row 2 = a through h, while rows 0 and 1 stay null.
        for (int r = 0; r < (records.length / 5); r++) {
            short target = records[r * 5];
            // The target index must lie in 0 to count-1. Indices with no record stay null.
            short[] existing = groups[target];
            short[] entry = {records[(r * 5) + 1], records[(r * 5) + 2], records[(r * 5) + 3], records[(r * 5) + 4]};
            int length = existing == null ? 0 : existing.length;
            // Each append copies the row into an array four longer, so earlier records stay first,
            // in file order.
            short[] merged = new short[length + entry.length];
            if (existing != null) {
                System.arraycopy(existing, 0, merged, 0, existing.length);
            }
            System.arraycopy(entry, 0, merged, length, entry.length);
            groups[target] = merged;
        }
        return groups;
    }

    /**
     * Copies element by element into a new array of equal length; a null source throws
     * NullPointerException.
     */
    public static short[] copyShorts(short[] source) {
        short[] copy = new short[source.length];
        for (int i = 0; i < source.length; i++) {
            copy[i] = source[i];
        }
        return copy;
    }

    /**
     * The first argument does not change the result. For positive i2 the value starts at 2 and
     * doubles i2-1 times, giving 2 to the power i2; zero gives 1 and a negative i2 gives 2.
     * Example: i2 = 3 doubles twice, from 2 to 8.
     */
    public static int powerOfTwo(int i, int i2) {
        int i3 = 2;
        if (i2 == 0) {
            i3 = 1;
        } else if (i2 > 0) {
            for (int i4 = 0; i4 < i2 - 1; i4++) {
                i3 <<= 1;
            }
        }
        return i3;
    }

    /**
     * The array is sized from available() and readFully fills exactly that many bytes; if an
     * IOException comes before the array exists, null is returned.
     */
    public static byte[] readResourceBytes(String path) {
        byte[] bArr = null;
        try {
            InputStream resourceAsStream = new Object().getClass().getResourceAsStream(path);
            bArr = new byte[resourceAsStream.available()];
            new DataInputStream(resourceAsStream).readFully(bArr);
            resourceAsStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bArr;
    }

    static int[] narrowGlyphCodes;
    static int[] wideGlyphCodes;

    /**
     * The font sizes are set before the file is opened, so they hold even when reading fails. Each
     * table has an int count, not a short as in the other loaders, followed by that many ints; the
     * int parameter does not affect the result.
     */
    public static void loadIntTables(String path, int i) {
        smallFont = 12;
        largeFont = 24;
        try {
            DataInputStream dataInputStream = new DataInputStream(new Object().getClass().getResourceAsStream(path));
            narrowGlyphCodes = new int[dataInputStream.readInt()];
            for (int i2 = 0; i2 < narrowGlyphCodes.length; i2++) {
                narrowGlyphCodes[i2] = dataInputStream.readInt();
            }
            wideGlyphCodes = new int[dataInputStream.readInt()];
            for (int i3 = 0; i3 < wideGlyphCodes.length; i3++) {
                wideGlyphCodes[i3] = dataInputStream.readInt();
            }
            dataInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read by loadMap as a four-byte int just after the header.
     */
    static int mapTag;
}
