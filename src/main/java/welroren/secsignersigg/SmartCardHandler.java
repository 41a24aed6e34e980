package welroren.secsignersigg;

import java.awt.Window;
import java.nio.charset.StandardCharsets;

/**
 * Front end for the smart card dialogs: every query fetches the security module from the owner
 * again, so answers follow the card currently in use rather than a cached one.
 */
public class SmartCardHandler extends AppWindowBase {

    private int state2 = 0;

    private CompletionListener completionListener;

    private boolean autoClose;

    /** The new values of the PINs (by PIN type 0..2) changed through setPinValue; null where unchanged. */
    private final byte[][] changedPins = new byte[3][];

    public SmartCardHandler(Window parent) {
        super(parent);
    }

    /**
     * Initialize the handler.
     *
     * @param owner the SignerApplication
     * @param completionListener completion listener
     */
    public void open(final SignerApplication owner, CompletionListener completionListener) {
        this.completionListener = completionListener;
        super.setOwner(owner);
    }

    /**
     * Cancel path: closes every owner window, then tells the listener onCancel, then closes this
     * dialog; a null listener is skipped.
     */
    @Override
    public void display() {
        // Despite its name, this method performs the cancel action, not a display.
        Logger.logInfo("Closing SecSigner (cancel button)");
        getOwner().closeAll();
        if (null != this.completionListener) {
            this.completionListener.onCancel();
        }
        closeDialog();
    }

    /**
     * Handle the OK action and notify the completion listener.
     */
    public void finish(byte[] pkcs7, byte[] attrib, byte[] rawattrib) {
        // The owner's windows are closed only when this handler is enabled, but the listener is
        // notified and the dialog closed in every case.
        if (this.isEnabled()) {
            Logger.logInfo("Closing SecSigner (ok button - autoclose on)");
            getOwner().closeAll();
        }
        // The three byte arrays are handed to the listener as given; no check is made on them
        // here.
        if (null != this.completionListener) {
            this.completionListener.onSuccess(pkcs7, attrib, rawattrib);
        }
        closeDialog();
    }

    /**
     * Close the dialog.
     */
    public void closeDialog() {
        this.disposeWindow();
    }

    /**
     * check for card type
     *
     * @param cardtype the type of the card
     * @return true if it is this card type
     */
    public boolean isCardType(int cardtype) {
        // Only type 2 can match; every other value returns false.
        switch (cardtype) {
            case 2: /* smart card */
                try {
                    return getOwner().getSecurityModule() instanceof EsignCard;
                } catch (Exception e) {
                    Logger.logException(e);
                }
                break;
        }
        return false;
    }

    /**
     * Get the name of a PIN.
     *
     * @param pintype 1=Utility PIN, 2=Decryption PIN
     * @return the name of the PIN (null if not available)
     */
    public String getPinName(int pintype) {
        try {
            AbstractCard card = getOwner().getSecurityModule();
            if (card == null) {
                return null;
            }
            // Type 1 returns getState() of a SigningStateMachine card, type 2 the name of a
            // PinCounterCard, and any other value the fixed message 92000212; a card of the wrong
            // kind gives null.
            switch (pintype) {
                case 1: // Utility PIN
                    if (card instanceof SigningStateMachine) {
                        return ((SigningStateMachine) card).getState();
                    }
                    break;
                case 2: // Decryption PIN
                    if (card instanceof PinCounterCard) {
                        return ((PinCounterCard) card).getName();
                    }
                    break;
                default: // Authentication PIN
                    return this.getMessage(92000212);
            }
        } catch (Exception e) {
            Logger.logInfo("Error: Could not determine PIN name: " + e);
        }
        return null;
    }

    /**
     * Check if the card is one of the signing card types.
     *
     * @return true if card accepts signing requests
     */
    public boolean isSigningCard() {
        // True only for GematikCard or NpaPaceCard; a null module is false because instanceof is
        // false for null.
        try {
            AbstractCard card = getOwner().getSecurityModule();
            if (card instanceof GematikCard) {
                return true;
            } else if (card instanceof NpaPaceCard) {
                return true;
            }
        } catch (SecSignerException e) {
            return false;
        }
        return false;
    }

