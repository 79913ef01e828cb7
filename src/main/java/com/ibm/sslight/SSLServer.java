/*
 * Runs the server side of an SSL 3.0 handshake over a connection whose record layer and shared
 * state (session, certs, bigVals, bigNums, handshake buffer, exception) come from SSLConnection.
 * Incoming handshake messages enter through handshake, which hands each to a handler only while
 * its bit is set in expectedFlags. Each handler validates the message, appends it to the handshake
 * transcript and sets expectedFlags for the next one. handleClientHello either resumes a session
 * or negotiates a new one and sends the server's whole flight. A valid Finished installs the
 * session. Any failure stores an SSLException, sends a fatal alert and returns -1.
 */
package com.ibm.sslight;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

// Handles an SSL session on the server side of the protocol

class SSLServer extends SSLConnection
{

  static final String SOURCE_FILE = new String("src/com/ibm/sslight/src/SSLServer.java, Java_SSL.SSLight, jsk4c, jsk4c000615");
  static final String VERSION = new String("1.21");
  static final String DATE = new String("00/07/10 07:13:17");

  /**
   * Temporary RSA keys shared by every server connection and filled lazily by cachedKeys; cache64
   * serves export ciphers and cache128 the rest.
   */
  static BigInteger[] cache64;
  static BigInteger[] cache128;

  /**
   * One generator shared by all connections; randomPremaster locks on it around each nextBytes
   * call.
   */
  private static final SecureRandom premasterRandom = new SecureRandom();

  private static byte[] randomPremaster()
  /*
    Return 48 random bytes standing in for a premaster secret that
    could not be recovered from the ClientKeyExchange message.
  */
  {
    byte[] b = new byte[48];
    synchronized (premasterRandom)
      {
        premasterRandom.nextBytes(b);
      }
    return b;
  }

  /**
   * Being static synchronized, two first callers cannot both generate a key; once set, the same
   * array is returned to every later caller.
   */
  private static synchronized BigInteger[] cachedKeys(boolean exprt)
  /*
    Return the cached temporary RSA key (small one for export ciphers),
    generating it on first use.
  */
  {
    if (exprt)
      {
        if (cache64 == null)
          cache64 = Util.generateRsaKey(64, true, true);
        return cache64;
      }
    else
      {
        if (cache128 == null)
          cache128 = Util.generateRsaKey(128, true, true);
        return cache128;
      }
  }

  int install(boolean renegotiate)
  /*
    Start handshake process
  */
  {
    // A first install, or a renegotiation after the previous handshake has finished (expectedFlags
    // back at FLAG_HELLO), arms for ClientHello; a renegotiation also sends HelloRequest. A
    // renegotiation requested mid-handshake does nothing and returns 0.
    if (!renegotiate || expectedFlags == FLAG_HELLO)
      {
        expectedFlags = FLAG_HELLO;
        if (renegotiate)
          return sendHelloRequest();
      }
    return 0;
  }

  boolean sendClose(boolean clean)
  /*
    Call SSLSession.release for our session
  */
  {
    return SSLSession.release(session, this, clean);
  }

  /**
   * Only a no_certificate warning that the context accepts through handleNoPeerCertificate is
   * tolerated; any other alert reaching here is answered with a fatal handshake_failure and -1.
   */
  int onWarning(byte level, byte description)
  /*
    Handle alert from peer
  */
  {
    // 41: no_certificate
    if (description == 41
        && context.handleNoPeerCertificate(attachment))
      return 0;
    // fatal (2) handshake_failure (40)
    sendAlert((byte) 2, (byte) 40);
    return -1;
  }      

