/*
 * Lets the user pick a connected PKCS#11 smartcard, then on a worker thread initializes it,
 * enrolls one certificate per certificate profile and registers the card at the backend. A polling
 * thread refreshes the token combo box every 500 ms through the event thread, and the page's two
 * buttons start a run or finish the process. Pressing submit pauses polling, and InitTokenThread
 * opens the chosen token and calls initToken, which reports progress through setProgress so that
 * bar changes run on the event thread in call order. The mode, fixed in onOpen, is read later by
 * onShow, startInitialization and initToken, while initRunning and resultMessage carry state from
 * the worker back to the list refresh and the close button.
 */
package welroren.secsignersigg;

import javax.swing.JLabel;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.SmartCrdCertProf;
import welroren.ca.certmanage.bo.Smartcard;
import welroren.ca.certmanage.bo.SmartcardProfile;
import welroren.smartcard.pkcs11.P11KeyGenRes;
import welroren.smartcard.pkcs11.Pkcs11TokenInfo;
import welroren.user.bo.IdProfile;

/**
 * initializes a smartcard via PKCS#11 and registers the smartcard and its certificates at SecPKI.
 * In 'renew' mode the smartcard must already be known to SecPKI; its security officer PIN is not
 * changed and only the new certificates are written to it.
 */
