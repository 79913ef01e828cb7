package com.ibm.sslight;

import java.io.IOException;
import java.math.BigInteger;

// The client side of an SSL connection, talking to an SSL server.
class SSLClient extends SSLConnection {
    static final String SOURCE_FILE =
	new String("src/com/ibm/sslight/src/SSLClient.java, Java_SSL.SSLight, jsk4c, jsk4c000615");
    static final String VERSION =
	new String("1.24");
    static final String BUILD_DATE =
	new String("00/07/10 07:13:13");

    // Client connections need to store the port number for the server.
    private int port;

    // When the server has requested client authentication (per the
    // Certificate Request handshake message), we will set this as well.
    private boolean certificateRequested;

    // Set while a step-up handshake, offering every known suite, runs.
    private boolean fullHandshake;

    // Picks the session to offer (a cached one when possible) and
    // starts the handshake by sending the Client Hello.
    int install(boolean canUseSession) {
	if (canUseSession && !fullHandshake && expectedFlags != 64)
	    return 0;
	expectedFlags = FLAG_HELLO;

	if (!canUseSession || fullHandshake
		|| !SSLSession.isValid(session, this)) {
	    if (context.stepUpCryptography) {
		session = SSLSession.findClient (
		    context.id,
		    context.enabledCompressionCodes,
		    SSLContext.cipherSuiteCodes,
		    sock.getInetAddress().getAddress(),
		    port,
		    context.timeouts [1]);
		if (session == null)
		    session = SSLSession.getOrCreate (
			context.id,
			context.enabledCompressionCodes,
			context.enabledCipherCodes,
			sock.getInetAddress().getAddress(),
			port,
			context.timeouts [1]);
	    } else
		session = SSLSession.getOrCreate (
			context.id,
			context.enabledCompressionCodes,
			context.enabledCipherCodes,
			sock.getInetAddress().getAddress(),
			port,
			context.timeouts [1]);
	}
	return sendClientHello();
    }

    boolean sendClose(boolean clean) {
	return SSLSession.release(session, this, clean);
    }

    // Sends a fatal handshake_failure alert, whatever was asked for.
    int onWarning(byte level, byte description) {
	sendAlert ((byte) 2, (byte) 40);
	return -1;
    }

    // Dispatches an incoming handshake message by its type, provided
    // the current state expects it.  Anything else is an unexpected
    // message and gets a fatal alert.
    int handshake(byte data [], byte type, int off, int len, int recordVersion) {
	switch (type) {
	// Hello Request ... only acted on once a handshake is complete
	case 0:
	    if ((expectedFlags & 0x40) != 0)
		return resume();
	    return 0;

	// Server Hello ... get crypto parameters, server random
	case 2:
	    if ((expectedFlags & FLAG_HELLO) != 0)
		return handleServerHello(data, off, len);
	    break;

	// Server Certificate ... decode it, verify it
	case 11:
	    if ((expectedFlags & FLAG_CERTIFICATE) != 0)
		return handleCertificate(data, off, len);
	    break;

	// Server Key Exchange ... parameters for some ciphersuites
	case 12:
	    if ((expectedFlags & FLAG_KEY_EXCHANGE) != 0)
		return parseServerKeyExchange(data, off, len);
	    break;

	// Certificate Request ... server is asking for client auth
	case 13:
	    if ((expectedFlags & 0x20) != 0)
		return handleCertificateRequest(data, off, len);
	    break;

	// Server Hello Done ... send our part of the handshake
	case 14:
	    if ((expectedFlags & 0x80) != 0)
		return handleServerHelloDone(data, off, len);
	    break;

	// Finished message from the server
	case 20:
	    if ((expectedFlags & FLAG_FINISHED) != 0) {
		if (parseFinished(data, off, len) == 0) {
		    SSLSession.install(session, this);
		    resetHandshake();
		    expectedFlags = 64;
		    fullHandshake = session.dirty
			    && context.stepUpCryptography && !fullHandshake;
		    if (fullHandshake)
			return resume();
		    return 0;
		}
		return -1;
	    }
	    break;

	default:
	    break;
	}

	exception = new SSLException (SSLException.CONNECTIONESTABLISHMENT, SSLException.PROTOCOLVIOLATION, data, off, len);
	sendAlert ((byte) 2, (byte) 10);
	return -1;
    }

