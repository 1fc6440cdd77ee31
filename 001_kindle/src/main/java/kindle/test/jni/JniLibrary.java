/*
 * Binds the test operations to native code and loads its library the same way Util does, keyed by
 * this class's name.
 */
package kindle.test.jni;

public class JniLibrary implements IJniLibrary
{
	static {

		// first get the location info for this class
		String loc = JniLibrariesManager.getInstance().getLibLocation("kindle.test.jni.JniLibrary");
		
		// createLibInstance defines this class in a new JniClassLoader on each attempt, so this
		// block runs again for every loader.
		if (loc != null ) {
			if ( loc.endsWith(".so")) {
				System.load(loc);
			}
			else {
				System.loadLibrary(loc);
			}
		}
	}

	public void finalize() {
    	// not calling super.finalize()
	}

		public native boolean isGreaterThan100(String inStr);
		public native String converCase(boolean isUpperCase, String inStr);
		public native String add5Numbers(int no1, int no2, int no3, int no4, int no5);
}
