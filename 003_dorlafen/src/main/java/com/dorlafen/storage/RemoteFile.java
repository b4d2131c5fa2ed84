/*
 * Represents a file addressed by a remote URL and dispatches each operation on urlType: type 2
 * works through a RemoteFileEntry and SftpFile sessions, types 5, 7 and 8 send FTP commands
 * through FtpFile and FtpClient, and other types are read through java.net.URLConnection and
 * reject writes. The static open first makes sure optional driver classes load, then splits the
 * URL with splitIndex into an interned root handle plus a child path resolved from that root.
 * fillBuffer pulls contents into an AbstractStream and save uploads them back. statusFlags caches
 * the detected kind, and target.flags carries the parsed FTP options, which resolveChild,
 * getParent and createSibling copy to each derived RemoteFile.
 */
package com.dorlafen.storage;

import com.dorlafen.global.Clock;
import com.dorlafen.global.EvalContext;
import com.dorlafen.global.Platform;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringComparer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.security.Provider;
import java.security.Security;
import java.sql.SQLException;

/**
 * 远程URL文件（SFTP、FTP等）的句柄，读取时把远程内容缓存到本地缓冲流中。
 */
public class RemoteFile extends LobHandle {

    /**
     * Starts at 8 so the first detectKind on an FTP type probes the server; afterwards it holds 1
     * for a file, 2 for a directory or 4 for not found, and delete puts it back to 8 to force a
     * new probe.
     */
    protected int statusFlags = FLAG_DETECT_SIZE;
    /**
     * Each check flag is static and is cleared once the matching class or provider has loaded, so
     * later calls to open skip the Class.forName probe.
     */
    private static boolean checkSmbDriver = true;
    private static boolean checkSftpDriver = true;
    private static boolean checkSslProvider = true;
    /**
     * Bits kept in target.flags: MODE_ACTIVE comes from ";mode=active", FLAG_DIRECTORY is set by
     * default for FTP types and removed by active mode, and FLAG_DETECT_SIZE enables SIZE commands
     * until ";detectsize=false" or a rejecting server clears it.
     */
    protected static final int MODE_ACTIVE = 1;
    private static final int FLAG_DIRECTORY = 2;
    protected static final int FLAG_DETECT_SIZE = 8;
    /**
     * Passed to openDataConnection in fillBuffer when an FTP data socket is opened.
     */
    protected static final int FLAG_PASSIVE_DATA = 16;
    protected static final int FLAG_RESERVED_32 = 32;
    protected static final int FLAG_RESERVED_64 = 64;

    /**
     * Builds a FileLob over the parent's LOB for the given mode; only FTP types 5, 7 and 8 pass
     * the parent along as a shared parent, all other types pass null.
     */
    protected static AbstractLobStream openSession(String url, RemoteFile parent, int mode, Session session) throws SQLException {
        RemoteFile sharedParent = null;
        switch (parent.urlType) {
        case 5:
        case 7:
        case 8:
            sharedParent = parent;
            break;
        default:
            break;
        }
        return new FileLob(url, sharedParent, parent.getLob(mode), mode, session.connection);
    }

