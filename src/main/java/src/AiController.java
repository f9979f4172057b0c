/*
 * Drives computer-controlled fighters once per tick as a state machine on behavior, reading each
 * state's parameters from the fighter's aiProfile rows, and uses recovery items automatically.
 * tickAi serves fighters that keep near fighters[0], and tickGuardAi serves fighters that roam
 * around a home point at lockX/lockZ and walk back to it. In both, state 1 is the decision state:
 * it forces a state from the aiProfile[0] schedule or picks one by weighted random rolls. The
 * chosen state then chases (2 to 8), idles (9), aligns (10 and 11) or patrols (12 and 13) until
 * its timer reaches config[0], and resetState returns it to state 1. tickAutoItems counts down the
 * item delays before it tries any item, and the leader and randomRoll fields are scratch values
 * overwritten during each tick.
 */
package src;

public final class AiController {
  
  /**
   * Source of the entry and battle-over flags, the actors, the battle bounds, the item counts and
   * the volume thresholds that the tick methods read.
   */
  private GameCanvas game;
  /**
   * Set to fighters[0] before each state switch; tickAi measures the gaps that start and stop
   * following against it in states 1 and 14.
   */
  private Fighter leader;
  /**
   * Latest rollRandom result. Each roll overwrites it, so a nested roll replaces the value the
   * outer comparison used.
   */
  private int randomRoll;
  
  public AiController(GameCanvas game) {
    this.game = game;
  }
  
  /**
   * Returns the fighter to decision state 1 with a zero timer, so the next tick chooses a new
   * behavior.
   */
  private static void resetState(Fighter fighter) {
    fighter.behavior = 1;
    fighter.behaviorTimer = 0;
  }

  private void rollRandom() {
    this.randomRoll = RandomUtil.randomIndex(100);
  }
  
