/*
 * Represents a file reached through a URL-style path and, for type 5, drives an FTP server through
 * pooled connections. Each FTP operation takes this object's monitor, opens a PooledFtpFile and
 * acquires an FtpConnection. It then sends its commands and releases the entry on success, or
 * disconnects it on IOException, and the pooled file is released in finally. Other types read the
 * whole resource through java.net.URLConnection into an ArchiveStream and refuse writes. The flags
 * field holds transfer-mode and size-detection choices parsed from the path, and fileKind caches
 * what probing learned.
 */
package com.dorlafen.storage;

import com.dorlafen.global.Platform;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringList;
import com.dorlafen.util.TextTools;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.Provider;
import java.security.Security;
import java.sql.SQLException;

public class RemoteFile extends CachedFile { // http://*, and ftp://*
	/**
	 * probeKind asks the server whenever this is still 8; the FTP code sets 1 after a successful
	 * SIZE, 2 after a successful CWD and 4 when neither finds the path.
	 */
	protected int fileKind = 0x8;

    /**
     * Static checks for createRemote: each stays true until the classes or provider for its type
     * have loaded, so a failed lookup is retried on the next call.
     */
    private static boolean smbCheckPending = true;
    private static boolean sftpCheckPending = true;
    private static boolean sslCheckPending = true;

	/**
	 * openHandle takes the pooled FTP download path whenever either mode bit is set, and only the
	 * type 5 constructor sets one, starting with MODE_PASSIVE.
	 */
	protected static final int MODE_ACTIVE = 0x1;
	private static final int MODE_PASSIVE = 0x2;

	/**
	 * SIZE_DETECT permits SIZE commands and caps downloads at the reported size; DOWNLOAD, UPLOAD
	 * and LIST are passed to openDataSocket to choose the transfer.
	 */
	protected static final int SIZE_DETECT = 0x8;
	protected static final int DOWNLOAD = 0x10;
	protected static final int UPLOAD = 0x20;
	protected static final int LIST = 0x40;

	/**
	 * Bit set of the MODE_ and SIZE_DETECT constants; it is built by the constructor and
	 * overwritten with the source's value when a child, sibling or parent is resolved.
	 */
	protected int flags;

	// creates a child file of the parent
	protected static FileEntry createFile(
			final String relative,
			final RemoteFile parent, int opt, final OpenOptions handle)
			throws SQLException {
		// Every type goes to the default branch; only a type 5 parent is handed to the ChildFile,
		// other parents pass null, together with the handle from getHandle(opt) and the buffer
		// size.
		switch(parent.type){
		default: 
			return new ChildFile(relative,parent.type==5?parent:null ,parent.getHandle(opt), opt, handle.bufferSize);
		}
	}

	/**
	 * Strips type 5 options from the target, appends the extension when it is missing, builds the
	 * ConnectionUrl and passes the last path segment as the name to initPath.
	 */
	private RemoteFile(int type, String target, final String extension,
			OpenOptions handle) {
        super(type, handle);
        switch(type){
        case 5:
            flags |= SIZE_DETECT;
            flags |= MODE_PASSIVE;
            // For example "/a.txt;mode=active;detectsize=false;x=1" sets MODE_ACTIVE, clears
            // MODE_PASSIVE and SIZE_DETECT, and leaves "/a.txt;x=1" as the target, because unknown
            // options are kept in the path.
            if (target.indexOf(";") >= 0) {
                String[] paths = TextTools.split(target, ';');
                StringBuffer rn = new StringBuffer(target.length());
                rn.append(paths[0]);
                for (int i = 1; i < paths.length; i++) {
                    String p = paths[i];
                    if ("mode=active".equalsIgnoreCase(p)) {
                        flags -= MODE_PASSIVE;
                        flags |= MODE_ACTIVE;
                    }
                    else if ("mode=passive".equalsIgnoreCase(p)
                             || "detectsize=true".equalsIgnoreCase(p)) {
                    }
                    else if ("detectsize=false".equalsIgnoreCase(p)) {
                        flags -= SIZE_DETECT;
                    }
                    else {
                        rn.append(';');
                        rn.append(p);
                    }
                }
                target = rn.toString();
            }
            break;
        default:
            break;
        }
        // The extension is added unless the target already ends in "." plus it (case-insensitive)
        // and is longer than that suffix, and never when a '?' appears after the first character;
        // "data" with "csv" becomes "data.csv", while "data.CSV" is left alone.
        if(target != null && extension != null && extension.length() != 0 && (!target.toLowerCase().endsWith("." + extension) || target.length()<=extension.length()+1) && target.indexOf('?')<=0)
            target = target + "." + extension;
            
        this.path=new ConnectionUrl(type, target);
        String name = target;
        
        // The name is the last '/'-separated segment after one trailing '/' is dropped, so
        // "dir/sub/" gives "sub"; a null target leaves the name null.
        if(name!=null){
            if (name.length() > 0 && name.charAt(name.length() - 1) == '/')
                name = name.substring(0, name.length() - 1);
            int i = name.lastIndexOf('/');
            if (i >= 0)
                name = name.substring(i + 1);
        }
        initPath(this, name, extension, handle);
	}

