/*
 * Checks the library's Util cryptography byte for byte against the JDK's providers: SHA-1, MD5 and
 * MD2 digests, RC4, DES, triple DES and RC2 in CBC mode, and RSA signing and encryption with PKCS
 * #1 block types 1 and 2. Inputs are deterministic Peers.pattern data placed at nonzero offsets,
 * and streams are split across calls, so the tests also check that offsets are honored and that
 * key state and chaining values carry over between calls. The RSA test also checks the raw private
 * operation on an input chosen by search.
 */
package com.ibm.sslight;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

/** Util's own cryptography against the JDK's. */
class UtilTest {
    static final byte[] DATA = Peers.pattern(200);

    /**
     * Lets the three Util digest methods, which take the same arguments after the leading null, be
     * looped over together.
     */
    interface Digest {
        void digest(byte[] data, int off, int len, byte[] to, int pos);
    }

    @Test
    void digestsMatchMessageDigest() throws Exception {
        // The inputs range from empty to 1000 bytes, crossing several block boundaries of each
        // digest.
        String[] inputs = {"", "a", "abc", "message digest", "abcdefghijklmnopqrstuvwxyz",
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", "1234567890".repeat(8),
            new String(Peers.pattern(1000), "ISO-8859-1")};
        Object[][] algorithms = {{"SHA-1", (Digest) (d, o, l, t, p) -> Util.sha1(null, d, o, l, t, p)},
            {"MD5", (Digest) (d, o, l, t, p) -> Util.md5(null, d, o, l, t, p)},
            {"MD2", (Digest) (d, o, l, t, p) -> Util.md2(null, d, o, l, t, p)}};
        for (Object[] a : algorithms) {
            MessageDigest md = MessageDigest.getInstance((String) a[0]);
            for (String input : inputs) {
                byte[] in = ("xx" + input).getBytes("ISO-8859-1"); // starts at an offset
                // Input starts at offset 2 and output is written at offset 3, so both offsets are
                // exercised; bytes before offset 3 are not compared.
                byte[] out = new byte[md.getDigestLength() + 3];
                ((Digest) a[1]).digest(in, 2, in.length - 2, out, 3);
                assertArrayEquals(md.digest(input.getBytes("ISO-8859-1")), Arrays.copyOfRange(out, 3, out.length),
                    a[0] + " of " + input.length() + " bytes");
            }
        }
    }

    @Test
    void rc4ContinuesItsStreamAcrossCalls() throws Exception {
        // block holds 19 bytes; the 16-byte key is its bytes 3 to 18, passed to rc4Key as offset
        // and length.
        byte[] block = Peers.pattern(19), key = Arrays.copyOfRange(block, 3, 19); // the key at an offset
        Cipher jdk = Cipher.getInstance("ARCFOUR");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
        byte[] state = Util.rc4Key(block, 3, 16), out = new byte[DATA.length];
        // Splitting the 200 bytes as 77 and 123 checks that the state array carries the keystream
        // position into the second call.
        Util.rc4(state, DATA, 0, 77, out, 0);
        Util.rc4(state, DATA, 77, DATA.length - 77, out, 77);
        assertArrayEquals(jdk.doFinal(DATA), out);
    }

    @Test
    void blockCiphersMatchJavaxCryptoInCbcAcrossCalls() throws Exception {
        byte[] iv = {9, 8, 7, 6, 5, 4, 3, 2};
        // Key lengths are in bytes; RC2's effective key size below is 8 times this, 128 bits.
        Object[][] cases = {{"DES", 8}, {"DESede", 24}, {"RC2", 16}};
        for (Object[] c : cases) {
            String alg = (String) c[0];
            int len = (Integer) c[1];
            byte[] key = Arrays.copyOfRange(Peers.pattern(40), 3, 3 + len);
            boolean rc2 = alg.equals("RC2");
            AlgorithmParameterSpec spec = rc2 ? new RC2ParameterSpec(8 * len, iv) : new IvParameterSpec(iv);
            Cipher jdk = Cipher.getInstance(alg + "/CBC/NoPadding");
            jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, alg), spec);
            byte[] expected = jdk.doFinal(DATA);

