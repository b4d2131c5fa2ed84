package com.dorlafen.storage;

import static org.junit.Assert.*;

import org.junit.Test;

public class LobHandleTest {

	@Test
	public void urlKindFromThePrefix() {
		assertEquals(1, LobHandle.urlKind("_memory_"));
		assertEquals(1, LobHandle.urlKind("_MEMORY_/db"));
		assertEquals(0, LobHandle.urlKind("_memory_db"));
		assertEquals(2, LobHandle.urlKind("sftp://u:p@127.0.0.1:2222/dir"));
		assertEquals(3, LobHandle.urlKind("http://127.0.0.1/t.dbf"));
		assertEquals(4, LobHandle.urlKind("HTTPS://127.0.0.1/t.dbf"));
		assertEquals(5, LobHandle.urlKind("ftp://127.0.0.1/d;mode=active"));
		assertEquals(6, LobHandle.urlKind("smb://127.0.0.1/share/"));
		assertEquals(0, LobHandle.urlKind("c:/data/t.dbf"));
		assertEquals(0, LobHandle.urlKind("sub/t.dbf"));
		assertEquals(0, LobHandle.urlKind(null));
	}
}
