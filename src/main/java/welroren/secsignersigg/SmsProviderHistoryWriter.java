/*
 * Contract for storing an SMS history entry against a provider configuration, identified by an id
 * set through setId and read back through getId.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.bo.RemSigHstryConf;
import welroren.secpki.bo.SmsHistory;

public interface SmsProviderHistoryWriter
{
    public void setId(Long smsProviderConfigId);

    public Long getId();

    /**
     * Implementations may fail with SQLException on database errors or with SecSignerException;
     * both are declared to the caller.
     */
    public void write(
            SmsHistory smsHstryEntry,
            RemSigHstryConf remSigHstryConf,
            RequestContext reqCtx,
            SecAppServerThread pThread,
            Connection conn)
            throws SQLException, SecSignerException;
}
