import java.util.Calendar;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Helper of the game screen: tweens and small motions, drawing of sprites, arrows and the text
 * scroller, image loading through Resources, and the rating record's serialisation.
 */
public final class Settings {
	private final GameScreen game;
	int[] scaleTable;
	// Translucent fills are drawn only when the display has real alpha levels.
	boolean effectsEnabled;
	// The paint Graphics of the current frame, used by the methods that take none.
	Graphics canvasGraphics;
	byte[] data;
	int dataPos;

	Settings(GameScreen game) {
		this.game = game;
		try {
			// Two alpha levels mean only opaque and transparent, so blending needs more than two;
			// a display that fails the query gets no translucent fills.
			effectsEnabled = Display.getDisplay(NET_Lizard.instance).numAlphaLevels() > 2;
		} catch (Exception e) {
			effectsEnabled = false;
		}
	}

	// A tween: [0] value, [1] least step, [2] target, [3] divisor of the remaining distance,
	// [4]..[6] the caller's shape values, [8] non-zero while it moves.
	static short[] createAnimation(int from, int minStep, int to, int divisor, int a, int b, int c) {
		short[] t = new short[9];
		t[0] = (short) from;
		// A least step of 0 would stall the tween short of its target once the divided distance
		// rounds to 0.
		t[1] = (short) (minStep < 1 ? 1 : minStep);
		t[2] = (short) to;
		// A divisor below 1 is raised to 1, so step never divides by zero.
		t[3] = (short) (divisor < 1 ? 1 : divisor);
		t[4] = (short) a;
		t[5] = (short) b;
		t[6] = (short) c;
		t[8] = (short) (from != to ? 1 : 0);
		return t;
	}

	// Moves the value a divisor-th of the way to the target, at least the least step, never past it.
	static void step(short[] t) {
		int left = t[2] - t[0];
		if (left == 0) {
			t[8] = 0;
			return;
		}
		// Example: value 0, target 100, divisor 4 moves 25, then 18, then 14; near the end 3 / 4
		// is 0, so the least step of 1 takes over.
		int move = left / t[3];
		if (Math.abs(move) < t[1]) {
			move = left < 0 ? -t[1] : t[1];
		}
		// The last move lands exactly on the target, so the value never overshoots or swings
		// around it.
		if (Math.abs(move) >= Math.abs(left)) {
			move = left;
		}
		// Values are stored as shorts, so start and target must fit in -32768..32767.
		t[0] = (short) (t[0] + move);
		t[8] = (short) (t[0] != t[2] ? 1 : 0);
	}

	static boolean isRunning(short[] t) {
		return t[8] != 0;
	}

	// The same tween, restarted from a new value towards a new target.
	short[] retarget(short[] t, int from, int to) {
		// Only value and target change; least step, divisor and shape values are kept.
		return createAnimation(from, t[1], to, t[3], t[4], t[5], t[6]);
	}

	// A spring back to the rest value, used for dragged lists.
	short[] createMotion(int from, int to, int minStep) {
		// Divisor 4: each frame covers a quarter of the remaining distance.
		return createAnimation(from, minStep, to, 4, 0, 0, 100);
	}

	// A value swinging between low and high: [0] value, [1] low, [2] high, [3] step, [4] direction.
	byte[] createPulse(int low, int high, int step, int direction, boolean reverse, int a, int b) {
		byte[] p = new byte[5];
		// The value always starts at low, whatever the direction.
		p[0] = (byte) low;
		p[1] = (byte) low;
		p[2] = (byte) high;
		// All fields are bytes, so low, high and step must fit in -128..127.
		p[3] = (byte) (step < 1 ? 1 : step);
		p[4] = (byte) (reverse ? -direction : direction);
		return p;
	}

	static void tick(byte[] p) {
		int v = p[0] + p[3] * p[4];
		// Example: low 0, high 10, step 4: 4, 8, then 12 is pinned to 10 and turns back, 6, 2,
		// then -2 is pinned to 0 and turns again.
		if (v >= p[2] || v <= p[1]) {
			p[4] = (byte) -p[4];
			v = v >= p[2] ? p[2] : p[1];
		}
		p[0] = (byte) v;
	}

	// A small lift of a selected card: [0], [1] pixel offsets, [2] phase, [3] height.
	short[] createOffset(int height) {
		short[] o = new short[4];
		// Height 0 would make the modulo in updateOffset divide by zero; 2 is the least height.
		o[3] = (short) (height < 2 ? 2 : height);
		return o;
	}

