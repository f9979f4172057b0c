/*
 * A Canvas that draws digit-sprite numbers, a five-slot save list, a volume settings page and a
 * paged text viewer, and turns key input into changes of this shared state. Settings, save-slot
 * records and bit flags are written into RmsStore records as byte streams. The slot list and its
 * key handler share archiveRecords and the animStep/pageSubOffset window. The settings page and
 * its handler share volumes and menuIndex. The private save/load helpers expect their store to be
 * opened already, which is why the public entry points wrap them in open() and close().
 */
package src;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;

/**
 * Also a Runnable. Most draw routines below place UI sprites and text at fixed screen coordinates.
 */
public final class GameCanvas extends Canvas implements Runnable {
    GameMidlet midlet;
    private GameState gameState;
    RmsStore[] sprites;
    RmsStore currentSprite;
    ArchiveData archive;
    private SoundPlayer soundPlayer;
    BattleState battle2;
    private long lastTime;
    byte mode;
    byte animIndex;
    byte menuColumn;
    private byte menuPage;
    /**
     * Two rows of ten colours, passed whole to drawTextLines when the settings help text is drawn.
     */
    final int[][] palette = {{16777215, 9262389, 0, 6674541, 4044011, 11689977, 16359727, 15348043, 1615615, 16777215},
            {4044011, 0, 0, 6674541, 4044011, 11689977, 16359727, 15348043, 1615615, 16777215}};
    /**
     * Row 1 maps a flip index 0..7 to the transform value that drawFrame passes on.
     */
    final byte[][] drawOrder = {{2, 3, 0, 1, 5, 4, 7, 6}, {0, 5, 3, 6, 2, 4, 1, 7}};
    int cameraX;
    int cameraY;
    int selected;
    int cursor;
    private byte counter;
    private byte cursorY;
    private short[][] frameRects;
    private short[][] animSequences;
    private short[][] enemyStats;
    private int elapsed;
    // 数字字体：起始图块索引与字宽
    private short[][] encounterTable = {{1, 4}, {12, 4}, {23, 8}, {33, 9}, {43, 3}, {53, 4}, {63, 6}, {345, 8}, {356, 8}};
    /**
     * Five slots of seven ints. A first entry of -1 marks an empty slot. Entries 0..3 are drawn as
     * levels when non-negative, and entries 4..6 are joined into a play-time string.
     */
    private int[][] archiveRecords;
    byte[] flags = {0, 1}; // flags[0] 的每一位代表一个标识
    /**
     * Index of the top slot in the two-row visible window; pageSubOffset (0 or 1) picks the row
     * inside it.
     */
    private byte animStep;
    private byte pageSubOffset;
    byte menuCursor;
    /**
     * True while a confirmation or message popup covers the slot list. Scrolling is blocked and
     * the keys act on the popup.
     */
    private boolean paused;
    /**
     * Chooses the popup shown in save mode: 0 asks to overwrite, 1 refuses the reserved last slot.
     */
    private byte confirmChoice;
    /**
     * Track index from the last loadMusic call; stays -1 until a track is loaded, so volume
     * changes can reload the same track.
     */
    private int selected2 = -1;
    private String[] mapNames;
    /**
     * Page whose hint text is cached in mapNames; -1 makes the first loadTextPage call always
     * wrap.
     */
    private int loadedPage = -1;
    /**
     * Five percentages. The settings page keeps them at 0..100 for entry 0 and 0..90 for the rest,
     * and they are stored as record 1 of the main store.
     */
    byte[] volumes = {50, 50, 50, 50, 50};
    private byte menuIndex; //选中的菜单项
    private boolean autoUse;
    String[][] dialogLines;
    /**
     * Index of the dialog page being viewed; frameIndex is the first line shown on that page.
     */
    byte columns;
    byte frameIndex;
    short[][] effectData2;

