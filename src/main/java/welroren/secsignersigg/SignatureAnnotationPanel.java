/*
 * Wizard page where the user sets, per signature record, how a visible PDF signature annotation
 * looks and where it sits, and stores the result as a PDFAnnotationDataItem on each record.
 * initLayout builds the absolutely placed controls. onShow takes defaults from ConfigOptions, lets
 * a per-user file override them, collects the records and shows the first signable PDF. Each
 * document passes through applyAnnotation (record or defaults into fields) and refreshDocument
 * (fields into controls, overlap check). On leaving, canProceed and saveCurrentAnnotation move
 * controls back into fields, then into the record and the file. The current-value fields and their
 * Default-named twins are the state these steps share.
 */
package welroren.secsignersigg;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import welroren.pdf.PDFAnnotationDataItem;

/**
 * initLayout, onShow, canProceed and onForwardClicked are the WizardDialog hooks. The forward step
 * is taken only after each record without an annotation item has been given one built from the
 * defaults.
 */
public class SignatureAnnotationPanel extends WizardDialog {

	/**
	 * Path of the per-user settings file, set in onShow under the application's config directory;
	 * getLastUserSetting reads it and writeUserInput rewrites it on each save.
	 */
	private String m_sFileName;
	private SignerApplication m_signerApplication;
	private ConfigOptions m_signerSettings;
	/**
	 * Set by refreshDocument when a document is parsed and not cleared when another document is
	 * shown; validateAnnotation tests overlaps against it.
	 */
	private PdfDocument m_panelPdfDocument;
	private String m_sLocation;
	private String m_sDefaultLocation;
	private String m_sReason;
	private String m_sDefaultReason;
	private boolean m_fIsShowFullName = true;
	private boolean m_fDefaultIsShowFullName = true;
	private boolean m_fIsShowTime = true;
	private boolean m_fIsPending = true;
	private int m_iWidth;
	private int m_iDefaultWidth = 220;
	private int m_iHeight;
	private int m_iDefaultHeight = 70;
	/**
	 * Signature position: 1 to 18 selects a standard cell from the three combo boxes, and any
	 * other value is the pixel encoding built by fetchPixelFields.
	 */
	private int m_iPosition = 6;
	private int m_iDefaultPosition = 6;
	/**
	 * Form field name from the settings, written into an annotation item only when the record had
	 * none before.
	 */
	private String m_sOutlineName;
	/**
	 * Background image bytes for the current document; null means no image, which
	 * saveCurrentAnnotation logs as [standard].
	 */
	private byte[] m_bImageBytes;
	private byte[] m_bDefaultImageBytes;
	private boolean m_fHasImageText = true;
	private boolean m_fDefaultHasImageText = true;
	private String m_sImageName;
	private String m_sDefaultImageName;
	private String m_sDefaultImageDirectory;
	private String m_sImageToolTip;
	private boolean m_fDisplayAnnotation = true;
	private boolean m_fDefaultDisplayAnnotation = true;
	private boolean m_fTransparent = false;
	private boolean m_fDefaultTransparent = false;
	private boolean m_fStandardPosition = true;
	/**
	 * True when the current document has no background image; it hides the suppress button and
	 * makes writeUserInput store blank image entries.
	 */
	private boolean m_fIsSuppressImage = false;
	private boolean m_fAddLabels = true;
	private boolean m_fDefaultAddLabels = true;
	/**
	 * Records from the MultiSignProcess, fetched once in onShow; each one ends up holding its own
	 * annotation item.
	 */
	private SignatureRecord[] m_signatureRecords;
	/**
	 * Index of the shown record, -1 until showDocument first succeeds; saveCurrentAnnotation does
	 * nothing while it is out of range.
	 */
	private int m_iCurrentDocumentIndex = -1;
	private int m_iDocuments = 0;
	/**
	 * Per record: signature format type 3 and bytes that StringUtil.isPdf accepts. Only these
	 * records are parsed, and only these are visited by the arrow buttons.
	 */
	private boolean[] m_fDocumentWithSignature;
	/**
	 * Per record: set once its PDF has been parsed without an exception, so each document is
	 * parsed at most once.
	 */
	private boolean[] m_fDocumentParsed;
	/**
	 * Lowest and highest flagged indexes. With no flagged record, onShow leaves them at document
	 * count minus one and zero.
	 */
	private int m_iFirstDocument = 0;
	private int m_iLastDocument = 0;

	private JLabel m_jlFileName = new JLabel();
	private JLabel m_jlLocation = new JLabel();
	private JTextField m_jtfLocation = new JTextField();
	private JLabel m_jlReason = new JLabel();
	private JTextField m_jtfReason = new JTextField();
	private JLabel m_jlSize = new JLabel();
	/**
	 * The page shows the width and height editors only when the settings allow editing dimensions.
	 * refreshDocument fills them in either case, so canProceed reads back the values last shown.
	 */
	private JFormattedTextField m_jftfWidth = new JFormattedTextField(NumberFormat.getNumberInstance());
	private JFormattedTextField m_jftfHeight = new JFormattedTextField(NumberFormat.getNumberInstance());
	private JCheckBox m_jcbShowFullName = new JCheckBox();
	private JLabel m_jlPosition = new JLabel();
	/**
	 * Selected indexes p1 (0..2), p2 (0..1) and p3 (0..2) map to position 6*p1 + 3*p2 + p3 + 1;
	 * for example 1, 1, 2 gives 12 and 2, 0, 0 gives 13.
	 */
	private JComboBox<String> m_jcbPosition1 = new JComboBox<>();
	private JComboBox<String> m_jcbPosition2 = new JComboBox<>();
	private JComboBox<String> m_jcbPosition3 = new JComboBox<>();
	private JLabel m_jlImageSize = new JLabel();
	private IconButton m_jpbChooseImage;
	private JLabel m_jlImageName = new JLabel();
	private JCheckBox m_jcbHasImageText = new JCheckBox();
	private IconButton m_jpbSuppressImage;
	private ImageLabel m_jlArrow1 = new ImageLabel();
	private ImageLabel m_jlArrow2 = new ImageLabel();
	private JCheckBox m_jcbDisplayAnnotation = new JCheckBox();
	private JCheckBox m_jcbAddLabels = new JCheckBox();
	private JCheckBox m_jcbTransparent = new JCheckBox();
	/**
	 * Positioning method: index 0 shows the combo boxes, 1 shows the pixel fields, and 2 opens the
	 * PdfPositionDialog and then switches to 1.
	 */
	private JComboBox<String> m_jcbPositioningMethod = new JComboBox<>();

	private JLabel m_jlWholePixel = new JLabel();
	private JLabel m_jlInexactError = new JLabel();
	private JLabel m_jlInexactWarning = new JLabel();
	/**
	 * Pixel position fields: a whole part, a two-digit part and a hundredths part. The whole field
	 * may instead hold the negative marker text from getString(10120034).
	 */
	private JFormattedTextField m_jftfWholePixel = new JFormattedTextField(NumberFormat.getNumberInstance());
	private JFormattedTextField m_jftfExactPixel = new JFormattedTextField(NumberFormat.getNumberInstance());
	private JFormattedTextField m_jftf100thPixel = new JFormattedTextField(NumberFormat.getNumberInstance());

	private JLabel m_jlDocumentIndex = new JLabel();
	private JFormattedTextField m_jtfDocumentIndex = new JFormattedTextField(NumberFormat.getNumberInstance());
	private JLabel m_jlSeparator = new JLabel();
	private JLabel m_jlDocumentMaxIndex = new JLabel();
	/**
	 * Holds the navigation controls; onShow shows it only when it finds more than one flagged PDF.
	 */
	private JPanel m_jpScrollerPanel = new JPanel();
	private IconButton m_jpbToTop = new IconButton();
	private IconButton m_jpbUp = new IconButton();
	private IconButton m_jpbDown = new IconButton();
	private IconButton m_jpbToBottom = new IconButton();

	@Override
	public void initLayout() {
		// The owner and its settings are fetched before super.initLayout and addContent because
		// addContent reads the annotation size from m_signerSettings.
		m_signerApplication = getSecSignerProcessMgr().getOwner();
		m_signerSettings = m_signerApplication.getSettings();
		super.initLayout();
		addContent();
	}

