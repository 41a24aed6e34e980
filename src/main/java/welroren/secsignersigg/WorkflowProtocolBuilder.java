package welroren.secsignersigg;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import welroren.user.bo.IdProfile;
import welroren.workflow.bo.FormHistory;
import welroren.workflow.bo.PflDwnldHistory;
import welroren.workflow.bo.WflEmailHistory;
import welroren.workflow.bo.WflPfSgnrChange;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocHistory;
import welroren.workflow.bo.WorkflDocPattern;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflNotesHistory;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowHistory;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowStep;
import welroren.workflow.bo.WrflPfStepChange;
import welroren.workflow.bo.WrkflSgnrPattern;

public class WorkflowProtocolBuilder
{
  private static final String sDateFormatKey = "50012221";
  private static final String sDateFormatEnglishUs = "yyyy/MM/dd HH:mm:ss";
  private static final String sDateFormatGerman = "dd.MM.yyyy HH:mm:ss";

  private Long orgId;
  private RequestContext serviceContext;
  private Connection connection;
  private WorkflPortfolio portfolio; // the portfolio object
  private WorkflowConf workflowConf; // the workflow configuration
  private WorkflProtConf protConf; // the workflow protocol configuration
  private String localeTag; // the locale tag
  private String dateFormatPattern;
  /** The list of protocol messages. Call the {@link #resetCaches} method to reset this object. */
  private List<CertEntry> messages;
  /** A cache cleared by the {@link #resetCaches} method. */
  private Map<Long, BusinessObject> stepCache;
  /** A cache for user profiles. Call the {@link #resetCaches} method to reset this object. */
  private Map<Long, IdProfile> profileCache;
  /** A cache for signer patterns. Call the {@link #resetCaches} method to reset this object. */
  private Map<Long, WrkflSgnrPattern> signerPatternCache;
  /** A cache for document patterns. Call the {@link #resetCaches} method to reset this object. */
  private Map<Long, WorkflDocPattern> docPatternCache;
  /** A cache for document history entries. Call the {@link #resetCaches} method to reset this object. */
  private Map<Long, List<WorkflDocHistory>> docHistoryCache;
  /** The workflow step signer if the protocol is being generated for a signer. Otherwise this field is null. */
  private WflPfStepSigner currentSigner;
  /** The list of workflow portfolio history entries. */
  private List<WorkflowHistory> histories;
  /** The workflow portfolio history entries grouped by workflow step ID. */
  private Map<Long, List<WorkflowHistory>> historiesByStep;
  /** A set with the IDs of the documents that are allowed for the current signer. */
  private Set<Long> allowedDocIds;
  /** All workflow steps for the current portfolio. */
  private List<WorkflPfStep> steps;

  public static DocumentContent verifySignatureReport(byte[] document, DocumentTemplate template,
                                                      WorkflowConf workflowConf,
                                                      WorkflProtConf protocolConf, Connection conn)
  {
    byte[] signedDocument = document;
    String documentName = template.getLabel();

    // Without a signed document, a PDF template is used only if it contains a signature
    // dictionary. Its file name is then used instead of the label.
    if (signedDocument == null)
    {
      // use the template data if it is a pdf with a signature dictionary
      if (StringUtil.isPdf(template.getDocumentData())
          && (ArrayUtils.indexOf(PdfTokens.sigKey, template.getDocumentData()) >= 0))
      {
        signedDocument = template.getDocumentData();
        documentName = template.getName();
        Logger.logInfo("Found signature dictionary keyword /Sig in pdf document '"
            + template.getName() + "'.");
      }
    }
    else if (StringUtil.isPdf(signedDocument)
        && ArrayUtils.indexOf(PdfTokens.sigKey, signedDocument) < 0)
    {
      // check for signed pdf but without signature dictionary
      signedDocument = null;
      Logger.logInfo("Did not find signature dictionary keyword /Sig in pdf document '"
          + template.getLabel() + "'. Skip the signature verification.");
    }

    if (signedDocument != null)
    {
      DocumentContent signedDoc = new DocumentContent(signedDocument, documentName);

      // A detached document is passed only for non-PDF input, where the signature and the content
      // are separate.
      DocumentContent doc = null;
      if (!StringUtil.isPdf(signedDocument))
      {
        doc = new DocumentContent(template.getDocumentData(), template.getName());
      }

      try
      {
        // verify the signature and create the verification report
        Map<?, ?> verificationResult = PortfolioDownloads.verifySignature(null,
            doc, signedDoc, (byte[][]) null, true, null, false, workflowConf, workflowConf.getOrgId(),
            workflowConf.getOrgId(), LanguageDao.getLanguageCode(protocolConf.getLanguageId().intValue()), conn);
        return new DocumentContent((byte[]) verificationResult.get("verificationreport"), documentName
            + "-report.pdf");
      }
      catch (Exception e)
      {
        Logger.logException(e);
        return null;
      }
    }

    return null;
  }

  public static DocumentContent generateSignerProtocol(WorkflPortfolio portfolio,
                                                       WflPfStepSigner workflStepSigner,
                                                       WorkflowConf workflowConf,
                                                       WorkflProtConf protocolConf,
                                                       boolean forProtocolDownload,
                                                       RequestContext serviceContext,
                                                       Connection conn)
      throws SQLException, SecResultException, SecSignerException
  {
    Objects.requireNonNull(portfolio,
        "Cannot generate workflow protocol for signer. Portfolio is null.");

    Objects.requireNonNull(workflStepSigner,
        "Cannot generate workflow protocol for signer. Workflow portfolio signer is null.");

    Logger.logInfo("Generate workflow protocol for workflow portfolio with ID '"
        + portfolio.getId() + "' for signer " + workflStepSigner.toDetailString(true));

    SignerType signerType = new SignerType(workflStepSigner.getWorkflSignerTypeId().intValue());

    // For a download by an external signer, a stored protocol is returned when one exists.
    // Otherwise the protocol is generated.
    if (forProtocolDownload)
    {
      if (signerType.isExternal())
      {
        RevsnDocDao revsnDocDao = new RevsnDocDao(serviceContext, null);

        DocumentContent externalSignerProtocol = revsnDocDao.getExternalSignerProtocol(portfolio,
            workflStepSigner, conn);

        if (externalSignerProtocol != null)
        {
          return externalSignerProtocol;
        }
      }
    }

    WorkflowProtocolBuilder reportUtil = new WorkflowProtocolBuilder(portfolio, workflowConf,
        protocolConf, serviceContext, conn);

    DocumentContent docCon = reportUtil.generateForSigner(workflStepSigner,
        portfolio.getBulkSignProcessId() != null);

    // The caches and the messages are cleared after use. The returned document is not affected.
    reportUtil.resetCaches();

    return docCon;
  }

  /**
   * Generate a complete protocol for the given workflow portfolio.
   *
   * @param portfolio - the workflow portfolio
   * @param workflowConf - the workflow config
   * @param protocolConf - the protocol config
   * @param forDownload - a flag indicating whether the generated protocol will be used as content for a file download
   * @param createFromFinishedProtocol - for bulk signature portfolios a flag indicating whether the protocol is always generated
   * and contains only the step overview
   * @param serviceContext - the service context
   * @param conn - the database connection
   *
   * @return the generated protocol
   *
   * @throws SQLException if an error occurs while querying the database
   * @throws SecResultException if there was an error generating the protocol
   * @throws SecSignerException if an error occurs while preparing the service context
   *
   * @see RevsnDocDao#getCompleteProtocol(WorkflPortfolio, Connection)
   */
  public static DocumentContent generateCompleteProtocol(WorkflPortfolio portfolio,
                                                         WorkflowConf workflowConf,
                                                         WorkflProtConf protocolConf,
                                                         boolean forDownload,
                                                         boolean createFromFinishedProtocol,
                                                         RequestContext serviceContext,
                                                         Connection conn)
      throws SQLException, SecResultException, SecSignerException
  {
    Objects.requireNonNull(portfolio,
        "Cannot generate workflow protocol. Portfolio is null.");

    Logger.logInfo("Generate complete workflow protocol for workflow portfolio '" + portfolio.getName()
      + "' and with ID '" + portfolio.getId() + "'");

    Boolean isBulkSign = portfolio.getBulkSignProcessId() != null;

    WorkflowProtocolBuilder reportUtil = new WorkflowProtocolBuilder(portfolio, workflowConf,
        protocolConf, serviceContext, conn);

    // A download first returns the stored protocol, except for a bulk signature overview, which is
    // always generated.
    if (forDownload)
    {
      if (isBulkSign && createFromFinishedProtocol)
      {
        // Generate the bulk signature protocol from scratch
        return reportUtil.generateProtocol(true, true);
      }

      // First try to retrieve a stored protocol
      RevsnDocDao revsnDocDao = new RevsnDocDao(serviceContext, null);

      DocumentContent pdf = revsnDocDao.getCompleteProtocol(portfolio, conn);

      if (pdf != null)
      {
        return pdf;
      }
    }

    DocumentContent docCon = reportUtil.generateProtocol(isBulkSign.booleanValue(),
        createFromFinishedProtocol);

    reportUtil.resetCaches();

    return docCon;
  }

  /**
   * Creates a new protocol builder with the given parameters.
   *
   * @param portfolio - the workflow portfolio
   * @param workflowConf - the workflow config
   * @param protocolConf - the protocol config
   * @param serviceContext - the context in which the user is working
   * @param conn - the DB connection
   */
  public WorkflowProtocolBuilder(WorkflPortfolio portfolio, WorkflowConf workflowConf,
                                 WorkflProtConf protocolConf, RequestContext serviceContext,
                                 Connection conn)
  {
    // All three objects must belong to the same org. Otherwise the texts would be translated for a
    // different org.
    if (!portfolio.getOrgId().equals(workflowConf.getOrgId()))
    {
      throw new IllegalArgumentException(
          "The workflow config belongs to a different org than the wortkflow portfolio.");
    }

    if (!portfolio.getOrgId().equals(protocolConf.getOrgId()))
    {
      throw new IllegalArgumentException(
          "The workflow protocol config belongs to a different org than the wortkflow portfolio.");
    }

    this.portfolio = portfolio;
    this.workflowConf = workflowConf;
    this.protConf = protocolConf;
    this.orgId = workflowConf.getOrgId();

    // Checked after the org comparisons, so a null portfolio org fails there with
    // NullPointerException first.
    Objects.requireNonNull(orgId,
        "Cannot create protocol util. The org id is null.");

    this.localeTag = LanguageDao.getLanguageCode(protocolConf.getLanguageId().intValue());
    this.serviceContext = serviceContext;
    this.connection = conn;

    // determine date format
    this.dateFormatPattern = translate(sDateFormatKey);
    if (StringUtil.isNullOrEmpty(this.dateFormatPattern))
    {
      if ("de".equalsIgnoreCase(serviceContext.getLocale().getLanguage()))
      {
        this.dateFormatPattern = sDateFormatGerman;
      }
      else
      {
        this.dateFormatPattern = sDateFormatEnglishUs;
      }
    }

    // initialize object caches
    this.messages = new ArrayList<>();
    this.stepCache = new HashMap<>();
    this.profileCache = new HashMap<>();
    this.signerPatternCache = new HashMap<>();
    this.docHistoryCache = new LinkedHashMap<>();
    this.docPatternCache = new HashMap<>();
  }

  /**
   * Clears the internal message list.
   */
  public void clearMessages()
  {
    this.messages.clear();
  }

  /**
   * Resets the message list and the caches.
   */
  public void resetCaches()
  {
    // Clears the messages and the lookup caches. steps, histories and allowedDocIds are kept.
    clearMessages();

    this.stepCache.clear();
    this.profileCache.clear();
    this.signerPatternCache.clear();
    this.docHistoryCache.clear();
    this.docPatternCache.clear();
  }

  /**
   * Adds the header line with the given note text.
   *
   * @param note - the portfolio note
   */
  private final void addHeaderMessage(String note)
  {
    String key = translate("81000009");
    CertEntry certEntry = new CertEntry(key + " : " + note, (String) null);
    certEntry.setHeading(true);
    certEntry.setBackgroundColor("F3F3F3");
    this.messages.add(certEntry);
  }

  /**
   * Adds a line with the description of the given workflow step signer.
   *
   * @param signer - the step signer
   *
   * @throws SQLException if an error occurs while querying the database
   * @throws SecResultException if an error occurs while initializing the web service
   * @throws SecSignerException if an error occurs while initializing the web service
   */
  private final void addSignerMessage(WorkflStepSigner signer)
    throws SQLException, SecResultException, SecSignerException
  {
    String key;

    key = translate("81000123");

    String value = describeSigner(signer, null);

    CertEntry certEntry = new CertEntry(key + " " + value, (String) null);

    this.messages.add(certEntry);
  }

  /**
   * Adds info about the status of the workflow portfolio.
   *
   * @param historyEntry - a workflow history entry or null to use the portfolio state
   * @param checkRemoved - a flag indicating whether only removed portfolios are to be added to the section
   */
  private final void addStatusMessage(WorkflowHistory historyEntry, boolean checkRemoved)
  {
    // The status comes from the history entry if given, otherwise from the portfolio state.
    int actionType;

    if (historyEntry != null)
    {
      actionType = historyEntry.getWorkflowPfStatusId().intValue();
    }
    else
    {
      actionType = this.portfolio.getPortfolioState().intValue();
    }

    // Unfinished statuses are shown by their category instead of the exact code. Finished statuses
    // keep their code.
    if (!WorkflPfStatusDao.isFinished(actionType))
    {
      actionType = WorkflPfStatusDao.toStatusCategory(actionType);
    }

    String key = translate("70000405");
    String value = SignatureMessages.getActionTypeMessage(actionType, this.localeTag, this.portfolio.getOrgId());

    CertEntry certEntry;
    // When no localized action message exists, the plain status description is shown without the
    // numeric code.
    if (value != null)
    {
      certEntry = new CertEntry(key, value + " (" + actionType + ")");
    }
    else
    {
      certEntry = new CertEntry(key, WorkflPfStatusDao.getStatusDescription(actionType));
    }

    if (WorkflPfStatusDao.isRemoved(actionType))
    {
      certEntry.setBackgroundColor("FFAAAA");
    }
    else
    {
      certEntry.setBackgroundColor("F3F3F3");
    }
    certEntry.setIndent(1);

    // With checkRemoved set, only removed statuses produce a line. This is used inside the
    // signature details.
    if (checkRemoved)
    {
      if (WorkflPfStatusDao.isRemoved(actionType))
      {
        this.messages.add(certEntry);
      }
    }
    else
    {
      this.messages.add(certEntry);
    }
  }

  private final void addHistoryMessage(WorkflowHistory historyEntry)
    throws SQLException, SecResultException, SecSignerException
  {
    String key = translate("81000079");
    String value;

    // Entries without a user ID fall back to the user name stored in the history entry.
    if (historyEntry.getUserId() == null)
    {
      value = historyEntry.getUserName();
    }
    else
    {
      value = resolveUserName(historyEntry.getUserId());
    }

    // history entry with status 50 refers to the stored context history
    WorkflowHistory contextHistoryEntry = findHistoryByStatus(this.histories, 50);

    if (contextHistoryEntry != null)
    {
      Long userId = contextHistoryEntry.getUserId();

      // The user ID of the status 50 entry serves as the key of the stored history.
      loadStoredContext(userId);
    }

    CertEntry certEntry;
    if (SoapUtils.isExactlyTrue(this.protConf.getAddFullName()))
    {
      certEntry = new CertEntry(key, value);
    }
    else
    {
      certEntry = new CertEntry(key, value);
    }
    certEntry.setBackgroundColor("F3F3F3");

    this.messages.add(certEntry);
  }

