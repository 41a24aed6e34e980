/*
 * Provides the shared server steps of remote signing for REST handlers. It finds and authorizes
 * the signature process of a session, prepares each document (a PDF with merged annotations, an
 * XML tree with a signature element, or a detached payload) and hashes it. It then starts the
 * process at one of three provider kinds, later polls the provider, inserts or attaches the
 * returned signature and verifies every document. The process state is bound to the session in
 * startRemoteSignature and read back by checkSignatureProcess, so start must precede check. It
 * also builds stored forms from PDF form fields and describes documents as result maps for display
 * and verification.
 */
package welroren.secsignersigg;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SigAnnotation;
import welroren.bo.SigImg;
import welroren.forms.bo.Field;
import welroren.forms.bo.Form;
import welroren.forms.bo.FormComponent;
import welroren.forms.bo.FormFieldValue;
import welroren.forms.bo.FormInstance;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.pdf.formfield.PDFFormFieldDataItem;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigHstry;
import welroren.secpki.bo.RemoteSigProv;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WfPfAnnotOptions;
import welroren.workflow.bo.WflProcurePttrn;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowStep;
import welroren.xml.dsig.XPathTransformFilter;

public abstract class RemoteSignatureService extends AbstractRestHandler {

  /**
   * Try's in session map or for mobile operations to read the signature.process-ID instance from mobile session.
   * 
   * @param baseSession user session
   * @param signatureProcessId id to get the signature process from mobile app service.
   * @return SignatureProcessBase signature process model or null if no model was found
   */
  public static SignatureProcessBase getSignatureProcess(final ServerSession baseSession,
      final String signatureProcessId) throws RestException {
    // Passing required as true turns a missing process into a 400 RestException, so callers of
    // this method never get null back.
    return findSignatureProcess(baseSession, signatureProcessId, true);
  }

  /**
   * Try's in session map or for mobile operations to read the signature.process-ID instance from mobile session.
   *
   * @param signatureProcessId id to get the signature process from mobile app service.
   * @param required if true the signature process should exist
   * @param baseSession user session
   * @return SignatureProcessBase signature process model or null if none was found
   */
  public static SignatureProcessBase findSignatureProcess(final ServerSession baseSession,
      final String signatureProcessId, final boolean required) throws RestException {
    // is this a mobile session?
    final SecSignIdManager mobileService = RequestContext.getInstance().getSecSignIdManager();
    // The mobile manager is asked first, scoped to the session's org; when the request has no
    // mobile manager this lookup is skipped and the session binding below is the only source.
    SignatureProcessBase signatureProcess = mobileService == null ? null : mobileService.findProcess(signatureProcessId, baseSession.getOrgId());

    // Falls back to the process bound to the session by createProcessState. A given id must equal
    // the bound process's file name; a null id accepts whatever is bound, and a mismatch throws
    // without an explicit status code.
    if (signatureProcess == null) {
      // check for non mobile app signature process session
      signatureProcess = baseSession.getAccountBinding();
      // if a id exists, must match the id in session
      if (signatureProcessId != null && signatureProcess != null && !signatureProcessId.equals(signatureProcess.getFileName())) {
        throw new RestException("User " + baseSession.getUserId() + " tries to access signature process with id '" + signatureProcessId
            + "' which is not the same signature process in user session.");
      }
    }

    // if no signature process instance is found, throw an error
    if (signatureProcess == null) {
      // When both sources are empty, the caller gets status 400 if required is set and null
      // otherwise; the ownership check below is not reached.
      if (required) {
        throw new RestException("Did not find a signature process for id '" + signatureProcessId + "'.", 400);
      }
      return null;
    }

    // but also, we need to verify that this signature process is really belong to this user
    // so first, if this is a user session, check the user Id
    if (!(baseSession instanceof ExternalSession)) {
      // A process without a signer id is let through with a warning rather than refused.
      if (signatureProcess.getSignerId() == null) {
        // there is no user bound to this signature process
        Logger.logWarning("User " + baseSession.getUserId() + " tries to access signature process with id '" + signatureProcessId
            + "' which is not bound to a user.");
      } else {
        // signature Process is bound to a user, so we need to compare to user id in session
        final UserId userId = baseSession.getUserId();
        // A session without a user id counts as a mismatch. A process bound to user 17 is
        // therefore refused with 403 both for user 18 and for a session with no user at all.
        if (userId == null || !signatureProcess.getSignerId().equals(userId.getId())) {
          // this signature process is not belong to this signer
          Logger.logWarning("User " + baseSession.getUserId() + " tries to access signature process with id '" + signatureProcessId
              + "' which is bound to user '" + signatureProcess.getSignerId() + "'.");
          throw new RestException("User " + baseSession.getUserId() + " tries to access signature process with id '" + signatureProcessId
              + "' which is bound to another user.", 403);
        }
      }
    }

    return signatureProcess;
  }

  /**
   * Builds the container handed to a signer. Annotations, form fields and the read-only flag are
   * set only for type 3, and formFields must then be a PDFFormFieldDataItem array at runtime
   * because it is cast. Other types keep only document, name, type and id.
   */
  protected static DocumentSig createDocumentSig(final byte[] doc, final String fn, final int typeId, final Long docId, final PDFAnnotationDataItem[] sigAnnotations,
      final FormFieldDataItem[] formFields, final boolean pdfFormFieldsReadOnly, final RequestContext context) {

    // doc must be non-null, as its length is read for the trace message.
    Logger.logTrace("Creating DocumentSig container for '" + fn + "' with " + doc.length + "bytes.");
    final DocumentSig docSig = new DocumentSig();

    docSig.setDocument(doc);
    docSig.setDescription(fn);
    docSig.setSignatureFormatType(typeId);
    docSig.setDocumentID(docId);
    if (typeId == 3) {
      docSig.setPDFAnnotations(sigAnnotations);
      docSig.setPdfFormFields((PDFFormFieldDataItem[]) formFields);
      docSig.setPdfFormFieldsReadOnly(pdfFormFieldsReadOnly);
    }

    // Every container is marked for the legacy format, whatever its type.
    docSig.setUseLegacyEtsiTs101903Format(true);

    return docSig;
  }

  /**
   * Copies each returned signature into the matching process document and verifies it. A container
   * whose id has no document aborts with an internal error, and documents handled before it stay
   * updated.
   */
  protected void addSignatures(final SignatureProcessBase signatureProcess, final DocumentSig[] docSigs,
      final RequestContext context, final Connection con) throws RestException, ServiceException, SQLException {

    Logger.logInfo("Verify signatures from signature process " + signatureProcess + " for " + docSigs.length + " document sig container.");
    // Loaded once and reused for every container in the loop.
    final WorkflowConf workflowConf = loadWorkflowConf(getSessionOrgId(), context, con);

    for (final DocumentSig docSig : docSigs) {
      final SignatureDocument doc = signatureProcess.findDocument(docSig.getDocumentID());
      if (doc == null) {
        throw internalError("Could not add signature to signature process document with ID '" + docSig.getDocumentID() + "'.");
      }
      final String docFn = doc.getFileName();
      // A name given by the signer wins. Otherwise the name is derived from the original name and
      // type: 'offer.pdf' with type 3 becomes 'offer-signed.pdf' when stripping the extension
      // leaves 'offer'.
      String sigFn = docSig.getSignatureFileName();
      if (sigFn == null) {
        sigFn = getSignedFileName(docFn, docSig.getSignatureFormatType());
      }

      // store the signature as content of the signature document
      doc.setContentName(sigFn);
      doc.setContentBytes(docSig.getSignature());

      DocumentContent originalDoc = null;
      // A signature that is itself a PDF carries its document. Any other form is treated as
      // detached, so the original bytes and name are passed along for the check.
      if (!StringUtil.isPdf(docSig.getSignature())) {
        // we do not have a PDF signature, so we might need the document to check the signature
        originalDoc = new DocumentContent(docSig.getDocument(), docFn);
      }

      // Verification uses the OCSP responses returned with the container, no strong hash, no
      // payload and no timestamp; only errors raised by the check stop the loop.
      checkSignatures(doc, originalDoc, new DocumentContent(docSig.getSignature(), sigFn), docSig.getOcspResponses(), false, null, false, workflowConf, con);
    }
  }

  /**
   * Name of a signed output; buildFileName counts how often a file was signed.
   */
  protected static String getSignedFileName(final String origFn, final int typeId) {
    return buildFileName(origFn, "signed", typeId);
  }

  /**
   * Filled forms always use type 3, so the name ends in '.pdf'.
   */
  protected static String getFilledFileName(final String origFn) {
    return buildFileName(origFn, "filled", 3);
  }

  /**
   * Builds '<name>-<suffix>[-Nx].<ext>', counting how often the suffix was applied; null or empty
   * input gives null. The suffix is spliced into a regular expression unquoted, so it must not
   * contain regex metacharacters.
   */
  private static String buildFileName(final String origFn, final String suffix, final int typeId) {
    if (StringUtil.isNullOrEmpty(origFn)) {
      return null;
    }

    final String fn = EnvPathUtils.stripExtension(origFn);

    int level = 1;
    String suffInfix = "-" + suffix;
    // Matches names that already carry a counter. A stripped name 'offer-signed-2x' gives group 1
    // '-signed-2x' and group 2 '2'.
    final Matcher matcher = Pattern.compile(".*(" + suffInfix + "-(\\d+)x)$").matcher(fn);
    String shortFn = fn;
    if (matcher.matches()) {
      try {
        // The counter advances by one and the old tail is cut, so 'offer-signed-2x' becomes base
        // 'offer' at level 3. A counter too large for int throws, is logged, and leaves level 1
        // with the full name as base.
        level = Integer.parseInt(matcher.group(2)) + 1;
        final String levelInfo = matcher.group(1);
        shortFn = fn.substring(0, fn.length() - levelInfo.length());
      } catch (final Exception e) {
        Logger.logException(e);
        // do not change filename
      }
    } else {
      // Without a counter, each trailing copy of the suffix is removed and counted: 'offer-signed'
      // gives base 'offer' and level 2, and 'offer-signed-signed' gives level 3.
      while (shortFn.endsWith(suffInfix)) {
        shortFn = shortFn.substring(0, shortFn.length() - suffInfix.length());
        level++;
      }
    }
    // Level 1 keeps the plain suffix; from level 2 on the counter is added, so the second signing
    // yields 'offer-signed-2x'.
    if (level > 1) {
      suffInfix += "-" + level + "x";
    }

    // Types 3 and 4 get '.pdf' and '.xml'. Any other type ignores the counted name and appends
    // '.pkcs7' to the full original name, so 'offer.txt' becomes 'offer.txt.pkcs7'.
    switch (typeId) {
      case 3:
        return shortFn + suffInfix + ".pdf";
      case 4:
        return shortFn + suffInfix + ".xml";
      default:
        return origFn + ".pkcs7";
    }
  }

  /**
   * Create an instance of the signature verifier to create the hash of the xml document which should be remotely signed. The signature element is added to
   * the selected xml node.
   * 
   * @param xmlNode document xml root
   * @param dsigNodeId id of the signature element; the configured id is used if empty
   * @param docBytes references passed to the signature verifier
   * @param hashAlgorithm hash algorithm used for the signature verifier
   * @param signingTime signing time of the signature
   * @return the signature verifier
   * @throws ParseException if the number of xpath filters and transform methods differ
   */
  protected XadesSignature createXadesSignature(final XmlElement xmlNode, final String dsigNodeId,
      final Map<String, Queue<String>> docBytes,
      final HashAlgorithm hashAlgorithm, final Date signingTime) throws ParseException {
    // These three options are fixed for every signature built here and are not read from
    // parameters.
    final boolean useSha1 = true;
    final boolean enforcePss = true;
    final boolean addKeyInfos = true;

    final String dsigNsPrefix = getFirstParamValue("xml-dsig-ns-prefix");
    // An explicit node id wins; an empty one falls back to the configured id, which may itself be
    // null.
    String sigId = StringUtil.isNullOrEmpty(dsigNodeId) ? getFirstParamValue("xml-signature-id") : dsigNodeId;
    // The id is generated from the signing time and used twice, in the constructor and in the
    // reference added below.
    final String objectId = XadesSignature.generateUniqueId("ref-id", signingTime);
    final XadesSignature signer = new XadesSignature(dsigNsPrefix, sigId, objectId, hashAlgorithm, enforcePss, "rsa", signingTime, docBytes, useSha1, addKeyInfos);

    XmlElement root = null;

    // When no XPath is configured, or the configured one selects nothing, the signature is
    // enveloped in the root element given.
    final String signatureNodePath = getFirstParamValue("xml-signature-node");
    if (signatureNodePath != null) {
      root = XPathParser.selectNode(xmlNode, signatureNodePath);
    }

    if (root == null) {
      // add enveloped signature to root xml element
      root = xmlNode;
    }

    // add Ds Signature node to selected root node
    root.addChild(signer.getSignatureElement());

    // A missing reference URI becomes the empty string.
    String objectUri = this.getFirstParamValue("xml-reference-uri");
    if (objectUri == null) {
      objectUri = "";
    }
    final String filterString = getFirstParamValue("xml-xpath-transform-filter");
    final String transformMethod = getFirstParamValue("xml-xpath-transform-method");
    // Filters and transform methods are parallel comma lists, and filter i is paired with method
    // i: filters 'a,b' with methods '1,2' give two filters. A missing list counts as zero entries.
    int numFilter = 0;
    int numTransform = 0;
    String[] filters = null;
    String[] transforms = null;

    // Get individual filters and create one or more XPathTransformFilter objects
    if (filterString != null) {
      filters = StringUtil.splitOnChar(filterString, ',');
    }
    if (transformMethod != null) {
      transforms = StringUtil.splitOnChar(transformMethod, ',');
    }
    numFilter = filters == null ? 0 : filters.length;
    numTransform = transforms == null ? 0 : transforms.length;
    // Differing counts are rejected, with the number of methods as the error offset of the
    // ParseException. A method that is not an integer fails later with NumberFormatException
    // instead.
    if (numFilter != numTransform) {
      throw new ParseException("Filter method array length is different than xpath filter expression array length", numTransform);
    }
    final XPathTransformFilter[] xpaths = new XPathTransformFilter[numFilter];
    for (int i1 = 0; i1 < numFilter; i1++) {
      xpaths[i1] = new XPathTransformFilter();
      xpaths[i1].setTransformMethod(Integer.parseInt(transforms[i1]));
      xpaths[i1].setXPathExpression(filters[i1]);

    }

    // The reference with the enveloped-signature transform and the filters is added only when at
    // least one filter is configured; with none, no reference is added here.
    if (numFilter > 0) {
      // add reference element for whole document
      signer.addReference(objectUri, objectId, "", hashAlgorithm, XmlDSigTypes.ReferenceTransformType.ENVELOPED_SIG, xpaths);
    }

    return signer;
  }

  /**
   * True when any one of the listed download parameters is present; checkSignatureProcess then
   * returns without asking the provider.
   */
  protected boolean isDownloadStep() {
    return hasAnyParam("download-portfolio", "download-portfolio-consise", "download-protocol", "download-report", "download", "download-sig", "download-doc-or-sig");
  }

  /**
   * Turns the named text, check box and radio fields of a PDF into a stored form with one field
   * and one component each, in reading order. It returns null and saves nothing when no such field
   * exists. The form is saved first so its id can go into each component, and each field is saved
   * before its component for the same reason.
   */
  protected Form buildForm(final PdfDocumentBase pdfDocument, final RequestContext serviceContext, final Connection con)
      throws ParseException, DatabaseException, ServiceException, SQLException {
    // The order is page ascending, then top to bottom by lower-left y (higher y first, as PDF y
    // grows upward), then left to right. Fields without a location compare equal and keep their
    // relative order, since sorted is stable on this ordered stream.
    final List<ParsedFormField> fields = pdfDocument.getFormFields().stream().filter(f -> f instanceof FormTextField || f instanceof CheckBoxFieldValueSetter || f instanceof RadioItem)
        .filter(f -> !StringUtil.isNullOrEmpty(f.getFullName())).sorted((f1, f2) -> {
          if (f1.getPageNumber() < f2.getPageNumber()) {
            return -1;
          }
          if (f2.getPageNumber() < f1.getPageNumber()) {
            return 1;
          }
          final PdfRectangle rec1 = f1.getLocation();
          final PdfRectangle rec2 = f2.getLocation();
          if (rec1 == null || rec2 == null) {
            return 0;
          }
          if (rec1.lly > rec2.lly) {
            return -1;
          }
          if (rec2.lly > rec1.lly) {
            return 1;
          }
          return Float.compare(rec1.llx, rec2.llx);
        }).collect(Collectors.toList());

    if (fields.isEmpty()) {
      return null;
    }
    // The 'steps' parameter carries the per-document 'forms' entries that buildFormComponent reads
    // to mark components as required.
    final List<Map<String, Object>> steps = MapHelper.getMapList(getParams(), "steps");

    final FormDao formDao = new FormDao(serviceContext, getIdentityProvider());
    final FormComponentDao formComponentDao = new FormComponentDao(serviceContext, getIdentityProvider());
    final FieldDao fieldService = new FieldDao(serviceContext, getIdentityProvider());

    // create form
    final Long orgId = getSessionOrgId();
    final Form form = new Form();
    form.setOrgId(orgId);
    form.setName(pdfDocument.getFileName());
    form.setShowSuggestion(Boolean.FALSE);
    asService(() -> formDao.save(form, con));

    // The sequence starts at 1 and follows the sorted order; buildFormComponent compares it with
    // the 'sequence' of the step entries.
    int sequence = 1;
    for (final ParsedFormField formField : fields) {
      final Field field = new Field();
      field.setOrgId(orgId);
      field.setName(formField.getFullName());
      field.setShowSuggestion(Boolean.FALSE);
      // Text fields whose buildFullName() is true get the multiline type and other text fields the
      // string type; check boxes and radio items are boolean.
      if (formField instanceof FormTextField) {
        if (((FormTextField) formField).buildFullName()) {
          field.setDatatypeId(DataTypeBl.MULTILINE_STRING_TYPE.longValue());
        } else {
          field.setDatatypeId(DataTypeBl.STRING_TYPE.longValue());
        }
      } else if (formField instanceof CheckBoxFieldValueSetter || formField instanceof RadioItem) {
        field.setDatatypeId(DataTypeBl.BOOLEAN_TYPE.longValue());
      } else {
        field.setDatatypeId(DataTypeBl.STRING_TYPE.longValue());
      }

      asService(() -> fieldService.save(field, con));

      final FormComponent formComponent = buildFormComponent(pdfDocument, steps, form, field, formField, sequence++);

      // A button with an on/off value stores its state value as text, so getStateValue must not be
      // null there; other buttons store their plain value.
      if (formField instanceof ButtonField) {
        final ButtonField buttonField = (ButtonField) formField;
        if (buttonField.hasOnOffValue()) {
          final Object stateValue = ((ButtonField) formField).getStateValue();
          formComponent.setDefaultValue(stateValue.toString());
        } else {
          formComponent.setDefaultValue(buttonField.getValue());
        }
      } else {
        // Multiline defaults go into the LOB as UTF-8 bytes with the string default cleared,
        // because saveFormValues copies the LOB whenever it is not null. An empty value leaves
        // both null.
        if (field.getDatatypeId().intValue() == DataTypeBl.MULTILINE_STRING_TYPE.intValue()) {
          // set defaultValueLob and clear defaultValue
          formComponent.setDefaultValue((String) null);
          if (StringUtil.isNotEmpty(formField.getValue())) {
            formComponent.setDefaultValueLob(formField.getValue().getBytes(StandardCharsets.UTF_8));
          } else {
            formComponent.setDefaultValueLob((byte[]) null);
          }
        } else {
          formComponent.setDefaultValue(formField.getValue());
        }
      }

      asService(() -> formComponentDao.save(formComponent, con));

    }

    return form;
  }

