/*
 * Draws strings with bitmap fonts. Each glyph is a region of a font image fetched from the
 * ContentLoader by the fontType number, and its position and width come from a Tables array chosen
 * by that same number. Each drawing call first splits the text at '\n' into the lines field, then
 * draws those lines one below the other at a step of line height plus two pixels, then clears the
 * field. wrapText prepares text for this by inserting breaks, and the spare character it puts
 * before each break is the one splitLines drops. measureWidth gives the width used for centring
 * and right alignment, and the clipped variants show only a horizontal window of each line,
 * shifted by textOffset.
 */
package ValdeFen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Permet de dessiner du texte dans un {@code Graphics}.
 */
public final class TextRenderer {

	/**
	 * Source of the font images. The fontType number is also passed to it as the image index, and
	 * getImage loads that image on first use.
	 */
	private ContentLoader data;

	/**
	 * Lines of the text being drawn, filled by splitLines and set back to null at the end of each
	 * drawing call, so it holds data only during one call.
	 */
	private String[] lines;

	public TextRenderer(ContentLoader data) {
		this.data = data;
	}

	// ************************************************************************
	// - PARTIE GENERALE -
	// ************************************************************************

	public final void drawText(Graphics g, String string, int x, int y, int anchor, int fontType) {
		// Scroll 0 makes drawing start at the first line.
		this.drawLines(g, string, x, y, anchor, fontType, 0);
	}

	// Anchors 0-2 center each line on x, 3-5 end it at x, other values start it at x;
	// y is moved down by a line height (1, 3, 6), half of one (2, 5, 8) or not at all.
	private void drawLines(Graphics g, String string, int x, int y, int anchor, int fontType, int scroll) {
		int offset = 0;
		this.splitLines(string);
		int end = (this.lines.length - scroll) > 10 ? 10 : this.lines.length;
		for (int i = scroll; i < end; i++) {
			// Each line sits line height plus 2 pixels below the previous one; for fontType 18
			// (height 12) the third line (i 2) is 28 pixels lower than the first.
			offset = (i - scroll) * (2 + TextRenderer.getLineHeight(fontType));

			if (anchor == 1) {
				this.drawCentered(g, this.lines[i], x, y + TextRenderer.getLineHeight(fontType) + offset, fontType);
			} else if (anchor == 0) {
				this.drawCentered(g, this.lines[i], x, y + offset, fontType);
			} else if (anchor == 2) {
				// Half a line height, rounded down by the shift, so 18 gives 9.
				this.drawCentered(g, this.lines[i], x, y + (TextRenderer.getLineHeight(fontType) >> 1) + offset, fontType);
			} else if (anchor == 3) {
				// Right alignment: a 40 pixel line ending at x 200 starts at 160.
				this.drawLine(g, this.lines[i],
						x - this.measureWidth(this.lines[i], fontType),
						y + TextRenderer.getLineHeight(fontType) + offset,
						fontType);
			} else if (anchor == 4) {
				this.drawLine(g, this.lines[i],
						x - this.measureWidth(this.lines[i], fontType),
						y + offset,
						fontType);
			} else if (anchor == 5) {
				this.drawLine(g, this.lines[i],
						x - this.measureWidth(this.lines[i], fontType),
						y + (TextRenderer.getLineHeight(fontType) >> 1) + offset,
						fontType);
			} else if (anchor == 6) {
				this.drawLine(g, this.lines[i], x, y + TextRenderer.getLineHeight(fontType) + offset, fontType);
			} else if (anchor == 7 || anchor != 8) {
				this.drawLine(g, this.lines[i], x, y + offset, fontType);
			} else {
				this.drawLine(g, this.lines[i], x, y + (TextRenderer.getLineHeight(fontType) >> 1) + offset, fontType);
			}
		}
		// Drops the split lines so they are not kept between calls.
		this.lines = null;
	}

