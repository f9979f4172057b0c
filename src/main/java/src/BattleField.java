/*
 * The actors of the field: the fighter and effect pools, the players' stats, the role tables the
 * loading scripts fill, and the callbacks Fighter, Sprite3 and Unit make. It was missing from the
 * sources and is written from its callers (the canvas field `actors`).
 */
package src;

public final class BattleField {
	GameCanvas game;
	short[][] actionCosts;
	short[][][][] actionFrames;
	short[][][][] actionParts;
	boolean actionPending;
	short[][][] actionSets;
	boolean active;
	byte[] activeCodes;
	int aimX;
	int aimY;
	byte[][] alphabet;
	Sprite3[] altEffects;
	short[][][] altTable;
	Sprite[] anchors;
	short[][][] animationA;
	short[][][] animationC;
	short[][][] animationD;
	byte[][] attributeSets;
	int baseX;
	int baseY;
	boolean battleOver;
	byte[][] bonusTable;
	Unit[] buildings;
	byte[] classIndex;
	byte[][] codeBytes;
	byte[][] codeTable;
	boolean comboQueued;
	int[][] costs;
	int[][] damageTable;
	Unit[] decorations;
	int drawFlag;
	java.util.Vector drawQueue;
	Sprite3[] effects;
	int[][] elementTable;
	Fighter[] enemies;
	int[] fallbackCodes;
	/** The roles whose animation packs loading opcode 36 loads, one per repeat of the opcode. */
	int[] fallbackRoles = { 0, 1, 2 };
	Fighter[] fighters;
	short[][][][] formationOffsets;
	short[][][][] formationShapes;
	byte[] frameIds;
	short[][][][] frameSets;
	byte[] frameTypes;
	int[] gaugeColors;
	byte gridSlot;
	boolean hasPending;
	Fighter[] heroes;
	short[][] hitReactions;
	short[][][] hitboxSets;
	int[][] indexTableB;
	byte[][] labels;
	int[] levels;
	Fighter[] mainUnits;
	Unit[] markers;
	Fighter[] npcs;
	/** Action scripts by role kind (codeBytes column 0); each entry is one script opcode. */
	short[][] opcodeSeqs = { { 0 } };
	byte[] patterns;
	short[] pendingSkill;
	int[] permutationB;
	Stats[] players;
	Unit[] props;
	short[][] ranges;
	byte[] rebirthCounts;
	Fighter[] reserveUnits;
	int[] scores;
	int[] scratch;
	short[][][][] scriptSets;
	int[] slotMap;
	Sprite[] spawnPoints;
	short spawnX;
	short spawnY;
	int spawnZ;
	Sprite3[] sprites;
	short[] statIds;
	Sprite3[] structures;
	byte[][] thresholds;
	int unitCount;
	int[][] unitTemplates;
	short[] unlockCosts;

	BattleField(GameCanvas game) {
		this.game = game;
		// Opcode 36 fills the entries from index 4 upward, one per fallback role.
		int count = 4 + fallbackRoles.length;
		scratch = new int[count];
		actionCosts = new short[count][];
		animationA = new short[count][][];
		altTable = new short[count][][];
		animationC = new short[count][][];
		animationD = new short[count][][];
		actionSets = new short[count][][];
	}

	void acquireSlot(byte a) {}
	boolean activateUnit(byte a) { return false; }
	boolean activateUnit(Fighter a, int b) { return false; }
	void addEffects(Fighter a, Fighter b, Fighter c, int d, short e, short f, short g) {}
	void advanceScript() {}
	void applyPending() {}
	void applySelection() {}
	void applyStates() {}
	int attachEffect(Fighter a, Fighter b, Fighter c, short[] d) { return 0; }
	static void boostStats(Stats a, byte b, short[] c) {}
	static boolean canAfford(Fighter a, int b) { return false; }
	void castOn(Fighter a, Fighter b, Fighter c, short[] d) {}
	void checkCollision(Fighter a) {}
	void commitPending() {}
	void commitStates() {}
	static int costOf(short a, byte b) { return 0; }
	Stats createStats(short a, short b, int c) { return null; }
	Stats createUnitStats(int[] a, short b, int c) { return null; }
	void drawActor(int a) {}
	void drawObjects(int a) {}
	void drawUnits(int a) {}
	void findActivePair() {}
	Fighter findFighter(byte a, int b) { return null; }
	boolean finishGroup(int a) { return false; }
	void finishScript() {}
	void finishSkill() {}
	int freeEffectSlot() { return 0; }
	int freeEnemySlot() { return 0; }
	boolean hasQueuedCombo() { return false; }
	void healAllUnits() {}
	void initBuildings() {}
	void initTurn() {}
	Fighter initUnit(Fighter a, int b, int c) { return null; }
	void initUnits() {}
	static boolean isActiveEnemy(Fighter a) { return false; }
	static boolean isActiveHero(Fighter a) { return false; }
	static boolean isActiveNpc(Sprite a) { return false; }
	boolean isAnimating() { return false; }
	boolean isAuto(int a) { return false; }
	static boolean isEnergyBelow(Fighter a, int b) { return false; }
	static boolean isHealthBelow(Fighter a, int b) { return false; }
	boolean isInTeam(int a) { return false; }
	boolean isUnlocked(int a) { return false; }
	/** Builds an action set from an opcode sequence: one row per opcode. */
	static short[][] loadActionSet(short[] seq) {
		short[][] set = new short[seq.length][];
		for (int i = 0; i < seq.length; i++) {
			set[i] = new short[] { seq[i] };
		}
		return set;
	}
	void moveTo(Fighter a, short b, short c, byte d) {}
	void moveUnits() {}
	int nextSpriteIndex() { return 0; }
	void notifyHit(int a, Fighter b) {}
	void onDamage(Fighter a, Sprite b, Fighter c, int d, int e, int f, int g) {}
	void onSpriteStep(Sprite3 a) {}
	void processPhase() {}
	void queueAction(Fighter a, Sprite b, Unit c, int d, int e, int f, int g) {}
	void releaseSprite(Sprite3 a, int b) {}
	void removeEffect(int a) {}
	void removeFighter(Fighter a) {}
	void reset() {}
	void resetTurn2() {}
	void restoreUnits() {}
	void retire(Fighter a) {}
	void runCheck(Fighter a, Sprite3 b, Sprite3 c, short[] d) {}
	void runEvent(Fighter a, Sprite b, Sprite3 c, short[] d) {}
	void runScript(short[] a) {}
	void selectRow(short a) {}
	void setSlotValue(int a, int b) {}
	void setSpawnPoint(short a, short b) {}
	void setSpriteState(int a, Sprite3 b) {}
	void showEffect(Fighter a, int b, int c) {}
	void spawnAttack(Fighter a, Fighter b, Fighter c, short[] d) {}
	void spawnEffect(Fighter a, int b) {}
	void spawnObject(short[] a) {}
	void startAttack(Fighter a, int b, short c) {}
	static byte statusIndex(byte[] a) { return 0; }
	void triggerUnits(int a) {}
	static boolean trySpendStamina(Fighter a, int b) { return false; }
	void updateControlledEnemies() {}
	void updateControlledEnemiesInArea(int a) {}
	void updateControlledProjectiles() {}
	void updateControlledUnits() {}
	void updateControlledUnitsInArea(int a) {}
	void updateEnemies() {}
	void updateEnemiesInArea(int a) {}
	void updateFighter(Fighter a) {}
	void updateProjectiles() {}
	void updateUnits() {}
	void updateUnitsInArea(int a) {}
}
