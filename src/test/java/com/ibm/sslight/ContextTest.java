/*
 * Exercises SSLContext settings and key rings: enabling suites and compression methods by name,
 * timeout ranges, clone independence, and ring contents and labels. It also exports rings to bytes
 * and imports them back, from bytes or from a file of packed text. filled builds a context with
 * every ring set, assertHoldsEveryRing checks a context against it, and assertServes shows that
 * imported keys can run a real handshake. Refused settings must raise an SSLException with
 * category 7 and error 1012.
 */
package com.ibm.sslight;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** Context settings and key rings, including export and import. */
class ContextTest {
    /**
     * A second certificate with CN localhost but the client's key pair, so ring 2 holds two
     * entries with the same common name.
     */
    static final byte[] SERVER2 = Pki.cert("localhost", "Test CA", Pki.CLIENT_KEY, Pki.CA_KEY.getPrivate(),
        "SHA1withRSA", -Pki.DAY, Pki.DAY);

    static void assertRefused(Executable e) {
        SSLException x = assertThrows(SSLException.class, e);
        assertEquals(7, x.getCategory());
        assertEquals(1012, x.getError());
    }

    /** Every ring filled: CA, site, two own keys with the same CN, and ring 5. */
    static SSLContext filled() {
        SSLContext c = new SSLContext();
        c.setKeyRing(0, Pki.ring(Pki.sslCert(Pki.CA)));
        c.setKeyRing(1, Pki.ring(Pki.sslCert(Pki.SERVER)));
        // The repeated CN gives the second own key the label localhost(1), as assertHoldsEveryRing
        // expects.
        c.setKeyRing(2, Pki.ring(Pki.key(Pki.SERVER_KEY, Pki.SERVER, Pki.CA), Pki.key(Pki.CLIENT_KEY, SERVER2)));
        // Ring 5 holds a two-element Object array: a certificate and the client's key numbers.
        c.setKeyRing(5, Pki.ring((Object) new Object[] {Pki.sslCert(Pki.CLIENT), Pki.parts(Pki.CLIENT_KEY)}));
        return c;
    }

    static void assertHoldsEveryRing(SSLContext c) {
        assertTrue(((SSLCert) c.getKeyRing(0).get(0)).equals(Pki.sslCert(Pki.CA)));
        assertTrue(((SSLCert) c.getKeyRing(1).get(0)).equals(Pki.sslCert(Pki.SERVER)));
        assertEquals(2, c.getKeyRing(2).size());
        assertTrue(c.getSSLCertByLabel("localhost(1)").equals(Pki.sslCert(SERVER2)));
        Object[] other = (Object[]) c.getKeyRing(5).get(0);
        assertTrue(((SSLCert) other[0]).equals(Pki.sslCert(Pki.CLIENT)));
        // Compares one element of the key numbers rather than the whole array.
        assertEquals(Pki.parts(Pki.CLIENT_KEY)[7], ((java.math.BigInteger[]) other[1])[7]);
    }

    /** The imported key serves a handshake. */
    static void assertServes(SSLContext c) throws Exception {
        try (Peers.Echo server = new Peers.Echo(c)) {
            // The handshake and round trip succeed only if the imported key and chain can serve
            // the server side.
            SSLSocket s = server.connect(Pki.client());
            assertArrayEquals(Peers.pattern(100), Peers.roundTrip(s, Peers.pattern(100)));
            s.close();
        }
    }

    /** Packs bytes 7 bits to a character, high bit first, as Vault reads key ring text. */
    static String pack(byte[] b) {
        StringBuilder s = new StringBuilder();
        // Walks the input one 7-bit group at a time, padding the last group with zero bits, which
        // gives ceil(8n/7) characters. Example: the single byte 0xFF gives 1111111 and then 1 plus
        // six zeros, that is, characters 127 and 64.
        for (int pos = 0; pos < 8 * b.length; pos += 7) {
            int c = 0;
            // Bit i is bit 7 - i % 8 of byte i / 8, counted from the high end; positions past the
            // input add zero.
            for (int i = pos; i < pos + 7; i++) c = c << 1 | (i < 8 * b.length ? b[i / 8] >> 7 - i % 8 & 1 : 0);
            s.append((char) c);
        }
        return s.toString();
    }

