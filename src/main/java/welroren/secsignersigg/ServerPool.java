package welroren.secsignersigg;

import welroren.http.TCPHostPort;

/**
 * The <code>ServerPool</code> interface to a pool of servers.
 */
public interface ServerPool
{
  /**
   * Lookup the TCP HostPort objects serving the given key.<br>
   * <br>
   * @param key the key in the server pool
   * @return an array of TCP HostPort objects
   */
  public TCPHostPort[] lookupHosts( String key );
  
  /**
   * Queries the values from the given server.<br>
   * <br>
   * @param hostPort the host and port from which to get the values
   * @param updateKey the key which must be given to ensure the update right
   * @return the values
   * @throws SecSignerException if the query fails
   */
  public String[] queryValues( TCPHostPort hostPort, String updateKey ) 
    throws SecSignerException;
  
  /**
   * Registers at the given server.<br>
   * <br>
   * @param hostPort the host and port at which to register
   * @param updateKey the key which must be given to ensure the update right
   * @throws SecSignerException if the registration fails
   */
  public void registerPath( TCPHostPort hostPort, String updateKey ) 
    throws SecSignerException;
  
  /**
   * Queries whether the server pool is available.<br>
   * <br>
   * @return true if available, false if not
   */
  public boolean isAvailable();
}
