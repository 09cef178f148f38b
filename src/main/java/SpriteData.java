/*
 * Holds one sprite set's size, frame images and per-frame draw offsets as built by readSprites;
 * release drops them.
 */
import javax.microedition.lcdui.Image;

class SpriteData {
    int width;
    int height;
    Image[] images;
    short[] xOffsets;
    short[] yOffsets;

    void release() {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        images = null;
        yOffsets = null;
        xOffsets = null;
    }
}
