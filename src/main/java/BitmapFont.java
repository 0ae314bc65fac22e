/*
 * Loads a font resource and draws or measures text with it, one font entry per glyph strip image.
 * loadFont must run after the language index is chosen: it calls updateFontPath, which sets the
 * shared letter-range bounds, then fills every per-entry array, using readGlyph to decode images
 * and record frame counts in glyphSpans. drawChars turns each character into a cell number in its
 * entry's strip (uppercase letters, then lowercase, then the entry's label characters), finds the
 * cell's x and width from a fixed width or a per-cell width table, and may overlay an accent cut
 * from the strip's last cells. charWidth repeats the cell lookup to measure text, and drawChars
 * relies on it for right and centred anchoring.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font renderer supporting fixed and variable-width glyph strips,
 * accent overlays and Latin, Greek and Cyrillic letter ranges.
 */
public final class BitmapFont {
	
	public static String resourceSuffix;
	/** Number of font image entries */
	public static int glyphCount;
	
	/** Current font file path */
	public static String currentFontPath;
	
	// Character range definitions
	/** First uppercase character code */
	private static int upperCharStart = 65;
	/** Last uppercase character code */
	private static int upperCharEnd = 90;
	/** First lowercase character code */
	private static int lowerCharStart = 97;
	/** Last lowercase character code */
	private static int lowerCharEnd = 122;
	
	// Glyph data arrays
	/** Glyph strip image for each font */
	public static Image[] glyphImages;
	/** Frame count of each font entry, with bit 0x80 as an extra flag */
	public static byte[] glyphSpans;
	/**
	 * Characters drawn as a base letter plus an accent, matched by position with charSet2 and
	 * charFlags.
	 */
	private static String charSet1;
	private static String charSet2;
	/**
	 * Accent kind for each charSet1 position; a value of 0 or less draws no accent.
	 */
	private static byte[] charFlags;
	/**
	 * Per-entry extra characters, in the order their cells follow the letter cells in the strip.
	 */
	private static String[] glyphLabels;
	/**
	 * Per-entry line height, used for vertical anchoring and by getLineHeight.
	 */
	private static byte[] glyphHeights;
	/**
	 * Per-entry fixed cell width, or -1 when the entry uses a width table.
	 */
	private static byte[] glyphWidths;
	/**
	 * Per-entry strip height; each cell is drawn at this height and each accent at half of it.
	 */
	private static byte[] glyphRowHeights;
	/**
	 * Added to the accent's horizontal centre.
	 */
	private static byte[] glyphLeftPad;
	/**
	 * Accent bottom offset for small letters and for every character of uppercase-only entries.
	 */
	private static byte[] glyphYOffset;
	/**
	 * Accent bottom offset for capitals and labels in mixed-case entries.
	 */
	private static byte[] glyphBaseline;
	/**
	 * Per-entry cell widths in strip order; the last cells hold the accents.
	 */
	private static byte[][] variableWidthTables;
	private static boolean[] glyphFlags1;
	/**
	 * When set, the strip holds only capitals and lowercase input is folded to them.
	 */
	private static boolean[] glyphUpperCaseOnly;
	/**
	 * Signed extra advance added after each character.
	 */
	private static byte[] glyphTrackingOffsets;
	/**
	 * Space advance for variable-width entries.
	 */
	private static byte[] glyphSpacingWidths;
	public static int currentFont;
	
	// Language configuration
	public static String[] languageCodes;
	/**
	 * Appropriate suffix for the current language font.
	 */
	public static String langSuffix;
	
	// Alphabet sizes
	private static int upperCount;
	private static int lowerCount;
	private static int letterCount;
	
	// Prompt images
	public static Image[] promptImages = null;
	
	/** Buffer for character rendering to avoid allocations */
	private static char[] charBuffer = new char[64];
	public static boolean loaded;
	
	// Language state
	public static String language = null;
	public static int languageCount = -1;
	/**
	 * -1 means no language has been chosen; loadPromptImages checks this before loading /lpno.
	 */
	public static int currentLangIndex = -1;
	
	public static String basePath;
	public static String portalUrl;
	public static String demoMessage;
	public static String demoUrl;
	
	static {
		// Counts are end minus start, so one less than the letters in a range: Latin 'A'..'Z'
		// gives 90 − 65 = 25, and letterCount is 50. Cell numbers below build on these values.
		upperCount = upperCharEnd - upperCharStart;
		lowerCount = lowerCharEnd - lowerCharStart;
		letterCount = upperCount + lowerCount;
	}
	
