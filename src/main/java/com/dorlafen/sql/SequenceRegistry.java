package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.AlterTableSpec;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.SQLState;
import com.dorlafen.storage.LobResource;
import com.dorlafen.transfer.DatabaseFile;
import com.dorlafen.transfer.FileFactory;
import com.dorlafen.transfer.PageContext;

import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;

/**
 * Sequences: CREATE, ALTER and DROP SEQUENCE, and the values NEXTVAL hands out. Each sequence is
 * a file name.SEQ in the folder of its catalog (the folder of the database file when the catalog
 * is a file), holding one header:
 * <pre>
 *  0  4  magic "SEQ2"           28  8  maximum value
 *  4  8  start value            36  2  cache size (values taken from the file at a time)
 * 12  8  next value to give     38  1  flags: 1 cycle, 2 no value left
 * 20  8  minimum value          39  8  increment
 *                               47  4  SQL type of the values
 * </pre>
 * Integers are little-endian. The loaded states are kept in this JVM by the sequence's key
 * (its path and the connection's lock type, see SequenceValue); while CREATE, ALTER or DROP works
 * on a sequence, its key holds a busy marker instead, and the state is loaded again afterwards.
 */
public class SequenceRegistry {

    private static final String SUFFIX = "SEQ";

    private static final int MAGIC = 0x32514553;

    static final int HEADER_LENGTH = 51;

    private static final int CYCLE = 1;

    private static final int EXHAUSTED = 2;

    /** SequenceState or BUSY, by key. */
    private static final HashMap states = new HashMap();

    private static final Object BUSY = new Object();

    private SequenceRegistry() {
    }

    /** The file of a sequence; it may not exist. */
    protected static DatabaseFile getSequence(BaseConnection conn, QualifiedName name)
            throws SQLException {
        String catalog = name.getCatalog() != null ? name.getCatalog() : conn.getCatalog();
        DatabaseFile folder = conn.getCatalogFolder(catalog, name.getSchema());
        if (folder.isFile())
            folder = folder.getParent();
        return BaseConnection.findFileByName(folder, name.getName(), new String[] { SUFFIX });
    }

    private static String keyOf(BaseConnection conn, DatabaseFile file) throws SQLException {
        return AbstractTable.buildKeyPrefix(file, conn.getConnectionId());
    }

    /**
     * The state of the sequence a NEXTVAL or CURRVAL reads, loaded from its file on first use.
     * While the sequence is busy with CREATE, ALTER or DROP, this waits in 5 ms steps.
     */
    protected static SequenceState getState(SequenceValue value) throws SQLException {
        while (true) {
            synchronized (states) {
                Object state = states.get(value.sequenceKey);
                if (state == null) {
                    Header header = readHeader(value.sequence, "get current sequence ");
                    SequenceState loaded = new SequenceState();
                    loaded.sqlType = header.dataType;
                    states.put(value.sequenceKey, loaded);
                    return loaded;
                }
                if (state instanceof SequenceState)
                    return (SequenceState) state;
            }
            pause();
        }
    }

    /**
     * Takes the next cache-size values from the sequence file into state.values and moves the
     * file's next value past them, under a lock on the header, so that connections of other
     * programs get other values. At the end of the range a CYCLE sequence starts again at its
     * minimum (maximum when descending); another one fails once no value is left.
     */
    protected static void allocateValues(SequenceValue value, SequenceState state)
            throws SQLException {
        DatabaseFile file = value.sequence;
        checkFile(file, "get sequence ", 212992);
        PageContext page = FileFactory.open(file, 1, 0, file.getOptions());
        try {
            LobResource lock = page.lock(state, 0, HEADER_LENGTH, false, 0);
            try {
                Header header = Header.read(page, file);
                state.sqlType = header.dataType;
                if ((header.flags & EXHAUSTED) != 0)
                    throw exhausted(file);
                long next = header.next;
                boolean past = next < header.minValue || next > header.maxValue;
                int taken = 0;
                while (taken < header.cache) {
                    if (past) {
                        if ((header.flags & CYCLE) == 0)
                            break;
                        next = header.increment > 0 ? header.minValue : header.maxValue;
                    }
                    state.values.add(toNumber(next, header.dataType));
                    taken++;
                    long after = next + header.increment;
                    // an overflow of the long range ends the range as well
                    past = (header.increment > 0 ? after < next : after > next)
                            || after < header.minValue || after > header.maxValue;
                    next = after;
                }
                if (taken == 0)
                    throw exhausted(file);
                if (past && (header.flags & CYCLE) == 0)
                    header.flags |= EXHAUSTED;
                else if (past)
                    next = header.increment > 0 ? header.minValue : header.maxValue;
                header.next = next;
                page.writeAt(0, header.encode());
            } finally {
                LobResource.releaseQuietly(lock);
            }
        } finally {
            page.close();
        }
    }

