/*
 * Shows the details of one stored signature record. onOpen builds a form of fixed-position Swing
 * components. onShow then loads the record for the controller's current page id, parses its PKCS7
 * bytes into a sorted list of signers, indexes the stored OCSP responses by certificate serial
 * number and fills the labels. Selecting a signer runs SignatureSelectionListener, which stores
 * that signer's OCSP response in the shared ocspResponse field and fills the certificate status
 * and time labels. One ButtonActionListener sends each button click to a show, export or verify
 * method. Those methods read the byte arrays, parser and map that onShow stored, so they depend on
 * onShow having run first.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import welroren.bo.DocType;
import welroren.bo.OcspResp;
import welroren.bo.SecSignature;
import welroren.bo.SigExtData;

/**
 * Uses the inherited backButton, process manager, window and message label from
 * BottomButtonsLayout. All fields below except the components are filled per record by onShow.
 */
public class SignatureDetailPanel extends BottomButtonsLayout
{
  /**
   * Signed document bytes of the record. When null, showDocument and exportDocument show a "not
   * present" dialog instead of acting.
   */
  private byte[] document;
  /**
   * Raw PKCS7 signature bytes. onShow parses them into pkcs7Parser, and exportSignature writes
   * them out unchanged.
   */
  private byte[] signatureBytes;
  /**
   * Document timestamp token, read from the record's signature value. onShow turns a zero-length
   * array into null, so every later null check treats an empty token and a missing token alike.
   */
  private byte[] documentTimestamp;
  /**
   * Server timestamp token, normalized the same way as documentTimestamp. verifyCertificates
   * prefers it over documentTimestamp when both exist.
   */
  private byte[] serverTimestamp;
  /**
   * OCSP response of the signer currently selected in signatureList, or null. Each selection
   * change replaces it, and the OCSP show, OCSP export and verify actions read it.
   */
  private OcspResp ocspResponse;
  /**
   * Stored OCSP responses keyed by the serial number in each response's first certificate id. This
   * lets a signer certificate's serial number find its response. onShow rebuilds the map on every
   * call.
   */
  private HashMap<BigInteger,OcspResp> ocspResponseMap;
  private SecSignature signature;
  /**
   * Parsed form of signatureBytes. onShow, the selection listener and showPkcs7Signature all read
   * signer data, certificates or text from it.
   */
  private SignedData pkcs7Parser;
  /**
   * Payload bytes of the non-null external data entries. They are appended in the same order as
   * the names put into externalList, so a selected list position indexes directly into this list.
   */
  private List<byte[]> externalDataList = new ArrayList<>();

  private IconButton  showSignatureButton   = new IconButton();
  private IconButton  documentTimestampButton = new IconButton();
  private IconButton  ocspButton            = new IconButton();
  private IconButton  serverTimestampButton = new IconButton();
  private IconButton  exportDocumentButton      = new IconButton();
  private IconButton  showDocumentButton    = new IconButton();
  
  private JLabel      headerLabel    = new JLabel();
  private ImageLabel  headerArrow   = new ImageLabel();

  private JLabel      signerLabel = new JLabel();
  private JLabel      descriptionLabel  = new JLabel();
  private ImageLabel   descriptionArrow = new ImageLabel();
  private JLabel      documentLabel   = new JLabel();
  private JLabel      signatureLabel   = new JLabel();
  private ImageLabel   signatureArrow    = new ImageLabel();
  private JLabel      timestampsLabel    = new JLabel();
  private ImageLabel   timestampsArrow    = new ImageLabel();
  private ImageLabel   externalDataArrow = new ImageLabel();
  
  private IconButton  verifyButton      = new IconButton();
  private JLabel      signerValueLabel   = new JLabel();
  private JLabel      signerTypeLabel    = new JLabel();
  private JLabel      signerTypeValueLabel   = new JLabel();

  private ImageLabel certStatusArrow      = new ImageLabel();
  private JLabel     certStatusLabel      = new JLabel();
  private JLabel     statusLabel          = new JLabel();
  private JLabel     statusValueLabel     = new JLabel();
  private JLabel     timeLabel            = new JLabel();
  private JLabel     timeValueLabel       = new JLabel();
  private JLabel     storageTimeLabel     = new JLabel();
  private JLabel     storageTimeValueLabel = new JLabel();
  private JLabel     clientTimestampLabel = new JLabel();
  private JLabel     serverTimestampLabel = new JLabel();
  private JLabel     signerTypeLabel2      = new JLabel();
  private JLabel     ocspTypeValueLabel      = new JLabel();
  private WrappedLabel signatureText    = new WrappedLabel();
  private JLabel        documentTypeLabel       = new JLabel();
  private IconButton    exportSignatureButton       = new IconButton();
  private IconButton    exportOcspButton          = new IconButton();
  private JLabel        storageDateLabel          = new JLabel();
  private JLabel        documentTimestampInfoLabel = new JLabel();
  private JLabel        serverTimestampInfoLabel = new JLabel();
  private JScrollPane   signatureListScroll   = new JScrollPane();      
  /**
   * Holds one SignatureRecordInfo per signer in the PKCS7 data. Its selection drives
   * SignatureSelectionListener.
   */
  private JList<SignatureRecordInfo> signatureList = new JList<>();
  
  private JLabel       externalDataLabel = new JLabel();
  private IconButton   showExternalDataButton = new IconButton();
  private IconButton   saveExternalDataButton = new IconButton();

  private JScrollPane  externalListScroll = new JScrollPane();
  /**
   * Shows, for each non-null external data entry, its 1-based position in the record's external
   * data list.
   */
  private JList<String> externalList = new JList<>();

  @Override
  public void onOpen()
  {
    // The base class does its opening work first, then the form is built each time the page opens.
    super.onOpen();
    buildLayout();
  }

