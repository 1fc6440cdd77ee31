package kindle.test.jni;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * Manages JNI libraries. Maps a library class name to the location of
 * the native library it loads, and creates instances of such classes
 * through a fresh class loader.
 * <p/>
 * A location can be registered in three ways:
 * <p/>
 * 1) addLibInSystem() with a short library name, loaded via System.loadLibrary().
 * <p/>
 * 2) addLibInDir() with a full path to a library file.
 * <p/>
 * 3) addLibInJar() with a library packed in a jar on the classpath; it is
 * extracted into a cache directory first.
 */
public class JniLibrariesManager {
    
    /**
     * Maps a library class name to a short library name or a path ending in .so; read by the
     * static initializers of the library classes.
     */
    private static Map<String, String> jnis = new HashMap<String, String>();

    private static JniLibrariesManager singletonObj = new JniLibrariesManager();

    private JniLibrariesManager() {
    }

    public static JniLibrariesManager getInstance() {
        return singletonObj;
    }

    /**
     *
     * @param className    name of the library class
     * @return the registered library location, or null if none
     */
    public String getLibLocation(String className) {
        // Null means unregistered, and the library class then loads no native code.
        if (jnis.containsKey(className)) {
            return jnis.get(className);
        }

        return null;
    }

    public void addLibInSystem(String className, String shortLibName) {
        jnis.put(className, shortLibName);
    }

    public void addLibInDir(String className, String fullPathToLib) {
        jnis.put(className, fullPathToLib);
    }

    public void addLibInJar(String className, String pathToLibInJar, String cacheDir) {
        URL libURL = Thread.currentThread().getContextClassLoader().getResource(pathToLibInJar);
        if (libURL == null) {
            return;
        }

        try {
            JarURLConnection jarConnection = (JarURLConnection) libURL.openConnection();
            URL codebase = jarConnection.getJarFileURL();
            JarInputStream jar = new JarInputStream(codebase.openConnection().getInputStream());
            JarEntry je = null;
            while ((je = jar.getNextJarEntry()) != null) {
                if (pathToLibInJar.equals(je.getName())) {
                    String fileName = (new File(pathToLibInJar)).getName();
                    // cacheDir is concatenated as is, so it needs a trailing separator: "/tmp/"
                    // plus "libx.so" gives "/tmp/libx.so".
                    File f = new File(cacheDir + fileName);
                    // Extract only if the copy is missing or its timestamp differs; stamping it
                    // with the entry time below lets later calls skip the copy.
                    if (!f.exists() || f.lastModified() != je.getTime()) {
                        BufferedInputStream bis = new BufferedInputStream(jar);
                        FileOutputStream fos = new FileOutputStream(f);

                        int b;
                        while ((b = bis.read()) != -1) {
                            fos.write(b);
                        }

                        fos.close();

                        f.setLastModified(je.getTime());
                    }

                    jar.closeEntry();
                    // Registration happens only when the entry is found; a missing entry or an I/O
                    // error leaves the class unregistered and the caller sees no exception.
                    jnis.put(className, cacheDir + fileName);
                    jar.close();
                    return;
                } else {
                    jar.closeEntry();
                }
            }
            jar.close();
        } catch (FileNotFoundException fnfe) {
        } catch (IOException ioe) {
        }
    }

    /**
     * Creates and returns a new instance of the lib specified as parameter.
     *
     * @param className
     *         full name of the class associated with the library
     * @return an instance of the library class
     * @throws ClassNotFoundException if the class could not be found
     */
    public Object createLibInstance(String className) throws ClassNotFoundException {
        if (jnis.containsKey(className)) {
            JniClassLoader loader = null;
            Class<?> cls = null;
            Object jni_instance = null;

            int attempts = 0;
            while (attempts < 10) {
                // A fresh loader defines the class anew, so its static initializer loads the
                // library again. A native library binds to one loader, so loading fails while an
                // earlier loader holding it is still uncollected.
                loader = new JniClassLoader();
                cls = loader.findClass(className);

                try {
                    jni_instance = cls.newInstance();
                    break;
                } catch (InstantiationException ie) {
                    // Instantiation and access failures are not retried.
                    throw new ClassNotFoundException("Instantiation of class failed " + className, ie);
                } catch (IllegalAccessException iae) {
                    throw new ClassNotFoundException("IllegalAccess of class " + className, iae);
                } catch (UnsatisfiedLinkError ule) {
                    // Drop references so the previous loader can be collected, then retry
                    jni_instance = null;
                    cls = null;
                    loader = null;

                    // At most 10 attempts, each after a GC and a 10 ms pause; if all fail,
                    // ClassNotFoundException is thrown.
                    System.gc();
                
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ie) {}

                    attempts++;
                }
            }

            if (jni_instance != null) {
                return jni_instance;
            } else {
                throw new ClassNotFoundException("UnsatisfiedLinkError for class " + className);
            }
        } else {
            throw new ClassNotFoundException("Class not found " + className);
        }
    }

    /**
     * Five GC rounds with 10 ms pauses, letting loaders of unreferenced instances be collected so
     * their native libraries unload. Callers must drop their instances first.
     */
    public void destroyLibInstances() {
        int attempts = 0;

        while (attempts < 5) {
            System.gc();
            try {
                Thread.sleep(10);
            } catch (InterruptedException ie) {}

            attempts++;
        }
    }
}
