package src;

/**
 * Draws a row of records from owner.attackSpriteIds, each five shorts, centred on posX.
 */
final class Popup {

    byte dirX;

    byte dirY;


    String name;

    short posX;

    short posY;

    byte frameCount;

    byte facing;

    byte state;

    boolean alive;

    byte[] seq;

    byte animIndex;

    byte frameBase;

    GameCanvas owner;

    private int drawOffset;

    private int centerOffset;

    private int tmpIndex;

    byte flags;

    public Popup(GameCanvas menuLogoCanvas) {
        // seq holds five entries, so frameCount must not exceed 5.
        this.seq = new byte[5];
        this.owner = menuLogoCanvas;
    }

    /**
     * Sums each record's slot 3 minus 5 and halves it. For example, three records of 12 give 21 >>
     * 1 = 10. Call this after seq, frameCount and frameBase change, and before drawActor.
     */
    public final void computeCenterOffset() {
        this.centerOffset = 0;
        for (byte b = 0; b < this.frameCount; b++) {
            this.tmpIndex = (this.frameBase + this.seq[b]) * 5;
            this.centerOffset += this.owner.attackSpriteIds[this.tmpIndex + 3] - 5;
        }
        this.centerOffset >>= 1;
    }

    final void setPlacement(byte dirY, byte facing, byte state, int x, int y) {
        this.posX = (short) x;
        this.posY = (short) y;
        this.facing = facing;
        this.state = state;
        this.dirY = dirY;
    }

    public final void drawActor() {
        this.drawOffset = 0;
        // Walks seq backwards while accumulating the offset, so seq[0] lands furthest right.
        for (int b = this.frameCount - 1; b >= 0; b--) {
            this.tmpIndex = (this.frameBase + this.seq[b]) * 5;
            this.drawOffset += this.owner.attackSpriteIds[this.tmpIndex + 3] - 5;
            this.owner.drawSprite(this.owner.attackSprites[this.animIndex], this.posX - this.centerOffset + this.drawOffset, this.posY, 33, 0, this.owner.attackSpriteIds[this.tmpIndex + 1], this.owner.attackSpriteIds[this.tmpIndex + 2], this.owner.attackSpriteIds[this.tmpIndex + 3], this.owner.attackSpriteIds[this.tmpIndex + 4]);
        }
        // Only animIndex 1 adds the record at frameBase + 10, placed 5 right and 2 up from the
        // row's left edge.
        if (this.animIndex == 1) {
            this.tmpIndex = (this.frameBase + 10) * 5;
            this.owner.drawSprite(this.owner.attackSprites[this.animIndex], (this.posX - this.centerOffset) + 5, this.posY - 2, 40, 0, this.owner.attackSpriteIds[this.tmpIndex + 1], this.owner.attackSpriteIds[this.tmpIndex + 2], this.owner.attackSpriteIds[this.tmpIndex + 3], this.owner.attackSpriteIds[this.tmpIndex + 4]);
        }
    }

}
