import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws into one Graphics within a bound area. The origin can be moved; originX and originY hold
 * how far it has moved from the bound area's 0,0.
 */
public final class GraphicsContext {

    public Graphics graphics;
    public int      originX, originY;

    private int areaX, areaY, areaWidth, areaHeight;

    /**
     * Draws into g from now on, with the origin back at 0,0 and the clip on the given area.
     */
    public final void bind(Graphics g, int x, int y, int w, int h) {
        graphics = g;
        // Undoes any translation g already carries, so originX and originY count from the true
        // 0,0.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        originX = 0;
        originY = 0;
        areaX = x;
        areaY = y;
        areaWidth = w;
        areaHeight = h;
        restore();
    }

    /**
     * Moves the origin by dx, dy; setOrigin(-originX, -originY) moves it back.
     */
    public final void setOrigin(int dx, int dy) {
        graphics.translate(dx, dy);
        originX += dx;
        originY += dy;
    }

    public final void setClip(int x, int y, int w, int h) {
        // Graphics.setClip replaces the clip, so this clip can reach beyond the bound area until
        // restore.
        graphics.setClip(x, y, w, h);
    }

    /**
     * Sets the clip back to the bound area, wherever the origin stands.
     */
    public final void restore() {
        // The clip is given in the moved origin's coordinates: an area at 0,0 with the origin
        // moved by 10,20 is clipped from -10,-20.
        graphics.setClip(areaX - originX, areaY - originY, areaWidth, areaHeight);
    }

    /**
     * Ends a batch of drawing: the clip goes back to the bound area.
     */
    public final void flush() {
        restore();
    }

    public final void setPaint(int rgb) {
        graphics.setColor(rgb);
    }

    public final void setRgb(int r, int g, int b) {
        graphics.setColor(r, g, b);
    }

    public final void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public final void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }
}