    /**
     * A missing SMB (6) or SFTP (2) driver, or a failed provider load for type 4, ends in an
     * SQLException before any handle is built. Example of the split: if splitIndex returns 10 for
     * a 20-character url, the first 10 characters form the root and characters 11 to 19 are
     * resolved as its child.
     */
    protected static FileNode open(int urlType, String url, String host, EvalContext evalContext, Session conn) throws SQLException {
        String actualHost;
        if (checkSmbDriver && urlType == 6) {
            try {
                Class.forName("jcifs.smb.SmbFile");
                checkSmbDriver = false;
            } catch (Exception e) {
                e.printStackTrace();
                throw SQLState.SQLException("For SAMBA support, you can download http://www.vendor.example/test/jcifs.jar package. " + "If you need also SMB2/SMB3 support, you should download http://www.vendor.example/test/jcifs2.jar package.", 393216);
            }
        }
        if (checkSftpDriver && urlType == 2) {
            try {
                Class.forName("com.jcraft.jsch.JSch");
                checkSftpDriver = false;
            } catch (Exception e) {
                // The suggested SFTP package depends on whether Platform.JAVA_VERSION_CODE is
                // below 13.
                if (Platform.JAVA_VERSION_CODE < 13) {
                    throw SQLState.SQLException("For SFTP support, you should download http://www.vendor.example/test/jschme.jar package.", 393216);
                } else {
                    throw SQLState.SQLException("For SFTP support, you should download http://www.vendor.example/test/jsch.jar package.", 393216);
                }
            }
        }
        // Only for type 4 on a Sun JVM with version code below 14: the legacy protocol handler
        // package is set as a system property and the provider is added to java.security.Security.
        if (checkSslProvider && urlType == 4 && Platform.JAVA_VERSION_CODE < 14 && Platform.isSunJvm()) {
            System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
            try {
                Security.addProvider((Provider) Class.forName("com.sun.net.ssl.internal.ssl.Provider").newInstance());
            } catch (Exception e) {
                throw SQLState.SQLException("For SSL support, you should download http://www.vendor.example/test/jsse.jar package.", 393216);
            }
            // Cleared only after the provider was added, so a failed attempt is retried on the
            // next call.
            checkSslProvider = false;
        }
        int actualPortIndex = splitIndex(url);
        if (actualPortIndex > 0) {
            actualHost = url.substring(0, actualPortIndex);
            LobHandle resource;
            switch (urlType) {
            case 6:
                resource = new SmbFileObject(actualHost, null, evalContext, conn);
                break;
            default:
                resource = new RemoteFile(urlType, actualHost, null, evalContext, conn);
            }
            // The interned handle, not the freshly built object, is what the child is resolved
            // from and what gets returned.
            resource = intern(resource);
            // A url that ends right at the split position returns the root itself with no child
            // lookup.
            if (url.length() > actualPortIndex + 1) {
                return resource.resolveChild(url.substring(actualPortIndex + 1), host);
            }
            return resource;
        } else {
            LobHandle resource;
            switch (urlType) {
            case 6:
                resource = new SmbFileObject(url, host, evalContext, conn);
                break;
            default:
                resource = new RemoteFile(urlType, url, host, evalContext, conn);
            }
            resource = intern(resource);
            return resource;
        }
    }

    /**
     * Parses FTP options out of the url, applies the host suffix, chooses RemoteFileEntry for type
     * 2 or ExecutionContext otherwise as the target, stores the option bits in target.flags and
     * derives the short file name passed to initName.
     */
    private RemoteFile(int urlType, String url, String host, EvalContext evalContext, Session conn) {
        super(urlType, evalContext, conn);
        int state = 0;
        switch (urlType) {
        case 5:
        case 7:
        case 8:
            // Example: FLAG_DETECT_SIZE | FLAG_DIRECTORY gives 10 before any options are read.
            state = state | FLAG_DETECT_SIZE | FLAG_DIRECTORY;
            // 解析URL中的 ;mode= 和 ;detectsize= 选项，其余参数原样保留
            int delim = url.indexOf(";");
            if (delim >= 0) {
                String[] pairs = StringComparer.split(url, ';');
                StringBuffer out = new StringBuffer(url.length());
                out.append(pairs[0]);
                for (int i = 1; i < pairs.length; i++) {
                    String pair = pairs[i];
                    if ("mode=active".equalsIgnoreCase(pair)) {
                        // Example: with ";mode=active" the state goes from 10 to 8 and then to 9
                        // once MODE_ACTIVE is added.
                        state -= FLAG_DIRECTORY;
                        state |= MODE_ACTIVE;
                    } else if ("mode=passive".equalsIgnoreCase(pair)) {
                    } else if ("detectsize=true".equalsIgnoreCase(pair)) {
                    } else if ("detectsize=false".equalsIgnoreCase(pair)) {
                        // Example: with ";detectsize=false" the state goes from 10 to 2, so SIZE
                        // is never sent for this file.
                        state -= FLAG_DETECT_SIZE;
                    } else {
                        // Unrecognised parameters are put back with their ';' so they stay in the
                        // url; mode=passive and detectsize=true keep the defaults.
                        out.append(';');
                        out.append(pair);
                    }
                }
                url = out.toString();
            }
            break;
        }
        if (url != null) {
            // Appends "." plus the host when a non-empty host is given and the url does not
            // already end with that suffix (or is no longer than it), as long as the type is 2 or
            // the url has no '?' after its first character. Example: url "a/b" with host "x"
            // becomes "a/b.x", while "a/b.x" stays as it is.
            if (host != null && host.length() != 0 && (!url.toLowerCase().endsWith("." + host.toLowerCase()) || url.length() <= host.length() + 1) && (urlType == 2 || url.indexOf('?') <= 0)) {
                url = url + "." + host;
            } else if (urlType == 2 && url.charAt(url.length() - 1) == '/') {
                url = url.substring(0, url.length() - 1);
            }
        }
        if (urlType == 2) {
            target = new RemoteFileEntry(url, conn);
        } else {
            target = new ExecutionContext(urlType, url, conn);
        }
        target.flags = state;
        String fileName = url;
        // For SFTP the name is taken from the target's path instead of the raw url.
        if (urlType == 2) {
            fileName = target.getPath();
        }
        if (fileName != null) {
            // Non-SFTP names drop one trailing slash first, so "dir/sub/" yields "sub" after the
            // cut at the last '/'.
            if (urlType != 2 && fileName.length() > 0 && fileName.charAt(fileName.length() - 1) == '/') {
                fileName = fileName.substring(0, fileName.length() - 1);
            }
            int idx = fileName.lastIndexOf('/');
            if (idx >= 0) {
                fileName = fileName.substring(idx + 1);
            }
        }
        initName(this, fileName, host, conn);
    }