  /**
   * Runs one decision or action step for a fighter that follows fighters[0]. It does nothing while
   * game.canEnter is set or once the battle is over.
   */
  public final void tickAi(Fighter ai) {
    if (!game.canEnter && !game.actors.battleOver) {
      ai.scheduleTicks++;
      // Clamp the counter to the next scheduled tick in aiProfile[0] so that the equality test
      // further down still fires on that tick. Without the clamp, a counter that had run past the
      // tick would never match it.
      if (ai.scheduleIndex < ai.aiProfile[0].length && ai.scheduleTicks > ai.aiProfile[0][ai.scheduleIndex]) {
        ai.scheduleTicks = ai.aiProfile[0][ai.scheduleIndex];
      }
      
      // This healing check runs before the actionState gate, so it can switch state even in the
      // middle of an action. The order sets priority: healing fighters[0] comes first, then
      // self-healing with skill 7, then skill 8 when this fighter is low. For example, if
      // fighters[0] and this fighter are both under 50, state 8 targeting fighters[0] wins.
      if (ai.spriteName == 1) {
        if (isSkillUsable(ai, (short)8) && BattleField.isHealthBelow(game.actors.fighters[0], 50)) {
          ai.behavior = 8;
          ai.behaviorTimer = 0;
          ai.partner = game.actors.fighters[0];
        } else if (isSkillUsable(ai, (short)7) && BattleField.isHealthBelow(ai, 50)) {
          ai.behavior = 7;
          ai.behaviorTimer = 0;
          ai.partner = ai;
        } else if (isSkillUsable(ai, (short)8) && BattleField.isHealthBelow(ai, 50)) {
          ai.behavior = 8;
          ai.behaviorTimer = 0;
          ai.partner = game.actors.fighters[0];
        }
      }
      
      // Only action states 0 and 1 are driven here. Any other action state runs on untouched until
      // it returns to one of these.
      if (ai.actionState != 0 && ai.actionState != 1) {
        return;
      }
      
      this.leader = game.actors.fighters[0];
      // Parameter row for the current state. What each slot means depends on the state that reads
      // it.
      short[] config = ai.aiProfile[ai.behavior];
      
      switch (ai.behavior) {
        case 1:
          // Past 300 in X or 200 in Z, the fighter is handed to actors.moveTo with the leader's
          // position and facing, attackPhase is set to 2, and the state returns to 1. State 14
          // uses the same limits.
          if (Math.abs(ai.originX - this.leader.originX) > 300 || Math.abs(ai.originZ - this.leader.originZ) > 200) {
            game.actors.moveTo(ai, this.leader.originX, this.leader.originZ, this.leader.facing);
            ai.attackPhase = 2;
            resetState(ai);
            return;
          }
          
          // aiProfile[14][0..1] are the X/Z gaps that start path-following in state 14.
          // aiProfile[14][2..3], checked in state 14, are the gaps at which it stops.
          if (Math.abs(ai.originX - this.leader.originX) > ai.aiProfile[14][0] || Math.abs(ai.originZ - this.leader.originZ) > ai.aiProfile[14][1]) {
            ai.behavior = 14;
            ai.behaviorTimer = 0;
            ai.setPath(this.leader.originX, this.leader.originZ);
            // When setPath leaves aiState other than 1, the decision code below still runs on this
            // tick and can replace state 14.
            if (ai.aiState == 1) {
              break;
            }
          }
          
          // The rest of the decision needs a partner. With none after updateFighter, the fighter
          // stays in state 1 and tries again next tick.
          game.actors.updateFighter(ai);
          if (ai.partner == null) break;
          
          // aiProfile[0] holds pairs of (tick, state). scheduleIndex points at the tick, and
          // scheduleIndex + 1 holds the state to force once the tick is reached. For example, {30,
          // 5, 60, 2} forces state 5 at tick 30 and state 2 at tick 60.
          if (ai.scheduleIndex < ai.aiProfile[0].length && ai.scheduleTicks == ai.aiProfile[0][ai.scheduleIndex]) {
            ai.behavior = ai.aiProfile[0][ai.scheduleIndex + 1];
            // An unusable scheduled state falls back to chase state 2. A fighter with spriteName 2
            // gets state 3 instead when that skill passes both isSkillUsable and canUseSkill.
            if (!isSkillUsable(ai, ai.behavior)) {
              ai.behavior = 2;
              if (ai.spriteName == 2 && isSkillUsable(ai, (short)3) && ai.canUseSkill((byte)ai.aiProfile[3][1])) {
                ai.behavior = 3;
              }
            }
            
            // Moves to the next pair. Past the end, for example from index 2 to 4 in a length-4
            // schedule, the schedule restarts at index 0 with a zero counter, and the forced state
            // is kept.
            ai.scheduleIndex += 2;
            if (ai.scheduleIndex > ai.aiProfile[0].length - 1) {
              ai.scheduleIndex = 0;
              ai.scheduleTicks = 0;
              return;
            }
            break;
          }
          
          // config[0..3] are weights for skill, idle, align and patrol, tested against one roll as
          // running sums. With {20, 10, 30, 40}, a roll of 25 lands in idle because 20 <= 25 < 30.
          // A roll at or above the total sum picks nothing, and the fighter stays in state 1.
          rollRandom();
          if (this.randomRoll < config[0]) {
            // A fresh roll spreads over config[4..10] as weights for states 2 to 8. With config[4]
            // = 50 and config[5] = 30, a roll of 60 gives state 3.
            rollRandom();
            if (this.randomRoll < config[4]) {
              ai.behavior = 2;
            } else if (this.randomRoll < config[4] + config[5]) {
              ai.behavior = 3;
            } else if (this.randomRoll < config[4] + config[5] + config[6]) {
              ai.behavior = 4;
            } else if (this.randomRoll < config[4] + config[5] + config[6] + config[7]) {
              ai.behavior = 5;
            } else if (this.randomRoll < config[4] + config[5] + config[6] + config[7] + config[8]) {
              ai.behavior = 6;
            } else if (this.randomRoll < config[4] + config[5] + config[6] + config[7] + config[8] + config[9]) {
              ai.behavior = 7;
            } else if (this.randomRoll < config[4] + config[5] + config[6] + config[7] + config[8] + config[9] + config[10]) {
              ai.behavior = 8;
            }
            
            // The pick falls back to state 2 when the chosen skill is unusable or canUseSkill
            // rejects the id in aiProfile[behavior][1].
            if (!isSkillUsable(ai, ai.behavior) || !ai.canUseSkill((byte)ai.aiProfile[ai.behavior][1])) {
              ai.behavior = 2;
            }
            ai.behaviorTimer = 0;
            return;
          }
          
          if (this.randomRoll < config[0] + config[1]) {
            ai.behavior = 9;
            ai.behaviorTimer = 0;
            return;
          }
          
          if (this.randomRoll < config[0] + config[1] + config[2]) {
            rollRandom();
            // config[10] is also the state 8 weight above. Here it splits the roll between state
            // 10, which closes X first, and state 11, which closes Z first.
            if (this.randomRoll < config[10]) {
              ai.behavior = 10;
            } else {
              ai.behavior = 11;
            }
            ai.behaviorTimer = 0;
            return;
          }
          
          if (this.randomRoll < config[0] + config[1] + config[2] + config[3]) {
            rollRandom();
            // config[11] splits the patrol choice. Below it, state 12 patrols along X. Otherwise
            // state 13 patrols along Z. patrolTowardMin gives the direction here too.
            if (this.randomRoll < config[11]) {
              ai.behavior = 12;
              // The patrol starts by walking toward the smaller coordinate when the fighter
              // already sits on that side of the partner, so it first moves away from the partner.
              if (ai.originX < ai.partner.originX) {
                ai.patrolTowardMin = true;
              } else {
                ai.patrolTowardMin = false;
              }
              return;
            }
            
            ai.behavior = 13;
            if (ai.originZ < ai.partner.originZ) {
              ai.patrolTowardMin = true;
            } else {
              ai.patrolTowardMin = false;
            }
          }
          break;
          
        // All skill states share one chase routine, each with its own parameter row.
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
          chaseTarget(ai, config);
          break;
          
        case 9:
          // Idle stops any movement, then waits config[0] ticks before returning to state 1.
          if (ai.actionState != 0) {
            ai.setAction((byte)0, (byte)0, (byte)0, 0, 0);
          }
          
          if (ai.behaviorTimer < config[0]) {
            ai.behaviorTimer++;
          } else {
            resetState(ai);
          }
          break;
          
        case 10:
          // Closes the X gap to within config[1] before the Z gap to within config[2]. Once both
          // are close, it stops and ends early; otherwise it ends when the timer reaches
          // config[0].
          if (ai.behaviorTimer < config[0]) {
            if (Math.abs(ai.originX - ai.partner.originX) > config[1]) {
              alignX(ai);
              faceTarget(ai, ai.partner);
            } else if (Math.abs(ai.originZ - ai.partner.originZ) > config[2]) {
              alignZ(ai);
            } else {
              ai.setAction((byte)0, (byte)0, (byte)0, 0, 0);
              resetState(ai);
            }
            ai.behaviorTimer++;
          } else {
            resetState(ai);
          }
          break;
          
        case 11:
          // The same as state 10, but it closes the Z gap first.
          if (ai.behaviorTimer < config[0]) {
            if (Math.abs(ai.originZ - ai.partner.originZ) > config[2]) {
              alignZ(ai);
            } else if (Math.abs(ai.originX - ai.partner.originX) > config[1]) {
              alignX(ai);
              faceTarget(ai, ai.partner);
            } else {
              ai.setAction((byte)0, (byte)0, (byte)0, 0, 0);
              resetState(ai);
            }
            ai.behaviorTimer++;
          } else {
            resetState(ai);
          }
          break;
          
        case 12:
          if (ai.behaviorTimer < config[0]) {
            // Puts the fighter into the walking action (1) before steering it with setPivot.
            if (ai.actionState != 1) {
              ai.setAction((byte)1, (byte)0, (byte)0, 1, 0);
            }
            
            // In patrol state 12, patrolTowardMin true means walking toward smaller X. On reaching an X
            // edge of bounds[0], the patrol turns onto the Z axis toward or away from the partner.
            // bounds[0] is read as {x, z, width, depth}.
            if (ai.patrolTowardMin) {
              ai.setPivot((byte)-1, (byte)0);
              ai.setFacing((byte)-1);
              if (ai.originX == game.battle.bounds[0][0]) {
                ai.behavior = 13;
                if (ai.originZ < ai.partner.originZ) {
                  ai.patrolTowardMin = false;
                  ai.setPivot((byte)0, (byte)1);
                } else {
                  ai.setPivot((byte)-1, (byte)-1);
                  ai.patrolTowardMin = true;
                }
              }
            } else if (!ai.patrolTowardMin) {
              ai.setPivot((byte)1, (byte)0);
              ai.setFacing((byte)1);
              // The right edge is bounds x plus width. The test needs exact equality, so the turn
              // happens only if movement stops exactly on the edge.
              if (ai.originX == game.battle.bounds[0][0] + game.battle.bounds[0][2]) {
                ai.behavior = 13;
                if (ai.originZ < ai.partner.originZ) {
                  ai.patrolTowardMin = false;
                  ai.setPivot((byte)0, (byte)1);
                } else {
                  ai.setPivot((byte)-1, (byte)-1);
                  ai.patrolTowardMin = true;
                }
              }
            }
            
            ai.behaviorTimer++;
          } else {
            resetState(ai);
          }
          break;
          
        case 13:
          if (ai.behaviorTimer < config[0]) {
            if (ai.actionState != 1) {
              ai.setAction((byte)1, (byte)0, (byte)0, 1, 0);
            }
            
            // In state 13, patrolTowardMin true means walking toward smaller Z. On reaching a Z edge,
            // the patrol turns back onto the X axis.
            if (ai.patrolTowardMin) {
              ai.setPivot((byte)0, (byte)-1);
              // The top edge is bounds z and the bottom edge is z plus depth. On reaching one, the
              // patrol heads along X toward the partner's side and faces that way.
              if (ai.originZ == game.battle.bounds[0][1]) {
                ai.behavior = 12;
                if (ai.originX < ai.partner.originX) {
                  ai.patrolTowardMin = false;
                  ai.setPivot((byte)1, (byte)0);
                  ai.setFacing((byte)1);
                } else {
                  ai.patrolTowardMin = true;
                  ai.setPivot((byte)-1, (byte)0);
                  ai.setFacing((byte)-1);
                }
              }
            } else if (!ai.patrolTowardMin) {
              ai.setPivot((byte)0, (byte)1);
              if (ai.originZ == game.battle.bounds[0][1] + game.battle.bounds[0][3]) {
                ai.behavior = 12;
                if (ai.originX < ai.partner.originX) {
                  ai.patrolTowardMin = false;
                  ai.setPivot((byte)1, (byte)0);
                  ai.setFacing((byte)1);
                } else {
                  ai.patrolTowardMin = true;
                  ai.setPivot((byte)-1, (byte)0);
                  ai.setFacing((byte)-1);
                }
              }
            }
            
            ai.behaviorTimer++;
          } else {
            resetState(ai);
          }
          break;
          
        case 14:
          // While within 300 in X and 200 in Z of the leader, the fighter keeps following its
          // path. Outside those limits, it falls through to the same moveTo step as state 1.
          if (Math.abs(ai.originX - this.leader.originX) <= 300 && Math.abs(ai.originZ - this.leader.originZ) <= 200) {
            // Re-path when not already walking, or, on the tick pathTicks equals 30, when the
            // leader has moved off the stored path end.
            if (ai.actionState != 1 || ai.pathTicks == 30 && (this.leader.originX != ai.pathX || this.leader.originZ != ai.pathZ)) {
              ai.setPath(this.leader.originX, this.leader.originZ);
            }
            
            // When aiState reads 0, the fighter stops walking and returns to state 1.
            if (ai.aiState == 0) {
              ai.setAction((byte)0, (byte)0, (byte)0, 0, 0);
              resetState(ai);
              return;
            }
            
            // For example, with aiProfile[14] = {120, 80, 60, 40}, following starts at an X gap
            // over 120 or a Z gap over 80, and it stops once the X gap is under 60 and the Z gap
            // is under 40.
            if (Math.abs(ai.originX - this.leader.originX) < ai.aiProfile[14][2] && Math.abs(ai.originZ - this.leader.originZ) < ai.aiProfile[14][3]) {
              ai.clearWaypoints();
              ai.setAction((byte)0, (byte)0, (byte)0, 0, 0);
              resetState(ai);
              return;
            }
            break;
          }
          
          game.actors.moveTo(ai, this.leader.originX, this.leader.originZ, this.leader.facing);
          ai.attackPhase = 2;
          resetState(ai);
      }
    }
  }
  
