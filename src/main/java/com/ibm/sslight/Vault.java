/*
 * Holds certificate and key rings as six pairs of ring and names vectors: five indexed kinds plus
 * a site ring of kind 5. Callers can copy or replace the rings, and the rings are written to and
 * read from a tagged byte format. Import walks the entries and decodes a layout for each type. It
 * can also check a keyed hash built by mixKey, and decrypt key parts with Util.rc4 under a key
 * derived from a key string and a 16 byte id. Export writes the same layout. Names are kept unique
 * per ring and aligned index by index with entries, and the entry points are synchronized because
 * they share the rings, name vectors and uniqueCounter.
 */
package com.ibm.sslight;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Stack;
import java.util.Vector;

class Vault {

    static final String SOURCE_ID = 
        new String("src/com/ibm/sslight/src/Vault.java, Java_SSL.SSLight, jsk4c, jsk4c000615");
	static final String VERSION = new String("1.11");
 	static final String DATE = new String("00/07/10 07:22:50");

	/**
	 * When true, importRings prints the stack trace of each SSLException before rethrowing it.
	 */
	boolean debug = true;

    //XOR pad patterns used for keyed hashing.
    private final static byte[] IPAD = new byte[48];
    private final static byte[] OPAD = new byte[48];
    
    //Key rings.  User keyRing codes 0 through 4 are indices to the keyRings array.
    private Vector[] keyRings = null;
    /**
     * Kind 5; each entry is Object[]{SSLCert, BigInteger[]}.
     */
    private Vector siteRing = new Vector();
    
    //Vectors of name Strings corresponding to certificates in the key rings.
    private Vector names0 = new Vector();
    private Vector names1 = new Vector();
    private Vector names2 = new Vector();
    private Vector names3 = new Vector();
    private Vector names4 = new Vector();
    private Vector siteNames = new Vector();
    
    /**
     * Incremented by makeUniqueNames to build fallback and suffix names; it is shared by all rings
     * and only grows, so suffix numbers are not reused within one Vault.
     */
    private int uniqueCounter = 0;
    
    static {
        for (int i = 0 ; i < IPAD.length; i++) {
            IPAD[i] = (byte)0x36;
            OPAD[i] = (byte)0x5C;
        }
    }

    /**
     * Creates the five indexed rings empty; siteRing and the name vectors start empty from their
     * initializers.
     */
    Vault() {
        keyRings = new Vector[5];
        for (int i = 0; i < keyRings.length; i++) keyRings[i] = new Vector();
    }
    
    //Returns a copy of the key ring of the given kind; kind 5 is the site ring.
    synchronized Vector getKeyRing(int kind) {
        // Vector.clone copies only the list, so callers get their own list but share the
        // certificate and key objects it holds.
        switch (kind) {
        case 0:
            return (Vector)keyRings[0].clone();
        case 1:
            return (Vector)keyRings[1].clone();
        case 2:
            return (Vector)keyRings[2].clone();
        case 3:
            return (Vector)keyRings[3].clone();
        case 4:
            return (Vector)keyRings[4].clone();
        case 5:    
            return (Vector)siteRing.clone();
        default:
            // sneakyThrow lets the checked SSLException escape although the method declares none;
            // the throw keyword is only there for the compiler, since sneakyThrow never returns.
            throw sneakyThrow(new SSLException());
        }
    }
    
    //Returns a copy of the names of the key ring of the given kind.
    synchronized Vector getKeyRingNames(int kind) {
        switch (kind) {
        case 0:
            return (Vector)names0.clone();
        case 1:
            return (Vector)names1.clone();
        case 2:
            return (Vector)names2.clone();
    	case 3:
    	    return (Vector)names3.clone();
    	case 4:
    	    return (Vector)names4.clone();
        case 5:    
            return (Vector)siteNames.clone();
        default:
            throw sneakyThrow(new SSLException());
        }    
    }

    //Replaces the key ring of the given kind and its names.
    //If names is null, the names are taken from the entries.
    synchronized void setKeyRing(int kind, Vector kr, Vector names) {
        // Rejects a null ring and a names vector whose size differs from the ring, since the two
        // are read index by index.
        if (kr == null || !(names == null || kr.size() == names.size())) 
            throw sneakyThrow(new SSLException());
        if (names == null) {
            //If names is null, make a set of names from the entries.
            names = new Vector();
            // fillNames starts at names.size(), here zero, so every entry gets a name.
            fillNames(kr, names, kind);
        }
        // Cloning the list keeps later changes to the caller's vector from reaching the stored
        // ring.
        kr = (Vector)kr.clone();
        // makeUniqueNames works on a copy, so the caller's names vector is not stored either.
        names = makeUniqueNames(names, kind);
        switch (kind) {
        case 0:
            keyRings[0] = kr;
            names0 = names;
            break;    
        case 1:
            keyRings[1] = kr;
            names1 = names;
            break;
        case 2:
            keyRings[2] = kr;
            names2 = names;
            break;
        case 3:
            keyRings[3] = kr;
            names3 = names;
            break;
        case 4:
            keyRings[4] = kr;
            names4 = names;
            break;
        case 5:
            siteRing = kr;
            siteNames = names;
            break;
        default:
            throw sneakyThrow(new SSLException());
        }
    }
    
