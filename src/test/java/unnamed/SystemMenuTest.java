/*
 * Drives the system menu opened as mode 0: its save cell, the gold shop offered when no save can
 * be made, and cursor movement that clamps at the ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SystemMenuTest {
    @Test
    public void saveCellSavesTheGame() throws Exception {
        GameEngine engine = Phone.start();
        engine.getGameState().setVar(80, 2);
        engine.getGameState().setCoins(4321);
        ItemScreen menu = Phone.open(0);
        // Calls handleKey directly with the screen's own key codes to reach the save cell and
        // choose it.
        menu.handleKey(5, 0);
        menu.handleKey(4, 0);
        menu.handleKey(4, 0);
        menu.handleKey(2, 0);
        assertTrue(engine.top() instanceof OptionBox);
        Phone.keys(new int[] {-6});
        // The save stored the coins and spent one from var 80, leaving 1.
        assertEquals(4321, GameState.load().getCoins());
        assertEquals(1, GameState.load().getVar(80));
    }

    @Test
    public void saveCellWithoutAScrollOffersTheGoldShop() throws Exception {
        GameEngine engine = Phone.start();
        engine.getGameState().setVar(80, 0);
        ItemScreen menu = Phone.open(0);
        // With var 80 at 0 the cell cannot save, so a box offers the gold shop; two -6 presses
        // then open mode 1.
        menu.handleKey(200 << 16 | 215, 2);
        assertTrue(engine.top() instanceof OptionBox);
        Phone.keys(new int[] {-6, -6});
        assertEquals(new Integer(1), Phone.field(engine.top(), "mode"));
    }

    @Test
    public void cellsOpenTheirScreensAndLeftRightClamp() throws Exception {
        GameEngine engine = Phone.start();
        ItemScreen menu = Phone.open(0);
        Phone.keys(new int[] {-3, -1, -4, -4, -4});
        // After these moves the cursor must rest at 5.
        assertEquals(new Byte((byte) 5), Phone.field(menu, "cursor"));
        Phone.keys(new int[] {-3, -5});
        // Left then fire opens the cell whose screen is mode 8.
        assertEquals(new Integer(8), Phone.field(engine.top(), "mode"));
        Phone.keys(new int[] {-7, -2, -5});
        // -7 backs out, then down and fire open the cell for mode 2.
        assertEquals(new Integer(2), Phone.field(engine.top(), "mode"));
    }
}
