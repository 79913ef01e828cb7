/*
 * Holds the state of one SSL connection and performs the record-level work shared by both ends,
 * leaving message-specific handshake processing, certificate chain checks, warning handling and
 * close messages to subclasses. The synchronized install wires two record layers to the socket,
 * starts a handshake through install(boolean) and waits on this object's monitor until
 * parseFinished marks the connection connected or terminate closes it. Incoming records reach
 * onRecord, which reassembles messages and dispatches ChangeCipherSpec, alert and handshake
 * messages. derive and deriveKeys turn the master secret and both randoms into MAC secrets, keys
 * and IVs, which activateCipher loads into the record layers. For non-blocking connections a
 * daemon thread running run renegotiates when the deadline passes; close, fail, terminate and
 * finalize tear the connection down.
 */
package com.ibm.sslight;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigInteger;

/**
 * Contains all the common SSL connection state.
 */
abstract class SSLConnection implements Runnable
{
  static final String SOURCE_FILE =
    new String("src/com/ibm/sslight/src/SSLConnection.java, Java_SSL.SSLight, jsk4c, jsk4c000615");

  static final String VERSION = new String("1.21");

  static final String BUILD_DATE = new String("00/07/10 07:13:14");

  /**
   * Record content types that onRecord tests; HANDSHAKE_CERTIFICATE is the handshake message type
   * that sendCertificates writes.
   */
  static final byte REC_CHANGECIPHER    = 20;
  static final byte REC_ALERT           = 21;
  static final byte REC_HANDSHAKE       = 22;
  static final byte HANDSHAKE_CERTIFICATE = 11;

  /**
   * Every handshake message starts with one type byte and a three-byte big-endian body length, as
   * sendHandshake writes and onRecord reads them.
   */
  static final int HANDSHAKE_HEADER_LEN = 4; // type, len

  /**
   * Extra slack added whenever appendHandshake grows the transcript, so a run of small appends
   * does not reallocate each time.
   */
  static final int HANDSHAKE_FRAGMENT_LEN = 4096;

  /**
   * The static block fills these with the pad1 (54) and pad2 (92) bytes that computeVerify uses:
   * the MD5 pass takes all 48 bytes and the SHA pass only the first 40.
   */
  static final byte[] IPAD = new byte[48];
  static final byte[] OPAD = new byte[48];

  /**
   * Indexed by role: role 0 sends "CLNT" and role 1 sends "SRVR". sendFinished therefore uses
   * senderLabels[role], and parseFinished uses the peer's label senderLabels[role ^ 1].
   */
  static final byte[][] senderLabels = { { 67, 76, 78, 84 } // "CLNT"
                                        ,{ 83, 82, 86, 82 } // "SRVR"
                                       };

  /**
   * deriveKeys reads the entry at the low byte of session.cipherSuite. A suite whose low byte lies
   * past the end of this table throws ArrayIndexOutOfBoundsException there.
   */
  static final int[] cipherFlags = { // per cipher spec: bits 12-15 export (1); bits 4-7 cipher type;
                                     // bits 0-3 MAC (1: 16 byte secret, else 20)
    4096,
    -2105474815, -2105474814, -2105470703, -2105474799, -2105474798, -2105470687,
    -2105474750, -2105470670, -2105474766, -2105474734,
    266802, 262706, 262738, 201266, 197170, 197202,
    135986, 131890, 131922, 70450, 66354, 66386,
    4881, 785, 4914, 818, 850,
  };

  /*
   * Connection states.
   */
  static final int STATE_NEW = 0;
  /**
   * STATE_NEW lasts until parseFinished sets STATE_CONNECTED. close sets STATE_CLOSING, and only
   * terminate sets STATE_CLOSED.
   */
  static final int STATE_CONNECTED = 1;
  static final int STATE_CLOSING = 2;
  static final int STATE_CLOSED = 3;

  /*
   * Expected handshake flags.
   */
  static final int FLAG_CCS = 0x00000001;
  /**
   * Bits of expectedFlags. onRecord accepts a ChangeCipherSpec only while FLAG_CCS is set, and
   * afterwards leaves just FLAG_FINISHED expected.
   */
  static final int FLAG_HELLO = 0x00000002;
  static final int FLAG_CERTIFICATE = 0x00000004;
  static final int FLAG_KEY_EXCHANGE = 0x00000008;
  static final int FLAG_FINISHED = 0x00000010;

  /*
   * Elements required to process a connection.
   */
  long deadline; // when the connection expires
  /**
   * Created in install only for non-blocking connections with a nonzero lifetime (timeouts[0]).
   * While it exists, resume only wakes it instead of restarting the handshake itself.
   */
  private Thread thread; // used to handle timeouts for asyncronous connections
  SSLGenSock sock; // the socket on which the connection was established
  SSLContext context;
  SSLSession session;
  SSLCert[] certs;
  boolean secure;

  SSLRecordLayer in;
  SSLRecordLayer out;
  BigInteger[] bigNums;
  BigInteger[] bigVals;
  /**
   * One of the STATE_* values. install, run and close wait on it, and it is changed under this
   * object's monitor by onRecord, parseFinished and terminate.
   */
  int state;
  /**
   * Stays 0 while healthy. sendAlert sets it to the code of any fatal alert it sends, an I/O
   * failure or a completed close sets it to -1, and terminate fills it only if it is still 0, so
   * the first error is kept.
   */
  int errorCode;
  /**
   * The error that install throws when the handshake does not reach STATE_CONNECTED; install
   * clears it once the connection is up.
   */
  SSLException exception;

  /**
   * 0 for the client and 1 for the server, matching senderLabels and isServer; activateCipher and
   * the random arrays also depend on it.
   */
  private int role; // SERVER/CLIENT
  /**
   * When true, close waits for the peer's close_notify, and terminate passes true to
   * restoreOrClose as long as no error was recorded.
   */
  private boolean linger;
  boolean blocking; // 1 we use SSL over blocking stream; 0 non-blocking
  boolean abortHandshake = false;
  int expectedFlags;
  /**
   * Running transcript of handshake bytes. Only the first handshakeLen bytes are meaningful; bytes
   * past that are scratch space that computeVerify and appendHandshake reuse.
   */
  byte[] handshake; // used for hashing
  private int handshakeLen;
  /**
   * Tells parseFinished whether it still has to answer the peer's Finished with its own.
   */
  private boolean sentFinished;
  /**
   * When set, any alert from the peer is reported as the server rejecting step-up.
   */
  boolean ignoreAlerts;

