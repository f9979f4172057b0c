/*
 * The session and menu state: the loaded item, skill and talent tables, the bag, the message box,
 * text pages, result screens, in-game menus and save slots. It was missing from the sources and is
 * written from its callers (the canvas field `battle2`).
 */
package src;

public final class BattleState {
	GameCanvas game;
	String[][] achievementInfo;
	int actionFlag;
	String[] actionLabels;
	int actionPhase;
	int actionType;
	int[] activeStates = new int[0];
	int[][] activeTaskData = new int[0][];
	javax.microedition.lcdui.Image background;
	String[][] bonusNames;
	short[][] bonusTable;
	boolean busy;
	boolean canEnter;
	GameCanvas canvas;
	String caption;
	String[][] categoryNames;
	int charCount;
	short[][][] characterData;
	/** The portrait of each boss (BattleField.slotMap), drawn as UI layer + 9. */
	int[] characterTypes = { 0, 1, 2, 3, 4 };
	short[][] classTable;
	int confirmIndex;
	boolean confirming;
	int[][] costTable;
	int cursorY;
	int dialogState;
	int effectData2;
	short[][][] equipTable;
	boolean frameLoaded;
	byte fxLevel;
	String[][][] heroLabels;
	int hoverState;
	String[][] itemDescs;
	String[][] itemNames;
	int[] items;
	short[][] keyframes;
	int lineIndex;
	String[] menuLabels;
	String[][] menuNames;
	/** The main tasks: {region, unused, area (map) to go to}. */
	int[][] missionDataMain = { { 1, 0, 2 } };
	int musicId;
	String[][][] pageItemNames;
	int pageStart;
	short[][] recipeData;
	javax.microedition.lcdui.Image sceneImage;
	boolean selectionPending;
	int[][] statTable;
	int state;
	byte subIndex;
	int subState;
	String[][] summonDescs;
	int taskPhase;
	ScrollText textBox;
	int timer;
	String[][] tipTexts;
	boolean visible;

	/** The text of the message box while visible. */
	private String[] message;
	/** One bit per region whose boss has fallen. */
	int bossesBeaten;
	/** Frames played on the open field, and a counter the cursor blinks by. */
	private int fieldFrames;
	private int blink;

	BattleState(GameCanvas game) {
		this.game = game;
		this.canvas = game;
	}

	/** After opcode 15: the banner of a map shows the area names. */
	void loadData() {
		tipTexts = itemDescs;
	}

	/** Starts an empty bag: one count per item of the item table. */
	void initSlots() {
		items = new int[statTable == null ? 0 : statTable.length];
	}

	/** A new game: no field time, no boss beaten, the first main task under way. */
	void initStats() {
		fieldFrames = 0;
		bossesBeaten = 0;
		musicId = 0;
		taskPhase = 1;
	}

	/**
	 * Progress of kind 3 is entering a map: its region's name comes up in the mode 3 banner.
	 * Kind 5 is a boss falling on a map: its region counts as beaten.
	 */
	void updateProgress(int kind, short a, short mapNumber, int b) {
		switch (kind) {
			case 3:
				frameLoaded = true;
				subIndex = 0;
				dialogState = 0;
				confirmIndex = game.battle.mapTypes[mapNumber];
				break;
			case 5:
				bossesBeaten |= 1 << game.battle.mapTypes[mapNumber];
				if (missionDataMain[musicId][0] == game.battle.mapTypes[mapNumber]) {
					taskPhase = 2;
				}
				break;
		}
	}

	boolean isBossBeaten(int region) {
		return (bossesBeaten & 1 << region) != 0;
	}

	/** The details of a world map region: its description in the text box. */
	void showItemDetail(int region) {
		textBox = new ScrollText(game);
		textBox.setText(itemDescs[region][1], 20, 60, 20, 60, 200, 60, 1, 0, 0xFFFFFF);
	}

	/** A task icon on the world map: 0 the task's region to go to, 1 done. */
	void drawTaskMarker(short x, short y, int kind) {
		game.drawSprite(game.battle.iconSprites, game.battle.iconPalette, kind == 0 ? 3 : 5, 0, 0, 20, 0, x - 6, y - 30 + game.frameCount / 4 % 2);
	}

	/** A task icon (icons 3-5 of the area map) at a place on the area map. */
	void drawCursorIcon(int x, int y, int kind) {
		game.drawSprite(game.battle.iconSprites, game.battle.iconPalette, kind, 0, 0, 20, 0, x - 4, y - 4);
	}