	/**
	 * Only type 5 with SIZE_DETECT asks the server. Any case that returns nothing falls through to
	 * the default branch, which reports the length of handle 3, or 0 when there is none; an
	 * SQLException gives 0.
	 */
	public long getSize() {
        try {
    		switch (type) {
    		case 5:{
                synchronized (this) {
                    if((flags&SIZE_DETECT)!=0){
                        PooledFtpFile ftpFile = null;
                        try {
                            ftpFile = PooledFtpFile.openPooled(this);
        
                            FtpConnection ftp = ftpFile.acquireEntry();
                            try {
                                // ask the server for the file size
                                String code = ftp.sendCommand("SIZE " + path.getPathOrDot());
                                ftpFile.releaseEntry(ftp);
    
                                // The reply starts with a three-digit code and a space, so "213
                                // 1024" parses the code as 213 and the size as 1024 from index 4;
                                // if the number doesn't parse, -1 is returned.
                                int i = Integer.parseInt(code.substring(0, 3));
                                if (i >= 200 && i < 300 && code.length() > 4) {
                                    fileKind = 1;
                                    try{
                                        return Long.parseLong(code.substring(4));
                                    } catch(Exception e){}
                                    return -1;
                                }
                                else if (i >= 500 && i <= 502){
                                    // Replies 500 to 502 turn size detection off for this object,
                                    // so later calls skip SIZE and use the handle length.
                                    flags -= SIZE_DETECT;
                                }
                                else if (code.indexOf("not found") > 0){
                                    fileKind = 4;
                                    return -1;
                                }
                            } catch (IOException ioe) {
                                // On an IOException the connection is dropped rather than pooled,
                                // and -1 is reported.
                                ftp.disconnect();
                                return -1;
                            }
                        }finally {
                            AbstractConnection.release(ftpFile);
                        }
                    }
                }
			}
			default:
	    		return getHandle(3)==null?0:getHandle(3).getLength();
			}
        } catch (SQLException ex1) {
            return 0;
        }
		
	}

	/**
	 * Only type 5 asks the server, using MDTM, and returns the digits after a 2xx code as a raw
	 * number, not as milliseconds; any other reply, parse failure or exception gives -1, and other
	 * types return 0.
	 */
	public long getLastModified() {
		if (type == 5) {
            synchronized (this) {
                try {
                    PooledFtpFile ftpFile = null;
                    try {
                        ftpFile = PooledFtpFile.openPooled(this);
        
                        FtpConnection ftp = ftpFile.acquireEntry();
                        try {
                            String code = ftp.sendCommand("MDTM " + path.getPathOrDot());
                            ftpFile.releaseEntry(ftp);

                            int i = Integer.parseInt(code.substring(0, 3));
                            if (i >= 200 && i < 300 && code.length() > 4) {
                                try{
                                    return Long.parseLong(code.substring(4));
                                } catch(Exception e){}
                                return -1;
                            }
                            else
                                return -1;
                        } catch (IOException ioe) {
                            ftp.disconnect();
                            return -1;
                        }
                    } finally {
                        // Unlike the other FTP methods, the release here passes this file's
                        // options.
                        AbstractConnection.releaseWithOptions(ftpFile, this.getOptions());
                    }
                }catch (Exception e) {
                    return -1;
                }
            }
        }
		else
            return 0;
    }

	public boolean isFtp() {
		return type == 5;
	}

