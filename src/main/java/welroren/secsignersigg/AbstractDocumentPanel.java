/*
 * Base wizard page that shows the signature records of the current signing model, either in a
 * ZKS-specific panel or in the generic DocumentViewer. initLayout builds the viewer and view
 * button from the settings, and onShow chooses which view fills the middle panel. refresh
 * validates the model, updates the buttons and loads the document contents into the viewer.
 * Selection callbacks from the viewer update selectionFlags and allSelected before calling the
 * onStateChanged hook. The view button, or the auto-show setting, opens the record at the viewer's
 * current index in an external application.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import welroren.xml.dsig.XPathTransformFilter;

/**
 * Base panel that shows the documents to sign.
 */
public abstract class AbstractDocumentPanel extends WizardDialog implements ThumbnailListener {
    /**
     * Must be set before initLayout runs, because initLayout reads its settings. refresh and the
     * error dialogs also use it without a null check.
     */
    protected SignerApplication processMgr2;

    protected boolean unused;
    private SmartCardHost smartCardHost;
    /**
     * Overwritten from the settings in initLayout. When true, loadDocuments gives the viewer the
     * record bytes; when false, it gives a generated HTML summary.
     */
    protected boolean rawDocuments = true;
    /**
     * While false, onSelect marks each selected index in selectionFlags.
     */
    protected boolean selectionTracked;
    /** flags of the documents the user has selected */
    protected boolean[] selectionFlags;
    /**
     * Passed with selectionFlags to ArrayUtils.allChecked each time allSelected is recomputed.
     */
    protected int selectionCount;
    /**
     * When false, allSelected is forced to false. With a MultiSignProcess model it also makes
     * onShow pass null node paths and filters to the ZKS view.
     */
    protected boolean allowViewSwitch = true;
    /**
     * Recomputed in refresh, onSelect and onResize.
     */
    protected boolean allSelected = true;
    protected boolean ready;
    protected WrappedLabel textLabel = new WrappedLabel();
    /**
     * This field and the other wasVisible fields are snapshots written by hideViews and read by
     * restoreViews. Before the first hideViews they hold false.
     */
    boolean wasVisibleLabel;

    protected ImageLabel arrowImage = new ImageLabel();
    private JLabel titleLabel = new JLabel();
    /**
     * Created in initLayout and released in onFinish. loadDocuments, showDocumentExternal and
     * initComponents assume it is present.
     */
    protected DocumentViewer documentView;
    boolean wasVisibleDocument;
    /**
     * The view that onShow last installed, either the ZKS panel or documentView. hideViews and
     * restoreViews toggle this one.
     */
    protected JPanel currentView;
    /**
     * When non-null, setContent places it in front of the content view.
     */
    protected SignProgressPanel progressPanel;
    private JCheckBox checkBox = new JCheckBox();
    private JLabel infoLabel = new JLabel();
    boolean wasVisibleButton;
    protected IconButton viewButton;

    protected AbstractDocumentPanel() {
        super(32, 99);
    }

    protected AbstractDocumentPanel(int icontype) {
        super(30, icontype);
    }

    @Override
    public void initLayout() {
        super.initLayout();
        ConfigOptions cfg = this.processMgr2.getSettings();
        rawDocuments = cfg.isRawDocumentMode();
        ResourceJar res = this.theme.getResources();
        // create buttons:
        this.viewButton = this.theme.createButtonWithFallback("gfx/b_anzeigen_off.gif",
                "gfx/b_anzeigen_on.gif", getString(91000002),
                71);
        this.documentView = new DocumentViewer(this.theme);
        documentView.setVisible(false);
        documentView.applyOptions(cfg);
        documentView.setListener(this);
        documentView.setBackground(Color.white);
        documentView.setBorder(BorderFactory.createLineBorder(this.dialogBorderColor));
        documentView.setOpaque(true);
        documentView.setDocumentInfoVisible(true);
        // Decoding of the view mode: 2 and 3 select raster, and any even value sets four. So mode
        // 2 gives raster and four, 3 gives raster only, 0 gives four only, and 1 gives neither.
        int mode = cfg.getViewMode();
        boolean raster = (mode == 2)
                          || (mode == 3);
        boolean four = (mode % 2 == 0);
        documentView.setViewMode(cfg.getViewLayout(), raster,
                       four);
        // Runs after viewButton and documentView exist, because initComponents positions and
        // colours both.
        initComponents();
        this.arrowImage.setIconResolver(res);
        this.arrowImage.setNormalIconPath("gfx/pfeil.gif");
    }