    /**
     * Walks names from last to first. A null becomes the next counter value, and a name still
     * equal to an unprocessed or already kept name gets "(n)" appended until it clashes with
     * neither, so the first occurrence keeps its plain form. Example with counter 0 and ["a","a"]:
     * the last "a" meets the earlier one and becomes "a(1)", while the first stays "a", giving
     * ["a","a(1)"] in the original order.
     */
    private Vector makeUniqueNames(Vector v, int kind) {
        v = (Vector)v.clone();
        Stack s = new Stack();
        String name = null;
        while (!v.isEmpty()) {
            name = (String)v.elementAt(v.size() - 1);
            v.removeElementAt(v.size() -1);
            if (name == null) {
                name = String.valueOf(++uniqueCounter);
            }
            while (s.contains(name) || v.contains(name)) {
                name = new StringBuffer(String.valueOf(name))
                    .append("(").append(++uniqueCounter).append(")").toString();
            }
            s.push(name);  
        }
        while(!s.empty()) v.addElement(s.pop());
        return v;
    }
    
    /**
     * Only entries from index names.size() onwards receive names, which lets importRings append
     * names for unnamed entries after ones already named.
     */
    private void fillNames(Vector kr, Vector names, int kind) {
        SSLCert crt = null;
        byte[] nm = null;
        String s = "";
        for (int i = names.size(); i < kr.size(); i++) {
            nm = null;
            crt = null;
            s = "";
            switch (kind) {
            case 0: case 1:
                crt = (SSLCert)kr.elementAt(i);
                break;
            case 2: {
                // A group entry takes its name from its first certificate; a null certificate
                // array leaves the name empty.
                SSLCert[] crts = (SSLCert[])((Object[])kr.elementAt(i))[0];
                crt = crts == null ? null : crts[0];
                break;
            }
            case 3: case 4:
                // Access entries have no certificate; their first byte array, read as ISO 8859-1
                // with one byte per character, is the name.
                nm = (byte[])((Object[])kr.elementAt(i))[0];
                try {
                    s = new String(nm, "8859_1");
                } catch (UnsupportedEncodingException e) {
                    s = new String(nm);
                }
                break;
            case 5:
                crt = (SSLCert)((Object[])kr.elementAt(i))[0];
                break;
            }
            // Entries without a certificate keep the empty string or the text decoded above.
            if (crt != null) s = crt.getNameComponent(1,3);
            names.addElement(s);
        }
    }
    
    //Mixes a key with data and writes the 16 byte result to array d at offset dp.
    //Key is in kd, at offset ko.
    //Data is dl bytes in dd, at offset go.
    static void mixKey(byte[] kd, int ko, byte[] dd, int go, int dl, byte[] d, int dp) {
        // The buffer is key (16) + pad (48) + data, with the data area at least 16 bytes so the
        // inner hash written at offset 64 fits. The first Util.md5 hashes key, IPAD and the whole
        // data area into bytes 64 to 79. IPAD is then overwritten with OPAD, and the second call
        // hashes those 80 bytes into d at dp.
        byte[] b = new byte[16 + 48 + (dl < 16 ? 16 : dl)];
        System.arraycopy(kd, ko, b, 0, 16);
        System.arraycopy(IPAD, 0, b, 16, 48);
        System.arraycopy(dd, go, b, 16 + 48, dl);
        Util.md5(null, b, 0, b.length, b, 16 + 48);
        System.arraycopy(OPAD, 0, b, 16, 48);
        Util.md5(null, b, 0, 16 + 48 + 16, d, dp);
    }
    
