/*
 * Runs one combat unit on the battle field. setup() binds sprite data and clears combat state, and
 * each frame tick() (or the reduced updateSimple()) advances timers, handles the end of animation
 * steps, moves the unit and fires frame scripts. An action is a row of animSets loaded by
 * setAction(). Its actionCode decides what happens when that step ends, and its script group
 * drives triggerScripts() to spawn attacks, effects and summoned helpers. Incoming hits go through
 * calcDamage() or reactToHit(), which combine stats, owner buffs, statuses and the element table,
 * and then take HP through applyDamage() so an active shield absorbs damage first. Status effects
 * share a 15-bit mask with parallel timer, value and indicator-slot arrays, which
 * startStatusEffect() and endStatus() keep in step.
 */
package src;

import java.util.Vector;

/**
 * Sprite subclass for combat units.
 * Adds stats, HP/MP, skills, buffs, AI movement, attack phases, drawing and status effects.
 */
public final class Fighter extends Sprite
{
    /**
     * Fixed pool of five floating texts and numbers. showText() and showNumber() take the first
     * entry whose framesLeft is 0, and drop the popup when all five are busy.
     */
    private Popup[] popups = new Popup[5];
    /**
     * Null until setStats() runs. tick(), updateDisplayValues() and clearAllEffects() check for
     * null, but damage, healing and status code assume it is set.
     */
    Stats stats;
    /**
     * reset() sets behavior to 1; statuses 5 and 12 set it to 9 and put it back to 1 when they
     * expire.
     */
    short  behavior;
    short  behaviorTimer;
    short  scheduleIndex;
    short  scheduleTicks;
    short  poseTimer;
    /**
     * Counted down once per tick. While above zero, reactToHit() ignores hits and the
     * damage-over-time statuses 4 and 8 skip their damage. setActive(false) parks it at 10000.
     */
    short  cooldown;
    boolean patrolTowardMin;
    /**
     * Height above the origin at which popups and the effect from startEffect() are placed.
     * setup() derives it from the sprite rects; large fighters use a fixed 100.
     */
    short  headHeight;
    short[][]  aiProfile;
    Fighter        partner;
    /**
     * Zero means no time limit. Helpers summoned by script entries 4 and 5 start at 600, and
     * tick() forces the defeat action when it runs out.
     */
    short  lifeTimer;
    boolean showGauge;
    /**
     * Holds byte[3] entries of {spriteType, spriteTypeIndex, hit count}, which registerHit() uses
     * to enforce maxHits per target. It is cleared each time the skill action state 7 starts.
     */
    private Vector hitHistory;
    short  statusFlags;
    short  pose;
    /**
     * Index 5 is the element row and column used in elementTable. Index 7 equal to 1 on an enemy
     * turns its death into the special sequence in calcDamage().
     */
    byte[] attributes;
    byte   team;
    byte   stepMode;
    byte   bodyType;
    short  textGroup;
    short  lastTarget;
    byte   aiMode;
    private short targetX;
    private short targetZ;
    /**
     * 0 = free movement driven by direction, 1 = following the waypoints from setPath(), 2 =
     * walking to the point from setTarget(). Every move action starts at 0, so setPath() and
     * setTarget() assign it after calling setAction().
     */
    byte   aiState;
    boolean isLarge;
    byte   hpItemDelay;
    byte   mpItemDelay;
    byte   noItemTextDelay;
    /**
     * Count of heavy hits (10 or more damage) taken in quick succession, capped at 5. chainTimer
     * clears it 30 ticks after the last heavy hit.
     */
    private byte  chainCount;
    private byte  chainTimer;
    /**
     * Motion parameters of the current animation step or hit reaction. The speeds are held as
     * magnitudes, with their directions kept separately in signX and signZ.
     */
    private short moveSpeed;
    private short moveAccel;
    private short jumpSpeed;
    private short jumpAccel;
    private short depthSpeed;
    private short depthAccel;
    private byte  signX;
    private byte  signZ;
    private byte  skillIndex;
    /**
     * Three buff rows of six columns: kind, percent, status, strength, chance, duration. Kind -1
     * marks a free row. useSkill() rebuilds the table, and owner.buffs is what attacks, shields
     * and heals read.
     */
    short[][]  buffs;
    byte   skillLevel;
    byte   attackPhase;
    private int damageTaken;
    /**
     * Set to 0 at the start of each hit. calcDamage() sets it to -1 when the hit lands during
     * animation 4, in which case no damage is applied.
     */
    byte   hitResult;
    /**
     * Gauge values that trail the real HP and MP. updateDisplayValues() lowers them gradually and
     * snaps them up when the real value rises.
     */
    int    displayHp = 0;
    int    displayMp      = 0;
    /**
     * Points of damage the shield can still absorb. applyDamage() consults it only while
     * shieldTimer is above zero.
     */
    private int shieldAmount;
    int    shieldTimer;
    /**
     * Effect-slot indexes of up to four lasting effects attached by script entry type 6, indexed
     * by the script entry number. -1 marks an empty slot.
     */
    private int[] attachedEffects = new int[4];
    /**
     * Bit n set means status n is active. Only hasStatus(), startStatusEffect(), endStatus() and
     * the death branches in updateStatus() touch it.
     */
    private short statusMask;
    short[] statusTimers = new short[15];
    private int[] statusValues  = new int[15];
    /**
     * Effect slot of the indicator sprite for each status, or -1 when none is shown. It is indexed
     * by status number, like statusTimers and statusValues.
     */
    private int[] statusSlots   = new int[15];
    /**
     * Remaining ticks of the effect started by startEffect(). updateEffect() draws the effect only
     * while this is positive.
     */
    byte   fxTimer;
    private byte  fxType;
    private byte  fxFrame;
    private byte  fxCounter;
    private short fxX;
    private short fxY;
    /**
     * Path in pixel coordinates while aiState is 1, or null. setPath() converts the cell
     * coordinates returned by findPath in place.
     */
    private int[][] waypoints;
    private int   waypointIndex;
    int   pathX;
    int   pathZ;
    byte  pathTicks;
    /**
     * Position and facing recorded by saveState(). Action code 21 copies them into the throw point
     * before each step, so every step restarts from the same spot.
     */
    private short savedX;
    private short savedZ;
    private byte  savedDir;
    /**
     * Point and facing that action codes 21 and 22 teleport to when their step starts. Attack
     * phase 3 also watches this point to decide when to retire.
     */
    private short throwX;
    private short throwY;
    private short throwZ;
    private byte  throwDir;
    /**
     * Countdown used by action codes 20 to 22: set to 7 for code 20 and 5 for codes 21 and 22, and
     * decremented once per tick in tick().
     */
    private byte  attackTimer;
    /**
     * Stop point for action state 11. setLock() sets it, and summoned helpers lock onto their
     * spawn position.
     */
    short lockX;
    short lockZ;
    /**
     * Stop point for action state 10. Movement ends once the origin reaches it in the direction of
     * travel.
     */
    private int   boundX;
    private int   boundZ;

    /**
     * Allocates the popup pool, the hit history and the buff table.
     * @param canvas game canvas
     */
    public Fighter(GameCanvas canvas)
    {
        // The popup pool is filled here and never reallocated, so setup() only needs to reset
        // framesLeft.
        super(canvas);
        for (byte index = 0; index < popups.length; index++)
            popups[index] = new Popup(canvas);
        hitHistory = new Vector();
        // Three buff rows of six columns each. useSkill() assumes this shape when it finds a free
        // row.
        buffs      = new short[3][6];
    }

    /**
     * Configures this fighter with its sprite data and resets its combat state.
     */
    public final void setup(byte type, byte id, int slot,
        CachedImage[] spriteImages, short[] spritePalette, short[][] spritePoints,
        short[][] spriteRects, short[][] spriteMeta, short[][] spriteSequences,
        short[][][] scriptData, short[][][] frameData)
    {
        // Works on a new array so that the image swap below does not change the array the caller
        // passed in.
        CachedImage[] imageCopy = new CachedImage[spriteImages.length];
        for (int i = 0; i < imageCopy.length; i++)
            imageCopy[i] = spriteImages[i];

        // For sprite types 0 and 2, images with cacheIndex 2 or 3 are replaced by ImageCache
        // entries 0 and 1. Other types keep the images as given.
        switch (type)
        {
            case 0:
            case 2:
                for (int i = 0; i < imageCopy.length; i++)
                {
                    if (imageCopy[i].cacheIndex == 2)
                        imageCopy[i] = ImageCache.get(0);
                    else if (imageCopy[i].cacheIndex == 3)
                        imageCopy[i] = ImageCache.get(1);
                }
                break;
        }

        initParts(type, id, slot, imageCopy, spritePalette,
            spritePoints, spriteRects, spriteMeta, spriteSequences,
            scriptData, frameData);

        // Negates the top edge of the rect used by the first frame of action 0 and adds 10. For
        // example, a top of -70 gives a headHeight of 80.
        headHeight = (short)(-spriteRects[actions[0][1]][1] + 10);
        setPlayMode(1);

        // A fighter is its own owner, so lookups such as attacker.owner.buffs or
        // attacker.owner.spriteType resolve to the fighter itself when it hits directly.
        owner = this;

        for (byte index = 0; index < popups.length; index++)
            popups[index].framesLeft = 0;

        statusFlags = 0;

        // reset() sets behavior to 1 and clears the schedule and pose counters. The remaining
        // combat state is cleared by the assignments that follow.
        reset();
        lifeTimer = 0;
        actionDelay  = 0;
        showGauge = false;
        statusMask = 0;
        textGroup = -1;
        lastTarget  = -1;

        // -1 marks slots with no effect, so clearSlot(), endStatus() and setActive() skip them.
        for (int i = 0; i < statusSlots.length; i++)
            statusSlots[i] = -1;

        for (int i = 0; i < attachedEffects.length; i++)
            attachedEffects[i] = -1;

        isLarge = false;

        // Sprites 20 to 22 are the large fighters. They move without walkability checks, never
        // flinch, go straight to the defeat action on death, and have their damage numbers shifted
        // 30 pixels forward.
        if (spriteName >= 20 && spriteName <= 22)
        {
            isLarge = true;
            headHeight = 100;
        }

        hpItemDelay = 0;
        mpItemDelay     = 0;
        noItemTextDelay     = 0;
        chainTimer   = 0;
        chainCount   = 0;
    }

    /**
     * Sets active/inactive state and syncs the attached effect sprites.
     * @param active true = active
     */
    public final void setActive(boolean active)
    {
        // Indicator and attached effect sprites follow the fighter's visibility, so hiding the
        // fighter also hides its status markers.
        this.active = active;
        for (int i = 0; i < statusSlots.length; i++)
        {
            if (statusSlots[i] >= 0)
                game.actors.effects[statusSlots[i]].active = this.active;
        }

        for (int i = 0; i < attachedEffects.length; i++)
        {
            if (attachedEffects[i] >= 0)
                game.actors.effects[attachedEffects[i]].active = this.active;
        }

        // Outside the skill state 7, deactivation sets cooldown to 10000, which blocks
        // reactToHit() and pauses poison-like damage. Activation clears it to 0.
        if (actionState != 7)
        {
            if (this.active)
                cooldown = 0;
            else
                cooldown = 10000;
        }
    }

    /**
     * Resets the action counters and the pose.
     */
    public final void reset()
    {
        // Behavior 1 is the state the statuses 5 and 12 restore when they expire.
        behavior = 1;
        behaviorTimer        = 0;
        scheduleIndex  = 0;
        scheduleTicks  = 0;
        pose         = 0;
    }

    /**
     * Sets the pose and resets the pose timer.
     */
    public final void setPose(int newPose)
    {
        pose      = (short)newPose;
        poseTimer = 0;
    }

