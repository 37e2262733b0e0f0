package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Form;

/**
 * Base of every screen and of the items drawn inside one. A screen lives on the engine's stack;
 * its children (display items, particle emitters, panels) are painted with it.
 */
public abstract class Screen {
    Vector children = new Vector(2, 2);
    private boolean fullScreen;
    private boolean modal;
    private boolean focus;
    private boolean active = true;

    public final void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    /** Sets a grid or list screen up: a full-screen one covers the screens below it. */
    public final void initList(boolean fullScreen) {
        setFullScreen(fullScreen);
    }

    public final boolean isFullScreen() {
        return fullScreen;
    }

    public final void setModal(boolean modal) {
        this.modal = modal;
    }

    public final boolean isModal() {
        return modal;
    }

    /** Whether the screen's data asks for the camera's focus. */
    public final void setFocus(boolean focus) {
        this.focus = focus;
    }

    /** Only an active screen takes input; the stack deactivates a screen while another covers it. */
    public void setActive(boolean active) {
        this.active = active;
    }

    public final boolean isActive() {
        return active;
    }

    public final void addChild(Screen child) {
        children.addElement(child);
    }

    /** Takes this screen off the engine's stack and releases it. */
    public final void close() {
        GameEngine.getInstance().remove((CommandHandler) this);
    }

    /** Pushes a screen over this one. */
    public final void push(CommandHandler screen) {
        GameEngine.getInstance().push(screen);
    }

    public final void postEvent(int code, Object source, Object args) {
        GameEngine.getInstance().getEventSink().dispatch(code, source, args);
    }

    public void onEvent(int code, Object source, Object args) {
    }

    /** Called when the screen is pushed. */
    public void enter() {
    }

    public void paint(Graphics g) {
        for (int i = 0; i < children.size(); i++) {
            ((Screen) children.elementAt(i)).paint(g);
        }
    }

    public void handleKey(int code, int type) {
    }

    public void release() {
        dispose();
    }

    public void dispose() {
        releaseResources();
    }

    public void releaseResources() {
        for (int i = 0; i < children.size(); i++) {
            ((Screen) children.elementAt(i)).release();
        }
        children.removeAllElements();
    }

    public boolean validateForm(Form form) {
        return true;
    }

    public void onFormCommand(Form form, int type) {
    }
}