  private final void buildLayout() 
  {
    // With a null layout, every component appears exactly at the absolute bounds set in this
    // method. The overall panel size is 539 by 460 pixels.
    setLayout(null);
    setBackground(new Color(241, 245, 245));
    setSize(539, 460);

    showSignatureButton.setText("Signatur anzeigen");
    showSignatureButton.setOpaque(true);
    showSignatureButton.setBounds(new Rectangle(130, 216, 123, 24));
    showSignatureButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

    showDocumentButton.setBounds(new Rectangle(130, 166, 123, 24));

    
    documentTimestampButton.setText("Doc-Zeitstempel anzeigen");
    documentTimestampButton.setOpaque(true);    
    documentTimestampButton.setBounds(new Rectangle(130, 396, 123, 20));
    documentTimestampButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

    ocspButton.setText("OCSP anzeigen");
    ocspButton.setOpaque(true);
    ocspButton.setBounds(new Rectangle(130, 316, 123, 20));
    ocspButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

    serverTimestampButton.setText("Server-Zeitstempel anzeigen");
    serverTimestampButton.setOpaque(true);
    serverTimestampButton.setBounds(new Rectangle(130, 420, 123, 20));
    serverTimestampButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

    exportDocumentButton.setText("Exportieren");
    exportDocumentButton.setOpaque(true);
    exportDocumentButton.setBounds(new Rectangle(270, 166, 123, 24));
    exportDocumentButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    exportDocumentButton.setBackground(Color.lightGray);
    
    showDocumentButton.setText("Dokument anzeigen");
    showDocumentButton.setOpaque(true);
    showDocumentButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    showDocumentButton.setBackground(Color.lightGray);

    headerLabel.setText("Dokument mit Dokument-ID");
    
    signerLabel.setBounds(new Rectangle(15, 38, 100, 24));
    descriptionLabel.setBounds(new Rectangle(15, 113, 100, 24));
    descriptionArrow.setBounds(new Rectangle(0, 147, 13, 11));
    documentLabel.setBounds(new Rectangle(15, 141, 100, 24));
    signatureLabel.setBounds(new Rectangle(15, 191, 100, 24));
    signatureArrow.setBounds(new Rectangle(0, 247, 13, 11));
    timestampsLabel.setBounds(new Rectangle(15, 336, 230, 24));
    timestampsArrow.setBounds(new Rectangle(0, 342, 12, 12));

    verifyButton.setBounds(new Rectangle(410, 216, 123, 24));
    signerValueLabel.setBounds(new Rectangle(160, 141, 60, 24));
    signerTypeLabel.setBounds(new Rectangle(130, 191, 30, 24));
    signerTypeValueLabel.setBounds(new Rectangle(160, 191, 60, 24));
    certStatusArrow.setBounds(new Rectangle(0, 197, 13, 11));
    certStatusLabel.setBounds(new Rectangle(15, 241, 100, 24));
    statusLabel.setBounds(new Rectangle(130, 291, 40, 24));
    statusValueLabel.setBounds(new Rectangle(200, 291, 100, 24));
    timeLabel.setBounds(new Rectangle(130, 266, 60, 24));
    timeValueLabel.setBounds(new Rectangle(200, 266, 140, 24));
    storageTimeLabel.setBounds(new Rectangle(15, 365, 110, 24));
    storageTimeValueLabel.setBounds(new Rectangle(130, 365, 140, 24));
    clientTimestampLabel.setBounds(new Rectangle(15, 389, 110, 24));
    serverTimestampLabel.setBounds(new Rectangle(15, 413, 110, 24));
    signerTypeLabel2.setBounds(new Rectangle(130, 241, 30, 24));
    ocspTypeValueLabel.setBounds(new Rectangle(160, 241, 150, 24));
    // The description text sits at x 127, level with the signer list above it, and is 400 pixels
    // wide.
    signatureText.setBounds(new Rectangle(127, 113, 400, 24));
    documentTypeLabel.setBounds(new Rectangle(130, 141, 30, 24));
    exportSignatureButton.setBounds(new Rectangle(270, 216, 123, 24));
    exportOcspButton.setBounds(new Rectangle(270, 316, 123, 20));
    storageDateLabel.setBounds(new Rectangle(270, 365, 250, 24));
    documentTimestampInfoLabel.setBounds(new Rectangle(270, 389, 300, 24));
    serverTimestampInfoLabel.setBounds(new Rectangle(270, 413, 300, 24));
    // The signer list scrolls inside a 400 by 61 pixel area, so only a few signer rows are visible
    // at once.
    signatureListScroll.setBounds(new Rectangle(128, 44, 400, 61));


    // The numeric style 1 is Font.BOLD and 0 is Font.PLAIN. Section titles use bold and field
    // captions use plain throughout this method.
    externalDataLabel.setFont(new java.awt.Font("Dialog", 1, 12));
    externalDataLabel.setText("Externe Daten:");
    externalDataLabel.setBounds(new Rectangle(15, 460, 100, 20));
    
    showExternalDataButton.setBackground(Color.lightGray);
    showExternalDataButton.setBounds(new Rectangle(410, 463, 123, 20));
    showExternalDataButton.setText("Externe Daten anzeigen");

    saveExternalDataButton.setBackground(Color.lightGray);
    saveExternalDataButton.setBounds(new Rectangle(410, 489, 123, 20));
    saveExternalDataButton.setText("Externe Daten speichern");

    externalDataArrow.setBounds(0, 465, 13, 11);
    // The external data block spans y 460 to 509, from the caption down to the bottom of the save
    // button (489 + 20).
    externalListScroll.setBounds(new Rectangle(130, 463, 265, 45));
    externalList.setBounds(new Rectangle(197, 470, 52, 38));
    


    // Setting a component's properties after add still shows on screen. Swing revalidates and
    // repaints on font and text changes, which is why some labels are styled after they are added.
    add(headerLabel);
    headerLabel.setForeground(Color.black);
    headerLabel.setFont(new java.awt.Font("Dialog", 1, 12));
    headerLabel.setBounds(new Rectangle(15, 15, 600, 24));
    add(headerArrow);

    
    signerLabel.setText("Unterzeichner:");
    signerLabel.setBackground(Color.black);
    signerLabel.setForeground(Color.black); 
    signerLabel.setFont(new java.awt.Font("Dialog", 0, 12));

    descriptionLabel.setText("Beschreibung:");
    descriptionLabel.setBackground(Color.black);
    descriptionLabel.setForeground(Color.black); 
    descriptionLabel.setFont(new java.awt.Font("Dialog", 0, 12));

    documentLabel.setText("Dokument:");
    documentLabel.setForeground(Color.black);
    documentLabel.setFont(new java.awt.Font("Dialog", 1, 12));

    signatureLabel.setText("Signatur:");
    signatureLabel.setForeground(Color.black);
    signatureLabel.setFont(new java.awt.Font("Dialog", 1, 12));
    
    timestampsLabel.setText("Zeitpunkte:");
    timestampsLabel.setForeground(Color.black);
    timestampsLabel.setFont(new java.awt.Font("Dialog", 1, 12));

    verifyButton.setText("Prüfen");
    verifyButton.setOpaque(true);
    verifyButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    verifyButton.setBackground(Color.lightGray);

    signerValueLabel.setText("...");
    signerValueLabel.setBackground(Color.black);
    signerValueLabel.setForeground(Color.black); 
    signerValueLabel.setFont(new java.awt.Font("Dialog", 1, 12));

    signerTypeLabel.setText("Typ:");
    signerTypeLabel.setBackground(Color.black);
    signerTypeLabel.setForeground(Color.black); 
    signerTypeLabel.setFont(new java.awt.Font("Dialog", 0, 12));
    
    signerTypeValueLabel.setText("...");
    signerTypeValueLabel.setBackground(Color.black);
    signerTypeValueLabel.setForeground(Color.black); 
    signerTypeValueLabel.setFont(new java.awt.Font("Dialog", 1, 12));

    certStatusLabel.setText("Zertifikatstatus:");
    certStatusLabel.setForeground(Color.black);
    certStatusLabel.setFont(new java.awt.Font("Dialog", 1, 12));

    statusLabel.setText("Status:");
    statusLabel.setBackground(Color.black);
    statusLabel.setForeground(Color.black); 
    statusLabel.setFont(new java.awt.Font("Dialog", 0, 12));

    statusValueLabel.setText("...");
    statusValueLabel.setBackground(Color.black);
    statusValueLabel.setForeground(Color.black); 
    statusValueLabel.setFont(new java.awt.Font("Dialog", 1, 12));
    
    timeLabel.setText("Zeitpunkt:");
    timeLabel.setBackground(Color.black);
    timeLabel.setForeground(Color.black); 
    timeLabel.setFont(new java.awt.Font("Dialog", 0, 12));
    
    timeValueLabel.setText("...");
    timeValueLabel.setFont(new java.awt.Font("Dialog", 1, 12));

    storageTimeLabel.setText("Speicherzeitpunkt");
    storageTimeLabel.setBackground(Color.black);
    storageTimeLabel.setForeground(Color.black); 
    storageTimeLabel.setFont(new java.awt.Font("Dialog", 0, 12));

    storageTimeValueLabel.setText("...");
    storageTimeValueLabel.setBackground(Color.black);
    storageTimeValueLabel.setForeground(Color.black); 
    storageTimeValueLabel.setFont(new java.awt.Font("Dialog", 1, 12));

    clientTimestampLabel.setText("Client-Zeitstempel:");
    clientTimestampLabel.setBackground(Color.black);
    clientTimestampLabel.setForeground(Color.black); 
    clientTimestampLabel.setFont(new java.awt.Font("Dialog", 0, 12));

    serverTimestampLabel.setText("Server-Zeitstempel:");
    serverTimestampLabel.setBackground(Color.black);
    serverTimestampLabel.setForeground(Color.black); 
    serverTimestampLabel.setFont(new java.awt.Font("Dialog", 0, 12));

    signerTypeLabel2.setText("Typ:");
    signerTypeLabel2.setBackground(Color.black);
    signerTypeLabel2.setForeground(Color.black); 
    signerTypeLabel2.setFont(new java.awt.Font("Dialog", 0, 12));

    ocspTypeValueLabel.setText("...");
    ocspTypeValueLabel.setBackground(Color.black);
    ocspTypeValueLabel.setForeground(Color.black); 
    ocspTypeValueLabel.setFont(new java.awt.Font("Dialog", 1, 12));

    signatureText.setText("...");
    signatureText.setLayout(null);
    signatureText.setFont(new java.awt.Font("Dialog", 1, 12));

    documentTypeLabel.setText("Typ:");
    documentTypeLabel.setBackground(Color.black);
    documentTypeLabel.setForeground(Color.black); 
    documentTypeLabel.setFont(new java.awt.Font("Dialog", 0, 12));

    exportSignatureButton.setText("Exportieren");
    exportSignatureButton.setOpaque(true);
    exportSignatureButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    exportSignatureButton.setBackground(Color.lightGray);

    exportOcspButton.setText("Exportieren");
    exportOcspButton.setOpaque(true);
    exportOcspButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

    storageDateLabel.setText("Eingangsdatum in die SecPKI-Datenbank");
    storageDateLabel.setBackground(Color.black);
    storageDateLabel.setForeground(Color.black); 
    storageDateLabel.setFont(new java.awt.Font("Dialog", 0, 12));
    
    documentTimestampInfoLabel.setBackground(Color.black);
    documentTimestampInfoLabel.setForeground(Color.black); 
    documentTimestampInfoLabel.setFont(new java.awt.Font("Dialog", 0, 12));

    
    add(documentLabel);
    add(showDocumentButton);
    add(showSignatureButton);
    add(documentTimestampButton);
    add(ocspButton);
    add(serverTimestampButton);
    add(exportDocumentButton);
    add(descriptionArrow);
    add(signatureLabel);
    add(signatureArrow);
    add(timestampsLabel);
    add(timestampsArrow);
    add(externalDataArrow);
    add(verifyButton);
    add(signerValueLabel);
    add(signerTypeLabel);
    add(signerTypeValueLabel);
    add(certStatusArrow);
    add(certStatusLabel);
    add(statusLabel);
    add(statusValueLabel);
    add(timeLabel);
    add(timeValueLabel);
    add(storageTimeLabel);
    add(storageTimeValueLabel);
    add(clientTimestampLabel);
    add(serverTimestampLabel);
    add(signerTypeLabel2);
    add(ocspTypeValueLabel);
    add(documentTypeLabel);
    add(exportSignatureButton);
    add(exportOcspButton);
    add(storageDateLabel);
    add(documentTimestampInfoLabel);
    add(serverTimestampInfoLabel);
    add(signerLabel);
    add(signatureListScroll);
    // The list goes into the scroll pane's viewport rather than into the panel itself. This is how
    // it gets scroll bars inside the 61-pixel-high area.
    signatureListScroll.getViewport().add(signatureList);
    add(descriptionLabel);
    add(signatureText);
    add(externalDataLabel);
    add(showExternalDataButton);
    add(saveExternalDataButton);
    add(externalListScroll);
    // Likewise the external data names scroll within their 265 by 45 pixel frame.
    externalListScroll.getViewport().add(externalList);
    
    serverTimestampInfoLabel.setBackground(Color.black);
    serverTimestampInfoLabel.setForeground(Color.black); 
    serverTimestampInfoLabel.setFont(new java.awt.Font("Dialog", 0, 12));

    // add icons
    ResourceJar resJar = getProcessMgr().getSecPkiClient().getResources();
    // Icon keys are resource paths looked up through the client's resource jar. Every button gets
    // an "off" image and a rollover "on" image: the show buttons share one pair, the export and
    // save buttons another, and the verify button has its own pair.
    showSignatureButton.setResolver(resJar);
    showSignatureButton.setIconKey("gfx/b_det_anz_off.gif");
    showSignatureButton.setRolloverKey("gfx/b_det_anz_on.gif");
    showDocumentButton.setResolver(resJar);
    showDocumentButton.setIconKey("gfx/b_det_anz_off.gif");
    showDocumentButton.setRolloverKey("gfx/b_det_anz_on.gif");
    ocspButton.setResolver(resJar);
    ocspButton.setIconKey("gfx/b_det_anz_off.gif");
    ocspButton.setRolloverKey("gfx/b_det_anz_on.gif");
    serverTimestampButton.setResolver(resJar);
    serverTimestampButton.setIconKey("gfx/b_det_anz_off.gif");
    serverTimestampButton.setRolloverKey("gfx/b_det_anz_on.gif");
    documentTimestampButton.setResolver(resJar);
    documentTimestampButton.setIconKey("gfx/b_det_anz_off.gif");
    documentTimestampButton.setRolloverKey("gfx/b_det_anz_on.gif");
    showExternalDataButton.setResolver(resJar);
    showExternalDataButton.setIconKey("gfx/b_det_anz_off.gif");
    showExternalDataButton.setRolloverKey("gfx/b_det_anz_on.gif");
    exportDocumentButton.setResolver(resJar);
    exportDocumentButton.setIconKey("gfx/b_dat_exp_off.gif");
    exportDocumentButton.setRolloverKey("gfx/b_dat_exp_on.gif");
    exportSignatureButton.setResolver(resJar);
    exportSignatureButton.setIconKey("gfx/b_dat_exp_off.gif");
    exportSignatureButton.setRolloverKey("gfx/b_dat_exp_on.gif");
    exportOcspButton.setResolver(resJar);
    exportOcspButton.setIconKey("gfx/b_dat_exp_off.gif");
    exportOcspButton.setRolloverKey("gfx/b_dat_exp_on.gif");
    saveExternalDataButton.setResolver(resJar);
    saveExternalDataButton.setIconKey("gfx/b_dat_exp_off.gif");
    saveExternalDataButton.setRolloverKey("gfx/b_dat_exp_on.gif");
    verifyButton.setResolver(resJar);
    verifyButton.setIconKey("gfx/b_pruefen_off.gif");
    verifyButton.setRolloverKey("gfx/b_pruefen_on.gif");

    
    // The arrow markers each use a single static icon from the same resource jar.
    headerArrow.setIconResolver(resJar);
    headerArrow.setNormalIconPath("gfx/pfeil.gif");
    descriptionArrow.setIconResolver(resJar);
    descriptionArrow.setNormalIconPath("gfx/pfeil.gif");
    certStatusArrow.setIconResolver(resJar);
    certStatusArrow.setNormalIconPath("gfx/pfeil.gif");
    signatureArrow.setIconResolver(resJar);
    signatureArrow.setNormalIconPath("gfx/pfeil.gif");
    timestampsArrow.setIconResolver(resJar);
    timestampsArrow.setNormalIconPath("gfx/pfeil.gif");
    externalDataArrow.setIconResolver(resJar);
    externalDataArrow.setNormalIconPath("gfx/pfeil.gif");

    // A single listener instance is shared by all eleven buttons. It tells the buttons apart by
    // comparing the event source with the button fields.
    ButtonActionListener alis = new ButtonActionListener();

    showSignatureButton.addActionListener(alis);
    documentTimestampButton.addActionListener(alis);
    ocspButton.addActionListener(alis);
    serverTimestampButton.addActionListener(alis);
    showDocumentButton.addActionListener(alis);
    exportDocumentButton.addActionListener(alis);
    verifyButton.addActionListener(alis);
    exportSignatureButton.addActionListener(alis);
    exportOcspButton.addActionListener(alis);
    showExternalDataButton.addActionListener(alis);
    saveExternalDataButton.addActionListener(alis);
  }

