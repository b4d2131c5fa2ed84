package com.dorlafen.sql.dbf;

import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

/**
 * Order of character keys in the DBF index files. The NTX files take the collation named by the
 * collationSequence property (Collation.forName); the MDX files pass the table's collation code.
 * Only the machine order is known to this program: keys compare byte by byte, unsigned, and an
 * equal prefix puts the shorter key first. National sort tables are not part of it, so a file
 * built under one of them is read in machine order.
 */
final class Collation {

    /** The machine order: unsigned byte values. */
    static final short MACHINE = 0;

    private Collation() {
    }

    /**
     * The collation code of a collationSequence name: no name (or an empty one) and "MACHINE"
     * give the machine order; any other name is refused rather than read in the wrong order.
     */
    static short forName(String name) throws SQLException {
        if (name == null || name.trim().length() == 0 || name.trim().equalsIgnoreCase("MACHINE")) {
            return MACHINE;
        }
        throw SQLState.SQLException("Unsupported collationSequence: " + name, 393216);
    }

    /**
     * Compares a[aOff..aOff+aLen) with b[bOff..bOff+bLen) under the collation: the first byte that
     * differs decides, then the shorter range is the smaller.
     */
    static int compare(int collation, byte[] a, int aOff, int aLen, byte[] b, int bOff, int bLen) {
        return ArrayUtils.compare(a, aOff, aLen, b, bOff, bLen);
    }
}
