/*
 * The actors of the field: the fighter and effect pools, the players' stats, the role tables the
 * loading scripts fill, and the callbacks Fighter, EffectSprite and Unit make. The canvas holds it
 * in its field `actors`.
 */
package src;

public final class BattleField {
	/** The depth (1 to 7) that actors and their effects stand on; see Board.lookupRegion. */
	static final byte GROUND = 4;

	GameCanvas game;
	short[][] actionCosts;
	short[][][][] actionFrames;
	short[][][][] actionParts;
	/** A follow-up attack buffered while the lead player is attacking (Fighter reads it through hasQueuedCombo). */
	boolean actionPending;
	short[][][] actionSets;
	boolean active;
	/** The enemy roles of the current map (a row of flushlist.data), whose packs opcode 5 loads. */
	byte[] activeCodes;
	int aimX;
	int aimY;
	byte[][] altDropLists;
	EffectSprite[] altEffects;
	short[][][] altTable;
	Sprite[] anchors;
	short[][][] animationA;
	short[][][] animationC;
	short[][][] animationD;
	byte[][] attributeSets;
	int baseX;
	int baseY;
	/** Set when every main unit has fallen; the board then restarts the map. */
	boolean battleOver;
	/** The talent levels of each player slot. */
	byte[][] bonusTable = new byte[4][14];
	Unit[] buildings;
	byte[] classIndex;
	/**
	 * rolebase.data, one row per role: 0 opcode sequence, 1 N of /data/r<N>.data, 2 side (0
	 * player, 1 enemy), 3 N of /role/<N>.png, 4 attribute row, 5 element, 6 AI profile, 7 boss
	 * flag, 8 experience, 9 drop list row, 10 skill class.
	 */
	byte[][] roleBase;
	byte[][] enemyRoleLists;
	int[][] playerAttributes;
	/** Quick skill slots: {cooldown in frames, stamina cost}. */
	int[][] quickSkillCosts;
	Unit[] decorations;
	int loadStep;
	java.util.Vector drawQueue = new java.util.Vector();
	EffectSprite[] effects;
	int[][] elementTable = new int[8][8];
	Fighter[] enemies;
	/** The party: the role code of each main unit, -1 for an empty place. */
	int[] partyRoles = { 0, -1 };
	/** The roles whose animation packs loading opcode 36 loads, one per repeat of the opcode. */
	int[] fallbackRoles = { 0, 1, 2 };
	/** The main units followed by the enemies; [0] is the party leader. */
	Fighter[] fighters;
	short[][][][] animSets;
	short[][][][] altAnimSets;
	short[][][][] frameSets;
	byte[] frameIds = { 2, 3, 2, 1, 0, -1, -2, -3, -2, -1, 0, 1 };
	byte[] frameTypes = { -2, -3, -2, -1, 0, 1, 2, 3, 2, 1, 0, -1 };
	int[] gaugeColors = { 0xE02020 };
	byte gridSlot;
	boolean hasPending;
	Fighter[] heroes;
	/** Knock-back of each hit reaction: x speed, x acceleration, rise, rise change, z speed, z acceleration. */
	short[][] hitReactions = { { -3, 1, 0, 0, 0, 0 }, { -5, 0, 10, -2, 0, 0 }, { -8, 1, 12, -2, 0, 0 } };
	/** AI profiles (Fighter.aiProfile): row 0 a schedule, 1 the decision bands, 2-8 skills, 9-13 moves, 14 follow gaps, 15 home area and reach. */
	short[][][] aiProfiles;
	int[][] enemyAttributes;
	byte[][] dropLists;
	/** The role of each player slot (playerAttributes row and pack). */
	int[] levels = { 0, 1, 2, 3 };
	Fighter[] mainUnits;
	Unit[] markers;
	/** The people of the map (Board.mapPeople), who talk when the leader faces them with FIRE. */
	Fighter[] npcs;
	/** Action scripts by role kind (roleBase column 0); each entry is one script opcode. */
	short[][] opcodeSeqs = { { 0 } };
	/** The skills each player slot has opened, a bit per skill (Stats.flagBits). */
	byte[] startFlagBits = { 7, 7, 7, 7 };
	short[] pendingEquipment;
	/** The role code of each player slot. */
	int[] slotRoleCodes = { 0, 1, 2, 3 };
	Stats[] players;
	Unit[] props;
	/** The equipment ids each player slot starts with, -1 for none. */
	short[][] equipmentIds = { { 0, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 } };
	byte[] talentPoints = new byte[4];
	Fighter[] reserveUnits;
	/** Frames left before each quick skill can be cast again. */
	int[] quickCooldowns = new int[2];
	int[] packRoles;
	short[][][][] scriptSets;
	/** The player slot of each hero role, and the portrait (BattleState.characterTypes) of each boss role. */
	int[] slotMap = { 0, 1, 2, 3, 0, 4 };
	Sprite[] spawnPoints = new Sprite[0];
	short spawnX;
	short spawnY;
	int spawnZ;
	EffectSprite[] sprites;
	short[] statIds;
	EffectSprite[] structures;
	/** The skills on the quick keys 1, 3, 7 and 9 of each player slot, -128 for none (Stats.quickSkills). */
	byte[][] startQuickKeys = { { 1, 2, -128, -128 }, { 1, 2, -128, -128 }, { 1, 2, -128, -128 }, { 1, 2, -128, -128 } };
	int unitCount;
	int[][] unitTemplates;
	/** The level each player slot starts at. */
	short[] startLevels = { 1, 1, 1, 1 };

