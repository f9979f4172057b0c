/*
 * Loads two logo images for the canvas and resets the offset to zero.
 */
package src;

import javax.microedition.lcdui.Image;

public final class Renderer
{
  GameCanvas im;
  Image[] cardImgs;
  byte uiTopOffset;

  public Renderer(GameCanvas canvas)
  {
    this.im = canvas;

    this.cardImgs = new Image[2];
    this.cardImgs[0] = RandomUtil.loadImage("/ui/logo0.png");

    this.cardImgs[1] = RandomUtil.loadImage("/ui/logo1.png");

    this.uiTopOffset = 0;
  }
}
