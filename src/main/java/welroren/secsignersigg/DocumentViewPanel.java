/*
 * Shows one document for inspection in an archive wizard step and records whether the user
 * confirms that it matches or not. onOpen picks the document, either from the process's signature
 * record or from the selected batch entry. It then reads the viewing options, resolves the start
 * page and calls buildLayout, which places every control with absolute bounds and wires the inner
 * listeners. Rendering first runs in paintImage, reached from onResize through showDocument. That
 * first call parses PDF, XML or TIFF data, and later calls only mark the current page as viewed.
 * The navigation methods keep currentPage, pageField, the thumbnail selection and the viewer in
 * step, and the two confirm handlers then finish the step or start signing.
 */
package welroren.secsignersigg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.DecimalFormat;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The overridden lifecycle hooks onOpen, onShow, onResize and onClose drive all setup, display and
 * teardown.
 */
public class DocumentViewPanel extends TitledWizardPanel {

	/**
	 * When false, showDocument passes the bytes to the wizard's openDocument instead of rendering
	 * them and hides the zoom and navigation controls.
	 */
	private boolean internalViewer;
	private boolean showThumbnails;
	/**
	 * Rotation passed to ImageUtils.rotateImage for every TIFF page; zero leaves the pages
	 * untouched, and PDF and XML data ignore it.
	 */
	private int imageRotation;
	/**
	 * One flag per page, allocated on the first paintImage once pageCount is known and set for
	 * each page that gets painted; confirmConsistent counts the true entries and checks the first
	 * and last ones.
	 */
	private boolean[] pagesViewed;
	/**
	 * With these set, confirmConsistent refuses to sign until the first or the last page,
	 * respectively, has been painted at least once.
	 */
	private boolean requireFirstPage;
	private boolean requireLastPage;
	private String documentName;
	/**
	 * The document under inspection; paintImage parses its bytes on the first call.
	 */
	private SignedDocument document;
	private JSplitPane splitPane;
	private DocumentViewer pageView;
	private ThumbnailViewer thumbnailView;
	/**
	 * Stays -1 until setPageCount stores the viewer's page count, and that sentinel makes
	 * setPageCount act only once.
	 */
	private int pageCount = -1;
	/**
	 * Zero-based; pageField always shows this value plus one.
	 */
	private int currentPage;
	/**
	 * Index of the entry within the batch, set only when there is no signature record;
	 * showDocument shows it one-based in the Nr_ prefix.
	 */
	private int selectedIndex2;
	private boolean showNumbering;
	private String infoText;
	/**
	 * Both are read in buildLayout and used only by confirmInconsistent: showFullPath adds message
	 * 24020028 to the log text, and logConfirmations decides whether that text is also shown in a
	 * dialog.
	 */
	private boolean showFullPath;
	private boolean logConfirmations;
	/**
	 * Zero-based start page once onOpen has resolved the wizard's rule code; onResize and
	 * paintImage apply it only when it lies above zero and below pageCount.
	 */
	private int initialPage;
	/**
	 * Only these two buttons end the step. When loading fails, showDocument and paintImage remove
	 * consistentButton from the panel, which leaves only the inconsistent path.
	 */
	private IconButton inconsistentButton = new IconButton();
	private IconButton consistentButton = new IconButton();
	private JPanel rightPanel = new JPanel();
	private JLabel zoomLabel = new JLabel();
	private JComboBox<String> zoomBox = new JComboBox<>();
	private IconButton zoomInButton = new IconButton();
	private IconButton zoomOutButton = new IconButton();
	private JPanel navigationPanel = new JPanel();
	private IconButton previousButton = new IconButton();
	private IconButton nextButton2 = new IconButton();
	private IconButton firstButton = new IconButton();
	private IconButton lastButton = new IconButton();
	private JTextField pageField = new JTextField();
	private JLabel pageOfLabel = new JLabel();
	private JLabel pageNumberLabel = new JLabel();
	private JLabel pageCountLabel = new JLabel();
	private JLabel documentNameLabel = new JLabel();
	private JLabel fileNameLabel = new JLabel();
	private JLabel infoLabel = new JLabel();
	private JLabel titleLabel2 = new JLabel();
	private JLabel captionLabel = new JLabel();

	/**
	 * infoText starts empty; both branches in onOpen replace it before buildLayout reads it.
	 */
	public DocumentViewPanel() {
		super();
		infoText = "";
	}

