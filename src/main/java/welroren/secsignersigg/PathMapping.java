package welroren.secsignersigg;

/**
 * A path mapping maps a URL path to a host, port, virtual path and target.
 */
class PathMapping
{

  /**
   * The target host name or '=', if the mapped host name is still the same as the original one.
   */
  private String host;

  /**
   * The TCP port for outgoing connections.
   */
  private int port;

  /**
   * The virtual path.
   */
  private String virtualPath;

  /**
   * The configured target.
   */
  private String target;

  /**
   * HTTP or HTTPS.
   */
  private boolean secure;

  /**
   * @param srcHost
   *        the name of the host the request is received on.
   * @return the configured host, or srcHost if '=' is configured.
   */
  public String resolve(String srcHost) 
  {
    // If an '=' is configured in the host mapping, then keep the original host.
    if ("=".equals(this.host))
    {
      // With "=" configured, the host of the incoming request is used; for example a request to
      // a.example keeps a.example.
      return srcHost;
    }
    return this.host;
  }

  
  public int getPort() 
  {
     return this.port;
  }

  
  public boolean isSecure()
  {
    return this.secure; 
  }
  
  
  public String getVirtualPath()
  {
    return this.virtualPath;
  }

  
  public String getTarget()
  {
    return this.target;
  }
  

  @Override
  public String toString()
  {
    // Example output: "(host:443) (/app) (target)".
    return "(" + this.host + ":" + this.port + ") (" 
          + this.virtualPath + ") (" + this.target + ")";
  }

  
}
