package unnamed;

import java.util.Random;

/**
 * Thick lines, dice rolls and text replacement.
 */
public final class LineRenderer {
    private static final Random RANDOM = new Random();

    private LineRenderer() {
    }

    /** A line width px thick, made of parallel one-pixel lines across its direction. */
    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int rgb, int width) {
        g.setColor(rgb);
        boolean steep = Math.abs(y2 - y1) > Math.abs(x2 - x1);
        for (int d = -(width >> 1); d < width - (width >> 1); d++) {
            if (steep) {
                g.drawLine(x1 + d, y1, x2 + d, y2);
            } else {
                g.drawLine(x1, y1 + d, x2, y2 + d);
            }
        }
    }

    /** A number from 0 to n - 1; 0 when n is not positive. */
    public static int roll(int n) {
        return n <= 0 ? 0 : RANDOM.nextInt(n);
    }

    /** The text with every occurrence of from replaced by to. */
    public static String replace(String text, String from, String to) {
        if (text == null) {
            return text;
        }
        StringBuffer out = new StringBuffer();
        int start = 0;
        for (int i; (i = text.indexOf(from, start)) >= 0; start = i + from.length()) {
            out.append(text.substring(start, i)).append(to);
        }
        return out.append(text.substring(start)).toString();
    }
}
