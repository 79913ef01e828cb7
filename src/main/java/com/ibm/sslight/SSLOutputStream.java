/*
 * Sends caller data over the connection by handing every write to the record layer as an
 * application data record; closing this stream ends the whole connection.
 */
package com.ibm.sslight;

import java.io.IOException;
import java.io.OutputStream;

public class SSLOutputStream extends OutputStream
{

static final String SOURCE = new String("src/com/ibm/sslight/src/SSLOutputStream.java, Java_SSL.SSLight, jsk4c, jsk4c000615");

static final String VERSION = new String("1.3");

static final String DATE = new String("00/07/10 07:13:16");

private SSLRecordLayer rl;

private byte buf[] = new byte[1];	// Reused for single-byte writes

SSLOutputStream (SSLRecordLayer rl)
{
    this.rl = rl;
}

public void close ()
throws IOException
{
    if (rl == null) throw new IOException();
    rl.conn.close();	// Tear down the connection
    // From here on every call throws IOException, including another close.
    rl = null;
}

public synchronized void flush ()
throws IOException
{
    if (rl == null) throw new IOException();
    // Flushing supplies no data, only a null buffer of length 0 with the same true flag that write
    // uses.
    rl.write((byte) 23, null, 0, 0, true);	// 23: application data record
}

public synchronized void write (int b)
throws IOException
{
    // Only the low 8 bits of b are kept; because this reuses the shared buffer, the method is
    // synchronized.
    buf[0] = (byte) b;
    write(buf, 0, 1);
}

public void write (byte[] b)
throws IOException
{
    // Not synchronized itself, since the three-argument write takes the lock; a null b throws
    // NullPointerException here.
    write(b, 0, b.length);
}

public synchronized void write (byte[] b, int off, int len)
throws IOException
{
    if (rl == null) throw new IOException();
    rl.write((byte) 23, b, off, len, true);
}

}
