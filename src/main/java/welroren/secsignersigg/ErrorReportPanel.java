/*
 * Presents a form for sending a support message together with selected log days and database
 * tables, and hands the collected values to the admin application's sendLogs call. The constructor
 * only creates the components. onOpen runs buildUi, which places everything at absolute
 * coordinates and wires the send button. onShow then calls onResize, which relabels the day boxes
 * with dates and fills the copy and sender addresses from the admin mail configuration. The date
 * labels and the day numbers sent with the report are both computed from startTime, the moment the
 * panel was constructed, so the two always agree with each other.
 */
package welroren.secsignersigg;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * The client sends an error report with specific database tables and log
 * files attached.
 */
public class ErrorReportPanel extends BottomButtonsLayout {

	/**
	 * Construction time in epoch milliseconds. Each 'N days ago' label and day number is this
	 * value minus N times 86,400,000 ms, so they stay fixed for the panel's lifetime rather than
	 * following the clock.
	 */
	private final long startTime = System.currentTimeMillis();
	// components
	private ImageLabel arrowTop = new ImageLabel();
	private IconButton sendButton;
	private JLabel messageLabel2;
	private JTextArea messageArea;
	private JScrollPane messageScroll;
	private ImageLabel arrowMessage;
	private ImageLabel arrowDates;
	private JPanel logPanel;
	private TitledBorder logBorder;
	private WrappedLabel infoText;
	private JLabel recipientLabel;
	private JTextField recipientField;
	private JLabel ccLabel;
	private JTextField ccField;
	private JCheckBox todayBox;
	private JCheckBox yesterdayBox;
	private JCheckBox daysAgo3Box;
	private JCheckBox daysAgo5Box;
	private JCheckBox daysAgo6Box;
	private JCheckBox daysAgo7Box;
	private JCheckBox daysAgo2Box;
	private JCheckBox daysAgo4Box;
	private JCheckBox daysAgo9Box;
	private JCheckBox daysAgo8Box;
	private JPanel traceOptionsPanel;
	private JCheckBox scheduleBox;
	private JCheckBox trustedCrlBox;
	private JCheckBox trustedCaBox;
	private TitledBorder tablesBorder;
	private JCheckBox includeConfigBox;
	private JLabel senderLabel;
	private JTextField senderField;
	private JLabel subjectLabel;
	private JTextField subjectField;

	public ErrorReportPanel() {
		sendButton = new IconButton();
		messageLabel2 = new JLabel();
		messageArea = new JTextArea();
		messageScroll = new JScrollPane();
		arrowMessage = new ImageLabel();
		arrowDates = new ImageLabel();
		logPanel = new JPanel();
		// Placeholder border: buildUi replaces both logBorder and tablesBorder before any
		// setBorder call, so these constructor titles are never the ones attached.
		logBorder =  new javax.swing.border.TitledBorder("Alle Zugänge (auch inaktive)");
		infoText = new WrappedLabel();
		recipientLabel = new JLabel();
		recipientField = new JTextField();
		ccLabel = new JLabel();
		ccField = new JTextField();
		todayBox = new JCheckBox();
		yesterdayBox = new JCheckBox();
		daysAgo3Box = new JCheckBox();
		daysAgo5Box = new JCheckBox();
		daysAgo6Box = new JCheckBox();
		daysAgo7Box = new JCheckBox();
		daysAgo2Box = new JCheckBox();
		daysAgo4Box = new JCheckBox();
		daysAgo9Box = new JCheckBox();
		daysAgo8Box = new JCheckBox();
		traceOptionsPanel = new JPanel();
		scheduleBox = new JCheckBox();
		trustedCrlBox = new JCheckBox();
		trustedCaBox = new JCheckBox();
		tablesBorder =  new javax.swing.border.TitledBorder("");
		includeConfigBox = new JCheckBox();
		senderLabel = new JLabel();
		senderField = new JTextField();
		subjectLabel = new JLabel();
		subjectField = new JTextField();
	}

	@Override
	public void onOpen() {
		super.onOpen();
		buildUi();
	}

