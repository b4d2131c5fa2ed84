/*
 * Encodes Java values into a ByteArrayBuffer as a tag byte followed by a type-specific body, and
 * decodes them from a byte array through a ByteCursor that each read moves forward. writeValue
 * picks an encoding by runtime type and recurses for arrays, lists and maps. A value no branch
 * claims goes to the optional ValueHandler, then to SerializerRegistry for Container objects, and
 * finally to Java serialization under tag 1 with a 4-byte length. readValue switches on the tag
 * and recurses with the same cursor for nested elements. For an unknown tag it steps back and asks
 * the ValueHandler and then SerializerRegistry, failing with SQLException if neither claims the
 * data.
 */
package com.dorlafen.global;

import com.dorlafen.json.AbstractNode;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

public class ValueSerializer {
    /**
     * Uses getDeclaredField, so only fields declared directly on type are found and inherited ones
     * raise NoSuchFieldException; setAccessible is called only when the field is not already
     * accessible, and it may throw SecurityException.
     */
    public static Field getAccessibleField(Class type, String name) throws NoSuchFieldException, SecurityException {
        Field field = type.getDeclaredField(name);
        if (!field.isAccessible())
            field.setAccessible(true);
        return field;
    }

    /**
     * Same as the three-argument writeValue with no ValueHandler, so unclaimed types go straight
     * to SerializerRegistry for Container objects or to Java serialization.
     */
    public static final void writeValue(ByteArrayBuffer byteArrayBuffer, Object obj) throws SQLException {
        ValueSerializer.writeValue(byteArrayBuffer, obj, null);
    }

