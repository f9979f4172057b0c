/*
 * Holds a drawable element's position, size, text, visibility and alignment for the canvas.
 */
package src;

final class Widget
    implements GameData
{

    public Widget(GameCanvas gamecanvas)
    {
        canvas = gamecanvas;
    }

    /**
     * Narrows the position to short; layoutX1 is not set here.
     */
    final void setLayout(byte layoutY, byte w, byte h, int px, int py)
    {
        x = (short)px;
        y = (short)py;
        width = w;
        height = h;
        layoutY1 = layoutY;
    }

    byte layoutX1;
    byte layoutY1;
    String text;
    short x;
    short y;
    byte width;
    byte height;
    boolean visible;
    byte align;
    GameCanvas canvas;
}
