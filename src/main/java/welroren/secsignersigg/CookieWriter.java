/*
 * Declares one operation that writes cookies from certificates and a principal DN.
 */
package welroren.secsignersigg;

import java.io.IOException;

/**
 * This writer writes cookies.
 */
public interface CookieWriter
{
  public void writeCookies( X509Cert[] certs, String principalDN )
    throws IOException;
}
