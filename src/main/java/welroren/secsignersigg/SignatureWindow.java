/*
 * Hosts the verify and sign wizard pages. initialize loads any missing signature or document bytes
 * into each SignatureRecord from its URL or file name and creates the SignatureController that
 * every page shares. It creates a SignatureDialogController only for encrypted or PDF input, then
 * asks the controller for the first page ID and shows it. createPage maps a page ID to a factory
 * method; each one wires this host and the shared controller into a new panel, calls initLayout,
 * attaches a fresh NavigationPanel, and sets the forward and back targets and the selected step
 * index. initialize must run before pages are created or confirm is called, since both use the
 * controller it creates.
 */
package welroren.secsignersigg;

import java.awt.Window;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A verify/sign window.
 */
public final class SignatureWindow extends PageHost {

    /**
     * Controller.
     */
    private SignatureController dialogState;
    /**
     * Dialog controller.
     */
    private SignatureDialogController dialogWindow;
    /**
     * Copied from pdfaSupport in initialize; it decides whether the verify page can go back to the
     * PDF/A page.
     */
    private boolean pdfaMode;

    public SignatureWindow(final JFrame frame) {
        super(frame);
    }

    public SignatureWindow(final JDialog dialog) {
        super(dialog);
    }

    public SignatureWindow(final Window win, final JPanel pnl) {
        super(win, pnl);
    }

    /**
     * @see PageHost#createPage(java.lang.String)
     */
    @Override
    public SecSignerPanel createPage(final String id) {
        // A null ID returns null and leaves the title unchanged.
        SecSignerPanel p = null;
        
        if (null != id) {
            // The title becomes the page ID for every page except DlgOCSP and Info, which keep the
            // previous title.
            boolean setTitle = true;
            switch(id) {
                case "Decrypt" :
                    p = createDecryptDialog();
                    break;
                case "DlgInitVerifier" :
                    p  = createInitVerifierDialog();
                    break;
                case "DlgDragAndDrop" :
                    p = createDragAndDropDialog();
                    break;
                case "DlgSelectSigner" :
                    p = createSelectSignerDialog();
                    break;
                case "DlgShowDokumentSelectSigner" :
                    p = createShowDocSelectDialog();
                    break;
                case "DlgVerifySignature" :
                    p = createVerifyDialog();
                    break;
                case "VerifySigDetail" :
                    p = createDetailDialog();
                    break;
                case "DlgSelectCert" :
                    p = createSelectCertDialog();
                    break;
                case "DlgOCSP" :
                    setTitle = false;
                    p = createOcspDialog();
                    break;
                case "DlgShowDocument" :
                    p = createShowDocumentDialog(false);
                    break;
                case "DlgPDFAVerification" :
                    p = createPdfaDialog();
                    break;
                // Builds the same panel type as DlgShowDocument; the flag changes only the back
                // target.
                case "ShowDocFromInit" :
                    p = createShowDocumentDialog(true);
                    break;
                case "Info" :
                    p = createInfoDialog();
                    setTitle = false;
                    break;
                case "DlgEvidence" :
                    p = createEvidenceDialog();
                    break;
                default:
                    // An unknown ID throws a NullPointerException that names the ID and this
                    // window instead of returning null.
                    throw new NullPointerException("Dialog-ID '" + id + "' not defined in " +
                        this);
            }

            if (setTitle) {
                this.title = id;
            }
        }

        return p;
    }

    /**
     * Creates navigation panel.
     *
     * @return Panel
     */
    private final CardReaderSelectPanel createNavigationPanel() {
        // Each page gets its own navigation panel. Both managers must be set before buildLayout,
        // because buildLayout reads the settings, height and factory through getProcessMgr.
        final NavigationPanel panel = new NavigationPanel();
        panel.setProcessMgr(this);
        panel.setSecSignerProcessMgr(this.dialogState);
        panel.buildLayout();
        return panel;
    }

    private final SecSignerPanel createPdfaDialog() {
        final SignatureStepPanel panel = new SignatureStepPanel();
        panel.setProcessMgr(this);
        panel.setSecSignerProcessMgr(this.dialogState);
        panel.initLayout();
        panel.setStatusText(getText(10000015));
        panel.setActivePanel(createNavigationPanel());
        panel.setForwardTarget("");
        panel.setBackTarget(null);
        // Selected indices run from -1 on the Info page to 2, and pages in the same step share an
        // index.
        panel.setSelectedIndex(0);
        return panel;
    }
    
