/*
 * Builds a form of personal data fields from the controller's type and organisation definitions,
 * lets the user fill it in and validate it, can attach or sign an attribute certificate, and then
 * submits the data. onOpen initialises the controller and calls loadPersonData, which flattens and
 * orders the field definitions into parallel arrays; onOpen then creates one label and either a
 * text field or a combo box per row. The submit button runs validateInput, signs an HTML summary
 * when personal data signing is on, and passes everything to SubmitTask, whose result goes to
 * finish. finish shows any message, closes the TLS connection, resets the context and calls
 * System.exit, so every completed submission and every load failure ends the process.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import welroren.secpki.api.SecPKIApiException;
import welroren.user.bo.OrgPersonData;
import welroren.user.bo.PersonDataType;

/**
 * Panel of signer application.
 */
public class PersonDataPanel extends TitledWizardPanel {
	//  Instance variables /////////////////////////////////////////////////////

	private String[] labels;
	/**
	 * Parallel arrays indexed by display row, all sized by loadPersonData: mandatoryFlags marks
	 * required rows, values holds prefilled and then validated input, options[i] is a choice list
	 * or null for a free text row, and typeIds holds the person data type of each row.
	 */
	private boolean[] mandatoryFlags;
	private String[] values;
	private String[][] options;
	private long[] typeIds;

	/**
	 * certFlag comes from isPersonalDataSigned; attributeCert holds the accepted attribute
	 * certificate bytes, or null when none is accepted; certSignature holds the output of
	 * buildAttributeCertXml and is sent with the insert.
	 */
	private boolean certFlag;
	private byte[] attributeCert;
	private byte[] certSignature;

	/**
	 * fieldCount is set by loadPersonData to the number of flattened rows and gates signing in
	 * onSubmit; readOnly comes from isAttributeCertificateMandatory and makes validateInput turn
	 * down every submission.
	 */
	private int fieldCount;
	private boolean readOnly;

	JLabel titleLabel = new JLabel();
	JLabel statusText = new JLabel();
	JLabel certNote = new JLabel();

	IconButton submitButton = new IconButton();
	IconButton certButton = new IconButton();

	ImageLabel topMarker = new ImageLabel();
	ImageLabel certMarker = new ImageLabel();
	ImageLabel bottomMarker = new ImageLabel();

	JPanel fieldPanel = new JPanel();
	JScrollPane fieldScroll = new JScrollPane(fieldPanel);
	JLabel headerLabel;
	/**
	 * Widget arrays parallel to labels; fieldInputs[i] is created for every row, but a row with a
	 * non-null options[i] shows fieldCombos[i] on the panel instead.
	 */
	JLabel[] fieldLabels;
	JTextField[] fieldInputs;
	JComboBox<String>[] fieldCombos;

	//  Construction ///////////////////////////////////////////////////////////

	/**
	 * Default constructor.
	 */
	public PersonDataPanel() {
		super();
	}

