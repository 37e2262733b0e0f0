package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the engine once and shows it; a pause shows the pause screen.
 */
public final class GameMIDlet extends MIDlet {
    private GameEngine engine;

    protected void startApp() {
        if (engine == null) {
            engine = new GameEngine(this);
        }
        engine.start();
    }

    protected void pauseApp() {
        if (engine != null && !(engine.top() instanceof PauseScreen)) {
            engine.push(new PauseScreen());
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (engine != null) {
            engine.stop();
        }
    }
}
