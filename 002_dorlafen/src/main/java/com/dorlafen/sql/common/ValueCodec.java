/*
 * Turns single Java values into a compact tagged byte form inside a PacketOutputStream's buffer,
 * and turns that form back into values. writeValue picks an encoding from the value's runtime
 * class. It writes a one-byte tag and a big-endian payload straight into the stream buffer, and
 * falls back to Java serialization for anything it has no branch for. decodeValue switches on the
 * tag and rebuilds the value, recursing for object arrays, while readValue decodes from the start
 * of a stream's buffer. Both sides must agree on the tag numbers and payload layouts declared
 * here. Small helpers for thread hashing, reflective savepoint creation and class loading sit
 * alongside, and writeValue shares a lazily cached Object[] class.
 */
package com.dorlafen.sql.common;

import com.dorlafen.global.PacketOutputStream;
import com.dorlafen.global.PrimitiveBoxer;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

/*
 * Encodes and decodes values as a type tag followed by a
 * representation determined by that tag.
 *
 * The constants in the private section of this class are the
 * tags used in the encoded form.
 */
public class ValueCodec
{
	/**
	 * Alternate names for tags 2, 3 and 0; they share their values with TAG_NULL, TAG_BOOLEAN and
	 * TAG_RESERVED.
	 */
	public static final byte TAG_NULL_ALT = (byte)2;
	public static final byte TAG_BOOLEAN_ALT = (byte)3;
	public static final byte TAG_RESERVED_ALT = 0;
	public static final byte TAG_RESERVED = (byte)0;

	/**
	 * Public tag numbers. writeValue uses these directly for null, int, double, long, short, byte,
	 * char, date and timestamp. Float and time are written with the private tags 23 and 24 instead
	 * of 27 and 9.
	 */
	public static final byte TAG_SERIALIZED_OBJECT = (byte)1;
	public static final byte TAG_NULL = (byte)2;
	public static final byte TAG_BOOLEAN = (byte)3;
	public static final byte TAG_INT = (byte)4;
	public static final byte TAG_DOUBLE = (byte)5;
	public static final byte TAG_LONG = (byte)6;
	public static final byte TAG_DATE = (byte)7;
	public static final byte TAG_TIMESTAMP = (byte)8;
	public static final byte TAG_TIME = (byte)9;
	public static final byte TAG_RESERVED_10 = (byte)10;
	public static final byte TAG_RESERVED_11 = (byte)11;
	public static final byte TAG_RESERVED_12 = (byte)12;
	public static final byte TAG_RESERVED_13 = (byte)13;
	public static final byte TAG_RESERVED_14 = (byte)14;
	public static final byte TAG_RESERVED_15 = (byte)15;
	public static final byte TAG_RESERVED_16 = (byte)16;
	public static final byte TAG_RESERVED_19 = (byte)19;
	public static final byte TAG_SHORT = (byte)20;
	public static final byte TAG_BYTE = (byte)21;
	public static final byte TAG_CHAR = (byte)22;
	public static final byte TAG_FLOAT = (byte)27;
	public static final byte TAG_RESERVED_28 = (byte)28;
	public static final byte TAG_RESERVED_29 = (byte)29;
	public static final byte TAG_RESERVED_30 = (byte)30;
	public static final byte TAG_RESERVED_31 = (byte)31;
	public static final byte TAG_RESERVED_32 = (byte)32;
	public static final byte TAG_RESERVED_33 = (byte)33;

	/**
	 * Private copies of the tag numbers. Values 1 to 8 and 20 to 22 match the public ones, but
	 * float (23) and time (24) differ from TAG_FLOAT and TAG_TIME, and these private values are
	 * the ones written and decoded.
	 */
	private static final byte TAG_SERIALIZED_PRIVATE = (byte)1;
	private static final byte TAG_NULL_PRIVATE = (byte)2;
	private static final byte TAG_BOOLEAN_PRIVATE = (byte)3;
	private static final byte TAG_INT_PRIVATE = (byte)4;
	private static final byte TAG_DOUBLE_PRIVATE = (byte)5;
	private static final byte TAG_LONG_PRIVATE = (byte)6;
	private static final byte TAG_DATE_PRIVATE = (byte)7;
	private static final byte TAG_TIMESTAMP_PRIVATE = (byte)8;

