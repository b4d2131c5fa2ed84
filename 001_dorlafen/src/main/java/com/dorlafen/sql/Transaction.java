/*
 * Tracks one session's transaction: recorded statements, connection tasks looked up by isolation,
 * name and data source, savepoints, record locks to release afterwards, and a descriptor-keyed
 * cache. For isolation 2, 4 or 8, commit applies each statement in order and undoes earlier ones
 * on failure. For isolation 1, 2, 4 or 8 it releases statements that have an owner, and each
 * successful commit releases idle tasks and clears statements and savepoints. Rollback undoes
 * statements newest first, down to the statement and task counts stored in a savepoint. Post
 * actions run after every commit, whether it succeeded or not.
 */
package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.connection.Session2;
import com.dorlafen.storage.DataSource;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.BaseCache;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

public class Transaction {
    /**
     * NONE outside commit and rollback, ACTIVE during commit, ROLLING_BACK during rollbackRange;
     * both set it back to NONE in a finally block.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_ROLLING_BACK = 2;

    public int state;
    protected Session2 owner;

    public boolean autoCommit = true;
    public boolean readOnly = false;
    public int isolation = 0;
    public int holdability = 1;

    private ObjectArrayList pendingTasks = new ObjectArrayList();
    /**
     * Order matters: commit applies these first to last, rollback undoes them last to first, and
     * savepoints remember counts into this list.
     */
    protected ObjectArrayList statements = new ObjectArrayList();
    private ObjectArrayList savepoints = new ObjectArrayList();
    private ObjectArrayList postActions = new ObjectArrayList();
    private BaseCache cache;

    public Transaction(Session2 owner) {
        cache = new BaseCache(50, true);
        this.owner = owner;
    }

    protected void finalize() {
        closeAll();
    }
    
    /**
     * Tasks are refreshed and closed newest first, with close errors ignored; then tasks,
     * statements, savepoints and cache are emptied.
     */
    protected void closeAll() {
        if (pendingTasks.size() > 0) {
            for (int i = pendingTasks.size() -1; i >= 0; i--) {
                ConnectionState task = (ConnectionState)pendingTasks.itemAt(i);
                task.refresh();
                try {
                    task.decrementAndClose(0);
                }
                catch (SQLException ex) {}
            }
        }
        pendingTasks.clear();
        statements.clear();
        savepoints.clear();
        cache.clear();
    }
    
    public void addStatement(AbstractRowValue statement) 
            throws SQLException {
        statements.add(statement);
    }

    protected void addTask(ConnectionState session) {
        synchronized (pendingTasks) {
            pendingTasks.add(session);
        }
    }

    /**
     * find receives a key array of isolation level, name and data source; a negative index means
     * no task, which is returned as null.
     */
    protected ConnectionState findTask(QualifiedName name, DataSource source) {
        synchronized (pendingTasks) {
            int at = pendingTasks.find(
                new Object[] {
                new Integer(isolation), name, source});
            return at < 0 ? null : (ConnectionState)pendingTasks.get(at);
        }
    }

    /**
     * Walks backwards so removeAt does not shift entries not yet visited. Each task is reset, and
     * those with a reference count of at most 1 are removed and closed, with close errors ignored.
     */
    private void releaseUnused() {
        synchronized (pendingTasks) {
            for (int i = pendingTasks.size() - 1; i >= 0; i--) {
                ConnectionState task = (ConnectionState)pendingTasks.get(i);
                task.reset();
                if (task.getRefCount() <= 1) {
                    pendingTasks.removeAt(i);
                    try {
                        task.decrementAndClose(0);
                    }
                    catch (SQLException ex) {}
                }
            }
        }
    }

    /**
     * Like releaseUnused, but only for positions first and above, and it calls refresh instead of
     * reset; releaseFrom(0) covers every task.
     */
    private void releaseFrom(int first) {
        synchronized (pendingTasks) {
            for (int i = pendingTasks.size() - 1; i >= first; i--) {
                ConnectionState task = (ConnectionState)pendingTasks.get(i);
                task.refresh();
                if (task.getRefCount() <= 1) {
                    pendingTasks.removeAt(i);
                    try {
                        task.decrementAndClose(0);
                    }
                    catch (SQLException ex) {}
                }
            }
        }
    }