	/**
	 * Called when the dialog is created and shown for the first time.
	 */
	@Override
	public void onOpen() {
		super.onOpen();

		SignOnOptions signOptions = (SignOnOptions)getProcessMgr().getSignerContext().getOptions();
		((SignerController)getProcessMgr()).init();

		readOnly = signOptions.isAttributeCertificateMandatory();

		// The controller is initialised before the definitions are loaded; if loading fails,
		// message 96000000 and the exception go to finish, which ends the application, so no form
		// is built.
		try {
			loadPersonData();
		} catch(Exception ex) {
			//  Loading from API failed: report the error and quit
			Cursor backup = getCursor();
			// The wait cursor is shown, and the earlier cursor is passed on so finish can restore
			// it.
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			String errMsg = CertificateMessages.getMessage(96000000) + ": " + ex;
			Logger.logInfo(errMsg);
			finish(new InsertResult(false, errMsg), backup);
			return;
		}

		// The row count comes from labels, which loadPersonData sizes to its flattened row count.
		int fieldCount = (null == labels) ? 0 : labels.length;
		fieldLabels = new JLabel[fieldCount];
		fieldInputs = new JTextField[fieldCount];
		fieldCombos = new JComboBox[fieldCount];

		//  Content panel
		setLayout(null);
		setBackground(Color.white);
		setSize(514, 460);

		topMarker.setBounds(0, 78, 13, 11);
		add(topMarker);

		titleLabel.setText(CertificateMessages.getMessage(96000001) + ":");
		titleLabel.setLayout(null);
		titleLabel.setBounds(15, 75, 480, 60);
		add(titleLabel);

		//  Grid
		headerLabel = new JLabel(CertificateMessages.getMessage(96000002));
		headerLabel.setHorizontalAlignment(SwingConstants.LEFT);
		headerLabel.setForeground(Color.black);
		headerLabel.setFont(new Font("Dialog", Font.PLAIN, 10));
		headerLabel.setBounds(4, 5, 256, 20);
		fieldPanel.add(headerLabel);

		// Rows start 30 pixels down, below the header, and are 30 pixels apart, so row 2 sits at y
		// = 30 + 60 = 90.
		int plusY = 30;

		for(int i = 0; i < fieldCount; i++) {
			fieldLabels[i] = new JLabel(labels[i]);
			fieldLabels[i].setHorizontalAlignment(SwingConstants.LEFT);
			fieldLabels[i].setForeground(Color.black);
			// Labels of mandatory rows are bold.
			fieldLabels[i].setFont(new Font("Dialog", mandatoryFlags[i] ? Font.BOLD : Font.PLAIN, 12));
			fieldLabels[i].setBounds(4, plusY + 30*i, 202, 20);
			fieldPanel.add(fieldLabels[i]);

			// A null prefill shows as an empty field.
			fieldInputs[i] = new JTextField((null == values[i]) ? "" : values[i]);
			fieldInputs[i].setFont(new Font("Dialog", Font.BOLD, 12));
			fieldInputs[i].setBounds(210, plusY + 30*i, 256, 20);

			if(null == options[i]) {
				fieldPanel.add(fieldInputs[i]);
			} else {
				fieldCombos[i] = new JComboBox<>();
				DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>(options[i]);
				fieldCombos[i].setModel(model);

				// With no preselected entry, validateInput keeps the earlier values[i] for this
				// row unless the user picks one.
				if(options[i].length > 0) {
					fieldCombos[i].setSelectedItem(null);
				}

				fieldCombos[i].setBackground(Color.white);
				fieldCombos[i].setFont(new Font("Dialog", Font.BOLD, 12));
				fieldCombos[i].setBounds(210, plusY + 30*i, 256, 20);
				fieldPanel.add(fieldCombos[i]);
			}
		}

		fieldPanel.setBackground(Color.white);
		// The preferred height grows with the row count so the 270-pixel scroll pane can scroll:
		// 10 rows need 30 + 300 = 330 pixels.
		fieldPanel.setPreferredSize(new Dimension(440, plusY + 30*fieldCount));
		fieldPanel.setLayout(null);

		fieldScroll.setBounds(0, 100, 500, 270);
		add(fieldScroll);

		//  Signed attribute panel (top)
		boolean certOffered = signOptions.isAttributeCertificateOffered();

		// Marker, note and load button appear only when an attribute certificate is offered;
		// onLoadAttributeCert later shows the marker only while a certificate is accepted.
		certMarker.setBounds(0, 383, 13, 11);
		certMarker.setVisible(certOffered);
		add(certMarker);

		certNote.setText(CertificateMessages.getMessage(96000005) + ".");
		certNote.setLayout(null);
		certNote.setBounds(15, 380, 314, 36);
		certNote.setVisible(certOffered);
		add(certNote);

		ComponentFactory factory = getProcessMgr().getSignerContext().getHandler();
		certButton = factory.createTextButton(CertificateMessages.getMessage(61000006), 110);
		certButton.setLocation(390, 380);
		certButton.setVisible(certOffered);
		add(certButton);

		//  Sign enforcement panel (bottom)
		certFlag = signOptions.isPersonalDataSigned();

		bottomMarker.setBounds(0, 403, 13, 11);
		add(bottomMarker);

		// Message 96000007 is appended only when personal data is signed, and the submit button
		// label is chosen by the same flag.
		statusText.setText(CertificateMessages.getMessage(96000006)
				+ " " + (certFlag ? CertificateMessages.getMessage(96000007) : "") + ".");
		statusText.setLayout(null);
		statusText.setBounds(15, 400, 314, 36);
		add(statusText);

		if(certFlag) {
			submitButton = factory.createTextButton(CertificateMessages.getMessage(91000028), 71);
		} else {
			submitButton = factory.createTextButton(CertificateMessages.getMessage(91000006), 71);
		}

		submitButton.setLocation(429, 400);
		add(submitButton);

		topMarker.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
		topMarker.setNormalIconPath("gfx/pfeil.gif");

		certMarker.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
		certMarker.setNormalIconPath("gfx/pfeil.gif");

		bottomMarker.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
		bottomMarker.setNormalIconPath("gfx/pfeil.gif");

		// Register event listeners
		ActionHandler al = new ActionHandler();
		// One handler serves both buttons.
		submitButton.addActionListener(al);
		certButton.addActionListener(al);
	}

