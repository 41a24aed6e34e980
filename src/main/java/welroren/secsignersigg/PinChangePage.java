/*
 * Lets the user change a card PIN, and the PUK too when the card has a transport PIN, or unblock
 * it. initLayout picks utility or signature mode from the handler's PIN index, reads the PUK
 * length limits and builds the form. refresh then sets the finished flag, which decides which
 * fields and messages appear. The forward button runs submitUnblock when finished is set and
 * submitPin otherwise; on success the encoded certificates go to handler.finish. Input is checked
 * by checkPinField and checkNotBlank, which show a message dialog and return false on any problem.
 * Cancel and card removal reset the application status on a separate thread before the superclass
 * cancel runs.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Rectangle;
import java.nio.charset.StandardCharsets;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class PinChangePage extends WizardDialog implements MessageSink, SignUnitChangeListener {

    private SignerApplication app;
    private SmartCardHandler handler;
    /**
     * Set by refresh. True sends the forward button to submitUnblock and shows doneLabel in place
     * of the PIN inputs.
     */
    private boolean finished;
    /**
     * True when a card is present; in the not-blocked case refresh then adds an extra hint to the
     * error text.
     */
    private boolean showHint;
    private String cardName;
    /**
     * Non-null only for an AbstractSigGPinCard that has a transport PIN. It shows the PUK fields,
     * requires a valid PUK in submitPin and keeps finished false in refresh.
     */
    private String pukName;
    /**
     * Stays -1 unless a PUK name is set; the limits are read only when pukName is non-null.
     */
    private int pukMinLength = -1;
    private int pukMaxLength = -1;
    boolean utilityMode;

    private WrappedLabel titleLabel = new WrappedLabel();
    private JLabel infoLabel = new JLabel();
    private WrappedLabel pinPrompt = new WrappedLabel();
    private WrappedLabel errorLabel = new WrappedLabel();
    private WrappedLabel pinCaption = new WrappedLabel();
    private WrappedLabel pinConfirmCaption = new WrappedLabel();
    private WrappedLabel pukCaption = new WrappedLabel();
    private WrappedLabel pukConfirmCaption = new WrappedLabel();
    private WrappedLabel doneLabel = new WrappedLabel();
    private JPasswordField pinField = new JPasswordField();
    private JPasswordField pinConfirmField = new JPasswordField();
    /**
     * Holds the repeated new PIN; checkPinField compares it with the entry in pinConfirmField.
     */
    private JPasswordField pinRetypeField = new JPasswordField();
    private JPasswordField pukField = new JPasswordField();
    private JPasswordField pukConfirmField = new JPasswordField();
    private ImageLabel arrowIcon = new ImageLabel();

    @Override
    public void initLayout() {
        this.handler = (SmartCardHandler) getSecSignerProcessMgr();
        this.app = handler.getOwner();

        this.app.addRemovalListener(this);

        super.initLayout();

        // The index also chooses the PIN name used in all captions and result messages.
        final int state = handler.getPinIndex();
        this.cardName = handler.getPinName(state);
        // state 1 means the utility PIN is changed
        this.utilityMode = (state == 1);
        
        AbstractCard sc;
        try {
            sc = app.getSecurityModule();
        }
        catch (Exception ex) {
            Logger.logException(ex);
            Logger.logInfo("Cannot get sc: " + ex);
            // Returning here skips buildLayout, so the page stays without components when no
            // security module is available.
            return;
        }
	
        // The PUK applies only to an AbstractSigGPinCard with a transport PIN. Its limits come
        // from the auth PUK getters in utility mode and from the plain PUK getters otherwise.
        if (sc instanceof AbstractSigGPinCard) {
            AbstractSigGPinCard card2 = (AbstractSigGPinCard) sc;
            if (card2.hasTransportPin()) {
                // The PUK name is built from the card's PIN name, so captions and messages use the
                // same wording for both.
                this.pukName = "PUK f\u00fcr " + this.cardName;
                Logger.logInfo("Will also set the PUK: " + this.pukName);
                this.pukMinLength = this.utilityMode ? card2.getAuthPukMinLength() : card2.getPukMinLength();
                this.pukMaxLength = this.utilityMode ? card2.getAuthPukMaxLength() : card2.getPukMaxLength();
            }
        }

        buildLayout();
    }

    private final void buildLayout() {
        setLayout(null);

        setBackground(dialogBackgroundColor);

        String title = getString(92000109);

        // create and initialize the components
        titleLabel.setBounds(16, 5, 484, 20);
        titleLabel.setFont(boldFont);
        titleLabel.setText(title);
        titleLabel.setLayout(null);
        add(titleLabel);

        infoLabel.setLayout(null);
        add(infoLabel);
        infoLabel.setBounds(15, 75, 484, 117);
        infoLabel.setFont(normalFont);
        infoLabel.setVerticalAlignment(SwingConstants.TOP);

        pinPrompt.setText(getString(92000400));
        pinPrompt.setAlignment(2);
        pinPrompt.setLayout(null);
        add(pinPrompt);
        pinPrompt.setFont(boldFont);

        pinPrompt.setBounds(15, 198, 375, 24);
        errorLabel.setLayout(null);
        add(errorLabel);
        errorLabel.setForeground(Color.red);
        errorLabel.setFont(boldFont);
        // A red bold area 52 px high; refresh fills it with the error text for the current state.
        errorLabel.setBounds(new Rectangle(15, 228, 484, 52));

        // Captions line up with fields by y: pinCaption (285) labels pinConfirmField, the new PIN,
        // and pinConfirmCaption (308) labels pinRetypeField. Both carry the same text.
        pinCaption.setText(getFormattedString(92000401, cardName) + ":");
        pinCaption.setAlignment(2);
        pinCaption.setLayout(null);
        pinCaption.setFont(boldFont);
        pinCaption.setBounds(new Rectangle(15, 285, 375, 20));

        pinConfirmCaption.setText(getFormattedString(92000401, cardName) + ":");
        pinConfirmCaption.setAlignment(2);
        pinConfirmCaption.setLayout(null);
        pinConfirmCaption.setFont(boldFont);
        pinConfirmCaption.setBounds(new Rectangle(15, 308, 375, 20));

        // The PUK captions are set up only when a PUK name exists. They are still added to the
        // page below, and updateVisibility hides them otherwise.
        if (null != pukName) {
        	pukCaption.setText(getFormattedString(92000401, pukName) + ":");
        	pukCaption.setAlignment(2);
        	pukCaption.setLayout(null);
        	pukCaption.setFont(boldFont);
        	pukCaption.setBounds(new Rectangle(15, 335, 375, 20));

        	pukConfirmCaption.setText(getFormattedString(92000401, pukName) + ":");
        	pukConfirmCaption.setAlignment(2);
        	pukConfirmCaption.setLayout(null);
        	pukConfirmCaption.setFont(boldFont);
        	pukConfirmCaption.setBounds(new Rectangle(15, 358, 375, 20));
        }
	    
        doneLabel.setLayout(null);
        add(doneLabel);
        // Overlaps the new-PIN rows (280 to 353) and is shown only when finished, in place of
        // them.
        doneLabel.setBounds(new Rectangle(16, 280, 485, 73));
        doneLabel.setFont(normalFont);
        theme.applyButtonImagesSized(
                "gfx/b_pin_aendern_lang_off.gif", "gfx/b_pin_aendern_lang_on.gif", getForwardButton(),
                getString(92000110), 101);
        // Right-aligns the forward button at x=520 whatever width the new images give it.
        getForwardButton().setLocation(520 - getForwardButton().getWidth(), getForwardButton().getY());

        add(pinField);
        // The current PIN field sits on the prompt's row at y=198; the other fields sit in the
        // right column from y=285 down.
        pinField.setBounds(400, 198, 100, 24);
        pinField.setFont(normalFont);

        pinConfirmField.setBounds(new Rectangle(400, 285, 100, 20));
        pinConfirmField.setFont(normalFont);

        pinRetypeField.setBounds(new Rectangle(400, 308, 100, 20));
        pinRetypeField.setFont(normalFont);

        pukField.setBounds(new Rectangle(400, 335, 100, 20));
        pukField.setFont(normalFont);

        pukConfirmField.setBounds(new Rectangle(400, 358, 100, 20));
        pukConfirmField.setFont(normalFont);

        // Every remaining component is added unconditionally, and updateVisibility decides which
        // of them are shown.
        add(arrowIcon);
        add(pinConfirmCaption);
        add(pinConfirmField);
        add(pinRetypeField);
        add(pukField);
        add(pukConfirmField);
        add(pinCaption);
        add(pukCaption);
        add(pukConfirmCaption);

        arrowIcon.setBounds(0, 78, 13, 11);

        // doneLabel
        doneLabel.setText(getString(92001202));

        // setup the icons
        arrowIcon.setIconResolver(theme.getResources());
        arrowIcon.setNormalIconPath("gfx/pfeil.gif");
    }

    @Override
    public void refresh() {
        try {
            // The security module is fetched on each refresh; if that fails, the catch below logs
            // it and the page keeps its previous state.
            final AbstractCard sc = app.getSecurityModule();

            if (this.pukName != null) {
                // the PUK still has to be entered, so the page is not finished yet
                this.finished = false;
                // With auto-close set, a pending PUK triggers an extra message. invokeLater shows
                // it after refresh has finished on the event thread.
                if (this.handler.isAutoClose()) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                        	MessageDialog dlg = app.getGuiFactory().createMessageDialog(getParentWindow(), getString(92000418));
                        	dlg.setVisible(true);
                        }
                    });
                }
            }
            else {
                // Without a PUK, the page counts as finished only when the handler auto-closes and
                // the card reports itself available.
                this.finished = this.handler.isAutoClose() && sc.isAvailable();
            }

            this.showHint = sc.isCardPresent();

            // Visibility is applied before the focus request, so focus goes to a field that is
            // actually shown.
            updateVisibility();

            if (!finished)
                pinField.requestFocus();
            else
                getForwardButton().requestFocus();

            // set labels depending on status
            String infoText;
            String errText;
            // When the PIN is blocked, the current PIN must be entered. Otherwise the current PIN
            // field and prompt are hidden again after updateVisibility, and focus moves to the new
            // PIN field.
            if (this.handler.isTransportPinBlocked()) {
                // transport PIN is blocked
                errText = getString(92001205);
                final String m1 = getString(92001208);
                final String m2 = getString(92001209);
                // The two strings are joined with no separator between them.
                infoText = m1+m2;
            }
            else {
                pinField.setVisible(false);
                pinPrompt.setVisible(false);
                pinConfirmField.requestFocus();

                infoText = getString(92001206);
                errText = getString(92001203);
                // The hint is appended with a space only when a card was present at this refresh.
                if (showHint)
                    errText += " " + getString(92001204);
            }
            errorLabel.setText(errText);
            infoLabel.setText(infoText);
        }
        catch (Exception ex) {
            Logger.logInfo("init: " + ex.getMessage());
        }
    }

    /**
     * The PIN inputs show only while not finished, and doneLabel only when finished. The PUK
     * inputs depend only on pukName, whatever the finished state.
     */
    public void updateVisibility() {
        pinPrompt.setVisible(!finished);
        pinField.setVisible(!finished);
        pinCaption.setVisible(!finished);
        pinConfirmField.setVisible(!finished);
        pinConfirmCaption.setVisible(!finished);
        pinRetypeField.setVisible(!finished);

        doneLabel.setVisible(finished);

        pukCaption.setVisible(pukName != null);
        pukConfirmCaption.setVisible(pukName != null);
        pukField.setVisible(pukName != null);
        pukConfirmField.setVisible(pukName != null);
    }

    @Override
    protected void onForwardClicked()
    {
		// If the security module cannot be obtained, the click only logs, and neither submit path
		// runs.
		AbstractCard sc;
		try
		{
			sc = app.getSecurityModule();
		}
		catch (Exception ex)
		{
			Logger.logException(ex);
			Logger.logInfo("Cannot get sc: " + ex);
			return;
		}

        // refresh decides the path: finished means unblock, otherwise the entered PINs are
        // submitted.
        final boolean success = finished ? submitUnblock(sc) : submitPin(sc);
        if (success) {
            // The three getEncoded calls share one try, so the first failure leaves that
            // certificate and the later ones null. For example, if the default certificate throws,
            // signCert is set while defaultCert and timestampCert stay null, and handler.finish
            // still runs.
            byte[] signCert = null, defaultCert = null, timestampCert = null;
            try {
            	signCert = app.getSignCertificate().getEncoded();
            	defaultCert = app.getDefaultCertificate().getEncoded();
            	timestampCert = app.getTimestampCertificate().getEncoded();
            } catch (Exception ignored) {}
            handler.finish(signCert, defaultCert, timestampCert);
        }
    }

    // change the PIN of the signing card, using the entered data
    private final boolean submitPin(final AbstractCard sc) {
        // getText is read even when this field is hidden. In the not-blocked case it is empty
        // unless something was typed earlier.
        final String pin = pinField.getText();
        final String newPin = pinConfirmField.getText();
        final String newPuk = pukField.getText();

        // A blocked transport PIN requires the current PIN to be non-blank before any length
        // check.
        if (handler.isTransportPinBlocked()) {
            if (!checkNotBlank(pin, getString(92000403)))
                return false;
        }
        if (handler.isTransportPinBlocked()) {
	        final int minLength;
	        final int maxLength;
            // A blocked transport PIN requires a CardChannel. Any other card aborts with an
            // unchecked exception, not a dialog.
            if (!(sc instanceof CardChannel)) {
                throw new RuntimeException("smartcard class not FirstPIN, but " + sc.getClass().getName());
            }
	        // Limits are read from the CardChannel getters: getLength and getStatus in utility
	        // mode, getBlockSize and getOffset otherwise. For example, with 6 and 8, a 5-character
	        // PIN shows a dialog formatted with "6" and "8" and returns false.
	        if (utilityMode) {	
	        	minLength = ((CardChannel)sc).getLength();
		        maxLength = ((CardChannel)sc).getStatus();	        	
	        } else {
	        	minLength = ((CardChannel)sc).getBlockSize();
	        	maxLength = ((CardChannel)sc).getOffset();
	        }
            if (pin.length() < minLength || pin.length() > maxLength) {
                app.getGuiFactory()
                .createMessageDialog(getParentWindow(),
                        getFormattedString(92000417,
                                new String[] {"" + minLength, "" + maxLength}))
                                .setVisible(true);
                return false;
            }
        }
        
        // In utility mode the card is cast to SigningStateMachine and the new-PIN limits come from
        // getProgress and getRetries; otherwise they come from getKeyLength and getHashLength. A
        // card of another type throws ClassCastException here, outside the try below.
        final int minLength;
        final int maxLength;
        if (utilityMode) {
        	minLength = ((SigningStateMachine)sc).getProgress();
	        maxLength = ((SigningStateMachine)sc).getRetries();
        } else {
        	minLength = sc.getKeyLength();
	        maxLength = sc.getHashLength();
        }
        
        // The new PIN is checked against its retype field with the card's limits before any PUK
        // check.
        if (!checkPinField(newPin, pinRetypeField, cardName, minLength, maxLength))
            return false;

        // The PUK is checked against pukConfirmField using the limits read in initLayout.
        if (this.pukName != null) {
        	if (!checkPinField(newPuk, pukConfirmField, this.pukName, this.pukMinLength, this.pukMaxLength)) {
        		// The password is not in a valid format, or the verification failed.
        		return false;
        	}
        }

        // The forward button stays disabled during the card operation, and the finally block
        // enables it again on every exit, whether success, a handled error or an exception.
        try {
        	// change the firstSigPin of the signing card
            getForwardButton().setEnabled(false);

            // a null PUK leaves the PUK unchanged
            if (utilityMode) {
            	// In utility mode the PUK is never changed: an AbstractSigGPinCard gets a null
            	// PUK, and any other card is cast to CardChannel and given only the old and new
            	// PIN bytes.
            	if (sc instanceof AbstractSigGPinCard)
	            	((AbstractSigGPinCard)sc).setFirstSigPinAndPuk(pin.getBytes(StandardCharsets.UTF_8),
	            			newPin.getBytes(StandardCharsets.UTF_8), null);
            	else ((CardChannel)sc).finishUpdate(pin.getBytes(StandardCharsets.UTF_8),
	                           newPin.getBytes(StandardCharsets.UTF_8)); 	
            } else {
            	// In signature mode the PUK bytes are passed only when the card has a transport
            	// PIN, which matches when pukName was set. Other cards go through the handler with
            	// the PIN strings.
            	if (sc instanceof AbstractSigGPinCard) {
            		AbstractSigGPinCard c = (AbstractSigGPinCard)sc;
            		byte[] newPukBytes = null;
            		if (c.hasTransportPin()) {
            			newPukBytes = newPuk.getBytes(StandardCharsets.UTF_8);
            		}
	            	c.setFirstSigPinAndPuk(pin.getBytes(StandardCharsets.UTF_8),
	            			newPin.getBytes(StandardCharsets.UTF_8), newPukBytes);
            	} else {
            		handler.changeTransportPin(pin, newPin);
            	}
            }

            // inform the user
            app.getGuiFactory()
            .createMessageDialog(getParentWindow(), getFormattedString(92000411, cardName))
            .setVisible(true);

            // The success dialog is modal to the user, and true then lets onForwardClicked collect
            // the certificates and finish.
            return true;
        }
    	catch (SecSignerException ex) {
            app
            .getGuiFactory()
            .createMessageDialog(getParentWindow(),
                    getString(92000218) + ": " + ex.toString())
                    .setVisible(true);

            Logger.logInfo("Fehler beim Zugriff auf die Signaturkarte: " + ex.toString());
    		
            return false;
    	}
        catch (CardStatusException ex) {

            // Status word 27011 leads to the TransportPINBlocked page with no dialog; any other
            // status word is logged and shown.
            if (ex.getStatusWord() == 27011) {
                // go to the transport PIN blocked page
                showPage("TransportPINBlocked");

                return false;
            }
            else {

                Logger.logInfo("Fehler beim Zugriff auf die Signaturkarte: " + ex.toString());

                app
                .getGuiFactory()
                .createMessageDialog(getParentWindow(),
                        getString(92000218) + ": " + ex.toString())
                        .setVisible(true);

                return false;
            }
        }
        catch (Exception ex) {
            // Any other exception is only logged, with no dialog, and the forward click then does
            // nothing more.
            Logger.logInfo(ex.toString());

            return false;
        }
        finally {
            getForwardButton().setEnabled(true);
        }
    }

    // checks if the entered new PIN is valid
    private final boolean checkPinField(String nPin, JPasswordField nPinRetype, String cardName,
            int minLength, int maxLength) {
        // The checks run in order: length range, blank new value, blank retype, equality, numeric.
        // For example, with limits 4 and 8, "12a4" typed twice passes the first four checks. It
        // then fails to parse, so it is accepted only after the user confirms.
        final int nlen = nPin.length();

        if (nlen < minLength || nlen > maxLength) {
            app
            .getGuiFactory()
            .createMessageDialog(
                    getParentWindow(),
                    getFormattedString(92000412, new String[] {
                            cardName, "" + minLength, "" + maxLength })).setVisible(true);

            return false;
        }

        if (!checkNotBlank(nPin,
                getFormattedString(92000406,
                        cardName)))
            return false;

        if (!checkNotBlank(nPinRetype.getText(),
                getFormattedString(92000407,
                        cardName)))
            return false;

        if (!nPin.equals(nPinRetype.getText())) {
            // the new PIN and the repeated PIN must be equal
            app
            .getGuiFactory()
            .createMessageDialog(
                    getParentWindow(),
                    getFormattedString(92000408,
                            cardName)).setVisible(true);

            return false;
        }

        try {
            // is new PIN numeric
            Long.parseLong(nPin);
        }
        catch (NumberFormatException ex) {
            // a non-numeric PIN: don't continue unless the user confirms
            final MessageDialog msg;
            if (getParentWindow() instanceof Frame)
                msg = app.getGuiFactory()
                .createMessageDialog(getParentWindow(),
                        getString(92000409),
                        getString(92000410));
            else
                msg = app.getGuiFactory()
                .createMessageDialog(getParentWindow(),
                        getString(92000409),
                        getString(92000410));

            // If the factory returns no dialog, the value is rejected, since no confirmation is
            // possible.
            if (null == msg)
                return false;

            msg.setVisible(true);

            // A non-numeric value passes only if the user confirms the dialog.
            if (!msg.isConfirmed())
                return false;
        }

        return (true);
    }

    // stop the utility PIN
    private final boolean submitUnblock(final AbstractCard sc) {
        // A non-CardChannel card in utility mode throws SecSignerException, which the first catch
        // below turns into an error dialog and false.
        try {
			if (utilityMode) {	
				if (!(sc instanceof CardChannel)) {
					throw new SecSignerException("This smart card does not have a utility transport PIN");
				}
				((CardChannel)sc).stop();
			} else {
				handler.unblockTransportPin();
			}
        	// inform the user
            app.getGuiFactory()
	            .createMessageDialog(getParentWindow(), getFormattedString(92000411, cardName))
	            .setVisible(true);
            return true;
		}
    	catch (SecSignerException ex) {
            Logger.logInfo("Fehler beim Zugriff auf die Signaturkarte: " + ex.toString());
            app
              .getGuiFactory()
              .createMessageDialog(getParentWindow(),
                      getString(92000218) + ": " + ex.toString())
                      .setVisible(true);
            return false;
    	}
        catch (CardStatusException ex) {
            // Status word 25601 gets its own localized message without logging; any other status
            // word is logged and shown with the exception text. Both return false.
            if (ex.getStatusWord() == 25601) {
                app.getGuiFactory().createMessageDialog(getParentWindow(), getString(92000220))
                        .setVisible(true);
            }
            else {

                Logger.logInfo("Fehler beim Zugriff auf die Signaturkarte: " + ex.toString());

                app
                        .getGuiFactory()
                        .createMessageDialog(getParentWindow(),
                                getString(92000218) + ": " + ex.toString())
                        .setVisible(true);
            }

            return false;
        }

    }

    /**
     * A value made only of whitespace counts as blank. The prompt is formatted into the message,
     * and a null value throws NullPointerException.
     */
    public boolean checkNotBlank(final String pinContent, final String prompt) {

        if (pinContent.trim().isEmpty()) {
            app.getGuiFactory().createMessageDialog(getParentWindow(), getFormattedString(92000403, prompt)).setVisible(true);

            return false;
        }

        return true;
    }

    @Override
    public void onSignUnitChanged(SignUnit newSignUnit, AbstractCard newCard, SignerStatusCallback callback) {
        // A sign unit change re-runs refresh, so the finished state, visibility and texts follow
        // the new card.
        refresh();
    }

    @Override
    public void smartCardRemoved() {
        // Card removal is handled exactly like cancel, so the status reset runs in both cases.
        onCancel();
    }

    @Override
    protected void onCancel() {
    	// Returns at once; the reset and the superclass cancel run later on a new thread.
    	new Thread(new RestartTask()).start();
    }

    class RestartTask implements Runnable {
        @Override
        public void run() {
        	// The status is reset before the page is cancelled. PinChangePage.super.onCancel calls
        	// WizardDialog's version, not this override, so no further thread is started.
        	app.resetStatus();
            PinChangePage.super.onCancel();
        }
    }
}
