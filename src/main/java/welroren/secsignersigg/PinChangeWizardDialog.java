/*
 * Wizard page for changing a smart card or soft key PIN, or for changing it with the PUK when
 * pukMode is set. initLayout obtains the SmartCardHandler and its application, registers for card
 * removal and places labels and password fields at fixed coordinates. refresh, which must run
 * before a submit, loads the PIN index, name and length bounds from the handler and decides
 * whether a new PIN has to be entered twice. Pressing forward runs submitChange, which validates
 * input, calls handler.setPinValue and, on success, hands the encoded certificates to
 * handler.finish. A sign unit change refreshes the page, and card removal returns to the handler's
 * display.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Window;

import javax.swing.JPasswordField;

public class PinChangeWizardDialog extends WizardDialog implements MessageSink, SignUnitChangeListener {

  /**
   * Stays -1 until refresh reads the handler's PIN index; submitChange passes it to setPinValue
   * and the handler lookups.
   */
  private int keyIndex = -1;
  private String pinName = "Signatur-PIN";
  /**
   * Default bounds used only before refresh, which replaces them with handler.getPinRetries and
   * handler.getPukRetries. submitChange rejects lengths below the minimum or above the maximum.
   */
  private int minPinLength = 4;
  private int maxPinLength = 16;
  /**
   * Selects the PUK wording on the page and is passed to setPinValue.
   */
  private boolean pukMode;

  private SignerApplication application;
  private SmartCardHandler handler;
  /**
   * Set by refresh. It is false only in PUK mode when handler.isPinEnabled is false; in that case
   * the new and repeat fields are hidden and their checks skipped.
   */
  private boolean repeatRequired;

  private WrappedLabel titleLabel = new WrappedLabel();
  private WrappedLabel infoLabel = new WrappedLabel();
  private WrappedLabel oldPinLabel = new WrappedLabel();
  private WrappedLabel newPinLabel = new WrappedLabel();
  private WrappedLabel repeatLabel = new WrappedLabel();
  private WrappedLabel warningLabel = new WrappedLabel();
  private JPasswordField oldPinField = new JPasswordField();
  private JPasswordField newPinField = new JPasswordField();
  private JPasswordField repeatPinField = new JPasswordField();
  private IconButton spacer = new IconButton();

  public PinChangeWizardDialog(boolean pukMode) {
    this.pukMode = pukMode;
  }

  @Override
  public void initLayout() {
    // Requires the wizard's process manager to be a SmartCardHandler.
    handler = (SmartCardHandler)getSecSignerProcessMgr();

    application = handler.getOwner();
    // Registration happens once per layout, so removing the card calls smartCardRemoved on this
    // page.
    application.addRemovalListener(this);
    super.initLayout();
    buildLayout();
  }

  /**
   * Zusammenbau des Layouts.
   * 
   */
  private final void buildLayout() {
    // With no layout manager, every component sits at the absolute bounds below. Labels are
    // right-aligned between x 15 and 390, fields are at x 400, and the content is about 520 pixels
    // wide.
    setLayout(null);
    setBackground(dialogBackgroundColor);

    String title = getString(pukMode ? 92000101 : 92000110);

    titleLabel.setBounds(16, 5, 484, 20);
    titleLabel.setFont(boldFont);
    titleLabel.setText(title);
    titleLabel.setLayout(null);
    add(titleLabel);

    infoLabel.setLayout(null);
    infoLabel.setBounds(16, 75, 484, 64);
    infoLabel.setFont(normalFont);
    add(infoLabel);

    // This German default text, like the new PIN and repeat texts below, is replaced by the
    // localized texts that refresh sets.
    oldPinLabel.setText("Wie lautet Ihre bisherige Signatur-PIN?");
    oldPinLabel.setAlignment(Label.RIGHT);
    oldPinLabel.setLayout(null);
    oldPinLabel.setFont(normalFont);
    oldPinLabel.setBounds(15, 150, 375, 24);
    add(oldPinLabel);

    oldPinField.setBounds(400, 150, 100, 24);
    oldPinField.setFont(normalFont);
    add(oldPinField);

    newPinLabel.setText("Bitte geben Sie jetzt Ihre neue Signatur-PIN ein (4-8 Stellen):");
    newPinLabel.setAlignment(Label.RIGHT);
    newPinLabel.setLayout(null);
    newPinLabel.setBounds(15, 240, 375, 40);
    newPinLabel.setFont(normalFont);
    add(newPinLabel);

    newPinField.setFont(normalFont);
    newPinField.setBounds(400, 240, 100, 24);
    add(newPinField);

    repeatLabel.setText("Bitte wiederholen Sie zur Sicherheit Ihre neue Signatur-PIN:");
    repeatLabel.setAlignment(Label.RIGHT);
    repeatLabel.setLayout(null);
    repeatLabel.setFont(normalFont);
    repeatLabel.setBounds(15, 285, 375, 40);
    add(repeatLabel);

    warningLabel.setText("Bitte vergewissern Sie sich, da\u00df Sie die richtige Signatur-PIN zu Ihrer SmartCard eingeben, da die Karte nach dreimaliger Falscheingabe unbrauchbar wird.");
    warningLabel.setLayout(null);
    warningLabel.setForeground(Color.red);
    warningLabel.setFont(boldFont);
    // The warning row lies between the old PIN row at y 150 and the new PIN row at y 240.
    warningLabel.setBounds(15, 185, 484, 60);
    add(warningLabel);

    repeatPinField.setFont(normalFont);
    repeatPinField.setBounds(400, 285, 100, 24);
    add(repeatPinField);

    theme.applyButtonImagesSized
      ("gfx/b_pin_aendern_lang_off.gif", "gfx/b_pin_aendern_lang_on.gif",
       getForwardButton(), getString(92000110),
       101);
    // Keeps the forward button's right edge at x 520 after the theme has sized it.
    getForwardButton().setLocation(520 - getForwardButton().getWidth(), getForwardButton().getY());

    titleLabel.setForeground(dialogForegroundColor);
    infoLabel.setForeground(dialogForegroundColor);
    oldPinLabel.setForeground(dialogForegroundColor);
    newPinLabel.setForeground(dialogForegroundColor);
    repeatLabel.setForeground(dialogForegroundColor);
    warningLabel.setForeground(dialogForegroundColor);
    oldPinField.setForeground(dialogForegroundColor);
    newPinField.setForeground(dialogForegroundColor);
    repeatPinField.setForeground(dialogForegroundColor);
    titleLabel.setBackground(dialogBackgroundColor);
    infoLabel.setBackground(dialogBackgroundColor);
    oldPinLabel.setBackground(dialogBackgroundColor);
    newPinLabel.setBackground(dialogBackgroundColor);
    repeatLabel.setBackground(dialogBackgroundColor);
    warningLabel.setBackground(dialogBackgroundColor);
    oldPinField.setBackground(dialogBackgroundColor);
    newPinField.setBackground(dialogBackgroundColor);
    repeatPinField.setBackground(dialogBackgroundColor);
  }

  /**
   * Aktualisiert alle Beschriftungen dieser Seite.
   * 
   */
  @Override
  public void refresh() {
    // Each refresh reloads the index first, because the name and bounds lookups depend on it.
    keyIndex = handler.getPinIndex();
    pinName = handler.getPinName(keyIndex);
    minPinLength = handler.getPinRetries(keyIndex);
    maxPinLength = handler.getPukRetries(keyIndex);
    boolean isSoftKeyStore = handler.isSoftKeyCardAvailable();
    
    // for a SoftSign/SoftSign OTP unit the new PIN required nor repeated
    repeatRequired = !pukMode || handler.isPinEnabled(keyIndex);
    
    // Soft key stores get one fixed info text. Otherwise the text names the PUK or the PIN, and
    // the repeat hint is appended only when a new PIN is required.
    String info = isSoftKeyStore ? getString(92001400) : getFormattedString(92001401, pukMode ? getFormattedString(92001402, "PUK") : getFormattedString(92001403, pinName)) + " ";
    info += repeatRequired ? getString(92001404) : "";
    infoLabel.setText(info);

    oldPinLabel.setText
      (getString(92001405) + " " + (pukMode ? "PUK " + getFormattedString(92001406, pinName) : getFormattedString(92001407, pinName)) + "?");

    focusComponent(oldPinLabel);
    if(repeatRequired) {
        newPinLabel.setText(getFormattedString(92001408, new String[]{pinName, "" + minPinLength, "" + maxPinLength}));
        repeatLabel.setText(getFormattedString(92001409, pinName));
    }
    else {
        newPinLabel.setText(getFormattedString(92001410, "PUK"));
        // Nothing in refresh makes these components visible again, so they stay hidden on later
        // refreshes of this page.
        repeatLabel.setVisible(false);
        newPinField.setVisible(false);
        repeatPinField.setVisible(false);
    }

    warningLabel.setText(getFormattedString(92001411, pukMode ? "PUK " + getFormattedString(92001406, pinName) : pinName));

    oldPinField.requestFocus();
  }

  @Override
  protected void onForwardClicked() {
    submitChange();
  }

  /**
   * F\u00fchrt den PIN-Wechsel durch.
   * 
   */
  final void submitChange() {
    String oldPin = oldPinField.getText();
    String newPin = newPinField.getText();
    boolean isSoftKeyStore = handler.isSoftKeyCardAvailable();
    // if a SoftSign card the old PIN is optional (empty is OK)
    if(!isSoftKeyStore && !validateNotEmpty(oldPin, getFormattedString(92001403, pinName))) return;

    // if for a Softsign unit the new PIN is not required (it will be set empty)
    if(repeatRequired) {
        // validateNotEmpty shows its own message dialog, so a false result only needs to stop
        // here.
        if(
            !validateNotEmpty(newPin, getFormattedString(92000406, pinName)) 
            || !validateNotEmpty(repeatPinField.getText(), getFormattedString(92000407, pinName))
        ) return;
        // Equality is checked before the length bounds, so a mismatch is reported even for PINs
        // that are also too short.
        if(!newPin.equals(repeatPinField.getText())) {
          application.getGuiFactory().createMessageDialog
            (getParentWindow(), getFormattedString(92001414, pinName)).setVisible(true);
          return;
        }
    }
    // For cards the old PIN must lie within the bounds. With 4 and 8, for example, a 3- or
    // 9-character PIN shows message 92000809 and stops.
    if(!isSoftKeyStore && (oldPin.length() < minPinLength || oldPin.length() > maxPinLength)) {
        String minDigits = "" + minPinLength;
        String maxDigits = "" + maxPinLength;
        application.getGuiFactory().createMessageDialog(
            getParentWindow(), 
            getFormattedString(92000809, new String[]{minDigits, maxDigits})
        ).setVisible(true);
        return;
    }
    // if for a Softsign unit the new PIN is not required (it will be set empty)
    if(repeatRequired && (newPin.length() < minPinLength || newPin.length() > maxPinLength)) {
        String minDigits = "" + minPinLength;
        String maxDigits = "" + maxPinLength;
        application.getGuiFactory().createMessageDialog(
            getParentWindow(), 
            getFormattedString(92000809, new String[]{minDigits, maxDigits})
        ).setVisible(true);
        return;
    }
    
    // For cards only, a new PIN that Long.parseLong rejects (non-digits, empty or too long for a
    // long) needs explicit confirmation in a dialog; declining or a null dialog ends the submit.
    if(!isSoftKeyStore) {
        try {
          // PIN darf keine BCD-Ziffern belegen!
          Long.parseLong(newPin);
        }
        catch(NumberFormatException e) {
          MessageDialog confirmDialog;

          Window window = getParentWindow();
          if(window instanceof Frame) confirmDialog = application.getGuiFactory().createConfirmDialog(window, getString(92000409), getString(92001416));
          else confirmDialog = application.getGuiFactory().createConfirmDialog(window, getString(92000409), getString(92001416));
          if(null == confirmDialog) return;
          confirmDialog.setVisible(true); // NOI18N (kein Text)
          if(!confirmDialog.isConfirmed()) return;
          // Wenn der Benutzer nicht auf "OK" klickt, wird mit unserer Karte keine PIN-\u00c4nderung bezweckt...
        }
    }
    // changed stays false on any exception. Service and card status errors are shown to the user
    // and logged, other errors are only logged, and in neither case is finish called.
    boolean changed = false;
    try {
    	changed = handler.setPinValue(keyIndex, oldPin, newPin, pukMode, false);
    }
    catch(ServiceException | CardStatusException e) {
    	application.getGuiFactory().createMessageDialog(getParentWindow(), getString(92000218) + ": " + e).setVisible(true);
    	Logger.logInfo(getFormattedString(92000219, getString(isSoftKeyStore ? 92000223 : 92000222)) + ": " + e);
    }
    catch(Exception e) {
    	Logger.logInfo(e.toString());
    }
    if(changed) {
      application.getGuiFactory().createMessageDialog
        (getParentWindow(), getFormattedString(92000411, pinName)).setVisible(true);
      
      // Each encoding stays null if its lookup fails. finish receives whatever was obtained before
      // the first failure, so a missing sign certificate leaves all three null.
      byte[] s = null;
      byte[] d = null;
      byte[] td = null;
      try {
    	  s = application.getSignCertificate().getEncoded();
    	  d = application.getDefaultCertificate().getEncoded();
    	  td = application.getTimestampCertificate().getEncoded();
      } 
      catch(Exception e) {
    	// do nothing to continue the operation
      }      
      // Runs only after setPinValue reported a successful change.
      handler.finish(s, d, td);
    }
  }

  /**
   * Pr\u00fcft, ob eine PIN/PUK angegeben ist.
   * 
   */
  public boolean validateNotEmpty(String pin, String what) {
    // pin must not be null. Input made only of whitespace counts as empty.
    if(pin.trim().isEmpty()) {
      application.getGuiFactory().createMessageDialog
        (getParentWindow(), getFormattedString(92000403, what)).setVisible(true);
      return(false);
    }
    return(true);
  }

  @Override
  public void onSignUnitChanged(SignUnit signUnit, AbstractCard card, SignerStatusCallback handler2) {
    // Any sign unit change reloads the index, name, bounds and every label for the new unit.
    refresh();
  }

  @Override
  public void smartCardRemoved() {
    // On card removal, control returns to the handler's own display instead of staying on this
    // page.
    handler.display();
  }

}