	/**
	 * Picks the font resource and letter ranges from languageCodes[currentLangIndex], so both must
	 * be set first. "el" and "ru" match case-insensitively; any other code selects Latin "/font".
	 * Returns whether the path changed and, if so, drops the references held in glyphImages.
	 */
	private static boolean updateFontPath() {
		// Determine font file based on current language
		String newPath;
		if (languageCodes[currentLangIndex].toLowerCase().equals("el")) {
			newPath = "/font__el";
			upperCharStart = 913; // Greek uppercase start
			upperCharEnd = 937;   // Greek uppercase end
			lowerCharStart = 945; // Greek lowercase start
			lowerCharEnd = 969;   // Greek lowercase end
		} else if (languageCodes[currentLangIndex].toLowerCase().equals("ru")) {
			newPath = "/font__ru";
			upperCharStart = 1040; // Cyrillic uppercase start
			upperCharEnd = 1071;   // Cyrillic uppercase end
			lowerCharStart = 1072; // Cyrillic lowercase start
			lowerCharEnd = 1103;   // Cyrillic lowercase end
		} else {
			newPath = "/font";
			upperCharStart = 65; // Latin uppercase start
			upperCharEnd = 90;   // Latin uppercase end
			lowerCharStart = 97; // Latin lowercase start
			lowerCharEnd = 122;  // Latin lowercase end
		}
		upperCount = upperCharEnd - upperCharStart;
		lowerCount = lowerCharEnd - lowerCharStart;
		letterCount = upperCount + lowerCount;
		
		boolean changed = !newPath.equals(currentFontPath);
		// Nothing to clear on the first load, while glyphImages is still null.
		boolean removeFonts = changed && glyphImages != null && glyphImages.length > 0;
		if (removeFonts) {
			for (int i = glyphImages.length - 1; i > -1; --i) {
				glyphImages[i] = null;
			}
		}
		currentFontPath = newPath;
		return changed;
	}
	
	/**
	 * Sets the resource suffix for the given language code.
	 * Returns true only when an existing short suffix is kept unchanged.
	 */
	public static final boolean setLanguage(final String language) {
		if (language.equals("ru")) {
			langSuffix = "__ru";
			return false;
		} else if (language.equals("el")) {
			langSuffix = "__el";
			return false;
		} else if (langSuffix == null || langSuffix.length() > 3) {
			langSuffix = "";
			return false;
		}
		return true;
	}
	
