package com.dorlafen.sql.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

import org.junit.Test;

import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.sql.ResultSetColumn;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.Session;

/**
 * IMPORT and TRUNCATE of text tables (TextTable2.importTable / zapTable) in a jdbc:text: folder
 * (CREATE TABLE through SQL: TextSelectTest).
 */
public class TextTableDefinitionTest {

	private File dir;
	private TextConnection connection;
	private Session session;

	private void open() throws Exception {
		dir = Files.createTempDirectory("text-define").toFile();
		Class.forName(TextDriver.class.getName());
		connection = (TextConnection) DriverManager.getConnection("jdbc:text:" + dir.getPath());
		session = new Session(6, dir.getPath(), new Properties(), "jdbc:text:" + dir.getPath());
		session.charset = "UTF-8";
	}

	private static ResultSetColumn column(int type, int size, String name) {
		ResultSetColumn c = new ResultSetColumn(type, size, 0, null);
		c.setColumnName(name);
		return c;
	}

	private static String text(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	private int create(File f, boolean ifNotExists) throws Exception {
		ObjectArrayList columns = new ObjectArrayList();
		columns.add(column(Types.INTEGER, 0, "id"));
		columns.add(column(Types.VARCHAR, 20, "name"));
		return TextTable2.ensureTable(session.lockType, ifNotExists, false, new FileNode(f), connection.getTextFormat(),
				connection.createTableItem, connection, columns, session.lockType, session);
	}

	@Test
	public void importCopiesTheStreamIntoANewFileOnly() throws Exception {
		open();
		File f = new File(dir, "imp.csv");
		assertEquals(1, TextTable2.importTable(false, new FileNode(f), connection.getTextFormat(), connection,
				new ByteArrayInputStream("a,b\n1,2\n".getBytes("UTF-8")), session.lockType, session));
		assertEquals("a,b\n1,2\n", text(f));
		assertEquals(0, TextTable2.importTable(false, new FileNode(f), connection.getTextFormat(), connection,
				new ByteArrayInputStream("x\n".getBytes("UTF-8")), session.lockType, session));
		assertEquals("a,b\n1,2\n", text(f));
	}

	@Test
	public void truncateKeepsOnlyTheColumnNameLine() throws Exception {
		open();
		File f = new File(dir, "t.csv");
		Files.write(f.toPath(), "id,name\n1,one\n2,two\n".getBytes("UTF-8"));
		// a table whose structure is not known yet is left alone
		TextTable2.zapTable(false, new FileNode(f), connection.getTextFormat(), connection, session.lockType, session, "UTF-8");
		assertEquals("id,name\n1,one\n2,two\n", text(f));
		create(f, false);
		assertEquals(2, TextTable2.zapTable(false, new FileNode(f), connection.getTextFormat(), connection, session.lockType,
				session, "UTF-8"));
		assertEquals("id,name\n", text(f));
	}

	@Test
	public void binaryHeaderHoldsColumnsOnly() throws Exception {
		open();
		File f = new File(dir, "b.dat");
		ObjectArrayList columns = new ObjectArrayList();
		columns.add(column(Types.VARCHAR, 20, "name"));
		Method header = TextTable2.class.getDeclaredMethod("buildHeader", ObjectArrayList.class, Session.class);
		header.setAccessible(true);
		Files.write(f.toPath(), (byte[]) header.invoke(null, columns, session));
		assertEquals("name", TextTable2.readTableSpec(connection.getExportFormat(), new FileNode(f), 1, session.lockType, session)
				.columns[0].getName());
		// another object in place of a column is refused before it is made
		columns.add(new java.util.Date(0));
		Files.write(f.toPath(), (byte[]) header.invoke(null, columns, session));
		try {
			TextTable2.readTableSpec(connection.getExportFormat(), new FileNode(f), 1, session.lockType, session);
			fail();
		} catch (SQLException e) {
			assertEquals("Invalid data", e.getMessage());
		}
	}
}
