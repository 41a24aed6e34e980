/*
 * Lets the user choose how a signing token is found: an automatic search, a targeted search by
 * reader mode, reader name and port, the utilities screen, or loading a software key file. onOpen
 * lays out every control with absolute bounds and wires one shared ButtonActionListener plus a
 * ReaderModeListener. onShow starts a ReaderListUpdateThread that polls reader names every 500 ms
 * and pushes them into readerCombo on the event thread. Both searches reset the client and pass a
 * reader name to a ReaderInitThread, which opens it in the background and then displays
 * nextAction. The soft key path reads a file, asks for a password and lets importSoftKey hand a
 * SoftKey to the signer.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import welroren.cryptolib.SoftKey;

/**
 * Card selection panel.
 */
public class SmartCardSearchPanel extends AbstractDialogPanel {

	/**
	 * Raw content of the chosen key file. Null means no file was loaded, which keeps the password
	 * controls hidden.
	 */
	private byte[] keyBytes;
	/**
	 * User certificate file content. It is read only for PKCS#8 keys and reset to null on each new
	 * key load.
	 */
	private byte[] certBytes;
	/**
	 * Password typed for the soft key; set back to null when an import fails.
	 */
	private String keyPassword;
	
    /** Provides all data for the combo box {@link #readerCombo}. */
    private ReaderListUpdateThread readerThread;

    /** buttons for the search modes */
	private IconButton
			autoSearchButton,
			targetSearchButton,
			utilityButton;

	private ImageLabel
	        arrowAuto = new ImageLabel();

    /* Configured in onOpen() */
	
	private WrappedLabel
			infoLabel1 = new WrappedLabel(),
			infoLabel2 = new WrappedLabel(),
			infoLabel3 = new WrappedLabel(),
			infoLabel4 = new WrappedLabel(),
			infoLabel5 = new WrappedLabel(),
			infoLabel6 = new WrappedLabel(),
	           infoLabel7 = new WrappedLabel();
	
    /**
     * All three radios share readerModeGroup, so exactly one reader mode is selected once
     * pcscRadio is set in onShow.
     */
    private JRadioButton
    		pcscRadio = new JRadioButton(),
    		pkcs11Radio = new JRadioButton(),
    		ctApiRadio = new JRadioButton();
    
    /** groups the radio buttons for the reader mode */
    private ButtonGroup
        readerModeGroup = new ButtonGroup();
    
    /** combo box with (hopefully) some valid card reader names */
    private JComboBox<String>
        readerCombo = new JComboBox<String>(),
        
        /** combo box with (possible) port values */
        portCombo = new JComboBox<String>();

    private ImageLabel
		arrowTarget = new ImageLabel(),
		arrowUtility = new ImageLabel(),
		arrowSoftKey = new ImageLabel();
    
    private IconButton
        softKeyButton,
        passwordOkButton;
    
    /**
     * Hidden until a key file has been read successfully.
     */
    private JPasswordField passwordField = new JPasswordField();
    private JLabel passwordLabel = new JLabel();

