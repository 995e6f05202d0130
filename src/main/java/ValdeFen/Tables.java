package ValdeFen;

/**
 * Glyph tables of the font images, one {x, y, w} row a character from 32 to 255 (character - 32),
 * and the frames of the busy animation.
 */
public final class Tables {

	/** Fonts 15 to 17, 18 pixels high. */
	public static final int[][] bigGlyphs = grid(10, 18);

	/** Font 18, 12 pixels high. */
	public static final int[][] smallGlyphs = grid(7, 12);

	/** Font 19, 14 pixels high. */
	public static final int[][] titleGlyphs = grid(9, 14);

	/** The characters every font holds, and the width of a space. */
	public static final int[][] glyphs = smallGlyphs;

	public static final int[][] animationFrames = FontData.busyFrames;

	// Each font image is a grid of cells of one size, 16 characters a row.
	private static int[][] grid(int width, int height) {
		int[][] table = new int[224][];
		for (int i = 0; i < table.length; i++) {
			table[i] = new int[] { (i % 16) * width, (i / 16) * height, width };
		}
		return table;
	}
}
