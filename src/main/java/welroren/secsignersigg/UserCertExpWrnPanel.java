/*
 * Edits the organisation's settings for warning mails about certificate validity and user locking
 * or activation: days ahead, maximum number of warnings, and whether the admin, the user and group
 * agents are mailed. onShow sets the title and calls onResize, which fetches the current settings
 * from the controller and fills the fields. saveSettings parses the fields, asks for confirmation
 * if neither user nor admin is mailed, copies changed values into the fetched settings object,
 * sends it back and then shows "MandantMenu". The fetched object and the pendingSave flag are the
 * state shared between loading and saving.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import welroren.bo.Org;
import welroren.user.bo.ReqTransferUserCertExpWrn;
import welroren.user.bo.ResTransferUserCertExpWrn;
import welroren.user.bo.UserCertExpWrn;

/**
Panel for the configuration of the parameters of certificate checking for a client.
 */

public class UserCertExpWrnPanel extends BottomButtonsLayout
{
	/**
	 * Set only by a successful load in onResize; saveSettings reads and changes this object in
	 * place, so a load must come first.
	 */
	private UserCertExpWrn warnSettings;
	/**
	 * True from the start of a save until it succeeds; a successful load or save clears it, and
	 * while it is set the next save resends even if no field differs.
	 */
	private boolean pendingSave;

	// Graphical elements
	ImageLabel arrowIcon = new ImageLabel();
	JLabel titleLabel = new JLabel();
	JLabel daysLabel = new JLabel();
	JLabel maxWarnLabel = new JLabel();
	JLabel adminMailLabel = new JLabel();
	JLabel userMailLabel = new JLabel();
	JLabel agentMailLabel = new JLabel();
	JLabel groupAgentNote = new JLabel();
	WrappedLabel noteLabel = new WrappedLabel();
	JTextField daysField = new JTextField();
	JTextField maxWarnField = new JTextField();
	JCheckBox adminCheck = new JCheckBox();
	JCheckBox userCheck = new JCheckBox();
	JCheckBox agentCheck = new JCheckBox();
	
	IconButton saveButton = new IconButton();
	
	
	@Override
	public void onOpen()
	{
		super.onOpen();

		// A null layout means each component below is placed by setBounds in absolute pixels.
		setLayout(null);
		setBackground(new Color(241, 245, 245));
		setSize(630, 507);

		add(arrowIcon);
		arrowIcon.setBounds(0, 36, 13, 11);

		titleLabel.setText("Konfiguration für Sperrung/Aktivierung/Zertifikat-Prüfung für Nutzer des Mandanten");
		titleLabel.setForeground(Color.black);
		titleLabel.setFont(new Font("Dialog", Font.BOLD, 12));
		titleLabel.setBounds(15, 30, 585, 24);
		add(titleLabel);

		Font boxFont = new Font("Dialog", Font.PLAIN, 12);

		daysLabel.setText("Gültigkeitsende in Tagen erkennen:");
		daysLabel.setForeground(Color.black);
		daysLabel.setFont(boxFont);
		daysLabel.setBounds(15, 60, 250, 20);
		add(daysLabel);

		daysField.setForeground(Color.black);
		daysField.setFont(boxFont);
		daysField.setBounds(270, 60, 60, 20);
		add(daysField);

		maxWarnLabel.setText("Maximale Zahl der Warnungen:");
		maxWarnLabel.setForeground(Color.black);
		maxWarnLabel.setFont(boxFont);
		maxWarnLabel.setBounds(15, 85, 250, 20);
		add(maxWarnLabel);

		maxWarnField.setForeground(Color.black);
		maxWarnField.setFont(boxFont);
		maxWarnField.setBounds(270, 85, 60, 20);
		add(maxWarnField);

		adminMailLabel.setText("E-Mails an Administrator senden:");
		adminMailLabel.setForeground(Color.black);
		adminMailLabel.setFont(boxFont);
		adminMailLabel.setBounds(15, 110, 250, 20);
		add(adminMailLabel);

		adminCheck.setForeground(Color.black);
		adminCheck.setBounds(270, 110, 80, 20);
		add(adminCheck);

		userMailLabel.setText("E-Mails an Nutzer senden:");
		userMailLabel.setForeground(Color.black);
		userMailLabel.setFont(boxFont);
		userMailLabel.setBounds(15, 135, 200, 20);
		add(userMailLabel);

		userCheck.setForeground(Color.black);
		userCheck.setBounds(270, 135, 40, 20);
		add(userCheck);

		agentMailLabel.setText("E-Mails an Agenten senden:");
		agentMailLabel.setForeground(Color.black);
		agentMailLabel.setFont(boxFont);
		agentMailLabel.setBounds(15, 160, 250, 20);
		add(agentMailLabel);

		agentCheck.setForeground(Color.black);
		agentCheck.setBounds(270, 160, 40, 20);
		add(agentCheck);

		groupAgentNote.setText("Ggfs. werden die Agenten aller Benutzergruppen benachrichtigt, denen der Nutzer zugeordet ist.");
		groupAgentNote.setForeground(Color.black);
		groupAgentNote.setFont(boxFont);
		groupAgentNote.setBounds(15, 180, 585, 20);
		add(groupAgentNote);


		noteLabel.setText("Hinweis: Dieser Dialog dient zur Verwaltung der Konfiguration. Die Einstellungen in der Konfigurationsdatei werden ignoriert.");
		noteLabel.setForeground(Color.black);
		noteLabel.setFont(boxFont);
		noteLabel.setBounds(15, 240, 585, 40);
		add(noteLabel);

		saveButton.setText("speichern");
		saveButton.setActionCommand("Speichern");
		saveButton.setContentAreaFilled(true);
		saveButton.setOpaque(true);
		saveButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		saveButton.setBounds(536, 467, 74, 18);
		add(saveButton);

		arrowIcon.setIconResolver(this.getProcessMgr().getSecPkiClient().getResources());
        arrowIcon.setNormalIconPath("gfx/pfeil.gif");
        
        saveButton.setResolver(this.getProcessMgr().getSecPkiClient().getResources());
        saveButton.setIconKey("gfx/b_speichern_off.gif");
        saveButton.setRolloverKey("gfx/b_speichern_on.gif");
        
		// Only the save button gets a listener here; backButton, used in onResize, comes from the
		// base class.
		SaveListener saveListener = new SaveListener();

		saveButton.addActionListener(saveListener);
	}


