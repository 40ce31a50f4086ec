/**
 * Holds one board piece: its pixel position, type, group, animation state and mark, plus static
 * cell geometry that every piece shares. The static helpers map a type to sprite frame indices.
 * draw renders a piece through GameScreen's sprite sets, passing y as the horizontal coordinate
 * and x as the vertical one. The fill methods flood-mark connected pieces of the same type by
 * scanning GameScreen.pieces up to blockCount. The reset methods mark pieces and switch them into
 * a two-step animation that later draw calls play. Fills skip pieces that are already marked, so
 * stale marks need clearing, for example with unmarkAll, before a fill starts.
 */
public final class Actor {

    public static final int STATE_NORMAL  = 0;
    public static final int STATE_ANIMATE = 1;

    /**
     * The constructor stores its col argument in y and its row argument in x. The draw calls use y
     * horizontally and x vertically, and advance moves x.
     */
    public int     y, x;
    /**
     * state is STATE_NORMAL, STATE_ANIMATE, or the values 2 and 3 that draw steps through; at 3
     * draw paints nothing at all.
     */
    public int     type, state;
    /**
     * A positive group draws overlay frame group - 1, and a negative group draws frame -group - 1
     * plus marker frame 16; resetFallen picks up the negative ones. Zero draws no overlay.
     */
    public int     group;

    public boolean marked;
    public boolean frozen;
    /**
     * The constructor sets hasIcon from type and copyFrom copies it; nothing in this class
     * recomputes it when type changes.
     */
    public boolean locked, hasIcon;

    /**
     * Static, so hiding applies to every piece; it only suppresses the group overlays in draw and
     * has no effect on drawTile.
     */
    public static boolean overlaysHidden;

    /**
     * Shared geometry read by draw, advance and the neighbour tests, so it needs values before any
     * of those run.
     */
    public static int minX, minY, maxY, cellHeight, cellWidth;

    public static final void hideOverlays() {
        overlaysHidden = true;
    }

    public static final void showOverlays() {
        overlaysHidden = false;
    }

    public Actor(int type, int group, int col, int row) {
        this.type   = type;
        this.group  = group;
        this.y      = col;
        this.x      = row;
        this.state  = 0;
        marked      = false;

        frozen      = false;
        locked      = false;

        // These six types are exactly the ones iconFrame maps to a frame other than 15.
        switch(this.type){
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                hasIcon = true;
                break;
            default:
                hasIcon = false;
                break;
        }


    }

    /**
     * Copies every instance field, so both pieces afterwards draw and compare alike; the marked
     * flag is copied through mark and unmark.
     */
    public final void copyFrom(Actor actor) {
        this.group = actor.group;

        this.y = actor.y;
        this.x = actor.x;

        this.type = actor.type;
        this.state = actor.state;

        if (actor.marked) {
            mark();
        } else {
            unmark();
        }

        this.frozen = actor.frozen;
        this.locked = actor.locked;

        this.hasIcon = actor.hasIcon;
    }

    /**
     * Static frame in pieceSprites. Only type 3 depends on locked (8 when locked, 7 when not), and
     * every unlisted type falls back to frame 0.
     */
    public static final int frameOf(int type, boolean locked) {
        switch (type) {
            case 0:
                return 2;
            case 1:
                return 3;
            case 3:
                return locked ? 8 : 7;
            case 4:
                return 1;
            case 10:
                return 5;
            case 11:
                return 4;
            case 12:
                return 6;
            default:
                return 0;
        }
    }

    /**
     * Frame for the second animation step: listed types map to 10 to 16, all others to 9.
     */
    public static final int walkFrame(int type) {
        switch (type) {
            case 0:
                return 11;
            case 1:
                return 12;
            case 3:
                return 16;
            case 4:
                return 10;
            case 10:
                return 14;
            case 11:
                return 13;
            case 12:
                return 15;
            default:
                return 9;
        }
    }

    /**
     * Frame for the first animation step, 17 to 24, following the same pattern of types.
     */
    public static final int idleFrame(int type) {
        switch (type) {
            case 0:
                return 19;
            case 1:
                return 20;
            case 3:
                return 24;
            case 4:
                return 18;
            case 10:
                return 22;
            case 11:
                return 21;
            case 12:
                return 23;
            default:
                return 17;
        }
    }

    /**
     * Overlay frame of the icon drawn over a piece; 15 means no icon, and callers test for that
     * value.
     */
    public static final int iconFrame(int type) {
        switch (type) {
            case 2:
                return 11;
            case 5:
                return 10;
            case 6:
                return 12;
            case 7:
                return 9;
            case 8:
                return 14;
            case 9:
                return 13;
        }

        return 15;
    }

    /**
     * Moves the piece 6 pixels along x and clamps at maxY; for example, x = 98 with maxY = 100
     * ends at 100, not 104.
     */
    public final void advance() {
        x += 6;
        if (x > maxY)
            x = maxY;
    }