    /**
     * Main per-frame update: timers, script dispatch, AI movement and physics.
     */
    public final void tick()
    {
        // The stun timer counts down to 0 once, then forces the defeat action, so summoned helpers
        // with lifeTimer 600 disappear after 600 ticks.
        if (lifeTimer > 0 && --lifeTimer == 0)
            setAction((byte)5, (byte)0, (byte)0, 5, 0);

        // Decremented before anything else, so a cooldown of 30 blocks reactToHit() for 30 ticks.
        if (cooldown > 0)
            cooldown--;

        // When the shield times out, all four attached effect slots are cleared, not just the one
        // showing the shield.
        if (shieldTimer > 0)
        {
            shieldTimer--;
            if (shieldTimer == 0)
                clearSlots();
        }

        if (chainTimer > 0)
        {
            chainTimer--;
            if (chainTimer == 0)
                chainCount = 0;
        }

        // A positive actionDelay (hit-stop) skips all action, movement and script logic for this
        // tick. Only the floor lookup at the end still runs.
        if (actionDelay == 0)
        {
            switch (actionCode)
            {
                case -4:
                    // actions stores two values per frame, so this test is true on the last frame.
                    // For example, a length of 8 means frames 0 to 3, and 3 << 1 equals 8 - 2. A
                    // frameTicks of -1 then holds the animation there.
                    if (frameIndex << 1 == actions[actionIndex].length - 2)
                        frameTicks = -1;
                    break;
                case -3:
                    // Codes -3 and 4 wait for landing (originY back to 0) and then move to the
                    // next step of the same animation.
                    if (originY == 0)
                        setAction(actionState, pivotX, pivotY, seqIndex, seqFrame + 1);
                    break;
                case 4:
                    if (originY == 0)
                        setAction(actionState, pivotX, pivotY, seqIndex, seqFrame + 1);
                    break;
                case 20:
                    // Phase 0 is handled when the step ends, below. Phase 1 waits out attackTimer,
                    // then moves to the current spawn point and switches to phase 3. Phase 2
                    // retires the fighter when the timer ends, and phase 3 retires it once its
                    // throw point comes near the view.
                    switch (attackPhase)
                    {
                        case 1:
                            if (frameIndex << 1 == actions[actionIndex].length - 2)
                                frameTicks = -1;
                            if (--attackTimer == 0)
                            {
                                BattleField field = game.actors;
                                // The throw point, the facing and the origin are all copied from
                                // the same spawn point, selected by game.battle.spawnIndex, so
                                // phase 3 later checks the camera against that point.
                                setThrow(field.spawnPoints[field.game.battle.spawnIndex].originX, 0, field.spawnPoints[field.game.battle.spawnIndex].originZ, field.spawnPoints[field.game.battle.spawnIndex].facing);
                                setFacing(field.spawnPoints[field.game.battle.spawnIndex].facing);
                                setOrigin(field.spawnPoints[field.game.battle.spawnIndex].originX, 0, field.spawnPoints[field.game.battle.spawnIndex].originZ);
                                attackPhase = 3;
                            }
                            break;
                        case 2:
                            if (frameIndex << 1 == actions[actionIndex].length - 2)
                                frameTicks = -1;
                            if (--attackTimer == 0)
                                game.actors.retire(this);
                            break;
                        case 3:
                            if (frameIndex << 1 == actions[actionIndex].length - 2)
                                frameTicks = -1;
                            if (game.camera.isNearView(throwX, throwZ))
                                game.actors.retire(this);
                            break;
                    }
                    break;
                case 21:
                case 22:
                    if (frameIndex << 1 == actions[actionIndex].length - 2)
                        frameTicks = -1;
                    // Codes 21 and 22 hold the last frame until the 5-tick attackTimer set in
                    // setAction() runs out. They then reactivate the fighter and force the
                    // end-of-step handling below in this same tick.
                    if (--attackTimer == 0)
                    {
                        setActive(true);
                        animFinished = true;
                    }
                    break;
            }

            // Runs once when the current animation step has played out. The actionCode chooses
            // between chaining to the next step, going idle or a special exit.
            if (animFinished)
            {
                switch (actionCode)
                {
                    // For the player-controlled fighter (type 0, index 0), a combo continues only
                    // if BattleField has one queued; the pending flag is consumed. Otherwise the
                    // player returns to idle. Other fighters always continue.
                    case -2:
                        if (spriteType == 0 && spriteTypeIndex == 0)
                        {
                            if (game.actors.hasQueuedCombo())
                            {
                                game.actors.actionPending = false;
                                setAction(actionState, pivotX, pivotY, seqIndex, seqFrame + 1);
                            }
                            else
                                setAction((byte)0, (byte)0, (byte)0, 0, 0);
                        }
                        else
                            setAction(actionState, pivotX, pivotY, seqIndex, seqFrame + 1);
                        break;
                    case -1:
                        // Animation 4 is the knock-down. At its end the fighter either dies
                        // (action 5) or stands up; a standing type-0 fighter gets a 30-tick
                        // cooldown against further hit reactions. Animation 5 is the defeat, which
                        // stops play and removes the fighter.
                        seqFrame = 0;
                        if (seqIndex == 4)
                        {
                            if (stats.isDead())
                                setAction((byte)5, (byte)0, (byte)0, 5, 0);
                            else
                            {
                                setAction((byte)0, (byte)0, (byte)0, 0, 0);
                                if (spriteType == 0)
                                    cooldown = 30;
                            }
                        }
                        else if (seqIndex == 5)
                        {
                            setPlayMode(0);
                            game.actors.removeFighter(this);
                        }
                        else
                            setAction((byte)0, (byte)0, (byte)0, 0, 0);
                        break;
                    case 0:
                        if (spriteType == 0 && spriteTypeIndex == 0)
                        {
                            seqFrame++;
                            setAction((byte)0, (byte)0, (byte)0, 0, 0);
                        }
                        else if (targetId == -1)
                            setAction((byte)0, (byte)0, (byte)0, 0, 0);
                        else
                            setAction(actionState, pivotX, pivotY, seqIndex, seqFrame + 1);
                        break;
                    case 1:
                        setAction(actionState, pivotX, pivotY, seqIndex, seqFrame + 1);
                        break;
                    case 2:
                        // Code 2 only lifts the no-flinch flag at the end of its step. It leaves
                        // the fighter in its current action.
                        noFlinch = 0;
                        break;
                    case 3:
                        setAction(actionState, pivotX, pivotY, seqIndex, seqFrame + 1);
                        break;
                    case 10:
                    {
                        // The next step starts 100 units above the ground, at the fighter's own
                        // position for type 0 and at the partner's position otherwise, so
                        // non-player users of code 10 need a partner set.
                        setAction(actionState, pivotX, pivotY, seqIndex, seqFrame + 1);
                        if (spriteType == 0)
                            setOrigin(originX, originY + 100, originZ);
                        else
                            setOrigin(partner.originX, partner.originY + 100, partner.originZ);
                        break;
                    }
                    case 11:
                        seqFrame = 0;
                        setAction((byte)0, (byte)0, (byte)0, 0, 0);
                        break;
                    case 12:
                        setAction((byte)0, (byte)0, (byte)0, 0, 0);
                        break;
                    case 13:
                        setAction((byte)0, (byte)0, (byte)0, 0, 0);
                        break;
                    case 14:
                        setAction((byte)0, (byte)0, (byte)0, 0, 0);
                        break;
                    case 20:
                        switch (attackPhase)
                        {
                            case 0:
                                // Only phase 0 chains through the animation on step ends. After
                                // the last step the fighter goes idle with a 100-tick cooldown.
                                if (seqFrame == animSets[seqIndex].length - 1)
                                {
                                    setAction((byte)0, (byte)0, (byte)0, 0, 0);
                                    cooldown = 100;
                                }
                                else
                                    setAction(actionState, pivotX, pivotY, seqIndex, seqFrame + 1);
                                break;
                        }
                        break;
                    case 21:
                        if (seqFrame == animSets[seqIndex].length - 1)
                            setAction((byte)0, (byte)0, (byte)0, 0, 0);
                        else
                        {
                            // The saved position is copied into the throw point before the next
                            // step starts, and setAction() code 21 moves the fighter there, so
                            // each step starts from the spot saveState() recorded.
                            setThrow(savedX, 0, savedZ, savedDir);
                            setAction(actionState, pivotX, pivotY, seqIndex, seqFrame + 1);
                        }
                        break;
                    case 22:
                        setAction((byte)0, (byte)0, (byte)0, 0, 0);
                        // Code 22 hands control back to the BattleField script after going idle.
                        game.actors.advanceScript();
                        break;
                    case 23:
                        // Codes 23 and 26 spawn effect 0 or 1 at the end of every step, then chain
                        // through the animation until its last step.
                        game.actors.spawnEffect(this, 0);
                        if (seqFrame == animSets[seqIndex].length - 1)
                            setAction((byte)0, (byte)0, (byte)0, 0, 0);
                        else
                            setAction(actionState, pivotX, pivotY, seqIndex, seqFrame + 1);
                        break;
                    case 24:
                        // Code 24 takes the fighter out of play before telling BattleField that
                        // the script has finished.
                        setPlayMode(0);
                        game.actors.finishScript();
                        break;
                    case 26:
                        game.actors.spawnEffect(this, 1);
                        if (seqFrame == animSets[seqIndex].length - 1)
                            setAction((byte)0, (byte)0, (byte)0, 0, 0);
                        else
                            setAction(actionState, pivotX, pivotY, seqIndex, seqFrame + 1);
                        break;
                }
            }

            // Second stage of the tick: the physics for the current action state. States 5 and 8
            // have no case and do not move here.
            switch (actionState)
            {
                case 0:
                    // An idle fighter whose HP reached zero outside a hit falls into the
                    // knock-down action with reaction 1.
                    if (stats != null)
                    {
                        if (stats.isDead())
                        {
                            setAction((byte)2, (byte)0, (byte)0, 3, 0);
                            applyHitReaction(1);
                        }
                    }
                    moveAndCollide();
                    break;
                case 1:
                    switch (aiState)
                    {
                        case 0:
                            // The player-controlled fighter stops walking when the movement key is
                            // released or no direction is held. Outside the canEnter mode the walk
                            // continues as long as input keeps a direction.
                            if (!game.battle.canEnter && spriteType == 0 && spriteTypeIndex == 0
                                && (!KeyState.isDown(61780) || (pivotX == 0 && pivotY == 0)))
                                setAction((byte)0, (byte)0, (byte)0, 0, 0);
                            moveAndCollide();
                            break;
                        case 1:
                        {
                            // Follow the waypoint list
                            if (aiState == 1)
                            {
                                pathTicks++;
                                // pathTicks saturates at 30 instead of wrapping around the byte
                                // range.
                                pathTicks = pathTicks > 30 ? 30 : pathTicks;
                                // Arrival is exact equality with the waypoint, which the clamped
                                // stepping below guarantees. After the last waypoint the path is
                                // dropped and the fighter goes idle.
                                if (originX == waypoints[waypointIndex][0] && originZ == waypoints[waypointIndex][1])
                                {
                                    waypointIndex++;
                                    if (waypointIndex == waypoints.length)
                                    {
                                        clearWaypoints();
                                        setAction((byte)0, (byte)0, (byte)0, 0, 0);
                                    }
                                }
                                else
                                {
                                    // Direction is chosen per axis, so a diagonal waypoint is
                                    // approached on both axes at once. Facing follows only the
                                    // horizontal direction.
                                    if (originX < waypoints[waypointIndex][0])
                                    {
                                        setPivot((byte)1, pivotY);
                                        setFacing((byte)1);
                                    }
                                    else if (originX > waypoints[waypointIndex][0])
                                    {
                                        setPivot((byte)-1, pivotY);
                                        setFacing((byte)-1);
                                    }
                                    else
                                        setPivot((byte)0, pivotY);

                                    if (originZ < waypoints[waypointIndex][1])
                                        setPivot(pivotX, (byte)1);
                                    else if (originZ > waypoints[waypointIndex][1])
                                        setPivot(pivotX, (byte)-1);
                                    else
                                        setPivot(pivotX, (byte)0);
                                }
                            }

                            // Moves one unit at a time and stops on the waypoint coordinate, so
                            // the fighter never overshoots. For example, a waypoint 3 units away
                            // with speedX 5 moves 3.
                            if (pivotX != 0)
                            {
                                for (int i = 0; i < speedX; i++)
                                {
                                    if (originX != waypoints[waypointIndex][0])
                                        originX += pivotX;
                                }
                            }
                            if (pivotY != 0)
                            {
                                for (int i = 0; i < speedZ; i++)
                                {
                                    if (originZ != waypoints[waypointIndex][1])
                                        originZ += pivotY;
                                }
                            }

                            // The vertical motion is the same as in moveAndCollide(). Height falls
                            // under accelY, and landing below 0 zeroes height, speed and
                            // acceleration.
                            originY += speedY;
                            if (accelX < 0)
                                speedX = speedX < 0 ? 0 : speedX;

                            speedY += accelY;
                            if (originY < 0)
                            {
                                originY = 0;
                                speedY = 0;
                                accelY = 0;
                            }
                            break;
                        }
                        case 2:
                        {
                            // Walk straight to the target point
                            if (game.battle.canEnter)
                            {
                                if (originX < targetX)
                                {
                                    setPivot((byte)1, pivotY);
                                    setFacing((byte)1);
                                }
                                else if (originX > targetX)
                                {
                                    setPivot((byte)-1, pivotY);
                                    setFacing((byte)-1);
                                }
                                else
                                    setPivot((byte)0, pivotY);

                                if (originZ < targetZ)
                                    setPivot(pivotX, (byte)1);
                                else if (originZ > targetZ)
                                    setPivot(pivotX, (byte)-1);
                                else
                                    setPivot(pivotX, (byte)0);

                                if (pivotX != 0)
                                {
                                    for (int i = 0; i < speedX; i++)
                                    {
                                        if (originX != targetX)
                                            originX += pivotX;
                                    }
                                    speedX += accelX;
                                }
                                if (pivotY != 0)
                                {
                                    for (int i = 0; i < speedZ; i++)
                                    {
                                        if (originZ != targetZ)
                                            originZ += pivotY;
                                    }
                                    speedZ += accelZ;
                                }
                                // reachedTarget() switches to idle once both coordinates match.
                                // The clamped stepping above ensures they eventually match
                                // exactly.
                                reachedTarget();
                            }
                            else
                                setAction((byte)0, (byte)0, (byte)0, 0, 0);
                            break;
                        }
                    }
                    break;
                case 2:
                    moveAndCollide();
                    break;
                case 3:
                    moveAndCollide();
                    break;
                case 4:
                    moveAndCollide();
                    break;
                case 6:
                    moveAndCollide();
                    break;
                case 7:
                    moveAndCollide();
                    break;
                case 9:
                    moveFree();
                    break;
                case 10:
                    // Only animation 1 of state 10 moves. The move ends once the origin reaches
                    // boundX or boundZ along the current direction of travel, on either axis.
                    if (seqIndex == 1)
                    {
                        moveFree();
                        switch (pivotX)
                        {
                            case -1:
                                if (originX <= boundX)
                                    setAction((byte)0, (byte)0, (byte)0, 0, 0);
                                break;
                            case 1:
                                if (originX >= boundX)
                                    setAction((byte)0, (byte)0, (byte)0, 0, 0);
                                break;
                        }
                        switch (pivotY)
                        {
                            case -1:
                                if (originZ <= boundZ)
                                    setAction((byte)0, (byte)0, (byte)0, 0, 0);
                                break;
                            case 1:
                                if (originZ >= boundZ)
                                    setAction((byte)0, (byte)0, (byte)0, 0, 0);
                                break;
                        }
                    }
                    break;
                case 11:
                {
                    // Like the waypoint walk, but the stop point is lockX/lockZ, and speed changes
                    // by its acceleration after each move.
                    if (pivotX != 0)
                    {
                        for (int i = 0; i < speedX; i++)
                        {
                            if (originX != lockX)
                                originX += pivotX;
                        }
                        speedX += accelX;
                    }
                    if (pivotY != 0)
                    {
                        for (int i = 0; i < speedZ; i++)
                        {
                            if (originZ != lockZ)
                                originZ += pivotY;
                        }
                        speedZ += accelZ;
                    }
                    originY += speedY;
                    if (accelX < 0)
                        speedX = speedX < 0 ? 0 : speedX;

                    speedY += accelY;
                    if (originY < 0)
                    {
                        originY = 0;
                        speedY = 0;
                        accelY = 0;
                    }
                    break;
                }
            }

            // Cleared after the step-end handling so that handling runs only once per finished
            // step.
            animFinished = false;

            // Scripts are fired only for fighters in play mode 1.
            if (playMode == 1)
                triggerScripts(scriptGroup);
        }

        // The floor region is refreshed every tick, including during hit-stop, from the current
        // position and the previous level.
        floorLevel = (byte)game.battle.lookupRegion(originX, originZ, floorLevel);
    }