    // Parses the Server Key Exchange: two (RSA) or three (DH) numbers,
    // followed by a signature when the server has a certificate.
    private int parseServerKeyExchange(byte buf[], int off, int len) {
	int dataLen = len - 4;
	int bufIndex = off + 4;
	int count = 0, ckx;

	bigNums = new BigInteger [3];
	if ((cipherFlags [session.cipherSuite & 0xff] & 0xf00) == 256)
	    ckx = 2;
	else
	    ckx = 3;

	try {
	    int keySize;
	    while (dataLen >= 3 &&
		    (keySize = (int) Util.msbf(buf, bufIndex, 2)) >= 1 &&
		    (keySize <= 65535)) {
		bufIndex += 2;
		// a leading zero keeps the number positive
		int pad = (buf [bufIndex] == 0) ? 0 : 1;
		byte nkey [] = new byte [keySize + pad];
		System.arraycopy(buf, bufIndex, nkey, pad, keySize);
		bigNums[count] = new BigInteger (nkey);
		bufIndex += keySize;
		dataLen -= keySize + 2;
		if (++count >= ckx)
		    break;
	    }
	    if (count == ckx) {
		int paramsLen = len - 4 - dataLen;

		// Expected signature length, from the server certificate
		SSLCert cert = null;
		int sigLen;
		if (session.peerCerts == null)
		    sigLen = 0;
		else if ((cert = session.peerCerts [0]).keyAlg == 1)
		    sigLen = cert.keyByteLength;
		else
		    sigLen = 40;

		// The signature may carry a 2-byte length prefix
		if (sigLen == dataLen - 2) {
		    dataLen = (int) Util.msbf(buf, bufIndex, 2);
		    bufIndex += 2;
		}
		if (sigLen == dataLen) {
		    if ((cipherFlags [session.cipherSuite & 0xff] & 0xf000) == 0
			    || bigNums[0].bitLength() <= 512) {
			boolean okay = true;
			if (sigLen != 0) {
			    byte digest [] = new byte [36];
			    computeMac (buf, off + 4, paramsLen, digest, 0,
				cert.keyAlg == 1 ? 1 : 0);

			    // Verify the RSA signature against the hash
			    if (cert.keyAlg == 1) {
				byte decrypted [] = Util.rsaCrypt(false, 1,
					cert.BigIntegerKey(),
					buf, bufIndex, sigLen);
				okay = false;
				if (decrypted != null && decrypted.length == 36) {
				    okay = true;
				    for (int k = 0; k < 36; k++)
					if (decrypted [k] != digest [k]) {
					    okay = false;
					    break;
					}
				}
			    } else
				okay = false;	// no other signature can be checked here
			}
			if (okay) {
			    appendHandshake (buf, off, len);
			    expectedFlags = expectedFlags & 0x20 | 0x80;
			    return 0;
			}
			exception = new SSLException (SSLException.CONNECTIONESTABLISHMENT, SSLException.SIGNATUREPROBLEMONSERVERKEYEXCHANGE);
		    }
		    sendAlert ((byte) 2, (byte) 40);
		    return -1;
		}
		exception = new SSLException (SSLException.MESSAGEFORMAT, SSLException.LENGTHTOOSHORT,
			buf, off, len, bufIndex - off - 1);
	    } else {
		exception = new SSLException (SSLException.MESSAGEFORMAT, SSLException.LENGTHTOOSHORT,
			buf, off, len, bufIndex - off - 1);
	    }

	} catch (Exception e) {
	    exception = new SSLException (SSLException.INTERNALPROCESSINGERROR, SSLException.EXCEPTIONOCCURRED, e);
	}

	sendAlert ((byte) 2, (byte) 47);
	return -1;
    }