	private final void addContent() {
		// With a null layout every control is placed by setBounds or setLocation, and cX and cY
		// track the running position.
		setLayout(null);
		ResourceJar imageResolver = theme.getResources();

		m_jpbChooseImage = theme.createTextButton(getString(10120014), 130);
		m_jpbSuppressImage = theme.createTextButton(getString(10120032), 80);
		m_jlArrow1.setBounds(0, 34, 13, 11);
		add(m_jlArrow1);
		m_jlFileName.setFont(normalFont);
		m_jlFileName.setBounds(15, 30, 180, 20);
		m_jlFileName.setForeground(dialogForegroundColor);
		add(m_jlFileName);

		m_jlArrow2.setBounds(0, 63, 13, 11);
		add(m_jlArrow2);
		m_jcbDisplayAnnotation.setBounds(15, 60, 450, 16);
		m_jcbDisplayAnnotation.setFont(normalFont);
		m_jcbDisplayAnnotation.setBackground(dialogBackgroundColor);
		m_jcbDisplayAnnotation.setForeground(dialogForegroundColor);
		m_jcbDisplayAnnotation.setText(getString(10120000));
		add(m_jcbDisplayAnnotation);

		// The navigation strip is laid out left to right in its own panel: 20-wide buttons, a
		// 65-wide label, the index field with a 35 step, separator and maximum count, then the two
		// forward buttons.
		int buttonSize = 20;
		int cX = 0;
		m_jpbToTop.setText("|<");
		m_jpbToTop.setResolver(imageResolver);
		m_jpbToTop.setIconKey("gfx/scroll_to_begin.gif");
		m_jpbToTop.setDisabledKey("gfx/scroll_to_begin_disabled.gif");
		m_jpbToTop.setBounds(cX, 0, buttonSize, buttonSize);
		cX += buttonSize;
		m_jpbUp.setText("<");
		m_jpbUp.setResolver(imageResolver);
		m_jpbUp.setIconKey("gfx/scroll_left.gif");
		m_jpbUp.setDisabledKey("gfx/scroll_left_disabled.gif");
		m_jpbUp.setBounds(cX, 0, buttonSize, buttonSize);
		cX += buttonSize;
		m_jlDocumentIndex.setText(CertificateMessages.getMessage(10400003) + ":");
		m_jlDocumentIndex.setBounds(cX, 0, 65, buttonSize);
		cX += 65;
		m_jtfDocumentIndex.setBackground(dialogBackgroundColor);
		m_jtfDocumentIndex.setForeground(dialogForegroundColor);
		m_jtfDocumentIndex.setFont(normalFont);
		m_jtfDocumentIndex.setBounds(cX, 0, 30, buttonSize);
		cX += 35;
		m_jlSeparator.setBackground(dialogBackgroundColor);
		m_jlSeparator.setForeground(dialogForegroundColor);
		m_jlSeparator.setFont(normalFont);
		m_jlSeparator.setText(CertificateMessages.getMessage(10400004));
		m_jlSeparator.setBounds(cX, 0, 30, buttonSize);
		cX += 35;
		m_jlDocumentMaxIndex.setBackground(dialogBackgroundColor);
		m_jlDocumentMaxIndex.setForeground(dialogForegroundColor);
		m_jlDocumentMaxIndex.setFont(normalFont);
		m_jlDocumentMaxIndex.setBounds(cX, 0, 30, buttonSize);
		cX += 30;
		m_jpbDown.setText(">");
		m_jpbDown.setResolver(imageResolver);
		m_jpbDown.setIconKey("gfx/scroll_right.gif");
		m_jpbDown.setDisabledKey("gfx/scroll_right_disabled.gif");
		m_jpbDown.setBounds(cX, 0, buttonSize, buttonSize);
		cX += buttonSize;
		m_jpbToBottom.setText(">|");
		m_jpbToBottom.setResolver(imageResolver);
		m_jpbToBottom.setIconKey("gfx/scroll_to_end.gif");
		m_jpbToBottom.setDisabledKey("gfx/scroll_to_end_disabled.gif");
		m_jpbToBottom.setBounds(cX, 0, buttonSize, buttonSize);
		m_jpScrollerPanel.setLayout(null);
		m_jpScrollerPanel.setBounds(280, 30, 320, buttonSize);
		m_jpScrollerPanel.add(m_jpbToTop);
		m_jpScrollerPanel.add(m_jpbUp);
		m_jpScrollerPanel.add(m_jlDocumentIndex);
		m_jpScrollerPanel.add(m_jtfDocumentIndex);
		m_jpScrollerPanel.add(m_jlSeparator);
		m_jpScrollerPanel.add(m_jlDocumentMaxIndex);
		m_jpScrollerPanel.add(m_jpbDown);
		m_jpScrollerPanel.add(m_jpbToBottom);
		m_jpScrollerPanel.setBackground(dialogBackgroundColor);
		m_jpScrollerPanel.setVisible(false);
		add(m_jpScrollerPanel);

		// The main form starts below the file name row; rows advance by 25 within a group and by
		// 35 between groups.
		int cY = 90;
		m_jlLocation.setFont(normalFont);
		m_jlLocation.setBounds(15, cY, 180, 20);
		m_jlLocation.setForeground(dialogForegroundColor);
		m_jlLocation.setText(getString(10120002));
		add(m_jlLocation);
		m_jtfLocation.setFont(normalFont);
		m_jtfLocation.setBounds(200, cY, 320, 20);
		add(m_jtfLocation);
		cY += 25;
		m_jlReason.setFont(normalFont);
		m_jlReason.setBounds(15, cY, 180, 20);
		m_jlReason.setForeground(dialogForegroundColor);
		m_jlReason.setText(getString(10120003));
		add(m_jlReason);
		m_jtfReason.setFont(normalFont);
		m_jtfReason.setBounds(200, cY, 320, 20);
		add(m_jtfReason);
		cY += 35;
		cX = 15;
		m_jcbShowFullName.setFont(normalFont);
		m_jcbShowFullName.setForeground(dialogForegroundColor);
		m_jcbShowFullName.setBackground(dialogBackgroundColor);
		m_jcbShowFullName.setBounds(cX, cY, 200, 20);
		m_jcbShowFullName.setText(getString(10120023));
		m_jcbShowFullName.setToolTipText(getString(10120023));
		add(m_jcbShowFullName);

		cX += 195;
		m_jcbAddLabels.setFont(normalFont);
		m_jcbAddLabels.setForeground(dialogForegroundColor);
		m_jcbAddLabels.setBackground(dialogBackgroundColor);
		m_jcbAddLabels.setText(getString(10120040));
		m_jcbAddLabels.setToolTipText(getString(10120040));
		m_jcbAddLabels.setBounds(cX, cY, 135, 20);
		add(m_jcbAddLabels);

		cX += 130;
		m_jcbTransparent.setFont(normalFont);
		m_jcbTransparent.setForeground(dialogForegroundColor);
		m_jcbTransparent.setBackground(dialogBackgroundColor);
		m_jcbTransparent.setText(getString(10120017));
		m_jcbTransparent.setToolTipText(getString(10120017));
		m_jcbTransparent.setBounds(cX, cY, 195, 20);
		add(m_jcbTransparent);
		cY += 35;
		m_jlPosition.setFont(normalFont);
		m_jlPosition.setBounds(15, cY, 180, 20);
		m_jlPosition.setForeground(dialogForegroundColor);
		m_jlPosition.setText(getString(10120004));
		add(m_jlPosition);
		m_jcbPositioningMethod.setBounds(200, cY, 150, 18);
		m_jcbPositioningMethod.setFont(normalFont);
		m_jcbPositioningMethod.setBackground(dialogBackgroundColor);
		m_jcbPositioningMethod.setForeground(dialogForegroundColor);
		m_jcbPositioningMethod.addItem(getString(10120027));
		m_jcbPositioningMethod.addItem(getString(10120041));
		m_jcbPositioningMethod.addItem(getString(10120042));
		add(m_jcbPositioningMethod);

		cY += 25;
		m_jcbPosition1.setFont(normalFont);
		m_jcbPosition1.setBounds(200, cY, 150, 20);
		m_jcbPosition1.setBackground(dialogBackgroundColor);
		m_jcbPosition1.setForeground(dialogForegroundColor);
		m_jcbPosition1.addItem(getString(10120005));
		m_jcbPosition1.addItem(getString(10120006));
		m_jcbPosition1.addItem(getString(10120033));
		add(m_jcbPosition1);
		m_jcbPosition2.setFont(normalFont);
		m_jcbPosition2.setBounds(200, cY + 25, 150, 20);
		m_jcbPosition2.setBackground(dialogBackgroundColor);
		m_jcbPosition2.setForeground(dialogForegroundColor);
		m_jcbPosition2.addItem(getString(10120007));
		m_jcbPosition2.addItem(getString(10120008));
		add(m_jcbPosition2);
		m_jcbPosition3.setFont(normalFont);
		m_jcbPosition3.setBounds(200, cY + 50, 150, 20);
		m_jcbPosition3.setBackground(dialogBackgroundColor);
		m_jcbPosition3.setForeground(dialogForegroundColor);
		m_jcbPosition3.addItem(getString(10120009));
		m_jcbPosition3.addItem(getString(10120010));
		m_jcbPosition3.addItem(getString(10120011));
		add(m_jcbPosition3);

		// The pixel controls share rows with the combo boxes and start hidden, and changeViewMode
		// swaps the two sets. The exact and hundredth fields start at 0 and the whole field at 1,
		// the same fallbacks fetchPixelFields uses.
		m_jlInexactError.setFont(normalFont);
		m_jlInexactError.setBounds(15, cY, 300, 20);
		m_jlInexactError.setBackground(dialogBackgroundColor);
		m_jlInexactError.setForeground(dialogForegroundColor);
		m_jlInexactError.setText(getString(10120025));
		m_jlInexactError.setVisible(false);
		add(m_jlInexactError);
		m_jftfExactPixel.setFont(normalFont);
		m_jftfExactPixel.setBounds(315, cY, 35, 20);
		m_jftfExactPixel.setBackground(dialogBackgroundColor);
		m_jftfExactPixel.setForeground(dialogForegroundColor);
		m_jftfExactPixel.setText("0");
		m_jftfExactPixel.setVisible(false);
		add(m_jftfExactPixel);

		cY += 25;
		m_jlInexactWarning.setFont(normalFont);
		m_jlInexactWarning.setBounds(15, cY, 300, 20);
		m_jlInexactWarning.setBackground(dialogBackgroundColor);
		m_jlInexactWarning.setForeground(dialogForegroundColor);
		m_jlInexactWarning.setText(getString(10120026));
		m_jlInexactWarning.setVisible(false);
		add(m_jlInexactWarning);
		m_jftf100thPixel.setFont(normalFont);
		m_jftf100thPixel.setBounds(315, cY, 35, 20);
		m_jftf100thPixel.setBackground(dialogBackgroundColor);
		m_jftf100thPixel.setForeground(dialogForegroundColor);
		m_jftf100thPixel.setText("0");
		m_jftf100thPixel.setVisible(false);
		add(m_jftf100thPixel);

		cY += 25;
		m_jlWholePixel.setFont(normalFont);
		m_jlWholePixel.setBounds(15, cY, 300, 20);
		m_jlWholePixel.setBackground(dialogBackgroundColor);
		m_jlWholePixel.setForeground(dialogForegroundColor);
		m_jlWholePixel.setText(getString(10120018));
		m_jlWholePixel.setVisible(false);
		add(m_jlWholePixel);
		m_jftfWholePixel.setFont(normalFont);
		m_jftfWholePixel.setBounds(315, cY, 35, 20);
		m_jftfWholePixel.setBackground(dialogBackgroundColor);
		m_jftfWholePixel.setForeground(dialogForegroundColor);
		m_jftfWholePixel.setText("1");
		m_jftfWholePixel.setVisible(false);
		add(m_jftfWholePixel);

		cY += 35;

		// The defaults are seeded from the current fields. onShow later overwrites them
		// from the settings and the saved file.
		m_iWidth = m_signerSettings.getPdfAnnotationWidth();
		m_iHeight = m_signerSettings.getPdfAnnotationHeight();
		setDefaultValues();
		// The size editors take a row only when editing is allowed; without them the image row
		// sits 35 higher.
		if (m_signerSettings.isEditPdfAnnotationDimension()) {
			m_jlSize.setFont(normalFont);
			m_jlSize.setBounds(15, cY, 300, 20);
			m_jlSize.setBackground(dialogBackgroundColor);
			m_jlSize.setForeground(dialogForegroundColor);
			m_jlSize.setText(getString(10120043));
			m_jlSize.setVisible(true);
			add(m_jlSize);
			m_jftfWidth.setFont(normalFont);
			m_jftfWidth.setBounds(315, cY, 35, 20);
			m_jftfWidth.setBackground(dialogBackgroundColor);
			m_jftfWidth.setForeground(dialogForegroundColor);
			m_jftfWidth.setText(String.valueOf(m_iWidth));
			m_jftfWidth.setVisible(true);
			add(m_jftfWidth);
			m_jftfHeight.setFont(normalFont);
			m_jftfHeight.setBounds(365, cY, 35, 20);
			m_jftfHeight.setBackground(dialogBackgroundColor);
			m_jftfHeight.setForeground(dialogForegroundColor);
			m_jftfHeight.setText(String.valueOf(m_iHeight));
			m_jftfHeight.setVisible(true);
			add(m_jftfHeight);

			cY += 35;
		}

		m_jlImageSize.setFont(normalFont);
		m_jlImageSize.setBounds(15, cY, 183, 24);
		m_jlImageSize.setForeground(dialogForegroundColor);
		// The label shows the size taken from the settings here; refreshDocument rewrites it with
		// each document's width and height.
		m_jlImageSize.setText("Image (JPG, " + m_iWidth + "x" + m_iHeight + " Pixel):");
		add(m_jlImageSize);
		m_jpbChooseImage.setLocation(200, cY);
		add(m_jpbChooseImage);

		m_jlImageName.setFont(normalFont);
		m_jlImageName.setBounds(332, cY, 108, 24);
		m_jlImageName.setForeground(dialogForegroundColor);
		add(m_jlImageName);
		m_jpbSuppressImage.setLocation(440, cY);
		// Starts hidden; refreshDocument shows it when the current document has an image.
		m_jpbSuppressImage.setVisible(false);
		add(m_jpbSuppressImage);

		cY += 35;
		m_jcbHasImageText.setFont(normalFont);
		m_jcbHasImageText.setBackground(dialogBackgroundColor);
		m_jcbHasImageText.setForeground(dialogForegroundColor);
		m_jcbHasImageText.setText(getString(10120031));
		m_jcbHasImageText.setToolTipText(getString(10120031));
		m_jcbHasImageText.setBounds(15, cY, 550, 16);
		add(m_jcbHasImageText);

		m_jlArrow1.setIconResolver(imageResolver);
		m_jlArrow1.setNormalIconPath("gfx/pfeil.gif");
		m_jlArrow2.setIconResolver(imageResolver);
		m_jlArrow2.setNormalIconPath("gfx/pfeil.gif");

		// One dispatcher serves the buttons, checkboxes and index field by comparing the event
		// source. The positioning combo gets an item listener instead, so it reacts to selection
		// changes made in code too.
		ActionDispatcher actionDispatcher = new ActionDispatcher();
		m_jpbChooseImage.addActionListener(actionDispatcher);
		m_jcbDisplayAnnotation.addActionListener(actionDispatcher);
		m_jcbHasImageText.addActionListener(actionDispatcher);
		m_jpbSuppressImage.addActionListener(actionDispatcher);
		m_jcbPositioningMethod.addItemListener(new ViewModeListener());
		m_jpbToTop.addActionListener(actionDispatcher);
		m_jpbUp.addActionListener(actionDispatcher);
		m_jpbDown.addActionListener(actionDispatcher);
		m_jpbToBottom.addActionListener(actionDispatcher);
		m_jtfDocumentIndex.addActionListener(actionDispatcher);
	}

