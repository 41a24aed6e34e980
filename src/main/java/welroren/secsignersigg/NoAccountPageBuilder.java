/*
 * Builds a localized page from the first two template parts and puts the issuer, serial number and
 * subject of a certificate between them. Extra data is inserted after a marker in each part. If
 * the certificate can't be parsed, a fixed placeholder text takes its place.
 */
package welroren.secsignersigg;

class NoAccountPageBuilder extends LocalizedPages
{

  private static String insertAfterMarker(String template, String data)
  {
    if (null == data)
    {
      return template;
    }
    final String flag = "/~~~applyForAccount~~~";
    // p must be above 0, so a marker at index 0 leaves the template unchanged, just as a missing
    // one does. Example: with the marker at index 10 and its length 22, data plus "~~~" is
    // inserted at index 32.
    int p = template.indexOf(flag); // position
    if (0 < p)
    {
      p += flag.length();
      return template.substring(0, p) + data + "~~~" + template.substring(p);
    }
    else
    {
      return template;
    }
  }


  public String buildNoAccountPage(String lang, byte[] certificate, String data)
  {
    String[] parts = super.getPage(lang);
    String p0 = parts[0];
    String p1 = parts[1];

    String info;
    try
    {
      X509Cert cert3 = new X509Cert(certificate);
      info =
          "issuer=" + StringUtil.encodeUmlautEntities(StringUtil.escapeHtml(cert3.getIssuer().toString())) + "<br>" +
          "SN="     + StringUtil.encodeUmlautEntities(cert3.getSerialNumber().toString()) + "<br>" +
          "subject=" + StringUtil.encodeUmlautEntities(StringUtil.escapeHtml(cert3.getSubject().toString())) + "<br>";
    }
    catch (Exception e)
    {
      Logger.logWarning("Cannot parse login cert to enrich the no-account HTML page: " + e);
      // Any exception from parsing or formatting lands here, so the page is still built with this
      // fallback text.
      info = "<Keine Informationen verf&uuml;gbar>";
    }

    return insertAfterMarker(p0, data) + info + insertAfterMarker(p1, data);

  }

}