    // Reply to a ServerHelloDone message:  our certificate if asked
    // for, the key exchange, the certificate verify, then finished.
    private int handleServerHelloDone(byte data [], int off, int len) {
	appendHandshake (data, off, len);

	if (certificateRequested) {
	    if (certs == null) {
		// warning: no certificate
		if (sendAlert ((byte) 1, (byte) 41) == -1)
		    return -1;
	    } else if (sendCertificates() == -1)
		return -1;
	}
	if (sendClientKeyExchange() == 0) {
	    if (certs != null
		&& sendCertificateVerify() == -1)
		return -1;

	    deriveKeys();
	    expectedFlags = FLAG_CCS;
	    return sendFinished(true);
	}
	return -1;
    }

    // Parses the server's certificate chain and checks that its key
    // fits the negotiated ciphersuite.  When the certificate key can
    // be used for the key exchange itself, the Server Key Exchange
    // message becomes optional.
    private int handleCertificate(byte data [], int off, int len) {
	if (parseCertificates (data, off, len) == -1)
	    return -1;
	SSLCert cert = session.peerCerts [0];
	int info = cipherFlags [session.cipherSuite & 0xff];
	int authTypes = info >>> 16;
	int kind = 0;
	do {
	    if ((authTypes & 0x7f) == 1 && cert.keyAlg == 1) {
		kind = 1;
		if ((info & 0xf00) == 256
			&& ((info & 0xf000) == 0 || cert.keyByteLength <= 64))
		    kind = 2;
		break;
	    }
	    if ((authTypes & 0x7f) == 2 && cert.keyAlg != 1) {
		kind = 1;
		break;
	    }
	} while ((authTypes >>>= 8) != 0);

	if (kind == 0) {
	    // Doesn't match the ciphersuite
	    exception = new SSLException (SSLException.CONNECTIONESTABLISHMENT, SSLException.CIPHERSUITEANDCERTIFICATEPUBLICKEYALGINCOMPATIBLE);
	    sendAlert ((byte) 2, (byte) 47);
	    return -1;
	}

	expectedFlags = kind == 1 ? 40 : 168;
	appendHandshake (data, off, len);
	return 0;
    }

    // This is a "Certificate Request" ... the client must send its own
    // certificate chain.  The certificate types are checked against
    // the ciphersuite, and the application picks the chain to send.
    private int handleCertificateRequest(byte data [], int off, int len) {
	if (session.peerCerts == null) {
	    exception = new SSLException (SSLException.CONNECTIONESTABLISHMENT, SSLException.CLIENTAUTHENTICATIONINVALIDWITHANONYMOUSSERVER);
	    sendAlert ((byte) 2, (byte) 40);
	    return -1;
	}
	int i = len - 4;
	int bufIndex = off + 4;
	int types = 0;
	int cipherMask = cipherFlags [session.cipherSuite & 0xff];
	try {
	    if (i > 1) {
		// leading octet is "how many types"
		byte count = data [bufIndex++];
		--i;
		if (count > 0 && count <= 255 && i > count) {
		    int n = 0;
		    do {
			byte certType = data [bufIndex + n];
			if (((cipherMask & 0xf00) != 256
				    || certType != 1 && certType != 2)
				&& ((cipherMask & 0xf00) != 768
				    || (session.peerCerts [0].keyAlg != 1 || certType != 1)
				    && (session.peerCerts [0].keyAlg == 1 || certType != 2)))
			    throw new SSLException (SSLException.CONNECTIONESTABLISHMENT, SSLException.SERVERREQUESTNOTCONSISTENTWITHSELECTEDCIPHERSUITE);
			// the first four types are packed for the application
			if (n < 4)
			    types |= certType << (8 * n);
		    } while (++n < count);

		    int listIndex = bufIndex + count;
		    int listLen = i - count;
		    if (listLen >= 5) {
			listLen -= 2;
			if (listLen <= 65535
				&& Util.msbf(data, listIndex, 2) == listLen) {
			    Object result = context.selectKey(types,
				    data, listIndex + 2, listLen, attachment);
			    if (result instanceof Boolean) {
				if (! ((Boolean)result).booleanValue()) {
				    exception = new SSLException (SSLException.CONNECTIONESTABLISHMENT, SSLException.APPLICATIONREJECTED);
				    sendAlert ((byte) 2, (byte) 41);
				    return -1;
				}
			    } else {
				Object[] results = (Object[])result;
				certs = (SSLCert[])results[0];
				bigVals = (BigInteger[])results[1];
			    }
			    certificateRequested = true;
			    expectedFlags = 128;
			    appendHandshake (data, off, len);
			    return 0;
			}
		    }
		    throw new SSLException (SSLException.MESSAGEFORMAT, SSLException.LENGTHTOOSHORT,
			    data, off, len, listIndex - off);
		}
		throw new SSLException (SSLException.MESSAGEFORMAT, SSLException.LENGTHTOOLONG,
			data, off, len, bufIndex - off);
	    }
	    throw new SSLException (SSLException.MESSAGEFORMAT, SSLException.LENGTHTOOLONG,
		    data, off, len, bufIndex - off);

	} catch (SSLException e) {
	    exception = e;
	} catch (Exception e) {
	    exception = new SSLException (SSLException.INTERNALPROCESSINGERROR, SSLException.EXCEPTIONOCCURRED, e);
	}

	sendAlert ((byte) 2, (byte) 47);
	return -1;
    }

