/*
 * Builds configuration property names: host and port get a suffix only for a non-negative index,
 * so index 2 gives secrouter.secpki.host.2 and -1 gives secrouter.secpki.host, while the TLS
 * certificate lookup always appends the index and yields null when the property is unset.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPkiApiOptions;

public class PortalApiOptions extends SecPkiApiOptions
{
	public String getSecAppServerPropName(int securityIndex)
	{
		return "secrouter.secpki.host" + (securityIndex < 0 ? "" : "." + securityIndex);
	}

	public String getSecAppServerPortPropName(int securityIndex)
	{
		return "secrouter.secpki.port" + (securityIndex < 0 ? "" : "." + securityIndex);
	}
	
	public String getSecAppServerTlsCert(int securityIndex)
	{
		return getProperties().getProperty("secrouter.secpki.tlscert." + securityIndex, null);
	}
}
