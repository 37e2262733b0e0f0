/*
 * A small list of actions drawn over the lower right of the screen, holding a fixed set of command
 * codes chosen by screen kind, or by item type and whether the item is worn. It is sized to its
 * widest label, text 200 + command. Keys move a wrapping cursor and touch picks a row directly.
 * Choosing a row and Back both end in close.
 */
package unnamed;

/**
 * A small list of actions pushed over an item screen. Choosing one posts event 1 with the action's
 * command and closes the list; Back closes it.
 */
public final class Prompt extends Screen implements CommandHandler {
    private final int[] commands;
    private int cursor;
    private final int width;
    private final int left;
    private final int top;

    /** The actions of a screen: 11 shop, 10 sell, 3 check, 4 gem in bag, 5 filled socket, 6 new socket. */
    public Prompt(int kind) {
        // Any kind not listed, such as 6, gets the single action 6.
        this(kind == 11 ? new int[] {10, 11}
                : kind == 10 ? new int[] {21, 23}
                : kind == 3 ? new int[] {3, 11}
                : kind == 4 ? new int[] {13, 23}
                : kind == 5 ? new int[] {14}
                : new int[] {6});
    }

    /** The actions on a bag item of the type, or on a worn one. */
    public Prompt(byte itemType, boolean equipped) {
        this(equipped ? new int[] {2, 4, 5, 23}
                : itemType == 1 ? new int[] {1, 4, 5, 7, 8, 9, 22, 23}
                : new int[] {8, 9, 22, 23});
    }

    private Prompt(int[] commands) {
        this.commands = commands;
        int w = 0;
        for (int i = 0; i < commands.length; i++) {
            w = Math.max(w, TextRenderer.font.stringWidth(GameEngine.text(200 + commands[i])));
        }
        width = w + 24;
        // The right edge stays 12 px in from the 240 px screen.
        left = 240 - width - 12;
        // Two line heights of space stay free below the list. With two actions and a lineHeight of
        // 20, top = 320 - 40 - 40 = 240, and the 48 px box ends at 288.
        top = 320 - TextRenderer.lineHeight * 2 - commands.length * TextRenderer.lineHeight;
    }

    public void handleKey(int key, int type) {
        if (type == 2) {
            // A touch packs x in the high 16 bits and y in the low ones. The row is computed
            // before the bounds test, which rejects y above the first row, since division toward
            // zero would map it to row 0.
            int row = ((key & 0xffff) - top - 4) / TextRenderer.lineHeight;
            int x = key >> 16 & 0xffff;
            if (x < left || x > left + width || (key & 0xffff) < top + 4 || row >= commands.length) {
                return;
            }
            cursor = row;
            // Turning the touch into key 2 sends it through the same select branch as a key press.
            key = 2;
        } else if (type != 0) {
            return;
        }
        switch (key) {
            case 5:
            case 50:
                cursor = (cursor + commands.length - 1) % commands.length;
                break;
            case 6:
            case 56:
                cursor = (cursor + 1) % commands.length;
                break;
            case 0:
            case 2:
            case 53:
                // The event goes out before close, while the list is still on the engine's stack.
                postEvent(1, this, new Integer(commands[cursor]));
                close();
                break;
            case 1:
                close();
                break;
        }
    }

    public void paint(Graphics g) {
        int h = commands.length * TextRenderer.lineHeight + 8;
        g.fillAlphaRect(left, top, width, h, 0x141824, 85);
        g.setColor(0xf29400);
        g.drawRoundRect(left, top, width, h, 8, 8);
        for (int i = 0; i < commands.length; i++) {
            int y = top + 4 + i * TextRenderer.lineHeight;
            if (i == cursor) {
                g.setColor(0xf29400);
                g.fillRoundRect(left + 4, y, width - 8, TextRenderer.lineHeight, 6, 6);
            }
            g.setColor(i == cursor ? 0x141824 : 0xffffff);
            g.drawString(GameEngine.text(200 + commands[i]), left + 12, y + 2, 0);
        }
    }
}
