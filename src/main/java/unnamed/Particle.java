package unnamed;

/**
 * One particle: from where it is reset it drifts away from the centre, a sixteenth of its distance
 * each frame, and is drawn while it lies on the screen.
 */
public final class Particle {
    private static int centerX;
    private static int centerY;
    private int x;
    private int y;
    private int dx;
    private int dy;

    public static void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    public void reset(int x, int y) {
        this.x = x;
        this.y = y;
        dx = (x - centerX) >> 4;
        dy = (y - centerY) >> 4;
    }

    public void update() {
        x += dx;
        y += dy;
    }

    /** Draws the particle in the current colour when it lies within width x height. */
    public void draw(Graphics g, int width, int height) {
        if (x >= 0 && x < width && y >= 0 && y < height) {
            g.fillRect(x, y, 2, 2);
        }
    }
}