  int handshake(byte[] data, byte type, int start, 
                 int len, int recordVersion)
  /*
    Dispatch (or refuse) handshake message
  */
  {
    // Each type is handled only while its bit is set in expectedFlags, which the previous handler
    // set; a type whose bit is clear, or an unlisted type, falls out of the switch to the
    // unexpected_message alert.
    switch (type)
      {

        case 1:			// ClientHello
          if ((expectedFlags & FLAG_HELLO) != 0)
            return handleClientHello(data, start, len, recordVersion);
          break;

        case 11:		// Certificate
          if ((expectedFlags & FLAG_CERTIFICATE) != 0)
            return handleCertificate(data, start, len);
          break;

        case 16:		// ClientKeyExchange
          if ((expectedFlags & FLAG_KEY_EXCHANGE) != 0)
            return handleClientKeyExchange(data, start, len);
          break;

        case 15:		// CertificateVerify
          // Bit 0x20 is set by handleClientKeyExchange when the client has sent certificates.
          if ((expectedFlags & 0x20) != 0)
            return handleCertificateVerify(data, start, len);
          break;

        case 20:		// Finished
          if ((expectedFlags & FLAG_FINISHED) != 0)
            {
              // A valid Finished completes the handshake: the session is handed to
              // SSLSession.install, handshake state is reset and expectedFlags returns to
              // FLAG_HELLO, so a later ClientHello starts a renegotiation.
              if (parseFinished(data, start, len) == 0)
                {
                  SSLSession.install(session, this);
                  resetHandshake();
                  expectedFlags = FLAG_HELLO;
                  return 0;
                }
              return -1;
            }
          break;

      }
    exception = new SSLException(SSLException.CONNECTIONESTABLISHMENT, SSLException.PROTOCOLVIOLATION, data, start, len);
    // unexpected_message
    sendAlert((byte) 2, (byte) 10);
    return -1;
  }

  private int handleCertificateVerify(byte[] data, int start, int len)
  /*
    Process CertificateVerify message
  */
  {
    SSLCert cert = session.peerCerts[0];
    byte[] decrypted;
    int decryptedLength;
    int j, k;
    int length;
    int pos;
    byte[] fingerPrint;
    boolean rsa = (cert.keyAlg == 1);

    int error = 47;		// illegal_parameter
    // The expected digest is 20 bytes, plus 16 for an RSA key (36 in all); computeVerify fills it
    // from the transcript, which does not yet hold this message.
    int size = 20 + (rsa ? 16 : 0);
    fingerPrint = new byte[size];
    computeVerify(null, fingerPrint, 0, rsa ? 1 : 0);
    // Skip the 4-byte handshake header of type and 3-byte length.
    length = len - 4;
    pos = start + 4;
   
    // the signature may carry a two-byte length prefix
    if ((rsa ? cert.keyByteLength : 40) == length - 2)
      {
        // When the body is exactly the expected signature size plus 2, the first two bytes are
        // taken as the signature length; e.g. for a 128-byte RSA key, a 130-byte body has its
        // length read from the prefix.
        length = (int) Util.msbf(data, pos, 2);
        pos += 2;
      }
    // Only an RSA signature whose length equals the key's byte length is decrypted; in every other
    // case error keeps its illegal_parameter value.
    if (rsa && 
	length == cert.keyByteLength)
      {
        // Decrypting with the peer certificate's key in mode 1 recovers the signed digest, which
        // must be exactly size bytes to be compared.
        decrypted = Util.rsaCrypt(false, 1, cert.BigIntegerKey(), data, pos, 
                                  length);
        if (decrypted != null && decrypted.length == size)
          {
            error = 0;
	    k = 0;
	    j = 0;
	    decryptedLength = size;
            boolean matches;
	    // Compares byte by byte and stops at the first mismatch, which turns the error into
	    // handshake_failure.
	    while (true) {
	        decryptedLength--;
		if (decryptedLength < 0) {
		    matches = true;
		    break;
		}
		if (decrypted[k++] != fingerPrint[j++]) {
		   matches = false;
		   break;
		}
	    }
	    if (! matches)
	      error = 40;		// handshake_failure
          }
      }
    if (error == 0)
      {
        // After a verified signature, keys are derived and ChangeCipherSpec is awaited. The
        // message joins the transcript only now, after the digest above was computed over the
        // earlier messages.
        expectedFlags = FLAG_CCS;
        deriveKeys();
        appendHandshake(data, start, len);
        return 0;
      }
    else
      {
        this.exception = new SSLException(SSLException.CONNECTIONESTABLISHMENT, SSLException.COULDNOTVALIDATESIGNATURE);
        sendAlert((byte) 2, (byte) error);
        return -1;
      }
  }      

