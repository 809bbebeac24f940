/*
 * Tests of level play, run inside the emulated phone by HostRunner so they act on the running
 * game's static state. One test drives the real main loop by key presses and waits; the others
 * call the level functions directly, each call standing for one frame. After each test the menu is
 * shown again and timeLeft is restored, so a run that used up the demo time cannot send later
 * tests to the demo screen.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class LevelTest {

    /**
     * The key goes down and up, then two frame times pass so the main loop has handled it before
     * the caller checks anything.
     */
    static void press(int key) throws Exception {
        Barraki.canvas.keyPressed(key);
        Barraki.canvas.keyReleased(key);
        Thread.sleep(2 * GameState.frameTime);
    }

    static void waitFor(String what, int screen) throws Exception {
        // Polls for up to 100 × 50 ms, about 5 seconds, before the assertion reports the screen
        // reached.
        for (int i = 0; i < 100 && GameEngine.screen != screen; i++) {
            Thread.sleep(50);
        }
        assertEquals(what, screen, GameEngine.screen);
    }

    @After
    public void backToMenu() {
        Barraki.timeLeft = 120;
        GameEngine.setScreen(GameEngine.MENU_SCREEN);
    }

    @Test
    public void levelPlayedThroughTheMainLoop() throws Exception {
        // Entry 0 of the main menu is PLAY, and key -20 picks the highlighted entry.
        Barraki.menuScreen.selected = 0;
        press(-20);
        waitFor("level 1 texts", GameEngine.PAGES_SCREEN);
        assertEquals(30, GameState.pageFirst);
        // Two more presses leaf through the level's text pages to the level itself.
        press(-20);
        press(-20);
        waitFor("level 1", GameEngine.LEVEL_SCREEN);
        assertEquals(0, GameState.level);

        // the first creep of wave 1 comes after the wave delay
        for (int i = 0; i < 200 && GameState.alive() == 0; i++) {
            Thread.sleep(20);
        }
        Creep creep = GameState.entities[0];
        // The indices are level 0, wave 0, set 0, and field 1 of that set holds the creep type.
        assertEquals(GameState.creepWaves[0][0][0][1], creep.type);
        int y = creep.centerY;
        Thread.sleep(300);
        assertTrue("walks its path", creep.centerY > y);

        // one through costs a life
        creep.speed = 800;
        for (int i = 0; i < 200 && !creep.dead; i++) {
            Thread.sleep(20);
        }
        assertEquals(GameState.startLives - 1, GameState.lives);

        // the waves cleared start level 2
        GameState.wave = GameState.creepWaves[0].length;
        for (int i = 0; i < GameState.entities.length; i++) {
            if (GameState.entities[i] != null) GameState.entities[i].dead = true;
        }
        waitFor("level 2 texts", GameEngine.PAGES_SCREEN);
        assertEquals(1, GameState.level);
        assertEquals(32, GameState.pageFirst);
    }

    @Test
    public void setsSpawnInOrderEachACooldownApart() {
        GameState.loadLevel(0);
        GameState.wave = 1;
        GameState.spawnTimer = 0;
        int frame = 0, last = -1;
        int[] types = new int[8];
        // Each pass stands for one frame; the loop ends once eight creeps have appeared.
        for (int n = 0; n < 8; frame++) {
            GameState.spawn();
            if (GameState.creepCount > n) {
                // Two spawns are apart by the set's field 2 plus one frames.
                if (last >= 0) assertEquals(GameState.creepWaves[0][1][0][2] + 1, frame - last);
                // The index is taken before n grows, and the right side reads entities[n - 1] with
                // the grown n, so it stores the creep just spawned.
                types[n++] = GameState.entities[n - 1].type;
                last = frame;
            }
        }
        // Wave 1 of level 0 has two sets of four, the first of type 0 and the second of type 1.
        assertArrayEquals(new int[] { 0, 0, 0, 0, 1, 1, 1, 1 }, types);
        assertEquals(2, GameState.waveSet);
        GameState.spawn();
        assertEquals("no third set", 8, GameState.creepCount);
    }

    @Test
    public void creepsTakeBothPathsWaypointByWaypoint() throws Exception {
        GameState.loadLevel(0);
        // Creeps alternate paths: the first takes path 0 from cell (4, 0), the second path 1 from
        // cell (0, 4).
        GameState.addCreep(0);
        GameState.addCreep(0);
        Creep first = GameState.entities[0], second = GameState.entities[1];
        assertEquals(0, first.path);
        assertEquals(1, second.path);
        assertEquals(GameState.cellCenter(4), first.centerX);
        assertEquals(GameState.cellCenter(0), first.centerY);
        assertEquals(GameState.cellCenter(0), second.centerX);
        assertEquals(GameState.cellCenter(4), second.centerY);

        // path 1 goes right, down, left, down and right to its end
        int corners = 0, dx = 1, dy = 0;
        int x = second.centerX, y = second.centerY;
        // update returns true once the creep is done, which ends the loop at the path's end.
        while (!second.update()) {
            int ndx = Integer.signum(second.centerX - x), ndy = Integer.signum(second.centerY - y);
            // Frames without movement leave the direction as it was.
            if (ndx == 0 && ndy == 0) continue;
            if (ndx != dx || ndy != dy) corners++;
            dx = ndx;
            dy = ndy;
            x = second.centerX;
            y = second.centerY;
        }
        // Right, down, left, down, right gives four turns.
        assertEquals(4, corners);
        assertEquals(GameState.cellCenter(19), second.centerX);
        assertEquals(GameState.cellCenter(20), second.centerY);
        assertTrue(second.dead);
    }

    @Test
    public void lastLifeLostEndsTheLevel() {
        GameState.loadLevel(0);
        GameState.addCreep(0);
        GameState.entities[0].speed = 5000;
        GameState.lives = 1;
        // Runs at most 200 frames and stops as soon as the last life is gone.
        for (int i = 0; i < 200 && GameState.lives > 0; i++) {
            GameState.updateLevel();
        }
        assertEquals(0, GameState.lives);
        assertEquals(GameEngine.PAGES_SCREEN, GameEngine.screen);
        // Losing shows the pages from 11, followed by the main menu.
        assertEquals(11, GameState.pageFirst);
        assertEquals(GameEngine.MENU_SCREEN, GameState.pageNext);
    }

    @Test
    public void hidingThePhonePausesTheLevel() throws Exception {
        GameState.startLevel(1);
        GameEngine.setScreen(GameEngine.LEVEL_SCREEN);
        Thread.sleep(200);
        Barraki.canvas.hideNotify();
        assertEquals(GameEngine.PAUSE_SCREEN, GameEngine.screen);
        assertFalse(GameState.soundActive);
        // The wait lets a frame already under way finish before the tick is read.
        Thread.sleep(100);
        int tick = GameState.tick;
        Thread.sleep(300);
        assertEquals("stopped", tick, GameState.tick);

        Barraki.canvas.showNotify();
        // Entry 0 of the pause menu is RESUME.
        Barraki.menuScreen.selected = 0;
        press(-20);
        waitFor("resumed", GameEngine.LEVEL_SCREEN);
        Thread.sleep(200);
        assertTrue(GameState.tick > tick);
    }
}
