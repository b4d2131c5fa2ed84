package com.dorlafen.xpath;

import static org.junit.Assert.*;

import com.dorlafen.global.EvalContext;
import com.dorlafen.global.Sentinels;
import com.dorlafen.sql.EvalConfig;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.Session;
import com.dorlafen.xml.BaseExpr;
import com.dorlafen.xml.PathIterator;
import com.dorlafen.xml.XmlNode;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import org.junit.Test;

public class XPathJsonTest {

	@Test
	public void pathOverJsonFile() throws Exception {
		File file = File.createTempFile("books", ".json");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write("{\"store\": {\"book\": [{\"id\": 1, \"title\": \"A\"}, {\"id\": 2, \"title\": \"B\"}]}}".getBytes("UTF-8"));
		out.close();
		Session session = new Session(0, file.getParent(), new Properties(), null);
		EvalConfig config = new EvalConfig(new EvalContext(0, 2), session);
		XmlNode root = config.getCursor(new FileNode(file), null, true).getRoot();
		BaseExpr[] steps = XPathSupport.parseNodes("/store/book/title");
		PathIterator it = new PathIterator(root, steps, new ParseOptions(null, 0, false), config.getOptions(), true);
		XmlNode first = (XmlNode) it.fetch(0);
		assertEquals("title", first.getName());
		assertEquals("A", first.getValue());
		assertEquals("B", ((XmlNode) it.fetch(1)).getValue());
		assertSame(Sentinels.END, it.fetch(2));
		it = new PathIterator(root, XPathSupport.parseNodes("/store/book[2]/title"), new ParseOptions(null, 0, false), config.getOptions(), true);
		assertEquals("B", ((XmlNode) it.fetch(0)).getValue());
		assertSame(Sentinels.END, it.fetch(1));
		it = new PathIterator(root, XPathSupport.parseNodes("store/book[1]"), new ParseOptions(null, 0, false), config.getOptions(), true);
		assertEquals("{\"id\":1,\"title\":\"A\"}", String.valueOf(it.fetch(0)));
		assertSame(Sentinels.END, it.fetch(1));
		it = new PathIterator(root, XPathSupport.parseNodes("/store/book[id = 2]/title"), new ParseOptions(null, 0, false), config.getOptions(), true);
		assertEquals("B", ((XmlNode) it.fetch(0)).getValue());
		assertSame(Sentinels.END, it.fetch(1));
		it = new PathIterator(root, XPathSupport.parseNodes("/store/book[id * 2 + 1 > 4]/title"), new ParseOptions(null, 0, false), config.getOptions(), true);
		assertEquals("B", ((XmlNode) it.fetch(0)).getValue());
		assertSame(Sentinels.END, it.fetch(1));
		it = new PathIterator(root, XPathSupport.parseNodes("store/book/*"), new ParseOptions(null, 0, false), config.getOptions(), true);
		assertEquals("\"id\":1", String.valueOf(it.fetch(0)));
		assertEquals("\"title\":\"B\"", String.valueOf(it.fetch(3)));
		assertSame(Sentinels.END, it.fetch(4));
		it = new PathIterator(root, XPathSupport.parseNodes("//title"), new ParseOptions(null, 0, false), config.getOptions(), true);
		assertEquals("A", ((XmlNode) it.fetch(0)).getValue());
		assertEquals("B", ((XmlNode) it.fetch(1)).getValue());
		assertSame(Sentinels.END, it.fetch(2));
	}

