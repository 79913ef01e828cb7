/*
 * Implements the SSL 3.0 record layer for one direction of a connection. A writing instance
 * collects bytes into records of at most maxFragment bytes, optionally deflates them, appends a
 * MAC, encrypts and sends each with a five-byte header. A reading instance parses headers,
 * decrypts, checks the MAC and inflates, then passes other record types to the SSLConnection and
 * application data to read. Until setKeys runs, macAlg and cipherAlg are 0, so records carry no
 * MAC or encryption. In non-blocking mode a daemon thread runs run and hands each record to read
 * through pendingLen under this object's monitor; otherwise read calls readRecord directly.
 */
package com.ibm.sslight;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.Vector;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
* SSLRecordLayer class from com.ibm.sslight package.
*     <br><br> SSLRecordLayer implements a SSL record
*      layer. It also implements the input and output streams that applications get to use to access data.
*/
class SSLRecordLayer implements Runnable{

	//Version Info
     static final String SOURCE_INFO = new String("src/com/ibm/sslight/src/SSLRecordLayer.java, Java_SSL.SSLight, jsk4c, jsk4c000615");
     static final String VERSION     = new String("1.21");
     static final String DATE        = new String("00/07/10 07:13:17");

     final static private int DEFAULT_MAX_FRAG = 8192;
     /**
      * readRecord raises this to 16384 once a received record is longer than the current limit.
      */
     private int maxFragment = DEFAULT_MAX_FRAG;
     // MAC input area at 0..69, record header at 70..74, record body from 75
     private byte[] buffer = new byte[75+DEFAULT_MAX_FRAG+1024+1024];
     /**
      * Holds plaintext. Without compression it is the same array as buffer; with compression it is
      * a separate altBuffer, into which received bodies are inflated and from which outgoing data
      * is deflated into buffer.
      */
     private byte[] workBuffer = buffer;
     private byte[] altBuffer;

     /**
     * Bytes of the current record body read so far.
     */
     private int bodyRead;

     /**
     * Bytes of the current record header read so far.
     */
     private int headerRead;

     /**
     * Buffer to hold the HMAC pad.
     */
     private byte[] macPad = new byte[80];

     /**
     * The end to end SSLConnection.
     */
     SSLConnection conn;

     /**
     * Cipher description.
     */
     private int macAlg, macLen;

     /**
     * Cipher description.
     */
     private int cipherAlg, ivLen;

    /**
     * Compression setting.
     */
     private int compression;

     /**
     * Stream cipher key state.
     */
     private byte[] streamKey;

     /**
     * Initialization vector.
     */
     private byte[] iv;

     /**
     * Block cipher key schedule.
     */
     private int cipherKeys[];

    /**
     * Direction of this layer: 0 reads records, 1 writes them.
     */
     private int role;

     /**
     * Length of the pending record data.
     */
     private int pendingLen;

     /**
     * Sequence number.
     *
     */
     private long seqNum;

     /**
     * The Inflater to decompress data.
     */
     private Inflater inflater;

     /**
     * Input.
     */
     private InputStream in;

     /**
     * Input Stream.
     */
     private SSLInputStream inputStream;

     /**
     * Buffer for the MAC computed over a received record.
     */
     private byte[] expectedMac;

     /**
     * Flag to indicate that I/O should block.
     */
     private boolean blocking;

     /**
     * Flag to indicate that a record header has been parsed.
     */
     private boolean headerParsed;

     /**
     * Position of the next byte to read.
     */
     private int readPos = 75;

     /**
     * Error status of the last record read.
     */
     private int readStatus;

     /**
     * Indicator that the connection is closed.
     */
     private boolean closed;

     /**
     * Indicator that the connection is being closed.
     */
     private boolean closing;

     /**
     * Flag to indicate whether Application data can be queued or it has to be transmitted out.
     */
     private boolean appDataReady;

     /**
     * The thread reading the records.
     */
     private Thread reader;

     /**
     * The background Deflater to compress data.
     */
     private Deflater deflater;