    private final SecSignerPanel createDecryptDialog() {
        final DecryptPanel panel = new DecryptPanel();
        panel.setProcessMgr(this);
        panel.setSecSignerProcessMgr(this.dialogState);
        panel.initLayout();
        panel.setActivePanel(createNavigationPanel());
        panel.setForwardTarget(null);
        panel.setBackTarget(null);
        panel.setSelectedIndex(0);
        return panel;
    }

    private final SecSignerPanel createDragAndDropDialog() {
        final SignatureDocumentsDialog panel = new SignatureDocumentsDialog();
        panel.setProcessMgr(this);
        panel.setSecSignerProcessMgr(this.dialogState);
        panel.initLayout();
        panel.setStatusText(getText(10270010));
        panel.setActivePanel(createNavigationPanel());
        // The drag-and-drop and init-verifier pages both go forward to DlgVerifySignature and have
        // no back target.
        panel.setForwardTarget("DlgVerifySignature");
        panel.setBackTarget(null);
        panel.setSelectedIndex(0);
        return panel;
    }

    private final SecSignerPanel createInitVerifierDialog() {
        final VerificationInputDialog panel = new VerificationInputDialog();
        panel.setProcessMgr(this);
        panel.setSecSignerProcessMgr(this.dialogState);
        panel.initLayout();
        panel.setStatusText(getText(10270010));
        panel.setActivePanel(createNavigationPanel());
        panel.setForwardTarget("DlgVerifySignature");
        panel.setBackTarget(null);
        panel.setSelectedIndex(0);
        return panel;
    }

    private final SecSignerPanel createSelectSignerDialog() {
        final SignatureListPanel panel = new SignatureListPanel();
        panel.setProcessMgr(this);
        panel.setCanSign(false);
        panel.setSecSignerProcessMgr(this.dialogState);
        panel.initLayout();
        panel.setActivePanel(createNavigationPanel());
        panel.setForwardTarget(null);
        // The back target is fixed when the page is built: DlgInitVerifier if the controller
        // already reports verified, otherwise no back.
        panel.setBackTarget(this.dialogState.isVerified() ? "DlgInitVerifier" : null);
        panel.setSelectedIndex(1);
        return panel;
    }

    private final SecSignerPanel createVerifyDialog() {
        final VerifySignatureDialog panel = new VerifySignatureDialog();
        panel.setProcessMgr(this);
        panel.setSecSignerProcessMgr(this.dialogState);
        panel.initLayout();
        panel.setStatusText(getText(91000053));
        panel.setActivePanel(createNavigationPanel());
        panel.setForwardTarget(null);
        // Going back to the PDF/A page is possible only when initialize was called with
        // pdfaSupport true.
        panel.setBackTarget(this.pdfaMode ? "DlgPDFAVerification" : null);
        panel.setSelectedIndex(1);
        return panel;
    }

    private final SecSignerPanel createDetailDialog() {
        final VerifySigDetailDialog panel = new VerifySigDetailDialog(70, 40);
        panel.setProcessMgr(this);
        panel.setSecSignerProcessMgr(this.dialogState);
        panel.initLayout();
        panel.setStatusText(getText(91000053));
        panel.setActivePanel(createNavigationPanel());
        panel.setForwardTarget(null);
        panel.setBackTarget("DlgVerifySignature");
        panel.setSelectedIndex(1);
        return panel;
    }

    private final SecSignerPanel createEvidenceDialog() {
        final EvidenceDialog panel = new EvidenceDialog();
        panel.setProcessMgr(this);
        panel.setSecSignerProcessMgr(this.dialogState);
        panel.initLayout();
        panel.setStatusText(getText(10360001));
        panel.setActivePanel(createNavigationPanel());
        panel.setForwardTarget(null);
        // Going back from the evidence page leads to VerifySigDetail, whose evidence button opens
        // this page.
        panel.setBackTarget("VerifySigDetail");
        panel.setSelectedIndex(1);
        return panel;
    }

