package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads the images of the jar's resources, each read once and shared until released.
 */
public final class ImageLoader {
    private static final Hashtable CACHE = new Hashtable();

    private ImageLoader() {
    }

    public static Image load(String name) {
        Image image = (Image) CACHE.get(name);
        if (image == null) {
            try {
                image = Image.createImage("/" + name);
            } catch (IOException e) {
                throw new RuntimeException(name + ": " + e);
            }
            CACHE.put(name, image);
        }
        return image;
    }

    /** Drops the shared copy of an image. */
    public static void release(Object image) {
        java.util.Enumeration names = CACHE.keys();
        while (names.hasMoreElements()) {
            Object name = names.nextElement();
            if (CACHE.get(name) == image) {
                CACHE.remove(name);
            }
        }
    }
}