	@Override
	public void onShow() {
		setSize(650, 550);
		super.onShow();

		// Defaults come from ConfigOptions first. When the saved file passes its check,
		// getLastUserSetting replaces them, using its own fallbacks for empty entries rather than
		// these values.
		m_fDefaultDisplayAnnotation = m_signerSettings.isAddPdfAnnotation();
		m_iDefaultPosition = m_signerSettings.getPdfAnnotationPosition();
		m_fDefaultIsShowFullName = m_signerSettings.isPdfAnnotationShowDate();
		m_fDefaultAddLabels = m_signerSettings.isPdfAnnotationShowLabels();
		m_fDefaultTransparent = m_signerSettings.isPdfAnnotationTransparentBg();
		m_sDefaultLocation = m_signerSettings.getPdfAnnotationLocation();
		m_sDefaultReason = m_signerSettings.getPdfAnnotationReason();
		m_sOutlineName = m_signerSettings.getPdfAnnotationFormFieldName();

		m_sFileName = m_signerApplication.getConfigDir() + File.separator + "pdfSigAnnotationData.base64";
		getLastUserSetting();

		MultiSignProcess multiSignProcess = (MultiSignProcess) getSecSignerProcessMgr();

		// Records are collected on the first call only, so later calls keep the arrays and the
		// per-document parsed flags.
		if (null == m_signatureRecords) {
			m_signatureRecords = multiSignProcess.getSignatureRecords();
			m_iDocuments = null != m_signatureRecords ? m_signatureRecords.length : 0;
			m_jlDocumentMaxIndex.setText("" + m_iDocuments);
			m_fDocumentWithSignature = new boolean[m_iDocuments];
			m_fDocumentParsed = new boolean[m_iDocuments];
			int iPdfDocuments = 0;
			// first starts at the top index and last at zero so the loop can narrow them to the
			// flagged range; with flags F,T,F,T the result is first 1 and last 3.
			m_iFirstDocument = m_iDocuments - 1;
			m_iLastDocument = 0;
			for (int i = 0; i < m_iDocuments; ++i) {
				byte[] bPdfDocument = m_signatureRecords[i].getDocument();
				m_fDocumentWithSignature[i] = m_signatureRecords[i].getSignatureFormatType() == 3 && StringUtil.isPdf(bPdfDocument);
				if (m_fDocumentWithSignature[i]) {
					if (i < m_iFirstDocument)
						m_iFirstDocument = i;
					if (i > m_iLastDocument)
						m_iLastDocument = i;
					++iPdfDocuments;
				}
			}
			// With zero or one flagged PDF the strip stays hidden, so nextDocumentWithSignature is
			// reached only when there are at least two.
			m_jpScrollerPanel.setVisible(iPdfDocuments > 1);
		}

		// With no records, first is -1 and showDocument returns at once. If the first document is
		// already current, showDocument also returns and the fields keep their values.
		showDocument(m_iFirstDocument);
	}

