/*
 * Defines classes from bytes read straight out of the jar where the context class loader finds
 * them, so each loader instance gets its own Class object for a name. findClass builds the
 * resource path, loadClassData scans the jar for that entry, and the bytes are defined under a
 * CodeSource built from the jar URL, then cached for this loader.
 */
package kindle.test.jni;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.security.CodeSource;
import java.security.SecureClassLoader;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * A very basic class loader used by the JNI library manager. It reads class bytes
 * directly from the jar file that contains them, so each loader instance defines
 * its own copy of the class.
 */
public class JniClassLoader extends SecureClassLoader {

    /**
     * Holds one class's bytes, the signer certificates of its jar entry, and the jar file URL used
     * as the code source location.
     */
    public class ClassData {

        protected byte[] data;
        protected Certificate[] certs;
        protected URL codebase;

        public ClassData(byte[] data, Certificate[] certs, URL codebase) {
            this.data = data;
            this.certs = certs;
            this.codebase = codebase;
        }

        public byte[] getData() { return data; }
        public Certificate[] getCerts() { return certs; }
        public URL getCodeBase() { return codebase; }
    }

    /**
     * Per-loader cache; defineClass rejects a second definition of a name in the same loader, so
     * repeated findClass calls return the cached class.
     */
    private Map<String, Class<?>> classes = new HashMap<String, Class<?>>();

    public JniClassLoader() {
        super(JniClassLoader.class.getClassLoader());
    }
    
    public String toString() {
        return JniClassLoader.class.getName();
    }

    public Class<?> findClass(String name) throws ClassNotFoundException {
        Class<?> cls = null;

        if (classes.containsKey(name)) {
            return classes.get(name);
        }

        // Example: kindle.test.jni.JniLibrary becomes kindle/test/jni/JniLibrary.class where the
        // separator is '/'.
        String path = name.replace('.', File.separatorChar) + ".class";
        ClassData cd = null;

        try {
            cd = loadClassData(path);
        } catch (IOException e) {
            throw new ClassNotFoundException("Class not found at path: " + name, e);
        }

        URL codebase = cd.getCodeBase();
        // The signers come from JniClassLoader's own class, not from the certificates read from
        // the entry.
        CodeSource cs = new CodeSource(codebase, (Certificate[]) JniClassLoader.class.getSigners());

        cls = defineClass(name, cd.getData(), 0, cd.getData().length, cs);
        resolveClass(cls);

        classes.put(name, cls);

        return cls;
    }

    private ClassData loadClassData(String path) throws IOException {
        byte[] classBytes = null;
        Certificate[] certs = new Certificate[] {};
        URL codebase = null;

        URL classURL = Thread.currentThread().getContextClassLoader().getResource(path);
        if (classURL == null) {
            throw new IOException("Failed to load " + path + " class: no such resource");
        }

        // Precondition: the class must be inside a jar, or this cast throws ClassCastException.
        JarURLConnection jarConnection = (JarURLConnection)classURL.openConnection();
        codebase = jarConnection.getJarFileURL();

        // The jar is reopened and read entry by entry until the name matches.
        JarInputStream jar = new JarInputStream(codebase.openConnection().getInputStream());
        JarEntry je = null;
        while ((je = jar.getNextJarEntry()) != null) {
            if (path.equals(je.getName())) {

                BufferedInputStream bis = new BufferedInputStream(jar);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                int b;
                // A JarInputStream reports end of stream at the end of the current entry, so this
                // copies exactly that entry's bytes.
                while ((b = bis.read()) != -1) {
                    bos.write(b);
                }

                // Certificates are only available after the entry is fully read; null means
                // unsigned and becomes an empty array.
                certs = je.getCertificates();
                if (certs == null) {
                    certs = new Certificate[0];
                }

                classBytes = bos.toByteArray();
                jar.closeEntry();
                break;
            } else {
                jar.closeEntry();
            }
        }
        jar.close();

        if (classBytes == null) {
            throw new IOException("Failed to load " + path + " class: " + classURL);
        }

        return new ClassData(classBytes, certs, codebase);
    }

    /**
     * Overrides java.lang.Object.finalize and does nothing.
     */
    public void finalize() {}
}
