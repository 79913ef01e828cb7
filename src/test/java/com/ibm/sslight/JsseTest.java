/*
 * Runs the library's SSL client and server against the JDK's SSLv3 implementation in both
 * directions, using the shared test certificates from Pki and the echo and relay peers from Peers.
 * The static block builds one JDK SSLContext whose keystore holds the server key, its chain and
 * the CA, serving as both key and trust material, so a JDK socket can play either role. Each test
 * restricts both ends to one cipher suite, so a passing round trip shows that this suite was
 * negotiated and carries data intact.
 */
package com.ibm.sslight;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;
import org.junit.jupiter.api.Test;

/** The JDK's own SSLv3 as an independent peer. */
class JsseTest {
    /**
     * Every suite here is run in both directions; the suite for the SSL 2.0-format hello test is
     * set separately.
     */
    static final String[] SUITES = {"SSL_RSA_WITH_RC4_128_MD5", "SSL_RSA_WITH_DES_CBC_SHA",
        "SSL_RSA_WITH_3DES_EDE_CBC_SHA"};
    static final javax.net.ssl.SSLContext JSSE;

    static {
        // Emptying the disabled-algorithms list lets the JDK negotiate SSLv3 and these old suites;
        // it has to happen before the JDK context below is created.
        Security.setProperty("jdk.tls.disabledAlgorithms", "");
        try {
            CertificateFactory f = CertificateFactory.getInstance("X.509");
            X509Certificate ca = (X509Certificate) f.generateCertificate(new ByteArrayInputStream(Pki.CA));
            X509Certificate server = (X509Certificate) f.generateCertificate(new ByteArrayInputStream(Pki.SERVER));
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            // The key entry carries the full chain, server first and then CA, so the JDK server
            // sends both certificates.
            ks.setKeyEntry("server", Pki.SERVER_KEY.getPrivate(), "pw".toCharArray(), new X509Certificate[] {server, ca});
            ks.setCertificateEntry("ca", ca);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, "pw".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
            // The same keystore serves as the trust store; its CA entry lets the JDK client verify
            // the library server's chain.
            tmf.init(ks);
            JSSE = javax.net.ssl.SSLContext.getInstance("SSLv3");
            JSSE.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * protocols is passed straight through; with "SSLv2Hello" alongside "SSLv3" the JDK sends its
     * first hello in the SSL 2.0 record format.
     */
    static javax.net.ssl.SSLSocket jsseClient(int port, String suite, String... protocols) throws Exception {
        javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket) JSSE.getSocketFactory().createSocket("127.0.0.1", port);
        s.setEnabledProtocols(protocols);
        s.setEnabledCipherSuites(new String[] {suite});
        return s;
    }

    /**
     * Port 0 lets the system pick a free port, which callers read back with getLocalPort.
     */
    static javax.net.ssl.SSLServerSocket jsseServer(String suite) throws Exception {
        javax.net.ssl.SSLServerSocket js =
            (javax.net.ssl.SSLServerSocket) JSSE.getServerSocketFactory().createServerSocket(0);
        js.setEnabledProtocols(new String[] {"SSLv3"});
        js.setEnabledCipherSuites(new String[] {suite});
        return js;
    }

    static SSLContext server(String suite) throws SSLException {
        SSLContext s = Pki.server();
        s.setEnabledCipherSuites(suite);
        return s;
    }

    @Test
    void libraryClientTalksToAJsseServer() throws Exception {
        for (String suite : SUITES) {
            try (javax.net.ssl.SSLServerSocket js = jsseServer(suite)) {
                Thread t = new Thread(() -> {
                    try (Socket s = js.accept()) {
                        // The JDK server reads exactly the 5000 bytes the client sends before
                        // writing anything, so the whole echo comes back in one write.
                        byte[] b = new byte[5000];
                        int got = 0;
                        while (got < b.length) got += s.getInputStream().read(b, got, b.length - got);
                        s.getOutputStream().write(b);
                    } catch (Exception e) {
                        // the client's assertions report it
                    }
                });
                t.start();
                SSLContext c = Pki.client();
                c.setEnabledCipherSuites(suite);
                SSLSocket socket = new SSLSocket("127.0.0.1", js.getLocalPort(), c, SSLSocket.CLIENT, null);
                // The test expects the negotiated suite to be known as soon as the constructor
                // returns.
                assertEquals(suite, socket.getCipherSuite());
                assertArrayEquals(Peers.pattern(5000), Peers.roundTrip(socket, Peers.pattern(5000)), suite);
                socket.close();
                t.join();
            }
        }
    }

    @Test
    void lingeringCloseEndsCleanlyWhenTheServerAnswersIt() throws Exception {
        // Both settings of asyncConnections go through the same close, each against a fresh JDK
        // server.
        for (boolean async : new boolean[] {false, true}) {
            // A plain TCP socket is opened first and handed to the library socket, which layers
            // SSL over it.
            try (javax.net.ssl.SSLServerSocket js = jsseServer("SSL_RSA_WITH_RC4_128_MD5");
                 Socket plain = new Socket("127.0.0.1", js.getLocalPort())) {
                Thread t = new Thread(() -> {
                    try (Socket s = js.accept()) {
                        s.getInputStream().read(); // the client's close_notify, answered by closing
                    } catch (Exception e) {
                        // the client's close reports it
                    }
                });
                t.start();
                SSLContext c = Pki.client();
                c.asyncConnections = async;
                new SSLSocket(plain, true, c, SSLSocket.CLIENT, null).close(); // waits for the answer
                t.join();
            }
        }
    }

    @Test
    void jsseClientTalksToTheLibraryServer() throws Exception {
        for (String suite : SUITES) {
            try (Peers.Echo server = new Peers.Echo(server(suite));
                 javax.net.ssl.SSLSocket s = jsseClient(server.port(), suite, "SSLv3")) {
                assertArrayEquals(Peers.pattern(5000), Peers.roundTrip(s, Peers.pattern(5000)), suite);
                // The JDK session reports what was agreed, checking the library server's choice
                // from the client's side.
                assertEquals("SSLv3", s.getSession().getProtocol());
                assertEquals(suite, s.getSession().getCipherSuite());
            }
        }
    }

    @Test
    void libraryServerTakesAnSsl2FormatHello() throws Exception {
        // This suite is not in SUITES; it is exercised only with the SSL 2.0-format hello.
        String suite = "SSL_RSA_WITH_RC4_128_SHA";
        try (Peers.Echo server = new Peers.Echo(server(suite)); Peers.Relay relay = new Peers.Relay(server.port());
             javax.net.ssl.SSLSocket s = jsseClient(relay.port(), suite, "SSLv2Hello", "SSLv3")) {
            assertArrayEquals(Peers.pattern(100), Peers.roundTrip(s, Peers.pattern(100)));
            // The relay recorded the client's first byte; a set high bit marks an SSL 2.0 record
            // header, so the successful round trip above shows the library server accepted that
            // format.
            assertEquals(0x80, relay.firstByte.get() & 0x80, "an SSL 2.0 record header");
        }
    }
}
