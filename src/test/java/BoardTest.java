import static org.junit.Assert.*;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The board: a region is marked, cleared, and the pieces above it fall.
 */
public class BoardTest extends PhoneHarness {

    static int column(Actor piece) {
        // A piece's y is its horizontal place and its x its vertical place, as in GameScreen.
        return (piece.y - Actor.minX) / Actor.cellWidth;
    }

    static int row(Actor piece) {
        return (piece.x - Actor.minY) / Actor.cellHeight;
    }

    /**
     * The colour drawn at a pixel of a cell, counted from the cell's top-left corner.
     */
    static int pixel(int row, int column, int offset) {
        int[] rgb = new int[1];
        // The offset is added to both coordinates, so it picks a point on the cell's diagonal.
        GameCanvas.bufferImage.getRGB(rgb, 0, 1, Actor.minX + column * Actor.cellWidth + offset,
                Actor.minY + row * Actor.cellHeight + offset, 1, 1);
        return rgb[0];
    }

    static void move(int gameAction, int times) throws InterruptedException {
        for (int i = 0; i < times; i++)
            press(gameKey(gameAction));
    }

    @Test
    public void fireMarksOneRegionThenClearsItAndThePiecesAboveFall() throws Exception {
        // -6 is the left soft key: it chooses the language here, then starts the board.
        press(-6);
        waitForState(12);
        press(-6);
        waitForState(8);
        frames(2);
        assertEquals(0, GMIDlet.currentSound);
        // The level holds 80 pieces.
        assertEquals(80, GameScreen.blockCount);
        // a piece of group 2 carries its group's mark in the middle; one of no group carries none
        assertTrue(pixel(9, 5, 8) != pixel(9, 5, 3));
        assertEquals(pixel(0, 1, 3), pixel(0, 1, 8));

        // the region of type 1 at row 4, column 4 turns corners and stops at other types; marking
        // it unmarks the one marked before, at the top-left cell
        String region = " 4,4 3,4 3,5 2,5 1,5 1,6 0,6 0,7 5,4 5,3 ";
        // The cursor starts at the top-left cell, which is pieces[0].
        press(gameKey(Canvas.FIRE));
        assertTrue(GameScreen.pieces[0].marked);
        move(Canvas.RIGHT, 4);
        move(Canvas.DOWN, 4);
        press(gameKey(Canvas.FIRE));

        Actor[] before = new Actor[GameScreen.blockCount];
        int[] startX = new int[before.length];
        int[] clearedBelow = new int[before.length];
        for (int i = 0; i < before.length; i++) {
            Actor piece = before[i] = GameScreen.pieces[i];
            assertEquals(region.indexOf(" " + row(piece) + "," + column(piece) + " ") >= 0, piece.marked);
            startX[i] = piece.x;
        }
        // Each piece that stays should fall one cell for each marked piece below it in its column.
        for (int i = 0; i < before.length; i++)
            for (int j = 0; j < before.length; j++)
                if (before[j].marked && column(before[j]) == column(before[i]) && row(before[j]) > row(before[i]))
                    clearedBelow[i]++;

        press(gameKey(Canvas.FIRE));
        // Twenty frames let the region's animation end and the pieces above it fall to rest.
        frames(20);
        // The region's ten cells are gone.
        assertEquals(70, GameScreen.blockCount);
        Hashtable left = new Hashtable();
        for (int i = 0; i < GameScreen.blockCount; i++)
            left.put(GameScreen.pieces[i], "");
        for (int i = 0; i < before.length; i++) {
            assertEquals(!before[i].marked, left.containsKey(before[i]));
            if (!before[i].marked)
                assertEquals(startX[i] + clearedBelow[i] * Actor.cellHeight, before[i].x);
        }

        // fire on the cell that the fall left empty does nothing
        move(Canvas.UP, 4);
        move(Canvas.RIGHT, 2);
        press(gameKey(Canvas.FIRE));
        frames(2);
        assertEquals(70, GameScreen.blockCount);
        for (int i = 0; i < GameScreen.blockCount; i++)
            assertFalse(GameScreen.pieces[i].marked);

        // -7 is the right soft key; back on the title, sound 1 plays.
        press(-7);
        waitForState(12);
        frames(3);
        assertEquals(1, GMIDlet.currentSound);
    }
}
