package welroren.secsignersigg;

import java.util.Hashtable;

import welroren.http.TCPHostPort;

/**
 * This is a cache for established TLS sessions, keyed by TCP host and port.
 */
public class TlsClientSessionCache extends TlsContextHolder implements Runnable
{
 /**
  * This thread is created only by the constructor that takes a timeout and is null otherwise.
  */
 private Thread cleanupThread;
 /**
  * A hash-table containing the cache entries, using the TCP host and port as a key.
  */
 private Hashtable<TCPHostPort,SessionEntry> sessions;
 private Authentication              handler;
 /**
  * The time in milliseconds after which inactive entries are removed.
  */
 private long                        timeoutMillis;

 /**
  * This flag is set by close() and stops the clean-up loop after its current pass.
  */
 private boolean closed;

 /**
  * Creates a session cache with the specified timeout for inactive sessions and starts the clean-up thread.
  * @param  randomSource random source to be used by the TLS protocol
  * @param  timeout       the timeout in seconds after which inactive session entries shall be released
  */
 public TlsClientSessionCache( SecureRandomSource randomSource, long timeout )
 {
  super(randomSource);

  // The timeout is given in seconds and stored in milliseconds; for example, 3600 becomes 3600000.
  this.timeoutMillis = timeout * 1000;
  // A non-null table is what turns caching on for all the cache methods.
  this.sessions       = new Hashtable<TCPHostPort,SessionEntry>();

  // The thread runs as a daemon, so it does not keep the JVM alive.
  cleanupThread = new Thread( this );
  // The thread name also carries the name of the thread that created the cache.
  cleanupThread.setName("TlsClientContext-" + ThreadNameUtil.getThreadName( cleanupThread ) + ">" + ThreadNameUtil.getCurrentThreadName());
  cleanupThread.setDaemon( true );
  cleanupThread.start();
 } // TlsClientSessionCache( SecureRandomSource, long )

 /**
  * Creates an instance without a session cache, so no sessions are stored.
  * @param  randomSource random source to be used by the TLS protocol
  */
 public TlsClientSessionCache( SecureRandomSource randomSource )
 {
  // The sessions map stays null here, so every cache operation does nothing and getSession returns
  // null.
  super( randomSource );
 } // TlsClientSessionCache( SecureRandomSource )
  
 /**
  * Sets the authentication class implementation.
  * @param handler the authentication class implementation
  */
 public void setHandler( Authentication handler )
 {
  this.handler = handler;
 } // setHandler( Authentication )

 /**
  * Returns the authentication class implementation.
  * @return the authentication class implementation
  */
 public Authentication getHandler()
 {
  return handler;
 } // getHandler()

 /**
  * Creates a new session entry for the specified session id and cipher and returns its cache key.
  * @param sessionId      the session id used for resumption
  * @param host           the target host name of the connection for which the session is created
  * @param port           the target port of the connection for which the session is created
  * @param cipher         the cipher the session shall be bound to
  * @param peerKey        the certificates of the peer
  * @param extendedMasterSecret whether the extended master secret extension shall be used
  * @return the cache lookup key or null, if no cache is kept
  */
 public TCPHostPort createSession( byte[] sessionId, String host, int port, AeadCipherBase cipher, X509Cert[] peerKey, boolean extendedMasterSecret )
 {
  TCPHostPort      entryKey;
  SessionEntry     entry;

  // A null return means no cache is kept.
  if (null == sessions) return null;

  // The entry is built outside the lock; only the put is synchronized.
  entry = new SessionEntry( sessionId, cipher, peerKey, extendedMasterSecret );
  // getSession looks up with a new TCPHostPort, so keys must match by host and port, not by
  // identity.
  entryKey = new TCPHostPort( host, port );

  // An existing entry for the same host and port is replaced.
  synchronized (sessions)
  {
   sessions.put( entryKey, entry );
  } // synchronized

  return entryKey;
 } // createSession( byte[], String, int, AeadCipherBase, X509Cert[], boolean )