	/**
	 * Called when the dialog is shown.
	 */
	@Override
	public void onShow() {
	}

	// Check if all data has been input
	private final boolean validateInput() {
		// With readOnly set, no field is checked: the message is shown and logged, and submission
		// stops.
		if(readOnly) {
			String msg = CertificateMessages.getMessage(96000008) + ".";
			Window window = getWindow();
			if(window instanceof Dialog) {
				new MessageDialog((Dialog)window, msg).setVisible(true);
			} else {
				new MessageDialog((Frame)window, msg).setVisible(true);
			}
			Logger.logInfo(msg);
			return false;
		}

		// Rows are checked in display order, and the first failing row stops the check with a
		// message.
		int items = labels.length;

		for(int i = 0; i < items; i++) {
			if(null == options[i]) {
				// Text rows are trimmed and blanks become null; the trimmed value is written back,
				// so the field shows what will be sent.
				values[i] = trimToNull(fieldInputs[i].getText());
				fieldInputs[i].setText(values[i]);
			} else {
				// A combo box with no selection keeps the existing values[i], such as a value
				// prefilled by loadPersonData.
				if(null != fieldCombos[i].getSelectedItem()) {
					values[i] = (String)fieldCombos[i].getSelectedItem();
				}
			}

			// A mandatory row fails when its value is null or empty, and the message names that
			// row's label.
			if(mandatoryFlags[i] && (null == values[i] || values[i].equalsIgnoreCase(""))) {
				String msg = CertificateMessages.getMessage(96000011) + " " + labels[i];
				Window window = getWindow();

				if(window instanceof Dialog) {
					new MessageDialog((Dialog)window, msg).setVisible(true);
				} else {
					new MessageDialog((Frame)window, msg).setVisible(true);
				}

				Logger.logInfo(msg);
				return false;
			} else if(typeIds[i] == 3L) {
				// date field: must be parseable as dd.MM.yyyy
				String date = trimToNull(values[i]);

				// An empty date passes here, because only mandatory rows must have a value.
				if(null != date) {
					try {
						// This only checks that the text parses with the pattern; the parsed date
						// itself is discarded.
						SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
						sdf.parse(date);
					} catch(Exception ex) {
						String msg = CertificateMessages.getMessage(96000012) + ": " + ex;
						Logger.logError(msg);
						Logger.logException(ex);
						Window window = getWindow();

						if(window instanceof Dialog) {
							new MessageDialog((Dialog)window, msg).setVisible(true);
						} else {
							new MessageDialog((Frame)window, msg).setVisible(true);
						}

						return false;
					}
				}
			}
		}

		return true;
	}

	// Execute operation for submit button
	private final void onSubmit() {
		// certSignature is cleared before each attempt so a signature from an earlier attempt is
		// never sent; the summary is signed only when signing is on and at least one row exists.
		if(validateInput()) {
			certSignature = null;

			if(certFlag && fieldCount > 0) {
				certSignature = buildAttributeCertXml();
			}

			// submit validates again and then runs the insert.
			submit();
		}
	}

