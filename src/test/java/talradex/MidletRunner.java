package talradex;

import java.io.File;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/* Runs a test class inside the running MIDlet: MicroEmulator's Headless host starts talradex.GameMIDlet once per
 * test JVM, and the test class is loaded by the MIDlet's own class loader, so it sees the game's classes and
 * resources exactly as the host hands them to the game. JUnit's own classes stay with the test framework. */
public class MidletRunner extends BlockJUnit4ClassRunner {
    /**
     * Passed to disableClassPreporcessing below, so that the test class and JUnit refer to one
     * copy of these classes.
     */
    private static final String[] SHARED = {"org.junit.Test", "org.junit.Assert", "org.junit.Before", "org.junit.After",
            "org.junit.runner.RunWith", "talradex.MidletRunner",
            // the classes Java 9+ reflection generates accessors from (after 15 calls of one method or constructor)
            "jdk.internal.reflect.MethodAccessorImpl", "jdk.internal.reflect.ConstructorAccessorImpl"};
    private static MIDletClassLoader midletLoader;
    public static MIDlet midlet;

    /**
     * JUnit hands in the class from its own loader; the runner runs the copy the MIDlet's loader
     * loads under the same name.
     */
    public MidletRunner(Class testClass) throws Exception {
        super(loader().loadClass(testClass.getName()));
    }

    /**
     * Cached and synchronized: the host starts once per JVM, however many test classes ask for it.
     */
    private static synchronized ClassLoader loader() throws Exception {
        if (midletLoader == null) {
            // Set before the host starts, so no window is needed.
            System.setProperty("java.awt.headless", "true");
            // The location the test classes came from becomes the app class path, so the MIDlet's
            // loader can load them.
            String tests = new File(MidletRunner.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
            Headless.main(new String[]{"--appclasspath", tests, "talradex.GameMIDlet"});
            // The MIDlet appears asynchronously; polls for up to 20 s.
            long end = System.currentTimeMillis() + 20000;
            while ((midlet = MIDletBridge.getCurrentMIDlet()) == null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            midletLoader = (MIDletClassLoader) midlet.getClass().getClassLoader();
            for (int i = 0; i < SHARED.length; i++) {
                midletLoader.disableClassPreporcessing(SHARED[i]);
            }
        }
        return midletLoader;
    }
}
