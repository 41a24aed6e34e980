package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

/**
 * Displays the account counts, the counters of the current counting year and
 * the license file to the admin. The data is read from the server each time
 * the page is shown.
 */
public class AccountStatisticsPage extends BottomButtonsLayout {

	/**
	 * The arrow icon next to the account count header.
	 */
	private ImageLabel arrowIcon = new ImageLabel();

	/** The GUI Element, a button to navigate back to MainInfo. */
	private IconButton okButton = new IconButton();

	/**
	 * The GUI Element, the header for the number of the accounts in the System.
	 */
	private JLabel accountCountLabel = new JLabel();

	/**
	 * The GUI Element, a static label for the number of the active accounts.
	 */
	private JLabel activeTotalLabel = new JLabel();

	/**
	 * The GUI Element, a static label for the number of the pin accounts.
	 */
	private JLabel pinAccountsLabel = new JLabel();

	/**
	 * The GUI Element that displays the number of the Smartcard accounts.
	 */
	private JLabel smartcardAccountsValue = new JLabel();

	/** The GUI Element that displays the number of the active accounts. */
	private JLabel activeTotalValue = new JLabel();

	/**
	 * The GUI Element that displays the number of the pin accounts.
	 */
	private JLabel pinAccountsValue = new JLabel();

	/**
	 * The GUI Element that displays the number of the mobile accounts.
	 */
	private JLabel mobileAccountsValue = new JLabel();

	/** The GUI Element, a static label for the number of mobile-accounts */
	private JLabel mobileAccountsLabel = new JLabel();

	/**
	 * The GUI Element, a static label for the license relevant signature and
	 * document hash values in the hash tree.
	 */
	private JLabel hashTreeLabel = new JLabel();

	/**
	 * The GUI Element, displays the number of license relevant hash values in
	 * the hash tree, or that there is no volume limit.
	 */
	private JLabel hashTreeValue = new JLabel();

	/**
	 * The GUI Element that displays the start date of the current counting year.
	 */
	private JLabel yearStartValue = new JLabel();

	/**
	 * The GUI Element, the header for the license file.
	 */
	private JLabel licenseFileLabel = new JLabel();

	/**
	 * The GUI Element, that displays the header of the counter values of the
	 * current year
	 */
	private JLabel counterHeaderLabel = new JLabel();

	/**
	 * The GUI Element, that displays static label "The beginning of the
	 * counting year"
	 */
	private JLabel yearStartLabel = new JLabel();

	/**
	 * The GUI Element, that displays the number of verified signatures in the
	 * current counting year.
	 */
	private JLabel verifiedSignaturesValue = new JLabel();

	/**
	 * The GUI Element, that displays a static label. "Verified signatures"
	 */
	private JLabel verifiedSignaturesLabel = new JLabel();

	/**
	 * The GUI Element, that displays the number of pages in the verified
	 * signatures in the current year
	 */
	private JLabel pagesValue = new JLabel();

	/**
	 * The GUI Element, displays a static label "Page count in verified
	 * signatures"
	 */
	private JLabel pagesLabel = new JLabel();

	/**
	 * The GUI Element, that displays the number of created signatures in the
	 * current counting year
	 */
	private JLabel createdSignaturesValue = new JLabel();

	/**
	 * The GUI Element, that displays a static label. "Created signatures"
	 */
	private JLabel createdSignaturesLabel = new JLabel();

	/**
	 * The GUI Element that displays the number of created E-Mail signatures.
	 */
	private JLabel createdEmailSignaturesValue = new JLabel();

	/**
	 * The GUI Element, that displays a static label. "Created E-Mail
	 * signatures"
	 */
	private JLabel createdEmailSignaturesLabel = new JLabel();

	/**
	 * The GUI Element, that displays the number of the verified E-Mail
	 * signatures.
	 */
	private JLabel verifiedEmailSignaturesValue = new JLabel();

	/**
	 * The GUI Element, that displays a static label "Verified E-Mail
	 * signatures".
	 */
	private JLabel verifiedEmailSignaturesLabel = new JLabel();

	/**
	 * The GUI Element, that displays the number of logins at the SecRouter
	 * in the current counting year
	 */
	private JLabel loginsValue = new JLabel();

	/**
	 * The GUI Element, that displays a static label "Logins at the SecRouter"
	 */
	private JLabel loginsLabel = new JLabel();

