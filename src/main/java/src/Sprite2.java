package src;

import javax.microedition.lcdui.Image;

/**
 * Pairs an image with the key passed to ImageCache.release on unload.
 */
public final class Sprite2 {
    Image image; // 图片
    int frameOffset;
}
