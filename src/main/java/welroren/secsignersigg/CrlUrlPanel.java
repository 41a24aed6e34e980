package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCAURL;

/**
 * Panel for the LDAP or HTTP URLs from which the certificate revocation lists
 * of the selected trust center are retrieved.
 * 
 * 
 */
public class CrlUrlPanel extends WizardPanel {

	/**
	 * trust CA of the user's organization which settings are to be changed
	 */
	private TrustedCA trustCA = null;

	/**
	 * "Save" button to accept entry or selection
	 */
	private IconButton saveButton = new IconButton();

	/**
	 * "Delete" button
	 */
	private IconButton deleteButton = new IconButton();

	/**
	 * "Add" button
	 */
	private IconButton addButton = new IconButton();

	/**
	 * button to change the selected entry
	 */
	private IconButton changeButton = new IconButton();

	/**
	 * Icon label with a bullet image
	 */
	private ImageLabel iconLabel = new ImageLabel();

	/**
	 * listview with existing URLs
	 */
	private JList<TrustedCAURL> urlListView = new JList<TrustedCAURL>();

	/**
	 * scroll pane of the "urlListView"
	 */
	private JScrollPane urlScrollPane = new JScrollPane();

	/**
	 * Title label of the list box
	 */
	private JLabel titleLabel = new JLabel();

	/**
	 * Multi-line label with descriptions
	 */
	private WrappedLabel descriptionLabel = new WrappedLabel();

	/**
	 * text field to enter or edit a URL
	 */
	private JTextField urlField = new JTextField();

	/**
	 * The list of URLs. This object of type List<TrustedCAURL> contains the
	 * URLs which can be edited by the user. At the beginning they are read from
	 * the current trusted ca. After the user presses "Save", the list is passed
	 * to the controller together with the trusted ca for saving.
	 */
	private List<TrustedCAURL> urlList;

	/**
	 * One listener serves all four buttons and dispatches on the event source. A button not listed
	 * here is ignored.
	 */
	class UrlButtonListener implements ActionListener {

		/**
		 * Dispatch action events to the appropriate handle method
		 * 
		 * @param e
		 *            the action event, its source selects the handle method
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			if (source == saveButton) {
				onSaveClicked();
			} else if (source == changeButton) {
				changeSelectedUrl();
			} else if (source == deleteButton) {
				deleteSelectedUrl();
			} else if (source == addButton) {
				addUrl();
			}
		}
	}

	/**
	 * Mirrors the list selection into the URL field. Change and delete are shown only while a row
	 * is selected. With no selection, the field is cleared and both buttons are hidden.
	 */
	class UrlSelectionListener implements ListSelectionListener {

		/**
		 * Update field contents when the user selects a line
		 * 
		 * @param event
		 *            parameter of this method is ignored
		 */
		@Override
		public void valueChanged(ListSelectionEvent event) {
			TrustedCAURL trustedCAUrl = urlListView
					.getSelectedValue();
			if (null != trustedCAUrl) {
				urlField.setText(trustedCAUrl.getUrl());
				changeButton.setVisible(true);
				deleteButton.setVisible(true);
			} else {
				urlField.setText("");
				changeButton.setVisible(false);
				deleteButton.setVisible(false);
			}
		}
	}

	/**
	 * Pressing Return in the field changes the selected entry; it never adds a new one. With no
	 * selection, the URL is still validated but nothing changes.
	 */
	class UrlFieldListener implements ActionListener {

		/**
		 * update URL when it is changed and "Return" is pressed
		 * 
		 * @param e
		 *            parameter of this method is ignored
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			{
				changeSelectedUrl();
			}
		}
	}

	// -----------------------------------------------------------
	/**
	 * Constructs a new panel.
	 */
	public CrlUrlPanel() {
		super();
	}

	/**
	 * Sets layout, some members and adds the subcomponents.
	 */
	@Override
	public void onOpen() {
		super.onOpen();

		this.buildLayout();
	}

