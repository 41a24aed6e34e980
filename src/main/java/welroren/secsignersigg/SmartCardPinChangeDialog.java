/*
 * Wizard page that lets the user choose one of three PINs on the current card and then change it,
 * unlock it, or enter its transport PIN, depending on mode. initLayout gets the handler and its
 * owning application, registers for removal events and builds a fixed layout. onShow hides the
 * three buttons and starts a background thread that loads certificates if needed, then calls
 * refreshState to decide which rows to show. A button click passes through onChangeButtonN to
 * submitPin, which either opens an entry page or activates the PIN directly. The confirm box and
 * the autoclose setting are pushed into the handler. onForwardClicked writes the changed PINs
 * back, or resets the application status.
 */
package welroren.secsignersigg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * Dialog to change or unlock the PINs of a card.
 */
public class SmartCardPinChangeDialog extends WizardDialog implements MessageSink, SignUnitChangeListener {
    /**
     * The owner of pinManager, set in initLayout. It supplies the settings, the current card,
     * message dialogs and the status reset.
     */
    private SignerApplication processMgr3;
    /**
     * The inherited process manager, cast to SmartCardHandler. It stores the chosen PIN index and
     * the autoclose flag, and answers all the PIN-state queries.
     */
    private SmartCardHandler pinManager;
    /** 1: unlock with PUK, 2: transport PIN, otherwise change PIN */
    private int mode;
    private JLabel titleLabel = new JLabel();
    private JLabel messageLabel = new JLabel();
    private ImageLabel arrowImage1 = new ImageLabel();
    private ImageLabel arrowImage2 = new ImageLabel();
    private ImageLabel arrowImage3 = new ImageLabel();
    private JLabel hintLabel1 = new JLabel();
    private JLabel hintLabel3 = new JLabel();
    private JLabel hintLabel2 = new JLabel();
    private JLabel warningLabel = new JLabel();
    private IconButton changeButton1 = new IconButton();
    private IconButton changeButton2 = new IconButton();
    private IconButton changeButton3 = new IconButton();
    /**
     * Its state reaches the handler's autoclose flag through PinCheckListener and submitPin.
     * onShow's thread clears it.
     */
    private JCheckBox confirmBox = new JCheckBox();

    /**
     * The mode is fixed for the life of the dialog and selects the texts, the button images and
     * the flow in submitPin and refreshState.
     */
    public SmartCardPinChangeDialog(int mode) {
        this.mode = mode;
    }

    @Override
    public void initLayout() {
        // The cast requires the inherited process manager to be a SmartCardHandler. Its owner must
        // exist before the removal listener is registered.
        this.pinManager = (SmartCardHandler) getSecSignerProcessMgr();
        this.processMgr3 = this.pinManager.getOwner();
        // Registering this dialog lets smartCardRemoved and onSignUnitChanged run refreshState
        // again.
        this.processMgr3.addRemovalListener(this); // for refresh
        super.initLayout();
        buildUi();
    }

