/*
 * A wizard page with two modes, chosen by the constructor flag: with the flag set it asks for a
 * database administrator name and password, otherwise it shows only a notice and a button. onOpen
 * lays out the page, and onCreate runs when the button is pressed. onCreate gets its
 * PkiAdminSession from the process manager and either calls updateAddress for each database from
 * getCertificates with the typed credentials, or calls updateAttributes once with the names from
 * getExtraCertificates. It then moves on to the "InitSmardCard" process.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/** Einrichtehilfe: legt die Datenbankbenutzer oder die Datenbanktabellen des SecPKI-Servers an.
 */
public class DatabaseSetupPanel extends WizardPanel
{
	/** true: Datenbankbenutzer anlegen, false: Tabellen anlegen */
	private boolean createUserMode;

	JLabel instructionLabel = new JLabel();
	JLabel adminNameLabel = new JLabel();
	JLabel adminPasswordLabel = new JLabel();
	JTextField adminNameField = new JTextField();
	JPasswordField adminPasswordField = new JPasswordField();
	JButton createButton = new JButton();

	public DatabaseSetupPanel(boolean createUserMode)
	{
		this.createUserMode = createUserMode;
	}

	@Override
	public void onOpen()
	{
		super.onOpen();
		// A null layout means only the setBounds calls below place the components, so each added
		// component needs its own bounds.
		setLayout(null);
		setBackground(new Color(241, 245, 245));
		setSize(514, 500);

		instructionLabel.setText(createUserMode
			? "Bitte geben Sie den Administrator der Datenbank an, mit dem die Benutzer angelegt werden:"
			: "Die Tabellen der SecPKI-Datenbank werden angelegt.");
		add(instructionLabel);
		instructionLabel.setFont(new Font("Dialog", Font.BOLD, 12));
		instructionLabel.setBounds(15, 40, 490, 24);

		adminNameLabel.setText("Administrator:");
		adminPasswordLabel.setText("Passwort:");
		adminNameLabel.setBounds(30, 80, 100, 24);
		adminPasswordLabel.setBounds(30, 120, 100, 24);
		adminNameField.setBounds(132, 80, 288, 24);
		adminPasswordField.setBounds(132, 120, 288, 24);
		add(adminNameLabel);
		add(adminPasswordLabel);
		add(adminNameField);
		add(adminPasswordField);
		// In table mode the admin fields are still added but hidden, and onCreate reads them only
		// in user mode.
		adminNameLabel.setVisible(createUserMode);
		adminPasswordLabel.setVisible(createUserMode);
		adminNameField.setVisible(createUserMode);
		adminPasswordField.setVisible(createUserMode);

		createButton.setText(createUserMode ? "Benutzer anlegen" : "Tabellen anlegen");
		createButton.setBounds(132, 170, 180, 24);
		createButton.addActionListener(this::onCreate);
		add(createButton);

		getBackButton().setBounds(0, 400, 80, 18);
	}

	public PkiAdminSession getController()
	{
		// This cast throws ClassCastException if the wizard runs under a process manager that is
		// not a PkiAdminSession.
		return (PkiAdminSession) super.getProcessMgr();
	}

	final void onCreate(ActionEvent e)
	{
		Cursor cursor = getCursor();
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try
		{
			PkiAdminSession session = getController();
			if (createUserMode)
			{
				// one user for each data base that the server could not log in to
				for (DatabaseInfo db : session.getCertificates())
					session.updateAddress(db.getName(), adminNameField.getText(), new String(adminPasswordField.getPassword()), null, null);
			}
			else
			{
				DatabaseInfo[] dbs = session.getExtraCertificates();
				// none when no database lacks its tables
				if (null == dbs)
					dbs = new DatabaseInfo[0];
				String[] names = new String[dbs.length];
				for (int i = 0; i < dbs.length; i++)
					names[i] = dbs[i].getName();
				session.updateAttributes(names);
			}
			// This is reached only if every call above succeeded; any exception keeps the page
			// open and shows its message instead.
			selectProcess("InitSmardCard");
		}
		catch (Exception ex)
		{
			Logger.logException(ex);
			setMessageLabelText(ex.getMessage());
		}
		// The catch does not rethrow, so the saved cursor comes back after both success and
		// failure.
		setCursor(cursor);
	}
}
