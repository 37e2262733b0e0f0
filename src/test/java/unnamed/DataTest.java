/*
 * Checks the loader's resource tree against the bundled data file: it must hold the typed values
 * the screens read. Loading the pause group into a screen must add display items and a particle
 * emitter, and release must clear them again. Both tests share the engine that Phone.start boots
 * once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DataTest {
    @Test
    public void dataFileParsesIntoTablesTheScreensRead() throws Exception {
        ConfigNode data = Phone.start().getLoader().getResources();
        GameResources system = (GameResources) data.get("gameSystem");
        assertEquals("I_System.xani", system.get("icon_file"));
        assertEquals(6, system.size());
        // Numbers in the tree come back as Long, so the expected value is boxed as one; entry 1 is
        // itself a node that is read by index.
        assertEquals(new Long(41), ((ConfigNode) system.get(1)).get(2));
        // An index past the group's six entries gives null instead of throwing.
        assertNull(system.get(7));
        ConfigNode dialog = (ConfigNode) data.get("npcDialog");
        assertEquals(Boolean.FALSE, dialog.get("focus"));
        assertEquals(3, ((ConfigNode) dialog.get("dialog")).size());
        ConfigNode pause = (ConfigNode) ((ConfigNode) data.get("gamePause")).get("display");
        assertEquals(new Long(0xe8d8a0), ((ConfigNode) pause.get(1)).get("res"));
        // A leading space is tolerated when reading a number, and a Long turns back into its
        // decimal text.
        assertEquals(new Long(7), NumberParser.asNumber(" 7"));
        assertEquals("7", NumberParser.asString(new Long(7)));
    }

    @Test
    public void loadingAGroupAddsItsItemsAndEmitterToTheScreen() throws Exception {
        GameEngine engine = Phone.start();
        GameResources group = (GameResources) engine.getLoader().getResources().get("gamePause");
        MenuScreen target = new MenuScreen();
        // load hands back the very group it was given.
        assertSame(group, engine.getLoader().load(group, target, null, null));
        assertEquals(6, target.children.size());
        assertTrue(target.children.elementAt(3) instanceof DisplayItem);
        assertTrue(target.children.elementAt(5) instanceof ParticleEmitter);
        // release empties everything that load added.
        target.release();
        assertEquals(0, target.children.size());
    }
}