    //Derives a 16 byte key from keyString and the 16 byte id at idOffset.
    //Returns null if keyString is null or empty.
    private static byte[] deriveKey(String keyString,
        byte[] id, int idOffset, boolean increment) {
        // The assignment inside the condition stores the length only when keyString is non-null; a
        // null or empty string leaves kl at 0 and the method returns null.
        int kl = (keyString == null || (kl = keyString.length()) <= 0) 
            ? 0 : kl;
        if (kl > 0) {
            // With increment set, the 16 id bytes are first refilled via Util.random, so each
            // export uses a new id, which it writes next to the data.
            if (increment) Util.random(id, idOffset, 16);
            byte[] kd = new byte[16];
            byte[] bs;
            try {
                // ISO 8859-1 gives one byte per character, so kl, the character count, is the
                // number of bytes mixed.
                bs = keyString.getBytes("8859_1");
            } catch (Exception e) {
                bs = keyString.getBytes();
            }
            // The id serves as the mix key and the key string bytes as the data.
            mixKey(id, idOffset, bs, 0, kl, kd, 0);
            return kd;
        } else return null;
    }

    /**
     * Reads a name field: tag byte 12, a two byte high-byte-first length, then that many UTF-8
     * bytes, as writeUtf8Name writes it. Returns the bytes consumed so the caller can advance; for
     * "ab" the field is 12, 0, 2, 'a', 'b' and the result is 5.
     */
    private int readUtf8Name(byte[] data, int i, Vector kringNames) throws SSLException {
        byte[] nb = null;
        String n = null;
        // Any other tag stops the import with an SSLException.
        if (data[i] != (byte)12) throw new SSLException();
        i++;
        nb = new byte[(int) Util.msbf(data, i, 2)];
        i += 2;
        System.arraycopy(data, i, nb, 0, nb.length);
        i += nb.length;
        try {
            n = new String(nb, "UTF8");
        } catch (UnsupportedEncodingException e) { 	    
            throw new SSLException();
        }    
        kringNames.addElement(n);
        return 3 + nb.length;
    }
    
    //Imports key rings into the Vault; keyString unlocks the encrypted keying material.
    synchronized boolean importKeyRings(byte[] data, int offset, int dl, String keyString) 
    	throws SSLException {
    	// All three flags are set, so every entry type may be added and a keyed header is
    	// verified.
    	return importRings(data, offset, dl, keyString, true, true, true);    
    }

    //Imports site certificates into the Vault from an encoded String, without encryption.
    synchronized boolean importSiteCertificates(String siteString) throws SSLException {
        // An empty string imports nothing and counts as success.
        if (siteString.length() == 0) return true;
        byte[] data = decodeString(siteString);
        // With no key string and accessRingsOK false, only TLS_CERT entries (kind 1) are added,
        // and a keyed header, if present, is skipped without checking.
        return importRings(data, 0, data.length, null, false, true, false);  
    }
    
    //Imports CA certificates into the Vault from an encoded String, without encryption.
    synchronized boolean importCACertificates(String CAString) throws SSLException {
        if (CAString.length() == 0) return true;
        byte[] data = decodeString(CAString);
        // Only SSL_CERT entries (kind 0) pass the flags; all other entries are read and dropped.
        return importRings(data, 0, data.length, null, true, false, false);  
    }
    
