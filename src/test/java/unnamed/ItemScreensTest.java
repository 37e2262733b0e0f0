/*
 * Drives the bag screens through key presses and checks the game state they change. It covers the
 * stats panel, equipping and unequipping, moving, sorting, taking from a stack, breaking down,
 * level checks, choosing the active unit and hotkey binding. The engine and its state persist
 * between tests, so each test first clears what it relies on. Items are placed straight into bag
 * slots with Phone.put.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class ItemScreensTest {
    /**
     * True when the top screen's first wrapped line begins text entry n, which identifies the
     * notice that came up.
     */
    private static boolean notice(GameEngine engine, int text) throws Exception {
        return GameEngine.text(text).startsWith(((String[]) Phone.field(engine.top(), "lines"))[0]);
    }

    @Test
    public void statsPanelCarriesTheStateAndScrolls() throws Exception {
        GameEngine engine = Phone.start();
        GameState state = engine.getGameState();
        state.setGold(321);
        TextRenderer panel = (TextRenderer) Phone.field(Phone.open(2), "subPanel");
        String text = Arrays.asList((String[]) Phone.field(panel, "lines")).toString();
        // Each stat line is the label text, a full-width colon, then the value.
        assertTrue(text.contains(GameEngine.text(14) + "：" + state.getLevel()));
        assertTrue(text.contains(GameEngine.text(31) + "：321"));
        assertTrue(text.contains(GameEngine.text(20) + "：" + state.getAttack()));
        // After two downs and one up, the panel's scroll must be 1.
        Phone.keys(new int[] {-2, -2, -1});
        assertEquals(new Integer(1), Phone.field(panel, "scroll"));
    }

    @Test
    public void equipWithNothingWornThenUnequipThroughThePrompt() throws Exception {
        GameEngine engine = Phone.start();
        GameState state = engine.getGameState();
        // With the bag and the worn slots both empty, wearing the armor returns nothing to the
        // bag.
        Arrays.fill(state.getItems(), null);
        Arrays.fill(state.getEquipped(), null);
        Item armor = Phone.put(0, 22, 1);
        int defense = state.getDefense();
        Phone.open(3);
        Phone.keys(new int[] {-5});
        Phone.pick(1);
        assertSame(armor, state.getEquipped()[1]);
        assertNull(state.getItems()[0]);
        // Defense grows by exactly the armor's stat 6.
        assertEquals(defense + armor.getStat(6), state.getDefense());
        // Moves to the worn slot and opens its prompt; unequipping puts the armor back into the
        // first empty bag slot, slot 0.
        Phone.keys(new int[] {-1, -3, -1, -1, -5});
        Phone.pick(2);
        assertNull(state.getEquipped()[1]);
        assertSame(armor, state.getItems()[0]);
    }

    @Test
    public void equipSwapsTheWornItemIntoTheBagSlot() throws Exception {
        GameEngine engine = Phone.start();
        GameState state = engine.getGameState();
        Arrays.fill(state.getItems(), null);
        Item worn = Item.of(21);
        // Because equip slot 0 is already filled, equipping the sword from bag slot 2 must swap
        // the two, leaving the old item in slot 2.
        state.getEquipped()[0] = worn;
        Item sword = Phone.put(2, 20, 1);
        Phone.open(3);
        // Two rights move the cursor from slot 0 to the sword in slot 2 before fire opens its
        // prompt.
        Phone.keys(new int[] {-4, -4, -5});
        Phone.pick(1);
        assertSame(sword, state.getEquipped()[0]);
        assertSame(worn, state.getItems()[2]);
    }

    @Test
    public void moveSortDiscardAndBreakDown() throws Exception {
        GameEngine engine = Phone.start();
        GameState state = engine.getGameState();
        Arrays.fill(state.getItems(), null);
        Item sword = Phone.put(0, 20, 1);
        Item herbs = Phone.put(1, 1, 5);
        Phone.open(3);
        Phone.keys(new int[] {-5});
        // Command 8 starts a move, and three rights carry the sword from slot 0 to slot 3, where
        // fire drops it.
        Phone.pick(8);
        Phone.keys(new int[] {-4, -4, -4, -5});
        assertSame(sword, state.getItems()[3]);
        Phone.keys(new int[] {-5});
        // Command 9 sorts the bag, packing the herbs into slot 0 and the sword into slot 1.
        Phone.pick(9);
        assertSame(herbs, state.getItems()[0]);
        assertSame(sword, state.getItems()[1]);
        Phone.keys(new int[] {-3, -3, -3, -5});
        // Command 22 asks for an amount; taking 2 from the stack of 5 leaves 3.
        Phone.pick(22);
        Phone.submit("2");
        assertEquals(3, herbs.getCharges());
        Phone.keys(new int[] {-4, -5});
        // Command 7 breaks the sword down and shows a box; afterwards every slot must be empty or
        // hold the herbs, item 87 or item 88.
        Phone.pick(7);
        assertTrue(engine.top() instanceof OptionBox);
        for (int i = 0; i < state.getItems().length; i++) {
            Item left = state.getItems()[i];
            assertTrue(left == null || left == herbs || left.getId() == 87 || left.getId() == 88);
        }
    }

    @Test
    public void checkAnswersWhetherTheLevelAllowsTheItem() throws Exception {
        GameEngine engine = Phone.start();
        GameState state = engine.getGameState();
        Arrays.fill(state.getItems(), null);
        Phone.put(0, 1, 1);
        // The bag holds item 1, item 20 with its level raised to 4, and item 23; mode 5 checks
        // each one against the player's level.
        Phone.put(1, 20, 1).level = 4;
        Phone.put(2, 23, 1);
        Phone.open(5);
        Phone.keys(new int[] {-5});
        assertTrue(engine.top() instanceof ItemScreen);
        Phone.keys(new int[] {-4, -5});
        Phone.pick(3);
        // Checking the second item brings up notice text 6, and checking the third brings up text
        // 7.
        assertTrue(notice(engine, 6));
        Phone.keys(new int[] {-5, -4, -5});
        Phone.pick(3);
        assertTrue(notice(engine, 7));
    }

    @Test
    public void rightAppliesTheUnitUnderTheCursor() throws Exception {
        GameEngine engine = Phone.start();
        GameState state = engine.getGameState();
        Phone.open(6);
        Phone.keys(new int[] {-2, -2, -4});
        // Two downs then a right make the third unit, index 2, the active one.
        assertSame(state.getUnit(2), state.activeUnit);
    }

    @Test
    public void hotkeyBindingIsWrittenToTheSlotMap() throws Exception {
        GameEngine engine = Phone.start();
        GameState state = engine.getGameState();
        Arrays.fill(state.getItems(), null);
        Phone.put(4, 1, 3);
        // The unavailable Golem goes first: Archer, second in the unit row, is third in the list.
        Vector units = state.getUnits();
        Object golem = units.lastElement();
        units.removeElement(golem);
        units.insertElementAt(golem, 0);
        Phone.open(8);
        // Binds to slot 9; the entry packs 3 into the bits from 12 upward and the list index 2
        // below them, 12290 in all.
        Phone.keys(new int[] {-4, -2, -4, -5});
        // Puts the golem back at the end, so that later tests see the usual order.
        units.removeElement(golem);
        units.addElement(golem);
        assertEquals(3 << 12 | 2, state.getSlotMap()[9]);
        Phone.keys(new int[] {-1, -4, -2, -2});
        for (int i = 0; i < 4; i++) {
            Phone.keys(new int[] {-4});
        }
        Phone.keys(new int[] {-5});
        // The second binding, made after four rights, stores 2 with index 4, which is 8196.
        assertEquals(2 << 12 | 4, state.getSlotMap()[10]);
    }
}
