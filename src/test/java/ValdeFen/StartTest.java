package ValdeFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {

	@Test
	public void hostStartsTheMidletAndItsControllerDrivesTheScreen() throws Exception {
		final Host host = Host.start();
		assertEquals(1, host.screen.screenState);
		Host.waitUntil("the canvas shows", new Host.Condition() {
			public boolean holds() {
				return Display.getDisplay(host.midlet).getCurrent() == AppScreen.canvas && AppScreen.canvas.isShown();
			}
		});
		Host.waitUntil("the loading advances", new Host.Condition() {
			public boolean holds() throws Exception {
				return ((Integer) host.get("progress")).intValue() > 0;
			}
		});
		assertTrue(host.midlet == AppScreen.midlet);
	}
}
