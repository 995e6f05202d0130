/*
 * Checks the first-launch language choice, and that a restart keeping the record store reads that
 * choice back and skips the chooser.
 */
package ValdeFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LanguageTest {

	@Test
	public void firstLaunchChoiceIsSavedAndTheNextLaunchSkipsTheChooser() throws Exception {
		Host host = Host.start();
		host.waitState(2);
		// With two languages the cursor wraps: UP from 0 lands on 1, DOWN returns to 0, and a
		// second DOWN wraps back to 1, which is confirmed.
		host.press(Host.UP);
		assertEquals(1, host.screen.languageIndex);
		host.press(Host.DOWN);
		assertEquals(0, host.screen.languageIndex);
		host.press(Host.DOWN);
		host.press(Host.CONFIRM);
		host.waitState(3);
		assertFalse(host.settings.firstLaunch);
		assertEquals("Music", host.resources.getText(1));
		assertEquals("Welcome to the valley", host.resources.introText.substring(0, 21));
		assertEquals("Anonymous", host.resources.authors[0]);
		assertEquals("Friendship", host.resources.categories[0]);
		assertEquals(200, host.resources.getImageWidth(22));
		// A new RecordStorage reads the same store, so this shows the choice was written to RMS,
		// not just held in memory.
		assertEquals("1", new RecordStorage("ValdeFen").get("langue"));

		host = Host.restart();
		// On restart the saved language sends the app straight to the sound prompt, state 3.
		host.waitState(3);
		// the sound prompt's first tick releases the loading screen's logo
		host.press(Host.UP);
		assertNull(((Image[]) Host.get(host.resources, "images"))[1]);
		assertFalse(host.settings.firstLaunch);
		assertEquals(1, host.screen.languageIndex);
		assertEquals("Music", host.resources.getText(1));
		assertEquals("Chinese proverb", host.resources.authors[8]);
		int[] row = host.resources.proverbOffsets[0];
		assertEquals("A friend is long to find and quick to lose.", host.resources.readProverbText(1, row[2], row[3]));
	}
}
