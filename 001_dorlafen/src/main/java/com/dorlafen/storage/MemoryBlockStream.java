/*
 * Keeps every byte of the stream in one SerialBuffer and maps each positioned read, write and
 * length change straight onto it. Positions are cast to int, so the stream stays within int range,
 * and after close every call fails because the buffer is gone.
 */
package com.dorlafen.storage;

import com.dorlafen.global.SerialBuffer;

import java.sql.SQLException;

/**
 * 将全部数据保存在内存缓冲区中的流
 */
public class MemoryBlockStream extends ArchiveStream {
        //保存数据的缓冲区
        private SerialBuffer buffer = null;
        public MemoryBlockStream() {           
                this(new SerialBuffer(4096));
        }
        
        public MemoryBlockStream(SerialBuffer buffer) {
                this.buffer = buffer ;
        }
        
        //丢弃缓冲区
        public void close() {
                buffer = null;
        }
 
        public long length() throws SQLException{
                return buffer.size();
        }
         
        public synchronized void setLength(long pos) throws SQLException {
                buffer.setSize( (int) pos);
        }
       
        //写入数据
        public synchronized void write(long pos, byte b[], int off, int len)
        throws SQLException {
        	
                buffer.overwriteFrom( (int) pos, b, off, len);
        }
        //读出数据
        public synchronized int read(long pos, byte b[], int off, int len) throws SQLException {
                return buffer.copyTo( (int) pos, b, off, len);
        }
   
}