    /**
     * Returns 1 at once when cached. Type 5 probes only while fileKind is 8, or is 4 and
     * isExpired(false) reports expiry; otherwise the stored value is returned. A path without '.'
     * is tried with CWD first, then SIZE when enabled, then CWD if it was not tried yet. The first
     * success records 2 or 1; if none succeeds, 4 is recorded.
     */
    protected int probeKind() throws SQLException {
        if (isCached())
            return 1;
        switch (type) {
        case 5:{
            if (fileKind == 8 || (fileKind == 4 && isExpired(false))) {
                boolean detectSize = false;
                synchronized (this) {
                    PooledFtpFile ftpFile = null;
                    try {
                        ftpFile = PooledFtpFile.openPooled(this);

                        FtpConnection ftp = ftpFile.acquireEntry();
                        try {
                            boolean cwd = false;
                            if (path.path.indexOf('.') < 0) {
                                cwd = true;
                                //如果URL后无扩展名, CWD去试探检测一下
                                int i = ftp.sendCommandCode("CWD " + path.getPathOrDot());
                                if (i >= 200 && i < 400) {
                                    fileKind = 2;
                                    // After a successful CWD, one "CWD .." is sent per level
                                    // reported by ConnectionUrl.normalizedDepth, so the connection
                                    // climbs back before its entry returns to the pool.
                                    for (int depth = ConnectionUrl.normalizedDepth(path.path); depth > 0; depth--) {
                                        ftp.sendCommand("CWD ..");
                                    }
                                    ftpFile.releaseEntry(ftp);
                                    return fileKind;
                                }
                            }

                            if ((flags & SIZE_DETECT) != 0) {
                                String code = ftp.sendCommand("SIZE " + path.getPathOrDot());

                                int i = Integer.parseInt(code.substring(0, 3));
                                if (i >= 200 && i < 300 || code.length() <= 4) {
                                    fileKind = 1;
                                    ftpFile.releaseEntry(ftp);
                                    return fileKind;
                                }
                                else if (i >= 500 && i <= 502){
                                    flags -= SIZE_DETECT;
                                    detectSize = true;
                                }
                            }
                            if (!cwd) {
                                int i = ftp.sendCommandCode("CWD " + path.getPathOrDot());
                                if (i >= 200 && i < 400) {
                                    fileKind = 2;
                                    for (int depth = ConnectionUrl.normalizedDepth(path.path); depth > 0; depth--) {
                                        ftp.sendCommand("CWD ..");
                                    }
                                    ftpFile.releaseEntry(ftp);
                                    return fileKind;
                                }
                            }
                            // Neither probe succeeded, so 4 is kept until a later expired probe
                            // asks again.
                            fileKind = 4;
                            ftpFile.releaseEntry(ftp);
                        } catch (IOException ioe) {
                            ftp.disconnect();
                        }
                    }
                    finally {
                        AbstractConnection.release(ftpFile);
                    }
                }
                // When SIZE was refused and the path still counts as not found, opening handle 3
                // decides: a non-null handle sets fileKind to 1, and an SQLException leaves it
                // unchanged.
                if (detectSize && (fileKind & 4) != 0) {
                    //try to detect file by read stream.
                    try {
                        if (getHandle(3) != null)
                            fileKind = 1;
                    } catch (SQLException ex) {
                    }
                }
            }
        }
        }
        return fileKind;
    }

    /**
     * Only type 5 paths probed as 2 are listed, through a LIST data socket. A non-2xx reply on the
     * control connection throws. Other types, other kinds and an empty listing return null.
     */
    public String[] listNames() throws SQLException {
		switch (type) {
		case 5:{
        	int kind=probeKind();
        	if(kind!=2) break;
            synchronized (this) {
                PooledFtpFile ftpFile = null;
                try {
                    ftpFile = PooledFtpFile.openPooled(this);
    
                    FtpConnection ftp = ftpFile.acquireEntry();
                    java.net.Socket socket = null;
                    try {
                        long[] filesize = { -1 };
                        socket = ftp.openDataSocket(this, path.path, LIST, filesize);
                        InputStream is = socket.getInputStream();
            			BufferedReader br = null;
                		// Lines are decoded with the configured charset when it is set and
                		// supported, otherwise with the platform default.
                		if (getOptions().charsetName != null) {
                			try {
                				br = new BufferedReader(new InputStreamReader(is, getOptions().charsetName));
                			} catch (java.io.UnsupportedEncodingException uee1) {
                			}
                		}
            			if (br == null)
            				br = new BufferedReader(new InputStreamReader(is));
                        String line;
                        StringList files = new StringList();
                        while ((line = br.readLine()) != null) {
                            // Only the text after the last '/' is kept, so "pub/readme.txt"
                            // becomes "readme.txt"; "." and ".." entries are skipped.
                            int p=line.lastIndexOf('/');
                            if(p>=0)
                                line=line.substring(p+1);
                        	if (!".".equals(line) && !"..".equals(line))
                        		files.add(line);
                        }
                        // The data stream and socket are closed before reading the reply code,
                        // because FTP sends the transfer status on the control connection after
                        // the data connection ends.
                        is.close();
                        socket.close();
                        int c = ftp.readReplyCode();
                        ftpFile.releaseEntry(ftp);
                        if (c < 200 || c >= 300){
                            throw SQLState.SQLException("Failed to list " + path.path, 393216);
                        }
                        if (files.size() > 0) {
                            String[] ret = new String[files.size()];
                            files.toArray(ret);
                            return ret;
                        }
                    } catch (IOException ioe) {
                        if (socket != null) {
                            try { socket.close(); } catch (IOException e) {}
                        }
                        ftp.disconnect();
                        throw SQLState.SQLException(ioe, 393216);
                    }
                } finally {
                    AbstractConnection.release(ftpFile);
                }
            }
		}
		default:
			break;
		}
        return null;
	}

