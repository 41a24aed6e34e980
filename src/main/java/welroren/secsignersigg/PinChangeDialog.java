/*
 * Swing panel that lets the user pick one of two PIN2 operations, then enter an old value, a new
 * value and its repetition, and send them to the card. onOpen reads two PIN2 values from the card
 * and builds a fixed-position layout in which a selection view and an entry view share the same
 * area; updateVisibility switches between the two. A single ButtonListener routes clicks. The two
 * selection buttons go through switchMode, which records the choice in needPin. The OK button goes
 * through submitPinChange, which validates the input, calls setPin2 or unblockPin2 and, on
 * success, moves to the ManageCard process. The process manager must be a SmartCardDialogBase and
 * must be set before onOpen.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.charset.StandardCharsets;

import javax.swing.JPasswordField;

/**
 * Dialogfenster zum Setzen bzw. Entsperren der PIN2.
 *
 */
public class PinChangeDialog extends AbstractDialogPanel {
    /**
     * In submitPinChange this selects unblockWithPuk instead of applyPinChange. In the entry view
     * it shows the fet label in place of the three PIN fields. It starts false.
     */
    private boolean fetMode = false;
    private String namePin = null;
    /**
     * These bound the new PIN's length in applyPinChange and feed the hint built in
     * updateVisibility, where a value of 0 drops that half of the hint.
     */
    private int minLengthPin;
    private int maxLengthPin;
    /**
     * true after the pinKnopf path, so applyPinChange calls setPin2 and the texts use message
     * 92001610. false after the masterPin path, so it calls unblockPin2 and the texts use
     * 92001611.
     */
    private boolean needPin = true;
    /**
     * Refreshed from AbstractCard.isSecureMessaging() in onResize. When true, switchMode asks for
     * confirmation before taking the pinKnopf path.
     */
    private boolean wirdGelesen = false;

    private WrappedLabel binfo = new WrappedLabel();
    private WrappedLabel bfrage = new WrappedLabel();
    private WrappedLabel bfehler = new WrappedLabel();
    private WrappedLabel bEingang = new WrappedLabel();
    private WrappedLabel bbestaetigung = new WrappedLabel();
    private WrappedLabel fet = new WrappedLabel();
    private IconButton okButton;
    private JPasswordField oldPin = new JPasswordField();
    private JPasswordField pin = new JPasswordField();
    private JPasswordField pinWdh = new JPasswordField();
    private ImageLabel eins = new ImageLabel();
    private WrappedLabel auswahl = new WrappedLabel();
    private WrappedLabel status = new WrappedLabel();
    private ImageLabel zwei = new ImageLabel();
    private ImageLabel drei = new ImageLabel();
    private IconButton pinKnopf = new IconButton();
    private IconButton masterPin = new IconButton();

    @Override
    public void onOpen() {
        super.onOpen();
        namePin = "PIN2";
        // If the card cannot be fetched, the method returns before jbInit, so the panel keeps no
        // components.
        SmartCardDialogBase processor = (SmartCardDialogBase)this.getProcessMgr();
        AbstractCard karte;
        try {
          karte = processor.getSecPkiClient().getCard();
        } catch (Exception ex) {
            Logger.logException(ex);
            Logger.logInfo("Cannot get sc: " + ex);
          return;
        }
        try {
          // Both length bounds are read from these card values. If either call throws,
          // onBackClicked runs but jbInit is still reached, and any bound not assigned keeps its
          // earlier value (0 on a new panel).
          minLengthPin = karte.getPin2RetryCounter();
          maxLengthPin = karte.getPin2MaxRetries();
        } catch (Exception e) {
            Logger.logError("Card not suitable: " + e);
            this.onBackClicked((ActionEvent)null);
        }
        jbInit();
    }