	@Override
	public void onOpen() {
		ArchiveProcess ap = getWizard();
		SignatureRecord sr = ap.getSignatureRecord();
		// A signature record takes precedence: its stored file name and bytes form the document,
		// and documentName and selectedIndex2 keep their defaults.
		if (null == sr) {
			documentName = ap.getFileName();
			DocumentBatch batch = null;
	        // The batch loads without a progress bar. On failure the method logs and returns
	        // before buildLayout, so the panel gets no controls.
	        try {
				batch = ap.getBatch((JProgressBar) null);
			} catch (SecSignerException e) {
				Logger.logInfo("viewSelBatch");
				Logger.logException(e);
				return;
			}
	        selectedIndex2 = batch.getIndex();
			document = batch.getEntries()[selectedIndex2];
		} else {
			// fill document from signature record
			String documentFileName = sr.getDocumentFileName();
			byte[] documentContents = sr.getDocument();
			this.document = new SignedDocument(documentFileName, documentContents);
		}
		// pageTotal comes from the document itself and bounds the start-page rules below before
		// the viewer has parsed anything.
		int pageTotal = this.document.getPages();
		SecArchiveOptions options = (SecArchiveOptions) getProcessMgr().getSignerContext().getOptions();

		this.internalViewer = options.isUseInternalViewer();
		this.imageRotation = options.getRotationAngle();
		this.showThumbnails = options.isViewThumbnails();
		this.requireFirstPage = options.isMustCheckFirstPage();
		this.requireLastPage = options.isMustCheckLastPage();
		this.initialPage = getWizard().getInitialPage();
		// negative values select the page by rule, others are page indexes
		switch (initialPage) {
			// -3 takes the options' first selected page index minus one.
			case -3 :
				initialPage = options.getFirstSelectedPageIndex() - 1;
				break;
			case -2 :
				initialPage = pageTotal - 1;
				break;
			// Math.random() is below 1, so with 5 pages the cast yields a page from 0 to 4.
			case -1 :
				initialPage = (int) (Math.random() * pageTotal);
				break;
			// Plain indexes are clamped to the valid range: with 5 pages, 9 becomes 4 and -7
			// becomes 0; with no pages the result is 0.
			default :
				initialPage = Math.max(0, Math.min(pageTotal - 1, initialPage));
				break;
		}

		this.showNumbering = options.isShowNrBeforeDocName();

		// The label text depends on this option; the second message is formatted with wizard text
		// 3.
		if (options.isLabelDocumentPagNr()) {
			infoText = CertificateMessages.getMessage(24050009);
		} else {
			infoText = CertificateMessages.formatMessage(24050006, getWizard().getText(3));
		}
		// Runs last, because the layout reads the fields set above.
		buildLayout();
	}