            for (boolean encrypt : new boolean[] {true, false}) {
                int[] ks = rc2 ? Util.rc2Key(encrypt, key, 0, len) : Util.desKey(encrypt, key, 0, len);
                // chain starts as the IV and is updated by each call; the buffer is a copy so DATA
                // and expected stay intact.
                byte[] chain = iv.clone(), buf = (encrypt ? DATA : expected).clone();
                // Both parts are multiples of the 8-byte block: 64 bytes, then 136 more, covering
                // all 200.
                for (int[] part : new int[][] {{0, 64}, {64, 136}}) { // in place, as the record layer does
                    if (rc2) Util.rc2Cbc(encrypt, ks, chain, buf, part[0], part[1], buf, part[0]);
                    else Util.desCbc(encrypt, ks, chain, buf, part[0], part[1], buf, part[0]);
                }
                assertArrayEquals(encrypt ? expected : DATA, buf, alg + len + (encrypt ? " encrypt" : " decrypt"));
                // After encrypting or decrypting, chain must hold ciphertext bytes 192 to 199, the
                // last of the 25 blocks, so a further call would continue the chain.
                assertArrayEquals(Arrays.copyOfRange(expected, 192, 200), chain, "iv holds the last ciphertext block");
            }
        }
    }

    @Test
    void rsaSignsAndEncryptsWithGeneratedAndJdkKeys() throws Exception {
        KeyPair pq;
        RSAPrivateCrtKey k;
        // The loop retries while 6p > 5q, so the kept key has q at least 1.2 p; the search below
        // needs a residue mod q larger than p plus a residue mod p, which needs q well above p.
        do k = (RSAPrivateCrtKey) (pq = Pki.rsa(512)).getPrivate(); // a JDK key whose p < q (here q > 1.2 p)
        while (k.getPrimeP().multiply(BigInteger.valueOf(6)).compareTo(k.getPrimeQ().multiply(BigInteger.valueOf(5))) > 0);
        // A 64-byte modulus; the assertion expects exactly 512 bits.
        BigInteger[] generated = Util.generateRsaKey(64, true, true);
        assertEquals(512, generated[0].bitLength());
        byte[] digest = Arrays.copyOf(DATA, 36);
        // The same checks run for the JDK key converted by Pki.parts and for the key Util
        // generated; indexes 0 and 2 are the modulus and public exponent.
        for (BigInteger[] key : new BigInteger[][] {Pki.parts(pq), generated}) {
            BigInteger[] pub = {key[0], key[2]};
            byte[] sig = Util.rsaCrypt(true, 1, key, digest, 0, 36);
            // A 512-bit modulus gives a 64-byte block, whatever the 36-byte input length.
            assertEquals(64, sig.length);
            assertArrayEquals(digest, Util.rsaCrypt(false, 1, pub, sig, 0, sig.length));
            byte[] enc = Util.rsaCrypt(true, 2, pub, DATA, 0, 48);
            assertArrayEquals(Arrays.copyOf(DATA, 48), Util.rsaCrypt(false, 2, key, enc, 0, enc.length));
            // Decrypting a type 1 signature block as type 2 must be refused with null.
            assertNull(Util.rsaCrypt(false, 2, key, sig, 0, sig.length), "a type 1 block is no type 2 block");
        }
        Signature jdk = Signature.getInstance("NONEwithRSA");
        jdk.initSign(pq.getPrivate());
        jdk.update(digest);
        // Type 1 padding has no random bytes, so the library's signature must equal the JDK's
        // exactly.
        assertArrayEquals(jdk.sign(), Util.rsaCrypt(true, 1, Pki.parts(pq), digest, 0, 36));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, pq.getPublic());
        byte[] enc = rsa.doFinal(DATA, 0, 48);
        // Type 2 padding is random, so only decryption of the JDK's ciphertext back to the
        // original 48 bytes is checked.
        assertArrayEquals(Arrays.copyOf(DATA, 48), Util.rsaCrypt(false, 2, Pki.parts(pq), enc, 0, enc.length));

        // a block whose half modulo q exceeds its half modulo p by more than p
        BigInteger m = BigInteger.TWO;
        // Counts up from 2 until m^dQ mod q exceeds (m^dP mod p) + p, the case where the two
        // halves differ by more than p.
        while (m.modPow(k.getPrimeExponentQ(), k.getPrimeQ())
                .compareTo(m.modPow(k.getPrimeExponentP(), k.getPrimeP()).add(k.getPrimeP())) <= 0)
            m = m.add(BigInteger.ONE);
        byte[] raw = m.toByteArray();
        // With block type 0 the test expects the plain private operation: the result read as an
        // unsigned number must equal m^d mod n.
        assertEquals(m.modPow(k.getPrivateExponent(), k.getModulus()),
            new BigInteger(1, Util.rsaCrypt(true, 0, Pki.parts(pq), raw, 0, raw.length)));
    }
}