  Object attachment;
  boolean inUse; // set while the session counts this connection as a user

  // Data specific to this connection is:
  final byte[][] randoms = new byte[2][]; // client, server randoms
  /**
   * For these arrays, index 0 holds client material and index 1 server material. deriveKeys fills
   * them and activateCipher picks the side.
   */
  private final byte[][] macSecrets = new byte[2][]; // client, server
  private final byte[][] key = new byte[2][]; // client, server
  private final byte[][] iv = new byte[2][]; // client, server
  /**
   * Either the caller's record buffer, when a whole message is present in it, or a private copy
   * being filled across records. It is null between messages.
   */
  private byte[] fragment; // used for multi-record messages
  /**
   * expectedLen is the full message length including any header; filled is the number of bytes
   * copied into fragment so far.
   */
  private int expectedLen;
  private int filled;
  /**
   * Two-byte scratch buffer reused for every alert and for the single ChangeCipherSpec byte in
   * sendFinished.
   */
  private byte[] alertBuf = new byte[2];
  /**
   * Non-null only between the two passes of parseCertificates; it is handed to session.peerCerts
   * on success and cleared on failure.
   */
  private SSLCert[] peerCerts; // used to store un-verified certs

  /*
   * Known certificate signature.
   */
  static final byte[] knownSigA = { 97, 112,-20, 47, 63,-98,-3, 43,
                                   -26,104, 84, 33,-80,103,121,  8,
                                    12, 32,-106, 49,-118, 13,122,-66,
                                   -74, 38,-33,121, 44, 34,105, 73,
                                    54,-29,-105,119, 98, 97,-94, 50,
                                   -41,122, 84, 33, 54,-70,  2,-55,
                                    52,-25, 37,-38, 68, 53,-80,-46,
                                    92,-128, 93,-77,-108,-8,-7,-84,
                                   -18,-92, 96,117, 42, 31,-107, 73,
                                    35,-79, 74,124,-12,-77, 71,114,
                                    33, 91,126,-105,-85, 84,-84, 98,
                                   -25, 93,-20,-82,-101,-46,-55,-78,
                                    36,-5,-126,-83,-23,103, 21, 75,
                                   -70,-86,-90,-16,-105,-96,-10,-80,
                                   -105, 87,  0,-56, 12, 60,  9,-96,
                                   -126, 4,-70, 65,-38,-9,-103,-92
                                 };

  /*
   * Known certificate signature.
   */
  static final byte[] knownSigB = {  7,-6, 76,105, 92,-5, -107,-52,
                                     70,-18,-123,-125, 77,33, 48,-114,
                                     -54,-39,-88,111, 73, 26,-26,-38,
                                     81,-29,96,112, 108,-124, 97, 17,
                                     -95, 26,-56, 72,  62, 89, 67,125,
                                     79,-107, 61,-95,-117,-73, 11, 98,
                                     -104, 122,117,-118,-35,-120, 78,78,
                                     -98, 64,-37,-88,-52,50,116,-71,
                                     111, 13,-58,-29,-77, 68, 11,-39,
                                     -118,111,-102,41,-101,-103, 24,40,
                                     59,-47,-29, 64,40,-102,90,60,
                                     -43,-75,-25,32,27,-117,-54,-92,
                                     -85,-115,-23,81,-39,-30,76,44,
                                     89,-87,-38,-71,-78,117,27,-10,
                                     66,-14,-17,-57,-14, 24,-7,-119,
                                     -68,-93,-1,-118,35,46,112,71
                                 };

  /*
   * Known certificate signature.
   */
  static final byte[] knownSigC = {   -69,  76, 18, 43, -49,  44,  38,   0,
                                       79,  20, 19, -35, -90,  -5,  -4,  10,
                                       17, -124, -116, -13,  40,  28,  103, -110,
                                       47,  124, -74, -59, -6,  -33, -16, -24,
                                       -107, -68, 29, -113,  108,  44, -88,  81,
                                       -52, 115, -40, -92, -64,  83, -16,  78,
                                       -42,  38, -64, 118,  1,  87, -127, -110,
                                       94,  33, -15, -47, -79, -1, -25, -48,
                                       33,  88, -51,  105,  23, -29,  68,  28,
                                       -100, 25, 68,  57, -119,  92, -36, -100,
                                       0,  15, 86, -115,  2, -103, -19, -94,
                                       -112, 69,  76,  -28, -69,  16, -92,  61,
                                       -16,  50,  3,  14, -15, -50, -8, -24,
                                       -55,  81, -116, -26,  98, -97, -26, -97,
                                       -64, 125, -73,  114, -100, -55,  54,  58,
                                       107, -97,  78, -88,  -1,  100,  13,  100
                                 };

  static
  {
    for (int i = 0; i < 48; i++)
    {
      IPAD[i] = 54;
      OPAD[i] = 92;
    }
  }

  // Start a new handshake on this connection.

  int resume()
  {
    // A zero deadline counts as already expired, so a waiting run loop renegotiates as soon as it
    // is woken. The caller must hold this object's monitor, because notifyAll requires it.
    deadline = 0; // let the timer thread start the handshake

    if (thread != null)
    {
      notifyAll();
      return 0;
    }

    // Without a timer thread, the handshake restarts on the caller's thread and install(true)'s
    // result is returned.
    state = STATE_NEW;
    return install(true);
  }

  // Set up a connection on the given socket and run the handshake.

