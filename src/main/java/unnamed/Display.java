package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The phone's display as the screens use it: forms attached to a screen send their OK and Cancel
 * back to it, and the game canvas returns afterwards.
 */
public final class Display implements CommandListener {
    private final javax.microedition.lcdui.Display display;
    private final Displayable canvas;
    private CommandHandler handler;
    private Form form;

    public Display(MIDlet midlet, Displayable canvas) {
        this.display = javax.microedition.lcdui.Display.getDisplay(midlet);
        this.canvas = canvas;
    }

    public Display getDisplay() {
        return this;
    }

    /** The screen that hears the form's commands. */
    public void attach(CommandHandler handler, Form form) {
        this.handler = handler;
        this.form = form;
    }

    public void setCurrent(Displayable next) {
        display.setCurrent(next);
    }

    public Displayable getCurrent() {
        return display.getCurrent();
    }

    /** Shows a message for ms milliseconds, then next. */
    public void alert(String title, String text, int ms, Displayable next) {
        Alert alert = new Alert(title, text, null, AlertType.ERROR);
        alert.setTimeout(ms);
        display.setCurrent(alert, next);
    }

    public void commandAction(Command c, Displayable d) {
        if (d != form || handler == null) {
            return;
        }
        synchronized (GameEngine.getInstance()) {
            if (c.getCommandType() == Command.OK) {
                if (!handler.validateForm(form)) {
                    return;
                }
                handler.onFormCommand(form, Command.OK);
            } else {
                handler.onFormCommand(form, Command.CANCEL);
            }
        }
        handler = null;
        form = null;
        display.setCurrent(canvas);
    }
}
