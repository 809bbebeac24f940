/*
 * Checks the settings record store: the first run wrote the defaults, and values saved later are
 * read back when the game's initialize runs again.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class SettingsTest {

    @Test
    public void firstRunWritesTheDefaultsAndALaterRunReadsThem() throws Exception {
        // the first run stored the defaults of Barraki.initialize
        RecordStore.openRecordStore(Haptics.storeName, false).closeRecordStore();
        Haptics.settings.clear();
        assertTrue(Haptics.load());
        assertEquals(1, Haptics.getInt("sound"));
        assertEquals("" + GameEngine.launchTime, Haptics.getString("olhsfl"));

        // a later run reads the stored ones
        Haptics.setInt("dt", 77);
        Haptics.setString("olhsra", "4242");
        Haptics.save();
        Haptics.settings.clear();
        // initialize is private, so it is run by reflection on the running midlet.
        Method initialize = Barraki.class.getDeclaredMethod("initialize");
        initialize.setAccessible(true);
        initialize.invoke(GameDataLoader.midlet);
        GameEngine.setScreen(GameEngine.MENU_SCREEN);
        // The stored "dt" becomes the demo time left and "olhsra" is parsed into randomCode.
        assertEquals(77, Barraki.timeLeft);
        assertEquals(4242, GameEngine.randomCode);
        assertEquals(0, GameEngine.langIndex);
    }
}
