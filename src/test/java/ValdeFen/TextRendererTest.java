/*
 * Tests TextRenderer's measuring, wrapping and line counting at font size 18 with no resources,
 * plus one drawing call that uses the resources of a started Host.
 */
package ValdeFen;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextRendererTest {

	private TextRenderer renderer = new TextRenderer(null);

	@Test
	public void wrapTextBreaksAtTheLastSpaceBeforeTheWidth() {
		// small font: 7 pixels a letter and 1 between letters, 7 for a space
		assertEquals(15, this.renderer.measureWidth("ab", 18));
		// Each line keeps its trailing space before the break.
		assertEquals("aaa \nbbb \nccc", this.renderer.wrapText("aaa bbb ccc", 40, 18));
		assertEquals("aaa bbb", this.renderer.wrapText("aaa bbb", 100, 18));
	}

	@Test
	public void wrapTextBreaksAWordWiderThanTheWidthBeforeTheLetterThatOverflows() {
		// Five letters measure 5*7+4*1 = 39, within 40; a sixth makes 47, so the break comes
		// before it.
		assertEquals("aaaaa \naaaaa \naa", this.renderer.wrapText("aaaaaaaaaaaa", 40, 18));
		assertEquals("aaa \nbbbbb \nbbbbb \nbb", this.renderer.wrapText("aaa bbbbbbbbbbbb", 40, 18));
	}

	@Test
	public void drawTextTakesABlankLineAndALeadingLineBreak() throws Exception {
		Host host = Host.start();
		// Passes if a leading break and an empty line draw without throwing.
		new TextRenderer(host.resources).drawText(Image.createImage(240, 320).getGraphics(), "\naa \n\nbb", 0, 0, 6, 18);
	}

	@Test
	public void countLinesCountsLineBreaksPlusOne() {
		assertEquals(1, TextRenderer.countLines(""));
		assertEquals(3, TextRenderer.countLines("aaa \nbbb \nccc"));
		// The pair \r\n counts as one break.
		assertEquals(2, TextRenderer.countLines("a\r\nb"));
	}
}
