package com.dorlafen.sql.text;

import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.ObjectFactory;
import com.dorlafen.storage.Session;

import java.sql.SQLException;

/**
 * Makes the TextTable2 that TextTable2.openTable's pool keeps under a table's key. creator is the
 * Object[] {FileNode, TextFormat, TextTableProvider} openTable gives. The definition is the one the
 * pool kept under the key (ensureTable leaves it there), else the provider's, else for a native
 * binary file the one in its header; a CSV file without one is read with its columns still to be
 * found from its text. No definition gives null, which openTable reports.
 */
final class TextTableFactory implements ObjectFactory {

	TextTableFactory() {
	}

	public Object create(String key, int mask, Object creator, int priority, Session session, Object old) throws SQLException {
		Object[] args = (Object[]) creator;
		FileNode file = (FileNode) args[0];
		TextFormat format = (TextFormat) args[1];
		TextTableProvider provider = (TextTableProvider) args[2];
		ColumnList spec = old instanceof ColumnList ? (ColumnList) old : (ColumnList) provider.specCache.get(key);
		if (spec == null) {
			if (format != null) {
				spec = new ColumnList(provider.getExportFormat(), format, provider.createTableItem);
			} else if (file.isFile()) {
				spec = TextTable2.readTableSpec(provider.getExportFormat(), file, 1, mask, session);
			}
			if (spec == null) {
				return null;
			}
			provider.specCache.put(true, key, spec);
		}
		// the last two as DbfTableFactory gives them to the table base
		return new TextTable2(key, file, spec, priority, mask, session.lockTimeout, session.accessMode);
	}
}