	// Reads the settings stored by writeUserInput; a file with an unexpected number of entries is deleted.
	private final void getLastUserSetting() {
		// A file of 9 to 19 entries is accepted; entries past the end of a shorter file count as
		// empty.
		byte[][] bUserInput = null;
		File file = new File(m_sFileName);
		bUserInput = file.exists() ? FileUtils.readLines(file) : null;
		if (null != bUserInput && bUserInput.length >= 9 && bUserInput.length <= 19) {

			// Marks which entries exist and are non-empty; each value below falls back to a
			// default when its mark is false.
			boolean[] fDocumentParsed = new boolean[19];
			for (int i = 0; i < 19; ++i)
				fDocumentParsed[i] = bUserInput.length > i && null != bUserInput[i] && bUserInput[i].length > 0;

			m_sDefaultLocation = !fDocumentParsed[0] ? null : new String(bUserInput[0], StandardCharsets.UTF_8);
			m_sDefaultReason = !fDocumentParsed[1] ? null : new String(bUserInput[1], StandardCharsets.UTF_8);
			// A missing position becomes 0, which refreshDocument treats as a pixel position and
			// leaves the pixel fields unchanged.
			m_iDefaultPosition = !fDocumentParsed[2] ? 0 : Integer.parseInt(new String(bUserInput[2], StandardCharsets.UTF_8));
			m_sDefaultImageDirectory = !fDocumentParsed[3] ? null : new String(bUserInput[3], StandardCharsets.UTF_8);
			m_sDefaultImageName = !fDocumentParsed[4] ? null : new String(bUserInput[4], StandardCharsets.UTF_8);
			// A flag that has no entry reads as true; a stored entry is true only if its text is
			// true, ignoring case. Transparency alone falls back to false. Entries 5 to 8, 11, 13
			// and 14 are not read.
			m_fDefaultDisplayAnnotation = !fDocumentParsed[9] || new String(bUserInput[9], StandardCharsets.UTF_8).equalsIgnoreCase("true");
			m_fDefaultHasImageText = !fDocumentParsed[10] || new String(bUserInput[10], StandardCharsets.UTF_8).equalsIgnoreCase("true");
			m_fDefaultTransparent = fDocumentParsed[12] ? new String(bUserInput[12], StandardCharsets.UTF_8).equalsIgnoreCase("true") : false;
			m_fDefaultAddLabels = !fDocumentParsed[15] || new String(bUserInput[15], StandardCharsets.UTF_8).equalsIgnoreCase("true");
			m_fDefaultIsShowFullName = !fDocumentParsed[16] || new String(bUserInput[16], StandardCharsets.UTF_8).equalsIgnoreCase("true");

			// The stored size is used only when the size editors are shown; otherwise the settings
			// size replaces whatever the file holds.
			if (m_signerSettings.isEditPdfAnnotationDimension()) {
				m_iDefaultWidth = !fDocumentParsed[17] ? 220 : Integer.parseInt(new String(bUserInput[17], StandardCharsets.UTF_8));
				m_iDefaultHeight = !fDocumentParsed[18] ? 70 : Integer.parseInt(new String(bUserInput[18], StandardCharsets.UTF_8));
			} else {
				m_iDefaultWidth = m_signerSettings.getPdfAnnotationWidth();
				m_iDefaultHeight = m_signerSettings.getPdfAnnotationHeight();
			}

			// A missing image name, including the blank one saved for a suppressed image, falls
			// back to the settings background image with an empty directory, so the setting alone
			// forms the path.
			if (null == m_sDefaultImageName) {
				m_sDefaultImageDirectory = "";
				m_sDefaultImageName = m_signerSettings.getPdfAnnotationBackgroundImage();
			}
			m_bDefaultImageBytes = loadImageBytes(m_sDefaultImageDirectory, m_sDefaultImageName);
			// If the image cannot be read, the default image is cleared and text overlay is turned
			// on, the same state suppressImage produces.
			if (null == m_bDefaultImageBytes) {
				m_sDefaultImageDirectory = m_sDefaultImageName = null;
				m_fDefaultHasImageText = true;
			}
		} else if (null != bUserInput) {
			Logger.logError("Data in file '" + m_sFileName + "' corrupt. Will delete file.");
			try {
				new File(m_sFileName).delete();
			} catch (Exception e) {
				Logger.logError("Could not delete file '" + m_sFileName + "': " + e);
			}
		}
	}

	private final void writeUserInput() {
		// Writes 19 entries in the order getLastUserSetting reads them. Most come from the current
		// fields; entry 10 and the image path come from the defaults.
		byte[][] bUserInput = new byte[19][];
		bUserInput[0] = (null == m_sLocation ? "" : m_sLocation).getBytes(StandardCharsets.UTF_8);
		bUserInput[1] = (null == m_sReason ? "" : m_sReason).getBytes(StandardCharsets.UTF_8);
		bUserInput[2] = ("" + m_iPosition).getBytes(StandardCharsets.UTF_8);
		// A suppressed image is saved as blank entries, so the next load falls back to the
		// settings background image.
		if (m_fIsSuppressImage) {
			bUserInput[3] = "".getBytes(StandardCharsets.UTF_8);
			bUserInput[4] = "".getBytes(StandardCharsets.UTF_8);
		} else {
			bUserInput[3] = (null != m_sDefaultImageDirectory ? m_sDefaultImageDirectory : "").getBytes(StandardCharsets.UTF_8);
			bUserInput[4] = (null != m_sDefaultImageName ? m_sDefaultImageName : "").getBytes(StandardCharsets.UTF_8);
		}
		// Unread entries get fixed values so the file keeps 19 entries and passes the count check
		// on load.
		bUserInput[5] = "".getBytes(StandardCharsets.UTF_8);
		bUserInput[6] = "".getBytes(StandardCharsets.UTF_8);
		bUserInput[7] = "".getBytes(StandardCharsets.UTF_8);
		bUserInput[8] = "".getBytes(StandardCharsets.UTF_8);
		bUserInput[9] = Boolean.toString(m_fDisplayAnnotation).getBytes(StandardCharsets.UTF_8);
		bUserInput[10] = Boolean.toString(m_fDefaultHasImageText).getBytes(StandardCharsets.UTF_8);
		bUserInput[11] = "false".getBytes(StandardCharsets.UTF_8);
		bUserInput[12] = Boolean.toString(m_fTransparent).getBytes(StandardCharsets.UTF_8);
		bUserInput[13] = "".getBytes(StandardCharsets.UTF_8);
		bUserInput[14] = "true".getBytes(StandardCharsets.UTF_8);
		bUserInput[15] = Boolean.toString(m_fAddLabels).getBytes(StandardCharsets.UTF_8);
		bUserInput[16] = Boolean.toString(m_fIsShowFullName).getBytes(StandardCharsets.UTF_8);
		bUserInput[17] = ("" + m_iWidth).getBytes(StandardCharsets.UTF_8);
		bUserInput[18] = ("" + m_iHeight).getBytes(StandardCharsets.UTF_8);
		FileUtils.writeLines(m_sFileName, bUserInput);
	}

	/**
	 * Reads directory and name joined as strings with no separator added. Returns null when either
	 * part is null or the read fails, and logs a failed read at info level.
	 */
	private static byte[] loadImageBytes(String sfilePath, String sFileName) {
		byte[] bImageBytes = null;
		if (null != sfilePath && null != sFileName) {
			try {
				bImageBytes = FileUtil.readFileBytes(sfilePath + sFileName);
			} catch (IOException e) {
				Logger.logInfo("Can not read image from file '" + sfilePath + sFileName + "' : " + e);
			}
		}
		return bImageBytes;
	}

	private final void applyAnnotation(PDFAnnotationDataItem pdfAnnotation) {
		// Computed from the image that this call is about to show.
		m_fIsSuppressImage = null == (pdfAnnotation != null ? pdfAnnotation.getPdfSigBackgroundImage() : m_bDefaultImageBytes);
		// The record's own item wins over the defaults. Its image shows as [image] because no file
		// name is kept, and a missing image forces text overlay on.
		if (pdfAnnotation != null) {
			m_iWidth = pdfAnnotation.getPdfSigWidth();
			m_iHeight = pdfAnnotation.getPdfSigHeight();
			m_sLocation = pdfAnnotation.getPdfSigLocation();
			m_sReason = pdfAnnotation.getPdfSigReason();
			m_iPosition = pdfAnnotation.getPdfSigPosition();
			m_fIsShowFullName = pdfAnnotation.getPdfSigShowDate();
			m_fIsShowTime = pdfAnnotation.getPdfSigShowTime();
			m_bImageBytes = pdfAnnotation.getPdfSigBackgroundImage();
			m_sImageName = m_fIsSuppressImage ? null : "[image]";
			m_sImageToolTip = m_fIsSuppressImage ? "" : "image data";
			m_fHasImageText = pdfAnnotation.isPdfSigBackgroundImageTextOverlay() || m_fIsSuppressImage;
			m_fAddLabels = pdfAnnotation.isPdfSigAnnotLabels();
			m_fDisplayAnnotation = pdfAnnotation.getPdfDisplayAnnotation();
			m_fTransparent = pdfAnnotation.getPdfTransparentBackground();
		} else {
			// A record without an item takes every default; the tooltip is the default directory
			// followed by the name.
			m_iWidth = m_iDefaultWidth;
			m_iHeight = m_iDefaultHeight;
			m_sLocation = m_sDefaultLocation;
			m_sReason = m_sDefaultReason;
			m_iPosition = m_iDefaultPosition;
			m_fIsShowFullName = m_fDefaultIsShowFullName;
			m_bImageBytes = m_bDefaultImageBytes;
			m_sImageName = m_fIsSuppressImage ? null : m_sDefaultImageName;
			m_sImageToolTip = m_fIsSuppressImage ? "" : m_sDefaultImageDirectory + m_sDefaultImageName;
			m_fHasImageText = m_fDefaultHasImageText;
			m_fAddLabels = m_fDefaultAddLabels;
			m_fDisplayAnnotation = m_fDefaultDisplayAnnotation;
			m_fTransparent = m_fDefaultTransparent;
		}
	}

