/*
 * Contract for entries of an object cache pool: a lookup key and a reset hook.
 */
package com.dorlafen.storage;

/**
 * 可放入对象缓存池的对象需实现的接口
 */ 
public interface PoolEntry{
    Object getKey();
    void reset();
}