	private static final byte TAG_SHORT_PRIVATE = (byte)20;
	private static final byte TAG_BYTE_PRIVATE = (byte)21;
	private static final byte TAG_CHAR_PRIVATE = (byte)22;
	private static final byte TAG_FLOAT_PRIVATE = (byte)23;
	private static final byte TAG_TIME_PRIVATE = (byte)24;

	private static final byte TAG_STRING = (byte)25;

	/**
	 * Array tags carry a two-byte element count after the tag; object arrays also carry a
	 * four-byte byte length after the count.
	 */
	private static final byte TAG_BYTES = (byte)40;
	private static final byte TAG_CHAR_ARRAY = (byte)41;
	private static final byte TAG_INT_ARRAY = (byte)42;
	private static final byte TAG_OBJECT_ARRAY = (byte)43;

	/**
	 * Booleans need no payload: the tag itself is the value, so each one takes exactly one byte.
	 */
	private static final byte TAG_TRUE = (byte)70;
	private static final byte TAG_FALSE = (byte)71;

	/**
	 * Encodes value at the stream's current position. Each branch reserves room with
	 * ensureCapacity, then reads out.buffer() afterwards so it writes into whatever array that
	 * call leaves in place. Strings and arrays longer than 0x7fff elements, Number and Date
	 * subclasses without their own branch, and any other class skip the special cases and reach
	 * serialization at the end.
	 */
	public static final void writeValue(PacketOutputStream out, Object value)
		throws SQLException
	{
		// Every payload byte below is placed at an index counted from pos.
		int pos = out.position();

		// Null is a single tag byte with no payload.
		if(value == null)
		{
			out.writeByte(TAG_NULL);
			return;
		}
		
		// Exact class match, so only a plain Object[] takes this branch. A String[] or another
		// array subtype fails equals, matches no other branch, and is serialized. The Class is
		// looked up once and cached in objectArrayClass.
		if(value.getClass().equals(
				objectArrayClass == null
					? (objectArrayClass = classForName(
							"[Ljava.lang.Object;"))
					: objectArrayClass
				)
		)
		{
			Object objectArray[] = (Object[])value;
			// The count is stored in two bytes and read back as a signed short, so only counts up
			// to 0x7fff use this form; larger arrays are serialized.
			if(objectArray.length <= 0x7fff)
			{
				out.ensureCapacity(pos + 7);		// room for tag+len+sublen
				byte buf[] = out.buffer();
				// Layout: tag, two-byte count, a four-byte total that is patched in after the
				// elements, then each element in its own tagged form.
				buf[pos++] = TAG_OBJECT_ARRAY;
				buf[pos++] = (byte)(objectArray.length >>> 8);	// len
				buf[pos++] = (byte)objectArray.length;

				// Each element goes through a recursive call, so elements may themselves be arrays
				// or serialized objects.
				for(int i = 0; i < objectArray.length; i++)
				{
					writeValue(out, objectArray[i]);
				}
				// pos now points at the four reserved length bytes. For example, with pos = 3 and
				// a position of 14 after the elements, len = 14 - 3 - 4 = 7.
				int len = out.position() - pos - 4;
				// The nested writes called ensureCapacity, so the buffer reference is taken again
				// before the length is patched.
				buf = out.buffer();
				buf[pos++] = (byte)(len >>> 24);
				buf[pos++] = (byte)(len >>> 16);
				buf[pos++] = (byte)(len >>> 8);
				buf[pos++] = (byte)len;

				return;
			}
		}
		else if(value instanceof byte[])
		{
			byte byteArray[] = (byte[])value;
			if(byteArray.length <= 0x7fff)
			{
				// Layout: tag, two-byte big-endian length, then the raw bytes copied unchanged.
				out.ensureCapacity(pos + 3 + byteArray.length);
				byte buf[] = out.buffer();
				buf[pos++] = TAG_BYTES;
				buf[pos++] = (byte)(byteArray.length >>> 8);	// len
				buf[pos++] = (byte)byteArray.length;
				System.arraycopy(byteArray, 0, buf, pos, byteArray.length);
				return;
			}
		}
		else if(value instanceof String)
		{
			String stringValue = (String)value;

			// length() counts UTF-16 chars, and each char is written as two big-endian bytes, so 3
			// + 2 * len bytes are reserved; for "hi", len = 2 and 7 bytes are reserved.
			int len = stringValue.length();
			if(len <= 0x7fff)
			{
				out.ensureCapacity(pos + 3 + len * 2);
				byte buf[] = out.buffer();
				buf[pos++] = TAG_STRING;
				buf[pos++] = (byte)(len >>> 8);
				buf[pos++] = (byte)len;

				for(int i = 0; i < len; i++)
				{
					final char c = stringValue.charAt(i);

					buf[pos++] = (byte)(c >>> 8);
					buf[pos++] = (byte)c;

				}

				return;
			}
		}
		else if(value instanceof Number)
		{
			// baits holds the 64-bit payload for the double and long branches.
			long baits;

			// Number subtypes are tested one by one; any other Number, such as a BigDecimal,
			// matches none and is serialized.
			if(value instanceof Integer)
			{
				int i = ((Integer)value).intValue();
				out.ensureCapacity(pos + 5);
				byte buf[] = out.buffer();
				buf[pos++] = TAG_INT;
				buf[pos++] = (byte)(i >>> 24);
				buf[pos++] = (byte)(i >>> 16);
				buf[pos++] = (byte)(i >>> 8);
				buf[pos++] = (byte)i;

				return;
			}

			if(value instanceof Double)
			{
				// ValueConverter.toLongBits supplies the 64 bits, written high byte first like
				// every multi-byte field here.
				baits = ValueConverter.toLongBits(((Double)value).doubleValue());
				out.ensureCapacity(pos + 9);
				byte buf[] = out.buffer();
				buf[pos++] = TAG_DOUBLE;
				buf[pos++] = (byte)(baits >>> 56);
				buf[pos++] = (byte)(baits >>> 48);
				buf[pos++] = (byte)(baits >>> 40);
				buf[pos++] = (byte)(baits >>> 32);
				buf[pos++] = (byte)(baits >>> 24);
				buf[pos++] = (byte)(baits >>> 16);
				buf[pos++] = (byte)(baits >>> 8);
				buf[pos++] = (byte)baits;

				return;
			}

			if(value instanceof Long)
			{
				baits = ((Long)value).longValue();
				out.ensureCapacity(pos + 9);
				byte buf[] = out.buffer();
				buf[pos++] = TAG_LONG;
				buf[pos++] = (byte)(baits >>> 56);
				buf[pos++] = (byte)(baits >>> 48);
				buf[pos++] = (byte)(baits >>> 40);
				buf[pos++] = (byte)(baits >>> 32);
				buf[pos++] = (byte)(baits >>> 24);
				buf[pos++] = (byte)(baits >>> 16);
				buf[pos++] = (byte)(baits >>> 8);
				buf[pos++] = (byte)baits;

				return;
			}

			// Tag plus two bytes, high byte first; 300 becomes 0x01 0x2C.
			if(value instanceof Short)
			{
				short i = ((Short)value).shortValue();
				out.ensureCapacity(pos + 3);
				byte buf[] = out.buffer();
				buf[pos++] = TAG_SHORT;
				buf[pos++] = (byte)(i >>> 8);
				buf[pos++] = (byte)i;

				return;
			}

			if(value instanceof Byte)
			{
				byte b = ((Byte)value).byteValue();
				out.ensureCapacity(pos + 2);
				byte buf[] = out.buffer();
				buf[pos++] = TAG_BYTE;
				buf[pos++] = (byte)b;

				return;
			}

			// Float uses the private tag 23 with its IEEE bit pattern from floatToIntBits, as four
			// big-endian bytes.
			if(value instanceof Float)
			{
				int i = Float.floatToIntBits(((Float)value).floatValue());
				out.ensureCapacity(pos + 5);
				byte buf[] = out.buffer();
				buf[pos++] = TAG_FLOAT_PRIVATE;
				buf[pos++] = (byte)(i >>> 24);
				buf[pos++] = (byte)(i >>> 16);
				buf[pos++] = (byte)(i >>> 8);
				buf[pos++] = (byte)i;

				return;
			}
		}
		else if(value instanceof Boolean)
		{
			// Only the tag byte is written; 70 means true and 71 false.
			out.ensureCapacity(pos + 1);
			byte buf[] = out.buffer();
			buf[pos] = (((Boolean)value).booleanValue() ? TAG_TRUE : TAG_FALSE);

			return;
		}
		else if(value instanceof Date)
		{
			// The three java.sql date types are checked separately, and each stores the
			// milliseconds from getTime as eight bytes under its own tag. A plain java.util.Date
			// matches none of them and is serialized.
			if(value instanceof java.sql.Date)
			{
				long baits = ((java.sql.Date)value).getTime();
				out.ensureCapacity(pos + 9);
				byte buf[] = out.buffer();
				buf[pos++] = TAG_DATE;
				buf[pos++] = (byte)(baits >>> 56);
				buf[pos++] = (byte)(baits >>> 48);
				buf[pos++] = (byte)(baits >>> 40);
				buf[pos++] = (byte)(baits >>> 32);
				buf[pos++] = (byte)(baits >>> 24);
				buf[pos++] = (byte)(baits >>> 16);
				buf[pos++] = (byte)(baits >>> 8);
				buf[pos++] = (byte)baits;

				return;
			}

			// Only getTime's milliseconds are written, so any nanoseconds below a millisecond are
			// not carried.
			if(value instanceof Timestamp)
			{
				long baits = ((Timestamp)value).getTime();
				out.ensureCapacity(pos + 9);
				byte buf[] = out.buffer();
				buf[pos++] = TAG_TIMESTAMP;
				buf[pos++] = (byte)(baits >>> 56);
				buf[pos++] = (byte)(baits >>> 48);
				buf[pos++] = (byte)(baits >>> 40);
				buf[pos++] = (byte)(baits >>> 32);
				buf[pos++] = (byte)(baits >>> 24);
				buf[pos++] = (byte)(baits >>> 16);
				buf[pos++] = (byte)(baits >>> 8);
				buf[pos++] = (byte)baits;

				return;
			}

			// Time is written under the private tag 24, the value decodeValue expects for Time.
			if(value instanceof Time)
			{
				long baits = ((Time)value).getTime();
				out.ensureCapacity(pos + 9);
				byte buf[] = out.buffer();
				buf[pos++] = TAG_TIME_PRIVATE;
				buf[pos++] = (byte)(baits >>> 56);
				buf[pos++] = (byte)(baits >>> 48);
				buf[pos++] = (byte)(baits >>> 40);
				buf[pos++] = (byte)(baits >>> 32);
				buf[pos++] = (byte)(baits >>> 24);
				buf[pos++] = (byte)(baits >>> 16);
				buf[pos++] = (byte)(baits >>> 8);
				buf[pos++] = (byte)baits;

				return;
			}
		}
		else if(value instanceof int[])
		{
			int intArray[] = (int[])value;
			if(intArray.length <= 0x7fff)
			{
				// Each int takes four big-endian bytes after the three header bytes, so 3 ints
				// need 15 bytes.
				out.ensureCapacity(pos + 3 + intArray.length * 4);
				byte buf[] = out.buffer();
				buf[pos++] = TAG_INT_ARRAY;
				buf[pos++] = (byte)(intArray.length >>> 8);	// len
				buf[pos++] = (byte)intArray.length;

				for(int i = 0; i < intArray.length; i++)
				{
					buf[pos++] = (byte)(intArray[i] >>> 24);
					buf[pos++] = (byte)(intArray[i] >>> 16);
					buf[pos++] = (byte)(intArray[i] >>> 8);
					buf[pos++] = (byte)intArray[i];
				}

				return;
			}
		}
		else if(value instanceof char[])
		{
			char charArray[] = (char[])value;
			if(charArray.length <= 0x7fff)
			{
				// Chars are written as two bytes each, as for String, but under tag 41 so they
				// decode as char[].
				out.ensureCapacity(pos + 3 + charArray.length * 2);
				byte buf[] = out.buffer();
				buf[pos++] = TAG_CHAR_ARRAY;
				buf[pos++] = (byte)(charArray.length >>> 8);	// len
				buf[pos++] = (byte)charArray.length;

				for(int i = 0; i < charArray.length; i++)
				{
					buf[pos++] = (byte)(charArray[i] >>> 8);
					buf[pos++] = (byte)charArray[i];
				}

				return;
			}
		}
		else if(value instanceof Character)
		{
			// A single char is a tag plus two bytes, high byte first.
			char c = ((Character)value).charValue();
			out.ensureCapacity(pos + 3);
			byte buf[] = out.buffer();
			buf[pos++] = TAG_CHAR;
			buf[pos++] = (byte)(c >>> 8);
			buf[pos++] = (byte)c;

			return;
		}

		// anything else is written with Java serialization
		out.writeByte(TAG_SERIALIZED_PRIVATE);
		// pos now points at the slot for the four-byte length that is patched in after
		// serialization.
		pos++;

		out.ensureCapacity(pos + 4);		// room for the 4-byte length
		ObjectOutputStream oos = null;
		try
		{
			// The ObjectOutputStream writes through out itself. It is closed in finally, and an
			// IOException from close is ignored.
			oos = new ObjectOutputStream(out);
			oos.writeObject(value);
			oos.flush();
		}
		catch (IOException e)
		{
			// A write failure is reported as the SQLException built by
			// SQLState.transferValueException.
			throw SQLState.transferValueException(value,"a byte[] object");
		}
		finally
		{
			try {
				if (oos != null) oos.close();
			} catch (IOException ioe) {}
		}

		// The length is the stream position minus pos and the four length bytes, written
		// big-endian at pos; the decoder's default case reads it from the same place.
		int len = out.position() - pos - 4;
		byte buf[] = out.buffer();
		buf[pos++] = (byte)(len >>> 24);
		buf[pos++] = (byte)(len >>> 16);
		buf[pos++] = (byte)(len >>> 8);
		buf[pos++] = (byte)len;
	}

