/*
 * Checks start-up end to end: Host.start launches the midlet, the test polls until the shared
 * canvas is both current and shown, then waits for screen state 2 and asserts the loaded settings
 * and French resource data.
 */
package ValdeFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {

	@Test
	public void hostStartsTheMidletAndTheLoadingScreenReadsTheLanguageData() throws Exception {
		final Host host = Host.start();
		assertEquals(1, host.screen.screenState);
		Host.waitUntil("the canvas shows", new Host.Condition() {
			public boolean holds() {
				return Display.getDisplay(host.midlet).getCurrent() == AppScreen.canvas && AppScreen.canvas.isShown();
			}
		});
		// The resource assertions below run only after this wait, so loading has finished and
		// progress has reached at least 100.
		host.waitState(2);
		assertTrue(((Integer) host.get("progress")).intValue() >= 100);
		assertTrue(host.settings.firstLaunch);
		assertEquals("Fran\u00e7ais", host.resources.titles[0]);
		assertEquals("Bienvenue", host.resources.getText(23));
		assertTrue(host.resources.introText.startsWith("Bienvenue dans le"));
		assertEquals(14, host.resources.proverbOffsets.length);
		assertEquals("Anonyme", host.resources.authors[0]);
		assertEquals("Amiti\u00e9", host.resources.categories[0]);
		assertEquals(200, host.resources.getImageWidth(20));
	}
}
