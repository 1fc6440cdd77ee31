/*
 * Declares native filesystem operations whose code is loaded when the class is initialised, from
 * the library location registered under this class name in JniLibrariesManager.
 */
package com.torvolor.util.fs;

import kindle.test.jni.JniLibrariesManager;

public class Util implements IUtil {
        static {
            String loc = JniLibrariesManager.getInstance().getLibLocation("com.torvolor.util.fs.Util");
            if (loc != null) {
                // A location ending in .so is a full file path for System.load; anything else is a
                // short name that System.loadLibrary resolves. With no registration nothing is
                // loaded here.
                if (loc.endsWith(".so")) {
                    System.load(loc);
                } else {
                    System.loadLibrary(loc);
                }
            }

        }
        @Override
        public native boolean setReadOnly(String path);
        @Override
        public native boolean clearReadOnly(String path);
        @Override
        public native boolean isReadOnly(String path);
        @Override
        public native int openFile(String path, int flags);
        @Override
        public native int getFreeSpace(String path);
        @Override
        public native int getCapacity(String path);
        @Override
        public native void flushPendingWrites();
    
    
}
