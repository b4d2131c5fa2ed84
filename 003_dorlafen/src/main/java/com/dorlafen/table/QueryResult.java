/*
 * File-backed document whose root node can be parsed from, and written back to, its file. execute
 * opens a stream and builds a query result. release closes both and notifies any waiters.
 * prepareTarget serializes the node to a target file; for its own file it writes through a
 * temporary file when one is used and swaps the new stream in. The busy flag decides whether
 * writing back to the same file is needed at all.
 */
package com.dorlafen.table;

import com.dorlafen.global.CharArrayBuffer;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.EvalConfig;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.ErrorWrap;
import com.dorlafen.storage.FileEntry;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.FileOpener;
import com.dorlafen.storage.Session;
import com.dorlafen.xml.DelegatingNode;
import com.dorlafen.xml.XmlNode;
import com.dorlafen.xpath.BackgroundJob;

import java.sql.SQLException;

public class QueryResult extends FileStatementBase {
	public DelegatingNode getNode() {
		return this.node;
	}

	public XmlNode getDelegateNode() {
		return this.node.getDelegate();
	}

	/** The root node (JsonDatabase's and AbstractDatabase's name for getDelegateNode). */
	public XmlNode getRoot() {
		return this.node.getDelegate();
	}

	/** BaseConnection's name for getRoot (a named document's data; null while it has none). */
	public XmlNode getData() {
		return getRoot();
	}

	private DelegatingNode node;
	private String name;
	private AbstractLobStream lob;

	/**
	 * When true, the node has changes that must be written even to its own file.
	 */
	private transient boolean busy = false;

	public QueryResult(DelegatingNode node, FileNode file, 
			AbstractLobStream lob, 
			Session session, String name) {
		super(file, session);
		this.node = node;
		this.lob = lob;
		this.name = name;
	}

	public AbstractLobStream getLob() {
		return this.lob;
	}

	/**
	 * Does nothing unless execute has completed. It closes the result, flushes and drops the
	 * stream, then notifies threads that wait on this object.
	 */
	public void release() throws SQLException {
		if ( this.done ) {
			this.done = false;
			try {
				if ( this.result != null ) {
					this.result.close();
					this.result = null;
				}
				if ( this.lob != null ) {
					this.lob.flush();
					this.lob = null;
				}
			} catch( SQLException e ) {
				throw ErrorWrap.
				wrap(e, 
				787202,
				"8");
			}
			BackgroundJob.notifyLock(this);
		}
	}

	/**
	 * May run once per release. An existing stream is reused, so a stream given to the constructor
	 * or kept by prepareTarget is not reopened.
	 */
	public void execute(boolean updateAllowed, EvalConfig config) throws SQLException {
		if ( this.done )
			throw SQLState.SQLException("2",
					787202);
		// Only a regular file can be opened; any other kind fails with a message naming it.
		if ( this.lob == null ) {
			try {
				if ( !file.isFile() )
					throw SQLState.SQLException(""+file+" is not a file.",
								787202);
				this.lob = FileOpener.
							open(
							this.file, 6,
							4096,
							this.session);
			} catch ( SQLException e ) {
				throw ErrorWrap.
						wrap(e, 
						787202,
						"8");
			}
		}
		this.result = config.createQueryStatement(
				updateAllowed, this.lob, true, name);
		// name is passed to createQueryStatement and later to writeTo; an encoding reported by the
		// result replaces it unless the two match ignoring case.
		if ( this.result.getEncoding() != null &&
			 !this.result.getEncoding().equalsIgnoreCase(this.name) ) {
			this.name = this.result.getEncoding();
		}
		this.done = true;
	}

	/**
	 * Writes the node to target and returns the open stream. It returns null when the target is
	 * this document's own file and nothing is busy. A recorded parse error is thrown, as-is when
	 * it is an SQLException and wrapped otherwise, before anything is written.
	 */
	public AbstractLobStream prepareTarget( FileNode target ) throws SQLException {
		AbstractLobStream result = null;
		boolean isSame = file.equals(target);
		if ( !this.isBusy() && isSame )
			return null;
		// a document whose background parse failed is cut short: it is not written back
		if ( this.parseError != null )
			throw this.parseError instanceof SQLException ? (SQLException) this.parseError
					: SQLState.SQLException(this.parseError.toString(), 787202);
		// A writable regular file that is its own target is written through a temporary file and
		// then replaced, so the file being read is not truncated under its reader.
		boolean replaceSelf = isSame && file.isFile() &&
				!file.isReadOnly();
		FileNode tmp = replaceSelf ? target.createTemp() :
					target;
		result = FileOpener.open(tmp, 1, 
				4096, this.session);
		boolean written = false;
		try {
			result.truncateAt(0L);
			this.node.writeTo(result, new 
						CharArrayBuffer(),  this.name );
			written = true;
		} finally {
			// On a failed write only the new stream is closed; the temporary file stays where it
			// is.
			if ( !written )
				result.close();
		}
		if ( isSame ) {
			this.setBusy(false);
			if ( this.lob != null ) {
				this.lob.flush();
			}
			// A FileEntry swaps in the temporary file itself. Otherwise the target is deleted, the
			// temporary file renamed onto it, and a new stream opened on the renamed file.
			if ( target instanceof FileEntry ) {
				if ( replaceSelf )
					((FileEntry)target).replaceWith(tmp);
			} else if ( replaceSelf ) {
				target.delete();
				result.flush();
				tmp.renameTo(target);
				result = FileOpener.
						open(target, 1,
								4096,
								this.session);
			}
			// A document that was holding a stream now holds the new one, so later reads see the
			// written content.
			if ( this.lob != null )
				this.lob = result;
		}
		return result;
	}

	public synchronized void setLimit( int limit ) throws SQLException {
		if ( this.lob != null )
			this.lob.setCapacity(limit);
	}

	public boolean isBusy() {
		return this.busy;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	/**
	 * Blocks on lock's monitor until another thread notifies it. An interrupt ends the wait and
	 * sets the thread's interrupt flag again.
	 */
	public static void waitOn( QueryResult lock ) {
		synchronized( lock ) {
			try {
				lock.wait();
			} catch ( InterruptedException e ) {
				Thread.currentThread().interrupt();
			}
		}
	}

}
