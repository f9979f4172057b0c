/*
 * The map of the current level and of the world: level tables, collision and path queries, the
 * area map (mode 8) and world map (mode 12) state, and the scene layers. The canvas holds it in its field
 * `battle`.
 */
package src;

public final class Board {
	/** The map id of the world map. */
	static final byte WORLD_MAP = 3;

	GameCanvas game;
	boolean active;
	int activeIndex;
	boolean alternateSet;
	byte[] areaIds;
	short[][] areaOrigins;
	short[][] areaSizes;
	int bossCursor;
	/** The bosses of each region: {role, level, map, x, z}. */
	int[][][] bossList = { { { 5, 1, 0, 880, 240 }, { 5, 1, 1, 600, 240 } }, { { 5, 3, 2, 880, 300 } }, {} };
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
	short[][] cursorPositions = { { 100, 280 }, { 240, 160 }, { 380, 60 } };
	byte defaultMode;
	boolean cameraFollows;
	short[][][] doorData;
	boolean finished;
	int focusX;
	int focusY;
	short halfTile;
	boolean hasWeather;
	short[] iconPalette;
	CachedImage[] iconSprites;
	String infoText;
	boolean isSafe;
	int layoutX;
	int layoutY;
	boolean lethalMode;
	/** Per region: the neighbour up, down, left and right (-1 none), three unused, the enemy levels. */
	int[][] links = { { 1, -1, -1, 1, 0, 0, 0, 1, 2 }, { 2, 0, 0, 2, 0, 0, 0, 3, 5 }, { -1, 1, 1, -1, 0, 0, 0, 5, 8 } };
	boolean locked;
	byte[][] mapCells;
	short[][][][] mapFrames;
	short[][] mapGrid;
	short[][][] mapGroups;
	short mapHeight;
	int[] mapIds;
	byte mapIndex;
	short[][] mapPeople;
	short[][] mapPlaces;
	short[][] mapLayerC;
	/** The map ids of each region type; type 3 is the world map. */
	int[][] mapList = { { 0, 1 }, { 2 }, {}, { WORLD_MAP } };
	byte mapNumber;
	short[][] mapObjects;
	int mapRegion;
	/** Per region type: 4 weather (-1 none), 5 music, 6 music once the boss group is beaten. */
	byte[][] mapRules = { { 0, 0, 0, 0, -1, 7, 7 }, { 0, 0, 0, 0, -1, 7, 7 }, { 0, 0, 0, 0, -1, 7, 7 }, { 0, 0, 0, 0, -1, 3, 3 } };
	short[][] mapSpans;
	short[][][] mapSprites;
	int mapTag;
	int mapType;
	/** The region type of each map. */
	int[] mapTypes = { 0, 0, 1, 3 };
	int mapWidth;
	short[][][] markerData;
	short maxX;
	short maxY;
	CachedImage[] minimapIcons;
	short[] minimapPalette;
	int[] occupancy;
	int occupancyIndex;
	int optionIndex;
	/** What the details page of a region offers: its bosses. */
	String[][] options = { { "山贼头目", "山贼头目" }, { "山贼头目" }, {} };
	PathFinder pathFinder;
	/** pathPoints[from][2 * to], [2 * to + 1]: where the party arrives in region to. */
	short[][] pathPoints = { { 100, 240, 100, 240, 0, 0 }, { 100, 240, 100, 240, 0, 0 }, { 100, 240, 100, 240, 0, 0 } };
	byte pulse;
	String regionDescription;
	short[][] regionFrames;
	short[] regionPalette;
	/** Per region: where the world map draws it open (x, y) and not open yet (x, y). */
	short[][] regionPositions = { { 100, 300, 100, 300 }, { 240, 180, 240, 180 }, { 380, 80, 380, 80 } };
	CachedImage[] regionSprites;
	byte returnMode;
	boolean running;
	short scrollX;
	short scrollY;
	int selectedIndex;
	int selectedRegion;
	int[] areaTags;
	short[][] areaHeaders;
	byte[][][] areaCells;
	short[][][][][] areaFrames;
	int spawnIndex;
	short[][][] areaDoors;
	short[][][][] areaSprites;
	short[][][] areaObjects;
	int state;
	String[] stringTable;
	short targetX;
	short targetY;
	short tileSize;
	int viewHeight;
	int viewMode;
	int viewWidth;
	int weatherId;
	CachedImage[] weatherImages;
	short[][] weatherMask;
	short[] weatherPalette;
	short[][] weatherTable;

	/** Enemies the field keeps at once, frames between spawns and frames to the next. */
	private int spawnLimit;
	private int spawnDelay;
	private int spawnTimer;
	/** Frames until the map restarts after the party fell, -1 while it stands. */
	private int restartTimer = -1;
	/** A door leads on only after the party has stepped away from the door it came through. */
	private boolean doorArmed;
	/** One bit per place event (mapPlaces row) that has happened on this visit. */
	private int eventsDone;