    //Reads the entries in data into the key rings.  The flags tell which entries may be added;
    //accessRingsOK also enables checking the keyed header.
    private boolean importRings(byte[] data, int kdoffset, int dl, String keyString,
        final boolean sslOK, final boolean tlsOK, final boolean accessRingsOK) throws SSLException {
        // The layout is: an optional 0xFE marker meaning each entry has a name, an optional keyed
        // header of 0xFF plus a 16 byte id, entries each starting with a type byte, a 0xFF
        // terminator, and, after a keyed header, a 16 byte hash. Returns true only after reading
        // the terminator, and false when a keyed header needs a key and none is given; otherwise
        // it throws.
        if  (dl == 0) return true;    
    
        // DATA_ID1 and DATA_TLS share the value 255: as the first byte after the marker it opens a
        // keyed header, and as an entry type it ends the data.
        final int DATA_ID1 = 255;
        final int DATA_ID2 = 0xFE;
        final int DATA_TLS = 0xFF;
        // These codes double as key ring indices 0 to 4 and as the kind 5 used for the site ring.
        final int SSL_CERT = 0;
        final int TLS_CERT = 1;
        final int GROUP_CERT = 2;
        final int ACCESS_19 = 3;
        final int ACCESS_40 = 4;
        final int SITE_CERT = 5;
        
        boolean finished = false;
        boolean named = false;
        byte[] encryptionKey = null;
        byte[] kd   = null;
        int end = 0;

	try {
	if (data[kdoffset] == (byte)DATA_ID2) {
	    //Every entry carries a name.
	    named = true;
	    kdoffset++;
	    dl--;
	}
	
	if (data[kdoffset] == (byte)DATA_TLS) {
	    if (accessRingsOK) {
	        // deriveKey returns null for a null or empty keyString, which ends the import with
	        // false before any entry is read.
	        if ((kd = deriveKey(keyString, data, kdoffset + 1, false)) == null) return false;
	        encryptionKey = Util.rc4Key(kd, 0, 16);
	        byte[] bb = new byte[16];
	        // Excludes the trailing hash; the hashed span then runs from the 0xFF header byte
	        // through the terminator, the same span exportKeyRings hashes after its 0xFE byte.
	        dl -= 16;
	        mixKey(kd, 0, data, kdoffset, dl, bb, 0);
	        boolean match = true;
	        // Compares the 16 computed bytes with the 16 stored after the span; the code 4 used on
	        // mismatch becomes 2 in importKeyRings(String).
	        for (int i = 0, j = kdoffset + dl, k = 16; --k >= 0; i++, j++) {
	            if (bb[i] != data[j]) {match = false; break;}
	        }
	        if (!match) throw new SSLException(SSLException.INTERFACEERROR, SSLException.INVALIDPARAMETER, 4);
	    }
	    // Skips the header byte and the id in both branches; without accessRingsOK the stored hash
	    // stays inside dl, but the loop stops at the terminator before reaching it.
	    kdoffset = kdoffset + 1 + 16;
	    dl -= 1 + 16;
	}

	// end is where the loop stops if no terminator is found, which then leads to the
	// invalid-parameter exception below.
	end = kdoffset + dl;
	do {
	    // Masked to the range 0 to 255 so that the 255 terminator compares equal to DATA_ID1.
	    int type2 = data[kdoffset++] & 0xFF;
	    Object ent = null;
	    if (type2 == SSL_CERT || type2 == TLS_CERT) {
		if (named) {
		    kdoffset += readUtf8Name(data, kdoffset, 
		        type2 == SSL_CERT ? names0 : names1);
		}
		// The certificate follows as a two byte length and its encoding.
		int l = (int) Util.msbf(data, kdoffset, 2);
		kdoffset += 2;
		byte[] b = new byte[l];
		System.arraycopy(data, kdoffset, b, 0, l);
		SSLCert crt = new SSLCert(b);
		ent = crt;
		kdoffset += l;
	    } else if (type2 == GROUP_CERT) {
	        if (named) {
	            kdoffset += readUtf8Name(data, kdoffset, names2);
	        }
		// A group entry holds two counted lists of length-prefixed byte strings: certificates,
		// then key parts. A zero length leaves that part null.
		Object[] der = new Object[2];
		SSLCert[] crts = null;
		int ls;
		for (int i = 0; i < der.length; i++) {
		    byte[][] bb = new byte[data[kdoffset++]][];
		    for (int j = 0; j < bb.length; j++) {
			ls = (int) Util.msbf(data, kdoffset, 2);
			if (ls != 0) {
			    bb[j] = new byte[ls];
			    System.arraycopy(data, kdoffset + 2, bb[j], 0, ls);
			    // Export XORs the first byte with the last before encrypting. After decryption the
			    // same XOR undoes it, since the XOR leaves the last byte untouched.
			    if (i == 1 && encryptionKey != null) { //Decrypt the keying meterial
				Util.rc4(encryptionKey, bb[j], 0, ls, bb[j], 0);
				bb[j][0] ^= bb[j][ls - 1];
			    }
			}
			kdoffset += 2 + ls;
		    }
		    if (i == 0) { 
			crts = new SSLCert[bb.length];
			for (int j = 0; j < bb.length; j++) crts[j] = new SSLCert(bb[j]);
			der[0] = crts;
		    } else {
			// Parts written empty by export are rebuilt here from the first certificate's key.
			if (accessRingsOK && bb[0] == null) { //Derive keying material
			    byte[][] key = crts[0].key();
			    // For keyAlg other than 1, the first three parts come straight from the
			    // certificate key.
			    if (crts[0].keyAlg != 1) {
				for (int k = 0; k < 3; k++) bb[k] = key[k];
			    } else {
				// Otherwise part 1 is the inverse of part 2 modulo (part3 - 1)(part4 - 1). With
				// parts 3 and 4 equal to 5 and 11 and part 2 equal to 3, the modulus is 4 * 10 =
				// 40 and part 1 is 27, since 3 * 27 = 81 = 2 * 40 + 1.
				bb[0] = key[0];
				bb[2] = key[1];
				if (bb[2] == null || bb[3] == null || bb[4] == null) throw new SSLException();
				BigInteger p1 = new BigInteger(bb[3]);
				BigInteger p2 = new BigInteger(bb[4]);
				BigInteger one = new BigInteger("1");
				BigInteger modulus = p1.subtract(one).multiply(p2.subtract(one));
				BigInteger encr = new BigInteger(bb[2]);
				bb[1] = encr.modInverse(modulus).toByteArray();
			    }
			}
			// Byte strings are read as signed big-endian numbers, the form toByteArrays writes.
			der[1] = toBigIntegers(bb);
		    }
		}
		ent = der;    
	    } else if (type2 == ACCESS_19 || type2 == ACCESS_40) { 
	    	Vector kringNames = (type2 == ACCESS_19) ? names3 : names4;
		// Names are read for both access kinds, since keyRings has five elements.
		if (named && keyRings.length > 4) {
		    kdoffset += readUtf8Name(data, kdoffset, kringNames);
		}
	        int ls;
		byte[] bb = null;
		Object[] der = new Object[3];
		// Three length-prefixed fields follow: field 0 raw, field 1 decrypted without the first
		// and last byte XOR, and field 2 an optional eight byte expiry.
		for (int i = 0; i < 3; i++) {
		    ls = (int) Util.msbf(data, kdoffset, 2);
		    kdoffset += 2;
		    if (i < 2) {   
		        bb = new byte[ls];
		        System.arraycopy(data, kdoffset, bb, 0, ls);
		        if (i == 1 && encryptionKey != null) { //Decrypt the keying meterial
			    Util.rc4(encryptionKey, bb, 0, ls, bb, 0);
			}
		        der[i] = bb;
		    } else {
		        if (ls == 8) {
		            Long expires = new Long(Util.msbf(data, kdoffset, 8));
		            // The expiry is compared with System.currentTimeMillis, so it is a time in
		            // milliseconds; an expiry that has already passed leaves der[2] null.
		            if (expires > System.currentTimeMillis()) der[2] = expires;
		        }
		    }
		    kdoffset += ls;
		}
		if (keyRings.length < 4) continue;
		// An entry without a future expiry is not stored; continue goes straight to the loop
		// condition.
		if (der[2] == null) continue;
		ent = der;
	    } else if (type2 == SITE_CERT) {
	        SSLCert crt;
		Object[] der = new Object[2];
            	if (named) {
            	     kdoffset += readUtf8Name(data, kdoffset, siteNames);
            	}
            	// A site entry has one certificate, then a counted list of key parts handled like
            	// a group entry's parts, except that every part is decrypted with the XOR step.
            	byte[] bb = new byte[(int) Util.msbf(data, kdoffset, 2)];
                System.arraycopy(data, kdoffset + 2, bb, 0, bb.length);
                kdoffset += 2 + bb.length;
               	crt = new SSLCert(bb);
               	der[0] = crt;
                byte[][] bbs = new byte[data[kdoffset++]][];
                for (int j = 0; j < bbs.length; j++) {
                    int ls = (int) Util.msbf(data, kdoffset, 2);
                    if (ls != 0) {
                        bbs[j] = new byte[ls];
                        System.arraycopy(data, kdoffset + 2, bbs[j], 0, ls);
		        if (encryptionKey != null) { //Decrypt the keying meterial
			    Util.rc4(encryptionKey, bbs[j], 0, ls, bbs[j], 0);
			    bbs[j][0] ^= bbs[j][ls - 1];
			}
                    }
                    kdoffset += 2 + ls;
                }
                if (accessRingsOK && bbs[0] == null) { //Derive keying material
                    byte[][] key = crt.key();
                    if (crt.keyAlg != 1) {
                        for (int k = 0; k < 3; k++) bbs[k] = key[k];
                    } else {
                        bbs[0] = key[0];
                        bbs[2] = key[1];
                        if (bbs[2] == null || bbs[3] == null || bbs[4] == null) throw new SSLException();
                        BigInteger p1 = new BigInteger(bbs[3]);
                        BigInteger p2 = new BigInteger(bbs[4]);
                        BigInteger one = new BigInteger("1");
                        BigInteger modulus = p1.subtract(one).multiply(p2.subtract(one));
                        BigInteger encr = new BigInteger(bbs[2]);
                        bbs[1] = encr.modInverse(modulus).toByteArray();
                    }
                }
                der[1] = toBigIntegers(bbs);
                ent = der;
	    } else if (type2 == DATA_ID1) {
	        // Without per-entry names, every entry lacking a name gets one built from the entry;
	        // named data already added its names as entries were read.
	        if (!named) {
	            fillNames(keyRings[0], names0, SSL_CERT);
	            fillNames(keyRings[1], names1, TLS_CERT);    
	            fillNames(keyRings[2], names2, GROUP_CERT);
	            fillNames(keyRings[3], names3, ACCESS_19);
	            fillNames(keyRings[4], names4, ACCESS_40);
	            fillNames(siteRing, siteNames, SITE_CERT);
	        }    
	        // Every ring's names are made unique, including names that came from the data.
	        names0 = makeUniqueNames(names0, SSL_CERT);
	        names1 = makeUniqueNames(names1, TLS_CERT);    
	        names2 = makeUniqueNames(names2, GROUP_CERT);
	        names3 = makeUniqueNames(names3, ACCESS_19);
	        names4 = makeUniqueNames(names4, ACCESS_40);
	        siteNames = makeUniqueNames(siteNames, SITE_CERT);
	        finished = true;
	        break;    
	    } else {
	        // An unknown type stops the loop with finished false, so the method throws.
	        break;
	    }
	    String name = null;
	    Object suc = null;
	    Vector kring = null;
	    if (type2 == SITE_CERT) {
	        if (siteRing == null) siteRing = new Vector();
	        kring = siteRing;
	    } else {    
	        // Type codes 0 to 4 index keyRings directly.
	        if (keyRings[type2] == null) keyRings[type2] = new Vector();
	        kring = keyRings[type2];
	    }    
	    Vector kringNames = null;
	    if (type2 == SSL_CERT) {
	        kringNames = names0;
	    } else if (type2 == TLS_CERT) {
	        kringNames = names1;    
	    } else if (type2 == GROUP_CERT) {
	        kringNames = names2;
	    } else if (type2 == SITE_CERT) {
	        kringNames = siteNames;
	    } else if (type2 == ACCESS_19 || type2 == ACCESS_40) {
	        kringNames = (type2 == ACCESS_19) ? names3 : names4;
	    } else {
	        throw new SSLException();
	    }    	
	    if (named) {
		// The name just read by readUtf8Name is the last element of this names vector.
		name = (String)kringNames.elementAt(kringNames.size() - 1);
	    }   
	    int i = 0;
	    // Looks for an equal entry: for group and site entries the first certificate is compared,
	    // and for kinds 0 and 1 the certificate itself. With names, the name at the same index
	    // must match too.
	    for (i = 0; i < kring.size(); i++) {
	    	suc = kring.elementAt(i);
	    	if (type2 == GROUP_CERT) {
	    	    if (((SSLCert[])((Object[])suc)[0])[0].equals(((SSLCert[])((Object[])ent)[0])[0])) {
	    	        if (!named || kringNames.elementAt(i).equals(name)) break;
	    	    }    
	    	} else if (type2 == SITE_CERT) {
	    	    if (((SSLCert)((Object[])suc)[0]).equals((SSLCert)((Object[])ent)[0])) {
	    	        if (!named || kringNames.elementAt(i).equals(name)) break;
	    	    }
	    	} else if (type2 < GROUP_CERT) {
	    	    if (((SSLCert)suc).equals((SSLCert)ent)) {
	    	        if (!named || kringNames.elementAt(i).equals(name)) break;
	    	    }
	    	}    	
	    }
	    // An entry is added when no equal entry exists and its type is allowed: SSL_CERT needs
	    // sslOK, TLS_CERT needs tlsOK, and accessRingsOK admits any type.
	    if (i == kring.size() && 
	        ((type2 == SSL_CERT && sslOK) ||
	        (type2 == TLS_CERT && tlsOK) ||
	        accessRingsOK)) {
	        
	        kring.addElement(ent);
	    } else {
	        //Duplicate or not allowed: drop the name read for this entry.
	        if (named) kringNames.removeElementAt(kringNames.size() - 1);    
	    }    
	} while (kdoffset < end);

	} catch (SSLException ssle) {
	    // SSLExceptions propagate. Any other exception, such as an index past the end of truncated
	    // data, is swallowed and reported below as invalid-parameter code 1.
	    if (debug) ssle.printStackTrace();
	    throw ssle;
	} catch (Exception e) { 
	}

	// finished is set only when the terminator entry was reached.
	if (finished) return true;
	throw new SSLException(SSLException.INTERFACEERROR, SSLException.INVALIDPARAMETER, 1);
    }


