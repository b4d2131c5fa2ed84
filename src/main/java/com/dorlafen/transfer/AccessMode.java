package com.dorlafen.transfer;

/**
 * The access modes tables and files are opened with: 0 to 3 read and write (3 is the "rw" a
 * table is upgraded to), any other (e.g. 6, the shared read of metadata) only reads. A table
 * opened writable takes the locks a writer needs.
 */
public final class AccessMode {

	private AccessMode() {
	}

	/** True for the modes that write: 0 to 3. */
	public static boolean isWritable(int mode) {
		return mode >= 0 && mode <= 3;
	}

	/** A table opened in this mode locks its rows against other writers (a writing mode). */
	public static boolean requiresLock(int mode) {
		return isWritable(mode);
	}

	/** An index file used in this mode must be locked (a writing mode). */
	public static boolean needsLock(int mode) {
		return isWritable(mode);
	}
}