    // This processes a "Server Hello" message.  A session ID matching
    // the one offered resumes that session; otherwise a new session is
    // set up with the chosen ciphersuite and compression method.
    private int handleServerHello(byte data [], int off, int len) {
	int i = len - 4;
	int bufIndex = off + 4;
	byte suppliedID [] = null;
	byte method = 0;
	short suite = -1;
	session.pending = false;

	if (i >= 35) {
	    if (data [bufIndex] == 3 && data [bufIndex + 1] == 0) {
		setPeerRandom(data, bufIndex + 2, 32);
		bufIndex += 34;
		i -= 34;
		byte idLength = data [bufIndex++];
		--i;

		if (idLength >= 0 && idLength <= 32 && i >= idLength) {
		    if (idLength > 0) {
			suppliedID = new byte [idLength];
			System.arraycopy(data, bufIndex, suppliedID, 0, idLength);
			bufIndex += idLength;
			i -= idLength;
		    }

		    if (i == 3) {
			suite = (short) Util.msbf(data, bufIndex, 2);
			bufIndex += 2;
			i -= 2;
			method = data [bufIndex];
		    } else if (i > 3)
			exception = new SSLException (SSLException.MESSAGEFORMAT, SSLException.LENGTHTOOLONG,
				data, off, len, bufIndex - off);
		    else if (i < 3)
			exception = new SSLException (SSLException.MESSAGEFORMAT, SSLException.LENGTHTOOSHORT,
				data, off, len, bufIndex - off);
		} else {
		    exception = new SSLException (SSLException.MESSAGEFORMAT, SSLException.LENGTHTOOLONG,
			    data, off, len, bufIndex - off - 1);
		}
	    }
	} else {
	    exception = new SSLException (SSLException.MESSAGEFORMAT, SSLException.LENGTHTOOSHORT, data, off, len);
	}

	if (suite != -1) {
	    appendHandshake (data, off, len);
	    try {
		if (session.sessionId != null) {
		    // Same session ID as offered: the session is resumed
		    if (suppliedID != null && session.sessionId != null
			    && session.sessionId.length == suppliedID.length) {
			boolean same = true;
			for (int k = 0; k < suppliedID.length; k++)
			    if (session.sessionId [k] != suppliedID [k]) {
				same = false;
				break;
			    }
			if (same) {
			    if (session.cipherSuite == suite
				    && session.compression == method
				    && ((cipherFlags [suite & 0xff] & ~0xffff) != 0
					|| context.handleNoPeerCertificate(attachment))) {
				deriveKeys();
				expectedFlags = FLAG_CCS;
				return 0;
			    }
			    throw new SSLException (SSLException.CONNECTIONESTABLISHMENT, SSLException.REESTABLISHEDSESSIONCIPHERSUITEWRONG);
			}
		    }
		    SSLSession.release(session, this, false);
		    session = new SSLSession (context.id,
			sock.getInetAddress().getAddress(),
			port, context.timeouts [1]);
		    session.pending = false;
		}

		if (fullHandshake || session.pending) {
		    boolean found = false;
		    for (i = 0; i < SSLContext.cipherSuiteCodes.length; i++)
			if (SSLContext.cipherSuiteCodes [i] == suite) {
			    found = true;
			    break;
			}
		    if (!found)
			throw new SSLException (SSLException.CONNECTIONESTABLISHMENT, SSLException.UNSUPPORTEDCIPHERSUITE, data, off, len);
		} else {
		    // The suite must have been offered, or be the session's
		    for (i = 0; i < context.enabledCipherCodes.length
			    && context.enabledCipherCodes [i] != suite; i++)
			;
		    if (i == context.enabledCipherCodes.length
			    && suite != session.cipherSuite)
			throw new SSLException (SSLException.CONNECTIONESTABLISHMENT, SSLException.UNSUPPORTEDCIPHERSUITE, data, off, len);

		    // Suites without server authentication need consent
		    if ((cipherFlags [suite & 0xff] & ~0xffff) == 0
			    && !context.handleNoPeerCertificate(attachment))
			throw new SSLException (SSLException.CONNECTIONESTABLISHMENT, SSLException.APPLICATIONREJECTED);
		}

		for (i = 0; i < context.enabledCompressionCodes.length
			&& context.enabledCompressionCodes [i] != method; i++)
		    ;
		if (i == context.enabledCompressionCodes.length)
		    throw new SSLException (SSLException.CONNECTIONESTABLISHMENT, SSLException.UNSUPPORTEDCOMPRESSIONMETHOD, data, off, len);

		// Set up to use the session.
		session.sessionId = suppliedID;
		session.compression = method;
		session.cipherSuite = suite;
		expectedFlags = ((cipherFlags [suite & 0xff] & ~0xffff) != 0)
		    ? FLAG_CERTIFICATE
		    : FLAG_KEY_EXCHANGE;
		return 0;

	    } catch (SSLException e) {
		exception = e;
	    } catch (Exception e) {
		exception = new SSLException (SSLException.INTERNALPROCESSINGERROR, SSLException.EXCEPTIONOCCURRED, e);
	    }
	}

	sendAlert ((byte) 2, (byte) 47);
	return -1;
    }

