package unnamed;

import java.lang.reflect.Field;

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

    /** Presses and releases MIDP keys on the game canvas. */
    static void keys(int[] midpKeys) {
        for (int i = 0; i < midpKeys.length; i++) {
            engine.keyPressed(midpKeys[i]);
            engine.keyReleased(midpKeys[i]);
        }
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
