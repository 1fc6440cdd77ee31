/*
 * Declares sample native methods whose library is loaded at class initialisation from the location
 * registered for this class name, by file path when it ends in .so, otherwise by short name.
 */
package kindle.test.jni;

public class JniLibrary implements IJniLibrary {
    static {
        String loc = JniLibrariesManager.getInstance().getLibLocation("kindle.test.jni.JniLibrary");
        if (loc != null) {
            if (loc.endsWith(".so")) {
                System.load(loc);
            } else {
                System.loadLibrary(loc);
            }
        }

    }

    public void finalize() {
    }

    public native boolean isGreaterThan100(String number);

    public native String converCase(boolean isUpper, String value);

    public native String add5Numbers(int n1, int n2, int n3, int n4, int n5);
}
