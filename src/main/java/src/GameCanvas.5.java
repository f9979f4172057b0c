/*
 * Drives loading and state changes for the game through a byte script. runEventScript reads one
 * opcode per call from row index of animFrames and uses it to create the GameState, BattleState,
 * Board, BattleField and Camera objects, fill them from data files, or release them. Each table is
 * loaded with a RandomUtil load call, copied out of RandomUtil's shared static fields, and then
 * cleared with the matching clear call. When the row is used up, activeAnim is set to 1, and a
 * later call (once activeAnim reads -1) may start music and then either call setState or just set
 * mode. The asset loaders fill parallel tables that the drawing helpers at the end read in groups
 * of four shorts.
 */
package src;

import javax.microedition.lcdui.Canvas;

import unnamed.Dialog;

/**
 * Each subsystem is held in its own field so that single script opcodes can create, fill or drop
 * it, and later opcodes reach it through these fields.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public Dialog engine;
    GameMidlet midlet;
    /**
     * Opcode 0 creates this, opcode 97 calls its load and opcode 23 unloads it and sets it to
     * null, so opcode 0 has to run again before another 97.
     */
    private GameState gameState;
    /**
     * Indexed by selectedIndex(); opcodes 21 and 98 open the chosen store, read a save slot from
     * it and close it again.
     */
    RmsStore[] sprites;
    RmsStore currentSprite;
    ArchiveData archive;
    private SoundPlayer soundPlayer;
    /**
     * Created by opcode 12; opcodes 7, 10, 27, 28, 34 and 37 dereference it, so opcode 12 has to
     * come before them in a script.
     */
    Camera camera;
    /**
     * Opcode 96 sets this to null.
     */
    private Renderer dialogBox;
    /**
     * Created by opcode 2 and set to null by opcode 35; map loading in opcodes 4, 10 and 11 writes
     * into this object.
     */
    Board battle;
    /**
     * Created by opcode 3 and set to null by opcode 35; its drawFlag works as a step counter that
     * opcodes 5, 6 and 36 share.
     */
    BattleField actors;
    /**
     * Created by opcode 1 and set to null by opcode 35; opcode 15 fills its lookup tables.
     */
    BattleState battle2;
    private long frameStart;
    private long lastTime;
    /**
     * When the script ends, cursorY 2 copies animIndex here, and animIndex 8 takes
     * battle.defaultMode instead, changed to 8 when the board is not safe.
     */
    byte mode;
    /**
     * The state that setState receives once the script ends; its values 3, 8 and 12 also make the
     * board focus main unit 0.
     */
    byte animIndex;
    byte menuColumn;
    int[] colorBuffer;
    /**
     * Two rows of ten ints that hold the same entries except for the first two.
     */
    final int[ ][ ] palette = { { 16777215, 9262389, 0, 6674541, 4044011, 11689977, 16359727, 15348043, 1615615, 16777215 }
         , { 4044011, 0, 0, 6674541, 4044011, 11689977, 16359727, 15348043, 1615615, 16777215 } };
    int cameraX;
    int cameraY;
    int selected;
    int cursor;
    /**
     * Position within the current script row; every call that runs an opcode adds one to it,
     * including calls whose opcode has no case.
     */
    private byte counter;
    /**
     * Chooses which row of animFrames runEventScript plays.
     */
    private byte index;
    /**
     * Music for the end of the script: opcodes 92 to 95 and 100 set it, and any negative value
     * (opcode 100 gives -1) means no music is loaded.
     */
    private byte cursorX;
    /**
     * Chooses how the script ends: 0 and 1 switch state through setState, 2 only sets mode, and
     * any other value does nothing beyond garbage collection.
     */
    private byte cursorY;
    private Sprite2[ ] actors2;
    /**
     * loadLoadingAssets fills this, together with frameRects and animSequences, from one palette
     * load; they hold its palette, tileSet and paletteIndex parts in that order.
     */
    private short[ ] actorHp;
    private short[ ][ ] frameRects;
    private short[ ][ ] animSequences;
    private String[ ] labels;
    /**
     * Set to 1 as soon as the last opcode of a script runs; the end branch only acts while this
     * reads -1.
     */
    private byte activeAnim;
    private Sprite2[ ] enemies;
    /**
     * loadUiAssets fills this and enemyStats with the offsets and frame groups of the nine ui
     * images in enemies; drawUiLayer and drawUiSprite read them.
     */
    private short[ ] enemyHp;
    private short[ ][ ] enemyStats;
    short[ ][ ] mapData;
    private int elapsed;
    private short[ ][ ] encounterTable = { { 1, 4 }, { 12, 4 }, { 23, 8 }, { 33, 9 }, { 43, 3 }, { 53, 4 }, { 63, 6 }
         , { 345, 8 }, { 356, 8 } };
    private int[ ][ ] archiveRecords;
    byte animStep;
    byte menuCursor;
    private boolean paused;
    private byte confirmChoice;
    private int selected2 = -1;
    private String[ ] mapNames;
    private int loadedPage = -1;
    byte[ ] volumes = { 50, 50, 50, 50, 50 };
    private boolean autoUse;
    private String[ ] options;
    byte columns;
    byte frameIndex;
    private boolean effectFlag;
    private short bossHp;
    private boolean effectActive;
    private int originY;
    private int scrollOffset;
    boolean canEnter;
    byte blinkTimer;
    short[ ][ ] attackFrames;
    short[ ][ ] defendFrames;
    Sprite2[ ] defendSprites;
    short[ ] defendSpriteIds;
    short[ ][ ] effectData2;
    Sprite2[ ] batterySprites;
    short[ ] batteryData;
    short[ ][ ] batteryAnchors;
    /**
     * Opcode 26 fills this, offsetX, faceRects and faceOffsets from face.data and face.png.
     */
    Sprite2[ ] activeUnit;
    short[ ] offsetX;
    short[ ][ ] faceRects;
    short[ ][ ] faceOffsets;
    Sprite2[ ] chestImages;
    short[ ][ ] chestRects;
    short[ ][ ] chestOffsets;
    short[ ] bossSpriteIds;
    short[ ][ ] cameraTargetX;
    private byte[ ][ ] mapIndices = { { 102, 103 }, { 104 } };
    /**
     * Opcode 24 fills this and the uiSpriteIds, menuFrames, cursorMapY, dialogFrames and
     * dialogIcons tables from chest.data and chest.png.
     */
    Sprite2[ ] uiSprites;
    short[ ] uiSpriteIds;
    short[ ][ ] menuFrames;
    short[ ][ ] cursorMapY;
    short[ ][ ] dialogFrames;
    short[ ][ ] dialogIcons;
    private byte[ ] fontData;

    // Runs one opcode of the current loading script per call; once the script is done, switches to the target state.
    private void runEventScript() {
        // While opcodes remain, each call runs exactly one; once counter equals the row length,
        // every later call takes the end branch instead.
        if ( this.counter < animFrames[ index ].length ) {
            byte opcode = animFrames[ index ][ this.counter ];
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
                    game.battle2 = new BattleState( game );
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
                    RandomUtil.loadPalettes( "/data/minimapicon.data" );
                    battle.minimapPalette = RandomUtil.palette;
                    RandomUtil.clearPalettes();
                    battle.minimapIcons = new Sprite2[ 1 ];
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
                    byte mapNumber = game.battle.mapIndex;
                    Board battle1 = battle;
                    RandomUtil.loadMap( new StringBuffer().append( "/data/m" ).append( mapNumber ).append( ".data" ).toString() );
                    battle1.mapTag = RandomUtil.mapTag;
                    battle1.mapSpans = RandomUtil.mapSpans;
                    battle1.mapSprites = RandomUtil.mapSprites;
                    battle1.mapFrames = RandomUtil.mapFrames;
                    battle1.mapCells = RandomUtil.mapCells;
                    battle1.mapObjects = RandomUtil.mapObjects;
                    battle1.mapWidth = RandomUtil.mapHeader[ 0 ];
                    battle1.mapHeight = RandomUtil.mapHeader[ 1 ];
                    battle1.tileCount = RandomUtil.mapHeader[ 3 ];
                    // Half the tile count, rounded down by the shift: a tileCount of 33 gives 16.
                    battle1.halfTile = ( short )( battle1.tileCount >> 1 );
                    // The event file path is built from mapNumber, which is set here, so the map
                    // load has to happen before the event load.
                    battle1.mapNumber = mapNumber;
                    RandomUtil.clearMapData();
                    Board battle2 = game.battle;
                    RandomUtil.loadEventData( "/data/e" + battle2.mapNumber + ".data" );
                    battle2.stringTable = RandomUtil.stringTable;
                    battle2.mapLayerA = RandomUtil.mapLayerA;
                    battle2.mapLayerB = RandomUtil.mapLayerB;
                    battle2.mapLayerC = RandomUtil.mapLayerC;
                    battle2.mapGroups = RandomUtil.mapGroups;
                    RandomUtil.clearEventData();
                    break;
                }
                case 5: {
                    BattleField actors;
                    // Sets up one active code per call, so a script repeats opcode 5 once for each
                    // entry; drawFlag goes on rising past the end without loading anything and is
                    // not reset here.
                    if ( ( actors = game.actors ).drawFlag < actors.activeCodes.length ) {
                        actors.acquireSlot( actors.activeCodes[ actors.drawFlag ] );
                    }
                    actors.drawFlag++;
                    break;
                }
                case 6: {
                    BattleField actors;
                    // Sets one slot value per call for slots 0 to 3 and then puts drawFlag back to
                    // 0 after the fourth, so opcode 36 can start counting from zero after it.
                    if ( ( actors = game.actors ).drawFlag < 4 ) {
                        actors.setSlotValue( actors.drawFlag, actors.levels[ actors.drawFlag ] );
                    }
                    actors.drawFlag++;
                    if ( actors.drawFlag == 4 ) {
                        actors.drawFlag = 0;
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
                        if ( actors.fallbackCodes[ i ] >= 0 ) {
                            // Reads players, which opcode 16 builds, and writes into mainUnits,
                            // which opcode 8 allocates, so both must come earlier in the script.
                            fighter.registerHit( actors.players[ actors.slotMap[ actors.fallbackCodes[ i ] ] ] );
                            actors.mainUnits[ i ] = actors.initUnit( fighter, i, actors.fallbackCodes[ i ] );
                            actors.mainUnits[ i ].setFacing( ( byte )1 );
                            actors.mainUnits[ i ].setBounds( 100, 0, 230 );
                            actors.mainUnits[ i ].setAction( ( byte )0, ( byte )0, ( byte )0, 0, 0 );
                        }
                    }
                    actors.findActivePair();
                    Camera camera = actors.game.camera;
                    Fighter fighter = actors.mainUnits[ 0 ];
                    Camera camera2 = camera;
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
                    actors.structures = new Sprite3[ 30 ];
                    for ( int i = 0; i < actors.structures.length; i++ ) {
                        actors.structures[ i ] = new Sprite3( actors.game );
                    }
                    actors.altEffects = new Sprite3[ 30 ];
                    for ( int i = 0; i < actors.altEffects.length; i++ ) {
                        actors.altEffects[ i ] = new Sprite3( actors.game );
                    }
                    actors.effects = new Sprite3[ 20 ];
                    for ( int i = 0; i < actors.effects.length; i++ ) {
                        actors.effects[ i ] = new Sprite3( actors.game );
                    }
                    break;
                }
                case 9: {
                    BattleField actors = game.actors;
                    // intGrid is loaded twice before it is cleared; the first result is copied
                    // into costs before the second load replaces it, and byteGrid is handled the
                    // same way four times.
                    RandomUtil.loadAnimations( "/data/role.data" );
                    actors.formationOffsets = RandomUtil.animFrames;
                    actors.formationShapes = RandomUtil.animFramesAlt;
                    RandomUtil.clearAnimations();
                    RandomUtil.loadIntGrid( "/data/playerattribute.data" );
                    actors.costs = RandomUtil.intGrid;
                    RandomUtil.loadIntGrid( "/data/enemyattribute.data" );
                    actors.indexTableB = RandomUtil.intGrid;
                    RandomUtil.clearIntGrid();
                    RandomUtil.loadByteGrid( "/data/rolebase.data" );
                    actors.codeBytes = RandomUtil.byteGrid;
                    RandomUtil.loadByteGrid( "/data/flushlist.data" );
                    actors.codeTable = RandomUtil.byteGrid;
                    RandomUtil.loadByteGrid( "/data/dropitemlist0.data" );
                    actors.labels = RandomUtil.byteGrid;
                    RandomUtil.loadByteGrid( "/data/dropitemlist1.data" );
                    actors.alphabet = RandomUtil.byteGrid;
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
                        short s1;
                        short s2;
                        // maxX and maxY only rise here and are never reset, so the result also
                        // depends on the values the Board held before.
                        if ( ( s2 = ( short )( battle.mapGrid[ battle.mapIds[ i ] ][ 0 ] + ( s1 = battle.spawnData[ row ][ 0 ] ) / 10 ) ) > battle.maxX ) {
                            battle.maxX = s2;
                        }
                        short s3;
                        short s4;
                        if ( ( s4 = ( short )( battle.mapGrid[ battle.mapIds[ i ] ][ 1 ] + ( s3 = battle.spawnData[ row ][ 1 ] ) / 10 ) ) > battle.maxY ) {
                            battle.maxY = s4;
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
                    // Records progress for the current map number through battle2, which opcode 1
                    // must already have created.
                    game.battle2.updateProgress( 3, ( short )0, ( short )game.battle.mapNumber, -1 );
                    break;
                }
                case 11: {
                    Board battle;
                    ( battle = game.battle ).mapType = battle.mapTypes[ battle.mapIndex ];
                    battle.mapIds = battle.mapList[ battle.mapType ];
                    battle.spawnCounts = new int[ battle.mapIds.length ];
                    battle.spawnData = new short[ battle.mapIds.length ][ ];
                    battle.spawnOffsets = new short[ battle.mapIds.length ][ ][ ];
                    battle.spawnRects = new short[ battle.mapIds.length ][ ][ ][ ];
                    battle.spawnFrames = new short[ battle.mapIds.length ][ ][ ][ ][ ];
                    battle.spawnFlags = new byte[ battle.mapIds.length ][ ][ ];
                    battle.spawnSizes = new short[ battle.mapIds.length ][ ][ ];
                    for ( int i = 0; i < battle.mapIds.length; i++ ) {
                        // Loads each sub-map into its own row of the spawn arrays; the header row
                        // goes into spawnData, which opcode 10 then reads with rowFor.
                        RandomUtil.loadMap( "/data/m" + battle.mapIds[i] + ".data" );
                        battle.spawnCounts[i] = RandomUtil.mapTag;
                        battle.spawnOffsets[i] = RandomUtil.mapSpans;
                        battle.spawnRects[i] = RandomUtil.mapSprites;
                        battle.spawnFrames[i] = RandomUtil.mapFrames;
                        battle.spawnFlags[i] = RandomUtil.mapCells;
                        battle.spawnSizes[i] = RandomUtil.mapObjects;
                        battle.spawnData[i] = RandomUtil.mapHeader;
                        RandomUtil.clearMapData();
                    }
                    game.battle.buildSpawns();
                    Board battle1;
                    ( battle1 = game.battle ).hasWeather = false;
                    battle1.weatherId = battle1.mapRules[ battle1.mapType ][ 4 ];
                    // Weather loads only when column 4 of the map rules is zero or more; a
                    // negative id leaves hasWeather false and none of the weather fields are set.
                    if ( battle1.weatherId >= 0 ) {
                        battle1.hasWeather = true;
                        RandomUtil.loadPalettes( "/data/weather" + battle1.weatherId + ".data" );
                        battle1.weatherPalette = RandomUtil.palette;
                        battle1.weatherTable = RandomUtil.tileSet;
                        battle1.weatherMask = RandomUtil.paletteIndex;
                        RandomUtil.clearPalettes();
                        battle1.weatherImages = new Sprite2[ 1 ];
                        battle1.weatherImages[ 0 ] = ImageCache.load( "/ui/weather" + battle1.weatherId + ".png" );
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
                    // Fills lookup tables in battle2 from text, short, int, tile and three-level
                    // text grids, clearing each kind after use; loadData and initSlots run last,
                    // after all the tables are in place.
                    BattleState battle2 = game.battle2;
                    RandomUtil.loadTextGrid( "/data/iteminfo.data" );
                    battle2.itemNames = RandomUtil.textGrid;
                    RandomUtil.loadTextGrid( "/data/tongjiinfo.data" );
                    battle2.categoryNames = RandomUtil.textGrid;
                    RandomUtil.loadTextGrid( "/data/chengjiuinfo.data" );
                    battle2.achievementInfo = RandomUtil.textGrid;
                    RandomUtil.clearTextGrid();
                    RandomUtil.loadShortGrid( "/data/zhuangbeidata.data" );
                    battle2.classTable = RandomUtil.shortGrid;
                    RandomUtil.loadShortGrid( "/data/zhuangbeicailiao.data" );
                    battle2.recipeData = RandomUtil.shortGrid;
                    RandomUtil.clearShortGrid();
                    RandomUtil.loadIntGrid( "/data/zhuangbeiqi.data" );
                    battle2.costTable = RandomUtil.intGrid;
                    RandomUtil.clearIntGrid();
                    RandomUtil.loadIntGrid( "/data/itemdata.data" );
                    battle2.statTable = RandomUtil.intGrid;
                    RandomUtil.clearIntGrid();
                    RandomUtil.loadTileGrid( "/data/tianfudata.data" );
                    battle2.characterData = RandomUtil.tileGrid;
                    RandomUtil.loadTileGrid( "/data/jinengdata.data" );
                    battle2.equipTable = RandomUtil.tileGrid;
                    RandomUtil.clearTileGrid();
                    RandomUtil.loadShortGrid( "/data/zuhejidata.data" );
                    battle2.bonusTable = RandomUtil.shortGrid;
                    RandomUtil.loadShortGrid( "/data/zhaohuanshoudata.data" );
                    battle2.keyframes = RandomUtil.shortGrid;
                    RandomUtil.clearShortGrid();
                    RandomUtil.loadTextGrid3( "/data/tianfuinfo.data" );
                    battle2.heroLabels = RandomUtil.textGrid3;
                    RandomUtil.loadTextGrid3( "/data/jinenginfo.data" );
                    battle2.pageItemNames = RandomUtil.textGrid3;
                    RandomUtil.clearTextGrid3();
                    RandomUtil.loadTextGrid( "/data/zuhejiinfo.data" );
                    battle2.menuNames = RandomUtil.textGrid;
                    RandomUtil.loadTextGrid( "/data/zhaohuanshouinfo.data" );
                    battle2.summonDescs = RandomUtil.textGrid;
                    RandomUtil.loadTextGrid( "/data/roleinfo.data" );
                    battle2.bonusNames = RandomUtil.textGrid;
                    RandomUtil.loadTextGrid( "/data/areainfo.data" );
                    battle2.itemDescs = RandomUtil.textGrid;
                    RandomUtil.clearTextGrid();
                    battle2.loadData();
                    game.battle2.initSlots();
                    break;
                }
                case 16: {
                    BattleField actors;
                    ( actors = game.actors ).players = new Stats[ actors.levels.length ];
                    for ( byte slot = 0; slot < actors.players.length; slot++ ) {
                        actors.players[ slot ] = actors.createUnitStats( actors.costs[ actors.levels[slot] ], ( short )actors.unlockCosts[slot], actors.levels[ slot ] );
                        Stats stats = actors.players[ slot ];
                        byte flags = actors.patterns[ slot ];
                        Stats stats2 = stats;
                        stats.flagBits = flags;
                        Stats stats3 = actors.players[ slot ];
                        byte[ ] buffs = actors.thresholds[ slot ];
                        Stats stats4 = stats3;
                        stats3.buffTimers = buffs;
                        // Only slots below ranges.length get item slots, a rebirth count and
                        // skills; the other players keep only their stats, flags and buff timers.
                        if ( slot < actors.ranges.length ) {
                            Stats stats5 = actors.players[ slot ];
                            byte[ ] slots = actors.bonusTable[ slot ];
                            Stats stats6 = stats5;
                            stats5.itemSlots = slots;
                            Stats stats7 = actors.players[ slot ];
                            byte rebirth = actors.rebirthCounts[ slot ];
                            Stats stats8 = stats7;
                            stats7.rebirthCount = rebirth;
                            for ( byte k = 0; k < actors.players[slot].skillSlots.length; k++ ) {
                                // For each skill slot k, a record is built from ranges[slot][k],
                                // stored in the slot and then applied to the stats through
                                // boostStats; pendingSkill is reused each time.
                                actors.pendingSkill = actors.game.battle2.createItemRecord( ( short )actors.ranges[ slot ][ k ] );
                                Stats stats9 = actors.players[ slot ];
                                short[ ] pending = actors.pendingSkill;
                                byte kk = k;
                                Stats stats10 = stats9;
                                stats9.skillSlots[ kk ] = pending;
                                BattleField.boostStats( actors.players[ slot ], k, actors.pendingSkill );
                            }
                        }
                    }
                    break;
                }
                case 17:
                    game.battle2.initStats();
                    break;
                case 21: {
                    BattleState battle2 = game.battle2;
                    // selectedIndex() picks which store to open; the store is closed again once
                    // loadSlotData has read from it.
                    int slot = game.selectedIndex();
                    BattleState battle3 = battle2;
                    battle2.game.sprites[ slot ].open();
                    battle3.loadSlotData( slot );
                    battle3.game.sprites[ slot ].close();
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
                    game.loadMapData();
                    GameCanvas game2 = game;
                    RandomUtil.loadPalettes( "/data/chest.data" );
                    game2.uiSpriteIds = RandomUtil.palette;
                    game2.menuFrames = RandomUtil.layerG;
                    game2.cursorMapY = RandomUtil.layerH;
                    game2.dialogFrames = RandomUtil.tileSet;
                    game2.dialogIcons = RandomUtil.paletteIndex;
                    RandomUtil.clearPalettes();
                    game2.uiSprites = new Sprite2[ 1 ];
                    game2.uiSprites[ 0 ] = ImageCache.load( "/role/chest.png" );
                    break;
                }
                case 25:
                    game.loadItems();
                    break;
                case 26: {
                    GameCanvas game2 = game;
                    RandomUtil.loadPalettes( "/data/face.data" );
                    game2.offsetX = RandomUtil.palette;
                    game2.faceRects = RandomUtil.tileSet;
                    game2.faceOffsets = RandomUtil.paletteIndex;
                    RandomUtil.clearPalettes();
                    game2.activeUnit = new Sprite2[ 1 ];
                    game2.activeUnit[ 0 ] = ImageCache.load( "/ui/face.png" );
                    break;
                }
                case 27: {
                    // Places the units before the camera takes main unit 0 as its target and snaps
                    // to it, and only after that sets up the layers, turn state and fade.
                    game.actors.moveUnits();
                    Camera camera = game.camera;
                    Fighter fighter = game.actors.mainUnits[ 0 ];
                    Camera camera2 = camera;
                    camera.target = fighter;
                    game.camera.snapToTarget();
                    game.battle.initLayers();
                    game.actors.initTurn();
                    game.actors.resetTurn2();
                    game.resetFade();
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
                    Camera camera2 = camera;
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
                    game.battle2 = null;
                    break;
                case 36: {
                    BattleField actors;
                    // Writes into the entries from index 4 upward: drawFlag 1 uses entry 5, and
                    // the role stored there comes from fallbackRoles.
                    int i = ( actors = game.actors ).drawFlag + 4;
                    actors.scratch[ i ] = actors.fallbackRoles[actors.drawFlag];
                    // A negative role leaves that entry's animation tables and action set
                    // unchanged; otherwise column 1 of codeBytes chooses the r data file and
                    // column 0 chooses the opcode sequence.
                    if ( actors.scratch[ i ] >= 0 ) {
                        RandomUtil.loadPalettes( "/data/r" + actors.codeBytes[ actors.scratch[ i ] ][ 1 ] + ".data" );
                        actors.actionCosts[ i ] = RandomUtil.palette;
                        actors.animationA[ i ] = RandomUtil.layerG;
                        actors.altTable[ i ] = RandomUtil.layerH;
                        actors.animationC[ i ] = RandomUtil.tileSet;
                        actors.animationD[ i ] = RandomUtil.paletteIndex;
                        RandomUtil.clearPalettes();
                        actors.actionSets[ i ] = BattleField.loadActionSet( actors.opcodeSeqs[ actors.codeBytes[ actors.scratch[ i ] ][ 0 ] ] );
                    }
                    actors.drawFlag++;
                    // drawFlag goes back to 0 once every fallback role has been handled, so the
                    // next group of repeated opcodes starts from zero.
                    if ( actors.drawFlag == actors.fallbackRoles.length ) {
                        actors.drawFlag = 0;
                    }
                    break;
                }
                case 37: {
                    // Works like opcode 27, but starts with restoreUnits instead of moveUnits and
                    // does not call initTurn.
                    game.actors.restoreUnits();
                    Camera camera = game.camera;
                    Fighter fighter = game.actors.mainUnits[ 0 ];
                    Camera camera2 = camera;
                    camera.target = fighter;
                    game.camera.snapToTarget();
                    game.battle.initLayers();
                    game.actors.resetTurn2();
                    game.resetFade();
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
                    game.cursorX = 3;
                    break;
                case 93: {
                    Board battle;
                    byte cursorValue;
                    // When finishGroup returns true for this map, column 6 of the map rules gives
                    // the music; otherwise column 5 does.
                    if ( ( battle = game.battle ).game.actors.finishGroup( battle.mapNumber ) ) {
                        cursorValue = battle.mapRules[ battle.mapType ][ 6 ];
                    } else {
                        cursorValue = battle.mapRules[ battle.mapType ][ 5 ];
                    }
                    game.cursorX = cursorValue;
                    break;
                }
                case 94:
                    game.cursorX = 7;
                    break;
                case 95:
                    game.cursorX = 3;
                    break;
                case 96:
                    game.dialogBox = null;
                    break;
                case 97:
                    game.gameState.load();
                    game.initTexts();
                    game.initAbout();
                    break;
                case 98: {
                    BattleState battle2 = game.battle2;
                    // The store stays open while records, tables, flags and the save slot are read
                    // in turn, and it is closed afterwards.
                    int slot = game.selectedIndex();
                    BattleState battle3 = battle2;
                    battle2.game.sprites[ slot ].open();
                    battle3.loadRecords( slot );
                    battle3.loadTables( slot );
                    battle3.loadFlags( slot );
                    battle3.loadSaveSlot( slot );
                    battle3.game.sprites[ slot ].close();
                    // Copies the saved map number into mapIndex, which opcode 4 reads to choose
                    // which map files to load.
                    battle3.game.battle.mapIndex = battle3.game.battle.mapNumber;
                    break;
                }
                case 99:
                    game.loadUiAssets();
                    break;
                case 100:
                    game.cursorX = -1;
                    break;
                default: break;
            }
            // The step count rises for every opcode, including those with no case.
            this.counter++;
            // activeAnim becomes 1 as soon as the last opcode has run, and the return skips
            // garbage collection for this call.
            if ( this.counter == animFrames[ index ].length ) {
                activeAnim = 1;
                return;
            }
        } else {
            switch ( cursorY ) {
                case 0:
                case 1:
                    // Music and the state change happen only while activeAnim reads -1; while it
                    // stays at 1 from the script's end, each call just runs garbage collection.
                    if ( activeAnim == -1 ) {
                        // Music is loaded and started before setState, and it is skipped when
                        // cursorX is negative.
                        if ( cursorX >= 0 ) {
                            loadMusic( cursorX );
                            soundPlayer.play();
                        }
                        setState( ( int )this.animIndex );
                        switch ( this.animIndex ) {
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
                    mode = this.animIndex;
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
        RandomUtil.loadPalettes( "/data/loading.data" );
        actorHp = RandomUtil.palette;
        frameRects = RandomUtil.tileSet;
        animSequences = RandomUtil.paletteIndex;
        RandomUtil.clearPalettes();
        actors2 = new Sprite2[ 2 ];
        for ( int i = 0; i < actors2.length; i++ ) {
            // Loads loading0.png and loading1.png into the two sprite slots, in the order of the
            // index.
            actors2[ i ] = ImageCache.load( "/ui/loading" + i + ".png" );
        }
    }

    /**
     * Called by opcode 99; every drawing helper that uses enemies and enemyHp needs it to have
     * run.
     */
    private void loadUiAssets() {
        RandomUtil.loadPalettes( "/data/ui.data" );
        enemyHp = RandomUtil.palette;
        enemyStats = RandomUtil.tileSet;
        mapData = RandomUtil.paletteIndex;
        RandomUtil.clearPalettes();
        enemies = new Sprite2[ 9 ];
        for ( int i = 0; i < enemies.length; i++ ) {
            // Loads ui0.png through ui8.png, one for each of the nine slots.
            enemies[ i ] = ImageCache.load( "/ui/ui" + i + ".png" );
        }
    }

    public final void drawUiLayer( int layer, int x, int y, int mode ) {
        // Each row of enemyStats is a flat run of four-short groups; the first and fourth values
        // fill the places drawUiSprite uses for sprite id and frame, and the middle two fill the
        // places it sets to zero.
        for ( int i4 = 0; i4 < enemyStats[ layer ].length; i4 += 4 ) {
            drawSprite( enemies, enemyHp, enemyStats[ layer ][ i4 ], enemyStats[ layer ][ i4 + 1 ], enemyStats[ layer ][ i4 + 2 ], mode, enemyStats[ layer ][ i4 + 3 ], x, y );
        }
    }

    public final void drawUiSprite( int spriteId, int x, int y, int flags, int frame ) {
        // Draws one sprite from the ui set with both middle values at zero, which is a single
        // group of the kind drawUiLayer reads, given directly.
        drawSprite( enemies, enemyHp, spriteId, 0, 0, flags, frame, x, y );
    }

    public final void drawSpriteFrames( Sprite2[ ] sprites, short[ ] offsets, short[ ][ ] frames, int frameIndex, int x, int y, int extra ) {
        // Uses the same four-short group layout as drawUiLayer on any sprite set, always passing
        // 20 as the mode.
        for ( int i4 = 0; i4 < frames[ frameIndex ].length; i4 += 4 ) {
            drawSprite( sprites, offsets, frames[ frameIndex ][ i4 ], frames[ frameIndex ][ i4 + 1 ], frames[ frameIndex ][ i4 + 2 ], 20, frames[ frameIndex ][ i4 + 3 ], x, y );
        }
    }
}
