/*
 * Checks the first start, a relayout and the key mapping on the running screen, with the MIDlet
 * started by PhoneHarness. The expected values match the bundled files: two languages, "en" and
 * "de", and two sounds held as byte arrays.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Start and keys: the MIDlet's screen runs with its languages and sounds loaded.
 */
public class StartTest extends PhoneHarness {

    @Test
    public void startShowsTheScreenWithLanguagesAndSoundsLoaded() throws Exception {
        assertTrue(screen instanceof GameScreen);
        assertSame(screen, GMIDlet.display.getCurrent());
        assertEquals(2, GMIDlet.languageCount);
        assertEquals("en", GMIDlet.languages[0]);
        assertEquals("de", GMIDlet.languages[1]);
        assertTrue(GMIDlet.sounds[0] instanceof byte[]);
        assertTrue(GMIDlet.sounds[1] instanceof byte[]);
        // paint has drawn a frame and the soft-key bar below it
        assertNotNull(GameCanvas.painter);
        // The canvas is 12 pixels taller than the game's screen, which leaves room for the
        // soft-key bar below it.
        assertEquals(GameCanvas.screenHeight + 12, screen.getHeight());
    }

    @Test
    public void sizeChangedLaysTheScreenOutAgain() throws Exception {
        javax.microedition.lcdui.Image buffer = GameCanvas.bufferImage;
        // Even at an unchanged size, sizeChanged makes a new buffer and takes 12 pixels off for
        // the bar again.
        screen.sizeChanged(screen.getWidth(), screen.getHeight());
        assertNotSame(buffer, GameCanvas.bufferImage);
        assertEquals(screen.getHeight() - 12, GameCanvas.screenHeight);
    }

    @Test
    public void keysReachTheirBitsAndTheHiddenEntryTogglesCheatMode() throws Exception {
        screen.keyPressed('5');
        assertEquals(32L, GameCanvas.heldKeys & 32L);
        screen.keyReleased('5');
        assertEquals(0L, GameCanvas.heldKeys & 32L);

        // a QWERTZ letter is taken as its keypad digit
        screen.keyPressed('r');
        assertEquals(2L, GameCanvas.heldKeys & 2L);
        screen.keyReleased('r');
        assertEquals(0L, GameCanvas.heldKeys & 2L);

        // A right soft-key press shows up as bit 262144 after one frame, and the bit is cleared
        // after the key is released.
        screen.keyPressed(-7);
        frames(1);
        assertTrue(GameCanvas.isHeld(262144L));
        screen.keyReleased(-7);
        frames(1);
        assertFalse(GameCanvas.isHeld(262144L));

        // Keying #, 0, 0, 0, * in this order turns cheat mode on, and the same entry turns it off
        // again.
        int[] entry = {'#', '0', '0', '0', '*'};
        for (int i = 0; i < entry.length; i++)
            press(entry[i]);
        assertTrue(GameCanvas.cheatEnabled);
        for (int i = 0; i < entry.length; i++)
            press(entry[i]);
        assertFalse(GameCanvas.cheatEnabled);
    }
}
