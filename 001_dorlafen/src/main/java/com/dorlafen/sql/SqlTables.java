/*
 * Holds static short lookup tables, decoded once at class load by ByteCodec and shared within the
 * package.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ByteCodec;

class SqlTables {

    // Lookup tables decoded from embedded data
    protected static final short[] firstTable = ByteCodec.decode("")[0];
    protected static final short[] secondTable = ByteCodec.decode("")[0];
    /**
     * Keeps the whole decoded group, unlike the two fields above, which keep only its first array.
     */
    protected static final short[][] tableGroups = ByteCodec.decode("");
}
