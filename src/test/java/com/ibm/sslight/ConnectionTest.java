/*
 * Runs the library's client and server against each other over loopback through Peers.Echo, which
 * accepts connections, echoes what it reads, and records accepted sockets, ended streams and
 * failures. Each test builds contexts from Pki and changes one setting: cipher suites, trust
 * rings, session timeout, cache size, client authentication, compression or asynchronous mode. It
 * then checks the negotiated result and the bytes that come back. The Counting context counts the
 * certificate chains a client is shown, which is how full handshakes are told from resumed ones.
 */
package com.ibm.sslight;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

/** Connections between the library's own client and server. */
class ConnectionTest {
    /**
     * Nine suite names, each enabled alone on both sides in everySuiteCarriesData.
     */
    static final String[] SUITES = {"SSL_RSA_WITH_RC4_128_MD5", "SSL_RSA_WITH_RC4_128_SHA",
        "SSL_RSA_WITH_3DES_EDE_CBC_SHA", "SSL_RSA_EXPORT_WITH_RC4_40_MD5", "SSL_RSA_WITH_DES_CBC_SHA",
        "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA", "SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5", "SSL_RSA_WITH_NULL_MD5",
        "SSL_RSA_WITH_NULL_SHA"};

    /** A client context that counts the certificate chains it is shown. */
    static class Counting extends SSLContext {
        /**
         * Incremented once per chain offered; compared with the number of connections, it counts
         * full handshakes.
         */
        final AtomicInteger chains = new AtomicInteger();

        Counting() {
            // Puts the test CA in ring 0 so that the server's chain has a known issuer.
            setKeyRing(0, Pki.ring(Pki.sslCert(Pki.CA)));
        }

        @Override
        protected synchronized boolean confirmCertificateChain(Object o, SSLCert[] chain) {
            chains.incrementAndGet();
            return true;
        }
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times at 50 ms, so about five seconds at most, and returns quietly on
        // timeout; the assertion after each call reports the failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
    }

    @Test
    void handshakeCarriesDataBothWaysAndCloseEndsBothSides() throws Exception {
        try (Peers.Echo server = new Peers.Echo(Pki.server())) {
            SSLSocket c = server.connect(Pki.client());
            // With default settings on both sides, RC4 with MD5 is chosen and no compression.
            assertEquals("SSL_RSA_WITH_RC4_128_MD5", c.getCipherSuite());
            assertEquals("NULL", c.getCompressionMethod());
            assertEquals("localhost", c.getPeerCertificateChain()[0].getNameComponent(SSLCert.SUBJECT, SSLCert.CN));
            // The chain holds the server certificate followed by the CA.
            assertEquals(2, c.getPeerCertificateChain().length);
            assertEquals(16, c.getSession().getSessionId().length);

            byte[] data = Peers.pattern(20000); // more than one record
            assertArrayEquals(data, Peers.roundTrip(c, data));
            c.close();
            // Closing the client must reach the server's reader as end of stream; the wait lets
            // the server thread catch up before the count is read.
            waitFor(() -> server.ended.get() == 1);
            assertEquals(1, server.ended.get(), "the server's reader sees end of stream");
            assertTrue(server.failures.isEmpty(), server.failures::toString);
        }
    }

    @Test
    void everySuiteCarriesData() throws Exception {
        for (String suite : SUITES) {
            SSLContext s = Pki.server(), c = Pki.client();
            // Enabling the same single suite on both ends leaves the handshake one choice, so
            // getCipherSuite must return exactly that name.
            s.setEnabledCipherSuites(suite);
            c.setEnabledCipherSuites(suite);
            try (Peers.Echo server = new Peers.Echo(s)) {
                SSLSocket socket = server.connect(c);
                assertEquals(suite, socket.getCipherSuite());
                byte[] data = Peers.pattern(10000);
                assertArrayEquals(data, Peers.roundTrip(socket, data), suite);
                socket.close();
            }
        }
    }

    @Test
    void trustComesFromTheCaRingTheSiteRingOrHandleCertificateChain() throws Exception {
        try (Peers.Echo server = new Peers.Echo(Pki.server())) {
            SSLContext site = new SSLContext();
            // Trust through the site ring: the server certificate itself is listed, and no CA is.
            site.setKeyRing(SSLContext.SITE, Pki.ring(Pki.sslCert(Pki.SERVER)));
            server.connect(site).close();

            // An empty context has no CA or site entry and no hook accepting the chain, so the
            // handshake fails with 1017.
            SSLException e = assertThrows(SSLException.class, () -> server.connect(new SSLContext()));
            assertEquals(1017, e.getError());

            SSLContext accepting = new SSLContext() {
                @Override
                protected synchronized boolean handleCertificateChain(Object o, SSLCert[] chain) {
                    // Trust decided in code: the hook accepts the chain by the leaf's common name
                    // alone, with no ring.
                    return chain[0].getNameComponent(SSLCert.SUBJECT, SSLCert.CN).equals("localhost");
                }
            };
            server.connect(accepting).close();
        }
    }

