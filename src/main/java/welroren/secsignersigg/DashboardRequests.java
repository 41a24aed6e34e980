/*
 * Static helpers for dashboard requests. They provide the login and logout paths, a test for
 * whether a path is one of the dashboard paths, and factories for the login, HTML login and error
 * pages. fillStringMap converts a value map into %name% placeholders for templates. Dates yield a
 * display text plus ISO-like and epoch-millisecond keys; collections and object arrays become
 * quoted, comma-separated lists. Byte arrays become Base64, nested maps are skipped, and null
 * becomes an empty string.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Basic properties and procedures to handle a dashboard request with a dashboard page.
 * 
 */
public final class DashboardRequests {
  /**
   * Holds both the /rest/v1 and the /rest/login/v1 forms of the two paths, while loginPath and
   * logoutPath return only the login-prefixed forms.
   */
  private static final HashSet<String> dashboardPaths = new HashSet<String>();
  
  static {
    dashboardPaths.add("/rest/v1/DashboardLogin");
    dashboardPaths.add("/rest/v1/DashboardLogout");
    dashboardPaths.add("/rest/login/v1/DashboardLogin");
    dashboardPaths.add("/rest/login/v1/DashboardLogout");
  };
  
  /**
   * Returns the path of the dashboard login request.
   */
  public static String loginPath() {
    return "/rest/login/v1/DashboardLogin";
  }

  /**
   * Returns the path of the dashboard logout request.
   */
  public static String logoutPath() {
    return "/rest/login/v1/DashboardLogout";
  }
  
  public static TemplatePage createLoginPage(SecSignWebRequest request, Connection connection) {
    return new LoginPage2(request, connection);
  }
  
  public static TemplatePage createLoginHtmlPage(SecSignWebRequest request, Connection connection) {
    return new LoginHtmlPage(request, connection);
  }

  /**
   * Checks whether the path is one of the dashboard login or logout paths.
   */
  public static boolean isDashboardPath(String pathString) {
    // Exact, case-sensitive match, so a trailing slash or appended query string is not recognised.
    return dashboardPaths.contains(pathString);
  }

  public static TemplatePage createErrorPage(int statusCode, SecSignWebRequest request, Throwable th, Connection connection) {
    ServerSession ses = request.getSession();
    // External sessions, and session-less requests that are external signature pages, get the
    // signature portal error page. Otherwise a logged-in session gets ErrorPage, and anything
    // else, including no session, gets ErrorPage2.
    if(ses instanceof ExternalSession || (ses == null && request instanceof ExternalSignaturePage2)) {
      return new SignaturePortalErrorPage(request, th, connection);
    }

    return((ses != null && ses.isLoggedIn()) ? new ErrorPage(request, statusCode, th, connection) : new ErrorPage2(request, statusCode, th, connection));
  }

  public static Map<String, String> toStringMap(Map<String, ?> valuesMap) {
    // Starts from a fresh map with no date format, so dates are displayed with Date.toString.
    return fillStringMap(null, valuesMap, null);
  }

  public static Map<String, String> fillStringMap(Map<String, String> stringMap, Map<String, ?> valuesMap, String dateFormatString) {
    // A caller's map is filled in place and returned. An existing key that collides with a
    // generated one is overwritten.
    if(stringMap == null) {
      stringMap = new HashMap<String, String>();
    }
    
    if(valuesMap == null) {
      // With null values the target comes back unchanged, or empty if none was given.
      return(stringMap);
    }
    
    Object value;
    Date date;

    // Both formatters are created lazily on the first date entry and then reused for every later
    // date in the same call.
    SimpleDateFormat isoFormat = null;
    String isoTimeStampString;
    
    DateFormat localizedFormat = null;
    String localizedTimeStampString;

    for(Iterator<? extends Map.Entry<String, ?>> iterator = valuesMap.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry<String, ?> entry = iterator.next();
      String key = entry.getKey();
      value = entry.getValue();
      
      if(value instanceof Date) {
        // Note that this format seems to be similar to ISO8601 but lacks a colon in the offset: 2011-06-24T09:21:50+0200.
        date = (Date)value;
        if(isoFormat == null) {
          isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        }
        
        // For key created, %created% gets the display text. Depending on
        // StringUtil.hasUpperCase(key), either %createdISO%/%createdTime% or
        // %creatediso%/%createdtime% get the ISO-like text and the epoch milliseconds.
        String key0 = "%" + key;
        if(dateFormatString != null) {
          if(localizedFormat == null) {
            try {
              localizedFormat = new SimpleDateFormat(dateFormatString);
            }
            catch(IllegalArgumentException e) {
              Logger.logException(e);
              Logger.logError("Could not use the specified date format '" + dateFormatString + "' to convert the date value " + date + " into text in the response to a request because that date format is invalid.");
              // An invalid pattern is logged once and replaced by the default date-time format,
              // which then serves the remaining dates of this call.
              localizedFormat = DateFormat.getDateTimeInstance();
            }
          }
          
          localizedTimeStampString = localizedFormat.format(date);
        }
        else {
          localizedTimeStampString = date.toString();
        }
        
        stringMap.put(key0+"%", localizedTimeStampString);
        if(StringUtil.hasUpperCase(key)) {
          isoTimeStampString = isoFormat.format(date);
          
          stringMap.put(key0+"ISO%", isoTimeStampString);
          stringMap.put(key0+"Time%", Long.toString(date.getTime()));
        }
        else {
          isoTimeStampString = isoFormat.format(date);
          
          stringMap.put(key0+"iso%", isoTimeStampString);
          stringMap.put(key0+"time%", Long.toString(date.getTime()));
        }
      }
      else if(value instanceof Map) {
        // Nested maps produce no key at all.
        continue;
      }
      else if(value instanceof Collection) {
        StringBuilder builder = new StringBuilder();
        for(Iterator< ? > iterator2 = ((Iterable< ? >)value).iterator(); iterator2.hasNext();) {
          Object item = iterator2.next();
          // Items pass through String.valueOf, so null becomes the text null, and inner double
          // quotes get a backslash. For example, a and say "hi" become "a", "say \"hi\"", and an
          // empty collection gives an empty string.
          builder.append("\"").append(String.valueOf(item).replaceAll("[\"]", "\\\\\"")).append("\"");
          if(iterator2.hasNext()) {
            builder.append(", ");
          }
        }
        stringMap.put("%"+key+"%", builder.toString());
      }
      else if(value instanceof byte[]) {
        byte[] bytes = (byte[])value;
        stringMap.put("%"+key+"%", Base64Codec.encode(bytes));
      }
      else if(value != null && value.getClass().isArray()) {
        // Object arrays are rendered exactly like collections.
        List<Object> items = Arrays.asList((Object[])value);
        
        StringBuilder builder = new StringBuilder();
        for(Iterator< ? > iterator2 = items.iterator(); iterator2.hasNext();) {
          Object item = iterator2.next();
          builder.append("\"").append(String.valueOf(item).replaceAll("[\"]", "\\\\\"")).append("\"");
          if(iterator2.hasNext()) {
            builder.append(", ");
          }
        }
        stringMap.put("%"+key+"%", builder.toString());
      }
      else {
        // A null value still creates its key, mapped to an empty string.
        stringMap.put("%"+key+"%", value != null ? String.valueOf(value) : "");
      }
    }
    
    return stringMap;
  }
}
