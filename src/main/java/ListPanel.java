import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A list panel drawn directly on the canvas. It supports scrolling, a
// scrolling label for long items, auto-centering, check boxes, a keypad text
// box and a form-style label drawn between two sprite frames.

class ListPanel {
  // List types
  static final int EXCLUSIVE = 0;
  /**
   * Type codes go in the type field; only TEXTBOX, MULTIPLE, IMPLICIT and FORMSTYLE get their own
   * branches, and FORMSTYLE also needs marker set before computeSize or paint.
   */
  static final int MULTIPLE = 1;
  static final int IMPLICIT = 2;
  static final int TEXTBOX = 3;
  static final int FORMSTYLE = 5;
  // Flags
  static final int LEFT = 1;
  static final int CENTER = 2;
  static final int AUTO_SCROLL = 4;
  static final int AUTO_LEFTRIGHT = 8;
  static final int AUTO_UPDOWN = 16;
  static final int SOFTKEYS = 32;
  static final int LABEL_OUTLINE = 64;
  static final int FILL_BG = 128;
  static final int BORDER = 256;
  static final int ROUNDRECT = 512;

  String[] items;
  String title;
  int count;
  int scroll;
  int selected;
  int x;
  int y;
  int width;
  int height;
  int flags;
  boolean[] checked;
  int type;
  int fillColor;
  int textColor;
  int borderColor;
  int highlightColor;
  boolean upperCase; // for keypad text input
  byte tapIndex;
  int lastKey;
  long prevKeyTime;
  long blinkStart;
  Sprite marker;
  Font font;
  CommandListener listener; // receives OK/BACK commands from key presses
  Image background;
  long lastKeyTime;
  int visibleRows;
  // Key-to-letters mapping for text box input, indexed by digit
  String[] keyLetters;

  /**
   * The type is stored before setCapacity because setCapacity only creates the checked array for
   * MULTIPLE lists.
   */
  ListPanel(int type, int capacity, String title, int flags, Font font,
      int fillColor, int textColor, int borderColor, int highlightColor) {
    this.type = type;
    setCapacity(capacity);
    this.title = title;
    this.flags = flags;
    this.font = font;
    this.fillColor = fillColor;
    this.textColor = textColor;
    this.borderColor = borderColor;
    this.highlightColor = highlightColor;
  }

  /**
   * Items past capacity are dropped without notice, so setCapacity must be called with room for
   * every row.
   */
  void addItem(String s) {
    if (count == items.length)
      return;
    items[count] = s;
    count++;
  }

  /**
   * Must run after all items are added and, for FORMSTYLE, after marker is set, since the frame
   * size feeds the result.
   */
  void computeSize() {
    width = 0;
    height = font.getHeight() + 2;
    // Each row takes the font height plus 2; the trailing 2 is taken off once, e.g. font 12 with 3
    // items gives 14*3-2 = 40, then 42 with the two border pixels.
    height = height * count - 2; // no spacing after the last row
    height++;
    height++;
    // Round rectangles take 2 more pixels a row, and paint spaces the title row the same way.
    if ((flags & ROUNDRECT) != 0)
      height += 2 * (title.length() > 0 ? count + 1 : count);
    if (title.length() > 0) {
      height += font.getHeight() + 4;
      width = font.stringWidth(title);
    }
    for (int i = 0; i < count; i++)
      if (font.stringWidth(items[i]) > width)
        width = font.stringWidth(items[i]);
    // Until paint computes the real row count, every row counts as shown, which keeps key handling
    // before the first paint inside the list.
    visibleRows = count; // recomputed in paint()
    switch (type) {
    // MULTIPLE falls through into default on purpose, so it gets 14 for the check box plus the
    // shared margin of 8.
    case MULTIPLE:
      width += 14;
    default:
      width += 8; // margin
      break;
    case FORMSTYLE:
      height = font.getHeight();
      // The label row is at least as tall as one sprite frame, and the width leaves room for a
      // frame on each side.
      height = (marker.mapY > height) ? marker.mapY : height;
      width += (marker.mapX << 1) + 10; // margin
      break;
    }
  }

  void dispose() {
    // Release all references.
    Game.clearArray(items, 0);
    Game.clearArray(keyLetters, 0);
    keyLetters = null;
    items = null;
    checked = null;
    title = null;
    background = null;
    marker = null;
    listener = null;
    font = null;
  }