	// Load signed attribute certificate
	private final void onLoadAttributeCert() {
		// The chosen file is read and parsed as an attribute certificate, and it is accepted only
		// when its base serial number equals the serial number of the identity certificate.
		Window window = getWindow();
		SignerMessageDialog dialog = new SignerMessageDialog(window, CertificateMessages.getMessage(96000013), 0, null);
		dialog.showDialog();

		File file = dialog.getSelectedFile();

		try {
			attributeCert = FileUtil.readFileBytes(file);
			AltCertificateParser parser;

			try {
				// Parser failures, a missing identity certificate and a serial mismatch all become
				// IOException, so a single handler shows message 96000014 with the reason.
				parser = new AltCertificateParser(attributeCert);
			} catch (Exception e) {
				throw new IOException("Certificate supplied is not an attribute certificate");
			}

			BigInteger certSerial = parser.getBaseSerialNumber();
			BigInteger identitySerial;

			try {
				identitySerial = ((SignerController)getProcessMgr()).getIdentityCertificate().getSerialNumber();
			} catch(Exception ex) {
				throw new IOException("Cannot add attribute cert, because no identity cert available.");
			}

			if(!certSerial.equals(identitySerial)) {
				throw new IOException("Certificate mismatch");
			}
		} catch(IOException ex) {
			// A cancelled file dialog keeps the certificate accepted before.
			if(null != file) {
				attributeCert = null;
			}
			String msg = CertificateMessages.getMessage(96000014) + ": " + ex.getMessage();

			if(window instanceof Dialog) {
				new MessageDialog((Dialog)window, msg).setVisible(true);
			} else {
				new MessageDialog((Frame)window, msg).setVisible(true);
			}
		}

		// After a failed check attributeCert is cleared, so the marker reflects only an accepted
		// certificate.
		certMarker.setVisible((null != attributeCert));
	}

	// Create and sign attribute certificate from GUI input
	private final byte[] buildAttributeCertXml() {
		// Builds an HTML table with one row per field, label then value, null values shown as
		// empty; one row labelled A with no value gives "<tr>\n<td>A</td>\n<td></td>\n</tr>\n"
		// between the table tags.
		StringBuilder plainText = new StringBuilder("<html><table border=0>\n");
		int len = labels.length;

		for(int i = 0; i < len; i++) {
			plainText.append("<tr>\n<td>");
			plainText.append(labels[i]);
			plainText.append("</td>\n<td>");
			// Values are taken from the validated values, including combo selections, and are not
			// escaped for HTML.
			plainText.append((null == values[i]) ? "" : values[i]);
			plainText.append("</td>\n</tr>\n");
		}

		plainText.append("</table>\n</html>");

		// The summary is signed as UTF-8 bytes, with the other arguments passed as null and false;
		// the returned bytes become certSignature.
		return ((SignerController)getProcessMgr()).signAttributeCert(
				plainText.toString().getBytes(StandardCharsets.UTF_8),
				null, null, (byte[][])null, false);
	}

