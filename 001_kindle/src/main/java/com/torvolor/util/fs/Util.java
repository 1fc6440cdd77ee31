/*
 * Implements the file operations as native methods. Before any of them can run, a static block
 * loads the library that JniLibrariesManager registered under this class's name.
 */
package com.torvolor.util.fs;

import kindle.test.jni.JniLibrariesManager;

public class Util implements IUtil
{
	static {

		// first get the location info for this class
		String loc = JniLibrariesManager.getInstance().getLibLocation("com.torvolor.util.fs.Util");
		
		// If no entry is registered, nothing is loaded here.
		if (loc != null ) {
			// A location ending in .so is passed to System.load as a full path; any other value is
			// a short name that System.loadLibrary searches for on java.library.path.
			if ( loc.endsWith(".so")) {
				System.load(loc);
			}
			else {
				System.loadLibrary(loc);
			}
		}
	}
	
	public native boolean setReadOnly(String path);
	public native boolean clearReadOnly(String path);
	public native boolean isReadOnly(String path);
	public native int openFile( String pathName, int flags );
	public native int getFreeSpace( String path );
	public native int getCapacity( String path );
	public native void flushPendingWrites();
}