  /**
   * Adds the user name of the given history entry with the caption of tag 82040509.
   *
   * @param historyEntry - the workflow history entry
   *
   * @throws SQLException if an error occurs while querying the database
   * @throws SecResultException if an error occurs while initializing the web service
   * @throws SecSignerException if an error occurs while initializing the web service
   */
  private final void addDelegationMessage(WorkflowHistory historyEntry)
    throws SQLException, SecResultException, SecSignerException
  {
    String key = translate("82040509");
    addTaggedHistoryMessage(key, historyEntry);
  }

  /**
   * Adds the user name of the given history entry with the caption of tag 82040510.
   *
   * @param historyEntry - the workflow history entry
   *
   * @throws SQLException if an error occurs while querying the database
   * @throws SecResultException if an error occurs while initializing the web service
   * @throws SecSignerException if an error occurs while initializing the web service
   */
  private final void addPlaceholderMessage(WorkflowHistory historyEntry)
    throws SQLException, SecResultException, SecSignerException
  {
    String key = translate("82040510");
    addTaggedHistoryMessage(key, historyEntry);
  }

  /**
   * Add the given localized message key and the user name corresponding to the history entry as a new message.
   *
   * @param key - the language specific message key for the caption of the user name
   * @param historyEntry - the workflow history entry for which the user name is to add as message
   *
   * @throws SQLException if an error occurs while querying the database
   * @throws SecResultException if an error occurs while initializing the web service
   * @throws SecSignerException if an error occurs while initializing the web service
   */
  private final void addTaggedHistoryMessage(String key, WorkflowHistory historyEntry)
    throws SQLException, SecResultException, SecSignerException
  {
    String value;

    if (historyEntry.getUserId() == null)
    {
      value = historyEntry.getUserName();
    }
    else
    {
      value = resolveUserName(historyEntry.getUserId());
    }

    CertEntry certEntry;
    if (SoapUtils.isExactlyTrue(this.protConf.getAddFullName()))
    {
      certEntry = new CertEntry(key, value);
    }
    else
    {
      certEntry = new CertEntry(key, value);
    }
    certEntry.setBackgroundColor("F3F3F3");

    this.messages.add(certEntry);
  }

  /**
   * Adds the action type message and the signer changes of a history entry with status 26 or 27.
   *
   * @param historyEntry - a workflow history entry
   *
   * @throws SQLException if an error occurs while querying the database
   * @throws SecResultException if an error occurs while initializing the web service
   * @throws SecSignerException if an error occurs while initializing the web service
   */
  private final void addSignerDelegatedMessages(WorkflowHistory historyEntry)
    throws SQLException, SecResultException, SecSignerException
  {
    int portfolioState = historyEntry.getWorkflowPfStatusId().intValue();
    CertEntry certEntry;

    certEntry = new CertEntry("", SignatureMessages.getActionTypeMessage(portfolioState,
        this.localeTag, this.orgId));
    certEntry.setBackgroundColor("F3F3F3");
    this.messages.add(certEntry);

    WorkflowPfSignerChangeDao signerChangeDao = new WorkflowPfSignerChangeDao(this.serviceContext,
        null);

    if (portfolioState == 26)
    {
      // Status 26 shows the signer before and after the change. Status 27 shows only the signer
      // after it. Missing change IDs are skipped.
      if (historyEntry.getSgnrChangeBeforeId() != null)
      {
        WflPfSgnrChange sgnrChange = signerChangeDao.getById(historyEntry.getSgnrChangeBeforeId(),
            this.connection);

        String text = describeSignerChange(sgnrChange);

        certEntry = new CertEntry(translate("81001138"), text);
        certEntry.setBackgroundColor("F3F3F3");
        this.messages.add(certEntry);
      }

      if (historyEntry.getSgnrChangeAfterId() != null)
      {
        WflPfSgnrChange sgnrChange = signerChangeDao.getById(historyEntry.getSgnrChangeAfterId(),
            this.connection);

        String text = describeSignerChange(sgnrChange);

        certEntry = new CertEntry(translate("81001139"), text);
        certEntry.setBackgroundColor("F3F3F3");
        this.messages.add(certEntry);
      }
    }
    else if (portfolioState == 27)
    {
      if (historyEntry.getSgnrChangeAfterId() != null)
      {
        WflPfSgnrChange sgnrChange = signerChangeDao.getById(historyEntry.getSgnrChangeAfterId(),
            this.connection);

        String text = describeSignerChange(sgnrChange);

        certEntry = new CertEntry(translate("81001140"), text);
        certEntry.setBackgroundColor("F3F3F3");
        this.messages.add(certEntry);
      }
    }
    else
    {
      Logger.logWarning(
          "Called addWorkflowStepSignerDelegatedAndPlacholderMessages with wrong portfolio status '"
              + WorkflPfStatusDao.getStatusDescription(portfolioState) + "'.");
    }
  }

  /**
   * Adds the action type message and the step changes of a history entry with status 22, 28 or 29.
   *
   * @param historyEntry - a workflow history entry
   *
   * @throws SQLException if an error occurs while querying the database
   * @throws SecResultException if an error occurs while initializing the web service
   * @throws SecSignerException if an error occurs while initializing the web service
   */
  private final void addStepUpdateMessages(WorkflowHistory historyEntry)
    throws SQLException, SecResultException, SecSignerException
  {
    int portfolioState = historyEntry.getWorkflowPfStatusId().intValue();
    CertEntry certEntry;

    certEntry = new CertEntry("", SignatureMessages.getActionTypeMessage(portfolioState,
        this.localeTag, this.orgId));
    certEntry.setBackgroundColor("F3F3F3");
    this.messages.add(certEntry);

    WorkflowPfSignerChangeDao signerChangeDao = new WorkflowPfSignerChangeDao(this.serviceContext,
        null);
    PfStepChangeDao stepChangeDao = new PfStepChangeDao(this.serviceContext, null);

    // Each case shows only the step change parts it has IDs for. A change looked up by ID must
    // exist, because a null signer change fails in describeSignerChange.
    switch (portfolioState)
    {
      case 22:
        if (historyEntry.getSgnrChangeBeforeId() != null)
        {
          WflPfSgnrChange sgnrChange = signerChangeDao.getById(
              historyEntry.getSgnrChangeBeforeId(), this.connection);

          addSignerAddedMessage(sgnrChange);
        }

        if (historyEntry.getStepChangeBeforeId() != null)
        {
          WrflPfStepChange stepChange = stepChangeDao.getById(
              historyEntry.getStepChangeBeforeId(), this.connection);

          if (stepChange != null)
          {
            String text = formatStatus(stepChange.getWflActionTypeId().intValue(),
                SoapUtils.isExactlyTrue(historyEntry.getExtern()));

            certEntry = new CertEntry(translate("81001150"), text);
            certEntry.setBackgroundColor("F3F3F3");
            this.messages.add(certEntry);
          }
        }
        break;

      case 28:
        WrflPfStepChange stepChangeBefore = null;
        WrflPfStepChange stepChangeAfter = null;

        if (historyEntry.getStepChangeBeforeId() != null)
        {
          stepChangeBefore = stepChangeDao.getById(historyEntry.getStepChangeBeforeId(),
              this.connection);
        }

        if (historyEntry.getStepChangeAfterId() != null)
        {
          stepChangeAfter = stepChangeDao.getById(historyEntry.getStepChangeAfterId(),
              this.connection);
        }

        // Both step changes must be found. A change in signer type is shown alone. Otherwise the
        // action types are shown only when both are set and differ.
        if (stepChangeBefore != null && stepChangeAfter != null)
        {
          if (stepChangeBefore.getWorkflSignerTypeId() != null
              && !stepChangeBefore.getWorkflSignerTypeId().equals(
                  stepChangeAfter.getWorkflSignerTypeId()))
          {
            // Only the change of the signer type is shown
            certEntry = new CertEntry(translate("81001143"), "");
            certEntry.setBackgroundColor("F3F3F3");
            this.messages.add(certEntry);
          }
          else
          {
            if (stepChangeBefore.getWflActionTypeId() != null && stepChangeAfter.getWflActionTypeId() != null
                && !stepChangeBefore.getWflActionTypeId().equals(stepChangeAfter.getWflActionTypeId()))
            {
              String text = formatStatus(stepChangeBefore.getWflActionTypeId().intValue(),
                  SoapUtils.isExactlyTrue(historyEntry.getExtern()));

              certEntry = new CertEntry(translate("81001144"), text);
              certEntry.setBackgroundColor("F3F3F3");
              this.messages.add(certEntry);

              text = formatStatus(stepChangeAfter.getWflActionTypeId().intValue(),
                  SoapUtils.isExactlyTrue(historyEntry.getExtern()));

              certEntry = new CertEntry(translate("81001148"), text);
              certEntry.setBackgroundColor("F3F3F3");
              this.messages.add(certEntry);
            }
          }
        }
        else
        {
          Logger.logWarning(
              "Called addWorkflowStepUpdateMessages with either the before or after step change object being null and portfolio status '"
                  + WorkflPfStatusDao.getStatusDescription(portfolioState) + "'.");
        }
        break;

      case 29:
        if (historyEntry.getSgnrChangeAfterId() != null)
        {
          WflPfSgnrChange sgnrChange = signerChangeDao.getById(
              historyEntry.getSgnrChangeAfterId(), this.connection);

          addSignerRemovedMessage(sgnrChange);
        }

        if (historyEntry.getStepChangeAfterId() != null)
        {
          WrflPfStepChange stepChange = stepChangeDao.getById(
              historyEntry.getStepChangeAfterId(), this.connection);

          if (stepChange != null)
          {
            String text = formatStatus(stepChange.getWflActionTypeId().intValue(),
                SoapUtils.isExactlyTrue(historyEntry.getExtern()));

            certEntry = new CertEntry(translate("81001152"), text);
            certEntry.setBackgroundColor("F3F3F3");
            this.messages.add(certEntry);
          }
        }

        String value = historyEntry.getWorkflowManagers();
        Long stepId = historyEntry.getWorkflowStepId();
        String statusMsg = historyEntry.getPortfolioStatusMsg();
        // The workflow managers and the status message line appear only when the managers, the
        // step ID and the status message are all present.
        if (value != null && stepId != null && statusMsg != null)
        {
          certEntry = new CertEntry(translate("82040324"), translate(statusMsg));
          certEntry.setBackgroundColor("F3F3F3");
          this.messages.add(certEntry);

          certEntry = new CertEntry(translate("82040323"), value);
          certEntry.setBackgroundColor("F3F3F3");
          this.messages.add(certEntry);
        }

        break;

      default:
        Logger.logWarning(
            "Called addWorkflowStepUpdateMessages with wrong portfolio status '"
                + WorkflPfStatusDao.getStatusDescription(portfolioState) + "'.");
    }
  }

  /**
   * Adds the signer change before and the signer change after of the given history entry.
   * A missing signer change is skipped.
   *
   * @param historyEntry - a workflow history entry
   *
   * @throws SQLException if an error occurs while querying the database
   * @throws SecResultException if an error occurs while initializing the web service
   * @throws SecSignerException if an error occurs while initializing the web service
   */
  private final void addSignerChangeMessages(WorkflowHistory historyEntry)
    throws SQLException, SecResultException, SecSignerException
  {
    WorkflowPfSignerChangeDao signerChangeDao = new WorkflowPfSignerChangeDao(this.serviceContext,
        null);
    WflPfSgnrChange sgnrChangeBefore = null;
    WflPfSgnrChange sgnrChangeAfter = null;

    if (historyEntry.getSgnrChangeBeforeId() != null)
    {
      sgnrChangeBefore = signerChangeDao.getById(historyEntry.getSgnrChangeBeforeId(),
          this.connection);
    }

    if (historyEntry.getSgnrChangeAfterId() != null)
    {
      sgnrChangeAfter = signerChangeDao.getById(historyEntry.getSgnrChangeAfterId(),
          this.connection);
    }

    // The before change is shown as the added signer and the after change as the removed signer.
    // Each one is skipped when missing.
    addSignerAddedMessage(sgnrChangeBefore);
    addSignerRemovedMessage(sgnrChangeAfter);
  }

  /**
   * Adds the name of the added signer.
   *
   * @param signerChange - the workflow signer change.
   *
   * @throws SQLException if an error occurs while querying the database
   * @throws SecResultException if an error occurs while initializing the web service
   * @throws SecSignerException if an error occurs while initializing the web service
   */
  private final void addSignerAddedMessage(WflPfSgnrChange signerChange)
    throws SQLException, SecResultException, SecSignerException
  {
    if (signerChange == null)
    {
      // There is no before change
      return;
    }

    CertEntry certEntry = new CertEntry(translate("81001149"), describeSignerChange(signerChange));
    certEntry.setBackgroundColor("F3F3F3");
    this.messages.add(certEntry);
  }

  /**
   * Adds the name of the removed signer.
   *
   * @param signerChange - the workflow signer change.
   *
   * @throws SQLException if an error occurs while querying the database
   * @throws SecResultException if an error occurs while initializing the web service
   * @throws SecSignerException if an error occurs while initializing the web service
   */
  private final void addSignerRemovedMessage(WflPfSgnrChange signerChange)
    throws SQLException, SecResultException, SecSignerException
  {
    if (signerChange == null)
    {
      // There is no after change
      return;
    }

    CertEntry certEntry = new CertEntry(translate("81001151"), describeSignerChange(signerChange));
    certEntry.setBackgroundColor("F3F3F3");
    this.messages.add(certEntry);
  }

