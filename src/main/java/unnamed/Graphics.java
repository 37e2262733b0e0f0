package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The MIDP Graphics as the screens draw on it, with a blended fill and clips on the 240 x 320
 * screen.
 */
public final class Graphics {
    private final javax.microedition.lcdui.Graphics g;

    public Graphics(javax.microedition.lcdui.Graphics g) {
        this.g = g;
    }

    public void setColor(int rgb) {
        g.setColor(rgb);
    }

    public void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public void drawImage(Image image, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    public void drawString(String s, int x, int y, int anchor) {
        g.drawString(s, x, y, anchor);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        g.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    public void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        g.drawRoundRect(x, y, w, h, arcW, arcH);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /** Narrows the clip to its overlap with the rectangle. */
    public void clipRect(int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    public void setClip(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /** Clips to the whole screen. */
    public void resetClip() {
        g.setClip(0, 0, 240, 320);
    }

    /** Clips to the rounded rectangle's box: MIDP clips are rectangles, so the arcs are not cut. */
    public void setClipRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        g.setClip(x, y, w, h);
    }

    /** Fills the rectangle with the colour at the given opacity in percent over what is drawn. */
    public void fillAlphaRect(int x, int y, int w, int h, int rgb, int alphaPercent) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int argb = (alphaPercent * 255 / 100) << 24 | rgb & 0xffffff;
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int j = 0; j < h; j++) {
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }
}
