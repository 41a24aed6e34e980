/*
 * Implements the history-writer hook as a no-op, so SMS history entries passed to it are discarded
 * without touching the connection.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.secpki.bo.RemSigHstryConf;
import welroren.secpki.bo.SmsHistory;

/**
 * An SMS history handler which does nothing.
 */
public class NoOpSmsHistoryHandler extends HistoryEntryWriter
{
    /**
     * Ignores all arguments, including null ones, and never throws.
     */
    @Override
    public void write(
            SmsHistory smsHstryEntry,
            RemSigHstryConf remSigHstryConf,
            RequestContext reqCtx,
            SecAppServerThread pThread,
            Connection conn)
    {
    }
}
