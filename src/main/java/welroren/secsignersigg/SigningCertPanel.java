/*
 * Displays the certificate held by the current sign unit in an absolutely positioned Swing panel,
 * and shows the card, reader and status messages that arrive through the status callback methods.
 * When the sign unit changes, onSignUnitChanged runs checkSigningCert on the event thread and
 * turns any error text into a PropertyVetoException, so the caller can reject the unit.
 * checkSigningCert fills the subject, signature type, pseudonym, liability-limit and extra-info
 * widgets, and clearLabels hides them again when a check fails or the reader changes. If a
 * connector is present, a background CardListUpdater polls the tokens about once a second and
 * pushes each list into the reader combo box on the event thread. isCancelled blocks a worker
 * thread until a choice box sets userChoice or markCancelled sets cancelled.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class SigningCertPanel extends JPanel implements SignerStatusCallback, SignUnitChangeListener {
  private static final long serialVersionUID = 817763393400911938L;
  private SignerApplication secSigner;
  private ConfigOptions settings;
  /**
   * True only when signing is enabled in the settings and the extra-info display is off. It
   * decides whether checkSigningCert shows the save button panel after a certificate passes.
   */
  private boolean canSign;
  private boolean qualifiedCertRequired;
  /**
   * Controls whether the confirm button may be shown. The constructor sets it to false when the
   * setting disallows an alternate reader, and setReaderSelectionVisible recomputes it.
   */
  private boolean allowAlternateReader = true;

  /**
   * Set by showError and appended to the text of the next showWarning; nothing else clears it.
   */
  private String detail;
  private SoftSignUnit2 signUnit;
  /**
   * Three-valued result for isCancelled: null means no box has been clicked yet, false means the
   * first box and true means the second. ActionHandler writes it on the event thread, and the
   * polling loop reads it on the waiting thread.
   */
  private Boolean userChoice;
  private boolean cancelled;
  private SignaturePanel dialog;

  private boolean showExtraInfo;
  private CardListUpdater cardListUpdater;

  private WrappedLabel subjectLabel = new WrappedLabel();
  private WrappedLabel signatureTypeLabel = new WrappedLabel();
  private WrappedLabel qualifiedLabel = new WrappedLabel();
  private WrappedLabel hintLabel = new WrappedLabel();
  private WrappedLabel signatureLabel = new WrappedLabel();
  private WrappedLabel liabilityLabel = new WrappedLabel();
  private WrappedLabel statusLabel = new WrappedLabel();
  private WrappedLabel messageLabel = new WrappedLabel();
  private WrappedLabel extraInfoLabel = new WrappedLabel();
  private WrappedLabel extraLabel = new WrappedLabel();
  private WrappedLabel headingLabel = new WrappedLabel();
  private WrappedLabel limitsLabel = new WrappedLabel();

  private IconButton confirmButton;
  private JScrollPane limitsScrollPane = new JScrollPane();
  private JList<String> limitsList = new JList<>();
  private IconButton saveButton;
  private JPanel saveButtonPanel = new JPanel();
  private IconButton detailsButton;
  private ImageLabel arrowLeft = new ImageLabel();
  private ImageLabel arrowRight = new ImageLabel();
  private JPanel cardChoicePanel = new JPanel();
  private JCheckBox firstChoiceBox = new JCheckBox();
  private JCheckBox secondChoiceBox = new JCheckBox();
  private JComboBox<ConnectorSession> readerComboBox = new JComboBox<>();

  /**
   * Builds the whole widget tree with null layouts and fixed pixel positions, so every setBounds
   * value is absolute within the dialog's area. The ordering matters at the end: the listeners are
   * attached before the updater thread starts, and clearLabels runs last so that all result
   * widgets start hidden.
   */
  public SigningCertPanel(SignaturePanel dialog) {
    this.dialog = dialog;
    secSigner = dialog.getSecSignerProcessMgr().getOwner();
    settings = secSigner.getSettings();
    boolean connectorAvailable = secSigner.isTokenPresent();
    setLayout(null);
    setOpaque(false);
    setSize(dialog.getWidth(), dialog.getHeight());
    setLocation(0, 0);

    Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    ComponentFactory theme = dialog.getTheme();
    ResourceJar resources = theme.getResources();
    Font boldFont = dialog.getBoldFont();
    Font regularFont = dialog.getNormalFont();
    Color dialogBG = dialog.getDialogBackgroundColor();
    Color highlight = dialog.getHighlightColor();
    Color regularFG = dialog.getForeground();
    Color linkColor = dialog.getTertiaryColor();

    setBackground(dialogBG);

    saveButton = theme.createButtonWithFallback("gfx/b_save_encrypt_cert_off.gif",
            "gfx/b_save_encrypt_cert_on.gif", SecSignerPanel.getString(91000018),
            212);

    detailsButton = theme.createButtonWithFallback("gfx/b_signaturzertifikatdetails_off.gif", "gfx/b_signaturzertifikatdetails_on.gif",
            SecSignerPanel.getString(91000027), 156);
    confirmButton = theme.createOkButton(20);
    int rowSpacing = settings.getRowSpacing();
    // bottomY grows by rowSpacing after the message row and again after the subject row, which
    // shifts every later row down. For example, with a rowSpacing of 10 the subject row sits at
    // y=158 and the signature type row at y=190.
    int bottomY = 0;
    statusLabel.setBounds(190, bottomY + 92, 350, 20);
    statusLabel.setFont(boldFont);
    this.add(statusLabel);
    // The combo box shares the status label's row; setReaderSelectionVisible shows exactly one of
    // the two.
    readerComboBox.setBounds(173, bottomY + 92, 367, 20);
    this.add(readerComboBox);

    messageLabel.setBounds(190, bottomY + 118, 350, 20);
    messageLabel.setFont(boldFont);
    this.add(messageLabel);
    bottomY += rowSpacing;

    subjectLabel.setBounds(190, bottomY + 148, 390, 20);
    subjectLabel.setFont(boldFont);
    this.add(subjectLabel);
    qualifiedLabel.setFont(boldFont);
    // Same row as the subject. It is shown only for certificates with a pseudonym, in which case
    // checkSigningCert moves the subject label to the right of it.
    qualifiedLabel.setBounds(190, bottomY + 148, 310, 20);
    qualifiedLabel.setVisible(false);
    this.add(qualifiedLabel);

    detailsButton.setCursor(handCursor);
    detailsButton.setLocation(15, bottomY + 148);
    detailsButton.setVisible(false);

    confirmButton.setLocation(545, bottomY + 94);
    confirmButton.setVisible(false);
    this.add(confirmButton);
    bottomY += rowSpacing;

    signatureTypeLabel.setBounds(190, bottomY + 170, 355, 20);
    signatureTypeLabel.setFont(boldFont);
    this.add(signatureTypeLabel);

    signatureLabel.setFont(regularFont);
    signatureLabel.setBounds(15, bottomY + 170, 175, 20);
    hintLabel.setFont(regularFont);
    hintLabel.setBounds(15, bottomY + 198, 175, 20);
    liabilityLabel.setFont(regularFont);
    liabilityLabel.setBounds(190, bottomY + 198, 96, 20);

    this.firstChoiceBox.setText(CertificateMessages.getMessage(10110100));
    this.firstChoiceBox.setBounds(0, 0, 300, 20);
    this.firstChoiceBox.setForeground(regularFG);
    this.firstChoiceBox.setBackground(dialogBG);
    this.firstChoiceBox.setFont(regularFont);
    this.secondChoiceBox.setText(CertificateMessages.getMessage(10110101));
    this.secondChoiceBox.setBounds(0, 30, 300, 20);
    this.secondChoiceBox.setForeground(regularFG);
    this.secondChoiceBox.setBackground(dialogBG);
    this.secondChoiceBox.setFont(regularFont);
    this.cardChoicePanel.setLayout(null);
    this.cardChoicePanel.setBackground(dialogBG);
    this.cardChoicePanel.add(firstChoiceBox);
    this.cardChoicePanel.add(secondChoiceBox);
    // Covers the message and subject rows. For that reason isCancelled hides those two labels
    // while this panel is shown, and restores them afterwards.
    this.cardChoicePanel.setBounds(190, 118 + bottomY, 350, 50);
    this.cardChoicePanel.setVisible(false);
    this.add(cardChoicePanel);
    confirmButton.setMnemonic('W');
    if (!settings.isInitSmartcardDialogAllowAlternateReader()) {
      allowAlternateReader = false;
    }

    arrowLeft.setBounds(0, bottomY + 203, 13, 11);
    limitsLabel.setFont(regularFont);
    limitsLabel.setBounds(15, bottomY + 228, 130, 48);

    showExtraInfo = settings.isDisplayProfession();
    Color extraInfoColor = settings.getDisplayProfessionColor();
    extraLabel.setFont(regularFont);
    extraLabel.setBounds(15, bottomY + 283 , 175, 20);
    extraLabel.setText(SecSignerPanel.getString(60001012));
    extraLabel.setVisible(false);
    this.add(extraLabel);
    extraInfoLabel.setFont(regularFont);
    extraInfoLabel.setForeground(extraInfoColor);
    extraInfoLabel.setVisible(showExtraInfo);
    extraInfoLabel.setBounds(190, bottomY + 283, 360, 20);
    this.add(extraInfoLabel);

    saveButton.setCursor(handCursor);
    saveButton.setLocation(15, 25);
    headingLabel.setFont(regularFont);
    headingLabel.setBounds(15, 0, 552, 20);
    arrowRight.setBounds(0, 2, 12, 15);
    saveButtonPanel.setVisible(false);
    saveButtonPanel.setLayout(null);
    saveButtonPanel.setBounds(0, bottomY + 333, 576, 48);
    saveButtonPanel.add(saveButton);
    saveButtonPanel.add(headingLabel);
    saveButtonPanel.add(arrowRight);
    this.add(saveButtonPanel);

    canSign = settings.isSigningEnabled() && !showExtraInfo;
    qualifiedCertRequired = settings.isQualifiedCertRequired();

    this.add(detailsButton);
    this.add(arrowLeft);
    this.add(limitsLabel);
    this.add(hintLabel);
    this.add(signatureLabel);
    this.add(liabilityLabel);
    this.add(limitsScrollPane);
    limitsScrollPane.getViewport().add(limitsList);
    // The limits list is sized from the content width minus 430 px. A content width of 790 gives a
    // 360 px wide list; repaint later recomputes this from the parent width.
    int baseWidth = dialog.getProcessMgr().getContentWidth();
    limitsScrollPane.setBounds(190, bottomY + 228, baseWidth - 430, 55);
    limitsScrollPane.setVisible(false);

    headingLabel.setText(SecSignerPanel.getString(10020101));
    hintLabel.setText(SecSignerPanel.getString(10020007));
    signatureLabel.setText(SecSignerPanel.getString(10020017));
    saveButton.setToolTipText(SecSignerPanel.getString(91000018));
    detailsButton.setToolTipText(SecSignerPanel.getString(10160007));
    limitsLabel.setText(SecSignerPanel.getString(10020015));
    qualifiedLabel.setText(SecSignerPanel.getString(10020003));

    saveButton.setMnemonic('M');
    detailsButton.setMnemonic('Z');

    subjectLabel.setForeground(highlight);
    signatureTypeLabel.setForeground(highlight);
    statusLabel.setForeground(highlight);
    readerComboBox.setForeground(highlight);
    liabilityLabel.setForeground(highlight);
    messageLabel.setForeground(highlight);
    qualifiedLabel.setForeground(linkColor);
    saveButtonPanel.setBackground(dialogBG);
    signatureLabel.setForeground(regularFG);
    hintLabel.setForeground(regularFG);
    headingLabel.setForeground(regularFG);
    limitsLabel.setForeground(regularFG);

    arrowLeft.setIconResolver(resources);
    arrowLeft.setNormalIconPath("gfx/pfeil.gif");
    arrowRight.setIconResolver(resources);
    arrowRight.setNormalIconPath("gfx/pfeil.gif");
    subjectLabel.setLabelFor(detailsButton);
    subjectLabel.watchLabel(signatureLabel);
    subjectLabel.watchLabel(signatureTypeLabel);
    subjectLabel.watchLabel(qualifiedLabel);
    subjectLabel.watchLabel(hintLabel);
    subjectLabel.watchLabel(liabilityLabel);
    limitsLabel.setLabelFor(limitsList);
    headingLabel.setLabelFor(saveButton);
    // One handler serves every control and dispatches on the event source, including the two
    // choice boxes that end the wait in isCancelled.
    ActionListener listener = new ActionHandler();
    detailsButton.addActionListener(listener);
    confirmButton.addActionListener(listener);
    saveButton.addActionListener(listener);
    firstChoiceBox.addActionListener(listener);
    secondChoiceBox.addActionListener(listener);
    readerComboBox.addActionListener(listener);
    readerComboBox.setVisible(connectorAvailable);
    dialog.setSmartcardButtonVisible(false); // render smartcard button invisible
    // Card polling runs only when a connector token is present. The thread uses minimum priority
    // because it loops for as long as the panel is displayable.
    if (connectorAvailable) {
      subjectLabel.setText("Frage Kartenleser am Konnektor ab.");
      this.cardListUpdater = new CardListUpdater(this);
      this.cardListUpdater.setPriority(Thread.MIN_PRIORITY);
      this.cardListUpdater.start();
    }
    clearLabels();
  }

  /* (non-Javadoc)
   * @see java.awt.Component#repaint()
   */
  public void repaint() {
    // Only the limits list width follows the parent. The width is floored at 790, so the list is
    // never narrower than 360 px; a parent width of 1000 gives 570 px.
    if ((null != getParent()) && (null != dialog)) {
      int baseWidth = Math.max(getParent().getWidth(), 790);
      if (null != limitsScrollPane) {
        limitsScrollPane.setSize(baseWidth - 430, 55);
      }
    }
  }


  /**
   * Replaces the unit and at once refreshes the reader and card description labels from it.
   */
  public void setSignUnit(SoftSignUnit2 newSignUnit) {
    signUnit = newSignUnit;
    updateSignUnitInfo();
  }

  @Override
  public void onSignUnitChanged(SignUnit signUnit, AbstractCard card, SignerStatusCallback callback)
          throws PropertyVetoException {
    // The certificate check touches Swing widgets, so it must run on the event thread. It runs
    // directly if the current thread is the event thread, and otherwise synchronously through
    // invokeAndWait.
    setSignUnit((SoftSignUnit2) signUnit);
    String transientMessage = null;
    if (EventQueue.isDispatchThread()) {
      transientMessage = this.checkSigningCert(true, null);
    } else {
      try {
        // The lambda cannot return a value, so a non-null error is thrown as an
        // IllegalArgumentException. invokeAndWait wraps it in an InvocationTargetException, and
        // the catch below extracts its message.
        SwingUtilities.invokeAndWait(() -> {
          String msg2 = this.checkSigningCert(true, null);
          if (null != msg2) {
            throw new IllegalArgumentException(msg2);
          }
        });
      } catch (InterruptedException e) {
        Logger.logException(e);
        transientMessage = "Interrupted while waiting for the event queue to call showSigningCert(): " + e;
        Logger.logInfo(transientMessage);
      } catch (InvocationTargetException e) {
        Logger.logException(e);
        Throwable t = e.getTargetException();
        // With no target exception, a formatted fallback message takes its place, so a failure
        // still ends in a veto.
        if (null == t) {
          transientMessage = SecSignerPanel.getFormattedString(10250041, SecSignerPanel.getString(10160015));
        } else {
          transientMessage = t.getMessage();
        }
      }
    }

    // Any non-null message, whether a check error, an interruption or an exception, vetoes the
    // sign unit change.
    if (null != transientMessage) {
      Logger.logInfo("showSigningCert() returned: " + transientMessage);
      throw new PropertyVetoException(transientMessage, null);
    }
  }

  public void smartCardRemoved() {
    // The removal notice may come from a non-event thread, so the label updates are posted to the
    // event queue.
    SwingUtilities.invokeLater(() -> {
      updateSignUnitInfo();
      clearLabels();
    });
  }

  public void showMessage(String message) {
    // Shows the message in red with a fixed suffix in the status row. It hides the subject,
    // message and extra-info labels, and offers the confirm button only when an alternate reader
    // is allowed.
    confirmButton.setVisible(allowAlternateReader);
    confirmButton.requestFocus();
    String status = message + " " + SecSignerPanel.getString(10280110);
    this.statusLabel.setVisible(true);
    this.statusLabel.setText(status);
    this.statusLabel.setForeground(Color.RED);
    subjectLabel.setVisible(false);
    messageLabel.setVisible(false);
    this.extraLabel.setVisible(false);
    this.extraInfoLabel.setText("");
  }

  public void showError(int type, String errorDetail) {
    confirmButton.setVisible(false);
    messageLabel.setText("");
    // Nothing is displayed here. The detail waits for the next showWarning call, which appends it.
    this.detail = errorDetail;
  }

  public void showWarning(int type, String message) {
    dialog.hideProgressBar();
    confirmButton.setVisible(false);
    messageLabel.setText("");
    this.statusLabel.setVisible(true);
    this.statusLabel.setText(message + ((null != this.detail) ? (" " + this.detail) : ""));
    // A type value of 2 shows the warning in red; any other value uses the highlight color.
    this.statusLabel.setForeground((2 == type)
        ? Color.RED
        : dialog.getHighlightColor());
  }

  public void showInfo(int type, String message) {
    confirmButton.setVisible(false);
    messageLabel.setText(message);
    // The same type rule as showWarning applies: 2 means red, anything else means the highlight
    // color.
    messageLabel.setForeground((2 == type)
        ? Color.RED
        : dialog.getHighlightColor());
  }

  public void showProgress(int step, String message) {
    confirmButton.setVisible(false);
    messageLabel.setText(SecSignerPanel.getString(10280104) + ": " + message);
  }

  public void clearMessages() {
    // Replaces any certificate display with a red fixed message and hides the progress bar, the
    // subject and the extra-info labels.
    messageLabel.setText(SecSignerPanel.getString(10280107) + ".");
    messageLabel.setForeground(Color.red);
    messageLabel.setVisible(true);
    dialog.hideProgressBar();
    confirmButton.setVisible(allowAlternateReader);
    subjectLabel.setVisible(false);
    extraLabel.setVisible(false);
    extraInfoLabel.setText("");
  }

  public void confirm() {
  }

  public void cancel() {
  }

  public void setEvent(Session search) {
    dialog.setSearchListener(search);
  }

  /**
   * Restores the highlight colors, which showMessage and clearMessages may have set to red, before
   * closing the dialog, so the next display starts with normal colors.
   */
  final void resetView() {
    confirmButton.setVisible(false);
    clearLabels();
    messageLabel.setForeground(dialog.getHighlightColor());
    statusLabel.setForeground(dialog.getHighlightColor());
    dialog.close();
  }

  private final void showSigningCertDetails() {
    String text = null;
    try {
      // Falls back to the authentication certificate when the card has no signing certificate. If
      // both are missing, the failure is caught below and reported in a message dialog, and text
      // stays null so no info dialog opens.
      X509Cert sigCert = signUnit.getSigningCert();
      if (null == sigCert) {
        Logger.logWarning("There is no signature certificate on this smart card. "
                + "Will display the content of the authentication certificate instead.");
        sigCert = signUnit.getAuthCert();
      }
      text = sigCert.toString();
    } catch (Exception e) {
      Logger.logException(e);
      secSigner.getGuiFactory().createMessageDialog(dialog.getParentWindow(),
          SecSignerPanel.getString(90000018) + e.getMessage()).setVisible(true);
    }

    if (null != text) {
      dialog.showInfo(SecSignerPanel.getString(10160015), text, null);
    }
  }

  protected void updateButtons() {
    confirmButton.setVisible(allowAlternateReader);
  }

  protected String checkSigningCert(boolean checkExpired, X509Cert[] criticalCertificates) {
    // The confirm button is shown before any checks run, so it stays available even when the check
    // fails.
    confirmButton.setVisible(allowAlternateReader);
    boolean showLiabilityLimits = false;
    String error = null;
    try {
      // The guards run in order and stop at the first one that fails. A missing signer, a missing
      // unit or a unit without certificates each yields an error and leaves the labels unfilled.
      if (null == secSigner) {
        error = "secMgrSecSigner is null";
      } else if (null == signUnit) {
        error = "signUnit is null";
      } else if (!signUnit.hasCertificates()) {
        error = "No card in sign unit";
      } else {
        X509Cert cert = signUnit.getSigningCert();
        boolean onAuth = false;
        // onAuth records the fallback to the authentication certificate, so that its status is
        // read with getCertStatus instead of getSignerStatus.
        if (null == cert) {
          Logger.logWarning("There is no signature certificate on this smart card. "
                  + "Will display the authentication certificate instead.");
          cert = signUnit.getAuthCert();
          onAuth = true;
        }
        if (null == cert) {
          error = "sign cert is null";
        } else if (secSigner.isPromptOnDenial()) {
          if (null != criticalCertificates) {
            for (X509Cert cert1 : criticalCertificates) {
              // Compares encoded certificate bytes. A match shows a dialog and throws; the catch
              // at the end logs it and skips clearing the labels, but the error text is still
              // returned.
              if (Arrays.equals(cert.getEncoded(), cert1.getEncoded())) {
                error = SecSignerPanel.getString(90000061);
                secSigner.getGuiFactory().createMessageDialog(dialog.getParentWindow(), error).setVisible(true);
                throw new SecSignerException(error);
              }
            }
          }
          int daysUntilExpire = daysUntilExpiry(cert);
          String certType = null;
          boolean qualified = false;
          boolean typeSet = false;
          try {
            // The status number selects the display text by offset: a status of 3 reads message
            // 10100003. A null status leaves the type text null, but typeSet still becomes true.
            Integer signStatus = onAuth ? signUnit.getCertStatus(secSigner
                .isSignatureAllowed()) : signUnit.getSignerStatus(secSigner.isSignatureAllowed());
            if (null != signStatus) {
              int intVal = signStatus;
              qualified = CaCertStore.isQualifiedSignatureType(intVal);
              certType = SecSignerPanel.getString(10100000 + intVal);
            }
            typeSet = true;
          } catch (SecSignerException e3) {
            // Status 4002 counts as a known type with its own fixed text. Any other failure
            // becomes the error, and with typeSet still false the labels are not filled.
            if (e3.getStatus() == 4002) {
              certType = SecSignerPanel.getString(10100008);
              typeSet = true;
            } else {
              error = e3.getMessage();
            }
          }
          // A remote card replaces the type text with a fixed label, and it counts as qualified
          // both for the label color and for the qualified-only rule below.
          boolean remote = signUnit.getCard() instanceof BnotkUaCard;
          if (remote) {
            certType = "BNotK Fernsignatur";
          }
          // The labels are filled only for a certificate that has not expired and has a resolved
          // type. A value of 0 days, meaning it expires within the coming day, is still shown.
          if (daysUntilExpire >= 0 && typeSet) {
            int rowSpacing = settings.getRowSpacing();
            subjectLabel.setText(cert.getSubject().toDisplayString());
            subjectLabel.setVisible(true);
            if (null != certType) {
              signatureTypeLabel.setForeground((qualified || remote) ? dialog.getHighlightColor()
                  : dialog.getSecondaryColor());
              signatureTypeLabel.setText(certType);
              signatureLabel.setVisible(true);
            }
            if (cert.hasPseudonym()) {
              // Measures the pseudonym label text and places the subject 5 px after it. A text
              // width of 100 px puts the subject at x=295.
              int width = qualifiedLabel.getFontMetrics(qualifiedLabel.getFont()).stringWidth(qualifiedLabel
                  .getText());
              subjectLabel.setBounds(195 + width, 148 + rowSpacing, 310, 20);
              qualifiedLabel.setVisible(true);
            } else {
              subjectLabel.setBounds(190, 148 + rowSpacing, 310, 20);
              qualifiedLabel.setVisible(false);
            }
            showLiabilityLimits = checkLiabilityLimits();
            if (showLiabilityLimits) {
              liabilityLabel.setText(SecSignerPanel.getString(10020008));
              liabilityLabel.setVisible(true);
              hintLabel.setVisible(true);
              arrowLeft.setVisible(true);
            }
            // Warns when fewer days remain than the configured threshold, and only if the caller
            // asked for the expiry check. With 30 warn days and 12 days left, a dialog shows 12.
            if (settings.getCertExpireWarnDays() > daysUntilExpire && checkExpired) {
              secSigner.getGuiFactory().createMessageDialog(dialog.getParentWindow(), SecSignerPanel.getFormattedString(
                  90000030, daysUntilExpire + "")).setVisible(true);
            }
          } else if (daysUntilExpire < 0) {
            DateFormat format = DateFormat.getDateInstance(DateFormat.LONG);
            error = SecSignerPanel.getString(90000026) + " " + format.format(cert
                .getNotAfter()) + ".";
          }

          // This rule runs after the other checks and overwrites any earlier error text. A
          // certificate that is neither qualified nor remote is refused when qualified
          // certificates are required.
          if (qualifiedCertRequired && !(qualified || remote)) {
            error = SecSignerPanel.getString(10020104);
          }
          if (showExtraInfo) {
            String policy = cert.getPolicyQualifiers();
            // The extra caption is shown only for a non-empty policy text; a null policy leaves
            // both labels as they were.
            if (null != policy) {
              extraInfoLabel.setText(policy);
              extraLabel.setVisible(!policy.isEmpty());
            }
          }
        }
      }

      // Any error undoes all the widgets filled above, so a rejected certificate never stays
      // partly displayed.
      if (error != null) {
        clearLabels();
      }

      detailsButton.setVisible(null == error);
      saveButtonPanel.setVisible((null == error) && canSign);
    } catch (Exception e2) {
      Logger.logException(e2);
    }
    // The dialog's extra panel follows the liability-limit result, which stays false on every
    // error path.
    dialog.setPanelVisible(showLiabilityLimits);
    return error;
  }

  /**
   * Returns whole days left, rounded down: 36 hours left gives 1, and 12 hours past expiry gives
   * -1. Expiry by any amount is therefore negative. A null certificate or any exception also gives
   * -1, which callers treat as expired.
   */
  private static int daysUntilExpiry(X509Cert c) {
    int result;
    try {
      if (null == c) {
        result = -1;
      } else {
        long now = (new Date()).getTime();
        long expirationTime = c.getNotAfter().getTime();
        long delta = expirationTime - now;
        if (delta < 0L) {
          Logger.logError(CertificateMessages.getMessage(90000041));
        }
        result = (int) Math.floor(delta / 1000.0 / 3600.0 / 24.0);
      }
    } catch (Exception e) {
      Logger.logException(e);
      result = -1;
    }
    return result;
  }

  /**
   * Resets only the certificate result widgets. It leaves the status label, the reader combo box
   * and the choice panel alone.
   */
  private final void clearLabels() {
    subjectLabel.setText("");
    signatureTypeLabel.setText("");
    liabilityLabel.setText("");
    messageLabel.setText("");
    signatureLabel.setVisible(false);
    liabilityLabel.setVisible(false);
    arrowLeft.setVisible(false);
    hintLabel.setVisible(false);
    limitsScrollPane.setVisible(false);
    limitsLabel.setVisible(false);
    qualifiedLabel.setVisible(false);
    detailsButton.setVisible(false);
    saveButtonPanel.setVisible(false);
    extraLabel.setVisible(false);
    extraInfoLabel.setText("");
  }

  protected boolean checkLiabilityLimits() {
    boolean ret = false;
    // Parses each certificate chain the signer returns into a parser object and collects the roles
    // of the signing certificate from them. A null result hides the limits list and returns false.
    // An empty array is replaced by one placeholder line, so the list is still shown and the
    // method returns true.
    if ((null != signUnit) && signUnit.hasCertificates()) {
      try {
        X509Cert signerCert = signUnit.getSigningCert();
        if (null != signerCert) {
          List<AltCertificateParser> attributeCertList = new ArrayList<>();
          List<byte[]> certs = secSigner.getCertificateChains();
          if (certs != null) {
            for (byte[] cert : certs) {
              attributeCertList.add(new AltCertificateParser(cert));
            }
          }
          String[] txtLambda = SignedData.collectRoles(signerCert, attributeCertList);
          limitsScrollPane.setVisible(false);
          limitsLabel.setVisible(false);
          limitsList.removeAll();
          if (txtLambda != null) {
            if (txtLambda.length < 1) {
              txtLambda = new String[] { SecSignerPanel.getString(91000011) };
            }
            limitsScrollPane.setVisible(true);
            limitsLabel.setVisible(true);
            ret = true;
            limitsList.setListData(txtLambda);
          }
        }
      } catch (Exception e) {
        Logger.logInfo("Error in liability limit check: " + e.getMessage());
        Logger.logException(e);
      }
    }
    return ret;
  }

  protected boolean matchesCertificate(byte[] pubkeyCert) {
    // True only when the given bytes equal the encoded signing certificate exactly. A missing
    // unit, a missing certificate or any exception gives false.
    if ((null != signUnit) && signUnit.hasCertificates()) {
      try {
        X509Cert signerCert = signUnit.getSigningCert();
        if (null == signerCert) {
          return false;
        } else {
          byte[] signCert = signerCert.getEncoded();
          return Arrays.equals(pubkeyCert, signCert);
        }
      } catch (Exception e) {
        Logger.logInfo("Error in liability limit check: " + e.getMessage());
        Logger.logException(e);
      }
    }
    return false;
  }

  private final void saveSigningCert() {
    try {
      // Failures are shown to the user in a message dialog with the exception's message and are
      // not rethrown.
      secSigner.saveEncryptCertificate(signUnit);
    } catch (Exception ex) {
      secSigner.getGuiFactory().createMessageDialog(dialog.getParentWindow(), ex.getMessage()).setVisible(true);
    }
  }

  final void markCancelled() {
    cancelled = true;
  }

  private final void updateSignUnitInfo() {
    // The status label is cleared first, so a unit without certificates leaves it empty. The card
    // holder's short name follows the card description after two spaces, and only when the setting
    // asks for it.
    statusLabel.setText("");
    if ((null != signUnit) && signUnit.hasCertificates()) {
      try {
        statusLabel.setText(signUnit.getReaderDescription());
        X509Cert holderCert = settings.isShowCardHolder() ? signUnit.getSigningCert() : null;
        String holderName = null == holderCert ? null : holderCert.getSubjectShortName();
        messageLabel.setText(signUnit.getCardDescription() + (null == holderName ? ""
            : ("  " + holderName)));
      } catch (Exception e) {
        Logger.logException(e);
      }
    }
  }

  /**
   * Reads the card data of the sign unit again.
   */
  final void refresh() {
    updateSignUnitInfo();
  }

  /**
   * True when the card holds a signer certificate that is not a qualified one.
   */
  final boolean hasNonQesCard() {
    if ((null != signUnit) && signUnit.hasCertificates()) {
      try {
        X509Cert signerCert = signUnit.getSigningCert();
        return null != signerCert && !signerCert.isQualifiedCertificate();
      } catch (Exception e) {
        Logger.logException(e);
      }
    }
    return false;
  }

  protected SignUnit getSignUnit() {
    return signUnit;
  }

  /**
   * Blocks the calling thread until one of the two choice boxes is clicked or markCancelled() is called.
   * It polls every 100 ms. It must not run on the event thread, because the clicks that end the
   * loop are delivered there.
   */
  public boolean isCancelled() {
    // Both flags are reset before the panel is shown, so a choice or cancel left over from an
    // earlier call cannot end this wait at once.
    userChoice = null;
    cancelled = false;
    SwingUtilities.invokeLater(() -> {
      messageLabel.setVisible(false);
      subjectLabel.setVisible(false);
      cardChoicePanel.setVisible(true);
    });
    while (true) {
      if (null == userChoice) {
        if (!cancelled) {
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
            // An interrupt is only logged; the loop keeps polling until a choice or cancel
            // arrives.
            Logger.logError("" + e);
          }
          continue;
        }
        return false;
      }
      // The choice panel is hidden and both boxes are unchecked before returning, so the next call
      // starts with clean boxes. The return value is false for the first box and true for the
      // second.
      SwingUtilities.invokeLater(() -> {
        this.cardChoicePanel.setVisible(false);
        this.firstChoiceBox.setSelected(false);
        this.secondChoiceBox.setSelected(false);
        this.messageLabel.setVisible(true);
        this.subjectLabel.setVisible(true);
      });
      return userChoice;
    }
  }

  final void setReaderSelectionVisible(boolean visible) {
    readerComboBox.setVisible(visible);
    statusLabel.setVisible(!visible);
    // The confirm button is allowed only when the setting permits an alternate reader and the
    // reader combo box is hidden.
    allowAlternateReader = settings.isInitSmartcardDialogAllowAlternateReader() && !visible;
  }

  private final void onReaderChanged() {
    // A new reader selection makes any displayed certificate stale. Clearing it also hides the
    // signature label, which lets updateReaderList resume refreshing the list.
    clearLabels();
  }

  final ConnectorSession getSelectedReader() {
    return (ConnectorSession) readerComboBox.getSelectedItem();
  }

  /**
  *
  * Stellt im Kombobox für Auswahl von Kartenlesern die Liste von zu der Zeit erkannten Kartenlesern dar.
  * <br><b>Die Methode darf nur innerhalb eines SwingUtilities.invokeLater-Callbacks verwendet werden!</b>
  * @param error Fehlermeldung beim Konnektorzugriff oder null
  * @param cards Liste der zurzeit erkannten Kartenleser
  */
  private final void updateReaderList(String error, ConnectorSession[] cards) {
    boolean found = false;
    // The list is left alone while a search runs, while the popup is open, or while a certificate
    // is displayed. This keeps the list from being rebuilt under the user.
    if (!dialog.isSearchRunning() && !readerComboBox.isPopupVisible() && !signatureLabel.isVisible()) {
      // The selection is saved before the items are removed, so it can be reselected from the new
      // list.
      ConnectorSession selCard = (ConnectorSession) readerComboBox.getSelectedItem();
      readerComboBox.removeAllItems();
      // The error branch also covers the case where the poll failed and the cards array is null.
      if (null != error) {
        // Fehler beim Zugriff auf den Konnektor
        found = false;
        subjectLabel.setText("Fehler beim Konnektorzugriff. Siehe Log-Datei.");
      } else {
        for (ConnectorSession card : cards) {
          readerComboBox.addItem(card);
        }
        if (null != selCard) {
          // falls ein Kartenleser ausgewählt war, dann versuche ihn auch weiterhin auszuwählen
          readerComboBox.setSelectedItem(selCard);
        } else {
          // When nothing was selected, the configured device name picks the reader by a
          // case-insensitive exact comparison. If several readers match, the last one stays
          // selected.
          String devRegex = secSigner.getDeviceName();
          if (null != devRegex) {
            for (ConnectorSession card : cards) {
              if (card.getReaderName().equalsIgnoreCase(devRegex)) {
                readerComboBox.setSelectedItem(card);
              }
            }
          }
        }
        // Whether any reader was found decides both the subject text and whether the dialog's
        // smartcard button is shown.
        found = (cards.length > 0);
        subjectLabel.setText(found ? CertificateMessages.formatMessage(
            91000077, CertificateMessages.getMessage(91000073))
            : CertificateMessages.getMessage(91000076));
      }
      dialog.setSmartcardButtonVisible(found);
    }
  }

  /**
   * Polls the signer for connector tokens about once a second, and hands each result to
   * updateReaderList on the event thread. It stops after the panel stops being displayable.
   */
  class CardListUpdater extends Thread {
    private SigningCertPanel signPanel;
    private boolean running = true;
    private ConnectorSession[] cards;
    private String errorMessage;

    public CardListUpdater(SigningCertPanel signPanel) {
      this.signPanel = signPanel;
    }

    public synchronized void updateCardList() { // Dispatch in AWT Thread
      // Posts a copy of the array, so the event thread keeps its own array even after the next
      // poll replaces the cards field.
      SwingUtilities.invokeLater(() -> signPanel.updateReaderList(errorMessage, cards == null ? null : cards.clone()));
    }

    public void run() {
      while (running) {
        // cards is reset each round, so a failed poll posts null together with the error message
        // instead of the previous list.
        cards = null;
        try {
          synchronized (this) {
            cards = secSigner.getTokens();
          }
          // The error message is cleared only after a successful fetch, so updateReaderList sees
          // either a card list or an error.
          errorMessage = null;
        } catch (SecSignerException ex) {
          Logger.logException(ex);
          String msg = "Could not get the list of available smart cards from the connector: " + ex.getMessage();
          errorMessage = ex.getMessage();
          Logger.logError(msg);
        }
        updateCardList();
        try {
          sleep(1000);
        } catch (InterruptedException e) {
          Logger.logInfo("UpdateConnectorCardsListThread interrupted during sleep(): " + e.getMessage());
        }
        // The displayable check comes after the sleep, so one more poll may run after the panel is
        // removed.
        if (!signPanel.isDisplayable()) {
          running = false;
        }
      }
    }
  }


  /**
   * Routes each event by its source. The two choice boxes only record userChoice, and the polling
   * loop in isCancelled picks that value up.
   */
  class ActionHandler implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      Object src = e.getSource();
      if (src == detailsButton) {
        showSigningCertDetails();
      } else if (src == saveButton) {
        saveSigningCert();
      } else if (src == confirmButton) {
        resetView();
      } else if (src == firstChoiceBox) {
        userChoice = false;
      } else if (src == secondChoiceBox) {
        userChoice = true;
      } else if (src == readerComboBox) {
        onReaderChanged();
      }
    }
  }
}
