/*
 * Hosts the signing wizard: it builds each wizard page on demand from a string page ID and wires
 * every page to this host and to the shared `MultiSignProcess` model. Each page also gets a
 * freshly built sidebar menu sized by the number of certificate entries, forward and back page
 * IDs, and an index passed to `setSelectedIndex`. `loadSignatureRecords` must be called first: it
 * creates the model, fills in missing documents and earlier signatures from files for each record,
 * and then opens the first page chosen from the records and settings. `tbsLoaded` links the
 * document-loading page to the back target of the signer page. `displaySignUnit` and `setBusy`
 * forward state to the sidebar only when it is a `SignMenuPanel`.
 */
package welroren.secsignersigg;

import java.awt.Window;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * `signatureModel` stays null until `loadSignatureRecords` runs, and every page factory and
 * sidebar method dereferences it, so no page may be created before that call.
 */
public final class SignatureDialogController extends PageHost
{
    //////////////////////////////////////////////////////////////////////////////
    // Constructors
    //////////////////////////////////////////////////////////////////////////////

    /**
    * Creates a new controller using a dialog as root window.
    * 
    * @param owner The owner dialog.
    */
    public SignatureDialogController(JDialog owner)
    {
        super(owner);
    }

    /**
    * Creates a new controller using a frame as root window.
    * 
    * @param owner The owner frame.
    */
    public SignatureDialogController(JFrame owner)
    {
        super(owner);
    }

    /**
    * Creates a new controller using the specified root window and sidebar.
    * 
    * @param owner The root window.
    * @param sidebar The left panel of the parent dialog.
    */
    public SignatureDialogController(Window owner, JPanel sidebar)
    {
        super(owner, sidebar);
    }

    //////////////////////////////////////////////////////////////////////////////
    // Interface methods
    //////////////////////////////////////////////////////////////////////////////

    /**
    * Creates the specified <code>page</code>.
    * 
    * @param page	The page to create.
    * @return the created page, or <code>null</code> only for <code>page = null</code>.
    */
    @Override
    public SecSignerPanel
    createPage(String page)
    {
        SecSignerPanel created;

        // A null ID returns null without touching the stored title.
        if (null == page) created = null;
        else
        {
            boolean setTitle;

            setTitle = true;

            // Page IDs are matched exactly and case-sensitively; `DlgSignPdf` and `DlgSignDoc`
            // produce the same page type.
            switch (page)
            {
            case "DlgInitSigner":
                created = createInitSignerDialog();
            break;

            case "DlgAttributeCert":
                created = createAttributeCertDialog();
            break;

            case "DlgConnectorConfig":
                created = createConnectorConfigDialog();
            break;

            case "DlgOCSP":
                // `DlgOCSP` and `Info` keep the previous title; every other known ID becomes the
                // new title.
                setTitle = false;
                created = createOcspDialog();
            break;

            case "DlgPDFAnnotation":
                created = createPdfAnnotationDialog();
            break;

            case "DlgSelectSigner":
                created = createSelectSignerDialog();
            break;

            case "DlgShowDocument":
                created = createShowDocumentDialog();
            break;

            case "DlgShowDokumentSelectSigner":
                created = createShowDocumentSelectSignerDialog();
            break;

            case "DlgSignPdf":
            case "DlgSignDoc":
                created = createSignDocDialog();
            break;

            case "DlgShowEncrRcv":
                created = createShowEncrRcvDialog();
            break;

            case "DlgShowSignature":
                created = createShowSignatureDialog();
            break;

            case "DlgTimeStampChoice":
                created = createTimeStampChoiceDialog();
            break;

            case "DlgTimeStampRFC3161":
                created = createTimeStampDialog(false);
            break;

            case "DlgTimeStampRFC3161Sig":
                created = createTimeStampDialog(true);
            break;

            case "DlgVerifySignature":
                created = createVerifySignatureDialog();
            break;

            case "VerifySigDetail":
                created = createVerifySigDetailDialog();
            break;
            
            case "LoadFileTBS":
                created = createLoadFileDialog();
                break;

            case "Info":
                setTitle = false;
                created = createInfoDialog();
            break;

            default:
                // An unknown page ID is reported as `NullPointerException` with the ID and this
                // host in the message, so callers see a failure rather than a null page.
                throw new NullPointerException("Dialog-ID '" + page + "' not defined in " + this);
            }

            if (setTitle) title = page;
        }
        return created;
    }

