/*
 * Gives callers decrypted data by passing each read through to the record layer; closing the
 * stream tears down the whole connection.
 */
package com.ibm.sslight;

import java.io.IOException;
import java.io.InputStream;

public class SSLInputStream extends InputStream
{

static final String SOURCE = new String("src/com/ibm/sslight/src/SSLInputStream.java, Java_SSL.SSLight, jsk4c, jsk4c000615");

static final String VERSION = new String("1.3");

static final String DATE = new String("00/07/10 07:13:16");

private byte buf[];
private SSLRecordLayer rl;

SSLInputStream (SSLRecordLayer rl)
{
    this.rl = rl;
    // One-byte scratch buffer shared by read(), which is synchronized so that concurrent
    // single-byte reads do not overwrite it.
    this.buf = new byte[1];
}

public void close ()
throws IOException
{
    if (rl == null) throw new IOException();
    rl.conn.close();	// Tear down the connection
    // Dropping the record layer makes every later call, including a second close, throw
    // IOException.
    rl = null;
}

public int read (byte[] b)
throws IOException
{
    return read(b, 0, b.length);
}

public synchronized int read ()
throws IOException
{
    // Masking keeps the result in 0..255, so a byte value of 0xFF is not mistaken for the -1 end
    // marker.
    return (read(buf, 0, 1) == -1) ? -1 : buf[0] & 0xFF;
}

public synchronized int read (byte[] b, int off, int len)
throws IOException
{
    // A zero len also throws here instead of returning 0.
    if (rl == null || b == null || len <= 0) throw new IOException();
    return rl.read(b, off, len);
}

public int available ()
throws IOException
{
    if (rl == null) throw new IOException();
    return rl.available();
}

}