  synchronized void install(SSLGenSock sock, boolean doLinger, int role, SSLContext context, boolean blocking, Object attachment) throws IOException, SSLException
  {
    // Runs holding this object's monitor. Each wait below releases it, so the record-processing
    // path (onRecord, parseFinished, terminate) can advance the handshake and call notifyAll.
    this.sock = sock;
    linger = doLinger;
    this.role = role;
    this.context = context;
    this.blocking = blocking;
    this.attachment = attachment;

    abortHandshake = false;

    // install(false) asks the subclass to begin a fresh handshake; -1 from it means the handshake
    // could not start.
    if (((out = new SSLRecordLayer(this, sock.getRawOutputStream(), null, blocking)) == null) ||
        ((in = new SSLRecordLayer(this, null, sock.getRawInputStream(), blocking)) == null) ||
        (install(false) == -1))
    {
      throw new IOException();
    }

    // timeouts[2] bounds the handshake, and 0 means wait without limit; timeouts[0] is used below
    // as the connection lifetime before renegotiation.
    int timeout = context.timeouts[2]; // handshake timeout

    try // wait for the handshake to complete
    {
      if (!blocking)
      {
        if (timeout == 0)
        {
          wait(); // just block until complete
        }
        else
        {
          wait(timeout); // block waiting to see if session establishes quickly

          // wait returns on either a notify or the timeout, so the state must be checked. For
          // example, with timeout 30000 and no Finished after 30 s, state is still NEW and a
          // timer-expired exception is recorded.
          if ((state != STATE_CONNECTED) && (exception == null))
          {
            exception = new SSLException(SSLException.TIMEREXPIRED, SSLException.CONNECTTIMER);
          }
        }
      }
      else
      {
        int r;
        // In blocking mode this thread drives the handshake itself. It keeps reading while
        // readRecord returns 0 and state is still NEW; a result of -3 is reported as the handshake
        // timer expiring.
        while (((r = in.readRecord(timeout)) == 0) && (state == STATE_NEW)) {} // block
        if (r == -3) exception = new SSLException(SSLException.TIMEREXPIRED, SSLException.CONNECTTIMER);
      }
    }
    catch (InterruptedException ie)
    {
    }

    if (state != STATE_CONNECTED)
    {
      // A connection still NEW here has stalled or timed out, so it is closed and reported with
      // code 40.
      if (state == STATE_NEW)
      {
        close();
        errorCode = 40;
      }

      // A negative errorCode means an I/O failure and gives a plain IOException; otherwise the
      // recorded SSLException, or a generic one, is thrown.
      if (errorCode < 0) throw new IOException();

      if (exception != null) throw exception; else
      {
        throw new SSLException();
      }
    }

    exception = null;
    // The connection lifetime counts from now. run renegotiates once this deadline passes, and
    // parseFinished resets it after each handshake.
    deadline = System.currentTimeMillis() + context.timeouts[0];

    // Only non-blocking connections with a lifetime get the timer thread. It is a daemon, so it
    // never keeps the JVM alive.
    if ((blocking == false) && (context.timeouts[0] != 0))
    {
      (thread = new Thread(this)).setDaemon(true);
      thread.start();
    }

    // The context receives the master secret only after a successful handshake.
    context.handleConnection(attachment, session.masterSecret); }