    private final SecSignerPanel createOcspDialog() {
        final OcspPanel panel = new OcspPanel();
        panel.setProcessMgr(this);
        panel.setSecSignerProcessMgr(this.dialogState);
        panel.initLayout();
        panel.setStatusText(getText(91000054));
        panel.setActivePanel(createNavigationPanel());
        panel.setForwardTarget(null);
        panel.setBackTarget("DlgVerifySignature");
        panel.setSelectedIndex(2);
        return panel;
    }

    private final SecSignerPanel createShowDocSelectDialog() {
        final DocumentSavePanel panel = new DocumentSavePanel();
        panel.setProcessMgr(this);
        panel.setSecSignerProcessMgr(this.dialogState);
        panel.initLayout();
        panel.setStatusText(getText(10270013));
        panel.setActivePanel(createNavigationPanel());
        // Only this show-document variant has a forward target, leading on to signer selection.
        panel.setForwardTarget("DlgSelectSigner");
        panel.setBackTarget(null);
        panel.setSelectedIndex(2);
        return panel;
    }

    private final SecSignerPanel createShowDocumentDialog(final boolean fromVerifierTool) {
        final DocumentSavePanel panel = new DocumentSavePanel();
        panel.setProcessMgr(this);
        panel.setSecSignerProcessMgr(this.dialogState);
        panel.initLayout();
        panel.setStatusText(getText(10270013));
        panel.setActivePanel(createNavigationPanel());
        panel.setForwardTarget(null);
        // Example: built from ShowDocFromInit, back returns to DlgInitVerifier; from
        // DlgShowDocument, back returns to DlgVerifySignature.
        panel.setBackTarget(fromVerifierTool ? "DlgInitVerifier" : "DlgVerifySignature");
        panel.setSelectedIndex(2);
        return panel;
    }

    private final SecSignerPanel createSelectCertDialog() {
        final CertificateListPanel panel = new CertificateListPanel();
        panel.setProcessMgr(this);
        panel.setSecSignerProcessMgr(this.dialogState);
        panel.initLayout();
        panel.setStatusText(getText(10270014));
        panel.setActivePanel(createNavigationPanel());
        panel.setForwardTarget(null);
        panel.setBackTarget("DlgVerifySignature");
        panel.setSelectedIndex(2);
        return panel;
    }

    private final SecSignerPanel createInfoDialog() {
        final CertificateDetailsPage page = new CertificateDetailsPage(40, 40);
        page.setProcessMgr(this);
        page.setSecSignerProcessMgr(this.dialogState);
        page.initLayout();
        page.setActivePanel(createNavigationPanel());
        page.setForwardTarget(null);
        // Back leads to the page key current when Info is created, so Info returns to the page
        // that opened it.
        page.setBackTarget(getPageKey());
        // -1 is the only negative index any page uses here.
        page.setSelectedIndex(-1);
        return page;
    }

