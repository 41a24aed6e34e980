/*
 * Final signing page, showing each signed document or a placeholder text with buttons to save,
 * request a timestamp and view signature details. initLayout decides from the keys and settings
 * whether encryption follows. That choice sets the forward button image and whether canProceed
 * finishes signing here on a background thread. refresh checks the current signature record
 * against the timestamp settings and may cancel the wizard or go straight to the timestamp page.
 * Selection changes pass the shown document index to setTimeout.
 */
package welroren.secsignersigg;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JProgressBar;

/**
 *   A panel that shows the document with the newly created
 *   signature block. 
 */
public class SignaturePage extends AbstractDocumentPanel
{
// member variables:

   // state:
   private ConfigOptions settings;
   /**
    * True when encryption keys exist or encryption is allowed; canProceed then lets the wizard
    * advance instead of finishing signing here.
    */
   private boolean signed;
   /**
    * Kept so ProcessThread can remove the bar again after a failure.
    */
   private JProgressBar progressBar;

   // UI components:
   private IconButton saveButton;
   private IconButton timestampButton;
   private IconButton detailsButton;
   private WrappedLabel titleLabel = new WrappedLabel();


   // methods:
   public SignaturePage()
   {
      super(99);
   }


   @Override
   public void initLayout()
   {
      // initComponents reads settings and signed, so both are set before super.initLayout.
      processMgr2 = getState().getOwner();
      settings = processMgr2.getSettings();
      signed = null != getState().getEncryptionKeys() || settings.isEncryptAllowed();

      super.initLayout();
   }


   @Override
   protected void initComponents()
   {
      super.initComponents();
      getBackButton().setVisible(false);

      saveButton = theme.createButtonWithFallback("gfx/b_dokument_speichern_off.gif", "gfx/b_dokument_speichern_on.gif", getString(91000009), 71);
      timestampButton = theme.createButtonWithFallback("gfx/b_zeitstempel_off.gif", "gfx/b_zeitstempel_on.gif", getString(91000035), 95);

      detailsButton = theme.createButtonWithFallback("gfx/b_details_off.gif", "gfx/b_details_on.gif", getString(91000008), 71);
      titleLabel.setLayout(null);
      titleLabel.setFont(normalFont);
      titleLabel.setBounds(15, 7, 550, 39);
      buttonPanel.add(titleLabel);
      saveButton.setLocation(101, 46);
      buttonPanel.add(saveButton);
      timestampButton.setLocation(455, 46);
      // Hidden at first; refresh shows it only for formats that take a signing time.
      timestampButton.setVisible(false);
      buttonPanel.add(timestampButton);
      boolean detailsOffered = settings.isShowVerificationDetails();
      detailsButton.setVisible(detailsOffered);
      detailsButton.setLocation(15, 46);
      buttonPanel.add(detailsButton);

      ButtonListener listener = new SignaturePage.ButtonListener();
      saveButton.addActionListener(listener);
      detailsButton.addActionListener(listener);
      timestampButton.addActionListener(listener);
      titleLabel.setText(getString(10030001));
      textLabel.setText(getString(10030008));
      saveButton.setToolTipText(getString(10030002));
      timestampButton.setToolTipText(getString(91000035));
      detailsButton.setToolTipText(getString(10010002));
      getForwardButton().setMnemonic('B');
      saveButton.setMnemonic('S');
      timestampButton.setMnemonic('I');
      titleLabel.setForeground(dialogForegroundColor);
      titleLabel.setBackground(dialogBackgroundColor);
      if( signed )
         theme.applyButtonImagesSized("gfx/b_weiter_off.gif", "gfx/b_weiter_on.gif", getForwardButton(), getString(91000032), 71);
      else
         theme.applyButtonImagesSized("gfx/b_bestaetigen_off.gif", "gfx/b_bestaetigen_on.gif", getForwardButton(), getString(91000006), 95);
   }


   @Override
   public void onShow()
   {
      super.onShow();
      refresh();
   }


