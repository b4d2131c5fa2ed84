/*
 * Positioned byte source that reads into a whole array or a buffer slice, answers capability
 * queries by message type, and can be closed.
 */
package com.dorlafen.storage;

import java.sql.SQLException;

/**
 * 按位置读取数据的来源
 */

public interface BlockSource 
{
    int readAt(long st_pos,byte[] buffer) throws SQLException;
    int readBlock(long st_pos,byte[] buffer,int st_buff_pos,int size) throws SQLException;
    void close() throws SQLException;
    boolean isSupported(int msgType) throws SQLException;
}
