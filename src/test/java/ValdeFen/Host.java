package ValdeFen;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the app in MicroEmulator with no window, as the README's start command does in a window,
 * and reads the program's state.
 */
public final class Host {

	public static final int UP = -1, DOWN = -2, LEFT = -3, SELECT = -5, CONFIRM = -6, BACK = -7;

	public BaseMidlet midlet;
	public Settings settings;
	public ProverbScreen screen;
	public ContentLoader resources;

	/** Starts a new emulator, with an empty record store, and the MIDlet in it. */
	public static Host start() throws Exception {
		if (MIDletBridge.getCurrentMIDlet() instanceof BaseMidlet) {
			MIDletBridge.getMIDletAccess().destroyApp(true);
		}
		Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", "--appclassloader", "system",
				"--propertiesjad", "ValdeFen.jad", "ValdeFen.BaseMidlet" });
		return new Host();
	}

	/** Starts the MIDlet again in the same emulator, which keeps its record store. */
	public static Host restart() throws Exception {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return new Host();
	}

	private Host() throws Exception {
		this.midlet = (BaseMidlet) MIDletBridge.getCurrentMIDlet();
		this.settings = (Settings) get(this.midlet, "screen");
		this.screen = (ProverbScreen) get(this.settings, "screen");
		this.resources = (ContentLoader) get(this.screen, "resources");
	}

	/** Starts the app and goes through loading, the language chooser and the sound prompt. */
	public static Host atTitle(int soundKey) throws Exception {
		Host host = start();
		host.waitState(2);
		host.press(CONFIRM);
		host.waitState(3);
		host.press(soundKey);
		host.waitState(4);
		return host;
	}

	/** From the title screen to the main menu, through the intro and a random proverb. */
	public static Host atMenu() throws Exception {
		Host host = atTitle(BACK);
		host.press(CONFIRM);
		host.waitState(5);
		host.press(CONFIRM);
		host.waitState(6);
		host.press(CONFIRM);
		host.waitState(7);
		return host;
	}

	/**
	 * Sends a key as the host does, once the screen takes keys again, and waits until it has been
	 * handled.
	 */
	public void press(int key) throws Exception {
		waitUntil("the screen takes keys", new Condition() {
			public boolean holds() throws Exception {
				return ((Boolean) get(screen, "stateReady")).booleanValue();
			}
		});
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		final CountDownLatch handled = new CountDownLatch(1);
		Display.getDisplay(this.midlet).callSerially(new Runnable() {
			public void run() {
				handled.countDown();
			}
		});
		assertTrue("key handled", handled.await(5, TimeUnit.SECONDS));
	}

	/** Presses the keys in turn. */
	public void type(int[] keys) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			press(keys[i]);
		}
	}

	public void waitState(final int state) throws Exception {
		waitUntil("state " + state, new Condition() {
			public boolean holds() {
				return screen.screenState == state;
			}
		});
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitUntil(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 10000L;
		while (!condition.holds()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** A private field of the program. */
	public static Object get(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	public Object get(String name) throws Exception {
		return get(this.screen, name);
	}
}
