/*
 * Builds the smart card pages of a PageHost from string page IDs. Each page gets this factory as
 * its process manager and the shared SmartCardHandler, and it shows an InitSelectPanel as its
 * active panel. Pages link to each other through the same IDs in their back targets.
 * showInitDialog or showPinDialog must run first, because they create the handler that every page
 * builder dereferences. The host title tracks the last built page ID, except for "Info".
 */
package welroren.secsignersigg;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

public final class SmartCardDialogFactory extends PageHost {

    /**
     * Replaced by each show call; pages built afterwards share the new instance.
     */
    private SmartCardHandler smartCardHandler;

    public SmartCardDialogFactory(JFrame root) {
        super(root);
    }

    public SmartCardDialogFactory(JDialog root) {
        super(root);
    }

    public SmartCardDialogFactory(Window owner, JPanel parent) {
        super(owner, parent);
    }

    @Override
    public SecSignerPanel createPage(String pageID) {
        // A null pageID returns null and leaves the title unchanged.
        SecSignerPanel dialog = null;

        if (null != pageID) {
            // Cleared only for "Info", so that page keeps the title of the page it was opened
            // over.
            boolean modified = true;
            switch (pageID) {
                case "DlgInitSmartcard":
                    dialog = createInitSmartcardDialog();
                    break;
                case "ChangePin":
                    // Mode numbers match showPinDialog: 0 change PIN, 1 PUK unblock, 2 transport
                    // PIN.
                    dialog = createPinChangeDialog(0);
                    break;
                case "ChangeTransPin":
                    dialog = createPinChangeDialog(2);
                    break;
                case "UnblockWithPuk":
                    dialog = createPinChangeDialog(1);
                    break;
                case "TransPinEntry":
                    dialog = createTransportPinEntryDialog();
                    break;
                case "TransportPINBlocked":
                    dialog = createTransportPinBlockedDialog();
                    break;
                case "PukEntry":
                    dialog = createPinDialog(true);
                    break;
                case "PinEntry":
                    dialog = createPinDialog(false);
                    break;
                case "Info":
                    modified = false;
                    dialog = createInfoDialog();
                    break;
                case "DlgConnectorConfig":
                    dialog = createConnectorConfigDialog();
                    break;
                default: 
                    // Unknown IDs throw rather than return null; the message holds the ID and this
                    // host's string form.
                    throw new NullPointerException("Dialog-ID '" + pageID + "' not defined in " + this);
            }
            if (modified) {
                this.title = pageID;
            }
        }
        return dialog;
    }

    /**
     * Create a WelroRen select dialog.
     *
     * @param init true if this is a hardware initialization dialog
     * @param keyAttribute true if KeyID required
     * @return dialog
     */
    private final CardReaderSelectPanel createSelectDialog(boolean init, boolean keyAttribute) {
        int numReaders = 0;
        // The reader count is the length of the owner's certificate entry array; a null array
        // counts as 0.
        SignUnit[] readerList = this.smartCardHandler.getOwner().getCertificateEntries();
        if (null != readerList) {
            numReaders = readerList.length;
        }
        // Every page uses InitSelectPanel, whatever the init and keyAttribute flags are.
        InitSelectPanel select = new InitSelectPanel(numReaders, init, keyAttribute);
        // Both managers must be set before buildLayout, which reads the manager's context and
        // height.
        select.setProcessMgr(this);
        select.setSecSignerProcessMgr(this.smartCardHandler);
        select.buildLayout();
        select.setPage(getProgress());
        return select;
    }

    /**
     * Create the smart card initialization dialog.
     *
     * @return dialog
     */
    private final SecSignerPanel createInitSmartcardDialog() {
        SignaturePanel dialog = new SignaturePanel();
        dialog.setProcessMgr(this);
        dialog.setSecSignerProcessMgr(this.smartCardHandler);
        dialog.initLayout();

        // The only builder that passes true for both init and keyAttribute.
        boolean mode = true; // init
        boolean keyAttribute = true;

        dialog.setStatusText(getResourceString(91000042));
        dialog.setActivePanel(createSelectDialog(mode, keyAttribute));
        dialog.setForwardTarget("");
        dialog.setBackTarget(null);
        dialog.setSelectedIndex(1);
        return dialog;
    }

    /**
     * Create the dialog for changing a smart card PIN.
     *
     * @return dialog
     */
    private SecSignerPanel createPinChangeDialog(int mode) {
        // The mode is passed on unchanged from createPage.
        SmartCardPinChangeDialog dialog = new SmartCardPinChangeDialog(mode);
        dialog.setProcessMgr(this);
        dialog.setSecSignerProcessMgr(this.smartCardHandler);
        dialog.initLayout();

        boolean init = false; // change smart card PIN
        boolean keyAttribute = false;

        dialog.setStatusText(getResourceString(91000042));
        dialog.setActivePanel(createSelectDialog(init, keyAttribute));
        dialog.setBackTarget(null);
        dialog.setSelectedIndex(0);
        return dialog;
    }