	public final void drawTextRange(Graphics g, String str, int x, 
			int y, int anchor, int fontType, int scroll, int max) {
		int offset = 0;
		this.splitLines(str);
		int end = (this.lines.length > (scroll + max)) ? scroll + max: this.lines.length;
		int i = scroll;
		while (i < end) {

			offset = (i - scroll) * (2 + TextRenderer.getLineHeight(fontType));

			if (anchor == 1) {
				this.drawCentered(g, this.lines[i], x, y + TextRenderer.getLineHeight(fontType) + offset, fontType);
			} else if (anchor == 0) {
				this.drawCentered(g, this.lines[i], x, y + offset, fontType);
			} else if (anchor == 2) {
				this.drawCentered(g, this.lines[i], x, y + (TextRenderer.getLineHeight(fontType) >> 1) + offset, fontType);
			} else if (anchor == 3) {
				this.drawLine(g, this.lines[i],
						x - this.measureWidth(this.lines[i], fontType),
						y + TextRenderer.getLineHeight(fontType) + offset,
						fontType);
			} else if (anchor == 4) {
				this.drawLine(g, this.lines[i],
						x - this.measureWidth(this.lines[i], fontType),
						y + offset,
						fontType);
			} else if (anchor == 5) {
				this.drawLine(g, this.lines[i],
						x - this.measureWidth(this.lines[i], fontType),
						y + (TextRenderer.getLineHeight(fontType) >> 1) + offset,
						fontType);
			} else if (anchor == 6) {
				this.drawLine(g, this.lines[i], x, y + TextRenderer.getLineHeight(fontType) + offset, fontType);
			} else if (anchor == 7 || anchor != 8) {
				this.drawLine(g, this.lines[i], x, y + offset, fontType);
			} else {
				this.drawLine(g, this.lines[i], x, y + (TextRenderer.getLineHeight(fontType) >> 1) + offset, fontType);
			}
			i++;
		}
		this.lines = null;
	}

	// Splits the string at each line break; the character just before each break is dropped.
	private void splitLines(String string) {
		// countLines fixes the array size, so it has one more entry than the text has line breaks.
		int numberOfLines = TextRenderer.countLines(string);
		int next = 0;
		int nextSrc = 0;
		this.lines = new String[numberOfLines];
		// A text without a break is used whole, and no character is dropped.
		if (numberOfLines > 1) {
			for (int i = 0; i < this.lines.length - 1; i++) {
				// "abX\ncd" gives "ab" and "cd". This matches the extra space wrapText puts before
				// each break.
				// A break at the start of a line, as in a blank line, gives an empty line.
				next = Math.max(nextSrc, string.indexOf("\n", nextSrc) - 1);
				this.lines[i] = string.substring(nextSrc, next);
				// Skips past the break itself, so the next line starts right after it.
				nextSrc = string.indexOf("\n", nextSrc) + 1;
			}
			// The last line runs to the end of the string and keeps its final character.
			this.lines[numberOfLines - 1] = string.substring(nextSrc, string.length());
		} else {
			this.lines[0] = string;
		}
	}

	/**
	 * Counts one line plus one per '\n': an empty string gives 1, and "a\nb\n" gives 3, the last
	 * line empty.
	 */
	public static int countLines(String string) {
		int numberOfLines = 1;
		for (int i = 0; i < string.length(); i++) {
			if (string.charAt(i) == '\n') {
				numberOfLines++;
			}
		}
		return numberOfLines;
	}

	// ************************************************************************
	// - AFFICHAGE DU TEXTE -
	// ************************************************************************

	private void drawCentered(Graphics g, String string, int x, int y, int fontType) {
		// Starts the line half its measured width left of x; a width of 41 gives a shift of 20.
		this.drawLine(g, string, x - (this.measureWidth(string, fontType) >> 1), y, fontType);
	}

