package com.dorlafen.global;

public interface Listener{
	
	/**
	 * The kind passed to onEvent is one of these constants.
	 */
	public static final int KIND_ONE = 1;  
	public static final int KIND_TWO = 2;  
	public static final int KIND_THREE = 3;
	public static final int KIND_FOUR = 4;
	
	
	/**
	 * 
	 * @param kind, type of Event from class's Constants
	 * @param msg, msg's description
	 */
    public void onEvent( int kind, String msg);
    
    public void onData(Object data);
}