    @Override
    public void onShow() {
        // The ZKS view is tried only if there is at least one record and every record has the ZKS
        // document type. A null or empty array leaves detectZKS false and uses the default viewer.
        SignatureRecord[] records = getDocumentManager().getSignatureRecords();
        int len = (null == records) ? 0 : records.length;
        boolean detectZKS = len > 0;
        for (int i = 0; i < len; i++) {
            detectZKS &= SecSignerConstants.SIGNDATATYPE_ZKS.equals(records[i].getDocumentType());
        }
        if (detectZKS) {
            XPathTransformFilter[][] transformFilters = new XPathTransformFilter[len][];
            String[] signNodePaths = new String[len];
            String[] charsets = new String[len];
            String[] urls = new String[len];
            byte[][] docs = new byte[len][];
            // urls and docs start as null so that prepareDocuments can fill them. Any docs slot it
            // leaves null is filled from the record's own bytes just below.
            for (int i = 0; i < len; i++) {
                urls[i] = null;
                docs[i] = null;
                charsets[i] = records[i].getCharset();
                signNodePaths[i] = records[i].getXmlDSigNodePath();
                transformFilters[i] = records[i].getXmlDSigTransformFilter();
            }
            // templates and filenames stay all null unless a subclass's prepareDocuments fills
            // them.
            String[] templates = new String[len];
            String[] filenames = new String[len];
            prepareDocuments(urls, filenames, templates, docs);
            for (int i = 0; i < len; i++) {
                if (null == docs[i]) {
                    docs[i] = records[i].getDocument();
                }
            }
            try {
                // The ZKS panel is installed before setDocuments is called. If anything in this
                // block throws, the message dialog is shown and execution falls through to replace
                // it with documentView.
                ZksDocumentPanel view2 = new ZksDocumentPanel(getWidth(), this);
                setContent(view2);
                // The model's getHeight value is passed as the panel's maximum height. Elsewhere
                // the same value serves as the current document index.
                int maxHeight = getDocumentManager().getHeight();
                // When view switching is off and the model is a MultiSignProcess, node paths and
                // transform filters are passed as null.
                boolean forLogging = (!this.allowViewSwitch
                                      && (getDocumentManager() instanceof MultiSignProcess));
                view2.setDocuments(urls, filenames, templates, docs,
                                   charsets, (forLogging) ? null : signNodePaths,
                                   (forLogging) ? null : transformFilters, maxHeight);
                this.currentView = view2;
                // Returning here keeps the default viewer from replacing the ZKS view.
                return;
            } catch (Exception e) {
                this.processMgr2
                    .getGuiFactory()
                    .createMessageDialog(getParentWindow(),
                                    "Mindestens ein XML-Dokument entspricht nicht der ZKS-Spezifikation. "
                                                    + " Die Dokumente werden als Liste dargestellt: "
                                                    + e.getMessage()).setVisible(true);
            }
        }
        // use default viewer:
        this.currentView = this.documentView;
        documentView.setVisible(true);
        setContent(this.documentView);
    }