  /**
   * Adds a message with the access type data of the authentication or of the signature approval.
   *
   * @param isAuthChange - a flag indicating the authentication data is to be added
   * @param historyEntry - the workflow history entry containing the data
   */
  private final void addDataChangeMessage(boolean isAuthChange, WorkflowHistory historyEntry)
  {
    StringBuilder value = new StringBuilder();
    int accessType;
    String userName;
    String email;
    String phone;
    String eidGivenName;
    String eidFamilyName;
    String eidAcadTitle;
    String eidDateBirth;
    String eidPlaceBirth;
    if (isAuthChange)
    {
      accessType = WorkflAccessTypeDao.codeToType(historyEntry.getWflStepAccessType());
      userName = historyEntry.getWflStepAccessOtp();
      email = historyEntry.getWflStepAccessMail();
      phone = historyEntry.getPhoneNumber();
      eidGivenName = historyEntry.getAccEidGivenName();
      eidFamilyName = historyEntry.getAccEidFamilyName();
      eidAcadTitle = historyEntry.getAccEidAcadTitle();
      eidDateBirth = historyEntry.getAccEidDateBirth();
      eidPlaceBirth = historyEntry.getAccEidPlaceBirth();
    }
    else
    {
      accessType = historyEntry.getSignerTypeId().intValue();
      userName = historyEntry.getSigApprovalOtp();
      email = historyEntry.getSigApprovalMail();
      phone = historyEntry.getSigApprovalPhone();
      eidGivenName = historyEntry.getSigEidGivenName();
      eidFamilyName = historyEntry.getSigEidFamilyName();
      eidAcadTitle = historyEntry.getSigEidAcadTitle();
      eidDateBirth = historyEntry.getSigEidDateBirth();
      eidPlaceBirth = historyEntry.getSigEidPlaceBirth();
    }

    // Access types 1 to 7 each have a localized form. Any other type is written as "unknown"
    // followed by the number.
    switch (accessType)
    {
      case 1:
        value.append(translate("81001181"));
        break;

      case 2:
        value.append(translate("81000083")).append(": ");
        if (StringUtil.isNullOrEmpty(userName))
        {
          value.append(translate("81000093"));
        }
        else
        {
          value.append(userName);
        }

        // Without a user name the address goes in parentheses after the placeholder. With a user
        // name it follows a localized joining word.
        if (SoapUtils.isExactlyTrue(this.protConf.getAddEmailAddress()))
        {
          if (StringUtil.isNullOrEmpty(userName))
          {
            value.append(" (");
          }
          else
          {
            value.append(" ").append(translate("81000085")).append(" ");
          }

          // Mask the email address if desired
          if (this.protConf.getMaskEmailAddress() != null)
          {
            int length = this.protConf.getMaskEmailAddress().intValue();
            email = StringUtil.abbreviateMiddle(email, length, true, '*', Math.min(length, 6));
          }
          value.append(email);

          if (StringUtil.isNullOrEmpty(userName))
          {
            value.append(")");
          }
        }
        break;

      case 3:
        value.append(translate("81000084")).append(": ");
        if (StringUtil.isNullOrEmpty(userName))
        {
          value.append(translate("81000093"));
        }
        else
        {
          value.append(userName);
        }

        if (SoapUtils.isExactlyTrue(this.protConf.getAddTelephoneNumber()))
        {
          if (StringUtil.isNullOrEmpty(userName))
          {
            value.append(" (");
          }
          else
          {
            value.append(" ").append(translate("81000085")).append(" ");
          }

          // A number that cannot be parsed is shown as an empty string, which may then be masked.
          CountryDialingInfo ccInfo = PhoneNumberParser.parse(phone);
          String phoneNumber = ccInfo == null ? "" : ccInfo.getDialingLabel();

          // Mask the phone number if desired
          if (this.protConf.getMaskTelephoneNumber() != null)
          {
            int length = this.protConf.getMaskTelephoneNumber().intValue();
            phoneNumber = StringUtil.abbreviateMiddle(phoneNumber, length, false, '*', Math.min(length, 6));
          }
          value.append(phoneNumber);

          if (StringUtil.isNullOrEmpty(userName))
          {
            value.append(")");
          }
        }
        break;

      case 4:
        value.append(translate("81000098"));
        break;

      case 5:
        value.append(translate("81001183"));
        break;

      case 6:
      case 7:
        value.append(translate("81001301"));
        StringBuilder linked = new StringBuilder();
        // The eID name is added only when both given and family name are present. The other eID
        // fields are joined with ", ", and the list is put in parentheses only when not empty.
        if (eidGivenName != null && eidFamilyName != null)
        {
          linked
              .append(eidGivenName)
              .append(" ")
              .append(eidFamilyName);
        }
        if (eidAcadTitle != null)
        {
          if (linked.length() > 0)
          {
            linked.append(", ");
          }
          linked.append(eidAcadTitle);
        }
        if (eidDateBirth != null)
        {
          if (linked.length() > 0)
          {
            linked.append(", ");
          }
          linked.append(eidDateBirth);
        }
        if (eidPlaceBirth != null)
        {
          if (linked.length() > 0)
          {
            linked.append(", ");
          }
          linked.append(eidPlaceBirth);
        }
        if (linked.length() > 0)
        {
          value
              .append(" (")
              .append(linked)
              .append(")");
        }
        break;

      default:
        value.append("unknown ").append(accessType);
        break;
    }

    // eID access types 6 and 7 use their own caption for authentication data. Signature approval
    // data always uses one caption.
    String key = (isAuthChange)
        ? ((accessType == 6 || accessType == 7)
            ? translate("81001302")
            : translate("81000082"))
        : translate("81000024");

    CertEntry certEntry = new CertEntry(key, value.toString());
    certEntry.setBackgroundColor("F3F3F3");
    this.messages.add(certEntry);
  }

  /**
   * Adds the portfolio table for the given history entry, which must have the status 1 or 2.
   *
   * @param createdHistoryEntry - the history entry of the creation or the start of the portfolio
   * @param isBulkSign - a flag indicating a bulk signature portfolio
   * @param addSignerDetails - a flag indicating a complete protocol
   * @throws SQLException if an error occurs while querying the database
   * @throws SecResultException if the history entry has a different status
   * @throws SecSignerException if an error occurs while preparing the service context
   */
  private final void addPortfolioTableIfStarted(WorkflowHistory createdHistoryEntry,
                                                boolean isBulkSign,
                                                boolean addSignerDetails)
    throws SQLException, SecResultException, SecSignerException
  {
    if (createdHistoryEntry == null)
    {
      return;
    }

    int portfolioState = createdHistoryEntry.getWorkflowPfStatusId().intValue();

    if (portfolioState != 1 && portfolioState != 2)
    {
      throw new SecResultException(
          "Cannot set workflow portfolio table in workflow protocol as the given workflow history entry does not contain the portfolio status 'created' or 'started'.",
          500);
    }

    addPortfolioTable(isBulkSign, addSignerDetails);
  }

  private final void addPortfolioTable(boolean isBulkSign, boolean addSignerDetails)
    throws SQLException, SecResultException, SecSignerException
  {
    String creator = resolveUserName(this.portfolio.getEffectiveUserId());

    String startedBy = portfolio.getStartedByName();
    if (StringUtil.isNotEmpty(startedBy))
    {
      creator += " (" + startedBy + ")";
    }

    // A status 50 entry replaces the creator with a fixed caption and adds the stored context
    // values below it.
    WorkflowHistory histEntry = findHistoryByStatus(this.histories, 50);

    if (histEntry != null)
    {
      creator = translate("82041419");
    }

    CertEntry certEntry = new CertEntry(translate("81000066"), creator);
    certEntry.setBackgroundColor("F3F3F3");
    certEntry.setIndent(1);
    this.messages.add(certEntry);

    if (histEntry != null)
    {
      Long historyId = histEntry.getUserId();

      // add the stored context values with a capitalized key
      Map<String, Object> ctxHistoryMap = SoapUtils.toMap(
          loadStoredContext(historyId), true);

      Set<String> keys = ctxHistoryMap.keySet();
      for (String s : keys)
      {
        Object ctxValue = ctxHistoryMap.get(s);
        // Only non-empty string values are shown, with the first letter of the key in upper case.
        // For example, key "city" with value "X" gives "City: X". A key must have at least one
        // character, or substring throws.
        if (ctxValue instanceof String && StringUtil.isNotEmpty(ctxValue.toString()))
        {
          String str = s.toString();
          String firstLetter = str.substring(0, 1);
          String remainingLetter = str.substring(1);
          firstLetter = firstLetter.toUpperCase();
          str = firstLetter + remainingLetter;
          str = str + ": " + ctxValue;
          certEntry = new CertEntry("", str);
          certEntry.setBackgroundColor("F3F3F3");
          certEntry.setIndent(0);
          this.messages.add(certEntry);
        }
      }
    }

    if (portfolio.getWorkflowId() != null)
    {
      StringBuilder value = new StringBuilder(portfolio.getId() + " (" + portfolio.getWorkflowId() + ")");
      certEntry = new CertEntry(translate("81000035"), value.toString());
      certEntry.setBackgroundColor("F3F3F3");
      certEntry.setFontSize(10f);
      this.messages.add(certEntry);
    }

    certEntry = new CertEntry(translate("81000033"), portfolio.getTransactionId());
    certEntry.setBackgroundColor("F3F3F3");
    certEntry.setFontSize(10f);
    this.messages.add(certEntry);

    addInfoDataEntries();

    // General info
    addPortfolioInfo();

    // Bulk signature protocols show step counts and status in the table only with signer details.
    // All other portfolios always show them.
    if (isBulkSign)
    {
      if (addSignerDetails)
      {
        addCreationInfo(false, true);
      }
      else
      {
        addCreationInfo(false, false);
      }
    }
    else
    {
      addCreationInfo(false, true);
    }
  }

  /**
   * Adds the history section with one block per history entry.
   *
   * @param addSignerDetails - a flag indicating a complete protocol with signer details
   * @param showOnlyMyDocuments - a flag indicating that only steps with documents of the current signer are shown
   * @param hideOtherSignings - a flag indicating that other steps with status 21 are hidden
   * @param isBulkSign - a flag indicating a bulk signature portfolio
   * @param onlyStepOverview - for bulk signature a flag indicating that only the processed and unprocessed steps are listed
   *
   * @throws SQLException if an error occurs while querying the database
   * @throws SecResultException if an error occurs while initializing the web service
   * @throws SecSignerException if an error occurs while initializing the web service
   */
  private final void addHistoryProtocol(boolean addSignerDetails, boolean showOnlyMyDocuments,
                                        boolean hideOtherSignings, boolean isBulkSign,
                                        boolean onlyStepOverview)
      throws SQLException, SecResultException, SecSignerException
  {
    CertEntry certEntry = new CertEntry(translate("81000077"), (String) null);
    certEntry.setBold(true);
    certEntry.setFontSize(12f);
    certEntry.setBackgroundColor("939393");
    certEntry.setTextColor("FFFFFF");
    this.messages.add(certEntry);

    addCreationInfo(true, false);

    if (isBulkSign)
    {
      // Assumes at least one step group exists. With no history entry that has a step ID,
      // findFirst().get() throws NoSuchElementException.
      Map.Entry<Long, List<WorkflowHistory>> firstEntry = this.historiesByStep.entrySet().stream()
        .findFirst().get();

      // The first entry of the first step supplies the pattern info for the whole bulk signature
      // portfolio.
      WorkflowHistory firstValue = firstEntry.getValue().get(0);
      this.addPatternInfo(firstValue, true);

      // Gather all history entries with status 20
      List<WorkflowHistory> bulkSignEntries = this.historiesByStep.values().stream()
        .map(historyEntries -> historyEntries.stream()
          .filter(historyEntry ->
            historyEntry.getWorkflowPfStatusId().longValue() == 20L)
          .collect(Collectors.toList()))
        .flatMap(List::stream)
        .collect(Collectors.toList());

      // Keep only the entries of the step of the current signer
      if (!addSignerDetails)
      {
        this.historiesByStep = historiesByStep.entrySet().stream()
          .filter(entry -> entry.getKey().equals(this.currentSigner.getWorkflPfStepId()))
          .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
      }

      if (onlyStepOverview)
      {
        // A step is processed in the overview only when it has both the processed flag and a
        // second workflow index. Processed steps without that index are listed together with the
        // unprocessed ones after them. getProcessed is unboxed here, so a null flag throws.
        List<WorkflPfStep> processedSteps = this.steps.stream()
          .filter(step -> step.getProcessed() && step.getWorkflowIndex2() != null)
          .collect(Collectors.toList());

        List<WorkflPfStep> unprocessedSteps = this.steps.stream()
          .filter(step -> !step.getProcessed() && step.getWorkflowIndex2() == null)
          .collect(Collectors.toList());

        unprocessedSteps.addAll(this.steps.stream()
          .filter(step -> step.getProcessed() && step.getWorkflowIndex2() == null)
          .collect(Collectors.toList()));

        // The overview replaces the per-history blocks. The method returns right after listing the
        // two step groups.
        this.addSeparator();
        this.addSignerSectionWithDates(processedSteps, bulkSignEntries);
        this.addSeparator();
        this.addStepSection(unprocessedSteps);
        return;
      }
    }

    this.addSeparator();

    // -1 matches no step ID, so without a current signer every step counts as a step of another
    // signer.
    int signerStepId = -1;

    if (this.currentSigner != null)
    {
      signerStepId = this.currentSigner.getWorkflPfStepId().intValue();
    }

    for (Map.Entry<Long, List<WorkflowHistory>> entry : this.historiesByStep.entrySet())
    {
      Long wflPfStepId = entry.getKey();
      List<WorkflowHistory> historyEntries = entry.getValue();

      // Steps with no entries, or hidden by the signer filters, produce no output at all.
      if (CollectionUtils.isEmpty(historyEntries)
          || !this.isSignerEntryVisible(signerStepId, wflPfStepId, historyEntries,
          showOnlyMyDocuments, hideOtherSignings))
      {
        continue;
      }

      for (WorkflowHistory historyEntry : historyEntries)
      {
        int portfolioState = historyEntry.getWorkflowPfStatusId().intValue();

        switch (portfolioState)
        {
          // Status 1, 2 and 24 are already shown in the portfolio table, so they add nothing here.
          case 1:
          case 2:
          case 24:
          {
            // Handled with the portfolio table
            break;
          }

          case 4:
          case 19:
          {
            if (portfolioState == 19)
            {
              addDelegationMessage(historyEntry);
            }
            else
            {
              addHistoryMessage(historyEntry);
            }

            addTimestamp(historyEntry);

            addCommentMessages(historyEntry);

            addSeparator();
            break;
          }

          case 10:
          case 43:
          {
            addHistoryMessage(historyEntry);
            addTimestamp(historyEntry);
            if (portfolioState == 10)
            {
              addCompletionNote();
            }
            else
            {
              addAbortNote();
            }
            // For bulk signature the pattern info was added once above and is not repeated per
            // entry.
            if (!isBulkSign)
            {
              addPatternInfo(historyEntry, false);
            }
            if (addSignerDetails)
            {
              // The authentication block needs the config flag and an access type that requires
              // authentication. The signature approval block is checked the same way against the
              // signer type.
              boolean signHistory = SoapUtils.isExactlyTrue(this.protConf.getAddAuthInfo())
                  && WorkflAccessTypeDao.isAuthRequired(Long.valueOf(WorkflAccessTypeDao.codeToType(historyEntry.getWflStepAccessType())));

              boolean authHistory = SoapUtils.isExactlyTrue(this.protConf.getAddSigApprvInfo())
                  && WorkflAccessTypeDao.isAuthRequiredValue(historyEntry.getSignerTypeId());

              if (signHistory)
              {
                addDataChangeMessage(true, historyEntry);
              }

              if (authHistory)
              {
                addDataChangeMessage(false, historyEntry);
              }
            }

            addSeparator();
            break;
          }

          case 11:
          {
            addHistoryMessage(historyEntry);
            addTimestamp(historyEntry);
            if (!isBulkSign)
            {
              addPatternInfo(historyEntry, false);
            }
            CertEntry certEntry2 = new CertEntry("", translate("70000575"));
            certEntry2.setBackgroundColor("F3F3F3");
            this.messages.add(certEntry2);

            addSeparator();
            break;
          }

          case 15:
          case 16:
          {
            addPlaceholderMessage(historyEntry);
            addTimestamp(historyEntry);

            addRejectionMessage(historyEntry);

            addSeparator();
            break;
          }

          case 20:
          case 21:
          case 23:
          {
            addHistoryMessage(historyEntry);

            addTimestamp(historyEntry);

            if (!isBulkSign)
            {
              addPatternInfo(historyEntry, false);
            }

            if (addSignerDetails)
            {
              boolean signHistory = SoapUtils.isExactlyTrue(this.protConf.getAddAuthInfo())
                  && WorkflAccessTypeDao.isAuthRequired(Long.valueOf(WorkflAccessTypeDao.codeToType(historyEntry.getWflStepAccessType())));

              boolean authHistory = SoapUtils.isExactlyTrue(this.protConf.getAddSigApprvInfo())
                  && WorkflAccessTypeDao.isAuthRequiredValue(historyEntry.getSignerTypeId());

              if (signHistory)
              {
                addDataChangeMessage(true, historyEntry);
              }

              if (authHistory)
              {
                addDataChangeMessage(false, historyEntry);
              }
            }

            if (SoapUtils.isExactlyTrue(this.protConf.getAddWflActionInfo()))
            {
              addStatusNote(historyEntry);
            }

            addSeparator();
            break;
          }

          // Any other status appears in this section only when it counts as removed. All remaining
          // statuses are left to the per-step sections.
          default:
          {
            if (WorkflPfStatusDao.isRemoved(portfolioState))
            {
              addHistoryMessage(historyEntry);
              addTimestamp(historyEntry);
              addCommentMessages(historyEntry);

              addSeparator();
            }
          }
        }
      }
    }
  }

