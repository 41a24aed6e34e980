/*
 * Abstract screen that turns dialog ids into panels and gives those panels one place to query and
 * change the current card. createView maps each id string to one of the abstract create methods,
 * which a subclass implements. Most card helpers fetch the card from getSecPkiClient() on every
 * call and branch on an int selector: 1 for SignatureToken, 2 for PinCounterCard, otherwise the
 * generic card. updatePin and setPinEnabled instead use 0 for the generic card and throw on
 * unknown values. The query helpers turn a SecSignerException into false, null or -1, while the
 * update methods propagate it. The class also keeps a pinpad preference, a mode value and title
 * and PIN fields that callers set.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class SmartCardDialogBase extends AbstractScreen {
    /**
     * The constructor creates the list, and init fills it with the known reader names. init
     * appends on every run, so repeated calls repeat entries.
     */
    private List<String> messages;
    /**
     * Starts at 0 and is changed only through setMode here.
     */
    private int mode = 0;
    /**
     * Loaded from the client options in init, and setUsePinpad can override it later. isEnabledFor
     * returns false whenever it is off.
     */
    private boolean usePinpad;
    /**
     * Plain holders set in groups by setTexts and setPinInfo. Each getter returns null until its
     * setter has run.
     */
    private String title, subtitle, hint, pinId, pinName, pinValue;
    private Long pinNumber;

    protected SmartCardDialogBase() {
        messages = new ArrayList<String>();
    }

    @Override
    public void init() {
        messages.addAll(Arrays.asList(SmartCardReader.knownReaderNames));
        usePinpad = this.getSecPkiClient().getOptions().isUsePinpad();
        Logger.logInfo("Use pinpad if available: " + (usePinpad ? "yes" : "no"));
    }

    public void setTexts(String title, String subtitle, String hint) {
        this.title = title;
        this.subtitle = subtitle;
        this.hint = hint;
    }
    public void setPinInfo(String id, String name, Long number, String value) {
        this.pinId = id;
        this.pinName = name;
        this.pinNumber = number;
        this.pinValue = value;
    }

    public String getTitle() {
        return title;
    }
    public String getSubtitle() {
        return subtitle;
    }
    public String getHint() {
        return hint;
    }
    public String getPinId() {
        return pinId;
    }
    public String getPinName() {
        return pinName;
    }
    public String getPinValue() {
        return pinValue;
    }
    public Long getPinNumber() {
        return pinNumber;
    }

    public static int getDefaultTimeout() {
        return 100 ;
    }

    public boolean isUsePinpad() {
        return usePinpad;
    }

    public void setUsePinpad(boolean value) {
        usePinpad = value;
    }

    /**
     * True only when the card's info object is a SecureChannel. Any exception, including one from
     * getCard, gives false.
     */
    public boolean hasSmartCard() {
        try {
            return this.getSecPkiClient().getCard().getCardInfo() instanceof SecureChannel;
        } catch (Exception ex) {
            return false;
        }
    }

    public List<String> getMessages() {
        // If the field were null, this would fall back to an immutable empty list.
        return messages != null ? messages : Collections.emptyList();
    }

    public void setMode(int value) {
        mode = value;
    }
    public int getMode() {
        return mode;
    }

    /**
     * For a SignatureToken, isPinActive and isPinBlocked are opposites, both based on isWaiting.
     * For any other card, or when getCard fails, both are false.
     */
    public boolean isPinActive() {
        boolean result = false;
        try {
            AbstractCard card = this.getSecPkiClient().getCard();
            result = card instanceof SignatureToken && !((SignatureToken)card).isWaiting();
        } catch (SecSignerException ex) {
            result = false;
        }
        return result;
    }

    /**
     * Only a SignatureToken can report ready, through isDone.
     */
    public boolean isPinReady() {
        try {
            AbstractCard card = this.getSecPkiClient().getCard();
            return card instanceof SignatureToken && ((SignatureToken)card).isDone();
        } catch (SecSignerException ex) {
            return false;
        }
    }

    public boolean isPinBlocked() {
        try {
            AbstractCard card = this.getSecPkiClient().getCard();
            return card instanceof SignatureToken && ((SignatureToken)card).isWaiting();
        } catch (SecSignerException ex) {
            return false;
        }
    }

    /**
     * Needs a SignatureToken that is not waiting and reports isCardPresent. isEnabledFor uses this
     * for selector 1.
     */
    public boolean canChangePin() {
        try {
            AbstractCard card = this.getSecPkiClient().getCard();
            return card instanceof SignatureToken && !((SignatureToken)card).isWaiting() && card.isCardPresent();
        } catch (SecSignerException ex) {
            return false;
        }
    }

    /**
     * The three PinCounterCard queries follow the SignatureToken pattern: a type check first, then
     * isPinActive or isBlocked, and false on a SecSignerException.
     */
    public boolean isSecureCard() {
        try {
            return this.getSecPkiClient().getCard() instanceof PinCounterCard;
        } catch (SecSignerException ex) {
            return false;
        }
    }

    public boolean isSecureCardReady() {
        try {
            AbstractCard card = this.getSecPkiClient().getCard();
            return card instanceof PinCounterCard && ((PinCounterCard)card).isPinActive();
        } catch (SecSignerException ex) {
            return false;
        }
    }

    public boolean isSecureCardLocked() {
        try {
            AbstractCard card = this.getSecPkiClient().getCard();
            return card instanceof PinCounterCard && ((PinCounterCard)card).isBlocked();
        } catch (SecSignerException ex) {
            return false;
        }
    }

    /**
     * The selector convention is shared with getStringValue, getPinCounter and getRetryCounter. A
     * card of the wrong type for selector 1 or 2 gives false: for example, hasFeature(1) on a
     * PinCounterCard is false, while hasFeature(0) on any card returns supportsSigning().
     */
    public boolean hasFeature(int anzeige) {
        AbstractCard card = null;
        try {
            card = this.getSecPkiClient().getCard();
        } catch (SecSignerException ex) {
            card = null;
        }
        if (card != null)
            switch (anzeige) {
            case 1:
                return card instanceof SignatureToken ? ((SignatureToken)card).isFailed() : false;
            case 2:
                return card instanceof PinCounterCard ? ((PinCounterCard)card).isPinEnabled() : false;
            default:
                return card.supportsSigning();
            }
        else
            return false;
    }

    /**
     * Selectors have their own meanings here: 0 checks card presence, 1 delegates to canChangePin,
     * 2 to isSecureCardLocked, and other values give false. With usePinpad off, no selector
     * touches the card.
     */
    public boolean isEnabledFor(int anzeige) {
        if (!usePinpad) return false;
        try {
            AbstractCard card = this.getSecPkiClient().getCard();
            switch (anzeige) {
            case 0:
                return card != null && card.isCardPresent();
            case 1:
                return this.canChangePin();
            case 2:
                return this.isSecureCardLocked();
            default:
                return false;
            }
        } catch (SecSignerException ex) {
            return false;
        }
    }

    /**
     * Failures propagate rather than becoming false. A null card, a card of the wrong type for
     * selector 1 or 2 (CardStatusException with message 92000420 naming the expected type), or an
     * unknown selector all throw. Every path that does not throw returns true. flag chooses one of
     * a pair of calls: resetPin/initialize for 0, reset/cancel for 1, activate/deactivate for 2.
     */
    public boolean setPinEnabled(int anzeige, boolean flag) throws SecSignerException, CardStatusException {
        AbstractCard card = this.getSecPkiClient().getCard();
        if (card == null) throw new SecSignerException("Unable to get SmartCardMgr");
        switch (anzeige) {
        case 0:
            if (flag)
                card.resetPin();
            else
                card.initialize();
            return true;
        case 1:
            if (card instanceof SignatureToken) {
                if (flag)
                    ((SignatureToken)card).reset();
                else
                    ((SignatureToken)card).cancel();
            } else throw new CardStatusException(106, 136, formatMessage(92000420, lookupMessage(92000213)));
            return true;
        case 2:
            if (card instanceof PinCounterCard) {
                if (flag)
                    ((PinCounterCard)card).activate();
                else
                    ((PinCounterCard)card).deactivate();
            } else throw new CardStatusException(106, 136, formatMessage(92000420, lookupMessage(92000214)));
            return true;
        default:
            throw new SecSignerException(lookupMessage(92000421));
        }
    }

    /**
     * A SoftKeyReader bypasses the selector and ignores alt: neu becomes the export password and
     * the result comes from storeKeyAndCert. For other cards both strings go to the card as UTF-8
     * bytes, and direction picks the call. For example, selector 2 with direction true calls
     * unlock(old, new), while false calls setPinValue.
     */
    public boolean updatePin(int anzeige, String alt, String neu, boolean direction, boolean pkcs12) throws SecSignerException, CardStatusException {
        AbstractCard card = this.getSecPkiClient().getCard();
        if (card == null) throw new SecSignerException("Unable to get SmartCardMgr");
        // neu, and alt for cards that are not a SoftKeyReader, must be non-null because getBytes
        // is called on them.
        byte[] newData = neu.getBytes(StandardCharsets.UTF_8);
        if (card instanceof SoftKeyReader) {
            return this.storeKeyAndCert((SoftKeyReader)card, newData, pkcs12);
        } else {
            byte[] oldData = alt.getBytes(StandardCharsets.UTF_8);
            switch (anzeige) {
            case 0:
                if (direction)
                    card.changePin(oldData, newData);
                else
                    card.setPin(oldData, newData);
                return true;
            case 1:
                if (card instanceof SignatureToken) {
                    if (direction)
                        ((SignatureToken)card).verify(oldData, newData);
                    else
                        ((SignatureToken)card).submit(oldData, newData);
                } else throw new CardStatusException(106, 136, formatMessage(92000420, lookupMessage(92000213)));
                return true;
            case 2:
                if (card instanceof PinCounterCard) {
                    if (direction)
                        ((PinCounterCard)card).unlock(oldData, newData);
                    else
                        ((PinCounterCard)card).setPinValue(oldData, newData);
                } else throw new CardStatusException(106, 136, formatMessage(92000420, lookupMessage(92000214)));
                return true;
            default:
                throw new SecSignerException(lookupMessage(92000421));
            }
        }
    }

    /**
     * data[0] is saved as the main file, named key_cert.pkcs12 or key.pkcs8. A non-PKCS#12 export
     * also saves data[1] as cert.der. The result is true only if each saveBytes call returned
     * non-null: for example, a PKCS#8 export whose key save succeeds but whose certificate save
     * returns null gives false.
     */
    private final boolean storeKeyAndCert(SoftKeyReader reader, byte[] passwd, boolean pkcs12) throws SecSignerException {
        boolean result = true;
        try {
            byte[][] data = reader.exportKey(new String(passwd, StandardCharsets.UTF_8), pkcs12);
            result = null != this.getSecPkiClient().saveBytes(data[0], this.lookupMessage(pkcs12 ? 92001350 : 92001353), pkcs12 ? "key_cert.pkcs12" : "key.pkcs8");
            if (!pkcs12) {
                boolean b = null != this.getSecPkiClient().saveBytes(data[1], this.lookupMessage(92001351), "cert.der");
                result = result & b;
            }
            return result;
        } catch (Exception ex) {
            Logger.logException(ex);
            throw new SecSignerException(this.lookupMessage(92001352) + ex);
        }
    }

    /**
     * A card of the wrong type or no card gives null, so callers must handle null. PinChangeDialog
     * prints this value with selector 1.
     */
    public String getStringValue(int anzeige) {
        AbstractCard card = null;
        try {
            card = this.getSecPkiClient().getCard();
        } catch (SecSignerException ex) {
            card = null;
        }
        if (card != null)
            switch (anzeige) {
            case 1:
                return card instanceof SignatureToken ? ((SignatureToken)card).getState() : null;
            case 2:
                return card instanceof PinCounterCard ? ((PinCounterCard)card).getName() : null;
            default:
                return card.getLocalizedName();
            }
        else
            return null;
    }

    /**
     * Returns -1 for no card or a type mismatch. The default branch returns the generic card's
     * getKeyLength(), so what the number means depends on the selector.
     */
    public int getPinCounter(int anzeige) {
        AbstractCard card = null;
        try {
            card = this.getSecPkiClient().getCard();
        } catch (SecSignerException ex) {
            card = null;
        }
        if (card != null)
            switch (anzeige) {
            case 1:
                return card instanceof SignatureToken ? ((SignatureToken)card).getProgress() : -1;
            case 2:
                return card instanceof PinCounterCard ? ((PinCounterCard)card).getPinRetryCount() : -1;
            default:
                return card.getKeyLength();
            }
        else
            return -1;
    }

    /**
     * Same shape as getPinCounter: 1 gives the SignatureToken retries, 2 the PinCounterCard PUK
     * retry count, and any other value getHashLength(). -1 means no card or a type mismatch.
     */
    public int getRetryCounter(int anzeige) {
        AbstractCard card = null;
        try {
            card = this.getSecPkiClient().getCard();
        } catch (SecSignerException ex) {
            card = null;
        }
        if (card != null)
            switch (anzeige) {
            case 1:
                return card instanceof SignatureToken ? ((SignatureToken)card).getRetries() : -1;
            case 2:
                return card instanceof PinCounterCard ? ((PinCounterCard)card).getPukRetryCount() : -1;
            default:
                return card.getHashLength();
            }
        else
            return -1;
    }

    public boolean isCardSupported() {
        try {
            AbstractCard card = this.getSecPkiClient().getCard();
            // A DTrustV51Card counts only when isMultiMode() is false. Any other type, a null card
            // or a SecSignerException gives false.
            if (card instanceof GematikCard) return true;
            else if (card instanceof NpaPaceCard) return true;
            else if (card instanceof DTrustV51Card) return !((DTrustV51Card)card).isMultiMode();
        } catch (SecSignerException ex) {
            // ignore
        }
        return false;
    }

    public boolean isInterfaceCard() {
        try {
            // getSmartCardManager casts to Signer inside the try, so a client that is not a Signer
            // causes a ClassCastException that is logged and turned into false, as is any getCard
            // failure.
            return this.getSmartCardManager().getCard() instanceof SoftKeyReader;
        } catch (Exception ex) {
            Logger.logException(ex);
            return false;
        }
    }

    public Signer getSmartCardManager() {
        // Callers outside a try get a ClassCastException if the client is not a Signer.
        return (Signer)super.getSecPkiClient();
    }


    /**
     * Matching is exact and case-sensitive. ChangePin, UnblockPin and TransportPin share
     * createChangePinDialog with modes 0, 1 and 2. PinEntry and PukEntry share
     * createPinEntryDialog with false and true. A null id returns null before any comparison, and
     * an unknown id is logged and also gives null.
     */
    @Override
    public SecDialogPanel createView(String dialogId) {
        // Fallunterscheidung der Dialog IDs
        if (null == dialogId) {
            return null;
        }

        if (dialogId.equals("SelectMainMenu")) {
            return createMainMenuDialog(dialogId);
        } else if (dialogId.equals("SelectManageCard")) {
            return createSelectManageCardDialog(dialogId);
        } else if (dialogId.equals("ManageCard")) {
            return createManageCardDialog(dialogId);
        } else if (dialogId.equals("Welcome")) {
            return createWelcomeDialog(dialogId);
        }
        else if (dialogId.equals("InitToken")) {
            return createInitTokenDialog(dialogId);
        } else if (dialogId.equals("ChangePin")) {
            return createChangePinDialog(dialogId, 0);
        } else if (dialogId.equals("UnblockPin")) {
            return createChangePinDialog(dialogId, 1);
        }  else if (dialogId.equals("TransportPin")) {
            return createChangePinDialog(dialogId, 2);
        } else if (dialogId.equals("TransportPINBlocked")) {
            return createTransportPinBlockedDialog(dialogId);
        } else if (dialogId.equals("PinEntry")) {
            return createPinEntryDialog(dialogId, false);
        } else  if (dialogId.equals("PukEntry")) {
            return createPinEntryDialog(dialogId, true);
        } else if (dialogId.equals("TransPinEntry")) {
            return createTransPinDialog(dialogId);
        } else if (dialogId.equals("PinCount")) {
            return createPinCountDialog(dialogId);
        } else if (dialogId.equals("SetPin2")) {
            return createSetPinDialog(dialogId);
        } else {
            Logger.logInfo("Dialog-ID '" + dialogId + "' not defined in " + this);
            return null;
        }
     }


    /**
     * createView calls each of these abstract methods for its id and passes the returned panel
     * back unchanged, so null from an implementation means no view.
     */
    public abstract SecDialogPanel createSetPinDialog(String dialogId);

    public abstract SecDialogPanel createPinCountDialog(String dialogId);

    public abstract SecDialogPanel createInitTokenDialog(String dialogId);

   public abstract SecDialogPanel createTransPinDialog(String dialogId);

   /**
    * createView passes mode 0, 1 or 2.
    */
   public abstract SecDialogPanel createChangePinDialog(String dialogId, int mode);

   // PIN Entry
   public abstract SecDialogPanel createPinEntryDialog(String dialogId, boolean forUnblocking);

   // Manage Card dialog
   public abstract SecDialogPanel createManageCardDialog(String dialogId);

   public abstract SecDialogPanel createWelcomeDialog(String dialogId);

   public abstract SecDialogPanel createMainMenuDialog(String dialogId);

   public abstract SecDialogPanel createSelectManageCardDialog(String dialogId);

   /**
    * createView uses this for the TransportPINBlocked id, which PinChangeDialog selects on the
    * blocked status word.
    */
   public abstract SecDialogPanel createTransportPinBlockedDialog(String dialogId);
}