     /**
     * Output.
     */
     private OutputStream out;

     /**
     * Output Stream.
     */
     private SSLOutputStream outputStream;

     /**
     * Type of record to write.
     *
     */
     private byte recordType;

     /**
     * Indicator whether Application data packets should go to the queue or not.
     *
     */
     private boolean deferAppData = false;

     /**
     * Queue to hold Application data records.
     */
     Vector queue = new Vector();

     /**
      * A non-null input makes this a reading layer (role 0); otherwise it is a writing layer (role
      * 1) around out. expectedMac is sized at 20 bytes, which fits either MAC length, and only a
      * non-blocking reader starts the daemon thread running run.
      */
     SSLRecordLayer(SSLConnection conn, OutputStream out, InputStream in, boolean blocking) {
          this.conn = conn;
          if (in != null) {
               role = 0;
               this.in = in;
               inputStream = new SSLInputStream(this);
               expectedMac = new byte[20];
               this.blocking = blocking;
               if (!blocking) {
                    reader = new Thread(this);
                    reader.setDaemon(true);
                    reader.start();
               }
          } else {
               role = 1;
               this.out = out;
               outputStream = new SSLOutputStream(this);
          }
     }

     /**
      * Computes the MAC of the len body bytes at buffer offset 75 into out at off, then advances
      * seqNum, so both peers must call it once per record in the same order. It writes sequence
      * number, type and length just before the body, next to the secret and inner pad that setKeys
      * placed at the front, and hashes that prefix with the body. It then hashes macPad (secret,
      * outer pad, inner hash) to get the final value.
      */
     void writeMac(int len, byte[] out, int off, byte type) {
          byte[] buf = buffer;
          // Writes the length big-endian into bytes 73 and 74, so len 300 gives 0x01 and 0x2C.
          // This overwrites the header's length field, which is why flushRecord writes its header
          // only after the MAC.
          for (int i = 2; i-- > 0; ) {
               buf[74-i] = (byte)(len >>> i*8);
          }
          buf[72] = type;
          long seq = seqNum;
          // Writes the sequence number big-endian into bytes 64 to 71, directly after the 64-byte
          // secret-and-pad area.
          for (int i = 8; i-- > 0; seq >>>= 8) {
               buf[64+i] = (byte)seq;
          }
          // For MD5, secret and 48 pad bytes fill 0..63, so hashing covers len+75 bytes from 0,
          // and the 16-byte inner hash completes macPad at 64..79.
          if (macAlg == 1) {
               Util.md5(null, buf, 0, len+75, macPad, 64);
               Util.md5(null, macPad, 0, 80, out, off);
          } else {
               // For SHA-1, the 20-byte secret starts at 4 so that its 40 pad bytes still end at
               // 63. Hashing covers len+71 bytes from 4, and the inner hash fills macPad[60..79].
               Util.sha1(null, buf, 4, len+71, macPad, 60);
               Util.sha1(null, macPad, 0, 80, out, off);
          }
          seqNum++;
     }

