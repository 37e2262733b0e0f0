package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A set of models (.xmod) drawn by id. The placeholder art's format, shared with AnimSheet, is one
 * shape a line, <code>id dx dy w h rrggbb [label]</code>: a box of that colour at (x + dx, y +
 * dy), with the label written in it; a model is all the shapes of its id. A # starts a comment
 * line.
 */
public class ModelSprite {
    /** The loaded models and animation sheets by file name. */
    static final Hashtable CACHE = new Hashtable();
    private final String name;
    final int[][] shapes;
    final String[] labels;

    ModelSprite(String name) {
        this.name = name;
        Vector rows = new Vector();
        Vector text = new Vector();
        read(name, rows, text);
        shapes = new int[rows.size()][];
        rows.copyInto(shapes);
        labels = new String[text.size()];
        text.copyInto(labels);
    }

    /** The models of a resource file, read once and shared until released. */
    public static ModelSprite load(String name) {
        ModelSprite sprite = (ModelSprite) CACHE.get(name);
        if (sprite == null) {
            sprite = new ModelSprite(name);
            CACHE.put(name, sprite);
        }
        return sprite;
    }

    /** Drops the shared copy; the next load reads the file again. */
    public final void release() {
        CACHE.remove(name);
    }

    /** Draws the shapes of model id at (x, y) by their own offsets, whatever the transform. */
    public final void draw(Graphics g, int x, int y, int id, int transform) {
        for (int i = 0; i < shapes.length; i++) {
            if (shapes[i][0] == id) {
                drawShape(g, x, y, shapes[i], labels[i], false);
            }
        }
    }

    static void drawShape(Graphics g, int x, int y, int[] s, String label, boolean flip) {
        int left = flip ? x - s[1] - s[3] : x + s[1];
        g.setColor(s[5]);
        g.fillRect(left, y + s[2], s[3], s[4]);
        if (label != null) {
            int r = s[5] >> 16 & 0xff, gr = s[5] >> 8 & 0xff, b = s[5] & 0xff;
            g.setColor(r * 3 + gr * 6 + b > 1280 ? 0 : 0xffffff);
            g.drawString(label, left + (s[3] - TextRenderer.font.stringWidth(label) >> 1),
                    y + s[2] + (s[4] - TextRenderer.font.getHeight() >> 1), 0);
        }
    }

    /** Reads the shapes of a resource file: rows of {id, dx, dy, w, h, rgb} and their labels. */
    private static void read(String name, Vector rows, Vector labels) {
        String[] lines;
        try {
            lines = DataLoader.readLines(ModelSprite.class.getResourceAsStream("/" + name));
        } catch (IOException e) {
            throw new RuntimeException(name + ": " + e);
        }
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            int[] row = new int[6];
            int start = 0;
            for (int f = 0; f < 6; f++) {
                int end = line.indexOf(' ', start);
                String word = end < 0 ? line.substring(start) : line.substring(start, end);
                row[f] = f == 5 ? Integer.parseInt(word, 16) : Integer.parseInt(word);
                start = end < 0 ? line.length() : end + 1;
            }
            rows.addElement(row);
            labels.addElement(start < line.length() ? line.substring(start) : null);
        }
    }
}