 /**
  * Adds a new session entry for the specified session id and cipher to an existing or a new cache key.
  * @param sessionId      the session id used for resumption
  * @param sessionKey     the cache key of the entry
  * @param cipher         the cipher the session shall be bound to
  * @param peerKey        the certificates of the peer
  * @param extendedMasterSecret whether the extended master secret extension shall be used
  */
 public void putSession( byte[] sessionId, TCPHostPort sessionKey, AeadCipherBase cipher, X509Cert[] peerKey, boolean extendedMasterSecret )
 {
  SessionEntry     entry;

  // Without a cache this does nothing.
  if (null == sessions) return;

  entry = new SessionEntry( sessionId, cipher, peerKey, extendedMasterSecret );

  synchronized (sessions)
  {
   // Any existing entry under this key is replaced.
   sessions.put( sessionKey, entry );
  } // synchronized
 } // putSession( byte[], TCPHostPort, AeadCipherBase, X509Cert[], boolean )


 /**
  * Returns the session info from the cache for the specified
  * host and port, if such a session info exists; otherwise <code>null</code>.
  * @param host the target host of the requested connection
  * @param port the target port of the requested connection
  * @return the session info, or  <code>null</code>
  */
 public SessionEntry getSession( String host, int port )
 {
  SessionEntry        session = null;

  if (null != sessions)
  {
   // look up the entry
   synchronized (sessions)
   {
    // The lock is held only for the lookup; touch runs outside it.
    session = sessions.get( new TCPHostPort( host, port ) );
   } // synchronized

   // if we found a session entry, update its time stamp to indicate it was used
   if (null != session) session.touch();
  } // if

  // Null both when no cache is kept and when no entry exists for the host and port.
  return session;
 } // getSession()


 /**
  * Clears the whole cache.
  */
 public void clearSessions()
 {
  if (null != sessions)
  {
   synchronized (sessions)
   {
    // The table is replaced rather than emptied, so code that is already waiting on the old
    // table's lock works on the discarded table.
    sessions = new Hashtable<TCPHostPort,SessionEntry>();
   } // synchronized
  } // if
 } // clearSessions()


 /**
  * Ends the cleanup thread.
  */
 public void close()
 {
  closed = true;

  if (null != cleanupThread)
  {
   // Interrupting only wakes the thread from its sleep; the loop ends because closed is now true.
   cleanupThread.interrupt();
   // Setting the field to null makes a second close skip the interrupt.
   cleanupThread = null;
  } // if
 } // close()


 /**
  * This thread removes expired entries from the session cache. It is started during instantiation of the cache, if a timeout
  * is used.
  */
 @Override
 public void run()
 {
  // Only the timed constructor starts this thread, so sessions is never null here; clearSessions
  // only swaps in another table.
  while(!closed)
  {
   // The return value of this call is not used.
   sessions.size();

   // clean up all timed-out elements
   synchronized (sessions)
   {
    // An entry is removed once it has been idle for longer than timeoutMillis; for example, a
    // 60000 ms timeout with an entry that was last touched 60001 ms ago removes it.
    long expiredTime = System.currentTimeMillis();

    // Removing through the values view deletes the entries from the table itself while the lock is
    // held.
    sessions.values().removeIf( (s) -> { if (expiredTime - s.getTimestamp() > timeoutMillis) return true; else return false; } );
   } // synchronized

   try
   {
    // Expired entries are checked every 10 seconds, so an entry can stay up to about 10 seconds
    // past its timeout.
    Thread.sleep( 10000 );
   }
   catch (InterruptedException ex)
   {
    // After an interrupt the loop checks closed again, and ends if close set it.
    Logger.logWarning("TLS session cache clean-up-thread interrrupted during sleep: " + ex.getMessage());
   }
  } // while
 } // run()
} // TlsClientSessionCache