    /**
     * Absolute layout: title and message, then three rows of arrow, hint and button, 55 and then
     * 50 pixels apart, then the warning and the confirm box. Mode 1 selects the PUK texts and
     * unlock images; every other mode selects the change variants.
     */
    private final void buildUi() {
        setLayout(null);
        setBackground(this.dialogBackgroundColor);
        boolean unlockingPin = (this.mode == 1);
        // For example, mode 1 produces two formatted messages with "PUK" as their argument, and
        // any other mode produces two plain messages, joined by a space.
        String msg = (unlockingPin) ? getFormattedString(92000201, "PUK") : getString(92000200);
        msg += " " + ((unlockingPin) ? getFormattedString(92000203, "PUK") : getString(92000202));
        // The title has three variants: mode 1, mode 2, and any other value. The chosen text is
        // upper-cased.
        String title = getString((this.mode == 1) ? 92000101 : ((mode == 2) ? 92000109 : 92000110))
                        .toUpperCase();
        this.titleLabel.setBounds(16, 40, 484, 20);
        this.titleLabel.setFont(boldFont);
        this.titleLabel.setText(title);
        this.titleLabel.setLayout(null);
        add(this.titleLabel);
        this.messageLabel.setBounds(16, 65, 484, 48);
        this.messageLabel.setFont(boldFont);
        this.messageLabel.setText(msg);
        this.messageLabel.setLayout(null);
        add(this.messageLabel);
        // display buttons for each PIN:
        this.arrowImage1.setBounds(0, 118, 12, 13);
        add(arrowImage1);
        this.hintLabel1.setBounds(16, 115, 375, 48);
        this.hintLabel1.setFont(normalFont);
        this.hintLabel1.setLayout(null);
        add(this.hintLabel1);
        this.changeButton1.setBounds(399, 120, 101, 16);
        add(changeButton1);
        this.arrowImage2.setBounds(0, 173, 12, 13);
        add(this.arrowImage2);
        this.hintLabel2.setBounds(16, 170, 375, 48);
        this.hintLabel2.setFont(normalFont);
        add(this.hintLabel2);
        this.changeButton2.setBounds(399, 175, 101, 16);
        add(this.changeButton2);
        this.arrowImage3.setBounds(0, 223, 12, 13);
        add(this.arrowImage3);
        this.hintLabel3.setBounds(16, 220, 375, 48);
        this.hintLabel3.setFont(normalFont);
        this.hintLabel3.setText(getString(92001302));
        this.hintLabel3.setLayout(null);
        add(this.hintLabel3);
        this.changeButton3.setBounds(399, 225, 101, 16);
        add(this.changeButton3);
        // display checkbox for autoclose option:
        this.warningLabel.setFont(this.normalFont);
        this.warningLabel.setText(getString(92000204));
        this.warningLabel.setLayout(null);
        this.warningLabel.setBounds(16, 270, 484, 80);
        // Hidden until refreshState or the confirm box makes it visible.
        this.warningLabel.setVisible(false);
        add(warningLabel);
        this.confirmBox.setFont(this.normalFont);
        this.confirmBox.setText(getString(92001207));
        this.confirmBox.setBounds(340, 360, 160, 16);
        add(this.confirmBox);
        // set more bottons via resource:
        String resButton0 = (unlockingPin) ? "gfx/b_pin_entsperren_off_101.gif" : "gfx/b_pin_aendern_kurz_off.gif";
        String srcButton0 = (unlockingPin) ? "gfx/b_pin_entsperren_on_101.gif" : "gfx/b_pin_aendern_kurz_on.gif";
        theme.applyButtonImagesSized(resButton0, srcButton0, this.changeButton1,
                        getString((unlockingPin) ? 92000111 : 92000110), 101);
        theme.applyButtonImagesSized(resButton0, srcButton0, this.changeButton2,
                        getString((unlockingPin) ? 92000111 : 92000110), 101);
        theme.applyButtonImagesSized(resButton0, srcButton0, this.changeButton3,
                        getString((unlockingPin) ? 92000111 : 92000110), 101);
        // The inherited forward button is reused as the OK button and is always visible.
        IconButton okButton = getForwardButton();
        theme.applyOkButtonImages(okButton);
        okButton.setToolTipText("OK");
        okButton.setVisible(true);
        this.arrowImage1.setIconResolver(theme.getResources());
        this.arrowImage1.setNormalIconPath("gfx/pfeil.gif");
        this.arrowImage2.setIconResolver(theme.getResources());
        this.arrowImage2.setNormalIconPath("gfx/pfeil.gif");
        this.arrowImage3.setIconResolver(theme.getResources());
        this.arrowImage3.setNormalIconPath("gfx/pfeil.gif");
        this.titleLabel.setForeground(dialogForegroundColor);
        this.messageLabel.setForeground(dialogForegroundColor);
        this.hintLabel1.setForeground(dialogForegroundColor);
        this.hintLabel3.setForeground(dialogForegroundColor);
        this.hintLabel2.setForeground(dialogForegroundColor);
        this.warningLabel.setForeground(dialogForegroundColor);
        this.titleLabel.setBackground(dialogBackgroundColor);
        this.messageLabel.setBackground(dialogBackgroundColor);
        this.arrowImage1.setBackground(dialogBackgroundColor);
        this.arrowImage2.setBackground(dialogBackgroundColor);
        this.arrowImage3.setBackground(dialogBackgroundColor);
        this.hintLabel1.setBackground(dialogBackgroundColor);
        this.hintLabel3.setBackground(dialogBackgroundColor);
        this.hintLabel2.setBackground(dialogBackgroundColor);
        this.warningLabel.setBackground(dialogBackgroundColor);
        this.confirmBox.setBackground(dialogBackgroundColor);
        // A single listener serves all three buttons and dispatches by event source.
        PinButtonListener listener = new PinButtonListener();
        this.changeButton1.addActionListener(listener);
        this.changeButton2.addActionListener(listener);
        this.changeButton3.addActionListener(listener);
        this.confirmBox.addItemListener(new PinCheckListener());
    }