     /**
      * Transforms the len bytes at buffer offset 75 in place and returns the new length, or -1
      * when decrypted padding is invalid. The writing role encrypts and the reading role decrypts.
      * cipherAlg 0 leaves the data unchanged, 16 uses Util.rc4, 32 uses Util.rc2Cbc, and 48 or 80
      * use Util.desCbc.
      */
     private int cipher(int len) {
          if (cipherAlg == 0) {
          } else if (cipherAlg == 16) {
               Util.rc4(streamKey, buffer, 75, len, buffer, 75);
          } else {
               if (role == 1) {
                    // Reserves the pad-length byte before rounding up to a whole 8-byte block.
                    // Example: 37 bytes of body and MAC become 38, then round to 40, and the last
                    // byte stores 2.
                    len++;
                    int unpadded = len;
                    // pad to whole 8-byte blocks; the last byte holds the pad length
                    if (len % 8 != 0) {
                         len = (len / 8 + 1) * 8;
                    }
                    buffer[75+len-1] = (byte)(len - unpadded);
                    if (cipherAlg == 48 || cipherAlg == 80) {
                         Util.desCbc(true, cipherKeys, iv, buffer, 75, len, buffer, 75);
                    } else if (cipherAlg == 32) {
                         Util.rc2Cbc(true, cipherKeys, iv, buffer, 75, len, buffer, 75);
                    }
               } else {
                    if (cipherAlg == 48 || cipherAlg == 80) {
                         Util.desCbc(false, cipherKeys, iv, buffer, 75, len, buffer, 75);
                    } else if (cipherAlg == 32) {
                         Util.rc2Cbc(false, cipherKeys, iv, buffer, 75, len, buffer, 75);
                    }
                    // The last decrypted byte gives the pad length, which must be smaller than the
                    // record; if not, -1 is returned and readRecord reports a bad record MAC.
                    if (len <= 0 || (buffer[75+len-1] & 0xff) >= len) {
                         return -1;
                    }
                    // Strips the pad bytes and the length byte itself, so 40 bytes ending in 2
                    // leave 37.
                    len -= (buffer[75+len-1] & 0xff)+1;
               }
          }
          return len;
     }

     /**
      * Installs the session state for this direction. When compression is non-zero it creates a
      * raw-format Deflater (level from the low 4 bits) or an Inflater. It also sets the cipher key
      * state selected by the suite's flags, the IV, and the MAC secret with its pads. Resetting
      * seqNum to 0 restarts the MAC sequence for the new keys.
      */
     void setKeys(byte[] macSecret, byte[] keyMaterial, byte[] iv) {
          if ((compression=conn.session.compression) != 0) {
               if (role == 1) {
                    deflater = new Deflater(compression & 0xf, true);
               } else {
                    inflater = new Inflater(true);
               }
               // Compressed and plain data need separate arrays, so workBuffer becomes its own
               // altBuffer.
               workBuffer = altBuffer = new byte[75+buffer.length-1024];
          }else {
               workBuffer = buffer;
          }

          // The suite's flag byte packs the cipher kind in the high nibble and the MAC kind in the
          // low nibble. In writeMac, macAlg 1 selects MD5 and any other non-zero value selects
          // SHA-1.
          int i = conn.cipherFlags[conn.session.cipherSuite & 0xff];
          cipherAlg = i & 0xf0;
          ivLen = (iv != null) ? iv.length : 0;
          if(cipherAlg == 16) {
               streamKey = Util.rc4Key(keyMaterial, 0, keyMaterial.length);
          }
          else if (cipherAlg == 48 || cipherAlg == 80) {
               cipherKeys = Util.desKey(role == 1,keyMaterial, 0,keyMaterial.length);
          }
          else if (cipherAlg == 32) {
               cipherKeys = Util.rc2Key(role == 1, keyMaterial, 0, keyMaterial.length);
          }

          this.iv = iv;
          macAlg = i & 0xf;
          // A 16-byte secret gets 48 pad bytes at offset 0. Any other length gets 40 pad bytes
          // starting at offset 4, so for a 20-byte secret, secret plus pad end at 63 either way.
          int j, k; if ((macLen = macSecret.length) == 16) {
               j = 48; k = 0;
          } else {
               j = 40; k = 4;
          }
          // macPad receives secret and outer pad, leaving its tail for the inner hash. buffer
          // receives secret and inner pad in its MAC input area.
          System.arraycopy(macSecret, 0, macPad, 0, macLen);
          System.arraycopy(conn.OPAD, 0, macPad, macLen, j);
          System.arraycopy(macSecret, 0, buffer, k, macLen);
          System.arraycopy(conn.IPAD, 0, buffer, k+macLen, j);
          seqNum = 0;
     }

