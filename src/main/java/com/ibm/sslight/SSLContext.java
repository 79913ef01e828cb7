package com.ibm.sslight;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Settings shared by SSL connections: enabled cipher suites and compression
 * methods, timeouts, key rings, and callbacks that decide on certificates
 * and keys.
 */
public class SSLContext implements Cloneable {
	static final String sourceFile = new String(
			"src/com/ibm/sslight/src/SSLContext.java, Java_SSL.SSLight, jsk4c, jsk4c000710");
	static final String version = new String("1.29");
	static final String date = new String("00/07/10 07:23:24");

	// Set when a subclass declares confirmKeySelection, so every key
	// selection is offered to it for confirmation.
	//
	private boolean overridesKeySelection;

	// CA and site ring indexes into the key ring array.
	//
	public static final int CA = 0;
	public static final int SITE = 1;

	// Here are the symbolic values for our time out settings.
	//
	public static final int CONNECTION = 0;
	public static final int SESSION = 1;
	public static final int CONNECT = 2;

	/**
	 * Indicates whether the peer must provide an authentication certificate
	 * before performing key interchange.
	 */
	public boolean clientAuthentication;

	/**
	 * Indicates whether SSLConnection or SSLSession send and receive operations
	 * are processed by the calling thread or by a separate writer or reader
	 * thread.
	 */
	public boolean asyncConnections;

	/**
	 * Indicates whether the debug mode is "on".
	 */
	public boolean debug;

	static final byte[][] nullBytes = null;

	static final byte[] compressionMethodCodes = { 0, (byte) 241, (byte) 249 };
	static String[] compressionMethodNames = (String[]) parseList(
			"NULL IBM_ZIP_SPEED IBM_ZIP_SIZE", null);

	// RC4 cipher suite codes and names.
	//
	static final short[] defaultCipherCodes = { 0x0004, 0x0005 };
	static final String[] defaultCipherNames = { "SSL_RSA_WITH_RC4_128_MD5 ",
			"SSL_RSA_WITH_RC4_128_SHA " };

	// Step-up cryptography flag; both allowStepUpCryptography() and
	// restrictStepUpCryptography() clear it.
	//
	boolean stepUpCryptography = false;

	// Known cipher suite codes, enabled by default in this order, and their
	// names at the same positions.
	//
	static final short[] cipherSuiteCodes = { 0x0004, 0x0005, 0x000A, 0x0003, 0x0009,
			0x0008, 0x0006, 0x0001, 0x0002 };

	static String[] cipherSuiteNames = (String[]) parseList(
			"SSL_RSA_WITH_RC4_128_MD5 " + "SSL_RSA_WITH_RC4_128_SHA "
					+ "SSL_RSA_WITH_3DES_EDE_CBC_SHA "
					+ "SSL_RSA_EXPORT_WITH_RC4_40_MD5 "
					+ "SSL_RSA_WITH_DES_CBC_SHA "
					+ "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA "
					+ "SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5 "
					+ "SSL_RSA_WITH_NULL_MD5 " + "SSL_RSA_WITH_NULL_SHA ",
			null);

	private static int instanceCounter;

	// Allowed range, in seconds, of each timeout.
	private static final int[][] timeoutLimits = new int[][] { { 0, 3600 },
			{ 0, 86400 }, { 0, 600 } };

	private static synchronized int nextId() {
		return instanceCounter++;
	}

	/** SSLContext instance identification number. */
	int id;
	/** Timeouts in milliseconds, indexed by CONNECTION, SESSION and CONNECT. */
	int[] timeouts;
	/** Enabled cipher codes. */
	short[] enabledCipherCodes;
	/** Enabled compression codes. */
	byte[] enabledCompressionCodes;

	/** CA, site and user key rings. */
	Vector[] keyRings;
	/** Key ring 5. */
	Vector otherKeyRing;
	/** Labels of key ring 5. */
	Vector otherLabels;
	/** CA labels. */
	Vector caLabels;
	/** Site labels. */
	Vector siteLabels;
	/** User key labels. */
	Vector keyLabels;
	Vector spareVector1;
	Vector spareVector2;
	/** Cached certificate list message. */
	byte[] cachedCertificateList;