	/**
	 * path is the child path
	 */
	public FileSource resolveChild(String path, final String extension)throws SQLException {
		FileSource d = createByType(type, this, path, extension);
		// A RemoteFile result gets this object's flags, so it keeps the transfer mode and
		// size-detection setting.
		if(d instanceof RemoteFile)
    		((RemoteFile)d).flags=flags;
		return d;
	}

    /**
     * Dispatches on the type detectType finds in target. Types 2 to 6 build a new remote file from
     * the full target. Type 1 opens a StorageFilePath from the text after "_memory_" plus one
     * separator character, for example "_memory_/t1" gives "t1". A target no longer than that
     * prefix gives null.
     */
    protected static FileSource createByType(int type, CachedFile p, String target, final String extension) throws SQLException{
        final int fileType = detectType(target);
        switch (fileType) {
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            return createRemote(fileType, target, extension, p.getOptions());
        case 1:
            return StorageFilePath.open(true, target.length()>"_memory_".length()+1?target.substring("_memory_".length()+1):null, extension, p.getOptions());
        default:
            // Other targets count as relative to p: they go into the archive when p is one;
            // otherwise they are joined to p's path with exactly one '/', so "dir" or "dir/" with
            // "a.csv" gives "dir/a.csv", and created with the caller's type.
            if (p.isArchive())
                return ArchiveFile.create(p, target, extension);
            else if(p.getPath() != null){
                if (p.getPath().length() > 0 && (p.getPath().charAt(p.getPath().length() - 1) == '/'))
                    target = p.getPath() + target;
                else
                    target = p.getPath() + '/' + target;
            }
            return RemoteFile.createRemote(type, target, extension, p.getOptions());
        }
    }

	public FileSource getParent() throws SQLException{
		FileSource d = createParent(type,this);
		if(d instanceof RemoteFile)
    		((RemoteFile)d).flags=flags;
		return d;
	}

    /**
     * The parent path is everything before the last '/', so "a/b/c" gives "a/b"; a path with no
     * '/', or only a leading one, becomes null.
     */
    protected static FileSource createParent(int type, CachedFile f) throws SQLException{
        String path = f.getPath(); 
        if(path!=null){
            int i=path.lastIndexOf('/');
            if(i>0){
                path = path.substring(0,i);
            }
            else
                path=null;
        }
        return createRemote(type, path, null, f.getOptions());
    }

    public FileSource resolveSibling(String path, final String extension) throws SQLException{
        FileSource d=createSibling(type, this, path, extension);
        if(d instanceof RemoteFile)
            ((RemoteFile)d).flags=flags;
        return d;
    }

    /**
     * Replaces the last segment, so "a/b/c" with "d" gives "a/b/d"; when f's path has no '/' after
     * its first character, the given path is used as it is.
     */
    protected static FileSource createSibling(int type, CachedFile f, String path, final String extension) throws SQLException{
        if(f.getPath() != null){
            int p=f.getPath().lastIndexOf('/');
            if(p>0)
                path = f.getPath().substring(0,p)+'/'+path;
        }
        return createRemote(type, path, extension, f.getOptions());
    }

