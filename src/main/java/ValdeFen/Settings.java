package ValdeFen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The application's controller: it creates the subsystems and the proverb screen, runs the
 * update and repaint loop while the application is active, and ends the MIDlet once an exit is
 * requested.
 */
public final class Settings extends AppScreen implements Runnable {

	/** Time between two updates, in milliseconds. */
	private static final long TICK = 100L;

	/** Set while no language has been chosen yet. */
	public boolean firstLaunch = false;

	/** Set by the quit screen; the loop then ends the MIDlet. */
	public boolean exitRequested = false;

	private ProverbScreen screen;

	private MidiPlayer soundPlayer;

	/** The running loop; null while the application is paused. */
	private volatile Thread loop;

	public Settings(MIDlet midlet) {
		super(midlet);
	}

	public synchronized void init() {
		ContentLoader loader = new ContentLoader();
		this.soundPlayer = new MidiPlayer();
		this.screen = new ProverbScreen(this, new RecordStorage("ValdeFen"), new TextRenderer(loader), new ImageRenderer(), loader, this.soundPlayer);
		this.screen.splashStart = SplashScreen.startTime;
	}

	public synchronized void onStart() {
		if (this.loop == null) {
			this.loop = new Thread(this);
			this.loop.start();
		}
	}

	/**
	 * Stops the loop and the music; onStart starts both again.
	 */
	public synchronized void onStop() {
		this.loop = null;
		this.soundPlayer.stop();
	}

	// The canvas is shown before init has created the screen: until then keys and paints are
	// dropped.
	public synchronized void onKey(int key) {
		if (this.screen != null) {
			this.screen.handleKey(key);
		}
	}

	public synchronized void paint(Graphics g) {
		if (this.screen != null) {
			this.screen.render(g);
		}
	}

	/**
	 * Called once the screen has loaded another language's data: the old data is freed at once and
	 * the screen is drawn again with the new texts.
	 */
	public void languageChanged() {
		System.gc();
		AppScreen.canvas.repaint();
	}

	public void run() {
		Thread self = Thread.currentThread();
		while (this.loop == self && !this.exitRequested) {
			synchronized (this) {
				// onStop may have come while this tick waited for the screen.
				if (this.loop == self) {
					this.screen.update();
				}
			}
			AppScreen.canvas.repaint();
			AppScreen.canvas.serviceRepaints();
			try {
				Thread.sleep(TICK);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (this.exitRequested) {
			this.soundPlayer.stop();
			AppScreen.midlet.notifyDestroyed();
		}
	}
}
