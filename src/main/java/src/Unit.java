/*
 * A battle sprite that switches to action 5 when hit and can drop item sprites on a 3x3 grid
 * around itself before queueing a follow-up action. occupiedMask records which of the nine cells
 * this unit has already filled, so repeated drops spread out.
 */
package src;

public final class Unit extends Sprite
{
	short occupiedMask;
	byte slotIndex;
	byte count;

	public Unit(GameCanvas owner)
	{
		super(owner);
	}

	/**
	 * Mode 0 returns to action 0 with no horizontal speed. Mode 5 enters action 5 and flips this
	 * sprite type's bit in the board's occupancy word, so two mode-5 resets cancel each other out.
	 * Every mode restarts the animation at frame 0.
	 */
	public final void resetState(byte mode, byte type, byte subType)
	{
		switch (mode)
		{
			case 0:
				actionState=0;
				actionIndex=0;
				setPivot((byte)0, (byte)0);
				velocityX=0;
				break;
			case 5:
				setPivot((byte)0, (byte)0);
				actionState=5;
				actionIndex=1;
				Board board=game.battle;
				board.occupancy[board.occupancyIndex]^=(1 << spriteTypeIndex);
				break;
		}
		frameIndex=0;
		frameTicks=0;
		animFinished=false;
	}

	/**
	 * Leaves action 5 for play mode 0 only once its animation has finished; the finished flag is
	 * cleared on every call.
	 */
	public final void finishAction()
	{
		switch (actionState)
		{
			case 5:
				if (animFinished)
				{
					setPlayMode(0);
				}
				break;
		}
		animFinished=false;
	}

	public final void spawnUnits(Sprite sprite, int[] array)
	{
		short spriteType=sprite.hitEffect;
		resetState((byte) 5, (byte) 0, (byte) 0);
		BattleField actors=game.actors;
		Unit unit=this;
		BattleField field=actors;
		if (unit.slotIndex >= 0)
		{
			field.setSpawnPoint(unit.originX, unit.originZ);
			field.gridSlot=4;
			for (int i=0; i < unit.count; i++)
			{
				// pick a free cell of the 3x3 spawn grid
				while (true)
				{
					byte gridSlot=field.gridSlot;
					Unit current=unit;
					if ((unit.occupiedMask & (1 << gridSlot)) == 0)
					{
						break;
					}
					field.gridSlot=(byte)RandomUtil.randomIndex(9);
				}
				// Column gridSlot%3 and row gridSlot/3, each minus 1, are scaled by 30 in x and 16
				// in y; for example, cell 5 gives (+30, 0) and cell 0 gives (-30, -16).
				field.spawnX=(short)(field.baseX + ((field.gridSlot % 3) - 1) * 30);
				field.spawnY=(short)(field.baseY + (((field.gridSlot / 3) - 1) << 4));
				short spawnX=field.spawnX;
				short spawnY=field.spawnY;
				short x=spawnX;
				Unit spawner=unit;
				BattleField battleField=field;
				byte slot=spawner.slotIndex;
				int index=battleField.nextSpriteIndex();
				battleField.sprites[index].reset((byte)4, slot, index, battleField.game.itemIconSprites, battleField.game.itemIconParts, null, battleField.game.itemIconRects, battleField.game.itemIconFrames, battleField.game.itemIconActions, battleField.actionFrames[34], battleField.actionParts[34]);
				battleField.sprites[index].setOrigin(x, (short)10, spawnY);
				battleField.sprites[index].setFacing((byte)-1);
				battleField.sprites[index].setFrame((byte)0, 0, 0);
				Sprite spawned=battleField.sprites[index];
				byte spawnGroup=spawner.spawnGroup;
				// These casts throw ClassCastException if the pooled sprite is not an EffectSprite.
				EffectSprite castSpawned=(EffectSprite)spawned;
				spawned.spawnGroup=(byte)spawnGroup;
				Sprite spawnedSprite=battleField.sprites[index];
				int one=1;
				EffectSprite castSpawnedSprite=(EffectSprite)spawnedSprite;
				spawnedSprite.velocityX=(byte)one;
				battleField.sprites[index].actionIndex=(short)slot;
				battleField.sprites[index].setMotion(0, 0, 20, -6, 2, -2);
				battleField.sprites[index].timer=300;
				battleField.sprites[index].slot=0;
				byte slotUsed=field.gridSlot;
				Unit markingUnit=unit;
				// Marking the cell makes later drops, in this loop or in later calls, choose other
				// cells.
				unit.occupiedMask|=1 << slotUsed;
			}
		}
		// hitEffect values 0, 1 and 4 queue an action using array[0..2]; any other value queues
		// nothing.
		switch (spriteType)
		{
			case 1:
			case 0:
				game.actors.queueAction(sprite.owner, sprite, this, (int)spriteType, array[0], array[1], array[2]);
				return;
			case 4:
				game.actors.queueAction(sprite.owner, sprite, this, 4, array[0], array[1], array[2]);
				break;
		}
	}

	public final void drawRange()
	{
		short[] frameData;
		if ((frameData=getFrameData((byte)1)) != null)
		{
			game.fillOval(0, frameData[0], originZ - 5, frameData[2], 10, 0, 360);
		}
	}
}
