import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Application entry point; the static fields hold the shared display, screen, sound and text state
 * that other classes read directly.
 */
public final class GMIDlet extends MIDlet implements PlayerListener {

    public static GMIDlet   instance;
    public static GameCanvas  screen;
    public static Display    display;
    public static int        languageCount = 1;
    public static byte       languageIndex = 0;
    public static String[]   languages;
    public static String     portalUrl     = "";
    public static boolean    demo;
    public static String[]   demoMessages;
    public static String[]   demoUrls;

    public static Object[]   sounds;

    private static final String[] mimeTypes = {
        "midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"
    };

    static Player            player;
    public static int        currentSound = -1;

    /**
     * The volume of music and sound effects.
     */
    public static int volume;

    public static String[] texts, labels;

    /**
     * Publishes the display and this instance to the static fields before startApp runs, since
     * static helpers such as playSound use instance as the player listener.
     */
    public GMIDlet() {
        display  = Display.getDisplay(this);
        instance = this;
    }

    /**
     * The first call builds the screen and starts its thread; a later call after a pause only
     * shows the existing screen again and clears keys held across the pause.
     */
    public final void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
            display.setCurrent(screen);
            screen.startThread();
        } else {
            display.setCurrent(screen);
            GameCanvas.clearKeys();
        }
    }

    public final void pauseApp() {
        if (screen != null)
            screen.suppressNotify = false;
    }

    public final void destroyApp(boolean unconditional) {
        stopSound();
    }

    /**
     * Reads a short count followed by that many UTF strings; a negative count makes the array
     * allocation throw.
     */
    public static final String[] readStrings(DataInputStream is) throws IOException {
        String[] list = new String[is.readShort()];

        for (int i = 0; i < list.length; i++)
            list[i] = is.readUTF();

        return list;
    }

    /**
     * Reads one sprite record. Bit 0x02 of the flags says later frames are stored as patches on a
     * base image, bit 0x04 is kept as bit 0x80 of frameCounts[slot]. A negative frame decodes
     * every frame into consecutive sprites from slot; otherwise only that frame is decoded into
     * sprites[slot] and the rest are skipped.
     */
    public static final void readFrames(DataInputStream is, Image[] sprites,
            byte[] frameCounts, int slot, int frame) throws IOException {

        byte flags   = is.readByte();
        boolean singleFrame = (flags & 0x02) == 0;
        short  size = is.readShort();
        byte   data[];

        if (singleFrame)
            frame = 0;

        // An empty record leaves sprites and frameCounts untouched.
        if (size == 0)
            return;

        // the base image; each later frame patches it with (offset, value) pairs
        data = new byte[size];
        is.readFully(data);

        // Without the patch flag there is exactly one frame and no frame count in the stream.
        int frames = singleFrame ? 1 : is.readShort();

        if (frame < 0) {
            int index = slot;
            byte[] change = new byte[size];

            for (int f = 0; f < frames; f++, index++) {
                // Each frame starts again from the base image, so patches never accumulate across
                // frames.
                System.arraycopy(data, 0, change, 0, data.length);
                if (f > 0) {
                    int changes = toUnsigned(is.readByte());
                    if (changes == 0)
                        changes = is.readShort();

                    // Each patch is a short offset and a byte value, three bytes in total.
                    for (int c = 0; c < changes; c++)
                        change[is.readShort()] = is.readByte();
                }

                if (sprites[index] == null) {
                    sprites[index] = Image.createImage(change, 0, change.length);
                    try {
                        // The short sleep after each image creation runs only when the slot was
                        // empty; an image already present is not rebuilt.
                        Thread.sleep(50);
                    } catch (InterruptedException ie) {}
                }
            }
        } else {
            int changes, count;

            // Patch sets before the wanted frame are skipped at three bytes per entry; a zero
            // count byte means the real count follows as a short, so 0 then 300 skips 900 bytes.
            if (frame > 0) {
                for (int f = 1; f < frame; f++) {
                    if ((changes = toUnsigned(is.readByte())) == 0)
                        changes = is.readShort();
                    is.skipBytes(changes * 3);
                }

                if ((changes = toUnsigned(is.readByte())) == 0)
                    changes = is.readShort();

                for (int c = 0; c < changes; c++)
                    data[is.readShort()] = is.readByte();
            }

            if (sprites[slot] == null) {
                Image im = Image.createImage(data, 0, data.length);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ie) {}
                sprites[slot] = im;
            }

            // Patch sets after the wanted frame are skipped so the stream ends up just past this
            // record, their counts read the same way.
            for (int f = frame + 1; f < frames; f++) {
                if ((count = toUnsigned(is.readByte())) == 0)
                    count = is.readShort();
                is.skipBytes(count * 3);
            }

        }
        // The low bits hold the frame count, so counts above 127 would overlap the 0x80 flag bit.
        frameCounts[slot] = (byte) frames;
        if ((flags & 0x04) != 0)
            frameCounts[slot] |= 0x80;
    }

    /**
     * Maps a signed byte to 0..255, for example -1 becomes 255.
     */
    public static final int toUnsigned(byte value) {
        return value < 0 ? value + 256 : value;
    }

    /**
     * Each release step has its own try so one failure does not stop the later steps; currentSound
     * is reset even when nothing was playing.
     */
    public static final void stopSound() {
        if (currentSound >= 0 && player != null) {
            try {
                player.stop();
            } catch (Exception e) {}
            try {
                player.deallocate();
            } catch (Exception e) {}
            try {
                player.close();
            } catch (Exception e) {}

            player = null;
        }

        currentSound = -1;
    }

    public static final void playSound(int id) {
        try {
            // Requesting sound 0 when it has no data stops whatever sound is current.
            if ((sounds == null || id < 0 || id >= sounds.length || sounds[id] == null) && id == 0 && currentSound >= 0) {
                stopSound();
            }
            // Sounds 0 and 1 are not restarted when they are already playing; any other request
            // interrupts the current sound, and a player that has ended is released.
            if (currentSound >= 0 && player != null) {
                if (player.getState() != Player.STARTED || currentSound != id || (id != 1 && id != 0)) {
                    stopSound();
                } else
                    return;
            }
            // Only byte-array clips are played; tone entries stored as short arrays are ignored
            // here.
            if (sounds[id] instanceof byte[]) {
                byte[] bytes = (byte[]) sounds[id];
                // The last byte is a mime type index, so it is left out of the audio stream.
                ByteArrayInputStream inp = new ByteArrayInputStream(bytes, 0, bytes.length - 1);
                Player p = null;

                try {
                    p = Manager.createPlayer(inp, "audio/" + mimeTypes[bytes[bytes.length - 1]]);
                    p.realize();
                    p.prefetch();
                    p.addPlayerListener(instance);
                    // Sounds 0 and 1 loop forever; all others play once.
                    p.setLoopCount(id == 0 || id == 1 ? -1 : 1);
                    VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");

                    if (vc != null) {
                        GameCanvas.volumeControl = vc;
                        vc.setLevel(volume);
                    }

                    p.start();
                    currentSound = id;
                    player = p;
                } catch (Exception e) {
                    try {
                        p.close();
                    } catch (Exception ce) {}
                } finally {
                    try {
                        inp.close();
                    } catch (IOException e) {}
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The table has room for eight ids; an id outside 0..7 throws, and the catch drops only the
     * rest of that entry, leaving the stream out of step.
     */
    public static final void readSounds(DataInputStream is) throws IOException {
        sounds = new Object[8];
        Object sound = null;

        for (int s = is.readShort(); s > 0; s--) {
            try {
                switch (is.readByte()) {
                    case 0x04:  // encoded audio clip, last byte selects the mime type
                        byte[] bytes = new byte[is.readShort() + 1];
                        sound = bytes;
                        is.readFully(bytes);
                        break;
                    case 0x05:
                        short[] tone = new short[3];
                        sound = tone;

                        tone[0] = (short) is.readByte();
                        tone[1] = is.readShort();
                        tone[2] = (short) is.readByte();
                        break;
                    default:
                        // unknown sound type
                        return;
                }

                // the same sound is shared by every listed id
                for (int times = is.readShort(); times > 0; times--)
                    sounds[is.readByte()] = sound;

                // A trailing short per entry is read and discarded.
                is.readShort();
            } catch (Exception e) {
            }
        }
    }

    public final void playerUpdate(Player player, String event, Object data) {
        screen.playerUpdate(player, event, data);
    }

    /**
     * Wraps a string to fit a specific width.
     *
     * @param text      the string to wrap
     * @param textBoxWidth  the max width of the box
     * @param fontPack  the font used to measure the characters
     * @return          an array containing the portions of the input string
     */
    public static final String[] wrapText(String text, int textBoxWidth, int fontPack) {
        // Splits text into lines by measured width. lastSpace is the break point when a line
        // overflows; with no space since the line start, the line is cut two characters past it.
        Vector lines = new Vector();
        int w = 0, lastSpace = -1, currLine = 0, currPos = 0;
        boolean newLine = false;
        int length = text.length();

        while (currLine < length) {
            newLine = false;

            if (currPos < length) {
                char c;

                // '*' forces a line break
                if ((c = text.charAt(currPos)) == '*') {
                    newLine = true;
                } else if (text.charAt(currPos) == ' ') {
                    lastSpace = currPos;
                }

                w += TextPainter.charWidth(fontPack, c);
            }

            if (w > textBoxWidth || newLine || currPos >= length) {
                int b = currPos, skip = 1;

                if (w > textBoxWidth)
                    b = lastSpace;

                if (currLine > b) {
                    b = currLine + 2;
                    skip = 0;
                }

                lines.addElement(text.substring(currLine, b));
                // The character at the break, a space or '*', is dropped from both lines; a word cut
                // after two characters keeps the rest for the next line.
                currLine = b + skip;
                currPos  = currLine - 1;
                w = 0;
            }

            currPos++;
        }

        String[] output = new String[lines.size()];

        lines.copyInto(output);

        return output;
    }

    /**
     * Reads the language list, then key and value pairs until the stream ends; the exception at
     * end of stream is what ends the loop.
     */
    public final void loadLanguages() {
        DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/lang"));

        try {
            languages = readStrings(is);
            languageCount = 0;
            DataInputStream ds = null;

            // keep only the languages whose text file exists
            for (int l = 0; l < languages.length; l++) {
                try {
                    ds = new DataInputStream(getClass().getResourceAsStream(
                            "/text__" + languages[l] + ".txt"));
                    ds.close();
                    System.gc();
                } catch (Exception e) {
                    languages[l] = null;
                    continue;
                }
                // Surviving languages are packed at the front of the array, so only the first
                // languageCount entries count.
                languages[languageCount++] = languages[l];
            }

            demoUrls = new String[languageCount];
            demoMessages = new String[languageCount];

            while (true) {
                String key   = is.readUTF();
                // The key "demo" has no value following it.
                if ("demo".equals(key)) {
                    demo = true;
                    continue;
                }
                String value = is.readUTF();
                int keyLen = key.length();

                if      ("portalURL".equals(key)) portalUrl = value;
                else if (key.startsWith("demoURL__") && keyLen == "demoURL__".length() + 2)
                    for (int l = 0; l < languageCount; l++) {
                        // Two-letter suffix keys such as demoURL__de are matched against each kept
                        // language code.
                        if (key.startsWith(languages[l], keyLen - 2))
                            demoUrls[l] = value;
                    }
                else if (key.startsWith("demoMsg__") && keyLen == "demoMsg__".length() + 2)
                    for (int l = 0; l < languageCount; l++) {
                        if (key.startsWith(languages[l], keyLen - 2))
                            demoMessages[l] = value;
                    }
            }
        } catch (Exception e) {
            try {
                is.close();
            } catch (Exception ce) {}
        }
    }

    /**
     * languageIndex is set before loading; if loading fails for a language other than 0, language
     * 0 is loaded instead.
     */
    public final void setLanguage(int languageId) {
        DataInputStream is = null;
        String oldLang = languages[languageIndex];
        String filename = "/text__" + languages[languageId] + ".txt";
        languageIndex = (byte) languageId;

        try {
            is = new DataInputStream(this.getClass().getResourceAsStream(filename));

            texts = null;
            texts = readStrings(is);

            labels = null;
            labels = readStrings(is);
            // Label 12 gets the demo prefix in demo builds.
            if (demo)
                labels[12] = "-= DEMO =- \n" + labels[12];

            is.close();
        } catch (Exception e) {
            if (languageId != 0) {
                setLanguage(0);
                return;
            }
        }

        // the 18 key labels start at index 132
        GameCanvas.softKeyLabels = new String[18];
        for (int k = 0; k < 18; k++)
            GameCanvas.softKeyLabels[k] = labels[132 + k];

        GameCanvas.altLabels = labels;

        TextPainter.reset();

        String newLang = languages[languageId];
        // reload the locale when switching from or to one of these languages
        if (oldLang.equals("es") || newLang.equals("es") ||
            oldLang.equals("de") || newLang.equals("de") ||
            oldLang.equals("ru") || newLang.equals("ru") ||
            oldLang.equals("it") || newLang.equals("it")) {
            ((GameScreen) screen).languageText = newLang;
            ((GameScreen) screen).loadLocale();
        }
    }

    public static Image[] loadingImages;

    public static Image loadingOkImage;

    /**
     * Loads the loading screen image of each language and the OK image.
     */
    public final void loadLoadingImages() {
        // Loading images are only needed when there is a choice of language.
        if (languageCount <= 1)
            return;
        loadingImages = new Image[languages.length];

        int index = 0;
        try {
            // Each resource holds a short length followed by image bytes; the first failure stops
            // the rest, including the OK image.
            for (; index < languageCount; index++) {
                DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/lp__" + languages[index]));
                byte[] buf = new byte[is.readShort()]; is.readFully(buf); is.close();
                loadingImages[index] = Image.createImage(buf, 0, buf.length);
            }

            DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/lpok"));
            byte[] buf = new byte[is.readShort()]; is.readFully(buf); is.close();
            loadingOkImage = Image.createImage(buf, 0, buf.length);
        } catch (Exception e) {
        }
    }
}