    @Override
    public void onOpen() {
        super.onOpen();
        
        // Manual search controls are shown only when isManualSearchEnabled is true, and the soft
        // key arrow, infoLabel7 and utilityButton only when isUtilityEnabled is true.
        final AdminOptions options = (AdminOptions)getProcessMgr().getSignerContext().getOptions();
        final boolean isManualSearchEnabled = options.isManualSearchEnabled();
        final boolean isUtilityEnabled = options.isUtilityFunctionsEnabled();
        setLayout(null);
        setBackground(Color.white);
        setSize(514,460);

        final ComponentFactory bf = getProcessMgr().getSignerContext().getHandler();
        // Each search button gets an off image, an on image, localized text and a width of 161
        // that matches its bounds below.
        autoSearchButton = bf.createButtonWithFallback(
                "gfx/b_automatisches_suchen_off.gif",
                "gfx/b_automatisches_suchen_on.gif",
                localize(92000000),
                161
            );
        targetSearchButton = bf.createButtonWithFallback(
                "gfx/b_gezieltes_suchen_off.gif",
                "gfx/b_gezieltes_suchen_on.gif",
                localize(92000008),
                161
            );
        utilityButton = bf.createButtonWithFallback(
                "gfx/b_utilityfunktionen_off.gif",
                "gfx/b_utilityfunktionen_on.gif",
                localize(92000011),
                161
            );
        
        softKeyButton = bf.createTextButton(
                localize(91000057),
                161
            );
        passwordOkButton = bf.createTextButton(localize(91000032), 71);
        
        
        
        autoSearchButton.setBounds(332, 132, 161, 16);
        add(autoSearchButton);
        
        softKeyButton.setBounds(332, 155, 161, 16);
        add(softKeyButton);

        passwordLabel.setText(localize(10020103));
        passwordLabel.setBounds(16, 182, 552, 16);
        passwordLabel.setVisible(false);
        add(passwordLabel);

        passwordField.setBounds(250, 182, 156, 16);
        passwordField.setVisible(false);
        add(passwordField);
        
        passwordOkButton.setBounds(422, 182, 71, 16);
        passwordOkButton.setVisible(false);
        add(passwordOkButton);

        add(arrowAuto);
        arrowAuto.setBounds(0, 78, 12, 13);
        infoLabel1.setText(localize(92000001));
        infoLabel1.setLayout(null);
        add(infoLabel1);
        infoLabel1.setBounds(16, 75, 484, 56);
        
        arrowTarget.setBounds(0, 135, 12, 13);
        add(arrowTarget);
        infoLabel2.setText(localize(92000002));
        infoLabel2.setLayout(null);
        add(infoLabel2);
        infoLabel2.setBounds(16, 132, 312, 64);

        arrowUtility.setBounds(0, 203, 12, 13);
        // This arrow belongs to the manual search block beside infoLabel3, so it follows the
        // manual search flag.
        arrowUtility.setVisible(isManualSearchEnabled);
        add(arrowUtility);
        
        infoLabel3.setText(localize(92000004));
        infoLabel3.setLayout(null);
        infoLabel3.setBounds(16, 200, 484, 24);
        infoLabel3.setVisible(isManualSearchEnabled);
        add(infoLabel3);
        
        infoLabel4.setText(localize(92000025));
        infoLabel4.setVisible(isManualSearchEnabled);
        infoLabel4.setBounds(16, 225, 132, 24);
        add(infoLabel4);
        
        infoLabel5.setText(localize(92000006));
        infoLabel5.setVisible(isManualSearchEnabled);
        infoLabel5.setBounds(16, 293, 132, 24);
        add(infoLabel5);
        
        infoLabel6.setText(localize(92000007));
        infoLabel6.setLayout(null);
        infoLabel6.setBounds(16, 329, 132, 24);
        infoLabel6.setVisible(isManualSearchEnabled);
        add(infoLabel6);
        
        pcscRadio.setText(localize(92000009));
        pcscRadio.setFont(new Font("Dialog",Font.BOLD,12));
        pcscRadio.setBounds(165, 222, 80, 20);
        pcscRadio.setVisible(isManualSearchEnabled);
        add(pcscRadio);
        readerModeGroup.add(pcscRadio);
        
        pkcs11Radio.setText(localize(92000024));
        pkcs11Radio.setFont(new Font("Dialog",Font.BOLD,12));
        pkcs11Radio.setBounds(165, 243, 80, 20);
        pkcs11Radio.setVisible(isManualSearchEnabled);
        add(pkcs11Radio);
        readerModeGroup.add(pkcs11Radio);

        ctApiRadio.setText(localize(92000010));
        ctApiRadio.setFont(new Font("Dialog",Font.BOLD,12));
        ctApiRadio.setBounds(165, 264, 80, 20);
        ctApiRadio.setVisible(isManualSearchEnabled);
        add(ctApiRadio);
        readerModeGroup.add(ctApiRadio);
        
        readerCombo.setBounds(168, 292, 324, 21);
        readerCombo.setVisible(isManualSearchEnabled);
        add(readerCombo);
        
        portCombo.setBounds(168, 329, 80, 21);
        portCombo.setVisible(isManualSearchEnabled);
        add(portCombo);

	        targetSearchButton.setBounds(332, 328, 161, 16);
	        targetSearchButton.setVisible(isManualSearchEnabled);
	        add(targetSearchButton);

	        arrowSoftKey.setBounds(0, 382, 12, 13);
            arrowSoftKey.setVisible(isUtilityEnabled);
	        add(arrowSoftKey);
	        
	        infoLabel7.setText(localize(92000012));
	        infoLabel7.setBounds(16, 380, 312, 47);
            infoLabel7.setVisible(isUtilityEnabled);
	        add(infoLabel7);
	        
	        utilityButton.setBounds(332, 380, 161, 16);
	        utilityButton.setVisible(isUtilityEnabled);
	        add(utilityButton);
        
	        // Matches these components to the white panel background set above.
	        pcscRadio.setBackground(getBackground());
	        pkcs11Radio.setBackground(getBackground());
	        ctApiRadio.setBackground(getBackground());
	        readerCombo.setBackground(getBackground());
	        portCombo.setBackground(getBackground());
	
	        final ResourceJar resources = getProcessMgr().getSecPkiClient().getResources();
	        arrowAuto.setIconResolver(resources);
	        arrowAuto.setNormalIconPath("gfx/pfeil.gif");
	        arrowTarget.setIconResolver(resources);
	        arrowTarget.setNormalIconPath("gfx/pfeil.gif");
	        arrowUtility.setIconResolver(resources);
	        arrowUtility.setNormalIconPath("gfx/pfeil.gif");
	        arrowSoftKey.setIconResolver(resources);
	        arrowSoftKey.setNormalIconPath("gfx/pfeil.gif");
	
	        // One listener instance serves all five buttons; ButtonActionListener tells them apart
	        // by their event source.
	        final ActionListener actionListener = new ButtonActionListener();
	        autoSearchButton.addActionListener(actionListener);
	        targetSearchButton.addActionListener(actionListener);
	        
	        // An item event fires on both selection and deselection, so one mode switch can refill
	        // the lists twice.
	        final ItemListener itemListener = new ReaderModeListener();
	        pcscRadio.addItemListener(itemListener);
	        pkcs11Radio.addItemListener(itemListener);
	        ctApiRadio.addItemListener(itemListener);
	        utilityButton.addActionListener(actionListener);
        
	        softKeyButton.addActionListener(actionListener);
	        passwordOkButton.addActionListener(actionListener);
    }
    
