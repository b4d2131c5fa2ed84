/*
 * Describes a position in a cursor result set rather than the data at it. Each method casts the
 * inherited statement to CursorResultSet and delegates to it, usually passing the handle row
 * block. The current position comes from length(). getBytes encodes that position as a byte array,
 * and setBytes or applyRow decode such an array back, so byte arrays act as position tokens. The
 * update and delete variants either take a position from bytes or use the current one.
 */
package com.dorlafen.sql;

import com.dorlafen.access.RowIterator;
import com.dorlafen.data.RecordSource;
import com.dorlafen.global.ByteCodec;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * LOB值的描述对象，而不是数据对象本身。
 * 对数据的读取和修改都通过所属的结果集完成。
 */
public class LobHandle extends ResultRow {
	/**
	 * 跟踪数据行的信息对象。
	 */
	protected transient ByteRowBlock handle = null;

	/**
	 * 用所属的结果集及列创建一个对象。
	 * @param rs 所属的结果集。
	 * @param columnIndex 列。
	 */
	protected LobHandle(CursorResultSet rs, String columnIndex) {
		super(rs, columnIndex);
	}

  /**
   * @return 跟踪数据行的信息对象。
   */
  protected ChangeListener getRowBuffer() {
  	return handle;
  }

  /**
   * 从数据源读取数据到数组。
   * @param buffer 数据源。
   * @param data 目标数组。
   * @param offset 数组中的起始位置。
   */
  protected void readInto(RecordSource buffer, byte[] data, int offset) throws SQLException {
		// The first argument is the current row position from length(), not a byte count.
		buffer.read(length(), data, offset);
  }
  
	/**
	 * 读取数据段。
	 * @return 数据段对应的字节数组。
	 * @throws SQLException 如发生错误，则抛出此异常。
	 */
	public byte[] getBytes() throws SQLException {
		// The array is the current row position converted by ByteCodec.intToBytes; setBytes,
		// applyRow and applyBytes turn such arrays back into positions with ByteCodec.toInt.
		return ByteCodec.intToBytes(length());
	}

	/**
	 * 返回结果集中当前数据行的位置值。
	 * 
	 * @return 位置值
	 * @exception SQLException 如发生错误，则抛出此异常。
	 */
	public int length() throws SQLException {
		return ((CursorResultSet) statement).getRowPosition(handle);
	}
	
	/**
	 * 在结果集中重置本对象的位置。
	 */
	public void free() {
		((CursorResultSet) statement).resetPosition(handle);
	}
	
	/**
	 * 将本对象移动到结果集末尾之后。
	 */
	public void close() throws SQLException {
		((CursorResultSet) statement).moveAfterEnd(handle);
	}
	
	/**
	 * 相对移动数据段。
	 * @param position 位移量。
	 * @return 是否移动成功。
	 * @throws SQLException 如移动位置时发生错误，则抛出此异常。
	 */
	public boolean seek(int position) throws SQLException {
    return ((CursorResultSet) statement).moveRelative(handle, position);
	}
	
	/**
	 * 移动到字节数组所表示的位置。
	 * @param data 表示位置的字节数组。
	 * @return 是否成功。
	 * @throws SQLException 如发生错误，则抛出此异常。
	 */
  public boolean setBytes(byte[] data) throws SQLException {
    // Both setBytes and writeFrom pass 1 as the second argument, which writeChunk forwards to
    // moveTo as its third argument.
    return writeChunk(ByteCodec.toInt(data), 1);
  }
  
	/**
	 * 移动到迭代器所指的位置。
	 * @param ri 迭代器。
	 * @return 是否成功。
	 * @throws SQLException 如发生错误，则抛出此异常。
	 */
  public boolean writeFrom(RowIterator ri) throws SQLException {
    return writeChunk(ri.position(), 1);
  }
  
  protected boolean writeChunk(int info, int info2) throws SQLException {
  	return ((CursorResultSet) statement).moveTo(info, handle, info2);
  }

  /**
   * @return 更新成功则返回传入的数组，否则返回null。
   */
  protected byte[] applyRow(byte[] b,
		  										  int[] flag,
		  										  Object[] owners,
		  										  Object[] keys,
							  							int[] metadata,
							  							boolean filter) throws SQLException {
  	// On success the same array b is returned, so callers tell success from failure by testing for
  	// null.
  	return applyRowAt(ByteCodec.toInt(b), flag, owners, keys, metadata, filter) ? b : null;
  }

  protected boolean applyValues(int[] id, Object[] new_values, Object[] old_values, int[] refs, boolean forStore) throws SQLException {
  	return applyRowAt(length(), id, new_values, old_values, refs, forStore);
  }
  
  private boolean applyRowAt(int position,
  													int[] requestedRows, Object[] new_values, Object[] old_values, int[] refs, boolean forstore) throws SQLException {
  	try {
    	return ((CursorResultSet) statement).updateRows(handle, position, requestedRows, new_values, old_values, refs, forstore);
		} finally {
			// Runs whether updateRows returns or throws, so handle.status is zeroed after every
			// update attempt made through this method.
			handle.status = 0;
		}
  }

  /**
   * @param rs The ResultSet。
   */
  protected int readRow(int[] requiredRows, ResultSet rs) throws SQLException {
    return ((CursorResultSet) statement).loadRows(requiredRows, rs);

  }

  protected byte[] buildRowBytes(int[] flag, Object[] refs, Object[] key) throws SQLException {
  	return ByteCodec.intToBytes(((CursorResultSet) statement).fetchRows(flag, refs, key));
  }
  
  protected void buildRow(int[] requiredRows, Object[] new_values, Object[] old_values) throws SQLException {
  	((CursorResultSet) statement).fetchRows(requiredRows, new_values, old_values);
  }
  
  protected boolean applyBytes(byte[] b, boolean delete) throws SQLException {
  	try {
    	// The status reset lives here, not in applyFlagAt, so applyFlag on the current position
    	// leaves handle.status unchanged.
    	return applyFlagAt(ByteCodec.toInt(b), delete);
		} finally {
			handle.status = 0;
		}
  }
  
  protected boolean applyFlag(boolean delete) throws SQLException {
  	return applyFlagAt(length(), delete);
  }
  
  private boolean applyFlagAt(int position, boolean delete) throws SQLException {
  	return ((CursorResultSet) statement).deleteRow(position, delete);
  }

  /**
	 * 取得指定列的值。
	 * @return 列的值。
	 */
	public Object getValue(Column column, int index, String name) throws SQLException {
    return ((CursorResultSet) statement).getValue(handle, (AbstractColumn) column, index, name);
	}
	
	/**
	 * 指示本对象所在的数据行是否合法。
	 * @return 合法则返回<i>true</i>，否则返回<i>false</i>。
	 */
	public boolean isOpen() throws SQLException {
		// Validity is judged from the current position returned by length(), not from the handle
		// itself.
		return ((CursorResultSet) statement).isValidRow(length());
	}
}