	/**
	 * initialise this image view
	 *
	 */
	private final void buildLayout() {
		// The base class opening runs here, after the options are read, so the layout below can
		// use contentOffset and the values gathered in onOpen.
		super.onOpen();
		
		Font h_f = new Font("Dialog", Font.BOLD, 12);
		Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

		ComponentFactory bf = getProcessMgr().getSignerContext().getHandler();

		// The panel itself uses BorderLayout, with the viewer or split pane in the centre and
		// rightPanel to the east. rightPanel and navigationPanel have no layout manager, so every
		// child needs explicit bounds.
		setLayout(new BorderLayout());
		rightPanel.setLayout(null);
		
		// Info display, compliance checks and resize refresh are switched off before applyOptions.
		// After a resize, the zoom is re-applied by ResizeListener.
		pageView = new DocumentViewer(bf);
		pageView.setDocumentInfoVisible(false);
		pageView.setCheckCompliance(false);
		pageView.setResizeRefresh(false);

		SecArchiveOptions aoptions = (SecArchiveOptions) getProcessMgr().getSignerContext().getOptions();
		pageView.applyOptions(aoptions);

		logConfirmations = aoptions.isErrorMessageIncludesDeletion();
		showFullPath = aoptions.isImageDeviationShowSecondDialog();

		infoLabel.setFont(h_f);
		infoLabel.setBounds(new Rectangle(10, 118, 220, 24));
		infoLabel.setText(infoText); // initial text
		fileNameLabel.setBounds(new Rectangle(10, 143, 220, 24));
		fileNameLabel.setFont(h_f);
		titleLabel2.setFont(h_f);
		titleLabel2.setBounds(new Rectangle(10, 39, 220, 24));

		titleLabel2.setText(CertificateMessages.getMessage(24050005));
		documentNameLabel.setBounds(new Rectangle(10, 64, 220, 24));
		documentNameLabel.setFont(h_f);

		captionLabel.setText(CertificateMessages.getMessage(24050007));
		captionLabel.setBounds(new Rectangle(0, 11, 220, 24));
		captionLabel.setFont(h_f);

		// Navigation panel //
		navigationPanel.setLayout(null);
		navigationPanel.setBounds(new Rectangle(10, 287, 220, 101));
		// Hidden until setPageCount finds more than one page.
		navigationPanel.setVisible(false);

		firstButton.setCursor(handCursor);
		firstButton.setBounds(new Rectangle(35, 64, 20, 20));
		lastButton.setCursor(handCursor);

		navigationPanel.add(pageField);
		navigationPanel.add(pageNumberLabel);
		navigationPanel.add(pageOfLabel);
		navigationPanel.add(pageCountLabel);
		navigationPanel.add(nextButton2);
		navigationPanel.add(firstButton);
		navigationPanel.add(previousButton);
		navigationPanel.add(lastButton);
		navigationPanel.add(captionLabel);

		zoomLabel.setText(CertificateMessages.getMessage(24050001));
		zoomLabel.setForeground(Color.black);
		zoomLabel.setFont(h_f);
		// contentOffset moves the zoom row up by twice its value.
		zoomLabel.setBounds(10, 491 - 2 * contentOffset, 80, 24);
		zoomBox.setBounds(95, 491 - 2 * contentOffset, 115, 24);

		// Each configured factor gives a percentage entry when positive. Zero selects the fit-page
		// entry as the initial choice, and a negative factor leaves the fit-width entry selected.
		float scaleFactorPdf = aoptions.getImageScaleFactor(".pdf");
		float scaleFactorTif = aoptions.getImageScaleFactor(".tif");

		String initialScaleString = CertificateMessages.getMessage(10040011);
		// PDF data uses the PDF factor; everything else, XML included, uses the TIFF factor.
		if (StringUtil.isPdf(document.getDocument())) {
			if (scaleFactorPdf > 0.0) {
				initialScaleString = (scaleFactorPdf * 100) + "%";
			} else if (scaleFactorPdf == 0.0) {
				initialScaleString = CertificateMessages.getMessage(24050010);
			}
		} else {
			if (scaleFactorTif > 0.0) {
				initialScaleString = (scaleFactorTif * 100) + "%";
			} else if (scaleFactorTif == 0.0) {
				initialScaleString = CertificateMessages.getMessage(24050010);
			}
		}

		// Equal factors would produce two identical entries, so the TIFF factor is pushed below
		// every default and never inserted.
		if (scaleFactorPdf == scaleFactorTif)
			scaleFactorTif = -1.0f;
		float[] defaultScales = { 2.0f, 1.0f, 0.5f, 0.33f, 0.25f, 0.2f, 0.0f };
		int lastIndex = defaultScales.length - 1;
		// Builds a descending list in which a configured factor goes just before the first default
		// it exceeds. A PDF factor of 0.75 is inserted at i = 2, giving 200.0%, 100.0%, 75.0%,
		// 50.0% and so on. A factor equal to a default, such as 1.0, fails both tests and is never
		// added, so no entry repeats.
		for (int i = 0; i <= lastIndex; i++) {

			if ((scaleFactorTif > defaultScales[i])
				&& ((i == 0) || (defaultScales[i - 1] > scaleFactorTif)))
				zoomBox.addItem((scaleFactorTif * 100) + "%");

			if ((scaleFactorPdf > defaultScales[i])
				&& ((i == 0) || (defaultScales[i - 1] > scaleFactorPdf)))
				zoomBox.addItem((scaleFactorPdf * 100) + "%");

			// The trailing 0.0 is never listed; it only acts as the lower bound that places
			// factors between 0 and 0.2 at the end.
			if (defaultScales[i] > 0.0)
				zoomBox.addItem((defaultScales[i] * 100) + "%");
		}

		// These two entries must stay last, because onZoomChanged picks fit page from the
		// second-to-last position and fit width from the last.
		zoomBox.addItem(CertificateMessages.getMessage(24050010));

		zoomBox.addItem(CertificateMessages.getMessage(10040011));
		// Editable, so a typed value reaches onZoomChanged and is parsed there.
		zoomBox.setEditable(true);

		// The item listener is added further down, so this initial selection applies no scale yet.
		zoomBox.setSelectedItem(initialScaleString);

		zoomOutButton.setCursor(handCursor);
		zoomOutButton.setLocation(120 - 2 * contentOffset, 526 - 2 * contentOffset);
		zoomInButton.setCursor(handCursor);
		zoomInButton.setLocation(169 - contentOffset, 526 - 2 * contentOffset);
		
		inconsistentButton.setBounds(10, 600 - contentOffset, 200, 24);
		inconsistentButton.setCursor(handCursor);
		rightPanel.add(inconsistentButton);

		consistentButton.setBounds(10, 670, 200, 24);
		consistentButton.setCursor(handCursor);
		rightPanel.add(consistentButton);

		rightPanel.setPreferredSize(new Dimension(230, 700));
		rightPanel.setBackground(Color.white);
		rightPanel.add(documentNameLabel);
		rightPanel.add(titleLabel2, null);
		rightPanel.add(infoLabel, null);
		rightPanel.add(fileNameLabel);

		rightPanel.add(zoomBox);
		rightPanel.add(zoomLabel);
		rightPanel.add(zoomOutButton);
		rightPanel.add(zoomInButton);
		rightPanel.add(navigationPanel);
		add(rightPanel, BorderLayout.EAST);

		lastButton.setBounds(new Rectangle(104, 64, 20, 20));
		previousButton.setCursor(handCursor);
		previousButton.setBounds(new Rectangle(55, 64, 15, 20));
		nextButton2.setCursor(handCursor);
		pageField.setBounds(new Rectangle(61, 36, 30, 20));
		nextButton2.setBounds(new Rectangle(84, 64, 20, 20));

		if (showThumbnails) {
			thumbnailView = new ThumbnailViewer();
			thumbnailView.setSelectionColor(new Color(0, 48, 99));
			thumbnailView.setPreferredSize(new Dimension(110, 300));
			thumbnailView.setMinimumSize(new Dimension(110, 300));
			thumbnailView.setMaximumSize(new Dimension(110, 300));
			// Thumbnails sit to the right of the page view; paintImage and ResizeListener keep the
			// divider 130 pixels from the right edge.
			splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, pageView, thumbnailView);
			splitPane.setContinuousLayout(false);
			splitPane.setOneTouchExpandable(false);
			add(splitPane, BorderLayout.CENTER);
		} else {
			add(pageView, BorderLayout.CENTER);
		}

		pageOfLabel.setBounds(new Rectangle(101, 34, 25, 24));
		pageOfLabel.setFont(h_f);
		pageOfLabel.setForeground(Color.black);
		pageOfLabel.setText(CertificateMessages.getMessage(10400004));
		pageNumberLabel.setBounds(new Rectangle(0, 34, 55, 24));
		pageNumberLabel.setFont(h_f);
		pageNumberLabel.setForeground(Color.black);
		pageNumberLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		pageNumberLabel.setText(CertificateMessages.getMessage(10400008));
		pageCountLabel.setBounds(new Rectangle(131, 34, 40, 24));
		pageCountLabel.setFont(h_f);
		pageCountLabel.setForeground(Color.black);
		pageCountLabel.setText("1");

		ResourceJar jar = getProcessMgr().getSignerContext().getResources();