    /**
     * CREATE SEQUENCE: 1 when created, 0 when it exists and ifNotExists is set.
     */
    protected static int createSequence(BaseConnection conn, boolean ifNotExists,
            QualifiedName name, AlterTableSpec options) throws SQLException {
        SequenceOptions settings = SequenceOptions.fromOptions(options);
        DatabaseFile file = getSequence(conn, name);
        if (file.exists()) {
            if (file.isFile()) {
                if (ifNotExists)
                    return 0;
                throw SQLState.SQLException("Failed to create sequence " + file
                        + " because it exists.", 786710);
            }
            throw SQLState.SQLException("Failed to create sequence " + file
                    + " because there is a directory with the same name.", 245760);
        }
        String key = keyOf(conn, file);
        acquire(key, conn.getConnectionInfo().lockTimeout, "create", file);
        try {
            Header header = new Header();
            header.set(settings);
            header.next = settings.start;
            FileFactory.prepareFile(file, header.encode(), 0, conn.getConnectionInfo());
            return 1;
        } finally {
            release(key);
        }
    }

    /**
     * ALTER SEQUENCE: applies the changed options to the stored ones (SequenceOptions
     * .updateFromOptions). RESTART, or a new direction, makes the start the next value.
     */
    protected static int alterSequence(BaseConnection conn, QualifiedName name,
            AlterTableSpec changes) throws SQLException {
        DatabaseFile file = getSequence(conn, name);
        checkFile(file, "alter sequence ", 786710);
        String key = keyOf(conn, file);
        acquire(key, conn.getConnectionInfo().lockTimeout, "alter", file);
        try {
            PageContext page = FileFactory.open(file, 1, 0, conn.getConnectionInfo());
            try {
                LobResource lock = page.lock(key, 0, HEADER_LENGTH, false, 0);
                try {
                    Header header = Header.read(page, file);
                    SequenceOptions settings = header.get();
                    SequenceOptions.updateFromOptions(settings, changes);
                    boolean restart = (changes != null && changes.has(135))
                            || settings.start != header.startValue;
                    header.set(settings);
                    if (restart) {
                        header.next = settings.start;
                        header.flags &= ~EXHAUSTED;
                    }
                    page.writeAt(0, header.encode());
                    return 1;
                } finally {
                    LobResource.releaseQuietly(lock);
                }
            } finally {
                page.close();
            }
        } finally {
            release(key);
        }
    }

    /**
     * DROP SEQUENCE: 1 when dropped, 0 when it doesn't exist and ifExists is set.
     */
    protected static int dropSequence(BaseConnection conn, boolean ifExists, QualifiedName name)
            throws SQLException {
        DatabaseFile file = getSequence(conn, name);
        if (!file.exists()) {
            if (ifExists)
                return 0;
            throw SQLState.SQLException("Failed to drop sequence " + file
                    + " because it doesn't exist.", 212992);
        }
        if (!file.isFile())
            throw SQLState.SQLException("Failed to drop sequence " + file
                    + " because it is a directory, not a file.", 212992);
        String key = keyOf(conn, file);
        acquire(key, conn.getConnectionInfo().lockTimeout, "drop", file);
        try {
            if (!file.delete())
                throw SQLState.SQLException("Failed to drop sequence " + file + ".", 393216);
            return 1;
        } finally {
            release(key);
        }
    }

