/*
 * Scans one directory for files ending in ".atz", parses each as an attribute certificate and
 * returns the one whose base serial number equals the serial number of the given identity
 * certificate. Any candidate that cannot be read or parsed aborts the whole search with a
 * ServiceException instead of being skipped.
 */
package welroren.secsignersigg;

import java.io.File;
import java.io.FileInputStream;

import org.jetbrains.annotations.NotNull;

public class AttributeCertificateLoader
{

  public static final AltCertificateParser
  findAttributeCertificate (@NotNull final File dir,
                            @NotNull final X509Cert forIdCert)
    throws ServiceException
  {

    if (!dir.isDirectory()) {
      throw new ServiceException(dir.getAbsolutePath()
                                 + " is no directory.");
    }

    AltCertificateParser ret = null;

    @NotNull final File[] files = dir.listFiles();


    for (@NotNull final File file : files) {
      if (!file.getName().endsWith(".atz")) continue;

      FileInputStream fis = null;

      try {
        fis = new FileInputStream(file);
        @NotNull final AltCertificateParser c = new AltCertificateParser(fis);
        fis.close();
        // When several files match, each later one replaces the earlier, so the last match in
        // listing order wins; null is returned when none match.
        if (c.getBaseSerialNumber().equals(forIdCert.getSerialNumber())) {
          ret = c;
        }
      } catch (Exception e) {
        Logger.logException(e);
        throw new ServiceException("\""
                                   + file.getAbsolutePath()
                                   + "\" enh\u00e4lt kein Attributzertifikat.");
      } finally {
        if (null != fis) {
          try {
            fis.close();
          } catch (Exception e) {
            Logger.logException(e);
          }
        }
      }
    }

    return ret;
  }/* ----- end of method AttributeCertificateLoader::findAttributeCertificate ----- */


}/* ----- end of class AttributeCertificateLoader ----- */