  private int handleCertificate(byte[] data, int start, int len)
  /*
    Process Certificate message
  */
  {
    int error;

    // read the certificate
    error = parseCertificates(data, start, len);
    // Only -1 from parseCertificates counts as failure.
    if (error == -1)
      return -1;

    // for non-RSA key exchange both certificates must have the same key type
    if ((cipherFlags[session.cipherSuite & 0xff] & 0xf00) != 256
        && (certs[0].keyAlg == 1 ^
	    session.peerCerts[0].keyAlg == 1))
      {
        // With a non-RSA key exchange, the server's and client's certificates must agree on
        // whether the key is RSA; the XOR is true when exactly one of them is.
        this.exception = new SSLException(SSLException.CONNECTIONESTABLISHMENT, SSLException.CIPHERSUITEANDCERTIFICATEPUBLICKEYALGINCOMPATIBLE);
        sendAlert((byte) 2, (byte) 40);
        return -1;
      }
    // Client certificates accepted; since peerCerts is now set, the next handler will also demand
    // CertificateVerify.
    expectedFlags = FLAG_KEY_EXCHANGE;
    appendHandshake(data, start, len);
    return 0;
  }     

  private int handleClientKeyExchange(byte[] data, int start, int len)
  /*
    Process ClientKeyExchange message
  */
  {
    byte[] masterSecret;
    byte[] premaster = null;

    // Only RSA key exchange is decoded; for any other exchange premaster stays null and the method
    // ends with an illegal_parameter alert.
    if ((cipherFlags[session.cipherSuite & 0xff] & 0xf00) == 256)
      {
        // The temporary key from cachedKeys is used when one was sent in ServerKeyExchange;
        // otherwise the key that selectKey supplied is used.
        BigInteger[] keys = (bigNums != null ? bigNums : bigVals);
        // Byte length rounds up the bit length of keys[0]: 1024 bits gives (1024+7)/8 = 128, so
        // the body after the 4-byte header must be exactly 128 bytes.
        int keyBytes = (keys[0].bitLength() + 7) / 8;
        if ((len - 4) == keyBytes)
          {
            // Decrypts the premaster with the server key in mode 2.
            premaster = Util.rsaCrypt(false, 2, keys, data, start + 4, 
                                      keyBytes);
            // On a failed decryption or a wrong length, exception and abortHandshake are set, but
            // random bytes stand in for the premaster. A master secret is still derived, and the
            // method returns 0 just as it does for a good message.
            if (premaster == null)
              {
                exception = new SSLException(SSLException.MESSAGEFORMAT, SSLException.SIGNATUREFORMATINCORRECT, data, start, len);
                abortHandshake = true;
                premaster = randomPremaster();
              }
            else if (premaster.length != 48)
              {
                exception = new SSLException(SSLException.MESSAGEFORMAT, SSLException.LENGTHTOOSHORT, premaster, 0, 
                                         premaster.length);
                abortHandshake = true;
                premaster = randomPremaster();
              }
            else if (premaster[0] != 3 || premaster[1] != 0)
              {
                // The first two bytes must be version 3.0; a mismatch is flagged, but the
                // decrypted premaster is kept.
                exception = new SSLException(SSLException.MESSAGEFORMAT, SSLException.UNSUPPORTEDVERSION, premaster, 0, 2);
                abortHandshake = true;
              }
          }
        else
          exception = new SSLException(SSLException.CONNECTIONESTABLISHMENT, SSLException.SIGNATURELENGTHINCORRECT, data, start, len);
      }
    // The temporary key reference is cleared so that a later ClientHello on this connection
    // decides again whether to send ServerKeyExchange.
    bigNums = null;
    if (premaster != null)
      {
        masterSecret = new byte[48];
        // derive turns the 48-byte premaster into the 48-byte master secret kept on the session.
        derive(premaster, masterSecret, 0);
        session.masterSecret = masterSecret;
        // A client that sent certificates must still pass CertificateVerify (state 0x20) before
        // keys are derived; otherwise keys are derived now and ChangeCipherSpec is awaited.
        if (session.peerCerts != null)
          expectedFlags = 0x20;		// awaiting CertificateVerify
        else
          {
            expectedFlags = FLAG_CCS;
            deriveKeys();
          }
        appendHandshake(data, start, len);
        return 0;
      }
    sendAlert((byte) 2, (byte) 47);
    return -1;
  }     