	/**
	 * Reads the stream in order: entry count, the image records, the accent mapping strings and
	 * their kind bytes, then one property block per entry. Each block is a label string and a
	 * count of tagged records; slots after an animated entry's first frame receive copies of its
	 * properties.
	 */
	public static final void loadFont(final DataInputStream dis) throws IOException {
		updateFontPath();
		glyphCount = dis.readShort();
		glyphImages = new Image[glyphCount];
		glyphSpans = new byte[BitmapFont.glyphCount];
		// readGlyph stores each entry's frame count in glyphSpans, so the index jumps over the
		// slots its frames filled. The sign bit is flag 0x4, not part of the count.
		for (int i = 0; i < BitmapFont.glyphCount; i += BitmapFont.glyphSpans[i] & 0x7F) {
			readGlyph(dis, BitmapFont.glyphImages, BitmapFont.glyphSpans, i, -1, false);
		}
		// charSet1 and charSet2 pair up by position: a character found in charSet1 is drawn as the
		// charSet2 character at the same index, with the accent kind charFlags holds there.
		BitmapFont.charSet1 = dis.readUTF();
		BitmapFont.charSet2 = dis.readUTF();
		BitmapFont.charFlags = new byte[dis.readShort()];
		if (BitmapFont.charFlags.length > 0) {
			dis.readFully(BitmapFont.charFlags, 0, BitmapFont.charFlags.length);
		}
		// A short is read and discarded here, and again before the property blocks, keeping the
		// stream aligned.
		dis.readShort();
		BitmapFont.glyphLabels = new String[BitmapFont.glyphCount];
		BitmapFont.glyphHeights = new byte[BitmapFont.glyphCount];
		BitmapFont.glyphWidths = new byte[BitmapFont.glyphCount];
		BitmapFont.glyphRowHeights = new byte[BitmapFont.glyphCount];
		BitmapFont.glyphLeftPad = new byte[BitmapFont.glyphCount];
		BitmapFont.glyphYOffset = new byte[BitmapFont.glyphCount];
		BitmapFont.glyphBaseline = new byte[BitmapFont.glyphCount];
		BitmapFont.glyphFlags1 = new boolean[BitmapFont.glyphCount];
		BitmapFont.glyphUpperCaseOnly = new boolean[BitmapFont.glyphCount];
		BitmapFont.variableWidthTables = new byte[BitmapFont.glyphCount][];
		BitmapFont.glyphTrackingOffsets = new byte[BitmapFont.glyphCount];
		BitmapFont.glyphSpacingWidths = new byte[BitmapFont.glyphCount];
		dis.readShort();
		for (int j = 0; j < BitmapFont.glyphCount; ++j) {
			int frames = BitmapFont.glyphSpans[j] & 0x7F;
			BitmapFont.glyphLabels[j] = dis.readUTF();
			int labelCount = BitmapFont.glyphLabels[j].length();
			// Row height is the strip's pixel height; line height adds a quarter, so a 16-pixel
			// strip gives 16 + (16 >> 2) = 20 unless a tag 4 record overrides it.
			BitmapFont.glyphRowHeights[j] = BitmapFont.glyphHeights[j] = (byte)BitmapFont.glyphImages[j].getHeight();
			BitmapFont.glyphHeights[j] += BitmapFont.glyphHeights[j] >> 2;
			BitmapFont.glyphUpperCaseOnly[j] = false;
			BitmapFont.variableWidthTables[j] = null;
			BitmapFont.glyphTrackingOffsets[j] = 0;
			int k = dis.readShort();
			// Each record is a tag byte and its payload; a tag outside 0..8 consumes only its tag
			// byte. Fields with no record stay zero, false or null.
			while (--k >= 0) {
				switch (dis.readByte()) {
					case 0: {
						BitmapFont.glyphUpperCaseOnly[j] = dis.readBoolean();
						continue;
					}
					case 1: {
						BitmapFont.variableWidthTables[j] = new byte[dis.readShort()];
						if (BitmapFont.variableWidthTables[j].length > 0) {
							dis.readFully(BitmapFont.variableWidthTables[j]);
							continue;
						}
						continue;
					}
					case 2: {
						BitmapFont.glyphTrackingOffsets[j] = dis.readByte();
						continue;
					}
					case 3: {
						BitmapFont.glyphBaseline[j] = dis.readByte();
						continue;
					}
					case 4: {
						BitmapFont.glyphHeights[j] = dis.readByte();
						continue;
					}
					case 5: {
						BitmapFont.glyphLeftPad[j] = dis.readByte();
						continue;
					}
					case 6: {
						BitmapFont.glyphYOffset[j] = dis.readByte();
						continue;
					}
					case 7: {
						BitmapFont.glyphFlags1[j] = dis.readByte() != 0;
						continue;
					}
					case 8: {
						BitmapFont.glyphSpacingWidths[j] = dis.readByte();
						continue;
					}
				}
			}
			// A width table marks the entry as variable width with -1, which drawChars and
			// charWidth test. Without a positive spacing record, a space takes the width of cell
			// 0.
			if (BitmapFont.variableWidthTables[j] != null) {
				BitmapFont.glyphWidths[j] = -1;
				if (BitmapFont.glyphSpacingWidths[j] <= 0) {
					BitmapFont.glyphSpacingWidths[j] = BitmapFont.variableWidthTables[j][0];
				}
			} else if (BitmapFont.glyphUpperCaseOnly[j]) {
				// Fixed cell width is the strip width divided by the letter count plus labels;
				// uppercase-only strips count only the capitals. A Latin strip 560 pixels wide
				// with 6 labels gives 560 / (50 + 6) = 10.
				BitmapFont.glyphWidths[j] = (byte)(BitmapFont.glyphImages[j].getWidth() / (BitmapFont.letterCount - BitmapFont.lowerCount + labelCount));
			} else {
				BitmapFont.glyphWidths[j] = (byte)(BitmapFont.glyphImages[j].getWidth() / (BitmapFont.letterCount + labelCount));
			}
			// Later frames of an animated entry occupy the next slots and share the first frame's
			// properties; advancing j here makes the outer loop resume after them.
			while (frames > 1) {
				++j;
				BitmapFont.glyphLabels[j] = BitmapFont.glyphLabels[j - 1];
				labelCount = BitmapFont.glyphLabels[j].length();
				BitmapFont.glyphHeights[j] = BitmapFont.glyphHeights[j - 1];
				BitmapFont.glyphWidths[j] = BitmapFont.glyphWidths[j - 1];
				BitmapFont.glyphRowHeights[j] = BitmapFont.glyphRowHeights[j - 1];
				BitmapFont.glyphUpperCaseOnly[j] = BitmapFont.glyphUpperCaseOnly[j - 1];
				BitmapFont.variableWidthTables[j] = BitmapFont.variableWidthTables[j - 1];
				BitmapFont.glyphTrackingOffsets[j] = BitmapFont.glyphTrackingOffsets[j - 1];
				BitmapFont.glyphSpacingWidths[j] = BitmapFont.glyphSpacingWidths[j - 1];
				BitmapFont.glyphYOffset[j] = BitmapFont.glyphYOffset[j - 1];
				BitmapFont.glyphLeftPad[j] = BitmapFont.glyphLeftPad[j - 1];
				BitmapFont.glyphBaseline[j] = BitmapFont.glyphBaseline[j - 1];
				BitmapFont.glyphFlags1[j] = BitmapFont.glyphFlags1[j - 1];
				--frames;
			}
		}
	}
	