	private void drawLine(Graphics g, String string, int x, int y, int fontType) {
		int ch;
		// Callers give y at the bottom of the line, but drawRegion with anchor 0 draws from the
		// top left corner, so y is raised by one line height.
		y -= TextRenderer.getLineHeight(fontType);
		int cursor = x;

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		if (x < clipX && x < clipX + clipW && y >= clipY && y <= clipY + clipH
				&& (y < g.getClipY() || y > g.getClipY() + g.getClipHeight())) {
			return;
		}

		// y does not change inside the loop, so these bounds decide for the whole line: if its top
		// is at 320 or lower, or a full line height or more above 0, nothing is drawn.
		for (int i = 0; i < string.length() && y < 320 && y > -TextRenderer.getLineHeight(fontType); i++) {
			// Glyph tables start at the space character, so space is entry 0; control characters
			// give a negative index and are skipped without moving the cursor.
			ch = string.charAt(i) - 32;
			int[][] table = TextRenderer.getFontTable(fontType);
			if (ch >= 0 && Tables.glyphs[ch] != null) {
				// A space draws nothing and advances by the width in Tables.glyphs[0], whatever
				// the font.
				if (ch != 0) {
					try{ 
						// Table entries give the glyph's source x, source y and width in the font
						// image, and the height is the line height. A failed draw is printed and
						// the cursor still moves on.
						TextRenderer.drawRegionGlyph(data.getImage(fontType), table[ch][0], table[ch][1], table[ch][2], TextRenderer.getLineHeight(fontType),
								Sprite.TRANS_NONE, cursor, y, 0, g);
					} catch(Exception e) {e.printStackTrace();}
					// One pixel of spacing follows each drawn glyph.
					cursor += table[ch][2] + 1;
				} else {
					cursor += Tables.glyphs[ch][2];
				}
			}
		}
		// Puts back the clip read at the start of the method.
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Sums glyph widths, adding a 1-pixel gap after each non-space character except the last:
	 * widths 5 and 6 give 5 + 1 + 6 = 12. Characters below space add nothing, and a character
	 * whose lookup throws is printed and skipped.
	 */
	public final int measureWidth(String string, int fontType) {
		int size = 0;
		int ch;
		int[][] table = TextRenderer.getFontTable(fontType);
		for (int i = 0; i < string.length(); i++) {
			try {
				ch = string.charAt(i) - 32;
				if (ch >= 0) {
					if (ch > 0 && i < string.length() - 1) {
						size += table[ch][2] + 1;
					} else {
						size += table[ch][2];
					}
				}
			}catch(Exception e){e.printStackTrace();}
		}
		return size;
	}

	/**
	 * fontTypes 15 to 17 share one glyph table, 18 and any unknown value use the small table, and
	 * 19 uses the title table.
	 */
	private static int[][] getFontTable(int fontType) {
		switch (fontType) {
			case 15:
			case 16:
			case 17:
				return Tables.bigGlyphs;
			case 18:
				return Tables.smallGlyphs;
			case 19:
				return Tables.titleGlyphs;
		}
		return Tables.smallGlyphs;
	}

    /**
     * Heights follow the same grouping as getFontTable: 18 for 15 to 17, 14 for 19, and 12 for 18
     * and any other value.
     */
    public static int getLineHeight(int fontType) {
		switch (fontType) {
			case 15:
			case 16:
			case 17:
				return 18;
			case 18:
				return 12;
			case 19:
				return 14;
		}
		return 12;
	}

    // Draws one glyph region of the font image.
    private static void drawRegionGlyph(Image image, int xSrc, int ySrc, 
										int width, int height, int transform, int dstX, int dstY, 
									   int anchor, Graphics g) {
				// Copies the width by height source rectangle of the image to dstX, dstY with the
				// given transform and anchor.
				g.drawRegion(image, xSrc, ySrc, width, height,
						transform, dstX, dstY, anchor);
	}

	// ************************************************************************
	// - ALGORITHMES DE MANIPULATION DU TEXTE -
	// ************************************************************************

	/**
	 * Brise une phrase passee en parametre a l'endroit ou elle depasse
	 * la "width" donnee : un espace est insere devant le dernier espace
	 * rencontre, et celui-ci est remplace par un saut de ligne (caractere "\n").
	 * Un mot plus large que la ligne est coupe devant la lettre qui depasse.
	 */
	public final String wrapText(String str, int width, int fontType) {
		int[][] table = TextRenderer.getFontTable(fontType);
		// Works on a copy, and breaks are inserted into it as the scan goes.
		StringBuffer buffer = new StringBuffer(str);
		// -1 while the line since the last break has no space.
		int lastSpace = -1;
		int lineWidth = 0;
		int i = 0;
		while (i < buffer.length()) {
			if (buffer.charAt(i) == ' ') {
				lastSpace = i;
			}
			// Widths are counted as in measureWidth, including the gap after each non-space
			// character that is not the last.
			int ch = buffer.charAt(i) - 32;
			if (ch > 0 && i < buffer.length() - 1) {
				lineWidth += table[ch][2] + 1;
			} else {
				lineWidth += table[ch][2];
			}
			// Trace for "ab cd" overflowing after the space: a space is inserted at index 2,
			// giving "ab  cd", and index 3 becomes '\n', giving "ab \ncd", which splitLines draws
			// as "ab" and "cd".
			if (lineWidth > width) {
				// With no space on this line, a space is inserted before the overflowing character
				// so the same break step cuts the word there: "abcdef" overflowing at e becomes
				// "abcd \nef".
				if (lastSpace < 0) {
					buffer.insert(i, ' ');
					lastSpace = i;
				}
				buffer.insert(lastSpace, ' ');
				buffer.setCharAt(lastSpace + 1, '\n');
				// The scan resumes just after the new break with width 0, so the characters moved
				// to the new line are measured again.
				i = lastSpace + 1;
				lineWidth = 0;
				lastSpace = -1;
			}
			i++;
		}
		return new String(buffer);
	}

	/**
	 * Same as drawText, but each line shows only between its aligned start and clipWidth pixels to
	 * its right, with its glyphs shifted by textOffset.
	 */
	public final void drawTextClipped(Graphics g, String str, int x, int y, int anchor, int fontType, int clipWidth, int textOffset) {
		this.drawLinesClipped(g, str, x, y, anchor, fontType, 0, clipWidth, textOffset);
	}

	// Same anchors as drawLines, but each line is clipped horizontally.
	private void drawLinesClipped(Graphics g, String string, int x, int y, int anchor, int fontType, int scroll, int clipWidth, int textOffset) {
		int offset = 0;
		this.splitLines(string);
		// Ten lines at most, as in drawLines.
		int end = (this.lines.length - scroll) > 10 ? 10 : this.lines.length;
		for (int i = scroll; i < end; i++) {
			offset = (i - scroll) * (2 + TextRenderer.getLineHeight(fontType));

			if (anchor == 1) {
				this.drawCenteredLineClipped(g, this.lines[i], x, y + TextRenderer.getLineHeight(fontType) + offset, fontType, clipWidth, textOffset);
			} else if (anchor == 0) {
				this.drawCenteredLineClipped(g, this.lines[i], x, y + offset, fontType, clipWidth, textOffset);
			} else if (anchor == 2) {
				this.drawCenteredLineClipped(g, this.lines[i], x, y + (TextRenderer.getLineHeight(fontType) >> 1) + offset, fontType, clipWidth, textOffset);
			} else if (anchor == 3) {
				this.clippedLine(g, this.lines[i],
						x - this.measureWidth(this.lines[i], fontType),
						y + TextRenderer.getLineHeight(fontType) + offset,
						fontType, clipWidth, textOffset);
			} else if (anchor == 4) {
				this.clippedLine(g, this.lines[i],
						x - this.measureWidth(this.lines[i], fontType),
						y + offset,
						fontType, clipWidth, textOffset);
			} else if (anchor == 5) {
				this.clippedLine(g, this.lines[i],
						x - this.measureWidth(this.lines[i], fontType),
						y + (TextRenderer.getLineHeight(fontType) >> 1) + offset,
						fontType, clipWidth, textOffset);
			} else if (anchor == 6) {
				this.clippedLine(g, this.lines[i], x, y + TextRenderer.getLineHeight(fontType) + offset, fontType, clipWidth, textOffset);
			} else if (anchor == 7 || anchor != 8) {
				this.clippedLine(g, this.lines[i], x, y + offset, fontType, clipWidth, textOffset);
			} else {
				this.clippedLine(g, this.lines[i], x, y + (TextRenderer.getLineHeight(fontType) >> 1) + offset, fontType, clipWidth, textOffset);
			}
		}
		this.lines = null;
	}

	/**
	 * The window starts at the centred left edge of the line, not at x.
	 */
	private void drawCenteredLineClipped(Graphics g, String string, int x, int y, int fontType, int clipWidth, int textOffset) {
		this.clippedLine(g, string, x - (this.measureWidth(string, fontType) >> 1), y, fontType, clipWidth, textOffset);
	}

	// Draws the line starting at x + textOffset, showing only the glyph parts between x and x + clipWidth.
	private void clippedLine(Graphics g, String string, int x, int y, int fontType, int clipWidth, int textOffset) {
		// The window is x to x + clipWidth. A negative textOffset moves the text left into it.
		// With x 10, clipWidth 100 and textOffset -30, the text starts at -20 and only columns 10
		// to 110 show.
		int startX = x;
		int rightMargin = x + clipWidth;
		// Glyph positions come from cursor, but the window stays fixed from startX to rightMargin.
		int cursor = x + textOffset;
		y -= TextRenderer.getLineHeight(fontType);

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		if (cursor < clipX && cursor < clipX + clipW && y >= clipY && y <= clipY + clipH
				&& (y < g.getClipY() || y > g.getClipY() + g.getClipHeight())) {
			return;
		}

		for (int charIndex = 0; charIndex < string.length() && y < 320 && y > -TextRenderer.getLineHeight(fontType); charIndex++) {
			int ch = string.charAt(charIndex) - 32;
			int[][] table = TextRenderer.getFontTable(fontType);
			if (ch >= 0 && Tables.glyphs[ch] != null) {
				if (ch != 0) {
					try {
						// A glyph wholly inside the window is drawn whole.
						if (cursor >= startX && cursor + table[ch][2] <= rightMargin) {
							TextRenderer.drawRegionGlyph(data.getImage(fontType), table[ch][0], table[ch][1], table[ch][2],
									TextRenderer.getLineHeight(fontType), Sprite.TRANS_NONE, cursor, y, 0, g);
						} else if (cursor < startX && cursor + table[ch][2] >= startX) {
							// A glyph crossing the left edge loses its left columns: cursor 7,
							// width 6 and startX 10 draw 3 columns from source x + 3 at x 10.
							TextRenderer.drawRegionGlyph(data.getImage(fontType), table[ch][0] + (startX - cursor), table[ch][1],
									table[ch][2] - (startX - cursor), TextRenderer.getLineHeight(fontType), Sprite.TRANS_NONE, cursor + 
									(startX - cursor), y, 0, g);
						} else if (cursor < rightMargin && cursor + table[ch][2] >= rightMargin) {
							// A glyph crossing the right edge loses its right columns: cursor 105,
							// width 8 and rightMargin 110 draw 5 columns.
							TextRenderer.drawRegionGlyph(data.getImage(fontType), table[ch][0], table[ch][1],
									table[ch][2] - (cursor + table[ch][2] - rightMargin), TextRenderer.getLineHeight(fontType),
									Sprite.TRANS_NONE, cursor, y, 0, g);
						}

					} catch(Exception e){e.printStackTrace();}
					// Glyphs outside the window draw nothing but still advance the cursor, so
					// later glyphs keep their places.
					cursor += table[ch][2] + 1;
				} else {
					cursor += Tables.glyphs[ch][2];
				}

			}
		}
		// Puts back the clip read at the start of the method.
		g.setClip(clipX, clipY, clipW, clipH);
	}
}
