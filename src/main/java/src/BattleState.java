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
	int[] activeStates;
	int[][] activeTaskData;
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
	int[] characterTypes;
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
	int[][] missionDataMain;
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

	BattleState(GameCanvas game) {
		this.game = game;
	}

	void addStat(short a, int b) {}
	void addToBag(int a, int b) {}
	void computeLineCount() {}
	short[] createItemRecord(short a) { return null; }
	void drawCursor(int a, int b) {}
	void drawCursorIcon(int a, int b, int c) {}
	void drawHead() {}
	void drawMessage() {}
	void drawNotices() {}
	void drawOverlay() {}
	void drawScene() {}
	void drawSlot(Fighter a, int b) {}
	void drawTaskMarker(short a, short b, int c) {}
	void endTurn() {}
	void handleInput() {}
	/** Starts an empty bag: one count per item of the item table. */
	void initSlots() {
		items = new int[statTable == null ? 0 : statTable.length];
	}
	void initStats() {}
	void loadData() {}
	void loadFlags(int a) {}
	void loadRecords(int a) {}
	void loadSaveSlot(int a) {}
	void loadSlotData(int a) {}
	void loadTables(int a) {}
	void render() {}
	void save(int a) {}
	void setStep(int a) {}
	void showItemDetail(int a) {}
	void showMessage(String a, int b) {}
	void spawn(short a, int b) {}
	void updateCursor() {}
	void updateFrame() {}
	void updateMessage() {}
	void updateProgress(int a, short b, short c, int d) {}
	void useItem(Fighter a, byte b) {}
}
