/*
 * Opens zip, gzip, tar and bzip2 archives, including tar wrapped in gzip or bzip2, as a list of
 * entry names plus a map from each name to its entry object, and hands entry contents out as
 * temporary storage files. open uses a random-access ZipFile where it can and otherwise sends the
 * file's input stream to openStream, which may wrap it in a decoder chosen by extension and call
 * itself once more with allowOpenZip false. Tar and streamed zip contents are copied into temp
 * storage by readInto as soon as they are opened. The static accessors reach the cached
 * CompressFile through FileCache.get, lock on the cache and release it in a finally block.
 * changeState and setState track an access mode, and rewriteArchive, through writeZip, rewrites
 * archives opened as a ZipFile and swaps in fresh cached state after an in-place rewrite.
 */
package com.dorlafen.archive;

import com.dorlafen.global.EntryMap;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Holds one opened archive: names keeps entry names in archive order, and entries maps each name
 * to a ZipEntry, a TempRecord, an ArchiveEntry or the decoding stream itself, depending on format
 * and on how far lookups have got.
 */
public class CompressFile extends AbstractFile {
    // format bits: 1 zip, 2 gzip, 4 tar, 8 bzip2
    private int format;
    /**
     * Starts at 6, a value that changeState handles in its default branch, so the first request
     * for any of modes 0 to 3 is turned into 3.
     */
    private int mode = 6;
    /**
     * closeStream closes whichever of these it holds and then sets the field to null.
     */
    Object stream;//ZipFile, ZipInputStream or another InputStream

    /**
     * Instances are only built by open and openStream, which set format and stream before
     * returning.
     */
    private CompressFile() {
    }

    /**
     * Chooses a ZipFile only when the file is a DataFile and either flag bit 1 is set or the name
     * ends in .zip or .jar, ignoring case. For example, a DataFile named "lib.JAR" opens as a
     * ZipFile, while "lib.zip" that is not a DataFile goes through openStream.
     */
    protected static CompressFile open(BaseFile file) throws SQLException {
        String name = file.getName();
        try {
            if (!((file.getFlags() & 1) != 0 ||
                  name.toLowerCase().endsWith(".zip") ||
                  name.toLowerCase().endsWith(".jar")) ||
                !(file instanceof DataFile)) {
                return openStream(name, file.openInputStream(),
                                  file.getContext(), true);
            }
            CompressFile cf = new CompressFile();
            cf.format = 1;
            ZipFile zf;
            // Entry data is not read here; getEntryFile later reads each ZipEntry from the ZipFile
            // on demand.
            cf.stream = zf = new ZipFile(((DataFile) file).getPath());
            for (Enumeration en = zf.entries(); en.hasMoreElements(); ) {
                ZipEntry ze = (ZipEntry) en.nextElement();
                // The encoded name is the key in both names and entries, so later lookups by name
                // must use the same encoding.
                String enname = encodeName(ze.getName());
                cf.names.add(enname);
                cf.entries.put(enname, ze);
            }
            return cf;
        }
        catch (IOException ex) {
            throw SQLState.SQLException(null, ex, 393216);
        }
    }