    @Override
    public void onShow() {
        super.onShow();
        infoLabel1.setVisible(true);
        getBackButton().setEnabled(false);
        getBackButton().setEnabled(true);
        // A new polling thread starts on each show; an earlier thread ends on its own once the
        // panel is no longer displayable.
        readerThread = new ReaderListUpdateThread(this);
        readerThread.setPriority(Thread.MIN_PRIORITY);
        readerThread.start();

        // Must come after readerThread is created, because the item listener reached from here
        // calls readerThread.refreshReaders for PC/SC.
        pcscRadio.setSelected(true);
        setFocusComponent(autoSearchButton);
    }

    @Override
    public boolean isNextEnabled() {
    	// When the client is not ready, a modal message is shown and false is returned, so the
    	// wizard stays on this panel.
    	final boolean ok = getProcessMgr().getSecPkiClient().isReady();
        if (!ok) {
	        		new MessageDialog((Frame)(getWindow()), localize(92000014)).setVisible(true);
        		}
        return ok;
    }
    
    /**
     * Starts card recognition procedure called when you push the "automatic" button.
     */
    final void onAutoSearch(ActionEvent aEv) {
        getProcessMgr().getSecPkiClient().reset();
        getNextButton().setEnabled(false);
        disableComponents();
        // Timeout -1 and a null reader name ask the background thread to open whatever reader the
        // client finds.
        new ReaderInitThread(nextAction, -1, null).start();
	}

    /**
     * Fills the reader and port lists for the given mode:
     * 1 = PC/SC, 2 = CT-API, anything else = PKCS#11.
     */
    private final void fillReaderLists(final int aReaderType) {
        // Example: with aReaderType 2 and a default timeout of 3, readerCombo holds the owner's
        // messages and portCombo holds "1", "2" and "3". Type 1 only asks the polling thread to
        // post its latest names; nothing is cleared here.
        if (aReaderType == 1) {
            readerThread.refreshReaders();
        } else {
            readerCombo.removeAllItems();
            portCombo.removeAllItems();
            portCombo.setEditable(true);
            if (aReaderType == 2) {
                for (String message : ((SmartCardDialogBase)getProcessMgr()).getMessages()) {
                    readerCombo.addItem(message);
                }
                for(int i = 1; i <= SmartCardDialogBase.getDefaultTimeout(); i++) {
                    portCombo.addItem(Integer.toString(i));
                }
            } else {
                // Fixed PKCS#11 library choices. portCombo stays empty but editable, and is
                // disabled by the listener for this mode.
                readerCombo.addItem("Aladdin eToken");
                readerCombo.addItem("AET SafeSign");
                readerCombo.addItem("Charismathics");
                readerCombo.addItem("Nexus");
                readerCombo.addItem("ZKA");
            }
        }
    }
    
