/*
 * Builds the certificate material the tests share: three RSA key pairs and DER certificates for a
 * self-signed CA, a server named localhost and a client, the latter two issued and signed with the
 * CA key. cert assembles the to-be-signed structure from the der, name, time and algorithm
 * helpers, signs it with the JDK Signature class and wraps it together with the signature. parts,
 * key and ring convert keys and certificates into the forms the library's SSLContext.setKeyRing
 * takes, and server and client build ready contexts from them.
 */
package com.ibm.sslight;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/** Test material: RSA keys and X.509 certificates with PrintableString names, built in DER. */
final class Pki {
    static final long DAY = 86_400_000L;
    /**
     * The keys are generated once, when the class is first used, so every test in a run shares the
     * same CA, server and client certificates.
     */
    static final KeyPair CA_KEY = rsa(1024), SERVER_KEY = rsa(1024), CLIENT_KEY = rsa(1024);
    /**
     * Validity runs from one day before the current time to 365 days after it, so the certificates
     * are already valid when used; the CA names itself as issuer and signs with its own key.
     */
    static final byte[] CA = cert("Test CA", "Test CA", CA_KEY, CA_KEY.getPrivate(), "SHA1withRSA", -DAY, 365 * DAY);
    static final byte[] SERVER = cert("localhost", "Test CA", SERVER_KEY, CA_KEY.getPrivate(), "SHA1withRSA", -DAY, 365 * DAY);
    static final byte[] CLIENT = cert("client", "Test CA", CLIENT_KEY, CA_KEY.getPrivate(), "SHA1withRSA", -DAY, 365 * DAY);

    static KeyPair rsa(int bits) {
        return generate("RSA", bits);
    }

    static KeyPair dsa() {
        return generate("DSA", 1024);
    }

    static KeyPair generate(String algorithm, int bits) {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance(algorithm);
            g.initialize(bits);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The key ring 2 form of a private key: n, d, e, p, q, dP, dQ, qInv. */
    static BigInteger[] parts(KeyPair kp) {
        RSAPrivateCrtKey k = (RSAPrivateCrtKey) kp.getPrivate();
        return new BigInteger[] {k.getModulus(), k.getPrivateExponent(), k.getPublicExponent(), k.getPrimeP(),
            k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient()};
    }

    static SSLCert sslCert(byte[] der) {
        try {
            return new SSLCert(der);
        } catch (SSLException e) {
            throw new IllegalStateException(e);
        }
    }

    static Vector<Object> ring(Object... entries) {
        Vector<Object> v = new Vector<>();
        for (Object o : entries) v.add(o);
        return v;
    }

    /** A key ring 2 entry: the chain and its private key. */
    static Object[] key(KeyPair kp, byte[]... chain) {
        SSLCert[] c = new SSLCert[chain.length];
        for (int i = 0; i < chain.length; i++) c[i] = sslCert(chain[i]);
        return new Object[] {c, parts(kp)};
    }

    /** A server context with the test server key, and a client context trusting the test CA. */
    static SSLContext server() {
        SSLContext c = new SSLContext();
        // The cast makes the Object[] entry a single varargs element; without it Java would spread
        // the array into the entry list itself.
        c.setKeyRing(2, ring((Object) key(SERVER_KEY, SERVER, CA)));
        // Ring 0 holds the trusted CA, the same one the client context trusts.
        c.setKeyRing(0, ring(sslCert(CA)));
        return c;
    }

    static SSLContext client() {
        SSLContext c = new SSLContext();
        c.setKeyRing(0, ring(sslCert(CA)));
        return c;
    }

    static byte[] cert(String subject, String issuer, KeyPair subjectKey, PrivateKey issuerKey, String sigAlg,
                       long fromNow, long toNow) {
        try {
            long now = System.currentTimeMillis();
            // RSA identifiers get an explicit empty parameter {5, 0}; DSA ones end right after the
            // identifier.
            byte[] alg = sigAlg.endsWith("DSA") ? der(0x30, algorithm(sigAlg)) // without parameters
                : der(0x30, algorithm(sigAlg), new byte[] {5, 0});
            // The serial is the current time in milliseconds; the issuer name comes from the same
            // name helper as the CA's subject, so the two encodings match byte for byte.
            byte[] tbs = der(0x30, der(0xa0, der(2, new byte[] {2})), der(2, BigInteger.valueOf(now).toByteArray()),
                alg, name(issuer), der(0x30, time(now + fromNow), time(now + toNow)), name(subject),
                subjectKey.getPublic().getEncoded());
            Signature s = Signature.getInstance(sigAlg);
            s.initSign(issuerKey);
            s.update(tbs);
            byte[] sig = s.sign();
            // The leading zero byte of bits gives the count of unused bits in the bit string.
            byte[] bits = new byte[sig.length + 1];
            System.arraycopy(sig, 0, bits, 1, sig.length);
            return der(0x30, tbs, alg, der(3, bits));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The OID of SHA-1 with DSA, or of an RSA signature algorithm whose last byte names the digest. */
    static byte[] algorithm(String sigAlg) {
        if (sigAlg.endsWith("DSA")) return new byte[] {6, 7, 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x38, 4, 3};
        // For example "SHA1withRSA" starts with neither prefix and gets 5.
        int last = sigAlg.startsWith("MD2") ? 2 : sigAlg.startsWith("MD5") ? 4 : 5;
        return new byte[] {6, 9, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 13, 1, 1, (byte) last};
    }

    /** C, L, O, OU and CN as PrintableString. */
    static byte[] name(String cn) {
        return der(0x30, rdn(6, "US"), rdn(7, "Springfield"), rdn(10, "Example Org"), rdn(11, "Testing"), rdn(3, cn));
    }

    static byte[] rdn(int attribute, String value) {
        // Each attribute is its own single-element set, with the attribute byte completing a
        // three-byte identifier.
        return der(0x31, der(0x30, new byte[] {6, 3, 0x55, 4, (byte) attribute}, der(19, value.getBytes())));
    }

    static byte[] time(long t) {
        // Two-digit years and a time in UTC, the form this time encoding requires.
        SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return der(0x17, f.format(new Date(t)).getBytes());
    }

    static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) body.writeBytes(p);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int n = body.size();
        // Short lengths take one byte; longer ones take a prefix giving the count of length bytes,
        // e.g. a 200-byte body gets 0x81 0xC8 and a 300-byte body 0x82 0x01 0x2C.
        if (n < 128) out.write(n);
        else if (n < 256) out.writeBytes(new byte[] {(byte) 0x81, (byte) n});
        else out.writeBytes(new byte[] {(byte) 0x82, (byte) (n >> 8), (byte) n});
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }
}