    /**
     * SFTP refreshes its attributes and returns the entry's size; FTP types ask the server with
     * SIZE while FLAG_DETECT_SIZE is set; other types, and FTP replies that settle nothing, fall
     * back to the length of getLob(3), and any SQLException gives 0.
     */
    public long getLength() {
        try {
            switch (urlType) {
            case 2:
                try {
                    // A failed connect is ignored, so getSize reports whatever the entry already
                    // holds.
                    connect(false);
                } catch (SQLException e) {
                }
                return getFtpConnection().getSize();
            case 5:
            case 7:
            case 8:
                // Holds the same lock as detectKind, renameTo and fillBuffer, so FTP probes and
                // transfers on one file do not interleave.
                synchronized (this) {
                    if ((target.flags & FLAG_DETECT_SIZE) != 0) {
                        FtpFile stream = null;
                        try {
                            stream = FtpFile.open(this);
                            FtpClient i = stream.acquireClient();
                            try {
                                String info = i.sendCommandForReply("SIZE " + target.getRemotePath());
                                // The client is recycled before the reply is parsed, and i is set
                                // to null so the finally block does not destroy it; after an
                                // IOException it is still set and is destroyed instead.
                                stream.recycle(i);
                                i = null;
                                // The first three characters are the reply code; example: "213
                                // 1024" gives code 213, marks the file kind as 1 and returns 1024,
                                // while an unparsable number returns -1.
                                int state = Integer.parseInt(info.substring(0, 3));
                                if (state >= 200 && state < 300 && info.length() > 4) {
                                    statusFlags = 1;
                                    try {
                                        return Long.parseLong(info.substring(4));
                                    } catch (Exception e) {
                                        return -1;
                                    }
                                } else if (state >= 500 && state <= 502) {
                                    target.flags -= FLAG_DETECT_SIZE;
                                    break;
                                } else {
                                    // Any other code whose text contains "not found" marks the
                                    // file as missing and returns -1; all remaining replies fall
                                    // through to the LOB length.
                                    if (info.indexOf("not found") > 0) {
                                        statusFlags = 4;
                                        return -1;
                                    }
                                }
                            } catch (IOException e) {
                                return -1;
                            } finally {
                                if (i != null) {
                                    stream.destroy(i);
                                    i = null;
                                }
                            }
                        } finally {
                            // The FtpFile session is released on every path, including the early
                            // returns inside the try.
                            BufferedStream.flush(stream);
                        }
                    }
                }
            // FTP types that did not return fall through here and on to the LOB length below.
            default:
                break;
            }
            return getLob(3) == null ? 0 : getLob(3).length();
        } catch (SQLException e) {
            return 0;
        }
    }

