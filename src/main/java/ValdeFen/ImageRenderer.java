package ValdeFen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws whole images, frames cut out of an image and the soft key icons.
 */
public final class ImageRenderer {

	public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
		g.drawImage(image, x, y, anchor);
	}

	/**
	 * Draws frame number frame of the table, whose rows are {x, y, w, h} in the image, with its
	 * top-left corner at x, y.
	 */
	public static void drawFrame(Graphics g, Image image, byte frame, int[][] frames, int x, int y) {
		drawRegion(g, image, frames[frame][0], frames[frame][1], frames[frame][2], frames[frame][3], Sprite.TRANS_NONE, x, y,
				Graphics.TOP | Graphics.LEFT);
	}

	public static void drawRegion(Graphics g, Image image, int xSrc, int ySrc, int width, int height, int transform, int x, int y,
			int anchor) {
		g.drawRegion(image, xSrc, ySrc, width, height, transform, x, y, anchor);
	}

	/**
	 * The icons image holds two icons of the same size side by side. The left soft key's icon is
	 * drawn in the bottom-left corner and the right one's in the bottom-right corner, each only when
	 * that key does something on the screen.
	 */
	public static void drawSoftKeyIcons(Graphics g, Image icons, boolean left, boolean right, byte leftIcon, byte rightIcon) {
		int width = icons.getWidth() >> 1;
		int height = icons.getHeight();
		if (left) {
			drawRegion(g, icons, leftIcon * width, 0, width, height, Sprite.TRANS_NONE, 2, 318 - height, Graphics.TOP | Graphics.LEFT);
		}
		if (right) {
			drawRegion(g, icons, rightIcon * width, 0, width, height, Sprite.TRANS_NONE, 238 - width, 318 - height, Graphics.TOP | Graphics.LEFT);
		}
	}
}
