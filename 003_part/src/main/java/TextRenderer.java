import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's font. No font pictures exist, so it measures and draws with the phone's own font,
 * with spacing extra pixels after each character, in the light colour of the game's letters
 * whatever colour the Graphics holds.
 */
public final class TextRenderer {
	private final Font font;
	int spacing;
	int charHeight;
	int ascent;
	int leading;
	int fontSize;
	int offsetY;

	private TextRenderer(Font font) {
		this.font = font;
		charHeight = font.getHeight();
		// Two pixels of leading are added to the line height, and drawing is lowered by the same
		// two as ascent.
		leading = 2;
		ascent = leading;
	}

	static TextRenderer create() {
		return new TextRenderer(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
	}

	// The second font's files are named by the caller; without its pictures the phone's plain font
	// stands in for it.
	static TextRenderer load(String image, String metrics) {
		return new TextRenderer(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
	}

	int getHeight() {
		return charHeight + leading;
	}

	int charWidth(char c) {
		return font.charWidth(c) + spacing;
	}

	int stringWidth(String text) {
		// The spacing counts once per character, including the last one.
		return font.stringWidth(text) + spacing * text.length();
	}

	void drawString(Graphics g, String text, int x, int y, int anchor) {
		// The caller's colour is restored at every exit, even though the text is always drawn
		// white.
		int color = g.getColor();
		g.setFont(font);
		g.setColor(0xFFFFFF);
		y += offsetY;
		// Without spacing the phone's own anchoring is used in one call.
		if (spacing == 0) {
			g.drawString(text, x, y, anchor);
			g.setColor(color);
			return;
		}
		// With spacing the offset comes from the spaced width. HCENTER is tested first, so it wins
		// over RIGHT.
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= stringWidth(text) >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= stringWidth(text);
		}
		// The characters are then laid from the left edge; the vertical anchor bits are kept.
		anchor = (anchor & ~(Graphics.HCENTER | Graphics.RIGHT)) | Graphics.LEFT;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			g.drawChar(c, x, y, anchor);
			x += charWidth(c);
		}
		g.setColor(color);
	}
}
