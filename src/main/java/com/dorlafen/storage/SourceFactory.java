package com.dorlafen.storage;

/**
 * The CharCodec that decodes a document's bytes in a charset; strict makes it reject the chars
 * XML does not allow.
 */
public final class SourceFactory {

	private SourceFactory() {
	}

	public static CharCodec createDecoder(boolean strict, String charsetName) {
		String name = charsetName == null ? "UTF-8" : charsetName.toUpperCase();
		if (name.equals("US-ASCII") || name.equals("ASCII"))
			return new XmlCharFilter(strict);
		if (name.equals("ISO-8859-1") || name.equals("LATIN1"))
			return new XmlCharFilter2(strict);
		if (name.equals("UTF-16BE"))
			return new XmlCharDecoder(strict);
		return new EncodedCharDecoder(strict, charsetName == null ? "UTF-8" : charsetName);
	}
}