    /**
     * Type 5 names the file by appending the current millisecond time to the prefix and resolving
     * it beside this file; other types refuse.
     */
    public FileSource createTempFile(String namePrefix, String extension) throws SQLException {
    	switch(type){
    	case 5:
	    	return resolveSibling(namePrefix + System.currentTimeMillis(), extension);
    	default:
    		throw SQLState.SQLException("url file is readonly now", 40960);
    	}
    }

    /**
     * Sends DELE when canWrite() is true and RMD otherwise; a non-2xx reply returns false, and
     * success resets fileKind to 8 so the next probeKind asks the server again.
     */
    protected boolean deleteFile() throws SQLException {
    	switch(type){
    	case 5:
            synchronized (this) {
                PooledFtpFile ftpFile = null;
                try {
                    ftpFile = PooledFtpFile.openPooled(this);
    
                    FtpConnection ftp = ftpFile.acquireEntry();
                    try {
                        int c;
                        if (this.canWrite()) {
                            c = ftp.sendCommandCode("DELE " + path.getPathOrDot());
                        }
                        else {
                            c = ftp.sendCommandCode("RMD " + path.getPathOrDot());
                        }
                        ftpFile.releaseEntry(ftp);
                        if (c < 200 || c >= 300)
                            return false;
                        fileKind = 8;
                        return true;
                    } catch (IOException ioe) {
                        ftp.disconnect();
                        throw SQLState.SQLException(ioe, 393216);
                    }
                }finally {
                    AbstractConnection.release(ftpFile);
                }
            }
			default:
				throw SQLState.SQLException("url file is readonly now", 40960);
		}
    }

    /**
     * Issues one MKD for the whole path; success records fileKind 2, and a non-2xx reply throws.
     */
    public boolean mkdirs() throws SQLException {
		switch (type) {
		case 5:
            synchronized (this) {
                PooledFtpFile ftpFile = null;
                try {
                    ftpFile = PooledFtpFile.openPooled(this);
    
                    FtpConnection ftp = ftpFile.acquireEntry();
                    try {
                        int c = ftp.sendCommandCode("MKD " + path.getPathOrDot());
                        ftpFile.releaseEntry(ftp);
                        if (c < 200 || c >= 300)
                            throw SQLState.SQLException("Failed to mkdirs " + getFullName(), 393216);
                        fileKind = 2;
                        return true;
                    } catch (IOException ioe) {
                        ftp.disconnect();
                        throw SQLState.SQLException(ioe, 393216);
                    }
                }finally {
                    AbstractConnection.release(ftpFile);
                }
            }
        default:
            throw SQLState.SQLException("url file is readonly now", 40960);
		}
	}

    public boolean renameTo(FileSource dest) throws SQLException {
        switch (type) {
        case 5:
            synchronized (this) {
                PooledFtpFile ftpFile = null;
                try {
                    ftpFile = PooledFtpFile.openPooled(this);

                    FtpConnection ftp = ftpFile.acquireEntry();
                    try {
                        //Rename a file coming from 
                        //RNFR your_current_file_name 
                        int c = ftp.sendCommandCode("RNFR " + path.getPathOrDot());
                        // * Rename to: 
                        // RNTO your_new_file_name 
                        if (c >= 300 && c < 400) {
                            c = ftp.sendCommandCode("RNTO " + path.resolvePath(dest.getFullName()));
                            ftpFile.releaseEntry(ftp);
                            if (c >= 200 && c < 300) {
                                fileKind = 8;
                                return true;
                            }
                        }
                        throw new IOException("Failed to rename " + getFullName() + " to " + dest.getFullName());
                    } catch (IOException ioe) {
                        ftp.disconnect();
                        throw SQLState.SQLException(ioe, 393216);
                    }
                }
                finally {
                    AbstractConnection.release(ftpFile);
                }
            }
        default:
            throw SQLState.SQLException("url file is readonly now", 40960);
        }
    }

	/**
	 * Opens a plain URLConnection with user interaction off and input enabled, connects, and
	 * returns its input stream; openHandle retries on a FileNotFoundException from this call.
	 */
	private InputStream openUrl(String url) throws IOException, SQLException {
        URLConnection urlconn = new URL(url).openConnection();
        
        urlconn.setAllowUserInteraction(false);
        if (!urlconn.getDoInput())
        	urlconn.setDoInput(true);
        urlconn.connect();
        return urlconn.getInputStream();
	}
	
