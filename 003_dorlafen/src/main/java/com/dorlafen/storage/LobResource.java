package com.dorlafen.storage;

import java.sql.SQLException;

/**
 * The base class of a resource tied to a handle.
 * It should be always released.
 */
public abstract class LobResource
{
    private Object handle;

    // the handle which this resource is tied to.
    public Object getHandle() { return handle; } 

    /** The handle under the table code's name: the owner a lock is held for. */
    public Object getOwner() { return handle; }

    protected LobResource(Object resource)
    {
        this.handle = resource;
    }

    abstract public long getLength();

    abstract public long getPosition();
    
    /**
     * Releases the resource and make it unusable.
     */
    abstract protected void release() throws SQLException;

    
    public static final void releaseQuietly(LobResource lock) throws SQLException
    {
        // Tolerates null, but any SQLException from release still propagates.
        if (lock != null) lock.release();
    }

    /** releaseQuietly under the table code's name. */
    public static final void release(LobResource lock) throws SQLException
    {
        releaseQuietly(lock);
    }

    public static final void releaseAll(LobResource[] locks) throws SQLException
    {
        if (locks == null) return;
        for (int i = 0; i < locks.length; i++)
            if (locks[i] != null)
            {
                locks[i].release();
                // Slots are nulled so a repeated call does not release them again. An exception
                // stops the loop and leaves later slots unreleased.
                locks[i] = null;
            }
    }
}
