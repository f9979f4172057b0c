/*
 * Keeps a view window over a worldWidth by worldHeight world and moves it toward a tracked fighter
 * or point in fixed steps, clamped to the world each time. update and updateSimple use
 * game.battle.cameraFollows to choose between moving the camera (updateCamera or followTarget) and
 * only refreshing shake and screen position. Every path ends in updateScreenPosition, which adds
 * the shake offsets to cameraX/cameraY to give screenX/screenY. setTarget must run before any
 * update, snap or setLookAhead that reads the target. startShake feeds updateShake, and
 * setLookAhead widens the next scroll step.
 */
package src;

public final class Camera
{

    private GameCanvas game;

	/**
	 * Unshaken top-left corner of the view in world coordinates; screenX/screenY are derived from
	 * these.
	 */
	short cameraX;
	short cameraY;
	short viewWidth;
	short viewHeight;

	short worldWidth;
	private short worldHeight;

    /**
     * Read without a null check by updateCamera, followTarget, snapToTarget and setLookAhead.
     */
    Fighter target;
    private boolean shaking;
    short shakeOffsetX;
    short shakeOffsetY;

    /**
     * Mode 0 uses both amplitudes as random bounds, and mode 1 uses only the Y amplitude;
     * shakeTime counts down one per updateShake, and a start value of 0 never ends the shake on
     * its own.
     */
    private short shakeAmplitudeX;
    private short shakeAmplitudeY;
    private short shakeMode;
    private short shakeTime;

	/**
	 * While true, updateCamera and followTarget leave cameraX/cameraY alone but still advance the
	 * shake and recompute the screen position.
	 */
	boolean frozen;
	int screenX;
	int screenY;

	/**
	 * Added to the horizontal step and reset to 0 after each updateCamera or followTarget, so it
	 * only affects one frame unless it is set again.
	 */
	private short lookAheadX;

    /**
     * Unlike lookAheadX, this is never reset, so it keeps widening vertical steps until it is
     * overwritten.
     */
    private short lookAheadY;
    /**
     * followTarget scrolls right by 3 times this value per call; for example, 4 gives 12px a
     * frame.
     */
    byte followSpeed;

    public Camera(GameCanvas game)
    {
        this.game = game;
    }

	/**
	 * Puts the camera at the world origin with no shake, and refreshes the screen position so
	 * getScreenX/Y are valid before the first update.
	 */
	public final void initialize(int viewWidth, int level, int tileSize, int viewHeight, int worldWidth, int worldHeight)
    {
		cameraX = 0;
		cameraY = 0;
		this.viewWidth = 240;
		this.viewHeight = (short) viewHeight;

        this.worldWidth = (short) worldWidth;
		this.worldHeight = (short) worldHeight;
		shakeOffsetX = 0;
		shakeOffsetY = 0;
        this.shaking = false;

		updateScreenPosition();
	}

	public final void setViewSize(int width, int height)
    {
		viewWidth = 240;
		viewHeight = (short) height;
	}

	public final void setTarget(Fighter target) {
		this.target = target;
	}


	public final int getScreenX()
    {
		return screenX;
	}

	public final int getScreenY()
    {
		return screenY;
	}

	/**
	 * A duration of 0 makes the shake last until stopShake, because the countdown only runs while
	 * shakeTime > 0.
	 */
	public final void startShake(int type, int duration, int offsetX, int offsetY)
    {
		shakeAmplitudeX = (short) offsetX;
		shakeAmplitudeY = (short) offsetY;
		shakeTime = (short) duration;
		shakeMode = (short) type;
        this.shaking = true;
	}

	public final void stopShake() {
        this.shaking = false;
	}

	private void updateShake()
    {
		// Offsets are cleared first, so once shaking stops the view returns to cameraX/cameraY on
		// the same update.
		shakeOffsetX = 0;
		shakeOffsetY = 0;
		if (this.shaking)
        {
			switch (shakeMode)
            {
				case 0: // Random shake each frame
					if (shakeAmplitudeX > 0) {
						shakeOffsetX = (short) RandomUtil.randomModulo(shakeAmplitudeX);
					}
					if (shakeAmplitudeY > 0) {
						shakeOffsetY = (short) RandomUtil.randomModulo(shakeAmplitudeY);
					}
					break;
				case 1: // Alternating shake every 2 frames
					// Only the Y offset moves in mode 1, and only on even frames; X stays 0.
					if (game.frameCount % 2 == 0) {
						shakeOffsetY = shakeAmplitudeY;
					}
					break;
			}
			// With duration 3, the counter goes 3→2→1→0 over three updates, offsets apply in all
			// three, and shaking turns off on the third.
			if (shakeTime > 0)
            {
				shakeTime--;
				if (shakeTime == 0) {
                    this.shaking = false;
				}
			}
		}
	}

