/*
 * Checks SSLCert against certificates built by the Pki helper. Each parsed field is compared with
 * the JDK's own X509Certificate view of the same bytes, or with the values the helper put in.
 * verify is run against a CA, against the certificate itself and with no issuer at all. Malformed
 * input must fail as an SSLException of the certificate category rather than as any other
 * exception.
 */
package com.ibm.sslight;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

/** X.509 parsing and verification. */
class CertTest {
    /**
     * A 512-bit RSA pair used as the subject key of the certificates built here; its size is what
     * getKeySize reports for them.
     */
    static final KeyPair KEY = Pki.rsa(512);

    @Test
    void parsesAnX509Certificate() throws Exception {
        SSLCert c = new SSLCert(Pki.SERVER);
        // The JDK parser is the reference for the dates, the serial number and the public key
        // encoding.
        X509Certificate jdk = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(Pki.SERVER));
        assertEquals("localhost", c.getNameComponent(SSLCert.SUBJECT, SSLCert.CN));
        assertEquals("Test CA", c.getNameComponent(SSLCert.ISSUER, SSLCert.CN));
        assertEquals("Testing", c.getNameComponent(SSLCert.SUBJECT, SSLCert.OU));
        assertEquals("Example Org", c.getNameComponent(SSLCert.ISSUER, SSLCert.O));
        assertEquals("US", c.getNameComponent(SSLCert.SUBJECT, SSLCert.C));
        assertEquals("Springfield", c.getNameComponent(SSLCert.SUBJECT, SSLCert.L));
        assertEquals(jdk.getNotBefore(), c.getValidity()[0]);
        assertEquals(jdk.getNotAfter(), c.getValidity()[1]);
        // The serial is expected as upper-case hex of BigInteger's two's-complement bytes, so a
        // leading zero byte that BigInteger adds for a high first bit is kept.
        assertEquals(HexFormat.of().withUpperCase().formatHex(jdk.getSerialNumber().toByteArray()), c.getSerialNumber());
        assertEquals(3, c.getVersion());
        assertEquals(1024, c.getKeySize());
        assertEquals("RSA/1024", c.getKeyInfo());
        assertEquals("SHA1withRSA", c.getSigAlgName());
        assertEquals("1.2.840.113549.1.1.5", c.getSigAlgOID());
        // The fingerprint is the MD5 digest of the whole DER encoding.
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(Pki.SERVER), c.fingerprint());
        assertArrayEquals(jdk.getPublicKey().getEncoded(), c.getSubPubKeyInfoBER());
        assertArrayEquals(Pki.der(0x30, Pki.algorithm("SHA1withRSA"), new byte[] {5, 0}), c.getSigAlgIDBER());
        byte[] copy = c.encode();
        assertArrayEquals(Pki.SERVER, copy);
        // Overwriting the returned array must not reach the certificate: equals below still
        // matches a fresh parse, so encode is expected to hand out a copy.
        copy[0] = 0;
        assertTrue(c.equals(new SSLCert(Pki.SERVER)));
        assertFalse(c.equals(new SSLCert(Pki.CA)));
    }

    @Test
    void parsesACertificateSignedWithDsa() throws Exception {
        // Signed by a throwaway DSA key and valid from a day ago to a day ahead; with no issuer
        // certificate given, verify still returns 0.
        byte[] der = Pki.cert("signed", "DSA CA", KEY, Pki.dsa().getPrivate(), "SHA1withDSA", -Pki.DAY, Pki.DAY);
        SSLCert c = new SSLCert(der);
        assertEquals("SHA1withDSA", c.getSigAlgName());
        assertEquals("DSA CA", c.getNameComponent(SSLCert.ISSUER, SSLCert.CN));
        assertEquals("signed", c.getNameComponent(SSLCert.SUBJECT, SSLCert.CN));
        assertEquals(0, c.verify(null));
        assertEquals(512, c.getKeySize());
    }

    @Test
    void malformedInputIsACertificateError() {
        // Three bad inputs: a DER encoding cut to 200 bytes, plain text, and a well-formed
        // SEQUENCE that nests only an INTEGER 1.
        byte[][] inputs = {Arrays.copyOf(Pki.SERVER, 200), "not a certificate".getBytes(),
            Pki.der(0x30, Pki.der(0x30, Pki.der(2, new byte[] {1})))};
        for (byte[] in : inputs)
            assertEquals(SSLException.CERTIFICATE, assertThrows(SSLException.class, () -> new SSLCert(in)).getCategory());
    }

    @Test
    void verifyChecksTheIssuerTheSignatureAndTheValidity() throws Exception {
        SSLCert ca = new SSLCert(Pki.CA);
        // Each of the three RSA signature algorithms is checked against the CA that signed it; a
        // return of 0 means accepted.
        for (String alg : new String[] {"SHA1withRSA", "MD5withRSA", "MD2withRSA"}) {
            SSLCert c = new SSLCert(Pki.cert("signed", "Test CA", KEY, Pki.CA_KEY.getPrivate(), alg, -Pki.DAY, Pki.DAY));
            assertEquals(alg, c.getSigAlgName());
            assertEquals(0, c.verify(ca), alg);
        }
        assertEquals(0, ca.verify(ca));
        SSLCert server = new SSLCert(Pki.SERVER);
        // The server certificate names the CA as its issuer, so checking it against itself yields
        // 1013.
        assertEquals(1013, server.verify(server), "its issuer is not its subject");

        byte[] altered = Pki.SERVER.clone();
        // Changes the first letter of the last "localhost" in the encoding, the subject name. The
        // issuer still matches, but the signature does not, so verify returns 1024 rather than
        // 1013.
        int at = new String(altered, "ISO-8859-1").lastIndexOf("localhost");
        altered[at] = 'L';
        assertEquals(1024, new SSLCert(altered).verify(ca));

        assertEquals(0, server.verify(null));
        // Valid from two days ago to one day ago, so expired; the next certificate starts a day
        // ahead. The two cases give different codes, 1001 and 1003.
        byte[] expired = Pki.cert("old", "Test CA", KEY, Pki.CA_KEY.getPrivate(), "SHA1withRSA", -2 * Pki.DAY, -Pki.DAY);
        assertEquals(1001, new SSLCert(expired).verify(null));
        byte[] future = Pki.cert("new", "Test CA", KEY, Pki.CA_KEY.getPrivate(), "SHA1withRSA", Pki.DAY, 2 * Pki.DAY);
        assertEquals(1003, new SSLCert(future).verify(null));
    }
}
