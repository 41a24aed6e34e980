/*
 * Adds an array of SecPKIServer objects to SecPKIResponse through one accessor pair.
 */
package welroren.secsignersigg;

import welroren.bo.SecPKIServer;
import welroren.secpki.api.SecPKIResponse;

public class ServerArrayResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100005L;



	/**
	 * Null until setServers runs; the array reference is kept and returned as is.
	 */
	private SecPKIServer[] servers;



	public ServerArrayResponse() {
		super();
	}

	public ServerArrayResponse(int e, String em) {
		super(e, em);
	}

	public SecPKIServer[]  getServers() {
		return this.servers;
	}

	public void setServers(SecPKIServer[] servers) {
		this.servers = servers;
	}
}
