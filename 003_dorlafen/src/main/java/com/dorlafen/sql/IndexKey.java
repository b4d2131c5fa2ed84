package com.dorlafen.sql;

/**
 * Key of an index by name, number and direction. Equality uses all three fields, but the hash uses
 * only number and direction.
 */
public class IndexKey {
    /**
     * Return a {@code true} if the direction is a <em>zero</em> value
     *
     * @return {@code true} if direction is a <em>zero</em> value
     */
    public boolean isZeroDirection() {
      return direction == 0;
    }

    /**
     * Return a {@code true} if the direction is <em>descending</em>
     *
     * @return {@code true} if the direction is <em>descending</em>
     */
    public boolean isNegative() {
      return direction < 0;
    }

    /**
     * Construct an index key with a zero direction for the supplied index
     * name and number
     *
     * @param indexName the name of the index
     * @param indexNumber the index number
     * @return the constructed index key
     */
    public static IndexKey ofPositive(String indexName, int indexNumber) {
      // The direction is 0, so isZeroDirection is true and isNegative is false for keys built
      // here.
      return new IndexKey(indexName, indexNumber, 0);
    }

    /**
     * Construct a negative index key for the supplied index name and number;
     * the index number is negated
     *
     * @param indexName the name of the index
     * @param indexNumber the index number
     * @return the constructed index key
     */
    public static IndexKey ofNegative(String indexName, int indexNumber) {
      // Both number and direction come out negative: ofNegative("x", 3) gives number -3 and
      // direction -1.
      return new IndexKey(indexName, -indexNumber, -1);
    }

    /**
     * Construct an index key using the supplied parameters
     *
     * @param name the name of the index
     * @param index the index number
     * @param dir the index direction
     */
    public IndexKey(String name, int index, int dir) {
      indexName = name;
      indexNumber = index;
      direction = dir;
    }

    /**
     * Return the index key as a valid hash code
     *
     * @return the key hash code
     */
    public int hashCode() {
      // Example: number 3 with direction 0 hashes to 3000, and ofNegative with 3 hashes to -3001.
      // Keys that differ only by name share a hash, which equals still separates.
      return indexNumber * 1000 + direction;
    }

    /**
     * Compare the specific object with this object
     *
     * @param value a non null value to compare this object with
     * @return {@code true} if the value is equivalent to this value; {@code
     *   false} if the value is not of the same instance or there is a mismatch
     */
    public boolean equals(Object value) {
      if (value instanceof IndexKey) {
        IndexKey key = (IndexKey) value;
        // indexName must be non-null on this key, or equals throws NullPointerException.
        return indexName.equals(key.indexName) && indexNumber == key.indexNumber && direction == key.direction;
      }
      return false;
    }

    /** The base name for the index. */
    String indexName;

    /** The position number of the index. */
    int indexNumber;

    /** The direction of the index; can be Zero, Positive or Negative. */
    int direction;

    Object indexType;
  
}