   @Override
   public void refresh()
   {
      super.refresh();
      // When getWidth exceeds 1, a different text resource replaces the label text.
      if( getState().getWidth() > 1 )
         textLabel.setText(getString(10400006));
      // getHeight serves as the index of the current record.
      SignatureRecord record = getState().getSignatureRecords()[getState().getHeight()];
      saveButton.setVisible(settings.isSaveDocument());
      if( record.getSignatureFormatType() == 4 )
         detailsButton.setVisible(false);
      boolean addSigningTime = false;
      boolean showTimestamp = settings.isTimestamp();
      boolean requireTimestamp = settings.isTimestampMandatory();
      boolean canTimestamp = null != settings.getTimestampServerUrl(0);
      byte[] signature = record.getSignature();
      if( null == signature )
      {
         // log an error, if no signature present:
         if( settings.isSignatureMissingAllowed() )
            detailsButton.setVisible(false);
         else
            Logger.logError("Signature " + getState().getHeight() + " has not been created.");
      }
      else
      {
         try
         {
            timestampButton.setVisible(false);
            // Only format types 0 and 3 take a signing time. The button appears for them only if a
            // timestamp server URL at index 0 exists and timestamps are enabled.
            if( record.getSignatureFormatType() == 0 || record.getSignatureFormatType() == 3 )
            {
               addSigningTime = true;
               if( canTimestamp )
                  timestampButton.setVisible(showTimestamp);
            }
         }
         catch( Exception e )
         {
            Logger.logException(e);
         }
      }

      getBackButton().setVisible(settings.isShowPrevButtonWhenSigning());

      // Means a timestamp is requested right after signing, which needs a signature.
      boolean canContinue = settings.isTimestampRequestInAdvance() && null != signature;
      // Example: format type 4 with a mandatory timestamp leaves addSigningTime false, so the
      // error is shown and the wizard cancels.
      if( !addSigningTime && (requireTimestamp || canContinue) )
      {
         // show an error message, if no timestamp can be added but one is required or requested:
         String message = getString(10280034);
         Logger.logError(message);
         processMgr2.getGuiFactory().createMessageDialog(this.getParentWindow(), message).setVisible(true);
         onCancel();
      }
      else
      {
         // With a mandatory timestamp, forward is hidden and focus goes to the timestamp button,
         // leaving it as the only way on.
         focusComponent(!requireTimestamp ?  getForwardButton() : timestampButton);
         setForwardVisible(!requireTimestamp);

         if( canContinue )
         {
            getState().setDocumentFromUrl(false);
            addTimestamp();
         }
      }
   }


   /**
    * Uses the index shown in documentView, also passed to setTimeout, to fetch that record's
    * signature, which may be null.
    */
   private final byte[] getSelectedSignature()
   {
      int index = documentView.getIndex();
      getState().setTimeout(index);
      return getState().getSignatureRecords()[index].getSignature();
   }


   /**
    * Passes the newly selected document index on to the controller.
    */
   @Override
   protected void onSelectionChanged(int index)
   {
      getState().setTimeout(index);
   }


   private final MultiSignProcess getState()
   {
      return (MultiSignProcess)getSecSignerProcessMgr();
   }


   /**
    * A mandatory timestamp without certificate bytes blocks progress. When no encryption follows,
    * signing finishes in the background and false is returned. Otherwise true lets the wizard move
    * on.
    */
   @Override
   public boolean canProceed()
   {
      boolean doProceed = true;
      boolean addTimestamp = settings.isTimestampMandatory();
      if( addTimestamp && null == getState().getCertBytes() )
      {
         processMgr2.getGuiFactory().createMessageDialog(this.getParentWindow(), getString(10280020)).setVisible(true);
         focusComponent(getForwardButton());
         doProceed = false;
      }
      else
      {
         if( !signed )
         {
            getForwardButton().setVisible(false);
            getBackButton().setVisible(false);
            cancelButton.setVisible(false);
            JProgressBar bar = new JProgressBar();
            bar.setIndeterminate(true);
            bar.setBounds(getForwardButton().getBounds());
            buttonPanel.add(bar);
            progressBar = bar;
            (new ProcessThread()).start();
            setCursor(waitCursor);
            doProceed = false;
         }
      }
      return doProceed;
   }


   /**
    * Options are loaded before the timestamp choice page is shown.
    */
   private final void addTimestamp()
   {
      getState().loadOptions();
      showPage("DlgTimeStampChoice");
   }


