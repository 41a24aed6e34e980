/*
 * Lets the user attach one document to each signature record of a multi-sign process. buildLayout
 * reads the settings to decide how many rows to build: one per configured description, or one row
 * when none are configured. Each row holds a path field, an open button, an optional description
 * field and optional delete and view buttons, all inside a scroll pane. A single
 * SignatureActionListener maps every click, or Enter in a path field, back to its row index and
 * calls loadDocument, clearRecord or showDocument, which write into the records array shared with
 * the process model. refreshState and updateFocus run after every load and on refresh, and
 * onForwardClicked can drop records that have no document before advancing.
 */
package welroren.secsignersigg;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class LoadDocumentPanel extends WizardDialog {
    private SignerApplication controller;
    /**
     * Number of rows. It equals the number of configured descriptions, or 1 when there are none,
     * and must match the model's record count.
     */
    private int signatureCount = 1;
    /**
     * The process model's own array, filled in place by loadDocument and clearRecord, one entry
     * per row index.
     */
    private SignatureRecord[] records;
    private IconButton[] openButtons;
    /**
     * Entries stay null when the delete option or the view option is off, so callers null-check
     * before use.
     */
    private IconButton[] deleteButtons;
    private IconButton[] viewButtons;


    /**
     * Separate description column, used only when inlineNames is false. In inline mode the path
     * field shows the row's default description until a file is loaded.
     */
    private JTextField[] fileNameFields;
    private JTextField[] pathFields;
    private WrappedLabel headerLabel = new WrappedLabel();
    private WrappedLabel hintLabel = new WrappedLabel();
    private WrappedLabel warningLabel = new WrappedLabel();
    private ImageLabel arrowIcon = new ImageLabel();
    private boolean showFullPath;
    private List<String> defaultNames;
    /**
     * True means descriptions are shown inside the path fields. buildLayout forces it to false
     * when any row's description is configured as editable.
     */
    private boolean inlineNames = true;
    private boolean hasDefaultNames;
    /**
     * When false, onForwardClicked removes records without a document before the wizard advances.
     */
    private boolean keepEmptyRecords;

    @Override
    public void initLayout() {
        super.initLayout();
        buildLayout();
    }

    private final void buildLayout() {

        // Must be set before any settings are read below, and loadDocument and refreshState rely
        // on it later.
        this.controller = getDocumentModel().getOwner();
        ResourceJar resourceJar = theme.getResources();
        setLayout(null);

        headerLabel.setFont(boldFont);
        headerLabel.setBounds(15, 45, 535, 20);
        add(headerLabel);

        hintLabel.setFont(normalFont);
        hintLabel.setBounds(15, 65, 535, 40);
        add(hintLabel);

        warningLabel.setFont(normalFont);
        // Places the warning 24 px tall just above the bottom button area. repaint recomputes the
        // same position from the real parent height.
        int maxY = getProcessMgr().getContentHeight() - getProcessMgr().getChromeHeight();
        warningLabel.setBounds(15, maxY - buttonBottomOffset - 24, 535, 24);
        warningLabel.setVisible(false);
        add(warningLabel);

        arrowIcon.setBounds(0, 47, 13, 11);
        add(arrowIcon);

        ConfigOptions config = this.controller.getSettings();

        String headerText = config.getLoadDocumentHeader(getString(10320001));

        headerLabel.setText(headerText);

        // The header is shown only when the inherited bottomLineEnabled flag is set.
        headerLabel.setVisible(bottomLineEnabled);

        String hintText = config.getLoadDocumentText(getString(10320002));
        hintLabel.setText(hintText);

        SignatureActionListener listener = new SignatureActionListener();

        arrowIcon.setIconResolver(resourceJar);
        arrowIcon.setNormalIconPath("gfx/pfeil.gif");

        this.headerLabel.setForeground(dialogForegroundColor);
        this.hintLabel.setForeground(dialogForegroundColor);
        this.warningLabel.setForeground(dialogForegroundColor);

        defaultNames = new ArrayList<String>();

        // Reads descriptions until the first null. If index -1 has a value it replaces index 0,
        // and reading continues at 1: values at -1, 1 and 2 give i = 3 and three names, and index
        // 0 is never read.
        int i = 0;
        String name;
        name = config.getLoadDocumentDescription(-1);
        if (null == name) {
            name = config.getLoadDocumentDescription(0);
        }
        while (name != null) {
            i++;
            defaultNames.add(name);
            name = config.getLoadDocumentDescription(i);
        }

        this.keepEmptyRecords = config.isReturnEmptyRecordsForDocumentLoading();
        this.showFullPath = config.isShowPathForDocumentLoading();
        boolean deletable = config.isDeleteOptionForDocumentLoading();
        boolean viewable = config.isShowOptionForDocumentLoading();
        this.inlineNames = config.isReplaceLabelForDocumentLoading();
        this.hasDefaultNames = (i > 0);
        boolean rightAligned = config.isSwitchLabelPositionForDocumentLoading();
        boolean borderless = !config.isLabelBorderForDocumentLoading();
        // For example, three configured descriptions give three rows; none gives a single unnamed
        // row.
        signatureCount = hasDefaultNames ? i : 1;

        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(null);
        contentPanel.setBackground(dialogBackgroundColor);
        contentPanel.setBorder(null);
        openButtons = new IconButton[signatureCount];
        deleteButtons = new IconButton[signatureCount];
        viewButtons = new IconButton[signatureCount];

        pathFields = new JTextField[signatureCount];
        if (!this.inlineNames) {
            fileNameFields = new JTextField[signatureCount];
        }

        // One editable description switches every row to the separate description column.
        for (i = 0; i < signatureCount; i++) {
            if (config.isAlterDescriptionForDocumentLoading(i)) {
                this.inlineNames = false;
                break;
            }
        }

        // Rows and records are paired by index, so a size mismatch is fatal. With 3 descriptions
        // and 2 records the message is "ERROR: 3 != 2" and the JVM exits with status 1 after the
        // dialog closes.
        records = getDocumentModel().getSignatureRecords();
        if (records == null || this.signatureCount != records.length) {
            String msg = "ERROR: " + this.signatureCount + " != " + (records == null ? 0 : records.length);
            this.controller.getGuiFactory().createMessageDialog(getParentWindow(), msg).setVisible(true);
            System.exit(1);
        }

        // Rows are 30 px apart; fields sit 1 px lower than the buttons. Left-aligned inline mode
        // puts the open button at x 0, the path at 145, delete at 445 and view at 520. With a
        // description column, the description sits at 145, the path at 300, delete at 600 and view
        // at 675.
        for (i = 0; i < signatureCount; i++) {
            if (!inlineNames) {
                fileNameFields[i] = new JTextField(hasDefaultNames ? defaultNames.get(i) : "");
                fileNameFields[i].setForeground(dialogForegroundColor);
                fileNameFields[i].setFont(normalFont);
                fileNameFields[i].setEditable(config.isAlterDescriptionForDocumentLoading(i));
                fileNameFields[i].setBounds(rightAligned ? 0 : 145, 30 * i + 1, 150, 20);
                contentPanel.add(fileNameFields[i]);
            }
            pathFields[i] = new JTextField(inlineNames && hasDefaultNames ? defaultNames.get(i) : "");
            pathFields[i].setForeground(dialogForegroundColor);
            pathFields[i].setFont(normalFont);
            if (borderless) {
                pathFields[i].setBorder(null);
            }

            // Pressing Enter in a path field loads the typed path through the shared listener.
            pathFields[i].addActionListener(listener);
            pathFields[i].setBounds((inlineNames ? 0 : 155) + (rightAligned ? 0 : 145), 30 * i + 1, 295, 20);
            contentPanel.add(pathFields[i]);
            openButtons[i] = theme.createButtonWithFallback("gfx/b_signaturdokument_oeffnen_off.gif",
                    "gfx/b_signaturdokument_oeffnen_on.gif", getString(91000026), 136);
            openButtons[i].setLocation(rightAligned ? (inlineNames ? 305 : 460) : 0, 30 * i);
            openButtons[i].setCursor(handCursor);
            openButtons[i].addActionListener(listener);
            contentPanel.add(openButtons[i]);
            if (deletable) {
                deleteButtons[i] = theme.createButtonWithFallback("gfx/b_loeschen_off.gif", "gfx/b_loeschen_on.gif",
                        "löschen", 71);
                deleteButtons[i].setLocation(inlineNames ? 445 : 600, 30 * i);
                deleteButtons[i].setCursor(handCursor);
                deleteButtons[i].addActionListener(listener);
                // Delete and view stay hidden until loadDocument fills this row.
                deleteButtons[i].setVisible(false);
                contentPanel.add(deleteButtons[i]);
            }
            if (viewable) {
                viewButtons[i] = theme.createButtonWithFallback("gfx/b_anzeigen_off.gif",
                        "gfx/b_anzeigen_on.gif", getString(91000002), 71);
                viewButtons[i].setLocation(inlineNames ? 520 : 675, 30 * i);
                viewButtons[i].setCursor(handCursor);
                viewButtons[i].addActionListener(listener);
                viewButtons[i].setVisible(false);
                contentPanel.add(viewButtons[i]);
            }
        }

        // The panel's preferred height is 30 px per row, so the scroll pane scrolls once rows
        // exceed its height. The pane is 17 px wider than the panel.
        int innerWidth = getProcessMgr().getContentWidth() - 272;
        int scrollpaneWidth = innerWidth + 17;
        int scrollpaneHeight = getProcessMgr().getContentHeight() - 236;
        contentPanel.setPreferredSize(new Dimension(innerWidth, 30 * this.signatureCount));

        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setBounds(15, 105, scrollpaneWidth, scrollpaneHeight);
        scrollPane.setViewportView(contentPanel);
        scrollPane.setBorder(null);
        add(scrollPane);
        // Index 0 always exists because signatureCount is at least 1.
        this.openButtons[0].setMnemonic('L');
    }

    /**
     * Casts the inherited process manager; any other manager type would throw ClassCastException.
     */
    private final MultiSignProcess getDocumentModel() {
        return (MultiSignProcess) super.getSecSignerProcessMgr();
    }

    @Override
    public void refresh() {
        // State comes first so that the focus choice and the forward button's accessible name use
        // the current visibility.
        refreshState();
        updateFocus();
        updateAccessibleName();
    }

    /**
     * The forward button's accessible name is the hint text when the hint is visible, otherwise an
     * empty string.
     */
    private final void updateAccessibleName() {
        StringBuilder accName = new StringBuilder();
        if (this.hintLabel.isVisible()) {
            accName.append(this.hintLabel.getText());
        }
        getForwardButton().getAccessibleContext().setAccessibleName(accName.toString());
    }

    @Override
    public void repaint() {
        // Swing can call repaint before field initialisers have run, hence the null checks. Parent
        // heights below 496 are treated as 496 when placing the warning.
        int oHeight = null == getProcessMgr() || null == getParent() ? 0 : getParent().getHeight();
        if (oHeight > 0) {
            int maxY = Math.max(oHeight, 496) - getProcessMgr().getChromeHeight();
            if (null != this.warningLabel) {
                this.warningLabel.setLocation(15, maxY - buttonBottomOffset - 24);
            }
        }
        super.repaint();
    }

    /**
     * Focuses the open button of the first empty row, or the forward button once every row holds a
     * document.
     */
    private final void updateFocus() {
        if (null != this.openButtons && this.openButtons.length > 0) {
            int index = findEmptySlot();
            if (index < 0) {
                focusComponent(getForwardButton());
            } else {
                focusComponent(this.openButtons[index]);
            }
        }
    }

    /**
     * A row counts as empty only when it has neither bytes nor a stream. Returns -1 when all rows
     * are filled or records is null.
     */
    private final int findEmptySlot() {
        int numberOfRecords = null == records ? 0 : records.length;
        int index = -1;
        for (int i = 0; i < numberOfRecords; ++i) {
            if (null == records[i].getDocument() &&
                    null == records[i].getDocumentStream()) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Counts rows holding either in-memory bytes or a stream; this is the opposite test of
     * findEmptySlot.
     */
    private final int countFilledRecords() {
        int filled = 0;
        int numberOfRecords = null == records ? 0 : records.length;
        for (int i = 0; i < numberOfRecords; ++i) {
            if (null != records[i].getDocument() ||
                    null != records[i].getDocumentStream()) {
                ++filled;
            }
        }
        return filled;
    }

    private final void refreshState() {
        boolean display;

        boolean flag = this.controller.getSettings().isAllowEmptyDocuments();
        final int numberOfRecords = countFilledRecords();

        // When empty documents are allowed, one filled row is enough; otherwise every row must be
        // filled. For example, 3 rows with 2 filled and no permission keeps forward hidden.
        display = flag ? numberOfRecords > 0 : numberOfRecords == records.length;

        // Fills the warning template with the plural form when more than one document is loaded,
        // else the singular form. The warning always shows and hides together with the forward
        // button.
        this.warningLabel
                .setText(getFormattedString(10320003,
                        getString(numberOfRecords > 1 ? 10320005 : 10320004)));

        this.warningLabel
                .setVisible(display);

        this.forwardButton.setVisible(display);
    }

    /**
     * With a null path the user picks a file in a chooser; otherwise the typed path is checked.
     * Any exception becomes a message dialog, and state and focus are refreshed in every case.
     */
    private final void loadDocument(int indexPosition, String path) {
        boolean requiresInputStream = false;
        String directory = null;
        String fileName = null;
        FileInputStream fileInputStream = null;

        try {
            if (null == path) {
                String processName = this.controller.getProfileName();
                if (null == processName) {
                    processName = getDocumentModel().getSignerName();
                }
                String defaultName = null;
                if (null != processName) {
                    // "fileopen:<name>" reads the document into memory, "streamfileopen[:<name>]" streams it
                    if (processName.startsWith("fileopen:")) {
                        // For example, "fileopen:report.pdf" drops its 9-character prefix and
                        // suggests "report.pdf". "streamfileopen:x" drops 15 characters and also
                        // turns on streaming, while bare "streamfileopen" streams with no
                        // suggested name.
                        defaultName = processName.substring(9);
                    } else if (processName.startsWith("streamfileopen")) {
                        requiresInputStream = true;
                        if (processName.startsWith("streamfileopen:")) {
                            defaultName = processName.substring(15);
                        }
                    }
                }

                FileSelection selection = this.controller.getResultForFile(defaultName, (File) null);
                if (null != selection) {
                    directory = selection.getDirectory();
                    fileName = selection.getFileName();
                }
            } else {
                // Missing paths and non-files raise IOExceptions that the catch below turns into
                // the error dialog.
                File candidate = new File(path);
                if (!candidate.exists()) {
                    throw new IOException(path + " does not exist.");
                }
                if (!candidate.isFile()) {
                    throw new IOException(path + " is not a file.");
                }
                // The separator is appended so that directory + fileName below forms a full path,
                // as with the chooser result.
                directory = candidate.getParent() + File.separator;
                fileName = candidate.getName();
            }

            if (null != directory && null != fileName) {
                String resolvedPath = directory + fileName;

                // Nothing is loaded when the size check fails.
                if (this.controller.isFileSizeAllowed(resolvedPath)) {
                    this.controller.setProfileName(resolvedPath);

                    if (requiresInputStream) {
                        // The stream is handed to the record and stays open. fileInputStream
                        // remains null in this branch, so the finally block does not close it.
                        this.records[indexPosition].setDocumentStream(new FileInputStream(resolvedPath));
                    } else {
                        // The in-memory path reads the whole file, closes the stream in finally,
                        // and records the extension that showDocument later needs.
                        fileInputStream = this.controller.openInputStream(resolvedPath);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        StreamUtils.copyStream(fileInputStream, baos);
                        byte[] documentBytes = baos.toByteArray();
                        this.records[indexPosition].setDocument(documentBytes);
                        this.records[indexPosition].setDocumentFileNameExtension(EnvPathUtils.getExtensionWithDot(fileName));
                    }

                    this.records[indexPosition].setDocumentFileName(fileName);
                    this.records[indexPosition].setDocumentUrl(resolvedPath);

                    // Default description for this row, or null when fewer descriptions than rows
                    // were configured.
                    String inlineName = (null == this.defaultNames || this.defaultNames.size() <= indexPosition)
                            ? null
                            : this.defaultNames.get(indexPosition);

                    String chosenDescription = this.inlineNames ? inlineName : this.fileNameFields[indexPosition].getText();

                    // A non-empty text in the description field wins; otherwise the configured
                    // default is stored.
                    this.records[indexPosition].setDescription(
                            StringUtil.isNullOrEmpty(chosenDescription)
                                    ? inlineName
                                    : chosenDescription);

                    // Italic marks a loaded row; clearRecord restores the normal font.
                    this.pathFields[indexPosition].setFont(this.italicFont);
                    this.pathFields[indexPosition].setText(this.showFullPath ? resolvedPath : fileName);

                    if (null != this.deleteButtons[indexPosition]) {
                        this.deleteButtons[indexPosition].setVisible(true);
                    }
                    if (null != this.viewButtons[indexPosition]) {
                        this.viewButtons[indexPosition].setVisible(true);
                    }

                    // Shown at once; refreshState at the end of the method then applies the
                    // empty-document rule.
                    this.forwardButton.setVisible(true);

                    focusComponent(getForwardButton());
                }
            }
        } catch (Exception e) {
            this.controller.getGuiFactory().createMessageDialog(getParentWindow(),
                            this.getString(90000029) + e.getMessage()).setVisible(true);
            updateFocus();
        } finally {
            if (null != fileInputStream) {
                try {
                    fileInputStream.close();
                } catch (java.io.IOException ex) {
                    Logger.logException(ex);
                }
            }
        }
        // Runs after success and failure alike, so the warning, forward button and focus always
        // reflect the records.
        refreshState();
        updateFocus();
    }

    /**
     * Reached only from a delete button, and those exist only when the delete option is on, so
     * deleteButtons at this index is non-null here. Both the bytes and the stream are reset so
     * that the row counts as empty again.
     */
    private final void clearRecord(int indexPosition) {
        this.records[indexPosition].setDocumentStream((InputStream) null);
        this.records[indexPosition].setDocument((byte[]) null);
        this.records[indexPosition].setDocumentFileNameExtension((String) null);
        this.records[indexPosition].setDocumentFileName((String) null);
        this.records[indexPosition].setDocumentUrl((String) null);
        // Restores the row's default description text in inline mode, or an empty field otherwise.
        this.pathFields[indexPosition].setText(this.inlineNames && this.hasDefaultNames
                ? this.defaultNames.get(indexPosition) : "");
        this.pathFields[indexPosition].setFont(this.normalFont);
        this.deleteButtons[indexPosition].setVisible(false);
        if (null != this.viewButtons[indexPosition]) {
            this.viewButtons[indexPosition].setVisible(false);
        }
    }

    /**
     * Only in-memory documents can be shown; a streamed record has no bytes, so the click does
     * nothing.
     */
    private final void showDocument(int indexPosition) {
        MultiSignProcess model = this.getDocumentModel();

        byte[] documentData = this.records[indexPosition].getDocument();

        if (null != documentData) {
            try {
                model.showFileDirect(this.records[indexPosition].getDocumentFileNameExtension(), documentData);
            } catch (java.io.UnsupportedEncodingException ex) {
                this.controller.getGuiFactory().createMessageDialog(this.getParentWindow(), ex.getMessage())
                        .setVisible(true);
            } catch (Exception e) {
                Logger.logException(e);
                this.controller.getGuiFactory().createMessageDialog(this.getParentWindow(), this.getString(90000018)
                        + e.getMessage()).setVisible(true);
            }
        }
    }

    @Override
    protected void onForwardClicked() {
        // For example, records [A, empty, B] become [A, B] in the same order and are handed to the
        // model. This panel's records field still points at the original array.
        if (!this.keepEmptyRecords) {
            SignatureRecord[] srcRecords = this.records;
            int numberOfRecords = (null == srcRecords) ? 0 : srcRecords.length;

            int filled = 0;
            for (int i = 0; i < numberOfRecords; ++i) {
                if (null != this.records[i] && (null != this.records[i].getDocument() || null != this.records[i].getDocumentStream())) {
                    ++filled;
                }
            }

            if (numberOfRecords > filled) {
                Logger.logInfo("Removing empty signature records.");
                int position = 0;
                SignatureRecord[] updatedRecords = new SignatureRecord[filled];

                for (int i = 0; i < numberOfRecords; ++i) {
                    if (null != this.records[i]
                            && (null != this.records[i].getDocument() || null != this.records[i].getDocumentStream())) {
                        updatedRecords[position] = this.records[i];
                        ++position;
                    }
                }

                this.getDocumentModel().setRecords(updatedRecords);
            }
        }

        super.goForward();
    }


    /**
     * Matches the event source by identity against every row's components. Null delete or view
     * entries never match, and Enter in a path field loads the text it contains.
     */
    class SignatureActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            int numberOfButtons = (null == openButtons) ? 0 : openButtons.length;
            for (int i = 0; i < numberOfButtons; ++i) {
                if (source == openButtons[i]) {
                    loadDocument(i, null);
                } else if (source == deleteButtons[i]) {
                    clearRecord(i);
                } else if (source == viewButtons[i]) {
                    showDocument(i);
                } else if (source == pathFields[i]) {
                    loadDocument(i, pathFields[i].getText());
                }
            }
        }
    }
}