  /**
   * Runs one step for a fighter tied to a home point. Once the battle is over, it only stops any
   * walking.
   */
  public final void tickGuardAi(Fighter ai) {
    if (game.canEnter) {
      return;
    }
    if (game.actors.battleOver) {
      if (ai.actionState == 1) {
        ai.setAction((byte)0, (byte)0, (byte)0, 0, 0);
      }
      return;
    }
    
    ai.scheduleTicks++;
    if (ai.scheduleIndex < ai.aiProfile[0].length && ai.scheduleTicks > ai.aiProfile[0][ai.scheduleIndex]) {
      ai.scheduleTicks = ai.aiProfile[0][ai.scheduleIndex];
    }
    // poseTimer saturates at 30000 so the short counter never wraps negative.
    ai.poseTimer = ++ai.poseTimer > 30000 ? (short)30000 : ai.poseTimer;
    
    // Action state 11 is also driven, because state 15 walks home under it, and the walk home must
    // keep being checked for arrival.
    if (ai.actionState != 0 && ai.actionState != 1 && ai.actionState != 11) {
      return;
    }
    
    this.leader = game.actors.fighters[0];
    short[] config = ai.aiProfile[ai.behavior];
    
    switch (ai.behavior) {
      case 1:
        // After roaming long enough outside the home area, walk back home
        if (ai.poseTimer >= 150
            && !(ai.originX >= ai.lockX - ai.aiProfile[15][0] && ai.originX <= ai.lockX + ai.aiProfile[15][0]
            && ai.originZ >= ai.lockZ - ai.aiProfile[15][1] && ai.originZ <= ai.lockZ + ai.aiProfile[15][1])) {
          ai.applyStatus((byte)14, (short)10000, 0);
          ai.behavior = 15;
          ai.behaviorTimer = 0;
          return;
        }
        
        game.actors.updateFighter(ai);
        // With no partner to act on, the fighter also heads home.
        if (ai.partner == null) {
          ai.applyStatus((byte)14, (short)10000, 0);
          ai.behavior = 15;
          ai.behaviorTimer = 0;
          return;
        }
        
        if (ai.scheduleIndex < ai.aiProfile[0].length && ai.scheduleTicks == ai.aiProfile[0][ai.scheduleIndex]) {
          ai.behavior = ai.aiProfile[0][ai.scheduleIndex + 1];
          // Guards check energy with canCastSkill, which reads the cost from aiProfile[skill][6].
          // Followers use isSkillUsable instead.
          if (!canCastSkill(ai, ai.behavior)) {
            ai.behavior = 2;
          }
          
          ai.scheduleIndex += 2;
          if (ai.scheduleIndex > ai.aiProfile[0].length - 1) {
            ai.scheduleIndex = 0;
            ai.scheduleTicks = 0;
            return;
          }
          break;
        }
        
        // The same weighted choice as in tickAi, but an unusable skill is checked with
        // canCastSkill, and there is no spriteName-specific fallback.
        rollRandom();
        if (this.randomRoll < config[0]) {
          rollRandom();
          if (this.randomRoll < config[4]) {
            ai.behavior = 2;
          } else if (this.randomRoll < config[4] + config[5]) {
            ai.behavior = 3;
          } else if (this.randomRoll < config[4] + config[5] + config[6]) {
            ai.behavior = 4;
          } else if (this.randomRoll < config[4] + config[5] + config[6] + config[7]) {
            ai.behavior = 5;
          } else if (this.randomRoll < config[4] + config[5] + config[6] + config[7] + config[8]) {
            ai.behavior = 6;
          } else if (this.randomRoll < config[4] + config[5] + config[6] + config[7] + config[8] + config[9]) {
            ai.behavior = 7;
          } else if (this.randomRoll < config[4] + config[5] + config[6] + config[7] + config[8] + config[9] + config[10]) {
            ai.behavior = 8;
          }
          
          if (!canCastSkill(ai, ai.behavior)) {
            ai.behavior = 2;
          }
          ai.behaviorTimer = 0;
          return;
        }
        
        if (this.randomRoll < config[0] + config[1]) {
          ai.behavior = 9;
          ai.behaviorTimer = 0;
          return;
        }
        
        if (this.randomRoll < config[0] + config[1] + config[2]) {
          rollRandom();
          if (this.randomRoll < config[10]) {
            ai.behavior = 10;
          } else {
            ai.behavior = 11;
          }
          ai.behaviorTimer = 0;
          return;
        }
        
        if (this.randomRoll < config[0] + config[1] + config[2] + config[3]) {
          rollRandom();
          if (this.randomRoll < config[11]) {
            ai.behavior = 12;
            if (ai.originX < ai.partner.originX) {
              ai.patrolTowardMin = true;
            } else {
              ai.patrolTowardMin = false;
            }
            return;
          }
          
          ai.behavior = 13;
          if (ai.originZ < ai.partner.originZ) {
            ai.patrolTowardMin = true;
          } else {
            ai.patrolTowardMin = false;
          }
        }
        break;
        
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
        chaseTarget(ai, config);
        break;
        
      case 9:
        if (ai.actionState != 0) {
          ai.setAction((byte)0, (byte)0, (byte)0, 0, 0);
        }
        
        if (ai.behaviorTimer < config[0]) {
          ai.behaviorTimer++;
        } else {
          resetState(ai);
        }
        break;
        
      case 10:
        if (ai.behaviorTimer < config[0]) {
          if (Math.abs(ai.originX - ai.partner.originX) > config[1]) {
            alignX(ai);
            faceTarget(ai, ai.partner);
          } else if (Math.abs(ai.originZ - ai.partner.originZ) > config[2]) {
            alignZ(ai);
          } else {
            ai.setAction((byte)0, (byte)0, (byte)0, 0, 0);
            resetState(ai);
          }
          ai.behaviorTimer++;
        } else {
          resetState(ai);
        }
        break;
        
      case 11:
        if (ai.behaviorTimer < config[0]) {
          if (Math.abs(ai.originZ - ai.partner.originZ) > config[2]) {
            alignZ(ai);
          } else if (Math.abs(ai.originX - ai.partner.originX) > config[1]) {
            alignX(ai);
            faceTarget(ai, ai.partner);
          } else {
            ai.setAction((byte)0, (byte)0, (byte)0, 0, 0);
            resetState(ai);
          }
          ai.behaviorTimer++;
        } else {
          resetState(ai);
        }
        break;
        
      case 12:
        if (ai.behaviorTimer < config[0]) {
          if (ai.actionState != 1) {
            ai.setAction((byte)1, (byte)0, (byte)0, 1, 0);
          }
          
          if (ai.patrolTowardMin) {
            ai.setPivot((byte)-1, (byte)0);
            ai.setFacing((byte)-1);
            if (ai.originX == game.battle.bounds[0][0]) {
              ai.behavior = 13;
              if (ai.originZ < ai.partner.originZ) {
                ai.patrolTowardMin = false;
                ai.setPivot((byte)0, (byte)1);
              } else {
                ai.setPivot((byte)-1, (byte)-1);
                ai.patrolTowardMin = true;
              }
            }
          } else if (!ai.patrolTowardMin) {
            ai.setPivot((byte)1, (byte)0);
            ai.setFacing((byte)1);
            if (ai.originX == game.battle.bounds[0][0] + game.battle.bounds[0][2]) {
              ai.behavior = 13;
              if (ai.originZ < ai.partner.originZ) {
                ai.patrolTowardMin = false;
                ai.setPivot((byte)0, (byte)1);
              } else {
                ai.setPivot((byte)-1, (byte)-1);
                ai.patrolTowardMin = true;
              }
            }
          }
          
          ai.behaviorTimer++;
        } else {
          resetState(ai);
        }
        break;
        
      case 13:
        if (ai.behaviorTimer < config[0]) {
          if (ai.actionState != 1) {
            ai.setAction((byte)1, (byte)0, (byte)0, 1, 0);
          }
          
          if (ai.patrolTowardMin) {
            ai.setPivot((byte)0, (byte)-1);
            if (ai.originZ == game.battle.bounds[0][1]) {
              ai.behavior = 12;
              if (ai.originX < ai.partner.originX) {
                ai.patrolTowardMin = false;
                ai.setPivot((byte)1, (byte)0);
                ai.setFacing((byte)1);
              } else {
                ai.patrolTowardMin = true;
                ai.setPivot((byte)-1, (byte)0);
                ai.setFacing((byte)-1);
              }
            }
          } else if (!ai.patrolTowardMin) {
            ai.setPivot((byte)0, (byte)1);
            if (ai.originZ == game.battle.bounds[0][1] + game.battle.bounds[0][3]) {
              ai.behavior = 12;
              if (ai.originX < ai.partner.originX) {
                ai.patrolTowardMin = false;
                ai.setPivot((byte)1, (byte)0);
                ai.setFacing((byte)1);
              } else {
                ai.patrolTowardMin = true;
                ai.setPivot((byte)-1, (byte)0);
                ai.setFacing((byte)-1);
              }
            }
          }
          
          ai.behaviorTimer++;
        } else {
          resetState(ai);
        }
        break;
        
      case 15:
        // Walking back home; once there, drop status 14 and go idle
        if (ai.actionState != 11) {
          // Action 11 is the walk used while returning home; it is set once and then left to run.
          ai.setAction((byte)11, (byte)0, (byte)0, 1, 0);
        }
        // Arrival requires an exact match on both coordinates, so movement must be able to land on
        // lockX/lockZ precisely.
        if (ai.originX == ai.lockX && ai.originZ == ai.lockZ) {
          // On arrival, status 14 ends, playMode is set to 0, the state returns to 1, and the
          // fighter stops.
          ai.endStatus((byte)14);
          ai.setPlayMode(0);
          resetState(ai);
          ai.setAction((byte)0, (byte)0, (byte)0, 0, 0);
        }
        break;
        
      // Any other state value leaves the fighter untouched on this tick.
      default:
        break;
    }
  }
  