   /**
    * Builds one display content per record. Streamed documents get a fixed UTF-8 text. Raw mode
    * shows the signature for types 3, 4 and 6 when one exists, else the document bytes. Otherwise
    * an HTML summary gives the file name and byte size.
    */
   @Override
   protected void loadDocuments()
   {
      String message = null;
      SignatureRecord[] records = getDocumentManager().getSignatureRecords();
      DocumentContent[] documents = new DocumentContent[records.length];
      for( int i = 0; i < records.length; i++ )
      {
         if( null != records[i].getDocumentStream() )
         {
            message = getString(10280029);
            documents[i] = new DocumentContent(StringUtil.toUtf8Bytes(message), "UTF-8", records[i].getDocumentFileName());
         }
         else if( rawDocuments )
         {
            int signatureFormatType = records[i].getSignatureFormatType();
            if( (signatureFormatType == 4 ||
               signatureFormatType == 3 ||
               signatureFormatType == 6) && records[i].getSignature() != null )
            {
               documents[i] = new DocumentContent(records[i].getSignature(), records[i].getCharset(), records[i].getDocumentFileName());
            }
            if( documents[i] == null )
            {
               documents[i] = new DocumentContent(records[i].getDocument(), records[i].getCharset(), records[i].getDocumentFileName());
            }
         }
         else
         {
            message = "<html>" + getString(10280024) + " " + records[i].getDocumentFileName() + "<br>";
            message += getString(10280025) + " " + records[i].getDocument().length + " bytes<br><br>";
            message += getString(10280026) + "</html>";
            documents[i] = new DocumentContent(StringUtil.toUtf8Bytes(message), "UTF-8", records[i].getDocumentFileName());
         }
      }
      documentView.setDocuments(documents, false);
      // Opens the view on the current record.
      documentView.setDocumentIndex(getDocumentManager().getHeight());
   }


   /**
    * The button is disabled while writeSignatures runs and enabled again afterwards.
    */
   private final void saveDocument()
   {
      saveButton.setEnabled(false);
      getState().writeSignatures(getParentWindow());
      focusComponent(getForwardButton());
      saveButton.setEnabled(true);
   }


   /**
    * PDF signatures get a fixed note. Otherwise SignedData is formatted briefly, and again with
    * the third flag set when it is complete. A parse error shows a dialog and leaves info null, so
    * no info window opens.
    */
   private final void showDetails()
   {
      String info = null;
      String details = null;

      try
      {
         byte[] bs = getSelectedSignature();
         if( StringUtil.isPdf(bs) )
         {
            info = "signature is a pdf-document";
            details = info;
         }
         else
         {
            SignedData signedData = new SignedData(bs);
            info = signedData.format("", false, false);
            if( signedData.isComplete() )
               details = signedData.format("", false, true);
         }
      }
      catch( Exception e1 )
      {
         Logger.logException(e1);
         processMgr2.getGuiFactory().createMessageDialog(this.getParentWindow(), getString(90000018) + e1.getMessage()).setVisible(true);
      }
      focusComponent(getForwardButton());
      if( null != info )
         showInfo(getString(10030010), info, details);
   }


   class ButtonListener implements ActionListener
   {

      @Override
      public void actionPerformed(ActionEvent e)
      {
         Object source = e.getSource();
         if( source == saveButton )
            saveDocument();
         else if( source == timestampButton )
            addTimestamp();
         else if( source == detailsButton )
            showDetails();
      }
   }


   /**
    * On failure it undoes canProceed's changes: removes the bar, shows forward, shows back as
    * configured, shows cancel and restores the cursor.
    */
   class ProcessThread extends Thread
   {
      @Override
      public void run()
      {
         try
         {
            SignaturePage.this.getState().finishSigning();
         }
         catch( Exception e1 )
         {
            Logger.logException(e1);
            processMgr2.getGuiFactory().createMessageDialog(SignaturePage.this.getParentWindow(), SecSignerPanel.getString(10330003) + e1.getMessage()).setVisible(true);
            buttonPanel.remove(progressBar);
            buttonPanel.repaint();
            getForwardButton().setVisible(true);
            getBackButton().setVisible(settings.isShowPrevButtonWhenSigning());
            cancelButton.setVisible(true);
            setCursor(Cursor.getDefaultCursor());
         }
      }
   }


}
