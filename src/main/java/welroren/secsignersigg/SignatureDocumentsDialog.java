package welroren.secsignersigg;

import java.awt.Color;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Dialog in which the user selects the document(s) to sign. Files are added by
 * dropping them onto the documents table, and the signature format is chosen
 * in a combo box. If a dropped file already contains a signature, a verify
 * button is shown.
 */
public class SignatureDocumentsDialog extends WizardDialog {

    private static final int DIALOG_LEFT_X = 30;
    private static final int DIALOG_LEFT_Y = 60;

    private ImageLabel arrowImage;
    private JLabel headerLabel;
    private JTable documentTable;
    private DocumentTableModel tableModel;
    private JComboBox<String> formatComboBox;
    private JLabel formatLabel;
    private IconButton verifyButton;

    public SignatureDocumentsDialog() {
        // Tell the dialog base class the position of the dialog.
        super(DIALOG_LEFT_X, DIALOG_LEFT_Y);
    }

    /**
     * Initialize the layout of the dialog.
     */
    @Override
    public void initLayout() {

        super.initLayout();
        ResourceJar il = theme.getResources();

        arrowImage = new ImageLabel();
        arrowImage.setIconResolver(il);
        arrowImage.setNormalIconPath("gfx/pfeil.gif");
        arrowImage.setBounds(0, 8, 13, 11);
        topPanel.add(arrowImage);

        headerLabel = new JLabel(getFormattedString(10600015, getString(10600023) + " "));

        headerLabel.setBounds(15, 4, 485, 20);
        headerLabel.setForeground(dialogForegroundColor);
        headerLabel.setBackground(dialogBackgroundColor);
        headerLabel.setFont(normalFont);
        topPanel.add(headerLabel);

        tableModel = new DocumentTableModel();
        documentTable = new JTable(tableModel);
        documentTable.addKeyListener(new DocumentTableKeyListener());
        documentTable.setFillsViewportHeight(true);
        JScrollPane documentTableScrollPane = new JScrollPane(documentTable);
        documentTableScrollPane.setBackground(Color.WHITE);
        documentTableScrollPane.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(5, 0, 5, 10),
                BorderFactory.createLineBorder(Color.BLACK)));
        new DropTarget(documentTableScrollPane,
                new FileDropListener());
        middlePanel.add(documentTableScrollPane);

        // Construct the combo-box containing the signature formats.
        int xPos = 0;
        int yPos = forwardButton.getY();
        formatLabel = new JLabel(CertificateMessages.getMessage(10600002) + ":");
        formatLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        formatLabel.setForeground(dialogForegroundColor);
        formatLabel.setBackground(dialogBackgroundColor);
        formatLabel.setFont(normalFont);
        formatLabel.setBounds(xPos, yPos - 30, 95, 20);
        this.buttonPanel.add(formatLabel);

        ConfigOptions settings = this.getController().getOwner().getSettings();
        final String[] formats = { //
                CertificateMessages.getMessage(10600016) + " ("
                        + settings.getPkcs7SignatureExtension() + ")", //
                CertificateMessages.getMessage(10600017) + " ("
                        + settings.getEmbeddedPkcs7SignatureExtension() + ")", //
                CertificateMessages.getMessage(10600018), //
                CertificateMessages.getMessage(10600019) + " ("
                        + settings.getXmlSignatureExtension() + ")", //
                CertificateMessages.getMessage(10600020) //
        };
        int selectedFormat = settings.getExePreselectedFormat();
        this.formatComboBox = new JComboBox<String>(formats);
        // Index 0 is selected before the stored index is applied, so the box shows a defined entry
        // before the stored choice is set.
        formatComboBox.setSelectedIndex(0);
        formatComboBox.setBounds(xPos + 140, yPos - 30, 265, 24);
        // The stored index must lie within the five entries of formats, otherwise setSelectedIndex
        // throws IllegalArgumentException.
        formatComboBox.setSelectedIndex(selectedFormat);
        this.buttonPanel.add(formatComboBox);

        // Now attach the actions to the buttons.
        theme.applyTextButton(forwardButton, getString(91000028), 71);
        forwardButton.setToolTipText(CertificateMessages.getMessage(10600022));
        forwardButton.setMnemonic('S');

        // The verify button makes only sense if signatures are
        // detected in the documents.
        this.verifyButton = theme.createTextButton(getString(91000053), 103);
        verifyButton.setToolTipText(CertificateMessages.getMessage(91000053));
        verifyButton.setMnemonic('V');
        verifyButton.setLocation(forwardButton.getX() - 150,
                forwardButton.getY());
        verifyButton.setVisible(false);
        verifyButton.addActionListener(new VerifyButtonListener());
        this.buttonPanel.add(verifyButton);
    }

    /**
     * Creates a signature record if a signature has been identified in the
     * file.
     * 
     * @param file The file to read. May be null.
     * @param readContent If the file or signature content should be read.
     *            Otherwise only try to identify if a supported signature is in
     *            the file.
     * @return The structure object containing the information about the read
     *         signature, or null if no signature was identified.
     * @throws IOException
     * @throws ParseException
     * @throws FileNotFoundException
     */
    private final SignatureRecord createSignatureRecord(File file,
            boolean readContent) throws IOException, ParseException,
            FileNotFoundException {

        // Null and directories yield no record, the same result as an unsigned file.
        if (null == file)
            return null;

        // Here we ignore directories.
        if (file.isDirectory())
            return null;

        boolean isSignedFile = false;
        ConfigOptions settings = this.getController().getOwner().getSettings();
        // Suffixes are lower-cased like the file name, so the comparison ignores case.
        String x1Ext = settings.getPdfSignatureExtension().toLowerCase();
        String x2Ext = settings.getXmlSignatureExtension().toLowerCase();
        String fileName = file.getName().toLowerCase();
        // Check if the file name indicates that the document is signed.
        if (EnvPathUtils.isPkcs7File(fileName) //
                || fileName.endsWith("-signed.pdf") //
                || fileName.endsWith(x1Ext) //
                || fileName.endsWith("-signed.xml") //
                || fileName.endsWith(x2Ext) //
                || fileName.endsWith("encrypted")) {
            isSignedFile = true;
        }

        SignatureRecord signatureRecord = null;
        byte[] buffer = null;
        if (!isSignedFile) {

            // Only PDF and XML files are read to look for embedded
            // signatures.
            if (fileName.endsWith("pdf") || fileName.endsWith("xml")) {

                // Read the complete file to the memory buffer.
                buffer = FileUtil.readFileBytes(file);
            }

            // The buffer stays null for files that are neither pdf nor xml by name; the content
            // checks are expected to reject null.
            if (StringUtil.isPdf(buffer)) {

                // Is the buffer content in PDF signature format?
                // Then the document contains at least one signature.
                try {
                    SignablePdf pdfSig = new SignablePdf(buffer);
                    if (pdfSig.getSignatureCount() > 0) {
                        isSignedFile = true;
                    }

                    // Release used resources.
                    pdfSig.reset();

                } catch (ParseException pex) {

                    // Not a PDF file.
                }
            }
            else if (StringUtil.isXml(buffer, "UTF-8")) {

                // Or is the buffer content in XML signature format?
                // Then the document contains at least one signature.
                try {
                    PdfSignatureData xmlSig = new PdfSignatureData(buffer);
                    if (xmlSig.getSignatureCount() > 0) {
                        isSignedFile = true;
                    }

                    // Release used resources.
                    xmlSig.close();

                } catch (ParseException pex) {

                    // Not an XML file.
                }
            }
        }

        if (isSignedFile) {

            // Create the signature structure.
            signatureRecord = new SignatureRecord();

            // If only the detection of a signature was requested, stop here.
            if (!readContent) {
                // Detection-only callers, such as a drop, get an empty record, which skips reading
                // large files.
                return signatureRecord;
            }

            // For a file flagged by its name alone, no buffer was read yet, so it is read here.
            if (null == buffer) {
                // Read the complete file to the memory buffer.
                buffer = FileUtil.readFileBytes(file);
            }
            signatureRecord.setSignature(buffer);

            String filePath = file.getAbsolutePath();
            signatureRecord.setSignatureFileName(EnvPathUtils
                    .getFileName(filePath));
            signatureRecord.setSignatureUrl(filePath);

            // PDF and XML signatures are embedded into the document itself.
            if (!StringUtil.isPdf(buffer)
                    && !StringUtil.isXml(buffer, null)) {

                boolean isCompleted = true;
                File signedFile = null;
                SignedData tempSign = null;
                try {
                    // Check if the document is embedded into the CMS signature.
                    tempSign = new SignedData(buffer);
                    isCompleted = tempSign.isComplete();
                } catch (Exception e) {}

                // If the signature is not complete with the signed document,
                // the signed document has to be found.
                if (!isCompleted) {

                    boolean exists = false;
                    signedFile = null;

                    // First try the signature file path without its
                    // extension.
                    int extIndex = filePath.lastIndexOf('.');
                    // The index must be greater than 0 so that a name starting with a dot does not
                    // strip down to an empty path.
                    if (extIndex > 0) {

                        String testFilePath = filePath.substring(0, extIndex);
                        if (null != testFilePath) {

                            File testFile = new File(testFilePath);
                            if (testFile.exists()) {
                                // A directory with the stripped name still sets signedFile, but
                                // exists stays false, so the search falls through to the name
                                // stored in the signature.
                                exists = !testFile.isDirectory();
                                signedFile = testFile;
                            }
                            else {
                                // Second way, look for a file with same prefix
                                // of file name, no matter of file extension.
                                signedFile = null;
                                File directory = file.getParentFile();
                                File[] fileArray = (null == directory) ? null
                                        : directory.listFiles();
                                int n = (null == fileArray) ? 0 : fileArray.length;
                                fileName = file.getName();
                                String signedName = EnvPathUtils
                                        .stripExtension(fileName);

                                for (int k = 0; k < n; k++) {

                                    File currentFile = fileArray[k];

                                    // If more than one file matches, none is
                                    // chosen.
                                    if (currentFile.isFile()) {

                                        String currentName = currentFile
                                                .getName();

                                        // Skip the file with the signature
                                        // itself and .tsr and .ors files.
                                        if (fileName
                                                .equalsIgnoreCase(currentName)
                                                || currentName.endsWith(".tsr")
                                                || currentName.endsWith(".ors")) {
                                            continue;
                                        }

                                        String currentSigned = EnvPathUtils
                                                .stripExtension(currentName);

                                        if (signedName
                                                .equalsIgnoreCase(currentSigned)) {

                                            // A second file with the same base name makes the
                                            // match ambiguous, so both the candidate and the found
                                            // flag are dropped and the stored signature name
                                            // decides instead.
                                            if (null != signedFile) {
                                                exists = false;

                                                signedFile = null;
                                                break;
                                            }

                                            exists = true;
                                            signedFile = currentFile;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Last, use the file name stored in the signature.
                    if (!exists) {

                        // tempSign stays null when the CMS parse throws; isCompleted then keeps
                        // its initial true, so this branch is only reached after a successful
                        // parse.
                        String signedName = tempSign.getSubjectName(0);
                        if (null != signedName) {

                            signedFile = new File(file.getParentFile(),
                                    signedName);
                            // The name taken from the signature is only accepted if it resolves to
                            // a regular file inside the signature's own directory.
                            exists = isInsideDirectory(file.getParentFile(),
                                    signedFile)
                                    && signedFile.exists()
                                    && signedFile.isFile();
                        }
                    }

                    if (exists) {

                        // The buffer held the signature until now; it is cleared so that it is not
                        // mistaken for the document when a stream is used instead.
                        buffer = null;
                        FileInputStream fileInputStream = null;

                        // For files lesser than 10 MBytes, we read them
                        // directly.
                        long maxReadFileSize = 10000000; // 10MB
                        // Files under 10,000,000 bytes are held in memory; larger ones are passed
                        // on as an open stream, which the record now owns and which is never
                        // closed here.
                        if (signedFile.length() < maxReadFileSize) {

                            Logger.logInfo("Reading signed file into buffer");

                            buffer = FileUtil.readFileBytes(signedFile);
                        }
                        else {

                            Logger.logInfo("Keeping stream from signed file");

                            fileInputStream = new FileInputStream(signedFile);
                        }

                        // Store the file content either as buffer or as
                        // stream.
                        signatureRecord.setDocument(buffer);
                        signatureRecord.setDocumentStream(fileInputStream);

                        signatureRecord.setDocumentFileName(signedFile
                                .getName());
                        signatureRecord.setDocumentUrl(signedFile
                                .getAbsolutePath());
                    }
                }
            }
        }

        return signatureRecord;
    }

    /**
     * Checks whether the candidate file lies within the given directory.
     * 
     * @param directory The directory, or null for the working directory.
     * @param candidate The file to check.
     * @return true if the candidate is located below the directory.
     * @throws IOException
     */
    private static boolean isInsideDirectory(File directory, File candidate)
            throws IOException {
        // A signature file without a parent directory is checked against the absolute working
        // directory.
        File base = (null == directory) ? new File("").getAbsoluteFile()
                : directory;
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        // The separator is appended to basePath so that a sibling such as "docs2" does not pass as
        // lying inside "docs". Canonical paths resolve ".." and links, so a name stored in the
        // signature cannot climb out of the signature's directory.
        return candidate.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Convenience method which typecasts the controller object.
     * 
     * @return the controller object.
     */
    private final SignatureController getController() {
        return (SignatureController) getSecSignerProcessMgr();
    }

    /**
     * Returns true, if this dialog can show the next one.
     * 
     * @return true, if this dialog can show the next one.
     */
    @Override
    public boolean canProceed() {
        // Proceeding needs at least one document and no document content already held by the
        // controller.
        return !tableModel.isEmpty() && !getController().hasDocumentContent();
    }

    /**
     * Start the verification of the signature.
     */
    private final void startVerification() {

        // The signature and its document come from the first file that yields a record; the
        // remaining files are ignored.
        if (canProceed()) {

            // Read the files: the signature first and if necessary the file,
            // too.
            int size = tableModel.getFileCount();
            if (size > 1) {
            }

            List<File> files = tableModel.getFiles();
            for (File file : files) {

                if (!file.isFile()) {
                    continue;
                }

                try {

                    SignatureRecord signatureRecord = createSignatureRecord(
                            file, true);
                    if (null == signatureRecord) {
                        continue;
                    }

                    // Store the signature.
                    getController().setSignature(signatureRecord.getSignature());

                    // Store the signature file name.
                    getController().setSignatureFileName(
                            signatureRecord.getSignatureFileName());
                    getController().setSignatureUrl(signatureRecord.getSignatureUrl());

                    // Store the signed document.
                    getController().setDocument(signatureRecord.getDocument());

                    getController().setDocumentFileName(
                            signatureRecord.getDocumentFileName());
                    getController().setDocumentUrl(
                            signatureRecord.getDocumentUrl());

                    // Advance with a little time delay.
                    // Use an extra thread for the delayed invocation.
                    new DelayedVerifyThread().start();
                    // Only the first signature found is verified.
                    return;
                } catch (Exception e) {
                    // A file that fails to read or parse is logged and the next file is tried.
                    Logger.logException(e);
                }
            }
        }
    }

    /**
     * Process the event if the "forward" or "next" button has been pressed.
     */
    @Override
    protected void onForwardClicked() {

        // Check the preconditions of the fields.
        if (canProceed()) {

            // Store the document content into the memory here to avoid keeping
            // open the file all the time.
            int n = tableModel.getFileCount();
            // A value other than 0 switches every record below from a byte array to a file stream.
            int memoryErrors = 0;
            // The array has one slot per table row; k follows the iterator order, so fileData[k]
            // belongs to the k-th file in both loops.
            byte[][] fileData = new byte[n][];
            try {

                Iterator<File> fileIter = tableModel.fileIterator();
                int k = 0;
                while (fileIter.hasNext()) {

                    File file = fileIter.next();

                    // Read in the data.
                    fileData[k++] = FileUtil.readFileBytes(file);
                }
            } catch (Exception e) {
                Logger.logException(e);
                // On a read error the slots after the failing file stay null, so streams are
                // opened instead of using them.
                memoryErrors = 1;
            } catch (OutOfMemoryError ex) {
                Logger.logException(ex);

                // If memory problems detected, then the files must be
                // kept open and the operation will be done - instead of
                // using the memory buffer - by the input streams.
                getProcessMgr().getContext().getGuiFactory()
                        .createMessageDialog(getParentWindow(),
                                getString(10600027)
                                        + ex.getMessage())
                        .setVisible(true);
                memoryErrors = 1;
            }

            try {

                // Read out the signature type.
                int signatureFormat = formatComboBox.getSelectedIndex();
                int signatureFormatType = 0;
                // The combo index is mapped to a format type. Indices 0 and 3 both give type 0;
                // the XML-DSig choice at index 3 is told apart by the flag set below.
                switch (signatureFormat) {
                case 0:
                    signatureFormatType = 0;
                    break;
                case 1:
                    signatureFormatType = 5;
                    break;
                case 2:
                    signatureFormatType = 3;
                    break;
                case 3:
                    signatureFormatType = 0;
                    break;
                case 4:
                    signatureFormatType = 4;
                    break;
                default: {
                    String err = "Invalid signature format type index "
                            + signatureFormat;
                    Logger.logError(err);
                    getProcessMgr().getContext().getGuiFactory()
                            .createMessageDialog(getParentWindow(), err)
                            .setVisible(true);
                    return;
                }
                }

                boolean isXmlDsigSignatureFormat = signatureFormat == 3;

                SignatureRecord[] signatureRecords = new SignatureRecord[n];

                Iterator<File> fileIter = tableModel.fileIterator();
                int k = 0;
                while (fileIter.hasNext()) {

                    File file = fileIter.next();

                    // Each file gets a new record.
                    signatureRecords[k] = new SignatureRecord();

                    if (memoryErrors != 0) {
                        // Store the file reference for an indirect access.
                        signatureRecords[k]
                                .setDocumentStream(new FileInputStream(file));
                    }
                    else {
                        // Store the content directly in an array.
                        signatureRecords[k].setDocument(fileData[k]);
                    }

                    signatureRecords[k].setDocumentUrl(file.getAbsolutePath());
                    signatureRecords[k].setDocumentFileName(file.getName());

                    // If PDF signature format is selected, but the
                    // content is not PDF, return back to user.
                    if (signatureFormatType == 3
                            && !StringUtil.isPdf(fileData[k])) {

                        String err = getString(10600030);
                        Logger.logError(err);
                        getProcessMgr().getContext().getGuiFactory()
                                .createMessageDialog(getParentWindow(), err)
                                .setVisible(true);
                        // Returning here leaves streams already opened for earlier records
                        // unclosed, and no records are stored.
                        return;
                    }

                    // If XML signature format is selected, but the
                    // content is not XML.
                    if (signatureFormatType == 4
                            && !StringUtil.isXml(fileData[k], null)) {

                        String err = getString(10600031);
                        Logger.logError(err);
                        getProcessMgr().getContext().getGuiFactory()
                                .createMessageDialog(getParentWindow(), err)
                                .setVisible(true);
                        return;
                    }

                    signatureRecords[k].setSignatureFormatType(signatureFormatType);
                    signatureRecords[k]
                            .setXmlDSigTransformType(XmlDSigTypes.ReferenceTransformType.XPATH_EXCLUDE_ALL_SIGS);

                    k++;
                }

                // The records are only stored once every file has passed its format check.
                getController().setSignatureRecords(signatureRecords);

                SignatureWindow ownerWindow = (SignatureWindow) getProcessMgr();
                ownerWindow.confirm(isXmlDsigSignatureFormat);
            } catch (Exception e) {

                Logger.logException(e);
            }
        }
    }

    /**
     * A drop listener which adds the dropped files to the table model.
     */
    private class FileDropListener implements DropTargetListener {

        @Override
        public void dragEnter(DropTargetDragEvent dtde) {}

        @Override
        public void dragExit(DropTargetEvent dte) {}

        @Override
        public void dragOver(DropTargetDragEvent dtde) {}

        @Override
        public void dropActionChanged(DropTargetDragEvent dtde) {}

        @Override
        @SuppressWarnings("unchecked")
        public void drop(DropTargetDropEvent dtde) {

            Logger.logInfo("Something has been dropped into SecSigner's dialog.");

            try {
                Transferable t = dtde.getTransferable();
                DataFlavor[] dfs = t.getTransferDataFlavors();
                for (DataFlavor df : dfs) {

                    if (df.isFlavorJavaFileListType()) {

                        // Accept the dropped list of files.
                        Logger.logInfo("Accepting the dropped items.");

                        // The drop is accepted before the data is read, because getTransferData
                        // for a file list is expected after acceptDrop.
                        dtde.acceptDrop(dtde.getDropAction());

                        List<File> files = (List<File>) t.getTransferData(df);
                        for (File file : files) {

                            String filePath = file.getAbsolutePath();
                            Logger.logInfo("Dropped item's path:" + filePath);

                            // Duplicates are detected by absolute path ignoring case, so the same
                            // file dropped twice, or with a path differing only in case, is added
                            // once.
                            if (file.isFile()
                                    && !tableModel.containsPath(filePath)) {

                                String extension = EnvPathUtils
                                        .getExtensionWithDot(file.getName());
                                // Index 2 only takes .pdf and index 4 only takes .xml. A file of
                                // another kind resets the format to index 0 rather than being
                                // refused.
                                if ((formatComboBox.getSelectedIndex() == 2 && !extension
                                        .equalsIgnoreCase(".pdf")) ||
                                        (formatComboBox.getSelectedIndex() == 4 && !extension
                                                .equalsIgnoreCase(".xml"))) {
                                    Logger.logInfo("Dropped file does not match selected signature format "
                                            + formatComboBox.getSelectedIndex()
                                            + " ("
                                            + formatComboBox
                                                    .getSelectedItem()
                                            + ")");
                                    // Fall back to the first format.
                                    formatComboBox.setSelectedIndex(0);
                                }

                                // Here the file will be checked for signature.
                                // If the file contains a signature type of any
                                // supported signature format, the verify button
                                // will be shown in the input dialog.
                                SignatureRecord signatureRecord = createSignatureRecord(
                                        file, false);
                                if (null != signatureRecord) {

                                    // Shows the verify button.
                                    verifyButton.setVisible(true);
                                }

                                // Now add the file to the table.
                                tableModel.addFile(file);
                            }
                        }

                        dtde.dropComplete(true);
                        return;
                    }
                }
                Logger.logError("Dropped item cannot be recognized as a file.");
            } catch (Throwable t) {
                t.printStackTrace();
                // rejectDrop is also reached after acceptDrop when a later step fails.
                dtde.rejectDrop();
            }
        }
    }

    /**
     * Listen on the pressed delete button in the documents table to delete
     * marked files in the table.
     */
    private class DocumentTableKeyListener extends KeyAdapter {

        @Override
        public void keyPressed(KeyEvent e) {

            // On 'Del' key press, delete the current
            // selected rows in the document table.
            if (e.getKeyCode() == KeyEvent.VK_DELETE) {

                int[] selectedRows = documentTable.getSelectedRows();
                int n = (null == selectedRows) ? 0 : selectedRows.length;
                if (n > 0) {

                    // Remove from the last row backwards, because the removal
                    // of a row shifts up all rows below it.
                    for (int k = n - 1; k >= 0; k--) {
                        tableModel.removeFile(selectedRows[k]);
                    }
                }
            }

            // On 'Tab' key press, move the focus to the signature format
            // combo box.
            else if (e.getKeyCode() == KeyEvent.VK_TAB) {

                Logger.logInfo("Tab key pressed in the documents table.");

                formatComboBox.requestFocus();
            }
        }
    }

    /**
     * A table model for storing files of the added signature documents. The
     * table has a single column.
     */
    private class DocumentTableModel extends AbstractTableModel {

        @Override
        public String getColumnName(int column) {
            return "";
        }

        private LinkedList<File> files = new LinkedList<File>();

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public int getRowCount() {
            // files is initialized at declaration and never reassigned, so the null check never
            // applies.
            return (null == files) ? 0 : files.size();
        }

        @Override
        public Object getValueAt(int row, int column) {

            // Rows past the end show an empty string instead of throwing.
            if (null != files && row < files.size()) {

                File file = files.get(row);

                return file.getAbsolutePath();
            }

            return "";
        }

        /**
         * Add this file to the file list.
         * 
         * @param file The file to add to the list.
         */
        public void addFile(File file) {

            files.add(file);
            fireTableDataChanged();
        }

        /**
         * Remove a file from the table model by its row index.
         * 
         * @param rowIndex The row index of the file to remove.
         */
        public void removeFile(int rowIndex) {

            files.remove(rowIndex);
            fireTableDataChanged();
        }

        /**
         * Checks, ignoring case, if the file path is already contained within
         * the file list.
         * 
         * @param filePath The file path to check.
         * @return true if the path is contained, otherwise false.
         */
        public boolean containsPath(String filePath) {

            if (null == files) {
                return false;
            }

            Iterator<File> filesIter = files.iterator();
            while (filesIter.hasNext()) {

                File file = filesIter.next();

                if (file.getAbsolutePath().equalsIgnoreCase(filePath)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Return the iterator of the files.
         * 
         * @return the iterator of the files
         */
        public Iterator<File> fileIterator() {
            return this.files.iterator();
        }

        /**
         * Get the list of files represented in the table model.
         * 
         * @return The list of files as a list instance.
         */
        public List<File> getFiles() {
            // The live list is returned, so changes made by callers bypass fireTableDataChanged.
            return this.files;
        }

        /**
         * Check if the file list is empty.
         * 
         * @return true if file list is empty, false otherwise.
         */
        public boolean isEmpty() {
            return this.files.isEmpty();
        }

        /**
         * Get the number of files currently contained within the file list.
         * 
         * @return The number of files in the table model.
         */
        public int getFileCount() {
            return this.files.size();
        }
    }

    /**
     * Delays the verification by a short period of time.
     */
    private class DelayedVerifyThread extends Thread {

        @Override
        public void run() {

            // Sleep for only a few milliseconds and then invoke the
            // verification.
            try {
                // The dialog switch is delayed by 100 ms and then handed back to the event thread,
                // where Swing components must be changed.
                Thread.sleep(100);
            } catch (InterruptedException ex) {

                Logger.logWarning("Could not wait before invoking the verify-signature-dialog: "
                        + ex.getMessage());
                Logger.logException(ex);
            }

            SwingUtilities.invokeLater(new VerifyDialogRunnable());
        }
    }

    /**
     * The runnable class that invokes the verification dialog.
     */
    private class VerifyDialogRunnable implements Runnable {

        @Override
        public void run() {

            try {
                // The argument true asks the controller for the verification dialog as the next
                // step.
                showPage(getController().determineNextDialog(true));
            } catch (Exception ex) {

                Logger.logWarning("Could not invoke the verify-signature-dialog: "
                        + ex.getMessage());
                Logger.logException(ex);
            }
        }
    }

    /**
     * Do handle the click on the verify button.
     */
    private class VerifyButtonListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // The source is checked because this listener compares the event with verifyButton
            // before acting.
            if (e.getSource() == verifyButton) {
                startVerification();
            }
        }
    }
}