    @Test
    void enabledSuitesAndCompressionMethodsAreSetByName() throws Exception {
        SSLContext c = new SSLContext();
        // A new context enables nine suites and all three compression methods.
        assertEquals(9, c.getEnabledCipherSuites().length);
        assertArrayEquals(new String[] {"NULL", "IBM_ZIP_SPEED", "IBM_ZIP_SIZE"}, c.getEnabledCompressionMethods());
        // Names are split on spaces; the doubled space is accepted.
        c.setEnabledCipherSuites("SSL_RSA_WITH_DES_CBC_SHA  SSL_RSA_WITH_NULL_SHA");
        c.setEnabledCompressionMethods("IBM_ZIP_SIZE");
        // A blank list, an unknown name and a repeated name are each refused; for compression, the
        // same three shapes are tried with NULL. The lists set above must survive every refusal.
        for (String bad : new String[] {" ", "SSL_RSA_WITH_IDEA_CBC_SHA", "SSL_RSA_WITH_NULL_SHA SSL_RSA_WITH_NULL_SHA"}) {
            assertRefused(() -> c.setEnabledCipherSuites(bad));
            assertRefused(() -> c.setEnabledCompressionMethods(bad.replace("SSL_RSA_WITH_NULL_SHA", "NULL")));
        }
        assertArrayEquals(new String[] {"SSL_RSA_WITH_DES_CBC_SHA", "SSL_RSA_WITH_NULL_SHA"}, c.getEnabledCipherSuites());
        assertArrayEquals(new String[] {"IBM_ZIP_SIZE"}, c.getEnabledCompressionMethods());
    }

    @Test
    void timeoutsAreSecondsWithinTheirRange() throws Exception {
        SSLContext c = new SSLContext();
        // Defaults: no connection timer, an hour per session, two minutes to connect.
        assertEquals(0, c.getTimeout(SSLContext.CONNECTION));
        assertEquals(3600, c.getTimeout(SSLContext.SESSION));
        assertEquals(120, c.getTimeout(SSLContext.CONNECT));
        c.setTimeout(SSLContext.CONNECT, 600);
        // 600 is accepted for CONNECT but 601 is refused, as is a negative session timeout; the
        // refused call leaves 600 in place.
        assertRefused(() -> c.setTimeout(SSLContext.CONNECT, 601));
        assertRefused(() -> c.setTimeout(SSLContext.SESSION, -1));
        assertEquals(600, c.getTimeout(SSLContext.CONNECT));
    }

    @Test
    void cloneChangesApartFromTheOriginal() throws Exception {
        SSLContext a = filled();
        SSLContext b = (SSLContext) a.clone();
        b.setEnabledCipherSuites("SSL_RSA_WITH_NULL_MD5");
        b.setEnabledCompressionMethods("NULL");
        // Changes made after the clone must not show on the other side: b's suites, methods and CA
        // ring, and a's own-key ring.
        b.setKeyRing(0, new Vector<>());
        a.setKeyRing(2, new Vector<>());
        assertEquals(9, a.getEnabledCipherSuites().length);
        assertEquals(3, a.getEnabledCompressionMethods().length);
        assertEquals(1, a.getKeyRing(0).size());
        assertEquals(2, b.getKeyRing(2).size());
        assertNotNull(b.getSSLCertByLabel("localhost"));
    }

    @Test
    void keyRingsHoldTheirEntriesLabelledByCommonName() {
        SSLContext c = filled();
        assertHoldsEveryRing(c);
        assertTrue(c.getSSLCertByLabel("localhost").equals(Pki.sslCert(Pki.SERVER)));
        assertNull(c.getSSLCertByLabel("nobody"));
        c.getKeyRing(0).clear();
        assertEquals(1, c.getKeyRing(0).size(), "getKeyRing hands out a copy");
    }

