package welroren.secpki.api;

import welroren.common.GeneralOptions;

/**
 * Options of a client of the SecPKI API: the SecPKI servers, the data format and the load
 * balancing between the servers.
 *
 * <pre>
 * welroren.secappserver.0=pki.example.org
 * welroren.secappserverport.0=2801
 * welroren.secappserver.tlscert.0=SecPKIServer.der
 * welroren.secappserver.dataformat=soap
 * welroren.loadbalancing.roundrobin=on
 * </pre>
 */
public class SecPkiApiOptions extends GeneralOptions {

	/**
	 * @return the name of the property with the host of SecPKI server <code>index</code>
	 */
	public String getSecAppServerPropName(int index) {
		// A negative index selects the unsuffixed name for a single server: -1 gives
		// "welroren.secappserver", while 0 gives "welroren.secappserver.0".
		return "welroren.secappserver" + (index < 0 ? "" : "." + index);
	}


	/**
	 * @return the name of the property with the port of SecPKI server <code>index</code>
	 */
	public String getSecAppServerPortPropName(int index) {
		// This uses the same suffix scheme as the host name, so host and port of one index always
		// pair up: 2 gives "welroren.secappserverport.2".
		return "welroren.secappserverport" + (index < 0 ? "" : "." + index);
	}


	/**
	 * @return the host of SecPKI server <code>index</code>, or null if not configured
	 */
	public String getSecAppServer(int index) {
		// A negative index reads the unsuffixed key, as built by getSecAppServerPropName.
		return getProperties().getProperty(getSecAppServerPropName(index), null);
	}


	/**
	 * @return the port of SecPKI server <code>index</code>, or -1 if not configured
	 */
	public int getSecAppServerPort(int index) {
		// -1 is no valid TCP port, so it can mark a missing entry.
		return getProperties().getPropertyInt(getSecAppServerPortPropName(index), -1);
	}


	/**
	 * @return the file or URL of the trusted TLS certificate <code>index</code> of the SecPKI
	 *         servers, or null
	 */
	public String getSecAppServerTlsCert(int index) {
		// The index is always appended here, so there is no unsuffixed key as there is for host
		// and port.
		return getProperties().getProperty("welroren.secappserver.tlscert." + index, null);
	}


	/**
	 * @return the trusted TLS certificate <code>index</code> of the SecPKI servers in Base64, or
	 *         null
	 */
	public String getTrustedSecPKIServerTlsCertBase64(int index) {
		return getProperties().getProperty("welroren.secappserver.tlscertbase64." + index, null);
	}


	/**
	 * @return the data format to the SecPKI server: "soap", "application/java-serialized-object"
	 *         (serialized objects over HTTPS) or null (serialized objects over TLS)
	 */
	public String getSecAppServerDataFormat() {
		return getProperties().getProperty("welroren.secappserver.dataformat", null);
	}


	/**
	 * @return <code>true</code> if the requests are spread over the servers in turn;
	 *         <code>false</code> by default, then the servers are tried one after the other.
	 */
	public boolean isLoadbalancingRoundRobin() {
		return isTrue("welroren.loadbalancing.roundrobin", false);
	}


	/**
	 * @return seconds to wait before a server that failed is contacted again; 0 by default
	 */
	public int getLoadbalancingWaitBeforeNewContact() {
		// Read on every call, so a changed property takes effect without a new options object.
		return getProperties().getPropertyInt("welroren.loadbalancing.waitbeforenewcontact", 0);
	}


	/**
	 * @return <code>true</code> if a failed signature request is sent to the other servers;
	 *         <code>false</code> by default.
	 */
	public boolean isLoadbalancingReassignFailedSignRequests() {
		return isTrue("welroren.loadbalancing.reassignfailedsignrequests", false);
	}
}
