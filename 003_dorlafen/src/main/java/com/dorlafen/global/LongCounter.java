package com.dorlafen.global;

/**
 * You need long value without object overhead, as java does not provide such a type,
 * you encapsulate a long value with this class to aovid the creation of new objects.
 */
public class LongCounter {
    /**
     * Plain field with no synchronization or volatile, so an instance must stay on one thread or
     * be guarded by its caller.
     */
    private long value;

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    /**
     * Gets current value and non-atomically set a new value
     * @param newValue the new value
     * @return the old value
     */
    public final long getAndSetValue(long newValue) {
        final long oldValue = value;
        value = newValue;
        return oldValue;
    }

    /**
     * Gets current value and non-atomically add the delta to current.
     *
     * @param delta the amount to add
     * @return the old value
     */
    public final long getAndAddValue(long delta) {
        final long oldValue = this.value;
        this.value += delta;
        return oldValue;
    }

    /**
     * Adds the given delta to the current value.
     * @param  delta the value to add
     * @return the updated value
     */
    public final long addAndGetValue(long delta) {
        // Returns the sum after adding; overflow wraps as with any Java long, e.g. Long.MAX_VALUE
        // plus 1 gives Long.MIN_VALUE.
        return value += delta;
    }
    
    public final void addValue(long delta){
   		this.value += delta;
    }

    /** The current value (as getValue). */
    public final long get() {
        return value;
    }

    /** Adds delta to the current value (as addValue). */
    public final void add(long delta) {
        this.value += delta;
    }

    /**
     * Increments the current value.
     * @return the updated value
     */
    public final long incrementAndGetValue() {
        return ++value;
    }
    
    public final void incrementValue(){
    	++value;
    }
    
    
    /**
     * Returns the value after decrementing, e.g. 5 becomes and returns 4.
     */
    public final long decrementAndGetValue() {
        return --value;
    }
    
    public final void decrementValue(){
    	--value;
    }

    /**
     * Gets the current value and increments it.
     * @return the old value
     */
    public final long getAndIncrementValue() {
        // Post-increment: with value 5 this returns 5 and leaves 6.
        return value++;
    }

    public String toString() {
        return Long.toString(value);
    }
}