	// Load person data from API and perform attribute mapping
	private final void loadPersonData() throws SecPKIApiException {
		SignerController control = (SignerController)getProcessMgr();
		// For each type, its id, choice list and description are stored in arrays indexed like
		// dataTypes, for lookup by type id below.
		PersonDataType[] dataTypes = control.getPersonDataTypes();
		int typeCount = (null == dataTypes) ? 0 : dataTypes.length;
		int[] typeIdsAll = new int[typeCount];
		String[] descAll = new String[typeCount];
		String[][] choicesAll = new String[typeCount][];

		for(int i = 0; i < typeCount; i++) {
			PersonDataType pdt = dataTypes[i];
			typeIdsAll[i] = pdt.getId().intValue();
			choicesAll[i] = control.getChoices(typeIdsAll[i]);
			descAll[i] = pdt.getDescription();
		}

		OrgPersonData[] orgDataAll = control.getOrgPersonDatas();
		int orgDataCount = (null == orgDataAll) ? 0 : orgDataAll.length;
		// Four extra slots per type 9 entry allow it to expand into five rows while taking only one
		// input slot.
		int itemCount = orgDataCount;
		// For example, three entries of which one has type 9 give itemCount = 3 + 4 = 7.
		for(int i = 0; i < orgDataCount; i++) {
			if(orgDataAll[i].getPersonDataTypeId().longValue() == 9L) {
				itemCount += 4;
			}
		}

		int[] tempSorts = new int[itemCount];
		// Unused slots keep sort -1, which the ordering loop never selects because it only takes
		// sorts of at least lastsort, and lastsort starts at 0.
		Arrays.fill(tempSorts, -1);
		String[] tempLabels = new String[itemCount];
		long[] tempTypeIds = new long[itemCount];
		boolean[] tempMandatoryFlags = new boolean[itemCount];
		boolean[] tempProcessed = new boolean[itemCount];
		String[][] tempOptions = new String[itemCount][];
		boolean ok;
		fieldCount = 0;

		// walk through all personData entries and flatten,
		// i.e. convert into 1-dimensional (instead of 2-dimensional) array
		for(int i = 0; i < orgDataCount; i++) {
			OrgPersonData opd = orgDataAll[i];
			Long requGiven = opd.getPersonDataStatusId();

			// Hidden entries get no row, although they were still counted in itemCount.
			if(requGiven.equals(OrgPersonData.STATUS_HIDE)) {
				continue;
			}

			Long ptId = opd.getPersonDataTypeId();

			if(ptId.longValue() != 9L) {
				// regular handling
				int ptIdInt = ptId.intValue();
				ok = false;

				// An entry whose type id matches no type is dropped, and the first matching type
				// wins.
				for(int j = 0; !ok && j < typeCount; j++) {
					if(ptIdInt == typeIdsAll[j]) {
						ok = true;
						tempLabels[fieldCount] = descAll[j];
						tempSorts[fieldCount] = opd.getSort().intValue();
						tempTypeIds[fieldCount] = ptIdInt;
						// A row is mandatory only when the status equals STATUS_MANDATORY; every
						// other status that is not hidden makes it optional.
						tempMandatoryFlags[fieldCount] = requGiven.equals(OrgPersonData.STATUS_MANDATORY);
						tempProcessed[fieldCount] = false;
						tempOptions[fieldCount] = choicesAll[j];
						fieldCount++;
					}
				}
			} else {
				// split signed attributes
				tempLabels[fieldCount] = CertificateMessages.getMessage(96000016);
				tempLabels[fieldCount + 1] = CertificateMessages.getMessage(96000017);
				tempLabels[fieldCount + 2] = CertificateMessages.getMessage(96000018);
				tempLabels[fieldCount + 3] = CertificateMessages.getMessage(96000019);
				tempLabels[fieldCount + 4] = CertificateMessages.getMessage(96000020);
				// Only the fifth of the five rows gets a choice list, the certificate choices; the
				// other four stay free text rows.
				tempOptions[fieldCount + 4] = control.getCertificateChoices();

				// All five rows share the entry's sort value and status, so after ordering they
				// stay together and keep this order.
				for(int j = 0; j < 5; j++) {
					tempSorts[fieldCount + j] = opd.getSort().intValue();
					tempTypeIds[fieldCount + j] = 9L;
					tempMandatoryFlags[fieldCount + j] = requGiven.equals(OrgPersonData.STATUS_MANDATORY);
					tempProcessed[fieldCount + j] = false;
				}

				fieldCount += 5;
			}
		}

		mandatoryFlags = new boolean[fieldCount];
		typeIds = new long[fieldCount];
		labels = new String[fieldCount];
		values = new String[fieldCount];
		options = new String[fieldCount][];
		int lastsort = 0;

		// enter ordered items into field-specific arrays
		for(int i = 0; i < fieldCount; i++) {  // gibt doch eleganter
			// itemCount is only a starting value; the first candidate found replaces it.
			int nextsort = itemCount;
			int foundField = -1;

			// find out next chunk to be transferred
			for(int j = 0; j < itemCount; j++) {	// gibt doch eleganter
				// Selection by sort value: each pass takes the unprocessed slot with the smallest
				// sort not below lastsort, and the strict comparison keeps the lowest index among
				// equal sorts, so sorts 5, 2, 2 in slots 0, 1, 2 come out as slots 1, 2, 0.
				if( (!tempProcessed[j]) && (tempSorts[j] >= lastsort) && (foundField < 0 || tempSorts[j] < nextsort) ) {
					nextsort = tempSorts[j];
					foundField = j;
				}
			}

			// When no slot qualifies, for instance because of a negative sort value, row i stays
			// empty, the event is logged and lastsort becomes itemCount.
			if(foundField < 0) {
				Logger.logInfo("Org Person Data has corrupt sorting index.");
			} else {
				mandatoryFlags[i] = tempMandatoryFlags[foundField];
				typeIds[i] = tempTypeIds[foundField];
				labels[i] = tempLabels[foundField];
				options[i] = tempOptions[foundField];
				tempProcessed[foundField] = true;

				// 1. pre-fill values with user defaults (if necessary)
				if(typeIds[i] == 10L) {
					values[i] = trimToNull(control.getPrimaryDefault());
				}

				if(typeIds[i] == 1L) {
					values[i] = trimToNull(control.getSecondaryDefault());
				}

				// 2. pre-fill values with ever-previously typed data (if necessurry)
				String persistent = ((SignOnProcessRegistry)(control.getOwner())).readOption(labels[i]);

				// A stored option keyed by the row's label text overrides the default; the cast
				// requires the owner to be a SignOnProcessRegistry.
				if(null != persistent) {
					values[i] = persistent;
				}
			}

			// lastsort moves to the value just taken, so equal sort values can still be picked on
			// the next pass.
			lastsort = nextsort;
		}
	}

