/*
 * Builds a full HTTP response that sends the browser to an https target, assembled from four
 * localized template parts. Without service-provider parameters the page uses a meta refresh. With
 * them it uses a hidden POST form that a script submits at once. An optional login message and the
 * escaped target can be inserted. The UTF-8 body is appended after the output of ResponseBuilder,
 * which also carries the cookies.
 */
package welroren.secsignersigg;

import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

class RedirectPageBuilder extends LocalizedPages
{

  private int redirectDelay; // in seconds

  /**
   * When true, the escaped target is written between the third and fourth template parts.
   */
  boolean appendTargetUrl;
  
  
  public String buildRedirectPage(String lang,
                        String target,
                        Cookie[] cookies,
                        String loginMessage, 
                        Map<String, String> servProvParams)
  throws MalformedURLException
  {
    Url targetUrl = new Url(target);
    String protocol = targetUrl.getScheme();
    // The scheme check ignores case, and any other scheme, e.g. "http", throws before any page is
    // built.
    if (!"https".equalsIgnoreCase(protocol))
    {
      throw new MalformedURLException(
        "SecRouter will only redirect to httpS URLs. "
      + "Therefore the target \"" + target + " is not allowed.");
    }

    String[] parts = super.getPage(lang);
    String p0 = parts[0];
    String p1 = parts[1];
    String p2 = parts[2];
    String p3 = parts[3];

    // A login message is only shown if a redirect delay is configured.
    boolean withLoginMessage = 
         this.redirectDelay > 0 && null != loginMessage && !loginMessage.isEmpty(); 

    StringBuilder html = new StringBuilder();
    html.append("<HTML>");
    html.append(p0);
    
    // The meta refresh is only used if no service provider parameters are posted.
    if (null == servProvParams)
    {
      // If no login message is displayed, redirect immediately.
      int delaySeconds = withLoginMessage ? this.redirectDelay : 0;
      // The target is escaped so a quote inside it cannot end the content attribute early.
      html.append("<meta http-equiv=\"refresh\" " +
            "content=\"" + delaySeconds + "; URL=" + escapeAttribute(target) + "\">");
    }
    html.append(p1);
    if (null != servProvParams)
    {
      // Keys and values are attribute-escaped too, and each input id is the escaped name followed
      // by "ID".
      html.append("<form id=\"servProvParamsForm\" action=\"" + escapeAttribute(target) + "\" method=\"POST\" style=\"display:none\">");
      for (Map.Entry<String, String> entry : servProvParams.entrySet()) 
      {
        String name = escapeAttribute(entry.getKey());
        String value = escapeAttribute(entry.getValue());
        html.append("<input id=\"" + name + "ID\" type=\"hidden\" name=\"" + name + "\" value=\"" + value + "\"/>");
      }
      html.append("<input type=\"submit\" value=\"SubmitServProvParams\"/></form>");
      html.append("<script type=\"text/javascript\">document.getElementById('servProvParamsForm').submit();</script>");
    }
    if (withLoginMessage)
    {
      // The login message is appended as given, without escaping, so any markup in it reaches the
      // page.
      html.append(loginMessage);
    }
    html.append(p2);
    if (appendTargetUrl)
    {
      // The target is appended here as escaped text.
      html.append(escapeAttribute(target));
    }
    html.append(p3);
    
    // The body is encoded once and the same bytes go to the builder. A null cookies array is
    // passed on as null rather than as an empty list.
    byte[] htmlBytes = html.toString().getBytes(StandardCharsets.UTF_8);
    String redirectResponse = 
          ResponseBuilder.fromBytes(htmlBytes)
                         .contentType("text/html")
                         .cookies(cookies == null ? null : java.util.Arrays.asList(cookies))
                         .serverName("SecRouter")
                         .build();

    // The body appended after the builder's output is decoded from the same UTF-8 bytes.
    return redirectResponse + new String(htmlBytes, StandardCharsets.UTF_8);
  }


  // Escapes a value for use inside a double-quoted HTML attribute.
  private static String escapeAttribute(String value)
  {
    // String.valueOf turns null into the text "null". "&" is replaced first so the entities added
    // afterwards are not escaped a second time.
    return String.valueOf(value)
        .replace("&", "&amp;")
        .replace("\"", "&quot;")
        .replace("<", "&lt;")
        .replace(">", "&gt;");
  }

}