    @Test
    void exportedRingsImportIntoAFreshContextWithOrWithoutPassword() throws Exception {
        for (String pwd : new String[] {"secret", null}) {
            // Exported with a password and again without one; each must import into an empty
            // context, restore every ring and serve a handshake.
            byte[] rings = filled().exportKeyRings(pwd);
            SSLContext fresh = new SSLContext();
            assertTrue(fresh.importKeyRings(rings, 0, rings.length, pwd));
            assertHoldsEveryRing(fresh);
            assertServes(fresh);
        }
        byte[] rings = filled().exportKeyRings("secret");
        SSLException e = assertThrows(SSLException.class,
            () -> new SSLContext().importKeyRings(rings, 0, rings.length, "wrong"));
        // A wrong password on byte import reports 1012 with getInt1 of 4, while the file import
        // below reports 2.
        assertEquals(1012, e.getError());
        assertEquals(4, e.getInt1());
    }

    @Test
    void anAccessEntryDoesNotStopTheImport() throws Exception {
        ByteArrayOutputStream rings = new ByteArrayOutputStream();
        rings.write(0xfe); // every entry carries a name
        rings.write(3); // an access entry: name, two fields and an 8-byte expiry a day from now
        field(rings, 12, "access".getBytes());
        field(rings, -1, "id".getBytes());
        field(rings, -1, Peers.pattern(16));
        field(rings, -1, java.nio.ByteBuffer.allocate(8).putLong(System.currentTimeMillis() + Pki.DAY).array());
        rings.write(0); // a CA certificate
        field(rings, 12, "ca".getBytes());
        field(rings, -1, Pki.CA);
        rings.write(0xff);
        byte[] b = rings.toByteArray();
        SSLContext c = new SSLContext();
        // The import succeeds and the CA after the access entry still lands in ring 0, so the
        // access entry is read past rather than ending the parse.
        assertTrue(c.importKeyRings(b, 0, b.length, null));
        assertTrue(((SSLCert) c.getKeyRing(0).get(0)).equals(Pki.sslCert(Pki.CA)));
    }

    /** A tag (12 for a name, -1 for none), a 2-byte length and the bytes. */
    static void field(ByteArrayOutputStream out, int tag, byte[] b) {
        if (tag >= 0) out.write(tag);
        // The length is two bytes, high byte first; for "id" the field is 00 02 followed by the
        // two letters.
        out.writeBytes(new byte[] {(byte) (b.length >> 8), (byte) b.length});
        out.writeBytes(b);
    }

    @Test
    void importsFromAFileOfKeyRingText(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("rings.txt");
        // The file holds the export packed 7 bits per character, written as ISO-8859-1 so each
        // character becomes one byte.
        Files.write(file, pack(filled().exportKeyRings("secret")).getBytes(StandardCharsets.ISO_8859_1));
        String path = file.toString();

        SSLContext ca = new SSLContext();
        // The CA import takes no password and fills only ring 0.
        ca.importCACertificates(path);
        assertEquals(1, ca.getKeyRing(0).size());
        assertTrue(ca.getKeyRing(1).isEmpty() && ca.getKeyRing(2).isEmpty());

        SSLContext site = new SSLContext();
        // The site import fills only ring 1.
        site.importSiteCertificates(path);
        assertTrue(((SSLCert) site.getKeyRing(1).get(0)).equals(Pki.sslCert(Pki.SERVER)));
        assertTrue(site.getKeyRing(0).isEmpty());

        SSLContext all = new SSLContext();
        assertTrue(all.importKeyRings(path, "secret"));
        assertHoldsEveryRing(all);
        assertEquals(2, assertThrows(SSLException.class, () -> new SSLContext().importKeyRings(path, "wrong")).getInt1());
    }
}