	// Finishes the operation:
	public void submit() {
		// check inputs
		SignerController control = (SignerController)getProcessMgr();

		// run is called directly, so the insert runs on the calling thread and ends in finish.
		if(validateInput()) {
			// give some feedback to the user while the data is inserted
			statusText.setText(CertificateMessages.getMessage(96000015) + "...");
			Cursor backup = getCursor();
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			SubmitTask task = new SubmitTask(control, backup);
			task.run();
		}
	}

    // re-enables UI, close dialog and shows confirmation
    private final void finish(InsertResult result, Cursor backup) {
		// Logs the outcome, shows the message whenever it is non-null, success included, restores
		// the cursor, closes the client's TLS connection, resets and disposes the process context,
		// and then exits the JVM with status 0, whether or not the insert succeeded.
		boolean success = result.isSuccess();
		String msg = result.getMessage();
		Logger.logInfo(success ? "Successfully inserted user" : "Could not insert user: " + msg);

		if(null != msg) {
			Window window = getWindow();

			if(window instanceof Dialog) {
				new MessageDialog((Dialog)window, msg).setVisible(true);
			} else {
				new MessageDialog((Frame)window, msg).setVisible(true);
			}
		}

		setCursor(backup);
		((SignerController)getProcessMgr()).getSecPkiClient().closeTls();

		ProcessContext ctx = ((SignOnProcessRegistry)getProcessMgr().getOwner()).getContext();
		ctx.reset();
		ctx.disposeDialog();
		System.exit(0);
    }

    // Convert string to null if empty or only white spaces
	private static String trimToNull(String input) {
		// Examples: "  x " gives "x", and "   " or null gives null.
		if(null == input) {
			return null;
		}

		String temp = input.trim();
		return (temp.isEmpty()) ? null : temp;
	}

	/**
	 * Task which performs the data submission and finishes the operation.
	 */
	class SubmitTask implements Runnable {
		/**
		 * Holds the controller and the cursor to restore; labels, values, attributeCert and
		 * certSignature are read from the panel only when run executes.
		 */
		private SignerController controller;
		private Cursor cursor;

		public SubmitTask(SignerController controller, Cursor cursor) {
			this.controller = controller;
			this.cursor = cursor;
		}

		@Override
		public void run() {
			InsertResult result = controller.insertPersonData(labels, values, attributeCert, certSignature);
			finish(result, cursor);
		}
	}

	/**
	 * Receives action events to react when the user does anything.
	 */
	class ActionHandler implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The two checks are independent, and a source matching neither button does nothing.
			Object source = e.getSource();

			if(source == submitButton) {
				PersonDataPanel.this.onSubmit();
			}

			if(source == certButton) {
				PersonDataPanel.this.onLoadAttributeCert();
			}
		}
	}
}
