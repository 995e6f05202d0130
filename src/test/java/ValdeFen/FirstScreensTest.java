/*
 * Drives the first screens in the emulator through Host: the sound prompt, the intro text, and a
 * proverb reached through the category search. Each test starts a new emulator, presses keys as
 * the device would, waits for the screen state, then reads private fields of the screen and the
 * sound player.
 */
package ValdeFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.media.Player;

import org.junit.Test;

public class FirstScreensTest {

	private static MidiPlayer soundPlayer(Host host) throws Exception {
		return (MidiPlayer) host.get("soundPlayer");
	}

	@Test
	public void confirmingTheSoundPromptPlaysTheLoopingTuneOnTheTitleScreen() throws Exception {
		final Host host = Host.atTitle(Host.CONFIRM);
		assertTrue(soundPlayer(host).enabled);
		// The player is not yet started when press returns, so its state is polled.
		Host.waitUntil("the tune plays", new Host.Condition() {
			public boolean holds() throws Exception {
				Player player = (Player) Host.get(soundPlayer(host), "player");
				return player != null && player.getState() == Player.STARTED;
			}
		});
		assertEquals("audio/midi", ((Player) Host.get(soundPlayer(host), "player")).getContentType());
	}

	@Test
	public void backOnTheSoundPromptLeavesTheMusicOff() throws Exception {
		Host host = Host.atTitle(Host.BACK);
		Thread.sleep(300);
		assertFalse(soundPlayer(host).enabled);
		assertNull(Host.get(soundPlayer(host), "player"));
	}

	@Test
	public void introScrollsWithinItsLinesAndConfirmShowsARandomProverb() throws Exception {
		Host host = Host.atTitle(Host.BACK);
		host.press(49);
		host.waitState(5);
		int lines = TextRenderer.countLines(host.resources.introText);
		assertTrue(lines > 7);
		// The intro shows seven lines: one DOWN per line pushes scrollIndex to its limit, lines -
		// 7, and one UP takes it back by one.
		for (int i = 0; i < lines; i++) {
			host.press(Host.DOWN);
		}
		assertEquals(lines - 7, host.get("scrollIndex"));
		host.press(Host.UP);
		assertEquals(lines - 8, host.get("scrollIndex"));
		host.press(Host.CONFIRM);
		host.waitState(6);
		// The proverb view will go back to the intro's state 5, and its scrolling starts again
		// from the top.
		assertEquals(5, host.get("returnState"));
		assertEquals(0, host.get("scrollIndex"));
	}

	/** The proverb file's own text of record index, read apart from the program. */
	private static String proverbInFile(int index) throws Exception {
		InputStream in = FirstScreensTest.class.getResourceAsStream("/proverbes0.txt");
		// available() is taken as the whole file's size; the part before the first separator is
		// skipped by index + 1, and the text is what follows the last '|'.
		byte[] bytes = new byte[in.available()];
		in.read(bytes);
		String[] records = new String(bytes, "ISO-8859-1").split("#\r\n");
		return records[index + 1].substring(records[index + 1].lastIndexOf('|') + 1);
	}

	@Test
	public void proverbViewShowsTheTextAtItsOffsetAndScrollsPastFiveLines() throws Exception {
		final Host host = Host.atMenu();
		// search, by category, the fifth category: its last proverb is the long one
		host.press(Host.CONFIRM);
		host.waitState(14);
		host.press(Host.DOWN);
		host.press(Host.CONFIRM);
		host.waitState(16);
		host.type(new int[] { Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.CONFIRM });
		host.waitState(6);
		Host.waitUntil("the proverb is read", new Host.Condition() {
			public boolean holds() throws Exception {
				return !"".equals(host.get("currentText"));
			}
		});
		// The view wraps a line after a space by adding a newline, so ' \n' is turned back into '
		// ' before comparing.
		assertEquals(proverbInFile(8), ((String) host.get("currentText")).replace(" \n", " "));
		host.press(Host.CONFIRM);
		host.press(Host.CONFIRM);
		// The first match was record 8; after two confirms the view is on record 10, and matchPos,
		// counting from 1, is 3.
		assertEquals(10, host.get("proverbIndex"));
		assertEquals(3, host.get("matchPos"));
		Host.waitUntil("the long proverb is read", new Host.Condition() {
			public boolean holds() throws Exception {
				return proverbInFile(10).equals(((String) host.get("currentText")).replace(" \n", " "));
			}
		});
		int lines = TextRenderer.countLines((String) host.get("currentText"));
		assertTrue(lines > 5);
		for (int i = 0; i < lines; i++) {
			host.press(Host.DOWN);
		}
		// The proverb view shows five lines, so scrolling stops at lines - 5.
		assertEquals(lines - 5, host.get("scrollIndex"));
		// after the last proverb, confirm goes back to the list
		host.press(Host.CONFIRM);
		host.waitState(16);
	}
}
