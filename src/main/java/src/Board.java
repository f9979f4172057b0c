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
	/** The map ids of each region type. */
	int[][] mapList = { { 0 } };
	byte mapNumber;
	short[][] mapObjects;
	int mapOffsetX;
	int mapOffsetY;
	int mapRegion;
	/** Per region type: 0 enemy level, 4 weather (-1 none), 5 music, 6 music once the boss group is beaten. */
	byte[][] mapRules = { { 1, 0, 0, 0, -1, 7, 7 } };
	short[][] mapSpans;
	short[][][] mapSprites;
	int mapTag;
	int mapType;
	/** The region type of each map. */
	int[] mapTypes = { 0 };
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

	/** Enemies the field keeps at once, frames between spawns and frames to the next. */
	private int spawnLimit;
	private int spawnDelay;
	private int spawnTimer;
	/** Frames until the map restarts after the party fell, -1 while it stands. */
	private int restartTimer = -1;

	Board(GameCanvas game) {
		this.game = game;
	}

	/** Makes a map of the region loaded by opcode 11 the current level, with its walls and paths. */
	void loadLevel(byte index) {
		mapIndex = index;
		mapNumber = index;
		byte row = rowFor(index);
		mapTag = spawnCounts[row];
		mapSpans = spawnOffsets[row];
		mapSprites = spawnRects[row];
		mapFrames = spawnFrames[row];
		mapCells = spawnFlags[row];
		mapObjects = spawnSizes[row];
		mapWidth = spawnData[row][0];
		mapHeight = spawnData[row][1];
		tileCount = spawnData[row][3];
		halfTile = (short)(tileCount >> 1);
		cellSize = tileCount;
		cellOffset = halfTile;
		pathFinder = new PathFinder();
		pathFinder.setMap(mapCells, mapCells.length, mapCells[0].length);
		// The walkable inside of the border walls, {x, z, width, depth}.
		bounds = new int[][] { { cellSize, cellSize, mapWidth - 2 * cellSize, mapHeight - 2 * cellSize } };
		defendSpriteIds = true;
		running = false;
	}

	void select(int index) {
		loadLevel((byte)index);
	}

	byte rowFor(int mapId) {
		for (byte i = 0; i < mapIds.length; i++) {
			if (mapIds[i] == mapId) {
				return i;
			}
		}
		return 0;
	}

	/** The first object of a kind on the map: {kind, role, x, z, facing}; 2 is the party's start. */
	short[] findObject(int kind) {
		for (int i = 0; i < mapObjects.length; i++) {
			if (mapObjects[i][0] == kind) {
				return mapObjects[i];
			}
		}
		return new short[] { (short)kind, 0, (short)(mapWidth / 2), (short)(mapHeight / 2), 1 };
	}

	void resetLayout() {
		closed = false;
		activeIndex = 0;
		restartTimer = -1;
	}

	void finish() {
		resetLayout();
	}

	/** A scene change is coming: the player lets go of the party. */
	void prepare() {
		active = false;
		restartTimer = -1;
	}

	void startSpawn(byte limit, int delay) {
		spawnLimit = limit;
		spawnDelay = delay;
		spawnTimer = delay;
	}

	void clearSpawns() {
		spawnIndex = 0;
		spawnTimer = spawnDelay;
	}

	/** The camera follows the unit, and with mode 1 the player steers it. */
	void focusUnit(Fighter unit, int mode) {
		game.camera.target = unit;
		game.camera.snapToTarget();
		active = mode == 1;
	}

	boolean isWalkable(short x, short z) {
		if (x < 0 || z < 0 || x >= mapWidth || z >= mapHeight) {
			return false;
		}
		return mapCells[z / cellSize][x / cellSize] == 0;
	}

	/** Every place of a map is on the ground depth. */
	short lookupRegion(short x, short z, short level) {
		return BattleField.GROUND;
	}

	short findFloor(short x, short z, byte level) {
		return BattleField.GROUND;
	}

	/**
	 * The level's own step: enemies come out of the spawn points near the party, a boss once;
	 * after the party has fallen the map starts again.
	 */
	void update() {
		BattleField actors = game.actors;
		if (!active || game.mode != 3) {
			return;
		}
		if (actors.battleOver) {
			if (restartTimer < 0) {
				restartTimer = 40;
			} else if (--restartTimer == 0) {
				game.startTransition(0, (byte)3, 1);
			}
			return;
		}
		if (--spawnTimer > 0) {
			return;
		}
		spawnTimer = spawnDelay;
		Fighter leader = actors.mainUnits[0];
		int standing = 0;
		for (int i = 0; i < actors.enemies.length; i++) {
			if (BattleField.isActiveEnemy(actors.enemies[i])) {
				standing++;
			}
		}
		for (int n = 0; n < actors.spawnPoints.length; n++) {
			Sprite point = actors.spawnPoints[spawnIndex];
			spawnIndex = (spawnIndex + 1) % actors.spawnPoints.length;
			int distance = Math.abs(point.originX - leader.originX) + Math.abs(point.originZ - leader.originZ);
			if (point.playMode != 1 || distance < 100 || distance > 400 || (point.spriteType == 0 && standing >= spawnLimit)) {
				continue;
			}
			int slot = actors.freeEnemySlot();
			if (slot < 0) {
				return;
			}
			Fighter enemy = actors.initUnit(actors.enemies[slot], slot, point.spriteName);
			enemy.setOrigin(point.originX, 0, point.originZ);
			enemy.setLock(point.originX, 0, point.originZ);
			enemy.setFacing(point.facing);
			if (point.spriteType == 1) {
				// A boss comes out once per visit.
				point.setPlayMode(0);
			}
			return;
		}
	}

	void updateLayout() {
		focusX = game.actors.mainUnits[0].originX;
		focusY = game.actors.mainUnits[0].originZ;
	}

	void initLayers() {
		pulse = 0;
	}

	void tick() {
		pulse++;
	}

	void beginDraw() {
		game.fillRect(0, 0, 0, 240, 320);
	}

	/** Layer 0 is the far ground (drawn at half scroll), layer 1 the floor and walls of the cells. */
	void drawLayer(int layer) {
		switch (layer) {
			case 0:
				game.fillRect(0x203018, 0, 0, mapWidth, mapHeight);
				break;
			case 1: {
				Camera camera = game.camera;
				int first = Math.max(0, camera.screenX / cellSize);
				int last = Math.min(mapCells[0].length - 1, (camera.screenX + 240) / cellSize);
				int top = Math.max(0, camera.screenY / cellSize);
				int bottom = Math.min(mapCells.length - 1, (camera.screenY + 320) / cellSize);
				for (int r = top; r <= bottom; r++) {
					for (int c = first; c <= last; c++) {
						if (mapCells[r][c] == 0) {
							game.fillRect((r + c) % 2 == 0 ? 0x6a8a44 : 0x628240, c * cellSize, r * cellSize, cellSize, cellSize);
						} else {
							game.fillRect(0x5a4636, c * cellSize, r * cellSize, cellSize, cellSize);
							game.fillRect(0x7a6450, c * cellSize, r * cellSize, cellSize, 6);
						}
					}
				}
				break;
			}
		}
	}

	/** Gauges and popups over the scene, still in map coordinates. */
	void drawUi() {
		game.actors.drawGauges();
	}

	static int toMapCoord(short value) {
		return value / 10;
	}

	void applyOption(int a, int b) {}
	void buildSpawns() {}
	void drawBackground(int a) {}
	void drawEffects() {}
	void drawScene() {}
	byte indexOfArea(short a) { return 0; }
	boolean isMarkerVisible(byte a, int b) { return false; }
	boolean isReachable(int a) { return false; }
	boolean isRegionOpen(int a) { return false; }
	void prepareView() {}
	void refresh() {}
	void resetLayers() {}
	void selectOption(byte a, int b) {}
	void updateLayers() {}
}
