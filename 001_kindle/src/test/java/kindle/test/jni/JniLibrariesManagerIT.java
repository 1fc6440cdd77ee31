/*
 * Integration tests for the shared JniLibrariesManager singleton. They cover the three ways to
 * register a native library for a class name: by system library name, by file path, or by
 * extraction from a jar into a cache directory. They also cover the life cycle of the instances
 * the manager creates. Every test that creates an instance drops its own reference before calling
 * destroyLibInstances, so later tests can load the same library again.
 */
package kindle.test.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.JarURLConnection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JniLibrariesManagerIT {

	private static final String NAME = "kindle.test.jni.JniLibrary";
	/**
	 * This is used as a single directory path, so the property must name exactly one directory.
	 */
	private static final String LIB_DIR = System.getProperty("java.library.path");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final JniLibrariesManager manager = JniLibrariesManager.getInstance();

	/** Creates an instance, checks that it works, then drops it and unloads. */
	private void createUseAndDestroy() throws Exception {
		IJniLibrary lib = (IJniLibrary) manager.createLibInstance(NAME);
		assertEquals("15", lib.add5Numbers(1, 2, 3, 4, 5));
		// Dropping the reference before destroyLibInstances lets the next test load the library
		// again.
		lib = null;
		manager.destroyLibInstances();
	}

	/**
	 * Returns the modification time of the library's jar entry. The cast throws ClassCastException
	 * if the resource is not served from a jar.
	 */
	private long entryTime() throws Exception {
		return ((JarURLConnection) getClass().getClassLoader().getResource("native/libJniLibrary.so")
				.openConnection()).getJarEntry().getTime();
	}

	@Test
	public void libraryOnJavaLibraryPath() throws Exception {
		manager.addLibInSystem(NAME, "JniLibrary");
		createUseAndDestroy();
	}

	@Test
	public void libraryInDir() throws Exception {
		manager.addLibInDir(NAME, LIB_DIR + "/libJniLibrary.so");
		createUseAndDestroy();
	}

	@Test
	public void libraryInJarIsCopiedToCacheAndRegistered() throws Exception {
		String cache = folder.getRoot().getPath() + "/";
		manager.addLibInJar(NAME, "native/libJniLibrary.so", cache);

		File copy = new File(cache + "libJniLibrary.so");
		assertEquals(copy.getPath(), manager.getLibLocation(NAME));
		// The extracted copy is stamped with the jar entry's time.
		assertEquals(entryTime(), copy.lastModified());
		createUseAndDestroy();
	}

	@Test
	public void libraryInJarIsNotCopiedWhileCacheIsCurrent() throws Exception {
		// An empty file carrying the entry's time counts as current, so its length staying 0 shows
		// that no copy was made.
		File copy = folder.newFile("libJniLibrary.so");
		copy.setLastModified(entryTime());
		manager.addLibInJar(NAME, "native/libJniLibrary.so", folder.getRoot().getPath() + "/");

		assertEquals(0, copy.length());
		assertEquals(copy.getPath(), manager.getLibLocation(NAME));
	}

	@Test
	public void unregisteredClassIsNotCreated() {
		try {
			manager.createLibInstance("kindle.test.jni.Unregistered");
			fail();
		}
		catch (ClassNotFoundException cnfe) {
			assertEquals("Class not found kindle.test.jni.Unregistered", cnfe.getMessage());
		}
	}

	@Test
	public void libraryHeldByAnEarlierInstanceFailsToLink() throws Exception {
		manager.addLibInDir(NAME, LIB_DIR + "/libJniLibrary.so");
		IJniLibrary held = (IJniLibrary) manager.createLibInstance(NAME);
		try {
			// While the first instance holds the library, a second instance cannot link. The
			// manager reports the UnsatisfiedLinkError as a ClassNotFoundException.
			manager.createLibInstance(NAME);
			fail();
		}
		catch (ClassNotFoundException cnfe) {
			assertEquals("UnsatisfiedLinkError for class " + NAME, cnfe.getMessage());
		}
		// The earlier instance still works after the failed attempt.
		assertEquals("15", held.add5Numbers(1, 2, 3, 4, 5));
		held = null;
		manager.destroyLibInstances();
	}

	@Test
	public void destroyUnloadsDroppedInstances() throws Exception {
		manager.addLibInDir(NAME, LIB_DIR + "/libJniLibrary.so");
		IJniLibrary lib = (IJniLibrary) manager.createLibInstance(NAME);
		// A weak reference to the instance's class lets the test see the class collected after
		// destroyLibInstances, and loading then works again.
		WeakReference<Class<?>> cls = new WeakReference<Class<?>>(lib.getClass());
		lib = null;
		manager.destroyLibInstances();
		assertNull(cls.get());

		createUseAndDestroy();
	}
}