  /**
   * The listener must also be a Displayable, because it is passed to itself as the command source.
   */
  void keyPressed(int code) {
    if (type == TEXTBOX) {
      switch (code) {
      case 1:
        listener.commandAction(new Command("", Command.OK, 1),
            (Displayable) listener);
        break;
      case 2:
        // Code 2 in a text box deletes the last character and does nothing on an empty string.
        if (items[0].length() > 0)
          items[0] = items[0].substring(0, items[0].length() - 1);
        break;
      default:
        items[0] = applyKey(items[0], code);
        break;
      }
      return;
    }
    // Non-text box.
    switch (code) {
    case 1:
    case 7:
    case 53:
      // select
      if (type == MULTIPLE)
        checked[selected] = !checked[selected];
      listener.commandAction(new Command("", Command.OK, 1),
          (Displayable) listener);
      break;
    case 2:
      // back
      listener.commandAction(new Command("", Command.BACK, 1),
          (Displayable) listener);
      break;
    case 3:
    case 5:
    case 50:
    case 52:
      // Previous item. Always reset the timer, whether scrolling happens or not.
      selected--;
      if (selected < 0) {
        // IMPLICIT lists stop at the top; other types wrap to the last item and scroll so that it
        // shows at the bottom.
        if (type == IMPLICIT)
          selected = 0;
        else {
          selected = count - 1;
          scroll = count - visibleRows;
        }
      }
      lastKeyTime = MainCanvas.lastTick;
      if (scroll > selected || type == IMPLICIT)
        scroll = selected; // scroll up
      break;
    case 4:
    case 6:
    case 54:
    case 56:
      // Next item
      selected++;
      // IMPLICIT lists scroll with the selection and never move past the last full page, so the
      // selected row stays at the top.
      if (type == IMPLICIT) {
        if (selected > count - visibleRows)
          selected = count - visibleRows;
        scroll = selected;
      } else if (selected >= count) {
        scroll = selected = 0;
      }
      lastKeyTime = MainCanvas.lastTick;
      // The count check keeps an empty list from scrolling.
      if (scroll <= selected - visibleRows && count != 0)
        scroll = selected - visibleRows + 1; // scroll down
      break;
    default:
      break;
    }
  }