  public synchronized void run()
  {
    try
    {
      // Holds the monitor except inside wait. For example, with timeouts[0] = 600000 it sleeps
      // about ten minutes, then sets NEW and renegotiates through install(true). It then waits up
      // to timeouts[2], or indefinitely, for parseFinished to restore CONNECTED before the loop
      // runs again.
      while (state == STATE_CONNECTED)
      {
        long now;
        if (deadline > (now = System.currentTimeMillis()))
        {
          wait((int)(deadline - now));
        }
        else
        {
          state = STATE_NEW;

          if (install(true) == -1) break;

          if (context.timeouts[2] == 0)
          {
            wait(); // now block waiting for handshake completion
          }
          else
          {
            wait(context.timeouts[2]);
          }
        }
      }

      // Still NEW here means the renegotiation did not finish or install(true) failed, so the
      // connection is closed without waiting for the peer. Any exception simply ends the timer
      // thread.
      if (state == STATE_NEW)
      {
        linger = false;       
        close();
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Final teardown shared by close, fail, onRecord and onHandshakeRecord; afterwards the state is
   * CLOSED and the socket is released.
   */
  private void terminate(boolean sendClose, int error)
  {
    if (session != null)
    {
      // The subclass sends its close message only when a session exists.
      sendClose(sendClose);
    }

    out.close();

    if (errorCode == 0) errorCode = error;
    state = STATE_CLOSED;

    if (sock != null)
    {
      try
      {
        // true is passed only when lingering and no error was recorded; the socket reference is
        // dropped afterwards so teardown does not repeat.
        sock.restoreOrClose(linger && (errorCode == 0));
        sock = null;
      }
      catch (Exception ioe)
      {
      }
    }

    // Wakes install, run or close threads waiting on this monitor.
    if ((blocking == false) || (thread != null))
    {
      notifyAll(); // wake up any blocked threads
    }
  }

  // Finalize a dead connection.

  protected void finalize()
  {
    // A collected connection that was never closed is shut down without lingering, and any error
    // is ignored.
    if (state != STATE_CLOSED)
    {
      try
      {
        linger = false;       
        close();
      }
      catch (Exception e)
      {
      }
    }
  }

  // Append handshake byte data.

  final int appendHandshake(byte[] data, int offset, int len)
  {
    // Grows the array to hold the new bytes plus a 4096-byte slack. For example, from empty,
    // appending 100 bytes allocates 4196 and returns 0; a following 40-byte append fits without
    // copying and returns 100.
    int avail = (handshake == null) ? 0 : handshake.length;

    if ((avail - handshakeLen) < len) // need to grow handshake array
    {
      byte[] b = new byte[avail + len + HANDSHAKE_FRAGMENT_LEN];

      if (avail != 0)
      {
        System.arraycopy(handshake, 0, b, 0, handshakeLen);
      }

      handshake = b;
    }

    // A null data argument only reserves len bytes, which sendCertificates then fills in place.
    if (data != null)
    {
      System.arraycopy(data, offset, handshake, handshakeLen, len);
    }

    int end = handshakeLen;
    handshakeLen += len;
    // Returns the offset where the appended bytes start.
    return end;
  }

  final void resetHandshake()
  {
    // Clears the randoms and derived secrets for indexes 0 and 1, then discards the transcript, so
    // a new handshake starts with no carried-over material.
    for (int i = 0; ; randoms[i] = null, macSecrets[i] = null, key[i] = null, iv[i] = null, i++)
    {
      if (i >= 2) break;
    }

    handshake = null;
    handshakeLen = 0;
    sentFinished = false;
  }

  // Create random material.

  final void initRandom()
  {
    // Our random goes in randoms[role]. Its first four bytes are the Unix time in seconds,
    // big-endian, and the other 28 come from Util.random.
    byte[] r = randoms[role] = new byte[32];
    int time = (int)(System.currentTimeMillis() / 1000);

    for (int i = 4, ptr = 0; i-- > 0; r[ptr++] = (byte)(time >>> (i * 8)))
    {
    }

    Util.random(r, 4, 28);
  }

  final void setPeerRandom(byte[] x, int offset, int len)
  {
    // A peer value longer than 32 bytes keeps only its last 32. A shorter one is right-aligned in
    // a zeroed array; for example, 16 bytes land at indexes 16 to 31.
    if (len > 32)
    {
      offset += len - 32;
      len = 32;
    }

    System.arraycopy(x, offset, randoms[role ^ 1] = new byte[32], 32 - len, len);
  }

  // Derive key material.

  final void derive(byte[] masterKey, byte[] keys, int keyNumber)
  {
    // keys = MD5(masterKey + SHA("A" + masterKey + randoms)) +
    //        MD5(masterKey + SHA("BB" + masterKey + randoms)) +
    //        MD5(masterKey + SHA("CCC" + masterKey + randoms)) + ...
    // where randoms = randoms[keyNumber] + randoms[keyNumber ^ 1]

    int mk = masterKey.length;
    // Produces one 16-byte MD5 block per letter, so keys.length should be a multiple of 16;
    // deriveKeys rounds its buffer up to one. For a 64-byte keys array, k is 4 and the letters A
    // to DDDD are used.
    int k = keys.length / 16;
    // data is k spare bytes for the letter prefix, followed by masterKey and the two randoms.
    // md5Stub is masterKey followed by room for a 20-byte SHA-1 result.
    byte[] data = new byte[k + mk + 64];
    byte[] md5Stub = new byte[mk + 20];

    System.arraycopy(masterKey, 0, data, k, mk);
    System.arraycopy(randoms[keyNumber], 0, data, k + mk, 32);
    System.arraycopy(randoms[keyNumber ^ 1], 0, data, k + mk + 32, 32);
    System.arraycopy(masterKey, 0, md5Stub, 0, mk);

    for (int i = 0; i < k; i++)
    {
      for (int j = 0; j <= i; j++)
      {
        // Writes i + 1 copies of 'A' + i just before the master key. For example, i = 2 puts "CCC"
        // at k-3..k-1, and hashing starts at k-1-i.
        data[k - 1 - j] = (byte)(65 + i);
      }

      // The SHA-1 digest lands after the master key in md5Stub, and the MD5 of that becomes key
      // block i at i * 16.
      Util.sha1 (null, data, k - 1 - i, data.length - (k - 1 - i), md5Stub, mk);
      Util.md5(null, md5Stub, 0, md5Stub.length, keys, i * 16);
    }
  }

  final void computeVerify(byte[] sender, byte[] result, int destOffset, int part)
  {
    // inner = hash(handshakeMessages + sender + master_secret + pad1)
    // mac = hash(master_secret + pad2 + inner)
    // computed with MD5 (if part == 1) and with SHA

    int len = handshakeLen;
    // data is the master secret, then pad2, then the inner hash: 48 + 48 + 16 = 112 bytes for MD5
    // and 48 + 40 + 20 = 108 for SHA-1.
    byte[] data = new byte[48 + 68];

    System.arraycopy(session.masterSecret, 0, data, 0, 48);

    // The sender label, master secret and pad1 are appended to the transcript only for hashing;
    // handshakeLen is rewound afterwards.
    if (sender != null) // need to append provided data
    {
      appendHandshake(sender, 0, 4);
    }

    appendHandshake(session.masterSecret, 0, 48);

    if (part == 1) // need to do MD5 computation first
    {
      int l2 = handshakeLen;
      appendHandshake(IPAD, 0, 48);
      System.arraycopy(OPAD, 0, data, 48, 48);
      Util.md5(null, handshake, 0, handshakeLen, data, 96);
      Util.md5(null, data, 0, 112, result, destOffset);
      // Rewinding to l2 lets the SHA-1 pass reuse the same transcript, label and master secret
      // with a 40-byte pad1.
      handshakeLen = l2;
    }

    appendHandshake(IPAD, 0, 40);
    System.arraycopy(OPAD, 0, data, 48, 40);
    Util.sha1 (null, handshake, 0, handshakeLen, data, 88);
    Util.sha1 (null, data, 0, 108, result, destOffset + 16 * part);
    // Restoring len leaves the transcript unchanged; the temporary bytes past it are overwritten
    // by later appends. With part == 1 the result is 16 MD5 bytes followed by 20 SHA-1 bytes, 36
    // in total.
    handshakeLen = len;
  }

  /**
   * Hashes client random, server random and the given data. With n == 1, 16 MD5 bytes go at
   * resultOffset and 20 SHA-1 bytes follow; with n == 0, only the SHA-1 digest is written, at
   * resultOffset.
   */
  final void computeMac(byte[] headerData, int offset, int len, byte[] result, int resultOffset, int n)
  {
    byte[] data = new byte[64 + len];

    // hash(clientRandom + serverRandom + data): MD5 first if n == 1, then SHA

    System.arraycopy(randoms[0], 0, data, 0, 32); // client random
    System.arraycopy(randoms[1], 0, data, 32, 32); // server random
    System.arraycopy(headerData, offset, data, 64, len);
      
    if (n == 1) Util.md5(null, data, 0, data.length, result, resultOffset);

    Util.sha1 (null, data, 0, data.length, result, resultOffset + 16 * n);
  }

  final void deriveKeys()
  {
    // No session or a zero cipher suite leaves all key material null.
    if (session == null) return;

    int spec;

    if ((spec = session.cipherSuite) == 0) return;

    // Bits 12-15 equal to 1 mark an export suite, and a MAC nibble of 1 selects a 16-byte MAC
    // secret, otherwise 20.
    int s = cipherFlags[spec & 0xFF];
    boolean export = (s & 0xF000) == 0x1000; // export cipher
    int macLen = ((s & 0x000F) == 0x0001) ? 16 : 20;
    int keyLen = 0;
    int exportLen = 0;
    int ivLen = 0;

    int ss = 0;

    // A zero cipher-type nibble means MAC secrets only, with no keys or IVs. Type 0x10 has no IV;
    // every other type uses 8-byte IVs.
    if ((ss = (s & 0x00F0)) != 0)
    {
      if (ss != 0x0010) ivLen = 8;

      if ((ss == 0x0010) || (ss == 0x0020))
      {
        exportLen = export ? 5 : 16;
        keyLen = 16;
      }
      else if (ss == 0x0030)
      {
        keyLen = 8;
        exportLen = export ? 5 : 8;
      }
      else if (ss == 0x0050)
      {
        keyLen = 24;
        exportLen = 24;
      }
      else
      {
        keyLen = 16;
        exportLen = 16;
      }
    }

    // Block size in bytes. For example, a 16-byte MAC with a 5-byte export key gives 2 * (16 + 5)
    // = 42, rounded up to 48. A non-export type 0x30 with a 20-byte MAC gives 2 * 28 + 16 = 72,
    // rounded up to 80.
    int count = 2 * (macLen + exportLen); // used to advance over key blocks

    // Non-export IVs are taken from offset lo, just after the two MAC secrets and two keys.
    int lo = count; // ivs follow the mac secrets and keys

    if (!export)
    {
      count += 2 * ivLen;
    }

    count = (count + 0x000F) & 0xFFFFFFF0; // round up to next %16 block

    byte[] b = new byte[count];
    // keyNumber 1 makes derive hash the server random before the client random.
    derive(session.masterSecret, b, 1);

    int c = 0;

    if (macLen != 0)
    {
      for (int i = 0; i < 2; i++)
      {
        // The client MAC secret comes first, then the server's, followed by the key bytes.
        System.arraycopy(b, c, macSecrets[i] = new byte[macLen], 0, macLen);
        c += macLen;
      }

      // remainder contains keys, ivs
    }

    if (exportLen != 0)
    {
      byte[] x = null;
      byte[] md5out = null;

      if (export)
      {
        x = new byte[exportLen + 64];
        md5out = new byte[16];
      }

      for (int i = 0; i < 2; i++)
      {
        key[i] = new byte[keyLen];

        if (export)
        {
          // Export keys are MD5(key bytes + own random + other random), truncated to keyLen, where
          // i = 0 uses the client random first and i = 1 the server random first.
          System.arraycopy(b, c, x, 0, exportLen);
          System.arraycopy(randoms[i], 0, x, exportLen, 32);
          System.arraycopy(randoms[i ^ 1], 0, x, exportLen + 32, 32);
          Util.md5(null, x, 0, x.length, md5out, 0);
          System.arraycopy(md5out, 0, key[i], 0, keyLen);
        }
        else
        {
          System.arraycopy(b, c, key[i], 0, exportLen);
        }

        c += exportLen;

        if (ivLen != 0)
        {
          iv[i] = new byte[ivLen];

          if (export)
          {
            // Export IVs are the MD5 of the two randoms alone (x from offset exportLen, 64 bytes),
            // truncated to ivLen.
            Util.md5(null, x, exportLen, 64, md5out, 0);
            System.arraycopy(md5out, 0, iv[i], 0, ivLen);
          }
          else
          {
            System.arraycopy(b, lo, iv[i], 0, ivLen);
            lo += ivLen;
          }
        }
      }
    }
  }

  /**
   * Chooses the side whose material to load. For a client (role 0), incoming (type 0) gives false
   * ^ true, so the server's material is used, and outgoing gives the client's. A server gets the
   * reverse.
   */
  private void activateCipher(int type)
  {
    int i = 0;

    if ((role != 0) ^ (type == 0))
    {
      i = 1; // use the server's material
    }

    (type == 0 ? in : out).setKeys(macSecrets[i], key[i], iv[i]);
  }

  // called when handshake data arrives

  final synchronized int onHandshakeRecord(byte[] buf, int lastOffset)
  {
    // Only a server still in STATE_NEW accepts this path. Anything else gets a fatal alert 10 and
    // a protocol-violation exception, and the message is handed to handshake with record version
    // 2.
    if ((role == 0) || (state != STATE_NEW)) // do not allow
    {
      sendAlert((byte) 2, (byte) 10);
      exception = new SSLException(SSLException.CONNECTIONESTABLISHMENT, SSLException.PROTOCOLVIOLATION, buf, 0, lastOffset);
    }
    else if (handshake(buf, buf[0], 0, lastOffset, 2) == 0)
    {
      return 0;
    }

    terminate(false, 10);
    return -1;
  }

  final synchronized boolean isServer()
  {
    return role == 1;
  }

  /**
   * Called with record data as it arrives; returns the record type while a
   * message is still incomplete.
   */
  final synchronized int onRecord(byte type, byte[] buf, int offset, int len)
  {
    // Returns the record type when a message is still incomplete, 0 when every message was
    // handled, -1 after a failure that terminated the connection, and -2 after a peer
    // close_notify. A single record may carry several messages; the loop handles them in turn.
    int rc = 0;

    while (len > 0)
    {
      int lastOffset; // start of the complete message in fragment

      if (fragment == null)
      {
        fragment = buf;

        if (type == REC_CHANGECIPHER)
        {
          expectedLen = 1;
        }
        else if (type == REC_ALERT)
        {
          expectedLen = 2;
        }
        else if (type == REC_HANDSHAKE)
        {
          expectedLen = HANDSHAKE_HEADER_LEN;

          // The body length is read only when the 4-byte header is present. For example, header
          // bytes 01 00 01 00 give 4 + 256 = 260 expected bytes; if the record holds 100, those
          // are copied and the type is returned.
          if (len >= HANDSHAKE_HEADER_LEN)
          {
            expectedLen += Util.msbf(buf, offset + 1, 3);
          }
        }

        if (expectedLen > len) // message is fragmented
        {
          fragment = new byte[expectedLen];
          System.arraycopy(buf, offset, fragment, 0, len);
          filled = len;
          return type;
        }

        lastOffset = offset;
        len -= expectedLen;
        offset += expectedLen;
      }
      else
      {
        // A header split across records is finished first. Only then is the body length known, and
        // fragment is reallocated to full size.
        if ((type == REC_HANDSHAKE) && (filled < HANDSHAKE_HEADER_LEN))
        {
          int amount = HANDSHAKE_HEADER_LEN - filled;

          if (amount > len)
          {
            amount = len;
          }

          System.arraycopy(buf, offset, fragment, filled, amount);

          if ((filled += amount) < HANDSHAKE_HEADER_LEN)
          {
            return type;
          }

          len -= amount;
          offset += amount;
          expectedLen += Util.msbf(fragment, 1, 3);
          byte[] b = new byte[expectedLen];
          System.arraycopy(fragment, 0, b, 0, filled);
          fragment = b;
        }

        int n;

        if ((n = expectedLen - filled) > len)
        {
          n = len;
        }

        System.arraycopy(buf, offset, fragment, filled, n);

        if ((filled += n) < expectedLen)
        {
          return type;
        }

        len -= n;
        offset += n;
        // Reassembled messages start at 0 in the private fragment; whole ones start at their
        // offset in buf.
        lastOffset = 0;
      }

      rc = 0;

      switch (type)
      {
        case REC_CHANGECIPHER:
        {
          if ((state == STATE_CONNECTED) || (state == STATE_NEW))
          {
            // The ChangeCipherSpec byte must be 1 and expected; any other case sends a fatal alert
            // and terminates.
            if ((fragment[lastOffset] == 1) && ((FLAG_CCS & expectedFlags) != 0))
            {
              activateCipher(0); // start decrypting incoming records
              expectedFlags = FLAG_FINISHED;
              break;
            }

            sendAlert((byte) 2, (byte) 10);
          }

          exception = new SSLException(SSLException.CONNECTIONESTABLISHMENT, SSLException.PROTOCOLVIOLATION, fragment, lastOffset, expectedLen);
          terminate(false, 10);
          rc = -1;
          break;
        }

        case REC_ALERT:
        {
          byte level = fragment[lastOffset];
          byte value = fragment[lastOffset + 1];
          if (context.debug) Debug.printAlert(level, value);
          // Every alert ends the connection (rc stays negative) unless onWarning returns 0 for a
          // certificate warning.
          rc = -1;

          if (state != STATE_CLOSED)
          {
            if (ignoreAlerts)
            {
              exception = new SSLException(SSLException.PEERCONNECTIONTERMINATION, SSLException.SERVERREJECTEDSTEPUP);
            }

            if (value == 0) // close_notify from peer
            {
              // The peer's close_notify is answered with our own close_notify only if it was sent
              // as fatal and we are not already closing; terminate then runs with a close message
              // and returns -2.
              if ((level == 2) && (state != STATE_CLOSING))
              {
                sendAlert((byte) 1, (byte) 0);
              }

              terminate(true, 0);
              rc = -2;
              break;
            }

            if (state != STATE_CLOSING)
            {
              if (!ignoreAlerts)
              {
                exception = new SSLException(SSLException.PEERCONNECTIONTERMINATION, value);
              }

              switch (value)
              {
                case 10:
                case 20:
                case 30:
                case 40:
                case 47:
                {
                  // These codes get a fatal alert back unless the peer's alert was already fatal;
                  // the connection is then terminated.
                  if (level != 2)
                  {
                    // must send fatal alert back to peer
                    sendAlert((byte) 2, (byte) 10);
                  }

                  break;
                }

                // certificate alerts; warnings are passed on
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                {
                  if (level == 1)
                  {
                    rc = onWarning(level, value);
                  }

                  break;
                }

                default: // always turn unknown alerts into fatal alerts
                {
                  sendAlert((byte) 2, (byte) 10);
                  break;
                }
              }

              if (rc == 0)
              {
                break;
              }
            }

            // Also reached for any non-close alert received while closing.
            terminate(false, 10);
          }

          break;
        }

        case REC_HANDSHAKE:
        {
          if (context.debug) Debug.printBytes("Handshake message received:", fragment, lastOffset, expectedLen);
          // A handshake message is accepted only while NEW or CONNECTED, and the subclass must
          // return 0 for it.
          if ((((state != STATE_CONNECTED) && (state != STATE_NEW))) ||
              (handshake(fragment, fragment[lastOffset], lastOffset, expectedLen, 3) != 0))
          {
            terminate(false, 10);
            rc = -1;
          }

          break;
        }

        default:
        {
          break;
        }
      }

      // Clearing fragment before the next loop pass makes that pass start a new message.
      fragment = null;
      if (rc < 0) break;
    }

    return rc;
  }

  /**
   * Returns -2 after a clean close when the peer's stream ended (error -2) on a connected link. A
   * positive error is sent as a fatal alert of that code, and its exception is kept. Every other
   * case terminates and returns -1.
   */
  final synchronized int fail(int error, SSLException exception)
  {
    if (state == STATE_CLOSED)
    {
      return -1;
    }

    if (context.debug) Debug.printException(error);

    if (state == STATE_CLOSING) // do not send error messages in this state
    {
    }
    else if (error == -2)
    {
      if (state == STATE_CONNECTED)
      {
        terminate(true, 0);
        return -2;
      }
    }
    else if (error > 0)
    {
      sendAlert((byte) 2, (byte) error);
      this.exception = exception;
    }

    terminate(false, error);
    return -1;
  }

  /**
   * Subclass hooks. onRecord keeps the connection open when onWarning returns 0, handshake must
   * return 0 to accept a message, and install(boolean) returns -1 when it cannot start.
   */
  abstract int onWarning(byte alertLevel, byte alertValue);
  abstract int handshake(byte[] data, byte hmsg, int dataOffset, int dataLen, int recordVersion);
  abstract int install(boolean resuming);
  abstract boolean sendClose(boolean clean);
  abstract boolean checkCertificates(SSLCert[] certs);

  /**
   * Returns true only when the certificate's signature equals one of the three tables byte for
   * byte; a null certificate or signature gives false.
   */
  final boolean hasKnownSignature(SSLCert cert)
  {
    byte[] b = null;

    if (cert != null)
    {
      b = cert.getSignature();
    }

    if (b != null)
    {
      if (b.length == knownSigA.length)
      {
        for (int i = 0, j = 0, k = knownSigA.length; ; j++ )

          if (--k < 0)
          {
            return true;
          }
          else if (b[i++] != knownSigA[j])
          {
            break;
          }
      }

      if (b.length == knownSigB.length)
      {
        for (int i = 0, j = 0, k = knownSigB.length; ; j++ )

          if (--k < 0)
          {
            return true;
          }
          else if (b[i++] != knownSigB[j])
          {
            break;
          }
      }

      if (b.length == knownSigC.length)
      {
        for (int i = 0, j = 0, k = knownSigC.length; ; j++)

          if (--k < 0)
          {
            return true;
          }
          else if (b[i++] != knownSigC[j])
          {
            break;
          }
      }
    }

    return false;
  }

  final int parseCertificates(byte[] m, int offset, int len)
  {
    int numBytes;

    int off = offset + HANDSHAKE_HEADER_LEN;
    int remaining = len - HANDSHAKE_HEADER_LEN;
    int index = 0;

    byte hint = 47; // default alert message

    // The three-byte list length must equal the rest of the message. For example, a 4 + 3 + 503
    // byte message must declare 503.
    if ((remaining >= 3) && ((numBytes = (remaining -= 3)) <= 0xFFFFFF) &&
        ((numBytes == Util.msbf(m, off, 3))))
    {
      off += 3;

      try
      {
        // cycle parsing over certs received as it needs to be done twice

        while (remaining >= 3)
        {
          // always expect three-byte numbers to start certs

          if ((numBytes = (int) Util.msbf(m, off, 3)) <= 0)
          {
            break;
          }

          off += 3;
          remaining -= 3;

          if (remaining < numBytes) break; // block not long enough

          if (peerCerts != null) // these are not verified
          {
            byte[] b = new byte[numBytes];
            System.arraycopy(m, off, b, 0, numBytes);
            peerCerts[index] = new SSLCert(b);
          }

          off += numBytes;
          index++;

          // Bytes remaining after a certificate mean more entries follow. A length of zero or one
          // that overruns the message leaves the loop and gives the untrusted-chain error.
          if ((remaining -= numBytes) != 0) continue;

          if (peerCerts == null) // first time through; do not have any certs yet
          {
            remaining = len - HANDSHAKE_HEADER_LEN - 3;
            off = offset + HANDSHAKE_HEADER_LEN + 3;
            peerCerts = new SSLCert[index];
            index = 0;
            continue;
          }

          // verify the certificate chain received

          boolean ch = ((session.pending) || ((session.cipherSuite & 0xF000) == 0)) ?
                        checkCertificates(peerCerts) : false;

          if (context.verify(peerCerts, session, ch, attachment) < 0)
          {
            break; // certificates are not acceptable
          }

          hint = 0;

          // A pending session requires a verified chain with a known signature; otherwise the
          // session is released and the handshake fails. For other sessions, the same test decides
          // whether the session is marked dirty.
          if (session.pending)
          {
            if ((!ch) || // cannot verify chain
                 !hasKnownSignature(session.peerCert))
            {
              SSLSession.release(session, this, false);
              throw new SSLException(SSLException.CONNECTIONESTABLISHMENT, SSLException.UNSUPPORTEDCIPHERSUITE);
            }
          }
          else
          {
            session.dirty = (ch && hasKnownSignature(session.peerCert));
          }

          session.peerCerts = peerCerts;
          peerCerts = null;
          return 0;
        }

        exception = new SSLException(SSLException.TRUSTPOLICY, SSLException.PEERCERTIFICATECHAINNOTTRUSTED);
      }
      catch (SSLException ssle) // catch exception so we may send alert reliably
      {
        // Certificate errors give alert 42, and validity-period errors give 45.
        if (ssle.getCategory() == SSLException.CERTIFICATE)
        {
          hint = 42;
          ssle.setCategory(SSLException.PEERCERTIFICATE);
        }

        int error = ssle.getError();

        if (error == SSLException.BEFORECERTIFICATEVALIDITYPERIOD)
        {
          hint = 45;
        }
        else if (error == SSLException.AFTERCERTIFICATEVALIDITYPERIOD)
        {
          hint = 45;
        }

        exception = ssle;
      }
      catch (Exception e)
      {
      }
    }

    peerCerts = null;
    sendAlert((byte) 2, hint);
    return -1;
  }

  final int parseFinished(byte[] m, int offset, int len)
  {
    int numBytes = len - HANDSHAKE_HEADER_LEN;

    if (numBytes == 36)
    {
      byte[] msgDigests = new byte[36];

      // The expected digest is computed with the peer's label, because it is the peer's Finished
      // being checked.
      byte[] sender = senderLabels[role ^ 1]; // array of "SRVR" or "CLNT"
      computeVerify(sender, msgDigests, 0, 1);

      if (abortHandshake) // handshake was aborted
      {
        sendAlert((byte) 2, (byte) 20);
        return -1;
      }

      int off = offset + HANDSHAKE_HEADER_LEN;

      for (int i = 0, j = 36; ; off++, i++ )

        if (--j < 0)
        {
          break;
        }
        else if (m[off] != msgDigests[i])
        {
          exception = new SSLException(SSLException.CONNECTIONESTABLISHMENT, SSLException.VERIFICATIONOFNEGOTIATEDCIPHERALGORITHMSFAILED);
          sendAlert((byte) 2, (byte) 20);
          return -1;
        }

      // If we have not sent our Finished yet, the peer's Finished is added to the transcript first
      // so that ours covers it; this answer goes out before the connection is marked connected.
      if (!sentFinished) // our Finished has not been sent yet
      {
        appendHandshake(m, offset, len); // include this finished in hashed data
        if (sendFinished(false) == -1) return -1; // send a Finished message
      }

      // When step-up is enabled and the session is dirty, the connection stays NEW here.
      if (!context.stepUpCryptography || !session.dirty)
      {
        out.setAppDataReady(true);
        in.setAppDataReady(true);
        state = STATE_CONNECTED;
        deadline = System.currentTimeMillis() + context.timeouts[0];

        if ((blocking == false) || (thread != null))
        {
          notifyAll(); // wake blocked threads
        }
      }

      return 0;
    }

    // A body of any length other than 36 (16 MD5 + 20 SHA-1 bytes) gets fatal alert 47.
    if (numBytes < 36)
    {
      exception = new SSLException(SSLException.MESSAGEFORMAT, SSLException.LENGTHTOOSHORT, m, offset, len);
    }
    else if (numBytes > 36)
    {
      exception = new SSLException(SSLException.MESSAGEFORMAT, SSLException.LENGTHTOOLONG, m, offset, len);
    }

    sendAlert((byte) 2, (byte) 47);
    return -1;
  }

  final int sendAlert(byte level, byte alert)
  {
    alertBuf[0] = level;
    alertBuf[1] = alert;
    if (context.debug) Debug.printAlert(level, alert);

    // A fatal alert code becomes errorCode, which terminate and install later report.
    if (level == 2) // fatal
    {
      errorCode = alert;
    }

    try
    {
      out.write(REC_ALERT, alertBuf, 0, 2, true);
    }
    catch (Exception e)
    {
      return -1;
    }

    return 0;
  }

  /**
   * buf must have four bytes free at offset for the header; len is the body length only. A write
   * interrupted by a timeout is retried, and any other I/O error sets errorCode to -1.
   */
  final int sendHandshake(byte type, byte[] buf, int offset, int len, boolean copy)
  {
    // fill in the handshake message header
    buf[offset] = type; // 1
    for (int i = 3, ptr = offset + 1; i-- > 0; buf[ptr++] = (byte)(len >>> (i * 8))) {} // 3
    if (context.debug) Debug.printBytes("Handshake message sent:", buf, offset, len + HANDSHAKE_HEADER_LEN);

    for (;;)
    {
      try
      {
        out.write(REC_HANDSHAKE, buf, offset, len + HANDSHAKE_HEADER_LEN, copy);
        break;
      }
      catch (InterruptedIOException iie) // resend
      {
      }
      catch (IOException ioe)
      {
        errorCode = -1;
        return -1;
      }
    }

    return 0;
  }

  final int sendFinished(boolean dohash)
  {
    alertBuf[0] = 1;

    try // send  ChangeCipherSpec message:
    {
      // The ChangeCipherSpec byte must go out before activateCipher(1); otherwise it would be
      // encrypted with the new keys.
      out.write(REC_CHANGECIPHER, alertBuf, 0, 1, true); // does not impact hash
    }
    catch (IOException ioe)
    {
      errorCode = -1;
      return -1;
    }

    activateCipher(1); // start encrypting outgoing records

    byte[] setup = new byte[36 + HANDSHAKE_HEADER_LEN];
    byte[] sender = senderLabels[role]; // --> array of "CLNT" or "SRVR"

    computeVerify(sender, setup, HANDSHAKE_HEADER_LEN, 1);

    if (sendHandshake((byte) 20, setup, 0, 36, true) != 0) return -1; // Finished

    // dohash adds our Finished to the transcript so that the peer's Finished, checked later,
    // covers it.
    if (dohash)
    {
      appendHandshake(setup, 0, setup.length);
    }

    sentFinished = true;
    return 0;
  }

  final int sendCertificates()
  {
    try
    {
      int numBytes = 0;
      int i = 0;

      // Total size is the sum of 3 + length for each certificate. An empty or null certs array
      // throws here and is reported as an internal processing error with -1.
      do
      {
        numBytes += 3 + certs[i].data.length;
      }

      while(++i < certs.length);

      // The message is built directly in the transcript (header, 3-byte total, then each
      // certificate with a 3-byte length) and sent from there without copying.
      int lastOffset = appendHandshake(null, 0, 4 + 3 + numBytes);
      int off = lastOffset + HANDSHAKE_HEADER_LEN;

      byte[] dest = handshake;

      // 3 bytes: length of all certificates and length subfields
      for (int w = 3, ptr = off; w-- > 0; dest[ptr++] = (byte)(numBytes >>> (w * 8))) {}
      off += 3;

      i = 0;

      do
      {
        int certLen = certs[i].data.length;

        // 3 bytes: length of each certificate
        for (int w = 3, ptr = off; w-- > 0; dest[ptr++] = (byte)(certLen >>> (w * 8))) {}

        System.arraycopy(certs[i].data, 0, dest, off + 3, certs[i].data.length);
        off += 3 + certs[i].data.length;
      }

      while (++i < certs.length);

      return sendHandshake(HANDSHAKE_CERTIFICATE, dest, lastOffset, 3 + numBytes, false);
    }
    catch (Exception e)
    {
      exception = new SSLException(SSLException.INTERNALPROCESSINGERROR, SSLException.EXCEPTIONOCCURRED, e);
      return -1;
    }
  }

  void close() throws IOException
  {
    boolean isEncrypted = true;

    // The input side is closed before the monitor is taken.
    in.close();

    synchronized (this)
    {
      switch (state)
      {
        // Before a finished handshake, close sends a fatal close alert and no encrypted close
        // message. A connected link sends a warning close_notify, and an already closed one throws
        // if an error was recorded.
        case STATE_NEW:

        {
          isEncrypted = false;
          sendAlert((byte) 2, (byte) 0);
          break;
        }

        case STATE_CONNECTED:

        {
          sendAlert((byte) 1, (byte) 0);
          break;
        }

        case STATE_CLOSED:

        {
          if (errorCode != 0) throw new IOException();
          errorCode = -1;
          return;
        }
      }

      if (state != STATE_CLOSING)
      {
        if ((blocking == false) || (thread != null))
        {
          notifyAll(); // wake up any blocked threads
        }

        state = STATE_CLOSING; // cannot send messages in this state
      }
      
      out.close();

      // While lingering, close waits in 3-second steps for the peer's close_notify. Non-blocking
      // mode relies on onRecord calling terminate, and blocking mode reads records itself; a
      // missing reply sets errorCode to -1.
      while ((state == STATE_CLOSING) && (linger) && (errorCode == 0))
      {
        try
        {
          if (blocking == false)
          {
            wait(3000);
            if (state == STATE_CLOSING) errorCode = -1; // no close_notify came back
          }
          else if ((in.readRecord(3000) != 0) && (state == STATE_CLOSING))
          {
            errorCode = -1;
          }
        }
        catch (InterruptedException e)
        {
          break;
        }
      }

      if (state != STATE_CLOSED)
      {
        in.terminate();
        terminate(isEncrypted, errorCode);
      }

      if (errorCode != 0)
      {
        throw new IOException();
      }
      else
      {
        // After a clean close errorCode becomes -1, so a later close on this connection throws.
        errorCode = -1;
      }
    }
  }

  synchronized SSLOutputStream getOutputStream() throws IOException
  {
    // Streams are unavailable once terminate has run.
    if (state == STATE_CLOSED)
    {
      throw new IOException();
    }

    return out.getOutputStream();
  }

  synchronized SSLInputStream getInputStream() throws IOException
  {
    if (state == STATE_CLOSED)
    {
      throw new IOException();
    }

    return in.getInputStream();
  }
}
