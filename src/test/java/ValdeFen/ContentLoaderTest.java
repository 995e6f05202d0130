/*
 * Checks the content loader against the packaged data files: the language files it finds, how
 * texts are stored by index with their placeholders filled, how a string list is split, and where
 * the proverb offsets point. No emulator is started, so the loader reads its resources straight
 * from the class path.
 */
package ValdeFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ContentLoaderTest {

	private ContentLoader loader = new ContentLoader();

	@Test
	public void titlesAreTheLanguageFilesFound() {
		assertEquals(2, this.loader.fileCount);
		assertEquals(1, this.loader.fileIds[1]);
		assertEquals("English", this.loader.titles[1]);
	}

	@Test
	public void loadTextsStoresEachTextAtItsIndexAndExpandsOnlyTexts28And30() {
		// The loader takes these statics while loading texts, so they must be set before
		// loadTexts.
		BaseMidlet.replacementV = "2.5";
		BaseMidlet.replacementT = "Title";
		BaseMidlet.replacementW = "http://www.example.com/";
		this.loader.loadTexts(1);
		// Slot 0 is left null and text 30 is the last, so the array holds 31 slots.
		assertEquals(31, this.loader.texts.length);
		assertNull(this.loader.getText(0));
		assertEquals("Music", this.loader.getText(1));
		assertEquals("Music: on", this.loader.getText(16));
		assertEquals("Title\r\nversion 2.5\r\nhttp://www.example.com/", this.loader.getText(30));
		assertEquals("Title\r\nversion 2.5\r\n\r\nOne proverb a day,", this.loader.getText(28).substring(0, 40));
		assertEquals("Welcome to the valley\r\nof proverbs.", this.loader.introText.substring(0, 35));
	}

	@Test
	public void loadStringsSkipsTheFillerAfterEachSeparator() {
		String[] authors = this.loader.loadStrings(1, "auteurs");
		assertEquals(10, authors.length);
		assertEquals("Anonymous", authors[0]);
		assertEquals("Antoine de Saint-Exup\u00e9ry", authors[9]);
		assertNull(this.loader.loadStrings(1, "missing"));
	}

	@Test
	public void proverbOffsetsPointAtEachTextInTheFile() {
		this.loader.loadProverbOffsets(0);
		assertEquals(14, this.loader.proverbOffsets.length);
		int[] row = this.loader.proverbOffsets[10];
		assertEquals(4, row[0]);
		assertEquals(0, row[1]);
		// Column 2 is where the text starts and column 3 its length: 175 characters, so
		// substring(160) leaves the closing 15.
		assertEquals(175, row[3]);
		String text = this.loader.readProverbText(0, row[2], row[3]);
		assertEquals("La patience est un arbre", text.substring(0, 24));
		assertEquals("toute leur vie.", text.substring(160));
		row = this.loader.proverbOffsets[0];
		assertEquals("Un ami est long \u00e0 trouver et prompt \u00e0 perdre.", this.loader.readProverbText(0, row[2], row[3]));
	}
}
