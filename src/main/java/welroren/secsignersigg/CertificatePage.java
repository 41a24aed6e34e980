/*
 * Lets the user pick the certificates that the signed document is encrypted for. The process's
 * current encryption keys appear as checked boxes. When changes are allowed, certificates read
 * from a directory appear before them, unchecked. buildUi wires the widgets and reads the
 * directory once, and refresh rebuilds the list each time the page is shown. On forward,
 * syncCertificates maps every checkbox back onto the process keys before the mandatory-encryption
 * check, and canProceed runs finishSigning on a background thread.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog display for selecting the certificates that should be used for
 * the encryption of the signed document.<p>
 *
 * This dialog is presented if the encryption functionality is used.
 *
 */
public class CertificatePage extends WizardDialog
{
// member variables:

   // input and state:
   private X509Cert[] certificates; // parsed certificates shown in the list
   private SignerApplication appContext;
   private ConfigOptions settings;
   /**
    * Read from settings in buildUi; when false the boxes are disabled, directory certificates are
    * not offered, the add button is hidden and clicks do not toggle boxes.
    */
   private boolean editable = true;
   /**
    * Read from isEncryptionMandatory; when set, onForwardClicked keeps the page open while the
    * process has no encryption keys.
    */
   private boolean requiresSignature;

   // UI components:
   private WrappedLabel infoLabel = new WrappedLabel();
   private WrappedLabel titleLabel = new WrappedLabel();
   private JScrollPane detailScroll = new JScrollPane();
   private ImageLabel arrowIcon = new ImageLabel();
   private JScrollPane listScroll = new JScrollPane();
   private JList<JCheckBox> certList = new JList<JCheckBox>();
   private JTextArea detailArea = new JTextArea();
   private WrappedLabel listLabel = new WrappedLabel();
   private WrappedLabel addLabel = new WrappedLabel();
   private IconButton addButton;

   /**
    * Encodings of the readable directory certificates; syncCertificates relies on their order
    * matching the first rows of the list in editable mode.
    */
   private byte[][] encryptionCerts; // loaded from directory


   /**
    * Backing array of the list model, grown by one for each parsed certificate, so row i pairs
    * with certificates[i].
    */
   private JCheckBox[] checkBoxes;
   /**
    * Row painted with the highlight colour; -1 means none. The renderer moves it to the focused
    * row and importCertificate sets it to the last visible row.
    */
   private int highlightedIndex = -1;

// methods:
   @Override
   public void initLayout()
   {
      buildUi();
   }


   /**
    * Owner and settings are fetched first because the settings decide editability and the
    * directory path used further down.
    */
   private final void buildUi()
   {
      appContext = getState().getOwner();
      settings = appContext.getSettings();
      
      super.initLayout();
      // With a null layout, every component below is placed by explicit bounds or location.
      this.setLayout(null);
      ResourceJar resourceJar = theme.getResources();

      addButton = theme.createButtonWithFallback("gfx/b_add_rcv_cert_off.gif", "gfx/b_add_rcv_cert_on.gif", getString(91000001), 188);

      titleLabel.setFont(boldFont);
      titleLabel.setBounds(15, 42, 535, 39);
      listScroll.setBounds(15, 99, 535, 116);
      listLabel.setLabelFor(getForwardButton());
      listLabel.setBounds(15, 76, 535, 24);
      listLabel.setFont(boldFont);
      addLabel.setFont(normalFont);
      addLabel.setText(getString(10330006));
      addLabel.setBounds(183, 220, 162, 16);
      addButton.setLocation(362, 220);
      addButton.addActionListener(new CertificatePage.AddCertListener());
      detailScroll.setBounds(15, 246, 535, 106);
      detailArea.setFont(normalFont);
      detailArea.setText("");
      detailArea.setBackground(new Color(235, 232, 215));
      detailArea.setEditable(false);
      arrowIcon.setBounds(0, 45, 13, 11);

      infoLabel.setFont(normalFont);
      infoLabel.setBounds(15, 354, 430, 39);
      infoLabel.setText(getString(10030001));
      titleLabel.setText(getString(10330001));
      listLabel.setText(getString(10330002));
      forwardButton.setToolTipText(getString(91000049));
      addButton.setToolTipText(getString(10330004));
      titleLabel.setLabelFor(getForwardButton());
      titleLabel.watchLabel(infoLabel);
      getForwardButton().setMnemonic('B');

      this.add(titleLabel);
      this.add(listLabel);
      this.add(arrowIcon);
      this.add(listScroll);
      this.add(detailScroll);
      this.add(infoLabel);
      this.add(addLabel);
      this.add(addButton);

      // Both flags must be set before the list listeners are wired, since the toggle listener is
      // only added when editable.
      requiresSignature = settings.isEncryptionMandatory();
      editable = settings.isEncryptCertsAllowChange();
      loadEncryptionCerts();
      certList.setCellRenderer(new CertificatePage.CertCellRenderer());
      if( editable )
         certList.addListSelectionListener(new CertificatePage.CheckToggleListener());
      listScroll.getViewport().add(certList, null);
      detailScroll.getViewport().add(detailArea, null);

      theme.applyButtonImagesSized("gfx/b_bestaetigen_off.gif", "gfx/b_bestaetigen_on.gif", getForwardButton(), getString(91000006), 95);
      arrowIcon.setIconResolver(resourceJar);
      arrowIcon.setNormalIconPath("gfx/pfeil.gif");

      // The index check in this listener covers the empty selection that the toggle listener
      // leaves behind.
      certList.addListSelectionListener(new CertificatePage.CertSelectionListener());
      listLabel.watchLabel(infoLabel);
      infoLabel.setForeground(dialogForegroundColor);
      titleLabel.setForeground(dialogForegroundColor);
      listLabel.setForeground(dialogForegroundColor);
      addLabel.setForeground(dialogForegroundColor);
   }


