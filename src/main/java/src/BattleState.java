/*
 * The session and menu state: the loaded item, skill and talent tables, the bag, the message box,
 * text pages, result screens, in-game menus and save slots. The canvas holds it in its field
 * `battleState`.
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
	String[][] roleNames;
	short[][] bonusTable;
	boolean busy;
	boolean canEnter;
	GameCanvas canvas;
	String caption;
	String[][] categoryNames;
	int charCount;
	short[][][] talentTable;
	/** The portrait of each boss (BattleField.slotMap), drawn as UI layer + 9. */
	int[] characterTypes = { 0, 1, 2, 3, 4 };
	short[][] equipmentTable;
	int bannerRegion;
	boolean confirming;
	int[][] costTable;
	int cursorY;
	int bannerTimer;
	int subScreen;
	short[][][] skillTable;
	boolean bannerShowing;
	byte fxLevel;
	String[][][] talentNames;
	int hoverState;
	String[][] regionInfo;
	String[][] itemNames;
	int[] items;
	short[][] summonTable;
	int lineIndex;
	String[] menuLabels;
	String[][] comboNames;
	/** The main tasks: {region, unused, area (map) to go to}. */
	int[][] missionDataMain = { { 1, 0, 2 } };
	int mainTask;
	String[][][] skillNames;
	int pageStart;
	short[][] recipeData;
	javax.microedition.lcdui.Image sceneImage;
	boolean selectionPending;
	int[][] itemTable;
	int state;
	byte bannerStep;
	int subState;
	String[][] summonDescs;
	int taskPhase;
	ScrollText textBox;
	int timer;
	String[][] tipTexts;
	boolean visible;

	/** The text of the message box while visible. */
	private String[] message;
	/** The entries of the system menu (step 0) and the pages of the character menu (step 1). */
	private static final String[] SYSTEM = { "保存进度", "游戏设置", "游戏帮助", "高级商城", "返回标题" };
	private static final String[] PAGES = { "属性", "物品", "装备", "技能", "天赋" };
	/** The mode the menus return to, the highlighted row, the character page and the party member shown. */
	private int backMode;
	private int row;
	private int page;
	private int member;
	/** The currencies and counters that addStat adds to, by stat id. */
	int[] statValues = new int[96];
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
		tipTexts = regionInfo;
	}

	/** Starts an empty bag: one count per item of the item table. */
	void initBag() {
		items = new int[itemTable == null ? 0 : itemTable.length];
	}

	/** A new game: no field time, no boss beaten, the first main task under way. */
	void initStats() {
		fieldFrames = 0;
		bossesBeaten = 0;
		mainTask = 0;
		taskPhase = 1;
	}

	/**
	 * Progress of kind 3 is entering a map: its region's name comes up in the mode 3 banner.
	 * Kind 5 is a boss falling on a map: its region counts as beaten.
	 */
	void updateProgress(int kind, short a, short mapNumber, int b) {
		switch (kind) {
			case 3:
				bannerShowing = true;
				bannerStep = 0;
				bannerTimer = 0;
				bannerRegion = game.battle.mapTypes[mapNumber];
				break;
			case 5:
				bossesBeaten |= 1 << game.battle.mapTypes[mapNumber];
				if (missionDataMain[mainTask][0] == game.battle.mapTypes[mapNumber]) {
					taskPhase = 2;
				}
				break;
		}
	}

	boolean isBossBeaten(int region) {
		return (bossesBeaten & 1 << region) != 0;
	}

	/** The details of a world map region: its description in the text box. */
	void showRegionDetail(int region) {
		textBox = new ScrollText(game);
		textBox.setText(regionInfo[region][1], 20, 60, 20, 60, 200, 60, 1, 0, 0xFFFFFF);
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
		f.heal(itemTable[id][0]);
		f.restoreEnergy(itemTable[id][1]);
		f.showText(itemNames[id][0], 12);
	}

	/** An equipment record: its id and then its row of the equipment table; -1 for no equipment. */
	short[] createItemRecord(short id) {
		short[] record = new short[12];
		if (id < 0) {
			record[0] = -1;
			return record;
		}
		System.arraycopy(equipmentTable[id], 0, record, 0, Math.min(12, equipmentTable[id].length));
		record[0] = id;
		return record;
	}

	void showMessage(String text, int kind) {
		message = game.wrapText(text, 190, 0);
		visible = true;
	}

	/** FIRE or a soft key closes the message box. */
	void updateMessage() {
		if (KeyState.isJustPressed(262176) || KeyState.isJustPressed(65536) || KeyState.isJustPressed(131072)) {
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
			if (i < 2 && game.actors.quickCooldowns[i] > 0 && game.actors.hasQuickSkill(i)) {
				int h = Math.min(26, 26 * game.actors.quickCooldowns[i] / game.actors.quickSkillCosts[i][0]);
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

	void drawScene() {}
	void drawSlot(Fighter a, int b) {}
	void spawn(short a, int b) {}

	// ------------------------------------------------------------------ text pages and results

	/** Someone talks (mode 6): the texts, three lines a page, shown letter by letter. */
	void talk(short[] texts) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < texts.length; i++) {
			text.append(game.battle.stringTable[texts[i]]);
			if (i < texts.length - 1) {
				text.append('|');
			}
		}
		menuLabels = game.wrapText(text.toString(), 220, 0);
		pageStart = 0;
		busy = false;
		computeLineCount();
		game.setState(6);
	}

	/** The letters of the page's three lines; the page starts with none shown. */
	void computeLineCount() {
		charCount = 0;
		for (int i = pageStart; i < pageStart + 3 && i < menuLabels.length; i++) {
			String line = menuLabels[i];
			for (int k = 0; k < line.length(); k++) {
				if (line.charAt(k) == '$') {
					k++;
				} else {
					charCount++;
				}
			}
		}
		lineIndex = 0;
	}

	/** The text box under the words, and the speaker's face above its corner. */
	void drawHead() {
		game.fillRect(0x102030, 0, 264, 240, 56);
		game.drawRect(0x8090A0, 0, 264, 239, 55);
		game.drawSpriteFrames(game.faceSprites, game.faceParts, game.faceRects, 0, 6, 236, 20);
	}

	/** The arrow that asks for FIRE once the page is shown. */
	void drawCursor(int x, int y) {
		if (lineIndex == charCount) {
			game.drawCursorArrow(1, x + 100, y + 46, 20);
		}
	}

	/**
	 * A result screen (mode 11, state 0): a title and lines that come one every 10 frames; 0
	 * shows them all at once (the canvas sets timer to -1), and 0 again returns.
	 */
	void showResult(short[] texts) {
		actionLabels = new String[texts.length];
		for (int i = 0; i < texts.length; i++) {
			actionLabels[i] = game.battle.stringTable[texts[i]];
		}
		state = 0;
		subState = 0;
		timer = 0;
		fxLevel = 1;
		game.setState(11);
	}

	void drawResult() {
		panel(actionLabels[0]);
		for (int i = 1; i < fxLevel && i < actionLabels.length; i++) {
			game.drawTextOutlined(actionLabels[i], 120, 60 + i * 24, 17, 0xFFFFFF, 0);
		}
		if (timer >= 0 && ++timer % 10 == 0 && ++fxLevel >= actionLabels.length) {
			fxLevel = (byte)actionLabels.length;
			timer = -1;
		}
		if (timer == -1 && game.frameCount % 10 < 6) {
			game.drawTextOutlined("按0键返回", 120, 280, 17, 0xFFF080, 0);
		}
	}

	// ------------------------------------------------------------------ menus (mode 7)

	/**
	 * Opens a menu screen: 0 the system menu, 1 the character menu, 23 the trip to a boss chosen
	 * on the world map. RSK goes back to the mode the menu was opened from.
	 */
	void setStep(int step) {
		backMode = game.mode;
		actionType = step;
		actionFlag = step;
		actionPhase = 0;
		subScreen = 0;
		confirming = false;
		row = 0;
		page = 0;
		member = 0;
	}

	void handleInput() {
		switch (actionType) {
			case 0:
				systemInput();
				break;
			case 1:
				characterInput();
				break;
			case 23:
				if (KeyState.isJustPressed(327712)) {
					// A leader below the boss's level is offered the level-up (item 3, context 3) first.
					Board board = game.battle;
					if (game.actors.mainUnits[0].stats.level < board.bossList[board.selectedIndex][board.optionIndex][1]) {
						game.archive.beginPurchase(3);
						game.archive.selectItem(3);
					} else {
						game.startTransition(0, (byte)3, 4);
					}
				} else if (KeyState.isJustPressed(131072)) {
					game.setState(backMode);
				}
				break;
		}
	}

	private void systemInput() {
		if (actionFlag == 11) {
			// The slot list of the canvas; it asks for the save by setting actionPhase 4.
			game.handleArchiveKeys();
			if (actionPhase == 4) {
				save(game.getSelectedIndex());
				actionPhase = 0;
				showMessage("存档成功！", 0);
			}
			return;
		}
		switch (subScreen) {
			case 1:
				game.handleMenuKeys();
				return;
			case 2:
				game.handlePageKeys();
				return;
		}
		if (KeyState.isJustPressed(4100)) {
			row = row == 0 ? SYSTEM.length - 1 : row - 1;
		} else if (KeyState.isJustPressed(8448)) {
			row = row == SYSTEM.length - 1 ? 0 : row + 1;
		} else if (KeyState.isJustPressed(327712)) {
			switch (row) {
				case 0:
					game.slotMode = 0;
					actionFlag = 11;
					break;
				case 1:
					subScreen = 1;
					break;
				case 2:
					game.initHelp();
					subScreen = 2;
					break;
				case 3:
					game.archive.beginPurchase(0);
					break;
				case 4:
					game.startTransition(0, (byte)3, 6);
					break;
			}
		} else if (KeyState.isJustPressed(131072)) {
			game.setState(backMode);
		}
	}

	/** The party members: the player slots of the main units. */
	private int[] party() {
		BattleField actors = game.actors;
		int count = 0;
		for (int i = 0; i < actors.partyRoles.length; i++) {
			if (actors.partyRoles[i] >= 0) {
				count++;
			}
		}
		int[] slots = new int[count];
		count = 0;
		for (int i = 0; i < actors.partyRoles.length; i++) {
			if (actors.partyRoles[i] >= 0) {
				slots[count++] = actors.slotMap[actors.partyRoles[i]];
			}
		}
		return slots;
	}

	/** The rows of the current character page. */
	private int rows() {
		Stats stats = game.actors.players[party()[member]];
		switch (page) {
			case 0:
				return party().length;
			case 1:
				return bagItems().length;
			case 2:
				return stats.equipment.length;
			case 3:
				return skillTable[stats.classId].length - 1;
			default:
				return talentTable[stats.classId].length;
		}
	}

	/** The ids of the items in the bag. */
	private int[] bagItems() {
		int count = 0;
		for (int i = 0; i < items.length; i++) {
			if (items[i] > 0) {
				count++;
			}
		}
		int[] ids = new int[count];
		count = 0;
		for (int i = 0; i < items.length; i++) {
			if (items[i] > 0) {
				ids[count++] = i;
			}
		}
		return ids;
	}

	/**
	 * LEFT and RIGHT turn the pages, UP and DOWN choose a row (on the first page, the party
	 * member), FIRE acts: uses an item on the member, takes an equipment off or puts it on,
	 * binds a skill to the next quick key, or spends a talent point.
	 */
	private void characterInput() {
		if (KeyState.isJustPressed(16400)) {
			page = page == 0 ? PAGES.length - 1 : page - 1;
			row = 0;
		} else if (KeyState.isJustPressed(32832)) {
			page = page == PAGES.length - 1 ? 0 : page + 1;
			row = 0;
		} else if (KeyState.isJustPressed(4100) && rows() > 0) {
			row = row == 0 ? rows() - 1 : row - 1;
		} else if (KeyState.isJustPressed(8448) && rows() > 0) {
			row = row == rows() - 1 ? 0 : row + 1;
		} else if (KeyState.isJustPressed(327712)) {
			act();
		} else if (KeyState.isJustPressed(131072)) {
			game.setState(backMode);
		}
		if (page == 0) {
			member = row;
		}
		if (row >= rows()) {
			row = Math.max(0, rows() - 1);
		}
	}

	private void act() {
		BattleField actors = game.actors;
		int slot = party()[member];
		Stats stats = actors.players[slot];
		switch (page) {
			case 1: {
				int[] ids = bagItems();
				if (row < ids.length) {
					useItem(actors.mainUnits[memberUnit()], (byte)ids[row]);
				}
				break;
			}
			case 2: {
				// Equipment: the record in place comes off, or the one the member owns goes on.
				short[] record = stats.equipment[row];
				if (record[0] >= 0) {
					short[] off = new short[record.length];
					for (int i = 1; i < off.length; i++) {
						off[i] = (short)-record[i];
					}
					BattleField.boostStats(stats, (byte)row, off);
					stats.equipment[row] = createItemRecord((short)-1);
				} else if (actors.equipmentIds[slot][row] >= 0) {
					stats.equipment[row] = createItemRecord(actors.equipmentIds[slot][row]);
					BattleField.boostStats(stats, (byte)row, stats.equipment[row]);
				}
				break;
			}
			case 3: {
				// Skill row + 1 goes onto the quick key that does not hold it: keys 1 and 3 take turns.
				byte skill = (byte)(row + 1);
				byte[] keys = stats.quickSkills;
				int key = keys[0] == skill ? 1 : 0;
				for (int i = 0; i < keys.length; i++) {
					if (keys[i] == skill) {
						keys[i] = -128;
					}
				}
				keys[key] = skill;
				actors.loadQuickSkills();
				break;
			}
			case 4: {
				// A talent point (one per level gained) raises a talent: column 11 names the
				// stat (0 HP, 1 MP, 3 attack, 4 defence) and column 12 the amount.
				if (stats.talentPoints > 0) {
					stats.talentLevels[row]++;
					stats.talentPoints--;
					addTalent(stats, talentTable[stats.classId][row], 1);
				}
				break;
			}
		}
	}

	private static void addTalent(Stats stats, short[] talent, int times) {
		short[] record = new short[6];
		record[0] = 0;
		switch (talent[11]) {
			case 0:
				record[2] = talent[12];
				break;
			case 1:
				record[3] = talent[12];
				break;
			case 3:
				record[4] = talent[12];
				break;
			case 4:
				record[5] = talent[12];
				break;
		}
		for (int i = 0; i < times; i++) {
			BattleField.boostStats(stats, (byte)0, record);
		}
	}

	/** The main unit of the member shown. */
	private int memberUnit() {
		int slot = party()[member];
		BattleField actors = game.actors;
		for (int i = 0; i < actors.partyRoles.length; i++) {
			if (actors.partyRoles[i] >= 0 && actors.slotMap[actors.partyRoles[i]] == slot) {
				return i;
			}
		}
		return 0;
	}

	/** Mode 7: the screen of the current step. */
	void render() {
		switch (actionType) {
			case 0:
				if (actionFlag == 11) {
					game.drawArchiveList();
				} else if (subScreen == 1) {
					game.drawMenu();
				} else if (subScreen == 2) {
					game.drawPage();
				} else {
					panel("系统");
					for (int i = 0; i < SYSTEM.length; i++) {
						line(SYSTEM[i], 120, 60 + i * 30, 17, i == row);
					}
				}
				break;
			case 1:
				drawCharacter();
				break;
			case 23:
				panel(regionInfo[game.battle.selectedIndex][0]);
				game.drawTextOutlined("前往挑战头目吗？", 120, 140, 17, 0xFFFFFF, 0);
				break;
		}
	}

	private void panel(String title) {
		game.fillRect(0x182030, 0, 0, 240, 320);
		game.fillRect(0x304060, 0, 0, 240, 24);
		game.drawTextOutlined(title, 120, 6, 17, 0xFFFFFF, 0);
		game.drawTextOutlined("确定", 5, 315, 36, 0xFFFFFF, 0);
		game.drawTextOutlined("返回", 235, 315, 40, 0xFFFFFF, 0);
	}

	private void line(String text, int x, int y, int anchor, boolean selected) {
		if (selected) {
			game.fillRect(0x506080, 10, y - 3, 220, 18);
		}
		game.drawTextOutlined(text, x, y, anchor, selected ? 0xFFF080 : 0xFFFFFF, 0);
	}

	private void drawCharacter() {
		BattleField actors = game.actors;
		int slot = party()[member];
		Stats stats = actors.players[slot];
		panel(roleNames[actors.slotRoleCodes[slot]][0]);
		for (int i = 0; i < PAGES.length; i++) {
			line(PAGES[i], 24 + i * 48, 30, 17, false);
			if (i == page) {
				game.drawRect(0xFFF080, i * 48 + 4, 28, 40, 16);
			}
		}
		int y = 56;
		switch (page) {
			case 0: {
				int[] members = party();
				for (int i = 0; i < members.length; i++) {
					line(roleNames[actors.slotRoleCodes[members[i]]][0] + " 等级" + actors.players[members[i]].level, 20, y + i * 18, 20, i == row);
				}
				y += members.length * 18 + 10;
				String[] lines = { "生命 " + stats.curHp[0] + "/" + stats.hp[0], "法力 " + stats.curMp[0] + "/" + stats.mp[0],
						"经验 " + stats.exp + "/" + stats.nextLevelExp, "攻击 " + (stats.attackGrowth[0] + stats.attackGrowth[1]),
						"防御 " + (stats.defenseGrowth[0] + stats.defenseGrowth[1]), "天赋点 " + stats.talentPoints };
				for (int i = 0; i < lines.length; i++) {
					line(lines[i], 20, y + i * 18, 20, false);
				}
				break;
			}
			case 1: {
				int[] ids = bagItems();
				for (int i = 0; i < ids.length; i++) {
					line(itemNames[ids[i]][0] + " x" + items[ids[i]], 20, y + i * 18, 20, i == row);
				}
				break;
			}
			case 2:
				for (int i = 0; i < stats.equipment.length; i++) {
					line(stats.equipment[i][0] < 0 ? "（无）" : "装备" + stats.equipment[i][0], 20, y + i * 18, 20, i == row);
				}
				break;
			case 3:
				for (int i = 1; i < skillTable[stats.classId].length; i++) {
					String key = stats.quickSkills[0] == i ? " [1]" : stats.quickSkills[1] == i ? " [3]" : "";
					line(skillNames[stats.classId][i][0] + key, 20, y + (i - 1) * 18, 20, i - 1 == row);
				}
				break;
			default:
				for (int i = 0; i < talentTable[stats.classId].length; i++) {
					line(talentNames[stats.classId][i][0] + " " + stats.talentLevels[i], 20, y + i * 18, 20, i == row);
				}
				break;
		}
	}

	// ------------------------------------------------------------------ saves

	/** The slot list's entry for the session: the party's levels (-1 for no one) and the play time. */
	private int[] slotRecord() {
		BattleField actors = game.actors;
		int[] record = new int[7];
		for (int i = 0; i < 4; i++) {
			record[i] = actors.isInTeam(i) ? actors.players[i].level : -1;
		}
		int seconds = fieldFrames * 80 / 1000;
		record[4] = seconds / 3600;
		record[5] = seconds / 60 % 60;
		record[6] = seconds % 60;
		return record;
	}

	/**
	 * Writes the session into a slot's store: record 1 the party, 2 the bag, 3 the progress, 4
	 * the place, 5 the play time; then the slot list shows it. Slot 4 is the system's own (the
	 * shop saves there). Saved on the world map, the place is the start of the region chosen.
	 */
	void save(int slot) {
		RmsStore store = game.saveStores[slot];
		store.open();
		while (store.getRecordCount() < 5) {
			store.addRecord(new byte[] { 0 });
		}
		try {
			BattleField actors = game.actors;
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
			for (int p = 0; p < actors.players.length; p++) {
				Stats stats = actors.players[p];
				out.writeShort(stats.level);
				out.writeInt(stats.exp);
				out.writeInt(stats.curHp[0]);
				out.writeInt(stats.curMp[0]);
				out.writeByte(stats.talentPoints);
				out.writeByte(stats.flagBits);
				out.write(stats.talentLevels);
				out.write(stats.quickSkills);
				for (int k = 0; k < stats.equipment.length; k++) {
					out.writeShort(actors.equipmentIds[p][k]);
					out.writeBoolean(stats.equipment[k][0] >= 0);
				}
			}
			for (int i = 0; i < actors.partyRoles.length; i++) {
				out.writeInt(actors.partyRoles[i]);
			}
			store.setRecord(1, bytes.toByteArray());
			bytes.reset();
			for (int i = 0; i < items.length; i++) {
				out.writeByte(items[i]);
			}
			for (int i = 0; i < statValues.length; i++) {
				out.writeInt(statValues[i]);
			}
			store.setRecord(2, bytes.toByteArray());
			bytes.reset();
			out.writeInt(bossesBeaten);
			out.writeInt(mainTask);
			out.writeInt(taskPhase);
			store.setRecord(3, bytes.toByteArray());
			bytes.reset();
			Fighter leader = actors.mainUnits[0];
			Board board = game.battle;
			boolean world = board.mapNumber == Board.WORLD_MAP;
			out.writeByte(world ? board.mapList[board.cursor][0] : board.mapNumber);
			out.writeShort(world ? 0 : leader.originX);
			out.writeShort(world ? 0 : leader.originZ);
			store.setRecord(4, bytes.toByteArray());
			bytes.reset();
			out.writeInt(fieldFrames);
			store.setRecord(5, bytes.toByteArray());
			out.close();
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
		store.close();
		game.setArchiveRecord(slot, slotRecord());
	}

	private java.io.DataInputStream record(int slot, int id) {
		return new java.io.DataInputStream(new java.io.ByteArrayInputStream(game.readStoreRecord(slot, id)));
	}

	/** The party of a slot (opcode 98, after opcode 16 has made the new game's). */
	void loadRecords(int slot) {
		BattleField actors = game.actors;
		try {
			java.io.DataInputStream in = record(slot, 1);
			for (int p = 0; p < actors.players.length; p++) {
				Stats stats = actors.createUnitStats(actors.playerAttributes[actors.levels[p]], in.readShort(), actors.levels[p]);
				stats.exp = in.readInt();
				int hp = in.readInt();
				int mp = in.readInt();
				stats.talentPoints = in.readByte();
				stats.flagBits = in.readByte();
				stats.talentLevels = new byte[14];
				in.readFully(stats.talentLevels);
				stats.quickSkills = new byte[4];
				in.readFully(stats.quickSkills);
				for (int t = 0; t < talentTable[stats.classId].length; t++) {
					addTalent(stats, talentTable[stats.classId][t], stats.talentLevels[t]);
				}
				for (int k = 0; k < stats.equipment.length; k++) {
					actors.equipmentIds[p][k] = in.readShort();
					stats.equipment[k] = createItemRecord(in.readBoolean() ? actors.equipmentIds[p][k] : -1);
					BattleField.boostStats(stats, (byte)k, stats.equipment[k]);
				}
				stats.curHp[0] = hp;
				stats.curMp[0] = mp;
				actors.players[p] = stats;
			}
			for (int i = 0; i < actors.partyRoles.length; i++) {
				actors.partyRoles[i] = in.readInt();
			}
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
	}

	/** The bag and the counters of a slot. */
	void loadTables(int slot) {
		try {
			java.io.DataInputStream in = record(slot, 2);
			for (int i = 0; i < items.length; i++) {
				items[i] = in.readByte();
			}
			for (int i = 0; i < statValues.length; i++) {
				statValues[i] = in.readInt();
			}
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
	}

	/** The progress of a slot: bosses beaten and the main task. */
	void loadFlags(int slot) {
		try {
			java.io.DataInputStream in = record(slot, 3);
			bossesBeaten = in.readInt();
			mainTask = in.readInt();
			taskPhase = in.readInt();
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
	}

	/** The place of a slot: the map, and where the party arrives on it (opcode 37). */
	void loadSaveSlot(int slot) {
		try {
			java.io.DataInputStream in = record(slot, 4);
			game.battle.mapNumber = in.readByte();
			game.battle.targetX = in.readShort();
			game.battle.targetY = in.readShort();
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
	}

	/** The play time of a slot (opcode 21). */
	void loadSlotData(int slot) {
		try {
			fieldFrames = record(slot, 5).readInt();
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
	}

	/** Adds to a counter; 79, 80 and 81 are the three kinds of 气 the shop sells. */
	void addStat(short id, int amount) {
		statValues[id] += amount;
	}
}