		Color bg = aoptions.getOkDialogDlgBgColor();
		setBackground(bg);
		rightPanel.setBackground(bg);
		navigationPanel.setBackground(bg);
		zoomBox.setBackground(bg);

		bf.applyButtonImagesSized("gfx/b_ueber_einst_off.gif", "gfx/b_ueber_einst_on.gif",
			consistentButton, CertificateMessages.getMessage(91000105), 200);
		bf.applyButtonImagesSized("gfx/b_keine_ueber_einst_off.gif",
			"gfx/b_keine_ueber_einst_on.gif", inconsistentButton, CertificateMessages.getMessage(91000104), 200);

		bf.applyButtonImagesSized("gfx/b_minus_off.gif", "gfx/b_minus_on.gif", zoomOutButton, "-", contentOffset + 40);
		bf.applyButtonImagesSized("gfx/b_plus_off.gif", "gfx/b_plus_on.gif", zoomInButton, "+", contentOffset + 40);

		firstButton.setResolver(jar);
		firstButton.setIconKey("gfx/scroll_to_begin.gif");
		firstButton.setDisabledKey("gfx/scroll_to_begin_disabled.gif");

		previousButton.setResolver(jar);
		previousButton.setIconKey("gfx/scroll_left.gif");
		previousButton.setDisabledKey("gfx/scroll_left_disabled.gif");

		nextButton2.setResolver(jar);
		nextButton2.setIconKey("gfx/scroll_right.gif");
		nextButton2.setDisabledKey("gfx/scroll_right_disabled.gif");

		lastButton.setResolver(jar);
		lastButton.setIconKey("gfx/scroll_to_end.gif");
		lastButton.setDisabledKey("gfx/scroll_to_end_disabled.gif");

		// One ButtonListener serves all eight buttons and dispatches by event source.
		ButtonListener buttonListener = new ButtonListener();
		inconsistentButton.addActionListener(buttonListener);
		consistentButton.addActionListener(buttonListener);

		// The key listener also goes on consistentButton and pageView. Most actions move focus to
		// consistentButton, so arrow and zoom keys keep working after a click.
		PageFieldKeyListener pageFieldListener = new PageFieldKeyListener();
		pageField.addKeyListener(pageFieldListener);
		consistentButton.addKeyListener(pageFieldListener);

		previousButton.addActionListener(buttonListener);
		nextButton2.addActionListener(buttonListener);
		lastButton.addActionListener(buttonListener);
		firstButton.addActionListener(buttonListener);
		zoomOutButton.addActionListener(buttonListener);
		zoomInButton.addActionListener(buttonListener);

		ZoomBoxListener zoomBoxListener = new ZoomBoxListener();
		zoomBox.addItemListener(zoomBoxListener);

		ThumbnailClickListener thumbnailClickListener = new ThumbnailClickListener();
		ResizeListener resizeListener = new ResizeListener();

