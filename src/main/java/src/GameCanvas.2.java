/*
 * Draws every screen of the game from one paint method, choosing the screen by the byte field
 * mode. Each branch draws on a 240x320 area with helpers of this canvas. It also reads state held
 * by sibling objects: gameState for the front-end menus, battle2 for battle and task data, battle
 * for the world and region maps, and archive and dialogBox. Those objects reach back to this same
 * canvas through their owner or game fields. Several branches also advance frame counters and
 * switch sub-screens or modes while painting, so animation speed follows how often the screen is
 * repainted. Every mode, known or not, ends with paintOverlay.
 */
package src;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.Dialog;

/**
 * As a Canvas subclass, paint runs whenever the platform services a repaint. Other classes hold
 * this instance in their owner or game fields and draw through its helpers and its graphics field.
 */
public final class GameCanvas extends Canvas implements Runnable {

    GameMidlet midlet;

    /**
     * Supplies the splash screen in mode 0: its logoIndex picks which logo to show, logoImages
     * holds the pictures, and its game field leads back to a canvas for drawing.
     */
    private Renderer dialogBox;
    ArchiveData archive;

    private SoundPlayer soundPlayer;
    Camera camera;
    public Dialog engine;

    RmsStore[] sprites;
    RmsStore currentSprite;

    /**
     * Holds the live enemies and main units that the world map plots, with their mapState, kind,
     * typeId and positions. It also holds the unit groups triggered and finished during the mode
     * 16 flash, plus slotMap and unitTemplates, which are indexed by boss and template ids.
     */
    BattleField actors;

    /**
     * Provides the world map (mode 8), the region selection screens (mode 12), drawScene for mode
     * 7 and drawEffects for the mode 16 flash.
     */
    Board battle;
    /**
     * Shared battle and task state: the overlay animation of mode 3, the menu of mode 6, the
     * loading steps of mode 5, the main-task data used to highlight map areas and regions, and
     * drawMessage, which is drawn last in several modes.
     */
    BattleState battle2;
    /**
     * Front-end menu state read by mode 1; its selectedItem picks which menu page is drawn.
     */
    private GameState gameState;

    private long lastTime;
    boolean running;
    private long frameStart;
    /**
     * Replaced at the start of every paint. MIDP guarantees the Graphics passed to paint only for
     * the length of that call, so every helper that draws through this field depends on paint
     * having set it first.
     */
    Graphics graphics;

    /**
     * Selects the branch of paint. Values 0, 1, 3, 5 to 12, 16 and 17 have screens; any other
     * value draws only the cleared screen and the overlay.
     */
    byte mode;

    /**
     * Two rows of ten ints handed to the text helpers. The world map passes the first entry of
     * each row to buildPalette before drawing.
     */
    final int[][] palette = {{16777215, 9262389, 0, 6674541, 4044011, 11689977, 16359727, 15348043, 1615615, 16777215}, {4044011, 0, 0, 6674541, 4044011, 11689977, 16359727, 15348043, 1615615, 16777215}};
    /**
     * Read modulo small numbers throughout paint to time blinking and jitter. Examples: % 2 for
     * menu arrows, % 3 for promo arrows, % 10 < 8 for exit labels, % 20 < 15 for the region hint.
     */
    int frameCount;
    byte animIndex;
    byte menuColumn;
    int cameraY;
    int selected;
    int cursor;

    /**
     * Loading progress numerator in mode 5, measured against the length of the sequence chosen by
     * index.
     */
    private byte counter;
    private byte index;

    private byte cursorX;
    /**
     * Sub-screen of mode 5. 0 draws the progress bar, 1 calls battle2.updateFrame, and 2 draws the
     * battle scene under a loading caption.
     */
    private byte loadStep;

    private Sprite2[] actors2;
    private short[] actorHp;
    private short[][] frameRects;
    private short[][] animSequences;
    private String[] labels;
    /**
     * Index into animSequences of the sprite animation riding on the loading bar, or -1 for none.
     * Sequence 1 plays once and then sets this to -1; other sequences loop.
     */
    private byte activeAnim;
    /**
     * Pair counter into animSequences[activeAnim]. The frame read is the odd entry 1 + 2 *
     * animFrame, and the counter wraps once 2 * animFrame reaches the sequence length.
     */
    private byte animFrame;

    private Sprite2[] enemies;
    private short[] enemyHp;
    private short[][] enemyStats;

    /**
     * Row 1 is read in mode 3 as (duration, frame) pairs. Its length must be even, because the
     * overlay only stops when subIndex * 2 equals that length exactly.
     */
    short[][] mapData;
    private int elapsed;
    private byte animStep;

    private byte confirmChoice;

    private int selected2 = -1;
    private boolean autoUse;

    String[][] dialogLines;
    byte columns;
    byte frameIndex;
    /**
     * Set to true together with eventStep and effectTime reset to 0 when the mode 16 flash ends,
     * just before setState(3).
     */
    private boolean effectFlag;
    private short bossHp;
    private byte eventStep;
    short effectTime;
    private int cursorRow;
    private int animPhase;
    boolean canEnter;
    /**
     * Counts paints in mode 16. It reaches 17 after seventeen paints, which ends the flash and
     * switches to state 3.
     */
    byte blinkTimer;
    short[][] attackFrames;

    Sprite2[] attackSprites;
    short[] attackSpriteIds;
    short[][] effectData2;
    short[] batteryData;
    Sprite2[] activeUnit;
    short[] offsetX;
    short[][] faceRects;

    short[] offsetY;
    Sprite2[] bossSprites;
    short[][][] animationTable;

    private byte[][] mapIndices = {{102, 103}, {104}};

    short[][] dialogFrames;
    private int[] fontWidths;

