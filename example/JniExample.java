/*
 * Command-line demo that registers both native libraries from jar entries, extracting them into a
 * kindle-cache directory under the system temp directory. It then creates one instance of each and
 * prints the result of every interface call. The JniLibrary calls use the NUMBER, TEXT and five
 * integer arguments. The Util calls toggle the read-only flag on FILE, open it, and report space
 * for its parent directory. Both references are dropped before destroyLibInstances at the end.
 */
import java.io.File;

import com.torvolor.util.fs.IUtil;
import kindle.test.jni.IJniLibrary;
import kindle.test.jni.JniLibrariesManager;

/**
 * Uses both native libraries from the jar on the class path.
 * Arguments: NUMBER TEXT N1 N2 N3 N4 N5 FILE
 */
public class JniExample {

	public static void main(String[] args) throws Exception {
		// Any argument count other than eight prints the usage line and exits with status 2.
		if (args.length != 8) {
			System.err.println("usage: JniExample NUMBER TEXT N1 N2 N3 N4 N5 FILE");
			System.exit(2);
		}
		File cache = new File(System.getProperty("java.io.tmpdir"), "kindle-cache");
		// The manager gets the cache path with a trailing slash, as in the tests.
		cache.mkdirs();
		JniLibrariesManager manager = JniLibrariesManager.getInstance();
		manager.addLibInJar("kindle.test.jni.JniLibrary", "native/libJniLibrary.so", cache.getPath() + "/");
		manager.addLibInJar("com.torvolor.util.fs.Util", "native/libUtil.so", cache.getPath() + "/");

		IJniLibrary lib = (IJniLibrary) manager.createLibInstance("kindle.test.jni.JniLibrary");
		System.out.println("isGreaterThan100(" + args[0] + ") = " + lib.isGreaterThan100(args[0]));
		System.out.println("converCase(true, " + args[1] + ") = " + lib.converCase(true, args[1]));
		System.out.println("converCase(false, " + args[1] + ") = " + lib.converCase(false, args[1]));
		int[] n = new int[5];
		for (int i = 0; i < 5; i++) {
			// A non-integer argument makes parseInt throw, ending the run before any Util call.
			n[i] = Integer.parseInt(args[2 + i]);
		}
		System.out.println("add5Numbers(" + n[0] + ", " + n[1] + ", " + n[2] + ", " + n[3] + ", " + n[4] + ") = "
				+ lib.add5Numbers(n[0], n[1], n[2], n[3], n[4]));

		IUtil util = (IUtil) manager.createLibInstance("com.torvolor.util.fs.Util");
		String file = args[7];
		// getAbsoluteFile comes first so that a bare name such as notes.txt still has a parent
		// directory instead of null.
		String dir = new File(file).getAbsoluteFile().getParent();
		System.out.println("isReadOnly(" + file + ") = " + util.isReadOnly(file));
		System.out.println("setReadOnly(" + file + ") = " + util.setReadOnly(file));
		System.out.println("isReadOnly(" + file + ") = " + util.isReadOnly(file));
		// Whenever clearReadOnly succeeds, the file ends writable, whatever its flag was at the
		// start.
		System.out.println("clearReadOnly(" + file + ") = " + util.clearReadOnly(file));
		System.out.println("isReadOnly(" + file + ") = " + util.isReadOnly(file));
		System.out.println("openFile(" + file + ", 0) = " + util.openFile(file, 0));
		// Both values are in KiB, or -1 if the directory cannot be read.
		System.out.println("getFreeSpace(" + dir + ") = " + util.getFreeSpace(dir) + " KiB");
		System.out.println("getCapacity(" + dir + ") = " + util.getCapacity(dir) + " KiB");
		util.flushPendingWrites();
		System.out.println("flushPendingWrites() ran");

		lib = null;
		util = null;
		manager.destroyLibInstances();
	}
}
