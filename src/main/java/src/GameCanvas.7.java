/*
 * Draws the battle and map scene each frame, along with full-screen fades, a white flash, scene
 * transitions, cursor arrows and paged help and about text, and loads the sprite and frame tables
 * these need. render is the per-frame entry point. It interleaves background layers, objects and
 * actors by depth, then draws overlays, notices and the flash, and finally calls battle.tick().
 * startTransition arms a fade that updateTransition advances and drawTransition paints; the two
 * share colorBuffer, animPhase and selectX, and the scene change happens while the screen is fully
 * covered. Text pages keep their state in dialogLines, columns (page) and frameIndex (first
 * visible line).
 */
package src;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    Hero currentSprite;
    Sprite[] attackSprites;
    short[] attackSpriteIds;
    Sprite[] defendSprites;
    short[] defendSpriteIds;
    short[] effectData;
    Sprite[] chestImages;
    short[] offsetY;
    short[][] dialogFrameCoords;
    short[][] chestRects;
    short[][] chestOffsets;
    Sprite[] bossSprites;
    short[] bossSpriteIds;
    short[][] cameraTargetX;
    /**
     * Scratch slot that render uses to hold camera.screenX while the background layer is drawn at
     * halved scroll.
     */
    private int cursorRow;
    /**
     * Scratch slot that holds camera.screenY during the halved-scroll background draw in render.
     */
    private int originY;
    short[][][] animationTable;
    private int pageCount;
    private int lastSelected = -1;
    int selected;
    int selectedRow;
    short effectTime;
    private short[][] frameRects;
    short[][] defendFrames;
    short[][] effectData2;
    short[][] itemFrames;
    short[][] attackFrames;
    short[][] batteryRects;
    short[][] batteryAnchors;
    short[] batteryData;
    Sprite[] batterySprites;
    /**
     * One row of ARGB pixels shared by the flash and transition code. drawRGB stamps it on each of
     * the 320 screen rows, so it needs at least 240 entries.
     */
    private byte index;
    private int animPhase;
    private int scrollY;
    private int scrollOffset;
    private int selectX;
    private byte subIndex;
    int selectedColumn;
    int frameCount;
    ItemMenu menu;
    Camera camera;
    Graphics g;
    private byte pageIndex;
    /**
     * While set, render paints an opaque full-screen fill instead of the map layers for 10 frames,
     * counted in eventStep.
     */
    private boolean effectFlag;
    private byte eventStep;
    private boolean effectActive;
    private byte effectType;
    byte mode;
    private short[][] entryTable = {{1, 4}, {12, 4}, {23, 8}, {33, 9}, {43, 3}, {53, 4}, {63, 6}, {345, 8}, {356, 8}};
    Sprite[] roleSprites;
    BattleState battle2;
    BattleField actors;
    Battle battle;
    public unnamed.Dialog engine;
    boolean running;
    /**
     * Two ten-colour rows handed to drawTextLines when help and about text is drawn.
     */
    final int[][] palette = {{16777215, 9262389, 0, 6674541, 4044011, 11689977, 16359727, 15348043, 1615615, 16777215},
            {4044011, 0, 0, 6674541, 4044011, 11689977, 16359727, 15348043, 1615615, 16777215}};
    private String[] options;
    byte columns;
    byte frameIndex;
    byte secondaryColumns;
    private byte menuIndex;
    private byte slotIndex;
    private byte subState;
    String[][] dialogLines;
    private long lastTime;
    /**
     * True while a transition started by startTransition is running; updateTransition clears it
     * once the fade has finished.
     */
    boolean canEnter;
    int[] colorBuffer;

    /**
     * Builds the three help pages. Each body string is wrapped to 220 pixels into one entry of
     * dialogLines, so page i has title ss[i] and body lines dialogLines[i].
     */
    public final void initTexts() {
        String[] ss = {"游戏操作", "掉落列表", "其他"};
        String[] ss1 = {"$9上，下，左，右键移动。|中心键攻击、对话、确定。|1、2、3、4图标发动快捷键技能。|5图标发动阵法，6图标发动召唤兽。", "$9玄铁：修仙台、剑冢、仙界天空、玄女门、魔皇殿、蛮荒森林、魔皇殿、天君殿。|九天寒铁：云霜岛、云霜岛天空、异兽森林、熔岩之地、烈焰之地、魔界之门、魔皇殿、天君殿。|恒金土：魔界天空、魔界、魔皇殿、天君殿长廊、天君殿。|魔龙骨：魔皇殿、天君殿。|天极石：魔姬、饕餮、灭世、天君殿凤凰、太上天君。|女娲碎石：灭世、太上天君。", "$9控制人族战斗将获得灵气。|控制仙族战斗将获得仙气。|控制魔族战斗将获得魔气。武器、防具、饰品强化后能力将大幅度提高。"};
        dialogLines = new String[ss1.length][];

        for (int i = 0; i < ss1.length; ++i) {
            dialogLines[i] = wrapText(ss1[i], 220, 0);
        }

        // Reset to the first page, scrolled to its top line, so drawPage never starts with an
        // index left over from a longer text set.
        options = ss;
        columns = 0;
        frameIndex = 0;
    }

    /**
     * Draws the current page: a cleared background, a centred title, and up to 11 wrapped lines
     * starting at frameIndex. Arrows appear only where paging or scrolling is possible.
     */
    public final void drawPage() {

        playEffectClear();

        drawTextWithColor(options[columns], 120, 5, 17, 16777215, 0);
        drawTextLines(dialogLines[columns], 10, 40, 20, frameIndex, 11, 0, palette);
        // The page counter and left/right arrows appear only when there is more than one page. On
        // the about screen, which has a single page, they are left out.
        if (dialogLines.length > 1) {

            drawRatio(1, columns + 1, dialogLines.length, 120, 315, 33);
            drawCursorArrow(2, 105, 310, 10);
            drawCursorArrow(3, 135, 310, 6);
        }

        // An up arrow appears once the view has scrolled past the first line.
        if (frameIndex != 0) {

            drawCursorArrow(0, 120, 40, 33);
        }

        // With 15 lines, for example, the last scroll position is 15 - 11 = 4. The down arrow
        // shows for frameIndex 0 to 3 and hides at 4. Pages of 11 lines or fewer never show it.
        if (dialogLines[columns].length > 11 && frameIndex != dialogLines[columns].length - 11) {

            drawCursorArrow(1, 120, 290, 17);
        }

        drawHelp();
    }

    /**
     * Replaces the help text with a single about page, wrapped at the same 220-pixel width. It
     * resets the page and scroll so drawPage shows it from the top.
     */
    public final void initAbout() {
        String s1 = "$9游戏名：仙侠幻界录|发行商：示例公司|开发商：样板工作室|客服电话：000-00000000|客服邮箱：service@mail.example";
        dialogLines = new String[1][];
        dialogLines[0] = wrapText(s1, 220, 0);
        columns = 0;
        frameIndex = 0;
    }

    /**
     * Cancels the white flash counted by eventStep so render goes back to drawing the full scene.
     */
    private void resetFade() {
        effectFlag = false;
        eventStep = 0;
    }

    /**
     * Reads the effect kind from element 1 and the duration in frames from element 5 of the given
     * record.
     */
    public final void playEffect(short[] ss) {
        startEffect(ss[1], ss[5]);
    }


    /**
     * Primes colorBuffer for the chosen effect. Type 0 fills it with opaque white (-1 is ARGB
     * 0xFFFFFFFF), and type 1 fills it with zeros. Other types only set the timer. The effect then
     * runs for duration calls to updateEffect.
     */
    public final void startEffect(int type, short duration) {
        effectType = (byte) type;
        switch (effectType) {
            case 0:
                for (int i1 = 0; i1 < colorBuffer.length; ++i1) {
                    colorBuffer[i1] = -1;
                }
                break;
            case 1:
                for (int i1 = 0; i1 < colorBuffer.length; ++i1) {
                    colorBuffer[i1] = 0;
                }
                break;
            default:
                break;
        }
        effectTime = duration;
        effectActive = true;
    }

    /**
     * Draws one frame of the active effect if it matches type, and returns whether it did. render
     * uses the result for type 1 to skip the map layers while the screen is blacked out. When the
     * timer reaches zero, effectActive is cleared and later calls return false.
     */
    private boolean updateEffect(int type) {
        if (effectActive && effectType == type) {
            switch (effectType) {
                case 0:
                    if (effectTime > 0) {
                        // Stamps the single buffered row down all 320 screen lines, giving a
                        // 240x320 overlay with alpha blending.
                        for (int i1 = 0; i1 < 320; ++i1) {
                            g.drawRGB(colorBuffer, 0, 240, 0, i1, 240, 1, true);
                        }

                        // fade out the white flash during its last frames
                        if (effectTime < 10) {
                            int i1;
                            // Each step subtracts 0x11 from the alpha byte. Over the final 9
                            // frames, alpha falls from 0xFF to 0x66 while the colour stays white.
                            i1 = colorBuffer[0] - 285212672;

                            for (int i3 = 0; i3 < colorBuffer.length; ++i3) {
                                colorBuffer[i3] = i1;
                            }
                        }

                        --effectTime;
                        if (effectTime == 0) {
                            effectActive = false;
                        }
                    }
                    break;
                case 1:
                    if (effectTime > 0) {
                        // A black effect is a plain opaque fill with no alpha fade. It only counts
                        // down its frames.
                        fillRect(0, 0, 0, 240, 320);
                        --effectTime;
                        if (effectTime == 0) {
                            effectActive = false;
                        }
                    }
                    break;
                default:
                    break;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Per-frame draw. When the flash or black effect is active, it draws actors and objects
     * without map layers. Otherwise it draws the layered scene. The overlays and battle.tick() run
     * every frame either way.
     */
    public final void render() {
        Camera camera;
        Camera camera1;
        boolean bl;
        if (effectFlag) {
            fillRect(16777215, 0, 0, 240, 320);
            ++eventStep;
            if (eventStep == 10) {
                effectFlag = false;
            }
            bl = true;
        } else {
            bl = updateEffect(1);
        }

        // Layer n's objects are drawn before its actors. Calling levels 1 to 7 in order keeps
        // depth sorting correct, because later calls paint over earlier ones.
        if (bl) {
            if (battle.running) {
                // World coordinates are drawn by shifting the origin by the camera position. The
                // shift is undone after drawUi so the later overlays use screen coordinates.
                g.translate(-(camera = this.camera).screenX, -(camera1 = this.camera).screenY);
                actors.drawActor(1);
                actors.drawObjects(2);
                actors.drawActor(2);
                actors.drawObjects(3);
                actors.drawActor(3);
                actors.drawObjects(4);
                actors.drawActor(4);
                actors.drawObjects(5);
                actors.drawActor(5);
                actors.drawObjects(6);
                actors.drawActor(6);
                actors.drawObjects(7);
                actors.drawActor(7);
                battle.drawUi();
                g.translate((camera = this.camera).screenX, (camera1 = this.camera).screenY);
            } else {
                g.translate(-(camera = this.camera).screenX, -(camera1 = this.camera).screenY);
                actors.drawUnits(1);
                actors.drawObjects(2);
                actors.drawUnits(2);
                actors.drawObjects(3);
                actors.drawUnits(3);
                actors.drawObjects(4);
                actors.drawUnits(4);
                actors.drawObjects(5);
                actors.drawUnits(5);
                actors.drawObjects(6);
                actors.drawUnits(6);
                actors.drawObjects(7);
                actors.drawUnits(7);
                battle.drawUi();
                g.translate((camera = this.camera).screenX, (camera1 = this.camera).screenY);
            }
        } else {
            // The full scene interleaves drawLayer(n) with the objects and actors at the same
            // level, so each background layer sits behind the sprites that stand on it.
            if (battle.running) {
                battle.beginDraw();
                // The camera position is saved before halving and restored afterwards. Without the
                // restore, every later layer and the next frame would use the halved scroll.
                cursorRow = (camera = this.camera).screenX;
                originY = (camera1 = this.camera).screenY;
                // the background layer scrolls at half speed
                this.camera.screenX /= 2;
                this.camera.screenY /= 2;
                g.translate(-(camera = this.camera).screenX, -(camera1 = this.camera).screenY);
                battle.drawLayer(0);
                g.translate((camera = this.camera).screenX, (camera1 = this.camera).screenY);
                this.camera.screenX = cursorRow;
                this.camera.screenY = originY;
                g.translate(-(camera = this.camera).screenX, -(camera1 = this.camera).screenY);
                battle.drawLayer(1);
                actors.drawActor(1);
                battle.drawLayer(2);
                actors.drawObjects(2);
                actors.drawActor(2);
                battle.drawLayer(3);
                actors.drawObjects(3);
                actors.drawActor(3);
                battle.drawLayer(4);
                actors.drawObjects(4);
                actors.drawActor(4);
                battle.drawLayer(5);
                actors.drawObjects(5);
                actors.drawActor(5);
                battle.drawLayer(6);
                actors.drawObjects(6);
                actors.drawActor(6);
                battle.drawLayer(7);
                actors.drawObjects(7);
                actors.drawActor(7);
                battle.drawUi();
            } else {
                battle.beginDraw();
                cursorRow = (camera = this.camera).screenX;
                originY = (camera1 = this.camera).screenY;
                // the background layer scrolls at half speed
                this.camera.screenX /= 2;
                this.camera.screenY /= 2;
                g.translate(-(camera = this.camera).screenX, -(camera1 = this.camera).screenY);
                battle.drawLayer(0);
                g.translate((camera = this.camera).screenX, (camera1 = this.camera).screenY);
                this.camera.screenX = cursorRow;
                this.camera.screenY = originY;
                g.translate(-(camera = this.camera).screenX, -(camera1 = this.camera).screenY);
                battle.drawLayer(1);
                actors.drawUnits(1);
                battle.drawLayer(2);
                actors.drawObjects(2);
                actors.drawUnits(2);
                battle.drawLayer(3);
                actors.drawObjects(3);
                actors.drawUnits(3);
                battle.drawLayer(4);
                actors.drawObjects(4);
                actors.drawUnits(4);
                battle.drawLayer(5);
                actors.drawObjects(5);
                actors.drawUnits(5);
                battle.drawLayer(6);
                actors.drawObjects(6);
                actors.drawUnits(6);
                battle.drawLayer(7);
                actors.drawObjects(7);
                actors.drawUnits(7);
                battle.drawUi();
                // Outside a running battle, markers are drawn on units whose pending task belongs
                // to the current turn. States 0, 1 and 2 use marker kinds 2, 3 and 4. The turn and
                // unit index are at [0] and [1] for state 0, and at [2] and [3] for the others.
                BattleState battleState;
                if (!(battleState = battle2).canvas.battle.finished) {
                    for (byte slot = 0; slot < battleState.activeStates.length; ++slot) {
                        switch (battleState.activeStates[slot]) {
                            case 0:
                                if (battleState.activeTaskData[slot][0] == battleState.canvas.battle.turnIndex) {
                                    battleState.drawSlot(battleState.canvas.actors.units[battleState.activeTaskData[slot][1]], 2);
                                }
                                break;
                            case 1:
                                if (battleState.activeTaskData[slot][2] == battleState.canvas.battle.turnIndex) {
                                    battleState.drawSlot(battleState.canvas.actors.units[battleState.activeTaskData[slot][3]], 3);
                                }
                                break;
                            case 2:
                                if (battleState.activeTaskData[slot][2] == battleState.canvas.battle.turnIndex) {
                                    battleState.drawSlot(battleState.canvas.actors.units[battleState.activeTaskData[slot][3]], 4);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            // drawScene runs while the world translation is still applied, before the origin is
            // restored just below.
            battle2.drawScene();
            g.translate((camera = this.camera).screenX, (camera1 = this.camera).screenY);
        }

        // The overlay stays visible after the battle finishes only while battle.locked is set.
        if (!battle.finished || battle.locked) {
            battle2.drawOverlay();
        }

        if (battle.finished) {
            // When the battle has finished, a translucent band covers the top 30 pixels of the
            // screen.
            battle.dialog.fillTranslucentRect(-1442840576, 0, 0, 240, 30);
        }

        // The white flash is drawn after everything else so it covers the whole frame, including
        // the overlays.
        updateEffect(0);
        battle2.drawNotices();
        BattleState state;
        // hoverState works as a frame countdown: the caption shows at (5, 65) until it reaches
        // zero.
        if ((state = battle2).hoverState > 0) {
            --state.hoverState;
            state.canvas.drawTextWithColor(state.caption, 5, 65, 20, 16770139, 1458234);
        }

        // The battle advances once per rendered frame, after drawing, so each frame shows the
        // state from before this tick.
        battle.tick();
    }

    /**
     * Draws UI sprite 73 as an arrow facing one of four directions (0 up, 1 down, 2 left, 3
     * right). It bobs one pixel outward: frameCount / 2 % 2 is 0 for frames 0-1 and 1 for frames
     * 2-3, so the offset changes every two frames.
     */
    public final void drawCursorArrow(int direction, int startX, int startY, int frameIdx) {
        switch (direction) {
            case 0:
                drawUiSprite(73, startX, startY - frameCount / 2 % 2, frameIdx, 5);
                break;
            case 1:
                drawUiSprite(73, startX, startY + frameCount / 2 % 2, frameIdx, 7);
                break;
            case 2:
                drawUiSprite(73, startX - frameCount / 2 % 2, startY, frameIdx, 0);
                break;
            case 3:
                drawUiSprite(73, startX + frameCount / 2 % 2, startY, frameIdx, 2);
        }

    }

    /**
     * Draws UI sprite 75 at column 222 and row y. It jitters up and left by one pixel on odd
     * frameCount values.
     */
    public final void drawSelector(int x, int y) {
        drawUiSprite(75, 222 - frameCount % 2, y - frameCount % 2, 40, 0);
    }

    /**
     * Arms a transition. type selects the fade style, and step with param chooses what
     * updateTransition does at the covered midpoint. The counters restart from zero.
     */
    public final void startTransition(int type, byte step, int param) {
        scrollY = type;
        scrollOffset = step;
        pageCount = param;
        selectX = 0;
        animPhase = 0;
        switch (scrollY) {
            case 0:
                // Type 0 starts fully transparent and darkens step by step.
                for (int i1 = 0; i1 < colorBuffer.length; ++i1) {
                    colorBuffer[i1] = 0;
                }
                break;
            case 1:
                // Type 1 starts as opaque black (ARGB 0xFF000000) and covers the screen at once.
                for (int i1 = 0; i1 < colorBuffer.length; ++i1) {
                    colorBuffer[i1] = -16777216;
                }
                break;
            default:
                break;
        }

        canEnter = true;
    }

    /**
     * Advances the armed transition by one step. Mode 5 pauses both this and drawTransition
     * without losing their state.
     */
    private void updateTransition() {
        int i1;
        int i2;
        if (canEnter && mode != 5) {
            switch (scrollY) {
                case 0:
                    switch (animPhase) {
                        case 0:
                            // fade to black over seven steps
                            i2 = (i1 = colorBuffer[0]) + 570425344;

                            for (int i3 = 0; i3 < colorBuffer.length; ++i3) {
                                colorBuffer[i3] = i2;
                            }

                            ++selectX;
                            if (selectX == 7) {
                                selectX = 0;
                                animPhase = 2;
                            }
                            break;
                        case 1:
                            // fade back in over seven steps
                            i2 = (i1 = colorBuffer[0]) - 570425344;

                            for (int i3 = 0; i3 < colorBuffer.length; ++i3) {
                                colorBuffer[i3] = i2;
                            }

                            ++selectX;
                            if (selectX == 7) {
                                canEnter = false;
                            }
                            break;
                        // Phase 2 runs exactly once while the screen is covered. It performs the
                        // scene change picked by step and param, then moves to phase 1 to fade
                        // back in.
                        case 2:
                            switch (scrollOffset) {
                                case 3:
                                    switch (pageCount) {
                                        case 0:
                                            battle.prepare();
                                            changeScene(3, 0, 4);
                                            break;
                                        case 1:
                                            // Param 1 reinitialises the battle field in place
                                            // rather than changing scene. It rebuilds the draw
                                            // queue, resets pending team-1 units, summons and
                                            // every object's counter, then sets up buildings,
                                            // units and the camera.
                                            battle.prepare();
                                            battle.select(battle.selectedIndex);
                                            battle.finish();
                                            actors.selectRow(battle.turnIndex);
                                            camera.initialize(0, 0, 240, 290, battle.scrollX, battle.scrollY);

                                            BattleField battleField;
                                            (battleField = actors).drawQueue.removeAllElements();
                                            int unitIndex;
                                            for (unitIndex = 0; unitIndex < battleField.units.length; ++unitIndex) {
                                                if (battleField.units[unitIndex].pending == 1 && battleField.units[unitIndex].team == 1) {
                                                    battleField.units[unitIndex].selectMove((byte) 0);
                                                }
                                            }

                                            for (unitIndex = 0; unitIndex < battleField.summons.length; ++unitIndex) {
                                                if (battleField.summons[unitIndex].pending == 1) {
                                                    battleField.summons[unitIndex].selectMove((byte) 0);
                                                }
                                            }

                                            for (unitIndex = 0; unitIndex < battleField.props.length; ++unitIndex) {
                                                battleField.props[unitIndex].resetCount(0);
                                            }

                                            for (unitIndex = 0; unitIndex < battleField.buildings.length; ++unitIndex) {
                                                battleField.buildings[unitIndex].resetCount(0);
                                            }

                                            for (unitIndex = 0; unitIndex < battleField.decorations.length; ++unitIndex) {
                                                battleField.decorations[unitIndex].resetCount(0);
                                            }

                                            for (unitIndex = 0; unitIndex < battleField.markers.length; ++unitIndex) {
                                                battleField.markers[unitIndex].resetCount(0);
                                            }

                                            actors.resetTurn2();
                                            actors.initBuildings();
                                            actors.initUnits();
                                            actors.moveUnits();
                                            // The camera snaps to its target here so the fade-in
                                            // does not show it scrolling from its old position.
                                            camera.snapToTarget();
                                            actors.initTurn();
                                            actors.resetTurn2();
                                            // A leftover white flash would otherwise hide the
                                            // freshly rebuilt field.
                                            resetFade();
                                            battle2.updateProgress(3, (short) 0, (short) battle.turnIndex, -1);
                                            battle.activate(actors.mainUnits[0], 1);
                                            break;
                                        case 2:
                                            battle.prepare();
                                            changeScene(3, 0, 7);
                                            break;
                                        case 3:
                                            battle.prepare();
                                            changeScene(3, 0, 8);
                                            break;
                                        case 4:
                                            battle.prepare();
                                            changeScene(8, 0, 6);
                                            break;
                                        case 5:
                                            battle.prepare();
                                            break;
                                        case 6:
                                            changeScene(1, 0, 10);
                                    }
                                    break;
                                case 12:
                                    battle.prepare();
                                    switch (pageCount) {
                                        case 0:
                                            switch (mode) {
                                                case 3:
                                                    changeScene(12, 0, 5);
                                                default:
                                            }
                                        default:
                                    }
                                default:
                            }

                            animPhase = 1;
                    }
                    break;
                // Type 1 has no gradual fade: phase 0 moves straight to the scene action and phase
                // 1 ends the transition. Each step uses one call.
                case 1:
                    switch (animPhase) {
                        case 0:
                            animPhase = 2;
                            return;
                        case 1:
                            canEnter = false;
                            return;
                        case 2:
                            battle.prepare();
                            animPhase = 1;
                    }
            }

        }
    }

    /**
     * Paints the current transition state. Phases 0 and 1 of type 0 blend the partly transparent
     * row buffer over the scene. Phase 2 is a solid black fill so the scene swap never shows.
     */
    private void drawTransition() {
        if (canEnter && mode != 5) {
            switch (scrollY) {
                case 0:
                    switch (animPhase) {
                        case 0:
                        case 1:
                            for (int i1 = 0; i1 < 320; ++i1) {
                                g.drawRGB(colorBuffer, 0, 240, 0, i1, 240, 1, true);
                            }
                            break;
                        case 2:
                            fillRect(0, 0, 0, 240, 320);
                    }
                    break;
                case 1:
                    switch (animPhase) {
                        case 0:
                        case 1:
                        case 2:
                            for (int i1 = 0; i1 < 320; ++i1) {
                                g.drawRGB(colorBuffer, 0, 240, 0, i1, 240, 1, true);
                            }
                    }
                default:
            }
        }

    }

    /**
     * Loads the effect tables from /data/effect.data and the ten role sprites /role/89.png to
     * /role/98.png. The table references are taken from RotationCalculator between open and close.
     */
    private void loadEffects() {
        RotationCalculator.open("/data/effect.data");
        effectData = RotationCalculator.values;
        attackFrames = RotationCalculator.frames;
        defendFrames = RotationCalculator.sequences;
        RotationCalculator.close();
        roleSprites = new Sprite[10];

        for (int i = 0; i < roleSprites.length; ++i) {
            roleSprites[i] = ImageCache.load("/role/" + (i + 89) + ".png");
        }

        // These two loads keep no result here and are made only for their effect inside
        // ImageCache.
        ImageCache.load(ImageCache.imagePaths[0]);
        ImageCache.load(ImageCache.imagePaths[1]);
    }

    /**
     * Loads the pop-up number, state and battery-number tables with their sprite sheets. Each
     * file's values, frames and sequences are read straight after its open, before the next open.
     */
    private void loadPopNums() {
        RotationCalculator.open("/data/popnum.data");
        attackSpriteIds = RotationCalculator.values;
        RotationCalculator.close();
        attackSprites = new Sprite[2];

        for (int i = 0; i < attackSprites.length; ++i) {
            attackSprites[i] = ImageCache.load("/ui/popnum" + i + ".png");
        }

        RotationCalculator.open("/data/state.data");
        defendSpriteIds = RotationCalculator.values;
        effectData2 = RotationCalculator.frames;
        itemFrames = RotationCalculator.sequences;
        RotationCalculator.open("/data/batternum.data");
        batteryData = RotationCalculator.values;
        batteryRects = RotationCalculator.frames;
        batteryAnchors = RotationCalculator.sequences;
        RotationCalculator.close();
        defendSprites = new Sprite[1];
        defendSprites[0] = ImageCache.load("/role/state.png");
        batterySprites = new Sprite[1];
        batterySprites[0] = ImageCache.load("/ui/batternum.png");
    }

    /**
     * Loads item-icon tables, including their modules, with sheets /role/icon0.png to
     * /role/icon6.png, then the mission-icon table and its single sheet.
     */
    private void loadItems() {
        RotationCalculator.open("/data/itemicon.data");
        offsetY = RotationCalculator.values;
        dialogFrameCoords = RotationCalculator.modules;
        chestRects = RotationCalculator.frames;
        chestOffsets = RotationCalculator.sequences;
        RotationCalculator.close();
        chestImages = new Sprite[7];

        for (int i = 0; i < chestImages.length; ++i) {
            chestImages[i] = ImageCache.load("/role/icon" + i + ".png");
        }

        RotationCalculator.open("/data/missionicon.data");
        bossSpriteIds = RotationCalculator.values;
        cameraTargetX = RotationCalculator.frames;
        RotationCalculator.close();
        bossSprites = new Sprite[1];
        bossSprites[0] = ImageCache.load("/ui/missionicon.png");
    }

}