    /**
     * Switches this fighter to a new action state and loads the movement parameters
     * of the chosen animation step.
     *
     * @param action  new action state (0=idle, 1=move, 2/3/4=hit, 5=defeat, 6=air, 7=skill, 9, 10, 11=move to lock point)
     * @param dirX    x direction
     * @param dirZ    z direction
     * @param anim    animation index to play
     * @param step    animation step to start at
     */
    public final void setAction(byte action, byte dirX, byte dirZ, int anim, int step)
    {
        // With the alternate set active, sprite 0 reads its animations from 28 rows further on, so
        // animSets must hold the second set at that offset.
        if (game.battle.alternateSet && spriteName == 0)
            anim += 28;

        switch (action)
        {
            case 0:
                // Asking for idle while airborne gives the air action 6 instead, provided
                // animation 6 has steps.
                if (originY > 0 && animSets[6].length > 0)
                {
                    action = 6;
                    anim   = 6;
                }
                break;
        }

        // Column 9 is the step's action code. Code -10 in the air starts 6 steps further into the
        // animation, and on the ground it is turned into -2 further down.
        switch (animSets[anim][step][9])
        {
            case -10:
                if (originY != 0)
                    step += 6;
                break;
        }

        // Columns 0 to 7 of a step row are: script group, action (frame list) index, then speed
        // and acceleration for the horizontal, vertical and depth axes.
        seqIndex   = (byte)anim;
        seqFrame      = (byte)step;
        scriptGroup   = animSets[seqIndex][seqFrame][0];
        actionIndex = animSets[seqIndex][seqFrame][1];
        moveSpeed     = animSets[seqIndex][seqFrame][2];
        moveAccel     = animSets[seqIndex][seqFrame][3];
        jumpSpeed     = animSets[seqIndex][seqFrame][4];
        jumpAccel     = animSets[seqIndex][seqFrame][5];
        depthSpeed     = animSets[seqIndex][seqFrame][6];
        depthAccel     = animSets[seqIndex][seqFrame][7];

        // Speeds are stored as magnitudes; the sign becomes the direction, and the horizontal one
        // is flipped by facing.
        if (moveSpeed < 0)
        {
            signX = -1;
            moveSpeed = (short)-moveSpeed;
        }
        else if (moveSpeed > 0)
            signX = 1;
        else
            signX = 0;

        // The horizontal sign is relative to facing. For example, a stored speed of -4 for a
        // fighter facing -1 gives a magnitude of 4 and signX +1, so a backward step moves right.
        signX *= facing;

        if (depthSpeed < 0)
        {
            signZ = -1;
            depthSpeed = (short)-depthSpeed;
        }
        else if (depthSpeed > 0)
            signZ = 1;
        else
            signZ = 0;

        setMotion(moveSpeed, moveAccel, jumpSpeed, jumpAccel, depthSpeed, depthAccel);
        // Columns 8 to 16 carry the step's action code, hit reaction and effect, no-flinch flag,
        // hit limit, damage percent and stat mode, which calcDamage() and registerHit() read from
        // the attacker.
        dataA      = animSets[seqIndex][seqFrame][8];
        actionCode   = animSets[seqIndex][seqFrame][9];
        hitReaction = animSets[seqIndex][seqFrame][10];
        hitEffect   = animSets[seqIndex][seqFrame][11];
        noFlinch = animSets[seqIndex][seqFrame][12];
        maxHits     = animSets[seqIndex][seqFrame][13];
        dataF      = animSets[seqIndex][seqFrame][14];
        damagePercent      = animSets[seqIndex][seqFrame][15];
        statMode   = animSets[seqIndex][seqFrame][16];

        // Restarts the frame clock so that tick() and triggerScripts() see frame 0 with frameTicks
        // 0 for the new step.
        frameIndex   = 0;
        frameTicks   = 0;
        animFinished = false;

        switch (actionCode)
        {
            case -10:
                if (originY == 0)
                    actionCode = -2;
                break;
            case 12:
                // Code 12 shields only this fighter, using its own buff table.
                applyShield(this, this, owner.buffs);
                break;
            case 13:
                // Code 13 shields every hero or enemy in play mode 1, depending on the caster's
                // side. Each target's shield is sized from its own maximum HP and the caster's
                // buffs.
                switch (spriteType)
                {
                    case 0:
                        for (int i = 0; i < game.actors.heroes.length; i++)
                        {
                            if (game.actors.heroes[i].playMode == 1)
                                game.actors.heroes[i].applyShield(this, game.actors.heroes[i], owner.buffs);
                        }
                        break;
                    case 1:
                        for (int i = 0; i < game.actors.enemies.length; i++)
                        {
                            if (game.actors.enemies[i].playMode == 1)
                                game.actors.enemies[i].applyShield(this, game.actors.enemies[i], owner.buffs);
                        }
                        break;
                }
                break;
            case 14:
            {
                // Aim 60 pixels ahead; fall back to the own position when no path leads there
                BattleField field = game.actors;
                field.aimX = originX + facing * 60;
                field.aimY = originZ;
                int[][] path;
                // findPath is given pixel coordinates here. Only whether a non-empty path exists
                // matters; the path itself is discarded.
                boolean reachable = (path = field.game.battle.pathFinder.findPath(originX, originZ, field.aimX, field.aimY)) != null && path.length != 0;

                if (!reachable)
                {
                    field.aimX = originX;
                    field.aimY = originZ;
                }
                break;
            }
            case 20:
                // Code 20 starts attack phase 0 with the fighter hidden and a 7-tick timer.
                // setActive() sees the previous actionState here, because the state switch below
                // has not run yet.
                attackPhase = 0;
                setActive(false);
                attackTimer = 7;
                break;
            case 21:
            case 22:
            {
                // Codes 21 and 22 start at the stored throw point and facing.
                setOrigin(throwX, throwY, throwZ);
                setFacing(throwDir);
                attackTimer = 5;
                break;
            }
            case 25:
                // Code 25 blocks hit reactions for 1000 ticks and then behaves like code 1,
                // chaining to the next step when this one ends.
                cooldown = 1000;
                actionCode = 1;
                break;
        }

        // Applies the action state itself. Direction arguments are used only by the states that
        // read them, and idle and skill states take their direction from the step's own signs.
        switch (action)
        {
            case 0:
            {
                actionState = 0;
                setPivot(signX, signZ);
                frameMode = 1;
                // Entering idle clears cooldown, so a fighter that has recovered can be
                // hit-reacted again at once.
                cooldown = 0;
                break;
            }
            case 1:
            {
                actionState = 1;
                setFacing(dirX);
                setPivot(dirX, dirZ);
                // Slow (status 7) halves the move speed from the saved values. For example, a
                // savedSpeedX of 6 gives a speedX of 3.
                if (hasStatus((byte)7))
                {
                    speedX = (short)(savedSpeedX * 50 / 100);
                    speedZ = (short)(savedSpeedZ * 50 / 100);
                }
                aiState = 0;
                frameMode = 2;
                break;
            }
            case 2:
            {
                actionState = 2;
                setPivot(dirX, dirZ);
                frameMode = 3;
                // Only the player-controlled fighter reports hit states to BattleField.
                if (spriteType == 0 && spriteTypeIndex == 0)
                    game.actors.notifyHit(0, this);
                break;
            }
            case 3:
            {
                actionState = 3;
                setPivot(dirX, dirZ);
                frameMode = 3;
                if (spriteType == 0 && spriteTypeIndex == 0)
                    game.actors.notifyHit(0, this);
                break;
            }
            case 4:
            {
                actionState = 4;
                setPivot(dirX, dirZ);
                frameMode = 3;
                if (spriteType == 0 && spriteTypeIndex == 0)
                    game.actors.notifyHit(0, this);
                break;
            }
            case 5:
                actionState = 5;
                setPivot(dirX, dirZ);
                break;
            case 6:
            {
                actionState = 6;
                setPivot(pivotX, (byte)0);
                frameMode = 1;
                break;
            }
            case 7:
            {
                actionState = 7;
                setPivot(signX, signZ);
                frameMode = 5;
                // A skill starts without a target and with an empty hit history, so maxHits counts
                // per use of the skill. Any hit-stop is also dropped.
                targetId   = -1;
                hitHistory.removeAllElements();
                actionDelay = 0;
                break;
            }
            case 9:
            {
                actionState = 9;
                setFacing(dirX);
                setPivot(dirX, dirZ);
                // States 9 and 10 keep the horizontal and vertical motion from the step but zero
                // the depth speed and acceleration.
                setMotion(speedX, accelX, speedY, accelY, 0, 0);
                cooldown = 100;
                frameMode = 2;
                break;
            }
            case 10:
            {
                actionState = 10;
                setFacing(dirX);
                setPivot(dirX, dirZ);
                setMotion(speedX, accelX, speedY, accelY, 0, 0);
                cooldown = 100;
                frameMode = 2;
                aiState = 0;
                break;
            }
            case 11:
            {
                actionState = 11;
                // Direction is taken towards the lock point. On an axis where the fighter already
                // stands on the lock coordinate, the caller's direction is kept.
                if (originX < lockX)
                    dirX = 1;
                else if (originX > lockX)
                    dirX = -1;
                if (originZ < lockZ)
                    dirZ = 1;
                else if (originZ > lockZ)
                    dirZ = -1;
                setFacing(dirX);
                setPivot(dirX, dirZ);
                frameMode = 2;
                break;
            }
        }
    }

