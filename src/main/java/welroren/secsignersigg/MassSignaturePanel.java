/*
 * Signs every document of the loaded batches in one run and writes the results into each batch's
 * directory. onShow loads the batches, hashes each document and builds one flat SignatureRecord
 * array, in which each batch optionally starts with a protocol record. It then either waits for
 * the start button or starts signing at once. startSigningThread hands that array to a
 * LocalSignThread or a RemoteSignThread. On success, either thread starts a SignResultWriter,
 * which copies the signatures onto freshly loaded batches, optionally verifies and stores them,
 * writes signature, protocol and OCSP response files, and fills the result labels. The record
 * array and the option flags read in onShow are shared with these inner threads, so onShow must
 * run before any signing; the array is cleared once the results are written.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * Wizard panel that signs all loaded documents in one run and stores the signatures.
 */
public class MassSignaturePanel extends TitledWizardPanel {
   /**
    * Shown while onShow builds the records and while SignResultWriter works; defaultCursor2 is set
    * again when either ends or when showSignError runs.
    */
   private Cursor waitCursor = Cursor.getPredefinedCursor(
         Cursor.WAIT_CURSOR);
   private Cursor defaultCursor2 = Cursor.getPredefinedCursor(
         Cursor.DEFAULT_CURSOR);
   /**
    * Signing purpose read from the wizard in onShow; it is shown in infoText and written into each
    * batch's signature protocol.
    */
   private String purpose;
   /**
    * Flat record list for all batches in batch order; with debugLog each batch adds its protocol
    * record first and then one record per document. Only onShow sets it, and setting it a second
    * time throws. The sign threads and SignResultWriter read it by position, and it is reset to
    * null after the results are stored or when there are no batches.
    */
   private SignatureRecord[] signatureRecords;
   /**
    * Taken from the generate-signature-protocol option; it adds one protocol record per batch,
    * which shifts every later record index by one per batch.
    */
   private boolean debugLog;
   /**
    * When set, each document's signature is replaced by its SHA-256 archive hash, and the
    * signature file is named with a .sha256 ending.
    */
   private boolean docHashOnly;
   /**
    * When set, a document's signature is replaced by its timestamp bytes wherever those bytes
    * exist.
    */
   private boolean augmentedSigOnly;
   /**
    * Enables writing each document's OCSP response to a .ors file next to its signature.
    */
   private boolean writeOrsFiles;
   private String hashAlgorithm;
   /**
    * Decides what a remote failure with status 602 does: go back to the previous step, or finish
    * with an error code. It also decides whether remote sign errors show a message at all.
    */
   private boolean returnToMenuOnError;
   /** If set, ArchiveProcess.setPinSessionActive(false) is called right before the
    * signature operation and ArchiveProcess.setPinSessionActive(true) right after it. */
   private boolean keepPinSession;
   /**
    * Read from options.isErrorMessageIncludesDeletion(); when true, showErrorMessage puts an extra
    * message text into every error dialog.
    */
   private boolean smartCardUsed;
   /**
    * Keeps startSigningThread from running twice through the button and auto-start; only
    * showSignError clears it again.
    */
   private boolean signingStarted;
   private JLabel documentCountLabel = new JLabel();
   private JLabel purposeLabel = new JLabel();
   /**
    * Holds the result labels and the store progress bar; onShow hides it and SignResultWriter
    * shows it once files are being written.
    */
   private JPanel signingInfoPanel = new JPanel();
   private TitledBorder statusBorder;
   private TitledBorder documentBorder;
   private TitledBorder progressBorder;
   private JLabel fileNameLabel = new JLabel();
   /**
    * Shows the total record count, protocol records included.
    */
   private JLabel signatureCountLabel = new JLabel();
   private JLabel estimatedTimeCaption = new JLabel();
   private JPanel infoPanel = new JPanel();
   private IconButton startButton = new IconButton();
   private JLabel estimatedTimeLabel = new JLabel();
   private TitledBorder infoBorder;
   private JLabel infoCaption = new JLabel();
   private WrappedLabel infoText = new WrappedLabel();
   private JLabel elapsedTimeLabel = new JLabel();
   private JLabel hashAlgorithmCaption = new JLabel();
   private JLabel completionTimeLabel = new JLabel();
   private JLabel signatureFormatCaption = new JLabel();
   private JLabel statusLabel = new JLabel();
   /**
    * Animated by ProgressAnimator while the batches are verified and stored.
    */
   private JProgressBar signProgressBar = new JProgressBar();
   /**
    * Counts the written signature files, up to the number of records.
    */
   private JProgressBar storeProgressBar = new JProgressBar();
   /**
    * Holds the verification progress; onShow hides it and SignResultWriter shows it when it
    * starts.
    */
   private JPanel progressPanel = new JPanel();
   private JLabel progressStatusLabel = new JLabel();
   private JLabel statusCaption = new JLabel();

   @Override
   public void onOpen() {
      // Builds the component tree here; onShow only fills values into these components.
      buildLayout();
   }

