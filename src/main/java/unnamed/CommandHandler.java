package unnamed;

import javax.microedition.lcdui.Form;

/**
 * What the screen stack and the Display call on a screen.
 */
public interface CommandHandler {
    void enter();

    void handleKey(int code, int type);

    void paint(Graphics g);

    void onEvent(int code, Object source, Object args);

    void release();

    void setActive(boolean active);

    boolean isActive();

    boolean isFullScreen();

    boolean isModal();

    boolean validateForm(Form form);

    void onFormCommand(Form form, int type);
}
