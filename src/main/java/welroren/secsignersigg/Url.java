package welroren.secsignersigg;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Utility class to parse a url into smaller components. Use the methods if same functionality is required.
 */
public class Url
{
  /**
   * Parses the query params into a map with post params.
   *
   * @param query The query string with the post params,
   * @return Map with the params. May be empty but will exist.
   */
  public static Map<String, Object> parseQuery(String query)
  {
    // Null or empty input yields an immutable empty map, so callers must not add to the result in
    // that case.
    if (StringUtil.isNullOrEmpty(query))
    {
      return Collections.emptyMap();
    }
    Map<String, LinkedList<String>> paramCache = new HashMap<String, LinkedList<String>>();
    String[] paramChunks = query.split("&");
    for (String paramChunk : paramChunks)
    {
      // Only the first '=' separates name and value. An empty value is dropped, so "a=" and "a" both
      // give one element and the key ends up with no value.
      String[] paramValue = paramChunk.split("=", 2);
      if (paramValue.length == 2 && paramValue[1].isEmpty())
      {
        paramValue = new String[] { paramValue[0] };
      }
      // Chunks with an empty name, such as "=x" or the empty piece between "&&", are skipped.
      if (ArrayUtils.length(paramValue) < 1 || StringUtil.isNullOrEmpty(paramValue[0]))
      {
        continue;
      }
      // A name ending in "[]" is stored without the suffix, so "foo[]=x,y" and "foo=z" add to the
      // same key "foo".
      if (paramValue[0].endsWith("[]"))
      {
        // do this ahead of time so we know this is for multiple valued handling, something like "foo[]=x,y"
        paramValue[0] = StringUtil.cutEnd(paramValue[0], 2);
        if (paramValue.length >= 2)
        {
          String[] values = paramValue[1].split(",");
          for (String value : values)
          {
            // Repeated keys append, so "a[]=1,2&a[]=3" collects three values under "a".
            paramCache.computeIfAbsent(paramValue[0], s -> new LinkedList<String>()).add(value);
          }
        }
        else
        {
          paramCache.computeIfAbsent(paramValue[0], s -> new LinkedList<String>());
        }
      }
      else if (paramValue.length >= 2)
      {
        paramCache.computeIfAbsent(paramValue[0], s -> new LinkedList<String>()).add(paramValue[1]);
      }
      else
      {
        paramCache.computeIfAbsent(paramValue[0], s -> new LinkedList<String>());
      }
    }
    // Values are collapsed by count: no value maps to null, one value to that String, and more
    // values to the LinkedList itself. Callers must check the type of each value.
    Map<String, Object> finalMap = new HashMap<String, Object>();
    for (Map.Entry<String, LinkedList<String>> entry : paramCache.entrySet())
    {
      if (entry.getValue().isEmpty())
      {
        // empty entry
        finalMap.put(entry.getKey(), null);
      }
      else if (entry.getValue().size() == 1)
      {
        // a single entry
        finalMap.put(entry.getKey(), entry.getValue().getFirst());
      }
      else
      {
        // lets directly add the list here and avoid recreating it
        finalMap.put(entry.getKey(), entry.getValue());
      }
    }
    // lets clear here as we may not need them anymore
    paramCache.forEach((k, v) -> {
      if (v.size() < 2)
      {
        v.clear();
      }
    });
    // Only the cache map is cleared here. The lists with two or more entries still live on as
    // values in finalMap.
    paramCache.clear();
    return finalMap;
  }

