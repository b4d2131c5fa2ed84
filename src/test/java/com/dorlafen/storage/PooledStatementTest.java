package com.dorlafen.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import com.dorlafen.global.EvalContext;

import org.junit.Test;

/**
 * A pooled FTP file that its pool closes (ResourceRef.closeNow) destroys the clients it keeps
 * through PooledStatement.cancel. While it does, the entry must stay busy, so the pool hands it to
 * no one (FtpFileTest's flake: "Resource ... is being closed" from ResourceRef.reserve).
 */
public class PooledStatementTest {

	/** FtpFile's pooled part, with a destroy that notes what the pool would see meanwhile. */
	static class Statement extends PooledStatement {
		final List<Boolean> busyWhileDestroying = new ArrayList<Boolean>();

		Statement(LobHandle file, Session session) throws SQLException {
			super("ftp file", file, 6, 0, session);
		}

		protected void doClose() {
		}

		protected void destroy(Object client) {
			busyWhileDestroying.add(isBusy());
		}

		protected Object fetchFull(int option, ExecutionContext context, Object arg, Exception ex, int bit) {
			return null;
		}
	}

	@Test
	public void anEntryStaysBusyUntilItsClientsAreDestroyed() throws Exception {
		Session session = new Session(1, "ftp", new Properties(), null);
		LobHandle file = (LobHandle) FileOpener.open("ftp://usr:pw@127.0.0.1:21/d/t.dbf", (EvalContext) null, session);
		Statement st = new Statement(file, session);
		st.recycle("client 1");
		st.recycle("client 2");
		st.closeNow();
		assertEquals(Arrays.asList(true, true), st.busyWhileDestroying);
		assertTrue(st.needsLoad());
	}
}