    @Override
    public void onShow() {
        // The buttons stay hidden until the background thread has run refreshState. If that thread
        // fails before refreshState, they stay hidden.
        this.changeButton1.setVisible(false);
        this.changeButton2.setVisible(false);
        this.changeButton3.setVisible(false);
        // Certificate loading and the card queries in refreshState run on this daemon thread, not
        // on the thread that called onShow.
        PinInitThread t = new PinInitThread();
        t.setDaemon(true);
        t.start();
    }

    /**
     * The PIN index and the autoclose choice are stored in the handler before branching, so they
     * are set on every path below.
     */
    public void submitPin(int pinIndex) {
        this.pinManager.setPinIndex(pinIndex);
        this.pinManager.setAutoClose(confirmBox.isSelected());
        // Transport mode always opens the transport entry page, without the key-attribute check.
        if (this.mode == 2) {
            // goto dialog where user can enter the transport key for this pin
            showPage("TransPinEntry");
        } else {
            // this means the current mode is CHANGEPIN or UNLOCK: 
            boolean success = false;
            boolean unlockingPin = (mode == 1);
            try {
                // With a key attribute, the PIN is activated directly and success comes from the
                // handler. Otherwise the page switches, success stays false, and no confirmation
                // appears.
                if (this.pinManager.hasKeyAttribute()) {
                    // skip entering the pin, allow changing the pin:
                    success = this.pinManager.setPinActive(pinIndex, unlockingPin);
                } else {
                    // goto dialog where the user can enter the pin:
                    showPage((unlockingPin) ? "PukEntry" : "PinEntry");
                }
            } catch (SecSignerException e) {
                Logger.logException(e);
                this.processMgr3.getGuiFactory().createMessageDialog(getParentWindow(),
                            getString(92000218) + ": " + e)
                    .setVisible(true);
            } catch (CardStatusException e) {
                Logger.logException(e);
                // One specific card status word gets its own message. Any other status word shows
                // the generic failure text followed by the exception.
                if (e.getStatusWord() == 25601) {
                    this.processMgr3.getGuiFactory().createMessageDialog(getParentWindow(),
                                    getString(92000220) + ".")
                        .setVisible(true);
                } else {
                    this.processMgr3.getGuiFactory().createMessageDialog(getParentWindow(),
                                    getString(92000218) + ": " + e)
                        .setVisible(true);
                }
            } catch (Exception e) {
                // Any other exception is only logged, with no dialog, and success stays false.
                Logger.logException(e);
            }
            if (success) {
                String pinName = "PIN";
                // Indexes outside 0 to 2 keep the default name "PIN".
                switch(pinIndex) {
                case 0:
                    pinName = getString(92000212);
                    break;
                case 1:
                    pinName = getString(92000213);
                    break;
                case 2:
                    pinName = getString(92000214);
                    break;
                }
                this.processMgr3.getGuiFactory().createMessageDialog(getParentWindow(),
                            getFormattedString(92000411, pinName))
                    .setVisible(true);
                // After a successful activation, the application status is reset.
                this.processMgr3.resetStatus(); // logout
            }
        }
    }

