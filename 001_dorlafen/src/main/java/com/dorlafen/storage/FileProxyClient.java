/*
 * Speaks a binary request/reply protocol with a file proxy service over one TCP socket. The
 * constructor connects and runs a handshake. Each later request writes a one-byte opcode and its
 * fields, flushes, then blocks reading the reply. Integers go as fixed 4- or 8-byte ByteCodec
 * encodings and booleans as one byte; strings and byte arrays go as a 4-byte length followed by
 * the bytes. All scalar helpers share one scratch buffer, which is why the request methods are
 * synchronized: one exchange finishes before the next starts.
 */
package com.dorlafen.storage;

import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.TextCodec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class FileProxyClient {
    private static final String PROTOCOL_HEADER = "FileProxy Connection1.0";
    private static final int BUFFER_SIZE = 1024;
    /**
     * Scratch space for every scalar read and write, and for incoming strings up to 1024 bytes.
     */
    private byte[] buffer = new byte[1024];
    private Socket socket;
    private InputStream input;
    private OutputStream output;

    /**
     * Blocks until exactly len bytes arrive. End of stream before that raises IOException, and a
     * len of zero or less reads nothing.
     */
    private void readFully(byte[] buf, int off, int len) throws IOException {
        if (len > 0) {
            int count;
            while ((count = this.input.read(buf, off, len)) >= 0) {
                if (count <= 0) continue;
                len -= count;
                off += count;
                if (len <= 0) break;
            }
            if (len > 0) {
                throw new IOException("Failed to get response message from FileProxy.");
            }
        }
    }

    private void writeByte(byte b) throws IOException {
        this.buffer[0] = b;
        this.output.write(this.buffer, 0, 1);
    }

    private void writeInt(int integer) throws IOException {
        ByteCodec.writeInt(integer, this.buffer, 0, 4);
        this.output.write(this.buffer, 0, 4);
    }

    private void writeLong(long luint) throws IOException {
        ByteCodec.writeLong(luint, this.buffer, 0, 8);
        this.output.write(this.buffer, 0, 8);
    }

    private void writeBytes(byte[] content, int off, int len) throws IOException {
        this.writeInt(len);
        this.output.write(content, off, len);
    }

    /**
     * Written as a 4-byte length prefix followed by the ISO-8859-1 bytes, which is the layout
     * readString expects.
     */
    private void writeString(String str) throws IOException {
        byte[] bytes = TextCodec.encode(str, "ISO8859_1");
        this.writeBytes(bytes, 0, bytes.length);
    }

    private void writeBoolean(boolean bool) throws IOException {
        this.writeByte(bool ? (byte)1 : 0);
    }

    private void flush() throws IOException {
        this.output.flush();
    }

    private int readInt() throws IOException {
        this.readFully(this.buffer, 0, 4);
        return ByteCodec.readInt(this.buffer, 0, 4);
    }

    private long readLong() throws IOException {
        this.readFully(this.buffer, 0, 8);
        return ByteCodec.readLong(this.buffer, 0, 8);
    }

    private boolean readBoolean() throws IOException {
        this.readFully(this.buffer, 0, 1);
        return this.buffer[0] != 0;
    }

    /**
     * Reuses the shared buffer when the announced length fits, as the 23-character handshake
     * string does, and allocates a new array only for longer strings.
     */
    private String readString() throws IOException {
        int len = this.readInt();
        byte[] bytes = this.buffer;
        if (len > bytes.length) {
            bytes = new byte[len];
        }
        this.readFully(bytes, 0, len);
        return TextCodec.decode(bytes, 0, len, "ISO8859_1");
    }

    public boolean isClosed() {
        return this.socket == null;
    }

    public FileProxyClient(String host, int port) throws IOException {
        try {
            this.socket = new Socket(host, port);
        }
        catch (UnknownHostException ex) {
            throw new IOException(ex.getMessage());
        }
        this.input = this.socket.getInputStream();
        this.output = this.socket.getOutputStream();
        // The 8000 ms read timeout bounds only the handshake. It is reset to 0 below, so later
        // replies may block indefinitely.
        this.socket.setSoTimeout(8000);
        this.writeString(PROTOCOL_HEADER);
        this.flush();
        if (!PROTOCOL_HEADER.equals(this.readString())) {
            throw new IOException(new StringBuffer().append("Failed to find out FileProxy Connection1.0 service on port ").append(port).append(" of ").append(host).append(".").toString());
        }
        this.socket.setSoTimeout(0);
    }

    /**
     * Sends the close opcode without waiting for a reply, then drops the streams. A null socket
     * marks the client closed, so a second call does nothing.
     */
    public synchronized void close() throws IOException {
        if (this.socket != null) {
            this.writeByte((byte)67);
            this.flush();
            this.output = null;
            this.input = null;
            this.socket.close();
            this.socket = null;
        }
    }

    protected synchronized boolean exists(long checkfileno) throws IOException {
        this.writeByte((byte)99);
        this.writeLong(checkfileno);
        this.flush();
        return this.readBoolean();
    }

    protected synchronized long openFile(String filePath, int mode) throws IOException {
        this.writeByte((byte)79);
        this.writeString(filePath);
        this.writeInt(mode);
        this.flush();
        return this.readLong();
    }

    /**
     * Does not throw: a closed client or any I/O failure yields 4, which callers cannot tell apart
     * from a proxy reply of 4.
     */
    public synchronized int getFileStatus(File f) {
        if (this.isClosed()) {
            return 4;
        }
        try {
            this.writeByte((byte)71);
            this.writeString(f.getAbsolutePath());
            this.flush();
            return this.readInt();
        }
        catch (IOException ex) {
            return 4;
        }
    }

    /**
     * acquireRange and tryLockRange send the same fields and differ only in the opcode; each reply
     * is one boolean byte.
     */
    protected synchronized boolean acquireRange(long fileno, long offset) throws IOException {
        this.writeByte((byte)83);
        this.writeLong(fileno);
        this.writeLong(offset);
        this.flush();
        return this.readBoolean();
    }

    protected synchronized boolean tryLockRange(long fileno, long offset) throws IOException {
        this.writeByte((byte)115);
        this.writeLong(fileno);
        this.writeLong(offset);
        this.flush();
        return this.readBoolean();
    }

    /**
     * The reply starts with the count of bytes the proxy actually returns, which may be less than
     * len, followed by those bytes. A count above len is rejected, so buf is never filled beyond
     * off + len.
     */
    protected synchronized int readAt(long offset, byte[] buf, int off, int len) throws IOException {
        this.writeByte((byte)82);
        this.writeLong(offset);
        this.writeInt(len);
        this.flush();
        int ret = this.readInt();
        if (ret > len) {
            throw new IOException("Failed to get response message from FileProxy.");
        }
        this.readFully(buf, off, ret);
        return ret;
    }

    /**
     * The data goes as a length-prefixed block after the offset, and the int reply is returned
     * unchanged.
     */
    protected synchronized int writeAt(long offset, byte[] buf, int off, int len) throws IOException {
        this.writeByte((byte)87);
        this.writeLong(offset);
        this.writeBytes(buf, off, len);
        this.flush();
        return this.readInt();
    }

    protected synchronized long length(long fileno) throws IOException {
        this.writeByte((byte)76);
        this.writeLong(fileno);
        this.flush();
        return this.readLong();
    }

    protected synchronized boolean transfer(long fold, long fnew, long range, boolean write) throws IOException {
        this.writeByte((byte)84);
        this.writeLong(fold);
        this.writeLong(fnew);
        this.writeLong(range);
        this.writeBoolean(write);
        this.flush();
        return this.readBoolean();
    }

    protected synchronized boolean unlockRange(long fileno, long offset, long hdrStatus) throws IOException {
        this.writeByte((byte)85);
        this.writeLong(fileno);
        this.writeLong(offset);
        this.writeLong(hdrStatus);
        this.flush();
        return this.readBoolean();
    }
}
