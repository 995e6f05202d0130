package ValdeFen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas: painting and key presses go to its application screen.
 */
public final class GameCanvas extends Canvas {

	private AppScreen screen;

	public GameCanvas(AppScreen screen) {
		this.screen = screen;
		this.setFullScreenMode(true);
	}

	protected void paint(Graphics g) {
		this.screen.paint(g);
	}

	protected void keyPressed(int keyCode) {
		this.screen.onKey(keyCode);
	}
}
