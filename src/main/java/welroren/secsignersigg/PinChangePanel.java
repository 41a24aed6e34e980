/*
 * Changes the PIN of the account held by the admin service. onOpen places the two PIN fields and
 * the change button at fixed coordinates and wires the button to changePin. That method runs
 * entirely on the calling thread: it disables the buttons, validates through isNextEnabled, asks
 * for confirmation, calls changePinAdmin and, on status 0, reports success and opens
 * "UserIdPinAccountMenu". Whatever the outcome, it then clears both fields, refocuses the first
 * and re-enables the buttons.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPasswordField;

import welroren.pintan.bo.PinTanAdmin;
import welroren.pintan.bo.ResChangePinAdmin;
import welroren.pintan.bo.ResGetPinTanAdminAdmin;

/**
 * This page shows change pin field
 *
 */
public class PinChangePanel extends BottomButtonsLayout {
  /**
   * The Change Pin Button.
   */
  IconButton changeButton = new IconButton();

  ImageLabel headerArrow = new ImageLabel();

  /**
   * Label for the New PIN.
   */
  JLabel newPinLabel = new JLabel();

  /**
   * Label fo the repeated new PIN.
   */
  JLabel repeatPinLabel = new JLabel();

  JLabel titleLabel = new JLabel();
  /**
   * Textfield for the new PIN.
   */
  JPasswordField newPinField = new JPasswordField();

  /**
   * Textfield for the repeated new PIN.
   */
  JPasswordField repeatPinField = new JPasswordField();

  public PinChangePanel() {
    super();
  }

  @Override
  public void onOpen()
  {
    super.onOpen();

    // With a null layout every component added below must be given explicit bounds to appear.
    setLayout(null);
    setBackground(new Color(241, 245, 245));
    setSize(630, 507);

    changeButton.setText("PIN ändern");
    changeButton.setActionCommand("Zugänge aktualisieren");
    changeButton.setContentAreaFilled(true);
    changeButton.setOpaque(true);
    changeButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    this.add(changeButton);
    changeButton.setBackground(new Color(32, 40, 96));
    changeButton.setForeground(Color.white);
    changeButton.setFont(new Font("Dialog", 1, 12));
    changeButton.setBounds(468, 467, 150, 24);

    this.add(headerArrow);
    headerArrow.setBounds(0, 36, 13, 11);

    newPinLabel.setText("Neue PIN:");
    this.add(newPinLabel);
    newPinLabel.setForeground(Color.black);
    newPinLabel.setFont(new Font("Dialog", 0, 12));
    newPinLabel.setBounds(15, 60, 140, 24);

    repeatPinLabel.setText("Wiederholung neue PIN:");
    this.add(repeatPinLabel);
    repeatPinLabel.setForeground(Color.black);
    repeatPinLabel.setFont(new Font("Dialog", 0, 12));
    repeatPinLabel.setBounds(15, 96, 140, 24);

    titleLabel.setText("Ändern der PIN:");
    this.add(titleLabel);
    titleLabel.setForeground(Color.black);
    titleLabel.setFont(new Font("Dialog", 1, 12));
    titleLabel.setBounds(15, 30, 595, 24);

    this.add(newPinField);
    newPinField.setBounds(168, 60, 185, 25);

    this.add(repeatPinField);
    repeatPinField.setBounds(168, 96, 185, 25);

    changeButton.setResolver(getProcessMgr().getSignerContext().getResources());
    changeButton.setIconKey("gfx/b_change_pin_off.gif");
    changeButton.setRolloverKey("gfx/b_change_pin_on.gif");


    headerArrow.setIconResolver(getProcessMgr().getSignerContext().getResources());
    headerArrow.setNormalIconPath("gfx/pfeil.gif");

    PinChangeListener actionListener = new PinChangeListener();
    changeButton.addActionListener(actionListener);

  }

  /**
   * Only events from changeButton are forwarded to changePin.
   */
  class PinChangeListener implements ActionListener {
    @Override
    public void actionPerformed(java.awt.event.ActionEvent ae) {
      if (ae.getSource() == changeButton)
        changePin(ae);
    }

  }

