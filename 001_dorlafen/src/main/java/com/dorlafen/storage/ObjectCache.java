/*
 * Coordinates shared objects in a BaseCache keyed by name. An entry is a live object, a
 * TimeoutConfig placeholder marking the key as claimed, or a leftover value that can be recycled.
 * create either reuses a live Lockable after locking it, or claims the key with a placeholder,
 * asks the StorageCreator for a new object and stores it; a placeholder makes other callers sleep
 * and retry. tryLock, replaceLock and unlock use the placeholder as a plain lock, and release and
 * clear store finished objects back as reusable values.
 */
package com.dorlafen.storage;

import com.dorlafen.global.BaseCache;
import com.dorlafen.global.ColumnMetaData;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.Sentinels;
import com.dorlafen.global.TimeoutConfig;

import java.sql.SQLException;

public final class ObjectCache {
    private BaseCache cache = new BaseCache(200, true);
    private StorageCreator factory;

    public BaseCache getCache() {
        return this.cache;
    }

    public ObjectCache(StorageCreator creator) {
        this.factory = creator;
    }

    /**
     * A key held by a placeholder or a Lockable is busy: each busy round sleeps and takes 10 off
     * timeout, so 30 allows three rounds. A missing entry succeeds without inserting anything. Any
     * other value is swapped for a placeholder, but only if it is unchanged under the cache lock.
     */
    public boolean tryLock(String key, int timeout) {
        do {
            Object obj = this.cache.waitFor(key, timeout * 100);
            if (obj instanceof TimeoutConfig || obj instanceof Lockable) {
                try {
                    Thread.sleep(5L);
                    timeout -= 10;
                }
                catch (InterruptedException ie) {
                }
                continue;
            }
            if (obj == null) {
                return true;
            }
            BaseCache baseCache = this.cache;
            synchronized (baseCache) {
                if (this.cache.get(key) != obj) continue;
                this.cache.put(key, new TimeoutConfig(timeout));
            }
            return true;
        } while (timeout > 0);
        return false;
    }

    public boolean unlock(String key) {
        return this.replaceLock(key, null);
    }

    /**
     * Acts only on a placeholder: null removes it and any other object replaces it; otherwise it
     * returns false.
     */
    public boolean replaceLock(String key, Object obj) {
        BaseCache baseCache = this.cache;
        synchronized (baseCache) {
            if (this.cache.get(key) instanceof TimeoutConfig) {
                if (obj == null) {
                    this.cache.remove(key);
                } else {
                    this.cache.put(key, obj);
                }
                return true;
            }
            return false;
        }
    }

    public boolean contains(String key) {
        BaseCache baseCache = this.cache;
        synchronized (baseCache) {
            return this.cache.get(key) != null;
        }
    }

    public Object get(String key) {
        BaseCache baseCache = this.cache;
        synchronized (baseCache) {
            return this.cache.get(key);
        }
    }

    /**
     * isReleasable is rechecked under the cache lock so only one caller installs the placeholder
     * and releases ti.
     */
    public void load(String key, ConstraintInfo ti) throws SQLException {
        boolean lock = false;
        if (ti.isReleasable()) {
            synchronized (this.cache) {
                if (ti.isReleasable()) {
                    this.cache.put(key, new TimeoutConfig(2000));
                    lock = true;
                }
            }
        }
        if (lock) {
            this.release(ti, true);
        }
    }

    public final void clear() {
        ConstraintInfo curFile = null;
        synchronized (this.cache) {
            Object[] keys = this.cache.values();
            this.cache.clear();
            for (int i = 0; i < keys.length; ++i) {
                if (keys[i] instanceof ConstraintInfo) {
                    curFile = (ConstraintInfo)keys[i];
                    try {
                        this.release(curFile, false);
                    }
                    catch (SQLException sQLException) {
                    }
                }
                keys[i] = null;
            }
            keys = null;
            // Cleared again because release may have stored reusable values back while the loop
            // ran.
            this.cache.clear();
        }
    }

    /**
     * The entry is settled in finally, even when closeAll throws. A live object is detached and
     * its key removed or pointed at its reusable value. A disposed one loses its key only when
     * fail is set.
     */
    public void release(ConstraintInfo curFile, boolean fail) throws SQLException {
        String key = curFile.key;
        try {
            curFile.closeAll();
        }
        finally {
            synchronized (curFile) {
                if (!curFile.isDisposed()) {
                    curFile.detach();
                    if (curFile.getReusable() == null) {
                        this.cache.remove(key);
                    } else {
                        int i;
                        // Past 2000 entries, every entry that is neither a placeholder nor a
                        // ConstraintInfo is evicted first.
                        if (this.cache.size() > 2000) {
                            Object[] keys = this.cache.keys();
                            for (i = 0; i < keys.length; ++i) {
                                Object obj = this.cache.get(keys[i]);
                                if (obj == null || obj instanceof TimeoutConfig || obj instanceof ConstraintInfo) continue;
                                this.cache.remove(keys[i]);
                            }
                        }
                        this.cache.put(key, curFile.getReusable());
                    }
                } else if (fail) {
                    this.cache.remove(key);
                }
            }
        }
    }

