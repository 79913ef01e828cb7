package com.ibm.sslight;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/*
	This class implements a server-side SSL socket.
*/

public
class SSLServerSocket extends ServerSocket
{

  // Source file, version and date identifiers.
  static final String SOURCE_FILE = new String("src/com/ibm/sslight/src/SSLServerSocket.java, Java_SSL.SSLight, jsk4c, jsk4c000615");
  static final String VERSION = new String("1.6");
  static final String DATE = new String("00/07/10 07:13:18");

  private SSLContext context;         // The SSL context


  /**
    These constructors create a server socket on the given port.
    The SSL context is used for the SSLSockets created by accept.
  */

  public SSLServerSocket(int port, SSLContext ctx)
    throws IOException
  {
   super(port);
   this.context = ctx;
  }

  public SSLServerSocket(int port, int queue, SSLContext ctx)
    throws IOException
  {
    super(port, queue);
    this.context = ctx;
  }

  /**
    accept

    This method accepts a connection request thus creating
    a server side SSLSocket for it.
  */

  synchronized public Socket accept(Object peer)
    throws IOException, SSLException
  {
    Socket s = super.accept();
    SSLSocket ss = new SSLSocket(s, false, context, true, peer);
    return ss;
  }

  /**
    Not supported; always throws IOException.
  */
  synchronized public Socket accept()
    throws IOException, SSLException
  {
    throw new IOException();
  }

  /**
    close

    This method closes the server socket.
  */

  public void close() throws IOException
  {
    super.close();
  }

  /**
    getInetAddress 

    Returns the local address of the server socket.
  */

  public InetAddress getInetAddress()
  {
    return super.getInetAddress();
  }

  /**
    getLocalPort

    Returns the port number of a local socket.
  */

  public int getLocalPort()
  {
    return super.getLocalPort();
  }

  /*
    toString

    Represent this ServerSocket as an instance of this class.
  */
  public String toString()
  {
    return (new StringBuffer( "SSLServerSocket[")).append( super.toString()).append( "]").toString(); 
  }


  public SSLContext getContext() { return context; }

}