  /**
   * Builds one component and converts the PDF rectangle to a top-left origin. The page height
   * falls back to 842 when the field's page number is -1 or the page is missing, and pdfDocument
   * must be a PdfDocument because of the cast.
   */
  private static FormComponent buildFormComponent(final PdfDocumentBase pdfDocument, final List<Map<String, Object>> steps, final Form form, final Field field, final ParsedFormField formField,
      final int sequence) {
    float pageHeight = 842;
    final int pageNumber = formField.getPageNumber();
    if (pageNumber != -1) {
      final PdfPageObject pdfPage = ((PdfDocument) pdfDocument).getPage(pageNumber);
      if (pdfPage != null) {
        pageHeight = pdfPage.getHeight();
      }
    }
    boolean required = false;

    // A component is required when a step's form entry names this document, has a 'required' of
    // true or 'true', and either a sequence of 0 or below (matching every field), the same
    // sequence, or the same field name. 'sequence' values must be Long, as they are cast.
    if (CollectionUtils.isNotEmpty(steps)) {
      required = steps.stream().filter(s -> s.containsKey("forms")).flatMap(s -> ((List<Map<String, Object>>) s.get("forms")).stream())
          .filter(fs -> fs.containsKey("docname") && fs.get("docname").equals(pdfDocument.getFileName()))
          .filter(fs -> fs.containsKey("sequence") && ((Long) fs.get("sequence")).intValue() <= 0 || fs.containsKey("sequence") && ((Long) fs.get("sequence")).intValue() == sequence
              || fs.containsKey("fieldname") && fs.get("fieldname").equals(formField.getFullName()))
          .filter(fs -> fs.containsKey("required")).map(fs -> fs.get("required"))
          .anyMatch(b -> Boolean.TRUE.equals(b) || "true".equals(b));
    }

    // The location must be non-null here. With page height 842, lly 700 and height 20, the stored
    // y is 842 - 700 - 20 = 122; all coordinates are truncated to whole units.
    final PdfRectangle rect = formField.getLocation();
    final FormComponent fc = new FormComponent();
    fc.setFormId(form.getId());
    fc.setSequence(sequence);
    fc.setFieldId(field.getId());
    fc.setName(field.getName());
    fc.setPage(pageNumber == -1 ? null : pageNumber);
    fc.setPosX((long) rect.llx);
    fc.setPosY((long) (pageHeight - rect.lly - rect.height));
    fc.setWidth((long) rect.width);
    fc.setHeight((long) rect.height);
    // Only a true result is written; otherwise the required flag keeps whatever a new
    // FormComponent holds.
    if (required) {
      fc.setIsRequired(Boolean.valueOf(required));
    }
    fc.setHidden(Boolean.FALSE);
    return fc;
  }

  /**
   * Creates a form instance and one value per stored component by copying the component's
   * defaults, so the instance starts with the values the PDF was filled with.
   */
  protected FormInstance saveFormValues(final Form form, final RequestContext serviceContext, final Connection con) throws DatabaseException, ServiceException, SQLException {
    // create form instance and save its values
    final FormInstanceService formInstanceService = new FormInstanceService(serviceContext, getIdentityProvider());
    final FormComponentDao formComponentDao = new FormComponentDao(serviceContext, getIdentityProvider());
    final FormFieldValueDao formFieldValueDao = new FormFieldValueDao(serviceContext, getIdentityProvider());
    final FormInstance formInstance = asService(() -> formInstanceService.createFormInstance(form.getId(), con));
    // Components are read back from the store rather than passed in, so only what buildForm saved
    // is copied.
    final List<FormComponent> components = formComponentDao.findByFormId(form.getId(), con);
    for (final FormComponent component : components) {
      final FormFieldValue formFieldValue = new FormFieldValue();
      formFieldValue.setFormId(form.getId());
      formFieldValue.setFormInstanceId(formInstance.getId());
      formFieldValue.setSequence(component.getSequence());
      // save FormFieldValue
      if (component.getDefaultValueLob() != null) {
        final byte[] defaultValueLob = component.getDefaultValueLob();
        formFieldValue.setValueLob(defaultValueLob != null ? defaultValueLob : "".getBytes(StandardCharsets.UTF_8));
      } else {
        final String defaultValue = component.getDefaultValue();
        formFieldValue.setValue(defaultValue != null ? defaultValue : "");
      }

      asService(() -> formFieldValueDao.save(formFieldValue, con, false));
    }
    return formInstance;
  }

  /**
   * Without a revision the result is an empty array, never null. The revision is the key under
   * which the filled form instance is looked up.
   */
  protected FormFieldDataItem[] getDocumentFormFields(final WorkflDocument doc, final RequestContext context, final Connection con) throws ServiceException, SQLException {
    FormFieldDataItem[] items = new FormFieldDataItem[] {};
    if (doc.getRevision() != null) {
      // read the filled form field values of the document
      final FormInstanceService formInstanceService = new FormInstanceService(context, getIdentityProvider());
      final FormInstance formInstance = formInstanceService.getFormInstance(doc.getRevision(), con);
      items = formInstanceService.getFilledValues(formInstance, con);
    }
    return items;
  }

  /**
   * With a request file context, the content goes to a temp file and its absolute path is recorded
   * on the document (as modifiedBy) or on the template (as note). Without that context, the
   * content is set directly on the object. An object of neither type gets false, and in the
   * temp-file case its file is still written first.
   */
  protected static boolean writeDocumentContent(final DocumentTemplate docTmp, final byte[] data) throws ServiceException {
    // check for temp dir
    final RequestFileContext rfc = ThreadRequestHolder.getCurrent();
    if (rfc != null) {
      // write to a temp file
      try {
        final File tempFile = rfc.createTempFile();
        FileUtils.writeFile(tempFile, data);
        // store the temp file path in the document
        if (docTmp instanceof WorkflDocument) {
          ((WorkflDocument) docTmp).setModifiedBy(tempFile.getAbsolutePath());
          return true;
        }

        if (docTmp instanceof WorkflDocTmplt) {
          // store the temp file path in the template
          ((WorkflDocTmplt) docTmp).setNote(tempFile.getAbsolutePath());
          return true;
        }
      } catch (final IOException e) {
        Logger.logException(e);
        if (docTmp instanceof WorkflDocument) {
          throw new ServiceException("Could not write the workflow document with ID " + ((BusinessObject) docTmp).getId() + ": " + e.getMessage());
        }
        if (docTmp instanceof WorkflDocTmplt) {
          throw new ServiceException("Could not write the workflow template document with ID " + ((BusinessObject) docTmp).getId() + ": " + e.getMessage());
        }
        throw new ServiceException("Could not write the workflow document: " + e.getMessage());
      }
    }

    if (docTmp instanceof WorkflDocument) {
      // write to database
      ((WorkflDocument) docTmp).setOrigDocument(data);
      return true;
    }

    if (docTmp instanceof WorkflDocTmplt) {
      // write to database
      ((WorkflDocTmplt) docTmp).setDocument(data);
      return true;
    }

    return false;
  }

  /**
   * Describes one document for display as a key/value map. The basic keys are filled unless only a
   * page image is asked for. A PDF adds page data from getPdfInfo and optionally a rendered page,
   * an image adds a rendered page, and text adds its content. Errors while reading a PDF or image
   * are reported under 'error' or the encryption keys instead of being thrown.
   */
  protected Map<String, Object> getDocumentInfo(final DocumentTemplate docTmp, final WorkflowContext wfContext, final Number pageNo, final Float scalingFactor, final boolean pdfJsonDisplay,
      final boolean isSecSigner, final boolean loadOnlyImage, final RequestContext serviceContext, final Connection con) throws ServiceException {
    final Map<String, Object> resultMap = new HashMap<>();

    final String docFileName = docTmp.getName();
    // Both the document data and the signature (label) data are read in full; either may be null.
    final byte[] docBytes = readDocumentData(docTmp, false);

    final String labelFileName = docTmp.getLabel();
    final byte[] labelBytes = readDocumentData(docTmp, true);

    // check mimetype
    String mimetype = MimeTypes.getMimeType(docFileName);
    if (mimetype.equals("binary/octet-stream")) {
      mimetype = "text/plain";
    }
    Logger.logTrace("Get document information for '" + docFileName + "' and mimetype '" + mimetype + "'.");

    // if the signature data is a PDF, use it instead of the document data
    final byte[] pdfBytes;
    final String fileName;
    // When the label holds a PDF, that signed PDF is shown in place of the document, together with
    // its name.
    if (!StringUtil.isPdf(labelBytes)) {
      // the label is not a PDF, so get the document data
      pdfBytes = docBytes;
      fileName = docFileName;
    } else {
      // the label is a PDF, so use it
      pdfBytes = labelBytes;
      fileName = labelFileName;
    }

    // Cache key that getPdfInfo uses when the PDF has no file id; document id 42 with 'offer.pdf'
    // gives '42-offer.pdf'.
    final String ipxId = docTmp.getDocumentId() + "-" + fileName;

    // Skipped only when a page image alone is requested. 'numberofpages' 1 and the zero counts are
    // defaults that PDFs and multi-page images overwrite later.
    if (!loadOnlyImage || pageNo == null) {
      final long len = pdfBytes != null ? pdfBytes.length : 0;

      resultMap.put("name", fileName);
      resultMap.put("fileending", EnvPathUtils.getExtensionOrDefault(fileName, "").toUpperCase());
      resultMap.put("filesize", len);
      resultMap.put("formfields", null);
      resultMap.put("numberofpages", 1);
      resultMap.put("mimetype", mimetype);
      resultMap.put("pageno", pageNo);
      resultMap.put("numberofsigs", 0);
      resultMap.put("numberofsimplesigs", 0);
    }

    if (StringUtil.isPdf(pdfBytes)) {
      resultMap.put("type", "pdf");

      // Without JSON display or a page number, a PDF is only typed and not parsed.
      if (!pdfJsonDisplay && pageNo == null) {
        return resultMap;
      }

      try {
        final PdfDocument pdfDocument = new PdfDocument(pdfBytes);

        if (!loadOnlyImage || pageNo == null) {
          // Page data from getPdfInfo overwrites the basic defaults such as 'numberofpages' and
          // the signature counts.
          final Map<String, Object> basicMap = getPdfInfo(pdfDocument, ipxId, wfContext, isSecSigner, false, serviceContext, con);
          resultMap.putAll(basicMap);
        }

        if (pageNo != null) {
          // The requested page is clamped into range: page 7 of a 5-page PDF renders page 4, and a
          // negative number renders page 0.
          final int max = pdfDocument.getPageCount() - 1;
          int page = Math.min(pageNo.intValue(), max);
          if (page < 0) {
            page = 0;
          }
          final PdfPageObject pdfPage = pdfDocument.getPage(page);
          final float pageWidth = pdfPage.getWidth();
          final float pageHeight = pdfPage.getHeight();
          // The scale defaults to 3, and a negative value is reset to 3; zero is passed on as it
          // is.
          float scaleFactor = 3;
          if (scalingFactor != null) {
            scaleFactor = scalingFactor.floatValue();
          }
          if (scaleFactor < 0) {
            scaleFactor = 3; // scale factor must not be negative
          }

          final PdfPageRenderer renderer = new PdfPageRenderer(pdfDocument);
          final BufferedImage img = renderer.renderPage(page, scaleFactor);
          resultMap.put("page", ImageUtils.toBase64(img));
          renderer.reset();
          // Resources are released right after rendering and once more after this branch.
          pdfDocument.releaseResources(true);

          resultMap.put("width", Float.valueOf(pageWidth));
          resultMap.put("height", Float.valueOf(pageHeight));
          resultMap.put("renderedwidth", Float.valueOf(img.getWidth()));
          resultMap.put("renderedheight", Float.valueOf(img.getHeight()));
          resultMap.put("scalingfactor", Float.valueOf(scaleFactor));
          resultMap.put("mimetypepage", "image/jpeg");
        } else {
          // Without a page request, only the first page's size is reported.
          resultMap.put("width", pdfDocument.getFirstPageWidth());
          resultMap.put("height", pdfDocument.getFirstPageHeight());
        }

        pdfDocument.releaseResources(true);
      } catch (final FormUpdateException f) {
        Logger.logException(f);
        resultMap.put("pdfencrypted", Boolean.TRUE);
        resultMap.put("pdfencryptionuserpwdmissing", Boolean.valueOf(f.getErrorCode() == 1000));
        resultMap.put("pdfencryptionnotsupported", Boolean.valueOf(f.getErrorCode() == 1000));
      } catch (final Exception e) {
        Logger.logException(e);
        resultMap.put("error", e.getMessage());
      }
    } else {
      // check if this is an image
      final int format = ImageFormatDetector.detectFormat(pdfBytes);
      // With format -1 the bytes are not handled as an image; they are typed as UTF-8 text or
      // binary, and text content is returned only with a page request.
      if (format == -1) {
        // check for text
        if (StringUtil.isTextBytes(pdfBytes, "UTF-8")) {
          resultMap.put("type", "text");
          if (pageNo != null) {
            final String doc2 = new String(pdfBytes, StandardCharsets.UTF_8);
            resultMap.put("document", doc2);
          }
        } else {
          resultMap.put("type", "binary");
        }
      } else {
        resultMap.put("type", "image");
        resultMap.put("mimetypepage", mimetype);
        try {
          ImageBase imgBase = null;
          // For formats 0 and 6 the image is read up front and getProgress() is reported as the
          // page count; other formats keep 1 page.
          if (format == 0 || format == 6) {
            imgBase = ImageDecoder.readImage(pdfBytes);
            final int numOfPages = imgBase.getProgress();
            resultMap.put("numberofpages", numOfPages);
          }
          if (pageNo != null) {
            if (imgBase == null) {
              imgBase = ImageDecoder.readImage(pdfBytes);
            }
            // pageNo is not clamped here, unlike for PDFs. Formats 0 and 6 are copied to RGB
            // before they are measured.
            RenderedImage img = imgBase.getPage(pageNo.intValue());
            if (format == 0 || format == 6) {
              img = ImageUtils.copyToRgb(img);
            }
            resultMap.put("width", img.getWidth());
            resultMap.put("height", img.getHeight());
            resultMap.put("renderedwidth", Float.valueOf(img.getWidth()));
            resultMap.put("renderedheight", Float.valueOf(img.getHeight()));
            resultMap.put("scalingfactor", Float.valueOf(1));
            // Images wider than 600 are scaled to 500 wide before encoding; 1200 wide gives factor
            // 500/1200 ≈ 0.417. Width, height and 'scalingfactor' 1 still describe the unscaled
            // image.
            if (img.getWidth() > 600) {
              float scale = 500f / img.getWidth();
              img = ImageUtils.scaleImage(img, scale, true);
              resultMap.put("page", ImageUtils.toBase64(img));
            } else {
              resultMap.put("page", ImageUtils.toBase64(img));
            }
            resultMap.put("mimetypepage", "image/jpeg");
          }
        } catch (final Exception e) {
          Logger.logException(e);
          resultMap.put("error", e.getMessage());
        }
      }
    }

    return resultMap;
  }

