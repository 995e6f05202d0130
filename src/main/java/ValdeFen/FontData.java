package ValdeFen;

/**
 * Frame tables of the interface images, one {x, y, w, h} row a frame, and the margins of the
 * proverb layouts.
 */
public final class FontData {

	/** cadre_selection: left cap, middle slice, right cap. */
	public static final int[][] panelFrames = { { 0, 0, 8, 140 }, { 8, 0, 16, 140 }, { 24, 0, 8, 140 } };

	/** cadre_bulle: left cap, middle slice, right cap. */
	public static final int[][] largePanelFrames = { { 0, 0, 12, 200 }, { 12, 0, 24, 200 }, { 36, 0, 12, 200 } };

	/** cadre_saisie: left cap, middle slice, right cap. */
	public static final int[][] inputFrames = { { 0, 0, 8, 28 }, { 8, 0, 16, 28 }, { 24, 0, 8, 28 } };

	/** fleches: cursor, up and down arrows. */
	public static final int[][] arrowFrames = { { 0, 0, 12, 12 }, { 12, 0, 12, 12 }, { 24, 0, 12, 12 } };

	/** sablier: the frames of the busy animation. */
	public static final int[][] busyFrames = { { 0, 0, 24, 24 }, { 24, 0, 24, 24 }, { 48, 0, 24, 24 }, { 72, 0, 24, 24 } };

	/** bosquee: the two bushes. */
	public static final int[][] buttonFrames = { { 0, 0, 60, 40 }, { 60, 0, 60, 40 } };

	/** pic_bulle: the two tails of the speech bubble. */
	public static final int[][] titleFrames = { { 0, 0, 40, 16 }, { 40, 0, 40, 16 } };

	/** Left and right margins of the author line, by proverb layout. */
	public static final int[] leftMargins = { 0, 8, 8, 8, 8, 0 };
	public static final int[] rightMargins = { 0, 8, 8, 8, 8, 0 };
}