    /**
     * Places the arrow, text label and view button at fixed pixel bounds in the inherited top and
     * button panels. The label font depends on bottomLineEnabled.
     */
    protected void initComponents() {
        this.arrowImage.setBounds(0, 16, 13, 11);
        this.topPanel.add(this.arrowImage);
        // init label
        this.textLabel.setText(".");
        this.textLabel.setFont((this.bottomLineEnabled) ? this.boldFont : this.normalFont);
        // first line below body start:
        this.textLabel.setBounds(15, 14, 535, 24);
        this.topPanel.add(this.textLabel);
        //  init viewButton
        this.viewButton.setLocation(273, 72);
        this.viewButton.setToolTipText(getString(10250002));
        this.buttonPanel.add(this.viewButton);
        this.titleLabel.setBackground(this.dialogBackgroundColor);
        this.checkBox.setBackground(this.dialogBackgroundColor);
        this.infoLabel.setBackground(this.dialogBackgroundColor);
        this.documentView.setBackground(this.dialogBackgroundColor);
        this.documentView.setForeground(this.dialogForegroundColor);
        // Shortcuts:
        this.viewButton.setMnemonic('A');
        getForwardButton().setMnemonic('S');
        // The label's mnemonic target is the forward button, which carries the 'S' shortcut.
        this.textLabel.setLabelFor(getForwardButton());
        ViewDocumentListener listener = new ViewDocumentListener();
        this.viewButton.addActionListener(listener);
    }

    @Override
    public void refresh() {
        // The view button is shown only if the setting allows it. A validation failure is only
        // logged, and the refresh continues with the remaining steps.
        boolean filesServedBySigner = this.processMgr2.getSettings()
                .isShowDisplayDocButton();
        this.viewButton.setVisible(filesServedBySigner);
        try {
            getDocumentManager().validate();
        } catch (OperationException e) {
            Logger.logException(e);
        }
        // With view switching off this is always false. Otherwise it is true only when allChecked
        // accepts the first selectionCount flags.
        this.allSelected = (this.allowViewSwitch && ArrayUtils.allChecked(this.selectionFlags, this.selectionCount));
        enableForwardButton();
        enableBackButton();
        // call external viewer:
        if (this.processMgr2.getSettings()
                .isAutoShowDocInSign()) {
            showDocumentExternal();
        }
        // Loading whole documents can exhaust the heap. The error is caught so the page stays
        // usable, and the user sees the maximum-memory description.
        try {
            loadDocuments();
        } catch (OutOfMemoryError e) {
            Logger.logException(e);
            String errMsg = AbstractSecSigner.getMaxMemoryDescription();
            Logger.logError(errMsg);
            this.processMgr2.getGuiFactory().createMessageDialog(getParentWindow(), errMsg).setVisible(true);
        }
    }

    /**
     * Uses the model's getHeight as the index, the same value loadDocuments passes to
     * setDocumentIndex.
     */
    protected int getCurrentDocumentIndex() {
        return getDocumentManager().getHeight();
    }

    /**
     * Builds one DocumentContent per record, so records must be non-null here, unlike in onShow. A
     * record with a stream gets a fixed UTF-8 message. Otherwise it gets either its raw bytes and
     * charset, or an HTML summary.
     */
    protected void loadDocuments() {
        SignatureRecord[] records = getDocumentManager().getSignatureRecords();
        String msg = null;
        DocumentContent[] docs = new DocumentContent[records.length];
        for (int i = 0; i < records.length; i++) {
            if (null != records[i].getDocumentStream()) {
                docs[i] = new DocumentContent(
                                              StringUtil.toUtf8Bytes(getString(10280029)),
                                              "UTF-8", records[i].getDocumentFileName());
            } else if (this.rawDocuments) {
                docs[i] = new DocumentContent(records[i].getDocument(),
                                              records[i].getCharset(), records[i].getDocumentFileName());
            } else {
                // The summary holds a message, the file name, a line break, a size message with
                // the length, and a closing message. For example, a 2048-byte record reads "...
                // 2048 bytes".
                msg = "<html>" + getString(10280024)
                      + " " + records[i].getDocumentFileName() + "<br>";
                msg += getString(10280025) + " "
                       + records[i].getDocument().length + " bytes<br><br>";
                msg += (getString(10280026) + "</html>");
                docs[i] = new DocumentContent(StringUtil.toUtf8Bytes(msg),
                                              "UTF-8", records[i].getDocumentFileName());
            }
        }
        if (!this.documentView.isVisible()) {
            this.documentView.setVisible(true);
        }
        // The contents are replaced first, then the viewer moves to the model's current index.
        documentView.setDocuments(docs, false);
        documentView.setDocumentIndex(getDocumentManager().getHeight());
    }