  /**
   * Describes a document for signature verification: which bytes are checked, the result of
   * checkSignatures under 'sigcheck', and for PDFs a per-revision list of signers, simple
   * signatures, changed annotations and changed form fields. Unlike getDocumentInfo, the document
   * data wins over the label, which serves only as a detached signature or as a fallback.
   */
  protected Map<String, Object> getDocumentVerificationInfo(final DocumentTemplate docTmp, final boolean strongHash, final String applicationPayload, final boolean withTimestamp,
      final RequestContext serviceContext, final Connection con) throws ServiceException, SQLException, RestException {
    final Map<String, Object> resultMap = new HashMap<>();

    final String docFileName = docTmp.getName();
    final byte[] docBytes = readDocumentData(docTmp, false);

    final String labelFileName = docTmp.getLabel();
    final byte[] labelBytes = readDocumentData(docTmp, true);

    // check mimetype
    String mimetype = MimeTypes.getMimeType(docFileName);
    if (mimetype.equals("binary/octet-stream")) {
      mimetype = "text/plain";
    }
    Logger.logTrace("Get document information for '" + docFileName + "' and mimetype '" + mimetype + "' for verification.");

    // The label is treated as CMS when it is a DER sequence. That decides whether document and
    // label are checked as content plus detached signature.
    final boolean isCms = StringUtil.isDerSequence(labelBytes);
    // use the signature data if there is no document data
    final String fileName;
    final byte[] pdfBytes;
    // The label is used only when there is no document data.
    if (null == docBytes) {
      // there is no document data, so use the label
      pdfBytes = labelBytes;
      fileName = labelFileName;
    } else {
      // use the document data
      pdfBytes = docBytes;
      fileName = docFileName;
    }

    final String ipxId = docTmp.getDocumentId() + "-" + fileName;

    final long size = pdfBytes != null ? pdfBytes.length : 0;

    resultMap.put("name", fileName);
    resultMap.put("fileending", EnvPathUtils.getExtensionOrDefault(fileName, "").toUpperCase());
    resultMap.put("filesize", size);
    resultMap.put("formfields", null);
    resultMap.put("numberofpages", 1);
    resultMap.put("mimetype", mimetype);
    resultMap.put("numberofsigs", 0);
    resultMap.put("numberofsimplesigs", 0);
    resultMap.put("sigcheck", null);
    // Loaded before branching, since every branch passes it to checkSignatures.
    final WorkflowConf workflowConf = loadWorkflowConf(getSessionOrgId(), serviceContext, con);

    if (StringUtil.isPdf(pdfBytes)) {
      resultMap.put("type", "pdf");

      try {
        final PdfDocument pdfDocument = new PdfDocument(pdfBytes);
        // Verification asks for the full parse (stored portfolio link and signature hashes) but
        // not for keyword positions.
        final Map<String, Object> basicMap = getPdfInfo(pdfDocument, ipxId, null, false, true, serviceContext, con);
        resultMap.putAll(basicMap);

        final Map<String, Object> checkInfo;
        // A PDF is checked when it has signatures or a CMS label. With a CMS label the PDF is
        // passed as content and the label as signature; otherwise the PDF is the signature itself.
        // An unsigned PDF gets a stub result with a true version check.
        if (pdfDocument.getSignatureCount() > 0 || isCms) {
          if (isCms) {
            final DocumentContent signatureDoc = new DocumentContent(pdfBytes, fileName);
            final DocumentContent signatureOpt = new DocumentContent(labelBytes, labelFileName);
            checkInfo = checkSignatures(null, signatureDoc, signatureOpt, (byte[][]) null, strongHash, applicationPayload, withTimestamp, workflowConf, con);
          } else {
            final DocumentContent signatureDoc = new DocumentContent(pdfBytes, fileName);
            checkInfo = checkSignatures(null, null, signatureDoc, (byte[][]) null, strongHash, applicationPayload, withTimestamp, workflowConf, con);
          }
        } else {
          checkInfo = new HashMap<>();
          checkInfo.put("sigfilename", docFileName);
          // no version handling as there is no signature in the Pdf
          checkInfo.put("versioncheckresult", Boolean.TRUE);
        }
        // we want to check for a document with multiple versions
        int verCount = 0;

        // Signer entries are indexed by their 'pdfdocumentversion' so each revision below can pick
        // up its check result. Entries without that key still count toward 'numberofsigs'.
        final Map<Integer, Map<String, Object>> versionMap = new HashMap<>();
        if (checkInfo.containsKey("signerslist")) {
          final List<Map<String, Object>> signersList = (List<Map<String, Object>>) checkInfo.get("signerslist");
          if (signersList != null) {
            verCount = signersList.size();
            for (final Map<String, Object> version : signersList) {
              final Integer ver = getInteger("pdfdocumentversion", version);
              if (ver != null) {
                versionMap.put(ver, version);
              }
            }
          }
        }

        final List<Map<String, Object>> verList = new ArrayList<>();
        // One entry is built per PDF revision; the revision with index 0 is left out when it has
        // no previous revision.
        for (final PdfRevision rev : pdfDocument) {
          int verNo = rev.getIndex();
          if (verNo == 0 && !rev.hasPrev()) {
            continue;
          }
          final Map<String, Object> verInfo = new HashMap<>();
          final Map<String, Object> verChkInfo = versionMap.get(verNo);
          if (verChkInfo != null) {
            verInfo.putAll(verChkInfo);
          }

          // The tracker's marked fields are listed as simple signatures, its signed fields as
          // changed annotations, and its changed fields as changed form fields. The last two are
          // flagged 'updated' when the dictionary has Prop_ModUpdate and 'added' otherwise.
          final FieldChangeTracker locationTracker = rev.collectAnnotations();

          // Collect simple signature info
          final List<Map<String, String>> simpleSigs = new ArrayList<>();
          for (final PdfDictionary dict : locationTracker.getMarkedFields()) {
            final Map<String, String> sigInfo = new HashMap<>();
            // Missing entries become empty strings rather than null.
            sigInfo.put("signer", Objects.toString(PdfTextObject.stringOf(dict.getEntry("Prop_Signer")), ""));
            sigInfo.put("signdate", Objects.toString(PdfTextObject.stringOf(dict.getEntry("Prop_SignDate")), ""));
            sigInfo.put("content", Objects.toString(PdfTextObject.stringOf(dict.getEntry("Prop_Content")), ""));
            sigInfo.put("page", Objects.toString(PdfTextObject.stringOf(dict.getEntry("Prop_Page")), ""));
            simpleSigs.add(sigInfo);
          }
          if (!simpleSigs.isEmpty()) {
            verInfo.put("simplesigs", simpleSigs);
          }

          // Collect changed annotations with some info
          final List<Map<String, String>> annotations = new ArrayList<>();
          for (final PdfDictionary dict : locationTracker.getSignedFields()) {
            final Map<String, String> annot = new HashMap<>();
            if (dict.hasEntry("Prop_ModUpdate")) {
              annot.put("updated", Boolean.TRUE.toString());
            } else {
              annot.put("added", Boolean.TRUE.toString());
            }
            annot.put("name", Objects.toString(PdfTextObject.stringOf(dict.getEntry("Prop_Name")), ""));
            annot.put("type", Objects.toString(PdfTextObject.stringOf(dict.getEntry("Prop_Type")), ""));
            annot.put("page", Objects.toString(PdfTextObject.stringOf(dict.getEntry("Prop_Page")), ""));
            annot.put("date", Objects.toString(PdfTextObject.stringOf(dict.getEntry("Prop_Date")), ""));
            annotations.add(annot);
          }
          if (!annotations.isEmpty()) {
            verInfo.put("annotations", annotations);
          }

          // Collect changed formfields with some info
          final List<Map<String, String>> formFields = new ArrayList<>();
          for (final PdfDictionary dict : locationTracker.getChangedFields()) {
            final Map<String, String> field = new HashMap<>();
            if (dict.hasEntry("Prop_ModUpdate")) {
              field.put("updated", Boolean.TRUE.toString());
            } else {
              field.put("added", Boolean.TRUE.toString());
            }
            field.put("name", Objects.toString(PdfTextObject.stringOf(dict.getEntry("Prop_Name")), ""));
            field.put("name_tu", Objects.toString(PdfTextObject.stringOf(dict.getEntry("Prop_NameTU")), ""));
            field.put("value", Objects.toString(PdfTextObject.stringOf(dict.getEntry("Prop_Value")), ""));
            field.put("page", Objects.toString(PdfTextObject.stringOf(dict.getEntry("Prop_Page")), ""));
            field.put("date", Objects.toString(PdfTextObject.stringOf(dict.getEntry("Prop_Date")), ""));
            formFields.add(field);
          }
          if (!formFields.isEmpty()) {
            verInfo.put("formfields", formFields);
          }
          verList.add(verInfo);
        }
        // The version list is attached to the check result. The signature count is the number of
        // signer entries, not getSignatureCount().
        checkInfo.put("versionlist", verList);
        resultMap.put("sigcheck", checkInfo);
        resultMap.put("numberofsigs", verCount);
        resultMap.put("numberofsimplesigs", pdfDocument.getSignatureAnnotationCount());
      } catch (final FormUpdateException f) {
        Logger.logException(f);
        resultMap.put("pdfencrypted", Boolean.TRUE);
        resultMap.put("pdfencryptionuserpwdmissing", Boolean.valueOf(f.getErrorCode() == 1000));
        resultMap.put("pdfencryptionnotsupported", Boolean.valueOf(f.getErrorCode() == 1000));
      } catch (final Exception e) {
        Logger.logException(e);
        resultMap.put("error", e.getMessage());
      }
    } else {
      // check if this is an image
      final int format = ImageFormatDetector.detectFormat(pdfBytes);
      // Non-PDF bytes whose format is not 0 are checked with the document data as content and the
      // label as signature. Only format 0 goes through the image branch below, which counts a CMS
      // label as one signature.
      if (format != 0) {
        final Map<String, Object> checkInfo = checkSignatures(null, new DocumentContent(docBytes, docFileName), new DocumentContent(labelBytes, labelFileName), (byte[][]) null, strongHash,
            applicationPayload, withTimestamp, workflowConf, con);
        final List<Map<String, Object>> signersList = (List<Map<String, Object>>) checkInfo.get("signerslist");
        if (signersList != null) {
          resultMap.put("numberofsigs", signersList.size());
        }
        resultMap.put("sigcheck", checkInfo);
        resultMap.put("augmentedSig", checkInfo.get("augmentedSig"));
      } else {
        resultMap.put("type", "image");
        resultMap.put("mimetypepage", mimetype);
        try {
          final int addSigCount;
          final Map<String, Object> checkInfo;
          if (isCms) {
            final DocumentContent signatureDoc = new DocumentContent(pdfBytes, fileName);
            final DocumentContent signatureOpt = new DocumentContent(labelBytes, labelFileName);
            addSigCount = 1;
            checkInfo = checkSignatures(null, signatureDoc, signatureOpt, (byte[][]) null, strongHash, applicationPayload, withTimestamp, workflowConf, con);
          } else {
            addSigCount = SignedDocumentFactory.open(pdfBytes, fileName, false).getSignatureCount();
            checkInfo = checkSignatures(null, null, new DocumentContent(pdfBytes, fileName), (byte[][]) null, strongHash, applicationPayload, withTimestamp, workflowConf, con);
          }
          resultMap.put("numberofsigs", addSigCount);
          resultMap.put("sigcheck", checkInfo);
        } catch (final Exception e) {
          Logger.logException(e);
          resultMap.put("error", e.getMessage());
        }
      }
    }

    return resultMap;
  }

  /**
   * Returns cached bytes when present. Otherwise it loads the workflow document by id and caches
   * the content on signatureDoc, so later calls for the same document skip the store. A store
   * error and a missing document both give not found, and having neither bytes nor an id gives
   * 500.
   */
  protected byte[] getDocumentBytes(final SignatureDocument signatureDoc, final RequestContext context, final Connection con) throws RestException {
    if (signatureDoc.getFileBytes() != null) {
      return signatureDoc.getFileBytes();
    }

    if (signatureDoc.getDocumentId() != null) {
      final WorkflDocumentDao documentDao = new WorkflDocumentDao(context, getIdentityProvider());
      WorkflDocument doc;
      try {
        doc = documentDao.findDocument(signatureDoc.getDocumentId(), true, con);
      } catch (SecSignerException | SQLException e) {
        throw notFound("WorkflDocument", (Object) signatureDoc.getDocumentId());
      }
      if (doc == null) {
        throw notFound("WorkflDocument", (Object) signatureDoc.getDocumentId());
      }
      final byte[] fileBytes = doc.getDocumentContent();
      signatureDoc.setFileBytes(fileBytes);
      return fileBytes;
    }

    throw new RestException("Cannot get document from signature process document instance. Neither a doucment nor a document database id was found in sigProcDoc instance.", 500);
  }

  /**
   * Picks the org under which signature hashes are stored and delegates verification. An
   * 'ltaaccessorgid' parameter wins, and a value that is not a number is logged and replaced by
   * the session org, which may be null. Without the parameter the session org is used, else
   * getOrgId(), which both host settings call alike and only log differently. wflConf must be
   * non-null.
   */
  protected Map<String, Object> checkSignatures(final SignatureDocument sigProcDoc, final DocumentContent document, final DocumentContent signature, final byte[][] acquisitions,
      final boolean isStrongHash, final String applicationVerifyData, final boolean withTimestamp, final WorkflowConf wflConf, final Connection con)
      throws ServiceException, SQLException, RestException {
    final boolean isLegacyHost = RequestContext.getInstance().getSettings().isHostnameOrgDefault();
    final String orgIdString = getFirstParamValue("ltaaccessorgid");

    Long orgId;
    if (orgIdString != null) {
      try {
        orgId = Long.valueOf(orgIdString);
        Logger.logTrace("Using chosen org id '" + orgIdString + "' to save signatures hashes in LTA.");
      } catch (final Exception e) {
        Logger.logException(e);
        orgId = getSessionOrgId();
      }
    } else {
      if (getSessionOrgId() != null) {
        orgId = getSessionOrgId();
        Logger.logTrace("Using session org id '" + orgId + "' to save signatures hashes in LTA.");
      } else {
        if (isLegacyHost) {
          orgId = getOrgId();
        } else {
          Logger.logInfo("Using hostname/first org from db to save signatures hashes in LTA.");
          orgId = getOrgId();
        }
      }
    }
    return PortfolioDownloads.verifySignature(sigProcDoc, document, signature, acquisitions, isStrongHash, applicationVerifyData, withTimestamp,
        wflConf, wflConf.getOrgId(), orgId, getLanguage(), con);
  }

  /**
   * Finds or creates the stored annotation settings of the given type for the session's org;
   * startRemoteSignature caches the results per type.
   */
  protected SigAnnotation getSigAnnotation(final int typeId, final RequestContext serviceContext, final Connection con) throws ServiceException, SQLException {
    return SigAnnotationDao.findOrCreateAnnotation(typeId, null, getSessionOrgId(), serviceContext, con);
  }

  @NotNull
  protected List<WfPfAnnotOptions> getPortfolioAnnotOptions(final Long annotOptId, @NotNull final Long portfolioId,
      final RequestContext serviceContext, final Connection con) throws ServiceException, SQLException {
    // The portfolio id is required even when annotOptId narrows the result.
    Objects.requireNonNull(portfolioId, "Given portfolioID must not be null.");
    final List<WfPfAnnotOptions> wfAnnotOptions;
    try {
      wfAnnotOptions = new WfPfAnnotOptionsDao(serviceContext, getIdentityProvider()).getByPortfolio(portfolioId, con);
    } catch (final SecSignerException e) {
      throw new ServiceException("Cannot load the annotation options of portfolio " + portfolioId + ": " + e.getMessage(), e);
    }

    // A null id returns all options of the portfolio. Otherwise the list holds the first option
    // with that id, or is empty; it is never null.
    if (annotOptId == null) {
      return wfAnnotOptions;
    }

    final WfPfAnnotOptions wfAnnotOption = wfAnnotOptions.stream()
        .filter(opt -> opt.getId().equals(annotOptId))
        .findFirst()
        .orElse(null);

    final List<WfPfAnnotOptions> returnAnnotOptions = new ArrayList<>();
    if (wfAnnotOption != null) {
      returnAnnotOptions.add(wfAnnotOption);
    }
    return returnAnnotOptions;
  }

  /**
   * Reads an annotation from request parameters. Page defaults to 0, and left, top, width and
   * height default to -1, which buildAnnotationItem treats as not set. Percent positioning is
   * always off here, and a background image is always allowed.
   */
  protected static PDFAnnotationDataItem annotationFromParams(final Map<String, Object> params) throws RestException {
    final String fieldName = MapHelper.getString(params, "formfield");
    final boolean invisible = MapHelper.isTrue(params, "invisible");
    final boolean fieldPositionOnly = MapHelper.isTrue(params, "virtual");

    // convert all parameters
    boolean pct = false;

    String val = MapHelper.getString(params, "page");
    int page = 0;
    if (val != null) {
      // Numbers are trimmed, and any non-integer value is a 400 through parseIntParam.
      page = parseIntParam(val);
    }

    val = MapHelper.getString(params, "left");
    int left = -1;
    if (val != null) {
      left = parseIntParam(val);
    }

    val = MapHelper.getString(params, "top");
    int top = -1;
    if (val != null) {
      top = parseIntParam(val);
    }

    val = MapHelper.getString(params, "width");
    int width = -1;
    if (val != null) {
      width = parseIntParam(val);
    }

    val = MapHelper.getString(params, "height");
    int height = -1;
    if (val != null) {
      height = parseIntParam(val);
    }

    byte[] signatureImage = null;
    val = MapHelper.getString(params, "signatureimg");
    if (val != null) {
      // The image arrives as a data URI and must be of type 1 or 3 by isImageOfType, or SVG;
      // anything else is a 400.
      signatureImage = ImageUtils.fromDataUri(val);
      if (!ImageUtils.isImageOfType(signatureImage, 1, 3) && !StringUtil.isSvg(signatureImage, null)) {
        throw new RestException("Uploaded base64 signature image is of an unsupported type.", 400);
      }
    }

    return buildAnnotationItem(fieldName, page, left, top, pct, width, height, invisible, true, signatureImage, fieldPositionOnly);
  }

  /**
   * A named form field wins unless fieldPositionOnly is set. Then invisible places a hidden
   * annotation at position 6; otherwise left and top, both at least 0, give an explicit [page,
   * left, top] position, and if either is missing position 6 is used. Left 0, top 0 is explicit,
   * while left 10, top -1 falls back to 6.
   */
  protected static PDFAnnotationDataItem buildAnnotationItem(final String fieldName, final int page, final int left, final int top, final boolean pct,
      final int width, final int height, final boolean invisible, final boolean addBgImg, final byte[] bgImg, final boolean fieldPositionOnly) {
    // now set all parameters to a pdf annotation data item
    final PDFAnnotationDataItem item = new PDFAnnotationDataItem();

    if (!StringUtil.isNullOrEmpty(fieldName) && !fieldPositionOnly) {
      item.setPdfSigPositionInFormField(fieldName);
    } else {
      if (invisible) {
        item.setPdfDisplayAnnotation(false);
        item.setPdfSigPosition(6);
      } else {
        if (left > -1 && top > -1) {
          item.setPdfSigPositionArray(new int[] { page, left, top });
          item.setPdfSignaturePositionUsesPercent(pct);
        } else {
          Logger.logTrace(
              "Left and top values are not set. Use default signature annotation position 'first page' 'bottom' and 'right' side (6')");
          item.setPdfSigPosition(6);
        }
      }
    }

    // A width or height of -1 leaves the item's own default.
    if (width > -1) {
      item.setPdfSigWidth(width);
    }

    if (height > -1) {
      item.setPdfSigHeight(height);
    }

    // The background image is set only when it is both allowed and present.
    if (addBgImg && bgImg != null) {
      item.setPdfSigBackgroundImage(bgImg);
    }

    return item;
  }