    /**
     * Isolation 2, 4 and 8 apply statements and then fall through to the release step of isolation
     * 1; other values only release idle tasks and clear the lists. The finally block sets state
     * back to NONE and runs post actions even when the commit fails.
     */
    protected void commit() 
            throws SQLException {
        state = STATE_ACTIVE;
        try {
            switch (isolation) {
		 case 2:
                 case 4:
                 case 8:
                    int rowId=0;
                    byte[] rowKey=null;
                    for (int i = 0; i < statements.size(); i++) {
                         AbstractRowValue statement=(AbstractRowValue)statements.get(i);
                         // For kind 62 the old row id or key is captured before apply, since the
                         // event may carry a new one afterwards.
                         if(statement.kind==62){
                             if(statement instanceof RowUpdate)
                                 rowId=((RowUpdate)statement).rowId;
                            else if(statement instanceof ChangeEvent)
                                rowKey=((ChangeEvent)statement).rowKey;
                            else
                                rowId=((IndexedRow)statement).key;
                        }
                        try{
                             statement.apply();
                             // After apply, the target is updated with the old id, and later
                             // statements aimed at the same target that still carry the old id get
                             // the event's new id. Example: an update of row 7 whose event now
                             // holds 12 makes a later update of row 7 on the same result set use
                             // 12.
                             if(statement.kind==62){
                                 if(statement instanceof RowUpdate){
                                     RowUpdate event=(RowUpdate)statement;
                                     ((RowCacheResultSet)event.statement).bindRow(rowId,event);
                                     for (int j = i + 1; j < statements.size(); j++) {
                                         RowUpdate pending = (RowUpdate)statements.get(j);
                                         if(pending.rowId==rowId && pending.statement==event.statement)
                                             pending.rowId=event.rowId;
                                     }
                                 }else if(statement instanceof ChangeEvent){
                                     ChangeEvent event=(ChangeEvent)statement;
                                     ((TableCursor)event.cursor).evictRow(rowKey,event);
                                     for (int j = i + 1; j < statements.size(); j++) {
                                          ChangeEvent pending = (ChangeEvent)statements.get(j);
                                          if(ArrayUtils.equals(pending.rowKey,rowKey) && pending.cursor==event.cursor)
                                              pending.rowKey=event.rowKey;
                                      }
                                 }else{
                                     IndexedRow event=(IndexedRow)statement;
                                     ((IndexedTable)event.table).removeRow(rowId,event);
                                     for (int j = i + 1; j < statements.size(); j++) {
                                          IndexedRow pending = (IndexedRow)statements.get(j);
                                          if(pending.key==rowId && pending.table==event.table)
                                              pending.key=event.key;
                                      }
                                  }
                             }
                        }catch(SQLException ex){
                                    // undo the statements already applied, newest first
                                    SQLException first=ex;
                                    // Only statements before the failing one are undone, newest
                                    // first with undo(true). Each undo error is chained in front
                                    // of the earlier ones, and the chain is wrapped in a commit
                                    // failure with code 262144.
                                    for (int k = i - 1; k >= 0; k--) {
                                        AbstractRowValue event = (AbstractRowValue)statements.get(k);
                                        try {
                                             event.undo(true);
                                       } catch (SQLException error) {
                                           error.setNextException (first);
                                           first = error;
                                       }
                                    }
                                     SQLException same=SQLState.SQLException("commit failed:"+first.getMessage(),
                                                                  262144);
                                    same.setNextException(first);
                                    throw same;
                          }
                      }
                    case 1:
                         // Statements with an owner are released newest first and release errors
                         // are ignored; statements without an owner are skipped.
                         for (int i = statements.size() - 1; i >= 0; i--) {
                              AbstractRowValue statement = (AbstractRowValue)statements.get(i);
                              if (statement.owner != null) {
                                 try {
                                     statement.release();
                                 }catch(SQLException ex) {}
                            }
                        }
                   default:
               }
                // Not reached when an apply fails, so a failed commit keeps its statements and
                // savepoints.
                releaseUnused();
                statements.clear();
                savepoints.clear();
        } finally {
            state = STATE_NONE;
            runPostActions();
        }
    }