    private void jbInit() {
      // Absolute layout in a fixed 514x460 panel. The entry view (bfrage at y 198, PIN fields at y
      // 285 and 308) overlaps the selection view (auswahl at y 180, status at y 280), so
      // updateVisibility must keep only one of them visible.
      this.setLayout(null);
      this.setBackground(Color.white);
      this.setSize(514, 460);
      String pfad = "gfx/pfeil.gif";
      ComponentFactory ff = this.getProcessMgr().getSignerContext().getHandler();
      Font small = ff.derivePlainFont(new Font("Dialog", Font.BOLD, 12));
      eins.setIconResolver(this.getProcessMgr().getSecPkiClient().getResources());
      eins.setNormalIconPath(pfad);
      eins.setBounds(0,78,13,11);
      this.add(eins);
      this.binfo.setLayout(null);
      binfo.setBounds(15,75,484,100);
      binfo.setVerticalAlignment(1);
      this.add(binfo);
      zwei.setIconResolver(this.getProcessMgr().getSecPkiClient().getResources());
      zwei.setNormalIconPath(pfad);
      zwei.setBounds(0,183,13,11);
      this.add(zwei);
      auswahl.setLayout(null);
      auswahl.setFont(small);
      auswahl.setBounds(15,180,360,52);
      this.add(auswahl);
      pinKnopf.setLocation(200,232);
      this.add(pinKnopf);
      drei.setIconResolver(this.getProcessMgr().getSecPkiClient().getResources());
      drei.setNormalIconPath(pfad);
      drei.setBounds(0,283,13,11);
      this.add(drei);
      status.setLayout(null);
      status.setFont(small);
      status.setBounds(15,280,360,52);
      this.add(status);
      masterPin.setLocation(200,332);
      this.add(masterPin);
      bfrage.setAlignment(2);
      bfrage.setLayout(null);
      bfrage.setFont(small);
      bfrage.setBounds(15,198,375,24);
      bfrage.setVisible(false);
      this.add(bfrage);
      bfehler.setLayout(null);
      bfehler.setForeground(Color.red);
      bfehler.setFont(small);
      bfehler.setBounds(15,228,484,52);
      bfehler.setVisible(false);
      this.add(bfehler);
      bEingang.setAlignment(2);
      bEingang.setLayout(null);
      bEingang.setFont(small);
      bEingang.setBounds(15,285,375,20);
      bEingang.setVisible(false);
      this.add(bEingang);
      bbestaetigung.setAlignment(2);
      bbestaetigung.setLayout(null);
      bbestaetigung.setFont(small);
      bbestaetigung.setBounds(15,308,375,20);
      bbestaetigung.setVisible(false);
      this.add(bbestaetigung);
      fet.setText(this.localize(92001202));
      fet.setLayout(null);
      fet.setBounds(16,280,485,73);
      fet.setVisible(false);
      this.add(fet);
      oldPin.setBounds(400,198,100,24);
      oldPin.setVisible(false);
      this.add(oldPin);
      pin.setBounds(400,285,100,20);
      pin.setVisible(false);
      this.add(pin);
      pinWdh.setBounds(400,308,100,20);
      pinWdh.setVisible(false);
      this.add(pinWdh);
      // The OK button is built from off/on images with a localized label and width 161. It starts
      // hidden and appears only in the entry view.
      okButton = ff.createButtonWithFallback("gfx/b_puk_aendern_lang_off.gif", "gfx/b_puk_aendern_lang_on.gif",
              this.localize(92000115), 161);
      okButton.setBounds(339, 396, 161, 16);
      okButton.setVisible(false);
      this.add(okButton);
      // One listener instance serves all three buttons and dispatches on the event source.
      ButtonListener listener = new ButtonListener();
      okButton.addActionListener(listener);
      pinKnopf.addActionListener(listener);
      masterPin.addActionListener(listener);
    }

    @Override
    public void onResize() {
        SmartCardDialogBase processor = (SmartCardDialogBase)this.getProcessMgr();
        Signer mgr = (Signer) processor.getSecPkiClient();

        try {
            // Texts are rebuilt on each resize rather than in jbInit. An exception anywhere in
            // this block, for example from getCard, skips the remaining texts but not the view
            // reset below.
            String[] texte = new String[]{localize(92001308), localize(92001306), localize(92001309), localize(92001304)};

            auswahl.setText(localizeWithArgs(92001300, texte));
            ComponentFactory ff = this.getProcessMgr().getSignerContext().getHandler();
            texte = new String[]{namePin, localize(92000212)};
            ff.applyTextButton(pinKnopf, localizeWithArgs(92000118, texte), 210);
            // getStringValue(1) returns null for any card that is not a SignatureToken, and
            // concatenation then prints null before the colon.
            String beginn = processor.getStringValue(1);
            status.setText(beginn + ": " + localizeWith(92001303, localize(92001304)));
            texte = new String[]{namePin, beginn};
            ff.applyTextButton(masterPin, localizeWithArgs(92000118, texte), 210);
            mgr.getCard();
            // The old-PIN field gets focus in the normal mode and the OK button in fetMode,
            // although both stay hidden until updateVisibility(true).
            if (!fetMode)
                oldPin.requestFocus();
            else
                okButton.requestFocus();
            bfehler.setText(localizeWith(92001410, namePin));
            binfo.setText(localizeWith(92001212, namePin) + "\n \n" + localizeWith(92001215, namePin));
            wirdGelesen = AbstractCard.isSecureMessaging();
        } catch (Exception ex) {
            Logger.logInfo("init: " + ex.getMessage());
        }
        // Every resize ends in the selection view, hiding any entry form. updateVisibility(false)
        // also overwrites binfo, this time using message 92000201.
        setButtonsEnabled(true);
        updateVisibility(false);
    }

