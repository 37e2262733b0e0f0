/*
 * Checks text layout, text drawing and animation frame stepping on the shared headless engine.
 * Wrapping gives a colour escape no width, draw returns the colours still in force after a line,
 * and an animation cycles only through its own frames.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DrawingTest {
    @Test
    public void wrapsAtNewlinesAndWidthWithEscapesTakingNoWidth() throws Exception {
        Phone.start();
        // The width is one pixel more than "red words", so "here" must wrap onto its own line, and
        // the newline forces "next" onto a third.
        String[] lines = TextRenderer.wrap("\\c000000ff0000red words here\nnext", TextRenderer.textWidth("red words") + 1);
        assertEquals(3, lines.length);
        assertEquals("\\c000000ff0000red words", lines[0]);
        assertEquals("here", lines[1]);
        assertEquals("next", lines[2]);
    }

    @Test
    public void drawReturnsTheColoursInForceSoTheyCarryToTheNextLine() throws Exception {
        Phone.start();
        Graphics g = new Graphics(Image.createImage(240, 320).getGraphics());
        long carried = TextRenderer.draw(g, "plain \\c112233ff0000red", 0, 0, 0x2a1508L, 0);
        // The twelve hex digits after the escape come back as the long, replacing the colours
        // passed in.
        assertEquals(0x112233ff0000L, carried);
        // With no escape in the line, the colours passed in are returned unchanged.
        assertEquals(0x2a1508L, TextRenderer.draw(g, "no escape", 0, 20, 0x2a1508L, 1));
    }

    @Test
    public void animationStepsThroughItsOwnFramesAndWraps() throws Exception {
        Phone.start();
        AnimSheet sheet = AnimSheet.load("I_System.xani");
        short first = sheet.frameOf(15, 0);
        assertEquals(first + 2, sheet.frameOf(15, 2));
        // Animation 15 has three frames, so frame index 3 wraps back to the first.
        assertEquals(first, sheet.frameOf(15, 3));
        assertEquals(first + 1, sheet.advance(15, first));
        assertEquals(first, sheet.advance(15, first + 2));
        // A frame from animation 14 is not one of 15's, so advance restarts at 15's first frame.
        assertEquals(first, sheet.advance(15, sheet.frameOf(14, 0)));
        assertTrue(sheet.frameOf(14, 0) != first);
    }
}
