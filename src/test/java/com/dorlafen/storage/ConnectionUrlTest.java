package com.dorlafen.storage;

import static org.junit.Assert.*;

import org.junit.Test;

public class ConnectionUrlTest {

    @Test
    public void ftpUrlIsSplitDecodedAndRebuilt() {
        ConnectionUrl u = new ConnectionUrl(3, "ftp://us%40er:p%3Aw@host/dir/a%20b.dbf");
        assertEquals("ftp", u.scheme);
        assertEquals("host", u.host);
        assertEquals(21, u.port);
        assertEquals("us@er", u.user);
        assertEquals("p:w", u.password);
        assertEquals("dir/a b.dbf", u.path);
        assertEquals("dir", u.getParentPath());
        assertEquals("dir/x.cdx", u.resolvePath("x.cdx"));
        assertEquals("ftp://us%40er:p%3Aw@host:21/dir/a%20b.dbf", u.getUrl());
    }

    @Test
    public void noUserMeansAnonymousAndSftpPort() {
        ConnectionUrl u = new ConnectionUrl(2, "sftp://example.org");
        assertEquals("anonymous", u.user);
        assertEquals("", u.password);
        assertEquals(22, u.port);
        assertEquals(".", u.getParentPath());
        assertEquals("sftp://example.org:22", u.getUrl());
        assertEquals(2, ConnectionUrl.normalizedDepth("/a/./b/../c"));
        // a user without a password
        ConnectionUrl v = new ConnectionUrl(6, "smb://guest@h/share/t.dbf");
        assertEquals("guest", v.user);
        assertEquals("", v.password);
    }
}
