package com.dorlafen.storage;

import java.sql.SQLException;

/**
 * Decodes the bytes of a CharBuffer into its chars for one charset. A call reads from
 * bytes[index..index+length) and writes to chars[position..position+count); it records where it
 * started (in_offset, out_offset) and how much it used and produced (in_used, out_count).
 */
public interface CharCodec {

    /** The fewest bytes one char takes. */
    int minUnitLength();

    /** The most bytes one char takes. */
    int maxUnitLength();

    /** Decodes as much as fits, checking the chars. */
    void decode(CharBuffer buffer, int index, int length, int position, int count) throws SQLException;

    /** Decodes up to and including the first '>' (a tag), stopping early at an illegal char. */
    void decodeFast(CharBuffer buffer, int index, int length, int position, int count);
}
