import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.manipulation.Filter;
import org.junit.runner.manipulation.Filterable;
import org.junit.runner.manipulation.NoTestsRemainException;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;

/**
 * Runs every test method in a class loader of its own that holds the game, the tests and
 * MicroEmulator, so each method sees the static state of a freshly started phone, as a new VM
 * would. JUnit stays shared. The first entry of the loader's path is an empty folder, named by the
 * system property "phone.overlay", whose files are served before the game's own resources.
 */
public class Isolated extends Runner implements Filterable {
    private final BlockJUnit4ClassRunner outer;

    public Isolated(Class<?> testClass) throws InitializationError {
        outer = new BlockJUnit4ClassRunner(testClass);
    }

    public Description getDescription() {
        return outer.getDescription();
    }

    public void filter(Filter filter) throws NoTestsRemainException {
        outer.filter(filter);
    }

    public void run(RunNotifier notifier) {
        for (final Description method : getDescription().getChildren()) {
            File overlay = null;
            ClassLoader saved = Thread.currentThread().getContextClassLoader();
            try {
                overlay = java.nio.file.Files.createTempDirectory("phone").toFile();
                System.setProperty("phone.overlay", overlay.getPath());
                ClassLoader loader = loader(overlay);
                Thread.currentThread().setContextClassLoader(loader);
                Class<?> inner = loader.loadClass(getDescription().getClassName());
                BlockJUnit4ClassRunner runner = new BlockJUnit4ClassRunner(inner);
                runner.filter(Filter.matchMethodDescription(method));
                runner.run(notifier);
                loader.loadClass("Phone").getMethod("shutdown").invoke(null);
            } catch (Exception e) {
                notifier.fireTestFailure(new org.junit.runner.notification.Failure(method, e));
            } finally {
                Thread.currentThread().setContextClassLoader(saved);
                delete(overlay);
            }
        }
    }

    /** A new loader over the overlay folder, the game, the tests and MicroEmulator. */
    static ClassLoader loader(File overlay) throws Exception {
        List<URL> urls = new ArrayList<URL>();
        urls.add(overlay.toURI().toURL());
        String[] anchors = {"GMIDlet", "Isolated", "org.microemu.app.Headless", "org.microemu.app.Common",
            "javax.microedition.lcdui.Canvas", "javax.microedition.io.Connector", "org.objectweb.asm.ClassVisitor"};
        ClassLoader system = ClassLoader.getSystemClassLoader();
        for (String name : anchors) {
            URL url = Class.forName(name, false, system).getProtectionDomain().getCodeSource().getLocation();
            if (!urls.contains(url)) {
                urls.add(url);
            }
        }
        return new URLClassLoader(urls.toArray(new URL[0]), system) {
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                Class<?> c = findLoadedClass(name);
                if (c == null && !name.startsWith("org.junit.") && !name.startsWith("junit.")
                        && !name.startsWith("org.hamcrest.")) {
                    try {
                        c = findClass(name);
                    } catch (ClassNotFoundException e) {
                        // not ours: the JDK's or JUnit's
                    }
                }
                return c != null ? c : super.loadClass(name, resolve);
            }

            public URL getResource(String name) {
                URL url = findResource(name);
                return url != null ? url : super.getResource(name);
            }
        };
    }

    private static void delete(File f) {
        if (f == null) {
            return;
        }
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
