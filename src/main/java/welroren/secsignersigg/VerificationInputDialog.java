/*
 * Builds a verification wizard page on which the user loads a signature file and then, optionally,
 * the signed document, a time stamp, an OCSP response and evidence record files, each in its own
 * row of open button, file label and details button. initLayout places every component at fixed
 * coordinates and wires one shared ButtonActionListener, which dispatches by event source to the
 * open and show methods. Each open method reads the chosen file into the SignatureController from
 * getDocument, sets its row's file label and calls updateButtonStates. That method derives
 * visibility from whether the controller parses a signature and whether each file label holds
 * text. Evidence files are only collected and are merged into the controller when forward is
 * clicked.
 */
package welroren.secsignersigg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

public class VerificationInputDialog extends WizardDialog
{
  /**
   * Taken from the controller's owner in initLayout; every open method uses it for the file
   * chooser, settings and message dialogs, so initLayout must run before any button handler.
   */
  private SignerApplication signerApp;
  /**
   * First certificate of the parsed signature, set by updateFromDocument and openOcspFile; stays
   * null until one of them succeeds, and showOcspDetails and storeSignature rely on it.
   */
  private X509Cert signerCertificate;
  /**
   * Files chosen with the evidence button, in the order picked; duplicates are not filtered and
   * the bytes are read only in saveEvidenceBytes.
   */
  private List<java.io.File> evidenceFiles = new ArrayList<>();
  /**
   * Fixed once in initLayout; it selects alternative texts, skips the remembered signature
   * directory and lets a non-signature file be taken as the document.
   */
  private boolean signatureExists;
  IconButton openSignatureButton;
  IconButton documentDetailsButton;
  IconButton openSignedDocButton;
  IconButton signatureDetailsButton;
  IconButton openTimestampButton;
  IconButton timestampDetailsButton;
  IconButton openOcspButton;
  IconButton ocspDetailsButton;
  IconButton openEvidenceButton;
  /**
   * One arrow per row, at x 0 next to that row's title; updateButtonStates shows each arrow
   * together with its row.
   */
  ImageLabel arrowLabel1 = new ImageLabel();
  ImageLabel arrowLabel2 = new ImageLabel();
  ImageLabel arrowLabel3 = new ImageLabel();
  ImageLabel arrowLabel4 = new ImageLabel();
  ImageLabel arrowLabel5 = new ImageLabel();
  JLabel signatureTitleLabel = new JLabel();
  JLabel signatureHintLabel = new JLabel();
  JLabel timestampTitleLabel = new JLabel();
  JLabel timestampHintLabel = new JLabel();
  JLabel ocspTitleLabel = new JLabel();
  JLabel ocspHintLabel = new JLabel();
  JLabel evidenceTitleLabel = new JLabel();
  JLabel evidenceHintLabel = new JLabel();
  /**
   * The file labels double as state: updateButtonStates treats non-empty text as a loaded file, so
   * setting their text is what reveals the matching details button.
   */
  JLabel signatureFileLabel = new JLabel();
  JLabel documentFileLabel = new JLabel();
  JLabel timestampFileLabel = new JLabel();
  JLabel ocspFileLabel = new JLabel();
  JLabel evidenceFileLabel = new JLabel();
  /**
   * Shows how many evidence files were chosen besides the one named in evidenceFileLabel; empty
   * while there is at most one.
   */
  JLabel evidenceCountLabel = new JLabel();

