/*
 * Keeps the MIDlet and the game canvas in static fields that other classes read. The constructor
 * stores the MIDlet first, builds the canvas around this screen, creates a SplashScreen and then
 * makes the canvas the current display.
 */
package ValdeFen;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Base class of an application screen; creates the canvas and shows it.
 */
public abstract class AppScreen {

	public static MIDlet midlet;

	public static GameCanvas canvas;

	public AppScreen(MIDlet midlet) {
		AppScreen.midlet = midlet;
		AppScreen.canvas = new GameCanvas(this);
		new SplashScreen();
		Display.getDisplay(AppScreen.midlet).setCurrent(AppScreen.canvas);
	}

	public abstract void init();

	public abstract void onStart();

	public abstract void onKey(int key);

	public abstract void onStop();

	public abstract void paint(Graphics g);
}
