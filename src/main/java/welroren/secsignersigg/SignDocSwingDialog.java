/*
 * Drives the signing page of a wizard. It reads options from the owner's settings and lays out the
 * PIN, info, hint, auto-commit and clock controls. From the sign units it decides whether a PIN
 * must be typed, a pin pad is used or signing is remote. The Forward button, or Enter in the PIN
 * field, calls goForward, which checks canProceed and starts a SignThread; that thread spreads the
 * document's signature records over the units, signs them, and then picks the next page or
 * background worker from the settings. A daemon ClockThread refreshes the time label once a second
 * until clearState stops it or the dialog stops being displayable.
 */
package welroren.secsignersigg;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import welroren.smartcard.SmartCardRemovalListener;

/**
 * This class displays a dialog that is used for signing document units.
 */
@SuppressWarnings("serial")
public class SignDocSwingDialog extends AbstractDocumentPanel implements SmartCardRemovalListener {
	/**
	 * Options read from the owner in initLayout; most methods below read them, so initLayout must
	 * run before the page is shown.
	 */
	private ConfigOptions settings;
	/**
	 * Started on the first onShow and stopped through clearState.
	 */
	private ClockThread clockThread;
	/**
	 * Visibility saved by hideViews and reapplied by restoreViews.
	 */
	boolean savedHintVisible, savedInfoVisible, savedPinVisible, savedPinLabelVisible;
	/**
	 * After a successful run this sends the flow to the DlgShowEncrRcv page instead of finishing
	 * in the background.
	 */
	protected boolean usesCard;

	/**
	 * Callbacks that receive each unit result through notifySignUnit; cancel resets them, and
	 * every signing run clears them when it ends, successful or not.
	 */
	private LinkedList<SignerCallback> pendingListeners = new LinkedList<>();
	/**
	 * Makes updateButtons show the no-units message once; it is cleared as soon as that message is
	 * shown.
	 */
	private boolean showResultPending;
	/**
	 * Guards the automatic start of signing when time stamps are configured, so that it happens at
	 * most once.
	 */
	private boolean timeStampRequested;
	private boolean disableButtonWhileSigning;
	private boolean unitSelectable;
	private int selectableUnitCount;
	/**
	 * Allocated only when multi or any selection is allowed; otherwise it stays null.
	 */
	private boolean[] unitSelected;
	/**
	 * Set on the first onShow so the clock thread and the first-show checks run only once.
	 */
	private boolean initialized;
	/**
	 * Set after a successful signing run; from then on updateButtons keeps the Forward button
	 * hidden.
	 */
	private boolean signingFinished;

	private WrappedLabel infoLabel = new WrappedLabel();
	private WrappedLabel hintLabel = new WrappedLabel();
	private JPasswordField pinField = new JPasswordField();
	private WrappedLabel pinLabel = new WrappedLabel();
	private WrappedLabel timeLabel = new WrappedLabel();
	private JCheckBox autoCommitCheckBox = new JCheckBox();
	private JLabel autoCommitLabel = new JLabel();

	/**
	 * Initializes the dialog from the settings.
	 */
	@Override
	public void initLayout() {
		// processMgr2 and settings are assigned first because getUnitCount and the checks below
		// read them.
		processMgr2 = (getSignContext()).getOwner();
		settings = processMgr2.getSettings();
		usesCard = settings.isCardRequired() && (null != getSignContext().getDesiredCertificate() || settings.isCertificateRequired());
		disableButtonWhileSigning = settings.isDisableSelectWhenSigning();
		super.initLayout();
		// Cancel starts disabled and Back and Forward hidden; onShow and updateButtons later
		// decide what to show.
		cancelButton.setEnabled(false);
		backButton.setVisible(false);
		getForwardButton().setVisible(false);
		theme.applyButtonImagesSized("gfx/b_signieren_off.gif", "gfx/b_signieren_on.gif",
			getForwardButton(), getString(91000028), 96);
		// Moves the sign button to x=454, the column used by the PIN field and the auto-commit
		// check box in initComponents.
		getForwardButton().setLocation(454, getForwardButton().getLocation().y);

		int unitCount = getUnitCount();
		boolean multiSelectable = settings.isMultiUnitSelectable();
		unitSelectable = settings.isAnyUnitSelected();
		// The array length matches the unit count at layout time, and every unit starts
		// unselected.
		if (multiSelectable || unitSelectable) {
			selectableUnitCount = unitCount;
			unitSelected = new boolean[unitCount];
			Arrays.fill(unitSelected, false);
		}
		showResultPending = settings.isShowResultFirst();
		// The auto-commit controls are created hidden and become visible only when this setting is
		// on.
		if (settings.isAutoCommitVisible()) {
			autoCommitCheckBox.setVisible(true);
			autoCommitLabel.setVisible(true);
		}

	}