  private int handleClientHello(byte[] data, int start, int len, 
                                 int recordVersion)
  /*
    Process ClientHello message
  */
  {
    short[] clientCipherSuites = null;
    byte[] compressions = null;
    byte[] sessionId = null;

    // recordVersion 3 means a standard SSL 3.0 ClientHello found at start. Anything else is parsed
    // as a version-2 compatible hello, read from index 1 of data rather than from start.
    if (recordVersion == 3)
      {
        int cipherLength, sessionLength, compressionCount;
        int remaining = len - 4;
        int offset = start + 4;
        // 35 bytes is the least a hello can hold: 2 for the version, 32 for the random and 1 for
        // the session id length.
        if (remaining >= 35)
          {
            if (data[offset] != 3 || data[offset+1] != 0)
              {
                exception = new SSLException(SSLException.MESSAGEFORMAT, SSLException.UNSUPPORTEDVERSION, data, start, len, 
                                          offset-start);
                sendAlert((byte) 2, (byte) 40);
                return -1;
              }
            offset += 2;
            setPeerRandom(data, offset, 32);
            offset += 32;
            remaining -= (2+32);
            // data holds signed bytes, so a length of 128 or more reads as negative and is refused
            // by the check below.
            sessionLength = data[offset++];
            remaining--;
            if (sessionLength < 0 || sessionLength > 32 ||
                remaining < sessionLength)
              {
                exception = new SSLException(SSLException.MESSAGEFORMAT, SSLException.LENGTHTOOSHORT, data, start, len, 
                                          offset-start);
                sendAlert((byte) 2, (byte) 47);
                return -1;
              }
            if (sessionLength > 0)
              {
                sessionId = new byte[sessionLength];
                System.arraycopy(data, offset, sessionId, 0, sessionLength);
                offset += sessionLength;
                remaining -= sessionLength;
              }
            if (remaining < 2)
              {
                exception = new SSLException(SSLException.CONNECTIONESTABLISHMENT, SSLException.NOCIPHERSUITESPECIFIED);
                sendAlert((byte) 2, (byte) 47);
                return -1;
              }
            cipherLength = (int) Util.msbf(data, offset, 2);
            offset += 2;
            remaining -= 2;
            // The suite list must be a non-empty, even number of bytes that fits in what remains;
            // e.g. 6 bytes yields three 2-byte suites.
            if (cipherLength % 2 != 0 || cipherLength < 2 ||
                cipherLength > 65535 || remaining < cipherLength)
              {
                exception = new SSLException(SSLException.MESSAGEFORMAT, SSLException.LENGTHTOOSHORT, data, start, len, 
                                          offset-start);
                sendAlert((byte) 2, (byte) 47);
                return -1;
              }
            clientCipherSuites = new short[cipherLength/2];
            for (int i=0; i<cipherLength/2; i++)
              {
                clientCipherSuites[i] = (short) Util.msbf(data, offset, 2);
                offset += 2;
              }
            remaining -= cipherLength;
            // The compression list is optional. A missing list, a count read as negative (over
            // 127), or a list starting with null compression leaves compressions null, so
            // compression stays 0 later.
            if (remaining >= 1)
              {
                compressionCount = data[offset++];
                remaining--;
                // a list starting with null compression (0) is ignored
                if (compressionCount >= 1 && compressionCount <= 255 && 
                    remaining >= compressionCount && data[offset] != 0)
                  {
                    compressions = new byte[compressionCount];
                    System.arraycopy(data, offset, compressions, 0, 
                                     compressionCount);
                  }
              }
          }
        else
          {
            exception = new SSLException(SSLException.MESSAGEFORMAT, SSLException.LENGTHTOOSHORT, data, start, len);
            sendAlert((byte) 2, (byte) 47);
            return -1;
          }
      }
    else				// it's a V2Hello
      {
        // In the version-2 hello, byte 0 is the message type and bytes 1-2 the version; three
        // 2-byte lengths follow for cipher specs, session id and challenge.
        int offset = 1, remaining;
        if (data[offset] != 3 || data[offset+1] != 0)
          {
            exception = new SSLException(SSLException.MESSAGEFORMAT, SSLException.UNSUPPORTEDVERSION, data, 0, len, offset);
            sendAlert((byte) 2, (byte) 40);
            return -1;
          }
        offset += 2;
        int cipherLength = 0;
        int sessionLength = 0;
        int challengeLength = 0;
        // len counts from byte 0, so subtracting 3 leaves what follows the version, of which the
        // three lengths need 6.
        remaining = len - 3;
        if (remaining < 6)
          {
            exception = new SSLException(SSLException.MESSAGEFORMAT, SSLException.LENGTHTOOSHORT, data, start, len);
            sendAlert((byte) 2, (byte) 47);
            return -1;
          }
        cipherLength = (int) Util.msbf(data, offset, 2);
        sessionLength = (int) Util.msbf(data, offset+2, 2);
        challengeLength = (int) Util.msbf(data, offset+4, 2);
        offset += 6;
        remaining -= 6;
        // The three lists must fill the rest exactly; e.g. cipherLength 9, sessionLength 0 and
        // challengeLength 16 need 25 bytes after the lengths.
        if (remaining != cipherLength + sessionLength + challengeLength)
          {
            if (remaining < cipherLength + sessionLength + challengeLength)
              exception = new SSLException(SSLException.MESSAGEFORMAT, SSLException.LENGTHTOOSHORT, data, start, len);
            else
              exception = new SSLException(SSLException.MESSAGEFORMAT, SSLException.LENGTHTOOLONG, data, start, len);
            sendAlert((byte) 2, (byte) 47);
            return -1;
          }
        // Version-2 cipher specs take 3 bytes each; the session id is absent or 16 bytes, and the
        // challenge is at least 16 bytes.
        if (cipherLength == 0 || cipherLength % 3 != 0 || 
            (sessionLength != 0 && sessionLength != 16) || challengeLength < 16)
          {
            exception = new SSLException(SSLException.MESSAGEFORMAT, SSLException.INCOMPATIBLELENGTHS, data, start, len);
            sendAlert((byte) 2, (byte) 47);
            return -1;
          }
        // only cipher specs with a zero first byte are SSL 3.0 cipher suites
        int i, j = 0;
        // Two passes: the first counts the usable specs to size the array and the second fills it;
        // e.g. specs 00 00 0A and 07 00 C0 yield the single suite 0x000A.
        for (i=0; i<cipherLength; i+=3)
          if ((Util.msbf(data, offset+i, 3) & 0x00ff0000) == 0)
            j++;
        if (j != 0)
          {
            clientCipherSuites = new short[j];
            j = 0;
            for (i=0; i<cipherLength; i+=3)
              {
                int cipherSuite = (int) Util.msbf(data, offset+i, 3);
                if ((cipherSuite & 0x00ff0000) == 0)
                  clientCipherSuites[j++] = (short)(cipherSuite & 0x0000ffff);
              }
          }
        else
          {
            exception = new SSLException(SSLException.CONNECTIONESTABLISHMENT, SSLException.UNSUPPORTEDCIPHERSUITE, data, start, len, offset);
            sendAlert((byte) 2, (byte) 47);
            return -1;
          }
        offset += cipherLength;
        remaining -= cipherLength;
        if (sessionLength != 0)
          {
            sessionId = new byte[sessionLength];
            System.arraycopy(data, offset, sessionId, 0, sessionLength);
            offset += sessionLength;
            remaining -= sessionLength;
          }
        // The challenge becomes the client random; setPeerRandom receives all challengeLength
        // bytes.
        setPeerRandom(data, offset, challengeLength);
      }
    if (clientCipherSuites == null)
      {
        sendAlert((byte) 2, (byte) 47);
        return -1;
      }

    // Must come before sendServerHello, which appends its own message after this one in the
    // transcript.
    appendHandshake(data, start, len);	// both versions same here

    try
      {
        // Find the best options we can agree on
        SSLSession resumeSession = null;
        byte compression = 0;
        short cipherSuite = 0;
        int cipherInfo = 0;
        byte[] X500Names = null;

        if (sessionId != null)
          {
            SSLSession s;
            // findServer receives the id, the context id and the client's offers; a non-null
            // result is resumed with its stored compression and suite.
            s = SSLSession.findServer(sessionId, context.id, 
                                  compressions, clientCipherSuites);
            if (s != null)
              {
                // A different session still held by this connection is released with true before
                // the found one replaces it.
                if (session != null && session != s)
                  {
                    SSLSession.release(session, this, true);
                  }
                session = s;
                resumeSession = s;
                compression = session.compression;
                cipherSuite = session.cipherSuite;
              }
          }
        // a session that is not resumed gives way to a new one
        if (resumeSession == null && session != null)
          {
            SSLSession.release(session, this, false);
            session = null;
          }

        if (session == null)
          {
            if (compressions != null)
              {
                int mine, theirs;
                // The first client compression that the context also enables wins. When the
                // context lists no codes, the loop never runs and compression stays 0; only an
                // enabled list with no match throws.
                for (mine = 0; 
                     context.enabledCompressionCodes != null && mine < compressions.length; 
                     mine++)
                  {
                    for (theirs = 0; 
                         theirs < context.enabledCompressionCodes.length; 
                         theirs++)
                      if (compressions[mine] == context.enabledCompressionCodes[theirs])
                        break;
                    if (theirs != context.enabledCompressionCodes.length)
                      {
                        compression = compressions[mine];
                        break;
                      }
                  }
                if (mine == compressions.length)
                  throw new SSLException(SSLException.CONNECTIONESTABLISHMENT, SSLException.UNSUPPORTEDCOMPRESSIONMETHOD, data, start, len);
              }

            // 0xffff marks that no suite has been chosen. The first client suite the context
            // enables is taken, so the client's order decides: offers 0x0005, 0x0004 with only
            // 0x0004 enabled give 0x0004.
            cipherSuite = (short) 0xffff;
            if (clientCipherSuites != null && 
                context.enabledCipherCodes != null)
              {
                for (int mine=0; mine<clientCipherSuites.length; mine++)
                  {
                    int theirs;
                    for (theirs=0; theirs<context.enabledCipherCodes.length; 
                         theirs++)
                      if (clientCipherSuites[mine] == context.enabledCipherCodes[theirs])
                        break;
                    if (theirs != context.enabledCipherCodes.length)
                      {
                        cipherSuite = clientCipherSuites[mine];
                        break;
                      }
                  }
              }
            if (cipherSuite == (short) 0xffff)
              throw new SSLException(SSLException.CONNECTIONESTABLISHMENT, SSLException.UNSUPPORTEDCIPHERSUITE, data, start, len);

            // cipherFlags is indexed by the suite's low byte; when any bit above the low 16 is
            // set, selectKey supplies a certificate chain and key.
            cipherInfo = SSLConnection.cipherFlags[cipherSuite & 0xff];
            if ((cipherInfo & ~0xffff) != 0)
              {
                // Fetch certificate and key to be used
                Object fc;
                fc = context.selectKey(cipherInfo, null, 0, 0, attachment);
  
                // A Boolean result means nothing fits; otherwise element 0 of the array is the
                // certificate chain and element 1 the key numbers.
                if (fc instanceof Boolean)
                  throw new SSLException(SSLException.CONNECTIONESTABLISHMENT, SSLException.COULDNOTSATISFYREQUESTEDCIPHERSUITE);
                certs = (SSLCert[]) ((Object[]) fc)[0];
                bigVals = (BigInteger[]) ((Object[]) fc)[1];
              }

            session = new SSLSession(context.id, compression, 
                                     cipherSuite, context.timeouts[1]);
	    // Client authentication is requested only when the server presents certificates, and it
	    // needs a CA name list from the context.
	    if (certs != null)
              {
                if (context.clientAuthentication)
                  {
                    X500Names = context.buildCertificateList(cipherInfo);
                    if (X500Names == null)
                      throw new SSLException(SSLException.CONNECTIONESTABLISHMENT, SSLException.CLIENTAUTHENTICATIONINVALIDWITHANONYMOUSSERVER);
                  }
              }
          }

        if (sendServerHello(compression, cipherSuite) == -1)
          return -1;
        // A resumed session skips certificates and key exchange: keys come from the stored master
        // secret, and the server sends Finished before awaiting the client's ChangeCipherSpec.
        if (resumeSession != null)
          {
            deriveKeys();
            expectedFlags = FLAG_CCS;
            return sendFinished(true);
          }
        if (certs != null && sendCertificates() == -1)
          return -1;
        // RSA key exchange needs a temporary key if the certificate key
        // is not RSA or is too long for an export cipher
        if ((cipherInfo & 0xf00) == 256 && 
            (certs[0].keyAlg != 1 ||
             ((cipherInfo & 0xf000) != 0 &&
              certs[0].keyByteLength > 64)))
          bigNums = cachedKeys(((cipherInfo & 0xf000) != 0));

        // bigNums is non-null only when cachedKeys was just called, since handleClientKeyExchange
        // clears it; e.g. an export RSA suite with a certificate key over 64 bytes gets cache64.
        if (bigNums != null && sendServerKeyExchange() == -1)
          return -1;

        // With client authentication, either Certificate or ClientKeyExchange is accepted next.
        expectedFlags = FLAG_KEY_EXCHANGE;		// awaiting ClientKeyExchange
        if (X500Names != null)
          {
            if (sendCertificateRequest(X500Names) == -1)
              return -1;
            expectedFlags |= FLAG_CERTIFICATE;		// or Certificate
          }
        return sendServerHelloDone();

      }
    catch (SSLException e)
      {
        // Both catch blocks end in a fatal handshake_failure and -1: negotiation errors keep their
        // own SSLException, and any other exception is wrapped.
        this.exception = e;
      }
    catch (Exception e)
      {
        this.exception =  new SSLException(SSLException.INTERNALPROCESSINGERROR, SSLException.EXCEPTIONOCCURRED, e);
      }
    sendAlert((byte) 2, (byte) 40);
    return -1;
  }     

