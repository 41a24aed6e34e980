/*
 * Reads a CRL file chosen earlier, shows its issuer, number, dates and revoked count, and stores
 * its DER bytes in the database under one CRL URL of the selected CA. onOpen builds a fixed,
 * absolutely positioned layout. onShow and onResize refresh the title and the URL combo box from
 * the currently selected CA. The shared button listener starts a LoadCrlThread or a SaveCrlThread,
 * so reading and saving run off the event thread. The load thread sets the crl and crlData fields,
 * and the save thread later reads them together with trustedCaUrls, which onResize fills.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCAURL;

// CrlImportPanel holds the GUI controls to read a CRL file and to store the CRL
// in the data base for a chosen CRL URL of the selected CA.

public class CrlImportPanel extends WizardPanel
{
  /**
   * CRL URLs of the selected CA, as last read by onResize. The save thread indexes this list with
   * the combo box's selected index, so it must keep the same order as the combo model built from
   * it.
   */
  private List<TrustedCAURL> trustedCaUrls;

  /**
   * DER encoding of the whole parsed file, set by the load thread. This exact byte array is what
   * the save thread passes to importCrlFile.
   */
  private byte[] crlData;
  /**
   * To-be-signed part of the parsed CRL. It supplies the labels' values and the issuer common name
   * in the save confirmation.
   */
  private RevocationList crl;
  private SignedRevocationList crlParser;
  
  /**
   * Caption labels sit at x=15 and value labels at x=168, sharing the rows y=96, 120, 144 and 168,
   * 24 px apart.
   */
  JLabel issuerLabel = new JLabel();
  JLabel serialLabel = new JLabel();
  JLabel createdLabel = new JLabel();
  JLabel nextCreationLabel = new JLabel();
  JLabel issuerValueLabel = new JLabel();
  JLabel serialValueLabel = new JLabel();
  JLabel createdValueLabel = new JLabel();
  JLabel nextValueLabel = new JLabel();
  JLabel revokedCountLabel = new JLabel();
  JLabel infoLabel = new JLabel();
  ImageLabel arrowIcon = new ImageLabel();
  IconButton importButton = new IconButton();
  IconButton saveButton = new IconButton();
  JLabel titleLabel = new JLabel();
  ImageLabel iconLabel = new ImageLabel();
  WrappedLabel noteArea = new WrappedLabel();
  JLabel urlLabel = new JLabel();
  JComboBox<TrustedCAURL> urlCombo = new JComboBox<>();

  /**
   * Builds the GUI layout of the import panel and attaches the button listeners.
   */
  @Override
  public void onOpen()
  {
    // The superclass setup runs first, so the process manager used below for resources is
    // available.
    super.onOpen();

    // With a null layout, each component needs explicit bounds or it stays zero-sized and
    // invisible.
    setLayout(null);
    setBackground(new Color(241, 245, 245));
    setSize(514, 460);
    
    issuerLabel.setText("Aussteller:");
    add(issuerLabel);
    issuerLabel.setForeground(Color.black);
    issuerLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
    issuerLabel.setBounds(15, 96, 140, 24);

    serialLabel.setText("Seriennummer:");
    add(serialLabel);
    serialLabel.setForeground(Color.black);
    serialLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
    serialLabel.setBounds(15, 120, 140, 24);

    createdLabel.setText("Erstellt am:");
    add(createdLabel);
    createdLabel.setForeground(Color.black);
    createdLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
    createdLabel.setBounds(15, 144, 140, 24);

    nextCreationLabel.setText("Nächste Erstellung am:");
    add(nextCreationLabel);
    nextCreationLabel.setForeground(Color.black);
    nextCreationLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
    nextCreationLabel.setBounds(15, 168, 140, 24);

    issuerValueLabel.setText("...");
    add(issuerValueLabel);
    issuerValueLabel.setForeground(Color.black);
    issuerValueLabel.setBounds(168, 96, 300, 24);

    serialValueLabel.setText("...");
    add(serialValueLabel);
    serialValueLabel.setForeground(Color.black);
    serialValueLabel.setBounds(168, 120, 300, 24);

    createdValueLabel.setText("...");
    add(createdValueLabel);
    createdValueLabel.setForeground(Color.black);
    createdValueLabel.setBounds(168, 144, 300, 24);

    nextValueLabel.setText("...");
    add(nextValueLabel);
    nextValueLabel.setForeground(Color.black);
    nextValueLabel.setBounds(168, 168, 300, 24);

    revokedCountLabel.setText("...");
    add(revokedCountLabel);
    revokedCountLabel.setForeground(Color.black);
    revokedCountLabel.setBounds(24, 192, 300, 24);

    infoLabel.setText("Zum Import einer Sperrliste (CRL) in die Datenbank, drücken Sie 'Sperrliste speichern':");
    add(infoLabel);
    infoLabel.setForeground(Color.black);
    infoLabel.setFont(new Font("Dialog", Font.BOLD, 12));
    infoLabel.setBounds(new Rectangle(15, 228, 501, 24));

    add(arrowIcon);
    // The arrow is placed at y=234 so it sits beside the bold info line starting at y=228.
    arrowIcon.setBounds(0, 234, 13, 11);

    importButton.setText("Sperrliste einlesen");
    importButton.setActionCommand("Sperrliste einlesen");
    importButton.setContentAreaFilled(true);
    importButton.setOpaque(true);
    importButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    add(importButton);
    importButton.setBackground(Color.lightGray);
    importButton.setBounds(15, 60, 150, 20);

    saveButton.setText("Sperrliste speichern");
    saveButton.setActionCommand("Sperrliste speichern");
    saveButton.setContentAreaFilled(true);
    saveButton.setOpaque(true);
    saveButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    saveButton.setBackground(Color.lightGray);
    // The save button gets its bounds here but is only added to the panel further down, after the
    // combo box and its label.
    saveButton.setBounds(new Rectangle(12, 344, 150, 20));

    titleLabel.setText("Sperrliste (CRL) importieren:");
    add(titleLabel);
    titleLabel.setForeground(Color.black);
    titleLabel.setFont(new Font("Dialog", Font.BOLD, 12));
    titleLabel.setBounds(15, 30, 500, 24);

    iconLabel.setText("jsecIconLabel");
    add(iconLabel);
    iconLabel.setBounds(0, 37, 12, 10);

    noteArea.setText("Der Vorgang zum Speichern einer Sperrliste (CRL) kann einige Zeit in Anspruch nehmen. Nach Ablauf dieses Vorgangs erhalten Sie eine Bestätigungs-EMail mit dem Ergebnis der Speicherung.");
    noteArea.setLayout(null);
    add(noteArea);
    noteArea.setForeground(Color.black);
    noteArea.setFont(new Font("Dialog", Font.PLAIN, 12));
    noteArea.setBounds(new Rectangle(15, 252, 480, 60));
    // The combo box is added empty here; onResize fills its model.
    add(urlCombo);
    add(urlLabel);
    add(saveButton);
    urlCombo.setBackground(Color.white);
    urlCombo.setBounds(new Rectangle(128, 308, 372, 24));
    urlLabel.setText("URL der Sperrliste:");
    urlLabel.setForeground(Color.black);
    urlLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
    urlLabel.setBounds(new Rectangle(15, 308, 110, 24));
    // Icon paths such as gfx/pfeil.gif resolve through the client's resource jar, so the resolver
    // is set before each path.
    iconLabel.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
    iconLabel.setNormalIconPath("gfx/pfeil.gif");
    arrowIcon.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
    arrowIcon.setNormalIconPath("gfx/pfeil.gif");
    
    importButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
    importButton.setIconKey("gfx/b_crl_datei_einlesen_off.gif");
    importButton.setRolloverKey("gfx/b_crl_datei_einlesen_on.gif");
    saveButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
    saveButton.setIconKey("gfx/b_crl_save_off.gif");
    saveButton.setRolloverKey("gfx/b_crl_save_on.gif");
    
    // The button actions are defined in the following inner class.
    ButtonListener myButtonListener = new ButtonListener();
    // Both buttons share one listener, which tells them apart by event source.
    importButton.addActionListener(myButtonListener);
    saveButton.addActionListener(myButtonListener);
  } // onOpen

  @Override
	public void onShow()
  {
    // Each time the panel is shown, the title and URL list are rebuilt for whichever CA is
    // currently selected.
    onResize();
  }

  // onResize overrides the same defined in class BasePanel in order to set the infotexts
  // according to the current Trust-Center row, i.e. CA Nick and URL.

  @Override
	public void onResize()
  {
    // Setting the wait cursor
    Cursor oldCursor = this.getCursor();
    this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// The wizard buttons stay disabled during the refresh and are re-enabled at the end, on
		// both branches.
		this.setButtonsEnabled(false);
    
    // When no CA is selected, the title and combo box keep their previous contents.
    TrustedCA selectedCa = this.getTrustCenter().getSelectedCa();
    if(selectedCa != null)
    {
      // Set the CA name into the header line.
      titleLabel.setText(
          "Sperrliste (CRL) des Trustcenters '"
            + selectedCa.getName()
            + "' importieren:");
            
      // Get the list of CRL URLs of the selected CA.
      trustedCaUrls = selectedCa.getCrlUrls();
      
      // Set the list of CRL URLs for the selected CA.
      if(null != trustedCaUrls)
      {
        // ...fill trusted CA URL combobox.
        List<TrustedCAURL> modList = new ArrayList<>(trustedCaUrls.size());
        modList.addAll(trustedCaUrls);
        // The new model replaces any previous one, so URLs of a formerly selected CA disappear
        // from the combo box.
        DefaultComboBoxModel<TrustedCAURL> model = new DefaultComboBoxModel<>(modList.toArray(new TrustedCAURL[0]));
        this.urlCombo.setModel(model);
        // Index 0 is only selected for a non-empty model, because setSelectedIndex(0) on an empty
        // combo box throws IllegalArgumentException.
        if(!modList.isEmpty())
          this.urlCombo.setSelectedIndex(0); // Set the first index of URL combobox.
      }  
    }
    // Resetting the standard cursor
    this.setCursor(oldCursor);
    this.setButtonsEnabled(true);
    this.setMessageLabelText("");
  } // onResize