    /** Updates the content of the reader list of the PC/SC mode */
    private final void updateReaderList(String[] aReaderNameList) {
        // Skips the update when the user has meanwhile switched away from PC/SC, or while the
        // dropdown is open so the list does not change under the user's eyes.
        if (pcscRadio.isSelected() && !readerCombo.isPopupVisible()) {
            final String selectedItem = (String)readerCombo.getSelectedItem();
            readerCombo.removeAllItems();
            portCombo.removeAllItems();
            for (String readerName : aReaderNameList) {
                readerCombo.addItem(readerName);
            }
            // Restores the previous choice. If that name is no longer listed, the non-editable
            // combo keeps its first entry selected.
            if (null != selectedItem) {
                readerCombo.setSelectedItem(selectedItem);
            }
        }
    }

    /** Called when the user presses the button "targeted search" */
    final void onTargetSearch(ActionEvent aEv) {
    	getNextButton().setEnabled(false);
        disableComponents();
        getProcessMgr().getSecPkiClient().reset();
        final long timeout = -1L;
        final String readerName;
        // Builds the reader name from the mode. For example, CT-API with port "2" and reader "X"
        // gives "CT-API port2 X", PKCS#11 gives "PKCS#11 " plus the name, and PC/SC gives "PCSC :"
        // plus the name.
        if(ctApiRadio.isSelected()) {
            readerName = "CT-API port" + ((String)portCombo.getSelectedItem()) +
            			" " + readerCombo.getSelectedItem();
        } else if (pkcs11Radio.isSelected()) {
            readerName = "PKCS#11 " + readerCombo.getSelectedItem();
        } else {
            readerName = "PCSC :" + readerCombo.getSelectedItem();
        }
        new ReaderInitThread(nextAction, timeout, readerName).start();
    }
    
    /** Called when the user presses the button "utilitiy functions" */
    final void onUtilities() {
        getProcessMgr().getOwner().findScreen("utilities").display("Utilities");
    }
    
    private final void setSearchControlsVisible(final boolean aVisibleFlag) {
        // Toggles the manual search block plus autoSearchButton without consulting the option
        // flags, so passing true shows these controls even if onOpen hid them. infoLabel1,
        // infoLabel2, infoLabel4, arrowTarget and utilityButton are left as they are.
        autoSearchButton.setVisible(aVisibleFlag);
        infoLabel3.setVisible(aVisibleFlag);       
        ctApiRadio.setVisible(aVisibleFlag);
        pkcs11Radio.setVisible(aVisibleFlag);
        pcscRadio.setVisible(aVisibleFlag);
        infoLabel5.setVisible(aVisibleFlag);       
        readerCombo.setVisible(aVisibleFlag);
        infoLabel6.setVisible(aVisibleFlag);    
        portCombo.setVisible(aVisibleFlag);
        targetSearchButton.setVisible(aVisibleFlag);
        arrowUtility.setVisible(aVisibleFlag);

    }

    /** Called when the user presses the button to load a software key */
    final void onSoftKeyLoad() {
	    /** Button "load software key" */
		setSearchControlsVisible(false);
    	passwordLabel.setVisible(false);
    	passwordField.setVisible(false);
		passwordOkButton.setVisible(false);
		
		// Clears any earlier key, certificate and password so that a cancelled or failed load
		// cannot reuse them; certBytes being null also makes importSoftKey ask for a certificate
		// again.
		keyBytes = null;
		certBytes = null;
		keyPassword = null;
		passwordField.setText("");
		
		// A null selection, or a missing directory or file name, leaves keyBytes null and falls
		// through to restoring the search controls.
		final FileSelection selection = getProcessMgr().getSecPkiClient()
			.requestResult(
				"pkcs8; p8; pkcs12; p12; pfx",
				/*dir=*/null,
				localize(91000058)
			);
		if (null != selection) {
			final String dir = selection.getDirectory();
			final String file = selection.getFileName();
			if (null != dir && null != file) {
				// Directory and file name are joined by plain concatenation with no separator
				// added.
				final String path = dir + file;
				try {
					keyBytes = FileUtil.readFileBytes(path);
				} catch (IOException e) {
					Logger.logError("Can not read soft key file " + path + " : " + e);
					getProcessMgr().getSecPkiClient().getGuiFactory().createMessageDialog(getWindow(), localize(93070044)).setVisible(true);
				}
			}
		}
		// Only a successfully read file moves the panel into password entry; otherwise the search
		// view returns.
		if (keyBytes != null) {
			passwordLabel.setVisible(true);
	    	passwordField.setVisible(true);
			passwordOkButton.setVisible(true);
		} else {
			setSearchControlsVisible(true);
		}
    }
    
