/*
 * Runs the full-screen MIDP canvas, which paints either the game screen or the engine screens and
 * turns key events into boolean flags. keyPressed and keyReleased map a raw key code through the
 * Barraki key lists into keyStates slots. keyPressed also latches the same flags into keySnapshot
 * until clearSnapshot is called. Every press is appended to keyHistory, whose tail endsWith tests
 * against two fixed sequences. render requests a redraw, paints through paintFrame and flushes the
 * screen area, and hideNotify pauses an active game.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas {

    /**
     * Raw code of the newest key press, which pushKey appends to keyHistory.
     */
    public static int lastKey = 0;
    /**
     * Held-key flags by slot: 0 select, 1 confirm, 2 soft, 3 to 6 left, right, up and down, 7
     * pound, 8 star, 11 fire and 12 zero. Slots 9, 10, 13, 14 and 15 are never set in this class.
     */
    public static boolean[] keyStates = new boolean[] { false, false, false, false,
            false, false, false, false, false, false, false, false, false,
            false, false, false };
    /**
     * Copy of keyStates taken on each press and reset only by clearSnapshot, so a short tap stays
     * visible after its release.
     */
    public static boolean[] keySnapshot = new boolean[] { false, false, false, false,
            false, false, false, false, false, false, false, false, false,
            false, false, false };
    public static Graphics graphics;
    /**
     * Set by render, and cleared by paintFrame only after an active game screen has been painted.
     */
    public boolean needsRedraw;

    /**
     * Sequences matched against the end of keyHistory; MIDP keypad key codes equal the characters
     * '*', '#' and '0'..'9'.
     */
    public static int[] cheatCodeA = new int[] { '*', '#', '#', '#', '#', '*', '*' };
    public static int[] cheatCodeB = new int[] { '*', '7', '7', '7', '7', '*', '*' };
    /**
     * The ten most recent key codes, oldest first; keyHistoryScratch is the work buffer pushKey
     * uses to shift them.
     */
    public static int[] keyHistory = new int[10];
    public static int[] keyHistoryScratch = new int[10];
    public static boolean visible = true;

    public MainCanvas() {
        // Passing false keeps keyPressed and keyReleased events delivered to this canvas.
        super(false);
        new Command(" ", 1, 1);
        new Command(" ", 1, 0);
        this.needsRedraw = false;
        this.setFullScreenMode(true);
    }

    /**
     * Returns true when the last array.length entries of keyHistory equal array; for example, a
     * 7-key code checked against 10 entries compares keyHistory[3..9]. array must not be longer
     * than keyHistory.
     */
    public static final boolean endsWith(final int[] array) {
        final int n = MainCanvas.keyHistory.length - array.length;
        for (int i = 0; i < array.length; ++i) {
            if (MainCanvas.keyHistory[i + n] != array[i]) {
                return false;
            }
        }
        return true;
    }

    // Shifts the key history left by one and appends the last pressed key
    public static final void pushKey() {
        System.arraycopy(MainCanvas.keyHistory, 1,
                MainCanvas.keyHistoryScratch, 0,
                MainCanvas.keyHistory.length - 1);
        MainCanvas.keyHistoryScratch[MainCanvas.keyHistory.length - 1] = MainCanvas.lastKey;
        System.arraycopy(MainCanvas.keyHistoryScratch, 0,
                MainCanvas.keyHistory, 0, MainCanvas.keyHistory.length);
    }

    /**
     * Fills the screen white (0xFFFFFF), waits half a second, then sets the screen size; an
     * interrupted sleep is ignored.
     */
    public final void showSplash() {
        MainCanvas.graphics = this.getGraphics();
        MainCanvas.graphics.setColor(16777215);
        MainCanvas.graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        try {
            Thread.sleep(500L);
        } catch (final Exception ex) {
        }
        this.resizeScreen();
    }

    /**
     * Pauses only when a game screen exists and is active; visible is left unchanged otherwise.
     */
    public final void hideNotify() {
        if (Barraki.gameScreen != null && GameState.active) {
            GameState.setPaused(true);
            MainCanvas.visible = false;
        }
    }

    /**
     * Held flags are cleared on return, because key releases that happen while hidden may never
     * arrive and keys would otherwise stay down.
     */
    public final void showNotify() {
        MainCanvas.visible = true;
        if (Barraki.gameScreen != null && GameState.active) {
            clearKeyStates();
        }
    }

    /**
     * Saves the old size in viewWidth and viewHeight and sets 240 by 320. When a game screen
     * exists and the size changed, it saves GameState, rebuilds the engine and restores the state.
     * Exceptions are swallowed.
     */
    public final void resizeScreen() {
        try {
            Barraki.viewWidth = Barraki.width;
            Barraki.viewHeight = Barraki.height;
            if (this.getHeight() > 320) {
                Barraki.height = 320;
                Barraki.width = 240;
            } else {
                Barraki.height = 320;
                Barraki.width = 240;
            }
            if (Barraki.gameScreen != null
                    && (Barraki.width != Barraki.viewWidth || Barraki.height != Barraki.viewHeight)) {
                GameState.save();
                GameEngine.refresh(false);
                GameState.restore();
            }
        } catch (final Exception ex) {
        }
    }

    /**
     * Does nothing unless render asked for a redraw. The game screen paints only while active;
     * when there is no game screen, GameEngine paints and needsRedraw stays set.
     */
    public final void paintFrame(final Graphics graphics) {
        if (!this.needsRedraw) {
            return;
        }
        try {
            if (Barraki.gameScreen != null) {
                if (GameState.active) {
                    Barraki.gameScreen.paint(graphics);
                    graphics.setColor(16777215);
                    this.needsRedraw = false;
                }
            } else {
                GameEngine.paint(graphics);
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches the canvas Graphics once and reuses it; flushGraphics copies only the Barraki.width
     * by Barraki.height area.
     */
    public final void render() {
        this.needsRedraw = true;
        if (MainCanvas.graphics == null) {
            MainCanvas.graphics = this.getGraphics();
        }
        if (MainCanvas.graphics != null) {
            this.paintFrame(MainCanvas.graphics);
            this.flushGraphics(0, 0, Barraki.width, Barraki.height);
        }
    }

    public final void keyPressed(final int n) {
        // startTime is set on the first press only, to the absolute value of the millisecond clock
        // cast to int.
        if (GameEngine.startTime == 0) {
            GameEngine.startTime = Math.abs((int) System.currentTimeMillis());
        }
        MainCanvas.lastKey = n;
        pushKey();
        // Checked after pushKey so the newest key can complete a sequence; at most one sequence
        // action runs per press.
        if (endsWith(MainCanvas.cheatCodeA)) {
            GameState.activateCheatA();
        } else if (endsWith(MainCanvas.cheatCodeB)) {
            GameState.activateCheatB();
        }
        // A key code can appear in several lists and then sets several slots.
        if (Barraki.contains(n, Barraki.selectKeys)) {
            MainCanvas.keyStates[0] = true;
        }
        if (Barraki.contains(n, Barraki.confirmKeys)) {
            MainCanvas.keyStates[1] = true;
        }
        if (Barraki.contains(n, Barraki.softKeys)) {
            MainCanvas.keyStates[2] = true;
        }
        if (Barraki.contains(n, Barraki.leftKeys)) {
            MainCanvas.keyStates[3] = true;
        }
        if (Barraki.contains(n, Barraki.rightKeys)) {
            MainCanvas.keyStates[4] = true;
        }
        if (Barraki.contains(n, Barraki.upKeys)) {
            MainCanvas.keyStates[5] = true;
        }
        if (Barraki.contains(n, Barraki.downKeys)) {
            MainCanvas.keyStates[6] = true;
        }
        if (Barraki.contains(n, Barraki.fireKeys)) {
            MainCanvas.keyStates[11] = true;
        }
        if (Barraki.contains(n, Barraki.poundKeys)) {
            MainCanvas.keyStates[7] = true;
        }
        if (Barraki.contains(n, Barraki.starKeys)) {
            MainCanvas.keyStates[8] = true;
        }
        if (Barraki.contains(n, Barraki.zeroKeys)) {
            MainCanvas.keyStates[12] = true;
        }
        // The snapshot is refreshed after every press, so it shows every slot set by this or
        // earlier unreleased presses.
        for (int i = 0; i < MainCanvas.keyStates.length; ++i) {
            MainCanvas.keySnapshot[i] = MainCanvas.keyStates[i];
        }
    }

    /**
     * Clears only keyStates; keySnapshot keeps the press until clearSnapshot runs.
     */
    public final void keyReleased(final int n) {
        if (Barraki.contains(n, Barraki.selectKeys)) {
            MainCanvas.keyStates[0] = false;
        }
        if (Barraki.contains(n, Barraki.confirmKeys)) {
            MainCanvas.keyStates[1] = false;
        }
        if (Barraki.contains(n, Barraki.softKeys)) {
            MainCanvas.keyStates[2] = false;
        }
        if (Barraki.contains(n, Barraki.leftKeys)) {
            MainCanvas.keyStates[3] = false;
        }
        if (Barraki.contains(n, Barraki.rightKeys)) {
            MainCanvas.keyStates[4] = false;
        }
        if (Barraki.contains(n, Barraki.upKeys)) {
            MainCanvas.keyStates[5] = false;
        }
        if (Barraki.contains(n, Barraki.downKeys)) {
            MainCanvas.keyStates[6] = false;
        }
        if (Barraki.contains(n, Barraki.fireKeys)) {
            MainCanvas.keyStates[11] = false;
        }
        if (Barraki.contains(n, Barraki.poundKeys)) {
            MainCanvas.keyStates[7] = false;
        }
        if (Barraki.contains(n, Barraki.starKeys)) {
            MainCanvas.keyStates[8] = false;
        }
        if (Barraki.contains(n, Barraki.zeroKeys)) {
            MainCanvas.keyStates[12] = false;
        }
    }

    public static final void clearSnapshot() {
        for (int i = 0; i < MainCanvas.keySnapshot.length; ++i) {
            MainCanvas.keySnapshot[i] = false;
        }
    }

    public static final void clearKeyStates() {
        for (int i = 0; i < MainCanvas.keyStates.length; ++i) {
            MainCanvas.keyStates[i] = false;
        }
    }
}
