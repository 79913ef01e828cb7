/*
 * Keeps a cache of negotiated SSL session parameters so that a later connection can resume with
 * the same cipher suite, compression method and master secret. Client and server sessions are kept
 * apart, each role in its own static doubly linked list with the newest entry at the head. Server
 * sessions are found by session identifier and context, and client sessions by a peer address
 * key, context and port, with verify checking both against the offered suites and compression methods.
 * Expired entries met during a search are unlinked. A connection calls install to link a session
 * and register as a user, then release when finished; release trims the list through setCacheSize
 * once the idle count passes the limit.
 */
package com.ibm.sslight;

import java.security.SecureRandom;

/**
 * The session information required for SSL client and server connections.
 * <p>
 * A <code>SSLSession</code> stores the master secret for an SSL session. It can
 * be used to rapidly establish a new connection to the same server as an
 * existing connection. SSL sessions are cached and associated with an SSL
 * context.
 */
public class SSLSession
{
   /** Source control identification. */
   static final String SCCS_SOURCE = new String("src/com/ibm/sslight/src/SSLSession.java, Java_SSL.SSLight, jsk4c, jsk4c000615");

   static final String SCCS_VERSION = new String("1.11");

   static final String SCCS_DATE = new String("00/07/10 07:13:18");

   /**
    * The session type. This is set when the session is created and never
    * changes.<br>
    */
   private int role;

   /** A client SSL session. */
   public static final int CLIENT = 0;

   /** A server SSL session. */
   public static final int SERVER = 1;

   /**
    * If a socket is using this session it should not be removed from the cache
    * until its usage count is zero.<br>
    */
   private int useCount;

   /** This indicates whether the session is in the cache list.<br> */
   private boolean inList;

   /** The next session in the cache list.<br> */
   private SSLSession next;

   /** The previous session in the cache list.<br> */
   private SSLSession prev;

   /**
    * The time at which the session expires.<br>
    */
   private long expiry;

   /**
    * The maximum number of client and server SSL sessions that will be cached.<br>
    */
   private static int[] cacheSize = new int[2];

   static
   {
      // Each role starts with a limit of 100 idle cached sessions; setCacheSize changes it at run
      // time.
      cacheSize[CLIENT] = 100;
      cacheSize[SERVER] = 100;
   }

   /**
    * The head of the list of cached client and server SSL sessions.<br>
    */
   private static SSLSession[] cacheHead = new SSLSession[2];

   /**
    * The current number of cached client and server SSL sessions.<br>
    */
   private static int[] cachedCount = new int[2];

   /** The original key for a client session.<br> */
   private byte[] sessionKey;

   /** The server session identifier.<br> */
   byte[] sessionId;

   /** The SSL port of a client session.<br> */
   private int peerPort;

   /** The id of the context this session belongs to.<br> */
   int contextId;

   /** The compression method negotiated for this session.<br> */
   byte compression;

   /** The cipher suite negotiated for this session.<br> */
   short cipherSuite;

   /** Certificates from the peer in client and server mode.<br> */
   SSLCert[] peerCerts;

   /** The certificate of the peer.<br> */
   SSLCert peerCert;

   /** This session's master secret or pre-master secret.<br> */
   byte[] masterSecret;

   /**
    * Initially true, it is set to invalid if the session is closed, expires or
    * there is a failure.<br>
    */
   boolean valid = true;

   /**
    * This session has not been completely established.<br>
    */
   boolean dirty = false;

   /**
    * A pending session that is not yet active.<br>
    */
   boolean pending = false;

   /**
    * The random source used to generate new session identifiers.<br>
    */
   private static final SecureRandom idRandom = new SecureRandom();

   /**
    * Generate a new session identifier.<br>
    * 
    * @return The session identifier.
    */
   static synchronized byte[] newSessionId()
   {
      // Identifiers are always 16 bytes, and findServer only accepts an offered identifier of
      // exactly the same length.
      byte[] sid = new byte[16];

      /*
       * The session ID is filled with bytes from a cryptographic random
       * source.
       */
      idRandom.nextBytes(sid);

      return sid;
   }

   /**
    * Determine whether this session is compatible with the specified list of
    * compression methods and cipher suites.<br>
    * 
    * @param compress the compression methods supported.
    * @param suite the cipher suites supported.
    * @return true if all parameters are satisfied.
    */
   private boolean verify(byte[] compress, short[] suite)
   {
      int i = 0;
      // Linear search in which the session's own cipher suite must appear somewhere in the offered
      // list; suite must not be null, since its length is read unconditionally.
      while (i < suite.length && suite[i] != cipherSuite)
      {
         i++;
      }
      if (i == suite.length)
      {
         return false;
      }

      // A null compression list accepts only method 0. For example, a session negotiated with
      // compression 1 fails when compress is null, but passes with {0, 1}.
      if (compress == null)
      {
         if (compression != 0)
         {
            return false;
         }
      }
      else
      {
         i = 0;
         while (i < compress.length && compress[i] != compression)
         {
            i++;
         }
         if (i == compress.length)
         {
            return false;
         }
      }

      return true;
   }