  /**
   * Adds a section with the signer of each given step.
   *
   * @param steps - the workflow portfolio steps
   * @param key - the message key of the section heading
   * @param addDates - a flag indicating whether the date of the step history entry is added
   * @param historyEntries - the history entries to look up the dates
   *
   * @throws SQLException if an error occurs while querying the database
   */
  private final void addStepList(List<WorkflPfStep> steps, String key, boolean addDates,
                                 List<WorkflowHistory> historyEntries)
      throws SQLException
  {
    CertEntry certEntry = new CertEntry(translate(key), (String) null);
    certEntry.setBold(true);
    certEntry.setFontSize(12f);
    certEntry.setBackgroundColor("939393");
    certEntry.setTextColor("FFFFFF");
    this.messages.add(certEntry);

    for (WorkflPfStep step : steps)
    {
      // Each step must have at least one step signer; only the first one found is shown.
      WorkflowPfStepSignerDao stepSignerDao = new WorkflowPfStepSignerDao(this.serviceContext,
          DaoConfig.create());
      WflPfStepSigner signerFilter = new WflPfStepSigner();
      signerFilter.setWorkflPfStepId(step.getId());
      WflPfStepSigner stepSigner = stepSignerDao.findByExample(signerFilter,
          this.connection).get(0);

      String key2 = translate("81000079");
      String value;
      if (stepSigner.getIsPlaceholder())
      {
        value = stepSigner.getSignerName() + " " + translate("89000301");
      }
      else
      {
        value = stepSigner.getSignerName() + " (" + stepSigner.getEmailAddress() + ')';
      }
      CertEntry signerEntry = new CertEntry(key2, value);
      signerEntry.setBackgroundColor("F3F3F3");
      this.messages.add(signerEntry);

      if (addDates)
      {
        // SimpleDateFormat is not thread-safe, so a new formatter is created for each use.
        SimpleDateFormat sdf = new SimpleDateFormat(this.dateFormatPattern);
        // With dates, each step must have a matching entry in historyEntries, otherwise get(0)
        // throws. Only the first match supplies the date.
        WorkflowHistory stepHistory = historyEntries.stream()
            .filter(entry -> entry.getWorkflowStepId().equals(step.getId()))
            .collect(Collectors.toList()).get(0);
        CertEntry dateEntry = new CertEntry(translate("70000574"),
            "(" + translate("80000182") + ") " + sdf.format(stepHistory.getDateCreated()));
        dateEntry.setBackgroundColor("F3F3F3");
        this.messages.add(dateEntry);
        addSeparator();
      }
    }
  }

  private final void addStepSection(List<WorkflPfStep> steps) throws SQLException
  {
    addStepList(steps, "81000127", false, null);
  }

  private final void addSignerSectionWithDates(List<WorkflPfStep> steps,
                                               List<WorkflowHistory> historyEntries)
      throws SQLException
  {
    addStepList(steps, "81000126", true, historyEntries);
  }

  /**
   * Adds one section per workflow step with the history entries of the step.
   *
   * @param addSignerDetails - a flag indicating a complete protocol with signer details
   * @param showOnlyMyDocuments - a flag indicating that only documents of the current signer are shown
   * @param hideOtherSignings - a flag indicating that other steps with status 21 are hidden
   * @param isBulkSign - a flag indicating a bulk signature portfolio
   *
   * @throws SQLException if an error occurs while querying the database
   * @throws SecResultException if an error occurs while initializing the web service
   * @throws SecSignerException if an error occurs while initializing the web service
   */
  private final void addSignerHistorySections(boolean addSignerDetails,
                                              boolean showOnlyMyDocuments,
                                              boolean hideOtherSignings,
                                              boolean isBulkSign)
    throws SQLException, SecResultException, SecSignerException
  {
    CertEntry certEntry = new CertEntry(translate("81000078"), (String) null);
    certEntry.setBold(true);
    certEntry.setFontSize(12f);
    certEntry.setBackgroundColor("939393");
    certEntry.setTextColor("FFFFFF");
    this.messages.add(certEntry);

    addCreationInfo(true, false);

    this.addSeparator();

    int currentStepId = -1;

    //points to the current workflow step
    if (this.currentSigner != null)
    {
      currentStepId = this.currentSigner.getWorkflPfStepId().intValue();
    }

    int sectionId = 0;

    for (Map.Entry<Long, List<WorkflowHistory>> entry : this.historiesByStep.entrySet())
    {
      Long currentStepChangeId = entry.getKey();
      List<WorkflowHistory> historyEntries = entry.getValue();

      // Empty steps still use up a section number in a complete protocol, so numbering can skip
      // values there but not in the signer view.
      if (CollectionUtils.isEmpty(historyEntries))
      {
        if (addSignerDetails)
        {
          sectionId++;
        }
        continue;
      }

      // A step whose only entry is creation, start, status 7 or status 24 gets no section and no
      // section number.
      if (historyEntries.size() == 1)
      {
        int tmpId = historyEntries.get(0).getWorkflowPfStatusId().intValue();
        // skip steps with a single creation, start or placeholder entry
        if (tmpId == 2 || tmpId == 1 || tmpId == 7 || tmpId == 24)
        {
          continue;
        }
      }

      if (!this.isSignerEntryVisible(currentStepId, currentStepChangeId, historyEntries,
          showOnlyMyDocuments, hideOtherSignings))
      {
        continue;
      }

      // Section numbers start at 1. The counter only increases for sections that are actually
      // shown, apart from the empty-step case above.
      certEntry = new CertEntry(translate("81000091") + " " + (sectionId + 1),
          (String) null);
      certEntry.setBold(true);
      certEntry.setFontSize(12f);
      certEntry.setIndent(1);
      certEntry.setBackgroundColor("F3F3F3");
      this.messages.add(certEntry);

      sectionId++;

      // A look-ahead iterator is needed so a status 28 entry can inspect the entry that follows
      // it.
      LookAheadIterator<WorkflowHistory> iterator = new LookAheadIterator<>(historyEntries.iterator());
      while (iterator.hasNext())
      {
        WorkflowHistory historyEntry = iterator.next();
        int portfolioState = historyEntry.getWorkflowPfStatusId().intValue();

        // Status 1, 2, 3, 7, 24, 37, 38 and 39 produce no block in a step section.
        switch (portfolioState)
        {
          case 1:
          case 2:
          case 3:
          case 7:
          case 24:
          case 37:
          case 38:
          case 39:
          {
            break;
          }
          case 4:
          case 19:
          {
            if (portfolioState == 19)
            {
              addDelegationMessage(historyEntry);
            }
            else
            {
              addHistoryMessage(historyEntry);
            }

            addTimestamp(historyEntry);

            addCommentMessages(historyEntry);

            addSeparator();

            break;
          }
          case 10:
          case 43:
          case 44:
          {
            addHistoryMessage(historyEntry);
            addTimestamp(historyEntry);
            if (portfolioState == 43)
            {
              addAbortNote();
            }
            else
            {
              addCompletionNote();
            }
            addPatternInfo(historyEntry, false);
            addSignatureDetails(historyEntry, addSignerDetails);
            addSeparator();
            break;
          }
          case 11:
          case 20:
          case 21:
          case 23:
          {
            addHistoryMessage(historyEntry);

            addTimestamp(historyEntry);

            addPatternInfo(historyEntry, false);
            addSignatureDetails(historyEntry, addSignerDetails);
            if (portfolioState == 11)
            {
              CertEntry certEntry2 = new CertEntry("", translate("70000575"));
              certEntry2.setBackgroundColor("F3F3F3");
              this.messages.add(certEntry2);
            }

            List<WorkflDocHistory> docHistories = loadDocHistories(historyEntry);
            // In the signer view, a signing entry whose documents are all filtered out stops after
            // the signature details. Its document section and separators are then left out.
            if (showOnlyMyDocuments)
            {
              // Any step other than the signer's own is treated as reviewed by the signer, which
              // applies the stricter document filter.
              boolean isCarePerson = currentStepId != currentStepChangeId.intValue();

              if (filterDocHistories(docHistories,
                  historyEntry.getPerformedActionId().intValue(), isCarePerson).isEmpty())
              {
                break;
              }
            }

            addSeparator();
            this.addDocumentSection(docHistories, historyEntry, addSignerDetails,
                isBulkSign);
            addSeparator();
            break;
          }
          case 12:
          case 13:
          case 14:
          {
            addDelegationMessage(historyEntry);
            addTimestamp(historyEntry);
            addSignerChangeMessages(historyEntry);
            addSeparator();
            break;
          }
          case 15:
          case 16:
          {
            addPlaceholderMessage(historyEntry);
            addTimestamp(historyEntry);
            addRejectionMessage(historyEntry);

            addSeparator();
            break;
          }
          case 22:
          case 29:
          {
            addDelegationMessage(historyEntry);
            addTimestamp(historyEntry);
            addStepUpdateMessages(historyEntry);

            addSeparator();
            break;
          }
          case 26:
          case 27:
          {
            addDelegationMessage(historyEntry);
            addTimestamp(historyEntry);
            addSignerDelegatedMessages(historyEntry);
            addSeparator();
            break;
          }
          case 28:
          {
            // A status 28 entry directly followed by a different signer change status is skipped,
            // because that next entry carries the relevant changes. A run of several status 28
            // entries is still shown in full.
            WorkflowHistory nextHistoryEntry = iterator.peek();
            if (nextHistoryEntry != null)
            {
              int nextStatusId = nextHistoryEntry.getWorkflowPfStatusId().intValue();
              if (nextStatusId != 28 && WorkflPfStatusDao.isSignerChange(nextStatusId))
              {
                // Skip this history entry as the next entry contains the relevant updates
                break;
              }
            }

            addDelegationMessage(historyEntry);
            addTimestamp(historyEntry);
            addStepUpdateMessages(historyEntry);

            addSeparator();
            break;
          }
          case 31:
          {
            addHistoryMessage(historyEntry);

            addTimestamp(historyEntry);

            certEntry = new CertEntry("", SignatureMessages.getActionTypeMessage(portfolioState,
                this.localeTag, this.orgId));
            certEntry.setBackgroundColor("F3F3F3");
            this.messages.add(certEntry);

            addUploadedDocuments(historyEntry);

            addSeparator();
            break;
          }
          case 32:
          {
            addHistoryMessage(historyEntry);

            addTimestamp(historyEntry);

            certEntry = new CertEntry("", SignatureMessages.getActionTypeMessage(portfolioState,
                this.localeTag, this.orgId));
            certEntry.setBackgroundColor("F3F3F3");
            this.messages.add(certEntry);

            addCheckedDocuments(historyEntry);

            addSeparator();
            break;
          }
          case 34:
          {
            addHistoryMessage(historyEntry);

            addTimestamp(historyEntry);

            addFormMessages(historyEntry);

            addSeparator();
            break;
          }
          case 35:
          case 36:
          {
            addDelegationMessage(historyEntry);

            addTimestamp(historyEntry);

            addRemarkMessages(historyEntry);

            addSeparator();
            break;
          }
          case 40:
          {
            addDelegationMessage(historyEntry);

            addTimestamp(historyEntry);

            addInfoMessage(historyEntry);

            addSeparator();
            break;
          }
          // Status 42 gets its own heading and a document section, using the same signer-view
          // filtering as the signing entries.
          case 42:
          {
            certEntry = new CertEntry(translate("81001200"), (String) null);
            certEntry.setBold(true);
            certEntry.setFontSize(12f);
            certEntry.setIndent(1);
            certEntry.setBackgroundColor("F3F3F3");
            this.messages.add(certEntry);

            addTimestamp(historyEntry);

            List<WorkflDocHistory> docHistories = loadDocHistories(historyEntry);
            if (showOnlyMyDocuments)
            {
              boolean isCarePerson = currentStepId != currentStepChangeId.intValue();

              if (filterDocHistories(docHistories,
                  historyEntry.getPerformedActionId().intValue(), isCarePerson).isEmpty())
              {
                break;
              }
            }

            addSeparator();
            this.addDocumentSection(docHistories, historyEntry, addSignerDetails,
                isBulkSign);
            addSeparator();
            break;
          }
          // Removed statuses show their comments. Every other unknown status shows only its action
          // type message.
          default:
          {
            addHistoryMessage(historyEntry);

            addTimestamp(historyEntry);

            if (WorkflPfStatusDao.isRemoved(portfolioState))
            {
              addCommentMessages(historyEntry);
            }
            else
            {
              certEntry = new CertEntry("", SignatureMessages.getActionTypeMessage(portfolioState,
                  this.localeTag, this.orgId));
              certEntry.setBackgroundColor("F3F3F3");
              this.messages.add(certEntry);
            }
            addSeparator();
          }
        }
      }
    }
  }

