/*
 * Runs the time-stamp step: each option label becomes a row with a radio button in a scrolling
 * panel, and choosing a row selects that option and starts a background request. While the request
 * runs, Forward and Cancel are hidden; the thread shows the returned status on the event thread,
 * offers an HTML report when it is not "ok", and then shows the buttons again. Forward then
 * continues the wizard in card mode, or otherwise finishes signing directly.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * This panel provides a GUI for the time stamping process.
 *
 */
@SuppressWarnings("serial")
public class TimeStampDialog extends WizardDialog {
	private SignerApplication application;
	private ConfigOptions settings;
	private String unitNames[];
	private int unitCount;
	private boolean usesCard;
	/**
	 * Filled by each request and read by showReport; every request replaces it with a new list.
	 */
	private List<CertEntry> timeStampResults;
	/**
	 * The newest request; onForwardClicked refuses to continue while it is alive.
	 */
	private TimeStampRequestThread requestThread;
	private JLabel unitLabels[];
	private JRadioButton unitRadios[];
	private JPanel unitPanel = new JPanel();
	private JScrollPane scrollPane = new JScrollPane();
	private ImageLabel arrowIcon = new ImageLabel();
	private WrappedLabel infoLabel = new WrappedLabel();
	private JButton showReportButton;
	private UnitSelectionListener actionHandler;

	/**
	 * Initializes the dialog from the settings.
	 */
	@Override
	public void initLayout() {
		application = getSignData().getOwner();
		settings = application.getSettings();
		// Card mode when a signature record exists or a certificate is required; it decides what
		// Forward does.
		usesCard = null != getSignData().getSignatureRecord() || settings.isCertificateRequired();
		unitNames = getSignData().getOptionLabels();
		// No labels means zero rows.
		unitCount = null == unitNames ? 0 : unitNames.length;
		super.initLayout();
		buildLayout();
	}

	private final void buildLayout() {
		// Null layout: every control below is placed by fixed bounds.
		setLayout(null);
		ResourceJar imageLoader = theme.getResources();
		actionHandler = new UnitSelectionListener();

		showReportButton = theme.createButtonWithFallback("gfx/b_show_report_off.gif",
				"gfx/b_show_report_on.gif", getString(91000021), 132);

		arrowIcon.setBounds(0, 43, 10, 12);
		arrowIcon.setIconResolver(imageLoader);
		arrowIcon.setNormalIconPath("gfx/pfeil.gif");
		arrowIcon.setVisible(false);
		add(arrowIcon);

		infoLabel.setForeground(dialogForegroundColor);
		infoLabel.setText(getString(10070001));
		infoLabel.setFont(boldFont);
		infoLabel.setBounds(21, 41, 382, 18);
		infoLabel.setVisible(false);
		add(infoLabel);

		showReportButton.setLocation(408, 41);
		showReportButton.setVisible(false);
		showReportButton.addActionListener(actionHandler);
		add(showReportButton);

		scrollPane.setBounds(12, 73, 540, 307);
		add(scrollPane);

		unitLabels = new JLabel[unitCount];
		unitRadios = new JRadioButton[unitCount];
		unitPanel.setBackground(Color.white);
		// Rows are 30 pixels apart starting at y=20, so the panel height is unitCount*30+20; three
		// units give 110, with the last row at y=80.
		unitPanel.setBounds(0, 0, 530, unitCount * 30 + 20);
		unitPanel.setLayout(null);

		for (int i = 0; i < unitCount; i++) {
			unitLabels[i] = new JLabel(unitNames[i]);
			unitLabels[i].setHorizontalAlignment(SwingConstants.LEFT);
			unitLabels[i].setForeground(Color.black);
			unitLabels[i].setFont(normalFont);
			unitLabels[i].setBounds(4, 20 + 30 * i, 406, 20);
			unitLabels[i].setVisible(true);
			unitPanel.add(unitLabels[i]);

			unitRadios[i] = new JRadioButton();
			unitRadios[i].setBackground(Color.WHITE);
			unitRadios[i].setBounds(420, 20 + 30 * i, 20, 20);
			unitRadios[i].addActionListener(actionHandler);
			unitRadios[i].setVisible(true);
			unitPanel.add(unitRadios[i]);
		}
		scrollPane.getViewport().add(unitPanel);
		scrollPane.revalidate();

		// A single unit is chosen automatically, so its request starts while the layout is being
		// built.
		if (1 == unitCount) {
			unitRadios[0].setSelected(true);
			selectUnit(0);
		}
	}