    /**
     * Appends one encoded value. position records the buffer length on entry, which is where the
     * tag byte lands for the branches that write through the raw array, and every claimed type
     * ends its branch with return.
     */
    public static final void writeValue(ByteArrayBuffer byteArrayBuffer, Object obj, ValueHandler valueHandler) throws SQLException {
        int position = byteArrayBuffer.getLength();
        // Raw bytes get tag 15 and the writeBytes body, which case 15 decodes with readByteArray.
        if (obj instanceof byte[]) {
            byteArrayBuffer.putByte((byte)15);
            ByteArrayBuffer.writeBytes(byteArrayBuffer, (byte[])obj);
            return;
        }
        // Checked before the null test; a ByteArrayBuffer with no bytes is written as the null tag
        // 2, so it reads back as null rather than as an empty array.
        if (obj instanceof ByteArrayBuffer) {
            ByteArrayBuffer source = (ByteArrayBuffer)obj;
            if (source.getLength() == 0)
                byteArrayBuffer.putByte((byte)2);
            else {
                byteArrayBuffer.putByte((byte)15);
                // Copies just the getLength bytes in use from the source's backing array.
                ByteArrayBuffer.writeByteRange(byteArrayBuffer, source.getBuffer(), 0, source.getLength());
            }
            return;
        }
        if (obj == null) {
            byteArrayBuffer.putByte((byte)2);
            return;
        }
        if (obj instanceof String) {
            String s = (String)obj;
            byteArrayBuffer.putByte((byte)51);
            ByteArrayBuffer.writeString(byteArrayBuffer, s);
            return;
        }
        // Each Number subtype is tested in turn; a Number matching none of them, such as
        // BigInteger, leaves this block without returning and reaches the fallback at the end.
        if (obj instanceof Number) {
            if (obj instanceof Integer) {
                // No tag byte is written here first; the reader's cases 44 to 49 step back and
                // read the packed int including its first byte.
                byteArrayBuffer.writePackedInt(((Integer)obj).intValue());
                return;
            } else if (obj instanceof Double) {
                long bits = ValueConverter.toLongBits(((Double)obj).doubleValue());
                // setLength reserves the tag plus 8 bytes at position before getBuffer is read, so
                // the writes go into the array that has that room.
                byteArrayBuffer.setLength(position + 9);
                byte bytes[] = byteArrayBuffer.getBuffer();
                bytes[position++] = 5;
                ByteCodec.writeLongBE(bits, bytes, position, 8);
                return;
            } else if (obj instanceof Long) {
                // Long also goes through the packed writer with no tag byte written here first.
                byteArrayBuffer.writePackedLong(((Long)obj).longValue());
                return;
            } else if (obj instanceof Short) {
                short shortValue = ((Short)obj).shortValue();
                // Tag 9 then the short, high byte first: 0x1234 becomes 09 12 34.
                byteArrayBuffer.setLength(position + 3);
                byte bytes[] = byteArrayBuffer.getBuffer();
                bytes[position++] = 9;
                bytes[position++] = (byte)(shortValue >>> 8);
                bytes[position++] = (byte)shortValue;
                return;
            } else if (obj instanceof Byte) {
                // Tag 10 then the single byte value.
                byteArrayBuffer.setLength(position + 2);
                byte bytes[] = byteArrayBuffer.getBuffer();
                bytes[position++] = 10;
                bytes[position++] = ((Byte)obj).byteValue();
                return;
            } else if (obj instanceof Float) {
                // Tag 12 then the 4 bytes of the float's bit pattern, which case 12 reads back
                // with readFloat.
                int floatBits = Float.floatToIntBits(((Float)obj).floatValue());
                byteArrayBuffer.setLength(position + 5);
                byte bytes[] = byteArrayBuffer.getBuffer();
                bytes[position++] = 12;
                ByteCodec.writeInt(floatBits, bytes, position, 4);
                return;
            } else if (obj instanceof BigDecimal) {
                // The two BigDecimal subclasses are tested before the general case; a plain
                // BigDecimal goes out as tag 27 with its toString text, which case 27 parses back
                // through ValueConverter.toBigDecimal.
                if (obj instanceof ParsedDecimal) {
                    byteArrayBuffer.putByte((byte)53);
                    ByteArrayBuffer.writeString(byteArrayBuffer, obj.toString());
                } else if (obj instanceof ScaledDecimal) {
                    ScaledDecimal scaleddecimal = (ScaledDecimal)obj;
                    byteArrayBuffer.putByte((byte)52);
                    // Value, text and packed precision are written in the order case 52 reads them
                    // back.
                    byteArrayBuffer.writeDouble(scaleddecimal.value);
                    ByteArrayBuffer.writeString(byteArrayBuffer, scaleddecimal.text);
                    byteArrayBuffer.writePackedInt(scaleddecimal.precision);
                } else {
                    byteArrayBuffer.putByte((byte)27);
                    ByteArrayBuffer.writeString(byteArrayBuffer, obj.toString());
                }
                return;
            } else if (obj instanceof LongWrapper) {
                // LongWrapper has its own tag 54 and a fixed 8-byte body instead of the packed
                // form used for Long, so it reads back as a LongWrapper.
                long longValue = ((LongWrapper)obj).getValue();
                byteArrayBuffer.setLength(position + 9);
                byte bytes[] = byteArrayBuffer.getBuffer();
                bytes[position++] = 54;
                ByteCodec.writeLongBE(longValue, bytes, position, 8);
                return;
            }
        } else {
            if (obj instanceof Boolean) {
                // Booleans take a single byte, 19 for true and 20 for false, with no body.
                byteArrayBuffer.setLength(position + 1);
                byteArrayBuffer.getBuffer()[position] = ((Boolean)obj).booleanValue() ? (byte)19 : (byte)20;
                return;
            }
            if (obj instanceof Date) {
                // java.sql.Date, Timestamp and Time all extend java.util.Date, so the specific
                // types are tested first; any other Date, including a plain java.util.Date, takes
                // tag 8 and reads back through the timestamp path.
                byte typeTag = 0;
                if (obj instanceof java.sql.Date)
                    typeTag = 7;
                else if (obj instanceof Timestamp)
                    typeTag = 8;
                else if (obj instanceof Time)
                    typeTag = 13;
                else
                    typeTag = 8;
                if (typeTag > 0) {
                    // Stores the getTime milliseconds in a fixed 8 bytes after the tag.
                    long time = ((Date)obj).getTime();
                    byteArrayBuffer.setLength(position + 9);
                    byte bytes[] = byteArrayBuffer.getBuffer();
                    bytes[position++] = typeTag;
                    ByteCodec.writeLongBE(time, bytes, position, 8);
                    return;
                }
            }
            if (obj instanceof AbstractNode) {
                AbstractNode abstractnode = (AbstractNode)obj;
                // The node supplies its own tag byte and then writes its body through loadRow,
                // with the ValueHandler passed along.
                byteArrayBuffer.putByte(abstractnode.getTypeTag());
                abstractnode.loadRow(byteArrayBuffer, valueHandler);
                return;
            }
            if (obj instanceof TypedBuffer) {
                TypedBuffer typedbuffer = (TypedBuffer)obj;
                // The type is written as a packed int with no tag byte in front, and the data
                // bytes follow raw with no length of their own; the buffer is grown first so
                // arraycopy has room.
                byteArrayBuffer.writePackedInt(typedbuffer.type);
                int start = byteArrayBuffer.getLength();
                byteArrayBuffer.setLength(start + typedbuffer.data.getLength());
                System.arraycopy(typedbuffer.data.getBuffer(), 0, byteArrayBuffer.getBuffer(), start, typedbuffer.data.getLength());
                return;
            }
            // Matched by exact class, not instanceof, so only a true String[] lands here; arrays
            // such as Integer[] fail both this and the Object[] test and reach the fallback. The
            // Class is loaded once and cached in stringArrayClass.
            if (obj.getClass().equals((stringArrayClass == null) ? (stringArrayClass = loadClass("[Ljava.lang.String;")) : stringArrayClass)) {
                String strings[] = (String[])obj;
                // Tag 41, packed count, then each element encoded in full by a recursive call, so
                // null elements become tag 2.
                byteArrayBuffer.putByte((byte)41);
                byteArrayBuffer.writePackedInt(strings.length);
                for ( int i = 0; i < strings.length; i++)
                    ValueSerializer.writeValue(byteArrayBuffer, strings[i], valueHandler);

                return;
            }
            if (obj.getClass().equals((objectArrayClass == null) ? (objectArrayClass = loadClass("[Ljava.lang.Object;")) : objectArrayClass)) {
                Object objects[] = (Object[])obj;
                byteArrayBuffer.putByte((byte)18);
                byteArrayBuffer.writePackedInt(objects.length);
                for ( int i = 0; i < objects.length; i++)
                    ValueSerializer.writeValue(byteArrayBuffer, objects[i], valueHandler);

                return;
            }
            // int[] uses tag 50: a packed count and then each element packed.
            if (obj instanceof int[]) {
                int ints[] = (int[])obj;
                byteArrayBuffer.putByte((byte)50);
                byteArrayBuffer.writePackedInt(ints.length);
                for ( int i = 0; i < ints.length; i++)
                    byteArrayBuffer.writePackedInt(ints[i]);

                return;
            }
            // Floats and doubles are stored as packed bit patterns from floatToIntBits and
            // doubleToLongBits, so negative zero survives the round trip, while any NaN comes back
            // as the canonical NaN.
            if (obj instanceof float[]) {
                float floats[] = (float[])obj;
                byteArrayBuffer.putByte((byte)43);
                byteArrayBuffer.writePackedInt(floats.length);
                for ( int i = 0; i < floats.length; i++)
                    byteArrayBuffer.writePackedInt(Float.floatToIntBits(floats[i]));

                return;
            }
            if (obj instanceof long[]) {
                long longs[] = (long[])obj;
                byteArrayBuffer.putByte((byte)40);
                byteArrayBuffer.writePackedInt(longs.length);
                for ( int i = 0; i < longs.length; i++)
                    byteArrayBuffer.writePackedLong(longs[i]);

                return;
            }
            if (obj instanceof double[]) {
                double doubles[] = (double[])obj;
                byteArrayBuffer.putByte((byte)42);
                byteArrayBuffer.writePackedInt(doubles.length);
                for ( int i = 0; i < doubles.length; i++)
                    byteArrayBuffer.writePackedLong(Double.doubleToLongBits(doubles[i]));

                return;
            }
            if (obj instanceof char[]) {
                char chars[] = (char[])obj;
                byteArrayBuffer.putByte((byte)16);
                byteArrayBuffer.writePackedInt(chars.length);
                // The char area is sized after the count has been written, so offset starts right
                // behind the count; each char takes two bytes, high byte first, so 'A' is stored
                // as 00 41.
                int offset = byteArrayBuffer.getLength();
                byteArrayBuffer.setLength(offset + chars.length * 2);
                byte bytes[] = byteArrayBuffer.getBuffer();
                for ( int i = 0; i < chars.length; i++) {
                    bytes[offset++] = (byte)(chars[i] >>> 8);
                    bytes[offset++] = (byte)chars[i];
                }

                return;
            }
            // Character uses tag 11 and the same two-byte order as char[].
            if (obj instanceof Character) {
                char charValue = ((Character)obj).charValue();
                byteArrayBuffer.setLength(position + 3);
                byte bytes[] = byteArrayBuffer.getBuffer();
                bytes[position++] = 11;
                bytes[position++] = (byte)(charValue >>> 8);
                bytes[position++] = (byte)charValue;
                return;
            }
            // Tag 21, packed size, then each element from get2 encoded recursively; case 21
            // rebuilds them as an ObjectArrayList.
            if (obj instanceof AbstractValueList) {
                AbstractValueList abstractvaluelist = (AbstractValueList)obj;
                byteArrayBuffer.putByte((byte)21);
                byteArrayBuffer.writePackedInt(abstractvaluelist.size());
                for ( int i = 0; i < abstractvaluelist.size(); i++)
                    ValueSerializer.writeValue(byteArrayBuffer, abstractvaluelist.get2(i), valueHandler);

                return;
            }
            if (obj instanceof ObjectMap) {
                ObjectMap objectmap = (ObjectMap)obj;
                // The layout is tag 22, packed size, the isCaseSensitive flag as one byte, then
                // key and value pairs; entries() yields parallel arrays, keys at index 0 and
                // values at index 1.
                byteArrayBuffer.putByte((byte)22);
                byteArrayBuffer.writePackedInt(objectmap.size());
                byteArrayBuffer.putByte(objectmap.isCaseSensitive() ? (byte)1 : 0);
                Object entries[][] = objectmap.entries();
                Object keys[] = entries[0];
                Object values[] = entries[1];
                for ( int i = 0; i < keys.length; i++) {
                    ValueSerializer.writeValue(byteArrayBuffer, keys[i], valueHandler);
                    ValueSerializer.writeValue(byteArrayBuffer, values[i], valueHandler);
                }

                return;
            }
            if (obj instanceof AlterTableSpec) {
                AlterTableSpec altertablespec = (AlterTableSpec)obj;
                // Keys here are ints written packed, each followed by its fully encoded value.
                byteArrayBuffer.putByte((byte)24);
                byteArrayBuffer.writePackedInt(altertablespec.size());
                int keys[] = altertablespec.keys();
                for ( int i = 0; i < keys.length; i++) {
                    byteArrayBuffer.writePackedInt(keys[i]);
                    ValueSerializer.writeValue(byteArrayBuffer, altertablespec.get(keys[i]), valueHandler);
                }

                return;
            }
            if (obj instanceof ArraySlice) {
                ArraySlice arrayslice = (ArraySlice)obj;
                // The reverse of the pair layout used for ObjectMap: each key is a full encoded
                // value and each value a packed int.
                byteArrayBuffer.putByte((byte)25);
                byteArrayBuffer.writePackedInt(arrayslice.size());
                byteArrayBuffer.putByte(arrayslice.isCaseSensitive() ? (byte)1 : 0);
                Object keys[] = arrayslice.keys();
                for ( int i = 0; i < keys.length; i++) {
                    ValueSerializer.writeValue(byteArrayBuffer, keys[i], valueHandler);
                    byteArrayBuffer.writePackedInt(arrayslice.get(keys[i]));
                }

                return;
            }
            if (obj instanceof IntIntMap) {
                IntIntMap intintmap = (IntIntMap)obj;
                // Both keys and values are plain packed ints, with no per-entry tags.
                byteArrayBuffer.putByte((byte)26);
                byteArrayBuffer.writePackedInt(intintmap.size());
                int keys[] = intintmap.keys();
                for ( int i = 0; i < keys.length; i++) {
                    byteArrayBuffer.writePackedInt(keys[i]);
                    byteArrayBuffer.writePackedInt(intintmap.get(keys[i]));
                }

                return;
            }
            if (obj instanceof EntryVisitor) {
                EntryVisitor entryvisitor = (EntryVisitor)obj;
                // Tag 23, packed size, then pairs of an encoded key and an encoded value.
                byteArrayBuffer.putByte((byte)23);
                byteArrayBuffer.writePackedInt(entryvisitor.size());
                Object keys[] = entryvisitor.keys();
                for ( int i = 0; i < keys.length; i++) {
                    ValueSerializer.writeValue(byteArrayBuffer, keys[i], valueHandler);
                    ValueSerializer.writeValue(byteArrayBuffer, entryvisitor.get(keys[i]), valueHandler);
                }

                return;
            }
        }
        // Fall back to Java serialization behind a 4-byte length prefix
        if (((valueHandler == null) || !valueHandler.writeCustom(byteArrayBuffer, null, obj)) && !((obj instanceof Container) && SerializerRegistry.writeTo(byteArrayBuffer, (Container)obj))) {
            byteArrayBuffer.putByte((byte)1);
            // position moves from the tag byte to the length slot, and setLength reserves 4 bytes
            // there for a prefix known only after serialization. Example: entering at length 10,
            // the tag is at 10, the slot covers 11 to 14 and the stream starts at 15; ending at
            // length 115 gives a prefix of 115 - 11 - 4 = 100.
            ++position;
            byteArrayBuffer.setLength(position + 4);
            ObjectOutputStream objectoutputstream = null;
            try {
                // The ObjectOutputStream writes straight onto the buffer, appending after the
                // reserved slot.
                objectoutputstream = new ObjectOutputStream(byteArrayBuffer);
                objectoutputstream.writeObject(obj);
                objectoutputstream.flush();
            }
            catch (IOException e) {
                // A write failure becomes the platform's conversion exception, and errors while
                // closing the stream are ignored.
                throw Platform.newConversionException(obj, "a byte[] object");
            }
            finally {
                try {
                    if (objectoutputstream != null)
                        objectoutputstream.close();
                }
                catch (IOException e) {
                }
            }
            ByteCodec.writeIntBE(byteArrayBuffer.getLength() - position - 4, byteArrayBuffer.getBuffer(), position, 4);
        }
    }

