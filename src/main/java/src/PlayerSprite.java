/*
 * Draws a 10-pixel-tall grey oval at originZ − 5, spanning the first body rectangle's x and width,
 * while active.
 */
package src;

public final class PlayerSprite extends Sprite {
    short hitX;
    short hitY;
    short hitWidth;
    short hitHeight;

    public PlayerSprite(GameCanvas game) {
        super(game);
    }

    //在当前帧部件位置绘制椭圆
    public final void drawFrame() {
        short[] data;
        if (active && (data = getFrameData((byte) 1)) != null) {
            //draw a oval
            game.fillOval(0x3D3D3D, data[0], originZ - 5, data[2], 10, 0, 360);
        }
    }

}