	public void buildUi() {
		// Configured support address. Null selects the built-in vendor recipient and adds the
		// "Vendor-" prefix to the heading and the info text below. The client's options object
		// must be an AppOptions, otherwise the cast throws.
		String capa = ((AppOptions) getProcessMgr().getSecPkiClient().getOptions()).getSupportMailAddress();
		tablesBorder =
			new javax.swing.border.TitledBorder(
				"Datenbank-Tabellen, deren Inhalt mitgeschickt wird");
		logBorder =
				new javax.swing.border.TitledBorder(
					"SecPKI Logdateien, die mitgeschickt werden");
		// With a null layout every child is positioned only by its setBounds call below, so a
		// component added without bounds would have zero size.
		setLayout(null);
		setBackground(new java.awt.Color(241, 245, 245));
		setSize(630, 507);
		messageLabel2.setFont(new java.awt.Font("Dialog", 1, 12));
		messageLabel2.setText("Ihre Nachricht an den " + (null == capa ? "Vendor-" : "") + "Support:");
		messageLabel2.setBounds(new java.awt.Rectangle(15, 171, 400, 18));
		messageArea.setFont(new Font("Dialog", Font.PLAIN, 12));
		messageScroll.setBounds(new java.awt.Rectangle(15, 192, 586, 114));
		arrowMessage.setBounds(new java.awt.Rectangle(0, 171, 13, 18));
		arrowDates.setBounds(new java.awt.Rectangle(0, 314, 13, 18));
		sendButton.setBounds(new java.awt.Rectangle(551, 625, 50, 20));
		logPanel.setBorder(logBorder);
		logPanel.setBounds(new java.awt.Rectangle(15, 314, 586, 162));
		logPanel.setLayout(null);
		infoText.setBounds(new java.awt.Rectangle(15, 36, 583, 40));
		infoText.setText(
			"Mit diesem Dialog können Sie eine Nachricht an den " + (null == capa? "Vendor-" : "") + "Support senden und wichtige Informationen für die Fehlersuche, wie Log-Dateien, mit anfügen.");
		recipientLabel.setText("Empfänger:");
		recipientLabel.setBounds(new java.awt.Rectangle(15, 101, 149, 18));
		recipientField.setText(null == capa ? "support@vendor.example" : capa);
		recipientField.setBounds(new java.awt.Rectangle(175, 101, 426, 18));
		ccLabel.setText("Kopie an:");
		ccLabel.setBounds(new java.awt.Rectangle(15, 123, 149, 18));
		ccField.setText("");
		ccField.setBounds(new java.awt.Rectangle(175, 123, 426, 18));
		// The default selection covers today through four days ago, the left column of five boxes.
		// The right column, five to nine days ago, starts unselected.
		todayBox.setSelected(true);
		todayBox.setText("von heute");
		todayBox.setBounds(new java.awt.Rectangle(19, 22, 270, 25));
		yesterdayBox.setToolTipText("");
		yesterdayBox.setSelected(true);
		yesterdayBox.setText("von gestern");
		yesterdayBox.setBounds(new java.awt.Rectangle(19, 49, 270, 25));
		daysAgo3Box.setSelected(true);
		// Placeholder label: onResize overwrites the texts of the boxes for two to nine days ago
		// with formatted dates, while today and yesterday keep their fixed texts.
		daysAgo3Box.setText("-3");
		daysAgo3Box.setBounds(new java.awt.Rectangle(19, 102, 270, 25));
		daysAgo5Box.setText("-5");
		daysAgo5Box.setBounds(new java.awt.Rectangle(303, 22, 270, 25));
		daysAgo6Box.setText("-6");
		daysAgo6Box.setBounds(new java.awt.Rectangle(303, 49, 270, 25));
		daysAgo7Box.setText("-7");
		daysAgo7Box.setBounds(new java.awt.Rectangle(303, 75, 270, 25));
		daysAgo2Box.setSelected(true);
		daysAgo2Box.setText("-2");
		daysAgo2Box.setBounds(new java.awt.Rectangle(19, 75, 270, 25));
		daysAgo4Box.setSelected(true);
		daysAgo4Box.setText("-4");
		daysAgo4Box.setBounds(new java.awt.Rectangle(19, 128, 270, 25));
		daysAgo9Box.setText("-9");
		daysAgo9Box.setBounds(new java.awt.Rectangle(303, 128, 270, 25));
		daysAgo8Box.setText("-8");
		daysAgo8Box.setBounds(new java.awt.Rectangle(303, 102, 270, 25));
		traceOptionsPanel.setBorder(tablesBorder);
		traceOptionsPanel.setBounds(new java.awt.Rectangle(15, 483, 586, 116));
		traceOptionsPanel.setLayout(null);
		scheduleBox.setToolTipText("");
		scheduleBox.setSelected(true);
		scheduleBox.setText(
			"Schedule (Konfiguration der automatisch ausgeführten Vorgänge)");
		scheduleBox.setBounds(new java.awt.Rectangle(18, 74, 559, 25));
		trustedCrlBox.setToolTipText("");
		trustedCrlBox.setSelected(true);
		trustedCrlBox.setText("TrustedCAURL (u.a. CRL-Adressen der Trustcenter)");
		trustedCrlBox.setBounds(new java.awt.Rectangle(18, 47, 559, 25));
		trustedCaBox.setSelected(true);
		trustedCaBox.setText(
			"TrustedCA (u.a. OCSP-Adressen der Trustcenter)");
		trustedCaBox.setBounds(new java.awt.Rectangle(18, 19, 559, 25));
		includeConfigBox.setSelected(true);
		includeConfigBox.setText(
			"SecPKISecAppServer.properties mitschicken");
		includeConfigBox.setBounds(new java.awt.Rectangle(33, 607, 456, 20));
		senderLabel.setText("Absender:");
		senderLabel.setBounds(new java.awt.Rectangle(15, 145, 149, 18));
		senderField.setBounds(new java.awt.Rectangle(175, 145, 426, 18));
		subjectLabel.setFont(new java.awt.Font("Tahoma", 1, 13));
		subjectLabel.setText("Betreff:");
		subjectLabel.setBounds(new java.awt.Rectangle(15, 79, 149, 18));
		subjectField.setText("");
		subjectField.setBounds(new java.awt.Rectangle(175, 79, 426, 18));
		add(arrowTop);
		arrowTop.setBounds(0, 37, 13, 11);
		sendButton.setText("OK");
		// The send listener dispatches on the event source, not on this action command.
		sendButton.setActionCommand("Zugänge aktualisieren");
		sendButton.setContentAreaFilled(true);
		sendButton.setOpaque(true);
		sendButton.setCursor(java.awt.Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		sendButton.setBackground(new java.awt.Color(32, 40, 96));
		sendButton.setForeground(java.awt.Color.black);
		sendButton.setFont(new java.awt.Font("Dialog", 1, 12));
		logPanel.add(yesterdayBox);
		logPanel.add(todayBox);
		logPanel.add(daysAgo2Box);
		logPanel.add(daysAgo3Box);
		logPanel.add(daysAgo4Box);
		logPanel.add(daysAgo9Box);
		logPanel.add(daysAgo8Box);
		logPanel.add(daysAgo7Box);
		logPanel.add(daysAgo6Box);
		logPanel.add(daysAgo5Box);
		add(subjectLabel);
		add(recipientField);
		add(recipientLabel);
		add(ccField);
		add(ccLabel);
		add(subjectField);
		add(senderLabel);
		add(senderField);
		add(messageLabel2);
		add(messageScroll);
		add(logPanel);
		// Making the text area the viewport's view is what lets the message scroll inside
		// messageScroll.
		messageScroll.getViewport().add(messageArea);
		add(infoText);
		add(arrowMessage);
		add(arrowDates);
		traceOptionsPanel.add(trustedCrlBox);
		traceOptionsPanel.add(trustedCaBox);
		traceOptionsPanel.add(scheduleBox);
		add(includeConfigBox);
		add(sendButton);
		add(traceOptionsPanel);

		// Icons are resolved through the client's resources. The keys name the normal and rollover
		// images for the button and the arrow image used by all three markers.
		sendButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
		sendButton.setIconKey("gfx/b_ok_off.gif");
		sendButton.setRolloverKey("gfx/b_ok_on.gif");
		arrowTop.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
		arrowTop.setNormalIconPath("gfx/pfeil.gif");
		arrowMessage.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
		arrowMessage.setNormalIconPath("gfx/pfeil.gif");
		arrowDates.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
		arrowDates.setNormalIconPath("gfx/pfeil.gif");

		// A new listener is attached on each buildUi call, and it forwards only events whose
		// source is sendButton.
		SendListener listener = new  SendListener();
		sendButton.addActionListener(listener);
	}

	@Override
	public void onShow() {
		// Recomputes the date labels and reloads the addresses each time the panel is shown, which
		// overwrites any copy or sender address typed before.
		onResize();
	}

	@Override
	public void onResize() {
		// Shows a wait cursor while the mail configuration is fetched and puts the previous cursor
		// back at the end.
		Cursor stdCur = getCursor();
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// Uses the long, locale-dependent date style. For example, the box for two days ago shows
		// the date of startTime minus 172,800,000 ms.
		DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
		daysAgo2Box.setText(df.format(new Date(startTime - 2 * 24 * 60 * 60 * 1000L)));
		daysAgo3Box.setText(df.format(new Date(startTime - 3 * 24 * 60 * 60 * 1000L)));
		daysAgo4Box.setText(df.format(new Date(startTime - 4 * 24 * 60 * 60 * 1000L)));
		daysAgo5Box.setText(df.format(new Date(startTime - 5 * 24 * 60 * 60 * 1000L)));
		daysAgo6Box.setText(df.format(new Date(startTime - 6 * 24 * 60 * 60 * 1000L)));
		daysAgo7Box.setText(df.format(new Date(startTime - 7 * 24 * 60 * 60 * 1000L)));
		daysAgo8Box.setText(df.format(new Date(startTime - 8 * 24 * 60 * 60 * 1000L)));
		daysAgo9Box.setText(df.format(new Date(startTime - 9 * 24 * 60 * 60 * 1000L)));
		// The pair's name fills the copy field and its value fills the sender field.
		TextPairResponse tpr = getApp().getAdminMailConfig();
		ccField.setText(tpr.getName());
		senderField.setText(tpr.getValue());
		setCursor(stdCur);
	}

	/**
	 * Narrows the process manager to the admin pages type that provides sendLogs and the mail
	 * configuration. Any other manager type makes the cast throw ClassCastException.
	 */
	public SecPKIAdminPages getApp() {
		return (SecPKIAdminPages) super.getProcessMgr();
	}

	/**
	 * An inner class, so that it can compare the event source with the enclosing panel's
	 * sendButton.
	 */
	class SendListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			if(e.getSource() == sendButton) {
				sendReport(e);
			}
		}
	}

	/**
	 * Checks message, subject, recipient, copy and sender in that order and stops at the first one
	 * that checkNotEmpty rejects. It then gathers the ticked day numbers and the table options and
	 * calls sendLogs.
	 */
	final void sendReport(ActionEvent e) {
		String msg = messageArea.getText();
		if (!checkNotEmpty(msg, "die Nachricht")) {
			return;
		}
		String subj = subjectField.getText();
		if (!checkNotEmpty(subj, "den Betreff")) {
			return;
		}
		String rcpt = recipientField.getText();
		if (!checkNotEmpty(rcpt, "die Empfänger-E-mail-Adresse")) {
			return;
		}
		String cc = ccField.getText();
		if (!checkNotEmpty(cc, "die CC-Empfänger-E-mail-Adresse (Ihre eigene Adresse)")) {
			return;
		}
		String sender = senderField.getText();
		if (!checkNotEmpty(sender, "die Absender-E-mail-Adresse (Ihre eigene Adresse)")) {
			return;
		}
		// Each ticked box adds the day of month of startTime minus its offset, in box order:
		// today, yesterday, then two to nine days ago. Example: startTime on 2 March with today,
		// yesterday and two days ago ticked gives [2, 1, 28] in a non-leap year. Only the day of
		// month is sent, not month or year, and the offsets are fixed 24-hour steps rather than
		// calendar days.
		Calendar cal = Calendar.getInstance();
		List<Integer> dayList = new LinkedList<>();
		if (todayBox.isSelected()) {
			cal.setTime(new Date(startTime));
			dayList.add(cal.get(Calendar.DAY_OF_MONTH));
		}
		if (yesterdayBox.isSelected()) {
			cal.setTime(new Date(startTime - 24 * 60 * 60 * 1000L));
			dayList.add(cal.get(Calendar.DAY_OF_MONTH));
		}
		if (daysAgo2Box.isSelected()) {
			cal.setTime(new Date(startTime - 2 * 24 * 60 * 60 * 1000L));
			dayList.add(cal.get(Calendar.DAY_OF_MONTH));
		}
		if (daysAgo3Box.isSelected()) {
			cal.setTime(new Date(startTime - 3 * 24 * 60 * 60 * 1000L));
			dayList.add(cal.get(Calendar.DAY_OF_MONTH));
		}
		if (daysAgo4Box.isSelected()) {
			cal.setTime(new Date(startTime - 4 * 24 * 60 * 60 * 1000L));
			dayList.add(cal.get(Calendar.DAY_OF_MONTH));
		}
		if (daysAgo5Box.isSelected()) {
			cal.setTime(new Date(startTime - 5 * 24 * 60 * 60 * 1000L));
			dayList.add(cal.get(Calendar.DAY_OF_MONTH));
		}
		if (daysAgo6Box.isSelected()) {
			cal.setTime(new Date(startTime - 6 * 24 * 60 * 60 * 1000L));
			dayList.add(cal.get(Calendar.DAY_OF_MONTH));
		}
		if (daysAgo7Box.isSelected()) {
			cal.setTime(new Date(startTime - 7 * 24 * 60 * 60 * 1000L));
			dayList.add(cal.get(Calendar.DAY_OF_MONTH));
		}
		if (daysAgo8Box.isSelected()) {
			cal.setTime(new Date(startTime - 8 * 24 * 60 * 60 * 1000L));
			dayList.add(cal.get(Calendar.DAY_OF_MONTH));
		}
		if (daysAgo9Box.isSelected()) {
			cal.setTime(new Date(startTime - 9 * 24 * 60 * 60 * 1000L));
			dayList.add(cal.get(Calendar.DAY_OF_MONTH));
		}
		// Unboxes the list into an array. It holds at most ten entries and is empty when no day
		// box is ticked.
		int[] dayNos = new int[dayList.size()];
		Arrays.setAll(dayNos, i -> dayList.get(i));
		// The table choices are the TrustedCA, TrustedCAURL and Schedule boxes, plus whether the
		// properties file is attached.
		boolean trCa = trustedCaBox.isSelected();
		boolean trCrl = trustedCrlBox.isSelected();
		boolean sched = scheduleBox.isSelected();
		boolean schedCfg = includeConfigBox.isSelected();
		LogoutResponse2 lor = getApp().sendLogs(msg, dayNos, subj, rcpt, cc, sender, trCa, trCrl, sched, schedCfg);
		// Success means a non-null response with status code 0. The dialog appends the returned
		// status message unless that message is "OK" in any letter case.
		if (lor != null && lor.getStatusCode() == 0) {
			MessageDialog d = new MessageDialog(
					(Frame) getWindow(),
					"Ein Fehlerbericht wurde erfolgreich versandt. " + (lor.getStatusMsg().equalsIgnoreCase("OK") ? "" : lor.getStatusMsg()));
			d.setVisible(true);
		} else {
			return;
		}
		// The view returns to the main info page only when sending succeeded. On failure sendLogs
		// has shown the error and the panel stays open with the typed report.
		getProcessMgr().getOwner().findScreen("admin").display("PKIMainInfoPage");
	}

}