    //////////////////////////////////////////////////////////////////////////////
    // Implementation methods
    //////////////////////////////////////////////////////////////////////////////

    private final CardReaderSelectPanel
    createUnitPanel(boolean beginEnabled, boolean forwardEnabled)
    {
        SignMenuPanel top;
        SignUnit sus[];
        int count;

        // The sidebar size comes from the owner's certificate entries; a null array counts as zero
        // entries.
        sus = signatureModel.getOwner().getCertificateEntries();
        count = (null == sus) ? 0 : sus.length;
        top = new SignMenuPanel(count, beginEnabled, forwardEnabled);
        // The sidebar gets both process managers before `buildLayout`, and its page is set from
        // the current progress afterwards.
        top.setProcessMgr(this);
        top.setSecSignerProcessMgr(this.signatureModel);
        top.buildLayout();
        top.setPage(getProgress());

        return top;
    }

    /**
    * Creates the dialog <code>DlgSelectSigner</code>.
    */
    private final SecSignerPanel
    createSelectSignerDialog()
    {
        SignatureListPanel panel;
        SignatureRecord sigs[];
        String next;

        panel = new SignatureListPanel();
        panel.setProcessMgr(this);
        panel.setCanSign(true);
        panel.setSecSignerProcessMgr(this.signatureModel);
        panel.initLayout();

        // This default stands when the signature records cannot be read; the exception is only
        // logged.
        next = "DlgInitSigner";
        try
        {
            sigs = this.signatureModel.getSignatureRecords();
            // `showOld` is false here, so the PDF and XML checks in `determineNextDialog` are
            // skipped and the result depends on the eIDAS and auto-commit settings.
            next = determineNextDialog(this.signatureModel.getOwner(), sigs, false);
        }
        catch (SecSignerException s)
        {
            Logger.exception(s);
        }

        panel.setActivePanel(createUnitPanel(false, false));
        panel.setForwardTarget(next);
        panel.setBackTarget(null);
        panel.setSelectedIndex(0);

        return panel;
    }
    /**
    * Creates the dialog <code>DlgVerifySignature</code>.
    */
    private final SecSignerPanel
    createVerifySignatureDialog()
    {
        VerifySignatureDialog panel;

        panel = new VerifySignatureDialog();
        panel.setProcessMgr(this);
        panel.setSecSignerProcessMgr(this.signatureModel);
        panel.initLayout();
        // Verification pages have no forward target and lead back to signer selection.
        panel.setActivePanel(createUnitPanel(false, false));
        panel.setForwardTarget(null);
        panel.setBackTarget("DlgSelectSigner");
        panel.setSelectedIndex(0);

        return panel;
    }

    /**
    * Creates the dialog <code>VerifySigDetail</code>.
    */
    private final SecSignerPanel
    createVerifySigDetailDialog()
    {
        VerifySigDetailDialog panel;
        String info;

        panel = new VerifySigDetailDialog(70, 40);
        panel.setProcessMgr(this);
        panel.setSecSignerProcessMgr(this.signatureModel);
        panel.initLayout();

        info = lookupText(91000053);
        panel.setStatusText(info);

        panel.setActivePanel(createUnitPanel(false, false));
        panel.setForwardTarget(null);
        // The detail page returns to the verification page it was reached from.
        panel.setBackTarget("DlgVerifySignature");
        panel.setSelectedIndex(1);

        return panel;
    }

    /**
    * Creates the dialog <code>DlgShowDokumentSelectSigner</code>.
    */
    private final SecSignerPanel
    createShowDocumentSelectSignerDialog()
    {
        DocumentSavePanel panel;
        String info;

        panel = new DocumentSavePanel();
        panel.setProcessMgr(this);
        panel.setSecSignerProcessMgr(this.signatureModel);
        panel.initLayout();

        info = lookupText(10270013);
        panel.setStatusText(info);

        panel.setActivePanel(createUnitPanel(false, false));
        panel.setForwardTarget(null);
        panel.setBackTarget("DlgSelectSigner");
        panel.setSelectedIndex(2);

        return panel;
    }