	static void updateOffset(short[] o) {
		// The phase runs 0 .. 2 * height - 1, one frame per call.
		o[2] = (short) ((o[2] + 1) % (o[3] * 2));
		// Negative means upwards. Example: height 3 gives 0, -1, -2, -3, -2, -1, then repeats.
		o[1] = (short) -(o[2] < o[3] ? o[2] : o[3] * 2 - o[2]);
	}

	static int divide(int a, int b) {
		// A zero divisor gives 0 rather than an ArithmeticException.
		return b == 0 ? 0 : a / b;
	}

	// A filled triangle pointing left (4) or right (6), size pixels wide and twice as high.
	static void drawArrow(Graphics g, int x, int y, int color, int size, int direction) {
		g.setColor(color);
		// Any direction other than 4 draws the right-pointing arrow.
		if (direction == 4) {
			g.fillTriangle(x, y + size, x + size, y, x + size, y + size * 2);
		} else {
			g.fillTriangle(x + size, y + size, x, y, x, y + size * 2);
		}
	}

	// A text box: [0] x, y, width, height, bar width; [1] top line, line count, visible lines.
	// The bar is as wide as its track picture; the row height the menu passes is not its width.
	short[][] createScroller(int x, int y, int w, int h, int rowHeight, TextRenderer font, Image track, Image thumb,
			Image ends, int a, int b, boolean bar, boolean wrap, boolean clip) {
		short[][] s = new short[2][];
		// The bar width is 0 when no bar is asked for or no track picture exists.
		s[0] = new short[] { (short) x, (short) y, (short) w, (short) h, (short) (bar && track != null ? track.getWidth() : 0) };
		s[1] = new short[3];
		// The font height is taken as at least 1 so a zero height cannot divide by zero.
		s[1][2] = (short) (h / Math.max(1, font.getHeight()));
		return s;
	}

	// Scrolls the box one line, inside the text that it last drew.
	void scroll(short[][] s, int direction) {
		int top = s[1][0] + direction;
		if (top > s[1][1] - s[1][2]) {
			top = s[1][1] - s[1][2];
		}
		s[1][0] = (short) (top < 0 ? 0 : top);
	}

	// Draws the visible lines, with the icons of "<NN" tags, and a scroll bar when the text is longer.
	void drawScroller(short[][] s, Image track, Image thumb, Image ends, TextRenderer font, String[] lines, int style) {
		Graphics g = canvasGraphics;
		int x = s[0][0], y = s[0][1], w = s[0][2], h = s[0][3], bar = s[0][4];
		// The line count is set before scroll(s, 0) clamps the top line, so a shorter text than
		// last time never starts past its end.
		s[1][1] = (short) lines.length;
		scroll(s, 0);
		g.setClip(x, y, w, h);
		// the bar goes under the text, so a line as wide as the box stays readable
		if (bar > 0 && lines.length > s[1][2]) {
			int bx = x + w - bar;
			// The thumb is at least as high as the bar is wide. Example: h 100, 4 of 10 lines
			// visible gives 40.
			int thumbHeight = Math.max(bar, h * s[1][2] / lines.length);
			int ty = y + (h - thumbHeight) * s[1][0] / Math.max(1, lines.length - s[1][2]);
			g.setColor(0x305020);
			g.fillRect(bx, y, bar, h);
			g.setColor(0xFFA000);
			g.fillRect(bx, ty, bar, thumbHeight);
		}
		int row = y;
		for (int i = s[1][0]; i < lines.length && row < y + h; i++) {
			if (lines[i].indexOf('<') >= 0 && game.menu != null) {
				game.menu.drawTags(g, lines[i], x, row, y, y + h);
				// drawTags may set its own clip, so the box's clip is set again for the next line.
				g.setClip(x, y, w, h);
			} else {
				g.setColor(0xFFFFFF);
				font.drawString(g, lines[i], x, row, Graphics.TOP | Graphics.LEFT);
			}
			row += font.getHeight();
		}
	}

	// Loads a sprite sheet or picture; a large one (true) frees memory first. Null when missing.
	Image loadImage(String name, boolean large) {
		if (large) {
			// Collecting garbage first leaves the most room for a large decode.
			System.gc();
		}
		try {
			return Resources.loadImage(name);
		} catch (Exception e) {
			return null;
		}
	}

	// Loads a background, a .png or else a .jpg of the same name.
	Image loadPng(String name, boolean large) {
		if (large) {
			System.gc();
		}
		try {
			return Resources.loadImageWithFallback(name);
		} catch (Exception e) {
			return null;
		}
	}