    /**
     * Recognises a stream that is already a decoder, by its type or by its class name. Otherwise,
     * when allowOpenZip is true, it wraps the stream according to the file extension and calls
     * itself once with false. A stream that is still not recognised on that second call gives
     * null. Any name with no known extension is read as a plain tar.
     */
    private static CompressFile openStream(String name, InputStream in,
                                           BindContext con, boolean allowOpenZip) throws
        SQLException {
        CompressFile cf = new CompressFile();
        try {
            if (in instanceof ZipInputStream) {
                cf.format = 1;
                ZipInputStream zin;
                cf.stream = zin = (ZipInputStream) in;
                // A ZipInputStream can only be read forward, so each file entry's bytes are copied
                // to temp storage before moving to the next entry; directory entries get a
                // TempRecord with no file.
                for (ZipEntry ze; (ze = zin.getNextEntry()) != null; ) {
                    String enname = encodeName(ze.getName());
                    TempRecord tr = new TempRecord(ze);
                    cf.names.add(enname);
                    cf.entries.put(enname, tr);
                    if (ze.isDirectory()) {
                        continue;
                    }
                    tr.file = readInto(zin, con);
                }
                return cf;
            }
            else if (in instanceof GZIPInputStream) {
                GZIPInputStream gin = (GZIPInputStream) in;
                // A plain .gz holds a single entry whose value is the GZIPInputStream itself,
                // while .tar.gz goes to the tar branch. For example, "log.txt.gz" yields the one
                // entry "log.txt".
                if (name.toLowerCase().endsWith(".gz") &&
                    !name.toLowerCase().endsWith(".tar.gz")) {
                    cf.format = 2;
                    cf.stream = gin;
                    String child = name.substring(0, name.length() - 3);
                    cf.names.add(child);
                    cf.entries.put(child, gin);
                    return cf;
                }
                cf.format = 4;
                cf.stream = cf.openTarStream(gin, con);
                return cf;
            }
            else if (in.getClass().getName().equals(
                "org.apache.tools.bzip2.CBZip2InputStream")) {
                if (name.toLowerCase().endsWith(".bz2") &&
                    !name.toLowerCase().endsWith(".tar.bz2")) {
                    cf.format = 8;
                    cf.stream = in;
                    // Strips the four characters of ".bz2", so "data.csv.bz2" becomes the entry
                    // "data.csv".
                    String child = name.substring(0, name.length() - 4);
                    cf.names.add(child);
                    cf.entries.put(child, in);
                    return cf;
                }
                cf.format = 4;
                cf.stream = cf.openTarStream(in, con);
                return cf;
            }
            else if (in.getClass().getName().equals(
                "org.apache.tools.tar.TarInputStream")) {
                cf.format = 4;
                cf.stream = cf.openTarStream(in, con);
                return cf;
            }
            // Reached only on the second pass, so an unrecognised stream cannot start another
            // round of wrapping.
            if (!allowOpenZip) {
                return null;
            }

            if (name.toLowerCase().endsWith(".zip") ||
                name.toLowerCase().endsWith(".jar")) {
                return openStream(name, new ZipInputStream(in), con, false);
            }
            else if (name.toLowerCase().endsWith(".gz") ||
                     name.toLowerCase().endsWith(".tgz")) {
                return openStream(name, new GZIPInputStream(in), con, false);
            }
            else if (name.toLowerCase().endsWith(".bz2")) {
                // Reads the first two bytes and checks that they are 'B' and 'Z'; the bzip2
                // decoder is then built on the rest of the stream, after those bytes.
                char[] BZ2 = new char[] {
                    'B', 'Z'};
                for (int i = 0; i < BZ2.length; i++) {
                    if (in.read() != BZ2[i]) {
                        throw new IOException("Invalid bz2 file " + name);
                    }
                }
                InputStream ins;
                try {
                        // The bzip2 class is found by name, so the code compiles and runs without
                        // that library until a .bz2 file is opened; its single-InputStream
                        // constructor is looked up through the cached inputStreamClass.
                        ins = (InputStream)Class.forName("org.apache.tools.bzip2.CBZip2InputStream")
                                .getConstructor(inputStreamClass == null? (inputStreamClass = loadClass("java.io.InputStream")): inputStreamClass)
                                .newInstance(in);
                }
                catch (Exception ex) {
                    // Any failure to find or build the decoder is reported as an SQLException with
                    // a hint about the package that is needed.
                    throw SQLState.SQLException(
                        "For BZ2 support, you should download http://www.vendor.example/test/tarbz2.jar package.",
                        393216);
                }
                return openStream(name, ins, con, false);
            }
            else {
                // Names such as ".tgz" are not caught by the ".gz" test above, because their last
                // three characters differ, so they land here and are read as plain tar.
                cf.format = 4;
                cf.stream = cf.openTarStream(in, con);
                return cf;
            }
        }
        catch (IOException ex) {
            throw SQLState.SQLException(null, ex, 393216);
        }
    }

