/*
 * Builds and drives one page of a Swing wizard that shows the result of checking a signature, a
 * standalone timestamp or a single certificate, and lets the user move between several signatures
 * and their signers. initLayout places every component at fixed coordinates and wires all controls
 * to one ButtonListener. onShow then either calls refresh directly or goes through
 * showSignatureAt, which first selects a signature and signer on the shared SignatureModel.
 * refresh loads names, certificate, roles and dates from the model and calls verifyAndDisplay to
 * turn the verification level into text, icon and fonts, after which it may start an OCSP thread,
 * save reports or advance automatically. The state tying these steps together is the model's
 * current signature and signer position plus the flags showingSummary, certificateProvided,
 * saveMode and reportsSaved.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public
class VerifySignatureDialog extends WizardDialog {
    /**
     * Application context fetched in initLayout; it supplies the settings, the GUI factory for
     * every message dialog and saveBytes, so the methods that report errors need initLayout to
     * have run first.
     */
    private SignerApplication frameManager;
    private ConfigOptions settings;

    /**
     * Certificate currently shown: the signer certificate of the selected signature, the signer of
     * a standalone timestamp, or the one certificate given for certificate-only checking.
     * exportCertificate, the OCSP thread and refresh's transform check all read it, and it is set
     * to null when the container lookup throws.
     */
    private X509Cert certificate;
    /**
     * Recomputed in initLayout as true when getWidth() is below 2. It chooses between the two y
     * positions of each row, decides whether the navigation row is built, and decides whether
     * FinishThread also calls flush.
     */
    private boolean singleSignature = true;
    /**
     * Combined level for the summary page: -1 means not yet computed, 1 means every checked
     * signature reported level 1, and 2 means at least one did not. showSignatureAt computes it
     * only on the first visit to the summary.
     */
    private int overallStatus = -1;

    /**
     * True while index -1, the summary of all signatures, is shown. refresh passes its negation to
     * setContentVisible, and the detail widgets made visible later also test it, so they stay
     * hidden on the summary.
     */
    private boolean showingSummary;
    /**
     * Set when refresh takes the certificate-only branch. It makes refresh skip the signing-date
     * block and switches the summary text key in verifyAndDisplay; no code here sets it back to
     * false.
     */
    private boolean certificateProvided;
    /**
     * These three flags are read from the settings in initLayout. setContentVisible ANDs each one
     * with its own visibility argument, so a feature switched off in the settings stays hidden on
     * every page.
     */
    private boolean hasCertificateDetails = true;
    private boolean documentButtonEnabled = true;
    private boolean onlineCheckEnabled = true;

    /**
     * Becomes true when refresh relabels nextButton as a save button for a decrypted document.
     * advanceOrFinish then finishes at once instead of moving on to the next signature.
     */
    private boolean saveMode;
    /**
     * Guards the automatic report save so that it runs at most once per dialog, even though
     * refresh runs again on every navigation step.
     */
    private boolean reportsSaved;

    // Components
    private JLabel infoPanel = new JLabel();
    /**
     * Assigned in initLayout and null until then, which is why repaint checks signButton and
     * nextButton for null before moving them.
     */
    private IconButton showDocumentButton;
    private IconButton showSignatureButton;
    private IconButton showCertDetailsButton;
    private IconButton onlineCheckButton;
    private JLabel summaryLabel = new JLabel();
    private IconButton nextButton;
    private IconButton signButton;

    private JLabel signerTitleLabel = new JLabel();
    private JLabel certificateNameLabel = new JLabel();
    private JLabel trustedLabel = new JLabel();
    private JLabel dateTitleLabel = new JLabel();
    private JLabel signingDateLabel = new JLabel();
    private JLabel reportLabel = new JLabel();
    private IconButton detailsButton;
    private IconButton saveReportButton;
    private IconButton showReportButton;

    private JLabel signerInfoPanel = new JLabel();
    private ImageLabel summaryArrow = new ImageLabel();
    private ImageLabel certArrow = new ImageLabel();
    private JLabel resultDateLabel = new JLabel();
    private JLabel timestampLabel = new JLabel();
    private ImageLabel statusIcon = new ImageLabel();
    private JLabel onlineCheckPanel = new JLabel();
    private ImageLabel docArrow = new ImageLabel();

    private JScrollPane listScroll = new JScrollPane();
    private JList<String> detailsList = new JList<>();
    private JLabel validityReasonLabel = new JLabel();
    private JLabel validityTitleLabel = new JLabel();
    private JLabel warningLabel = new JLabel();
    private JLabel signerNameLabel = new JLabel();
    private JLabel documentNameLabel = new JLabel();
    private JLabel errorLabel = new JLabel();

    // navigation panel
    private JPanel navigationPanel = new JPanel();
    /**
     * The navigation widgets are added to navigationPanel, and the panel to the dialog, only when
     * there are several signatures. With a single signature they exist but have no parent, so the
     * visibility calls in setContentVisible have no effect on screen.
     */
    private IconButton prevSignatureButton = new IconButton();
    private IconButton nextSignatureButton = new IconButton();
    private JLabel signatureTitleLabel = new JLabel();
    private JLabel ofLabel = new JLabel();
    private JLabel countLabel = new JLabel();
    private JTextField indexField = new JTextField();
    private IconButton firstSignatureButton = new IconButton();
    private IconButton lastSignatureButton = new IconButton();
    /**
     * Made visible only on the summary page, because setContentVisible shows it when the detail
     * content is hidden. Pressing it opens the first signature, index 0.
     */
    private IconButton verifyDetailsButton;
    private JLabel signedByLabel = new JLabel(SecSignerPanel.getString(60002006) + ":");
    private JLabel signatureListLabel = new JLabel(); // text for summary pane
    /**
     * Starts hidden. showSignatureAt shows it when the selected signature has a signer after the
     * current one, and pressing it moves to that signer within the same signature.
     */
    private IconButton nextSignerButton;

    //
    // CONSTRUCTION
    //

    @Override
    public
    void initLayout() {
        // The base layout runs first. The context and settings are then fetched once and kept for
        // all later methods.
        super.initLayout();
        this.frameManager = getProcessMgr().getContext();
        this.settings = this.frameManager.getSettings();

        // With no layout manager, every component below is placed with setBounds or setLocation,
        // so any new component needs explicit coordinates.
        setLayout(null);

        this.showDocumentButton = theme.createButtonWithFallback(
            "gfx/b_signaturdokument_anzeigen_off.gif",
            "gfx/b_signaturdokument_anzeigen_on.gif",
            SecSignerPanel.getString(10250002), 168);

        this.showSignatureButton = theme.createButtonWithFallback(
            "gfx/b_signatur_anzeigen_off.gif",
            "gfx/b_signatur_anzeigen_on.gif",
            SecSignerPanel.getString(91000022), 168);

        this.showCertDetailsButton = theme.createButtonWithFallback(
            "gfx/b_signaturzertifikatdetails_off.gif",
            "gfx/b_signaturzertifikatdetails_on.gif",
            SecSignerPanel.getString(91000027), 168);

        this.onlineCheckButton = theme.createButtonWithFallback(
            "gfx/b_online_zertifikat_ueberpruefung_off.gif",
            "gfx/b_online_zertifikat_ueberpruefung_on.gif",
            SecSignerPanel.getString(91000054), 168);

        this.nextButton = theme.createOkButton(60);

        this.signButton = theme.createButtonWithFallback(
            "gfx/b_signieren_off.gif",
            "gfx/b_signieren_on.gif",
            SecSignerPanel.getString(91000028), 103);

        this.detailsButton = theme.createButtonWithFallback(
            "gfx/b_details_off.gif",
            "gfx/b_details_on.gif",
            SecSignerPanel.getString(91000008), 71);

        this.saveReportButton = theme.createButtonWithFallback(
            "gfx/b_save_report_off.gif",
            "gfx/b_save_report_on.gif",
            SecSignerPanel.getString(91000019), 157);

        this.showReportButton = theme.createButtonWithFallback(
            "gfx/b_show_report_off.gif",
            "gfx/b_show_report_on.gif",
            SecSignerPanel.getString(91000021), 157);

        this.verifyDetailsButton = theme.createButtonWithFallback(
            "gfx/b_details_off.gif",
            "gfx/b_details_on.gif",
            SecSignerPanel.getString(91000008), 71);

        this.nextSignerButton = theme.createTextButton(SecSignerPanel.getString(91000056), 166);

        // y moves the upper rows. With bottomLineEnabled false, y starts at 35, and each later
        // section reduces it by d before placing its row. For a single signature this gives
        // summary arrow 49-35=14, signer 68-30=38, date 88-25=63, timestamp 108-20=88, validity
        // 128-15=113 and warnings 152-10=142. From the report row onward the positions no longer
        // use y.
        int y = bottomLineEnabled ? 0 : 35;
        int d = 5;
        // Zero signatures also count as single. That is the case refresh handles as key, timestamp
        // or certificate-only checking, so no navigation row is built for it.
        this.singleSignature = 2 > getModel().getWidth();

        // Several signatures: the navigation row, the summary labels and verifyDetailsButton are
        // built, and each row below uses the larger value in its ternary, for example 78 instead
        // of 49 for the summary arrow.
        if (!this.singleSignature) {
            this.navigationPanel.setLayout(null);
            this.navigationPanel.setBackground(dialogBackgroundColor);
            this.navigationPanel.setFont(normalFont);

            this.prevSignatureButton.setFont(smallBoldFont);
            this.prevSignatureButton.setBounds(90, 7, 15, 12);
            this.prevSignatureButton.setCursor(handCursor);
            this.prevSignatureButton.setToolTipText("f");
            this.navigationPanel.add(this.prevSignatureButton);

            this.nextSignatureButton.setFont(smallBoldFont);
            this.nextSignatureButton.setBounds(230, 7, 15, 12);
            this.nextSignatureButton.setToolTipText(">");
            this.nextSignatureButton.setCursor(handCursor);
            this.navigationPanel.add(this.nextSignatureButton);

            this.nextSignerButton.setFont(smallBoldFont);
            this.nextSignerButton.setToolTipText("s");
            this.nextSignerButton.setLocation(360, 4);
            this.nextSignerButton.setVisible(false);
            this.navigationPanel.add(this.nextSignerButton);

            this.signatureTitleLabel.setFont(normalFont);
            this.signatureTitleLabel.setText(SecSignerPanel.getString(10400002));
            this.signatureTitleLabel.setBounds(0, 0, 60, 24);
            this.navigationPanel.add(this.signatureTitleLabel);

            this.ofLabel.setFont(normalFont);
            this.ofLabel.setText(SecSignerPanel.getString(10400004));
            this.ofLabel.setBounds(150, 0, 25, 24);
            this.navigationPanel.add(this.ofLabel);

            this.countLabel.setFont(smallBoldFont);
            this.countLabel.setBounds(180, 0, 40, 24);
            this.countLabel.setText("");
            this.navigationPanel.add(this.countLabel);

            this.indexField.setBounds(110, 2, 30, 20);
            this.indexField.setText("");
            this.navigationPanel.add(this.indexField);

            this.firstSignatureButton.setFont(smallBoldFont);
            this.firstSignatureButton.setBounds(70, 7, 20, 12);
            this.firstSignatureButton.setToolTipText(">");
            this.firstSignatureButton.setCursor(handCursor);
            this.navigationPanel.add(this.firstSignatureButton);

            this.lastSignatureButton.setFont(smallBoldFont);
            this.lastSignatureButton.setBounds(250, 7, 20, 12);
            this.lastSignatureButton.setToolTipText("l");
            this.lastSignatureButton.setCursor(handCursor);
            this.navigationPanel.add(this.lastSignatureButton);

            this.navigationPanel.setBounds(15, 49 - y, 537, 24);
            this.navigationPanel.setVisible(true);
            add(this.navigationPanel);

            this.infoPanel.setFont(smallBoldFont);
            setFont(smallBoldFont);

            this.signedByLabel.setFont(smallBoldFont);
            this.signedByLabel.setBounds(15, 73, 275, 20);
            add(this.signedByLabel);

            this.signatureListLabel.setFont(smallBoldFont);
            this.signatureListLabel.setBounds(295, 73, 280, 20);
            add(this.signatureListLabel);

            this.verifyDetailsButton.setLocation(289, 107);
            add(this.verifyDetailsButton);
        }

        this.summaryArrow.setBounds(0, (this.singleSignature ? 49 : 78) - y, 13, 11);
        add(this.summaryArrow);

        this.infoPanel.setFont(smallBoldFont);
        this.infoPanel.setBounds(15, (this.singleSignature ? 47 : 76) - y, 170, 20);
        this.infoPanel.setVisible(false);
        add(this.infoPanel);

        this.statusIcon.setBounds(189, (this.singleSignature ? 47 : 76) - y, 16, 16);
        add(this.statusIcon);

        this.summaryLabel.setFont(smallBoldFont);
        this.summaryLabel.setBounds(210, (this.singleSignature ? 44 : 73) - y, 400, 20);
        add(this.summaryLabel);

        // signer's certificate

        if (y > 0) y -= d;
        this.signerTitleLabel.setFont(normalFont);
        this.signerTitleLabel.setBounds(30, (this.singleSignature ? 68 : 97) - y, 140, 20);
        add(this.signerTitleLabel);

        this.certificateNameLabel.setFont(italicFont);
        this.certificateNameLabel.setBounds(189, (this.singleSignature ? 68 : 97) - y, 185, 20);
        add(this.certificateNameLabel);

        this.trustedLabel.setFont(smallBoldFont);
        // trustedLabel sits at the same spot as certificateNameLabel. For a qualified certificate,
        // refresh moves the name label right by this label's text width so the two read as one
        // line.
        this.trustedLabel.setBounds(189, (this.singleSignature ? 68 : 97) - y, 310, 20);
        this.trustedLabel.setVisible(false);
        add(this.trustedLabel);

        // signing date

        if (y > 0) y -= d;
        this.dateTitleLabel.setFont(normalFont);
        this.dateTitleLabel.setBounds(30, (this.singleSignature ? 88 : 117) - y, 159, 20);
        add(this.dateTitleLabel);

        this.signingDateLabel.setFont(italicFont);
        this.signingDateLabel.setBounds(189, (this.singleSignature ? 88 : 117) - y, 400, 20);
        add(this.signingDateLabel);

        if (y > 0) y -= d;
        this.timestampLabel.setFont(normalFont);
        this.timestampLabel.setBounds(30, (this.singleSignature ? 108 : 137) - y, 140, 20);
        add(this.timestampLabel);

        this.resultDateLabel.setFont(italicFont);
        this.resultDateLabel.setBounds(189, (this.singleSignature ? 108 : 137) - y, 390, 20);
        add(this.resultDateLabel);

        // validation result

        if (y > 0) y -= d;
        this.validityTitleLabel.setFont(smallBoldFont);
        this.validityTitleLabel.setBounds(30, (this.singleSignature ? 128 : 157) - y, 158, 20);
        add(this.validityTitleLabel);

        this.validityReasonLabel.setBounds(189, (this.singleSignature ? 128 : 157) - y, 393, 20);
        this.validityReasonLabel.setFont(smallBoldFont);
        add(this.validityReasonLabel);

        // warnings

        if (y > 0) y -= d;
        this.warningLabel.setBounds(30, (this.singleSignature ? 152 : 181) - y, 550, 20);
        this.warningLabel.setFont(italicFont);
        add(this.warningLabel);

        // b adds the configured row spacing h once per lower section. With h = 10, the signature
        // row moves down 10, the certificate row 20, the online row 30 and the signer-info row 40.
        int b = 0;
        int h = this.settings.getRowSpacing();
        this.reportLabel.setFont(normalFont);
        this.reportLabel.setBounds(30, this.singleSignature ? 168 : 178, 159, 20);
        add(this.reportLabel);

        int w = getProcessMgr().getContentWidth();
        // The list width is the content width minus 410, so a content width of 790 gives 380. That
        // matches the minimum setCertificateDetails enforces and the width repaint computes.
        this.listScroll.setBounds(189, this.singleSignature ? 168 : 187, w - 410, 40);
        this.listScroll.setVisible(false);
        add(this.listScroll);
        // Adding the list to the viewport makes it the scroll pane's view. setCertificateDetails
        // fills it with the role strings.
        this.listScroll.getViewport().add(this.detailsList);

        // signed document

        this.showDocumentButton.setLocation(15, this.singleSignature ? 208 : 234);
        // Only the flag is stored here. The button's visibility is applied later by
        // setContentVisible during refresh.
        this.documentButtonEnabled = this.settings.isShowDisplayDocButton();
        add(this.showDocumentButton);

        b += h;
        // t centres the 20-pixel name labels on the button: a 24-pixel button gives t = 24/2-9 =
        // 3, and any button 18 pixels or shorter gives 0. It shifts documentNameLabel,
        // signerNameLabel and errorLabel.
        int t = this.showDocumentButton.getHeight() > 18 ? this.showDocumentButton.getHeight() / 2 - 9 : 0;

        this.documentNameLabel.setFont(normalFont);
        this.documentNameLabel.setLabelFor(this.detailsList);
        this.documentNameLabel.setBounds(189, (this.singleSignature ? 204 : 230) + t, 390, 20);
        add(this.documentNameLabel);

        // signature

        this.showSignatureButton.setLocation(15, (this.singleSignature ? 233 : 256) + b);
        add(this.showSignatureButton);

        this.signerNameLabel.setFont(normalFont);
        this.signerNameLabel.setLabelFor(this.detailsList);
        this.signerNameLabel.setBounds(189, (this.singleSignature ? 229 : 252) + b + t, 390, 20);
        add(this.signerNameLabel);

        // certificate

        b += h;
        this.hasCertificateDetails = this.settings.isShowVerificationDetails();
        this.showCertDetailsButton.setLocation(15, (this.singleSignature ? 258 : 278) + b);
        this.showCertDetailsButton.setVisible(this.hasCertificateDetails);
        add(this.showCertDetailsButton);

        Color c = this.settings.getDisplayProfessionColor();
        this.errorLabel.setFont(normalFont);
        this.errorLabel.setForeground(c);
        this.errorLabel.setBounds(189, (this.singleSignature ? 254 : 274) + b + t, 390, 20);
        this.errorLabel.setVisible(false);
        add(this.errorLabel);

        // When profession display is on, errorLabel is used to show the signer's profession in
        // bold. verifyAndDisplay can later overwrite it with the validity error text and colour.
        if (this.settings.isDisplayProfession()) {
            final String i = this.getTimestampInfo();
            if (null != i) {
                this.errorLabel.setFont(boldFont);
                this.errorLabel.setText(i);
                this.errorLabel.setVisible(true);
            }
        }

        // online verification

        b += h;
        // The online-check arrow, panel and button follow the OCSP setting here, and
        // setContentVisible keeps applying the same flag.
        this.onlineCheckEnabled = this.settings.isEnableOcsp();
        this.docArrow.setBounds(0, (this.singleSignature ? 292 : 307) + b, 13, 11);
        this.docArrow.setVisible(this.onlineCheckEnabled);
        add(this.docArrow);

        this.onlineCheckPanel.setBounds(15, (this.singleSignature ? 289 : 304) + b, 491, 24);
        this.onlineCheckPanel.setFont(smallBoldFont);
        this.onlineCheckPanel.setVisible(this.onlineCheckEnabled);
        add(this.onlineCheckPanel);

        this.onlineCheckButton.setLocation(15, (this.singleSignature ? 311 : 323) + b);
        this.onlineCheckButton.setVisible(this.onlineCheckEnabled);
        add(this.onlineCheckButton);

        // signer information

        b += h;
        this.certArrow.setBounds(0, (this.singleSignature ? 344 : 351) + b, 13, 11);
        this.certArrow.setVisible(this.hasCertificateDetails);
        add(this.certArrow);

        this.signerInfoPanel.setFont(smallBoldFont);
        this.signerInfoPanel.setBounds(15, (this.singleSignature ? 341 : 348) + b, 491, 24);
        this.signerInfoPanel.setVisible(this.hasCertificateDetails);
        add(this.signerInfoPanel);

        this.detailsButton.setLocation(15, (this.singleSignature ? 363 : 368) + b);
        this.detailsButton.setVisible(this.hasCertificateDetails);
        add(this.detailsButton);

        this.saveReportButton.setLocation(101, (this.singleSignature ? 363 : 368) + b);
        this.saveReportButton.setVisible(this.hasCertificateDetails);
        add(this.saveReportButton);

        // The report buttons sit side by side. A save button 157 pixels wide puts the show-report
        // button at 116+157 = 273.
        int s = this.saveReportButton.getWidth();
        this.showReportButton.setLocation(116 + s, (this.singleSignature ? 363 : 368) + b);
        this.showReportButton.setVisible(this.hasCertificateDetails);
        add(this.showReportButton);

        // bottom buttons
        int x = getProcessMgr().getContentHeight() - getProcessMgr().getChromeHeight();
        // signButton is only shown for a SignatureWindow manager. discardSignature relies on this
        // when it casts the process manager.
        this.signButton.setVisible(getProcessMgr() instanceof SignatureWindow);
        this.signButton.setLocation(273, x - buttonBottomOffset);
        add(this.signButton);

        this.nextButton.setLocation(495, x - buttonBottomOffset);
        this.nextButton.setVisible(false);
        add(this.nextButton);

        // dynamic label values
        this.infoPanel.setText(SecSignerPanel.getString(10250001));
        this.validityTitleLabel.setText(SecSignerPanel.getString(10020017));
        this.summaryLabel.setText(getFormattedString(10250018, SecSignerPanel.getString(10250031)));
        this.signerTitleLabel.setText(SecSignerPanel.getString(10250009));
        this.timestampLabel.setText(SecSignerPanel.getString(10250012));
        this.reportLabel.setText(SecSignerPanel.getString(10020007));
        this.signerInfoPanel.setText(getFormattedString(10250014, SecSignerPanel.getString(10250031)));
        this.onlineCheckPanel.setText(SecSignerPanel.getString(10250022));
        this.trustedLabel.setText(SecSignerPanel.getString(10020003));
        this.trustedLabel.setForeground(tertiaryColor);

        // colors

        this.infoPanel.setForeground(dialogForegroundColor);
        this.summaryLabel.setForeground(dialogForegroundColor);
        this.signerTitleLabel.setForeground(dialogForegroundColor);
        this.certificateNameLabel.setForeground(dialogForegroundColor);
        this.dateTitleLabel.setForeground(dialogForegroundColor);
        this.signingDateLabel.setForeground(dialogForegroundColor);
        this.reportLabel.setForeground(dialogForegroundColor);
        this.signerInfoPanel.setForeground(dialogForegroundColor);
        this.resultDateLabel.setForeground(dialogForegroundColor);
        this.timestampLabel.setForeground(dialogForegroundColor);
        this.onlineCheckPanel.setForeground(dialogForegroundColor);
        this.validityReasonLabel.setForeground(dialogForegroundColor);
        this.validityTitleLabel.setForeground(dialogForegroundColor);
        this.signerNameLabel.setForeground(dialogForegroundColor);
        this.documentNameLabel.setForeground(dialogForegroundColor);
        this.ofLabel.setForeground(dialogForegroundColor);
        this.countLabel.setForeground(dialogForegroundColor);
        this.signedByLabel.setForeground(dialogForegroundColor);
        this.signatureListLabel.setForeground(dialogForegroundColor);
        this.signatureTitleLabel.setForeground(dialogForegroundColor);

        // images

        final ResourceJar il = theme.getResources();
        this.summaryArrow.setIconResolver(il);
        this.summaryArrow.setNormalIconPath("gfx/pfeil.gif");
        this.certArrow.setIconResolver(il);
        this.certArrow.setNormalIconPath("gfx/pfeil.gif");
        this.docArrow.setIconResolver(il);
        this.docArrow.setNormalIconPath("gfx/pfeil.gif");
        this.statusIcon.setIconResolver(il);
        this.statusIcon.setNormalIconPath("gfx/i_waiting.gif");

        this.firstSignatureButton.setResolver(il);
        this.firstSignatureButton.setIconKey("gfx/scroll_to_begin.gif");
        this.firstSignatureButton.setDisabledKey("gfx/scroll_to_begin_disabled.gif");

        this.prevSignatureButton.setResolver(il);
        this.prevSignatureButton.setIconKey("gfx/scroll_left.gif");
        this.prevSignatureButton.setDisabledKey("gfx/scroll_left_disabled.gif");

        this.nextSignatureButton.setResolver(il);
        this.nextSignatureButton.setIconKey("gfx/scroll_right.gif");
        this.nextSignatureButton.setDisabledKey("gfx/scroll_right_disabled.gif");

        this.lastSignatureButton.setResolver(il);
        this.lastSignatureButton.setIconKey("gfx/scroll_to_end.gif");
        this.lastSignatureButton.setDisabledKey("gfx/scroll_to_end_disabled.gif");

        // mnemonics
        this.showDocumentButton.setMnemonic('K');
        this.showSignatureButton.setMnemonic('S');
        this.showCertDetailsButton.setMnemonic('E');
        this.onlineCheckButton.setMnemonic('P');

        this.nextButton.setMnemonic('O');
        this.detailsButton.setMnemonic('D');
        this.saveReportButton.setMnemonic('R');
        this.showReportButton.setMnemonic('B');

        this.reportLabel.setLabelFor(this.detailsList);

        // One listener serves every button and the index field. ButtonListener tells them apart by
        // comparing the event source with each field, so a new control must be registered here and
        // also handled there.
        final ButtonListener bl = new ButtonListener();
        this.showDocumentButton.addActionListener(bl);
        this.showSignatureButton.addActionListener(bl);
        this.nextButton.addActionListener(bl);
        this.signButton.addActionListener(bl);
        this.showCertDetailsButton.addActionListener(bl);
        this.onlineCheckButton.addActionListener(bl);
        this.detailsButton.addActionListener(bl);
        this.saveReportButton.addActionListener(bl);
        this.showReportButton.addActionListener(bl);

        this.prevSignatureButton.addActionListener(bl);
        this.nextSignatureButton.addActionListener(bl);
        this.indexField.addActionListener(bl);
        this.lastSignatureButton.addActionListener(bl);
        this.firstSignatureButton.addActionListener(bl);
        this.verifyDetailsButton.addActionListener(bl);
        this.nextSignerButton.addActionListener(bl);
    }

    @Override
    public
    void onShow() {
        // A single signature goes straight to refresh. Otherwise showSignatureAt starts at the
        // model's current index, sets the signer index to 0 and then refreshes; index -1 there
        // means the summary.
        if (this.singleSignature) {
            this.refresh();
        } else {
            final SignatureModel m = getModel();
            int i = m.getHeight();
            if (m instanceof SignatureController && ((SignatureController) m).isSummaryDisabled()) {
                // start with the summary page
                i = -1;
            }
            this.goToSignature(i);
        }
    }

    //
    // DATA INTERFACE
    //

    @Override
    public
    void refresh() {
        // Rebuilds the page for the current selection. It sets widget visibility from the summary
        // state, loads the certificate and names from one of four sources, and fills the signer,
        // date and role rows. It then runs verifyAndDisplay and the follow-up steps. Any exception
        // while loading shows a dialog, closes the model and returns before verification.
        setContentVisible(!this.showingSummary);

        // Cleared only when the signer-selection page is opened. That keeps nextButton hidden
        // through the enable computation after the try block.
        boolean backward = true;

        final SignatureModel model = getModel();
        try {
            this.trustedLabel.setVisible(false);
            SignatureContainer s = null;
            byte[] timestampBytes = null;
            int signerIndex = 0;
            boolean signerCertUnavailable = false;

            timestampBytes = model.getCertBytes();
            // No signatures: the page checks something else. Key bytes give a reduced view,
            // timestamp bytes from getCertBytes give the timestamp signer, and otherwise exactly
            // one supplied certificate is checked.
            if (model.getWidth() == 0) {
                this.signButton.setVisible(false);
                this.showSignatureButton.setVisible(false);
                // In the key-bytes case nearly every certificate-related widget is hidden.
                // signerCertUnavailable is set so that the null certificate is not reported as a
                // missing signer certificate further down.
                if (model.getKeyBytes() != null) {
                    this.signerTitleLabel.setVisible(false);
                    this.showCertDetailsButton.setVisible(false);
                    this.onlineCheckButton.setVisible(false);
                    this.signerTitleLabel.setVisible(false);
                    this.certificateNameLabel.setVisible(false);
                    this.trustedLabel.setVisible(false);
                    this.reportLabel.setVisible(false);
                    this.resultDateLabel.setVisible(false);
                    this.timestampLabel.setVisible(false);
                    this.onlineCheckPanel.setVisible(false);
                    this.docArrow.setVisible(false);
                    this.listScroll.setVisible(false);
                    this.validityReasonLabel.setVisible(false);
                    this.validityTitleLabel.setVisible(false);
                    this.warningLabel.setVisible(false);
                    this.signerNameLabel.setVisible(false);
                    this.errorLabel.setVisible(false);
                    this.navigationPanel.setVisible(false);
                    this.signerInfoPanel.setText(getFormattedString(10250014, SecSignerPanel.getString(10250047)));

                    signerCertUnavailable = true;
                    String url = model.getSignerName();
                    String docname = Url.getFileName(null != url ? url : model.getSignerName());
                    if (null != docname) docname = model.showDialog(docname, this.documentNameLabel);
                    this.documentNameLabel.setText(docname);

                } else if (timestampBytes != null) {
                    this.signerNameLabel.setText("");

                    String url = model.getSignerName();
                    String docname = Url.getFileName(null != url ? url : model.getSignerName());
                    if (null != docname) docname = model.showDialog(docname, this.documentNameLabel);
                    this.documentNameLabel.setText(docname);
                    // The certificate shown is the timestamp token's signer certificate. The same
                    // bytes supply the signing time further down.
                    this.certificate = new TimeStampToken(new ByteArrayInputStream(timestampBytes)).getSignerCertificate();
                } else {
                    // no document: verify a single certificate
                    this.showDocumentButton.setVisible(false);
                    this.signerTitleLabel.setText(SecSignerPanel.getString(10250030));
                    this.signerInfoPanel.setText(getFormattedString(10250014, SecSignerPanel.getString(10250032)));

                    this.certificateProvided = true;
                    final X509Cert[] certs = model.getSignatureFields();
                    // Exactly one certificate is required. A null array, an empty one, or one with
                    // two or more entries shows an error dialog, closes the model and returns
                    // before verification.
                    if ((null == certs ? 0 : certs.length) != 1) {
                        Logger.logError("Provide (exactly) one certificate for option 'verifyCertificate'!");
                        this.frameManager.getGuiFactory().createMessageDialog(this.getParentWindow(),
                            SecSignerPanel.getString(61000008)).setVisible(
                            true);
                        model.close();
                        return;
                    }
                    this.certificate = certs[0];
                }
            } else {
                // Signature case: the parsed container supplies names, certificates and
                // timestamps. A null result is turned into a ParseException so that it reaches the
                // common error handler.
                s = model.parseDocument();
                if (null == s) {
                    throw new ParseException(SecSignerPanel.getString(10300003), 0);
                }
                if (StringUtil.isPdf(model.getDocumentBytes())) this.signButton.setVisible(false);

                // More than one signer while isSigned() is false opens the signer-selection page
                // and keeps nextButton hidden. Otherwise, a controller without document content
                // opens the verifier initialisation page. In both cases refresh goes on filling
                // this page.
                if (s.getSignatureCount() > 1 && !model.isSigned()) {
                    showPage("DlgSelectSigner");
                    backward = false;
                } else if (model instanceof SignatureController && !((SignatureController) model).hasDocumentContent()) {
                    showPage("DlgInitVerifier");
                }

                // signerNameLabel shows the file name of the signature URL, falling back to the
                // controller's signature name. It is empty when neither gives a name.
                String url = Url.getFileName(model.getSignatureUrl());
                if (null == url && model instanceof SignatureController) {
                    url = Url.getFileName(((SignatureController) model).getSignatureName());
                }
                final String docname = null != url ? model.showDialog(url, this.signerNameLabel) : "";
                this.signerNameLabel.setText(docname);

                // The document name comes from getSignerName() when that yields a file name.
                // Otherwise it comes from the container's first subject name, which is also stored
                // on the controller.
                url = Url.getFileName(model.getSignerName());
                final String sigLoc;
                if (null != url) {
                    sigLoc = model.showDialog(url, this.documentNameLabel);
                } else {
                    // A container with no signatures and no name source is handled as a parse
                    // failure.
                    if (s.getSignatureCount() == 0) throw new ParseException(SecSignerPanel.getString(10300003), 0);

                    String e = s.getSubjectName(0);
                    if (model instanceof SignatureController) {
                        ((SignatureController) model).setDocumentFileName(e);
                    }
                    // PDF and context signatures without an embedded document name fall back to
                    // the file name of the signature URL. The name is written to the controller again.
                    if (e == null && (s instanceof SignablePdf || s instanceof PdfSignatureData)) {
                        e = Url.getFileName(model.getSignatureUrl());
                        if (model instanceof SignatureController) {
                            ((SignatureController) model).setDocumentFileName(e);
                        }
                    }
                    sigLoc = null == e ? "" : e;
                }
                this.documentNameLabel.setText(sigLoc);

                // getPageCount() is the signer index used for every per-signer lookup below and in
                // setCertificateDetails. Certificates from getSignatureFields() are added to the
                // container first so the lookup can use them.
                signerIndex = model.getPageCount();
                final X509Cert[] certs = model.getSignatureFields();
                if (null != certs) {
                    for (X509Cert cert : certs) s.addCertificate(cert);
                }
                // If the lookup fails, the certificate field is cleared.
                try {
                    this.certificate = s.getCertificate(signerIndex);
                } catch (Exception ignored) {
                    this.certificate = null;
                }

                // warn if the PDF document was changed after this signature
                if (s.getSignatureCount() < 2 && s instanceof SignablePdf) {
                    final int last = ((SignablePdf) s).getRevision(signerIndex).getRevision();
                    final boolean hold = ((SignablePdf) s).hasSignatureAfter(last);
                    final int rev = ((SignablePdf) s).getReader().trailers.getRevisionCount();
                    if (hold && rev > 1) {
                        Logger.logWarning(
                            "At least one version was added to the PDF document after the signature had been added.");
                        this.warningLabel.setText(SecSignerPanel.getString(10280035));
                        this.warningLabel.setToolTipText(this.warningLabel.getText());
                    }
                }
            }

            if (null != this.certificate) {
                final DistinguishedName info = this.certificate.getSubject();
                this.certificateNameLabel.setText(info.toShortString());
                this.certificateNameLabel.setToolTipText(this.certificateNameLabel.getText());

                // For a qualified certificate the name moves right past the trusted text: text 60
                // pixels wide puts it at 189+5+60 = 254. Otherwise it returns to 189, which
                // matters because the same label is reused across signatures.
                if (this.certificate.isQualifiedCertificate()) {
                    final int stringWidth = this.trustedLabel.getFontMetrics(
                        this.trustedLabel.getFont()).stringWidth(this.trustedLabel.getText());
                    this.certificateNameLabel.setBounds(189 + 5 + stringWidth, this.certificateNameLabel.getY(), 185,
                        20);
                    this.trustedLabel.setVisible(!this.showingSummary);
                } else {
                    this.certificateNameLabel.setBounds(189, this.certificateNameLabel.getY(), 185, 20);
                }

                this.setCertificateDetails(this.certificate, s, signerIndex);

                // Skipped for certificate-only checking. The first archive timestamp from the
                // container takes precedence over standalone timestamp bytes. If no timestamp
                // gives a time, the container's own signing time is used with the other title, and
                // '?' is shown when neither exists.
                if (!this.certificateProvided) {
                    Date signingDate = null;
                    TimeStampToken tst = null;
                    final ArchiveTimestamp[] ats = null == s ? null : s.getCrls(
                        signerIndex);
                    if (null != ats) {
                        tst = new TimeStampToken(ats[0]);
                    } else if (null != timestampBytes) {
                        tst = new TimeStampToken(new ByteArrayInputStream(timestampBytes));
                    }

                    if (null != tst) {
                        this.dateTitleLabel.setText(SecSignerPanel.getString(10250010));
                        signingDate = tst.getSigningTime();
                    }
                    if (null == signingDate && null != s) {
                        this.dateTitleLabel.setText(SecSignerPanel.getString(10250021));
                        signingDate = s.getSigningTime(signerIndex);
                    }

                    // The date is formatted in the short style and the time in the long style of
                    // the default locale.
                    final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);
                    this.signingDateLabel.setText(signingDate != null ? df.format(signingDate) : "?");
                    // The sign button is shown only on the detail page, for a SignatureWindow
                    // manager, and when the model reports isEncrypted().
                    this.signButton.setVisible(
                        !this.showingSummary && getProcessMgr() instanceof SignatureWindow && model.isEncrypted());

                    // The index field is 1-based, so model index 0 shows as 1. The count label
                    // shows the total number of signatures.
                    if (!this.singleSignature) {
                        this.countLabel.setText(String.valueOf(model.getWidth()));
                        this.indexField.setText(String.valueOf(model.getHeight() + 1));
                    }

                }
            } else {
                // A null certificate is an error except in the key-bytes case. The dialog is shown
                // and the model is closed before any verification runs.
                if (!signerCertUnavailable) {
                    Logger.logInfo("signer's cert missing");
                    this.frameManager.getGuiFactory().createMessageDialog(this.getParentWindow(),
                        SecSignerPanel.getString(10250026)).setVisible(
                        true);
                    model.close();
                    return;
                }
            }
        } catch (Exception ex) {
            // Any loading failure, including the ParseExceptions thrown above, ends here. The
            // summary is reset to the failure text, the model is closed, and verification and
            // auto-commit are skipped.
            Logger.logException(ex);
            final String msg = SecSignerPanel.getString(80000180) + ex.getMessage();
            Logger.logError(msg);
            this.frameManager.getGuiFactory().createMessageDialog(this.getParentWindow(), msg).showDialog(true, true);

            this.summaryLabel.setText(getFormattedString(10250018, SecSignerPanel.getString(10250031)));
            model.close();
            return;
        }

        // nextButton is shown only when the settings ask for it and the signer-selection page was
        // not opened. A decrypted document with saving enabled forces it on as a save button,
        // which sets saveMode.
        boolean enable = backward & this.settings.isShowCommitButtonInVerify();
        if (model instanceof SignatureController && ((SignatureController) model).isDecrypted() && this.settings.isSaveExtractedOrDecryptedDocument()) {
            // relabel the next button as save button
            theme.applyButtonImagesSized("gfx/b_save_off.gif", "gfx/b_save_on.gif", this.nextButton,
                SecSignerPanel.getString(91000009), 60);
            enable = true;
            this.saveMode = true;
        }
        this.nextButton.setVisible(enable);
        // Focus goes to the first visible choice: nextButton, then signButton, then the back
        // button.
        focusComponent(enable ? this.nextButton : this.signButton.isVisible() ? this.signButton : this.backButton);

        // The returned settings object is not used here; the method works through the labels it
        // sets.
        verifyAndDisplay();

        // transform receives the encoded certificate. The OCSP thread starts automatically only
        // when a certificate exists, transform returns null and isCancelled() is true; the same
        // pair of results decides whether auto-commit waits below.
        final byte[] or = null == this.certificate ? null : model.transform(this.certificate.getEncoded());
        final boolean ac = model.isCancelled();
        if (null != this.certificate && null == or && ac) {
            this.startOcspCheck();
        }

        // Reports are saved automatically only when the model is not cancelled, one of the two
        // auto-save settings is on, and no earlier refresh has saved them. The true argument saves
        // every record and signer.
        if (!ac && (this.settings.isAutoSaveReport() || this.settings.isAutoSaveReportFixedName()) && !this.reportsSaved) {
            this.saveVerificationReports(true);
            this.reportsSaved = true;
        }

        // Runs last so the accessible name reflects the final label texts and visibility.
        updateAccessibleName();

        // With auto-commit on, the dialog advances unless the OCSP check was just started. In that
        // case only a log entry is written and nothing here advances later.
        if (this.settings.isAutoCommitVerify()) {
            if (null == or && ac) {
                Logger.logInfo("Waiting for the OCSP check before automatically closing the verification dialog.");
            } else {
                Logger.logInfo("Automatically closing the verification dialog since autocommitverify is on.");
                this.advanceOrFinish();
            }
        }
    }

    private
    void updateAccessibleName() {
        // Joins the texts of all visible result labels, top to bottom and without separators, into
        // the accessible name of nextButton, which holds the focus in the default case. Hidden
        // labels are skipped, so the summary page yields only its own texts.
        final StringBuilder verificationResult = new StringBuilder();
        if (this.summaryLabel.isVisible())
            verificationResult.append(this.summaryLabel.getText());
        if (this.signerTitleLabel.isVisible())
            verificationResult.append(this.signerTitleLabel.getText());
        if (this.certificateNameLabel.isVisible())
            verificationResult.append(this.certificateNameLabel.getText());
        if (this.trustedLabel.isVisible())
            verificationResult.append(this.trustedLabel.getText());
        if (this.dateTitleLabel.isVisible())
            verificationResult.append(this.dateTitleLabel.getText());
        if (this.signingDateLabel.isVisible())
            verificationResult.append(this.signingDateLabel.getText());
        if (this.reportLabel.isVisible())
            verificationResult.append(this.reportLabel.getText());
        if (this.timestampLabel.isVisible())
            verificationResult.append(this.timestampLabel.getText());
        if (this.resultDateLabel.isVisible())
            verificationResult.append(this.resultDateLabel.getText());
        if (this.validityReasonLabel.isVisible())
            verificationResult.append(this.validityReasonLabel.getText());
        if (this.warningLabel.isVisible())
            verificationResult.append(this.warningLabel.getText());
        if (this.signerNameLabel.isVisible())
            verificationResult.append(this.signerNameLabel.getText());
        if (this.documentNameLabel.isVisible())
            verificationResult.append(this.documentNameLabel.getText());
        if (this.errorLabel.isVisible())
            verificationResult.append(this.errorLabel.getText());
        if (this.signatureListLabel.isVisible())
            verificationResult.append(this.signatureListLabel.getText());

        this.nextButton.getAccessibleContext().setAccessibleName(verificationResult.toString());
    }

    @Override
    public
    void repaint() {
        // Before the dialog has a parent window, height is 0 and nothing moves. Otherwise the
        // buttons are placed from the parent height, at least 496, minus the chrome height. The
        // list width is the parent width, at least 790, minus 410, so a 700-pixel parent still
        // gives 380.
        final int height = null == this.getParentWindow() || null == getParent() ?
            0 : getParent().getHeight();
        if (height > 0) {
            final int m = Math.max(height, 496) - getProcessMgr().getChromeHeight();
            final int b = Math.max(getParent().getWidth(), 790);
            // The null checks cover repaints that happen before initLayout assigns these fields.
            if (null != this.signButton)
                this.signButton.setLocation(this.signButton.getX(), m - buttonBottomOffset);
            if (null != this.nextButton)
                this.nextButton.setLocation(this.nextButton.getX(), m - buttonBottomOffset);
            if (null != this.listScroll)
                this.listScroll.setSize(b - 410, 40);
        }
        super.repaint();
    }

    private
    void setCertificateDetails(final X509Cert cert,
                               final SignatureContainer s, final int si) {
        try {
            this.listScroll.setVisible(false);
            this.reportLabel.setVisible(false);
            this.detailsList.removeAll();

            // Roles come from the container's policy ids for the current signer, or are collected
            // from the certificate alone when there is no container. A null result leaves the list
            // and its label hidden. An empty array is replaced by one placeholder entry so the row
            // still shows. Failures are only logged.
            String[] roles = null == s ? SignedData.collectRoles(cert, null) : s.getPolicyIds(si);
            if (null != roles) {
                if (roles.length < 1) {
                    roles = new String[]{SecSignerPanel.getString(91000011)};
                }
                this.listScroll.setBounds(this.listScroll.getX(), this.listScroll.getY(),
                    Math.max(380, getProcessMgr().getContentWidth() - 410), 40);
                this.listScroll.setVisible(!this.showingSummary);
                this.reportLabel.setVisible(!this.showingSummary);
                this.detailsList.setListData(roles);
                this.detailsList.setFont(normalFont);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    // event handling

    private
    void showNextSigner() {
        // Stays on the same signature and moves to the following signer. showSignatureAt ignores
        // the signer value's range and passes it straight to setLevel.
        showSignatureAt(getModel().getHeight(), getModel().getPageCount() + 1);
    }

    private
    SignatureModel getModel() {
        // The process manager must also be a SignatureModel; otherwise every caller fails with a
        // ClassCastException.
        return (SignatureModel) getSecSignerProcessMgr();
    }

    private
    SignerSettings verifyAndDisplay() {
        // Clears the previous result first, so a failed verification never leaves an earlier
        // reason on screen. The summary key depends on whether a lone certificate or a signature
        // is being checked.
        this.validityReasonLabel.setText("");
        this.validityTitleLabel.setVisible(false);
        this.summaryLabel.setText(getFormattedString(10250025,
            SecSignerPanel.getString(this.certificateProvided ? 10250032 : 10250031)));
        try {
            // getLevel() of the verify options selects the summary text. The default state set
            // next is the invalid icon with italic fonts, and only levels 1, 4, 11 and 13 switch
            // to the valid icon.
            final SignerSettings result = getModel().buildVerifyOptions(true, false);
            String text = "";
            this.statusIcon.setNormalIconPath("gfx/i_nicht_gueltig.gif");
            this.certificateNameLabel.setFont(italicFont);
            this.signingDateLabel.setFont(italicFont);
            this.resultDateLabel.setFont(italicFont);
            this.reportLabel.setFont(italicFont);
            final int status = result.getLevel();
            switch (status) {
                // Level -8 shows a message dialog with the result label, or an empty detail when
                // it is null. The summary text stays empty.
                case -8: {
                    final String detail = result.getLabel();
                    this.frameManager.getGuiFactory().createMessageDialog(this.getParentWindow(),
                        getFormattedString(90000400, null == detail ? "" : detail)).setVisible(true);
                    break;
                }
                // Levels -4 and 2 share one text.
                case -4:
                case 2:
                    text = SecSignerPanel.getString(10250016);
                    break;
                case -2:
                    text = SecSignerPanel.getString(10250017);
                    break;
                case 1:
                    text = SecSignerPanel.getString(10250015);
                    this.statusIcon.setNormalIconPath("gfx/i_gueltig.gif");
                    this.certificateNameLabel.setFont(smallBoldFont);
                    this.signingDateLabel.setFont(smallBoldFont);
                    this.resultDateLabel.setFont(smallBoldFont);
                    this.reportLabel.setFont(smallBoldFont);
                    break;
                case 3:
                    text = SecSignerPanel.getString(10250023);
                    this.signingDateLabel.setFont(smallBoldFont);
                    break;
                // Level 4 sets the valid icon and bold fonts but no text, so the summary label
                // ends up empty.
                case 4:
                    this.statusIcon.setNormalIconPath("gfx/i_gueltig.gif");
                    this.certificateNameLabel.setFont(smallBoldFont);
                    this.signingDateLabel.setFont(smallBoldFont);
                    this.resultDateLabel.setFont(smallBoldFont);
                    this.reportLabel.setFont(smallBoldFont);
                    break;
                case 5:
                    text = SecSignerPanel.getString(10250029);
                    break;
                case 7:
                    text = SecSignerPanel.getString(10250040);
                    break;
                case 10:
                    text = SecSignerPanel.getString(10250020);
                    break;
                case 11:
                    text = SecSignerPanel.getString(10250044);
                    this.statusIcon.setNormalIconPath("gfx/i_gueltig.gif");
                    break;
                case 12:
                    text = SecSignerPanel.getString(10250046);
                    break;
                case 13:
                    text = SecSignerPanel.getString(10250048);
                    this.statusIcon.setNormalIconPath("gfx/i_gueltig.gif");
                    this.certificateNameLabel.setFont(smallBoldFont);
                    this.signingDateLabel.setFont(smallBoldFont);
                    this.resultDateLabel.setFont(smallBoldFont);
                    this.reportLabel.setFont(smallBoldFont);
                    break;
                case 14:
                    text = SecSignerPanel.getString(10250049);
                    break;
                default:
                    text = SecSignerPanel.getString(10250033);
                    break;
            }
            // This default text stays unless an OCSP result is present.
            this.resultDateLabel.setText(SecSignerPanel.getString(10250024));
            final OcspResult ocsp = result.getPolicy();
            if (ocsp != null) {
                String state = SecSignerPanel.getString(10220012);
                Date date = ocsp.getProducedAt();
                final int ocspStatus = ocsp.getStatus();
                // Status 1 shows a revocation text with the revocation time, status 0 shows "OK"
                // with the production time, and any other status keeps the default text.
                if (ocspStatus == 1) {
                    state = SecSignerPanel.getString(92001006);
                    date = ocsp.getRevocationTime();
                } else if (ocspStatus == 0) {
                    state = "OK";
                }
                String prefix = "";
                // Without a date, the production time is used with a "<" prefix. For example, a
                // revocation without a revocation time reads as the revocation text followed by
                // "<" and the production time.
                if (null == date) {
                    prefix = "<";
                    date = ocsp.getProducedAt();
                }
                final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                final String formatted = prefix + df.format(date);
                this.resultDateLabel.setText(state + " " + formatted);
            }
            this.summaryLabel.setText(text);
            String reason = null;
            boolean valid = false;
            // The reason text key is 10100000 plus the reason code, so code 5 looks up 10100005.
            // The code's success test also chooses the highlight or secondary colour.
            final Integer reasonCode = result.getVersion();
            if (null != reasonCode) {
                final int intValue = reasonCode;
                valid = ReasonCodes.isSuccess(intValue);
                reason = SecSignerPanel.getString(10100000 + intValue);
            }
            if (null != reason) {
                this.validityReasonLabel.setForeground(valid ? highlightColor : secondaryColor);
                this.validityReasonLabel.setText(reason);
                this.validityTitleLabel.setVisible(!this.showingSummary);
            }
            // Level 1 without a successful reason code, including when no code is given, shows an
            // extra error line in the secondary colour.
            if (!valid && status == 1) {
                this.errorLabel.setForeground(secondaryColor);
                this.errorLabel.setText(SecSignerPanel.getString(90000063));
                this.errorLabel.setVisible(!this.showingSummary);
            }
            return result;
        } catch (Exception e) {
            // On failure the summary shows the failure text and null is returned; the labels set
            // before the exception keep their values.
            Logger.logInfo("Error during verification: " + e.getMessage());
            Logger.logException(e);
            this.summaryLabel.setText(getFormattedString(10250018, SecSignerPanel.getString(10250031)));
            return null;
        }
    }

    private
    void showSignedDocument() {
        showPage("DlgShowDocument");
    }

    private
    void showSignatureText() {
        // The container is parsed again and its string form is shown in an info dialog. On
        // failure, an error dialog is shown instead and focus returns to nextButton.
        String content = null;
        try {
            content = getModel().parseDocument().toString();
        } catch (Exception e) {
            Logger.logException(e);
            this.frameManager.getGuiFactory().createMessageDialog(this.getParentWindow(),
                SecSignerPanel.getString(90000018) + e.getMessage()).setVisible(
                true);
            focusComponent(this.nextButton);
        }
        if (null != content) {
            showInfo(SecSignerPanel.getString(10030010), content, null);
        }
    }

    private
    void onIndexEntered(String nr) {
        // Input is 1-based: "3" opens index 2. Non-numeric input resets the field to the current
        // position. A number out of range is silently ignored by showSignatureAt and leaves the
        // typed text in place.
        Integer i = null;
        try {
            i = Integer.valueOf(nr);
        } catch (NumberFormatException nfe) {
            this.indexField.setText(String.valueOf(getModel().getHeight() + 1));
        }
        if (null != i) {
            goToSignature(i - 1);
        }
    }

    private
    void goToSignature(int index) {
        showSignatureAt(index, 0);
    }

    // index -1 shows the summary of all signatures
    private
    void showSignatureAt(int index, int signerIndex) {
        // Selects a signature (and signer) and refreshes. Valid indexes run from -1, the summary,
        // to count-1; with 3 signatures, index 3 or -2 returns without any change.
        final SignatureModel model = getModel();
        final int count = model.getWidth();
        if (index < -1 || index >= count) return;

        if (-1 == index) {
            if (model instanceof SignatureController) {
                ((SignatureController) model).setDetailMode(false);
            }
            // Each signature is selected in turn and verified once. With levels 1,1,1 the result
            // stays 1. With 1,3,1 it becomes 2 at the second signature and stays 2. A first level
            // of 3 is stored and then immediately replaced by 2. Failures are logged and skipped.
            if (-1 == this.overallStatus) {
                for (int i = 0; i < count; i++) {
                    try {
                        model.setTimeout(i);
                        final int status = model.buildVerifyOptions(true, false).getLevel();
                        if (i == 0) this.overallStatus = status;
                        if (1 != status || 1 != this.overallStatus) overallStatus = 2;
                    } catch (Exception ex) {
                        Logger.logInfo("Error: " + ex);
                    }
                }
                final String info = StringUtil.unescapeHtmlEntities(
                    SecSignerPanel.getString(1 == this.overallStatus ? 60004006 : 60006039));
                // The summary line is black when every signature passed and uses the secondary
                // colour otherwise.
                this.signatureListLabel.setForeground(1 == this.overallStatus ? Color.black : this.secondaryColor);
                this.signatureListLabel.setText(info);
            }
            this.showingSummary = true;
        } else {
            try {
                // The signer index is set before the signature index, and showingSummary is
                // cleared before refresh reads it.
                model.setLevel(signerIndex);
                model.setTimeout(index);
                this.showingSummary = false;

                // A model that reports isSigned() is cast to SignatureController. The outer catch
                // only logs a failed cast or parse, and refresh still runs.
                if (model.isSigned()) {
                    final SignatureController st = (SignatureController) model;
                    if (index > 0) {
                        this.firstSignatureButton.setVisible(true);
                        this.prevSignatureButton.setVisible(true);
                    }
                    if (index < st.getWidth() - 1) {
                        this.lastSignatureButton.setVisible(true);
                        this.nextSignatureButton.setVisible(true);
                    }
                    // next signer
                    if (st.hasMultipleSigners()) {
                        // The next-signer button appears only when another signer follows, for
                        // example at signer 0 of a signature with 2 signers.
                        this.nextSignerButton.setVisible(signerIndex + 1 < st.parseDocument().getSignatureCount());
                    } else {
                        this.nextSignerButton.setVisible(false);
                    }
                }
            } catch (Exception ex) {
                Logger.logInfo("Error: " + ex);
            }
        }
        // refresh runs for every in-range index, the summary included.
        refresh();
    }

    private
    void advanceOrFinish() {
        // Moves to the following signature, or finishes after the last one or in save mode. With 3
        // signatures and index 2 selected, index becomes 3 and the dialog finishes. When
        // finishing, the navigation buttons are hidden so the user cannot step again.
        final int index = 1 + getModel().getHeight();
        if (this.saveMode || index >= getModel().getWidth()) {
            this.nextButton.setVisible(false);
            this.getBackButton().setVisible(false);
            this.cancelButton.setVisible(false);

            // A standalone model goes back a page. Other models reset in a background thread, and
            // outside save mode an indeterminate progress bar covers nextButton's place meanwhile.
            if (this.getModel() instanceof StandaloneSignatureModel) {
                this.goBack();
            } else {
                if (this.saveMode) {
                    this.nextButton.setVisible(false);
                } else {
                    final JProgressBar progressBar = new JProgressBar();
                    progressBar.setIndeterminate(true);
                    progressBar.setBounds(this.nextButton.getBounds());
                    add(progressBar);
                }
                new FinishThread().start();
            }
        } else {
            this.goToSignature(index);
        }
    }

    private
    void discardSignature() {
        // Triggered by signButton, which is only visible for a SignatureWindow manager. The window
        // is confirmed with false, and errors are shown with the exception message.
        try {
            ((SignatureWindow) getProcessMgr()).confirm(false);
        } catch (Exception ex) {
            Logger.logException(ex);
            this.frameManager.getGuiFactory().createMessageDialog(this.getParentWindow(),
                SecSignerPanel.getString(90000022) + ex.getMessage()).setVisible(
                true);
        }
    }

    private
    void exportCertificate() {
        // Offers the certificate text together with its encoded bytes under a "*.der" filter. If
        // encoding fails, the text is still shown with no bytes. Nothing is shown when no
        // certificate is loaded.
        String content = null;
        byte[] body = null;
        try {
            if (this.certificate != null) {
                content = this.certificate.toString();
                try {
                    body = this.certificate.getEncoded();
                } catch (Exception ex) {
                    Logger.logInfo(ex.getMessage());
                }
            }

        } catch (Exception e) {
            Logger.logException(e);
            this.frameManager.getGuiFactory().createMessageDialog(this.getParentWindow(),
                SecSignerPanel.getString(90000018) + e.getMessage()).setVisible(
                true);
        }
        focusComponent(this.nextButton);
        if (null != content) {
            showInfoDetailed(SecSignerPanel.getString(10250019), content, null, body, "*.der");
        }
    }

    private
    String getTimestampInfo() {
        // Returns the signer's profession from a SignatureController, or null for other models or
        // on failure. It also moves focus to nextButton, even when called from initLayout.
        String content = null;
        try {
            if (this.getModel() instanceof SignatureController) {
                content = ((SignatureController) this.getModel()).fetchSignersProfession();
            }
        } catch (Exception e) {
            Logger.logException(e);
            this.frameManager.getGuiFactory().createMessageDialog(this.getParentWindow(),
                SecSignerPanel.getString(90000018) + e.getMessage()).setVisible(
                true);
        }
        focusComponent(this.nextButton);
        return content;
    }

    private
    void showSignatureDetailsView() {
        showPage("VerifySigDetail");
    }

    private
    String buildReportFileName(final SignatureRecord record, final String suffix) {
        // The name source is the first non-null of signature URL, document URL, signature file
        // name and document file name. The last extension is cut only when the dot is not the
        // first character, so ".sig" stays whole. "document" is used when every source is null.
        String documentName = null;
        if (null != record) {
            documentName = record.getSignatureUrl();
            if (null == documentName) documentName = record.getDocumentUrl();
            if (null == documentName) documentName = record.getSignatureFileName();
            if (null == documentName) documentName = record.getDocumentFileName();
            if (null != documentName) {
                // For example, "c:/in/contract.pdf" with suffix "_1" becomes "c:/in/contract_1"
                // followed by the text from message 61000015.
                final int pos = documentName.lastIndexOf('.');
                if (0 < pos) documentName = documentName.substring(0, pos);
            }
        }
        if (null == documentName) documentName = "document";
        documentName += suffix + CertificateMessages.getMessage(61000015);

        // With a report directory, only the file-name part is appended to it. Without one, the
        // full source path is kept, so the report lands next to the source.
        final String reportDir = this.settings.getReportDir();
        return null == reportDir ? documentName : reportDir + File.separator
                                                  + EnvPathUtils.getFileName(documentName);
    }

    private
    void saveVerificationReports(final boolean initial) {
        // initial=true saves every signer of every record. false saves only the signer currently
        // shown. With 2 records of 1 and 3 signers, an initial run writes 4 reports, and the three
        // from the second record get suffixes _0, _1 and _2.
        final SignatureModel model = getModel();
        final SignatureRecord[] records = model.getSignatureRecords();
        if (null != records) {
            final int recordIndex = model.getHeight();
            final int signerIndex = model.getPageCount();
            final int recordCount = records.length;
            for (int ri = initial ? 0 : recordIndex; ri < (
                initial ? recordCount : recordIndex + 1); ri++) {
                final SignatureRecord sr = records[ri];
                final int signerCount = sr.getNumberOfSigners();
                for (int si = initial ? 0 : signerIndex; si < (
                    initial ? signerCount : signerIndex + 1); si++) {
                    final String suffix = signerCount > 1 ? "_" + si : "";
                    final String report = sr.getVerificationReport(si);
                    // Signers without a report are skipped. A failing save shows its own dialog,
                    // and the loop then continues with the rest.
                    if (null != report) {
                        try {
                            // With several records or the fixed-name setting, the file is written
                            // directly under the built name. Otherwise the bytes and proposed name
                            // go to the application's saveBytes.
                            if (recordCount > 1 || this.settings.isAutoSaveReportFixedName()) {
                                FileUtils.writeFile(
                                    this.buildReportFileName(sr, suffix), report.getBytes(
                                        StandardCharsets.UTF_8));
                            } else {
                                this.frameManager.saveBytes(report.getBytes(
                                    StandardCharsets.UTF_8), null,
                                    this.buildReportFileName(sr, suffix));
                            }
                        } catch (Exception e) {
                            Logger.logException(e);
                            this.frameManager.getGuiFactory().createMessageDialog(this.getParentWindow(),
                                SecSignerPanel.getString(90000059) + e.getMessage()).setVisible(
                                true);
                            focusComponent(this.nextButton);
                        }
                    }
                }
            }
        }
    }

    private
    void showVerificationReport() {
        // Uses the current record and signer. Nothing happens when there are no records or no
        // report for that signer.
        final SignatureModel model = getModel();

        final SignatureRecord[] records = model.getSignatureRecords();
        if (null != records) {
            final SignatureRecord record = records[model.getHeight()];
            final int signerIndex = model.getPageCount();

            final String report = record.getVerificationReport(signerIndex);
            final String suffix = record.getNumberOfSigners() > 1 ?
                "_" + signerIndex : "";
            if (null != report) {
                // The report is opened either as a temporary ".html" file through the model or in
                // a read-only, resizable document dialog.
                if (this.settings.isShowReportInBrowser()) {
                    try {
                        this.getModel().showFileDirect(".html", report.getBytes(StandardCharsets.UTF_8));
                    } catch (Exception e) {
                        Logger.logException(e);
                        this.frameManager.getGuiFactory().createMessageDialog(this.getParentWindow(),
                            SecSignerPanel.getString(90000018) + e.getMessage()).setVisible(
                            true);
                    }
                } else {
                    try {
                        final String fileName = this.buildReportFileName(record,
                            suffix);
                        final DocumentContent content = new DocumentContent(report.getBytes(
                            StandardCharsets.UTF_8
                        ), "UTF-8", fileName);
                        // The dialog is created later on the Swing event thread, so errors there
                        // are only logged, not shown.
                        SwingUtilities.invokeLater(() -> {
                            try {
                                final String title = SecSignerPanel.getString(91000021);
                                final Window parent = getParentWindow();
                                int flags = 0;
                                // Bit 1 enables saving and bit 2 enables printing; with both
                                // settings on, flags is 3.
                                if (settings.isOkdialogSaveEnabled()) flags |= 1;
                                if (settings.isShowPrintDocButton()) flags |= 2;
                                final ShowDocDialog dialog = parent instanceof Frame ?
                                    new ShowDocDialog((Frame) parent, title, content,
                                        flags) : new ShowDocDialog((Dialog) parent, title,
                                    content, flags);
                                dialog.setEditable(false);
                                dialog.setResizable(true);
                                dialog.setVisible(true);
                            } catch (final Exception e) {
                                Logger.logError("Could not display verification report: " + e);
                            }
                        });
                    } catch (Exception e) {
                        Logger.logException(e);
                        this.frameManager.getGuiFactory().createMessageDialog(this.getParentWindow(),
                            SecSignerPanel.getString(90000060) + e.getMessage()).setVisible(
                            true);
                        focusComponent(this.nextButton);
                    }
                }
            }
        }
    }

    private
    void startOcspCheck() {
        // Runs on its own thread, so refresh and the button handler return without waiting for the
        // check.
        new OcspThread().start();
    }

    //
    // UTILITIES
    //

    private
    void setContentVisible(final boolean b) {
        // Shows the detail widgets for b=true, or hides them for b=false, which is the summary.
        // Each feature-dependent widget also requires its settings flag. The summary-only widgets
        // at the end get the opposite value.
        this.infoPanel.setVisible(b);
        this.showDocumentButton.setVisible(this.documentButtonEnabled && b);
        this.showSignatureButton.setVisible(b);
        this.showCertDetailsButton.setVisible(this.hasCertificateDetails && b);
        this.onlineCheckButton.setVisible(this.onlineCheckEnabled && b);
        this.summaryLabel.setVisible(b);
        this.signButton.setVisible(b && getProcessMgr() instanceof SignatureWindow);
        this.signerTitleLabel.setVisible(b);
        this.certificateNameLabel.setVisible(b);
        this.trustedLabel.setVisible(b);
        this.dateTitleLabel.setVisible(b);
        this.signingDateLabel.setVisible(b);
        this.reportLabel.setVisible(b);
        this.detailsButton.setVisible(this.hasCertificateDetails && b);
        this.saveReportButton.setVisible(this.hasCertificateDetails && b);
        this.showReportButton.setVisible(this.hasCertificateDetails && b);
        this.signerInfoPanel.setVisible(this.hasCertificateDetails && b);
        this.certArrow.setVisible(this.hasCertificateDetails && b);
        this.resultDateLabel.setVisible(b);
        this.timestampLabel.setVisible(b);
        this.statusIcon.setVisible(b);
        this.onlineCheckPanel.setVisible(this.onlineCheckEnabled && b);
        this.docArrow.setVisible(this.onlineCheckEnabled && b);
        this.listScroll.setVisible(b);
        this.detailsList.setVisible(b);
        this.validityReasonLabel.setVisible(b);
        this.validityTitleLabel.setVisible(b);
        this.warningLabel.setVisible(b);
        this.signerNameLabel.setVisible(b);
        this.documentNameLabel.setVisible(this.documentButtonEnabled && b);
        this.errorLabel.setVisible(b);
        this.navigationPanel.setVisible(b);
        this.prevSignatureButton.setVisible(b);
        this.nextSignatureButton.setVisible(b);
        this.signatureTitleLabel.setVisible(b);
        this.ofLabel.setVisible(b);
        this.countLabel.setVisible(b);
        this.indexField.setVisible(b);
        this.firstSignatureButton.setVisible(b);
        this.lastSignatureButton.setVisible(b);
        // Navigation state follows the current index. For example, at index 0 of 3 the first and
        // previous controls are off and the next and last controls are on.
        final SignatureModel m = this.getModel();
        final int i = m.getHeight();
        this.firstSignatureButton.setEnabled(i > 0);
        this.prevSignatureButton.setVisible(i > 0);
        this.lastSignatureButton.setEnabled(i < m.getWidth() - 1);
        this.nextSignatureButton.setEnabled(i < m.getWidth() - 1);
        this.verifyDetailsButton.setVisible(!b);
        this.signedByLabel.setVisible(!b);
        this.signatureListLabel.setVisible(!b);
    }

    private
    class OcspThread extends Thread {
        /**
         * A daemon thread, so a pending check does not keep the JVM alive.
         */
        public
        OcspThread() {
            this.setDaemon(true);
        }

        @Override
        public
        void run() {
            try {
                final SignatureModel m = VerifySignatureDialog.this.getModel();
                final SignatureContainer s = m.parseDocument();
                final int si = m.getPageCount();
                // Without a container, the OCSP page opens only when certificates or timestamp
                // bytes exist; otherwise the problem is just logged. With a container, an empty
                // chain for the current certificate and signer also opens the OCSP page, and a
                // non-empty chain opens certificate selection.
                if (null == s) {
                    if (null == m.getSignatureFields() && null == m.getCertBytes()) {
                        Logger.logInfo("Error: Missing signature object or certificate or timestamp.");
                    } else {
                        VerifySignatureDialog.this.showPage("DlgOCSP");
                    }
                } else if (s.getCertificateChain(VerifySignatureDialog.this.certificate, si).isEmpty()) {
                    VerifySignatureDialog.this.showPage("DlgOCSP");
                } else {
                    VerifySignatureDialog.this.showPage("DlgSelectCert");
                }
            } catch (final Exception e) {
                Logger.logException(e);
                VerifySignatureDialog.this.frameManager.getGuiFactory().createMessageDialog(
                    VerifySignatureDialog.this.getParentWindow(),
                    SecSignerPanel.getString(90000018) + e.getMessage()).setVisible(
                    true);
                VerifySignatureDialog.this.focusComponent(VerifySignatureDialog.this.nextButton);
            }
        }
    }

    /**
     * Resets the model after the final step. Only multi-signature dialogs also call flush.
     */
    class FinishThread extends Thread {
        @Override
        public
        void run() {
            VerifySignatureDialog.this.getModel().reset();
            if (!VerifySignatureDialog.this.singleSignature) {
                VerifySignatureDialog.this.getModel().flush();
            }
        }
    }

    /**
     * Each control maps to one action. The first-signature button opens the summary (-1), while
     * the summary's details button opens index 0. The index field fires when Enter is pressed in
     * it.
     */
    class ButtonListener implements ActionListener {
        @Override
        public
        void actionPerformed(final ActionEvent ev) {
            final Object source = ev.getSource();
            if (source == VerifySignatureDialog.this.showDocumentButton) {
                VerifySignatureDialog.this.showSignedDocument();
            } else if (source == VerifySignatureDialog.this.showSignatureButton) {
                VerifySignatureDialog.this.showSignatureText();
            } else if (source == VerifySignatureDialog.this.nextButton) {
                VerifySignatureDialog.this.advanceOrFinish();
            } else if (source == VerifySignatureDialog.this.showCertDetailsButton) {
                VerifySignatureDialog.this.exportCertificate();
            } else if (source == VerifySignatureDialog.this.onlineCheckButton) {
                VerifySignatureDialog.this.startOcspCheck();
            } else if (source == VerifySignatureDialog.this.detailsButton) {
                VerifySignatureDialog.this.showSignatureDetailsView();
            } else if (source == VerifySignatureDialog.this.saveReportButton) {
                VerifySignatureDialog.this.saveVerificationReports(false);
            } else if (source == VerifySignatureDialog.this.showReportButton) {
                VerifySignatureDialog.this.showVerificationReport();
            } else if (source == VerifySignatureDialog.this.signButton) {
                VerifySignatureDialog.this.discardSignature();
            } else if (source == VerifySignatureDialog.this.prevSignatureButton) {
                VerifySignatureDialog.this.goToSignature(VerifySignatureDialog.this.getModel().getHeight() - 1);
            } else if (source == VerifySignatureDialog.this.nextSignatureButton) {
                VerifySignatureDialog.this.goToSignature(1 + VerifySignatureDialog.this.getModel().getHeight());
            } else if (source == VerifySignatureDialog.this.indexField) {
                VerifySignatureDialog.this.onIndexEntered(VerifySignatureDialog.this.indexField.getText());
            } else if (source == VerifySignatureDialog.this.lastSignatureButton) {
                VerifySignatureDialog.this.goToSignature(VerifySignatureDialog.this.getModel().getWidth() - 1);
            } else if (source == VerifySignatureDialog.this.firstSignatureButton) {
                VerifySignatureDialog.this.goToSignature(-1);
            } else if (source == VerifySignatureDialog.this.verifyDetailsButton) {
                VerifySignatureDialog.this.goToSignature(0);
            } else if (source == VerifySignatureDialog.this.nextSignerButton) {
                VerifySignatureDialog.this.showNextSigner();
            }
        }
    }
}