   /**
    * Creates four titled borders from message texts and the wizard caption, fills the info,
    * progress and signing-info panels with absolutely placed labels, then stacks them with the
    * optional owner panel and topPanel.
    */
   private final void buildLayout() {
      // Stacks the titled panels vertically. Each panel fixes its height by using equal minimum,
      // preferred and maximum heights while leaving its maximum width unbounded, so only its width
      // follows the window.
      this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      super.layout(true);
      Border border7 = BorderFactory.createLineBorder(
            Color.lightGray, 1);
      statusBorder = new TitledBorder(border7,
         getProcessMgr().lookupMessage(24020001));
      statusBorder.setTitleFont(new Font("Dialog", Font.PLAIN, 14));
      documentBorder = new TitledBorder(
         BorderFactory.createLineBorder(Color.lightGray, 1),
         getWizard().getCaption(0));
      documentBorder.setTitleFont(new Font("Dialog", Font.PLAIN, 14));
      Border border8 = BorderFactory.createLineBorder(
         Color.lightGray, 1);
      infoBorder = new TitledBorder(border8,
         getProcessMgr().lookupMessage(24020003));
      infoBorder.setTitleFont(new Font("Dialog", Font.PLAIN, 14));
      Border border9 = BorderFactory.createLineBorder(
         Color.lightGray, 1);
      progressBorder = new TitledBorder(border9,
         getProcessMgr().lookupMessage(24020016));
      progressBorder.setTitleFont(new Font("Dialog", Font.PLAIN, 14));
      this.setBackground(Color.white);
      this.infoPanel.add(this.estimatedTimeCaption, null);
      this.infoPanel.add(this.fileNameLabel, null);
      this.infoPanel.add(this.estimatedTimeLabel, null);
      this.infoPanel.add(startButton, null);
      this.infoPanel.add(this.signatureCountLabel, null);
      this.infoPanel.add(this.infoText, null);
      this.infoPanel.add(this.infoCaption, null);
      this.infoPanel.setBorder(infoBorder);
      this.infoPanel.setBackground(Color.white);
      // The children of infoPanel, signingInfoPanel and progressPanel are placed with absolute
      // bounds, which is why these panels use a null layout.
      this.infoPanel.setBounds(new Rectangle(7, 41, 795, 165));
      this.infoPanel.setMinimumSize(new Dimension(795, 165));
      this.infoPanel.setPreferredSize(new Dimension(795, 165));
      this.infoPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 165));
      this.infoPanel.setLayout(null);
      this.add(this.infoPanel, null);
      this.documentCountLabel.setForeground(Color.black);
      this.documentCountLabel.setBorder(null);
      this.documentCountLabel.setOpaque(false);
      this.documentCountLabel.setRequestFocusEnabled(true);
      this.documentCountLabel.setIconTextGap(4);
      this.documentCountLabel.setText(getProcessMgr().lookupMessage(
            24020004));
      this.documentCountLabel.setBounds(new Rectangle(22, 57, 172, 20));
      this.documentCountLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
      this.purposeLabel.setForeground(Color.black);
      this.purposeLabel.setBorder(null);
      this.purposeLabel.setOpaque(false);
      this.purposeLabel.setRequestFocusEnabled(true);
      this.purposeLabel.setIconTextGap(4);
      this.purposeLabel.setText(getProcessMgr().lookupMessage(24020006));
      this.purposeLabel.setBounds(new Rectangle(22, 27, 172, 20));
      this.purposeLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
      this.signingInfoPanel.setLayout(null);
      this.signingInfoPanel.setMinimumSize(new Dimension(795, 161));
      this.signingInfoPanel.setPreferredSize(new Dimension(795, 161));
      this.signingInfoPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 161));
      this.signingInfoPanel.setBackground(Color.white);
      this.signingInfoPanel.setBorder(statusBorder);
      this.fileNameLabel.setForeground(Color.black);
      this.fileNameLabel.setBorder(null);
      this.fileNameLabel.setOpaque(false);
      this.fileNameLabel.setRequestFocusEnabled(true);
      this.fileNameLabel.setIconTextGap(4);
      this.fileNameLabel.setText(
         getProcessMgr().formatMessage(24020007, 
            getWizard().getCaption(0)));
      this.fileNameLabel.setBounds(new Rectangle(22, 110, 237, 20));
      this.fileNameLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
      this.signatureCountLabel.setBounds(new Rectangle(270, 110, 200, 20));
      this.signatureCountLabel.setText("...");
      this.signatureCountLabel.setIconTextGap(4);
      this.signatureCountLabel.setRequestFocusEnabled(true);
      this.signatureCountLabel.setOpaque(false);
      this.signatureCountLabel.setBorder(null);
      this.signatureCountLabel.setForeground(Color.black);
      this.signatureCountLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
      this.estimatedTimeCaption.setForeground(Color.black);
      this.estimatedTimeCaption.setBorder(null);
      this.estimatedTimeCaption.setOpaque(false);
      this.estimatedTimeCaption.setRequestFocusEnabled(true);
      this.estimatedTimeCaption.setIconTextGap(4);
      this.estimatedTimeCaption.setText(getProcessMgr().lookupMessage(
            24020008));
      this.estimatedTimeCaption.setBounds(new Rectangle(22, 135, 240, 20));
      this.estimatedTimeCaption.setFont(new Font("Dialog", Font.PLAIN, 14));
      getProcessMgr().getSignerContext().getResources().loadButtonIcons(
            "gfx/b_mas_sig_star_off.gif",
            "gfx/b_mas_sig_star_on.gif", 
            startButton,
            CertificateMessages.getMessage(91000106),
            200);
      startButton.setLocation(500, 135);
      startButton.setText("Massensignatur starten");
      // A click goes to startSigningThread, which ignores repeats while a run is active.
      startButton.addActionListener(new MassSignaturePanel.StartButtonListener());
      this.estimatedTimeLabel.setForeground(Color.black);
      this.estimatedTimeLabel.setBorder(null);
      this.estimatedTimeLabel.setOpaque(false);
      this.estimatedTimeLabel.setRequestFocusEnabled(true);
      this.estimatedTimeLabel.setIconTextGap(4);
      this.estimatedTimeLabel.setText("...");
      this.estimatedTimeLabel.setBounds(new Rectangle(270, 135, 200, 20));
      this.estimatedTimeLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
      this.infoCaption.setBounds(new Rectangle(22, 18, 234, 20));
      this.infoCaption.setText(getProcessMgr().lookupMessage(24020009));
      this.infoCaption.setIconTextGap(4);
      this.infoCaption.setRequestFocusEnabled(true);
      this.infoCaption.setVerifyInputWhenFocusTarget(true);
      this.infoCaption.setOpaque(false);
      this.infoCaption.setBorder(null);
      this.infoCaption.setForeground(Color.black);
      this.infoCaption.setFont(new Font("Dialog", Font.PLAIN, 14));
      this.infoText.setText("..");
      this.infoText.setBounds(new Rectangle(22, 40, 751, 69));
      this.infoText.setFont(new Font("Dialog", Font.PLAIN, 14));
      // The owner registry may supply an extra panel. It is added hidden; startSigningThread shows
      // it for remote signing and showSignError hides it again.
      JPanel additionalPanel = ((ArchiveProcessRegistry)
            this.getProcessMgr().getOwner()).getPanel();
      if (null != additionalPanel) {
         additionalPanel.setVisible(false);
         this.add(Box.createRigidArea(new Dimension(0, 5)));
         this.add(additionalPanel, null);
      }
      elapsedTimeLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
      elapsedTimeLabel.setForeground(Color.black);
      elapsedTimeLabel.setBorder(null);
      elapsedTimeLabel.setOpaque(false);
      elapsedTimeLabel.setRequestFocusEnabled(true);
      elapsedTimeLabel.setIconTextGap(4);
      elapsedTimeLabel.setText(".");
      elapsedTimeLabel.setBounds(new Rectangle(270, 88, 388, 20));
      hashAlgorithmCaption.setFont(new Font("Dialog", Font.PLAIN, 14));
      hashAlgorithmCaption.setBounds(new Rectangle(22, 88, 172, 20));
      hashAlgorithmCaption.setText(getProcessMgr().lookupMessage(
            24020010));
      hashAlgorithmCaption.setIconTextGap(4);
      hashAlgorithmCaption.setRequestFocusEnabled(true);
      hashAlgorithmCaption.setOpaque(false);
      hashAlgorithmCaption.setBorder(null);
      hashAlgorithmCaption.setForeground(Color.black);
      completionTimeLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
      completionTimeLabel.setForeground(Color.black);
      completionTimeLabel.setBorder(null);
      completionTimeLabel.setOpaque(false);
      completionTimeLabel.setToolTipText("");
      completionTimeLabel.setRequestFocusEnabled(true);
      completionTimeLabel.setIconTextGap(4);
      completionTimeLabel.setText(".");
      completionTimeLabel.setBounds(new Rectangle(270, 118, 397, 20));
      signatureFormatCaption.setFont(new Font("Dialog", Font.PLAIN, 14));
      signatureFormatCaption.setBounds(new Rectangle(22, 118, 172, 20));
      signatureFormatCaption.setText(getProcessMgr().lookupMessage(
            24020011));
      signatureFormatCaption.setIconTextGap(4);
      signatureFormatCaption.setRequestFocusEnabled(true);
      signatureFormatCaption.setOpaque(false);
      signatureFormatCaption.setBorder(null);
      signatureFormatCaption.setForeground(Color.black);
      statusLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
      statusLabel.setBounds(new Rectangle(270, 57, 172, 20));
      statusLabel.setText(".");
      statusLabel.setIconTextGap(4);
      statusLabel.setRequestFocusEnabled(true);
      statusLabel.setOpaque(false);
      statusLabel.setBorder(null);
      statusLabel.setForeground(Color.black);
      signProgressBar.setBounds(new Rectangle(270, 26, 278, 23));
      // The store bar paints its own count text, starting at 0; SignResultWriter updates it after
      // each written file.
      storeProgressBar.setString("0");
      storeProgressBar.setStringPainted(true);
      storeProgressBar.setBounds(new Rectangle(270, 26, 278, 23));
      progressPanel.setLayout(null);
      progressPanel.setMinimumSize(new Dimension(795, 85));
      progressPanel.setPreferredSize(new Dimension(795, 85));
      progressPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 85));
      progressPanel.setBorder(progressBorder);
      progressPanel.setBackground(Color.white);
      progressStatusLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
      progressStatusLabel.setForeground(Color.black);
      progressStatusLabel.setBorder(null);
      progressStatusLabel.setOpaque(false);
      progressStatusLabel.setRequestFocusEnabled(true);
      progressStatusLabel.setIconTextGap(4);
      progressStatusLabel.setText("...");
      progressStatusLabel.setBounds(new Rectangle(270, 53, 200, 20));
      statusCaption.setForeground(Color.black);
      statusCaption.setBorder(null);
      statusCaption.setOpaque(false);
      statusCaption.setRequestFocusEnabled(true);
      statusCaption.setToolTipText("");
      statusCaption.setIconTextGap(4);
      statusCaption.setText(getProcessMgr().lookupMessage(24020004));
      statusCaption.setBounds(new Rectangle(22, 27, 174, 20));
      statusCaption.setFont(new Font("Dialog", Font.PLAIN, 14));
      this.add(progressPanel, null);
      this.add(signingInfoPanel, null);
      signingInfoPanel.add(purposeLabel, null);
      signingInfoPanel.add(documentCountLabel, null);
      signingInfoPanel.add(hashAlgorithmCaption, null);
      signingInfoPanel.add(elapsedTimeLabel, null);
      signingInfoPanel.add(signatureFormatCaption, null);
      signingInfoPanel.add(completionTimeLabel, null);
      signingInfoPanel.add(statusLabel, null);
      signingInfoPanel.add(storeProgressBar, null);
      progressPanel.add(progressStatusLabel, null);
      progressPanel.add(signProgressBar, null);
      progressPanel.add(statusCaption, null);
      progressPanel.add(signProgressBar, null);
      
      // The glue pushes topPanel, which is added last, to the bottom of the vertical stack.
      this.add(Box.createVerticalGlue());
      this.add(topPanel);
   }

   @Override
   public void onShow() {
      // Keeps the caller's cursor so it can be restored once the records are built.
      Cursor previousCursor = this.getCursor();
      this.setCursor(waitCursor);
      // The result and progress areas stay hidden until SignResultWriter runs, and Next stays
      // hidden until the run ends or there is nothing to sign.
      this.signingInfoPanel.setVisible(false);
      this.progressPanel.setVisible(false);
      this.setNextVisible(false);
      // Without a purpose the step stops here with an error, and no records are built.
      try {
         purpose = this.getWizard().getPurpose();
      } catch (ArchiveException e) {
         Logger.logException(e);
         this.showErrorMessage(
            getProcessMgr().lookupMessage(24020012));
         this.showRemoteError(e.getMessage());
         return;
      }
      infoText.setText(purpose);

      SecArchiveOptions options = (SecArchiveOptions)
            this.getProcessMgr().getSignerContext().getOptions();
      // Option values are copied into fields here because the inner threads read them later, after
      // this method has returned.
      keepPinSession = options.isDisableSelectWhenSigning();
      smartCardUsed = options.isErrorMessageIncludesDeletion();
      int estimatedMillisPerSignature = options.getMillisPerSigEstimate();
      debugLog = options.isGenerateSignatureProtocol();
      boolean newlineUnix = options.isNewlineUnix();
      // The line separator for the protocol text follows the newline option.
      String newline = (newlineUnix ? "\n" : "\r\n");
      if (debugLog)
         Logger.logInfo("Unix newline: " + newlineUnix);
      List<SignatureRecord> sigRecords = new ArrayList<SignatureRecord>();

      DocumentBatch[] batches;
      try {
         // The batches are loaded here to build the records. SignResultWriter loads them again and
         // matches them by position, stopping if a record's URL differs from the document's
         // description.
         batches = this.getWizard().loadBatches(null);
      } catch (ArchiveException e) {
         this.showErrorMessage(
               getProcessMgr().formatMessage(24040009, 
             getWizard().getCaption(0))
                     + e.getMessage());
         this.showRemoteError(e.getMessage());
         return;
      }

      // Hash algorithm and padding go onto each record; docHashOnly, augmentedSigOnly and
      // writeOrsFiles are only read later by SignResultWriter.
      hashAlgorithm = options.getHashAlgorithm();
      boolean rsaPssPadding = options.isRsaPssPadding();
      docHashOnly = options.isReturnDocHashInsteadOfSig();
      Logger.logInfo("returndochashinsteadofsig=" + docHashOnly);
      augmentedSigOnly = options.isReturnAugmentedSigInsteadOfSig();
      Logger.logInfo("returnAugmentedSigInsteadOfSig=" + augmentedSigOnly);
      writeOrsFiles = options.isWriteOrsFile();
      Logger.logInfo("writeorsfile=" + writeOrsFiles);

      // A null batch array counts as zero batches, which leads to the immediate finish further
      // down.
      int batchCount = (null == batches ? 0 : batches.length);
      for (int indexBatch = 0; indexBatch < batchCount; indexBatch++) {
         DocumentBatch batch = batches[indexBatch];
         SignedDocument[] documents = batch.getEntries();
         // Records of one batch are collected separately so the protocol record can be put in
         // front of them.
         List<SignatureRecord> sigRecordsPerBatch = new ArrayList<SignatureRecord>();
         StringBuilder signatureProtocol = null;
         // The protocol gathers key=value lines: document count, purpose and hash algorithm, then
         // one line per document holding the hex digest of its bytes.
         if (debugLog) {
            signatureProtocol = new StringBuilder();
            signatureProtocol.append("anzahlseiten=" + documents.length + newline);
            signatureProtocol.append("signaturzweck=" + purpose + newline);
            signatureProtocol.append("hashverfahren=" + hashAlgorithm + newline);
         }
         for (int i = 0; i < documents.length; i++) {
            SignedDocument document = documents[i];
            if (debugLog) {
               // This digest only feeds the protocol text; the archive hash below is computed
               // separately.
               DigestCalculator hmacSHA256 = new DigestCalculator();
               hmacSHA256.update(document.getDocument());
               signatureProtocol.append(
                  document.getDescription() +
                  "=" + HexUtil.toHex(hmacSHA256.doFinal()) + newline);
            }

            // The SHA-256 of the raw document bytes is stored on the document as its archive hash.
            Sha256Digest digestSHA256 = new Sha256Digest();
            digestSHA256.update(document.getDocument());
            document.setDocumentArchiveHash(digestSHA256.doFinal());

            SignatureRecord sigRecord = new SignatureRecord();
            sigRecord.setHashAlgorithm(this.hashAlgorithm);
            sigRecord.setPssPadding(rsaPssPadding);
            // The file name is the last path part of the description resolved against the batch
            // directory, while the full description is kept as the URL; SignResultWriter compares
            // that URL with each reloaded document's description.
            sigRecord.setDocumentFileName(
               new File(batch.getFile(), document.getDescription()).getName());
            sigRecord.setDocumentUrl(document.getDescription());
            byte[] docBytes = document.getDocument();
            sigRecord.setDocument(docBytes);

            // PDF bytes with the PDF option give format type 3, and OLE compound bytes with the
            // TIFF option give type 6; any other document keeps the record's default type. The PDF
            // test comes first, so if both tests held, the type would be 3.
            boolean docIsPdf = StringUtil.isPdf(docBytes);
            boolean docIsOleCompound = StringUtil.isOleCompound(docBytes);
            boolean sigIntoPdf = options.isIncludeSigIntoPdf();
            boolean sigIntoTiff = options.isIncludeSigIntoTiff();
            Logger.logTrace("SASignGivenDocs Document["+i+"]: documentIsPDF = " + docIsPdf);
            Logger.logTrace("SASignGivenDocs Document["+i+"]: sigIncludedIntoPDF = " + sigIntoPdf);
            Logger.logTrace("SASignGivenDocs Document["+i+"]: sigIncludedIntoTIFF = " + sigIntoTiff);

            if ((true == docIsPdf) && (true == sigIntoPdf)){
               sigRecord.setSignatureFormatType(3); //3= PAdES
               Logger.logTrace("SASignGivenDocs Document["+i+"]: sigRecord.setSignatureFormatType(3) PAdES");
            } else if ((true == docIsOleCompound) && (true == sigIntoTiff)) {
               sigRecord.setSignatureFormatType(6); // TIFF-embedded
               Logger.logTrace("SASignGivenDocs Document["+i+"]: sigRecord.setSignatureFormatType(6) TIFF-embedded");
            }

            sigRecordsPerBatch.add(sigRecord);
         }
         // With the protocol enabled, its text becomes a plain-text record inserted at position 0
         // of the batch, so a batch of 3 documents yields the records protocol, doc0, doc1, doc2.
         if (debugLog) {
            SignatureRecord sigRecordSignatureProtocol = new SignatureRecord();
            sigRecordSignatureProtocol.setDocumentFileName(
               new File(batch.getFile(), "signatureprotocol.txt").getName());
            sigRecordSignatureProtocol.setDocumentUrl("signatureprotocol.txt");
            sigRecordSignatureProtocol.setDocument(signatureProtocol.toString().getBytes());
            sigRecordSignatureProtocol.setDocumentType(SecSignerConstants.SIGNDATATYPE_PLAINTEXT);
            sigRecordsPerBatch.add(0, sigRecordSignatureProtocol);
         }
         sigRecords.addAll(sigRecordsPerBatch);
      }

      // Records are built only once. The field is cleared after the results are stored or when no
      // batch exists, so a second onShow before either of those throws.
      if (this.signatureRecords != null)
         throw new IllegalStateException("pagesToBeSigned already has a value");
      this.signatureRecords =
            (SignatureRecord[]) sigRecords.toArray(new SignatureRecord[0]);
      signatureCountLabel.setText(Integer.toString(sigRecords.size()));
      // Estimate in whole seconds: milliseconds per signature times the record count, divided by
      // 1000 and rounded down. For example, 1500 ms and 10 records give 15 s, shown as 0:15.
      int estimatedTimeInSeconds = estimatedMillisPerSignature * sigRecords.size() / 1000;
      estimatedTimeLabel.setText(formatTime(estimatedTimeInSeconds));

      returnToMenuOnError =
            options.isReturnIfSignatureWasCanceled();

      this.setCursor(previousCursor);

      // With no batches nothing is signed: the step clears its data, shows Next and finishes at
      // once without waiting for the start button.
      if (batchCount == 0) {
         signatureRecords = null;
         this.getWizard().setBatches(null);
         System.gc();
         this.setCursor(defaultCursor2);
         this.setNextVisible(true);
         this.finishOk();
      } else {
         // A positive delay option pauses this method for that many seconds before signing can
         // start.
         int delayOption = options.getDelaySignOption();
         if (delayOption > 0) {
            try {
               Thread.sleep(1000L * delayOption);
            } catch (Exception e) {
               Logger.logError("Could not wait " + delayOption + " s.");
            }
         }
         startButton.requestFocus();
         boolean autoStartSecSigner =
               options.isAutoStartSecSigner();
         // With auto-start, signing begins without a click; otherwise the start button waits for
         // the user.
         if (autoStartSecSigner)
            startSigningThread();
      }
   }

   /**
    * Treats its argument as whole seconds and renders minutes:seconds, padding the seconds to two
    * digits, then appends a unit text. For example, 125 gives 2:05 and 15 gives 0:15, each
    * followed by the unit.
    */
   protected String formatTime(long millis) {
      long minutes = millis / 60;
      String seconds = Long.toString(millis % 60);
      if (seconds.length() < 2)
         seconds = "0" + seconds;
      StringBuilder builder = new StringBuilder();
      builder.append(minutes).append(":").append(seconds).append(" " +
         getProcessMgr().lookupMessage(10340013));
      return builder.toString();
   }

   /**
    * If no parsed message is given, shows the message through showErrorMessage; otherwise shows
    * the parsed text alone in a dialog. It then resets the step so signing can be started again:
    * start button and Back visible, extra panel hidden, status set to the error text.
    */
   private final void showSignError(String parsedMessage, String message) {
      setCursor(defaultCursor2);
      if (parsedMessage == null)
         showErrorMessage(message);
      else {
         getProcessMgr().getContentView().getDialogFactory()
             .createMessageDialog(this.getWindow(), parsedMessage).setVisible(true);
      }
      statusLabel.setText(getProcessMgr().lookupMessage(24020024));
      JPanel additionalPanel = ((ArchiveProcessRegistry)
            this.getProcessMgr().getOwner()).getPanel();
      if (null != additionalPanel)
         additionalPanel.setVisible(false);
      signingStarted = false;
      startButton.setVisible(true);
      this.setBackVisible(true);
      this.topPanel.setVisible(true);
   }

   /**
    * In this class Next is only shown after a run ends or when nothing was to be signed, so a
    * click just finishes the step.
    */
   @Override
   public void onNextClicked(ActionEvent e) {
      this.finishOk();
   }

   /**
    * Runs once until showSignError resets the flag. If the owner registry is not configured, the
    * records go to the registry's signer on a RemoteSignThread, with its panel shown and
    * navigation hidden. Otherwise a LocalSignThread signs them while an indeterminate bar sits
    * where Next is. With no records nothing is started.
    */
   private final void startSigningThread() {
      if (signingStarted)
         return;
      signingStarted = true;
      startButton.setVisible(false);
      
      if (signatureRecords.length > 0) {
         SecSigner signer;
         JPanel panel;
         ArchiveProcessRegistry registry = (ArchiveProcessRegistry)
               this.getProcessMgr().getOwner();
         boolean local = registry.isConfigured();
         if (!local) {
            signer = registry.getSigner();
            panel = registry.getPanel();
            panel.setVisible(true);
            startButton.setVisible(false);
            this.setBackVisible(false);
            this.topPanel.setVisible(false);
            RemoteSignThread signThread =
                new RemoteSignThread(signatureRecords, panel, signer, this);

            new Thread(signThread).start();
         } else {
            // The temporary bar takes the Next button's bounds inside topPanel and exists only for
            // this local run.
            JProgressBar signaturePanel = new JProgressBar();
            signaturePanel.setIndeterminate(true);
            signaturePanel.setBounds(getNextButton().getBounds());
            topPanel.add(signaturePanel);
            LocalSignThread signThread =
                new LocalSignThread(signatureRecords, signaturePanel, this);
            signThread.start();
         }
      }
   }

   /**
    * Logs both texts and picks what to show. Without a configured doc-hash error text, the raw
    * message goes through showErrorMessage. With such a text, the parsed remote message replaces
    * it when present; otherwise the configured text is shown as it is.
    */
   private final void showRemoteError(String message, String parsedLocalizedMessage) {
      Logger.logError("Remote signature error: " + message);
      Logger.logError("Remote signature error message from remote machine: " +
            parsedLocalizedMessage);
      String signErrorMsg = ((SecArchiveOptions) getProcessMgr().getSignerContext().
            getOptions()).getDocHashSignerErrorMsg();
      String msg = null;
      if (null == signErrorMsg) {
         msg = message;
      } else if (parsedLocalizedMessage != null) {
         signErrorMsg = parsedLocalizedMessage;
      }
      showSignError(signErrorMsg, msg);
   }

   /**
    * The dialog text is message 24020027 formatted with the extra text (empty unless
    * smartCardUsed), then message 24020015, then the given message.
    */
   private final void showErrorMessage(String message) {
      String addition =
            (smartCardUsed ?
            getProcessMgr().lookupMessage(24020028) : "");
      StringBuilder builder = new StringBuilder();
      builder.append(getProcessMgr().formatMessage(24020027, addition));
      builder.append(
         getProcessMgr().lookupMessage(24020015)).append(message);
      getProcessMgr().getContentView().getDialogFactory()
          .createMessageDialog(this.getWindow(), builder.toString()).setVisible(true);
   }

   /** Implementation of a ActionListener. */
   class StartButtonListener implements ActionListener {
      @Override
      public void actionPerformed(ActionEvent ev) {
         // Only events whose source is startButton start signing.
         if (ev.getSource() == startButton)
            startSigningThread();
      }
   }

   /**
    * Signs all records through the wizard on a separate thread, then hands the same array to
    * SignResultWriter on another new thread.
    */
   class LocalSignThread extends Thread {
      private SignatureRecord[] signatureRecords;
      private JProgressBar progressBar;
      private MassSignaturePanel owner;

      public LocalSignThread(SignatureRecord[] pagesToBeSigned,
                             JProgressBar progressBar, MassSignaturePanel owner) {
         this.signatureRecords = pagesToBeSigned;
         this.progressBar = progressBar;
         this.owner = owner;
      }

      @Override
      public void run() {

         try {
            // Back and topPanel come back only after signRecords returns without an exception.
            getWizard().signRecords(signatureRecords);
            setBackVisible(true);
            topPanel.setVisible(true);
            Thread verificationThread = new Thread(new SignResultWriter(signatureRecords, owner));
            verificationThread.start();
         } catch (DetailedException e) {
            Logger.logException(e);
            showRemoteError(e.getMessage(), e.getValue());
            return;
         } catch (ArchiveException e) {
            Logger.logException(e);
            // Error code 603 is only logged: no dialog is shown and showSignError does not reset
            // the step.
            if (e.getErrorCode() == 603) {
               Logger.logError("TLS client authentication at the VPS failed, because " +
                     "a wrong PIN for the smart card was entered.");
            } else {
               showRemoteError(e.getMessage(), null);
            }
            return;
         } catch (Exception e) {
            Logger.logException(e);
            showRemoteError(e.getMessage(), null);
            return;
         } finally {
            SwingUtilities.invokeLater(new Runnable() {
               @Override
               public void run() {
                  progressBar.setVisible(false);
                  MassSignaturePanel.this.remove(progressBar);
                  startButton.setVisible(true);
               }
            });
         }
      }
   }

   /**
    * Signs the records with the registry's signer while the owner's extra panel is shown, then
    * passes the same array to SignResultWriter.
    */
   class RemoteSignThread extends Thread {
      private SignatureRecord[] signatureRecords;
      private JPanel progressPanel;
      private SecSigner signer;
      private MassSignaturePanel owner;
      /**
       * Set when the signer fails with status 602; the event-thread block in finally reads it to
       * choose between going back and finishing with an error code.
       */
      boolean signFailed;

      public RemoteSignThread(SignatureRecord[] signatureRecords,
                              JPanel progressPanel, SecSigner signer, MassSignaturePanel owner) {
         this.signatureRecords = signatureRecords;
         this.signer = signer;
         this.progressPanel = progressPanel;
         this.owner = owner;
      }

      @Override
      public void run() {
         // With keepPinSession the wizard's PIN session is off during the signer call and is
         // turned back on in finally, whatever the outcome.
         if (keepPinSession)
            getWizard().setPinSessionActive(false);

         try {
            byte[] archiveSignature = null;
            byte[] extensionData = null;
            byte[][] trustedObjects = null;
            byte[][] additionalSecObjects = null;
            // No archive signature, extension data, trusted objects or extra security objects are
            // passed; only the records are signed.
            signer.sign(signatureRecords, additionalSecObjects, archiveSignature,
                        extensionData, trustedObjects, true);
            Thread verificationThread = new Thread(new SignResultWriter(signatureRecords, owner));
            verificationThread.start();
         } catch (SecSignerException e) {
            signFailed = (e.getStatus() == 602);
            Logger.logException(e);
            if (returnToMenuOnError) {
               String message =
                     signFailed ? getWizard().lookupMessage(24020014) : e.getMessage();
               showSignError(null, message);
            }
            return;
         } finally {
            if (keepPinSession)
               getWizard().setPinSessionActive(true);
            // On the event thread: hides the extra panel and restores navigation. For status 602
            // it then goes back (returnToMenuOnError) or ends the screen with code -12; otherwise
            // it focuses Next.
            SwingUtilities.invokeLater(new Runnable() {
               @Override
               public void run() {
                  progressPanel.setVisible(false);
                  MassSignaturePanel.this.setBackVisible(true);
                  MassSignaturePanel.this.topPanel.setVisible(true);
                  if (signFailed) {
                     if (returnToMenuOnError)
                        MassSignaturePanel.this.onBackClicked(null);
                     else
                        ((TitledWizardPanel) MassSignaturePanel.this.getProcessMgr().getContentView().
                              getScreen()).finishWithCode(
                              -12,
                              CertificateMessages.getMessage(13000000));
                  } else
                     nextButton.requestFocus();
               }
            });
         }
      }
   }

   /**
    * Slowly advances a progress bar towards its maximum.
    */
   class ProgressAnimator extends Thread {
      private JProgressBar progressBar;

      public ProgressAnimator(JProgressBar progressBar) {
         this.progressBar = progressBar;
      }

      @Override
      public void run() {
         if (null != progressBar) {
            double progress = progressBar.getValue();
            double maximum = progressBar.getMaximum();
            // Each second adds 1/300 of the remaining distance. From 0 to 100 the first step
            // reaches about 0.33, and half the bar takes roughly 208 steps, so the bar approaches
            // its maximum ever more slowly.
            while (progress < maximum) {
               progress += (maximum - progress) / 300.0;
               progressBar.setValue((int) progress);
               try {
                  Thread.sleep(1000);
               } catch (InterruptedException e) {
               }
               // If another thread moved the bar more than one ahead, the tracked progress follows
               // it. When SignResultWriter sets the maximum, the loop ends at this check.
               if ((progress + 1.0) < progressBar.getValue())
                  progress = progressBar.getValue();
            }
         }
      }
   }

   /**
    * Turns signed records into stored results; it runs on its own thread after a successful sign.
    */
   class SignResultWriter implements Runnable {
      private SignatureRecord[] signatureRecords;
      private MassSignaturePanel owner;

      public SignResultWriter(SignatureRecord[] signatureRecords,
                              MassSignaturePanel owner) {
         this.signatureRecords = signatureRecords;
         this.owner = owner;
      }

      @Override
      public void run() {
         // Cursor, progress area and Back are changed first, since the steps below can take long.
         setCursor(waitCursor);
         progressPanel.setVisible(true);
         getBackButton().setVisible(false);
         boolean fatalError = false;
         SecArchiveOptions options = (SecArchiveOptions)
               getProcessMgr().getSignerContext().getOptions();
         // These options decide whether the batches are verified and stored, and which suffixes
         // the debug output uses.
         boolean verifyAfterSigning = options.isVerifyAfterSign();
         String sigFileNameSuffix = options.getSigFileNameSuffix();
         String sigFileNameSuffixPdf =
               options.getSigFileNameSuffixPdf();
         String sigFileNameSuffixTiff =
               options.getSigFileNameSuffixTiff();
         DocumentBatch[] batches;
         try {
            // The batches are loaded again, and the record signatures are copied onto them by
            // position.
            batches = getWizard().loadBatches(null);
         } catch (ArchiveException e) {
            showErrorMessage(
                  getProcessMgr().formatMessage(24040009,
                  getWizard().getCaption(0))
                          + e.getMessage());
            showRemoteError(e.getMessage());
            return;
         }

         // With debugLog each batch starts with its protocol record, so the index skips one per
         // batch before that batch's documents. For example, two batches of 2 documents read
         // records 1 and 2, then 4 and 5.
         int indexRecord=0;
         for (DocumentBatch batch : batches) {
            SignedDocument[] documents = batch.getEntries();
            if (debugLog)
               indexRecord++;
            for (SignedDocument document : documents) {
               SignatureRecord signatureRecord = signatureRecords[indexRecord];
               byte[] signatureBytes = signatureRecord.getSignature();
               // A record whose URL differs from the document description means the two lists are
               // out of step; the run stops with an error before anything is stored.
               if (!signatureRecord.getDocumentUrl().equals(document.getDescription())) {
                  String errorMessage =
                        signatureRecord.getDocumentUrl() + "!=" +
                              document.getDescription();
                  String message =
                        getProcessMgr().lookupMessage(24020015) +
                              errorMessage;
                  showErrorMessage(errorMessage);
                  showRemoteError(message);
                  return;
               }
               document.setSignature(signatureBytes);
               // The first signer's OCSP response from the record is put on the document as
               // extension data.
               document.setExtensionData(signatureRecord.getOcspResponseFirstSigner());
               indexRecord++;
            }
         }
         // With verify-after-sign, the batches are stored through the wizard while the bar
         // animates. A storage failure stops the run, while a notice exception sets fatalError,
         // which skips the file writing below but still fills the result labels.
         if (verifyAfterSigning) {
            signProgressBar.setMaximum(100);
            signProgressBar.setVisible(true);
            signProgressBar.setValue(0);
            ProgressAnimator animator =
                  new ProgressAnimator(signProgressBar);
            animator.start();
            progressStatusLabel.setText(
                  getProcessMgr().lookupMessage(24020005));
            try {
               getWizard().storeBatches(batches, true);
               progressStatusLabel.setText("OK");
            } catch (ArchiveException e) {
               signProgressBar.setVisible(false);
               progressStatusLabel.setText(e.getMessage());
               Logger.logException(e);
               showErrorMessage(
                     getProcessMgr().lookupMessage(24020017) +
                           e.getMessage());
               showRemoteError(e.getMessage());
               return;
            } catch (SecSignerNoticeException e) {
               signProgressBar.setVisible(false);
               fatalError = true;
               progressStatusLabel.setText(e.getMessage());
               Logger.logException(e);
               showErrorMessage(
                     getProcessMgr().lookupMessage(24020025) +
                           e.getMessage());
               setMessageLabelText(e.getMessage());
            }
            // Setting the maximum also ends the ProgressAnimator loop at its next check.
            signProgressBar.setValue(signProgressBar.getMaximum());
         } else {
            progressStatusLabel.setText(getProcessMgr().
                  lookupMessage(24020018));
         }
         // Optionally write signatures, documents and a check file to an extra directory.
         String outputPath = options.getDebugResultPath();
         // Everything under the debug result path is extra output; its failures are only logged
         // and do not stop the run.
         if (null != outputPath) {
            File outputDirectory = new File(outputPath);
            SimpleDateFormat dateTimeFormat =
                  new SimpleDateFormat("yyyyMMdd-hhmmss");
            String timeStamp = dateTimeFormat.format(new Date());
            try {
               for (int indexBatch = 0; indexBatch < batches.length; indexBatch++) {
                  SignedDocument[] documents = batches[indexBatch].getEntries();
                  for (int indexDocuments = 0; indexDocuments < documents.length; indexDocuments++) {
                     String filename = documents[indexDocuments].getDescription();
                     String hashFilename;
                     // A document without a description gets a name from the timestamp, the batch
                     // index and the document index, for example <stamp>-0-3.tif.
                     if (null == filename) {
                        hashFilename = timeStamp + "-" + indexBatch + "-" + indexDocuments + ".tif";
                        filename = hashFilename;
                     }
                     hashFilename = new File(filename).getName();
                     // Timestamp bytes are preferred over the plain signature when present.
                     byte[] signatureBytes = documents[indexDocuments].getTimestamp();
                     if (null == signatureBytes)
                        signatureBytes = documents[indexDocuments].getSignature();
                     String signatureFilename;
                     // If the lowercased name already ends with the plain suffix, that name is
                     // used for the signature and the document file gets the name without the
                     // suffix. Otherwise the signature bytes decide: PDF or OLE compound data
                     // replace the extension with their own suffix, and anything else appends the
                     // plain suffix to the full name.
                     if (hashFilename.toLowerCase().endsWith(sigFileNameSuffix)) {
                        signatureFilename = hashFilename;
                        hashFilename = hashFilename.substring(0, hashFilename.length() - sigFileNameSuffix.length());
                     } else {
                        if (StringUtil.isPdf(signatureBytes)) {
                           signatureFilename =
                                 EnvPathUtils.stripExtension(hashFilename) +
                                       sigFileNameSuffixPdf;
                        } else if (StringUtil.isOleCompound(signatureBytes)) {
                           signatureFilename =
                                 EnvPathUtils.stripExtension(hashFilename) +
                                       sigFileNameSuffixTiff;
                        } else {
                           signatureFilename = hashFilename + sigFileNameSuffix;
                        }
                     }
                     FileOutputStream outputStream =
                           new FileOutputStream(new File(outputDirectory, signatureFilename));
                     outputStream.write(signatureBytes);
                     outputStream.flush();
                     outputStream.close();
                     byte[] documentBytes = documents[indexDocuments].getDocument();
                     outputStream =
                           new FileOutputStream(new File(outputDirectory, hashFilename));
                     outputStream.write(documentBytes);
                     outputStream.flush();
                     outputStream.close();
                  }
               }
            } catch (Exception e) {
               Logger.logError(
                     "Could not write signature/document data to " +
                           "directory " + outputDirectory.getAbsolutePath());
            }
            try {
               // The check file receives three parallel lists with one entry per document in batch
               // order: timestamp response, archive hash, and description or a generated name.
               List encapsulatedTimestamps = new ArrayList();
               List hashedData = new ArrayList();
               List description4 = new ArrayList();
               for (int indexBatch = 0; indexBatch < batches.length; indexBatch++) {
                  SignedDocument[] documents = batches[indexBatch].getEntries();
                  for (int indexDocuments = 0; indexDocuments < documents.length; indexDocuments++) {
                     encapsulatedTimestamps.add(
                           documents[indexDocuments].getTimestampResponse());
                     hashedData.add(
                           documents[indexDocuments].getDocumentArchiveHash());
                     String filename =
                           documents[indexDocuments].getDescription();
                     description4.add(filename == null ?
                           "Document " + indexBatch + "-" + indexDocuments : filename);
                  }
               }
               getWizard().writeCheckFile(
                     new File(outputDirectory, timeStamp + "-check.txt"),
                     encapsulatedTimestamps,
                     hashedData,
                     description4);
            } catch (Exception e) {
               Logger.logError(
                     "Could not check hash archive/write results to " +
                           "directory " + outputDirectory.getAbsolutePath());
            }
         }
         // This runs after the debug output, so that output still holds the signatures. The store
         // loop below prefers timestamp bytes when present, so the hash is written only for
         // documents without them.
         if (docHashOnly) {
            for (DocumentBatch batch : batches) {
               SignedDocument[] documents = batch.getEntries();
               for (SignedDocument document : documents) {
                  document.setSignature(document.getDocumentArchiveHash());
               }
            }
         }
         // This runs after the docHashOnly step, so the timestamp bytes win for documents that
         // have them.
         if (augmentedSigOnly) {
            for (DocumentBatch batch : batches) {
               SignedDocument[] documents = batch.getEntries();
               for (SignedDocument document : documents) {
                  byte[] augmentedSignature =
                           document.getTimestamp();
                  if (null != augmentedSignature) {
                     Logger.logInfo("Replacing the signature for " +
                        document.getDescription() + " with the augmented signature.");
                     document.setSignature(augmentedSignature);
                  }
               }
            }
         }

         // The store bar counts up to the record count, protocol records included.
         signingInfoPanel.setVisible(true);
         storeProgressBar.setMaximum(signatureRecords.length);
         if (!fatalError) {
            int fileIndex = 0;
            // fileIndex counts the written signature files for the store bar. With debugLog,
            // recordIndex points at the current batch's first record, which is its protocol
            // record.
            int recordIndex = 0;
            for (DocumentBatch batch : batches) {
               File outputDirectory = batch.getFile();
               // Batches without a file directory are skipped; only recordIndex moves past them.
               if (null != outputDirectory) {
                  SignedDocument[] documents = batch.getEntries();
                  // With the signature protocol enabled, one more record per batch is stored.
                  int documentCount = documents.length +
                        (debugLog ? 1 : 0);
                  for (int indexDocuments = 0; indexDocuments < documentCount; indexDocuments++) {
                     byte[] signatureBytes = null;
                     byte[] hashBytes;
                     String filename;
                     byte[] nonceBytes = null;
                     // The first documents.length passes write document signatures; the extra last
                     // pass, present only with debugLog, writes the protocol.
                     if (indexDocuments < documents.length) {
                        SignedDocument document = documents[indexDocuments];
                        signatureBytes = document.getTimestamp();
                        if (null == signatureBytes)
                           signatureBytes = document.getSignature();
                        filename = document.getDescription();
                        nonceBytes = document.getOcspResponse();
                     } else { // This must be the signature protocol.
                        // The protocol text itself is written under its file name, and its
                        // signature is then written below like any other. recordIndex then moves
                        // past this batch's protocol and documents, for example from 0 to 4 for
                        // three documents.
                        SignatureRecord message = signatureRecords[recordIndex];
                        signatureBytes = message.getSignature();
                        filename = message.getDocumentFileName();
                        hashBytes = message.getDocument();
                        try {
                           FileOutputStream outputStream =
                                 new FileOutputStream(new File(outputDirectory, filename));
                           outputStream.write(hashBytes);
                           outputStream.close();
                        } catch (Exception e) {
                           Logger.logException(e);
                           showErrorMessage(
                                 getProcessMgr().lookupMessage(24020020) +
                                       e.getMessage());
                           statusLabel.setText(getProcessMgr().lookupMessage(24020024));
                           showRemoteError(e.getMessage());
                           return;
                        }
                        recordIndex += documents.length + 1;
                     }
                     try {
                        // hashBytes now holds the signature to write. Its name gets .sha256 with
                        // docHashOnly; otherwise SignatureFileNames builds it from the wizard's
                        // naming mode, the wizard suffixes and the PDF and OLE checks on these
                        // bytes.
                        hashBytes = signatureBytes;
                        String signatureFilename;
                        if (docHashOnly)
                           signatureFilename = filename + ".sha256";
                        else {
                           signatureFilename =
                                 SignatureFileNames.buildSignatureFileName(
                                       filename,
                                       getWizard().getSigFileNameMode(),
                                       StringUtil.isPdf(hashBytes),
                                       StringUtil.isOleCompound(hashBytes),
                                       getWizard().getSigFileNameSuffix(),
                                       getWizard().getSigFileNameSuffixPdf(),
                                       getWizard().getSigFileNameSuffixTiff());
                        }
                        FileOutputStream outputStream =
                              new FileOutputStream(new File(outputDirectory, signatureFilename));
                        outputStream.write(hashBytes);
                        outputStream.close();
                        // The bar text and value show the files written so far, counting from 1.
                        storeProgressBar.setString(Integer.toString(fileIndex + 1));
                        storeProgressBar.setValue(fileIndex + 1);
                        fileIndex++;
                     } catch (Exception e) {
                        Logger.logException(e);
                        showErrorMessage(
                              getProcessMgr().lookupMessage(24020021) +
                                    e.getMessage());
                        statusLabel.setText(getProcessMgr().lookupMessage(24020024));
                        showRemoteError(e.getMessage());
                        return;
                     }
                     // The OCSP file name is the base name of the description plus .ors. Only
                     // document passes can set nonceBytes, so protocol passes never write a .ors
                     // file.
                     filename = ArchiveProcess.getBaseName(filename);
                     if ((null != nonceBytes) && writeOrsFiles) {
                        try {
                           filename += ".ors";
                           FileOutputStream outputStream =
                                 new FileOutputStream(new File(outputDirectory, filename));
                           outputStream.write(nonceBytes);
                           outputStream.close();
                        } catch (Exception e) {
                           Logger.logException(e);
                           showErrorMessage(
                                 getProcessMgr().lookupMessage(24020026) +
                                       e.getMessage());
                           statusLabel.setText(getProcessMgr().lookupMessage(24020024));
                           showRemoteError(e.getMessage());
                           return;
                        }
                     }
                  }
               } else {
                  recordIndex += batch.getEntries().length + (debugLog ? 1 : 0);
               }
            }
            // After the loop the bar is set to the full record count, so batches skipped for
            // lacking a directory still show as done.
            storeProgressBar.setString(Integer.toString(signatureRecords.length));
            storeProgressBar.setValue(signatureRecords.length);
         }
         // Elapsed time runs from the wizard's creation date to now, in whole seconds, formatted
         // by formatTime; for example, 125000 ms gives 2:05.
         long startMillis =
               getWizard().getCreationDate().getTime();
         long stopMillis = System.currentTimeMillis();
         DateFormat dateInstance =
               DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);
         elapsedTimeLabel.setText(owner.formatTime((stopMillis - startMillis) /
               1000));
         completionTimeLabel.setText(dateInstance.format(new Date()));
         storeProgressBar.setValue(signatureRecords.length);
         statusLabel.setText("OK");
         // Clearing the records and batches lets onShow build new records next time and releases
         // the document data.
         MassSignaturePanel.this.signatureRecords = null;
         getWizard().setBatches(null);
         System.gc();

         setCursor(defaultCursor2);
         setNextVisible(true);
         getNextButton().requestFocus();
         // With auto-commit the step finishes without waiting for a click on Next.
         if (options.isAutoCommit()) {
            finishOk();
         }
      }
   }
}