  /**
   * Builds a fresh annotation item from several sources, each later step overwriting earlier ones.
   * The order is: stored annotation settings, the user's profile or uploaded signature image,
   * procuration and profile contact data, portfolio options, the user's text settings, and finally
   * position and flags from annot. The chosen SigAnnotation must be non-null, since its permission
   * flags are read without a check further down.
   */
  protected PDFAnnotationDataItem mergeAnnotationItem(final PDFAnnotationDataItem annot, final SigAnnotation wfBase, final SigAnnotation wfEs,
      final IdProfile idProfile, final boolean remove,
      final Map<String, Object> params, final Long portfolioId, final RequestContext serviceContext,
      final Connection con)
      throws RestException {
    final PDFAnnotationDataItem item = new PDFAnnotationDataItem();

    int contactInfoTypeId = item.getPdfSigAnnotContactInfoTypeId();

    // Initials annotations use wfEs and all others use wfBase. startRemoteSignature passes the
    // per-level annotation as wfBase and the type-6 one as wfEs.
    final SigAnnotation wfAnnot = annot != null && annot.getIsInitials() ? wfEs : wfBase;

    // useInitials selects which parameter names and text settings apply. It is also true when the
    // chosen settings are of a signature type per isSignatureType.
    final boolean useInitials = annot != null && annot.getIsInitials() || SigAnnotTypeDao.isSignatureType(wfAnnot.getSigAnnotTypeId());

    final Map<?, ?> userTotSettings = MapHelper.getValue(params, "textSettings");
    Map<String, ?> sigTotSettings = null;
    Map<String, ?> siTotSettings = null;

    // 'textSettings' keys are numeric strings. Key 24 holds the settings used when useInitials is
    // true, and any other key (the last one iterated) holds the others. A non-numeric key throws
    // NumberFormatException, and non-map values are ignored.
    if (CollectionUtils.isNotEmpty(userTotSettings)) {
      for (final Map.Entry<?, ?> sigTextTypeObj : userTotSettings.entrySet()) {
        final int sigTextType = Integer.parseInt((String) sigTextTypeObj.getKey());
        final Object totSet = sigTextTypeObj.getValue();
        if (totSet instanceof Map<?, ?>) {
          if (sigTextType == 24) {
            sigTotSettings = (Map<String, ?>) totSet;
          } else {
            siTotSettings = (Map<String, ?>) totSet;
          }
        }
      }
    }

    final Map<String, ?> currTotSettings = useInitials ? sigTotSettings : siTotSettings;

    // first take all provided overwrites
    if (wfAnnot != null) {
      item.setPdfDisplayAnnotation(wfAnnot.getInvisibleSig());
      item.setPdfSigDescription(wfAnnot.getSignatureDescr());
      item.setPdfSigLocation(wfAnnot.getLocation());
      item.setPdfSigReason(wfAnnot.getReason());

      // A missing contact info type falls back to 1; the value is also kept for setContactInfo
      // below.
      contactInfoTypeId = wfAnnot.getSigAnnotCntctInfo() != null ? wfAnnot.getSigAnnotCntctInfo().intValue() : 1;
      item.setPdfSigAnnotContactInfoTypeId(contactInfoTypeId);

      item.setPdfSigWidth(wfAnnot.getWidth());
      item.setPdfSigHeight(wfAnnot.getHeight());
      item.setPdfSigPadding(wfAnnot.getPadding());
      item.setPaddingLeft(wfAnnot.getPaddingLeft());
      item.setPaddingTop(wfAnnot.getPaddingTop());
      item.setPaddingRight(wfAnnot.getPaddingRight());
      item.setPaddingBottom(wfAnnot.getPaddingBottom());
      item.setPdfSigShowDate(wfAnnot.getShowDate());
      item.setPdfSigShowTime(wfAnnot.getShowTime());
      item.setPdfSigShowContactInfo(wfAnnot.getShowName());
      item.setPdfShowReason(wfAnnot.getShowReason());
      item.setPdfShowLocation(wfAnnot.getShowLocation());
      item.setPdfShowDescription(wfAnnot.getShowDescription());
      item.setPdfSigAnnotLabels(wfAnnot.getShowLabels());
      item.setPdfShowSignedPhrase(wfAnnot.getShowSignedPhrase());
      item.setPdfSigScaleAnnotElements(wfAnnot.getScaleAnnotElems());
      item.setAdjustWidth(wfAnnot.getAdjustWidth());
      item.setAdjustHeight(wfAnnot.getAdjustHeight());

      // Null font sizes, colors, layouts and indices leave the new item's defaults in place;
      // colors are parsed from CSS notation.
      if (wfAnnot.getFontSize() != null) {
        item.setPdfSigFontSize(wfAnnot.getFontSize());
      }

      if (wfAnnot.getInitialFontSize() != null) {
        item.setPdfSigInitialFontSize(wfAnnot.getInitialFontSize());
      }

      // getDefaultForType() supplies the handwriting font face used for initials.
      item.setPdfSigInitialHandwritingFontFace(wfAnnot.getDefaultForType());

      if (wfAnnot.getFontColor() != null) {
        item.setPdfSigFontColor(CssColors.parseColorComponents(wfAnnot.getFontColor()));
      }

      if (wfAnnot.getBackgroundColor() != null) {
        item.setPdfSigBackgroundColor(CssColors.parseColorComponents(wfAnnot.getBackgroundColor()));
      }

      item.setPdfTransparentBackground(wfAnnot.getTransparentBg());

      if (wfAnnot.getBgImgLayout() != null) {
        item.setPdfSigBackgroundImageLayout(wfAnnot.getBgImgLayout());
      }

      item.setPdfSigBackgroundImage(wfAnnot.getBackgroundImg());

      if (wfAnnot.getFrameColor() != null) {
        item.setFrameColor(CssColors.parseColorComponents(wfAnnot.getFrameColor()));
      }

      if (wfAnnot.getFrameThickness() != null) {
        item.setFrameThickness(wfAnnot.getFrameThickness());
      }

      final byte[] signerIcon = wfAnnot.getSignerIconImg();

      item.setPdfShowSignerIcon(wfAnnot.getShowSignerIcon());
      item.setPdfSignatureSignerIcon(signerIcon);
      item.setPdfShowSignerIconAsHighAsAnnotation(wfAnnot.getUseBigSignerIcon());

      if (wfAnnot.getSignerIconLayout() != null) {
        item.setPdfShowSignerIconLayout(wfAnnot.getSignerIconLayout());
      }
      if (wfAnnot.getSignerIconIdx() != null) {
        item.setPdfShowSignerIconIndex(wfAnnot.getSignerIconIdx());
      }

      item.setPdfSigUserSignatureImageAsHighAsAnnotation(wfAnnot.getUseBigUserSigImg());

      if (wfAnnot.getUserSigImgLayout() != null) {
        item.setPdfSigUserSignatureImageLayout(wfAnnot.getUserSigImgLayout());
      }

      if (wfAnnot.getUserSigImgIdx() != null) {
        item.setPdfSigUserSignatureImageIndex(wfAnnot.getUserSigImgIdx());
      }

      item.setPdfSigUserSignatureImageAsBackgroundImage(wfAnnot.getUserSigImgAsBackgr());
      item.setPdfSigBackgroundImageTextOverlay(wfAnnot.getShowTextOverlay());
    }

    // Loads the newest stored signature image of the profile's user, for non-external sessions
    // only. A store error is logged and treated as no image.
    byte[] usrSigImg = null;

    if (!ServerSession.isExternalSession(session) && idProfile != null && idProfile.getUserIdId() != null) {
      final SigImgService sigImgService = new SigImgService(serviceContext, getIdentityProvider());
      try {
        final SigImg sigImg = sigImgService.getNewestByUser(idProfile.getUserIdId(), con);
        if (sigImg != null) {
          usrSigImg = sigImg.getSigImg();
        }
      } catch (SecSignerException | SQLException e) {
        Logger.logError("Cannot get signature images of user wth ID '" + idProfile.getUserIdId() + "': " + e.getMessage());
        Logger.logException(e);
      }
    }

    final boolean allowUserSigsEs = wfAnnot.getAllowUserSigImg();
    final boolean allowSigDraw = wfAnnot.getAllowSigDraw();
    final boolean allowSigUpload = wfAnnot.getAllowSigUpload();
    final boolean allowProfileSig = wfAnnot.getLoadSigFromProfile();

    boolean picSet = false;
    boolean annotSet = false;
    // If the parameters contain the user name key ('initialsusername' or 'username'), a text
    // signature is wanted and the image rules below are skipped.
    final boolean isInitialsText = MapHelper.hasKey(params, (Object) (useInitials ? "initialsusername" : "username"));
    if (!isInitialsText) {
      // check signature image
      final String signatureImg = MapHelper.getString(params, useInitials ? "initialsimg" : "signatureimg");
      final boolean nosignatureimg = MapHelper.isTrue(params, useInitials ? "noinitialsimg" : "nosignatureimg");

      // When user signature images are enforced, an image is required: the upload, or the profile
      // image if allowed; without either the request is a 400. Otherwise 'nosignatureimg' removes
      // the picture, and an upload or the profile image is used only if drawing, upload or profile
      // use is allowed. Uploads must be of type 1 or 3, or SVG.
      if (allowUserSigsEs) {
        if (signatureImg == null) {
          // fall back to the signature image of the user profile
          if (allowProfileSig && usrSigImg != null) {
            item.setPdfSigUserSignatureImage(usrSigImg);
            picSet = true;
          }
          if (!picSet) {
            // a signature image is required
            throw new RestException("Settings forbid having no signature image", 400);
          }
        } else {
          // user has uploaded a signature image
          final byte[] usrSigImgNew = ImageUtils.fromDataUri(signatureImg);
          if (!ImageUtils.isImageOfType(usrSigImgNew, 1, 3) && !StringUtil.isSvg(usrSigImgNew, null)) {
            throw new RestException("Uploaded base64 user signature image is of an unsupported type.", 400);
          }
          item.setPdfSigUserSignatureImage(usrSigImgNew);
          picSet = true;
        }
      } else {
        if (nosignatureimg) {
          // user wants the digital signature but no picture
          item.setPdfSigUserSignatureImage(null);
          picSet = true;
        } else {
          // the user may still upload or draw his own image or use the signature image of his user profile
          if (allowSigDraw || allowSigUpload || allowProfileSig) {
            if (signatureImg != null) {
              final byte[] usrSigImgNew = ImageUtils.fromDataUri(signatureImg);
              if (!ImageUtils.isImageOfType(usrSigImgNew, 1, 3) && !StringUtil.isSvg(usrSigImgNew, null)) {
                throw new RestException("Uploaded base64 user signature image is of an unsupported type.", 400);
              }
              item.setPdfSigUserSignatureImage(usrSigImgNew);
              picSet = true;
            } else {
              if (allowProfileSig && usrSigImg != null) {
                item.setPdfSigUserSignatureImage(usrSigImg);
                picSet = true;
              }
            }
          }
        }
      }
    } else {
      // A non-empty name becomes the initial text and excludes any image. An empty one leaves both
      // unset, so the fallbacks below may still add a picture.
      final String initialsusername = MapHelper.getString(params, useInitials ? "initialsusername" : "username");
      if (!StringUtil.isNullOrEmpty(initialsusername)) {
        item.setPdfSigUserInitial(initialsusername);
        annotSet = true;
        // with initials, we dont allow any signature images
        item.setPdfSigUserSignatureImage(null);
        picSet = true;
      }
    }

    // A positive procuration id is looked up in the session org, and its short name is added to
    // the signer name. Lookup errors are logged and ignored, and a non-numeric id throws
    // NumberFormatException.
    final String procurationIdString = MapHelper.getString(params, "procurationid");
    if (StringUtil.isNotEmpty(procurationIdString)) {
      final int procurationIdInt = Integer.parseInt(procurationIdString);
      if (procurationIdInt > 0) {
        final ProcurePatternDao procurationDao = new ProcurePatternDao(serviceContext, getIdentityProvider());
        WflProcurePttrn wflProcurePttrn = null;
        try {
          wflProcurePttrn = procurationDao.findByIdAndOrg(Long.valueOf(procurationIdInt), getSessionOrgId(), con);
        } catch (SQLException | SecSignerException e) {
          Logger.logException(e);
        }
        if (wflProcurePttrn != null) {
          item.setProcurationSignerNameAddition(wflProcurePttrn.getShortName());
        }
      }
    }

    // Contact data and language come from the ID profile. The profile image is tried once more if
    // no picture was chosen and profile images are allowed.
    if (idProfile != null) {
      PdfAnnotationDataMapper.setContactInfo(item, contactInfoTypeId, null, idProfile.getCommonName(), idProfile.getTitle(),
          idProfile.getFirstName(), idProfile.getLastName(), idProfile.getPosition(), idProfile.getDepartment(), idProfile.getCompanyName());
      item.setLanguageCode(idProfile.getLanguage());

      // we also check the ID profile for a signature image
      if (allowProfileSig && !picSet && usrSigImg != null) {
        item.setPdfSigUserSignatureImage(usrSigImg);
        picSet = true;
      }
    }

    // Portfolio-specific options override only the values they hold, and a single show-date option
    // sets both date and time. Errors while reading them are logged, and the stored settings stay.
    if (SoapUtils.isExactlyTrue(wfAnnot.getAllowWfOptions()) && portfolioId != null) {
      try {
        final List<WfPfAnnotOptions> wfAnnotOptions = getPortfolioAnnotOptions(wfAnnot.getId(), portfolioId, serviceContext, con);
        if (!wfAnnotOptions.isEmpty()) {
          final WfPfAnnotOptions wfAnnotOpt = wfAnnotOptions.get(0);

          if (wfAnnotOpt.getShowName() != null) {
            item.setPdfSigShowContactInfo(wfAnnotOpt.getShowName());
          }
          if (wfAnnotOpt.getShowDate() != null) {
            item.setPdfSigShowDate(wfAnnotOpt.getShowDate());
            item.setPdfSigShowTime(wfAnnotOpt.getShowDate());
          }
          if (wfAnnotOpt.getShowReason() != null) {
            item.setPdfShowReason(wfAnnotOpt.getShowReason());
          }
          if (wfAnnotOpt.getReason() != null) {
            item.setPdfSigReason(wfAnnotOpt.getReason());
          }
        }
      } catch (SQLException | ServiceException e) {
        Logger.logWarning("Could not get workflow specific annotation options for portfolio ID " + portfolioId + ": " + e.getMessage());
      }
    }

    // When users may change the text info, their settings for the matching kind override show
    // flags, reason, location and description key by key; absent keys keep the earlier values.
    if (SoapUtils.isExactlyTrue(wfAnnot.getUserChangeTextInfo())
        && CollectionUtils.isNotEmpty(currTotSettings)) {
      if (currTotSettings.containsKey("showname")) {
        item.setPdfSigShowContactInfo(MapHelper.getBoolean(currTotSettings, "showname"));
      }
      if (currTotSettings.containsKey("showsignedphrase")) {
        item.setPdfShowSignedPhrase(MapHelper.getBoolean(currTotSettings, "showsignedphrase"));
      }
      if (currTotSettings.containsKey("showdate")) {
        item.setPdfSigShowDate(MapHelper.getBoolean(currTotSettings, "showdate"));
      }
      if (currTotSettings.containsKey("showtime")) {
        item.setPdfSigShowTime(MapHelper.getBoolean(currTotSettings, "showtime"));
      }
      if (currTotSettings.containsKey("showreason")) {
        item.setPdfShowReason(MapHelper.getBoolean(currTotSettings, "showreason"));
      }
      if (currTotSettings.containsKey("reason")) {
        item.setPdfSigReason((String) currTotSettings.get("reason"));
      }
      if (currTotSettings.containsKey("showlocation")) {
        item.setPdfShowLocation(MapHelper.getBoolean(currTotSettings, "showlocation"));
      }
      if (currTotSettings.containsKey("location")) {
        item.setPdfSigLocation((String) currTotSettings.get("location"));
      }
      if (currTotSettings.containsKey("showdescription")) {
        item.setPdfShowDescription(MapHelper.getBoolean(currTotSettings, "showdescription"));
      }
      if (currTotSettings.containsKey("description")) {
        item.setPdfSignatureDescription((String) currTotSettings.get("description"));
      }
      if (currTotSettings.containsKey("showsignericon")) {
        item.setPdfShowSignerIcon(MapHelper.getBoolean(currTotSettings, "showsignericon"));
      }
    }

    // The incoming annotation supplies position, display and type flags. Its width and height win
    // only when dimension changes are allowed, and its image and initial text only when none came
    // from the parameters.
    if (annot != null) {
      // there was an annotation object, so copy some parameters
      item.setPdfSigPositionInFormField(annot.getPdfSigPositionInFormField());
      item.setPdfSigPositionInOutlineName(annot.getPdfSigPositionInOutlineName());
      item.setPdfDisplayAnnotation(annot.getPdfDisplayAnnotation());
      item.setPdfEmptyAnnotationContent(annot.getPdfEmptyAnnotationContent());
      item.setIsEndorsement(annot.getIsEndorsement());
      item.setIsInitials(annot.getIsInitials());
      item.setIsVirtualFormField(annot.getIsVirtualFormField());
      item.setIsAnnotationOnly(annot.getIsAnnotationOnly());
      item.setPdfSigPosition(annot.getPdfSigPosition());
      item.setPdfSigPositionArray(annot.getPdfSigPositionArray());
      if (wfAnnot.getUserChangeDim()) {
        // user provided dimensions win if allowed
        item.setPdfSigWidth(annot.getPdfSigWidth());
        item.setPdfSigHeight(annot.getPdfSigHeight());
      }
      if (annot.getPdfSigBackgroundImage() != null) {
        item.setPdfSigBackgroundImage(annot.getPdfSigBackgroundImage());
      }
      if (annot.getPdfSigUserSignatureImage() != null && !picSet) {
        item.setPdfSigUserSignatureImage(annot.getPdfSigUserSignatureImage());
      }
      // take the provided initials text only if none was set from the parameters
      if (!StringUtil.isNullOrEmpty(annot.getPdfSigUserInitial()) && !annotSet) {
        item.setPdfSigUserInitial(annot.getPdfSigUserInitial());
      }

      if (item.getLanguageCode() == null) {
        // we might not have it from ID profile
        item.setLanguageCode(annot.getLanguageCode());
      }
      item.setSigPosAlignment(annot.getSigPosAlignment());
    }

    // remove, passed as sealCreate by startRemoteSignature, drops the signer icon.
    if (remove) {
      // clear some elements in the final annotation
      item.setPdfSignatureSignerIcon(null);
      item.setPdfShowSignerIcon(false);
    }

    // The language comes from the ID profile, else from the incoming annotation, else from the
    // request.
    if (item.getLanguageCode() == null) {
      item.setLanguageCode(getLanguage());
    }

    // JPG conversion and PNG transparency follow the org's workflow settings; if those cannot be
    // loaded, the item keeps its defaults.
    try {
      final WorkflowConf workflowConf = loadWorkflowConf(getSessionOrgId(), serviceContext, con);
      item.setJpgConversion(workflowConf.getBooleanSetting("signature_pdf_jpg_conversion"));
      item.setPngTransparency(workflowConf.getBooleanSetting("signature_pdf_png_transparency"));
    } catch (SecSignerException | SQLException e) {
      Logger.logTrace("Cannot get workflow settings for JPG and PNG image handling in PDF signature annotations: " + e.getMessage());
      Logger.logException(e);
    }

    return item;
  }

