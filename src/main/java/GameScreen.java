import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game itself. Each screen is a state (currentState): 0 reads the settings and the sprites, 51
 * chooses the language, 12 is the title and 8 the board. GameCanvas's loop calls enterState when a
 * state is entered, then updateFrame and renderFrame every frame.
 */
public final class GameScreen extends GameCanvas {

    // key bits, each with the keypad digit that does the same
    private static final long KEYS_UP    = 4096L | 4L;
    private static final long KEYS_DOWN  = 32768L | 256L;
    private static final long KEYS_LEFT  = 8192L | 16L;
    private static final long KEYS_RIGHT = 16384L | 64L;
    private static final long KEYS_FIRE  = 65536L | 32L;
    private static final long KEY_9      = 512L;

    // soft-key labels, counted from label 132
    private static final int LABEL_PLAY = 0;
    private static final int LABEL_EXIT = 3;
    private static final int LABEL_BACK = 4;
    private static final int LABEL_NONE = 5;

    /**
     * pieces[0] to pieces[blockCount - 1] are the board's pieces; entries past blockCount are left
     * over and never read.
     */
    public static Actor[]      pieces;
    public static int          blockCount;
    public static SpriteFrames pieceSprites, overlaySprites, ballSprites;
    public static boolean      actionPressed;

    public String languageText;

    /**
     * The settings record: the language index, then 1 when sound is off.
     */
    private static final byte[] settings = new byte[2];

    // the board's size, and the cursor's cell; Actor holds its place and cell size
    private static int columns, rows, cursorColumn, cursorRow;

    public GameScreen(GMIDlet midlet) {
        super(midlet);
    }

    public boolean enterState() {
        switch (currentState) {
            case 0:
                loadRecord(settings, settings.length);
                requestVolume(100);
                if (settings[1] != 0)
                    requestMute(true);
                loadSprites();

                if (GMIDlet.languageCount > 1) {
                    midlet.loadLoadingImages();
                    pageCount = GMIDlet.languageCount;
                    // The choice screen opens on the language saved in the record.
                    pageIndex = settings[0];
                    changeState(51, true);
                } else {
                    midlet.setLanguage(0);
                    changeState(12, true);
                }
                break;
            case 12:
                loadLocale();
                break;
            case 8:
                loadBoard();
                loadLocale();
                cursorColumn = 0;
                cursorRow = 0;
                requestMusic(0, true);
                break;
        }
        return false;
    }

    /**
     * Reads the three sprite sheets from /s: each an image record for GMIDlet.readFrames, then a
     * short length and the SpriteFrames table.
     */
    private void loadSprites() {
        SpriteFrames[] sheets = {
            pieceSprites = new SpriteFrames(), overlaySprites = new SpriteFrames(), ballSprites = new SpriteFrames()
        };
        Image[] images = new Image[sheets.length];
        byte[] frameCounts = new byte[sheets.length];

        try {
            DataInputStream is = new DataInputStream(new ByteArrayInputStream(loadResource("/s")));

            for (int i = 0; i < sheets.length; i++) {
                GMIDlet.readFrames(is, images, frameCounts, i, 0);
                byte[] table = new byte[is.readShort()];
                is.readFully(table);
                sheets[i].load(images[i], table);
            }
            is.close();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the level /l, its columns and rows, then each cell's type, group and locked flag, row
     * by row, into pieces. The board stands in the middle of the buffer.
     */
    private void loadBoard() {
        try {
            DataInputStream is = new DataInputStream(new ByteArrayInputStream(loadResource("/l")));
            columns = is.readByte();
            rows = is.readByte();
            // Cells are square, as wide as piece frame 0, and the board is centred: a buffer 240
            // wide with 8 columns of 16 gives minX (240 - 128) / 2 = 56.
            int cell = pieceSprites.getWidth(0);
            Actor.cellWidth = cell;
            Actor.cellHeight = cell;
            Actor.minX = (bufferWidth - columns * cell) / 2;
            Actor.minY = (bufferHeight - rows * cell) / 2;
            // maxY is the top of the bottom row, the lowest place a piece can fall to.
            Actor.maxY = Actor.minY + (rows - 1) * cell;

            pieces = new Actor[columns * rows];
            blockCount = 0;
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < columns; col++) {
                    // Pieces are stored row by row, so pieces[0] is the top-left cell.
                    Actor actor = new Actor(is.readByte(), is.readByte(), Actor.minX + col * cell, Actor.minY + row * cell);
                    actor.locked = is.readBoolean();
                    pieces[blockCount++] = actor;
                }
            }
            is.close();
        } catch (Exception e) {
        }
    }

    /**
     * Lays the current screen's text and soft keys out again from the language's labels.
     */
    public void loadLocale() {
        if (currentState == 12) {
            setText(GMIDlet.labels[12], 0, bufferWidth, bufferHeight);
            setSoftKeys(LABEL_PLAY, LABEL_EXIT);
        } else if (currentState == 8) {
            setSoftKeys(LABEL_NONE, LABEL_BACK);
        }
    }

