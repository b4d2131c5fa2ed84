/*
 * A cursor that takes its column indexes from the query plan's bindings. When the cursor state has
 * a page store, it builds a StorageLayout over it. release drops the indexes and closes the entry
 * buffer.
 */
package com.dorlafen.sql;

import com.dorlafen.engine.EntrySource;
import com.dorlafen.engine.StorageLayout;

import java.sql.SQLException;

class RowCursor2 extends BaseResult
{
  protected int[] columnIndexes = null;
  protected EntrySource buffer = null;
  protected StorageLayout valueStore = null;
  protected boolean hasIndex = false;
  protected ConnectionHandle source = null;

  protected RowCursor2(QueryPlan plan, CursorState state, Object[] columns, int pageSize, int fetchDirection, int pageJump) throws SQLException {
    super(state, columns, pageSize, fetchDirection);
    this.columnIndexes = plan.bindings.columnIndexes;
    if (state.pageStore != null) {
      // The binding columns and the state's values reach the layout only when bindings.forwardOnly
      // is non-null; otherwise both are passed as null.
      this.valueStore = new StorageLayout(state.pageStore, plan.bindings.forwardOnly == null ? null : plan.bindings.columns, plan.bindings.forwardOnly == null ? null : state.values, pageJump);
    }
    this.hasIndex = (plan.bindings.columns != null);
  }

  @Override
  protected void release() {
    super.release();
    this.columnIndexes = null;
    // The buffer is closed and nulled together, so a second release does not close it again.
    if (this.buffer != null) {
      this.buffer.close();
      this.buffer = null;
    }
  }
}
