/*
 * Describes a PACK DATABASE request with command type 14. writeCommand adds one entry naming the
 * database, followed by the base entries.
 */
package com.dorlafen.sql;

class PackDatabaseCommand extends BaseRequest {
	protected String databaseName;
	protected Boolean compressFlag;
	protected PackDatabaseCommand(Boolean compress, String name) {
		this.commandType = 14;
		// The compress flag is stored, but writeCommand does not write it.
		this.compressFlag = compress;
		this.databaseName = name;
	}

	protected void writeCommand(com.dorlafen.global.ObjectArrayList entries) {
		entries.add(new Object[]{"PACK DATABASE", "DATABASE", this.databaseName, this.owner});
		super.writeCommand(entries);
	}
}