	/**
	 * Decodes the value whose tag is at offset 0 of the stream's buffer, passing the stream
	 * position as the length.
	 */
	public static Object readValue(PacketOutputStream in)
		throws SQLException
	{
		return decodeValue(in.buffer(), 0, in.position());
	}

	/**
	 * Reads the tag at pos and decodes the payload after it. Tags not listed, including 1, are
	 * taken as a serialized object with a four-byte length. Callers must pass pos at a tag byte.
	 */
	public static Object decodeValue(byte[] buf, int pos, int len)
		throws SQLException
	{
		switch(buf[pos++])
		{
		case TAG_NULL:
			return null;

		case TAG_TRUE:
			return Boolean.TRUE;

		case TAG_FALSE:
			return Boolean.FALSE;

		// Tag 3 carries one payload byte; zero decodes as false and any other value as true.
		case TAG_BOOLEAN_PRIVATE:
			return buf[pos] == 0 ? Boolean.FALSE : Boolean.TRUE;

		case TAG_INT:
			// Big-endian: bytes 0x00 0x00 0x01 0x2C give 300. Each byte is masked with 0xFF so
			// that the sign extension of a negative byte does not leak into the sum.
			return PrimitiveBoxer.boxInteger((buf[pos + 3]  & 0xFF)
							 + ((buf[pos + 2] & 0xFF) << 8)
							 + ((buf[pos + 1] & 0xFF) << 16)
							 + ((buf[pos] & 0xFF) << 24)
			);

		case TAG_DOUBLE:
			// The eight bytes are rebuilt as a long and handed to PrimitiveBoxer.boxDouble.
			// Casting to long before shifting keeps shifts of 32 and more from wrapping, as they
			// would on an int.
			return PrimitiveBoxer.boxDouble( (((long)buf[pos + 7])  & 0xFF)
							  + ((((long)buf[pos + 6])  & 0xFF) << 8)
							  + ((((long)buf[pos + 5])  & 0xFF) << 16)
							  + ((((long)buf[pos + 4])  & 0xFF) << 24)
							  + ((((long)buf[pos + 3])  & 0xFF) << 32)
							  + ((((long)buf[pos + 2])  & 0xFF) << 40)
							  + ((((long)buf[pos + 1])  & 0xFF) << 48)
							  + ((((long)buf[pos])  & 0xFF) << 56));

		case TAG_LONG:
			return PrimitiveBoxer.boxLong((((long)buf[pos + 7])  & 0xFF)
							  + ((((long)buf[pos + 6])  & 0xFF) << 8)
							  + ((((long)buf[pos + 5])  & 0xFF) << 16)
							  + ((((long)buf[pos + 4])  & 0xFF) << 24)
							  + ((((long)buf[pos + 3])  & 0xFF) << 32)
							  + ((((long)buf[pos + 2])  & 0xFF) << 40)
							  + ((((long)buf[pos + 1])  & 0xFF) << 48)
							  + ((((long)buf[pos])  & 0xFF) << 56));

		case TAG_DATE:
			return PrimitiveBoxer.boxDate((((long)buf[pos + 7])  & 0xFF)
							  + ((((long)buf[pos + 6])  & 0xFF) << 8)
							  + ((((long)buf[pos + 5])  & 0xFF) << 16)
							  + ((((long)buf[pos + 4])  & 0xFF) << 24)
							  + ((((long)buf[pos + 3])  & 0xFF) << 32)
							  + ((((long)buf[pos + 2])  & 0xFF) << 40)
							  + ((((long)buf[pos + 1])  & 0xFF) << 48)
							  + ((((long)buf[pos])  & 0xFF) << 56));

		case TAG_TIMESTAMP:
			return PrimitiveBoxer.boxTimestamp((((long)buf[pos + 7])  & 0xFF)
							  + ((((long)buf[pos + 6])  & 0xFF) << 8)
							  + ((((long)buf[pos + 5])  & 0xFF) << 16)
							  + ((((long)buf[pos + 4])  & 0xFF) << 24)
							  + ((((long)buf[pos + 3])  & 0xFF) << 32)
							  + ((((long)buf[pos + 2])  & 0xFF) << 40)
							  + ((((long)buf[pos + 1])  & 0xFF) << 48)
							  + ((((long)buf[pos])  & 0xFF) << 56));

		// A Time is built directly from the eight-byte millisecond value stored under the private
		// tag 24.
		case TAG_TIME_PRIVATE:
			return new Time((((long)buf[pos + 7])  & 0xFF)
							+ ((((long)buf[pos + 6])  & 0xFF) << 8)
							+ ((((long)buf[pos + 5])  & 0xFF) << 16)
							+ ((((long)buf[pos + 4])  & 0xFF) << 24)
							+ ((((long)buf[pos + 3])  & 0xFF) << 32)
							+ ((((long)buf[pos + 2])  & 0xFF) << 40)
							+ ((((long)buf[pos + 1])  & 0xFF) << 48)
							+ ((((long)buf[pos])  & 0xFF) << 56));

		case TAG_STRING:
			// The two-byte count is read as a signed short, matching the writer's 0x7fff limit;
			// 0x00 0x02 gives 2 chars, read from the next four bytes.
			short slen = (short)((((int)buf[pos + 1]) & 0xFF) +
						   (((((int)buf[pos]) & 0xFF)) << 8));

			pos += 2;
			StringBuffer resultABC = new StringBuffer(slen);
			for(int i = 0; i < slen; i++)
			{
				resultABC.append((char)((((int)buf[pos + 1]) & 0xFF) +
						   (((((int)buf[pos]) & 0xFF)) << 8)));
				pos += 2;
			}

			return resultABC.toString();

		case TAG_BYTES:
			// Same two-byte count as strings, followed by that many bytes copied into a new array.
			int blen = (short)((((int)buf[pos + 1]) & 0xFF) +
						   (((((int)buf[pos]) & 0xFF)) << 8));
			pos += 2;

			byte result[] = new byte[blen];

			System.arraycopy(buf, pos,
						result, 0,
						blen);

			return result;

		case TAG_CHAR_ARRAY:
			int char_len = (short)((((int)buf[pos + 1]) & 0xFF) +
						   (((((int)buf[pos]) & 0xFF)) << 8));

			pos += 2;

			char cres[] = new char[char_len];

			for(int i = 0; i < char_len; i++)
			{
				cres[i] = (char)( (((int)buf[pos + 1]) & 0xFF) +
							(((((int)buf[pos]) & 0xFF)) << 8));

				pos += 2;
			}

			return cres;

		case TAG_INT_ARRAY:
			// Count, then four big-endian bytes per int.
			int int_len = (short)( (((int)buf[pos + 1]) & 0xFF << 0) +
						   (((((int)buf[pos]) & 0xFF)) << 8));

			pos += 2;

			int ires[] = new int[int_len];

			for(int i = 0; i < int_len; i++)
			{
				ires[i] =   (((int)buf[pos + 3])  & 0xFF)
						  + ((((int)buf[pos + 2])  & 0xFF) << 8)
						  + ((((int)buf[pos + 1])  & 0xFF) << 16)
						  + ((((int)buf[pos])  & 0xFF) << 24);

				pos += 4;
			}

			return ires;

		case TAG_OBJECT_ARRAY:
			// Layout: two-byte count, four-byte total length, then the elements back to back.
			int olen = (short)((((int)buf[pos + 1]) & 0xFF) +
						   (((((int)buf[pos]) & 0xFF)) << 8));

			pos += 2;
			// stlen holds the size of the current element, tag included, so pos can step to the
			// next element.
			int stlen = 0;
			final Object[] ores = new Object[olen];

			// skip the 4-byte total length
			pos += 4;
			// Each element's size is worked out from its tag before decoding, since decodeValue
			// returns only the value and not how many bytes it used.
			for(int i = 0; i < olen; i++)
			{
				// size of the encoded element, tag included
				switch(buf[pos])
				{
				case TAG_NULL:
				case TAG_TRUE:
				case TAG_FALSE:
					stlen = 1;
					break;
				case TAG_BOOLEAN:
				case TAG_BYTE:
					stlen = 2;
					break;
				case TAG_SHORT:
				case TAG_CHAR:
					stlen = 3;
					break;
				case TAG_INT:
				case TAG_FLOAT_PRIVATE:
					stlen = 5;
					break;
				case TAG_LONG:
				case TAG_DOUBLE:
				case TAG_TIMESTAMP:
				case TAG_DATE:
				case TAG_TIME_PRIVATE:
					stlen = 9;
					break;
				case TAG_CHAR_ARRAY:
				case TAG_STRING:
					// Strings and char arrays take count times two bytes plus the three header
					// bytes; "ab" is 2 * 2 + 3 = 7.
					stlen = ( (((int)buf[pos + 2]) & 0xFF) +
						   (((((int)buf[pos + 1]) & 0xFF)) << 8) );
					stlen*=2;
					stlen+=3;
					break;
				case TAG_BYTES:
					// Byte arrays take their count plus the three header bytes.
					stlen = ( (((int)buf[pos + 2]) & 0xFF) +
						   (((((int)buf[pos + 1]) & 0xFF)) << 8) );

					stlen += 3;
					break;
				case TAG_INT_ARRAY:
					// Int arrays take count times four plus three; 3 ints take 15.
					stlen = ( (((int)buf[pos + 2]) & 0xFF) +
						   (((((int)buf[pos + 1]) & 0xFF)) << 8) );
					stlen*=4;
					stlen+=3;
					break;
				case TAG_OBJECT_ARRAY:
					// For a nested object array, its four-byte total sits at offsets 3 to 6 after
					// the tag and count, and the seven header bytes are added; 7 bytes of elements
					// give 14.
					stlen =((((int)buf[pos + 6]) & 0xFF) +
							(((((int)buf[pos + 5]) & 0xFF)) << 8) +
							(((((int)buf[pos + 4]) & 0xFF)) << 16) +
							(((((int)buf[pos + 3]) & 0xFF)) << 24)
					);

					stlen+=7;
					break;

				default:

					// Anything else is taken as serialized: the length at offsets 1 to 4, plus the
					// tag and those four bytes.
					stlen =(((((int)buf[pos + 4]) & 0xFF)) +
							(((((int)buf[pos + 3]) & 0xFF)) << 8) +
							(((((int)buf[pos + 2]) & 0xFF)) << 16) +
							(((((int)buf[pos + 1]) & 0xFF)) << 24)
					);
					stlen+=5;
					break;
				}

				// The recursive call decodes the element starting from its tag at pos.
				ores[i] = decodeValue(buf, pos, stlen);

				pos += stlen;
				len -= stlen;
			}

			return ores;

		case TAG_CHAR:

			// Two bytes, high byte first, give the char.
			char c = (char)(	(buf[pos + 1] & 0xFF) + ((buf[pos] & 0xFF) << 8) );
			return new Character(c);

		case TAG_BYTE:
			byte b = buf[pos];

			return new Byte(b);

		case TAG_SHORT:
			return new Short(
					(short)( (buf[pos + 1] & 0xFF) + ((buf[pos] & 0xFF) << 8) )
			);

		case TAG_FLOAT_PRIVATE:
			// The four bytes form the IEEE bit pattern given to intBitsToFloat.
			return new Float(Float.intBitsToFloat(
							(buf[pos + 3] & 0xFF) + ((buf[pos + 2] & 0xFF) << 8) +
							((buf[pos + 1] & 0xFF) << 16) + ((buf[pos] & 0xFF) << 24) ));

		default:
			// serialized object preceded by its 4-byte length
			int  objLen= ((buf[pos + 3] & 0xFF) + ((buf[pos + 2] & 0xFF) << 8) +
							((buf[pos + 1] & 0xFF) << 16) + ((buf[pos] & 0xFF) << 24));

			// pos now points at the first serialized byte, and exactly objLen bytes are exposed to
			// the ObjectInputStream.
			pos += 4;

			ByteArrayInputStream bais = null;
			ObjectInputStream ois = null;

			try
			{
				// wrap source as a readable stream
				bais = new ByteArrayInputStream( buf, pos, objLen );
				ois = new ObjectInputStream( bais );

				return ois.readObject();
			}
			catch ( ClassNotFoundException e )
			{
				// A missing class and a read error both become SQLExceptions with code 393216 and
				// a message naming the serialized-object read.
				throw SQLState.SQLException ("Class not found: " + e.toString() + " while reading serialized object", 393216);
			}
			catch ( IOException e )
			{
				throw SQLState.SQLException (e.toString() + " while reading serialized object", 393216);
			}
			finally
			{
				// clean up temporary resources
				try {
					if ( ois != null ) ois.close();
				} catch ( IOException ioe ) {}
				try {
					if ( bais != null ) bais.close();
				} catch ( IOException ioe ) {}
			}
		}
	}