  /**
   * Picks a provider among those listed for the session org. Without an id, a positive
   * signatureType selects the first provider that supports it, else the first listed is taken.
   * With an id, that provider is taken and must support a positive type. Every failure is a 400,
   * so null is never returned.
   */
  private final RemoteSigProv selectRemoteSigProv(final Long remSigProvId, final int signatureType, final RequestContext serviceContext, final Connection con)
      throws RestException, SQLException, ServiceException {
    final List<RemoteSigProv> remSigProvList;
    try {
      remSigProvList = new RemoteSigProvManager(serviceContext, getIdentityProvider()).listByOrg(true, getSessionOrgId(), con);
    } catch (final SecSignerException e) {
      throw new ServiceException("Cannot load the remote signature providers: " + e.getMessage(), e);
    }
    if (CollectionUtils.isEmpty(remSigProvList)) {
      throw new RestException("Cannot start remote signature process because no remote signature provider is configured.", 400);
    }
    if (remSigProvId == null) {
      if (signatureType > 0) {
        for (final RemoteSigProv remoteSigProv : remSigProvList) {
          if (RemoteSigProvManager.hasSignatureType(remoteSigProv, signatureType)) {
            return remoteSigProv;
          }
        }
        throw new RestException("Cannot start remote signature process because no remote signature provider is configured for the requested signature type '" + signatureType + "'", 400);
      } else {
        return remSigProvList.get(0);
      }
    } else {
      for (final RemoteSigProv remoteSigProv : remSigProvList) {
        if (remoteSigProv.getId().equals(remSigProvId)) {
          if (signatureType > 0 && !RemoteSigProvManager.hasSignatureType(remoteSigProv, signatureType)) {
            throw new RestException(
                "Cannot start remote signature process because the remote signature provider with ID '" + remSigProvId + "' does not support the requested signature type '" + signatureType + "'", 400);
          }
          return remoteSigProv;
        }
      }
    }
    throw new RestException("Cannot start remote signature process because no remote signature provider is configured.", 400);
  }

  /**
   * Writes one history record per signature document, or a single record when docs is empty.
   * startRemoteSignature passes action type 1 and checkSignatureProcess passes 2.
   */
  protected void logRemoteSignatureUse(final String remoteProcId, final int actionTypeId, final int providerTypeId, final List<SignatureDocument> docs,
      final WorkflPortfolio wfPortfolio, final WorkflowStep currentWfStep, final Integer nextWfStep, final RequestContext serviceContext, final Connection con)
      throws RestException, SecSignerException, SQLException {
    final Long userId = getSessionUserIdId();
    // Nothing is logged for a non-external session without user identity and user id, or without a
    // remote process id; both cases return quietly after a warning.
    if (session.getUserIdentity() == null && userId == null && !ServerSession.isExternalSession(session)) {
      Logger.logWarning("Cannot log remote signature use as there is no user id in the session.");
      return;
    }
    if (remoteProcId == null) {
      Logger.logWarning("Cannot log remote signature use as there is no remote signature process id.");
      return;
    }
    final Date currentDate = new Date();
    final InetAddress clientInetAddress = getClientAddress();
    final String clientAddress = clientInetAddress == null ? null : clientInetAddress.getHostAddress();
    final String userAgent = getRequest().getUserAgent();

    String userName = null;
    if (session instanceof ExternalSession) {
      userName = ((ExternalSession) session).getEmailAddress();
    }

    // The portfolio's org is used when the session has none.
    Long orgId = getSessionOrgId();
    if (orgId == null && wfPortfolio != null) {
      orgId = wfPortfolio.getOrgId();
    }

    final RemoteSigHstryManager remoteSigHstryManager = new RemoteSigHstryManager(serviceContext, getIdentityProvider());
    final List<RemoteSigHstry> histItemList = new ArrayList<>();
    // The template loaded for the user carries the shared fields. The external user's email is set
    // as user name only when the template has no browser user agent. The client address and user
    // agent go into its lastName and emailAddress fields.
    final RemoteSigHstry remSigHstryTemplate = remoteSigHstryManager.loadWithOwner(userId, con);
    if (remSigHstryTemplate.getBrowserUserAgent() == null) {
      remSigHstryTemplate.setUserName(userName);
    }
    remSigHstryTemplate.setOrgId(orgId);
    remSigHstryTemplate.setRemoteSignProcId(remoteProcId);
    remSigHstryTemplate.setRemSigProvTypeId(Long.valueOf(providerTypeId));
    remSigHstryTemplate.setRemSigActionTypeId(Long.valueOf(actionTypeId));
    remSigHstryTemplate.setStartDate(currentDate);
    remSigHstryTemplate.setLastName(clientAddress);
    remSigHstryTemplate.setEmailAddress(userAgent);
    remSigHstryTemplate.setSequenceNumber(nextWfStep);

    if (wfPortfolio != null) {
      remSigHstryTemplate.setPortfolioId(wfPortfolio.getId());
    }
    if (currentWfStep != null) {
      remSigHstryTemplate.setWorkflowStepId(currentWfStep.getId());
    }
    // Each document gets a clone of the template with its own org id and its file name in
    // firstName; a failed clone ends the call with 500.
    if (CollectionUtils.isEmpty(docs)) {
      histItemList.add(remSigHstryTemplate);
    } else {
      for (final SignatureDocument signatureDocument : docs) {
        final RemoteSigHstry remSigHstry;
        try {
          remSigHstry = (RemoteSigHstry) remSigHstryTemplate.clone();
        } catch (final CloneNotSupportedException e) {
          throw new RestException(e.getMessage(), 500, e);
        }
        remSigHstry.setOrgId(signatureDocument.getOrgId());
        remSigHstry.setFirstName(signatureDocument.getFileName());
        histItemList.add(remSigHstry);
      }
    }
    try {
      // The records go to filterVisibleFields with the resolved org, and a BoException there
      // becomes a 500.
      remoteSigHstryManager.filterVisibleFields(histItemList, orgId, con);
    } catch (final BoException e) {
      Logger.logException(e);
      throw new RestException("Cannot store remote signature history entry in database: " + e.getMessage(), 500, e);
    }
  }

  /** Reads the document data (or the signature data) of the template; an error of the store is passed on as ServiceException. */
  private static byte[] readDocumentData(final DocumentTemplate docTmp, final boolean signatureData) throws ServiceException {
    try {
      // Integer.MAX_VALUE as prefix length reads the data without cutting it short.
      return signatureData ? WorkflDocumentDao.readSignatureDataPrefix(docTmp, Integer.MAX_VALUE)
          : WorkflDocumentDao.readDocumentDataPrefix(docTmp, Integer.MAX_VALUE);
    } catch (ServiceException e) {
      throw e;
    } catch (SecSignerException e) {
      throw new ServiceException(e.getMessage(), e);
    }
  }

  /** A store call whose errors are passed on as by {@link #asService(ServiceCall)}. */
  private interface ServiceCall<R> {
    R call() throws SecSignerException, BoException, SQLException;
  }

  /** A store call without a result whose errors are passed on as by {@link #asService(ServiceCall)}. */
  private interface ServiceAction {
    void run() throws SecSignerException, BoException, SQLException;
  }

  /**
   * Runs a store call; a database or service error is passed on as it is, any other error of the store as
   * ServiceException.
   */
  private static <R> R asService(final ServiceCall<R> call) throws DatabaseException, ServiceException, SQLException {
    try {
      return call.call();
    } catch (DatabaseException | ServiceException e) {
      throw e;
    } catch (SecSignerException | BoException e) {
      throw new ServiceException(e.getMessage(), e);
    }
  }

  private static void asService(final ServiceAction action) throws DatabaseException, ServiceException, SQLException {
    // Adapts a result-less action to the call form, so both forms share the same error mapping.
    asService(() -> {
      action.run();
      return null;
    });
  }

  /**
   * Creates the result map of a new remote signature process with the ID, name and type of the remote signature provider.
   *
   * @param remoteSigProv the selected remote signature provider
   * @param serviceContext service context
   * @return the result map that the process states are added to
   */
  private static Map<String, Object> createProviderParams(final RemoteSigProv remoteSigProv, final RequestContext serviceContext) {
    // These three provider keys are present in every start result, whichever branch fills the
    // rest.
    final Map<String, Object> params = new HashMap<>();
    params.put("remotesigprovid", remoteSigProv.getId());
    params.put("remotesigprovname", remoteSigProv.getName());
    params.put("remotesigprovtypeid", remoteSigProv.getRemSigProvTypeId());
    return params;
  }

