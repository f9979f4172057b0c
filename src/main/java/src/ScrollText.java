/*
 * Draws word-wrapped text inside a clip rectangle and, when it has more lines than fit, scrolls it
 * by scrollStep pixels on each draw call. setText wraps the text and chooses still or scrolling
 * mode. draw and drawWithFlags paint with the clip set, restore the full 240x320 clip, then
 * advance the scroll.
 */
package src;

public final class ScrollText {
    private GameCanvas game;
    String[] lines;

    private short clipX, clipY, clipWidth, clipHeight, textX, textY, textStartY;
    private byte scrollStep, mode, scrollIndex, lineLimit;

    private int anchor;

    public ScrollText(GameCanvas game) {
        this.game = game;
    }

    public final void setText(String text,
                              int clipX, int clipY,
                              int textX, int textY,
                              int clipWidth, int clipHeight,
                              int scrollStep,
                              int scrollDirection,
                              int anchor) {

        // 使用游戏内置的 wrapText 方法自动换行
        this.lines = game.wrapText(text, clipWidth, 0);

        this.clipX = (short) clipX;
        this.clipY = (short) clipY;
        this.textX = (short) textX;
        this.textY = (short) textY;
        this.textStartY = this.textY;
        this.clipWidth = (short) clipWidth;
        this.clipHeight = (short) clipHeight;
        this.scrollStep = (byte) scrollStep;

        this.mode = 1; // 默认自动滚动

        // Lines are 14 pixels tall, and scrollIndex counts lines above clipY, clamped at 0: clipY
        // 100 with textY 72 gives 2.
        this.scrollIndex = (byte)((this.clipY - this.textY) / 14); // 14 为行高
        this.scrollIndex = this.scrollIndex < 0 ? 0 : this.scrollIndex;
        // Example: clipHeight 100 fits 7 lines, so 7 or fewer wrapped lines are drawn still at the
        // top of the clip.
        this.lineLimit = (byte)(this.clipHeight / 14);

        // 如果总行数不超过可显示行数，则取消滚动并将文字置于裁剪区顶部
        if (this.mode == 1 && this.lines.length <= this.lineLimit) {
            this.mode = 0;
            this.textY = this.clipY;
        }

        this.anchor = anchor;
    }

    public final void clear() {
        lines = null;
    }

    public final void draw() {
        if (lines == null) return;

        // 设置裁剪区域
        game.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        game.drawTextLines(lines, textX, textY, anchor, 0, lines.length, 0, game.palette);
        game.graphics.setClip(0, 0, 240, 320);

        scroll(); // 处理滚动
    }

    public final void drawWithFlags(int[][] flags) {
        if (lines == null) return;

        game.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        game.drawTextLines(lines, textX, textY, anchor, 0, lines.length, 0, flags);
        game.graphics.setClip(0, 0, 240, 320);

        scroll();
    }

    private void scroll() {
        switch (mode) {
            case 1: // 自动滚动
                // Past the last line, the text returns to its starting y. With scrollStep -1,
                // textY rises one pixel per draw and scrollIndex grows by one every 14 draws.
                if (scrollIndex > lines.length - 1) {
                    scrollIndex = 0;
                    textY = textStartY;
                } else {
                    textY += scrollStep;
                    scrollIndex = (byte)((clipY - textY) / 14);
                }
                break;
        }
    }
}
