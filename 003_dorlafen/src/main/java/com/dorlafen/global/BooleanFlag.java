package com.dorlafen.global;

/**
 * Encapsulated boolean value to make it mutable. 
 */
public class BooleanFlag {
	/**
	 * Holder so a callee can change a flag its caller sees; it has no synchronization.
	 */
	private boolean flag;

	public boolean getFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	/** getFlag/setFlag under the names the table code uses. */
	public boolean get() {
		return flag;
	}

	public void set(boolean flag) {
		this.flag = flag;
	}

    /**
     * Gets current value and non-atomically set a new value
     * @param newValue the new value
     * @return the old value
     */
    public final boolean getAndSetFlag(boolean newValue) {
        final boolean oldValue = flag;
        flag = newValue;
        return oldValue;
    }
}
