/*
 * Describes a server by host name and port; validation requires both and caps the host name at 255
 * characters.
 */
package welroren.bo;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class SecPKIServer extends BusinessObject {

	private static final long serialVersionUID = 20230816001L;

	
	
	private String hostname;
	
	private Integer port;
	
	
	private static final String attributeNames[] = {
			"hostname", // 0
			"port",  // 1	
	};

	
	/**
	 * Returns the names of BO attributes
	 * 
	 * @return a String array containing BO attribute names
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
		
	/**
	 * check if attribute values are within allowed range
	 */
	@Override
	public void validate() throws LengthLimitException {

	    // Only these rules run, without the inherited validate, and the null check comes before
	    // the length check so the length is never read on null.
	    final String hostname = getHostname();
        if (hostname == null)
            throw new LengthLimitException(this,"HostName",BoErrorType.REQUIRED);

        if (hostname.length() > 255)
            throw new LengthLimitException(this,"HostName",BoErrorType.TOO_LONG);

        if (getPort() == null)
            throw new LengthLimitException(this, "Port", BoErrorType.REQUIRED);
	}

    public String getHostname() { return hostname; }
    
    public void setHostname (String hostname) { this.hostname = hostname; }
    
    
    public Integer getPort() { return port; }
    
    public void setPort (Integer port) { this.port = port; }
    
    
    @Override
    public String toString() {
        // Either field prints as null when it is unset.
        return this.hostname + " : " + this.port;
    }
    
}