    //Imports key rings into the Vault from an encoded String.
    synchronized boolean importKeyRings(String dataString, String keyString) throws SSLException {
        // An empty string is accepted as nothing to import.
        if (dataString.length() == 0) return true;
        byte[] ikr = decodeString(dataString);
        try {
            return importKeyRings(ikr, 0, ikr.length, keyString);
        } catch (SSLException e) {
            if (e.getCategory() == SSLException.INTERFACEERROR 
            && e.getError() == SSLException.INVALIDPARAMETER) {
                // Recodes the error detail for callers: code 4 (hash mismatch) becomes 2, and any
                // other invalid-parameter code becomes 1.
                if (e.getInt1() == 4) {
                    e.setInt1(2);
                } else {
                    e.setInt1(1);
                }
            }
            throw e;
        }
    }
    
    /**
     * Util.getBits reads 8 bits at bit offset i * 8 of the string. The output length of length * 7
     * / 8 gives 7 bits per character, so 16 characters yield 14 bytes.
     */
    private static byte[] decodeString(String data) {
        byte[] ikr = new byte[(data.length() * 7) / 8];
        int i = 0;
        do {
            ikr[i] = Util.getBits(data, i * 8, 8);
        } while(++i < ikr.length);
        return ikr;
    }

    //Exports the Vault key rings, encrypting the keying material with the optional keyString.
    //The entries are written into a fixed size buffer and the used part is returned.
    synchronized byte[] exportKeyRings(String keyString) throws SSLException {
        // Output is built in an 80 KiB buffer; writing past it raises
        // ArrayIndexOutOfBoundsException, which the catch below turns into an SSLException.
        final int maxSize = 80 * 1024;
        byte[] id = new byte[16];
        // With a key, the id is filled via Util.random before mixing. Without one, kd is null, so
        // no header or hash is written and parts stay unencrypted.
        byte[] kd = deriveKey(keyString, id, 0, true);
        byte[] iid = null;
        try {
            byte[] data = new byte[maxSize];
            int i = 0;
            int kind = 0;
            // The 0xFE marker tells importRings that every entry carries a name field.
            data[i++] = (byte)254; //Every entry carries a name.
            if (kd != null) {
                iid = Util.rc4Key(kd, 0, 16);
                data[i] = (byte)255;
                System.arraycopy(id, 0, data, ++i, 16);
                i += 16;
            }
            do {
                // continue in this do-while jumps to the ++kind test, so null and empty rings are
                // skipped.
                final Vector ring = keyRings[kind];
                if (ring == null) continue;
                if (ring.size() <= 0) continue;
                int j = 0;
                do {
                    // This loop writes entries for kinds 0, 1 and 2.
                    if (kind == 2) {
                        data[i++] = (byte)2;
                        if (names2 == null || j >= names2.size()) throw new SSLException();
                        i += writeUtf8Name((String)names2.elementAt(j), data, i); 
                        SSLCert[] gp = (SSLCert[])((Object[])ring.elementAt(j))[0];
                        data[i++] = (byte)gp.length;
                        int k, l;
                        k = 0;
                        do {
                            l = gp[k].data.length;
                            data[i] = (byte)(l >>> 8);
                            data[i + 1] = (byte)(l >>> 0);
                            System.arraycopy(gp[k].data, 0, data, i + 2, l);
                            i += l + 2;
                        } while (++k < gp.length);
                        byte[][] bs;
                        bs = toByteArrays((BigInteger[])((Object[])ring.elementAt(j))[1]);
                        data[i++] = (byte)bs.length;
                        k = 0;
                        do {
                            //Parts that can be derived from the certificate are written empty.
                            l = 0;
                            // Parts that importRings can rebuild are written with length 0. For
                            // keyAlg other than 1 only part 3 is written; for keyAlg 1, parts 0
                            // and 2 are always empty, and part 1 is too when there are eight
                            // parts.
                            if (gp[0].keyAlg != 1) {
                                if (k == 3) l = bs[k].length;
                            } else {
                                if (!(k == 0 || k == 2 || (k == 1 && bs.length == 8))) l = bs[k].length;
                            }
                        	data[i] = (byte)(l >>> 8);
                        	data[i + 1] = (byte)(l >>> 0);
                        	i += 2;
                    	    	// A zero length writes only the two length bytes; continue then
                    	    	// moves on to the next part.
                    	    	if (l == 0) continue;
                    	    	System.arraycopy(bs[k], 0, data, i, l);
                    	    	// XORs the first byte with the last, then encrypts in place with
                    	    	// Util.rc4; importRings undoes both in reverse order.
                    	    	if (iid != null) {
                    	    	    data[i] ^= data[i + l - 1];
                    	            Util.rc4(iid, data, i, l, data, i);
                    	        }
                        	i += l;
                        } while (++k < bs.length);
                    } else if (kind < 2) {
                        // Kinds 0 and 1 write the type byte, the name, and the certificate as a
                        // two byte length plus its bytes.
                        data[i++] = (byte)kind;
                        Vector kringNames = kind == 0 ? names0 : names1;
                        if (kringNames == null || j >= kringNames.size()) throw new SSLException();
                        i += writeUtf8Name((String)kringNames.elementAt(j), data, i);
                        SSLCert crt = (SSLCert)ring.elementAt(j);
                        int l = crt.data.length;
                        data[i] = (byte)(l >>> 8);
                        data[i + 1] = (byte)(l >>> 0);
                        System.arraycopy(crt.data, 0, data, i + 2, l);
                        i += l + 2;
                    }    
                } while (++j < ring.size());
            } while (++kind < keyRings.length);
            // Site entries write every non-null part, leaving none for derivation.
            if (siteRing != null) {
                if (siteRing.size() > 0) {
                    Vector ring = siteRing;
                    int j = 0;
                    do {    
                        data[i++] = (byte)5;
                        if (siteNames == null || j >= siteNames.size()) throw new SSLException();
                        i += writeUtf8Name((String)siteNames.elementAt(j), data, i); 
                        byte[] crtBytes = ((SSLCert)((Object[])ring.elementAt(j))[0]).data;
                        int l = crtBytes.length;
                        data[i] = (byte)(l >>> 8);
                        data[i + 1] = (byte)(l >>> 0);
                        i += 2;
                        System.arraycopy(crtBytes, 0, data, i, crtBytes.length);
                        i += crtBytes.length;
                        byte[][] bs;
                        bs = toByteArrays((BigInteger[])((Object[])ring.elementAt(j))[1]);
                        data[i++] = (byte)bs.length;
                        int k = 0;
                        do {
                            l = bs[k] == null ? 0 : bs[k].length;
                            data[i] = (byte)(l >>> 8);
                            data[i + 1] = (byte)(l >>> 0);
                            i += 2;
                	    if (l == 0) continue;
                	    System.arraycopy(bs[k], 0, data, i, l);
                	    if (iid != null) {
                	        data[i] ^= data[i + l - 1];
                	        Util.rc4(iid, data, i, l, data, i);
                	    }
                	    i += l;
                        } while (++k < bs.length);
                    } while (++j < siteRing.size());
                }
            }
            // The terminator is written at the old i, and i then counts it, so the hash span and
            // the copied length both include it.
            i++;
            data[i - 1] = (byte)255;
            if (kd != null) { //Append a keyed hash of the ring data.
                // Hashes from after the 0xFE byte through the terminator and appends the 16 byte
                // result, matching the check in importRings.
                mixKey(kd, 0, data, 1, i - 1, data, i);
                i += 16;
            }
            // Copies out only the used part. For example, an unkeyed export with a single 300 byte
            // kind 0 certificate named "a" is 1 + 1 + 4 + 2 + 300 + 1 = 309 bytes, with length
            // bytes 0x01 and 0x2C.
            byte[] edata = new byte[i];
            System.arraycopy(data, 0, edata, 0, i);
            return edata;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new SSLException();
        } 
    }
    
