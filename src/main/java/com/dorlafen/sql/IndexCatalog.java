package com.dorlafen.sql;

import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SQLState;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.FileOpener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

/**
 * The list of a table's further index files (a DBF table's .CGP, a text table's .tns): the files
 * that are opened with the table besides its production index. The list is
 * plain: one file name a line, in the given charset (ISO8859_1 when none is given). A
 * file beside the list is named by its name alone, any other by its path; names are resolved from
 * the list's directory. The lock type is the table's, passed when the list is written.
 */
public final class IndexCatalog {

    private static final String DEFAULT_CHARSET = "ISO8859_1";

    private IndexCatalog() {
    }

    /**
     * Adds to list the files the list file names that exist and are not in list yet; returns the
     * number of existing files it names.
     */
    public static int readList(AbstractValueList list, FileNode listFile, int lockType, String charset)
            throws SQLException {
        String[] names = readNames(listFile, charset);
        int count = 0;
        for (int i = 0; i < names.length; i++) {
            FileNode indexFile = listFile.resolve(names[i]);
            if (indexFile.isFile()) {
                count++;
                if (!list.contains(indexFile)) {
                    list.add(indexFile);
                }
            }
        }
        return count;
    }

    /**
     * Enters the index files in the list file (making it when it is missing); files it names
     * already are not entered twice.
     */
    public static void writeList(AbstractValueList indexFiles, FileNode listFile, int lockType, String charset)
            throws SQLException {
        String[] names = listFile.isFile() ? readNames(listFile, charset) : new String[0];
        ObjectArrayList entries = new ObjectArrayList(names.length + indexFiles.size());
        for (int i = 0; i < names.length; i++) {
            entries.add(names[i]);
        }
        for (int i = 0; i < indexFiles.size(); i++) {
            String name = nameOf(listFile, (FileNode) indexFiles.get(i));
            if (indexOf(entries, name) < 0) {
                entries.add(name);
            }
        }
        writeNames(listFile, entries, lockType, charset);
    }

    /**
     * Takes an index file out of the list file; the list file is deleted when no entry is left.
     */
    public static void remove(FileNode listFile, FileNode indexFile, int lockType, String charset)
            throws SQLException {
        if (!listFile.isFile()) {
            return;
        }
        String[] names = readNames(listFile, charset);
        ObjectArrayList entries = new ObjectArrayList(names.length);
        for (int i = 0; i < names.length; i++) {
            if (!listFile.resolve(names[i]).equals(indexFile)) {
                entries.add(names[i]);
            }
        }
        if (entries.size() == names.length) {
            return;
        }
        if (entries.size() == 0) {
            listFile.delete();
        } else {
            writeNames(listFile, entries, lockType, charset);
        }
    }

    /** DBFIndex's names: writeList and remove. */
    public static void addIndexFiles(AbstractValueList indexFiles, FileNode listFile, int lockType, String charset)
            throws SQLException {
        writeList(indexFiles, listFile, lockType, charset);
    }

    public static void removeIndexFile(FileNode listFile, FileNode indexFile, int lockType, String charset)
            throws SQLException {
        remove(listFile, indexFile, lockType, charset);
    }

    private static String nameOf(FileNode listFile, FileNode indexFile) throws SQLException {
        String name = indexFile.getName();
        return listFile.resolve(name).equals(indexFile) ? name : indexFile.getPath();
    }

    private static int indexOf(ObjectArrayList entries, String name) {
        for (int i = 0; i < entries.size(); i++) {
            if (((String) entries.get(i)).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    private static String[] readNames(FileNode listFile, String charset) throws SQLException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        InputStream in = listFile.openInputStream();
        try {
            byte[] buffer = new byte[2048];
            for (int n; (n = in.read(buffer)) > 0; ) {
                content.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw SQLState.SQLException("Failed to read index list " + listFile + ": " + e.getMessage(), 212992);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        String text;
        try {
            text = content.toString(charset == null ? DEFAULT_CHARSET : charset);
        } catch (UnsupportedEncodingException e) {
            throw SQLState.SQLException("Unsupported charset " + charset, 212992);
        }
        ObjectArrayList names = new ObjectArrayList(8);
        String[] lines = text.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String name = lines[i].trim();
            if (name.length() > 0) {
                names.add(name);
            }
        }
        String[] result = new String[names.size()];
        names.toArray(result);
        return result;
    }

    private static void writeNames(FileNode listFile, ObjectArrayList names, int lockType, String charset)
            throws SQLException {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < names.size(); i++) {
            text.append((String) names.get(i)).append("\r\n");
        }
        byte[] bytes;
        try {
            bytes = text.toString().getBytes(charset == null ? DEFAULT_CHARSET : charset);
        } catch (UnsupportedEncodingException e) {
            throw SQLState.SQLException("Unsupported charset " + charset, 212992);
        }
        AbstractLobStream stream = FileOpener.open(listFile, 1, lockType, null);
        try {
            stream.truncateAt(0L);
            stream.writeBytesAt(0L, bytes);
        } finally {
            stream.close();
        }
    }
}
