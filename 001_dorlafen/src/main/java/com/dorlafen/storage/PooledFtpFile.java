/*
 * Shares FTP connections through a static ObjectCache keyed by the connection URL's host, port,
 * user and password, so opening the same server again can reuse an instance. Each instance keeps a
 * list of idle FtpConnection objects and a count of those lent out; acquireEntry lends one,
 * waiting while 30 are active, and releaseEntry takes it back or disconnects it when more than
 * five are already idle. closeAllEntries disconnects only idle connections, setting state 4 while
 * it runs and 1 afterwards.
 */
package com.dorlafen.storage;

import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.Signals;

import java.sql.SQLException;

class PooledFtpFile extends AbstractConnection {
        private ConnectionUrl connectionOptions;//远程文件的转接参数

        
        private OpenOptions config;//远程文件的配置
        /**
         * One pool shared by every instance; shutdownPool clears it.
         */
        private static transient ObjectCache pool=new ObjectCache(new ConnectionFactoryImpl());
        private ObjectArrayList idleEntries =new ObjectArrayList();
        /**
         * Connections lent out by acquireEntry and not yet released.
         */
        int activeCount = 0;
        protected String getTypeName(){
        	return "ftp file";
        }
        
        protected PooledFtpFile(String cacheKey,RemoteFile file,int usage,int access,OpenOptions cfg) throws SQLException {
                // A negative cacheLimit means 10000.
                super(cacheKey,file,usage,access,cfg,cfg.cacheLimit<0?10000:cfg.cacheLimit);
                this.connectionOptions =file.connectionUrl;
                this.config=cfg;
                this.initialize(usage,cfg);
        }
        
        protected ObjectCache getPool(){
        	return pool;
        }
       
        protected final static void shutdownPool()
        {
                pool.clear(); 
        }
        
        /** 
         * 将打开连接的请求交给对象缓存去处理
         */
        public static final PooledFtpFile openPooled(RemoteFile file) throws SQLException
        {
                // 按关键参数组成如下字符串作为对象缓存中的关键字
                String key =file.connectionUrl.host+'|'+(char)file.connectionUrl.port+'|'+file.connectionUrl.user+'|'+file.connectionUrl.password+(char)4096; 
                //打开连接的超时限度
                int timeout= file.getOptions().timeout;
                //超时不足30秒时,置为30秒
                if (timeout<30000)
                        timeout=30000;
                
                // The timeout is raised to at least 30000 ms; the pool returns Signals.TIMEOUT
                // when it cannot deliver an instance, and the message reports the configured
                // value, not the raised one.
                final Object result= pool.getOrCreate(key, 4096,file,defaultAccess, file.getOptions(), timeout);
                if(result==Signals.TIMEOUT){
                        throw SQLState.SQLException( "Timeout Interrupted Exception: beyond "+file.getOptions().timeout+" msecs to open a database of "+file.getDatabaseName()+".",721152);
                }
                return (PooledFtpFile)result;
        }
        
        protected void reinitialize(int bufferSize ,OpenOptions cfg) throws SQLException {
                //取得一个连接后立即放回空闲表
                releaseEntry(acquireEntry()); 
                
        }
        public synchronized void resetState(int mode) throws SQLException  
        { 
                // Delegates to back(); mode is not used.
                back();
        }
        
        public void closeAllEntries() throws SQLException { 
                // Activate a CLEANING state
                try
                {
                        // The finally block restores state 1 even if a disconnect throws.
                        state = 4; 
                        if (this.idleEntries != null) {
                        	
                                // Walks backwards so that remove(k) never shifts unvisited
                                // entries.
                                synchronized (idleEntries) { 
                                        //此处只处理暂时不使用的连接,并不去处理正在使用中的连接
                                        for (int k= this.idleEntries.size() - 1; k >= 0; k--) {
                                                ((FtpConnection) this.idleEntries.remove(k)).disconnect(); 
                                        }
                                }   
                        }
                }
                finally
                {
                        state = 1; 
                }
        }
         
        
        /**
         * 从空闲表中取一台连接,若空闲表为空则
         * 新建一台连接返回,请一定要及时释放
         */
        protected FtpConnection acquireEntry() throws SQLException { 
                synchronized (idleEntries) { 
                        // The connection released most recently, at the end of the list, is reused
                        // first.
                        if (this .idleEntries.size()>0) { 
                                ++ this.activeCount; 
                                return (FtpConnection) this.idleEntries.remove(this .idleEntries.size()- 1); 
                        }
                        
                        //使用中的连接达到30台时等待
                        while (this.activeCount>= 30) {  
                                try { 
                                        // wait gives up the monitor for 5 ms at a time so that
                                        // releases can proceed; interrupts are swallowed and the
                                        // loop checks again.
                                        idleEntries.wait(5); 
                                } catch (InterruptedException e) { 
                                } 
                        }
                        
                        FtpConnection created = new FtpConnection(connectionOptions, config);
                        ++ this.activeCount; 
                        return created; 
                } 
        }
        
        /**
         * 释放一台连接
         */
        protected void releaseEntry(FtpConnection connection) { 
                synchronized (idleEntries){ 
                        --activeCount; 
                        // Only disconnecting notifies; a connection returned to the idle list is
                        // noticed on a waiter's next 5 ms wake-up.
                        if (idleEntries.size()> 5) { 
                                connection.disconnect();
                                idleEntries.notifyAll(); 
                        } 
                        else { 
                                idleEntries.add(connection); 
                        } 
                } 
        }
 
}