	/** Refresh title */
	
	@Override
	public void onShow()
	{
		Org org = this.getController().getOrg();
		titleLabel.setText("Konfiguration für Sperrung/Aktivierung/Zertifikat-Prüfung für Nutzer des Mandanten '"+org.getName()+"'");
        // Calling onResize from here reloads the settings from the controller every time the panel
        // is shown.
        onResize();
	}
	
	
	/** Load data */
	
	@Override
	public void onResize()
	{
		// init gui
		Cursor sign = this.getCursor();
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// A request without settings attached fetches the current ones; saveSettings sends the
		// same request type with the settings attached to store them.
		ReqTransferUserCertExpWrn request = new ReqTransferUserCertExpWrn();
		try
		{
			ResTransferUserCertExpWrn response =
				this.getController().transferUserCertExpWrn(request);
			// Status code 0 means success. Otherwise the server message, or a fixed text when
			// there is no response, is shown, saving is disabled and focus moves to the back
			// button.
			if (null != response && response.getStatusCode() == 0)
			{
				this.warnSettings = response.getUserCertExpWrn();
				this.pendingSave = false;
				this.fillFields();
				this.saveButton.setEnabled(true);
				this.saveButton.requestFocus();
			}
			else
			{
				new MessageDialog((Frame) this.getWindow(),
				null != response ? response.getStatusMsg() : "Keine Antwort vom Server.")
				.setVisible(true);
				this.saveButton.setEnabled(false);
				this.backButton.requestFocus();
			}
		}
		catch(Exception ex)
		{
			// A thrown exception shows its message, or its string form when the message is null;
			// the save button's state is left unchanged and the cursor is still restored below.
			String msg = ex.getMessage();
			new MessageDialog((Frame) this.getWindow(),
			"Fehler: "+(null == msg ? ""+ex : msg)).setVisible(true);
		}

		this.setCursor(sign);
	}


	/** Read values from the bean */
	
	private final void fillFields()
	{
		// Numbers are shown as decimal text through string concatenation; the three flags are
		// unboxed into the check boxes.
		this.daysField.setText(""+this.warnSettings.getWarnDaysAhead());
		this.maxWarnField.setText(""+this.warnSettings.getWarnMaxTimes());
		this.adminCheck.setSelected(this.warnSettings.getWarnAdmin());
		this.userCheck.setSelected(this.warnSettings.getWarnUser());
		this.agentCheck.setSelected(this.warnSettings.getWarnGroupAgents());
	}

	
	/** Save settings */
	