  /**
   * construct a URL instance from a URL string
   *
   * @param url the url string
   */
  public Url(String url) throws MalformedURLException
  {
    this.url = url;
    // The first "://" separates the scheme from the rest. Text without it is rejected.
    int i = url.indexOf("://");
    if (0 > i)
    {
      throw new MalformedURLException("Missing :// in URL " + url);
    }
    scheme = url.substring(0, i);
    String sl = scheme.toLowerCase();
    // Only these four schemes get a default port. Any other scheme keeps -1 unless a port is given
    // explicitly.
    switch (sl)
    {
    case "http":
      port = 80;
      break;
    case "https":
      port = 443;
      break;
    case "ldap":
      port = 389;
      break;
    case "ldaps":
      port = 636;
    }
    if ("file".equals(sl))
    {
      // skip the leading slashes of the path
      for (i += 3; i < url.length() && '/' == url.charAt(i); i++);
      path = url.substring(i);
      // file urls are not split into host, port and query params
      return;
    }
    // From here on i points just past "://", at the start of the host.
    i += 3;
    int slash = url.indexOf('/', i);
    int semicolon = url.indexOf(';', i);
    int questionmarkx = url.indexOf('?', i);
    int e = slash > 0 ? (semicolon > 0 ? Math.min(slash, semicolon) : slash) : semicolon;
    if (e < 0 && questionmarkx > 0)
    {
      // no slash or semicolon but a ?, so this marks the url parameters
      e = questionmarkx;
    }
    String domain;
    if (e > 0)
    {
      domain = url.substring(i, e);
      path = url.substring(e);
      // split off the query params following the path
      questionmarkx = url.indexOf('?', e);
      if (questionmarkx > 0)
      {
        // now we have query params with the standard format ?q=name
        path = url.substring(e, questionmarkx);
        query = url.substring(questionmarkx + 1);
        if (path.isEmpty())
        {
          path = null; // no path before the query params
        }
      }
    }
    else
    {
      domain = url.substring(i);
    }
    // For a bracketed IPv6 host, only a colon after ']' counts as the port separator, so
    // "[::1]:8443" keeps "[::1]" as the host.
    int colon = domain.indexOf(':');
    // for an IPv6 address like https://[::1] the port follows the closing bracket
    if (domain.startsWith("["))
    {
      colon = domain.indexOf(':', domain.indexOf(']'));
    }
    if (0 < colon)
    {
      host = domain.substring(0, colon);
      int res = 0;
      try
      {
        res = Integer.parseInt(domain.substring(colon + 1));
      }
      catch (NumberFormatException ex)
      {
        throw new MalformedURLException("Port must be int: " + url);
      }
      if (res != port)
      {
        port = res;
        portSpecified = true;
      }
    }
    else
    {
      host = domain;
    }
  }

  /**
   * Gets scheme (protocol)
   *
   * @return the scheme
   */
  public String getScheme()
  {
    return scheme;
  }

  /**
   * Gets the hostname
   *
   * @return the hostname
   */
  public String getHost()
  {
    return host;
  }

  /**
   * Get the Port
   *
   * @return the port, -1 if no port specified
   */
  public int getPort()
  {
    return port;
  }

  /**
   * Get the document path
   *
   * @return the path, "/" for http(s) and "*" otherwise if none specified
   */
  public String getPath()
  {
    if (null != path)
    {
      return path;
    }
    String sl = scheme.toLowerCase();
    if ("http".equals(sl) || "https".equals(sl))
    {
      return "/";
    }
    return "*";
  }
  public String getQuery()
  {
    return query;
  }
  public void setQuery(String q)
  {
    // Clears the cached string. getUrl rebuilds it on the next call.
    url = null; // invalidate last result as, well, it is now invalid
    query = q;
  }

  /**
   * Get full URL
   *
   * @return the URL
   */
  public String getUrl()
  {
    return build(false, true);
  }
  public String  build(boolean incPort, boolean incQuery)
  {
    // The port is written when asked for or when it was given explicitly. With incPort and an
    // unknown scheme this writes ":-1".
    url = scheme + "://" + host + (incPort || portSpecified ? ":" + port : "") + (path == null ? "" : path);
    if (incQuery)
    {
      if (null != query)
      {
        url += "?" + query;
      }
    }
    return url;
  }
  /**
   * Get base URL
   *
   * @return the URL
   */
  public String getBaseUrl()
  {
    return scheme + "://" + host + (portSpecified ? ":" + port : "");
  }

  /**
   * Get the url as string
   */
  @Override
  public String toString()
  {
    return getUrl();
  }