	// non-negative hash code of the current thread
	public static int currentThreadHash()
	{
		// Negative hash codes are negated, so -42 becomes 42.
		int hc = Thread.currentThread().hashCode();
		return (hc < 0) ? (-hc) : hc;
	}

	public static Savepoint createSavepoint(int savepoint_id, String savepoint_name)
		throws SQLException
	{
		try

		{
			// The savepoint class is loaded by name and built through the first constructor that
			// getConstructors returns, with the id boxed as an Integer and the name passed as
			// given.
			return (Savepoint)Class.forName("com.dorlafen.sql.common.DorlafenSavepoint").getConstructors()[0].
				newInstance( new Object [] { new Integer(savepoint_id), savepoint_name });
		}
		catch (InvocationTargetException ite)
		{
			// An exception thrown inside the constructor is unwrapped. An SQLException is rethrown
			// as it is; anything else is wrapped with code 393216.
			Throwable te = (ite).getTargetException();
			if (te instanceof SQLException)
			{
				throw (SQLException) te;
			} else {
				throw SQLState.SQLException(null, te, 393216);
			}
		}
		catch (Exception e)
		{
			// Other reflection failures, such as a missing class or a rejected argument list,
			// become an SQLException carrying the exception's text.
			throw (SQLState.SQLException (e.toString(), 393216));
		}
	}
	
	//  Run a forName() on a class name, turning the checked
	//  exception into an error.
	static Class classForName( String name )
	{
		try {
			// NoClassDefFoundError is unchecked, so callers such as writeValue's Object[] check
			// need no throws clause for it.
			return Class.forName( name );
		}
		catch( ClassNotFoundException cnfe ) { throw new NoClassDefFoundError( cnfe.getMessage() ); }
	}

	/**
	 * Cached Class for Object[], filled in by writeValue on its first non-null value.
	 */
	static Class objectArrayClass;
}