  // Draws the panel on a 132x176 screen.
  void paint(Graphics g) {
    g.setFont(font);
    if (type == FORMSTYLE) {
      // x,y is the top-left corner; the label is centered between two frames
      marker.setFrame(1);
      marker.setPosition(x, y);
      marker.draw(g);
      int labelX = x + width / 2;
      int labelY = y + ((marker.mapY - font.getHeight()) / 2);
      // Drawing the text in black at four diagonal offsets before the real color gives it a
      // one-pixel outline.
      if ((flags & LABEL_OUTLINE) != 0) {
        g.setColor(0);
        g.drawString(items[selected], labelX - 1, labelY + 1, Graphics.HCENTER
            | Graphics.TOP);
        g.drawString(items[selected], labelX + 1, labelY - 1, Graphics.HCENTER
            | Graphics.TOP);
        g.drawString(items[selected], labelX - 1, labelY - 1, Graphics.HCENTER
            | Graphics.TOP);
        g.drawString(items[selected], labelX + 1, labelY + 1, Graphics.HCENTER
            | Graphics.TOP);
      }
      g.setColor(textColor);
      g.drawString(items[selected], labelX, labelY, Graphics.HCENTER
          | Graphics.TOP);
      marker.setFrame(0);
      // second frame at the right edge of the panel
      marker.setPosition(x + width - marker.mapX, y);
      marker.draw(g);
      return;
    }
    // Start the timer for the scrolling label animation.
    if (lastKeyTime == 0)
      lastKeyTime = MainCanvas.lastTick;
    if ((flags & AUTO_LEFTRIGHT) != 0)
      x = (132 - width) >> 1; // auto horizontal centering
    if ((flags & AUTO_UPDOWN) != 0)
      y = (176 - height) >> 1; // vertical centering
    // A background image is clipped to the panel rectangle and the caller's clip is restored
    // afterwards.
    if ((flags & FILL_BG) != 0) {
      if (background != null) {
        int clipX, clipY, clipW, clipH;
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
        g.setClip(x, y, width, height);
        g.drawImage(background, x, y, 0);
        g.setClip(clipX, clipY, clipW, clipH);
      } else {
        g.setColor(fillColor);
        g.fillRect(x, y, width, height);
      }
    }
    // Height available inside the border; reused below as a row position
    // and as the text alignment offset.
    int offset = height - 1 - 1;
    int rowHeight = font.getHeight() + 2;
    if ((flags & ROUNDRECT) != 0)
      rowHeight += 2;
    int offsetX = x + 4;
    int offsetY = y + 1; // top border
    // Draw panel title
    if (title.length() > 0) {
      int labelX = x + ((width - font.stringWidth(title)) >> 1);
      if ((flags & LABEL_OUTLINE) != 0) {
        g.setColor(0);
        g.drawString(title, labelX - 1, offsetY + 1, Graphics.TOP
            | Graphics.LEFT);
        g.drawString(title, labelX + 1, offsetY - 1, Graphics.TOP
            | Graphics.LEFT);
        g.drawString(title, labelX - 1, offsetY - 1, Graphics.TOP
            | Graphics.LEFT);
        g.drawString(title, labelX + 1, offsetY + 1, Graphics.TOP
            | Graphics.LEFT);
      }
      g.setColor(textColor);
      g.drawString(title, labelX, offsetY, Graphics.TOP | Graphics.LEFT);
      offsetY += rowHeight; // title row spacing
      g.setColor(borderColor);
      g.drawLine(x + 5, offsetY, x + width - 6, offsetY);
      offsetY += 2;
      offset -= rowHeight + 2;
    }
    // Rows that fit in the remaining height, at most the remaining items.
    visibleRows = (offset + 2) / rowHeight;
    if (visibleRows > count - scroll)
      visibleRows = count - scroll;
    // Center the rows vertically in the remaining space.
    int slack = offset - visibleRows * rowHeight;
    int rowY;
    int barY = rowY = offsetY + (slack >> 1);
    int barHeight = offset - slack;
    // When not all rows fit, 3 pixels on the right are kept for the scroll bar.
    int barNeeded = (visibleRows < count) ? 3 : 0;
    if ((flags & ROUNDRECT) != 0) {
      offset = rowY;
      for (int i = 0; i < visibleRows; i++) {
        g.setColor(0); // shadow
        g.fillRoundRect(x + 3, offset + 3, width - 3 - barNeeded,
            rowHeight - 2 - 2, 5, 5);
        g.setColor(((scroll + i) == selected) ? highlightColor : fillColor);
        g.fillRoundRect(x + 1, offset + 1, width - 3 - barNeeded,
            rowHeight - 2 - 2, 5, 5);
        offset += rowHeight;
      }
    }
    if ((type == EXCLUSIVE || type == MULTIPLE) && count != 0
        && (flags & ROUNDRECT) == 0) {
      // Full-width cursor bar
      g.setColor(highlightColor);
      // The bar spans the full 132-pixel screen width, not just the panel.
      g.fillRect(0, (rowY + (selected - scroll) * rowHeight) - 2, 132,
          rowHeight - 2 + 2);
    }
    if (type == MULTIPLE) {
      offset = rowY + ((rowHeight - 9) >> 1);
      for (int i = 0; i < visibleRows; i++) {
        g.setColor(0x00ffffff);
        g.drawRect(offsetX, offset, 8, 8);
        g.setColor(0);
        g.drawRect(offsetX - 1, offset - 1, 10, 10);
        if (checked[scroll + i])
          g.fillRect(offsetX + 2, offset + 2, 5, 5);
        offset += rowHeight;
      }
      offsetX += 14;
    }
    int clipX, clipY, clipW, clipH;
    clipX = g.getClipX();
    clipY = g.getClipY();
    clipW = g.getClipWidth();
    clipH = g.getClipHeight();
    int availW = width - (offsetX - x) - 1 - 2 - barNeeded;
    // Clipping keeps long items and the sliding label inside the text area.
    g.setClip(offsetX - 1, rowY - 1, availW + 2, visibleRows * rowHeight + 2);
    int lastpixels = 0;
    for (int i = 0; i < visibleRows; i++) {
      int animDelta = 0;
      lastpixels = font.stringWidth(items[scroll + i]);
      if ((scroll + i) == selected && (type == EXCLUSIVE || type == MULTIPLE)) {
        // Slide a too long selected item back and forth after 2 seconds.
        int range = lastpixels - availW;
        if (range > 0) {
          // The time after the first 2 seconds is counted in 100 ms steps; even passes through the
          // range move one way and odd passes move back, e.g. range 10 and step 13 gives 10-3 = 7.
          int temp = (int) (MainCanvas.lastTick - lastKeyTime - 2000) / 100;
          if (temp > 0) {
            animDelta = ((temp / range) & 1) == 0 ? temp % range
                : range - (temp % range);
            if ((flags & AUTO_SCROLL) != 0)
              animDelta = -animDelta;
          } else
            animDelta = 0;
        }
      }
      // Without LEFT the text is right aligned; CENTER halves that offset to center it.
      offset = (flags & LEFT) != 0 ? 0 : availW - lastpixels;
      if ((flags & CENTER) != 0)
        offset >>= 1;
      int drawX = offsetX - animDelta + offset;
      if ((flags & LABEL_OUTLINE) != 0) {
        g.setColor(0);
        g.drawString(items[scroll + i], drawX - 1, rowY + 1, Graphics.TOP
            | Graphics.LEFT);
        g.drawString(items[scroll + i], drawX + 1, rowY - 1, Graphics.TOP
            | Graphics.LEFT);
        g.drawString(items[scroll + i], drawX - 1, rowY - 1, Graphics.TOP
            | Graphics.LEFT);
        g.drawString(items[scroll + i], drawX + 1, rowY + 1, Graphics.TOP
            | Graphics.LEFT);
      }
      g.setColor(textColor);
      g.drawString(items[scroll + i], drawX, rowY, Graphics.TOP
          | Graphics.LEFT);
      rowY += rowHeight;
    }
    g.setClip(clipX, clipY, clipW, clipH);
    // Blinking text caret
    if ((type == TEXTBOX)
        && (((MainCanvas.lastTick - blinkStart) / 500) & 1) == 0) {
      g.setColor(highlightColor);
      // The caret uses the last drawn row's width and offset, so it sits right after the text
      // box's content.
      g.drawLine(offsetX + lastpixels + offset - 1, rowY - rowHeight + 1,
          offsetX + lastpixels + offset - 1, rowY - 2);
    }
    // Scrollbar
    if (visibleRows < count) {
      g.setColor(0xc0c0f0);
      g.fillRect(x + width - 3 - 1, barY, 3, barHeight);
      // The thumb size and position scale with the part of the list shown, e.g. 3 of 12 rows on a
      // 42-pixel bar gives a 10-pixel thumb.
      int thumbHeight = barHeight * visibleRows / count;
      g.setColor(0x606060);
      g.fillRect(x + width - 3 - 1, barY + (barHeight * scroll) / count, 3,
          thumbHeight);
    }
    if ((flags & BORDER) != 0) {
      g.setColor(borderColor);
      g.drawRect(x, y, width - 1, height - 1);
    }
    if ((flags & SOFTKEYS) != 0) {
      String s1 = "select", s2 = "back";
      int nativeH, nativeW;
      nativeW = font.stringWidth(s1) + 4;
      nativeH = font.getHeight();
      g.setColor(0x00ffffff);
      g.fillRect(0, 176 - nativeH, nativeW, nativeH);
      g.fillRect(132 - nativeW, 176 - nativeH, nativeW, nativeH);
      g.setColor(0);
      g.drawString(s1, 2, 176 - nativeH, 0);
      g.drawString(s2, 132 - nativeW
          + ((nativeW - font.stringWidth(s2)) >> 1), 176 - nativeH, 0);
      g.drawRect(0, 176 - nativeH, nativeW - 1, nativeH - 1);
      g.drawRect(132 - nativeW, 176 - nativeH, nativeW - 1, nativeH - 1);
    }
  }

