package welroren.secsignersigg;

import java.util.Hashtable;

import welroren.common.PropertyUtil;

/**
 * The mapping mechanism is used to route requests on a virtual host over to a physically different path
 * on a physically different host.
 */
class HostMapping
{
  /**
   * The default mapping is used as a default in cases where the specified virtual path cannot be found
   * in the path mapping table below.
   */
  private PathMapping defaultMapping;

  /**
   * Maps the path of the incoming URL to a host name, a virtual path, a target and TCP port.
   */
  private Hashtable<String, PathMapping> mappings;

  private String path;

  private int type;
  
  private PlaceholderHtmlPage authConfig;
  
  private HtmlResponseBuilder signConfig;
  
  private PropertyUtil properties;

  private String certPath;

  private String keyPath;
  
  
  /**
   * @return  the mapping for the path, or the default mapping if there is none.
   */
  public PathMapping getMapping(String path)
  {
    // A path with no exact entry gets the default mapping, which may itself be null.
    PathMapping mapping = this.mappings.get(path);
    if (null == mapping)
    {
      return this.defaultMapping;
    }
    else
    {
      return mapping;
    }
  }


  public String getPath()
  {
    return this.path;
  }

  
  public int getMappingType()
  {
    return this.type;
  }


  public PlaceholderHtmlPage getAuthConfig()
  {
    return this.authConfig;
  }


  public HtmlResponseBuilder getSignConfig()
  {
    return this.signConfig;
  }


  public PropertyUtil getProperties()
  {
    return this.properties;
  }


  public String getCertPath()
  {
    return this.certPath;
  }

  
  public String getKeyPath()
  {
    return this.keyPath;
  }
  
}
