/*
 * Checks selling from the bag and exchanging coins for gold through the amount form that the
 * display shows, on the shared engine.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class SellExchangeTest {
    @Test
    public void sellingTakesTheStackAndPaysHalfThePrice() throws Exception {
        GameEngine engine = Phone.start();
        GameState state = engine.getGameState();
        Arrays.fill(state.getItems(), null);
        Item herbs = Phone.put(0, 1, 3);
        state.setCoins(100);
        Phone.open(51);
        Phone.keys(new int[] {-5});
        Phone.pick(21);
        // Asking to sell 4 from a stack of 3 is refused and changes nothing.
        Phone.submit("4");
        assertEquals(3, herbs.getCharges());
        Phone.submit("2");
        assertEquals(1, herbs.getCharges());
        // Two herbs at 250 coins each, added to the 100 already held.
        assertEquals(100 + 2 * 250, state.getCoins());
    }

    @Test
    public void exchangeTurnsHundredCoinsIntoAGoldAndCloses() throws Exception {
        GameEngine engine = Phone.start();
        GameState state = engine.getGameState();
        state.setCoins(350);
        state.setGold(5);
        Phone.open(53);
        Phone.submit("0");
        // 0 is refused, and so is 4, which would need 400 coins of the 350.
        Phone.submit("4");
        assertEquals(350, state.getCoins());
        Phone.submit("3");
        // 3 gold cost 300 coins, leaving 50, and gold rises from 5 to 8.
        assertEquals(50, state.getCoins());
        assertEquals(8, state.getGold());
        // A box reports the exchange, and closing it returns to the menu.
        assertTrue(engine.top() instanceof OptionBox);
        engine.remove(engine.top());
        assertSame(engine.getMenu(), engine.top());
    }
}
