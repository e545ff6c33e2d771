import java.io.File;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside the phone: the first use starts GameMIDlet in MicroEmulator
 * (headless, 240 x 320, records in memory), and each test class is loaded by the
 * MIDlet's class loader, so that it shares the game's classes and resources.
 */
public class MidletRunner extends BlockJUnit4ClassRunner
{
    /**
     * Created once and shared by every test class, so all of them run against the same emulator
     * and game.
     */
    private static ClassLoader midletLoader;

    public MidletRunner(Class<?> testClass) throws InitializationError
    {
        super(load(testClass));
    }

    /**
     * Synchronized so that runners built at the same time start only one emulator.
     */
    private static synchronized Class<?> load(Class<?> testClass) throws InitializationError
    {
        try
        {
            if (midletLoader == null)
            {
                // The test classes' directory goes on the MIDlet's class path, so the MIDlet's
                // loader can load the tests too.
                String testClasses = new File(MidletRunner.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
                Headless.main(new String[] {"--appclassloader", "delegating", "--appclasspath", testClasses,
                        "--resizableDevice", "240", "320", "--quiet", "GameMIDlet"});
                // Polls up to 5 s until the MIDlet exists, since its loader is needed next.
                for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++)
                {
                    Thread.sleep(50);
                }
                MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
                // JUnit's own types come from JUnit's loader, so that it sees the annotations
                String[] shared = {"org.junit.Test", "org.junit.Before", "org.junit.After", "org.junit.BeforeClass",
                    "org.junit.AfterClass", "org.junit.runner.RunWith", "org.junit.Assert", "org.junit.ComparisonFailure"};
                for (int i = 0; i < shared.length; i++)
                {
                    loader.disableClassPreporcessing(shared[i]);
                }
                midletLoader = loader;
            }
            // Loaded by the MIDlet's loader, the test class sees the same static fields as the
            // running game.
            return midletLoader.loadClass(testClass.getName());
        }
        catch (Exception e)
        {
            throw new InitializationError(e);
        }
    }
}
