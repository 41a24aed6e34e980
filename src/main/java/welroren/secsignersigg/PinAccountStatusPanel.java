/*
 * Shows a user's PIN account page with two buttons: one starts the PIN error process and the other
 * the PIN change process, while Back returns to the account survey. onOpen places the components
 * at fixed pixel positions and wires both buttons to one shared listener, which dispatches on the
 * event source. onShow rewrites the title on each display with the current user id from the
 * UserAdminPage controller and the tenant short name from the client's connection.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * PIN account status view.
 */
public class PinAccountStatusPanel extends BottomButtonsLayout {

    ImageLabel arrowIcon = new ImageLabel();

    JLabel titleLabel = new JLabel();

    IconButton pinErrorButton = new IconButton();

    IconButton changePinButton = new IconButton();

    WrappedLabel accountPinErrorsLabel = new WrappedLabel();

    JLabel changePinLabel = new JLabel();

    @Override
    public void onOpen() {
        super.onOpen();
        setLayout(null);
        setBackground(new Color(241, 245, 245));
        setSize(630, 507);

        arrowIcon.setText("jsecIconLabel");
        add(arrowIcon);
        arrowIcon.setBounds(0, 36, 13, 11);

        titleLabel.setText("Status und Bearbeitung des Pin-Zuganges des Benutzers:");
        add(titleLabel);
        titleLabel.setForeground(Color.black);
        titleLabel.setFont(new Font("Dialog", Font.BOLD, 12));
        titleLabel.setBounds(15, 30, 600, 24);

        pinErrorButton.setText("Pin Error");
        // Both buttons carry the same action command string, so the listener cannot tell them
        // apart by command and compares the event source instead.
        pinErrorButton.setActionCommand("Zugänge aktualisieren");
        pinErrorButton.setContentAreaFilled(true);
        pinErrorButton.setOpaque(true);
        pinErrorButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(pinErrorButton);
        pinErrorButton.setBackground(new Color(32, 40, 96));
        pinErrorButton.setForeground(Color.white);
        pinErrorButton.setFont(new Font("Dialog", Font.BOLD, 12));
        pinErrorButton.setBounds(348, 192, 150, 24);

        changePinButton.setText("Pin ändern");
        changePinButton.setActionCommand("Zugänge aktualisieren");
        changePinButton.setContentAreaFilled(true);
        changePinButton.setOpaque(true);
        changePinButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(changePinButton);
        changePinButton.setBackground(new Color(32, 40, 96));
        changePinButton.setForeground(Color.white);
        changePinButton.setFont(new Font("Dialog", Font.BOLD, 12));
        changePinButton.setBounds(348, 228, 150, 24);

        // backButton comes from BottomButtonsLayout; here it is moved to the bottom-left corner of
        // the 630 by 507 panel.
        backButton.setBounds(12, 467, 80, 20);

        accountPinErrorsLabel.setText("Liste aller Pin-Fehler für diesen Account:");
        accountPinErrorsLabel.setAlignment(2);
        accountPinErrorsLabel.setLayout(null);
        add(accountPinErrorsLabel);
        accountPinErrorsLabel.setForeground(Color.black);
        accountPinErrorsLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        accountPinErrorsLabel.setBounds(12, 188, 324, 36);

        changePinLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        changePinLabel.setText("Ändern der Pin für diesen Account");
        add(changePinLabel);
        changePinLabel.setForeground(Color.black);
        changePinLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        changePinLabel.setBounds(15, 225, 320, 18);

        arrowIcon.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
        arrowIcon.setNormalIconPath("gfx/pfeil.gif");
        // Each button gets an off image as its icon key and an on image as its rollover key, both
        // resolved through the client's resources.
        pinErrorButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
        pinErrorButton.setIconKey("gfx/b_pin_error_off.gif");
        pinErrorButton.setRolloverKey("gfx/b_pin_error_on.gif");
        changePinButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
        changePinButton.setIconKey("gfx/b_change_pin_off.gif");
        changePinButton.setRolloverKey("gfx/b_change_pin_on.gif");

        // A single listener instance serves both buttons; it works because it compares each event
        // source by identity with the two button fields.
        ButtonActionListener l = new ButtonActionListener();
        pinErrorButton.addActionListener(l);
        changePinButton.addActionListener(l);

    }

    @Override
    public void onClose() {
        super.onClose();
    }

    @Override
    public void onShow() {
        // The tenant is read again on each show, so the title follows the current connection; user
        // "u1" with tenant "T" gives "…des Benutzers 'u1' für den Mandanten 'T':".
        String tenant = getProcessMgr().getSecPkiClient().getSecCom().getOrgShortName();
        this.titleLabel.setText("Status und Bearbeitung des Pin-Zuganges des Benutzers '" + getContext().getUserId()
                + "' für den Mandanten '" + tenant + "':");
    }

    /**
     * The cast throws ClassCastException when the process manager is not a UserAdminPage, which
     * also makes onShow fail.
     */
    public UserAdminPage getContext() {
        return (UserAdminPage) super.getProcessMgr();
    }

    /**
     * Passes the process id "UserIdPinError" to selectProcess; the event argument is not used.
     */
    final void onPinErrorClicked(ActionEvent evt) {
        selectProcess("UserIdPinError");
    }

    /**
     * Passes the process id "UserIdChangePin" to selectProcess; the event argument is not used.
     */
    final void onChangePinClicked(ActionEvent evt) {
        selectProcess("UserIdChangePin");
    }

    @Override
    public void beforeBack() {
        selectProcess("UserIdAccountSurvey");
    }

    class ButtonActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent evt) {
            // Events from any source other than the two button fields are ignored.
            Object src = evt.getSource();
            if (src == pinErrorButton) {
                onPinErrorClicked(evt);
            }
            else if (src == changePinButton) {
                onChangePinClicked(evt);
            }
        }
    }

}
