/*
 * Integration tests for the native file-system helper, run through the JNI library manager. Before
 * any test, libUtil.so is registered from java.library.path and a single instance is created;
 * every test shares it through the static field. After the last test, that reference is dropped
 * before the manager destroys its instances. Each test works in a fresh temporary folder and
 * checks the native results against java.io.File.
 */
package com.torvolor.util.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kindle.test.jni.JniLibrariesManager;

public class UtilIT {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static IUtil util;

	@BeforeClass
	public static void createUtil() throws Exception {
		JniLibrariesManager manager = JniLibrariesManager.getInstance();
		manager.addLibInDir("com.torvolor.util.fs.Util", System.getProperty("java.library.path") + "/libUtil.so");
		util = (IUtil) manager.createLibInstance("com.torvolor.util.fs.Util");
	}

	@AfterClass
	public static void dropUtil() {
		// The static reference is cleared first so that it no longer keeps the loaded instance
		// reachable when the manager destroys its instances.
		util = null;
		JniLibrariesManager.getInstance().destroyLibInstances();
	}

	@Test
	public void readOnlyIsSetAndCleared() throws Exception {
		String path = folder.newFile().getPath();
		assertFalse(util.isReadOnly(path));
		assertTrue(util.setReadOnly(path));
		assertTrue(util.isReadOnly(path));
		assertTrue(util.clearReadOnly(path));
		assertFalse(util.isReadOnly(path));
		assertTrue(new File(path).canWrite());

		// For a path that does not exist, all three calls return false instead of throwing.
		String missing = path + ".missing";
		assertFalse(util.setReadOnly(missing));
		assertFalse(util.clearReadOnly(missing));
		assertFalse(util.isReadOnly(missing));
	}

	@Test
	public void openFileReadsWritesAndCreates() throws Exception {
		String path = folder.newFile().getPath();
		// A non-negative result means the open succeeded, and -1 means it failed. Opening the
		// missing file with flags 0 fails, while flags 64 | 1 create it, as the isFile check
		// confirms.
		assertTrue(util.openFile(path, 0) >= 0);
		assertTrue(util.openFile(path, 1) >= 0);

		File created = new File(folder.getRoot(), "created");
		assertEquals(-1, util.openFile(created.getPath(), 0));
		assertTrue(util.openFile(created.getPath(), 64 | 1) >= 0);
		assertTrue(created.isFile());
	}

	@Test
	public void spaceIsInKibibytes() throws Exception {
		File dir = folder.getRoot();
		// Both results are whole KiB from integer division, for example 1,000,000,000 bytes gives
		// 976,562. Free space may differ by up to 64 * 1024 KiB.
		assertEquals(dir.getTotalSpace() / 1024, util.getCapacity(dir.getPath()));
		// other processes may write between the two readings
		assertEquals(dir.getUsableSpace() / 1024, util.getFreeSpace(dir.getPath()), 64 * 1024);
		// A missing directory gives -1 for both the capacity and the free-space query.
		assertEquals(-1, util.getCapacity(dir.getPath() + "/missing"));
		assertEquals(-1, util.getFreeSpace(dir.getPath() + "/missing"));
		// This only checks that the flush returns without throwing.
		util.flushPendingWrites();
	}
}
