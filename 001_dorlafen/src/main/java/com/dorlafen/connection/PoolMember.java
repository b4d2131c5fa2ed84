/*
 * Lets a pool member report its id and its owning SessionPool.
 */
package com.dorlafen.connection;

public interface PoolMember {

	public SessionPool getPool();

	public int getId();

}