  @Override
  public void initLayout()
  {
    // The base layout runs first; everything below is added on top of it.
    super.initLayout();
    SignatureController document = getDocument();
    this.signerApp = document.getOwner();
    byte[][] certificates = document.getCertificates();
    // Example: certificates {{}} gives false because the first entry is empty, while one non-empty
    // first entry gives true; null or a zero-length array also give false.
    this.signatureExists = ((null != certificates) && (certificates.length > 0) && (0 < certificates[0].length));

    // With a null layout nothing is sized automatically: labels get setBounds, while the buttons
    // only get setLocation, so their size must already come from the theme factory.
    setLayout(null);
    this.openSignatureButton = theme.createButtonWithFallback("gfx/b_signatur_oeffnen_off.gif", "gfx/b_signatur_oeffnen_on.gif", getString(this.signatureExists ? 10200035 : 91000023), 166);

    this.signatureDetailsButton = theme.createButtonWithFallback("gfx/b_details_off.gif", "gfx/b_details_on.gif", getString(91000008), 71);

    this.openSignedDocButton = theme.createButtonWithFallback("gfx/b_signaturdokument_oeffnen_off.gif", "gfx/b_signaturdokument_oeffnen_on.gif", getString(91000026), 166);

    this.documentDetailsButton = theme.createButtonWithFallback("gfx/b_details_off.gif", "gfx/b_details_on.gif", getString(91000008), 71);

    this.openTimestampButton = theme.createButtonWithFallback("gfx/b_zeitstempel_oeffnen_off.gif", "gfx/b_zeitstempel_oeffnen_on.gif", getString(91000034), 166);

    this.timestampDetailsButton = theme.createButtonWithFallback("gfx/b_details_off.gif", "gfx/b_details_on.gif", getString(91000008), 71);

    this.openOcspButton = theme.createButtonWithFallback("gfx/b_ocsp_oeffnen_off.gif", "gfx/b_ocsp_oeffnen_on.gif", getString(91000013), 166);

    this.ocspDetailsButton = theme.createButtonWithFallback("gfx/b_details_off.gif", "gfx/b_details_on.gif", getString(91000008), 71);

    this.openEvidenceButton = theme.createButtonWithFallback("gfx/b_ers_oeffnen_off.gif", "gfx/b_ers_oeffnen_on.gif", getString(10200029), 166);

    // Row titles sit at y 45, 120, 195, 245 and 295, and each arrow is placed 4 pixels below its
    // title; the first two rows are 75 pixels apart, the later ones 50.
    this.arrowLabel1.setBounds(0, 49, 13, 11);
    add(this.arrowLabel1);
    this.signatureTitleLabel.setFont(this.boldFont);
    this.signatureTitleLabel.setForeground(this.dialogForegroundColor);
    this.signatureTitleLabel.setBackground(this.dialogBackgroundColor);
    this.signatureTitleLabel.setText(getString(this.signatureExists ? 10200035 : 10200002));
    this.signatureTitleLabel.setBounds(15, 45, 535, 20);
    add(this.signatureTitleLabel);
    this.signatureHintLabel.setFont(this.normalFont);
    this.signatureHintLabel.setForeground(this.dialogForegroundColor);
    this.signatureHintLabel.setBackground(this.dialogBackgroundColor);
    this.signatureHintLabel.setText(getString(this.signatureExists ? 10200034 : 10200006));
    this.signatureHintLabel.setBounds(15, 65, 535, 25);
    add(this.signatureHintLabel);
    this.openSignatureButton.setLocation(15, 90);
    add(this.openSignatureButton);
    this.signatureFileLabel.setFont(this.normalFont);
    this.signatureFileLabel.setForeground(this.dialogForegroundColor);
    this.signatureFileLabel.setBackground(this.dialogBackgroundColor);
    this.signatureFileLabel.setBounds(200, 90, 250, 20);
    add(this.signatureFileLabel);
    // Open button at x 15, file label from x 200 to 450 and details button at x 454 share one
    // line, so widening the label would overlap the details button.
    this.signatureDetailsButton.setLocation(454, 90);
    // This replaces the text given when the button was created.
    this.signatureDetailsButton.setText(getString(10250003));
    add(this.signatureDetailsButton);
    this.arrowLabel2.setBounds(0, 124, 13, 11);
    add(this.arrowLabel2);
    this.timestampTitleLabel.setFont(this.boldFont);
    this.timestampTitleLabel.setForeground(this.dialogForegroundColor);
    this.timestampTitleLabel.setBackground(this.dialogBackgroundColor);
    this.timestampTitleLabel.setText(getString(10200009));
    this.timestampTitleLabel.setBounds(15, 120, 535, 18);
    add(this.timestampTitleLabel);
    this.timestampHintLabel.setFont(this.normalFont);
    this.timestampHintLabel.setForeground(this.dialogForegroundColor);
    this.timestampHintLabel.setBackground(this.dialogBackgroundColor);
    this.timestampHintLabel.setText(getString(10200008));
    this.timestampHintLabel.setBounds(15, 140, 535, 25);
    add(this.timestampHintLabel);
    // The labels named for the time stamp head the row that holds the signed-document button and
    // label; both are shown only when a signature is loaded.
    this.openSignedDocButton.setLocation(15, 165);
    add(this.openSignedDocButton);
    this.documentFileLabel.setFont(this.normalFont);
    this.documentFileLabel.setForeground(this.dialogForegroundColor);
    this.documentFileLabel.setBackground(this.dialogBackgroundColor);
    this.documentFileLabel.setBounds(200, 165, 250, 20);
    add(this.documentFileLabel);
    this.documentDetailsButton.setLocation(454, 165);
    this.documentDetailsButton.setText(getString(10200003));
    add(this.documentDetailsButton);
    this.arrowLabel3.setBounds(0, 199, 13, 11);
    add(this.arrowLabel3);
    // Likewise ocspTitleLabel heads the row with the time stamp button, and ocspHintLabel heads
    // the OCSP button row further down.
    this.ocspTitleLabel.setFont(this.normalFont);
    this.ocspTitleLabel.setForeground(this.dialogForegroundColor);
    this.ocspTitleLabel.setBackground(this.dialogBackgroundColor);
    this.ocspTitleLabel.setText(getString(10200014));
    this.ocspTitleLabel.setBounds(15, 195, 535, 20);
    add(this.ocspTitleLabel);
    this.openTimestampButton.setLocation(15, 215);
    add(this.openTimestampButton);
    this.timestampFileLabel.setBounds(200, 215, 250, 20);
    this.timestampFileLabel.setFont(this.normalFont);
    this.timestampFileLabel.setForeground(this.dialogForegroundColor);
    this.timestampFileLabel.setBackground(this.dialogBackgroundColor);
    add(this.timestampFileLabel);
    this.timestampDetailsButton.setLocation(454, 215);
    this.timestampDetailsButton.setText(getString(10200013));
    add(this.timestampDetailsButton);
    this.arrowLabel4.setBounds(0, 249, 13, 11);
    add(this.arrowLabel4);
    this.ocspHintLabel.setFont(this.normalFont);
    this.ocspHintLabel.setForeground(this.dialogForegroundColor);
    this.ocspHintLabel.setBackground(this.dialogBackgroundColor);
    this.ocspHintLabel.setText(getString(10200026));
    this.ocspHintLabel.setBounds(15, 245, 535, 20);
    add(this.ocspHintLabel);
    this.openOcspButton.setLocation(15, 265);
    add(this.openOcspButton);
    this.ocspFileLabel.setBounds(200, 265, 250, 20);
    this.ocspFileLabel.setFont(this.normalFont);
    this.ocspFileLabel.setForeground(this.dialogForegroundColor);
    this.ocspFileLabel.setBackground(this.dialogBackgroundColor);
    add(this.ocspFileLabel);
    this.ocspDetailsButton.setLocation(454, 265);
    this.ocspDetailsButton.setText(getString(10200027));
    add(this.ocspDetailsButton);
    this.arrowLabel5.setBounds(0, 299, 13, 11);
    add(this.arrowLabel5);
    this.evidenceTitleLabel.setFont(this.normalFont);
    this.evidenceTitleLabel.setForeground(this.dialogForegroundColor);
    this.evidenceTitleLabel.setBackground(this.dialogBackgroundColor);
    this.evidenceTitleLabel.setText(getString(10200030));
    this.evidenceTitleLabel.setBounds(15, 295, 535, 20);
    add(this.evidenceTitleLabel);
    this.openEvidenceButton.setLocation(15, 315);
    add(this.openEvidenceButton);
    this.evidenceFileLabel.setBounds(200, 315, 250, 20);
    this.evidenceFileLabel.setFont(this.normalFont);
    this.evidenceFileLabel.setForeground(this.dialogForegroundColor);
    this.evidenceFileLabel.setBackground(this.dialogBackgroundColor);
    add(this.evidenceFileLabel);

    // Pre-fills the evidence label only when records arrived with the signature; a null or empty
    // name array falls back to the fixed text.
    if (this.signatureExists) {
      String[] evidenceNames = document.getEvidenceRecordFileNames();
      this.evidenceFileLabel.setText(null == evidenceNames ? "evidence record" : evidenceNames.length > 0 ? evidenceNames[0] : "evidence record");
    }

    // Placed just below the evidence file label at y 335; it stays empty until addEvidenceRecord
    // sets it.
    this.evidenceCountLabel.setBounds(200, 335, 250, 20);
    this.evidenceCountLabel.setFont(this.normalFont);
    this.evidenceCountLabel.setForeground(this.dialogForegroundColor);
    this.evidenceCountLabel.setBackground(this.dialogBackgroundColor);
    add(this.evidenceCountLabel);
    this.evidenceHintLabel.setBounds(15, 364, 535, 20);
    this.evidenceHintLabel.setFont(this.normalFont);
    this.evidenceHintLabel.setForeground(this.dialogForegroundColor);
    this.evidenceHintLabel.setBackground(this.dialogBackgroundColor);
    this.evidenceHintLabel.setText(getString(10200007));
    add(this.evidenceHintLabel);
    // The resource jar is set as icon resolver before each arrow gets its icon path.
    ResourceJar resourceJar = theme.getResources();

    this.openSignatureButton.setCursor(this.handCursor);
    this.signatureDetailsButton.setCursor(this.handCursor);
    this.openSignedDocButton.setCursor(this.handCursor);
    this.documentDetailsButton.setCursor(this.handCursor);
    this.openTimestampButton.setCursor(this.handCursor);
    this.timestampDetailsButton.setCursor(this.handCursor);
    this.openOcspButton.setCursor(this.handCursor);
    this.ocspDetailsButton.setCursor(this.handCursor);
    this.openEvidenceButton.setCursor(this.handCursor);
    this.arrowLabel1.setIconResolver(resourceJar);
    this.arrowLabel1.setNormalIconPath("gfx/pfeil.gif");
    this.arrowLabel2.setIconResolver(resourceJar);
    this.arrowLabel2.setNormalIconPath("gfx/pfeil.gif");
    this.arrowLabel3.setIconResolver(resourceJar);
    this.arrowLabel3.setNormalIconPath("gfx/pfeil.gif");
    this.arrowLabel4.setIconResolver(resourceJar);
    this.arrowLabel4.setNormalIconPath("gfx/pfeil.gif");
    this.arrowLabel5.setIconResolver(resourceJar);
    this.arrowLabel5.setNormalIconPath("gfx/pfeil.gif");
    // Letters go to the five open buttons and digits 1 to 4 to the details buttons; the evidence
    // row has no details button.
    this.openSignatureButton.setMnemonic('S');
    this.openSignedDocButton.setMnemonic('L');
    this.openTimestampButton.setMnemonic('Z');
    this.openOcspButton.setMnemonic('E');
    this.openEvidenceButton.setMnemonic('B');
    this.signatureDetailsButton.setMnemonic('1');
    this.documentDetailsButton.setMnemonic('2');
    this.timestampDetailsButton.setMnemonic('3');
    this.ocspDetailsButton.setMnemonic('4');
    // A single listener instance serves all nine buttons and tells them apart by event source.
    VerificationInputDialog.ButtonActionListener listener = new VerificationInputDialog.ButtonActionListener();
    this.openSignatureButton.addActionListener(listener);
    this.signatureDetailsButton.addActionListener(listener);
    this.openSignedDocButton.addActionListener(listener);
    this.documentDetailsButton.addActionListener(listener);
    this.openTimestampButton.addActionListener(listener);
    this.timestampDetailsButton.addActionListener(listener);
    this.openOcspButton.addActionListener(listener);
    this.ocspDetailsButton.addActionListener(listener);
    this.openEvidenceButton.addActionListener(listener);
    // Sets the initial visibility; at this point at most the evidence label has text, so every
    // details button starts hidden.
    updateButtonStates();
  }