	void addToBag(int code, int amount) {
		items[code] += amount;
		if (items[code] > 99) {
			items[code] = 99;
		}
	}

	/** Uses one of an item on a fighter: item data column 0 is the HP and column 1 the MP it gives. */
	void useItem(Fighter f, byte id) {
		items[id]--;
		f.heal(statTable[id][0]);
		f.restoreEnergy(statTable[id][1]);
		f.showText(itemNames[id][0], 12);
	}

	/** An equipment record: its id and then its row of the equipment table; -1 for no equipment. */
	short[] createItemRecord(short id) {
		short[] record = new short[12];
		if (id < 0) {
			record[0] = -1;
			return record;
		}
		System.arraycopy(classTable[id], 0, record, 0, Math.min(12, classTable[id].length));
		record[0] = id;
		return record;
	}

	void showMessage(String text, int kind) {
		message = game.wrapText(text, 190, 0);
		visible = true;
	}

	/** FIRE or a soft key closes the message box. */
	void updateMessage() {
		if (KeyState.isHeld(262176) || KeyState.isHeld(65536) || KeyState.isHeld(131072)) {
			visible = false;
		}
	}

	void drawMessage() {
		if (visible) {
			game.fillRgbBlock(-1442840576, 20, 130, 200, 16 * message.length + 16);
			game.drawRect(0xFFFFFF, 20, 130, 200, 16 * message.length + 16);
			game.drawTextLines(message, 30, 138, 20, 0, message.length, 0xFFFFFF, game.palette);
		}
	}

	void endTurn() {
		fieldFrames++;
	}

	void updateCursor() {
		blink++;
	}

	/**
	 * The field HUD over the view: the leader's level, HP, MP and experience at the top, and at
	 * the bottom the soft keys and the six key icons, the quick skills 1 and 3 dark while they
	 * rest.
	 */
	void drawOverlay() {
		Fighter leader = game.actors.mainUnits[0];
		Stats stats = leader.stats;
		game.fillRgbBlock(-1442840576, 0, 0, 120, 34);
		game.drawText("Lv" + stats.level, 4, 2, 20, 0xFFFFFF);
		bar(40, 4, stats.curHp[0], stats.hp[0], 0xD02828);
		bar(40, 14, stats.curMp[0], stats.mp[0], 0x2850D0);
		bar(40, 24, stats.exp, stats.nextLevelExp, 0xD0B028);
		game.fillRect(0x101010, 0, 290, 240, 30);
		game.fillRect(0x404040, 0, 283, 28, 36);
		game.fillRect(0x404040, 209, 283, 30, 35);
		String[] keys = { "1", "3", "7", "9", "*", "#" };
		for (int i = 0; i < keys.length; i++) {
			int x = 31 + i * 30;
			game.fillRect(0x303848, x, 292, 26, 26);
			if (i < 2 && game.actors.scores[i] > 0) {
				int h = 26 * game.actors.scores[i] / game.actors.damageTable[i][0];
				game.fillRect(0x101010, x, 292 + 26 - h, 26, h);
			}
			game.drawRect(0x8090A0, x, 292, 26, 26);
			game.drawText(keys[i], x + 9, 299, 20, 0xFFFFFF);
		}
	}

	private void bar(int x, int y, int value, int max, int colour) {
		game.fillRect(0x202020, x, y, 76, 7);
		game.fillRect(colour, x, y, max <= 0 ? 0 : 76 * value / max, 7);
	}

	/** The leader's low HP notice: the view's edge blinks red below a quarter of the HP. */
	void drawNotices() {
		Fighter leader = game.actors.mainUnits[0];
		if (BattleField.isHealthBelow(leader, 25) && !leader.stats.isDead() && blink / 4 % 2 == 0) {
			game.drawRect(0xFF0000, 0, 0, 239, 289);
			game.drawRect(0xFF0000, 1, 1, 237, 287);
		}
	}

	void computeLineCount() {}
	void drawCursor(int a, int b) {}
	void drawHead() {}
	void drawScene() {}
	void drawSlot(Fighter a, int b) {}
	void handleInput() {}
	void loadFlags(int a) {}
	void loadRecords(int a) {}
	void loadSaveSlot(int a) {}
	void loadSlotData(int a) {}
	void loadTables(int a) {}
	void render() {}
	void save(int a) {}
	void setStep(int a) {}
	void spawn(short a, int b) {}
	void updateFrame() {}
	void addStat(short a, int b) {}
}