    /**
     * Hook called by onShow only for ZKS records. Each array has one slot per record, and a
     * subclass may fill any of them.
     */
    protected void prepareDocuments(String[] urls, String[] filenames, String[] contentTypes,
                                    byte[][] docs) {// to be overwritten
    }

    /**
     * Rebuilds the middle panel in this order: the optional progress panel, a 15-pixel spacer, the
     * content, then a 25-pixel spacer. validate then lays the panel out again.
     */
    private final void setContent(Component comp) {
        this.middlePanel.removeAll();
        if (progressPanel != null) {
            this.middlePanel.add(this.progressPanel);
        }
        this.middlePanel.add(Box.createRigidArea(new Dimension(15, 0)));
        this.middlePanel.add(comp);
        this.middlePanel.add(Box.createRigidArea(new Dimension(25, 0)));
        this.middlePanel.validate();
    }

    protected Rectangle getViewBounds() {
        return this.middlePanel.getBounds();
    }

    protected abstract void onSelectionChanged(int i);

    /* (non-Javadoc)
     * @see welroren.secsignersigg.ThumbnailListener#onSelect(int)
     */
    @Override
    public void onSelect(int index) {
        // The subclass is notified before the flag is set. The index must lie within
        // selectionFlags.
        onSelectionChanged(index);
        if (!this.selectionTracked
            && (null != this.selectionFlags)) {
            this.selectionFlags[index] = true;
        }
        this.allSelected = this.allowViewSwitch
                           && ArrayUtils.allChecked(this.selectionFlags, this.selectionCount);
        onStateChanged();
    }

    /* (non-Javadoc)
     * @see welroren.secsignersigg.ThumbnailListener#onToggle(int)
     */
    @Override
    public void onToggle(int index) {
    }

    /* (non-Javadoc)
     * @see welroren.secsignersigg.ThumbnailListener#onResize(int, int)
     */
    @Override
    public void onResize(int oldSize, int newSize) {
        // After marking, allSelected is recomputed and onStateChanged is called, in the same way
        // as onSelect.
        if ((null != this.selectionFlags) && (oldSize < this.selectionFlags.length)) {
            // oldSize is used as an index only when it is less than the length of selectionFlags.
            this.selectionFlags[oldSize] = true;
        }
        this.allSelected = this.allowViewSwitch
                           && ArrayUtils.allChecked(this.selectionFlags, this.selectionCount);
        onStateChanged();
    }

    protected void onStateChanged() {
    }

    @Override
    protected void onCancel() {
        // State is cleared first. With a smartCardHost, the cancel only stops its search and never
        // reaches super.onCancel.
        clearState();
        if (null != this.smartCardHost) {
            this.smartCardHost.cancelSearch();
        } else {
            super.onCancel();
        }
    }

    @Override
    public void onFinish() {
        // The null check means a second onFinish skips resetting the viewer but still reaches the
        // superclass.
        if (null != this.documentView) {
            documentView.reset();
            this.documentView = null;
        }
        super.onFinish();
    }

    public void hideViews() {
        // Each visibility is saved before hiding so restoreViews can bring back the exact earlier
        // state. A second hideViews without a restore in between overwrites the snapshot with
        // false.
        this.wasVisibleLabel = this.textLabel.isVisible();
        this.textLabel.setVisible(false);
        if (null != this.currentView) {
            this.wasVisibleDocument = this.currentView.isVisible();
            this.currentView.setVisible(false);
        }
        this.wasVisibleButton = this.viewButton.isVisible();
        this.viewButton.setVisible(false);
    }

