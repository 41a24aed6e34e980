/*
 * Supplies certificate-checking components built from the request context, with certificate stack
 * refresh and download both turned off.
 */
package welroren.secsignersigg;

import java.sql.Connection;

public class CheckReportValidatorProvider implements VerifierFactory
{

  RequestContext context;

  public CheckReportValidatorProvider(RequestContext context)
  {
    this.context = context;
  }

  @Override
  public CertificateChainValidator getProvider(Long orgId, Connection conn)
  {

    // Stays null when the lookup fails, so callers must handle a null validator; the exception is
    // logged, not rethrown.
    CertificateChainValidator retVal = null;
    try
    {
      retVal = context.getCertificateValidator(conn).getChainValidator(orgId, conn);
    } catch (Exception ex)
    {
      Logger.logError("Could not get certificate chain validator for check report generation.");
      Logger.logException(ex);
    }
    return retVal;
  }

  @Override
  public OcspChecker createDbHandler(Connection conn)
  {
    // Unlike getProvider, nothing is caught here, so any failure from the context or validator
    // reaches the caller.
    return context.getCertificateValidator(conn).getPathValidator();
  }

  @Override
  public boolean isCertStackRefreshEnabled()
  {
    return false;
  }

  @Override
  public boolean downloadCertStack()
  {
    return false;
  }
}
