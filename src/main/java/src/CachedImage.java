/*
 * Pairs an image with the index ImageCache.release uses to free it.
 */
package src;

import javax.microedition.lcdui.Image;

public final class CachedImage {
    Image image; // 图片
    int cacheIndex;
}
