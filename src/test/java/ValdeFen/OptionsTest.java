/*
 * Checks the options screen: changing the language reloads texts, lists and proverb offsets and
 * saves the choice, picking the language in use reloads nothing, and the sound row turns the music
 * off and on.
 */
package ValdeFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {

	@Test
	public void languageChangeFromTheOptionsSwitchesTextsAndProverbsAndIsSaved() throws Exception {
		Host host = Host.atMenu();
		// Options are the third menu entry (state 10); confirming their first row opens the
		// language list (17), where DOWN then CONFIRM picks language 1.
		host.type(new int[] { Host.DOWN, Host.DOWN, Host.CONFIRM });
		host.waitState(10);
		host.press(Host.CONFIRM);
		host.waitState(17);
		host.press(Host.DOWN);
		host.press(Host.CONFIRM);
		host.waitState(10);
		assertEquals("Quit", host.resources.getText(9));
		assertEquals("Friendship", host.resources.categories[0]);
		assertEquals("Seneca", host.resources.authors[7]);
		int[] row = host.resources.proverbOffsets[0];
		assertEquals("A friend is long to find and quick to lose.", host.resources.readProverbText(1, row[2], row[3]));
		assertEquals("1", new RecordStorage("ValdeFen").get("langue"));
		// the same language again reloads nothing
		String[] texts = host.resources.texts;
		host.press(Host.CONFIRM);
		host.waitState(17);
		host.press(Host.CONFIRM);
		host.waitState(10);
		// The texts array is the same object, so nothing was loaded again.
		assertSame(texts, host.resources.texts);
		// back returns to the options and keeps the language in use
		host.press(Host.CONFIRM);
		host.waitState(17);
		host.press(Host.DOWN);
		host.press(Host.BACK);
		host.waitState(10);
		// DOWN moved the list's cursor, yet after BACK languageIndex is still 1.
		assertEquals(1, host.screen.languageIndex);
	}

	@Test
	public void soundToggleStopsAndRestartsTheMusicAndItsLabelFollows() throws Exception {
		final Host host = Host.atTitle(Host.CONFIRM);
		host.type(new int[] { Host.CONFIRM, Host.CONFIRM, Host.CONFIRM });
		host.waitState(7);
		host.type(new int[] { Host.DOWN, Host.DOWN, Host.CONFIRM });
		host.waitState(10);
		host.press(Host.DOWN);
		final MidiPlayer player = (MidiPlayer) host.get("soundPlayer");
		byte[] items = (byte[]) host.get("listItems");
		// Row 1 holds text id 16; each confirm on it swaps the id between 16 and 17 as the music
		// is turned off and on.
		assertEquals(16, items[1]);
		host.press(Host.CONFIRM);
		assertFalse(player.enabled);
		assertNull(Host.get(player, "player"));
		assertEquals(17, items[1]);
		host.press(Host.CONFIRM);
		// enabled is set at once, but the player appears only later, hence the wait.
		assertTrue(player.enabled);
		assertEquals(16, items[1]);
		Host.waitUntil("the music starts again", new Host.Condition() {
			public boolean holds() throws Exception {
				return Host.get(player, "player") != null;
			}
		});
	}
}
