/*
 * Calls each native method of JniLibrary through IJniLibrary after registering libJniLibrary.so by
 * path, then drops the instance and destroys it.
 */
package kindle.test.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JniLibraryIT {

	@Test
	public void nativeMethodsWorkThroughTheInterface() throws Exception {
		JniLibrariesManager manager = JniLibrariesManager.getInstance();
		manager.addLibInDir("kindle.test.jni.JniLibrary", System.getProperty("java.library.path") + "/libJniLibrary.so");
		IJniLibrary lib = (IJniLibrary) manager.createLibInstance("kindle.test.jni.JniLibrary");

		// Only a fully numeric string strictly above 100 gives true. Trailing text, or text that
		// is not a number, gives false rather than an error.
		assertTrue(lib.isGreaterThan100("150"));
		assertTrue(lib.isGreaterThan100("100.5"));
		assertFalse(lib.isGreaterThan100("100"));
		assertFalse(lib.isGreaterThan100("99"));
		assertFalse(lib.isGreaterThan100("150abc"));
		assertFalse(lib.isGreaterThan100("abc"));

		// Only ASCII letters change case; é, digits and punctuation stay the same in both
		// directions.
		assertEquals("HELLO, WORLD é1", lib.converCase(true, "Hello, World é1"));
		assertEquals("hello, world é1", lib.converCase(false, "Hello, World é1"));

		assertEquals("15", lib.add5Numbers(1, 2, 3, 4, 5));
		// The sum escapes int overflow: 5 × 2147483647 = 10737418235, returned as a decimal
		// string.
		assertEquals("10737418235", lib.add5Numbers(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
				Integer.MAX_VALUE, Integer.MAX_VALUE));
		assertEquals("-3", lib.add5Numbers(-1, -1, -1, 0, 0));

		lib = null;
		manager.destroyLibInstances();
	}
}