    /**
     * flag true shows the entry view and hides the selection view; false does the reverse. The
     * entry texts depend on needPin, which is why switchMode sets it before calling this.
     */
    private final void updateVisibility(boolean flag) {
        binfo.setText(localizeWith(92001212, namePin) + "\n \n" + localizeWith(flag ? 92001215 : 92000201, namePin));
        String ready = localize(92001405)  + " " + localizeWith(needPin ? 92001610 : 92001611, localize(92001217))+"?";
        bfrage.setText(ready);
        String be = "";
        // Example: with min 6 and max 8, be is " (min. 6, max. 8 " + unit + ")". With min 0 and
        // max 8 it is " (max. 8 " + unit + ")". With min 6 and max 0 it is " (min. 6 " + unit +
        // ")". With both 0 it stays empty.
        if (minLengthPin > 0 || maxLengthPin > 0) {
            be = " " + (minLengthPin > 0 ? "(min. " + minLengthPin + (maxLengthPin > 0 ? ", " : "") : "(") + (maxLengthPin > 0 ? "max. " + maxLengthPin : "") + " " + localize(92000404) + ")";
        }
        bEingang.setText(localizeWith(92000401, localizeWith(needPin ? 92001610 : 92001611, namePin)) + be + ":");
        bfrage.setVisible(flag);
        bEingang.setVisible(flag && !fetMode);
        String bestaetigung = localizeWith(92000402, namePin) + be + ":";
        bbestaetigung.setText(bestaetigung );
        bbestaetigung.setVisible(flag && !fetMode);
        oldPin.setVisible(flag && !fetMode);
        pin.setVisible(flag && !fetMode);
        pinWdh.setVisible(flag && !fetMode);
        fet.setVisible(flag && fetMode);
        okButton.setVisible(flag);
        zwei.setVisible(!flag);
        auswahl.setVisible(!flag);
        pinKnopf.setVisible(!flag);
        drei.setVisible(!flag);
        status.setVisible(!flag);
        masterPin.setVisible(!flag);
    }

    /**
     * p is true from pinKnopf and false from masterPin. When wirdGelesen is set, the true path
     * needs a confirmed modal dialog; cancelling it leaves needPin and the selection view
     * unchanged.
     */
    private final void switchMode(boolean p) {
        boolean weiter = true;
        if (p && wirdGelesen) {
            MessageDialog dlg = new MessageDialog((Frame) this.getWindow(), localize(92000115), localize(92000117), (String)null, null, true);
            dlg.setVisible(true);
            if (!dlg.isConfirmed())
                weiter = false;
        }
        if (weiter) {
            needPin = p;
            updateVisibility(true);
        }
    }

    /**
     * A failure to fetch the card is only logged, with no message to the user. On success, a
     * message naming namePin appears and the process switches to ManageCard. On failure the dialog
     * stays open.
     */
    private final void submitPinChange() {
        AbstractCard karte ;
        try {
            karte = this.getProcessMgr().getSecPkiClient().getCard();
        } catch (Exception ex) {
            Logger.logException(ex);
            Logger.logInfo("Cannot get sc: " + ex);
          return;
        }
        boolean result = fetMode ? unblockWithPuk() : applyPinChange(karte);
        if (result) {
            MessageDialog dlg = new MessageDialog((Frame) this.getWindow(), localizeWith(92000411, namePin));
            dlg.setVisible(true);
            this.selectProcess("ManageCard");
        }
    }