   /**
    * Expire a cached session.<br>
    * 
    * @param session the session to expire.
    * @param updatePool update the pool of free sessions.
    */
   static void expire(SSLSession session, boolean updatePool)
   {
      // With updatePool set the session is invalidated, and it leaves the idle count only if no
      // connection holds it. Release passes false because an invalid session it releases was never
      // added to that count.
      if (updatePool)
      {
         session.valid = false;
         if (session.useCount == 0)
         {
            cachedCount[session.role]--;
         }
      }

      // Unlinking leaves the session's own next and prev untouched, so the search loops in
      // findServer, findClient and setCacheSize can keep walking through session.next or
      // session.prev after expiring it.
      if (session.inList)
      {
         session.inList = false;
         if (session.prev != null)
         {
            session.prev.next = session.next;
         }
         else
         {
            cacheHead[session.role] = session.next;
         }
         if (session.next != null)
         {
            session.next.prev = session.prev;
         }
      }
   }

   /**
    * Install a session and its connection.<br>
    * 
    * @param session the session to install.
    * @param conn the connection using the session.
    */
   static synchronized void install(SSLSession session, SSLConnection conn)
   {
      int role = session.role;

      // A listed session with no users is counted in cachedCount as idle, so taking it back into
      // use must remove it from that count before useCount rises.
      if (session.inList && session.useCount == 0)
      {
         cachedCount[role]--;
      }

      // A null connection links the session into the cache without recording any user.
      if (conn != null)
      {
         conn.inUse = true;
         session.useCount++;
      }

      // A session without an identifier cannot be resumed, so it is invalidated and never linked
      // into the list.
      if (session.sessionId == null)
      {
         session.valid = false;
      }

      // New sessions are pushed at the head, so each list runs newest first and setCacheSize trims
      // from the tail, where the earliest installed sessions sit.
      if (session.inList == false && session.valid)
      {
         session.inList = true;
         if (cacheHead[role] != null)
         {
            cacheHead[role].prev = session;
         }
         session.next = cacheHead[role];
         session.prev = null;
         cacheHead[role] = session;
      }
   }

   /**
    * Release a client or server session cached for an SSL connection.<br>
    * 
    * @param session the session to release.
    * @param conn the client or server connection to release.
    * @param keepValid false to invalidate the session.
    * @return true if the session is valid.
    */
   static synchronized boolean release(SSLSession session, SSLConnection conn,
      boolean keepValid)
   {
      int role = session.role;

      /*
       * If a session has expired then it is marked invalid.
       */
      if (System.currentTimeMillis() >= session.expiry)
      {
         // An expired session is forced invalid. Because valid becomes valid AND keepValid, a session
         // never turns valid again once it has been invalidated.
         keepValid = false;
      }
      session.valid = session.valid && keepValid;

      // Guards against releasing the same connection twice, because install set inUse and useCount
      // has to drop exactly once for each install.
      if (conn.inUse == false)
      {
         /*
          * The connection does not hold the session.
          */
         return false;
      }
      conn.inUse = false;

      session.useCount--;

      // An invalid session is unlinked without changing the count. A valid listed session whose
      // last user leaves becomes idle and is counted. With a limit of 100, the 101st idle session
      // makes setCacheSize run with the same limit, which trims the list back to 100.
      if (session.valid == false)
      {
         expire(session, false);
      }
      else if (session.inList && session.useCount == 0)
      {
         if (++cachedCount[role] > cacheSize[role])
         {
            setCacheSize(role, cacheSize[role]);
         }
      }

      return session.valid;
   }

   /**
    * Construct a new server session.<br>
    * 
    * @param contextId the id of the context.
    * @param compress the negotiated compression algorithm.
    * @param suite the negotiated cipher suite.
    * @param timeout the session lifetime in milliseconds.
    */
   SSLSession(int contextId, byte compress, short suite, int timeout)
   {
      role = SERVER;
      // Expiry is an absolute wall-clock time in milliseconds, and every lookup compares it
      // against the current time.
      expiry = System.currentTimeMillis() + timeout;
      sessionId = newSessionId();
      this.compression = compress;
      cipherSuite = suite;
      this.contextId = contextId;
   }