    /**
     * Only valid for type 2, where the constructor made target a RemoteFileEntry; any other type
     * fails the cast.
     */
    private RemoteFileEntry getFtpConnection() {
        return (RemoteFileEntry) target;
    }

    private void connect(boolean keepAlive) throws SQLException {
        // Attributes are fetched with request 2 when forced, when none are cached and the entry is
        // not marked missing, or when it is marked missing and checkStale(false) allows a new
        // look; lastAccess is updated only after a fetch.
        if (keepAlive || (getFtpConnection().attributes == null && !getFtpConnection().missing) || (getFtpConnection().attributes == null && getFtpConnection().missing && checkStale(false))) {
            PooledStatement k = null;
            try {
                k = getSession();
                k.fetch(2, getFtpConnection());
            } finally {
                BufferedStream.flush(k);
            }
            lastAccess = Clock.now();
        }
    }

    /**
     * SFTP discards cached attributes so connect must fetch fresh ones; FTP types read request 8
     * from a session and give -1 on any failure; all other types report 0.
     */
    public long getLastModified() {
        switch (urlType) {
        case 2:
            getFtpConnection().attributes = null;
            try {
                connect(false);
            } catch (SQLException e) {
            }
            return getFtpConnection().getModifiedTime();
        case 5:
        case 7:
        case 8:
            try {
                PooledStatement stream = null;
                try {
                    stream = getSession();
                    return ((Long) stream.fetch(8, target)).longValue();
                } finally {
                    BufferedStream.flush(stream);
                }
            } catch (Exception e) {
                return -1;
            }
        default:
            return 0;
        }
    }

    public boolean isRemote() {
        switch (urlType) {
        case 2:
        case 5:
        case 7:
        case 8:
            return true;
        default:
            return false;
        }
    }

    /**
     * Local files are always kind 1 and SFTP reads the kind from its fetched attributes. FTP types
     * probe the server only when statusFlags is 8, or 4 with checkStale(false) true; otherwise the
     * cached value is returned unchanged.
     */
    public int detectKind() throws SQLException {
        if (isLocalFile()) {
            return 1;
        }
        switch (urlType) {
        case 2:
            connect(false);
            return getFtpConnection().getKind();
        case 5:
        case 7:
        case 8:
            boolean detectSize = false;
            if (statusFlags == 8 || (statusFlags == 4 && checkStale(false))) {
                synchronized (this) {
                    FtpFile stream = null;
                    try {
                        stream = FtpFile.open(this);
                        FtpClient client = stream.acquireClient();
                        try {
                            boolean processed = false;
                            // 没有扩展名的路径先按目录尝试
                            if (target.relativePath.indexOf('.') < 0) {
                                int state = client.sendCommandForCode("CWD " + target.getRemotePath());
                                if (state >= 200 && state < 400) {
                                    statusFlags = 2;
                                    // One "CWD .." is sent per level counted by depthOf, so the
                                    // pooled client is back in its starting directory before it is
                                    // recycled.
                                    for (int i = ExecutionContext.depthOf(target.relativePath); i > 0; i--) {
                                        client.sendCommand("CWD ..");
                                    }
                                    stream.recycle(client);
                                    client = null;
                                    return statusFlags;
                                }
                                processed = true;
                            }
                            if ((target.flags & FLAG_DETECT_SIZE) != 0) {
                                String info = client.sendCommandForReply("SIZE " + target.getRemotePath());
                                int state = Integer.parseInt(info.substring(0, 3));
                                // A 2xx reply, or a reply of four characters or fewer, is taken as
                                // proof of a file.
                                if (state >= 200 && state < 300 || info.length() <= 4) {
                                    statusFlags = 1;
                                    stream.recycle(client);
                                    client = null;
                                    return statusFlags;
                                } else if (state >= 500 && state <= 502) {
                                    target.flags -= FLAG_DETECT_SIZE;
                                    detectSize = true;
                                }
                            }
                            // Paths containing '.' are tried as directories only after SIZE gave
                            // no answer.
                            if (!processed) {
                                int state = client.sendCommandForCode("CWD " + target.getRemotePath());
                                if (state >= 200 && state < 400) {
                                    statusFlags = 2;
                                    for (int i = ExecutionContext.depthOf(target.relativePath); i > 0; i--) {
                                        client.sendCommand("CWD ..");
                                    }
                                    stream.recycle(client);
                                    client = null;
                                    return statusFlags;
                                }
                            }
                            // No probe succeeded, so the path is marked missing; an IOException
                            // skips this and leaves the previous value.
                            statusFlags = 4;
                            stream.recycle(client);
                            client = null;
                        } catch (IOException e) {
                        } finally {
                            if (client != null) {
                                stream.destroy(client);
                                client = null;
                            }
                        }
                    } finally {
                        BufferedStream.flush(stream);
                    }
                }
                // A path still marked missing counts as a file if getLob(3) can produce content,
                // unless SIZE was rejected in this call.
                if (!detectSize && (statusFlags & 4) != 0) {
                    try {
                        if (getLob(3) != null) {
                            statusFlags = 1;
                        }
                    } catch (SQLException e) {
                    }
                }
            }
            break;
        default:
            break;
        }
        return statusFlags;
    }

