package unnamed;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * The full-screen game canvas: it holds the screen stack, runs the game thread that counts the
 * ticks and paints the stack every frame, maps keys and taps to the screens' input codes and hands
 * posted events to the screens.
 */
public final class GameEngine extends Canvas implements Runnable, EventSink {
    private static GameEngine instance;
    private static Hashtable strings;
    private static int tick;

    private final Vector stack = new Vector(4, 4);
    private final Display display;
    private final DataLoader loader;
    private final GameState state;
    private final MenuScreen menu;
    private Thread thread;

    public GameEngine(MIDlet midlet) {
        instance = this;
        setFullScreenMode(true);
        display = new Display(midlet, this);
        loader = new DataLoader("/game.dat");
        GameState saved = GameState.load();
        state = saved != null ? saved : new GameState((ConfigNode) loader.getResources().get("player"));
        menu = new MenuScreen();
        push(menu);
    }

    public static GameEngine getInstance() {
        return instance;
    }

    /** The string of the given id from the string table, or "" when it has none. */
    public static String text(int id) {
        if (strings == null) {
            strings = new Hashtable();
            try {
                InputStream in = GameEngine.class.getResourceAsStream("/strings.txt");
                String[] rows = DataLoader.readLines(in);
                for (int i = 0; i < rows.length; i++) {
                    int eq = rows[i].indexOf('=');
                    if (eq > 0) {
                        strings.put(Integer.valueOf(rows[i].substring(0, eq).trim()), rows[i].substring(eq + 1));
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException("strings.txt: " + e);
            }
        }
        String s = (String) strings.get(new Integer(id));
        return s == null ? "" : s;
    }

    /** Frames painted since the start. */
    public static int getTick() {
        return tick;
    }

    public GameState getGameState() {
        return state;
    }

    public DataLoader getLoader() {
        return loader;
    }

    public Display getDisplay() {
        return display;
    }

    public EventSink getEventSink() {
        return this;
    }

    /** The screen stack. */
    public GameEngine getUi() {
        return this;
    }

    public MenuScreen getMenu() {
        return menu;
    }

    public void saveGame() {
        state.save();
    }

    /** True while a form or an alert covers the game canvas. */
    public boolean isBusy() {
        return display.getCurrent() != this;
    }

    /** Shows display 0, the game canvas. */
    public void showScreen(int id) {
        if (id == 0) {
            display.setCurrent(this);
        }
    }

    /**
     * A command from a screen. A node id in the upper 16 bits travels there: the node becomes the
     * player's current one and the screen that sent it (the top one) closes.
     */
    public void sendCommand(int command) {
        state.setLastNode(command >>> 16);
        CommandHandler top = top();
        if (top != null) {
            remove(top);
        }
    }

    public synchronized void push(CommandHandler screen) {
        CommandHandler top = top();
        if (top != null) {
            top.setActive(false);
        }
        stack.addElement(screen);
        screen.setActive(true);
        screen.enter();
    }

    /** Takes a screen off the stack, wherever it lies, and releases it. */
    public synchronized void remove(CommandHandler screen) {
        if (stack.removeElement(screen)) {
            screen.release();
            CommandHandler top = top();
            if (top != null) {
                top.setActive(true);
            }
        }
    }

    public synchronized CommandHandler top() {
        return stack.isEmpty() ? null : (CommandHandler) stack.lastElement();
    }

    /** Hands an event to the screens from the top down, stopping below a modal screen. */
    public void dispatch(int code, Object source, Object args) {
        CommandHandler[] screens = snapshot();
        for (int i = screens.length - 1; i >= 0; i--) {
            screens[i].onEvent(code, source, args);
            if (screens[i].isModal()) {
                break;
            }
        }
    }

    private synchronized CommandHandler[] snapshot() {
        CommandHandler[] screens = new CommandHandler[stack.size()];
        stack.copyInto(screens);
        return screens;
    }

    public void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
        display.setCurrent(this);
    }

    public void stop() {
        thread = null;
    }

    public void run() {
        while (thread != null) {
            tick++;
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Paints the stack from its top-most full-screen screen upward. */
    protected void paint(javax.microedition.lcdui.Graphics lcd) {
        Graphics g = new Graphics(lcd);
        g.resetClip();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        synchronized (this) {
            CommandHandler[] screens = snapshot();
            int first = 0;
            for (int i = screens.length - 1; i >= 0; i--) {
                if (screens[i].isFullScreen()) {
                    first = i;
                    break;
                }
            }
            for (int i = first; i < screens.length; i++) {
                g.resetClip();
                screens[i].paint(g);
            }
        }
    }

    /** Sends input to the top screen while it is active. */
    public synchronized void input(int code, int type) {
        CommandHandler top = top();
        if (top != null && top.isActive()) {
            top.handleKey(code, type);
        }
    }

    private static int keyCode(int midpKey) {
        switch (midpKey) {
            case -6:
                return 0;
            case -7:
                return 1;
            case -5:
                return 2;
            case -3:
                return 3;
            case -4:
                return 4;
            case -1:
                return 5;
            case -2:
                return 6;
            default:
                return midpKey;
        }
    }

    protected void keyPressed(int keyCode) {
        input(keyCode(keyCode), 0);
    }

    protected void keyReleased(int keyCode) {
        input(keyCode(keyCode), 1);
    }

    protected void pointerPressed(int x, int y) {
        input(x << 16 | y, 2);
    }

    protected void pointerReleased(int x, int y) {
        input(x << 16 | y, 3);
    }

    protected void pointerDragged(int x, int y) {
        input(x << 16 | y, 4);
    }
}
