/*
 * Keeps a list of timed entries, each naming an owner and an index, and on each sweep either
 * counts an entry's size down by the interval or moves it to an expired list and tells its owner
 * to remove that index. putEntry adds or refreshes an entry and then calls schedule; sweep runs
 * one pass and then sleeps. Both share the inherited lock object, which guards the lists and the
 * counters.
 */
package com.dorlafen.global;

public class CacheCleaner extends PeriodicTask
{
    private ObjectArrayList entries = new ObjectArrayList(5);
    private ObjectArrayList expired = new ObjectArrayList(5);
    private int interval = 15;
    private static int maxIdle = 7500;
    private int idleCount = 0;

    /**
     * An entry that find already matches keeps its slot and only takes the new size, so repeated
     * calls restart its countdown instead of adding duplicates.
     */
    public void putEntry(CacheKey owner, int index, int size, boolean immediate)
    {
        IndexKey key = new IndexKey(owner, index, size);
        synchronized (lock)
        {
            int i = entries.find(key);
            if (i < 0)
                entries.add(key);
            else
                ((IndexKey)entries.get(i)).size = size;
            schedule(1, immediate);
        }
    }

    protected boolean sweep()
    {
        int i;
        try
        {
            synchronized (lock)
            {
                i = entries.size() - 1;
            }
            IndexKey entry;
            // Entries that stop counting down are moved to the expired list under the lock
            for (;i >= 0; --i)
            {
                entry = (IndexKey)entries.get(i);
                // Example with interval 15: size 100 counts down 85, 70, 55, 40, 25, 10, and on
                // the seventh sweep 10 is at most 15, so the entry expires.
                if ((entry.owner.contains(entry.index)) || (entry.owner.isReferenced(entry.index)) || (entry.size <= this.interval))
                    synchronized (lock)
                    {
                        if ((this.entries.size() > i) && (this.entries.get(i) == entry))
                            this.expired.add(this.entries.remove(i));
                        else if (this.entries.indexOf(entry) >= 0)
                            this.expired.add(entry);
                    }
                else
                    synchronized (lock)
                    {
                        entry.size -= this.interval;
                    }
            }
            for (i = this.expired.size() - 1; i >= 0; --i)
            {
                entry = (IndexKey)this.expired.remove(i);
                entry.owner.remove(entry.index);
            }
            synchronized (lock)
            {
                if (this.entries.size() == 0)
                {
                    // With the list empty, idle time grows by 15 per sweep, so the 501st empty
                    // sweep in a row reaches 7515, passes maxIdle and returns false.
                    this.idleCount += this.interval;
                    if (this.idleCount > maxIdle)
                        return false;
                }
                else
                {
                    this.idleCount = 0;
                }
            }
        }
        catch (NullPointerException e)
        {
        }
        catch (IndexOutOfBoundsException e)
        {
        }
        // The pause comes even after a pass ended in a swallowed NullPointerException or
        // IndexOutOfBoundsException; an interrupt during it returns false.
        if (this.interval > 0)
            try
            {
                Thread.sleep(this.interval);
            }
            catch (InterruptedException e)
            {
                return false;
            }
        return true;
    }
}
