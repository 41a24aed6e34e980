/*
 * Collects the super administrator's company address, phone, email and country, and the org's name
 * and short name, on one wizard page laid out with fixed bounds. onOpen builds the components
 * once; each onShow calls onResize, which reads the contact-required option, copies the session's
 * Person, Contact and Org into the fields and fills the country combo from a list fetched through
 * the owner. The create button validates the input, then a CreateAdminThread copies the fields
 * back into the session with saveFields, sends the org and user id through registerOrg and selects
 * the InitSmardCard action. saveFields has to run before registerOrg, since the request is built
 * from the session's objects.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import welroren.bo.Contact;
import welroren.bo.ContactType;
import welroren.bo.Country;
import welroren.bo.Org;
import welroren.user.bo.Person;

/** Einrichtehilfe: Anschrift, Kontaktdaten und Mandant des Super-Administrators
 */
public class SuperAdminDataPage extends WizardPanel
{

	ImageLabel arrowCompanyAddress = new ImageLabel();
	ImageLabel arrowPersonalData = new ImageLabel();
	ImageLabel arrowOrganisation = new ImageLabel();
	IconButton createButton = new IconButton();
	JLabel companyAddressLabel = new JLabel();
	JLabel personalDataLabel = new JLabel();
	JLabel organisationLabel = new JLabel();
	JLabel streetLabel = new JLabel();
	JLabel zipCityLabel = new JLabel();
	JLabel phoneLabel = new JLabel();
	JLabel emailLabel = new JLabel();
	JLabel nameLabel = new JLabel();
	JLabel shortNameLabel = new JLabel();
	JTextField streetField = new JTextField();
	JTextField zipField = new JTextField();
	JTextField cityField = new JTextField();
	JTextField phoneField = new JTextField();
	JTextField emailField = new JTextField();
	JTextField orgNameField = new JTextField();
	JTextField shortNameField = new JTextField();
	JComboBox<String> countryCombo = new JComboBox<>();
	JLabel countryLabel = new JLabel();

	/////////////////////////////////////////////////
	// BasePanel interface
	/////////////////////////////////////////////////

	private java.util.List<Country> countries;
	/**
	 * Read in onResize, so validateInput uses the option as it stood when the page was last shown.
	 */
	private boolean mandatory;
	
