import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws and measures text with the phone's fonts, chosen by number: font 0 is the texts', font 1
 * the soft-key bar's, small enough for its 12 pixels. Text is drawn in white into graphics.
 */
public final class TextPainter {

    public static Graphics graphics;

    /**
     * Only font numbers 0 and 1 exist; any other number throws.
     */
    private static Font[] fonts = new Font[2];

    /**
     * Takes the font from the phone on its first use after a reset.
     */
    private static Font font(int font) {
        if (fonts[font] == null)
            fonts[font] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                    font == 0 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
        return fonts[font];
    }

    /**
     * Lets go of the fonts, so that the next call takes them afresh.
     */
    public static final void reset() {
        fonts = new Font[2];
    }

    public static final int charWidth(int font, char c) {
        return font(font).charWidth(c);
    }

    /**
     * The height of a line in this font.
     */
    public static final int fontHeight(int font) {
        return font(font).getHeight();
    }

    /**
     * The width of s's characters start..end-1.
     */
    public static final int measureText(int font, String s, int start, int end) {
        // end is exclusive: start 2 and end 5 measure three characters.
        return font(font).substringWidth(s, start, end - start);
    }

    public static final void drawText(int font, String s, int start, int end, int x, int y, int anchor) {
        // The font and the white colour are set on every call, since graphics is shared with other
        // drawing. graphics must be set before the first call.
        graphics.setFont(font(font));
        graphics.setColor(0xFFFFFF);
        graphics.drawSubstring(s, start, end - start, x, y, anchor);
    }

    public static final int measureLabel(int font, String s) {
        return measureText(font, s, 0, s.length());
    }

    public static final void drawLabel(int font, String s, int x, int y, int anchor) {
        drawText(font, s, 0, s.length(), x, y, anchor);
    }
}