	public SSLContext() {
		timeouts = new int[] { 0, 3600000, 120000 };
		enabledCipherCodes = cipherSuiteCodes;
		enabledCompressionCodes = compressionMethodCodes;
		keyRings = new Vector[3];
		otherKeyRing = new Vector();
		otherLabels = new Vector();
		caLabels = new Vector();
		siteLabels = new Vector();
		keyLabels = new Vector();
		spareVector1 = new Vector();
		spareVector2 = new Vector();

		id = nextId();
		stepUpCryptography = false;

		int i;

		for (i = 0; i < keyRings.length; i++)
			keyRings[i] = new Vector();

		otherKeyRing = new Vector();

		// Check whether a subclass below SSLContext declares
		// confirmKeySelection.
		//
		Class[] classes = new Class[] { Object.class, String.class, KeyConstraints.class };

		Class scl = getClass();

		Vector superclasses = new Vector();
		while (scl != null) {
			superclasses.addElement(scl);
			scl = scl.getSuperclass();
		}
		// The last two entries are SSLContext and Object.
		for (i = superclasses.size() - 3; i >= 0; i--) {
			scl = (Class) superclasses.elementAt(i);
			try {
				scl.getDeclaredMethod("confirmKeySelection", classes);
				overridesKeySelection = true;
				break;
			} catch (NoSuchMethodException nsme) {
				// Not declared here; try the next class.
			} catch (Exception e) {
				overridesKeySelection = true;
				break;
			}
		}
	}

	/**
	 * Returns an array of all cipher suites enabled by this context. Likewise
	 * for <code>getEnabledCompressionMethods()</code> following.
	 * 
	 * @return A list of cipher suite names.
	 * 
	 */
	public synchronized String[] getEnabledCipherSuites() {
		String[] v = new String[enabledCipherCodes.length];
		for (int i = 0; i < enabledCipherCodes.length; i++)
			v[i] = getCipherSuite(enabledCipherCodes[i]);
		return v;
	}

	/**
	 * Returns an array of compression methods enabled by this context.
	 * 
	 * @return A list of compression method names.
	 */
	public synchronized String[] getEnabledCompressionMethods() {
		String[] v = new String[enabledCompressionCodes.length];
		for (int i = 0; i < enabledCompressionCodes.length; i++)
			v[i] = getCompressionMethod(enabledCompressionCodes[i]);
		return v;
	}

	/**
	 * Sets a list of user enabled cipher suites for the current context. The
	 * cipher suites are identified by their respective symbols, all of which
	 * must initialize with "SSL_", the exact listing is shown above in
	 * <code>cipherSuiteNames</code>.
	 * 
	 * @param list
	 *            A blank delimited list of cipher suite names.
	 * @throws SSLException
	 *             if the list is empty, or names an unknown or repeated suite.
	 */
	public synchronized void setEnabledCipherSuites(String list)
			throws SSLException {
		short[] i = (short[]) parseList(list, cipherSuiteNames);
		if (i != null)
			for (int j = 0;; j++) {
				i[j] = cipherSuiteCodes[i[j]];
				if (j + 1 == i.length)
					break;
			}
		if (i != null)
			enabledCipherCodes = i;
		else
			throw new SSLException(SSLException.INTERFACEERROR, SSLException.INVALIDPARAMETER, 1);
	}

	/**
	 * Sets a list of user enabled compression methods for the current context.
	 * The <code>CompressionMethod</code>s are identified by their respective
	 * symbols, the exact listing is shown above in
	 * <code>compressionMethodNames</code>.
	 * 
	 * @param list
	 *            A blank delimited list of compression method names.
	 * @throws SSLException
	 *             if the list is empty, or names an unknown or repeated method.
	 */
	public synchronized void setEnabledCompressionMethods(String list)
			throws SSLException {
		short[] methods = (short[]) parseList(list, compressionMethodNames);
		if (methods != null) {
			byte[] codes = new byte[methods.length];
			for (int i = 0;; i++) {
				codes[i] = compressionMethodCodes[methods[i]];
				if (i + 1 == codes.length)
					break;
			}
			enabledCompressionCodes = codes;
		} else
			throw new SSLException(SSLException.INTERFACEERROR, SSLException.INVALIDPARAMETER, 1);
	}

