package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import welroren.mail.SmtpHostPort;

public class MailSender {

  /**
   * Sends a MIME e-mail. If the body contains an html tag and the mail host does not
   * demand plain text only, it is sent as HTML with a plain-text alternative; otherwise
   * it is sent as plain text. Attachments marked as inline go into a "related" part,
   * all others into a "mixed" part.
   *
   * @param body Either a plain-text or an HTML text.
   * @param replyTo The reply-to e-mail address, or null, if none is given.
   * @param to A list of e-mail addresses to send the e-mail to, separated by white-space, or ',' or ';'
   * @param cc A list of e-mail addresses to send a copy to, separated by white-space, or ',' or ';', or null.
   * @param from The e-mail address of the sender, optionally with a display-name.
   * @param subject A text to describe the e-mail.
   * @param attachments The optional attachments. Containing null values is allowed.
   * @param mailHost The mail server to send the e-mail with.
   * @param sslSessionCache The TLS session cache to pass on to the SMTP session.
   * @param timeoutMillis The connect-timeout to pass on to the SMTP session.
   * @param readTimeoutMillis The read-timeout to pass on to the SMTP session.
   * @return true, if the e-mail could be sent; false, if an error occurred that is already logged.
   * @throws SecSignerException If 'from' is null or the mail server answered with an error.
   */
  public static boolean sendMail(String body, String replyTo, String to, String cc, String from, String subject, ContentItem[] attachments, SmtpHostPort mailHost, TlsClientSessionCache sslSessionCache, int timeoutMillis, int readTimeoutMillis) throws SecSignerException {
    // A missing mail host is logged and returns false, while a missing sender throws.
    if (null == mailHost) {
      Logger.logWarning("Cannot send mail: missing secappserver.mail.admin.provider=...");
      return false;
    }
    if (null == from) {
      throw new SecSignerException("Cannot send e-mail since the 'from' parameter is null.");
    }
    Logger.logTrace("Preparing the MIME body of the e-mail to send.");
    // Body and reply-to are normalized before use, so the contains checks below do not hit a null
    // body.
    body = StringUtil.nonNullOrEmpty(body);
    replyTo = StringUtil.nonNullOrEmpty(replyTo);
    try {
      // 0 is plain text, 1 is HTML
      int contentType = 1;
      // Plain-text-only hosts have the HTML stripped even when the body is HTML.
      if (Boolean.TRUE.equals(mailHost.isSendPlainTextOnly())) {
        contentType = 0;
        body = HtmlTextExtractor.stripHtml(body);
      } else {
        // HTML is assumed only when the body has an opening or closing html tag.
        if (!body.contains("<html") && !body.contains("</html>")) {
          contentType = 0;
        }
      }

      MimePart content;
      if (contentType == 1) {
        MimeMultipart alternative = new MimeMultipart(null, "alternative");
        // The alternative part holds plain text first and HTML second; clients treat the last part
        // as the preferred one.
        byte[] plain = SmtpSession.normalizeLines(HtmlTextExtractor.stripHtml(body)).getBytes(StandardCharsets.UTF_8);
        MimePart text = new MimePart(null, 0, plain, 1, null);
        text.setParent(alternative);
        alternative.addChild(text);
        byte[] html = SmtpSession.normalizeLines(body).getBytes(StandardCharsets.UTF_8);
        MimePart htmlDocument = new MimePart(null, 1, html, 1, null);
        htmlDocument.setParent(alternative);
        alternative.addChild(htmlDocument);
        // Without attachments the alternative is wrapped in a related part; with attachments it is
        // left bare, so the code below can place it.
        if (null == attachments || attachments.length <= 0) {
          MimeMultipart related = new MimeMultipart(null, "related");
          related.addChild(alternative);
          alternative.setParent(related);
          content = related;
        } else {
          content = alternative;
        }
      } else {
        byte[] plain = SmtpSession.normalizeLines(body).getBytes(StandardCharsets.UTF_8);
        content = new MimePart(null, contentType, plain, 1, null);
      }
      MimePart mail;
      if (null == attachments || attachments.length <= 0) {
        mail = content;
      } else {
        MimeMultipart mixed = new MimeMultipart(null, "mixed");
        MimeMultipart related = new MimeMultipart(null, "related");
        for (ContentItem attachmentContent : attachments) {
          if (attachmentContent != null) {
            byte[] attachment = attachmentContent.getData();
            String name = attachmentContent.getName();
            Logger.logTrace("Attaching the file '" + name + "' of " + (null == attachment ? "null" : Integer.toString(attachment.length)) + " bytes to the e-mail to send.");
            // Each attachment is stored in a part of type 4 with encoding 2 under its name. The
            // description becomes the angle-bracketed Content-ID, and the path sets the content
            // type.
            MimePart part = new MimePart(null, 4, attachment, 2, name);

            String cid = attachmentContent.getDescription();
            if(cid != null) {
                part.setContentId(StringUtil.wrapWith(cid, '<', '>'));
            }

            String contentTypeString = attachmentContent.getPath();
            if(contentTypeString != null) {
              part.setContentType(contentTypeString);
            }

            // Signed items are made inline and go to the related part, all others to mixed.
            if(attachmentContent.isSigned()) {
                part.setDisposition("inline");
                related.addChild(part);
            } else {
                mixed.addChild(part);
            }
          }
        }
        // If only mixed parts exist, the body goes first in the mixed part. If related parts
        // exist, the body goes first in related, and related is nested first in mixed when both
        // are used.
        if (!related.hasChildren()) {
          mixed.insert(content, 0);
          content.setParent(mixed);
          mail = mixed;
        } else {
          if (mixed.hasChildren()) {
            mixed.insert(related, 0);
            related.setParent(mixed);
            mail = mixed;
          } else {
            mail = related;
          }
          related.insert(content, 0);
          content.setParent(related);
        }
      }
      mail = asTopLevel(mail);
      EmailAddress fromAddress = new EmailAddress(from);
      String fromName = fromAddress.format("utf-8");
      from = StringUtil.wrapWith(fromAddress.getAddress(), '<', '>');
      StringTokenizer tokenizer = new StringTokenizer(to, "\t\n\r\f ,;");
      List<EmailAddress> toAddresses = new ArrayList<EmailAddress>();
      while (tokenizer.hasMoreTokens()) {
        toAddresses.add(new EmailAddress(null, tokenizer.nextToken()));
      }
      String[] toAddressStrings = new String[toAddresses.size()];
      for (int i = 0; i < toAddresses.size(); i++) {
        toAddressStrings[i] = toAddresses.get(i).format("utf-8");
      }

      List<EmailAddress> ccAddresses = new ArrayList<EmailAddress>();
      if (cc != null) {
        tokenizer = new StringTokenizer(cc, "\t\n\r\f ,;");
        while (tokenizer.hasMoreTokens()) {
          ccAddresses.add(new EmailAddress(null, tokenizer.nextToken()));
        }
      }
      String[] ccAddressStrings = new String[ccAddresses.size()];
      for (int i = 0; i < ccAddresses.size(); i++) {
        ccAddressStrings[i] = ccAddresses.get(i).format("utf-8");
      }

      // The SMTP envelope lists both to and cc recipients in angle brackets; with none at all,
      // nothing is sent.
      String[] allAddresses = new String[toAddressStrings.length + ccAddressStrings.length];
      if (allAddresses.length < 1) {
        Logger.logError("Email cannot be sent, because it does not have any recipients.");
        return false;
      }
      for (int i = 0; i < toAddresses.size(); i++) {
        String toAddress = "<" + toAddresses.get(i) + ">";
        allAddresses[i] = toAddress;
      }
      for (int i = 0; i < ccAddresses.size(); i++) {
        String ccAddress = "<" + ccAddresses.get(i) + ">";
        allAddresses[toAddressStrings.length + i] = ccAddress;
      }

      SmtpSession.send(from, allAddresses, mailHost, new MailMessage(fromName, toAddressStrings, ccAddressStrings, replyTo, subject, null, mail), sslSessionCache, timeoutMillis, readTimeoutMillis);
      return true;
    } catch (SmtpResponseException ex) {
      throw new SecSignerException(ex.getCode(), ex.getMessage(), ex);
    } catch (Exception ex) {
      Logger.logException(ex);
      Logger.logError("Cannot send mail: " + ex.getMessage());
    }
    return false;
  }

  /**
   * Returns the root of the MIME structure to send; here it is returned unchanged.
   *
   * @param mail the root of the MIME-structure to send by e-mail.
   * @return mail
   */
  protected static MimePart asTopLevel(MimePart mail) {
    return mail;
  }
}