	// The pictures are made for this screen size, so a loaded picture is used as it is.
	Image scaleImage(Image image) {
		return image;
	}

	// The slide of a picture as high as given, from just below its place up into it: [0] is how
	// far it still is below.
	short[] createShades(int height) {
		// Starts height pixels below and closes a fifth of the gap each frame, at least one pixel.
		return createAnimation(height, 1, 0, 5, 0, 0, 100);
	}

	// Draws one frame of a sprite sheet, placed by the mode as on the number keys (1 top left,
	// 5 centre, 9 bottom right), moved by the frame's insets and cut to the clip.
	void drawFrame(int frame, int x, int y, short[][] metrics, Image sheet, int mode, int clipX, int clipY, int clipW,
			int clipH) {
		Graphics g = canvasGraphics;
		int w = metrics[2][frame];
		int h = metrics[3][frame];
		// Column 0, 1 or 2 of the key pad moves x by 0, half or all of the width. Example: w 20,
		// mode 5 gives x - 10, mode 9 gives x - 20.
		x -= ((mode - 1) % 3) * w >> 1;
		y -= ((mode - 1) / 3) * h >> 1;
		// The caller's clip is saved here and restored after the draw, so the frame's clip does
		// not leak.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.setClip(clipX, clipY, clipW, clipH);
		// The frame's insets are added after anchoring, so the anchor applies to the untrimmed
		// frame.
		g.drawRegion(sheet, metrics[0][frame], metrics[1][frame], w, h, 0, x + metrics[4][frame], y + metrics[5][frame],
				Graphics.TOP | Graphics.LEFT);
		g.setClip(cx, cy, cw, ch);
	}

	// The rating record: a count, then the values, read and written at dataPos.
	short[] readShorts() {
		// The count is one signed byte, so a list must hold at most 127 entries to read back.
		short[] values = new short[data[dataPos++]];
		for (int i = 0; i < values.length; i++) {
			// Big-endian. The low byte is masked to stop sign extension, and the high byte keeps
			// the sign. Example: 0x01, 0xF4 gives 500.
			values[i] = (short) ((data[dataPos] << 8) | (data[dataPos + 1] & 0xFF));
			dataPos += 2;
		}
		return values;
	}

	byte[][] readByteArrays() {
		byte[][] arrays = new byte[data[dataPos++]][];
		for (int i = 0; i < arrays.length; i++) {
			// Each inner array also has a one-byte length, at most 127.
			arrays[i] = new byte[data[dataPos++]];
			System.arraycopy(data, dataPos, arrays[i], 0, arrays[i].length);
			dataPos += arrays[i].length;
		}
		return arrays;
	}

	void writeShorts(short[] values) {
		// The length is cut to a byte, the same limit readShorts keeps.
		data[dataPos++] = (byte) values.length;
		for (int i = 0; i < values.length; i++) {
			// High byte first, the order readShorts expects.
			data[dataPos++] = (byte) (values[i] >> 8);
			data[dataPos++] = (byte) values[i];
		}
	}

	void writeByteArrays(byte[][] arrays) {
		data[dataPos++] = (byte) arrays.length;
		for (int i = 0; i < arrays.length; i++) {
			data[dataPos++] = (byte) arrays[i].length;
			System.arraycopy(arrays[i], 0, data, dataPos, arrays[i].length);
			dataPos += arrays[i].length;
		}
	}

	// A rating entry records when it was made: day, month, century, year, hour, minute.
	byte[] newEntry() {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		// Calendar months start at 0, hence the + 1, so a real entry's month is 1..12. The year is
		// split into two parts because one byte cannot hold it.
		return new byte[] { (byte) c.get(Calendar.DAY_OF_MONTH), (byte) (c.get(Calendar.MONTH) + 1), (byte) (year / 100),
				(byte) (year % 100), (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE) };
	}

	static String formatDate(byte[] entry) {
		// Month 0 marks an unused entry, because newEntry never writes it.
		if (entry == null || entry.length < 6 || entry[1] == 0) {
			return "";
		}
		// Century and year are joined without a separator, giving day.month.year hours:minutes.
		return twoDigits(entry[0]) + "." + twoDigits(entry[1]) + "." + twoDigits(entry[2]) + twoDigits(entry[3]) + " " + twoDigits(entry[4]) + ":"
				+ twoDigits(entry[5]);
	}

	private static String twoDigits(int n) {
		return n < 10 ? "0" + n : "" + n;
	}

	// Vibration is held back while the game is not on the screen.
	boolean isGameHidden() {
		return !game.isShown();
	}
}
