/*
 * The map of the current level and of the world: level tables, collision and path queries, the
 * area map (mode 8) and world map (mode 12) state, and the scene layers. It was missing from the
 * sources and is written from its callers (the canvas field `battle`).
 */
package src;

public final class Board {
	GameCanvas game;
	boolean active;
	int activeIndex;
	boolean alternateSet;
	byte[] areaIds;
	short[][] areaOrigins;
	int[][] areaSizes;
	int bossCursor;
	int[][][] bossList;
	short boundBottom;
	short boundRight;
	int[][] bounds;
	boolean canEnter;
	int cellOffset;
	int cellSize;
	boolean closed;
	int countdown;
	int currentArea;
	int cursor;
	int[][] cursorPositions;
	byte defaultMode;
	boolean defendSpriteIds;
	short[][][] doorData;
	boolean finished;
	int focusX;
	int focusY;
	short halfTile;
	boolean hasWeather;
	short[] iconPalette;
	Sprite2[] iconSprites;
	String infoText;
	boolean isSafe;
	int layoutX;
	int layoutY;
	boolean lethalMode;
	int[][] links;
	boolean locked;
	byte[][] mapCells;
	short[][][][] mapFrames;
	short[][] mapGrid;
	short[][][] mapGroups;
	short mapHeight;
	int[] mapIds;
	byte mapIndex;
	short[][] mapLayerA;
	short[][] mapLayerB;
	short[][] mapLayerC;
	int[][] mapList;
	byte mapNumber;
	short[][] mapObjects;
	int mapOffsetX;
	int mapOffsetY;
	int mapRegion;
	byte[][] mapRules;
	short[][] mapSpans;
	short[][][] mapSprites;
	int mapTag;
	int mapType;
	int[] mapTypes;
	int mapWidth;
	short[][][] markerData;
	short maxX;
	short maxY;
	Sprite2[] minimapIcons;
	short[] minimapPalette;
	int[] occupancy;
	int occupancyIndex;
	int optionIndex;
	String[][] options;
	PathFinder pathFinder;
	short[][] pathPoints;
	byte pulse;
	String regionDescription;
	short[][] regionFrames;
	short[] regionPalette;
	short[][] regionPositions;
	Sprite2[] regionSprites;
	byte returnMode;
	boolean running;
	short scrollX;
	short scrollY;
	int selectedIndex;
	int selectedRegion;
	int[] spawnCounts;
	short[][] spawnData;
	byte[][][] spawnFlags;
	short[][][][][] spawnFrames;
	int spawnIndex;
	short[][][] spawnOffsets;
	short[][][][] spawnRects;
	short[][][] spawnSizes;
	int state;
	String[] stringTable;
	short targetX;
	short targetY;
	short tileCount;
	int viewHeight;
	int viewMode;
	int viewWidth;
	int weatherId;
	Sprite2[] weatherImages;
	short[][] weatherMask;
	short[] weatherPalette;
	short[][] weatherTable;

	Board(GameCanvas game) {
		this.game = game;
	}

	void applyOption(int a, int b) {}
	void beginDraw() {}
	void buildSpawns() {}
	void clearSpawns() {}
	void drawBackground(int a) {}
	void drawEffects() {}
	void drawLayer(int a) {}
	void drawScene() {}
	void drawUi() {}
	short findFloor(short a, short b, byte c) { return 0; }
	void finish() {}
	void focusUnit(Fighter a, int b) {}
	byte indexOfArea(short a) { return 0; }
	void initLayers() {}
	boolean isMarkerVisible(byte a, int b) { return false; }
	boolean isReachable(int a) { return false; }
	boolean isRegionOpen(int a) { return false; }
	boolean isWalkable(short a, short b) { return false; }
	void loadLevel(byte a) {}
	short lookupRegion(short a, short b, short c) { return 0; }
	void prepare() {}
	void prepareView() {}
	void refresh() {}
	void resetLayers() {}
	void resetLayout() {}
	byte rowFor(int a) { return 0; }
	void select(int a) {}
	void selectOption(byte a, int b) {}
	void startSpawn(byte a, int b) {}
	void tick() {}
	static int toMapCoord(short a) { return 0; }
	void update() {}
	void updateLayers() {}
	void updateLayout() {}
}