    /**
     * Decodes one value with a new ByteCursor that is not handed back; use the overloads taking a
     * cursor to read several values in sequence.
     */
    public static Object readValue(ByteArrayBuffer byteArrayBuffer) throws SQLException {
        return ValueSerializer.readValue(byteArrayBuffer.getBuffer(), new ByteCursor());
    }

    public static Object readValue(byte bytes[]) throws SQLException {
        return ValueSerializer.readValue(bytes, new ByteCursor());
    }

    public static final Object readValue(ByteArrayBuffer byteArrayBuffer, ValueHandler valueHandler) throws SQLException {
        return ValueSerializer.readValue(byteArrayBuffer.getBuffer(), new ByteCursor(), valueHandler);
    }

    /**
     * Takes the caller's cursor, so after the call it sits past the value and the next value can
     * be read.
     */
    public static final Object readValue(ByteArrayBuffer byteArrayBuffer, ByteCursor cursor, ValueHandler valueHandler) throws SQLException {
        return ValueSerializer.readValue(byteArrayBuffer.getBuffer(), cursor, valueHandler);
    }

    /**
     * Narrows the decoded value with intValue; a null value (tag 2) throws NullPointerException
     * and a non-Number throws ClassCastException.
     */
    public static final int readInt(ByteArrayBuffer byteArrayBuffer, ByteCursor cursor, ValueHandler valueHandler) throws SQLException {
        return ((Number)ValueSerializer.readValue(byteArrayBuffer.getBuffer(), cursor, valueHandler)).intValue();
    }