  private int sendServerKeyExchange()
  /*
    Send ServerKeyExchange message.
  */
  {
    int cipher = cipherFlags[session.cipherSuite & 0xff];
    SSLCert cert = null;
    int certLength = 0;
    int i;

    if (certs != null && certs[0] != null)
      {
        cert = certs[0];
        // Space for the signature: 40 bytes for key algorithm 12, otherwise the certificate key's
        // byte length; zero when there is no certificate.
        certLength = (cert.keyAlg == 12 ? 40 : cert.keyByteLength);
      }

    // the second key component is skipped for RSA key exchange
    int length = 2 + certLength;
    // Each number takes a 2-byte length plus bitLength/8+1 bytes, which matches toByteArray with
    // its sign byte (1024 bits gives 3+128 = 131). Element 1 is left out for RSA key exchange.
    for (i=0; i<3; i++)
      if (i != 1 || (cipher & 0xf00) != 256)
        length += 3 + bigNums[i].bitLength()/8;
    // With null data, appendHandshake reserves length+4 bytes in the handshake buffer, and the
    // returned start indexes that buffer.
    int start = appendHandshake(null, 0, length+4);

    int pos = start + 4;
    byte[] outBuf = handshake;
    for (i=0; i<3; i++)
      {
        if (i == 1 && (cipher & 0xf00) == 256)
          continue;
        byte[] ba = bigNums[i].toByteArray();
        int wlen = ba.length;
        int p = pos;
        int k = 2;
        // Writes the 2-byte big-endian length before the number's bytes.
        while (k-- > 0)
          outBuf[p++] = (byte) (wlen >>> (8*k));
        pos += 2;
        System.arraycopy(ba, 0, outBuf, pos, wlen);
        pos += wlen;
      }
    // The signature field's length comes after the last number.
    int p = pos; 
    int k = 2; 
    while (k-- > 0) 
      outBuf[p++] = (byte) (certLength >>> (8*k)); 
    pos += 2; 

    if (certs != null)
      {
        // computeMac digests the parameters (length minus the signature field) into pos. For an
        // RSA certificate the 36-byte digest is then encrypted with the server key and overwrites
        // certLength bytes in place.
        computeMac(outBuf, start + 4,
                         length - (2 + certLength), outBuf, pos,
                         cert.keyAlg == 1 ? 1 : 0);
        if (cert.keyAlg == 1)
          System.arraycopy(Util.rsaCrypt(true, 1, bigVals, outBuf, pos, 36),
                           0, outBuf, pos, certLength);
      }

    // Send the message (ServerKeyExchange)
    return sendHandshake((byte) 12, outBuf, 
                         start, length, false);
  }