	private final void setDefaultValues() {
		// saveCurrentAnnotation calls this only for records without an item, so what the user
		// enters there becomes the start for the other records still without one. Image bytes and
		// names are not copied here; chooseImage sets those defaults.
		m_sDefaultLocation = m_sLocation;
		m_sDefaultReason = m_sReason;
		m_iDefaultPosition = m_iPosition;
		m_iDefaultWidth = m_iWidth;
		m_iDefaultHeight = m_iHeight;
		m_fDefaultIsShowFullName = m_fIsShowFullName;
		m_fDefaultHasImageText = m_fHasImageText;
		m_fDefaultDisplayAnnotation = m_fDisplayAnnotation;
		m_fDefaultTransparent = m_fTransparent;
		m_fDefaultAddLabels = m_fAddLabels;
	}

	private final void showDocument(int iDocument) {
		// Out-of-range indexes and the already shown index are ignored, so showing the same
		// document twice never reloads its fields.
		if (iDocument < 0 || iDocument >= m_iDocuments || iDocument == m_iCurrentDocumentIndex)
			return;
		// The index is set before refreshDocument runs because refreshDocument reads the current
		// record through it.
		m_iCurrentDocumentIndex = iDocument;
		m_jtfDocumentIndex.setText("" + (1 + m_iCurrentDocumentIndex));
		m_jlFileName.setText(documentDisplayName(m_signatureRecords[m_iCurrentDocumentIndex]));
		applyAnnotation(m_signatureRecords[m_iCurrentDocumentIndex].getPDFAnnotation());
		refreshDocument();
	}

	private final void refreshDocument() {
		// Only flagged, not yet parsed documents are parsed. After an exception the flag stays
		// false, so the next visit tries again. The check at parse time is non-interactive and can
		// only show a message.
		if (m_fDocumentWithSignature[m_iCurrentDocumentIndex] && !m_fDocumentParsed[m_iCurrentDocumentIndex]) {
			byte[] bPdfDocument = m_signatureRecords[m_iCurrentDocumentIndex].getDocument();
			if (StringUtil.isPdf(bPdfDocument)) {
				try {
					m_panelPdfDocument = new PdfDocument(bPdfDocument);
					if (m_panelPdfDocument.hasSignatures()) {
						validateAnnotation(false);
					}
					m_fDocumentParsed[m_iCurrentDocumentIndex] = true;
				} catch (Exception e) {
					Logger.logError("Could not parse signatures in PDF document: " + e);
				}
			}
		}

		// Null text becomes an empty field, and readTextField turns empty text back into null.
		m_jtfLocation.setText(null == m_sLocation ? "" : m_sLocation);
		m_jtfReason.setText(null == m_sReason ? "" : m_sReason);
		m_jcbShowFullName.setSelected(m_fIsShowFullName);

		m_jftfWidth.setText(String.valueOf(m_iWidth));
		m_jftfHeight.setText(String.valueOf(m_iHeight));
		m_jlImageSize.setText("Image (JPG, " + m_iWidth + "x" + m_iHeight + " Pixel):");

		// Positions 1 to 18 are the standard combo box layouts. Any other value is a pixel-encoded
		// position and switches the panel to pixel mode. m_fStandardPosition is reset first, so
		// each document starts in the mode that matches its own position.
		m_fStandardPosition = true;
		switch (m_iPosition) {
		case 1:
			m_jcbPosition1.setSelectedIndex(0);
			m_jcbPosition2.setSelectedIndex(0);
			m_jcbPosition3.setSelectedIndex(0);
			break;
		case 2:
			m_jcbPosition1.setSelectedIndex(0);
			m_jcbPosition2.setSelectedIndex(0);
			m_jcbPosition3.setSelectedIndex(1);
			break;
		case 3:
			m_jcbPosition1.setSelectedIndex(0);
			m_jcbPosition2.setSelectedIndex(0);
			m_jcbPosition3.setSelectedIndex(2);
			break;
		case 4:
			m_jcbPosition1.setSelectedIndex(0);
			m_jcbPosition2.setSelectedIndex(1);
			m_jcbPosition3.setSelectedIndex(0);
			break;
		case 5:
			m_jcbPosition1.setSelectedIndex(0);
			m_jcbPosition2.setSelectedIndex(1);
			m_jcbPosition3.setSelectedIndex(1);
			break;
		case 6:
			m_jcbPosition1.setSelectedIndex(0);
			m_jcbPosition2.setSelectedIndex(1);
			m_jcbPosition3.setSelectedIndex(2);
			break;
		case 7:
			m_jcbPosition1.setSelectedIndex(1);
			m_jcbPosition2.setSelectedIndex(0);
			m_jcbPosition3.setSelectedIndex(0);
			break;
		case 8:
			m_jcbPosition1.setSelectedIndex(1);
			m_jcbPosition2.setSelectedIndex(0);
			m_jcbPosition3.setSelectedIndex(1);
			break;
		case 9:
			m_jcbPosition1.setSelectedIndex(1);
			m_jcbPosition2.setSelectedIndex(0);
			m_jcbPosition3.setSelectedIndex(2);
			break;
		case 10:
			m_jcbPosition1.setSelectedIndex(1);
			m_jcbPosition2.setSelectedIndex(1);
			m_jcbPosition3.setSelectedIndex(0);
			break;
		case 11:
			m_jcbPosition1.setSelectedIndex(1);
			m_jcbPosition2.setSelectedIndex(1);
			m_jcbPosition3.setSelectedIndex(1);
			break;
		case 12:
			m_jcbPosition1.setSelectedIndex(1);
			m_jcbPosition2.setSelectedIndex(1);
			m_jcbPosition3.setSelectedIndex(2);
			break;
		case 13:
			m_jcbPosition1.setSelectedIndex(2);
			m_jcbPosition2.setSelectedIndex(0);
			m_jcbPosition3.setSelectedIndex(0);
			break;
		case 14:
			m_jcbPosition1.setSelectedIndex(2);
			m_jcbPosition2.setSelectedIndex(0);
			m_jcbPosition3.setSelectedIndex(1);
			break;
		case 15:
			m_jcbPosition1.setSelectedIndex(2);
			m_jcbPosition2.setSelectedIndex(0);
			m_jcbPosition3.setSelectedIndex(2);
			break;
		case 16:
			m_jcbPosition1.setSelectedIndex(2);
			m_jcbPosition2.setSelectedIndex(1);
			m_jcbPosition3.setSelectedIndex(0);
			break;
		case 17:
			m_jcbPosition1.setSelectedIndex(2);
			m_jcbPosition2.setSelectedIndex(1);
			m_jcbPosition3.setSelectedIndex(1);
			break;
		case 18:
			m_jcbPosition1.setSelectedIndex(2);
			m_jcbPosition2.setSelectedIndex(1);
			m_jcbPosition3.setSelectedIndex(2);
			break;
		default:
			fillPixelFields(m_iPosition);
			m_fStandardPosition = false;
		}

		m_jlImageName.setText(null == m_sImageName ? "[" + getString(10120032) + "]" : m_sImageName);
		m_jlImageName.setToolTipText(m_sImageToolTip);
		m_jcbHasImageText.setSelected(m_fHasImageText);
		// setSelectedIndex fires ViewModeListener only when the selection changes, and
		// changeViewMode then shows the matching control set. Only index 0 or 1 is set here, so
		// refreshing never opens the positioner dialog.
		m_jcbPositioningMethod.setSelectedIndex(m_fStandardPosition ? 0 : 1);
		m_jcbAddLabels.setSelected(m_fAddLabels);
		m_jcbTransparent.setSelected(m_fTransparent);
		m_jcbDisplayAnnotation.setSelected(m_fDisplayAnnotation);
		// setSelected does not fire an ActionEvent, so toggleFormFields is called directly to read
		// the display flag back and set the enabled states.
		toggleFormFields();
		m_jpbSuppressImage.setVisible(!m_fIsSuppressImage);
		// The result is not used. In interactive mode an overlap brings up a confirm dialog
		// instead of a plain message.
		validateAnnotation(m_signerSettings.isAllowPdfAnnotationDataEditing());

		// With the catalog marked loaded and editing not enforced, the page moves on by itself;
		// onForwardClicked is where this page marks the catalog loaded.
		if (m_signerApplication.isCatalogLoaded() && !m_signerSettings.isEnforcePdfAnnotationDataEditing())
			onForwardClicked();
	}

	private final void fillPixelFields(int iPosition) {
		// Splits a position written in decimal: the last two digits go to hundredths, the two
		// before them to the exact field, and the rest to the whole field, with a lone minus sign
		// shown as the negative marker. For example, 1234567 gives 123, 45 and 67, and -4567 gives
		// marker, 45 and 67. Values of four characters or fewer, such as 0 or -507, leave the
		// fields unchanged.
		String sPosition = "" + iPosition;
		int intLength = sPosition.length();
		if (intLength > 4) {
			String sWholePixel = sPosition.substring(0, intLength - 4);
			m_jftfWholePixel.setText(sWholePixel.equalsIgnoreCase("-") ? getString(10120034) : sWholePixel);
			m_jftfExactPixel.setText(sPosition.substring(intLength - 4, intLength - 2));
			m_jftf100thPixel.setText(sPosition.substring(intLength - 2));
		}
	}

