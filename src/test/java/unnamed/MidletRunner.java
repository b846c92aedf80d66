/*
 * Lets JUnit run test classes as a MIDlet inside a headless MicroEmulator with in-memory RMS and a
 * 240x320 device. The first load sets up the emulator and one shared MIDletClassLoader, and every
 * test class is then loaded again through it. Game and test classes share its statics across test
 * classes. Each test method runs with a fresh current MIDlet set on the bridge.
 */
package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.microemu.Injected;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.app.util.MIDletTimerTask;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs a test class inside a headless MicroEmulator: the game and test classes are loaded through
 * its MIDletClassLoader, as the emulator loads a MIDlet, with a 240x320 device and a memory RMS.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {

	/**
	 * Set once and shared by every test class that uses this runner.
	 */
	private static MIDletClassLoader loader;

	public MidletRunner(Class<?> testClass) throws Exception {
		super(load(testClass));
	}

	/**
	 * Synchronized so that parallel runner construction cannot set up the emulator twice.
	 */
	private static synchronized Class<?> load(Class<?> testClass) throws Exception {
		if (loader == null) {
			System.setProperty("java.awt.headless", "true");
			Headless headless = new Headless();
			// The Common instance is held in a private field of Headless, so it is read by
			// reflection.
			Field field = Headless.class.getDeclaredField("emulator");
			field.setAccessible(true);
			Common common = (Common) field.get(headless);
			List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory",
					"--resizableDevice", "240", "320"));
			common.initParams(params, new DeviceEntry("Default device", null,
					"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
			final File classes = new File("target/classes");
			final File tests = new File("target/test-classes");
			// The parent loads its own default classes, this runner and its nested classes, and
			// anything absent from both build folders. Game and test classes therefore come from
			// this loader.
			loader = new MIDletClassLoader(MidletRunner.class.getClassLoader()) {
				public boolean classLoadByParent(String name) {
					String path = name.replace('.', '/') + ".class";
					return super.classLoadByParent(name) || name.startsWith(MidletRunner.class.getName())
							|| !new File(classes, path).exists() && !new File(tests, path).exists();
				}
			};
			loader.addURL(classes.toURI().toURL());
			loader.addURL(tests.toURI().toURL());
			// These emulator classes are left unprocessed when loaded through the MIDlet loader.
			loader.disableClassPreporcessing(Injected.class);
			loader.disableClassPreporcessing(MIDletThread.class);
			loader.disableClassPreporcessing(MIDletTimer.class);
			loader.disableClassPreporcessing(MIDletTimerTask.class);
			MIDletResourceLoader.classLoader = loader;
		}
		// JUnit then runs the copy of the test class from this loader, not the one passed in.
		return loader.loadClass(testClass.getName());
	}

	protected Statement methodInvoker(FrameworkMethod method, Object test) {
		final Statement statement = super.methodInvoker(method, test);
		return new Statement() {
			public void evaluate() throws Throwable {
				// Resets the thread's MIDlet context and installs a new Launcher as the current
				// MIDlet before each test body runs.
				MIDletBridge.setThreadMIDletContext(null);
				MIDletBridge.setCurrentMIDlet(new Launcher(null));
				statement.evaluate();
			}
		};
	}
}
