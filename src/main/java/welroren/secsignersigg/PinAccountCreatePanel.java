/*
 * Creates a PIN account from a form with one account-name field and two PIN fields. onOpen places
 * every component at fixed coordinates and wires the OK button to createAccount. That method
 * validates on the calling thread through isNextEnabled and then hands the server call to a
 * background thread. Length limits come from the owning AppController's fetchPinTanAdmin and are
 * kept in pinAdmin. onShow fetches them through onResize, and validation fetches them again while
 * they are still missing. On a successful create, the new account's user id becomes the selection
 * and the "UserIdMenu" process is opened.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import welroren.pintan.bo.Pin;
import welroren.pintan.bo.PinTanAdmin;
import welroren.pintan.bo.ResCreateAccount;
import welroren.pintan.bo.ResGetPinTanAdminAdmin;
import welroren.user.bo.UserId;

/**
 * This page creates a new PIN account.
 */
public class PinAccountCreatePanel extends BottomButtonsLayout {
  /**
   * Length limits for the account name and PIN; set only by loadPinTanAdmin and null until a fetch
   * succeeds, in which case isNextEnabled retries the fetch and does not proceed without it.
   */
  private PinTanAdmin pinAdmin; 
  private ImageLabel headerArrow = new ImageLabel();
  private JLabel titleLabel = new JLabel();
  private JLabel loginHintLabel = new JLabel();
  private JLabel accountLabel = new JLabel();
  private JTextField accountField = new JTextField();
  private JPasswordField pinField = new JPasswordField();
  private JPasswordField pinRepeatField = new JPasswordField();
  private JLabel pinLabel = new JLabel();
  private JLabel repeatLabel = new JLabel();
  private IconButton okButton = new IconButton();
  private JPanel buttonPanel = new JPanel();

  public PinAccountCreatePanel() {
    super();
  }

  @Override
  public void onOpen()
  {
    super.onOpen();
    // With a null layout Swing does no positioning, so each component added below needs its own
    // setBounds call or it stays at zero size and never appears.
    this.setLayout(null);
    setBackground(new Color(241, 245, 245));
    setSize(630, 507);

    headerArrow.setRequestFocusEnabled(true);
    headerArrow.setVerticalTextPosition(SwingConstants.CENTER);
    headerArrow.setVerticalAlignment(SwingConstants.CENTER);
    headerArrow.setIconTextGap(4);
    headerArrow.setAlignmentY(0.5F);
    this.add(headerArrow);
    headerArrow.setBounds(0, 36, 13, 11);

    titleLabel.setText("Anlegen eines PIN-Zugangs:");
    this.add(titleLabel);
    titleLabel.setForeground(Color.black);
    titleLabel.setFont(new Font("Dialog", 1, 12));
    titleLabel.setBounds(15, 30, 595, 24);

    loginHintLabel.setText("Bitte geben Sie einen eindeutigen Zugangsbezeichner (Loginname) ein:");
    this.add(loginHintLabel);
    loginHintLabel.setForeground(Color.black);
    loginHintLabel.setFont(new Font("Dialog", 0, 12));
    loginHintLabel.setBounds(15, 133, 450, 24);

    accountLabel.setText("Zugangsbezeichner:");
    this.add(accountLabel);
    accountLabel.setForeground(Color.black);
    accountLabel.setFont(new Font("Dialog", 0, 12));
    accountLabel.setBounds(15, 159, 115, 24);

    this.add(accountField);
    accountField.setBounds(138, 161, 200, 21);

    this.add(pinField);
    pinField.setBounds(138, 201, 200, 21);

    this.add(pinRepeatField);
    pinRepeatField.setBounds(138, 227, 200, 21);

    pinLabel.setText("PIN Eingabe:");
    this.add(pinLabel);
    pinLabel.setForeground(Color.black);
    pinLabel.setFont(new Font("Dialog", 0, 12));
    pinLabel.setBounds(15, 199, 115, 24);

    repeatLabel.setText("Wiederholung:");
    this.add(repeatLabel);
    repeatLabel.setForeground(Color.black);
    repeatLabel.setFont(new Font("Dialog", 0, 12));
    repeatLabel.setBounds(15, 225, 115, 24);

    okButton.setText("OK");
    okButton.setActionCommand("OK");
    okButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    this.add(okButton);
    okButton.setBounds(528, 467, 80, 18);

    buttonPanel.setLayout(null);
    this.add(buttonPanel);
    buttonPanel.setBackground(new Color(241, 245, 245));
    buttonPanel.setBounds(0, 264, 613, 204);

    // Icon paths such as "gfx/pfeil.gif" are keys looked up through the signer context's
    // resources, so the resolver is set before each path or key.
    headerArrow.setIconResolver(getProcessMgr().getSignerContext().getResources());
    headerArrow.setNormalIconPath("gfx/pfeil.gif");

    okButton.setResolver(getProcessMgr().getSignerContext().getResources());
    okButton.setIconKey("gfx/b_anlegen_off.gif");
    okButton.setRolloverKey("gfx/b_anlegen_on.gif");

    // The listener reacts only to events whose source is okButton, so pressing OK is the single
    // route into createAccount.
    CreateButtonListener actionListener = new CreateButtonListener();
    okButton.addActionListener(actionListener);
  }