    /** Called when the user presses the OK button after entering the password for a softkey */
    private final void onPasswordEntered() {
        keyPassword = passwordField.getText(); 
        // An empty field does nothing and leaves the password controls showing for another try.
        if ((keyPassword == null ? 0 : keyPassword.length()) > 0) {
        	passwordField.setVisible(false);
        	passwordLabel.setVisible(false);
        	softKeyButton.setVisible(false);
        	passwordOkButton.setVisible(false);
        	
     		// importSoftKey returns null on success or a message to display. On failure the
     		// password is dropped, but keyBytes is kept.
     		String msg = importSoftKey();
     		if (null != msg) { // error condition
     			getProcessMgr().getSecPkiClient().getGuiFactory().createMessageDialog(getWindow(), msg).setVisible(true);
     			keyPassword = null;
    		}
     		setSearchControlsVisible(true);
     		softKeyButton.setVisible(true);
    	
 			if (null == msg) { // no error condition
 				// Advances the wizard only after a successful import, once the search controls
 				// have been restored.
 				getProcessMgr().display(nextAction);
     		}
    	}
    }

    /** Called internally when the user has entered the password to an encrypted software private key */
    private final String importSoftKey() {
		/* Create the SoftKey */
		boolean pkcs8KeyFile = false;
		try { // keyBytes is in PKCS#8 format ?
			// Parsing is tried first as encrypted PKCS#8; any exception moves on to PKCS#12, and
			// only when both fail are both exceptions logged and the fixed message returned.
			PrivateKeyInfoCrypto.parseEncryptedKeyInfo(new ByteArrayInputStream(keyBytes), keyPassword);
			pkcs8KeyFile = true;
		} catch (Exception e) { // no PKCS#8 format, maybe PKCS#12 format instead ?
			final ByteArrayInputStream pfxIs = new ByteArrayInputStream(keyBytes);
			try { // try to parse as PFX / PKCS#12 format
				new Pkcs12Keystore(pfxIs, keyPassword);
	        	// A PKCS#12 keystore carries its own certificate, so no separate certificate file
	        	// is asked for.
	        	certBytes = null; // No user certificate required
			} catch (Exception e1) {
				Logger.logException(e); // "PrivateKeyInfoCrypto.parseEncryptedKeyInfo"
				Logger.logException(e1); // "new Pkcs12Keystore"
				Logger.logError(e.toString());
				return "Privater Schlüssel kann nicht gelesen werden. Passwort falsch?";
			}
		}
		
 		// Now let's ask for the user's certificate
	 	if ((pkcs8KeyFile) && (certBytes == null)) {		// PKCS#8 file and no user certificate
			final FileSelection selection = getProcessMgr().getSecPkiClient().requestResult("der; cer", /*dir=*/null, localize(91000059));
			if (null != selection) {
				final String dir = selection.getDirectory();
				final String file = selection.getFileName();
				if (null != dir && null != file) {
					final String path = dir + file;
					try {
						certBytes = FileUtil.readFileBytes(path);
					} catch (IOException e) {
						return("Softwarezertifikatsdatei " + path + " kann nicht gelesen werden: " + e);
					}
				}
			}
		}
        // The SoftKey holds the key bytes and, when present, a one-element certificate chain. Any
        // signer exception becomes the returned message "Error: " plus the exception.
        try {
            ((Signer)(getProcessMgr().getSecPkiClient())).signWithKey(
                    new SoftKey(
                            keyBytes,
                            (certBytes == null ? null : new byte[][]{certBytes})
                        ),
                    keyPassword,
				null,
				null
                );
        } catch (Exception e) {
            return("Error: " + e);
        }
    	return (null);
	}
        
    /**
     * This thread periodically queries the names of the PC/SC readers and
     * refreshes the reader list of the panel.
     */
    class ReaderListUpdateThread extends Thread {

        /** The panel whose reader list is refreshed */
        private SmartCardSearchPanel panel;

        /** True as long as this thread should run */
        private boolean running = true;

        /** Names of recognizable PC/SC readers OR NULL */
        private String[] readerNames;

        /**
         * The panel is kept so the thread can post list updates to it and stop once it is no
         * longer displayable.
         */
        public ReaderListUpdateThread(final SmartCardSearchPanel aPanel) {
            panel = aPanel;
        }