    /**
    * Creates the dialog <code>DlgShowDocument</code>.
    */
    private final SecSignerPanel
    createShowDocumentDialog()
    {
        DocumentSavePanel panel;

        panel = new DocumentSavePanel();
        panel.setProcessMgr(this);
        panel.setSecSignerProcessMgr(this.signatureModel);
        panel.initLayout();
        panel.setActivePanel(createUnitPanel(false, false));
        panel.setForwardTarget(null);
        panel.setBackTarget("DlgVerifySignature");
        panel.setSelectedIndex(0);

        return panel;
    }

    /**
    * Creates the dialog <code>DlgTimeStampRFC3161</code>.
    */
    private final SecSignerPanel
    createTimeStampDialog(boolean includeSignature)
    {
        TimestampPage panel;
        String msg;

        msg = null;
        // The timestamp page gets the context's text when a context exists, and null otherwise.
        if (null != this.signatureModel.getContext()) msg = this.signatureModel.getContext().getText();
        // The flag distinguishes `DlgTimeStampRFC3161Sig` (true) from `DlgTimeStampRFC3161`
        // (false).
        panel = new TimestampPage(msg, includeSignature);
        panel.setProcessMgr(this);
        panel.setSecSignerProcessMgr(this.signatureModel);
        panel.initLayout();

        panel.setStatusText(lookupText(10000007));
        panel.setActivePanel(createUnitPanel(false, false));
        panel.setForwardTarget("DlgShowEncrRcv");
        panel.setBackTarget("DlgShowSignature");
        panel.setSelectedIndex(5);

        return panel;
    }

    /**
    * Creates the dialog <code>DlgTimeStampChoice</code>.
    */
    private final SecSignerPanel
    createTimeStampChoiceDialog()
    {
        TimeStampDialog panel;

        if (null != this.signatureModel.getContext())
        ;
        panel = new TimeStampDialog();
        panel.setProcessMgr(this);
        panel.setSecSignerProcessMgr(this.signatureModel);
        panel.initLayout();

        panel.setStatusText(lookupText(10000007));
        panel.setActivePanel(createUnitPanel(false, false));
        panel.setForwardTarget("DlgShowEncrRcv");
        panel.setBackTarget("DlgShowSignature");
        panel.setSelectedIndex(5);

        return panel;
    }

    /**
    * Creates the dialog <code>DlgOCSP</code>.
    */
    private final SecSignerPanel
    createOcspDialog()
    {
        OcspPanel panel;
        String shortInfo;

        panel = new OcspPanel();
        panel.setProcessMgr(this);
        panel.setSecSignerProcessMgr(this.signatureModel);
        panel.initLayout();

        shortInfo = lookupText(91000054);
        panel.setStatusText(shortInfo);

        panel.setActivePanel(createUnitPanel(false, false));
        panel.setForwardTarget(null);
        panel.setBackTarget("DlgVerifySignature");
        panel.setSelectedIndex(3);

        return panel;
    }

    /**
    * Creates the dialog <code>LoadFileTBS</code>.
    */
    private final SecSignerPanel
    createLoadFileDialog()
    {
        LoadDocumentPanel panel;
        String info;
        // Set as soon as this page is built, so any signer page created later offers `LoadFileTBS`
        // as its back target.
        tbsLoaded = true;

        panel = new LoadDocumentPanel();
        panel.setProcessMgr(this);
        panel.setSecSignerProcessMgr(this.signatureModel);
        panel.initLayout();

        info = lookupText(10000013);
        panel.setStatusText(info);

        panel.setActivePanel(createUnitPanel(false, false));
        panel.setForwardTarget("DlgInitSigner");
        panel.setBackTarget(null);
        panel.setSelectedIndex(1);

        return panel;
    }
    
    /**
    * Creates the dialog <code>DlgInitSigner</code>.
    */
    private final SecSignerPanel
    createInitSignerDialog()
    {
        SignaturePanel panel;
        String info;

        panel = new SignaturePanel();
        panel.setProcessMgr(this);
        panel.setSecSignerProcessMgr(this.signatureModel);
        panel.initLayout();

        info = lookupText(10000009);
        panel.setStatusText(info);

        // Only this page enables both sidebar flags; the sign page enables only the second flag,
        // and all other pages disable both.
        panel.setActivePanel(createUnitPanel(true, true));
        panel.setForwardTarget("DlgSignDoc");
        // The back target is null unless the document-loading page was created earlier in this
        // host's life.
        panel.setBackTarget(tbsLoaded?"LoadFileTBS":null);
        panel.setSelectedIndex(1);

        return panel;
    }