	/**
	 * The GUI Element, that displays the number of SecSign ID logins in the
	 * current counting year
	 */
	private JLabel secSignIdLoginsValue = new JLabel();

	/** The GUI Element, that displays static label "SecSign ID Logins" */
	private JLabel secSignIdLoginsLabel = new JLabel();

	/**
	 * The GUI Element, that displays Text Area where the whole license file is
	 * shown
	 */
	private JTextArea licenseTextArea = new JTextArea();

	/**
	 * The GUI Element, the scroll pane around the license text area
	 */
	private JScrollPane licenseScrollPane = new JScrollPane();

	/**
	 * The GUI Element, that displays the arrows near the text on the page
	 */
	private ImageLabel arrowIconSecond = new ImageLabel();

	/**
	 * The GUI Element, that displays the arrows near the text on the page
	 */
	private ImageLabel arrowIconLicense = new ImageLabel();

	/** The GUI Element, that displays a static label "Smartcard Accounts" */
	private JLabel smartcardAccountsLabel = new JLabel();

	/**
	 * The GUI Element that holds the numbers of the smartcard, pin and mobile
	 * accounts.
	 */
	private JPanel accountTypesPanel = new JPanel();

	/**
	 * The GUI Element, that displays Titled border for all types accounts count
	 * (Active + Inactive)
	 */
	private javax.swing.border.TitledBorder accountTypesBorder = new javax.swing.border.TitledBorder(
			"Alle Zug\u00e4nge (auch inaktive)");

