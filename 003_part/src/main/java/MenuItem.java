/*
 * Builds one row of a scrolling menu and draws it. The constructor narrows the choice values to
 * bytes, works out how much width the label may use for the row's layout and screen width, wraps
 * the label to that width and fixes the row height. paint then fills the highlight if the row is
 * highlighted and draws one of two arrangements. Layout 1 puts the wrapped text above the groups
 * of cells and outlines the selected group. Other layouts draw a marker sprite, one row of cells
 * and the text beside them. Every draw call clips to the band held in the static clipY and
 * lineHeight, so the caller sets both before painting rows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem
{
  Image icon;
  short height;
  byte indent;
  byte selected;
  static int clipY = 0;
  static int lineHeight = 0;
  private String[] lines;
  private short availableWidth;
  private TextRenderer font;
  private byte padding;
  private GameScreen screen;
  private MenuView menu;
  private byte layout;
  private byte type;
  private byte[][] choices;

  public MenuItem(byte type, byte layout, int[][] choices, String label, byte selected, GameScreen screen) {
    this.screen = screen;
    this.menu = this.screen.menu;
    this.font = this.screen.font;
    this.type = type;
    this.layout = layout;
    this.selected = selected;
    // The indent is one eighth of the screen height, for example 30 on a screen 240 px tall.
    this.indent = (byte)(this.screen.screenHeight >> 3);
    this.padding = (byte)(this.screen.scrollBarWidth() >> 1);

    // A null choices array means the row has no cells. Otherwise each int is cast to a byte, so
    // values outside -128..127 wrap.
    if (choices != null) {
      this.choices = new byte[choices.length][1];
      for (byte i = 0; i < choices.length; i = (byte)(i + 1)) {
        this.choices[i] = null;
        this.choices[i] = new byte[choices[i].length];
        for (int j = 0; j < choices[i].length; j++) {
          this.choices[i][j] = (byte)choices[i][j];
        }
      }
    }
    if (this.layout == 1) {
      // On screens 170 px or wider the "type + texts[15]" prefix is drawn beside the text, so
      // its width is reserved here.
      if (this.screen.screenWidth >= 170)
        this.availableWidth = (short)(this.screen.screenWidth - this.screen.scrollBarWidth() - this.padding * 2 - this.font.stringWidth(
          new StringBuffer().append(type).append(GameScreen.texts[15]).toString()));
      else
        this.availableWidth = (short)(this.screen.screenWidth - this.screen.scrollBarWidth() * 2);
    }
    else {
      // Reserves room for scroll bars on both sides, padding on both sides, the texts[16] prefix,
      // a margin and the first choice group. That group takes one half-cell per entry plus one
      // more; for example 3 entries with cellWidth 20 take 40 px.
      this.availableWidth = (short)(this.screen.screenWidth - this.screen.scrollBarWidth() * 2 - this.padding * 2 - this.font.stringWidth(
        GameScreen.texts[16]) - (this.choices == null ? 0 : this.choices[0].length + 1) * (this.screen.cellWidth >> 1) - this.screen.margin);
    }

    // On narrow screens the prefix is joined to the label, so it wraps with the text instead of
    // sitting beside it.
    if ((this.screen.screenWidth < 170) && (this.layout == 1)) {
      label = new StringBuffer().append(type).append(GameScreen.texts[15]).append(label).toString();
    }

    String[] parts = Resources.instance.wrapText(label, this.font, this.availableWidth, true);
    this.lines = new String[parts.length];

    for (byte i = 0; i < parts.length; i = (byte)(i + 1)) {
      this.lines[i] = parts[i];
    }

    if (this.layout == 1) {
      // In layout 1 the text lines are stacked above one row of cells, with three margins. For
      // example 2 lines of 12 px, cellHeight 20 and margin 4 give 24 + 20 + 12 = 56.
      this.height = (short)(this.lines.length * this.font.getHeight() + this.screen.cellHeight + this.screen.margin * 3);
    }
    else {
      // Text and cells sit side by side, so the taller of the two sets the height. Without
      // choices, only the text counts.
      this.height = (short)(Math.max(this.choices == null ? 0 : this.screen.cellHeight, this.lines.length * this.font.getHeight()) + this.screen.margin);
    }

    try
    {
      // If loading fails, including running out of memory, icon stays null and paint skips drawing
      // it.
      this.icon = Resources.loadImage("/c3.png");
    } catch (OutOfMemoryError e) {
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Returns the row height so the caller can advance y to the next row. It returns 0 when the row
   * runs past screenHeight, although the row is still drawn, clipped.
   */
  public final short paint(Graphics g, boolean highlighted, short y, short screenHeight)
  {
    // clipBottom is handed to the cell and sprite drawers as the lower edge of the same band.
    short clipBottom = (short)(clipY + lineHeight);
    int pastBottom = 0;

    if (y + this.height > screenHeight) {
      pastBottom = 1;
    }

    if (highlighted) {
      // With alpha effects the highlight is a translucent rectangle. Otherwise it is a solid fill
      // inset by half a margin.
      g.setClip(0, clipY, this.screen.screenWidth, lineHeight);
      if (GameScreen.alphaEffects) {
        this.screen.drawFadeRect(g, 0, y - (this.screen.margin >> 1), this.screen.screenWidth - this.screen.scrollBarWidth(), this.height, 16776960, 80);
      }
      else {
        g.setColor(12, 49, 5);
        g.fillRect(0 + (this.screen.margin >> 1), y - (this.screen.margin >> 1) + (this.screen.margin >> 1), this.screen.screenWidth - this.screen.scrollBarWidth() - this.screen.margin - 1, this.height - this.screen.margin);
      }
    }

    short currentY;
    short cardY;
    short xPos;
    if (this.layout == 1) {
      currentY = y;

      xPos = this.padding;

      if (this.screen.screenWidth >= 170) {
        g.setClip(0, clipY, this.screen.screenWidth, lineHeight);
        this.font.drawString(g, new StringBuffer().append(this.type).append(GameScreen.texts[15]).toString(), xPos, currentY, 20);
        xPos = (short)(xPos + this.font.stringWidth(new StringBuffer().append(this.type).append(GameScreen.texts[15]).toString()));
      }

      for (byte li = 0; li < this.lines.length; li = (byte)(li + 1)) {
        g.setClip(0, clipY, this.screen.screenWidth, lineHeight);
        this.font.drawString(g, this.lines[li], xPos, currentY + li * this.font.getHeight(), 20);
      }

      // The cells start one margin below the last text line.
      cardY = (short)(currentY + this.lines.length * this.font.getHeight() + this.screen.margin);
      // Removes each group's width, (entries + 1) half-cells, from availableWidth. What is left
      // becomes the spacing between groups.
      short spaceForChoices = this.availableWidth;
      for (byte li = 0; li < this.choices.length; li = (byte)(li + 1)) {
        spaceForChoices = (short)(spaceForChoices - (this.choices[li].length + 1) * (this.screen.cellWidth >> 1));
      }
      // remaining width spread evenly between the choice groups (16.16 fixed point)
      short gap = (short)(spaceForChoices * GameScreen.scaleTable[this.choices.length + 1] >> 16);

      for (byte ci = 0; ci < this.choices.length; ci = (byte)(ci + 1)) {
        // When there are more than two groups, the outline is one border thick and its width
        // follows the cells, which are packed 2 px closer. With fewer groups the outline is two
        // borders thick.
        if (this.selected == ci) {
          g.setClip(0, clipY, this.screen.screenWidth, lineHeight);
          g.setColor(16752128);
          byte border = (byte)(this.screen.borderWidth * (this.choices.length > 2 ? 1 : 2));
          g.drawRect(xPos - border, cardY - border, (this.choices[ci].length + 1) * ((this.screen.cellWidth >> 1) - (this.choices.length > 2 ? 2 : 0)) + border * 2 - (this.screen.screenWidth < 170 ? 1 : 0) + (this.choices.length > 2 ? 4 : 0), this.screen.cellHeight + border * 2 - 1);
        }

        // The icon is centred on the first half-cell position of the third group (index 2).
        if (ci == 2)
          try {
            g.setClip(0, clipY, this.screen.screenWidth, lineHeight);
            if (this.icon != null) {
              g.drawImage(this.icon, xPos + (this.screen.cellWidth >> 1) - (this.icon.getWidth() >> 1), cardY + (this.screen.cellHeight >> 1) - (this.icon.getHeight() >> 1), 20);
            }
          }
          catch (Exception e)
          {
          }
        // Cells advance by half a cell width, so neighbouring cells overlap. With more than two
        // groups they advance 2 px less.
        for (byte i = 0; i < this.choices[ci].length; i = (byte)(i + 1)) {
          this.screen.drawCellAt((short)clipY, clipBottom, true, true, xPos, cardY, this.choices[ci][i], g);

          xPos = (short)(xPos + (this.screen.cellWidth >> 1));
          if (this.choices.length > 2) {
            xPos = (short)(xPos - 2);
          }
        }

        g.setClip(0, clipY, this.screen.screenWidth, lineHeight);
        // The next group starts one gap plus one half-cell further on, plus 6 px when there are
        // more than two groups.
        xPos = (short)(xPos + (gap + (this.screen.cellWidth >> 1) + (this.choices.length > 2 ? 6 : 0)));
      }
    }
    else {
      // For type 10 the stored first choice is overwritten on every paint. It is set to 33 when
      // menu.itemState[2][0] is zero and to 34 otherwise.
      if (this.type == 10) {
        this.choices[0][0] = (byte)(this.menu.itemState[2][0] == 0 ? 33 : 34);
      }
      xPos = this.padding;
      short cardTop = y;
      // The marker uses frame 6 when selected is 0 and frame 5 otherwise. It is centred vertically
      // on the cell row using spriteMetrics[3][6].
      this.screen.drawSprite((short)clipY, clipBottom, xPos, (short)(cardTop + (this.screen.cellHeight >> 1) - (this.screen.spriteMetrics[3][6] >> 1)), (byte)(this.selected == 0 ? 6 : 5), this.screen.spriteSheet, this.screen.spriteMetrics, g);

      xPos = (short)(xPos + this.screen.scrollBarWidth());

      if (this.choices != null) {
        for (byte i = 0; i < this.choices[0].length; i = (byte)(i + 1)) {
          this.screen.drawCellAt((short)clipY, clipBottom, true, true, (short)(xPos + i * (this.screen.cellWidth >> 1)), cardTop, this.choices[0][i], g);
        }

        // The text begins after the cells, (entries + 1) half-cells, and one margin. This matches
        // the width the constructor reserved.
        xPos = (short)(xPos + ((this.choices[0].length + 1) * (this.screen.cellWidth >> 1) + this.screen.margin));
      }
      g.setClip(0, clipY, this.screen.screenWidth, lineHeight);

      // A single line is centred vertically against the cell row with the prefix joined on. With
      // several lines the prefix is drawn once and every line is indented by its width.
      if (this.lines.length == 1) {
        cardTop = (short)(cardTop + ((this.screen.cellHeight >> 1) - (this.font.getHeight() >> 1)));
        g.setClip(0, clipY, this.screen.screenWidth, lineHeight);
        this.font.drawString(g, new StringBuffer().append(GameScreen.texts[16]).append(this.lines[0]).toString(), xPos, cardTop, 20);
      }

      if (this.lines.length > 1) {
        g.setClip(0, clipY, this.screen.screenWidth, lineHeight);
        this.font.drawString(g, GameScreen.texts[16], xPos, cardTop, 20);
        short textX = (short)(xPos + this.font.stringWidth(GameScreen.texts[16]));
        for (byte li = 0; li < this.lines.length; li = (byte)(li + 1))
          this.font.drawString(g, this.lines[li], textX, cardTop + this.font.getHeight() * li, 20);
      }
    }
    if (pastBottom != 0) return 0;
    return this.height;
  }

  /**
   * In layout 1 the index names the outlined group. In other layouts only whether it is 0 matters,
   * because that picks the sprite frame.
   */
  public final void setSelected(byte index)
  {
    this.selected = index;
  }
}