    private final boolean applyPinChange(AbstractCard karte) {
        String altePin = oldPin.getText();
        String neuePin = pin.getText();
        String bestaetigung = pinWdh.getText();

        // Checks stop at the first failure, in this order: each field is non-empty, the new PIN
        // equals its repetition, then the length lies inclusively between minLengthPin and
        // maxLengthPin. For example, with 6 and 8, PINs of 5 or 9 characters are rejected and 6 to
        // 8 pass.
        boolean ok = checkNotEmpty(altePin, "PIN");
        if (!ok) return false;
        
        ok = checkNotEmpty(neuePin, namePin);
        if (!ok) return false;
        
        ok = checkNotEmpty(bestaetigung, namePin);
        if (!ok) return false;

        if (!neuePin.equals(bestaetigung)) {
            MessageDialog dlg = new MessageDialog((Frame) this.getWindow(), localizeWith(92001216, namePin));
            dlg.setVisible(true);
            return false;
        }
        if (neuePin.length() < minLengthPin || neuePin.length() > maxLengthPin) {
            String[] args = new String[]{namePin, "" + minLengthPin, "" + maxLengthPin};
            MessageDialog dlg = new MessageDialog((Frame) this.getWindow(), localizeWithArgs(92001213, args));
            dlg.setVisible(true);
            return false;
        }
        // OK stays disabled during the card call so it cannot be pressed again meanwhile. finally
        // re-enables it on every exit path, including the returns inside the try.
        this.okButton.setEnabled(false);
        try {
            // needPin picks the operation. Both values go to the card as UTF-8 bytes.
            if (needPin)
                karte.setPin2(altePin.getBytes(StandardCharsets.UTF_8), neuePin.getBytes(StandardCharsets.UTF_8));
            else
                karte.unblockPin2(altePin.getBytes(StandardCharsets.UTF_8), neuePin.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (SecSignerException ex) {
            String message = localizeWith(92000219, namePin);
            MessageDialog dlg = new MessageDialog((Frame) this.getWindow(), message + ": " + ex.getMessage());
            dlg.setVisible(true);
            Logger.logInfo(message);
            return false;
        } catch (CardStatusException ex) {
            // status word 0x6983: transport PIN blocked
            if (ex.getStatusWord() == 27011) {
                this.selectProcess("TransportPINBlocked");
            } else {
                String message = localizeWith(92000219, namePin);
                MessageDialog dlg = new MessageDialog((Frame) this.getWindow(), message + ": " + ex.getMessage());
                dlg.setVisible(true);
                Logger.logInfo(message);
            }
            return false;
        } catch (Exception ex) {
            // Other exceptions are only logged. Control passes through finally and returns false
            // without any dialog.
            Logger.logInfo(ex.toString());
        } finally {
            this.okButton.setEnabled(true);
        }
        return false;
    }

    private final boolean unblockWithPuk() {
        try {
            // Only the needPin path proceeds. Otherwise the thrown exception is caught below and
            // shown as the failure message. On success this method shows its own message before
            // submitPinChange shows the success message as well.
            if (!needPin) throw new SecSignerException("Not yet supported");
            AbstractCard.requirePin2();
            MessageDialog nachricht = new MessageDialog((Frame) this.getWindow(), localizeWith(92000411, namePin));
            nachricht.setVisible(true);
            return true;
        } catch (SecSignerException fehler) {
            String nachricht = localize(92001214) + ": " + fehler.getMessage();
            MessageDialog benutzerFenster = new MessageDialog((Frame) this.getWindow(), nachricht);
            benutzerFenster.setVisible(true);
            Logger.logError(nachricht);            
        }
        return false;
    }

     @Override
     public void smartCardRemoved() {
        // Card removal navigates to whatever process is held in the inherited nextAction field.
        selectProcess(nextAction );
    }

     /**
      * Inner class, so it can reach the dialog's buttons and private methods through
      * PinChangeDialog.this. Sources are compared by identity, and events from any other source
      * are ignored.
      */
     class ButtonListener extends Object implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent event) {
            Object object = event.getSource();
            if (object == PinChangeDialog.this.okButton)
                PinChangeDialog.this.submitPinChange();
            else if (object == PinChangeDialog.this.pinKnopf)
                PinChangeDialog.this.switchMode(true);
            else if (object == PinChangeDialog.this.masterPin)
                PinChangeDialog.this.switchMode(false);
        }
    }
}
