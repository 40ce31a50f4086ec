import org.junit.BeforeClass;

/**
 * Starts the game's MIDlet in MicroEmulator inside this JVM, as the phone starts it, and drives it
 * through the screen's key events. Each test class runs in a JVM of its own.
 */
public abstract class PhoneHarness {

    static GameCanvas screen;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // The record store is kept in memory, so each start begins with no records; the MIDlet's
        // statics live in this JVM.
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "GMIDlet"});
        waitForState(51);
        screen = GMIDlet.screen;
    }

    /**
     * Waits until the loop has entered the state, and a frame more.
     */
    static void waitForState(int state) throws InterruptedException {
        // Up to 200 waits of 25 ms. nextState -1 means that no change is still pending.
        for (int i = 0; i < 200 && (GameCanvas.currentState != state || GameCanvas.nextState != -1); i++)
            Thread.sleep(25);
        if (GameCanvas.currentState != state)
            throw new AssertionError("state " + GameCanvas.currentState + ", not " + state);
        frames(1);
    }

    /**
     * Waits until the loop has run n whole frames.
     */
    static void frames(int n) throws InterruptedException {
        // Waits for n + 1 changes of lastFrameTime, since the first may only end a frame already
        // under way. Each wait gives up after about a second.
        for (int f = 0; f <= n; f++) {
            long time = GameCanvas.lastFrameTime;
            for (int i = 0; i < 200 && time == GameCanvas.lastFrameTime; i++)
                Thread.sleep(5);
        }
    }

    /**
     * Presses and releases a key, each for two frames.
     */
    static void press(int keyCode) throws InterruptedException {
        // The key is held and released for two frames each, so the loop sees the press and the
        // release in separate frames.
        screen.keyPressed(keyCode);
        frames(2);
        screen.keyReleased(keyCode);
        frames(2);
    }

    static int gameKey(int gameAction) {
        return screen.getKeyCode(gameAction);
    }
}