    /**
     * 列出一个目录下的所有文件。
     */
    public String[] list() throws SQLException {
        // Lists names with request 3 only for remote types whose detected kind has the directory
        // bit; otherwise returns null.
        switch (urlType) {
        case 2:
        case 5:
        case 7:
        case 8:
            if ((detectKind() & FLAG_DIRECTORY) != 0) {
                PooledStatement stream = null;
                try {
                    stream = getSession();
                    return (String[]) stream.fetch(3, target);
                } finally {
                    BufferedStream.flush(stream);
                }
            }
            return null;
        default:
            return null;
        }
    }

    public FileNode resolveChild(String path, String host) throws SQLException {
        // The parsed mode and size options are copied to the child so it talks to the server the
        // same way.
        FileNode file = resolveFile(urlType, this, path, host);
        if (file instanceof RemoteFile) {
            ((RemoteFile) file).target.flags = target.flags;
        }
        return file;
    }

    /**
     * urlKind of the given path decides: kind 1 opens a memory file, kinds 2 to 8 open the path as
     * an absolute URL of that kind, an archive parent opens an entry, and anything else is joined
     * to the parent's url with exactly one '/'. Example: parent "h/dir" or "h/dir/" with url
     * "a.txt" both give "h/dir/a.txt".
     */
    protected static FileNode resolveFile(int urlType, LobHandle parent, String url, String hostname) throws SQLException {
        int schemaUrlKind = urlKind(url);
        switch (schemaUrlKind) {
        case 1:
            // The memory name is whatever follows "_memory_" plus one character; example:
            // "_memory_/x" gives "x", while a url only nine characters long or shorter gives null.
            return MemoryFile.open(true, (url.length() > "_memory_".length() + 1) ? url.substring("_memory_".length() + 1) : null, hostname, parent.getOwnerSession());
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
            return open(schemaUrlKind, url, hostname, parent.context, parent.getOwnerSession());
        }
        if (parent.isArchive()) {
            return FileEntry.openEntry(parent, url, hostname);
        }
        String urlPath = url;
        if (parent.getUrl() != null) {
            if (parent.getUrl().length() > 0 && parent.getUrl().charAt(parent.getUrl().length() - 1) == '/') {
                urlPath = parent.getUrl() + url;
            } else {
                urlPath = parent.getUrl() + '/' + url;
            }
        }
        return open(urlType, urlPath, hostname, parent.context, parent.getOwnerSession());
    }

    public FileNode getParent() throws SQLException {
        FileNode p = parentOf(urlType, this);
        if (p instanceof RemoteFile) {
            ((RemoteFile) p).target.flags = target.flags;
        }
        return p;
    }

    /**
     * Drops the last path segment, so "a/b/c" becomes "a/b"; when the only '/' is at index 0 or
     * there is none, the url passed to open becomes null.
     */
    protected static FileNode parentOf(int urlType, LobHandle parent) throws SQLException {
        String urlPath = parent.getUrl();
        if (urlPath != null) {
            int e = urlPath.lastIndexOf('/');
            if (e > 0) {
                urlPath = urlPath.substring(0, e);
            } else {
                urlPath = null;
            }
        }
        return open(urlType, urlPath, null, parent.context, parent.getOwnerSession());
    }

