/*
 * Lets the user filter archived documents by type, user, description, document ID and date range,
 * then lists the hits so one can be picked for the next wizard page. onOpen builds the fixed
 * layout once. onShow calls onResize, which resets the dates, reloads the document types, starts a
 * thread that fills the user list, and re-shows any results kept on the controller. The search
 * button starts a SearchThread that reads the filters, queries the controller and stores the
 * entries there. isNextEnabled then passes the chosen entry's ID to the controller as the page ID.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import welroren.bo.SignDataType;
import welroren.user.bo.UserPersonCert;

/**
 * Panel for searching archived documents.
 */
public class ArchiveSearchPanel extends WizardPanel {
	// Fields
	private String dateFormatName = "ShortDate";
	
	/**
	 * Filled by LoadUsersThread from the account list; this map's iteration order sets the order
	 * of the user combo.
	 */
	private Map<Long, String> userNames; // UserID to account name
	
	JComboBox<String> documentTypeCombo = new JComboBox<>();
	JTextField documentIdField = new JTextField();
	JLabel searchLabel = new JLabel();
	JLabel statusLabel = new JLabel();
	JLabel documentIdLabel = new JLabel();
	ImageLabel arrowLabel = new ImageLabel();
	JLabel dateFromLabel = new JLabel();
	JLabel dateToLabel = new JLabel();
	JLabel documentTypeLabel = new JLabel();
	IconButton searchButton = new IconButton();
	JPanel resultPanel = new JPanel();
	JLabel userLabel = new JLabel();
	/**
	 * Item 0 is the String "Alle" and every later item is a UserPersonCert, so only indexes above
	 * 0 may be cast to UserPersonCert.
	 */
	JComboBox userCombo = new JComboBox();
	DatePicker dateToPicker = new DatePicker();
	DatePicker dateFromPicker = new DatePicker();
	/**
	 * Holds LongValue objects; isNextEnabled reads the selected one back as the page ID.
	 */
	StyledLabel resultTable = new StyledLabel("SecSignatureListElement");
	JTextField descriptionField = new JTextField();
	JLabel descriptionLabel = new JLabel();

	@Override
	public void onOpen() {
		super.onOpen();

		this.buildLayout();
	}

