/*
 * Buys goods in the gold shop and the coin shop through the amount form, and shows an item's
 * description. Each test starts from an empty bag with its shop's first good selected.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class ShopTest {
    /** Opens a shop from the home menu, empties the bag and selects its first good. */
    private static GameState openShop(GameEngine engine, int mode) {
        GameState state = engine.getGameState();
        Arrays.fill(state.getItems(), null);
        Phone.open(mode);
        Phone.keys(new int[] {-5});
        // Fire on the first good must open its prompt of commands.
        assertTrue(engine.top() instanceof Prompt);
        return state;
    }

    @Test
    public void goldShopBuysThroughTheForm() throws Exception {
        GameEngine engine = Phone.start();
        GameState state = openShop(engine, 1);
        state.setGold(100);
        // Command 10 buys; two of item 1 cost 10 gold, 5 each, leaving 90 of 100.
        Phone.pick(10);
        Phone.submit("2");
        assertEquals(1, state.getItems()[0].getId());
        assertEquals(2, state.getItems()[0].getCharges());
        assertEquals(90, state.getGold());
    }

    @Test
    public void coinShopBuysTheMenusGoods() throws Exception {
        GameEngine engine = Phone.start();
        GameState state = openShop(engine, 50);
        state.setCoins(2000);
        Phone.pick(10);
        Phone.submit("2");
        assertEquals(2, state.getItems()[0].getId());
        // Two of item 2 cost 1600 coins, 800 each, leaving 400 of 2000.
        assertEquals(400, state.getCoins());
    }

    @Test
    public void badAmountsAlertAndLeaveTheFormOpen() throws Exception {
        GameEngine engine = Phone.start();
        GameState state = openShop(engine, 1);
        state.setGold(7);
        Phone.pick(10);
        // An empty amount, a zero, and two that cost 10 when only 7 gold is held each alert
        // without spending anything.
        Form form = Phone.submit("");
        Phone.submit("0");
        Phone.submit("2");
        assertEquals(7, state.getGold());
        state.setGold(50);
        // The same form stays attached, so after gold is raised to 50 resubmitting 2 buys for 10.
        assertSame(form, Phone.field(engine.getDisplay(), "form"));
        Phone.submit("2");
        assertEquals(40, state.getGold());
    }

    @Test
    public void descriptionShowsTheItemsText() throws Exception {
        GameEngine engine = Phone.start();
        openShop(engine, 1);
        // Command 11 opens the detail screen, whose first child is the text panel.
        Phone.pick(11);
        ItemScreen detail = (ItemScreen) engine.top();
        TextRenderer panel = (TextRenderer) detail.children.elementAt(0);
        assertEquals(Item.of(1).getDescriptionText(), ((String[]) Phone.field(panel, "lines"))[0]);
    }
}
