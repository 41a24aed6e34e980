package welroren.secappserver.pki;

import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;

import welroren.secpki.bo.Email;
import welroren.secpki.bo.EmailPart;
import welroren.secpki.bo.EmailRecipient;
import welroren.secpki.bo.EmailSignUserId;
import welroren.secsignersigg.AbstractRequestHandler;
import welroren.secsignersigg.DeleteEmailsRequest;
import welroren.secsignersigg.EmailArrayResponse;
import welroren.secsignersigg.EmailPartService;
import welroren.secsignersigg.EmailRecipientService;
import welroren.secsignersigg.EmailSignUserIdDao;
import welroren.secsignersigg.EmailSignUserIdListResponse;
import welroren.secsignersigg.ErrorResponse;
import welroren.secsignersigg.LongPairResponse;
import welroren.secsignersigg.ReceiptResponse2;
import welroren.secsignersigg.RequestContext;
import welroren.secsignersigg.SecAppServerThread;
import welroren.secsignersigg.SetEmailSignUserIdsRequest;
import welroren.secsignersigg.SmtpSignMailHandler;
import welroren.secsignersigg.ValueResponse;

/**
 * Executes the e-mail requests of the SecPKI API: the queue of the e-mails that the SMTP signing
 * server stored for signature (table Email with its recipients and parts) and the users whose keys
 * sign the e-mails of a sender address (table EmailSignUserId).
 */
public class EmailSecAppServer extends AbstractRequestHandler
{
  public EmailSecAppServer ( RequestContext configuration , SecAppServerThread session , final Socket client )
  {  super ( configuration , session , client );  }

  /**
   * Returns the e-mails of the queue.
   */
  public void getEmails () throws Exception
  {
    Connection con = getConnection();
    EmailArrayResponse response = new EmailArrayResponse();
    response.setEmails(new SmtpSignMailHandler(context, session).findByExample(new Email(), con).toArray(new Email[0]));
    sendResponse(response, con);
  }

  /**
   * Deletes the e-mails with the given IDs together with their recipients and parts; the value
   * of the answer is the number of deleted e-mails.
   */
  public void deleteEmails () throws Exception
  {
    Connection con = getConnection();
    long[] ids = ((DeleteEmailsRequest) getRequest()).getEmailIds();
    long count = 0;
    // A null ID array deletes nothing and answers 0.
    for (int i = 0; null != ids && i < ids.length; i++)
    {
      // The recipients and parts go before the e-mail row they belong to, so no row is left
      // pointing at a deleted e-mail.
      EmailRecipient recipient = new EmailRecipient();
      recipient.setEmailId(ids[i]);
      new EmailRecipientService(context, session).delete(recipient, con);
      EmailPart part = new EmailPart();
      part.setEmailId(ids[i]);
      new EmailPartService(context, session).delete(part, con);
      Email email = new Email();
      email.setId(ids[i]);
      // Only what delete returns is added, so the value counts the e-mails actually removed, not
      // the IDs given.
      count += new SmtpSignMailHandler(context, session).delete(email, con);
    }
    ValueResponse response = new ValueResponse();
    response.setValue(count);
    sendResponse(response, con);
  }

  /**
   * Counts the unsigned (start) and the signed (end) e-mails of the queue.
   */
  public void reqGetUnsignedEmailCount () throws Exception
  {
    Connection con = getConnection();
    SmtpSignMailHandler emails = new SmtpSignMailHandler(context, session);
    Email unsigned = new Email();
    unsigned.setSigned(Boolean.FALSE);
    Email signed = new Email();
    signed.setSigned(Boolean.TRUE);
    LongPairResponse response = new LongPairResponse();
    // start counts the unsigned e-mails and end the signed ones.
    response.setStart(emails.countBo(unsigned, con));
    response.setEnd(emails.countBo(signed, con));
    sendResponse(response, con);
  }

  /**
   * Sets the failure counters of all e-mails of the queue back to 0, so that the e-mails that
   * failed too often are tried again.
   */
  public void resetAllEmailFailureCounters () throws Exception
  {
    Connection con = getConnection();
    String table = new SmtpSignMailHandler(context, session).getQualifiedTableName(new Email());
    // The table name cannot be a bind parameter, so it is joined into the statement, while both
    // counter values are bound. The WHERE clause skips rows that are already 0. A NULL counter
    // never matches <> and stays NULL.
    try (PreparedStatement st = con.prepareStatement("UPDATE " + table + " SET FailureCount = ? WHERE FailureCount <> ?"))
    {
      st.setInt(1, 0);
      st.setInt(2, 0);
      st.executeUpdate();
    }
    sendResponse(new ErrorResponse(), con);
  }

  /**
   * Returns the sender addresses with the users whose keys sign their e-mails.
   */
  public void reqGetEmailSignUserIds () throws Exception
  {
    Connection con = getConnection();
    EmailSignUserIdListResponse response = new EmailSignUserIdListResponse();
    response.setUserIds(new EmailSignUserIdDao(context, session).findByExample(new EmailSignUserId(), con));
    sendResponse(response, con);
  }

  /**
   * Replaces the sender addresses and their signing users with the given list.
   */
  public void reqSetEmailSignUserIds () throws Exception
  {
    Connection con = getConnection();
    EmailSignUserIdDao dao = new EmailSignUserIdDao(context, session);
    // All stored entries are deleted first, so a null list leaves the table empty.
    for (EmailSignUserId stored : dao.findByExample(new EmailSignUserId(), con))
      dao.delete(stored, con);
    if (null != ((SetEmailSignUserIdsRequest) getRequest()).getEmailSignUserIds())
      for (EmailSignUserId signUserId : ((SetEmailSignUserIdsRequest) getRequest()).getEmailSignUserIds())
      {
        // The client's ID is dropped, so the insert does not reuse the ID the client sent.
        signUserId.setId(null);
        dao.insert(signUserId, con);
      }
    sendResponse(new ReceiptResponse2(), con);
  }
}