	/**
	 * Called only once after creation of the page. It is used to finally
	 * initialise all components of this page.
	 */
	@Override
	public void onOpen() {
		super.onOpen();

		// define variables for later
		Font boldFont = new Font("Dialog", java.awt.Font.BOLD, 12);
		Font normalFont = new Font("Dialog", java.awt.Font.PLAIN, 12);
		Color myBackColor = new Color(241, 245, 245);
		// Absolute layout: every component is positioned with setBounds, and currentY is advanced
		// by hand after each row.
		setLayout(null);
		setBackground(myBackColor);
		setSize(630, 507);

		int alignValue = 15;
		int currentY = 28;

		// Counter of the accounts in server
		arrowIcon.setBounds(0, currentY + 0, 13, 18);
		add(arrowIcon);

		// Header
		accountCountLabel.setText("Anzahl momentaner Accounts im System:");
		accountCountLabel.setForeground(Color.black);
		accountCountLabel.setFont(boldFont);
		accountCountLabel.setBounds(alignValue, currentY, 400, 18);
		add(accountCountLabel);
		// Header row is 18 pixels high plus 1 pixel gap.
		currentY += 19;

		// Text
		activeTotalLabel.setText("Aktiv insgesamt:");
		activeTotalLabel.setForeground(Color.black);
		activeTotalLabel.setFont(normalFont);
		activeTotalLabel.setBounds(alignValue, currentY, 380, 24);
		add(activeTotalLabel);

		// Value
		activeTotalValue.setText("...");
		activeTotalValue.setForeground(Color.black);
		activeTotalValue.setFont(boldFont);
		activeTotalValue.setBounds(400, currentY, 80, 24);
		add(activeTotalValue);
		// 24 pixel row plus 4 pixel gap before the account types panel.
		currentY += 28;

		// Counter of over all accounts in server
		// (positions relative to the account types panel)
		// Text
		smartcardAccountsLabel.setFont(normalFont);
		smartcardAccountsLabel.setText("Smartcard-Accounts:");
		// These bounds are relative to accountTypesPanel, not to the page, because the labels are
		// added to that panel.
		smartcardAccountsLabel.setBounds(7, 23, 350, 24);

		// Value
		smartcardAccountsValue.setText("...");
		smartcardAccountsValue.setForeground(Color.black);
		smartcardAccountsValue.setFont(boldFont);
		smartcardAccountsValue.setBounds(394, 23, 80, 24);

		// PIN account data
		// Text
		pinAccountsLabel.setText("Pin-Accounts:");
		pinAccountsLabel.setForeground(Color.black);
		pinAccountsLabel.setFont(normalFont);
		pinAccountsLabel.setBounds(7, 44, 350, 24);

		// Value
		pinAccountsValue.setText("...");
		pinAccountsValue.setForeground(Color.black);
		pinAccountsValue.setFont(boldFont);
		pinAccountsValue.setBounds(394, 44, 80, 24);

		// Mobile accounts data
		// Text
		mobileAccountsLabel.setText("Mobile Accounts:");
		mobileAccountsLabel.setForeground(Color.black);
		mobileAccountsLabel.setFont(normalFont);
		mobileAccountsLabel.setBounds(7, 65, 350, 24);

		// Value
		mobileAccountsValue.setText("...");
		mobileAccountsValue.setForeground(Color.black);
		mobileAccountsValue.setFont(boldFont);
		mobileAccountsValue.setBounds(394, 65, 80, 24);

		// Panel for the smartcard, pin and mobile accounts
		accountTypesBorder.setTitleColor(Color.BLACK);
		accountTypesPanel.setBorder(accountTypesBorder);
		accountTypesPanel.setBounds(8, currentY, 593, 100);
		accountTypesPanel.setLayout(null);
		accountTypesPanel.add(smartcardAccountsLabel);
		accountTypesPanel.add(smartcardAccountsValue);
		accountTypesPanel.add(pinAccountsValue);
		accountTypesPanel.add(pinAccountsLabel);
		accountTypesPanel.add(mobileAccountsValue);
		accountTypesPanel.add(mobileAccountsLabel);
		add(accountTypesPanel);
		// The panel is 100 pixels high; the extra 14 pixels leave a gap before the counter header.
		currentY += 114;

		// Counters of the current year
		// Counter header
		arrowIconSecond.setBounds(0, currentY + 0, 13, 18);
		add(arrowIconSecond); // Arrow for the second header
		counterHeaderLabel.setFont(boldFont);
		counterHeaderLabel.setText("Z\u00e4hlerst\u00e4nde im aktuellen Z\u00e4hljahr:");
		counterHeaderLabel.setBounds(alignValue, currentY, 580, 18);
		add(counterHeaderLabel);
		currentY += 20;

		// Contents
		// Hash tree

		hashTreeLabel.setFont(normalFont);
		hashTreeLabel.setText("Lizenzrelevante Signatur-/Dokumenthashwerte im Hashbaum:");
		// All counter rows are 18 pixels high and advance currentY by 20; labels get 380 pixels
		// and values start at x 400.
		hashTreeLabel.setBounds(15, currentY, 380, 18);
		add(hashTreeLabel);

		// Values
		hashTreeValue.setFont(boldFont);
		hashTreeValue.setText("...");
		hashTreeValue.setBounds(400, currentY, 400, 18);
		add(hashTreeValue);
		currentY += 20;

		// Verified Signatures
		verifiedSignaturesLabel.setFont(normalFont);
		verifiedSignaturesLabel.setText("Verifizierte Signaturen:");
		verifiedSignaturesLabel.setBounds(alignValue, currentY, 380, 18);
		add(verifiedSignaturesLabel);

		// Value
		verifiedSignaturesValue.setFont(boldFont);
		verifiedSignaturesValue.setText("...");
		verifiedSignaturesValue.setBounds(400, currentY, 400, 18);
		add(verifiedSignaturesValue);
		currentY += 20;

		// Page number from verified signatures
		pagesLabel.setFont(normalFont);
		pagesLabel.setText("Seitenzahl in verifizierten Signaturen (nur f\u00FCr PAdES korrekt):");
		pagesLabel.setBounds(alignValue, currentY, 380, 18);
		add(pagesLabel);

		// Value
		pagesValue.setFont(boldFont);
		pagesValue.setText("...");
		pagesValue.setBounds(400, currentY, 400, 18);
		add(pagesValue);
		currentY += 20;

		// Verified E-Mail signatures
		verifiedEmailSignaturesLabel.setFont(normalFont);
		verifiedEmailSignaturesLabel.setText("Verifizierte E-Mail-Signaturen:");
		verifiedEmailSignaturesLabel.setBounds(alignValue, currentY, 380, 18);
		add(verifiedEmailSignaturesLabel);

		// Value
		verifiedEmailSignaturesValue.setFont(boldFont);
		verifiedEmailSignaturesValue.setText("...");
		verifiedEmailSignaturesValue.setBounds(400, currentY, 400, 18);
		add(verifiedEmailSignaturesValue);
		currentY += 20;

		// Number of created signatures
		createdSignaturesLabel.setFont(normalFont);
		createdSignaturesLabel.setText("Erzeugte Signaturen:");
		createdSignaturesLabel.setBounds(alignValue, currentY, 380, 18);
		add(createdSignaturesLabel);

		// Value
		createdSignaturesValue.setFont(boldFont);
		createdSignaturesValue.setText("...");
		createdSignaturesValue.setBounds(400, currentY, 289, 18);
		add(createdSignaturesValue);
		currentY += 20;

		// Number of created E-Mail signatures
		createdEmailSignaturesLabel.setFont(normalFont);
		createdEmailSignaturesLabel.setText("Erzeugte E-Mail-Signaturen:");
		createdEmailSignaturesLabel.setBounds(alignValue, currentY, 380, 18);
		add(createdEmailSignaturesLabel);

		// Value
		createdEmailSignaturesValue.setFont(boldFont);
		createdEmailSignaturesValue.setText("...");
		createdEmailSignaturesValue.setBounds(400, currentY, 400, 18);
		add(createdEmailSignaturesValue);
		currentY += 20;

		// Logins at the SecRouter
		loginsLabel.setFont(normalFont);
		loginsLabel.setText("Logins am SecRouter:");
		loginsLabel.setBounds(alignValue, currentY, 380, 18);
		add(loginsLabel);

		// Value
		loginsValue.setFont(boldFont);
		loginsValue.setText("...");
		loginsValue.setBounds(400, currentY, 400, 18);
		add(loginsValue);
		currentY += 20;

		// SecSign ID logins
		secSignIdLoginsLabel.setFont(normalFont);
		secSignIdLoginsLabel.setText("SecSign ID Logins:");
		secSignIdLoginsLabel.setBounds(alignValue, currentY, 380, 18);
		add(secSignIdLoginsLabel);

		// Value
		secSignIdLoginsValue.setFont(boldFont);
		secSignIdLoginsValue.setText("...");
		secSignIdLoginsValue.setBounds(400, currentY, 400, 18);
		add(secSignIdLoginsValue);
		currentY += 20;

		// Beginning of the measuring year
		yearStartLabel.setFont(normalFont);
		yearStartLabel.setText("Beginn des Z\u00e4hljahres:"); 
		yearStartLabel.setBounds(alignValue, currentY, 380, 18);
		add(yearStartLabel);

		// value
		yearStartValue.setFont(boldFont);
		yearStartValue.setText("...");
		yearStartValue.setBounds(400, currentY, 400, 18);
		add(yearStartValue);
		// An extra 10 pixels separate the counters from the license section.
		currentY += 20 + 10;

		// Info from the license file
		// Icon
		arrowIconLicense.setBounds(0, currentY + 50, 13, 18);
		add(arrowIconLicense);

		// Label
		licenseFileLabel.setFont(boldFont);
		licenseFileLabel.setText("Lizenzdatei:");
		licenseFileLabel.setBounds(alignValue, currentY, 400, 18);
		add(licenseFileLabel);
		currentY += 19;

		// Contents
		licenseTextArea.setFont(normalFont);
		// The scroll pane provides scrolling for the license text, which may be longer than the
		// 200 pixel height.
		licenseScrollPane.setBounds(alignValue, currentY, 586, 200);
		licenseScrollPane.getViewport().add(licenseTextArea);
		add(licenseScrollPane);

		// OK button
		okButton.setText("OK");
		okButton.setActionCommand("Zugänge aktualisieren");
		okButton.setContentAreaFilled(true);
		okButton.setOpaque(true);
		okButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		add(okButton);

		okButton.setBackground(new Color(32, 40, 96));
		okButton.setForeground(Color.black);
		okButton.setFont(boldFont);
		// The OK button at y 638 lies below the 507 pixel height set for the page.
		okButton.setBounds(552, 638, 50, 20);

		// Layout Buttons
		okButton.setResolver(getProcessMgr().getSignerContext().getResources());
		okButton.setIconKey("gfx/b_ok_off.gif");
		okButton.setRolloverKey("gfx/b_ok_on.gif");

		// Layout image
		arrowIcon.setIconResolver(getProcessMgr().getSignerContext().getResources());
		arrowIcon.setNormalIconPath("gfx/pfeil.gif");
		arrowIconSecond.setIconResolver(getProcessMgr().getSignerContext().getResources());
		arrowIconSecond.setNormalIconPath("gfx/pfeil.gif");
		arrowIconLicense.setIconResolver(getProcessMgr().getSignerContext().getResources());
		arrowIconLicense.setNormalIconPath("gfx/pfeil.gif");

		// Add listeners
		OkListener listener = new OkListener();
		okButton.addActionListener(listener);

	}

