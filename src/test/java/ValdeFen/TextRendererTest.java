package ValdeFen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextRendererTest {

	private TextRenderer renderer = new TextRenderer(null);

	@Test
	public void wrapTextBreaksAtTheLastSpaceBeforeTheWidth() {
		// small font: 7 pixels a letter and 1 between letters, 7 for a space
		assertEquals(15, this.renderer.measureWidth("ab", 18));
		assertEquals("aaa \nbbb \nccc", this.renderer.wrapText("aaa bbb ccc", 40, 18));
		assertEquals("aaa bbb", this.renderer.wrapText("aaa bbb", 100, 18));
	}

	@Test
	public void countLinesCountsLineBreaksPlusOne() {
		assertEquals(1, TextRenderer.countLines(""));
		assertEquals(3, TextRenderer.countLines("aaa \nbbb \nccc"));
		assertEquals(2, TextRenderer.countLines("a\r\nb"));
	}
}
