/*
 * Runs one short-lived effect sprite whose behaviour is driven row by row from animSets. Callers
 * reset it and set its bounds and facing before computePosition, because computePosition reads
 * facing and the masks. After that, update runs once per tick: a timer check, off-screen culling,
 * per-action-code work, end-of-animation transitions, movement by actionState, scripted events
 * from altAnimSets, and a floor lookup. setFrame loads one row into the motion, hit and action
 * fields, and in mode 7 runs entry actions. onStep reacts to contact through targetId, and
 * recordHit caps how often each fighter can be counted as hit.
 */
package src;

import java.util.Vector;

public final class EffectSprite extends Sprite {
    byte phase;
    /**
     * Bit 1 turns on off-screen culling in update.
     */
    private short flags;
    /**
     * Per-axis placement bits read by computePosition and by the re-anchoring in update. A value
     * above 255 packs two variants: the low byte is used when the owner is type 0 index 0, and the
     * high byte otherwise.
     */
    private short xMask;
    private short yMask;
    private short zMask;
    /**
     * Stored so update can recompute facing from sourceSprite each tick while the x axis is
     * re-anchored.
     */
    private short facingFactor;
    /**
     * Offsets as given to computePosition, before facing, anchor or spread are applied. The y
     * offset also includes the head-height adjustment.
     */
    private int deltaX;
    private int deltaY;
    private int deltaZ;
    /**
     * Values of the current row. setFrame makes moveSpeed and depthSpeed positive and moves their
     * sign into signX and signZ.
     */
    private short moveSpeed;
    private short moveAccel;
    private short jumpSpeed;
    private short jumpAccel;
    private short depthSpeed;
    private short depthAccel;
    // Movement signs derived from the current frame's motion values
    private byte signX;
    private byte signZ;
    /**
     * Starting position recorded by computePosition. lastY holds originZ, not originY.
     */
    private short lastX;
    private short lastY;
    /**
     * Number of extra plays for action 7, capped at 3 by setRepeats.
     */
    private byte repeats;
    /**
     * Counts down once per update. When it reaches 0 the sprite stops. A value of 0 or less never
     * counts down, so the sprite has no time limit.
     */
    short timer;
    byte[] buffer = new byte[6];
    /**
     * Passed to battleState.spawn when action 25 reaches its anchor.
     */
    int slot;
    /**
     * Group of the fighter hit in the current row; with targetId it picks that fighter through
     * actors.findFighter.
     */
    byte targetType;
    /**
     * Hit counts, one byte[3] entry per fighter: {spriteType, spriteTypeIndex, count}. setFrame
     * clears it, so each row counts hits afresh.
     */
    private Vector history;

    public EffectSprite(GameCanvas gameCanvas) {
        super(gameCanvas);
        this.history = new Vector();
    }

    /**
     * Play mode 1 is the active state that the playMode == 1 checks elsewhere rely on. Zeroing
     * actionDelay lets the next update run its logic at once.
     */
    public final void reset(byte type, byte typeIndex, int id, CachedImage[] parts, short[] partData, short[][] frames, short[][] frameRects, short[][] frameOffsets, short[][] actionData, short[][][] animSets, short[][][] altAnimSets) {
        initParts(type, typeIndex, id, parts, partData, frames, frameRects, frameOffsets, actionData, animSets, altAnimSets);
        setPlayMode(1);
        this.actionDelay = (short) 0;
        this.phase = (byte) 0;
    }

    /**
     * Stores the flag, timer and mask values without reading them. The masks take effect only when
     * computePosition runs.
     */
    public final void setBounds(short flags, short timer, short xMask, short yMask, short zMask) {
        this.flags = flags;
        this.timer = timer;
        this.xMask = xMask;
        this.yMask = yMask;
        this.zMask = zMask;
    }

    /**
     * A zero factor forces facing 1. Any other value multiplies the facing of targetSprite, so -1
     * mirrors it and 1 copies it.
     */
    public final void setFacingFactor(short facingFactor) {
        this.facingFactor = facingFactor;
        if (facingFactor == 0) {
            setFacing((byte) 1);
        } else {
            setFacing((byte) (this.targetSprite.facing * facingFactor));
        }
    }

