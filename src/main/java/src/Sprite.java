package src;

/**
 * A sprite plays an action as a table of frame pairs and draws its parts relative to its origin;
 * it also keeps the sprite that spawned it (sourceSprite) and the one it acts on (targetSprite).
 */
public class Sprite {

    CachedImage[] frames;    //精灵图像帧
    short[] partData;
    short[][] hitRects;
    short[][] bodyRects;
    short[][] partFrames;            //精灵子部件
    short[][] actions;      //精灵动作

    short[][][] animSets;
    short[][][] altAnimSets;

    Fighter owner;    //精灵所属玩家
    Sprite sourceSprite;
    Sprite targetSprite;

    GameCanvas game;

    boolean active;

    byte facing;                    //精灵朝向
    byte spriteName, spriteType, spriteTypeIndex;    //精灵名字和类型名字
    byte pivotX, pivotY;
    byte actionState, frameIndex, frameTicks;
    short actionIndex;
    byte playMode;

    byte velocityX, velocityY, velocityZ;
    short originX, originY, originZ;    //精灵的当前位置
    short offsetX, offsetY, offsetZ;
    short speedZ, accelZ, speedX, accelX, speedY, accelY;
    short savedSpeedZ, savedAccelZ, savedSpeedX, savedAccelX, savedSpeedY, savedAccelY;
    byte priority;

    short boundsX, boundsY, boundsWidth, boundsHeight;
    short scaleX, scaleY, scaleZ;
    byte layer;
    short speed;
    boolean looping;
    byte frameTickOffset;        //当前帧持续时间的额外延迟
    byte pendingAction;
    boolean animFinished;                //动画是否播放完毕

    // The row of animSets[seqIndex][seqFrame] that a subclass loaded last: column 0 is
    // scriptGroup, 1 actionIndex, 8 dataA, 9 actionCode, 10 hitReaction, 11 hitEffect, 12 noFlinch,
    // 13 maxHits, 14 dataF, 15 damagePercent and 16 statMode.
    byte seqIndex, seqFrame;
    short scriptGroup, actionCode, dataA, hitReaction, hitEffect, noFlinch, dataF, damagePercent, statMode, maxHits;
    // Hit-stop frames; while above 0 the row logic of the per-frame update is skipped.
    short actionDelay;
    // The fighter hit in the current row, -1 when none.
    short targetId;
    // Damage and critical flag rolled for the current attack.
    short damage;
    boolean critical;
    // Floor region under the sprite, looked up again every frame.
    byte floorLevel;
    // Kind of the current action: 1 idle, 2 moving, 3 hit, 5 skill.
    byte frameMode;
    // Group of a Unit, handed on to the drops it spawns.
    byte spawnGroup;

    public Sprite(GameCanvas game) {
        this.game = game;
    }

    public final void initParts(byte type, byte name, int index, CachedImage[] frames, short[] partData, short[][] hitRects, short[][] bodyRects, short[][] partFrames, short[][] actions, short[][][] animSets, short[][][] altAnimSets) {
        this.spriteType = type;
        this.spriteName = name;
        this.spriteTypeIndex = (byte) index;

        this.frames = frames;
        this.partData = partData;
        this.hitRects = hitRects;
        this.bodyRects = bodyRects;
        this.partFrames = partFrames;

        this.actions = actions;
        this.animSets = animSets;
        this.altAnimSets = altAnimSets;

    }

    public final void release() {
        /* 帧图片引用 */
        frames = null;
        partData = null;
        hitRects = null;
        bodyRects = null;
        /* 动作帧 */
        partFrames = null;
        /* 动作模式 */
        actions = null;

        /* 动画模式 */
        animSets = null;
        altAnimSets = null;

        /* 链表结构 */
        targetSprite = null;
        sourceSprite = null;
    }

    public final void link(Fighter owner, Sprite prev) {
        this.owner = owner;
        sourceSprite = prev;
    }

    public final void nextFrame() {
        //更新精灵部件表现图像
        drawParts();

        //帧计数达到当前帧的持续时间后进入下一帧
        if (++frameTicks >= actions[actionIndex][frameIndex << 1] + frameTickOffset) {
            frameTicks = 0;
            frameTickOffset = 0;
            frameIndex++;

            //播放到最后一帧之后回到第0帧,并标记动画播放完毕
            if (frameIndex << 1 == actions[actionIndex].length) {
                frameIndex = 0;
                animFinished = true;
            }
        }
    }

    //当前帧的部件组索引和部件数据偏移
    private short partStep;
    private int partIndex;