    // 每帧占5个short：图块索引和4个绘制参数
    public final void drawFrame(SpriteSheet[] sheets, short[] frames, int frame, int offsetX, int offsetY, int anchor, int flip, int x, int y) {
        // Frame n starts at short n*5; for example, frame 3 reads shorts 15..19 as sheet index,
        // clip x, clip y, clip width and clip height.
        this.elapsed = frame * 5;
        SpriteSheet sheet = sheets[frames[this.elapsed]];
        short clipX = frames[this.elapsed + 1];
        short clipY = frames[this.elapsed + 2];
        short clipWidth = frames[this.elapsed + 3];
        short clipHeight = frames[this.elapsed + 4];
        // The flip index picks a transform from row 1 of drawOrder; for example, flip 1 gives 5.
        byte transform = this.drawOrder[1][flip];
        this.cameraX = x + offsetX;
        this.cameraY = y + offsetY;
        this.drawSpriteFrame(sheet, this.cameraX, this.cameraY, anchor, transform, clipX, clipY, clipWidth, clipHeight);
    }

    public final void drawMainTitle() {
        drawUiSprite(0, 120, 160, 3, 0);
    }

    public final void drawArchiveMenu(boolean fullHeight, boolean showActions) {
        drawUiLayer(46, 120, 90, 20);
        if (fullHeight) {
            drawUiLayer(47, 15, 155, 20);
        }
        if (showActions) {
            drawUiLayer(48, 225, 155, 20);
        }
    }

    public final void drawSlotTitle() {
        drawUiLayer(163, 0, 120, 20);
    }

    public final void drawWelcome() {
        drawUiLayer(0, 120, 160, 20);
    }

    public final void drawHelp() {
        drawUiLayer(1, 120, 160, 20);
    }

    /**
     * Draws value one digit sprite at a time: the tile is fontData[0] plus the digit, and x
     * advances by fontData[1]. Only non-negative values can be drawn, because each character is
     * parsed as a digit. The returned x is the left edge after alignment.
     */
    public final int drawNumberAligned(int fontIndex, int value, int x, int y, int align) {
        String str = Integer.toString(value);
        short[] fontData = this.encounterTable[fontIndex];
        // The listed anchors move x left by half or all of the string width and swap in an anchor
        // that starts at that edge. For example, with font row 2 (width 8), 123 and anchor 17, x
        // shifts by 3*8>>1 = 12 and the anchor becomes 20.
        switch (align) {
            case 3:
                x -= str.length() * fontData[1] >> 1;
                align = 6;
                break;
            case 17:
                x -= str.length() * fontData[1] >> 1;
                align = 20;
                break;
            case 24:
                x -= str.length() * fontData[1];
                align = 20;
                break;
            case 33:
                x -= str.length() * fontData[1] >> 1;
                align = 36;
                break;
            case 40:
                x -= str.length() * fontData[1];
                align = 36;
                break;
        }

        int num = x;
        for(int i = 0; i < str.length(); ++i) {
            int digit = Integer.parseInt(str.charAt(i) + "");
            this.drawUiSprite(fontData[0] + digit, num, y, align, 0);
            num += fontData[1];
        }
        return x;
    }

    public final void drawRatio(int fontIndex, int hp, int maxHp, int x, int y, int draw) {
        String hpStr = Integer.toString(hp);
        String maxHpStr = Integer.toString(maxHp);
        short[] fontData = this.encounterTable[fontIndex];
        // The width counts both numbers plus one separator glyph and is halved to centre on x. For
        // example, hp 45, maxHp 120 and width 4 give (2+3+1)*4>>1 = 12, so drawing starts at x-12.
        int centerX = x - ((hpStr.length() + maxHpStr.length() + 1) * fontData[1] >> 1);

        int figureIndex;
        for(figureIndex = 0; figureIndex < hpStr.length(); ++figureIndex) {
            hp = Integer.parseInt(hpStr.charAt(figureIndex) + "");
            this.drawUiSprite(fontData[0] + hp, centerX, y, 36, 0);
            centerX += fontData[1];
        }

        // Tile offset 10 in the font row is the separator glyph drawn between the two numbers.
        this.drawUiSprite(fontData[0] + 10, centerX, y, 36, 0);
        x = centerX + fontData[1];

        for(figureIndex = 0; figureIndex < maxHpStr.length(); ++figureIndex) {
            maxHp = Integer.parseInt(maxHpStr.charAt(figureIndex) + "");
            this.drawUiSprite(fontData[0] + maxHp, x, y, 36, 0);
            x += fontData[1];
        }
    }