  /**
   * Starts a remote signing process for the given documents and returns the map for the client. It
   * binds a new process state to the session and registers it, then selects and checks the
   * provider and account. Next it prepares every document (annotations for PDFs, a signature
   * element for XML) and computes the hashes. Finally it calls the provider, whose branch decides
   * whether the result is final ('SIGNED') or needs polling through checkSignatureProcess.
   */
  protected Map<String, Object> startRemoteSignature(final RequestContext serviceContext, final Connection con, final Long remoteSignProvId,
      final RemSigProvAccnt signerRemoteSigProvAccount, final boolean sealCreate, final Map<String, Object> userInfo, final List<SignatureDocument> signatureDocuments,
      final IdProfile idProfile) throws ConnectionException, ParseException, IOException, SecSignerException, SecResultException, SignMeException, SQLException {

    final long ts = System.currentTimeMillis();
    Logger.logInfo("Create remote signature process for signer: " + signerRemoteSigProvAccount + " with " + CollectionUtils.size(signatureDocuments) + " documents and total size of "
        + String.format(Locale.ROOT, "%.3f", SignatureDocument.totalSize(signatureDocuments) / 1024f / 1024f) + "MB.");

    // An empty or null list is refused before any state is bound or registered.
    if (CollectionUtils.isEmpty(signatureDocuments)) {
      throw new RestException("Could not create a new signature process as no documents are provided.", 500);
    }

    // The new state replaces the session's account binding and is registered for the org. The
    // returned id names the process in the callback URL and in the result.
    final SignatureProcessState signatureProcess = createProcessState();
    signatureProcess.setDocuments(signatureDocuments);
    final String signatureProcessId = getMobileAuthService().registerProcess(signatureProcess, getSessionOrgId());

    // The value from getFirstDocumentPageCount serves as the signature level: it selects the
    // provider by signature type and decides qualified and seal handling.
    final Integer signatureLevel = signatureProcess.getFirstDocumentPageCount(con);
    final RemoteSigProv remoteSigProv = selectRemoteSigProv(remoteSignProvId, signatureLevel.intValue(), serviceContext, con);
    if (remoteSigProv == null) {
      throw new RestException("User is not allowed to use the remote signature provider with ID '" + remoteSignProvId + "'.", 405);
    }

    final WorkflowConf workflowConf = loadWorkflowConf(getSessionOrgId(), serviceContext, con);
    final int timeAdjusting = workflowConf.getRemoteSignatureTimeAdjust();
    final int remSigProvTypeId = remoteSigProv.getRemSigProvTypeId().intValue();
    final boolean isQualified = WorkflActionTypeDao.isQualifiedRemoteSignature(signatureLevel.intValue());

    final boolean isSignMeSigner = RemSigProvTypeBo.isSignMeType(remSigProvTypeId);
    final boolean isSwisscomSigner = RemSigProvTypeBo.isSwisscomType(remSigProvTypeId);
    final boolean isDocusign = RemSigProvTypeBo.isDocusignType(remSigProvTypeId);
    final boolean isSeal = WorkflActionTypeDao.isSealType(signatureLevel.intValue());
    // Only these three provider kinds are handled; any other type is a 501.
    if (!isSignMeSigner && !isSwisscomSigner && !isDocusign) {
      throw new RestException("Cannot start remote signature process because an unknown remote signature provider with type '"
          + RemSigProvTypeBo.getTypeName(remoteSigProv.getRemSigProvTypeId()) + "' is configured.", 501);
    }

    // Seals and the isSwisscomSigner kind need no account. Otherwise an account is required (412),
    // and if it is already stored, its last-use date is updated.
    if (isSeal) {
      Logger.logTrace("Will not check remote signature provider account as the workflow action is a digital seal and no account is required for that.");
    } else if (isSwisscomSigner) {
      Logger.logTrace("Will not check remote signature provider account as Swisscom Multiple Authentication Broker will automatically register and identify the user.");
    } else if (signerRemoteSigProvAccount == null) {
      throw new RestException("Neither found a remote signature provider account for user nor a username was given. User should register at the remote signature provider '"
          + remoteSigProv.getName() + "' first.", 412);
    } else if (signerRemoteSigProvAccount.getId() != null) {
      final RemSigProvAccntBo remSigProvAccntBo = new RemSigProvAccntBo(serviceContext, getIdentityProvider());
      remSigProvAccntBo.updateLastUseDate(signerRemoteSigProvAccount.getId(), con);
    }

    // The provider id is kept in the state's page number, and checkSignatureProcess reads it back
    // with getPageNumber to find the provider.
    signatureProcess.setPageNumber(remoteSigProv.getId());

    Date signingTime;
    // A positive adjustment moves the signing time forward: 30 gives now plus 30,000 ms. The
    // product is computed as int, so values above 2,147,483 seconds overflow.
    if (timeAdjusting > 0) {
      signingTime = new Date(System.currentTimeMillis() + timeAdjusting * 1000);
    } else {
      signingTime = new Date();
    }

    // Provider preconditions for personal signatures: the isSignMeSigner kind needs a user name or
    // identity id and at most 64 documents. The isDocusign kind needs a user name and a non-empty
    // getLastInformDate(), which is later passed as the second credential to signBuffer.
    if (!isSeal) {
      if (isSwisscomSigner) {
        Logger.logTrace("Will not check remote signature provider account and profile data as Swisscom Multiple Authentication Broker will automatically register and identify the user.");
      } else if (isSignMeSigner) {
        if (signerRemoteSigProvAccount == null || (StringUtil.isNullOrEmpty(signerRemoteSigProvAccount.getRemSigProvUserName()) && StringUtil.isNullOrEmpty(signerRemoteSigProvAccount.getSignmeIdentityId()))) {
          throw new RestException("Cannot start the remote signature process using '" + RemSigProvTypeBo.getTypeName(remoteSigProv.getRemSigProvTypeId())
              + "' since your sign-me username is missing. ", 412);
        }
        if (signatureDocuments.size() > 64) {
          throw new RestException("Cannot sign more than 64 documents in one sign request to signme.", 400);
        }
      } else if (isDocusign) {
        if (signerRemoteSigProvAccount == null || StringUtil.isNullOrEmpty(signerRemoteSigProvAccount.getRemSigProvUserName())) {
          throw new RestException("Cannot start the remote signature process using '" + RemSigProvTypeBo.getTypeName(remoteSigProv.getRemSigProvTypeId())
              + "' since your Docusign DSA username is missing. ", 412);
        }
        if (StringUtil.isNullOrEmpty(signerRemoteSigProvAccount.getLastInformDate())) {
          throw new RestException("Cannot start the remote signature process using '" + RemSigProvTypeBo.getTypeName(remoteSigProv.getRemSigProvTypeId())
              + "' since your Docusign DSA password is missing. ", 412);
        }
      }
    }

    // The type-6 settings serve as wfEs in mergeAnnotationItem, that is, for initials annotations.
    final SigAnnotation basicAnnot = getSigAnnotation(6, serviceContext, con);
    final Map<Integer, SigAnnotation> annotMap = new HashMap<>();

    // Add annotation to documents
    progress = 0;
    // progress, progressMax, nameOverride and canceled are inherited handler fields. progress
    // counts the documents whose preparation has begun, and canceled is checked after each
    // increment, so a cancel stops before the current document is prepared.
    progressMax = signatureDocuments.size();
    for (final SignatureDocument signatureDocument : signatureDocuments) {
      // The bytes are loaded and cached on the document here, so calculateDocumentHash finds them
      // later.
      final byte[] docBytes = getDocumentBytes(signatureDocument, serviceContext, con);
      signatureDocument.setSigningTime(signingTime);

      Logger.logTrace("Prepare document '" + signatureDocument.getFileName() + "' for document hash calculation.");
      nameOverride = signatureDocument.getFileName();
      progress++;

      if (canceled) {
        throw new RestException("The remote signature creation of " + progressMax + " document was canceled.", 422);
      }

      final SignatureFormat signatureFormat;
      if (StringUtil.isPdf(docBytes)) {
        final int lvl = WorkflActionTypeDao.getSignatureLevel(signatureDocument.getPageNumber());
        // Annotation settings are looked up per signature level, offset by 1000 for external
        // sessions (level 2 gives 1002), and cached in annotMap for the remaining documents.
        final int annotId = session instanceof ExternalSession ? 1000 + lvl : lvl;
        SigAnnotation signatureAnnotation = annotMap.get(annotId);
        if (signatureAnnotation == null) {
          signatureAnnotation = getSigAnnotation(annotId, serviceContext, con);
          annotMap.put(annotId, signatureAnnotation);
        }
        Logger.logTrace("Preparing PDF document '" + signatureDocument.getFileName() + "' to be signed remotely.");
        signatureFormat = SignatureFormat.PADES;
        try {
          final PdfDocument pdfDoc = new PdfDocument(docBytes);
          // An encrypted PDF keeps its parsed instance, so hashing and later insertion work on the
          // same object instead of reparsing.
          if (pdfDoc.hasEncryptDict()) {
            // keep the parsed document for the later hash calculation
            signatureDocument.setSignature(pdfDoc);
          }

          // Merged items are appended after the original ones, so a document with two annotations
          // ends up with four items. Without annotations the item list stays null.
          PDFAnnotationDataItem[] annots = signatureDocument.getAnnotations();
          List<PDFAnnotationDataItem> items = null;
          if (annots != null) {
            items = new ArrayList<>(ArrayUtils.toList(annots));
            final WorkflPortfolio wfPortfolio = signatureDocument.getEntry().getPortfolio();
            final WorkflPfStep wfPstep = signatureDocument.getEntry().getStep();
            for (final PDFAnnotationDataItem annot : annots) {
              final PDFAnnotationDataItem annotWithBgAndSigPositions = mergeAnnotationItem(annot, signatureAnnotation, basicAnnot, idProfile, sealCreate, userInfo, null, serviceContext, con);
              // Each merged item gets the portfolio and step info keys, with the session user as
              // signer and the common signing time.
              setSignatureInfo(wfPortfolio, wfPstep, getSessionUserIdId(), signingTime, annotWithBgAndSigPositions, false, serviceContext, con);
              items.add(annotWithBgAndSigPositions);
            }
          }
          signatureDocument.setAnnotations(CollectionUtils.toArray(items));
          // The revision field holds the estimated signature byte length, which is passed to
          // signDocument both here and in verifySignedDocument.
          signatureDocument.setRevision(Integer.valueOf(workflowConf.getSignaturePdfEstSigByteLen()));
        } catch (final Exception e) {
          throw internalError("Cannot parse pdf document '" + signatureDocument.getFileName() + "' for remote signing", e);
        }
      } else if (StringUtil.isXml(docBytes, null)) {
        Logger.logTrace("Preparing XML document '" + signatureDocument.getFileName() + "' to be signed remotely.");
        signatureFormat = SignatureFormat.XADES;
        try {
          final XmlElement xmlNode = XmlParser.parseUtf8(docBytes);
          // The XML signer is built with SHA-256 and the common signing time, and kept on the
          // document so calculateDocumentHash reuses it.
          final XadesSignature signer = createXadesSignature(xmlNode, null, null, new Sha256Digest(), signingTime);
          signatureDocument.setRequest(signer); // For easier access later
        } catch (final Exception e) {
          throw internalError("Cannot parse xml document '" + signatureDocument.getFileName() + "' for remote signing", e);
        }
      } else {
        // Anything that is neither PDF nor XML gets a detached signature over the raw bytes.
        signatureFormat = SignatureFormat.CADES_DETACHED;
      }
      // For the isSignMeSigner kind, the hash algorithm comes from a signature profile chosen by
      // content, format, level, seal flag and whether the account identity is a valid hash64 id.
      if (isSignMeSigner) {
        signatureDocument.setHashAlgorithm(
            SignatureProfiles.selectTemplate(docBytes, signatureFormat, isQualified, isSeal,
                SignMeRemoteSigner.isValidHash64(RemSigProvAccntBo.getAccountIdentity(signerRemoteSigProvAccount))));
      }
    }
    // A single document is hashed inline. Several are hashed in parallel, and the results are
    // applied one at a time on this thread only after collect. An IllegalArgumentException from
    // hashing propagates and stops the start.
    if (CollectionUtils.size(signatureDocuments) == 1) {
      final Triple<SignatureDocument, byte[], HashAlgorithm> hashTriple = calculateDocumentHash(signatureDocuments.get(0));
      SignatureDocument signatureDocument = hashTriple.getFirst();
      signatureDocument.setSignatureData(hashTriple.getSecond(), hashTriple.getThird());
    } else {
      signatureDocuments.parallelStream()
          .map(this::calculateDocumentHash)
          .collect(Collectors.toList())
          .forEach((hashTriple) -> {
            SignatureDocument signatureDocument = hashTriple.getFirst();
            signatureDocument.setSignatureData(hashTriple.getSecond(), hashTriple.getThird());
          });
    }

    // Callback URL given to the provider; it ends in this process's id.
    final String url = getServerBaseUrl() + "/rest/signatureportal/v1/ui/SignatureProcess/" + signatureProcessId;

    SignUnit signUnit = null;
    // A temporary sign unit is needed for the isSignMeSigner seal case and for every
    // isSwisscomSigner process; it is closed in finally whatever the outcome.
    if (isSignMeSigner && isSeal || isSwisscomSigner) {
      final SoftSignUnitDao signUnitDao = new SoftSignUnitDao(serviceContext, null);
      signUnit = signUnitDao.createAuthSignUnit(remoteSigProv, con);
    }
    final Map<String, Object> longLivedSessionDataMap = createProviderParams(remoteSigProv, serviceContext);

    try {
      if (isSignMeSigner) {
        Logger.logTrace("Create SignMeRemoteSigner instance");

        final String useName;
        if (isSeal) {
          // seal-me uses its own username/identifier
          final X509Cert cert = signUnit.listSignatures()[0];
          final String serNum = cert.getSerialNumber().toString(10);
          useName = SignMeSignatureService.buildSafeName(cert.getSubject().getCommonName(), serNum);
        } else {
          useName = RemSigProvAccntBo.getAccountIdentity(signerRemoteSigProvAccount);
        }

        if (StringUtil.isNullOrEmpty(useName)) {
          // no username or identity, so throw an error
          throw new RestException("Signme account does not contain neither a signme username nor an identity ID.", 500);
        }

        // The connector is built from the provider's stored settings.
        final SignMeSignatureService signmeConnector = SignMeSignatureService.fromProvider(remoteSigProv);
        final SignatureProcessResponse response;
        if (isSeal) {
          // Seal flow: the process is created without a callback, and the provider's challenge is
          // hashed with SHA-512 and signed by the sign unit. The signature is converted from plain
          // to DER and sent back, which completes authorization without a redirect.
          response = signmeConnector.createSignatureProcess(useName, null, signatureDocuments, null);

          // seal-me requires the signature of a challenge by the sealme-signer
          final byte[] plainChallenge = signmeConnector.authorizeSignature(useName, response.getSignatureProcessId());

          // hash the plain challenge to be signed by the signUnit signer
          final Sha512Digest sha512 = new Sha512Digest();
          sha512.update(plainChallenge);
          byte[] hashChallenge = sha512.doFinal();

          byte[] plainAuthSignature;
          try {
            plainAuthSignature = EcdsaVerifier.plainToDer(signUnit.signData(hashChallenge, hashChallenge, sha512, false, false, null, false));
          } catch (final Exception e) {
            throw new ServiceException("Could not convert the seal-me process authentication signature to X9.62 format: " + e.getMessage());
          }
          signmeConnector.completeAuthorization(plainAuthSignature);
          longLivedSessionDataMap.put("redirect", null);
        } else {
          final String encodedUrl;
          final String method;
          // the username might also be an identifier
          if (SignMeRemoteSigner.isValidHash64(useName)) {
            response = signmeConnector.createSignerSignatureProcess(useName, null, signatureDocuments, CallbackUrls.forConfig(url));
            encodedUrl = Url.appendParam(response.getSignatureProcessUrl(), Pair.of("LO", "M"));
            method = "POST";
            longLivedSessionDataMap.put("signmeidentifierid", useName);
          } else {
            response = signmeConnector.createSignatureProcess(useName, null, signatureDocuments, CallbackUrls.forConfig(url));
            encodedUrl = Url.appendParam(Url.appendParam(response.getSignatureProcessUrl(), Pair.of("USERNAME", useName)), Pair.of("LO", "M"));
            method = "GET";
          }
          longLivedSessionDataMap.put("redirect", encodedUrl);
          longLivedSessionDataMap.put("remsignatureprocessurl", encodedUrl);
          longLivedSessionDataMap.put("redirectmethod", method);
        }
        Logger.logTrace("partner created signatureProcess with id: " + response.getSignatureProcessId() + " for user '" + useName + "'");
        Logger.logTrace("signatureProcessURL: " + response.getSignatureProcessUrl());
        Logger.logTrace("signatureProcessURL valid until: " + response.getUsableEndTimestamp());

        // The provider's process id becomes the state's reason; checkSignatureProcess only polls
        // states that have a reason.
        signatureProcess.setReason(response.getSignatureProcessId());
        longLivedSessionDataMap.put("remsignatureprocessid", response.getSignatureProcessId());
        longLivedSessionDataMap.put("sigprocessid", signatureProcessId);
        longLivedSessionDataMap.put("mobileapp", Boolean.FALSE);
        // A seal is complete at once and reported as 'SIGNED'; a personal signature stays
        // REQUESTED until the user finishes at the redirect.
        longLivedSessionDataMap.put("signaturestate", isSeal ? "SIGNED" : String.valueOf(RequestState.REQUESTED));
      } else if (isSwisscomSigner) {
        Logger.logTrace("Create SwisscomRemoteSigApi instance");

        final List<DatabaseDocument> datas = new ArrayList<>();

        // Each document is sent as its prepared signature bytes, the hash, with its file name as
        // reason.
        for (final SignatureDocument signatureDocument : signatureDocuments) {
          final DatabaseDocument data = new DatabaseDocument(signatureDocument.getSignatureBytes(), con);

          // add file name as reason
          data.setReason(signatureDocument.getFileName());
          datas.add(data);
        }
        final Map<String, String> numofdocsinfo = new HashMap<>();
        numofdocsinfo.put("%numofdocs%", String.valueOf(datas.size()));

        // The client uses the temporary sign unit and the provider settings; userData is the
        // provider's claimed identity, passed only to the seal call.
        final SwisscomRemoteSigApi swiss = SwisscomRemoteSigApi.create(signUnit, remoteSigProv);
        final String userData = remoteSigProv.getClaimedIdentity();
        final Sha256Digest digestFactory = new Sha256Digest();

        final boolean addNote = false;
        boolean isSamAuthentication = false;
        String language = null;
        String message = null;
        final String loginHint = null;
        // Only personal signatures get a message, a language, and the authentication flag that is
        // set when the provider type id is 4; the message id depends on whether one or several
        // documents are signed. The seal call therefore gets null message and language and false
        // for that flag.
        if (!isSeal) {
          isSamAuthentication = remSigProvTypeId == 4;
          language = getLanguage();
          if (datas.size() == 1) {
            numofdocsinfo.put("%docname%", signatureDocuments.get(0).getFileName());
            message = LocalizationUtil.getMessageWithParams("70000072", numofdocsinfo, getLanguage(), false, null);
          } else {
            message = LocalizationUtil.getMessageWithParams("70000065", numofdocsinfo, getLanguage(), false, null);
          }
        }

        final SignRequest response;
        // Personal signatures start an asynchronous request whose second part is the redirect;
        // seals are signed synchronously.
        if (!isSeal) {
          response = swiss.startMabSignature(null, loginHint, SwisscomRemoteSigApi.emptyArray, datas.toArray(new DatabaseDocument[0]), digestFactory, isQualified, signatureProcessId);
        } else {
          response = swiss.sign(userData, isSamAuthentication, loginHint, datas.toArray(new DatabaseDocument[0]), addNote, digestFactory, message, language);
        }

        // The response is kept in the process state because checkSignatureProcess polls it for
        // this kind.
        signatureProcess.setReason(response.getName()); // remote signature procId
        signatureProcess.setSession(response);
        longLivedSessionDataMap.put("sigprocessid", signatureProcessId);
        if (isSeal) {
          longLivedSessionDataMap.put("signaturestate", "SIGNED");
          longLivedSessionDataMap.put("redirect", null);
          longLivedSessionDataMap.put("mobileapp", Boolean.FALSE);
        } else {
          longLivedSessionDataMap.put("signaturestate", "PENDING");
          longLivedSessionDataMap.put("redirect", response.getSecondPart());
          // 'mobileapp' is true exactly when the response has no redirect.
          longLivedSessionDataMap.put("mobileapp", response.getSecondPart() == null);
        }
      } else if (isDocusign) {
        try {
          final String signApplianceUrl = remoteSigProv.getSignUrl();
          final DocusignSignatureApplianceApi signClient = new DocusignSignatureApplianceApi(signApplianceUrl);
          final Sha256Digest digestFactory = new Sha256Digest();
          // Each document is signed synchronously and the returned signature is stored as its
          // content. The local process id serves as reason, so the state is final ('SIGNED') right
          // away.
          for (final SignatureDocument signatureDocument : signatureDocuments) {
            final byte[] signature = signClient.signBuffer(signatureDocument.getSignatureBytes(), digestFactory, signerRemoteSigProvAccount.getRemSigProvUserName(),
                signerRemoteSigProvAccount.getLastInformDate());
            signatureDocument.setContentBytes(signature);
          }
          signatureProcess.setReason(signatureProcessId); // remote signature procId
          longLivedSessionDataMap.put("sigprocessid", signatureProcessId);
          longLivedSessionDataMap.put("redirect", null);
          longLivedSessionDataMap.put("mobileapp", Boolean.FALSE);
          longLivedSessionDataMap.put("signaturestate", "SIGNED");
        } catch (final Exception e) {
          throw new RestException("Cannot perform Docusign signature appliance signature process: " + e.getMessage(), 500, e);
        }
      }
    } finally {
      // Closed on every exit, including provider errors.
      if (signUnit != null) {
        Logger.logVerbose("Closing the temporary sign unit " + signUnit + " since the Swisscom or seal-me seal request has ended (simple signature request).");
        signUnit.close();
      }
    }
    // One history batch with action type 1 is written per portfolio step entry, each covering all
    // documents.
    for (PortfolioStepAction action2 : signatureProcess.getEntries()) {
      final WorkflPortfolio wfPortfolio = action2.getPortfolio();
      final Integer nextWfStep = action2.findActionTypeId(con);
      final WorkflPfStep wfPageStep = action2.getStep();
      logRemoteSignatureUse(signatureProcess.getReason(), 1, remSigProvTypeId, signatureDocuments,
          wfPortfolio, wfPageStep, nextWfStep, serviceContext, con);
    }
    Logger.logInfo("Remote signature process creation with " + CollectionUtils.size(signatureDocuments) + " documents took " + (System.currentTimeMillis() - ts) + "ms.");
    return longLivedSessionDataMap;
  }

  /**
   * Computes the digest sent to the provider from the state prepared in startRemoteSignature. PDFs
   * hash the bytes returned by signDocument for the stored revision, signing time, annotations and
   * fields; XML uses the signed-info digest of the stored signer; anything else is hashed whole
   * with SHA-256. The file bytes must be set, and for PDFs the revision too. Only this document's
   * state is read and returned.
   */
  private final Triple<SignatureDocument, byte[], HashAlgorithm> calculateDocumentHash(final SignatureDocument signatureDocument) {
    final byte[] docBytes = Objects.requireNonNull(signatureDocument.getFileBytes(), "Cannot calculate hash of signature process document. Signature process document is null.");
    HashAlgorithm digester = new Sha256Digest();
    byte[] hash;
    Logger.logTrace("Calculating hash for document '" + signatureDocument.getFileName() + "'.");
    if (StringUtil.isPdf(docBytes)) {
      try {
        // use the document parsed before if there is one
        PdfDocumentBase pdfDoc = signatureDocument.getSignature() != null ? signatureDocument.getSignature() : new PdfDocument(docBytes);
        digester.update(pdfDoc.signDocument(
            signatureDocument.getRevision().intValue(), signatureDocument.getSigningTime(), signatureDocument.getAnnotations(), signatureDocument.getFields(),
            signatureDocument.isEnabled()));
        hash = digester.doFinal();
      } catch (final Exception e) {
        throw new IllegalArgumentException("Cannot parse pdf document '" + signatureDocument.getFileName() + "' for remote signing", e);
      }
    } else if (StringUtil.isXml(docBytes, null)) {
      try {
        final XadesSignature signer;
        if (signatureDocument.getRequest() != null) {
          signer = signatureDocument.getRequest();
          // With a stored signer, its own digest algorithm replaces the default SHA-256, and that
          // algorithm is returned with the hash.
          digester = signer.getDigestAlgorithm();
        } else {
          signer = createXadesSignature(XmlParser.parseUtf8(docBytes), null, null, digester, signatureDocument.getSigningTime());
        }
        boolean isNoPkcsv15 = true;
        // The flag is fixed to true, so the digest is sent without a DigestInfo encoding.
        hash = signer.getSignedInfoDigest(true);
        if (!isNoPkcsv15) {
          // encode hash in PKCSv15 padding
          hash = RsaPadding.encodeDigestInfo(hash, signer.getDigestAlgorithm());
        }
      } catch (final Exception e) {
        throw new IllegalArgumentException("Cannot parse xml document '" + signatureDocument.getFileName() + "' for remote signing", e);
      }
    } else {
      digester.update(docBytes);
      hash = digester.doFinal();
    }
    // The document is returned alongside its hash, so results can be applied after the parallel
    // map.
    return Triple.of(signatureDocument, hash, digester);
  }

