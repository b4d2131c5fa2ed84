/*
 * Random access over a large object: reads and writes go through the inherited stream at a
 * position kept here. The control object first checks that the end of each access lies within
 * range.
 */
package com.dorlafen.storage;

import java.sql.SQLException;

class LobAccessor
extends RandomAccessBase {
    private ParamSpec lob;
    /**
     * Stays -1 until setPosition is called. read advances only by the bytes actually returned,
     * while write advances by the full length.
     */
    private long position = -1L;

    protected LobAccessor(PagedStorage proxy, ParamSpec lobCtl) throws SQLException {
        super(proxy);
        this.lob = lobCtl;
    }

    @Override
    protected long getLength() throws SQLException {
        return this.lob.length();
    }

    @Override
    protected void truncate(long newLength) throws SQLException {
        this.lob.checkWritable();
        this.stream.truncate(newLength);
    }

    public void setPosition(long pos) throws SQLException {
        this.position = pos;
    }

    public int read(byte[] buf, int offset, int len) throws SQLException {
        this.lob.checkRange(this.position + (long)len);
        this.stream.setPosition(this.position);
        int ret = this.stream.read(buf, offset, len);
        if (ret > 0) {
            this.position += (long)ret;
        }
        return ret;
    }

    public void write(byte[] buf, int offset, int len) throws SQLException {
        this.lob.checkRange(this.position + (long)len);
        this.stream.setPosition(this.position);
        this.stream.write(buf, offset, len);
        this.position += (long)len;
    }
}