	@Override
	protected void initComponents() {
		super.initComponents();
		textLabel.setText(getString(10040006));
		infoLabel.setText(".");
		infoLabel.setVisible(false);
		infoLabel.setFont(normalFont);
		// Controls are placed by fixed bounds: info and hint on the left, and PIN, auto-commit and
		// clock on the right, between x=365 and x=600.
		infoLabel.setBounds(15, 7, 350, 32);
		middlePanel.add(infoLabel);

		hintLabel.setText(getString(10040024));
		hintLabel.setFont(normalFont);
		hintLabel.setVisible(false);
		hintLabel.setBounds(15, 38, 390, 32);
		middlePanel.add(hintLabel);

		pinField.setFont(boldFont);
		pinField.setBounds(454, 46, 96, 20);
		pinField.setVisible(false);
		middlePanel.add(pinField);

		pinLabel.setText("PIN:");
		pinLabel.setFont(boldFont);
		pinLabel.setVisible(false);
		pinLabel.setBounds(410, 46, 36, 20);
		middlePanel.add(pinLabel);

		autoCommitCheckBox.setVisible(false);
		autoCommitCheckBox.setBounds(454, 25, 20, 20);
		middlePanel.add(autoCommitCheckBox);

		autoCommitLabel.setFont(normalFont);
		autoCommitLabel.setText(getString(91000035));
		autoCommitLabel.setVisible(false);
		autoCommitLabel.setBounds(478, 25, 122, 20);
		middlePanel.add(autoCommitLabel);

		timeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		timeLabel.setFont(boldFont);
		timeLabel.setBounds(365, 2, 200, 24);
		middlePanel.add(timeLabel);

		textLabel.setBackground(dialogBackgroundColor);
		infoLabel.setBackground(dialogBackgroundColor);
		hintLabel.setBackground(dialogBackgroundColor);
		pinField.setBackground(dialogBackgroundColor);
		pinLabel.setBackground(dialogBackgroundColor);
		autoCommitCheckBox.setBackground(dialogBackgroundColor);
		autoCommitLabel.setBackground(dialogBackgroundColor);
		timeLabel.setBackground(dialogBackgroundColor);

		textLabel.setForeground(dialogForegroundColor);
		infoLabel.setForeground(dialogForegroundColor);
		hintLabel.setForeground(dialogForegroundColor);
		pinField.setForeground(dialogForegroundColor);
		pinLabel.setForeground(dialogForegroundColor);
		autoCommitLabel.setForeground(dialogForegroundColor);
		timeLabel.setForeground(dialogForegroundColor);

		getForwardButton().setMnemonic(KeyEvent.VK_S);
		pinLabel.setDisplayedMnemonic(KeyEvent.VK_P);
		pinLabel.setLabelFor(pinField);
		textLabel.watchLabel(infoLabel);
		textLabel.watchLabel(hintLabel);

		// Releasing Enter in the PIN field triggers goForward, the same as the sign button.
		PinKeyListener keyListener = new PinKeyListener();
		pinField.addKeyListener(keyListener);
		ResourceJar imageLoader = theme.getResources();
		// The progress panel is sized for the unit count at this moment and stays hidden until a
		// signing run positions and resets it.
		progressPanel =	new SignProgressPanel(this, imageLoader, dialogBackgroundColor, getUnitCount());
		progressPanel.setVisible(false);

		// These calls override the bold font set above for the PIN field, PIN label and clock, so
		// all of these controls end up in the normal font.
		infoLabel.setFont(normalFont);
		hintLabel.setFont(normalFont);
		pinField.setFont(normalFont);
		pinLabel.setFont(normalFont);
		timeLabel.setFont(normalFont);
	}