    public static Object readValue(byte bytes[], ByteCursor cursor) throws SQLException {
        return ValueSerializer.readValue(bytes, cursor, null);
    }

    /**
     * Reads the tag at the cursor and decodes the body behind it, leaving the cursor just past the
     * value; nested elements recurse with the same cursor and handler.
     */
    public static Object readValue(byte bytes[], ByteCursor cursor, ValueHandler valueHandler) throws SQLException {
        switch (bytes[cursor.next()]) {
        case 1:
            // The 4-byte length confines the ObjectInputStream to exactly the bytes writeValue
            // produced, and the cursor is moved past them as the stream is set up.
            int length = ByteArrayBuffer.readFixedInt(bytes, cursor, 4);
            ByteArrayInputStream bytearrayinputstream = null;
            ObjectInputStream objectinputstream = null;
            try {
                bytearrayinputstream = new ByteArrayInputStream(bytes, cursor.advance(length), length);
                objectinputstream = new ObjectInputStream(bytearrayinputstream);
                return objectinputstream.readObject();
            }
            catch (ClassNotFoundException e) {
                // Both a missing class and an I/O error surface as SQLException with the same
                // code, and errors from closing the streams are ignored.
                throw SQLState.SQLException((new StringBuffer()).append("Class not found: ").append(e.toString()).append(" while reading serialized object").toString(), 393216);
            }
            catch (IOException e) {
                throw SQLState.SQLException((new StringBuffer()).append(e.toString()).append(" while reading serialized object").toString(), 393216);
            }
            finally {
                try {
                    if (objectinputstream != null)
                        objectinputstream.close();
                }
                catch (IOException e) {
                }
                try {
                    if (bytearrayinputstream != null)
                        bytearrayinputstream.close();
                }
                catch (IOException e) {
                }
            }

        case 2:
            return null;

        case 4:
            return ValueConverter.integerOf(ByteArrayBuffer.readFixedInt(bytes, cursor, 4));

        case 5:
            return ValueInterner.valueOfDouble(ByteArrayBuffer.readDouble(bytes, cursor));

        case 6:
            return ValueInterner.internLong(ByteArrayBuffer.readFixedLong(bytes, cursor));

        case 7:
            // Tags 7 and 8 go through ValueInterner, while tag 13 always builds a new Time.
            return ValueInterner.internDate(ByteArrayBuffer.readFixedLong(bytes, cursor));

        case 8:
            return ValueInterner.internTimestamp(ByteArrayBuffer.readFixedLong(bytes, cursor));

        case 13:
            return new Time(ByteArrayBuffer.readFixedLong(bytes, cursor));

        case 27:
            return ValueConverter.toBigDecimal(ByteArrayBuffer.readString(bytes, cursor));

        case 51:
            return ByteArrayBuffer.readString(bytes, cursor);

        case 9:
            // Two bytes, high byte first, matching the writer: 09 12 34 yields 0x1234.
            return new Short((short)ByteCodec.readIntBE(bytes, cursor.advance(2), 2));

        case 10:
            return new Byte(bytes[cursor.next()]);

        case 11:
            return new Character((char)ByteCodec.readIntBE(bytes, cursor.advance(2), 2));

        // Tag 3 carries a one-byte body where zero means false and any other value true;
        // writeValue itself writes Booleans as 19 or 20.
        case 3:
            return bytes[cursor.next()] == 0 ? Boolean.FALSE : Boolean.TRUE;

        case 19:
            return Boolean.TRUE;

        case 20:
            return Boolean.FALSE;

        case 15:
            return ByteArrayBuffer.readByteArray(bytes, cursor);

        case 14:
            // A 4-byte length, then that many bytes decoded as UTF-8.
            int stringLength = ByteArrayBuffer.readFixedInt(bytes, cursor, 4);
            return StringUtils.decode(bytes, cursor.advance(stringLength), stringLength, "UTF-8");

        case 12:
            return new Float(ByteCodec.readFloat(bytes, cursor.advance(4)));

        case 16:
            int charCount = ByteArrayBuffer.readPackedInt(bytes, cursor);
            char chars[] = new char[charCount];
            for ( int i = 0; i < charCount; i++)
                chars[i] = (char)ByteCodec.readIntBE(bytes, cursor.advance(2), 2);

            return chars;

        case 18:
            int objectCount = ByteArrayBuffer.readPackedInt(bytes, cursor);
            Object objects[] = new Object[objectCount];
            for ( int i = 0; i < objectCount; i++)
                objects[i] = ValueSerializer.readValue(bytes, cursor, valueHandler);

            return objects;

        case 17:
            // The count takes 3 bytes and each int a fixed 4, unlike the packed layout of tag 50
            // that writeValue uses for int[].
            int intCount = ByteArrayBuffer.readFixedInt(bytes, cursor, 3);
            int ints[] = new int[intCount];
            for ( int i = 0; i < intCount; i++)
                ints[i] = ByteArrayBuffer.readFixedInt(bytes, cursor, 4);

            return ints;

        case 21:
            int listSize = ByteArrayBuffer.readPackedInt(bytes, cursor);
            // The list is presized and then filled with replace in index order.
            ObjectArrayList abstractvaluelist = ObjectArrayList.createWithSize(listSize);
            for ( int i = 0; i < listSize; i++)
                abstractvaluelist.replace(i, ValueSerializer.readValue(bytes, cursor, valueHandler));

            return abstractvaluelist;

        case 22:
            int mapSize = ByteArrayBuffer.readPackedInt(bytes, cursor);
            // The case-sensitivity byte sits between the size and the pairs, in the order
            // writeValue writes them.
            ObjectMap objectmap = new ObjectMap(mapSize, bytes[cursor.next()] != 0);
            for ( int i = 0; i < mapSize; i++)
                objectmap.put(ValueSerializer.readValue(bytes, cursor, valueHandler), ValueSerializer.readValue(bytes, cursor, valueHandler));

            return objectmap;

        case 23:
            int entryCount = ByteArrayBuffer.readPackedInt(bytes, cursor);
            EntryVisitor entryvisitor = new EntryVisitor();
            for ( int i = 0; i < entryCount; i++)
                entryvisitor.put(ValueSerializer.readValue(bytes, cursor, valueHandler), ValueSerializer.readValue(bytes, cursor, valueHandler));

            return entryvisitor;

        case 24:
            int specSize = ByteArrayBuffer.readPackedInt(bytes, cursor);
            AlterTableSpec altertablespec = new AlterTableSpec(specSize);
            for ( int i = 0; i < specSize; i++)
                altertablespec.put(ByteArrayBuffer.readPackedInt(bytes, cursor), ValueSerializer.readValue(bytes, cursor, valueHandler));

            return altertablespec;

        case 25:
            int sliceSize = ByteArrayBuffer.readPackedInt(bytes, cursor);
            // The flag byte comes right after the size here as well, and each pair is an encoded
            // key followed by a packed int.
            ArraySlice arrayslice = new ArraySlice(sliceSize, bytes[cursor.next()] != 0);
            for ( int i = 0; i < sliceSize; i++)
                arrayslice.put(ValueSerializer.readValue(bytes, cursor, valueHandler), ByteArrayBuffer.readPackedInt(bytes, cursor));

            return arrayslice;

        case 26:
            int intMapSize = ByteArrayBuffer.readPackedInt(bytes, cursor);
            IntIntMap intintmap = new IntIntMap(intMapSize);
            for ( int i = 0; i < intMapSize; i++)
                intintmap.put(ByteArrayBuffer.readPackedInt(bytes, cursor), ByteArrayBuffer.readPackedInt(bytes, cursor));

            return intintmap;

        case 40:
            int longCount = ByteArrayBuffer.readPackedInt(bytes, cursor);
            long longs[] = new long[longCount];
            for ( int i = 0; i < longCount; i++)
                longs[i] = ByteArrayBuffer.readPackedLong(bytes, cursor);

            return longs;

        case 42:
            int doubleCount = ByteArrayBuffer.readPackedInt(bytes, cursor);
            double doubles[] = new double[doubleCount];
            for ( int i = 0; i < doubleCount; i++)
                doubles[i] = Double.longBitsToDouble(ByteArrayBuffer.readPackedLong(bytes, cursor));

            return doubles;

        case 43:
            int floatCount = ByteArrayBuffer.readPackedInt(bytes, cursor);
            float floats[] = new float[floatCount];
            for ( int i = 0; i < floatCount; i++)
                floats[i] = Float.intBitsToFloat(ByteArrayBuffer.readPackedInt(bytes, cursor));

            return floats;

        case 41:
            int stringCount = ByteArrayBuffer.readPackedInt(bytes, cursor);
            String strings[] = new String[stringCount];
            for ( int i = 0; i < stringCount; i++)
                strings[i] = (String)ValueSerializer.readValue(bytes, cursor, valueHandler);

            return strings;

        case 50:
            int packedIntCount = ByteArrayBuffer.readPackedInt(bytes, cursor);
            int packedInts[] = new int[packedIntCount];
            for ( int i = 0; i < packedIntCount; i++)
                packedInts[i] = ByteArrayBuffer.readPackedInt(bytes, cursor);

            return packedInts;

        case 44:
        case 45:
        case 46:
        case 47:
        case 48:
        case 49:
            // the tag byte is part of the packed int encoding
            cursor.stepBack();
            return ValueConverter.integerOf(ByteArrayBuffer.readPackedInt(bytes, cursor));

        case 52:
            return new ScaledDecimal(ByteArrayBuffer.readDouble(bytes, cursor), ByteArrayBuffer.readString(bytes, cursor), ByteArrayBuffer.readPackedInt(bytes, cursor));

        case 53:
            return new ParsedDecimal(ByteArrayBuffer.readString(bytes, cursor));

        case 54:
            return new LongWrapper(ByteArrayBuffer.readFixedLong(bytes, cursor));

        default:
            // An unknown tag steps the cursor back so that the custom readers see the tag byte
            // itself.
            cursor.stepBack();
            break;
        }

        // NO_VALUE is the sentinel for unclaimed data: the ValueHandler gets the first try, then
        // SerializerRegistry, and decoding fails only if both return it. A null from either is
        // returned as a real value.
        Object obj = (valueHandler != null) ? valueHandler.readCustom(bytes, cursor) : ByteArrayBuffer.NO_VALUE;
        if (obj == ByteArrayBuffer.NO_VALUE)
            obj = SerializerRegistry.readValue(bytes, cursor);
        if (obj == ByteArrayBuffer.NO_VALUE)
            throw SQLState.SQLException("Unknown data while reading serialized object", 139264);
        else
            return obj;
    }

    /**
     * Turns ClassNotFoundException into the unchecked NoClassDefFoundError, so writeValue needs no
     * extra throws clause.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Caches for the String[] and Object[] classes, filled by writeValue on first use.
     */
    static Class stringArrayClass;
    static Class objectArrayClass;
}