  /**
   * Sets the signature info keys and values of the annotation from the portfolio and the step.
   * 
   * Nothing is set if the portfolio or the annotation is null.
   * 
   * @param wfPortfolio portfolio of the signature
   * @param wfPstep step the signature is performed at, may be null
   * @param contactPerson id of the signer
   * @param signingTime signing time, may be null
   * @param dataItem annotation to add signature info to
   * @param isSimpleSignature whether this is a simple signature
   * @param serviceContext service context
   * @param con database connection
   * @throws SQLException
   * @throws RestException
   */
  protected static void setSignatureInfo(final WorkflPortfolio wfPortfolio, final WorkflPfStep wfPstep, final Long contactPerson, final Date signingTime,
      final PDFAnnotationDataItem dataItem, final boolean isSimpleSignature, final RequestContext serviceContext, final Connection con) throws SQLException, RestException {
    if (wfPortfolio == null) {
      // nothing to do without portfolio
      return;
    }
    if (dataItem == null) {
      // we need an annotation object for signature info
      return;
    }

    // Keys follow the portfolio and step ids: portfolio 42 at step 7 gives 'SecSignSP-42-Step-7'
    // and 'SecSignSP-TAN-42'. getPdfInfo later reads the portfolio id back from the second key.
    String key = "SecSignSP-" + wfPortfolio.getId();
    final Map<String, Object> infoElements = wfPortfolio.toInfoMap();
    infoElements.put("signer", contactPerson);
    infoElements.put("simplesig", Boolean.valueOf(isSimpleSignature));

    if (wfPstep != null) {
      key += "-Step-" + wfPstep.getId();
      infoElements.put("workflowstepid", wfPstep.getId());
      // The action type name is null when the step's action has no type.
      final Long actionTypeId = new WflActionOptionDao(serviceContext, null).getActionTypeId(wfPstep.getWorkflowActionId(), con);
      final String workflowActionName = actionTypeId == null ? null : WorkflActionTypeDao.getActionTypeName(actionTypeId.intValue());
      infoElements.put("wflactiontype", workflowActionName);
    }
    if (signingTime != null) {
      infoElements.put("signingtime", DateUtils.formatPdfDate(signingTime));
    }
    final String infoKey2 = "SecSignSP-TAN-" + wfPortfolio.getId();
    dataItem.setSignatureInfoKeys(new String[] { key, infoKey2 });
    // Values pair up with the keys: the info map as JSON, then the portfolio's transaction id.
    dataItem.setSignatureInfoValues(new String[] { Json.toJson(infoElements, false, false), wfPortfolio.getTransactionId() });
  }

  /**
   * Collects PDF facts into a map: counts, page sizes, empty signature fields and form fields. For
   * isSecSigner it adds keyword-based automatic positions, and with fullParse the stored portfolio
   * link and the signature hashes. Errors on single fields are logged and the last message is kept
   * under 'error' while the rest goes on.
   */
  private final Map<String, Object> getPdfInfo(final PdfDocument pdfDocument, final String ipxId, final WorkflowContext wfContext, final boolean isSecSigner, final boolean fullParse,
      final RequestContext serviceContext, final Connection con) throws ParseException, ServiceException, SQLException, FormUpdateException, RestException, PdfException {
    final Map<String, Object> resultMap = new HashMap<>();
    if (pdfDocument == null) {
      return resultMap;
    }

    resultMap.put("pdfencrypted", Boolean.valueOf(pdfDocument.hasEncryptDict()));
    resultMap.put("numberofpages", pdfDocument.getPageCount());
    resultMap.put("numberofsigs", pdfDocument.getSignatureCount());
    resultMap.put("numberofsimplesigs", pdfDocument.getSignatureAnnotationCount());
    resultMap.put("sigcheck", null);
    resultMap.put("pagedimensions", pdfDocument.getPageSizes().stream().map(FloatSize::toMap).collect(Collectors.toList()));

    // get empty signature formfields
    final Map<String, Map<String, Object>> sigFormfields = new LinkedHashMap<>();
    // Empty signature fields are keyed by full name, and a duplicate name overwrites the earlier
    // entry after a warning.
    for (final SignatureField sigFormField : pdfDocument.getEmptySignatureFields()) {
      try {
        final String sigfieldname = sigFormField.getFullName();
        final Map<String, Object> fieldMap = new HashMap<>();
        fieldMap.put("name", sigfieldname);
        fieldMap.put("page", Integer.valueOf(sigFormField.getPageNumber()));
        fieldMap.put("rect", sigFormField.getLocation().toFloatArray());

        if (sigFormfields.containsKey(sigfieldname)) {
          Logger.logWarning("The map with all empty signature formfields already contains a signature formfield with name '" + sigfieldname + "'.");
        }

        sigFormfields.put(sigfieldname, fieldMap);
      } catch (final Exception e) {
        Logger.logException(e);
        resultMap.put("error", e.getMessage());
      }
    }
    resultMap.put("sigformfields", sigFormfields);

    // get formfields
    final Map<String, Map<String, Object>> formfields = new LinkedHashMap<>();
    // Form fields without a name are skipped. The others are keyed by name and page, e.g.
    // 'email@p2', so equal names on different pages both survive.
    for (final ParsedFormField formField : pdfDocument.getFormFields()) {
      try {
        final String formfieldname = formField.getFullName();
        if (formfieldname == null) {
          Logger.logWarning("Formfield does not have a name. Skip the formfield as it cannot be addressed.");
          continue;
        }
        final Map<String, Object> fieldMap = new HashMap<>();
        fieldMap.put("name", formfieldname);
        fieldMap.put("page", formField.getPageNumber());
        fieldMap.put("rect", formField.getLocation().toFloatArray());
        fieldMap.put("type", formField.getFieldType());
        fieldMap.put("hasvalue", formField.hasAnyValue());
        fieldMap.put("setvalue", formField.hasValue());
        fieldMap.put("value", formField.getValue());
        fieldMap.put("virtual", Boolean.FALSE);
        if (formField instanceof ButtonField) {
          fieldMap.put("buttontype", ((ButtonField) formField).getButtonType());
        } else if (formField instanceof FormTextField) {
          // For text fields buildFullName() fills 'multiline'. For choice fields it yields the
          // option pairs, listed as value and display value.
          fieldMap.put("multiline", ((FormTextField) formField).buildFullName());
        } else if (formField instanceof ChoiceFieldOptions) {
          final List<Pair<String, String>> options = ((ChoiceFieldOptions) formField).buildFullName();
          if (!options.isEmpty()) {
            final List<Map<String, String>> optionsList = new ArrayList<>(options.size());
            for (final Pair<String, String> option : options) {
              final Map<String, String> optionMap = new HashMap<>();
              optionMap.put("value", option.getKey());
              optionMap.put("displayValue", option.getValue());
              optionsList.add(optionMap);
            }
            fieldMap.put("options", optionsList);
          }
        }
        // search key combined from name and page number to prevent duplicate keys
        final String searchKey = formfieldname + "@p" + formField.getPageNumber();
        if (formfields.containsKey(searchKey)) {
          Logger.logWarning("The map with all formfields already contains a formfield with name '" + searchKey + "'.");
        }
        formfields.put(searchKey, fieldMap);
      } catch (final Exception e) {
        Logger.logException(e);
        resultMap.put("error", e.getMessage());
      }
    }
    resultMap.put("formfields", formfields);

    if (isSecSigner) {
      final Long orgId = getSessionOrgId();
      final WorkflowConf workflowConf = loadWorkflowConf(orgId, serviceContext, con);
      // key of the cached keyword positions of the document
      final String checksumKey;
      // The keyword cache key is the hex pair of the PDF file id when present, else the document
      // id and name, so the same file is searched for keywords once per session.
      if (pdfDocument.getFileIdFirst() != null) {
        // build key using pdf document fileId
        final String hashKey1 = HexUtil.toHex(pdfDocument.getFileIdFirst());
        final String hashKey2 = HexUtil.toHex(pdfDocument.getFileIdSecond());
        checksumKey = hashKey1 + "," + hashKey2;
      } else {
        // cannot use fileId to build the key, so use the document id and name
        checksumKey = ipxId;
      }
      List<KeywordPosition> autoSigPosList = null;
      List<Map<String, Object>> autoSignaturePositions = null;
      List<Map<String, Object>> autoSealPositions = null;
      // Keyword positions are searched only when remote signature registration is allowed. A
      // failed search caches nothing and is retried next time, while a null result is cached as an
      // empty list.
      if (workflowConf.getAllowRemSigRegistration()) {
        // check cached autosig list
        final List<KeywordPosition> cachedPositionList = session.getCachedAcqList(checksumKey);
        if (cachedPositionList != null) {
          autoSigPosList = cachedPositionList;
        } else {
          // parse document for keywords
          try {
            autoSigPosList = AutoSignatureHelper.getAutoSignatureList(pdfDocument, ipxId, wfContext, orgId, serviceContext, con);
            if (autoSigPosList != null) {
              // cache signature list
              session.putCachedAcqList(checksumKey, autoSigPosList);
            } else {
              // cache empty list
              session.putCachedAcqList(checksumKey, new ArrayList<>());
            }
          } catch (final Exception e) {
            Logger.logException(e);
          }
        }
      }
      if (CollectionUtils.isNotEmpty(autoSigPosList)) {
        // get all necessary parameters out of the position objects
        for (final KeywordPosition keyword : autoSigPosList) {
          if (keyword == null) {
            continue;
          }
          final Map<String, Object> parametersMap = new HashMap<>();
          parametersMap.put("name", keyword.getKeyword() + "-" + keyword.getEndOffset());
          parametersMap.put("page", keyword.getPage());
          // Bounds are flipped to a top-left origin: with page height 842 and bounds y from 100 to
          // 120, the rectangle's y runs from 722 to 742.
          final double x = keyword.getBounds().getMinX();
          final double y = keyword.getPageHeight() - keyword.getBounds().getMaxY();
          final double x2 = keyword.getBounds().getMaxX();
          final double y2 = keyword.getPageHeight() - keyword.getBounds().getMinY();
          final double[] positions = new double[] { x, y, x2, y2 };
          parametersMap.put("rect", positions);
          parametersMap.put("type", "Sig");
          parametersMap.put("hasvalue", Boolean.FALSE);
          parametersMap.put("setvalue", Boolean.FALSE);
          parametersMap.put("value", null);
          parametersMap.put("virtual", Boolean.TRUE);
          parametersMap.put("teasertext", keyword.getValue());
          // isRequired() puts a keyword into the seal list, else into the signature list. Its
          // start offset is reported as 'wflactiontypeid', and the name is the keyword plus the
          // end offset.
          parametersMap.put("isautoseal", Boolean.valueOf(keyword.isRequired()));
          parametersMap.put("wflactiontypeid", keyword.getStartOffset());

          if (keyword.isRequired()) {
            if (autoSealPositions == null) {
              autoSealPositions = new ArrayList<>();
            }
            autoSealPositions.add(parametersMap);
          } else {
            if (autoSignaturePositions == null) {
              autoSignaturePositions = new ArrayList<>();
            }
            autoSignaturePositions.add(parametersMap);
          }
        }
      }

      // Both lists are returned only if the session may use the automatic position methods.
      if (session.hasAnyDataProcess(RestMethodNames.signaturePortalAutoSigPosMethods, serviceContext, con)) {
        if (CollectionUtils.isNotEmpty(autoSignaturePositions)) {
          resultMap.put("autosignaturesigpos", autoSignaturePositions);
        }
        if (CollectionUtils.isNotEmpty(autoSealPositions)) {
          resultMap.put("autosealsigpos", autoSealPositions);
        }
      }
    }

    if (fullParse) {
      // look for the portfolio id and transaction id stored in the info dictionary of a revision

      final RevisionList trailers = pdfDocument.getTrailers();

      String sigTanTrailer = null;
      Long workflowLongTrailer = null;
      // Revisions are scanned until the Info entry of a Root dictionary has a 'SecSignSP-TAN-' key
      // as written by setSignatureInfo. The third hyphen-separated part is the portfolio id and
      // the entry's text the transaction id, so 'SecSignSP-TAN-42' gives 42.
      for (final PdfRevision pdfrev : trailers) {
        final PdfDictionary trailerDict = pdfrev.getDocument();
        final PdfDictionary rootDict = (PdfDictionary) trailerDict.resolveEntry("Root");
        if (rootDict != null) {
          final PdfDictionary infoDict = (PdfDictionary) rootDict.resolveEntry("Info");
          if (infoDict != null) {
            for (final Object keyObj : infoDict.getKeys()) {
              final String key = (String) keyObj;
              if (key.startsWith("SecSignSP-TAN-")) {
                final String[] parts = key.split("-");
                if (parts != null && parts.length >= 2) {
                  workflowLongTrailer = Long.valueOf(parts[2]);
                }
                sigTanTrailer = ((PdfTextObject) infoDict.getEntry(key)).getText();
                break;
              }
            }
          }
        }
        if (workflowLongTrailer != null) {
          break;
        }
      }
      // check if workflow id is still available in database and build a map for extdocinfo JSON result
      final Map<String, Object> extDocInfoList = new HashMap<>();
      if (pdfDocument.getFileIdFirst() != null) {
        extDocInfoList.put("pdfdocid", HexUtil.toHex(pdfDocument.getFileIdFirst()));
      } else {
        extDocInfoList.put("pdfdocid", null);
      }
      extDocInfoList.put("portfolioid", workflowLongTrailer);
      extDocInfoList.put("transactionid", sigTanTrailer);

      // 'portfolioexists' is true when at least one portfolio in the session org matches the id
      // read from the trailer.
      if (workflowLongTrailer != null) {
        final WorkflPortfolioJob portfolioDao = new WorkflPortfolioJob(serviceContext, getIdentityProvider());
        final WorkflPortfolio wfPortfolio = new WorkflPortfolio();
        wfPortfolio.setWorkflPfStepId(workflowLongTrailer);
        wfPortfolio.setOrgId(getSessionOrgId());

        final long portfolioCount = portfolioDao.countBo(wfPortfolio, con);
        extDocInfoList.put("portfolioexists", Boolean.valueOf(portfolioCount > 0));
      } else {
        extDocInfoList.put("portfolioexists", Boolean.FALSE);
      }

      // get a list of all signatures used in the pdf

      final List<Map<String, Object>> allSigs = new ArrayList<>();

      try {
        // For each signature, the hex of getTimestampToken is listed as 'hash' with its digest
        // name, signing time and index. Errors with code -9 are not logged, and any error leaves
        // the list as collected so far.
        final SignatureContainer sigCnt = SignedDocumentFactory.open(pdfDocument.getDocumentBytes(), null, false);
        final int numSig = sigCnt.getSignatureCount();
        for (int i = 0; i < numSig; i++) {
          final byte[] signatureBytes = sigCnt.getTimestampToken(i);
          final String digestName = sigCnt.getDigestAlgorithm(i).getDigestName();
          Date signatureTime = sigCnt.getSigningTime(i);

          final Map<String, Object> sigParams = new HashMap<>();
          sigParams.put("hash", HexUtil.toHex(signatureBytes));
          sigParams.put("alg", digestName);
          sigParams.put("sigtime", signatureTime);
          sigParams.put("signerindex", Integer.valueOf(i));

          allSigs.add(sigParams);
        }
      } catch (final Exception e) {
        if (e instanceof ErrorCodeException) {
          if (((ErrorCodeException) e).getErrorCode() != -9) {
            Logger.logError(e.getMessage());
            Logger.logException(e);
          }
        } else {
          Logger.logError(e.getMessage());
          Logger.logException(e);
        }
      }

      extDocInfoList.put("sighashes", allSigs);
      resultMap.put("extdocinfo", extDocInfoList);
    }

    return resultMap;
  }

  /**
   * The states that count as completed, covering those set by startRemoteSignature and
   * checkSignatureProcess.
   */
  protected static boolean isSignedState(final String state) {
    return "SIGNED".equals(state) //
        || "OK_UNVERIFIED".equals(state)//
        || "OK_VERIFIED".equals(state)//
        || "OK_FINISHED".equals(state);
  }

  /**
   * The new state takes the session's org and user id, and replaces any process already bound to
   * the session.
   */
  private final SignatureProcessState createProcessState() {
    final SignatureProcessState signatureProcess = new SignatureProcessState(getSessionOrgId());
    if (session.getUserId() != null) {
      signatureProcess.setSignerId(session.getUserId().getUserIdId());
    }
    session.setAccountBinding(signatureProcess);
    return signatureProcess;
  }