    /**
     * Draws in array order, so where two pieces overlap, the later one covers the earlier.
     */
    public static final void drawAll(GraphicsContext g) {
        Actor list[] = GameScreen.pieces;

        for (int count = GameScreen.blockCount, i = 0; i < count; i++)
            list[i].draw(g);
    }

    public final void draw(GraphicsContext g) {
        // Second step: the walk frame shifted 3 pixels up and left, then state 3, after which
        // nothing is drawn. An unlocked type 3 shows its static frame instead.
        if (state == STATE_ANIMATE + 1) {
            if (type == 3 && !locked) {
                GameScreen.pieceSprites.draw(g, frameOf(type, locked), y, x, 20);
            } else {
                GameScreen.pieceSprites.draw(g, walkFrame(type), y - 3, x - 3, 20);
            }

            state = STATE_ANIMATE + 2;
        } else if (state == STATE_ANIMATE) {
            // First step: the idle frame shifted by 1 pixel; an unlocked type 3 draws nothing in
            // this step.
            if (type != 3 || locked) {
                GameScreen.pieceSprites.draw(g, idleFrame(type), y - 1, x - 1, 20);
            }

            state = STATE_ANIMATE + 1;
        } else if (state == STATE_NORMAL) {
            // Anchor 20 is Graphics TOP|LEFT, so the piece's top-left corner sits at (y, x).
            GameScreen.pieceSprites.draw(g, frameOf(type, locked), y, x, 20);

            if (!overlaysHidden) {
                if (group > 0) {
                    // Anchor 3 is HCENTER|VCENTER, which centres the group overlay in the cell.
                    GameScreen.overlaySprites.draw(g, group - 1, y + cellHeight / 2, x + cellWidth / 2, 3);
                } else if (group < 0) {
                    GameScreen.overlaySprites.draw(g, -group - 1, y + cellHeight / 2, x + cellWidth / 2, 3);

                    // keep the marker clear of the icon frame
                    int markerX = x + (hasIcon && iconFrame(type) != 15
                                  && (cellWidth - GameScreen.overlaySprites.getHeight(16)) / 2
                                      < GameScreen.overlaySprites.getHeight(iconFrame(type))
                                  ? GameScreen.overlaySprites.getHeight(iconFrame(type))
                                  : (cellWidth  - GameScreen.overlaySprites.getHeight(16)) / 2);

                    // Marker frame 16 uses anchor 24, TOP|RIGHT. markerX uses the centring gap
                    // (cellWidth minus marker height) / 2, or the icon height when that gap is
                    // smaller. For example, cellWidth 20, marker height 8 and icon height 10 give
                    // a gap of 6, so markerX is x + 10.
                    GameScreen.overlaySprites.draw(g, 16, y + (cellHeight  - GameScreen.overlaySprites.getWidth(-group - 1)) / 2,
                               markerX, 24);
                }
            }

            // A marked piece gets ball frame 13 drawn over it.
            if (marked)
                GameScreen.ballSprites.draw(g, 13, y, x, 20);

            int frame;

            // The icon is drawn last, so it stays on top of the overlay and the mark.
            if (hasIcon && (frame = iconFrame(type)) != 15)
                GameScreen.overlaySprites.draw(g, frame, y, x, 20);
        }
    }

    /**
     * Marks every piece in a negative group and starts its animation at STATE_ANIMATE; an unlocked
     * type 3 is marked but keeps its state.
     */
    public static final void resetFallen() {
        for (int i = 0; i < GameScreen.blockCount; i++) {
            Actor actor = GameScreen.pieces[i];

            if (actor.group < 0) {
                actor.mark();

                if (actor.type == 3 && !actor.locked)
                    continue;

                actor.state = Actor.STATE_ANIMATE;
            }
        }
    }

    /**
     * The test compares against this piece's own group, so this piece is included; when group is
     * 0, every ungrouped piece matches.
     */
    public final void resetSameGroup() {
        for (int i = 0; i < GameScreen.blockCount; i++) {
            Actor actor = GameScreen.pieces[i];

            if (group == actor.group) {
                actor.mark();
                if (actor.type == 3 && !actor.locked) continue;

                actor.state = Actor.STATE_ANIMATE;
            }
        }
    }

    /**
     * Matches the eight surrounding cells, offset by cellWidth in x and by cellHeight in y, and
     * skips this piece itself.
     */
    public final void resetNeighbors() {
        for (int i = 0; i < GameScreen.blockCount; i++) {
            Actor actor = GameScreen.pieces[i];

            if (actor == this)
                continue;

            if ((x + cellWidth   == actor.x && y - cellHeight == actor.y)
                    || (x + cellWidth   == actor.x && y               == actor.y)
                    || (x + cellWidth   == actor.x && y + cellHeight == actor.y)
                    || (x - cellWidth   == actor.x && y - cellHeight == actor.y)
                    || (x - cellWidth   == actor.x && y               == actor.y)
                    || (x - cellWidth   == actor.x && y + cellHeight == actor.y)
                    || (x               == actor.x && y - cellHeight == actor.y)
                    || (x               == actor.x && y + cellHeight == actor.y)) {
                actor.mark();

                if (actor.type == 3 && !actor.locked)
                    continue;

                actor.state = Actor.STATE_ANIMATE;
            }
        }
    }

