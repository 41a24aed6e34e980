package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Lets the admin load an initialization script and run it on the SecPKI
 * server.
 */
public class ServerInitPage extends BottomButtonsLayout {

	/** This field contains all tasks that were read from the init file. */
	private List<SigningTaskStatus> accounts = new ArrayList<>();

	/** This field contains the directory of the last used init file. */
	private static String lastInitFile;

	/** The arrow icon next to the title. */
	ImageLabel arrowIcon = new ImageLabel();

	/** The GUI Element, that displays the title of this page. */
	JLabel titleLabel = new JLabel();

	/**
	 * The GUI Element, that displays text notifying the user what he or she is
	 * able to do on this page.
	 */
	WrappedLabel descriptionLabel = new WrappedLabel();

	/** The GUI Element, a button to navigate back to MainInfo. */
	IconButton okButton = new IconButton();

	/** The GUI Element, a button to navigate back to MainInfo. */
	IconButton cancelButton = new IconButton();

	/** The GUI Element, a button to load an init script. */
	IconButton initButton = new IconButton();

	/**
	 * The GUI Element, showing the panel where the table with the tasks is.
	 */
	JPanel tablePanel = new JPanel();

	/**
	 * The GUI Element, a button to run the loaded script on the server.
	 */
	IconButton importButton = new IconButton();

	/** This field shows the table of all tasks that have been loaded. */
	private StyledLabel taskTable = new StyledLabel("listOfTasks");

	/**
	 * Called only once after creation of the page. It is used to finally
	 * initialise all components of this page.
	 */
	@Override
	public void onOpen() {
		super.onOpen();

		// define variables for later
		Font titleFont = new Font("Dialog", java.awt.Font.BOLD, 12);
		Font downFont = new Font("Dialog", java.awt.Font.PLAIN, 12);
		final int alignValue = 15;
		Color myBackColor = new Color(241, 245, 245);

		// Absolute layout: every component below is placed with explicit setBounds, so any new
		// component must get bounds too or it stays invisible at size zero.
		setLayout(null);
		setBackground(myBackColor);
		setSize(630, 507);

		int titleHeight = 24;
		int textHeight = 24;
		int marginHeight = 6;
		int titleWidth = 400;
		int textDownWidth = 470;

		// Layout cursor; it advances by titleHeight + marginHeight (24 + 6 = 30) after the title,
		// so the description sits at y = 60.
		int currentY = 30;
		add(arrowIcon);
		// The arrow is shifted 6 pixels down so its 11 pixel height roughly centres on the 24
		// pixel title row.
		arrowIcon.setBounds(0, currentY + 6, 13, 11);

		// Titel
		titleLabel.setText("SecPKI Server per Skript initialisieren:");
		add(titleLabel);
		titleLabel.setForeground(Color.black);
		titleLabel.setFont(titleFont);
		titleLabel.setBounds(alignValue, currentY, titleWidth, titleHeight);

		currentY += titleHeight + marginHeight;

		// Description
		descriptionLabel
				.setText("Zur einfacheren Einrichtung können Sie einen SecPKI Server per Skript konfigurieren.");
		descriptionLabel.setLayout(null);
		add(descriptionLabel);
		descriptionLabel.setForeground(Color.black);
		descriptionLabel.setFont(downFont);
		descriptionLabel.setBounds(alignValue, currentY, textDownWidth,
				textHeight);

		// Cancel button
		cancelButton.setText("Abbruch");
		cancelButton.setActionCommand("Abbrechen");
		cancelButton.setContentAreaFilled(true);
		cancelButton.setOpaque(true);
		cancelButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		add(cancelButton);

		cancelButton.setBackground(new Color(32, 40, 96));
		cancelButton.setForeground(Color.black);
		cancelButton.setFont(titleFont);
		// The cancel button at x 544 and the OK button at x 564 overlap; this works because OK
		// stays hidden until the script has run and cancel is hidden at that same moment.
		cancelButton.setBounds(544, 467, 50, 20);

		// OK button
		okButton.setText("OK");
		okButton.setActionCommand("Zugänge aktualisieren");
		okButton.setContentAreaFilled(true);
		okButton.setOpaque(true);
		okButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		add(okButton);

		okButton.setBackground(new Color(32, 40, 96));
		okButton.setForeground(Color.black);
		okButton.setFont(titleFont);
		okButton.setBounds(564, 467, 50, 20);
		// Shown only after a successful server run, when it replaces the cancel button.
		okButton.setVisible(false); // Only initially not visible

		// INIT button
		initButton.setText("Initialisieren");
		initButton.setActionCommand("Zugänge aktualisieren");
		initButton.setContentAreaFilled(true);
		initButton.setOpaque(true);
		initButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		add(initButton);

		initButton.setBackground(new Color(32, 40, 96));
		initButton.setForeground(Color.black);
		initButton.setFont(titleFont);
		// The init button shares the description's row (y = 60), right of its 470 pixel width plus
		// margin.
		initButton.setBounds(492, 60, 50, 20);

		// Table Panel
		tablePanel.setLayout(null);
		add(tablePanel);
		tablePanel.setBackground(Color.white);
		tablePanel.setBounds(15, 96, 595, 360);

		// Import button
		importButton.setText("Initialisieren");
		importButton.setActionCommand("Zugänge aktualisieren");
		importButton.setContentAreaFilled(true);
		importButton.setOpaque(true);
		importButton
				.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		add(importButton);

		importButton.setBackground(new Color(32, 40, 96));
		importButton.setForeground(Color.black);
		importButton.setFont(titleFont);
		importButton.setBounds(436, 467, 50, 20);
		// The import button stays hidden until a script file has been read without an IOException,
		// so the server run cannot start before a script is loaded.
		importButton.setVisible(false); // Only visible when a script has been
										// loaded.

		// Init table model
		taskTable.setBounds(0, 0, tablePanel.getBounds().width,
				tablePanel.getBounds().height);
		// If the table cannot be initialised the method returns early, so the resource images and
		// the button listeners below are never set and none of the buttons react.
		try {
			taskTable.load(
					getProcessMgr().getSignerContext().getOptions(),
					SigningTaskStatus.class, (Frame) getWindow());
		} catch (SecSignerException e1) {
			Logger.logException(e1);
			Logger.logError("SelectableTable init: " + e1.getMessage());
			return;
		}

		tablePanel.add(taskTable);

		// Layout Buttons
		okButton.setResolver(getProcessMgr().getSignerContext().getResources());
		okButton.setIconKey("gfx/b_ok_off.gif");
		okButton.setRolloverKey("gfx/b_ok_on.gif");

		cancelButton.setResolver(getProcessMgr().getSignerContext().getResources());
		cancelButton.setIconKey("gfx/b_abbrechen_off.gif");
		cancelButton.setRolloverKey("gfx/b_abbrechen_on.gif");

		initButton.setResolver(getProcessMgr().getSignerContext().getResources());
		initButton.setIconKey("gfx/b_init_off.gif");
		initButton.setRolloverKey("gfx/b_init_on.gif");

		importButton.setResolver(getProcessMgr().getSignerContext().getResources());
		importButton.setIconKey("gfx/b_import_off.gif");
		importButton.setRolloverKey("gfx/b_import_on.gif");

		// Layout image
		arrowIcon.setIconResolver(getProcessMgr().getSignerContext().getResources());
		arrowIcon.setNormalIconPath("gfx/pfeil.gif");

		// Add listeners
		ButtonListener listener = new ButtonListener();
		okButton.addActionListener(listener);
		cancelButton.addActionListener(listener);
		initButton.addActionListener(listener);
		importButton.addActionListener(listener);
	}

