package com.dorlafen.storage;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

/**
 * LobFile's tags 63 and 64 (values written from an InputStream / a Reader) read back as a stream
 * of the chained pieces, in chain order.
 */
public class StoredStreamLobTest {

    private static AbstractLobStream file(byte[] content) throws Exception {
        File dir = Files.createTempDirectory("lobstream").toFile();
        Session s = new Session(1, null, new Properties(), null);
        FileNode f = FileOpener.open("t.blb", dir.getPath(), s);
        FileOpener.create(f, content, 0, s);
        return FileOpener.open(f, 1, 0, s);
    }

    private static LobBuffer chain(int... posLen) {
        LobBuffer chain = new LobBuffer();
        for (int i = 0; i < posLen.length; i += 2)
            chain.init((byte) 63, posLen[i], posLen[i + 1], false);
        return chain;
    }

    @Test
    public void binaryLobReadsThePiecesInChainOrder() throws Exception {
        byte[] content = new byte[100];
        System.arraycopy("tail".getBytes("ISO8859_1"), 0, content, 10, 4);
        System.arraycopy("head-".getBytes("ISO8859_1"), 0, content, 60, 5);
        InputStream in = new BinaryLob(file(content), chain(60, 5, 10, 4));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; )
            out.write(b);
        assertEquals("head-tail", out.toString("ISO8859_1"));
    }

    @Test
    public void characterLobDecodesUtf8AcrossPieces() throws Exception {
        byte[] text = "grüße".getBytes("UTF-8"); // 7 bytes: the ü and ß take two each
        byte[] content = new byte[100];
        System.arraycopy(text, 0, content, 40, 3); // 'g', 'r' and the first byte of 'ü'
        System.arraycopy(text, 3, content, 20, 4);
        Reader r = new CharacterLob(file(content), chain(40, 3, 20, 4), "UTF-8");
        StringBuilder sb = new StringBuilder();
        for (int c; (c = r.read()) >= 0; )
            sb.append((char) c);
        assertEquals("grüße", sb.toString());
    }
}