    /**
     * Lazily cached Class for java.io.InputStream, used as the parameter type when looking up
     * single-stream constructors by reflection.
     */
    static Class inputStreamClass;
    /**
     * Wraps the input in the tar stream class unless it is one already, then walks the entries by
     * reflection, recording each encoded name and copying each non-directory entry into temp
     * storage. The TempRecord key here is the encoded name string, which getFileByName relies on
     * for tar archives. The tar stream is returned so that it becomes cf.stream.
     */
    private InputStream openTarStream(InputStream in, BindContext con) throws
        SQLException {
        try {
            Class tis = Class.forName("org.apache.tools.tar.TarInputStream"); //TarInputStream
            InputStream stream;
            if (in.getClass().getName().equals(
                "org.apache.tools.tar.TarInputStream")) {
                stream = in;
            }
            else {
                stream = (InputStream) tis.getConstructor(inputStreamClass == null? (inputStreamClass = loadClass("java.io.InputStream")): inputStreamClass).
                    newInstance(in);
            }
            Method me = tis.getMethod("getNextEntry", new Class[] {});
            Class entry = Class.forName("org.apache.tools.tar.TarEntry");
            Method ename = entry.getMethod("getName", new Class[] {});
            Method idir = entry.getMethod("isDirectory", new Class[] {});

            // The loop stops when getNextEntry returns null, and each entry's bytes are read
            // before the next call advances the stream.
            for (Object te; (te = me.invoke(stream, new Object[] {})) != null; ) {
                String enname = encodeName( (String) ename.invoke(te, null));
                this.names.add(enname);
                TempRecord tr = new TempRecord(enname);
                this.entries.put(enname, tr);
                if ( ( (Boolean) idir.invoke(te, null)).booleanValue()) {
                    continue;
                }
                tr.file = readInto(stream, con);
            }

            return stream;
        }
        catch (SQLException ex) {
            throw ex;
        }
        catch (InvocationTargetException ex) {
            // Method.invoke wraps whatever the called method threw, so the real cause is unwrapped
            // before it is reported.
            Throwable th = ex.getTargetException();
            if (th instanceof SQLException) {
                throw (SQLException) th;
            }
            throw SQLState.SQLException(null, th, 393216);
        }
        catch (Exception ex) {
            // Any other failure, such as a missing tar class or method, is reported with a hint
            // about the package that is needed.
            throw SQLState.SQLException(
                "For TAR support, you should download http://www.vendor.example/test/tarbz2.jar package.",
                ex, 393216);
        }
    }

    /**
     * Clears stream in finally even when close fails, so this CompressFile never keeps a handle it
     * tried to close.
     */
    protected void closeStream() throws SQLException {
        try {
            if (stream instanceof ZipFile) {
                ( (ZipFile) stream).close();
            }
            if (stream instanceof InputStream) {
                ( (InputStream) stream).close();
            }
        }
        catch (IOException ex) {
            throw SQLState.SQLException(ex.toString(),
                                        393216);
        }
        finally {
            stream = null;
        }
    }

    /**
     * Copies in into new temp storage in 4096-byte chunks at increasing offsets and returns that
     * storage, leaving in open for the caller. For example, 10000 bytes are written at offsets 0,
     * 4096 and 8192, the last write holding 1808 bytes.
     */
    private static BaseFile readInto(InputStream in, BindContext con) throws
        SQLException {
        // ZipInputStream signals the end of an entry with 0
        int eof = -1;
        if (in instanceof ZipInputStream) {
            eof = 0;
        }
        int ps = 4096;
        BaseFile tmp = StorageFactory.createTempStorage("UNZ", con);
        DataAccess out = StorageFactory.createAccess(tmp,
            3, ps, con, ps);
        byte[] buff = new byte[ps];
        try {
            long pos = 0L;
            for (int c; (c = in.read(buff, 0, ps)) > eof; pos += c) {
                out.writeRangeAt(pos, buff, 0, c);
            }
            return tmp;
        }
        catch (IOException ex) {
            throw SQLState.SQLException(null, ex, 393216);
        }
    }

