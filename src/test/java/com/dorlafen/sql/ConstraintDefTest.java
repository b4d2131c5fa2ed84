package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.ObjectArrayList;

import java.sql.SQLException;

import org.junit.Test;

public class ConstraintDefTest {

	private static ObjectArrayList names(String... n) {
		ObjectArrayList l = new ObjectArrayList();
		for (int i = 0; i < n.length; i++)
			l.add(n[i]);
		return l;
	}

	/** Table constraints go to their kind's slot; the CREATE INDEX text names the keys. */
	@Test
	public void groupsByKindAndBuildsTheIndexStatement() throws SQLException {
		ObjectArrayList cons = new ObjectArrayList();
		cons.add(new ConstraintDef(SymbolID.PRIMARY_KEY, null, names("a", "b")));
		cons.add(new ConstraintDef(SymbolID.UNIQUE, "uc", names("c")));
		cons.add(new ConstraintDef(SymbolID.FOREIGN_KEY, "fk", names("d")));
		ObjectArrayList[] g = ConstraintDef.splitDefinitions(null, cons);
		assertEquals(1, g[0].size());
		assertEquals(1, g[1].size());
		assertNull(g[2]);
		assertEquals("fk", ((ConstraintDef) g[3].get(0)).name);
		assertEquals("CREATE INDEX \"a_b\",\"uc\" of \"t\" ON \"cat\".\"t\" (\"a\"+\"b\" PRIMARY KEY,\"c\" UNIQUE );",
				ConstraintDef.buildCreateSql(new QualifiedName("cat", null, "t", null), g));
		assertNull(ConstraintDef.splitDefinitions(null, new ObjectArrayList()));
	}

	@Test
	public void secondPrimaryKeyIsRefused() {
		ObjectArrayList cons = new ObjectArrayList();
		cons.add(new ConstraintDef(SymbolID.PRIMARY_KEY, null, names("a")));
		cons.add(new ConstraintDef(SymbolID.PRIMARY_KEY, null, names("b")));
		try {
			ConstraintDef.splitDefinitions(null, cons);
			fail();
		} catch (SQLException e) {
			assertEquals(270337, e.getErrorCode());
		}
	}
}