  /**
   * Casts the process manager on every call; a manager that is not a SignatureController makes
   * this throw ClassCastException.
   */
  private final SignatureController getDocument()
  {
    return (SignatureController) getSecSignerProcessMgr();
  }

  @Override
  public void refresh()
  {
    // Rebuilds the labels and visibility from the controller's current data.
    updateFromDocument();
  }

  /**
   * Writes bracketed placeholders into the labels of data the controller already holds, so
   * updateButtonStates counts those rows as loaded.
   */
  private final void updateFromDocument()
  {
    SignatureController document = getDocument();

    // Non-null getCertBytes counts as time stamp data, giving the time stamp label a placeholder.
    if (null != document.getCertBytes()) {
      this.timestampFileLabel.setText("[" + getString(91000035) + "]");
    }
    // Non-null certificates give the signature label a placeholder, which is overwritten below if
    // a signature parses.
    if (null != document.getCertificates()) {
      this.signatureFileLabel.setText("[" + getString(10250043) + "]");
    }

    try
    {
      // If parsing throws, the catch logs it and focuses the open button, and updateButtonStates
      // is skipped, so visibility keeps its previous state.
      SignatureContainer signedDocument = document.parseDocument();
      boolean hasDocument = null != signedDocument;

      if (hasDocument) {
        String signatureName = document.getSignatureName();

        // A missing signature name is shown as a bracketed placeholder instead.
        this.signatureFileLabel.setText(null == signatureName ? "[" + getString(24020003) + "]" : signatureName);
        // Certificate 0 is kept for the OCSP row and must be set before the transform call below.
        this.signerCertificate = signedDocument.getCertificate(0);

        // A non-null transform result for this certificate replaces the signature name with
        // another placeholder, so this check has to come after the name is set.
        if (null != document.transform(this.signerCertificate.getEncoded())) {
          this.signatureFileLabel.setText("[" + getString(10200031) + "]");
        }
      }
      updateButtonStates();
    } catch (Exception e) {
      Logger.logException(e);
      focusComponent(this.openSignatureButton);
    }
  }