	private final void saveSettings()
	{
		try
		{
			// Read values
			Integer days = Integer.valueOf(this.daysField.getText());
			// Text that is not an integer in either field throws NumberFormatException, caught
			// below and shown as an error, so nothing is sent and the view stays.
			Integer maxWarn = Integer.valueOf(this.maxWarnField.getText());
			boolean admin = this.adminCheck.isSelected();
			boolean user = this.userCheck.isSelected();
			boolean agent = this.agentCheck.isSelected();
			
			// Check consistency
			boolean allow = true;
			// Confirmation is asked only when both user and admin are unchecked, even if agents
			// are mailed; declining leaves the panel open with nothing saved.
			if (!(user || admin))
			{
				MessageDialog question = new MessageDialog((Frame) this.getWindow(),
				"Keine E-Mails an Nutzer oder Admin?",
				"<html>Sind Sie sicher, dass weder der Nutzer noch der Adminstrator"
				+" eine Warn-Mail erhalten soll, wenn das Zertifikat vor dem G&uuml;tigkeitsende"
				+" steht oder der Nutzer gespert oder aktiviert wird?</html>",
				null, null, true);
				question.setVisible(true);
				allow = question.isConfirmed();
			}
			
			if (allow)
			{
				// Collect
				boolean changed = this.pendingSave;
				// changed starts from pendingSave because values are copied into warnSettings
				// before sending: after a failed save the object already holds the new values, so
				// comparisons alone would find nothing and the retry would be skipped. With no
				// change and no pending save, the view still moves to "MandantMenu" without a
				// request.
				if (days.intValue() != this.warnSettings.getWarnDaysAhead().intValue())
				{
					changed = true;
					this.warnSettings.setWarnDaysAhead(days);
				}
				if (maxWarn.intValue() != this.warnSettings.getWarnMaxTimes().intValue())
				{
					changed = true;
					this.warnSettings.setWarnMaxTimes(maxWarn);
				}
				if (admin != this.warnSettings.getWarnAdmin().booleanValue())
				{
					changed = true;
					this.warnSettings.setWarnAdmin(admin);
				}
				if (user != this.warnSettings.getWarnUser().booleanValue())
				{
					changed = true;
					this.warnSettings.setWarnUser(user);
				}
				if (agent != this.warnSettings.getWarnGroupAgents().booleanValue())
				{
					changed = true;
					this.warnSettings.setWarnGroupAgents(agent);
				}
				
				// Perform changes only if neccessary
				if (changed)
				{
					// Set before the request so that any failure below leaves it true for the next
					// attempt.
					this.pendingSave = true;
					ReqTransferUserCertExpWrn request = new ReqTransferUserCertExpWrn();
					request.setUserCertExpWrn(this.warnSettings);
					ResTransferUserCertExpWrn response =
						this.getController().transferUserCertExpWrn(request);
					// A null response or a non-zero status becomes a SecSignerException, caught
					// below, so the navigation to "MandantMenu" is skipped and the user stays on
					// the form.
					if (null != response && response.getStatusCode() == 0)
					{
						this.pendingSave = false;
						Logger.logTrace("Einstellungen für den Mandanten wurden erfolgreich geändert.");
					}
					else
						throw new SecSignerException(null != response
							? response.getStatusMsg() : "Keine Antwort vom Server");
				}
				
				// Continue in any case
				this.getController().display("MandantMenu");
			}
		}
		catch (Exception ex)
		{
			// Errors are reported in the same form as in onResize: the message, or the exception's
			// string form when it has none.
			String msgString = ex.getMessage();
			new MessageDialog((Frame)this.getWindow(),
				"Fehler: "+(null == msgString ? ""+ex : msgString)).setVisible(true);
		}
	}

	
	/** Retrieve controller */
	
	public AdminDialogFactory getController()
	{
		// The cast throws ClassCastException if the process manager is not an AdminDialogFactory.
		return (AdminDialogFactory) super.getProcessMgr();
	}
	
	
	/** Handle button */
	
	class SaveListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent ae)
		{
			// The source check means the listener reacts only to the save button, even if it is
			// attached elsewhere.
			if (ae.getSource() == saveButton)
				saveSettings();
		}
	}
}