   /**
    * Find a server session that matches the supplied parameters.<br>
    * 
    * @param id the session identifier.
    * @param contextId the id of the context.
    * @param compress the compression methods supported.
    * @param suite the cipher suites supported.
    * @return a matching session or null if no matching session exists.
    */
   static synchronized SSLSession findServer(byte[] id, int contextId,
      byte[] compress, short[] suite)
   {
      SSLSession session;
      byte[] sid;
      long time;
      int i;

      /*
       * No session identifier must mean no session.<br>
       */
      if (id == null)
      {
         // Without an identifier the client is not asking to resume, so there is nothing to match.
         return null;
      }

      time = System.currentTimeMillis();

      for (session = cacheHead[SERVER]; session != null; session = session.next)
      {
         // An expired session is unlinked and counted out of the pool, and the walk continues
         // through its preserved next pointer.
         if (time >= session.expiry)
         {
            expire(session, true);
            continue;
         }
         /*
          * Check session identifiers.
          */
         if (session.sessionId == null)
         {
            continue;
         }
         if (session.sessionId.length != id.length)
         {
            continue;
         }
         sid = session.sessionId;
         int ss = 0;
         int os = 0;
         // The loop counts i down from the length while os and ss walk forward from 0. A mismatch
         // breaks with i still 0 or more, so i ends at -1 only when all bytes match; for 16
         // matching bytes, i goes from 16 to -1.
         for (i = id.length; --i >= 0; os++, ss++)
         {
            if (sid[os] != id[ss])
            {
               break;
            }
         }
         // Besides an identical identifier, the session must belong to the same context and
         // still fit the suites and compression methods the client now offers.
         if (i >= 0 || contextId != session.contextId || !session.verify(compress, suite))
         {
            continue;
         }

         return session;
      }

      return null;
   }

   /**
    * Create a client SSL session.<br>
    * 
    * @param contextId the id of the context.
    * @param key the session key (server SSL socket address).
    * @param remotePort the server SSL port number.
    * @param timeout the session lifetime in milliseconds.
    */
   SSLSession(int contextId, byte[] key, int remotePort, int timeout)
   {
      role = CLIENT;
      expiry = System.currentTimeMillis() + timeout;
      sessionKey = key;
      peerPort = remotePort;
      this.contextId = contextId;
   }

   /**
    * Find or construct a client SSL session.<br>
    * 
    * @param contextId the id of the context.
    * @param compress the compression algorithms supported.
    * @param suite the cipher suites supported.
    * @param key the session key (server SSL socket address).
    * @param remotePort the server SSL port number.
    * @param timeout the timeout of a new session in milliseconds.
    */
   static synchronized SSLSession getOrCreate(int contextId, byte[] compress,
      short[] suite, byte[] key, int remotePort, int timeout)
   {
      SSLSession session;

      if (key == null)
      {
         // The key identifies the server, so without it no client session can be looked up or
         // created.
         return null;
      }

      // findClient ignores the timeout. A newly built session is returned without being installed,
      // so the caller must still install it before it can be cached.
      session = findClient(contextId, compress, suite, key, remotePort, timeout);
      if (session == null)
      {
         // A new session has no identifier until one is assigned. Install invalidates and skips
         // sessions without one.
         session = new SSLSession(contextId, key, remotePort, timeout);
      }

      return session;
   }

   /**
    * Find a client session that matches the supplied parameters.<br>
    * 
    * @param contextId the id of the context.
    * @param compress the compression algorithms supported.
    * @param suite the cipher suites supported.
    * @param key the session key (server SSL socket address).
    * @param remotePort the server SSL port number.
    * @return a matching session or null if no matching session exists.
    */
   static synchronized SSLSession findClient(int contextId, byte[] compress,
      short[] suite, byte[] key, int remotePort, int timeout)
   {
      SSLSession session;
      byte[] sid;
      long time;
      int i;

      if (key == null)
      {
         return null;
      }

      time = System.currentTimeMillis();

      for (session = cacheHead[CLIENT]; session != null; session = session.next)
      {
         if (time >= session.expiry)
         {
            expire(session, true);
            continue;
         }
         // A port of 0 on either side acts as a wildcard. For example, a session stored with
         // peerPort 0 matches any remotePort, while ports 443 and 8443 never match each other.
         if (session.peerPort != remotePort && session.peerPort != 0 && remotePort != 0)
         {
            continue;
         }
         // The stored key is compared byte by byte over the length of the supplied key, so the
         // stored key must be at least that long.
         sid = session.sessionKey;
         int ss = 0;
         int os = 0;
         for (i = key.length; --i >= 0; os++, ss++)
         {
            if (sid[os] != key[ss])
            {
               break;
            }
         }
         if (i >= 0 || contextId != session.contextId || !session.verify(compress, suite))
         {
            continue;
         }

         return session;
      }

      return null;
   }

