package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;

/**
 * Like a HttpRequest. but routes its requests to backend servers. Extends the HttpRequest class with
 * methods to read the mapped target host, port, path.
 */
class TargetRoutingStream extends HttpRequest
{

  private boolean secure;

  private String host2;

  private int port2;

  private String path2;

  private String target;

  private int mappingType;

  /**
   * Mapping for the virtual web hosts.
   */
  private ReadOnlyMap<String, HostMapping> mappings;

  /**
   * Mapping for the requested paths.
   */
  private HostMapping mapping;

  /**
   * Error message if no path mapping was found.
   */
  private String error;


  /**
   * The mappings must be set before parseHeaders, because filterHeader reads them while the
   * headers are parsed.
   */
  public TargetRoutingStream(InputStream is,
                             ReadOnlyMap<String, HostMapping> mappings)
    throws SecSignerException, IOException
  {
    super(is, false);
    this.mappings = mappings;
    parseHeaders(is);
    // The host mapping is applied to the request header line as 
    // an overloaded method.
    if (null == this.getTargetHost())
    {
    }
  }


  @Override
  protected String filterHeader(String header)
    throws SecSignerException
  {
    // Looks up the host first and falls back to the "*" entry; with neither, the request is
    // rejected.
    String host = getHost();
    mapping = mappings.get(host);
    if (null == mapping)
    {
      mapping = mappings.get("*"); // incoming for all hosts
      if (null == mapping)
      {
        throw new SecSignerException(
            "No mapping for virtual host name \""
          + host + "\" configured.");
      }
      Logger.logDebug("Using the default target (*) for the virtual host name \"" +
                     host + "\".");
    }
    // target is first set from the host mapping and may be overwritten by the path mapping below.
    target = mapping.getPath();
    mappingType = mapping.getMappingType();
    
    // Map the path to a host and port.
    String path = stripStartSecAuth(getPath());
    selectPathMapping(path);
    // If no path mapping was found, host2 is null and the header is "Host: null:0"; getError then
    // explains why.
    return "Host: " + host2 + ":" + port2;
  }

  
  private final void selectPathMapping(String path)
  {
    // Falls back to the host's default mapping, so null only comes back when no default is
    // configured.
    PathMapping path2 = mapping.getMapping(path);
    if (null == path2)
    {
      error = 
        "No mapping for virtual path \"" + path +"\" configured.";
      Logger.logTrace(error);
      return;
    }
    this.secure = path2.isSecure();
    this.host2 = path2.resolve(getHost());
    this.port2 = path2.getPort();
    this.path2 = path2.getVirtualPath();
    this.target = path2.getTarget();
  }

  
  /**
   * Cuts the path at the last "/~~~startSecAuth~~" marker; for example "/app/~~~startSecAuth~~x"
   * becomes "/app". A marker at index 0 is left in place.
   */
  private static String stripStartSecAuth(String path)
  {
    final String flag = "/~~~startSecAuth~~";
    int p = path.lastIndexOf(flag); // position
    if (p > 0)
    {
      path = path.substring(0, p);
    }
    return path;
  }
  

  public String getTargetHost()
  {
    return this.host2;
  }


  public int getTargetPort()
  {
    return this.port2;
  }


  public boolean isSecure()
  {
    return this.secure;
  }
  
  public String getTargetPath()
  {
    return this.path2;
  }


  public String getTarget()
  {
    return this.target;
  }
  
  
  public int getMappingType()
  {
    return this.mappingType;
  }
  
  
  public String getError()
  {
    return this.error;
  }

}
