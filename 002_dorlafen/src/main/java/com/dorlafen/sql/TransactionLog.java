/*
 * Tracks one session's transaction. Changes are appended in order, and each savepoint records how
 * many changes and registered BaseTable2 objects existed when it was set. For isolation values 2,
 * 4 and 8, commit prepares every change and finishes the earlier ones in reverse if one fails; it
 * then closes statements no one else uses and clears changes and savepoints. rollback and
 * rollbackTo finish changes backward down to a savepoint's index, trim savepoints and close
 * statements registered after it. Listener entries are written or released when the list is
 * drained, and state names the running phase until a finally block resets it to idle.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ObjectCache;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.common.AbstractSession;
import com.dorlafen.sql.common.ColumnSpec;
import com.dorlafen.storage.FileHeader;

import java.sql.SQLException;

/**
 * 事务日志记录器。
 */
public class TransactionLog {
	/**
	 * 一个事务的各种状态。
	 */
	public static final int
		/**
		 * 闲置状态。例如一个事务提交完之后的状态。
		 */
		STATE_IDLE = 0,
		
		/**
		 * 刷新状态，逐个刷新事务中的修改。
		 */
		STATE_FLUSHING = 1,
		
		/**
		 * 提交事务状态。
		 */
		STATE_COMMITTING = 2,
		
		/**
		 * 回滚事务状态。
		 */
		STATE_ROLLING_BACK = 3;

	/**
	 * 事务的状态。
	 */
	public int state;

	/**
	 * 连接对象。
	 */
	protected AbstractSession connection;

	/**
	 * 是否自动提交。
	 */
	public boolean autoCommit = true;

	/**
	 * 是否保持Cursor。
	 */
	public boolean holdCursors = false;
	
	/**
	 * 事务隔离度。
	 */
	public int isolation = 0;
	
	/**
	 * ResultSet的并发类型。
	 */
	public int concurrency = 1;

	/**
	 * 在执行本事务期间打开的所有的BaseTable2对象。
	 */
	private ObjectArrayList statements
		= new ObjectArrayList();

	/**
	 * 已执行的修改操作的列表
	 */
	protected ObjectArrayList changes
		= new ObjectArrayList();

	/**
	 * 已经登记的SAVEPOINT对象。
	 */
	private ObjectArrayList savepoints
		= new ObjectArrayList();

	/**
	 * 提交完成或回滚后发生注册的回调对象（Callback）。
	 */
	private ObjectArrayList listeners
		= new ObjectArrayList();
	
	/**
	 * 哈希表，在事务期间缓存数据结果。
	 */
	private ObjectCache cache
		= new ObjectCache(50, true);

	/**
	 * 根据连接对象构造一个事务日志对象。
	 * @param session 开始事务的连接。
	 */
	public TransactionLog(AbstractSession session) {
		connection = session;
	}

	/**
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() {
		releaseResources();
	}

	/**
	 * 资源释放。
	 */
	protected void releaseResources() {
		if (statements.size() > 0)
			for (int i = statements.size()-1; i >= 0; i--) {
				BaseTable2 statement = (BaseTable2) statements.removeAt(i);
				statement.onClear();
				try {
					// 关闭下游Session
					statement.closeSession(0);
				} catch (SQLException e) {
				}
			}
		statements.clear();
		changes.clear();
		savepoints.clear();
		cache.clear();
	}

	/**
	 * 记录事务中对单个记录的修改。
	 * @param change 一个原子修改操作。
	 * @throws SQLException 如发生错误，则抛出异常。
	 */
	public void addChange(Change change) throws SQLException {
		changes.add(change);
	}
	
	/**
	 * 注册一个正在被使用的BaseTable2对象。
	 * @param stt 要注册的BaseTable2对象。
	 */
	protected void registerStatement(BaseTable2 stt) {
		synchronized (statements) {
			statements.add(stt);
		}
	}

	/**
	 * 根据隔离度、表名和文件头查找一个BaseTable2对象，找到的对象从列表中取出。
	 * @param table 表名。
	 * @param header 文件头。
	 * @return 找到的BaseTable2对象，没找到则返回null。
	 */
	protected BaseTable2 findStatement(ColumnSpec table, FileHeader header) {
		BaseTable2 stt;
		synchronized (statements) {
			// The key uses the isolation in effect at call time, and the object found is left in
			// the list.
			int i = statements.find(new Object[] {new Integer(isolation), table, header});
			stt = (i < 0) ? null : (BaseTable2) statements.get(i);
		}
		return stt;
	}

