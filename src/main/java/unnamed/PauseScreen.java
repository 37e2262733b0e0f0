/*
 * Shows a modal full-screen pause view built from the gamePause config and closes when input 1
 * arrives.
 */
package unnamed;

public final class PauseScreen extends Screen implements CommandHandler {
    public PauseScreen() {
        setFullScreen(true);
        setModal(true);
        
        GameEngine engine = GameEngine.getInstance();
        GameResources resources = (GameResources) engine.getLoader().getResources().get("gamePause");
        engine.getLoader().load(resources, this, null, null);
    }

    public final void handleKey(int input, int type) {
        if (type == 1 || type == 3 || type == 4) {
            return;
        }
        
        if (type == 2) {
            int x = input >> 16 & 0xFFFF;
            // The bottom strip is 1.5 line heights tall; with lineHeight 16 it starts below y 296,
            // where taps at x up to 40 become 0 and from 200 become 1.
            if ((input & 0xFFFF) > 320 - TextRenderer.lineHeight * 3 / 2) {
                if (x <= 40) {
                    input = 0;
                } else if (x >= 200) {
                    input = 1;
                }
            }
        }
        
        if (input == 1) {
            close();
        }
    }

    public final void dispose() {
        releaseResources();
    }
}
