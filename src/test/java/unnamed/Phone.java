package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator's headless phone, sharing the engine with the tests, and
 * drives it through the engine's own input.
 */
final class Phone {
    private static GameEngine engine;

    private Phone() {
    }

    static synchronized GameEngine start() throws Exception {
        if (engine == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "unnamed.GameMIDlet"});
            for (int i = 0; i < 100 && GameEngine.getInstance() == null; i++) {
                Thread.sleep(100);
            }
            engine = GameEngine.getInstance();
            // The tests drive the screens themselves: the game thread's painting stops.
            engine.stop();
        }
        home();
        return engine;
    }

    static GameMIDlet midlet() {
        return (GameMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    /** Closes every screen over the home menu. */
    static void home() {
        while (engine.top() != engine.getMenu()) {
            engine.remove(engine.top());
        }
    }

    /** Opens an item screen of the mode as the home menu does: the menu is its owner. */
    static ItemScreen open(int mode) {
        ItemScreen screen = new ItemScreen(mode);
        screen.setItemSource(engine.getMenu());
        screen.setup();
        engine.push(screen);
        return screen;
    }

    /** Presses and releases MIDP keys on the game canvas. */
    static void keys(int[] midpKeys) {
        for (int i = 0; i < midpKeys.length; i++) {
            engine.keyPressed(midpKeys[i]);
            engine.keyReleased(midpKeys[i]);
        }
    }

    /** Moves the top prompt's cursor to the command and chooses it. */
    static void pick(int command) throws Exception {
        int[] commands = (int[]) field(engine.top(), "commands");
        for (int i = 0; commands[i] != command; i++) {
            keys(new int[] {-2});
        }
        keys(new int[] {-5});
    }

    /** Types the amount into the form attached to the display and presses its OK. */
    static Form submit(String amount) throws Exception {
        Form form = (Form) field(engine.getDisplay(), "form");
        ((TextField) form.get(0)).setString(amount);
        engine.getDisplay().commandAction(new Command("OK", Command.OK, 0), form);
        return form;
    }

    /** Puts a new item of the id, n of it, in the bag slot. */
    static Item put(int slot, int id, int n) {
        Item item = Item.of(id);
        item.charges = n;
        engine.getGameState().getItems()[slot] = item;
        return item;
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