	/**
	 * Draws a region of char data using the specified font
	 * @param index font id
	 * @param chars	character data
	 * @param offset first character to draw
	 * @param len number of characters to draw
	 * @param x anchor x
	 * @param y anchor y
	 * @param anchor Graphics anchor flags
	 */
	public static final void drawChars(final Graphics g, final int index, final char[] chars, final int offset, final int len, int x, int y, final int anchor) {
		// Draws nothing before loadFont has run or when index is past the last entry.
		if (BitmapFont.variableWidthTables == null || index >= BitmapFont.variableWidthTables.length) {
			return;
		}
		final Image img = BitmapFont.glyphImages[index];
		byte glyphYOffset = BitmapFont.glyphYOffset[index];
		byte glyphLeftPad = BitmapFont.glyphLeftPad[index];
		byte glyphBaseline = BitmapFont.glyphBaseline[index];
		boolean upperCaseOnly = BitmapFont.glyphUpperCaseOnly[index];
		// LEFT and TOP need no shift.
		// charsWidth measures from index 0, so the run's width is the difference of two widths.
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= charsWidth(index, chars, offset + len) - charsWidth(index, chars, offset);
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= charsWidth(index, chars, offset + len) - charsWidth(index, chars, offset) >> 1;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= BitmapFont.glyphHeights[index];
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= BitmapFont.glyphHeights[index] >> 1;
		}
		int srcY = 0;
		// A space advances by the fixed cell width, or by the spacing width in variable-width
		// mode, plus tracking.
		final int spaceWidth = (BitmapFont.glyphWidths[index] != -1) ? BitmapFont.glyphWidths[index] : BitmapFont.glyphSpacingWidths[index];
		int srcWidth = spaceWidth;
		int srcHeight = BitmapFont.glyphRowHeights[index];
		int glyphIndex = 0;
		byte tracking = BitmapFont.glyphTrackingOffsets[index];
		// Number of cell widths in the table; 0 in fixed mode, where no table exists.
		int charDataCnt = (BitmapFont.glyphWidths[index] != -1) ? 0 : BitmapFont.variableWidthTables[index].length;
		// Label cells follow the letters: in Latin, capitals take cells 0..25 and lowercase
		// 26..51, so labels start at 52. An uppercase-only strip has no lowercase cells, so its
		// labels start at 26.
		int labelStart = letterCount + 2;
		if (upperCaseOnly) {
			labelStart = lowerCount + 1;
		}
		for (int i = offset, iEnd = offset + len; i < iEnd; ++i) {
			char c = chars[i];
			// Uppercase-only entries fold letters of the current alphabet, and plain a..z when
			// that alphabet is not Latin. The fold subtracts 32 in all three alphabets, so under
			// Greek 'b' (98) + 913 − 945 gives 'B' (66).
			if ((upperCaseOnly && ((c >= upperCharStart && c <= upperCharEnd) || (c >= lowerCharStart && c <= lowerCharEnd) || (lowerCharStart != 97 && c >= 'a' && c <= 'z')))) {
				c = toUpperCase(c);
			}
			boolean smallLetter = false;
			byte accentKind = 0;
			boolean inUpperRange = c >= upperCharStart && c <= upperCharEnd;
			boolean inLowerRange = false;
			if (!inUpperRange && !upperCaseOnly) {
				inLowerRange = (c >= lowerCharStart && c <= lowerCharEnd);
			}
			// Characters outside the alphabet are looked up in charSet1; a match swaps in its base
			// letter and accent kind, then the range tests run again on the new character.
			if (!inUpperRange && !inLowerRange) {
				for (int qf = charSet1.length(), q = 0; q < qf; ++q) {
					if (charSet1.charAt(q) == c) {
						c = charSet2.charAt(q);
						accentKind = charFlags[q];
						if (upperCaseOnly) {
							c = toUpperCase(c);
						}
						break;
					}
				}
				inUpperRange = (c >= upperCharStart && c <= upperCharEnd);
				inLowerRange = false;
				if (!inUpperRange && !upperCaseOnly) {
					inLowerRange = (c >= lowerCharStart && c <= lowerCharEnd);
				}
			}
			// letters of the current alphabet
			if (inUpperRange) {
				// Capitals of an uppercase-only entry count as small letters, which places their
				// accent at glyphYOffset.
				glyphIndex = c - upperCharStart;
				if (upperCaseOnly) {
					smallLetter = true;
				}
			} else if (inLowerRange) {
				// Lowercase cells follow the capitals: Latin 'c' gives 99 − 97 + 25 + 1 = 28.
				glyphIndex = c - lowerCharStart + upperCount + 1;
				smallLetter = true;
			} else {
				if (c == ' ') {
					x += spaceWidth + tracking;
					continue;
				}
				final int labelCount = glyphLabels[index].length();
				// A character matching no label is drawn as cell 0, the cell charWidth measures.
				glyphIndex = 0;
				char t = c;
				// In uppercase-only entries the five listed lowercase letters also match a label
				// holding their uppercase form.
				if (upperCaseOnly) {
					if (c == '\u00e7') {
						t = '\u00c7';
					} else if (c == '\u0105') {
						t = '\u0104';
					} else if (c == '\u0119') {
						t = '\u0118';
					} else if (c == '\u0142') {
						t = '\u0141';
					} else if (c == '\u017c') {
						t = '\u017b';
					}
				}
				for (int q2 = 0; q2 < labelCount; ++q2) {
					char r;
					if ((r = glyphLabels[index].charAt(q2)) == c || (upperCaseOnly && r == t)) {
						glyphIndex = q2 + labelStart;
						break;
					}
				}
			}
			int srcX;
			// Variable width: x is the sum of the widths of all earlier cells. With widths {5, 6,
			// 7} and glyphIndex 2, srcX is 5 + 6 = 11 and srcWidth is 7. A cell number at or past
			// the table length fails the loop test at once and draws cell 0.
			if (BitmapFont.glyphWidths[index] == -1) {
				srcX = 0;
				int p = 0;
				while (glyphIndex > p && glyphIndex < charDataCnt) {
					srcX += BitmapFont.variableWidthTables[index][p];
					++p;
				}
				srcWidth = BitmapFont.variableWidthTables[index][p];
			} else {
				// Fixed width: cell 28 at width 10 starts at x 280.
				srcX = glyphIndex * srcWidth;
			}
			g.drawRegion(img, srcX, srcY, srcWidth, srcHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
			if (accentKind > 0) {
				// accent overlay taken from the last cells of the strip
				int j = srcWidth >> 1;
				// k counts cells back from the strip's end: kinds 1..3 use the fourth-last cell, 4
				// and 5 the third-last, 6 and 7 the second-last, and any kind above 7 the last.
				int k = 4;
				if (accentKind == 4 || accentKind == 5) {
					k = 3;
				} else if (accentKind == 6 || accentKind == 7) {
					k = 2;
				} else if (accentKind > 7) {
					k = 1;
				}
				int accentWidth;
				int accentSrcX;
				if (BitmapFont.glyphWidths[index] == -1) {
					accentWidth = BitmapFont.variableWidthTables[index][charDataCnt - k];
					accentSrcX = BitmapFont.glyphImages[index].getWidth();
					for (int r2 = k; r2 > 0; --r2) {
						accentSrcX -= BitmapFont.variableWidthTables[index][charDataCnt - r2];
					}
				} else {
					accentWidth = srcWidth;
					accentSrcX = BitmapFont.glyphImages[index].getWidth() - accentWidth * k;
				}
				// Each accent cell holds two accents stacked in halves of the row; odd kinds 3, 5,
				// 7 and 9 take the lower half.
				if (accentKind == 3 || accentKind == 5 || accentKind == 7 || accentKind == 9) {
					srcY = BitmapFont.glyphRowHeights[index] >> 1;
				}
				// Kind 2 moves the accent right by half its width.
				if (accentKind == 2) {
					j += accentWidth >> 1;
				}
				// The accent is centred on the glyph's middle plus the entry's left pad, and its
				// bottom sits one pixel above the baseline, or above glyphYOffset for small
				// letters.
				int accentX = j + glyphLeftPad;
				int accentY = glyphBaseline;
				if (smallLetter || upperCaseOnly) {
					accentY = glyphYOffset;
				}
				--accentY;
				g.drawRegion(img, accentSrcX, srcY, accentWidth, BitmapFont.glyphRowHeights[index] >> 1, 0, x + accentX, y + accentY, Graphics.BOTTOM | Graphics.HCENTER);
				// Restores srcY because the next character's drawRegion reads it as its top row.
				srcY = 0;
			}
			// Advance by the drawn cell's width plus tracking, which can be negative since it is a
			// signed byte.
			x += srcWidth + tracking;
		}
	}