	private final void buildLayout() {
		setLayout(null);
		setBackground(new Color(241, 245, 245));
		setSize(630, 507);

		{
			saveButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			add(saveButton);

			changeButton
					.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			add(changeButton);

			addButton
					.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			add(addButton);

			deleteButton
					.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			add(deleteButton);

			urlField.setBounds(15, 395, 525, 20);
			add(urlField);

			iconLabel.setText("jsecIconLabel");
			add(iconLabel);
			iconLabel.setBounds(0, 36, 13, 11);
			add(titleLabel);
			titleLabel.setForeground(Color.black);
			titleLabel.setFont(new java.awt.Font("Dialog", 1, 12));
			titleLabel.setBounds(15, 29, 500, 24);
			descriptionLabel
					.setText("Sperrlisten werden von folgenden URLs bezogen. Mögliche Protokolle sind HTTP und LDAP.");
			add(descriptionLabel);
			descriptionLabel.setForeground(Color.black);
			descriptionLabel.setFont(new java.awt.Font("Dialog", 0, 12));
			descriptionLabel.setBounds(15, 50, 450, 40);
			urlScrollPane.setViewportView(urlListView);

			urlScrollPane.setBounds(15, 90, 595, 300);
			add(urlScrollPane);
		}
		// set icons for panel's common components
		ResourceJar second = getProcessMgr().getSecPkiClient()
				.getResources();
		iconLabel.setIconResolver(second);
		iconLabel.setNormalIconPath("gfx/pfeil.gif");
		saveButton.setResolver(second);
		saveButton.setIconKey("gfx/b_speichern_off.gif");
		saveButton.setRolloverKey("gfx/b_speichern_on.gif");
		// Save, change, delete and add all use fixed bounds because the panel has a null layout.
		saveButton.setBounds(540, 467, 70, 18);
		changeButton.setResolver(second);
		changeButton.setIconKey("gfx/b_aendern_off.gif");
		changeButton.setRolloverKey("gfx/b_aendern_on.gif");
		changeButton.setAlignment(2);
		changeButton.setBounds(553, 395, 57, 18);
		deleteButton.setResolver(second);
		deleteButton.setIconKey("gfx/b_loeschen_off.gif");
		deleteButton.setRolloverKey("gfx/b_loeschen_on.gif");
		deleteButton.setAlignment(0);
		deleteButton.setBounds(95, 425, 60, 18);
		addButton.setResolver(second);
		addButton.setIconKey("gfx/b_anlegen_off.gif");
		addButton.setRolloverKey("gfx/b_anlegen_on.gif");
		addButton.setBounds(15, 425, 61, 18);
		UrlButtonListener handleButton = new UrlButtonListener();
		saveButton.addActionListener(handleButton);
		addButton.addActionListener(handleButton);
		deleteButton.addActionListener(handleButton);
		changeButton.addActionListener(handleButton);
		urlListView.addListSelectionListener(new UrlSelectionListener());
		urlField.addActionListener(new UrlFieldListener());
	}

	@Override
	public void onShow() {
		onResize();
	}

	/**
	 * Shows the revocation list URLs of the current CA. The CA is retrieved
	 * from the application controller.
	 */
	@Override
	public void onResize() {
		// hide the buttons until the data population is finished
		Cursor oldCursor = getCursor();
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// Change and delete stay hidden afterwards. Only the selection listener shows them again,
		// and only when a row is selected.
		saveButton.setVisible(false);
		changeButton.setVisible(false);
		deleteButton.setVisible(false);
		getBackButton().setEnabled(false);
		trustCA = getController().getSelectedCa();
		if (trustCA != null) {
			titleLabel.setText("Bezug von Sperrlisten des Trustcenters '"
					+ trustCA.getName() + "':");
		}
		// The list view and all edits work on this urlList. The view is always rebuilt from it, so
		// their indices match.
		urlList = trustCA.getCrlUrls();

		if (null != urlList) {
			urlListView.setListData(urlList
					.toArray(new TrustedCAURL[0]));
			if (!urlList.isEmpty()) {
				// Selecting the first row fires the selection listener, which fills the field and
				// shows change and delete.
				urlListView.setSelectedIndex(0);
			}
		} else {
			// An empty list ensures that addUrl and saveUrls always have a list to work with.
			urlList = new ArrayList<TrustedCAURL>();
		}

		saveButton.setVisible(true);
		getBackButton().setEnabled(true);
		setCursor(oldCursor);
	}