	/**
	 * Sets a timeout value, in seconds, for the specified timeout attribute.
	 * 
	 * @throws SSLException
	 *             if the value is out of range.
	 * 
	 * @see #CONNECT
	 * @see #CONNECTION
	 * @see #SESSION
	 */
	public synchronized void setTimeout(int type, int seconds)
			throws SSLException {
		if (seconds < timeoutLimits[type][0]
				|| seconds > timeoutLimits[type][1])
			throw new SSLException(SSLException.INTERFACEERROR, SSLException.INVALIDPARAMETER, 2);
		timeouts[type] = seconds * 1000;
	}

	/**
	 * Returns a timeout's value, specified by an symbolic name.
	 * 
	 * @return A timeout value in seconds.
	 * @see #CONNECT
	 * @see #CONNECTION
	 * @see #SESSION
	 */
	public int getTimeout(int name) {
		return timeouts[name] / 1000;
	}

	/**
	 * Replaces a key ring with the given keys or certificates.
	 * 
	 * @param index
	 *            list index into an array of rings.
	 * @param ring
	 *            a vector of keys or certificates whose components match the
	 *            index selection.
	 * 
	 * @see #CA
	 * @see #SITE
	 */
	public synchronized void setKeyRing(int index, Vector ring) {
		
		Vault v1 = new Vault();
		try {
			v1.setKeyRing(index, ring, null);

			if (index == 5)
				otherKeyRing = v1.getKeyRing(index);
			else
				keyRings[index] = v1.getKeyRing(index);

			switch (index) {
			case 0:
				caLabels = v1.getKeyRingNames(index);
				break;

			case 1:
				siteLabels = v1.getKeyRingNames(index);
				break;

			case 2:
				keyLabels = v1.getKeyRingNames(index);
				break;

			case 5:
				otherLabels = v1.getKeyRingNames(index);
				break;
			}

			cachedCertificateList = null;
		} catch (Exception e) {
			// An SSLException leaves the rings unchanged.
			if (!(e instanceof SSLException))
				throw e;
		}
	}

	/**
	 * Returns a copy of a key ring.
	 * 
	 * @param index
	 *            list index into an array of rings.
	 * 
	 * @see #CA
	 * @see #SITE
	 * @see #setKeyRing
	 */
	public synchronized Vector getKeyRing(int index) {
		return (index == 5) ? ((Vector) otherKeyRing.clone())
				: (keyRings[index] != null) ? ((Vector) keyRings[index].clone())
						: null;
	}

	/**
	 * Will return the SSLCert entry for the first Private Key with the specified
	 * label.
	 * 
	 * @param label
	 *            The label of the Private Key SSLCert to return
	 * @return An SSLCert object, if a Certificate entry with the right label is
	 *         found.
	 * 
	 */
	public synchronized SSLCert getSSLCertByLabel(String label) {
		int i;
		SSLCert sc = null;

		if (label != null) {
			i = keyLabels.indexOf(label);
			if (i > -1)
				sc = ((SSLCert[]) ((Object[]) keyRings[2].elementAt(i))[0])[0];
		}

		return sc;
	}

	/**
	 * Imports a user's Trusted Ca certificates
	 * 
	 * @param path
	 *            Path to the certificate file
	 * @throws SSLException
	 */
	public synchronized void importCACertificates(String path)
			throws SSLException {
		Vault v1 = new Vault();
		pushRings(v1);
		v1.importCACertificates(readFile(path));
		pullRings(v1);
	}

	/**
	 * Imports a user's site certificates
	 * 
	 * @param path
	 *            Path to the certificate file
	 * @throws SSLException
	 */
	public synchronized void importSiteCertificates(String path)
			throws SSLException {
		Vault v1 = new Vault();
		pushRings(v1);
		v1.importSiteCertificates(readFile(path));
		pullRings(v1);
	}

	/**
	 * Initializes the key rings from data obtained from
	 * <code>exportKeyRings()</code>.
	 * 
	 * @param buffer
	 *            buffer holding the exported key rings.
	 * @param off
	 *            offset of the data in the buffer.
	 * @param len
	 *            length of the data.
	 * @param pwd
	 *            password used to encrypt the key rings.
	 * @return true if the key rings were imported.
	 * @throws SSLException
	 * 
	 * @see #exportKeyRings
	 */
	public synchronized boolean importKeyRings(byte[] buffer, int off, int len,
			String pwd) throws SSLException {
		Vault v1 = new Vault();

		pushRings(v1);
		boolean status = v1.importKeyRings(buffer, off, len, pwd);
		if (status)
			pullRings(v1);

		return status;
	}

