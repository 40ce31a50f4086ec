/*
 * Holds a sprite sheet image and the per-frame layout read from a byte table, and draws one frame
 * by clipping the sheet. load has to run before getWidth, getHeight or draw, because the arrays
 * exist only after it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrames {

    private int frameCount;
    private int[] srcX, srcY, clipWidth, clipHeight;
    private int[] frameWidth, frameHeight;
    private int[] offsetX, offsetY;
    private Image image = null;

    public final void load(Image im, byte[] data) throws Exception {
        image = im;

        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        // The first byte is skipped. The count and every field are single unsigned bytes, so each
        // value lies between 0 and 255.
        dis.readByte();
        frameCount = dis.readByte() & 0xff;

        srcX = new int[frameCount];
        srcY = new int[frameCount];

        clipWidth = new int[frameCount];
        clipHeight = new int[frameCount];

        frameWidth = new int[frameCount];
        frameHeight = new int[frameCount];

        offsetX = new int[frameCount];
        offsetY = new int[frameCount];

        // Each frame takes eight bytes: source position, clip size, frame size, then draw offset.
        for (int i = 0; i < frameCount; i++) {
            srcX[i] = dis.readByte() & 0xff;
            srcY[i] = dis.readByte() & 0xff;

            clipWidth[i] = dis.readByte() & 0xff;
            clipHeight[i] = dis.readByte() & 0xff;

            frameWidth[i] = dis.readByte() & 0xff;
            frameHeight[i] = dis.readByte() & 0xff;

            offsetX[i] = dis.readByte() & 0xff;
            offsetY[i] = dis.readByte() & 0xff;
        }
    }

    public final int getWidth(int frame) {
        return frameWidth[frame];
    }

    public final int getHeight(int frame) {
        return frameHeight[frame];
    }

    public final void draw(GraphicsContext g, int frame, int x, int y, int anchor) {
        int realX, realY;

        // The anchor uses the MIDP Graphics constants, and the frame size only shifts the point;
        // for example, HCENTER with width 16 at x = 50 gives 42 before the offset is added.
        if ((anchor & Graphics.HCENTER) != 0)
            realX = x - (frameWidth[frame] / 2);
        else if ((anchor & Graphics.RIGHT) != 0)
            realX = x - frameWidth[frame];
        else
            realX = x;

        if ((anchor & Graphics.VCENTER) != 0)
            realY = y - (frameHeight[frame] / 2);
        else if ((anchor & Graphics.BOTTOM) != 0)
            realY = y - frameHeight[frame];
        else
            realY = y;

        realX += offsetX[frame];
        realY += offsetY[frame];

        // Only the clip rectangle shows; the whole sheet is drawn shifted so its point (srcX,
        // srcY) lands at (realX, realY).
        g.setClip(realX, realY, clipWidth[frame], clipHeight[frame]);
        g.drawImage(image, realX - srcX[frame], realY - srcY[frame], Graphics.TOP | Graphics.LEFT);
        g.restore();
    }
}
