/*
 * Declares three test operations that JniLibrary implements natively.
 */
package kindle.test.jni;

public interface IJniLibrary {

	public boolean isGreaterThan100(String inStr);
	public String converCase(boolean isUpperCase, String inStr);
	public String add5Numbers(int no1, int no2, int no3, int no4, int no5);
}
