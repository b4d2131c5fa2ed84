package com.dorlafen.storage;

import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringUtils;

import java.sql.SQLException;

/**
 * Character codec that decodes bytes in a named encoding and
 * checks for characters illegal in XML.
 *
 */
public final class EncodedCharDecoder implements CharCodec {

	// when set, illegal characters raise an error
	private boolean xqse;
	private String encoding;

	public EncodedCharDecoder(boolean xqse, String encoding) {
		super();

		this.xqse = xqse;
		this.encoding = encoding;
	}

	public int minUnitLength() { return 1; }
	/**
	 * Two bytes at most per char, matching the input limit applied in decode.
	 */
	public int maxUnitLength() { return 2; }

	/**
	 * Inplace decode. Checks the decoded characters.
	 */
	public void decode(CharBuffer buffer, int index, int length, int position, int count) throws SQLException {
		int decoded_length;

		// Limit the input to two bytes per requested character.
		if (length >> 1 > count) {
			// For example, length 100 with count 20 gives 50 > 20, so only 40 bytes are decoded.
			length = count << 1;
		}

		// Decode to string
		String decoded = StringUtils.decodeString(buffer.bytes, index, length, encoding);

		// Redirect length to String length
		decoded_length = decoded.length();
		// A lone trailing '?' after a last byte with the high bit set is taken as the replacement
		// for a cut-off multi-byte sequence.
		if (decoded_length > 1 && decoded.charAt(decoded_length - 1) == '?' && decoded.charAt(decoded_length - 2) != '?') {
			// Possible incomplete character at end. We ignore it
			if ((buffer.bytes[index + length - 1] & 0x80) != 0) {
				// remove the character
				--decoded_length;
				// Only one input byte is given back, so that byte is decoded again on the next
				// call.
				--length;
			}
		}

		// Copy characters from String
		decoded.getChars(0, decoded_length, buffer.chars, position);

		// Offsets and counts are set before checking. When an illegal character throws, the buffer
		// already describes the whole decoded span.
		buffer.in_offset = index;
		buffer.out_offset = position;
		buffer.in_used = length;
		buffer.out_count = decoded_length;

		// Check characters
		for (int i = 0; i < decoded_length; i++) {

			char ch = buffer.chars[position + i];
			if (ch < ' ') {
				switch(ch) {
				case '\t':
				case '\n':
				case '\r':
					break;

				default:
					if (xqse) {
						throw SQLState.SQLException("err:XQST0090 Illegal XML character: 0x" + 
								Integer.toHexString(ch), 787202);
					}
					break;
				}
			}
			else if (xqse && ch > '\ud7ff' && (ch < '\ue000' || ch > '\ufffd') && !inPair(buffer.chars, position, position + decoded_length, position + i)) {
				// With xqse, this rejects U+FFFE, U+FFFF and surrogate code units that are no half
				// of a pair (a pair is one character U+10000 to U+10FFFF, which XML allows).
				throw SQLState.SQLException("err:XQST0090 Illegal XML character: 0x" + 
						Integer.toHexString(ch), 787202);
			}
		}
	}

	/**
	 * Whether chars[at] is half of a surrogate pair; a high half at the end or a low half at the
	 * start of the span counts as a pair cut between two decode calls.
	 */
	private static boolean inPair(char[] chars, int start, int end, int at) {
		char ch = chars[at];
		if (Character.isHighSurrogate(ch))
			return at + 1 >= end || Character.isLowSurrogate(chars[at + 1]);
		return Character.isLowSurrogate(ch) && (at == start || Character.isHighSurrogate(chars[at - 1]));
	}

	/**
	 * Decode only. Does NOT check the decoded characters. 
	 */
	public void decodeFast(CharBuffer buffer, int index, int length, int position, int count) {
		// Same length limit and trailing-byte handling as decode, but in_offset and out_offset are
		// left unchanged.
		int decoded_length;

		// Limit the input to two bytes per requested character.
		if (length >> 1 > count) {
			length = count << 1;
		}

		// Decode to string
		String decoded = StringUtils.decodeString(buffer.bytes, index, length, encoding);

		// Redirect length to String length
		decoded_length = decoded.length();
		if (decoded_length > 1 && decoded.charAt(decoded_length - 1) == '?' && decoded.charAt(decoded_length - 2) != '?') {
			// Possible incomplete character at end. We ignore it
			if ((buffer.bytes[index + length - 1] & 0x80) != 0) {
				// remove the character
				--decoded_length;
				--length;
			}
		}

		// Copy characters from String
		decoded.getChars(0, decoded_length, buffer.chars, position);

		buffer.in_used = length;
		buffer.out_count = decoded_length;
	}
}
