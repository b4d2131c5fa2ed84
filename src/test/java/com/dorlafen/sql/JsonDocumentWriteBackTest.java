package com.dorlafen.sql;

import static org.junit.Assert.*;

import com.dorlafen.global.EvalContext;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.Session;
import com.dorlafen.table.QueryResult;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import org.junit.Test;

public class JsonDocumentWriteBackTest {

	@Test
	public void commentsAndNullsSurviveWriteBack() throws Exception {
		File file = File.createTempFile("doc", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), "/* head */ {\"a\": 1 // one\n, \"b\": [null, 2]}".getBytes("UTF-8"));
		EvalConfig config = new EvalConfig(new EvalContext(0, 2), new Session(0, file.getParent(), new Properties(), null));
		QueryResult doc = config.getCursor(new FileNode(file), null, false);
		doc.setBusy(true);
		doc.prepareTarget(new FileNode(file));
		String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(text, text.contains("// one\n"));
		String again = String.valueOf(config.getCursor(new FileNode(file), null, true).getRoot());
		assertTrue(again, again.contains("\"a\":1") && again.contains("\"b\":[null,2]"));
	}

	@Test
	public void textCutOffInsideAnObjectIsASyntaxError() throws Exception {
		File file = File.createTempFile("cut", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), "{\"a\": [1, 2], \"b\": 3".getBytes("UTF-8"));
		EvalConfig config = new EvalConfig(new EvalContext(0, 2), new Session(0, file.getParent(), new Properties(), null));
		try {
			config.getCursor(new FileNode(file), null, true);
			fail();
		} catch (java.sql.SQLException e) {
			assertEquals(270336, e.getErrorCode());
		}
	}
}