  /**
   * Parses anew on each call; a parse exception is logged and counts as no signature.
   * updateButtonStates calls this, so every visibility update re-parses.
   */
  public boolean hasSignature()
  {
    try {
      return null != getDocument().parseDocument();
    } catch (Exception e) {
      Logger.logException(e);
    }return false;
  }

  @Override
  public boolean canProceed()
  {
    // True only when a signature parses to non-null and the controller reports no document
    // content.
    return (hasSignature()) && (!getDocument().hasDocumentContent());
  }

  /**
   * Recomputes every row's visibility and moves the focus; each open method calls it at its end,
   * whether or not loading succeeded.
   */
  private final void updateButtonStates() {
    boolean signatureLoaded = hasSignature();
    // evidence records were handed over together with the signature
    boolean hasEvidenceRecords = (this.signatureExists) && (null != getDocument().getKeyBytes());

    // Each flag is 0 when its label has text and 1 when the text is null or empty; for example an
    // empty documentFileLabel gives 1 and keeps documentDetailsButton hidden.
    int noDocumentFile = (null != this.documentFileLabel.getText()) && (!this.documentFileLabel.getText().isEmpty()) ? 0 : 1;

    int noSignatureFile = (null != this.signatureFileLabel.getText()) && (!this.signatureFileLabel.getText().isEmpty()) ? 0 : 1;

    int noTimestampFile = (null != this.timestampFileLabel.getText()) && (!this.timestampFileLabel.getText().isEmpty()) ? 0 : 1;

    int noOcspFile = (null != this.ocspFileLabel.getText()) && (!this.ocspFileLabel.getText().isEmpty()) ? 0 : 1;

    // A details button needs both a parsed signature and a non-empty file label in its row.
    this.documentDetailsButton.setVisible(signatureLoaded && (0 == noDocumentFile));
    this.openSignedDocButton.setVisible(signatureLoaded);
    this.signatureDetailsButton.setVisible(signatureLoaded && (0 == noSignatureFile));
    this.openTimestampButton.setVisible(signatureLoaded);
    this.timestampDetailsButton.setVisible(signatureLoaded && (0 == noTimestampFile));
    this.openOcspButton.setVisible(signatureLoaded);
    this.ocspDetailsButton.setVisible(signatureLoaded && (0 == noOcspFile));
    // The evidence row is also shown without a parsed signature when records arrived with it, so
    // files can be added in that state.
    this.openEvidenceButton.setVisible((signatureLoaded) || (hasEvidenceRecords));

    this.arrowLabel2.setVisible(signatureLoaded);
    this.arrowLabel3.setVisible(signatureLoaded);
    this.arrowLabel4.setVisible(signatureLoaded);
    this.arrowLabel5.setVisible((signatureLoaded) || (hasEvidenceRecords));

    this.timestampTitleLabel.setVisible(signatureLoaded);
    this.timestampHintLabel.setVisible(signatureLoaded);
    this.ocspTitleLabel.setVisible(signatureLoaded);
    this.ocspHintLabel.setVisible(signatureLoaded);
    this.evidenceTitleLabel.setVisible((signatureLoaded) || (hasEvidenceRecords));
    this.evidenceHintLabel.setVisible(signatureLoaded);

    this.signatureFileLabel.setVisible((signatureLoaded) || (hasEvidenceRecords));
    this.documentFileLabel.setVisible(signatureLoaded);
    this.timestampFileLabel.setVisible(signatureLoaded);
    this.ocspFileLabel.setVisible(signatureLoaded);
    this.evidenceFileLabel.setVisible((signatureLoaded) || (hasEvidenceRecords));
    this.evidenceCountLabel.setVisible((signatureLoaded) || (hasEvidenceRecords));

    // The forward button is shown and focused only when a signature parses and document content
    // exists; this branch never hides it, and otherwise focus returns to the open signature
    // button.
    if ((signatureLoaded) && (getDocument().hasDocumentContent())) {
      getForwardButton().setVisible(true);

      focusComponent(getForwardButton());
    } else {
      focusComponent(this.openSignatureButton);
    }
  }

