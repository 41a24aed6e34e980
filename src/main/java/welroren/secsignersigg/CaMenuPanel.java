/*
 * Menu page for one selected trust center that sends the user on to its sub-pages. onOpen lays out
 * description labels and buttons in fixed pixel rows and adds the OCSP row only when the
 * AppOptions setting allows it. It also gives each button rollover icons and routes all six
 * buttons through one MenuActionListener, which maps each click to a selectProcess call with a
 * fixed process name. onShow delegates to onResize, which refreshes the title from the selected CA
 * while the navigation buttons are briefly disabled.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import welroren.secpki.bo.TrustedCA;

public class CaMenuPanel extends BottomButtonsLayout {

    IconButton ldapButton = new IconButton();
    JLabel titleLabel = new JLabel();
    ImageLabel arrowIcon = new ImageLabel();
    JLabel caLabel = new JLabel();
    JLabel crlLabel = new JLabel();
    IconButton crlButton = new IconButton();
    IconButton certButton = new IconButton();
    WrappedLabel caServiceLabel = new WrappedLabel();
    IconButton ocspButton = new IconButton();
    WrappedLabel ocspLabel = new WrappedLabel();
    WrappedLabel generalLabel = new WrappedLabel();
    IconButton generalButton = new IconButton();
    IconButton editButton = new IconButton();
    WrappedLabel editLabel = new WrappedLabel();

    @Override
    public void onOpen() {
        super.onOpen();
        // With a null layout each component keeps its fixed bounds. Descriptions run from about x
        // 12 to x 336 and buttons start at x 348, and each description pairs with the button at
        // nearly the same y: edit 115/112, LDAP 149/152, certificates 225/228, CRL 261/264, OCSP
        // 297/300 and general 372/372.
        setLayout(null);
        setBackground(new Color(241, 245, 245));
        setSize(539, 460);
        ldapButton.setText("LDAP-Dienste");
        ldapButton.setContentAreaFilled(true);
        ldapButton.setOpaque(true);
        ldapButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(ldapButton);
        ldapButton.setBackground(Color.lightGray);
        // The LDAP button shares its row with caServiceLabel at y 149, not with crlLabel.
        ldapButton.setBounds(348, 152, 150, 20);
        add(titleLabel);
        titleLabel.setForeground(Color.black);
        // Font style 1 is Font.BOLD; the descriptions use 0, which is Font.PLAIN.
        titleLabel.setFont(new Font("Dialog", 1, 12));
        titleLabel.setBounds(15, 30, 500, 24);
        arrowIcon.setText("jsecIconLabel");
        add(arrowIcon);
        arrowIcon.setBounds(0, 36, 13, 11);
        // The two JLabel descriptions are right-aligned and 18 pixels high, so their text ends
        // next to the buttons. The WrappedLabel descriptions below are left-aligned and 36 pixels
        // high.
        caLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        caLabel.setText("Verwaltung der Root- und CA-Zertifikate des Trustcenters:");
        add(caLabel);
        caLabel.setForeground(Color.black);
        caLabel.setFont(new Font("Dialog", 0, 12));
        caLabel.setBounds(15, 225, 320, 18);
        crlLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        crlLabel.setText("Verwaltung der Sperrlisten (CRL) des Trustcenters:");
        add(crlLabel);
        crlLabel.setForeground(Color.black);
        crlLabel.setFont(new Font("Dialog", 0, 12));
        crlLabel.setBounds(15, 261, 320, 18);
        crlButton.setText("Sperrlisten");
        crlButton.setContentAreaFilled(true);
        crlButton.setOpaque(true);
        crlButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(crlButton);
        crlButton.setBackground(Color.lightGray);
        crlButton.setBounds(348, 264, 150, 20);
        certButton.setText("Verwaltung Zertifikate");
        certButton.setContentAreaFilled(true);
        certButton.setOpaque(true);
        certButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(certButton);
        certButton.setBackground(Color.lightGray);
        certButton.setBounds(348, 228, 150, 20);
        caServiceLabel.setText("Verwaltung der Dienstadressen zum Bezug von Sperrlisten (CRLs):");
        caServiceLabel.setAlignment(SwingConstants.LEFT);
        caServiceLabel.setLayout(null);
        add(caServiceLabel);
        caServiceLabel.setForeground(Color.black);
        caServiceLabel.setFont(new Font("Dialog", 0, 12));
        caServiceLabel.setBounds(12, 149, 324, 36);

        // OCSP controls are only shown when enabled in the settings
        if (((AppOptions) getContext().getSignerContext().getOptions()).isOcspAddressDialogEnabled()) {
            ocspButton.setText("OCSP-Dienste");
            ocspButton.setContentAreaFilled(true);
            ocspButton.setOpaque(true);
            ocspButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            add(ocspButton);
            ocspButton.setBackground(Color.lightGray);
            ocspButton.setBounds(348, 300, 150, 20);
            ocspLabel.setText("Verwaltung der Dienstadressen zum Überprüfen von Zertifikaten mit dem Protokoll OCSP:");
            ocspLabel.setAlignment(SwingConstants.LEFT);
            ocspLabel.setLayout(null);
            add(ocspLabel);
            ocspLabel.setForeground(Color.black);
            ocspLabel.setFont(new Font("Dialog", 0, 12));
            ocspLabel.setBounds(12, 297, 320, 36);
        }
        generalLabel.setText("Verwaltung der allgemeinen Einstellungen und abweichender Prüfmethoden:");
        generalLabel.setAlignment(SwingConstants.LEFT);
        generalLabel.setLayout(null);
        add(generalLabel);
        generalLabel.setForeground(Color.black);
        generalLabel.setFont(new Font("Dialog", 0, 12));
        generalLabel.setBounds(12, 372, 320, 36);
        generalButton.setText("Allgemeine Dienste");
        generalButton.setContentAreaFilled(true);
        generalButton.setOpaque(true);
        generalButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(generalButton);
        generalButton.setBackground(Color.lightGray);
        generalButton.setBounds(348, 372, 150, 20);
        editButton.setText("Bearbeiten");
        editButton.setContentAreaFilled(true);
        editButton.setOpaque(true);
        editButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(editButton);
        editButton.setBackground(Color.lightGray);
        editButton.setBounds(348, 112, 150, 20);
        editLabel.setText("Bearbeiten der Beschreibung des Trustcenters:");
        editLabel.setAlignment(SwingConstants.LEFT);
        editLabel.setLayout(null);
        add(editLabel);
        editLabel.setForeground(Color.black);
        editLabel.setFont(new Font("Dialog", 0, 12));
        editLabel.setBounds(12, 115, 324, 36);
        // Each button gets an off image and a rollover image, and all of them are resolved through
        // the signer context's resources.
        arrowIcon.setIconResolver(getProcessMgr().getSignerContext().getResources());
        arrowIcon.setNormalIconPath("gfx/pfeil.gif");
        editButton.setResolver(getProcessMgr().getSignerContext().getResources());
        editButton.setIconKey("gfx/b_ca_edit_off.gif");
        editButton.setRolloverKey("gfx/b_ca_edit_on.gif");
        certButton.setResolver(getProcessMgr().getSignerContext().getResources());
        certButton.setIconKey("gfx/b_admin_zertifikate_off.gif");
        certButton.setRolloverKey("gfx/b_admin_zertifikate_on.gif");
        ldapButton.setResolver(getProcessMgr().getSignerContext().getResources());
        ldapButton.setIconKey("gfx/b_allgemine_dienste_off.gif");
        ldapButton.setRolloverKey("gfx/b_allgemine_dienste_on.gif");
        crlButton.setResolver(getProcessMgr().getSignerContext().getResources());
        crlButton.setIconKey("gfx/b_admin_sperrlisten_off.gif");
        crlButton.setRolloverKey("gfx/b_admin_sperrlisten_on.gif");
        ocspButton.setResolver(getProcessMgr().getSignerContext().getResources());
        ocspButton.setIconKey("gfx/b_ocsp_dienste_off.gif");
        ocspButton.setRolloverKey("gfx/b_ocsp_dienste_on.gif");
        generalButton.setResolver(getProcessMgr().getSignerContext().getResources());
        generalButton.setIconKey("gfx/b_einstellungen_lang_off.gif");
        generalButton.setRolloverKey("gfx/b_einstellungen_lang_on.gif");
        // A single listener is shared by all six buttons, and it tells them apart by comparing the
        // event source by reference.
        MenuActionListener listener = new MenuActionListener();
        certButton.addActionListener(listener);
        ldapButton.addActionListener(listener);
        crlButton.addActionListener(listener);
        ocspButton.addActionListener(listener);
        generalButton.addActionListener(listener);
        editButton.addActionListener(listener);
    }

    @Override
    public void onShow() {
        // Showing the page runs the same refresh as a resize, so the title is rebuilt from the
        // selected CA each time the page appears.
        onResize();
    }

    @Override
    public void onResize() {
        Cursor cursor = getCursor();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // The five service buttons plus Back and Next are disabled and the wait cursor is set
        // while the selected CA is read, then all of them are restored at the end of the method.
        // editButton is not part of this toggle.
        crlButton.setEnabled(false);
        ocspButton.setEnabled(false);
        ldapButton.setEnabled(false);
        generalButton.setEnabled(false);
        certButton.setEnabled(false);
        getBackButton().setEnabled(false);
        getNextButton().setEnabled(false);
        TrustedCA trustedCa = getContext().getSelectedCa();
        // With no selected CA the title keeps its previous text. That text is empty until a CA has
        // been present once, because onOpen never sets it.
        if(trustedCa != null) {
            titleLabel.setText("Administration der Trustcenterdienste für '" + trustedCa.getName() + "':");
        }

        crlButton.setEnabled(true);
        ocspButton.setEnabled(true);
        ldapButton.setEnabled(true);
        generalButton.setEnabled(true);
        certButton.setEnabled(true);
        getBackButton().setEnabled(true);
        getNextButton().setEnabled(true);
        setCursor(cursor);
    }

    public CaAdminPages getContext() {
        // Throws ClassCastException if the process manager is not a CaAdminPages.
        return (CaAdminPages)super.getProcessMgr();
    }

    final void onCertificates(ActionEvent actionevent) {
        selectProcess("CACertSurvey");
    }

    final void onLdap(ActionEvent actionevent) {
        selectProcess("CAAdminLDAP1");
    }

    final void onCrl(ActionEvent actionevent) {
        selectProcess("CRLMenu");
    }

    final void onOcsp(ActionEvent actionevent) {
        selectProcess("CAAdminOCSP");
    }

    final void onGeneral(ActionEvent actionevent) {
        selectProcess("CAAdminAllgemein");
    }

    /**
     * The Bearbeiten button is routed here, and it selects the CANew process.
     */
    final void onNewCa(ActionEvent actionevent) {
        selectProcess("CANew");
    }

    class MenuActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent actionevent) {
            Object source = actionevent.getSource();
            // A source that matches none of the six buttons is ignored. Because the checks compare
            // references, each button must be the same instance that received this listener in
            // onOpen.
            if(source == certButton)
                onCertificates(actionevent);
            else if(source == ldapButton)
                onLdap(actionevent);
            else if(source == crlButton)
                onCrl(actionevent);
            else if(source == ocspButton)
                onOcsp(actionevent);
            else if(source == generalButton)
                onGeneral(actionevent);
            else if(source == editButton)
                onNewCa(actionevent);
        }

    }

}