	/**
	 * 关闭本事务期间打开的BaseTable2，并移除不再被使用的对象。
	 */
	private void removeUnusedStatements() {
		synchronized (statements) {
			for (int i = statements.size()-1; i >= 0; i--) {
				BaseTable2 stt = (BaseTable2) statements.get(i);
				// onClose runs on every registered object, including those kept because their use
				// count is above 1.
				stt.onClose();
				// 只被本事务使用的对象才移除并关闭
				if (stt.getUseCount() <= 1) {
					statements.removeAt(i);
					try {
						stt.closeSession(0);
					} catch (SQLException e) {
					}
				}
			}
		}
	}

	/**
	 * 清除从指定位置开始登记的所有BaseTable2。
	 * 通常回滚动作调用本方法。
	 */
	private void closeStatementsFrom(int first) {
		synchronized (statements) {
			// Only indexes at or above first are visited, so objects registered before the
			// savepoint stay; a first of 0 visits them all.
			for (int i = statements.size()-1; i >= first; i--) {
				BaseTable2 stt = (BaseTable2) statements.get(i);
				stt.onClear();
				// 只被本事务使用的对象才移除并关闭
				if (stt.getUseCount() <= 1) {
					statements.removeAt(i);
					try {
						stt.closeSession(0);
					} catch (SQLException e) {
					}
				}
			}
		}
	}

	/**
	 * 遍历所有修改，完成刷新操作。
	 * @return 是否刷新成功。
	 */
	protected boolean flushChanges() {
		try {
			state = STATE_FLUSHING;
			
			// Changes flush in the order they were added. The first false result or exception
			// drains the listeners and returns false, and the finally block still resets state.
			for (int i = 0; i < changes.size(); i++) {
				Change change = (Change) changes.get(i);
				try {
					if (!change.flush()) {
						notifyListeners();
						return false;
					}
				} catch (SQLException e) {
					notifyListeners();
					return false;
				}
			}

			return true;
		} finally {
			state = STATE_IDLE;
		}
	}

	/**
	 * 执行提交操作。
	 * @throws SQLException 如提交时发生任何错误则抛出本异常。
	 */
	protected void commit() throws SQLException {
		try {
			state = STATE_COMMITTING;

			// Any other isolation value skips preparation and goes straight to closing statements
			// and clearing the lists.
			switch (isolation) {
				case 2:
				case 4:
				case 8:
					prepareChanges();
					int i = 0;
					for (; i < changes.size(); i++) {
						Change change = (Change) changes.get(i);
						try {
							change.prepare();
						} catch (SQLException e) {
							// 撤消之前已经准备好的修改
							SQLException e2 = e;
							// Example: if change 3 fails, changes 2, 1 and 0 are finished with
							// true in that order; each finish error is chained in front, so the
							// newest error leads the chain that gets wrapped and thrown.
							for (int j = i-1; j >= 0; j--) {
								change = (Change) changes.get(j);
								try {
									change.finish(true);
								} catch (SQLException e1) {
									e1.setNextException(e2);
									e2 = e1;
								}
							}

							e = SQLState.SQLException(
								"commit failed:" + e2.getMessage(),
								262144);
							e.setNextException(e2);
							throw e;
						}
					}
					break;
				default:
					break;
			}

			// Reached only when no prepare failed; the finally block notifies listeners on both
			// success and failure.
			removeUnusedStatements();
			changes.clear();
			savepoints.clear();
		} finally {
			notifyListeners();
			state = STATE_IDLE;
		}
	}

	/**
	 * 执行SAVEPOINT。
	 * @param name 别名。
	 * @return Savepoint对象。
	 * @throws SQLException 如发生错误，则抛出异常。
	 */
	protected Savepoint setSavepoint(String name) throws SQLException {
		if (name != null)
			// 同名的SAVEPOINT将被取代
			savepoints.remove(name);

		// With 5 changes and 2 statements, a later rollbackTo this savepoint finishes changes from
		// index 5 upward and closes statements from index 2 upward.
		Savepoint savepoint = new Savepoint(name, changes.size(), statements.size());
		savepoints.add(savepoint);
		return savepoint;
	}