	@Override
	public void onOpen()
	{
		super.onOpen();
		// With no layout manager, every component below is placed by its setBounds call inside the
		// 600 by 500 area.
		setLayout(null);
		setBackground(new Color(241, 245, 245));
		setSize(600, 500);

		add(arrowCompanyAddress);
		arrowCompanyAddress.setBounds(0, 46, 13, 11);

		add(arrowPersonalData);
		arrowPersonalData.setBounds(0, 190, 13, 11);

		add(arrowOrganisation);
		arrowOrganisation.setBounds(0, 300, 13, 11);

		createButton.setText("Admin anlegen");
		createButton.setActionCommand("Speichern");
		createButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		add(createButton);
		createButton.setBounds(380, 400, 180, 20);

		companyAddressLabel.setText("Bitte erfassen Sie Ihre Firmenanschrift:");
		add(companyAddressLabel);
		companyAddressLabel.setForeground(Color.black);
		companyAddressLabel.setFont(new Font("Dialog", Font.BOLD, 12));
		companyAddressLabel.setBounds(15, 40, 480, 24);

		personalDataLabel.setText("Zusätzliche persönliche Daten:");
		add(personalDataLabel);
		personalDataLabel.setForeground(Color.black);
		personalDataLabel.setFont(new Font("Dialog", Font.BOLD, 12));
		personalDataLabel.setBounds(15, 184, 480, 24);

		organisationLabel.setText("Mandant (Firma oder Organisation):");
		add(organisationLabel);
		organisationLabel.setForeground(Color.black);
		organisationLabel.setFont(new Font("Dialog", Font.BOLD, 12));
		organisationLabel.setBounds(15, 294, 480, 24);

		streetLabel.setHorizontalAlignment(SwingConstants.LEFT);
		streetLabel.setText("Straße Hausnummer:");
		add(streetLabel);
		streetLabel.setForeground(Color.black);
		streetLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		streetLabel.setBounds(30, 76, 125, 24);

		zipCityLabel.setHorizontalAlignment(SwingConstants.LEFT);
		zipCityLabel.setText("Postleitzahl, Ort:");
		add(zipCityLabel);
		zipCityLabel.setForeground(Color.black);
		zipCityLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		zipCityLabel.setBounds(30, 110, 125, 24);

		phoneLabel.setHorizontalAlignment(SwingConstants.LEFT);
		phoneLabel.setText("Telefonnummer:");
		add(phoneLabel);
		phoneLabel.setForeground(Color.black);
		phoneLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		phoneLabel.setBounds(30, 220, 130, 24);


		emailLabel.setHorizontalAlignment(SwingConstants.LEFT);
		emailLabel.setText("EMail:");
		emailLabel.setAlignmentY(0);
		add(emailLabel);
		emailLabel.setForeground(Color.black);
		emailLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		emailLabel.setBounds(30, 254, 130, 24);

		nameLabel.setHorizontalAlignment(SwingConstants.LEFT);
		nameLabel.setText("Name:");
		add(nameLabel);
		nameLabel.setForeground(Color.black);
		nameLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		nameLabel.setBounds(30, 330, 60, 24);

		shortNameLabel.setHorizontalAlignment(SwingConstants.LEFT);
		shortNameLabel.setText("Kurzname:");
		add(shortNameLabel);
		shortNameLabel.setForeground(Color.black);
		shortNameLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		shortNameLabel.setBounds(30, 364, 60, 24);

		add(streetField);
		streetField.setFont(new Font("Dialog", Font.BOLD, 12));
		streetField.setBounds(160, 76, 315, 24);

		zipField.setColumns(5);
		add(zipField);
		zipField.setFont(new Font("Dialog", Font.BOLD, 12));
		zipField.setBounds(160, 110, 50, 24);

		add(cityField);
		cityField.setFont(new Font("Dialog", Font.BOLD, 12));
		cityField.setBounds(220, 110, 255, 24);

		add(phoneField);
		phoneField.setFont(new Font("Dialog", Font.BOLD, 12));
		phoneField.setBounds(160, 220, 168, 24);

		emailField.setAlignmentY(0);
		add(emailField);
		emailField.setFont(new Font("Dialog", Font.BOLD, 12));
		emailField.setBounds(160, 254, 315, 24);

		add(orgNameField);
		orgNameField.setFont(new Font("Dialog", Font.BOLD, 12));
		orgNameField.setBounds(100, 330, 375, 24);

		add(shortNameField);
		shortNameField.setFont(new Font("Dialog", Font.BOLD, 12));
		shortNameField.setBounds(100, 364, 120, 24);

		add(countryCombo);
		countryCombo.setBackground(Color.white);
		countryCombo.setBounds(160, 144, 315, 24);

		countryLabel.setHorizontalAlignment(SwingConstants.LEFT);
		countryLabel.setText("Land:");
		add(countryLabel);
		countryLabel.setForeground(Color.black);
		countryLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		countryLabel.setBounds(30, 144, 125, 24);

		// finish layout
		getNextButton().setBounds(416, 400, 80, 18);
		getBackButton().setBounds(0, 400, 80, 18);

		// set icons
		createButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
		createButton.setIconKey("gfx/b_admin_anligen_off.gif");
		createButton.setRolloverKey("gfx/b_admin_anligen_on.gif");

		arrowCompanyAddress.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
		arrowCompanyAddress.setNormalIconPath("gfx/pfeil.gif");

		arrowPersonalData.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
		arrowPersonalData.setNormalIconPath("gfx/pfeil.gif");

		arrowOrganisation.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
		arrowOrganisation.setNormalIconPath("gfx/pfeil.gif");

		// add listeners
		ActionListener listener = new CreateButtonListener();
		// The listener checks the event source, so only clicks on createButton start creation.
		createButton.addActionListener(listener);

	}

	@Override
	public void onShow()
	{
		onResize();
	}

	@Override
	public void onResize()
	{
		Cursor savedCursor = getCursor();
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		AppOptions options = (AppOptions) getProcessMgr().getSecPkiClient().getOptions();
		mandatory = options.isContactRequired();

		// fill
		Person person = getSession().getPerson();
		emailField.setText(person.getEmail());

		// fill address
		Contact contact = getSession().getContact();
		streetField.setText(contact.getAddress1());
		cityField.setText(contact.getCity());
		zipField.setText(contact.getZipCode());

		// fill country column
		countries = (java.util.List<Country>) ((AppController) getProcessMgr().getOwner())
				.getSecPKIType(Integer.valueOf(75));
		if (null != countries)
		{
			if (contact.getContactId() == null)
			{
				// The contact's id field holds the selected country's id here; an unset id becomes
				// 276 before matching.
				contact.setContactId(Long.valueOf(276L));
			}
			if (!countries.isEmpty())
			{
				int idx = 0;
				countryCombo.removeAllItems();
				for (int i = 0; i < countries.size(); i++)
				{
					Country crt = countries.get(i);
					// idx stays 0 when no country matches, so the first country is preselected.
					if (crt.getId().equals(contact.getContactId()))
						idx = i;
					// The combo was cleared above, so a second call of fillFields on the same page
					// keeps the indices in line with the list.
					countryCombo.addItem(crt.getName());
				}
				countryCombo.setSelectedIndex(idx);
			}
			else
			{
				// An empty list only shows this dialog; the combo keeps its previous items.
				new MessageDialog((Frame) getWindow(), "Kein Land wurde in Datenbank gefunden.").setVisible(true);
			}
		}

		// fill phone number
		phoneField.setText(contact.getTelNr());

		Org org = getSession().getOrg();
		orgNameField.setText(org.getName());
		shortNameField.setText(org.getShortName());
		streetField.requestFocus();

		setCursor(savedCursor);

	}