  @Override
  public void onShow() {
    newPinField.requestFocus();
    // The title is rebuilt on every show, so it follows whichever account the admin service
    // returns at that moment.
    titleLabel.setText("Ändern der PIN des Benutzers '"
        + getAdminService().getAccount()
        + "':");
  }

  @Override
  public boolean isNextEnabled() {
    if (!checkNotEmpty(newPinField.getText(), "die neue PIN"))
      return false;
    if (!checkNotEmpty(repeatPinField.getText(), "die Wiederholung der neuen PIN"))
      return false;
    // A mismatch only shows a message; both fields are cleared afterwards by changePin.
    if (!newPinField.getText().equals(repeatPinField.getText())) {
      MessageDialog md = new MessageDialog((java.awt.Frame)getWindow(),
          "Die neue PIN und die Wiederholung der neuen PIN stimmen nicht überein.");
      md.setVisible(true);
      return false;
    }

    // Limits are fetched anew on each validation and not cached. If the fetch returns null or a
    // non-zero status, pinTanAdmin stays null and the PIN passes with no length check.
    PinTanAdmin pinTanAdmin = null;
    ResGetPinTanAdminAdmin resPinTanAdmin = ((AppController) this.getProcessMgr().getOwner()).fetchPinTanAdmin();
    if (resPinTanAdmin != null && 0 == resPinTanAdmin.getStatusCode()) {
      pinTanAdmin = resPinTanAdmin.getPinTanAdmin();
    }

    if (pinTanAdmin != null) {
      // Both bounds are inclusive: with a maximum of 8, a 9-character PIN is rejected and an
      // 8-character one passes. The maximum is checked before the minimum.
      if (pinTanAdmin.getMaxPinLength().intValue() < newPinField.getText().length()) {
        MessageDialog md = new MessageDialog(
          (java.awt.Frame) getWindow(),
          "Ihre neu PIN ist zu lang. Die PIN darf maximal "
              + pinTanAdmin.getMaxPinLength()
              + " Ziffern lang sein");
        md.setVisible(true);
        return false;
      }
      if (pinTanAdmin.getMinPinLength().intValue() > newPinField.getText().length()) {
        MessageDialog md = new MessageDialog(
            (java.awt.Frame) getWindow(),
            "Ihre neu PIN ist zu kurz. Die PIN muss minimal "
                + pinTanAdmin.getMinPinLength()
                + " Ziffern lang sein");
          md.setVisible(true);
        return false;
      }
    }

    return true;
  }

  public UserAdminPage getAdminService() {
    return (UserAdminPage) super.getProcessMgr();
  }

  /**
   * Buttons stay disabled through validation, the confirmation dialog and the server call, and are
   * re-enabled only at the end.
   */
  final void changePin(ActionEvent e) {
    setButtonsEnabled(false);
    if (isNextEnabled()) {
      MessageDialog md = new MessageDialog((java.awt.Frame)getWindow(),
          "PIN ändern", "Soll die PIN wirklich geändert werden?",
          null, null, true);
      md.setVisible(true);
      // Declining the confirmation skips the server call but still falls through to the clearing
      // steps below.
      if (md.isConfirmed()) {
        ResChangePinAdmin resMessage = getAdminService().changePinAdmin(
            newPinField.getText());
        // A null response or a non-zero status shows no message; the panel just stays with empty
        // fields.
        if (resMessage != null && resMessage.getStatusCode() == 0) {
          MessageDialog md3 =
            new MessageDialog((java.awt.Frame)getWindow(),
                  "Die PIN wurde erfolgreich geändert.");
          md3.setVisible(true);
          selectProcess("UserIdPinAccountMenu");
        }
      }
    }
    // These steps run on every path (failed validation, cancel, failure or success), so no typed
    // PIN survives a change attempt.
    newPinField.setText("");
    repeatPinField.setText("");
    newPinField.requestFocus();
    setButtonsEnabled(true);
  }
}