  private int sendHelloRequest()
  /*
    Send HelloRequest message.
  */
  {
    // HelloRequest has no body, so only a zeroed 4-byte header with length 0 is passed.
    return sendHandshake((byte) 0, new byte[4], 0, 0, true);
  }

  private int sendServerHello(byte compression, short cipherSuite)
  /*
    Send ServerHello
  */
  {
    int msgLength;
    byte sessionLength = (session.sessionId != null ? 
                         (byte) session.sessionId.length : (byte) 0);

    // Must run before randoms[1] is copied into the message.
    initRandom();

    // Generate ServerHello
    msgLength  = 2 + 32 + 1 + sessionLength + 2 + 1;

    int start = appendHandshake(null, 0, msgLength+4);

    int pos = start + 4;
    byte[] outBuf = handshake;
    outBuf[pos] = 3;
    outBuf[pos+1] = 0;
    System.arraycopy(randoms[1], 0, outBuf, pos+2, 32);
    pos += 34;
    outBuf[pos++] = sessionLength;
    if (sessionLength != 0)
      {
        System.arraycopy(session.sessionId, 0, outBuf, pos, sessionLength);
        pos += sessionLength;
      }
    outBuf[pos] = (byte) (cipherSuite >>> 8);
    outBuf[pos+1] = (byte) cipherSuite;
    pos += 2;
    outBuf[pos] = compression;

    // Send the message (ServerHello)
    return sendHandshake((byte) 2, outBuf, start, msgLength, false);
  }


