/*
 * Adds to Session2 a registry of ItemCache objects and a lazily started RequestSender thread. When
 * settings.remote is set, addEntry holds caches directly; otherwise it holds them through
 * WeakReference, and removeEntry and findEntry unwrap by the same flag. enqueue and submit start
 * the sender on first use, and submit then points it at a FrameSink.
 */
package com.dorlafen.db.async;

import com.dorlafen.connection.ConnectionSettings;
import com.dorlafen.connection.EventHandler;
import com.dorlafen.connection.FrameSink;
import com.dorlafen.connection.Message;
import com.dorlafen.connection.Session2;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ValueCodec;

import java.lang.ref.WeakReference;

public abstract class SessionBase extends Session2 {
	/**
	 * Holds either ItemCache objects or WeakReferences to them, chosen by settings.remote; every
	 * lookup casts by that same flag.
	 */
	protected ObjectArrayList cacheRefs;
	/**
	 * Volatile so the unsynchronized null check in ensureSenderStarted sees a sender published by
	 * another thread.
	 */
	private volatile RequestSender sender;

	protected ValueCodec getOptions() {
		return null;
	}

	protected void addEntry(ItemCache sourcecache) {
		if (settings.remote)
			synchronized (cacheRefs) {
				cacheRefs.add(sourcecache);
			}
		else {
			WeakReference weakreference = new WeakReference(
					sourcecache);
			synchronized (cacheRefs) {
				cacheRefs.add(weakreference);
			}
		}
	}

	public void removeEntry(ItemCache sourcecache) {
		synchronized (cacheRefs) {
			if (settings.remote)
				cacheRefs.remove(sourcecache);
			else
				for (int i = cacheRefs.size() - 1; i >= 0; i--) {
					Object ref = cacheRefs.get(i);
					// Compares by identity and removes only the first match found from the end.
					if (((WeakReference) ref).get() == sourcecache) {
						cacheRefs.remove(ref);
						break;
					}
				}
		}
	}

	/**
	 * Scans from the end of the list and matches on the cache's counter value.
	 */
	public ItemCache findEntry(int key) {
		synchronized (cacheRefs) {
			for (int i = cacheRefs.size() - 1; i >= 0; i--) {
				ItemCache cache = null;
				if (settings.remote)
					cache = (ItemCache) cacheRefs
							.get(i);
				else
					cache = (ItemCache) ((WeakReference) cacheRefs
							.get(i)).get();
				// weakly held caches may already have been collected
				if (cache != null && cache.getValue() == key)
					return cache;
			}

		}
		return null;
	}

	public SessionBase(ConnectionSettings connectionsettings,
			EventHandler connectionhandler) {
		super(connectionsettings, connectionhandler);
		cacheRefs = new ObjectArrayList(100);
	}

	public SessionBase(int i, int j,
			ConnectionSettings connectionsettings,
			EventHandler connectionhandler) {
		super(i, j, connectionsettings, connectionhandler);
		cacheRefs = new ObjectArrayList(100);
	}

	public void submit(FrameSink framesink) {
		ensureSenderStarted();
		if (sender != null)
			sender.setTarget(framesink);
	}

	private void ensureSenderStarted() {
		// Double-checked start: one thread creates the sender, which starts running at once, even
		// before submit has set a target.
		if (sender == null)
			synchronized (this) {
				if (sender == null) {
					sender = new RequestSender(this);
					(new Thread(sender)).start();
				}
			}
	}

	public boolean enqueue(Message message) {
		ensureSenderStarted();
		return sender.enqueue(message);
	}

	/**
	 * Has no effect before the sender exists, so a timeout set before the first submit or enqueue
	 * is dropped.
	 */
	public void setWaitTimeout(int i) {
		if (sender != null)
			sender.setWaitTimeout(i);
	}
}