   @Override
   public void onShow()
   {
      startRefresh();
   }


   @Override
   public void refresh()
   {
      addButton.setVisible(editable);
      loadCertificates();
      focusComponent(getForwardButton());
      boolean autoSigning = settings.isEncryptCertsAutoCommit();
      // When changes are not allowed and auto-commit is set, the page confirms itself right after
      // loading.
      if( !editable && autoSigning ) onForwardClicked();
   }



   /**
    * The checkbox array is emptied first because parseCertificate appends one box per parsed
    * certificate.
    */
   private final void loadCertificates()
   {
      byte[][] stored = getState().getEncryptionKeys();
      int storedCount = null == stored ? 0 : stored.length;
      checkBoxes = new JCheckBox[0];
      certList.setListData(checkBoxes);

      // Process keys are copied into the directory only if the setting asks for it;
      // saveCertificate skips files holding identical bytes.
      if( storedCount > 0 && settings.isSaveEncryptCertsInStore() )
         saveCertificates(stored);

      // Editable mode puts the directory certificates first and the process keys last; otherwise
      // only the process keys are shown, all checked.
      byte[][] certs = editable ? appendCertificates(stored) : stored;
      int total = null == certs ? 0 : certs.length;
      certificates = new X509Cert[total];
      int valid = 0;
      for( int i = 0; i < total; i++ )
      {
         // Process keys fill the last storedCount slots. Example: 2 directory certificates and 1
         // key give total 3, so only index 2 (>= 3-1) starts checked.
         X509Cert cert = parseCertificate(certs[i], i >= total - storedCount);
         if( null != cert )
            certificates[valid++] = cert;
      }
      // Unparseable entries are dropped and the array is compacted, so its length matches the
      // number of boxes added.
      if( valid != total ) // if some of the provided certs cannot be parsed
      {
         X509Cert[] trimmed = new X509Cert[valid];
         System.arraycopy(certificates, 0, trimmed, 0, valid);
         certificates = trimmed;
      }
   }


   /** Try to create a X509Cert object from the specified byte array.
    *
    *  @param checked Indicates whether the checkbox associated with this certificate should initially
    *                 be checked or not.
    */
   private final X509Cert parseCertificate(byte[] bs, boolean checked)
   {
      // Returns null on any parse error. A box is appended only after the certificate and its
      // subject label have been built, so rows stay paired with the non-null results.
      X509Cert cert = null;
      try
      {
         cert = new X509Cert(bs);
         String label = cert.getSubject().toDisplayString();
         JCheckBox box = new JCheckBox(label);
         box.setSelected(checked);
         // Disabled boxes still show their checked state but cannot be changed.
         box.setEnabled(editable);
         addCheckBox(box);
      }
      catch( Exception e1 )
      {
         Logger.logInfo("Error: Could not parse certificate: " + e1);
      }
      return cert;
   }