    /**
     * Places the sprite relative to targetSprite, the camera or a random spread, using the per-axis
     * mask bits. Bit 1 adds the anchor origin once and bit 4 adds it again, also enabling
     * re-anchoring each frame in update(). Bit 2 adds a random spread, bit 8 adds the camera
     * position, and y bit 16 adds headHeight - 10.
     */
    public final void computePosition(int offsetX, int offsetY, int offsetZ, int spreadX, int spreadY, int spreadZ) {
        // The first call reduces each mask to one byte, so a later call skips these blocks.
        // Example: xMask 260 (0x0104) becomes 4 for owner type 0 index 0, and 1 for any other
        // owner, which also drops offsetX.
        if (this.xMask > 255) {
            if (this.owner.spriteType == 0 && this.owner.spriteTypeIndex == 0) {
                this.xMask = (short) (this.xMask & 255);
                // For action -5, the x offset is dropped when targetSprite is of a different
                // sprite type from the owner.
                if (this.actionCode == -5 && this.targetSprite.spriteType != this.owner.spriteType) {
                    offsetX = 0;
                }
            } else {
                this.xMask = (short) (this.xMask >> 8);
                offsetX = 0;
            }
        }
        if (this.yMask > 255) {
            if (this.owner.spriteType == 0 && this.owner.spriteTypeIndex == 0) {
                this.yMask = (short) (this.yMask & 255);
            } else {
                this.yMask = (short) (this.yMask >> 8);
            }
        }
        if (this.zMask > 255) {
            if (this.owner.spriteType == 0 && this.owner.spriteTypeIndex == 0) {
                this.zMask = (short) (this.zMask & 255);
            } else {
                this.zMask = (short) (this.zMask >> 8);
            }
        }
        // The raw offsets are kept before the anchor and spread are added, so update() can
        // re-anchor to targetSprite each frame with deltaX * facing + anchor.
        this.deltaX = offsetX;
        this.deltaY = offsetY;
        this.deltaZ = offsetZ;
        // Only x is mirrored by facing. Example: offsetX 20 with facing -1 gives -20 before the
        // anchor is added.
        int posX = offsetX * this.facing;
        if ((this.xMask & 1) != 0) {
            posX += this.targetSprite.originX;
        }
        if ((this.yMask & 1) != 0) {
            offsetY += this.targetSprite.originY;
        }
        if ((this.zMask & 1) != 0) {
            offsetZ += this.targetSprite.originZ;
        }
        if ((this.xMask & 2) != 0) {
            posX += RandomUtil.randomModulo(spreadX);
        }
        if ((this.yMask & 2) != 0) {
            offsetY += RandomUtil.randomModulo(spreadY);
        }
        if ((this.zMask & 2) != 0) {
            offsetZ += RandomUtil.randomModulo(spreadZ);
        }
        if ((this.xMask & 4) != 0) {
            posX += this.targetSprite.originX;
        }
        if ((this.yMask & 4) != 0) {
            offsetY += this.targetSprite.originY;
        }
        if ((this.zMask & 4) != 0) {
            offsetZ += this.targetSprite.originZ;
        }
        if ((this.xMask & 8) != 0) {
            posX += this.game.camera.cameraX + (this.game.camera.viewWidth >> 1);
        }
        // For z, bit 8 adds only cameraY, with no half-height term, unlike the x case.
        if ((this.zMask & 8) != 0) {
            offsetZ += this.game.camera.cameraY;
        }
        if ((this.yMask & 16) != 0) {
            // The head offset also goes into deltaY, so re-anchoring in update keeps the sprite at
            // head height rather than dropping back to the base offset.
            this.deltaY += ((Fighter) this.targetSprite).headHeight - 10;
            offsetY += ((Fighter) this.targetSprite).headHeight - 10;
        }
        setOrigin(posX, offsetY, offsetZ);
        this.lastX = this.originX;
        this.lastY = this.originZ;
    }

    /**
     * Values above 3 are cut to 3. Smaller and negative values are kept as given.
     */
    public final void setRepeats(byte repeats) {
        this.repeats = repeats;
        this.repeats = this.repeats > 3 ? (byte) 3 : this.repeats;
    }

