package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import welroren.cryptolib.SoftKey;

/**
 * Panel of the SecSigner wizard for selecting the signature card or SoftKey.
 */
public class SignaturePanel extends WizardDialog
  implements CardReaderCallbacks, PageProgressListener, Session
{
  
  /**
   * Reference to the main context of SecSigner.
   */
  private SignerApplication signerContext;
  
  /**
   * The current settings of this SecSigner session.
   */
  private ConfigOptions settings;
  
  /**
   * The sign units, indexed by reader number.
   */
  private Map<Integer, SigningCertPanel> signUnits = Collections.synchronizedMap(new HashMap<Integer, SigningCertPanel>());
  
  /**
   * Listener that's notified when the card reader search state changes.
   */
  private Session searchListener;
  
  /**
   * Panel (of type {@link SigningCertPanel}) that is currently displayed.
   */
  private SigningCertPanel activeSignUnit;
  
  /**
   * Thread that searches for signature card readers.
   */
  private CardReaderSearchThread searchThread;
  
  /**
   * Current state of a card reader search.
   */
  private CardSearchState cardReaderSearch;
  
  /**
   * The SoftKey bytes as returned by {@link SoftKeyFiles#readSoftKey(String,String,String,String,boolean,java.util.List)}.
   */
  private byte[] encryptedSoftKey;
  
  /**
   * The certificate of the SoftKey bytes as returned by {@link SoftKeyFiles#readSoftKey(String,String,String,String,boolean,java.util.List)}.
   */
  private byte[] softKeyCertDer;
  
  /**
   * The signer name of the SoftKey bytes as returned by {@link SoftKeyFiles#readSoftKey(String,String,String,String,boolean,java.util.List)}.
   */
  private String signerName;
  
  /**
   * The entered password of the SoftKey.
   */
  private char[] softKeyPassword;
  
  /**
   * If true, the option to search for key files is provided.
   */
  boolean cardSearchAllowed;
  
  /**
   * Full path of the key file.
   */
  private String softKeyPath;
  
  /**
   * Full path of a base64 data file to be written with the encryped key data.
   */
  private String softKeyDataPath;
  
  /**
   * Directory with optional AttributeCertificates.
   */
  private String attributeCertDir;
  
  /**
   * If <code>true</code>, the attribute certificates in {@link #attributeCertDir} are imported.
   */
  private boolean attributeCertsEnabled;
  
  /**
   * Set once the automatic forward step after the card search has been triggered.
   */
  private boolean autoSignDone;
  
  /**
   * The six buttons are created in initLayout, so they are null until then. attributeCertButton,
   * titleLabel and arrowRight live inside buttonPanel2, whose visibility setPanelVisible controls.
   */
  private IconButton attributeCertButton;
  private JPanel buttonPanel2 = new JPanel();
  private WrappedLabel titleLabel = new WrappedLabel();
  private WrappedLabel softKeyFileLabel = new WrappedLabel();
  private IconButton cardSearchButton;
  private IconButton otherReaderButton;
  private IconButton softKeySearchButton;
  private IconButton softKeyFileButton;
  private IconButton passwordOkButton;
  /**
   * Pressing ENTER here (PinKeyListener) has the same effect as passwordOkButton: both call
   * submitSoftKeyPassword.
   */
  private JPasswordField passwordField = new JPasswordField();
  private JLabel passwordLabel = new JLabel();
  private WrappedLabel promptLabel = new WrappedLabel();
  /**
   * The maximum is not fixed: onCardInserted sets it to 9 and onCardRemoved sets it to 100 before
   * each value is written.
   */
  private JProgressBar progressBar = new JProgressBar(0, 0, 100);
  private ImageLabel arrowLeft = new ImageLabel();
  private ImageLabel arrowRight = new ImageLabel();

  /**
   * Builds the page with absolute positions (null layout), so every component keeps the
   * coordinates set here. Only onShow and the action handlers change visibility later.
   */
  @Override
  public void initLayout()
  {
    // Every later method reads these two cached references, which is why nothing else may run
    // before initLayout.
    signerContext = getSecSignerProcessMgr().getOwner();
    settings = signerContext.getSettings();
    final boolean showSmartCard = settings.isSmartCardEnabled();

    super.initLayout();

    setLayout(null);
    setSize(getProcessMgr().getContentWidth(), getProcessMgr().getContentHeight());
    final ResourceJar res = theme.getResources();
    // The configured attribute certificate path gets the config dir plus "AttributeCertificates"
    // as its argument and then goes through EnvPathUtils.expandEnvVars. addAttributeCerts reads
    // the result after a successful card search.
    attributeCertDir = EnvPathUtils.expandEnvVars(settings.getAutoAttributeCertPath(signerContext.getConfigDir() + "AttributeCertificates"));
    attributeCertsEnabled = settings.isAutoAttributeCertSearch();

    attributeCertButton = theme.createButtonWithFallback("gfx/b_att_zert_einbinden_off.gif", "gfx/b_att_zert_einbinden_on.gif", getString(91000003), 210);
    // Label and width depend on showSmartCard. At width 75 the button ends at x 90, which leaves
    // room for otherReaderButton at x 95. Without the smart card option it takes width 156 and
    // otherReaderButton stays hidden.
    cardSearchButton  = theme.createButtonWithFallback("gfx/b_smartcard_suchen_off.gif",   "gfx/b_smartcard_suchen_on.gif",   getString(showSmartCard ? 91000072 : 91000029), showSmartCard ? 75 : 156);
    otherReaderButton = theme.createTextButton(    getString(91000073),                                                 75);
    softKeySearchButton = theme.createButtonWithFallback("gfx/b_softkey_suchen_off.gif",    "gfx/b_softkey_suchen_on.gif",     getString(91000057), 156);
    softKeyFileButton = theme.createTextButton(    getString(92000805),                                                 166);
    passwordOkButton = theme.createTextButton(     getString(91000032),                                                  71);
    promptLabel.setFont(boldFont);
    promptLabel.setBounds(15, settings.isDialogShowHeaders() ? 47 : 12, 535, 61);

    arrowLeft.setBounds(0, settings.isDialogShowHeaders() ? 51 : 16, 13, 11);

    // offs adds the layout offset once per row. With adj = 10: softKeySearchButton and
    // passwordLabel sit at y 131; passwordField, passwordOkButton and progressBar at y 168;
    // buttonPanel2 at y 303, or 353 when the signature policy is shown.
    int offs = 0;

    int adj = settings.getLayoutOffset();
    // The card buttons start hidden; onShow decides their visibility from the key type.
    cardSearchButton.setVisible(false);
    cardSearchButton.setCursor(handCursor);
    cardSearchButton.setLocation(15, 94);

    otherReaderButton.setVisible(false);
    otherReaderButton.setCursor(handCursor);
    otherReaderButton.setLocation(95, 94);

    offs += adj;
    // True only when software keys are allowed and no qualified certificate is required. It
    // decides whether softKeySearchButton may appear and which prompt onShow uses.
    cardSearchAllowed = settings.isAllowSoftwareKey() && !settings.isQualifiedCertRequired();
    softKeySearchButton.setLocation(15, 121 + offs);
    softKeySearchButton.setVisible(false);
    add(softKeySearchButton);

    softKeyFileLabel.setFont(normalFont);
    softKeyFileLabel.setBounds(250, 92, 300, 20);
    softKeyFileLabel.setVisible(false);
    add(softKeyFileLabel);

    passwordLabel.setFont(normalFont);
    passwordLabel.setText(getString(10020103) + ":");
    passwordLabel.setBounds(250, 121 + offs, 552, 20);
    passwordLabel.setVisible(false);
    add(passwordLabel);

    offs += adj;
    passwordField.setFont(normalFont);
    passwordField.setBounds(250, 148 + offs, 200, 20);
    passwordField.setVisible(false);
    passwordField.addKeyListener(new PinKeyListener());
    add(passwordField);

    softKeyFileButton.setLocation(15, 94);
    softKeyFileButton.setVisible(false);
    add(softKeyFileButton);

    passwordOkButton.setLocation(455, 148 + offs);
    passwordOkButton.setVisible(false);
    add(passwordOkButton);

    // The bar colour comes from the settings, and its background matches the dialog so that it
    // blends in while hidden.
    Color pbc = settings.getInitSmartcardDialogBalkColor();
    progressBar.setForeground(pbc);
    progressBar.setBackground(dialogBackgroundColor);
    progressBar.setBounds(190, 148 + offs, 300, 20);
    progressBar.setVisible(false);
    progressBar.setStringPainted(true);
    add(progressBar);

    boolean aCert = settings.isShowAttributeCertOption();
    attributeCertButton.setCursor(handCursor);
    attributeCertButton.setFont(normalFont);
    attributeCertButton.setLocation(15, 25);
    attributeCertButton.setVisible(aCert);

    titleLabel.setFont(boldFont);
    titleLabel.setBounds(15, 0, 552, 20);
    titleLabel.setVisible(aCert);

    arrowRight.setBounds(0, 2, 12, 15);
    arrowRight.setVisible(aCert);

    final boolean showSignaturePolicy = settings.isSignaturePolicyShown();
    // Hidden at first and placed below the content rows, shifted by offs; setPanelVisible, called
    // from verifyAllSignUnits, decides later whether it shows.
    buttonPanel2.setVisible(false);
    buttonPanel2.setLayout(null);
      buttonPanel2.setBounds(0, (showSignaturePolicy ? 333 : 283) + offs, 576, 49);
      buttonPanel2.add(attributeCertButton);
      buttonPanel2.add(titleLabel);
      buttonPanel2.add(arrowRight);
    add(buttonPanel2);

    add(cardSearchButton);
    add(otherReaderButton);
    add(promptLabel);
    add(arrowLeft);

    titleLabel.setText(getString(10020014));

    attributeCertButton.setToolTipText(getString(91000003));
    cardSearchButton.setToolTipText(getString(91000074));
    otherReaderButton.setToolTipText(getString(91000075));
    attributeCertButton.setMnemonic('E');
    cardSearchButton.setMnemonic('S');
    otherReaderButton.setMnemonic('K');

    buttonPanel2.setBackground(dialogBackgroundColor);
    softKeyFileLabel.setBackground(dialogBackgroundColor);
    passwordLabel.setBackground(dialogBackgroundColor);
    softKeyFileLabel.setForeground(dialogForegroundColor);
    passwordLabel.setForeground(dialogForegroundColor);
    titleLabel.setForeground(dialogForegroundColor);
    passwordLabel.setForeground(dialogForegroundColor);
    promptLabel.setForeground(dialogForegroundColor);

    // Under a SmartCardHandler the forward button gets OK images. In that context onForwardClicked
    // ends with finish() and does not go to a next page.
    final AppWindowBase ctx = getSecSignerProcessMgr();
    final IconButton okButton = getForwardButton();
    if (ctx instanceof SmartCardHandler)
    {
      theme.applyOkButtonImages(okButton);
      okButton.setToolTipText("OK");
    }
  
    arrowLeft.setIconResolver(res);
    arrowLeft.setNormalIconPath("gfx/pfeil.gif");
    arrowRight.setIconResolver(res);
    arrowRight.setNormalIconPath("gfx/pfeil.gif");

    // setLabelFor ties each caption to its button for assistive technology; updateAccessibleNames
    // adds the visible texts as names.
    promptLabel.setLabelFor(cardSearchButton);
    titleLabel.setLabelFor(attributeCertButton);

    // One listener instance serves every button and dispatches on the event source.
    final ButtonActionListener l = new ButtonActionListener();
    cardSearchButton.addActionListener(l);
    otherReaderButton.addActionListener(l);
    attributeCertButton.addActionListener(l);
    softKeySearchButton.addActionListener(l);
    softKeyFileButton.addActionListener(l);
    passwordOkButton.addActionListener(l);
  }

  /**
   * Resets the page to its start state each time it is shown. onBackClicked also calls it, after
   * clearing signUnits, to rebuild the page from scratch.
   */
  @Override
  public void onShow()
  {
    super.onShow();
    final boolean showSmartCard = settings.isSmartCardEnabled();

    promptLabel.setVisible(true);
    arrowLeft.setVisible(true);

    softKeyFileLabel.setVisible(false);
    passwordLabel.setVisible(false);
    passwordField.setVisible(false);
    softKeyFileButton.setVisible(false);
    passwordOkButton.setVisible(false);
    progressBar.setVisible(false);

    final boolean aCert = settings.isShowAttributeCertOption();
    attributeCertButton.setVisible(aCert);
    titleLabel.setVisible(aCert);
    arrowRight.setVisible(aCert);

    buttonPanel2.setVisible(false);

    softKeyFileButton.setVisible(false);
    softKeyFileLabel.setVisible(false);
    passwordLabel.setVisible(false);
    passwordField.setVisible(false);
    passwordOkButton.setVisible(false);
    // Key type 2 (SoftKey) hides the card search button and key type 1 (card) hides the SoftKey
    // search. With 0 both may show, the SoftKey button still subject to cardSearchAllowed.
    final int kbc = getSecSignerProcessMgr().getKeyType();
    cardSearchButton.setVisible(kbc != 2);
    softKeySearchButton.setVisible(cardSearchAllowed && kbc != 1);

    // Für jede SignEinheit ein Panel anlegen.
    final SignUnit[] units = signerContext.getCertificateEntries();
    // Panels for existing sign units are keyed by their array index, which doubles as the reader
    // and display number used by lookUpCardHandle().
    if (null != units)
    {
      for (int i = 0; i < units.length; i++)
      {
        final SigningCertPanel p = new SigningCertPanel(this);
        // Each entry must be a SoftSignUnit2; any other type makes this cast throw
        // ClassCastException.
        p.setSignUnit((SoftSignUnit2)units[i]);
        signUnits.put(Integer.valueOf(i), p);
      }
      // Displays the panel whose index equals the process manager's current progress value; an
      // index without a panel displays none.
      onProgress(getProcessMgr().getProgress());
    }
    
    if (showSmartCard && (null == units || units.length < 1))
    {
      // Ohne SignEinheiten wird für die Smart Card vorab ein Panel angelegt.
      final int displayIdx = 0;
      // Index 0 is the number that startCardSearch, showSoftKeyState, the search thread and
      // onForwardClicked look up. Creating the panel now lets them find it before any reader has
      // reported.
      final SigningCertPanel p = new SigningCertPanel(this);
      signUnits.put(Integer.valueOf(displayIdx), p);
      onProgress(getProcessMgr().getProgress());
    }
    
    // With an empty map this returns false, so the forward button starts disabled until a search
    // or a SoftKey succeeds.
    final boolean ok = verifyAllSignUnits();
    updateStatusText(ok);

    getForwardButton().setEnabled(ok);

    final AppWindowBase ctx = getSecSignerProcessMgr();
    if (ctx instanceof MultiSignProcess)
    {
      // The non-short-circuit & evaluates all three operands. Only when the setting, the process
      // request and signature format 3 all hold does the annotation page open.
      if (settings.isAddPdfAnnotation() & ((MultiSignProcess)ctx).isPdfAnnotationRequested() &
           ((MultiSignProcess)ctx).getSignatureFormat() == 3 )
      {
        showPage("DlgPDFAnnotation");  // Entsprechendes PDF-Signaturformat ausgewählt
      } else {  // Andere Signaturformate
        // For other formats each record of type 3 that has no annotation object yet gets a new one
        // from the process; records that already have one keep it.
        final SignatureRecord[] cfc = ((SignatureModel)ctx).getSignatureRecords();
        if (cfc != null)
          for (final SignatureRecord rec: cfc)
          {
            if (rec.getSignatureFormatType() == 3 &&
                    null == rec.getPDFAnnotation() )
            {
              // Also nur wenn noch kein PDFAnnotations-Parameter-Objekt gesetzt ist
              rec.setPDFAnnotation(((MultiSignProcess)ctx).createAnnotation());
            }
          }
      }
      
      // Ein vor der Signatur anzuzeigender Kartenauswahldialog oder Optionsdialog?
      if ( settings.isSignerSelectionEnabled() && ((MultiSignProcess)ctx).parseDocument() != null )
      {
        showPage("DlgSelectSigner");
      }
    }
    
    // cardSearchAllowed selects which of the two prompt texts is shown.
    final String message = getString(cardSearchAllowed ? 10020002 : 10020001);
    promptLabel.setText(message);
    arrowLeft.setVisible(true);

    if (!ok)
    {
      // If the process supplies SoftKey data, it is wrapped together with the desired certificate
      // as a one-element chain. That preset key takes precedence over an automatic card search,
      // which in turn takes precedence over SoftKey-only mode.
      final byte[] reqFprint = (ctx instanceof MultiSignProcess ? ((MultiSignProcess)ctx).getSoftKeyData() : null);
      final SoftKey softKeySignUnit = null != reqFprint ? new SoftKey(
        reqFprint, new byte[][] { ((MultiSignProcess)ctx).getDesiredCertificate() }) : null;

      if (null != softKeySignUnit)
      {
        // Vorgegebenen Soft Key anzeigen
        showSoftKeyState(softKeySignUnit);
      }
      else if (settings.isSmartcardAutoSearch())
      {
        // Startkarten-Suche
        startCardSearch(false, false);
      }
      else if (cardSearchAllowed && settings.isSoftKeyOnly())
      {
        // Softkey-Suche
        showSoftKeyState((SoftKey)null);
      }
    }

    // Runs last so the names reflect the visibility settled above.
    updateAccessibleNames();
  }

  /**
   * Sets the accessible name for the action buttons.
   * <p/>
   * These "read" the text above them, i.e. the caption of the
   * dialog.
   */
  private final void updateAccessibleNames()
  {
    // Joins the texts of the visible labels in the order title, file name, prompt, without
    // separators. With only the prompt visible the name equals the prompt text.
    final StringBuilder sb = new StringBuilder();
    if (titleLabel.isVisible())
    {
      sb.append(titleLabel.getText());
    }
    if (softKeyFileLabel.isVisible())
    {
      sb.append(softKeyFileLabel.getText());
    }
    if (promptLabel.isVisible())
    {
      sb.append(promptLabel.getText());
    }

    final String name = sb.toString();
    getForwardButton().getAccessibleContext().setAccessibleName(name);
    cardSearchButton.getAccessibleContext().setAccessibleName(name);
    otherReaderButton.getAccessibleContext().setAccessibleName(name);
  }

  /**
   * Shows or hides the attribute certificate button panel.
   * @param showAll  {@code true} to show the button panel even if the attribute certificate
   *                 button is disabled in the settings.
   */
  protected void setPanelVisible(boolean showAll)
  {
    // Outside a MultiSignProcess the panel is always hidden.
    boolean had = false;

    final AppWindowBase ctx = getSecSignerProcessMgr();
    if (ctx instanceof MultiSignProcess)
    {
      // Both sides are evaluated. Example: option off, showAll true, search disabled true gives
      // visible; search disabled false hides it whatever the other flags are.
      had = (settings.isShowAttributeCertOption() || showAll) & settings.isSearchDisabled();
    }
    buttonPanel2.setVisible(had);
  }

  final void setOtherReaderButtonVisible(boolean visible)
  {
    otherReaderButton.setVisible(visible);
  }

  /**
   * Checks all sign units.
   * @return  {@code true} if all sign units passed the check;
   *          {@code false} if there are no sign units or at least one sign unit failed the check.
   */
  private final boolean verifyAllSignUnits()
  {
    // sigOK starts false and is only set to true when panels exist, so an empty map fails. Each
    // panel passes only when checkSigningCert returns null.
    boolean sigOK = false;
    boolean hasNonQesCards = false;
    if (!signUnits.isEmpty())
    {
      X509Cert [] sigCerts;
      sigOK = true;
      for (final SigningCertPanel scp : signUnits.values())
      {
        sigCerts = null;
        // When old signatures are to be checked, the document is parsed again for every panel, and
        // the certificates of all existing signatures are handed to the check. A parse failure is
        // logged and forces sigOK to false, but the loop goes on.
        if (settings.isCheckOldSignatures() && getSecSignerProcessMgr() instanceof MultiSignProcess)
        {
          final SignatureContainer signedDocument =
            ((MultiSignProcess)getSecSignerProcessMgr()).parseDocument();
          try {
            if (signedDocument != null)
            {
              final int nc = signedDocument.getSignatureCount();
              if (nc > 0)
              {
                final List<X509Cert> certList = new ArrayList<X509Cert>();
                for(int i = 0; i < nc; i++)
                {
                  certList.add(signedDocument.getCertificate(i));
                }
                sigCerts = certList.toArray(new X509Cert[0]);
              }
            }
          } catch (Exception e) {
            Logger.error("Could not verify a signature: " + e.getMessage());
            Logger.error(e);
            sigOK = false;
          }
        }
        // Once false, sigOK stays false through the &=. hasNonQesCards becomes true if any single
        // panel reports a non-QES card.
        sigOK &= (null == scp.checkSigningCert(false, sigCerts));
        hasNonQesCards |= scp.hasNonQesCard();
      }
    }
    // Besides the result, the method has side effects: it sets panel visibility and moves focus to
    // the forward button on success or to the card search button on failure.
    setPanelVisible(hasNonQesCards);
    if (sigOK)
    {
      focusComponent(getForwardButton());
    }
    else
    {
      focusComponent(cardSearchButton);
    }
    return sigOK;
  }

  /**
   * Checks all signature cards whether the signature card certificate matches the desired certificate.
   * @param desiredCert  content of the DER encoded desired certificate.
   */
  private final void checkDesiredCert(byte[] desiredCert) throws SecSignerException
  {
    // Stops at the first panel whose certificate does not match; an empty map passes without a
    // check. CardSearchResultTask replaces the exception text with its own message.
    if (!signUnits.isEmpty())
    {
      for (final SigningCertPanel scp : signUnits.values())
      {
        if (!scp.matchesCertificate(desiredCert))
        {
          throw new SecSignerException("Signature certificate does not match desired certificate");
        }
        Logger.debug("Signature certificate matches desired certificate");
      }
    }
  }

  /**
   * Checks all signature cards whether their transport PIN has been replaced.
   */
  private final void checkTransportPins() throws SecSignerException
  {
    // Only cards that are LockableCardChannel instances are checked; a panel without a unit gives
    // a null card and is skipped.
    if (!signUnits.isEmpty())
    {
      for (final SigningCertPanel scp : signUnits.values())
      {
        final SignUnit u = scp.getSignUnit();
        final AbstractCard card = (null == u ? null : u.getCard());
        if (card instanceof LockableCardChannel)
        {
          boolean ta = true;
          try {
            // If the query throws, ta stays true, so the card is treated as having no locked
            // transport PIN and no message appears.
            ta = ! ((LockableCardChannel)card).isSignaturePinLocked() ;
          } catch(Exception x) {
            Logger.error("Could not check wether the signature transport PIN has been replaced with a user PIN already: " + x.getMessage());
            Logger.error(x);
          }
          // A locked PIN either aborts with an exception (fatal setting) or shows a modal notice
          // and goes on to the next card.
          if (!ta)
          {
            if (settings.isTransportPinFatal())
            {
              throw new SecSignerException(getString(12000012));
            }
            signerContext.getGuiFactory().createMessageDialog(getParentWindow(), getString(12000012)).setVisible(true);
          }
        }
      }
    }
  }

  /**
   * Starts a new card reader search.
   */
  @Override
  public void open()
  {
    // Always starts with a fresh CardSearchState, because continueSearch is false.
    startCardSearch(false, false);
  }

  /**
   * Ends the pending choices of all signature card panels.
   */
  @Override
  public void close()
  {
    // Marks the panels cancelled but leaves them in signUnits.
    closeAllSignUnits();
  }

  /**
   * Shows or hides the button that starts the smart card search.
   */
  public void setSmartcardButtonVisible(boolean visible)
  {
    cardSearchButton.setVisible(visible);
  }

  /**
   * Closes all signature cards.
   */
  private final void closeAllSignUnits()
  {
    if (!signUnits.isEmpty())
    {
      for (final SigningCertPanel scp : signUnits.values())
      {
        // Every panel is marked, including placeholders that never received a card.
        scp.markCancelled();
      }
    }
  }
  
  /**
   * Runs a full verification when no SoftKey bytes are loaded. Whatever the result, the card
   * controls are re-shown, and a failure also opens a modal message.
   */
  @Override
  public boolean canProceed()
  {
    if (encryptedSoftKey != null)
    {
      // Ein SoftKey ist geladen.
      return true;
    }

    final boolean ret = verifyAllSignUnits();

    cardSearchButton.setEnabled(true);
    cardSearchButton.setVisible(true);
    final boolean showSmartCard = settings.isSmartCardEnabled();
    otherReaderButton.setEnabled(showSmartCard);
    otherReaderButton.setVisible(showSmartCard);
    softKeySearchButton.setVisible(cardSearchAllowed);
    focusComponent(cardSearchButton);
    if (!ret)
    {
      // Unter mindestens einer der Signatureinheiten befindet sich keine passende Karte, daher ist es nicht möglich,
      // fortzufahren.
      signerContext.getGuiFactory().createMessageDialog(getParentWindow(), getString(90000023)).setVisible(true);
      return false;
    } else {
      return true;
    }
  }

  /**
   * Disables the page's controls and the sidebar, then starts the search thread.
   * CardSearchResultTask restores all of them once the search ends. continueSearch keeps the
   * existing cardReaderSearch instead of creating a new one.
   */
  private final void startCardSearch(boolean fromSlotZero, boolean continueSearch)
  {
    // Key type 1 marks a card search, 2 a SoftKey and 0 nothing selected; onShow and onBackClicked
    // decide from it which buttons appear.
    getSecSignerProcessMgr().setKeyType(1);
    getForwardButton().setEnabled(false);
    cardSearchButton.setEnabled(false);
    otherReaderButton.setEnabled(false);
    softKeySearchButton.setVisible(false);

    getProcessMgr().setSideBarEnabled(false);

    // Panel 0 is reset only if it exists; this lookup never creates one.
    final SigningCertPanel p = lookUpCardHandle(0, false);
    if (null != p)
    {
      p.resetView();
    }

    signerContext.resetStatus();

    // Beim Fortsetzen wird der bisherige Suchzustand weiterverwendet.
    if (!continueSearch)
    {
      Logger.info("Start a new card reader search.");
      cardReaderSearch = new CardSearchState(settings);
    }
    // The thread is created as a daemon in its constructor, so a search still running does not
    // keep the JVM alive.
    searchThread = new CardReaderSearchThread(cardReaderSearch, this, fromSlotZero);
    searchThread.start();
  }
  
  /**
   * Diese Methode gibt an, ob der Thread zur Suche nach Signaturkarten gerade läuft.
   * @return  <code>true</code>, wenn die Suche läuft.
   */
  final boolean isSearchRunning()
  {
    // searchThread is cleared by the thread itself at the end of its run, just before the result
    // task is posted.
    return null != searchThread;
  }

  /**
   * Sets/Updates the session listener.
   * @param listener  the listener the call-back methods should be called.
   */
  public void setSearchListener(Session listener)
  {
    searchListener = listener;
  }

  /**
   * Forwards the notification to the session listener.
   */
  @Override
  public void readerSearchChanged()
  {
    if (null != searchListener) searchListener.readerSearchChanged();
  }
  
  /**
   * This method is called when the user presses the "try other reader" button.
   * It starts a new search thread or forwards the request to the session listener.
   */
  @Override
  public void tryOtherReader()
  {
    // When no search is running, a new thread resumes the previous search state. While one runs,
    // the request goes to the search listener, and nothing happens if none is set.
    if (null == searchThread)
    {
      Logger.info("Try-other-reader button pressed after the card reader search was finished -> start a new search thread with the previous search state.");
      startCardSearch(false, true);
    }
    else
    {
      Logger.info("Try-other-reader button pressed.");
      if (null != searchListener) searchListener.tryOtherReader();
    }
  }

  /**
   * A SoftKey passed in takes precedence, using the first element of its DER chain as the
   * certificate. Only if that leaves no key bytes are the configured files read.
   */
  private final void loadSoftKey(SoftKey softKeySignUnit)
  {
    encryptedSoftKey = (null == softKeySignUnit ? null : softKeySignUnit.getEncryptedKey());
    final byte[][] certs = (null == softKeySignUnit ? null : softKeySignUnit.getCertificateChainDER());
    softKeyCertDer = (certs == null ? null : certs[0]);

    // This data path is set on every call, even when the key comes from the argument;
    // unlockSoftKey later writes the key data there.
    softKeyDataPath = signerContext.getConfigDir() + File.separator + "softwareKeyData.base64";
    if (null == encryptedSoftKey)
    {
      final String softKeyBasePath   = settings.getSoftwareKey();
      final String subconfigKeyPath  = settings.getSoftwareCert();
      signerName = settings.getSoftwareCertHolder();
      final boolean isTaxPayer = settings.isSoftKeyFileMustExist();

      // Wir laden den SoftKey.
      final LinkedList<String> softKeyPaths = new LinkedList<String>();
      // readSoftKey fills softKeyPaths. The first entry is kept as softKeyPath, and
      // writeSoftKeyFile needs it later. The name from the settings is replaced by the one from
      // the result, or by null when nothing was found.
      final SoftKeyInfo ski =
        SoftKeyFiles.readSoftKey(softKeyBasePath, subconfigKeyPath, signerName,
          softKeyDataPath, isTaxPayer, softKeyPaths);
      signerName = (null == ski ? null : ski.getSignerName());
      if (null != signerName && null != ski)
      {
        softKeyFileLabel.setText(signerName);
        softKeyFileLabel.setVisible(true);
        encryptedSoftKey = ski.getEncryptedKey();
        softKeyCertDer = ski.getCertificate();
        if (!softKeyPaths.isEmpty()) softKeyPath = softKeyPaths.getFirst();
      }
    }
  }

  /**
   * Switches to key type 2 and hides any card panel through onProgress(-1).
   */
  private final void showSoftKeyState(SoftKey softKeySignUnit)
  {
    getSecSignerProcessMgr().setKeyType(2);
    onProgress(-1);

    loadSoftKey(softKeySignUnit);

    // The extra text is filled in only when key bytes are loaded; otherwise an empty string is
    // passed.
    promptLabel.setText(getFormattedString(10020004, null==encryptedSoftKey ? "" : getString(10020005)));

    arrowLeft.setVisible(true);
    getBackButton().setVisible(true);
    getBackButton().setEnabled(true);
    cardSearchButton.setVisible(false);
    otherReaderButton.setVisible(false);
    getForwardButton().setEnabled(false);
    softKeySearchButton.setVisible(false);
    // The file button is always offered. The password controls appear only with loaded key bytes;
    // otherwise the user must first choose a file.
    softKeyFileButton.setVisible(true);
    if (encryptedSoftKey != null)
    {
      softKeyFileLabel.setVisible(true);
      passwordLabel.setVisible(true);
      passwordField.setVisible(true);
      passwordOkButton.setVisible(true);
      focusComponent(passwordField);
    }
      
    // Das Softwarekarten-Panel zurücksetzen
    final SigningCertPanel p = lookUpCardHandle(0, false);
    if (null != p)
    {
      p.resetView();
    }
  }
  
  /**
   * Clears every piece of SoftKey state first, so a cancelled file dialog leaves no key loaded and
   * the password controls hidden.
   */
  private final void selectSoftKeyFile()
  {
    softKeySearchButton.setVisible(false);
    softKeyFileLabel.setVisible(false);
    passwordLabel.setVisible(false);
    passwordField.setVisible(false);
    passwordOkButton.setVisible(false);
    encryptedSoftKey = null;
    softKeyCertDer = null;
    signerName = null;
    softKeyPassword = null;
    passwordField.setText("");

    // The first argument lists the accepted file extensions.
    final FileSelection fs = signerContext.requestResult("pkcs8; p8; pkcs12; p12; pfx", null, getString(91000058));
    if (null != fs)
    {
      final String path = fs.getDirectory();
      final String file = fs.getFileName();
      if (null != path && null != file)
      {
        // The path is a plain concatenation of the directory and the file name as the dialog
        // returned them.
        softKeyPath = path + file;

        try {
          encryptedSoftKey = FileUtil.readFileBytes(softKeyPath);
          softKeyFileLabel.setText(file);
          softKeyFileLabel.setVisible(true);
        } catch (IOException x) {
          Logger.error("Can not read soft key file " + softKeyPath + " : " + x);
          signerContext.getGuiFactory().createMessageDialog(getParentWindow(), getString(93070044)).setVisible(true);
        }          
      }
    }
      
    // After a read failure encryptedSoftKey is still null, so the password controls stay hidden.
    if (encryptedSoftKey != null)
    {
      softKeyFileLabel.setVisible(true);
      passwordLabel.setVisible(true);
      passwordField.setVisible(true);
      passwordOkButton.setVisible(true);
      focusComponent(passwordField);
    }
  }
  
  /**
   * Does nothing when the password is empty, so the field stays open for input.
   */
  private final void submitSoftKeyPassword()
  {
    softKeyPassword = passwordField.getPassword();
    final int l = null == softKeyPassword ? 0 : softKeyPassword.length;
    if (l <= 0)
    {
      return;
    }

    passwordField.setVisible(false);
    passwordLabel.setVisible(false);
    softKeyFileLabel.setVisible(false);
    softKeyFileButton.setVisible(false);
    passwordOkButton.setVisible(false);

    final AppWindowBase ctx = getSecSignerProcessMgr();
    final byte[] desiredCert = (ctx instanceof MultiSignProcess ? ((MultiSignProcess)ctx).getDesiredCertificate() : null);

    // Soft Key öffnen und nutzen
    final String errMsg = unlockSoftKey(true, desiredCert);
    if (null != errMsg)
    {
      signerContext.getGuiFactory().createMessageDialog(getParentWindow(), errMsg).setVisible(true);
      softKeyPassword = null;
      passwordField.setText("");
    }
    else
    {
      verifyAllSignUnits();
      onProgress(getProcessMgr().getProgress());
    }

    // Outside SoftKey-only mode the card controls come back whatever the outcome, so the user can
    // switch to a card.
    final boolean softKeysOnly = settings.isSoftKeyOnly();
    if (! softKeysOnly)
    {
      cardSearchButton.setVisible(true);
      cardSearchButton.setEnabled(true);
      final boolean showSmartCard = settings.isSmartCardEnabled();
      otherReaderButton.setEnabled(showSmartCard);
      otherReaderButton.setVisible(showSmartCard);
      softKeySearchButton.setVisible(true);
      getProcessMgr().setSideBarEnabled(true);
    }
    getForwardButton().setEnabled(null == errMsg);

    // The forward step runs automatically only after a successful unlock, and only when the
    // setting asks for it.
    final boolean autoNext = settings.isContinueAtSoftKeyPinEntry();
    if (null == errMsg && autoNext)
    {
      onForwardClicked();
    }

    // In SoftKey-only mode a failed unlock re-runs showSoftKeyState, which reloads the key from
    // the configured files.
    if (null != errMsg && softKeysOnly)
    {
      // Wir zeigen den Softkey-Auswahldialog und Unterdialoge erneut an.
      showSoftKeyState((SoftKey)null);
    }
  }

  /**
   * Schaltet den gerade ausgewählten SoftKey mit dem eingegebenen Passwort frei.
   * @param allowLoading  wenn <code>true</code>, werden die SoftKey-Daten gespeichert.
   * @param requestedCert  DER-kodiertes Zertifikat, mit dem signiert werden soll, oder <code>null</code>.
   * @return Fehlernachricht oder <code>null</code>, wenn die SoftKey freigeschaltet werden konnte.
   */
  private final String unlockSoftKey(boolean allowLoading, byte[] requestedCert)
  {
    // nextSigCert collects the certificate that is compared with requestedCert at the end.
    byte[] nextSigCert = null;

    boolean decryptOK = false;
    try
    {
      // First attempt: the bytes as an encrypted private key info. If it throws for any reason,
      // the same bytes are tried as a PKCS#12 store.
      PrivateKeyInfoCrypto.parseEncryptedKeyInfo(new ByteArrayInputStream(encryptedSoftKey), String.valueOf(softKeyPassword));
      decryptOK = true;
    }
    catch (Exception e)
    {
      final ByteArrayInputStream p12Stream = new ByteArrayInputStream(encryptedSoftKey);
      try
      {
        // For PKCS#12 the certificate is taken from the first signature chain, and softKeyCertDer
        // is cleared. signWithKey and writeSoftKeyFile therefore get no separate certificate. If
        // both parsers fail, both exceptions are logged and a fixed message is returned.
        final Pkcs12Keystore pkcs12Keystore = new Pkcs12Keystore(p12Stream, String.valueOf(softKeyPassword));
        softKeyCertDer = null;

        final X509Cert[] certs = pkcs12Keystore.getSignatureChains();
        if (null != certs && certs.length > 0)
        {
          signerName = certs[0].getSubject().getCommonName();
          nextSigCert = certs[0].getEncoded();
        }
      }
      catch (Exception ex)
      {
        Logger.error("Private key cannot be parsed: " + ex.getMessage());
        Logger.error(e);
        Logger.error(ex);
        return getString(10020105);
      }
    }

    if (decryptOK)
    {
      // The encrypted key info carries no certificate, so without one from loadSoftKey the user is
      // asked for a DER file. A cancelled dialog leaves it null.
      if (null == softKeyCertDer)
      {
        final FileSelection fs = signerContext.requestResult("der; cer", null, getString(91000059));
        if (null != fs)
        {
          final String path = fs.getDirectory();
          final String file = fs.getFileName();
          if (null != path && null != file)
          {
            final String p = path + file;
            try
            {
              softKeyCertDer = FileUtil.readFileBytes(p);
              nextSigCert = softKeyCertDer;
            }
            catch (IOException x)
            {
              return "Cannot read soft cert file " + p + " : " + x;
            }
          }
        }
      }
      // For the private key info branch the comparison certificate is whatever softKeyCertDer now
      // holds.
      nextSigCert = softKeyCertDer;
      try
      {
        // Parsing the certificate only refreshes the display name; a failure is ignored.
        final X509Cert softKeyCert = new X509Cert(softKeyCertDer);
        signerName = softKeyCert.getSubject().toDisplayString();
      } catch (Exception x) {
        // Signername bleibt unverändert.
      }
    }

    try
    {
      // Any exception from signing or from writing the key files becomes the returned error text.
      // The key files are written only after signWithKey has returned.
      signerContext.signWithKey(
              new SoftKey(encryptedSoftKey, null == softKeyCertDer ? null : new byte[][] { softKeyCertDer }),
              String.valueOf(softKeyPassword), this);
      if (allowLoading)
      {
        SoftKeyFiles.writeSoftKeyFile(encryptedSoftKey, softKeyCertDer, signerName, softKeyPath, softKeyDataPath);
      }
    }
    catch (Exception e)
    {
      Logger.error(e);
      return e.getMessage();
    }

    // The desired-certificate comparison is byte-exact on DER; it runs after signWithKey, and
    // nextSigCert stays null when no signing certificate is known, which then
    // always reports a mismatch.
    if (null != requestedCert)
    {
      if (null == nextSigCert || !Arrays.equals(nextSigCert, requestedCert))
      {
        return CertificateMessages.getMessage(10020108);
      }
      Logger.debug("Signature certificate matches desired certificate");
    }
    return null;
  }

  /**
   * Both callbacks return the same panel and create it when it is missing, so any reader number
   * the search reports gets a panel.
   */
  @Override
  public SignerStatusCallback getCardHandle(int readerNumber)
  {
    return lookUpCardHandle(readerNumber, true);
  }

  @Override
  public SignUnitChangeListener getCardListener(int readerNumber)
  {
    return lookUpCardHandle(readerNumber, true);
  }

  /**
   * Looks up an existing card handle or creates a new one.
   * @param readerNumber  the 0-based No. of the card reader used.
   * @param create  {@code true} to create a new card panel object if no panel exist for the requested reader;
   *                {@code false} to return {@code null} if no panel exist for the requested reader.
   * @return  a handle for the requested reader or null.
   */
  private final SigningCertPanel lookUpCardHandle(int readerNumber, boolean create)
  {
    // The map's get and put are each synchronized, because the search thread and the event thread
    // both call this method.
    SigningCertPanel ret = signUnits.get(Integer.valueOf(readerNumber));
    if (create && null == ret)
    {
      // Neues Panel für die angefragte Nummer anlegen.
      ret = new SigningCertPanel(this);
      signUnits.put(Integer.valueOf(readerNumber), ret);
      // A newly created panel also enables the process sidebar.
      getProcessMgr().enableSideBar();
    }
    return ret;
  }

  /**
   * Swaps the displayed panel. The current one is always removed. A negative number, or one with
   * no panel, leaves nothing shown; for example onProgress(-1) from showSoftKeyState clears the
   * card view.
   */
  @Override
  public void onProgress(int displayNumber)
  {
    if (displayNumber >= 0)
    {
      Logger.info("SignUnit " + displayNumber + " will be displayed.");
    }
    if (null != activeSignUnit)
    {
      activeSignUnit.setVisible(false);
      remove(activeSignUnit);
    }
    // create is false, so this method never adds entries to signUnits.
    activeSignUnit = (displayNumber < 0 ? null : lookUpCardHandle(displayNumber, false));
    if (null != activeSignUnit)
    {
      add(activeSignUnit);
      activeSignUnit.setVisible(true);
    }
  }

  @Override
  public void setCardPin(final int slotNo, final String pin)
  {
  }

  /**
   * The text shows the value times ten. For example progress10 = 4 writes "…: 40 %" and sets the
   * bar to 4 on a maximum of 9.
   */
  @Override
  public void onCardInserted(final int progress10)
  {
    // Fortschrittsbalken anzeigen.
    progressBar.setMaximum(9);
    progressBar.setVisible(true);
    progressBar.setString(getString(10280100) + ": " + (progress10 * 10) + " %");
    progressBar.setValue(progress10);
  }

  /**
   * The bar is updated first and then hidden once percent reaches 100 or more.
   */
  @Override
  public void onCardRemoved(final int percent)
  {
    // Fortschrittsbalken anzeigen.
    progressBar.setMaximum(100);
    progressBar.setVisible(true);
    progressBar.setString(getString(10280106) + ": " + percent + " %");
    progressBar.setValue(percent);
    if (percent >= 100)
    {
      progressBar.setVisible(false);
    }
  }

  protected void hideProgressBar()
  {
    progressBar.setVisible(false);
  }

  /**
   * Adds all valid Attribute Certificates in {@link #attributeCertDir}.
   */
  private final void addAttributeCerts()
  {
    // Nothing is imported when the option is off or the path is not an existing directory.
    if (!attributeCertsEnabled || null == attributeCertDir) return;
    final File d = new File(attributeCertDir);
    if (!d.exists() || !d.isDirectory()) return;

    // listFiles returns null on an I/O error, and the loop is skipped. Only regular files directly
    // in the directory are tried; subdirectories are not searched.
    final File [] files = d.listFiles();
    if (files != null)
      for (final File f : files)
      {
        if (f.isFile())
        {
          byte[] certBytes = null;
          try {
            certBytes = FileUtil.readFileBytes(f);
          } catch(Exception x) {
            Logger.error("Could not read supposed attribute cert '" + f.getAbsolutePath() + "': " + x);
          }
          if (null != certBytes)
          {
            try {
              // Import failures are dropped without logging, so any file that is not a valid
              // certificate is passed over quietly.
              signerContext.importLicence(certBytes);
              Logger.info("Added attribute certificate " + f.getAbsolutePath() + ".");
            } catch(Exception x) {
              // Ungültige Dateien werden ignoriert.
            }
          }
        }
      }
  }

  /**
   * Zeigt den Dialog für ein Attributszertifikat an.
   */
  private final void showAttributeCertDialog()
  {
    ((MultiSignProcess)getSecSignerProcessMgr()).setAttributeCertRequested(true);
    showPage("DlgAttributeCert");
  }
  
  /**
   * With ok false the current prompt stays. With ok true and no SoftKey the default prompt and
   * left arrow show; with a SoftKey the prompt is cleared and the arrow hidden.
   */
  private final void updateStatusText(boolean ok)
  {
    // Hinweistext nur nach erfolgreicher Prüfung aktualisieren.
    if (ok)
    {
      promptLabel.setText((null == encryptedSoftKey ? getString(10020000) : ""));
      arrowLeft.setVisible(null == encryptedSoftKey);
    }
  }

  /**
   * Only the unit of panel 0 is consulted. In a MultiSignProcess the wizard advances. Otherwise
   * the certificates go back to the SmartCardHandler, and any other context type makes that cast
   * fail.
   */
  @Override
  protected void onForwardClicked()
  {
    SignUnit signUnit = null;
    final SigningCertPanel scp = signUnits.get(Integer.valueOf(0));
    if (null == scp)
    {
      Logger.info("panel for SignUnit 0 not found.");
    }
    else
    {
      signUnit = scp.getSignUnit();
    }

    final AppWindowBase taskContext = getSecSignerProcessMgr();
    if (taskContext instanceof MultiSignProcess)
    {
      // With a connector card the target page is set to DlgSignDoc before the normal forward step,
      // so the annotation page is not reached.
      if ((signUnit == null ? null : signUnit.getCard()) instanceof ConnectorCard)
      {
        Logger.warn("The PDF annotations dialog will be skipped since a gematik connector is used and it cannot handle PDF annotation parameters.");
        showPage("DlgSignDoc");
      }
      // The forward step runs in a MultiSignProcess even when panel 0 has no unit.
      super.onForwardClicked();
    }
    else if (canProceed() && null != signUnit)
    {
      // Each certificate is DER-encoded or null when the unit lacks it. An exception leaves the
      // remaining ones null, and finish is still called. canProceed shows its own message when it
      // fails, and a missing unit skips finish entirely.
      byte[] signCert = null;
      byte[] encCert = null;
      byte[] authCert = null;
      try
      {
        final X509Cert signAgg = signUnit.getSigningCert();
        signCert = (signAgg == null ? null : signAgg.getEncoded());
        final X509Cert encAgg = signUnit.getDecryptCert();
        encCert = (encAgg == null ? null : encAgg.getEncoded());
        final X509Cert authAgg = signUnit.getAuthCert();
        authCert = (authAgg == null ? null : authAgg.getEncoded());
      }
      catch (Exception exc)
      {
        Logger.error(exc);
        Logger.error("Could not return the certificates of the first signature unit: " + exc.getMessage());
      }
      ((SmartCardHandler)taskContext).finish(signCert, encCert, authCert);
    }
  }

  /**
   * The refresh runs on a separate thread so that it does not block the event thread; that thread
   * also performs the superclass cancel.
   */
  @Override
  protected void onCancel()
  {
    new Thread(new PanelRefreshTask()).start();
  }

  /**
   * When a key type is set, going back resets everything: the search is interrupted, the panel
   * hidden, the units cleared, the sidebar disabled, and onShow rebuilds the page.
   */
  @Override
  protected void onBackClicked()
  {
    final AppWindowBase ctx = getSecSignerProcessMgr();
    if (ctx != null && ctx.getKeyType() != 0)
    {
      ctx.setKeyType(0);
      if (null != searchThread) searchThread.interrupt();
      onProgress(-1);
      
      signerContext.resetStatus();
      signUnits.clear();
      getProcessMgr().disableSideBar();
      // Alte Suche abbrechen und neu beginnen.
      onShow();
    }
    // backTarget is read after the superclass step; when it is null, going back means cancelling.
    super.onBackClicked();
    if (null == backTarget)
    {
      onCancel();
    }
  }

  /**
   * Listener that handles the ENTER key on the SoftKey password dialog.
   */
  class PinKeyListener extends KeyAdapter
  {
    /**
     * Compares the released key's character with '\n'; other keys go to the default handling.
     */
    @Override
    public void keyReleased(KeyEvent e)
    {
      if (e.getKeyChar() == '\n')
      {
        submitSoftKeyPassword();
      }
      else super.keyReleased(e);
    }
  }
  
  /**
   * Thread-Target-Task that refreshes all sign units and then cancels the panel.
   */
  class PanelRefreshTask implements Runnable
  {
    /**
     * Runs on the thread that onCancel starts.
     */
    @Override
    public void run()
    {
      if (signUnits != null)
        for (final Iterator iter = signUnits.values().iterator(); iter.hasNext();)
        {
          final SigningCertPanel scp = (SigningCertPanel)iter.next();
          scp.refresh();
        }
      signerContext.resetStatus();
      // Calls the superclass method directly, because this class's onCancel would only start
      // another PanelRefreshTask.
      SignaturePanel.super.onCancel();
    }
  }
  
  /**
   * Callback-Target-Task, nachdem die Kartensuche fertig ist.
   */
  class CardSearchResultTask implements Runnable
  {
    /**
     * The search thread sets both fields, and run may replace errorMessage.
     */
    private String errorMessage;
    private boolean cancelRequested;

    public CardSearchResultTask(String errorMessage, boolean cancelRequested)
    {
      this.errorMessage = errorMessage;
      this.cancelRequested = cancelRequested;
    }
    
    /**
     * Runs on the event thread through invokeLater. The checks run in order, and a later one
     * overwrites the message of an earlier one. For example, a card lacking the desired
     * certificate that also has a locked PIN under the fatal setting ends with the PIN message.
     */
    @Override
    public void run()
    {
      final AppWindowBase ctx = getSecSignerProcessMgr();
      final byte[] reqCert = (ctx instanceof MultiSignProcess ? ((MultiSignProcess)ctx).getDesiredCertificate() : null);
      // The desired certificate check runs only in a MultiSignProcess that asks for one.
      if (null != reqCert)
      {
        // Prüfen, ob die Karte das gewünschte Zertifikat enthält.
        try {
          checkDesiredCert(reqCert);
        } catch(SecSignerException x) {
          errorMessage = CertificateMessages.getMessage(10020108);
        }
      }
      try {
        // The transport PIN check runs even when the search already failed.
        checkTransportPins();
      } catch(SecSignerException x) {
        errorMessage = x.getMessage();
      }
      
      if (null == errorMessage)
      {
        addAttributeCerts();
        final boolean ok = verifyAllSignUnits();
        updateStatusText(ok);
        getForwardButton().setEnabled(ok);
        // autoSignDone allows one automatic forward step per panel instance, however many searches
        // finish afterwards.
        if (settings.isAutoSign() && ok && !autoSignDone)
        {
          autoSignDone = true;
          onForwardClicked();
        }
      }
      else
      {
        // Ausnahme beim Suchen der SignUnit oder partieller Fehler beim Lesen einer SignUnit 
        getSecSignerProcessMgr().setKeyType(0);
        // On failure the key type goes back to 0, so the SoftKey search is offered again. The
        // dialog and the closing of units happen only while the parent window is displayable.
        softKeySearchButton.setVisible(cardSearchAllowed);
        final Window parent = getParentWindow();
        if (parent.isDisplayable())
        {
          signerContext.getGuiFactory().createMessageDialog(parent, errorMessage).setVisible(true);
          focusComponent(cardSearchButton);
          closeAllSignUnits();
        }
        signerContext.resetStatus();
      }
      getBackButton().setVisible(true);
      getBackButton().setEnabled(true);
      getForwardButton().setEnabled(null == errorMessage);
      cardSearchButton.setEnabled(true);
      cardSearchButton.setVisible(true);
      final boolean showSmartCard = settings.isSmartCardEnabled();
      otherReaderButton.setEnabled(showSmartCard);
      otherReaderButton.setVisible(showSmartCard);
      getProcessMgr().setSideBarEnabled(true);
      
      // Status 615 from the search sets this flag. The controls above are restored first, and then
      // the superclass cancel ends the session.
      if (cancelRequested)
      {
        Logger.warn("Canceling SecSigner because the inserted certificate has been rejected by a listener.");
        SignaturePanel.super.onCancel();
      }
    }
  }
  
  /**
   * Thread, der von SignaturePanel gestartet wird, um die Signatureinheiten/Karten zu suchen.
   */
  class CardReaderSearchThread extends Thread
  {
    /**
     * The callback is the panel itself. The third argument comes from startCardSearch's
     * fromSlotZero.
     */
    private CardReaderCallbacks callback;
    private CardSearchState cardReaderSearch;
    boolean useSoftKey;
    
    public CardReaderSearchThread(CardSearchState cardReaderSearch,
      CardReaderCallbacks callback, boolean useSoftKey)
    {
      setDaemon(true);
      this.callback = callback;
      this.cardReaderSearch = cardReaderSearch;
      this.useSoftKey = useSoftKey;
    }
    
    @Override
    public void run()
    {
      // When the settings disable the search, sign is not called. The result task is still posted,
      // with no error.
      String errorMessage = null;
      boolean cancelRequested = false;
      try {
        // The reader name that panel 0 already selected, if any, is passed to sign together with
        // the search state.
        boolean sws = settings.isSearchDisabled();
        if (!sws)
        {
          final SigningCertPanel p = lookUpCardHandle(0, false);
          final ConnectorSession usedSession = (p != null ? p.getSelectedReader() : null);
          final String usedReader = (usedSession != null ? usedSession.getReaderName() : null);
          signerContext.sign(cardReaderSearch, useSoftKey, usedReader, callback);
        }
      } catch (IOException x) {
        Logger.error(x);
        errorMessage = SecSignerPanel.getString(90000024) ;
        Logger.error(errorMessage);
      } catch (SecSignerException x) {
        Logger.error(x);
        // Statuses 606 and 605 get their own texts; any other status shows a generic text followed
        // by the exception message.
        if (x.getStatus() == 606)
        {
          errorMessage = SecSignerPanel.getString(12000009);
        } else
          if (x.getStatus() == 605)
          {
            errorMessage = SecSignerPanel.getString(92000026);
          }
          else
          {
            final String ms = x.getMessage();
            errorMessage = SecSignerPanel.getString(92000023) + ": " + ms;
          }

        Logger.error(errorMessage);
        // Only status 615 requests cancellation; CardSearchResultTask acts on it after restoring
        // the controls.
        cancelRequested = (x.getStatus() == 615);
      }
      // Cleared before posting, so a try-other-reader press after this point starts a new thread
      // with the kept search state.
      searchThread = null;
      SwingUtilities.invokeLater(new CardSearchResultTask(errorMessage, cancelRequested));
    }
  }
  
  /**
   * ActionListener for all buttons of this panel.
   */
  class ButtonActionListener implements ActionListener
  {
    /**
     * Exactly one branch runs per event; sources that are not one of these buttons are ignored.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
      final Object src = e.getSource();
      if (src == cardSearchButton)
      {
        startCardSearch(false, false);
      }
      else if (src == otherReaderButton)
      {
        // Unlike cardSearchButton, this passes true as the first argument, but it also starts from
        // a fresh search state.
        startCardSearch(true, false);
      }
      else if (src == attributeCertButton)
      {
        showAttributeCertDialog();
      }
      else if (src == softKeySearchButton)
      {
        showSoftKeyState((SoftKey)null);
      }
      else if (src == softKeyFileButton)
      {
        selectSoftKeyFile();
      }
      else if (src == passwordOkButton)
      {
        submitSoftKeyPassword();
      }
    }
  }

}