	/**
	 * Called every time this page is about to be shown to the user. It should
	 * initialise all data that is displayed to the user to actual values. For
	 * this page, nothing is to be done.
	 */
	@Override
	public void onShow() {
	}

	/**
	 * Returns the pages of this page as SecPKIAdminPages.
	 * 
	 * @return The secPKIAdminPages class is returned.
	 */
	public SecPKIAdminPages getServer() {
		return (SecPKIAdminPages) super.getProcessMgr();
	}

	/**
	 * Simply navigates back to the PKIMainInfoPage.
	 * 
	 * @param event
	 *            The event that was fired by cancelling or accepting.
	 */
	final void navigateToMainInfo(ActionEvent event) {
		getProcessMgr().getOwner().findScreen("admin").display("PKIMainInfoPage");
	}

	/**
	 * Opens file dialog and store the script content in member variable {@link #accounts}.
	 * @param event The event that starts this action
	 */
	final void loadInitScript(ActionEvent event) {
		// The previous cursor is saved so it can be restored at the end, whether or not a file was
		// chosen.
		Cursor currentCursor = getCursor(); // Show an wait cursor while the
											// data is acquired.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		SecFileChooser chooser = getProcessMgr().getContentView().getDialogFactory()
				.createMessageDialog(getWindow(), "Init-Skript w\u00e4hlen.", FileDialog.LOAD, "*.txt");
		// lastInitFile is static, so the remembered directory is shared by every instance of this
		// page for the lifetime of the class; on the first call it is null.
		chooser.setDirectory(lastInitFile);
		chooser.show();

		// A null selection means the dialog was cancelled; accounts then keeps its previous
		// content and the table below is rebuilt from it unchanged.
		if (chooser.getSelectedFile() != null) {
			lastInitFile = chooser.getDirectory();
			String selectedFile;
			selectedFile = chooser.getSelectedFile().getAbsolutePath();

			try (BufferedReader fin = new BufferedReader(
					new InputStreamReader(getProcessMgr().getSecPkiClient().openInputStream(selectedFile)))){
				// Previous tasks are dropped only once the file has been opened, so a file that
				// cannot be opened leaves the old list intact; a read error halfway leaves the
				// lines read so far.
				accounts.clear();
				String line;
				// Each non-empty line that does not start with '#' after trimming becomes one task
				// named by the whole line, initially marked not done. Duplicate lines produce
				// duplicate tasks.
				while (null != (line = fin.readLine())) {
					line = line.trim();
					// Lines starting with '#' are comments
					if (!line.startsWith("#") && !line.isEmpty()) {
						SigningTaskStatus newEntry = new SigningTaskStatus();
						newEntry.setName(line);
						newEntry.setDone(Boolean.FALSE);
						accounts.add(newEntry);
					}
				}
				// Shown even if the file held only comments or blank lines, in which case an empty
				// list would be sent.
				importButton.setVisible(true);

			} catch (IOException e) {
				new MessageDialog((Frame) getWindow(),
						"Fehler beim Einlesen der Initialisierungsdatei : "
								+ e).setVisible(true);
				Logger.logException(e);
			}
		}
		// Update the table
		taskTable.clear();
		taskTable.addObjects(accounts);

		// Return to normal cursor.
		setCursor(currentCursor);
	}