    public final void drawSignedNumber(int fontIndex, int value, int delta, int x, int y, int align) {
        // The base digits always use font row 2. The delta uses row 7 when it is positive and row
        // 8 when it is negative, and only its absolute value is printed.
        short[] baseFont = this.encounterTable[2];
        short[] signedFont = this.encounterTable[7];
        if (delta < 0) {
            delta = -delta;
            signedFont = this.encounterTable[8];
        }

        String baseText = Integer.toString(value);
        String signedText = Integer.toString(delta);

        int i;
        int charIndex;
        for(i = 0; i < baseText.length(); ++i) {
            charIndex = Integer.parseInt(baseText.charAt(i) + "");
            this.drawUiSprite(baseFont[0] + charIndex, x, y, 20, 0);
            x += baseFont[1];
        }

        // A zero delta draws nothing after the base number. Otherwise the row's tile 10 comes
        // first, then the delta digits, with align reused as the running x.
        if (delta != 0) {
            this.drawUiSprite(signedFont[0] + 10, x, y, 20, 0);
            align = x + signedFont[1];

            for(i = 0; i < signedText.length(); ++i) {
                charIndex = Integer.parseInt(signedText.charAt(i) + "");
                this.drawUiSprite(signedFont[0] + charIndex, align, y, 20, 0);
                align += signedFont[1];
            }
        }

    }

    /**
     * The target store must already be open, as in setFlag and setArchiveRecord.
     */
    public final void writeStoreRecord(int storeId, byte[] data, int recordType) {
        this.sprites[storeId].setRecord(recordType, data);
    }

    public final byte[] readStoreRecord(int storeId, int recordType) {
        return this.sprites[storeId].getRecord(recordType);
    }