        /** Instructs the panel to refresh the content of {@link #readerCombo}. */
        public synchronized void refreshReaders() {
            // Nothing is posted while readerNames is null. The lambda reads and clones the field
            // only when the event thread runs it. Because this method and the fetch block in run
            // share this thread's monitor, a call from the event thread waits while
            // getCertificates is running.
            if (null != readerNames) {
                SwingUtilities.invokeLater(
                        () -> panel.updateReaderList(readerNames.clone())
                    );
            }
        }

        @Override
        public void run() {
            while (running) {
                // Reset each cycle so that a failed fetch leaves null and refreshReaders posts
                // nothing, which keeps the current combo contents.
                readerNames = null;
                try {
                    // Avoid collisions with concurrent calls on the application object
                    synchronized (this) {
                        readerNames = ((Signer)(getProcessMgr().getSecPkiClient())).getCertificates();
                    }
                } catch (Exception e) {
                    Logger.logError("Could not get the PC/SC reader names: " + e.getMessage());
                }
                refreshReaders();
                try {
                    // Polls about every 500 ms. An interrupt is only logged and does not end the
                    // loop.
                    sleep(500L);
                } catch (InterruptedException e) {
                    Logger.logInfo("UpdatePcscReaderListThread interrupted during sleep(): " + e.getMessage());
                }

                // Allows this thread to end when this wizard panel is closed
                if (!panel.isDisplayable()) {
                    // Checked after the sleep, so one more fetch and post can still happen after
                    // the panel closes.
                    running = false;
                }
            }
        }
    }
    
    /** Called when the user clicks one the radio buttons for the smart card drivers mode */
    class ReaderModeListener implements ItemListener {
        public void itemStateChanged(final ItemEvent aEv) {
            // Maps the selected radio to a list type: CT-API to 2, PC/SC to 1, and PKCS#11 to 3,
            // which fillReaderLists handles in its default branch.
            final int refreshType;
            if (ctApiRadio.isSelected()) {
                refreshType = 2;
            } else if(pcscRadio.isSelected()) {
                refreshType = 1;
            } else {
                refreshType = 3;
            }
            fillReaderLists(refreshType);
            // Only CT-API uses a port, so portCombo is disabled for the other two modes.
            portCombo.setEnabled(ctApiRadio.isSelected());
        }
    }
    
    /** Initializes the selected reader in the background */
    class ReaderInitThread extends Thread {
        private String tokenType;
		private String readerName;
        
		public ReaderInitThread(final String aTokenType, final long aTimeout, final String aReaderName) {
			super();
			tokenType = aTokenType;
			readerName = aReaderName;
		}
		
		@Override
		public void run() {
			try {
				// Resets the client again in the background before opening the reader; a null
				// readerName, as the automatic search passes, leaves the choice to signFile.
				getProcessMgr().getSecPkiClient().reset();
				Logger.logInfo("Init reader \"" + readerName + "\".");
				((Signer) getProcessMgr().getSecPkiClient()).signFile(
					readerName,
					false, 
					null,
					null
				);
				((Signer)(getProcessMgr().getSecPkiClient())).addUnitChangeListener(
				        (SignUnitChangeListener)(getProcessMgr().getOwner())
				    );
				getProcessMgr().display(tokenType);
			} catch (IOException e) {
				Logger.logException(e);
				
				new MessageDialog((Frame)getWindow(),
				    localize(92000020) + ": " + e).setVisible(true);
			} catch (SecSignerException e) {
				Logger.logException(e);
				// Other SecSignerException statuses are only logged and show no dialog.
				if (e.getStatus() == 606) {
					new MessageDialog((Frame)getWindow(), localize(92000022)).setVisible(true);
				}
			} catch (Exception e) {
				e.printStackTrace();
					
				new MessageDialog((Frame)getWindow(), localize(92000023) + ":|" + e).setVisible(true);
			}
		}
    }
    
    /** Dispatches the button clicks of this panel */
    class ButtonActionListener implements ActionListener {
        public void actionPerformed(final ActionEvent aEv) {
            // Dispatches by object identity; events from any other source are ignored.
            final Object source = aEv.getSource();

            if (source == autoSearchButton) {
                onAutoSearch(aEv);

            } else if (source == targetSearchButton) {
                onTargetSearch(aEv);

            } else if (source == utilityButton) {
                onUtilities();
                
            } else if (source == softKeyButton) {
            	onSoftKeyLoad();
            	
            } else if (source == passwordOkButton) {
            	onPasswordEntered();
            	
            }
        }
    }
}