    public FileNode createSibling(String siblingName, String mode) throws SQLException {
        FileNode sibling = siblingOf(urlType, this, siblingName, mode);
        if (sibling instanceof RemoteFile) {
            ((RemoteFile) sibling).target.flags = target.flags;
        }
        return sibling;
    }

    /**
     * Replaces the last path segment, so "a/b/c" with "d" gives "a/b/d"; when the parent has no
     * '/' past index 0, the given name is used as it is.
     */
    protected static FileNode siblingOf(int urlType, LobHandle parent, String url, String conn) throws SQLException {
        String urlPath = url;
        if (parent.getUrl() != null) {
            int e = parent.getUrl().lastIndexOf('/');
            if (e > 0) {
                urlPath = parent.getUrl().substring(0, e) + '/' + url;
            }
        }
        return open(urlType, urlPath, conn, parent.context, parent.getOwnerSession());
    }

    public FileNode createUniqueChild(String siblingName, String conn) throws SQLException {
        switch (urlType) {
        case 2:
        case 5:
        case 7:
        case 8:
            // Makes a sibling whose name has the current time in milliseconds appended, not a
            // child of this file.
            return createSibling(siblingName + System.currentTimeMillis(), conn);
        default:
            throw SQLState.SQLException("url file is readonly now", 40960);
        }
    }

    public boolean delete() throws SQLException {
        switch (urlType) {
        case 2:
        case 5:
        case 7:
        case 8:
            PooledStatement stream = null;
            try {
                stream = getSession();
                // Request 4 carries the overwrite setting; on success statusFlags returns to 8 so
                // the next detectKind probes the server again.
                boolean created = ((Boolean) stream.fetchWith(4, target, isOverwrite() ? Boolean.TRUE : Boolean.FALSE)).booleanValue();
                if (created) {
                    statusFlags = 8;
                }
                return created;
            } finally {
                BufferedStream.flush(stream);
            }
        default:
            throw SQLState.SQLException("url file is readonly now", 40960);
        }
    }

    public boolean mkdirs() throws SQLException {
        switch (urlType) {
        case 2:
            throw SQLState.SQLException("Sftp doesn't support mkdirs now", 40960);
        case 5:
        case 7:
        case 8:
            PooledStatement stream = null;
            try {
                stream = getSession();
                // Request 9 creates the directory; on success the file is cached as a directory,
                // kind 2.
                boolean created = ((Boolean) stream.fetch(9, target)).booleanValue();
                if (created) {
                    statusFlags = 2;
                }
                return created;
            } finally {
                BufferedStream.flush(stream);
            }
        default:
            throw SQLState.SQLException("url file is readonly now", 40960);
        }
    }

    /**
     * Returns a new session for each call; every caller here releases it with BufferedStream.flush
     * in a finally block.
     */
    public PooledStatement getSession() throws SQLException {
        switch (urlType) {
        case 2:
            return SftpFile.open(this);
        case 5:
        case 7:
        case 8:
            return FtpFile.open(this);
        default:
            throw SQLState.SQLException("type " + urlType + " is not session database", 40960);
        }
    }

    public boolean renameTo(FileNode newName) throws SQLException {
        switch (urlType) {
        case 2:
        case 5:
        case 7:
        case 8:
            synchronized (this) {
                PooledStatement stream = null;
                try {
                    stream = getSession();
                    LobHandle u;
                    if (newName instanceof LobHandle) {
                        u = (LobHandle) newName;
                    } else {
                        // A destination that is not already a LobHandle is looked up by its path
                        // name before request 5 performs the rename.
                        u = (LobHandle) lookup(newName.getPathName());
                    }
                    return ((Boolean) stream.fetchWith(5, target, u)).booleanValue();
                } finally {
                    BufferedStream.flush(stream);
                }
            }
        default:
            throw SQLState.SQLException("url file is readonly now", 40960);
        }
    }

