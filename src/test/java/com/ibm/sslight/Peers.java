/*
 * Provides the network peers the library tests talk to: Echo runs the library's SSLServerSocket on
 * a free port and copies each accepted connection's input back to it, and Relay sits between a
 * client and a server port, forwarding plain bytes both ways while recording what the client sent.
 * Both start daemon threads in their constructors, so they work as soon as they are built and need
 * only close() to stop accepting. pattern and roundTrip supply deterministic data and a
 * write-then-read-back check.
 */
package com.ibm.sslight;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** Test peers: a library server that echoes every connection, and a relay that watches the bytes. */
final class Peers {
    /** Accepts connections with SSLServerSocket.accept(peer) and echoes each until end of stream. */
    static final class Echo implements AutoCloseable {
        final SSLServerSocket server;
        /**
         * Written by the accept and echo threads and read by the tests, hence the copy-on-write
         * lists and the atomic counter.
         */
        final List<SSLSocket> accepted = new CopyOnWriteArrayList<>();
        final List<Throwable> failures = new CopyOnWriteArrayList<>();
        /**
         * Counts connections whose peer ended the stream and that were then closed without an
         * exception.
         */
        final AtomicInteger ended = new AtomicInteger();

        Echo(SSLContext context) throws Exception {
            server = new SSLServerSocket(0, context);
            Thread t = new Thread(() -> {
                while (!server.isClosed()) {
                    try {
                        SSLSocket s = (SSLSocket) server.accept("peer");
                        accepted.add(s);
                        Thread e = new Thread(() -> echo(s));
                        e.setDaemon(true);
                        e.start();
                    } catch (Exception e) {
                        // Closing the server makes accept throw; that exception is expected and is
                        // not recorded as a failure.
                        if (!server.isClosed()) failures.add(e);
                    }
                }
            });
            t.setDaemon(true);
            t.start();
        }

        private void echo(SSLSocket s) {
            try {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                byte[] b = new byte[32768];
                int n;
                // A read of -1 at end of stream ends the loop; flushing sends each chunk back at
                // once.
                while ((n = in.read(b)) > 0) {
                    out.write(b, 0, n);
                    out.flush();
                }
                ended.incrementAndGet();
                s.close();
            } catch (Exception e) {
                failures.add(e);
            }
        }

        int port() {
            return server.getLocalPort();
        }

        SSLSocket connect(SSLContext client) throws Exception {
            return new SSLSocket("127.0.0.1", port(), client, SSLSocket.CLIENT, "data");
        }

        @Override
        public void close() throws Exception {
            server.close();
        }
    }

    /** Forwards bytes between a client and a server port, counting them and keeping the first one sent. */
    static final class Relay implements AutoCloseable {
        final ServerSocket listener = new ServerSocket(0);
        final AtomicInteger toServer = new AtomicInteger(), firstByte = new AtomicInteger(-1);

        Relay(int serverPort) throws Exception {
            Thread t = new Thread(() -> {
                // Only one connection is accepted; the try closes both sockets once the
                // client-to-server pump ends, which also stops the reverse pump.
                try (Socket a = listener.accept(); Socket b = new Socket("127.0.0.1", serverPort)) {
                    Thread back = new Thread(() -> pump(b, a, null));
                    back.setDaemon(true);
                    back.start();
                    pump(a, b, toServer);
                } catch (Exception e) {
                    // the test sees the failure at its own end
                }
            });
            t.setDaemon(true);
            t.start();
        }

        private void pump(Socket from, Socket to, AtomicInteger count) {
            try {
                byte[] b = new byte[8192];
                int n;
                while ((n = from.getInputStream().read(b)) > 0) {
                    if (count != null) {
                        // compareAndSet keeps only the first byte of the first chunk from the
                        // client; later chunks and the reverse direction leave it unchanged.
                        firstByte.compareAndSet(-1, b[0] & 0xff);
                        count.addAndGet(n);
                    }
                    to.getOutputStream().write(b, 0, n);
                }
                // Half-closing passes the end of stream on to the other side while still letting
                // its replies flow back.
                to.shutdownOutput();
            } catch (Exception e) {
                // closed by either side
            }
        }

        int port() {
            return listener.getLocalPort();
        }

        @Override
        public void close() throws Exception {
            listener.close();
        }
    }

    static byte[] pattern(int n) {
        byte[] b = new byte[n];
        // For example i = 0 gives 7, i = 1 gives 38 and i = 9 gives 286, stored as 30; because 31
        // is odd, any 256 consecutive bytes are all different.
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + 7);
        return b;
    }

    /** Writes data and reads back as many bytes. */
    static byte[] roundTrip(Socket s, byte[] data) throws Exception {
        s.getOutputStream().write(data);
        s.getOutputStream().flush();
        byte[] b = new byte[data.length];
        int got = 0, n;
        InputStream in = s.getInputStream();
        while (got < b.length && (n = in.read(b, got, b.length - got)) > 0) got += n;
        return b;
    }
}