    /**
    * Creates the dialog <code>DlgPDFAnnotation</code>.
    */
    private final SecSignerPanel
    createPdfAnnotationDialog()
    {
        SignatureAnnotationPanel panel;
        String info;

        panel = new SignatureAnnotationPanel();
        panel.setProcessMgr(this);
        panel.setSecSignerProcessMgr(this.signatureModel);
        panel.initLayout();

        info = lookupText(10000016);
        panel.setStatusText(info);

        panel.setActivePanel(createUnitPanel(false, false));
        // After the annotation position is chosen, the flow continues to the PDF sign page, which
        // is the same page type as `DlgSignDoc`.
        panel.setForwardTarget("DlgSignPdf");
        panel.setBackTarget("DlgInitSigner");
        panel.setSelectedIndex(1);

        return panel;
    }

    /**
    * Creates the dialog <code>DlgAttributeCert</code>.
    */
    private final SecSignerPanel
    createAttributeCertDialog()
    {
        AttributeCertDialog panel;
        String info;

        panel = new AttributeCertDialog();
        panel.setProcessMgr(this);
        panel.setSecSignerProcessMgr(this.signatureModel);
        panel.initLayout();

        info = lookupText(10000010);
        panel.setStatusText(info);

        panel.setActivePanel(createUnitPanel(false, false));
        // The attribute certificate page sits between the signer setup and signing, as steps back
        // and forward show.
        panel.setForwardTarget("DlgSignDoc");
        panel.setBackTarget("DlgInitSigner");
        panel.setSelectedIndex(2);

        return panel;
    }

    /**
    * Creates the dialog <code>DlgSignDoc</code>.
    */
    private final SecSignerPanel
    createSignDocDialog()
    {
        SignDocSwingDialog panel = new SignDocSwingDialog();
        panel.setProcessMgr(this);
        panel.setSecSignerProcessMgr(this.signatureModel);
        panel.initLayout();
        String info = lookupText(91000048);

        
        panel.setStatusText(info);
        panel.setActivePanel(createUnitPanel(false, true));
        
        // After signing, the flow goes to showing the signature, and from there to the encryption
        // recipients.
        panel.setForwardTarget("DlgShowSignature");
        panel.setBackTarget("DlgInitSigner");
        panel.setSelectedIndex(3);
        return panel;
    }

    private final SecSignerPanel
    createShowSignatureDialog()
    {
        SignaturePage panel = new SignaturePage();
        panel.setProcessMgr(this);
        panel.setSecSignerProcessMgr(this.signatureModel);
        panel.initLayout();
        String info = lookupText(91000049);
        panel.setStatusText(info);
        panel.setActivePanel(createUnitPanel(false, false));
        panel.setForwardTarget("DlgShowEncrRcv");
        panel.setBackTarget("DlgSignDoc");
        panel.setSelectedIndex(4);
        return panel;
    }

    private final SecSignerPanel
    createShowEncrRcvDialog()
    {
        CertificatePage panel = new CertificatePage();
        panel.setProcessMgr(this);
        panel.setSecSignerProcessMgr(this.signatureModel);
        panel.initLayout();
        String info = lookupText(10000014);
        panel.setStatusText(info);
        panel.setActivePanel(createUnitPanel(false, false));
        panel.setForwardTarget("");
        panel.setBackTarget("DlgShowSignature");
        panel.setSelectedIndex(4);

        return panel;
    }

    /**
    * Creates the dialog <code>Info</code>.
    */
    private final SecSignerPanel
    createInfoDialog()
    {
        CertificateDetailsPage panel = new CertificateDetailsPage(30, 30);
        panel.setProcessMgr(this);
        panel.setSecSignerProcessMgr(this.signatureModel);
        panel.initLayout();
        panel.setActivePanel(createUnitPanel(false, false));
        panel.setForwardTarget(null);
        // The back target is taken from `getPageKey()` when the page is built, so the page returns
        // to whatever page was current at that moment.
        panel.setBackTarget(getPageKey());
        panel.setSelectedIndex(-1);

        return panel;
    }

