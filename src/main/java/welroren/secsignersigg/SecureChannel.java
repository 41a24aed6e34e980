/*
 * Declares secured card access: one call sends data with class, instruction and parameter values
 * under a key dialog, another adds a data object, and one reports availability.
 */
package welroren.secsignersigg;

/**
 * A secure channel to the card
 */
public interface SecureChannel {
    
    byte [] transmitSecure( byte [] data, int cmdClass, byte cmdINS, 
                            int cmdP1, int cmdP2, SecretDialog keys )
                    throws SecSignerException;
    
    boolean isAvailable();
    
    byte [] transmitSecureWithData ( byte[] data, int cmdClass, int cmdINS,
                                     byte[] ddo, byte cmdP0, int cmdP1,
  					         	       int cmdP2) throws SecSignerException;
}