	public final void updateCamera() {
		if (!frozen)
        {
			// Range-based scrolling: 100px buffer on the side the target faces,
			// 20px horizontal / 10px vertical scroll speed plus any look-ahead.
			if (target.facing == 1) {
				// Steps 20px plus look-ahead toward the anchor 100px right of the left edge, then
				// snaps if it overshoots: for cameraX 0 and originX 110, the step gives 20, then
				// 110 < 120 so cameraX becomes 10.
				if (target.originX > cameraX + 100) {
					scrollX((byte) 1, (short)(20 + lookAheadX));
					if (target.originX < cameraX + 100) {
						cameraX = (short) (target.originX - 100);
					}
				} else if (target.originX < cameraX + 100) {
					scrollX((byte) -1, (short)(20 + lookAheadX));
					if (target.originX > cameraX + 100) {
						cameraX = (short) (target.originX - 100);
					}
				}
			} else if (target.facing == -1) {
				if (target.originX < cameraX + viewWidth - 100) {
					scrollX((byte) -1, (short)(20 + lookAheadX));
					if (target.originX > cameraX + viewWidth - 100) {
						// Facing left keeps the target 100px from the right edge, so with the
						// 240px view the resting offset is 140, e.g. originX 500 gives cameraX 360.
						cameraX = (short) (target.originX - (viewWidth - 100));
					}
				} else if (target.originX > cameraX + viewWidth - 100) {
					scrollX((byte) 1, (short)(20 + lookAheadX));
					if (target.originX < cameraX + viewWidth - 100) {
						cameraX = (short) (target.originX - (viewWidth - 100));
					}
				}
			}
			// Vertical uses the same step-then-snap rule with the anchor 200px below the top and
			// 10px steps; it does not depend on facing.
			if (target.originZ > cameraY + 200) {
				scrollY((byte) 1, (short)(10 + lookAheadY));
				if (target.originZ < cameraY + 200) {
					cameraY = (short) (target.originZ - 200);
				}
			} else if (target.originZ < cameraY + 200) {
				scrollY((byte) -1, (short)(10 + lookAheadY));
				if (target.originZ > cameraY + 200) {
					cameraY = (short) (target.originZ - 200);
				}
			}
			// Clamping after the move keeps the view inside the world; the upper bound is applied
			// last, so it wins if the two bounds conflict.
			cameraX = (cameraX < 0) ? 0 : cameraX;
			cameraX = (short) ((cameraX > worldWidth - viewWidth) ? (worldWidth - viewWidth) : cameraX);
			cameraY = (cameraY < 0) ? 0 : cameraY;
			cameraY = (short) ((cameraY > worldHeight - viewHeight) ? (worldHeight - viewHeight) : cameraY);
		}
		// Shake and screen position advance even when the camera is frozen.
		updateShake();
		updateScreenPosition();
		lookAheadX = 0;
	}

	private void scrollX(byte direction, short amount)
    {
		// direction * amount is computed as an int, and the compound assignment narrows it back to
		// short.
		cameraX += direction * amount;
	}

	private void scrollY(byte direction, short amount)
    {
		cameraY += direction * amount;
	}

	public final void setPosition(int x, int y) {
		cameraX = (short) x;
		cameraY = (short) y;
	}

	public final void updateScreenPosition()
    {
		// Sums below 0 are raised to 0, so a shake at the left or top edge cannot give a negative
		// screen position.
		screenX = cameraX + shakeOffsetX;
		screenX = (screenX < 0) ? 0 : screenX;
		screenY = cameraY + shakeOffsetY;
		screenY = (screenY < 0) ? 0 : screenY;
	}

	public final void setLookAhead(Fighter t, int lookX, int lookY)
    {
        // Look-ahead is taken only when the fighter matches the current target by spriteType and
        // spriteTypeIndex; calls for other fighters do nothing.
        if (t.spriteType == target.spriteType && t.spriteTypeIndex == target.spriteTypeIndex)
        {
			lookAheadX = (short) lookX;
			lookAheadY = (short) lookY;
		}
	}

	/** AABB intersection test of the view against the given box,
	 *  using half-width/half-height overlap of the centres. */
	public final boolean intersects(int objX, int objY, int objW, int objH) {
		// Centres are compared using the shaken screen position, and halves are taken by right
		// shift.
		int dx = Math.abs(screenX + (viewWidth >> 1) - (objX + (objW >> 1)));
		int dy = Math.abs(screenY + (viewHeight >> 1) - (objY + (objH >> 1)));
		return dx <= ((viewWidth + objW) >> 1) && dy <= ((viewHeight + objH) >> 1);
	}

	/** Check if a world position is within 50px of the view. */
	public final boolean isNearView(int wx, int wy) {
		// Unlike intersects, this test uses the unshaken cameraX/cameraY.
		return wx >= cameraX - 50 && wx <= cameraX + viewWidth + 50 &&
		       wy >= cameraY - 50 && wy <= cameraY + viewHeight + 50;
	}