    private final SecSignerPanel createTransportPinEntryDialog() {

        // Same set-up as the PIN change page, except for the page class and status text.
        PinChangePage dialog = new PinChangePage();
        dialog.setProcessMgr(this);
        dialog.setSecSignerProcessMgr(this.smartCardHandler);
        dialog.initLayout();

        boolean init = false;
        boolean keyAttribute = false;

        dialog.setStatusText(getResourceString(92000109));
        dialog.setActivePanel(createSelectDialog(init, keyAttribute));
        dialog.setForwardTarget("");
        dialog.setBackTarget(null);
        dialog.setSelectedIndex(0);
        return dialog;
    }

    private final SecSignerPanel createTransportPinBlockedDialog() {
        // Shares the transport PIN status text with the entry page.
        PinChangeInfoPage dialog = new PinChangeInfoPage();
        dialog.setProcessMgr(this);
        dialog.setSecSignerProcessMgr(this.smartCardHandler);
        dialog.initLayout();

        boolean init = false;
        boolean keyAttribute = false;

        dialog.setStatusText(getResourceString(92000109));
        dialog.setActivePanel(createSelectDialog(init, keyAttribute));
        dialog.setForwardTarget("");
        dialog.setBackTarget(null);
        dialog.setSelectedIndex(0);
        return dialog;
    }

    private final SecSignerPanel createPinDialog(boolean blocked) {
        // The flag is true for "PukEntry" and false for "PinEntry".
        PinChangeWizardDialog dialog = new PinChangeWizardDialog(blocked);
        dialog.setProcessMgr(this);
        dialog.setSecSignerProcessMgr(this.smartCardHandler);
        dialog.initLayout();

        boolean init = false;
        boolean keyAttribute = false;

        dialog.setStatusText(getResourceString(92000110));
        dialog.setActivePanel(createSelectDialog(init, keyAttribute));
        dialog.setForwardTarget("");
        // Back leads to the "ChangePin" page, which is rebuilt through createPinChangeDialog(0).
        dialog.setBackTarget("ChangePin");
        dialog.setSelectedIndex(0);
        return dialog;
    }

    private final SecSignerPanel createInfoDialog() {

        CertificateDetailsPage dialog = new CertificateDetailsPage(40, 40);
        dialog.setProcessMgr(this);
        dialog.setSecSignerProcessMgr(this.smartCardHandler);
        dialog.initLayout();
        dialog.setActivePanel(createSelectDialog(false, false));
        dialog.setForwardTarget(null);
        // The back target is the host's page key at the time this page is built.
        dialog.setBackTarget(getPageKey());
        dialog.setSelectedIndex(-1);
        return dialog;
    }

    /**
     * Reached through the connector label of InitSelectPanel; Back returns to the initialisation
     * page.
     */
    public SecSignerPanel createConnectorConfigDialog() {
        InfoPage dialog = new InfoPage();
        dialog.setProcessMgr(this);
        dialog.setSecSignerProcessMgr(this.smartCardHandler);
        dialog.initLayout();

        dialog.setActivePanel(createSelectDialog(false, false));
        dialog.setForwardTarget(null);
        dialog.setStatusText("Konnektor-Konfiguration");
        dialog.setBackTarget("DlgInitSmartcard");
        dialog.setSelectedIndex(0);
        return dialog;
    }

    /**
     * Order matters: initialize sets up the root window, the handler is built on that window and
     * opened with the callback, and only then is a page built that uses it.
     */
    public void showInitDialog(SignerApplication root, CompletionListener callback) {
        super.initialize(root);
        Window window = this.getRootWindow();
        this.smartCardHandler = new SmartCardHandler(window);
        this.smartCardHandler.open(root, callback);
        this.showPage("DlgInitSmartcard"); // Show DlgInitSmartcard
        centerWindow();
    }

    public void showPinDialog(SignerApplication root, CompletionListener callback, int mode) {
        super.initialize(root);
        Window window = this.getRootWindow();
        this.smartCardHandler = new SmartCardHandler(window);
        this.smartCardHandler.open(root, callback);

        // Modes other than 0..2 show no page, but the window is still centred.
        switch (mode) {
            case 0:
                this.showPage("ChangePin"); // Show ChangePin
                break;
            case 1:
                this.showPage("UnblockWithPuk"); // Show UnblockWithPuk
                break;
            case 2:
                this.showPage("ChangeTransPin"); // Show ChangeTransPin
                break;
            default:
                break;
        }
        centerWindow();
    }

    /**
     * Static, so message IDs can be resolved without a factory instance.
     */
    public static String getResourceString(int resid) {
        return CertificateMessages.getMessage(resid);
    }
}