    /**
     * Checks affordability only, but also leaves skillIndex and skillLevel set for the chosen
     * skill. Column 0 of a skill row is the talent whose level counts, with -1 meaning level 0,
     * and column 4 is the cost base.
     */
    public final boolean canUseSkill(byte index)
    {
        skillIndex = index;
        byte classId = game.actors.classIndex[spriteName];
        short[][] table;
        if ((table = game.battleState.skillTable[classId])[skillIndex][0] == -1)
            skillLevel = 0;
        else
            skillLevel = stats.talentLevels[table[skillIndex][0]];

        return BattleField.canAfford(this, BattleField.costOf(game.battleState.skillTable[game.actors.classIndex[spriteName]][skillIndex][4], skillLevel));
    }

    public final void useSkill(byte index)
    {
        skillLevel = 0;
        skillIndex = index;
        byte classId = game.actors.classIndex[spriteName];
        short[][] table;
        if ((table = game.battleState.skillTable[classId])[skillIndex][0] == -1)
            skillLevel = 0;
        else
            skillLevel = stats.talentLevels[table[skillIndex][0]];

        // Skill 0 bypasses both the per-skill cooldown and the block from status 6. Every other
        // skill needs a zero cooldown and no status 6.
        if (skillIndex > 0)
        {
            if (stats.cooldowns[skillIndex] > 0)
                return;

            if (hasStatus((byte)6))
                return;
        }

        if (!BattleField.canAfford(this, BattleField.costOf(game.battleState.skillTable[game.actors.classIndex[spriteName]][skillIndex][4], skillLevel)))
            return;

        // Classes 0 to 3 rebuild the buff table on each use. Columns 0 to 2 of the skill row name
        // up to three talents, and each talent with a level above 0 adds or merges one buff row.
        if (classId < 4)
        {
            // All rows are freed first, so a matching row can only come from an earlier talent of
            // this same skill. With three talents and three rows, a free row always exists when no
            // match is found.
            for (int row = 0; row < buffs.length; row++)
            {
                for (int column = 0; column < buffs[row].length; column++)
                    buffs[row][column] = 0;
                buffs[row][0] = -1;
            }

            short[][] params = game.battleState.talentTable[classId];
            for (int i = 0; i < 3; i++)
            {
                if (table[skillIndex][i] != -1 && stats.talentLevels[table[skillIndex][i]] > 0)
                {
                    short[] param = params[table[skillIndex][i]];
                    byte level = stats.talentLevels[table[skillIndex][i]];
                    int found = -1;

                    for (int row = 0; row < buffs.length; row++)
                    {
                        if (buffs[row][0] == param[11] && buffs[row][2] == param[13])
                        {
                            found = row;
                            break;
                        }
                    }

                    // Talent columns 11 to 16 are kind, percent, status, strength, chance and
                    // duration. Flags 21 to 24 multiply a value by the talent level, and flags 17
                    // to 20 add it to a matching row.
                    int percent = param[12];
                    int strength = param[14];
                    int chance = param[15];
                    int duration = param[16];

                    if (found == -1)
                    {
                        for (int row = 0; row < buffs.length; row++)
                        {
                            if (buffs[row][0] == -1)
                            {
                                found = row;
                                break;
                            }
                        }

                        if (param[21] == 1)
                            percent *= level;

                        if (param[22] == 1)
                            strength *= level;

                        if (param[23] == 1)
                            chance *= level;

                        if (param[24] == 1)
                            duration *= level;

                        buffs[found][0] = param[11];
                        buffs[found][1] = (short)percent;
                        buffs[found][2] = param[13];
                        buffs[found][3] = (short)strength;
                        buffs[found][4] = (short)chance;
                        buffs[found][5] = (short)duration;
                    }
                    else
                    {
                        if (param[21] == 1)
                            percent *= level;

                        if (param[22] == 1)
                            strength *= level;

                        if (param[23] == 1)
                            chance *= level;

                        if (param[24] == 1)
                            duration *= level;

                        // For example, percent 10 with flag 21 at level 3 gives 30. If a matching
                        // row already holds 30 and flag 17 is set, the row ends at 60; without
                        // flag 17 it is overwritten with 30.
                        if (param[17] == 1)
                            percent = buffs[found][1] + percent;

                        if (param[18] == 1)
                            strength = buffs[found][3] + strength;

                        if (param[19] == 1)
                            chance = buffs[found][4] + chance;

                        if (param[20] == 1)
                            duration = buffs[found][5] + duration;

                        buffs[found][0] = param[11];
                        buffs[found][1] = (short)percent;
                        buffs[found][2] = param[13];
                        buffs[found][3] = (short)strength;
                        buffs[found][4] = (short)chance;
                        buffs[found][5] = (short)duration;
                    }
                }
            }
        }

        // Column 5 of the skill row is the animation to play in the skill state, and column 6 is
        // passed to showEffect().
        setAction((byte)7, (byte)0, (byte)0, table[skillIndex][5], 0);
        game.actors.showEffect(this, index, table[skillIndex][6]);
    }

    private static int applyBuffBonus(Sprite attacker, int value, short[][] bonuses)
    {
        // Only buffs owned by player fighters of spriteName 0-3 scale damage; each kind-6 row adds
        // its percentage, e.g. 100 with a 20% row becomes 120, and rows compound only additively
        // on the running value.
        if (attacker.owner.spriteType == 0 && attacker.owner.spriteName < 4)
        {
            for (int i = 0; i < bonuses.length; i++)
            {
                if (bonuses[i][0] == 6)
                    value += value * bonuses[i][1] / 100;
            }
        }
        return value;
    }

    private void applyShield(Fighter caster, Fighter target, short[][] bonuses)
    {
        // Runs on the fighter being shielded, so a recast replaces the previous shield instead of
        // stacking with it.
        shieldAmount = 0;
        shieldTimer    = 0;

        if (caster.owner.spriteType == 0 && caster.owner.spriteName < 4)
        {
            for (int i = 0; i < bonuses.length; i++)
            {
                if (bonuses[i][0] == 7)
                {
                    // For player classes the shield is a percentage of the target's hp[1]
                    // per bonus row of kind 7; e.g. max 200 and a 15% row give 30 points, and the
                    // durations of all such rows add up.
                    shieldAmount += target.stats.hp[1] * bonuses[i][1] / 100;
                    shieldTimer    += bonuses[i][5];
                }
            }
        }
        else
        {
            // Casters other than player classes 0 to 3 always give 20 percent of hp[1] for 300
            // ticks. For example, 500 gives a 100-point shield.
            shieldAmount += target.stats.hp[1] * 20 / 100;
            shieldTimer  = 300;
        }
    }

    private void applyScaledEffects(Sprite attacker, short[][] bonuses, byte kind, int amount)
    {
        // Rows of the requested kind that name a status are mapped through BattleField.statusIndex
        // using their status and chance columns. The effect value is the row's strength as a
        // percent of amount, so 200 damage with strength 10 gives 20.
        if (attacker.owner.spriteType == 0 && attacker.owner.spriteName < 4)
        {
            for (int i = 0; i < bonuses.length; i++)
            {
                byte status;
                if (bonuses[i][0] == kind && bonuses[i][2] >= 0 && (status = BattleField.statusIndex(new byte[] {
                            (byte)bonuses[i][2], (byte)bonuses[i][4]})) >= 0)
                {
                    applyStatus(status, bonuses[i][5], amount * bonuses[i][3] / 100);
                }
            }
        }
    }

    public final void applyEffects(Sprite attacker, short[][] bonuses, byte kind)
    {
        // Same row selection as applyScaledEffects(), but the row's strength column is used
        // directly as the status value.
        if (attacker.owner.spriteType == 0 && attacker.owner.spriteName < 4)
        {
            for (int i = 0; i < bonuses.length; i++)
            {
                byte status;
                if (bonuses[i][0] == kind && bonuses[i][2] >= 0 && (status = BattleField.statusIndex(new byte[] {
                            (byte)bonuses[i][2], (byte)bonuses[i][4]})) >= 0)
                {
                    applyStatus(status, bonuses[i][5], bonuses[i][3]);
                }
            }
        }
    }