	private final boolean validateAnnotation(boolean bInteractive) {
		// Runs only when the last parsed PDF has signatures and otherwise returns true. It returns
		// false only for an overlap in non-interactive mode or a declined confirmation. Parse
		// errors are logged and count as passing.
		if (null != m_panelPdfDocument && m_panelPdfDocument.hasSignatures()) {
			// Built from the current fields plus the padding, font and contact settings, like a
			// new item in saveCurrentAnnotation, so the overlap test sees the size and position
			// the record will get.
			PDFAnnotationDataItem pdfAnnotationDataItem = new PDFAnnotationDataItem();
			pdfAnnotationDataItem.setPdfDisplayAnnotation(m_fDisplayAnnotation);
			pdfAnnotationDataItem.setPdfTransparentBackground(m_fTransparent);
			pdfAnnotationDataItem.setPdfSigLocation(m_sLocation);
			pdfAnnotationDataItem.setPdfSigReason(m_sReason);
			pdfAnnotationDataItem.setPdfSigShowDate(m_fIsShowFullName);
			pdfAnnotationDataItem.setPdfSigShowTime(m_fIsShowFullName);
			pdfAnnotationDataItem.setPdfSigPosition(m_iPosition);
			pdfAnnotationDataItem.setPdfSigWidth(m_iWidth);
			pdfAnnotationDataItem.setPdfSigHeight(m_iHeight);
			if (m_signerSettings.hasPdfAnnotationPadding()) {
				pdfAnnotationDataItem.setPdfSigPadding(m_signerSettings.getPdfAnnotationPadding());
			}
			if (m_signerSettings.hasPdfAnnotationPaddingLeft()) {
				pdfAnnotationDataItem.setPaddingLeft(m_signerSettings.getPdfAnnotationPaddingLeft());
			}
			if (m_signerSettings.hasPdfAnnotationPaddingTop()) {
				pdfAnnotationDataItem.setPaddingTop(m_signerSettings.getPdfAnnotationPaddingTop());
			}
			if (m_signerSettings.hasPdfAnnotationPaddingRight()) {
				pdfAnnotationDataItem.setPaddingRight(m_signerSettings.getPdfAnnotationPaddingRight());
			}
			if (m_signerSettings.hasPdfAnnotationPaddingBottom()) {
				pdfAnnotationDataItem.setPaddingBottom(m_signerSettings.getPdfAnnotationPaddingBottom());
			}
			if (m_signerSettings.hasPdfAnnotationFontSize()) {
				pdfAnnotationDataItem.setPdfSigFontSize(m_signerSettings.getPdfAnnotationFontSize());
			}
			if (m_signerSettings.hasPdfAnnotationContactInfo()) {
				pdfAnnotationDataItem.setPdfSigAnnotContactInfoTypeId(m_signerSettings.getPdfAnnotationContactInfo());
			}
			pdfAnnotationDataItem.setPdfSigBackgroundImageTextOverlay(m_fHasImageText);
			pdfAnnotationDataItem.setPdfSigBackgroundImage(m_bImageBytes);
			pdfAnnotationDataItem.setPdfSigAnnotLabels(m_fAddLabels);

			// Positions 13 to 18, where the first combo is at index 2, skip the overlap test and
			// at most show the warning the settings enable.
			if (m_iPosition >= 13 && m_iPosition <= 18) {
				if (m_signerSettings.isPdfAnnotationOnNewPageWarning()) {
					m_signerApplication.getGuiFactory().createMessageDialog(getParentWindow(), getString(10120036)).setVisible(true);
				}
			} else {
				try {
					if (!m_panelPdfDocument.hasAnnotationOverlap(pdfAnnotationDataItem))
						return true;
					else if (bInteractive) {
						MessageDialog confirmDialog = m_signerApplication.getGuiFactory().createDefaultConfirmDialog(getParentWindow(), getString(10120019) + getString(10120020));
						confirmDialog.setVisible(true);
						return confirmDialog.isConfirmed();
					} else {
						m_signerApplication.getGuiFactory().createMessageDialog(getParentWindow(), getString(10120019)).setVisible(true);
						return false;
					}
				} catch (Exception e) {
					Logger.logException(e);
					Logger.logError("Could not parse signature in PDF document: " + e);
				}
			}
		}
		return true;
	}

	private static String documentDisplayName(SignatureRecord signatureRecord) {
		// Prefers the record's file name, then the file part of its URL, then an empty string, so
		// the label never gets null.
		String sReturn = signatureRecord.getDocumentFileName();
		if (null == sReturn)
			sReturn = EnvPathUtils.getFileName(signatureRecord.getDocumentUrl());
		if (null == sReturn)
			sReturn = "";
		return sReturn;
	}

	@Override
	public boolean canProceed() {
		// Standard mode maps the three combo indexes to 1..18 by the formula on the combo fields;
		// pixel mode encodes the pixel fields instead.
		if (m_fStandardPosition) {
			if (0 == m_jcbPosition1.getSelectedIndex())
			{
				if (0 == m_jcbPosition2.getSelectedIndex())
				{
					if (0 == m_jcbPosition3.getSelectedIndex())
						m_iPosition = 1;
					else if (1 == m_jcbPosition3.getSelectedIndex())
						m_iPosition = 2;
					else
						m_iPosition = 3;
				} else
				{
					if (0 == m_jcbPosition3.getSelectedIndex())
						m_iPosition = 4;
					else if (1 == m_jcbPosition3.getSelectedIndex())
						m_iPosition = 5;
					else
						m_iPosition = 6;
				}
			} else if (1 == m_jcbPosition1.getSelectedIndex())
			{
				if (0 == m_jcbPosition2.getSelectedIndex())
				{
					if (0 == m_jcbPosition3.getSelectedIndex())
						m_iPosition = 7;
					else if (1 == m_jcbPosition3.getSelectedIndex())
						m_iPosition = 8;
					else
						m_iPosition = 9;
				} else
				{
					if (0 == m_jcbPosition3.getSelectedIndex())
						m_iPosition = 10;
					else if (1 == m_jcbPosition3.getSelectedIndex())
						m_iPosition = 11;
					else
						m_iPosition = 12;
				}
			} else
			{
				if (0 == m_jcbPosition2.getSelectedIndex())
				{
					if (0 == m_jcbPosition3.getSelectedIndex())
						m_iPosition = 13;
					else if (1 == m_jcbPosition3.getSelectedIndex())
						m_iPosition = 14;
					else
						m_iPosition = 15;
				} else
				{
					if (0 == m_jcbPosition3.getSelectedIndex())
						m_iPosition = 16;
					else if (1 == m_jcbPosition3.getSelectedIndex())
						m_iPosition = 17;
					else
						m_iPosition = 18;
				}
			}
		} else
			m_iPosition = fetchPixelFields();

		// Empty text becomes null, and an unreadable width or height keeps its previous value. The
		// display flag is not read here because toggleFormFields keeps it current.
		m_sLocation = readTextField(m_jtfLocation);
		m_sReason = readTextField(m_jtfReason);
		m_iWidth = readIntField(m_jftfWidth, m_iWidth);
		m_iHeight = readIntField(m_jftfHeight, m_iHeight);
		m_fIsShowFullName = m_jcbShowFullName.isSelected();
		m_fAddLabels = m_jcbAddLabels.isSelected();
		m_fTransparent = m_jcbTransparent.isSelected();
		m_fHasImageText = m_jcbHasImageText.isSelected();

		return true;
	}

	// Combines the three pixel fields into one position value; the negative marker yields a negative value.
	private final int fetchPixelFields() {
		// Each fallback holds when its field cannot be parsed: 1, 0 and 0. The parse error is
		// logged and the other fields are still read.
		int iWholePixels = 1;
		int iExactPixels = 0;
		int i100thPixels = 0;
		try {
			if (m_jftfWholePixel.getText().equalsIgnoreCase(getString(10120034)))
				iWholePixels = -1;
			else {
				iWholePixels = Integer.valueOf(m_jftfWholePixel.getText()).intValue();
				// Raising the whole part to at least 1 makes every positive encoding at least
				// 10000, so it never collides with the standard range 1..18.
				iWholePixels = Math.max(iWholePixels, 1);
			}
		} catch (Exception e) {
			Logger.logInfo("Error: Could not parse " + m_jftfWholePixel.getText() + " and use value '1' instead : " + e);
		}
		try {
			iExactPixels = Integer.valueOf(m_jftfExactPixel.getText()).intValue();
			// Values are clamped to 0..99 so each part fills exactly two decimal digits of the
			// result.
			iExactPixels = iExactPixels < 0 ? 0 : Math.min(iExactPixels, 99);
		} catch (Exception e) {
			Logger.logInfo("Error: Could not parse " + m_jftfExactPixel.getText() + " and use value '0' instead : " + e);
		}
		try {
			i100thPixels = Integer.valueOf(m_jftf100thPixel.getText()).intValue();
			i100thPixels = i100thPixels < 0 ? 0 : Math.min(i100thPixels, 99);
		} catch (Exception e) {
			Logger.logInfo("Error: Could not parse " + m_jftf100thPixel.getText() + " and use value '0' instead : " + e);
		}
		// Example: whole 3, exact 5, hundredths 7 gives 30000 + 500 + 7 = 30507; the negative
		// marker with 5 and 7 gives -507.
		return iWholePixels < 0 ? -100 * iExactPixels - i100thPixels : 10000 * iWholePixels + 100 * iExactPixels + i100thPixels;
	}