	/**
	 * Registers for card-removal notices on each show; smartCardRemoved and clearState remove the
	 * registration.
	 */
	private final void onOpen() {
		processMgr2.addRemovalListener(this);
		updateButtons();
	}

	@Override
	public void onShow() {
		super.onShow();
		onOpen();
		// Two or more units, or exactly one unit without a key store, each get their own prompt;
		// with no units, or one unit with a key store, the text set in initComponents stays.
		int unitCount = getUnitCount();
		if (unitCount > 1)
			textLabel.setText(getString(10400000));
		else if (unitCount == 1 && StringUtil.isNullOrEmpty(getSignContext().getKeyStore()))
			textLabel.setText(getString(10040007));

		// Give the PIN field the forward button's width, keeping its right edge,
		// and move the PIN label along with it
		int width = getForwardButton().getBounds().width;
		// Example: a forward button 120 wide and a field at x=454 that is 96 wide give i=24, so
		// the field moves to x=430 with width 120 and its right edge stays at 550; the label moves
		// from 410 to 386.
		int i = width - pinField.getBounds().width;
		pinField.setBounds(pinField.getBounds().x - i, pinField.getBounds().y, width, pinField.getBounds().height);
		pinLabel.setBounds(pinLabel.getBounds().x - i, pinLabel.getBounds().y, pinLabel.getBounds().width, pinLabel.getBounds().height);

		// Initialize when this page is displayed for the first time...
		if (!initialized) {
			initialized = true;
			clockThread = new ClockThread(this);
			clockThread.setPriority(Thread.MIN_PRIORITY);
			clockThread.start();
			// With no sign units the page is left at once for the attribute-certificate page or
			// the DlgInitSigner page.
			if (getUnitCount() < 1)
				showPage(getSignContext().isAttributeCert() ? "DlgAttributeCert" : "DlgInitSigner");
			getBackButton().setVisible(settings.isShowPrevButtonWhenSigning());
		}
	}

	/**
	 * Three states: after signing only the Forward button is hidden; with units the sign prompt is
	 * rebuilt; with none all sign controls are hidden and the result message may appear.
	 */
	protected void updateButtons() {
		if (signingFinished)
			getForwardButton().setVisible(false);

		else if (getUnitCount() > 0) {
			updateSignPrompt();

		} else {
			getForwardButton().setVisible(false);
			pinLabel.setVisible(false);
			pinField.setVisible(false);
			infoLabel.setVisible(false);

			// The flag is cleared before the dialog opens, so later updates skip it.
			if (showResultPending) {
				showResultPending = false;
				processMgr2.getGuiFactory().createMessageDialog(getParentWindow(),
					getString(unitSelectable ? 10400015 : 10400016)).setVisible(true);
			}
		}
	}

