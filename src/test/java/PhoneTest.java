/*
 * Tests of the phone-facing behaviour: menus driven by key presses through the running main loop,
 * stored settings, the language switch, the demo time limit, the optional links, cheat codes typed
 * as keys and a screen resize. Each test ends back on the main menu with timeLeft restored, and
 * tests that change a setting or a url put it back themselves.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class PhoneTest {

    @After
    public void backToMenu() {
        Barraki.timeLeft = 120;
        GameEngine.setScreen(GameEngine.MENU_SCREEN);
    }

    static void choose(int action) throws Exception {
        // Moves the highlight down with key -6 until the wanted action is under it, failing after
        // 10 moves, then picks it with key -20.
        for (int i = 0; Barraki.menuScreen.actions[Barraki.menuScreen.selected] != action; i++) {
            assertTrue(i < 10);
            LevelTest.press(-6);
        }
        LevelTest.press(-20);
    }

    static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            // Each character is passed as its own code, so '*' is key 42 and '#' key 35.
            LevelTest.press(keys.charAt(i));
        }
    }

    @Test
    public void soundOptionIsStoredAndHonoured() throws Exception {
        choose(MenuScreen.OPTIONS);
        LevelTest.waitFor("options", GameEngine.OPTIONS_SCREEN);
        // The first toggle turns sound off.
        choose(MenuScreen.SOUND);
        // Reloading from the record store shows the value was stored, not only held in memory.
        Haptics.settings.clear();
        Haptics.load();
        assertEquals(-1, Haptics.getInt("sound"));
        assertFalse(SoundManager.playSound(0));
        // The second toggle turns sound back on for the following tests.
        choose(MenuScreen.SOUND);
        assertEquals(1, Haptics.getInt("sound"));
    }

    @Test
    public void languageChoiceReloadsTheTexts() throws Exception {
        int english = GameEngine.textWidth((int[]) GameEngine.lines(GameDataLoader.textBlocks[12]).elementAt(0));
        choose(MenuScreen.LANGUAGE);
        LevelTest.waitFor("languages", GameEngine.LANGUAGE_SCREEN);
        // LANGUAGES + 1 is the second language, which StartTest checks is "de".
        choose(MenuScreen.LANGUAGES + 1);
        LevelTest.waitFor("menu", GameEngine.MENU_SCREEN);
        assertEquals(1, Haptics.getInt("lang"));
        int german = GameEngine.textWidth((int[]) GameEngine.lines(GameDataLoader.textBlocks[12]).elementAt(0));
        assertTrue("SPIELEN is longer than PLAY", german > english);
        // Switches back to the first language so later tests see its texts.
        Barraki.menuScreen.select(MenuScreen.LANGUAGES);
    }

    @Test
    public void demoTimeRunsOutIntoScreen10AndNoLevelStartsAfter() throws Exception {
        // With one unit of demo time left, the level runs it out and stores 0 under "dt".
        Barraki.timeLeft = 1;
        GameState.startLevel(0);
        GameEngine.setScreen(GameEngine.LEVEL_SCREEN);
        LevelTest.waitFor("demo over", GameEngine.DEMO_SCREEN);
        assertEquals(0, Haptics.getInt("dt"));

        GameEngine.setScreen(GameEngine.MENU_SCREEN);
        Barraki.menuScreen.selected = 0;
        LevelTest.press(-20);
        // Once the time is used up, PLAY leads to the demo screen instead of a level, and the next
        // press returns to the menu.
        assertEquals(GameEngine.DEMO_SCREEN, GameEngine.screen);
        LevelTest.press(-20);
        assertEquals(GameEngine.MENU_SCREEN, GameEngine.screen);
    }

    @Test
    public void linksOnlyWhereTheirUrlIsSet() {
        String portal = GameEngine.portalUrl;
        GameEngine.portalUrl = null;
        Barraki.menuScreen.show(GameEngine.MENU_SCREEN);
        // The url is restored straight after the rebuild so other tests still see it.
        GameEngine.portalUrl = portal;
        assertEquals(7, Barraki.menuScreen.items.size());
        assertEquals(MenuScreen.COMMUNITY, Barraki.menuScreen.actions[4]);
    }

    @Test
    public void cheatCodesTypedAsKeys() throws Exception {
        GameState.startLevel(0);
        GameEngine.setScreen(GameEngine.LEVEL_SCREEN);
        int credits = GameState.credits;
        // "*####**" adds 1000 credits and "*7777**" moves on to level index 1.
        type("*####**");
        assertEquals(credits + 1000, GameState.credits);
        type("*7777**");
        assertEquals(1, GameState.level);
    }

    @Test
    public void resizeKeepsTheScreen() throws Exception {
        GameEngine.setScreen(GameEngine.OPTIONS_SCREEN);
        MenuScreen before = Barraki.menuScreen;
        Barraki.width = 176;
        Barraki.canvas.resizeScreen();
        // The resize takes the width from the screen again, replacing the 176 set above, and
        // builds a new menu object.
        assertEquals(240, Barraki.width);
        assertNotSame(before, Barraki.menuScreen);
        assertEquals(GameEngine.OPTIONS_SCREEN, GameEngine.screen);
        // The options menu is rebuilt with its three rows, the language row included.
        assertEquals(3, Barraki.menuScreen.items.size());
    }
}