	/**
	 * 释放一个SAVEPOINT。
	 * @param name SAVEPOINT别名。
	 * @throws SQLException 命名的SAVEPOINT在当前事务日志中不存在则抛出本异常。
	 */
	protected void releaseSavepoint(String name) throws SQLException  {
		if (!savepoints.remove(name))
			throw SQLState.SQLException("savepoint " + name + " not found", 262144);
	}

	/**
	 * 执行回滚操作。
	 */
	protected void rollback() throws SQLException {
		// A savepoint index of 0 clears all savepoints, and a start of 0 closes all statements;
		// with no changes, to is -1 and the loop does nothing.
		rollbackChanges(0, changes.size()-1, 0, 0);
	}
	
	/**
	 * 回滚到指定的SAVEPOINT。
	 * @param name SAVEPOINT别名。
	 * @throws SQLException 命名的SAVEPOINT不存在或回滚失败则抛出本异常。
	 */
	protected void rollbackTo(String name) throws SQLException {
		int i = savepoints.find(name);
		if (i < 0)
			throw SQLState.SQLException("savepoint " + name + " not found", 262144);
		Savepoint savepoint = (Savepoint) savepoints.get(i);
		// Passing the savepoint's own index i trims the list to size i, which removes this
		// savepoint and every later one.
		rollbackChanges(savepoint.changeIndex, changes.size()-1, i, savepoint.statementIndex);
	}

	private void rollbackChanges(int from, int to, int si, int use_count) throws SQLException {
		try {
			state = STATE_ROLLING_BACK;

			SQLException e = null;
			int i = to;
			// Every change down to from is removed and finished with false, even after one fails;
			// errors are chained newest first.
			for (; i >= from; i--) {
				Change change = (Change) changes.removeAt(i);
				try {
					change.finish(false);
				} catch (SQLException e1) {
					e1.setNextException(e);
					e = e1;
				}
			}
			
			if (si == 0)
				savepoints.clear();
			else
				while (savepoints.size() > si)
					savepoints.removeAt(savepoints.size()-1);
			
			// 清除从use_count开始登记的所有BaseTable2
			closeStatementsFrom(use_count);
			
			// The error is thrown only after savepoints and statements are trimmed, so trimming
			// happens even when a change failed.
			if (e != null) {
				SQLException e1 = SQLState.SQLException(
					"rollback failed:" + e.getMessage(),
					262144);
				e1.setNextException(e);
				throw e1;
			}
		} finally {
			state = STATE_IDLE;
		}
	}
	
	/**
	 * 登记一个提交完成或回滚后需要回调的对象。
	 * @param s 要登记的对象。
	 */
	public void addPendingStatement(AbstractTypedValue s) {
		synchronized (listeners) {
			listeners.add(s);
		}
	}
	
	/**
	 * Locks added here are released, not written, when notifyListeners drains the list.
	 */
	public void addCallback(RecordLock lock) {
		synchronized (listeners) {
			listeners.add(lock);
		}
	}
	
	private void prepareChanges() throws SQLException {
		try {
			for (int i = 0; i < changes.size(); i++) {
				Change change = (Change) changes.get(i);
				if (change instanceof AbstractTypedValue) {
					AbstractTypedValue s = (AbstractTypedValue) change;
					// Only typed values whose accepts returns true for this log become listeners;
					// an exception drains the current listeners and is rethrown wrapped.
					if (s.accepts(this))
						addPendingStatement(s);
				}
			}
		} catch (SQLException e) {
			notifyListeners();
			SQLException e1 = SQLState.SQLException(
				"prepare failed:" + e.getMessage(),
				262144);
			e1.setNextException(e);
			throw e1;
		}
	}
	
	private void notifyListeners() {
		synchronized (listeners) {
			// Entries are drained newest first and removed before being called, so each
			// registration fires at most once and one failure does not stop the rest.
			for (int i = listeners.size() - 1; i >= 0; i--) {
				try {
					Object o = listeners.removeAt(i);
					if (o instanceof AbstractTypedValue)
						((AbstractTypedValue) o).write(this);
					else if (o instanceof RecordLock)
						((RecordLock) o).release();
				} catch (SQLException e) {
				}
			}
		}
	}
	
	public void cacheEntry(NamedValue entry) throws SQLException {
		cache.put(entry.getName(), entry);
	}
	
	protected NamedValue getCached(String name) {
		return (NamedValue) cache.get(name);
	}
}
