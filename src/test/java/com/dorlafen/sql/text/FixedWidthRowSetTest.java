package com.dorlafen.sql.text;

import static org.junit.Assert.*;

import com.dorlafen.io.LobStore;
import com.dorlafen.sql.ResultSetColumn;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.FileOpener;
import com.dorlafen.storage.Session;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Types;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FixedWidthRowSetTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void delimitedFieldsBecomeRecordSlotsAndWriteBack() throws Exception {
		Session s = new Session(0, tmp.getRoot().getPath(), new java.util.Properties(), null);
		File f = tmp.newFile("t.dat");
		String longText = "world, longer than twenty bytes";
		Files.write(f.toPath(), ("001hello\n002" + longText + "\n").getBytes(StandardCharsets.UTF_8));
		new File(tmp.getRoot(), "t.vli").createNewFile();

		ColumnList meta = new ColumnList(null, null, false);
		ResultSetColumn id = new ResultSetColumn(Types.CHAR, 3, 0, null);
		id.setName("id");
		ResultSetColumn memo = new ResultSetColumn(Types.LONGVARCHAR, 0, 0, null);
		memo.setName("memo");
		memo.setDefaultValue("\n");
		meta.columns = new FixedWidthColumn[] {new FixedWidthColumn(id, meta, "UTF-8"),
				new FixedWidthColumn(memo, meta, "UTF-8")};
		meta.columns[1].offset = 3;
		meta.recordLength = 3 + 20 + 1;
		FileNode node = new FileNode(f);
		FileNode lob = new FileNode(new File(tmp.getRoot(), "t.lob"));
		LobStore store = new LobStore(lob, 2, 0, s);
		FixedWidthRowSet rows = new FixedWidthRowSet(FileOpener.open(node, 2, 0, s), new com.dorlafen.transfer.LocalFile(f, s),
				meta, store, 2, 0, s);
		// the stale side file is gone
		assertFalse(new File(tmp.getRoot(), "t.vli").exists());
		assertEquals(2 * 24, rows.getLength());

		byte[] rec = new byte[24];
		rows.readAt(0, rec, 0, 24);
		assertEquals("001", new String(rec, 0, 3, StandardCharsets.UTF_8));
		assertEquals(5, rec[3]);
		assertEquals("hello", new String(rec, 4, 5, StandardCharsets.UTF_8));
		assertEquals(' ', rec[23]);
		byte[] rec2 = new byte[24];
		rows.readAt(24, rec2, 0, 24);
		// 20 bytes or more go to the LOB store; the slot keeps tag 20 and the value's id
		assertEquals(20, rec2[3]);
		int lobId = com.dorlafen.global.ByteCodec.readInt(rec2, 4, 4);
		assertEquals(longText, new String(store.load(lobId), StandardCharsets.UTF_8));

		// a shorter value is padded with spaces before its delimiter and stays in place
		rec[3] = 2;
		rows.writeAt(0, rec, 0, 24);
		rows.close();
		store.close();
		assertEquals("001he   \n002" + longText + "\n", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void pascalFieldsAndRowsThatGrowMoveToTheEnd() throws Exception {
		Session s = new Session(0, tmp.getRoot().getPath(), new java.util.Properties(), null);
		File f = tmp.newFile("p.dat");
		Files.write(f.toPath(), new byte[] {'a', 2, 'x', 'y', 'b', 1, 'z'});
		ColumnList meta = new ColumnList(null, null, false);
		ResultSetColumn key = new ResultSetColumn(Types.CHAR, 1, 0, null);
		key.setName("k");
		ResultSetColumn text = new ResultSetColumn(Types.LONGVARCHAR, 0, 0, null);
		text.setName("t");
		text.setDefaultValue("pascalstring");
		meta.columns = new FixedWidthColumn[] {new FixedWidthColumn(key, meta, "UTF-8"),
				new FixedWidthColumn(text, meta, "UTF-8")};
		meta.columns[1].offset = 1;
		meta.recordLength = 1 + 20 + 1;
		FixedWidthRowSet rows = new FixedWidthRowSet(FileOpener.open(new FileNode(f), 2, 0, s), new FileNode(f),
				meta, null, 2, 0, s);
		byte[] rec = new byte[22];
		rows.readAt(22, rec, 0, 22);
		assertEquals('b', rec[0]);
		assertEquals(1, rec[1]);
		assertEquals('z', rec[2]);
		// the first row's text grows by one byte: it cannot stay, so it is emptied and appended as row 3
		rows.readAt(0, rec, 0, 22);
		rec[1] = 3;
		rec[4] = '!';
		rows.writeAt(0, rec, 0, 22);
		assertEquals(3 * 22, rows.getLength());
		assertTrue(rows.isDeleted(1));
		rows.readAt(44, rec, 0, 22);
		assertEquals("xy!", new String(rec, 2, 3, StandardCharsets.UTF_8));
		rows.close();
		// the second row is untouched, the moved row stands at the end
		byte[] file = Files.readAllBytes(f.toPath());
		assertEquals(12, file.length);
		assertArrayEquals(new byte[] {'b', 1, 'z', 'a', 3, 'x', 'y', '!'}, java.util.Arrays.copyOfRange(file, 4, 12));
	}
}
