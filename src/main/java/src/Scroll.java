/*
 * Draws wrapped text clipped to a rectangle and, in mode 1, moves it by a fixed step on each draw,
 * restarting once every line has passed the clip top. setscroll has to be called before drawing,
 * and close clears the lines so that drawscroll then does nothing. Rows are treated as 14 pixels
 * tall.
 */
package src;

public class Scroll
    implements GameData
{

    public Scroll(GameCanvas gameCanvas)
    {
        canvas = gameCanvas;
    }

    public void setscroll(String s, int x, int y, int tx, int ty, int width, int height, int step, int mode, int align)
    {
        lines = canvas.wrapText(s, width, 0);
        clipX = (short)x;
        clipY = (short)y;
        textX = (short)tx;
        textY = (short)ty;
        startY = textY;
        clipWidth = (short)width;
        clipHeight = (short)height;
        scrollStep = (byte)step;
        scrollMode = (byte)mode;
        // Counts whole rows above the clip top, floored at 0: a clip top of 100 with text at 160
        // gives -60/14 = -4, which is clamped to 0.
        scrollPos = (byte)((clipY - textY) / 14);
        scrollPos = scrollPos >= 0 ? scrollPos : 0;
        visibleLines = (byte)(clipHeight / 14);
        // Text that fits inside the clip does not scroll and is pinned to the clip top.
        if(scrollMode == 1 && lines.length <= visibleLines)
        {
            scrollMode = 0;
            textY = clipY;
        }
        anchor = align;
    }

    public void close()
    {
        lines = null;
    }

    public void drawscroll()
    {
        if(lines == null)
        {
            return;
        } else
        {
            // The clip is reset to the full 240x320 screen after drawing, and the scroll advances
            // only after the text has been drawn.
            canvas.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            canvas.drawTextLines(lines, textX, textY, anchor, 0, lines.length, 0, canvas.palette);
            canvas.graphics.setClip(0, 0, 240, 320);
            updateScroll();
            return;
        }
    }

    public void drawscroll(int colors[][])
    {
        if(lines == null)
        {
            return;
        } else
        {
            canvas.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            canvas.drawTextLines(lines, textX, textY, anchor, 0, lines.length, 0, colors);
            canvas.graphics.setClip(0, 0, 240, 320);
            updateScroll();
            return;
        }
    }

    private void updateScroll()
    {
        switch(scrollMode)
        {
        case 1:
            // The reset test runs before the step: with clip top 100, step -1 and 5 lines, textY
            // reaching 30 makes scrollPos 5, and the next call returns to startY.
            if(scrollPos > lines.length - 1)
            {
                scrollPos = 0;
                textY = startY;
            } else
            {
                textY += scrollStep;
                scrollPos = (byte)((clipY - textY) / 14);
            }
            break;
        }
    }

    private GameCanvas canvas;
    private String lines[];
    private short clipX;
    private short clipY;
    private short clipWidth;
    private short clipHeight;
    private short textX;
    private short textY;
    private short startY;
    private byte scrollStep;
    private byte scrollMode;
    private byte scrollPos;
    private byte visibleLines;
    private int anchor;
}
