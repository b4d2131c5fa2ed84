package com.dorlafen.sql;

import com.dorlafen.storage.Lease;

import java.sql.SQLException;

/*  Links a row of a cursor table to its chunk for the chunk cache control. */
    
public class RowUpdate extends AbstractBinaryValue {

  public int rowIndex;
  public RowCursor statement;

  /**
   * length takes the inline argument.
   */
  public RowUpdate(RowCursor s,Lease lease,int columnIndex,int rowIndex,
    byte[] newBytes,byte[] tryBytes,int inline,int timeOut,String sqlText) {
      
    this.statement=s;  
    this.lease=lease;  
    this.columnIndex = columnIndex;  
    this.rowIndex=rowIndex;      
    this.newBytes=newBytes;   
    this.tryBytes=tryBytes;  
    this.length=inline;  
    // The stored timeout is 2000 more than the one passed, so 5000 becomes 7000.
    this.timeout=timeOut+2000;  
    this.sqlText=sqlText;  
  }
    

  /** flush current chunk to the DB */
  public void flushRow(boolean clear) throws SQLException {
    this.statement.getStatementImpl().flush(this,clear);  
  }
  
  /**  free this chunk */
  public void closeRow() throws SQLException {
    this.statement.getStatementImpl().release(this);  
  }

  /** Make sure chunk is not pending. */
  public void flushPending() throws SQLException { 
    // The lease is cleared after use, so calling this a second time does nothing.
    if (lease != null) {
      this.statement.getStatementImpl().clearPending(this.rowIndex,lease);
      lease = null;
    }
  }
}