    private InputStream openUrlStream(String url) throws IOException, SQLException {
        URLConnection c = new URL(url).openConnection();
        c.setAllowUserInteraction(false);
        if (!c.getDoInput()) {
            c.setDoInput(true);
        }
        // The Authorization header is set only when a user or password exists and authType is 3 or
        // 4; type 4 also turns off URLConnection caching.
        if (target.user != null || target.password != null) {
            switch (target.authType) {
            case 3:
                c.setRequestProperty("Authorization", com.dorlafen.security.HttpAuth.authorization(target.user, target.password));
                break;
            case 4:
                c.setRequestProperty("Authorization", com.dorlafen.security.HttpAuth.authorization(target.user, target.password));
                c.setUseCaches(false);
                break;
            default:
                break;
            }
        }
        c.connect();
        return c.getInputStream();
    }

    /**
     * 把远程文件内容读取到缓冲流中；bKind为0时只准备空的缓冲流。
     *
     * @param bufferStream 已有的缓冲流，可以为空
     * @param bKind 读取方式
     */
    protected AbstractStream fillBuffer(AbstractStream bufferStream, int bKind) throws IOException, SQLException {
        // Three paths exist: SFTP request 6, a plain URL stream when neither MODE_ACTIVE nor
        // FLAG_DIRECTORY is set (FTP types always have one of them from the constructor), and an
        // FTP data connection. In each one an existing buffer is truncated and reused, and a new
        // one is created with capacity 8388608.
        if (urlType == 2) {
            if (bKind != 0) {
                PooledStatement stream = null;
                synchronized (this) {
                    try {
                        stream = getSession();
                        // 连接意外断开时最多重试三次
                        for (int index = 0; index < 3; index++) {
                            Object s = null;
                            try {
                                Object[] ret;
                                ret = (Object[]) stream.fetch(6, target);
                                InputStream in = (InputStream) ret[0];
                                s = ret[1];
                                // The reply array holds the input stream, the session resource to
                                // recycle, and the total length that bounds the read.
                                long totalLength = ((Number) ret[2]).longValue();
                                if (bufferStream == null) {
                                    bufferStream = AbstractStream.create(getOwnerSession(), 8388608);
                                } else {
                                    bufferStream.truncate(0);
                                }
                                bufferStream.startReading(context, in, null, totalLength, true);
                                // The first 512 bytes are waited for before the resource goes back
                                // to the pool, so a broken transfer still raises its IOException
                                // inside this retry loop.
                                bufferStream.waitForBytes(512);
                                stream.recycle(s);
                                s = null;
                                break;
                            } catch (IOException e) {
                                String message = String.valueOf(e.getMessage());
                                // Only these messages are retried, and only on the first two
                                // attempts; the third failure or any other error becomes an
                                // SQLException.
                                if ((message.indexOf("Pipe closed") >= 0 || message.indexOf("Software caused connection abort: recv failed") >= 0) && index < 2) {
                                    continue;
                                }
                                throw SQLState.SQLException(e, 393216);
                            } finally {
                                if (s != null) {
                                    stream.destroy(s);
                                    s = null;
                                }
                            }
                        }
                    } finally {
                        BufferedStream.flush(stream);
                    }
                }
            } else {
                bufferStream = AbstractStream.create(getOwnerSession(), 8388608);
            }
        } else if ((target.flags & MODE_ACTIVE) == 0 && (target.flags & FLAG_DIRECTORY) == 0) {
            InputStream in = null;
            if (bKind != 0) {
                try {
                    in = openUrlStream(getUrl());
                } catch (FileNotFoundException e) {
                    // A not-found error is rethrown at once when there is no extension; otherwise
                    // one retry is made with the extension's case changed.
                    if (getExtension() == null) {
                        throw e;
                    } else {
                        // 换一种扩展名大小写再试一次
                        String path = getUrl().substring(0, getUrl().length() - getExtension().length());
                        String bookName = getUrl().substring(getUrl().length() - getExtension().length());
                        // Example: a tail equal to getExtension() flips case, so "csv" becomes
                        // "CSV" and "CSV" becomes "csv", while a mixed-case tail becomes
                        // lowercase; a tail that differs is replaced by getExtension() itself. If
                        // the retry also fails, the first exception is rethrown.
                        if (bookName.equals(getExtension())) {
                            bookName = bookName.equals(bookName.toLowerCase()) ? bookName.toUpperCase() : bookName.toLowerCase();
                        } else {
                            bookName = getExtension();
                        }
                        try {
                            in = openUrlStream(path + bookName);
                        } catch (FileNotFoundException e2) {
                            throw e;
                        }
                    }
                }
            }
            if (bufferStream == null) {
                bufferStream = AbstractStream.create(getOwnerSession(), 8388608);
            } else {
                bufferStream.truncate(0);
            }
            // The stream is null only when bKind is 0, and then the buffer is left empty.
            if (in != null) {
                bufferStream.startReading(context, in, false);
                bufferStream.waitForBytes(512);
            }
        } else {
            if (bKind != 0) {
                synchronized (this) {
                    FtpFile stream = null;
                    try {
                        stream = FtpFile.open(this);
                        // 连接意外断开时最多重试三次
                        for (int index = 0; index < 3; index++) {
                            FtpClient client = stream.acquireClient();
                            try {
                                long[] length = new long[1];
                                // The length starts at -1; a non-negative value after the call
                                // caps the read only while FLAG_DETECT_SIZE is set, otherwise the
                                // read is bounded by Long.MAX_VALUE.
                                length[0] = -1;
                                Socket socket = client.openDataConnection(target, target.relativePath, FLAG_PASSIVE_DATA, length);
                                InputStream in = socket.getInputStream();
                                if (bufferStream == null) {
                                    bufferStream = AbstractStream.create(getOwnerSession(), 8388608);
                                } else {
                                    bufferStream.truncate(0);
                                }
                                long h = Long.MAX_VALUE;
                                if ((target.flags & FLAG_DETECT_SIZE) != 0 && length[0] >= 0) {
                                    h = length[0];
                                }
                                bufferStream.startReading(context, in, socket, h, true);
                                bufferStream.waitForBytes(512);
                                // The transfer reply is read after the first bytes arrive; the
                                // client is recycled if the size was known or the code is 2xx,
                                // otherwise the thrown IOException goes through the same retry
                                // check.
                                int state = client.readReply();
                                if ((target.flags & FLAG_DETECT_SIZE) != 0 && length[0] >= 0 || (state >= 200 && state < 300)) {
                                    stream.recycle(client);
                                    client = null;
                                } else {
                                    throw new IOException("Failed to ftp total file");
                                }
                            } catch (IOException e) {
                                String message = String.valueOf(e.getMessage());
                                if ((message.indexOf("Pipe closed") >= 0 || message.indexOf("Socket is closed") >= 0 || message.indexOf("Software caused connection abort: recv failed") >= 0) && index < 2) {
                                    continue;
                                }
                                throw SQLState.SQLException(e, 393216);
                            } finally {
                                if (client != null) {
                                    stream.destroy(client);
                                    client = null;
                                }
                            }
                            // Reached only after a successful transfer; a retried failure uses
                            // continue and skips it.
                            break;
                        }
                    } finally {
                        BufferedStream.flush(stream);
                    }
                }
            } else {
                if (bufferStream == null) {
                    bufferStream = AbstractStream.create(getOwnerSession(), 8388608);
                } else {
                    bufferStream.truncate(0);
                }
            }
        }
        return bufferStream;
    }

    /**
     * Only the remote types upload, and only when the content was modified; request 7 sends the
     * content of getLob(0) through a fresh session that is always released.
     */
    protected void save() throws SQLException {
        switch (urlType) {
        case 2:
        case 5:
        case 7:
        case 8:
            if (!isModified()) {
                return;
            }
            PooledStatement stream = null;
            try {
                stream = getSession();
                stream.fetchWith(7, target, getLob(0));
            } finally {
                BufferedStream.flush(stream);
            }
            // The modified flag is cleared only after the upload succeeds.
            setModified(false);
            // Refreshes the access time so the next checks see the uploaded state: a file.
            checkStale(true);
            statusFlags = 1;
            break;
        default:
            break;
        }
    }
}
