package src;

/**
 * Draws a row of records from owner.popNumParts, each five shorts, centred on posX.
 */
final class Popup {

    byte kind;

    byte framesLeft;


    String text;

    short posX;

    short posY;

    byte digitCount;

    byte stepX;

    byte stepY;

    boolean critical;

    byte[] digits;

    byte numberType;

    byte frameBase;

    GameCanvas owner;

    private int drawOffset;

    private int centerOffset;

    private int recordOffset;

    byte framesDrawn;

    public Popup(GameCanvas canvas) {
        // digits holds five entries, so digitCount must not exceed 5.
        this.digits = new byte[5];
        this.owner = canvas;
    }

    /**
     * Sums each record's slot 3 minus 5 and halves it. For example, three records of 12 give 21 >>
     * 1 = 10. Call this after digits, digitCount and frameBase change, and before drawDigits.
     */
    public final void computeCenterOffset() {
        this.centerOffset = 0;
        for (byte b = 0; b < this.digitCount; b++) {
            this.recordOffset = (this.frameBase + this.digits[b]) * 5;
            this.centerOffset += this.owner.popNumParts[this.recordOffset + 3] - 5;
        }
        this.centerOffset >>= 1;
    }

    final void setPlacement(byte framesLeft, byte stepX, byte stepY, int x, int y) {
        this.posX = (short) x;
        this.posY = (short) y;
        this.stepX = stepX;
        this.stepY = stepY;
        this.framesLeft = framesLeft;
    }

    public final void drawDigits() {
        this.drawOffset = 0;
        // Walks digits backwards while accumulating the offset, so digits[0] lands furthest right.
        for (int b = this.digitCount - 1; b >= 0; b--) {
            this.recordOffset = (this.frameBase + this.digits[b]) * 5;
            this.drawOffset += this.owner.popNumParts[this.recordOffset + 3] - 5;
            this.owner.drawSprite(this.owner.popNumSprites[this.numberType], this.posX - this.centerOffset + this.drawOffset, this.posY, 33, 0, this.owner.popNumParts[this.recordOffset + 1], this.owner.popNumParts[this.recordOffset + 2], this.owner.popNumParts[this.recordOffset + 3], this.owner.popNumParts[this.recordOffset + 4]);
        }
        // Only numberType 1 adds the record at frameBase + 10, placed 5 right and 2 up from the
        // row's left edge.
        if (this.numberType == 1) {
            this.recordOffset = (this.frameBase + 10) * 5;
            this.owner.drawSprite(this.owner.popNumSprites[this.numberType], (this.posX - this.centerOffset) + 5, this.posY - 2, 40, 0, this.owner.popNumParts[this.recordOffset + 1], this.owner.popNumParts[this.recordOffset + 2], this.owner.popNumParts[this.recordOffset + 3], this.owner.popNumParts[this.recordOffset + 4]);
        }
    }

}
