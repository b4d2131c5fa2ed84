/*
 * Contract for a row source that a cursor can seek, step through by position and attach to, and
 * that holds a statement executor and a row buffer.
 */
package com.dorlafen.sql;

import com.dorlafen.storage.Session;

import java.sql.SQLException;

public interface CursorSource {

   public  boolean seek(long pos, Session session) throws SQLException;
   
   public  long nextPosition(boolean forward, int offset) throws SQLException;
   
   public  int attach(AbstractCursor iter);
   
   public int getCount();
   
  public StatementExecutor getCursor();
  
  public void setCursor(StatementExecutor cursor);
  
  public RowBuffer getBuffer();
  
  public void setBuffer(RowBuffer buffer);
}