  /**
   * Determines if the given step is visible based on the given parameters.
   *
   * @param currentSignerStepId - the workflow step ID of the current signer
   * @param wflPfStepId - the workflow step ID
   * @param historyEntries - the workflow history entries of the step
   * @param showOnlyMyDocuments - a flag indicating if steps without documents visible for the
   * current signer are hidden
   * @param hideOtherSignings - a flag indicating if steps of other signers containing an entry
   * with status 21 are hidden
   *
   * @return a flag indicating if the step is visible.
   *
   * @throws SQLException if an error occurs while querying the database
   */
  private final boolean isSignerEntryVisible(int currentSignerStepId, Long wflPfStepId,
                                             List<WorkflowHistory> historyEntries,
                                             boolean showOnlyMyDocuments,
                                             boolean hideOtherSignings)
    throws SQLException
  {
    // Only the first history entry of the step that has document history decides visibility. Its
    // action type is the one passed to the filter.
    if (showOnlyMyDocuments)
    {
      boolean isCarePerson;
      int referenceId = -1;
      List<WorkflDocHistory> docHistories = Collections.emptyList();

      for (WorkflowHistory entry : historyEntries)
      {
        docHistories = loadDocHistories(entry);

        if (!docHistories.isEmpty())
        {
          referenceId = entry.getPerformedActionId().intValue();
          break;
        }
      }

      // A step without any document history is hidden in the signer view.
      if (docHistories.isEmpty())
      {
        return false;
      }

      isCarePerson = currentSignerStepId != wflPfStepId.intValue();

      // The entry should be shown if the result list is non-empty
      boolean result = !filterDocHistories(docHistories, referenceId, isCarePerson).isEmpty();

      if (!result)
      {
        return false;
      }
    }

    // Other signers' steps that contain a status 21 entry are hidden. The signer's own step is
    // never hidden by this rule.
    if (hideOtherSignings && currentSignerStepId != wflPfStepId.intValue())
    {
      for (WorkflowHistory entry : historyEntries)
      {
        if (entry.getWorkflowPfStatusId().intValue() == 21)
        {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Adds a section with the download history of the portfolio.
   *
   * @throws SQLException - if an error occurs while loading the entries from the database
   */
  private final void addSignerSection() throws SQLException
  {
    CertEntry certEntry = new CertEntry(translate("93000029"), (String) null);
    certEntry.setBold(true);
    certEntry.setFontSize(12f);
    certEntry.setBackgroundColor("939393");
    certEntry.setTextColor("FFFFFF");
    this.messages.add(certEntry);

    List<PflDwnldHistory> historyList = loadDownloadHistory(this.portfolio.getId());

    // With no download history, the section holds only its heading and a "none" line.
    if (historyList.isEmpty())
    {
      this.messages.add(new CertEntry(translate("93000032"), (String) null));
      return;
    }

    // Step1 : Group by SecSignId
    Map<Optional<String>, List<PflDwnldHistory>> grouppedSecSignIdList =
      historyList.stream()
        .collect(Collectors.groupingBy(x -> Optional.ofNullable(x.getSecSignId())));

    int counter = 0;
    // Step2 : Group by Download Date
    for (List<PflDwnldHistory> list : grouppedSecSignIdList.values())
    {
      counter++;
      certEntry = new CertEntry(translate("81000091") + " " + counter, (String) null);
      certEntry.setBold(true);
      certEntry.setFontSize(12f);
      certEntry.setIndent(1);
      certEntry.setBackgroundColor("F3F3F3");
      this.messages.add(certEntry);

      Map<Date, List<PflDwnldHistory>> grouppedByDateList =
        list.stream()
          .collect(Collectors.groupingBy(PflDwnldHistory::getDateDownloaded));

      // TreeMap orders each group by ascending download date. A null date throws.
      Map<Date, List<PflDwnldHistory>> sorted = new TreeMap<>(grouppedByDateList);

      for (List<PflDwnldHistory> historyEntries : sorted.values())
      {
        // The first entry of a date group supplies the account and the date, and all entries of
        // the group are listed as details.
        this.addDownloadEntry(historyEntries.get(0));
        this.addDownloadDetails(historyEntries);
        this.addSeparator();
      }
    }

    this.addSeparator();
  }

  private final void addDownloadEntry(PflDwnldHistory entry)
  {
    String secSignId = entry.getSecSignId();
    String email = entry.getEmailAddress();
    String apiUser = entry.getApiUserName();

    // An ID account is preferred over an email address, which is preferred over an API user. With
    // none of them only the date is added.
    if (secSignId != null)
    {
      this.messages.add(new CertEntry(translate("50010093"), secSignId));
      this.messages
        .add(new CertEntry(translate("93000002"), translate("93000033")));
    }
    else if (email != null)
    {
      this.messages.add(new CertEntry(translate("50010092"), email));
      this.messages
        .add(new CertEntry(translate("93000002"), translate("93000034")));
    }
    else if (apiUser != null)
    {
      this.messages.add(new CertEntry(translate("50010093"), apiUser));
      this.messages.add(new CertEntry(translate("50010052"), translate("93000035")));
    }
    SimpleDateFormat sdf = new SimpleDateFormat(this.dateFormatPattern);
    CertEntry dateEntry = new CertEntry(translate("70000574"),
      sdf.format(entry.getDateDownloaded()));
    this.messages.add(dateEntry);
  }

  private final void addDownloadDetails(List<PflDwnldHistory> historyEntries)
  {
    CertEntry certEntry = new CertEntry(translate("93000036"), (String) null);
    certEntry.setBold(true);
    certEntry.setFontSize(12f);
    certEntry.setIndent(1);
    certEntry.setBackgroundColor("F3F3F3");
    this.messages.add(certEntry);

    for (PflDwnldHistory entry : historyEntries)
    {
      this.messages.add(new CertEntry(translate("93000006"), entry.getDocumentName()));
      DocumentKind statusCode = DocumentKind.fromCode(entry.getDocumentType());
      this.messages.add(
        new CertEntry(translate("93000007"),
          DocumentKind.getLocalizedString(statusCode, this.localeTag, this.orgId)));
    }
  }

  /**
   * Adds a section with information about the emails which have been sent.
   *
   * @throws SQLException - if an error occurs while loading the entries from the database
   */
  private final void addEmailSection() throws SQLException
  {
    CertEntry certEntry = new CertEntry(translate("93000000"), (String) null);
    certEntry.setBold(true);
    certEntry.setFontSize(12f);
    certEntry.setBackgroundColor("939393");
    certEntry.setTextColor("FFFFFF");
    this.messages.add(certEntry);

    List<WflEmailHistory> historyList = loadEmailHistory(this.portfolio.getId());

    if (historyList.isEmpty())
    {
      this.messages.add(new CertEntry(translate("93000001"), (String) null));
      return;
    }

    // Step1 : Group by Step ID
    Map<Optional<Long>, List<WflEmailHistory>> grouppedStepIdList =
      historyList.stream()
        .collect(Collectors.groupingBy(x -> Optional.ofNullable(x.getWorkflowStepId())));

    int counter = 0;
    // Step2 : Group by sent date
    for (List<WflEmailHistory> list : grouppedStepIdList.values())
    {
      counter++;
      certEntry = new CertEntry(translate("81000091") + " " + counter, (String) null);
      certEntry.setBold(true);
      certEntry.setFontSize(12f);
      certEntry.setIndent(1);
      certEntry.setBackgroundColor("F3F3F3");
      this.messages.add(certEntry);

      Map<Date, List<WflEmailHistory>> grouppedByDateList =
        list.stream()
          .collect(Collectors.groupingBy(WflEmailHistory::getDateSent));

      Map<Date, List<WflEmailHistory>> sorted = new TreeMap<>(grouppedByDateList);

      for (List<WflEmailHistory> historyEntries : sorted.values())
      {
        WflEmailHistory singleEntry = historyEntries.get(0);
        this.addEmailEntry(singleEntry);
        // Details are listed only when the first entry of the date group has a subject.
        if (singleEntry.getSubject() != null)
        {
          this.addEmailDetails(historyEntries);
        }
        this.addSeparator();
      }
    }

    this.addSeparator();
  }

  private final void addEmailEntry(WflEmailHistory entry)
  {
    this.messages.add(new CertEntry(translate("93000002"), entry.getEmailAddress()));
    SimpleDateFormat sdf = new SimpleDateFormat(this.dateFormatPattern);
    CertEntry dateEntry = new CertEntry(translate("70000574"), sdf.format(entry.getDateSent()));
    this.messages.add(dateEntry);
    // The reason tag is mapped to a notification type and shown localized.
    String reasonDesc = NotificationType.getLocalizedMessage(NotificationType.fromTag(entry.getReason()),
      this.localeTag, this.orgId);
    this.messages.add(new CertEntry(translate("93000003"), reasonDesc));
    String docName = entry.getDocumentName();
    if (docName != null)
    {
      this.messages.add(new CertEntry(translate("93000004"), docName));
    }
  }

  private final void addEmailDetails(List<WflEmailHistory> historyEntries)
  {
    CertEntry certEntry = new CertEntry(translate("93000005"), (String) null);
    certEntry.setBold(true);
    certEntry.setFontSize(12f);
    certEntry.setIndent(1);
    certEntry.setBackgroundColor("F3F3F3");
    this.messages.add(certEntry);

    for (WflEmailHistory entry : historyEntries)
    {
      this.messages.add(new CertEntry(translate("93000006"), entry.getSubject()));
      DocumentKind statusCode = DocumentKind.fromCode(entry.getStatus());
      this.messages.add(
        new CertEntry(translate("93000007"),
          DocumentKind.getLocalizedString(statusCode, this.localeTag, this.orgId)));
    }

    this.addSeparator();
  }

  private final List<WflEmailHistory> loadEmailHistory(Long portfolioId) throws SQLException
  {
    WflEmailHistory historyObject = new WflEmailHistory();
    historyObject.setWorkflowId(portfolioId);

    WflEmailHistoryDao emailDao = new WflEmailHistoryDao(this.serviceContext, null);

    return emailDao.findByExample(historyObject, this.connection);
  }

  private final List<PflDwnldHistory> loadDownloadHistory(Long portfolioId) throws SQLException
  {
    PflDwnldHistory historyObject = new PflDwnldHistory();
    historyObject.setPortfolioId(portfolioId);

    PflDwnldHistoryService downloadDao = new PflDwnldHistoryService(this.serviceContext, null);

    return downloadDao.findByExample(historyObject, this.connection);
  }

  /**
   * Adds the signer details of the given history entry: the authentication and signature approval
   * data, the email address and phone number, the contact details, the login info and the removal status.
   *
   * @param historyEntry     - a workflow history entry
   * @param paramAddSignerDetails - a flag indicating whether the details are added
   */
  private final void addSignatureDetails(WorkflowHistory historyEntry, boolean paramAddSignerDetails)
  {
    // All signer details depend on this flag. Without it nothing is added for the entry.
    if (paramAddSignerDetails)
    {
      boolean signHistory = SoapUtils.isExactlyTrue(this.protConf.getAddAuthInfo())
          && WorkflAccessTypeDao.isAuthRequired(Long.valueOf(WorkflAccessTypeDao.codeToType(historyEntry.getWflStepAccessType())));
      boolean authHistory = SoapUtils.isExactlyTrue(this.protConf.getAddSigApprvInfo())
          && WorkflAccessTypeDao.isAuthRequiredValue(historyEntry.getSignerTypeId());

      if (signHistory)
      {
        addDataChangeMessage(true, historyEntry);
      }

      if (authHistory)
      {
        addDataChangeMessage(false, historyEntry);
      }

      this.addNameMessage(historyEntry);

      this.addContactMessage(historyEntry);

      addProcessingDate(historyEntry);

      addStatusMessage(historyEntry, true);
    }
  }

  /**
   * Adds the partner number, the contract number and the info data of the portfolio.
   *
   * @throws SQLException if an error occurs while querying the database
   * @throws SecSignerException if an error occurs while preparing the DAO object
   */
  private final void addInfoDataEntries() throws SQLException, SecSignerException
  {
    if (SoapUtils.isExactlyTrue(this.protConf.getAddLtaInfo()))
    {
      WorkflPfMetaDataDao infoDao = new WorkflPfMetaDataDao(this.serviceContext, null);
      Map<?, ?> infoDataMap = infoDao.getMetaDataMap(this.portfolio.getId(),
          this.protConf.getOrgId(), this.connection);
      if (!infoDataMap.isEmpty())
      {
        String[] labelKeys = {"partnerNumber", "contractNumber", "infoData"};
        String[] labelValues = {translate("81000033"), translate("70001034"),
            translate("70001035")};

        StringBuilder value = new StringBuilder();

        // The buffer is emptied after each label, so every line holds only its own value. A
        // present key with a null value shows as an empty string.
        for (int i = 0; i < labelKeys.length; i++)
        {
          if (infoDataMap.containsKey(labelKeys[i]))
          {
            value.append(Objects.toString(infoDataMap.get(labelKeys[i]), ""));
            CertEntry certEntry = new CertEntry(labelValues[i], value.toString());
            certEntry.setBackgroundColor("F3F3F3");
            certEntry.setFontSize(10f);
            this.messages.add(certEntry);
            value.setLength(0);
          }
        }
      }
    }
  }

  /**
   * Adds the creator and the creation date of the workflow portfolio.
   *
   * @throws SQLException if an error occurs while querying the database
   * @throws SecResultException if an error occurs while initializing the web service
   * @throws SecSignerException if an error occurs while initializing the web service
   */
  private final void addPortfolioInfo()
      throws SQLException, SecResultException, SecSignerException
  {
    String creator = resolveUserName(this.portfolio.getCreatedBy());

    String startedBy = portfolio.getStartedByName();
    if (StringUtil.isNotEmpty(startedBy))
    {
      creator += " (" + startedBy + ")";
    }

    // A status 50 entry replaces the creator with the description of the stored history.
    WorkflowHistory histEntry = findHistoryByStatus(this.histories, 50);

    if (histEntry != null)
    {
      Long storeId = histEntry.getUserId();

      creator = loadStoredContext(storeId).getDescription();
    }

    CertEntry certEntry = new CertEntry(translate("70000577"), creator);
    certEntry.setBackgroundColor("F3F3F3");
    this.messages.add(certEntry);

    SimpleDateFormat sdf = new SimpleDateFormat(this.dateFormatPattern);
    CertEntry dateEntry = new CertEntry(translate("70000578"), sdf.format(portfolio.getDateCreated()));
    dateEntry.setBackgroundColor("F3F3F3");
    this.messages.add(dateEntry);
  }

  /**
   * With history, the start date comes from the first status 2 entry. Without it, a fixed caption
   * is added and the method returns before any step data.
   */
  private final void addCreationInfo(boolean showCreator, boolean addStepData)
    throws SQLException, SecResultException, SecSignerException
  {
    CertEntry certEntry;
    SimpleDateFormat sdf;
    CertEntry dateEntry;
    if (this.histories != null)
    {
      WorkflowHistory histEntry = findHistoryByStatus(this.histories, 2);
      if (histEntry == null)
      {
        certEntry = new CertEntry(translate("70000403"), translate("70000576"));
        certEntry.setBackgroundColor("F3F3F3");
        this.messages.add(certEntry);
        return;
      }
      else
      {
        if (showCreator)
        {
          String creator = resolveUserName(histEntry.getUserId());
          String creatorEffective = portfolio.getStartedByName();
          if (StringUtil.isNotEmpty(creatorEffective))
          {
            creator += " (" + creatorEffective + ")";
          }

          certEntry = new CertEntry(translate("70000572"), creator);
          certEntry.setBackgroundColor("F3F3F3");
          this.messages.add(certEntry);
        }

        sdf = new SimpleDateFormat(this.dateFormatPattern);
        dateEntry = new CertEntry(translate("70000403"),
            sdf.format(histEntry.getDateCreated()));
        dateEntry.setBackgroundColor("F3F3F3");
        this.messages.add(dateEntry);
      }

      if (addStepData)
      {
        // The latest entry is the last one in creation order. It gives the end date when finished
        // and otherwise the status.
        WorkflowHistory lastHistEntry = this.histories.get(this.histories.size() - 1);

        List<WorkflPfStep> steps = loadSteps();
        // Counts steps whose processed flag is exactly TRUE, shown against all steps. For example,
        // 3 of 5 processed gives "3/5".
        int completedSteps = countSteps();
        certEntry = new CertEntry(translate("70000940"),
            completedSteps + "/" + steps.size());
        this.messages.add(certEntry);

        if (WorkflPfStatusDao.isFinished(lastHistEntry.getWorkflowPfStatusId().intValue()))
        {
          sdf = new SimpleDateFormat(this.dateFormatPattern);
          dateEntry = new CertEntry(translate("70000404"),
              sdf.format(lastHistEntry.getDateCreated()));
          dateEntry.setBackgroundColor("F3F3F3");
          this.messages.add(dateEntry);
        }
        else
        {
          dateEntry = new CertEntry(translate("70000458"), (String) null);
          this.messages.add(dateEntry);
        }

        // This overwrites the status on the shared history object, so later sections that use
        // this.histories also see status 42 for that entry.
        if (this.portfolio.getPortfolioState().intValue() == 42)
        {
          // Use the portfolio state 42 for the last history entry
          lastHistEntry.setWorkflowPfStatusId(Long.valueOf(42L));
        }

        // The first entry in the whole history with status 11, 45, 46 or 33 takes precedence over
        // the latest entry for the status line.
        for (WorkflowHistory he : this.histories)
        {
          int status = he.getWorkflowPfStatusId().intValue();
          if (status == 11 || status == 45 || status == 46 || status == 33)
          {
            lastHistEntry = he;
            break;
          }
        }

        addStatusMessage(lastHistEntry, false);
      }
    }
    else
    {
      if (showCreator)
      {
        String creator = resolveUserName(this.portfolio.getEffectiveUserId());
        String creatorEffective = portfolio.getStartedByName();
        if (StringUtil.isNotEmpty(creatorEffective))
        {
          creator += " (" + creatorEffective + ")";
        }

        certEntry = new CertEntry(translate("70000572"), creator);
        certEntry.setBackgroundColor("F3F3F3");
        this.messages.add(certEntry);
      }

      sdf = new SimpleDateFormat(this.dateFormatPattern);
      dateEntry = new CertEntry(translate("70000403"),
          sdf.format(portfolio.getDateStarted()));
      dateEntry.setBackgroundColor("F3F3F3");
      this.messages.add(dateEntry);

      if (addStepData)
      {
        List<WorkflPfStep> steps = loadSteps();
        int completedSteps = countSteps();
        certEntry = new CertEntry(translate("70000940"),
            completedSteps + "/" + steps.size());
        this.messages.add(certEntry);

        if (WorkflPfStatusDao.isFinished(this.portfolio.getPortfolioState().intValue()))
        {
          sdf = new SimpleDateFormat(this.dateFormatPattern);
          dateEntry = new CertEntry(translate("70000404"),
              sdf.format(portfolio.getDateLocked()));
          dateEntry.setBackgroundColor("F3F3F3");
          this.messages.add(dateEntry);
        }
        else
        {
          dateEntry = new CertEntry(translate("70000458"), (String) null);
          this.messages.add(dateEntry);
        }

        addStatusMessage(null, false);
      }
    }
    return;
  }

  /**
   * Returns the earliest entry with the status, or null. The list must not be null, so callers
   * pass this.histories only after it was set non-empty.
   */
  private final static WorkflowHistory findHistoryByStatus(List<WorkflowHistory> entries,
                                                           int statusCode)
  {
    return entries.stream()
        .filter(h -> h.getWorkflowPfStatusId().intValue() == statusCode)
        .findFirst().orElse(null);
  }

  /**
   * Adds the status message and the non-empty lines of the status comment of the given history entry.
   *
   * @param historyEntry - a workflow history entry
   */
  private final void addCommentMessages(WorkflowHistory historyEntry)
  {
    addStatusMessage(historyEntry, false);

    CertEntry certEntry;

    if (historyEntry.getPortfolioStatusMsg() != null)
    {
      String[] lines = historyEntry.getPortfolioStatusMsg().split("\n");

      if (lines != null && lines.length > 0)
      {
        // Only the first non-empty line of the status message gets the caption. The following
        // lines are added with an empty key, and empty lines are dropped.
        boolean first = true;
        for (String line : lines)
        {
          if (!StringUtil.isNullOrEmpty(line))
          {
            if (first)
            {
              certEntry = new CertEntry(translate("70000573"), line);
              certEntry.setBackgroundColor("FFAAAA");
              first = false;
            }
            else
            {
              certEntry = new CertEntry("", line);
              certEntry.setBackgroundColor("FFAAAA");
            }
            this.messages.add(certEntry);
          }
        }
      }
    }
  }

  private final List<WorkflDocHistory> loadDocHistories(WorkflowHistory historyEntry)
      throws SQLException
  {
    // Document history is cached per history ID. isSignerEntryVisible and the step sections
    // therefore share one query per entry. Callers must not modify the returned list.
    List<WorkflDocHistory> docHistories = this.docHistoryCache.get(historyEntry.getId());

    if (docHistories == null)
    {
      WorkflDocHistory historyObj = new WorkflDocHistory();
      historyObj.setWorkflowHistoryId(historyEntry.getId());

      WorkflDocHistoryDao docHistoryDao = new WorkflDocHistoryDao(this.serviceContext, null);

      docHistories = docHistoryDao.findByExample(historyObj, this.connection);

      this.docHistoryCache.put(historyEntry.getId(), docHistories);
    }

    return docHistories;
  }

  /**
   * Returns a list with the given workflow document history entries for which the corresponding
   * document ID is contained in the allowed document IDs set of the current portfolio signer.
   * <p>
   * Note that the allowed document IDs are only set, if the protocol is generated for a workflow
   * step signer and not for the complete workflow portfolio.
   * </p>
   *
   * @param docHistories        - the workflow document history entries for which the filter is to
   *                            be performed
   * @param actionTypeId        the workflow action type of the history entry
   * @param isPortfolioReviewer flag to indicate if the entries belong to another step than the one of the signer
   * @return the remaining workflow document history entries
   */
  private final List<WorkflDocHistory> filterDocHistories(List<WorkflDocHistory> docHistories,
                                                          int actionTypeId,
                                                          boolean isPortfolioReviewer)
  {
    // A null or empty list gives an immutable empty list. Callers only test it for emptiness.
    if (CollectionUtils.isEmpty(docHistories))
    {
      return Collections.emptyList();
    }

    // Works on a copy, so the cached document history list stays unchanged for later sections.
    List<WorkflDocHistory> result = new ArrayList<>(docHistories);

    // only return "allowed" document!
    Iterator<WorkflDocHistory> iterator = result.iterator();

    while (iterator.hasNext())
    {
      WorkflDocHistory workflDocHistory = iterator.next();

      // When allowedDocIds is null, as in a complete protocol, every entry is removed, so the
      // result is always empty there.
      if (this.allowedDocIds != null && this.allowedDocIds.contains(workflDocHistory.getDocumentId()))
      {
        // The signer's own step keeps every allowed document.
        if (!isPortfolioReviewer)
        {
          // Nothing to check
          continue;
        }

        // For a step of another signer, action type 1 removes the document. Action type 19, or a
        // document marked for signing in the step, keeps it. All other cases remove it.
        if (actionTypeId == 1)
        {
          iterator.remove();
        }
        else if (actionTypeId == 19 || !SoapUtils.isNotTrue(workflDocHistory.getWflStepDocSign()))
        {
          // Document is kept
        }
        else
        {
          iterator.remove();
        }
      }
      else
      {
        iterator.remove();
      }
    }

    return result;
  }

  private final void addStatusNote(WorkflowHistory historyEntry)
  {
    int workflPfActionTypeId = historyEntry.getPerformedActionId().intValue();
    StringBuilder value = new StringBuilder();
    String key = translate("81000081");

    if (WorkflActionTypeDao.isSigningType(workflPfActionTypeId))
    {
      value.append(translate("81000039"));
    }
    else
    {
      value.append(translate("81000040"));
    }
    value.append(" (").append(SignatureMessages.getWorkflowActionMessage(workflPfActionTypeId,
        this.localeTag, this.orgId)).append(")");
    CertEntry certEntry = new CertEntry(key, value.toString());
    certEntry.setBackgroundColor("F3F3F3");
    this.messages.add(certEntry);
  }

  /**
   * Adds a message for a history entry with status 16 or 15.
   *
   * @param historyEntry - a workflow history entry
   */
  private final void addRejectionMessage(WorkflowHistory historyEntry)
  {
    StringBuilder value = new StringBuilder();
    String colorCode = "F3F3F3";
    int status = historyEntry.getWorkflowPfStatusId().intValue();
    // Status 16 is highlighted in the removal color. Status 15 uses the normal shading. Any other
    // status adds nothing.
    if (status == 16)
    {
      value.append(translate("81000117"));
      colorCode = "FFAAAA";
    }
    else if (status == 15)
    {
      value.append(translate("81000118"));
    }
    else
    {
      return;
    }
    CertEntry certEntry = new CertEntry("", value.toString());
    certEntry.setBackgroundColor(colorCode);
    this.messages.add(certEntry);
  }

  /**
   * Adds the completion note.
   */
  private final void addCompletionNote()
  {
    CertEntry certEntry = new CertEntry("", translate("81001154"));
    certEntry.setBackgroundColor("F3F3F3");
    this.messages.add(certEntry);
  }

  /**
   * Adds the abort note.
   */
  private final void addAbortNote()
  {
    CertEntry certEntry = new CertEntry("", translate("81100004"));
    certEntry.setBackgroundColor("F3F3F3");
    this.messages.add(certEntry);
  }

  private final void addFormMessages(WorkflowHistory historyEntry)
      throws SQLException, SecSignerException
  {
    FormHistoryService formHistoryService = new FormHistoryService(this.serviceContext, null);
    List<FormHistory> formHistoryList =
        formHistoryService.getFormHistories(Collections.singletonList(historyEntry.getId()),
            this.connection);

    CertEntry certEntry;
    for (FormHistory entry : formHistoryList)
    {
      Optional<FormStatusService.FormHistoryAction> formHistoryAction =
          FormStatusService.FormHistoryAction.fromCode(entry.getFormStatusId().intValue());

      if (formHistoryAction.isPresent())
      {
        switch (formHistoryAction.get())
        {
          case FORM_CREATED:
            certEntry = new CertEntry(translate("81002001"), String.valueOf(entry.getFormId()));
            certEntry.setBackgroundColor("F3F3F3");
            this.messages.add(certEntry);
            break;
          case FORM_FIELD_ADDED:
            certEntry =
                new CertEntry(translate("81002002"), String.valueOf(entry.getFormFieldName()));
            certEntry.setBackgroundColor("F3F3F3");
            this.messages.add(certEntry);
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Adds the workflow action of the history entry, if configured, and the name of its signer pattern.
   *
   * @param historyEntry     - the history entry
   * @param isBulkSignature  - flag indicating whether the step was executed for bulk signature
   */
  private final void addPatternInfo(WorkflowHistory historyEntry, boolean isBulkSignature)
  {
    int id = historyEntry.getPerformedActionId().intValue();

    if (SoapUtils.isExactlyTrue(this.protConf.getAddWflActionInfo()))
    {
      // Bulk signature steps get a fixed English prefix before the localized signature type.
      String sigType = formatStatus(id, SoapUtils.isExactlyTrue(historyEntry.getExtern()));

      if (isBulkSignature)
      {
        sigType = "Bulk Signature - " + sigType;
      }

      CertEntry certEntry = new CertEntry(translate("81000080"), sigType);
      certEntry.setBackgroundColor("F3F3F3");
      this.messages.add(certEntry);
    }

    Long patternId = historyEntry.getSgnrPatternId();

    // A pattern that cannot be loaded is left out without an error line, because loadSignerPattern
    // logs and returns null.
    if (patternId != null)
    {
      WrkflSgnrPattern pattern = loadSignerPattern(patternId);
      if (pattern != null)
      {
        CertEntry certEntry = new CertEntry(translate("81000116"), pattern.getName());
        certEntry.setBackgroundColor("F3F3F3");
        this.messages.add(certEntry);
      }
    }
  }

  /**
   * Add the date for the history entry.
   *
   * @param historyEntry - the workflow history entry for which the date is to add.
   */
  private final void addTimestamp(WorkflowHistory historyEntry)
  {
    SimpleDateFormat sdf = new SimpleDateFormat(this.dateFormatPattern);
    CertEntry dateEntry = new CertEntry(translate("70000574"),
        sdf.format(historyEntry.getDateCreated()));
    dateEntry.setBackgroundColor("F3F3F3");
    this.messages.add(dateEntry);
  }

  /**
   * add processing information (login type and date) to workflow report
   */
  private final void addProcessingDate(WorkflowHistory historyEntry)
  {
    if (SoapUtils.isExactlyTrue(this.protConf.getAddLoginInfo()))
    {
      String key = translate("81000016");

      StringBuilder value = new StringBuilder();

      Date loginDate = historyEntry.getLoginDate();
      // Login types without a localized label are shown as their number. A missing login date
      // shows a fixed caption instead, and getLoginType is then not read.
      if (loginDate != null)
      {
        SimpleDateFormat sdf = new SimpleDateFormat(this.dateFormatPattern);
        value.append(sdf.format(loginDate)).append(" ").append(translate("81000018")).append(" ");
        int loginType = historyEntry.getLoginType().intValue();
        switch (loginType)
        {
          case 3:
            value.append(translate("81000020"));
            break;

          case 28:
            value.append(translate("81000019"));
            break;

          case 31:
            value.append(translate("81000030"));
            break;

          case 35:
            value.append(translate("81000021"));
            break;

          case 39:
            value.append(translate("81000029"));
            break;

          case 46:
            value.append(translate("81000022"));
            break;

          default:
            value.append(loginType);
        }
      }
      else
      {
        value.append(translate("81000017"));
      }

      CertEntry certEntry = new CertEntry(key, value.toString());
      certEntry.setFontSize(10f);
      this.messages.add(certEntry);
    }
  }

  /**
   * Adds the IP address and the browser user agent of the given history entry, if configured.
   *
   * @param historyEntry - a workflow history entry
   */
  private final void addContactMessage(WorkflowHistory historyEntry)
  {
    CertEntry certEntry;
    StringBuilder key = new StringBuilder();
    StringBuilder value = new StringBuilder();

    if (SoapUtils.isExactlyTrue(this.protConf.getAddIpAddress()))
    {
      key.append(translate("81000003"));
      value.append(historyEntry.getBrowserIpAddr());
    }

    if (SoapUtils.isExactlyTrue(this.protConf.getAddBrowserUserAgent()))
    {
      // IP address and user agent share one line, joined with " / " in both key and value. Nothing
      // is added when both flags are off.
      if (key.length() > 0)
      {
        key.append(" / ");
        value.append(" / ");
      }
      key.append(translate("81000004"));
      value.append(historyEntry.getBrowserUserAgent());
    }

    if (key.length() > 0)
    {
      certEntry = new CertEntry(key.toString(), value.toString());
      certEntry.setFontSize(10f);
      this.messages.add(certEntry);
    }
  }

  /**
   * Adds the email address and the phone number of the given history entry, if configured.
   *
   * @param historyEntry - a workflow history entry
   */
  private final void addNameMessage(WorkflowHistory historyEntry)
  {
    CertEntry certEntry;
    StringBuilder key = new StringBuilder();
    StringBuilder value = new StringBuilder();
    String text;

    if (SoapUtils.isExactlyTrue(this.protConf.getAddEmailAddress()))
    {
      text = historyEntry.getEmailAddress();

      // Mask the email address if desired
      if (this.protConf.getMaskEmailAddress() != null)
      {
        int length = this.protConf.getMaskEmailAddress().intValue();
        text = StringUtil.abbreviateMiddle(text, length, true, '*', Math.min(length, 6));
      }

      key.append(translate("81000013"));
      if (text != null)
      {
        value.append(text);
      }
    }

    if (SoapUtils.isExactlyTrue(this.protConf.getAddTelephoneNumber()))
    {
      if (key.length() > 0)
      {
        key.append(" / ");
        value.append(" / ");
      }

      text = historyEntry.getPhoneNumber();

      // Mask the phone number if desired
      if (this.protConf.getMaskTelephoneNumber() != null)
      {
        int length = this.protConf.getMaskTelephoneNumber().intValue();
        text = StringUtil.abbreviateMiddle(text, length, false, '*', Math.min(length, 6));
      }

      key.append(translate("81000014"));
      if (text != null)
      {
        value.append(text);
      }
    }

    // Do not add an empty line
    if (key.length() > 0)
    {
      key.append(" ").append(translate("81000015"));
      certEntry = new CertEntry(key.toString(), value.toString());
      certEntry.setFontSize(10f);
      this.messages.add(certEntry);
    }
  }

  /**
   * Add upload documents
   *
   * @param historyEntry The workflow history entry containing the document upload entry
   *
   * @throws SecSignerException if an error occurs while preparing the DAO object
   */
  private final void addUploadedDocuments(WorkflowHistory historyEntry) throws SecSignerException
  {
    UploadDocRequestDao uploadDocRequestDao = new UploadDocRequestDao(this.serviceContext, null);
    List<SignedDocumentTo> documentTos = null;
    try
    {
      /*
       * Searches for the corresponding upload docs. In case upload docs
       * cannot be determined, then the log output issues a warning and no
       * upload docs are added to the protocol.
       */
      documentTos = uploadDocRequestDao.findSignedDocuments(
          historyEntry.getWorkflowStepId(),
          historyEntry.getPortfolioId(),
          this.connection);

      if (CollectionUtils.isNotEmpty(documentTos))
      {
        for (SignedDocumentTo documentTo : documentTos)
        {
          // Each attachment gets its own line captioned with the document name. A missing file
          // name shows a localized fallback.
          for (AttachmentTo attachmentTo : documentTo.getAttachments())
          {
            String value = attachmentTo.getFileName();

            if (value == null)
            {
              value = translate("82040013");
            }

            CertEntry certEntry = new CertEntry(
                translate("82040012") + " \"" + documentTo.getDocumentName() + "\"",
                value
            );
            certEntry.setFontSize(10f);
            this.messages.add(certEntry);
          }
        }
      }
      else
      {
        Logger.logWarning("No upload documents found for portfolio "
            + historyEntry.getPortfolioId() + " and step "
            + historyEntry.getWorkflowStepId() + ".");
      }
    }
    catch (SQLException e)
    {
      Logger.logWarning("Error while fetching upload documents for portfolio "
          + historyEntry.getPortfolioId() + " and step "
          + historyEntry.getWorkflowStepId() + ". Reason: "
          + e.getLocalizedMessage());
    }
  }

  /**
   * Add checked documents
   *
   * @param historyEntry The workflow history entry containing the document checked
   */
  private final void addCheckedDocuments(WorkflowHistory historyEntry)
  {
    WorkflPfDocCheckDao workflPfDocCheckDao = new WorkflPfDocCheckDao(this.serviceContext, null);

    List<HistoryTo> historyTos = null;
    try
    {
      /*
       * Searches for the corresponding document checks. In case they
       * cannot be determined, then the log output issues a warning and no
       * entries are added to the protocol.
       */
      historyTos = workflPfDocCheckDao.findSummaries(
          historyEntry.getPortfolioId(),
          historyEntry.getWorkflowStepId(),
          this.connection);

      if (CollectionUtils.isNotEmpty(historyTos))
      {
        for (HistoryTo historyTo : historyTos)
        {
          for (HistoryEntryTo historyEntryTo : historyTo.getEntries())
          {
            Date dateAndTime = historyEntryTo.getTimestamp();

            CertEntry certEntry = new CertEntry(
                "Document with id " + " \"" + historyTo.getBatchId() + "\"",
                "was checked at " + dateAndTime
            );
            certEntry.setFontSize(10f);
            this.messages.add(certEntry);
          }
        }
      }
      else
      {
        Logger.logWarning("No upload documents found for portfolio "
            + historyEntry.getPortfolioId() + " and step "
            + historyEntry.getWorkflowStepId() + ".");
      }
    }
    catch (SQLException | BoException e)
    {
      Logger.logWarning("Error while fetching upload documents for portfolio "
          + historyEntry.getPortfolioId() + " and step "
          + historyEntry.getWorkflowStepId() + ". Reason: "
          + e.getLocalizedMessage());
    }
  }

  /**
   * Adds information about the documents of the given document history entries.
   *
   * @param showSignerDetails - a flag indicating the read and sign states of the document are to be displayed in the report.
   * @param showSignerStepDocs - a flag indicating that only the documents allowed for the step of the history entry are shown
   * @throws SecSignerException if an error occurs while preparing the service context
   * @throws SQLException if an error occurs while querying the database
   * @throws SecResultException if an error occurs while initializing the web service
   */
  private final void addDocumentSection(List<WorkflDocHistory> docHistories,
                                        WorkflowHistory historyEntry,
                                        boolean showSignerDetails,
                                        boolean showSignerStepDocs)
      throws SecSignerException, SQLException, SecResultException
  {
    CertEntry certEntry = new CertEntry(translate("81000010"), (String) null);
    certEntry.setBold(true);
    certEntry.setBackgroundColor("939393");
    certEntry.setTextColor("FFFFFF");
    certEntry.setFontSize(12f);
    this.messages.add(certEntry);

    // Sorts by document name. The stream sort is stable, so entries with the same name keep their
    // original order. A null entry compares as equal to anything, and a null name throws.
    docHistories = docHistories.stream().sorted((docHist1, docHist2) ->
    {
      if ((docHist1 != null) && (docHist2 != null))
      {
        return docHist1.getDocumentName().compareTo(docHist2.getDocumentName());
      }
      return 0;
    }).collect(Collectors.toList());

    // For bulk signature only the documents allowed for the step of this history entry are listed.
    // This uses the first step signer returned for that step, which must exist.
    if (showSignerStepDocs)
    {
      WorkflowPfStepSignerDao workflPfStepSignerDao = new WorkflowPfStepSignerDao(this.serviceContext,
          DaoConfig.create());

      WflPfStepSigner stepSigner = workflPfStepSignerDao.findByStepAndSigner(
          this.portfolio.getId(), historyEntry.getWorkflowStepId(), this.connection).get(0);
      Set<?> stepDocIds = PortfolioDownloads.collectDocumentIds(this.portfolio,
          stepSigner.getWorkflPfStepId(), this.serviceContext, this.connection);

      docHistories = docHistories.stream()
          .filter(docHist -> stepDocIds.contains(docHist.getDocumentId()))
          .collect(Collectors.toList());
    }

    int portfolioState = historyEntry.getWorkflowPfStatusId().intValue();

    Set<Long> seenDocIds = new HashSet<>();

    // loop over document history entries in reverse order
    ListIterator<WorkflDocHistory> iterator = docHistories.listIterator(docHistories.size());
    while (iterator.hasPrevious())
    {
      WorkflDocHistory docHist = iterator.previous();

      if (seenDocIds.contains(docHist.getDocumentId()))
      {
        continue;
      }
      else if (this.allowedDocIds != null &&
          !this.allowedDocIds.contains(docHist.getDocumentId()))
      {
        continue;
      }
      else
      {
        seenDocIds.add(docHist.getDocumentId());
      }

      certEntry = new CertEntry(translate("81000000"), docHist.getDocumentName());
      certEntry.setBackgroundColor("F3F3F3");
      this.messages.add(certEntry);

      if (docHist.getWorkflDocPatternId() != null)
      {
        WorkflDocPattern docPattern = loadDocPattern(docHist.getWorkflDocPatternId());
        if (docPattern != null)
        {
          certEntry = new CertEntry(translate("81001147"), docPattern.getName());
          certEntry.setBackgroundColor("F3F3F3");
          this.messages.add(certEntry);
        }
      }

      StringBuilder key = new StringBuilder();
      StringBuilder value = new StringBuilder();

      if (!StringUtil.isNullOrEmpty(docHist.getPdfDocumentId()))
      {
        key.append(translate("81000034"));
        value.append(docHist.getPdfDocumentId());
      }

      // The document ID line always ends with the ID. The reference and " / " are added only when
      // a reference exists, e.g. "Ref / ID" and "R-7 / 12".
      if (key.length() > 0)
      {
        key.append(" / ");
        value.append(" / ");
      }

      key.append(translate("81000032"));
      value.append(docHist.getDocumentId());

      certEntry = new CertEntry(key.toString(), value.toString());
      certEntry.setFontSize(9f);
      certEntry.setTextColor("BBBBBB");
      this.messages.add(certEntry);

      certEntry = new CertEntry(translate("81000005"),
          StringUtil.nonNullOrDefault(docHist.getDocumentHash(), "-"));
      certEntry.setFontSize(9f);
      certEntry.setTextColor("BBBBBB");
      this.messages.add(certEntry);

      certEntry = new CertEntry(translate("81000031"),
          StringUtil.nonNullOrDefault(docHist.getSignatureHash(), "-"));
      certEntry.setFontSize(9f);
      certEntry.setTextColor("BBBBBB");
      this.messages.add(certEntry);

      certEntry = new CertEntry(translate("81001182"),
          StringUtil.nonNullOrDefault(docHist.getHashFromSig(), "-"));
      certEntry.setFontSize(9f);
      certEntry.setTextColor("BBBBBB");
      this.messages.add(certEntry);

      certEntry = new CertEntry(translate("81001153"),
          StringUtil.nonNullOrDefault(docHist.getHashAlgFromSig(), "-"));
      certEntry.setFontSize(9f);
      certEntry.setTextColor("BBBBBB");
      this.messages.add(certEntry);

      // The created and started statuses show only the hashes and IDs. For these statuses the
      // method returns at this point.
      if (WorkflPfStatusDao.isCreatedOrStarted(portfolioState))
      {
        return;
      }

      certEntry = new CertEntry(translate("81000002"), docHist.getSigningTime());

      certEntry.setBackgroundColor("F3F3F3");
      this.messages.add(certEntry);

      if (showSignerDetails)
      {
        StringBuilder key2 = new StringBuilder();
        key2.append(translate("81000036"));
        key2.append(" / ");

        if (portfolioState == 23)
          key2.append(translate("81001137"));
        else
          key2.append(translate("81000037"));

        StringBuilder value2 = new StringBuilder();

        boolean read = SoapUtils.isExactlyTrue(docHist.getWflStepDocAccess());
        boolean sign = SoapUtils.isExactlyTrue(docHist.getWflStepDocSign());

        if (docHist.getWorkflDocPatternId() != null)
        {
          WorkflDocPattern docPattern = loadDocPattern(docHist.getWorkflDocPatternId());

          // For external signers, or signer order 3, the pattern's extern flags can only clear the
          // read and sign marks, never set them.
          if (docPattern != null && (SoapUtils.isExactlyTrue(historyEntry.getExtern()) ||
              historyEntry.getSignerOrder().intValue() == 3))
          {
            if (!SoapUtils.isExactlyTrue(docPattern.getExternDocSign()))
            {
              sign = false;
            }
            if (!SoapUtils.isExactlyTrue(docPattern.getExternDocAccess()))
            {
              read = false;
            }
          }
        }

        String yes = translate("81000039");
        String no = translate("81000040");

        // Status 11 shows a different caption for a signed document, and status 21 always shows
        // "no" for signing whatever the stored flag is. The key caption for status 23 differs in
        // the same way.
        if (portfolioState == 11)
        {
          value2.append(read ? yes : no);
          value2.append(" / ");
          value2.append(sign ? translate("81001129") : no);
        }
        else if (portfolioState == 21)
        {
          value2.append(read ? yes : no);
          value2.append(" / ");
          value2.append(no);
        }
        else
        {
          value2.append(read ? yes : no);
          value2.append(" / ");
          value2.append(sign ? yes : no);
        }

        certEntry = new CertEntry(key2.toString(), value2.toString());
        this.messages.add(certEntry);
      }
    }
  }

  /**
   * Adds remark information to workflow report
   *
   * @param historyEntry - a workflow history entry
   */
  private final void addRemarkMessages(WorkflowHistory historyEntry)
  {
    CertEntry certEntry;

    String text = translate("82040500");

    if (historyEntry.getWorkflowPfStatusId().intValue() == 36)
    {
      text = translate("82040501");
    }

    certEntry = new CertEntry(text, historyEntry.getDocumentName());
    certEntry.setFontSize(10f);
    this.messages.add(certEntry);

    certEntry = new CertEntry(translate("82040507"), historyEntry.getDocumentHash());
    certEntry.setFontSize(10f);
    certEntry.setBackgroundColor("F3F3F3");
    this.messages.add(certEntry);

    certEntry = new CertEntry(translate("82040508"), historyEntry.getDocumentHashAlg());
    certEntry.setFontSize(10f);
    this.messages.add(certEntry);
  }

  /**
   * Adds info message to workflow report
   *
   * @param historyEntry - a workflow history entry
   */
  private final void addInfoMessage(WorkflowHistory historyEntry)
  {
    CertEntry certEntry;

    String text = translate("82040505");

    certEntry = new CertEntry(text, historyEntry.getWorkflowManagers());
    certEntry.setFontSize(10f);
    this.messages.add(certEntry);
  }

  private final void addSeparator()
  {
    this.messages.add(new CertEntry(14));
  }

  private final String translate(String key)
  {
    String translated = SignatureMessages.translate(key, this.localeTag, this.orgId);

    // A missing translation is logged and replaced by StringUtil.nonNullOrEmpty. Callers
    // concatenate the result, so it must not be null.
    if (translated == null)
    {
      Logger.logWarning("Did not find a localized string for tag '" + key + "' for language '"
          + this.localeTag + "'.");
      // translated is always null at this point, so the result depends only on that helper's
      // handling of null.
      return StringUtil.nonNullOrEmpty(translated);
    }
    else
    {
      return translated;
    }
  }

  /**
   * Loads the workflow context that a history entry of status 50 keeps under its user ID.
   */
  private final WorkflowContext loadStoredContext(Long contextId)
      throws SQLException, SecSignerException
  {
    return new WorkflowContextService(this.serviceContext, null).findContextById(contextId,
        this.portfolio.getOrgId(), this.connection);
  }

  private final String resolveUserName(Long userId)
      throws SQLException, SecResultException, SecSignerException
  {
    return new UserIdService(this.serviceContext, null).getAuthAccountName(userId, this.connection);
  }

  private final String formatStatus(int defaultCode, boolean isExternalSigner)
  {
    StringBuilder sb = new StringBuilder();

    String docSign = SignatureMessages.getSignatureDescription(defaultCode, isExternalSigner,
        this.localeTag, this.orgId);
    String docAction = SignatureMessages.getWorkflowActionMessage(defaultCode, this.localeTag,
        this.orgId);

    sb.append(docSign).append(" (").append(docAction).append(")");

    return sb.toString();
  }

  private final String describeSignerChange(WflPfSgnrChange signerChangeObj)
      throws SQLException, SecResultException, SecSignerException
  {
    // A null signer type ID throws here, before the checks below run.
    SignerType sigType = new SignerType(signerChangeObj.getWorkflSignerTypeId().intValue());

    // A generic group resolves through the user name lookup. Portfolio and group signers get one
    // prefix and external signers another. Anything else is the bare signer name.
    if (signerChangeObj.getGenericUserGroupId() != null)
    {
      return resolveUserName(signerChangeObj.getGenericUserGroupId());
    }

    if (signerChangeObj.getPortfolioId() != null)
    {
      return translate("81001141") + " " + signerChangeObj.getSignerName();
    }

    if (signerChangeObj.getUserGroupId() != null)
    {
      return translate("81001141") + " " + signerChangeObj.getSignerName();
    }

    if (sigType.isExternal())
    {
      return translate("81001142") + " " + signerChangeObj.getSignerName();
    }

    return signerChangeObj.getSignerName();
  }

  private final WrkflSgnrPattern loadSignerPattern(Long patternId)
  {
    if (patternId == null)
    {
      return null;
    }

    WrkflSgnrPattern signerPattern = this.signerPatternCache.get(patternId);

    if (signerPattern == null)
    {
      SignerPatternDao sigPatternDao = new SignerPatternDao(this.serviceContext, null);

      try
      {
        signerPattern = sigPatternDao.getById(patternId, this.connection);

        // Only successful lookups are cached. After a failure null is returned and the next call
        // tries again.
        this.signerPatternCache.put(patternId, signerPattern);
      }
      catch (Exception e1)
      {
        Logger.logExceptionWithMessage(e1, "Cannot get workflow signer pattern with ID '" + patternId + "': "
            + e1.getMessage());
      }
    }

    return signerPattern;
  }

  private final WorkflDocPattern loadDocPattern(Long docPatternId)
  {
    if (docPatternId == null)
    {
      return null;
    }
    WorkflDocPattern docPattern = this.docPatternCache.get(docPatternId);

    if (docPattern == null)
    {
      try
      {
        WorkflDocPatternDao docPatternDao = new WorkflDocPatternDao(this.serviceContext, null);

        docPattern = docPatternDao.getById(docPatternId, this.connection);
        // Cached under the ID held by the loaded object. A null result from findById throws here
        // and is not caught by the two listed exceptions.
        this.docPatternCache.put(docPattern.getId(), docPattern);
      }
      catch (SQLException | SecSignerException e)
      {
        Logger.logExceptionWithMessage(e, "Cannot get workflow document pattern with ID '"
            + docPatternId + "': " + e.getMessage());
      }
    }
    return docPattern;
  }

  private final List<WorkflPfStep> loadSteps() throws SecSignerException, SQLException
  {
    // The steps are loaded once per builder. resetCaches does not clear them.
    if (this.steps == null)
    {
      WorkflPfStepDao workflPfStepDao = new WorkflPfStepDao(this.serviceContext, null);

      this.steps =
          workflPfStepDao.findOrderedByPortfolioId(this.portfolio.getId(), this.connection);
    }

    return this.steps;
  }

  private final int countSteps() throws SecSignerException, SQLException
  {
    int counter = 0;

    for (WorkflPfStep s : loadSteps())
    {
      if (SoapUtils.isExactlyTrue(s.getProcessed()))
      {
        counter++;
      }
    }

    return counter;
  }

  private final String describeSigner(WorkflStepSigner signerObj, Long userId)
      throws SQLException, SecResultException, SecSignerException
  {
    StringBuilder value = new StringBuilder();

    // The resolved user name is preferred. The signer's own fields are used only when no name came
    // back.
    if (userId != null)
    {
      String user = resolveUserName(userId);
      if (StringUtil.isNotEmpty(user))
      {
        value.append(user);
      }
    }

    // The parts are joined like "Title First Last (mail) / SignerName". The signer name is always
    // added last when a signer is given, even if it is null.
    if (value.length() < 1 && signerObj != null)
    {
      if (StringUtil.isNotEmpty(signerObj.getSignerTitle()))
      {
        value.append(signerObj.getSignerTitle());
      }

      if (StringUtil.isNotEmpty(signerObj.getSignerFirstName()))
      {
        if (value.length() > 0)
        {
          value.append(" ");
        }
        value.append(signerObj.getSignerFirstName());
      }

      if (StringUtil.isNotEmpty(signerObj.getSignerLastName()))
      {
        if (value.length() > 0)
        {
          value.append(" ");
        }
        value.append(signerObj.getSignerLastName());
      }

      if (StringUtil.isNotEmpty(signerObj.getEmailAddress()))
      {
        if (value.length() > 0)
        {
          value.append(" (").append(signerObj.getEmailAddress()).append(")");
        }
        else
        {
          value.append(signerObj.getEmailAddress());
        }
      }

      if (value.length() > 0)
      {
        value.append(" / ");
      }
      value.append(signerObj.getSignerName());
    }

    return value.toString();
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////
  // Method to produce the protocol
  ///////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Generates the complete protocol.
   *
   * @param isBulkSign - a flag indicating a bulk signature portfolio
   * @param onlyStepOverview - for bulk signature a flag indicating that only the step overview is added
   * @return the PDF document
   *
   * @throws SecResultException if the protocol cannot be created
   * @throws SecSignerException if an error occurs while preparing the service context
   * @throws SQLException if an error occurs while querying the database
   */
  public DocumentContent generateProtocol(boolean isBulkSign, boolean onlyStepOverview)
      throws SecResultException, SecSignerException, SQLException
  {
    return generate(true, false, false, isBulkSign, onlyStepOverview);
  }

  /**
   * Generates a PDF protocol for the workflow portfolio.
   *
   * @param addSignerDetails - a flag indicating a complete protocol with the signer details.
   * @param showOnlyMyDocuments - a flag indicating a protocol for the current signer that only shows its documents.
   * @param hideOtherSignings - a flag indicating that steps of other signers with status 21 are hidden.
   * @param isBulkSign - a flag indicating a bulk signature portfolio.
   * @param onlyStepOverview - for bulk signature a flag indicating that only the step overview is added.
   * @return the PDF document
   *
   * @throws SQLException if an error occurs while querying the database
   * @throws SecResultException if the protocol cannot be created
   * @throws SecSignerException if an error occurs while preparing the service context
   */
  public DocumentContent generate(boolean addSignerDetails, boolean showOnlyMyDocuments,
                                  boolean hideOtherSignings, boolean isBulkSign,
                                  boolean onlyStepOverview)
    throws SecResultException, SecSignerException, SQLException
  {
    NotesHistoryDao workflNotesHistoryDao = new NotesHistoryDao(this.serviceContext, null);

    List<WorkflowHistory> historyEntries = loadHistories();

    // An empty list is stored as null. addCreationInfo relies on this: null makes it read the
    // creator and the dates from the portfolio itself instead of from history entries.
    this.histories = !historyEntries.isEmpty() ? historyEntries : null;

    // With no history there is nothing to group. The PDF is built from whatever messages exist,
    // which is normally none.
    if (CollectionUtils.isEmpty(this.histories))
    {
      return buildPdf(addSignerDetails, showOnlyMyDocuments, hideOtherSignings);
    }

    // Groups the history entries by step in the order each step first appears. loadHistories sorts
    // by creation date, so steps come out in chronological order. Entries without a step ID are
    // left out of the grouping but stay in this.histories.
    this.historiesByStep = this.histories.stream()
        .filter(entry -> entry.getWorkflowStepId() != null)
        .collect(
            Collectors.groupingBy(
                WorkflowHistory::getWorkflowStepId,
                LinkedHashMap::new,
                Collectors.toList()
            )
        );

    // Only the first entry with status 1 and the first with status 2 are used, even if a status
    // occurs more than once.
    WorkflowHistory creationHistory = findHistoryByStatus(this.histories, 1);

    WorkflowHistory startHistory = findHistoryByStatus(this.histories, 2);

    WorkflNotesHistory noteHistory = null;

    // The note is read from the start entry if there is one, else from the creation entry, else
    // from the oldest entry. A failed lookup is only logged, and the header then gets an empty
    // note.
    try
    {
      if (startHistory != null)
      {
        noteHistory = workflNotesHistoryDao.getById(startHistory.getId(), this.connection);
      }
      else if (creationHistory != null)
      {
        noteHistory = workflNotesHistoryDao.getById(creationHistory.getId(), this.connection);
      }
      else
      {
        noteHistory = workflNotesHistoryDao.getById(this.histories.get(0).getId(), this.connection);
      }
    }
    catch (Exception e)
    {
      String prefix = "Cannot get workflow notes history for workflow history entry with ID '";
      String text;
      if (startHistory != null)
      {
        text = prefix + startHistory.getId().toString();
      }
      else
      {
        text = prefix + "null";
      }
      Logger.logError(text + "': " + e.getMessage());
    }

    if (noteHistory != null)
    {
      addHeaderMessage(noteHistory.getPortfolioNote());
    }
    else
    {
      Logger.logWarning("Found no workflow notes history in database for workflow history entries.");
      addHeaderMessage("");
    }

    // Both signer-specific modes name the current signer. In these modes currentSigner must have
    // been set by generateForSigner.
    if (showOnlyMyDocuments || hideOtherSignings)
    {
      addSignerMessage(this.currentSigner);
    }

    addSeparator();

    // Without a start entry only the portfolio table can be added, and only when a creation entry
    // exists. The history sections are left out in that case.
    if (startHistory == null)
    {
      if (creationHistory == null)
      {
        return buildPdf(addSignerDetails, showOnlyMyDocuments, hideOtherSignings);
      }

      // A signer view that hides other signings gets no portfolio table unless signer details are
      // requested. The same rule applies at the start entry below.
      if (!hideOtherSignings || addSignerDetails)
      {
        addPortfolioTableIfStarted(creationHistory, isBulkSign, addSignerDetails);
        addSeparator();
      }

      return buildPdf(addSignerDetails, showOnlyMyDocuments, hideOtherSignings);
    }

    if (addSignerDetails || !hideOtherSignings)
    {
      addPortfolioTableIfStarted(startHistory, isBulkSign, addSignerDetails);
      addSeparator();
    }

    addHistoryProtocol(addSignerDetails, showOnlyMyDocuments, hideOtherSignings, isBulkSign,
      onlyStepOverview);
    addSeparator();

    // For bulk signature, addHistoryProtocol already lists the steps as an overview, so the
    // per-step sections are added only when no overview is requested.
    if (!onlyStepOverview)
    {
      addSignerHistorySections(addSignerDetails, showOnlyMyDocuments, hideOtherSignings,
        isBulkSign);
    }

    // The email and download sections need both the matching config flag set to TRUE and either a
    // complete protocol or a signer view. A null flag counts as off.
    if ((addSignerDetails || showOnlyMyDocuments) && Boolean.TRUE.equals(protConf.getAddEmailHistory()))
    {
      addEmailSection();
    }

    if ((addSignerDetails || showOnlyMyDocuments) && Boolean.TRUE.equals(protConf.getAddDownloadHistory()))
    {
      addSignerSection();
    }

    return buildPdf(addSignerDetails, showOnlyMyDocuments, hideOtherSignings);
  }

  /**
   * Creates the PDF document from the collected messages.
   */
  private final DocumentContent buildPdf(boolean addSignerDetails, boolean showOnlyMyDocuments,
                                         boolean hideOtherSignings)
      throws SecResultException, SecSignerException
  {
    Logger.logDebug("Create workflow protocol with " + this.messages.size()
        + " messages for workflow portfolio with ID '" + this.portfolio.getId() + ".");

    try
    {
      Map<?, ?> descriptionProperties = this.portfolio.toInfoMap();

      Map<String, String> inputData = new HashMap<>();
      // The signer info is added as JSON under a key with the portfolio ID, next to the
      // transaction ID. For example, portfolio 42 gives the keys "SecSignSP-42" and
      // "SecSignSP-TAN-42".
      inputData.put("SecSignSP-" + this.portfolio.getId(),
          Json.toJson(descriptionProperties, false, false));
      inputData.put("SecSignSP-TAN-" + this.portfolio.getId(), this.portfolio.getTransactionId());

      VerificationReportTable verificationReport =
          new VerificationReportTable(this.messages, localeTag, false, true);

      PdfDocument pdfDoc =
          PdfTableRenderer.createPdf(verificationReport, inputData, 2, false, true);

      String pdfName;
      // With the sign-by-me setting the file is named after the portfolio. Otherwise the name
      // encodes the view. For example, a complete protocol of portfolio 42 is
      // "signatureportal-portfolio-42-complt-protocol.pdf".
      if (SoapUtils.isExactlyTrue(this.workflowConf.getShowSignByMeButton()))
      {
        pdfName =
            PortfolioDownloads.escapeDocumentName(this.portfolio.getName() + "-protocol.pdf");
      }
      else
      {
        String subName;
        // Both signer-specific modes share the "signer" suffix.
        if (showOnlyMyDocuments || hideOtherSignings)
        {
          subName = "signer";
        }
        else
        {
          subName = addSignerDetails ? "complt" : "pub";
        }
        pdfName = "signatureportal-portfolio-" + this.portfolio.getId()
            + "-" + subName + "-protocol.pdf";
      }

      return new DocumentContent(pdfDoc.saveToBytes(), pdfName);
    }
    catch (IOException | ParseException | PdfException e)
    {
      throw new SecResultException(
          "Cannot create portfolio protocol for portfolio with ID ' " + this.portfolio.getId() + "'",
          500, e);
    }
  }

  public DocumentContent generateForSigner(WflPfStepSigner signer, boolean isBulkSign)
      throws SecResultException, SecSignerException, SQLException
  {
    // The allowed document IDs limit both the step visibility test and the document lists to what
    // this signer may see.
    this.allowedDocIds =
        PortfolioDownloads.collectSignerDocumentIds(this.portfolio, signer, this.serviceContext,
            this.connection);

    this.currentSigner = signer;

    // For bulk signature the set is cut down to the intersection with the documents allowed for
    // the signer's own step. For example, {1,2,3} with step documents {2,3,4} leaves {2,3}.
    if (isBulkSign)
    {
      Set<?> stepDocIds =
          PortfolioDownloads.collectDocumentIds(this.portfolio, this.currentSigner.getWorkflPfStepId(), this.serviceContext, this.connection);

      this.allowedDocIds = this.allowedDocIds.stream()
          .filter(stepDocIds::contains) // Remove IDs that are not allowed
          .collect(Collectors.toSet());
    }

    // A signer protocol never has signer details and always shows only the signer's documents.
    // Other signers' steps with status 21 are hidden only for external signers.
    return generate(false, true, SignerType.isExternalSigner(signer), isBulkSign, false);
  }

  private final List<WorkflowHistory> loadHistories() throws SQLException
  {
    WorkflowHistoryService workflHistDao = new WorkflowHistoryService(this.serviceContext, null);

    WorkflowHistory historyObj = new WorkflowHistory();
    historyObj.setPortfolioId(this.portfolio.getId());
    // Ascending creation order matters: the first entry found by status is the earliest one, and
    // the last entry is used as the latest state.
    historyObj.setOrderBy("dateCreated ASC");

    return workflHistDao.findByExample(historyObj, this.connection);
  }

  /**
   * Generates a report about the invalidation of the given document.
   *
   * @param step - the workflow step
   * @param document - the invalidated document
   * @param signer - the step signer
   * @param userId - the ID of the user or null
   * @param reason - the reason text
   * @param fields - additional lines as maps with the keys "label" and "value"
   * @return the PDF document
   *
   * @throws SecSignerException if an error occurs while preparing the service context
   * @throws SecResultException if the report cannot be created
   * @throws SQLException if an error occurs while querying the database
   */
  public DocumentContent generateInvalidatingReport(WorkflowStep step, WorkflDocument document,
                                                    WorkflStepSigner signer, Long userId,
                                                    String reason,
                                                    List<Map<String, Object>> fields)
      throws SecSignerException, SecResultException, SQLException
  {
    List<WorkflowHistory> historyEntries = loadHistories();
    // histories is set first, because addPortfolioTable looks up status 50 in it through
    // findHistoryByStatus.
    this.histories = historyEntries.isEmpty() ? null : historyEntries;

    CertEntry certEntry = new CertEntry(document.getDocumentName() + " " + translate("81001174"),
        (String) null);
    certEntry.setHeading(true);
    certEntry.setBackgroundColor("FFAAAA");
    this.messages.add(certEntry);
    addSeparator();

    certEntry = new CertEntry(translate("81001175"), document.getDocumentName());
    certEntry.setBackgroundColor("FFAAAA");
    this.messages.add(certEntry);

    certEntry = new CertEntry(translate("81001176"), describeSigner(signer, userId));
    this.messages.add(certEntry);

    // Each field adds one line read from its "label" and "value" entries.
    if (CollectionUtils.isNotEmpty(fields))
    {
      for (Map<String, Object> field : fields)
      {
        certEntry = new CertEntry(MapHelper.getString(field, new String[]{"label"}),
            MapHelper.getString(field, new String[]{"value"}));
        this.messages.add(certEntry);
      }
    }

    certEntry = new CertEntry(translate("81001179"), reason);
    certEntry.setBackgroundColor("FFAAAA");
    this.messages.add(certEntry);

    certEntry = new CertEntry(translate("81001180"), String.valueOf(document.getDocumentId()));
    this.messages.add(certEntry);

    addSeparator();
    // The portfolio table is added without bulk handling and without step data.
    addPortfolioTable(false, false);
    addSeparator();

    try
    {
      Map<String, String> inputData = new HashMap<>();

      VerificationReportTable verificationReport =
          new VerificationReportTable(this.messages, localeTag, false, true);

      PdfDocument pdfDoc =
          PdfTableRenderer.createPdf(verificationReport, inputData, 2, false, true);

      String pdfName;
      // The portfolio name is joined with the suffix without a separator.
      if (SoapUtils.isExactlyTrue(this.workflowConf.getShowSignByMeButton()))
      {
        pdfName = PortfolioDownloads.escapeDocumentName(
            this.portfolio.getName() + "invalidating-report.pdf");
      }
      else
      {
        pdfName = "signatureportal-portfolio-" + this.portfolio.getId()
            + "-invalidating-report.pdf";
      }

      return new DocumentContent(pdfDoc.saveToBytes(), pdfName);
    }
    catch (IOException | ParseException | PdfException e)
    {
      throw new SecResultException(
          "Cannot create invalidating report for portfolio with ID ' " + this.portfolio.getId() + "'",
          500, e);
    }
  }
}