  class CreateButtonListener implements ActionListener {
    @Override
    public void actionPerformed(java.awt.event.ActionEvent ae) {
      if (ae.getSource() == okButton)
        createAccount(ae);
    }
  }

  @Override
  public void onShow() {
    // Focus goes to the name field first, and the admin service's selection is reset to no user id
    // before the limits are loaded.
    accountField.requestFocus();
    getAdminService().selectUserId((UserId) null);
    onResize();
  }

  @Override
  public void onResize() {
	// Each resize triggers a fresh fetch; a failed fetch keeps whatever limits were loaded before.
	loadPinTanAdmin();
    this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }
  
  /**
   * The process manager is cast to UserAdminPage, so this panel only works under a manager of that
   * type; otherwise the cast throws ClassCastException.
   */
  public UserAdminPage getAdminService() {
    return (UserAdminPage) super.getProcessMgr();
  }

  @Override
  public boolean isNextEnabled() {
    // Checks run in a fixed order and stop at the first failure: name present, limits loaded, name
    // length, PIN present, PIN length, repeat present, PIN and repeat equal.
    if (!checkNotEmpty(accountField.getText(), "den Namen"))
      return false;
    // A second attempt happens here because onShow's fetch may have failed; only if this one also
    // fails does the user get the retry message.
    if (pinAdmin == null)
      loadPinTanAdmin();
    if (pinAdmin == null) {
      MessageDialog md = new MessageDialog(
          (java.awt.Frame) getWindow(),
          "Die PIN-Vorgaben konnten nicht geladen werden. Bitte versuchen Sie es erneut.");
      md.setVisible(true);

      return false;
    }
    // Both bounds are inclusive: with limits 4 to 20, a 3-character name fails here, 4 and 20
    // pass, and 21 fails in the next check. Only the name field is cleared.
    if (pinAdmin.getAccountMinLength().intValue() > accountField.getText().length()) {
      MessageDialog md = new MessageDialog(
          (java.awt.Frame) getWindow(),
          "Die Länge des Account-Namens ist zu kurz. Bitte verwenden Sie einen Namen mit mindestens "
              + pinAdmin.getAccountMinLength().intValue()
              + " und höchstens "
              + pinAdmin.getAccountMaxLength().intValue()
              + " Zeichen. (Sie können diese Vorgaben in der Stammdatenverwaltung ändern: 'SecPKIServer-Verwaltung' -> 'PIN-Verwaltung')");
      md.setVisible(true);
      accountField.setText("");

      return false;
    }
    if (pinAdmin.getAccountMaxLength().intValue() < accountField.getText().length()) {
      MessageDialog md = new MessageDialog(
          (java.awt.Frame) getWindow(),
          "Die Länge des Account-Namens ist zu lang. Bitte verwenden Sie einen Namen mit mindestens "
              + pinAdmin.getAccountMinLength().intValue()
              + " und höchstens "
              + pinAdmin.getAccountMaxLength().intValue()
              + " Zeichen. (Sie können diese Vorgaben in der Stammdatenverwaltung ändern: 'SecPKIServer-Verwaltung' -> 'PIN-Verwaltung')");
      md.setVisible(true);
      accountField.setText("");

      return false;
    }
    if (!checkNotEmpty(pinField.getText(), "die erste PIN"))
      return false;
    // Example: a minimum of 5 and the PIN "1234" (length 4) fails here. Both PIN fields are
    // cleared so the repeat cannot hold a stale value.
    if (pinAdmin.getMinPinLength().intValue() > pinField.getText().length()) {
      MessageDialog md = new MessageDialog(
          (java.awt.Frame) getWindow(),
          "Die Länge der PIN ist zu kurz. Bitte verwenden Sie eine PIN mit mindestens "
              + pinAdmin.getMinPinLength().intValue()
              + " und höchstens "
              + pinAdmin.getMaxPinLength().intValue()
              + " Zeichen. (Sie können diese Vorgaben in der Stammdatenverwaltung ändern: 'SecPKIServer-Verwaltung' -> 'PIN-Verwaltung')");
      md.setVisible(true);
      pinField.setText("");
      pinRepeatField.setText("");

      return false;
    }
    if (pinAdmin.getMaxPinLength().intValue() < pinField.getText().length()) {
      MessageDialog md = new MessageDialog(
          (java.awt.Frame) getWindow(),
          "Die Länge der PIN ist zu lang. Bitte verwenden Sie eine PIN mit mindestens "
              + pinAdmin.getMinPinLength().intValue()
              + " und höchstens "
              + pinAdmin.getMaxPinLength().intValue()
              + " Zeichen. (Sie können diese Vorgaben in der Stammdatenverwaltung ändern: 'SecPKIServer-Verwaltung' -> 'PIN-Verwaltung')");
      md.setVisible(true);
      pinField.setText("");
      pinRepeatField.setText("");

      return false;
    }

    if (!checkNotEmpty(pinRepeatField.getText(), "die Wiederholung der ersten PIN"))
      return false;
    // Equality is checked only after the first PIN has passed its length limits, so a mismatch is
    // reported only for a PIN of valid length. Both fields are cleared again.
    if (!pinField.getText().equals(pinRepeatField.getText())) {
      MessageDialog md = new MessageDialog(
        (java.awt.Frame) getWindow(),
          "Die Eingabe der ersten PIN und die Wiederholung sind nicht identisch. Bitte wiederholen Sie die Eingabe. Danke.");
      md.setVisible(true);
      pinField.setText("");
      pinRepeatField.setText("");

      return false;
    }

    return true;
  }

