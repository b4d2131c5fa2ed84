/*
 * Encodes values into fixed slots of a caller's byte array and decodes them back, keeping larger
 * values in memory or in a LobStore. With dedupe set, every write stores a 4-byte index: a
 * positive counter key into objectIndex while that map holds fewer than threshold entries,
 * otherwise whatever the LobStore writes, which readers negate before asking the store. Without
 * dedupe the first byte is a tag: 0 is null, 1 to 19 is the length of bytes stored inline after
 * it, 20 is followed by a 4-byte objectIndex key, and negative tags go to the LobStore. The same
 * instance must do the reading, since objectIndex keys exist only in its memory.
 */
package com.dorlafen.aggregate;

import com.dorlafen.global.AlterTableSpec;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteArrayBuffer;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.Sentinels;
import com.dorlafen.storage.LobStore;
import com.dorlafen.storage.Session;

import java.sql.SQLException;

class ValueCodec
{
    /**
     * Chooses the slot layout for the whole instance; only the constructor sets it, and every read
     * and write branches on it first.
     */
    boolean dedupe;
    /**
     * threshold caps how many entries objectIndex may hold before writes go to the LobStore;
     * counter is the last key handed out, so keys start at 1 and stay positive, which lets dedupe
     * reads treat zero or below as LobStore references.
     */
    private transient int threshold, counter = 0;
    private transient AlterTableSpec objectIndex = new AlterTableSpec();
    private transient LobStore fallbackCodec;
    /**
     * Shared space where compareValues decodes LobStore values; it is used only while synchronized
     * on it.
     */
    private transient ByteArrayBuffer scratchBuffer;

    /**
     * Closes the LobStore when the instance is collected without release having been called.
     */
    protected void finalize()
    {
        release();
    }

    /**
     * Drops the in-memory values and closes the store; the null checks make a second call do
     * nothing more.
     */
    public void release()
    {
        if (objectIndex != null) objectIndex = null;
        if (fallbackCodec != null) {
            fallbackCodec.close();
            fallbackCodec = null;
        }
    }

    /**
     * Each instance opens its own LobStore and takes its size limit from the session.
     */
    public ValueCodec(boolean dedupe, Session session)
    {
        this.dedupe = dedupe;
        fallbackCodec = new LobStore(null,session, true, null);
        threshold = session.threshold;
        scratchBuffer = new ByteArrayBuffer();
    }

    public void writeObject(Object obj, byte[] dest, int pos) throws SQLException
    {
        if (this.dedupe) {
            // Below the threshold the object stays in memory and only its key is written, as 4
            // bytes at pos.
            if (objectIndex.size() < threshold) {
                synchronized (this) {
                    counter++;
                    objectIndex.put(counter,obj);
                    ByteCodec.writeInt(counter,dest,pos,4);
                }
            } else fallbackCodec.appendPrefixedObject(obj,dest,pos);
        } else if (obj == null)
            dest[pos] = 0;
        else if ((obj instanceof byte[]) && ((byte[])obj).length < 20) {
            // Byte arrays under 20 bytes go inline after a length tag, so the slot spans up to 20
            // bytes; an empty array writes tag 0, which readValue returns as null.
            byte[] bytes = (byte[])obj;
            dest[pos] = (byte)bytes.length;
            ArrayUtils.copy(bytes,0,dest,pos+1,bytes.length);
        } else if (objectIndex.size() < threshold) {
            synchronized (this) {
                counter++;
                objectIndex.put(counter,obj);
                // Tag 20 plus the 4-byte key fills pos to pos+4.
                dest[pos] = 20;
                ByteCodec.writeInt(counter,dest,pos+1,4);
            }
        } else fallbackCodec.writeIndexedObject(obj,dest,pos);
    }

    public Object readValue(byte[] src, int pos) throws SQLException
    {
        if (this.dedupe) {
            // Keys above zero come from objectIndex; zero or below is negated into a LobStore
            // reference.
            int index = ByteCodec.readInt(src,pos,4);
            if (index > 0) return objectIndex.getEntry(index);
            else return fallbackCodec.readObject(-index);
        } else if ((src[pos] > 0) && (src[pos] < 20))
            return ArrayUtils.subArray(src,pos+1,src[pos]);
        else if (src[pos] == 0)
            return null;
        else if (src[pos] == 20)
            return objectIndex.getEntry(ByteCodec.readInt(src,pos+1,4));
        else if (src[pos] < 0)
            return fallbackCodec.readIndexedObject(src,pos);
        else if (src[pos] > 0)
            return ArrayUtils.subArray(src,pos+1,src[pos]);
        else
        	return null;
    }

    /**
     * Decodes like readValue, but looks up entries with getItem and uses the store's
     * readAndCacheObject and readIndexedObjectAndCache; every tag outside 0 to 20 goes to the
     * store.
     */
    public Object readObject(byte[] src, int pos) throws SQLException
    {
        if (this.dedupe) {
            int index = ByteCodec.readInt(src,pos,4);
            if (index > 0) return objectIndex.getItem(index);
            else return fallbackCodec.readAndCacheObject(-index);
        } else if ((src[pos] > 0) && (src[pos] < 20))
            return ArrayUtils.subArray(src,pos+1,src[pos]);
        else if (src[pos] == 0)
            return null;
        else if (src[pos] == 20)
            return objectIndex.getItem(ByteCodec.readInt(src,pos+1,4));
        else
            return fallbackCodec.readIndexedObjectAndCache(src,pos);
    }