    @Override
    public final void update() {
        // Example: timer 1 becomes 0 on this tick and the sprite stops at once. The early return
        // also skips the floor lookup.
        if (this.timer > 0 && --this.timer == 0) {
            setPlayMode(0);
            return;
        }
        // While actionDelay is non-zero, all action, movement and script logic is skipped and only
        // the floor lookup runs. Nothing in this method decrements actionDelay.
        if (this.actionDelay == 0) {
            if (this.actionDelay == 0) {
                // Culling checks only the side the sprite is moving toward. For x it stops past 50
                // units beyond the right or left view edge. For z it uses pivotY against cameraY
                // with a 30-unit margin and viewHeight.
                if ((this.flags & 1) != 0 && ((this.pivotX > 0 && this.originX > this.game.camera.cameraX + this.game.camera.viewWidth + 50) || ((this.pivotX < 0 && this.originX < this.game.camera.cameraX - 50) || ((this.pivotY > 0 && this.originZ > this.game.camera.cameraY + this.game.camera.viewHeight + 30) || (this.pivotY < 0 && this.originZ < this.game.camera.cameraY - 30))))) {
                    setPlayMode(0);
                } else {
                    switch (this.actionCode) {
                        case -5:
                            // While sourceSprite is in action states 2 to 4, playback jumps to the
                            // last row of the sequence.
                            if (this.sourceSprite.actionState >= 2 && this.sourceSprite.actionState <= 4) {
                                setFrame(this.actionState, this.seqIndex, this.animSets[this.seqIndex].length - 1);
                                break;
                            }
                            break;
                        case -4:
                            // When frameIndex reaches half the action array length minus one,
                            // frameTicks is set back to 0 on that frame.
                            if (this.frameIndex == (this.actions[this.actionIndex].length / 2) - 1) {
                                this.frameTicks = (byte) 0;
                            }
                            // These codes move on to the next row once the sprite's height reaches
                            // 0.
                            if (this.originY == 0) {
                                setFrame(this.actionState, this.seqIndex, this.seqFrame + 1);
                                break;
                            }
                            break;
                        case -3:
                            if (this.originY == 0) {
                                setFrame(this.actionState, this.seqIndex, this.seqFrame + 1);
                                break;
                            }
                            break;
                        case 4:
                            if (this.originY == 0) {
                                setFrame(this.actionState, this.seqIndex, this.seqFrame + 1);
                                break;
                            }
                            break;
                        // Same rule as action -5: jump to the last row while sourceSprite is in
                        // action states 2 to 4.
                        case 8:
                            if (this.sourceSprite.actionState >= 2 && this.sourceSprite.actionState <= 4) {
                                setFrame(this.actionState, this.seqIndex, this.animSets[this.seqIndex].length - 1);
                                break;
                            }
                            break;
                        case 15:
                            // Healing goes on each frame; the sprite ends as soon as its target
                            // is dead, so a dead fighter is never healed back to life.
                            if (((Fighter) this.targetSprite).stats.isDead()) {
                                setPlayMode(0);
                                break;
                            }
                            ((Fighter) this.targetSprite).heal(this.seqIndex);
                            break;
                        case 22:
                            // Actions 22 and 23 set velocityX from a per-frame table and live only
                            // as long as the buff on targetSprite.
                            this.velocityX = this.game.actors.frameIds[this.frameIndex];
                            if (((Fighter) this.targetSprite).shieldTimer == 0) {
                                setPlayMode(0);
                                break;
                            }
                            break;
                        case 23:
                            this.velocityX = this.game.actors.frameTypes[this.frameIndex];
                            if (((Fighter) this.targetSprite).shieldTimer == 0) {
                                setPlayMode(0);
                                break;
                            }
                            break;
                        // Lasts only as long as the target's shieldTimer is non-zero, with no
                        // velocity change.
                        case 24:
                            if (((Fighter) this.targetSprite).shieldTimer == 0) {
                                setPlayMode(0);
                                break;
                            }
                            break;
                        // Homes in on anchors[0]. The pivot on each axis points toward the anchor,
                        // or becomes 0 once that axis matches.
                        case 25:
                            if (this.originX < this.game.actors.anchors[0].originX) {
                                setPivot((byte) 1, this.pivotY);
                            } else if (this.originX > this.game.actors.anchors[0].originX) {
                                setPivot((byte) -1, this.pivotY);
                            } else {
                                setPivot((byte) 0, this.pivotY);
                            }
                            if (this.originZ < this.game.actors.anchors[0].originZ) {
                                setPivot(this.pivotX, (byte) 1);
                            } else if (this.originZ > this.game.actors.anchors[0].originZ) {
                                setPivot(this.pivotX, (byte) -1);
                            } else {
                                setPivot(this.pivotX, (byte) 0);
                            }
                            if (this.pivotX != 0) {
                                // Moves one unit at a time for up to speedX steps and stops on
                                // equality, so it never overshoots. Example: 3 units away with
                                // speedX 5 stops after 3 steps.
                                for (int i = 0; i < this.speedX && this.originX != this.game.actors.anchors[0].originX; i++) {
                                    this.originX = (short) (this.originX + this.pivotX);
                                }
                                // Speed grows by accelX after each tick's move and is capped at
                                // 30. Example: speedX 5 with accelX 2 gives 7, then 9, and so on.
                                // The z axis is capped at 15.
                                this.speedX = (short) (this.speedX + this.accelX);
                                this.speedX = this.speedX > 30 ? (short) 30 : this.speedX;
                            }
                            if (this.pivotY != 0) {
                                for (int i = 0; i < this.speedZ && this.originZ != this.game.actors.anchors[0].originZ; i++) {
                                    this.originZ = (short) (this.originZ + this.pivotY);
                                }
                                this.speedZ = (short) (this.speedZ + this.accelZ);
                                this.speedZ = this.speedZ > 15 ? (short) 15 : this.speedZ;
                            }
                            // Once it sits exactly on the anchor, it moves on to the next row and
                            // spawns through battleState for this slot.
                            if (this.originX == this.game.actors.anchors[0].originX && this.originZ == this.game.actors.anchors[0].originZ) {
                                setFrame(this.actionState, this.seqIndex, this.seqFrame + 1);
                                this.game.battleState.spawn(this.spriteName, this.slot);
                                break;
                            }
                            break;
                    }
                    // Transitions that run only when the current animation has finished.
                    // animFinished is cleared after movement, so each finish is handled once.
                    if (this.animFinished) {
                        switch (this.actionCode) {
                            case -5:
                                setFrame(this.actionState, this.seqIndex, this.seqFrame + 1);
                                break;
                            case -4:
                            case -3:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 9:
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                            case 22:
                            case 23:
                            case 24:
                            case 25:
                            default:
                                break;
                            case -2:
                                // If actors report no animation running, the sprite falls back to
                                // sequence 0, row 0, in mode 0. Otherwise it clears hasPending and
                                // moves to the next row.
                                if (!this.game.actors.isAnimating()) {
                                    setFrame((byte) 0, 0, 0);
                                    break;
                                } else {
                                    this.game.actors.hasPending = false;
                                    setFrame(this.actionState, this.seqIndex, this.seqFrame + 1);
                                    break;
                                }
                            case -1:
                                setPlayMode(0);
                                break;
                            case 0:
                                // For any sprite other than type 0 index 0, no recorded hit
                                // (targetId -1) restarts at sequence 0, row 0. A hit moves on to
                                // the next row.
                                if (this.spriteType != 0 || this.spriteTypeIndex != 0) {
                                    if (this.targetId == -1) {
                                        setFrame((byte) 0, 0, 0);
                                        break;
                                    } else {
                                        setFrame(this.actionState, this.seqIndex, this.seqFrame + 1);
                                        break;
                                    }
                                } else {
                                    // setFrame below sets seqFrame to 0, overriding this
                                    // increment.
                                    this.seqFrame++;
                                    setFrame((byte) 0, 0, 0);
                                    break;
                                }
                            case 1:
                                setFrame(this.actionState, this.seqIndex, this.seqFrame + 1);
                                break;
                            case 6:
                                // Steps back one row, so the row before is played next.
                                setFrame(this.actionState, this.seqIndex, this.seqFrame - 1);
                                break;
                            case 7:
                                // Replays the row until repeats counts down to 0. Example: repeats
                                // 3 replays twice and then advances, so the row plays three times.
                                // Starting at 0 advances at once.
                                if (--this.repeats > 0) {
                                    setFrame(this.actionState, this.seqIndex, this.seqFrame);
                                    break;
                                } else {
                                    setFrame(this.actionState, this.seqIndex, this.seqFrame + 1);
                                    break;
                                }
                            case 8:
                                setFrame(this.actionState, this.seqIndex, this.seqFrame + 1);
                                break;
                            case 10:
                                setPlayMode(0);
                                break;
                            case 11:
                                setPlayMode(0);
                                // Damage is applied only while the target is still active. It uses
                                // a fresh rollAttack and the target's current position as the hit
                                // point.
                                if (this.targetSprite.playMode == 1) {
                                    rollAttack();
                                    ((Fighter) this.targetSprite).calcDamage(this, this.damage, this.damagePercent, this.critical, new int[]{this.targetSprite.originX, this.targetSprite.originY, this.targetSprite.originZ});
                                }
                                break;
                            case 12:
                            case 13:
                                setPlayMode(0);
                                if (this.targetSprite.playMode == 1) {
                                    ((Fighter) this.targetSprite).reactToHit(this);
                                }
                                break;
                            case 14:
                                setPlayMode(0);
                                if (this.targetSprite.playMode == 1) {
                                    ((Fighter) this.targetSprite).applyEffects(this, this.owner.buffs, (byte) 8);
                                }
                                break;
                            case 19:
                                setPlayMode(0);
                                // Copies the owner's sprite type and index into the target's
                                // bodyType and stepMode, refreshes it through updateFighter, then
                                // applies the owner's buffs with code 9.
                                if (this.targetSprite.playMode == 1) {
                                    Fighter fighter = (Fighter) this.targetSprite;
                                    fighter.bodyType = this.owner.spriteType;
                                    fighter.stepMode = this.owner.spriteTypeIndex;
                                    fighter.game.actors.updateFighter(fighter);
                                    ((Fighter) this.targetSprite).applyEffects(this, this.owner.buffs, (byte) 9);
                                    break;
                                }
                                break;
                            case 20:
                                setPlayMode(0);
                                // Only if this row recorded a hit. A non-large target is forced
                                // into action 2 with no movement, held by a 10-tick delay, and
                                // moved to the actors' spawn point.
                                if (this.targetId != -1) {
                                    Fighter target = (Fighter) this.targetSprite;
                                    if (!target.isLarge) {
                                        target.setAction((byte) 2, (byte) 0, (byte) 0, 2, 0);
                                        target.setPivot((byte) 0, (byte) 0);
                                        target.actionDelay = (short) 10;
                                        // Facing becomes -1 when the owner is left of the target
                                        // and 1 when it is right of it. It stays unchanged when
                                        // their x values are equal.
                                        if (this.owner.originX < target.originX) {
                                            target.setFacing((byte) -1);
                                        } else if (this.owner.originX > target.originX) {
                                            target.setFacing((byte) 1);
                                        }
                                        target.setOrigin(this.game.actors.spawnX, 0, this.game.actors.spawnZ);
                                        break;
                                    }
                                }
                                break;
                            case 21:
                                setPlayMode(0);
                                if (this.targetId != -1) {
                                    Fighter target = (Fighter) this.targetSprite;
                                    if (!target.isLarge) {
                                        target.setAction((byte) 2, (byte) 0, (byte) 0, 2, 0);
                                        target.setPivot((byte) 0, (byte) 0);
                                        target.actionDelay = (short) 10;
                                        if (this.owner.originX < target.originX) {
                                            target.setFacing((byte) -1);
                                        } else if (this.owner.originX > target.originX) {
                                            target.setFacing((byte) 1);
                                        }
                                        // The target is placed 60 units ahead of the owner.
                                        // Example: owner at x 100 with facing -1 puts it at x 40,
                                        // at the owner's z and height 0.
                                        target.setOrigin(this.owner.originX + (60 * this.owner.facing), 0, this.owner.originZ);
                                        break;
                                    }
                                }
                                break;
                            case 26:
                                setPlayMode(0);
                                break;
                            case 27:
                                setPlayMode(0);
                                if (this.targetSprite.playMode == 1) {
                                    ((Fighter) this.targetSprite).reactToHit(this);
                                    break;
                                }
                                break;
                            case 28:
                                // The sprite is handed back through actors.releaseSprite before it
                                // stops.
                                this.game.actors.releaseSprite(this, 0);
                                setPlayMode(0);
                                break;
                        }
                    }
                }
            }
            // Movement step, chosen by actionState. States other than 0 and 7 do not move the
            // sprite here.
            switch (this.actionState) {
                case 0:
                    switch (this.spriteType) {
                        case 3:
                            // Type 3 moves itself, and any axis with mask bit 4 then snaps back
                            // onto targetSprite plus the stored offset, so that axis follows the
                            // anchor rather than its own motion.
                            advance();
                            if ((this.xMask & 4) != 0) {
                                if (this.facingFactor == 0) {
                                    this.facing = (byte) 1;
                                } else {
                                    // Here facing comes from sourceSprite, but setFacingFactor used
                                    // targetSprite.
                                    this.facing = (byte) (this.sourceSprite.facing * this.facingFactor);
                                }
                                // Example: deltaX 20 with facing -1 and targetSprite at x 300 puts
                                // the sprite at x 280.
                                this.originX = (short) (this.deltaX * this.facing);
                                this.originX = (short) (this.originX + this.targetSprite.originX);
                            }
                            if ((this.yMask & 4) != 0) {
                                this.originY = (short) (this.deltaY + this.targetSprite.originY);
                            }
                            if ((this.zMask & 4) != 0) {
                                this.originZ = (short) (this.deltaZ + this.targetSprite.originZ);
                                break;
                            }
                            break;
                        case 4:
                            // Type 4 falls under vertical speed and acceleration. On its first
                            // landing it takes one bounce using the clip values; speedX marks that
                            // the bounce has been used.
                            this.originY = (short) (this.originY + this.speedY);
                            this.speedY = (short) (this.speedY + this.accelY);
                            if (this.originY < 0) {
                                this.originY = (short) 0;
                                if (this.speedX == 0) {
                                    this.speedX = (short) 1;
                                    this.speedY = this.speedZ;
                                    this.accelY = this.accelZ;
                                }
                            }
                            // During the last 29 ticks the sprite blinks. Odd timer values hide it
                            // and even values show it, so timer 29 is hidden and 28 is shown.
                            if (this.timer < 30) {
                                if (this.timer % 2 == 1) {
                                    this.active = false;
                                } else {
                                    this.active = true;
                                }
                            }
                            break;
                    }
                    break;
                case 7:
                    advance();
                    if ((this.xMask & 4) != 0) {
                        if (this.facingFactor == 0) {
                            this.facing = (byte) 1;
                        } else {
                            this.facing = (byte) (this.sourceSprite.facing * this.facingFactor);
                        }
                        this.originX = (short) (this.deltaX * this.facing);
                        this.originX = (short) (this.originX + this.targetSprite.originX);
                    }
                    if ((this.yMask & 4) != 0) {
                        this.originY = (short) (this.deltaY + this.targetSprite.originY);
                    }
                    if ((this.zMask & 4) != 0) {
                        this.originZ = (short) (this.deltaZ + this.targetSprite.originZ);
                        break;
                    }
                    break;
            }
            this.animFinished = false;
            // Scripted events fire only for active type-3 sprites with a script group. An entry
            // fires when its column 2 equals frameIndex, and only on the first tick of that frame
            // (frameTicks 0). Column 0 picks the handler.
            if (this.playMode == 1 && this.spriteType == 3 && this.scriptGroup >= 0) {
                for (byte event = 0; event < this.altAnimSets[this.scriptGroup].length; event++) {
                    if (this.altAnimSets[this.scriptGroup][event][2] == this.frameIndex && this.frameTicks == 0) {
                        switch (this.altAnimSets[this.scriptGroup][event][0]) {
                            case 0:
                                this.game.actors.runEvent(this.owner, this.sourceSprite, this, this.altAnimSets[this.scriptGroup][event]);
                                break;
                            case 1:
                                // A check entry runs only when its column 12 is 0.
                                switch (this.altAnimSets[this.scriptGroup][event][12]) {
                                    case 0:
                                        this.game.actors.runCheck(this.owner, this, this, this.altAnimSets[this.scriptGroup][event]);
                                        break;
                                }
                                break;
                            case 2:
                                this.game.actors.runScript(this.altAnimSets[this.scriptGroup][event]);
                                break;
                            case 3:
                                this.game.playEffect(this.altAnimSets[this.scriptGroup][event]);
                                break;
                        }
                    }
                }
            }
        }
        // Runs every tick, even when actionDelay is non-zero, but not on the tick the timer
        // expires.
        short floor = this.game.battle.findFloor(this.originX, this.originZ, this.floorLevel);
        this.floorLevel = (byte) floor;
    }

