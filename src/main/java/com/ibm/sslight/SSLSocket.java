/*
 * Provides an SSL stream socket: each constructor opens or wraps a plain socket, then passes it to
 * the inherited install together with the context, role, port and private data. The accessors read
 * negotiated state through conn.session and cont, so they are only meaningful once install has set
 * those fields. Role is a boolean here, with CLIENT false and SERVER true, unlike the integer
 * roles used by SSLSession.
 */
package com.ibm.sslight;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * SSL client and server stream sockets.
 * <p>
 * A <code>SSLSocket</code> implements secure stream socket interface for
 * clients and servers based on the functionality provided by the Java network
 * classes. A role specified in its constructor determines whether an
 * <code>SSLSocket</code> acts as a client or a server socket. The SSL &quot;lite&quot;
 * protocol is used.
 * <p>
 * Outgoing and incoming data is secured by the use of an associated
 * <code>SSLContext</code> that also determines the cipher suites,
 * compression methods, and authentication methods that can be used for a
 * session.
 */
public class SSLSocket extends SSLGenSock
{
   /** Source control identification. */
   static final String SCCS_SOURCE = new String("src/com/ibm/sslight/src/SSLSocket.java, Java_SSL.SSLight, jsk4c, jsk4c000615");

   static final String SCCS_VERSION = new String("1.9");

   static final String SCCS_DATE = new String("00/07/10 07:13:19");

   /** This socket is for a client. */
   public static final boolean CLIENT = false;

   /** This socket is a server. */
   public static final boolean SERVER = true;

   /**
    * Creates an SSL socket and connects it to the specified host and port.<br>
    * 
    * @param host the host name.
    * @param port the port number.
    * @param cont the SSL context for the socket.
    * @param role the socket role.
    * @param data any private data associated with the socket.
    */
   public SSLSocket(String host, int port, SSLContext cont, boolean role,
      Object data)
      throws UnknownHostException, IOException, SSLException
   {
      // The superclass connects to the host first, and install then runs over this socket itself
      // with flag false.
      super(host, port);

      install(this, false, cont, role, port, data);
   }

   /**
    * Creates an SSL socket and connects it to the specified address and port.<br>
    * 
    * @param address the IP address of the host.
    * @param port the port number.
    * @param cont the SSL context for the socket.
    * @param role the socket role.
    * @param data any private data associated with the socket.
    */
   public SSLSocket(InetAddress address, int port, SSLContext cont, boolean role,
      Object data)
      throws IOException, UnknownHostException, SSLException
   {
      // Same as the host-name form, but connects to an already resolved address.
      super(address, port);

      install(this, false, cont, role, port, data);
   }

   /**
    * Wrap a socket<br>
    * 
    * @param socket the socket to be wrapped.
    * @param flag passed on to the installation of the wrapped socket.
    * @param context the SSL context for the socket.
    * @param role the socket role.
    * @param data any private data associated with the socket.
    */
   public SSLSocket(Socket socket, boolean flag, SSLContext context,
      boolean role, Object data)
      throws IOException, SSLException
   {
      // The no-argument superclass constructor opens no connection, so all traffic goes through
      // the wrapped socket. Its remote port is passed as the port argument to install.
      super();

      install(socket, flag, context, role, socket.getPort(), data);
   }

   /**
    * Returns the socket role.<br>
    * 
    * @return The socket role, which can be CLIENT or SERVER.
    */
   public boolean getRole()
   {
      return role;
   }

   /**
    * Returns the <code>SSLSocket</code> instance information in a string.<br>
    * Most of the information relates to the underlying socket that is used
    * with the <code>SSLSocket</code>.
    * 
    * @return A string representation of this <code>SSLSocket</code>.
    */
   public String toString()
   {
      // The underlying socket field equals this socket when the connection was opened by this
      // object; otherwise the wrapped socket's description is used.
      return
         new StringBuffer("SSLSocket[").append(
            sock == this ? super.toString() : sock.toString()).append("]").toString();
   }

   /**
    * Returns the <code>SSLContext</code> associated with the socket.<br>
    * 
    * @return The <code>SSLContext</code>.
    */
   public SSLContext getContext()
   {
      return cont;
   }

   /**
    * Returns the <code>SSLSession</code> associated with the socket.<br>
    * 
    * @return The <code>SSLSession</code> of the socket's connection.
    */
   public SSLSession getSession()
   {
      // The shared cached session object is returned itself, so calling close on it invalidates
      // the session for every connection using it.
      return conn.session;
   }

   /**
    * Returns the cipher suite negotiated by the SSL connection.<br>
    * 
    * @return The cipher suite name.
    */
   public String getCipherSuite()
   {
      // The negotiated numeric suite code is turned into a name by the context's lookup.
      return SSLContext.getCipherSuite(conn.session.cipherSuite);
   }

   /**
    * Returns the compression method negotiated by the SSL connection.<br>
    * 
    * @return The compression method name.
    */
   public String getCompressionMethod()
   {
      return SSLContext.getCompressionMethod(conn.session.compression);
   }

   /**
    * Returns the certificate chain of the peer.<br>
    * 
    * @return The certificate chain of the peer.
    */
   public SSLCert[] getPeerCertificateChain()
   {
      // The session's own array is returned, so changes a caller makes to it are seen by the
      // session and by other users of it.
      return conn.session.peerCerts;
   }
}