	// The key ring text held in a file, one character a byte.
	private static String readFile(String path) throws SSLException {
		try {
			return new String(Files.readAllBytes(Paths.get(path)), "8859_1");
		} catch (IOException e) {
			throw new SSLException(SSLException.INTERNALPROCESSINGERROR, SSLException.EXCEPTIONOCCURRED, e);
		}
	}

	private void pushRings(Vault v) {
		v.setKeyRing(0, keyRings[0], caLabels);
		v.setKeyRing(1, keyRings[1], siteLabels);
		v.setKeyRing(2, keyRings[2], keyLabels);
		v.setKeyRing(5, otherKeyRing, otherLabels);
	}

	private void pullRings(Vault v) {
		keyRings[0] = v.getKeyRing(0);
		caLabels = v.getKeyRingNames(0);
		keyRings[1] = v.getKeyRing(1);
		siteLabels = v.getKeyRingNames(1);
		keyRings[2] = v.getKeyRing(2);
		keyLabels = v.getKeyRingNames(2);
		otherKeyRing = v.getKeyRing(5);
		otherLabels = v.getKeyRingNames(5);
	}

	/**
	 * Initializes the key rings from a file.
	 * 
	 * @param path
	 *            path of the key ring file.
	 * @param pwd
	 *            password used to encrypt the key rings.
	 * @return true if the key rings were imported.
	 * @throws SSLException
	 * 
	 * @see #exportKeyRings
	 */
	public synchronized boolean importKeyRings(String path, String pwd)
			throws SSLException {
		Vault v1 = new Vault();

		pushRings(v1);
		boolean status = v1.importKeyRings(readFile(path), pwd);
		if (status)
			pullRings(v1);

		return status;
	}

		
	/**
	 * Obtain the key rings in encrypted form.
	 * 
	 * @param pwd
	 *            password used to encrypt the key rings.
	 * @return the encrypted key rings.
	 * 
	 * @see #importKeyRings
	 */
	public synchronized byte[] exportKeyRings(String pwd) throws SSLException {
		
		Vault v1 = new Vault();
		pushRings(v1);
		
		byte[] rval = null;

		try {
			rval = v1.exportKeyRings(pwd);
		} catch (Exception e) {
			throw new SSLException();
		}

		return rval;
	}

	/**
	 * Splits a blank delimited list. Without a list of known names the tokens
	 * are returned; otherwise each token's index into the known names is
	 * returned. Returns null for an empty list, an unknown name or a repeated
	 * name.
	 * 
	 * @param name
	 *            the blank delimited list
	 * @param suites
	 *            the known names, or null
	 */
	static final Object parseList(String name, String[] suites) {
		StringTokenizer st = new StringTokenizer(name);
		int count;

		// First see if we have a non-trivial string.

		if ((count = st.countTokens()) == 0)
			return null;
		else {
			String[] retvalA = new String[count];
			short[] retvalB = (suites != null) ? new short[count] : null;

			for (int i = 0; st.hasMoreTokens(); i++) {

				retvalA[i] = st.nextToken();

				if (suites != null) {
					int j = 0, k;

					for (; j < suites.length; j++)
						if (retvalA[i].compareTo(suites[j]) == 0)
							break;

					if (j != suites.length) {
						retvalB[i] = (short) j;
						k = 0;

						for (; retvalB[k] != retvalB[i]; k++)
							;

						if (k != i) // A duplicate suite was offered
							return null;
					} else
						return null;
				}
			}
			return ((suites == null) ? retvalA : retvalB);
		}
	}

	/**
	 * Seek symbols to identify a cipher suite given a numerical code. If the
	 * code is unknown, "&lt;UNKNOWN CIPHER SUITE&gt;" is returned.
	 * 
	 * @param code
	 *            a cipher suite's designated code.
	 * @return a symbolic name for the cipher suite
	 */
	static final String getCipherSuite(short code) {
		if (code == 0x0004) // SSL_RSA_WITH_RC4_128_MD5
			return cipherSuiteNames[0];
		else if (code == 0x0005) // SSL_RSA_WITH_RC4_128_SHA
			return cipherSuiteNames[1];
		else
			for (int i = 0; i < cipherSuiteCodes.length; i++)
				if (code == cipherSuiteCodes[i])
					return cipherSuiteNames[i];
		return "<UNKNOWN CIPHER SUITE>";
	}