  /**
   * Ermittelt die Daten aus dem Model anhand der selektierten Datei-Id und zeigt diese an.
   */
  @Override
  public void onShow()
  {
    // The back button goes at y 510, just below the external data save button, which ends at y
    // 509.
    backButton.setBounds(15, 510, 73, 20);
    
    // The record is looked up by the page id as an int. It supplies the signature object used
    // below, plus the file name and MIME type shown later.
    SignatureInfoResponse sig = getController().getSecSignatureInfoById(getController().getPageId().intValue());
    
    signature = sig.getSignature();
    document = signature.getSignData();
    signatureBytes = signature.getSignature();
    // This is a raw list; its elements are cast to OcspResp when the map is built below.
    List ocspResponses = signature.getOcspResponses();

    documentTimestamp = signature.getSignatureValue();
    // A zero-length array becomes null here. For example, a stored token of length 0 makes
    // showDocumentTimestamp report that no document timestamp is present.
    if (documentTimestamp != null && documentTimestamp.length < 1)
    {
      documentTimestamp = null;
    }
    
    serverTimestamp = signature.getServerTimestamp();
    if (serverTimestamp != null && serverTimestamp.length < 1)
    {
      serverTimestamp = null;
    }

    getController().getSecPkiClient();
    try
    {
      // Any exception while parsing or walking the signers shows an error dialog and returns. The
      // OCSP map, external data and labels are then left unfilled for this record.
      pkcs7Parser = new SignedData(signatureBytes);
      int numSigs = pkcs7Parser.getSignatureCount();
      // These signer infos are only used inside the loop, to read the signer identifier when no
      // certificate is available.
      CmsSignerInfo[] sigInfo = new CmsSignerInfo[numSigs];
      List<SignatureRecordInfo> sigRecInfos = new ArrayList<>();

      // Iterate over all signatures in signature list
      for (int i = 0; i < numSigs; ++i)
      {
        // Signer
        sigInfo[i] = pkcs7Parser.getSignerInfo(i);
        X509Cert cert = pkcs7Parser.getCertificate(i);
        DistinguishedName subject = null;
        IssuerSerial issAndSerialNum = null;
        
        // Exactly one of subject and issAndSerialNum is set for each record. The subject comes
        // from the certificate when it exists; otherwise the signer identifier from the signer
        // info is used.
        if (null != cert)
        {
          subject = cert.getSubject();
        }
        else
        {
          issAndSerialNum = sigInfo[i].getSignerIdentifier();
        }
        
        // time of signing
        Date signTime = pkcs7Parser.getSigningTime(i);
        // Each record keeps its parser index i, its signing time and whether that signature is
        // detached.
        SignatureRecordInfo sigRecInfo = new SignatureRecordInfo(subject, issAndSerialNum, signTime, i, 
          pkcs7Parser.isDetached(i));
        sigRecInfos.add(sigRecInfo);
      }

      sigRecInfos.sort(Collections.reverseOrder()); // Sort the signatures in descending order
      
      // The records are sorted by their natural ordering, reversed, so list positions follow the
      // sorted order rather than the parser order i that each record carries.
      signatureList.setListData(sigRecInfos.toArray(new SignatureRecordInfo[0]));
      // This listener fires once the last step of onShow selects the first row, and again on every
      // later selection change.
      signatureList.addListSelectionListener(new SignatureSelectionListener());
    }
    catch(Exception e)
    {
      Logger.logException(e);
      (new MessageDialog((Frame)getWindow(), 
        "Fehler beim Lesen der Signatur: " + e.getMessage())).show();
      return;
    }
    
    // The map must exist before any selection happens, because the selection listener reads it
    // directly.
    ocspResponseMap = new HashMap<>();

    if (null != ocspResponses)
    {
      Iterator itOcsp = ocspResponses.iterator();

      while (itOcsp.hasNext())
      {
        OcspResp ocspResp = (OcspResp)itOcsp.next();
        
        try
        {
          // Only the first single response of each OCSP response is used for the key. An empty
          // array or an unparsable response throws and lands in the catch. If two responses share
          // a serial number, the later one replaces the earlier in the map.
          BigInteger sn = new OcspResponse(ocspResp.getOcsp()).getSingleResponses()[0].getCertId().getSerialNumber();
          ocspResponseMap.put(sn, ocspResp);
        }
        catch (Exception e)
        {
          Logger.logException(e);
          (new MessageDialog((Frame)getWindow(), 
            "Fehler beim Lesen der OCSP-Antwort: " + e.getMessage())).show();
          // Returning here skips the external data, the labels and the initial signer selection
          // for the rest of onShow.
          return;
        }
      }
    }

    List extDataList = signature.getSigExtDataList();
    // The buttons are hidden both when the record has no list and when every entry in it is null.
    boolean extDataAvailable = null != extDataList;
    
    if (extDataAvailable)
    {
      List<String> extDataNames = new ArrayList<>();
      for (int i = 0; i < extDataList.size(); ++i)
      {
        SigExtData extData = (SigExtData)extDataList.get(i);
        if (null != extData)
        {
          // Skipped null entries leave gaps in the names. For example, a list of entry, null,
          // entry yields the names "1" and "3", with two payloads stored at positions 0 and 1.
          extDataNames.add(Integer.toString(i + 1));
          externalDataList.add(extData.getExtData());
        }
      }

      if (extDataNames.isEmpty())
      {
        extDataAvailable = false;
      }
      else
      {
        externalList.setListData(extDataNames.toArray(new String[0]));
        // The first entry is preselected so the show and save actions always find a selected index
        // when their buttons are visible.
        externalList.setSelectedIndex(0);
      }
    }
    
    showExternalDataButton.setVisible(extDataAvailable);
    saveExternalDataButton.setVisible(extDataAvailable);
    
    signatureText.setText(signature.getDescription());
    signerValueLabel.setText(sig.getFileName());
    signerTypeValueLabel.setText(sig.getMimeType());
    
    // The record's start date is shown as the storage time, with a SHORT date and a MEDIUM time in
    // the default locale.
    String timesStr = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)
      .format(signature.getStartDate());