  /**
   * Reads the chosen file whole, stores it as the signature, clears any earlier document and time
   * stamp, and then decides by file type whether to move on.
   */
  private final void openSignatureFile()
  {
    FileInputStream stream = null;
    boolean proceed = false;
    try {
      // When signatureExists is true the chooser gets no remembered starting directory.
      String lastDir = this.signatureExists ? null : this.signerApp.getSettings().getLastSignatureDir();

      FileSelection selection = this.signerApp.getResultForFile(null, null == lastDir ? null : new java.io.File(lastDir));
      if (null != selection) {
        String directory = selection.getDirectory();
        String fileName = selection.getFileName();

        // A selection missing directory or file name loads nothing, yet updateButtonStates still
        // runs below.
        if ((null != directory) && (null != fileName))
        {
          // Directory and name are joined with no separator, so the directory string must already
          // end with one.
          String path = directory + fileName;

          // A path that is not a regular file only brings up a message; the controller stays
          // unchanged.
          if (!new java.io.File(path).isFile()) {
            this.signerApp.getGuiFactory().createMessageDialog(getParentWindow(), getString(10200001)).setVisible(true);
          } else if (this.signerApp.isFileSizeAllowed(path)) {
            stream = new FileInputStream(path);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            StreamUtils.copyStream(stream, buffer);
            byte[] content = buffer.toByteArray();
            SignatureController document = getDocument();

            // The document and time stamp are cleared before the type checks so that data from an
            // earlier signature does not carry over.
            document.setSignatureFileName(path);
            document.setSignature(content);
            document.setDocument((byte[])null);
            document.setTimestamp((byte[])null);
            this.signatureFileLabel.setText(fileName);
            // Example: "Report.PDF" matches because the name is lower-cased before the suffix
            // test; failing that, the content check decides.
            boolean isPdf = (fileName.toLowerCase().endsWith("pdf")) || (StringUtil.isPdf(content));

            boolean isXml = (fileName.toLowerCase().endsWith("xml")) || (StringUtil.isXml(content, null));

            // Enveloped data, PDF and XML carry their own document, so the signature path also
            // becomes the document file name and the page moves on at once.
            if ((getDocument().isEnvelopedData()) || (isPdf) || (isXml)) {
              document.setDocumentFileName(path);
              proceed = true;
            } else {
              // Parsing as SignedData only validates the bytes; the object is discarded.
              boolean isSignedData = true;
              try
              {
                new SignedData(content);
              } catch (ParseException pe) {
                // Clearing isSignedData here makes the document-extraction step below skip this
                // file.
                if (this.signatureExists) {
                  // not a signature: treat the file as the document the evidence records belong to
                  document.setSignature((byte[])null);
                  document.setDocument(content);
                  document.setSignatureFileName((String)null);
                  document.setDocumentFileName(path);
                  isSignedData = false;
                } else {
                  String message = pe.getMessage();

                  // The parse error is rethrown with a prefixed text; the catch below shows it in
                  // a message dialog.
                  throw new ParseException(getString(10200033) + " " + (null == message ? "" + pe : message), 0);
                }

              }

              // For valid SignedData with document content, the parsed content replaces the stored
              // document, and moving on also requires an interactive, not cancelled controller.
              if ((isSignedData) && (document.hasDocumentContent())) {
                document.setDocument(document.parseDocument().getContent3());

                proceed = (document.isInteractive()) && (!document.isCancelled());
              }
            }
          }
        }
      }
    } catch (Exception e) {
      // On failure the input stream is closed before the error is reported.
      if (null != stream) {
        try {
          stream.close();
        } catch (IOException ioe) {
          Logger.logException(ioe);
        }

      }

      this.signerApp.getGuiFactory().createMessageDialog(getParentWindow(), getString(90000029) + " " + e.getMessage()).setVisible(true);
    }

    // Visibility is refreshed whatever happened above.
    updateButtonStates();

    // Enveloped data goes to the "Decrypt" page, everything else to the page the controller names;
    // a SecSignerException is logged and the dialog stays put.
    if (proceed) {
      if (getDocument().isEnvelopedData()) {
        showPage("Decrypt");
      } else {
        try {
          showPage(getDocument().determineNextDialog(true));
        }
        catch (SecSignerException se) {
          Logger.logException(se);
        }
      }
    }
  }