     /**
      * Returns -1 only if a writing layer fails to flush its last record, else 0. A reader sets
      * closing before taking the lock: a blocking read already inside readRecord holds the
      * monitor, and this lets its readRecordData return 0 and release it. Nulling inputStream then
      * makes later read, available and getInputStream calls fail.
      */
     int close() {
          int rc = 0;
          if (role == 0) {
               closing = true;
               synchronized (this) {
                    closing = false;
                    if (inputStream != null) {
                         inputStream = null;
                         notifyAll();
                    }
               }
          } else {
               synchronized (this) {
                    if (outputStream != null) {
                         try {
                              // Any buffered partial record is sent first. A failure shows up only
                              // in rc, and the stream is closed anyway.
                              if (pendingLen != 0) {
                                   flushRecord();
                              }
                         } catch(Exception e) {
                              rc = -1;
                         }
                         outputStream = null;
                         // Wakes writers waiting in write for appDataReady; they then see
                         // outputStream null and throw IOException.
                         notifyAll();
                    }
               }
          }
          return rc;
     }

     /**
      * Sends the pendingLen bytes buffered by write as one record. It deflates from workBuffer
      * into buffer at 75, appends the MAC of the resulting body, encrypts body and MAC together,
      * and only then writes type, version 3.0 and final length into bytes 70 to 74. Returns at
      * once when nothing is pending.
      */
     private void flushRecord() throws IOException {
          int len;
          if ((len = pendingLen) == 0) {
               return;
          }
          if (compression != 0) {
               deflater.setInput(workBuffer, 75, len);
               deflater.finish();
               // Output is capped at maxFragment+1024 bytes, the expansion room buffer reserves.
               // finish ends each record's deflate stream, so reset prepares the Deflater for the
               // next record.
               len = deflater.deflate(buffer, 75, maxFragment+1024);
               deflater.reset();
          }
          if (macAlg != 0) {
               writeMac(len, buffer, 75+len, recordType);
               len += macLen;
          }
          if (cipherAlg != 0) {
               len = cipher(len);
          }
          buffer[70] = recordType;
          buffer[71] =  3; buffer[72] = 0; //version 3.0
          for (int i = 2; i-- > 0; ) {
               buffer[74-i] = (byte)(len >>> i*8);
          }
          // Header and protected body go out in one write of len+5 bytes from offset 70.
          // pendingLen is cleared only after the write succeeds.
          out.write(buffer, 70, len+5);
          pendingLen = 0;
     }

     /**
     *Used to get the Output Stream for the connection.
     *
     */
     synchronized SSLOutputStream getOutputStream() throws IOException {
          if (outputStream == null) {
               throw new IOException();
          }
          return outputStream;
     }

     /**
     * Sets the value for the appDataReady flag, depending on the state of the handshake.
     *
     * @param value boolean indicating whether or not the connection is in data transfer state.
     */
     synchronized void setAppDataReady(boolean value) {
          // Waking all waiters releases write calls blocked on application data.
          this.appDataReady = value;
          if (value) {
               notifyAll();
          }
     }

     /**
      * Appends len bytes of the given record type to the pending record. A record is sent whenever
      * it reaches maxFragment, or after every chunk when flush is true. Application data (type 23)
      * waits for setAppDataReady(true) or close, and a null data array flushes the pending record
      * and the stream. Example: with maxFragment 8192 and nothing pending, a 20000-byte write
      * sends two 8192-byte records and keeps 3616 bytes pending.
      */
     synchronized void write(byte type, byte[] data, int off, int len, boolean flush) throws IOException {
          while (!appDataReady &&  type == 23 && outputStream != null) {
               try {
                    wait();
               } catch (Exception ex) {
                    throw new IOException();
               }
          }
          if (outputStream == null) {
               throw new IOException();
          }
          if (data == null) {
               flushRecord();
		           out.flush();
               return;
          }
          // A record has a single type, so pending bytes of another type are sent first.
          if (pendingLen != 0  &&  recordType != type) {
               flushRecord();
          }
          recordType = type;
          while (len > 0) {
               int n = maxFragment - pendingLen;
               if (len < n) {
                    n = len;
               }
               len -= n;
               System.arraycopy(data, off, workBuffer, 75+pendingLen, n);
               pendingLen += n;
               off += n;
               if (flush || pendingLen >= maxFragment) {
                    flushRecord();
               }
          }
     }

