package welroren.secsignersigg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.tree.TreeNode;

import welroren.mail.SmtpHostPort;
import welroren.pintan.bo.ResPINAuthentication;
import welroren.secpki.bo.CertificateCheckResult;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.DocumentSigCheckResult;
import welroren.secpki.bo.Email;
import welroren.secpki.bo.EmailCondition;
import welroren.secpki.bo.EmailInbox;
import welroren.secpki.bo.EmailPart;
import welroren.secpki.bo.EmailRecipient;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;
import welroren.workflow.bo.Workflow;

/**
 * Handles e-mails received via SMTP: signature checking, queuing for
 * signature/encryption and storage in inboxes.
 */
public class SmtpSignMailHandler extends BaseDao<Email>
    implements PushSender {

  /**
   * Creates a new instance and initializes its context information.
   * 
   * @param rc
   *          Application configuration data.
   * @param sc
   *          Thread that contains this instance.
   */
  public SmtpSignMailHandler(RequestContext rc, DaoConfig sc) {
    super(rc, sc);
  }

  @Override
  protected Email createBo() {

    return new Email();
  }

  /**
   * @param mode
   *          Chosen operation mode of this object: 1 for signature generation,
   *          2 for signature checking, 3 for storage in mail boxes.
   */
  public void setMode(int mode) {

    m_mode = mode;
  }

  /**
   * Writes a copy of an e-mail to the configured directory.
   * 
   * @param from
   *          MAIL-FROM address of the e-mail.
   * @param to
   *          RCPT-TO addresses of the e-mail.
   * @param email
   *          The e-mail data.
   * @param filenamePart
   *          A part of the the name of the file to which the e-mail is written.
   */
  private final void writeDebugCopy(String from, String[] to,
      byte[] email, String filenamePart) {

    // Debug copies are written only when a debug folder is configured. Failures are logged and
    // never reach the caller, so archiving cannot break mail processing.
    File debugFolder = null == context.getSettings().getDebugDir() ? null : new File(context.getSettings().getDebugDir());
    if (null == debugFolder)
      return;

    try {
      DateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
      String datetime = fmt.format(new Date());

      // createTempFile appends a unique suffix, so two mails in the same second with the same tag
      // do not overwrite each other. An example name is email-20240101120000-in-123.eml.
      File emailFile = File.createTempFile("email-" + datetime + "-"
          + filenamePart + "-", ".eml", debugFolder);
      Logger.logTrace("Writing a copy of the e-mail to "
          + emailFile.getAbsolutePath());
      FileOutputStream osMail = new FileOutputStream(emailFile);
      // The file is written as an SMTP session transcript (EHLO, MAIL FROM, RCPT TO, DATA,
      // message, ".", QUIT), so the message can be replayed to an SMTP server.
      osMail.write("EHLO SecPKI debug\r\n".getBytes(
          StandardCharsets.UTF_8));
      // This line encodes with the platform default charset, while the other lines use UTF-8.
      osMail.write(("MAIL FROM:<" + from + ">\r\n").getBytes());
      if (null != to) {
        for (String recipient : to)
          osMail.write(("RCPT TO:<" + recipient + ">\r\n")
              .getBytes(StandardCharsets.UTF_8));
      }
      osMail.write("DATA\r\n".getBytes(StandardCharsets.UTF_8));
      // The message bytes are written unchanged. Lines in the body that begin with "." are not
      // dot-stuffed.
      osMail.write(email);
      osMail.write(".\r\n".getBytes(StandardCharsets.UTF_8));
      osMail.write("QUIT\r\n".getBytes(StandardCharsets.UTF_8));
      osMail.close();
    } catch (Exception ex) {
      Logger.logWarning("Cannot store e-mail in debug directory: " + ex);
    }
  }

  /**
   * Processes an e-mail received by the e-mail gateway.
   * 
   * @param from
   *          Sender.
   * @param fromUserId
   *          User-ID of the sender (if registered user), or <code>null</code>
   *          if the sender was not registered at time of sending the e-mail.
   * @param to
   *          Recipients.
   * @param email
   *          The e-mail content.
   * @param con
   *          A data base connection with an open transaction.
   * @throws SecSignerException
   *           in case of a fatal error, e.g., if the data base is unavailable.
   */
  @Override
  public void send(String from, Long fromUserId, String[] to,
      byte[] email, Connection con) throws SecSignerException {

    // Records whether the incoming copy has already been written. The error paths later use this
    // flag so they do not write a second copy of the same mail.
    boolean isEmailWritten = false;
    SignConfigTo sc = context.getComponentHolder().getSignConfig();
    if (sc.getCopyAllToDebugDir()) {
      writeDebugCopy(from, to, email, "in");
      isEmailWritten = true;
    }

    // The mode selects exactly one pipeline: 2 verifies and forwards, 3 stores in inboxes, 1
    // queues for signing or forwards. Any other value does nothing with the mail.
    if (m_mode == 2) {
      SignatureFormatTo vc = context.getComponentHolder().getSignatureFormat();
      // A null extension list is only logged. The filter is still built from it.
      if(vc.getSuffix() == null) {
        Logger.logError("Can not verify mail: SmtpCheckConfig suffix was null");
      }
      ExtensionFileFilter filter = new ExtensionFileFilter(
          vc.getSuffix(), "E-Mail-Attachment-Filter", false);

      verifyAndForward(from, to, email, filter, isEmailWritten, con);
    }
    if (m_mode == 3) {
      storeInInboxes(from, to, email, isEmailWritten, fromUserId, con);
    }
    // In signing mode there is no inbox id (null), and unsigned mail is forwarded rather than
    // stored.
    if (m_mode == 1)
      storeOrForward(from, to, email, null, isEmailWritten,
          fromUserId, true, con);
  }
  
  /**
   * Wraps every extracted attachment in one form-data multipart and posts the same bytes to the
   * first workflow of each recipient inbox. The body is built once, before the recipient loop. An
   * IOException while serialising the body is logged and nothing is posted to any workflow.
   */
  private final void sendAttachmentsToWorkflows(String[] to, Connection con, List<MimePart> attachments) {

    // The same boundary is used in the multipart body and in the Content-Type header sent by
    // postWorkflowStart. If the two differ, the receiving side cannot split the parts.
    String boundary = MimeMultipart.generateDashBoundary();
    MimeMultipart mimePart = new MimeMultipart(null, "form-data", boundary, true);
    mimePart.setBoundary(boundary);
    
    mimePart.setHeaderBytes("Content-Disposition: form-data".getBytes());
    for (MimePart att : attachments) {
      mimePart.addChild(att);
    }
    
    try {
      byte[] content = mimePart.getMimeBytes();
      // Recipients without an inbox or without a linked workflow are skipped silently, because
      // findWorkflowForInbox returns an empty optional for them.
      for (String t : to) {
        Optional<Workflow> wfOpt = findWorkflowForInbox(t, con);
        wfOpt.ifPresent(wf->{
          postWorkflowStart(wf.getOrgId(), wf.getId(), content, boundary);
        });
      }
    } catch (IOException e) {
      Logger.logException(e);
    }
  }

  /**
   * Starts a workflow of the signature portal with the given multipart content.
   * 
   * @param orgId
   *          ID of the organization of the workflow.
   * @param workflowId
   *          ID of the workflow to start.
   * @param content
   *          Multipart form data to post.
   * @param boundary
   *          Boundary of the multipart form data.
   */
  private final void postWorkflowStart(Long orgId, Long workflowId, byte[] content, String boundary) {
    
    // Each call authenticates with HTTP Basic, and the target URL is built per organisation. For
    // example, org 7 and workflow 42 lead to .../rest/signatureportal/v1/SPWorkflow plus the id 42
    // and then "Start".
    Map<String, String> headers = new HashMap<>();
    headers.put("Authorization", "Basic " + Base64Codec.encode(context.getSettings().getSignaturePortalAddonCredential()));

    UrlBuilder urlb = UrlBuilder.forOrg(orgId).appendPath("/rest/signatureportal/v1/SPWorkflow")
        .appendPath((Number) workflowId)
        .appendPath("Start");

    // The request uses the configured proxy settings and the value 20 passed in the timeout
    // position. An IOException is only printed, so a failed start never aborts mail processing.
    try {
      new SocketHttpConnection(urlb.build(), "POST", context.getTlsSessionCache(),
          context.getMinVersion(), context.getMaxVersion(), null, false, 20, headers,
          content, "multipart/form-data; boundary=" + boundary, false).sendRequest();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * @param emailAddress
   *          Address of an e-mail inbox.
   * @param con
   *          A data base connection.
   * @return The first workflow linked to the inbox, or an empty optional.
   */
  private final Optional<Workflow> findWorkflowForInbox(String emailAddress, Connection con) {

    InboxService inSrv = new InboxService(context, session);
    List<Workflow> wfList;
    // If the address has no inbox, or the lookup fails with SQLException or SecSignerException,
    // the result is empty. The caller then posts nothing for that recipient.
    try {
      EmailInbox inbox = inSrv.findInboxByAddress(emailAddress, con);
      WorkflowService wfSrv = new WorkflowService(context, session);
      wfList = wfSrv.listBy(inbox.getId(), "EMAILINBOXID", con);
    } catch (SQLException | SecSignerException e) {
      Logger.logException(e);
      return Optional.empty();
    }
    
    // If several workflows are linked to the inbox, only the first one in list order is started.
    if (wfList.isEmpty())
      return Optional.empty();
    return Optional.of(wfList.get(0));
  }

  /**
   * Verifies the signature of an incoming e-mail and forwards the e-mail with
   * additional info in the e-mail body.
   * 
   * @param from
   *          Sender.
   * @param to
   *          Recipients.
   * @param dataCont
   *          The e-mail content.
   * @param filter
   *          Only verify attachments with names that match this extension
   *          filter.
   * @param isEmailWritten
   *          If true, the e-mail has already been written to the work directory
   *          for debugging.
   * @param con
   *          A connection with an open transaction.
   * @throws SignerException
   * @throws SecSignerException
   */
  private final void verifyAndForward(String from, String[] to,
      byte[] dataCont, ExtensionFileFilter filter,
      boolean isEmailWritten, Connection con)
          throws SecSignerException, SignerException {
    
    SignConfigTo scfg = context.getComponentHolder().getSignConfig();
    SignatureFormatTo vc = context.getComponentHolder().getSignatureFormat();

    try {
      // Signature detection only covers multipart/mixed mail that contains exactly one attachment
      // whose name matches the filter. Every other structure is treated as unsigned.
      int n = 0;

      // parse content
      MimePart p = MimePart.parseBytes(null, dataCont);

      String subject = p.getSubject();
      if (null != subject)
        subject = MimeCodec.decodeHeader(subject);
      else
        subject = "";

      Boolean isSignatureValid = null;
      if (!(p instanceof MimeMultipart)) {
        Logger.logInfo("Incoming mail is of type "
            + p.getContentType()
            + ". No signature found in it.");
        // there are no multiple parts
      } else {
        // signature check
        MimeMultipart multipart = (MimeMultipart) p;
        String subType = multipart.getSubType();
        if (subType == null) {
          Logger.logInfo("Incoming mail is of multipart type "
              + multipart.getContentType()
              + ". No signature found in it.");
        } else if (subType.equalsIgnoreCase("MIXED")) {
          MimePart signPart = null;
          boolean errorFound = false;

          // A second attachment matching the filter makes the signature ambiguous. Verification is
          // then skipped and isSignatureValid stays null, so the mail is labelled as unsigned.
          for (int i = 0; i < multipart.getChildCount(); ++i) {
            MimePart sub = (MimePart) multipart.getChildAt(i);
            String filename = sub.getName();
            // Are we allowed to verify this attachment based on its extension?
            if (filename != null && filter.matchesExtension(filename)) {
              if (signPart != null) {
                errorFound = true;
                Logger.logInfo("Incoming mail has several parts with filename '*.pkcs7'. "
                    + "Only a single signature is allowed. No verification will be done.");
                break;
              } else {
                signPart = sub;
              }
            }
          }
          if (signPart == null) {
            Logger.logInfo("Incoming multipart mail does not contain a signature part.");
          }

          if (signPart != null && !errorFound) {

            MimePart part = null;

            // The signed document is the part named like the signature file without its extension.
            // For example, "contract.pdf.p7s" refers to "contract.pdf".
            String filenameToSign = EnvPathUtils.stripExtension(signPart.getName());

            for (int i = 0; i < multipart.getChildCount(); ++i) {
              MimePart sub = (MimePart) multipart.getChildAt(i);
              String filename = sub.getName();

              // Is this the part to be signed?
              if (filename != null && filename.equals(filenameToSign)) {
                if (part != null) {
                  errorFound = true;
                  Logger.logInfo("Incoming mail has several parts with filename '"
                      + filename
                      + "'. It is not clear which one of "
                      + "them shall be the signed part. No verification will be done.");
                  break;
                }
                part = sub;
              }
            }
            // If no part matches, the signature is still verified with a null document. This
            // covers signatures that embed their own content.
            if (part == null) {
              Logger.logInfo("Incoming multipart mail does not contain a part which the signature part '"
                  + signPart.getName() + "' refers to.");
            }

            if (!errorFound) {
              String desc = "SigCheck e-mail " + from + "->";
              for (int i = 0; i < to.length; ++i) {
                String toAdd = to[i];
                if (i > 0)
                  desc += ", ";
                desc += toAdd;
              }
              desc += ": \"" + subject + "\"";

              // The description is cut to 511 characters so it fits the stored description.
              if (desc.length() > 511)
                desc = desc.substring(0, 511);

              DocumentSig docSig = new DocumentSig();
              docSig.setDescription(desc);
              byte[] signature = signPart.getDecodedContent();
              docSig.setSignature(signature);
              docSig.setDocument(null == part ? null
                  : part.getDecodedContent());
              // The format type is guessed from the content: 3 for PDF, 4 for XML, and 0
              // otherwise.
              docSig.setSignatureFormatType(
                  StringUtil.isPdf(signature)
                      ? 3
                      : StringUtil.isXml(signature, null)
                          ? 4
                          : 0);
              DocumentSig[] docSigArray = { docSig };

              ReqVerifySignature cmd = new ReqVerifySignature();
              cmd.setDocumentSig(docSigArray);
              cmd.setSignDataTypeId(0);
              // The ShowDate setting decides whether signatures and documents are stored during
              // verification.
              boolean saveSig = scfg.getArchiveSignedMails();
              cmd.setStoreSignatures(saveSig);
              cmd.setStoreDocuments(saveSig);
              cmd.setGenerateVerifyReports(true);
              cmd.setCheckPermissionToSign(false);
              cmd.setRequireQualifiedCert(false);
              cmd.setRequireNonRepudiationFlag(false);
              cmd.setAllowPseudonym(true);
              cmd.setReturnSignersCert(false);
              cmd.setReturnSignersUserId(false);

              try {
                SecSignatureService bl = new SecSignatureService(context,
                    session);
                ResVerifySignature res;
                boolean generateReport = true;
                // A missing configuration id aborts before verification. Because it is thrown
                // inside the try, the catch below turns it into an invalid-signature result.
                if(vc.getOrgId() == null) {
                  Logger.logError("Can not verify signature: OrgId was null");
                  throw new SecSignerException("Can not verify signature: OrgId was null");
                }
                res = bl.verifyDocumentSignatures(cmd, vc.getOrgId(), generateReport, con);
                if (res.getStatusCode() != 0) {
                  Logger.logError(res.getStatusMsg());
                }
                // Only one DocumentSig was sent, so only result index 0 is read. The report comes
                // from the last certificate check result in the chain.
                DocumentSigCheckResult r = res.getDocumentSigCheckResult()[0];
                isSignatureValid = r.isValid();
                CertificateCheckResult[] x = r.getSignerCertCheckResults();
                String report = null;
                if (x != null)
                  report = ((CertCheckResult) x[x.length - 1]).getReportHtml();

                if (null != report) {
                  String repFile = ((null == part) ? signPart.getName()
                      : part.getName())
                      + "_report.html";
                  byte[] repBytes = SmtpSession
                      .normalizeLines(report).getBytes(
                          StandardCharsets.UTF_8);
                  p.add(
                      new MimePart(null, 1, repBytes, 1, repFile));
                }

              } catch (Exception ex) {
                Logger.logException(ex);
                isSignatureValid = false;
              }
            }
          }
        } else {
          Logger.logInfo("Incoming mail is of type "
              + multipart.getContentType()
              + " (multipart, but not MIXED). No signature found in it.");
        }
      }

      String subjectTag = null;
      String to2 = null;
      // The licence counter is incremented only when a verification result exists. A licence error
      // aborts forwarding with SignerException code 15.
      if (null != isSignatureValid) {
        subjectTag = isSignatureValid.booleanValue() ? vc
            .getOkSubject() : vc.getInvalidSubject();
        to2 = isSignatureValid.booleanValue()
            ? vc.getOkRecipient()
            : vc.getInvalidRecipient();
        try {
          LicenceCounters.getInstance()
              .recordEmailSignatureVerification();
        } catch (SecSignerException e) {
          Logger.logException(e);
          throw new SignerException(15, false,
              "Could not verify an e-mail due to a license problem: "
                  + e.getMessage());
        }
      } else {
        subjectTag = vc.getNosigSubject();
        to2 = vc.getNosigRecipient();
      }

      if (subjectTag != null) {
        subject = subjectTag + " " + subject;
        p.setSubject(subject, true);
      }

      // When a validation or unsigned note address is configured, the checked mail goes only to
      // that address instead of the original recipients.
      String[] sendTo = null != to2 ? new String[] { to2 } : to;

      String desc = from + "->";
      String[] sendTo2 = new String[sendTo.length];
      for (int i = 0; i < sendTo.length; ++i) {
        String toAdd = sendTo[i];
        toAdd = "<" + toAdd + ">";
        sendTo2[i] = toAdd;
        if (i > 0)
          desc += ", ";
        desc += toAdd;
      }
      desc += ": \"" + subject + "\"";

      Logger.logInfo("Checked e-mail will be sent: " + desc);

      // These three values feed the host, port and TLS arguments of SmtpHostPort. A missing value
      // aborts sending instead of building a half-configured connection.
      if(vc.getSendtoAddress() == null) {
        Logger.logError("Cannot send mail after signature check: send to address was null");
        throw new SecSignerException("Cannot send mail after signature check: Send To Address was null");
      }
      if(vc.getSendtoPort() == null) {
        Logger.logError("Cannot send mail after signature check: send To port was null");
        throw new SecSignerException("Cannot send mail after signature check: Send To Address was null");
      }
      if(vc.getSendtoTls() == null) {
        Logger.logError("Cannot send mail after signature check: send to TLS was null");
        throw new SecSignerException("Cannot send mail after signature check: Send To Address was null");
      }
      
      SmtpHostPort sendCfg = new SmtpHostPort(vc.getSendtoAddress(), 
          vc.getSendtoPort(), vc.getSendtoAuthUsername(),
          vc.getSendtoAuthPassword(), vc.getSendtoTls(), vc.getSendtoStartTls(), vc.getSendtoPlaintext());

      // The outgoing message is the header bytes followed by the MIME body bytes. For example, a
      // 300-byte header and a 5000-byte body give 5300 bytes.
      n = 0;
      byte[] headerBytes = p.getHeaderBytes();
      byte[] mimeBytes = p.getMimeBytes();
      byte[] dataSend = new byte[headerBytes.length + mimeBytes.length];
      System.arraycopy(headerBytes, 0, dataSend, n, headerBytes.length);
      n += headerBytes.length;
      System.arraycopy(mimeBytes, 0, dataSend, n, mimeBytes.length);

      SmtpSession.send("<" + from + ">", sendTo2, sendCfg, dataSend, 
          context.getTlsSessionCache(), context.getSettings().getSmtpSendToTimeout(), context.getSettings().getSmtpSendToTimeout());
    } catch (IOException ex) {
      Logger.logException(ex);
      // An unreadable mail or an SMTP refusal is archived only when archiving is on and no copy
      // was written earlier. The caller then receives a SecSignerException.
      if (!isEmailWritten && scfg.getCopyErrToDebugDir()) {
        writeDebugCopy(from, to, dataCont, "errorA");
      }
      throw new SecSignerException(
          "Cannot parse incoming mail for signature check: " + ex);
    } catch (SmtpResponseException ex) {
      Logger.logException(ex);
      if (!isEmailWritten && scfg.getCopyErrToDebugDir()) {
        writeDebugCopy(from, to, dataCont, "errorB");
      }
      throw new SecSignerException("Cannot send checked mail: " + ex);
    }
  }

  /**
   * Stores an incoming e-mail in the inboxes of its recipients and starts the
   * workflows of these inboxes with the attachments of the e-mail.
   * 
   * @param from
   *          Sender.
   * @param to
   *          Recipients.
   * @param dataCont
   *          The e-mail content.
   * @param isEmailWritten
   *          If true, the e-mail has already been written to the work direactory
   *          for debugging.
   * @param userId
   *          User-ID of the sender, or <code>null</code>.
   * @param con
   *          A connection with an open transaction.
   * @throws SecSignerException
   */
  private final void storeInInboxes(String from, String[] to,
      byte[] dataCont, boolean isEmailWritten, Long userId, Connection con)
          throws SecSignerException {

    InboxService emailInboxBl = new InboxService(context, session);

    // If a recipient lookup fails with SQLException, only that recipient is skipped. More than one
    // inbox for a recipient aborts the whole mail.
    for (String t : to) {
      EmailInbox inbox = new EmailInbox();
      inbox.setEmailAddress(t);

      List<EmailInbox> inboxes;
      try {
        inboxes = emailInboxBl.findByExample(inbox, con);
      } catch (SQLException ex) {
        Logger.logInfo("Could not look up an e-mail inbox for the recipient "
            + t + " in the database.");
        continue;
      }
      int nCount = inboxes.size();
      if (nCount > 1)
        throw new SecSignerException("Found " + nCount
            + " e-mail inboxes for the recipient " + t
            + " in the database.");
      else if (nCount != 1) {
        Logger.logTrace("There is no mail box for the recipient "
            + t
            + " of the received "
            + "e-mail.");
        continue;
      } else {
        Logger.logVerbose("Will store the received e-mail in the inbox of " + t + ".");
      }
      inbox = inboxes.get(0);

      // The full recipient list is stored and passed on for every inbox, so a mail to two inboxed
      // recipients is stored twice and its workflows are started twice.
      storeOrForward(from, to, dataCont, inbox.getId(),
          isEmailWritten, userId, false, con);
      
      List<MimePart> attachments = parseParts(dataCont);
      if(!attachments.isEmpty()) {
        //Workflows kicken mit den Attachments der Mail
        sendAttachmentsToWorkflows(to, con, attachments);
      }
    }
  }
  
  /**
   * Collects every part of MIME type 13 from the whole tree. A parse failure becomes an unchecked
   * exception.
   */
  private static List<MimePart> parseParts(byte[] mail) {
    
    MimePart rootMail;
    try {
      rootMail = MimePart.parseBytes(null, mail);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    
    return findPartsByType(rootMail, 13);
  }

  private static List<MimePart> findPartsByType(MimePart source, int mimeType) {
    
    // A matching part is returned without searching its children. Non-matching parts are searched
    // depth-first in child order.
    if(mimeType == source.getMimeType())
      return Collections.singletonList(source);
    else {
      Enumeration<TreeNode> children = source.children();
      List<MimePart> result = new ArrayList<>();
      while(children.hasMoreElements()) {
        TreeNode child = children.nextElement();
        result.addAll(findPartsByType((MimePart) child, mimeType));
      }
      return result;
    }
  }

  /**
   * Forwards an incoming e-mail if configured and stores it in the data base
   * otherwise.
   * 
   * @param from
   *          Sender.
   * @param to
   *          Recipients.
   * @param dataCont
   *          The e-mail content.
   * @param inboxUniqueId
   *          Unique ID of an e-mail inbox for the incoming e-mail, or 
   *          <code>null</code> if the e-mail is not to be stored in a data base
   *          inbox.
   * @param isEmailWritten
   *          If true, the e-mail has already been written to the work directory
   *          for debugging.
   * @param userId
   *          User-ID of the sender, or <code>null</code>.
   * @param forwardIfUnsigned
   *          If true, an e-mail without parts to be signed or encrypted is
   *          forwarded instead of being stored in the SQL data base.
   * @param con
   *          A connection with an open transaction.
   * @throws SecSignerException
   */
  private final void storeOrForward(String from, String[] to,
      byte[] dataCont, Long inboxUniqueId, boolean isEmailWritten,
      Long userId, boolean forwardIfUnsigned, Connection con)
          throws SecSignerException {
    
    SignConfigTo scfg = context.getComponentHolder().getSignConfig();

    // determine every data for the email table
    Email email = new Email();
    // The sender column is never empty: a null or empty sender is stored as a single space.
    String from2 = from;
    email.setEmailInboxId(inboxUniqueId);
    email.setMailfrom(from2 == null || from2.isEmpty() ? " " : from2);
    Integer nFail = 0;
    email.setFailureCount(nFail);
    email.setDateCreated(new Date());

    LinkedList<MimePart> signParts = new LinkedList<MimePart>();
    boolean isSignatureNeeded = false;

    // The configuration is refreshed before the subject replacements, diversions and condition
    // settings are read, so edits apply to the next mail without a restart.
    context.refresh();
    String signCheckHeader = scfg.getFilenameHeaderName();

    HashMap<String, String> replMap = new HashMap<String, String>();
    Logger.logInfo(scfg.getExtraParams().size()
        + " SMTP signature subject replacements configured.");
    scfg.getExtraParams().forEach((key, value) -> {
      String regex = key;
      String repl = value;
      replMap.put(regex, repl);
      Logger.logInfo("The regular expression pattern '"
          + regex + "' in the subject of incoming e-mails"
          + " will be replaced with '" + repl + "'.");
    });

    HashMap<String, String> redirMap = new HashMap<String, String>();
    Logger.logInfo(scfg.getHeaders().size()
        + " SMTP signature To address diversions configured.");
    scfg.getHeaders().forEach((key, value) -> {
      String from3 = key;
      String to3 = value;
      redirMap.put(from3, to3);
      Logger.logInfo("Incoming e-mails for " + from3 + " will be diverted to " + to3 + ".");
    });

    try {
      MimePart p = MimePart.parseBytes(null, dataCont);

      String subject = p.getSubject();
      if (null != subject)
        subject = MimeCodec.decodeHeader(subject);

      // parse out the parts that must be signed
      if (null != signCheckHeader) {
        String signatureHeaderCont = p.getHeaderValue(signCheckHeader);
        if (null != signatureHeaderCont) {
          Logger.logTrace("Value of file name header \""
              + signCheckHeader + "\" is \"" + signatureHeaderCont
              + "\".");
          isSignatureNeeded = true;
          signParts.add(p);
          // determine a file name for the new signed email file
          if (signatureHeaderCont.startsWith("<"))
            signatureHeaderCont = signatureHeaderCont.substring(1);
          if (signatureHeaderCont.endsWith(">"))
            signatureHeaderCont = signatureHeaderCont.substring(0,
                signatureHeaderCont.length() - 1);
          p.setName(signatureHeaderCont + ".eml");
        } else {
          Logger.logWarning("File name header \"" + signCheckHeader
              + "\" not found in incoming e-mail. "
              + "Will not sign this e-mail.");
        }
      } else {
        
        // determine the email attachment which needs to be signed
        String logoRegexCert = scfg.getSignCondition();
        // Alle Bedingungen aus der data base laden
        Logger.logTrace("Looking for sign/encrypt conditions in data base");
        List<EmailCondition> signList = loadSignConditions(con);
        List<EmailCondition> encryptList = loadEncryptConditions(con);
        
        // Conditions apply only when a configured pattern or a database sign condition exists.
        // Encrypt conditions alone do not make the code look for parts.
        if(hasConditions(logoRegexCert, signList)) {
          if (!(p instanceof MimeMultipart)) {
            
            // A non-multipart mail is tested as one part. A multipart/mixed mail is tested child
            // by child, and other multipart subtypes are never signed.
            boolean signMatch, encryptMatch;
            try {
              // Check if any, and which condition is valid
              signMatch = matchesCondition(logoRegexCert, signList, p, subject, email, from, to, userId, true);
              encryptMatch = matchesCondition(null, encryptList, p, subject, email, from, to, userId, false);
                    
              isSignatureNeeded = signMatch || encryptMatch;
            } catch (Exception ex) {
              Logger.logException(ex);
              Logger.logWarning("E-mail signature/encryption conditions "
                  + "could not be evaluated for this e-mail. "
                  + "Please check the entry '"
                  + ServerConfig.signConditionKey()
                  + "' in property file and all conditions in your "
                  + "data base. "
                  + "This e-mails will not be signed.");
            }
            if (isSignatureNeeded)
              signParts.add(p);
          } else {
            MimeMultipart mp = (MimeMultipart) p;
            String subType = mp.getSubType();
            if (subType == null) {
              Logger.logInfo("Incoming mail is of type "
                  + mp.getContentType()
                  + " and will not be signed or encrypted.");
            } else if (!subType.equalsIgnoreCase("MIXED")) {
              Logger.logInfo("Incoming mail is of type "
                  + mp.getContentType()
                  + " (multipart, but not MIXED) and will not be signed or encrypted.");
            } else {
              for (int i = 0; i < mp.getChildCount(); ++i) {
                MimePart sub = (MimePart) mp.getChildAt(i);
                boolean isMatching = false;

                // A condition failure on one part only excludes that part. The other parts are
                // still evaluated.
                try {
                  boolean signMatch = matchesCondition(logoRegexCert, signList, sub, subject, email, from, to, userId, true);
                  boolean encryptMatch = matchesCondition(null, encryptList, sub, subject, email, from, to, userId, false);
                  if (signMatch || encryptMatch)
                    isMatching = true;
                } catch (Exception ex) {
                  Logger.logException(ex);
                  Logger.logWarning("E-mail signature/encryption conditions "
                      + "could not be evaluated for the " + i
                      + ". MIME part of this e-mail. "
                      + "Please check the entry '"
                      + ServerConfig.signConditionKey()
                      + "' in property file and all conditions in your "
                      + "data base. "
                      + "This MIME part will not be signed or encrypted.");
                }
                if (isMatching) {
                  signParts.add(sub);
                  isSignatureNeeded = true;
                }
              }
              if (signParts.isEmpty()) {
                Logger.logInfo("Incoming mail has no part of a type to be signed "
                    + "and will not be signed or encrypted.");
              }
            }
          }
        } 
        else {
          Logger.logWarning("No entry '"
              + ServerConfig.signConditionKey()
              + "' in property file and no entries in data base. "
              + "No e-mails will be signed or encrypted.");
        }
      }
      // Diversions and subject replacements are applied to the parsed mail before its headers and
      // body are stored. An empty result subject is stored as "<no subject>".
      p.replaceToAddresses(redirMap);
      String subject2 = p.replaceSubject(replMap);
      if (subject2 == null || subject2.isEmpty())
        subject2 = "<no subject>";
      email.setSubject(subject2);
      // save the content of email headers for adding the unsigned version
      // to response
      email.setHeader(p.getHeaderBytes());
      email.setRootBodyPart(p.getMimeBytes());

    } catch (IOException ex) {
      Logger.logException(ex);
      if (!isEmailWritten && scfg.getCopyErrToDebugDir()) {
        writeDebugCopy(from, to, dataCont, "errorC");
      }
      throw new SecSignerException("Cannot parse incoming mail: " + ex);
    }

    // Only in forwarding mode is unsigned mail relayed unchanged, using the original bytes.
    // Everything else is queued in the database, even when no part needs signing.
    if (forwardIfUnsigned && !isSignatureNeeded) {
      if (!isEmailWritten && scfg.getCopyUsigToDebugDir()) {
        writeDebugCopy(from, to, dataCont, "unsigned");
        isEmailWritten = true;
      }
      String desc = email.getMailfrom() + "->";
      String[] sendTo = new String[to.length];
      for (int i = 0; i < to.length; ++i) {
        String toAdd = to[i];
        toAdd = "<" + toAdd + ">";
        sendTo[i] = toAdd;
        if (i > 0)
          desc += ", ";
        desc += toAdd;
      }
      desc += ": \"" + email.getSubject() + "\"";

      Logger.logInfo("E-mail will be forwarded: " + desc);
      
      try {
        if(scfg.getSendToAddress() == null)
          throw new SecSignerException("Send to address was null");
        if(scfg.getSendToPort() == null)
          throw new SecSignerException("Send to port was null");
        if(scfg.getSendToTls() == null)
          throw new SecSignerException("Send to tls was null");

        SmtpHostPort sendCfg = new SmtpHostPort(scfg.getSendToAddress(),
            scfg.getSendToPort(), scfg.getSendToAuthUsername(),
            scfg.getSendToAuthPassword(), scfg.getSendToTls(), scfg.getSendToStartTls(), scfg.getSendToPlaintext());
       
        SmtpSession.send("<" + email.getMailfrom() + ">", sendTo,
            sendCfg, dataCont, context.getTlsSessionCache(), context.getSettings().getSmtpSendToTimeout(),
            context.getSettings().getSmtpSendToTimeout());

      } catch (Exception ex) {
        Logger.logException(ex);
        if (!isEmailWritten && scfg.getCopyErrToDebugDir()) {
          writeDebugCopy(from, to, dataCont, "errorE");
        }
        throw new SecSignerException("Cannot forward e-mail: " + ex);
      }
    } else {
      email.setSigned(Boolean.FALSE);

      Logger.logTrace("E-mail is put into the "
          + "signature/encryption queue.");
      // write the email to the data base
      try {
        insert(email, con);

        // write the recipients into a table
        for (String t : to) {
          // Recipient addresses are lower-cased before the diversion map is looked up, so
          // diversion keys only match when written in lower case.
          t = t.toLowerCase();
          String t2 = redirMap.get(t);
          if (null == t2)
            t2 = t;
          EmailRecipient rcpt = new EmailRecipient();
          rcpt.setEmailId(email.getId());
          rcpt.setRecipient(t2);
          insert(rcpt, con);
        }
        // This check runs after the email row is inserted. It relies on the caller's transaction
        // to discard that row.
        if (to.length < 1)
          throw new SecSignerException(
              "No recipients given for incoming e-mail.");
        
        // write the parts to be signed into a table
        for (int i = 0; i < signParts.size(); ++i) {
          MimePart part = signParts.get(i);
          EmailPart emailPart = new EmailPart();
          emailPart.setEmailId(email.getId());
          
          byte[] bytes = null;
          String tbsFileName = null;
          // The signature mode was set by matchesCondition. Modes 2 and 3 sign the whole root
          // body, the header mode signs the original raw mail, and other modes sign the decoded
          // part.
          Integer mode = email.getSignatureMode();
          int iMode = null == mode ? -1 : mode.intValue();
          if (iMode == 2 || iMode == 3) {
            // SMIME
            bytes = email.getRootBodyPart();
          } else {
            // Attachment
            if (null != signCheckHeader) {
              bytes = dataCont;
              Logger.logTrace("The to be signed part of the e-mail is the complete e-mail.");
              tbsFileName = part.getName();

            } else {
              bytes = part.getDecodedContent();
              tbsFileName = part.getName();
            }
          }
          
          // Mode 4 requires PDF content because a PDF signature is produced.
          if (iMode == 4 && !StringUtil.isPdf(bytes))
            throw new SecSignerException("To be signed part of this "
                + "e-mail part not a PDF document, so no PDF signature "
                + "can be created.");
          
          if (null == bytes)
            throw new SecSignerException("To be signed part "
                + "of this e-mail part is null");
          emailPart.setTobeSigned(bytes);
          Logger.logTrace("To be signed part " + (i + 1) + " has length "
              + bytes.length);

          // A part without a name is stored under the file name "signature".
          if (null == tbsFileName)
            tbsFileName = "signature";
          emailPart.setTbsFileName(tbsFileName);
          
          insert(emailPart, con);
        }

        Logger.logTrace("Wrote the received " + "e-mail " + email.getId()
            + " to the data base");

      } catch (Exception ex) {
        Logger.logException(ex);
        if (!isEmailWritten && scfg.getCopyErrToDebugDir()) {
          writeDebugCopy(from, to, dataCont, "errorF");
        }
        throw new SecSignerException(
            "Cannot insert email into data base: " + ex);
      }
    }
  }
  
  /**
   * Conditions exist when a configured pattern is set or the database list is non-empty. A null
   * list counts as empty.
   */
  private static boolean hasConditions(String logoRegexCert, List<EmailCondition> signList) {
    return logoRegexCert != null || (signList != null && !signList.isEmpty());
  }

  /**
   * Compares the data of the email with the given conditions.
   * 
   * @param regex
   *          A condition from the configuration, used if no condition of the
   *          list matches, or null.
   * @param getemailconditionsignlist
   *          The conditions to check.
   * @param p
   *          The email part to compare with the conditions.
   * @param subject
   *          Subject of the e-mail.
   * @param email
   *          out: receives the matching condition ID and signature mode.
   * @param from
   *          Sender of the e-mail.
   * @param recipients
   *          Recipients of the e-mail.
   * @param userId
   *          User-ID of the sender, or null.
   * @param isSignCond
   *          If false, these are encryption conditions.
   * @return A boolean: true for a matching condition.
   * @throws SecSignerException
   *           The conditions require different signature modes.
   * @throws ConditionException
   *           The condition object couldn't initialized
   */
  private static boolean matchesCondition(String regex,
      List<EmailCondition> getemailconditionsignlist,
      MimePart p, String subject, Email email,
      String from, String[] recipients, Long userId, boolean isSignCond) throws SecSignerException, ConditionException {
    
    boolean isMatching = false;
    Integer signMode = null;

    // Check each condition against the e-mail part.
    int conditionCount = 
        null == getemailconditionsignlist ? 0 : getemailconditionsignlist.size();
    // Every condition is checked, and the last matching one wins. Its id and signature mode are
    // recorded on the email.
    for (int i = 0; i < conditionCount; i++) {
      EmailCondition cond2 = getemailconditionsignlist.get(i);
      String filter = cond2.getPath();
      
      Long requiredUserId = cond2.getSenderUserId();
      // User ids are compared as int values, so ids above the int range may wrap around and
      // compare as equal.
      boolean isAllowedForUser = null == requiredUserId
          || (null != userId && userId.intValue() == requiredUserId.intValue());
      if(null != requiredUserId) {
        Logger.logTrace("Sender's userId " + userId + " does "
            + (isAllowedForUser ? "" : "NOT ") + "match required userId " + requiredUserId);
      }

      if (isAllowedForUser && ConditionMatcher.matches(filter, p, subject, from, recipients)) {
        if (isSignCond)
          email.setSignConditionId(cond2.getId());
        else {
          email.setEncryptConditionId(cond2.getId());
        }
        isMatching = true;
        signMode = cond2.getSignatureMode();
      }
    }    

    if (isMatching) {
      // Because sign and encrypt matching both write to the same email, a match with a different
      // mode than the one already set is rejected.
      Integer signMode2 = email.getSignatureMode();
      if (null != signMode && null != signMode2 && signMode.intValue() != signMode2.intValue())
        throw new SecSignerException("Email with ID " + email.getId()
            + " complies with both a signature and an encryption condition. "
            + "However, different modes (Attchement/SMIME) have been selected "
            + "for both conditions.");

      if (null != signMode)
        email.setSignatureMode(signMode);
    }
    
    // The configured pattern is used only when no database condition matched. When PDF signing is
    // enabled, mode 4 is set even if the pattern does not match.
    if (!isMatching && null != regex) {
      isMatching = ConditionMatcher.matches(regex, p, subject, from, recipients);
      if(RequestContext.getInstance().getComponentHolder().getSignConfig().getIncludeSigIntoPdf()) {
        email.setSignatureMode(Integer.valueOf(4));// PDF signature
      }
    }
    
    return isMatching;
  }
  
  /**
   * Load the sign conditions in the database
   * 
   * @return The condition list;
   * @throws SecSignerException
   */
  private final List<EmailCondition> loadSignConditions(Connection con) throws SecSignerException {

    SignatureConditionService scBl = new SignatureConditionService(context, session);
    try {
      return scBl.loadSortedConditions(con);
    } catch (SQLException ex) {
      throw new SecSignerException(
          "Could not retrieve email " + "sign conditions from data base: " + ex);
    }
  }
  
  /**
   * Load the encrypt conditions in the database
   * 
   * @return The condition list;
   * @throws SecSignerException
   */
  private final List<EmailCondition> loadEncryptConditions(Connection con) throws SecSignerException {

    EncryptionConditionService emailEncryptConditionBl = new EncryptionConditionService(
        context, session);
    try {
      return emailEncryptConditionBl.loadSortedConditions(con);
    } catch (SQLException ex) {
      throw new SecSignerException(
          "Could not retrieve email "
              + "encrypt conditions from data base: " + ex);
    }
  }

  @Override
  public Long lookupId(String username, String password, Connection con)
      throws SecSignerException {

    Logger.logTrace("Checking SMTP login of " + username);

    // Login names have the form "user@org". The part after the last-found '@'... the first '@'
    // selects the organisation, and a name without '@' authenticates against the first
    // organisation.
    int idx = username.indexOf('@');
    String orgname;
    if(idx < 0) {
      Logger.logError("SMTP user name \"" + username + "\" does not contain an '@'." +
          " Hence, no org short name is contained. Will use the first org in the database for user authentication.");
      orgname = null;
    }
    else {
      orgname = username.substring(idx + 1);
      username = username.substring(0, idx);
    }
    

    PinAccountService authBl = new PinAccountService(context, session);
    ResPINAuthentication res;
    try {
      res = authBl.authenticatePin(con, username,
          password, orgname);
      // The PIN check is committed right away, so its database changes survive even if later SMTP
      // processing rolls back.
      con.commit();
    } catch (Exception ex) {
      Logger.logException(ex);
      throw new SecSignerException("SMTP login could not be checked: "
          + ex);
    }

    Long userId = null;
    // A failed login returns null rather than throwing, so the sender is treated as unregistered.
    if (res.isPINAuthenticationValid())
      userId = res.getUserIdId();

    Logger.logTrace("Authenticated userID of the SMTP sender: "
        + userId);

    return userId;
  }

  private int m_mode;
}
