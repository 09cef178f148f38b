/*
 * Holds one on-screen object: frames and per-frame draw offsets taken from a SpriteData, a
 * position, a collision box set by setBounds, and either a plain frame cycle or a frame sequence.
 * Collision tests against another sprite or a tile layer use that box shifted by the position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Sprite {
    int x;
    int y;
    int width;
    int height;
    Image[] frames;
    short[] offsetX;
    short[] offsetY;
    /**
     * At least 1, so nextFrame stays on frame 0 when there are no frames.
     */
    int frameCount;
    int frameIndex;
    int[] sequence;
    int sequencePos;
    boolean animated;
    int mapX;
    int mapY;
    int boundX;
    int boundY;
    int tileCol;
    /**
     * Column and row of the solid tile found by the last successful collidesWithMap.
     */
    int tileRow;

    Sprite(SpriteData data, int mapX, int mapY) throws NullPointerException, IllegalArgumentException {
        frames = data.images;
        offsetX = data.xOffsets;
        offsetY = data.yOffsets;
        this.mapX = mapX;
        this.mapY = mapY;
        frameCount = frames.length;
        if (frameCount == 0) {
            frameCount = 1;
        }
    }

    final boolean collidesWith(Sprite other, boolean pixelCheck) {
        // Both boxes are the position plus the bound offset, extended by the width and height from
        // setBounds.
        int otherLeft = other.x + other.boundX;
        int otherTop = other.y + other.boundY;
        int otherRight = otherLeft + other.width;
        int otherBottom = otherTop + other.height;
        int left = x + boundX;
        int top = y + boundY;
        int right = left + width;
        int bottom = top + height;
        return Game.rectsOverlap(otherLeft, otherTop, otherRight, otherBottom, left, top, right, bottom);
    }

    final boolean collidesWithMap(TileLayer layer, boolean flag) {
        int left = layer.originX;
        int top = layer.originY;
        int right = left + layer.pixelWidth;
        int bottom = top + layer.pixelHeight;
        int tileW = layer.tileWidth;
        int tileH = layer.tileHeight;
        int objLeft = x + boundX;
        int objTop = y + boundY;
        int objRight = objLeft + width;
        int objBottom = objTop + height;
        if (!Game.rectsOverlap(left, top, right, bottom, objLeft, objTop, objRight, objBottom)) {
            return false;
        }
        // Tile indices are computed from coordinates relative to the layer origin divided by the
        // tile size; ranges reaching past the layer edge are clamped to the first or last row or
        // column.
        int startCol = objLeft > left ? (objLeft - left) / tileW : 0;
        int startRow = objTop > top ? (objTop - top) / tileH : 0;
        // Example: origin 0, tile width 16 and a box from 20 to 40 give columns 1 to 2; a right
        // edge at or past the layer's right edge uses the last column.
        int endCol = objRight >= right ? layer.columns - 1 : (objRight - left) / tileW;
        int endRow = objBottom >= bottom ? layer.rows - 1 : (objBottom - top) / tileH;
        byte[] cells = layer.cells;
        // Cells are scanned row by row, and the first non-zero cell wins and is stored in tileCol
        // and tileRow.
        for (int row = startRow; row <= endRow; row++) {
            int base = row * layer.columns;
            for (int col = startCol; col <= endCol; col++) {
                if (cells[base + col] != 0) {
                    tileCol = col;
                    tileRow = row;
                    return true;
                }
            }
        }
        return false;
    }

    final void setBounds(int left, int top, int width, int height) {
        boundX = left;
        boundY = top;
        this.width = width;
        this.height = height;
    }

    void release() {
        sequence = null;
        offsetY = null;
        offsetX = null;
        frames = null;
    }

    final int getSequenceLength() {
        return sequence.length;
    }

    final void nextFrame() {
        // With a sequence, the position wraps to 0 after the last entry and the frame comes from
        // the sequence; otherwise frames cycle from 0 to frameCount - 1.
        if (animated) {
            sequencePos++;
            if (sequencePos >= sequence.length) {
                sequencePos = 0;
            }
            frameIndex = sequence[sequencePos];
        } else {
            frameIndex++;
            if (frameIndex >= frameCount) {
                frameIndex = 0;
            }
        }
    }

    void draw(Graphics g) {
        // Each frame is drawn at the position plus that frame's own offset.
        g.drawImage(frames[frameIndex], x + offsetX[frameIndex], y + offsetY[frameIndex], Graphics.LEFT | Graphics.TOP);
    }

    final void setFrame(int frame) throws IndexOutOfBoundsException {
        // With a sequence this only moves the position; frameIndex keeps its value until
        // nextFrame, which advances first, so for a sequence of four or more setFrame(2) then
        // nextFrame shows sequence[3].
        if (animated) {
            sequencePos = frame;
        } else {
            frameIndex = frame;
        }
    }

    final void setSequence(int[] sequence) {
        this.sequence = sequence;
        animated = true;
        sequencePos = 0;
        // A null sequence falls back to plain cycling from frame 0; an empty array throws when its
        // first entry is read.
        if (sequence == null) {
            animated = false;
            frameIndex = 0;
        } else {
            frameIndex = this.sequence[sequencePos];
        }
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    final void ignore(int value) {
        // No-op
    }
}
