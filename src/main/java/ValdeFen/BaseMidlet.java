package ValdeFen;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It creates the application screen on the first startApp and hands
 * the host's life cycle calls on to it.
 */
public final class BaseMidlet extends MIDlet {

	/**
	 * Values that replace $v, $t and $w in texts 28 and 30, read from the application descriptor.
	 */
	public static String replacementV;
	public static String replacementT;
	public static String replacementW;

	private AppScreen screen;

	protected void startApp() {
		if (this.screen == null) {
			BaseMidlet.replacementV = this.getAppProperty("MIDlet-Version");
			BaseMidlet.replacementT = this.getAppProperty("MIDlet-Name");
			BaseMidlet.replacementW = this.getAppProperty("MIDlet-Info-URL");
			this.screen = new Settings(this);
			this.screen.init();
		}
		this.screen.onStart();
	}

	protected void pauseApp() {
		this.screen.onStop();
	}

	protected void destroyApp(boolean unconditional) {
		this.screen.onStop();
	}
}