    protected final void paint(Graphics graphics) {
        // Helpers such as fillRect, drawSprite and drawTextLines draw through this field, so it
        // must be assigned before anything else in paint.
        this.graphics = graphics;
        // The three arguments are the MIDP constants for the system face, plain style and small
        // size.
        this.graphics.setFont(Font.getFont(0, 0, 8));
        // Resets the clip to the full screen so that each paint starts unclipped; mode 5 narrows
        // the clip temporarily for its progress bar.
        this.graphics.setClip(0, 0, 240, 320);
        // Clears the whole screen first, so each mode only draws its own content on top. The first
        // argument is the colour, as in the other fillRect calls that pass a colour first.
        fillRect(0, 0, 0, 240, 320);
        switch (mode) {
            case 0:
                // splash logos
                if (this.dialogBox.logoIndex < 20) {
                    this.dialogBox.game.graphics.setColor(16748544);
                    this.dialogBox.game.graphics.fillRect(0, 0, 240, 320);
                    this.dialogBox.game.drawImage(this.dialogBox.logoImages[1], 120, 160, 3, 0);
                    break;
                }
                if (this.dialogBox.logoIndex < 40) {
                    this.dialogBox.game.graphics.setColor(0);
                    this.dialogBox.game.graphics.fillRect(0, 0, 240, 320);
                    this.dialogBox.game.drawImage(this.dialogBox.logoImages[0], 120, 160, 3, 0);
                }
                break;
            case 1:
                // Front-end screens. The page is chosen by gameState.selectedItem; page 5 hands
                // over to page 0 by itself after 30 paints.
                GameState state = this.gameState;
                state.owner.fillRect(11923447, 0, 0, 240, 320);
                switch (state.selectedItem) {
                    case 0:
                        // menuIndex[1] is read as pairs, and only the second value of each pair is
                        // used, one pair per paint. For example, a length of 8 gives 4 pairs; with
                        // frameCount 6, the index is (6 % 4) * 2 + 1 = 5.
                        state.owner.drawSpriteFrames(state.menuSprites, state.menuPalette, state.menuTiles, state.menuIndex[1][((state.owner.frameCount % (state.menuIndex[1].length >> 1)) << 1) + 1], 0, 0, 20);
                        // Draws a three-item carousel of itemOrder around modeFlag, wrapping at
                        // both ends. With modeFlag 0 the left slot shows the last item; with
                        // modeFlag equal to length - 1 the right slot shows itemOrder[0]. All item
                        // sprites are offset by 25.
                        if (state.modeFlag == 0) {
                            state.owner.drawSprite(state.menuSprites, state.menuPalette, state.itemOrder[state.itemOrder.length - 1] + 25, 0, 0, 17, 0, 24, 55);
                        } else {
                            state.owner.drawSprite(state.menuSprites, state.menuPalette, state.itemOrder[state.modeFlag - 1] + 25, 0, 0, 17, 0, 24, 55);
                        }
                        state.owner.drawSprite(state.menuSprites, state.menuPalette, state.itemOrder[state.modeFlag] + 25, 0, 0, 17, 0, 54, 55);
                        if (state.modeFlag == state.itemOrder.length - 1) {
                            state.owner.drawSprite(state.menuSprites, state.menuPalette, state.itemOrder[0] + 25, 0, 0, 17, 0, 85, 55);
                        } else {
                            state.owner.drawSprite(state.menuSprites, state.menuPalette, state.itemOrder[state.modeFlag + 1] + 25, 0, 0, 17, 0, 85, 55);
                        }
                        // Two copies of sprite 10 flank the carousel and jitter by one pixel per
                        // paint in opposite directions, using frameCount % 2.
                        state.owner.drawSprite(state.menuSprites, state.menuPalette, 10, 0, 0, 17, 2, 8 - state.owner.frameCount % 2, 80);
                        state.owner.drawSprite(state.menuSprites, state.menuPalette, 10, 0, 0, 17, 0, 101 + state.owner.frameCount % 2, 80);
                        // The archive menu and its labels are drawn only once ready is set.
                        if (state.ready) {
                            state.owner.drawArchiveMenu(true, true);
                            state.owner.drawTextLines(state.labels, 120, 110, 17, 0, state.labels.length, 0, state.owner.palette);
                        }
                        // timer cycles 1, 2, 3, 0 because it is incremented before the test. timer
                        // / 2 is 0 for values 1 and 0 and 1 for values 2 and 3, so each of the two
                        // zhudaImages frames stays up for two paints.
                        state.timer++;
                        if (state.timer == 4) {
                            state.timer = 0;
                        }
                        if (state.timer / 2 == 0) {
                            state.owner.drawImage(state.zhudaImages[0], 238, 318, 40, 0);
                        } else {
                            state.owner.drawImage(state.zhudaImages[1], 238, 318, 40, 0);
                        }
                        break;
                    case 1:
                        state.owner.drawMenu();
                        break;
                    case 2:
                        state.owner.drawPage();
                        break;
                    case 3:
                        // Scrolling text page. dialogLines[columns] is the current page,
                        // frameIndex is its first visible line, and 11 lines fit on screen.
                        GameCanvas canvas = state.owner;
                        canvas.drawMainTitle();
                        canvas.drawTextLines(canvas.dialogLines[canvas.columns], 10, 40, 20, canvas.frameIndex, 11, 0, canvas.palette);
                        // The page counter and left/right arrows appear only when there is more
                        // than one page; the counter is passed as columns + 1 out of
                        // dialogLines.length.
                        if (canvas.dialogLines.length > 1) {
                            canvas.drawRatio(1, canvas.columns + 1, canvas.dialogLines.length, 120, 315, 33);
                            canvas.drawCursorArrow(2, 105, 310, 10);
                            canvas.drawCursorArrow(3, 135, 310, 6);
                        }
                        // The up arrow shows whenever the page is scrolled down at all.
                        if (canvas.frameIndex != 0) {
                            canvas.drawCursorArrow(0, 120, 40, 33);
                        }
                        // The down arrow shows while more lines lie below. For a 15-line page the
                        // last scroll position is 15 - 11 = 4, and at frameIndex 4 the arrow is
                        // hidden.
                        if (canvas.dialogLines[canvas.columns].length > 11 && canvas.frameIndex != canvas.dialogLines[canvas.columns].length - 11) {
                            canvas.drawCursorArrow(1, 120, 290, 17);
                        }
                        canvas.drawHelp();
                        break;
                    case 4:
                        state.owner.drawArchiveList();
                        break;
                    case 5:
                        // Intro animation using cursor as a paint counter. Frames come from the
                        // odd entries of menuIndex[0] pairs, like the menu animation above.
                        if (state.cursor < 30) {
                            state.owner.drawSpriteFrames(state.menuSprites, state.menuPalette, state.menuTiles, state.menuIndex[0][((state.cursor % (state.menuIndex[0].length >> 1)) << 1) + 1], 0, 0, 20);
                        }
                        state.cursor++;
                        // After 30 paints the menu switches itself to page 0, so this branch stops
                        // running and cursor stops advancing.
                        if (state.cursor == 30) {
                            state.selectedItem = 0;
                        }
                        break;
                    case 6:
                        // Promo page with a scrolling banner, three rotating pages and a per-page
                        // progress bar.
                        GameState state2 = this.gameState;
                        state2.owner.graphics.setColor(0);
                        state2.owner.graphics.fillRect(0, 0, 240, 320);
                        // The banner moves 4 pixels left per paint. It restarts at x = 240 once it
                        // is further left than 12 pixels per character; a 10-character text, for
                        // example, restarts when x drops below -120.
                        state2.promoDelay -= 4;
                        if (state2.promoDelay < (-state2.warningText.length()) * 12) {
                            state2.promoDelay = 240;
                        }
                        state2.owner.graphics.setColor(16777215);
                        state2.owner.graphics.drawString(state2.warningText, state2.promoDelay, 10, 20);
                        state2.owner.drawImage(state2.tuImages[state2.frameTick], 120, 37, 17, 0);
                        state2.owner.graphics.setColor(16777215);
                        int index2 = 0;
                        // Lines of the current page are stacked 16 pixels apart (index2 << 4),
                        // starting at y = 124.
                        while (index2 < state2.promoTexts[state2.frameTick].length) {
                            state2.owner.graphics.drawString(state2.promoTexts[state2.frameTick][index2], 120, 124 + (index2 << 4), 17);
                            index2++;
                        }
                        // Every thumbnail is drawn first in its plain form ([i][0]) 45 pixels
                        // apart from x = 75. The one for the current page is then drawn again with
                        // its [1] image on top.
                        for (int i = 0; i < state2.tuijianImages.length; i++) {
                            state2.owner.drawImage(state2.tuijianImages[i][0], 75 + (i * 45), 238, 17, 0);
                        }
                        state2.owner.drawImage(state2.tuijianImages[state2.frameTick][1], 75 + (45 * state2.frameTick), 238, 17, 0);
                        // Anchor 3 is HCENTER | VCENTER in MIDP, so the loading image is centred
                        // on (120, 278).
                        state2.owner.graphics.drawImage(state2.loadingImage, 120, 278, 3);
                        // page counts 0 to 29 within a promo page. Each time it wraps, frameTick
                        // moves to the next of the three pages, returning to 0 after page 2.
                        state2.page++;
                        if (state2.page == 30) {
                            state2.page = 0;
                            state2.frameTick++;
                            if (state2.frameTick == 3) {
                                state2.frameTick = 0;
                            }
                        }
                        state2.owner.graphics.setColor(14614564);
                        // Fills the bar in proportion to page / 30, starting 3 pixels inside the
                        // image's left edge. For an image 120 wide at page 15, the fill is 120 *
                        // 15 / 30 - 2 = 58 pixels; at page 0 the width is -2, so nothing is
                        // filled.
                        state2.owner.graphics.fillRect((120 - (state2.loadingImage.getWidth() / 2)) + 3, 277, ((state2.loadingImage.getWidth() * state2.page) / 30) - 2, 3);
                        // The arrows move outward by frameCount % 3 pixels. Anchor 24 (TOP |
                        // RIGHT) keeps the left arrow ending at x = 45, and 20 (TOP | LEFT) starts
                        // the right arrow at 195.
                        state2.owner.graphics.drawImage(state2.leftArrowImage, (45 - (state2.owner.frameCount % 3)) + 0, 243, 24);
                        state2.owner.graphics.drawImage(state2.rightArrowImage, (195 + (state2.owner.frameCount % 3)) + 0, 243, 20);
                        state2.owner.graphics.setColor(16777215);
                        // Anchors 36 and 40 are BOTTOM | LEFT and BOTTOM | RIGHT, putting the two
                        // soft-key captions in the lower corners.
                        state2.owner.graphics.drawString("免费下载", 2, 318, 36);
                        state2.owner.graphics.drawString("退出", 238, 318, 40);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                // Draws the scene first; while battle2.frameLoaded is set, a timed UI animation is
                // layered on top.
                render();
                BattleState battleState = this.battle2;
                if (battleState.frameLoaded) {
                    GameCanvas game = battleState.game;
                    // subIndex selects the current pair; the frame value at the odd index
                    // (subIndex * 2 + 1) is the UI layer drawn at (120, 100).
                    byte b = battleState.subIndex;
                    game.drawUiLayer(game.mapData[1][(b << 1) + 1], 120, 100, 20);
                    // Tip text is shown only while subIndex is 4 to 8.
                    if (battleState.subIndex > 3 && battleState.subIndex < 9) {
                        battleState.game.drawTextOutlined(battleState.tipTexts[battleState.confirmIndex][0], 120, 94, 17, 16777215, 0);
                    }
                    // mapData[1] holds (duration, frame) pairs
                    if (++battleState.dialogState == battleState.game.mapData[1][battleState.subIndex << 1]) {
                        // Because dialogState is pre-incremented, a duration of 3 keeps a frame up
                        // for three paints. Once subIndex * 2 reaches the row length the animation
                        // resets and frameLoaded is cleared; a row of 10 pairs ends after subIndex
                        // 9.
                        battleState.dialogState = 0;
                        battleState.subIndex++;
                        if (battleState.subIndex << 1 == battleState.game.mapData[1].length) {
                            battleState.subIndex = 0;
                            battleState.frameLoaded = false;
                        }
                    }
                }
                break;
            case 5:
                // Loading screen, with the sub-screen chosen by loadStep.
                GameCanvas canvas2 = this;
                fillRect(0, 0, 0, 240, 320);
                switch (canvas2.loadStep) {
                    case 0:
                        // Frame 0 of the loading sprites is drawn first as the bar background at
                        // (120, 280).
                        canvas2.drawSpriteFrames(canvas2.actors2, canvas2.actorHp, canvas2.frameRects, 0, 120, 280, 20);
                        // width of the filled part of the loading bar
                        int width = 188 * (canvas2.counter * 100 / canvas2.animFrames[canvas2.index].length) / 100;
                        // The current clip is saved so it can be restored after the bar is drawn.
                        int lastClipX = canvas2.graphics.getClipX();
                        int lastClipY = canvas2.graphics.getClipY();
                        int lastClipWidth = canvas2.graphics.getClipWidth();
                        int lastClipHeight = canvas2.graphics.getClipHeight();
                        // Clipping to the computed width makes the full-length bar sprite show
                        // only its filled part.
                        canvas2.graphics.setClip(26, 255, width, 7);
                        canvas2.drawSprite(canvas2.actors2, canvas2.actorHp, 1, 0, 0, 20, 0, 26, 255);
                        // Without restoring the clip, the labels and the riding animation below
                        // would be cut to the bar's area.
                        canvas2.graphics.setClip(lastClipX, lastClipY, lastClipWidth, lastClipHeight);
                        canvas2.drawTextLines(canvas2.labels, 10, 20, 20, 0, canvas2.labels.length, 16777215, canvas2.palette);
                        if (canvas2.activeAnim >= 0) {
                            // The animation is positioned at the bar's leading edge, width + 26,
                            // so it moves along as loading progresses.
                            canvas2.drawSpriteFrames(canvas2.actors2, canvas2.actorHp, canvas2.frameRects, canvas2.animSequences[canvas2.activeAnim][1 + (canvas2.animFrame << 1)], width + 26, 258, 20);
                            canvas2.animFrame = (byte) (canvas2.animFrame + 1);
                            if (canvas2.animFrame << 1 == canvas2.animSequences[canvas2.activeAnim].length) {
                                canvas2.animFrame = 0;
                                switch (canvas2.activeAnim) {
                                    case 1:
                                        canvas2.activeAnim = (byte) -1;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        break;
                    case 1:
                        canvas2.battle2.updateFrame();
                        break;
                    case 2:
                        canvas2.battle2.render();
                        // A filled block under the caption keeps the loading text readable over
                        // the battle scene.
                        canvas2.fillRgbBlock(-1442840576, 60, 260, 120, 20);
                        canvas2.drawTextOutlined("资源载入中……", 120, 262, 17, 16711680, 16777215);
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                // Only menuColumn 3 redraws the scene behind the battle menu; for other values the
                // menu is drawn over the cleared screen.
                switch (menuColumn) {
                    case 3:
                        render();
                        break;
                    default:
                        break;
                }
                // Shifting by the negative camera shake offsets makes the whole menu panel shake
                // with the camera. The reverse translate afterwards keeps the offset from leaking
                // into paintOverlay.
                this.graphics.translate(-this.camera.shakeOffsetX, -this.camera.shakeOffsetY);
                BattleState battleState2 = this.battle2;
                // Both branches draw the same panel and head; the cursor at (120, 262) is drawn
                // only when battle2 is not busy.
                if (battleState2.busy) {
                    battleState2.game.drawUiLayer(162, 0, 320, 20);
                    battleState2.drawHead();
                } else {
                    battleState2.game.drawUiLayer(162, 0, 320, 20);
                    battleState2.drawHead();
                    battleState2.drawCursor(120, 262);
                }
                // Shows 3 menu lines starting at pageStart, with lineIndex passed to
                // drawTextColumns.
                battleState2.game.drawTextColumns(battleState2.menuLabels, 10, 270, 20, battleState2.pageStart, 3, battleState2.lineIndex, battleState2.game.palette);
                this.graphics.translate(this.camera.shakeOffsetX, this.camera.shakeOffsetY);
                break;
            case 7:
                // Draw order sets the layering: battle scene, then the board scene, then the
                // message on top.
                this.battle2.render();
                this.battle.drawScene();
                this.battle2.drawMessage();
                break;
            case 8:
                // world map
                Board board = this.battle;
                // The map palette is built from the first entry of each palette row before any
                // text is drawn.
                board.game.buildPalette(board.game.palette[0][0], board.game.palette[1][0]);
                // Everything up to the reverse translate is drawn in map coordinates shifted by
                // mapOffsetX and mapOffsetY. The header, footer and legend are drawn afterwards so
                // they stay fixed on screen.
                board.game.graphics.translate(board.mapOffsetX, board.mapOffsetY);
                // areaOrigins is indexed by area id, while areaSizes, doorData and markerData are
                // indexed by position in areaIds. This is why origins are looked up through
                // areaIds[area].
                for (int area = 0; area < board.areaIds.length; area++) {
                    int fillColor;
                    int borderColor;
                    // the area of the current main task is highlighted
                    if (board.areaIds[area] == board.game.battle2.missionDataMain[board.game.battle2.musicId][2]) {
                        fillColor = 4596992;
                        borderColor = 9188387;
                    } else {
                        fillColor = 15942;
                        borderColor = 36217;
                    }
                    // Sizes and door, unit and marker positions are scaled down by 10. A 480x320
                    // area becomes a 48x32 rectangle at its origin.
                    board.game.fillRect(fillColor, board.areaOrigins[board.areaIds[area]][0], board.areaOrigins[board.areaIds[area]][1], board.areaSizes[area][0] / 10, board.areaSizes[area][1] / 10);
                    board.game.drawRect(borderColor, board.areaOrigins[board.areaIds[area]][0], board.areaOrigins[board.areaIds[area]][1], board.areaSizes[area][0] / 10, board.areaSizes[area][1] / 10);
                    // A second outline one pixel outside the first gives the area a 2-pixel
                    // border.
                    board.game.drawRect(borderColor, board.areaOrigins[board.areaIds[area]][0] - 1, board.areaOrigins[board.areaIds[area]][1] - 1, (board.areaSizes[area][0] / 10) + 2, (board.areaSizes[area][1] / 10) + 2);
                    // Per door: [0] is the type (0 draws icon 1, otherwise a 4x4 square), [1] and
                    // [2] are the position inside the area, [3] is the target area id or -1, [4]
                    // is the target door index, and [8] is the side used to place the label.
                    for (int j = 0; j < board.doorData[area].length; j++) {
                        if (board.doorData[area][j][0] == 0) {
                            int x = board.areaOrigins[board.areaIds[area]][0] + (board.doorData[area][j][1] / 10);
                            int y = board.areaOrigins[board.areaIds[area]][1] + (board.doorData[area][j][2] / 10);
                            board.game.drawSprite(board.iconSprites, board.iconPalette, 1, 0, 0, 20, 0, x - 6, y - 6);
                            // Doors whose target is -1 get the exit label. It blinks, shown on 8
                            // of every 10 paints.
                            if (board.doorData[area][j][3] == -1 && board.game.frameCount % 10 < 8) {
                                board.game.drawTextScripted("出口", x, y - 6, 33, board.game.palette, 1, -1, -16777216);
                            }
                        } else {
                            int x2 = board.areaOrigins[board.areaIds[area]][0] + (board.doorData[area][j][1] / 10);
                            int y2 = board.areaOrigins[board.areaIds[area]][1] + (board.doorData[area][j][2] / 10);
                            board.game.fillRect(16776960, x2 - 2, y2 - 2, 4, 4);
                            if (board.doorData[area][j][3] == -1 && board.game.frameCount % 10 < 8) {
                                // label placement depends on the door's side
                                switch (board.doorData[area][j][8]) {
                                    case 0:
                                        board.game.drawTextScripted("出口", x2, y2 - 4, 33, board.game.palette, 0, -1, -16777216);
                                        break;
                                    case 1:
                                        board.game.drawTextScripted("出口", x2, y2 + 4, 17, board.game.palette, 0, -1, -16777216);
                                        break;
                                    case 2:
                                        // On the left and right sides the two characters are drawn
                                        // at the same point with different anchor values, so they
                                        // sit stacked beside the door.
                                        board.game.drawTextScripted("出", x2 - 4, y2, 40, board.game.palette, 0, -1, -16777216);
                                        board.game.drawTextScripted("口", x2 - 4, y2, 24, board.game.palette, 0, -1, -16777216);
                                        break;
                                    case 3:
                                        board.game.drawTextScripted("出", x2 + 4, y2, 36, board.game.palette, 0, -1, -16777216);
                                        board.game.drawTextScripted("口", x2 + 4, y2, 20, board.game.palette, 0, -1, -16777216);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    // Only the area the player is in shows live actors; other areas show their
                    // stored markers instead.
                    if (board.currentArea == board.areaIds[area]) {
                        for (int k = 0; k < board.game.actors.enemies.length; k++) {
                            // Only enemies with mapState 1 are plotted. The icons match the legend
                            // at the bottom: icon 0 for typeId 30, icon 6 for typeId 31 to 53, and
                            // a 4x4 square for other kind-0 enemies.
                            if (board.game.actors.enemies[k].mapState == 1) {
                                switch (board.game.actors.enemies[k].kind) {
                                    case 0:
                                        if (board.game.actors.enemies[k].typeId == 30) {
                                            board.game.drawSprite(board.iconSprites, board.iconPalette, 0, 0, 0, 20, 0, (board.areaOrigins[board.areaIds[area]][0] + (board.game.actors.enemies[k].posX / 10)) - 6, (board.areaOrigins[board.areaIds[area]][1] + (board.game.actors.enemies[k].posY / 10)) - 6);
                                        } else if (board.game.actors.enemies[k].typeId > 30 && board.game.actors.enemies[k].typeId < 54) {
                                            board.game.drawSprite(board.iconSprites, board.iconPalette, 6, 0, 0, 20, 0, (board.areaOrigins[board.areaIds[area]][0] + (board.game.actors.enemies[k].posX / 10)) - 6, (board.areaOrigins[board.areaIds[area]][1] + (board.game.actors.enemies[k].posY / 10)) - 6);
                                        } else {
                                            board.game.fillRect(16092219, (board.areaOrigins[board.areaIds[area]][0] + (board.game.actors.enemies[k].posX / 10)) - 2, (board.areaOrigins[board.areaIds[area]][1] + (board.game.actors.enemies[k].posY / 10)) - 2, 4, 4);
                                        }
                                        break;
                                    case 1:
                                        // Kind-1 enemies with attributes[7] equal to 1 get icon 2,
                                        // centred with a 5-pixel offset instead of 6; the others
                                        // get a square.
                                        if (board.game.actors.enemies[k].attributes[7] == 1) {
                                            board.game.drawSprite(board.iconSprites, board.iconPalette, 2, 0, 0, 20, 0, (board.areaOrigins[board.areaIds[area]][0] + (board.game.actors.enemies[k].posX / 10)) - 5, (board.areaOrigins[board.areaIds[area]][1] + (board.game.actors.enemies[k].posY / 10)) - 5);
                                        } else {
                                            board.game.fillRect(14549000, (board.areaOrigins[board.areaIds[area]][0] + (board.game.actors.enemies[k].posX / 10)) - 2, (board.areaOrigins[board.areaIds[area]][1] + (board.game.actors.enemies[k].posY / 10)) - 2, 4, 4);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // Each visible unit gets a fixed 4-pixel circle plus a ring that grows by
                        // pulse pixels on each side, so it pulses around the unit.
                        for (int k2 = 0; k2 < board.game.actors.unitCount; k2++) {
                            if (board.game.actors.mainUnits[k2].mapState == 1) {
                                int unitX = board.areaOrigins[board.areaIds[area]][0] + (board.game.actors.mainUnits[k2].posX / 10);
                                int unitY = board.areaOrigins[board.areaIds[area]][1] + (board.game.actors.mainUnits[k2].posY / 10);
                                board.game.graphics.setColor(65280);
                                board.game.graphics.drawArc(unitX - 2, unitY - 2, 4, 4, 0, 360);
                                board.game.graphics.drawArc((unitX - 2) - board.pulse, (unitY - 2) - board.pulse, 4 + (board.pulse << 1), 4 + (board.pulse << 1), 0, 360);
                            }
                        }
                        // pulse is pre-incremented and wrapped, so it stays within 0 to 9 and the
                        // ring grows through ten steps before restarting.
                        board.pulse = ++board.pulse == 10 ? (byte) 0 : board.pulse;
                    } else {
                        // Marker records are [0] an enemy type or template id, [1] and [2] a
                        // position, and [3] a kind. The icon rules mirror the live-enemy ones, but
                        // kind 1 reads attributes from unitTemplates by id, and only markers
                        // passing isMarkerVisible are drawn.
                        for (int k3 = 0; k3 < board.markerData[area].length; k3++) {
                            if (board.isMarkerVisible(board.areaIds[area], k3)) {
                                switch (board.markerData[area][k3][3]) {
                                    case 0:
                                        if (board.markerData[area][k3][0] == 30) {
                                            board.game.drawSprite(board.iconSprites, board.iconPalette, 0, 0, 0, 20, 0, (board.areaOrigins[board.areaIds[area]][0] + (board.markerData[area][k3][1] / 10)) - 6, (board.areaOrigins[board.areaIds[area]][1] + Board.toMapCoord(board.markerData[area][k3][2])) - 6);
                                        } else if (board.markerData[area][k3][0] > 30 && board.markerData[area][k3][0] < 54) {
                                            board.game.drawSprite(board.iconSprites, board.iconPalette, 6, 0, 0, 20, 0, (board.areaOrigins[board.areaIds[area]][0] + Board.toMapCoord(board.markerData[area][k3][1])) - 6, (board.areaOrigins[board.areaIds[area]][1] + Board.toMapCoord(board.markerData[area][k3][2])) - 6);
                                        } else {
                                            board.game.fillRect(16092219, (board.areaOrigins[board.areaIds[area]][0] + Board.toMapCoord(board.markerData[area][k3][1])) - 2, (board.areaOrigins[board.areaIds[area]][1] + Board.toMapCoord(board.markerData[area][k3][2])) - 2, 4, 4);
                                        }
                                        break;
                                    case 1:
                                        if (board.game.actors.unitTemplates[board.markerData[area][k3][0]][7] == 1) {
                                            board.game.drawSprite(board.iconSprites, board.iconPalette, 2, 0, 0, 20, 0, (board.areaOrigins[board.areaIds[area]][0] + Board.toMapCoord(board.markerData[area][k3][1])) - 5, (board.areaOrigins[board.areaIds[area]][1] + Board.toMapCoord(board.markerData[area][k3][2])) - 5);
                                        } else {
                                            board.game.fillRect(14549000, (board.areaOrigins[board.areaIds[area]][0] + Board.toMapCoord(board.markerData[area][k3][1])) - 2, (board.areaOrigins[board.areaIds[area]][1] + Board.toMapCoord(board.markerData[area][k3][2])) - 2, 4, 4);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    // task markers inside this area
                    BattleState battleState3 = board.game.battle2;
                    short[][] markers = board.markerData[area];
                    short originX = board.areaOrigins[board.areaIds[area]][0];
                    short originY = board.areaOrigins[board.areaIds[area]][1];
                    byte areaId = board.areaIds[area];
                    // Each active task contributes an icon according to its state. State 0 uses
                    // activeTaskData [0] and [1] with icon 3; state 1 uses [2] and [3] with icon
                    // 4; state 2 draws at marker [3] with icon 5.
                    for (byte task = 0; task < battleState3.activeStates.length; task = (byte) (task + 1)) {
                        switch (battleState3.activeStates[task]) {
                            case 0:
                                if (battleState3.activeTaskData[task][0] == areaId && battleState3.game.battle.isMarkerVisible(areaId, battleState3.activeTaskData[task][1])) {
                                    battleState3.drawCursorIcon((originX + Board.toMapCoord(markers[battleState3.activeTaskData[task][1]][1])) - 2, (originY + Board.toMapCoord(markers[battleState3.activeTaskData[task][1]][2])) - 2, 3);
                                }
                                break;
                            case 1:
                                if (battleState3.activeTaskData[task][2] == areaId && battleState3.game.battle.isMarkerVisible(areaId, battleState3.activeTaskData[task][3])) {
                                    battleState3.drawCursorIcon((originX + Board.toMapCoord(markers[battleState3.activeTaskData[task][3]][1])) - 2, (originY + Board.toMapCoord(markers[battleState3.activeTaskData[task][3]][2])) - 2, 4);
                                }
                                break;
                            case 2:
                                if (battleState3.activeTaskData[task][2] == areaId && battleState3.game.battle.isMarkerVisible(areaId, battleState3.activeTaskData[task][1])) {
                                    battleState3.drawCursorIcon((originX + Board.toMapCoord(markers[battleState3.activeTaskData[task][3]][1])) - 2, (originY + Board.toMapCoord(markers[battleState3.activeTaskData[task][3]][2])) - 2, 5);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                // links between connected doors
                for (int area = 0; area < board.areaIds.length; area++) {
                    for (int door = 0; door < board.doorData[area].length; door++) {
                        // Only type-1 doors with a target area of 0 or more are linked.
                        if (board.doorData[area][door][0] == 1 && board.doorData[area][door][3] >= 0) {
                            // doorData is indexed by position in areaIds, so the target area id is
                            // converted with indexOfArea before the target door is looked up.
                            // areaOrigins keeps using the raw id.
                            byte targetIndex = board.indexOfArea(board.doorData[area][door][3]);
                            board.game.drawLine(16776960, board.areaOrigins[board.areaIds[area]][0] + Board.toMapCoord(board.doorData[area][door][1]), board.areaOrigins[board.areaIds[area]][1] + Board.toMapCoord(board.doorData[area][door][2]), board.areaOrigins[board.doorData[area][door][3]][0] + Board.toMapCoord(board.doorData[targetIndex][board.doorData[area][door][4]][1]), board.areaOrigins[board.doorData[area][door][3]][1] + Board.toMapCoord(board.doorData[targetIndex][board.doorData[area][door][4]][2]));
                        }
                    }
                }
                // Undoes the map offset so the bars and legend below are placed in screen
                // coordinates.
                board.game.graphics.translate(-board.mapOffsetX, -board.mapOffsetY);
                board.game.fillRect(3679016, 0, 0, 240, 20);
                board.game.fillRect(3679016, 0, 280, 240, 40);
                // mapRegion selects the title text drawn in the top bar.
                board.game.drawTextScripted(board.game.battle2.itemDescs[board.mapRegion][0], 120, 5, 17, board.game.palette, 0, -1, -16777216);
                board.game.drawTextScripted("存档点", 10, 284, 20, board.game.palette, 0, -1, -16777216);
                // The legend pairs each caption with the same icon or square drawn on the map:
                // icon 0, icon 2, icon 6, the highlighted area colours, icon 1 and the yellow door
                // square.
                board.game.drawSprite(board.iconSprites, board.iconPalette, 0, 0, 0, 20, 0, 60, 284);
                board.game.drawTextScripted("头目", 90, 284, 20, board.game.palette, 0, -1, -16777216);
                board.game.drawSprite(board.iconSprites, board.iconPalette, 2, 0, 0, 20, 0, 140, 286);
                board.game.drawTextScripted("神器", 170, 284, 20, board.game.palette, 0, -1, -16777216);
                board.game.drawSprite(board.iconSprites, board.iconPalette, 6, 0, 0, 20, 0, 220, 284);
                board.game.drawTextScripted("主线任务", 10, 302, 20, board.game.palette, 0, -1, -16777216);
                board.game.fillRect(4596992, 60, 302, 12, 12);
                board.game.drawRect(9188387, 60, 302, 12, 12);
                board.game.drawTextScripted("传送门", 90, 302, 20, board.game.palette, 0, -1, -16777216);
                board.game.drawSprite(board.iconSprites, board.iconPalette, 1, 0, 0, 20, 0, 140, 302);
                board.game.drawTextScripted("门", 170, 302, 20, board.game.palette, 0, -1, -16777216);
                board.game.fillRect(16776960, 220, 303, 10, 10);
                board.game.drawTextScripted("点击此处返回", 90, 253, 20, board.game.palette, 0, -1, -16777216);
                break;
            case 9:
                GameCanvas canvas3 = this;
                // Music prompt with the two answers in the lower corners, matching the soft-key
                // layout used elsewhere.
                canvas3.drawTextWithPalette("是否开启音乐？", 120, 160, 33, canvas3.palette, 0);
                canvas3.drawTextWithPalette("（关闭音乐可使游戏更流畅）", 120, 180, 33, canvas3.palette, 0);
                canvas3.drawTextWithPalette("是", 10, 310, 36, canvas3.palette, 0);
                canvas3.drawTextWithPalette("否", 230, 310, 40, canvas3.palette, 0);
                break;
            case 10:
                GameCanvas canvas4 = this;
                // Pause screen, redrawn over a fresh black fill.
                fillRect(0, 0, 0, 240, 320);
                canvas4.drawTextOutlined("游戏暂停", 120, 160, 33, 14876636, 14913);
                canvas4.drawTextOutlined("返回", 230, 310, 40, 14876636, 14913);
                break;
            case 11:
                // This mode only calls updateFrame on battle2 while painting; nothing else is
                // drawn before the overlay.
                this.battle2.updateFrame();
                break;
            case 12:
                // Region screen; board.viewMode chooses between the region map (0) and the region
                // details (1).
                Board board2 = this.battle;
                board2.game.graphics.setColor(0);
                board2.game.graphics.fillRect(0, 0, 240, 320);
                switch (board2.viewMode) {
                    case 0:
                        // The region map scrolls with the camera: drawing is shifted by the
                        // camera's screen position and shifted back before the fixed captions.
                        board2.game.graphics.translate(-board2.game.camera.getScreenX(), -board2.game.camera.getScreenY());
                        board2.drawBackground(0);
                        // Open regions other than the selected one use frame i3 at positions [0]
                        // and [1]. Closed regions use frame 33 at positions [2] and [3].
                        for (int i3 = 0; i3 < board2.regionPositions.length; i3++) {
                            if (board2.isRegionOpen(i3)) {
                                if (board2.selectedRegion != i3) {
                                    board2.game.drawSpriteFrames(board2.regionSprites, board2.regionPalette, board2.regionFrames, i3, board2.regionPositions[i3][0], board2.regionPositions[i3][1], 20);
                                }
                            } else {
                                board2.game.drawSpriteFrames(board2.regionSprites, board2.regionPalette, board2.regionFrames, 33, board2.regionPositions[i3][2], board2.regionPositions[i3][3], 20);
                            }
                        }
                        // The selected region is drawn after the loop with frame selectedRegion +
                        // 16, so it sits on top of its neighbours.
                        board2.game.drawSpriteFrames(board2.regionSprites, board2.regionPalette, board2.regionFrames, board2.selectedRegion + 16, board2.regionPositions[board2.selectedRegion][0], board2.regionPositions[board2.selectedRegion][1], 20);
                        // The cursor frame 32 bobs by one pixel, changing every 5 paints through
                        // (frameCount / 5) % 2.
                        board2.game.drawSpriteFrames(board2.regionSprites, board2.regionPalette, board2.regionFrames, 32, board2.cursorPositions[board2.selectedRegion][0], (board2.cursorPositions[board2.selectedRegion][1] - 10) + (board2.game.frameCount / 5) % 2, 20);
                        BattleState taskState = board2.game.battle2;
                        short[][] positions = board2.regionPositions;
                        // marker on the region of the current main task
                        if (taskState.musicId >= 0 && taskState.missionDataMain[taskState.musicId][0] >= 0) {
                            switch (taskState.taskPhase) {
                                case 1:
                                    taskState.drawTaskMarker(positions[taskState.missionDataMain[taskState.musicId][0]][2], positions[taskState.missionDataMain[taskState.musicId][0]][3], 0);
                                    break;
                                case 2:
                                    taskState.drawTaskMarker(positions[taskState.missionDataMain[taskState.musicId][0]][2], positions[taskState.missionDataMain[taskState.musicId][0]][3], 1);
                                    break;
                                default:
                                    break;
                            }
                        }
                        board2.game.graphics.translate(board2.game.camera.getScreenX(), board2.game.camera.getScreenY());
                        board2.game.drawTextOutlined("系统", 5, 305, 36, 16777215, 0);
                        board2.game.drawTextOutlined("角色", 235, 305, 40, 16777215, 0);
                        // The details hint blinks, shown on 15 of every 20 paints.
                        if (board2.game.frameCount % 20 < 15) {
                            board2.game.drawTextOutlined("点击此处查看详情", 120, 305, 33, 16777215, 0);
                        }
                        break;
                    case 1:
                        board2.game.drawMainTitle();
                        // The welcome panel is drawn only for regions that have bosses.
                        if (board2.bossList[board2.selectedRegion].length > 0) {
                            board2.game.drawWelcome();
                        }
                        board2.game.drawHelp();
                        board2.game.drawUiLayer(43, 120, 30, 20);
                        board2.game.drawUiLayer(4, 120, 18, 20);
                        board2.game.drawTextOutlined(board2.game.battle2.itemDescs[board2.selectedRegion][0], 120, 26, 17, 16777215, 0);
                        board2.game.drawTextOutlined(board2.regionDescription, 120, 280, 17, 16777215, 0);
                        board2.game.drawUiLayer(71, 120, 250, 20);
                        board2.game.drawTextOutlined("头目", 120, 172, 17, 16777215, 14221312);
                        if (board2.bossList[board2.selectedRegion].length == 0) {
                            board2.game.drawTextOutlined("无头目", 120, 200, 17, 16777215, 0);
                        } else {
                            // Per boss entry, [0] is the boss id and [1] its level. Rows are 20
                            // pixels apart from y = 200, so the third boss (i4 = 2) sits at y =
                            // 240.
                            for (int i4 = 0; i4 < board2.bossList[board2.selectedRegion].length; i4++) {
                                int drawY = 200 + (i4 * 20);
                                // The highlight layer is drawn before the row so the row's
                                // portrait and text stay on top of it.
                                if (i4 == board2.bossCursor) {
                                    board2.game.drawUiLayer(206, 120, drawY, 20);
                                }
                                // The portrait is the UI layer characterTypes[slotMap[id]] + 9,
                                // drawn 30 pixels above the text row.
                                board2.game.drawUiLayer(board2.game.battle2.characterTypes[board2.game.actors.slotMap[board2.bossList[board2.selectedRegion][i4][0]]] + 9, 15, drawY - 30, 20);
                                board2.game.drawTextOutlined(board2.game.battle2.bonusNames[board2.bossList[board2.selectedRegion][i4][0]][0], 62, drawY, 20, 16777215, 0);
                                board2.game.drawTextOutlined("等级" + board2.bossList[board2.selectedRegion][i4][1], 150, drawY, 20, 16777215, 0);
                            }
                        }
                        // The text box is drawn last in the details view so it covers the list.
                        board2.game.battle2.textBox.draw();
                        break;
                    default:
                        break;
                }
                // Runs for either view mode, so messages appear above the region screens.
                this.battle2.drawMessage();
                break;
            case 16:
                GameCanvas canvas5 = this;
                // flash between black and white before switching state
                if (blinkTimer < 10 || canvas5.blinkTimer % 2 != 0) {
                    canvas5.fillRect(16777215, 0, 0, 240, 320);
                } else {
                    canvas5.fillRect(0, 0, 0, 240, 320);
                }
                canvas5.graphics.translate(-canvas5.camera.getScreenX(), -canvas5.camera.getScreenY());
                // Unit groups 2 to 7 are each triggered and then finished before the next group,
                // all in camera coordinates.
                canvas5.actors.triggerUnits(2);
                canvas5.actors.finishGroup(2);
                canvas5.actors.triggerUnits(3);
                canvas5.actors.finishGroup(3);
                canvas5.actors.triggerUnits(4);
                canvas5.actors.finishGroup(4);
                canvas5.actors.triggerUnits(5);
                canvas5.actors.finishGroup(5);
                canvas5.actors.triggerUnits(6);
                canvas5.actors.finishGroup(6);
                canvas5.actors.triggerUnits(7);
                canvas5.actors.finishGroup(7);
                canvas5.battle.drawEffects();
                canvas5.graphics.translate(canvas5.camera.getScreenX(), canvas5.camera.getScreenY());
                // The switch happens after drawing, so the last flash frame is still shown. At 17
                // the effect state is reset and state 3 is entered.
                canvas5.blinkTimer = (byte) (canvas5.blinkTimer + 1);
                if (canvas5.blinkTimer == 17) {
                    canvas5.effectFlag = true;
                    canvas5.eventStep = 0;
                    canvas5.effectTime = 0;
                    canvas5.setState(3);
                }
                break;
            case 17:
                // The archive screen is drawn first, with any battle message on top.
                archive.render();
                this.battle2.drawMessage();
                break;
            default:
                break;
        }
        // Runs after every mode, including unknown ones, so the overlay is always the topmost
        // layer.
        paintOverlay();
    }
}
