/*
 * Shows the status of a scan directory chosen through the wizard and lets the user sign the first
 * files of it as one dossier. onOpen builds a fixed-position layout, and onShow fills the
 * dossier-count box from the options, reuses or asks for a scan path, scans it, and starts a
 * RefreshThread. updateDisplay runs the scan, fills the count labels, picks the traffic-light
 * image and switches the timer's automatic refresh on or off. The sign button stops the timer and
 * starts a SignThread, which signs and saves the files and then moves the wizard on. The result,
 * scanPath, active and signing fields are shared between the Swing handlers, the timer and the
 * signing thread.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class ScanStatusPanel extends TitledWizardPanel {
  /**
   * Latest scan result, replaced by each updateDisplay call and read by SignThread. It is set to
   * null after a successful signing run, so onSignClicked ignores clicks until another scan fills
   * it again.
   */
  private ScanResult result;

  /**
   * Directory being scanned. It is null until a path is restored or chosen, and it is cleared when
   * the restored path fails to scan.
   */
  private File scanPath;

  private Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

  private Cursor defaultCursor4 = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

  /**
   * Created at the end of onShow and stopped and set to null by onSignClicked. updateDisplay
   * checks it for null because the first scan in onShow runs before the timer exists.
   */
  private RefreshThread scanTimer;

  /**
   * True only after onShow has started the timer, and false again once signing starts. It stops
   * the dossier-count listener from rescanning while onShow is still filling the combo box,
   * because adding the first item to an empty JComboBox selects it and fires an item event.
   */
  private boolean active;

  /**
   * Volatile because the Swing thread sets it in onSignClicked and SignThread clears it when it
   * finishes.
   */
  private volatile boolean signing;

  /**
   * Formats the total scan size using the default locale. Grouping is switched on in onOpen, so
   * 1234567 prints as "1,234,567" in an English locale.
   */
  private NumberFormat numberFormat = NumberFormat.getInstance();

  private JLabel titleLabel4 = new JLabel();

  private JLabel pathLabel = new JLabel();

  private JPanel topPanel3 = new JPanel();

  private TitledBorder topBorder;

  private TitledBorder middleBorder;

  private TitledBorder bottomBorder;

  private JLabel dateLabel = new JLabel();

  private JLabel optionLabel = new JLabel();

  private JPanel middlePanel = new JPanel();

  private JPanel bottomPanel = new JPanel();

  private JComboBox<Integer> countCombo = new JComboBox<Integer>();

  private JLabel countLabel = new JLabel();

  private IconButton changeCountButton;

  private IconButton updateStatusButton;

  private IconButton chooseDocButton;

  private JLabel documentLabel = new JLabel();

  private JLabel documentCountLabel = new JLabel();

  private JLabel dotsLabel1 = new JLabel();

  /**
   * Filled by updateDisplay with the scan result's ok count.
   */
  private JLabel okCountLabel = new JLabel();

  private JLabel validCountTitleLabel = new JLabel();

  /**
   * Filled by updateDisplay with the length of the scanned file list, not with a sum of counts.
   */
  private JLabel totalLabel = new JLabel();

  private JLabel extraCountLabel = new JLabel();

  /**
   * Filled by updateDisplay with the scan result's other count.
   */
  private JLabel listLabel = new JLabel();

  private JLabel listHeaderLabel = new JLabel();

  /**
   * Holds the extra count, and is shown only when that count is above zero.
   */
  private JLabel failCountLabel = new JLabel();

  private JProgressBar progressBar = new JProgressBar();

  private JLabel sizeTitleLabel = new JLabel();

  private ImageLabel trafficLight = new ImageLabel();

  /**
   * Shows, in a 100-point font, how many files among the first dossier-count entries are already
   * signed.
   */
  private JLabel signedCountLabel = new JLabel();

  private JLabel signedTitleLabel = new JLabel();

  /**
   * Shows how many files in the whole list are signed.
   */
  private JLabel totalCountLabel = new JLabel();

  private JLabel dotsLabel2 = new JLabel();

  private JLabel sizeLabel = new JLabel();

  private JLabel listTitleLabel = new JLabel();

  /**
   * Filled by updateDisplay with the space-separated extra numbers, not with a count.
   */
  private JLabel failTitleLabel = new JLabel();

  @Override
  public void onOpen() {
    // Grouping has to be enabled before the first updateDisplay call formats a size.
    numberFormat.setGroupingUsed(true);
    buildLayout();
  }

  /**
   * Builds the whole component tree once. The three titled borders are created first because their
   * panels are given them further down, and two of the titles include a term supplied by the
   * wizard.
   */
  private final void buildLayout() {
    final ComponentFactory buttonFactory = getProcessMgr().getContext().getButtonFactory();
    final Border lineBorder = BorderFactory.createLineBorder(Color.lightGray, 1);
    topBorder = new TitledBorder(lineBorder, CertificateMessages.getMessage(24070000));
    topBorder.setTitleFont(new Font("Dialog", Font.PLAIN, 14));

    middleBorder = new TitledBorder(BorderFactory.createLineBorder(Color.lightGray, 1),
        CertificateMessages.getMessage(24070001));
    middleBorder.setTitleFont(new Font("Dialog", Font.PLAIN, 14));
    bottomBorder = new TitledBorder(BorderFactory.createLineBorder(Color.lightGray, 1), CertificateMessages
        .formatMessage(24070002, getWizard().getTerm(3)));
    bottomBorder.setTitleFont(new Font("Dialog", Font.PLAIN, 14));

    super.onOpen();
    // With a null layout, every child must be given explicit bounds, so all positions below are
    // fixed pixel rectangles inside an 838 by 768 panel.
    setLayout(null);
    setBackground(Color.white);
    setSize(new Dimension(838, 768));
    titleLabel4.setForeground(Color.black);
    titleLabel4.setBorder(null);
    titleLabel4.setOpaque(false);
    titleLabel4.setRequestFocusEnabled(true);
    titleLabel4.setIconTextGap(4);
    titleLabel4.setText(CertificateMessages.getMessage(24070003));
    titleLabel4.setBounds(new Rectangle(21, 29, 174, 20));
    titleLabel4.setFont(new java.awt.Font("Dialog", 0, 14));
    pathLabel.setBounds(new Rectangle(220, 29, 558, 20));
    pathLabel.setText("...");
    pathLabel.setIconTextGap(4);
    pathLabel.setRequestFocusEnabled(true);
    pathLabel.setOpaque(false);
    pathLabel.setBorder(null);
    pathLabel.setForeground(Color.black);
    pathLabel.setFont(new java.awt.Font("Dialog", 0, 14));
    topPanel3.setBackground(Color.white);
    topPanel3.setBorder(topBorder);
    topPanel3.setBounds(new Rectangle(17, 70, 782, 95));
    topPanel3.setLayout(null);
    dateLabel.setForeground(Color.black);
    dateLabel.setBorder(null);
    dateLabel.setOpaque(false);
    dateLabel.setRequestFocusEnabled(true);
    dateLabel.setIconTextGap(4);
    dateLabel.setText("...");
    dateLabel.setBounds(new Rectangle(545, 22, 233, 20));
    dateLabel.setFont(new java.awt.Font("Dialog", 0, 14));
    optionLabel.setBounds(new Rectangle(431, 22, 98, 20));
    optionLabel.setText(CertificateMessages.getMessage(24070004));
    optionLabel.setIconTextGap(4);
    optionLabel.setRequestFocusEnabled(true);
    optionLabel.setOpaque(false);
    optionLabel.setBorder(null);
    optionLabel.setForeground(Color.black);
    optionLabel.setFont(new java.awt.Font("Dialog", 0, 14));
    middlePanel.setLayout(null);
    middlePanel.setBounds(new Rectangle(17, 177, 784, 169));
    middlePanel.setBorder(middleBorder);
    middlePanel.setBackground(Color.white);
    bottomPanel.setLayout(null);
    bottomPanel.setBounds(new Rectangle(17, 362, 784, 180));
    bottomPanel.setBorder(bottomBorder);
    bottomPanel.setBackground(Color.white);
    countCombo.setBounds(new Rectangle(220, 55, 137, 23));
    countCombo.addItemListener(new DossierCountListener());
    countLabel.setForeground(Color.black);
    countLabel.setBorder(null);
    countLabel.setOpaque(false);
    countLabel.setRequestFocusEnabled(true);
    countLabel.setToolTipText("");
    countLabel.setIconTextGap(4);
    countLabel.setText(CertificateMessages.getMessage(24070005));
    countLabel.setBounds(new Rectangle(21, 55, 199, 20));
    countLabel.setFont(new java.awt.Font("Dialog", 0, 14));
    // Buttons come from the context's factory with an off and an on image and a width of 200, so
    // only their location is set here.
    changeCountButton = buttonFactory.createButtonWithFallback("gfx/b_basis_aendern_off.gif",
        "gfx/b_basis_aendern_on.gif", CertificateMessages.getMessage(91000101), 200);
    changeCountButton.setLocation(220, 58);
    changeCountButton.setActionCommand(CertificateMessages.getMessage(91000101));
    updateStatusButton = buttonFactory.createButtonWithFallback("gfx/b_stat_aktu_off.gif", "gfx/b_stat_aktu_on.gif",
        CertificateMessages.getMessage(91000102), 200);
    updateStatusButton.setLocation(220, 24);
    // The action commands set here are never read in this class, because ButtonListener dispatches
    // on the event source.
    updateStatusButton.setActionCommand(CertificateMessages.getMessage(24070006));
    chooseDocButton = buttonFactory.createButton("gfx/b_dok_auswaehlen_off.gif",
        "gfx/b_dok_auswaehlen_on.gif", CertificateMessages.formatMessage(91000103, getWizard().getTerm(7)), 200);
    chooseDocButton.setLocation(220, 143);
    chooseDocButton.setActionCommand(CertificateMessages.getMessage(91000106));
    documentLabel.setForeground(Color.black);
    documentLabel.setBorder(null);
    documentLabel.setOpaque(false);
    documentLabel.setRequestFocusEnabled(true);
    documentLabel.setIconTextGap(4);
    documentLabel.setText(CertificateMessages.getMessage(24070007));
    documentLabel.setBounds(new Rectangle(21, 50, 172, 20));
    documentLabel.setFont(new java.awt.Font("Dialog", 0, 14));
    documentCountLabel.setBounds(new Rectangle(220, 50, 200, 20));
    documentCountLabel.setText(CertificateMessages.getMessage(24070008));
    documentCountLabel.setIconTextGap(4);
    documentCountLabel.setRequestFocusEnabled(true);
    documentCountLabel.setOpaque(false);
    documentCountLabel.setBorder(null);
    documentCountLabel.setForeground(Color.black);
    documentCountLabel.setFont(new java.awt.Font("Dialog", 0, 14));
    dotsLabel1.setForeground(Color.black);
    dotsLabel1.setBorder(null);
    dotsLabel1.setOpaque(false);
    dotsLabel1.setRequestFocusEnabled(true);
    dotsLabel1.setIconTextGap(4);
    dotsLabel1.setText(CertificateMessages.getMessage(24070009));
    dotsLabel1.setBounds(new Rectangle(21, 93, 172, 20));
    dotsLabel1.setFont(new java.awt.Font("Dialog", 0, 14));
    okCountLabel.setBounds(new Rectangle(220, 92, 200, 20));
    okCountLabel.setText(CertificateMessages.getMessage(24070008));
    okCountLabel.setIconTextGap(4);
    okCountLabel.setRequestFocusEnabled(true);
    okCountLabel.setOpaque(false);
    okCountLabel.setBorder(null);
    okCountLabel.setForeground(Color.black);
    okCountLabel.setFont(new java.awt.Font("Dialog", 0, 14));
    validCountTitleLabel.setForeground(Color.black);
    validCountTitleLabel.setBorder(null);
    validCountTitleLabel.setOpaque(false);
    validCountTitleLabel.setRequestFocusEnabled(true);
    validCountTitleLabel.setIconTextGap(4);
    validCountTitleLabel.setText(CertificateMessages.getMessage(24070010));
    validCountTitleLabel.setBounds(new Rectangle(19, 25, 172, 20));
    validCountTitleLabel.setFont(new java.awt.Font("Dialog", 0, 14));
    totalLabel.setBounds(new Rectangle(218, 25, 200, 20));
    totalLabel.setText(CertificateMessages.getMessage(24070008));
    totalLabel.setIconTextGap(4);
    totalLabel.setRequestFocusEnabled(true);
    totalLabel.setOpaque(false);
    totalLabel.setBorder(null);
    totalLabel.setForeground(Color.black);
    totalLabel.setFont(new java.awt.Font("Dialog", 0, 14));
    extraCountLabel.setForeground(Color.black);
    extraCountLabel.setBorder(null);
    extraCountLabel.setOpaque(false);
    extraCountLabel.setRequestFocusEnabled(true);
    extraCountLabel.setIconTextGap(4);
    extraCountLabel.setText(CertificateMessages.getMessage(24070011));
    extraCountLabel.setBounds(new Rectangle(21, 72, 172, 20));
    extraCountLabel.setFont(new java.awt.Font("Dialog", 0, 14));
    listLabel.setBounds(new Rectangle(220, 71, 200, 20));
    listLabel.setText(CertificateMessages.getMessage(24070008));
    listLabel.setIconTextGap(4);
    listLabel.setRequestFocusEnabled(true);
    listLabel.setOpaque(false);
    listLabel.setBorder(null);
    listLabel.setForeground(Color.black);
    listLabel.setFont(new java.awt.Font("Dialog", 0, 14));
    // The bar shows its value as text, starting at "0", and setProgress later keeps the text and
    // the value in step.
    progressBar.setString("0");
    progressBar.setStringPainted(true);
    progressBar.setBounds(new Rectangle(451, 143, 278, 23));
    sizeTitleLabel.setFont(new java.awt.Font("Dialog", 0, 14));
    sizeTitleLabel.setBounds(new Rectangle(21, 113, 172, 20));
    sizeTitleLabel.setText(CertificateMessages.getMessage(24070012));
    sizeTitleLabel.setIconTextGap(4);
    sizeTitleLabel.setRequestFocusEnabled(true);
    sizeTitleLabel.setOpaque(false);
    sizeTitleLabel.setBorder(null);
    sizeTitleLabel.setForeground(Color.black);
    trafficLight.setText("...");
    trafficLight.setBounds(new Rectangle(530, 19, 45, 115));
    signedCountLabel.setFont(new java.awt.Font("Dialog", 0, 100));
    signedCountLabel.setText("0");
    signedCountLabel.setBounds(new Rectangle(594, 41, 176, 94));
    signedTitleLabel.setFont(new java.awt.Font("Dialog", 0, 14));
    signedTitleLabel.setAlignmentX((float) 0.0);
    signedTitleLabel.setPreferredSize(new Dimension(68, 16));
    signedTitleLabel.setText(CertificateMessages.getMessage(24070012));
    signedTitleLabel.setBounds(new Rectangle(594, 14, 170, 18));
    totalCountLabel.setFont(new java.awt.Font("Dialog", 0, 14));
    totalCountLabel.setForeground(Color.black);
    totalCountLabel.setBorder(null);
    totalCountLabel.setOpaque(false);
    totalCountLabel.setRequestFocusEnabled(true);
    totalCountLabel.setIconTextGap(4);
    totalCountLabel.setText(CertificateMessages.getMessage(24070008));
    totalCountLabel.setBounds(new Rectangle(220, 113, 200, 20));
    dotsLabel2.setFont(new java.awt.Font("Dialog", 0, 14));
    dotsLabel2.setBounds(new Rectangle(431, 92, 197, 20));
    dotsLabel2.setText(CertificateMessages.formatMessage(24070013, getWizard().getTerm(3)));
    dotsLabel2.setIconTextGap(4);
    dotsLabel2.setRequestFocusEnabled(true);
    dotsLabel2.setOpaque(false);
    dotsLabel2.setBorder(null);
    dotsLabel2.setForeground(Color.black);
    sizeLabel.setFont(new java.awt.Font("Dialog", 0, 14));
    sizeLabel.setForeground(Color.black);
    sizeLabel.setBorder(null);
    sizeLabel.setOpaque(false);
    sizeLabel.setRequestFocusEnabled(true);
    sizeLabel.setIconTextGap(4);
    sizeLabel.setText(CertificateMessages.getMessage(24070008));
    sizeLabel.setBounds(new Rectangle(627, 92, 153, 20));
    listTitleLabel.setFont(new java.awt.Font("Dialog", 0, 14));
    listTitleLabel.setBounds(new Rectangle(21, 134, 172, 20));
    listTitleLabel.setText(CertificateMessages.getMessage(24070014));
    listTitleLabel.setIconTextGap(4);
    listTitleLabel.setRequestFocusEnabled(true);
    listTitleLabel.setOpaque(false);
    listTitleLabel.setBorder(null);
    listTitleLabel.setForeground(Color.black);
    failCountLabel.setFont(new java.awt.Font("Dialog", 0, 14));
    failCountLabel.setForeground(Color.black);
    failCountLabel.setBorder(null);
    failCountLabel.setOpaque(false);
    failCountLabel.setRequestFocusEnabled(true);
    failCountLabel.setIconTextGap(4);
    failCountLabel.setText(CertificateMessages.getMessage(24070008));
    failCountLabel.setBounds(new Rectangle(220, 133, 200, 20));
    failTitleLabel.setBounds(new Rectangle(627, 133, 152, 20));
    failTitleLabel.setText(CertificateMessages.getMessage(24070008));
    failTitleLabel.setIconTextGap(4);
    failTitleLabel.setRequestFocusEnabled(true);
    failTitleLabel.setOpaque(false);
    failTitleLabel.setBorder(null);
    failTitleLabel.setForeground(Color.black);
    failTitleLabel.setFont(new java.awt.Font("Dialog", 0, 14));
    listHeaderLabel.setForeground(Color.black);
    listHeaderLabel.setBorder(null);
    listHeaderLabel.setOpaque(false);
    listHeaderLabel.setRequestFocusEnabled(true);
    listHeaderLabel.setIconTextGap(4);
    listHeaderLabel.setText(CertificateMessages.getMessage(24070015));
    listHeaderLabel.setBounds(new Rectangle(431, 133, 196, 20));
    listHeaderLabel.setFont(new java.awt.Font("Dialog", 0, 14));
    // The top panel holds the path and the button that changes the path. The middle panel holds
    // the scan counts, and the bottom panel holds the dossier controls, progress bar and traffic
    // light.
    add(topPanel3, null);
    topPanel3.add(titleLabel4, null);
    topPanel3.add(pathLabel, null);
    topPanel3.add(changeCountButton, null);
    bottomPanel.add(progressBar, null);
    bottomPanel.add(signedCountLabel, null);
    bottomPanel.add(signedTitleLabel, null);
    bottomPanel.add(countLabel, null);
    bottomPanel.add(countCombo, null);
    bottomPanel.add(chooseDocButton, null);
    bottomPanel.add(trafficLight, null);
    bottomPanel.add(validCountTitleLabel, null);
    bottomPanel.add(totalLabel, null);
    add(middlePanel, null);
    middlePanel.add(updateStatusButton, null);
    middlePanel.add(documentLabel, null);
    middlePanel.add(documentCountLabel, null);
    middlePanel.add(dotsLabel1, null);
    middlePanel.add(okCountLabel, null);
    middlePanel.add(totalCountLabel, null);
    middlePanel.add(sizeTitleLabel, null);
    middlePanel.add(optionLabel, null);
    middlePanel.add(dateLabel, null);
    middlePanel.add(listLabel, null);
    middlePanel.add(extraCountLabel, null);
    middlePanel.add(dotsLabel2, null);
    middlePanel.add(listTitleLabel, null);
    middlePanel.add(failCountLabel, null);
    middlePanel.add(listHeaderLabel, null);
    middlePanel.add(failTitleLabel, null);
    middlePanel.add(sizeLabel, null);
    add(bottomPanel, null);
    trafficLight.setIconResolver(buttonFactory.getResources());
    trafficLight.setNormalIconPath("gfx/ampel_aus.gif");
    // One listener instance serves all three buttons and tells them apart by event source.
    final ButtonListener buttonListener = new ButtonListener();
    changeCountButton.addActionListener(buttonListener);
    updateStatusButton.addActionListener(buttonListener);
    chooseDocButton.addActionListener(buttonListener);
  }

  /**
   * Each time the panel is shown, the count and extras areas start hidden. updateDisplay makes
   * them visible only after a scan succeeds, so a failed scan leaves them hidden.
   */
  @Override
  public void onShow() {
    middlePanel.setVisible(false);
    bottomPanel.setVisible(false);
    progressBar.setVisible(false);
    failTitleLabel.setVisible(false);
    listHeaderLabel.setVisible(false);
    failCountLabel.setVisible(false);
    listTitleLabel.setVisible(false);
    onResize();
    final ASecOptions options = (ASecOptions) getProcessMgr().getContext().getOptions();
    final int dossierCount = options.getDossierCount();
    final String countOption = options.getDossierCountOptions();
    // Splits the option on commas, semicolons and spaces. For example, "10, 25;50" gives the items
    // 10, 25 and 50, and because Integer.decode is used, "0x10" gives 16. A token that does not
    // parse is logged and skipped. The item matching the configured count is selected, and
    // otherwise the first added item stays selected.
    final StringTokenizer tokenizer = new StringTokenizer(countOption, ",; ");
    while (tokenizer.hasMoreTokens()) {
      final String token = tokenizer.nextToken();
      try {
        final Integer i = Integer.decode(token);
        countCombo.addItem(i);
        if (dossierCount == i.intValue()) {
          countCombo.setSelectedItem(i);
        }
      } catch (final Exception e) {
        Logger.logInfo("dossiercountoption " + token + " is no number");
      }
    }

    // A path already known to the wizard is rescanned from a reset state. If that fails, an error
    // dialog appears and the path is cleared, so the code falls through to asking the user.
    scanPath = getWizard().getScanPath();
    if (null != scanPath) {
      try {
        getWizard().resetScan();
        pathLabel.setText(scanPath.getAbsolutePath());
        updateDisplay();
      } catch (final Exception ex) {
        Logger.logException(ex);
        getWizard()
            .getContentView()
            .getDialogFactory()
            .createMessageDialog(getWizard().getContentView().getWindow(),
                CertificateMessages.getMessage(24070016) + ex).setVisible(true);
        scanPath = null;
      }
    }
    // keep asking until a scan path has been chosen or the user cancels
    if (null == scanPath) {
      boolean success = false;
      while (!success) {
        try {
          success = chooseScanPath();
          if (!success) {
            final String text = CertificateMessages.getMessage(24070017);
            getWizard().getContentView().getDialogFactory().createMessageDialog(getWizard().getContentView().getWindow(), text).setVisible(true);
            showMessage(text);
            return;
          }
        } catch (final Exception ex) {
          Logger.logException(ex);
          getWizard()
              .getContentView()
              .getDialogFactory()
              .createMessageDialog(getWizard().getContentView().getWindow(),
                  CertificateMessages.getMessage(24070016) + ex).setVisible(true);
        }
      }
    }
    // The option is given in seconds and the timer expects milliseconds, so 5 becomes 5000.
    final int scanPeriod = options.getRefreshSeconds() * 1000;
    scanTimer = new RefreshThread(this, scanPeriod, getWizard());
    scanTimer.start();
    // Set last, so that combo changes trigger rescans only once the path is scanned and the timer
    // is running.
    active = true;
  }

  /**
   * Synchronized on the panel so that calls from the timer, the buttons and the combo box cannot
   * interleave a scan with the label updates of another. A scan failure restores the normal cursor
   * before rethrowing it to the caller, which shows the dialog.
   */
  protected synchronized void updateDisplay() throws SecSignerException {
    setCursor(waitCursor);

    try {
      result = getWizard().scan(scanPath);
    } catch (final SecSignerException e) {
      setCursor(defaultCursor4);
      throw e;
    }
    final SignedFile[] files = result.getFiles();
    final int listCount = files.length;

    final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss",
        Locale.US);
    dateLabel.setText(sdf.format(result.getScanDate()));
    // The document total is the ok count plus the other count, so 7 and 3 show as 10.
    documentCountLabel.setText(Integer
        .toString(result.getOkCount() + result.getOtherCount()));
    totalLabel.setText(Integer.toString(listCount));
    okCountLabel.setText(Integer.toString(result.getOkCount()));
    listLabel.setText(Integer.toString(result.getOtherCount()));
    sizeLabel.setText(numberFormat.format(result.getTotalSize()));
    final int extraCount = result.getExtraCount();
    // With extra numbers 3 and 8, the count label shows 2 and the list label shows "3 8 ". When
    // there are no extras, the old texts stay but all four extras labels are hidden.
    final boolean hasExtras = 0 < extraCount;
    if (hasExtras) {
      failCountLabel.setText(Integer.toString(extraCount));
      final StringBuilder sb = new StringBuilder();
      for (final Integer num : result.getExtraNumbers()) {
        sb.append(num);
        sb.append(' ');
      }
      failTitleLabel.setText(sb.toString());
    }
    failTitleLabel.setVisible(hasExtras);
    listHeaderLabel.setVisible(hasExtras);
    failCountLabel.setVisible(hasExtras);
    listTitleLabel.setVisible(hasExtras);

    middlePanel.setVisible(true);
    bottomPanel.setVisible(true);

    // count signed files overall and within the selected dossier count
    final int dossierCount = getDossierCount();
    int totalSignedCount = 0;
    int dossierSignedCount = 0;
    for (int i = 0; i < files.length; ++i) {
      final SignedFile file = files[i];
      if (file.isSigned()) {
        ++totalSignedCount;
        if (i < dossierCount) {
          ++dossierSignedCount;
        }
      }
    }
    totalCountLabel.setText(Integer.toString(totalSignedCount));
    signedCountLabel.setText(Integer.toString(dossierSignedCount));
    // The big number and its title are hidden when no file inside the dossier is signed.
    final boolean anySigned = 0 < dossierSignedCount;
    signedCountLabel.setVisible(anySigned);
    signedTitleLabel.setVisible(anySigned);

    // traffic light: red = nothing scanned, yellow = fewer than a dossier, green = ready
    String imagePath;
    // With a dossier count of 25, an empty list gives red, 10 files give yellow, and 25 or more
    // give green, or blinking yellow if any of the first 25 are already signed. Automatic refresh
    // keeps running until the list reaches the dossier count and stops once it does, so a full
    // dossier is not rescanned behind the user's back.
    if (0 == listCount) {
      chooseDocButton.setVisible(false);
      chooseDocButton.requestFocus();
      imagePath = "gfx/ampel_rot.gif";
      if (null != scanTimer) {
        scanTimer.setRefreshEnabled(true);
      }
    } else if (listCount < dossierCount) {
      chooseDocButton.setVisible(true);
      chooseDocButton.requestFocus();
      imagePath = "gfx/ampel_gelb.gif";
      if (null != scanTimer) {
        scanTimer.setRefreshEnabled(true);
      }
    } else {
      chooseDocButton.setVisible(true);
      if (anySigned) {
        imagePath = "gfx/ampel_gelbblinkend.gif";
      } else {
        imagePath = "gfx/ampel_gruen.gif";
      }
      if (null != scanTimer) {
        scanTimer.setRefreshEnabled(false);
      }
    }
    trafficLight.setNormalIconPath(imagePath);
    setCursor(defaultCursor4);
  }

  /**
   * Returns the selected combo value. It falls back to 25 and logs the case when nothing is
   * selected, which happens when no option token was a valid number.
   */
  private final int getDossierCount() {
    final Integer count = (Integer) countCombo.getSelectedItem();
    if (null == count) {
      Logger.logInfo("no dossier count selected");
      return 25;
    }
    return count.intValue();
  }

  /**
   * Entry point for the status button, which needs errors shown rather than thrown. Any failure is
   * logged and shown as the standard error message followed by the exception text.
   */
  final void updateDisplaySafely() {
    try {
      updateDisplay();
    } catch (final Exception e) {
      Logger.logException(e);
      getWizard()
          .getContentView()
          .getDialogFactory()
          .createMessageDialog(getWizard().getContentView().getWindow(),
              CertificateMessages.getMessage(24070016) + e).setVisible(true);
    }
  }

  /**
   * Starts a new thread on each call. onSignClicked makes sure only one runs at a time by checking
   * and setting the signing flag first.
   */
  private final void startSigning() {
    new SignThread(this).start();
  }

  /**
   * The bar's maximum is the number of files being signed, set by SignThread, and the bar model
   * keeps the value within its range, while the text always shows the raw position.
   */
  protected void setProgress(final int position) {
    progressBar.setValue(position);
    progressBar.setString(Integer.toString(position));
  }

  /**
   * Used by the path button. The returned success flag is ignored, so a cancelled dialog keeps the
   * previous path and display.
   */
  final void chooseScanPathSafely() {
    try {
      chooseScanPath();
    } catch (final Exception e) {
      Logger.logException(e);
      getWizard()
          .getContentView()
          .getDialogFactory()
          .createMessageDialog(getWizard().getContentView().getWindow(),
              CertificateMessages.getMessage(24070016) + e).setVisible(true);
    }
  }

  /**
   * The change button stays disabled while the directory dialog is open, and is enabled again on
   * both the cancel path and the success path. If updateDisplay throws, the button is enabled again
   * as well.
   */
  private final boolean chooseScanPath() throws SecSignerException {
    changeCountButton.setEnabled(false);

    // A null return means the user closed the directory dialog without choosing.
    final File file = getWizard().selectScanDirectory();
    if (null == file) {
      Logger.logInfo("no scanner path chosen");
      changeCountButton.setEnabled(true);
      return false;
    }
    // The new path is stored and shown before the scan, so it stays selected even if the scan
    // throws.
    scanPath = file;
    getWizard().resetScan();
    pathLabel.setText(scanPath.getAbsolutePath());
    try {
      updateDisplay();
    } finally {
      changeCountButton.setEnabled(true);
    }
    return true;
  }

  class ButtonListener implements ActionListener {
    @Override
    public void actionPerformed(final ActionEvent e) {
      final Object src = e.getSource();
      // Sources are compared by identity of the button objects built in buildLayout, and the
      // button named changeCountButton triggers a new path choice.
      if (src.equals(updateStatusButton)) {
        updateDisplaySafely();
      } else if (src.equals(changeCountButton)) {
        chooseScanPathSafely();
      } else if (src.equals(chooseDocButton)) {
        onSignClicked();
      }
    }
  }

  /**
   * Ignores the click while a signing run is active or when no scan result exists, including after
   * a successful run has cleared it. The timer is stopped and set to null so it no longer rescans
   * during signing, and active is cleared so combo changes are ignored too.
   */
  final void onSignClicked() {
    if (signing || null == result) {
      return;
    }
    signing = true;
    active = false;
    if (null != scanTimer) {
      scanTimer.requestStop();
      scanTimer = null;
    }

    startSigning();
  }

  /**
   * Signs the first files of the current result off the Swing thread, then saves them and moves
   * the wizard on according to the outcome.
   */
  class SignThread extends Thread {
    private ScanStatusPanel owner;

    public SignThread(final ScanStatusPanel owner) {
      this.owner = owner;
    }

    @Override
    public void run() {
      setCursor(waitCursor);
      final int dossierCount = getDossierCount();
      final SignedFile[] allFiles = result.getFiles();
      // Signs at most one dossier, so a count of 25 with 10 files signs 10, and the progress bar's
      // maximum matches this number.
      final int signCount = Math.min(dossierCount, allFiles.length);
      progressBar.setMaximum(signCount);
      progressBar.setVisible(true);

      boolean allOk = false;
      boolean anySigned = false;
      try {
        // The panel is passed along with the files and the count, so the wizard can call it back
        // while it signs.
        final SignedFile[] signedFiles = getWizard().sign(allFiles, signCount,
            owner);
        getWizard().saveSigned(signedFiles);
        allOk = true;
        // The outcome depends on whether at least one file in the returned array reports itself as
        // signed.
        for (final SignedFile signedFile : signedFiles) {
          if (signedFile.isSigned()) {
            anySigned = true;
            break;
          }
        }
      } catch (final SecSignerException e) {
        // On failure, the error is shown both as a dialog with the exception text and as a panel
        // message. The signing flag is cleared so another attempt is possible, while the timer
        // stays stopped and active stays false.
        Logger.logException(e);
        final String text = CertificateMessages.formatMessage(24070018,
            getWizard().getTerm(0));
        getWizard().getContentView().getDialogFactory().createMessageDialog(getWizard().getContentView().getWindow(),
            text + e).setVisible(true);
        showMessage(text);
        signing = false;
        return;
      }

      setCursor(defaultCursor4);

      if (allOk) {
        // Clearing the result releases the scanned file list before the wizard moves on, and it
        // makes further sign clicks return early.
        result = null;
        System.gc();
        // If anything was signed, the wizard runs its next action, and otherwise it selects the
        // "Sign" process.
        if (anySigned) {
          runNextAction();
        } else {
          selectProcess("Sign");
        }
      }
      signing = false;
    }
  }

  /**
   * Forwards selection changes of the dossier-count box. A change of selection delivers both a
   * deselect and a select event, and each of them reaches onDossierCountChanged.
   */
  class DossierCountListener implements ItemListener {
    @Override
    public void itemStateChanged(final ItemEvent e) {
      final Object src = e.getSource();
      if (src.equals(countCombo)) {
        onDossierCountChanged();
      }
    }
  }

  /**
   * Changing the count rescans the directory, because the signed counts, the button visibility and
   * the traffic light all depend on the count. Nothing happens before onShow has finished or while
   * signing is under way.
   */
  final void onDossierCountChanged() {
    if (active) {
      try {
        updateDisplay();
      } catch (final Exception e) {
        Logger.logException(e);
        getWizard()
            .getContentView()
            .getDialogFactory()
            .createMessageDialog(getWizard().getContentView().getWindow(),
                CertificateMessages.getMessage(24070016) + e).setVisible(true);
      }
    }
  }
}