	// Build layout
	private final void buildLayout() {
		// With no layout manager, every widget below is placed only by its absolute setBounds
		// rectangle.
		this.setLayout(null);
		this.setBackground(new Color(0xf1, 0xf5, 0xf5));
		this.setSize(630, 507);
		this.descriptionField.setBounds(new Rectangle(110, 121, 284, 21));
		this.descriptionField.setFont(new Font("Dialog", 1, 12));
		this.descriptionLabel.setBounds(new Rectangle(15, 121, 80, 21));
		this.descriptionLabel.setFont(new Font("Dialog", 0, 12));
		this.descriptionLabel.setForeground(Color.black);
		this.descriptionLabel.setBackground(Color.black);
		this.descriptionLabel.setText("Beschreibung:");
		this.add(this.documentTypeCombo);
		this.documentTypeCombo.setBackground(Color.white);
		this.documentTypeCombo.setForeground(Color.black);
		this.documentTypeCombo.setBounds(new Rectangle(110, 61, 500, 21));
		this.documentIdField.setFont(new Font("Dialog", 1, 12));
		this.documentIdField.setBounds(new Rectangle(490, 121, 120, 21));
		this.searchLabel.setText("Archivierte Dokumente suchen:");
		this.add(this.searchLabel);
		this.searchLabel.setForeground(Color.black);
		this.searchLabel.setFont(new Font("Dialog", 1, 12));
		this.searchLabel.setBounds(new Rectangle(15, 30, 400, 24));
		this.statusLabel.setText("Es wurden noch keine Dokumente gesucht.");
		this.add(this.statusLabel);
		this.statusLabel.setForeground(Color.black);
		this.statusLabel.setFont(new Font("Dialog", 0, 12));
		this.statusLabel.setBounds(new Rectangle(15, 457, 400, 24));
		this.documentIdLabel.setText("Dokument-ID:");
		this.documentIdLabel.setBackground(Color.black);
		this.documentIdLabel.setForeground(Color.black);
		this.documentIdLabel.setFont(new Font("Dialog", 0, 12));
		this.documentIdLabel.setBounds(new Rectangle(409, 121, 80, 21));
		this.add(this.arrowLabel);
		this.arrowLabel.setBounds(0, 36, 13, 11);
		this.dateFromLabel.setText("Datum von:");
		this.add(this.dateFromLabel);
		this.dateFromLabel.setBackground(Color.black);
		this.dateFromLabel.setForeground(Color.black);
		this.dateFromLabel.setFont(new Font("Dialog", 0, 12));
		this.dateFromLabel.setBounds(new Rectangle(15, 150, 80, 21));
		this.dateToLabel.setText("bis:");
		this.add(this.dateToLabel);
		this.dateToLabel.setBackground(Color.black);
		this.dateToLabel.setForeground(Color.black);
		this.dateToLabel.setFont(new Font("Dialog", 0, 12));
		this.dateToLabel.setBounds(new Rectangle(256, 150, 40, 24));
		this.documentTypeLabel.setText("Dokumententyp:");
		this.add(this.documentTypeLabel);
		this.documentTypeLabel.setBackground(Color.black);
		this.documentTypeLabel.setForeground(Color.black);
		this.documentTypeLabel.setFont(new Font("Dialog", 0, 12));
		this.documentTypeLabel.setBounds(new Rectangle(15, 61, 90, 21));
		this.searchButton.setText("Suchen");
		// SearchActionListener matches the event source, not this command string.
		this.searchButton.setActionCommand("Neuer Algorithmus");
		this.searchButton.setContentAreaFilled(true);
		this.searchButton.setOpaque(true);
		this.searchButton.setCursor(Cursor
				.getPredefinedCursor(Cursor.HAND_CURSOR));
		this.add(this.searchButton);
		this.searchButton.setBackground(Color.lightGray);
		this.searchButton.setBounds(new Rectangle(552, 150, 57, 20));
		this.resultPanel.setLayout(null);
		this.add(this.resultPanel);
		this.resultPanel.setBackground(Color.white);
		this.resultPanel.setBounds(new Rectangle(15, 187, 597, 269));
		this.userLabel.setText("Nutzer:");
		this.add(this.userLabel);
		this.userLabel.setForeground(Color.black);
		this.userLabel.setFont(new Font("Dialog", 0, 12));
		this.userLabel.setBounds(new Rectangle(15, 92, 65, 21));
		this.add(this.userCombo);
		this.userCombo.setBackground(Color.white);
		this.userCombo.setBounds(new Rectangle(110, 92, 500, 21));
		this.add(this.dateFromPicker);
		this.dateFromPicker.setBounds(new Rectangle(110, 150, 120, 21));
		this.add(this.dateToPicker);
		this.add(this.documentIdField);
		this.add(this.descriptionLabel, null);
		this.add(this.descriptionField, null);
		this.add(this.documentIdLabel);
		this.dateToPicker.setBounds(new Rectangle(294, 150, 120, 21));

		this.documentTypeCombo.setBackground(Color.white);
		
		// Result table
		this.resultTable.setBounds(0, 0, this.resultPanel.getBounds().width,
				this.resultPanel.getBounds().height);
		// If loading the table fails, the method returns here. The table is then never added, and
		// the search button gets no icons and no listener, so searching cannot start.
		try {
			this.resultTable.load(this.getProcessMgr().getSecPkiClient()
					.getOptions(),
					LongValue.class, (Frame) this.getWindow());
		} catch (SecSignerException ee) {
			Logger.logException(ee);
			Logger.logInfo("SelectableTable init: "
					+ ee.getMessage());
			return;
		}
		this.resultTable.setTableSelectionMode(0);
		
		this.resultPanel.add(this.resultTable);

		searchButton.setResolver(getProcessMgr().getSignerContext().getResources());
		searchButton.setIconKey("gfx/b_suchen_off.gif");
		searchButton.setRolloverKey("gfx/b_suchen_on.gif");
		arrowLabel.setIconResolver(getProcessMgr().getSignerContext().getResources());
		arrowLabel.setNormalIconPath("gfx/pfeil.gif");
		documentTypeCombo.setBackground(Color.white);
		// Registered last, so the button only reacts when the result table loaded.
		SearchActionListener searchAL = new SearchActionListener();
		searchButton.addActionListener(searchAL);
	}

	@Override
	public void onShow() {
		this.onResize();
	}
	