    public final void updateBehavior()
    {
        if (actionDelay == 0)
        {
            // Collision is checked once per frame, and only outside hit-stop. Code -5 then
            // advances to the next step at once, without waiting for the step to end.
            game.actors.checkCollision(this);

            switch (actionCode)
            {
                case -5:
                    setAction(actionState, pivotX, pivotY, seqIndex, seqFrame + 1);
                    break;
                case -4:
                    // Code -4 turns into the knock-down (action 4, animation 4) on landing. Code 4
                    // instead returns to idle on landing, restarting from step 0.
                    if (originY == 0)
                        setAction((byte)4, pivotX, pivotY, 4, 0);
                    break;
                case 4:
                    if (originY == 0)
                    {
                        seqFrame = 0;
                        setAction((byte)0, (byte)0, (byte)0, 0, 0);
                    }
                    break;
                case 11:
                {
                    // Pull the opposing side towards this fighter
                    BattleField field = game.actors;
                    if (spriteType == 0)
                    {
                        for (int i = 0; i < field.enemies.length; i++)
                        {
                            if (field.enemies[i].playMode == 1)
                            {
                                // Only opponents in play mode 1 are pulled. They move 10 units per
                                // frame while more than 100 units ahead in the facing direction,
                                // and 5 units in depth while more than 5 units off the fighter's
                                // line.
                                if (facing == 1 && field.enemies[i].originX > originX + 100)
                                    field.enemies[i].originX -= 10;
                                else if (facing == -1 && field.enemies[i].originX < originX - 100)
                                    field.enemies[i].originX += 10;

                                if (field.enemies[i].originZ > originZ + 5)
                                    field.enemies[i].originZ -= 5;
                                else if (field.enemies[i].originZ < originZ - 5)
                                    field.enemies[i].originZ += 5;
                            }
                        }
                    }
                    else
                    {
                        for (int i = 0; i < field.heroes.length; i++)
                        {
                            if (field.heroes[i].playMode == 1)
                            {
                                if (facing == 1 && field.heroes[i].originX > originX + 100)
                                    field.heroes[i].originX -= 10;
                                else if (facing == -1 && field.heroes[i].originX < originX - 100)
                                    field.heroes[i].originX += 10;

                                if (field.heroes[i].originZ > originZ + 5)
                                    field.heroes[i].originZ -= 5;
                                else if (field.heroes[i].originZ < originZ - 5)
                                    field.heroes[i].originZ += 5;
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    private void moveAndCollide()
    {
        // Large fighters move by whole speed steps with no walkability check, no vertical motion
        // and no camera look-ahead.
        if (isLarge)
        {
            if (pivotX != 0)
            {
                originX += pivotX * speedX;
                speedX += accelX;
            }
            if (pivotY != 0)
            {
                originZ += pivotY * speedZ;
                speedZ += accelZ;
            }
        }
        else
        {
            short startX = originX;
            short startZ = originZ;
            if (pivotX != 0)
            {
                // Steps one unit at a time and stops before the first non-walkable position. For
                // example, speedX 4 with a wall after 2 units moves 2. Speed still changes by its
                // acceleration.
                for (int i = 0; i < speedX; i++)
                {
                    originX += pivotX;
                    if (!game.battle.isWalkable(originX, originZ))
                    {
                        originX -= pivotX;
                        break;
                    }
                }
                speedX += accelX;
            }

            int movedX = Math.abs(startX - originX);
            if (pivotY != 0)
            {
                for (int i = 0; i < speedZ; i++)
                {
                    originZ += pivotY;
                    if (!game.battle.isWalkable(originX, originZ))
                    {
                        originZ -= pivotY;
                        break;
                    }
                }
                speedZ += accelZ;
            }

            int movedZ = Math.abs(startZ - originZ);
            // The camera receives the distance actually moved after collisions, not the intended
            // speed.
            game.camera.setLookAhead(this, movedX, movedZ);

            originY += speedY;
            // With negative acceleration, the horizontal speed is floored at 0 so a decelerating
            // move does not reverse.
            if (accelX < 0)
                speedX = speedX < 0 ? 0 : speedX;

            speedY += accelY;
            if (originY < 0)
            {
                originY = 0;
                speedY = 0;
                accelY = 0;
            }
        }
    }

    private void moveFree()
    {
        // No collision or height handling here. The camera receives the speed magnitudes as the
        // look-ahead.
        if (pivotX != 0)
        {
            originX += pivotX * speedX;
            speedX += accelX;
        }
        if (pivotY != 0)
        {
            originZ += pivotY * speedZ;
            speedZ += accelZ;
        }
        game.camera.setLookAhead(this, Math.abs(speedX), Math.abs(speedZ));
    }

    public final void drawGauge()
    {
        // The gauge is drawn only for fighters with showGauge, such as summoned helpers, and not
        // in the canEnter mode.
        if (showGauge && !game.battle.canEnter)
        {
            BattleField field = game.actors;
            int left  = originX - 17;
            int top   = originZ + 6;
            int hp    = stats.curHp[0];
            int maxHp = stats.hp[0];
            field.game.fillRect(9339247, left, top, 35, 5);
            // The fill is 34 pixels at full HP, scaled by curHp[0] / hp[0]. For example, 50 of 200
            // gives 8 pixels.
            field.game.fillRect(field.gaugeColors[0], left + 1, top + 1, hp * 34 / maxHp, 4);
            field.game.drawRect(0, left, top, 35, 5);
            field.game.drawRect(1976107, left - 1, top - 1, 37, 7);
        }
    }

    public final void drawPopups()
    {
        if (active)
        {
            for (int i = 0; i < popups.length; i++)
            {
                if (popups[i].framesLeft > 0)
                {
                    Popup popup = popups[i];
                    // Kind 0 is outlined text, and kind 1 is a digit number from showNumber().
                    switch (popup.kind)
                    {
                        case 0:
                            popup.owner.drawTextOutlined(popup.text, popup.posX, popup.posY, 33, 16732240, 16777215);
                            break;
                        case 1:
                            // A critical number starts with frameBase 22 from showNumber(). After
                            // its first drawn frame it switches to base 11 and recomputes its
                            // centring.
                            if (popup.critical)
                            {
                                if (popup.framesDrawn == 0)
                                {
                                    popup.drawDigits();
                                    popup.frameBase = 11;
                                    popup.computeCenterOffset();
                                }
                                else
                                    popup.drawDigits();

                                popup.framesDrawn++;
                            }
                            else
                                popup.drawDigits();
                            break;
                    }

                    // Each drawn popup uses up one frame and drifts by its step, so the pool frees
                    // itself without other bookkeeping.
                    popup.framesLeft--;
                    popup.posX += popup.stepX;
                    popup.posY += popup.stepY;
                }
            }
        }
    }

    public final int calcDamage(Sprite attacker, short power, short percent, boolean critical, int[] effectArgs)
    {
        short reaction = attacker.hitReaction;
        short effect   = attacker.hitEffect;
        hitResult = 0;

        switch (attacker.statMode)
        {
            case 0:
                // Physical hits (statMode 0) subtract total defence and the others subtract total
                // magic defence. For example, power 120 against 30 + 10 gives 80, percent 150
                // gives 120, a critical gives 180, and a 20 percent buff gives 216.
                damageTaken = (short)(power - (stats.defenseGrowth[0] + stats.defenseGrowth[1]));
                break;
            default:
                damageTaken = (short)(power - (stats.magicDefenseGrowth[0] + stats.magicDefenseGrowth[1]));
                break;
        }

        damageTaken = damageTaken * percent / 100;
        if (critical)
            damageTaken += damageTaken * 50 / 100;

        damageTaken = applyBuffBonus(attacker, damageTaken, attacker.owner.buffs);
        // Status 9 raises damage taken by its stored value as a percent. In the example, 216 with
        // value 10 becomes 237.
        if (hasStatus((byte)9))
            damageTaken += damageTaken * statusValues[9] / 100;

        if (seqIndex == 4)
        {
            // A hit during animation 4 deals no damage and plays no reaction. The computed damage
            // is still returned.
            hitResult = -1;
        }
        else
        {
            if (game.battle.canEnter)
            {
                // In the canEnter mode, damage is applied only with lethalMode on, and then equals
                // the current HP. No number is shown.
                if (game.battle.lethalMode)
                    damageTaken = applyDamage(stats.curHp[0]);
            }
            else
            {
                Fighter source = attacker.owner;
                // Element modifier between attacker and defender
                if (source.attributes[5] != attributes[5])
                    damageTaken += damageTaken * game.actors.elementTable[source.attributes[5]][attributes[5]] / 100;
                // From here damageTaken is what applyDamage() actually removed after the shield,
                // at least 1, and that is the number shown and returned.
                damageTaken = applyDamage(damageTaken);
                showNumber(damageTaken, critical, 0);
                // Any damage ends status 5.
                if (hasStatus((byte)5))
                    endStatus((byte)5);

                // Kind-9 buffs of a player-class attacker apply their statuses with a value scaled
                // by the damage just dealt.
                applyScaledEffects(attacker, attacker.owner.buffs, (byte)9, damageTaken);

                // Weak hits (below 10) set noFlinch to 1, which skips the flinch reaction
                // further down.
                if (damageTaken < 10)
                    noFlinch = 1;
                else
                {
                    // Heavy hits build a chain of at most 5; on the fifth a player fighter is
                    // knocked down instead of flinching, and a heavy hit on the full chain sets
                    // cooldown 30, which makes reactToHit() ignore further hits for a moment. The
                    // chain resets 30 ticks after the last heavy hit.
                    chainCount++;
                    if (chainCount > 5)
                    {
                        chainCount = 5;
                        cooldown = 30;
                    }
                    chainTimer = 30;
                }
            }

            if (stats.isDead())
            {
                // An enemy whose attribute 7 is 1 triggers game state 16 and a colorBuffer fill on
                // death. Setting pose 2 makes this happen only once.
                if (spriteType == 1 && attributes[7] == 1 && pose != 2)
                {
                    pose = 2;
                    for (int i = 0; i < game.colorBuffer.length; i++)
                        game.colorBuffer[i] = 1728053247;

                    game.blinkTimer = 0;
                    game.setState(16);
                }

                // Large fighters skip all knock-back and go straight to the defeat action.
                if (isLarge)
                {
                    setAction((byte)5, (byte)0, (byte)0, 5, 0);
                }
                else
                {
                    faceAttacker(attacker);
                    // Normal fighters face the attacker and fall into the knock-down action, using
                    // reaction 1 for reaction 0 or the attack's own reaction for 1 to 11.
                    switch (reaction)
                    {
                        case 0:
                            setAction((byte)3, (byte)0, (byte)0, 3, 0);
                            applyHitReaction(1);
                            startHitStop(attacker, 2, 2);
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            setAction((byte)3, (byte)0, (byte)0, 3, 0);
                            applyHitReaction(reaction);
                            startHitStop(attacker, 2, 2);
                            break;
                    }
                }
            }
            else if (isLarge)
            {
                // A surviving large fighter only shares the hit-stop and never flinches.
                startHitStop(attacker, 2, 2);
            }
            else
            {
                switch (reaction)
                {
                    case 0:
                        if (noFlinch == 0)
                        {
                            faceAttacker(attacker);
                            // A grounded hit with reaction 0 plays the flinch (action 2). Airborne
                            // fighters, and a player fighter on a chain of 5, are knocked down
                            // instead.
                            if (originY == 0 && (spriteType != 0 || chainCount != 5))
                            {
                                setAction((byte)2, (byte)0, (byte)0, 2, 0);
                                applyHitReaction(reaction);
                            }
                            else
                            {
                                setAction((byte)3, (byte)0, (byte)0, 3, 0);
                                applyHitReaction(1);
                            }
                            startHitStop(attacker, 2, 2);
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        // Reactions 1 to 11 always knock down a fighter that can flinch, with the
                        // matching knock-back row.
                        if (noFlinch == 0)
                        {
                            faceAttacker(attacker);
                            setAction((byte)3, (byte)0, (byte)0, 3, 0);
                            applyHitReaction(reaction);
                            startHitStop(attacker, 2, 2);
                        }
                        break;
                }
            }

            // Hit effects 0, 1 and 4 forward the first three effectArgs to BattleField, so callers
            // with those effects pass at least three values.
            switch (effect)
            {
                case 0:
                case 1:
                    game.actors.onDamage(attacker.owner, attacker, this, effect,
                        effectArgs[0], effectArgs[1], effectArgs[2]);
                    break;
                case 4:
                    game.actors.onDamage(attacker.owner, attacker, this, 4,
                        effectArgs[0], effectArgs[1], effectArgs[2]);
                    break;
            }
        }

        return damageTaken;
    }

    public final void reactToHit(Sprite attacker)
    {
        // reactToHit() is ignored during cooldown and under status 14; it only plays the reaction and
        // never changes HP.
        if (cooldown > 0)
            return;
        if (hasStatus((byte)14))
            return;

        // Plays the same flinch or knock-down as calcDamage(), but without the chain rule or
        // damage.
        short reaction = attacker.hitReaction;
        hitResult = 0;

        if (isLarge)
        {
            startHitStop(attacker, 2, 2);
        }
        else
        {
            switch (reaction)
            {
                case 0:
                    if (noFlinch == 0)
                    {
                        faceAttacker(attacker);
                        if (originY == 0)
                        {
                            setAction((byte)2, (byte)0, (byte)0, 2, 0);
                            applyHitReaction(reaction);
                        }
                        else
                        {
                            setAction((byte)3, (byte)0, (byte)0, 3, 0);
                            applyHitReaction(1);
                        }
                        startHitStop(attacker, 2, 2);
                    }
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                    if (noFlinch == 0)
                    {
                        faceAttacker(attacker);
                        setAction((byte)3, (byte)0, (byte)0, 3, 0);
                        applyHitReaction(reaction);
                        startHitStop(attacker, 2, 2);
                    }
                    break;
            }
        }

        // Player-class attackers apply their kind-9 statuses at full strength. Other attackers
        // only show their dataF effect on this fighter.
        if (attacker.owner.spriteType == 0 && attacker.owner.spriteName < 4)
            applyEffects(attacker, attacker.owner.buffs, (byte)9);
        else
            game.actors.showEffect(this, attacker.dataF, 0);
    }

    public final void receiveHeal(Sprite attacker, int amount, boolean critical)
    {
        // For example, 40 healed as a critical becomes 60, and a 20 percent buff from a team-0
        // player-class owner makes it 72. Results of 0 or below are raised to 1.
        if (critical)
            amount += amount * 50 / 100;

        if (amount <= 0)
            amount = 1;

        if (attacker.owner.team == 0)
            amount = applyBuffBonus(attacker, amount, attacker.owner.buffs);

        // A dead fighter is not healed, but the number is still shown and kind-8 statuses are
        // still applied.
        if (!stats.isDead())
            heal(amount);

        showNumber(amount, critical, 1);
        applyScaledEffects(attacker, attacker.owner.buffs, (byte)8, amount);
    }

    /**
     * Turns this fighter towards the attacker.
     */
    private void faceAttacker(Sprite attacker)
    {
        switch (attacker.spriteType)
        {
            // Types 0 and 1 are compared by their own position, and type 3 by its sourceSprite.
            // Equal x positions keep the current facing.
            case 0:
            case 1:
                if (attacker.originX < originX)
                {
                    facing = -1;
                }
                else if (attacker.originX > originX)
                {
                    facing = 1;
                }
                break;
            case 3:
                if (attacker.sourceSprite.originX < originX)
                {
                    facing = -1;
                }
                else if (attacker.sourceSprite.originX > originX)
                {
                    facing = 1;
                }
                break;
        }
    }

    /**
     * Loads the knock-back movement of a hit reaction.
     */
    private void applyHitReaction(int index)
    {
        // Loads the knock-back row after setAction(), replacing the motion of the step just
        // loaded. The direction is relative to the facing set by faceAttacker().
        moveSpeed     = game.actors.hitReactions[index][0];
        moveAccel     = game.actors.hitReactions[index][1];
        jumpSpeed     = game.actors.hitReactions[index][2];
        jumpAccel     = game.actors.hitReactions[index][3];
        depthSpeed     = game.actors.hitReactions[index][4];
        depthAccel     = game.actors.hitReactions[index][5];

        if (moveSpeed < 0)
        {
            signX = -1;
            moveSpeed  = (short)-moveSpeed;
        }
        else if (moveSpeed > 0)
        {
            signX = 1;
        }
        else
        {
            signX = 0;
        }

        signX *= facing;

        if (depthSpeed < 0)
        {
            signZ = -1;
            depthSpeed = (short)-depthSpeed;
        }
        else if (depthSpeed > 0)
        {
            signZ = 1;
        }
        else
        {
            signZ = 0;
        }

        setMotion(moveSpeed, moveAccel, jumpSpeed, jumpAccel, depthSpeed, depthAccel);
        setPivot(signX, signZ);
    }

    public final void rollAttack()
    {
        // statMode chooses physical or magic attack, each summed from its base and bonus slots,
        // and the result is stored in the Sprite's damage for later use.
        switch (statMode)
        {
            case 0:
                damage = (short)(stats.attackGrowth[0] + stats.attackGrowth[1]);
                break;
            default:
                damage = (short)(stats.magicAttackGrowth[0] + stats.magicAttackGrowth[1]);
                break;
        }

        damage += RandomUtil.randomModulo(6);
        // The crit chance is the summed crit rate out of 100. For example, a rate of 15 is
        // critical when randomIndex(100) returns a value below 15.
        if (RandomUtil.randomIndex(100) < stats.critRateGrowth[0] + stats.critRateGrowth[1])
            critical = true;
        else
            critical = false;
    }

    public final void setStats(Stats stats)
    {
        this.stats     = stats;
        // The gauges snap to the new values at once instead of animating.
        displayHp = this.stats.curHp[0];
        displayMp      = this.stats.curMp[0];
    }

    public final void showText(String text, int color)
    {
        for (byte index = 0; index < popups.length; index++)
        {
            // Takes the first free popup. The popup is lost when all five are showing.
            if (popups[index].framesLeft > 0)
                continue;
            Popup popup = popups[index];
            popup.text = text;
            popup.kind = 0;
            // Popups appear above the head, with height and headHeight lifting them.
            popup.setPlacement((byte)color, (byte)0, (byte)-1, originX, originZ - originY - headHeight);
            // Keep stacked popups at least 14 pixels apart
            if (index > 0 && popups[index].posY - popups[index - 1].posY < 14)
            {
                popups[index - 1].posY = (short)(popups[index].posY - 14);
                return;
            }
            break;
        }
    }

    private void showNumber(int value, boolean critical, int numberType)
    {
        int left = originX;
        int top  = originZ - originY - headHeight;

        // Large fighters show their numbers 30 units to the front.
        if (isLarge)
            left += facing * 30;

        for (int i = 0; i < popups.length; i++)
        {
            if (popups[i].framesLeft <= 0)
            {
                Popup popup = popups[i];
                popup.text = null;
                popup.critical = critical;
                popup.digitCount = 1;
                // Values above 99999 show as 99999. digits[0] holds the ones, up to digits[4] for
                // ten-thousands.
                int clamped = value > 99999 ? 99999 : value;
                int shown = clamped % 100000;
                popup.digits[4] = (byte)(shown / 10000);
                popup.digits[3] = (byte)(shown % 10000 / 1000);
                popup.digits[2] = (byte)(shown % 1000 / 100);
                popup.digits[1] = (byte)(shown % 100 / 10);
                popup.digits[0] = (byte)(shown % 10);
                for (byte digit = 0; digit < popup.digits.length; digit++)
                {
                    // frameCount ends up as the position of the highest non-zero digit plus one,
                    // e.g. 305 gives 3; 0 keeps 1.
                    if (popup.digits[digit] > 0)
                        popup.digitCount = (byte)(digit + 1);
                }
                popup.setPlacement((byte)6, (byte)0, (byte)-3, left, top);
                popup.kind = 1;
                popup.framesDrawn = 0;
                popup.numberType = (byte)numberType;
                // Criticals use frame base 22 and normal numbers 0; drawPopups() later moves
                // criticals to base 11.
                if (popup.critical)
                    popup.frameBase = 22;
                else
                    popup.frameBase = 0;
                popup.computeCenterOffset();
                return;
            }
        }
    }

    private void clearSlot(int index)
    {
        // The effect is removed before the slot is marked empty, so each effect index is released
        // once.
        if (attachedEffects[index] >= 0)
        {
            game.actors.removeEffect(attachedEffects[index]);
            attachedEffects[index] = -1;
        }
    }

    private void clearSlots()
    {
        for (int i = 0; i < attachedEffects.length; i++)
            clearSlot(i);
    }

    /**
     * Runs the script entries bound to the current animation frame.
     * Entry types: 0 = attack, 1 = targeted effect, 2 = spawn object, 3 = canvas event,
     *              4/5 = summon a helper, 6 = attach a lasting effect.
     */
    private void triggerScripts(short script)
    {
        // A negative script group means the step has no script. Each entry's column 2 is the frame
        // it fires on, and requiring frameTicks 0 makes it fire once per frame, not every tick.
        if (script >= 0)
        {
            for (byte entry = 0; entry < altAnimSets[script].length; entry++)
            {
                if (altAnimSets[script][entry][2] == frameIndex && frameTicks == 0)
                {
                    switch (altAnimSets[script][entry][0])
                    {
                        case 0:
                            game.actors.spawnAttack(this, this, this, altAnimSets[script][entry]);
                            break;
                        case 1:
                        {
                            short target;
                            // Selector 0 is self, 1 the partner, 2 living allies in play, and 3
                            // opponents near the camera view. On the enemy side, selector 3 also
                            // covers NPCs.
                            if ((target = altAnimSets[script][entry][12]) > 255)
                            {
                                // Low byte is used by the player, high byte by everyone else
                                if (spriteType == 0 && spriteTypeIndex == 0)
                                    target &= 0xff;
                                else
                                    target = (short)((target & 0xff00) >> 8);
                            }

                            switch (target)
                            {
                                case 0:
                                    game.actors.castOn(this, this, this, altAnimSets[script][entry]);
                                    break;
                                case 1:
                                    game.actors.castOn(this, this, partner, altAnimSets[script][entry]);
                                    break;
                                case 2:
                                    switch (spriteType)
                                    {
                                        case 0:
                                        case 2:
                                            for (int k = 0; k < game.actors.heroes.length; k++)
                                            {
                                                if (game.actors.heroes[k].playMode == 1 && !game.actors.heroes[k].stats.isDead())
                                                    game.actors.castOn(this, this, game.actors.heroes[k], altAnimSets[script][entry]);
                                            }
                                            break;
                                        case 1:
                                            for (int k = 0; k < game.actors.enemies.length; k++)
                                            {
                                                // On the enemy side, only team-1 members count as
                                                // allies.
                                                if (game.actors.enemies[k].team == 1 && game.actors.enemies[k].playMode == 1
                                                    && !game.actors.enemies[k].stats.isDead())
                                                    game.actors.castOn(this, this, game.actors.enemies[k], altAnimSets[script][entry]);
                                            }
                                            break;
                                    }
                                    break;
                                case 3:
                                    switch (spriteType)
                                    {
                                        case 0:
                                        case 2:
                                            for (int k = 0; k < game.actors.enemies.length; k++)
                                            {
                                                if (BattleField.isActiveEnemy(game.actors.enemies[k])
                                                    && game.camera.isNearView(game.actors.enemies[k].originX, game.actors.enemies[k].originZ))
                                                    game.actors.castOn(this, this, game.actors.enemies[k], altAnimSets[script][entry]);
                                            }
                                            break;
                                        case 1:
                                            for (int k = 0; k < game.actors.heroes.length; k++)
                                            {
                                                if (BattleField.isActiveHero(game.actors.heroes[k])
                                                    && game.camera.isNearView(game.actors.heroes[k].originX, game.actors.heroes[k].originZ))
                                                    game.actors.castOn(this, this, game.actors.heroes[k], altAnimSets[script][entry]);
                                            }
                                            for (int k = 0; k < game.actors.npcs.length; k++)
                                            {
                                                if (BattleField.isActiveNpc(game.actors.npcs[k])
                                                    && game.camera.isNearView(game.actors.npcs[k].originX, game.actors.npcs[k].originZ))
                                                    game.actors.castOn(this, this, game.actors.npcs[k], altAnimSets[script][entry]);
                                            }
                                            break;
                                    }
                                    break;
                            }
                            break;
                        }
                        case 2:
                            game.actors.spawnObject(altAnimSets[script][entry]);
                            break;
                        case 3:
                            game.playEffect(altAnimSets[script][entry]);
                            break;
                        case 4:
                        {
                            BattleField field = game.actors;
                            short[] data = altAnimSets[script][entry];
                            int slot;
                            // Nothing is summoned when there is no free enemy slot. The helper
                            // uses this fighter's own sprite arrays, spawns at the offsets in
                            // data[6] to data[8] with x mirrored by facing, and locks onto that
                            // spot.
                            if ((slot = field.freeEnemySlot()) >= 0)
                            {
                                field.enemies[slot].setup((byte)1, (byte)31, slot, frames, partData, hitRects, bodyRects, partFrames, actions, field.scriptSets[31], field.frameSets[31]);
                                field.enemies[slot].setFacing(facing);
                                field.enemies[slot].setAction((byte)0, (byte)0, (byte)0, data[1], 0);
                                field.enemies[slot].team = 1;
                                field.enemies[slot].frameMode = (byte)data[13];
                                field.enemies[slot].setOrigin(originX + data[6] * facing, originY + data[7], originZ + data[8]);
                                field.enemies[slot].setLock(field.enemies[slot].originX, 0, field.enemies[slot].originZ);
                                field.enemies[slot].floorLevel = floorLevel;
                                // Stats are created at this fighter's level, so helpers scale with
                                // their summoner. lifeTimer 600 then removes them through tick().
                                field.enemies[slot].setStats(field.createStats(field.statIds[31], stats.level, field.enemies[slot].spriteName));
                                field.enemies[slot].attributes = field.attributeSets[56];
                                field.enemies[slot].aiProfile = field.aiProfiles[25];
                                field.enemies[slot].showGauge = true;
                                field.enemies[slot].lifeTimer = 600;
                            }
                            break;
                        }
                        case 5:
                        {
                            BattleField field = game.actors;
                            short[] data = altAnimSets[script][entry];
                            int slot;
                            if ((slot = field.freeEnemySlot()) >= 0)
                            {
                                field.enemies[slot].setup((byte)1, (byte)32, slot, frames, partData, hitRects, bodyRects, partFrames, actions, field.scriptSets[32], field.frameSets[32]);
                                field.enemies[slot].setFacing(facing);
                                field.enemies[slot].setAction((byte)0, (byte)0, (byte)0, data[1], 0);
                                field.enemies[slot].team = 1;
                                field.enemies[slot].frameMode = (byte)data[13];
                                field.enemies[slot].setOrigin(originX + data[6] * facing, originY + data[7], originZ + data[8]);
                                field.enemies[slot].setLock(field.enemies[slot].originX, 0, field.enemies[slot].originZ);
                                field.enemies[slot].floorLevel = floorLevel;
                                field.enemies[slot].setStats(field.createStats(field.statIds[32], stats.level, field.enemies[slot].spriteName));
                                field.enemies[slot].attributes = field.attributeSets[55];
                                field.enemies[slot].aiProfile = field.aiProfiles[26];
                                field.enemies[slot].showGauge = true;
                                field.enemies[slot].lifeTimer = 600;
                            }
                            break;
                        }
                        case 6:
                            // Selector 0 attaches to self and selector 2 to every living ally in
                            // play. Any effect already in that slot is removed first.
                            switch (altAnimSets[script][entry][12])
                            {
                                case 0:
                                    // The slot index equals the script entry index, so entries
                                    // beyond 3 would overflow attachedEffects.
                                    clearSlot(entry);
                                    attachedEffects[entry] = game.actors.attachEffect(this, this, this, altAnimSets[script][entry]);
                                    break;
                                case 2:
                                    switch (spriteType)
                                    {
                                        case 0:
                                            for (int k = 0; k < game.actors.heroes.length; k++)
                                            {
                                                if (game.actors.heroes[k].playMode == 1 && !game.actors.heroes[k].stats.isDead())
                                                {
                                                    game.actors.heroes[k].clearSlot(entry);
                                                    game.actors.heroes[k].attachedEffects[entry] = game.actors.attachEffect(this, this, game.actors.heroes[k], altAnimSets[script][entry]);
                                                }
                                            }
                                            break;
                                        case 1:
                                            for (int k = 0; k < game.actors.enemies.length; k++)
                                            {
                                                if (game.actors.enemies[k].team == 1 && game.actors.enemies[k].playMode == 1
                                                    && !game.actors.enemies[k].stats.isDead())
                                                {
                                                    game.actors.enemies[k].clearSlot(entry);
                                                    game.actors.enemies[k].attachedEffects[entry] = game.actors.attachEffect(this, this, game.actors.enemies[k], altAnimSets[script][entry]);
                                                }
                                            }
                                            break;
                                    }
                                    break;
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies a status effect to this fighter.
     * Types 0/1 raise attack/defence, 10/11 lower them and cancel each other;
     * 5 and 12 only take hold on the ground (5) or also stop the fighter when grounded (12).
     *
     * @param status    status type 0-14
     * @param duration  duration in frames
     * @param value     strength value
     */
    public final void applyStatus(byte status, short duration, int value)
    {
        // Statuses are ignored in the canEnter mode and on dead fighters.
        if (game.battle.canEnter)
            return;

        if (stats.isDead())
            return;

        switch (status)
        {
            case 0:
                if (hasStatus((byte)10))
                    endStatus((byte)10);
                // The bonus lives in slot [1] of each stat pair, slot [0] being the base; for
                // example base attack 80 with value 25 gives attackGrowth[1] = 20, so the total
                // becomes 100. A later buff overwrites rather than adds to it.
                stats.attackGrowth[1] = stats.attackGrowth[0] * value / 100;
                stats.magicAttackGrowth[1] = stats.magicAttackGrowth[0] * value / 100;
                startStatusEffect(status);
                break;
            case 1:
                if (hasStatus((byte)11))
                    endStatus((byte)11);
                stats.defenseGrowth[1] = stats.defenseGrowth[0] * value / 100;
                stats.magicDefenseGrowth[1] = stats.magicDefenseGrowth[0] * value / 100;
                startStatusEffect(status);
                break;
            case 2:
                startStatusEffect(status);
                break;
            case 4:
                startStatusEffect(status);
                break;
            case 5:
                // Status 5 does not take hold in the air. The early return leaves the timer and
                // value untouched.
                if (originY != 0)
                    return;
                setAction((byte)0, (byte)0, (byte)0, 0, 0);
                startStatusEffect(status);
                behavior = 9;
                behaviorTimer        = 0;
                break;
            case 6:
                startStatusEffect(status);
                break;
            case 7:
                startStatusEffect(status);
                if (actionState == 1)
                {
                    speedX = (short)(savedSpeedX * 50 / 100);
                    speedZ = (short)(savedSpeedZ * 50 / 100);
                }
                break;
            case 8:
                startStatusEffect(status);
                break;
            case 9:
                startStatusEffect(status);
                break;
            case 10:
                if (hasStatus((byte)0))
                    endStatus((byte)0);
                // Stored as a negative bonus, e.g. base 80 and value 25 give attackGrowth[1] = -20
                // and a total of 60.
                stats.attackGrowth[1] = -(stats.attackGrowth[0] * value / 100);
                stats.magicAttackGrowth[1] = -(stats.magicAttackGrowth[0] * value / 100);
                startStatusEffect(status);
                break;
            case 11:
                if (hasStatus((byte)1))
                    endStatus((byte)1);
                stats.defenseGrowth[1] = -(stats.defenseGrowth[0] * value / 100);
                stats.magicDefenseGrowth[1] = -(stats.magicDefenseGrowth[0] * value / 100);
                startStatusEffect(status);
                break;
            case 12:
                if (originY == 0)
                    setAction((byte)0, (byte)0, (byte)0, 0, 0);
                startStatusEffect(status);
                behavior = 9;
                behaviorTimer        = 0;
                break;
            case 13:
                startStatusEffect(status);
                break;
            case 14:
                startStatusEffect(status);
                break;
        }

        // The stored timer is one less than the duration. updateStatus() decrements before
        // testing, so a duration of 100 ends after 99 updates.
        statusTimers[status] = duration;
        statusValues[status] = value;
        statusTimers[status]--;
    }

    /**
     * Sets the status bit and spawns the indicator sprite for it,
     * removing any previous indicator for the same status first.
     *
     * @param status status type index
     */
    private void startStatusEffect(byte status)
    {
        // statusMask is a short, so only statuses 0-14 fit; hasStatus and endStatus use the same bit
        // layout.
        statusMask |= 1 << status;

        // Reapplying a status replaces its indicator instead of stacking a second one.
        if (statusSlots[status] >= 0)
            game.actors.removeEffect(statusSlots[status]);

        BattleField field = game.actors;
        int slot = field.freeEffectSlot();
        // Row 0 for the status in frame set 35 supplies the indicator's bounds, facing factor,
        // animation, frame mode and offsets.
        short[] data = field.frameSets[35][status][0];
        field.effects[slot].reset((byte)3, (byte)0, slot, field.game.stateSprites, field.game.stateParts, null, null, field.game.stateFrames, field.game.stateActions, field.scriptSets[35], field.frameSets[35]);
        field.effects[slot].setBounds(data[4], data[5], data[9], data[10], data[11]);
        field.effects[slot].link(this, this);
        field.effects[slot].targetSprite = this;
        field.effects[slot].setFacingFactor(data[3]);
        field.effects[slot].setFrame((byte)0, data[1], 0);
        field.effects[slot].frameMode = (byte)data[13];
        field.effects[slot].computePosition(data[6], data[7], data[8], data[14], data[15], data[16]);
        field.effects[slot].floorLevel = floorLevel;
        statusSlots[status] = slot;
    }

    /**
     * Returns true if the given status bit is set.
     * @param status status type 0-14
     */
    public final boolean hasStatus(byte status)
    {
        if ((statusMask & 1 << status) != 0)
            return true;

        return false;
    }

    /**
     * Removes a status effect, destroys its indicator sprite
     * and restores any stat modification made by it.
     * @param status status type 0-14
     */
    public final void endStatus(byte status)
    {
        // Clearing the bit first means hasStatus() reports false while the effects of the status
        // are undone.
        statusMask &= ~(1 << status);

        if (statusSlots[status] >= 0)
        {
            game.actors.removeEffect(statusSlots[status]);
            statusSlots[status] = -1;
        }

        switch (status)
        {
            case 0:
                stats.attackGrowth[1] = 0;
                stats.magicAttackGrowth[1] = 0;
                break;
            case 1:
                stats.defenseGrowth[1] = 0;
                stats.magicDefenseGrowth[1] = 0;
                break;
            // Ending slow restores the saved motion only in the move state. In other states the
            // current step's motion is left alone.
            case 7:
                if (actionState == 1)
                    setMotion(savedSpeedX, savedAccelX, savedSpeedY, savedAccelY, savedSpeedZ, savedAccelZ);
                break;
            case 10:
                stats.attackGrowth[1] = 0;
                stats.magicAttackGrowth[1] = 0;
                break;
            case 11:
                stats.defenseGrowth[1] = 0;
                stats.magicDefenseGrowth[1] = 0;
                break;
        }
    }

    private void endAllStatus()
    {
        // Ends all 15 statuses in turn, each one restoring its stat changes and removing its
        // indicator.
        for (byte status = 0; status < statusSlots.length; status++)
            endStatus(status);
    }

    /**
     * Counts down all active status timers.
     * Statuses 2, 4 and 8 act every 10 ticks (2 heals, 4 and 8 deal damage).
     */
    public final void updateStatus()
    {
        // A dead fighter's statuses are frozen and not counted down.
        if (stats.isDead())
            return;

        if (hasStatus((byte)0) && --statusTimers[0] == 0)
            endStatus((byte)0);

        if (hasStatus((byte)1) && --statusTimers[1] == 0)
            endStatus((byte)1);

        // Regeneration heals whenever the remaining time is a multiple of 10, including the final
        // 0. With a duration of 100 it heals at 90, 80 and so on down to 0, ten times in all.
        if (hasStatus((byte)2))
        {
            if (--statusTimers[2] == 0)
                endStatus((byte)2);

            if (statusTimers[2] % 10 == 0)
            {
                heal(statusValues[2]);
                showNumber(statusValues[2], false, 1);
            }
        }

        if (hasStatus((byte)4))
        {
            if (--statusTimers[4] == 0)
                endStatus((byte)4);

            // Damage over time waits while cooldown is positive. A killing tick clears the mask
            // and lays the fighter down, or defeats a large fighter.
            if (statusTimers[4] % 10 == 0 && cooldown == 0)
            {
                showNumber(applyDamage(statusValues[4]), false, 0);
                if (stats.isDead())
                {
                    statusMask = 0;
                    if (isLarge)
                    {
                        setAction((byte)5, (byte)0, (byte)0, 5, 0);
                    }
                    else
                    {
                        setAction((byte)2, (byte)0, (byte)0, 3, 0);
                        applyHitReaction(1);
                    }
                }
            }
        }

        if (hasStatus((byte)5))
        {
            // Holding behaviorTimer at 0 every tick keeps the fighter frozen for the whole duration;
            // behavior goes back to 1 only when the timer runs out.
            behaviorTimer = 0;
            if (--statusTimers[5] == 0)
            {
                endStatus((byte)5);
                behavior = 1;
            }
        }

        if (hasStatus((byte)6) && --statusTimers[6] == 0)
            endStatus((byte)6);

        if (hasStatus((byte)7) && --statusTimers[7] == 0)
            endStatus((byte)7);

        if (hasStatus((byte)8))
        {
            if (--statusTimers[8] == 0)
                endStatus((byte)8);

            // Status 8 works like status 4, with its own timer and value.
            if (statusTimers[8] % 10 == 0 && cooldown == 0)
            {
                showNumber(applyDamage(statusValues[8]), false, 0);
                if (stats.isDead())
                {
                    statusMask = 0;
                    if (isLarge)
                    {
                        setAction((byte)5, (byte)0, (byte)0, 5, 0);
                    }
                    else
                    {
                        setAction((byte)2, (byte)0, (byte)0, 3, 0);
                        applyHitReaction(1);
                    }
                }
            }
        }

        if (hasStatus((byte)9) && --statusTimers[9] == 0)
            endStatus((byte)9);

        if (hasStatus((byte)10) && --statusTimers[10] == 0)
            endStatus((byte)10);

        if (hasStatus((byte)11) && --statusTimers[11] == 0)
            endStatus((byte)11);

        // Status 12 holds behaviorTimer at 0 in the same way as status 5, and restores behavior 1
        // when it expires.
        if (hasStatus((byte)12))
        {
            behaviorTimer = 0;
            if (--statusTimers[12] == 0)
            {
                endStatus((byte)12);
                behavior = 1;
            }
        }

        if (hasStatus((byte)13) && --statusTimers[13] == 0)
            endStatus((byte)13);

        if (hasStatus((byte)14) && --statusTimers[14] == 0)
            endStatus((byte)14);
    }

    /**
     * Draws an ellipse under the fighter as a highlight.
     */
    public final void drawAura()
    {
        short[] bounds;
        // Draws nothing for hidden fighters or frames without bounds. bounds[0] is the left edge
        // and bounds[2] the width of the 10-unit-tall ellipse centred on originZ.
        if (active && (bounds = getFrameData((byte)1)) != null)
        {
            game.fillOval(4013373, bounds[0], originZ - 5, bounds[2], 10, 0, 360);
        }
    }

    /**
     * Puts both this fighter and the other sprite into hit-stop.
     */
    private void startHitStop(Sprite other, int unusedA, int unusedB)
    {
        // Both sides freeze their action logic while actionDelay is positive, so attacker and
        // target pause together.
        actionDelay = 2;
        other.actionDelay = 2;
    }

    /**
     * Counts a hit on the given target and returns true while the per-target hit limit
     * of the current action has not been reached.
     */
    public final boolean registerHit(Fighter target)
    {
        // Targets are told apart only by spriteType and spriteTypeIndex.
        byte[] entry = { target.spriteType, target.spriteTypeIndex, 0 };

        for (int i = 0; i < hitHistory.size(); i++)
        {
            byte[] stored = (byte[])hitHistory.elementAt(i);
            if (entry[0] == stored[0] && entry[1] == stored[1])
            {
                // e.g. with maxHits 3 the first three hits return true and the fourth and later
                // return false.
                if (stored[2] < maxHits)
                {
                    stored[2]++;
                    hitHistory.setElementAt(stored, i);
                    return true;
                }
                return false;
            }
        }

        // A new entry always starts at 0, so with maxHits 0 the target is recorded as spent and
        // every later check returns false.
        if (entry[2] < maxHits)
        {
            entry[2]++;
            hitHistory.addElement(entry);
            return true;
        }

        hitHistory.addElement(entry);
        return false;
    }

    /**
     * Sets the given bit in statusFlags.
     */
    public final void setStatusFlag(byte flag)
    {
        statusFlags |= 1 << flag;
    }

    /**
     * Starts a 15-frame visual effect in front of this fighter.
     * @param type effect index
     */
    public final void startEffect(byte type)
    {
        // Lasts 15 ticks. Left-facing fighters use the variant 9 entries further on and appear 10
        // units behind instead of ahead.
        fxType    = type;
        fxTimer   = 15;
        fxFrame   = 0;
        fxCounter = 0;
        fxX       = originX;

        if (facing == -1)
        {
            fxType += 9;
            fxX -= 10;
        }
        else
        {
            fxX += 10;
        }

        // Placed from the ground position and headHeight, so the current jump height is not
        // included.
        fxY = (short)(originZ - headHeight + 10);
    }

    /**
     * Draws and advances the active visual effect by one frame.
     */
    public final void updateEffect()
    {
        if (fxTimer > 0)
        {
            BattleField field = game.actors;
            // faceOffsets rows hold pairs of (ticks, frame id) per frame. A row of length 6 has
            // three frames.
            short frameId = field.game.faceOffsets[fxType][(fxFrame << 1) + 1];
            field.game.drawSpriteFrames(field.game.effectSheets, field.game.effectParts, field.game.effectFrames, frameId, fxX, fxY, 20);

            if (++fxCounter == game.faceOffsets[fxType][fxFrame << 1])
            {
                fxCounter = 0;
                fxFrame++;

                // Stepping past the last pair steps back, holding the final frame until fxTimer
                // ends.
                if (fxFrame << 1 == game.faceOffsets[fxType].length)
                    fxFrame--;
            }

            fxTimer--;
        }
    }

    public final void setPartner(Fighter partner)
    {
        this.partner = partner;
    }

    public final void clearWaypoints()
    {
        // Dropping the path also returns the fighter to free movement.
        waypoints = null;
        aiState   = 0;
    }

    /**
     * Finds a path to the given grid cell, converts it to pixel coordinates
     * and starts walking along it.
     *
     * @param pathX destination column
     * @param pathZ destination row
     */
    public final void setPath(int pathX, int pathZ)
    {
        this.pathX    = pathX;
        this.pathZ    = pathZ;
        // The returned cells are converted to pixel centres in place. For example, cell 3 with a
        // cellSize of 16 and a cellOffset of 8 gives 56.
        waypoints     = game.battle.pathFinder.findPath(originX, originZ, this.pathX, this.pathZ);
        waypointIndex = 0;
        pathTicks     = 0;

        if (waypoints != null)
        {
            if (waypoints.length == 0)
            {
                clearWaypoints();
            }
            else
            {
                for (int i = 0; i < waypoints.length; i++)
                {
                    waypoints[i][0] = waypoints[i][0] * game.battle.cellSize + game.battle.cellOffset;
                    waypoints[i][1] = waypoints[i][1] * game.battle.cellSize + game.battle.cellOffset;
                }

                // setAction() resets aiState to 0, so the path mode is set after it.
                if (actionState != 1)
                {
                    setAction((byte)1, (byte)0, (byte)0, 1, 0);
                    aiState = 1;
                }
            }
        }
        else
        {
            // No path leaves the fighter in its current action, with free movement.
            aiState = 0;
        }
    }

    public final void saveState()
    {
        // Saves the spot that action code 21 returns the fighter to between steps.
        savedX   = originX;
        savedZ   = originZ;
        savedDir = facing;
    }

    public final void setThrow(int x, int y, int z, int dir)
    {
        throwX   = (short)x;
        throwY   = (short)y;
        throwZ   = (short)z;
        throwDir = (byte)dir;
    }

    /**
     * Returns true if the target is active and inside this fighter's reach box.
     */
    public final boolean isNear(Fighter target)
    {
        // The reach box is entry 15 of the aiProfile, half width in column 2 and half depth in column
        // 3.
        if (target.active
            && target.originX >= originX - aiProfile[15][2]
            && target.originX <= originX + aiProfile[15][2]
            && target.originZ >= originZ - aiProfile[15][3]
            && target.originZ <= originZ + aiProfile[15][3])
        {
            return true;
        }

        return false;
    }

    public final void setLock(int x, int unusedY, int z)
    {
        // The unusedY argument is ignored; state 11 stops only on x and z.
        lockX = (short)x;
        lockZ = (short)z;
    }

    /**
     * Reduced update for the scrolling mode. It has no life timer, chain reset, waypoint or target
     * walking, or script-based attack phases, and it keeps the fighter inside the view through
     * moveAndClamp().
     */
    public final void updateSimple()
    {
        if (cooldown > 0)
            cooldown--;

        if (shieldTimer > 0)
        {
            shieldTimer--;
            if (shieldTimer == 0)
                clearSlots();
        }

        if (actionDelay == 0)
        {
            switch (actionCode)
            {
                case -4:
                    if (frameIndex << 1 == actions[actionIndex].length - 2)
                        frameTicks = -1;
                    break;
            }

            if (animFinished)
            {
                switch (actionCode)
                {
                    case -1:
                        seqFrame = 0;
                        // Animations 32 and 33 play the knock-down and defeat roles that
                        // animations 4 and 5 have in tick().
                        if (seqIndex == 32 && stats.isDead())
                        {
                            setAction((byte)5, (byte)0, (byte)0, 5, 0);
                            break;
                        }
                        if (seqIndex == 33)
                        {
                            setPlayMode(0);
                            game.actors.removeFighter(this);
                            break;
                        }
                        setAction((byte)0, (byte)0, (byte)0, 0, 0);
                        break;
                }
            }

            // Every fighter is carried along with the camera once per tick. The defeated state 5
            // is carried a second time below.
            scrollWithCamera(3);

            switch (actionState)
            {
                case 1:
                    if (spriteType == 0 && spriteTypeIndex == 0 && !game.battle.canEnter
                        && (!KeyState.isDown(61780) || (pivotX == 0 && pivotY == 0)))
                        setAction((byte)0, (byte)0, (byte)0, 0, 0);
                    moveAndClamp();
                    break;
                case 2:
                    moveAndClamp();
                    break;
                case 3:
                    moveAndClamp();
                    break;
                case 4:
                    moveAndClamp();
                    break;
                case 5:
                    scrollWithCamera(3);
                    break;
                case 7:
                    moveAndClamp();
                    break;
                case 9:
                    moveFree();
                    break;
                case 10:
                    moveFree();
                    switch (pivotX)
                    {
                        case -1:
                            if (originX <= boundX)
                                setAction((byte)0, (byte)0, (byte)0, 0, 0);
                            break;
                        case 1:
                            if (originX >= boundX)
                                setAction((byte)0, (byte)0, (byte)0, 0, 0);
                            break;
                    }
                    switch (pivotY)
                    {
                        case -1:
                            if (originZ <= boundZ)
                                setAction((byte)0, (byte)0, (byte)0, 0, 0);
                            break;
                        case 1:
                            if (originZ >= boundZ)
                                setAction((byte)0, (byte)0, (byte)0, 0, 0);
                            break;
                    }
                    break;
            }

            animFinished = false;

            if (playMode == 1)
                triggerScripts(scriptGroup);
        }

        floorLevel = (byte)game.battle.lookupRegion(originX, originZ, floorLevel);
    }

    /**
     * Moves this fighter along with the scrolling camera (three steps per call).
     */
    private void scrollWithCamera(int steps)
    {
        // Carries the fighter by three times followSpeed while the camera can still scroll right,
        // and not at all in the canEnter mode.
        if (!game.battle.canEnter && game.camera.cameraX < game.camera.worldWidth - game.camera.viewWidth)
        {
            for (int i = 0; i < 3; i++)
                originX += game.camera.followSpeed;
        }
    }

    private void moveAndClamp()
    {
        // Same collision stepping and vertical motion as moveAndCollide(), without the camera
        // look-ahead.
        if (pivotX != 0)
        {
            for (int i = 0; i < speedX; i++)
            {
                originX += pivotX;
                if (!game.battle.isWalkable(originX, originZ))
                {
                    originX -= pivotX;
                    break;
                }
            }
            speedX += accelX;
        }

        if (pivotY != 0)
        {
            for (int i = 0; i < speedZ; i++)
            {
                originZ += pivotY;
                if (!game.battle.isWalkable(originX, originZ))
                {
                    originZ -= pivotY;
                    break;
                }
            }
            speedZ += accelZ;
        }

        originY += speedY;

        if (accelX < 0)
            speedX = speedX < 0 ? 0 : speedX;

        speedY += accelY;

        if (originY < 0)
        {
            originY = 0;
            speedY = 0;
            accelY = 0;
        }

        // Keep the fighter 28 pixels inside the visible area
        if (originX < game.camera.cameraX + 28)
            originX = (short)(game.camera.cameraX + 28);
        else if (originX > game.camera.cameraX + game.camera.viewWidth - 28)
            originX = (short)(game.camera.cameraX + game.camera.viewWidth - 28);
    }

    public final void updateDisplayValues()
    {
        if (stats != null)
        {
            // A falling value drops by one fiftieth of the maximum per call, so a maximum of 500
            // drops 10 per tick. An overshoot below the real value is corrected on the next call.
            if (displayHp > stats.curHp[0])
                displayHp -= stats.hp[0] / 50;
            else
                displayHp = stats.curHp[0];

            if (displayMp > stats.curMp[0])
                displayMp -= stats.mp[0] / 50;
            else
                displayMp = stats.curMp[0];
        }
    }

    public final void setTarget(short x, short z)
    {
        // setAction() resets aiState, so target mode is set afterwards.
        targetX = x;
        targetZ = z;
        setAction((byte)1, (byte)0, (byte)0, 1, 0);
        aiState = 2;
    }

    /**
     * Switches to idle once the fighter stands on targetX/targetZ.
     * @return true if the fighter has arrived at the target
     */
    public final boolean reachedTarget()
    {
        if (originX == targetX && originZ == targetZ)
        {
            setAction((byte)0, (byte)0, (byte)0, 0, 0);
            return true;
        }

        return false;
    }

    /**
     * Stop point for state 10 movement.
     */
    public final void setBounds(int x, int z)
    {
        boundX = x;
        boundZ = z;
    }

    /**
     * Applies damage to this fighter, first consuming any active shield.
     * Clears all effects when HP drops to 0.
     * @param amount damage before shield
     * @return damage actually dealt (at least 1)
     */
    private int applyDamage(int amount)
    {
        // The shield only absorbs while shieldTimer runs; a leftover shieldAmount after the timer
        // expires has no effect.
        int remaining = amount;

        // For example, a 30-point shield against 50 damage lets 20 through, empties the shield,
        // ends its timer and clears the attached effects.
        if (shieldTimer > 0)
        {
            if (shieldAmount > 0)
            {
                if (shieldAmount < remaining)
                {
                    remaining -= shieldAmount;
                    shieldAmount = 0;
                }
                else
                {
                    shieldAmount -= remaining;
                    remaining = 0;
                }
            }

            if (shieldAmount <= 0)
            {
                shieldTimer = 0;
                clearSlots();
            }
        }

        // A fully absorbed hit still costs 1 HP. Against a 30-point shield, 20 damage leaves 10
        // shield points and deals 1.
        int dealt = remaining <= 0 ? 1 : remaining;
        stats.healHp(-dealt);

        // Death ends all statuses and removes the attached effects.
        if (stats.isDead())
        {
            endAllStatus();
            clearSlots();
        }

        return dealt;
    }

    public final void heal(int amount)
    {
        // No dead check here; receiveHeal() and the regeneration status decide when healing
        // applies.
        stats.healHp(amount);
    }

    public final void restoreEnergy(int amount)
    {
        stats.healMp(amount);
    }

    public final void selectMove(byte mode)
    {
        setPlayMode(mode);

        // Leaving play (mode 0) also ends all statuses and attached effects.
        switch (mode)
        {
            case 0:
                clearAllEffects();
                break;
        }
    }

    public final void clearAllEffects()
    {
        // endStatus() writes into stats, so a fighter that never had stats set is skipped.
        if (stats != null)
        {
            endAllStatus();
            clearSlots();
        }
    }
}