	Board(GameCanvas game) {
		this.game = game;
	}

	/** Makes a map of the region loaded by opcode 11 the current level, with its walls and paths. */
	void loadLevel(byte index) {
		mapIndex = index;
		mapNumber = index;
		byte row = rowFor(index);
		mapSpans = areaDoors[row];
		mapCells = areaCells[row];
		mapObjects = areaObjects[row];
		mapWidth = areaHeaders[row][0];
		mapHeight = areaHeaders[row][1];
		tileSize = areaHeaders[row][3];
		halfTile = (short)(tileSize >> 1);
		cellSize = tileSize;
		cellOffset = halfTile;
		pathFinder = new PathFinder();
		pathFinder.setMap(mapCells, mapCells.length, mapCells[0].length);
		// The walkable inside of the border walls, {x, z, width, depth}.
		bounds = new int[][] { { cellSize, cellSize, mapWidth - 2 * cellSize, mapHeight - 2 * cellSize } };
		cameraFollows = true;
		running = false;
		currentArea = index;
		mapRegion = mapType;
		// Arriving from the world map shows the area map for a moment, then play goes on.
		defaultMode = 3;
		isSafe = false;
		returnMode = 3;
		countdown = 30;
		doorArmed = false;
		// The map's events, as opcode 4 loads them for the world map.
		RandomUtil.loadEvents("/data/e" + index + ".data");
		stringTable = RandomUtil.stringTable;
		mapPeople = RandomUtil.mapPeople;
		mapPlaces = RandomUtil.mapPlaces;
		mapGroups = RandomUtil.mapGroups;
		RandomUtil.clearEvents();
		eventsDone = 0;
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

	/** The first object of a kind on the map: {role, x, z, kind, facing}; 2 is the party's start. */
	short[] findObject(int kind) {
		for (int i = 0; i < mapObjects.length; i++) {
			if (mapObjects[i][3] == kind) {
				return mapObjects[i];
			}
		}
		return new short[] { 0, (short)(mapWidth / 2), (short)(mapHeight / 2), (short)kind, 1 };
	}

	void resetLayout() {
		closed = false;
		activeIndex = 0;
		restartTimer = -1;
	}

	void finish() {
		resetLayout();
	}

	/**
	 * A scene change is coming: the player lets go of the party. Leaving the world map, the
	 * chosen region's first map is the one to load.
	 */
	void prepare() {
		active = false;
		restartTimer = -1;
		if (game.mode == 12) {
			mapIndex = (byte)mapList[selectedIndex][0];
		}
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
		if (game.mode == 12) {
			// The world map's paint reads these under its own names.
			viewMode = state;
			selectedRegion = cursor;
			bossCursor = optionIndex;
			regionDescription = infoText;
			return;
		}
		if (!active || game.mode != 3) {
			return;
		}
		if (actors.battleOver) {
			// The party has fallen: the shop offers the revive (item 1, context 1); without it
			// the map starts again.
			if (restartTimer < 0) {
				restartTimer = 40;
				game.archive.beginPurchase(1);
				game.archive.selectItem(1);
			} else if (--restartTimer == 0) {
				game.startTransition(0, (byte)3, 1);
			}
			return;
		}
		restartTimer = -1;
		if (mapType == 1 && !game.canEnter && !game.archive.isUnlocked()) {
			// The trial ends at the second region: only the unlock (item 0, context 2) lets the
			// party stay; declining it goes back to the title.
			game.archive.beginPurchase(2);
			game.archive.selectItem(0);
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

	/**
	 * Follows the leader, and takes the party through a door it walks onto: to the door's
	 * target area of the region, or out to the world map through the exit.
	 */
	void updateLayout() {
		Fighter leader = game.actors.mainUnits[0];
		focusX = leader.originX;
		focusY = leader.originZ;
		if (game.mode != 3 || game.canEnter || !active) {
			return;
		}
		// Places {x, z, radius, kind, text group} happen once a visit: kind 0 is a result screen.
		for (int i = 0; i < mapPlaces.length; i++) {
			short[] place = mapPlaces[i];
			if ((eventsDone & 1 << i) == 0 && Math.abs(leader.originX - place[0]) < place[2] && Math.abs(leader.originZ - place[1]) < place[2]) {
				eventsDone |= 1 << i;
				game.battleState.showResult(mapGroups[place[4]][0]);
				return;
			}
		}
		boolean near = false;
		for (int i = 0; i < mapSpans.length; i++) {
			short[] door = mapSpans[i];
			if (Math.abs(leader.originX - door[1]) < 20 && Math.abs(leader.originZ - door[2]) < 20) {
				near = true;
				if (doorArmed) {
					if (door[3] < 0) {
						// The exit: the world map opens on this region.
						selectedIndex = cursor = mapType;
						mapIndex = WORLD_MAP;
						game.startTransition(0, (byte)12, 0);
					} else {
						short[] arrival = areaDoors[rowFor(door[3])][door[4]];
						mapIndex = (byte)door[3];
						targetX = arrival[1];
						targetY = arrival[2];
						game.startTransition(0, (byte)3, 0);
					}
					doorArmed = false;
					return;
				}
			}
		}
		if (!near) {
			doorArmed = true;
		}
	}

	/** The area map of the region: areas are its maps, with their doors and spawn points (opcode 11). */
	void buildAreaMap() {
		areaIds = new byte[mapIds.length];
		for (int i = 0; i < mapIds.length; i++) {
			areaIds[i] = (byte)mapIds[i];
		}
		areaOrigins = mapGrid;
		areaSizes = areaHeaders;
		doorData = areaDoors;
		markerData = areaObjects;
		iconSprites = minimapIcons;
		iconPalette = minimapPalette;
	}

	byte indexOfArea(short areaId) {
		for (byte i = 0; i < areaIds.length; i++) {
			if (areaIds[i] == areaId) {
				return i;
			}
		}
		return 0;
	}

	/** A spawn point shows on the area map until its boss has fallen; the party's start does not show. */
	boolean isMarkerVisible(byte areaId, int k) {
		short[] marker = markerData[indexOfArea(areaId)][k];
		if (marker[3] != 1) {
			return false;
		}
		return game.actors.roleBase[marker[0]][7] != 1 || !game.battleState.isBossBeaten(mapTypes[areaId]);
	}

	/** Opens the area map (kind 3, from field play) on the leader, to go back to play. */
	void openAreaMap(byte kind, int arg) {
		returnMode = 3;
		countdown = -1;
		Fighter leader = game.actors.mainUnits[0];
		scrollX = (short)(120 - areaOrigins[currentArea][0] - leader.originX / 10);
		scrollY = (short)(150 - areaOrigins[currentArea][1] - leader.originZ / 10);
	}

	/** The world map (opcode 28): its sprites, and the view on the region the party is in. */
	void prepareView() {
		if (regionSprites == null) {
			RandomUtil.loadSpritePack("/data/wholemap.data");
			regionPalette = RandomUtil.partData;
			regionFrames = RandomUtil.partFrames;
			RandomUtil.clearSpritePack();
			regionSprites = new CachedImage[] { ImageCache.load("/role/wholemap0.png"), ImageCache.load("/role/wholemap1.png") };
		}
		state = 0;
		cursor = selectedIndex;
		viewWidth = 240;
		viewHeight = 320;
		focusX = Math.max(0, cursorPositions[cursor][0] - 120);
		focusY = Math.max(0, cursorPositions[cursor][1] - 160);
		update();
	}

	/** The world map's own step: the view follows the cursor. */
	void refresh() {
		game.camera.followPoint(cursorPositions[cursor][0], cursorPositions[cursor][1]);
	}

	/** The world map's ground: the roads between neighbouring regions. */
	void drawBackground(int layer) {
		game.fillRect(0x2a4a6a, 0, 0, mapWidth, mapHeight);
		for (int i = 0; i < links.length; i++) {
			for (int d = 0; d < 4; d++) {
				int j = links[i][d];
				if (j >= 0) {
					game.drawLine(0xD0C090, regionPositions[i][0], regionPositions[i][1], regionPositions[j][0], regionPositions[j][1]);
				}
			}
		}
	}

	/** The first two regions are open; the third opens when the second region's boss has fallen. */
	boolean isRegionOpen(int region) {
		return region < 2 || game.battleState.isBossBeaten(1);
	}

	boolean isReachable(int region) {
		return isRegionOpen(region) && mapList[region].length > 0;
	}

	/** A boss of a region's details: the next trip goes to the boss's map and place. */
	void applyOption(int region, int option) {
		selectedIndex = region;
		mapIndex = (byte)bossList[region][option][2];
		targetX = (short)bossList[region][option][3];
		targetY = (short)bossList[region][option][4];
	}

	void initLayers() {
		pulse = 0;
	}

	/** Does nothing: update() already runs once a frame. */
	void tick() {
	}

	void beginDraw() {
		game.fillRect(0, 0, 0, 240, 320);
	}

	/** Layer 0 is the far ground (drawn at half scroll), layer 1 the floor and walls of the cells, the doors and places. */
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
				// The doors (the exit orange) and the places where something happens (a grey stone).
				for (int i = 0; i < mapSpans.length; i++) {
					game.fillRect(mapSpans[i][3] < 0 ? 0xE08030 : 0x40C0F0, mapSpans[i][1] - 12, mapSpans[i][2] - 12, 24, 24);
					game.drawRect(0xFFFFFF, mapSpans[i][1] - 12, mapSpans[i][2] - 12, 24, 24);
				}
				for (int i = 0; i < mapPlaces.length; i++) {
					game.fillRect(0x909090, mapPlaces[i][0] - 6, mapPlaces[i][1] - 24, 12, 24);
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

	void drawEffects() {}
	void drawScene() {}
	void resetLayers() {}
	void updateLayers() {}
}