	/**
	 * Sets the default search dates and loads the document types and users.
	 */
	@Override
	public void onResize() {
		// Set cursor
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// Disable controls
		this.searchButton.setEnabled(false);
		// Disabled while the types load and enabled again below; LoadUsersThread then disables
		// them once more until the user list is in.
		this.userCombo.setEnabled(false);
		this.documentTypeCombo.setEnabled(false);
				
		// Default dates
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(new Date());
		// Starts the range one day back from the current moment, keeping the time of day.
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		Date defaultDate = calendar.getTime();
		this.dateFromPicker.setDate(defaultDate);
		
		// Adds two days to the already shifted calendar, for a net of one day ahead. Opened on day
		// D at 14:30, the range runs from D-1 14:30 to D+1 14:30.
		calendar.add(Calendar.DAY_OF_MONTH, 2);
		defaultDate = calendar.getTime();
		this.dateToPicker.setDate(defaultDate);
		
		// Load document types
		List<SignDataType> signDataTypes = (List<SignDataType>) ((AppController) this.getProcessMgr()
				.getOwner()).getSecPKIType(200);
		
		// With a null list, the combo keeps whatever model it had before.
		if (signDataTypes != null) {
			List<String> typeNames = new ArrayList<String>();
			// Entry 0 is "Alle", so combo index i stands for element i-1 of the list; SearchThread
			// relies on this offset.
			typeNames.add("Alle");
			int selectedIndex = 0;
			
			for (SignDataType signDataType : signDataTypes) {
				typeNames.add(signDataType.getDescription());
			}
			
			DefaultComboBoxModel model = new DefaultComboBoxModel(typeNames
					.toArray(new String[0]));
			this.documentTypeCombo.setModel(model);
			this.documentTypeCombo.setSelectedIndex(selectedIndex);
		}
		
		// Enable controls
		this.searchButton.setEnabled(true);
		this.userCombo.setEnabled(true);
		this.documentTypeCombo.setEnabled(true);
		
		// Set old cursor
		this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		
		// Load user names
        this.startLoadingUsers();
        
		// Show previous search results if any
		if (null != this.getController().getItems()) {
			// Results stored by the last search are shown again whenever the page is shown or
			// resized.
			showResults(this.getController().getItems());
		}
	}

	private final void startLoadingUsers() {
		// Create and start read list thread
		LoadUsersThread loadUsersThread = new LoadUsersThread();
		loadUsersThread.setPriority(Thread.NORM_PRIORITY);
		// The thread runs while onResize returns, so the user combo is filled some time later.
		loadUsersThread.start();
	}
	
	/**
	 * Checks that a result entry is selected and passes its ID to the controller.
	 * 
	 * @return true if an entry is selected
	 */
	@Override
	public boolean isNextEnabled() {
		// Without a selection, a message is shown and the wizard does not advance.
		if (this.resultTable.getSelectedCount() < 1) {
			MessageDialog messageDialog = new MessageDialog(
					(Frame) this.getWindow(),
					"Bitte wählen Sie per Mausklick ein archiviertes Dokument aus.");
			messageDialog.setVisible(true);
			
			return false;
		} else {
			// Set page ID
			LongValue selectedResult = (LongValue) this.resultTable
					.getSelectedObject();
			// The selected long value is narrowed to int with intValue().
			this.getController().setPageId(selectedResult.getValue().intValue());
		}
		return true;
	}
	
	public void showResults(List<LongValue> results) {
		// Clear table
		this.resultTable.clear();
		
		if(results != null) {
			this.resultTable.addObjects(results);
			if (!results.isEmpty()) {
			    this.resultTable.scrollToRow(0);			    
			}
			
			// Builds the German singular or plural: 1 gives "Es wurde 1 Dokument in der Datenbank
			// gefunden.", 3 gives "Es wurden 3 Dokumente ...", and an empty list gives "Es wurden
			// 0 Dokumente ...".
			String a = "n ";
			String b = "e ";
			
			if (results.size() == 1) {
				a = " ";
				b = " ";
			}
			
			statusLabel
					.setText("Es wurde" + a
							+ results.size() + " Dokument"
							+ b
							+ "in der Datenbank gefunden.");
			
			} else {
				
				statusLabel
						.setText("Es wurden keine Dokumente in der Datenbank gefunden.");
			}
		}

	/**
	 * Get controller
	 * 
	 * @return Controller
	 */
	public AdminPageProvider getController() {
		return (AdminPageProvider) super.getProcessMgr();
	}
	
	/**
	 * Starts an asynchronous thread to serch archived documents.
	 * 
	 * @param event Fired action event
	 */
	final void startSearch(ActionEvent event) {
		// Create and start search list thread
		SearchThread searchThread = new SearchThread();
		searchThread.setPriority(Thread.NORM_PRIORITY);
		searchThread.start();
	}
	
