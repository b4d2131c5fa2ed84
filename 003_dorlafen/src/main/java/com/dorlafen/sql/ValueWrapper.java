package com.dorlafen.sql;

import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.Copyable;

/**
 * Pairs a raw value with its wrapped form. Equality and the limit check come from the subclass's
 * getComparable and getLength.
 */
abstract class ValueWrapper {
	public final Object rawValue ;
	
	public final Object wrappedValue;

	public ValueWrapper(final Object rawValue, final Object value) {
		this.rawValue = rawValue;
		this.wrappedValue = value;
	}

	public abstract Object getComparable() ;
	 
	public abstract long getLength() ;

	 public boolean isWithinLimit() {
		return ValueUtils.isWithin(getLength()) ;
	 }
	
	/**
	 * Copy an object from the <code>source</code> object. 
	 * A <code>Copyable</code> object is cloned, object and byte arrays
	 * are copied, any other object is returned as is.
	 * 
	 * @see com.dorlafen.global.Copyable
	 * @param source 
	 * @return the newly copied object.
	 */
	public static Object copyValue( Object source ) {
		return source instanceof Copyable
			   ? ((Copyable) source).clone()
			   : source instanceof Object[]
				 ? ArrayUtils.copyOf( (Object[])source )
				 : source instanceof byte[]
			       ? ArrayUtils.copyOf( (byte[]) source )
			       : source ;
	}

	public boolean equals(Object obj) {
		// A plain object is compared as is against this wrapper's comparable, so a wrapper can
		// equal an unwrapped value.
		Object comparable = obj instanceof ValueWrapper
							? ((ValueWrapper)obj).getComparable()
							: obj;
		return ValueUtils.equalValues( getComparable(), comparable);
	}
	
}
