package com.dorlafen.storage;

import com.dorlafen.global.SQLState;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

/**
 * Fixed-length records appended in order and read back by position, as the bulk index builds
 * queue the entries of one tree level for the level above. The first memoryRecords records stay
 * in memory; later ones go to a temporary file that close() deletes.
 */
public class SpillBuffer {

    private final int recordLength;

    private final int memoryRecords;

    private byte[] memory;

    private int count;

    private File spillFile;

    private RandomAccessFile spill;

    /**
     * session is the connection the build runs for; the temporary file goes to the JVM's
     * temporary directory.
     */
    public SpillBuffer(int recordLength, Session session, int memoryRecords) {
        this.recordLength = recordLength;
        this.memoryRecords = memoryRecords < 1 ? 1 : memoryRecords;
        this.memory = new byte[recordLength * Math.min(this.memoryRecords, 16)];
    }

    /**
     * As the 7.1.252 index nodes create it: expectedRecords, the size of the sorted input the
     * level entries come from, bounds the memory taken at the start.
     */
    public SpillBuffer(int recordLength, long expectedRecords, int memoryRecords) {
        this(recordLength, (Session) null, memoryRecords);
        if (expectedRecords >= 1 && expectedRecords < Math.min(this.memoryRecords, 16)) {
            this.memory = new byte[recordLength * (int) expectedRecords];
        }
    }

    /** Appends the first recordLength bytes of record. */
    public void append(byte[] record) throws SQLException {
        if (count < memoryRecords) {
            int end = (count + 1) * recordLength;
            if (end > memory.length) {
                byte[] grown = new byte[Math.min(Math.max(end, memory.length * 2), memoryRecords * recordLength)];
                System.arraycopy(memory, 0, grown, 0, count * recordLength);
                memory = grown;
            }
            System.arraycopy(record, 0, memory, count * recordLength, recordLength);
        } else {
            try {
                if (spill == null) {
                    spillFile = File.createTempFile("spill", ".tmp");
                    spillFile.deleteOnExit();
                    spill = new RandomAccessFile(spillFile, "rw");
                }
                spill.seek((long) (count - memoryRecords) * recordLength);
                spill.write(record, 0, recordLength);
            } catch (IOException e) {
                throw SQLState.SQLException("Failed to write temporary file " + spillFile, e, 393216);
            }
        }
        count++;
    }

    public void add(byte[] record) throws SQLException {
        append(record);
    }

    /** Copies record index (0 is the first appended) into the first recordLength bytes of record. */
    public void get(int index, byte[] record) throws SQLException {
        if (index < 0 || index >= count) {
            throw SQLState.SQLException("Record " + index + " is out of range 0 to " + (count - 1) + ".", 139264);
        }
        if (index < memoryRecords) {
            System.arraycopy(memory, index * recordLength, record, 0, recordLength);
            return;
        }
        try {
            spill.seek((long) (index - memoryRecords) * recordLength);
            spill.readFully(record, 0, recordLength);
        } catch (IOException e) {
            throw SQLState.SQLException("Failed to read temporary file " + spillFile, e, 393216);
        }
    }

    public int size() {
        return count;
    }

    public void release() throws SQLException {
        close();
    }

    /** Drops every record and deletes the temporary file. */
    public void close() throws SQLException {
        count = 0;
        memory = new byte[0];
        if (spill != null) {
            try {
                spill.close();
            } catch (IOException e) {
                throw SQLState.SQLException("Failed to close temporary file " + spillFile, e, 393216);
            } finally {
                spill = null;
                spillFile.delete();
            }
        }
    }
}