    protected ObjectMap createSavepoint(String name) 
            throws SQLException {
        // A name already in use is removed first, so the new savepoint replaces it; a null name
        // skips that step. The savepoint stores the current statement and task counts.
        if (name != null)
            savepoints.removeNamed(name);
        ObjectMap sp = new ObjectMap(name, statements.size(), pendingTasks.size());
        savepoints.add(sp);
        return sp;
     }

    protected void checkSavepoint(String name) 
            throws SQLException {
        // Removes the named savepoint and fails with code 262144 when none has that name.
        if (!savepoints.removeNamed(name))
             throw SQLState.SQLException("savepoint " + name + " not found",
                             262144);
    }

    protected void rollback() 
            throws SQLException {
        // Undoes every statement, clears all savepoints and releases tasks from position 0.
        rollbackRange(0, statements.size() - 1, 0, 0);
    }

    protected void rollbackTo(String name) 
            throws SQLException {
        int at = savepoints.find(name);
        if (at < 0)
            throw SQLState.SQLException("savepoint " + name + " not found",
                         262144);
        ObjectMap sp = (ObjectMap)savepoints.get(at);
        // Statements from the savepoint's statement count onward are undone, savepoints from its
        // own position onward are removed (the named one included), and tasks from its task count
        // on are released. Example: a savepoint made at 3 statements, with 7 now recorded, undoes
        // statements 6, 5, 4 and 3.
        rollbackRange(sp.statementCount, statements.size() - 1, at, sp.taskCount);
     }

    private void rollbackRange(int first, int end, int firstSp, int lastTask) 
            throws SQLException {
        state = STATE_ROLLING_BACK;
        SQLException head = null;
        try {
            // Every statement in the range is undone, newest first, even when one of them fails;
            // errors are chained with the newest in front.
            for (int i = end; i >= first; i--) {
                AbstractRowValue statement = (AbstractRowValue)statements.itemAt(i);
                try {
                     statement.undo(false);
                } catch (SQLException ex) {
               	   ex.setNextException (head);
                  head = ex;
                }
             }
             // Truncation, savepoint removal and task release all happen before any error is
             // thrown, so the lists are trimmed even when an undo failed.
             while (statements.size() > first)
                 statements.removeAt(statements.size() - 1);
             if (firstSp == 0)
                savepoints.clear();
             else while (savepoints.size() > firstSp)
                 savepoints.removeAt(savepoints.size() - 1);
              releaseFrom(lastTask);
              if (head != null) {
                    SQLException failure=SQLState.SQLException("rollback failed:"+head.getMessage(),
                                           262144);
                    failure.setNextException(head);
                    throw failure;
              }
        } finally {
              state = STATE_NONE;
        }
    }

    public void addPostAction(ConnectionState session, Object id, byte[] key) 
            throws SQLException {
        RecordLock lock = new RecordLock(session, id, key);
        synchronized (postActions) {
            postActions.add(lock);
        }
    }

    private void runPostActions() {
        if (postActions.size() > 0) {
            synchronized (postActions) {
                // Locks are released newest first, with release errors ignored, and the list is
                // then emptied.
                for (int i = postActions.size() - 1; i >= 0; i--) {
                    try {
                        ((RecordLock)postActions.itemAt(i)).release();
                    }
                    catch (SQLException ex) {}
                }
                postActions.clear();
            }
        }
    }

    public void addCacheEntry(CacheKey key) 
            throws SQLException {
        // Keyed by the descriptor, which findCacheEntry uses to find the entry again.
        cache.put(key.getDescriptor(), key);
    }

    protected CacheKey findCacheEntry(ColumnSource descriptor) {
        return (CacheKey)cache.get(descriptor);
    }

}