	/**
	 * Copies s into the shared charBuffer, growing it when s is longer and never shrinking it, and
	 * returns the character count. The next call overwrites the buffer, so callers draw from it
	 * before calling again.
	 */
	private static int copyToBuffer(String s) {
		final int len = s.length();
		if (charBuffer.length < len) {
			charBuffer = new char[len];
		}
		s.getChars(0, len, charBuffer, 0);
		return len;
	}
	
	public static final void drawString(final Graphics g, final int index, final String s, final int x, final int y, final int anchor) {
		final int len = copyToBuffer(s);
		drawChars(g, index, charBuffer, 0, len, x, y, anchor);
	}
	
	/**
	 * Sums each character's width and subtracts one tracking offset, leaving no gap after the last
	 * character. Returns -1 before loadFont or for an out-of-range index.
	 */
	public static final int stringWidth(final int index, final String s) {
		if(variableWidthTables == null || index >= variableWidthTables.length) {
			return -1;
		}
		int width = 0;
		for (int l = s.length(), i = 0; i < l; ++i) {
			width += charWidth(index, s.charAt(i));
		}
		return width - glyphTrackingOffsets[index];
	}
	
	/**
	 * Measures chars[0..len), always from index 0; drawChars subtracts two such prefix widths to
	 * get the width of a run in the middle.
	 */
	public static final int charsWidth(final int index, final char[] chars, final int len) {
		int width = 0;
		for (int i = 0; i < len; ++i) {
			width += charWidth(index, chars[i]);
		}
		return width;
	}
	
