/*
 * Base for sources read from a file in a session; subclasses open the file and build the result.
 */
package com.dorlafen.table;

import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.Session;

abstract class FileStatementBase extends XmlSource {
	protected FileNode file;

	protected Session session;

	protected FileStatementBase(FileNode file, Session session) {
		this.file = file;
		this.session = session;
	}

}