	/**
	 * Called every time this page is about to be shown to the user. It should
	 * initialise all data that is displayed to the user to actual values. For
	 * this page, it is to query the number of accounts from the server.
	 */
	@Override
	public void onShow() {
		// Statistics are fetched each time the page is shown, so the displayed values reflect the
		// server state at that moment.
		onResize();
	}

	/**
	 * This method is used to get server data, that is needed to fill the
	 * UI-Elements on this page.
	 */
	@Override
	public void onResize() {
		Cursor currentCursor = getCursor(); // Show an wait cursor while the
											// data is acquired.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		ProcessStatisticsResponse lic = getServer().sendGetEmptyRequest();

		// On a null response or a non-zero status no label is touched; on the first show they keep
		// the "..." placeholder, later ones keep the previous values.
		if (null != lic && 0 == lic.getStatusCode()) {

			// The date uses the default locale's date and time style; a missing start date gives
			// an empty text.
			DateFormat measureFormatter = DateFormat.getDateTimeInstance();
			Date d = lic.getStartDate();
			String measureFromHeader = (null == d) ? "" : measureFormatter
					.format(d);
			// The account count labels are filled from the response getters in this fixed pairing;
			// the order of these assignments has to stay matched to the labels.
			activeTotalValue.setText("" + lic.getProcessedCount());
			smartcardAccountsValue.setText("" + lic.getJobCount());
			pinAccountsValue.setText("" + lic.getSuccessCount());
			mobileAccountsValue.setText("" + lic.getErrorCount());
			Long volume = lic.getLastRunTime();
			// A null value means there is no volume limit, shown as a text instead of a number.
			hashTreeValue.setText(null == volume ? "[keine Volumenbeschr\u00e4nkung]"
					: "" + volume);
			verifiedSignaturesValue
					.setText(Long.toString(lic.getBytesIn()));
			pagesValue.setText(Long.toString(lic.getBytesOut()));

			// The created signatures value is the sum of five counters; example: 10 + 2 + 3 + 0 +
			// 5 gives 20. Values are added as long so the total does not overflow int.
			long sum = 0;
			sum += lic.getPacketsOut();
			sum += lic.getCacheHits();
			sum += lic.getRequestsTotal();
			sum += lic.getCacheMisses();
			sum += lic.getRequestsFailed();

			createdSignaturesValue.setText(Long.toString(sum));
			createdEmailSignaturesValue.setText(Long.toString(lic
					.getMemoryUsed()));
			verifiedEmailSignaturesValue.setText(Long.toString(lic
					.getMemoryFree()));
			loginsValue
					.setText(Long.toString(lic.getThreadsActive()));
			secSignIdLoginsValue.setText(Long.toString(lic
					.getThreadsIdle()));
			yearStartValue.setText(measureFromHeader);

			// The whole license summary is shown as text in the scrolling area.
			licenseTextArea.setText(lic.getSummary());
		}

		// Return to normal cursor.
		setCursor(currentCursor);
	}

	/**
	 * Returns the pages of this page as SecPKIAdminPages.
	 * 
	 * @return The secPKIAdminPages class is returned.
	 */
	public SecPKIAdminPages getServer() {
		return (SecPKIAdminPages) super.getProcessMgr();
	}

	/**
	 * Simply navigates back to the PKIMainInfoPage.
	 * 
	 * @param event
	 *            The event that was fired by cancelling or accepting.
	 */
	final void navigateToMainInfo(ActionEvent event) {
		getProcessMgr().getOwner().findScreen("admin").display("PKIMainInfoPage");
	}

	class OkListener implements ActionListener {
		/**
		 * Handles the click on the "OK" button.
		 * 
		 * @param e
		 *            The event that triggered this method.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// OK is the only button on this page; it just returns to the main info page.
			if (e.getSource() == okButton) {
				navigateToMainInfo(e);
			}
		}
	}

}
