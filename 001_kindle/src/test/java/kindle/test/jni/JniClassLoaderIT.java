/*
 * Checks that findClass defines JniLibrary once per loader: repeated calls return the same Class
 * owned by that loader. Another loader, or the application loader behind JniLibrary.class, yields
 * a distinct Class.
 */
package kindle.test.jni;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class JniClassLoaderIT {

	@Test
	public void findClassDefinesTheClassOnceInThisLoader() throws Exception {
		JniClassLoader loader = new JniClassLoader();
		Class<?> c = loader.findClass("kindle.test.jni.JniLibrary");

		assertSame(c, loader.findClass("kindle.test.jni.JniLibrary"));
		assertSame(loader, c.getClassLoader());
		assertNotSame(c, new JniClassLoader().findClass("kindle.test.jni.JniLibrary"));
		assertNotSame(JniLibrary.class, c);
	}
}