  /**
   * Runs a skill state against the partner while the partner is in playMode 1 and alive, for at
   * most config[0] ticks. It first closes the Z gap to config[4], then keeps the X gap between
   * config[2] and config[3], and attacks once inside that band. For example, with config[2] = 40
   * and config[3] = 100, a gap of 30 backs off, 150 approaches, and 70 attacks.
   */
  private void chaseTarget(Fighter ai, short[] config) {
    if (ai.partner.playMode == 1 && !ai.partner.stats.isDead()) {
      if (ai.behaviorTimer < config[0]) {
        ai.behaviorTimer++;
        
        if (Math.abs(ai.originZ - ai.partner.originZ) > config[4]) {
          alignZ(ai);
          faceTarget(ai, ai.partner);
          return;
        }
        
        // Too close in X, so the fighter walks away from the partner to open a gap.
        if (Math.abs(ai.originX - ai.partner.originX) < config[2]) {
          if (ai.actionState != 1) {
            ai.setAction((byte)1, (byte)0, (byte)0, 1, 0);
          }
          
          // Near a side edge there is no room to back off, so the fighter moves toward the arena's
          // inside instead. With bounds left 0 and config[2] 40, a partner at X 20 sends the
          // fighter right.
          if (ai.partner.originX < game.battle.bounds[0][0] + config[2]) {
            ai.setPivot((byte)1, (byte)0);
          } else if (ai.partner.originX > game.battle.bounds[0][0] + game.battle.bounds[0][2] - config[2]) {
            ai.setPivot((byte)-1, (byte)0);
          } else if (ai.originX < ai.partner.originX) {
            ai.setPivot((byte)-1, (byte)0);
          } else if (ai.originX > ai.partner.originX) {
            ai.setPivot((byte)1, (byte)0);
          } else {
            // On equal X, the fighter keeps moving along its current facing.
            ai.setPivot(ai.facing, (byte)0);
          }
          
          faceTarget(ai, ai.partner);
          return;
        }
        
        if (Math.abs(ai.originX - ai.partner.originX) > config[3]) {
          alignX(ai);
          faceTarget(ai, ai.partner);
        } else {
          faceTarget(ai, ai.partner);
          // config[1] is the skill or action id used, and config[5] is the range passed to
          // startAttack.
          short skillIndex = config[1];
          short range = config[5];
          
          switch (ai.spriteType) {
            case 0:
            case 2:
              ai.useSkill((byte)skillIndex);
              break;
            case 1:
              ai.setAction((byte)7, (byte)0, (byte)0, skillIndex, 0);
              // behavior - 2 maps states 2 to 8 onto 0 to 6, the same indexing the cooldown
              // array uses.
              game.actors.startAttack(ai, ai.behavior - 2, range);
          }
          
          // Every attack ends the chase state, so the next tick makes a fresh decision.
          resetState(ai);
        }
      } else {
        resetState(ai);
      }
    } else {
      resetState(ai);
    }
  }
  
