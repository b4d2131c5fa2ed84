package com.dorlafen.sql;

/**
* Cached data row buffer.
*/
public class OffsetRowBuffer extends ObjectRowSet{
	/**
	* row offset 
	*/
	protected int rowOffset=0;

	/** 
	* construct a data row buffer
	*/
	public OffsetRowBuffer(int rowCount,int totalColumns) {
		super(rowCount,totalColumns);
	}

	/**
	* 
	* @param index rows in row buffer
	* @return row offset plus index
	*/
	protected int getRowLength(int index){
		// Row ids run consecutively from rowOffset, so rowOffset 10 with index 2 gives 12.
		return rowOffset+index;
	}

	/** 
	* set the row offset to end minus start
	*/
	protected void setRowLength(int start,int end){
		rowOffset =  end - start;
	}
}
