import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/**
 * The sound requests reach GMIDlet's player, and sprite records are read in step.
 */
public class SoundAndSpritesTest extends PhoneHarness {

    @Test
    public void musicRequestsMuteAndUnmuteReachThePlayer() throws Exception {
        GameCanvas.requestMusic(1, true);
        frames(3);
        // currentSound is the playing sound's number, or -1 when none plays.
        assertEquals(1, GMIDlet.currentSound);
        GameCanvas.requestMusic(0, true);
        frames(3);
        assertEquals(0, GMIDlet.currentSound);
        assertTrue(GameCanvas.musicStarted);

        GameCanvas.requestMute(true);
        frames(2);
        assertEquals(-1, GMIDlet.currentSound);
        assertFalse(GameCanvas.musicStarted);
        // the player's events reach the game: music that has stopped is no longer requested
        GMIDlet.instance.playerUpdate(null, PlayerListener.END_OF_MEDIA, null);
        assertFalse(GameCanvas.soundRequested);

        GameCanvas.requestMute(false);
        frames(2);
        assertEquals(0, GMIDlet.currentSound);

        // asking for the music that plays does not restart it
        GameCanvas.requestMusic(0, true);
        frames(3);
        Player playing = GMIDlet.player;
        GameCanvas.requestMusic(0, true);
        frames(3);
        assertSame(playing, GMIDlet.player);
        assertEquals(0, GMIDlet.currentSound);

        // a player that has come to its end is closed when the next sound starts
        playing.stop();
        GMIDlet.playSound(1);
        assertEquals(Player.CLOSED, playing.getState());
        assertEquals(1, GMIDlet.currentSound);
    }

    /**
     * A 2 by 2 PNG of one colour from a two-colour palette.
     */
    static byte[] png(int width) throws Exception {
        // Palette entry 0 is blue (0,0,255) and entry 1 is yellow; a new image's pixels are all
        // index 0, so it is blue.
        IndexColorModel palette = new IndexColorModel(1, 2, new byte[] {0, -1}, new byte[] {0, -1}, new byte[] {-1, 0});
        BufferedImage image = new BufferedImage(width, 2, BufferedImage.TYPE_BYTE_BINARY, palette);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static void patch(DataOutputStream os, int offset, int value) throws Exception {
        os.writeShort(offset);
        os.writeByte(value);
    }

    @Test
    public void framesWithManyPatchesLeaveTheStreamInStep() throws Exception {
        byte[] base = png(2);
        // ISO-8859-1 maps each byte to one char, so the index is the byte offset of the chunk
        // type.
        int plte = new String(base, "ISO-8859-1").indexOf("PLTE");
        // frame 1 turns palette entry 0 from blue to red, its chunk's CRC with it
        byte[] red = base.clone();
        // The palette data starts 4 bytes after PLTE: offset 4 is entry 0's red, and offset 6 its
        // blue.
        red[plte + 4] = (byte) 0xFF;
        red[plte + 6] = 0;
        CRC32 crc = new CRC32();
        // The chunk CRC covers its type and its 6 bytes of data, and it follows them at plte + 10,
        // high byte first.
        crc.update(red, plte, 4 + 6);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bytes);
        // The first byte counts the frames after the first one: 2 here, so the count read back is
        // 3.
        os.writeByte(0x02);
        os.writeShort(base.length);
        os.write(base);
        os.writeShort(3);
        // Six patches follow, each a two-byte offset and one byte.
        os.writeByte(6);
        patch(os, plte + 4, 0xFF);
        patch(os, plte + 6, 0);
        for (int i = 0; i < 4; i++)
            patch(os, plte + 10 + i, (int) (crc.getValue() >> (24 - 8 * i)));
        // frame 2 has 300 patches: a zero count byte, then the count as a short
        os.writeByte(0);
        os.writeShort(300);
        // 300 patches are more than a count byte holds; they all go to the same offset.
        for (int i = 0; i < 300; i++)
            patch(os, plte + 4, i);
        // a second record of one frame
        byte[] second = png(5);
        os.writeByte(0);
        os.writeShort(second.length);
        os.write(second);

        DataInputStream is = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Image[] sprites = new Image[2];
        byte[] counts = new byte[2];
        GMIDlet.readFrames(is, sprites, counts, 0, 1);
        GMIDlet.readFrames(is, sprites, counts, 1, 0);

        int[] pixel = new int[1];
        sprites[0].getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // The image read shows the red palette entry that frame 1's patches set.
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
        assertEquals(3, counts[0]);
        assertEquals(5, sprites[1].getWidth());
        assertEquals(1, counts[1]);
        // The end of the stream shows that each record's read took exactly its own bytes.
        assertEquals(-1, is.read());
    }
}
