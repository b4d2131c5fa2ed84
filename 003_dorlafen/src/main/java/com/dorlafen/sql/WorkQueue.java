/*
 * Tracks pending work for one owner table, under an id allocated from that table. enqueue adds a
 * source once per comparable value, skipping empty or within-limit ones. markSeen and isSeen keep
 * a separate set of seen values. Waiters are registered with addWaiter and removed by
 * notifyWaiter, and when the last one leaves, the queue is released back to its owner. Each
 * collection is guarded by its own lock.
 */
package com.dorlafen.sql;

import com.dorlafen.global.LinkedValueList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectMap;

import java.sql.SQLException;

class WorkQueue {
	protected long queueId;
	private AbstractTable owner;
    protected ObjectArrayList pending = new ObjectArrayList();
    protected ObjectMap index  = new ObjectMap();
    private ObjectMap seen = new ObjectMap(16);
    private LinkedValueList waiters = new LinkedValueList();

    protected final long getQueueId(){
        return queueId;
    }

    public WorkQueue(AbstractTable owner) throws SQLException{
    	this.owner=owner;
    	queueId = owner.allocateId(true, 3000);
    }

    protected boolean isEmpty(){
        synchronized(pending){
            return (pending.size()==0);
        }
    }

    protected void enqueue( ValueWrapper source ){
        Object comparable = source.getComparable();
        synchronized(pending){
            // The index check makes a second source with the same comparable a no-op.
            if( source.getLength()>0 && !source.isWithinLimit() && index.getValue(comparable)==null ){
                pending.add( source );
                index.put( comparable, source );
            }
        }
    }

    protected void markSeen( Object comparable ){
        synchronized( seen ){
            seen.put( comparable, comparable );
        }
    }

    protected boolean isSeen( Object comparable ){
        synchronized( seen ){
            return(seen.getValue( comparable )!=null);
        }
    }

    protected void addWaiter(Callback node){
        synchronized(waiters){
            waiters.add(node);
        }
    }

    protected void notifyWaiter( Callback node ){
        synchronized(waiters){
            waiters.remove(waiters.indexOf(node));
            if( waiters.size()==0 )
                owner.releaseQueue(this);
        }

    }

}