  /**
   * Suggests a file name taken from the signature URL, or else its name, with the last extension
   * cut off: "C:/in/contract.pdf.p7s" becomes "C:/in/contract.pdf".
   */
  private final void openDocumentFile()
  {
    FileInputStream stream = null;
    boolean proceed = false;
    try {
      SignatureController document = getDocument();
      String signatureUrl = document.getSignatureUrl();
      String signatureName = document.getSignatureName();
      String baseName = null == signatureUrl ? signatureName : signatureUrl;
      int dotIndex = null == baseName ? -1 : baseName.lastIndexOf('.');

      if (dotIndex >= 0) {
        baseName = baseName.substring(0, dotIndex);
      }
      // With neither URL nor name the suggestion is an empty path.
      FileSelection selection = this.signerApp.getResultForFile(null, new java.io.File(null == baseName ? "" : baseName));

      if (null != selection) {
        String directory = selection.getDirectory();
        String fileName = selection.getFileName();

        if ((null != directory) && (null != fileName)) {
          String path = directory + fileName;

          if (this.signerApp.isFileSizeAllowed(path)) {
            stream = new FileInputStream(path);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            StreamUtils.copyStream(stream, buffer);
            byte[] content = buffer.toByteArray();

            // The full path is stored as document URL and the bare file name as document file
            // name.
            document.setDocument(content);
            document.setDocumentUrl(path);
            document.setDocumentFileName(fileName);
            this.documentFileLabel.setText(fileName);

            // Moving on needs an interactive, not cancelled controller; otherwise the page only
            // updates its rows.
            proceed = (document.isInteractive()) && (!document.isCancelled());
          }
        }
      }
    }
    catch (Exception e) {
      if (null != stream) {
        try {
          stream.close();
        } catch (IOException ioe) {
          Logger.logException(ioe);
        }

      }

      this.signerApp.getGuiFactory().createMessageDialog(getParentWindow(), getString(90000029) + e.getMessage()).setVisible(true);
    }

    updateButtonStates();

    if (proceed)
      try {
        showPage(getDocument().determineNextDialog(true));
      }
      catch (SecSignerException se) {
        Logger.logException(se);
      }
  }