    /**
     * Turns entry object o into storage according to format. For a ZipFile, a ZipEntry is read
     * into fresh temp storage on every call, and any other object gets a new empty temp storage.
     * Streamed zip, gzip and bzip2 read whatever the current stream still holds. Tar returns the
     * temp file copied when the archive was opened.
     */
    protected static BaseFile getEntryFile(BaseFile handle, Object o) throws
        SQLException {
        FileCache cache = null;
        BaseFile file = null;
        try {
            cache = FileCache.get(handle);
            synchronized (cache) {
                try {
                    if ( (cache.compressFile.format & 1) != 0) {
                        if (cache.compressFile.stream instanceof ZipFile) {
                            if (o instanceof ZipEntry) {
                                InputStream in =
                                    ( (ZipFile) cache.compressFile.stream).
                                    getInputStream( (ZipEntry) o);
                                try {
                                    file = readInto(in, handle.getContext());
                                }
                                finally {
                                    in.close();
                                }
                            }
                            else {
                                file = StorageFactory.createTempStorage(
                                    "Vendor",
                                    handle.getContext());
                            }
                        }
                        else if (cache.compressFile.stream instanceof
                                 ZipInputStream) {
                            file = readInto( (InputStream) cache.compressFile.stream,
                                            handle.getContext());
                        }
                    }
                    else if ( (cache.compressFile.format & 2) != 0 ||
                             (cache.compressFile.format & 8) != 0) {
                        file = readInto( (InputStream) cache.compressFile.stream,
                                        handle.getContext());
                    }
                    else if ( (cache.compressFile.format & 4) != 0) {
                        // The value may be a TempRecord, or an ArchiveEntry that getFileByName has
                        // put in its place; both lead to the same TempRecord.
                        Object ret = cache.compressFile.entries.get(o);
                        TempRecord tr = null;
                        if (ret instanceof TempRecord) {
                            tr = (TempRecord) ret;
                        }
                        else if (ret instanceof ArchiveEntry) {
                            tr = ( (ArchiveEntry) ret).temp;
                        }
                        if (tr == null ||
                            tr.file instanceof DataFile && !tr.file.exists()) { //deleted? reload it
                            // A missing record, or a temp file that no longer exists, makes the
                            // code close the archive and reopen it from cache.source, replacing
                            // the cached CompressFile so that later callers also see the fresh
                            // entries.
                            cache.compressFile.closeStream();
                            cache.compressFile = open(cache.source);
                            // A freshly opened tar map holds only TempRecords, since ArchiveEntry
                            // wrappers are added later by getFileByName, so this cast matches what
                            // open produces.
                            tr = (TempRecord)
                                cache.compressFile.entries.get(o);
                        }
                        if (tr != null &&
                            ((tr.file instanceof DataFile && tr.file.exists()) ||
                            (tr.file instanceof DbfFileHandle))) {
                            file = tr.file;
                        }
                        else {
                            throw SQLState.SQLException("Failed to find " + o +
                                " in " + cache.source, 393216);
                        }
                    }
                    else {
                        throw new SQLException(
                            "Inner error for compress file");
                    }
                }
                catch (IOException ex) {
                    throw SQLState.SQLException(null, ex,
                                                393216);
                }
            }
        }
        finally {
            FileCache.release(cache, handle.getContext());
        }
        return file;
    }