	public void saveFields()
	{
		// Writes every field into the session's Person, Contact and Org without checks;
		// startCreate runs validateInput before this is reached.
		getSession().getPerson().setEmail(emailField.getText());

		Contact contact = getSession().getContact();
		contact.setContactTypeId(ContactType.TYPE_2);
		contact.setAddress1(streetField.getText());
		contact.setCity(cityField.getText());
		contact.setZipCode(zipField.getText());
		contact.setTelNr(phoneField.getText());

		// The selected index is used directly on countries, relying on the combo having been
		// filled from that same list in onResize.
		int selIdx = countryCombo.getSelectedIndex();
		if(null != countries && !countries.isEmpty())
		{
			contact.setContactId(countries.get(selIdx).getId());
		}

		Org org = getSession().getOrg();
		org.setName(orgNameField.getText());
		org.setShortName(shortNameField.getText());
	}

	public boolean validateInput()
	{
		// check if mandatory fields are not empty
		if( (mandatory && !checkNotEmpty(streetField.getText(),	"die Strasse")) ||
			(mandatory && !checkNotEmpty(zipField.getText(),		"die Postleitzahl")) ||
			(mandatory && !checkNotEmpty(phoneField.getText(),	"die Telefonnummer")) ||
			(mandatory && !checkNotEmpty(emailField.getText(),	"die Email-Adresse")) ||
			(!checkNotEmpty(orgNameField.getText(),				"den Namen des Mandanten (z.B. Firma oder Organisation)")) ||
			(!checkNotEmpty(shortNameField.getText(),				"den Kurznamen des Mandanten")) ||
			(mandatory && !checkNotEmpty(cityField.getText(),	"den Ort")) )
			return false;
		
		// Length limits come after the empty checks: a short name of 11 characters such as
		// "ABCDEFGHIJK" is rejected while 10 pass; a zip code such as "123456" fails the
		// 5-character limit below.
		if(shortNameField.getText().length() > 10)
		{
			new MessageDialog((Frame) getWindow(), "Achtung",
					"Bitte geben Sie nur maximal 10 Zeichen für den Kurznamen ein. ("+shortNameField.getText()+")").setVisible(true);
			return false;
		}
		
		if(zipField.getText().length() > 5)
		{
			new MessageDialog((Frame) getWindow(), "Achtung",
					"Bitte geben Sie nur maximal 5 Zeichen für die PLZ ein. ("+zipField.getText()+")").setVisible(true);
			return false;
		}		
		return true;
	}

	/////////////////////////////////////////////////
	// session access
	/////////////////////////////////////////////////

	public PkiAdminSession getSession()
	{
		return (PkiAdminSession) super.getProcessMgr();
	}

	/////////////////////////////////////////////////
	// Listener actions 
	/////////////////////////////////////////////////

	final void startCreate(ActionEvent e)
	{
		// Validation runs in the listener's thread; only the save and the server call move to a
		// separate thread.
		if (validateInput())
		{
			CreateAdminThread createThread = new CreateAdminThread();
			createThread.setPriority(Thread.NORM_PRIORITY);
			createThread.start();
		}
	}

	/////////////////////////////////////////////////
	// inner classes
	/////////////////////////////////////////////////

	class CreateAdminThread extends Thread
	{
		@Override
		public void run()
		{
			Cursor savedCursor = getCursor();
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// Fields go into the session first, because registerOrg below reads the user id and
			// org from it.
			saveFields();
			try
			{
				DeleteResponse response = getSession().registerOrg(getSession().getUserId(),
						getSession().getOrg());
				// registerOrg shows its own error dialogs and catches its own exceptions, so a
				// failed registration here just skips the success dialog.
				if ((null != response) && (0 == response.getStatusCode()))
				{
					new MessageDialog((Frame) getWindow(), "Aktion OK",
							"Der Super-Administrator wurde erfolgreich angelegt. Bitte drücken Sie OK und melden sich mit Login an.").setVisible(true);
				}

				// Whatever the status, control returns to the InitSmardCard page once the call has
				// returned.
				selectProcess("InitSmardCard");
				setCursor(savedCursor);
			}
			catch (Exception ex)
			{
				Logger.logException(ex);
				new MessageDialog((Frame) getWindow(), "Achtung", "Beim Anlegen trat ein Fehler auf "+ex).setVisible(true);
			}
		}
	}//class CreateAdminThread

	class  CreateButtonListener implements ActionListener
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (e.getSource() == createButton)
					startCreate(e);
			}
		}

	}