		CharWidths.load(jar);
		pageView.addKeyListener(pageFieldListener);
		pageView.addComponentListener(resizeListener);
		if (showThumbnails) {
			splitPane.addComponentListener(resizeListener);
			thumbnailView.addMouseListener(thumbnailClickListener);
		}

	}

	@Override
	public void onShow() {
		// The decision buttons and the wizard's Next button are hidden; onResize makes the two
		// buttons visible again after showing the document.
		inconsistentButton.setVisible(false);
		consistentButton.setVisible(false);
		hideNextButton();
		this.revalidate();

	}

	@Override
	public void onResize() {
		// invokeLater defers the rendering to the event thread after the resize has been handled,
		// so paintImage reads the split pane's new width for the divider.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				showDocument();
				inconsistentButton.setVisible(true);
				consistentButton.setVisible(true);
				// paintImage already set currentPage on the first load; this block also syncs the
				// page field and thumbnail selection. Page 0 needs nothing, since currentPage
				// starts at 0.
				if (initialPage > 0 && initialPage < pageCount) {
					currentPage = initialPage;
					pageField.setText(String.valueOf(currentPage + 1));
					paintImage();
					if (thumbnailView != null) thumbnailView.selectPage(currentPage);
				}
			}
		});
	}

	/**
	 * Only SELECTED events change the scale and the deselect half of a change is ignored, but
	 * focus moves to consistentButton either way.
	 */
	final void onZoomChanged(ItemEvent ev) {
		if (ev.getStateChange() == ItemEvent.SELECTED) {

			// The fit modes are chosen by position. Text not in the list, whether typed or set by
			// zoomIn or zoomOut, has index -1 and falls through to parsing.
			if (zoomBox.getSelectedIndex() == zoomBox.getItemCount() - 1) {
				pageView.setScale(Scaling.ofFitWidth());
			} else if (zoomBox.getSelectedIndex() == zoomBox.getItemCount() - 2) {
				pageView.setScale(Scaling.ofFitPage());
			} else {
				// "75.0%" becomes "75.0 " and parses to 75, giving scale 0.75. Unparsable text
				// keeps 100, that is scale 1.0.
				String selected = zoomBox.getSelectedItem().toString().replace('%', ' '); 
				float newScale = 100.0f;
				try {
					newScale = Float.parseFloat(selected.trim());
				} catch (NumberFormatException nfe) {
					Logger.logException(nfe);
				}

				try {
					// A scale that Scaling.of rejects falls back to identity.
					pageView.setScale(Scaling.of(newScale / 100));
				} catch (SecSignerException e) {
					Logger.logException(e);
					pageView.setScale(Scaling.identity());
				}
			}
		}
		setFocusComponent(consistentButton);
	}

	/**
	 * Only Tab, F5 and Enter commit the typed page. The text is one-based and clamped: with 4
	 * pages, "9" shows page 4 and "0" shows page 1. Non-numeric text restores the current number,
	 * and the field is rewritten afterwards in every case.
	 */
	final void onPageFieldKey(KeyEvent pgf) {
		final int keyCode = pgf.getKeyCode();
		if ((keyCode == KeyEvent.VK_TAB) || (keyCode == KeyEvent.VK_F5) || (keyCode == KeyEvent.VK_ENTER)) {
			try {
				int newPage = Integer.parseInt(pageField.getText().trim()) - 1;
				if (newPage < 0)
					newPage = 0;
				else if (newPage >= pageCount)
					newPage = pageCount - 1;

				this.currentPage = newPage;
				pageView.goToPage(newPage);
				paintImage();
			} catch (NumberFormatException nfe) {
				pageField.setText(String.valueOf(currentPage + 1));
				Logger.logException(nfe);
			}
			pageField.setText(String.valueOf(currentPage + 1));
		}
	}

	/**
	 * Up and Page Up scroll up one block increment, Down and Page Down scroll down one. Left and
	 * right step through pages, numpad 8 and 2 jump to the first and last page, and plus or minus
	 * zoom. Page moves need more than one page.
	 */
	final void onNavigationKey(KeyEvent ev) {
		switch (ev.getKeyCode()) {
			case KeyEvent.VK_PAGE_UP :
			case KeyEvent.VK_UP :
				JScrollBar vertical = pageView.getVerticalScrollBar();
				if (vertical != null) {
					vertical.setValue(vertical.getValue() - vertical.getBlockIncrement());
				}
				break;
	
			case KeyEvent.VK_PAGE_DOWN :
			case KeyEvent.VK_DOWN :
				JScrollBar vertical2 = pageView.getVerticalScrollBar();
				if (vertical2 != null) {
					vertical2.setValue(vertical2.getValue() + vertical2.getBlockIncrement());
				}
				break;
				
			case KeyEvent.VK_LEFT :
			case KeyEvent.VK_NUMPAD4 :
			case KeyEvent.VK_KP_LEFT :
				if (pageCount > 1) previousPage();
				break;
	
			case KeyEvent.VK_RIGHT :
			case KeyEvent.VK_NUMPAD6 :
			case KeyEvent.VK_KP_RIGHT :
				if (pageCount > 1) nextPage();
				break;
	
			case KeyEvent.VK_MINUS :
			case KeyEvent.VK_SUBTRACT :
				zoomOut();
				break;
	
			case KeyEvent.VK_NUMPAD2 :
			case KeyEvent.VK_KP_DOWN :
				if (pageCount > 1) goToLastPage();
				break;
	
			case KeyEvent.VK_NUMPAD8 :
			case KeyEvent.VK_KP_UP :
				if (pageCount > 1) goToFirstPage();
				break;
	
			case KeyEvent.VK_ADD :
			case KeyEvent.VK_PLUS :
				zoomIn();
				break;
		}
	}

	/**
	 * Each page change sets currentPage, the one-based field, the thumbnail selection and the
	 * viewer page, then calls paintImage, which also marks the page as viewed.
	 */
	final void goToLastPage() {

		currentPage = pageCount - 1;
		pageField.setText(String.valueOf(currentPage + 1));
		if (thumbnailView != null) thumbnailView.selectPage(currentPage);
		pageView.goToPage(currentPage);
		paintImage();

	}

	final void goToFirstPage() {
		currentPage = 0;
		pageField.setText(String.valueOf(currentPage + 1));
		if (thumbnailView != null) thumbnailView.selectPage(currentPage);
		pageView.goToPage(currentPage);
		paintImage();

	}

	/**
	 * Multiplies the factor by 1.1 and rounds to two decimals, so 1.0 becomes 1.1 and shows as
	 * "110%". Zooming stops once the factor exceeds 3.95, and the in-button is disabled when this
	 * step passes that limit.
	 */
	final void zoomIn() {
		float scale = pageView.getScale().getFactor();

		if (scale > 3.95) {
			return; // nothing changes
		}

		float newScale = (float) (scale * 1.1);
		if (newScale > 3.95) {
			zoomInButton.setEnabled(false);
		}
		if (newScale > 0.005) {
			zoomOutButton.setEnabled(true);
		}

		// Two decimals: 1.331 becomes 1.33.
		newScale = Math.round(100 * newScale) / 100.0f;

		try {
			pageView.setScale(Scaling.of(newScale));
		} catch (SecSignerException e) {
			Logger.logException(e);
			newScale = 1.0f;
			pageView.setScale(Scaling.identity());
		}
		
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(0);

		// When the text differs from the current selection, selecting it fires the zoom box
		// listener, which parses it and applies the same scale again.
		zoomBox.setSelectedItem(df.format(newScale * 100) + "%");
	}

	/**
	 * Divides by 1.1 and rounds: 1.0 gives 0.909, stored as 0.91 and shown as "91%". Below 0.005
	 * nothing changes, and any result under 3.95 re-enables the in-button.
	 */
	final void zoomOut() {

		float scale = pageView.getScale().getFactor();
		if (scale < 0.005) {
			return; // nothing changes
		}
		float newScale = (float) (scale / 1.1);

		if (newScale < 3.95) {
			zoomInButton.setEnabled(true);
		}

		if (newScale < 0.005) {
			zoomOutButton.setEnabled(false);
		}

		newScale = Math.round(100 * newScale) / 100.0f;
		
		try {
			pageView.setScale(Scaling.of(newScale));
		} catch (SecSignerException e) {
			Logger.logException(e);
			newScale = 1.0f;
			pageView.setScale(Scaling.identity());
		}

		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(0);

		zoomBox.setSelectedItem(df.format(newScale * 100) + "%");
	}

	/**
	 * Does nothing on the first page, so repeated key presses stay in range.
	 */
	final void previousPage() {

		if (0 < currentPage) {
			currentPage--;
			pageField.setText(String.valueOf(currentPage + 1));
			if (thumbnailView != null) thumbnailView.selectPage(currentPage);
			pageView.goToPage(currentPage);

			paintImage();
		}
	}

	/**
	 * Does nothing on the last page; pageCount is set by the first paintImage.
	 */
	final void nextPage() {
		if (currentPage < pageCount - 1) {
			currentPage++;
			pageField.setText(String.valueOf(currentPage + 1));
			if (thumbnailView != null) thumbnailView.selectPage(currentPage);
			pageView.goToPage(currentPage);
			paintImage();
		}
	}

	/**
	 * display a document in an image component
	 * 
	 */
	private final void showDocument() {
        // Only the last path segment of the description is shown. With numbering on,
        // selectedIndex2 2 and "scan.tif" give "Nr_3_scan.tif".
        String documentFile = document.getDescription();
        File anyFile = new File(documentFile);
        documentFile = anyFile.getName();
        if (showNumbering) {
            documentFile = "Nr_" + (selectedIndex2 + 1) + "_" + documentFile;
        }
        Logger.logInfo("showDocument with file name \""+documentFile+"\"");

        documentNameLabel.setText(documentName);
        
        fileNameLabel.setText(documentFile);
        // Fetched before the try so that the error dialogs can include it.
        String transferOption = getWizard().getText(1);
  
        try {
            // First, try to show the document in this wizard
	        if (internalViewer) {
		        // The internal viewer path hands all rendering to paintImage. The external path
		        // hides the zoom and navigation controls, since they have no effect there.
		        paintImage();
	        } else {
	            Logger.logInfo("Cannot show document in internal viewer. Let the browser do it.");
                // The document cannot be viewed in the wizard
	        	navigationPanel.setVisible( false );
	        	zoomBox.setVisible( false );
	            zoomLabel.setVisible( false );
	            zoomOutButton.setVisible( false );
	            zoomInButton.setVisible( false );
	            getWizard().openDocument(documentFile, document.getDocument() );
	            setFocusComponent(consistentButton);
	        }            
        } catch (Exception ex) {
            Logger.logExceptionWithMessage(ex, "error showing the document in showImage()");
            DialogFactory df = getProcessMgr().getContentView().getDialogFactory();
            df.createDefaultPasswordDialog(
                getWindow(), 
                CertificateMessages.formatMessage(24010008, transferOption)
                + ex 
                + CertificateMessages.getMessage(24010017)).setVisible(true);
            rightPanel.remove(consistentButton);
            setFocusComponent(inconsistentButton);
        } catch (OutOfMemoryError ex) {
            Logger.logExceptionWithMessage(ex, "error showing the document in showImage()");
            DialogFactory df = getProcessMgr().getContentView().getDialogFactory();
            df.createDefaultPasswordDialog(
                getWindow(), 
                CertificateMessages.formatMessage(24010008, transferOption)
                + ex 
                + CertificateMessages.getMessage(24010017)).setVisible(true);
            rightPanel.remove(consistentButton);
            setFocusComponent(inconsistentButton);
        }
	}

	private final void paintImage( ) {
		try {
			// While the thumbnails are not ready, the divider is placed 130 pixels from the right
			// and the page view is sized to fill the rest.
			if (this.showThumbnails && !thumbnailView.isReady()) {
				int targetLocation = splitPane.getSize().width
						- splitPane.getInsets().right - splitPane.getDividerSize()
						- 130;
				splitPane.setDividerLocation(targetLocation);
				pageView.setPreferredSize(new Dimension(targetLocation
						- splitPane.getInsets().left, pageView.getHeight()));
				pageView.setBounds(0, 0, targetLocation - splitPane.getInsets().left,
						pageView.getHeight());
			}

			// The viewer is empty only before the first load, so parsing, page count setup and
			// zoom syncing happen once; later calls only mark the page.
			if (pageView.getDocumentCount() == 0) {
				byte[] data = document.getDocument();
				String fileType;
				// The data decides the parser: PDF is tested first, then UTF-8 XML, and anything
				// else is read as TIFF.
				if (StringUtil.isPdf(data)) { // PDF
					fileType = "pdf";
					PdfDocument pdf = new PdfDocument(data);
					SecArchiveOptions aOptions = (SecArchiveOptions) getProcessMgr().getSignerContext().getOptions();
					// When this option is set and PdfDocument.hasMsipLabel reports false, a
					// message dialog appears before the document is displayed.
					boolean warn = aOptions.isNonPdfWarning();
					if (warn) {
						boolean isIso = false;
						boolean hasShowStamp = false;
						boolean noIso =  !PdfDocument.hasMsipLabel(pdf);
						if (noIso) {
							int msgNumber = 10240010;
							if (!isIso && hasShowStamp) {
								msgNumber = 10240010;
							} else if (!isIso && !hasShowStamp) {
								msgNumber = 10240011;
							} else if (isIso && hasShowStamp) {
								msgNumber = 10240012;
							} else if (isIso && !hasShowStamp) {
								msgNumber = 10240013;
							} 
							String message = CertificateMessages.getMessage(msgNumber);
							DialogFactory df =  getProcessMgr().getContentView().getDialogFactory();
							df.createDefaultPasswordDialog(getWindow(), message).setVisible(true);
						}
					}
					pageView.showParsedDocument(pdf);
					pageView.goToPage(initialPage);
					if (this.showThumbnails && !thumbnailView.isReady()) {
						thumbnailView.loadPdfDocument(pdf);
					}
				} else if (StringUtil.isXml(data, "UTF-8")) { // XML
					fileType = "xml";
					// XML gets no thumbnails, even when they are enabled.
					pageView.showDocument(new DocumentContent(data, null));
					pageView.goToPage(initialPage);
				} else { // TIFF
					fileType = "tiff";
					TiffDocument tiff = new TiffDocument();
					tiff.loadBytes(data);

					// Each TIFF page is replaced by its rotated image before display, so the
					// thumbnails also show the rotated pages.
					if (imageRotation != 0) {
						for (int pageIndex = 0; pageIndex < tiff.getPageCount(); pageIndex++) {
							tiff.setPage(pageIndex, ImageUtils.rotateImage(
									tiff.getPage(pageIndex), imageRotation));
						}
					}
					pageView.showParsedDocument(tiff);
					pageView.goToPage(initialPage);
					if (this.showThumbnails && !thumbnailView.isReady()) {
						thumbnailView.loadImageDocument(tiff);
					}
				}

				// setPageCount acts only while pageCount is still -1.
				setPageCount(pageView.getPageCount());
				if (initialPage > 0 && initialPage < pageCount) currentPage = initialPage;
				
				SecArchiveOptions options = (SecArchiveOptions) getProcessMgr().getSignerContext().getOptions();
				Scaling scale = pageView.getScale();
				// The zoom box shows the viewer's actual factor only when that factor is positive
				// and a positive factor is configured for this file type.
				if ( scale.getFactor() > 0 && options.getImageScaleFactor(fileType) > 0) {
					DecimalFormat df = new DecimalFormat();
					df.setMaximumFractionDigits(0);
					zoomBox.setSelectedItem(df.format(scale.getFactor() * 100) + "%");
				}
			}

			// Allocated on the first call, after setPageCount has run.
			if (null == pagesViewed)
				pagesViewed = new boolean[pageCount];
			pagesViewed[currentPage] = true;

			setFocusComponent(consistentButton);

		} catch (Exception ex) {
			Logger.logException(ex);
			rightPanel.remove(consistentButton);
			setFocusComponent(inconsistentButton);
		} catch (OutOfMemoryError ex) {
			Logger.logExceptionWithMessage(ex, "error showing the document in paintImage()");
            DialogFactory df = getProcessMgr().getContentView().getDialogFactory();
            df.createDefaultPasswordDialog(
                getWindow(), 
                CertificateMessages.formatMessage(24010008, getWizard().getText(1))
                + ex 
                + CertificateMessages.getMessage(24010017)).setVisible(true);
            rightPanel.remove(consistentButton);
            setFocusComponent(inconsistentButton);
        }

	}

	/**
	 * Runs only while pageCount is -1; the navigation panel appears only for documents with more
	 * than one page.
	 */
	private final void setPageCount(int count) {
		if (-1 == pageCount) {
			pageCount = count;
			navigationPanel.setVisible(count > 1);
			pageCountLabel.setText(String.valueOf(pageCount));
			pageField.setText("1");

		}
	}

	/**
	 * Asks for confirmation first; cancelling leaves the panel unchanged.
	 */
	private final void confirmInconsistent() {
		ArchiveProcess process = getWizard();
		DialogFactory df = process.getContentView().getDialogFactory();
			MessageDialog md = df.createDefaultConfirmDialog(
				getWindow(), 
				CertificateMessages.formatMessage(24050008, process.getText(2)));
		md.setVisible(true);

		
		if (md.isConfirmed()) {
			if (thumbnailView != null) thumbnailView.stopRendering();
			SignatureRecord sr = process.getSignatureRecord();
			
			// With a signature record, the process is marked inconsistent and the step finishes
			// with code 0.
			if (null != sr) {
				Logger.logError("'" + sr.getDocumentFileName() + "' is NOT consistent with image");
				process.setConsistent(false);				
				finishWithData(0, null, "Sample");
			} else {
				// The log text combines the optional message 24020028, message 24020015 and the
				// formatted document description.
				String filename = CertificateMessages.formatMessage(24010001, document.getDescription());
				
				String logMessage = CertificateMessages.formatMessage(24020027,
					showFullPath ? CertificateMessages.getMessage(24020028) : "") +
					CertificateMessages.getMessage(24020015) + filename;

				if (logConfirmations) {
					df =  process.getContentView().getDialogFactory();
					df.createDefaultPasswordDialog(
						getWindow(), 
						logMessage).setVisible(true);
				}
				String dirName = process.getFileName();
				SecArchiveOptions options = (SecArchiveOptions) process.getSignerContext().getOptions(); 
				// This option chooses between finishing the step with code -11 and the log text,
				// or starting the signing run.
				if ( options.isIgnoreDirNamePrefixForSort() ) {							
					finishWithData(-11, logMessage, dirName);
				} else {
			        process.startSigning(getWindow());
				}
			}

		}

	}

	/**
	 * Thumbnail rendering stops before any outcome, even when signing is then refused.
	 */
	private final void confirmConsistent() {
		if (thumbnailView != null) thumbnailView.stopRendering();

		ArchiveProcess process = getWizard();
		SignatureRecord sr = process.getSignatureRecord();
		if (null != sr) {
			Logger.logVerbose("'" + sr.getDocumentFileName() + "' is consistent with image");
			process.setConsistent(true);
			finishWithData(0, null, "Sample");

		} else {

			// This local pageCount counts viewed pages, not document pages, and shadows the field.
			// If nothing was ever painted, the count is one sample and both ends count as viewed.
			int pageCount = 1;
			boolean firstViewed = true;
			boolean lastViewed = true;

			if (null != pagesViewed) {
				pageCount = 0;
				for (boolean currentPagesViewed : pagesViewed) {
					if (currentPagesViewed) pageCount++;
				}
				firstViewed = pagesViewed[0];
				lastViewed = pagesViewed[pagesViewed.length - 1];
			}

			// With 5 pages and indexes 0 and 2 painted, samples is 2, the first page counts as
			// viewed and the last does not. If requireLastPage is set, a dialog then appears and
			// nothing is signed.
			document.setSamples(pageCount);

			if (requireFirstPage && !firstViewed) {
				getProcessMgr().getContentView().getDialogFactory()
					.createDefaultPasswordDialog(getWindow(), CertificateMessages.getMessage(24040014)).setVisible(true);
			} else if (requireLastPage && !lastViewed) {
				getProcessMgr().getContentView().getDialogFactory()
					.createDefaultPasswordDialog(getWindow(), CertificateMessages.getMessage(24040015)).setVisible(true);
			} else {

				// The document is marked viewed before signDocuments runs.
				document.markViewed();

				try {

					process.signDocuments();

				} catch (SecSignerException e) {
					getProcessMgr().getContentView().getDialogFactory().createDefaultPasswordDialog(
						getWindow(), CertificateMessages.formatMessage(24040009, getWizard().getText(0)) + e.getMessage())
						.setVisible(true);
					showMessage(e.getMessage());
				}

			}
		}
	}
	
	/**
	 * Removes the split pane's children, disposes the thumbnails, resets the parsed document and
	 * the viewer, and clears both references; System.gc then asks the JVM to collect.
	 */
	@Override
	public void onClose() {
		if (thumbnailView != null) {
			if (splitPane != null) {
				if (pageView != null)	splitPane.remove(pageView);
				splitPane.remove(thumbnailView);
			}
			thumbnailView.dispose();
			thumbnailView = null;
		}
		if (pageView != null) {
			ProgressReporter parser = pageView.currentParsedDocument();
			if (parser != null) parser.reset();
			pageView.reset();
			pageView = null;
		}
		System.gc();
	}

	/*
	 * This one responds to mouse clicks on the thumbnailView.
	 */
	class ThumbnailClickListener extends MouseAdapter {
		/**
		 * -1 means no thumbnail is selected, and clicking the current page does nothing.
		 */
		@Override
		public void mouseClicked(MouseEvent ev) {
				if (ev.getSource() == thumbnailView) {
					int newPage = thumbnailView.getSelectedIndex();
					if (newPage != -1 && newPage != currentPage) {
						currentPage = newPage;
						pageField.setText(String.valueOf(currentPage + 1));
						pageView.goToPage(currentPage);
						paintImage();
					}
				}
		}

		/**
		 * Drag and move are deliberately left empty.
		 */
		@Override
		public void mouseDragged(MouseEvent ev) {
		}

		@Override
		public void mouseMoved(MouseEvent ev) {
		}
	}

	class ButtonListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent ev) {
			final Object subject = ev.getSource();
			if (subject == inconsistentButton) {
				confirmInconsistent();
			} else if (subject == consistentButton) {
				confirmConsistent();
			} else if (subject == previousButton) {
				previousPage();
			} else if (subject == nextButton2) {
				nextPage();
			} else if (subject == lastButton) {
				goToLastPage();
			} else if (subject == firstButton) {
				goToFirstPage();
			} else if (subject == zoomInButton) {
				zoomIn();
			} else if (subject == zoomOutButton) {
				zoomOut();
			}
		}

	}

	class ZoomBoxListener implements ItemListener {

		@Override
		public void itemStateChanged(ItemEvent ev) {

			if (ev.getSource() == zoomBox) {
				onZoomChanged(ev);
			}
		}
	}

	class PageFieldKeyListener extends KeyAdapter { 

		@Override
		public void keyReleased(KeyEvent ev) {

			final Object subject = ev.getSource();
			if (subject == pageField) {
				onPageFieldKey(ev);
			} else if (subject == pageView || subject == consistentButton) {
				onNavigationKey(ev);
			}

		}

	}

	class ResizeListener extends ComponentAdapter { 
		@Override
		public void componentResized(ComponentEvent event) {
			// A resize of the page view replays the current zoom selection through a synthetic
			// SELECTED event, so fit page and fit width are recomputed for the new size.
			if (event.getSource() == pageView) {
				ItemEvent ev = new ItemEvent(zoomBox,
						0, zoomBox.getSelectedItem(),
						ItemEvent.SELECTED);
				onZoomChanged(ev);
			} else if (event.getSource() == splitPane) {
				splitPane.setDividerLocation(splitPane.getSize().width
						- splitPane.getInsets().right - splitPane.getDividerSize()
						- 130);
			}
		}
	}

}
