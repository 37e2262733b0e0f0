/*
 * Draws one rectangular element chosen by a numeric type: 0 a solid colour fill, 1 a loaded image,
 * 2 a model sprite, 3 an animated sheet and 4 wrapped text. The constructor loads or wraps the
 * resource once, paint draws it each frame, and dispose releases what the constructor loaded
 * before the base class cleans up.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class DisplayItem extends Screen implements CommandHandler {
    private int x;
    private int y;
    private int width;
    private int height;
    private int type;
    /**
     * Holds a Long colour for type 0 and the loaded object for types 1 to 3; it stays null for
     * type 4, which keeps its text in lines instead.
     */
    private Object content;
    private int param;
    private int frameIndex;
    private int alpha = 20;
    private String[] lines;

    public DisplayItem(int x, int y, int w, int h, int type, Object resource, int subType, int alpha) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        this.param = subType;
        this.alpha = alpha;
        
        switch (type) {
            case 0:
                this.content = resource;
                break;
            case 1:
                this.content = ImageLoader.load((String) resource);
                break;
            case 2:
                this.content = ModelSprite.load((String) resource);
                break;
            case 3:
                this.content = AnimSheet.load((String) resource);
                // Starts the animation at the first frame of the sequence named by subType, which
                // paint keeps passing on as param.
                this.frameIndex = ((AnimSheet) this.content).frameOf(subType, 0);
                break;
            case 4:
                // A width of 0 means wrap to 240; paint draws the wrapped lines one lineHeight
                // apart, starting at y.
                this.lines = TextRenderer.wrap((String) resource, w == 0 ? 240 : w);
        }
    }

    public final void paint(Graphics g) {
        if (type == 0) {
            g.setColor((int) ((Long) content).longValue());
            g.fillRect(x, y, width, height);
        } else if (type == 1) {
            g.clipRect(x, y, width, height);
            g.drawImage((Image) content, x, y, alpha);
            g.resetClip();
        } else if (type == 2) {
            g.clipRect(x, y, width, height);
            ((ModelSprite) content).draw(g, x, y, param, alpha);
            g.resetClip();
        } else if (type == 3) {
            AnimSheet sprite = (AnimSheet) content;
            // Advances one frame per paint, after drawing, so the speed follows the paint rate.
            sprite.draw(g, x, y, param, frameIndex, 0, false);
            frameIndex = sprite.advance(param, frameIndex);
        } else if (type == 4) {
            for (int i = 0; i < lines.length; i++) {
                TextRenderer.draw(g, lines[i], x, y + i * TextRenderer.lineHeight, 0L, alpha);
            }
        }
    }

    public final void dispose() {
        if (type == 1) {
            ImageLoader.release(content);
        } else if (type == 2) {
            ((ModelSprite) content).release();
        } else if (type == 3) {
            ((AnimSheet) content).release();
        }
        releaseResources();
    }
}
