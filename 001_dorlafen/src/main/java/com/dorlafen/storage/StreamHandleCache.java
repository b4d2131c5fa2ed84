/*
 * Shares open LOB segment streams: acquire looks for a cached wrapper over the same handle object,
 * position and length and increases its reference count, or else opens a new segment through the
 * backing storage and caches it wrapped. Wrappers call release to remove themselves from the list,
 * and closeAll empties it.
 */
package com.dorlafen.storage;

import com.dorlafen.global.ObjectArrayList;

import java.sql.SQLException;

/**
 * 缓存已打开的区域流,相同区域的请求复用同一个流
 */

public class StreamHandleCache {
        private ObjectArrayList entries = new ObjectArrayList();

        protected void finalize() throws SQLException {
                closeAll();
        }

        /**
         * 清空所有缓存的流
         */
        public void closeAll() throws SQLException {
                entries.clear();

        }

        /**
         * 借出一个已经打开的流;没有相同区域的流时新打开一个并缓存起来
         */
        public LobResource acquire(AbstractLobStream backingStorage,
                        Object arg, long location, long size, boolean writable,int mode)
        throws SQLException {
        	
        	synchronized (entries) { 
                for (int k= 0; k< entries.size(); ++k) {
                        RefCountedWrapper entry = (RefCountedWrapper) entries.get(k);
                        LobResource s = entry.delegate;
                        //对象和区域都相同
                        if(s.getHandle()== arg && s.getPosition()== location && s.getLength()== size) {
                                entry.incrementRefCount();
                                return entry;
                        }
                }

                // The open happens under the same lock as the scan, so concurrent requests for one
                // region share one stream.
                LobResource stream = backingStorage.openSegment(
                                arg, location, size, writable, mode);            
                RefCountedWrapper entry = new RefCountedWrapper(stream,this);
                entries.add(entry);
                return entry;
        	}
        }
        
        /**
         * 释放一个封装好了的流
         */
        protected void release(RefCountedWrapper entry)
        {
        	synchronized (entries) {
        		// An entry that is no longer in the list is ignored.
        		int idx = entries.find(entry);
                if(idx>= 0) entries.remove(idx);
        	}
        }
}
