package com.dorlafen.storage;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * OutputStream backed by a store.
 *
 */
class StoreOutputStream extends OutputStream {
	
	// ---------------------------- internal data -------------------------
	
	/* Store to write to. */
	private AbstractStream store;
	
	/* The current position in the Store to write at. */
	protected int position;

    /* Single-byte buffer used by write(int) */ 
	protected byte[] buffer = new byte[1];	  
	
	// ---------------------------- constructor ---------------------------

	protected StoreOutputStream(AbstractStream lob) throws SQLException {			
		// reset the content
		lob.truncate(0);
		// The constructor has already truncated the store to 0, so existing content is discarded
		// and writing starts at position 0.
		this.store = lob;
	}	
	
	// -------------------------- OutputStream implementation -------------------
	
	public void write(int b) throws IOException {
        buffer[0] = (byte) b;	        
        try {
            
            store.writeAt(position, buffer, 0, 1);
        } catch (SQLException ex) {
        	// Only the message of the SQLException is kept. The position does not advance on
        	// failure, so a retry writes at the same place.
        	throw new IOException(ex.getMessage());
        }
        position += 1;
	}
	
    public void write(byte[] b, int off, int len) throws IOException {
        // The checks follow the OutputStream.write contract. (off + len) < 0 catches int overflow.
        if (b == null) {
            throw new NullPointerException();
        } else if ((off < 0) || (off > b.length) || (len < 0) ||
                   ((off + len) > b.length) || ((off + len) < 0)) {
            throw new IndexOutOfBoundsException();
        }
        
        // A zero-length write does not touch the store.
        if (len == 0) {
            return;
        }
  
        try {
            store.writeAt(position, b, off, len);
        } catch (SQLException ex) {
        	throw new IOException(ex.getMessage());
        }
        
        position += len;
    }
}