	/**
	 * Loads the whole remote content into an ArchiveStream and returns it: a new one is created
	 * when buf is null, otherwise buf is rewound to 0. With a mode bit set the pooled FTP
	 * connection downloads; otherwise the URL is read. A mode of 0 only prepares the buffer.
	 */
	protected ArchiveStream openHandle(ArchiveStream buf, int mode) throws IOException, SQLException {
        if((flags&(MODE_ACTIVE|MODE_PASSIVE)) !=0){
            if(mode!=0){
                synchronized (this) {
                    PooledFtpFile ftpFile = null;
                    try {
                        ftpFile = PooledFtpFile.openPooled(this);
    
                        FtpConnection ftp = ftpFile.acquireEntry();
                        java.net.Socket socket = null;
                        try {
                            long[] size = { -1 };
                            socket = ftp.openDataSocket(this, path.path, DOWNLOAD, size);
                            InputStream is = socket.getInputStream();
                            if (buf == null) {
                                buf = ArchiveStream.create(getOptions(), 8 * 1024 * 1024);
                            } else
                                buf.seek(0);
    
                            byte data[] = new byte[4096];
                            int c;
                            long total = 0;
                            long max = Long.MAX_VALUE;
                            // With size detection on and a known size, copying stops once total
                            // reaches it; for a size of 10000, reading ends as soon as 10000 bytes
                            // have arrived, even if the socket has more.
                            if ((flags & SIZE_DETECT) != 0 && size[0] >= 0) {
                                max = size[0];
                            }
                            while ((c = is.read(data, 0, data.length)) > 0) {
                                buf.writeAt(total, data, 0, c);
                                total += c;
    
                                if (total >= max)
                                    break;
                            }
                            is.close();
                            socket.close();
                            int r = ftp.readReplyCode();
                            ftpFile.releaseEntry(ftp);
                            // A known size is checked against the byte count instead of the reply
                            // code; without one, a non-2xx reply fails the download.
                            if ((flags & SIZE_DETECT) != 0 && size[0] >= 0) {
                                if (total < size[0]) {
                                    throw new IOException("Failed to ftp total file");
                                }
                            } else if (r < 200 || r >= 300) {
                                throw new IOException("Failed to ftp total file");
                            }
                        } catch (IOException ioe) {
                            if (socket != null) {
                                try { socket.close(); } catch (IOException e) {}
                            }
                            ftp.disconnect();
                            throw ioe;
                        }
                    }
                    finally {
                        AbstractConnection.release(ftpFile);
                    }
                }
            }
            else{
                if (buf == null)
                    buf = ArchiveStream.create(getOptions(), 8*1024*1024);
                else
                    buf.seek(0);
            }
        }else{
            InputStream ins=null;
            if(mode!=0){
                try{
                    ins=openUrl(this.getPath());
                } catch(FileNotFoundException fe){
                    // On not found the URL is retried once with the extension's case changed. A
                    // path ending in exactly the stored extension is lowercased, so "x.CSV" with
                    // "CSV" is retried as "x.csv"; otherwise the stored extension replaces the
                    // path's last characters. If the retry also fails, the first exception is
                    // rethrown.
                    if(this.getExtension() == null)
                        throw fe;
                    String name = this.getPath().substring(0, this.getPath().length() - this.getExtension().length());
                    String ext = this.getPath().substring(this.getPath().length() - this.getExtension().length());
                    if (ext.equals(this.getExtension()))//case sensitive
                        ext = ext.toLowerCase();
                    else
                        ext = this.getExtension();
                    try {
                        ins=openUrl(name + ext);
                    }catch(FileNotFoundException fe2){
                        throw fe;
                    }
                }
            }
            if (buf == null)
                buf = ArchiveStream.create(getOptions(), 8*1024*1024);
            else
                buf.seek(0);

            // Copies the URL stream completely in 8192-byte reads; with mode 0 nothing is read and
            // buf stays as prepared.
            byte []data=new byte[8192];
            int c;
            long total=0;
            if(ins != null){
                try{
                    while((c=ins.read(data,0,data.length))>0){
                        buf.writeAt(total, data, 0, c);
                        total += c;
                    }
                } finally {
                    ins.close();
                }
            }
        }
        return buf;
	}
	