    /**
     * Asks again for the screen's music once the loop resumes from a pause.
     */
    public void onReset() {
        // The board's music is 0 and the title's 1; other states ask for none.
        if (currentState == 12 || currentState == 8)
            requestMusic(currentState == 8 ? 0 : 1, true);
    }

    public boolean updateFrame() {
        super.updateFrame();
        updateKeyState();

        switch (currentState) {
            case 51:
                handlePageKeys(KEYS_LEFT, KEYS_RIGHT);
                if (actionPressed) {
                    // Cleared at once so that one press chooses only once.
                    actionPressed = false;
                    midlet.setLanguage(pageIndex);
                    // The record takes the index setLanguage settled on, not pageIndex itself.
                    settings[0] = GMIDlet.languageIndex;
                    updateRecord(settings, settings.length);
                    changeState(12, true);
                }
                break;
            case 12:
                if (isHeld(KEYS_UP))
                    scrollUp();
                if (isHeld(KEYS_DOWN))
                    scrollDown();
                if (isPressed(KEY_9)) {
                    // Key 9 flips the sound: the record takes the opposite of soundMuted, and the
                    // mute follows the record.
                    settings[1] = (byte) (soundMuted ? 0 : 1);
                    requestMute(settings[1] != 0);
                    updateRecord(settings, settings.length);
                }
                // The left soft key and fire both start the board; the right soft key goes to -9,
                // which ends the game.
                if (isPressed(KEY_LEFT_SOFT | KEYS_FIRE))
                    changeState(8, true);
                else if (isPressed(KEY_RIGHT_SOFT))
                    changeState(-9, true);
                break;
            case 8:
                updateBoard();
                break;
        }
        return false;
    }

    /**
     * Moves the cursor, marks or clears the region under it, takes cleared pieces off the board
     * and lets the pieces above a gap fall.
     */
    private void updateBoard() {
        if (isPressed(KEYS_UP) && cursorRow > 0)
            cursorRow--;
        if (isPressed(KEYS_DOWN) && cursorRow < rows - 1)
            cursorRow++;
        if (isPressed(KEYS_LEFT) && cursorColumn > 0)
            cursorColumn--;
        if (isPressed(KEYS_RIGHT) && cursorColumn < columns - 1)
            cursorColumn++;

        Actor actor = pieceAtCursor();

        // A first fire on an unmarked piece marks its region alone and unmarks any other; a fire
        // on a marked piece sets the whole marked region animating.
        if (isPressed(KEYS_FIRE) && actor != null) {
            if (!actor.marked) {
                Actor.unmarkAll();
                actor.mark();
                actor.fillRight();
                actor.fillLeft();
                actor.fillUp();
                actor.fillDown();
            } else {
                for (int i = 0; i < blockCount; i++)
                    if (pieces[i].marked)
                        pieces[i].state = Actor.STATE_ANIMATE;
            }
        }

        // a piece whose animation has ended leaves the board
        int kept = 0;
        // Compacting in place keeps the pieces' order. Removal comes before the fall, so cleared
        // pieces no longer hold up those above them.
        for (int i = 0; i < blockCount; i++)
            if (pieces[i].state != Actor.STATE_ANIMATE + 2)
                pieces[kept++] = pieces[i];
        blockCount = kept;

        // each piece falls until it rests on the piece below it or on the bottom row
        for (int i = 0; i < blockCount; i++) {
            Actor piece = pieces[i];
            int floor = Actor.maxY;

            for (int j = 0; j < blockCount; j++) {
                Actor below = pieces[j];
                // The same y is the same column; the nearest piece below, by x, sets the floor one
                // cell above it.
                if (below.y == piece.y && below.x > piece.x && below.x - Actor.cellHeight < floor)
                    floor = below.x - Actor.cellHeight;
            }
            if (piece.x < floor) {
                // Clamped so that a step never takes a piece past its floor into the piece below.
                piece.advance();
                if (piece.x > floor)
                    piece.x = floor;
            }
        }

        if (isPressed(KEY_RIGHT_SOFT))
            changeState(12, true);
    }

    /**
     * Finds the piece on the cursor's cell, or null when that cell is empty. A piece's y holds its
     * horizontal place and its x its vertical place.
     */
    private Actor pieceAtCursor() {
        for (int i = 0; i < blockCount; i++)
            if (pieces[i].y == Actor.minX + cursorColumn * Actor.cellWidth
                    && pieces[i].x == Actor.minY + cursorRow * Actor.cellHeight)
                return pieces[i];
        return null;
    }

    public boolean renderFrame(GraphicsContext renderer, GraphicsContext buffer) {
        // The whole buffer is cleared every frame before the state draws on it.
        buffer.setPaint(0x000033);
        buffer.fillRect(0, 0, bufferWidth, bufferHeight);

        switch (currentState) {
            case 51:
                buffer.drawImage(GMIDlet.loadingImages[pageIndex], bufferWidth / 2, bufferHeight / 2,
                        Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 12:
                drawText(buffer, 0, 0);
                break;
            case 8:
                Actor.drawAll(buffer);
                Actor actor = pieceAtCursor();
                if (actor != null)
                    Actor.drawIcon(buffer, actor.type, actor.locked, actor.y, actor.x);
                break;
        }
        drawBuffer();
        return false;
    }
}