    /**
     * Opens the main store. A store with no records is first-run data: it gets defaults. Otherwise
     * volumes and the archive's purchase state are read back. The store is closed on both paths.
     */
    private void loadSettings() {
        this.currentSprite.open();
        if (this.currentSprite.getRecordCount() == 0) {
            // Two one-byte placeholder records are added so record ids 1 and 2 exist before
            // setRecord writes into them.
            byte[] data = new byte[]{0};

            for(int i = 0; i < 2; ++i) {
                this.currentSprite.addRecord(data);
            }

            this.writeMainRecord(this.volumes, 1);
            this.archive.saveData();
        } else {
            // The record length sets the length of volumes, so it must keep five entries for the
            // settings page to index.
            this.volumes = this.readMainRecord(1);
            ArchiveData gd = this.archive;
            byte[] data = gd.game.readMainRecord(2);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            // Record 2 layout: one byte unlocked, one byte per purchasedCounts entry, then one
            // byte gauge. A short record ends in an exception that is only printed, and fields
            // read before it keep their new values.
            try {
                gd.unlocked = dis.readByte();

                for(int i = 0; i < gd.purchasedCounts.length; ++i) {
                    gd.purchasedCounts[i] = dis.readByte();
                }

                gd.gauge = dis.readByte();
                dis.close();
                bais.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        this.currentSprite.close();
    }

    public final void writeMainRecord(byte[] data, int recordType) {
        this.currentSprite.setRecord(recordType, data);
    }

    public final byte[] readMainRecord(int recordType) {
        return this.currentSprite.getRecord(recordType);
    }

    private void loadRecords() {
        // Every slot is reset to empty before any read, so an empty store or a failed read leaves
        // slots marked empty.
        this.archiveRecords = new int[5][7];

        for(int i = 0; i < this.archiveRecords.length; ++i) {
            this.archiveRecords[i][0] = -1;
        }

        this.sprites[5].open();
        int count = this.sprites[5].getRecordCount();
        // On first run, two placeholder records are added, then the all-empty slots go to record 1
        // and the flags to record 2.
        if (count == 0) {
            byte data = 0;

            for(count = 0; count < 2; ++count) {
                this.sprites[5].addRecord(new byte[]{data});
            }

            this.saveRecords();
            this.saveFlags();
        } else {
            GameCanvas gc = this;
            byte[] data = gc.readStoreRecord(5, 1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            try {
                // Reads 35 ints in row-major order, the same order saveRecords writes them: 140
                // bytes.
                for(int i = 0; i < gc.archiveRecords.length; ++i) {
                    for(int j = 0; j < gc.archiveRecords[i].length; ++j) {
                        gc.archiveRecords[i][j] = dis.readInt();
                    }
                }

                dis.close();
                bais.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            this.loadFlags();
        }

        this.sprites[5].close();
    }

    /**
     * Counts slots whose first entry is non-negative, meaning occupied.
     */
    public final int countArchives() {
        int count = 0;

        for(int i = 0; i < this.archiveRecords.length; ++i) {
            if (this.archiveRecords[i][0] >= 0) {
                ++count;
            }
        }

        return count;
    }

    public final boolean isFlagSet(int flagBit) {
        // Tests one bit of flags[0]; for example, flagBit 3 tests mask 8. Only bits 0..7 matter,
        // because flags[0] is a byte.
        if ((this.flags[0] & 1 << flagBit) != 0) {
            return true;
        }
        return false;
    }

    public final void setFlag(byte flagBit) {
        // The flag is saved as soon as it is set, with store 5 opened and closed around the write.
        this.flags[0] |= 1 << flagBit;
        GameCanvas gc = this;
        gc.sprites[5].open();
        gc.saveFlags();
        gc.sprites[5].close();
    }

    /**
     * Writes every flags byte to record 2 of store 5. The caller must have opened the store.
     */
    private void saveFlags() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for(int i = 0; i < this.flags.length; ++i) {
                dos.writeByte(this.flags[i]);
            }

            byte[] data = baos.toByteArray();
            this.writeStoreRecord(5, data, 2);
            dos.close();
            baos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void loadFlags() {
        byte[] data = this.readStoreRecord(5, 2);
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        try {
            for(int i = 0; i < this.flags.length; ++i) {
                this.flags[i] = dis.readByte();
            }

            dis.close();
            bais.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Serialises all five slots, 35 ints in row-major order, into record 1 of store 5. The caller
     * must open the store.
     */
    private void saveRecords() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for(int i = 0; i < this.archiveRecords.length; ++i) {
                for(int j = 0; j < this.archiveRecords[i].length; ++j) {
                    dos.writeInt(this.archiveRecords[i][j]);
                }
            }

            byte[] data = baos.toByteArray();
            this.writeStoreRecord(5, data, 1);
            dos.close();
            baos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public final void setArchiveRecord(int index, int[] record) {
        // The caller's array becomes the slot itself, with no copy made. All five slots are then
        // rewritten to storage.
        this.archiveRecords[index] = record;
        this.sprites[5].open();
        this.saveRecords();
        this.sprites[5].close();
    }

    /**
     * Absolute slot index, 0..4: the window top plus the row inside it.
     */
    public final int getSelectedIndex() {
        return this.animStep + this.pageSubOffset;
    }

    public final void handleInput() {
        // The 327712 group is checked first, so it wins over the others. It acts on the selected
        // slot, with menuCursor 0 used for saving and 1 for loading.
        if (KeyInput.isHeld(327712)) {
            switch(this.menuCursor) {
                case 0:
                    if (this.paused) {
                        switch(this.confirmChoice) {
                            case 0:
                                this.paused = false;
                                this.battle2.actionPhase = 4;
                                break;
                        }
                    } else if (this.getSelectedIndex() == 4) {
                        this.paused = true;
                        this.confirmChoice = 1;
                    } else if (this.archiveRecords[this.getSelectedIndex()][0] == -1) {
                        this.battle2.actionPhase = 4;
                    } else {
                        this.paused = true;
                        this.confirmChoice = 0;
                    }
                    break;
                case 1:
                    if (!this.paused) {
                        // In load mode, an empty slot opens the empty-save message; an occupied
                        // one calls setState(3, 0, 9).
                        if (this.archiveRecords[this.getSelectedIndex()][0] == -1) {
                            this.paused = true;
                        } else {
                            this.setState(3, 0, 9);
                        }
                    }
            }
        } else if (!KeyInput.isHeld(4100) && !KeyInput.isRepeating(4100, 10)) {
            if (!KeyInput.isHeld(8448) && !KeyInput.isRepeating(8448, 10)) {
                // The 131072 key closes an open popup. With no popup, it calls setState(3) in save
                // mode or clears gameState.selectedItem in load mode.
                if (KeyInput.isHeld(131072)) {
                    switch(this.menuCursor) {
                        case 0:
                            if (!this.paused) {
                                this.setState(3);
                            } else {
                                switch(this.confirmChoice) {
                                    case 0:
                                        this.paused = false;
                                        break;
                                    case 1:
                                        this.paused = false;
                                }
                            }
                            return;
                        case 1:
                            if (this.paused) {
                                this.paused = false;
                            } else {
                                this.gameState.selectedItem = 0;
                            }

                            return;
                        default:
                            return;
                    }
                }
            } else if (!this.paused) {
                // Moves forward through the slots: first to the lower row, then by scrolling the
                // window. Past the last window (animStep above length-2, which is 3) it wraps to
                // slot 0. For example, from slot 4 (3+1) it goes to animStep 0 and row 0.
                if (this.pageSubOffset <= 0) {
                    ++this.pageSubOffset;
                } else {
                    ++this.animStep;
                    if (this.animStep > this.archiveRecords.length - 2) {
                        this.animStep = 0;
                        this.pageSubOffset = 0;
                    }
                }
            }
        } else if (!this.paused) {
            // Moves backward: first to the upper row, then by scrolling. Below 0 it wraps to
            // animStep 3 and row 1, which is slot 4.
            if (this.pageSubOffset > 0) {
                --this.pageSubOffset;
            } else {
                --this.animStep;
                if (this.animStep < 0) {
                    this.animStep = (byte)(this.archiveRecords.length - 2);
                    this.pageSubOffset = 1;
                }
            }
        }

    }

    public final void drawArchiveList() {
        drawMainTitle();
        this.drawUiLayer(2, 120, 307, 20);
        this.drawUiLayer(26, 120, 0, 20);
        this.drawWelcome();
        drawHelp();

        // Draws the two visible slots. x1, 40 or 170, is passed in the vertical coordinate
        // position.
        for(int v = 0; v < 2; ++v) {
            int y = v + this.animStep;
            int x1 = 40 + v * 130;
            this.drawUiLayer(74, 120, x1, 20);
            String[] levels = new String[]{"一", "二", "三", "四", "五"};
            this.drawTextOutlined("存档" + levels[y], 120, x1, 17, 16777215, 14221312);
            if (this.archiveRecords[y][0] == -1) {
                this.drawText("空存档", 120, x1 + 60, 17, 4467752);
            } else {
                String timeStr = "";

                int x;
                // Entries 4..6 are zero-padded and joined with colons; for example, 1, 5 and 30
                // become "01:05:30".
                for(x = 4; x < this.archiveRecords[y].length; ++x) {
                    if (this.archiveRecords[y][x] < 10) {
                        timeStr = timeStr + 0;
                    }

                    timeStr = timeStr + this.archiveRecords[y][x];
                    if (x < this.archiveRecords[y].length - 1) {
                        timeStr = timeStr + ":";
                    }
                }

                this.drawText("游戏时间 " + timeStr, 70, x1 + 35, 20, 4467752);

                // The four level entries form a 2x2 grid. For example, entry 3 goes to ax 35+90 =
                // 125 and ay x1+60+30. A negative entry is skipped.
                for(x = 0; x < 4; ++x) {
                    if (this.archiveRecords[y][x] >= 0) {
                        int ax = 35 + x % 2 * 90;
                        int ay = x1 + 60 + x / 2 * 30;
                        this.drawUiLayer(x + 150, ax - 15, ay - 28, 20);
                        this.drawText("等级" + this.archiveRecords[y][x], ax + 35, ay, 20, 4467752);
                    }
                }
            }
        }

        this.drawSelector(222, 140 + this.pageSubOffset * 130);

        // 滚动条
        int selectedIndex = this.getSelectedIndex();
        int count = this.archiveRecords.length;
        int barColor = 2824986;
        if (count <= 0) {
            count = 1;
        }

        // With 5 slots, the bar is 126/5 = 25 high and selection n puts its top at 90+25n. The
        // last slot is pinned to 216-25 = 191, so the bar's bottom lands on 216 even though 5*25
        // falls short of 126.
        int barHeight = 126 / count;
        if (barHeight <= 0) {
            barHeight = 1;
        }

        int barY;
        if (selectedIndex == count - 1) {
            barY = 216 - barHeight;
        } else {
            barY = 90 + selectedIndex * barHeight;
        }
        this.drawUiLayer(69, 10, 90, 20);
        this.fillRect(barColor, 12, barY + 9, 3, barHeight);
        // Single pixels just above and below the bar give it rounded ends.
        this.fillRect(barColor, 13, barY + 9 - 1, 1, 1);
        this.fillRect(barColor, 13, barY + 9 + barHeight, 1, 1);
        if (this.paused) {
            switch(this.menuCursor) {
                case 0:
                    switch(this.confirmChoice) {
                        case 0:
                            this.drawArchiveMenu(true, true);
                            this.drawText("确定覆盖旧存档吗？", 120, 110, 17, 0);
                            break;
                        case 1:
                            this.drawArchiveMenu(false, true);
                            this.drawText("系统存档，玩家无法存储。", 120, 110, 17, 0);
                    }
                    break;
                case 1:
                    this.drawArchiveMenu(false, true);
                    this.drawText("空存档！", 120, 110, 17, 0);
            }
        }

    }

    private void loadMusic(int index) {
        this.selected2 = index;
        SoundPlayer sound = this.soundPlayer;
        // Any current track is stopped before its player is replaced with the MIDI resource
        // /data/<index>.m.
        String path = "/data/" + index + ".m";
        sound.stop();
        try {
            sound.player = Manager.createPlayer(sound.getClass().getResourceAsStream(path), "audio/midi");
            // Realize and prefetch are skipped when getState() is 0, which is Player.CLOSED. The
            // volume is applied either way. A failure is only printed.
            if (sound.player != null && sound.player.getState() != 0) {
                sound.player.realize();
                sound.player.prefetch();
            }
            sound.applyVolume();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadTextPage(int index) {
        // The hint is wrapped to width 220 only when the page changes, so drawMenu can call this
        // every frame.
        if (loadedPage != index) {
            mapNames = wrapText(settingHints[index], 220, 1);
            loadedPage = index;
        }
    }

    public final void handleMenuKeys() {
        // Input in the 327712 group does nothing on the settings page.
        if (!KeyInput.isHeld(327712)) {
            if (!KeyInput.isHeld(4100) && !KeyInput.isRepeating(4100, 10)) {
                if (!KeyInput.isHeld(8448) && !KeyInput.isRepeating(8448, 10)) {
                    if (KeyInput.isHeld(16400) || KeyInput.isRepeating(16400, 10)) {
                        // Lowers the selected entry by 10 and clamps it at 0. For entry 0, the new
                        // level goes to the sound player, and the current track is reloaded and
                        // played so the change can be heard.
                        this.volumes[this.menuIndex] -= 10;
                        this.volumes[this.menuIndex] = this.volumes[this.menuIndex] < 0 ? 0 : this.volumes[this.menuIndex];
                        switch(this.menuIndex) {
                            case 0:
                                this.soundPlayer.volume = this.volumes[this.menuIndex];
                                this.loadMusic(this.selected2);
                                this.soundPlayer.applyVolume();
                                this.soundPlayer.play();
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                        }
                    } else if (KeyInput.isHeld(32832) || KeyInput.isRepeating(32832, 10)) {
                        // Raises by 10 before clamping; the byte cannot overflow, since 100+10 =
                        // 110. Entry 0 is capped at 100 and applied to the track at once; entries
                        // 1..4 are capped at 90.
                        this.volumes[this.menuIndex] += 10;
                        switch(this.menuIndex) {
                            case 0:
                                this.volumes[this.menuIndex] = this.volumes[this.menuIndex] > 100 ? 100 : this.volumes[this.menuIndex];
                                this.soundPlayer.volume = this.volumes[this.menuIndex];
                                this.loadMusic(this.selected2);
                                this.soundPlayer.applyVolume();
                                this.soundPlayer.play();
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                this.volumes[this.menuIndex] = this.volumes[this.menuIndex] > 90 ? 90 : this.volumes[this.menuIndex];
                        }
                    } else if (KeyInput.isHeld(131072)) {
                        // The 131072 key saves volumes to record 1 of the main store and then
                        // leaves the page according to mode: mode 1 clears gameState.selectedItem
                        // and mode 7 clears battle2.effectData2.
                        GameCanvas gc = this;
                        gc.currentSprite.open();
                        gc.writeMainRecord(gc.volumes, 1);
                        gc.currentSprite.close();
                        switch(this.mode) {
                            case 1:
                                this.gameState.selectedItem = 0;
                                break;
                            case 7:
                                this.battle2.effectData2 = 0;
                        }
                    }
                } else {
                    // Forward and backward selection both wrap around the settingNames list.
                    this.menuIndex = (byte)(++this.menuIndex > this.settingNames.length - 1 ? 0 : this.menuIndex);
                }
            } else {
                this.menuIndex = (byte)(--this.menuIndex < 0 ? this.settingNames.length - 1 : this.menuIndex);
            }
        }

    }

    public final void drawMenu() {
        this.drawMainTitle();
        // The highlight bar follows the selected row, 30 pixels per row starting at 60.
        this.drawUiLayer(205, 120, 60 + this.menuIndex * 30, 20);

        for(int i = 0; i < this.settingNames.length; ++i) {
            this.drawTextOutlined(this.settingNames[i], 35, 60 + i * 30, 20, 16777215, 0);
            this.drawText(this.volumes[i] + "%", 175, 60 + i * 30, 17, 16777215);
            this.drawCursorArrow(2, 155, 60 + i * 30 - 4, 24);
            this.drawCursorArrow(3, 195, 60 + i * 30 - 4, 20);
        }

        // The selected row's hint is wrapped only when the row changes, then drawn from y 260.
        this.loadTextPage(this.menuIndex);
        this.drawTextLines(this.mapNames, 10, 260, 20, 0, this.mapNames.length, 16777215, this.palette);
        this.drawHelp();
    }

    /**
     * When the canvas is hidden, the current mode is saved in menuPage and the mode becomes 10,
     * with sound stopped and keys released. Mode 5 is never replaced. Once the mode is 10, autoUse
     * stays false and a repeated hide changes nothing.
     */
    protected final void hideNotify() {
        KeyInput.clearCurrent();
        if (this.mode != 10) {
            this.autoUse = true;
        }

        if (this.autoUse && this.mode != 5) {
            this.autoUse = false;
            this.menuPage = this.mode;
            this.mode = 10;
            this.soundPlayer.stop();
            KeyInput.releaseAll();
        }

    }

    public final void handleSelectKeys() {
        if (!KeyInput.isHeld(4100) && !KeyInput.isRepeating(4100, 10)) {
            if (!KeyInput.isHeld(8448) && !KeyInput.isRepeating(8448, 10)) {
                if (!KeyInput.isHeld(16400) && !KeyInput.isRepeating(16400, 10)) {
                    if (!KeyInput.isHeld(32832) && !KeyInput.isRepeating(32832, 10)) {
                        if (KeyInput.isHeld(131072)) {
                            switch(this.mode) {
                                case 1:
                                    this.gameState.selectedItem = 0;
                                    break;
                                case 7:
                                    this.battle2.effectData2 = 0;
                            }
                        }
                    } else {
                        // Switching dialog pages wraps around and restarts the new page at its
                        // first line.
                        this.columns = (byte)(++this.columns > this.dialogLines.length - 1 ? 0 : this.columns);
                        this.frameIndex = 0;
                    }
                } else {
                    this.columns = (byte)(--this.columns < 0 ? this.dialogLines.length - 1 : this.columns);
                    this.frameIndex = 0;
                }
            } else {
                // Scrolling down is capped so the first shown line is at most the line count minus
                // 11. For example, 15 lines allow a start of 4, and fewer than 11 lines keep it at
                // 0.
                byte max = (byte)(this.dialogLines[this.columns].length - 11);
                max = max < 0 ? 0 : max;
                this.frameIndex = (byte)(++this.frameIndex > max ? max : this.frameIndex);
            }
        } else {
            this.frameIndex = (byte)(--this.frameIndex < 0 ? 0 : this.frameIndex);
        }

    }
}