    /**
    * Creates the dialog <code>DlgConnectorConfig</code>.
    */
    public SecSignerPanel
    createConnectorConfigDialog()
    {
        InfoPage panel = new InfoPage();
        panel.setProcessMgr(this);
        panel.setSecSignerProcessMgr(this.signatureModel);
        panel.initLayout();
        panel.setActivePanel(createUnitPanel(false, false));
        panel.setForwardTarget(null);
        // Unlike the other pages, this status text is a literal rather than a message resource
        // lookup.
        panel.setStatusText("Konnektor-Konfiguration");
        panel.setBackTarget(getPageKey());
        panel.setSelectedIndex(0);

        return panel;
    }

    //////////////////////////////////////////////////////////////////////////////
    // Implementation data
    //////////////////////////////////////////////////////////////////////////////

    
    /** Signature model object. */
    private MultiSignProcess signatureModel;

    /** Whether the page <code>LoadFileTBS</code> has been created. */
    private boolean tbsLoaded;
    
    //////////////////////////////////////////////////////////////////////////////
    // Interface methods
    //////////////////////////////////////////////////////////////////////////////

    /**
    * Loads the signature records and other sign parms.
    * 
    * @param app		The application instance.
    * @param callback		An optional callback.
    * @param col		An array of signature records.
    * @param chains		An optional certificate chain to check.
    * @param toBeSigned		The optional document to be signed.
    * @param attributeCert	An optional attribute certificate.
    * @param encRecipients	Optional encryption recipients.
    *  
    * @see MultiSignProcess#load(SignerApplication, SignatureCallback, SignatureRecord[], byte[][], byte[], byte[], byte[][])
    * 
    * @throws SecSignerException On errors.
    */
    public void
    loadSignatureRecords
        (
        SignerApplication app,
        SignatureCallback callback,
        SignatureRecord col[],
        byte chains[][],
        byte toBeSigned[],
        byte attributeCert[],
        byte encRecipients[][]
        )
    throws SecSignerException
    {
        // The base host is initialized first, because the root window fetched next comes from it.
        super.initialize(app);

        Window owner = getRootWindow();
        // Every call creates a fresh model, replacing any model and state from an earlier call.
        signatureModel = new MultiSignProcess(owner);
        signatureModel.initialize(app, callback, col,  chains, toBeSigned, attributeCert, encRecipients);

        // This setting chooses between streaming each document from its file and reading it fully
        // into memory.
        boolean reusePrivateDocuments = app.getSettings().isSignStreamFromFileName();
        // `col` must be non-null and hold at least one record, since `col[0]` is read after this
        // loop. Records are visited from last to first.
        for (int i1 = col.length - 1 ; i1 >= 0 ; i1--)
        {
            SignatureRecord record = col[i1];

            // Only records with neither document bytes nor a document stream are filled in from a
            // file.
            if (!(null != record.getDocument() || null !=  record.getDocumentStream()))
            {
                String fname;

                // A document URL takes precedence over a document file name.
                fname = record.getDocumentUrl();
                if (null == fname) fname = record.getDocumentFileName();

                if (null != fname) // Try to load the input document
                {
                    try
                    {
                        int formatType = record.getSignatureFormatType();

                        if (reusePrivateDocuments)
                        {
                            // Streaming is refused for format types 3, 4 and 6, with a message
                            // naming the format; any other type opens a `FileInputStream` on the
                            // name.
                            switch (formatType)
                            {
                                case 3:
                                    throw new SecSignerException(-1, CertificateMessages.formatMessage(10010008, "PDF"));
                                case 4:
                                    throw new SecSignerException(-1, CertificateMessages.formatMessage(10010008, "XML-DSig"));
                                case 6:
                                    throw new SecSignerException(-1, CertificateMessages.formatMessage(10010008, "TIFF"));
                                default:
                                record.setDocumentStream(new FileInputStream(fname));
                                Logger.info("Sign document stream from file '" + fname + "'.");
                            }
                        }
                        else
                        {
                            // When the whole file is read, its content is checked against the
                            // declared format before the record accepts it.
                            byte document[] = FileUtil.readFileBytes(fname);
                            if (null != document)
                            {
                                if (formatType == 3 && !StringUtil.isPdf(document))
                                {
                                    // The log shows at most the first 20 bytes as text. For
                                    // example, a 500-byte file logs bytes 0 through 19, and a
                                    // zero-length file logs "empty".
                                    Logger.error("Document is not a PDF document: " +
                                                (document.length < 1
                                                    ? "empty"
                                                    : (document.length > 20) ? new String(document, 0, 20) : new String(document)));

                                    throw new SecSignerException(-1, CertificateMessages.getMessage(94000204));
                                }
                                else if (formatType == 4 && !StringUtil.isXml(document, null))
                                {
                                    Logger.error("Document is not a XML document: " +
                                                (document.length < 1
                                                    ? "empty"
                                                    : (document.length > 20) ? new String(document, 0, 20) : new String(document)));

                                    throw new SecSignerException(-1, CertificateMessages.getMessage(94000205));
                                }
                                else if (formatType == 6)
                                {
                                    if (!StringUtil.isTiff(document))
                                    {
                                        Logger.error("Document is not a TIFF document.");
                                        throw new SecSignerException(-1, CertificateMessages.getMessage(94000206));
                                    }
                                }
                            }
                            // This runs even when the read returned null, so the record's document
                            // is then set to null.
                            record.setDocument(document);
                            Logger.info("Successfully read document from file '" + fname + "'.");
                        }
                    }
                    catch (IOException ie)
                    {
                        // I/O failures, including a missing file, are only logged, while a
                        // `SecSignerException` from the checks above propagates to the caller.
                        Logger.info("Could not read document from file '" + fname + "': " + ie);
                    }
                }
            }

            // An earlier signature is read only when the record has none and the named file
            // exists; a missing file is just logged.
            if (null == record.getSignature()) // Try to load the input (old) signature
            {
                String fname;

                fname = record.getSignatureUrl();
                if (null == fname) fname = record.getSignatureFileName();

                if (null != fname)
                {
                    if (FileUtil.fileExists(fname)) // Check for an existing sig file
                    {
                        try
                        {
                            byte oldSig[] = FileUtil.readFileBytes(fname);
                            record.setSignature(oldSig);

                            Logger.info("Successfully read signature from file '" + fname + "'.");
                        }
                        catch (IOException ie)
                        {
                            Logger.info("Could not read signature from file '" + fname + "': " + ie);
                        }
                    }
                    else Logger.info("Signature file '" + fname + "' does not exist.");
                }
            }
        }

        // Only the first record decides the opening page.
        SignatureRecord rec = col[0];
        boolean showOldSig = app.getSettings().isCheckOldSignatures();

        // Without document data, the loading page comes first. With data, an existing old
        // signature together with the setting forces signer selection; otherwise the records and
        // settings decide.
        if (null == rec.getDocument() &&  null == rec.getDocumentStream()) { showPage("LoadFileTBS");}
        else
        {
        if (null != rec.getOldSignature() && showOldSig) showPage("DlgSelectSigner");
        else showPage(determineNextDialog(app, col, showOldSig));
        }

        centerWindow();
    }