     /**
      * Reads into b at o. With timeout -1 it only polls: it reads at most l bytes of what
      * in.available() reports and may return 0 or a short count. Otherwise it loops until all l
      * bytes arrive (returning l), the stream ends (-1), or closing is set with nothing read in
      * this call (0). terminate ends the loop with InterruptedException.
      */
     final int readRecordData(byte[] b, int o, int l, int timeout) throws IOException, InterruptedException {
          if (timeout == -1) {
               int n = in.available();
               if (n < 0) {
                    return -1;
               } else if (n == 0) {
                    return 0;
               } else if (n <= l) {
                    return in.read(b, o, n);
               } else {
                    return in.read(b, o, l);
               }
          }
          int remain = l;
          while (!closed) {
               int n = 0;
               // A socket timeout leaves n at 0 and counts against the timeout. A SocketException
               // is retried only when its message starts with the interrupted-system-call text;
               // any other is rethrown.
               try {
                    n = in.read(b, o, remain);
               } catch (InterruptedIOException ex) {
               } catch (SocketException ex) {
                    if (!ex.getMessage().startsWith("Interrupted system call")) {
                         throw ex;
                    }
                    continue;
               } // ignore timeout
               if (n > 0) {
                    remain -= n;
                    if (remain == 0) {
                         return l;
                    }
                    o += n;
               } else if (n == -1) {
                    return -1;
               }
               // Closing stops the wait only before any byte of this request has arrived, so a
               // partly read header or body is finished first.
               if (l == remain && closing) {
                    return 0;
               }
               // Each pass subtracts 100 from a positive timeout and throws SSLException once it
               // reaches 0 or below; a timeout of 0 never expires.
               if (timeout > 0) {
                    if ((timeout -= 100) <= 0) {
                         throw new SSLException();
                    }
               }
          }
          throw new InterruptedException();
     }

     /**
      * Reader thread body. It reads each record outside the lock, then under the monitor wakes
      * waiting readers. A negative result is stored in readStatus and stops the thread. Otherwise
      * it publishes the record's end offset in pendingLen and waits until read drains it to 0 or
      * terminate sets closed.
      */
     public void run() {
          try {

               while (true) {
                    int len = readRecord(0);
                    synchronized (this) {
                         if (closed) {
                              break;
                         }
                         notifyAll();
                         if (len < 0) {
                              readStatus = len;
                              break;
                         }
                         if (inputStream != null) {
                              pendingLen = len;
                              while (pendingLen > 0) {
                                   wait();
                                   if (closed) {
                                        break;
                                   }
                              }
                         }
                    }
               }
          } catch(InterruptedException e) {}
     }

