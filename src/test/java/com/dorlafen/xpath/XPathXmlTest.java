package com.dorlafen.xpath;

import static org.junit.Assert.*;

import com.dorlafen.global.EvalContext;
import com.dorlafen.global.Sentinels;
import com.dorlafen.sql.EvalConfig;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.Session;
import com.dorlafen.table.QueryResult;
import com.dorlafen.xml.BaseExpr;
import com.dorlafen.xml.CDataSection;
import com.dorlafen.xml.PathIterator;
import com.dorlafen.xml.XmlNode;
import com.dorlafen.xml.XmlUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.util.Properties;
import org.junit.Test;

public class XPathXmlTest {

	private static String path(XmlNode root, String xpath) throws Exception {
		PathIterator it = new PathIterator(root, XPathSupport.parseNodes(xpath), new ParseOptions(null, 0, false), new EvalContext(0, 2), false);
		StringBuffer sb = new StringBuffer();
		Object item;
		for (int i = 0; (item = it.fetch(i)) != Sentinels.END; i++)
			sb.append(i > 0 ? "|" : "").append(item instanceof XmlNode ? ((XmlNode) item).getValue() : item.toString().trim());
		return sb.toString();
	}

	@Test
	public void pathsOverXmlFileWithDtd() throws Exception {
		File file = File.createTempFile("store", ".xml");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<!DOCTYPE store [<!ELEMENT store (book*)>"
				+ "<!ELEMENT book (title, author*)><!ELEMENT author (#PCDATA)><!ATTLIST book id CDATA #REQUIRED lang CDATA #IMPLIED><!ELEMENT title (#PCDATA)>]>\n"
				+ "<store><book id=\"x\"><title>Sch\u00f6n</title><author>p</author><author>q</author></book><book id=\"y\" lang=\"de\"><title>B</title><author>r</author></book></store>")
				.getBytes("ISO-8859-1"));
		out.close();
		Session session = new Session(0, file.getParent(), new Properties(), null);
		EvalConfig config = new EvalConfig(new EvalContext(0, 2), session);
		QueryResult doc = config.getPooledCursor(new FileNode(file), null, false);
		XmlNode root = doc.getRoot();
		assertEquals("Sch\u00f6n|B", path(root, "/store/book/title"));
		assertEquals("B", path(root, "/store/book[2]/title"));
		assertEquals("id=\"x\"|id=\"y\"", path(root, "/store/book/@id"));
		assertEquals("lang=\"de\"", path(root, "book/@lang"));
		assertEquals("", path(root, "/other/book"));
		assertEquals("B", path(root, "book[@id='y']/title"));
		assertEquals("id=\"x\"", path(root, "book[title='Sch\u00f6n']/@id"));
		assertEquals("Sch\u00f6n|B", path(root, "//title"));
		assertEquals("B", path(root, "//store/book[2]/title"));
		assertEquals("p|q|r", path(root, "//author"));
		assertEquals("p|q|r", path(root, "book/author"));
		assertEquals("q", path(root, "book[1]/author[2]"));
		assertEquals("p|q", path(root, "book[1]/author"));
		assertEquals("id=\"x\"|id=\"y\"", path(root, "//author/../@id"));
		assertEquals("id=\"x\"|id=\"y\"", path(root, "book/author[. != 'z']/../@id")); // a node set: each parent once
		assertEquals("id=\"x\"|id=\"y\"", path(root, "book/author[. != 'z']/../../book/@id"));
		assertEquals("Sch\u00f6n|p|q", path(root, "book[@id='x']/*"));
		assertEquals("id=\"x\"", path(root, "book[author = 'q']/@id"));
		assertEquals("B", path(root, "book[@lang]/title"));
		assertEquals("Sch\u00f6n|B", path(root, "book[author]/title"));
		assertEquals("Sch\u00f6n|B", path(root, "book/title/text()"));
		assertEquals("r", path(root, "book[2]/author/text()"));
		assertEquals("Sch\u00f6n|B", path(root, "book/title/node()"));
		assertEquals("", path(root, "book[@id='x'][2]"));
		assertEquals("B", path(root, "//book[author = 'r']/title"));
		assertEquals("q", path(root, "//author[2]"));
		assertEquals("Sch\u00f6n|p|q", path(root, "book[1]/title | book[author[2]]/author"));
		assertEquals("id=\"y\"", path(root, "book[title/text() = 'B']/@id"));
		assertEquals("id=\"y\"|lang=\"de\"", path(root, "book[2]/@*")); // every attribute
		assertEquals("id=\"x\"|id=\"y\"|lang=\"de\"", path(root, "book/@*"));
		// write back: an attribute set on the tree is in the file read again
		XmlNode first = (XmlNode) new PathIterator(root, XPathSupport.parseNodes("book[1]"), new ParseOptions(null, 0, false), new EvalContext(0, 2), false).fetch(0);
		XPathSupport.storeAtPath(first, ResultTable.makeColumn(XPathSupport.parseNodes("@lang")[0], true), "fr", new ParseOptions(null, 0, false), 0);
		doc.setBusy(true);
		doc.prepareTarget(new FileNode(file));
		String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), "ISO-8859-1");
		assertTrue(text, text.contains("<!DOCTYPE store") && text.contains("lang=\"fr\""));
		root = config.getPooledCursor(new FileNode(file), null, false).getRoot();
		assertEquals("Sch\u00f6n", path(root, "book[@lang='fr']/title"));
	}

	@Test
	public void externalDtdSubsetIsReadFromTheDocumentsFolder() throws Exception {
		File dir = java.nio.file.Files.createTempDirectory("dtd").toFile();
		File dtd = new File(dir, "store.dtd");
		File file = new File(dir, "store.xml");
		dtd.deleteOnExit();
		file.deleteOnExit();
		dir.deleteOnExit();
		java.nio.file.Files.write(dtd.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!ENTITY pub \"Dorl Press\">\n<!ATTLIST book lang CDATA 'en'>\n<!ENTITY own 'external'>"
				.getBytes("UTF-8"));
		java.nio.file.Files.write(file.toPath(), "<!DOCTYPE store SYSTEM \"store.dtd\" [<!ENTITY own 'internal'>]><store><book id='x'>&pub;, &own;</book><book id='y' lang='de'/></store>"
				.getBytes("UTF-8"));
		EvalConfig config = new EvalConfig(new EvalContext(0, 2), new Session(0, dir.getPath(), new Properties(), null));
		QueryResult doc = config.getPooledCursor(new FileNode(file), null, false);
		XmlNode root = doc.getRoot();
		assertEquals("Dorl Press, internal", path(root, "book[1]"));
		ParseOptions options = new ParseOptions(null, 10, false);
		BaseExpr[] nodes = XPathSupport.parseNodes("/store/book");
		ResultTable table = new ResultTable(nodes, XPathSupport.resolveContext(root, nodes, options, config, false), options);
		ResultTable.buildColumns(table, null, 0, options);
		assertEquals("lang", table.columns[1].getName());
		assertEquals("en", XPathSupport.bindArguments(table.getCurrentTable().getItem(0), table)[1]);
		assertEquals("de", XPathSupport.bindArguments(table.getCurrentTable().getItem(1), table)[1]);
		// written back with its external id and internal subset only
		doc.setBusy(true);
		doc.prepareTarget(new FileNode(file));
		String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(text, text.startsWith("<!DOCTYPE store SYSTEM \"store.dtd\"[<!ENTITY own \"internal\">]><store>"));
		assertEquals("Dorl Press, internal", path(config.getPooledCursor(new FileNode(file), null, false).getRoot(), "book[1]"));
	}

	@Test
	public void externalParsedEntityIsReadFromItsFile() throws Exception {
		File dir = java.nio.file.Files.createTempDirectory("ent").toFile();
		File part = new File(dir, "part.xml");
		File file = new File(dir, "store.xml");
		part.deleteOnExit();
		file.deleteOnExit();
		dir.deleteOnExit();
		java.nio.file.Files.write(part.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><title>T&amp;U</title> and &own;".getBytes("UTF-8"));
		java.nio.file.Files.write(file.toPath(), "<!DOCTYPE store [<!ENTITY own 'more'><!ENTITY part SYSTEM \"part.xml\">]><store><book id='x'>&part;</book><book id='y'>&part;</book></store>"
				.getBytes("UTF-8"));
		EvalConfig config = new EvalConfig(new EvalContext(0, 2), new Session(0, dir.getPath(), new Properties(), null));
		QueryResult doc = config.getPooledCursor(new FileNode(file), null, false);
		assertEquals("T&U", path(doc.getRoot(), "book[2]/title"));
		doc.setBusy(true);
		doc.prepareTarget(new FileNode(file));
		String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
		// written back with the declaration and the entity's content in place, as internal entities are
		assertEquals("<!DOCTYPE store[<!ENTITY own \"more\"><!ENTITY part SYSTEM \"part.xml\">]><store><book  id=\"x\"><title>T&amp;U</title> and more</book>"
				+ "<book  id=\"y\"><title>T&amp;U</title> and more</book></store>", text);
	}

	@Test
	public void aLineEndInAnAttributeIsOneSpace() throws Exception {
		XmlNode root = XmlUtil.parseDocument("<store>\r\n<book id='a\r\nb'/></store>", null).getRoot();
		assertEquals("id=\"a b\"", path(root, "book/@id"));
	}

	@Test
	public void tableRowsTakeDtdDefaults() throws Exception {
		XmlNode root = XmlUtil.parseDocument("<!DOCTYPE store [<!ATTLIST book id CDATA #REQUIRED lang CDATA 'en'>]>"
				+ "<store><book id='x'><title>A</title></book><book id='y' lang='de'><title>B</title></book></store>", null).getRoot();
		ParseOptions options = new ParseOptions(null, 10, false);
		BaseExpr[] nodes = XPathSupport.parseNodes("/store/book");
		XmlNode rows = XPathSupport.resolveContext(root, nodes, options, new EvalConfig(new EvalContext(0, 2), new Session(0, null, null, null)), false);
		ResultTable table = new ResultTable(nodes, rows, options);
		ResultTable.buildColumns(table, null, 0, options);
		assertEquals("book", table.tableName);
		assertEquals("lang", table.columns[2].getName());
		Object[] first = XPathSupport.bindArguments(table.getCurrentTable().getItem(0), table);
		assertEquals("en", first[2]);
		assertEquals("A", ((XmlNode) first[3]).getValue());
		assertEquals("de", XPathSupport.bindArguments(table.getCurrentTable().getItem(1), table)[2]);
	}

	@Test
	public void tableRowsAreInsertedAndUpdatedInTheDocument() throws Exception {
		XmlNode root = XmlUtil.parseDocument("<store><book id='x'><title>A</title></book><book id='y'><title>B</title></book></store>", null).getRoot();
		ParseOptions options = new ParseOptions(null, 10, false);
		BaseExpr[] nodes = XPathSupport.parseNodes("/store/book");
		ResultTable table = new ResultTable(nodes, XPathSupport.resolveContext(root, nodes, options,
				new EvalConfig(new EvalContext(0, 2), new Session(0, null, null, null)), false), options);
		ResultTable.buildColumns(table, null, 0, options);
		XmlNode row = table.getRecordData();
		XPathSupport.storeAtPath(row, table.columns[1], "z", options, 0);
		XPathSupport.storeAtPath(row, table.columns[2], "C", options, 0);
		assertEquals(3, table.insertRow(row));
		XPathSupport.fillNodeSet(table.getCurrentTable(), 0L, table, new Object[] {null, "x", "A2"});
		assertEquals("<store><book  id=\"x\"><title>A2</title></book><book  id=\"y\"><title>B</title></book>"
				+ "<book  id=\"z\"><title>C</title></book></store>", root.toString());
		// a delete keeps the row ids (the slot is cleared) and takes the element out of the document
		table.deleteRow(1L, false);
		assertNull(table.getCurrentTable().getItem(1));
		assertEquals("<store><book  id=\"x\"><title>A2</title></book><book  id=\"z\"><title>C</title></book></store>", root.toString());
		table.flush();
		assertEquals("<store/>", root.toString());
	}

	/** A table whose one row the path's first step finds in the root: a row added, then all rows flushed. */
	@Test
	public void aTableOfOneRowFoundInTheRootIsFlushed() throws Exception {
		XmlNode root = XmlUtil.parseDocument("<store><book id='x'><title>A</title></book></store>", null).getRoot();
		ParseOptions options = new ParseOptions(null, 10, false);
		BaseExpr[] nodes = XPathSupport.parseNodes("book");
		ResultTable table = new ResultTable(nodes, XPathSupport.resolveContext(root, nodes, options,
				new EvalConfig(new EvalContext(0, 2), new Session(0, null, null, null)), false), options);
		ResultTable.buildColumns(table, null, 0, options);
		XmlNode row = table.getRecordData();
		XPathSupport.storeAtPath(row, table.columns[1], "z", options, 0);
		assertEquals(2, table.insertRow(row));
		table.flush();
		assertSame(Sentinels.END, table.getCurrentTable().getItem(0));
	}

	/** A CDATA value that SELECT INTO OUTFILE wrote as base64s (text with control characters). */
	@Test
	public void aBase64CdataValueIsDecoded() throws Exception {
		XmlNode v = new XmlNode("v", new CDataSection("base64sYQFi"));
		assertEquals("a\u0001b", ResultTable.resolveSpecial(v, 100003, false));
	}

	@Test
	public void axesSetOperatorsAndSequencePredicates() throws Exception {
		XmlNode root = XmlUtil.parseDocument("<store><book id='x'><title>A</title></book><book id='y' lang='de'><title>B</title></book>"
				+ "<book id='z'><title>C</title></book></store>", null).getRoot();
		assertEquals("id=\"y\"", path(root, "child::book[2]/attribute::id"));
		assertEquals("id=\"y\"", path(root, "book[2]/self::book/@id"));
		assertEquals("A|B|C", path(root, "book/descendant-or-self::title"));
		assertEquals("id=\"y\"", path(root, "book/title[. = 'B']/parent::book/@id"));
		assertEquals("id=\"y\"", path(root, "(book[title] intersect book[@lang])/@id"));
		assertEquals("B|C", path(root, "(book except book[1])/title"));
		assertEquals("A|C", path(root, "book[@id = ('x', 'z')]/title"));
	}

	@Test
	public void utf16DocumentWithSupplementaryCharsRoundTrips() throws Exception {
		File file = File.createTempFile("utf16", ".xml");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write("<?xml version='1.0' encoding='UTF-16'?><a>\u00e9\ud83d\ude00</a>".getBytes("UTF-16"));
		out.close();
		EvalConfig config = new EvalConfig(new EvalContext(0, 2), new Session(0, file.getParent(), new Properties(), null));
		QueryResult doc = config.getPooledCursor(new FileNode(file), null, false);
		assertEquals("\u00e9\ud83d\ude00", doc.getRoot().getValue());
		doc.setBusy(true);
		doc.prepareTarget(new FileNode(file));
		assertEquals("\u00e9\ud83d\ude00", config.getPooledCursor(new FileNode(file), null, false).getRoot().getValue());
	}

	@Test
	public void namespacesAreKeptAndMatched() throws Exception {
		XmlNode root = XmlUtil.parseDocument("<p:a xmlns:p='urn:x'><p:b p:at='1'/><c>2</c><q:c xmlns:q='urn:q'>3</q:c></p:a>", null).getRoot();
		String text = root.toString();
		assertTrue(text, text.contains("xmlns:p=\"urn:x\""));
		assertEquals("2|3", path(root, "*:c"));
		assertEquals("p:at=\"1\"", path(root, "p:*/@p:at"));
	}

	/** A file over 8 MB is parsed in the background: an error before its root is the one thrown. */
	@Test
	public void aLargeFilesErrorBeforeTheRootIsThrown() throws Exception {
		File file = File.createTempFile("large", ".xml");
		file.deleteOnExit();
		char[] spaces = new char[9 << 20];
		java.util.Arrays.fill(spaces, ' ');
		java.nio.file.Files.write(file.toPath(), ("x" + new String(spaces) + "<a/>").getBytes("UTF-8"));
		EvalConfig config = new EvalConfig(new EvalContext(0, 2), new Session(0, file.getParent(), new Properties(), null));
		try {
			config.getPooledCursor(new FileNode(file), null, true);
			fail();
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("outside the root element"));
		}
	}

	@Test
	public void malformedXmlRaisesSqlException() {
		try {
			XmlUtil.parseDocument("<store><book></store>", null);
			fail();
		} catch (SQLException e) {
			assertEquals(787202, e.getErrorCode());
		}
	}
}
