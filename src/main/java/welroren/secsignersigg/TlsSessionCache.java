package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * Caches TLS sessions and session tickets for {@link TlsRecordStream} instances and
 * removes expired sessions in a background thread.
 */
public abstract class TlsSessionCache extends TlsContextHolder implements Runnable
{
	private HashMap<ByteArray, SessionTicketEntry> ticketCache
		= new HashMap<ByteArray, SessionTicketEntry>();
	
	private Hashtable<ByteArray, Object[]> sessionIdCache =
		new Hashtable<ByteArray, Object[]>();
	
	private HashMap<ByteArray, Long> ticketTimes = new HashMap<ByteArray, Long>();
	
	/**
	 * Time after which cached sessions will be cleared.
	 */
	private long sessionLifetimeMillis;
	
	/**
	 * Creates an instance and starts the clean-up thread.
	 *
	 * @param random Randomness source.
	 * @param sessionLifetimeSeconds Session lifetime in seconds
	 */
	protected TlsSessionCache (SecureRandomSource random, long sessionLifetimeSeconds)
	{
		super(random);		
		// Example: 300 seconds gives 300000 ms.
		sessionLifetimeMillis = sessionLifetimeSeconds * 1000;
		Thread t = new Thread(this);
		// A daemon thread, so this endless clean-up loop does not keep the JVM from exiting.
		t.setDaemon(true);
		t.setName ("TlsServerContext-" + ThreadNameUtil.getThreadName (t) + '>'
			+ ThreadNameUtil.getCurrentThreadName ());
		t.start();
	}
	
	public void addSession (byte[] sessionId, AeadCipherBase aeadCipher,
		X509Cert[] chain)
	{
		if (null != sessionId)
		{
			// Entry layout is cipher state, certificate chain, and last-use time in milliseconds.
			// run() reads index 2 when expiring entries.
			Object[] o = new Object[3];
			o[0] = aeadCipher;
			o[1] = chain;
			o[2] = Long.valueOf(System.currentTimeMillis());
			synchronized (sessionIdCache)
			{
				sessionIdCache.put(new ByteArray(sessionId), o);
			}
			Logger.logDump("Added TLS sessionId to the cache: " + HexUtil.toHex(sessionId));
		}
	}
	
	public Object[] getSession (byte[] sessionId)
	{
		Object[] o = null;
		synchronized (sessionIdCache)
		{
			o = sessionIdCache.get(new ByteArray(sessionId));
		}
		if (null != o)
		{
			// update last-use timestamp
			o[2] = Long.valueOf(System.currentTimeMillis());
		}
		return o;
	}

	public void removeSession (byte[] sessionId)
	{
		synchronized (sessionIdCache)
		{
			sessionIdCache.remove(new ByteArray(sessionId));
		}
	}

	public void addSessionTicket (SessionTicketEntry sessionEntry)
	{			
		// Both ticket maps are locked with sessionIdCache, the same lock run() uses, so the two
		// maps change together.
		synchronized (sessionIdCache)
		{
			ticketCache.put(new ByteArray(sessionEntry.getSessionId()), sessionEntry);
			ticketTimes.put(new ByteArray(sessionEntry.getSessionId()),
				Long.valueOf(System.currentTimeMillis()));
		}
		Logger.logDump("Added TLS session ticket with ID "
			+ HexUtil.toHex(sessionEntry.getSessionId()) + " to the cache.");
	}

	public SessionTicketEntry takeSessionTicket (byte[] ticketIdentity)
	{
		SessionTicketEntry se = null;
		synchronized (sessionIdCache)
		{
			// Taking a ticket removes it, so each ticket can be redeemed only once.
			se = ticketCache.remove(new ByteArray(ticketIdentity));
			ticketTimes.remove(new ByteArray(ticketIdentity));
		}
		return se;
	}

	/**
	 * The instance that is used to decrypt client-side stored session tickets.
	 *
	 * @param hostname  Host name or null.
	 * @return The decryptor for session tickets.
	 * @throws TlsException A connection error as cause.
	 */
	public abstract TlsTicketDecryptor getTicketDecryptor (String hostname)
		throws TlsException;

	/**
	 * Selects the Application-Layer Protocol Negotiation (ALPN) from the given list for the given
	 * host.
	 *
	 * @param protocols  A list of protocol identifiers.
	 * @param hostname   Host name or null.
	 * @return           The ID of the accepted protocol or null.
	 */
	public abstract byte[] selectAlpnProtocol (byte[][] protocols, String hostname);
	
	/**
	 * Removes sessions not used within the session lifetime, every 10 seconds.
	 */
	@Override
	public void run()
	{	
		while(true)
		{
			// This size check is done without the lock and only skips work. The removal itself
			// runs under the lock.
			int n = sessionIdCache.size();
			if (n > 0)
			{
				// check last-use time
				synchronized (sessionIdCache)
				{
					long l = System.currentTimeMillis();
					sessionIdCache.values().removeIf(os -> {
						if (null != os)
						{
							return (l - (long)os[2] > sessionLifetimeMillis);
						}
						return false;
					});
				}
			}
			
			if (!ticketTimes.isEmpty())
			{
				synchronized (sessionIdCache)
				{
					long l = System.currentTimeMillis();
					ticketTimes.values().removeIf(t -> l - t > sessionLifetimeMillis);
					// Tickets whose time entry has just expired are dropped from the ticket map
					// too. A ticket's time is set when it is added and is never refreshed.
					ticketCache.keySet().retainAll(ticketTimes.keySet());
				}
			}
			
			// if cache is empty, there is no sync overhead at all.
			try { Thread.sleep (1000*10); } catch (InterruptedException e)
			{ Logger.logTrace ("TLS session clean-up thread interrupted: " + e.getMessage()); }
		}
	}
}
