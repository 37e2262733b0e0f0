package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Text with colour escapes, and the framed, scrolling text panel.
 * <p>
 * In text, a backslash, c and twelve hex digits switch the colours: the shadow colour (000000 for
 * none), then the text colour. A long packs the same pair as shadow << 24 | text.
 */
public final class TextRenderer extends Screen implements CommandHandler, Callback {
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final int lineHeight = font.getHeight() + 4;
    public static final int buttonHeight = lineHeight;
    public static final int sideMargin = 10;
    /** Half the room a soft key's label takes at the screen's edge. */
    public static final int fontPadding = font.getHeight();
    private static final int ESCAPE = 14;

    private int x;
    private int y;
    private int width;
    private int height;
    private String[] lines = new String[0];
    private int scroll;
    private int background;
    private int alpha;
    private int textColor;
    private int[] insets = new int[2];
    private Long[] frameColors = new Long[2];
    private int[] arcs = new int[2];
    private int touchY;

    private static boolean escapeAt(String s, int i) {
        return s.startsWith("\\c", i) && i + ESCAPE <= s.length();
    }

    /** Breaks text at each \n and where a line would pass width px; escapes take no width. */
    public static String[] wrap(String text, int width) {
        Vector rows = new Vector();
        int from = 0;
        while (true) {
            int nl = text.indexOf('\n', from);
            String p = nl < 0 ? text.substring(from) : text.substring(from, nl);
            int start = 0;
            int lineW = 0;
            int space = -1;
            for (int i = 0; i < p.length();) {
                if (escapeAt(p, i)) {
                    i += ESCAPE;
                    continue;
                }
                char ch = p.charAt(i);
                int cw = font.charWidth(ch);
                if (lineW + cw > width && i > start) {
                    int end = ch == ' ' || space <= start ? i : space;
                    rows.addElement(p.substring(start, end));
                    start = p.charAt(end) == ' ' ? end + 1 : end;
                    i = start;
                    lineW = 0;
                    space = -1;
                    continue;
                }
                if (ch == ' ') {
                    space = i;
                }
                lineW += cw;
                i++;
            }
            rows.addElement(p.substring(start));
            if (nl < 0) {
                break;
            }
            from = nl + 1;
        }
        String[] out = new String[rows.size()];
        rows.copyInto(out);
        return out;
    }

    /** The text's width in px, escapes left out. */
    public static int textWidth(String text) {
        int w = 0;
        for (int i = 0; i < text.length();) {
            if (escapeAt(text, i)) {
                i += ESCAPE;
            } else {
                w += font.charWidth(text.charAt(i++));
            }
        }
        return w;
    }

    /**
     * Draws one line from (x, y), or centred on x with anchor 1, in the packed colours and those
     * its escapes switch to, and returns the colours in force at its end.
     */
    public static long draw(Graphics g, String text, int x, int y, long colors, int anchor) {
        int shadow = (int) (colors >>> 24) & 0xffffff;
        int color = (int) colors & 0xffffff;
        if (anchor == 1) {
            x -= textWidth(text) >> 1;
        }
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            boolean escape = i < text.length() && escapeAt(text, i);
            if (escape || i == text.length()) {
                String part = text.substring(start, i);
                if (part.length() > 0) {
                    if (shadow != 0) {
                        g.setColor(shadow);
                        g.drawString(part, x + 1, y + 1, 0);
                    }
                    g.setColor(color);
                    g.drawString(part, x, y, 0);
                    x += font.stringWidth(part);
                }
                if (escape) {
                    shadow = Integer.parseInt(text.substring(i + 2, i + 8), 16);
                    color = Integer.parseInt(text.substring(i + 8, i + ESCAPE), 16);
                    i += ESCAPE - 1;
                    start = i + 1;
                }
            }
        }
        return (long) shadow << 24 | color;
    }

    /** The panel's fill (drawn when alpha, in percent, is above 0) and its text colour. */
    public void setBackground(int rgb, int alpha, int textColor) {
        this.background = rgb;
        this.alpha = alpha;
        this.textColor = textColor;
    }

    /** Two rounded borders, each an inset from the box, a colour (null for none) and an arc. */
    public void setFrame(int inset, Long color, int arc, int innerInset, Long innerColor, int innerArc) {
        insets = new int[] {inset, innerInset};
        frameColors = new Long[] {color, innerColor};
        arcs = new int[] {arc, innerArc};
    }

    /** Lays the text out in the box, from its first line. */
    public void show(String text, int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        this.lines = wrap(text == null ? "" : text, w - 8);
        scroll = 0;
    }

    public void paint(Graphics g) {
        if (alpha > 0) {
            g.fillAlphaRect(x, y, width, height, background, alpha);
        }
        for (int i = 0; i < 2; i++) {
            if (frameColors[i] != null) {
                g.setColor((int) frameColors[i].longValue());
                g.drawRoundRect(x + insets[i], y + insets[i], width - (insets[i] << 1), height - (insets[i] << 1), arcs[i], arcs[i]);
            }
        }
        g.clipRect(x + 2, y + 2, width - 4, height - 4);
        long colors = textColor;
        for (int i = 0; i < lines.length; i++) {
            colors = draw(g, lines[i], x + 4, y + 4 + (i - scroll) * lineHeight, colors, 0);
        }
        g.resetClip();
    }

    /** Up and down, or a drag, scroll the text a line at a time. */
    public void handleKey(int key, int type) {
        if (type == 2) {
            touchY = key & 0xffff;
        } else if (type == 4) {
            int lines = (touchY - (key & 0xffff)) / lineHeight;
            if (lines != 0) {
                scrollBy(lines);
                touchY -= lines * lineHeight;
            }
        } else if (type == 0 && (key == 5 || key == 50)) {
            scrollBy(-1);
        } else if (type == 0 && (key == 6 || key == 56)) {
            scrollBy(1);
        }
    }

    private void scrollBy(int n) {
        int last = Math.max(0, lines.length - (height - 8) / lineHeight);
        scroll = Math.max(0, Math.min(last, scroll + n));
    }

    /** A text panel offers no goods. */
    public Item[] getItems() {
        return null;
    }

    /** A text panel has nothing to do with a result. */
    public void onResult(boolean ok) {
    }
}