	private final int nextDocumentWithSignature(boolean fForward) {
		// Steps one record at a time until it lands on a flagged one; the range check against
		// first and last ensures one is found. With flags F,T,F,T and current 1, forward gives 3.
		// At either end it returns the current index, which showDocumentByControls ignores.
		int iResult = m_iCurrentDocumentIndex;
		if (fForward ? iResult < m_iLastDocument : iResult > m_iFirstDocument)
			do {
				iResult += fForward ? 1 : -1;
			} while (!m_fDocumentWithSignature[iResult]);
		return iResult;
	}

	private final void showDocumentByControls(int iDocument) {
		if (iDocument < 0 || iDocument >= m_iDocuments || iDocument == m_iCurrentDocumentIndex)
			return;
		// The shown record is saved before switching so its edits are kept; if the save refuses,
		// the current document stays on screen.
		if (!saveCurrentAnnotation())
			return;
		showDocument(iDocument);
	}

	private final void overlayImage() {
		// Without an image, text overlay stays on, so unticking the box is undone at once.
		if (m_fIsSuppressImage)
			m_jcbHasImageText.setSelected(true);
	}

	private final void suppressImage() {
		// Drops the image for the current document only. The default image bytes stay, but
		// writeUserInput stores blank image entries while the suppress flag is set.
		m_bImageBytes = null;
		m_jlImageName.setText("(" + getString(10120032) + ")");
		m_jpbSuppressImage.setVisible(false);
		m_fHasImageText = true;
		m_jcbHasImageText.setSelected(true);
		m_fIsSuppressImage = true;
	}

	private final void toggleFormFields() {
		// This is the only place the display flag is taken from the controls; every annotation
		// control is then enabled or disabled with it.
		m_fDisplayAnnotation = m_jcbDisplayAnnotation.isSelected();
		m_jlLocation.setEnabled(m_fDisplayAnnotation);
		m_jtfLocation.setEnabled(m_fDisplayAnnotation);
		m_jlReason.setEnabled(m_fDisplayAnnotation);
		m_jtfReason.setEnabled(m_fDisplayAnnotation);
		m_jcbShowFullName.setEnabled(m_fDisplayAnnotation);
		m_jlImageName.setEnabled(m_fDisplayAnnotation);
		m_jpbSuppressImage.setEnabled(m_fDisplayAnnotation);
		m_jlPosition.setEnabled(m_fDisplayAnnotation);
		m_jcbPositioningMethod.setEnabled(m_fDisplayAnnotation);
		m_jcbPosition1.setEnabled(m_fDisplayAnnotation);
		m_jcbPosition2.setEnabled(m_fDisplayAnnotation);
		m_jcbPosition3.setEnabled(m_fDisplayAnnotation);
		m_jlWholePixel.setEnabled(m_fDisplayAnnotation);
		m_jlInexactError.setEnabled(m_fDisplayAnnotation);
		m_jlInexactWarning.setEnabled(m_fDisplayAnnotation);
		m_jftfWholePixel.setEnabled(m_fDisplayAnnotation);
		m_jftfExactPixel.setEnabled(m_fDisplayAnnotation);
		m_jftf100thPixel.setEnabled(m_fDisplayAnnotation);
		m_jftfWidth.setEnabled(m_fDisplayAnnotation);
		m_jftfHeight.setEnabled(m_fDisplayAnnotation);
		m_jcbAddLabels.setEnabled(m_fDisplayAnnotation);
		m_jlImageSize.setEnabled(m_fDisplayAnnotation);
		m_jpbChooseImage.setEnabled(m_fDisplayAnnotation);
		m_jcbHasImageText.setEnabled(m_fDisplayAnnotation);
		m_jcbTransparent.setEnabled(m_fDisplayAnnotation);
	}

	private final void changeViewMode() {
		// Index 0 is standard mode, and 1 and 2 are pixel mode.
		int iViewMode = m_jcbPositioningMethod.getSelectedIndex();
		m_fStandardPosition = iViewMode < 1;
		if (2 == iViewMode) {
			// Saves first so the record holds the current size and pixel position. The dialog
			// starts from fetchPixelFields and falls back to 220 by 70 when the size is not
			// positive.
			saveCurrentAnnotation();
			byte[] bPrnDocument = m_signatureRecords[m_iCurrentDocumentIndex].getDocument();
			try {
				int iWidth = m_iWidth;
				int iHeight = m_iHeight;
				if (iWidth <= 0)
					iWidth = 220;
				if (iHeight <= 0)
					iHeight = 70;
				Window parent = getParentWindow();
				PdfPositionDialog pdfPositionDialog;
				if (parent instanceof Frame)
					pdfPositionDialog = new PdfPositionDialog((Frame) parent, bPrnDocument, m_signerSettings.getPdfAnnotationPositionerDialogWidth(), m_signerSettings.getPdfAnnotationPositionerDialogHeight(), theme, dialogBackgroundColor, iWidth, iHeight,
							m_signerSettings.getPdfAnnotationPadding(), fetchPixelFields());
				else
					pdfPositionDialog = new PdfPositionDialog((Dialog) parent, bPrnDocument, m_signerSettings.getPdfAnnotationPositionerDialogWidth(), m_signerSettings.getPdfAnnotationPositionerDialogHeight(), theme, dialogBackgroundColor, iWidth,
							iHeight, m_signerSettings.getPdfAnnotationPadding(), fetchPixelFields());
				pdfPositionDialog.setVisible(true);
				// Once setVisible returns, the dialog's selected value refills the pixel fields
				// through the same decimal split.
				fillPixelFields(pdfPositionDialog.getSelectedPage());
			} catch (ParseException e) {
				Logger.logError("Could not show document in viewer: " + e.getMessage());
			}
			// Switching to index 1 fires the listener again, which reruns this method in plain
			// pixel mode; the outer call then applies the same visibility.
			m_jcbPositioningMethod.setSelectedIndex(1);
		}
		m_jcbPosition1.setVisible(m_fStandardPosition);
		m_jcbPosition2.setVisible(m_fStandardPosition);
		m_jcbPosition3.setVisible(m_fStandardPosition);
		m_jlWholePixel.setVisible(!m_fStandardPosition);
		m_jlInexactError.setVisible(!m_fStandardPosition);
		m_jlInexactWarning.setVisible(!m_fStandardPosition);
		m_jftfWholePixel.setVisible(!m_fStandardPosition);
		m_jftfExactPixel.setVisible(!m_fStandardPosition);
		m_jftf100thPixel.setVisible(!m_fStandardPosition);
	}

	private final void chooseImage() {
		// Asks the application for a jpg file; a cancelled or incomplete selection changes
		// nothing.
		FileSelection fileSelection = m_signerApplication.requestResult("jpg", null, getString(10120014));
		if (null != fileSelection) {
			String sdirectory = fileSelection.getDirectory();
			String sFileName = fileSelection.getFileName();
			if (null != sdirectory && null != sFileName) {
				m_bImageBytes = loadImageBytes(sdirectory, sFileName);
				if (null != m_bImageBytes) {
					m_sImageName = sFileName;
					m_sImageToolTip = sdirectory + sFileName;
					m_jlImageName.setText(m_sImageName);
					m_jlImageName.setToolTipText(m_sImageToolTip);
					m_fIsSuppressImage = false;
					m_jpbSuppressImage.setVisible(true);
					// The chosen image becomes the default when the record has no item or no
					// default directory is known yet. It is then reused for other new records and
					// written to the settings file.
					if (hasNoAnnotation() || null == m_sDefaultImageDirectory) {
						m_bDefaultImageBytes = m_bImageBytes;
						m_sDefaultImageName = sFileName;
						m_sDefaultImageDirectory = sdirectory;
					}
				}
			}
		}
	}

	private final boolean hasNoAnnotation() {
		// Needs a valid current index; callers use it only after a document has been shown.
		return null == m_signatureRecords[m_iCurrentDocumentIndex].getPDFAnnotation();
	}

