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
 * The JniLibrariesManager
 *
 * This class manages the loading of JNI shared libraries and instantiation
 * of the respective objects.
 * This class is designed as a singleton
 */
public class JniLibrariesManager {

	/**
	 * Static and loaded by the parent loader, so JNI classes defined in each JniClassLoader read
	 * this same map in their static initializers.
	 */
	private static Map<String, String> jnis = 
		new HashMap<String, String>();
		
	private static JniLibrariesManager singletonObj = 
		new JniLibrariesManager();
	
  /**
  * private constructor for singleton objects
  *
  */		
	private JniLibrariesManager() {
	}
	
  /**
  * gets an instance of a singleton object
  * @return JniLibrariesManager instance.
  *
  */		
	public static JniLibrariesManager getInstance() {
		return singletonObj;
	}
	
  /**
  * returns the path of the library stored in the map
  * @param key String contains the fully qualified class name
  * @return String string containing the name or path to the library
  *
  */		
	public String getLibLocation(String key) {
		// Null tells the JNI class's static initializer to load nothing.
		if ( jnis.containsKey(key) ) {
			return jnis.get(key);
		}
		else {
			return null;
		}
	}
	
  /**
  * Adds a library to the map considered to be in java.library.path
  * @param key String contains the fully qualified class name
  * @param short_lib_name String the short name without lib prefix or .so
  *
  */		
	public void addLibInSystem(String key, String short_lib_name) {
		// Values ending in .so go to System.load, anything else to System.loadLibrary.
		jnis.put(key, short_lib_name);
	}
	
  /**
  * Adds a library to the map considered a standalone lib
  * @param key String contains the fully qualified class name
  * @param full_path_to_lib String the full path and extension
  *
  */		
	public void addLibInDir(String key, String full_path_to_lib) {
		jnis.put(key, full_path_to_lib);
	}
	
  /**
  * Adds a library to the map in a jar, copies it to user spcecified cache dir
  * @param key String contains the fully qualified class name
  * @param path_to_lib_in_jar String the full path w.r.t. jar's root
  * @param cache_dir String dir w/ trailing slash to which lib is saved
  *
  */		
	public void addLibInJar(String key, String path_to_lib_in_jar, String cache_dir) {
		URL url = Thread.currentThread().getContextClassLoader().getResource(path_to_lib_in_jar);
		if (url == null) {
			return;
		}
		// A missing entry or any IO failure leaves the map unchanged.
		try {
			
			JarURLConnection jarConn = (JarURLConnection)url.openConnection();
		   	URL jarURL = jarConn.getJarFileURL();
		   	JarInputStream jis = new JarInputStream(jarURL.openConnection().getInputStream());
		   	JarEntry je = null;
		   	while ((je = jis.getNextJarEntry()) != null) {
			   	if (path_to_lib_in_jar.equals(je.getName())) {
			   		
			   		// build the lib name
			   		String lib_name = new File(path_to_lib_in_jar).getName();
			   			
			   		// cache_dir is concatenated as is, e.g. "cache/" with "native/libfoo.so" gives
			   		// "cache/libfoo.so".
			   		File f = new File(cache_dir + lib_name);
			   		
			   		// create and populate the file only if it needs to - modt. times.
			   		if ( (!f.exists()) || (f.lastModified() != je.getTime()) ) {

				   		BufferedInputStream jarBuf = new BufferedInputStream(jis);
				   		FileOutputStream fStream = new FileOutputStream(f);
						int b;
				    
				    	while((b=jarBuf.read())!=-1){
				    		fStream.write(b);
				    	}
				    	fStream.close();
				    	// Stamping the entry's time makes later calls skip the copy while the jar
				    	// entry is unchanged.
				    	f.setLastModified(je.getTime());
				    }
				    
				    // The cached path is registered whether or not the file was rewritten.
				    jis.closeEntry();
				    
				    // save details of the lib file
				    jnis.put(key, cache_dir + lib_name);
				    jis.close();
					
					return;
			    }
				jis.closeEntry();
			}
			jis.close();
		}
		catch(FileNotFoundException fnfe) {}
		catch(IOException ioe) {}
	}	
	
  /**
  * creates an instance of the JNI class in a fresh class loader,
  * retrying after a GC when the library fails to link.
  * @param class_name String name of the JNI object to be instantiated
  * @return Object representative of class_name
  *
  */		
	public Object createLibInstance(String class_name) 
			throws ClassNotFoundException{
		
		// first check if we have the name
		if ( jnis.containsKey(class_name) ) {

			// try 10 times with sleep after setting all nulls
			JniClassLoader cl = null;
			Class<?> cls = null;
			Object lib = null;
			int i = 0;
			while (i < 10) {
				
				// A fresh loader each try: a native library binds to one loader at a time, so a
				// link failure can mean an earlier loader still holds it.
				cl = new JniClassLoader();
				// findClass is called directly, skipping parent delegation, so the class is
				// defined anew in this loader.
				cls = cl.findClass(class_name);
			  try {
			    // The static initializer, and with it the library load, runs here. Its
			    // UnsatisfiedLinkError arrives unwrapped.
			    lib = cls.newInstance();
			   }
			  catch (InstantiationException inst) {
			    throw new ClassNotFoundException("Instantiation of class failed " + class_name, inst);
			  }
			  catch (IllegalAccessException iae) {
			    throw new ClassNotFoundException("IllegalAccess of class " + class_name, iae);
			  }
			  catch(UnsatisfiedLinkError ule){
			  	// Dropping every reference before collecting lets the old loader and its library
			  	// be unloaded before the next try.
			  	lib = null;
			  	cls = null;
			  	cl = null;
			    System.gc();
			    try {
			      Thread.sleep(10L);
			    }
			    catch(InterruptedException ie) {}
			  	i++;
			  	continue;
			  }
			  break;
			}
			
			// in the end after 10 times we have a null, clearly it didn't work
			if ( lib == null ) {
				throw new ClassNotFoundException("UnsatisfiedLinkError for class " + class_name);
			}
			
			return lib;			
		}
		else {
			throw new ClassNotFoundException("Class not found " + class_name);
		}
	} // end createLibInstance
	
  /**
  * destroy all library instances and sweep up with 5 GC operations
  *
  */	
	public void destroyLibInstances() {
		
		// This only requests collection. Instances must already be unreferenced for their loaders
		// and libraries to go.
		for (int i = 0; i < 5; i++) {
			System.gc();
	    	try {
	    		Thread.sleep(10L);
	    	}
	    	catch(InterruptedException ie) {}
		}
		
	}
}