    /**
     * Mirrors writeObject for byte arrays with the same tags; a null array writes tag 0 and an
     * empty one is also written as tag 0.
     */
    public void writeBytes(byte[] src, byte[] dest, int pos) throws SQLException
    {
        if (this.dedupe) {
            if (objectIndex.size() < threshold) {
                synchronized (this) {
                    counter++;
                    objectIndex.put(counter,src);
                    ByteCodec.writeInt(counter,dest,pos,4);
                }
            } else fallbackCodec.appendBytesWithHeader(src,dest,pos);
        } else if (src == null)
            dest[pos] = 0;
        else if (src.length < 20) {
            dest[pos] = (byte)src.length;
            System.arraycopy(src,0,dest,pos+1,src.length);
        } else if (objectIndex.size() < threshold) {
            synchronized (this) {
                counter++;
                objectIndex.put(counter,src);
                dest[pos] = 20;
                ByteCodec.writeInt(counter,dest,pos+1,4);
            }
        } else fallbackCodec.writeIndexedBytes(src,dest,pos);
    }

    /**
     * Tag 0 yields Sentinels.EMPTY_BYTES rather than null, so null and empty arrays both read back
     * as that value.
     */
    public byte[] readBytes(byte[] src, int pos) throws SQLException
    {
        if (this.dedupe) {
            int index = ByteCodec.readInt(src,pos,4);
            if (index > 0) return (byte[])objectIndex.getItem(index);
            else return fallbackCodec.readByteArray(-index);
        } else if ((src[pos] > 0) && (src[pos] < 20))
            return ArrayUtils.subArray(src,pos+1,src[pos]);
        else if (src[pos] == 0)
            return Sentinels.EMPTY_BYTES;
        else if (src[pos] == 20)
            return (byte[])objectIndex.getItem(ByteCodec.readInt(src,pos+1,4));
        else
            return fallbackCodec.readIndexedBytes(src,pos);
    }

    public int readBytesInto(byte[] src, int pos, byte[] dest, int dstPos, int maxLen)
        throws SQLException
    {
        if (this.dedupe) {
            int index = ByteCodec.readInt(src,pos,4);
            if (index > 0) {
                byte[] bytes = (byte[])objectIndex.getItem(index);
                // A maxLen of zero or less, or beyond the length, copies the whole value; the full
                // length is returned anyway, so with a 30-byte value and maxLen 10, 10 bytes are
                // copied and 30 is returned.
                if ((maxLen <= 0) || (maxLen > bytes.length)) maxLen = bytes.length;
                System.arraycopy(bytes,0,dest,dstPos,maxLen);
                return bytes.length;
            } else return fallbackCodec.readBytesInto(-index,dest,dstPos,maxLen);
        } else if ((src[pos] >= 0) && (src[pos] < 20)) {
            // Inline values are copied whole whatever maxLen is; tag 0 copies nothing and returns
            // 0.
            if (src[pos] != 0)
                System.arraycopy(src,pos+1,dest,dstPos,src[pos]);
            return src[pos];
        } else if (src[pos] == 20) {
            byte[] bytes = (byte[])objectIndex.getItem(
                ByteCodec.readInt(src,pos+1,4));
            if ((maxLen <= 0) || (maxLen > bytes.length))
                maxLen = bytes.length;
            System.arraycopy(bytes,0,dest,dstPos,maxLen);
            return bytes.length;
        } else return fallbackCodec.readIndexedBytesInto(src,pos,dest,dstPos,maxLen);
    }

    public int compareValues(byte[] src1, int pos1, byte[] src2, int pos2)
        throws SQLException
    {
        if (this.dedupe) {
            // Both sides are decoded to whole arrays and compared as byte sequences.
            byte[] bytes1 = readBytes(src1,pos1);
            byte[] bytes2 = readBytes(src2,pos2);
            return ArrayUtils.compare(bytes1,0,bytes1.length,bytes2,0,bytes2.length);
        } else
            synchronized (scratchBuffer) {
                int size1;
                byte[] bytes1;
                // Inline values are compared in place: the tag is taken as the length and pos1
                // moves past it, so a null slot compares as empty.
                if ((src1[pos1] >= 0) && (src1[pos1] < 20)) {
                    bytes1 = src1;
                    size1 = src1[pos1++];
                } else if (src1[pos1] == 20) {
                    bytes1 = (byte[])objectIndex.getItem(ByteCodec.readInt(src1,pos1+1,4));
                    size1 = bytes1.length;
                    pos1 = 0;
                } else {
                    // The first LobStore value is decoded at the start of scratchBuffer.
                    size1 = fallbackCodec.readIndexedBytesToBuffer(src1,pos1,scratchBuffer,0);
                    bytes1 = scratchBuffer.toByteArray();
                    pos1 = 0;
                }
                int size2;
                byte[] bytes2;
                if ((src2[pos2] >= 0) && (src2[pos2] < 20)) {
                    bytes2 = src2;
                    size2 = src2[pos2++];
                } else if (src2[pos2] == 20) {
                    bytes2 = (byte[])objectIndex.getItem(ByteCodec.readInt(src2,pos2+1,4));
                    size2 = bytes2.length;
                    pos2 = 0;
                } else {
                    // The second value is decoded after the first one's size1 bytes so both share
                    // the buffer; in the new snapshot its bytes start at size1.
                    size2 = fallbackCodec.readIndexedBytesToBuffer(src2,pos2,scratchBuffer,size1);
                    bytes2 = scratchBuffer.toByteArray();
                    pos2 = size1;
                }
                return ArrayUtils.compare(bytes1,pos1,size1,bytes2,pos2,size2);
            }
    }
}