   /**
    * Determine whether the session associated with an SSLSocket is valid.<br>
    * 
    * @param session the session to check.
    * @param conn the session&apos;s connection.
    * @return true if the session is still valid.
    */
   static synchronized boolean isValid(SSLSession session, SSLConnection conn)
   {
      /*
       * The session may be marked invalid due to a failure on another
       * connection that was using this session.  We check for expiry here.
       */
      if (session.valid == false || System.currentTimeMillis() >= session.expiry)
      {
         // Releasing with keepValid false invalidates the session and unlinks it, and it also ends this
         // connection's use of it, so the caller must not release the connection again.
         release(session, conn, false);
      }

      return session.valid;
   }

   /**
    * Close this session.<br>
    */
   public void close()
   {
      // The session is invalidated for every connection sharing it. If it is cached, it is also
      // unlinked and removed from the idle count when unused, under the lock that guards the lists.
      synchronized (SSLSession.class)
      {
         valid = false;
         if (inList)
         {
            expire(this, true);
         }
      }
   }

   /**
    * Returns a copy of the session identifier.<br>
    * 
    * @return A copy of the session identifier. A heap object is returned to
    *         ensure that the session identifier for an active session cannot be
    *         modified.
    */
   public byte[] getSessionId()
   {
      // Returning a copy keeps callers from altering the stored identifier. sessionId must be set,
      // and the client constructor does not set it.
      byte[] sid = new byte[sessionId.length];

      System.arraycopy(sessionId, 0, sid, 0, sid.length);
      return sid;
   }

   /**
    * Returns a copy of the master secret established on this session.<br>
    * 
    * @param cont the <code>SSLContext</code> associated with the session.
    * @return The master secret or a null if the context does not match the
    *         session.
    */
   public byte[] getMasterSecret(SSLContext cont)
   {
      byte[] secret;

      /*
       * If the context used to generate this call is not the same context that
       * created the session then do not return any information on the session.
       */
      if (cont == null || cont.id != contextId)
      {
         return null;
      }

      secret = new byte[masterSecret.length];
      // A copy is returned so that callers cannot alter the stored secret.
      System.arraycopy(masterSecret, 0, secret, 0, secret.length);

      return secret;
   }

   /**
    * Set the maximum number of cached SSL sessions. Note that this applies
    * across all SSL contexts, and the size must be set for a client or server
    * SSL session individually.
    * 
    * @param type the type of session.
    * @param size the maximum number of SSL sessions to cache.
    */
   public static synchronized void setCacheSize(int type, int size)
   {
      // Any type other than 0 or 1 is ignored, and the limit stays unchanged.
      if (type != CLIENT && type != SERVER)
      {
         // session type must be client or server
         return;
      }

      if (size < 0)
      {
         // A negative size is treated as 0, which trims every idle session from that role's list.
         size = 0;
      }

      if (cachedCount[type] > size)
      {
         /*
          * Bring the actual size into line with the maximum size.  Expired
          * sessions are removed first, then sessions from the tail of the list.
          */
         SSLSession session = null;
         SSLSession last = null;
         long time = System.currentTimeMillis();

         // The first pass expires stale sessions and also finds the last one still listed. The
         // second pass walks back from there through prev, expiring the least recently installed
         // idle sessions until the idle count fits the limit.
         for (session = cacheHead[type]; session != null; session = session.next)
         {
            if (time >= session.expiry)
            {
               expire(session, true);
            }
            else
            {
               last = session;
            }
         }

         for (session = last; cachedCount[type] > size && session != null; session = session.prev)
         {
            if (session.useCount == 0)
            {
               expire(session, true);
            }
         }
      }

      // The new limit is recorded after trimming, and release later compares against it.
      cacheSize[type] = size;
   }

   /**
    * Returns the set cache size for client or server SSL sessions.<br>
    * 
    * @param type the type of session.
    * @return The current cache size for the type of session.
    */
   public static synchronized int getCacheSize(int type)
   {
      if (type != CLIENT && type != SERVER)
      {
         // session type must be client or server
         return 0;
      }
      return cacheSize[type];
   }

   /**
    * Returns the number of client or server SSL sessions that are actually
    * cached.<br>
    * 
    * @param type the type of session.
    * @return The actual number of cached SSL sessions.
    */
   public static synchronized int getCached(int type)
   {
      if (type != CLIENT && type != SERVER)
      {
         // session type must be client or server
         return 0;
      }
      // Only sessions that are in the list and have no connection using them are counted here.
      return cachedCount[type];
   }

}