  /**
   * Walks one pivot step along Z toward the partner, or holds still in Z when the Z values are
   * equal.
   */
  private static void alignZ(Fighter ai) {
    if (ai.actionState != 1) {
      ai.setAction((byte)1, (byte)0, (byte)0, 1, 0);
    }
    
    if (ai.originZ < ai.partner.originZ) {
      ai.setPivot((byte)0, (byte)1);
    } else if (ai.originZ > ai.partner.originZ) {
      ai.setPivot((byte)0, (byte)-1);
    } else {
      ai.setPivot((byte)0, (byte)0);
    }
  }
  
  /**
   * Walks one pivot step along X toward the partner, or holds still in X when the X values are
   * equal.
   */
  private static void alignX(Fighter ai) {
    if (ai.actionState != 1) {
      ai.setAction((byte)1, (byte)0, (byte)0, 1, 0);
    }
    
    if (ai.originX < ai.partner.originX) {
      ai.setPivot((byte)1, (byte)0);
    } else if (ai.originX > ai.partner.originX) {
      ai.setPivot((byte)-1, (byte)0);
    } else {
      ai.setPivot((byte)0, (byte)0);
    }
  }
  
  private static void faceTarget(Fighter ai, Fighter target) {
    if (!ai.isLarge) {
      // When the X positions are equal, the fighter faces -1. Large fighters keep their facing.
      ai.setFacing(target.originX - ai.originX > 0 ? (byte)1 : (byte)-1);
    }
  }
  