   /**
    * Builds a new array one longer and resets the list data, so the JList always shows the current
    * array.
    */
   private final void addCheckBox(JCheckBox box)
   {
      int count = null == checkBoxes ? 0 : checkBoxes.length;
      JCheckBox[] boxes = new JCheckBox[count + 1];
      if( count > 0 )
         System.arraycopy(checkBoxes, 0, boxes, 0, count);
      boxes[count] = box;
      checkBoxes = boxes;
      certList.setListData(checkBoxes);
   }


   /**
    * Returns deep copies, with the directory certificates first and then the given ones. A null
    * argument yields only the directory copies. Example: 2 directory certificates and 3 given ones
    * give length 5, with the given ones at 2..4.
    */
   private final byte[][] appendCertificates(byte[][] bs)
   {
      int storedCount = null == encryptionCerts ? 0 : encryptionCerts.length;
      int count = null == bs ? 0 : bs.length;
      byte[][] result = new byte[count + storedCount][];
      // copy certs loaded from the directory:
      for( int i = 0; i < storedCount; i++ )
      {
         int length = encryptionCerts[i].length;
         result[i] = new byte[length];
         System.arraycopy(encryptionCerts[i], 0, result[i], 0, length);
      }
      // copy the given certs:
      for( int i = 0, target = storedCount; i < count; i++, target++ )
      {
         int length = bs[i].length;
         result[target] = new byte[length];
         System.arraycopy(bs[i], 0, result[target], 0, length);
      }
      return result;
   }


   /**
    * Reads each .der or .crt file within the allowed size from the configured directory,
    * defaulting to EncryptionCertificates under the config directory. Other files are skipped
    * silently; a read error shows a dialog for that file and the loop continues.
    */
   private final void loadEncryptionCerts()
   {
      String dir = settings.getEncryptCertStore(appContext.getConfigDir() + File.separator + "EncryptionCertificates");
      File file = new File(dir);
      File[] files = null;
      if( file.isDirectory() )
         files = file.listFiles();
      int count = null == files ? 0 : files.length;
      encryptionCerts = new byte[count][];
      int loaded = 0;
      for( int i = 0; i < count; i++ )
      {
         FileInputStream stream = null;
         try
         {
            if( null != files[i] )
            {
               String absolutePath = files[i].getAbsolutePath();
               int lastDot = absolutePath.lastIndexOf('.');
               // Without a dot, the whole path becomes the extension, and it then never matches
               // der or crt.
               String extension = absolutePath.substring(lastDot < 0 ? 0 : lastDot + 1);
               if( (extension.equalsIgnoreCase("der") || extension.equalsIgnoreCase("crt"))
                   && appContext.isFileSizeAllowed(absolutePath) )
               {
                  stream = new FileInputStream(absolutePath);
                  X509Cert cert = new X509Cert(stream);
                  if( cert != null )
                  {
                     encryptionCerts[loaded] = cert.getEncoded();
                     loaded++;
                  }
               }
            }
         }
         catch( Exception e1 )
         {
            appContext.getGuiFactory().createMessageDialog(getParentWindow(), getString(90000029) + e1.getMessage()).setVisible(true);
         }
         finally
         {
            if( null != stream )
            {
               try
               {
                  stream.close();
               }
               catch( IOException e1 )
               {
                  Logger.logException(e1);
               }
            }
         }
      }
      // Slots for skipped or failed files remain null at the end, so the array is cut to the
      // loaded count.
      if( loaded < count ) // if failed to open some of the provided certs
      {
         byte[][] trimmed = new byte[loaded][];
         System.arraycopy(encryptionCerts, 0, trimmed, 0, loaded);
         encryptionCerts = trimmed;
      }
   }


   /**
    * Null arrays are ignored, and saveCertificate ignores null entries.
    */
   private final void saveCertificates(byte[][] bs)
   {
      int count = null == bs ? 0 : bs.length;
      if( count > 0 )
         for( int i = 0; i < count; i++ )
         {
            saveCertificate(bs[i]);
         }
   }