    /**
     * Starts process.
     *
     * @param context Context
     * @param dialogCallback Dialog callback
     * @param callback Callback
     * @param records Signature records
     * @param setCertSupport {@code true}  if set cert is supported
     * @param evidenceRecords Evidence records
     * @param showDocSupport {@code true}  if show doc is supported
     * @param inputSupport {@code true}  if input is supported
     * @param pdfaSupport {@code true}  if P(D)F/A support
     * @param pdfSupport {@code true}  if P(D)F document
     */
    public void initialize(final SignerApplication context,
                           final SignatureDialogCallback dialogCallback,
                           final SignatureCallback callback,
                           final SignatureRecord[] records,
                           final boolean setCertSupport,
                           final byte[][] evidenceRecords,
                           final boolean showDocSupport,
                           final boolean inputSupport,
                           final boolean pdfaSupport,
                           final boolean pdfSupport) {
        // The base class is initialized first, before the root window and panel are read.
        super.initialize(context);

        // The root window may be null; the dialog-controller branch below then falls back to
        // getWindow and the panel.
        final Window window = getRootWindow();
        final JPanel panel = getPanel();

        // Create controller.
        this.dialogState = new SignatureController(window);

        // Read local files if necessary.
        final int signCount = null == records ? 0 : records.length;
        // Null records give a count of zero, so nothing is loaded and the controller still
        // receives null.
        for (int i = 0; i < signCount; i++) {
            final SignatureRecord sig = records[i];
            // Read signature bytes.
            if (null == sig.getSignature() && null == sig.getTimestamp()) {
                String f = sig.getSignatureUrl();
                if (null == f) {
                    f = sig.getSignatureFileName();
                }
                if (null != f) {
                    try {
                        final byte[] bytes = FileUtil.readFileBytes(f);
                        sig.setSignature(bytes);
                        Logger.logVerbose(" Successfully read signature from file '" + f + "'.");
                    } catch (IOException e) {
                        // A read failure is only logged; the record keeps no signature and the
                        // loop goes on to the next part.
                        Logger.logWarning(" Could not read signature from file '" + f + "': " + e);
                    }
                }
            }

            // Read document bytes.
            if (null == sig.getDocument() && null == sig.getDocumentStream()) {
                // Same rule for the document: it is loaded only when neither bytes nor a stream
                // are set, URL before file name.
                String f = sig.getDocumentUrl();
                if (null == f) {
                    f = sig.getDocumentFileName();
                }
                if (null != f) {
                    try {
                        final byte[] bytes = FileUtil.readFileBytes(f);
                        sig.setDocument(bytes);
                        Logger.logVerbose(" Successfully read document from file '" + f + "'.");
                    } catch (IOException e) {
                        Logger.logWarning(" Could not read document from file '" + f + "': " + e);
                    }
                }
            }
        }

        // The controller receives the records after the loading above, so it sees any bytes read
        // from files.
        this.dialogState.initialize(context, dialogCallback, callback, records,
                setCertSupport, evidenceRecords, inputSupport,
                pdfaSupport, pdfSupport);
        this.pdfaMode = pdfaSupport;

        // Create dialog window controller.
        if (this.dialogState.isEncrypted() || pdfSupport) {
            // dialogWindow is created only for encrypted or PDF input; otherwise it stays null and
            // confirm passes null on.
            if (null != window) {
                // Any non-JFrame root window is cast to JDialog, so another Window type would
                // throw ClassCastException.
                if (window instanceof JFrame) {
                    this.dialogWindow = new SignatureDialogController((JFrame) window);
                } else {
                    this.dialogWindow = new SignatureDialogController((JDialog) window);
                }
            } else {
                // With no root window, the host's own window and panel are used.
                this.dialogWindow = new SignatureDialogController(getWindow(), panel);
            }
        }

        // initial stays unassigned on both failure paths, which return before any page is shown.
        String initial;
        try {
            // Determine initial dialog.
            initial = this.dialogState.determineNextDialog(showDocSupport);
            } catch (ServiceException ex) {
                // A ServiceException marks verification as failed and shows no page.
                Logger.logException(ex);
                this.dialogState.failVerification();
                return;
            } catch (OutOfMemoryError e) {
                // On OutOfMemoryError a memory message is shown on the root window or the fallback
                // window, and then the controller is closed.
                Logger.logException(e);
                context.getGuiFactory().createMessageDialog((null == window) ? getWindow() : window,
                    AbstractSecSigner.getMaxMemoryDescription()).setVisible(true);
                this.dialogState.close();
            return;
        }

        // Show page.
        showPage(initial);
        // Centered after showPage, so the first page's size is used.
        centerWindow();
    }

    /**
     * Returns the dialog-state.
     *
     * @return the dialog-state
     */
    public SignatureController getDialogState() {
        return this.dialogState;
    }

    /**
     * Returns the i18n compatible text of the msg-n.
     *
     * @param n
     *            the number of the i18n
     * @return the i18n compatible text
     */
    public static String getText(final int n) {
        // Static, so any page can look up texts without a window instance.
        return CertificateMessages.getMessage(n);
    }

    /**
     * Confirms the dialog.
     *
     * @param setCertSupport {@code true} if set cert is supported
     * @throws ServiceException on failure
     */
    public void confirm(final boolean setCertSupport) throws SecSignerException {
        // Signing goes through the controller with dialogWindow, which is null unless initialize
        // saw encrypted or PDF input.
        this.dialogState.signDocument(this.dialogWindow, setCertSupport);
    }
}