    /**
     * Sets the text and visibility of the three rows from the card type and the handler's PIN
     * states. An exception outside the inner try blocks hides all three buttons. The inner blocks
     * only log, so the values set before the failure remain.
     */
    private final void refreshState() {
        boolean unlockMode = (mode == 1);
        boolean transportMode = (mode == 2);
        // which btn labels to use:
        String btnLabel1 = pinManager.getPinName(0);
        String btnLabel2 = pinManager.getPinName(1);
        String btnLabel3 = pinManager.getPinName(2);
        try {
            AbstractCard card = this.processMgr3
                    .getSecurityModule();
            // Any card that is not a SoftKeyReader counts as hardware, which selects the hardware
            // variant of each hint message.
            boolean isHWCard = !(card instanceof SoftKeyReader);
            String activatedBtn = getString((isHWCard)
                    ? 92001308 : 92001309);
            // The first hint is formatted with four arguments and the second with three.
            // activatedBtn is used in both.
            String[] labs = new String[] {
                    getString((isHWCard)
                            ? 92001308 : 92001309),
                    getString((isHWCard)
                            ? 92001306 : 92001307),
                    activatedBtn,
                    getString((isHWCard)
                            ? 92001304 : 92001305) };
            this.hintLabel1
                    .setText(getFormattedString(92001300, labs));
            labs = new String[] {
                    getString((isHWCard)
                            ? 92001306 : 92001307),
                    activatedBtn,
                    getString((isHWCard)
                            ? 92001304 : 92001305) };
            this.hintLabel2
                    .setText(getFormattedString(92001301, labs));
            // prepare enabling the buttons
            boolean showTransportHint = false;
            // Defaults: button 2 hidden, button 1 shown, no transport hint.
            boolean btn2Enable = false;
            boolean btn1Enable = true;
            // In transport mode, button 2 first follows whether the transport PIN is not blocked.
            // For an EsignCard that value is replaced: button 2 shows only if the card is active,
            // and an inactive card turns on the transport hint. In the other modes, unlock mode
            // shows button 2 when the utility PIN is blocked, and change mode shows it when the
            // utility PIN can be changed.
            if (transportMode) {
                try {
                    btn2Enable = !this.pinManager.isTransportPinBlocked();
                    if (card instanceof EsignCard) {
                        // test if card is locked:
                        btn1Enable = !((EsignCard) card).isSignaturePinLocked();
                        if (!btn1Enable) {
                            this.hintLabel1.setText((getString(92000206)));
                        }
                        showTransportHint = !((EsignCard) card).isActive();
                        btn2Enable = !showTransportHint;
                    } else if (card instanceof LockableCardChannel) {
                        // Here button 1 follows isSignaturePinLocked directly, while the change and unlock
                        // branch below uses its negation.
                        btn1Enable = ((LockableCardChannel) card).isSignaturePinLocked();
                        if (!btn1Enable) {
                            this.hintLabel1.setText((getString(92000207)));
                        }
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            } else { // pin change mode or pin unlock mode
                // check buttons:
                btn2Enable = (unlockMode) ? this.pinManager.isUtilityPinBlocked() : this.pinManager
                        .canChangeUtilityPin();
                try {
                    if (card instanceof LockableCardChannel) {
                        btn1Enable = !((LockableCardChannel) card).isSignaturePinLocked();
                        if (!btn1Enable) {
                            this.hintLabel1.setText((getString(92000208)));
                        }
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
            // The hint for row 2 is decided separately, in this order. A disabled utility PIN
            // shows a text naming PIN 1. Otherwise the transport hint shows a fixed text. In both
            // of these cases the hint is visible even if button 2 is hidden. Otherwise the hint
            // follows button 2, and its message id depends on whether a third PIN name exists.
            this.changeButton1.setVisible(btn1Enable);
            this.changeButton2.setVisible(btn2Enable);
            // set label of the second PIN:
            if (!pinManager.isUtilityPinEnabled()) {
                this.hintLabel2.setText(btnLabel2 + ": "
                                           + getFormattedString(92000209, btnLabel1));
                this.arrowImage2.setVisible(true);
                this.hintLabel2.setVisible(true);
            } else if (showTransportHint) {
                this.hintLabel2.setText(getString(92000210));
                this.arrowImage2.setVisible(true);
                this.hintLabel2.setVisible(true);
            } else {
                this.hintLabel2.setText(btnLabel2
                                            + ": "
                                            + getFormattedString((btnLabel3 == null) ? 92001303 : 92001301,
                                                getString((isHWCard) ? 92001304 : 92001305)));
                this.arrowImage2.setVisible(btn2Enable);
                this.hintLabel2.setVisible(btn2Enable);
            }
            // set PIN3 label:
            this.hintLabel3.setText(btnLabel3 + ": "
                                    + getString(92001302));
            // Row 3 never shows in transport mode. Unlock mode shows it for a blocked decryption
            // PIN, and change mode for an enabled one.
            boolean btn3Enable = (!transportMode) && ((unlockMode) ? this.pinManager.isDecryptionPinBlocked()
                    : this.pinManager.isDecryptionPinEnabled());
            this.arrowImage3.setVisible(btn3Enable);
            this.hintLabel3.setVisible(btn3Enable);
            this.changeButton3.setVisible(btn3Enable);
            // display warning if signunits are open:
            if (this.processMgr3.getSettings().isAutoClose()) {
                // The warning is updated only while autoclose is on, and then shows only if a
                // device is available. With autoclose off it keeps its earlier visibility, and the
                // confirm box below is disabled.
                this.warningLabel.setVisible(this.processMgr3.isDeviceAvailable()
                                             && this.processMgr3.getSettings().isAutoClose());
            }
            this.confirmBox.setEnabled(this.processMgr3.getSettings().isAutoClose());
        } catch (Exception e) {
            Logger.logWarning("Could not determine which PIN buttons are needed for this card: "
                           + e.getMessage());
            this.changeButton1.setVisible(false);
            this.changeButton2.setVisible(false);
            this.changeButton3.setVisible(false);
        }
    }

    @Override
    protected void onForwardClicked() {
        // With certificates present, all three changed PIN values are read and written back
        // together. A failure there, or no certificates, resets the status instead.
        if ((this.processMgr3 != null
             && this.processMgr3.hasCertificates())) {
            try {
                byte[] b1 = this.pinManager.getChangedPin(0);
                byte[] b2 = this.pinManager.getChangedPin(1);
                byte[] b3 = this.pinManager.getChangedPin(2);
                this.pinManager.setPins(b1, b2, b3);
            } catch (Exception e) {
                this.processMgr3.resetStatus();
            }
        } else {
            this.processMgr3.resetStatus();
        }
    }

    /**
     * Loads certificates only when none are present. It then copies the autoclose setting into the
     * handler, clears the confirm box and runs refreshState before focusing the first button.
     */
    private class PinInitThread extends Thread {
        @Override
        public void run() {
            try {
                if (!SmartCardPinChangeDialog.this.processMgr3.hasCertificates()) {
                    SmartCardPinChangeDialog.this.processMgr3.refreshCertificates(false);
                }
                // now decide again which buttons to show
                SmartCardPinChangeDialog.this.pinManager
                    .setAutoClose(SmartCardPinChangeDialog.this.processMgr3.getSettings().isAutoClose());
                SmartCardPinChangeDialog.this.confirmBox.setSelected(false);
                SmartCardPinChangeDialog.this.refreshState();
                SmartCardPinChangeDialog.this.changeButton1.requestFocus();
            } catch (ThreadDeath e) {
                throw e;
            } catch (Throwable t) {
                // The device text in the error message depends on whether a soft key card is
                // available.
                boolean softPin = SmartCardPinChangeDialog.this.pinManager
                    .isSoftKeyCardAvailable();
                String deviceName = SecSignerPanel
                    .getFormattedString(92000219,
                                    SecSignerPanel.getString((softPin) ? 92000223 : 92000222));
                String errMsg = deviceName + ": " + t.getMessage();
                Logger.logInfo(errMsg);
                Logger.logException(t);
                SmartCardPinChangeDialog.this.processMgr3.getGuiFactory()
                    .createMessageDialog(SmartCardPinChangeDialog.this.getParentWindow(), errMsg)
                    .setVisible(true);
            }
        }
    }

    /**
     * If the operation is not allowed for this mode and no soft key card is available, a
     * three-step hint naming PIN 0 is shown first. In both cases submitPin(0) runs.
     */
    final void onChangeButton1() {
        if (this.pinManager.isOperationAllowed(this.mode)
            || this.pinManager.isSoftKeyCardAvailable()) {
            submitPin(0);
        } else {
            String deviceName = this.pinManager.getPinName(0);
            this.processMgr3.getGuiFactory()
                .createMessageDialog(getParentWindow(),
                                getFormattedString(92000211,
                                    deviceName)
                                    + ":<br>1. "
                                    + getString(92000215)
                                    + "<br>2. "
                                    + getString(92000216)
                                    + "<br>3. "
                                    + getString(92000217)
                                    + " ").setVisible(true);
            submitPin(0);
        }
    }

    /**
     * Same flow as onChangeButton1, for PIN 1.
     */
    final void onChangeButton2() {
        if (this.pinManager.isOperationAllowed(this.mode)
            || this.pinManager.isSoftKeyCardAvailable()) {
            submitPin(1);
        } else {
            String deviceName = this.pinManager.getPinName(1);
            this.processMgr3.getGuiFactory()
                .createMessageDialog(getParentWindow(),
                                getFormattedString(92000211,
                                    deviceName)
                                    + ":<br>1. "
                                    + getString(92000215)
                                    + "<br>2. "
                                    + getString(92000216)
                                    + "<br>3. "
                                    + getString(92000217)
                                    + " ").setVisible(true);
            submitPin(1);
        }
    }

    /**
     * Same flow as onChangeButton1, for PIN 2.
     */
    final void onChangeButton3() {
        if (this.pinManager.isOperationAllowed(this.mode)
            || this.pinManager.isSoftKeyCardAvailable()) {
            submitPin(2);
        } else {
            String deviceName = this.pinManager.getPinName(2);
            this.processMgr3.getGuiFactory()
                .createMessageDialog(getParentWindow(),
                                getFormattedString(92000211,
                                    deviceName)
                                    + ":<br>1. "
                                    + getString(92000215)
                                    + "<br>2. "
                                    + getString(92000216)
                                    + "<br>3. "
                                    + getString(92000217)
                                    + " ").setVisible(true);
            submitPin(2);
        }
    }

    @Override
    public void onSignUnitChanged(SignUnit signUnit, AbstractCard card, SignerStatusCallback callback) {
        // Any change of sign unit or card recomputes the rows. The arguments are not used.
        refreshState();
    }

    @Override
    public void smartCardRemoved() {
        // Removing the card recomputes the rows, which queries the handler and card again.
        refreshState();
    }

    private class PinButtonListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            Object src = e.getSource();
            if (src == SmartCardPinChangeDialog.this.changeButton1) {
                onChangeButton1();
            } else if (src == SmartCardPinChangeDialog.this.changeButton2) {
                onChangeButton2();
            } else if (src == SmartCardPinChangeDialog.this.changeButton3) {
                onChangeButton3();
            }
        }
    }

    private class PinCheckListener implements ItemListener {
        @Override
        public void itemStateChanged(ItemEvent e) {
            // Checking the box shows the warning and turns autoclose on; unchecking hides the
            // warning and turns it off. The listener also fires when onShow's thread unchecks a
            // checked box.
            boolean checked = confirmBox.isSelected();
            warningLabel.setVisible(checked);
            pinManager.setAutoClose(checked);
        }
    }

    @Override
    public void showMessage(String msg) {
        // Null and empty messages are dropped. All others are only logged, never displayed.
        if ((msg != null) && !msg.isEmpty()) {
            Logger.logInfo("changepindlg status msg: " + msg);
        }
    }
}