    /**
     * Puts the busy marker on key, waiting while another statement holds it, at most timeout
     * milliseconds.
     */
    private static void acquire(String key, int timeout, String action, DatabaseFile file)
            throws SQLException {
        while (true) {
            synchronized (states) {
                if (states.get(key) != BUSY) {
                    states.put(key, BUSY);
                    return;
                }
            }
            if (timeout <= 0)
                throw SQLState.SQLException("Failed to " + action + " sequence " + file
                        + " because it's open.", 4097);
            pause();
            timeout -= 5;
        }
    }

    /** Drops the marker; the state is read from the file again on its next use. */
    private static void release(String key) {
        synchronized (states) {
            states.remove(key);
        }
    }

    private static void pause() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void checkFile(DatabaseFile file, String action, int missingCode)
            throws SQLException {
        if (file.isFile())
            return;
        if (file.isDirectory())
            throw SQLState.SQLException("Failed to " + action + file
                    + " because there is a directory with the same name.", 245760);
        throw SQLState.SQLException("Failed to " + action + file + " because it doesn't exist.",
                missingCode);
    }

    private static Header readHeader(DatabaseFile file, String action) throws SQLException {
        checkFile(file, action, 786710);
        PageContext page = FileFactory.open(file, 4, 0, file.getOptions());
        try {
            return Header.read(page, file);
        } finally {
            page.close();
        }
    }

    private static SQLException exhausted(DatabaseFile file) {
        return SQLState.SQLException("Sequence " + file + " has no value left.", 139264);
    }

    private static Number toNumber(long value, int sqlType) {
        return sqlType == Types.BIGINT ? (Number) Long.valueOf(value)
                : (Number) Integer.valueOf((int) value);
    }

    /** The header of a sequence file. */
    static final class Header {
        long startValue;
        long next;
        long minValue;
        long maxValue;
        int cache;
        int flags;
        long increment;
        int dataType;

        static Header read(PageContext page, DatabaseFile file) throws SQLException {
            byte[] b = new byte[HEADER_LENGTH];
            if (page.read(0, b) < b.length || ByteCodec.readInt(b, 0, 4) != MAGIC)
                throw SQLState.SQLException("An invalid sequence file " + file, 147456);
            Header h = new Header();
            h.startValue = ByteCodec.readLong(b, 4, 8);
            h.next = ByteCodec.readLong(b, 12, 8);
            h.minValue = ByteCodec.readLong(b, 20, 8);
            h.maxValue = ByteCodec.readLong(b, 28, 8);
            h.cache = ByteCodec.readInt(b, 36, 2);
            if (h.cache <= 0)
                h.cache = 1;
            h.flags = b[38];
            h.increment = ByteCodec.readLong(b, 39, 8);
            h.dataType = ByteCodec.readInt(b, 47, 4);
            return h;
        }

        byte[] encode() {
            byte[] b = new byte[HEADER_LENGTH];
            ByteCodec.writeInt(MAGIC, b, 0, 4);
            ByteCodec.writeLong(startValue, b, 4, 8);
            ByteCodec.writeLong(next, b, 12, 8);
            ByteCodec.writeLong(minValue, b, 20, 8);
            ByteCodec.writeLong(maxValue, b, 28, 8);
            ByteCodec.writeInt(cache, b, 36, 2);
            b[38] = (byte) flags;
            ByteCodec.writeLong(increment, b, 39, 8);
            ByteCodec.writeInt(dataType, b, 47, 4);
            return b;
        }

        /** The stored options, to be changed by ALTER SEQUENCE. */
        SequenceOptions get() {
            SequenceOptions o = new SequenceOptions();
            o.dataType = dataType;
            o.increment = increment;
            o.minValue = minValue;
            o.maxValue = maxValue;
            o.start = startValue;
            o.cache = cache;
            o.cycle = (flags & CYCLE) != 0;
            return o;
        }

        void set(SequenceOptions o) {
            dataType = o.dataType;
            increment = o.increment;
            minValue = o.minValue;
            maxValue = o.maxValue;
            startValue = o.start;
            cache = Math.min(o.cache, 0xFFFF);
            flags = o.cycle ? flags | CYCLE : flags & ~CYCLE;
        }
    }
}
