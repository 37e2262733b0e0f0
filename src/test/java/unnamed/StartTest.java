/*
 * Checks that the home menu opens the system menu's item screen, and that key -7 goes back to the
 * home menu.
 */
package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void homeMenuOpensTheSystemMenuAndBackReturns() throws Exception {
        GameEngine engine = Phone.start();
        assertTrue(engine.top() instanceof MenuScreen);
        // Down, up, fire reach the item screen from the home menu.
        Phone.keys(new int[] {-2, -1, -5});
        assertTrue(engine.top() instanceof ItemScreen);
        Phone.keys(new int[] {-7});
        assertSame(engine.getMenu(), engine.top());
    }
}
