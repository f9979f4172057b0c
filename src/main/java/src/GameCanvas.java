/*
 * A full-screen MIDP canvas that also runs its own thread, holding the game's shared state: record
 * stores, settings, sound and text rendering helpers, sprite sets, map and battle data, menu
 * cursors and dialog state. The constructor builds these helpers in a fixed order, loads the
 * 12-pixel font tables, and starts a thread that executes run() on this object. Both the
 * platform's event thread and that worker thread can reach these fields. Construction order
 * matters because later steps read what earlier steps set up, such as the font tables.
 */
package src;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import unnamed.Dialog;

/** 主游戏画布类，负责游戏主循环 */
/**
 * Canvas callbacks arrive on the platform event thread, while the thread started in the
 * constructor runs run() on this same instance, so any field here can be touched from both.
 *
 * As a Canvas subclass, paint runs whenever the platform services a repaint. Other classes hold
 * this instance in their owner or game fields and draw through its helpers and its graphics field.
 *
 * Each subsystem is held in its own field so that single script opcodes can create, fill or drop
 * it, and later opcodes reach it through these fields.
 *
 * Also a Runnable. Most draw routines below place UI sprites and text at fixed screen coordinates.
 *
 * Canvas holding the text renderer's shared buffers and palette, the loaded door data and role
 * images, and the touch-to-key translation; mode selects which touch keys are accepted.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public unnamed.Dialog engine;
	/** 游戏入口 MIDlet 引用 */
	GameMidlet midlet;
	/**
     * Front-end menu state read by mode 1; its selectedItem picks which menu page is drawn.
     */
	/**
     * Title-menu state used in mode 1. Its selectedItem picks the sub-page, and its owner field
     * points back to this canvas, so the menu code calls canvas methods through it.
     */
	/**
     * Opcode 0 creates this, opcode 97 calls its load and opcode 23 unloads it and sets it to
     * null, so opcode 0 has to run again before another 97.
     */
	private GameState gameState;
	/**
	 * Six stores named with the "xxhjl" prefix plus 0 to 5; all six exist before loadRecords is
	 * called.
	 */
	/**
     * Indexed by getSelectedIndex(); opcodes 21 and 98 open the chosen store, read a save slot from
     * it and close it again.
     */
	RmsStore saveStores[];
	/**
	 * A separate store with the "system" suffix, created after loadRecords and just before
	 * loadSettings.
	 */
	RmsStore currentSprite;
	/**
     * Shop and paging state driven in mode 17. Its savedState holds the mode that is restored when
     * the shop is left.
     */
	ArchiveData archive;
	/**
     * Sound player. Mode 9 copies volumes[0] into its volume. It is stopped when pausePending diverts
     * to mode 10, restarted when mode 10 is left, and stopped again when the loop exits.
     */
	private SoundPlayer soundPlayer;
	/**
     * Camera moved after every field update. Its followTarget and updateSimple variants are used
     * whenever battle.closed is set, and mode 12 resizes it to the board's view every frame.
     */
	/**
     * Created by opcode 12; opcodes 7, 10, 27, 28, 34 and 37 dereference it, so opcode 12 has to
     * come before them in a script.
     */
	Camera camera;
	/**
     * Supplies the splash screen in mode 0: its frameCount picks which logo to show, logoImages
     * holds the pictures, and its game field leads back to a canvas for drawing.
     */
	/**
     * Drives mode 0: its frameCount counts frames until the switch to mode 9.
     */
	/**
     * Opcode 96 sets this to null.
     */
	private Renderer splash;
	/**
     * Provides the world map (mode 8), the region selection screens (mode 12), drawScene for mode
     * 7 and drawEffects for the mode 16 flash.
     */
	/**
     * Board whose active, closed and activeIndex fields choose which BattleField update path runs
     * in modes 3 and 6. In modes 8 and 12 it also holds the scroll offsets, map nodes and node
     * selection.
     */
	/**
     * Created by opcode 2 and set to null by opcode 35; map loading in opcodes 4, 10 and 11 writes
     * into this object.
     */
	Board battle;
	/**
     * Holds the live enemies and main units that the world map plots, with their playMode,
     * spriteType, spriteName and positions. It also holds the unit groups triggered and finished
     * during the mode 16 flash, plus slotMap and unitTemplates, which are indexed by boss and
     * template ids.
     */
	/**
     * Units, projectiles and enemies of the field. mainUnits[0] is the unit steered by keys in
     * mode 3.
     */
	/**
     * Created by opcode 3 and set to null by opcode 35; its loadStep works as a step counter that
     * opcodes 5, 6 and 36 share.
     */
	BattleField actors;
	/**
     * Shared battle and task state: the overlay animation of mode 3, the menu of mode 6, the
     * loading steps of mode 5, the main-task data used to highlight map areas and regions, and
     * drawMessage, which is drawn last in several modes.
     */
	/**
     * Message, text-page, step and result state shared by modes 3, 6, 7, 11 and 12. When its
     * visible flag is set, those modes send input only to updateMessage.
     */
	/**
     * Created by opcode 1 and set to null by opcode 35; opcode 15 fills its lookup tables.
     */
	BattleState battleState;
	/**
	 * Set true only at the end of the constructor, immediately before the worker thread starts, so
	 * it already holds true when run() begins.
	 */
	/** 游戏主循环运行标志 */
	boolean running;
	/** 循环开始时刻 */
	private long frameStart;
	/** 上一帧耗时 (ms) */
	private long lastTime;
	/**
     * Selects the branch of paint. Values 0, 1, 3, 5 to 12, 16 and 17 have screens; any other
     * value draws only the cleared screen and the overlay.
     */
	/** 当前游戏模式 */
	/**
     * When the script ends, loadingKind 2 copies nextState here, and nextState 8 takes
     * battle.defaultMode instead, changed to 8 when the board is not safe.
     */
	byte mode;
	/**
     * The state that setState receives once the script ends; its values 3, 8 and 12 also make the
     * board focus main unit 0.
     */
	byte nextState;
	/**
     * Mode passed to setState when a text page or result screen finishes, so those screens return
     * to whatever mode this holds.
     */
	byte previousMode;
	private byte keyCode;
	/**
     * One row of ARGB pixels shared by the flash and transition code. drawRGB stamps it on each of
     * the 320 screen rows, so it needs at least 240 entries.
     */
	int colorBuffer[];
	/**
     * Replaced at the start of every paint. MIDP guarantees the Graphics passed to paint only for
     * the length of that call, so every helper that draws through this field depends on paint
     * having set it first.
     */
	Graphics graphics;
	/**
	 * Two rows of ten colour ints that differ only in their first two entries; from index 2 onward
	 * both rows hold the same values.
	 */
	/**
     * Two rows of ten ints handed to the text helpers. The world map passes the first entry of
     * each row to buildPalette before drawing.
     */
	/**
     * Two rows of ten ints that hold the same entries except for the first two.
     */
	/**
     * Two rows of ten colours, passed whole to drawTextLines when the settings help text is drawn.
     */
	/**
     * Two ten-colour rows handed to drawTextLines when help and about text is drawn.
     */
	final int palette[][] = { { 16777215, 9262389, 0, 6674541, 4044011, 11689977, 16359727, 15348043, 1615615,
			16777215 },

			{ 4044011, 0, 0, 6674541, 4044011, 11689977, 16359727, 15348043, 1615615, 16777215 } };
	/**
	 * Twenty-one fixed texts; the first twenty begin with the "$8" prefix and the last one does
	 * not, so any code that strips or reads that prefix sees a different form for the final entry.
	 */
	private String tipTexts[] = { "$8\u652f\u7ebf\u4efb\u52a1\u62a5\u916c\u4e30\u5bcc\uff0c\u5343\u4e07\u4e0d\u8981\u9519\u8fc7\u3002",
			"$8\u652f\u7ebf\u4efb\u52a1\u5b8c\u6210\u4e0e\u5426\u5bf9\u6e38\u620f\u7684\u6700\u7ec8\u7ed3\u5c40\u6709\u5f71\u54cd\u3002",
			"$8\u67d0\u4e9b\u5b9d\u7bb1\u85cf\u5f97\u5f88\u9690\u853d\uff0c\u52a1\u5fc5\u4ed4\u7ec6\u641c\u7d22\u5730\u56fe\u3002",
			"$8\u5929\u8d4b\u7684\u52a0\u70b9\u4e0d\u540c\uff0c\u4f1a\u8ba9\u89d2\u8272\u6210\u957f\u8def\u7ebf\u4e0d\u540c\u3002",
			"$8\u63a7\u5236\u53ec\u5524\u517d\u653b\u51fb\u7684\u65f6\u5019\uff0c\u5feb\u901f\u63095\u952e\u80fd\u4f7f\u653b\u51fb\u9891\u7387\u66f4\u5feb\u3002",
			"$8\u6d3b\u7528\u79cd\u65cf\u76f8\u514b\uff0c\u5bf9\u6218\u6597\u6709\u5f88\u5927\u5e2e\u52a9\u3002",
			"$8\u4ed9\u9732\u4e43\u6700\u5f3a\u836f\u54c1\uff0c\u5728\u5927\u6218\u4e4b\u524d\u5e94\u5f53\u591a\u8d2d\u4e70\u51c6\u5907\u3002",
			"$8\u5f3a\u5316\u6b66\u5668\u5c06\u4f7f\u6218\u6597\u66f4\u8f7b\u677e\u3002",
			"$8\u82e5\u4f9d\u7684\u6062\u590d\u751f\u547d\u6280\u80fd\u5e94\u8be5\u4f18\u5148\u5b66\u4e60\u3002",
			"$8\u7d2b\u971c\u7684\u6cd5\u672f\u653b\u51fb\u6700\u9ad8\uff0c\u53ef\u7528\u4e8e\u5bf9\u4ed8\u67d0\u4e9b\u7269\u7406\u9632\u5fa1\u6781\u9ad8\u7684BOSS\u3002",
			"$8\u9738\u738b\u5728\u6218\u6597\u4e2d\u626e\u6f14\u5f3a\u5927\u7684\u8089\u76fe\u89d2\u8272\u3002",
			"$8\u8bdb\u4ed9\u5251\u5c06\u5728\u901a\u5173\u5b8c\u7f8e\u7ed3\u5c40\u540e\u51fa\u73b0\u3002",
			"$8\u6e38\u620f\u4e00\u5171\u6709\u56db\u79cd\u7ed3\u5c40\u3002",
			"$8\u9970\u54c1\u7684\u6548\u679c\u5341\u5206\u5f3a\u5927\uff0c\u5e94\u5c3d\u91cf\u5f3a\u5316\u3002",
			"$8\u5267\u60c5\u4e2d\u7684\u9009\u9879\u5c06\u5bf9\u6e38\u620f\u6700\u7ec8\u7ed3\u5c40\u9020\u6210\u5f71\u54cd\u3002",
			"$8\u67d0\u4e9b\u652f\u7ebf\u4efb\u52a1\u53ef\u91cd\u590d\u63a5\u53d6\uff0c\u83b7\u5f97\u5bf9\u6218\u6597\u6709\u5229\u7684\u9053\u5177\u3002",
			"$8\u63a7\u5236\u4ed9\u65cf\u6218\u6597\u5c06\u83b7\u5f97\u4ed9\u6c14\u3002",
			"$8\u63a7\u5236\u9b54\u65cf\u6218\u6597\u5c06\u83b7\u5f97\u9b54\u6c14\u3002",
			"$8\u5973\u5a32\u788e\u77f3\u4e3a\u6700\u9ad8\u7ea7\u6750\u6599\uff0c\u53ea\u6709\u51fb\u8d25\u706d\u4e16\u3001\u5929\u541b\u540e\u624d\u80fd\u83b7\u5f97\u3002",
			"$8\u83b7\u5f97\u53ec\u5524\u517d\u7684\u652f\u7ebf\u4efb\u52a1\u9053\u5177\u4e5f\u53ef\u5728\u795e\u79d8\u5546\u5e97\u8d2d\u4e70\u3002",
			"\u4eba\u514b\u4ed9\uff0c\u4ed9\u514b\u9b54\uff0c\u9b54\u514b\u4eba\u3002\u76f8\u514b\u72b6\u6001\u4e0b\u5c06\u9020\u6210150%\u4f24\u5bb3\uff0c\u53cd\u4e4b\u5219\u53ea\u80fd\u9020\u621050%\u4f24\u5bb3\u3002" };
	/**
     * Read modulo small numbers throughout paint to time blinking and jitter. Examples: % 2 for
     * menu arrows, % 3 for promo arrows, % 10 < 8 for exit labels, % 20 < 15 for the region hint.
     */
	/** 帧计数器 */
	int frameCount;

	/**
	 * Each row is a permutation of 0 to 7, so indexing through either row visits all eight slots
	 * exactly once, only in a different sequence.
	 */
	/**
     * Row 1 maps a flip index 0..7 to the transform value that drawSprite passes on.
     */
	final byte transformTable[][] = {

			{ 2, 3, 0, 1, 5, 4, 7, 6 },

			{ 0, 5, 3, 6, 2, 4, 1, 7 } };

	int cameraX, cameraY;

	int selected, cursor;
	/**
	 * Eleven rows of byte codes with differing lengths; rows 2 and 3 hold only two codes each, so
	 * any index into a row must stay below that row's own length.
	 */
	private byte eventScripts[][] = {

			{ 0x60, 0x0c, 0x01, 0x02, 0x03, 0x00, 0x63, 0x61, 0x0f, 0x19, 0x1a, 0x0d, 0x0e, 0x18, 0x09, 0x08, 0x24, 0x24, 0x24,
					0x5f },

			{ 0x17, 0x10, 0x06, 0x06, 0x06, 0x06, 0x07, 0x0b, 0x0a, 0x2a, 0x16, 0x05, 0x05, 0x05, 0x05, 0x05, 0x05, 0x05, 0x11,
					0x1b, 0x5e },

			{ 0x28, 0x26 }, { 0x29, 0x27 },

			{ 0x22, 0x0a, 0x16, 0x05, 0x05, 0x05, 0x05, 0x05, 0x05, 0x05, 0x1b, 0x5d },

			{ 0x5b, 0x22, 0x04, 0x2a, 0x1c, 0x5c },

			{ 0x5b, 0x1d, 0x0b, 0x0a, 0x2a, 0x16, 0x05, 0x05, 0x05, 0x05, 0x05, 0x05, 0x05, 0x1b, 0x5d },

			{ 0x5b, 0x22, 0x0b, 0x0a, 0x2a, 0x16, 0x05, 0x05, 0x05, 0x05, 0x05, 0x05, 0x05, 0x1b, 0x5d },

			{ 0x5b, 0x2b, 0x22, 0x0b, 0x0a, 0x2a, 0x16, 0x2c, 0x05, 0x05, 0x05, 0x05, 0x05, 0x05, 0x05, 0x1b, 0x5d },

			{ 0x17, 0x10, 0x62, 0x06, 0x06, 0x06, 0x06, 0x07, 0x0b, 0x0a, 0x2a, 0x16, 0x05, 0x05, 0x05, 0x05, 0x05, 0x05, 0x05,
					0x15, 0x25, 0x5d },

			{ 0x23, 0x01, 0x02, 0x03, 0x00, 0x61, 0x0f, 0x09, 0x08, 0x24, 0x24, 0x24, 0x5f },

	};

	/**
     * Loading progress numerator in mode 5, measured against the length of the sequence chosen by
     * index.
     */
	/**
     * Sub-screen of mode 5. 0 draws the progress bar, 1 calls battleState.drawResult, and 2 draws the
     * battle scene under a loading caption.
     */
	/**
     * Read in mode 5 to decide when runEventScript runs: values 0 and 2 run it every frame, 1 runs
     * it only while battleState.timer is -1, and any other value never runs it.
     */
	/**
     * Position within the current script row; every call that runs an opcode adds one to it,
     * including calls whose opcode has no case.
     */
	/**
     * Chooses which row of eventScripts runEventScript plays.
     */
	/**
     * Music for the end of the script: opcodes 92 to 95 and 100 set it, and any negative value
     * (opcode 100 gives -1) means no music is loaded.
     */
	/**
     * Chooses how the script ends: 0 and 1 switch state through setState, 2 only sets mode, and
     * any other value does nothing beyond garbage collection.
     */
	private byte scriptStep, index, endTrack, loadingKind;
	private CachedImage loadingSheets[];
	/**
     * loadLoadingAssets fills this, together with frameRects and animSequences, from one palette
     * load; they hold its palette, tileSet and paletteIndex parts in that order.
     */
	private short loadingParts[];
	private short actionSprites[][];
	private short frameIndices[][];
	private String labels[];
	/**
     * Pair counter into animSequences[activeAnim]. The frame read is the odd entry 1 + 2 *
     * animFrame, and the counter wraps once 2 * animFrame reaches the sequence length.
     */
	private byte animFrame;

	private byte roundStep;
	private CachedImage enemies[];

	/**
     * loadUiAssets fills this and uiFrames with the offsets and frame groups of the nine ui
     * images in enemies; drawUiLayer and drawUiSprite read them.
     */
	private short uiParts[];

	private short uiFrames[][];
	short mapRowOffset[][];
	private int elapsed;
	/**
	 * Nine fixed pairs of shorts; the first value of each pair rises from 1 to 356 across the
	 * table.
	 */
	// 数字字体：起始图块索引与字宽
	private short digitFonts[][] = { { 1, 4 }, { 12, 4 }, { 23, 8 }, { 33, 9 }, { 43, 3 }, { 53, 4 }, { 63, 6 },
			{ 345, 8 }, { 356, 8 } };

	/**
     * Five slots of seven ints. A first entry of -1 marks an empty slot. Entries 0..3 are drawn as
     * levels when non-negative, and entries 4..6 are joined into a play-time string.
     */
	private int archiveRecords[][];

	byte flags[] = { 0, 1 };

	private byte stepCounter;

	private byte currentRole;

	byte getString;

	private boolean dialogEnabled;

	private byte roundCounter;

	/**
	 * Starts at -1, a value no array index can equal.
	 */
	/**
     * Page whose hint text is cached in hintLines; -1 makes the first loadHint call always
     * wrap.
     */
	private int loadedHint = -1;

	/**
	 * Five names, matched by index with settingDescriptions and with the five entries of volumes.
	 */
	private String settingNames[] = { "\u97f3\u91cf\u8bbe\u7f6e", "\u81ea\u52a8\u4f7f\u7528\u91d1\u521b\u836f",
			"\u81ea\u52a8\u4f7f\u7528\u4ed9\u6843", "\u81ea\u52a8\u4f7f\u7528\u56de\u6c14\u4e39",
			"\u81ea\u52a8\u4f7f\u7528\u5143\u6c14\u4e39" };

	private String settingDescriptions[] = { "\u6e38\u620f\u97f3\u91cf\u5927\u5c0f\u8bbe\u7f6e",
			"\u6211\u65b9\u89d2\u8272\u751f\u547d\u503c\u5c0f\u4e8e\u8bbe\u5b9a\u767e\u5206\u6bd4\uff0c\u81ea\u52a8\u4f7f\u7528\u91d1\u521b\u836f",
			"\u6211\u65b9\u89d2\u8272\u751f\u547d\u503c\u5c0f\u4e8e\u8bbe\u5b9a\u767e\u5206\u6bd4\uff0c\u81ea\u52a8\u4f7f\u7528\u4ed9\u6843",
			"\u6211\u65b9\u89d2\u8272\u6c14\u529b\u503c\u5c0f\u4e8e\u8bbe\u5b9a\u767e\u5206\u6bd4\uff0c\u81ea\u52a8\u4f7f\u7528\u56de\u6c14\u4e39",
			"\u6211\u65b9\u89d2\u8272\u6c14\u529b\u503c\u5c0f\u4e8e\u8bbe\u5b9a\u767e\u5206\u6bd4\uff0c\u81ea\u52a8\u4f7f\u7528\u5143\u6c14\u4e39" };

	private String hintLines[];

	/**
	 * Starts at -1, which no array index can equal.
	 */
	/**
     * Track index passed to loadMusic when mode 10 is left; it starts at -1.
     */
	/**
     * Track index from the last loadMusic call; stays -1 until a track is loaded, so volume
     * changes can reload the same track.
     */
	private int currentTrack = -1;

	/**
	 * One byte per setting name, each starting at 50.
	 */
	/** 音量设置 */
	/**
     * Five percentages. The settings page keeps them at 0..100 for entry 0 and 0..90 for the rest,
     * and they are stored as record 1 of the main store.
     */
	byte volumes[] = new byte[] { 50, 50, 50, 50, 50 };

	private byte menuIndex;
	/**
     * When set, the end of the next frame whose mode is not 5 clears it, saves mode in pausedMode,
     * enters mode 10, stops sound and releases all keys, so a key held at that moment is not acted
     * on in mode 10.
     */
	//选中的菜单项
	private boolean pausePending;

	String[][] dialogLines;

	private String[] options;

	/**
     * Index of the dialog page being viewed; frameIndex is the first line shown on that page.
     */
	byte columns;

	byte frameIndex;

	/**
     * Set to true together with whiteoutFrame and effectTime reset to 0 when the mode 16 flash ends,
     * just before setState(3).
     */
	/**
     * Together with mode 3, adds 200 ms to the minimum frame time through extraFrameDelay.
     */
	/**
     * While set, render paints an opaque full-screen fill instead of the map layers for 10 frames,
     * counted in whiteoutFrame.
     */
	private boolean whiteoutActive;

	private short bossHp2;

	private byte whiteoutFrame;

	private boolean effectActive;

	private byte effectType;

	short effectTime;

	private int choiceIndex, dialogStep;

	private int currentFrame, choiceOffset;

	/**
     * Scratch slot that render uses to hold camera.screenX while the background layer is drawn at
     * halved scroll.
     */
	private int savedScreenX;

	private int transitionType, transitionStep;

	boolean notice;

	/**
     * Counts paints in mode 16. It reaches 17 after seventeen paints, which ends the flash and
     * switches to state 3.
     */
	byte blinkTimer;

	Sprite cloudSprites[];

	short cloudIds[];

	short cloudData[][], cloudRects[][];

	CachedImage batterySprites[];

	short batteryIds[];

	Sprite effectSprites[];

	short effectXIds[];

	short effectRects[][], effectRects0[][];

	Sprite personSprites[];

	short personIds[];

	short bossRects[][], trialRects[][];

	CachedImage itemIconSprites[];

	short chestIds[];

	short itemIconActions[][], itemIconFrames[][];

	CachedImage missionIconSprites[];

	short missionIconParts[];

	short bossData[][], bossData2[][], bossRects2[][];

	Sprite mageRoleSprites[];

	short heroIds[];

	short heroMonsterIds[][];

	CachedImage effectSheets[];

	short monsterData[][];

	short mapRegions1[][][], doorLayer1[][][], door2[][][], doorActions[][][];

	/**
     * Image numbers for each door set, turned into /role/<number>.png paths; the first set has two
     * images and the second has one.
     */
	private byte doorImageIds[][] = { { 0x66, 0x67 }, { 0x68 } };

	/**
     * Opcode 24 fills this and the uiSpriteIds, menuFrames, cursorMapY, dialogFrames and
     * dialogIcons tables from chest.data and chest.png.
     */
	CachedImage uiSprites[];

	short heroInnerIds[];

	short skillTargets[][], doorSprites[][], doorSprites0[][], doorRects[][];

	/**
     * Sorted character codes of the 6-pixel glyphs. A code's position is its glyph slot in
     * fontData, and the array length is how many narrow glyphs come before the wide ones.
     */
	private int narrowGlyphCodes[];
	/**
     * Sorted character codes of the 12-pixel glyphs, searched the same way for characters at or
     * above 128.
     */
	private int wideGlyphCodes[];
	private int narrowGlyphBytes;
	private int wideGlyphBytes;
	/**
	 * Raw glyph bytes read from the 12-pixel font file in the constructor; narrowGlyphCodes, wideGlyphCodes,
	 * narrowGlyphBytes and wideGlyphBytes hold the tables loaded alongside it.
	 */
	/**
     * Glyph bitmaps: all narrow glyphs at 12 bytes each, then the wide glyphs at 24 bytes each,
     * with every byte stored offset by -128.
     */
	private byte fontData[];

	private int array[] = new int[72];

	private int part[] = new int[144];

	/**
     * Gradient colours from buildPalette; glyph row r takes entry r, so only entries 0 to 11 are
     * ever drawn.
     */
	private int gradient[] = new int[14];
	/**
     * Recomputed every frame after input from the mode and from BattleState flags. Modes with no
     * case in that switch keep the previous value.
     */
	/**
     * Index into KeyState.regions choosing which set of touch rectangles is live.
     */
	private int touchRegionSet;

	private boolean flipH;

	private boolean flipV;

	private int hOff;

	private int vOff;

	/**
	 * Builds every helper in a fixed order, then starts the worker thread as the last step, so
	 * run() never begins before the stores, settings, sound, renderer and font tables exist.
	 */
	public GameCanvas(GameMidlet midlet) {
		// The dialog helper receives the midlet directly, before this.midlet is assigned.
		engine = new unnamed.Dialog(midlet);
		setFullScreenMode(true);
		this.midlet = midlet;
		saveStores = new RmsStore[6];
		for (int i = 0; i < saveStores.length; i++) {
			// With i from 0 to 5 this gives the names "xxhjl0" through "xxhjl5".
			saveStores[i] = new RmsStore("xxhjl" + i);
		}
		// Runs only after all six stores in saveStores have been created.
		loadRecords();
		currentSprite = new RmsStore("xxhjlsystem");
		// The archive helper gets a reference to this canvas while the constructor is still
		// running, so it can see fields that are not set yet, such as the sound player and font
		// tables.
		archive = new ArchiveData(this);
		// Runs after ps is created.
		loadSettings();
		soundPlayer = new SoundPlayer();
		splash = new Renderer(this);
		loadLoadingAssets();
		// 12px font glyph data and its index tables
		fontData = RandomUtil.readResourceBytes("/data/hzk12.data");
		// The next four lines read RandomUtil's static fields right after this call and before
		// clearEvents, so this order of calls must be kept.
		RandomUtil.loadIntTables("/data/hzk12index.data", 12);
		narrowGlyphCodes = RandomUtil.narrowGlyphCodes;
		wideGlyphCodes = RandomUtil.wideGlyphCodes;
		narrowGlyphBytes = RandomUtil.smallFont;
		wideGlyphBytes = RandomUtil.largeFont;
		RandomUtil.clearEvents();
		// A buffer of 240 ints, allocated once here.
		colorBuffer = new int[240];

		// Mode starts at 0 before the thread begins, so the first pass of run() sees a defined
		// mode.
		mode = 0;
		running = true;
		new Thread(this).start();
	}
	/*
	 * Draws every screen of the game from one paint method, choosing the screen by the byte field
	 * mode. Each branch draws on a 240x320 area with helpers of this canvas. It also reads state held
	 * by sibling objects: gameState for the front-end menus, battleState for battle and task data, battle
	 * for the world and region maps, and archive and splash. Those objects reach back to this same
	 * canvas through their owner or game fields. Several branches also advance frame counters and
	 * switch sub-screens or modes while painting, so animation speed follows how often the screen is
	 * repainted. Every mode, known or not, ends with drawTransition.
	 */
    private short[][] frameRects;
    private short[][] animSequences;
    /**
     * Index into animSequences of the sprite animation riding on the loading bar, or -1 for none.
     * Sequence 1 plays once and then sets this to -1; other sequences loop.
     */
    /**
     * Set to 1 as soon as the last opcode of a script runs; the end branch only acts while this
     * reads -1.
     */
    private byte activeAnim;

    /**
     * Row 1 is read in mode 3 as (duration, frame) pairs. Its length must be even, because the
     * overlay only stops when bannerStep * 2 equals that length exactly.
     */
    short[][] uiActions;
    // flags[0] 的每一位代表一个标识
    /**
     * Index of the top slot in the two-row visible window; slotRow (0 or 1) picks the row
     * inside it.
     */
    private byte topSlot;

    /**
     * Chooses the popup shown in save mode: 0 asks to overwrite, 1 refuses the reserved last slot.
     */
    private byte confirmChoice;
    /**
     * Extra frame time in milliseconds. It is reset to 0 every frame and set to 200 only when
     * whiteoutActive is on and the mode is 3.
     */
    private short extraFrameDelay;
    private int transitionPhase;
    /**
     * When true, the whole input dispatch is skipped for the frame, and mode 3 advances actors and
     * camera without calling battle.update().
     */
    /**
     * True while a transition started by startTransition is running; updateTransition clears it
     * once the fade has finished.
     */
    boolean canEnter;
    short[][] effectFrames;

    CachedImage[] popNumSprites;
    short[] popNumParts;
    short[][] stateFrames;
    short[] batteryParts;
    /**
     * Opcode 26 fills this, faceParts, faceRects and faceOffsets from face.data and face.png.
     */
    CachedImage[] faceSprites;
    short[] faceParts;
    short[][] faceRects;

    short[] itemIconParts;
    short[][][] animationTable;

    short[][] dialogFrames;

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
                if (this.splash.frameCount < 20) {
                    this.splash.game.graphics.setColor(16748544);
                    this.splash.game.graphics.fillRect(0, 0, 240, 320);
                    this.splash.game.drawImage(this.splash.logoImages[1], 120, 160, 3, 0);
                    break;
                }
                if (this.splash.frameCount < 40) {
                    this.splash.game.graphics.setColor(0);
                    this.splash.game.graphics.fillRect(0, 0, 240, 320);
                    this.splash.game.drawImage(this.splash.logoImages[0], 120, 160, 3, 0);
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
                        // Draws a three-item carousel of itemOrder around menuEntry, wrapping at
                        // both ends. With menuEntry 0 the left slot shows the last item; with
                        // menuEntry equal to length - 1 the right slot shows itemOrder[0]. All item
                        // sprites are offset by 25.
                        if (state.menuEntry == 0) {
                            state.owner.drawSprite(state.menuSprites, state.menuPalette, state.itemOrder[state.itemOrder.length - 1] + 25, 0, 0, 17, 0, 24, 55);
                        } else {
                            state.owner.drawSprite(state.menuSprites, state.menuPalette, state.itemOrder[state.menuEntry - 1] + 25, 0, 0, 17, 0, 24, 55);
                        }
                        state.owner.drawSprite(state.menuSprites, state.menuPalette, state.itemOrder[state.menuEntry] + 25, 0, 0, 17, 0, 54, 55);
                        if (state.menuEntry == state.itemOrder.length - 1) {
                            state.owner.drawSprite(state.menuSprites, state.menuPalette, state.itemOrder[0] + 25, 0, 0, 17, 0, 85, 55);
                        } else {
                            state.owner.drawSprite(state.menuSprites, state.menuPalette, state.itemOrder[state.menuEntry + 1] + 25, 0, 0, 17, 0, 85, 55);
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
                        // Intro animation using introFrames as a paint counter. Frames come from the
                        // odd entries of menuIndex[0] pairs, like the menu animation above.
                        if (state.introFrames < 30) {
                            state.owner.drawSpriteFrames(state.menuSprites, state.menuPalette, state.menuTiles, state.menuIndex[0][((state.introFrames % (state.menuIndex[0].length >> 1)) << 1) + 1], 0, 0, 20);
                        }
                        state.introFrames++;
                        // After 30 paints the menu switches itself to page 0, so this branch stops
                        // running and introFrames stops advancing.
                        if (state.introFrames == 30) {
                            state.selectedItem = 0;
                        }
                        break;
                    case 6:
                        // Promo page with a scrolling banner, three rotating pages and a per-page
                        // progress bar.
                        state.owner.graphics.setColor(0);
                        state.owner.graphics.fillRect(0, 0, 240, 320);
                        // The banner moves 4 pixels left per paint. It restarts at x = 240 once it
                        // is further left than 12 pixels per character; a 10-character text, for
                        // example, restarts when x drops below -120.
                        state.bannerX -= 4;
                        if (state.bannerX < (-state.warningText.length()) * 12) {
                            state.bannerX = 240;
                        }
                        state.owner.graphics.setColor(16777215);
                        state.owner.graphics.drawString(state.warningText, state.bannerX, 10, 20);
                        state.owner.drawImage(state.tuImages[state.promoPage], 120, 37, 17, 0);
                        state.owner.graphics.setColor(16777215);
                        int line = 0;
                        // Lines of the current page are stacked 16 pixels apart (line << 4),
                        // starting at y = 124.
                        while (line < state.promoTexts[state.promoPage].length) {
                            state.owner.graphics.drawString(state.promoTexts[state.promoPage][line], 120, 124 + (line << 4), 17);
                            line++;
                        }
                        // Every thumbnail is drawn first in its plain form ([i][0]) 45 pixels
                        // apart from x = 75. The one for the current page is then drawn again with
                        // its [1] image on top.
                        for (int i = 0; i < state.tuijianImages.length; i++) {
                            state.owner.drawImage(state.tuijianImages[i][0], 75 + (i * 45), 238, 17, 0);
                        }
                        state.owner.drawImage(state.tuijianImages[state.promoPage][1], 75 + (45 * state.promoPage), 238, 17, 0);
                        // Anchor 3 is HCENTER | VCENTER in MIDP, so the loading image is centred
                        // on (120, 278).
                        state.owner.graphics.drawImage(state.loadingImage, 120, 278, 3);
                        // page counts 0 to 29 within a promo page. Each time it wraps, promoPage
                        // moves to the next of the three pages, returning to 0 after page 2.
                        state.page++;
                        if (state.page == 30) {
                            state.page = 0;
                            state.promoPage++;
                            if (state.promoPage == 3) {
                                state.promoPage = 0;
                            }
                        }
                        state.owner.graphics.setColor(14614564);
                        // Fills the bar in proportion to page / 30, starting 3 pixels inside the
                        // image's left edge. For an image 120 wide at page 15, the fill is 120 *
                        // 15 / 30 - 2 = 58 pixels; at page 0 the width is -2, so nothing is
                        // filled.
                        state.owner.graphics.fillRect((120 - (state.loadingImage.getWidth() / 2)) + 3, 277, ((state.loadingImage.getWidth() * state.page) / 30) - 2, 3);
                        // The arrows move outward by frameCount % 3 pixels. Anchor 24 (TOP |
                        // RIGHT) keeps the left arrow ending at x = 45, and 20 (TOP | LEFT) starts
                        // the right arrow at 195.
                        state.owner.graphics.drawImage(state.leftArrowImage, 45 - (state.owner.frameCount % 3), 243, 24);
                        state.owner.graphics.drawImage(state.rightArrowImage, 195 + (state.owner.frameCount % 3), 243, 20);
                        state.owner.graphics.setColor(16777215);
                        // Anchors 36 and 40 are BOTTOM | LEFT and BOTTOM | RIGHT, putting the two
                        // soft-key captions in the lower corners.
                        state.owner.graphics.drawString("免费下载", 2, 318, 36);
                        state.owner.graphics.drawString("退出", 238, 318, 40);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                // Draws the scene first; while battleState.bannerShowing is set, a timed UI animation is
                // layered on top.
                render();
                if (battleState.bannerShowing) {
                    GameCanvas game = battleState.game;
                    // bannerStep selects the current pair; the frame value at the odd index
                    // (bannerStep * 2 + 1) is the UI layer drawn at (120, 100).
                    game.drawUiLayer(game.uiActions[1][(battleState.bannerStep << 1) + 1], 120, 100, 20);
                    // Tip text is shown only while bannerStep is 4 to 8.
                    if (battleState.bannerStep > 3 && battleState.bannerStep < 9) {
                        battleState.game.drawTextOutlined(battleState.tipTexts[battleState.bannerRegion][0], 120, 94, 17, 16777215, 0);
                    }
                    // uiActions[1] holds (duration, frame) pairs
                    if (++battleState.bannerTimer == battleState.game.uiActions[1][battleState.bannerStep << 1]) {
                        // Because bannerTimer is pre-incremented, a duration of 3 keeps a frame up
                        // for three paints. Once bannerStep * 2 reaches the row length the animation
                        // resets and bannerShowing is cleared; a row of 10 pairs ends after bannerStep
                        // 9.
                        battleState.bannerTimer = 0;
                        battleState.bannerStep++;
                        if (battleState.bannerStep << 1 == battleState.game.uiActions[1].length) {
                            battleState.bannerStep = 0;
                            battleState.bannerShowing = false;
                        }
                    }
                }
                break;
            case 5:
                // Loading screen, with the sub-screen chosen by loadingKind.
                GameCanvas canvas2 = this;
                fillRect(0, 0, 0, 240, 320);
                switch (canvas2.loadingKind) {
                    case 0:
                        // Frame 0 of the loading sprites is drawn first as the bar background at
                        // (120, 280).
                        canvas2.drawSpriteFrames(canvas2.loadingSheets, canvas2.loadingParts, canvas2.frameRects, 0, 120, 280, 20);
                        // width of the filled part of the loading bar
                        int width = 188 * (canvas2.scriptStep * 100 / canvas2.eventScripts[canvas2.index].length) / 100;
                        // The current clip is saved so it can be restored after the bar is drawn.
                        int lastClipX = canvas2.graphics.getClipX();
                        int lastClipY = canvas2.graphics.getClipY();
                        int lastClipWidth = canvas2.graphics.getClipWidth();
                        int lastClipHeight = canvas2.graphics.getClipHeight();
                        // Clipping to the computed width makes the full-length bar sprite show
                        // only its filled part.
                        canvas2.graphics.setClip(26, 255, width, 7);
                        canvas2.drawSprite(canvas2.loadingSheets, canvas2.loadingParts, 1, 0, 0, 20, 0, 26, 255);
                        // Without restoring the clip, the labels and the riding animation below
                        // would be cut to the bar's area.
                        canvas2.graphics.setClip(lastClipX, lastClipY, lastClipWidth, lastClipHeight);
                        canvas2.drawTextLines(canvas2.labels, 10, 20, 20, 0, canvas2.labels.length, 16777215, canvas2.palette);
                        if (canvas2.activeAnim >= 0) {
                            // The animation is positioned at the bar's leading edge, width + 26,
                            // so it moves along as loading progresses.
                            canvas2.drawSpriteFrames(canvas2.loadingSheets, canvas2.loadingParts, canvas2.frameRects, canvas2.animSequences[canvas2.activeAnim][1 + (canvas2.animFrame << 1)], width + 26, 258, 20);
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
                        canvas2.battleState.drawResult();
                        break;
                    case 2:
                        canvas2.battleState.render();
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
                // Only previousMode 3 redraws the scene behind the battle menu; for other values the
                // menu is drawn over the cleared screen.
                switch (previousMode) {
                    case 3:
                        render();
                        break;
                    default:
                        break;
                }
                // Shifting by the negative camera shake offsets makes the whole menu panel shake
                // with the camera. The reverse translate afterwards keeps the offset from leaking
                // into drawTransition.
                this.graphics.translate(-this.camera.shakeOffsetX, -this.camera.shakeOffsetY);
                BattleState battleState = this.battleState;
                // Both branches draw the same panel and head; the cursor at (120, 262) is drawn
                // only when battleState is not busy.
                if (battleState.busy) {
                    battleState.game.drawUiLayer(162, 0, 320, 20);
                    battleState.drawHead();
                } else {
                    battleState.game.drawUiLayer(162, 0, 320, 20);
                    battleState.drawHead();
                    battleState.drawCursor(120, 262);
                }
                // Shows 3 menu lines starting at pageStart, with lineIndex passed to
                // drawTextColumns.
                battleState.game.drawTextColumns(battleState.menuLabels, 10, 270, 20, battleState.pageStart, 3, battleState.lineIndex, battleState.game.palette);
                this.graphics.translate(this.camera.shakeOffsetX, this.camera.shakeOffsetY);
                break;
            case 7:
                // Draw order sets the layering: battle scene, then the board scene, then the
                // message on top.
                this.battleState.render();
                this.battle.drawScene();
                this.battleState.drawMessage();
                break;
            case 8:
                // world map
                Board board = this.battle;
                // The map palette is built from the first entry of each palette row before any
                // text is drawn.
                board.game.buildPalette(board.game.palette[0][0], board.game.palette[1][0]);
                // Everything up to the reverse translate is drawn in map coordinates shifted by
                // scrollX and scrollY. The header, footer and legend are drawn afterwards so
                // they stay fixed on screen.
                board.game.graphics.translate(board.scrollX, board.scrollY);
                // areaOrigins is indexed by area id, while areaSizes, doorData and markerData are
                // indexed by position in areaIds. This is why origins are looked up through
                // areaIds[area].
                for (int area = 0; area < board.areaIds.length; area++) {
                    int fillColor;
                    int borderColor;
                    // the area of the current main task is highlighted
                    if (board.areaIds[area] == board.game.battleState.missionDataMain[board.game.battleState.mainTask][2]) {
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
                            int x = board.areaOrigins[board.areaIds[area]][0] + (board.doorData[area][j][1] / 10);
                            int y = board.areaOrigins[board.areaIds[area]][1] + (board.doorData[area][j][2] / 10);
                            board.game.fillRect(16776960, x - 2, y - 2, 4, 4);
                            if (board.doorData[area][j][3] == -1 && board.game.frameCount % 10 < 8) {
                                // label placement depends on the door's side
                                switch (board.doorData[area][j][8]) {
                                    case 0:
                                        board.game.drawTextScripted("出口", x, y - 4, 33, board.game.palette, 0, -1, -16777216);
                                        break;
                                    case 1:
                                        board.game.drawTextScripted("出口", x, y + 4, 17, board.game.palette, 0, -1, -16777216);
                                        break;
                                    case 2:
                                        // On the left and right sides the two characters are drawn
                                        // at the same point with different anchor values, so they
                                        // sit stacked beside the door.
                                        board.game.drawTextScripted("出", x - 4, y, 40, board.game.palette, 0, -1, -16777216);
                                        board.game.drawTextScripted("口", x - 4, y, 24, board.game.palette, 0, -1, -16777216);
                                        break;
                                    case 3:
                                        board.game.drawTextScripted("出", x + 4, y, 36, board.game.palette, 0, -1, -16777216);
                                        board.game.drawTextScripted("口", x + 4, y, 20, board.game.palette, 0, -1, -16777216);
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
                            // Only enemies with playMode 1 are plotted. The icons match the legend
                            // at the bottom: icon 0 for spriteName 30, icon 6 for spriteName 31 to
                            // 53, and a 4x4 square for other kind-0 enemies.
                            if (board.game.actors.enemies[k].playMode == 1) {
                                switch (board.game.actors.enemies[k].spriteType) {
                                    case 0:
                                        if (board.game.actors.enemies[k].spriteName == 30) {
                                            board.game.drawSprite(board.iconSprites, board.iconPalette, 0, 0, 0, 20, 0, (board.areaOrigins[board.areaIds[area]][0] + (board.game.actors.enemies[k].originX / 10)) - 6, (board.areaOrigins[board.areaIds[area]][1] + (board.game.actors.enemies[k].originZ / 10)) - 6);
                                        } else if (board.game.actors.enemies[k].spriteName > 30 && board.game.actors.enemies[k].spriteName < 54) {
                                            board.game.drawSprite(board.iconSprites, board.iconPalette, 6, 0, 0, 20, 0, (board.areaOrigins[board.areaIds[area]][0] + (board.game.actors.enemies[k].originX / 10)) - 6, (board.areaOrigins[board.areaIds[area]][1] + (board.game.actors.enemies[k].originZ / 10)) - 6);
                                        } else {
                                            board.game.fillRect(16092219, (board.areaOrigins[board.areaIds[area]][0] + (board.game.actors.enemies[k].originX / 10)) - 2, (board.areaOrigins[board.areaIds[area]][1] + (board.game.actors.enemies[k].originZ / 10)) - 2, 4, 4);
                                        }
                                        break;
                                    case 1:
                                        // Kind-1 enemies with attributes[7] equal to 1 get icon 2,
                                        // centred with a 5-pixel offset instead of 6; the others
                                        // get a square.
                                        if (board.game.actors.enemies[k].attributes[7] == 1) {
                                            board.game.drawSprite(board.iconSprites, board.iconPalette, 2, 0, 0, 20, 0, (board.areaOrigins[board.areaIds[area]][0] + (board.game.actors.enemies[k].originX / 10)) - 5, (board.areaOrigins[board.areaIds[area]][1] + (board.game.actors.enemies[k].originZ / 10)) - 5);
                                        } else {
                                            board.game.fillRect(14549000, (board.areaOrigins[board.areaIds[area]][0] + (board.game.actors.enemies[k].originX / 10)) - 2, (board.areaOrigins[board.areaIds[area]][1] + (board.game.actors.enemies[k].originZ / 10)) - 2, 4, 4);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // Each visible unit gets a fixed 4-pixel circle plus a ring that grows by
                        // pulse pixels on each side, so it pulses around the unit.
                        for (int unit = 0; unit < board.game.actors.unitCount; unit++) {
                            if (board.game.actors.mainUnits[unit].playMode == 1) {
                                int unitX = board.areaOrigins[board.areaIds[area]][0] + (board.game.actors.mainUnits[unit].originX / 10);
                                int unitY = board.areaOrigins[board.areaIds[area]][1] + (board.game.actors.mainUnits[unit].originZ / 10);
                                board.game.graphics.setColor(65280);
                                board.game.graphics.drawArc(unitX - 2, unitY - 2, 4, 4, 0, 360);
                                board.game.graphics.drawArc((unitX - 2) - board.pulse, (unitY - 2) - board.pulse, 4 + (board.pulse << 1), 4 + (board.pulse << 1), 0, 360);
                            }
                        }
                        // pulse is pre-incremented and wrapped, so it stays within 0 to 9 and the
                        // ring grows through ten steps before restarting.
                        board.pulse = ++board.pulse == 10 ? 0 : board.pulse;
                    } else {
                        // Marker records are [0] an enemy type or template id, [1] and [2] a
                        // position, and [3] a kind. The icon rules mirror the live-enemy ones, but
                        // kind 1 reads attributes from unitTemplates by id, and only markers
                        // passing isMarkerVisible are drawn.
                        for (int marker = 0; marker < board.markerData[area].length; marker++) {
                            if (board.isMarkerVisible(board.areaIds[area], marker)) {
                                switch (board.markerData[area][marker][3]) {
                                    case 0:
                                        if (board.markerData[area][marker][0] == 30) {
                                            board.game.drawSprite(board.iconSprites, board.iconPalette, 0, 0, 0, 20, 0, (board.areaOrigins[board.areaIds[area]][0] + (board.markerData[area][marker][1] / 10)) - 6, (board.areaOrigins[board.areaIds[area]][1] + Board.toMapCoord(board.markerData[area][marker][2])) - 6);
                                        } else if (board.markerData[area][marker][0] > 30 && board.markerData[area][marker][0] < 54) {
                                            board.game.drawSprite(board.iconSprites, board.iconPalette, 6, 0, 0, 20, 0, (board.areaOrigins[board.areaIds[area]][0] + Board.toMapCoord(board.markerData[area][marker][1])) - 6, (board.areaOrigins[board.areaIds[area]][1] + Board.toMapCoord(board.markerData[area][marker][2])) - 6);
                                        } else {
                                            board.game.fillRect(16092219, (board.areaOrigins[board.areaIds[area]][0] + Board.toMapCoord(board.markerData[area][marker][1])) - 2, (board.areaOrigins[board.areaIds[area]][1] + Board.toMapCoord(board.markerData[area][marker][2])) - 2, 4, 4);
                                        }
                                        break;
                                    case 1:
                                        if (board.game.actors.unitTemplates[board.markerData[area][marker][0]][7] == 1) {
                                            board.game.drawSprite(board.iconSprites, board.iconPalette, 2, 0, 0, 20, 0, (board.areaOrigins[board.areaIds[area]][0] + Board.toMapCoord(board.markerData[area][marker][1])) - 5, (board.areaOrigins[board.areaIds[area]][1] + Board.toMapCoord(board.markerData[area][marker][2])) - 5);
                                        } else {
                                            board.game.fillRect(14549000, (board.areaOrigins[board.areaIds[area]][0] + Board.toMapCoord(board.markerData[area][marker][1])) - 2, (board.areaOrigins[board.areaIds[area]][1] + Board.toMapCoord(board.markerData[area][marker][2])) - 2, 4, 4);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    // task markers inside this area
                    BattleState taskState = board.game.battleState;
                    short[][] markers = board.markerData[area];
                    short originX = board.areaOrigins[board.areaIds[area]][0];
                    short originY = board.areaOrigins[board.areaIds[area]][1];
                    byte areaId = board.areaIds[area];
                    // Each active task contributes an icon according to its state. State 0 uses
                    // activeTaskData [0] and [1] with icon 3; state 1 uses [2] and [3] with icon
                    // 4; state 2 draws at marker [3] with icon 5.
                    for (byte task = 0; task < taskState.activeStates.length; task = (byte) (task + 1)) {
                        switch (taskState.activeStates[task]) {
                            case 0:
                                if (taskState.activeTaskData[task][0] == areaId && taskState.game.battle.isMarkerVisible(areaId, taskState.activeTaskData[task][1])) {
                                    taskState.drawCursorIcon((originX + Board.toMapCoord(markers[taskState.activeTaskData[task][1]][1])) - 2, (originY + Board.toMapCoord(markers[taskState.activeTaskData[task][1]][2])) - 2, 3);
                                }
                                break;
                            case 1:
                                if (taskState.activeTaskData[task][2] == areaId && taskState.game.battle.isMarkerVisible(areaId, taskState.activeTaskData[task][3])) {
                                    taskState.drawCursorIcon((originX + Board.toMapCoord(markers[taskState.activeTaskData[task][3]][1])) - 2, (originY + Board.toMapCoord(markers[taskState.activeTaskData[task][3]][2])) - 2, 4);
                                }
                                break;
                            case 2:
                                if (taskState.activeTaskData[task][2] == areaId && taskState.game.battle.isMarkerVisible(areaId, taskState.activeTaskData[task][3])) {
                                    taskState.drawCursorIcon((originX + Board.toMapCoord(markers[taskState.activeTaskData[task][3]][1])) - 2, (originY + Board.toMapCoord(markers[taskState.activeTaskData[task][3]][2])) - 2, 5);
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
                board.game.graphics.translate(-board.scrollX, -board.scrollY);
                board.game.fillRect(3679016, 0, 0, 240, 20);
                board.game.fillRect(3679016, 0, 280, 240, 40);
                // mapRegion selects the title text drawn in the top bar.
                board.game.drawTextScripted(board.game.battleState.regionInfo[board.mapRegion][0], 120, 5, 17, board.game.palette, 0, -1, -16777216);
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
                // Music prompt with the two answers in the lower corners, matching the soft-key
                // layout used elsewhere.
                this.drawTextWithPalette("是否开启音乐？", 120, 160, 33, this.palette, 0);
                this.drawTextWithPalette("（关闭音乐可使游戏更流畅）", 120, 180, 33, this.palette, 0);
                this.drawTextWithPalette("是", 10, 310, 36, this.palette, 0);
                this.drawTextWithPalette("否", 230, 310, 40, this.palette, 0);
                break;
            case 10:
                // Pause screen, redrawn over a fresh black fill.
                fillRect(0, 0, 0, 240, 320);
                this.drawTextOutlined("游戏暂停", 120, 160, 33, 14876636, 14913);
                this.drawTextOutlined("返回", 230, 310, 40, 14876636, 14913);
                break;
            case 11:
                // This mode only calls drawResult on battleState while painting; nothing else is
                // drawn before the overlay.
                this.battleState.drawResult();
                break;
            case 12:
                // Region screen; worldMap.viewMode chooses between the region map (0) and the region
                // details (1).
                Board worldMap = this.battle;
                worldMap.game.graphics.setColor(0);
                worldMap.game.graphics.fillRect(0, 0, 240, 320);
                switch (worldMap.viewMode) {
                    case 0:
                        // The region map scrolls with the camera: drawing is shifted by the
                        // camera's screen position and shifted back before the fixed captions.
                        worldMap.game.graphics.translate(-worldMap.game.camera.getScreenX(), -worldMap.game.camera.getScreenY());
                        worldMap.drawBackground(0);
                        // Open regions other than the selected one use the frame of their own index at positions [0]
                        // and [1]. Closed regions use frame 33 at positions [2] and [3].
                        for (int region = 0; region < worldMap.regionPositions.length; region++) {
                            if (worldMap.isRegionOpen(region)) {
                                if (worldMap.selectedRegion != region) {
                                    worldMap.game.drawSpriteFrames(worldMap.regionSprites, worldMap.regionPalette, worldMap.regionFrames, region, worldMap.regionPositions[region][0], worldMap.regionPositions[region][1], 20);
                                }
                            } else {
                                worldMap.game.drawSpriteFrames(worldMap.regionSprites, worldMap.regionPalette, worldMap.regionFrames, 33, worldMap.regionPositions[region][2], worldMap.regionPositions[region][3], 20);
                            }
                        }
                        // The selected region is drawn after the loop with frame selectedRegion +
                        // 16, so it sits on top of its neighbours.
                        worldMap.game.drawSpriteFrames(worldMap.regionSprites, worldMap.regionPalette, worldMap.regionFrames, worldMap.selectedRegion + 16, worldMap.regionPositions[worldMap.selectedRegion][0], worldMap.regionPositions[worldMap.selectedRegion][1], 20);
                        // The cursor frame 32 bobs by one pixel, changing every 5 paints through
                        // (frameCount / 5) % 2.
                        worldMap.game.drawSpriteFrames(worldMap.regionSprites, worldMap.regionPalette, worldMap.regionFrames, 32, worldMap.cursorPositions[worldMap.selectedRegion][0], (worldMap.cursorPositions[worldMap.selectedRegion][1] - 10) + (worldMap.game.frameCount / 5) % 2, 20);
                        BattleState taskState = worldMap.game.battleState;
                        short[][] positions = worldMap.regionPositions;
                        // marker on the region of the current main task
                        if (taskState.mainTask >= 0 && taskState.missionDataMain[taskState.mainTask][0] >= 0) {
                            switch (taskState.taskPhase) {
                                case 1:
                                    taskState.drawTaskMarker(positions[taskState.missionDataMain[taskState.mainTask][0]][2], positions[taskState.missionDataMain[taskState.mainTask][0]][3], 0);
                                    break;
                                case 2:
                                    taskState.drawTaskMarker(positions[taskState.missionDataMain[taskState.mainTask][0]][2], positions[taskState.missionDataMain[taskState.mainTask][0]][3], 1);
                                    break;
                                default:
                                    break;
                            }
                        }
                        worldMap.game.graphics.translate(worldMap.game.camera.getScreenX(), worldMap.game.camera.getScreenY());
                        worldMap.game.drawTextOutlined("系统", 5, 305, 36, 16777215, 0);
                        worldMap.game.drawTextOutlined("角色", 235, 305, 40, 16777215, 0);
                        // The details hint blinks, shown on 15 of every 20 paints.
                        if (worldMap.game.frameCount % 20 < 15) {
                            worldMap.game.drawTextOutlined("点击此处查看详情", 120, 305, 33, 16777215, 0);
                        }
                        break;
                    case 1:
                        worldMap.game.drawMainTitle();
                        // The welcome panel is drawn only for regions that have bosses.
                        if (worldMap.bossList[worldMap.selectedRegion].length > 0) {
                            worldMap.game.drawWelcome();
                        }
                        worldMap.game.drawHelp();
                        worldMap.game.drawUiLayer(43, 120, 30, 20);
                        worldMap.game.drawUiLayer(4, 120, 18, 20);
                        worldMap.game.drawTextOutlined(worldMap.game.battleState.regionInfo[worldMap.selectedRegion][0], 120, 26, 17, 16777215, 0);
                        worldMap.game.drawTextOutlined(worldMap.regionDescription, 120, 280, 17, 16777215, 0);
                        worldMap.game.drawUiLayer(71, 120, 250, 20);
                        worldMap.game.drawTextOutlined("头目", 120, 172, 17, 16777215, 14221312);
                        if (worldMap.bossList[worldMap.selectedRegion].length == 0) {
                            worldMap.game.drawTextOutlined("无头目", 120, 200, 17, 16777215, 0);
                        } else {
                            // Per boss entry, [0] is the boss id and [1] its level. Rows are 20
                            // pixels apart from y = 200, so the third boss (boss = 2) sits at y =
                            // 240.
                            for (int boss = 0; boss < worldMap.bossList[worldMap.selectedRegion].length; boss++) {
                                int drawY = 200 + (boss * 20);
                                // The highlight layer is drawn before the row so the row's
                                // portrait and text stay on top of it.
                                if (boss == worldMap.bossCursor) {
                                    worldMap.game.drawUiLayer(206, 120, drawY, 20);
                                }
                                // The portrait is the UI layer characterTypes[slotMap[id]] + 9,
                                // drawn 30 pixels above the text row.
                                worldMap.game.drawUiLayer(worldMap.game.battleState.characterTypes[worldMap.game.actors.slotMap[worldMap.bossList[worldMap.selectedRegion][boss][0]]] + 9, 15, drawY - 30, 20);
                                worldMap.game.drawTextOutlined(worldMap.game.battleState.roleNames[worldMap.bossList[worldMap.selectedRegion][boss][0]][0], 62, drawY, 20, 16777215, 0);
                                worldMap.game.drawTextOutlined("等级" + worldMap.bossList[worldMap.selectedRegion][boss][1], 150, drawY, 20, 16777215, 0);
                            }
                        }
                        // The text box is drawn last in the details view so it covers the list.
                        worldMap.game.battleState.textBox.draw();
                        break;
                    default:
                        break;
                }
                // Runs for either view mode, so messages appear above the region screens.
                this.battleState.drawMessage();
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
                canvas5.actors.isGroupCleared(2);
                canvas5.actors.triggerUnits(3);
                canvas5.actors.isGroupCleared(3);
                canvas5.actors.triggerUnits(4);
                canvas5.actors.isGroupCleared(4);
                canvas5.actors.triggerUnits(5);
                canvas5.actors.isGroupCleared(5);
                canvas5.actors.triggerUnits(6);
                canvas5.actors.isGroupCleared(6);
                canvas5.actors.triggerUnits(7);
                canvas5.actors.isGroupCleared(7);
                canvas5.battle.drawEffects();
                canvas5.graphics.translate(canvas5.camera.getScreenX(), canvas5.camera.getScreenY());
                // The switch happens after drawing, so the last flash frame is still shown. At 17
                // the effect state is reset and state 3 is entered.
                canvas5.blinkTimer = (byte) (canvas5.blinkTimer + 1);
                if (canvas5.blinkTimer == 17) {
                    canvas5.whiteoutActive = true;
                    canvas5.whiteoutFrame = 0;
                    canvas5.effectTime = 0;
                    canvas5.setState(3);
                }
                break;
            case 17:
                // The archive screen is drawn first, with any battle message on top.
                archive.render();
                this.battleState.drawMessage();
                break;
            default:
                break;
        }
        // Runs after every mode, including unknown ones, so the overlay is always the topmost
        // layer.
        drawTransition();
    }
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
    /**
     * Mode saved when pausePending diverts the loop to mode 10. Key mask 131072 in mode 10 restores it.
     */
    private byte pausedMode;
    byte slotMode;
    /**
     * Read only when choosing touchRegionSet: it selects 2 instead of 0 on the start page and for
     * action flag 11.
     */
    /**
     * True while a confirmation or message popup covers the slot list. Scrolling is blocked and
     * the keys act on the popup.
     */
    private boolean paused;
    private int transitionParam;
    short[][] batteryActions;
    short[][] missionIconFrames;
    short[][][] doorFrames;
    short[][] cursorMapY;
    /**
     * Pixel buffer for one narrow glyph, 6 by 12 = 72.
     */
    private int[] narrowGlyphPixels = new int[72];

    /**
     * Order of each frame: poll keys, dispatch input by mode (skipped while canEnter is set),
     * choose touchRegionSet, run updateTransition, run the mode logic, apply a pending pausePending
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
                if (KeyState.enabled) {
                    KeyState.update();
                } else {
                    KeyState.resetAll();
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
                            if (gameState.selectedItem == 5 && KeyState.isJustPressed(-1)) {
                                gameState.selectedItem = 0;
                                break;
                            }
                            switch (gameState.selectedItem) {
                                case 0: {
                                    // 327712 is 262176 | 65536 (0x40020 | 0x10000), so both
                                    // confirm masks used elsewhere are accepted here. While ready
                                    // is set, a prompt is showing and promptKind decides the effect
                                    // of confirm: 0 starts loading script 1 (startLoading(3, 0, 1)),
                                    // and 1 clears running.
                                    if (KeyState.isJustPressed(327712)) {
                                        if (gameState.ready) {
                                            switch (gameState.promptKind) {
                                                case 0: {
                                                    gameState.owner.startLoading(3, 0, 1);
                                                    break;
                                                }
                                                case 1: {
                                                    // Clearing running lets the rest of this frame
                                                    // finish. The while test then fails, and run stops
                                                    // sound and destroys the MIDlet.
                                                    gameState.owner.running = false;
                                                    break;
                                                }
                                            }
                                            break;
                                        }
                                        // menuEntry is the highlighted row and itemOrder maps it to
                                        // an action id, so entries are dispatched by id rather
                                        // than by row. Ids not listed here do nothing.
                                        switch (gameState.itemOrder[gameState.menuEntry]) {
                                            case 0: {
                                                // Action 0 opens the start page (selectedItem 4)
                                                // with slotMode reset to 1.
                                                gameState.owner.slotMode = 1;
                                                gameState.selectedItem = 4;
                                                break;
                                            }
                                            case 1: {
                                                // Action 1 starts loading script 1 (3, 0, 1) the same
                                                // way as answering the prompt with promptKind 0.
                                                gameState.owner.startLoading(3, 0, 1);
                                                break;
                                            }
                                            case 2: {
                                                gameState.selectedItem = 1;
                                                break;
                                            }
                                            case 3: {
                                                gameState.selectedItem = 2;
                                                // Help and about set their sub-page first and then
                                                // prepare the text. From then on handlePageKeys
                                                // handles their keys.
                                                gameState.owner.initHelp();
                                                break;
                                            }
                                            case 4: {
                                                gameState.selectedItem = 3;
                                                gameState.owner.initAbout();
                                                break;
                                            }
                                            case 5: {
                                                // Action 5 does not exit at once. It raises the
                                                // prompt with promptKind 1, so a second confirm clears
                                                // running. The prompt asks whether to exit the game
                                                // and is wrapped by wrapText at width 220.
                                                gameState.ready = true;
                                                gameState.promptKind = 1;
                                                gameState.labels = gameState.owner.wrapText("$1\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f",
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
                                    if (KeyState.isJustPressed(16400)) {
                                        if (!gameState.ready) {
                                            // The pre-decrement runs before the comparison, so the
                                            // row wraps. With itemCount 6, moving up from 0 gives
                                            // -1, which is replaced by 5. Movement is ignored
                                            // while the prompt is up.
                                            gameState.menuEntry = --gameState.menuEntry < 0 ? gameState.itemCount - 1 : gameState.menuEntry;
                                            break;
                                        }
                                        break;
                                    }
                                    if (KeyState.isJustPressed(32832)) {
                                        if (!gameState.ready) {
                                            // The same wrap going down: from itemCount - 1 the
                                            // increment passes the limit and the row returns to 0.
                                            gameState.menuEntry = ++gameState.menuEntry > gameState.itemCount - 1 ? 0 : gameState.menuEntry;
                                            break;
                                        }
                                        break;
                                    }
                                    // Back first closes the prompt. With no prompt showing, it
                                    // opens the link page (selectedItem 6).
                                    if (KeyState.isJustPressed(131072)) {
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
                                    gameState.owner.handleMenuKeys();
                                    break;
                                }
                                case 2: {
                                    gameState.owner.handlePageKeys();
                                    break;
                                }
                                case 3: {
                                    gameState.owner.handlePageKeys();
                                    break;
                                }
                                case 4: {
                                    gameState.owner.handleArchiveKeys();
                                    break;
                                }
                                case 6: {
                                    // On the link page, promoPage is the chosen link (0 to 2).
                                    // Confirm opens the matching Tj1Url, Tj2Url or Tj3Url
                                    // application property; any other value does nothing.
                                    if (KeyState.isJustPressed(327712)) {
                                        if (gameState.promoPage == 0) {
                                            gameState.owner.openUrl(gameState.owner.midlet.getAppProperty("Tj1Url"));
                                            break;
                                        }
                                        if (gameState.promoPage == 1) {
                                            gameState.owner.openUrl(gameState.owner.midlet.getAppProperty("Tj2Url"));
                                            break;
                                        }
                                        if (gameState.promoPage == 2) {
                                            gameState.owner.openUrl(gameState.owner.midlet.getAppProperty("Tj3Url"));
                                            break;
                                        }
                                        break;
                                    }
                                    if (KeyState.isJustPressed(20496)) {
                                        // Moving wraps over the three links, from 0 to 2 and from
                                        // 2 to 0, and resets page to 0 each time.
                                        gameState.promoPage = --gameState.promoPage < 0 ? 2 : gameState.promoPage;
                                        gameState.page = 0;
                                        break;
                                    }
                                    if (KeyState.isJustPressed(44993)) {
                                        gameState.promoPage = ++gameState.promoPage > 2 ? 0 : gameState.promoPage;
                                        gameState.page = 0;
                                        break;
                                    }
                                    // Masks 2, 4 and 8 jump straight to link 0, 1 or 2, also
                                    // resetting page.
                                    if (KeyState.isJustPressed(2)) {
                                        gameState.promoPage = 0;
                                        gameState.page = 0;
                                        break;
                                    }
                                    if (KeyState.isJustPressed(4)) {
                                        gameState.promoPage = 1;
                                        gameState.page = 0;
                                        break;
                                    }
                                    if (KeyState.isJustPressed(8)) {
                                        gameState.promoPage = 2;
                                        gameState.page = 0;
                                        break;
                                    }
                                    if (KeyState.isJustPressed(131072)) {
                                        // Back from the link page returns to the main list,
                                        // keeping menuEntry.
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
                            if (this.battleState.visible) {
                                this.battleState.updateMessage();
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
                                    if (KeyState.isJustPressed(65536)) {
                                        battleField.game.battleState.setStep(0);
                                        battleField.game.setState(7);
                                        break;
                                    }
                                    if (KeyState.isJustPressed(131072)) {
                                        battleField.game.battleState.setStep(1);
                                        battleField.game.setState(7);
                                        break;
                                    }
                                    if (KeyState.isJustPressed(1)) {
                                        battleField.game.battle.openAreaMap((byte) 3, -1);
                                        battleField.game.setState(8);
                                        break;
                                    }
                                    Fighter leader;
                                    // A dead unit, or one with status 5 or 12, takes no movement
                                    // or attack input. Otherwise active is cleared first and set
                                    // again only when a basic attack starts this frame.
                                    if (!(leader = battleField.mainUnits[0]).stats.isDead() && !leader.hasStatus((byte) 5)
                                            && !leader.hasStatus((byte) 12)) {
                                        battleField.active = false;
                                        // actionState decides how keys map to actions. State 0
                                        // accepts held or pressed keys, state 1 only held keys,
                                        // and state 7 only buffers attacks and allows skills.
                                        switch (leader.actionState) {
                                            case 0: {
                                                // 4100 moves y by -1 and 8448 by +1 through
                                                // setAction(1, ...), keeping pivotX. 12548 is 4100 |
                                                // 8448 (0x1004 | 0x2100), so releasing either key
                                                // stops the y axis with setPivot(pivotX, 0), but only
                                                // when actionState is 1 at that moment.
                                                if (!KeyState.isJustPressed(4100) && !KeyState.isDown(4100)) {
                                                    if (KeyState.isJustPressed(8448) || KeyState.isDown(8448)) {
                                                        leader.setAction((byte) 1, leader.pivotX, (byte) 1, 1, 0);
                                                    } else if (KeyState.isReleased(12548) && leader.actionState == 1) {
                                                        leader.setPivot(leader.pivotX, (byte) 0);
                                                    }
                                                } else {
                                                    leader.setAction((byte) 1, leader.pivotX, (byte) -1, 1, 0);
                                                }
                                                // Same for x: 16400 gives -1 and 32832 gives +1.
                                                // 49232 is their OR (0x4010 | 0x8040) and is used
                                                // for the release test, keeping pivotY.
                                                if (!KeyState.isJustPressed(16400) && !KeyState.isDown(16400)) {
                                                    if (KeyState.isJustPressed(32832) || KeyState.isDown(32832)) {
                                                        leader.setAction((byte) 1, (byte) 1, leader.pivotY, 1, 0);
                                                    } else if (KeyState.isReleased(49232) && leader.actionState == 1) {
                                                        leader.setPivot((byte) 0, leader.pivotY);
                                                    }
                                                } else {
                                                    leader.setAction((byte) 1, (byte) -1, leader.pivotY, 1, 0);
                                                }
                                                // The basic attack (action 7, argument 7) starts
                                                // only when activateUnit(0) returns false. It then
                                                // sets active and drops any buffered attack.
                                                if ((KeyState.isJustPressed(262176) || KeyState.isDown(262176)) && !battleField.activateUnit((byte) 0)) {
                                                    leader.setAction((byte) 7, (byte) 0, (byte) 0, 7, 0);
                                                    battleField.active = true;
                                                    battleField.actionPending = false;
                                                }
                                                // Skill 0 needs hasQuickSkill(0), quickCooldowns[0] at 0, and a
                                                // successful trySpendStamina with the cost in
                                                // quickSkillCosts[0][1]; the tests short-circuit in that
                                                // order. On success quickCooldowns[0] is loaded from
                                                // quickSkillCosts[0][0], so a nonzero score blocks
                                                // reuse. actionPending is cleared whether or not the
                                                // skill fired.
                                                if (KeyState.isJustPressed(2)) {
                                                    if (battleField.hasQuickSkill(0) && battleField.quickCooldowns[0] == 0
                                                            && BattleField.trySpendStamina(leader, battleField.quickSkillCosts[0][1])) {
                                                        leader.setAction((byte) 7, (byte) 0, (byte) 0, 17, 0);
                                                        battleField.quickCooldowns[0] = battleField.quickSkillCosts[0][0];
                                                    }
                                                    battleField.actionPending = false;
                                                }
                                                // Skill 1 mirrors skill 0, using row 1 of
                                                // quickSkillCosts, quickCooldowns[1] and action argument 18.
                                                if (KeyState.isJustPressed(8)) {
                                                    if (battleField.hasQuickSkill(1) && battleField.quickCooldowns[1] == 0
                                                            && BattleField.trySpendStamina(leader, battleField.quickSkillCosts[1][1])) {
                                                        leader.setAction((byte) 7, (byte) 0, (byte) 0, 18, 0);
                                                        battleField.quickCooldowns[1] = battleField.quickSkillCosts[1][0];
                                                    }
                                                    battleField.actionPending = false;
                                                }
                                                break;
                                            }
                                            case 1: {
                                                // State 1 counts only isJustPressed, without the isDown
                                                // fallback of state 0. The if/else chains let at
                                                // most one vertical and one horizontal action
                                                // through per frame.
                                                if (KeyState.isJustPressed(4100)) {
                                                    leader.setAction((byte) 1, leader.pivotX, (byte) -1, 1, 0);
                                                } else if (KeyState.isJustPressed(8448)) {
                                                    leader.setAction((byte) 1, leader.pivotX, (byte) 1, 1, 0);
                                                } else if (KeyState.isReleased(12548) && leader.actionState == 1) {
                                                    leader.setPivot(leader.pivotX, (byte) 0);
                                                }
                                                if (KeyState.isJustPressed(16400)) {
                                                    leader.setAction((byte) 1, (byte) -1, leader.pivotY, 1, 0);
                                                } else if (KeyState.isJustPressed(32832)) {
                                                    leader.setAction((byte) 1, (byte) 1, leader.pivotY, 1, 0);
                                                } else if (KeyState.isReleased(49232) && leader.actionState == 1) {
                                                    leader.setPivot((byte) 0, leader.pivotY);
                                                }
                                                if (KeyState.isJustPressed(262176) && !battleField.activateUnit((byte) 0)) {
                                                    leader.setAction((byte) 7, (byte) 0, (byte) 0, 7, 0);
                                                    battleField.active = true;
                                                    battleField.actionPending = false;
                                                }
                                                if (KeyState.isJustPressed(2)) {
                                                    if (battleField.hasQuickSkill(0) && battleField.quickCooldowns[0] == 0
                                                            && BattleField.trySpendStamina(leader, battleField.quickSkillCosts[0][1])) {
                                                        leader.setAction((byte) 7, (byte) 0, (byte) 0, 17, 0);
                                                        battleField.quickCooldowns[0] = battleField.quickSkillCosts[0][0];
                                                    }
                                                    battleField.actionPending = false;
                                                }
                                                if (KeyState.isJustPressed(8)) {
                                                    if (battleField.hasQuickSkill(1) && battleField.quickCooldowns[1] == 0
                                                            && BattleField.trySpendStamina(leader, battleField.quickSkillCosts[1][1])) {
                                                        leader.setAction((byte) 7, (byte) 0, (byte) 0, 18, 0);
                                                        battleField.quickCooldowns[1] = battleField.quickSkillCosts[1][0];
                                                    }
                                                    battleField.actionPending = false;
                                                }
                                                break;
                                            }
                                            case 7: {
                                                // In state 7 the attack key only sets actionPending,
                                                // which buffers a follow-up. The skill tests here
                                                // also require seqIndex 35.
                                                if (KeyState.isJustPressed(262176)) {
                                                    battleField.actionPending = true;
                                                }
                                                if (KeyState.isJustPressed(2)) {
                                                    if (battleField.hasQuickSkill(0) && battleField.quickCooldowns[0] == 0
                                                            && BattleField.trySpendStamina(leader, battleField.quickSkillCosts[0][1])
                                                            && leader.seqIndex == 35) {
                                                        leader.setAction((byte) 7, (byte) 0, (byte) 0, 17, 0);
                                                        battleField.quickCooldowns[0] = battleField.quickSkillCosts[0][0];
                                                    }
                                                    battleField.actionPending = false;
                                                }
                                                if (KeyState.isJustPressed(8)) {
                                                    if (battleField.hasQuickSkill(1) && battleField.quickCooldowns[1] == 0
                                                            && BattleField.trySpendStamina(leader, battleField.quickSkillCosts[1][1])
                                                            && leader.seqIndex == 35) {
                                                        leader.setAction((byte) 7, (byte) 0, (byte) 0, 18, 0);
                                                        battleField.quickCooldowns[1] = battleField.quickSkillCosts[1][0];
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
                            if (!KeyState.isJustPressed(262176) || battleState.busy) break;
                            // lineIndex equal to charCount means the page is fully shown, so
                            // pageStart moves on by 3 labels. Past the last label the background
                            // is dropped and the mode returns to previousMode; otherwise
                            // computeLineCount prepares the next page. Example: with 7 labels,
                            // pageStart 6 becomes 9, which exceeds 6, so the text ends.
                            if (battleState.lineIndex == battleState.charCount) {
                                battleState.pageStart += 3;
                                if (battleState.pageStart > battleState.menuLabels.length - 1) {
                                    battleState.background = null;
                                    battleState.game.setState(battleState.game.previousMode);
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
                            if (this.battleState.visible) {
                                this.battleState.updateMessage();
                                break;
                            }
                            this.battleState.handleInput();
                            break;
                        }
                        case 8: {
                            Board board = this.battle;
                            // Scrolling view, in steps of 20. Each manual move sets countdown to
                            // -1, which cancels the automatic return below.
                            if (KeyState.isJustPressed(4100) || KeyState.isDown(4100)) {
                                board.scrollY = (short) (board.scrollY + 20);
                                // Moving with 4100 raises scrollY and clamps it only against maxY.
                                board.scrollY = board.scrollY > board.maxY ? board.maxY : board.scrollY;
                                board.countdown = -1;
                            } else if (KeyState.isJustPressed(8448) || KeyState.isDown(8448)) {
                                board.scrollY = (short) (board.scrollY - 20);
                                // Moving with 8448 lowers scrollY. It is bounded below by
                                // -(mapHeight - 280) and then above by maxY. Example: mapHeight
                                // 400 gives a floor of -120, so from -110 a step reaches -130 and
                                // is set to -120.
                                board.scrollY = board.scrollY < -(board.mapHeight - 280) ? (short) -(board.mapHeight - 280) : board.scrollY;
                                board.scrollY = board.scrollY > board.maxY ? board.maxY : board.scrollY;
                                board.countdown = -1;
                            } else if (KeyState.isJustPressed(16400) || KeyState.isDown(16400)) {
                                board.scrollX = (short) (board.scrollX + 20);
                                board.scrollX = board.scrollX > board.maxX ? board.maxX : board.scrollX;
                                board.countdown = -1;
                            } else if (KeyState.isJustPressed(32832) || KeyState.isDown(32832)) {
                                board.scrollX = (short) (board.scrollX - 20);
                                // Horizontal moves follow the same rules with scrollX, maxX and
                                // mapWidth - 240.
                                board.scrollX = board.scrollX < -(board.mapWidth - 240) ? (short) -(board.mapWidth - 240) : board.scrollX;
                                board.scrollX = board.scrollX > board.maxX ? board.maxX : board.scrollX;
                                board.countdown = -1;
                            }
                            // 131073 is 131072 | 1. It cancels the countdown and restores
                            // returnMode directly, without setState.
                            if (KeyState.isJustPressed(131073)) {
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
                            // Sound prompt. 65536 sets volume 50 and 131072 sets 0. Both copy
                            // volumes[0] into the player and start loading script 0 (startLoading(1, 0, 0)).
                            if (KeyState.isJustPressed(65536)) {
                                this.volumes[0] = 50;
                                this.soundPlayer.volume = this.volumes[0];
                                this.startLoading(1, 0, 0);
                                break;
                            }
                            if (KeyState.isJustPressed(131072)) {
                                this.volumes[0] = 0;
                                this.soundPlayer.volume = this.volumes[0];
                                this.startLoading(1, 0, 0);
                                break;
                            }
                            break;
                        }
                        case 10: {
                            // Only 131072 leaves mode 10. The mode saved in pausedMode comes back,
                            // and track currentTrack is reloaded, given the current volume and
                            // played, restoring the sound that the pausePending diversion stopped.
                            if (KeyState.isJustPressed(131072)) {
                                this.mode = this.pausedMode;
                                this.loadMusic(this.currentTrack);
                                this.soundPlayer.applyVolume();
                                this.soundPlayer.play();
                                break;
                            }
                            break;
                        }
                        case 11: {
                            // Result screens, keyed on battleState.state and all on mask 1. In
                            // states 0 and 4 the first press ends the animation by setting timer
                            // to -1 and fxLevel to the number of action labels. The next press
                            // sees timer -1 and returns to previousMode.
                            switch (battleState.state) {
                                case 0: {
                                    if (!KeyState.isJustPressed(1)) break;
                                    if (battleState.timer == -1) {
                                        battleState.game.setState(battleState.game.previousMode);
                                        break;
                                    }
                                    battleState.timer = -1;
                                    battleState.fxLevel = (byte) battleState.actionLabels.length;
                                    break;
                                }
                                case 2: {
                                    if (!KeyState.isJustPressed(1)) break;
                                    // State 2 leaves at once: sceneImage is dropped and a
                                    // collection is requested before the mode changes.
                                    battleState.sceneImage = null;
                                    System.gc();
                                    battleState.game.setState(battleState.game.previousMode);
                                    break;
                                }
                                case 3: {
                                    if (!KeyState.isJustPressed(1)) break;
                                    // State 3 leaves with the same release when timer is -1.
                                    // Before that, a press jumps to the end only in subState 2;
                                    // other subStates ignore it.
                                    if (battleState.timer == -1) {
                                        battleState.sceneImage = null;
                                        System.gc();
                                        battleState.game.setState(battleState.game.previousMode);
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
                                    if (!KeyState.isJustPressed(1)) break;
                                    if (battleState.timer == -1) {
                                        battleState.game.setState(battleState.game.previousMode);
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
                            if (this.battleState.visible) {
                                this.battleState.updateMessage();
                                break;
                            }
                            Board vs;
                            // World map. Input is ignored while the board is closed. In state 0,
                            // links[cursor][0..3] hold the neighbour node for 4100, 8448, 16400
                            // and 32832, and a negative entry means no move.
                            if ((vs = this.battle).closed) break;
                            switch (vs.state) {
                                case 0: {
                                    if (KeyState.isJustPressed(262176)) {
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
                                            vs.game.battleState.showMessage("\u8fd8\u4e0d\u80fd\u53bb\u90a3\u91cc\uff01", 0);
                                        }
                                    } else if (KeyState.isJustPressed(4100)) {
                                        if (vs.links[vs.cursor][0] >= 0) {
                                            vs.cursor = vs.links[vs.cursor][0];
                                        }
                                    } else if (KeyState.isJustPressed(8448)) {
                                        if (vs.links[vs.cursor][1] >= 0) {
                                            vs.cursor = vs.links[vs.cursor][1];
                                        }
                                    } else if (KeyState.isJustPressed(16400)) {
                                        if (vs.links[vs.cursor][2] >= 0) {
                                            vs.cursor = vs.links[vs.cursor][2];
                                        }
                                    } else if (KeyState.isJustPressed(32832)) {
                                        if (vs.links[vs.cursor][3] >= 0) {
                                            vs.cursor = vs.links[vs.cursor][3];
                                        }
                                    } else {
                                        // The 65536 path returns before refresh, unlike every
                                        // other state-0 path.
                                        if (KeyState.isJustPressed(65536)) {
                                            vs.game.battleState.setStep(0);
                                            vs.game.setState(7);
                                            break;
                                        }
                                        if (KeyState.isJustPressed(131072)) {
                                            vs.game.battleState.setStep(1);
                                            vs.game.setState(7);
                                        } else if (KeyState.isJustPressed(1)) {
                                            // Mask 1 opens the option list for the node. Entries 7
                                            // and 8 of links give the enemy level range shown in
                                            // infoText, and the list starts at option 0.
                                            vs.optionIndex = 0;
                                            vs.infoText = "\u654c\u4eba\u7b49\u7ea7\uff1a" + vs.links[vs.cursor][7] + "-" + vs.links[vs.cursor][8] + "";
                                            vs.game.battleState.showRegionDetail(vs.cursor);
                                            vs.state = 1;
                                        }
                                    }
                                    // refresh runs after every other state-0 input, including
                                    // frames with no key.
                                    vs.refresh();
                                    break;
                                }
                                case 1: {
                                    if (KeyState.isJustPressed(327712)) {
                                        // Confirm applies the option only when optionIndex lies
                                        // inside options[cursor], so an empty list does nothing. A
                                        // valid choice moves to mode 7 at step 23.
                                        if (vs.optionIndex < vs.options[vs.cursor].length) {
                                            vs.applyOption(vs.cursor, vs.optionIndex);
                                            vs.game.battleState.setStep(23);
                                            vs.game.setState(7);
                                        }
                                        break;
                                    }
                                    // Up and down accept a held key or isRepeating(key, 10), and
                                    // both wrap. Down past the last option goes to 0; back returns
                                    // to state 0.
                                    if (!KeyState.isJustPressed(4100) && !KeyState.isRepeating(4100, 10)) {
                                        if (!KeyState.isJustPressed(8448) && !KeyState.isRepeating(8448, 10)) {
                                            if (KeyState.isJustPressed(131072)) {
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
                                        vs.optionIndex = vs.optionIndex < 0 ? 0 : vs.optionIndex;
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 17: {
                            if (this.battleState.visible) {
                                this.battleState.updateMessage();
                                break;
                            }
                            // Shop. pageMode 0 is the item list. pageMode 1 is the item's text
                            // with paging and, once busy, a purchase flow whose progress is held
                            // in stage. Only 65536 confirms here.
                            ArchiveData position = this.archive;
                            if (KeyState.isJustPressed(65536)) {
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
                                        // smsChannelId 0 calls sendInfoSms with
                                        // increments[itemIndex], and 1 calls sendCodeSms. Any
                                        // other id only advances stage.
                                        if (position.busy) {
                                            switch (position.stage) {
                                                case 0: {
                                                    position.stage = 1;
                                                    if (position.smsChannelId == 0) {
                                                        position.sendInfoSms(position.increments[position.itemIndex]);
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
                                                            position.game.battleState.showMessage("\u6240\u6709\u89d2\u8272\u5df2\u6ee1\u7ea7\uff0c\u65e0\u6cd5\u7ee7\u7eed\u5347\u7ea7\u3002", 0);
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
                                                            position.sendInfoSms(position.increments[position.itemIndex]);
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
                            if (KeyState.isJustPressed(4100) || KeyState.isRepeating(4100, 10)) {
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
                            if (KeyState.isJustPressed(8448) || KeyState.isRepeating(8448, 10)) {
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
                            if (!KeyState.isJustPressed(131072)) break;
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
                // 按当前模式更新 touchRegionSet
                switch (this.mode) {
                    // In mode 1 touchRegionSet is 2 while the prompt is up, 1 on the main list, 2 or 0
                    // on the start page depending on paused, and 0 on other sub-pages.
                    case 1: {
                        if (this.gameState.ready) {
                            this.touchRegionSet = 2;
                            break;
                        }
                        if (this.gameState.selectedItem == 0) {
                            this.touchRegionSet = 1;
                            break;
                        }
                        if (this.gameState.selectedItem == 4) {
                            if (this.paused) {
                                this.touchRegionSet = 2;
                                break;
                            }
                            this.touchRegionSet = 0;
                            break;
                        }
                        this.touchRegionSet = 0;
                        break;
                    }
                    case 3: {
                        // Mode 3 uses 5 while a message box is shown and 3 otherwise.
                        if (this.battleState.visible) {
                            this.touchRegionSet = 5;
                            break;
                        }
                        this.touchRegionSet = 3;
                        break;
                    }
                    case 6: {
                        this.touchRegionSet = 5;
                        break;
                    }
                    case 7: {
                        if (this.battleState.visible) {
                            this.touchRegionSet = 5;
                            break;
                        }
                        // In mode 7 while confirming, actionType picks the value. Types not listed
                        // keep the previous frame's value because this switch has no default.
                        if (this.battleState.confirming) {
                            switch (this.battleState.actionType) {
                                case 0: {
                                    this.touchRegionSet = 0;
                                    break;
                                }
                                case 1: {
                                    this.touchRegionSet = 8;
                                    break;
                                }
                                case 5: {
                                    this.touchRegionSet = 6;
                                    break;
                                }
                                case 3:
                                case 6:
                                case 7:
                                case 9:
                                case 10:
                                case 13: {
                                    this.touchRegionSet = 2;
                                    break;
                                }
                            }
                            break;
                        }
                        // Otherwise actionFlag 22 gives 9, 18 gives 10, and 11 gives 2 or 0
                        // depending on paused, overridden to 5 when actionPhase is 5. Any other
                        // flag gives 0.
                        if (this.battleState.actionFlag == 22) {
                            this.touchRegionSet = 9;
                            break;
                        }
                        if (this.battleState.actionFlag == 18) {
                            this.touchRegionSet = 10;
                            break;
                        }
                        if (this.battleState.actionFlag == 11) {
                            if (this.paused) {
                                this.touchRegionSet = 2;
                            } else {
                                this.touchRegionSet = 0;
                            }
                            if (this.battleState.actionPhase == 5) {
                                this.touchRegionSet = 5;
                                break;
                            }
                            break;
                        }
                        this.touchRegionSet = 0;
                        break;
                    }
                    case 8: {
                        this.touchRegionSet = 7;
                        break;
                    }
                    case 9: {
                        this.touchRegionSet = 0;
                        break;
                    }
                    case 10: {
                        this.touchRegionSet = 0;
                        break;
                    }
                    case 11: {
                        this.touchRegionSet = 4;
                        break;
                    }
                    case 12: {
                        this.touchRegionSet = 10;
                        break;
                    }
                    case 17: {
                        this.touchRegionSet = 11;
                        break;
                    }
                }
                // updateTransition runs every frame after input and before logic, whatever the
                // mode.
                this.updateTransition();
                // 按当前模式更新游戏逻辑
                switch (this.mode) {
                    case 0: {
                        // Splash. frameCount counts frames and switches to mode 9 at 40; with the
                        // 80 ms floor that takes at least 3.2 s. The equality test fires once, and
                        // this case stops running after the switch.
                        Renderer renderer = this.splash;
                        ++renderer.frameCount;
                        if (renderer.frameCount != 40) break;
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
                                    this.camera.followTarget();
                                } else {
                                    this.actors.updateControlledUnits();
                                    this.actors.updateControlledProjectiles();
                                    this.actors.updateControlledEnemies();
                                    this.camera.updateCamera();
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
                                        this.camera.followTarget();
                                    } else {
                                        this.actors.updateControlledUnits();
                                        this.actors.updateControlledProjectiles();
                                        this.actors.updateControlledEnemies();
                                        this.camera.updateCamera();
                                        if (!this.canEnter) {
                                            this.battleState.endTurn();
                                        }
                                    }
                                }
                            }
                        } else if (this.canEnter) {
                            if (this.battle.closed) {
                                this.actors.updateUnitsInArea(this.battle.activeIndex);
                                this.actors.updateProjectiles();
                                this.actors.updateEnemiesInArea(this.battle.activeIndex);
                                this.camera.updateSimple();
                            } else {
                                this.actors.updateUnits();
                                this.actors.updateProjectiles();
                                this.actors.updateEnemies();
                                this.camera.update();
                            }
                        } else {
                            this.battle.update();
                            if (this.mode == 3) {
                                if (this.battle.closed) {
                                    this.actors.updateUnitsInArea(this.battle.activeIndex);
                                    this.actors.updateProjectiles();
                                    this.actors.updateEnemiesInArea(this.battle.activeIndex);
                                    this.camera.updateSimple();
                                } else {
                                    this.actors.updateUnits();
                                    this.actors.updateProjectiles();
                                    this.actors.updateEnemies();
                                    this.camera.update();
                                    if (!this.canEnter) {
                                        this.battleState.endTurn();
                                    }
                                }
                            }
                        }
                        // BattleState.selectionPending is copied into its own canEnter and
                        // cleared. A selection raised before this point therefore shows as
                        // canEnter for exactly the next frame unless it is raised again.
                        this.battle.updateLayout();
                        this.battleState.canEnter = this.battleState.selectionPending;
                        this.battleState.selectionPending = false;
                        this.battleState.updateCursor();
                        break;
                    }
                    case 5: {
                        // Event scripts. This canvas's loadingKind, not BattleState's, decides whether
                        // runEventScript runs: 0 and 2 run it every frame, 1 waits until
                        // battleState.timer is -1, and other values skip it.
                        switch (this.loadingKind) {
                            case 0: {
                                this.runEventScript();
                                break;
                            }
                            case 2: {
                                this.runEventScript();
                                break;
                            }
                            case 1: {
                                if (this.battleState.timer != -1) break;
                                this.runEventScript();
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
                                this.camera.followTarget();
                            } else {
                                this.actors.updateControlledUnits();
                                this.actors.updateControlledProjectiles();
                                this.actors.updateControlledEnemies();
                                this.camera.updateCamera();
                                if (!this.canEnter) {
                                    this.battleState.endTurn();
                                }
                            }
                        } else if (this.battle.closed) {
                            this.actors.updateUnitsInArea(this.battle.activeIndex);
                            this.actors.updateProjectiles();
                            this.actors.updateEnemiesInArea(this.battle.activeIndex);
                            this.camera.updateSimple();
                        } else {
                            this.actors.updateUnits();
                            this.actors.updateProjectiles();
                            this.actors.updateEnemies();
                            this.camera.update();
                            if (!this.canEnter) {
                                this.battleState.endTurn();
                            }
                        }
                        this.battle.updateLayout();
                        // Self-advancing text. While busy, one more character is shown each frame.
                        // When the page completes, cursorY is set to 10 and counted down, so the
                        // page stays for 10 frames (at least 800 ms) before pageStart moves on by
                        // 3, as in the manual path.
                        if (battleState.busy) {
                            if (battleState.lineIndex == battleState.charCount) {
                                if (--battleState.cursorY == 0) {
                                    battleState.pageStart += 3;
                                    if (battleState.pageStart > battleState.menuLabels.length - 1) {
                                        battleState.background = null;
                                        battleState.game.setState(battleState.game.previousMode);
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
                        this.battleState.updateCursor();
                        break;
                    }
                    case 16: {
                        // Modes 16 and 8 only update the cursor.
                        this.battleState.updateCursor();
                        break;
                    }
                    case 7: {
                        // Mode 7 keeps the board updating behind the step screen.
                        this.battle.update();
                        this.battleState.updateCursor();
                        break;
                    }
                    case 8: {
                        this.battleState.updateCursor();
                        break;
                    }
                    case 11: {
                        switch (this.battleState.state) {
                            case 4: {
                                // Result state 4 also lays out the board again.
                                this.battle.updateLayout();
                                break;
                            }
                        }
                        this.battleState.updateCursor();
                        break;
                    }
                    case 12: {
                        // Mode 12 updates the board and sizes the camera to the board's view every
                        // frame.
                        this.battle.update();
                        this.camera.setViewSize(this.battle.viewWidth, this.battle.viewHeight);
                        this.battleState.updateCursor();
                        break;
                    }
                }
                // pausePending is not acted on in mode 5, so an event script runs on uninterrupted. The
                // flag stays set until another mode is reached.
                if (this.pausePending && this.mode != 5) {
                    this.pausePending = false;
                    this.pausedMode = this.mode;
                    this.mode = 10;
                    this.soundPlayer.stop();
                    KeyState.releaseAll();
                }
                // frameCount runs from 0 to 99999: the increment to 100000 wraps it to 0.
                this.frameCount = ++this.frameCount > 99999 ? 0 : this.frameCount;
                // serviceRepaints returns only after pending paint requests have been handled, so
                // drawing falls inside this frame's timing.
                this.repaint();
                this.serviceRepaints();
                // 帧率控制：每帧至少 80ms，特定情况下额外延迟 200ms
                this.extraFrameDelay = 0;
                if (this.whiteoutActive && this.mode == 3) {
                    this.extraFrameDelay = 200;
                }
                this.lastTime = System.currentTimeMillis() - this.frameStart;
                // continue skips the sleep when the frame has already used its budget. No overrun
                // is carried into the next frame.
                if (this.lastTime >= 80 + this.extraFrameDelay) continue;
                Thread.sleep(80 + this.extraFrameDelay - this.lastTime);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached on both normal and failed exit: sound is stopped before destroyApp(true).
        this.soundPlayer.stop();
        this.midlet.destroyApp(true);
    }
	/*
	 * Drives a canvas whose drawing helpers all paint through the shared graphics field, so that field
	 * must be set before any of them runs. Key presses and releases go straight to KeyState. setState
	 * and startLoading change mode, and startLoading also resets the counters, picks a tip text and may stop the
	 * sound.
	 */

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

    public final void drawSprite(CachedImage sprite, int x, int y, int anchor, int transform,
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
        // Keeps the mode being left in previousMode; each call overwrites it, so only one earlier
        // mode is remembered.
        previousMode = mode;
        mode = (byte) newState;
    }

    public final void startLoading(int targetState, int loadingStyle, int scriptIndex) {
        nextState = (byte) targetState;
        loadingKind = (byte) loadingStyle;
        index = (byte) scriptIndex;
        mode = 5;
        scriptStep = 0;
        activeAnim = 0;
        animFrame = 0;
        // Case 0 wraps a random tip to width 220, then falls through to case 1 and stops the
        // sound; any other loadingKind leaves the sound playing.
        switch (loadingKind) {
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
	/*
	 * Drives loading and state changes for the game through a byte script. runEventScript reads one
	 * opcode per call from row index of eventScripts and uses it to create the GameState, BattleState,
	 * Board, BattleField and Camera objects, fill them from data files, or release them. Each table is
	 * loaded with a RandomUtil load call, copied out of RandomUtil's shared static fields, and then
	 * cleared with the matching clear call. When the row is used up, activeAnim is set to 1, and a
	 * later call (once activeAnim reads -1) may start music and then either call setState or just set
	 * mode. The asset loaders fill parallel tables that the drawing helpers at the end read in groups
	 * of four shorts.
	 */
    /**
     * Scratch slot that holds camera.screenY during the halved-scroll background draw in render.
     */
    private int savedScreenY;
    short[ ][ ] effectActions;
    CachedImage[ ] stateSprites;
    short[ ] stateParts;
    short[ ][ ] faceOffsets;
    short[ ] uiSpriteIds;
    short[ ][ ] menuFrames;
    short[ ][ ] dialogIcons;

    // Runs one opcode of the current loading script per call; once the script is done, switches to the target state.
    private void runEventScript() {
        // While opcodes remain, each call runs exactly one; once scriptStep equals the row length,
        // every later call takes the end branch instead.
        if ( this.scriptStep < eventScripts[ index ].length ) {
            byte opcode = eventScripts[ index ][ this.scriptStep ];
            // An alias for this; every opcode below works through it.
            GameCanvas game = this;
            // Opcode values with no case fall through to default and are skipped, but they still
            // use up one step of the script.
            switch ( opcode ) {
                case 0:
                    // Every opcode that reads game.gameState, apart from 23 which drops it, needs
                    // this to have run earlier in the script.
                    game.gameState = new GameState( game );
                    break;
                case 1:
                    game.battleState = new BattleState( game );
                    break;
                case 2: {
                    // Creates the Board before loading the minimap, so later opcodes that use
                    // game.battle (4, 10, 11, 24 and others) must come after this one.
                    game.battle = new Board( game );
                    Board battle = game.battle;
                    // Each RandomUtil load fills a shared static field, which is copied here
                    // before the matching clear; without the copy, the clear or the next load of
                    // the same kind would leave the Board without the table.
                    RandomUtil.loadShortGrid( "/data/minimap.data" );
                    battle.mapGrid = RandomUtil.shortGrid;
                    RandomUtil.clearShortGrid();
                    RandomUtil.loadSpritePack( "/data/minimapicon.data" );
                    battle.minimapPalette = RandomUtil.partData;
                    RandomUtil.clearSpritePack();
                    battle.minimapIcons = new CachedImage[ 1 ];
                    battle.minimapIcons[ 0 ] = ImageCache.load( "/role/minimapicon.png" );
                    break;
                }
                case 3:
                    game.actors = new BattleField( game );
                    break;
                case 4: {
                    Board battle = game.battle;
                    // Reads battle.mapIndex, which opcode 98 sets from a save; for example,
                    // mapIndex 3 loads /data/m3.data and then /data/e3.data.
                    byte mapNumber = battle.mapIndex;
                    RandomUtil.loadMap( new StringBuffer().append( "/data/m" ).append( mapNumber ).append( ".data" ).toString() );
                    battle.mapTag = RandomUtil.mapTag;
                    battle.mapSpans = RandomUtil.mapSpans;
                    battle.mapSprites = RandomUtil.mapSprites;
                    battle.mapFrames = RandomUtil.mapFrames;
                    battle.mapCells = RandomUtil.mapCells;
                    battle.mapObjects = RandomUtil.mapObjects;
                    battle.mapWidth = RandomUtil.mapHeader[ 0 ];
                    battle.mapHeight = RandomUtil.mapHeader[ 1 ];
                    battle.tileSize = RandomUtil.mapHeader[ 3 ];
                    // Half the tile size, rounded down by the shift: a tileSize of 33 gives 16.
                    battle.halfTile = ( short )( battle.tileSize >> 1 );
                    // The event file path is built from mapNumber, which is set here, so the map
                    // load has to happen before the event load.
                    battle.mapNumber = mapNumber;
                    RandomUtil.clearMapData();
                    RandomUtil.loadEvents( "/data/e" + battle.mapNumber + ".data" );
                    battle.stringTable = RandomUtil.stringTable;
                    battle.mapPeople = RandomUtil.mapPeople;
                    battle.mapPlaces = RandomUtil.mapPlaces;
                    battle.mapLayerC = RandomUtil.mapLayerC;
                    battle.mapGroups = RandomUtil.mapGroups;
                    RandomUtil.clearEvents();
                    break;
                }
                case 5: {
                    BattleField actors;
                    // Sets up one active code per call, so a script repeats opcode 5 once for each
                    // entry; loadStep goes on rising past the end without loading anything and is
                    // not reset here.
                    if ( ( actors = game.actors ).loadStep < actors.activeCodes.length ) {
                        actors.loadEnemyPack( actors.activeCodes[ actors.loadStep ] );
                    }
                    actors.loadStep++;
                    break;
                }
                case 6: {
                    BattleField actors;
                    // Sets one slot value per call for slots 0 to 3 and then puts loadStep back to
                    // 0 after the fourth, so opcode 36 can start counting from zero after it.
                    if ( ( actors = game.actors ).loadStep < 4 ) {
                        actors.loadPlayerPack( actors.loadStep, actors.levels[ actors.loadStep ] );
                    }
                    actors.loadStep++;
                    if ( actors.loadStep == 4 ) {
                        actors.loadStep = 0;
                    }
                    break;
                }
                case 7: {
                    BattleField actors = game.actors;
                    // Main units whose fallback code is negative are left as they were; the others
                    // get a fighter built from players[slotMap[code]], facing 1, bounds 100/0/230
                    // and action 0.
                    for ( int i = 0; i < actors.mainUnits.length; i++ ) {
                        Fighter fighter = new Fighter( actors.game );
                        if ( actors.partyRoles[ i ] >= 0 ) {
                            // Reads players, which opcode 16 builds, and writes into mainUnits,
                            // which opcode 8 allocates, so both must come earlier in the script.
                            fighter.setStats( actors.players[ actors.slotMap[ actors.partyRoles[ i ] ] ] );
                            actors.mainUnits[ i ] = actors.initUnit( fighter, i, actors.partyRoles[ i ] );
                            actors.mainUnits[ i ].setFacing( ( byte )1 );
                            actors.mainUnits[ i ].setLock( 100, 0, 230 );
                            actors.mainUnits[ i ].setAction( ( byte )0, ( byte )0, ( byte )0, 0, 0 );
                        }
                    }
                    actors.findActivePair();
                    Camera camera = actors.game.camera;
                    Fighter fighter = actors.mainUnits[ 0 ];
                    // The camera follows main unit 0 even when that slot was skipped above because
                    // its fallback code was negative.
                    camera.target = fighter;
                    break;
                }
                case 8: {
                    BattleField actors;
                    ( actors = game.actors ).mainUnits = new Fighter[ 2 ];
                    for ( int i = 0; i < actors.mainUnits.length; i++ ) {
                        actors.mainUnits[ i ] = new Fighter( actors.game );
                    }
                    actors.enemies = new Fighter[ 50 ];
                    for ( int i = 0; i < actors.enemies.length; i++ ) {
                        actors.enemies[ i ] = new Fighter( actors.game );
                    }
                    actors.reserveUnits = new Fighter[ 10 ];
                    for ( int i = 0; i < actors.reserveUnits.length; i++ ) {
                        actors.reserveUnits[ i ] = new Fighter( actors.game );
                    }
                    actors.structures = new EffectSprite[ 30 ];
                    for ( int i = 0; i < actors.structures.length; i++ ) {
                        actors.structures[ i ] = new EffectSprite( actors.game );
                    }
                    actors.altEffects = new EffectSprite[ 30 ];
                    for ( int i = 0; i < actors.altEffects.length; i++ ) {
                        actors.altEffects[ i ] = new EffectSprite( actors.game );
                    }
                    actors.effects = new EffectSprite[ 20 ];
                    for ( int i = 0; i < actors.effects.length; i++ ) {
                        actors.effects[ i ] = new EffectSprite( actors.game );
                    }
                    break;
                }
                case 9: {
                    BattleField actors = game.actors;
                    // intGrid is loaded twice before it is cleared; the first result is copied
                    // into playerAttributes before the second load replaces it, and byteGrid is handled the
                    // same way four times.
                    RandomUtil.loadAnimations( "/data/role.data" );
                    actors.animSets = RandomUtil.animFrames;
                    actors.altAnimSets = RandomUtil.animFramesAlt;
                    RandomUtil.clearAnimations();
                    RandomUtil.loadIntGrid( "/data/playerattribute.data" );
                    actors.playerAttributes = RandomUtil.intGrid;
                    RandomUtil.loadIntGrid( "/data/enemyattribute.data" );
                    actors.enemyAttributes = RandomUtil.intGrid;
                    RandomUtil.clearIntGrid();
                    RandomUtil.loadByteGrid( "/data/rolebase.data" );
                    actors.roleBase = RandomUtil.byteGrid;
                    RandomUtil.loadByteGrid( "/data/flushlist.data" );
                    actors.enemyRoleLists = RandomUtil.byteGrid;
                    RandomUtil.loadByteGrid( "/data/dropitemlist0.data" );
                    actors.dropLists = RandomUtil.byteGrid;
                    RandomUtil.loadByteGrid( "/data/dropitemlist1.data" );
                    actors.altDropLists = RandomUtil.byteGrid;
                    RandomUtil.clearByteGrid();
                    break;
                }
                case 10: {
                    game.battle.loadLevel( game.battle.mapIndex );
                    game.battle.resetLayout();
                    // Sets a 240 by 290 view over the whole map size from the map header that
                    // opcode 4 read.
                    game.camera.initialize( 0, 0, 240, 290, game.battle.mapWidth, game.battle.mapHeight );
                    Board battle;
                    ( battle = game.battle ).layoutX = 20;
                    battle.layoutY = 20;
                    // Scans every map id from opcode 11 and keeps the largest grid position plus a
                    // tenth of its spawn header value on each axis; for example, a grid x of 12
                    // with a header x of 57 gives 12 + 57 / 10 = 17 through integer division.
                    for ( int i = 0; i < battle.mapIds.length; i++ ) {
                        byte row = battle.rowFor( battle.mapIds[ i ] );
                        short areaRight;
                        // maxX and maxY only rise here and are never reset, so the result also
                        // depends on the values the Board held before.
                        if ( ( areaRight = ( short )( battle.mapGrid[ battle.mapIds[ i ] ][ 0 ] + battle.areaHeaders[ row ][ 0 ] / 10 ) ) > battle.maxX ) {
                            battle.maxX = areaRight;
                        }
                        short areaBottom;
                        if ( ( areaBottom = ( short )( battle.mapGrid[ battle.mapIds[ i ] ][ 1 ] + battle.areaHeaders[ row ][ 1 ] / 10 ) ) > battle.maxY ) {
                            battle.maxY = areaBottom;
                        }
                    }
                    // The bounds are calculated while layoutX and layoutY are both 20, and only
                    // afterwards does layoutY rise to 40, so the extra 20 does not change
                    // boundBottom.
                    battle.boundRight = ( short )( battle.maxX + battle.layoutX );
                    battle.boundBottom = ( short )( battle.maxY + battle.layoutY );
                    battle.layoutY += 20;
                    battle.startSpawn( ( byte )3, 30 );
                    game.actors.selectRow( game.battle.mapNumber );
                    // Records progress for the current map number through battleState, which opcode 1
                    // must already have created.
                    game.battleState.updateProgress( 3, ( short )0, game.battle.mapNumber, -1 );
                    break;
                }
                case 11: {
                    Board battle;
                    ( battle = game.battle ).mapType = battle.mapTypes[ battle.mapIndex ];
                    battle.mapIds = battle.mapList[ battle.mapType ];
                    battle.areaTags = new int[ battle.mapIds.length ];
                    battle.areaHeaders = new short[ battle.mapIds.length ][ ];
                    battle.areaDoors = new short[ battle.mapIds.length ][ ][ ];
                    battle.areaSprites = new short[ battle.mapIds.length ][ ][ ][ ];
                    battle.areaFrames = new short[ battle.mapIds.length ][ ][ ][ ][ ];
                    battle.areaCells = new byte[ battle.mapIds.length ][ ][ ];
                    battle.areaObjects = new short[ battle.mapIds.length ][ ][ ];
                    for ( int i = 0; i < battle.mapIds.length; i++ ) {
                        // Loads each sub-map into its own row of the spawn arrays; the header row
                        // goes into areaHeaders, which opcode 10 then reads with rowFor.
                        RandomUtil.loadMap( "/data/m" + battle.mapIds[i] + ".data" );
                        battle.areaTags[i] = RandomUtil.mapTag;
                        battle.areaDoors[i] = RandomUtil.mapSpans;
                        battle.areaSprites[i] = RandomUtil.mapSprites;
                        battle.areaFrames[i] = RandomUtil.mapFrames;
                        battle.areaCells[i] = RandomUtil.mapCells;
                        battle.areaObjects[i] = RandomUtil.mapObjects;
                        battle.areaHeaders[i] = RandomUtil.mapHeader;
                        RandomUtil.clearMapData();
                    }
                    game.battle.buildAreaMap();
                    battle.hasWeather = false;
                    battle.weatherId = battle.mapRules[ battle.mapType ][ 4 ];
                    // Weather loads only when column 4 of the map rules is zero or more; a
                    // negative id leaves hasWeather false and none of the weather fields are set.
                    if ( battle.weatherId >= 0 ) {
                        battle.hasWeather = true;
                        RandomUtil.loadSpritePack( "/data/weather" + battle.weatherId + ".data" );
                        battle.weatherPalette = RandomUtil.partData;
                        battle.weatherTable = RandomUtil.partFrames;
                        battle.weatherMask = RandomUtil.actions;
                        RandomUtil.clearSpritePack();
                        battle.weatherImages = new CachedImage[ 1 ];
                        battle.weatherImages[ 0 ] = ImageCache.load( "/ui/weather" + battle.weatherId + ".png" );
                    }
                    break;
                }
                case 12:
                    game.camera = new Camera( game );
                    break;
                case 13:
                    game.loadEffects();
                    break;
                case 14:
                    game.loadPopNums();
                    break;
                case 15: {
                    // Fills lookup tables in battleState from text, short, int, tile and three-level
                    // text grids, clearing each kind after use; loadData and initBag run last,
                    // after all the tables are in place.
                    RandomUtil.loadTextGrid( "/data/iteminfo.data" );
                    battleState.itemNames = RandomUtil.textGrid;
                    RandomUtil.loadTextGrid( "/data/tongjiinfo.data" );
                    battleState.categoryNames = RandomUtil.textGrid;
                    RandomUtil.loadTextGrid( "/data/chengjiuinfo.data" );
                    battleState.achievementInfo = RandomUtil.textGrid;
                    RandomUtil.clearTextGrid();
                    RandomUtil.loadShortGrid( "/data/zhuangbeidata.data" );
                    battleState.equipmentTable = RandomUtil.shortGrid;
                    RandomUtil.loadShortGrid( "/data/zhuangbeicailiao.data" );
                    battleState.recipeData = RandomUtil.shortGrid;
                    RandomUtil.clearShortGrid();
                    RandomUtil.loadIntGrid( "/data/zhuangbeiqi.data" );
                    battleState.costTable = RandomUtil.intGrid;
                    RandomUtil.clearIntGrid();
                    RandomUtil.loadIntGrid( "/data/itemdata.data" );
                    battleState.itemTable = RandomUtil.intGrid;
                    RandomUtil.clearIntGrid();
                    RandomUtil.loadTileGrid( "/data/tianfudata.data" );
                    battleState.talentTable = RandomUtil.tileGrid;
                    RandomUtil.loadTileGrid( "/data/jinengdata.data" );
                    battleState.skillTable = RandomUtil.tileGrid;
                    RandomUtil.clearTileGrid();
                    RandomUtil.loadShortGrid( "/data/zuhejidata.data" );
                    battleState.bonusTable = RandomUtil.shortGrid;
                    RandomUtil.loadShortGrid( "/data/zhaohuanshoudata.data" );
                    battleState.summonTable = RandomUtil.shortGrid;
                    RandomUtil.clearShortGrid();
                    RandomUtil.loadTextGrid3( "/data/tianfuinfo.data" );
                    battleState.talentNames = RandomUtil.textGrid3;
                    RandomUtil.loadTextGrid3( "/data/jinenginfo.data" );
                    battleState.skillNames = RandomUtil.textGrid3;
                    RandomUtil.clearTextGrid3();
                    RandomUtil.loadTextGrid( "/data/zuhejiinfo.data" );
                    battleState.comboNames = RandomUtil.textGrid;
                    RandomUtil.loadTextGrid( "/data/zhaohuanshouinfo.data" );
                    battleState.summonDescs = RandomUtil.textGrid;
                    RandomUtil.loadTextGrid( "/data/roleinfo.data" );
                    battleState.roleNames = RandomUtil.textGrid;
                    RandomUtil.loadTextGrid( "/data/areainfo.data" );
                    battleState.regionInfo = RandomUtil.textGrid;
                    RandomUtil.clearTextGrid();
                    battleState.loadData();
                    game.battleState.initBag();
                    break;
                }
                case 16: {
                    BattleField actors;
                    ( actors = game.actors ).players = new Stats[ actors.levels.length ];
                    for ( byte slot = 0; slot < actors.players.length; slot++ ) {
                        actors.players[ slot ] = actors.createUnitStats( actors.playerAttributes[ actors.levels[slot] ], ( short )actors.startLevels[slot], actors.levels[ slot ] );
                        Stats stats = actors.players[ slot ];
                        byte flags = actors.startFlagBits[ slot ];
                        Stats stats2 = stats;
                        stats.flagBits = flags;
                        Stats stats3 = actors.players[ slot ];
                        byte[ ] buffs = actors.startQuickKeys[ slot ];
                        Stats stats4 = stats3;
                        stats3.quickSkills = buffs;
                        // Only slots below equipmentIds.length get item slots, a rebirth count and
                        // skills; the other players keep only their stats, flags and buff timers.
                        if ( slot < actors.equipmentIds.length ) {
                            Stats stats5 = actors.players[ slot ];
                            byte[ ] slots = actors.bonusTable[ slot ];
                            Stats stats6 = stats5;
                            stats5.talentLevels = slots;
                            Stats stats7 = actors.players[ slot ];
                            byte rebirth = actors.talentPoints[ slot ];
                            Stats stats8 = stats7;
                            stats7.talentPoints = rebirth;
                            for ( byte k = 0; k < actors.players[slot].equipment.length; k++ ) {
                                // For each skill slot k, a record is built from equipmentIds[slot][k],
                                // stored in the slot and then applied to the stats through
                                // boostStats; pendingEquipment is reused each time.
                                actors.pendingEquipment = actors.game.battleState.createItemRecord( ( short )actors.equipmentIds[ slot ][ k ] );
                                Stats stats9 = actors.players[ slot ];
                                short[ ] pending = actors.pendingEquipment;
                                byte kk = k;
                                Stats stats10 = stats9;
                                stats9.equipment[ kk ] = pending;
                                BattleField.boostStats( actors.players[ slot ], k, actors.pendingEquipment );
                            }
                        }
                    }
                    break;
                }
                case 17:
                    game.battleState.initStats();
                    break;
                case 21: {
                    // getSelectedIndex() picks which store to open; the store is closed again once
                    // loadSlotData has read from it.
                    int slot = game.getSelectedIndex();
                    battleState.game.saveStores[ slot ].open();
                    battleState.loadSlotData( slot );
                    battleState.game.saveStores[ slot ].close();
                    break;
                }
                case 22:
                    game.actors.initBuildings();
                    game.actors.initUnits();
                    break;
                case 23:
                    // unload is called before the reference is dropped, and the reference is not
                    // touched again until opcode 0 creates a new GameState.
                    game.gameState.unload();
                    game.gameState = null;
                    break;
                case 24: {
                    // Loads the map data first and then the chest tables and image for the UI
                    // fields.
                    game.loadDoors();
                    RandomUtil.loadSpritePack( "/data/chest.data" );
                    game.uiSpriteIds = RandomUtil.partData;
                    game.menuFrames = RandomUtil.hitRects;
                    game.cursorMapY = RandomUtil.bodyRects;
                    game.dialogFrames = RandomUtil.partFrames;
                    game.dialogIcons = RandomUtil.actions;
                    RandomUtil.clearSpritePack();
                    game.uiSprites = new CachedImage[ 1 ];
                    game.uiSprites[ 0 ] = ImageCache.load( "/role/chest.png" );
                    break;
                }
                case 25:
                    game.loadItems();
                    break;
                case 26: {
                    RandomUtil.loadSpritePack( "/data/face.data" );
                    game.faceParts = RandomUtil.partData;
                    game.faceRects = RandomUtil.partFrames;
                    game.faceOffsets = RandomUtil.actions;
                    RandomUtil.clearSpritePack();
                    game.faceSprites = new CachedImage[ 1 ];
                    game.faceSprites[ 0 ] = ImageCache.load( "/ui/face.png" );
                    break;
                }
                case 27: {
                    // Places the units before the camera takes main unit 0 as its target and snaps
                    // to it, and only after that sets up the layers, turn state and fade.
                    game.actors.moveUnits();
                    Camera camera = game.camera;
                    Fighter fighter = game.actors.mainUnits[ 0 ];
                    camera.target = fighter;
                    game.camera.snapToTarget();
                    game.battle.initLayers();
                    game.actors.initTurn();
                    game.actors.clearEffects();
                    game.cancelWhiteout();
                    break;
                }
                case 28:
                    game.battle.prepareView();
                    // Sets a 240 by 320 view, against the 240 by 290 of opcode 10, and places it
                    // at the board's focus point.
                    game.camera.initialize( 0, 0, 240, 320, game.battle.mapWidth, game.battle.mapHeight );
                    game.camera.setPosition( game.battle.focusX, game.battle.focusY );
                    break;
                case 29:
                    game.battle.resetLayers();
                    break;
                case 34: {
                    Camera camera = game.camera;
                    Fighter fighter = game.actors.mainUnits[ 0 ];
                    camera.target = fighter;
                    game.actors.reset();
                    break;
                }
                case 35:
                    // Calls updateLayers, resetLayers and reset while the objects still exist and
                    // only then drops all three; after this, opcodes 1 to 3 have to run again
                    // before any opcode that uses them.
                    game.battle.updateLayers();
                    game.battle.resetLayers();
                    game.actors.reset();
                    game.battle = null;
                    game.actors = null;
                    game.battleState = null;
                    break;
                case 36: {
                    BattleField actors;
                    // Writes into the entries from index 4 upward: loadStep 1 uses entry 5, and
                    // the role stored there comes from fallbackRoles.
                    int i = ( actors = game.actors ).loadStep + 4;
                    actors.packRoles[ i ] = actors.fallbackRoles[actors.loadStep];
                    // A negative role leaves that entry's animation tables and action set
                    // unchanged; otherwise column 1 of roleBase chooses the r data file and
                    // column 0 chooses the opcode sequence.
                    if ( actors.packRoles[ i ] >= 0 ) {
                        RandomUtil.loadSpritePack( "/data/r" + actors.roleBase[ actors.packRoles[ i ] ][ 1 ] + ".data" );
                        actors.actionCosts[ i ] = RandomUtil.partData;
                        actors.animationA[ i ] = RandomUtil.hitRects;
                        actors.altTable[ i ] = RandomUtil.bodyRects;
                        actors.animationC[ i ] = RandomUtil.partFrames;
                        actors.animationD[ i ] = RandomUtil.actions;
                        RandomUtil.clearSpritePack();
                        actors.actionSets[ i ] = BattleField.loadActionSet( actors.opcodeSeqs[ actors.roleBase[ actors.packRoles[ i ] ][ 0 ] ] );
                    }
                    actors.loadStep++;
                    // loadStep goes back to 0 once every fallback role has been handled, so the
                    // next group of repeated opcodes starts from zero.
                    if ( actors.loadStep == actors.fallbackRoles.length ) {
                        actors.loadStep = 0;
                    }
                    break;
                }
                case 37: {
                    // Works like opcode 27, but starts with restoreUnits instead of moveUnits and
                    // does not call initTurn.
                    game.actors.restoreUnits();
                    Camera camera = game.camera;
                    Fighter fighter = game.actors.mainUnits[ 0 ];
                    camera.target = fighter;
                    game.camera.snapToTarget();
                    game.battle.initLayers();
                    game.actors.clearEffects();
                    game.cancelWhiteout();
                    break;
                }
                case 38:
                    game.actors.applyPending();
                    break;
                case 39:
                    game.actors.finishSkill();
                    break;
                case 40:
                    game.actors.commitPending();
                    break;
                case 41:
                    game.actors.applySelection();
                    break;
                case 42:
                    game.battle.clearSpawns();
                    break;
                case 43:
                    game.actors.commitStates();
                    break;
                case 44:
                    game.actors.applyStates();
                    break;
                case 91:
                    game.battle.updateLayers();
                    break;
                case 92:
                    game.endTrack = 3;
                    break;
                case 93: {
                    Board battle;
                    byte track;
                    // When isGroupCleared returns true for this map, column 6 of the map rules gives
                    // the music; otherwise column 5 does.
                    if ( ( battle = game.battle ).game.actors.isGroupCleared( battle.mapNumber ) ) {
                        track = battle.mapRules[ battle.mapType ][ 6 ];
                    } else {
                        track = battle.mapRules[ battle.mapType ][ 5 ];
                    }
                    game.endTrack = track;
                    break;
                }
                case 94:
                    game.endTrack = 7;
                    break;
                case 95:
                    game.endTrack = 3;
                    break;
                case 96:
                    game.splash = null;
                    break;
                case 97:
                    game.gameState.load();
                    game.initHelp();
                    game.initAbout();
                    break;
                case 98: {
                    // The store stays open while records, tables, flags and the save slot are read
                    // in turn, and it is closed afterwards.
                    int slot = game.getSelectedIndex();
                    battleState.game.saveStores[ slot ].open();
                    battleState.loadRecords( slot );
                    battleState.loadTables( slot );
                    battleState.loadFlags( slot );
                    battleState.loadSaveSlot( slot );
                    battleState.game.saveStores[ slot ].close();
                    // Copies the saved map number into mapIndex, which opcode 4 reads to choose
                    // which map files to load.
                    battleState.game.battle.mapIndex = battleState.game.battle.mapNumber;
                    break;
                }
                case 99:
                    game.loadUiAssets();
                    break;
                case 100:
                    game.endTrack = -1;
                    break;
                default: break;
            }
            // The step count rises for every opcode, including those with no case.
            this.scriptStep++;
            // activeAnim becomes 1 as soon as the last opcode has run, and the return skips
            // garbage collection for this call.
            if ( this.scriptStep == eventScripts[ index ].length ) {
                activeAnim = 1;
                return;
            }
        } else {
            switch ( loadingKind ) {
                case 0:
                case 1:
                    // Music and the state change happen only while activeAnim reads -1; while it
                    // stays at 1 from the script's end, each call just runs garbage collection.
                    if ( activeAnim == -1 ) {
                        // Music is loaded and started before setState, and it is skipped when
                        // endTrack is negative.
                        if ( endTrack >= 0 ) {
                            loadMusic( endTrack );
                            soundPlayer.play();
                        }
                        setState( this.nextState );
                        switch ( this.nextState ) {
                            case 3:
                                this.battle.focusUnit( this.actors.mainUnits[ 0 ], 1 );
                                break;
                            case 8:
                                mode = this.battle.defaultMode;
                                this.battle.focusUnit( this.actors.mainUnits[ 0 ], 1 );
                                // On a board that is not safe, the defaultMode just set is
                                // replaced by 8.
                                if ( !this.battle.isSafe ) {
                                    mode = 8;
                                }
                                break;
                            case 12:
                                this.battle.focusUnit( this.actors.mainUnits[ 0 ], 1 );
                                break;
                            default: break;
                        }
                    }
                    break;
                case 2:
                    // Ends the script by setting the mode only, with no state change and no music.
                    mode = this.nextState;
                    break;
                default: break;
            }
            // Runs on every call that reaches the end branch, whether or not that call changed
            // anything.
            System.gc();
        }
    }

    private void loadLoadingAssets() {
        // ImageCache.init runs first, before any image loads, since this is the first loader that
        // runs.
        ImageCache.init();
        RandomUtil.loadSpritePack( "/data/loading.data" );
        loadingParts = RandomUtil.partData;
        frameRects = RandomUtil.partFrames;
        animSequences = RandomUtil.actions;
        RandomUtil.clearSpritePack();
        loadingSheets = new CachedImage[ 2 ];
        for ( int i = 0; i < loadingSheets.length; i++ ) {
            // Loads loading0.png and loading1.png into the two sprite slots, in the order of the
            // index.
            loadingSheets[ i ] = ImageCache.load( "/ui/loading" + i + ".png" );
        }
    }

    /**
     * Called by opcode 99; every drawing helper that uses enemies and uiParts needs it to have
     * run.
     */
    private void loadUiAssets() {
        RandomUtil.loadSpritePack( "/data/ui.data" );
        uiParts = RandomUtil.partData;
        uiFrames = RandomUtil.partFrames;
        uiActions = RandomUtil.actions;
        RandomUtil.clearSpritePack();
        enemies = new CachedImage[ 9 ];
        for ( int i = 0; i < enemies.length; i++ ) {
            // Loads ui0.png through ui8.png, one for each of the nine slots.
            enemies[ i ] = ImageCache.load( "/ui/ui" + i + ".png" );
        }
    }

    public final void drawUiLayer( int layer, int x, int y, int mode ) {
        // Each row of uiFrames is a flat run of four-short groups; the first and fourth values
        // fill the places drawUiSprite uses for sprite id and frame, and the middle two fill the
        // places it sets to zero.
        for ( int i4 = 0; i4 < uiFrames[ layer ].length; i4 += 4 ) {
            drawSprite( enemies, uiParts, uiFrames[ layer ][ i4 ], uiFrames[ layer ][ i4 + 1 ], uiFrames[ layer ][ i4 + 2 ], mode, uiFrames[ layer ][ i4 + 3 ], x, y );
        }
    }

    public final void drawUiSprite( int spriteId, int x, int y, int flags, int frame ) {
        // Draws one sprite from the ui set with both middle values at zero, which is a single
        // group of the kind drawUiLayer reads, given directly.
        drawSprite( enemies, uiParts, spriteId, 0, 0, flags, frame, x, y );
    }

    public final void drawSpriteFrames( CachedImage[ ] sprites, short[ ] offsets, short[ ][ ] frames, int frameIndex, int x, int y, int extra ) {
        // Uses the same four-short group layout as drawUiLayer on any sprite set, always passing
        // 20 as the mode.
        for ( int i4 = 0; i4 < frames[ frameIndex ].length; i4 += 4 ) {
            drawSprite( sprites, offsets, frames[ frameIndex ][ i4 ], frames[ frameIndex ][ i4 + 1 ], frames[ frameIndex ][ i4 + 2 ], 20, frames[ frameIndex ][ i4 + 3 ], x, y );
        }
    }
	/*
	 * A Canvas that draws digit-sprite numbers, a five-slot save list, a volume settings page and a
	 * paged text viewer, and turns key input into changes of this shared state. Settings, save-slot
	 * records and bit flags are written into RmsStore records as byte streams. The slot list and its
	 * key handler share archiveRecords and the topSlot/slotRow window. The settings page and
	 * its handler share volumes and menuIndex. The private save/load helpers expect their store to be
	 * opened already, which is why the public entry points wrap them in open() and close().
	 */
    private byte slotRow;

    // 每帧占5个short：图块索引和4个绘制参数
    public final void drawSprite(CachedImage[] sheets, short[] frames, int frame, int offsetX, int offsetY, int anchor, int flip, int x, int y) {
        // Frame n starts at short n*5; for example, frame 3 reads shorts 15..19 as sheet index,
        // clip x, clip y, clip width and clip height.
        this.elapsed = frame * 5;
        CachedImage sheet = sheets[frames[this.elapsed]];
        short clipX = frames[this.elapsed + 1];
        short clipY = frames[this.elapsed + 2];
        short clipWidth = frames[this.elapsed + 3];
        short clipHeight = frames[this.elapsed + 4];
        // The flip index picks a transform from row 1 of transformTable; for example, flip 1 gives 5.
        byte transform = this.transformTable[1][flip];
        this.cameraX = x + offsetX;
        this.cameraY = y + offsetY;
        this.drawSprite(sheet, this.cameraX, this.cameraY, anchor, transform, clipX, clipY, clipWidth, clipHeight);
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
        short[] fontData = this.digitFonts[fontIndex];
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
        short[] fontData = this.digitFonts[fontIndex];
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
        short[] baseFont = this.digitFonts[2];
        short[] signedFont = this.digitFonts[7];
        if (delta < 0) {
            delta = -delta;
            signedFont = this.digitFonts[8];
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
        this.saveStores[storeId].setRecord(recordType, data);
    }

    public final byte[] readStoreRecord(int storeId, int recordType) {
        return this.saveStores[storeId].getRecord(recordType);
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

        this.saveStores[5].open();
        int count = this.saveStores[5].getRecordCount();
        // On first run, two placeholder records are added, then the all-empty slots go to record 1
        // and the flags to record 2.
        if (count == 0) {
            byte data = 0;

            for(count = 0; count < 2; ++count) {
                this.saveStores[5].addRecord(new byte[]{data});
            }

            this.saveRecords();
            this.saveFlags();
        } else {
            byte[] data = this.readStoreRecord(5, 1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            try {
                // Reads 35 ints in row-major order, the same order saveRecords writes them: 140
                // bytes.
                for(int i = 0; i < this.archiveRecords.length; ++i) {
                    for(int j = 0; j < this.archiveRecords[i].length; ++j) {
                        this.archiveRecords[i][j] = dis.readInt();
                    }
                }

                dis.close();
                bais.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            this.loadFlags();
        }

        this.saveStores[5].close();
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
        this.saveStores[5].open();
        this.saveFlags();
        this.saveStores[5].close();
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
        this.saveStores[5].open();
        this.saveRecords();
        this.saveStores[5].close();
    }

    /**
     * Absolute slot index, 0..4: the window top plus the row inside it.
     */
    public final int getSelectedIndex() {
        return this.topSlot + this.slotRow;
    }

    public final void handleArchiveKeys() {
        // The 327712 group is checked first, so it wins over the others. It acts on the selected
        // slot, with slotMode 0 used for saving and 1 for loading.
        if (KeyState.isJustPressed(327712)) {
            switch(this.slotMode) {
                case 0:
                    if (this.paused) {
                        switch(this.confirmChoice) {
                            case 0:
                                this.paused = false;
                                this.battleState.actionPhase = 4;
                                break;
                        }
                    } else if (this.getSelectedIndex() == 4) {
                        this.paused = true;
                        this.confirmChoice = 1;
                    } else if (this.archiveRecords[this.getSelectedIndex()][0] == -1) {
                        this.battleState.actionPhase = 4;
                    } else {
                        this.paused = true;
                        this.confirmChoice = 0;
                    }
                    break;
                case 1:
                    if (!this.paused) {
                        // In load mode, an empty slot opens the empty-save message; an occupied
                        // one calls startLoading(3, 0, 9).
                        if (this.archiveRecords[this.getSelectedIndex()][0] == -1) {
                            this.paused = true;
                        } else {
                            this.startLoading(3, 0, 9);
                        }
                    }
            }
        } else if (!KeyState.isJustPressed(4100) && !KeyState.isRepeating(4100, 10)) {
            if (!KeyState.isJustPressed(8448) && !KeyState.isRepeating(8448, 10)) {
                // The 131072 key closes an open popup. With no popup, it calls setState(3) in save
                // mode or clears gameState.selectedItem in load mode.
                if (KeyState.isJustPressed(131072)) {
                    switch(this.slotMode) {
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
                // window. Past the last window (topSlot above length-2, which is 3) it wraps to
                // slot 0. For example, from slot 4 (3+1) it goes to topSlot 0 and row 0.
                if (this.slotRow <= 0) {
                    ++this.slotRow;
                } else {
                    ++this.topSlot;
                    if (this.topSlot > this.archiveRecords.length - 2) {
                        this.topSlot = 0;
                        this.slotRow = 0;
                    }
                }
            }
        } else if (!this.paused) {
            // Moves backward: first to the upper row, then by scrolling. Below 0 it wraps to
            // topSlot 3 and row 1, which is slot 4.
            if (this.slotRow > 0) {
                --this.slotRow;
            } else {
                --this.topSlot;
                if (this.topSlot < 0) {
                    this.topSlot = (byte)(this.archiveRecords.length - 2);
                    this.slotRow = 1;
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
            int y = v + this.topSlot;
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

        this.drawSelector(222, 140 + this.slotRow * 130);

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
            switch(this.slotMode) {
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
        this.currentTrack = index;
        // Any current track is stopped before its player is replaced with the MIDI resource
        // /data/<index>.m.
        String path = "/data/" + index + ".m";
        this.soundPlayer.stop();
        try {
            this.soundPlayer.player = Manager.createPlayer(this.soundPlayer.getClass().getResourceAsStream(path), "audio/midi");
            // Realize and prefetch are skipped when the player is CLOSED. The
            // volume is applied either way. A failure is only printed.
            if (this.soundPlayer.player != null && this.soundPlayer.player.getState() != Player.CLOSED) {
                this.soundPlayer.player.realize();
                this.soundPlayer.player.prefetch();
            }
            this.soundPlayer.applyVolume();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadHint(int index) {
        // The hint is wrapped to width 220 only when the page changes, so drawMenu can call this
        // every frame.
        if (loadedHint != index) {
            hintLines = wrapText(settingDescriptions[index], 220, 1);
            loadedHint = index;
        }
    }

    public final void handleMenuKeys() {
        // Input in the 327712 group does nothing on the settings page.
        if (!KeyState.isJustPressed(327712)) {
            if (!KeyState.isJustPressed(4100) && !KeyState.isRepeating(4100, 10)) {
                if (!KeyState.isJustPressed(8448) && !KeyState.isRepeating(8448, 10)) {
                    if (KeyState.isJustPressed(16400) || KeyState.isRepeating(16400, 10)) {
                        // Lowers the selected entry by 10 and clamps it at 0. For entry 0, the new
                        // level goes to the sound player, and the current track is reloaded and
                        // played so the change can be heard.
                        this.volumes[this.menuIndex] -= 10;
                        this.volumes[this.menuIndex] = this.volumes[this.menuIndex] < 0 ? 0 : this.volumes[this.menuIndex];
                        switch(this.menuIndex) {
                            case 0:
                                this.soundPlayer.volume = this.volumes[this.menuIndex];
                                this.loadMusic(this.currentTrack);
                                this.soundPlayer.applyVolume();
                                this.soundPlayer.play();
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                        }
                    } else if (KeyState.isJustPressed(32832) || KeyState.isRepeating(32832, 10)) {
                        // Raises by 10 before clamping; the byte cannot overflow, since 100+10 =
                        // 110. Entry 0 is capped at 100 and applied to the track at once; entries
                        // 1..4 are capped at 90.
                        this.volumes[this.menuIndex] += 10;
                        switch(this.menuIndex) {
                            case 0:
                                this.volumes[this.menuIndex] = this.volumes[this.menuIndex] > 100 ? 100 : this.volumes[this.menuIndex];
                                this.soundPlayer.volume = this.volumes[this.menuIndex];
                                this.loadMusic(this.currentTrack);
                                this.soundPlayer.applyVolume();
                                this.soundPlayer.play();
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                this.volumes[this.menuIndex] = this.volumes[this.menuIndex] > 90 ? 90 : this.volumes[this.menuIndex];
                        }
                    } else if (KeyState.isJustPressed(131072)) {
                        // The 131072 key saves volumes to record 1 of the main store and then
                        // leaves the page according to mode: mode 1 clears gameState.selectedItem
                        // and mode 7 clears battleState.subScreen.
                        this.currentSprite.open();
                        this.writeMainRecord(this.volumes, 1);
                        this.currentSprite.close();
                        switch(this.mode) {
                            case 1:
                                this.gameState.selectedItem = 0;
                                break;
                            case 7:
                                this.battleState.subScreen = 0;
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
        this.loadHint(this.menuIndex);
        this.drawTextLines(this.hintLines, 10, 260, 20, 0, this.hintLines.length, 16777215, this.palette);
        this.drawHelp();
    }

    /**
     * When the canvas is hidden, the current mode is saved in pausedMode and the mode becomes 10,
     * with sound stopped and keys released. Mode 5 is never replaced. Once the mode is 10, pausePending
     * stays false and a repeated hide changes nothing.
     */
    protected final void hideNotify() {
        KeyState.clearCurrent();
        if (this.mode != 10) {
            this.pausePending = true;
        }

        if (this.pausePending && this.mode != 5) {
            this.pausePending = false;
            this.pausedMode = this.mode;
            this.mode = 10;
            this.soundPlayer.stop();
            KeyState.releaseAll();
        }

    }

    public final void handlePageKeys() {
        if (!KeyState.isJustPressed(4100) && !KeyState.isRepeating(4100, 10)) {
            if (!KeyState.isJustPressed(8448) && !KeyState.isRepeating(8448, 10)) {
                if (!KeyState.isJustPressed(16400) && !KeyState.isRepeating(16400, 10)) {
                    if (!KeyState.isJustPressed(32832) && !KeyState.isRepeating(32832, 10)) {
                        if (KeyState.isJustPressed(131072)) {
                            switch(this.mode) {
                                case 1:
                                    this.gameState.selectedItem = 0;
                                    break;
                                case 7:
                                    this.battleState.subScreen = 0;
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
	/*
	 * Draws the battle and map scene each frame, along with full-screen fades, a white flash, scene
	 * transitions, cursor arrows and paged help and about text, and loads the sprite and frame tables
	 * these need. render is the per-frame entry point. It interleaves background layers, objects and
	 * actors by depth, then draws overlays, notices and the flash, and finally calls battle.tick().
	 * startTransition arms a fade that updateTransition advances and drawTransition paints; the two
	 * share colorBuffer, transitionPhase and fadeStep, and the scene change happens while the screen is fully
	 * covered. Text pages keep their state in dialogLines, columns (page) and frameIndex (first
	 * visible line).
	 */
    short[] effectParts;
    short[][] itemIconRects;
    private int lastSelected = -1;
    int selectedRow;
    short[][] stateActions;
    short[][] batteryFrames;
    private int fadeStep;
    private byte subIndex;
    int selectedColumn;
    private byte pageIndex;
    byte secondaryColumns;
    private byte slotIndex;
    private byte subState;

    /**
     * Builds the three help pages. Each body string is wrapped to 220 pixels into one entry of
     * dialogLines, so page i has title titles[i] and body lines dialogLines[i].
     */
    public final void initHelp() {
        String[] titles = {"游戏操作", "掉落列表", "其他"};
        String[] bodies = {"$9上，下，左，右键移动。|中心键攻击、对话、确定。|1、2、3、4图标发动快捷键技能。|5图标发动阵法，6图标发动召唤兽。", "$9玄铁：修仙台、剑冢、仙界天空、玄女门、魔皇殿、蛮荒森林、魔皇殿、天君殿。|九天寒铁：云霜岛、云霜岛天空、异兽森林、熔岩之地、烈焰之地、魔界之门、魔皇殿、天君殿。|恒金土：魔界天空、魔界、魔皇殿、天君殿长廊、天君殿。|魔龙骨：魔皇殿、天君殿。|天极石：魔姬、饕餮、灭世、天君殿凤凰、太上天君。|女娲碎石：灭世、太上天君。", "$9控制人族战斗将获得灵气。|控制仙族战斗将获得仙气。|控制魔族战斗将获得魔气。武器、防具、饰品强化后能力将大幅度提高。"};
        dialogLines = new String[bodies.length][];

        for (int i = 0; i < bodies.length; ++i) {
            dialogLines[i] = wrapText(bodies[i], 220, 0);
        }

        // Reset to the first page, scrolled to its top line, so drawPage never starts with an
        // index left over from a longer text set.
        options = titles;
        columns = 0;
        frameIndex = 0;
    }

    /**
     * Draws the current page: a cleared background, a centred title, and up to 11 wrapped lines
     * starting at frameIndex. Arrows appear only where paging or scrolling is possible.
     */
    public final void drawPage() {

        drawMainTitle();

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
     * Cancels the white flash counted by whiteoutFrame so render goes back to drawing the full scene.
     */
    private void cancelWhiteout() {
        whiteoutActive = false;
        whiteoutFrame = 0;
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
                            graphics.drawRGB(colorBuffer, 0, 240, 0, i1, 240, 1, true);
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
        if (whiteoutActive) {
            fillRect(16777215, 0, 0, 240, 320);
            ++whiteoutFrame;
            if (whiteoutFrame == 10) {
                whiteoutActive = false;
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
                graphics.translate(-(camera = this.camera).screenX, -(camera1 = this.camera).screenY);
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
                graphics.translate((camera = this.camera).screenX, (camera1 = this.camera).screenY);
            } else {
                graphics.translate(-(camera = this.camera).screenX, -(camera1 = this.camera).screenY);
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
                graphics.translate((camera = this.camera).screenX, (camera1 = this.camera).screenY);
            }
        } else {
            // The full scene interleaves drawLayer(n) with the objects and actors at the same
            // level, so each background layer sits behind the sprites that stand on it.
            if (battle.running) {
                battle.beginDraw();
                // The camera position is saved before halving and restored afterwards. Without the
                // restore, every later layer and the next frame would use the halved scroll.
                savedScreenX = (camera = this.camera).screenX;
                savedScreenY = (camera1 = this.camera).screenY;
                // the background layer scrolls at half speed
                this.camera.screenX /= 2;
                this.camera.screenY /= 2;
                graphics.translate(-(camera = this.camera).screenX, -(camera1 = this.camera).screenY);
                battle.drawLayer(0);
                graphics.translate((camera = this.camera).screenX, (camera1 = this.camera).screenY);
                this.camera.screenX = savedScreenX;
                this.camera.screenY = savedScreenY;
                graphics.translate(-(camera = this.camera).screenX, -(camera1 = this.camera).screenY);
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
                savedScreenX = (camera = this.camera).screenX;
                savedScreenY = (camera1 = this.camera).screenY;
                // the background layer scrolls at half speed
                this.camera.screenX /= 2;
                this.camera.screenY /= 2;
                graphics.translate(-(camera = this.camera).screenX, -(camera1 = this.camera).screenY);
                battle.drawLayer(0);
                graphics.translate((camera = this.camera).screenX, (camera1 = this.camera).screenY);
                this.camera.screenX = savedScreenX;
                this.camera.screenY = savedScreenY;
                graphics.translate(-(camera = this.camera).screenX, -(camera1 = this.camera).screenY);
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
                if (!battleState.canvas.battle.finished) {
                    for (byte slot = 0; slot < battleState.activeStates.length; ++slot) {
                        switch (battleState.activeStates[slot]) {
                            case 0:
                                if (battleState.activeTaskData[slot][0] == battleState.game.battle.mapNumber) {
                                    battleState.drawSlot(battleState.game.actors.enemies[battleState.activeTaskData[slot][1]], 2);
                                }
                                break;
                            case 1:
                                if (battleState.activeTaskData[slot][2] == battleState.game.battle.mapNumber) {
                                    battleState.drawSlot(battleState.game.actors.enemies[battleState.activeTaskData[slot][3]], 3);
                                }
                                break;
                            case 2:
                                if (battleState.activeTaskData[slot][2] == battleState.game.battle.mapNumber) {
                                    battleState.drawSlot(battleState.game.actors.enemies[battleState.activeTaskData[slot][3]], 4);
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
            battleState.drawScene();
            graphics.translate((camera = this.camera).screenX, (camera1 = this.camera).screenY);
        }

        // The overlay stays visible after the battle finishes only while battle.locked is set.
        if (!battle.finished || battle.locked) {
            battleState.drawOverlay();
        }

        if (battle.finished) {
            // When the battle has finished, a translucent band covers the top 30 pixels of the
            // screen.
            fillRgbBlock(-1442840576, 0, 0, 240, 30);
        }

        // The white flash is drawn after everything else so it covers the whole frame, including
        // the overlays.
        updateEffect(0);
        battleState.drawNotices();
        BattleState state;
        // hoverState works as a frame countdown: the caption shows at (5, 65) until it reaches
        // zero.
        if ((state = battleState).hoverState > 0) {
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
        transitionType = type;
        transitionStep = step;
        transitionParam = param;
        fadeStep = 0;
        transitionPhase = 0;
        switch (transitionType) {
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
        int i2;
        if (canEnter && mode != 5) {
            switch (transitionType) {
                case 0:
                    switch (transitionPhase) {
                        case 0:
                            // fade to black over seven steps
                            i2 = colorBuffer[0] + 570425344;

                            for (int i3 = 0; i3 < colorBuffer.length; ++i3) {
                                colorBuffer[i3] = i2;
                            }

                            ++fadeStep;
                            if (fadeStep == 7) {
                                fadeStep = 0;
                                transitionPhase = 2;
                            }
                            break;
                        case 1:
                            // fade back in over seven steps
                            i2 = colorBuffer[0] - 570425344;

                            for (int i3 = 0; i3 < colorBuffer.length; ++i3) {
                                colorBuffer[i3] = i2;
                            }

                            ++fadeStep;
                            if (fadeStep == 7) {
                                canEnter = false;
                            }
                            break;
                        // Phase 2 runs exactly once while the screen is covered. It performs the
                        // scene change picked by step and param, then moves to phase 1 to fade
                        // back in.
                        case 2:
                            switch (transitionStep) {
                                case 3:
                                    switch (transitionParam) {
                                        case 0:
                                            battle.prepare();
                                            startLoading(3, 0, 4);
                                            break;
                                        case 1:
                                            // Param 1 reinitialises the battle field in place
                                            // rather than changing scene. It rebuilds the draw
                                            // queue, resets pending team-1 units, summons and
                                            // every object's counter, then sets up buildings,
                                            // units and the camera.
                                            battle.prepare();
                                            battle.select(battle.mapIndex);
                                            battle.finish();
                                            actors.selectRow(battle.mapNumber);
                                            camera.initialize(0, 0, 240, 290, battle.mapWidth, battle.mapHeight);

                                            actors.drawQueue.removeAllElements();
                                            int unitIndex;
                                            for (unitIndex = 0; unitIndex < actors.enemies.length; ++unitIndex) {
                                                if (actors.enemies[unitIndex].playMode == 1 && actors.enemies[unitIndex].team == 1) {
                                                    actors.enemies[unitIndex].selectMove((byte) 0);
                                                }
                                            }

                                            for (unitIndex = 0; unitIndex < actors.reserveUnits.length; ++unitIndex) {
                                                if (actors.reserveUnits[unitIndex].playMode == 1) {
                                                    actors.reserveUnits[unitIndex].selectMove((byte) 0);
                                                }
                                            }

                                            for (unitIndex = 0; unitIndex < actors.props.length; ++unitIndex) {
                                                actors.props[unitIndex].resetState((byte) 0, (byte) 0, (byte) 0);
                                            }

                                            for (unitIndex = 0; unitIndex < actors.buildings.length; ++unitIndex) {
                                                actors.buildings[unitIndex].resetState((byte) 0, (byte) 0, (byte) 0);
                                            }

                                            for (unitIndex = 0; unitIndex < actors.decorations.length; ++unitIndex) {
                                                actors.decorations[unitIndex].resetState((byte) 0, (byte) 0, (byte) 0);
                                            }

                                            for (unitIndex = 0; unitIndex < actors.markers.length; ++unitIndex) {
                                                actors.markers[unitIndex].resetState((byte) 0, (byte) 0, (byte) 0);
                                            }

                                            actors.clearEffects();
                                            actors.initBuildings();
                                            actors.initUnits();
                                            actors.moveUnits();
                                            // The camera snaps to its target here so the fade-in
                                            // does not show it scrolling from its old position.
                                            camera.snapToTarget();
                                            actors.initTurn();
                                            actors.clearEffects();
                                            // A leftover white flash would otherwise hide the
                                            // freshly rebuilt field.
                                            cancelWhiteout();
                                            battleState.updateProgress(3, (short) 0, battle.mapNumber, -1);
                                            battle.focusUnit(actors.mainUnits[0], 1);
                                            break;
                                        case 2:
                                            battle.prepare();
                                            startLoading(3, 0, 7);
                                            break;
                                        case 3:
                                            battle.prepare();
                                            startLoading(3, 0, 8);
                                            break;
                                        case 4:
                                            battle.prepare();
                                            startLoading(8, 0, 6);
                                            break;
                                        case 5:
                                            battle.prepare();
                                            break;
                                        case 6:
                                            startLoading(1, 0, 10);
                                    }
                                    break;
                                case 12:
                                    battle.prepare();
                                    switch (transitionParam) {
                                        case 0:
                                            switch (mode) {
                                                case 3:
                                                    startLoading(12, 0, 5);
                                                default:
                                            }
                                        default:
                                    }
                                default:
                            }

                            transitionPhase = 1;
                    }
                    break;
                // Type 1 has no gradual fade: phase 0 moves straight to the scene action and phase
                // 1 ends the transition. Each step uses one call.
                case 1:
                    switch (transitionPhase) {
                        case 0:
                            transitionPhase = 2;
                            return;
                        case 1:
                            canEnter = false;
                            return;
                        case 2:
                            battle.prepare();
                            transitionPhase = 1;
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
            switch (transitionType) {
                case 0:
                    switch (transitionPhase) {
                        case 0:
                        case 1:
                            for (int i1 = 0; i1 < 320; ++i1) {
                                graphics.drawRGB(colorBuffer, 0, 240, 0, i1, 240, 1, true);
                            }
                            break;
                        case 2:
                            fillRect(0, 0, 0, 240, 320);
                    }
                    break;
                case 1:
                    switch (transitionPhase) {
                        case 0:
                        case 1:
                        case 2:
                            for (int i1 = 0; i1 < 320; ++i1) {
                                graphics.drawRGB(colorBuffer, 0, 240, 0, i1, 240, 1, true);
                            }
                    }
                default:
            }
        }

    }

    /**
     * Loads the effect tables from /data/effect.data and the ten role sprites /role/89.png to
     * /role/98.png. The table references are taken from RandomUtil between loadSpritePack and
     * clearSpritePack.
     */
    private void loadEffects() {
        RandomUtil.loadSpritePack("/data/effect.data");
        effectParts = RandomUtil.partData;
        effectFrames = RandomUtil.partFrames;
        effectActions = RandomUtil.actions;
        RandomUtil.clearSpritePack();
        effectSheets = new CachedImage[10];

        for (int i = 0; i < effectSheets.length; ++i) {
            effectSheets[i] = ImageCache.load("/role/" + (i + 89) + ".png");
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
        RandomUtil.loadSpritePack("/data/popnum.data");
        popNumParts = RandomUtil.partData;
        RandomUtil.clearSpritePack();
        popNumSprites = new CachedImage[2];

        for (int i = 0; i < popNumSprites.length; ++i) {
            popNumSprites[i] = ImageCache.load("/ui/popnum" + i + ".png");
        }

        RandomUtil.loadSpritePack("/data/state.data");
        stateParts = RandomUtil.partData;
        stateFrames = RandomUtil.partFrames;
        stateActions = RandomUtil.actions;
        RandomUtil.loadSpritePack("/data/batternum.data");
        batteryParts = RandomUtil.partData;
        batteryFrames = RandomUtil.partFrames;
        batteryActions = RandomUtil.actions;
        RandomUtil.clearSpritePack();
        stateSprites = new CachedImage[1];
        stateSprites[0] = ImageCache.load("/role/state.png");
        batterySprites = new CachedImage[1];
        batterySprites[0] = ImageCache.load("/ui/batternum.png");
    }

    /**
     * Loads item-icon tables, including their modules, with sheets /role/icon0.png to
     * /role/icon6.png, then the mission-icon table and its single sheet.
     */
    private void loadItems() {
        RandomUtil.loadSpritePack("/data/itemicon.data");
        itemIconParts = RandomUtil.partData;
        itemIconRects = RandomUtil.hitRects;
        itemIconFrames = RandomUtil.partFrames;
        itemIconActions = RandomUtil.actions;
        RandomUtil.clearSpritePack();
        itemIconSprites = new CachedImage[7];

        for (int i = 0; i < itemIconSprites.length; ++i) {
            itemIconSprites[i] = ImageCache.load("/role/icon" + i + ".png");
        }

        RandomUtil.loadSpritePack("/data/missionicon.data");
        missionIconParts = RandomUtil.partData;
        missionIconFrames = RandomUtil.partFrames;
        RandomUtil.clearSpritePack();
        missionIconSprites = new CachedImage[1];
        missionIconSprites[0] = ImageCache.load("/ui/missionicon.png");
    }
	/*
	 * Renders a bitmap font and turns touch input into key states. wrapText splits strings into lines
	 * by a fixed 6- or 12-pixel width per character and carries inline '$'-digit palette codes. The
	 * draw methods then set a 14-colour vertical gradient with buildPalette and unpack each glyph from
	 * fontData through drawGradientGlyph. The palette, glyph tables and pixel buffers are shared, so a
	 * palette set by one call persists into the next. Presses are matched against KeyState.regions and
	 * filtered by mode before KeyState.holdKey, and in mode 1 a missed press starts a swipe that
	 * pointerDragged converts into held keys.
	 */
    /**
     * Role images per door set: doorSheets[i][j] is loaded from image number doorImageIds[i][j].
     */
    CachedImage[][] doorSheets;
    /**
     * These five arrays are indexed by door set i (0 or 1) and hold what RandomUtil exposed after
     * loading /data/door<i>.data.
     */
    short[][] doorParts;
    /**
     * Pixel buffer for one wide glyph, 12 by 12 = 144.
     */
    private int[] wideGlyphPixels = new int[144];
    /**
     * Set on every press and cleared when the press lands in a region, so after the loop it tells
     * whether the press missed them all.
     */
    private boolean pressMissed;
    /**
     * Enables swipe tracking in pointerDragged; only a missed press in mode 1 sets it.
     */
    private boolean swipeActive;
    /**
     * Anchor of the current swipe. It moves each time a swipe step fires and is reset to 0 on
     * release.
     */
    private int lastX;
    private int lastY;

    /**
     * Loads both door sets. RandomUtil's static fields must be read after loadSpritePack and before
     * clearSpritePack, because the same statics are reused for the next file in the loop.
     */
    private void loadDoors() {
        this.doorSheets = new CachedImage[2][];
        this.doorParts = new short[2][];
        this.doorLayer1 = new short[2][][];
        this.animationTable = new short[2][][];
        this.doorFrames = new short[2][][];
        this.doorActions = new short[2][][];

        for (int i = 0; i < 2; i++) {
            // Builds /data/door0.data on the first pass and /data/door1.data on the second.
            RandomUtil.loadSpritePack(new StringBuffer().append("/data/door").append(i).append(".data").toString());
            this.doorParts[i] = RandomUtil.partData;
            this.doorLayer1[i] = RandomUtil.hitRects;
            this.animationTable[i] = RandomUtil.bodyRects;
            this.doorFrames[i] = RandomUtil.partFrames;
            this.doorActions[i] = RandomUtil.actions;
            RandomUtil.clearSpritePack();
            this.doorSheets[i] = new CachedImage[this.doorImageIds[i].length];

            for (int j = 0; j < this.doorSheets[i].length; j++) {
                this.doorSheets[i][j] = ImageCache.load(new StringBuffer().append("/role/").append(this.doorImageIds[i][j]).append(".png").toString());
            }
        }
    }

    // Unpacks a 12-row 1-bit glyph bitmap into ARGB pixels, shading each row from the palette, and draws it.
    private void drawGradientGlyph(byte[] data, int index, int spare, int x, int y, int flag, int color) {
        int offset;
        int bytesPerRow;
        int[] buffer;
        int pixelWidth;

        // Narrow glyphs (flag 0) start at index*12, while wide ones skip all narrowGlyphCodes.length narrow
        // glyphs first. With 40 narrow glyphs, wide glyph 3 starts at 40*12 + 3*24 = 552.
        if (flag == 0) {
            offset = index * 12;
            bytesPerRow = 1;
            buffer = this.narrowGlyphPixels;
            pixelWidth = 6;
        } else {
            offset = this.narrowGlyphCodes.length * 12 + index * 24;
            bytesPerRow = 2;
            buffer = this.wideGlyphPixels;
            pixelWidth = 12;
        }

        for (int row = 0; row < 12; row++) {
            // Each row gets its own gradient colour. ORing color in supplies the alpha, and
            // -16777216 makes the row opaque.
            int rowColor = color | this.gradient[row];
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
                        // Clear pixels get alpha 0, so the RGB image drawn with alpha leaves the
                        // background showing.
                        buffer[pos] = 0;
                    }

                    count++;
                }
            }
        }

        // Every glyph of the same width reuses this buffer, which is why the loop rewrites all of
        // its pixels each time.
        this.graphics.drawImage(Image.createRGBImage(buffer, pixelWidth, 12, true), x, y, 20);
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
            buffer = this.narrowGlyphPixels;
            pixelWidth = 6;
        } else {
            offset = this.narrowGlyphCodes.length * 12 + index * 24;
            bytesPerRow = 2;
            buffer = this.wideGlyphPixels;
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

        this.graphics.drawImage(Image.createRGBImage(buffer, pixelWidth, 12, true), x, y, 20);
    }

    // Binary search of a sorted character table; -1 if the character is absent.
    private static int findGlyphIndex(char c, int[] table) {
        // Requires a non-empty table sorted in ascending order. Example with table {32, 65, 66}
        // and c 66: mid 1 holds 65, so low becomes 2, mid becomes 2, and 2 is returned.
        int low = 0;
        int high = table.length - 1;
        int mid = high >> 1;

        while (table[mid] != c && low < high) {
            if (c < table[mid]) {
                high = mid;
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
            e.printStackTrace();
        }

        return screen;
    }

    /**
     * Fills gradient with 14 steps from to (index 0) to from (index 13), interpolating each
     * channel separately and masking it back to its byte.
     */
    public final void buildPalette(int from, int to) {
        for (int index = 0; index < this.gradient.length; index++) {
            // The sum is masked because + binds tighter than &. Going from 0xFFFFFF to 0, red at
            // index 1 is 16711680/13 = 1285513, masked to 0x130000. Negative differences truncate
            // toward zero and stay between the two channel values.
            int red = index * ((from & 16711680) - (to & 16711680)) / 13 + to & 16711680;
            int green = index * ((from & 65280) - (to & 65280)) / 13 + to & 65280;
            int blue = index * ((from & 255) - (to & 255)) / 13 + to & 255;
            this.gradient[index] = red | green | blue;
        }
    }

    // '|' forces a line break; '$' plus one digit selects a palette and takes no width.
    public final String[] wrapText(String text, int maxWidth, int prefixFlag) {
        // Returns lines no wider than maxWidth, counting 6 pixels per character below 128 and 12
        // otherwise; '$' and its digit cost nothing. With prefixFlag 0 every line starts with a
        // palette code, so it renders in the right colours when drawn alone.
        Vector vector = new Vector();
        // Palette digit in force at the start of the next line; it stays '0' until a code is seen.
        char colorChar = '0';
        int start = 0;
        // pos is pre-incremented, so it starts one before the first character.
        int pos = -1;
        int width = 0;

        while (start < text.length()) {
            pos++;
            if (pos <= text.length() - 1) {
                char charAt;
                if ((charAt = text.charAt(pos)) == '|') {
                    String part = text.substring(start, pos);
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
                        String part = text.substring(start, pos);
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
                String part = text.substring(start);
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
        // already starts with '$' keeps its own code; an empty line (from "||") gets the code alone.
        if (prefixFlag == 0 && (line.length() == 0 || line.charAt(0) != '$')) {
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
        if ((align & Graphics.HCENTER) != 0) {
            x -= measureText(text) >> 1;
        }

        if ((align & Graphics.RIGHT) != 0) {
            x -= measureText(text);
        }

        if ((align & Graphics.BOTTOM) != 0) {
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
                if ((glyph = findGlyphIndex(charAt, this.narrowGlyphCodes)) != -1) {
                    this.drawGradientGlyph(this.fontData, glyph, 12, x, y, 0, -16777216);
                    x += 6;
                }
            } else {
                int glyph;
                if ((glyph = findGlyphIndex(charAt, this.wideGlyphCodes)) != -1) {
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
        if ((align & Graphics.HCENTER) != 0) {
            x -= measureText(text) >> 1;
        }

        if ((align & Graphics.RIGHT) != 0) {
            x -= measureText(text);
        }

        if ((align & Graphics.BOTTOM) != 0) {
            y -= 12;
        }

        this.buildPalette(palettes[0][paletteIndex], palettes[1][paletteIndex]);

        for (int k = 0; k < text.length(); k++) {
            char charAt;
            if ((charAt = text.charAt(k)) < 128) {
                int glyph;
                if ((glyph = findGlyphIndex(charAt, this.narrowGlyphCodes)) != -1) {
                    this.drawGradientGlyph(this.fontData, glyph, 12, x, y, 0, -16777216);
                    x += 6;
                }
            } else {
                int glyph;
                if ((glyph = findGlyphIndex(charAt, this.wideGlyphCodes)) != -1) {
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
        if ((align & Graphics.HCENTER) != 0) {
            x -= measureText(text) >> 1;
        }

        if ((align & Graphics.RIGHT) != 0) {
            x -= measureText(text);
        }

        if ((align & Graphics.BOTTOM) != 0) {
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
                    if ((glyph = findGlyphIndex(charAt, this.narrowGlyphCodes)) != -1) {
                        this.drawGradientGlyph(this.fontData, glyph, 12, x, y, 0, color);
                        x += 6;
                    }
                } else {
                    int glyph;
                    if ((glyph = findGlyphIndex(charAt, this.wideGlyphCodes)) != -1) {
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
        this.buildPalette(color, color);

        for (int row = 0; row < count; row++) {
            int idx;
            if ((idx = row + first) >= 0 && idx < lines.length) {
                this.drawTextScripted(lines[idx], x, startY + row * 14, align, palettes, 0, -1, -16777216);
            }
        }
    }

    public final void drawTextOutlinedLines(String[] lines, int spare1, int startY, int spare2, int spare3, int count, int spare4, int[][] palettes, int lastColor) {
        // Starts with a flat white palette until a line's code changes it. Each of the first count
        // lines is centred on x 120, since anchor 17 includes the centre bit 1. Row count-1 is
        // ORed with lastColor instead of plain opaque.
        this.buildPalette(16777215, 16777215);

        for (int row = 0; row < count; row++) {
            if (row >= 0 && row < lines.length) {
                String line = lines[row];
                int lineY = startY + row * 14;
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

        for (int row = 0; row < count; row++) {
            if (row >= 0 && row < lines.length) {
                String line = lines[row];
                int lineX = x - row * 14;
                int lineY = startY;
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
                            if ((glyph = findGlyphIndex(charAt, this.narrowGlyphCodes)) != -1) {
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
                            if ((glyph = findGlyphIndex(charAt, this.wideGlyphCodes)) != -1) {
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
        this.pressMissed = true;
        // Ends any earlier swipe; only a miss in mode 1 turns tracking back on.
        this.swipeActive = false;

        for (int i = 0; i < KeyState.regions[this.touchRegionSet].length; i++) {
            int[] rect = KeyState.regions[this.touchRegionSet][i];
            if ((x >= rect[0] && x <= rect[0] + rect[2] && y >= rect[1] && y <= rect[1] + rect[3] ? 1 : 0) != 0) {
                switch (this.mode) {
                    case 1:
                        if (((KeyState.regions[this.touchRegionSet][i][4] == 262176 ? 1 : 0) | (KeyState.regions[this.touchRegionSet][i][4] == 16400 ? 1 : 0) | (KeyState.regions[this.touchRegionSet][i][4] == 32832 ? 1 : 0)
                                | (KeyState.regions[this.touchRegionSet][i][4] == 65536 ? 1 : 0) | (KeyState.regions[this.touchRegionSet][i][4] == 131072 ? 1 : 0)) != 0) {
                            KeyState.holdKey(KeyState.regions[this.touchRegionSet][i][4]);
                        }
                        break;
                    case 3:
                        if (((KeyState.regions[this.touchRegionSet][i][4] == 2 ? 1 : 0) | (KeyState.regions[this.touchRegionSet][i][4] == 8 ? 1 : 0) | (KeyState.regions[this.touchRegionSet][i][4] == 128 ? 1 : 0) | (KeyState.regions[this.touchRegionSet][i][4] == 65536 ? 1 : 0)
                                | (KeyState.regions[this.touchRegionSet][i][4] == 131072 ? 1 : 0) | (KeyState.regions[this.touchRegionSet][i][4] == 512 ? 1 : 0) | (KeyState.regions[this.touchRegionSet][i][4] == 2048 ? 1 : 0)
                                | (KeyState.regions[this.touchRegionSet][i][4] == 1024 ? 1 : 0) | (KeyState.regions[this.touchRegionSet][i][4] == 32 ? 1 : 0)) != 0) {
                            KeyState.holdKey(KeyState.regions[this.touchRegionSet][i][4]);
                        }
                        break;
                    case 6:
                        if (KeyState.regions[this.touchRegionSet][i][4] == 32) {
                            KeyState.holdKey(KeyState.regions[this.touchRegionSet][i][4]);
                        }
                        break;
                    case 7:
                        if (((KeyState.regions[this.touchRegionSet][i][4] == 65536 ? 1 : 0) | (KeyState.regions[this.touchRegionSet][i][4] == 131072 ? 1 : 0) | (KeyState.regions[this.touchRegionSet][i][4] == 32 ? 1 : 0) | (KeyState.regions[this.touchRegionSet][i][4] == 1 ? 1 : 0)) != 0) {
                            KeyState.holdKey(KeyState.regions[this.touchRegionSet][i][4]);
                        }
                        break;
                    case 8:
                        if (KeyState.regions[this.touchRegionSet][i][4] == 1) {
                            KeyState.holdKey(KeyState.regions[this.touchRegionSet][i][4]);
                        }
                        break;
                    case 9:
                        if (((KeyState.regions[this.touchRegionSet][i][4] == 65536 ? 1 : 0) | (KeyState.regions[this.touchRegionSet][i][4] == 131072 ? 1 : 0)) != 0) {
                            KeyState.holdKey(KeyState.regions[this.touchRegionSet][i][4]);
                        }
                        break;
                    case 10:
                        if (((KeyState.regions[this.touchRegionSet][i][4] == 65536 ? 1 : 0) | (KeyState.regions[this.touchRegionSet][i][4] == 131072 ? 1 : 0)) != 0) {
                            KeyState.holdKey(KeyState.regions[this.touchRegionSet][i][4]);
                        }
                        break;
                    case 11:
                        if (KeyState.regions[this.touchRegionSet][i][4] == 1) {
                            KeyState.holdKey(KeyState.regions[this.touchRegionSet][i][4]);
                        }
                        break;
                    case 12:
                        KeyState.holdKey(KeyState.regions[this.touchRegionSet][i][4]);
                        break;
                    case 17:
                        if (((KeyState.regions[this.touchRegionSet][i][4] == 65536 ? 1 : 0) | (KeyState.regions[this.touchRegionSet][i][4] == 131072 ? 1 : 0)) != 0) {
                            KeyState.holdKey(KeyState.regions[this.touchRegionSet][i][4]);
                        }
                }

                // A hit clears pressMissed even when the mode rejected the key, so the press doesn't
                // count as a miss.
                this.pressMissed = false;
            }
        }

        // A press outside every touch region starts a swipe gesture.
        if (this.pressMissed) {
            switch (this.mode) {
                case 1:
                    this.lastX = x;
                    this.lastY = y;
                    this.swipeActive = true;
            }
        }
    }

    protected final void pointerReleased(int x, int y) {
        // Passes the release point and current region set to KeyState.releaseAt, then clears the
        // press flag and swipe anchor; swipeActive is left for the next press to reset.
        KeyState.releaseAt(x, y, this.touchRegionSet);
        this.pressMissed = false;
        this.lastX = 0;
        this.lastY = 0;
    }

    // Turns a swipe of more than 10 pixels into a directional key press.
    protected final void pointerDragged(int x, int y) {
        // Example: with the anchor at (100, 100), a drag to (115, 103) gives absDx 15, which
        // exceeds both 10 and absDy; dx is positive, so 16400 is released and 32832 is held.
        if (this.swipeActive) {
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