    /**
     * Loads row seqFrame of sequence seqIndex. Columns 0–1 are the script group and action, 2–7
     * are speed and acceleration pairs for x, y and z, and 8–16 are the action and hit fields. No
     * bounds check is made on seq or frame.
     */
    public final void setFrame(byte mode, int seq, int frame) {
        this.seqIndex = (byte) seq;
        this.seqFrame = (byte) frame;
        this.scriptGroup = this.animSets[this.seqIndex][this.seqFrame][0];
        this.actionIndex = this.animSets[this.seqIndex][this.seqFrame][1];
        this.moveSpeed = this.animSets[this.seqIndex][this.seqFrame][2];
        this.moveAccel = this.animSets[this.seqIndex][this.seqFrame][3];
        this.jumpSpeed = this.animSets[this.seqIndex][this.seqFrame][4];
        this.jumpAccel = this.animSets[this.seqIndex][this.seqFrame][5];
        this.depthSpeed = this.animSets[this.seqIndex][this.seqFrame][6];
        this.depthAccel = this.animSets[this.seqIndex][this.seqFrame][7];
        // Direction is split into a positive magnitude and a sign. For example, moveSpeed -4 with
        // facing -1 gives magnitude 4 and signX +1. The z sign ignores facing.
        if (this.moveSpeed < 0) {
            this.signX = (byte) -1;
            this.moveSpeed = (short) (-this.moveSpeed);
        } else if (this.moveSpeed > 0) {
            this.signX = (byte) 1;
        } else {
            this.signX = (byte) 0;
        }
        this.signX = (byte) (this.signX * this.facing);
        if (this.depthSpeed < 0) {
            this.signZ = (byte) -1;
            this.depthSpeed = (short) (-this.depthSpeed);
        } else if (this.depthSpeed > 0) {
            this.signZ = (byte) 1;
        } else {
            this.signZ = (byte) 0;
        }
        // The magnitudes go to setMotion, while direction comes from the pivot set below in mode
        // 7.
        setMotion(this.moveSpeed, this.moveAccel, this.jumpSpeed, this.jumpAccel, this.depthSpeed, this.depthAccel);
        this.dataA = this.animSets[this.seqIndex][this.seqFrame][8];
        this.actionCode = this.animSets[this.seqIndex][this.seqFrame][9];
        this.hitReaction = this.animSets[this.seqIndex][this.seqFrame][10];
        this.hitEffect = this.animSets[this.seqIndex][this.seqFrame][11];
        this.noFlinch = this.animSets[this.seqIndex][this.seqFrame][12];
        this.maxHits = this.animSets[this.seqIndex][this.seqFrame][13];
        this.dataF = this.animSets[this.seqIndex][this.seqFrame][14];
        this.damagePercent = this.animSets[this.seqIndex][this.seqFrame][15];
        this.statMode = this.animSets[this.seqIndex][this.seqFrame][16];
        // Playback restarts at frame 0. Clearing history and targetId lets the new row hit
        // fighters again regardless of earlier hits.
        this.frameIndex = 0;
        this.frameTicks = (byte) 0;
        this.animFinished = false;
        this.history.removeAllElements();
        this.targetId = -1;
        switch (mode) {
            // Mode 0 stops pivot movement. Modes 1 to 6 and any other value leave actionState and
            // pivot unchanged.
            case 0:
                this.actionState = (byte) 0;
                setPivot((byte) 0, (byte) 0);
                return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            default:
                return;
            case 7:
                this.actionState = (byte) 7;
                // Mode 7 moves along the row's signs, which advance and the culling in update both
                // read.
                setPivot(this.signX, this.signZ);
                switch (this.actionCode) {
                    // Action -6 holds still and reports itself to actors with state 2.
                    case -6:
                        setPivot((byte) 0, (byte) 0);
                        this.game.actors.setSpriteState(2, this);
                        return;
                    case -5:
                        setPivot((byte) 0, (byte) 0);
                        if (this.owner.spriteType == 0 && this.owner.spriteTypeIndex == 0) {
                            // Pick the closest active opponent within range
                            Fighter[] fighters = this.game.actors.fighters;
                            // Only opponents within Manhattan distance 300 count. If there are
                            // none, targetSprite is left as it was.
                            int bestDistance = 300;
                            int bestIndex = -1;
                            for (int i = 0; i < fighters.length; i++) {
                                // Only active, living fighters on team 1 are considered.
                                if (fighters[i].team == 1 && fighters[i].playMode == 1 && !fighters[i].stats.isDead()) {
                                    // Example: dx 120 and dz 90 give distance 210, which beats the
                                    // starting bound of 300. Because the comparison is strict, a
                                    // tie keeps the earlier index.
                                    int distance = Math.abs(fighters[i].originX - this.owner.originX) + Math.abs(fighters[i].originZ - this.owner.originZ);
                                    if (bestDistance > distance) {
                                        bestDistance = distance;
                                        bestIndex = i;
                                    }
                                }
                            }
                            Fighter nearest = bestIndex == -1 ? null : fighters[bestIndex];
                            if (nearest != null) {
                                this.targetSprite = nearest;
                                return;
                            }
                            return;
                        }
                        return;
                    // Unless the owner is not type 0 and battle.canEnter is false, the row is
                    // skipped at once. Consecutive action-8 rows chain through this recursion.
                    case 8:
                        if (this.owner.spriteType != 0 && !this.game.battle.canEnter) {
                            return;
                        }
                        setFrame(this.actionState, this.seqIndex, this.seqFrame + 1);
                        return;
                    case 10:
                        // The heal amount and crit come from a fresh rollAttack. Nothing happens
                        // if the target is inactive.
                        if (this.targetSprite.playMode == 1) {
                            rollAttack();
                            ((Fighter) this.targetSprite).receiveHeal(this, this.damage, this.critical);
                            return;
                        }
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * Works only when actionDelay is 0. game.actors.onSpriteStep runs first, and the branches
     * below then read targetId.
     */
    public final void onStep() {
        if (this.actionDelay == 0) {
            this.game.actors.onSpriteStep(this);
            switch (this.actionCode) {
                case 2:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 22:
                case 23:
                case 24:
                case 25:
                default:
                    return;
                case 3:
                    // Codes 3 and 4 advance to the next row once a hit is recorded.
                    if (this.targetId != -1) {
                        setFrame(this.actionState, this.seqIndex, this.seqFrame + 1);
                        return;
                    }
                    return;
                case 4:
                    if (this.targetId != -1) {
                        setFrame(this.actionState, this.seqIndex, this.seqFrame + 1);
                        return;
                    }
                    return;
                case 5:
                    // Code 5 ends the sprite on its first recorded hit.
                    if (this.targetId != -1) {
                        setPlayMode(0);
                        return;
                    }
                    return;
                case 20:
                    if (this.targetId != -1) {
                        // The fighter is looked up from targetType and targetId. A non-large one
                        // is forced into action 2, stopped, and held for 10 ticks. Unlike the
                        // end-of-animation case, it is not moved.
                        Fighter target = this.game.actors.findFighter(this.targetType, this.targetId);
                        if (!target.isLarge) {
                            target.setAction((byte) 2, (byte) 0, (byte) 0, 2, 0);
                            target.setPivot((byte) 0, (byte) 0);
                            target.actionDelay = (short) 10;
                            return;
                        }
                        return;
                    }
                    return;
                case 21:
                    if (this.targetId != -1) {
                        Fighter target = this.game.actors.findFighter(this.targetType, this.targetId);
                        if (!target.isLarge) {
                            target.setAction((byte) 2, (byte) 0, (byte) 0, 2, 0);
                            target.setPivot((byte) 0, (byte) 0);
                            target.actionDelay = (short) 10;
                            return;
                        }
                        return;
                    }
                    return;
            }
        }
    }

    /**
     * Applies speed along the pivot signs, then adds acceleration. For example, speedX 5 with accelX
     * -1 moves 5, then 4, and so on. A decelerating x speed stops at 0, and a fall ends at height
     * 0.
     */
    private void advance() {
        if (this.pivotX != 0) {
            this.originX = (short) (this.originX + (this.pivotX * this.speedX));
            this.speedX = (short) (this.speedX + this.accelX);
        }
        if (this.pivotY != 0) {
            this.originZ = (short) (this.originZ + (this.pivotY * this.speedZ));
            this.speedZ = (short) (this.speedZ + this.accelZ);
        }
        this.originY = (short) (this.originY + this.speedY);
        // The clamp to 0 applies only when x is decelerating, so a decelerating sprite stops
        // instead of reversing. Z speed is never clamped.
        if (this.accelX < 0) {
            this.speedX = this.speedX < 0 ? (short) 0 : this.speedX;
        }
        this.speedY = (short) (this.speedY + this.accelY);
        // A landing counts only while falling. Zeroing both speed and acceleration keeps the
        // sprite on the ground afterwards.
        if (this.speedY < 0 && this.originY < 0) {
            this.originY = (short) 0;
            this.speedY = (short) 0;
            this.accelY = (short) 0;
        }
    }

    @Override
    public final void drawShadow() {
        // The shadow ellipse uses frame-data entries 0 and 2 for x and width, is 8 units tall, and
        // is centred 4 units above originZ. Nothing is drawn when there is no frame data.
        short[] frameData = getFrameData((byte) 1);
        if (frameData != null) {
            this.game.fillOval(4013373, frameData[0], this.originZ - 4, frameData[2], 8, 0, 360);
        }
    }

    /**
     * Base damage is physical attack (Stats.attackGrowth) for statMode 0 and magic attack
     * (Stats.magicAttackGrowth) for any other value, plus a random spread of 6. The crit chance is the
     * sum of the two crit entries (Stats.critRateGrowth) as a percentage out of 100.
     */
    public final void rollAttack() {
        Fighter fighter = this.owner;
        switch (this.statMode) {
            case 0:
                this.damage = (short) (fighter.stats.attackGrowth[0] + fighter.stats.attackGrowth[1]);
                break;
            default:
                this.damage = (short) (fighter.stats.magicAttackGrowth[0] + fighter.stats.magicAttackGrowth[1]);
                break;
        }
        this.damage = (short) (this.damage + RandomUtil.randomModulo(6));
        // Example: crit entries 10 and 5 give a threshold of 15, so any roll below 15 is critical.
        if (RandomUtil.randomIndex(100) < fighter.stats.critRateGrowth[0] + fighter.stats.critRateGrowth[1]) {
            this.critical = true;
        } else {
            this.critical = false;
        }
    }

    /**
     * Returns true when this fighter may still be counted as hit by the current row. Matching is
     * by spriteType and spriteTypeIndex. Example: with maxHits 2, the first hit adds {t, i, 1},
     * the second raises it to 2, and the third returns false.
     */
    public final boolean recordHit(Fighter fighter) {
        boolean recorded = true;
        byte[] key = {fighter.spriteType, fighter.spriteTypeIndex, 0};
        int i = 0;
        while (true) {
            if (i >= this.history.size()) {
                if (key[2] < this.maxHits) {
                    key[2] = (byte) (key[2] + 1);
                    this.history.addElement(key);
                    break;
                }
                // With maxHits 0 or less, a new fighter is still stored, with count 0, and the
                // call returns false.
                this.history.addElement(key);
                recorded = false;
                break;
            }
            byte[] entry = (byte[]) this.history.elementAt(i);
            if (key[0] != entry[0] || key[1] != entry[1]) {
                i++;
            } else if (entry[2] < this.maxHits) {
                entry[2] = (byte) (entry[2] + 1);
                this.history.setElementAt(entry, i);
                break;
            } else {
                recorded = false;
                break;
            }
        }
        return recorded;
    }
}