public class TokenInitPage
        extends AbstractDialogPanel {
    /**
     * Created anew in each onShow; startInitialization pauses it, InitTokenThread resumes it after
     * a failed run, and onHide stops it.
     */
    private UpdatePkcs11TokenListThread tokenListThread;
    /**
     * Set on the event thread when a run starts and cleared by InitTokenThread when the run ends;
     * while true, updateTokenList keeps the submit button disabled.
     */
    private boolean initRunning;
    /**
     * True when the dialog context holds a pin value at onOpen; this shows the PIN field, leaves
     * out the officer and user PIN rows, and makes initToken renew certificates instead of
     * initializing the card.
     */
    private boolean renewMode;
    /**
     * Response of the final backend registration in initToken, handed on by closeSmartcards; stays
     * null if no run has finished.
     */
    private String resultMessage;

    private IconButton submitButton;
    private ImageLabel arrowIcon = new ImageLabel();
    private JLabel profileLabel = new JLabel();
    private JLabel pinLabel = new JLabel();
    private JPasswordField pinField = new JPasswordField();
    private JLabel labelLabel = new JLabel();
    private JProgressBar labelProgress = new JProgressBar();
    private JLabel officerPinLabel = new JLabel();
    private JProgressBar officerPinProgress = new JProgressBar();
    private JLabel step1Label = new JLabel();
    private JProgressBar step1Progress = new JProgressBar();
    private JLabel step2Label = new JLabel();
    private JProgressBar step2Progress = new JProgressBar();
    private JLabel userPinLabel = new JLabel();
    private JProgressBar userPinProgress = new JProgressBar();
    private JLabel step3Label = new JLabel();
    private JProgressBar step3Progress = new JProgressBar();
    private JLabel doneLabel = new JLabel();
    private IconButton closeButton;
    /**
     * Filled only by updateTokenList; its selected label names the token that InitTokenThread
     * opens.
     */
    private JComboBox<String> tokenCombo = new JComboBox<>();

    /**
     * initializes the pagelet before it is displayed.
     */
    @Override
    public void onOpen() {
        super.onOpen();
        // With no layout manager, every child below is placed by absolute bounds, so offsets and
        // sizes must be kept consistent by hand.
        setLayout(null);
        setBackground(Color.white);
        setSize(514, 460);

        ComponentFactory buttonFactory = getProcessMgr().getSignerContext().getHandler();
        SmartCardDialogBase ctx = (SmartCardDialogBase) getProcessMgr();
        // Decided once per opening; it picks the rows that are added and the submit button's text.
        renewMode = null != ctx.getPinValue();

        // Rows use a 20-pixel step on top of a 40-pixel offset, so a progress row k sits at y =
        // 170 + k * 20: step1 (k = 2) at 210, step3 (k = 4) at 250, and the done row at 170 + 120
        // + 10 = 300.
        int yDiff = 20;
        int yOffset = 40;
        arrowIcon.setBounds(0, 44 + yOffset, 12, 13);
        add(arrowIcon);
        profileLabel.setText(CertificateMessages.getMessage(92001701));
        profileLabel.setLayout(null);
        profileLabel.setBounds(16, 43 + yOffset, 100, yDiff);
        this.add(profileLabel);
        tokenCombo.setBounds(120, 40 + yOffset, 372, 21);
        add(tokenCombo);
        pinLabel.setText(CertificateMessages.getMessage(92001711));
        pinLabel.setLayout(null);
        pinLabel.setBounds(16, 70 + yOffset, 230, yDiff);
        // The PIN field exists for renew mode only, where startInitialization demands it and
        // initToken uses it as the user PIN.
        pinLabel.setVisible(renewMode);
        add(pinLabel);
        pinField.setLayout(null);
        pinField.setBounds(332, 70 + yOffset, 161, 16);
        pinField.setVisible(renewMode);
        add(pinField);
        submitButton = buttonFactory.createTextButton(CertificateMessages.getMessage(renewMode ? 92001713 : 92001700), 161);
        submitButton.setBounds(332, 100 + yOffset, 161, 16);
        // Stays disabled until updateTokenList reports at least one token while no run is active.
        submitButton.setEnabled(false);
        add(submitButton);
        labelLabel.setText(CertificateMessages.getMessage(92001702));
        labelLabel.setLayout(null);
        labelLabel.setBounds(16, 130 + yOffset, 230, yDiff);
        add(labelLabel);
        labelProgress.setLayout(null);
        labelProgress.setBounds(332, 130 + yOffset, 161, yDiff);
        add(labelProgress);
        // The officer PIN row (k = 1) and the user PIN row (k = 5) are added only for a first-time
        // init; in renew mode their slots stay empty and initToken never updates those bars.
        if (!renewMode) {
            officerPinLabel.setText(CertificateMessages.getMessage(92001703));
            officerPinLabel.setLayout(null);
            officerPinLabel.setBounds(16, 130 + yOffset + yDiff, 230, yDiff);
            add(officerPinLabel);
            officerPinProgress.setLayout(null);
            officerPinProgress.setBounds(332, 130 + yOffset + yDiff, 161, yDiff);
            add(officerPinProgress);
        }
        step1Label.setText(CertificateMessages.getMessage(92001704));
        step1Label.setLayout(null);
        step1Label.setBounds(16, 130 + yOffset + 2 * yDiff, 230, yDiff);
        add(step1Label);
        step1Progress.setLayout(null);
        step1Progress.setBounds(332, 130 + yOffset + 2 * yDiff, 161, yDiff);
        add(step1Progress);
        step2Label.setText(CertificateMessages.getMessage(92001705));
        step2Label.setLayout(null);
        step2Label.setBounds(16, 130 + yOffset + 3 * yDiff, 230, yDiff);
        add(step2Label);
        step2Progress.setLayout(null);
        step2Progress.setBounds(332, 130 + yOffset + 3 * yDiff, 161, yDiff);
        add(step2Progress);
        step3Label.setText(CertificateMessages.getMessage(92001710));
        step3Label.setLayout(null);
        step3Label.setBounds(16, 130 + yOffset + 4 * yDiff, 230, yDiff);
        add(step3Label);
        step3Progress.setLayout(null);
        step3Progress.setBounds(332, 130 + yOffset + 4 * yDiff, 161, yDiff);
        add(step3Progress);
        if (!renewMode) {
            userPinLabel.setText(CertificateMessages.getMessage(92001709));
            userPinLabel.setLayout(null);
            userPinLabel.setBounds(16, 130 + yOffset + 5 * yDiff, 230, yDiff);
            add(userPinLabel);
            userPinProgress.setLayout(null);
            userPinProgress.setBounds(332, 130 + yOffset + 5 * yDiff, 161, yDiff);
            add(userPinProgress);
        }
        doneLabel.setText(CertificateMessages.getMessage(92001706));
        doneLabel.setLayout(null);
        doneLabel.setBounds(16, 130 + yOffset + 6 * yDiff + 10, 230, yDiff);
        // The done row and close button stay hidden until initToken completes, and InitTokenThread
        // hides them again after a failed run.
        doneLabel.setVisible(false);
        add(doneLabel);
        closeButton = buttonFactory.createTextButton(CertificateMessages.getMessage(91000014), 161);
        closeButton.setBounds(332, 130 + yOffset + 6 * yDiff + 10, 161, 16);
        closeButton.setVisible(false);
        add(closeButton);

        ResourceJar jarCont = getProcessMgr().getSecPkiClient().getResources();

        arrowIcon.setIconResolver(jarCont);
        arrowIcon.setNormalIconPath("gfx/pfeil.gif");

        // One listener serves both buttons and tells them apart by event source.
        ButtonListener actionListener = new ButtonListener();
        submitButton.addActionListener(actionListener);
        closeButton.addActionListener(actionListener);
    }

    /**
     * starts the search for PKCS#11 tokens when the page is shown.
     */
    @Override
    public void onShow() {
        super.onShow();
        // The page ends the process through its own close button, so the wizard's next button is
        // hidden.
        setNextVisible(false);
        setButtonsEnabled(true);

        // A fresh polling thread is needed on each showing because onHide ends the previous one;
        // it runs at the minimum thread priority.
        tokenListThread = new UpdatePkcs11TokenListThread(this);
        tokenListThread.setPriority(1);
        tokenListThread.start();

        // In renew mode the PIN must be typed before submitting, so focus starts in the PIN field.
        if(renewMode) {
            pinField.requestFocus();
        } else {
            setFocusComponent(submitButton);
        }
    }

    /**
     * updates the list of smartcards which are currently connected to the computer.
     *
     * @param names the labels of the PKCS#11 tokens which have been found.
     */
    private final void updateTokenList(String[] names) {
        // The refresh is skipped while the drop-down is open, so the list never changes under the
        // user's pointer; the next poll retries 500 ms later.
        if(!tokenCombo.isPopupVisible()) {
            // Captured before clearing, so the user's choice is restored when that label is still
            // listed after the refresh.
            String oldSelectedItem = (String) tokenCombo.getSelectedItem();
            tokenCombo.removeAllItems();

            for(String name : names) {
                tokenCombo.addItem(name);
            }

            if(null != oldSelectedItem) {
                tokenCombo.setSelectedItem(oldSelectedItem);
            }

            // With an empty name array, from no card or a failed poll, submit is disabled; with
            // one name and no active run it is enabled.
            submitButton.setEnabled(!initRunning && (names.length > 0));
        }
    }

    /**
     * updates a single progress bar.
     *
     * @param newValue      the new value of the progress bar.
     * @param progressBar   the progress bar to update.
     * @param newMaximum    true if a new maximum value has to be set.
     * @param indeterminate true if the progress bar shall animate because a task is currently being
     *                      executed whose duration is not known in advance.
     */
    private final void setProgress(int newValue, JProgressBar progressBar, boolean newMaximum,
                                   boolean indeterminate) {
        // initToken calls this from InitTokenThread, so each change is posted to the event thread;
        // invokeLater runs tasks in posting order, which the paired maximum-then-value calls
        // depend on.
        try {
            SwingUtilities.invokeLater(this.new ProgressUpdater(newValue, progressBar, newMaximum,
                    indeterminate));
        } catch(Exception secEx) {
            String errMsg = "Could not set update a card initialization progress bar: "
                    + secEx.getMessage();
            Logger.warn(errMsg);
            Logger.exception(secEx);
        }
    }

    /**
     * initializes the selected smartcard, writes the certificates requested from SecPKI to it and
     * registers the smartcard at SecPKI.
     *
     * @throws ParseException if a smartcard operation or one of the backend HTTP calls fails.
     */
    private final void initToken()
            throws ParseException {
        SmartCardDialogBase ctx = (SmartCardDialogBase) getProcessMgr();
        Signer tmf = ctx.getSmartCardManager();
        String smartcardPin = null;
        CardEnrollmentData cardEnrollmentData = null;

        // The backend base URL, proxy and the two tokens sent with backend requests come from the
        // dialog context, the TLS session cache from the smartcard manager.
        String secPkiBaseUrl = ctx.getTitle();
        String proxyURL = ctx.getSubtitle();
        String secPkiToken1 = ctx.getHint();
        TlsClientSessionCache keyAlias = tmf.getSessionCache();
        String secSigId = ctx.getPinId();
        String secPkiToken2 = ctx.getPinValue();

        // Label row: maximum 1 and value 0 while animating during the card query and backend
        // lookups; set to value 1 without animation once a smartcard profile has been chosen.
        setProgress(1, labelProgress, true, true);
        setProgress(0, labelProgress, false, true);
        SecPkiRestClient secPkiClient = new SecPkiRestClient(secPkiBaseUrl, keyAlias, proxyURL, true);
        Pkcs11SmartCardToken p11Token = null;
        Pkcs11TokenInfo p11TokenInfo = null;
        String handHeldId = null;

        try {
            // The card must be a Pkcs11SmartCardToken; a failed cast or token info query ends up
            // as the ParseException below.
            p11Token = (Pkcs11SmartCardToken) ctx.getSmartCardManager().getCard();
            p11TokenInfo = p11Token.getTokenInfo();

            byte[] idBytes = null;

            if(null != idBytes) {
                handHeldId = new String(idBytes, java.nio.charset.StandardCharsets.US_ASCII).trim();
                Logger.info("The GUID of the inserted smartcard is " + handHeldId);
            }
        }
        catch(Exception secEx) {
            Logger.exception(secEx);
            throw new ParseException(
                    "Could not get PKCS#11 information about the inserted smartcard: " + secEx
                            .getMessage(), 0);
        }

        // PKCS#11 token info fields are fixed-width and blank padded, hence the US-ASCII decode
        // and trim.
        String tokenSerialNoFromPkcs11 = new String(p11TokenInfo.getSerialNumber(), java.nio.charset.StandardCharsets.US_ASCII).trim();
        Logger.info("Checking if the smartcard with PKCS#11 serial number " + tokenSerialNoFromPkcs11
                + " and GUID " + handHeldId + " has been registered at SecPKI before.");

        if(null == tokenSerialNoFromPkcs11) {
            throw new ParseException(
                    "Cannot check if the found smartcard has been registered at SecPKI before "
                            + "because its serial number reported by PKCS#11 is null.", 0);
        }

        Smartcard renewalSmartcard = null;
        SmartcardProfile smartcardProfile = null;
        Collection<SmartCrdCertProf> certProfiles = null;
        Map<SmartCrdCertProf, CertProfile> renewalCertProfs = null;
        String newSmartcardOfficerPin = null;
        Long smartcardProfileId = null;
        IdProfile userProfile = null;

        String serialNoToRegister = null;

        // Renew mode: the renewal data set fetched with the second token supplies the registered
        // card, smartcard profile, identity profile and certificate profiles.
        if(renewMode) {
            // The PIN typed by the user is used to log in for key generation and certificate
            // writing.
            smartcardPin = pinField.getText();

            try {
                cardEnrollmentData = secPkiClient.getSmartcardForRenewal(secPkiToken2);
            }
            catch(Exception secEx) {
                Logger.exception(secEx);
                throw new ParseException(
                        "Could not check if the found smartcard with PKCS#11 serial number "
                                + tokenSerialNoFromPkcs11 + " and GUID " + handHeldId
                                + " has been registered at SecPKI before: " + secEx.getMessage(), 0);
            }

            renewalSmartcard = cardEnrollmentData.getSmartcard();

            if(null == renewalSmartcard) {
                throw new ParseException(
                        "Could not renew the certificates on the found smartcard with PKCS#11 serial number "
                                + tokenSerialNoFromPkcs11 + " and GUID " + handHeldId
                                + " since this smartcard has not been registered at SecPKI before.",
                        0);
            }

            smartcardProfileId = renewalSmartcard.getSmartcardProfileId();
            String serialNoToRenew = cardEnrollmentData.getSerial();
            Objects.requireNonNull(serialNoToRenew, "The serial number to renew is null.");

            // The inserted card is accepted if its PKCS#11 serial or its GUID equals the renewal
            // serial, and the matching value is registered. E.g. PKCS#11 serial "A1" and renewal
            // serial "A1" register "A1"; if neither matches, the exception below asks for the
            // right card.
            if(tokenSerialNoFromPkcs11.equals(serialNoToRenew)) {
                Logger.info("The PKCS#11 serial nummber matches the renewal data set from SecPKI.");
                serialNoToRegister = tokenSerialNoFromPkcs11;
            }
            else if(Objects.equals(handHeldId, serialNoToRenew)) {
                Logger.info("The smartcard GUID matches the renewal data set from SecPKI.");
                serialNoToRegister = handHeldId;
            }

            if(null == serialNoToRegister) {
                throw new ParseException(
                        "The inserted smartcard has the PKCS#11 serial number "
                                + tokenSerialNoFromPkcs11 + " and GUID " + handHeldId
                                + ". However, the wanted smartcard on which the certificates shall be renewed has the serial number "
                                + serialNoToRenew + ". Please insert that smartcard and select it in SecCardAdmin.",
                        0);
            }

            smartcardProfile = cardEnrollmentData.getSmartcardProfile();
            userProfile = cardEnrollmentData.getIdProfile();
            renewalCertProfs = cardEnrollmentData.getCertProfiles();
        }
        else {
            // First-time mode: the user PIN comes from the dialog context and may be replaced by a
            // random one below.
            smartcardPin = ctx.getPinName();

            Logger.info("Check if SecPKI knows the inserted smartcard with its PKCS#11 serial number "
                    + tokenSerialNoFromPkcs11 + ".");

            try {
                // A null result means the backend has no card with this serial, which later
                // selects the profile's default officer PIN.
                renewalSmartcard = secPkiClient.getSmartcard(secSigId, tokenSerialNoFromPkcs11);
            }
            catch(Exception secEx) {
                Logger.exception(secEx);
                throw new ParseException(
                        "Could not check if the found smartcard with PKCS#11 serial number "
                                + tokenSerialNoFromPkcs11 + " has been registered at SecPKI before: "
                                + secEx.getMessage(), 0);
            }

            // Defaults to the PKCS#11 serial and is switched to the GUID only when the card is
            // found by GUID.
            serialNoToRegister = tokenSerialNoFromPkcs11;

            /*
             * Look for the GUID only if SecPKI does not know the smartcard by its PKCS#11 serial
             * number.
             */
            if((null == renewalSmartcard) && (null != handHeldId)) {
                Logger.info(
                        "SecPKI does not know the inserted smartcard with its PKCS#11 serial number. "
                                + "Check if SecPKI knows the card with its GUID " + handHeldId
                                + ".");

                try {
                    renewalSmartcard = secPkiClient.getSmartcard(secSigId, handHeldId);
                }
                catch(Exception secEx) {
                    Logger.exception(secEx);
                    throw new ParseException(
                            "Could not check if the found smartcard with GUID " + handHeldId
                                    + " has been registered at SecPKI before: " + secEx.getMessage(),
                            0);
                }

                if(null != renewalSmartcard) {
                    Logger.info("SecPKI knows the inserted smartcard with its GUID " + handHeldId + ".");
                    serialNoToRegister = handHeldId;
                }
            }

            // The profile ID chosen in the dialog; it is matched against the listed profiles and
            // stored on the card record, so null is refused here.
            smartcardProfileId = ctx.getPinNumber();

            if(null == smartcardProfileId) {
                throw new ParseException("The smartcard profile ID to use is null.", 0);
            }

            try {
                userProfile = secPkiClient.getIdProfile(secSigId);
            }
            catch(Exception secEx) {
                Logger.exception(secEx);
                throw new ParseException(
                        "Could not query the profile details of the SecSign ID '"
                                + secSigId + "' at SecPKI: " + secEx.getMessage(), 0);
            }

            Collection<SmartcardProfile> smartcardProfiles = null;

            try {
                smartcardProfiles = secPkiClient.listActiveSmartcardProfiles();
            }
            catch(Exception secEx) {
                Logger.exception(secEx);
                throw new ParseException(
                        "Could not query the smartcard profiles at SecPKI: " + secEx.getMessage(), 0);
            }

            // Every active profile is logged and the one whose ID equals the chosen ID is kept; if
            // several matched, the last one would win.
            for(SmartcardProfile curProfile : smartcardProfiles) {
                Logger.info("The smartcard profile has the label '" + curProfile.getLabel()
                        + "'. The label of the token to initialize will be '" + curProfile.getTokenLabel()
                        + "'. The user has to set a PIN of " + curProfile.getUserPinLength() + " characters.");

                if(!curProfile.getId().equals(smartcardProfileId)) {
                    Logger.info("This smartcard profile has the ID " + curProfile.getId()
                            + " but the user has selected " + smartcardProfileId + ".");
                    continue;
                }

                Logger.info("This smartcard profile has the ID " + curProfile.getId()
                        + " selected by the user.");
                smartcardProfile = curProfile;
            }
        }

        setProgress(1, labelProgress, false, false);

        // Both modes reach this check, so a missing profile stops the run before anything is
        // written to the card.
        if(null == smartcardProfile) {
            throw new ParseException("No smartcard profile at SecPKI has the ID " + smartcardProfileId
                    + " selected by the user.", 0);
        }

        // Renew mode takes the certificate profiles from the renewal map's keys and leaves the
        // card's PINs and label alone; newSmartcardOfficerPin stays null and is sent as such in
        // the final registration.
        if(renewMode) {
            certProfiles = renewalCertProfs.keySet();
            Logger.info(
                    "The security officer PIN will not be changed since only new certificates will be added to the smartcard.");
        } else {
            String presentSmartcardOfficerPin;

            // A card already known to the backend keeps the officer PIN stored there, while a new
            // card starts from the profile's default officer PIN.
            if(null != renewalSmartcard) {
                presentSmartcardOfficerPin = renewalSmartcard.getSecurityOfficerPin();
                Logger.info("The smartcard with serial number " + serialNoToRegister
                        + " has been registered at SecPKI on " + renewalSmartcard.getRegistrationDate()
                        + " already. Will use the security officer's PIN which has been set then.");
            } else {
                presentSmartcardOfficerPin = smartcardProfile.getDefaultSecOficrPin();
            }

            // Without the current officer PIN the card cannot be initialized, and its length also
            // sets the length of the new officer PIN below.
            if(StringUtil.isNullOrEmpty(presentSmartcardOfficerPin)) {
                throw new ParseException(
                        "The smartcard with serial number " + serialNoToRegister
                                + " cannot be initialized since the current security officer's PIN is not known.",
                        0);
            }

            Logger.info("Initializing the pseudo random number generator.");
            SecureRandomSource prng = null;

            try {
                // SecureRandom backs the source used to draw both the officer PIN and a random
                // user PIN.
                Random rand = new SecureRandom();
                prng = new SecureRandomSource(rand);
            }
            catch(Exception secEx) {
                Logger.exception(secEx);
                throw new ParseException(
                        "Could not initialize the random number generator: " + secEx.getMessage(),
                        0);
            }

            Logger.info("Initialized the pseudo random number generator.");

            // A 192-bit random number is written in decimal (below 2^192, so at most 58 digits)
            // and cut to the current officer PIN's length; drawing repeats until isPinRejected
            // accepts. E.g. length 8 and digits "50827316..." give "50827316", which has no run of
            // three and is kept, while "12390..." is redrawn for its ascending 1-2-3.
            do {
                BigInteger newSmartcardOfficerPinBigInt = new BigInteger(192, prng);
                String newSmartcardOfficerPinRaw = newSmartcardOfficerPinBigInt.toString(10);
                newSmartcardOfficerPin = newSmartcardOfficerPinRaw
                        .substring(0, presentSmartcardOfficerPin.length());
            }
            while(isPinRejected(newSmartcardOfficerPin));

            // The step3 bar is used twice: here for this first registration, then reset for the
            // final registration after enrollment.
            setProgress(1, step3Progress, true, true);
            setProgress(0, step3Progress, false, true);
            // This first record carries the new officer PIN, no user PIN and an empty certificate
            // list.
            Smartcard smartcard = new Smartcard();
            smartcard.setSerialNumber(serialNoToRegister);
            smartcard.setManufacturer(p11TokenInfo.getManufacturerID());
            smartcard.setModel(p11TokenInfo.getModel());
            smartcard.setHardwareVersion(p11TokenInfo.getHardwareVersionMajor() + "." + p11TokenInfo
                    .getHardwareVersionMinor());
            smartcard
                    .setFirmwareVersion(p11TokenInfo.getFirmwareVersionMajor() + "." + p11TokenInfo.getFirmwareVersionMinor());
            smartcard.setMinPinLength(p11TokenInfo.getUlMinPinLen());
            smartcard.setMaxPinLength(p11TokenInfo.getUlMaxPinLen());
            smartcard.setSecurityOfficerPin(newSmartcardOfficerPin);
            smartcard.setSmartcardProfileId(smartcardProfileId);

            try {
                // Registering before touching the card means the backend already holds the new
                // officer PIN when changeOfficerPin runs; if that change fails, the stored PIN no
                // longer matches the card, as its error message states.
                secPkiClient.registerSmartcard(smartcard, secSigId, null, new ArrayList<>(), secPkiToken1,
                        secPkiToken2);
            }
            catch(Exception secEx) {
                Logger.exception(secEx);
                throw new ParseException("Could not register the smartcard before initialization at SecPKI: " + secEx
                                .getMessage(), 0);
            }

            setProgress(1, step3Progress, false, false);
            String tokenLabel = smartcardProfile.getTokenLabel();
            String userFirstName = userProfile.getFirstName();
            String userLastName = userProfile.getLastName();

            // Prefixes the profile's token label with the user's first initial and last name. E.g.
            // first name "Eve", last name "Stone" and token label "Card" give "EStone Card"; a
            // first name "Eve" alone gives "E Card".
            if((null != userFirstName) || (null != userLastName)) {
                String newTokenLabel = "";

                if(null != userFirstName) {
                    newTokenLabel += userFirstName.charAt(0);
                }

                if(null != userLastName) {
                    newTokenLabel += userLastName;
                }

                newTokenLabel += " " + tokenLabel;
                tokenLabel = newTokenLabel;
            }

            // Officer PIN bar: maximum 2 and value 0; the first init sets it to 1, the second to
            // 2.
            setProgress(2, officerPinProgress, true, false);
            setProgress(0, officerPinProgress, false, false);

            // Only Boolean.TRUE triggers this; null or false keeps the user PIN from the context.
            // The draw works as for the officer PIN, cut to the profile's user PIN length, e.g. 6
            // gives the first six decimal digits.
            if(Boolean.TRUE.equals(smartcardProfile.getGenRandomUserPin())) {
                Logger.info("Generating a random user's PIN of " + smartcardProfile.getUserPinLength() + " characters length.");

                do {
                    BigInteger userPinBigInt = new BigInteger(192, prng);
                    String tokenUserPinRaw = userPinBigInt.toString(10);
                    smartcardPin = tokenUserPinRaw.substring(0, smartcardProfile.getUserPinLength().intValue());
                }
                while(isPinRejected(smartcardPin));
            }

            Logger.info("The user's PIN for the smartcard has been chosen.");

            try {
                // First init uses the officer PIN now on the card and sets the user PIN and the
                // token label.
                p11Token.initializeToken(presentSmartcardOfficerPin, smartcardPin, tokenLabel);
                Logger.info("Token initialized (1 of 2).");
            }
            catch(Exception secEx) {
                Logger.exception(secEx);
                throw new ParseException("Token initialization (1 of 2) failed: " + secEx.getMessage(),
                        0);
            }

            setProgress(1, officerPinProgress, false, false);
            // The user PIN bar animates while the officer PIN is being changed.
            setProgress(1, userPinProgress, true, true);
            setProgress(0, userPinProgress, false, true);

            try {
                // Replaces the card's officer PIN with the one just registered at the backend.
                p11Token.changeOfficerPin(presentSmartcardOfficerPin, newSmartcardOfficerPin);
            }
            catch(Exception secEx) {
                Logger.exception(secEx);
                throw new ParseException(
                        "Could not change the security officer's PIN on the smartcard. That means the security officer's PIN stored at SecPKI is now wrong! "
                                + secEx.getMessage(), 0);
            }

            setProgress(1, userPinProgress, false, false);

            try {
                // Second init runs under the new officer PIN with the same user PIN and label, so
                // the card ends with the new officer PIN and the chosen user PIN.
                p11Token.initializeToken(newSmartcardOfficerPin, smartcardPin, tokenLabel);
                Logger.info("Token initialized (2 of 2).");
            }
            catch(Exception secEx) {
                Logger.exception(secEx);
                throw new ParseException("Token initialization (2 of 2) failed: " + secEx.getMessage(),
                        0);
            }

            setProgress(2, officerPinProgress, false, false);

            try {
                // For a first-time init the certificate profiles come from the smartcard profile's
                // assignment at the backend.
                certProfiles = secPkiClient.getSmartcardProfileCertProfiles(smartcardProfile.getId().longValue());
            }
            catch(Exception secEx) {
                Logger.exception(secEx);
                throw new ParseException(
                        "Could not query the assignment of certificate profile to the smartcard profile "
                                + smartcardProfile.getId() + " at SecPKI: " + secEx.getMessage(), 0);
            }
        }

        // step1 tracks key generation and step2 certificate requests, each with the profile count
        // as maximum. With 3 profiles both bars show 2 of 3 after the second profile; with none
        // the maximum is 0 and the loop is skipped.
        setProgress(certProfiles.size(), step1Progress, true, true);
        setProgress(0, step1Progress, false, true);
        setProgress(certProfiles.size(), step2Progress, true, false);
        setProgress(0, step2Progress, false, false);
        // Received certificates with their profile IDs, handed to the final registration.
        List<OwnedValue> enrolledCerts = new ArrayList<>();
        int certProfilePos = 0;

        // Per profile: generate a key pair on the card, send its CSR to the backend, then write
        // the returned certificate next to the key. Any failure aborts the whole run, leaving keys
        // and certificates of earlier profiles on the card.
        for(SmartCrdCertProf exchVal : certProfiles) {
            Long certProfileId = exchVal.getCertProfileId();
            Logger.info("The certificate profile " + certProfileId
                    + " is assigned to the smartcard profile " + smartcardProfile.getId()
                    + ". The label of the key to generate will be '" + exchVal.getKeyLabel()
                    + "'. The label of the certificate to generate will be '" + exchVal.getCertLabel()
                    + "'.");

            CertProfile curCertProfile;

            if(renewMode) {
                // Renew mode takes the full certificate profile from the renewal map, keyed by the
                // same assignment object.
                curCertProfile = renewalCertProfs.get(exchVal);
            }
            else {
                try {
                    curCertProfile = secPkiClient.getCertProfile(certProfileId.longValue());
                }
                catch(Exception secEx) {
                    Logger.exception(secEx);
                    throw new ParseException(
                            "Could not query the details of the certificate profile " + certProfileId
                                    + " at SecPKI: " + secEx.getMessage(), 0);
                }
            }

            try {
                setProgress(certProfilePos, step1Progress, false, true);
                // The certificate profile supplies both the EC curve OID and the RSA key size; the
                // user PIN logs in and the key label comes from the assignment.
                P11KeyGenRes keyPairInfo = p11Token.generateKeyPair(smartcardPin,
                        curCertProfile.getEccCurveOid(), curCertProfile.getRsaKeyBits(), exchVal.getKeyLabel(), userProfile);
                Logger.info("Key pair generated on the smartcard. CSR = " + keyPairInfo.getCsrPem());
                setProgress(certProfilePos + 1, step1Progress, false, false);
                long before = System.currentTimeMillis();
                setProgress(certProfilePos, step2Progress, false, true);
                byte[] signedPubKey = null;

                try {
                    // The inner catch adds a request-specific message, but its ParseException is
                    // caught again by the outer catch and rewrapped as a key or certificate
                    // generation failure.
                    X509Cert enrollCertResps = (X509Cert) secPkiClient.requestCertificate(certProfileId, keyPairInfo.getCsrPem(), secPkiToken1, secPkiToken2);
                    signedPubKey = enrollCertResps.getEncoded();
                    OwnedValue enrollmentAck = new OwnedValue(enrollCertResps, certProfileId);
                    enrolledCerts.add(enrollmentAck);
                }
                catch(Exception secEx) {
                    Logger.exception(secEx);
                    throw new ParseException("Could not request a certificate from SecPKI for the certificate profile "
                                    + certProfileId + ": " + secEx.getMessage(), 0);
                }

                long after = System.currentTimeMillis();
                setProgress(certProfilePos + 1, step2Progress, false, false);
                Logger.info("Received a certificate from SecPKI in " + (after - before)
                        + " ms. Will write it to the smartcard.");
                // The key ID from key generation ties the written certificate to its private key.
                p11Token.writeCertificate(smartcardPin, signedPubKey, keyPairInfo.getKeyId(),
                        exchVal.getCertLabel());
                Logger.info("Wrote the certificate to the smartcard.");
                // Counts only profiles that finished completely; the final step2 value uses it.
                certProfilePos++;
            }
            catch(Exception secEx) {
                Logger.exception(secEx);
                throw new ParseException("Key or certificate generation failed: " + secEx.getMessage(),
                        0);
            }
        }

        setProgress(certProfilePos, step2Progress, false, false);
        setProgress(1, step3Progress, true, true);
        setProgress(0, step3Progress, false, true);

        try {
            // Token info is read again after keys and certificates were written, so the final
            // record reflects the card's present state.
            p11TokenInfo = p11Token.getTokenInfo();
        }
        catch(Exception secEx) {
            Logger.exception(secEx);
            throw new ParseException(
                    "Could not get information about the just initialized smartcard: " + secEx
                            .getMessage(), 0);
        }

        Smartcard smartcard = new Smartcard();
        smartcard.setSerialNumber(serialNoToRegister);
        smartcard.setManufacturer(p11TokenInfo.getManufacturerID());
        smartcard.setModel(p11TokenInfo.getModel());
        smartcard.setHardwareVersion(p11TokenInfo.getHardwareVersionMajor() + "." + p11TokenInfo
                .getHardwareVersionMinor());
        smartcard
                .setFirmwareVersion(p11TokenInfo.getFirmwareVersionMajor() + "." + p11TokenInfo.getFirmwareVersionMinor());
        smartcard.setMinPinLength(p11TokenInfo.getUlMinPinLen());
        smartcard.setMaxPinLength(p11TokenInfo.getUlMaxPinLen());
        smartcard.setSecurityOfficerPin(newSmartcardOfficerPin);
        smartcard.setSmartcardProfileId(smartcardProfileId);

        try {
            // The final registration adds the user PIN and all enrolled certificates; the response
            // becomes resultMessage.
            resultMessage = secPkiClient.registerSmartcard(smartcard, secSigId, smartcardPin, enrolledCerts,
                    secPkiToken1,
                    secPkiToken2);
        }
        catch(Exception secEx) {
            Logger.exception(secEx);
            throw new ParseException("Could not register the just initialized smartcard at SecPKI: "
                    + secEx.getMessage(), 0);
        }

        setProgress(1, step3Progress, false, false);
        // Reveals the close button, whose handler passes resultMessage on to the process manager.
        doneLabel.setVisible(true);
        closeButton.setVisible(true);
    }

    /**
     * tells whether a new PIN contains three equal, ascending or descending digits in a row.
     *
     * @param pin the PIN to test.
     *
     * @return true if the PIN violates the PIN constraints; false otherwise.
     */
    private static boolean isPinRejected(String pin) {
        // Each character is parsed as a decimal digit, so any non-digit makes parseUnsignedInt
        // throw NumberFormatException.
        int pinLength = pin.length();

        // Each window of three neighbouring digits is checked; a PIN shorter than three characters
        // skips the loop and is accepted. E.g. "5557" fails at offset 0, "0481234" fails at offset
        // 3 for 1-2-3, and "9865" passes.
        for(int digit1IdxInPin = 0; digit1IdxInPin < pinLength - 2; digit1IdxInPin++) {
            String digit1AsStr = pin.substring(digit1IdxInPin, digit1IdxInPin + 1);
            int digit1 = Integer.parseUnsignedInt(digit1AsStr);
            int digit2IdxInPin = digit1IdxInPin + 1;
            int digit2 =
                    Integer.parseUnsignedInt(pin.substring(digit2IdxInPin, digit2IdxInPin + 1));
            int digit3IdxInPin = digit2IdxInPin + 1;
            int digit3 =
                    Integer.parseUnsignedInt(pin.substring(digit3IdxInPin, digit3IdxInPin + 1));

            if((digit1 == digit2) && (digit2 == digit3)) {
                Logger.warn("Discarding the new PIN '" + pin
                        + "' since it contains 3 equal digits starting at offset " + digit1IdxInPin);
                return true;
            }

            // Descending means each digit is one less than the one before, e.g. 7-6-5.
            if((digit1 == (digit2 + 1)) && (digit2 == (digit3 + 1))) {
                Logger.warn("Discarding the new PIN '" + pin
                        + "' since it contains 3 consecutive descending digits starting at offset "
                        + digit1IdxInPin);
                return true;
            }

            // Ascending means each digit is one more than the one before, e.g. 3-4-5.
            if((digit1 == (digit2 - 1)) && (digit2 == (digit3 - 1))) {
                Logger.warn("Discarding the new PIN '" + pin
                        + "' since it contains 3 consecutive ascending digits starting at offset "
                        + digit1IdxInPin);
                return true;
            }
        }

        Logger.info("The new PIN matches the Atos PIN policy.");
        return false;
    }

    /**
     * shows an error popup and focuses the PIN field if the PIN is missing in 'renew' mode.
     * Otherwise starts the initialization.
     */
    final void startInitialization() {
        String pinVal = pinField.getText();

        // In renew mode an empty or missing PIN shows an error and returns focus to the field
        // without starting a run.
        if(renewMode && StringUtil.isNullOrEmpty(pinVal)) {
            new MessageDialog((Frame) getWindow(), CertificateMessages.getMessage(92001712)).setVisible(true);
            pinField.requestFocus();
        }
        else {
            // Controls are locked and polling paused before the worker starts, so the selection
            // cannot change during the run.
            setButtonsEnabled(false);
            hideNextButton();
            submitButton.setEnabled(false);
            tokenCombo.setEnabled(false);
            // While set, updateTokenList keeps submit disabled; InitTokenThread clears it when the
            // run ends.
            initRunning = true;
            tokenListThread.setSearchEnabled(false);
            getProcessMgr().getSecPkiClient().reset();
            // String concatenation turns the selected item into the label handed to the worker.
            String tokenLabel = tokenCombo.getSelectedItem() + "";
            InitTokenThread initTokenThread = this.new InitTokenThread(tokenLabel);
            initTokenThread.start();
        }
    }

    /**
     * finishes the process with the result message and closes the connections to the smartcards.
     */
    private final void closeSmartcards() {
        // The owning process manager gets the result message before the sign units are closed; a
        // close failure is only logged and does not change the result.
        ProcessManager procMgr = (ProcessManager) getProcessMgr().getOwner();
        procMgr.finishWithMessage(resultMessage);

        try {
            Signer smartcardMgr = (Signer) procMgr.getSecPkiClient();
            smartcardMgr.closeSignUnits();
        }
        catch(SignerException ex) {
            Logger.exception(ex);
            Logger.error("Could not close the smartcards: " + ex.getMessage());
        }
    }

    /**
     * terminates the background thread which searches constantly for smartcards.
     */
    @Override
    public void onHide() {
        // onHide can run before onShow has created the thread; terminate only clears a flag, so
        // the thread stops after its current sleep.
        if(null != tokenListThread) {
            tokenListThread.terminate();
        }
    }

    /**
     * Dispatches both buttons by event source: submit starts a run, close finishes the process.
     */
    class ButtonListener
            implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent evt) {
            Object src = evt.getSource();

            if(src == submitButton) {
                startInitialization();
            }
            else if(src == closeButton) {
                closeSmartcards();
            }
        }
    }

    /**
     * is a background thread which permanently checks for new PKCS#11 tokens.
     */
    class UpdatePkcs11TokenListThread
            extends Thread {
        /**
         * Used to pass refreshed labels to updateTokenList and to stop polling once the page is
         * gone.
         */
        private TokenInitPage page;
        /**
         * Cleared by terminate or when the page stops being displayable; the loop exits at its
         * next check.
         */
        private boolean running = true;
        /**
         * False while a run is active; the loop keeps sleeping but skips querying tokens.
         */
        private boolean searchEnabled = true;

        public UpdatePkcs11TokenListThread(TokenInitPage newPage) {
            page = newPage;
        }

        /**
         * updates the labels of all PKCS#11 tokens which have been found.
         *
         * @param tokenLabels the corresponding labels of the PKCS#11 tokens.
         */
        public synchronized void updateLabels(String[] tokenLabels) {
            // A null array is ignored; otherwise a copy goes to the event thread so the task does
            // not share the caller's array.
            if(null != tokenLabels) {
                SwingUtilities.invokeLater(() -> page.updateTokenList(tokenLabels.clone()));
            }
        }

        /**
         * terminates the search thread.
         */
        private final void terminate() {
            running = false;
        }

        /**
         * can pause the token search if the initialization or renewal procedure is currently
         * running.
         *
         * @param newSearchEnabled true if the search shall be (re-)started; false otherwise.
         */
        private final void setSearchEnabled(boolean newSearchEnabled) {
            searchEnabled = newSearchEnabled;
            String msg;

            if(searchEnabled) {
                msg = "Enabling";
            }
            else {
                msg = "Disabling";
            }

            Logger.info(msg + " the search for PKCS#11 tokens");
        }

        @Override
        public void run() {
            // Polls every 500 ms until stopped.
            while(running) {
                if(searchEnabled) {
                    String[] names;

                    try {
                        // Querying holds this thread object's monitor, the same one updateLabels
                        // uses.
                        synchronized(this) {
                            names = ((Signer) getProcessMgr().getSecPkiClient()).getCertificates();
                        }
                    }
                    catch(Exception secEx) {
                        // A failed query yields an empty array, which empties the combo box and
                        // disables submit.
                        names = StringUtil.EMPTY_STRINGS;
                        String errMsg = "Could not get the PKCS#11 token labels: " + secEx
                                .getMessage();
                        Logger.error(errMsg);
                    }

                    updateLabels(names);
                }

                try {
                    sleep(500);
                }
                catch(InterruptedException ex) {
                    Logger.info("UpdatePkcs11TokenListThread interrupted during sleep(): " + ex
                            .getMessage());
                }

                // Stops polling once the page is no longer displayable, even if onHide never ran.
                if(!page.isDisplayable()) {
                    running = false;
                }
            }
        }
    }

    /**
     * updates a single progress bar.
     */
    class ProgressUpdater
            implements Runnable {
        private int value;
        private JProgressBar bar;
        /**
         * When true, value becomes the maximum and the percent text is turned on, leaving the
         * current value as it was.
         */
        private boolean useMax;
        private boolean indeterminate;

        /**
         * constructor.
         *
         * @param newValue         the new value of the progress bar.
         * @param newBar           the progress bar to update.
         * @param derive           true if a new maximum value has to be set.
         * @param newIndeterminate true if the progress bar shall animate because a task is currently being
         *                         executed whose duration is not known in advance.
         */
        public ProgressUpdater(int newValue, JProgressBar newBar, boolean derive,
                               boolean newIndeterminate) {
            value = newValue;
            bar = newBar;
            useMax = derive;
            indeterminate = newIndeterminate;
        }

        @Override
        public void run() {
            // The animation flag is applied in both cases.
            bar.setIndeterminate(indeterminate);

            // E.g. (3, bar, true) sets maximum 3, then (0, bar, false) value 0, and (2, bar,
            // false) fills two thirds.
            if(useMax) {
                bar.setMaximum(value);
                bar.setStringPainted(true);
            }
            else {
                bar.setValue(value);
            }
        }
    }

    /**
     * is the background thread which opens the selected PKCS#11 token and initializes it.
     */
    class InitTokenThread
            extends Thread {
        /**
         * The label selected in the combo box when submit was pressed.
         */
        private String tokenLabel;

        /**
         * constructor.
         *
         * @param newTokenLabel the label of the PKCS#11 token.
         */
        public InitTokenThread(String newTokenLabel) {
            tokenLabel = newTokenLabel;
        }

        @Override
        public void run() {
            // Cleared by any failure to open the token, which then skips initToken.
            boolean tokenOpened = true;

            try {
                TokenInitPage.this.getProcessMgr().getSecPkiClient().reset();
                boolean debug = false;
                // The named token is opened through the client's signFile call, and the process
                // owner is then registered as unit change listener.
                Logger.info("Init PKCS#11 token \"" + tokenLabel + "\".");
                ((Signer) TokenInitPage.this.getProcessMgr().getSecPkiClient()).signFile(tokenLabel, debug, null, null);
                ((Signer) TokenInitPage.this.getProcessMgr().getSecPkiClient()).addUnitChangeListener(
                        (SignUnitChangeListener) TokenInitPage.this.getProcessMgr().getOwner());
            }
            catch(IOException ex) {
                // IO failures show the exception text in an error dialog.
                tokenOpened = false;
                Logger.exception(ex);
                String errMsg = CertificateMessages.getMessage(92000020) + ": " + ex;
                new MessageDialog((Frame) TokenInitPage.this.getWindow(), errMsg).setVisible(true);
            }
            catch(SecSignerException ex) {
                tokenOpened = false;
                Logger.exception(ex);

                // For SecSignerException only status 606 shows a dialog; any other status is
                // logged only.
                if(ex.getStatus() == 606) {
                    String errMsg = CertificateMessages.getMessage(92000022);
                    new MessageDialog((Frame) TokenInitPage.this.getWindow(), errMsg).setVisible(true);
                }
            }
            catch(Exception ex) {
                tokenOpened = false;
                Logger.exception(ex);
                String errMsg = CertificateMessages.getMessage(92000023) + ":|" + ex.getMessage();
                new MessageDialog((Frame) TokenInitPage.this.getWindow(), errMsg).setVisible(true);
            }

            // True only when initToken returned normally; it decides whether the page is reset
            // below.
            boolean onloadExSeen = false;

            if(tokenOpened) {
                try {
                    initToken();
                    onloadExSeen = true;
                }
                catch(ParseException ex) {
                    Logger.exception(ex);
                    String errMsg =
                            "Could not initialize the PKCS#11 token: " + ex.getMessage();
                    Logger.error(errMsg);
                    // On failure the process is finished with an InitCanceledException and the
                    // sign units are closed before the error dialog appears.
                    InitCanceledException termEx = new InitCanceledException(errMsg);
                    ProcessManager procMgr = (ProcessManager) getProcessMgr().getOwner();
                    procMgr.finishWithException(termEx);

                    try {
                        Signer smartcardMgr = (Signer) procMgr.getSecPkiClient();
                        smartcardMgr.closeSignUnits();
                    }
                    catch(SignerException ex2) {
                        Logger.exception(ex2);
                        Logger.error(
                                "Could not close the smartcards after PKCS#11 token init error: "
                                        + ex2.getMessage());
                    }

                    String dspMsg =
                            CertificateMessages.getMessage(92001707) + ":|" + ex.getMessage();
                    new MessageDialog((Frame) getWindow(), dspMsg).setVisible(true);
                }
            }

            // After any failure, opening or initializing, polling resumes and the combo box is
            // re-enabled; once initRunning is cleared below, a later list refresh can enable
            // submit again.
            if(!onloadExSeen) {
                tokenListThread.setSearchEnabled(true);
                tokenCombo.setEnabled(true);
                doneLabel.setVisible(false);
                closeButton.setVisible(false);
            }

            // Cleared in every outcome; after success polling stays paused, so updateTokenList no
            // longer runs, submit stays disabled and the close button is the only way on.
            initRunning = false;
        }
    }
}