  /**
   * Any previous items are dropped; MULTIPLE lists also lose their checked states.
   */
  void setCapacity(int rows) {
    Game.clearArray(items, 0);
    items = new String[rows];
    if (type == MULTIPLE)
      checked = new boolean[rows];
  }

  // Multi-tap keypad input: '#' toggles case, digits cycle through their
  // letters when pressed again within one second.
  String applyKey(String x, int key) {
    long timeDelta = MainCanvas.lastTick - prevKeyTime;
    prevKeyTime = MainCanvas.lastTick;
    if (key == '#') {
      upperCase = upperCase ? false : true;
      // '#' within one second of the previous key also changes the case of the last typed letter.
      if (x.length() > 0 && timeDelta < 1000) {
        x = x.substring(0, x.length() - 1)
            + (upperCase ? Character.toUpperCase(x.charAt(x.length() - 1))
                : Character.toLowerCase(x.charAt(x.length() - 1)));
      }
      lastKey = key;
    } else {
      String group = null;
      if (key >= '0' && key <= '9') {
        // keyLetters must hold a non-empty string for every digit pressed, or the charAt calls
        // below fail.
        group = keyLetters[key - '0'];
        if (upperCase)
          group = group.toUpperCase();
        // Input is limited to 15 characters
        if (x.length() != 0 && lastKey == key) {
          if (timeDelta >= 1000) {
            // Begin a new tap cycle
            tapIndex = 0;
            // The 15-character limit applies only to new letters; cycling replaces a letter and
            // keeps the length.
            if (x.length() < 15)
              x += group.charAt(0);
          } else {
            // Repeated tap: replace the last letter with the next one
            tapIndex++;
            if (tapIndex >= group.length())
              tapIndex = 0;
            x = x.substring(0, x.length() - 1) + group.charAt(tapIndex);
          }
        } else {
          // Begin a new tap cycle
          lastKey = key;
          tapIndex = 0;
          if (x.length() < 15)
            x += group.charAt(0);
        }
      }
    }
    return x;
  }
}
