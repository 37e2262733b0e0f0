package unnamed;

import java.util.Hashtable;

/**
 * An animation sheet (.xani): frames in the file's order, numbered from 0 across the sheet; the
 * lines of one animation id, in a row, are its frames. The line format is ModelSprite's.
 */
public final class AnimSheet extends ModelSprite {
    /** Per animation id: {first frame, frame count}. */
    private final Hashtable anims = new Hashtable();

    private AnimSheet(String name) {
        super(name);
        for (int i = 0; i < shapes.length; i++) {
            Integer id = new Integer(shapes[i][0]);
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
        Object sheet = CACHE.get(name);
        if (!(sheet instanceof AnimSheet)) {
            sheet = new AnimSheet(name);
            CACHE.put(name, sheet);
        }
        return (AnimSheet) sheet;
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
        if (frame < 0 || frame >= shapes.length) {
            frame = frameOf(anim, 0);
        }
        drawShape(g, x, y, shapes[frame], labels[frame], flip);
    }
}