// getTrustCenter returns the CA administration pages this panel belongs to.

  public CaAdminPages getTrustCenter()
  {
    // The panel assumes its process manager is a CaAdminPages; any other manager makes this cast
    // throw ClassCastException.
    return (CaAdminPages) super.getProcessMgr();
  }

// startImport reads the chosen CRL file in a separate thread.

  final void startImport(ActionEvent e)
  {
    // A new thread is created on every click, so reading and parsing the file do not block the
    // event thread.
    LoadCrlThread t002 = new LoadCrlThread();
    t002.setPriority(Thread.NORM_PRIORITY);
    t002.start();
  }
  
  final void startSave(ActionEvent e)
  {
    SaveCrlThread t002 = new SaveCrlThread();
    t002.setPriority(Thread.NORM_PRIORITY);
    t002.start();
  }
  
  class LoadCrlThread extends Thread
  {
    // run reads the CRL file and shows its data.

    @Override
    public void run()
    {
      // Setting the wait cursor
      Cursor oldCursor = CrlImportPanel.this.getCursor();
      CrlImportPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      // Both buttons are hidden and the wizard buttons disabled while the file is read, so a save
      // cannot start from this panel during a load.
      CrlImportPanel.this.importButton.setVisible(false);
      CrlImportPanel.this.saveButton.setVisible(false);
      CrlImportPanel.this.setButtonsEnabled(false);
      try
      {
        // The file comes from a selection already held by the client. If that selection, its
        // directory or its name is null, nothing is read, the value labels keep their old text,
        // and the buttons are still restored below.
        FileSelection fs = CrlImportPanel.this.getProcessMgr().getSecPkiClient().getDefaultResult();
        if(null != fs)
        {
          String path = fs.getDirectory();
          String name = fs.getFileName();
          if(null != path && null != name)
          {
            // The path is plain concatenation, for example "/tmp/" + "ca.crl" gives "/tmp/ca.crl",
            // so the directory string must already end with a separator.
            String sigPath = new String(path + name);

            // The whole file is parsed as DER. If the top-level object is not a Sequence, the cast
            // on the next lines throws, and the catch block reports the failure.
            Asn1Object obj = DerParser.parseDer(FileUtil.readFileBytes(sigPath));
            byte[] encoded = obj.getEncoded();
            crlParser = new SignedRevocationList((Sequence) obj);
            crl = crlParser.getTbsList();
            // crlData is assigned last, after the parser and the to-be-signed list were built from
            // the same object.
            crlData = encoded;

            // Set CRL Issuer name.
            issuerValueLabel.setText(crl.getIssuer().toDisplayString());

            // Set CRL Number.
            CRLNumber crlNumber =
                (CRLNumber)
                    crl.getExtension(ObjectIdentifier.fromDer(ObjectIdentifier.CRL_DISTRIBUTION_POINTS));
            // When the looked-up extension is absent, a placeholder text replaces the number.
            if(crlNumber != null)
              serialValueLabel.setText(crlNumber.getCrlNumber());
            else
              serialValueLabel.setText("Keine Seriennummer vorhanden.");
            // Dates use a short date part and a medium time part in the default locale.
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

            // Set CRL thisUpdate date.
            createdValueLabel.setText(df.format(crl.getThisUpdate()));

            // Set CRL nextUpdate date.
            Date d = crl.getNextUpdate();
            // nextUpdate is optional in a CRL. When it is missing, nextValueLabel keeps whatever
            // text it showed before.
            if(null != d)
            {
              nextValueLabel.setText(df.format(d));
            }

            // Set CRL revokedCertificates.
            revokedCountLabel.setText("Es wurden " + crl.getRevokedList().size()
                + " Zertifikate zurückgezogen.");
          }
        }
      }
      catch(Exception ex)
      {
        // Any failure, whether reading, parsing or casting, is logged and shown in a dialog, then
        // execution continues to the UI restore below.
        Logger.logException(ex);
        MessageDialog msg =
            new MessageDialog(
                (Frame) CrlImportPanel.this.getWindow(),
                "Die Sperrliste (CRL) konnte nicht gelesen werden.");
        msg.setVisible(true);
      }

      // Resetting the standard cursor
      CrlImportPanel.this.importButton.setVisible(true);
      CrlImportPanel.this.saveButton.setVisible(true);
      CrlImportPanel.this.setButtonsEnabled(true);
      CrlImportPanel.this.setCursor(oldCursor);
    }
  }