	/**
	 * Starts a thread that sends the loaded script to the server.
	 * @param event The event that starts this action
	 */
	final void runInitScript(ActionEvent event) {

		// The server request runs off the event thread so the GUI stays responsive; the button
		// is hidden while the run is in progress, so a second click cannot start another thread.
		importButton.setVisible(false);
		InitThread T = new InitThread();
		T.setPriority(Thread.NORM_PRIORITY);
		T.start();
	}

	/**
	 * Runs the loaded script on the server in the background.
	 */
	class InitThread extends Thread {
		/**
		 * Submits {@link ServerInitPage#accounts} to the server, shows the
		 * result in a new table and reports the number of errors.
		 */
		@Override
		public void run() {
			Cursor currentCursor = getCursor(); // Show an wait cursor while
												// the data is acquired.
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			// On a null response or a non-zero status the page is left unchanged and no message is
			// shown.
			EntryListResponse resp = getServer().sendDataItemList(accounts);
			if (null == resp || resp.getStatusCode() != 0) {
				// if this did not work, before, then nothing now.
				importButton.setVisible(true);
				setCursor(currentCursor);
				return;
			}

			// Re-create the table and set it not editable.
			tablePanel.remove(taskTable);
			taskTable = null;
			taskTable = new StyledLabel("listOfTasksDone");
			taskTable.setBounds(0, 0, tablePanel.getBounds().width,
					tablePanel.getBounds().height);
			try {
				taskTable.load(
						getProcessMgr().getSignerContext().getOptions(),
						SigningTaskStatus.class, (Frame) getWindow(), true);
			} catch (SecSignerException e1) {
				Logger.logException(e1);
				Logger.logError("SelectableTable init: " + e1.getMessage());
				// On this early return the old table has already been removed and the cursor is
				// not restored.
				importButton.setVisible(true);
				return;
			}
			taskTable.setEditable(false);
			tablePanel.add(taskTable);

			// Read the result back and store it.
			accounts = resp.getEntries();
			taskTable.addObjects(accounts);

			int errorCount = 0;
			int successCount = 0;

			// count the errors
			if (null != accounts) {
				// Any entry whose done flag is not Boolean.TRUE, including null, counts as an
				// error; example: 5 entries with 3 TRUE, 1 FALSE and 1 null give 3 successes and 2
				// errors.
				for (SigningTaskStatus item : accounts) {
					Boolean done = item.getDone();
					if (Boolean.TRUE.equals(done)) {
						++successCount;
					} else {
						++errorCount;
					}
				}
			}

			// Inform the user about the result.
			new MessageDialog((Frame) getWindow(),
					(errorCount == 0 ? "Der SecPKIServer erfolgreich initialisiert: "
							+ successCount + " Anweisungen."
							: errorCount
									+ " Fehler bei der Initialisierung des SecPKIServers. "
									+ ((0 == successCount) ? "" : successCount
											+ " Anweisungen wurden erfolgreich durchgeführt.")))
					.setVisible(true);

			// Import and cancel are hidden and OK shown, so the run can be performed only once per
			// page visit.
			importButton.setVisible(false); // We have only one run.
			cancelButton.setVisible(false);
			okButton.setVisible(true);

			// Change cursor back.
			setCursor(currentCursor);
		}
	}

	class ButtonListener implements ActionListener {
		/**
		 * Handles the clicks on the buttons of this page.
		 * 
		 * @param e
		 *            The event that triggered this method.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// Dispatch is by event source; OK and cancel both return to the main info page without
			// any further action.
			if (e.getSource() == okButton) {
				navigateToMainInfo(e);
			} else if (e.getSource() == cancelButton) {
				navigateToMainInfo(e);
			} else if (e.getSource() == initButton) {
				loadInitScript(e);
			} else if (e.getSource() == importButton) {
				runInitScript(e);
			}
		}
	}

}
