package com.dorlafen.sql.common;

import com.dorlafen.global.LobSink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;

public class ByteArrayLobStream extends ByteArrayOutputStream {
	LobSink sink;

	public ByteArrayLobStream(LobSink sink) {
		this.sink = sink;
	}

	public void close() throws IOException {
		super.close();

		if (sink != null) {
			try {
				// Bytes reach the sink only on close, from position 1; a sink error is
				// rethrown as an IOException.
				sink.fillBytes(1, toByteArray()); // 将写入的数据交给sink
			} catch (SQLException e) {
				throw new IOException(e);
			}
		}
	}
}