	/**
	 * Fixed-width entries return the cell width for every character, spaces included.
	 * Variable-width entries repeat drawChars' mapping to find the cell and return its table width
	 * plus tracking. The result is -1 before loadFont or for an out-of-range index.
	 */
	public static final int charWidth(final int index, char c) {
		if (variableWidthTables == null || index >= variableWidthTables.length) {
			return -1;
		}
		final boolean upperCaseOnly = glyphUpperCaseOnly[index];
		int width = glyphWidths[index];
		if (width == -1) {
			boolean inUpperRange = c >= upperCharStart && c <= upperCharEnd;
			boolean inLowerRange = false;
			if (!inUpperRange && !upperCaseOnly) {
				inLowerRange = (c >= lowerCharStart && c <= lowerCharEnd);
			}
			// Only the base letter is measured; the accent overlay adds no advance in drawChars
			// either.
			if (!inUpperRange && !inLowerRange) {
				for (int q = charSet1.length(), i = 0; i < q; ++i) {
					if (charSet1.charAt(i) == c) {
						c = charSet2.charAt(i);
						break;
					}
				}
			}
			if (upperCaseOnly && ((c >= upperCharStart && c <= upperCharEnd) || (c >= lowerCharStart && c <= lowerCharEnd) || (lowerCharStart != 97 && c >= 'a' && c <= 'z'))) {
				c = toUpperCase(c);
			}
			// letters of the current alphabet
			int cell;
			if (c >= upperCharStart && c <= upperCharEnd) {
				cell = c - upperCharStart;
			} else if (c >= lowerCharStart && c <= lowerCharEnd) {
				final char lowerIndex = (char)(c - lowerCharStart);
				if (upperCaseOnly) {
					// This sum reduces to lowerIndex, the cell of the matching capital in an
					// uppercase-only strip.
					cell = lowerIndex + upperCount + 1 - (upperCount + 1);
				} else {
					cell = lowerIndex + upperCount + 1;
				}
			} else {
				if (c == ' ') {
					return glyphSpacingWidths[index] + glyphTrackingOffsets[index];
				}
				final int labelCount = glyphLabels[index].length();
				cell = 0;
				for (int q2 = 0; q2 < labelCount; ++q2) {
					if (glyphLabels[index].charAt(q2) == c) {
						// Label cells start after the capitals in an uppercase-only strip
						// (letterCount − lowerCount + 1, 26 in Latin) and after both cases
						// otherwise (letterCount + 2, 52 in Latin).
						cell = (upperCaseOnly ? (q2 + letterCount - lowerCount + 1) : (q2 + letterCount + 2));
						break;
					}
				}
			}
			// An unmatched character measures as cell 0, the cell drawChars draws for it.
			width = variableWidthTables[index][cell] + glyphTrackingOffsets[index];
		}
		return width;
	}
	