  /**
   * Switches to the page that shows the document.
   */
  private final void showDocumentInit()
  {
    showPage("ShowDocFromInit");
  }

  /**
   * Shows the parsed signature's toString text; a parse failure shows a message and returns, and a
   * null result shows nothing.
   */
  private final void showSignatureDetails()
  {
    String details = null;
    try {
      SignatureContainer signedDocument = getDocument().parseDocument();

      if (null != signedDocument)
        details = signedDocument.toString();
    } catch (Exception e) {
      Logger.logException(e);
      this.signerApp.getGuiFactory().createMessageDialog(getParentWindow(), getString(90000018) + e.getMessage()).setVisible(true);

      return;
    }

    if (null != details)
      showInfo(getString(10030010), details, null);
  }

  /**
   * The bytes are stored before being parsed as a TimeStampToken; a token without signing time is
   * cleared and reported as a format error, and the label gets the name only when parsing
   * succeeds.
   */
  private final void openTimestampFile()
  {
    try
    {
      String lastDir = this.signerApp.getSettings().getLastTimestampDir();
      FileSelection selection = this.signerApp.getResultForFile(null, null == lastDir ? null : new java.io.File(lastDir));

      if (null != selection) {
        String directory = selection.getDirectory();
        String fileName = selection.getFileName();

        if ((null != directory) && (null != fileName)) {
          byte[] content = FileUtil.readFileBytes(new java.io.File(directory + fileName));

          // Null content from readFileBytes leaves the controller and labels as they are.
          if (null != content) {
            getDocument().setTimestamp(content);

            TimeStampToken token = new TimeStampToken(new ByteArrayInputStream(content));

            if (null == token.getSigningTime()) {
              getDocument().setTimestamp((byte[])null);
              throw new ParseException("Format des Zeitstempels unbekannt", 0);
            }

            this.timestampFileLabel.setText(fileName);
          }
        }
      }
    }
    catch (Exception e) {
      // Any failure, including the format error thrown above, leaves the controller with no time
      // stamp.
      getDocument().setTimestamp((byte[])null);
      this.signerApp.getGuiFactory().createMessageDialog(getParentWindow(), getString(90000029) + e.getMessage()).setVisible(true);
    }

    updateButtonStates();
  }

  /**
   * Parses the bytes from getCertBytes; any failure, including a token with no signing time, shows
   * a message and no details.
   */
  private final void showTimestampDetails()
  {
    String details = null;
    String signingTime = null;
    try {
      TimeStampToken token = new TimeStampToken(new ByteArrayInputStream(getDocument().getCertBytes()));
      signingTime = token.getSigningTime().toString();
      details = token.toString();
    } catch (Exception e) {
      Logger.logException(e);
      this.signerApp.getGuiFactory().createMessageDialog(getParentWindow(), getString(91000035), getString(10200024)).setVisible(true);
    }

    if (null != details)
      showInfo(getString(10200022) + " " + signingTime, details, null);
  }

  /**
   * Stores the response under the current signer certificate first and only then parses it; a
   * parse failure stores null under that certificate, and the label is left unset.
   */
  private final void openOcspFile() {
    try {
      String lastDir = this.signerApp.getSettings().getLastEvidenceDir();
      FileSelection selection = this.signerApp.getResultForFile(null, null == lastDir ? null : new java.io.File(lastDir));

      if (null != selection) {
        String directory = selection.getDirectory();
        String fileName = selection.getFileName();

        if ((null != directory) && (null != fileName)) {
          byte[] content = FileUtil.readFileBytes(new java.io.File(directory + fileName));

          if (null != content) {
            // signerCertificate is taken from the signature the controller holds now.
            SignatureContainer signedDocument = getDocument().parseDocument();
            this.signerCertificate = null == signedDocument ? null : signedDocument.getCertificate(0);
            getDocument().storeSignature(this.signerCertificate, content);
            // Built only to check the format; the object is not kept.
            new OcspResult(content);

            this.ocspFileLabel.setText(fileName);
          }
        }
      }
    } catch (Exception e) {
      Logger.logException(e);
      getDocument().storeSignature(this.signerCertificate, null);
      this.signerApp.getGuiFactory().createMessageDialog(getParentWindow(), getString(90000029) + e.getMessage()).setVisible(true);
    }

    updateButtonStates();
  }

