package com.dorlafen.transfer;

import com.dorlafen.global.SQLState;

import java.sql.SQLException;

/** Opens the compressor of a compressed file by its suffix: a .gz file takes gzip members. */
final class Compressors {

	private Compressors() {
	}

	static Compressor open(DatabaseFile file) throws SQLException {
		String suffix = file.getSuffix();
		if (suffix == null || !suffix.equalsIgnoreCase("gz"))
			throw SQLState.SQLException(file + " isn't a compressed file this driver writes (.gz).", 393216);
		// mode 3 reads and writes, creating a missing file
		return new Compressor(FileFactory.open(file, 3, 0, file.getOptions()));
	}
}