    public final Object getOrCreate(String key, int mode, Object store, int timeOut, OpenOptions options) throws SQLException {
        return this.create(key, mode, store, timeOut, options, options.waitTimeout);
    }

    /**
     * waitTime is raised to at least options.waitTimeout and at least 1000 ms. Each pass without a
     * result sleeps 5 ms and takes 5 off, so 1000 gives about 200 passes plus time spent in
     * waitFor, before Sentinels.UNAVAILABLE is returned.
     */
    public final Object create(String fileName, int mode, Object store, int timeOut, OpenOptions options, int waitTime) throws SQLException {
        if (waitTime < options.waitTimeout) {
            waitTime = options.waitTimeout;
        }
        if (waitTime < 1000) {
            waitTime = 1000;
        }
        Object newObject = null;
        do {
            Object obj = this.cache.waitFor(fileName, waitTime);
            if (obj instanceof Lockable) {
                Lockable lockable = (Lockable)obj;
                if (!lockable.isDisposed()) {
                    boolean preObjectLocked = false;
                    try {
                        lockable.lock(timeOut);
                        preObjectLocked = true;
                        // Rechecked after locking because the entry may have been replaced or
                        // disposed meanwhile. If so, the lock is dropped and the loop retries.
                        if (!lockable.isDisposed() && this.cache.get(fileName) == lockable) {
                            if (lockable instanceof ResultBase) {
                                ((ResultBase)lockable).activate(timeOut);
                            }
                            return lockable;
                        }
                        preObjectLocked = false;
                        lockable.unlock(timeOut, waitTime);
                    }
                    catch (SQLException se) {
                        if (preObjectLocked) {
                            lockable.unlock(timeOut, waitTime);
                        }
                        // The error propagates only if the object is still cached; if it was
                        // replaced, the loop retries.
                        if (this.cache.get(fileName) == lockable) {
                            throw se;
                        }
                    }
                }
            } else if (!(obj instanceof TimeoutConfig)) {
                boolean isValid = true;
                if (obj != null) {
                    synchronized (this.cache) {
                        // A leftover value is claimed with a placeholder only if it is still
                        // cached, then passed to the factory as the recycled object.
                        if (this.cache.get(fileName) == obj) {
                            this.cache.put(fileName, new TimeoutConfig(waitTime));
                        } else {
                            isValid = false;
                        }
                    }
                }
                if (isValid) {
                    try {
                        newObject = this.factory.createStorage(fileName, mode, store, timeOut, options, obj);
                        if (newObject != null) {
                            String oldName = fileName;
                            if (newObject instanceof ConstraintInfo) {
                                fileName = ((ConstraintInfo)newObject).key;
                            } else if (newObject instanceof ColumnMetaData) {
                                fileName = ((ColumnMetaData)newObject).appendTo(new StringBuffer()).toString();
                            }
                            // Keys are compared by reference, so a derived key that is an equal
                            // but distinct String takes the remove-then-put path.
                            if (fileName == oldName) {
                                this.cache.put(fileName, newObject);
                            } else {
                                synchronized (this.cache) {
                                    this.cache.remove(oldName);
                                    this.cache.put(fileName, newObject);
                                }
                            }
                            return newObject;
                        }
                        // A null result restores the previous entry. With no previous entry, null
                        // is returned; otherwise the loop retries.
                        this.cache.put(fileName, obj);
                        if (obj == null) {
                            return newObject;
                        }
                    }
                    catch (SQLException se) {
                        // Failures restore the previous entry so the placeholder does not block
                        // the key, and non-SQL errors are wrapped as SQLException.
                        this.cache.put(fileName, obj);
                        throw se;
                    }
                    catch (Throwable tw) {
                        this.cache.put(fileName, obj);
                        throw SQLState.SQLException(tw, 270336);
                    }
                }
            }
            if (waitTime > 0) {
                try {
                    Thread.sleep(5L);
                    waitTime -= 5;
                }
                catch (InterruptedException ie) {
                }
            }
        } while (waitTime > 0);
        return Sentinels.UNAVAILABLE;
    }
}
