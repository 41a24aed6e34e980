/*
 * Lets an administrator edit one e-mail alert configuration, an AlertAdmin bean held by the
 * SecPKIAdminPages controller, or fill in a new one. onOpen builds the fixed-position form once
 * and wires the save button. onShow calls onResize, which fills the type combo from the
 * AppController's type list and copies the bean's fields into the inputs. A save click runs
 * isNextEnabled; when the subject check passes, a SaveThread writes the inputs back into that same
 * bean, sends it through the controller and switches to the AlertAdminSurvey view on status code
 * 0. AlertAdminListPage puts the bean into the controller before this page is shown.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import welroren.bo.AlertAdmin;
import welroren.bo.AlertType;

/**
 * Edit alert administrator page. Edit an administrator
 * to modify him or create a new one.
 * 
 */
public class AlertAdminEditPage extends BottomButtonsLayout {

	/**
	 * Title
	 */
	JLabel titleLabel = new JLabel();
	/**
	 * Save
	 */
	IconButton saveButton = new IconButton();
	/**
	 * Type
	 */
	JLabel typeLabel = new JLabel();
	/**
	 * Recipient
	 */
	JLabel recipientLabel = new JLabel();
	/**
	 * Note
	 */
	JLabel noteLabel = new JLabel();
	/**
	 * Carbon copy
	 */
	JLabel ccLabel = new JLabel();
	/**
	 * Subject
	 */
	JLabel subjectLabel = new JLabel();
	/**
	 * Text
	 */
	JLabel textLabel = new JLabel();
	/**
	 * Type dropdown list
	 */
	JComboBox<AlertType> typeCombo = new JComboBox<AlertType>();
	/**
	 * Recipient data
	 */
	JTextField recipientField = new JTextField();
	/**
	 * CC data
	 */
	JTextField ccField = new JTextField();
	/**
	 * Subject data
	 */
	JTextField subjectField = new JTextField();
	/**
	 * Back arrow
	 */
	ImageLabel backArrow = new ImageLabel();
	/**
	 * Text
	 */
	JScrollPane textScrollPane = new JScrollPane();
	/**
	 * Text area
	 */
	JTextArea bodyArea = new JTextArea();

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void onOpen() {
		// The layout is null, so every child below is placed only by its own setBounds call on a
		// fixed 630 by 507 panel.
		super.onOpen();
		setLayout(null);
		setBackground(new Color(241, 245, 245));
		setSize(630, 507);

		// Title Label

		titleLabel.setText("Bearbeitung eines E-mail-Benachrichtigungstypes:");
		add(titleLabel);
		titleLabel.setForeground(Color.black);
		titleLabel.setFont(new Font("Dialog", Font.BOLD, 12));
		titleLabel.setBounds(15, 30, 400, 24);

		// Save Button

		saveButton.setText("Speichern");
		saveButton.setActionCommand("OK");
		saveButton.setContentAreaFilled(true);
		saveButton.setOpaque(true);
		saveButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		add(saveButton);
		saveButton.setBounds(540, 467, 70, 24);

		// Type Label

		typeLabel.setText("Typ:");
		add(typeLabel);
		typeLabel.setForeground(Color.black);
		typeLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		typeLabel.setBounds(15, 67, 80, 24);

		// Note Label

		noteLabel
				.setText("Empf\u00E4nger leer lassen, um secappserver.mail.admin.to aus Server-Properties zu nutzen.");
		add(noteLabel);
		noteLabel.setForeground(Color.black);
		noteLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		noteLabel.setBounds(15, 97, 605, 24);

		// Recipient Label

		recipientLabel.setText("Empf\u00E4nger:");
		add(recipientLabel);
		recipientLabel.setForeground(Color.black);
		recipientLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		recipientLabel.setBounds(15, 127, 80, 24);

		// cc label

		ccLabel.setText("Kopie (CC):");
		add(ccLabel);
		ccLabel.setForeground(Color.black);
		ccLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		ccLabel.setBounds(15, 157, 80, 24);

		// subject label

		subjectLabel.setText("Betreff:");
		add(subjectLabel);
		subjectLabel.setForeground(Color.black);
		subjectLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		subjectLabel.setBounds(15, 217, 80, 24);

		// text label

		textLabel.setText("Text:");
		add(textLabel);
		textLabel.setForeground(Color.black);
		textLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		textLabel.setBounds(15, 247, 80, 24);

		// typeCombo

		typeCombo.setNextFocusableComponent(recipientField);
		// The setNextFocusableComponent calls on the combo and the inputs after it form a focus
		// cycle: type combo, recipient, CC, subject, body text, and from the body back to the type
		// combo.
		add(typeCombo);
		typeCombo.setBackground(Color.white);
		typeCombo.setFont(new Font("Dialog", Font.PLAIN, 12));
		typeCombo.setBounds(100, 69, 510, 24);

		// recipientField

		recipientField.setNextFocusableComponent(ccField);
		add(recipientField);
		recipientField.setFont(new Font("Dialog", Font.PLAIN, 12));
		recipientField.setBounds(100, 129, 510, 24);

		// cc field

		ccField.setNextFocusableComponent(subjectField);
		add(ccField);
		ccField.setFont(new Font("Dialog", Font.PLAIN, 12));
		ccField.setBounds(100, 159, 510, 24);

		// subject field

		subjectField.setNextFocusableComponent(bodyArea);
		add(subjectField);
		subjectField.setFont(new Font("Dialog", Font.PLAIN, 12));
		subjectField.setBounds(100, 219, 510, 24);

		// Back Arrow

		add(backArrow);
		backArrow.setBounds(0, 36, 13, 11);

		// text scroll pane

		textScrollPane.setOpaque(true);
		add(textScrollPane);
		textScrollPane.setBounds(100, 252, 510, 188);

		// bodyArea

		bodyArea.setNextFocusableComponent(typeCombo);
		// The text area goes into the scroll pane's viewport, so long texts scroll inside the 510
		// by 188 pane instead of enlarging the form.
		textScrollPane.getViewport().add(bodyArea);
		bodyArea.setBounds(0, 0, 507, 185);

		// resources
		
		saveButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
		saveButton.setIconKey("gfx/b_speichern_off.gif");
		saveButton.setRolloverKey("gfx/b_speichern_on.gif");
		backArrow.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
		backArrow.setNormalIconPath("gfx/pfeil.gif");

		// eventing

		SaveButtonListener saveButtonListener = new SaveButtonListener();
		// The listener is added on every onOpen call, so opening the same page instance twice
		// would run onSave twice per click.
		saveButton.addActionListener(saveButtonListener);
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void onShow() {
		// Because onShow goes through onResize, every show reloads the type list and the bean's
		// values, and any unsaved input is replaced.
		onResize();

		// request focus
		typeCombo.requestFocus();
	}

	/**
	 * Load all alert types from API.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void onResize() {
		// switch to wait cursor
		Cursor c = getCursor();
		// Back and save stay disabled while the type list and the bean are read, and both are
		// enabled again afterwards.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		getBackButton().setEnabled(false);
		saveButton.setEnabled(false);
		// The unchecked cast expects the lookup with Integer 20 to yield AlertType objects. A null
		// result leaves the combo with whatever items it already held.
		List<AlertType> list = (List<AlertType>) ((AppController) getProcessMgr().getOwner()).getSecPKIType(Integer.valueOf(20));
		if (list != null) {
			typeCombo.removeAllItems();
			for (AlertType t : list) {
				// Previous items are removed first, so each call fills the combo afresh.
				typeCombo.addItem(t);
			}
		}
		AlertAdmin aa = getController().getAlertAdmin();
		// A bean without a type id counts as new, and every input is cleared. Otherwise the inputs
		// take the bean's stored text, CC, recipient and subject.
		if (aa.getAlertTypeId() == null) {
			bodyArea.setText("");
			ccField.setText("");
			recipientField.setText("");
			subjectField.setText("");
		} else {
			bodyArea.setText(aa.getAlertText());
			ccField.setText(aa.getMailCC());
			recipientField.setText(aa.getMailTo());
			subjectField.setText(aa.getMailSubject());
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					// Ids are compared through intValue, so equal values match even when they are
					// different Integer objects, and the break keeps the first match. If nothing
					// matches, the combo keeps its current selection, which after filling an empty
					// combo is the first item added.
					if (aa.getAlertTypeId().intValue() == list.get(i).getId().intValue()) {
						typeCombo.setSelectedIndex(i);
						break;
					}
				}
			}
		}
		getBackButton().setEnabled(true);
		saveButton.setEnabled(true);

		// restore cursor
		setCursor(c);
	}

	/**
	 * Check for correct subject.
	 */
	@Override
	public boolean isNextEnabled() {
		// checkNotEmptyField decides whether the subject is acceptable. On failure, focus returns
		// to the subject field and false is returned, which also stops onSave.
		if (!checkNotEmptyField(subjectField.getText(), "den Betreff", subjectField)) {
			subjectField.requestFocus();
			return false;
		}

		return true;
	}

	/**
	 * Get the admin pages controller of this page.
	 */
	public SecPKIAdminPages getController() {
		// The cast requires this page to be hosted by a SecPKIAdminPages manager; any other
		// manager gives a ClassCastException.
		return (SecPKIAdminPages) super.getProcessMgr();
	}

	/**
	 * Save the administrator.
	 */
	final void onSave(ActionEvent e) {
		// The subject check runs on the calling thread. Only when it passes does the click start
		// the background save, and the handler then returns at once.
		if (isNextEnabled()) {
			SaveThread w = new SaveThread();
			w.setPriority(Thread.NORM_PRIORITY);
			w.start();
		}
	}

	/**
	 * Save administrator in a background thread.
	 */
	class SaveThread extends Thread {
		@Override
		public void run() {
			// switch to wait cursor
			Cursor c = getCursor();
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			getBackButton().setEnabled(false);

			// fill bean
			AlertAdmin aa = getController().getAlertAdmin();
			@SuppressWarnings("unchecked")
			List<AlertType> list = (List<AlertType>) ((AppController) getProcessMgr().getOwner()).getSecPKIType(Integer.valueOf(20));
			if (list != null) {
				aa.setAlertTypeId(list.get(typeCombo.getSelectedIndex())
						.getId());
			}
			aa.setAlertText(bodyArea.getText());
			aa.setMailSubject(subjectField.getText());
			// Recipient and CC are trimmed, and a blank value is stored as null rather than as an
			// empty string. For example, "  " becomes null and " x " becomes "x".
			String tmp = recipientField.getText().trim();
			aa.setMailTo(tmp.isEmpty() ? null : tmp);
			tmp = ccField.getText().trim();
			aa.setMailCC(tmp.isEmpty() ? null : tmp);

			// send alert
			CloseResponse resp = getController().sendAlertAdmin(aa);
			// Only a non-null response with status code 0 moves on to the AlertAdminSurvey view.
			// Otherwise the page stays with the entered values. In both cases back is re-enabled
			// and the cursor is restored.
			if (resp != null && 0 == resp.getStatusCode()) {
				selectProcess("AlertAdminSurvey");
			}

			// restore cursor
			getBackButton().setEnabled(true);
			setCursor(c);
		}
	}

	/**
	 * Button listener
	 */
	class SaveButtonListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent event) {
			Object o = event.getSource();

			// The source is compared by identity, so only events from this page's save button
			// trigger a save.
			if (o == saveButton) {
				onSave(event);
			}
		}
	}

}