	/**
	 * Returns a symbolic name for a compression method indicated by a known
	 * code.
	 * 
	 * @param code
	 *            a compression method's designated code.
	 * @return a symbolic name for the compression method, or
	 *         "&lt;UNKNOWN COMPRESSION METHOD&gt;"
	 */
	static final String getCompressionMethod(byte code) {
		for (int i = 0; i < compressionMethodCodes.length; i++)
			if (code == compressionMethodCodes[i])
				return compressionMethodNames[i];
		return "<UNKNOWN COMPRESSION METHOD>";
	}

	/**
	 * Select a key to use for key interchange. If none is selected, the result
	 * of handleNoSiteCertificate is returned as a Boolean.
	 */
	final synchronized Object selectKey(int keyType, byte[] certNames,
			int offset, int length, Object obj) {
		int i = findKeyIndex(keyType, certNames, offset, length);
		Object select = null;
		String keyName = null;

		if (overridesKeySelection) {
			if (i > -1)
				keyName = (String) keyLabels.elementAt(i);
			keyName = confirmKeySelection(obj, keyName, new KeyConstraints(
					2, keyType, certNames, offset, length));
			if (keyName == null)
				i = -1;
			else
				i = keyLabels.indexOf(keyName);
		}

		// At this point if i is valid (>-1), it implies that
		// some key has been selected for use.

		if (i > -1) {
			select = keyRings[2].elementAt(i);
		}

		if (select == null) {
			select = Boolean.valueOf(handleNoSiteCertificate(obj));
		}
		return select;
	}

