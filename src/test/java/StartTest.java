/*
 * Checks the state after start-up: the menu is shown, tables from the shipped data files are
 * loaded, and the test class shares the game's class loader. Eight main-menu entries means both
 * urls are set and there is more than one language.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class StartTest {

    @Test
    public void startLoadsTheShippedFilesAndShowsTheMenu() throws Exception {
        assertEquals(GameEngine.MENU_SCREEN, GameEngine.screen);
        assertEquals(300, GameState.creditsPerLevel[0]);
        assertEquals(50, Level.unitStats[105 - 101][Level.statCost]);
        assertEquals(150, CreepStats.stats[2][CreepStats.statHitpoints]);
        assertEquals("de", GameEngine.langCodes[1]);
        assertNotNull(GameEngine.portalUrl);
        assertTrue(Barraki.paused);
        assertEquals(8, Barraki.menuScreen.items.size());
        assertEquals(this.getClass().getClassLoader(), GameState.class.getClassLoader());
    }
}