  /**
   * Guard skill check: status 6 blocks it, the cooldown slot is skillIndex - 2, so skill 5 reads
   * cooldowns[3], and curMp[0] must reach the cost in aiProfile[skillIndex][6].
   */
  private static boolean canCastSkill(Fighter ai, short skillIndex) {
    return !ai.hasStatus((byte)6) && ai.stats.cooldowns[skillIndex - 2] <= 0 && ai.stats.curMp[0] >= ai.aiProfile[skillIndex][6];
  }
  
  /**
   * Follower skill check: fighters with spriteName 4 or more skip the energy test, and the others
   * need hasEnergy for aiProfile[skillIndex][1]. The cooldown and status 6 tests match
   * canCastSkill.
   */
  private static boolean isSkillUsable(Fighter ai, short skillIndex) {
    return ((ai.spriteName >= 4 || ai.stats.hasEnergy(ai.aiProfile[skillIndex][1]))
        && ai.stats.cooldowns[skillIndex - 2] <= 0
        && !ai.hasStatus((byte)6));
  }

  /**
   * Timers count down first, so a delay that was at 1 reaches 0 and allows an item on this same
   * tick.
   */
  public final void tickAutoItems(Fighter fighter) {
    this.tickItemTimers(fighter);
    this.autoUseItems(fighter);
  }