	/**
	 * Maps a lowercase letter of the current alphabet to its capital by adding upperCharStart −
	 * lowerCharStart; capitals come back unchanged. Greek final sigma U+03C2 needs its own case,
	 * since shifting 962 by −32 would give U+03A2, which holds no letter.
	 */
	public static final char toUpperCase(final char c) {
		if (c >= upperCharStart && c <= upperCharEnd) {
			return c;
		}
		if (c == '\u03c2') {
			return '\u03a3';
		}
		return (char)(c + upperCharStart - lowerCharStart);
	}
	
	/**
	 * Returns the line height, the strip height plus a quarter unless a tag 4 record set it, or -1
	 * before loadFont or for an out-of-range index.
	 */
	public static final int getLineHeight(final int index) {
		if (glyphHeights == null || index >= glyphHeights.length) {
			return -1;
		}
		return glyphHeights[index];
	}
	
	/**
	 * Reads one image record: a flag byte, a data length, the encoded image and, for animations
	 * (flag 0x2), a frame count and one patch list per later frame. A patch list is a count (one
	 * unsigned byte, or 0 then a short) and that many 3-byte records of short offset and byte
	 * value, each overwriting one byte of the base data. With index below 0 every frame is built
	 * into consecutive slots from charIndex; otherwise only frame index is built.
	 */
	public static final void readGlyph(final DataInputStream dis, final Image[] fontGrid, final byte[] fontSpans, final int charIndex, int index, final boolean indexByFrame) throws IOException {
		short flagsToDisplay = 0;
		Image image = null;
		byte flags = dis.readByte();
		boolean isAnimation = (flags & 0x2) != 0x0;
		short frames = 1;
		final short dataLen = dis.readShort();
		// A still image ignores the requested frame and takes the single-frame path below.
		if (!isAnimation) {
			index = 0;
		}
		// An empty record leaves the slot and its span untouched.
		if (dataLen == 0) {
			return;
		}
		final byte[] imgData = new byte[dataLen];
		dis.readFully(imgData);
		if (!isAnimation) {
			frames = 1;
		} else {
			frames = dis.readShort();
		}
		if (index < 0) {
			// Every frame starts from a fresh copy of the base data, so patches never accumulate
			// across frames; a slot that already holds an image is kept, yet its patch list is
			// still read.
			for (int slot = charIndex, j = 0, k = 8; j < frames; ++j, ++k) {
				flagsToDisplay |= 1 << k;
				final byte[] pixels = new byte[dataLen];
				System.arraycopy(imgData, 0, pixels, 0, imgData.length);
				if (j > 0) {
					// apply the frame's byte patches
					int l;
					if ((l = unsignedByte(dis.readByte())) == 0) {
						l = dis.readShort();
					}
					for (int i = 0; i < l; ++i) {
						pixels[dis.readShort()] = dis.readByte();
					}
				}
				if (fontGrid[slot] == null) {
					fontGrid[slot] = Image.createImage(pixels, 0, pixels.length);
					try {
						Thread.sleep(50L);
					} catch (InterruptedException ex) { }
				}
				++slot;
			}
		} else {
			// Patch lists before the wanted frame are skipped at 3 bytes per record; the wanted
			// frame's list is applied to the base data itself.
			int j = 0;
			if (index > 0) {
				while (++j < index) {
					int i;
					if ((i = unsignedByte(dis.readByte())) == 0) {
						i = dis.readShort();
					}
					dis.skipBytes(i * 3);
				}
				int l;
				if ((l = unsignedByte(dis.readByte())) == 0) {
					l = dis.readShort();
				}
				for (int i = 0; i < l; ++i) {
					imgData[dis.readShort()] = dis.readByte();
				}
			}
			flagsToDisplay = (short)(1 << 8 + index);
			// With indexByFrame the frame goes into its own slot at charIndex + index, otherwise
			// into charIndex; either way an image already there is kept.
			if (!indexByFrame || fontGrid[charIndex + index] == null) {
				if (indexByFrame || fontGrid[charIndex] == null) {
					image = Image.createImage(imgData, 0, imgData.length);
					try {
						Thread.sleep(50L);
					} catch (InterruptedException ex2) { }
					if (indexByFrame) {
						fontGrid[charIndex + index] = image;
					} else {
						fontGrid[charIndex] = image;
					}
				}
			}
			// Skips the remaining frames' patch lists so the stream ends after this record.
			while (++j < frames) {
				int i;
				if ((i = unsignedByte(dis.readByte())) == 0) {
					i = dis.readShort();
				}
				dis.skipBytes(i * 3);
			}
		}
		// The low seven bits hold the frame count, which loadFont uses to step over the filled
		// slots.
		fontSpans[charIndex] = (byte)frames;
		fontSpans[charIndex] |= flagsToDisplay;
		// Flag 0x4 sets the sign bit, so the stored span reads negative; its readers mask it off.
		if ((flags & 0x4) != 0x0) {
			fontSpans[charIndex] |= Byte.MIN_VALUE;
		}
	}
	/**
	 * Widens a byte to 0..255: -1 becomes 255.
	 */
	public static final int unsignedByte(byte b) {
		if (b < 0) {
			return b + 256;
		}
		return b;
	}
	/**
	 * Reads a short count followed by that many UTF strings; a negative count makes the array
	 * allocation throw NegativeArraySizeException.
	 */
	public static final String[] readStringArray(final DataInputStream dis) throws Exception {
		final short s = dis.readShort();
		final String[] ret = new String[s];
		for (int i = 0; i < s; ++i) {
			ret[i] = dis.readUTF();
		}
		return ret;
	}
	
