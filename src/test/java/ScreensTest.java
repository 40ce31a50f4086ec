/*
 * Each test carries on from the screen, record and sound left by the one before, in the single
 * MIDlet started by PhoneHarness, so the tests run in name order. settingsRecord reads record 1 of
 * the store "r", which holds the language index and then the sound flag, and scrollWord reads
 * GameCanvas's private scroll position by reflection. The keys go in through the screen's
 * keyPressed and keyReleased, and the frame waits let the game loop act on them before each
 * assertion.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The screens one after another, as a player goes through them: language choice, title, pause,
 * sound setting, exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest extends PhoneHarness {

    /**
     * Opens the store without creating it, so a missing store makes the test fail rather than
     * start a new record.
     */
    static byte[] settingsRecord() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("r", false);
        byte[] record = rs.getRecord(1);
        rs.closeRecordStore();
        return record;
    }

    static int scrollWord() throws Exception {
        java.lang.reflect.Field field = GameCanvas.class.getDeclaredField("scrollWord");
        field.setAccessible(true);
        return field.getInt(screen);
    }

    @Test
    public void a_languageChoiceShowsTheTitleInItAndWritesTheRecord() throws Exception {
        // The first start made the record with both bytes 0, and the language page starts on that
        // index.
        assertArrayEquals(new byte[] {0, 0}, settingsRecord());
        assertEquals(0, GameCanvas.pageIndex);
        press(gameKey(Canvas.RIGHT));
        assertEquals(1, GameCanvas.pageIndex);
        // With two languages, moving right from page 1 wraps round to page 0, and left from 0 goes
        // back to 1.
        press(gameKey(Canvas.RIGHT));
        assertEquals(0, GameCanvas.pageIndex);
        press(gameKey(Canvas.LEFT));
        assertEquals(1, GameCanvas.pageIndex);

        // a listed language without a text file is dropped; the OK image is loaded all the same
        javax.microedition.lcdui.Image ok = GMIDlet.loadingOkImage;
        // The third entry is null, so loadLoadingImages has to skip it; the only check is that the
        // OK image was loaded again.
        GMIDlet.languages = new String[] {"en", "de", null};
        GMIDlet.instance.loadLoadingImages();
        assertNotSame(ok, GMIDlet.loadingOkImage);

        // The left soft key picks page 1 as the language, so the title's soft keys are in German
        // and the record stores index 1.
        press(-6);
        waitForState(12);
        assertEquals(1, GMIDlet.languageIndex);
        assertEquals("Spielen", GameCanvas.activeCommands[0].getLabel());
        assertEquals("Beenden", GameCanvas.activeCommands[1].getLabel());
        assertArrayEquals(new byte[] {1, 0}, settingsRecord());
    }

    @Test
    public void b_titleScrollsDownAndBackUp() throws Exception {
        assertEquals(0, scrollWord());
        // Held for 12 frames, the key has to scroll more than one step. Holding up for four frames
        // per step is then enough to bring the position back to 0.
        screen.keyPressed('8');
        frames(12);
        screen.keyReleased('8');
        int scrolled = scrollWord();
        assertTrue(scrolled > 1);

        screen.keyPressed(gameKey(Canvas.UP));
        frames(4 * scrolled);
        screen.keyReleased(gameKey(Canvas.UP));
        assertEquals(0, scrollWord());
        assertEquals(12, GameCanvas.currentState);
    }

    @Test
    public void c_pauseStopsLoopAndMusicAndResumeClearsKeysAndAsksForTheMusic() throws Exception {
        frames(2);
        assertEquals(1, GMIDlet.currentSound);
        // While hidden, the loop runs no frame for 300 ms and the music stops.
        screen.hideNotify();
        frames(2);
        long time = GameCanvas.lastFrameTime;
        Thread.sleep(300);
        assertEquals(time, GameCanvas.lastFrameTime);
        assertEquals(-1, GMIDlet.currentSound);

        // A key pressed just before the resume must not stay held, and onReset asks for the
        // title's music again.
        screen.keyPressed('5');
        screen.showNotify();
        frames(3);
        assertEquals(0L, GameCanvas.heldKeys);
        assertEquals(1, GMIDlet.currentSound);
    }

    @Test
    public void d_soundSettingIsWrittenAndReadAtTheNextStart() throws Exception {
        // Key 9 turns the sound off and writes the flag into the record at once.
        press('9');
        frames(1);
        assertTrue(GameCanvas.soundMuted);
        assertEquals(-1, GMIDlet.currentSound);
        assertArrayEquals(new byte[] {1, 1}, settingsRecord());

        // state 0 again, as at a later start: the record is read, not made anew
        GameCanvas.changeState(0, true);
        waitForState(51);
        assertEquals(1, GameCanvas.pageIndex);
        press(-6);
        waitForState(12);
        assertTrue(GameCanvas.soundMuted);
        assertEquals(-1, GMIDlet.currentSound);

        press('9');
        frames(2);
        assertFalse(GameCanvas.soundMuted);
        assertEquals(1, GMIDlet.currentSound);
        assertArrayEquals(new byte[] {1, 0}, settingsRecord());
    }

    @Test
    public void e_rightSoftKeyEndsTheLoopAndTheMidlet() throws Exception {
        // The right soft key on the title moves the loop to state -9, which stops it and the
        // music.
        press(-7);
        assertEquals(-9, GameCanvas.currentState);
        assertFalse(screen.running);
        assertEquals(-1, GMIDlet.currentSound);
    }

    @Test
    public void f_showNotifyBetweenTheLoopSeeingThePauseAndItsWaitDoesNotHangIt() throws Exception {
        // the loop has ended: this thread takes its pause steps, and showNotify comes after the
        // check of paused but before waiting is set
        GameCanvas.paused = true;
        screen.showNotify();
        Thread loop = new Thread() {
            public void run() {
                screen.waiting = true;
                screen.awaitResume();
            }
        };
        loop.setDaemon(true);
        loop.start();
        loop.join(2000);
        assertFalse(loop.isAlive());
    }
}