    //////////////////////////////////////////////////////////////////////////////
    // Additional methods
    //////////////////////////////////////////////////////////////////////////////

    /**
    * Determines the next dialog.
    * 
    * <p>If <code>showOld</code> is set and one of the XML or PDF records is already signed,
    * <code>DlgSelectSigner</code> is selected.</p>
    * 
    * @param app	The application.
    * @param col	The signature records.
    * @param showOld	Whether already signed documents are checked.
    * 
    * @return the Id for the next dialog.
    * 
    * @throws SecSignerException On errors.
    */
    private final String determineNextDialog(SignerApplication app, SignatureRecord col[], boolean showOld)
    throws SecSignerException
    {
        String dlgNext;
        int signatype = 0; // 0=?, 3=PDF, 4= xmlDsig
        // `positionAvailable` becomes true at the first PDF record whose annotation has a nonzero
        // position.
        boolean annotationMode = app.getSettings().isAddPdfAnnotation(), positionAvailable = false; // true if position params are set
            
        // This stays the result unless an already-signed document returns early, eIDAS settings
        // apply, or auto-commit picks a sign page.
        dlgNext = "DlgInitSigner";
        int len = null == col ? 0 : col.length;
        for (int i1 = 0 ; i1 < len ; i1++)
        {
            SignatureRecord rec = col[i1];
            int algo = rec.getSignatureFormatType();

            // Format types 3 and 4 are inspected only when `showOld` is true; otherwise
            // `signatype` stays 0 for every record.
            if (showOld  && algo == 4)
            {
                signatype = 4;
                byte doc[] = rec.getDocument();
                if (null != doc)
                {
                    try
                    {
                        // The model parses its document rather than the record's bytes; a non-null
                        // result sends the flow to signer selection.
                        if (null != signatureModel.parseDocument())
                        {
                            // The record index is passed to `setTimeout` only when there is more
                            // than one record.
                            if (len > 1) signatureModel.setTimeout(i1);
                            return "DlgSelectSigner";
                        }
                    }
                    catch (Exception e)
                    {
                        // A parse failure is logged, and the loop moves on to the next record.
                        Logger.info("Cannot parse XML document: " + e);
                    }
                }
            }
            else if (showOld && algo == 3)
            {
                signatype = 3;
                boolean alreadySigned;
                PdfDocument pdf;
                byte document[] = rec.getDocument();

                alreadySigned = false;
                try
                {
                    // If the PDF cannot be parsed, the document is treated as unsigned and
                    // processing of the record continues.
                    pdf = new PdfDocument(document);
                    alreadySigned = pdf.getSignatureCount() > 0;
                }
                catch (ParseException | PdfException ex)
                {
                    Logger.exception(ex);
                    Logger.warn("Could not determine whether the PDF document is signed: " + ex.getMessage());
                }
                
                // An already-signed PDF passes its index to `setTimeout` and ends the search with
                // signer selection.
                if (alreadySigned)
                {
                    // Document is already signed
                    signatureModel.setTimeout(i1);
                    return "DlgSelectSigner";
                }
                else if (annotationMode && rec.getPDFAnnotation() != null)
                {
                    if (0 != rec.getPDFAnnotation().getPdfSigPosition())
                    {
                        // Only the first record with a position passes its index to `setTimeout`;
                        // later ones just keep the flag set.
                        if (!positionAvailable) signatureModel.setTimeout(i1);
                        positionAvailable = true;
                    }
                }
                else if (!annotationMode && rec.getPDFAnnotation() == null)
                    rec.setPDFAnnotation(signatureModel.createAnnotation());
            }
        }
        // When both an eIDAS server URL and an eIDAS server name are configured, they take
        // precedence over auto-commit.
        if (null != app.getSettings().getEidasSignatureServerUrl() && null != app.getSettings().getEidasSignatureServerName())
        {
            dlgNext = "DlgShowDocumentForEIDAS";
        }
        else if (app.getSettings().isAutoCommitInit() && app.isReady())
            switch (signatype)
            {
                case 0:
                case 3:
                    if (!positionAvailable && signatype == 3 && annotationMode) dlgNext = "DlgPDFAnnotation";
                    else dlgNext = "DlgSignDoc";
                break;
                
                case 4:
                    dlgNext = "DlgSignDoc";
                break;

                default:
                // Error with signature format
                throw new SecSignerException("unknown signType " + signatype);
            }

        return dlgNext;
    }