	/**
	 * Each resource is a short length followed by that many image bytes; a missing or unreadable
	 * one is caught and leaves its slot null. Slots follow languageCodes, then /lpok, then /lpno;
	 * /lpno loads only once a language index is set, and a failure on /lpok skips it too.
	 */
	public final void loadPromptImages() {
		// Load the prompt image of each language, then the /lpok and /lpno images
		this.promptImages = new Image[languageCodes.length + 2];
		for (int i = 0; i < languageCodes.length; ++i) {
			try {
				DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/lp__" + languageCodes[i]));
				byte[] data = new byte[dis.readShort()];
				dis.readFully(data);
				dis.close();
				dis = null;
				this.promptImages[i] = Image.createImage(data, 0, data.length);
				data = null;
			} catch (Exception ex) { }
		}
		try {
			DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/lpok"));
			byte[] data = new byte[dis.readShort()];
			dis.readFully(data);
			dis.close();
			dis = null;
			this.promptImages[languageCodes.length] = Image.createImage(data, 0, data.length);
			data = null;
			if (currentLangIndex != -1) {
				dis = new DataInputStream(this.getClass().getResourceAsStream("/lpno"));
				data = new byte[dis.readShort()];
				dis.readFully(data);
				dis.close();
				dis = null;
				this.promptImages[languageCodes.length + 1] = Image.createImage(data, 0, data.length);
				data = null;
			}
		} catch (Exception ex2) { }
	}
}
