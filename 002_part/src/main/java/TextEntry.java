/*
 * Builds one menu entry. Its text is wrapped once in the constructor to a width derived from the
 * screen size and the layout mode, and its height is fixed at that point. paint draws the entry at
 * a given y inside the static clip band set by clipTop and clipHeight, which the caller must set
 * before painting. Layout mode 1 draws a label and the wrapped lines above rows of cells, with a
 * frame around the selected row. Any other mode draws a sprite, one row of cells and prefixed text
 * side by side on a single line. paint returns the entry's height, or 0 when the entry would run
 * past the given bottom.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One menu entry made up of wrapped text and optional rows of cells.
 */
public final class TextEntry {
   private TextRenderer font;
   private GameScreen canvas;
   short height;
   Image icon;
   private byte padding;
   byte listInset;
   private MenuScreen owner;
   private byte[][] values;
   private byte kind;
   byte selectedIndex;
   private String[] lines;
   /**
    * Static clip band shared by every entry; paint resets the graphics clip to it before each
    * drawn part.
    */
   static int clipHeight = 0;
   static int clipTop = 0;
   private byte layoutMode;
   private short maxWidth;

   public TextEntry(byte kind, byte layoutMode, int[][] cells, String text, byte selectedIndex, GameScreen canvas) {
      this.canvas = canvas;
      this.owner = canvas.currentScreen;
      this.font = canvas.font;
      this.kind = kind;
      this.layoutMode = layoutMode;
      this.selectedIndex = selectedIndex;
      // For example, a screen 320 pixels high gives a list inset of 40.
      this.listInset = (byte)(canvas.screenHeight >> 3);
      // Padding is half of the canvas offset and is used as the left margin of the entry.
      this.padding = (byte)(canvas.getOffsetX() >> 1);
      if (cells != null) {
         // Each row is replaced right away with an array sized to that row; values are cast to
         // byte, so anything above 127 wraps.
         this.values = new byte[cells.length][1];

         for(byte row = 0; row < cells.length; ++row) {
            this.values[row] = null;
            this.values[row] = new byte[cells[row].length];

            for(int col = 0; col < cells[row].length; ++col) {
               this.values[row][col] = (byte)cells[row][col];
            }
         }
      }

      short wrapWidth;
      if (this.layoutMode == 1) {
         if (canvas.screenWidth >= 170) {
            wrapWidth = (short)(canvas.screenWidth - canvas.getOffsetX() - this.padding * 2 - canvas.font.stringWidth(this.kind + GameScreen.strings[15]));
         } else {
            wrapWidth = (short)(canvas.screenWidth - canvas.getOffsetX() * 2);
         }
      } else {
         // The width left for text subtracts both offsets, twice the padding, the text prefix
         // width, half a base size for each cell plus one, and a border. This reads values[0], so
         // the first row sets the spacing.
         wrapWidth = (short)(canvas.screenWidth - canvas.getOffsetX() * 2 - this.padding * 2 - canvas.font.stringWidth(GameScreen.strings[16]) - (this.values == null ? 0 : this.values[0].length + 1) * (canvas.baseSize >> 1) - canvas.borderWidth);
      }

      this.maxWidth = wrapWidth;
      // narrow screens put the label in front of the wrapped text
      if (canvas.screenWidth < 170 && this.layoutMode == 1) {
         text = this.kind + GameScreen.strings[15] + text;
      }

      String[] wrapped = Assets.textWrapper.wrapText(text, canvas.font, wrapWidth, true);
      this.lines = new String[wrapped.length];

      for(byte line = 0; line < wrapped.length; ++line) {
         this.lines[line] = wrapped[line];
      }

      if (this.layoutMode == 1) {
         // For example, 2 lines of 12 pixels, a cellHeight of 20 and a border of 2 give 24 + 20 +
         // 6 = 50.
         this.height = (short)(this.lines.length * canvas.font.getLineHeight() + canvas.cellHeight + canvas.borderWidth * 3);
      } else {
         // The row is as tall as the taller of the cell strip and the text, plus one border.
         int contentHeight = Math.max(this.values == null ? 0 : canvas.cellHeight, this.lines.length * canvas.font.getLineHeight());
         this.height = (short)(contentHeight + canvas.borderWidth);
      }

      try {
         // The icon is optional; a load failure or low memory leaves it null, and paint then skips
         // it.
         this.icon = Assets.loadImage("/c3.png");
      } catch (OutOfMemoryError e) {
      } catch (Exception e) {
      }

   }