    /**
     * Appends "." plus type unless name already ends with it, ignoring case, and is longer than
     * the suffix. For example, "data" with type "dbf" becomes "data.dbf", "X.DBF" stays as it is,
     * and ".dbf" becomes ".dbf.dbf".
     */
    protected static BaseFile getFileByName(BaseFile parent, String name,
                                            String type) throws SQLException {
        if (type != null && type.length() != 0 && ! (name.toLowerCase()
            .endsWith('.' + type) && name.length() > type.length() + 1)) {
            name += '.' + type;
        }

        String entryname = name;
        BaseFile handle = parent;

        // An entry inside an archive entry joins the two names with '/' and looks the result up in
        // the archive one level up, so parent "aa/bb" and name "cc.win" give "aa/bb/cc.win".
        if (handle instanceof ArchiveEntry) { //aa/bb/cc/xx.win
            entryname = ( (ArchiveEntry) parent).entryName + '/' +
                name;
            handle = handle.getParent();
        }
        ArchiveEntry file = null;
        FileCache cache = null;
        try {
            cache = FileCache.get(handle);
            synchronized (cache) {
                // An ArchiveEntry already cached under this name is returned as it is, so repeated
                // lookups share one object. Otherwise a new ArchiveEntry is built and cached, even
                // when the name is absent and its temp is null.
                Object o = cache.compressFile.entries.get(entryname);
                if (o instanceof ArchiveEntry) {
                    file = (ArchiveEntry) o;
                }
                else {
                    TempRecord tmp = null;
                    if (o != null) {
                        if (o instanceof TempRecord) {
                            tmp = (TempRecord) o;
                        }
                        else {
                            tmp = new TempRecord(o);
                        }
                        // For zip, the stored name is taken from the ZipEntry and encoded again.
                        // For tar, the TempRecord key is already the encoded name. Gzip and bzip2
                        // keep the name that was asked for.
                        if ( (cache.compressFile.format & 1) != 0) {
                            entryname = encodeName( ( (ZipEntry)
                                tmp.key).getName());
                        }
                        else if ( (cache.compressFile.format & 2) != 0 ||
                                 (cache.compressFile.format & 8) != 0) {
                            ; // single-entry streams keep the requested name
                        }
                        else if ( (cache.compressFile.format & 4) != 0) {
                            entryname = (String) tmp.key;
                        }
                        else {
                            throw new SQLException(
                                "Inner error for compress file");
                        }
                    }

                    file = new ArchiveEntry(handle, tmp, entryname, type);
                    cache.compressFile.entries.put(entryname, file);
                }
            }

        }
        finally {
            FileCache.release(cache, parent.getContext());
        }
        // When the name was not found and contains '/', it may start with the archive's own path
        // prefix. That prefix and the separator are stripped and the lookup is retried. For
        // example, prefix "arc.zip" and name "arc.zip/a.txt" retry with "a.txt", while a name no
        // longer than the prefix plus one character returns the archive handle itself.
        if (file.temp == null && name.indexOf('/') >= 0) {
            String prefix = handle.getPathPrefix();
            if (name.toLowerCase().startsWith(prefix.toLowerCase())) {
                if (name.length() <= prefix.length() + 1) {
                    return handle;
                }
                return getFileByName(parent,
                                     name.substring(prefix.length() + 1),
                                     type);
            }
        }
        return file;
    }

    /**
     * Takes the cached name list while the cache is held, then filters it after release.
     */
    protected static String[] getEntryNames(BaseFile parent,
                                            String filter) throws SQLException {

        FileCache cache = null;
        ObjectArrayList names = null;
        try {
            cache = FileCache.get(parent);
            names = cache.compressFile.names;
        }
        finally {
            FileCache.release(cache, parent.getContext());
        }
        return filterNames(names, filter);
    }

