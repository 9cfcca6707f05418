/*
 * Draws text as rows of bitmap glyphs loaded from one resource: a table of characters, one image
 * for each, and lineHeight set to the tallest image. Text is stored as a byte array of glyph
 * indexes, where -1 marks a line break. It can come from a string, from a length-prefixed record
 * at a byte offset in the same resource, or from joining two texts. setResourcePath must be called
 * before the first text is built, because that first construction loads the images, charset and
 * digit table that every instance shares.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RichText {
	public static int ALIGN_LEFT;
	public static int ALIGN_CENTER;
	public static int ALIGN_RIGHT;
	public static int ALIGN_BOTTOM;
	public static int ALIGN_TOP_RIGHT;

	static {
		ALIGN_LEFT = 0;
		ALIGN_CENTER = 1;
		ALIGN_RIGHT = 2;
		ALIGN_BOTTOM = 3;
		ALIGN_TOP_RIGHT = 4;
	}

	/**
	 * The position of each character here is the digit value stored in digitCodes.
	 */
	private static String digits = "0123456789";
	private static String resourcePath;
	/**
	 * Stays open between record reads so later offsets can be reached by skipping forward;
	 * streamPos is the byte offset the stream has reached.
	 */
	private static DataInputStream stream;
	private static int streamPos;
	private byte[] glyphs;
	private static Image[] images;
	private static char[] charset;
	public int width;
	private static int lineHeight;
	public int lineCount;

	public RichText(final int record) {
		if (images == null) {
			loadImages();
		}
		glyphs = readRecord(record);

		// This is the sum of every glyph width with breaks ignored, so a text of several lines
		// gets its total width, not the width of its widest line.
		width = measureWidth(this);
		countLines();
	}

	private RichText(final byte[] glyphs) {
		if (images == null) {
			loadImages();
		}
		this.glyphs = glyphs;

		width = measureWidth(this);
		countLines();
	}

	public RichText(final String text) {
		if (images == null) {
			loadImages();
		}
		glyphs = new byte[text.length()];
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			// A character missing from the charset is mapped to glyph 0 by indexOf.
			glyphs[i] = c != '\n' ? indexOf(c) : (byte) -1;
		}

		width = measureWidth(this);
		countLines();
	}

	public static RichText concat(final RichText first, final RichText second) {
		final byte[] buffer = new byte[first.glyphs.length + second.glyphs.length];

		System.arraycopy(first.glyphs, 0, buffer, 0, first.glyphs.length);
		System.arraycopy(second.glyphs, 0, buffer, first.glyphs.length, second.glyphs.length);

		return new RichText(buffer);
	}

	private static byte[] readRecord(final int record) {
		// Skipping cannot move backwards, so an offset behind the current position reopens the
		// resource from its start.
		if (stream == null || streamPos > record) {
			stream = GameUtil.openResourceStream(resourcePath);
			streamPos = 0;
		}
		byte[] bytes = null;
		try {
			stream.skipBytes(record - streamPos);
			streamPos = record;
			bytes = new byte[stream.readShort()];
			stream.readFully(bytes);
			// The position moves past the two-byte length and the data: record 100 holding 6 bytes
			// leaves streamPos at 108.
			streamPos += 2 + bytes.length;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bytes;
	}

	public static void closeStream() {
		try {
			if (stream != null) {
				stream.close();
				stream = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setResourcePath(final String path) {
		resourcePath = path;
	}

	private static boolean loadImages() {
		try {
			lineHeight = 0;

			final DataInputStream stream = GameUtil.openResourceStream(resourcePath);
			final int headerSize = stream.readInt();
			stream.skipBytes(headerSize);

			// The & 0xFF reads the count as unsigned, 0 to 255, instead of as a negative byte.
			images = new Image[stream.readByte() & 0xFF];
			charset = new char[images.length];

			for (int b = 0; b < charset.length; b++) {
				charset[b] = stream.readChar();
			}

			for (int b = 0; b < images.length; b++) {
				byte[] buffer = new byte[stream.readShort()];
				stream.readFully(buffer);
				images[b] = Image.createImage(buffer, 0, buffer.length);

				if (images[b].getHeight() > lineHeight) {
					lineHeight = images[b].getHeight();
				}
			}

			stream.close();
		} catch (Exception e) {
			e.printStackTrace();

			return false;
		}
		// This must run after charset is filled, because indexOf searches it.
		initDigits();

		return true;
	}

	private static int measureWidth(final RichText text) {
		int w = 0;

		for (int b = 0; b < text.glyphs.length; b++) {
			if (text.glyphs[b] != -1) {
				w += images[text.glyphs[b]].getWidth();
			}
		}

		return w;
	}

	private void paintText(final Graphics g, int x, int y, final int align) {
		int offset = 0;

		// By default y is the vertical centre of the first line and x its left edge. ALIGN_CENTER
		// and ALIGN_RIGHT use the full width, e.g. width 40 and lineHeight 12 with ALIGN_CENTER at
		// (100,50) start drawing at (80,44). ALIGN_BOTTOM undoes the shift so y is the top edge,
		// and ALIGN_TOP_RIGHT lifts the text one more half line and right-aligns it.
		y -= lineHeight / 2;
		if (align == ALIGN_CENTER) {
			x -= width / 2;
		} else if (align == ALIGN_RIGHT) {
			x -= width;
		} else if (align == ALIGN_BOTTOM) {
			y += lineHeight / 2;
		} else if (align == ALIGN_TOP_RIGHT) {
			y -= lineHeight / 2;
			x -= width;
		}

		for (int b = 0; b < glyphs.length; b++) {
			final byte code;

			// A -1 starts a new line: x returns to the left edge and y moves down one lineHeight.
			if ((code = glyphs[b]) == -1) {
				offset = 0;
				y += lineHeight;
			} else {
				// Anchor 0 places each image by its top-left corner.
				g.drawImage(images[code], offset + x, y, 0);
				offset += images[code].getWidth();
			}
		}
	}

	public static void wrap(final RichText text, int maxWidth) {
		// 20 pixels of the limit are kept back as a margin.
		maxWidth -= 20;
		int width = 0;
		int lastWord = 0;
		int lastChar = 0;

		for (int b = 0; b < text.length(); b++) {
			if ((width += text.charWidth(b)) > maxWidth || text.isCharAt(b, '\n')) {
				final int overflowAt = b;

				// step back to the previous space or line break, unless the line has none
				for (width = 0; !text.isCharAt(b, ' ') && !text.isCharAt(b, '\n') && b > lastWord; --b) {
				}
				// If the line has no space since its start, the overflowing glyph itself is turned
				// into the break.
				if (b == lastWord) {
					b = overflowAt;
				}
				// With a limit of 80 and "aaa bbb", where the second b passes 80, the backtrack
				// stops at the space, which becomes -1. The loop then resumes after it with width
				// 0.
				text.setChar(b, -1);
				lastWord = b;

				// lastWord becomes the first glyph after the break and any spaces or breaks
				// following it, which is the lower bound for the next backtrack.
				while (lastWord < text.length() && (text.isCharAt(lastWord, ' ') || text.isCharAt(lastWord, '\n'))) {
					lastWord++;
				}
			}
		}
		// Only the line count is refreshed here; width keeps the value measured at construction.
		text.countLines();
	}

	public final void draw(final Graphics g, final int x, final int y, final int align) {
		paintText(g, x, y, align);
	}

	public final int length() {
		return glyphs.length;
	}

	private boolean isCharAt(final int pos, final char c) {
		boolean res = false;

		// A -1 entry matches only '\n', so breaks from wrap and from the string constructor both
		// count as newlines.
		if (glyphs[pos] != -1) {
			if (charset[glyphs[pos]] == c) {
				res = true;
			}
		} else {
			if (c == '\n') {
				res = true;
			}
		}

		return res;
	}

	public final void setChar(final int pos, final int c) {
		glyphs[pos] = (byte) c;
	}

	private int charWidth(final int b) {
		int res = 0;

		if (glyphs[b] != -1) {
			res = images[glyphs[b]].getWidth();
		}

		return res;
	}

	private static byte indexOf(final char ch) {
		for (int b = 0; b < charset.length; b++) {
			if (charset[b] == ch) {
				return (byte) b;
			}
		}

		return 0;
	}

	private void countLines() {
		// This is one line plus one per break, so an empty text still counts as one line.
		lineCount = 1;
		for (int b = 0; b < glyphs.length; b++) {
			if (glyphs[b] == -1) {
				lineCount++;
			}
		}
	}

	private static byte[] digitCodes;

	private static void initDigits() {
		digitCodes = new byte[10];

		for (int b = 0; b < digitCodes.length; b++) {
			digitCodes[b] = indexOf(digits.charAt(b));
		}
	}

	/**
	 * Returns the glyph index for a digit from 0 to 9; digitCodes exists only after the first text
	 * has been built.
	 */
	public static int getDigit(final int digit) {
		return digitCodes[digit];
	}
}
