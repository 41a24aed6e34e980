package welroren.secsignersigg;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This limiter stores IP addresses of clients that downloaded documents from shared access links.
 * 
 */
public class DownloadIpLimiter extends Thread {
	/**
	 * This map stores a set of IP addresses of clients for a certain shared access link.
	 */
	private Map<String, Set<InetAddress>>ipsByLink = new HashMap<String,Set<InetAddress>>();
	/**
	 * A new, unknown link is always allowed, even when this value is 0 or less.
	 */
	private int maxIpsPerLink;

	/**
	 * Constructor
	 */
	public DownloadIpLimiter(ServerConfig appServerSettings) {
		// Give the thread a unique name:
		setName("DownloadIpLimiter-" + ThreadNameUtil.getThreadName(this));
		maxIpsPerLink = appServerSettings.getSharedLinkFreeUserDownloadMaxIp();
		Logger.logInfo("Each shared access link of a free user may be downloaded from " + maxIpsPerLink +
			" different IP addresses per day.");
	}

	/**
	 * The method cleans automatically the ips lists per link and can be seen as an interval (once a day),
	 * that clients can again download from the shared access link of other clients.
	 */
	@Override
	public void run() {
		while (true) {
			try {
				// Waits 24 hours between resets. An interrupt only logs and then clears the map
				// early.
				Thread.sleep(1000L * 3600L * 24L);
			} catch (InterruptedException e) {
				Logger.logError("DownloadIpLimiter cleanup thread interrupted during sleep: " +
								e.getMessage());
			}

			// Remove all IP addresses from the client lists: 
			synchronized (ipsByLink) {
				// All links are reset at the same moment, so the limit applies per reset period,
				// not to a rolling day per client.
				ipsByLink.clear();
			}
			Logger.logInfo("Shared link download client IP list reset. All clients are allowed " +
					       "to download from shared access links again.");
		}
	}

	/**
	 * Registers the IP address of a client that downloads a document from a shared access link.
	 * If the number of clients exceed the configured limit then the download of the
	 * document will be rejected.
	 * @param shortId the ID of the accessed shared access link
	 * @param userAlias partially anonymized account user name granting the link
	 * @param originAddr the IP address that accesses the shared access link
	 * @throws DownloadLimitException if the maximum number of clients per link is reached
	 * @see #run()
	 */
	public void registerDownload(String shortId, String userAlias, InetAddress originAddr) 
	throws DownloadLimitException {
		// Check the IP addresses of clients that already used this shared URI. They are stored
		// under the URI's local ID:
		boolean clientAllowed = false;
		String reason = null;
		synchronized (ipsByLink) {
			Set<InetAddress> clientIps = ipsByLink.get(shortId);
			// The first address for a link is always accepted.
			if (clientIps == null) {
				// If the shared access link is not known then store a new set for it:
				clientIps = new HashSet<InetAddress>();
				ipsByLink.put(shortId, clientIps);
				clientAllowed = true;
			} else if (clientIps.contains(originAddr)) {
				// The client's IP address is in the set already:
				Logger.logTrace("Repeated download using the shared access link " + shortId +
					" allowed from " + originAddr.toString() + " and granted by owner '" + userAlias + "'");
				// An address that is already known is allowed no matter how many addresses are
				// stored.
				clientAllowed = true;
			} else {
				// Build a list of IP addresses already known for this shared access link:
				StringBuilder clientIpList = new StringBuilder();
				for (InetAddress clientIp : clientIps) {
					clientIpList.append(clientIp.getHostAddress() + " ");
				}

				// Check whether the limit on the number of clients per link was reached:
				if (clientIps.size() < maxIpsPerLink) {
					clientAllowed = true;
					Logger.logTrace("Download using the shared access link " + shortId +
						" created by '" + userAlias + "' still allowed but the document " +
						"has been downloaded from " + clientIpList + " already within the last day.");
				} else {
					reason = "Download using the shared access link " + shortId +
							 " created by '" + userAlias + "' rejected since the document has been " +
							 "downloaded from " + clientIpList + " already within the last day.";
					Logger.logError(reason);
				}
			}

			// Store the client's IP address:
			if (clientAllowed) {
				clientIps.add(originAddr);
			}
		}
		// The exception is thrown outside the lock, so other downloads are not held while it is
		// built and raised.
		if (!clientAllowed) {
			throw new DownloadLimitException(reason,
					1070009, maxIpsPerLink);
		}
	}
}