    //更新精灵的"表现"零件
    public final void drawParts() {

        if(!active)
            return;

        //更新精灵的"表现"零件
        partStep = actions[actionIndex][(frameIndex << 1) + 1];

        //根据动作中指示的精灵部件信息进行绘制
        for (int i = 0; i < partFrames[partStep].length; i += 4) {
            // Each entry in partFrames takes 4 shorts {part, x, y, transform}, and each part
            // record in partData takes 5 shorts {image, srcX, srcY, width, height}.
            partIndex = partFrames[partStep][i] * 5;

            CachedImage frame = frames[partData[partIndex]];
            short partX = partFrames[partStep][i + 1];
            short partY = partFrames[partStep][i + 2];
            byte transform = game.transformTable[1][partFrames[partStep][i + 3]];

            if (facing == -1) {
                //朝左时使用镜像变换,并将部件位置水平翻转
                transform = game.transformTable[0][transform];
                game.selected = GameCanvas.pickShort(transform, partData[partIndex + 3], partData[partIndex + 4]);
                game.cursor = GameCanvas.pickOtherShort(transform, partData[partIndex + 3], partData[partIndex + 4]);
                game.cameraX = originX - partX - game.selected;
            } else {
                game.selected = GameCanvas.pickShort(transform, partData[partIndex + 3], partData[partIndex + 4]);
                game.cursor = GameCanvas.pickOtherShort(transform, partData[partIndex + 3], partData[partIndex + 4]);
                game.cameraX = originX + partX;
            }
            // Screen y is originZ minus originY, so a rising height moves the part up the screen.
            game.cameraY = originZ - originY + partY;

            //只绘制可见区域内的部件
            if (game.camera.intersects(game.cameraX, game.cameraY, game.selected, game.cursor)) {
                game.drawSprite(frame, game.cameraX, game.cameraY, 20, transform, partData[partIndex + 1], partData[partIndex + 2], partData[partIndex + 3], partData[partIndex + 4]);
            }
        }
    }

    //每帧逻辑:基础精灵没有自己的逐帧行为,子类(如 EffectSprite)覆盖它
    public void update() {
    }

    //绘制脚下阴影:基础精灵不画阴影,子类(如 EffectSprite)覆盖它
    public void drawShadow() {
    }

    //改变坐标
    public final void setOrigin(int x, int y, int z) {
        originX = (short) x;
        originY = (short) y;
        originZ = (short) z;
    }

    //设置朝向
    public final void setFacing(byte dir) {
        // A direction of 0 leaves the current facing unchanged.
        if (dir != 0) {
            facing = dir;
        }
    }

    public final void setPlayMode(int state) {
        playMode = (byte) state;
        // Only modes 0 and 1 change active; any other value keeps the previous activity.
        switch (playMode) {
            case 0:
                active = false;
                break;
            case 1:
                active = true;
                break;
        }
    }

    /*
     *设置矩形区域,并保存一份初始值
     */
    public final void setMotion(int rX, int rY, int w, int h, int cX, int cY) {
        speedX = (short) rX;
        accelX = (short) rY;
        speedY = (short) w;
        accelY = (short) h;
        speedZ = (short) cX;
        accelZ = (short) cY;

        savedSpeedX = speedX;
        savedAccelX = accelX;
        savedSpeedY = speedY;
        savedAccelY = accelY;
        savedSpeedZ = speedZ;
        savedAccelZ = accelZ;
    }

    public final void setPivot(byte pX, byte pY) {
        pivotX = pX;
        pivotY = pY;
    }

    //取得当前帧的部件矩形,已按朝向和当前位置换算,每个矩形附带 originZ
    public final short[] getFrameData(byte actions) {
        try {
            short[][] data = null;

            switch (actions) {
                case 0:
                    data = hitRects;
                    break;
                case 1:
                    data = bodyRects;
                    break;
            }

            if (data == null) {
                return null;
            }

            //精灵部件信息
            short[] parts;
            parts = data[this.actions[actionIndex][(frameIndex << 1) + 1]];

            int originX = this.originX;
            int originY = this.originY;
            int originZ = this.originZ;

            short[] ms = null;
            if (parts != null) {
                // Each 4-short rectangle becomes 5 shorts with originZ appended, so 8 input shorts
                // give 10.
                ms = new short[parts.length + (parts.length / 4)];
                int i = 0,j=0;
                while(i<ms.length)
                {
                    ms[i] = parts[j];
                    ms[i + 1] = parts[j+1];
                    ms[i + 2] = parts[j+2];
                    ms[i + 3] = parts[j+3];
                    ms[i + 4] = (short) originZ;
                    if (facing == -1) {
                        // When facing left the x is mirrored the same way as in drawParts, using
                        // the rectangle width.
                        ms[i] = (short) (-ms[i] - ms[i + 2]);
                    }

                    ms[i] += originX;
                    ms[i + 1] += originZ - originY;
                    i+=5;
                    j+=4;
                }
            }

            return ms;
        } catch (Exception e) {
            System.out.println("spritetype = " + spriteType);
            System.out.println("spritename = " + spriteName);
            System.out.println("actionIndex = " + actionIndex);
            System.out.println("actions.length = " + this.actions.length);
            System.out.println("actionstate = " + actionState);
            System.out.println("actionFrameindex = " + frameIndex);
            e.printStackTrace();
            return null;
        }
    }
}
