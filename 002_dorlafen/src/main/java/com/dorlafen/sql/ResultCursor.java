/*
 * Declares a cursor over a query result: its SQL text, source table handle, description, open
 * state, closing, result set and parameter binding.
 */
package com.dorlafen.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultCursor
		
{
	/**
	 * 返回SQL文本
	 */
	String getSql();

	/**
	 * 返回描述源
	 */
	com.dorlafen.archive.DbfFileHandle getSource();

	/**
	 * 返回描述文本
	 */
	String getDescription();

	/**
	 * 是否仍打开
	 */
	boolean isOpen();

	/**
	 * 关闭并清空
	 */
	void closeAll()throws
		SQLException;

	/**
	 * 返回基于当前数据的结果集
	 */
	ResultSet getResultSet()throws
		SQLException;

	/**
	 * 绑定参数
	 */
	void bindParams(java.util.Vector args)throws
		SQLException;
}
