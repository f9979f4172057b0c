/*
 * A full-screen MIDP canvas that also runs its own thread, holding the game's shared state: record
 * stores, settings, sound and text rendering helpers, sprite sets, map and battle data, menu
 * cursors and dialog state. The constructor builds these helpers in a fixed order, loads the
 * 12-pixel font tables, and starts a thread that executes run() on this object. Both the
 * platform's event thread and that worker thread can reach these fields. Construction order
 * matters because later steps read what earlier steps set up, such as the font tables.
 */
package src;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas callbacks arrive on the platform event thread, while the thread started in the
 * constructor runs run() on this same instance, so any field here can be touched from both.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public unnamed.Dialog dialog;
	GameMidlet midlet;
	private GameState gameState;
	/**
	 * Six stores named with the "xxhjl" prefix plus 0 to 5; all six exist before loadRecords is
	 * called.
	 */
	RmsStore sprites[];
	/**
	 * A separate store with the "system" suffix, created after loadRecords and just before
	 * loadSettings.
	 */
	RmsStore ps;
	ArchiveData archive;
	private SoundPlayer soundPlayer;
	Camera camera;
	private Renderer dialogBox;
	Board battle;
	BattleField actors;
	BattleState battle2;
	/**
	 * Set true only at the end of the constructor, immediately before the worker thread starts, so
	 * it already holds true when run() begins.
	 */
	boolean running;
	private long frameStart;
	private long lastTime;
	byte mode;
	byte animIndex;
	byte menuColumn;
	private byte keyCode;
	int colorBuffer[];
	Graphics graphics;
	/**
	 * Two rows of ten colour ints that differ only in their first two entries; from index 2 onward
	 * both rows hold the same values.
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
	int frameCount;

	/**
	 * Each row is a permutation of 0 to 7, so indexing through either row visits all eight slots
	 * exactly once, only in a different sequence.
	 */
	final byte drawOrder[][] = {

			{ 2, 3, 0, 1, 5, 4, 7, 6 },

			{ 0, 5, 3, 6, 2, 4, 1, 7 } };

	int cameraX, cameraY;

	int selected, cursor;
	/**
	 * Eleven rows of byte codes with differing lengths; rows 2 and 3 hold only two codes each, so
	 * any index into a row must stay below that row's own length.
	 */
	private byte actionMap[][] = {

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

	private byte counter, index, cursorX, cursorY;
	private Sprite actors2[];
	private short actorHp[];
	private short actionSprites[][];
	private short frameIndices[][];
	private String labels[];
	private byte animFrame;

	private byte roundStep;
	private Sprite enemies[];

	private short enemyHp[];

	private short enemyStats[][];
	short mapRowOffset[][];
	private int elapsed;
	/**
	 * Nine fixed pairs of shorts; the first value of each pair rises from 1 to 356 across the
	 * table.
	 */
	private short encounterTable[][] = { { 1, 4 }, { 12, 4 }, { 23, 8 }, { 33, 9 }, { 43, 3 }, { 53, 4 }, { 63, 6 },
			{ 345, 8 }, { 356, 8 } };

	private int archiveRecords[][];

	byte pakList[] = { 0, 1 };

	private byte stepCounter;

	private byte currentRole;

	byte getString;

	private boolean dialogEnabled;

	private byte roundCounter;

	/**
	 * Starts at -1, a value no array index can equal.
	 */
	private int loadedPage = -1;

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

	private String mapNames[];

	/**
	 * Starts at -1, which no array index can equal.
	 */
	private int selected2 = -1;

	/**
	 * One byte per setting name, each starting at 50.
	 */
	byte volumes[] = new byte[] { 50, 50, 50, 50, 50 };

	private byte menuIndex;
	private boolean autoUse;

	String[][] dialogLines;

	private String[] options;

	byte columns;

	byte frameIndex;

	private boolean effectFlag;

	private short bossHp2;

	private byte eventStep;

	private boolean effectActive;

	private byte effectType;

	short effectTime;

	private int choiceIndex, dialogStep;

	private int currentFrame, choiceOffset;

	private int cursorRow;

	private int scrollY, scrollOffset;

	boolean notice;

	byte blinkTimer;

	Sprite cloudSprites[];

	short cloudIds[];

	short cloudData[][], cloudRects[][];

	Sprite batterySprites[];

	short batteryIds[];

	Sprite effectSprites[];

	short effectXIds[];

	short effectRects[][], effectRects0[][];

	Sprite personSprites[];

	short personIds[];

	short bossRects[][], trialRects[][];

	Sprite chestImages[];

	short chestIds[];

	short chestOffsets[][], chestRects[][];

	Sprite bossSprites[];

	short bossSpriteIds[];

	short bossData[][], bossData2[][], bossRects2[][];

	Sprite mageRoleSprites[];

	short heroIds[];

	short heroMonsterIds[][];

	Sprite roleSprites[][];

	short monsterData[][];

	short mapRegions1[][][], doorLayer1[][][], door2[][][], doorLayer4[][][];

	private byte mapImageIds[][] = { { 0x66, 0x67 }, { 0x68 } };

	Sprite uiSprites[];

	short heroInnerIds[];

	short skillTargets[][], doorSprites[][], doorSprites0[][], doorRects[][];

	private int fontIndex[];
	private int fontWidth[];
	private int fontRows;
	private int lineLen;
	/**
	 * Raw glyph bytes read from the 12-pixel font file in the constructor; fontIndex, fontWidth,
	 * fontRows and lineLen hold the tables loaded alongside it.
	 */
	private byte buff12x12[];

	private int array[] = new int[72];

	private int part[] = new int[144];

	private int needAttr[] = new int[14];
	private int delay;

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
		dialog = new unnamed.Dialog(midlet);
		setFullScreenMode(true);
		this.midlet = midlet;
		sprites = new RmsStore[6];
		for (int i = 0; i < sprites.length; i++) {
			// With i from 0 to 5 this gives the names "xxhjl0" through "xxhjl5".
			sprites[i] = new RmsStore("xxhjl" + i);
		}
		// Runs only after all six stores in sprites have been created.
		loadRecords();
		ps = new RmsStore("xxhjlsystem");
		// The archive helper gets a reference to this canvas while the constructor is still
		// running, so it can see fields that are not set yet, such as the sound player and font
		// tables.
		archive = new ArchiveData(this);
		// Runs after ps is created.
		loadSettings();
		soundPlayer = new SoundPlayer();
		dialogBox = new Renderer(this);
		loadLoadingAssets();
		GameCanvas runner = this;
		// 12px font glyph data and its index tables
		buff12x12 = RandomUtil.readBytes("/data/hzk12.data");
		// The next four lines read RandomUtil's static fields right after this call and before
		// clearLayers, so this order of calls must be kept.
		RandomUtil.loadIndex("/data/hzk12index.data", 12);
		runner.fontIndex = RandomUtil.indexTable;
		runner.fontWidth = RandomUtil.levelTable;
		runner.fontRows = RandomUtil.smallFont;
		runner.lineLen = RandomUtil.largeFont;
		RandomUtil.clearLayers();
		// A buffer of 240 ints, allocated once here.
		colorBuffer = new int[240];

		// Mode starts at 0 before the thread begins, so the first pass of run() sees a defined
		// mode.
		mode = 0;
		GameCanvas runner2 = this;
		running = true;
		new Thread(runner2).start();
	}

}