// Inner class that dispatches the actions of the import and save buttons.

  class ButtonListener implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      Object o = e.getSource();
      // Events from any other source are ignored.
      if(o == CrlImportPanel.this.importButton)
      {
        CrlImportPanel.this.startImport(e);
      }
      else if(o == CrlImportPanel.this.saveButton)
      {
        CrlImportPanel.this.startSave(e);
      }
    }
  }
  
  class SaveCrlThread extends Thread
  {
    // run stores the CRL in the data base.

    @Override
    public void run()
    {
      // Setting the wait cursor
      Cursor oldCursor = CrlImportPanel.this.getCursor();
      try
      {
      // All steps, including the UI lock, sit inside the try block, so the catch block can restore
      // the buttons and cursor after any exception.
      CrlImportPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      CrlImportPanel.this.importButton.setVisible(false);
      CrlImportPanel.this.saveButton.setVisible(false);
      CrlImportPanel.this.setButtonsEnabled(false);
      String caNick = CrlImportPanel.this.getTrustCenter().getSelectedCa().getName(); 
      // The selected combo index picks the URL from trustedCaUrls, which relies on that list
      // matching the order of the combo model built in onResize.
      TrustedCAURL tcUrl = CrlImportPanel.this.trustedCaUrls.get(CrlImportPanel.this.urlCombo.getSelectedIndex());
      
      // Confirmation dialog.
      MessageDialog msgShow = new MessageDialog((Frame) CrlImportPanel.this.getWindow(),
					   "Sperrliste (CRL) speichern.",
		    "Soll die von '" + crl.getIssuer().getCommonName() + "' ausgestellte Sperrliste (CRL) " +
		                     "dem Trustcenter '" + caNick + "' mit der URL '" +
												 tcUrl.getUrl() + "' zugeordnet werden?",
		    null,
		    null,
		    true);

			// The dialog is built with confirm options. Only a confirmed dialog leads to the
			// database import below.
			msgShow.setVisible(true);
      
      if(msgShow.isConfirmed())
      {
        // The URL's numeric id and the raw DER bytes go to importCrlFile. If it returns false, no
        // message is shown here, and the UI is simply restored.
        boolean success = CrlImportPanel.this.getTrustCenter().importCrlFile(tcUrl.getId().intValue(), crlData);
        if(success)
        {
          // Confirmation message.
          msgShow = new MessageDialog((Frame) CrlImportPanel.this.getWindow(),
                                       "Die Sperrliste (CRL) wurde gespeichert.");
          msgShow.setVisible(true);
        }
      }
      
      // Resetting the standard cursor
      CrlImportPanel.this.importButton.setVisible(true);
      CrlImportPanel.this.saveButton.setVisible(true);
      CrlImportPanel.this.setButtonsEnabled(true);
      CrlImportPanel.this.setCursor(oldCursor);
      }
      catch(Exception ex)
      {
        // This catch block repeats the normal restore steps, because an exception skips those
        // lines inside the try block.
        Logger.logException(ex);
        MessageDialog msg =
            new MessageDialog(
                (Frame) CrlImportPanel.this.getWindow(),
                "Die Sperrliste (CRL) konnte nicht gelesen werden.");
        msg.setVisible(true);
        CrlImportPanel.this.importButton.setVisible(true);
        CrlImportPanel.this.saveButton.setVisible(true);
        CrlImportPanel.this.setButtonsEnabled(true);
        CrlImportPanel.this.setCursor(oldCursor);
      }
    }
  }
}