	/**
	 * Action listener event handling class.
	 */
	class SearchActionListener implements ActionListener {
		/**
		 * Called when action is performed
		 * 
		 * @param e Fired action event
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// Search button
			if (e.getSource() == searchButton) {
				startSearch(e);
			}
		}
	}
	
	/**
	 * Class which contains an asynchronous thread to serch archived documents.
	 */
	class SearchThread extends Thread {
		@Override
		public void run() {
			// Only the UI changes go to the event thread. This thread does not wait for them and
			// goes straight on to read the filters and query.
			SwingUtilities.invokeLater(() -> {
				// Set cursor
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

				// Disable controls
				searchButton.setEnabled(false);
				userCombo.setEnabled(false);
				documentTypeCombo.setEnabled(false);
				
				// Set wait text
				statusLabel
						.setText("Es werden die archivierten Dokumente gelesen.");
			});
			
			Integer documentId = null;
			
			// Check transaction ID expression
			String idAsString = documentIdField.getText();
			// A blank field sets no ID filter; any other text is handed to parseIntField with the
			// field's label and the field itself.
			if ((idAsString != null) && (!idAsString.trim().isEmpty())) {
				documentId = parseIntField(
						idAsString, "'TransaktionsID'", documentIdField);
			}
			
			// Check document type
			List<SignDataType> signDataTypes = (List<SignDataType>) ((AppController) getProcessMgr()
					.getOwner()).getSecPKIType(200);
			Integer typeValue = null;
									
			// Index 0 ("Alle") sets no type filter. Index i picks element i-1 of a freshly fetched
			// list, so that list must be in the same order as the one that filled the combo in
			// onResize.
			if (documentTypeCombo.getSelectedIndex() != 0) {
				typeValue = signDataTypes.get(documentTypeCombo.getSelectedIndex() - 1).getId().intValue();
			}
				
			// Get selected user
			Integer userId = null;
			// Index 0 is the "Alle" string, so only later items are UserPersonCert objects
			// carrying a user ID.
			if (userCombo.getSelectedIndex() > 0) {
				UserPersonCert userPersonCert = (UserPersonCert) userCombo.getSelectedItem();
				userId = userPersonCert.getUserIdId().intValue();
			}
			
			// Transfer dates and times
			Date dateFrom = null;
			Date dateTo = null;
			
			// dateTo is read first, so if only the from-date fails, the to-date still filters; if
			// the to-date fails, neither date is used.
			try {
				dateTo = dateToPicker.getDate();
				dateFrom = dateFromPicker.getDate();
			} catch (Exception ex) {
				// Dates that cannot be read are left out of the search
			}
			
			// Get document description
			String documentDescription = descriptionField.getText();
			// A blank description becomes null and sets no filter; any other text is passed
			// untrimmed.
			if ((documentDescription != null)
					&& documentDescription.trim().isEmpty()) {
				documentDescription = null;
			}
			
			// Search the archive with the given filters
			SessionListResponse response = getController()
					.getSecSignatureList((null != documentId) ? documentId : null,
							(null != typeValue) ? typeValue : null,
									(null != userId) ? userId : null,
											(null != dateFrom) ? dateFrom : null,
													(null != dateTo) ? dateTo : null,
															(null != documentDescription) ? documentDescription : null);

			// Without a response (the error is shown already) or on a non-zero status, the stored
			// items and the displayed results are left as they were.
			if (response != null && response.getStatusCode() == 0) {
				// Storing the entries on the controller lets onResize show them again later, and
				// lets isNextEnabled work from them.
				getController().setItems(response.getEntries());
				SwingUtilities.invokeLater(() -> showResults(response.getEntries()));
			}
			
			// Queued after the result update, so the event thread shows the wait text, then the
			// results, then re-enables the controls. This runs whether or not the search
			// succeeded.
			SwingUtilities.invokeLater(() -> {
				// Enable controls
				searchButton.setEnabled(true);
				userCombo.setEnabled(true);
				documentTypeCombo.setEnabled(true);
				
				// Set old cursor
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			});
		}
	}

	/**
	 * Class which contains an asynchronous thread to load user names and IDs.
	 */
	class LoadUsersThread extends Thread {
		@Override
		public void run() {
			// Set cursor
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			// Disable controls
			searchButton.setEnabled(false);
			userCombo.setEnabled(false);
			documentTypeCombo.setEnabled(false);
			
			// Read account list
			LongStringMapResponse userNamesResponse = ((AppController) getProcessMgr()
					.getOwner()).readAccountList();
			
			// Takes the account map from the response. If that map is null, the combo keeps its
			// previous model and only the controls are re-enabled.
			userNames = userNamesResponse.getTexts();
			
			if (userNames != null) {
				List<Object> userCerts = new ArrayList<Object>(userNames.size());
				// "Alle" sits at index 0, then one UserPersonCert per map entry follows, carrying
				// the ID that SearchThread later reads back.
				userCerts.add("Alle");
				int selectedIndex = 0;

				int index = 1;				
				for (Map.Entry<Long, String> entry : userNames.entrySet()) {
					
					String name = entry.getValue();
					UserPersonCert userPersonCert = new UserPersonCert();
					userPersonCert.setUserIdId(entry.getKey());
					userPersonCert.setAccountName(name);
					userCerts.add(userPersonCert);

					index++;
				}

				DefaultComboBoxModel model = new DefaultComboBoxModel(userCerts
						.toArray());
				userCombo.setModel(model);
				// Selects "Alle", so a new user list starts with no user filter.
				userCombo.setSelectedIndex(selectedIndex);
			}
			
			// Enable controls
			searchButton.setEnabled(true);
			userCombo.setEnabled(true);
			documentTypeCombo.setEnabled(true);
			
			// Set old cursor
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}
}