	/**
	 * Update the controls for the sign prompt phase: Whether the Pin input
	 * field shall be visible is determined and an informational text message
	 * is shown.
	 */
	private final void updateSignPrompt() {
		// Remote signing needs no PIN, so only the focus moves to the sign button; otherwise the
		// field is hidden when every unit uses the pin pad or the prompt resource is null.
		getForwardButton().setVisible(true);
		String s = getString(10040020);

		if (isSignedExternally()) {
			focusComponent(getForwardButton());

		} else {
			boolean showNoField = isPinpadOnly() || null == s;
			boolean showError = settings.isShowErrorOnly();

			// When a PIN field would be needed but error-only mode is set, the hint appears as a
			// dialog and the sign button is hidden.
			if (!showNoField && showError) {
				processMgr2.getGuiFactory().createMessageDialog(getParentWindow(),
						getString(10040024)).setVisible(true);
				getForwardButton().setVisible(false);

			} else {
				pinLabel.setVisible(!showNoField);
				pinField.setVisible(!showNoField);

				// Inform about the signing procedure:
				String s1 = null;

				if (null != s) {
					// The message joins a singular or plural unit phrase with a pin pad or
					// PIN-entry sentence, the latter filled with s.
					String s2 = getFormattedString(10040013, getUnitCount() == 1 ?
						getString(10040014) : getString(10040015)) + " ";

					s1 = s2 + getFormattedString(showNoField ? 10040016 : 10040018, s);
				}

				infoLabel.setText(s1);
				infoLabel.setVisible(true);

				if (showNoField) {
					focusComponent(getForwardButton());

					// Pin pad signing with time stamps starts by itself on the first prompt;
					// timeStampRequested keeps later prompt updates from signing again.
					if (settings.isTimestamp() && !timeStampRequested) {
						timeStampRequested = true;
						goForward();
					}

				} else {
					hintLabel.setVisible(true);
					focusComponent(pinField);
				}
			}
		}
	}

	@Override
	protected void onSelectionChanged(int option) {
		((SignatureDialogController) getProcessMgr()).displaySignUnit(option);
	}

	private final void setBusy(boolean busy) {
		((SignatureDialogController) getProcessMgr()).setBusy(busy);

	}

	private final MultiSignProcess getSignContext() {
		return ((MultiSignProcess) super.getSecSignerProcessMgr());
	}

