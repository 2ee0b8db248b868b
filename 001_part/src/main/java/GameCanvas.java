/*
 * A full-screen canvas that reports a fixed 240x320 size and provides fillTranslucentRect, a
 * static helper that paints a rectangle blended by an alpha value. The helper removes the graphics
 * translation, fills the shared pixelBuffer with one ARGB colour, trims the rectangle to the
 * current clip and stamps the buffer down the area in strips with drawRGB. When the display has
 * too few alpha levels, or drawing throws, it paints the rectangle opaque with fillRect. The clip
 * and translation are put back before it returns.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {
	public GameCanvas() {
		setFullScreenMode(true);
	}

	public void paint(Graphics g) {
	}

	public boolean isDoubleBuffered() {
		return false;
	}

	/**
	 * Shared by every call; it is refilled only when its length changes or its first element
	 * differs from the requested colour, so repeated fills in one colour skip the loop.
	 */
	static int[] pixelBuffer;

	static final void fillTranslucentRect(Graphics gc, int x, int y, int w, int h, int color, int alpha) {
		int ox = gc.getTranslateX();
		int oy = gc.getTranslateY();
		// With the translation at zero, the clip values read below and the setClip call all use
		// absolute screen coordinates.
		gc.translate(-ox, -oy);
		int dx = x + ox;
		int dy = y + oy;
		// one 240x4 strip of pixels, drawn repeatedly down the area
		int preferredSize = 960;
		int bufferSize = preferredSize;
		// A larger existing buffer is kept rather than shrunk back to 960.
		if (pixelBuffer != null && preferredSize < pixelBuffer.length) {
			bufferSize = pixelBuffer.length;
		}
		boolean rowFallback = true;
		int clippedX = dx;
		int clippedY = dy;
		try {
			// Alpha goes into the top byte, so color needs a zero top byte; for example color
			// 0x102030 with alpha 128 gives 0x80102030.
			int argb = color + (alpha << 24);
			if (Display.getDisplay(NET_Lizard.instance).numAlphaLevels() > 2) {
				if (pixelBuffer == null || pixelBuffer.length != bufferSize || pixelBuffer[0] != argb) {
					if (pixelBuffer == null || pixelBuffer.length != bufferSize) {
						if (pixelBuffer != null) {
							pixelBuffer = null;
						}
						pixelBuffer = new int[bufferSize];
					}
					int[] px = pixelBuffer;
					for (int i = 0; i < px.length; i++) {
						px[i] = argb;
					}
				}
				int cx = gc.getClipX();
				int cy = gc.getClipY();
				int cw = gc.getClipWidth();
				int ch = gc.getClipHeight();
				// Trims the rectangle to the clip; for example x = -10 with clip x 0 takes 10 off
				// the width and starts at 0.
				if (clippedX < cx) {
					w -= cx - clippedX;
					clippedX = cx;
				}
				if (clippedY < cy) {
					h -= cy - clippedY;
					clippedY = cy;
				}
				if (clippedX + w > cx + cw) {
					w = cx + cw - clippedX;
				}
				if (clippedY + h > cy + ch) {
					h = cy + ch - clippedY;
				}
				try {
					if (w > 0 && h > 0) {
						// Each strip is 240 pixels wide from x = 0, so this narrower clip is what
						// limits the drawing to the rectangle; it also cuts off the last strip
						// where h is not a multiple of 4.
						gc.setClip(clippedX, clippedY, w, h);
						int t = clippedY;
						int by = t + h;
						int bw = 240;
						int bh = 4;
						while (t < by) {
							gc.drawRGB(pixelBuffer, 0, bw, 0, t, bw, bh, true);
							t += bh;
						}
					}
					// Cleared only when the strips were drawn without an exception, so that the
					// opaque path runs only after a failure.
					rowFallback = false;
				} catch (Exception e) {
				}
				gc.setClip(cx, cy, cw, ch);
			}
		} catch (Exception e) {
		}
		// Used when the display has two or fewer alpha levels or drawing failed; the rectangle, as
		// trimmed to the clip above, is painted opaque, ignoring alpha.
		if (rowFallback) {
			try {
				int oldColor = gc.getColor();
				gc.setColor(color);
				gc.fillRect(clippedX, clippedY, w, h);
				gc.setColor(oldColor);
			} catch (Exception e) {
			}
		}
		gc.translate(ox, oy);
	}
	static final int identity(int i) {
		return i ;
	}

	public int getWidth() {
		return 240;
	}

	public int getHeight() {
		return 320;
	}
}