  /**
   * Constructs the filename from the path
   *
   * @return the filename or NULL if the path is null.
   */
  public static String getFileName(String path)
  {
    if (null == path)
    {
      return null;
    }
    int i = path.lastIndexOf('/');
    if (i < 0)
    {
      // MAYBE WE HAVE A FILE PATH, SO ITS A BACKSLASH
      i = path.lastIndexOf('\\');
    }
    // With no separator the whole path is the file name. "a/b\c" splits at '/' because the forward
    // slash is tried first.
    return path.substring(i < 0 ? 0 : i + 1);
  }

  /**
   * Get the local IP address. Collects the non-loopback, non-multicast IPv4 addresses of
   * all network interfaces and falls back to the address of the local host.
   *
   * @return the local IP address or a list of IP addresses in IPv4 format. IPv6 is not handled at the moment.
   *
   * @throws SocketException
   * @throws UnknownHostException
   */
  public static String getLocalIp() throws SocketException, UnknownHostException
  {
    StringBuilder ips = new StringBuilder();
    Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
    while (networks.hasMoreElements())
    {
      NetworkInterface network = networks.nextElement();
      Enumeration<InetAddress> niAddresses = network.getInetAddresses();
      while (niAddresses.hasMoreElements())
      {
        InetAddress niAddress = niAddresses.nextElement();
        if (niAddress instanceof Inet4Address && !niAddress.isLoopbackAddress() && !niAddress.isMulticastAddress())
        {
          ips.append(niAddress.getHostAddress()).append(" ");
        }
      }
    }
    String ip = ips.toString().trim();
    if (ip.isEmpty())
    {
      // Used only when no interface has a suitable IPv4 address. Several addresses are returned
      // space separated.
      ip = InetAddress.getLocalHost().getHostAddress();
    }
    return ip;
  }

  /**
   * Evaluates if the given url contains a scheme (../../xy vs. http://...xy).
   *
   * @param a http url or simply a string
   *
   * @return true if it looks like a well formed url (contains ://)
   */
  public static boolean hasScheme(String a)
  {
    return a.contains("://");
  }

  /**
   * Get the domain of a URL without the server host, that is the part after the first dot up to
   * the port or path. http://host1.example.com:9292 yields example.com
   *
   * @param url http url
   *
   * @return base domain
   *
   * @throws SecSignerException if there is no DNS separator
   */
  public static String getDomain(String url) throws SecSignerException
  {
    int index = url.indexOf('.');
    if (0 > index)
    {
      throw new SecSignerException("No domain in URL \"" + url + "\".");
    }
    String base = url.substring(index + 1);
    int i = base.indexOf(':');
    if (0 > i)
    {
      i = base.indexOf('/');
    }
    return i > -1 ? base.substring(0, i) : base;
  }

  public static String appendQuery(String url, String query)
  {
    if (null == query || null == url)
    {
      return url;
    }

    // Any '?' already present means a query exists, so the new part is joined with '&'.
    if (0 > url.lastIndexOf('?'))
    {
      return url + "?" + query;
    }
    return url + "&" + query;
  }

  public static String appendParam(String base, Pair<String, Object> entry)
  {
    if (null == entry || null == base)
    {
      return base;
    }
    StringBuilder b = new StringBuilder();
    // assume query for now, but hash param sounds valid too
    b.append(base);
    if(base.lastIndexOf('?') > -1)
    {
      b.append("&");
    }
    else
    {
      b.append("?");
    }
    // Only the value is URL encoded. The key is appended as given, and a null value becomes the
    // text "null".
    b.append(entry.getKey()).append("=").append(StringUtil.urlEncodeUtf8(String.valueOf(entry.getValue())));
    return b.toString();
  }

  public static String getHostOf(String url) throws MalformedURLException
  {
    return new Url(url).getHost();
  }

  public static String getBaseUrlOf(String url) throws MalformedURLException
  {
    return new Url(url).getBaseUrl();
  }
  public static boolean isSamePath(String url1, String url2)
  {
    if(null == url1 || null == url2)
    {
      return false;
    }
    // remove a trailing slash if there is any as this is not necessary to decide
    // https://example.com/test is the same as https://example.com/test/
    return StringUtil.removeTrailing(url1, "/").equalsIgnoreCase(StringUtil.removeTrailing(url2, "/"));
  }
  private String scheme;
  private String host;
  private int port = -1;
  private boolean portSpecified;
  private String path;
  private String query;
  private String url;
}