	@Override
	public void goForward() {
		// Nothing happens without a forward target. The wait cursor is set before the checks and
		// reset here only when they fail; after a start, the SignThread's button updater sets it.
		if (null != forwardTarget) {
			getForwardButton().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			if (canProceed()) {
				// Pin-pad-only signing passes a null PIN instead of the field text.
				String s = isPinpadOnly() ? null : pinField.getText().trim();
				SignThread e = new SignThread();
				e.setParameters(s, forwardTarget);
				e.start();
			} else {
				getForwardButton().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
		}
	}

	/**
	 * @return the number of sign units found.
	 */
	private final int getUnitCount() {
		SignUnit[] units = processMgr2.getCertificateEntries();
		// A null unit array counts as zero units.
		return null == units ? 0 : units.length;
	}

	/**
	 * True when every sign unit signs remotely, so no PIN is entered here.
	 */
	private final boolean isSignedExternally() {
		SignUnit[] units = processMgr2.getCertificateEntries();
		// A null or empty list does not count as remote signing, and any local unit makes the
		// result false.
		if (null == units || units.length < 1)
			return false;
		for (SignUnit unit : units) {
			if (!unit.isRemote())
				return false;
		}
		return true;
	}

	private final boolean isPinpadOnly() {
		// Starts from the pin pad setting and ANDs in each unit, so it is true only when the
		// setting is on and every unit reports a pin pad; any exception is logged and the value
		// reached so far is returned.
		boolean usePinpad = false;

		try {
			usePinpad = settings.isUsePinpad();
			SignUnit[] units = processMgr2.getCertificateEntries();

			for (SignUnit unit : units)
				usePinpad &= unit.isPinpad();

		} catch (Exception e) {
			Logger.logException(e);
		}
		return usePinpad;
	}

	/**
	 * Checks whether signing can start. This depends on the sign units and on
	 * whether a PIN string has been entered.
	 * @return true if OK to start signing
	 */
	@Override
	public boolean canProceed() {
		// The order matters: remote signing skips every PIN check; local signing then rejects more
		// than one unit unless all use the pin pad, and finally requires a non-blank PIN. Example:
		// two local units without pin pad get an error dialog and false.
		if (isSignedExternally())
			return true;

		boolean usePinpad = isPinpadOnly();
		SignUnit units[] = processMgr2.getCertificateEntries();

		if (null == units) {
			Logger.logInfo("SignUnits disappeared.");
			return false;
		}

		if (!usePinpad && units.length > 1) {
			processMgr2.getGuiFactory().createMessageDialog(getParentWindow(),
					getString(10040028)).setVisible(true);
			return false;
		}
		String s = pinField.getText().trim();

		if (!usePinpad && s.isEmpty()) {
			processMgr2.getGuiFactory().createMessageDialog(getParentWindow(),
					getString(90000017)).setVisible(true);
			focusComponent(pinField);
			return false;
		}
		// The controller enters the configured busy state only when the checks pass.
		setBusy(settings.isBusyWhileSigning());
		return true;
	}

	/**
	 * Resets the pending signer callbacks, or cancels as usual if there are none.
	 */
	@Override
	protected void onCancel() {

		// While callbacks are pending, cancel resets them instead of leaving the page.
		if (!pendingListeners.isEmpty()) {
			for (SignerCallback callback : pendingListeners)
				callback.reset();

		} else
			super.onCancel();
	}

	public void notifySignUnit(SignatureKeyInfo keyInfo) {

		// Every pending callback gets the same key info, in the order it was added.
		for (SignerCallback callback : pendingListeners)
			callback.handleResult(keyInfo);
	}

	public void addPendingListener(SignerCallback callback) {
		pendingListeners.add(callback);
	}

	/**
	 * Called if the inserted smart card has been removed. The certificates are
	 * cleared and the dialog goes back.
	 */
	@Override
	public void smartCardRemoved() {
		// Unregistered at once so the same removal is not handled twice; the reset and the back
		// navigation run later on the event thread.
		processMgr2.removeRemovalListener(this);
		SwingUtilities.invokeLater(() -> {
			processMgr2.resetStatus();
			onBackClicked();
		});
	}

	// Hides the PIN and info controls and remembers their visibility:
	@Override
	public void hideViews() {
		// Busy is cleared while the views are hidden; restoreViews sets it again.
		super.hideViews();
		savedPinVisible = pinField.isVisible();
		pinField.setVisible(false);
		savedPinLabelVisible = pinLabel.isVisible();
		pinLabel.setVisible(false);
		savedInfoVisible = infoLabel.isVisible();
		infoLabel.setVisible(false);
		savedHintVisible = hintLabel.isVisible();
		hintLabel.setVisible(false);
		setBusy(false);
	}

	@Override
	public void restoreViews() {
		super.restoreViews();
		pinField.setVisible(savedPinVisible);
		pinLabel.setVisible(savedPinLabelVisible);
		infoLabel.setVisible(savedInfoVisible);
		hintLabel.setVisible(savedHintVisible);
		setBusy(true);
	}

	@Override
	protected void clearState() {
		// A second call finds clockThread null and only removes the listener again.
		processMgr2.removeRemovalListener(this);

		if (null != clockThread)
			clockThread.shutdown();
		clockThread = null;
	}

	class ClockThread extends Thread {
		private SignDocSwingDialog owner;
		/**
		 * Cleared by shutdown or when the owner stops being displayable; the loop checks it once
		 * per second, so stopping can take up to a second.
		 */
		private boolean running = true;

		public ClockThread(SignDocSwingDialog dlg) {
			// Daemon, so the clock never keeps the JVM alive on its own.
			this.setDaemon(true);
			this.setName("Show time " + this.getName());
			owner = dlg;
		}

		private final void shutdown() {
			running = false;
		}

		@Override
		public void run() {

			while (running) {
				owner.updateClock();

				try {
					Thread.sleep(1000);

				} catch (InterruptedException e) {
				}
				if (!owner.isDisplayable())
					running = false;
			}
			Logger.logInfo("DlgSignDocSwing.showSystemTimeThread terminated");
		}
	}

	/**
	 * Called by ClockThread to update the clock shown on the dialog.
	 */
	protected void updateClock() {
		// A new formatter each tick, with a short date and a medium time in the default locale.
		DateFormat dateTimeInstance = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
		timeLabel.setText(dateTimeInstance.format(new Date()));
	}

	/**
	 * Signing thread: This thread is launched from the Forward button, after a
	 * PIN has been entered.
	 */
	class SignThread extends Thread {
		private String pin;
		private String caption;

		public SignThread() {
			// Act as a daemon:
			this.setDaemon(true);
		}

		/**
		 * Called by goForward() before the thread is started.
		 * @param pinString key password for the smartcard
		 * @param captionText page to show after signing
		 */
		public void setParameters(String pinString, String captionText) {
			pin = pinString;
			caption = captionText;
		}

		/**
		 * Distributes the signature records over the sign units and signs them
		 * with the given PIN.
		 */
		@Override
		public void run() {
			// The field is emptied at the start of each run; the thread keeps its own copy of the
			// PIN from setParameters.
			boolean shallContinue = true;
			pinField.setText("");
			if (disableButtonWhileSigning) getForwardButton().setEnabled(false);

			try {
				// Blocks until the event thread has disabled the middle panel controls and set the
				// wait cursor; a failure only logs a warning.
				SwingUtilities.invokeAndWait(new ButtonStateUpdater(false));

			} catch (Exception e) {
				Logger.logWarning("Could not disable the sign-button: " + e.getMessage()); 
				
			}
			SignUnit units[] = processMgr2.getCertificateEntries();

			if (null == units) {
				String s = SecSignerPanel.getString(10040029);
				processMgr2.getGuiFactory().createMessageDialog(getParentWindow(), s).setVisible(true);
				Logger.logInfo(s);
				shallContinue = false;

			} else if (units.length < 1) {
				String s = SecSignerPanel.getString(10040029) + " " + 0;
				processMgr2.getGuiFactory().createMessageDialog(getParentWindow(), s).setVisible(true);
				Logger.logInfo(s);
				shallContinue = false;

			} else {
				SignatureRecord records[] = getDocumentManager().getSignatureRecords();
				// Records are dealt round-robin, with one task per unit in use. Example: five
				// records on two units give two tasks, task 0 gets records 0, 2 and 4 and task 1
				// gets 1 and 3; two records on three units give two tasks.
				SignatureTask tasks[] = new SignatureTask[Math.min(units.length, records.length)];
				Arrays.setAll(tasks, x -> progressPanel.addJob((SoftSignUnit2) units[x], pin));

				for (int i = 0; i < records.length; i++)
					tasks[i % units.length].addRecord(records[i]);

				if (null != progressPanel) {
					progressPanel.setBounds(getViewBounds());
					progressPanel.reset();
				}

				try {
					(getSignContext()).signDocuments(tasks);

				} catch (SecSignerException aj) {
					Logger.logException(aj);
					String s = null;

					// Status 603 keeps the exception message plus an extra hint, 4035 uses a fixed
					// message, and any other status puts the generic failure text before the
					// message.
					switch (aj.getStatus()) {
					case 603: {
							s = aj.getMessage() + " " + SecSignerPanel.getString(90000098);
						}
						break;

					case 4035:
						s = SecSignerPanel.getString(90000067);
						break;

					default:
						s = SecSignerPanel.getString(90000022) + aj.getMessage();
					}
					Logger.logError(s);

					processMgr2.getGuiFactory().createMessageDialog(getParentWindow(), s).setVisible(true);
					shallContinue = false;

				} catch (Exception e) {
					Logger.logException(e);
					String s = SecSignerPanel.getString(90000022) + e.getMessage();
					Logger.logError(s);

					processMgr2.getGuiFactory().createMessageDialog(getParentWindow(), s).setVisible(true);
					shallContinue = false;

				} catch (OutOfMemoryError e) {
					Logger.logException(e);
					Runtime runtime = Runtime.getRuntime();
					Logger.logInfo("max/total mem=" + runtime.totalMemory() + ", free mem=" + runtime.freeMemory());
					String s = AbstractSecSigner.getMaxMemoryDescription();
					Logger.logError(s);

					processMgr2.getGuiFactory().createMessageDialog(getParentWindow(), s).setVisible(true);
					shallContinue = false;
				}
			}

			if (disableButtonWhileSigning) getForwardButton().setEnabled(true);
			pendingListeners.clear();

			if (shallContinue) {
				signingFinished = true;
				// After success, clearState stops the clock and the card-removal listening.
				clearState();
				boolean ah = getSignContext().isReady();
				boolean cx = settings.isTimestampMandatory();

				// isReady together with a mandatory time stamp takes the last branch below and
				// only logs this warning.
				if (ah && cx) // Both settings make no sense if the time stamping is
					// mandatory:
					Logger.logWarning("Autocommit option ignored, because a time stamp is mandatory."); 
				
				// Ready without a mandatory time stamp: auto-commit loads the document from the
				// URL and shows the caption page; without a card an indeterminate bar covers the
				// sign button while SigningWorkerThread finishes in the background; with a card
				// the DlgShowEncrRcv page follows.
				if (ah && !cx) {
					if (autoCommitCheckBox.isSelected()) {
						(getSignContext()).setDocumentFromUrl(true);
						getProcessMgr().showPage(caption);

					} else if (!usesCard) {
						cancelButton.setVisible(false);
						JProgressBar bar = new JProgressBar();
						bar.setIndeterminate(true);
						bar.setBounds(getForwardButton().getBounds());
						middlePanel.add(bar);
						new SigningWorkerThread().start();
						getProcessMgr().showPage("DlgShowSignature");

					} else
						getProcessMgr().showPage("DlgShowEncrRcv");

				} else
					getProcessMgr().showPage(caption);

			} else if (null != progressPanel)
				progressPanel.finish();
			
			try {
				// Re-enables the controls after every run, success or failure.
				SwingUtilities.invokeAndWait(new ButtonStateUpdater(true));
				
			} catch(Exception e) {
				Logger.logWarning("Could not ensable the sign-button: " + e.getMessage()); 
				
			}
		}
	}

	class SigningWorkerThread extends Thread {
		@Override
		public void run() {
			try {
				// Runs finishSigning off the event thread; failures are logged and shown with
				// their message.
				getSignContext().finishSigning();

			} catch (Exception e) {
				Logger.logException(e);
				processMgr2.getGuiFactory().createMessageDialog(getParentWindow(),
						SecSignerPanel.getString(10330003) + e.getMessage()).setVisible(true);
			}
		}
	}

	class ButtonStateUpdater implements Runnable {
		private boolean enabled;

		public ButtonStateUpdater(boolean enabled) {
			this.enabled = enabled;
		}

		@Override
		public void run() {
			// Toggles the arrow, the cursor and every current component of the middle panel,
			// including the PIN field and the check box.
			arrowImage.setVisible(enabled);
			getForwardButton().setCursor(Cursor.getPredefinedCursor(enabled ? Cursor.HAND_CURSOR : Cursor.WAIT_CURSOR));
			Component comp[] = null == middlePanel ? null : middlePanel.getComponents();
			int n = null == comp ? 0 : comp.length;

			for (int i = 0; i < n; i++)
				comp[i].setEnabled(enabled);
		}
	}

	private final void onEnterPressed(KeyEvent event) {

		// Only Enter triggers signing; other keys are ignored.
		if (event.getKeyCode() == KeyEvent.VK_ENTER)
			goForward();
	}

	class PinKeyListener extends KeyAdapter {
		@Override
		public void keyReleased(KeyEvent event) {

			if (event.getSource() == pinField)
				onEnterPressed(event);
		}
	}
}