	/**
	 * Return true if any certificate of the chain has one of the listed
	 * distinguished names.
	 */
	private final boolean containsCertificate(SSLCert[] certChain,
			byte[] certNames, int offset, int length) {
		try {
			SSLCert kc;
			int pos;
			int nameLength;
			for (int i = 0; i < certChain.length; i++) {

				kc = certChain[i];

				// Each name is preceded by its 16 bit length; a name has at
				// least 3 bytes.
				pos = 0;
				while (true) {
					nameLength = (int) Util.msbf(certNames, offset + pos, 2);
					pos += 2;
					if (nameLength < 3 || length - pos < nameLength)
						throw new SSLException();

					if (nameLength == kc.issuerLength) {
						byte[] dN = kc.data;
						int n = nameLength;

						for (int index = kc.issuerOffset, ref = offset + pos; --n >= 0; index++, ref++)
							if (dN[index] != certNames[ref])
								break;
						if (n < 0) {
							return true;
						}
					}

					// Stop when no room is left for another name.

					if ((pos += nameLength) + 5 >= length)
						break;
				}

			}
			return false;
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Attempt to locate a user key whose usage and type will match what is
	 * needed. If a distinguished name list is passed, only keys whose chain
	 * holds one of the names count. Returns -1 if no key fits.
	 */
	private final int findKeyIndex(int keyType, byte[] certNames, int offset,
			int length) {
		Vector combine = keyRings[2];

		int i, size = (combine != null) ? combine.size() : 0;
		boolean wantExportKey = false;

		if (size != 0) {
			if (certNames == null) {
				wantExportKey = ((keyType & 0x1000) != 0) && (keyType & 0xf00) == 0x100;
				keyType >>>= 16;
			}

			int certType;
			int closeMatch = -1;

			// Each byte of keyType names a wanted type, tried in turn.
			for (; (certType = keyType & 0x7f) != 0; keyType >>>= 8) {
				i = 0;
				do {
					SSLCert[] certChain = (SSLCert[]) (((Object[]) (combine
							.elementAt(i)))[0]);
					if (certNames == null
							|| containsCertificate(certChain, certNames,
									offset, length)) {
						SSLCert kc = certChain[0];

						if (kc.keyAlg == 1 && certType == 1 && kc.sigAlg <= 5) {
							boolean longKey = kc.keyByteLength > 64;

							// Prefer a key matching the requested class,
							// then the first fit.
							if (wantExportKey ^ longKey)
								return i;
							if (closeMatch == -1)
								closeMatch = i;
						}
					}
				} while (++i < size);

				if (closeMatch != -1)
					return closeMatch;
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Builds, once, the certificate list message: a 5 byte header followed by
	 * the distinct names taken from the CA and site certificates, each with a
	 * 16 bit length.
	 */
	final synchronized byte[] buildCertificateList(int certSelection) {
		if (cachedCertificateList == null) {
			int off = 5, i, j, p, size;

			byte[] iarb = new byte[256];
			Vector combine;

			// An empty or missing CA ring ends the scan.
			for (int K = 0; K < 2 && (combine = keyRings[K]) != null
					&& (size = combine.size()) != 0; K++) {
				for (i = 0; i < size; i++) {
					SSLCert sK = (SSLCert) combine.elementAt(i);

					int start = (K == 0) ? sK.subjectOffset : sK.issuerOffset;
					int length = (K == 0) ? sK.subjectLength : sK.issuerLength;

					// Look for the same name in the list.

					int entry, entryLength = 0;
					for (entry = 5; entry < off; entry += 2 + entryLength) {
						if ((entryLength = (int) Util.msbf(iarb, entry, 2)) == length) {
							int n = length;
							for (p = entry + 2, j = start; --n >= 0; p++, j++)
								if (iarb[p] != sK.data[j])
									break;
							if (n < 0)
								break;
						}
					}

					// Skip this certificate if it's already in the vector

					if (entry != off)
						continue;

					if (iarb.length - off < (2 + length)) {
						byte[] iarb2 = new byte[off + 256 + 2 + length];
						System.arraycopy(iarb, 0, iarb2, 0, off);
						iarb = iarb2;
					}

					p = off;

					for (j = 2; --j >= 0; p++)
						iarb[p] = (byte) ((length) >>> (8 * j));

					off += 2;
					System.arraycopy(sK.data, start, iarb, off, length);
					off += length;
				}
			}

			// Build the message header.

			if (off != 2) {
				iarb[0] = 2;
				iarb[1] = 1;
				iarb[2] = 2;
				off -= 5;
				j = 2;

				for (p = 3; --j >= 0; p++)
					iarb[p] = (byte) ((off) >>> (8 * j));

				cachedCertificateList = iarb;
			}
		}
		return cachedCertificateList;
	}

	/**
	 * Verify a certificate chain presented by a peer. A bad certificate throws
	 * an SSLException.
	 * 
	 * @param certChain
	 *            the chain to verify.
	 * @param session
	 *            the session that receives the root found, if compile is set.
	 * @param compile
	 *            whether to look for a self-signed or trusted root.
	 * @return 0 if accepted and a root was found; <br>
	 *         1 if accepted without a root, <br>
	 *         -1 if rejected
	 */
	final synchronized byte verify(SSLCert[] certChain, SSLSession session,
			boolean compile, Object obj) {
		SSLCert root = null;
		boolean hasRoot = false;

		checkChain(certChain); // Notably, throws exception on bad cert.

		if (compile) {
			root = findSelfSignedRoot(certChain);
			if (root == null) {
				root = findTrustedRoot(certChain);
				hasRoot = root != null;
			}
			session.peerCert = root;
		}

		boolean accepted;
		if (hasRoot == false) {
			hasRoot = isTrusted(certChain);
		}

		if (hasRoot) {
			accepted = confirmCertificateChain(obj, certChain);
		} else {
			accepted = handleCertificateChain(obj, certChain);
		}

		return (byte) (accepted ? (root == null ? 1 : 0) : -1);
	}

	/**
	 * Checks each certificate of a chain, and that each one is signed by the
	 * next; throws an SSLException otherwise.
	 */
	final synchronized void checkChain(SSLCert[] chain) {
		try {
			int i;
			int verifySignature;
			for (i = 0; i < chain.length; i++) {
				if ((verifySignature = chain[i].verify(null)) != 0) {
					throw new SSLException(SSLException.PEERCERTIFICATE, verifySignature, chain[i].data,
							chain[i].serialOffset, chain[i].serialLength);
				}
				if (i > 0
						&& (verifySignature = chain[i - 1].verify(chain[i])) != 0)
					switch (verifySignature) {
					case SSLException.ISSUERSUBJECTNOTEQUALTOSUBJECTISSUER:
					case SSLException.SUBJECTNOTSIGNEDBYISSUER:
						throw new SSLException(SSLException.TRUSTPOLICY, verifySignature,
								chain[i - 1].data, chain[i - 1].serialOffset,
								chain[i - 1].serialLength, chain[i].data, chain[i].serialOffset,
								chain[i].serialLength);
					case SSLException.SIGNATUREFORMATINCORRECT:
					case SSLException.SIGNATURELENGTHINCORRECT:
					case SSLException.UNSUPPORTEDPUBLICKEYALG:
						throw new SSLException(SSLException.PEERCERTIFICATE, verifySignature,
								chain[i].data, chain[i].serialOffset, chain[i].serialLength);
					default:
						throw new SSLException(SSLException.PEERCERTIFICATE, verifySignature,
								chain[i - 1].data, chain[i - 1].serialOffset,
								chain[i - 1].serialLength);
					}
			}
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Returns the last certificate of the chain if it is self-signed, else
	 * null.
	 * 
	 * @param certChain
	 *            the certificate chain offered by the peer.
	 */
	final SSLCert findSelfSignedRoot(SSLCert[] certChain) {
		try {
			SSLCert sCert = null;

			SSLCert current = certChain[certChain.length - 1];
			if (current.verify(current) == 0)
				sCert = current;

			return sCert;
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Returns the first valid, self-signed CA certificate that signed the last
	 * certificate of the chain, else null.
	 */
	final SSLCert findTrustedRoot(SSLCert[] certChain) {
		try {
			SSLCert sCert = null;

			SSLCert m = certChain[certChain.length - 1];
			Vector from = keyRings[0];
			int i, j;

			j = (from != null) ? from.size() : 0;
			for (i = 0; i < j; i++) {
				SSLCert cur = (SSLCert) from.elementAt(i);
				if (cur.verify(null) == 0)
					if (m.verify(cur) == 0)
						if (cur.verify(cur) == 0) {
							sCert = cur;
							break;
						}
			}

			return sCert;
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Checks whether a certificate is in a key ring.
	 * 
	 * @param one
	 *            the certificate to look for.
	 * @param kind
	 *            index of the key ring.
	 */
	final synchronized boolean inRing(SSLCert one, int kind) {
		int i, j;
		Vector from = null;
		SSLCert test = null;
		boolean result = false;

		// Obtain the ring. If it is null or empty, return false.

		from = keyRings[kind];
		j = from != null ? from.size() : 0;

		for (i = 0; i < j; i++) {
			test = ((SSLCert) from.elementAt(i));
			if (test.equals(one) == true) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Check if this certificate chain is trusted: its first certificate is a
	 * known site, one of its certificates is a known CA, or a valid CA signed
	 * its last certificate.
	 */

	final synchronized boolean isTrusted(SSLCert[] certChain) {
		try {
			boolean result = false;

			SSLCert last = null;
			Vector caRing = null;
			int i;

			if (inRing(certChain[0], 1) == true) {
				result = true;

			} else {
				for (i = 0; i < certChain.length; i++)
					if (inRing(certChain[i], 0) == true) {
						result = true;
						break;
					}
			}

			// Otherwise check whether one of the CAs on our list signed the
			// last certificate of the chain.
			//
			if (result == false && (caRing = keyRings[0]) != null) {
				if (caRing.size() != 0) {
					last = certChain[certChain.length - 1];
					for (i = caRing.size() - 1; i >= 0; i--) {
						SSLCert test = (SSLCert) caRing.elementAt(i);
						if (test.verify(null) != 0)
							continue;
						else if (last.verify(test) == 0) {
							result = true;
							break;
						}
					}
				}
			}
			return result;
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Called when a peer's chain is not trusted. Return true to accept it; the
	 * default rejects it.
	 */
	protected synchronized boolean handleCertificateChain(Object ignore,
			SSLCert[] cC) {
		return false;
	}

	/**
	 * Called when a peer's chain is trusted. Return false to reject it; the
	 * default accepts it.
	 * 
	 * @see #handleCertificateChain
	 */
	protected synchronized boolean confirmCertificateChain(Object ignore,
			SSLCert[] certChain) {
		return true;
	}

	/**
	 * Called when no key was selected for key interchange; the result is
	 * handed back by selectKey as a Boolean. The default returns true.
	 * 
	 * @see #handleNoPeerCertificate
	 * @see #selectKey
	 */
	
	protected synchronized boolean handleNoSiteCertificate(Object obj) {
		return true;
	}

	/**
	 * Similar to handleNoSiteCertificate, for a missing peer certificate. The
	 * default returns false.
	 * 
	 * @see #handleNoSiteCertificate
	 */
	
	protected synchronized boolean handleNoPeerCertificate(Object obj) {
		return false;
	}

	/**
	 * Connection callback; the default does nothing.
	 */
	protected synchronized void handleConnection(Object obj, byte[] id) {
	}

	/**
	 * Confirms or replaces the label of the key selected for key interchange.
	 * Only invoked if a subclass declares this method.
	 * 
	 * @return <code>null</code>, or one of the user labels;
	 * 
	 * @see #selectKey
	 */
	protected synchronized String confirmKeySelection(Object root,
			String suggest, KeyConstraints kC) {
		return suggest;
	}

	/**
	 * Returns the labels of the user keys that fit the given constraints.
	 * 
	 * @return the matching labels, possibly none.
	 */
	public synchronized String[] queryAcceptableKeys(KeyConstraints c) {

		int mask = c.usage;
		Vector combine = keyRings[2];
		Vector tmp = new Vector();

		boolean dS = false, sS = false, dO = false, sO = false;

		if (combine != null) {
			if (c.data == null) {
				mask >>= 16;
			}

			// A usage byte of 1 admits type 1 keys with an algorithm code up
			// to 5; any other value admits type 12 keys with code 27.
			if (((mask & 0x7f00) >> 8) == 1) {
				dO = true;
				dS = false;
			} else {
				sS = true;
				sO = false;
			}

			if ((mask & 0x7f) == 1) {
				dO = true;
				dS = false;
			} else {
				sS = true;
				sO = false;
			}

			for (int j = 0; j < combine.size(); j++) {
				SSLCert[] certChain = (SSLCert[]) ((Object[]) combine.elementAt(j))[0];
				SSLCert kC = certChain[0];

				try {
					if (((kC.keyAlg == 1 && kC.sigAlg <= 5 && dO)
							|| (kC.keyAlg == 1 && kC.sigAlg == 27 && dS)
							|| (kC.keyAlg == 12 && kC.sigAlg <= 5 && sO)
							|| (kC.keyAlg == 12 && kC.sigAlg == 27 && sS))
							&& (c.data == null || containsCertificate(
									certChain, c.data, c.offset, c.length))) {
						tmp.addElement(keyLabels.elementAt(j));
					}
				} catch (Exception e) {
				}
			}
		}
		String[] sLabels = new String[tmp.size()];
		tmp.copyInto(sLabels);
		return sLabels;
	}

	/** Both methods leave step up cryptography disabled. */

	public void restrictStepUpCryptography() {
		stepUpCryptography = false;
	}

	public void allowStepUpCryptography() {
		stepUpCryptography = false;
	}

	public Object clone() {
		try {
			SSLContext sc = (SSLContext) super.clone();
			sc.enabledCipherCodes = enabledCipherCodes.clone();
			sc.enabledCompressionCodes = enabledCompressionCodes
					.clone();
			sc.keyRings = keyRings.clone();
			for (int i = 0; i < keyRings.length; i++)
				if (keyRings[i] != null) {
					sc.keyRings[i] = (Vector) keyRings[i].clone();
				}
			if (cachedCertificateList != null) {
				sc.cachedCertificateList = cachedCertificateList
						.clone();
			}
			sc.clientAuthentication = clientAuthentication;
			sc.asyncConnections = asyncConnections;
			sc.debug = debug;
			sc.timeouts = timeouts; // Don't clone this...
			return sc;
		} catch (CloneNotSupportedException cns) {
			throw new InternalError();
		}
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(
			Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Restricts the keys an SSL session may use: a request type, a usage
	 * mask, and optionally a list of distinguished names.
	 * 
	 * @see com.ibm.sslight.SSLContext
	 */
	public static class KeyConstraints {
		int type, usage;
		byte[] data;
		int offset, length;

		KeyConstraints(int t, int u, byte[] d, int o, int l) {
			type = t;
			usage = u;
			data = d;
			offset = o;
			length = l;
		}
	}

}
