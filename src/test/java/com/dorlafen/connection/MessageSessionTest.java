package com.dorlafen.connection;

import static org.junit.Assert.*;

import com.dorlafen.global.SerialBuffer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class MessageSessionTest {

    static class Peer extends MessageSession {
        final boolean server;
        final CountDownLatch got = new CountDownLatch(1);
        byte[] header;
        int contextId, contentIndex;
        Object payload;

        Peer(Transport c, boolean server) throws Exception {
            super(c);
            this.server = server;
        }

        protected boolean isServer() { return server; }

        protected void handleControlMessage(SerialBuffer data) { }

        protected void handleMessage(byte[] header, int contextId, int contentIndex, SerialBuffer data) {
            this.header = header;
            this.contextId = contextId;
            this.contentIndex = contentIndex;
            try {
                this.payload = SerialBuffer.deserialize(data.toByteArray());
            } catch (Exception e) {
                this.payload = e;
            }
            got.countDown();
        }

        protected int nextDelay(int delay) { return delay; }
    }

    @Test
    public void handshakeAndOneFrameOverLoopback() throws Exception {
        final ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final Peer[] server = new Peer[1];
        final CountDownLatch ready = new CountDownLatch(1);
        Thread t = new Thread() {
            public void run() {
                try {
                    server[0] = new Peer(new SocketConnection(ss.accept()), true);
                    server[0].handshake();
                    ready.countDown();
                    server[0].run();
                } catch (Exception e) {
                    ready.countDown();
                }
            }
        };
        t.start();
        SocketConnection clientSide = new SocketConnection(new Socket("127.0.0.1", ss.getLocalPort()));
        Peer client = new Peer(clientSide, false);
        client.handshake();
        assertTrue(ready.await(10, TimeUnit.SECONDS));
        assertEquals(server[0].getSessionId(), client.getSessionId());

        SerialBuffer frame = new SerialBuffer();
        Message.writeMessage(new byte[] {7, 8, 9}, 5, 11, "hello", frame, null);
        client.sendMessage(frame.getBuffer(), 0, frame.size());
        assertTrue(server[0].got.await(10, TimeUnit.SECONDS));
        assertArrayEquals(new byte[] {7, 8, 9}, server[0].header);
        assertEquals(5, server[0].contextId);
        assertEquals(11, server[0].contentIndex);
        assertEquals("hello", server[0].payload);
        client.markClosed();
        clientSide.close();
        t.join(10000);
        assertTrue(server[0].isClosed());
        ss.close();
    }
}
