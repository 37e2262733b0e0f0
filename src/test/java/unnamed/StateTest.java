/*
 * Tests GameState bag arithmetic and saving on the shared engine, each case starting from an empty
 * bag.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StateTest {
    private static GameState emptyBag() throws Exception {
        GameState state = Phone.start().getGameState();
        java.util.Arrays.fill(state.getItems(), null);
        return state;
    }

    @Test
    public void addItemStacksFirstAndCountOfIsTheRoomLeft() throws Exception {
        GameState state = emptyBag();
        Item herb = Phone.put(3, 1, 98);
        // A stack of item 1 tops out at 99: adding 3 to 98 fills it to 99 and puts the 2 left over
        // into the first free slot, 0.
        state.addItem(Item.of(1), 3);
        assertEquals(99, herb.getCharges());
        assertEquals(2, state.getItems()[0].getCharges());
        // The room left is 46 free slots × 99 plus 97 in slot 0's stack of 2, which is 4651,
        // written as 47 × 99 − 2.
        assertEquals(47 * 99 - 2, state.countOf(herb));
        // A sword takes a whole slot to itself, so its room is the 46 free slots, and adding 2
        // fills two slots.
        assertEquals(46, state.countOf(Item.of(20)));
        state.addItem(Item.of(20), 2);
        assertEquals(1, state.getItems()[1].getCharges());
        assertEquals(20, state.getItems()[2].getId());
    }

    @Test
    public void sellingAWholeStackFreesItsSlot() throws Exception {
        GameState state = emptyBag();
        Item herb = Phone.put(5, 1, 4);
        // Selling 3 of 4 keeps the item in its slot; consuming the last one empties the slot.
        state.sellItem(herb, 3);
        assertSame(herb, state.getItems()[5]);
        state.consumeItem(herb);
        assertNull(state.getItems()[5]);
    }

    @Test
    public void savedStateReadsBack() throws Exception {
        GameState state = emptyBag();
        Item sword = Phone.put(7, 21, 1);
        // Moves one gem from slot 8 into the sword's socket 1, leaving one in slot 8.
        sword.combine(Phone.put(8, 30, 2), 1);
        state.setGold(1234);
        state.setVar(87, 9);
        // Writes 2 << 12 | 7 into slot map entry 10.
        state.assign(10, 2, 7);
        state.setLastNode(4);
        state.getUnit(1).equip(state);
        state.save();
        // load builds a new GameState from what save stored, so each assert compares a value that
        // has been read back.
        GameState back = GameState.load();
        assertEquals(1234, back.getGold());
        assertEquals(9, back.getVar(87));
        assertEquals(2 << 12 | 7, back.getSlotMap()[10]);
        assertEquals(4, back.getDefaultNode());
        assertEquals(30, back.getItems()[7].getSockets()[1].getId());
        assertEquals(1, back.getItems()[8].getCharges());
        // A matching hit shows that the derived stats, which the active unit adds to, come back
        // the same.
        assertEquals(state.getHit(), back.getHit());
        assertEquals(state.getPlayerName(), back.getPlayerName());
    }
}
