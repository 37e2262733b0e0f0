/*
 * Tests socketing a gem into a sword, adding sockets for gold, and upgrading for coins. Each case
 * starts from a bag holding the sword in slot 0 and a stack of two gems in slot 1, with the
 * sword's prompt open.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class SocketUpgradeTest {
    /** Empties the bag, puts a sword in slot 0 and a gem in slot 1, and opens the sword's prompt. */
    private static Item sword(GameEngine engine) {
        Arrays.fill(engine.getGameState().getItems(), null);
        Item sword = Phone.put(0, 20, 1);
        Phone.put(1, 30, 2);
        Phone.open(3);
        Phone.keys(new int[] {-5});
        return sword;
    }

    @Test
    public void gemGoesIntoTheMarkedSocketAndComesOut() throws Exception {
        GameEngine engine = Phone.start();
        GameState state = engine.getGameState();
        state.setVar(81, 1);
        Item sword = sword(engine);
        int attack = sword.getStat(5);
        Phone.pick(4);
        Phone.keys(new int[] {-4, -4, -4, -4, -2, -4, -5});
        assertTrue(engine.top() instanceof OptionBox);
        Phone.keys(new int[] {-5, -1, -4, -2, -4, -5});
        // Command 13 sets a gem into socket 1, taking one of the two and raising stat 5 by 4.
        Phone.pick(13);
        assertEquals(30, sword.getSockets()[1].getId());
        assertEquals(1, state.getItems()[1].getCharges());
        assertEquals(attack + 4, sword.getStat(5));
        Phone.keys(new int[] {-1, -4, -5});
        // Command 14 and then -6 take the gem back out, returning the stack to two.
        Phone.pick(14);
        Phone.keys(new int[] {-6});
        assertNull(sword.getSockets()[1]);
        assertEquals(2, state.getItems()[1].getCharges());
    }

    @Test
    public void addingASocketCostsGoldOrOffersTheShop() throws Exception {
        GameEngine engine = Phone.start();
        GameState state = engine.getGameState();
        state.setGold(10);
        Item sword = sword(engine);
        Phone.pick(4);
        Phone.keys(new int[] {-4, -4, -5});
        // With only 10 gold, command 6 cannot pay: the sword keeps 2 sockets and the gold shop,
        // mode 1, is opened.
        Phone.pick(6);
        Phone.keys(new int[] {-6, -6});
        assertEquals(2, sword.getSockets().length);
        assertEquals(new Integer(1), Phone.field(engine.top(), "mode"));
        engine.remove(engine.top());
        state.setGold(50);
        Phone.keys(new int[] {-5});
        // With 50 gold the same command adds a third socket for 20.
        Phone.pick(6);
        Phone.keys(new int[] {-6});
        assertEquals(3, sword.getSockets().length);
        assertEquals(30, state.getGold());
    }

    @Test
    public void upgradeChargesLevelTimesHundredAndRefuses() throws Exception {
        GameEngine engine = Phone.start();
        GameState state = engine.getGameState();
        state.setVar(87, 61);
        state.setCoins(250);
        Item sword = sword(engine);
        sword.level = 2;
        // Command 5 starts the upgrade; 61 ups and one more bring up the confirming box.
        Phone.pick(5);
        for (int i = 0; i < 61; i++) {
            Phone.keys(new int[] {-1});
        }
        Phone.keys(new int[] {-1});
        assertTrue(engine.top() instanceof OptionBox);
        Phone.keys(new int[] {-5, -2, -5});
        // Level 2 costs 2 × 100 = 200 of the 250 coins, leaving 50; var 87 drops from 61 to 1.
        assertEquals(50, state.getCoins());
        assertEquals(3, sword.getLevel());
        assertEquals(1, state.getVar(87));
        // Level 3 would need 300 of the 50 left, so nothing changes.
        Phone.keys(new int[] {-5, -5});
        assertEquals(50, state.getCoins());
        assertEquals(3, sword.getLevel());
        sword.level = 10;
        state.setCoins(5000);
        // At level 10 even 5000 coins buy nothing, because the upgrade is refused.
        Phone.keys(new int[] {-5, -5});
        assertEquals(5000, state.getCoins());
    }
}
