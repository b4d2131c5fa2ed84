/*
 * Releases its SharedResource once and then drops it; finalization releases with status -1, and
 * later calls do nothing because the handle is null.
 */
package com.dorlafen.sql;

abstract class ResourceHolder {
	protected transient SharedResource handle = null;

	protected void finalize() {
		this.releaseHandle(-1);
	}

	protected void releaseHandle(int status) {
		if (this.handle != null) {
			this.handle.release(status);
			this.handle = null;
		}

	}
}
