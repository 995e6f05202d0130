/*
 * Drives the proverb search in the emulator: typing an author name by multi-tap, opening the
 * matching authors' proverbs, folding of accents and hyphens, the ten-letter input limit, and the
 * rotating result and category lists. Each test starts from the main menu through Host.
 */
package ValdeFen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class SearchTest {

	/** From the main menu to the author search, with the first search (every author) done. */
	private static Host atAuthorSearch() throws Exception {
		Host host = Host.atMenu();
		// Menu entry 0 opens the search (14), and its first row the author search (15).
		host.press(Host.CONFIRM);
		host.waitState(14);
		host.press(Host.CONFIRM);
		host.waitState(15);
		searched(host);
		return host;
	}

	/** Waits for the search that follows the last key and returns its results. */
	private static int[] searched(final Host host) throws Exception {
		Host.waitUntil("the search", new Host.Condition() {
			public boolean holds() throws Exception {
				// A search is done once no key has changed the input since the last search and
				// none is running.
				return !host.screen.inputChanged && !host.screen.searching;
			}
		});
		return (int[]) host.get("searchResults");
	}

	private static String input(Host host) throws Exception {
		return host.get("inputBuffer").toString();
	}

	@Test
	public void authorSearchListsMatchingAuthorsAndOpensTheirProverbs() throws Exception {
		Host host = atAuthorSearch();
		assertEquals(10, ((int[]) host.get("searchResults")).length);
		// J, E, A, N
		host.type(new int[] { 53, 51, 51, 50, 54, 54 });
		// Multi-tap: key 5 once gives J, 3 twice E, 2 once A, 6 twice N.
		assertEquals("JEAN", input(host));
		assertArrayEquals(new int[] { 2, 3 }, searched(host));
		host.press(Host.CONFIRM);
		host.waitState(6);
		// Confirm opens the proverbs of the first result, and the view will return to the author
		// search (15).
		assertEquals(15, host.get("returnState"));
		assertEquals(3, ((Vector) host.get("matchIndices")).size());
		assertEquals(1, host.get("proverbIndex"));
		host.press(Host.CONFIRM);
		host.press(Host.CONFIRM);
		assertEquals(8, host.get("proverbIndex"));
		assertEquals(3, host.get("matchPos"));
		// Confirm on the last of the three matches goes back to the results.
		host.press(Host.CONFIRM);
		host.waitState(15);
		host.press(Host.BACK);
		host.waitState(14);
		assertEquals("", input(host));
	}

	@Test
	public void searchFoldsAccentsAndHyphens() throws Exception {
		Host host = atAuthorSearch();
		// S, E, N, E matches Seneque written with accents
		host.type(new int[] { 55, 55, 55, 55, 51, 51, 54, 54, 51, 51 });
		assertArrayEquals(new int[] { 7 }, searched(host));
		host.type(new int[] { Host.LEFT, Host.LEFT, Host.LEFT, Host.LEFT });
		// J, E, A, N, space, J matches Jean-Jacques only
		host.type(new int[] { 53, 51, 51, 50, 54, 54, 48, 53 });
		assertEquals("JEAN J", input(host));
		// JEAN alone matched 2 and 3; with ' J' added, only the hyphenated name is left.
		assertArrayEquals(new int[] { 3 }, searched(host));
	}

	@Test
	public void multiTapCyclesLettersWithinASecondAndStopsAtTenLetters() throws Exception {
		Host host = atAuthorSearch();
		// Key 9 cycles W, X, Y, Z: four quick presses give Z and a fifth wraps to W.
		host.type(new int[] { 57, 57, 57, 57 });
		assertEquals("Z", input(host));
		host.press(57);
		assertEquals("W", input(host));
		Thread.sleep(1100);
		host.press(57);
		assertEquals("WW", input(host));
		// Key 0 types a space, 2 adds A and LEFT erases it.
		host.type(new int[] { 48, 50, Host.LEFT });
		assertEquals("WW ", input(host));
		host.type(new int[] { 50, 51, 52, 53, 54, 55, 56 });
		assertEquals("WW ADGJMPT", input(host));
		// At ten characters, the last key still cycles its letter, T to U, but a new key adds
		// nothing.
		host.press(56);
		assertEquals("WW ADGJMPU", input(host));
		host.press(50);
		assertEquals("WW ADGJMPU", input(host));
	}

	@Test
	public void resultListRotatesPastSixRows() throws Exception {
		Host host = atAuthorSearch();
		for (int i = 0; i < 5; i++) {
			host.press(Host.DOWN);
		}
		// The cursor stops at row 5, the sixth visible row; one more DOWN rotates the results left
		// by one instead.
		assertEquals(5, host.get("resultCursor"));
		host.press(Host.DOWN);
		assertEquals(5, host.get("resultCursor"));
		int[] results = (int[]) host.get("searchResults");
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 0 }, results);
		for (int i = 0; i < 6; i++) {
			host.press(Host.UP);
		}
		assertEquals(0, host.get("resultCursor"));
		// Five UPs bring the cursor to row 0, and the sixth rotates the array back.
		assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 }, results);
	}

	@Test
	public void categoryListRotatesAndOpensTheCategoryProverbs() throws Exception {
		Host host = Host.atMenu();
		host.press(Host.CONFIRM);
		host.waitState(14);
		host.type(new int[] { Host.DOWN, Host.CONFIRM });
		host.waitState(16);
		host.press(Host.CONFIRM);
		host.waitState(6);
		Vector matches = (Vector) host.get("matchIndices");
		assertEquals(2, matches.size());
		for (int i = 0; i < matches.size(); i++) {
			assertEquals(0, host.resources.proverbOffsets[((Integer) matches.elementAt(i)).intValue()][0]);
		}
		host.press(Host.BACK);
		host.waitState(16);
		for (int i = 0; i < 6; i++) {
			host.press(Host.DOWN);
		}
		assertEquals(5, host.get("categoryCursor"));
		// Eight categories: the cursor stops at 5, and the sixth DOWN rotates categoryItems left
		// by one, so row 5 now holds category 6.
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 0 }, (byte[]) host.get("categoryItems"));
		host.press(Host.CONFIRM);
		host.waitState(6);
		assertEquals(12, host.get("proverbIndex"));
		host.press(Host.BACK);
		host.waitState(16);
		host.press(Host.BACK);
		host.waitState(14);
		assertTrue(host.screen.screenState == 14);
	}
}
