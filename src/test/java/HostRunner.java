import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator: Barraki is started once in the headless host, and the
 * test class is loaded through the MIDlet's class loader, so it sees the running game's static
 * state and reads resources as the phone does.
 */
public class HostRunner extends Runner {

    /**
     * Shared by every test class in the JVM, so the game is started only once and all classes see
     * the same running state.
     */
    private static MIDletClassLoader loader;

    private final Runner inner;

    public HostRunner(Class<?> testClass) throws Exception {
        if (loader == null) {
            Headless.main(new String[] { "--device", "barraki/device.xml", "Barraki", "--propertiesjad", "Barraki.jad" });
            // Headless.main returns before the MIDlet exists, so poll until the bridge has one.
            while (MIDletBridge.getCurrentMIDlet() == null) {
                Thread.sleep(50);
            }
            loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            // The runner finds these annotations by class, so the MIDlet loader must hand them
            // over unchanged for tests to be found.
            for (String name : new String[] { "org.junit.Test", "org.junit.Test$None", "org.junit.Before", "org.junit.After" }) {
                loader.disableClassPreporcessing(name);
            }
            // Lets the MIDlet loader find the test classes as well as the game's.
            loader.addURL(testClass.getProtectionDomain().getCodeSource().getLocation());
            // the start is over when the main loop shows the menu
            Class<?> state = loader.loadClass("GameState");
            while (!state.getField("active").getBoolean(null)) {
                Thread.sleep(50);
            }
        }
        // Load the test through the MIDlet loader, not the class JUnit passed in, so it binds to
        // the live game's statics.
        inner = new BlockJUnit4ClassRunner(loader.loadClass(testClass.getName()));
    }

    @Override
    public Description getDescription() {
        return inner.getDescription();
    }

    @Override
    public void run(RunNotifier notifier) {
        inner.run(notifier);
    }
}
