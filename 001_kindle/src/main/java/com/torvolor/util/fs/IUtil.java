/*
 * Declares path-based file operations: toggling and testing read-only state, opening with integer
 * flags, free-space and capacity queries, and flushing pending writes.
 */
package com.torvolor.util.fs;

public interface IUtil
{
	public boolean setReadOnly(String path);
	public boolean clearReadOnly(String path);
	public boolean isReadOnly(String path);
	public int openFile( String pathName, int flags );
	public int getFreeSpace( String path );
	public int getCapacity( String path );	
	public void flushPendingWrites();
}