  /**
   * Results stay between 0 and the largest value set by autoUseItems (50), so the byte casts
   * cannot wrap.
   */
  private void tickItemTimers(Fighter fighter) {
    // Each counter counts down once per tick and stops at 0. hpItemDelay spaces out health items,
    // mpItemDelay spaces out energy items, and noItemTextDelay throttles the out-of-stock text.
    fighter.hpItemDelay = (byte) (fighter.hpItemDelay - 1 < 0 ? 0 : fighter.hpItemDelay - 1);
    fighter.mpItemDelay = (byte) (fighter.mpItemDelay - 1 < 0 ? 0 : fighter.mpItemDelay - 1);
    fighter.noItemTextDelay = (byte) (fighter.noItemTextDelay - 1 < 0 ? 0 : fighter.noItemTextDelay - 1);
  }

  // Uses recovery items 53/54 and 55/56 when the matching thresholds are reached
  private void autoUseItems(Fighter fighter) {
    // The volumes[2] threshold with item 54 is tried before volumes[1] with item 53. Both set
    // hpItemDelay, so at most one health item is used per tick, and the next waits 10 ticks.
    if (fighter.hpItemDelay == 0 && BattleField.isHealthBelow(fighter, this.game.volumes[2]) && this.game.battleState.items[54] > 0) {
      if (this.game.battleState.items[54] > 0) {
        this.game.battleState.useItem(fighter, (byte)54);
        fighter.hpItemDelay = 10;
      } else if (fighter.noItemTextDelay == 0 && this.game.battleState.items[54] + this.game.battleState.items[53] == 0) {
        fighter.showText("没有回复药", 10);
        fighter.noItemTextDelay = 50;
      }
    }

    // This runs after the volumes[2] check. When that check used an item, hpItemDelay is already
    // 10 and this one is skipped for the tick.
    if (fighter.hpItemDelay == 0 && BattleField.isHealthBelow(fighter, this.game.volumes[1])) {
      if (this.game.battleState.items[53] > 0) {
        this.game.battleState.useItem(fighter, (byte)53);
        fighter.hpItemDelay = 10;
      } else if (fighter.noItemTextDelay == 0 && this.game.battleState.items[54] + this.game.battleState.items[53] == 0) {
        fighter.showText("没有回复药", 10);
        fighter.noItemTextDelay = 50;
      }
    }

    // Energy items follow the same pattern: item 56 at volumes[4] first, then item 55 at
    // volumes[3], sharing mpItemDelay.
    if (fighter.mpItemDelay == 0 && BattleField.isEnergyBelow(fighter, this.game.volumes[4]) && this.game.battleState.items[56] > 0) {
      this.game.battleState.useItem(fighter, (byte)56);
      fighter.mpItemDelay = 10;
    }

    // This is skipped on a tick when item 56 was just used, because mpItemDelay is then 10.
    if (fighter.mpItemDelay == 0 && BattleField.isEnergyBelow(fighter, this.game.volumes[3]) && this.game.battleState.items[55] > 0) {
      this.game.battleState.useItem(fighter, (byte)55);
      fighter.mpItemDelay = 10;
    }
  }
}