	private final boolean saveCurrentAnnotation() {
		// Does nothing before a document is shown, yet still returns true, so navigation can
		// proceed.
		if (m_iCurrentDocumentIndex >= 0 && m_iCurrentDocumentIndex < m_iDocuments) {
			// Stops if the form input cannot be taken over. canProceed currently always returns
			// true.
			if (!canProceed())
				return false;
			// A record without an item feeds the defaults before its item is created below, so the
			// next such record starts from these values.
			if (hasNoAnnotation())
				setDefaultValues();

			Logger.logTrace("Annotation item for document " + m_iCurrentDocumentIndex + ": Display=" + m_fDisplayAnnotation);
			Logger.logTrace("Annotation item for document " + m_iCurrentDocumentIndex + ": Position=" + m_iPosition);
			Logger.logTrace("Annotation item for document " + m_iCurrentDocumentIndex + ": Width=" + m_iWidth);
			Logger.logTrace("Annotation item for document " + m_iCurrentDocumentIndex + ": Height=" + m_iHeight);
			Logger.logTrace("Annotation item for document " + m_iCurrentDocumentIndex + ": Transparency=" + m_fTransparent);
			Logger.logTrace("Annotation item for document " + m_iCurrentDocumentIndex + ": Formfield from prop path=" + m_sOutlineName);
			if (m_signatureRecords[m_iCurrentDocumentIndex].getPDFAnnotation() != null) {
				Logger.logTrace("Annotation item for document " + m_iCurrentDocumentIndex + ": Formfield path=" + m_signatureRecords[m_iCurrentDocumentIndex].getPDFAnnotation().getPdfSigPositionInFormField());
				Logger.logTrace("Annotation item for document " + m_iCurrentDocumentIndex + ": Outline   path=" + m_signatureRecords[m_iCurrentDocumentIndex].getPDFAnnotation().getPdfSigPositionInOutlineName());
			}
			Logger.logTrace("Annotation item for document " + m_iCurrentDocumentIndex + ": Location=" + m_sLocation);
			Logger.logTrace("Annotation item for document " + m_iCurrentDocumentIndex + ": Reason=" + m_sReason);
			Logger.logTrace("Annotation item for document " + m_iCurrentDocumentIndex + ": Showdate=" + m_fIsShowFullName);
			Logger.logTrace("Annotation item for document " + m_iCurrentDocumentIndex + ": Image with text=" + m_fHasImageText);
			Logger.logTrace("Annotation item for document " + m_iCurrentDocumentIndex + ": Image=" + (null == m_bImageBytes ? "[standard]" : "[data]"));
			Logger.logTrace("Annotation item for document " + m_iCurrentDocumentIndex + ": Add labels=" + m_fAddLabels);

			try {
				// Saving the file is best effort: a failure is logged and the record is still
				// updated.
				writeUserInput();
			} catch (Exception e) {
				Logger.logError("Could not save settings to user directory: " + e);
			}

			// The previous item, possibly null, is passed to the constructor. Only when there was
			// none are the form field name and the padding, font, contact and signer-icon settings
			// added.
			PDFAnnotationDataItem oldAnnotationDataItem = m_signatureRecords[m_iCurrentDocumentIndex].getPDFAnnotation();
			PDFAnnotationDataItem pdfAnnotationDataItem = new PDFAnnotationDataItem(oldAnnotationDataItem);
			pdfAnnotationDataItem.setPdfDisplayAnnotation(m_fDisplayAnnotation);
			pdfAnnotationDataItem.setPdfTransparentBackground(m_fTransparent);
			pdfAnnotationDataItem.setPdfSigLocation(m_sLocation);
			pdfAnnotationDataItem.setPdfSigReason(m_sReason);
			pdfAnnotationDataItem.setPdfSigShowDate(m_fIsShowFullName);
			pdfAnnotationDataItem.setPdfSigShowTime(m_fIsShowFullName);
			pdfAnnotationDataItem.setPdfSigPosition(m_iPosition);
			pdfAnnotationDataItem.setPdfSigWidth(m_iWidth);
			pdfAnnotationDataItem.setPdfSigHeight(m_iHeight);
			if (oldAnnotationDataItem == null) {
				pdfAnnotationDataItem.setPdfSigPositionInFormField(m_sOutlineName);
				if (m_signerSettings.hasPdfAnnotationPadding()) {
					pdfAnnotationDataItem.setPdfSigPadding(m_signerSettings.getPdfAnnotationPadding());
				}
				if (m_signerSettings.hasPdfAnnotationPaddingLeft()) {
					pdfAnnotationDataItem.setPaddingLeft(m_signerSettings.getPdfAnnotationPaddingLeft());
				}
				if (m_signerSettings.hasPdfAnnotationPaddingTop()) {
					pdfAnnotationDataItem.setPaddingTop(m_signerSettings.getPdfAnnotationPaddingTop());
				}
				if (m_signerSettings.hasPdfAnnotationPaddingRight()) {
					pdfAnnotationDataItem.setPaddingRight(m_signerSettings.getPdfAnnotationPaddingRight());
				}
				if (m_signerSettings.hasPdfAnnotationPaddingBottom()) {
					pdfAnnotationDataItem.setPaddingBottom(m_signerSettings.getPdfAnnotationPaddingBottom());
				}
				if (m_signerSettings.hasPdfAnnotationFontSize()) {
					pdfAnnotationDataItem.setPdfSigFontSize(m_signerSettings.getPdfAnnotationFontSize());
				}
				if (m_signerSettings.hasPdfAnnotationContactInfo()) {
					pdfAnnotationDataItem.setPdfSigAnnotContactInfoTypeId(m_signerSettings.getPdfAnnotationContactInfo());
				}
				pdfAnnotationDataItem.setPdfShowSignerIcon(m_signerSettings.isPdfAnnotationShowSignerIcon());
			}
			Logger.logTrace("Annotation item for document " + m_iCurrentDocumentIndex + ": Show signer icon=" + m_signerSettings.isPdfAnnotationShowSignerIcon());
			Logger.logTrace("Annotation item for document " + m_iCurrentDocumentIndex + ": Signer icon=" + m_signerSettings.getPdfAnnotationSignerIcon());
			// The signer icon file is read on each save when a path is set; a read failure is
			// logged and no icon is set from here.
			if (m_signerSettings.getPdfAnnotationSignerIcon() != null && !m_signerSettings.getPdfAnnotationSignerIcon().isEmpty()) {
				try {
					byte[] bSignerIcon = FileUtil.readFileBytes(m_signerSettings.getPdfAnnotationSignerIcon());
					pdfAnnotationDataItem.setPdfSignatureSignerIcon(bSignerIcon);
					Logger.logTrace("Annotation item for document " + m_iCurrentDocumentIndex + ": Signer icon data=" + bSignerIcon);
				} catch (Exception e) {
					Logger.logExceptionWithMessage(e, "Cannot load signers icon '" + m_signerSettings.getPdfAnnotationSignerIcon() + "': " + e.getMessage());
				}
			}
			pdfAnnotationDataItem.setPdfSigBackgroundImageTextOverlay(m_fHasImageText);
			pdfAnnotationDataItem.setPdfSigBackgroundImage(m_bImageBytes);
			pdfAnnotationDataItem.setPdfSigAnnotLabels(m_fAddLabels);

			// Once the record holds this item, hasNoAnnotation is false for it, and
			// applyAnnotation reads this item on the next visit.
			m_signatureRecords[m_iCurrentDocumentIndex].setPDFAnnotation(pdfAnnotationDataItem);
		}
		return true;
	}

	@Override
	protected void onForwardClicked() {
		// Saves the shown record first, then asks interactively about overlaps; only when both
		// pass are the remaining records filled.
		if (saveCurrentAnnotation()) {

			if (validateAnnotation(true)) {
				// Each record still without an item is shown, which loads the defaults into the
				// fields, and then saved, which stores them. Records that already have one are
				// skipped, and non-PDF records are filled too.
				for (int i = 0; i < m_iDocuments; ++i) {
					PDFAnnotationDataItem pdfAnnotation = m_signatureRecords[i].getPDFAnnotation();
					if (null != pdfAnnotation)
						continue;
					showDocument(i);
					saveCurrentAnnotation();
				}

				showDocument(m_iCurrentDocumentIndex);
				// Marking the catalog loaded lets refreshDocument move past this page on later
				// visits unless editing is enforced.
				m_signerApplication.markCatalogLoaded();
				super.onForwardClicked();
			}
		}
	}

	private static String readTextField(JTextField jTextField) {
		// Non-empty text is written back trimmed. Blank text returns null and leaves the field as
		// it is.
		String sResult = jTextField.getText().trim();
		if (0 == sResult.length())
			sResult = null;
		if (null != sResult)
			jTextField.setText(sResult);
		return sResult;
	}

	/**
	 * Reads a number from the field; an empty or unparsable field yields the given value.
	 */
	private static int readIntField(JFormattedTextField jTextField, int iDefault) {
		String sText = readTextField(jTextField);
		try {
			// NumberFormat reads a leading number in the default locale and intValue truncates it;
			// in an English locale 12.7 gives 12 and 80px gives 80.
			return null == sText ? iDefault : NumberFormat.getNumberInstance().parse(sText).intValue();
		} catch (ParseException e) {
			return iDefault;
		}
	}

	class ViewModeListener implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent event) {
			// Only the SELECTED half of a selection change is handled, so each change runs
			// changeViewMode once.
			if (event.getStateChange() == ItemEvent.SELECTED)
				changeViewMode();
		}
	}

	class ActionDispatcher implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent event) {
			// Routes each event by the identity of its source. Navigation goes through
			// showDocumentByControls so the shown record is saved first.
			Object oSource = event.getSource();
			if (oSource == m_jpbChooseImage)
				chooseImage();
			else if (oSource == m_jcbDisplayAnnotation)
				toggleFormFields();
			else if (oSource == m_jcbHasImageText)
				overlayImage();
			else if (oSource == m_jpbSuppressImage)
				suppressImage();
			else if (oSource == m_jpbToTop)
				showDocumentByControls(m_iFirstDocument);
			else if (oSource == m_jpbUp)
				showDocumentByControls(nextDocumentWithSignature(false));
			else if (oSource == m_jpbDown)
				showDocumentByControls(nextDocumentWithSignature(true));
			else if (oSource == m_jpbToBottom)
				showDocumentByControls(m_iLastDocument);
			else if (oSource == m_jtfDocumentIndex)
				try {
					// The field shows 1-based numbers. A non-numeric entry restores the current
					// number, an out-of-range one is ignored by showDocumentByControls, and any
					// record may be chosen this way, flagged or not.
					int iDocument = Integer.valueOf(m_jtfDocumentIndex.getText()).intValue() - 1;
					showDocumentByControls(iDocument);
				} catch (Exception e) {
					m_jtfDocumentIndex.setText("" + (m_iCurrentDocumentIndex + 1));
				}
		}
	}

}
