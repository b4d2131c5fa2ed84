/*
 * Implements the cursor by passing each query call to a BaseTable session, and keeps its own list
 * of open results, which closeAll releases.
 */
package com.dorlafen.sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import com.dorlafen.archive.DbfFileHandle;

class ResultCursorImpl
		implements ResultCursor
{

	/**
	 * 源表
	 */
	protected BaseTable session;
	/**
	 * closeAll locks on this list, and its elements must be BaseTable2 instances.
	 */
	protected Vector openResults = new Vector();
	/**
	 * 构建
	 */
	protected ResultCursorImpl(BaseTable session)
	{
		this.session = session;
	}

	/**
	 * 返回源原字串
	 */
	public String getSql()
	{
		return session.getSqlText();
	}

	/**
	 * 返回描述源
	 */
	public DbfFileHandle getSource()
	{
		return session.getRowDescriptor();
	}

	public String getDescription()
	{
		return session.getLockState();
	}

	/**
	 * 结果是否仍在
	 */
	public boolean isOpen()
	{
		return session.isActive();
	}

	/**
	 * 关闭并清空
	 */
	public void closeAll()
		throws
		SQLException
	{
		synchronized(openResults)
		{
			// Walking from the end lets each element be removed by index without shifting the ones
			// still to visit; each element is removed before it is released, so if release fails
			// that element is already out of the list.
			for(int i = openResults.size() - 1; i >= 0; i--)
			{
				BaseTable2 delegate = (BaseTable2) openResults.
										   elementAt(i);
				openResults.removeElementAt(i);
				delegate.release();
			}
		}
	}

	/**
	 * 返回基于当前数据的结果集
	 */
	public ResultSet getResultSet()
		throws
		SQLException
	{
		return session.executeQuery();
	}

	/**
	 * 交给源表填充结果
	 * @param args Vector
	 * @throws SQLException
	 */
	public void bindParams(Vector args)
		throws
		SQLException
	{
		session.fillResults(args);
	}
}
