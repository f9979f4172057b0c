/*
 * Loads two logo images for the canvas and resets the frameCount frame counter to zero.
 */
package src;

import javax.microedition.lcdui.Image;

public final class Renderer
{
  GameCanvas game;
  Image[] logoImages;
  byte frameCount;

  public Renderer(GameCanvas canvas)
  {
    this.game = canvas;

    this.logoImages = new Image[2];
    this.logoImages[0] = RandomUtil.loadImage("/ui/logo0.png");

    this.logoImages[1] = RandomUtil.loadImage("/ui/logo1.png");

    this.frameCount = 0;
  }
}