	private final MultiSignProcess getSignData() {
		return (MultiSignProcess) getSecSignerProcessMgr();
	}

	private final void selectUnit(int i) {
		arrowIcon.setVisible(true);
		infoLabel.setVisible(true);
		// Forward and Cancel stay hidden until the request thread shows them again.
		forwardButton.setVisible(false);
		cancelButton.setVisible(false);

		getSignData().selectOption(i);
		// Each selection starts a new request; the field keeps only the newest thread.
		requestThread = new TimeStampRequestThread();
		requestThread.start();
	}

	@Override
	protected void onForwardClicked() {

		// Forward works only when no request is running.
		if (null == requestThread || !requestThread.isAlive()) {

			if (usesCard) {
				goForward();

			} else {

				try {
					getSignData().finishSigning();

				} catch (SecSignerException aj) {
					application.getGuiFactory().createMessageDialog(getParentWindow(), aj.getMessage()).setVisible(true);
				}
			}
		} else
			Logger.logWarning("Cannot finish the dialog. Still waiting for time stamp.");
	}

	private class TimeStampRequestThread extends Thread {
		TimeStampRequestThread() {
			setDaemon(true);
			arrowIcon.setVisible(true);
			infoLabel.setVisible(true);
		}

		@Override
		public void run() {

			try {
				timeStampResults = new ArrayList<>();
				// The list is created before the call so that the results it receives are kept for
				// the report.
				String s = getSignData().requestTimestamp(timeStampResults);

				try {
					// Any status other than "ok", ignoring case, logs an error, opens a dialog and
					// reveals the report button.
					boolean fine = s.equalsIgnoreCase("ok");

					// The UI changes run on the event thread; invokeAndWait makes this thread wait
					// until they are done.
					SwingUtilities.invokeAndWait(() -> {
						infoLabel.setText(SecSignerPanel.getString(10060007) + " " + s);

						if (!fine) {
							Logger.logError(s);
							showReportButton.setVisible(true);
							application.getGuiFactory().createMessageDialog(getParentWindow(),
									SecSignerPanel.getString(10060007) + " "
									+ s).setVisible(true);
						}
						forwardButton.setVisible(true);
						cancelButton.setVisible(true);
					});

				} catch (Exception e) {
					Logger.logException(e);
					Logger.logError("Could not display the invalid received timestamp: " + e.getMessage());
				}
			} catch (SecSignerException aj) {
				Logger.logException(aj);

				try {
					// A failed request also shows Forward and Cancel again, with the error in a
					// dialog.
					SwingUtilities.invokeAndWait(() -> {
						application.getGuiFactory().createMessageDialog(getParentWindow(),
								SecSignerPanel.getString(90000003) + ": " + aj.getMessage()).setVisible(true);
						forwardButton.setVisible(true);
						cancelButton.setVisible(true);
					});

				} catch (Exception e) {
					Logger.logError("Could not display the error message dialog about the failed timestamp request: " + e.getMessage() + ", " + aj.getMessage());
				}
			}
		}
	}

	private class UnitSelectionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent event) {
			Object source = event.getSource();

			// One listener serves every radio button and the report button, matched by event
			// source.
			for (int i = 0; i < unitCount; i++)
				if (source == unitRadios[i]) {
					selectUnit(i);
					break;
				}

			if (source == showReportButton) {
				showReport();
			}
		}
	}

	private final void showReport() {
		String s = SignatureVerifier.toHtmlReport(timeStampResults, settings.getLanguage());

		try {
			String s1 = getString(91000021);
			Window window = getParentWindow();
			int flags = 0;
			// Bit 1 enables saving and bit 2 printing, so both settings together give 3.
			if (settings.isOkdialogSaveEnabled()) flags |= 1;
			if (settings.isShowPrintDocButton())	flags |= 2;

			// A JFrame parent uses the Frame constructor; any other parent is passed as a Dialog,
			// and an exception there is caught below and shown in a message dialog.
			ShowDocDialog docDialog = window instanceof JFrame ? 
				new ShowDocDialog((Frame)window, s1, new DocumentContent(s.getBytes(StandardCharsets.UTF_8), "UTF-8", null), flags) :
				new ShowDocDialog((Dialog)window, s1, new DocumentContent(s.getBytes(StandardCharsets.UTF_8), "UTF-8", null), flags);

			docDialog.setViewerEnabled(false);
			docDialog.setVisible(true);

		} catch (Exception e) {
			Logger.logException(e);
			application.getGuiFactory().createMessageDialog(getParentWindow(), getString(90000060) + e.getMessage()).setVisible(true);
		}
	}
}