	public final void snapToTarget()
    {
		// Place the camera directly at its resting position relative to the target
		if (target.facing == 1)
        {
			cameraX = (short) (target.originX - 100);
		}
		else if (target.facing == -1)
        {
			// A facing other than 1 or -1 leaves cameraX where it was, but it is still clamped
			// below.
			cameraX = (short) (target.originX - (viewWidth - 100));
		}

		cameraX = (cameraX < 0) ? 0 : cameraX;
		cameraX = (short) ((cameraX > worldWidth - viewWidth) ? (worldWidth - viewWidth) : cameraX);

		// Same 200px vertical anchor as updateCamera.
		cameraY = (short) (target.originZ - 200);
		cameraY = (cameraY < 0) ? 0 : cameraY;
		cameraY = (short) ((cameraY > worldHeight - viewHeight) ? (worldHeight - viewHeight) : cameraY);

		updateScreenPosition();
	}

	public final void update()
    {
        // The non-following path still advances the shake.
        if (game.battle.cameraFollows)
        {
			updateCamera();
		}
        else
        {
			updateShake();
			updateScreenPosition();
		}
	}

	public final void followTarget()
    {
		if (!this.frozen) {
			// Only move right (scrolling game)
			scrollX((byte) 1, (short)(3 * this.followSpeed));
			// Clamp horizontal position to world bounds
			this.cameraX = (short) (this.cameraX > this.worldWidth - this.viewWidth ? (this.worldWidth - this.viewWidth) : this.cameraX);
			// Follow the player's Y position (free vertical movement)
			this.cameraY = (short)(target.originZ - 200);
			// Only the upper horizontal clamp is needed here, because this path never scrolls
			// left.
			this.cameraY = this.cameraY < 0 ? 0 : this.cameraY;
			this.cameraY = (short) (this.cameraY > this.worldHeight - this.viewHeight ? (this.worldHeight - this.viewHeight) : this.cameraY);
		}
		updateShake();
		updateScreenPosition();
		this.lookAheadX = 0;
	}

	public final void updateSimple()
    {
        // Unlike update, this non-following path does not advance the shake, so the offsets keep
        // their last values.
        if (game.battle.cameraFollows)
        {
			followTarget();
		}
        else
        {
			updateScreenPosition();
		}
	}

    /**
     * Follow a generic point, keeping it 120px from the left and 160px from the top of the view.
     * @param targetX World X position to follow.
     * @param targetY World Y position to follow.
     */
    public final void followPoint(short targetX, short targetY) {
        // Horizontal scrolling
        if (targetX > (this.cameraX + 120)) {
            // Fixed 20px/10px steps with no look-ahead; this uses the same step-then-snap rule as
            // updateCamera.
            scrollX((byte) 1, (short) 20);
            if (targetX < this.cameraX + 120) {
                this.cameraX = (short) (targetX - 120);
            }
        } else if (targetX < this.cameraX + 120) {
            scrollX((byte) -1, (short) 20);
            if (targetX > this.cameraX + 120) {
                this.cameraX = (short) (targetX - 120);
            }
        }

        // Vertical scrolling
        if (targetY > (this.cameraY + 160)) {
            scrollY((byte) 1, (short) 10);
            if (targetY < this.cameraY + 160) {
                this.cameraY = (short) (targetY - 160);
            }
        } else if (targetY < this.cameraY + 160) {
            scrollY((byte) -1, (short) 10);
            if (targetY > this.cameraY + 160) {
                this.cameraY = (short) (targetY - 160);
            }
        }

        this.cameraX = (this.cameraX < 0) ? 0 : this.cameraX;
        this.cameraX = (short) ((this.cameraX > worldWidth - viewWidth) ? (worldWidth - viewWidth) : this.cameraX);
        this.cameraY = (this.cameraY < 0) ? 0 : this.cameraY;
        this.cameraY = (short) ((this.cameraY > worldHeight - viewHeight) ? (worldHeight - viewHeight) : this.cameraY);
        updateScreenPosition();
    }

    public final void snapTo(short targetX, short targetY) {
        // Places the point at (120,160) within the view, then clamps; for example, targetX 50
        // gives -70, which clamps to 0.
        this.cameraX = (short) (targetX - 120);
        this.cameraX = (this.cameraX < 0) ? 0 : this.cameraX;
        this.cameraX = (short) ((this.cameraX > worldWidth - viewWidth) ? (worldWidth - viewWidth) : this.cameraX);
        this.cameraY = (short) (targetY - 160);
        this.cameraY = (this.cameraY < 0) ? 0 : this.cameraY;
        this.cameraY = (short) ((this.cameraY > worldHeight - viewHeight) ? (worldHeight - viewHeight) : this.cameraY);
        updateScreenPosition();
    }
}
