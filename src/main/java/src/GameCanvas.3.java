/*
 * Runs the game's main loop on its own thread. Each pass reads the key state, sends input by the
 * current mode byte to the title menu, field battle, map, text page, sound prompt or shop objects,
 * updates the logic for that mode, then repaints and sleeps so a frame lasts at least 80 ms.
 * GameState, Board, BattleField, BattleState, ArchiveData, Camera and Renderer all reach back to
 * this canvas (through owner or game) to call setState or startTransition, or to assign mode
 * directly. So a handler can change the mode partway through a frame, and every later step sees
 * the new value. The loop ends when running is cleared or an exception escapes; sound is then
 * stopped and the MIDlet destroyed.
 */
package src;

import javax.microedition.lcdui.Canvas;

import unnamed.Dialog;

/** 主游戏画布类，负责游戏主循环 */
public final class GameCanvas
        extends Canvas implements Runnable {

    public Dialog engine;
    /** 游戏入口 MIDlet 引用 */
    GameMidlet midlet;
    /**
     * Title-menu state used in mode 1. Its selectedItem picks the sub-page, and its owner field
     * points back to this canvas, so the menu code calls canvas methods through it.
     */
    private GameState gameState;
    RmsStore[] sprites;
    RmsStore currentSprite;
    /**
     * Shop and paging state driven in mode 17. Its savedState holds the mode that is restored when
     * the shop is left.
     */
    ArchiveData archive;
    /**
     * Sound player. Mode 9 copies volumes[0] into its volume. It is stopped when autoUse diverts
     * to mode 10, restarted when mode 10 is left, and stopped again when the loop exits.
     */
    private SoundPlayer soundPlayer;
    /**
     * Camera moved after every field update. The InArea variants are used whenever battle.closed
     * is set, and mode 12 resizes it to the board's view every frame.
     */
    Camera camera;
    /**
     * Drives mode 0: its logoIndex counts frames until the switch to mode 9.
     */
    private Renderer dialogBox;
    /**
     * Board whose active, closed and activeIndex fields choose which BattleField update path runs
     * in modes 3 and 6. In modes 8 and 12 it also holds the scroll offsets, map nodes and node
     * selection.
     */
    Board battle;
    /**
     * Units, projectiles and enemies of the field. mainUnits[0] is the unit steered by keys in
     * mode 3.
     */
    BattleField actors;
    /**
     * Message, text-page, step and result state shared by modes 3, 6, 7, 11 and 12. When its
     * visible flag is set, those modes send input only to updateMessage.
     */
    BattleState battle2;
    /** 游戏主循环运行标志 */
    boolean running;
    /** 循环开始时刻 */
    private long frameStart;
    /** 上一帧耗时 (ms) */
    private long lastTime;
    /** 当前游戏模式 */
    byte mode;
    byte animIndex;
    /**
     * Mode passed to setState when a text page or result screen finishes, so those screens return
     * to whatever mode this holds.
     */
    byte menuColumn;
    /**
     * Mode saved when autoUse diverts the loop to mode 10. Key mask 131072 in mode 10 restores it.
     */
    private byte menuPage;
    /** 帧计数器 */
    int frameCount;
    int cameraX;
    int cameraY;
    int selected;
    int cursor;
    private byte counter;
    private byte index;
    private byte cursorX;
    /**
     * Read in mode 5 to decide when runEventScript runs: values 0 and 2 run it every frame, 1 runs
     * it only while battle2.timer is -1, and any other value never runs it.
     */
    private byte cursorY;
    private Sprite2[] actors2;
    private short[] actorHp;
    private short[][] frameRects;
    private short[][] animSequences;
    private byte activeAnim;
    private Sprite2[] enemies;
    private int elapsed;
    byte menuCursor;
    /**
     * Read only when choosing frameDelay: it selects 2 instead of 0 on the start page and for
     * action flag 11.
     */
    private boolean paused;
    private byte confirmChoice;
    /**
     * Track index passed to loadMusic when mode 10 is left; it starts at -1.
     */
    private int selected2 = -1;
    /** 音量设置 */
    byte[] volumes = {50, 50, 50, 50, 50};
    /**
     * When set, the end of the next frame whose mode is not 5 clears it, saves mode in menuPage,
     * enters mode 10, stops sound and releases all keys, so a key held at that moment is not acted
     * on in mode 10.
     */
    private boolean autoUse;
    /**
     * Together with mode 3, adds 200 ms to the minimum frame time through bossHp.
     */
    private boolean effectFlag;
    /**
     * Extra frame time in milliseconds. It is reset to 0 every frame and set to 200 only when
     * effectFlag is on and the mode is 3.
     */
    private short bossHp;
    private boolean effectActive;
    private int cursorRow;
    private int animPhase;
    private int scrollOffset;
    private int pageCount;
    /**
     * When true, the whole input dispatch is skipped for the frame, and mode 3 advances actors and
     * camera without calling battle.update().
     */
    boolean canEnter;
    short[][] attackFrames;
    Sprite2[] attackSprites;
    short[] attackSpriteIds;
    Sprite2[] batterySprites;
    short[][] batteryAnchors;
    Sprite2[] activeUnit;
    short[] offsetX;
    short[][] faceRects;
    Sprite2[] chestImages;
    short[] offsetY;
    short[][] chestRects;
    short[][] chestOffsets;
    short[][] cameraTargetX;
    short[][][] countdown;
    short[][] cursorMapY;
    private int[] bonuses;
    private int[] colorBuffer2 = new int[72];
    /**
     * Recomputed every frame after input from the mode and from BattleState flags. Modes with no
     * case in that switch keep the previous value.
     */
    private int frameDelay;

    /**
     * Order of each frame: poll keys, dispatch input by mode (skipped while canEnter is set),
     * choose frameDelay, run updateTransition, run the mode logic, apply a pending autoUse
     * diversion, bump frameCount, repaint synchronously, then sleep. Each step reads mode afresh,
     * so a mode change made by input already takes effect in the logic step of the same frame.
     */
    @Override
    public final void run() {
        try {
            while (this.running) {
                // Timestamp taken before any work, so the sleep at the end pads input, logic and
                // painting together up to the frame budget.
                this.frameStart = System.currentTimeMillis();
                // Keys are refreshed only while enabled. Otherwise resetAll runs every frame, so
                // the handlers below act on a cleared key state.
                if (keys.enabled) {
                    keys.update();
                } else {
                    keys.resetAll();
                }
                // 按当前游戏模式处理按键
                if (!this.canEnter) {
                    // Each mode case reads only the masks it uses and mostly stops at the first
                    // match, so at most one menu action is taken per frame.
                    switch (this.mode) {
                        case 1: {
                            // Title menu. selectedItem picks the sub-page: 0 is the main list, 1
                            // options, 2 and 3 text pages, 4 the start page, 5 a page closed by
                            // mask -1, and 6 a list of three links.
                            GameState gameState = this.gameState;
                            // Mask -1 has every bit set. A match returns page 5 to the main list
                            // before the sub-page switch runs.
                            if (gameState.selectedItem == 5 && keys.isHeld(-1)) {
                                gameState.selectedItem = 0;
                                break;
                            }
                            switch (gameState.selectedItem) {
                                case 0: {
                                    // 327712 is 262176 | 65536 (0x40020 | 0x10000), so both
                                    // confirm masks used elsewhere are accepted here. While ready
                                    // is set, a prompt is showing and pageStep decides the effect
                                    // of confirm: 0 starts transition (3, 0, 1), and 1 clears
                                    // running.
                                    if (keys.isHeld(327712)) {
                                        if (gameState.ready) {
                                            switch (gameState.pageStep) {
                                                case 0: {
                                                    gameState.owner.startTransition(3, 0, 1);
                                                    break;
                                                }
                                                case 1: {
                                                    GameCanvas gameCanvas = gameState.owner;
                                                    // Clearing running lets the rest of this frame
                                                    // finish. The while test then fails, and run stops
                                                    // sound and destroys the MIDlet.
                                                    gameCanvas.running = false;
                                                    break;
                                                }
                                            }
                                            break;
                                        }
                                        // modeFlag is the highlighted row and itemOrder maps it to
                                        // an action id, so entries are dispatched by id rather
                                        // than by row. Ids not listed here do nothing.
                                        switch (gameState.itemOrder[gameState.modeFlag]) {
                                            case 0: {
                                                GameCanvas gameCanvas = gameState.owner;
                                                // Action 0 opens the start page (selectedItem 4)
                                                // with menuCursor reset to 1.
                                                gameCanvas.menuCursor = 1;
                                                gameState.selectedItem = 4;
                                                break;
                                            }
                                            case 1: {
                                                // Action 1 starts the same transition (3, 0, 1) as
                                                // answering the prompt with pageStep 0.
                                                gameState.owner.startTransition(3, 0, 1);
                                                break;
                                            }
                                            case 2: {
                                                gameState.selectedItem = 1;
                                                break;
                                            }
                                            case 3: {
                                                gameState.selectedItem = 2;
                                                // Help and about set their sub-page first and then
                                                // prepare the text. From then on updateTextPage
                                                // handles their keys.
                                                gameState.owner.initHelpPage();
                                                break;
                                            }
                                            case 4: {
                                                gameState.selectedItem = 3;
                                                gameState.owner.initAboutPage();
                                                break;
                                            }
                                            case 5: {
                                                // Action 5 does not exit at once. It raises the
                                                // prompt with pageStep 1, so a second confirm clears
                                                // running. The prompt asks whether to exit the game
                                                // and is wrapped by splitText at width 220.
                                                gameState.ready = true;
                                                gameState.pageStep = 1;
                                                gameState.labels = gameState.owner.splitText("$1\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f",
                                                        220, 0);
                                                break;
                                            }
                                            case 10: {
                                                // Action 10 passes the address from Dialog.getUrl()
                                                // to openUrl.
                                                gameState.owner.openUrl(Dialog.getUrl());
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    if (keys.isHeld(16400)) {
                                        if (!gameState.ready) {
                                            // The pre-decrement runs before the comparison, so the
                                            // row wraps. With itemCount 6, moving up from 0 gives
                                            // -1, which is replaced by 5. Movement is ignored
                                            // while the prompt is up.
                                            gameState.modeFlag = --gameState.modeFlag < 0 ? gameState.itemCount - 1 : gameState.modeFlag;
                                            break;
                                        }
                                        break;
                                    }
                                    if (keys.isHeld(32832)) {
                                        if (!gameState.ready) {
                                            // The same wrap going down: from itemCount - 1 the
                                            // increment passes the limit and the row returns to 0.
                                            gameState.modeFlag = ++gameState.modeFlag > gameState.itemCount - 1 ? 0 : gameState.modeFlag;
                                            break;
                                        }
                                        break;
                                    }
                                    // Back first closes the prompt. With no prompt showing, it
                                    // opens the link page (selectedItem 6).
                                    if (keys.isHeld(131072)) {
                                        if (gameState.ready) {
                                            gameState.ready = false;
                                        } else {
                                            gameState.selectedItem = 6;
                                        }
                                        break;
                                    }
                                    break;
                                }
                                case 1: {
                                    // The options, text and start sub-pages read their own keys
                                    // through methods on the owner.
                                    gameState.owner.updateOptionPage();
                                    break;
                                }
                                case 2: {
                                    gameState.owner.updateTextPage();
                                    break;
                                }
                                case 3: {
                                    gameState.owner.updateTextPage();
                                    break;
                                }
                                case 4: {
                                    gameState.owner.updateStartPage();
                                    break;
                                }
                                case 6: {
                                    // On the link page, frameTick is the chosen link (0 to 2).
                                    // Confirm opens the matching Tj1Url, Tj2Url or Tj3Url
                                    // application property; any other value does nothing.
                                    if (keys.isHeld(327712)) {
                                        if (gameState.frameTick == 0) {
                                            gameState.owner.openUrl(gameState.owner.midlet.getAppProperty("Tj1Url"));
                                            break;
                                        }
                                        if (gameState.frameTick == 1) {
                                            gameState.owner.openUrl(gameState.owner.midlet.getAppProperty("Tj2Url"));
                                            break;
                                        }
                                        if (gameState.frameTick == 2) {
                                            gameState.owner.openUrl(gameState.owner.midlet.getAppProperty("Tj3Url"));
                                            break;
                                        }
                                        break;
                                    }
                                    if (keys.isHeld(20496)) {
                                        // Moving wraps over the three links, from 0 to 2 and from
                                        // 2 to 0, and resets page to 0 each time.
                                        gameState.frameTick = --gameState.frameTick < 0 ? 2 : gameState.frameTick;
                                        gameState.page = 0;
                                        break;
                                    }
                                    if (keys.isHeld(44993)) {
                                        gameState.frameTick = ++gameState.frameTick > 2 ? 0 : gameState.frameTick;
                                        gameState.page = 0;
                                        break;
                                    }
                                    // Masks 2, 4 and 8 jump straight to link 0, 1 or 2, also
                                    // resetting page.
                                    if (keys.isHeld(2)) {
                                        gameState.frameTick = 0;
                                        gameState.page = 0;
                                        break;
                                    }
                                    if (keys.isHeld(4)) {
                                        gameState.frameTick = 1;
                                        gameState.page = 0;
                                        break;
                                    }
                                    if (keys.isHeld(8)) {
                                        gameState.frameTick = 2;
                                        gameState.page = 0;
                                        break;
                                    }
                                    if (keys.isHeld(131072)) {
                                        // Back from the link page returns to the main list,
                                        // keeping modeFlag.
                                        gameState.selectedItem = 0;
                                        break;
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 3: {
                            // Field play. A visible message box takes all input for the frame
                            // through updateMessage.
                            if (this.battle2.visible) {
                                this.battle2.updateMessage();
                                break;
                            }
                            // While battle.active is set, the player steers mainUnits[0].
                            // Otherwise input goes to processPhase below.
                            if (this.battle.active) {
                                BattleField battleField;
                                // Unit input is read only while the Board reached through
                                // actors.game is not closed. When it is closed, this branch reads
                                // no keys.
                                if (!(battleField = this.actors).game.battle.closed) {
                                    // 65536 and 131072 open mode 7 at step 0 or 1. Mask 1 selects
                                    // option 3 on the board and switches to mode 8, the scrolling
                                    // view.
                                    if (keys.isHeld(65536)) {
                                        battleField.game.battle2.setStep(0);
                                        battleField.game.setState(7);
                                        break;
                                    }
                                    if (keys.isHeld(131072)) {
                                        battleField.game.battle2.setStep(1);
                                        battleField.game.setState(7);
                                        break;
                                    }
                                    if (keys.isHeld(1)) {
                                        battleField.game.battle.selectOption((byte) 3, -1);
                                        battleField.game.setState(8);
                                        break;
                                    }
                                    Spirit spirit;
                                    // A dead unit, or one with status 5 or 12, takes no movement
                                    // or attack input. Otherwise active is cleared first and set
                                    // again only when a basic attack starts this frame.
                                    if (!(spirit = battleField.mainUnits[0]).stats.isDead() && !spirit.hasStatus((byte) 5)
                                            && !spirit.hasStatus((byte) 12)) {
                                        battleField.active = false;
                                        // inputState decides how keys map to actions. State 0
                                        // accepts held or pressed keys, state 1 only held keys,
                                        // and state 7 only buffers attacks and allows skills.
                                        switch (spirit.inputState) {
                                            case 0: {
                                                // 4100 moves y by -1 and 8448 by +1 through
                                                // setAction(1, ...), keeping moveX. 12548 is 4100 |
                                                // 8448 (0x1004 | 0x2100), so releasing either key
                                                // stops the y axis with setPath(moveX, 0), but only
                                                // when inputState is 1 at that moment.
                                                if (!keys.isHeld(4100) && !keys.isPressed(4100)) {
                                                    if (keys.isHeld(8448) || keys.isPressed(8448)) {
                                                        spirit.setAction((byte) 1, spirit.moveX, (byte) 1, 1, 0);
                                                    } else if (keys.isReleased(12548) && spirit.inputState == 1) {
                                                        spirit.setPath(spirit.moveX, (byte) 0);
                                                    }
                                                } else {
                                                    spirit.setAction((byte) 1, spirit.moveX, (byte) -1, 1, 0);
                                                }
                                                // Same for x: 16400 gives -1 and 32832 gives +1.
                                                // 49232 is their OR (0x4010 | 0x8040) and is used
                                                // for the release test, keeping moveY.
                                                if (!keys.isHeld(16400) && !keys.isPressed(16400)) {
                                                    if (keys.isHeld(32832) || keys.isPressed(32832)) {
                                                        spirit.setAction((byte) 1, (byte) 1, spirit.moveY, 1, 0);
                                                    } else if (keys.isReleased(49232) && spirit.inputState == 1) {
                                                        spirit.setPath((byte) 0, spirit.moveY);
                                                    }
                                                } else {
                                                    spirit.setAction((byte) 1, (byte) -1, spirit.moveY, 1, 0);
                                                }
                                                // The basic attack (action 7, argument 7) starts
                                                // only when activateUnit(0) returns false. It then
                                                // sets active and drops any buffered attack.
                                                if ((keys.isHeld(262176) || keys.isPressed(262176)) && !battleField.activateUnit((byte) 0)) {
                                                    spirit.setAction((byte) 7, (byte) 0, (byte) 0, 7, 0);
                                                    battleField.active = true;
                                                    battleField.actionPending = false;
                                                }
                                                // Skill 0 needs isAuto(0), scores[0] at 0, and a
                                                // successful trySpendStamina with the cost in
                                                // damageTable[0][1]; the tests short-circuit in that
                                                // order. On success scores[0] is loaded from
                                                // damageTable[0][0], so a nonzero score blocks
                                                // reuse. actionPending is cleared whether or not the
                                                // skill fired.
                                                if (keys.isHeld(2)) {
                                                    if (battleField.isAuto(0) && battleField.scores[0] == 0
                                                            && BattleField.trySpendStamina(spirit, battleField.damageTable[0][1])) {
                                                        spirit.setAction((byte) 7, (byte) 0, (byte) 0, 17, 0);
                                                        battleField.scores[0] = battleField.damageTable[0][0];
                                                    }
                                                    battleField.actionPending = false;
                                                }
                                                // Skill 1 mirrors skill 0, using row 1 of
                                                // damageTable, scores[1] and action argument 18.
                                                if (keys.isHeld(8)) {
                                                    if (battleField.isAuto(1) && battleField.scores[1] == 0
                                                            && BattleField.trySpendStamina(spirit, battleField.damageTable[1][1])) {
                                                        spirit.setAction((byte) 7, (byte) 0, (byte) 0, 18, 0);
                                                        battleField.scores[1] = battleField.damageTable[1][0];
                                                    }
                                                    battleField.actionPending = false;
                                                }
                                                break;
                                            }
                                            case 1: {
                                                // State 1 counts only isHeld, without the isPressed
                                                // fallback of state 0. The if/else chains let at
                                                // most one vertical and one horizontal action
                                                // through per frame.
                                                if (keys.isHeld(4100)) {
                                                    spirit.setAction((byte) 1, spirit.moveX, (byte) -1, 1, 0);
                                                } else if (keys.isHeld(8448)) {
                                                    spirit.setAction((byte) 1, spirit.moveX, (byte) 1, 1, 0);
                                                } else if (keys.isReleased(12548) && spirit.inputState == 1) {
                                                    spirit.setPath(spirit.moveX, (byte) 0);
                                                }
                                                if (keys.isHeld(16400)) {
                                                    spirit.setAction((byte) 1, (byte) -1, spirit.moveY, 1, 0);
                                                } else if (keys.isHeld(32832)) {
                                                    spirit.setAction((byte) 1, (byte) 1, spirit.moveY, 1, 0);
                                                } else if (keys.isReleased(49232) && spirit.inputState == 1) {
                                                    spirit.setPath((byte) 0, spirit.moveY);
                                                }
                                                if (keys.isHeld(262176) && !battleField.activateUnit((byte) 0)) {
                                                    spirit.setAction((byte) 7, (byte) 0, (byte) 0, 7, 0);
                                                    battleField.active = true;
                                                    battleField.actionPending = false;
                                                }
                                                if (keys.isHeld(2)) {
                                                    if (battleField.isAuto(0) && battleField.scores[0] == 0
                                                            && BattleField.trySpendStamina(spirit, battleField.damageTable[0][1])) {
                                                        spirit.setAction((byte) 7, (byte) 0, (byte) 0, 17, 0);
                                                        battleField.scores[0] = battleField.damageTable[0][0];
                                                    }
                                                    battleField.actionPending = false;
                                                }
                                                if (keys.isHeld(8)) {
                                                    if (battleField.isAuto(1) && battleField.scores[1] == 0
                                                            && BattleField.trySpendStamina(spirit, battleField.damageTable[1][1])) {
                                                        spirit.setAction((byte) 7, (byte) 0, (byte) 0, 18, 0);
                                                        battleField.scores[1] = battleField.damageTable[1][0];
                                                    }
                                                    battleField.actionPending = false;
                                                }
                                                break;
                                            }
                                            case 7: {
                                                // In state 7 the attack key only sets actionPending,
                                                // which buffers a follow-up. The skill tests here
                                                // also require currentState 35.
                                                if (keys.isHeld(262176)) {
                                                    battleField.actionPending = true;
                                                }
                                                if (keys.isHeld(2)) {
                                                    if (battleField.isAuto(0) && battleField.scores[0] == 0
                                                            && BattleField.trySpendStamina(spirit, battleField.damageTable[0][1])
                                                            && spirit.currentState == 35) {
                                                        spirit.setAction((byte) 7, (byte) 0, (byte) 0, 17, 0);
                                                        battleField.scores[0] = battleField.damageTable[0][0];
                                                    }
                                                    battleField.actionPending = false;
                                                }
                                                if (keys.isHeld(8)) {
                                                    if (battleField.isAuto(1) && battleField.scores[1] == 0
                                                            && BattleField.trySpendStamina(spirit, battleField.damageTable[1][1])
                                                            && spirit.currentState == 35) {
                                                        spirit.setAction((byte) 7, (byte) 0, (byte) 0, 18, 0);
                                                        battleField.scores[1] = battleField.damageTable[1][0];
                                                    }
                                                    battleField.actionPending = false;
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            // Reached only when battle.active is false.
                            this.actors.processPhase();
                            break;
                        }
                        case 6: {
                            // Text pages. Confirm is ignored while busy, because the page then
                            // advances by itself in the logic step.
                            BattleState battleState = this.battle2;
                            if (!keys.isHeld(262176) || battleState.busy) break;
                            // lineIndex equal to charCount means the page is fully shown, so
                            // pageStart moves on by 3 labels. Past the last label the background
                            // is dropped and the mode returns to menuColumn; otherwise
                            // computeLineCount prepares the next page. Example: with 7 labels,
                            // pageStart 6 becomes 9, which exceeds 6, so the text ends.
                            if (battleState.lineIndex == battleState.charCount) {
                                battleState.pageStart += 3;
                                if (battleState.pageStart > battleState.menuLabels.length - 1) {
                                    battleState.background = null;
                                    battleState.game.setState(battleState.game.menuColumn);
                                    break;
                                }
                                battleState.computeLineCount();
                                break;
                            }
                            // Confirm while a page is still being revealed shows the rest of the
                            // page at once instead of advancing.
                            battleState.lineIndex = battleState.charCount;
                            break;
                        }
                        case 7: {
                            // Mode 7 gives input to the message box when it is shown, otherwise to
                            // BattleState.handleInput.
                            if (this.battle2.visible) {
                                this.battle2.updateMessage();
                                break;
                            }
                            this.battle2.handleInput();
                            break;
                        }
                        case 8: {
                            Board board = this.battle;
                            // Scrolling view, in steps of 20. Each manual move sets countdown to
                            // -1, which cancels the automatic return below.
                            if (keys.isHeld(4100) || keys.isPressed(4100)) {
                                board.scrollY = (short) (board.scrollY + 20);
                                // Moving with 4100 raises scrollY and clamps it only against maxY.
                                board.scrollY = board.scrollY > board.maxY ? (short) board.maxY : (short) board.scrollY;
                                board.countdown = -1;
                            } else if (keys.isHeld(8448) || keys.isPressed(8448)) {
                                board.scrollY = (short) (board.scrollY - 20);
                                // Moving with 8448 lowers scrollY. It is bounded below by
                                // -(mapHeight - 280) and then above by maxY. Example: mapHeight
                                // 400 gives a floor of -120, so from -110 a step reaches -130 and
                                // is set to -120.
                                board.scrollY = board.scrollY < -(board.mapHeight - 280) ? (short) -(board.mapHeight - 280) : (short) board.scrollY;
                                board.scrollY = board.scrollY > board.maxY ? (short) board.maxY : (short) board.scrollY;
                                board.countdown = -1;
                            } else if (keys.isHeld(16400) || keys.isPressed(16400)) {
                                board.scrollX = (short) (board.scrollX + 20);
                                board.scrollX = board.scrollX > board.maxX ? (short) board.maxX : (short) board.scrollX;
                                board.countdown = -1;
                            } else if (keys.isHeld(32832) || keys.isPressed(32832)) {
                                board.scrollX = (short) (board.scrollX - 20);
                                // Horizontal moves follow the same rules with scrollX, maxX and
                                // mapWidth - 240.
                                board.scrollX = board.scrollX < -(board.mapWidth - 240) ? (short) -(board.mapWidth - 240) : (short) board.scrollX;
                                board.scrollX = board.scrollX > board.maxX ? (short) board.maxX : (short) board.scrollX;
                                board.countdown = -1;
                            }
                            // 131073 is 131072 | 1. It cancels the countdown and restores
                            // returnMode directly, without setState.
                            if (keys.isHeld(131073)) {
                                board.countdown = -1;
                                board.game.mode = board.returnMode;
                            }
                            // A positive countdown drops by one per frame, and the board returns
                            // to mode 3 when it reaches 0. A countdown of -1 never passes this
                            // test.
                            if (board.countdown > 0 && --board.countdown == 0) {
                                board.game.setState(3);
                                break;
                            }
                            break;
                        }
                        case 9: {
                            GameCanvas gameCanvas = this;
                            // Sound prompt. 65536 sets volume 50 and 131072 sets 0. Both copy
                            // volumes[0] into the player and start transition (1, 0, 0).
                            if (keys.isHeld(65536)) {
                                gameCanvas.volumes[0] = 50;
                                gameCanvas.soundPlayer.volume = gameCanvas.volumes[0];
                                gameCanvas.startTransition(1, 0, 0);
                                break;
                            }
                            if (keys.isHeld(131072)) {
                                gameCanvas.volumes[0] = 0;
                                gameCanvas.soundPlayer.volume = gameCanvas.volumes[0];
                                gameCanvas.startTransition(1, 0, 0);
                                break;
                            }
                            break;
                        }
                        case 10: {
                            GameCanvas gameCanvas = this;
                            // Only 131072 leaves mode 10. The mode saved in menuPage comes back,
                            // and track selected2 is reloaded, given the current volume and
                            // played, restoring the sound that the autoUse diversion stopped.
                            if (keys.isHeld(131072)) {
                                gameCanvas.mode = gameCanvas.menuPage;
                                gameCanvas.loadMusic(gameCanvas.selected2);
                                gameCanvas.soundPlayer.applyVolume();
                                gameCanvas.soundPlayer.play();
                                break;
                            }
                            break;
                        }
                        case 11: {
                            BattleState battleState = this.battle2;
                            // Result screens, keyed on battleState.state and all on mask 1. In
                            // states 0 and 4 the first press ends the animation by setting timer
                            // to -1 and fxLevel to the number of action labels. The next press
                            // sees timer -1 and returns to menuColumn.
                            switch (battleState.state) {
                                case 0: {
                                    if (!keys.isHeld(1)) break;
                                    if (battleState.timer == -1) {
                                        battleState.game.setState(battleState.game.menuColumn);
                                        break;
                                    }
                                    battleState.timer = -1;
                                    battleState.fxLevel = (byte) battleState.actionLabels.length;
                                    break;
                                }
                                case 2: {
                                    if (!keys.isHeld(1)) break;
                                    // State 2 leaves at once: sceneImage is dropped and a
                                    // collection is requested before the mode changes.
                                    battleState.sceneImage = null;
                                    System.gc();
                                    battleState.game.setState(battleState.game.menuColumn);
                                    break;
                                }
                                case 3: {
                                    if (!keys.isHeld(1)) break;
                                    // State 3 leaves with the same release when timer is -1.
                                    // Before that, a press jumps to the end only in subState 2;
                                    // other subStates ignore it.
                                    if (battleState.timer == -1) {
                                        battleState.sceneImage = null;
                                        System.gc();
                                        battleState.game.setState(battleState.game.menuColumn);
                                        break;
                                    }
                                    switch (battleState.subState) {
                                        case 2: {
                                            battleState.timer = -1;
                                            battleState.fxLevel = (byte) battleState.actionLabels.length;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 4: {
                                    if (!keys.isHeld(1)) break;
                                    if (battleState.timer == -1) {
                                        battleState.game.setState(battleState.game.menuColumn);
                                        break;
                                    }
                                    battleState.timer = -1;
                                    battleState.fxLevel = (byte) battleState.actionLabels.length;
                                    break;
                                }
                            }
                            break;
                        }
                        case 12: {
                            if (this.battle2.visible) {
                                this.battle2.updateMessage();
                                break;
                            }
                            Board vs;
                            // World map. Input is ignored while the board is closed. In state 0,
                            // links[cursor][0..3] hold the neighbour node for 4100, 8448, 16400
                            // and 32832, and a negative entry means no move.
                            if ((vs = this.battle).closed) break;
                            switch (vs.state) {
                                case 0: {
                                    if (keys.isHeld(262176)) {
                                        // pathPoints[selectedIndex] stores an x,y pair per
                                        // destination node, so cursor 3 reads entries 6 and 7. The
                                        // target is read with the old selectedIndex before it is
                                        // overwritten with cursor, then transition (0, 3, 4)
                                        // starts. An unreachable node shows a message that the
                                        // place cannot be visited yet.
                                        if (vs.isReachable(vs.cursor)) {
                                            vs.targetX = vs.pathPoints[vs.selectedIndex][vs.cursor << 1];
                                            vs.targetY = vs.pathPoints[vs.selectedIndex][(vs.cursor << 1) + 1];
                                            vs.game.startTransition(0, (byte) 3, 4);
                                            vs.selectedIndex = vs.cursor;
                                        } else {
                                            vs.game.battle2.showMessage("\u8fd8\u4e0d\u80fd\u53bb\u90a3\u91cc\uff01", 0);
                                        }
                                    } else if (keys.isHeld(4100)) {
                                        if (vs.links[vs.cursor][0] >= 0) {
                                            vs.cursor = vs.links[vs.cursor][0];
                                        }
                                    } else if (keys.isHeld(8448)) {
                                        if (vs.links[vs.cursor][1] >= 0) {
                                            vs.cursor = vs.links[vs.cursor][1];
                                        }
                                    } else if (keys.isHeld(16400)) {
                                        if (vs.links[vs.cursor][2] >= 0) {
                                            vs.cursor = vs.links[vs.cursor][2];
                                        }
                                    } else if (keys.isHeld(32832)) {
                                        if (vs.links[vs.cursor][3] >= 0) {
                                            vs.cursor = vs.links[vs.cursor][3];
                                        }
                                    } else {
                                        // The 65536 path returns before refresh, unlike every
                                        // other state-0 path.
                                        if (keys.isHeld(65536)) {
                                            vs.game.battle2.setStep(0);
                                            vs.game.setState(7);
                                            break;
                                        }
                                        if (keys.isHeld(131072)) {
                                            vs.game.battle2.setStep(1);
                                            vs.game.setState(7);
                                        } else if (keys.isHeld(1)) {
                                            // Mask 1 opens the option list for the node. Entries 7
                                            // and 8 of links give the enemy level range shown in
                                            // infoText, and the list starts at option 0.
                                            vs.optionIndex = 0;
                                            vs.infoText = "\u654c\u4eba\u7b49\u7ea7\uff1a" + vs.links[vs.cursor][7] + "-" + vs.links[vs.cursor][8] + "";
                                            vs.game.battle2.showItemDetail(vs.cursor);
                                            vs.state = 1;
                                        }
                                    }
                                    // refresh runs after every other state-0 input, including
                                    // frames with no key.
                                    vs.refresh();
                                    break;
                                }
                                case 1: {
                                    if (keys.isHeld(327712)) {
                                        // Confirm applies the option only when optionIndex lies
                                        // inside options[cursor], so an empty list does nothing. A
                                        // valid choice moves to mode 7 at step 23.
                                        if (vs.optionIndex < vs.options[vs.cursor].length) {
                                            vs.applyOption(vs.cursor, vs.optionIndex);
                                            vs.game.battle2.setStep(23);
                                            vs.game.setState(7);
                                        }
                                        break;
                                    }
                                    // Up and down accept a held key or isRepeating(key, 10), and
                                    // both wrap. Down past the last option goes to 0; back returns
                                    // to state 0.
                                    if (!keys.isHeld(4100) && !keys.isRepeating(4100, 10)) {
                                        if (!keys.isHeld(8448) && !keys.isRepeating(8448, 10)) {
                                            if (keys.isHeld(131072)) {
                                                vs.state = 0;
                                            }
                                            break;
                                        }
                                        if (++vs.optionIndex > vs.options[vs.cursor].length - 1) {
                                            vs.optionIndex = 0;
                                        }
                                        break;
                                    }
                                    // Up from 0 goes to the last option. With an empty list,
                                    // length - 1 is -1, so it is clamped to 0.
                                    if (--vs.optionIndex < 0) {
                                        vs.optionIndex = (byte) (vs.options[vs.cursor].length - 1);
                                        vs.optionIndex = vs.optionIndex < 0 ? (byte) 0 : vs.optionIndex;
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 17: {
                            if (this.battle2.visible) {
                                this.battle2.updateMessage();
                                break;
                            }
                            // Shop. pageMode 0 is the item list. pageMode 1 is the item's text
                            // with paging and, once busy, a purchase flow whose progress is held
                            // in stage. Only 65536 confirms here.
                            ArchiveData position = this.archive;
                            if (keys.isHeld(65536)) {
                                switch (position.pageMode) {
                                    case 0: {
                                        // The list row maps through menuOptions to the item id,
                                        // and paging restarts for that item's text.
                                        position.itemIndex = position.menuOptions[position.selectedIndex];
                                        position.stage = 0;
                                        position.pageMode = 1;
                                        position.resetPaging();
                                        break;
                                    }
                                    case 1: {
                                        // In stage 0 another confirm starts the purchase:
                                        // smsChannelId 0 calls beginPurchase with
                                        // increments[itemIndex], and 1 calls sendCodeSms. Any
                                        // other id only advances stage.
                                        if (position.busy) {
                                            switch (position.stage) {
                                                case 0: {
                                                    position.stage = 1;
                                                    if (position.smsChannelId == 0) {
                                                        position.beginPurchase(position.increments[position.itemIndex]);
                                                        break;
                                                    }
                                                    if (position.smsChannelId == 1) {
                                                        position.sendCodeSms();
                                                    }
                                                    break;
                                                }
                                            }
                                        } else {
                                            // Start of the last page, as a byte floored at 0.
                                            // Example: 10 lines with pageSize 4 give 6; 3 lines
                                            // give -1, which is set to 0.
                                            byte maxOffset = (byte) (position.pageLines.length - position.pageSize);
                                            if (maxOffset < 0) {
                                                maxOffset = 0;
                                            }
                                            // Confirm on the last page arms the purchase. On
                                            // earlier pages it moves forward one page, like the
                                            // down key.
                                            if (position.scrollOffset == maxOffset) {
                                                switch (position.itemIndex) {
                                                    case 0: {
                                                        position.busy = true;
                                                        break;
                                                    }
                                                    case 1: {
                                                        position.busy = true;
                                                        break;
                                                    }
                                                    case 2: {
                                                        position.busy = true;
                                                        break;
                                                    }
                                                    case 3: {
                                                        // 只要还有已解锁且未满级的角色即可继续
                                                        BattleField battleField = position.game.actors;
                                                        boolean canLevelUp = false;
                                                        for (int i = 0; i < battleField.players.length; i++) {
                                                            if (battleField.isUnlocked(i) && battleField.players[i].level < 100) {
                                                                canLevelUp = true;
                                                                break;
                                                            }
                                                        }
                                                        // With no such player a message says every character
                                                        // is at full level, and busy stays false so nothing
                                                        // below runs.
                                                        if (!canLevelUp) {
                                                            position.game.battle2.showMessage("\u6240\u6709\u89d2\u8272\u5df2\u6ee1\u7ea7\uff0c\u65e0\u6cd5\u7ee7\u7eed\u5347\u7ea7\u3002", 0);
                                                            position.busy = false;
                                                            break;
                                                        }
                                                        position.busy = true;
                                                        break;
                                                    }
                                                }
                                                if (position.busy) {
                                                    // An item never bought (purchasedCounts 0) goes
                                                    // straight to stage 1 and its request starts now. A
                                                    // bought item waits in stage 0 for another confirm,
                                                    // which is handled above.
                                                    if (position.purchasedCounts[position.itemIndex] == 0) {
                                                        position.stage = 1;
                                                    } else {
                                                        position.stage = 0;
                                                    }
                                                    if (position.stage == 1) {
                                                        if (position.smsChannelId == 0) {
                                                            position.beginPurchase(position.increments[position.itemIndex]);
                                                        } else if (position.smsChannelId == 1) {
                                                            position.sendCodeSms();
                                                        }
                                                    }
                                                }
                                            } else {
                                                // Not yet on the last page: move one page forward,
                                                // clamped to maxOffset.
                                                position.scrollOffset += position.pageSize;
                                                if (position.scrollOffset > maxOffset) {
                                                    position.scrollOffset = maxOffset;
                                                }
                                            }
                                        }
                                        // The dialog is rebuilt after every confirm in pageMode 1,
                                        // so it shows the new stage or offset.
                                        position.buildDialog();
                                        break;
                                    }
                                }
                                break;
                            }
                            // In the list the selection wraps from 0 to the last row. In the text
                            // view the offset moves back one page, floored at 0, and stays put
                            // while busy.
                            if (keys.isHeld(4100) || keys.isRepeating(4100, 10)) {
                                switch (position.pageMode) {
                                    case 0: {
                                        if (position.selectedIndex > 0) {
                                            position.selectedIndex--;
                                            break;
                                        }
                                        position.selectedIndex = (byte) (position.menuOptions.length - 1);
                                        break;
                                    }
                                    case 1: {
                                        if (position.busy) break;
                                        position.scrollOffset -= position.pageSize;
                                        if (position.scrollOffset >= 0) break;
                                        position.scrollOffset = 0;
                                        break;
                                    }
                                }
                                break;
                            }
                            // Down mirrors up: the list wraps to 0, and text pages clamp to
                            // maxOffset and stay put while busy.
                            if (keys.isHeld(8448) || keys.isRepeating(8448, 10)) {
                                switch (position.pageMode) {
                                    case 0: {
                                        if (position.selectedIndex < position.menuOptions.length - 1) {
                                            position.selectedIndex++;
                                            break;
                                        }
                                        position.selectedIndex = 0;
                                        break;
                                    }
                                    case 1: {
                                        if (position.busy) break;
                                        byte maxOffset = (byte) (position.pageLines.length - position.pageSize);
                                        if (maxOffset < 0) {
                                            maxOffset = 0;
                                        }
                                        position.scrollOffset += position.pageSize;
                                        if (position.scrollOffset <= maxOffset) break;
                                        position.scrollOffset = maxOffset;
                                        break;
                                    }
                                }
                                break;
                            }
                            // Back from the list assigns savedState to mode directly, bypassing
                            // setState.
                            if (!keys.isHeld(131072)) break;
                            switch (position.pageMode) {
                                case 0: {
                                    position.game.mode = position.savedState;
                                    break;
                                }
                                case 1: {
                                    // While busy, back ends the flow in stage 0 or 3. In stage 2
                                    // it also leaves the shop when amount is 1, 2 or 3. In stage 1
                                    // it is ignored.
                                    if (position.busy) {
                                        switch (position.stage) {
                                            case 0: {
                                                position.busy = false;
                                                break;
                                            }
                                            case 2: {
                                                position.busy = false;
                                                switch (position.amount) {
                                                    case 1: {
                                                        position.game.mode = position.savedState;
                                                        break;
                                                    }
                                                    case 2: {
                                                        position.game.mode = position.savedState;
                                                        break;
                                                    }
                                                    case 3: {
                                                        position.game.mode = position.savedState;
                                                        break;
                                                    }
                                                }
                                                break;
                                            }
                                            case 3: {
                                                position.busy = false;
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    // When not busy, amount 0 returns to the list, 1 and 3 leave
                                    // the shop, and 2 leaves and starts transition (0, 3, 6).
                                    switch (position.amount) {
                                        case 0: {
                                            position.pageMode = 0;
                                            break;
                                        }
                                        case 1: {
                                            position.game.mode = position.savedState;
                                            break;
                                        }
                                        case 2: {
                                            position.game.mode = position.savedState;
                                            position.game.startTransition(0, (byte) 3, 6);
                                            break;
                                        }
                                        case 3: {
                                            position.game.mode = position.savedState;
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
                // 按当前模式更新 frameDelay
                switch (this.mode) {
                    // In mode 1 frameDelay is 2 while the prompt is up, 1 on the main list, 2 or 0
                    // on the start page depending on paused, and 0 on other sub-pages.
                    case 1: {
                        if (this.gameState.ready) {
                            this.frameDelay = 2;
                            break;
                        }
                        if (this.gameState.selectedItem == 0) {
                            this.frameDelay = 1;
                            break;
                        }
                        if (this.gameState.selectedItem == 4) {
                            if (this.paused) {
                                this.frameDelay = 2;
                                break;
                            }
                            this.frameDelay = 0;
                            break;
                        }
                        this.frameDelay = 0;
                        break;
                    }
                    case 3: {
                        // Mode 3 uses 5 while a message box is shown and 3 otherwise.
                        if (this.battle2.visible) {
                            this.frameDelay = 5;
                            break;
                        }
                        this.frameDelay = 3;
                        break;
                    }
                    case 6: {
                        this.frameDelay = 5;
                        break;
                    }
                    case 7: {
                        if (this.battle2.visible) {
                            this.frameDelay = 5;
                            break;
                        }
                        // In mode 7 while confirming, actionType picks the value. Types not listed
                        // keep the previous frame's value because this switch has no default.
                        if (this.battle2.confirming) {
                            switch (this.battle2.actionType) {
                                case 0: {
                                    this.frameDelay = 0;
                                    break;
                                }
                                case 1: {
                                    this.frameDelay = 8;
                                    break;
                                }
                                case 5: {
                                    this.frameDelay = 6;
                                    break;
                                }
                                case 3:
                                case 6:
                                case 7:
                                case 9:
                                case 10:
                                case 13: {
                                    this.frameDelay = 2;
                                    break;
                                }
                            }
                            break;
                        }
                        // Otherwise actionFlag 22 gives 9, 18 gives 10, and 11 gives 2 or 0
                        // depending on paused, overridden to 5 when actionPhase is 5. Any other
                        // flag gives 0.
                        if (this.battle2.actionFlag == 22) {
                            this.frameDelay = 9;
                            break;
                        }
                        if (this.battle2.actionFlag == 18) {
                            this.frameDelay = 10;
                            break;
                        }
                        if (this.battle2.actionFlag == 11) {
                            if (this.paused) {
                                this.frameDelay = 2;
                            } else {
                                this.frameDelay = 0;
                            }
                            if (this.battle2.actionPhase == 5) {
                                this.frameDelay = 5;
                                break;
                            }
                            break;
                        }
                        this.frameDelay = 0;
                        break;
                    }
                    case 8: {
                        this.frameDelay = 7;
                        break;
                    }
                    case 9: {
                        this.frameDelay = 0;
                        break;
                    }
                    case 10: {
                        this.frameDelay = 0;
                        break;
                    }
                    case 11: {
                        this.frameDelay = 4;
                        break;
                    }
                    case 12: {
                        this.frameDelay = 10;
                        break;
                    }
                    case 17: {
                        this.frameDelay = 11;
                        break;
                    }
                }
                // updateTransition runs every frame after input and before logic, whatever the
                // mode.
                this.updateTransition();
                // 按当前模式更新游戏逻辑
                switch (this.mode) {
                    case 0: {
                        // Splash. logoIndex counts frames and switches to mode 9 at 40; with the
                        // 80 ms floor that takes at least 3.2 s. The equality test fires once, and
                        // this case stops running after the switch.
                        Renderer renderer = this.dialogBox;
                        ++renderer.logoIndex;
                        if (renderer.logoIndex != 40) break;
                        renderer.game.setState(9);
                        break;
                    }
                    case 3: {
                        // Mode 3 has four paths, chosen by battle.active and canEnter. The
                        // Controlled update variants run while battle.active is set. When closed
                        // is set, units and enemies are limited to area battle.activeIndex and the
                        // area camera is used.
                        if (this.battle.active) {
                            // With canEnter set, battle.update() is skipped and only actors and
                            // camera advance.
                            if (this.canEnter) {
                                if (this.battle.closed) {
                                    this.actors.updateControlledUnitsInArea(this.battle.activeIndex);
                                    this.actors.updateControlledProjectiles();
                                    this.actors.updateControlledEnemiesInArea(this.battle.activeIndex);
                                    this.camera.followControlledInArea();
                                } else {
                                    this.actors.updateControlledUnits();
                                    this.actors.updateControlledProjectiles();
                                    this.actors.updateControlledEnemies();
                                    this.camera.followControlled();
                                }
                            } else {
                                // battle.update() may change mode, so the rest runs only if the
                                // canvas is still in mode 3. endTurn is called only on the
                                // open-field path, and only while canEnter is still false.
                                this.battle.update();
                                if (this.mode == 3) {
                                    if (this.battle.closed) {
                                        this.actors.updateControlledUnitsInArea(this.battle.activeIndex);
                                        this.actors.updateControlledProjectiles();
                                        this.actors.updateControlledEnemiesInArea(this.battle.activeIndex);
                                        this.camera.followControlledInArea();
                                    } else {
                                        this.actors.updateControlledUnits();
                                        this.actors.updateControlledProjectiles();
                                        this.actors.updateControlledEnemies();
                                        this.camera.followControlled();
                                        if (!this.canEnter) {
                                            this.battle2.endTurn();
                                        }
                                    }
                                }
                            }
                        } else if (this.canEnter) {
                            if (this.battle.closed) {
                                this.actors.updateUnitsInArea(this.battle.activeIndex);
                                this.actors.updateProjectiles();
                                this.actors.updateEnemiesInArea(this.battle.activeIndex);
                                this.camera.followInArea();
                            } else {
                                this.actors.updateUnits();
                                this.actors.updateProjectiles();
                                this.actors.updateEnemies();
                                this.camera.follow();
                            }
                        } else {
                            this.battle.update();
                            if (this.mode == 3) {
                                if (this.battle.closed) {
                                    this.actors.updateUnitsInArea(this.battle.activeIndex);
                                    this.actors.updateProjectiles();
                                    this.actors.updateEnemiesInArea(this.battle.activeIndex);
                                    this.camera.followInArea();
                                } else {
                                    this.actors.updateUnits();
                                    this.actors.updateProjectiles();
                                    this.actors.updateEnemies();
                                    this.camera.follow();
                                    if (!this.canEnter) {
                                        this.battle2.endTurn();
                                    }
                                }
                            }
                        }
                        // BattleState.selectionPending is copied into its own canEnter and
                        // cleared. A selection raised before this point therefore shows as
                        // canEnter for exactly the next frame unless it is raised again.
                        this.battle.updateLayout();
                        this.battle2.canEnter = this.battle2.selectionPending;
                        this.battle2.selectionPending = false;
                        this.battle2.updateCursor();
                        break;
                    }
                    case 5: {
                        GameCanvas gameCanvas = this;
                        // Event scripts. This canvas's cursorY, not BattleState's, decides whether
                        // runEventScript runs: 0 and 2 run it every frame, 1 waits until
                        // battle2.timer is -1, and other values skip it.
                        switch (this.cursorY) {
                            case 0: {
                                gameCanvas.runEventScript();
                                break;
                            }
                            case 2: {
                                gameCanvas.runEventScript();
                                break;
                            }
                            case 1: {
                                if (gameCanvas.battle2.timer != -1) break;
                                gameCanvas.runEventScript();
                                break;
                            }
                        }
                        break;
                    }
                    case 6: {
                        // Mode 6 advances the field like mode 3, but without battle.update() and
                        // without the canEnter split.
                        if (this.battle.active) {
                            if (this.battle.closed) {
                                this.actors.updateControlledUnitsInArea(this.battle.activeIndex);
                                this.actors.updateControlledProjectiles();
                                this.actors.updateControlledEnemiesInArea(this.battle.activeIndex);
                                this.camera.followControlledInArea();
                            } else {
                                this.actors.updateControlledUnits();
                                this.actors.updateControlledProjectiles();
                                this.actors.updateControlledEnemies();
                                this.camera.followControlled();
                                if (!this.canEnter) {
                                    this.battle2.endTurn();
                                }
                            }
                        } else if (this.battle.closed) {
                            this.actors.updateUnitsInArea(this.battle.activeIndex);
                            this.actors.updateProjectiles();
                            this.actors.updateEnemiesInArea(this.battle.activeIndex);
                            this.camera.followInArea();
                        } else {
                            this.actors.updateUnits();
                            this.actors.updateProjectiles();
                            this.actors.updateEnemies();
                            this.camera.follow();
                            if (!this.canEnter) {
                                this.battle2.endTurn();
                            }
                        }
                        this.battle.updateLayout();
                        BattleState battleState;
                        // Self-advancing text. While busy, one more character is shown each frame.
                        // When the page completes, cursorY is set to 10 and counted down, so the
                        // page stays for 10 frames (at least 800 ms) before pageStart moves on by
                        // 3, as in the manual path.
                        if ((battleState = this.battle2).busy) {
                            if (battleState.lineIndex == battleState.charCount) {
                                if (--battleState.cursorY == 0) {
                                    battleState.pageStart += 3;
                                    if (battleState.pageStart > battleState.menuLabels.length - 1) {
                                        battleState.background = null;
                                        battleState.game.setState(battleState.game.menuColumn);
                                    } else {
                                        battleState.computeLineCount();
                                    }
                                }
                            } else if (battleState.lineIndex < battleState.charCount) {
                                ++battleState.lineIndex;
                                if (battleState.lineIndex == battleState.charCount) {
                                    battleState.cursorY = 10;
                                }
                            }
                        } else if (battleState.lineIndex < battleState.charCount) {
                            ++battleState.lineIndex;
                        }
                        this.battle2.updateCursor();
                        break;
                    }
                    case 16: {
                        // Modes 16 and 8 only update the cursor.
                        this.battle2.updateCursor();
                        break;
                    }
                    case 7: {
                        // Mode 7 keeps the board updating behind the step screen.
                        this.battle.update();
                        this.battle2.updateCursor();
                        break;
                    }
                    case 8: {
                        this.battle2.updateCursor();
                        break;
                    }
                    case 11: {
                        switch (this.battle2.state) {
                            case 4: {
                                // Result state 4 also lays out the board again.
                                this.battle.updateLayout();
                                break;
                            }
                        }
                        this.battle2.updateCursor();
                        break;
                    }
                    case 12: {
                        // Mode 12 updates the board and sizes the camera to the board's view every
                        // frame.
                        this.battle.update();
                        this.camera.setViewSize(this.battle.viewWidth, this.battle.viewHeight);
                        this.battle2.updateCursor();
                        break;
                    }
                }
                // autoUse is not acted on in mode 5, so an event script runs on uninterrupted. The
                // flag stays set until another mode is reached.
                if (this.autoUse && this.mode != 5) {
                    this.autoUse = false;
                    this.menuPage = this.mode;
                    this.mode = 10;
                    this.soundPlayer.stop();
                    keys.releaseAll();
                }
                // frameCount runs from 0 to 99999: the increment to 100000 wraps it to 0.
                this.frameCount = ++this.frameCount > 99999 ? 0 : this.frameCount;
                // serviceRepaints returns only after pending paint requests have been handled, so
                // drawing falls inside this frame's timing.
                this.repaint();
                this.serviceRepaints();
                // 帧率控制：每帧至少 80ms，特定情况下额外延迟 200ms
                this.bossHp = 0;
                if (this.effectFlag && this.mode == 3) {
                    this.bossHp = 200;
                }
                this.lastTime = System.currentTimeMillis() - this.frameStart;
                // continue skips the sleep when the frame has already used its budget. No overrun
                // is carried into the next frame.
                if (this.lastTime >= (long)(80 + this.bossHp)) continue;
                Thread.sleep(80 + this.bossHp - this.lastTime);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached on both normal and failed exit: sound is stopped before destroyApp(true).
        this.soundPlayer.stop();
        this.midlet.destroyApp(true);
    }

}