	/**
	 * Checks that optional support is present for types 6 and 2, and for type 4 on older legacy
	 * SSL runtimes, then builds the object. If findSchemeEnd returns p > 0, the text before p
	 * becomes an interned root and the text after p+1 is resolved as its child. Otherwise the
	 * whole path becomes one interned file.
	 */
	public static FileSource createRemote(int type, String path, final String extension, OpenOptions handle)throws SQLException {
        if(smbCheckPending && type==6) {
            try {
                Class.forName("jcifs.smb.SmbFile");
                smbCheckPending=false;
            } catch (Exception ex) {
                throw SQLState.SQLException("For SAMBA support, you should download http://www.vendor.example/test/jcifs.jar package.", 393216);
            }
        }
        if(sftpCheckPending && type==2) {
            try {
                Class.forName("com.jcraft.jsch.JSch");
                sftpCheckPending=false;
            } catch (Exception ex) {
                if(Platform.javaVersion<13)
                    throw SQLState.SQLException("For SFTP support, you should download http://www.vendor.example/test/jschme.jar package.", 393216);
                else
                    throw SQLState.SQLException("For SFTP support, you should download http://www.vendor.example/test/jsch.jar package.", 393216);
            }
        }
        // Only for type 4 when Platform.javaVersion is below 14 and a legacy SSL runtime is
        // reported: the handler package property is set and the provider added, and the pending
        // flag is cleared only after the provider loads.
        if(sslCheckPending && type==4 && Platform.javaVersion<14 && Platform.isLegacySslRuntime()){
            System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
            try {
                Security.addProvider((Provider)Class.forName("com.sun.net.ssl.internal.ssl.Provider").newInstance());
            } catch (Exception ex) {
                throw SQLState.SQLException("For SSL support, you should download http://www.vendor.example/test/jsse.jar package.", 393216);
            }
            sslCheckPending=false;
        }
        int p=findSchemeEnd(path);
        if(p>0){
            String scheme=path.substring(0, p);
            CachedFile u;
            switch(type){
            case 2:
                u = new SecureFtpFile(scheme,null, handle);
                break;
            case 6:
                u = new SambaFile(scheme, null, handle);
                break;
            default:
                u = new RemoteFile(type, scheme, null, handle);
            }
            u = CachedFile.intern(u);
            // A path that ends right after the scheme position returns the root itself.
            if(path.length()>p+1)
                return u.resolveChild(path.substring(p+1), extension);
            return u;
        }
        CachedFile u;
        switch(type){
        case 2:
            u = new SecureFtpFile(path, extension, handle);
            break;
        case 6:
            u = new SambaFile(path, extension, handle);
            break;
        default:
            u = new RemoteFile(type, path, extension, handle);
        }
		return CachedFile.intern(u);
	}
	
    /**
     * For type 5, streams handle 4's bytes from offset 0 to an UPLOAD data socket in 4096-byte
     * chunks. It then requires a 2xx reply before clearing the read-only state and calling
     * isExpired(true). It returns without uploading unless isReadOnly() reports true.
     */
    protected void writeData() throws java.sql.SQLException{
    	switch(type){
    	case 5: {
            ArchiveStream rabuf = getHandle(4);
            synchronized (this) {
                if(!isReadOnly())
                    return ;
                
                PooledFtpFile ftpFile = null;
                try {
                    ftpFile = PooledFtpFile.openPooled(this);
    
                    FtpConnection ftp = ftpFile.acquireEntry();
                    java.net.Socket socket = null;
                        try {
                            long[] filesize = { -1 };
                            socket = ftp.openDataSocket(this, path.path, UPLOAD, filesize);
                            java.io.OutputStream os = socket.getOutputStream();
                            
                            int c;
                            byte data[] = new byte[4096];
                            for (long r = 0; (c = rabuf.readAt(r,data,0,data.length))>0; r += c)
                                os.write(data,0,c);
                            os.flush();
                            // Closing the data socket ends the transfer, after which the server
                            // sends its final reply on the control connection.
                            socket.close();
    
                        int cc = ftp.readReplyCode();
                        ftpFile.releaseEntry(ftp);
                        if (cc < 200 || cc >= 300) {
                            throw new IOException("Failed to ftp total file");
                        }
                        setReadOnly(false);
                    } catch (IOException ioe) {
                        if (socket != null) {
                            try { socket.close(); } catch (IOException e) {}
                        }
                        ftp.disconnect();
                        throw SQLState.SQLException(ioe, 393216);
                    }
                }finally {
                    AbstractConnection.release(ftpFile);
                }
            }
            isExpired(true);
        }
        break;
		default:
		}
    }
}