     /**
      * Returns 75 plus the body length for application data, whose plaintext then starts at
      * workBuffer offset 75. It returns 0 when a poll finds no complete record, when closing or
      * interrupted, or when application data was queued. It returns conn.onRecord's value when
      * that is 0 or less, -3 on an SSLException, and otherwise conn.fail's result. headerRead,
      * bodyRead and headerParsed keep partial progress, so a later call resumes the same record.
      */
     int readRecord(int timeout) {

          int rc = 0;
          int old = 0;
          SSLException ex = null;
          try {

               // Application data held back during the handshake is handed out first, in arrival
               // order, once appDataReady is set. Each entry holds the record's end offset and a
               // copy of workBuffer; a copy larger than buffer becomes buffer after taking the
               // current 70-byte MAC area.
               if (appDataReady && !queue.isEmpty()) {
                    Object obj[] = (Object[])queue.elementAt(0);
                    queue.removeElementAt(0);
                    byte[] b = (byte[])obj[1];
                    int len = ((Integer)obj[0]).intValue();
                    if (buffer.length < b.length) {
                         System.arraycopy(buffer, 0 , b, 0, 70);
                         buffer = b;
                    }
                    else {
                         System.arraycopy(b, 70, workBuffer, 70, len-70);
                    }
                    return len;
               }

               while (true) {
                    if (!headerParsed) {
                         int n;
                         n = readRecordData(buffer, 70+headerRead, 5-headerRead, timeout);
                         if (n < 0) {
                              rc = -2;
                              break;
                         }
                         else if (n == 0) {
                              // Polling or closing returns 0 and keeps the progress; a blocking
                              // read simply retries.
                              if (timeout == -1 || closing) {
                                   return 0;
                              }
                              continue;
                         }
                         else if (n+headerRead < 5) {
                              headerRead += n;
                              if (timeout == -1 || closing) {
                                   return 0;
                              }
                              continue;
                         }
                         headerParsed = true;
                         n += headerRead;
                         headerRead = 0;
                    }
                    // old is 0 for the first record of a call. After that it is the positive value
                    // conn.onRecord returned, and the next record's type must equal it or the
                    // connection fails with a protocol violation.
                    byte type = buffer[70];

                    if (old != 0 && old != type) {
                         rc = 10;
                         ex = new SSLException(SSLException.CONNECTIONESTABLISHMENT, SSLException.PROTOCOLVIOLATION, buffer, 70, 5);
                         break;
                    } else if (type != 23  ||  !appDataReady) {
                         // Application data arriving before setAppDataReady(true) is still
                         // decrypted and checked, then queued rather than returned. Types outside
                         // 20 to 23 are protocol violations unless the SSL 2.0 case below applies.
                         if (type == 23)	{
                              deferAppData = true;
                         } else if (type != 20  &&  type != 21  &&  type != 22) {

                              // a record with the high bit set may be an SSL 2.0 style message
                              if (conn.isServer() && (type & 0x80) != 0) {
                                   int msgLen = (int) Util.msbf(buffer, 70, 2) & 32767;
                                   if (msgLen > 5 && msgLen <= 32767)	{
                                        // Polling cannot finish such a message, so it is rejected.
                                        // Otherwise the rest is read with timeout 0, which waits
                                        // without limit.
                                        if (timeout == -1) {
                                             rc = 10;
                                             ex = new SSLException(SSLException.CONNECTIONESTABLISHMENT, SSLException.PROTOCOLVIOLATION, buffer, 70, 5);
                                             break;
                                        }
                                        byte[] b = new byte[msgLen];
                                        for (int i = 0; i < 3; i++) {
                                             b[i] = buffer[72+i];
                                        }
                                        int n = readRecordData(b, 3, msgLen-3, 0);
                                        if (n < 0) {
                                             rc = -2;
                                             break;
                                        } else if (n == 0) {
                                             return 0;
                                        }
                                        headerParsed = false;
                                        // A result of -1 ends through conn.fail with code 0; any
                                        // other result goes on to the next record header.
                                        if (conn.onHandshakeRecord(b, msgLen) == -1) {
                                             break;
                                        }
                                        continue;
                                   }
                              }
                              rc = 10;
                              ex = new SSLException(SSLException.CONNECTIONESTABLISHMENT, SSLException.PROTOCOLVIOLATION, buffer, 70, 5);
                              break;
                         }
                    }
                    int len = (int) Util.msbf(buffer, 73, 2);
                    if (buffer[71] != 3 || buffer[72] != 0) { // only version 3.0 records are accepted
                         rc = 10;
                         ex = new SSLException(SSLException.MESSAGEFORMAT, SSLException.UNSUPPORTEDVERSION, buffer, 70, 5);
                         break;
                    }
                    // A record above the current limit but within 16384 plus 2048 bytes grows
                    // buffer to 16384-byte fragments, carrying over the MAC area, header and any
                    // body already read. Under compression workBuffer gets a new 17483-byte
                    // (75+16384+1024) altBuffer. Longer records are rejected as too long.
                    if (len > maxFragment) {
                         if (len > 16384+1024+1024) {
                              rc = 10;
                              ex = new SSLException(SSLException.MESSAGEFORMAT, SSLException.LENGTHTOOLONG, buffer, 70, 5);
                              break;
                         }
                         byte[] b = buffer;
                         maxFragment = 16384;
                         buffer = new byte[75+maxFragment+1024+1024];
                         System.arraycopy(b, 0, buffer, 0, 75+bodyRead);
                         workBuffer = buffer;
                         if (compression != 0) {
                              workBuffer = altBuffer = new byte[17483];
                         }
                    }
                    int n;
                    // The body accumulates through bodyRead under the same poll, closing and retry
                    // rules as the header.
                    n = readRecordData(buffer, 75+bodyRead, len-bodyRead, timeout);
                    if (n < 0) {
                         rc = -2;
                         break;
                         } else if (n == 0) {
                              if (timeout == -1 || closing) {
                                   return 0;
                              }
                              continue;
                         } else if (n+bodyRead < len) {
                              bodyRead += n;
                              if (timeout == -1 || closing) {
                                   return 0;
                              }
                              continue;
                         }
                         // Clearing bodyRead and headerParsed here makes the next call start with
                         // a fresh header, even when an error follows.
                         len = n+bodyRead;
                         bodyRead = 0;
                         headerParsed = false;
                         // Decryption comes first because the MAC and block padding lie inside the
                         // encrypted body.
                         if (cipherAlg != 0) {
                              if ((len = cipher(len)) < 0) {
                                   rc = 20;
                                   ex = new SSLException(SSLException.MESSAGEFORMAT, SSLException.BADRECORDMAC, buffer, 70, 5);
                                   break;
                              }
                         }
                         if (macAlg != 0) {
                              // The MAC is the body's last macLen bytes, and a body shorter than
                              // that is too short. writeMac recomputes it over the rest, advancing
                              // seqNum, and it is compared byte by byte with the received one.
                              if ((len -= macLen) < 0) {
                                   rc = 10;
                                   ex = new SSLException(SSLException.MESSAGEFORMAT, SSLException.LENGTHTOOSHORT, buffer, 70, 5);
                              } else {
                                   writeMac(len, expectedMac, 0, type);
                                   boolean ok = true;
                                   for (int d = 75+len, s = 0, m = macLen; --m >= 0; ) {
                                        if (buffer[d++] != expectedMac[s++]) {
                                             ok = false; break;
                                        }
                                   }
                                   if (!ok) {
                                        rc = 20;
                                        ex = new SSLException(SSLException.MESSAGEFORMAT, SSLException.BADRECORDMAC, buffer, 70, 5);
                                   }
                              }
                         }
                         if (rc != 0) {
                              break;
                         }
                         // Inflates at most maxFragment bytes into workBuffer; an output of 0
                         // bytes is a decompression failure.
                         if (compression != 0) {
                              inflater.setInput(buffer, 75, len);
                              if ((len = inflater.inflate(workBuffer, 75, maxFragment)) == 0) {
                                   throw new DataFormatException();
                              }
                              inflater.reset();
                         }
                         if (type == 23) {

                              // workBuffer is reused for the next record, so a copy is queued with
                              // end offset 75+len and the caller gets 0.
                              if (deferAppData) {
                                   queue.addElement(new Object[] {new Integer(75 + len), workBuffer.clone()});
                                   deferAppData = false;
                                   return 0;
                              }
                              else {
                                   // read and run store this end offset in pendingLen.
                                   return 75+len;
                              }
                         }
                         // A positive result continues the loop, and the next record must then
                         // have that type.
                         if ((old = conn.onRecord(type, workBuffer, 75, len)) <= 0) {
                              return old;
                         }

                    } // while true
               }

          catch (DataFormatException ignored) {
               // Codes passed to conn.fail are 30 for decompression failure and -1 for other
               // exceptions such as an IOException. Earlier breaks use 10 for format or protocol
               // faults, 20 for a bad MAC and -2 for end of stream.
               rc = 30;
               ex = new SSLException(SSLException.MESSAGEFORMAT, SSLException.DECOMPRESSIONFAILURE);
          }
          catch (InterruptedException ie) {
               // terminate stopped readRecordData; returning 0 lets run see closed and stop.
               return 0;
          }
          catch (SSLException ssl) {
               // Covers, for example, a read timeout from readRecordData; read and available treat
               // -3 as end of stream.
               return -3;
          }
          catch (Exception e) {
               rc = -1;
          }
          return conn.fail(rc, ex);
     }