  private int sendServerHelloDone()
  /*
    Send ServerHelloDone message
  */
  {
    int start = appendHandshake(null, 0, 4);

    // Send the message (ServerHelloDone)
    return sendHandshake((byte) 14, handshake, 
                         start, 0, true);
  }


  private int sendCertificateRequest(byte[] asn1)
  /*
    Send CertificateRequest message
  */
  {
    int start, length;
    int skip = 1;		// leading byte of asn1 is not sent

    // asn1 bytes 3-4 hold a length. The sent part runs from byte 1 to the end of that length, so a
    // value of 100 sends 100+5-1 = 104 bytes.
    length = (int) Util.msbf(asn1, 3, 2) + 5 - skip;

    start = appendHandshake(null, 0, 4+length);

    System.arraycopy(asn1, skip, handshake, start+4, length);
    // certificate type: rsa_sign (1) or dss_sign (2)
    if (skip != 0)
      handshake[start + 5] = (byte) 
		  (certs[0].keyAlg == 1 ? 1 : 2);

    // Send the message (CertificateRequest)
    return sendHandshake((byte) 13, handshake, 
                         start, length, false);
  }


  final boolean checkCertificates(SSLCert[] certs)
  /*
    Always returns false
  */
  {
    return false;
  }

  SSLServer(SSLGenSock s, 
            boolean doLinger, SSLContext c, 
            boolean blocking, Object peer)
    throws IOException
  /*
    The constructor.
  */
  {
    install(s, doLinger, 1, c, blocking, peer);
  }

}
