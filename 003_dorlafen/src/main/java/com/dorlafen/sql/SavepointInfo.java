/*
 * Savepoint record whose id comes from a counter shared by every instance and guarded by a lock;
 * the counter starts again at 1 after Integer.MAX_VALUE. A savepoint without a name gets one built
 * from its id. equals matches a String by name, ignoring case, but matches another SavepointInfo
 * only by identity, and hashCode hashes the lowercased name.
 */
package com.dorlafen.sql;

import java.sql.SQLException;

class SavepointInfo {

    private static final transient Object lock = new Object();
    private static transient int counter = 0;

    int id = nextId(), type;
    String name;
    int flags;


    private static int nextId() {
        synchronized (lock) {
            // When the counter is at Integer.MAX_VALUE it is set to 0, so the next id is 1 instead
            // of overflowing.
            if (counter == Integer.MAX_VALUE)
                counter = 0;
            return ++counter;
        }
    }

    protected SavepointInfo(String name, int type, int flags) {
        this.name = name == null ? "_Sample_SVPT" + id : name;
        this.type = type;
        this.flags = flags;
    }

    public int getId() throws SQLException {
        return id;
    }

    public String getName() throws SQLException {
        return name;
    }

    public String toString() {
        return "Savepoint [name=" + name + "]";
    }

    public int hashCode() {
        return name.toLowerCase().hashCode();
    }

    public boolean equals(Object o) {
        return o instanceof String ?
                ((String) o).equalsIgnoreCase(name) : this == o;
    }

}
