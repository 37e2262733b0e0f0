package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * An animation sheet (.xani): frames in the file's order, numbered from 0 across the sheet; the
 * lines of one animation id, in a row, are its frames. The line format is ModelSprite's.
 */
public final class AnimSheet {
    private static final Hashtable CACHE = new Hashtable();
    private final String name;
    private final int[][] frames;
    private final String[] labels;
    /** Per animation id: {first frame, frame count}. */
    private final Hashtable anims = new Hashtable();

    private AnimSheet(String name) {
        this.name = name;
        Vector rows = new Vector();
        Vector text = new Vector();
        ModelSprite.read(name, rows, text);
        frames = new int[rows.size()][];
        rows.copyInto(frames);
        labels = new String[text.size()];
        text.copyInto(labels);
        for (int i = 0; i < frames.length; i++) {
            Integer id = new Integer(frames[i][0]);
            int[] anim = (int[]) anims.get(id);
            if (anim == null) {
                anims.put(id, new int[] {i, 1});
            } else {
                anim[1]++;
            }
        }
    }

    /** The sheet of a resource file, read once and shared until released. */
    public static AnimSheet load(String name) {
        AnimSheet sheet = (AnimSheet) CACHE.get(name);
        if (sheet == null) {
            sheet = new AnimSheet(name);
            CACHE.put(name, sheet);
        }
        return sheet;
    }

    public void release() {
        CACHE.remove(name);
    }

    /** The sheet's frame number of an animation's step, the steps wrapping to its first. */
    public short frameOf(int anim, int step) {
        int[] a = (int[]) anims.get(new Integer(anim));
        return a == null ? 0 : (short) (a[0] + step % a[1]);
    }

    /** The frame after the given one in the animation, back to its first after its last. */
    public short advance(int anim, int frame) {
        int[] a = (int[]) anims.get(new Integer(anim));
        if (a == null) {
            return 0;
        }
        return (short) (frame >= a[0] && frame < a[0] + a[1] - 1 ? frame + 1 : a[0]);
    }

    /** Draws a frame at (x, y), mirrored when flip is set; transform 0 draws it as it is. */
    public void draw(Graphics g, int x, int y, int anim, int frame, int transform, boolean flip) {
        if (frame < 0 || frame >= frames.length) {
            frame = frameOf(anim, 0);
        }
        ModelSprite.drawShape(g, x, y, frames[frame], labels[frame], flip);
    }
}