  /**
   * Validation, including its modal dialogs, finishes on the calling thread before the thread
   * starts. The server call therefore never runs with unchecked input.
   */
  final void createAccount(ActionEvent e) {
    if (isNextEnabled()) {
      CreatePinAccountThread thread = new CreatePinAccountThread();
      thread.setPriority(Thread.NORM_PRIORITY);
      thread.start();
    }
  }

  /**
   * The owner is cast to AppController. A null response or a non-zero status code leaves pinAdmin
   * unchanged, so an earlier successful load survives a failed refresh.
   */
  private final void loadPinTanAdmin() {
    ResGetPinTanAdminAdmin resPinTanAdmin =
            ((AppController) this.getProcessMgr().getOwner()).fetchPinTanAdmin();
        if (null != resPinTanAdmin && 0 == resPinTanAdmin.getStatusCode()) {
          pinAdmin =  resPinTanAdmin.getPinTanAdmin();
        }
  }

  /**
   * The wait cursor stays on while the server call runs off the calling thread. The cursor is
   * reset on both success and a failed status, but not if the call throws.
   */
  class CreatePinAccountThread extends Thread {
    @Override
    public void run() {
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      // The PIN is passed first and the account name second.
      ResCreateAccount resCreateAccount = getAdminService().createAccount(
          pinField.getText(), accountField.getText());
      // Only a non-null response with status 0 moves on. Otherwise the panel stays open with its
      // field contents intact and shows no message from here.
      if (resCreateAccount != null && 0 == resCreateAccount.getStatusCode()) {
        Pin p = resCreateAccount.getPin();
        // The selection is a fresh UserId carrying only the id taken from the returned Pin.
        UserId userId = new UserId();
        userId.setUserIdId(p.getUserIdId());
        getAdminService().selectUserId(userId);
        selectProcess("UserIdMenu");
      }
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
  }
}
