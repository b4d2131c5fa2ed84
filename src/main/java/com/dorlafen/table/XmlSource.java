package com.dorlafen.table;

import com.dorlafen.global.CharSource;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.sql.EvalConfig;
import com.dorlafen.xml.QName2;

import java.sql.SQLException;

/**
 * A document's text as the parsers read it (a string, a stream, a file): execute opens it, once,
 * and leaves the chars in result until release. The namespaces the parsed document binds are
 * registered here, so the document can be written back with them.
 */
public abstract class XmlSource {

	/** True from execute until release. */
	protected boolean		done;

	/** The chars of the open document. */
	protected CharSource	result;

	/** The error that stopped a background parse of the document, or null: a document cut short
	 * by it is not written back (QueryResult.prepareTarget). */
	public volatile Throwable parseError;

	/** Namespace URI by prefix ("" for the default namespace). */
	private ObjectMap		namespaces;

	/** Opens the document; updateAllowed asks for a source that can be rewound. */
	public abstract void execute(boolean updateAllowed, EvalConfig config) throws SQLException;

	public abstract void release() throws SQLException;

	public boolean isActive() {
		return done;
	}

	public boolean isOpen() {
		return done;
	}

	public void open(boolean updateAllowed, EvalConfig config) throws SQLException {
		execute(updateAllowed, config);
	}

	public CharSource getReader() {
		return result;
	}

	/** Records the namespace of a name the document uses. */
	public synchronized void register(QName2 name, String namespace) {
		if (namespace == null)
			return;
		if (namespaces == null)
			namespaces = new ObjectMap(8);
		String prefix = name.getPrefix();
		namespaces.put(prefix == null ? "" : prefix, namespace);
	}

	/** XmlSession's name for register. */
	public void bind(QName2 name, String namespace) {
		register(name, namespace);
	}
}
