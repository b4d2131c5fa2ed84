/*
 * Connects a session to a location holding JSON files, opening whole files as pooled databases and
 * named tables inside them as pooled tables. The constructor binds the database path with the json
 * suffix list. The open methods pass the connection's database id, session and parse options on to
 * the pools.
 */
package com.dorlafen.sql.json;

import com.dorlafen.config.ConnectionUrl;
import com.dorlafen.global.Clock;
import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.json.JsonObject2;
import com.dorlafen.sql.AbstractTable;
import com.dorlafen.sql.TableDdlExecutor;
import com.dorlafen.transfer.FileOperation;
import com.dorlafen.transfer.DatabaseFile;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.Session;

import java.sql.SQLException;

public final class JsonConnection extends TableDdlExecutor {

	private final static String wantedSuffix[] = { "json" };

	public JsonConnection(Session ci, ConnectionUrl dc) throws SQLException {
		super(ci, dc, wantedSuffix);
		// The session id is the current clock value modulo 4096.
		ci.sessionId = (int) (Clock.currentTime() % (1024 << 2));
		bindPath(getDatabasePath(), ci, getDatabaseSuffixes());
	}

	protected FileOperation openFileOperation(DatabaseFile tf, int mode) throws SQLException {
		JsonDatabase dbf = null;
		dbf = JsonDatabase.openDatabase(getDbId(), (FileNode) tf, mode, getSession());
		return dbf;
	}

	protected AbstractTable openTableForUpdate(DatabaseFile db, QualifiedName tn, int mode)
			throws SQLException {
		AbstractTable dbFile;
		dbFile = JsonTable.openTable(getDbId(), (FileNode) db, tn.getTableName(), getParseOptions(), this, mode, getSession());
		return dbFile;
	}

	/**
	 * The returned bytes are a new, empty JsonObject2 written as UTF-8 text, so they do not depend
	 * on f.
	 */
	protected byte[] getDatabaseBytes(DatabaseFile f) throws SQLException {
		JsonObject2 json = new JsonObject2();
		return ValueConverter
				.toBytes(json.toString(), "UTF-8");
	}

}