   /**
    * Writes the file as the transliterated common name plus _encryptCert.der. If that name holds a
    * different certificate it tries _2, _3 and so on. Example: if name.der differs and name_2.der
    * holds the same bytes, nothing is written.
    */
   private final void saveCertificate(byte[] bs)
   {
      if( null != bs )
      {
         String dir = settings.getEncryptCertStore(appContext.getConfigDir() + File.separator + "EncryptionCertificates");
         File file = new File(dir);
         // A missing path is accepted because mkdirs creates it before writing; an existing path
         // that is not a directory is only logged.
         if( !file.exists() || file.isDirectory() )
            try
            {
               X509Cert cert = new X509Cert(bs);
               String baseName = file.getAbsolutePath() + File.separator + StringUtil.transliterateUmlauts(cert.getSubject().getCommonName()) + "_encryptCert";
               String fileName = baseName + ".der";
               boolean duplicate = false;
               int suffix = 2;
               while( new File(fileName).exists() )
               {
                  FileInputStream stream = new FileInputStream(fileName);
                  X509Cert existing = new X509Cert(stream);
                  stream.close();
                  // The probe stops at the first file with identical encoding, and nothing is
                  // written.
                  if( Arrays.equals(bs, existing.getEncoded()) )
                  {
                     duplicate = true;
                     break;
                  }
                  fileName = baseName + "_" + suffix + ".der";
                  suffix++;
               }
               if( !duplicate )
               {
                  file.mkdirs();
                  FileUtils.writeFile(fileName, bs);
               }
            }
            catch( Exception e1 )
            {
               appContext.getGuiFactory().createMessageDialog(getParentWindow(), getString(90000029) + e1.getMessage()).setVisible(true);
            }
         else
            Logger.logInfo("Error: Cannot save encryption certificates to '" + dir + "'. File is not a directory.");
      }
   }


   /**
    * Walks the rows from last to first, so removing process key i - storedCount does not shift
    * keys not yet visited. Example: with 2 directory rows, unchecking row 3 removes key 1, and a
    * checked row 0 adds encryptionCerts[0].
    */
   private final void syncCertificates()
   {
      int size = certList.getModel().getSize();
      // In editable mode the list holds the directory certificates first, in encryptionCerts order,
      // as loadCertificates builds it. Otherwise it holds only the process keys.
      int storedCount = editable ? encryptionCerts.length : 0;
      for( int i = size - 1; i >= 0; i-- )
      {
         JCheckBox element = certList.getModel().getElementAt(i);
         if( element != null )
         {
            if( !element.isSelected() && i >= storedCount )
               getState().removeEncryptionKey(i - storedCount);
            if( element.isSelected() && i < storedCount )
               getState().addEncryptionKey(encryptionCerts[i]);
         }
      }
   }


   @Override
   protected void onForwardClicked()
   {
      // Syncing must come first so that the mandatory check sees the boxes as they are checked
      // now.
      syncCertificates();
      // A null key array counts as having no recipient; a message is shown and the page does not
      // advance.
      if( requiresSignature && null == getState().getEncryptionKeys() )
      {
         appContext.getGuiFactory().createMessageDialog(getParentWindow(), getString(10280028)).setVisible(true);
      }
      else
         super.onForwardClicked();
   }


   /**
    * Adds the chosen file's encoding to the process keys and the directory, then appends a checked
    * row and shows its details. Any error shows a dialog and leaves bs null, so the list stays
    * unchanged.
    */
   private final void importCertificate()
   {
      byte[] bs = null;
      FileInputStream stream = null;
      try
      {
         MultiSignProcess process = getState();
         FileSelection selection = appContext.getResultForFile("*.der;*.crt", (File)null);
         if( null != selection )
         {
            String directory = selection.getDirectory();
            String fileName = selection.getFileName();
            if( null != directory && null != fileName )
            {
               // Directory and file name are joined without adding a separator.
               String fullPath = directory + fileName;
               if( appContext.isFileSizeAllowed(fullPath) )
               {
                  stream = new FileInputStream(fullPath);
                  bs = new X509Cert(stream).getEncoded();
                  process.addEncryptionKey(bs);
                  saveCertificate(bs);
               }
            }
         }
      }
      catch( Exception e1 )
      {
         appContext.getGuiFactory().createMessageDialog(getParentWindow(), getString(90000029) + e1.getMessage()).setVisible(true);
      }
      finally
      {
         if( null != stream )
         {
            try
            {
               stream.close();
            }
            catch( IOException e1 )
            {
               Logger.logException(e1);
            }
         }
      }

      // Runs after the stream is closed; the row starts checked because the key is already in the
      // process.
      if( null != bs )
      {
         int length = certificates.length;
         X509Cert[] added = new X509Cert[1 + length];
         System.arraycopy(certificates, 0, added, 0, length);
         added[length] = parseCertificate(bs, true);
         certificates = added;

         highlightedIndex = certList.getLastVisibleIndex();
         detailArea.setText(certificates[highlightedIndex].toString());
         detailArea.setCaretPosition(0);
      }
   }


