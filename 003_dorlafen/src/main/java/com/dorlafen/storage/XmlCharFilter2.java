package com.dorlafen.storage;

import com.dorlafen.global.SQLState;

import java.sql.SQLException;

/**
 * Character codec that checks for xml illegal characters. 
 *
 */
public final class XmlCharFilter2 implements CharCodec {

	// when set, illegal characters raise an error
	private boolean xqse;

	public XmlCharFilter2(boolean xqse) {
		this.xqse = xqse;
	}

	public int minUnitLength() { return 1; }
	public int maxUnitLength() { return 1; }

	/**
	 * Inplace decode of single bytes. Rejects illegal control characters when xqse is set.
	 */
	public void decode(CharBuffer buffer, int index, int length, int position, int count) throws SQLException {
		int i, j = 0;
		// Stops at whichever runs out first: length input bytes or count output characters.
		// Masking with 0xff makes byte values 0x80 to 0xFF become chars U+0080 to U+00FF instead
		// of negative values.
		for (i = 0; i < length && j < count; i++) {
			// Get char bits
			char c = (char)(0xff & ((int)buffer.bytes[index + i]));
			
			// Test unsigned for TAB, NL and CR 
			if (c < 0x20) {
				switch(c) {
				case '\t':
				case '\n':
				case '\r':
					break;

				default:
					// Without xqse, illegal control characters are copied through unchanged.
					if (xqse) {
						throw SQLState.SQLException("err:XQST0090 Illegal XML character: 0x" + 
								Integer.toHexString(0xff & c), 787202);
					}
					break;
				}
				
			}			
			
			// Copy character
			buffer.chars[position + j++] = c;
		}

		// Input and output counts are equal, since each byte yields exactly one char.
		buffer.in_offset = index;
		buffer.out_offset = position;
		buffer.in_used = i;
		buffer.out_count = j;
	}

	// copies characters up to and including the first '>', stops at an illegal control character
	public void decodeFast(CharBuffer buffer, int index, int length, int position, int count) {
		// Does not set in_offset or out_offset. An illegal control character is neither copied nor
		// counted in in_used, so the next decode starts at it.
		int i, j = 0;
		for (i = 0; i < length && j < count; i++) {

			char ch = (char)(0xff & buffer.bytes[index + i]); 			
			if (ch < 0x20) {
				switch(ch) {
				case '\t':
				case '\n':
				case '\r':
					// just copy
					buffer.chars[position + j++] = ch; 					
					break;

				default:
					buffer.in_used = i;
					buffer.out_count = j;
					return;
				}
			}
			else {
				buffer.chars[position + j++] = ch; 

				if (ch == '>') {
					// The '>' is copied and counted as consumed.
					buffer.in_used = i + 1; // reach end of tag 
					buffer.out_count = j;
					return;
				}
			}
		}

		buffer.in_used = i;
		buffer.out_count = j;
	}
}