    public void restoreViews() {
        this.textLabel.setVisible(this.wasVisibleLabel);
        if (null != this.currentView) {
            this.currentView.setVisible(this.wasVisibleDocument);
        }
        this.viewButton.setVisible(this.wasVisibleButton);
    }

    @Override
    public void setVisible(boolean b) {
        // Hiding clears state before the superclass handles visibility; showing does not.
        if (!b) {
            clearState();
        }
        super.setVisible(b);
    }

    class ViewDocumentListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The source check keeps the listener tied to the view button.
            if (e.getSource() == AbstractDocumentPanel.this.viewButton) {
                showDocumentExternal();
            }
        }
    }

    final void showDocumentExternal() {
        // call external viewer:
        byte[] doc = null;
        // The viewer's current index selects the record and is also handed to setTimeout. It must
        // be a valid index into the record array.
        int documentRaster = this.documentView.getIndex();
        getDocumentManager().setTimeout(documentRaster);
        SignatureRecord record = getDocumentManager().getSignatureRecords()[documentRaster];
        String type = null;
        String filename = record.getDocumentFileName();
        String charset = null;
        // A record backed by a stream has no bytes here. The user only gets a message, doc stays
        // null, and nothing is opened.
        boolean filesServedBySigner = record.getDocumentStream() != null;
        if (filesServedBySigner) {
            this.processMgr2
                .getGuiFactory()
                .createMessageDialog(getParentWindow(),
                                getString(10280029)).setVisible(true);
        } else {
            doc = record.getDocument();
            charset = record.getCharset();
            // detectExtension may already return an extension from the file name, the URL or the
            // content.
            type = MultiSignProcess.detectExtension(record.getDocumentFileName(),
                                                    record.getDocumentUrl(), doc);
        }
        if (null != doc) {
            // Content sniffing runs only when neither a filename nor a type is known. The tests
            // run in order and the first match wins, so a document that passes both the HTML and
            // XML tests becomes ".html".
            if ((null == filename) && (null == type)) { // so far nothing detected
                if (StringUtil.isHtml(doc, charset)) {
                    type = ".html";
                } else if (StringUtil.isPdf(doc)) {
                    type = ".pdf";
                } else if (StringUtil.isXml(doc, charset)) {
                    type = ".xml";
                } else if (StringUtil.isRtf(doc, charset)) {
                    type = ".rtf";
                } else if (StringUtil.isZip(doc)) {
                    type = ".zip";
                } else if (StringUtil.isTiff(doc)) {
                    type = ".tif";
                } else if (StringUtil.isTextBytes(doc, charset)) {
                    type = ".txt";
                }
            }
            // With no name and no type, the document is only logged as undetectable.
            if ((null == filename) && (null == type)) {
                Logger.logInfo("Cannot get document type for document " + documentRaster
                            + " to call external application.");
            } else {
                Logger.logInfo("Show document "
                            + documentRaster
                            + " with "
                            + ((null != type) ? ("extension '" + type)
                                            : ("filename '" + filename)) + "' in external viewer.");
                try {
                    // A known extension wins over the filename: showFileDirect takes the type, and
                    // otherwise showFile takes the name.
                    if (null != type) {
                        getDocumentManager().showFileDirect(type, doc);
                    } else {
                        getDocumentManager().showFile(filename, null, doc);
                    }
                } catch (Exception e) {
                    // A failure to launch is logged and shown to the user with the exception
                    // message appended.
                    Logger.logInfo("Error in show doc: " + e.getMessage());
                    Logger.logException(e);
                    this.processMgr2
                        .getGuiFactory()
                        .createMessageDialog(getParentWindow(),
                                        getString(90000018)
                                                        + e.getMessage()).setVisible(true);
                }
            }
        }
    }

    /**
     * The inherited process manager must be a SignatureModel, or the cast throws
     * ClassCastException.
     */
    public SignatureModel getDocumentManager() {
        return (SignatureModel) super.getSecSignerProcessMgr();
    }

    /**
     * Hook called from onCancel and from setVisible(false).
     */
    protected void clearState() {
    }
}
