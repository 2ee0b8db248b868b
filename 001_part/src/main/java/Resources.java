/*
 * Loads game assets from the application JAR and keeps the saved-data block. Resource names are
 * normalised by resolvePath. When the plain bytes are not a usable image or text, they are decoded
 * with one of two XOR schemes and the load is tried again. data holds the save block: loadData
 * fills it once from a single-record RecordStore, and saveData writes it back only while
 * savePending is set. The text helpers turn byte or UTF-16 resources into Strings, split them into
 * lines with wrapText and into delimited fields. drawScrollingText draws one line clipped, cut
 * short with an ellipsis, or scrolling by the shared scrollOffset.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Resources {
	static int dataSize = GameScreen.dataLength;
	/**
	 * The buffer handed to RecordStore.getRecord; a stored record longer than dataSize makes that
	 * read fail, and loadCached then writes this buffer back over the store.
	 */
	static byte[] data = new byte[dataSize];

	/**
	 * savePending must be set by callers for saveData to write; loadPending starts true so that
	 * only the first loadData reads the store.
	 */
	static boolean savePending = false;
	static boolean loadPending = true;


	// packed class name, probed to choose how resources are read
	static int[] keys = new int[] {
		1668246830, 1852795753, 1630432617,
		1680766313, 776369516, 1816355182,
		1986097920};
	// packed default file suffix for names without an extension
	static int[] suffixKey = new int[] {779120231};

	public static Resources instance;
	/**
	 * Used only by drawScrollingText; scrollSteps counts how many times the scroll has wrapped
	 * around.
	 */
	static int scrollOffset = 0;
	static int scrollSteps = 0;
	/**
	 * Needs createInstance to have run, because the bytes are read through instance.
	 */
	static final Image loadImage(String name) {
		name = resolvePath(name);
		byte[] data = instance.loadResource(name, -1);
		try {
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
		}
		try {
			// xorCycle changes data in place, so each later attempt starts from the altered bytes.
			xorCycle(data, xorKey);
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
		}
		// undo the cycling XOR, then try the rolling-key format with a 3-byte header
		xorCycle(data, xorKey);
		// Each byte was XORed with the same key value on both passes, so the line above restored
		// the original bytes. The rolling key starts at the third byte's value minus 3.
		data = xorRolling(data, data[2] - 3);
		return Image.createImage(data, 3, data.length - 3);
	}
	static final Image loadImageWithFallback(String name) {
		name = resolvePath(name);
		byte[] data;
		// A missing or empty PNG is retried under the same name ending in .jpg, for example
		// "/bg.png" becomes "/bg.jpg".
		if (((data = instance.loadResource(name, -1)) == null || data.length <= 0) && name.endsWith(".png")) {
			String altName = name.substring(0, name.length() - 4);
			altName = altName + ".jpg";
			data = instance.loadResource(altName, -1);
		}
		try {
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
		}
		try {
			data = xorCycle(data, xorKey);
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
		}
		// undo the cycling XOR, then try the rolling-key format with a 3-byte header
		xorCycle(data, xorKey);
		data = xorRolling(data, data[2] - 3);
		return Image.createImage(data, 3, data.length - 3);
	}

	// Reads the stored record into data; creates the store from data when there is none.
	private static byte[] loadCached(String storeName, byte[] data) {
		boolean found = false;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			// Only a store holding exactly one record counts as saved data, and that record is
			// read as id 1.
			if (store.getNumRecords() == 1) {
				store.getRecord(1, data, 0);
				found = true;
			}
			store.closeRecordStore();
		} catch (Exception e) {
			// A failed read still closes the store, so the save below can delete and rewrite it.
			try {
				store.closeRecordStore();
			} catch (Exception e2) {
			}
		}
		if (!found) {
			// copyBytes returns the same array, so the current defaults in data are what get
			// written.
			data = copyBytes(data);
			saveToRecordStore(storeName, data);
		}
		return data;
	}

	private static void saveToRecordStore(String storeName, byte[] data) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			// An existing record is removed by deleting and recreating the whole store, so the new
			// record again becomes the single record that loadCached reads.
			if (store.getNumRecords() == 1) {
				store.closeRecordStore();
				if (RecordStore.listRecordStores() != null) {
					RecordStore.deleteRecordStore(storeName);
				}
				store = RecordStore.openRecordStore(storeName,true);
			}
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
			// If the open itself failed, store is still null and the exception from this close is
			// swallowed.
			try {
				store.closeRecordStore();
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * The byte key wraps from 127 to -128, so the XOR values run through all 256 byte patterns in
	 * turn.
	 */
	private static final byte[] xorRolling(byte[] data, int key) {
		int end = data.length;
		byte k = (byte) key;
		for (int i = 0; i < end; i++) {
			data[i] ^= k;
			k++;
		}
		return data;
	}

	/**
	 * The key runs from its start value up to 255 and then wraps to 0; with xorKey 100 the bytes
	 * are XORed with 100, 101, …, 255, 0, 1, and so on.
	 */
	private static byte[] xorCycle(byte[] data, int key) {
		int end = data.length;
		for (int i = 0; i < end; i++) {
			data[i] ^= key;
			key++;
			if (key > 255) {
				key = 0;
			}
		}
		return data;
	}

	/**
	 * Adds a leading '/' and, when no '.' appears anywhere in the name, appends the unpacked
	 * default suffix. "img/a.png" becomes "/img/a.png". A dot in a directory name also suppresses
	 * the suffix. A null name throws inside the try and comes back as null.
	 */
	private static String resolvePath(String name) {
		try {
			if (name.length() > 0) {
				if (name.charAt(0) != '/') {
					name = new String('/' + name);
				}
			} else {
				name = new String('/' + name);
			}
			boolean needsSuffix = true;
			for (int i = 0; i < name.length(); i++) {
				if (name.charAt(i) == '.') {
					needsSuffix = false;
				}
			}
			if (needsSuffix) {
				name = name + unpackString(suffixKey);
			}
		} catch (Exception e) {
		}
		return name;
	}
	static int xorKey = 100;
	static String storeName = GameScreen.saveStoreName;
	/**
	 * Reads the store only on the first call; identityBytes returns the array unchanged.
	 */
	static final void loadData() {
		if (loadPending) {
			data = loadCached(storeName, data);
		}
		loadPending = false;
		data = identityBytes(data);
	}

	static final void saveData() {
		data = copyBytes(data);
		if (savePending) {
			saveToRecordStore(storeName, data);
		}
		// Cleared even when the write failed, since saveToRecordStore swallows its errors.
		savePending = false;
	}

	/**
	 * Counts the bytes by reading one at a time. size starts at -1 and is incremented after every
	 * read, including the final -1, so a 2-byte resource returns 2, an empty one 0 and a missing
	 * one -1.
	 */
	private int getResourceSize(String name) {
		int size = -1;
		int b = 0;
		InputStream in = null;
		name = resolvePath(name);
		try {
			if ((in = getClass().getResourceAsStream(name)) == null) {
				return -1;
			}
			for (; b != -1; size++) {
				b = in.read();
			}
			in.close();
			in = null;
		} catch (Exception e) {
			size = -1;
		}
		return size;
	}

	/**
	 * Reads at most four bytes, so the result is 3 for any resource of three or more bytes and the
	 * exact size below that. An empty or missing resource gives -1, so a positive result only
	 * means the resource exists.
	 */
	protected final int probeResourceSize(String name) {
		int size = -1;
		int b = 0;
		InputStream in = null;
		name = resolvePath(name);
		try {
			if ((in = getClass().getResourceAsStream(name)) == null) {
				return -1;
			}
			while (true) {
				if (b != -1) {
					b = in.read();
					size++;
					if (size > 2) {
						break;
					}
				}else {
					break;
				}
			}
			in.close();
			in = null;
		} catch (Exception e) {
			size = -1;
		}
		if (size == 0) {
			size = -1;
		}
		return size;
	}

	protected final int probeResourceSizeOrJpg(String name) {
		int size;
		if ((size = probeResourceSize(name)) <= 0 && name.endsWith(".png")) {
			String altName = name.substring(0, name.length() - 4);
			altName = altName + ".jpg";
			size = probeResourceSize(altName);
		}
		return size;
	}

	// Unpacks four characters per int, high byte first, up to the first zero byte.
	private static String unpackString(int[] packed) {
		byte b3;
		byte b2;
		String str = new String();
		for (int i = 0; i < packed.length; i++) {
			long w = packed[i];
			// Adds 2^32 to negative words so the top-byte mask yields 0–255. The first character
			// of each word is always appended, and the zero test applies only to the later three.
			if (w < 0) {
				w += 4294967296L;
			}
			char first = (char) (int) ((w & 0xff000000L) >> 24);
			str = str + first;
			if ((byte) ((w & 0xff0000L) >> 16) == 0) {
				break;
			}
			byte b1 = (byte) ((w & 0xff0000L) >> 16);
			str = str + (char) b1;
			
			if ((byte) ((w & 65280L) >> 8) == 0) {
				break;
			}
			 b2 = (byte) ((w & 65280L) >> 8);
			str = str + (char) b2;
			b3 = (byte) (w & 255L);
			if (b3 == 0) {
				break;
			}
			str = str + (char) b3;
		}
		return str;
	}

	/**
	 * Splits text into lines with wrapText without width wrapping, so only line breaks divide it,
	 * then cuts each line at delimiter into at most 256 fields. The end of the line acts as a
	 * final delimiter, so "a=b" gives ["a","b"], "a=" gives ["a",""], and an empty line gives no
	 * fields because maxEntries is 0.
	 */
	private String[][] splitTable(String name, int delimiter) {
		String text = readText(name);
		String[] lines = wrapText(text, null, 0, false, false);
		String[][] entries = new String[lines.length][];
		for (int i = 0; i < entries.length; i++) {
			if (lines[i] != null) {
				text = lines[i];
				int maxEntries = text.length();
				if (maxEntries > 256) {
					maxEntries = 256;
				}
				entries[i] = new String[maxEntries];
				int count = 0;
				int start = 0;
				for (int j = 0; j <= text.length(); j++) {
					int chr = delimiter;
					if (j < text.length()) {
						chr = text.charAt(j);
					}
					if (chr == delimiter && count < maxEntries) {
						entries[i][count] = text.substring(start, j);
						start = j + 1;
						count++;
					}
				}
				String[] trimmed = new String[count];
				System.arraycopy(entries[i], 0, trimmed, 0, count);
				entries[i] = trimmed;
			}
		}
		return entries;
	}

	public final String[][] splitKeyValues(String name) {
		return splitTable(name, '=');
	}

	/**
	 * A negative length asks getResourceSize to measure the resource first; a missing or empty
	 * resource returns null.
	 */
	protected final byte[] loadResource(String name, int length) {
		if (length < 0) {
			length = getResourceSize(name);
		}
		name = resolvePath(name);
		if (length <= 0) {
			return null;
		}
		try {
			// If the class named by keys loads, the bytes are read in a loop by readResourceBytes;
			// otherwise the catch path reads them with one read call.
			Class.forName(unpackString(keys));
			return readResourceBytes(name, length);
		} catch (Exception e) {
			byte[] buffer = new byte[length];
			try {
				InputStream in = getClass().getResourceAsStream(name);
				in.read(buffer);
				in.close();
			} catch (Exception e2) {
			}
			return buffer;
		}
	}
	/**
	 * Keeps reading until the buffer is full or the stream ends. A missing resource returns a
	 * zero-filled buffer of the requested length.
	 */
	private final byte[] readResourceBytes(String name, int length) {
		byte[] buffer = new byte[length];
		InputStream in = null;
		DataInputStream din = null;
		try {
			if ((in = getClass().getResourceAsStream(name)) == null) {
				return buffer;
			}
			din = new DataInputStream(in);
			int total = 0;
			int offset = 0;
			while (true) {
				int read = din.read(buffer, offset, buffer.length - offset);
				total += read;
				offset = total;
				if (read == -1 || total >= buffer.length) {
					break;
				}
			}
			din.close();
		} catch (Exception e) {
		}
		return buffer;
	}

	private String readTextWithSeparator(String name, char separator) {
		String result;
		int size = getResourceSize(name);
		result = new String();
		byte[] data;
		if ((data = loadResource(name, size)) != null && data.length > 0) {
			int limit;
			// either of these two-byte headers marks XOR-encoded text
			if (data.length > 1 && data[0] == ';' && data[1] == 'C') {
				data = xorCycle(data, xorKey);
			} else if (data.length > 1 && data[0] == -101 && data[1] == -101) {
				data = xorCycle(data, xorKey);
			}
			int startIndex = 0;
			// The header checks run on the already XOR-decoded bytes; a leading '_' makes the text
			// start two bytes in.
			if (data.length >= 1 && data[0] == '_') {
				startIndex = 2;
			}
			// A 0xFF 0xFE byte-order mark switches to little-endian UTF-16 decoding.
			if (data.length >= 2 && data[0] == -1 && data[1] == -2) {
				result = decodeUtf16(data);
				return result;
			}
			char[] chars = new char[data.length - startIndex];
			int end = data.length;
			limit = chars.length + startIndex;
			// Text ends at the first zero byte, and chars is shrunk to match.
			for (int i = startIndex; i < end; i++) {
				if (data[i] == 0) {
					end = i;
					limit = end;
					chars = new char[end - startIndex];
					break;
				}
			}
			for (int i = 0; i < chars.length; i++) {
				int val = data[i + startIndex];
				if (val < 0) {
					val += 256;
				}
				chars[i] = (char) val;
			}
			// blank out separators and control codes, map single-byte Cyrillic to Unicode
			for (int i = startIndex; i < limit; i++) {
				int val = data[i];
				if (val < 0) {
					val += 256;
				}
				if ((char) val == 0) {
					break;
				}
				if ((char) val == separator) {
					chars[i - startIndex] = ' ';
				}
				// Only codes 0–9 are blanked, so '\n' and '\r' survive for wrapText to split on.
				if ((char) val < '\n') {
					chars[i - startIndex] = ' ';
				}
				if ((char) val >= 'À' && (char) val <= 'ÿ') {
					// Bytes 192–255 are shifted up by 848; for example 192 becomes 1040 (U+0410),
					// the start of the Unicode Cyrillic capitals.
					chars[i - startIndex] = (char) (val + 848);
				}
			}
			try {
				result = new String(chars);
				return result;
			} catch (Exception e) {
				return result;
			}
		}
		// null only when the resource is missing or empty.
		return null;
	}

	public final String readText(String name) {
		return readTextWithSeparator(name, ' ');
	}

	private static final byte[] identityBytes(byte[] data) {
		return data;
	}

	/**
	 * Splits at '\n' and '\r' and, when wrapToWidth is set, after the last space before the width
	 * passes maxWidth. A word with no space since the line start is broken mid-word. The end of
	 * the text acts as a line break, so the last line is always emitted and "" gives one empty
	 * line. With maxWidth 20 and 5-pixel characters, "aa bbb" overflows at the second 'b' and
	 * becomes "aa" (trailing space trimmed) and "bbb".
	 */
	private static String[] wrapText(String text, TextRenderer font, int maxWidth, boolean wrapToWidth, boolean trimmed) {
		char chr;
		int pos;
		int textLength = text.length();
		String[] lines = new String[text.length() + 1];
		int wordWidth = 0;
		int lineCount = 0;
		int xPos = 0;
		int lineChars = 0;
		int linePos = 0;
		int currentPos = 1;
		int nextPos = 0;
		for (pos = 0; pos < textLength + 1; pos++) {
			if (pos >= textLength) {
				chr = '\n';
			} else {
				chr = text.charAt(pos);
			}
			int width;
			if (wrapToWidth) {
				width = font.charWidth(chr);
			} else {
				// When wrapToWidth is false, font is never read, so a null font is allowed; every
				// character counts as 5 pixels.
				width = 5;
			}
			if (chr != '\n' && chr != '\r') {
				xPos += width;
				wordWidth += width;
			}
			switch (chr) {
				case '\n':
				case '\r':
					currentPos = pos;
					// Forcing xPos past maxWidth and setting chr to '\n' below both send this
					// character into the line-ending branch.
					xPos = maxWidth + 1;
					wordWidth = 0;
					if (pos < textLength) {
						// treat a CR LF or LF CR pair as one line break
						pos++;
						if (pos < textLength) {
							char nextChar = text.charAt(pos);
							if ((nextChar == '\n' || nextChar == '\r') && nextChar != chr) {
								pos++;
							}
						}
						nextPos = pos;
						pos--;
					} else {
						nextPos = textLength;
					}
					chr = '\n';
					break;
				case ' ':
					currentPos = pos + 1;
					wordWidth = 0;
					break;
			}
			if (xPos > maxWidth && wrapToWidth || chr == '\n') {
				if (currentPos == linePos && lineChars > 0) {
					currentPos = linePos + lineChars;
					wordWidth = 0;
					// Measures the part of the word carried onto the next line so that its width
					// counts toward the new line.
					if (pos < textLength && pos + 1 > currentPos) {
						wordWidth = font.stringWidth(text.substring(currentPos, pos + 1));
					}
				}
				if (currentPos > linePos) {
					lines[lineCount] = text.substring(linePos, currentPos);
				} else {
					lines[lineCount] = "";
				}
				linePos = currentPos;
				if (currentPos < nextPos) {
					linePos = nextPos;
				}
				currentPos = linePos;
				xPos = wordWidth;
				// Counts characters already consumed on the new line. After a line break it comes
				// out 0, because linePos has moved past the break characters.
				lineChars = pos - currentPos + 1;
				
				if (trimmed && lines[lineCount] != null && lines[lineCount].length() > 0) {
					while (lines[lineCount].length() > 0 && lines[lineCount].charAt(lines[lineCount].length() - 1) == ' ') {
						lines[lineCount] = lines[lineCount].substring(0, lines[lineCount].length() - 1);
					}
					
				}
				lineCount++;
			} else {
				lineChars++;
			}
			
		}
		String[] result = new String[lineCount];
		System.arraycopy(lines, 0, result, 0, lineCount);
		return result;
	}
	/**
	 * Always trims trailing spaces from each line.
	 */
	final String[] wrapText(String text, TextRenderer font, int maxWidth, boolean wrapToWidth) {
		return wrapText(text, font, maxWidth, wrapToWidth, true);
	}

	// Decodes little-endian UTF-16 text up to the first zero character.
	private static String decodeUtf16(byte[] data) {
		int startIndex = 0;
		int end = data.length;
		if (data.length >= 2 && data[0] == -1 && data[1] == -2) {
			startIndex = 2;
		}
		int length = 0;
		int i = startIndex;
		while (true) {
			// A unit ends the text only if both of its bytes are zero, so a character such as
			// U+0100 (bytes 00 01) does not stop decoding.
			if (i >= end || data[i] == 0 && (i + 1 >= end || data[i + 1] == 0)) {
				break;
			}
			length++;
			i += 2;
		}
		char[] chars = new char[length];
		int pos = startIndex;
		for (int idx = 0; idx < chars.length; idx++) {
			int b1 = data[pos];
			if (b1 < 0) {
				b1 += 256;
			}
			pos++;
			int b2 = data[pos];
			if (b2 < 0) {
				b2 += 256;
			}
			pos++;
			// Low byte first; the bytes 0x41 0x00 give 'A'.
			chars[idx] = (char) (b2 * 256 + b1);
		}
		String result = new String(chars);
		// A leading "_&" is dropped from the decoded text.
		if (result.length() >= 2 && result.charAt(0) == '_' && result.charAt(1) == '&') {
			result = result.substring(2, result.length());
		}
		return result;
	}
	public static final void clearInstance() {
		instance = null;
	}

	/**
	 * loadImage and loadImageWithFallback read through instance, so this must run before them; the
	 * NET_Lizard constructor does so.
	 */
	public static final void createInstance() {
		instance = new Resources();
	}
	/**
	 * Trims the area to the current clip, then handles three cases. Text that fits within w minus
	 * 2 is drawn at textX, textY with the given anchor. Wider text without scrolling is cut at the
	 * first character whose running width reaches w minus the ellipsis width, and "..." is added.
	 * Otherwise the text is drawn from x minus scrollOffset with TOP|LEFT (20). The clip is
	 * restored at the end.
	 */
	static final void drawScrollingText(Graphics g, TextRenderer font, String text, int x, int y, int w, int h, boolean allowScrolling, int textX, int textY, int anchor) {
		int origClipX = g.getClipX();
		int origClipY = g.getClipY();
		int origClipW = g.getClipWidth();
		int origClipH = g.getClipHeight();
		int clipX = x;
		int clipY = y;
		if (clipX < origClipX) {
			w -= origClipX - clipX;
			clipX = origClipX;
		}
		if (clipY < origClipY) {
			h -= origClipY - clipY;
			clipY = origClipY;
		}
		if (clipX + w > origClipX + origClipW) {
			w = origClipX + origClipW - clipX;
		}
		if (clipY + h > origClipY + origClipH) {
			h = origClipY + origClipH - clipY;
		}
		g.setClip(clipX, clipY, w, h);
		String ellipsis = "...";
		int textWidth = font.stringWidth(text) - font.spacing;
		int ellipsisWidth = font.stringWidth(ellipsis) - font.spacing;
		// Three quarters of an 'A' width, at least 1; an 8-pixel 'A' gives a 6-pixel step per
		// call.
		int scrollStep = (font.charWidth('A') * 6) >> 3;
		if (scrollStep < 1) {
			scrollStep = 1;
		}
		if (textWidth <= w - 2) {
			font.drawString(g, text, textX, textY, anchor);
		} else if (!allowScrolling) {
			String drawText = null;
			int width = 0;
			for (int i = 0; i < text.length(); i++) {
				width += font.charWidth(text.charAt(i));
				if (width >= w - ellipsisWidth) {
					drawText = text.substring(0, i) + ellipsis;
					break;
				}
			}
			if (drawText == null) {
				drawText = text;
			}
			font.drawString(g, drawText, textX, textY, anchor);
		} else {
			font.drawString(g, text, x - scrollOffset, textY, 20);
			scrollOffset += scrollStep;
			// Once the whole text has scrolled past, the offset becomes -w so the text enters
			// again from the right edge. scrollOffset is static, so every scrolling call advances
			// the same offset.
			if (scrollOffset >= textWidth) {
				scrollOffset = -w;
				scrollSteps++;
			}
		}
		g.setClip(origClipX, origClipY, origClipW, origClipH);
	}
	/**
	 * Returns the same array without copying it.
	 */
	private static final byte[] copyBytes(byte[] data) {
		return data;
	}
}