    /**
     * Returns true only when the mode actually changes. From 0 or 2, requests for 0 to 3 are
     * ignored and 5 or 6 become 3. From 1 or 3, nothing changes. From any other mode, requests for
     * 0 to 3 become 3 and 5 or 6 are ignored. For example, the initial mode 6 with request 1 calls
     * setState(3).
     */
    public boolean changeState(int mode) throws SQLException {
        if (this.mode == mode) {
            return false;
        }
        switch (this.mode) {
            case 0:
            case 2:
                switch (mode) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        return false;
                    case 5:
                    case 6:
                        // The parameter itself is replaced so that setState receives the adjusted
                        // value.
                        mode = 3;
                        setState(mode);
                        return true;
                    default:
                        setState(mode);
                        return true;
                }
            case 1:
            case 3:
                {
                    return false;
                }
            default:
                switch (mode) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        mode = 3;
                        setState(mode);
                        return true;
                    case 5:
                    case 6:
                        return false;
                    default:
                        setState(mode);
                        return true;
                }
        }
    }

    /**
     * Leaving modes 0 to 3 is allowed only for zip archives; any other format throws there.
     * Leaving any other mode is always allowed, so a tar archive can go from 6 to 3 but then
     * cannot move again.
     */
    public void setState(int mode) throws SQLException {
        if (this.mode == mode) {
            return;
        }
        switch (this.mode) {
            case 0:
            case 1:
            case 2:
            case 3:

                if ( (format & 1) != 0) {
                    break;
                }
                throw SQLState.SQLException(
                    "compress file is readonly except for zip format now",
                    40960);
        }
        this.mode = mode;
    }

    /**
     * Under the cache lock, a zip archive opened as a ZipFile is rewritten by writeZip using the
     * given replacements and removals, and a format with no known bit throws.
     */
    public static void rewriteArchive(BaseFile handle, BaseFile dest,
                                      ObjectArrayList names, ObjectArrayList blocks,
                                      EntryMap remove) throws
        SQLException {
        FileCache cache = null;
        try {
            cache = FileCache.get(handle);
            synchronized (cache) {
                try {
                    if ( (cache.compressFile.format & 1) != 0) {
                        if (cache.compressFile.stream instanceof ZipFile) {
                            //reopen
                            writeZip(cache.compressFile, (DataFile) handle,
                                     (DataFile) dest,
                                     names, blocks, remove);
                        }
                        else if (cache.compressFile.stream instanceof
                                 ZipInputStream) {
                            ;
                        }
                    }
                    else if ( (cache.compressFile.format & 2) != 0) {
                        ;
                    }
                    else if ( (cache.compressFile.format & 4) != 0) {
                        ;
                    }
                    else if ( (cache.compressFile.format & 8) != 0) {
                        ;
                    }
                    else {
                        throw new SQLException(
                            "Inner error for compress file");
                    }
                }
                catch (IOException ex) {
                    throw SQLState.SQLException(null, ex,
                                                393216);
                }
            }
        }
        finally {
            FileCache.release(cache, handle.getContext());
        }
    }

    /**
     * blocks.get(i) must hold the data for names.get(i). Kept old entries are written first and
     * replacements after them, while names0 lists replacements first. For example, old entries [a,
     * b, c] with names [b] and c in remove give the file order a, b and the name list [b, a].
     */
    private static void writeZip(CompressFile cf, DataFile src, DataFile dest,
                                 ObjectArrayList names, ObjectArrayList blocks,
                                 EntryMap remove) throws
        IOException, SQLException {
        // When rewriting in place, output goes to a temp file. The open ZipFile is closed before
        // the source is deleted, then the temp file is renamed over it and reopened. A failed
        // delete or rename throws before cf's names and entries change. The cached names and
        // entries are swapped only in this case; writing to another dest leaves cf unchanged.
        boolean sn = src.equals(dest);
        DataFile tmp = sn ?
            (DataFile)src.createTempFile("Vendor", "TMP") : dest;
        ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(tmp.
            getPath()));
        byte[] buff = new byte[1024];
        ObjectArrayList names0 = new ObjectArrayList(32);
        EntryMap entry0 = new EntryMap(32, true);

        // Replacement names get plain ZipEntry objects, so entry0 can mark them as replaced before
        // the old entries are copied.
        for (int i = 0; i < names.size(); i++) {
            ArchiveEntry ae = (ArchiveEntry) names.get(i);
            names0.add(ae.entryName);
            entry0.put(ae.entryName, new ZipEntry(ae.entryName));
        }

        boolean written = false;
        try {
            ZipFile zf = (ZipFile) cf.stream;
            for (int i = 0; i < cf.names.size(); i++) {
                String zname = (String) cf.names.get(i);
                if (entry0.containsKey(zname) ||
                    (remove != null && remove.containsKey(zname))) { //replace or remove
                    continue;
                }
                // A cached value may be a raw ZipEntry, a TempRecord or an ArchiveEntry; each is
                // unwrapped to the ZipEntry that the ZipFile can read.
                Object zo = cf.entries.get(zname);
                if (zo instanceof TempRecord) {
                    zo = ( (TempRecord) zo).key;
                }
                else if (zo instanceof ArchiveEntry) {
                    zo = ( (ArchiveEntry) zo).temp.key;
                }
                ZipEntry zoe = (ZipEntry) zo;
                InputStream zin = zf.getInputStream(zoe);
                try {
                    // A new entry carrying only the name is written, so its size and CRC are
                    // computed by ZipOutputStream instead of being copied from the old entry.
                    ZipEntry ne = new ZipEntry(zoe.getName());
                    zout.putNextEntry(ne);
                    for (int read; (read = zin.read(buff)) > 0; ) {
                        zout.write(buff, 0, read);
                    }
                }
                finally {
                    zin.close();
                }

                names0.add(zname);
                // Kept names map to their old ZipEntry objects, which are later looked up by name
                // in the reopened file.
                entry0.put(zname, zoe);
            }

            for (int i = 0; i < names.size(); i++) {
                ZipEntry ze = (ZipEntry) entry0.get( ( (ArchiveEntry) names.get(i)).
                    entryName);
                ZipEntry ne = new ZipEntry(ze.getName());
                zout.putNextEntry(ne);
                DataAccess da = (DataAccess) blocks.get(i);
                long pos = 0L;
                // Copies the block until readAt returns zero or less, advancing the read offset by
                // each count.
                for (int read; (read = da.readAt(pos, buff)) > 0; pos += read) {
                    zout.write(buff, 0, read);
                }
            }
            zout.closeEntry();
            zout.close();
            // written is set only after the stream has closed without error, so the finally block
            // cleans up after any earlier failure.
            written = true;
        }
        finally {
            if (!written) {
                try {
                    zout.close();
                }
                catch (IOException ex) {
                    ;
                }
                // Only the temporary file of an in-place rewrite is deleted here; close and delete
                // errors are ignored so that the original exception is the one that propagates.
                if (sn) {
                    try {
                        tmp.delete();
                    }
                    catch (Throwable th) {
                        ;
                    }
                }
            }
        }
        if (sn) {
            try {
                ( (ZipFile) cf.stream).close();
                if (!src.delete()) {
                    throw new IOException("can't delete " + src.getPath());
                }
            }
            catch (IOException ex) {
                try {
                    tmp.delete();
                }
                catch (Throwable th) {
                    ;
                }
                throw ex;
            }
            if (!tmp.renameTo(src)) {
                // The rewritten archive stays in the temp file.
                throw new IOException("can't rename " + tmp.getPath() + " to " + src.getPath());
            }
            // Reopening lets later getEntryFile calls read the rewritten content through the new
            // ZipFile.
            cf.stream = new ZipFile(src.getPath()); //reopen
            cf.names = names0;
            cf.entries = entry0;
        }
    }
    /**
     * Turns the checked ClassNotFoundException into an unchecked error so the lookup can sit
     * inside the conditional expressions that fill inputStreamClass.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex) {
            throw new java.lang.NoClassDefFoundError(ex.getMessage());
        }
    }
}
