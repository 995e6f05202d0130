/*
 * Walks the main menu, the about text, the quit entry, and the host's pause and resume, each from
 * a new emulator, checking the states and fields that the loop and the sound player leave behind.
 */
package ValdeFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

	@Test
	public void menuOpensEachEntryAndBackReturnsToIt() throws Exception {
		Host host = Host.atMenu();
		// States opened by menu entries 0 to 4 in turn; after each, BACK returns to the menu (7)
		// and DOWN moves to the next entry, so the loop ends on entry 5, which opens state 11.
		int[] states = { 14, 9, 10, 13, 12 };
		for (int i = 0; i < states.length; i++) {
			host.press(Host.CONFIRM);
			host.waitState(states[i]);
			host.press(Host.BACK);
			host.waitState(7);
			host.press(Host.DOWN);
		}
		host.press(Host.CONFIRM);
		host.waitState(11);
		host.press(Host.BACK);
		host.waitState(7);
		// the cursor wraps from the last entry to the first
		host.press(Host.DOWN);
		assertEquals(0, host.get("menuCursor"));
		host.press(Host.UP);
		// UP from the first entry wraps to 5, the last of six entries.
		assertEquals(5, host.get("menuCursor"));
	}

	@Test
	public void aboutTextShowsTheDescriptorValuesAndScrolls() throws Exception {
		Host host = Host.atMenu();
		String about = host.resources.getText(28);
		// The name, version and link come from the descriptor that Host hands to the emulator.
		assertTrue(about.startsWith("ValdeFen\r\nversion 1.0.0\r\n"));
		assertTrue(about.indexOf("http://www.example.com/valdefen") > 0);
		assertEquals(-1, about.indexOf('$'));
		assertEquals("ValdeFen\r\nversion 1.0.0\r\nhttp://www.example.com/valdefen", host.resources.getText(30));
		host.type(new int[] { Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.CONFIRM });
		host.waitState(12);
		int lines = TextRenderer.countLines(about);
		for (int i = 0; i < lines; i++) {
			host.press(Host.DOWN);
		}
		assertEquals(lines - 7, host.get("scrollIndex"));
		host.press(Host.BACK);
		host.waitState(7);
		assertEquals(0, host.get("scrollIndex"));
	}

	@Test
	public void quitStopsTheMusicAndEndsTheMidletThroughTheHost() throws Exception {
		final Host host = Host.atTitle(Host.CONFIRM);
		host.type(new int[] { Host.CONFIRM, Host.CONFIRM, Host.CONFIRM });
		host.waitState(7);
		// UP on the first menu entry wraps to the quit entry.
		host.press(Host.UP);
		host.press(Host.CONFIRM);
		host.waitState(11);
		host.press(Host.CONFIRM);
		Host.waitUntil("the MIDlet ends", new Host.Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != host.midlet;
			}
		});
		assertTrue(host.settings.exitRequested);
		MidiPlayer player = (MidiPlayer) host.get("soundPlayer");
		assertFalse(player.enabled);
		assertEquals(null, Host.get(player, "player"));
	}

	@Test
	public void pauseStopsTheLoopAndTheMusicAndResumeStartsThemAgain() throws Exception {
		final Host host = Host.atTitle(Host.CONFIRM);
		MIDletBridge.getMIDletAccess().pauseApp();
		final MidiPlayer player = (MidiPlayer) host.get("soundPlayer");
		assertEquals(null, Host.get(player, "player"));
		// The first sleep lets a tick already under way finish; after that, the counter must stand
		// still for four tick lengths.
		Thread.sleep(200);
		int frames = ((Integer) host.get("frameCounter")).intValue();
		Thread.sleep(400);
		assertEquals(frames, host.get("frameCounter"));
		MIDletBridge.getMIDletAccess().startApp();
		// startApp runs onStart, which starts a new loop thread; the counter must grow by at least
		// three and the player must exist again.
		Host.waitUntil("the loop and the music go on", new Host.Condition() {
			public boolean holds() throws Exception {
				return ((Integer) host.get("frameCounter")).intValue() > frames + 2 && Host.get(player, "player") != null;
			}
		});
	}
}
