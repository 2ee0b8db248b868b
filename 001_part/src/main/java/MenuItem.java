/*
 * Lays out and draws one menu entry made of word-wrapped text and rows of small icons whose ids
 * come from a value table. The constructor copies the int table into bytes and picks a text width
 * from the mode and the screen width. It then wraps the text with Resources.instance.wrapText and
 * sums blockHeight from the wrapped line count. draw paints the highlight, text and icons inside
 * the band clipTop..clipTop+clipHeight, which all items share. Mode 1 puts the text above one or
 * more icon groups and boxes the selected group; any other mode puts a marker sprite, one icon row
 * and the text side by side.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem {
   /**
    * Icon ids, one row per group; the byte cast keeps only the low 8 bits of each int passed in.
    */
   private byte[][] values;

   /**
    * Half the margin width, used as the left x where drawing starts.
    */
   private byte inset;
   
   private String[] lines;

   private TextFont font;

   private Game game;

   private MenuScreen menuScreen;

   Image icon;

   private byte type;

   private byte mode;

   /**
    * In mode 1, the index of the boxed icon group; in other modes, 0 picks sprite frame 6 and any
    * other value picks frame 5.
    */
   byte selected;

   short blockHeight;

   byte verticalMargin;

   private short textWidth;
   
   /**
    * Shared by every item and read on each draw, so it must be set before drawing.
    */
   static int clipHeight = 0;
   
   static int clipTop = 0;

   public MenuItem(byte type, byte mode, int[][] values, String lines, byte selected, Game game) {
      this.game = game;
      this.menuScreen = game.menuScreen;
      this.font = game.font;
      this.type = type;
      this.mode = mode;
      this.selected = selected;
      // The vertical margin is one eighth of contentWidth, so a contentWidth of 176 gives 22.
      this.verticalMargin = (byte)(game.contentWidth >> 3);
      this.inset = (byte)(game.getMarginWidth() >> 1);
      if (values != null) {
         // The placeholder rows are replaced below with rows sized to match each input row.
         this.values = new byte[values.length][1];

         for(byte row = 0; row < values.length; ++row) {
            this.values[row] = null;
            this.values[row] = new byte[values[row].length];

            for(int col = 0; col < values[row].length; ++col) {
               this.values[row][col] = (byte)values[row][col];
            }
         }
      }

      if (this.mode == 1) {
         // On wide screens the type number plus texts[15] is drawn as a separate prefix at the
         // left, so its width is taken out of the text column.
         if (game.screenWidth >= 170) {
            this.textWidth = (short)(game.screenWidth - game.getMarginWidth() - this.inset * 2 - font.stringWidth(new StringBuffer().append(this.type).append(Game.texts[15]).toString()));
         } else {
            this.textWidth = (short)(game.screenWidth - game.getMarginWidth() * 2);
         }
      } else {
         // Reserves room for the texts[16] prefix and the first icon row, which takes one more
         // half-icon slot than it has icons; with 2 icons and iconSize 16 that is 3 * 8 = 24
         // pixels.
         this.textWidth = (short)(game.screenWidth - game.getMarginWidth() * 2 - this.inset * 2 - font.stringWidth(Game.texts[16]) - (this.values == null ? 0 : this.values[0].length + 1) * (game.iconSize >> 1) - game.padding);
      }

      // On narrow screens the prefix becomes part of the text instead, so it wraps along with the
      // lines.
      if (game.screenWidth < 170 && this.mode == 1) {
         lines = new StringBuffer().append(this.type).append(Game.texts[15]).append(lines).toString();
      }

      String[] wrappedLines = Resources.instance.wrapText(lines, font, this.textWidth, true);
      this.lines = new String[wrappedLines.length];

      for(byte i = 0; i < wrappedLines.length; ++i) {
         this.lines[i] = wrappedLines[i];
      }

      if (this.mode == 1) {
         // Text, then the icon row, with three paddings; 2 lines of height 12, iconHeight 16 and
         // padding 4 give 24 + 16 + 12 = 52.
         this.blockHeight = (short)(this.lines.length * font.getHeight() + game.iconHeight + game.padding * 3);
      } else {
         // The icon row and the text sit side by side, so the taller of the two sets the height.
         this.blockHeight = (short)(Math.max(this.values == null ? 0 : game.iconHeight, this.lines.length * font.getHeight()) + game.padding);
      }

      try {
         // If memory runs out the icon stays null, and draw checks for null before using it.
         this.icon = Resources.loadImage("/c3.png");
      } catch (OutOfMemoryError oom) {
         return;
      } catch (Exception ignored) {
      }

   }

   public final short draw(Graphics graphics, boolean selected, short itemY, short limitY) {

	   int startY = clipTop;
	   short endY = (short)(clipTop + clipHeight);
	   
      // the item does not fit above the limit
      boolean trim = false;
      // The block is still painted when it passes limitY; only the return value marks it as cut
      // off.
      if (itemY + this.blockHeight > limitY) {
         trim = true;
      }
      if (selected) {   
         graphics.setClip(0, startY, game.screenWidth, clipHeight);
         if (Game.alphaHighlight) {
            this.game.fillTranslucentRect(graphics, 0, itemY - (game.padding >> 1), game.screenWidth - game.getMarginWidth(), this.blockHeight, 16776960, 80);
         } else {
            graphics.setColor(12, 49, 5);
            graphics.fillRect(0 + (game.padding >> 1), itemY - (game.padding >> 1) + (game.padding >> 1), game.screenWidth - game.getMarginWidth() - game.padding - 1, this.blockHeight - game.padding);
         }
      }

      if (this.mode == 1) {
         short x = this.inset;
         if (game.screenWidth >= 170) {
            graphics.setClip(0, startY, game.screenWidth, clipHeight);
            this.font.drawString(graphics, new StringBuffer().append(this.type).append(Game.texts[15]).toString(), x, itemY, Graphics.TOP | Graphics.LEFT);
            x += this.font.stringWidth(new StringBuffer().append(this.type).append(Game.texts[15]).toString());
         }
         for(byte line = 0; line < this.lines.length; ++line) {
            graphics.setClip(0, endY - clipHeight, game.screenWidth, endY - startY);
            this.font.drawString(graphics, this.lines[line], x, itemY + line * this.font.getHeight(), Graphics.TOP | Graphics.LEFT);
         }
         // Icons start one padding below the last text line.
         short iconY = (short)(itemY + this.lines.length * this.font.getHeight() + game.padding);
         short freeWidth = this.textWidth;
         // Whatever width the groups' icons leave over is split into values.length + 1 gaps; the
         // product is shifted right by 16, so the reciprocals entry acts as a 16.16 fixed-point
         // factor.
         for(byte group = 0; group < this.values.length; ++group) {
            freeWidth -= (short)((this.values[group].length + 1) * (game.iconSize >> 1));
         }
         short gap = (short)(freeWidth * Game.reciprocals[this.values.length + 1] >> 16);
         for(byte group = 0; group < this.values.length; ++group) {
            if (this.selected == group) {
               graphics.setClip(0, startY, game.screenWidth, clipHeight);
               graphics.setColor(16752128);
               // With more than two groups the frame is thinner and the icons sit 2 pixels closer,
               // so the box width is adjusted to match.
               byte border = (byte)(game.frameThickness * (this.values.length > 2 ? 1 : 2));
               graphics.drawRect(x - border, iconY - border, (this.values[group].length + 1) * ((game.iconSize >> 1) - (this.values.length > 2 ? 2 : 0)) + border * 2 - (game.screenWidth < 170 ? 1 : 0) + (this.values.length > 2 ? 4 : 0), game.iconHeight + border * 2 - 1);
            }

            // Group 2 also gets the loaded image, centred on the first half-icon slot of the
            // group.
            if (group == 2) {
               try {
                  graphics.setClip(0, startY, game.screenWidth, clipHeight);
                  if (this.icon != null) {
                     graphics.drawImage(this.icon, x + (game.iconSize >> 1) - (this.icon.getWidth() >> 1), iconY + (game.iconHeight >> 1) - (this.icon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                  }
               } catch (Exception ignored) {
               }
            }
            for(byte i = 0; i < this.values[group].length; ++i) {
               game.drawIcon((short)startY, endY, true, true, x, iconY, this.values[group][i], graphics);

               // Icons overlap by half their size, and by 2 pixels more when there are more than
               // two groups.
               x += (short)(game.iconSize >> 1);
               if (this.values.length > 2) {
                  x -= 2;
               }
            }
            graphics.setClip(0, startY, game.screenWidth, clipHeight);
            // Moves past the extra half-icon slot and the gap to reach the next group.
            x += (short)(gap + (game.iconSize >> 1) + (this.values.length > 2 ? 6 : 0));
         }
      } else {
         if (this.type == 10) {
            // For type 10 the single icon reflects the state of the menu screen at itemStates[2][0].
            // This writes into values, so it needs a non-null values array.
            this.values[0][0] = (byte)(this.menuScreen.itemStates[2][0] == 0 ? 33 : 34);
         }
         short markerX = this.inset;
         short y = itemY;
         // The marker is centred vertically against the icon row, using a height from
         // spriteFrames[3][6].
         game.drawSprite((short)startY, endY, markerX, (short)(y + (game.iconHeight >> 1) - (game.spriteFrames[3][6] >> 1)), 
        		 (byte)(this.selected == 0 ? 6 : 5), game.sprites, game.spriteFrames, graphics);

         short textX = (short)(markerX + this.game.getMarginWidth());
         if (this.values != null) {
            for(byte i = 0; i < this.values[0].length; ++i) {
               game.drawIcon((short)startY, endY, true, true, (short)(textX + i * (game.iconSize >> 1)), y, this.values[0][i], graphics);
            }

            // Skips the icons plus one spare half-icon slot and a padding, the same width the
            // constructor reserved.
            textX += (short)((this.values[0].length + 1) * (game.iconSize >> 1) + game.padding);
         }
         graphics.setClip(0, startY, game.screenWidth, clipHeight);
         // A single line is centred on the icon row and carries the texts[16] prefix inline.
         if (this.lines.length == 1) {
            y += (short)((game.iconHeight >> 1) - (this.font.getHeight() >> 1));
            graphics.setClip(0, startY, game.screenWidth, clipHeight);
            this.font.drawString(graphics, new StringBuffer().append(Game.texts[16]).append(this.lines[0]).toString(), textX, y, Graphics.TOP | Graphics.LEFT);
         }

         if (this.lines.length > 1) {
            graphics.setClip(0, startY, game.screenWidth, clipHeight);
            this.font.drawString(graphics, Game.texts[16], textX, y, Graphics.TOP | Graphics.LEFT);
            // When there are several lines, the prefix is drawn once and every line is indented by
            // its width so the lines stay aligned.
            short lineX = (short)(textX + this.font.stringWidth(Game.texts[16]));

            for(byte line = 0; line < this.lines.length; ++line) {
               this.font.drawString(graphics, this.lines[line], lineX, y + this.font.getHeight() * line, Graphics.TOP | Graphics.LEFT);
            }
         }
      }
      if (trim) {
         return 0;
      } else return this.blockHeight;
   }

   public final void setSelected(byte selected) {
      this.selected = selected;
   }
}
