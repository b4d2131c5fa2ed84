package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorlafen.storage.Session;

import java.sql.SQLException;

import org.junit.Test;

public class ConnectionCoreTest {

	static class Conn extends ConnectionCore {
		int released;

		Conn(Session info) throws SQLException {
			super(info, null);
		}

		protected void closeResources() throws SQLException {
			released++;
			super.closeResources();
		}
	}

	/** The connection closes once through the cache's close, and its session status says so. */
	@Test
	public void closesOnceAndReportsClosedStatus() throws SQLException {
		Conn c = new Conn(new Session(0, "/tmp", null, "jdbc:x:/tmp"));
		assertFalse(c.isClosed());
		assertEquals("running", c.getStatus());
		c.close();
		c.close();
		assertTrue(c.isClosed());
		assertEquals(1, c.released);
		assertEquals("closed", c.getStatus());
	}

	@Test(expected = SQLException.class)
	public void refusesMissingSettings() throws SQLException {
		new Conn(null);
	}
}