     /**
      * Fails after close or terminate, and after a read reported -1; other error statuses still
      * return the stream.
      */
     synchronized SSLInputStream getInputStream() throws IOException {
          if (inputStream != null && readStatus != -1) {
               return inputStream;
          }
          throw new IOException();
     }

     /**
      * Sets closed only once. This makes readRecordData stop with InterruptedException and makes
      * read and available fail on the null inputStream. In non-blocking mode it also wakes the
      * reader thread and any waiting readers.
      */
     synchronized void terminate() {
          if (closed) {
               return;
          }
          closed = true;
          inputStream = null;
          if (!blocking) {
               notifyAll();
          }
     }

     /**
      * Returns up to len plaintext bytes, or -1 at end of stream. pendingLen is the plaintext's
      * end offset in workBuffer and readPos is the next byte, starting at 75. Example: a record
      * returned as 75+100 serves 100 bytes over one or more calls.
      */
     synchronized int read(byte[] data, int off, int len) throws IOException {
          long time = Long.MAX_VALUE;
          while (true) {
               if (inputStream == null) {
                    throw new IOException();
               }
               if (pendingLen > 0) {
                    int n = pendingLen-readPos;
                    if (len > n) {
                         len = n;
                    }
                    System.arraycopy(workBuffer, readPos, data, off, len);
                    // When the record is drained, the offsets reset, and in non-blocking mode the
                    // reader thread waiting in run is woken to fetch the next one.
                    if ((readPos += len) == pendingLen) {
                         pendingLen = 0;
                         readPos = 75;
                         if (!blocking) {
                              notifyAll();
                         }
                    }
                    return len;
               }
               // A stored -2 or -3 reads as end of stream. Other statuses rethrow the connection's
               // recorded exception if there is one.
               if (readStatus != 0) {
                    if (readStatus == -2 || readStatus == -3) {
                         return -1;
                    }
                    if (conn.exception != null) {
                         throw conn.exception;
                    }
                    throw new IOException();
               }
               try {
                    // Blocking mode reads the next record on this thread. Otherwise the thread
                    // waits for run; with a socket timeout it throws InterruptedIOException when
                    // more than that time has passed since the previous wait began. time starts at
                    // Long.MAX_VALUE, so the first check cannot fire.
                    if (blocking && !closing) {
                         if ((pendingLen = readRecord(0)) < 0) {
                              readStatus = pendingLen;
                              pendingLen = 0;
                         }
                    } else if (conn.sock.timeout != 0) {
                         if (System.currentTimeMillis()-time > conn.sock.timeout) {
                              throw new InterruptedIOException();
                         }
                         time = System.currentTimeMillis();
                         wait(conn.sock.timeout);
                    } else {
                         wait();
                    }
               } catch (InterruptedException ex) {
                    throw new IOException();
               }
          }
     }

     /**
      * Returns the plaintext bytes read can deliver without waiting, or -1 at end of stream. In
      * blocking mode with nothing pending, it polls once with readRecord(-1), which reads only
      * what the input reports as available and keeps partial progress.
      */
     synchronized int available() throws IOException {
          if (inputStream == null) {
               throw new IOException();
          }
          if (blocking && pendingLen == 0 && readStatus == 0 && (pendingLen = readRecord(-1)) < 0) {
               readStatus = pendingLen;
               pendingLen = 0;
          }
          if (readStatus != 0) {
               if (readStatus != -2 && readStatus != -3) {
                    throw new IOException();
               }
               return -1;
          }
          if (pendingLen > 0) {
               return pendingLen - readPos;
          }
          return 0;
     }
}