   /**
    * Mode 1 reads values.length, so entries in that mode are built with cells.
    */
   public final short paint(Graphics g, boolean highlighted, short y, short bottom) {
      short clipBottom = (short)(clipTop + clipHeight);
      boolean overflows = false;
      if (y + this.height > bottom) {
         overflows = true;
      }

      if (highlighted) {
         g.setClip(0, clipTop, this.canvas.screenWidth, clipHeight);
         // GameScreen.running picks between a translucent highlight and a solid dark fill inset by
         // half a border.
         if (GameScreen.running) {
            this.canvas.drawFadedRect(g, 0, y - (this.canvas.borderWidth >> 1), this.canvas.screenWidth - this.canvas.getOffsetX(), this.height, 16776960, 80);
         } else {
            g.setColor(12, 49, 5);
            g.fillRect(0 + (this.canvas.borderWidth >> 1), y - (this.canvas.borderWidth >> 1) + (this.canvas.borderWidth >> 1), this.canvas.screenWidth - this.canvas.getOffsetX() - this.canvas.borderWidth - 1, this.height - this.canvas.borderWidth);
         }
      }

      if (this.layoutMode == 1) {
         short x = this.padding;
         if (this.canvas.screenWidth >= 170) {
            g.setClip(0, clipTop, this.canvas.screenWidth, clipHeight);
            this.font.drawString(g, this.kind + GameScreen.strings[15], x, y, 20);
            x += this.font.stringWidth(this.kind + GameScreen.strings[15]);
         }

         for(byte line = 0; line < this.lines.length; ++line) {
            g.setClip(0, clipTop, this.canvas.screenWidth, clipHeight);
            this.font.drawString(g, this.lines[line], x, y + line * this.font.getLineHeight(), 20);
         }

         short cellY = (short)(y + this.lines.length * this.font.getLineHeight() + this.canvas.borderWidth);
         // width left over after all cell groups, spread between them
         short freeWidth = this.maxWidth;

         for(byte row = 0; row < this.values.length; ++row) {
            freeWidth -= (short)((this.values[row].length + 1) * (this.canvas.baseSize >> 1));
         }

         // This is a 16.16 fixed-point product: the table entry for row count plus one scales the
         // leftover width, and the shift by 16 drops the fraction.
         short gap = (short)(freeWidth * GameScreen.fixedPointScale[this.values.length + 1] >> 16);

         for(byte row = 0; row < this.values.length; ++row) {
            if (this.selectedIndex == row) {
               g.setClip(0, clipTop, this.canvas.screenWidth, clipHeight);
               g.setColor(16752128);
               // With more than two rows the frame is thinner, and the cells sit 2 pixels closer
               // together, matching the x step below.
               byte frame = (byte)(this.canvas.buttonPadding * (this.values.length > 2 ? 1 : 2));
               g.drawRect(x - frame, cellY - frame, (this.values[row].length + 1) * ((this.canvas.baseSize >> 1) - (this.values.length > 2 ? 2 : 0)) + frame * 2 - (this.canvas.screenWidth < 170 ? 1 : 0) + (this.values.length > 2 ? 4 : 0), this.canvas.cellHeight + frame * 2 - 1);
            }

            // The third row gets the optional icon centred on its first cell, drawn under the
            // cells.
            if (row == 2) {
               try {
                  g.setClip(0, clipTop, this.canvas.screenWidth, clipHeight);
                  if (this.icon != null) {
                     g.drawImage(this.icon, x + (this.canvas.baseSize >> 1) - (this.icon.getWidth() >> 1), cellY + (this.canvas.cellHeight >> 1) - (this.icon.getHeight() >> 1), 20);
                  }
               } catch (Exception ignored) {
               }
            }

            for(byte col = 0; col < this.values[row].length; ++col) {
               this.canvas.drawCellAt((short)clipTop, clipBottom, true, true, x, cellY, this.values[row][col], g);
               x += (short)(this.canvas.baseSize >> 1);
               if (this.values.length > 2) {
                  x -= 2;
               }
            }

            g.setClip(0, clipTop, this.canvas.screenWidth, clipHeight);
            // Moves x past the spacing gap plus one more half base size, with 6 extra pixels when
            // there are more than two rows.
            x += (short)(gap + (this.canvas.baseSize >> 1) + (this.values.length > 2 ? 6 : 0));
         }
      } else {
         // For kind 10, the first cell is rewritten on each paint from the owner's item state: 33
         // when it is zero, otherwise 34.
         if (this.kind == 10) {
            this.values[0][0] = (byte)(this.owner.itemStates[2][0] == 0 ? 33 : 34);
         }

         short iconX = this.padding;
         short rowY = y;
         // The sprite frame is 6 when selectedIndex is 0 and 5 otherwise, and it is centred
         // vertically on the cell row.
         this.canvas.drawSprite((short)clipTop, clipBottom, iconX, (short)(rowY + (this.canvas.cellHeight >> 1) - (this.canvas.metrics[3][6] >> 1)), (byte)(this.selectedIndex == 0 ? 6 : 5), this.canvas.spriteSheet, this.canvas.metrics, g);
         short textX = (short)(iconX + this.canvas.getOffsetX());
         if (this.values != null) {
            for(byte col = 0; col < this.values[0].length; ++col) {
               this.canvas.drawCellAt((short)clipTop, clipBottom, true, true, (short)(textX + col * (this.canvas.baseSize >> 1)), rowY, this.values[0][col], g);
            }

            textX = (short)(textX + (this.values[0].length + 1) * (this.canvas.baseSize >> 1) + this.canvas.borderWidth);
         }

         g.setClip(0, clipTop, this.canvas.screenWidth, clipHeight);
         if (this.lines.length == 1) {
            // A single line is centred on the cell row; for example, a cellHeight of 20 and a line
            // height of 12 move it down 4 pixels.
            rowY += (short)((this.canvas.cellHeight >> 1) - (this.font.getLineHeight() >> 1));
            g.setClip(0, clipTop, this.canvas.screenWidth, clipHeight);
            this.font.drawString(g, GameScreen.strings[16] + this.lines[0], textX, rowY, 20);
         }

         if (this.lines.length > 1) {
            g.setClip(0, clipTop, this.canvas.screenWidth, clipHeight);
            // With several lines the prefix is drawn once, and every line is indented past it.
            this.font.drawString(g, GameScreen.strings[16], textX, rowY, 20);
            short linesX = (short)(textX + this.font.stringWidth(GameScreen.strings[16]));

            for(byte line = 0; line < this.lines.length; ++line) {
               this.font.drawString(g, this.lines[line], linesX, rowY + this.font.getLineHeight() * line, 20);
            }
         }
      }

      // Returning 0 lets the caller tell that this entry did not fit above bottom.
      if (overflows) {
         return 0;
      } else {
         return this.height;
      }
   }

   /**
    * In mode 1 the index picks the framed row; in the other mode, 0 selects the alternate sprite
    * frame.
    */
   public final void setSelectedIndex(byte index) {
      this.selectedIndex = index;
   }
}
