/*
 * Presents an SSL connection through the java.net.Socket interface by wrapping a raw socket, which
 * may be this object itself or a different socket. install must run first: it saves the raw
 * socket's timeout and linger settings, shortens them, and builds the client or server connection
 * that close and the stream getters delegate to. restoreOrClose later either writes the saved
 * options back or closes the raw socket. The raw stream getters give the connection code direct
 * access beneath the SSL layer. Whenever the raw socket is this object, calls go to super so they
 * reach plain Socket behaviour rather than the overrides here.
 */
package com.ibm.sslight;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class SSLGenSock extends Socket
{

static final String SOURCE = new String("src/com/ibm/sslight/src/SSLGenSock.java, Java_SSL.SSLight, jsk4c, jsk4c000615");

static final String VERSION = new String("1.4");

static final String DATE = new String("00/07/10 07:23:13");

/**
 * Raw socket carrying the encrypted traffic; it is compared with this throughout to choose between
 * super and a call on the other socket.
 */
protected Socket sock;
protected SSLContext cont;
protected SSLConnection conn;
/**
 * false selects the client connection in install and true selects the server connection.
 */
protected boolean role;
protected boolean async;
/**
 * Read in install when saveOptions is true and written back by restoreOrClose(true); a saved
 * linger of -1 means linger was off.
 */
private int savedTimeout;
private int savedLinger;
/**
 * Value reported by getSoTimeout; it stays 0 unless set while the context allows async
 * connections.
 */
int timeout;

protected SSLGenSock ()
{
    super();
}

protected SSLGenSock (String address, int port)
				throws IOException, UnknownHostException
{
    super(address, port);
}

protected SSLGenSock (InetAddress address, int port)
				throws IOException
{
    super(address, port);
}


/**
 * cont is stored before the null check, and a null cont raises INTERFACEERROR with
 * INVALIDPARAMETER and detail 3 before any other field is set. The connection receives
 * async==false, so a context without async connections yields a blocking connection.
 */
protected void install (Socket sock, boolean saveOptions, SSLContext cont, boolean role, int port, Object attachment)
				throws IOException, SSLException
{
    // Set fields
    this.cont = cont;
    if (cont == null) {
	throw new SSLException(SSLException.INTERFACEERROR, SSLException.INVALIDPARAMETER, 3);
    }
    this.sock = sock;
    this.role = role;
    async = cont.asyncConnections;
	if (saveOptions) {
		savedTimeout = (sock == this ? super.getSoTimeout() : sock.getSoTimeout());
		try {
			savedLinger = (sock==this ? super.getSoLinger() : sock.getSoLinger());
		} catch (Throwable t) {
		}		
	}
	// The 100 ms timeout is applied whether or not options were saved, so a read on the raw socket
	// waits at most that long before timing out.
	if (sock == this)
		super.setSoTimeout(100); // 100 ms
	else
		sock.setSoTimeout(100);
	// Failures to set linger are ignored, just as they are when saving it.
	try {
	   	sock.setSoLinger(true,100);
	} catch (Throwable t) {
	}
    // Create connection
    conn = (!role)	? new SSLClient(this, saveOptions, cont, port, async==false, attachment)
								: new SSLServer(this, saveOptions, cont, async==false, attachment);
}

final void restoreOrClose (boolean restore)
{
  try {
    if (restore) {
	// A saved -1 is restored as linger off, with the time mapped to 0 before it is passed along.
	boolean lingerOn = savedLinger != -1;
	savedLinger = (lingerOn ? savedLinger : 0);
	if (sock == this) {
		try {
	    	   super.setSoLinger(lingerOn, savedLinger);
		} catch (Throwable t) {
		}
	    super.setSoTimeout(savedTimeout);
	} else {
		try {
		   	sock.setSoLinger(lingerOn, savedLinger);
		} catch (Throwable t) {
		}
	    sock.setSoTimeout(savedTimeout);
	}
    } else {
	// When restore is false, the raw socket is closed rather than reconfigured.
	if (this == sock) super.close();
	else         sock.close();
    }
  } catch (Throwable t) {
    // Socket errors, including checked IOExceptions, leave this method unwrapped even though it
    // declares none.
    throw sneakyThrow(t);
  }
}

/**
 * Streams of the raw socket itself, bypassing the SSL streams returned by the public getters.
 */
final OutputStream getRawOutputStream()
{
  try {
    return  (this == sock) ? super.getOutputStream() : sock.getOutputStream();
  } catch (Throwable t) {
    throw sneakyThrow(t);
  }
}

final InputStream getRawInputStream()
{
  try {
    return  (this == sock) ? super.getInputStream() : sock.getInputStream();
  } catch (Throwable t) {
    throw sneakyThrow(t);
  }
}

	/**
	 **	Close the connection.
	 **    Throws IOException    IOError While closing.
	 **/

public void close()
				throws IOException
{
    // Requires install to have set conn; closing goes through the connection rather than straight
    // to the raw socket.
    conn.close();
}

public OutputStream getOutputStream ()
				throws IOException
{
    return conn.getOutputStream();
}

public InputStream getInputStream ()
				throws IOException
{
    return conn.getInputStream();
}

public InetAddress getInetAddress ()
{
    return  (sock == this) ? super.getInetAddress() : sock.getInetAddress();
}

public InetAddress getLocalAddress ()
{
    return  (sock == this) ? super.getLocalAddress() : sock.getLocalAddress();
}

public int getPort ()
{
    return (sock == this) ? super.getPort() : sock.getPort();
}

public int getLocalPort ()
{
    return (sock == this) ? super.getLocalPort() : sock.getLocalPort();
}

/**
 * A timeout requested while async connections are off is ignored, and the previous value is kept.
 */
public synchronized void setSoTimeout (int timeout)
				throws SocketException
{
	// Only applies for async connections
	if( cont.asyncConnections )
		this.timeout=timeout;
}

public synchronized int getSoTimeout ()
				throws SocketException
{
    return timeout;
}


	/**
	 ** The following socket option methods are no-ops; options of the
	 ** raw socket are managed internally.
	 **/
public void setSoLinger (boolean on, int val)
				throws SocketException
{
}

/**
 * Always reports linger as off, using the -1 that Socket uses for that state.
 */
public int getSoLinger ()
				throws SocketException
{
    return -1;
}

public void setTcpNoDelay (boolean on)
				throws SocketException
{	
}

public boolean getTcpNoDelay ()
				throws SocketException
{
    return false;
}

public String toString ()
{
    return "SSLGenSock[" + ((sock==this) ? super.toString() : sock.toString()) + "]";
}

// Rethrows a checked exception without declaring it
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException sneakyThrow (Throwable t)
				throws T
{
    throw (T) t;
}

}
