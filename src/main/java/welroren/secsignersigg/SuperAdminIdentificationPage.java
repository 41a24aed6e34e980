/*
 * First wizard step for the super administrator: it shows first and last name, taken from the
 * certificate on the smart card. Each time onResize runs it drops the session's user id, gets a
 * new one from the client, reads the card certificate and copies its subject attributes into the
 * session's Person, then shows the resulting names. beforeNext writes the possibly edited names
 * back before the wizard moves on to PKIAdresse, the next action the session sets for this page.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import welroren.user.bo.Person;
import welroren.user.bo.UserId;

/** Einrichtehilfe: Identifizierung
 */
public class SuperAdminIdentificationPage extends WizardPanel
{

	ImageLabel arrowHeader = new ImageLabel();
	JLabel firstNameLabel = new JLabel();
	JLabel lastNameLabel = new JLabel();
	JLabel hiddenLabel = new JLabel();
	JLabel instructionLabel = new JLabel();
	JTextField firstNameField = new JTextField();
	JTextField lastNameField = new JTextField();

	/////////////////////////////////////////////////
	// BasePanel interface
	/////////////////////////////////////////////////

	@Override
	public void onOpen()
	{
		super.onOpen();
		setLayout(null);
		setBackground(new Color(241, 245, 245));
		setSize(514, 500);

		add(arrowHeader);
		arrowHeader.setBounds(0, 46, 13, 11);

		firstNameLabel.setHorizontalAlignment(SwingConstants.LEFT);
		firstNameLabel.setText("Vorname:");
		add(firstNameLabel);
		firstNameLabel.setForeground(Color.black);
		firstNameLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		firstNameLabel.setBounds(30, 80, 84, 24);

		lastNameLabel.setHorizontalAlignment(SwingConstants.LEFT);
		lastNameLabel.setText("Nachname:");
		add(lastNameLabel);
		lastNameLabel.setForeground(Color.black);
		lastNameLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		lastNameLabel.setBounds(30, 120, 96, 24);

		add(hiddenLabel);
		hiddenLabel.setBounds(0, 0, 0, 0);

		instructionLabel.setText("Bitte erfassen Sie folgende Angaben:");
		add(instructionLabel);
		instructionLabel.setForeground(Color.black);
		instructionLabel.setFont(new Font("Dialog", Font.BOLD, 12));
		instructionLabel.setBounds(15, 40, 480, 24);

		add(firstNameField);
		firstNameField.setFont(new Font("Dialog", Font.BOLD, 12));
		firstNameField.setBounds(132, 80, 288, 24);

		add(lastNameField);
		lastNameField.setFont(new Font("Dialog", Font.BOLD, 12));
		lastNameField.setBounds(132, 120, 288, 24);

		// finish layout
		getNextButton().setBounds(416, 400, 80, 18);
		getBackButton().setBounds(0, 400, 80, 18);

		// set icons
		arrowHeader.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
		arrowHeader.setNormalIconPath("gfx/pfeil.gif");
		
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

		setMessageLabelText("");
		// Dropping the id makes getPerson below create a new UserId and Person, so names from an
		// earlier run are not shown.
		getSession().setUserId(null);
		
		// fill
		Person person = getSession().getPerson();
		firstNameField.setText(person.getFirstName());
		lastNameField.setText(person.getLastName());
		firstNameField.requestFocus();
		
		// The card is read on every onResize, not on a button press; the event argument is unused,
		// so null is passed.
		loadFromSmartCard(null);
		
		setCursor(savedCursor);
		
	}

	@Override
	public void beforeNext()
	{
		// The field text replaces the certificate values, so manual edits to the names are kept.
		Person person = getSession().getPerson();
		person.setFirstName(firstNameField.getText());
		person.setLastName(lastNameField.getText());
	}

	
	/////////////////////////////////////////////////
	// access
	/////////////////////////////////////////////////

	public PkiAdminSession getSession()
	{
		return (PkiAdminSession) super.getProcessMgr();
	}

	/////////////////////////////////////////////////
	// listener
	/////////////////////////////////////////////////

	final void loadFromSmartCard(ActionEvent e)
	{
		Cursor savedCursor = getCursor();
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));


		try
		{
			UserId userId = ((ServiceRegistry) getProcessMgr().getSecPkiClient()).buildUserId();
			// The user id is stored before the certificate is read, so the person from getPerson
			// attaches to this new id.
			getSession().setUserId(userId);
			
			X509Cert smartCertificate = getProcessMgr().getSecPkiClient().getCertificate();
			Person person = getSession().getPerson();
			PemUtils.applySubjectAttributes(smartCertificate, person);
			firstNameField.setText(person.getFirstName());
			lastNameField.setText(person.getLastName());
			// Only reached when building the id and reading the certificate both succeed; on
			// failure the dialog shows, the next button's visibility is left as it was and the
			// session keeps any id already built.
			setNextVisible(true);
		}
		catch (Exception ex)
		{
			new MessageDialog((Frame) getWindow(),
				"Ihr Zertifikat konnte nicht von der SmartCard gelesen werden: " + ex).setVisible(true);
		}
		setCursor(savedCursor);

	}

}