    /**
     * Writes tag 12, a two byte high-byte-first length and the UTF-8 bytes, returning 3 plus their
     * count; a null name is written as empty.
     */
    private int writeUtf8Name(String string, byte[] data, int i) {
        byte[] nameBytes = null;
        try {
            if (string == null) nameBytes = "".getBytes("UTF8"); 
            else {
                nameBytes = string.getBytes("UTF8");
            }    
        } catch (UnsupportedEncodingException e) { 
        }    
        data[i++] = (byte)12;
        int l = nameBytes.length;
        data[i] = (byte)(l >>> 8);
        data[i + 1] = (byte)(l >>> 0);
        System.arraycopy(nameBytes, 0, data, i + 2, nameBytes.length);
        return 3 + nameBytes.length;
    }
    
    /**
     * Null entries stay null. toByteArray gives the shortest signed big-endian form, so 128
     * becomes {0x00, 0x80}, and reading it back with new BigInteger gives 128, not -128.
     */
    private static final byte[][] toByteArrays(BigInteger[] bs) {
        byte[][] bb = new byte[bs.length][];
        for (int i = 0; i < bb.length; i++) {
            if (bs[i] == null) bb[i] = null;
            else bb[i] = bs[i].toByteArray();
        }
        
        return bb;
    }
    
    /**
     * The inverse of toByteArrays: each array is read as a signed big-endian value, and null stays
     * null.
     */
    private static final BigInteger[] toBigIntegers(byte[][] bb) {
	BigInteger[] bint = new BigInteger[bb.length];
	for (int i = 0; i < bint.length; i++) {
	    if (bb[i] == null) bint[i] = null;
	    else bint[i] = new BigInteger(bb[i]);
	}	
	return bint;    
    }

    //Throws a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the checked Throwable is rethrown unchecked; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

}