    /**
     * Check if the card info of the card is a secure channel.
     *
     * @return true if the card info is a secure channel
     */
    public boolean hasKeyAttribute() {
        // No card, no card info, or any exception all count as "no secure channel".
        try {
            AbstractCard card = getOwner().getSecurityModule();
            if (null == card) {
                return false;
            }
            SmartCardReader info = card.getCardInfo();
            if (null == info) {
                return false;
            }
            return info instanceof SecureChannel;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isAutoClose() {
        return this.autoClose;
    }

    public void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
    }

    /**
     * Check if utility PIN is usable.
     *
     * @return true if utility PIN is not blocked
     */
    public boolean isUtilityPinUsable() {
        // Usable and blocked are exact opposites for a SigningStateMachine card (isWaiting false
        // or true); any other card is neither.
        try {
            AbstractCard card = getOwner().getSecurityModule();
            if ((card instanceof SigningStateMachine) && !((SigningStateMachine) card).isWaiting()) {
                return true;
            }
        } catch (SecSignerException e) {
            return false;
        }
        return false;
    }

    /**
     * Check if utility PIN is enabled.
     *
     * @return true if utility PIN is active
     */
    public boolean isUtilityPinEnabled() {
        try {
            AbstractCard card = getOwner().getSecurityModule();
            // Enabled is read from isDone(), independent of the usable/blocked checks.
            if ((card instanceof SigningStateMachine) && ((SigningStateMachine) card).isDone()) {
                return true;
            }
        } catch (SecSignerException e) {
            return false;
        }

        return false;
    }

    /**
     * Check if utility PIN is blocked.
     *
     * @return true if utility PIN is blocked
     */
    public boolean isUtilityPinBlocked() {
        try {
            AbstractCard card = getOwner().getSecurityModule();
            if ((card instanceof SigningStateMachine) && ((SigningStateMachine) card).isWaiting()) {
                return true;
            }
        } catch (SecSignerException e) {
            return false;
        }
        return false;
    }

    /**
     * Check if the utility PIN is not blocked and a card is present.
     *
     * @return true if utility PIN can be changed
     */
    public boolean canChangeUtilityPin() {
        try {
            AbstractCard card = getOwner().getSecurityModule();
            // Also requires isCardPresent(); the instanceof check makes sure the card is not null
            // before that call.
            if ((card instanceof SigningStateMachine) && !((SigningStateMachine) card).isWaiting()
                    && card.isCardPresent()) {
                return true;
            }
        } catch (SecSignerException e) {
            return false;
        }

        return false;
    }

    /**
     * Check if this card has a decryption PIN.
     *
     * @return true if the card has a decryption PIN
     */
    public boolean isDecryptionCard() {
        try {
            return getOwner().getSecurityModule() instanceof PinCounterCard;
        } catch (SecSignerException e) {
            return false;
        }
    }

    /**
     * Check if decryption PIN is blocked.
     *
     * @return true if decryption PIN is blocked
     */
    public boolean isDecryptionPinBlocked() {
        try {
            AbstractCard card = getOwner().getSecurityModule();
            if ((card instanceof PinCounterCard) && ((PinCounterCard) card).isBlocked()) {
                return true;
            }
        } catch (SecSignerException e) {
            return false;
        }
        return false;
    }

    /**
     * Check if decryption PIN is usable.
     *
     * @return true if decryption PIN is usable
     */
    public boolean isDecryptionPinEnabled() {
        try {
            AbstractCard card = getOwner().getSecurityModule();
            if ((card instanceof PinCounterCard) && ((PinCounterCard) card).isPinActive()) {
                return true;
            }
        } catch (SecSignerException e) {
            return false;
        }
        return false;
    }

    /**
     * Check if a PIN is enabled. If the card type does not support the specific
     * PIN, false will be returned.
     *
     * @param pintype 1=Utility PIN, 2=Decryption PIN
     * @return true if the PIN may be used.
     */
    public boolean isPinEnabled(int pintype) {

        AbstractCard card = null;
        try {
            card = getOwner().getSecurityModule();
        } catch (SecSignerException ex) {
            /* leave card == null */
        }
        if (card != null) {
            switch (pintype) {
                case 1: /* utility pin */
                    if (card instanceof SigningStateMachine) {
                        // Type 1 reports isFailed(), not isDone() as isUtilityPinEnabled does.
                        return ((SigningStateMachine) card).isFailed();
                    }
                    break;
                case 2: /* decryption pin */
                    if (card instanceof PinCounterCard) {
                        return ((PinCounterCard) card).isPinEnabled();
                    }
                    break;
                default: /* authentication pin */
                    return card.supportsSigning();
            }
        }
        return false;
    }

    /**
     * Returns false for every operation while autoClose is off, before the card is looked at.
     */
    public boolean isOperationAllowed(int operation) {
        if (!this.autoClose) {
            return false;
        }

        try {
            AbstractCard card = getOwner().getSecurityModule();
            switch (operation) {
                case 0: /* card present */
                    // A null module counts as no card present.
                    return card != null && card.isCardPresent();
                case 1: /* utility pin */
                    return canChangeUtilityPin();
                case 2: /* decryption pin */
                    return isDecryptionPinEnabled();
                default:
                    return false;
            }
        } catch (SecSignerException ex) {
            return false;

        }
    }

    /**
     * Activate or deactivate (or reset) a PIN.
     *
     * @param pintype 0=Authentication PIN, 1=Utility PIN, 2=Decryption PIN
     * @param active Activate or deactivate the PIN
     * @return true if PIN was reset/activated/deactivated as requested
     * @throws SecSignerException
     * @throws CardStatusException
     */
    public boolean setPinActive(int pintype, boolean active) throws SecSignerException, CardStatusException {
        // Unlike the query methods, SecSignerException from getting the module is passed to the
        // caller.
        AbstractCard card = getOwner().getSecurityModule();
        if (card == null) {
            throw new SecSignerException("Unable to get SmartCardMgr");
        }

        switch (pintype) {
            // For type 0, "active" means resetPin() and "inactive" means initialize(); both report
            // true unless they throw.
            case 0: /* authentication PIN */
                if (active) {
                    card.resetPin();
                } else {
                    card.initialize();
                }
                return true;
            case 1: /* utility pin */
                if (card instanceof SigningStateMachine) {
                    if (active) {
                        ((SigningStateMachine) card).reset();
                    } else {
                        ((SigningStateMachine) card).cancel();
                    }
                    return true;
                } else {
                    // 0x6a, 0x88 is passed as the status word whenever the card lacks the
                    // requested PIN type.
                    throw new CardStatusException(0x6a, 0x88, "No utility PIN on this card");
                }

            case 2: /* decryption pin */
                if (card instanceof PinCounterCard) {
                    if (active) {
                        ((PinCounterCard) card).activate();
                    } else {
                        ((PinCounterCard) card).deactivate();
                    }
                    return true;
                } else {
                    throw new CardStatusException(0x6a, 0x88, "No decryption PIN on this card");

                }
            default:
                throw new SecSignerException("Invalid PIN specified");
        }
    }

    /**
     * Set a PIN value.
     *
     * @param pintype 0=Authentication PIN, 1=Utility PIN, 2=Decryption PIN
     * @param oldpin the old PIN
     * @param value the new PIN
     * @param retype true to change the PIN, false to set it
     * @param move not used
     * @return true if PIN was changed successfully
     * @throws SecSignerException
     * @throws CardStatusException
     */
    public boolean setPinValue(int pintype, String oldpin, String value,
            boolean retype, boolean move) throws SecSignerException, CardStatusException {

        // Soft key modules are turned away before any PIN bytes are built.
        AbstractCard card = getOwner().getSecurityModule();
        if (card instanceof SoftKeyReader) {
            throw new SecSignerException("Soft keys are not supported in this context");
        }

        // Both PINs are sent as UTF-8 bytes; a null value or oldpin throws NullPointerException
        // here, and a null card throws at the first card call in branch 0.
        byte[] pinbytes = value.getBytes(StandardCharsets.UTF_8);
        byte[] oldpinbytes = oldpin.getBytes(StandardCharsets.UTF_8);
        switch (pintype) {
            case 0: /* user pin */
                // retype selects the change operation, otherwise the set operation; the move
                // parameter is never read.
                if (retype) {
                    card.changePin(oldpinbytes, pinbytes);
                } else {
                    card.setPin(oldpinbytes, pinbytes);
                }
                changedPins[pintype] = pinbytes;
                return true;
            case 1: /* utility pin */
                if (card instanceof SigningStateMachine) {
                    if (retype) {
                        ((SigningStateMachine) card).verify(oldpinbytes, pinbytes);
                    } else {
                        ((SigningStateMachine) card).submit(oldpinbytes, pinbytes);
                    }
                    changedPins[pintype] = pinbytes;
                    return true;
                } else {
                    throw new CardStatusException(0x6a, 0x88, "No utility PIN on this card");
                }

            case 2: /* decryption pin */
                if (card instanceof PinCounterCard) {
                    if (retype) {
                        ((PinCounterCard) card).unlock(oldpinbytes, pinbytes);
                    } else {
                        ((PinCounterCard) card).setPinValue(oldpinbytes, pinbytes);
                    }
                    changedPins[pintype] = pinbytes;
                    return true;
                } else {
                    throw new CardStatusException(0x6a, 0x88, "No decryption PIN on this card");
                }

            default:
                throw new SecSignerException("Invalid PIN specified");
        }
    }

    /**
     * Get the minimum length of the PIN, the lower limit of the PIN change page.
     *
     * @param pintype 0=Authentication PIN, 1=Utility PIN, 2=Decryption PIN
     * @return minimum PIN length, -1 if not available
     */
    public int getPinRetries(int pintype) {
        AbstractCard card = null;
        try {
            card = getOwner().getSecurityModule();
        } catch (SecSignerException ex) {
            /* leave card == null */
        }
        if (card != null) {
            switch (pintype) {
                case 1: /* utility pin */
                    if (card instanceof SigningStateMachine) {
                        return ((SigningStateMachine) card).getProgress();
                    }
                    break;
                case 2: /* decryption pin */
                    if (card instanceof PinCounterCard) {
                        return ((PinCounterCard) card).getMinPinLength();
                    }
                    break;
                // Type 0 and unknown types return getKeyLength() as the minimum PIN length.
                default: /* authentication pin */
                    return card.getKeyLength();

            }
        }

        return -1;
    }

    /**
     * Get the maximum length of the PIN, the upper limit of the PIN change page.
     *
     * @param pintype 0=Authentication PIN PUK, 1=Utility PIN PUK, 2=Decryption
     * PIN PUK
     * @return maximum PIN length, -1 if not available
     */
    public int getPukRetries(int pintype) {
        AbstractCard card = null;
        try {
            card = getOwner().getSecurityModule();
        } catch (SecSignerException ex) {
            /* card == null - OK */
        }

        if (card != null) {
            switch (pintype) {
                case 1: /* utility pin */
                    if (card instanceof SigningStateMachine) {
                        return ((SigningStateMachine) card).getRetries();
                    }
                    break;
                case 2: /* decryption pin */
                    if (card instanceof PinCounterCard) {
                        return ((PinCounterCard) card).getMaxPinLength();
                    }
                    break;
                // Type 0 and unknown types return getHashLength() as the maximum PIN length.
                default: /* authentication pin */
                    return card.getHashLength();

            }
        }

        return -1;
    }

    /**
     * Check if a SoftKey card is available.
     *
     * @return true if soft key card is available
     */
    public boolean isSoftKeyCardAvailable() {
        try {
            return (getOwner().getSecurityModule() instanceof SoftKeyReader);
        } catch (Exception e) {
            Logger.logException(e);
        }
        return false;
    }

    public void setPinIndex(int state2) {
        this.state2 = state2;
    }

    public int getPinIndex() {
        return this.state2;
    }

    /**
     * Check if the transport PIN is blocked.
     *
     * @return true if transport PIN is blocked, false otherwise
     */
    public boolean isTransportPinBlocked() {

        // Cards that are not a CardChannel report not blocked, but a failed module lookup reports
        // blocked.
        try {
            AbstractCard card = getOwner().getSecurityModule();
            if (!(card instanceof CardChannel)) {
                return false;
            }
            CardChannel channel = (CardChannel) card;
            return channel.isActive();
        } catch (SecSignerException e) {
            // Failing to get the module is treated as blocked so callers do not offer the
            // transport PIN path.
            return true; // treat as blocked
        }
    }

    /**
     * Sends the old and new transport PIN as UTF-8 bytes through beginUpdate; non-CardChannel
     * cards are refused.
     */
    public void changeTransportPin(String oldpin, String newpin)
            throws SecSignerException, CardStatusException {

        AbstractCard card = getOwner().getSecurityModule();
        if (!(card instanceof CardChannel)) {
            throw new SecSignerException("This smart card does not have a transport PIN.");
        }
        CardChannel channel = (CardChannel) card;
        channel.beginUpdate(oldpin.getBytes(StandardCharsets.UTF_8),
                newpin.getBytes(StandardCharsets.UTF_8)
        );
    }

    public void unblockTransportPin()
            throws SecSignerException, CardStatusException {
        AbstractCard card = getOwner().getSecurityModule();
        if (!(card instanceof CardChannel)) {
            throw new SecSignerException("This smart card does not have a transport PIN.");
        }
        CardChannel channel = (CardChannel) card;
        channel.start();
    }

    /**
     * @param pintype 0=Authentication PIN, 1=Utility PIN, 2=Decryption PIN
     * @return the new value entered for this PIN on the PIN pages, null if it was not changed
     */
    public byte[] getChangedPin(int pintype) {
        return changedPins[pintype];
    }

    /**
     * Hands the PINs entered in the PIN dialog on to the card of the open session, so that it goes
     * on with the new values: the authentication PIN as the card's secret, the decryption PIN
     * verified anew. The utility PIN is entered by the card for each use. Null values are skipped.
     */
    public void setPins(byte[] pin1, byte[] pin2, byte[] pin3)
            throws ServiceException, CardStatusException, SecSignerException {
        AbstractCard card = getOwner().getSecurityModule();
        if (null != pin1) {
            card.setSecret(pin1);
        }
        if (null != pin3 && card instanceof PinCounterCard) {
            ((PinCounterCard) card).setPin(pin3);
        }
    }
}