	/**
	 * Passes the list of URLs and the current TrustedCA object to the
	 * controller for saving
	 */
	private final void saveUrls() {
		// Passes the edited URL list with true, unlike the other panels, which pass null and
		// false.
		getController().saveCaCheckSettings(trustCA, urlList, true, null);
	}

	/**
	 * Returns the controller of this panel
	 * 
	 * @return the controller of this panel
	 */
	public CaAdminPages getController() {
		return (CaAdminPages) super.getProcessMgr();
	}

	/**
	 * Invoked when the user presses the "Speichern" button to save user
	 * selection.
	 */
	final void onSaveClicked() {
		if (isNextEnabled()) {
			// hide the save button until the URLs are saved
			Cursor oldCursor = getCursor();
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			saveButton.setVisible(false);
			getBackButton().setEnabled(false);
			saveUrls();
			saveButton.setVisible(true);
			getBackButton().setEnabled(true);
			setCursor(oldCursor);
			selectProcess("CAMenu");
		}
	}

	/**
	 * Read a URL, check it and display an alert if it is not valid
	 * 
	 * @return URL string or <tt>null</tt> if not valid
	 */
	private final String readUrlField() {
		String urlString = urlField.getText();
		if (!checkNotEmpty(urlString,
				"die LDAP- oder HTTP-URL zum Bezug von Sperrlisten")) {
			return null;
		}

		try {
			// The Url object is built only to validate the string and is then discarded. A
			// MalformedURLException shows an alert and rejects the input.
			new Url(urlString);
		} catch (MalformedURLException e) {
			Logger.logException(e);
			new MessageDialog(
					(Frame) getWindow(),
					"'"
							+ urlString
							+ "' ist keine gültige URL. Beispiel 'ldap://dir.trust.me/o=trust,c=de'")
					.show();
			return null;
		}
		return urlString;
	}

	/**
	 * Update the selected URL, click "Ändern"
	 */
	final void changeSelectedUrl() {

		String urlString = readUrlField();
		if (null == urlString) {
			return;
		}
		TrustedCAURL trustedCAUrl = urlListView
				.getSelectedValue();

		if (null != trustedCAUrl) {
			// The entry is edited in place. setListData then replaces the model, which clears the
			// selection; the listener empties the field and hides change and delete.
			trustedCAUrl.setUrl(urlString);
			urlListView.setListData(urlList
					.toArray(new TrustedCAURL[0]));
		}
	}

	/**
	 * Delete the selected URL, click "Löschen"
	 */
	final void deleteSelectedUrl() {

		int selectedIndex = urlListView.getSelectedIndex();
		if (0 <= selectedIndex) {
			// The view index equals the urlList index because the view is always built from
			// urlList in the same order.
			urlList.remove(selectedIndex);
			urlListView.setListData(urlList
					.toArray(new TrustedCAURL[0]));
		}
	}

	/**
	 * Add the URL in the field
	 */
	final void addUrl() {
		String urlString = readUrlField();
		if (null == urlString) {
			return;
		}
		TrustedCAURL trustedCAUrl = new TrustedCAURL();
		trustedCAUrl.setUrl(urlString);
		trustedCAUrl.setTrustedCAId(getController().getSelectedCa().getId());
		// A new entry gets type 0 and a null id. It is stored only when the user saves.
		trustedCAUrl.setTrustedCAURLTypeId(Long.valueOf(0L));
		trustedCAUrl.setId((Long)null);
		urlList.add(trustedCAUrl);
		urlListView.setListData(urlList.toArray(new TrustedCAURL[0]));
	}
}
