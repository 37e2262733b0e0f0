/*
 * Exercises the map, pause and dialog screens on the shared engine. Travel on the map must follow
 * the unlock state. Pausing the MIDlet must add a single pause screen. A scroll dialog must fill
 * in the player's name, draw its first page in white, and after its last page hand event 6 to the
 * screen beneath before closing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MapPauseDialogTest {
    @Test
    public void confirmingAnUnlockedNodeTravelsAndALockedOneDoesNot() throws Exception {
        GameEngine engine = Phone.start();
        GameState state = engine.getGameState();
        // Setting the last node to 0 makes the map open at node 0.
        state.setLastNode(0);
        engine.push(new MapScreen(0));
        // Three rights and fire on a locked node leave the map open and the default node at 0.
        Phone.keys(new int[] {-4, -4, -4, -5});
        assertTrue(engine.top() instanceof MapScreen);
        assertEquals(0, state.getDefaultNode());
        // A left then fire travels to node 4, records it as the default and returns to the menu.
        Phone.keys(new int[] {-3, -5});
        assertEquals(4, state.getDefaultNode());
        assertSame(engine.getMenu(), engine.top());
        MapScreen map = new MapScreen(0);
        engine.push(map);
        // A freshly built map starts on the recorded node.
        assertEquals(new Integer(4), Phone.field(map, "currentNode"));
        engine.keyPressed('5');
        // Key '5' on the map clears the default node to -1.
        assertEquals(-1, state.getDefaultNode());
    }

    @Test
    public void pausingPushesThePauseScreenOnceAndKeyOneClosesIt() throws Exception {
        GameEngine engine = Phone.start();
        Phone.midlet().pauseApp();
        // A second pause adds nothing, so one removal returns straight to the menu.
        Phone.midlet().pauseApp();
        assertTrue(engine.top() instanceof PauseScreen);
        engine.remove(engine.top());
        assertSame(engine.getMenu(), engine.top());
        Phone.midlet().pauseApp();
        // These keys leave the pause screen on top with its six children; only -7 then closes it.
        Phone.keys(new int[] {-5, '5', -6});
        assertTrue(engine.top() instanceof PauseScreen);
        assertEquals(6, ((Screen) engine.top()).children.size());
        Phone.keys(new int[] {-7});
        assertSame(engine.getMenu(), engine.top());
    }

    @Test
    public void dialogShowsItsFirstPageAndEndsWithEventSixAfterTheLast() throws Exception {
        final GameEngine engine = Phone.start();
        Listener listener = new Listener();
        engine.push(listener);
        // The @player placeholder is resolved when the dialog is built, before it is ever pushed.
        ScrollDialog dialog = new ScrollDialog((ConfigNode) engine.getLoader().getResources().get("npcDialog"));
        String page = ((String[]) Phone.field(dialog, "pages"))[0];
        assertTrue(page.startsWith("Welcome back, " + engine.getGameState().getPlayerName()));
        assertFalse(page.contains("@player"));
        engine.push(dialog);
        Image screen = Image.createImage(240, 320);
        // Paints thirty frames with no key input; the dialog must still be on top afterwards.
        for (int i = 0; i < 30; i++) {
            dialog.paint(new Graphics(screen.getGraphics()));
        }
        assertSame(dialog, engine.top());
        int[] row = new int[240 * TextRenderer.lineHeight];
        // Reads the row band that starts 2.5 line heights above the bottom, where page text is
        // drawn; any pure white pixel there counts as text.
        screen.getRGB(row, 0, 240, 0, 320 - TextRenderer.lineHeight * 5 / 2, 240, TextRenderer.lineHeight);
        boolean text = false;
        for (int i = 0; i < row.length; i++) {
            text |= (row[i] & 0xffffff) == 0xffffff;
        }
        assertTrue(text);
        // Fire steps through the pages, capped at 20 presses so the loop ends even if the dialog
        // never closes.
        for (int i = 0; i < 20 && engine.top() == dialog; i++) {
            Phone.keys(new int[] {-5});
        }
        assertEquals(6, listener.event);
        assertSame(listener, engine.top());
    }

    /** A screen that notes the last event it hears. */
    private static final class Listener extends Screen implements CommandHandler {
        /**
         * Starts at 0 and holds the code of the last event heard.
         */
        private int event;

        /**
         * Every code overwrites the previous one, so only the final event is kept.
         */
        public void onEvent(int code, Object source, Object args) {
            event = code;
        }
    }
}