    // Build and send the Client Hello.
    private int sendClientHello() {
	int			length, off, start;
	byte []			buffer;
	byte [] 		compressionMethods;
	short [] 		cipherSuites;

	resetHandshake();
	compressionMethods = context.enabledCompressionCodes;
	cipherSuites = fullHandshake  ? SSLContext.cipherSuiteCodes
		: (session.cipherSuite != 0) ? new short [] {session.cipherSuite}
		: context.enabledCipherCodes;

	initRandom();
	byte sessionIDLength = (byte)((!fullHandshake && session.sessionId != null)
		? session.sessionId.length : 0);
	int msgLen = 2/*version*/ + 32/*random*/ + 1/*sessionIDLength*/ +
		sessionIDLength + 2/*cipherSuitesLength*/ +
		2 * cipherSuites.length + 1/*compressionMethodsLength*/ +
		compressionMethods.length;
	start = appendHandshake(null, 0, 4 + msgLen);
	buffer = handshake;

	off = start + 4;
	buffer [off++] = (byte) 3;
	buffer [off++] = (byte) 0;
	System.arraycopy(randoms[0], 0, buffer, off, 32);
	off += 32;
	buffer [off++] = sessionIDLength;
	if (sessionIDLength != 0) {
	    System.arraycopy(session.sessionId, 0, buffer, off,
		sessionIDLength);
	    off += sessionIDLength;
	}
	int i;
	for (length = 2 * cipherSuites.length, i = 2;
		i > 0;
		buffer [off++] = (byte)(length >>> (--i * 8)));
	length = 0;
	for (; length < cipherSuites.length; ++length) {
	    short suite = cipherSuites [length];
	    for (i = 2;	i > 0; buffer [off++] = (byte)(suite >>> (--i * 8)));
	}
	buffer [off++] = (byte)compressionMethods.length;
	System.arraycopy(compressionMethods, 0, buffer, off, compressionMethods.length);

	return sendHandshake ((byte) 1, buffer, start, msgLen, true);
    }