	private AiController ai;
	/** The sheets of each loaded pack entry. */
	private CachedImage[][] sheets;

	BattleField(GameCanvas game) {
		this.game = game;
		// Entries 0-3 hold the player slots' packs (opcode 6), 4-6 the fallback roles' (opcode
		// 36) and 7-13 the current map's enemy roles (opcode 5).
		int count = 4 + fallbackRoles.length + 7;
		packRoles = new int[count];
		for (int i = 0; i < count; i++) {
			packRoles[i] = -1;
		}
		sheets = new CachedImage[count][];
		actionCosts = new short[count][];
		animationA = new short[count][][];
		altTable = new short[count][][];
		animationC = new short[count][][];
		animationD = new short[count][][];
		actionSets = new short[count][][];
		short[][] guard = { {}, { 50, 20, 15, 15, 100, 0, 0, 0, 0, 0, 50, 50 },
				{ 60, 7, 16, 40, 8, 40, 0 }, { 60, 7, 16, 40, 8, 40, 0 }, { 60, 7, 16, 40, 8, 40, 0 },
				{ 60, 7, 16, 40, 8, 40, 0 }, { 60, 7, 16, 40, 8, 40, 0 }, { 60, 7, 16, 40, 8, 40, 0 },
				{ 60, 7, 16, 40, 8, 40, 0 }, { 25 }, { 30, 30, 6 }, { 30, 30, 6 }, { 30 }, { 30 },
				{ 60, 40, 30, 20 }, { 400, 300, 40, 30 } };
		aiProfiles = new short[32][][];
		for (int i = 0; i < aiProfiles.length; i++) {
			aiProfiles[i] = guard;
		}
		anchors = new Sprite[1];
		props = new Unit[0];
		buildings = new Unit[0];
		decorations = new Unit[0];
		markers = new Unit[0];
		sprites = new EffectSprite[20];
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = new EffectSprite(game);
		}
		quickSkillCosts = new int[2][2];
		npcs = new Fighter[4];
		for (int i = 0; i < npcs.length; i++) {
			npcs[i] = new Fighter(game);
		}
	}

	/** Points the tables and lists that other classes read under other names at the current ones. */
	private void linkTables() {
		scriptSets = actionFrames = animSets;
		frameSets = actionParts = altAnimSets;
		// The columns of rolebase.data that other classes read as their own tables, made once
		// per load of it (opcode 9).
		if (attributeSets != roleBase) {
			attributeSets = roleBase;
			statIds = new short[roleBase.length];
			classIndex = new byte[roleBase.length];
			unitTemplates = new int[roleBase.length][];
			for (int i = 0; i < roleBase.length; i++) {
				statIds[i] = roleBase[i][4];
				classIndex[i] = roleBase[i][10];
				unitTemplates[i] = new int[roleBase[i].length];
				for (int k = 0; k < roleBase[i].length; k++) {
					unitTemplates[i][k] = roleBase[i][k];
				}
			}
		}
		// The main units change when opcode 7 builds them, so the lists that hold them follow.
		heroes = mainUnits;
		unitCount = mainUnits.length;
		fighters = new Fighter[mainUnits.length + enemies.length];
		System.arraycopy(mainUnits, 0, fighters, 0, mainUnits.length);
		System.arraycopy(enemies, 0, fighters, mainUnits.length, enemies.length);
		if (ai == null) {
			ai = new AiController(game);
		}
	}

	/** Loads a role's pack into entry i of the pack tables. */
	private void loadPack(int i, int role) {
		packRoles[i] = role;
		RandomUtil.loadSpritePack("/data/r" + roleBase[role][1] + ".data");
		actionCosts[i] = RandomUtil.partData;
		animationA[i] = RandomUtil.hitRects;
		altTable[i] = RandomUtil.bodyRects;
		animationC[i] = RandomUtil.partFrames;
		animationD[i] = RandomUtil.actions;
		RandomUtil.clearSpritePack();
		actionSets[i] = loadActionSet(opcodeSeqs[roleBase[role][0]]);
		sheets[i] = new CachedImage[] { ImageCache.load("/role/" + roleBase[role][3] + ".png") };
	}

	/** Loads the pack of an enemy role of the map (opcode 5); -1 pads the list. */
	void loadEnemyPack(byte code) {
		if (code < 0) {
			return;
		}
		int free = -1;
		for (int i = packRoles.length - 1; i >= 4 + fallbackRoles.length; i--) {
			if (packRoles[i] == code) {
				return;
			}
			if (packRoles[i] < 0) {
				free = i;
			}
		}
		if (free >= 0) {
			loadPack(free, code);
		}
	}

	/** Sets up a fighter as role code; a main unit takes slot i's place in the party. */
	Fighter initUnit(Fighter f, int slot, int code) {
		linkTables();
		int entry = -1;
		for (int i = 0; i < packRoles.length && entry < 0; i++) {
			if (packRoles[i] == code) {
				entry = i;
			}
		}
		byte side = roleBase[code][2];
		f.setup(side, (byte)code, slot, sheets[entry], actionCosts[entry], animationA[entry], altTable[entry], animationC[entry], animationD[entry], scriptSets[code], frameSets[code]);
		f.team = side;
		f.attributes = attributeSets[code];
		f.aiProfile = aiProfiles[roleBase[code][6]];
		f.floorLevel = GROUND;
		f.behavior = 1;
		f.setFacing((byte)1);
		if (side != 0) {
			// Enemies come out at a level within the range the world map's details show.
			int[] levels = game.battle.links[game.battle.mapType];
			f.setStats(createStats(statIds[code], (short)(levels[7] + RandomUtil.randomIndex(levels[8] - levels[7] + 1)), code));
			f.showGauge = side == 1;
		}
		f.setAction((byte)0, (byte)0, (byte)0, 0, 0);
		return f;
	}

	/**
	 * Revives the party and puts it where it arrives: the door or place Board.targetX/targetY
	 * names, otherwise the map's start point (opcode 27 and the restart).
	 */
	void moveUnits() {
		Board board = game.battle;
		short[] start = board.findObject(2);
		short x = start[1];
		short z = start[2];
		if (board.targetX > 0) {
			x = board.targetX;
			z = board.targetY;
			board.targetX = board.targetY = 0;
		}
		for (int i = 0; i < mainUnits.length; i++) {
			if (partyRoles[i] >= 0) {
				Fighter f = mainUnits[i];
				f.setPlayMode(1);
				if (f.stats.isDead()) {
					f.stats.setHpMpPercent(100, -1);
				}
				f.setOrigin(x + i * 30, 0, z);
				f.setLock(x, 0, z);
				f.setFacing((byte)start[4]);
				f.setAction((byte)0, (byte)0, (byte)0, 0, 0);
			}
		}
	}

	/** Starts a round on the map: nothing buffered or cooling down, the leader as anchor. */
	void initTurn() {
		battleOver = false;
		actionPending = false;
		hasPending = false;
		anchors[0] = mainUnits[0];
		// The map's people: {role, x, z, facing, text group}.
		short[][] people = game.battle.mapPeople;
		for (int i = 0; i < npcs.length; i++) {
			npcs[i].selectMove((byte)0);
			if (i < people.length) {
				initUnit(npcs[i], i, people[i][0]);
				npcs[i].setOrigin(people[i][1], 0, people[i][2]);
				npcs[i].setFacing((byte)people[i][3]);
				npcs[i].textGroup = people[i][4];
			}
		}
		loadQuickSkills();
		for (int i = 0; i < quickCooldowns.length; i++) {
			quickCooldowns[i] = 0;
		}
	}

	/**
	 * The quick skills are the skills on the leader's keys 1 and 3: column 7 the cooldown,
	 * column 4 the cost; an empty key has none. Cooldowns that run go on (a rebind).
	 */
	void loadQuickSkills() {
		Stats stats = mainUnits[0].stats;
		short[][] skills = game.battleState.skillTable[classIndex[mainUnits[0].spriteName]];
		for (int i = 0; i < quickSkillCosts.length; i++) {
			byte skill = stats.quickSkills[i];
			quickSkillCosts[i][0] = skill < 0 ? 0 : skills[skill][7];
			quickSkillCosts[i][1] = skill < 0 ? 0 : costOf(skills[skill][4], (byte)stats.level);
		}
	}

	/** Clears every spawned effect and object. */
	void clearEffects() {
		clearSprites(structures);
		clearSprites(altEffects);
		clearSprites(effects);
		clearSprites(sprites);
	}

	private static void clearSprites(EffectSprite[] pool) {
		for (int i = 0; i < pool.length; i++) {
			pool[i].setPlayMode(0);
		}
	}

	/** Takes every enemy off the map (opcode 22 before a map starts). */
	void initUnits() {
		for (int i = 0; i < enemies.length; i++) {
			enemies[i].selectMove((byte)0);
		}
	}

	void initBuildings() {
		drawQueue.removeAllElements();
		clearSprites(sprites);
	}

	/** Picks the map's enemy roles and spawn points (opcode 10). */
	void selectRow(short mapNumber) {
		linkTables();
		activeCodes = enemyRoleLists[mapNumber];
		loadStep = 0;
		// Packs of roles the map does not use make room; the others stay loaded (a restart of
		// the map loads none).
		for (int i = 4 + fallbackRoles.length; i < packRoles.length; i++) {
			boolean used = false;
			for (int k = 0; k < activeCodes.length; k++) {
				used |= activeCodes[k] == packRoles[i];
			}
			if (!used) {
				packRoles[i] = -1;
			}
		}
		// Objects {role, x, z, kind, facing} of kind 1 are spawn points; spriteType marks a boss.
		short[][] objects = game.battle.mapObjects;
		int count = 0;
		for (int i = 0; i < objects.length; i++) {
			if (objects[i][3] == 1) {
				count++;
			}
		}
		spawnPoints = new Sprite[count];
		count = 0;
		for (int i = 0; i < objects.length; i++) {
			if (objects[i][3] == 1) {
				Sprite point = new Sprite(game);
				point.spriteName = (byte)objects[i][0];
				point.spriteType = roleBase[point.spriteName][7];
				point.setOrigin(objects[i][1], 0, objects[i][2]);
				point.setFacing((byte)objects[i][4]);
				// A boss that has fallen in this region does not come back.
				point.setPlayMode(point.spriteType == 1 && game.battleState.isBossBeaten(game.battle.mapType) ? 0 : 1);
				spawnPoints[count++] = point;
			}
		}
		// The next spawn is looked for among this map's points.
		game.battle.clearSpawns();
	}

	/** Creates player slot values: loads the role's pack into the slot's entry (opcode 6). */
	void loadPlayerPack(int slot, int role) {
		loadPack(slot, role);
	}

	Stats createStats(short statId, short level, int spriteId) {
		return new Stats(game, enemyAttributes[statId], level, classIndex[spriteId]);
	}

	Stats createUnitStats(int[] row, short level, int classId) {
		return new Stats(game, row, level, (byte)classId);
	}

	/** Adds an equipment record's bonuses: column 2 HP, 3 MP, 4 attack, 5 defence. */
	static void boostStats(Stats stats, byte slot, short[] record) {
		if (record[0] < 0) {
			return;
		}
		stats.hp[0] += record[2];
		stats.hp[1] = stats.hp[0];
		stats.curHp[0] += record[2];
		stats.mp[0] += record[3];
		stats.mp[1] = stats.mp[0];
		stats.curMp[0] += record[3];
		stats.attackGrowth[0] += record[4];
		stats.defenseGrowth[0] += record[5];
	}

	// ------------------------------------------------------------------ per-frame update

	void updateControlledUnits() {
		updateParty(true, -1);
	}

	void updateUnits() {
		updateParty(false, -1);
	}

	void updateControlledUnitsInArea(int area) {
		updateParty(true, area);
	}

	void updateUnitsInArea(int area) {
		updateParty(false, area);
	}

	void updateControlledEnemies() {
		updateFoes(true, -1);
	}

	void updateEnemies() {
		updateFoes(false, -1);
	}

	void updateControlledEnemiesInArea(int area) {
		updateFoes(true, area);
	}

	void updateEnemiesInArea(int area) {
		updateFoes(false, area);
	}

	void updateControlledProjectiles() {
		updateSprites();
	}

	void updateProjectiles() {
		updateSprites();
	}

	/**
	 * Moves the party. Inside a closed area (area >= 0) fighters keep to the locked view; with
	 * input the leader is steered by the keys and its helpers follow, otherwise all stand by.
	 */
	private void updateParty(boolean controlled, int area) {
		for (int i = 0; i < quickCooldowns.length; i++) {
			if (quickCooldowns[i] > 0) {
				quickCooldowns[i]--;
			}
		}
		for (int k = 0; k < mainUnits.length + reserveUnits.length; k++) {
			Fighter f = k < mainUnits.length ? mainUnits[k] : reserveUnits[k - mainUnits.length];
			if (f.playMode != 1) {
				continue;
			}
			step(f, area);
			if (controlled && f != mainUnits[0]) {
				ai.tickAi(f);
			}
			if (controlled) {
				ai.tickAutoItems(f);
			}
		}
	}

	private void updateFoes(boolean controlled, int area) {
		for (int i = 0; i < enemies.length; i++) {
			Fighter f = enemies[i];
			if (f.playMode != 1 || (area >= 0 && f.spawnGroup != area)) {
				continue;
			}
			step(f, area);
			if (controlled && f.team == 1) {
				ai.tickGuardAi(f);
			}
		}
		for (int i = 0; i < npcs.length; i++) {
			if (npcs[i].playMode == 1) {
				step(npcs[i], area);
			}
		}
	}

	/** One frame of a fighter: movement and rows, hits, statuses, cooldowns and hit-stop. */
	private void step(Fighter f, int area) {
		if (area >= 0) {
			f.updateSimple();
		} else {
			f.tick();
		}
		f.updateBehavior();
		f.updateStatus();
		f.stats.tickCooldowns();
		f.updateDisplayValues();
		if (f.actionDelay > 0) {
			f.actionDelay--;
		}
	}

	private void updateSprites() {
		EffectSprite[][] pools = { structures, altEffects, effects, sprites };
		for (int p = 0; p < pools.length; p++) {
			for (int i = 0; i < pools[p].length; i++) {
				EffectSprite s = pools[p][i];
				if (s.playMode == 1) {
					s.update();
					s.onStep();
					if (s.actionDelay > 0) {
						s.actionDelay--;
					}
				}
			}
		}
	}

	/** Sets the fighter's partner: the nearest standing opponent within 500 pixels (beyond where enemies come out), or none. */
	void updateFighter(Fighter f) {
		Fighter[] foes = f.team == 0 ? enemies : mainUnits;
		f.partner = null;
		int best = 500;
		for (int i = 0; i < foes.length; i++) {
			Fighter o = foes[i];
			if (o.playMode == 1 && o.team != f.team && !o.stats.isDead()) {
				int d = Math.abs(o.originX - f.originX) + Math.abs(o.originZ - f.originZ);
				if (d < best) {
					best = d;
					f.partner = o;
				}
			}
		}
	}

	// ------------------------------------------------------------------ hits

	/** Whether an attack rectangle (getFrameData 0) meets a body rectangle (getFrameData 1) on the same line. */
	private static boolean overlaps(short[] hit, Sprite target) {
		short[] body = target.getFrameData((byte)1);
		if (hit == null || body == null) {
			return false;
		}
		for (int i = 0; i < hit.length; i += 5) {
			for (int j = 0; j < body.length; j += 5) {
				if (hit[i] < body[j] + body[j + 2] && body[j] < hit[i] + hit[i + 2]
						&& hit[i + 1] < body[j + 1] + body[j + 3] && body[j + 1] < hit[i + 1] + hit[i + 3]
						&& Math.abs(hit[i + 4] - body[j + 4]) <= 16) {
					return true;
				}
			}
		}
		return false;
	}

	/** The fighters a sprite of the given side can hit. */
	private Fighter[] foesOf(Fighter owner) {
		return owner.team == 0 ? enemies : mainUnits;
	}

	private static boolean canBeHit(Fighter f) {
		return f.playMode == 1 && f.active && !f.stats.isDead() && f.cooldown == 0;
	}

	/** A fighter's attack frame against the other side: each target is hit up to maxHits times per action. */
	void checkCollision(Fighter f) {
		if (f.actionState != 7) {
			return;
		}
		short[] hit = f.getFrameData((byte)0);
		if (hit == null) {
			return;
		}
		Fighter[] foes = foesOf(f);
		for (int i = 0; i < foes.length; i++) {
			Fighter t = foes[i];
			if (canBeHit(t) && overlaps(hit, t) && f.registerHit(t)) {
				f.rollAttack();
				t.calcDamage(f, f.damage, f.damagePercent, f.critical, new int[] { t.originX, t.originY, t.originZ });
				f.targetId = t.spriteTypeIndex;
			}
		}
	}

	/** A spawned sprite's attack frame, the same test as checkCollision. */
	void onSpriteStep(EffectSprite s) {
		short[] hit = s.getFrameData((byte)0);
		if (hit == null || s.owner == null) {
			return;
		}
		Fighter[] foes = foesOf(s.owner);
		for (int i = 0; i < foes.length; i++) {
			Fighter t = foes[i];
			if (canBeHit(t) && overlaps(hit, t) && s.recordHit(t)) {
				s.rollAttack();
				t.calcDamage(s, s.damage, s.damagePercent, s.critical, new int[] { t.originX, t.originY, t.originZ });
				s.targetId = t.spriteTypeIndex;
				s.targetType = t.spriteType;
			}
		}
	}

	/** The lead player was hit: the view shakes briefly. */
	void notifyHit(int kind, Fighter f) {
		game.camera.startShake(0, 4, 3, 3);
	}

	/**
	 * A fighter's defeat animation has ended. An enemy's fall gives the party its experience and
	 * maybe an item; when the last main unit falls the round is over.
	 */
	void removeFighter(Fighter f) {
		if (f.team == 0) {
			for (int i = 0; i < mainUnits.length; i++) {
				if (partyRoles[i] >= 0 && mainUnits[i].playMode == 1) {
					return;
				}
			}
			battleOver = true;
			return;
		}
		byte[] role = roleBase[f.spriteName];
		if (role[7] == 1) {
			game.battleState.updateProgress(5, f.spriteName, game.battle.mapNumber, 0);
		}
		for (int i = 0; i < mainUnits.length; i++) {
			if (partyRoles[i] >= 0 && mainUnits[i].playMode == 1) {
				gainExperience(mainUnits[i], role[8]);
			}
		}
		// A drop list row holds {item, chance in percent} pairs; the first roll that succeeds drops.
		byte[] drops = dropLists[role[9]];
		for (int i = 0; i + 1 < drops.length; i += 2) {
			if (drops[i + 1] > 0 && RandomUtil.randomIndex(100) < drops[i + 1]) {
				game.battleState.addToBag(drops[i], 1);
				mainUnits[0].showText(game.battleState.itemNames[drops[i]][0], 12);
				break;
			}
		}
	}

	/** Experience carries over levels: each threshold passed is a level gained (up to 100). */
	private static void gainExperience(Fighter f, int amount) {
		Stats s = f.stats;
		s.exp += amount;
		while (s.level < 100 && s.exp >= s.nextLevelExp) {
			s.exp -= s.nextLevelExp;
			s.levelUp();
			f.showText("升级", 12);
		}
	}

	/** A helper that was sent away leaves the field. */
	void retire(Fighter f) {
		f.selectMove((byte)0);
	}

	void moveTo(Fighter f, short x, short z, byte facing) {
		f.setOrigin(x, 0, z);
		f.setFacing(facing);
	}

	/** An enemy starts attack k; the skill then rests for the given frames. */
	void startAttack(Fighter f, int k, short rest) {
		f.stats.cooldowns[k] = rest;
	}

	Fighter findFighter(byte side, int index) {
		return side == 0 ? mainUnits[index] : enemies[index];
	}

	/** Every main unit on its feet again with full HP and MP (the revive item). */
	void healAllUnits() {
		for (int i = 0; i < mainUnits.length; i++) {
			if (partyRoles[i] >= 0) {
				mainUnits[i].stats.setHpMpPercent(100, 100);
				activateUnit(mainUnits[i], 100);
			}
		}
		battleOver = false;
	}

	/** Puts a fallen fighter back in play, with the given percent of its HP if it had none. */
	void activateUnit(Fighter f, int percent) {
		if (f.stats.isDead()) {
			f.stats.setHpMpPercent(percent, -1);
		}
		f.setPlayMode(1);
		f.setAction((byte)0, (byte)0, (byte)0, 0, 0);
	}

	/**
	 * FIRE acts on someone in front of main unit index instead of attacking: a person of the
	 * map within 50 pixels ahead and 20 across starts talking (their text group).
	 */
	boolean activateUnit(byte index) {
		Fighter f = mainUnits[index];
		for (int i = 0; i < npcs.length; i++) {
			Fighter p = npcs[i];
			int ahead = (p.originX - f.originX) * f.facing;
			if (p.playMode == 1 && ahead >= 0 && ahead <= 50 && Math.abs(p.originZ - f.originZ) <= 20) {
				f.setAction((byte)0, (byte)0, (byte)0, 0, 0);
				p.setFacing((byte)-f.facing);
				game.battleState.talk(game.battle.mapGroups[p.textGroup][0]);
				return true;
			}
		}
		return false;
	}

	/** Whether quick slot i holds a skill. */
	boolean hasQuickSkill(int i) {
		return quickSkillCosts[i][0] > 0;
	}

	boolean isInTeam(int slot) {
		for (int i = 0; i < partyRoles.length; i++) {
			if (partyRoles[i] == slotRoleCodes[slot]) {
				return true;
			}
		}
		return false;
	}

	/** Whether the character of a player slot has joined the party. */
	boolean isUnlocked(int slot) {
		return isInTeam(slot);
	}

	boolean hasQueuedCombo() {
		return actionPending;
	}

	boolean isAnimating() {
		return hasPending;
	}

	static boolean isActiveEnemy(Fighter f) {
		return f.playMode == 1 && f.team == 1 && !f.stats.isDead();
	}

	static boolean isActiveHero(Fighter f) {
		return f.playMode == 1 && !f.stats.isDead();
	}

	static boolean isActiveNpc(Sprite s) {
		return s.playMode == 1;
	}

	static boolean isHealthBelow(Fighter f, int percent) {
		return f.stats.curHp[0] * 100 < f.stats.hp[0] * percent;
	}

	static boolean isEnergyBelow(Fighter f, int percent) {
		return f.stats.curMp[0] * 100 < f.stats.mp[0] * percent;
	}

	/** A skill's cost grows by half its base with every level of its talent. */
	static int costOf(short base, byte level) {
		return base + base * level / 2;
	}

	static boolean canAfford(Fighter f, int cost) {
		return f.stats.curMp[0] >= cost;
	}

	/** Spends stamina (MP) on a quick skill; without enough nothing is spent. */
	static boolean trySpendStamina(Fighter f, int cost) {
		if (f.stats.curMp[0] < cost) {
			return false;
		}
		f.stats.healMp(-cost);
		return true;
	}

	/** A status and its chance in percent: the status when the roll succeeds, otherwise -1. */
	static byte statusIndex(byte[] pair) {
		if (RandomUtil.randomIndex(100) < pair[1]) {
			return pair[0];
		}
		return -1;
	}

	// ------------------------------------------------------------------ spawned sprites

	/**
	 * Starts a sprite of the owner's role from a script entry: 1 the animation, 3 the facing
	 * factor, 4 the flags, 5 the lifetime, 6-8 the offset, 9-11 the position masks, 13 the frame
	 * mode and 14-16 the random spread.
	 */
	private int spawn(EffectSprite[] pool, Fighter owner, Sprite prev, Sprite target, short[] data) {
		int slot = -1;
		for (int i = 0; i < pool.length && slot < 0; i++) {
			if (pool[i].playMode == 0) {
				slot = i;
			}
		}
		if (slot < 0) {
			return -1;
		}
		EffectSprite s = pool[slot];
		s.reset((byte)3, owner.spriteName, slot, owner.frames, owner.partData, owner.hitRects, owner.bodyRects, owner.partFrames, owner.actions, owner.animSets, owner.altAnimSets);
		s.setBounds(data[4], data[5], data[9], data[10], data[11]);
		s.link(owner, prev);
		s.targetSprite = target;
		s.setFacingFactor(data[3]);
		s.setFrame((byte)7, data[1], 0);
		s.frameMode = (byte)data[13];
		s.computePosition(data[6], data[7], data[8], data[14], data[15], data[16]);
		s.floorLevel = owner.floorLevel;
		return slot;
	}

	void spawnAttack(Fighter owner, Fighter prev, Fighter target, short[] data) {
		spawn(structures, owner, prev, target, data);
	}

	void castOn(Fighter owner, Fighter prev, Fighter target, short[] data) {
		spawn(altEffects, owner, prev, target, data);
	}

	int attachEffect(Fighter owner, Fighter prev, Fighter target, short[] data) {
		return spawn(effects, owner, prev, target, data);
	}

	void runEvent(Fighter owner, Sprite prev, EffectSprite s, short[] data) {
		spawn(structures, owner, s, s.targetSprite, data);
	}

	void runCheck(Fighter owner, EffectSprite prev, EffectSprite s, short[] data) {
		spawn(altEffects, owner, s, s.targetSprite, data);
	}

	void runScript(short[] data) {
		spawn(structures, mainUnits[0], mainUnits[0], mainUnits[0], data);
	}

	void spawnObject(short[] data) {
		spawn(structures, mainUnits[0], mainUnits[0], mainUnits[0], data);
	}

	void showEffect(Fighter f, int index, int effect) {
		if (effect >= 0) {
			f.startEffect((byte)effect);
		}
	}

	void spawnEffect(Fighter f, int effect) {
		f.startEffect((byte)effect);
	}

	void addEffects(Fighter owner, Fighter f, Fighter target, int effect, short x, short y, short z) {
		target.startEffect((byte)effect);
	}

	void onDamage(Fighter owner, Sprite attacker, Fighter target, int effect, int x, int y, int z) {
		target.startEffect((byte)effect);
	}

	void queueAction(Fighter owner, Sprite attacker, Unit unit, int kind, int x, int y, int z) {
		unit.resetState((byte)0, (byte)0, (byte)0);
	}

	void removeEffect(int slot) {
		effects[slot].setPlayMode(0);
	}

	void releaseSprite(EffectSprite s, int kind) {
		s.setPlayMode(0);
	}

	void setSpriteState(int state, EffectSprite s) {
		s.actionState = (byte)state;
	}

	void setSpawnPoint(short x, short z) {
		baseX = x;
		baseY = z;
	}

	int freeEnemySlot() {
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].playMode == 0) {
				return i;
			}
		}
		return -1;
	}

	int freeEffectSlot() {
		for (int i = 0; i < effects.length; i++) {
			if (effects[i].playMode == 0) {
				return i;
			}
		}
		return -1;
	}

	int nextSpriteIndex() {
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i].playMode == 0) {
				return i;
			}
		}
		return 0;
	}

	// ------------------------------------------------------------------ drawing

	/** Fighters standing on a depth, nearest (largest z) last. */
	private java.util.Vector queue(int depth) {
		drawQueue.removeAllElements();
		for (int k = 0; k < fighters.length + reserveUnits.length + npcs.length; k++) {
			Fighter f = k < fighters.length ? fighters[k] : k < fighters.length + reserveUnits.length
					? reserveUnits[k - fighters.length] : npcs[k - fighters.length - reserveUnits.length];
			if (f.playMode == 1 && f.floorLevel == depth) {
				int at = drawQueue.size();
				while (at > 0 && ((Fighter)drawQueue.elementAt(at - 1)).originZ > f.originZ) {
					at--;
				}
				drawQueue.insertElementAt(f, at);
			}
		}
		return drawQueue;
	}

	private void drawFighters(int depth, boolean shadows) {
		java.util.Vector list = queue(depth);
		for (int i = 0; i < list.size(); i++) {
			Fighter f = (Fighter)list.elementAt(i);
			if (shadows) {
				f.drawAura();
			}
			if (f.actionDelay == 0) {
				f.nextFrame();
			} else {
				f.drawParts();
			}
			f.updateEffect();
		}
	}

	void drawUnits(int depth) {
		drawFighters(depth, true);
	}

	void drawActor(int depth) {
		drawFighters(depth, false);
	}

	void drawObjects(int depth) {
		EffectSprite[][] pools = { sprites, structures, altEffects, effects };
		for (int p = 0; p < pools.length; p++) {
			for (int i = 0; i < pools[p].length; i++) {
				EffectSprite s = pools[p][i];
				if (s.playMode == 1 && s.floorLevel == depth) {
					if (s.spriteType == 4) {
						s.drawShadow();
					}
					s.nextFrame();
				}
			}
		}
	}

	/** Gauges and popups of every fighter, over the whole scene. */
	void drawGauges() {
		for (int k = 0; k < fighters.length; k++) {
			if (fighters[k].playMode == 1 || fighters[k].team == 0) {
				fighters[k].drawGauge();
				fighters[k].drawPopups();
			}
		}
	}

	/** During the boss flash: the fighters of one depth. */
	void triggerUnits(int depth) {
		drawFighters(depth, false);
	}

	/** Whether no enemy of a group is left standing. */
	boolean isGroupCleared(int group) {
		for (int i = 0; i < enemies.length; i++) {
			if (isActiveEnemy(enemies[i]) && enemies[i].spawnGroup == group) {
				return false;
			}
		}
		return true;
	}

	/** Builds an action set from an opcode sequence: one row per opcode. */
	static short[][] loadActionSet(short[] seq) {
		short[][] set = new short[seq.length][];
		for (int i = 0; i < seq.length; i++) {
			set[i] = new short[] { seq[i] };
		}
		return set;
	}

	void advanceScript() {}
	void applyPending() {}
	void applySelection() {}
	void applyStates() {}
	void commitPending() {}
	void commitStates() {}
	void finishScript() {}
	void finishSkill() {}
	void findActivePair() {}
	void processPhase() {}

	/**
	 * A saved game's party goes where the save left it (opcode 37; BattleState.loadSaveSlot), and
	 * its round starts as on the other routes: the map's people and the quick keys.
	 */
	void restoreUnits() {
		moveUnits();
		initTurn();
	}

	/** A new scene: no enemies and no effects are left (opcode 34). */
	void reset() {
		initUnits();
		clearEffects();
	}

}