  /**
   * Polls a remote process and returns the status map for the client. States not bound to a
   * provider, states without a reason and download steps return 'NONE' at once. After a success
   * the cached map is returned unchanged, so the provider is not asked again and history is
   * written once. Otherwise the provider kind decides how the state is read, and on completion
   * every document gets its signature inserted and verified.
   */
  protected Map<String, Object> checkSignatureProcess(final String signatureProcessId, final RequestContext serviceContext, final Connection con)
      throws SecResultException, ConnectionException, ParseException, SecSignerException, SignMeException, SQLException {
    // Throws 400 for an unknown process and 403 for one bound to another user.
    final SignatureProcessBase procBase = getSignatureProcess(session, signatureProcessId);
    final Map<String, Object> mobileInfo = new HashMap<>();

    mobileInfo.put("sigprocessid", signatureProcessId);
    mobileInfo.put("signaturestate", "NONE");

    if (!(procBase instanceof SignatureProcessState)) {
      return mobileInfo;
    }
    final SignatureProcessState procState = (SignatureProcessState) procBase;

    // only a signature process with a reason is bound to a remote signer
    if (procState.getReason() == null) {
      mobileInfo.put("sigprocessid", signatureProcessId);
      return mobileInfo;
    }

    if (isDownloadStep()) {
      return mobileInfo;
    }

    if (procState.getSettings() != null) {
      return procState.getSettings();
    }

    // Reads back the provider id stored with setPageNumber at start.
    final Long remoteProviderId = procState.getPageNumber();
    final RemoteSigProvManager remProvManager = new RemoteSigProvManager(serviceContext, getIdentityProvider());
    final RemoteSigProv remoteSigProv = remProvManager.getProvider(remoteProviderId, true, getSessionOrgId(), con);
    if (remoteSigProv == null) {
      throw new RestException("Cannot check remote signature process. No remote signature provider specified.");
    }

    Logger.logInfo("Check signature process '" + procState.getFileName() + "' with remote signature process ID '" + procState.getReason() + "' at " + remoteSigProv);
    boolean success = false;
    final int remSigProvTypeId = remoteSigProv.getRemSigProvTypeId().intValue();
    switch (remSigProvTypeId) {
      case 1:
      case 2:
      {
        final SignMeSignatureService signmeConnector = SignMeSignatureService.fromProvider(remoteSigProv);
        // A final state already recorded on the process cuts the poll short; a cancelled one is
        // also confirmed at the provider.
        if (procState.getAppearance() != null) {
          if (procState.getAppearance() == RequestState.CANCELLED) {
            Logger.logError("The signature process '" + procState + "' was canceled.");
            mobileInfo.put("error", CertificateMessages.getMessageForLanguage(getLanguage(), 56900004));
            mobileInfo.put("signaturestate", String.valueOf(procState.getAppearance()));
            signmeConnector.confirmSignature(procState.getReason());
            return mobileInfo;
          } else if (procState.getAppearance() == RequestState.NOK_TIMEOUT) {
            Logger.logError("The signature process '" + procState + "' has timed out.");
            mobileInfo.put("error", CertificateMessages.getMessageForLanguage(getLanguage(), 56900005));
            mobileInfo.put("signaturestate", String.valueOf(procState.getAppearance()));
            return mobileInfo;
          } else if (procState.getAppearance() == RequestState.NOK_ERROR) {
            Logger.logError("The signature process '" + procState + "' has an occured.");
            mobileInfo.put("error", CertificateMessages.getMessageForLanguage(getLanguage(), 56900006));
            mobileInfo.put("signaturestate", String.valueOf(procState.getAppearance()));
            return mobileInfo;
          }
        }
        // OCSP responses from the certificate data and the OCSP certificate data are gathered with
        // null ones left out; when none remain, null is passed to the checks.
        final SignatureProcessResponse response = signmeConnector.getSignatureState(procState.getReason(), true, false, false);

        final List<ItemProcessingResult> results = response.getItemsAndProcessingResults();
        final CertificateV2Data certData = response.getCertificateV2();
        // collect the OCSP responses given with the response
        final List<byte[]> ocspResponseList = new ArrayList<>();
        byte[] certOcspResp = null;
        if (certData != null) {
          certOcspResp = certData.getOcspResponse();
        }
        if (certOcspResp != null) {
          ocspResponseList.add(certOcspResp);
        }
        final CertificateV2Data authData = response.getOcspCertificate();
        final byte[] authOcspResp = authData != null ? authData.getOcspResponse() : null;
        if (authOcspResp != null) {
          ocspResponseList.add(authOcspResp);
        }
        final byte[] signOcspResp = authData != null ? authData.getOcspResponse() : null;
        if (signOcspResp != null) {
          ocspResponseList.add(signOcspResp);
        }
        final byte[][] ocspResponses = ocspResponseList.isEmpty() ? (byte[][]) null : ocspResponseList.toArray(new byte[0][]);
        if (!CollectionUtils.isEmpty(results)) {
          // Only the first item's state decides the overall state.
          final RequestState status = results.get(0).getSignatureState();
          mobileInfo.put("signaturestate", String.valueOf(status));
          mobileInfo.put("numberofdocs", results.size());

          // On OK states the signed items are verified in order, and 'SIGNED' is set only if all
          // pass. success becomes true either way, so the map is cached and history written even
          // when verification fails.
          if (status == RequestState.OK_UNVERIFIED || status == RequestState.OK_VERIFIED) {
            Logger.logInfo("Signature process " + response + " signing completed.");
            final List<ItemProcessingResult> signed = response.getItemsAndProcessingResults();
            mobileInfo.put("sigprocessid", signatureProcessId);
            mobileInfo.put("remotesigprocid", procState.getReason());

            final List<byte[]> signedDocuments = signed.stream().map(result -> result.getContent()).collect(Collectors.toList());
            if (verifyAllDocuments(procState, signedDocuments, ocspResponses, serviceContext, con)) {
              mobileInfo.put("signaturestate", "SIGNED");
            }
            success = true;
          } else if (status == RequestState.REQUESTED) {
            mobileInfo.put("sigprocessid", signatureProcessId);
            mobileInfo.put("remotesigprocid", procState.getReason());
          } else if (status == RequestState.CANCELLED) {
            Logger.logError("The signature process was canceled.");
            mobileInfo.put("error", CertificateMessages.getMessageForLanguage(getLanguage(), 56900004));
          } else if (status == RequestState.NOK_TIMEOUT) {
            Logger.logError("The signature process has timed out.");
            mobileInfo.put("error", CertificateMessages.getMessageForLanguage(getLanguage(), 56900005));
          } else {
            Logger.logError("An error occured during the remote signature. Cannot finish signature process.");
            mobileInfo.put("error", CertificateMessages.getMessageForLanguage(getLanguage(), 56900006) + " (" + status + ")");
          }
        } else {
          // An empty result list from the provider is a 400.
          throw new RestException("Could not get ItemProcessingResult from remote server for remote signature process id '" + signatureProcessId + "'.", 400);
        }
        break;
      }
      case 3:
      case 4:
      {
        // The request stored at start is required; when it is missing, the RestException carries
        // no explicit status.
        final SignRequest response = procState.getSession();
        if (response == null) {
          throw new RestException("Swisscom request could not be found in remote signature process '" + procState.getFileName() + "'");
        }
        mobileInfo.put("sigprocessid", signatureProcessId);
        mobileInfo.put("remotesigprocid", procState.getReason());

        // The provider is contacted only while a first part exists and the request is not done.
        // With detail and note present the confirmation is completed; otherwise the pending
        // signature is polled. The temporary sign unit is closed after the call.
        if (response.getFirstPart() != null && !response.isDone()) {
          // ask the provider for the signing state
          try {
            final SignUnit signUnit = new SoftSignUnitDao(serviceContext, null).createAuthSignUnit(remoteSigProv, con);
            final SwisscomRemoteSigApi swiss = SwisscomRemoteSigApi.create(signUnit, remoteSigProv);
            if (response.getDetail() != null && response.getNote() != null) {
              final String confirmCall = swiss.completeMabSignature(response, response.getNote());
              Logger.logTrace("The Swisscom MAB login_hint to select the authentication method in the next signature call should be: '" + confirmCall + "'.");
            } else {
              // Only poll for pending signature
              swiss.pollPendingSignature(response);
            }
            Logger.logVerbose("Closing the temporary sign unit " + signUnit + " since the Swisscom async request has been made.");
            signUnit.close();
          } catch (final IOException e) {
            throw new RestException("Cannot check remote signature process state: " + e.getMessage(), 500, e);
          }
        }

        mobileInfo.put("numberofdocs", response.getDocuments().length);
        if (response.isDone()) {
          Logger.logInfo("Signature process " + response.getName() + " signing completed.");
          mobileInfo.put("signaturestate", "OK_FINISHED");
          // getOcspData() of each signed document is what gets inserted and verified, in document
          // order.
          final List<byte[]> signedDocuments = Stream.of(response.getDocuments()).map(SignableDocument::getOcspData).collect(Collectors.toList());
          if (verifyAllDocuments(procState, signedDocuments, (byte[][]) null, serviceContext, con)) {
            mobileInfo.put("signaturestate", "SIGNED");
          }
          success = true;
        } else if (response.isExpired()) {
          Logger.logError("The signature process was canceled.");
          mobileInfo.put("error", CertificateMessages.getMessageForLanguage(getLanguage(), 56900004));
        } else if (response.isVerified()) {
          Logger.logError("The signature process has timed out.");
          mobileInfo.put("error", CertificateMessages.getMessageForLanguage(getLanguage(), 56900005));
        } else if (response.getPayload() != null) {
          Logger.logError("An error occured during the remote signature. Cannot finish signature process.");
          mobileInfo.put("error", CertificateMessages.getMessageForLanguage(getLanguage(), 56900006) + " (" + response.getPayload() + ")");
        } else {
          mobileInfo.put("signaturestate", "PENDING");
        }
        break;
      }
      // This kind signs during the start, so the stored content bytes are verified directly.
      case 5:
        Logger.logInfo("Docusign signature appliance signing completed.");
        mobileInfo.put("sigprocessid", signatureProcessId);
        mobileInfo.put("remotesigprocid", procState.getReason());
        mobileInfo.put("numberofdocs", procState.getDocuments().size());
        mobileInfo.put("signaturestate", "OK_FINISHED");
        if (verifyAllDocuments(procState, procState.getDocuments().stream().map(doc -> doc.getContentBytes()).collect(Collectors.toList()), (byte[][]) null, serviceContext, con)) {
          mobileInfo.put("signaturestate", "SIGNED");
        }
        success = true;
        break;
      default:
        throw new RestException("Cannot check remote signature process because an unknown remote signature provider is configured.", 501);
    }

    // On success the map is cached in the state, the properties are cleared, and history is
    // written with action type 2 per portfolio step entry.
    mobileInfo.put("signatureonpage", 0);
    if (success) {
      procState.setSettings(mobileInfo);
      procState.setProperties((Map) null);

      final String remoteProcId;
      if (procState.getReason() == null) {
        remoteProcId = procState.getFileName();
      } else {
        remoteProcId = procState.getReason();
      }
      for (PortfolioStepAction action2 : procState.getEntries()) {
        final WorkflPortfolio wfPortfolio = action2.getPortfolio();
        final Integer nextWfStep = action2.findActionTypeId(con);
        final WorkflPfStep wfPageStep = action2.getStep();
        logRemoteSignatureUse(remoteProcId, 2, remSigProvTypeId, procState.getDocuments(), wfPortfolio,
            wfPageStep,
            nextWfStep, serviceContext, con);
      }
    }
    return mobileInfo;
  }

  /**
   * Pairs signed item i with process document i, so the provider must return items in document
   * order. Each document is verified even after one fails, since verifySignedDocument runs before
   * the && is evaluated.
   */
  private final boolean verifyAllDocuments(final SignatureProcessState signatureProcess, final List<byte[]> signedDocuments, final byte[][] ocspResponses,
      final RequestContext serviceContext, final Connection con)
      throws RestException, SecSignerException, SQLException {
    final WorkflowConf wflConf = loadWorkflowConf(signatureProcess.getOrgId(), serviceContext, con);

    boolean valid = true;

    for (int i = 0, size = signedDocuments.size(); i < size; i++) {
      final byte[] signedDocument = signedDocuments.get(i);
      SignatureDocument signatureDocument = signatureProcess.getDocument(i);
      try {
        boolean sigOk = verifySignedDocument(signatureDocument, signedDocument, ocspResponses, signatureDocument.getFileName(), wflConf, serviceContext, con);
        valid = valid && sigOk; // if a single doc verification fails, the whole signature fails
      } catch (RestException | ServiceException | SQLException ex) {
        // Errors are rewrapped with the document's file name.
        throw new RestException("Cannot verify signature of signature process document '" + signatureDocument.getFileName() + "': "
            + ex.getMessage(), ex);
      }
    }
    return valid;
  }

  /**
   * Turns the provider's signature into a signed document and verifies it. XML gets the signature
   * value written into a rebuilt tree, other non-PDF content is stored as a detached '.pkcs7', and
   * PDFs get the signature inserted. For freshly parsed XML and PDF the recalculated hash must
   * equal the one sent, which holds only if signing time, annotations, fields and revision are
   * unchanged since the start.
   */
  private final boolean verifySignedDocument(final SignatureDocument sigProcDoc, final byte[] signature, final byte[][] ocspResponses,
      final String signatureFileName, final WorkflowConf wflConf,
      final RequestContext serviceContext, final Connection con) throws RestException, SecSignerException, SQLException {

    Logger.logInfo("Verify signed document '" + signatureFileName + "' with orginal document name '" + sigProcDoc.getFileName() + "'.");

    final byte[] document = getDocumentBytes(sigProcDoc, serviceContext, con);

    boolean isCms = true;
    // The PDF path is taken for PDF bytes and also whenever a parsed instance was kept at start.
    if (!StringUtil.isPdf(document) && sigProcDoc.getSignature() == null) {
      if (StringUtil.isXml(document, null)) {
        // XML file is signed, so the signature is added to the document
        final XmlElement xmlNode;
        try {
          final HashAlgorithm digester;
          // The digest follows the certificate's digest name when a certificate is set, else
          // SHA-256.
          if (sigProcDoc.getCertificate() == null) {
            digester = new Sha256Digest();
          } else {
            digester = DigestFactory.forName(sigProcDoc.getCertificate().getDigestName());
          }
          xmlNode = XmlParser.parseUtf8(document);
          // The document name serves as signature id and the messages as references. A hash
          // mismatch is rethrown by the outer catch as 'Cannot parse XML document'.
          final XadesSignature signer = createXadesSignature(xmlNode, sigProcDoc.getDocumentName(), sigProcDoc.getMessages(), digester, sigProcDoc.getSigningTime());
          boolean isNoPkcsv15 = true;
          byte[] hash = signer.getSignedInfoDigest(true);
          if (!isNoPkcsv15) {
            // Add padding if desired
            hash = RsaPadding.encodeDigestInfo(hash, signer.getDigestAlgorithm());
          }
          // double-check that the hash is calculated correctly
          if (!Arrays.equals(hash, sigProcDoc.getSignatureBytes())) {
            Logger.logTrace("hash in signature: " + HexUtil.toHex(sigProcDoc.getSignatureBytes()));
            Logger.logTrace("re-calculated    : " + HexUtil.toHex(hash));

            throw internalError("The re-calculated hash of xml document is different than the hash used for remote signature.");
          }
          final byte[] xadesSigBytes = signature;
          final X509Cert signerCert;
          byte[] hashInSignature;
          try {
            // The provider returns CMS signed data; its first certificate and first signed bytes
            // become the XML signature value.
            final SignedData sigData = new SignedData(xadesSigBytes);
            signerCert = sigData.getCertificate(0);
            hashInSignature = sigData.getSignedBytes(0);
          } catch (IOException e) {
            Logger.logException(e);
            throw new RestException("Cannot extract signed hash or signers cert from signed data: " + e.getMessage(), 6900008, new String[] { e.getMessage() });
          }
          signer.setSignatureValue(hashInSignature, signerCert, null);
        } catch (final Exception e) {
          Logger.logException(e);
          throw new RestException("Cannot parse XML document: " + e.getMessage(), e);
        }
        // The tree is written with an XML declaration in UTF-8; a write error is logged and leaves
        // whatever bytes were already written.
        final ByteArrayOutputStream xadesSig = new ByteArrayOutputStream();
        try {
          final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(xadesSig, StandardCharsets.UTF_8));
          writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
          xmlNode.writeTo(writer);
          writer.close();
        } catch (final Exception e) {
          Logger.logException(e);
        }

        final String signedFileName = getSignedFileName(sigProcDoc.getFileName(), 4);
        sigProcDoc.setContentBytes(xadesSig.toByteArray());
        sigProcDoc.setContentName(signedFileName);
        isCms = false;
      } else {
        sigProcDoc.setContentBytes(signature);
        sigProcDoc.setContentName(sigProcDoc.getFileName() + ".pkcs7");
      }
    } else {
      try {
        final PdfDocumentBase pdfDoc;
        // A kept encrypted PDF is reused without a hash recheck, since insertion uses the same
        // object that was hashed at start.
        if (sigProcDoc.getSignature() != null) {
          // use the document parsed before
          pdfDoc = sigProcDoc.getSignature();
        } else {
          pdfDoc = new PdfDocument(document);
          Integer revisionObj = sigProcDoc.getRevision();
          if (revisionObj == null) {
            // A missing revision falls back to the org's estimated signature length.
            revisionObj = wflConf.getSignaturePdfEstSigByteLen();
          }
          int revision = revisionObj.intValue();
          byte[] hash;
          try {
            hash = pdfDoc.signDocument(revision, sigProcDoc.getSigningTime(), sigProcDoc.getAnnotations(), sigProcDoc.getFields(), sigProcDoc.isEnabled());
          } catch (final IOException e) {
            throw internalError("Cannot parse pdf doucment for signature insertion after remote signing", e);
          }
          final HashAlgorithm digester;
          if (sigProcDoc.getCertificate() == null) {
            digester = new Sha256Digest();
          } else {
            digester = DigestFactory.forName(sigProcDoc.getCertificate().getDigestName());
          }
          // The bytes from signDocument are hashed again, as in calculateDocumentHash.
          digester.update(hash);
          hash = digester.doFinal();
          // double-check that the hash is calculated correctly
          if (!Arrays.equals(hash, sigProcDoc.getSignatureBytes())) {
            Logger.logTrace("hash for signature : " + HexUtil.toHex(sigProcDoc.getSignatureBytes()));
            Logger.logTrace("recalculated       : " + HexUtil.toHex(hash));

            throw internalError("The re-calculated hash of pdf document '" + sigProcDoc.getFileName() + "' is different than the hash used for remote signature.");
          }
        }
        ((PdfDocument) pdfDoc).insertSignature(signature);

        // After insertion the signed PDF replaces the content and is named with type 3, e.g.
        // 'offer-signed.pdf'.
        final String signedFileName = getSignedFileName(sigProcDoc.getFileName(), 3);
        sigProcDoc.setContentBytes(pdfDoc.getDocumentBytes());
        sigProcDoc.setContentName(signedFileName);
        isCms = false;
      } catch (ParseException | PdfException ex) {
        Logger.logException(ex);
        throw new RestException("Cannot insert signature in pdf document: " + ex.getMessage(), 6900003, new String[] { ex.getMessage() });
      }
    }

    final DocumentContent signaturePayload = new DocumentContent(sigProcDoc.getContentBytes(), sigProcDoc.getContentName());
    DocumentContent originalPayload = null;
    // Only a detached result needs the original document for the check.
    if (isCms) {
      originalPayload = new DocumentContent(document, sigProcDoc.getFileName());
    }

    final Map<String, Object> checkInfo = checkSignatures(sigProcDoc, originalPayload, signaturePayload, ocspResponses, false, null, false, wflConf, con);

    // The check result must contain 'sigcheckresult', because it is unboxed directly.
    final boolean valid = (Boolean) checkInfo.get("sigcheckresult");

    Logger.logInfo("Signature of '" + signatureFileName + "' with orginal document name '" + sigProcDoc.getFileName() + "' is valid: " + valid);

    return valid;
  }

  /**
   * Loads the workflow configuration of an organisation, with its overrides.
   */
  protected WorkflowConf loadWorkflowConf(final Long orgId, final RequestContext serviceContext, final Connection con)
      throws ServiceException, SQLException {
    try {
      // Service errors pass unchanged; other store errors are wrapped with the org id.
      return WorkflowConfService.findConfig(orgId, con);
    } catch (final ServiceException e) {
      throw e;
    } catch (final SecSignerException e) {
      throw new ServiceException("Cannot load the workflow configuration of organisation '" + orgId + "'.", e);
    }
  }

  /**
   * Parses an integer annotation parameter; a value that is no number is a bad request.
   */
  private static int parseIntParam(final String value) throws RestException {
    try {
      // Leading and trailing spaces are ignored, so ' 12 ' gives 12, while '12px' or an empty
      // string is a 400.
      return Integer.parseInt(value.trim());
    } catch (final NumberFormatException e) {
      throw new RestException("Could not parse the annotation parameter value '" + value + "'.", 400, e);
    }
  }
}