    // Send a "Certificate Verify" message, signing the handshake hashes
    // with the client's key.
    private int sendCertificateVerify() {
	byte []		buf;
	int		off, pos, i;
	int rsa = (certs [0].keyAlg == 1) ? 1 : 0;

	// RSA signs MD5 and SHA hashes (36 bytes), otherwise two SHA (40)
	byte[] signature =
	    new byte [20 * ((rsa ^ 1) + 1) + 16 * rsa];
	computeVerify(null, signature, 0, rsa);

	if (rsa == 1)
	    signature = Util.rsaCrypt(true, 1,
			bigVals, signature, 0, 36);

	off = appendHandshake(null, 0, signature.length
		+ 2 /* length */+ 4);
	int length = signature.length;

	buf = this.handshake;
	for (pos = off + 4, i = 2; i > 0; buf [pos++] = (byte) (length >>> (--i * 8)));

	System.arraycopy(signature, 0, this.handshake, off + 6, signature.length);
	return (sendHandshake((byte) 15, this.handshake, off, signature.length + 2, false)
	    == 0) ? 0 : -1;
    }

    // For RSA key exchange, generate the premaster secret and send it
    // encrypted with the server's key, then derive the master secret.
    private int sendClientKeyExchange() {
	byte premaster [] = null, encrypted [] = null;
	int off;

	if ((cipherFlags [session.cipherSuite & 0xff] & 0xf00) == 256) {
	    premaster = new byte [48];
	    premaster [0] = (byte) 3;
	    premaster [1] = (byte) 0;
	    Util.random (premaster, 2, 46);
	    SSLCert cert = session.peerCerts [0];
	    encrypted = Util.rsaCrypt(true, 2,
			bigNums == null
				? cert.BigIntegerKey()
				: bigNums,
			premaster, 0, 48);
	}

	off = appendHandshake(null, 0, 4 + encrypted.length);
	System.arraycopy(encrypted, 0, handshake, off + 4, encrypted.length);
	bigNums = null;

	if (sendHandshake ((byte) 16, handshake, off,
			encrypted.length, false) == 0) {
	    byte[] secret = new byte [48];
	    derive(premaster, secret, 0);
	    session.masterSecret = secret;
	    return 0;
	} else
	    return -1;
    }

    // Determines whether a certificate chain is acceptable; only
    // checked when peers are verified and this isn't a full handshake.
    final boolean checkCertificates(SSLCert chain[]) {
	int i;
	boolean okay;

	if (!context.stepUpCryptography || fullHandshake)
	    return false;

	for (okay = true, i = 0; i < chain.length - 1; i++) {
	    okay = chain [i].isSelfSigned();
	    if (! okay)
		break;
	}
	if (okay && !(okay = chain [chain.length - 1].isSelfSigned()))
	    okay = hasKnownSignature(chain [chain.length - 1]);
	return okay;
    }

    // Constructor for a client connection to the given server port.
    SSLClient (SSLGenSock connection, boolean doLinger,
	    SSLContext context, int port, boolean blocking, Object attachment)
	    throws IOException {
	this.port = port;
	this.install(connection, doLinger, 0, context, blocking, attachment);
    }
}