   class AddCertListener implements ActionListener
   {
      @Override
      public void actionPerformed(ActionEvent e)
      {
         if( e.getSource() == addButton )
            importCertificate();
      }
   }


   /**
    * The cast throws if the process manager is not a MultiSignProcess.
    */
   public MultiSignProcess getState()
   {
      return (MultiSignProcess) getSecSignerProcessMgr();
   }


   /**
    * Shows the selected certificate's details through the shared row index. The -1 check covers a
    * selection that has been cleared.
    */
   class CertSelectionListener implements ListSelectionListener
   {
      @Override
      public void valueChanged(ListSelectionEvent e)
      {
         int selectedIndex = certList.getSelectedIndex();
         if( selectedIndex >= 0 )
         {
            detailArea.setText(certificates[selectedIndex].toString());
            detailArea.setCaretPosition(0);
         }
         // Repaint so the renderer can move the highlight to the newly focused row.
         certList.repaint();
      }
   }


   /**
    * Turns a click into a toggle. It ignores adjusting events, flips the clicked box and then
    * clears the selection, so clicking the same row again fires a new event.
    */
   class CheckToggleListener implements ListSelectionListener
   {
      @Override
      public void valueChanged(ListSelectionEvent e)
      {
         JList source = (JList)e.getSource();
         if( e.getValueIsAdjusting() || source.isSelectionEmpty() )
            return;
         Object element = source.getModel().getElementAt(source.getSelectedIndex());
         if( element instanceof JCheckBox )
         {
            JCheckBox box = (JCheckBox)element;
            box.setSelected(!box.isSelected());
         }
         source.getSelectionModel().clearSelection();
      }
   }


   /**
    * Swaps the navigation buttons for an indeterminate bar at the forward button's bounds. It then
    * runs finishSigning in the background; returning false keeps the wizard on this page.
    */
   @Override
   public boolean canProceed()
   {
      getForwardButton().setVisible(false);
      getBackButton().setVisible(false);
      cancelButton.setVisible(false);
      JProgressBar bar = new JProgressBar();
      bar.setIndeterminate(true);
      bar.setBounds(getForwardButton().getBounds());
      this.add(bar);
      
      new CertificatePage.ApplyThread().start();
      return false;
   }


   /**
    * On failure it logs, shows a dialog and shows cancel again; the bar stays and forward and back
    * remain hidden.
    */
   class ApplyThread extends Thread
   {
      @Override
      public void run()
      {
         try
         {
            CertificatePage.this.getState().finishSigning();
         }
         catch( Exception e1 )
         {
            Logger.logException(e1);
            appContext.getGuiFactory().createMessageDialog(getParentWindow(), SecSignerPanel.getString(10330003) + e1.getMessage()).setVisible(true);
            cancelButton.setVisible(true);
         }
      }
   }


   /**
    * The cell renderers for each cert with selectable background color.
    *
    */
   class CertCellRenderer extends DefaultListCellRenderer
   {

      /**
       * Returns the JCheckBox itself as the cell. The focused row becomes highlightedIndex, so the
       * highlight stays on the last focused row after focus moves away.
       */
      @Override
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean hasfocus)
      {

         if( hasfocus || index == highlightedIndex )
         {
            if( hasfocus )
               highlightedIndex = index;
            ((Component)value).setBackground(new Color(235, 232, 215));
         }
         else
            ((Component)value).setBackground(Color.white);

         return (Component)value;
      }

   }


}
