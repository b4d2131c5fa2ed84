package com.dorlafen.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class LocalFileTest {

    @Test
    public void namesSuffixesAndContainment() throws Exception {
        File dir = File.createTempFile("lfdir", "");
        dir.delete();
        dir.mkdirs();
        new File(dir, "Sales.MDB").createNewFile();
        DatabaseFile root = new LocalFile(dir, null);

        DatabaseFile db = root.findChild("Sales.mdb", "mdb");
        assertEquals("Sales.mdb", db.getName());
        assertEquals("x.accdb", root.findChild("x", "accdb").getName());
        assertEquals("Sales.MDB", root.lookupChild("sales", "mdb").getName());
        assertTrue(root.lookupChild("sales", "mdb").isFile());
        assertEquals("Sales.ldb", root.getChild("Sales.MDB").withExtension("ldb").getName());
        assertEquals("MDB", root.getChild("Sales.MDB").getSuffix());

        DatabaseFile nested = root.getChild("a").getChild("b.mdb");
        assertTrue(root.contains(nested));
        assertFalse(root.isValidPath(nested));
        assertTrue(root.isValidPath(root.getChild("b.mdb")));
        assertFalse(nested.contains(root));

        assertTrue(DatabaseFile.containsName(new String[] {"mdb", "accdb"}, "x.ACCDB"));
        assertFalse(DatabaseFile.containsName(new String[] {"mdb"}, "xmdb"));
        assertEquals(-1, DatabaseFile.rootIndex("cat/table"));
        assertEquals(1, DatabaseFile.rootIndex("/data"));
        assertEquals(3, DatabaseFile.rootIndex("C:\\data"));
        DatabaseFile sales = root.getChild("Sales.MDB");
        FileFactory.prepareFile(sales, new byte[] {1, 2}, 0, null);
        assertEquals(2, sales.length());
        FileFactory.prepareFile(sales, null, 0, null);
        assertEquals(0, sales.length());
        assertFalse(sales.isOpen());
        PageContext a = FileFactory.open(sales, 6, 0, null);
        PageContext b = new BufferedFile(FileFactory.open(sales, 3, 0, null), 512);
        a.close();
        assertTrue(sales.isOpen());
        b.close();
        b.close();
        assertFalse(sales.isOpen());
        new File(dir, "Sales.MDB").delete();
        dir.delete();
    }
}