    @Test
    void secondConnectionResumesUntilTheSessionIsClosedOrExpires() throws Exception {
        SSLContext s = Pki.server();
        Counting c = new Counting();
        // A one-second session timeout, so the expiry case below needs only a short sleep.
        c.setTimeout(SSLContext.SESSION, 1);
        try (Peers.Echo server = new Peers.Echo(s)) {
            SSLSocket first = server.connect(c);
            byte[] id = first.getSession().getSessionId();
            first.close();
            SSLSocket second = server.connect(c);
            assertArrayEquals(id, second.getSession().getSessionId());
            // The count stays at one because resumption reused the first handshake's session.
            assertEquals(1, c.chains.get(), "a resumed session exchanges no certificates");
            assertArrayEquals(Peers.pattern(100), Peers.roundTrip(second, Peers.pattern(100)));
            // Closing the session keeps it from being resumed, so the third connection gets a
            // fresh id and a second chain.
            second.getSession().close();
            second.close();

            SSLSocket third = server.connect(c);
            assertFalse(java.util.Arrays.equals(id, third.getSession().getSessionId()));
            assertEquals(2, c.chains.get());
            third.close();
            // Sleeps past the one-second session timeout; the next connection must again be a full
            // handshake.
            Thread.sleep(1100);
            server.connect(c).close();
            assertEquals(3, c.chains.get(), "an expired session is not resumed");
        }
    }

    @Test
    void cacheSizeBoundsTheClientCache() throws Exception {
        // The cache size is global, so it is saved here and restored in finally to leave later
        // tests unaffected.
        int old = SSLSession.getCacheSize(SSLSession.CLIENT);
        Counting c = new Counting();
        try (Peers.Echo server = new Peers.Echo(Pki.server())) {
            // With size zero nothing is kept: the cache stays empty and both connections perform
            // full handshakes.
            SSLSession.setCacheSize(SSLSession.CLIENT, 0);
            assertEquals(0, SSLSession.getCacheSize(SSLSession.CLIENT));
            server.connect(c).close();
            assertEquals(0, SSLSession.getCached(SSLSession.CLIENT));
            server.connect(c).close();
            assertEquals(2, c.chains.get(), "nothing cached, nothing resumed");

            SSLSession.setCacheSize(SSLSession.CLIENT, old);
            server.connect(c).close();
            assertTrue(SSLSession.getCached(SSLSession.CLIENT) >= 1);

            SSLContext brief = Pki.client();
            brief.setTimeout(SSLContext.SESSION, 1);
            // Setting zero and then the old size empties the cache. The final count of five needs
            // this to drop the session cached by the previous connection.
            SSLSession.setCacheSize(SSLSession.CLIENT, 0);
            SSLSession.setCacheSize(SSLSession.CLIENT, old);
            server.connect(brief).close(); // the oldest session, soon expired
            server.connect(c).close();
            Thread.sleep(1100);
            // Counts so far: two with no cache, a third after restoring the size, and a fourth
            // because the cache was emptied before it. The connection after the trim must be full
            // as well, making five.
            SSLSession.setCacheSize(SSLSession.CLIENT, 0);
            server.connect(c).close();
            assertEquals(5, c.chains.get(), "trimming past the expired session leaves no live one cached");
        } finally {
            SSLSession.setCacheSize(SSLSession.CLIENT, old);
        }
    }

    @Test
    void anExportSuiteTakesTheServersExportSizedKey() throws Exception {
        // A 512-bit key for the second ring entry, beside the server's usual key that CertTest
        // shows is 1024 bits. With only an export suite enabled, the server presents the
        // certificate with CN export.
        KeyPair small = Pki.rsa(512);
        byte[] cert = Pki.cert("export", "Test CA", small, Pki.CA_KEY.getPrivate(), "SHA1withRSA", -Pki.DAY, Pki.DAY);
        SSLContext s = Pki.server();
        s.setKeyRing(2, Pki.ring(Pki.key(Pki.SERVER_KEY, Pki.SERVER, Pki.CA), Pki.key(small, cert)));
        s.setEnabledCipherSuites("SSL_RSA_EXPORT_WITH_RC4_40_MD5");
        try (Peers.Echo server = new Peers.Echo(s)) {
            SSLSocket socket = server.connect(Pki.client());
            assertEquals("export", socket.getPeerCertificateChain()[0].getNameComponent(SSLCert.SUBJECT, SSLCert.CN));
            socket.close();
        }
    }