	@Test
	public void declaredColumnsOfAStoredTableAreRead() throws Exception {
		File file = File.createTempFile("table", ".json");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write("{\"t\": {\"__columns__\": [{\"name\": \"id\", \"type\": 4}, {\"name\": \"nm\", \"type\": 12}], \"__rows__\": [{\"id\": 1, \"nm\": \"a\"}, {\"id\": 2}]}}".getBytes("UTF-8"));
		out.close();
		EvalConfig config = new EvalConfig(new EvalContext(0, 2), new Session(0, file.getParent(), new Properties(), null));
		XmlNode root = config.getCursor(new FileNode(file), null, true).getRoot();
		ParseOptions options = new ParseOptions(null, 10, false);
		BaseExpr[] nodes = XPathSupport.parseNodes("t");
		ResultTable table = new ResultTable(nodes, XPathSupport.resolveContext(root, nodes, options, config, false), options);
		ResultTable.buildColumns(table, null, 0, options);
		assertEquals(3, table.columns.length);
		assertEquals("nm", table.columns[2].getName());
		assertEquals(4, table.columns[1].hashSeed);
		assertEquals("\"nm\":\"a\"", String.valueOf(XPathSupport.bindArguments(table.getCurrentTable().getItem(0), table)[2]));
		assertNull(XPathSupport.bindArguments(table.getCurrentTable().getItem(1), table)[2]);
		// an update reaches the unnamed rows of such a table, a flush takes them all
		XPathSupport.fillNodeSet(table.getCurrentTable(), 1L, table, new Object[] {null, 2L, "b"});
		assertEquals("{\"id\":2,\"nm\":\"b\"}", String.valueOf(table.getCurrentTable().getItem(1)));
		table.flush();
		assertTrue(String.valueOf(root), String.valueOf(root).endsWith("\"__rows__\":[]}}"));
	}

	@Test
	public void rowInsertedIntoAnArrayIsAnObject() throws Exception {
		File file = File.createTempFile("rows", ".json");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write("{\"store\": {\"book\": [{\"id\": 1, \"title\": \"A\"}]}}".getBytes("UTF-8"));
		out.close();
		EvalConfig config = new EvalConfig(new EvalContext(0, 2), new Session(0, file.getParent(), new Properties(), null));
		XmlNode root = config.getCursor(new FileNode(file), null, true).getRoot();
		ParseOptions options = new ParseOptions(null, 10, false);
		BaseExpr[] nodes = XPathSupport.parseNodes("store/book");
		ResultTable table = new ResultTable(nodes, XPathSupport.resolveContext(root, nodes, options, config, false), options);
		ResultTable.buildColumns(table, null, 0, options);
		XmlNode row = table.getRecordData();
		XPathSupport.storeAtPath(row, table.columns[1], 2L, options, 0);
		table.insertRow(row);
		assertEquals("{\"store\":{\"book\":[{\"id\":1,\"title\":\"A\"},{\"id\":2}]}}", root.toString());
	}

	/** The one row of an array leaves the document when deleted, and a rollback puts it back. */
	@Test
	public void theOnlyRowOfAnArrayIsDeletedFromTheDocument() throws Exception {
		File file = File.createTempFile("one", ".json");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write("{\"store\": {\"book\": [{\"id\": 1, \"title\": \"A\"}]}}".getBytes("UTF-8"));
		out.close();
		EvalConfig config = new EvalConfig(new EvalContext(0, 2), new Session(0, file.getParent(), new Properties(), null));
		XmlNode root = config.getCursor(new FileNode(file), null, true).getRoot();
		ParseOptions options = new ParseOptions(null, 10, false);
		BaseExpr[] nodes = XPathSupport.parseNodes("store/book");
		ResultTable table = new ResultTable(nodes, XPathSupport.resolveContext(root, nodes, options, config, false), options);
		ResultTable.buildColumns(table, null, 0, options);
		Object row = table.getCurrentTable().getItem(0);
		table.deleteRow(0L, false);
		assertNull(table.getCurrentTable().getItem(0));
		assertEquals("{\"store\":{\"book\":[]}}", root.toString());
		XPathSupport.restoreNode(table.getCurrentTable(), 0L, row);
		assertEquals("{\"store\":{\"book\":[{\"id\":1,\"title\":\"A\"}]}}", root.toString());
	}
}