    storageTimeValueLabel.setText(timesStr);
    
    if (documentTimestamp != null)
    {
      // These texts depend only on whether the normalized token is present, not on whether it
      // parses.
      documentTimestampInfoLabel.setText("Trustcenterzeitstempel vom Anwender eingeholt");
    }
    else
    {
      documentTimestampInfoLabel.setText("Kein Trustcenterzeitstempel vom Anwender eingeholt");
    }

    if (serverTimestamp != null)
    {
      serverTimestampInfoLabel.setText("Trustcenterzeitstempel vom Server eingeholt");
    }
    else
    {
      serverTimestampInfoLabel.setText("Kein Trustcenterzeitstempel vom Server eingeholt");
    }
    
    // This selection must come after the OCSP map is built, because it fires
    // SignatureSelectionListener, which fills the certificate status labels for the first row.
    // With an empty list, JList ignores index 0 and nothing is selected.
    signatureList.setSelectedIndex(0);
    // For example, page id 42 gives the header "Dokument mit Dokument-ID 42 :".
    headerLabel.setText("Dokument mit Dokument-ID " + getController().getPageId() + " :");
  }

  // Liefert den speziellen PageController zurück
  public AdminPageProvider getController()
  {
    // The inherited process manager is cast to the admin page provider. A different manager type
    // throws ClassCastException here.
    return (AdminPageProvider)super.getProcessMgr();
  }

  final void showExternalData()
  {
    // The guard checks the record's own list, while the bytes come from externalDataList at the
    // list's selected position. For example, selecting the name "3" in the gapped case above reads
    // position 1.
    if (null != signature.getSigExtDataList())
    {
      try
      {
        // The payload is decoded as UTF-8 and wrapped in pre tags, so the dialog keeps its line
        // breaks and spacing.
        String content = new String(externalDataList.get(externalList.getSelectedIndex()), StandardCharsets.UTF_8);

        (new MessageDialog((Frame)getWindow(), "Externe Daten", 
          "<pre>" + content + "</pre>")).setVisible(true);
      }
      catch (Exception e)
      {
        Logger.logInfo("" + e);
        Logger.logException(e);
        (new MessageDialog((Frame)getWindow(), "Fehler bei der Anzeige: " + e.getMessage())).setVisible(true);
      }
    }
    else
    {
      (new MessageDialog((Frame)getWindow(), "Keine externen Daten vorhanden.")).setVisible(true);
    }
  }
  
  final void showPkcs7Signature()
  {
    try
    {
      // The parser's own text rendering of the PKCS7 structure is what the dialog displays.
      String signedData = pkcs7Parser.toString();
      
      (new MessageDialog((Frame)getWindow(), "Digitale Signatur (PKCS7-Format)", 
        "<pre>" + signedData + "</pre>")).setVisible(true);
    }
    catch (Exception e)
    {
      Logger.logInfo("" + e);
      Logger.logException(e);
      (new MessageDialog((Frame)getWindow(), "Fehler bei der Anzeige: " + e.getMessage())).setVisible(true);
    }
  }

  final void showDocumentTimestamp()
  {
    // When parsing fails here, the exception is only logged and no dialog appears.
    if (documentTimestamp != null)
    {
      try
      {
        // The stored bytes are first parsed as DER, then read as a timestamp token. The token's
        // signing time goes into the dialog title.
        TimeStampToken timeStampToken = new TimeStampToken(DerParser.parseDer(documentTimestamp));
        String signingTime = "" + timeStampToken.getSigningTime();
        String informations = timeStampToken.toString();
        (new MessageDialog((Frame)getWindow(),"Zeitstempel (" + signingTime + ")",
          "<pre>" + informations + "</pre>")).setVisible(true);
      }
      catch(Exception e)
      {
        Logger.logException(e);
      }
    }
    else
    {
      (new MessageDialog((Frame)getWindow(), "Dokumentzeitstempel ist nicht vorhanden."))
        .setVisible(true);
    }    
  }

  final void showOcspResult()
  {
    if (ocspResponse != null)
    {
      try
      {
        // The stored OCSP bytes of the currently selected signer are parsed again on each click to
        // build the detail text.
        String ocspDetails = new OcspResponse(ocspResponse.getOcsp()).toString();
        
        (new MessageDialog((Frame)getWindow(), 
          "Ergebnis der Online-Zertifikatsüberprüfung", 
          "<pre>" + ocspDetails + "</pre>")
          ).setVisible(true);
      }
      catch (Exception e)
      {
        Logger.logException(e);
        Logger.logInfo("" + e);
        (new MessageDialog((Frame)getWindow(), "Fehler bei der Anzeige: " + e.getMessage())).setVisible(true);
      }
    }
    else
    {
      (new MessageDialog((Frame)getWindow(), "OCSP ist nicht vorhanden."))
        .setVisible(true);
    }
  }

  final void showServerTimestamp()
  {
    if (serverTimestamp != null)
    {
      try
      {
        // Same steps as showDocumentTimestamp, applied to the server token. Parse failures are
        // likewise only logged.
        TimeStampToken timeStampToken = new TimeStampToken(DerParser.parseDer(serverTimestamp));
        String signingTime = "" + timeStampToken.getSigningTime();
        String informations = timeStampToken.toString();
        (new MessageDialog((Frame)getWindow(),
          "Zeitstempel (" + signingTime + ")",
          "<pre>" + informations + "</pre>")).setVisible(true);
      }
      catch(Exception e)
      {
        Logger.logException(e);
      }
    }
    else
    {
      (new MessageDialog((Frame)getWindow(),
        "Serverzeitstempel ist nicht vorhanden.")).setVisible(true);
    }
  }
  
  final void showDocument()
  {
    if (document != null)
    {
      // A non-null extension sends the bytes to the controller for upload. A null extension shows
      // the bytes as UTF-8 text in a dialog instead.
      String extension = getDocumentExtension();

      if (null != extension)
      {
        try
        {
          getController().uploadDocument(extension, document);
        }
        catch(IOException e)
        {
          DialogFactory dialogFactory = getProcessMgr().getContentView().getDialogFactory();
          // On an IOException, the user sees a message text looked up by its numeric id through
          // the process manager.
          dialogFactory.createMessageDialog(getWindow(), getProcessMgr().lookupMessage(90000018)).setVisible(true);
        }
      }
      else
      {
        // text document
        (new MessageDialog((Frame)getWindow(), "Signierte Daten", "<pre>" + 
          (new String(document, StandardCharsets.UTF_8)) + "</pre>")).setVisible(true);
      }
    }    
    else
    {
      (new MessageDialog((Frame)getWindow(),
        "Dokument ist nicht vorhanden.")).setVisible(true);
    }
  }

  /**
   * Returns null when no rule matches; showDocument then falls back to text and exportDocument
   * uses no file filter. For example, a record whose sign data type is PDF always yields ".pdf",
   * whatever its document type says.
   */
  private final String getDocumentExtension()
  {
    String fileExtension = null;
    
    // Bestimme die Dokumenten-Extension:
    //        Höchste Priorität: Signaturformat
    if (signature.getSignDataTypeId().intValue() == SecSignerConstants.SIGNDATATYPE_HTML.intValue())
    {
      fileExtension = ".html";
    }
    else if (signature.getSignDataTypeId().intValue() == SecSignerConstants.SIGNDATATYPE_PDF.intValue())
    {
      fileExtension = ".pdf";
    }
    else
    {
      // Mittlere Priorität: Dokument-Typ
      DocType type = signature.getDocType();

      // A document type extension counts only if it starts with a dot. For example, "xml" without
      // a dot is ignored and the content checks below decide.
      if (null != type && null != type.getFileExtension() &&
          type.getFileExtension().startsWith("."))
      {
        fileExtension = type.getFileExtension();
      }
    }

    // Niedrigste Priorität: Inhaltsanalyse
    if (null == fileExtension)
    {
      // The content checks run in order: HTML, then XML, then PDF. The first one that matches
      // wins.
      if (StringUtil.isHtml(document, null))
      {
        fileExtension = ".html";
      }
      else if (StringUtil.isXml(document, null))
      {
        fileExtension = ".xml";
      }
      else if (StringUtil.isPdf(document))
      {
        fileExtension = ".pdf";
      }
    }
    
    return fileExtension;
  }
  
  // Exportiert die selektierten externen Daten
  final void exportExternalData()
  {
    if (signature.getSigExtDataList() != null)
    {
      try
      {
        // The selected external payload is saved without a file filter.
        getProcessMgr().getSecPkiClient().saveBytes(externalDataList.get(externalList.getSelectedIndex()),
          "Externe Daten speichern unter", null);
      }
      catch (Exception e)
      {
        Logger.logException(e);
        (new MessageDialog((Frame)getWindow(), 
          "Die Daten können nicht exportiert werden. Technische Ursache: " + e)).setVisible(true);
      }
    }
    else
    {
      (new MessageDialog((Frame)getWindow(),
        "Keine externen Daten vorhanden.")).setVisible(true);
    }
  }

  // Exportiert das Dokument
  final void exportDocument()
  {
    if (document != null)
    {
      try
      {
        String fileFilter = null;
        String saveAsText = "Dokument speichern unter";
        String fileExtension = getDocumentExtension();
      
        if (null != fileExtension) 
        {
          // For example, the extension ".pdf" becomes the filter "*.pdf" for the save dialog.
          fileFilter = "*" + fileExtension;
        }
        getProcessMgr().getSecPkiClient().saveBytes(document, saveAsText, fileFilter);
      }
      catch (Exception e)
      {
        Logger.logException(e);
        (new MessageDialog((Frame)getWindow(), 
          "Die Daten können nicht exportiert werden. Technische Ursache: " + e)).setVisible(true);
      }
    }
    else
    {
      (new MessageDialog((Frame)getWindow(),
        "Dokument ist nicht vorhanden.")).setVisible(true);
    }    
  }
  
  final void verifyCertificates()
  {
    // The wait cursor and the progress message are shown only for the duration of the verify call;
    // both are reset after the catch.
    Cursor oldCursor = getCursor();
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    ServiceRegistry cmw = (ServiceRegistry)getController().getSecPkiClient();
    // The document type's file extension, or null when the record has no document type, is passed
    // to the service as the type string.
    String docTypeStr = (null == signature.getDocType()) ? null
      : signature.getDocType().getFileExtension();
    byte[] ocspData = null;
    
    if (null != ocspResponse)
    {
      ocspData = ocspResponse.getOcsp();
    }

    // The server timestamp is used when present, otherwise the document timestamp; if both are
    // null, null is passed.
    byte[] tstData = serverTimestamp;
    
    if (null == tstData)
    {
      tstData = documentTimestamp;
    }
    
    try
    {
      setMessageLabelText("In Durchführung");
      // Verification uses the record's signed data and signature bytes, together with the selected
      // signer's OCSP bytes, or null when no signer has a response.
      cmw.verifySignature(signature.getSignData(), signature.getSignature(),
        tstData, ocspData, docTypeStr);
    }
    catch (SecSignerException ex)
    {
      // Only SecSignerException is turned into this dialog text; the error message is embedded
      // between the fixed sentences.
      String message = "Der Überprüfungsvorgang wurde abgebrochen.|" +
        "|Es trat folgender Fehler auf: " + ex.getMessage() +
        "|" + "|Bitte wiederholen Sie den Vorgang.";

      (new MessageDialog((Frame)getWindow(), message)).setVisible(true);
    }
    setMessageLabelText("");
    setCursor(oldCursor);
  }

  final void exportSignature()
  {
    if (signatureBytes != null)
    {
      try
      {
        // Saves the raw PKCS7 bytes, offering the "*.pkcs7" filter in the save dialog.
        getProcessMgr().getSecPkiClient().saveBytes(signatureBytes, "Signatur speichern unter", "*.pkcs7");
      }
      catch (Exception e)
      {
        Logger.logException(e);
        (new MessageDialog((Frame)getWindow(), 
          "Die Daten können nicht exportiert werden. Technische Ursache: " + e)).setVisible(true);
      }
    }
    else
    {
      (new MessageDialog((Frame)getWindow(),
        "Signatur ist nicht vorhanden.")).setVisible(true);
    }    
  }
  
  final void exportOcsp()
  {
    if (ocspResponse != null)
    {
      byte[] ocsp = ocspResponse.getOcsp();

      try
      {
        // Saves the selected signer's raw OCSP bytes, offering the "*.ors" filter in the save
        // dialog.
        getProcessMgr().getSecPkiClient().saveBytes(ocsp, "OCSP speichern unter", "*.ors");
      }
      catch (Exception e)
      {
        Logger.logException(e);
        (new MessageDialog((Frame)getWindow(), 
          "Die Daten können nicht exportiert werden. Technische Ursache: " + e)).setVisible(true);
      }
    }
    else
    {
      (new MessageDialog((Frame)getWindow(),
        "OSCP ist nicht vorhanden.")).setVisible(true);
    }
  }

  // Reaktion auf die entsprechenden Button-Klicks
  class ButtonActionListener implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent ae)
    {
      // Buttons are matched by object identity. A source that matches no button does nothing.
      Object source = ae.getSource();
      
      if (source == showSignatureButton)
      {
        showPkcs7Signature();
      }
      else if (source == documentTimestampButton)
      {
        showDocumentTimestamp();
      }
      else if (source == ocspButton)
      {
        showOcspResult();
      }
      else if (source == serverTimestampButton)
      {
        showServerTimestamp();
      }
      else if (source == showDocumentButton)
      {
        showDocument();
      }
      else if (source == exportDocumentButton)
      {
        exportDocument();
      }
      else if (source == verifyButton)
      {
        verifyCertificates();
      }
      else if (source == exportSignatureButton)
      {
        exportSignature();
      }
      else if (source == exportOcspButton)
      {
        exportOcsp();
      }
      else if (source == saveExternalDataButton)
      {
        exportExternalData();
      }
      else if (source == showExternalDataButton)
      {
        showExternalData();
      }
    }
  }

  class SignatureSelectionListener implements ListSelectionListener
  {
    @Override
    public void valueChanged(ListSelectionEvent lse)
    {
      // The labels are reset first, so a signer without an OCSP response, or a cleared selection
      // with index -1, never shows values left from the previous signer.
      ocspTypeValueLabel.setText("...");
      statusValueLabel.setText("Nicht durchgeführt");
      timeValueLabel.setText("...");
      
      int index = signatureList.getSelectedIndex();
      
      if (index >= 0)
      {
        // Certificate info
        X509Cert cert;

        try
        {
          // The selected list position is passed to the parser to fetch a certificate. If that
          // fails, an error dialog appears and the labels keep their reset values.
          cert = pkcs7Parser.getCertificate(index);
        }
        catch (Exception e)
        {
          Logger.logException(e);
          (new MessageDialog((Frame)getWindow(), 
            "Fehler beim Lesen der Signaturzertifikates: " + e.getMessage())).show();
          return;
        }
        
        //  OCSP data
        ocspResponse = ocspResponseMap.get(cert.getSerialNumber());
        
        if (null != ocspResponse)
        {
          // Status-Typ
          if (ocspResponse.getOcspStatusTypeId() != null)
          {
            // Status id 1 shows "not revoked", 2 "revoked" and 3 "unknown". Any other number shows
            // "invalid status".
            switch(ocspResponse.getOcspStatusTypeId().intValue()) 
            {
              case 1:
              statusValueLabel.setText("Nicht gesperrt");
              break;
              
              case 2:
              statusValueLabel.setText("Gesperrt");
              break;
              
              case 3:
              statusValueLabel.setText("Unbekannt");
              break;
              
              default:
              statusValueLabel.setText("Ungültiger Status");
              break;
            }
          }
          else
          {
            statusValueLabel.setText("Nicht durchgeführt");
          }
          
          Date producedAt = null;
          
          // OCSP-Typ
          if (ocspResponse.getOcspTypeId() != null)
          {
            try
            {
              // The type text is set before parsing, so it stays even when parsing fails. In that
              // case producedAt remains null and the time label reads "unbekannt".
              ocspTypeValueLabel.setText("Standard OCSP");
              OcspResponse parsedOcsp = new OcspResponse(ocspResponse.getOcsp()); 
              producedAt = parsedOcsp.getProducedAt();
            }
            catch (Exception e)
            {
              Logger.logException(e);
              (new MessageDialog((Frame)getWindow(), "Fehler beim Lesen der OCSP-Antwort: "
                + e.getMessage())).show();
            }
          }
          
          String msgStr;
          
          if (producedAt != null)
          {
            // The OCSP production time is formatted like the storage time: SHORT date, MEDIUM
            // time, default locale.
            msgStr = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)
              .format(producedAt);
          }
          else
          {
            msgStr = "unbekannt";
          }
          
          timeValueLabel.setText(msgStr);
        }
      }
    }
  }
}