    @Test
    void aKeyExchangeThatOnlyADsaKeySignedIsRefused() throws Exception {
        // A certificate with a DSA subject key, signed by the test CA; its ring entry below
        // carries an empty array of key numbers.
        byte[] cert = Pki.cert("dsa", "Test CA", Pki.dsa(), Pki.CA_KEY.getPrivate(), "SHA1withRSA", -Pki.DAY, Pki.DAY);
        SSLContext s = new SSLContext() {
            // Forces the server to pick the DSA entry, whatever label is suggested.
            protected synchronized String confirmKeySelection(Object root, String suggest, KeyConstraints kc) {
                return "dsa";
            }
        };
        s.setKeyRing(2, Pki.ring((Object) new Object[] {new SSLCert[] {Pki.sslCert(cert), Pki.sslCert(Pki.CA)},
            new BigInteger[0]}));
        try (Peers.Echo server = new Peers.Echo(s)) {
            // the server sends a temporary RSA key that the client has no way to check
            assertEquals(1023, assertThrows(SSLException.class, () -> server.connect(Pki.client())).getError());
        }
    }

    @Test
    void clientAuthenticationSendsTheClientsChain() throws Exception {
        SSLContext s = Pki.server();
        // The server asks the client for a certificate.
        s.clientAuthentication = true;
        String[][] seen = new String[2][];
        SSLContext c = new SSLContext() {
            protected synchronized String confirmKeySelection(Object root, String suggest, KeyConstraints kc) {
                // Records the label the library suggests and the labels queryAcceptableKeys
                // allows, so that both can be checked to name only the client key.
                seen[0] = new String[] {suggest};
                seen[1] = queryAcceptableKeys(kc);
                return suggest;
            }
        };
        c.setKeyRing(0, Pki.ring(Pki.sslCert(Pki.CA)));
        c.setKeyRing(2, Pki.ring((Object) Pki.key(Pki.CLIENT_KEY, Pki.CLIENT, Pki.CA)));
        try (Peers.Echo server = new Peers.Echo(s)) {
            SSLSocket socket = server.connect(c);
            assertArrayEquals(Peers.pattern(100), Peers.roundTrip(socket, Peers.pattern(100)));
            // The server side sees the client's chain on the socket it accepted.
            assertEquals("client", server.accepted.get(0).getPeerCertificateChain()[0]
                .getNameComponent(SSLCert.SUBJECT, SSLCert.CN));
            assertArrayEquals(new String[] {"client"}, seen[0]);
            assertArrayEquals(new String[] {"client"}, seen[1]);
            socket.close();
        }
    }

    @Test
    void clientWithoutKeyAnswersNoCertificateAndTheServerDecides() throws Exception {
        // Client authentication is required, and the client answers with no certificate.
        SSLContext refusing = Pki.server();
        refusing.clientAuthentication = true;
        try (Peers.Echo server = new Peers.Echo(refusing)) {
            // the client sees the server's alert or, when the server has hung up first, the reset
            assertThrows(java.io.IOException.class, () -> server.connect(Pki.client()));
            // The server thread records its failure on its own schedule, so wait for it before
            // reading the error code.
            waitFor(() -> !server.failures.isEmpty());
            assertEquals(41, ((SSLException) server.failures.get(0)).getError(), "refused for no_certificate");
        }
        SSLContext accepting = new SSLContext() {
            // Accepting a missing client certificate lets the handshake finish; the accepted
            // socket then reports a null peer chain.
            protected synchronized boolean handleNoPeerCertificate(Object o) {
                return true;
            }
        };
        accepting.setKeyRing(2, Pki.ring((Object) Pki.key(Pki.SERVER_KEY, Pki.SERVER, Pki.CA)));
        accepting.setKeyRing(0, Pki.ring(Pki.sslCert(Pki.CA)));
        accepting.clientAuthentication = true;
        try (Peers.Echo server = new Peers.Echo(accepting)) {
            SSLSocket socket = server.connect(Pki.client());
            assertArrayEquals(Peers.pattern(100), Peers.roundTrip(socket, Peers.pattern(100)));
            assertNull(server.accepted.get(0).getPeerCertificateChain());
            socket.close();
        }
    }