  /**
   * A null signerCertificate or missing stored response ends in the catch, which shows an error
   * message instead of details.
   */
  private final void showOcspDetails()
  {
    String details = null;
    try {
      details = new OcspResult(getDocument().transform(this.signerCertificate.getEncoded())).getParsedResponse().toString();
    }
    catch (Exception e) {
      Logger.logException(e);
      this.signerApp.getGuiFactory().createMessageDialog(getParentWindow(), getString(10250012), getString(10200028)).setVisible(true);
    }

    if (null != details)
      showInfo(getString(10250012), details, null);
  }

  /**
   * Only files that exist are added; the label names the latest one and the count label the
   * earlier ones, so three files give "[2 ...]" and one gives "".
   */
  private final void addEvidenceRecord()
  {
    try {
      FileSelection selection = this.signerApp.getResult("*.ers");

      if (null != selection) {
        String directory = selection.getDirectory();
        String fileName = selection.getFileName();

        if ((null != directory) && (null != fileName)) {
          java.io.File file = new java.io.File(directory + fileName);

          if (file.exists()) {
            this.evidenceFiles.add(file);
            this.evidenceFileLabel.setText(fileName);
            this.evidenceCountLabel.setText(this.evidenceFiles.size() > 1 ? "[" + (this.evidenceFiles.size() - 1) + " " + getString(10200032) + "]" : "");
          }
        }
      }
    }
    catch (Exception e) {
      Logger.logException(e);

      // On failure the controller's entry for signerCertificate is reset to null, as openOcspFile
      // does.
      getDocument().storeSignature(this.signerCertificate, null);
      this.signerApp.getGuiFactory().createMessageDialog(getParentWindow(), getString(90000029) + e.getMessage()).setVisible(true);
    }

    updateButtonStates();
  }

  // merges the already known evidence records with the files chosen in this dialog
  private final void saveEvidenceBytes() throws IOException {
    // Existing records come from getCertificates, the same array that decides signatureExists.
    byte[][] existingRecords = getDocument().getCertificates();
    int existingCount = null != existingRecords ? existingRecords.length : 0;
    int total = this.evidenceFiles.size() + existingCount;

    // Example: 2 existing records and 3 chosen files give 5 slots, 0 to 1 copied and 2 to 4 read
    // from disk; with 0 in total the controller is left untouched.
    if (total > 0) {
      byte[][] records = new byte[total][];

      for (int k = 0; k < existingCount; k++) {
        records[k] = ArrayUtils.copyBytes(existingRecords[k]);
      }
      for (int k = existingCount; k < total; k++)
        records[k] = FileUtil.readFileBytes(this.evidenceFiles.get(k - existingCount));
      getDocument().setEvidenceRecords(records);
    }
  }

  /**
   * Records are saved before navigation so the next page sees them; an IOException or
   * SecSignerException is only logged and the dialog stays.
   */
  @Override
  protected void onForwardClicked() {
    try {
      saveEvidenceBytes();
      showPage(getDocument().determineNextDialog(true));
    }
    catch (SecSignerException|IOException e) {
      Logger.logException(e);
    }
  }

  /**
   * Routes each click by comparing the event source with the outer dialog's button fields by
   * identity.
   */
  class ButtonActionListener
    implements ActionListener
  {
    ButtonActionListener()
    {
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
      // A source matching none of the buttons is ignored.
      Object source = event.getSource();

      if (source == VerificationInputDialog.this.openSignatureButton) {
        VerificationInputDialog.this.openSignatureFile();
      } else if (source == VerificationInputDialog.this.signatureDetailsButton) {
        VerificationInputDialog.this.showSignatureDetails();
      } else if (source == VerificationInputDialog.this.openSignedDocButton) {
        VerificationInputDialog.this.openDocumentFile();
      } else if (source == VerificationInputDialog.this.documentDetailsButton) {
        VerificationInputDialog.this.showDocumentInit();
      } else if (source == VerificationInputDialog.this.openTimestampButton) {
        VerificationInputDialog.this.openTimestampFile();
      } else if (source == VerificationInputDialog.this.timestampDetailsButton) {
        VerificationInputDialog.this.showTimestampDetails();
      } else if (source == VerificationInputDialog.this.openOcspButton) {
        VerificationInputDialog.this.openOcspFile();
      } else if (source == VerificationInputDialog.this.ocspDetailsButton) {
        VerificationInputDialog.this.showOcspDetails();
      } else if (source == VerificationInputDialog.this.openEvidenceButton)
        VerificationInputDialog.this.addEvidenceRecord();
    }
  }
}