    /**
     * A same-type piece exactly cellWidth further along x gets marked and continues the fill
     * right, up and down. The marked check stops the recursion from revisiting a piece. This call
     * does not mark its own piece.
     */
    public final void fillRight() {
        int i = 0;

        for (int count = GameScreen.blockCount; i < count; i++) {
            Actor actor = GameScreen.pieces[i];

            if (actor == this || actor.marked)
                continue;

            if (type == actor.type
                    && (x + cellWidth == actor.x && y == actor.y)) {
                actor.mark();
                actor.fillRight();
                actor.fillUp();
                actor.fillDown();
            }
        }
    }

    /**
     * Works like fillRight but toward smaller x, with the step taken from
     * pieceSprites.getHeight(0); the fill continues left, up and down.
     */
    public final void fillLeft() {
        int i = 0;

        for (int count = GameScreen.blockCount; i < count; i++) {
            Actor actor = GameScreen.pieces[i];

            if (actor == this || actor.marked)
                continue;

            if (type == actor.type
                    && (y == actor.y
                    && x - GameScreen.pieceSprites.getHeight(0) == actor.x)) {
                actor.mark();
                actor.fillLeft();
                actor.fillUp();
                actor.fillDown();
            }
        }
    }

    /**
     * The step is pieceSprites.getWidth(0) toward smaller y; the fill continues up, right and
     * left.
     */
    public final void fillUp() {
        int i = 0;

        for (int count = GameScreen.blockCount; i < count; i++) {
            Actor actor = GameScreen.pieces[i];

            if (actor == this || actor.marked)
                continue;

            if (type == actor.type
                    && (y - GameScreen.pieceSprites.getWidth(0) == actor.y
                    && x == actor.x)) {
                actor.mark();
                actor.fillUp();
                actor.fillRight();
                actor.fillLeft();
            }
        }
    }

    /**
     * Mirror of fillUp, toward larger y.
     */
    public final void fillDown() {
        int i = 0;

        for (int count = GameScreen.blockCount; i < count; i++) {
            Actor actor = GameScreen.pieces[i];

            if (actor == this || actor.marked)
                continue;

            if (type == actor.type
                    && (y + GameScreen.pieceSprites.getWidth(0) == actor.y
                    && x == actor.x)) {
                actor.mark();
                actor.fillDown();
                actor.fillRight();
                actor.fillLeft();
            }
        }
    }

    public final void mark() {
        marked = true;
    }

    public final void unmark() {
        marked = false;
    }

    public final void toggleMark() {
        marked = !marked;
    }

    /**
     * Clears the marks on pieces 0 to blockCount - 1, which a fill needs before it starts.
     */
    public static final void unmarkAll() {
        for (int i = 0; i < GameScreen.blockCount; i++)
            GameScreen.pieces[i].unmark();
    }

    /**
     * Draws the same images as the second animation step, but treats x as horizontal and y as
     * vertical as given, and changes no state.
     */
    public static final void drawIcon(GraphicsContext g, int type, boolean locked, int x, int y) {
        if (type == 3 && !locked) {
            GameScreen.pieceSprites.draw(g, frameOf(type, locked), x, y, 20);
        } else {
            GameScreen.pieceSprites.draw(g, walkFrame(type), x - 3, y - 3, 20);
        }
    }

    /**
     * Draws from the given values rather than an instance. Unlike draw, it ignores overlaysHidden,
     * places marker 16 at the cell's vertical centre with anchor 10 (VCENTER|RIGHT), and draws the
     * icon whenever iconFrame is not 15.
     */
    public static final void drawTile(GraphicsContext g, int type, boolean locked, int group, int x, int y) {
        GameScreen.pieceSprites.draw(g, frameOf(type, locked), x, y, 20);

        if (group > 0) {
            GameScreen.overlaySprites.draw(g, group - 1, x + cellHeight / 2, y + cellWidth / 2, 3);
        } else if (group < 0) {
            GameScreen.overlaySprites.draw(g, -group - 1, x + cellHeight / 2, y + cellWidth / 2, 3);
            GameScreen.overlaySprites.draw(g, 16, x + (cellHeight  - GameScreen.overlaySprites.getWidth(-group - 1)) / 2,
                       y + cellWidth / 2, 10);

        }

        int frame;

        if ((frame = iconFrame(type)) != 15) {
            GameScreen.overlaySprites.draw(g, frame, x, y, 20);
        }
    }
}