    @Test
    void compressionShrinksTheRecords() throws Exception {
        // Both compression methods are tried, with a relay between client and server that counts
        // the bytes sent toward the server.
        for (String method : new String[] {"IBM_ZIP_SPEED", "IBM_ZIP_SIZE"}) {
            SSLContext c = Pki.client();
            c.setEnabledCompressionMethods(method);
            try (Peers.Echo server = new Peers.Echo(Pki.server()); Peers.Relay relay = new Peers.Relay(server.port())) {
                SSLSocket socket = new SSLSocket("127.0.0.1", relay.port(), c, SSLSocket.CLIENT, null);
                assertEquals(method, socket.getCompressionMethod());
                byte[] zeros = new byte[100000];
                assertArrayEquals(zeros, Peers.roundTrip(socket, zeros));
                // 100000 zero bytes must cross in under 10000 bytes, far below what uncompressed
                // records would need.
                assertTrue(relay.toServer.get() < 10000, "sent " + relay.toServer.get());
                socket.close();
            }
        }
    }

    @Test
    void compressedRecordsHeldUntilTheHandshakeEndsAreReadInOrder() throws Exception {
        // A stub connection whose hooks return fixed values, enough for two record layers to run
        // without a peer.
        SSLConnection conn = new SSLConnection() {
            int onWarning(byte level, byte value) { return -1; }
            int handshake(byte[] data, byte type, int offset, int len, int seen) { return -1; }
            int install(boolean resuming) { return 0; }
            boolean sendClose(boolean clean) { return false; }
            boolean checkCertificates(SSLCert[] chain) { return false; }
        };
        conn.session = new SSLSession(0, (byte) 241, (short) 1, 1000); // IBM_ZIP_SPEED, SSL_RSA_WITH_NULL_MD5
        byte[] macSecret = Peers.pattern(16);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // Writer and reader get the same MAC secret and null cipher keys, so each record's MAC
        // checks out on the reading side.
        SSLRecordLayer out = new SSLRecordLayer(conn, wire, null, true);
        out.setKeys(macSecret, null, null);
        out.setAppDataReady(true);
        for (String record : new String[] {"first", "second record"})
            out.write((byte) 23, record.getBytes(), 0, record.length(), true);
        SSLRecordLayer in = new SSLRecordLayer(conn, null, new ByteArrayInputStream(wire.toByteArray()), true);
        in.setKeys(macSecret, null, null);
        assertEquals(0, in.readRecord(0)); // both held back: no Finished yet
        assertEquals(0, in.readRecord(0));
        // Once application data is allowed, the held records come out in the order written, each
        // read returning one record's bytes.
        in.setAppDataReady(true);
        byte[] b = new byte[100];
        assertEquals("first", new String(b, 0, in.read(b, 0, 100)));
        assertEquals("second record", new String(b, 0, in.read(b, 0, 100)));
    }

    @Test
    void asyncConnectionRenegotiatesOnItsTimerWhileDataFlows() throws Exception {
        // the next handshake is a full one: the client's session is closed, or the server no longer finds its own
        for (boolean serverSide : new boolean[] {false, true}) {
            SSLContext s = Pki.server();
            Counting c = new Counting();
            // Both sides run asynchronously, and the client's connection timer is one second.
            s.asyncConnections = c.asyncConnections = true;
            c.setTimeout(SSLContext.CONNECTION, 1);
            try (Peers.Echo server = new Peers.Echo(s)) {
                SSLSocket socket = server.connect(c);
                // The server's accepted socket appears on its own thread, so wait before closing
                // its session.
                waitFor(() -> !server.accepted.isEmpty());
                (serverSide ? server.accepted.get(0) : socket).getSession().close();
                // Eight exchanges with 200 ms pauses span more than the one-second timer, so
                // renegotiation happens while data flows. The expected count of two chains means
                // exactly one renegotiation.
                for (int i = 0; i < 8; i++) {
                    assertArrayEquals(Peers.pattern(3000), Peers.roundTrip(socket, Peers.pattern(3000)));
                    Thread.sleep(200);
                }
                assertEquals(2, c.chains.get(), "the timer renegotiated");
                socket.close();
                assertTrue(server.failures.isEmpty(), server.failures::toString);
            }
        }
    }

    @Test
    void silentPeerEndsTheHandshakeAfterTheConnectTimeout() throws Exception {
        // A plain socket that is never accepted from: the TCP connection completes, but no
        // handshake reply arrives.
        try (ServerSocket silent = new ServerSocket(0)) {
            for (boolean async : new boolean[] {false, true}) {
                SSLContext c = Pki.client();
                c.asyncConnections = async;
                // With a one-second connect timeout, the client must fail with 1006 well within
                // five seconds, in both blocking and asynchronous modes.
                c.setTimeout(SSLContext.CONNECT, 1);
                long start = System.currentTimeMillis();
                SSLException e = assertThrows(SSLException.class,
                    () -> new SSLSocket("127.0.0.1", silent.getLocalPort(), c, SSLSocket.CLIENT, null));
                assertEquals(1006, e.getError());
                assertTrue(System.currentTimeMillis() - start < 5000);
            }
        }
    }
}
