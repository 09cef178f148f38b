import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A grid of tiles taken from a shared tile set. Each tile can be drawn with
// its own offset from the cell's top-left corner.
public class TileLayer {
  Image[] tiles;
  // x,y is used as the left-top (origin) of the tile layer
  int originX;
  int originY;
  // Width and height measuring count of tiles in each row/col
  int columns;
  int rows;
  // Size of the entire layer in pixels
  int pixelWidth;
  int pixelHeight;
  int tileWidth;
  int tileHeight;
  // Drawing offsets per tile
  short[] offsetX;
  short[] offsetY;
  /**
   * Cells hold signed bytes, so only values 1 to 127 map to tiles here.
   */
  byte[] cells;// 0 means an empty cell, otherwise tile index + 1

  /**
   * The tile set's image and offset arrays are shared with data, not copied, and are indexed by
   * tile number.
   */
  public TileLayer(int cols, int rows, SpriteData data, int wt, int ht) {
    tiles = data.images;
    offsetX = data.xOffsets;
    offsetY = data.yOffsets;
    this.columns = cols;
    this.rows = rows;
    this.cells = new byte[columns * rows];
    tileWidth = wt;
    tileHeight = ht;
    pixelWidth = tileWidth * columns;
    pixelHeight = tileHeight * rows;
  }

  public void dispose() {
    cells = null;
    offsetY = null;
    offsetX = null;
    tiles = null;
  }

  public void paint(Graphics g) {
    // Visible 132x160 area in layer coordinates
    int sx = -g.getTranslateX() - originX;
    int sy = -g.getTranslateY() - originY;
    int endX = sx + 132;
    int endY = sy + 160;
    // Range of visible columns and rows
    int firstCol = (sx > 0) ? (sx / tileWidth) : 0;
    int row = (sy > 0) ? (sy / tileHeight) : 0;
    int lastCol = (endX > pixelWidth) ? columns - 1 : (endX - 1) / tileWidth;
    int lastRow = (endY > pixelHeight) ? rows - 1 : (endY - 1) / tileHeight;
    int rowStart = row * columns;
    int startX = firstCol * tileWidth + originX;
    int y = row * tileHeight + originY;
    for (; row <= lastRow; row++) {
      int x = startX;
      for (int col = firstCol; col <= lastCol; col++) {
        int tile;
        if ((tile = cells[rowStart + col]) != 0) {
          tile--;
          // Each offset moves the image from the cell's top-left corner.
          g.drawImage(tiles[tile], x + offsetX[tile], y + offsetY[tile], Graphics.TOP | Graphics.LEFT);
        }
        x += tileWidth;
      }
      rowStart += columns;
      y += tileHeight;
    }
  }
}