    /**
    * Reads the message for the specified resource ID.
    * 
    * @param resid The message Id.
    * 
    * @return the message for this Id.
    */
    public static String
    lookupText(int resid)
    {
        // Static, so pages can fetch message texts without a controller instance.
        return CertificateMessages.getMessage(resid);
    }

    //////////////////////////////////////////////////////////////////////////////
    // Private methods
    //////////////////////////////////////////////////////////////////////////////

    /**
    * Highlights the sign unit with the given index in the sign menu.
    * 
    * @param sid		The index of the sign unit.
    */
    final void
    displaySignUnit(int sid)
    {
        int page;
        SignUnit sus[];

        sus = signatureModel.getOwner().getCertificateEntries();
        // With no units the menu falls back to page 0; otherwise the index wraps, so `sid` 5 with
        // 3 units selects page 2.
        if (null == sus || sus.length == 0)
        {
            Logger.info("displaySignUnitId without sign units.");
            page = 0;
        }
        else page = sid % sus.length;

        CardReaderSelectPanel sideBar = getSideBar();
        // Sidebars of other types ignore the request.
        if (sideBar instanceof SignMenuPanel) sideBar.setPage(page);
    }

    /**
    * Passes the busy state to the sign menu.
    * 
    * @param busy		The busy state.
    */
    final void
    setBusy(boolean busy)
    {
        CardReaderSelectPanel sideBar = getSideBar();
        // The busy flag is passed unchanged to `setNavVisible`; other sidebar types are left
        // untouched.
        if (sideBar instanceof SignMenuPanel) sideBar.setNavVisible(busy);
    }
}
