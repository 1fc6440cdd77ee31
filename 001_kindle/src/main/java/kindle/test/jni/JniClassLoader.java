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
 * Defines each requested class itself from its jar. Every other class resolves through the parent,
 * so shared singletons stay shared.
 */
public class JniClassLoader extends SecureClassLoader {

	private Map<String, Class<?>> classes = new HashMap<String, Class<?>>();
	
	/**
	 * This class encapsulates relevant class data needed for creating
	 * the Class object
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
		
		public byte[] getData() {
			return this.data;
		}
		
		public Certificate[] getCerts() {
			return this.certs;
		}
		
		public URL getCodeBase() {
			return this.codebase;
		}
		
	}
	
	/**
	 * Constructor. Uses the class loader of this class as parent.
	 */
	public JniClassLoader() {
		super(JniClassLoader.class.getClassLoader());
	}

 public String toString() { return JniClassLoader.class.getName(); }
	
  /*
   * Loads the named class from its jar and caches the defined class
   */
	public Class<?> findClass(String name) 
		throws ClassNotFoundException 
	{	
		// Returning the cached class avoids defining a name twice in one loader, which would throw
		// LinkageError.
		if ( classes.containsKey(name) ) {
			return classes.get(name);
		}
		else {		
			String path = name.replace('.', File.separatorChar) + ".class";
			//try to load the class.
      ClassData classData = null;
			try {
				classData = loadClassData(path);
			}
			catch ( IOException ioe ) {
      	throw new ClassNotFoundException("Class not found at path: " + name, ioe);
      }
      CodeSource cs = new CodeSource(classData.getCodeBase(), (Certificate[]) JniClassLoader.class.getSigners());
			Class<?> c = defineClass(name, classData.getData(), 0, classData.getData().length, cs);

	    resolveClass(c);
	    	    
	    classes.put(name, c);
	    
	    return c;
  	}	

	}
	
	/**
	 * load the byte[] content of a class file
	 * @param name path to the class file
	 * @return byte[] content of the class file
	 * @throws IOException
	 */
	private ClassData loadClassData(String name)
		throws IOException {
	   byte[] classBytes = null;
	   Certificate[] certs = new Certificate[0];
	   URL codebase = null;
	   
	   // The resource must resolve to a jar: URL. The whole jar is then read from the start to
	   // find the entry.
	   URL url = Thread.currentThread().getContextClassLoader().getResource(name);
	   if (url == null) {
	   	throw new IOException("Failed to load " + name + " class: no such resource");
	   }
	   JarURLConnection jarConn = (JarURLConnection)url.openConnection();
	   codebase = jarConn.getJarFileURL();
	   JarInputStream jis = new JarInputStream(codebase.openConnection().getInputStream());
	   JarEntry je = null;
	   while ((je = jis.getNextJarEntry()) != null) {
	   	if (name.equals(je.getName())) {
	   		BufferedInputStream jarBuf = new BufferedInputStream(jis);
      	ByteArrayOutputStream jarOut = new ByteArrayOutputStream();
				int b;
		    while((b=jarBuf.read())!=-1){
		    	jarOut.write(b);
		    }

		    // A jar entry's certificates are only available once its bytes have been read to the
		    // end.
		    certs = je.getCertificates();
		    if (certs == null) {
		    	certs = new Certificate[0];
		    }
		    
		    classBytes = jarOut.toByteArray();
		    
		    jis.closeEntry();
		    
		    // found it, just break
		   	break;
	   	}
		   jis.closeEntry();
		}
	   jis.close();
	   
	   // if we can't find it, just throw.
	   if (classBytes == null) {
	   	throw new IOException("Failed to load " + name + " class: " + url);
	   }
	   
	   return new ClassData(classBytes, certs, codebase);
	}
	
	public void finalize() {
        // not calling super.finalize()
    }

}
