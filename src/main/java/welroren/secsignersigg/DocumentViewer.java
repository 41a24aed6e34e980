/*
 * Swing panel that shows one document at a time out of a set of raw byte contents or pre-parsed
 * objects, and picks a display component for each one: a PDF renderer, a zoomable image panel, an
 * XML panel, editor panes for HTML and RTF, a wrapped text area, a zip tree, or an HTML summary
 * for unknown bytes. Navigation goes through setDocumentIndex and setPageIndex, which clamp the
 * index; refreshView then runs showCurrent on the event dispatch thread. showCurrent detects the
 * mode, reuses the view component or replaces it when the mode changed, and then refreshes the
 * controls, the page selector and the compliance message. The current scale, page index, mode and
 * view component are fields shared with the inner handler classes, which react to scrolling,
 * resizing, dragging, keys, buttons and combo boxes. The constructor builds the layout before any
 * document is set; setting documents rebuilds it only if it is missing.
 */
package welroren.secsignersigg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.EditorKit;
import javax.swing.text.JTextComponent;

import welroren.common.GeneralOptions;
import welroren.common.PropertyUtil;

/**
 * Holds at most one active source of content: setDocuments and setParsedDocuments each store their
 * array and set the other sources to null, and showCurrent checks parsedDocuments first, then
 * documents, then images. The field index selects the entry in whichever source is active, so
 * every show method reads the entry at that index.
 */
public class DocumentViewer extends JPanel implements ViewerComponent {

	private static final long serialVersionUID = 1708223820628583885L;

	// display modes of a document
	private static final int VIEWER_TYPE_NONE = 0;
	/**
	 * These values are stored in mode and previousMode and drive every switch in the class. For a
	 * parsed document the mode is read from the entry's getMaximum, so those numbers must match
	 * these constants.
	 */
	private static final int VIEWER_TYPE_BINARY = 1;
	private static final int VIEWER_TYPE_PDF = 2;
	private static final int VIEWER_TYPE_XML = 3;
	private static final int VIEWER_TYPE_HTML = 4;
	private static final int VIEWER_TYPE_RTF = 5;
	private static final int VIEWER_TYPE_ZIP = 6;
	private static final int VIEWER_TYPE_IMAGE = 7;
	private static final int VIEWER_TYPE_TEXT = 8;

	/**
	 * The caller's array is stored as it is, so reset later fills that same array with null.
	 */
	private DocumentContent[] documents;	
	/**
	 * Entries may be null, which gives VIEWER_TYPE_NONE. In PDF mode an entry is cast to
	 * PdfDocument and in image mode to ImageBase, so an entry has to be of the class that matches
	 * the mode it reports.
	 */
	private ProgressReporter[] parsedDocuments;
	/**
	 * An entry that is an ImageBase supplies its own page count and MIME description in showImage;
	 * any other RenderedImage counts as one page.
	 */
	private RenderedImage[] images;
		
    /**
     * The value -1 means nothing is selected. setDocumentIndex clamps it to the range 0 to
     * documentCount - 1, and the document field shows it plus one.
     */
    private int index;
    /**
     * Set at the end of showCurrent. During the next call showXml compares it with index: a
     * different value loads the XML fully, while the same value, after a view radio change, only
     * updates the data.
     */
    private int lastIndex;
    /**
     * Length of the active source array; it decides whether the document navigation panel is shown
     * (more than one) and which navigation buttons are enabled.
     */
    private int documentCount;

    /**
     * Zero-based page of the current document; pageField and pageSelector show it plus one.
     * showCurrent resets it to 0 before each render.
     */
    private int pageIndex;
    /**
     * showCurrent resets this to 1; only the PDF and image views replace it with the real page
     * count.
     */
    private int pageCount;

    /**
     * Current zoom. getFactor gives the numeric factor, and a special scale (a fit mode) is
     * recomputed from the viewport size in showPdf, showImage and setScale.
     */
    private Scaling scale;    
    /**
     * When true, showCurrent keeps the current scale for the next document instead of reading the
     * per-type factor from the options.
     */
    private boolean scaleLocked;
    
	/**
	 * Mirrors the size of monoFont; applyOptions, setFontSize and readFontSize update it.
	 */
	private int fontSize;	

    /**
     * showCurrent copies mode here before detecting the new mode; clearOnModeChange keeps the view
     * component only when the two are equal.
     */
    private int previousMode; // mode of the previously shown document

	/**
	 * One of the VIEWER_TYPE constants; showError may change it to text or binary after a failed
	 * render.
	 */
	private int mode; // mode of the current document
	/**
	 * Derived from mode by mimeTypeFor, except that showImage replaces it with the decoded image's
	 * description.
	 */
	private String currentMimeType; // MIME type of the current document
	
	/**
	 * Index of the document whose message panel was last computed; updateMessage skips work while
	 * it equals index, and setDocuments resets it to -1 so a new set is evaluated.
	 */
	private int lastStatusIndex;

	// -1=fit width, -2=fit page, others scale percent
	private final int[] zoomLevels = {
			-1, -2, 600, 400, 300, 250, 200, 150, 100, 50, 25, 10};
	
	/**
	 * Initial entries of the font size combo box; applyOptions builds a larger sorted model when
	 * the configured default size is not among them.
	 */
	private final int[] fontSizes = {
			8, 9, 10, 11, 12, 14, 16, 20, 22, 26};

	/**
	 * Supplies resources, the derived control font and text buttons; a null argument to the
	 * constructor is replaced by a default factory, so this is never null after construction.
	 */
	private ComponentFactory context;

	/**
	 * Replaced by applyOptions; read for scale factors, the XML default view, rescale-per-page and
	 * image panel settings.
	 */
	private GeneralOptions options;
	
	/**
	 * Receives onSelect when the document changes, onToggle when the page changes and onResize
	 * when the view is shorter than the viewport or is scrolled near its end; every call site
	 * checks it for null.
	 */
	private ThumbnailListener listener;

	private Font font, monoFont;
	/**
	 * errorColor is used for warnings in the message panel and okColor for a passed PDF/A check;
	 * backgroundColor is handed to text-based view components when they are created.
	 */
	private Color errorColor, okColor, backgroundColor;

	/**
	 * The three PDF/A flags together select one of four message ids, both for a failed check and
	 * for a passed one.
	 */
	private boolean pdfaCheck,
			pdfaLevel2,
			pdfaVariantB;
	/**
	 * Both page layout flags are read only when a PDF or image view component is created; two-page
	 * display is cleared whenever continuous display is on.
	 */
	private boolean showContinuously,
			smoothing,
	        showTwoPages;

	/**
	 * updateMessage does nothing unless this is true and raw documents are shown.
	 */
	private boolean checkCompliance;
	private boolean documentInfoVisible;
	/**
	 * When false, resizing the scroll pane no longer refits the scale or notifies the listener.
	 */
	private boolean resizeRefresh;
	/**
	 * Guards setScale against re-entry through setPageIndex, which can call setScale again when
	 * each page is rescaled.
	 */
	private boolean rescaling;

    /**
     * These strings are the values of BorderLayout.NORTH and BorderLayout.SOUTH, so they place the
     * control panel above and the message panel below the view.
     */
    private String
    		northConstraint = "North", southConstraint = "South";

	/**
	 * Pixels subtracted from both viewport dimensions when a fit scale is computed, in addition to
	 * the scroll bar padding.
	 */
	private int margin = 24;

	/**
	 * All these panels share one GridBagLayout; it stores constraints per component, so one
	 * instance can serve several containers.
	 */
	private JPanel controlPanel, messagePanel, modePanel, zoomPanel, fontSizePanel, zoomControls, 
					titlePanel, bottomPanel, documentNavPanel, pageNavPanel;
	private JComponent viewComponent;
	private JScrollPane scrollPane;
	private WrappedLabel messageLabel;
	/**
	 * Its model must stay a DefaultListModel, because updateMessage casts the model to that class
	 * to refill it.
	 */
	protected JList<ComplianceIssue> complaintList;
	protected JScrollPane complaintScroll;

	private IconButton prevPageButton = new IconButton(),
			nextPageButton = new IconButton(),
			firstPageButton = new IconButton(),
			lastPageButton = new IconButton();
	/**
	 * Items are page numbers starting at 1, and the selected index equals pageIndex; the item
	 * listener is removed during every programmatic change so that it does not navigate.
	 */
	private JComboBox<Integer> pageSelector = new JComboBox<Integer>();
	private IconButton prevDocButton = new IconButton(),
			nextDocButton = new IconButton(),
			firstDocButton = new IconButton(),
			lastDocButton = new IconButton();
    private JLabel
        titleLabel = new JLabel(),
        fontSizeLabel = new JLabel();
    private JComboBox<Integer> fontSizeCombo = new JComboBox<Integer>();
    private JComboBox<String> zoomCombo = new JComboBox<String>();
    private IconButton
    	zoomInButton = new IconButton(),
        zoomOutButton = new IconButton();
    private JLabel zoomLabel = new JLabel();
    private JLabel
        documentLabel = new JLabel();
    private JTextField documentField = new JTextField();
    private JLabel
    	ofDocumentLabel = new JLabel(),
        documentCountLabel = new JLabel();
    private JLabel
        pageLabel = new JLabel();
    /**
     * Unlike documentField, the page number is a label, so pages are chosen with the buttons, the
     * selector or keys, not by typing.
     */
    private JLabel pageField = new JLabel();
    private JLabel
    	ofPageLabel = new JLabel(),
        pageCountLabel = new JLabel(),
        modeLabel = new JLabel();
    /**
     * The three radios are exclusive; their meaning is set per mode: showXml and showHtml relabel
     * the second and third radio, and the first one selects a plain source view.
     */
    private ButtonGroup modeGroup;
    private JRadioButton
        firstViewRadio = new JRadioButton(),
        secondViewRadio = new JRadioButton(),
        thirdViewRadio = new JRadioButton();

	/**
	 * Each handler is one shared instance, so the code can remove and re-add it by identity.
	 */
	private ScrollListener scrollListener;
	private ActionHandler actionHandler;
	private KeyHandler keyHandler;
	private DragHandler dragHandler;

	/**
	 * Constructor sets up the GUI.<br>
	 */
	public DocumentViewer(ComponentFactory context) {

		// A null factory is replaced before buildLayout, which calls getResources and
		// derivePlainFont on it.
		this.context = context;
		if (this.context == null)
			this.context = new DefaultComponentFactory(null, null);
		
		// Default options until applyOptions supplies others; showCurrent reads scale factors from
		// them for the very first document.
		this.options = new GeneralOptions(new PropertyUtil());
		documentInfoVisible = true;
		checkCompliance = false;
		pdfaCheck = false;
		pdfaLevel2 = false;
		pdfaVariantB = false;
		showContinuously = showTwoPages = false;
		smoothing = false;
		resizeRefresh = true;

		// index -1 ensures that the first setDocumentIndex(0) differs from the current value and
		// therefore renders.
		mode = VIEWER_TYPE_NONE;
		lastStatusIndex = -1;
		index = -1;
		fontSize = 12;

		// Text, XML and HTML views take this font when they are created; setFontSize derives new
		// sizes from it.
		monoFont = new Font("Monospaced", Font.PLAIN, fontSize); // initial font
		errorColor = Color.red;
		okColor = new Color(0, 180, 0);
		backgroundColor = Color.white;

		// Must run after the fields above are set, because buildLayout reads monoFont and
		// errorColor and ends with applyScaleFactor and updateLayout.
		buildLayout();

		// Gives the thread a context class loader when it has none, so later code that looks one
		// up does not receive null.
		Thread current = Thread.currentThread();
		if (null == current.getContextClassLoader())
			current.setContextClassLoader(ClassLoader.getSystemClassLoader());
	}

	/**
	 * Constructs the controls (the layout).<br>
	 * See below for the GUI elements. 
	 */
	private final void buildLayout() {
		// One constraints object is reused for every component; setConstraints copies its current
		// values, so the order of the field assignments between calls decides each component's
		// cell width, weight and anchor.
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();

		this.controlPanel = new JPanel();
		this.scrollPane = new JScrollPane();
		this.messagePanel = new JPanel();

		this.controlPanel.setLayout(layout);
		this.messagePanel.setLayout(new BorderLayout());

		// Resolves the button icon keys below.
		ResourceJar resources = this.context.getResources();
		
		// setFont below returns early because controlPanel is already set but the child controls
		// are not all placed yet; the font is still stored for later use.
		font = context.derivePlainFont(this.getFont());
		this.setFont(font);
		{
		    // navigation panel
		    this.documentNavPanel = new JPanel();
		    this.documentNavPanel.setLayout(layout);

            {
                // first document
                this.firstDocButton.setResolver(resources);
                this.firstDocButton.setIconKey("gfx/scroll_to_begin.gif");
                this.firstDocButton.setDisabledKey("gfx/scroll_to_begin_disabled.gif");
                this.firstDocButton.setMargin(new Insets(0, 0, 0, 0));
                // Cells with gridwidth 1 and weight 0 line up from the start; the last button
                // takes REMAINDER and weight 1, which ends the row and absorbs spare width.
                constraints.gridwidth = 1;
                constraints.weightx = 0;
                layout.setConstraints(this.firstDocButton, constraints);
                this.documentNavPanel.add(this.firstDocButton);
            }
            {
                // prev document
                this.prevDocButton.setResolver(resources);
                this.prevDocButton.setIconKey("gfx/scroll_left.gif");
                this.prevDocButton.setDisabledKey("gfx/scroll_left_disabled.gif");
                layout.setConstraints(this.prevDocButton, constraints);
                this.documentNavPanel.add(this.prevDocButton);
            }
            {
                // document label
                this.documentLabel.setText(
                		CertificateMessages.getMessage(10400003) + ":  ");
                layout.setConstraints(this.documentLabel, constraints);
                this.documentNavPanel.add(this.documentLabel);
            }
            {
                // document number
                Dimension dim = new Dimension(50, 20);
                layout.setConstraints(this.documentField, constraints);
                this.documentField.setMinimumSize(dim);
                this.documentField.setPreferredSize(dim);
                this.documentNavPanel.add(this.documentField);
            }
            {
                // document total label
                this.ofDocumentLabel.setText(
                		"  " + CertificateMessages.getMessage(10400004)
						+ "  ");
                layout.setConstraints(this.ofDocumentLabel, constraints);
                this.documentNavPanel.add(this.ofDocumentLabel);

                // document count
                layout.setConstraints(this.documentCountLabel, constraints);
                this.documentNavPanel.add(this.documentCountLabel);
            }
            {
                // next document
                this.nextDocButton.setResolver(resources);
                this.nextDocButton.setIconKey("gfx/scroll_right.gif");
                this.nextDocButton.setDisabledKey("gfx/scroll_right_disabled.gif");
                layout.setConstraints(this.nextDocButton, constraints);
                this.documentNavPanel.add(this.nextDocButton);
            }
            {
                // last document
                this.lastDocButton.setResolver(resources);
                this.lastDocButton.setIconKey("gfx/scroll_to_end.gif");
                this.lastDocButton.setDisabledKey("gfx/scroll_to_end_disabled.gif");
                this.lastDocButton.setMargin(new Insets(0, 0, 0, 0));
                // Ends the document navigation row and pushes the last button to the trailing
                // edge.
                constraints.gridwidth = GridBagConstraints.REMAINDER;
                constraints.weightx = 1;
                constraints.anchor = GridBagConstraints.LINE_END;
                layout.setConstraints(this.lastDocButton, constraints);
                this.documentNavPanel.add(this.lastDocButton);
            }
        }
        {
            // title panel
            this.titlePanel = new JPanel();
            this.titlePanel.setLayout(layout);
            // The title label fills the whole title panel row.
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.weightx = 1;
            layout.setConstraints(this.titleLabel, constraints);
            this.titlePanel.add(this.titleLabel);
        }
        {
            // zoom panel
            this.zoomPanel = new JPanel();
            this.zoomPanel.setLayout(layout);

            this.zoomControls = new JPanel();
            this.zoomControls.setLayout(layout);
            {
                // zoom panel fontsize
                this.fontSizePanel = new JPanel();
                this.fontSizePanel.setLayout(layout);
                {
                    this.fontSizeLabel.setText(
                    		CertificateMessages.getMessage(10280023)
                    		+ "  ");
                    this.fontSizeLabel.setLabelFor(this.fontSizeCombo);
                    constraints.gridwidth = 1;
                    constraints.weightx = 0;
                    layout.setConstraints(this.fontSizeLabel, constraints);
                    this.fontSizePanel.add(this.fontSizeLabel);

                    for (int size : fontSizes)
                        this.fontSizeCombo.addItem(size);

                    // The default size 12 is in fontSizes, so this selection matches an item.
                    this.fontSizeCombo.setSelectedItem(monoFont.getSize());
                    constraints.gridwidth = GridBagConstraints.REMAINDER;
                    constraints.weightx = 1;
                    layout.setConstraints(this.fontSizeCombo, constraints);
                    this.fontSizePanel.add(this.fontSizeCombo);
                }
            }
            {
                // zoom panel zoom
                this.zoomCombo.addItem("Zoom");
                for (int zoom : this.zoomLevels) {
                    // The two negative levels become localized fit labels; all others become
                    // percent strings such as "150%".
                    if (zoom == -1) {
                    	this.zoomCombo.addItem(CertificateMessages.getMessage(10040011) + "  ");
                    } else if (zoom == -2) {
                    	this.zoomCombo.addItem(CertificateMessages.getMessage(10400008));
                    } else {
                    	this.zoomCombo.addItem(zoom + "%");
                    }
                }

                this.zoomCombo.setEditable(false);
                
                // The zoom combo, the minus button and the zoom label share one row with weight 0;
                // the plus button ends the row.
                constraints.gridwidth = 1;
                constraints.weightx = 0;
                layout.setConstraints(this.zoomCombo, constraints);
                this.zoomControls.add(this.zoomCombo);

                // zoom out button
                context.applyTextButton(this.zoomOutButton, "-", 20);
                layout.setConstraints(this.zoomOutButton, constraints);
                this.zoomControls.add(this.zoomOutButton);
                this.zoomLabel.setLabelFor(this.zoomCombo);
                layout.setConstraints(this.zoomLabel, constraints);
                this.zoomControls.add(this.zoomLabel);

                // zoom in button
                context.applyTextButton(this.zoomInButton, "+", 20);
                constraints.gridwidth = GridBagConstraints.REMAINDER;
                constraints.weightx = 1;
                layout.setConstraints(this.zoomInButton, constraints);
                this.zoomControls.add(this.zoomInButton);

                // arrange all zoom controls inside their panel
                constraints.gridwidth = 1;
                constraints.weightx = 0;
                layout.setConstraints(this.zoomControls, constraints);
                this.zoomPanel.add(this.zoomControls);
            }
        }
        {
            // page navigation panel
            this.pageNavPanel = new JPanel();
            this.pageNavPanel.setLayout(layout);
            
            {
                // first page
                this.firstPageButton.setResolver(resources);
                // These buttons carry text and icon keys; the document buttons above carry icons
                // only.
                this.firstPageButton.setText("|<");
                this.firstPageButton.setIconKey("gfx/scroll_to_begin.gif");
                this.firstPageButton.setDisabledKey("gfx/scroll_to_begin_disabled.gif");
                this.firstPageButton.setMargin(new Insets(0, 0, 0, 0));
                constraints.gridwidth = 1;
                constraints.weightx = 0;
                constraints.anchor = GridBagConstraints.LINE_START;
                layout.setConstraints(this.firstPageButton, constraints);
                this.pageNavPanel.add(this.firstPageButton);
            }
            {
                // prev page
                this.prevPageButton.setResolver(resources);
                this.prevPageButton.setText("<");
                this.prevPageButton.setIconKey("gfx/scroll_left.gif");
                this.prevPageButton.setDisabledKey("gfx/scroll_left_disabled.gif");
                layout.setConstraints(this.prevPageButton, constraints);
                this.pageNavPanel.add(this.prevPageButton);
            }
            {
                // page label
                this.pageLabel.setText(
                		CertificateMessages.getMessage(10400008) + ":  ");
                layout.setConstraints(this.pageLabel, constraints);
                this.pageNavPanel.add(this.pageLabel);
            }
            {
                // page number
                Dimension dim = new Dimension(50, 20);
                layout.setConstraints(this.pageField, constraints);
                this.pageField.setMinimumSize(dim);
                this.pageField.setPreferredSize(dim);
                this.pageNavPanel.add(this.pageField);
            }
            {
                // page total label
                this.ofPageLabel.setText(
                		"  " + CertificateMessages.getMessage(10400004) + "  ");
                layout.setConstraints(this.ofPageLabel, constraints);
                this.pageNavPanel.add(this.ofPageLabel);

                // page count
                layout.setConstraints(this.pageCountLabel, constraints);
                this.pageNavPanel.add(this.pageCountLabel);
            }
            {
                // next page
                this.nextPageButton.setResolver(resources);
                this.nextPageButton.setText(">");
                this.nextPageButton.setIconKey("gfx/scroll_right.gif");
                this.nextPageButton.setDisabledKey("gfx/scroll_right_disabled.gif");
                layout.setConstraints(this.nextPageButton, constraints);
                this.pageNavPanel.add(this.nextPageButton);
            }
            {
                // last page
                this.lastPageButton.setResolver(resources);
                this.lastPageButton.setText(">|");
                this.lastPageButton.setIconKey("gfx/scroll_to_end.gif");
                this.lastPageButton.setDisabledKey("gfx/scroll_to_end_disabled.gif");
                // The extra right inset separates the last page button from the page selector.
                this.lastPageButton.setMargin(new Insets(0, 0, 0, 10));
                constraints.anchor = GridBagConstraints.LINE_END;
                layout.setConstraints(this.lastPageButton, constraints);
                this.pageNavPanel.add(this.lastPageButton);

				// The page selector ends the page navigation row.
				constraints.gridwidth = GridBagConstraints.REMAINDER;
				constraints.weightx = 1;
				layout.setConstraints(this.pageSelector, constraints);
				this.pageNavPanel.add(this.pageSelector);
            }
            {
		        // zoom panel only containing font size
	            constraints.gridwidth = GridBagConstraints.REMAINDER;
                constraints.weightx = 1;
                layout.setConstraints(this.fontSizePanel, constraints);
                this.zoomPanel.add(this.fontSizePanel);
            }
        }
        // The bottom panel holds the mode radios and the page navigation on one row.
        this.bottomPanel = new JPanel();
        this.bottomPanel.setLayout(layout);
        {
            // mode panel
            this.modePanel = new JPanel();
            this.modePanel.setLayout(layout);
            {
                // mode label
                layout.setConstraints(this.modeLabel, constraints);
                this.modeLabel.setText(CertificateMessages.getMessage(10400009));
                constraints.gridwidth = 1;
                constraints.weightx = 0;
                layout.setConstraints(this.modeLabel, constraints);
                this.modePanel.add(this.modeLabel);

                // first mode button
                this.firstViewRadio.setText(CertificateMessages.getMessage(10040003));
                this.firstViewRadio.setToolTipText(CertificateMessages.getMessage(10040021));
                layout.setConstraints(this.firstViewRadio, constraints);
                this.modePanel.add(this.firstViewRadio);

                // second mode button
                this.secondViewRadio.setSelected(true);
                layout.setConstraints(this.secondViewRadio, constraints);
                this.modePanel.add(this.secondViewRadio);

                // third mode button
                constraints.gridwidth = GridBagConstraints.REMAINDER;
                constraints.weightx = 1;
                layout.setConstraints(this.thirdViewRadio, constraints);
                this.modePanel.add(this.thirdViewRadio);

                // The group makes selection exclusive; each selection change fires one deselect
                // and one select event, and ActionHandler acts only on the select.
                this.modeGroup = new ButtonGroup();
                this.modeGroup.add(this.firstViewRadio);
                this.modeGroup.add(this.secondViewRadio);
                this.modeGroup.add(this.thirdViewRadio);

                constraints.gridwidth = 1;
                constraints.weightx = 0;
                layout.setConstraints(this.modePanel, constraints);
                this.bottomPanel.add(this.modePanel);
            }
            {   
                // complete page navigation
		        constraints.gridwidth = GridBagConstraints.REMAINDER;
                constraints.weightx = 1;
                layout.setConstraints(this.pageNavPanel, constraints);
                this.bottomPanel.add(this.pageNavPanel);
            }
        }

        // keyboard shortcuts
        this.firstDocButton.setMnemonic('1');
        this.prevDocButton.setMnemonic('2');
        this.nextDocButton.setMnemonic('3');
        this.lastDocButton.setMnemonic('4');

        this.firstPageButton.setMnemonic('f');
        this.prevPageButton.setMnemonic('p');
        this.nextPageButton.setMnemonic('n');
        this.lastPageButton.setMnemonic('l');

        this.firstViewRadio.setMnemonic('T');

        // install panels
        constraints.gridwidth = 1;
        constraints.weightx = 0;
        constraints.anchor = GridBagConstraints.LINE_START;
        layout.setConstraints(this.documentNavPanel, constraints);
        this.controlPanel.add(this.documentNavPanel);

        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weightx = 1;
        constraints.anchor = GridBagConstraints.LINE_END;
        layout.setConstraints(this.titlePanel, constraints);
        this.controlPanel.add(this.titlePanel);

        constraints.gridwidth = 1;
        constraints.weightx = 0;
        constraints.anchor = GridBagConstraints.LINE_START;
        layout.setConstraints(this.zoomPanel, constraints);
        this.controlPanel.add(this.zoomPanel);

        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weightx = 1;
        constraints.anchor = GridBagConstraints.LINE_END;
        layout.setConstraints(this.bottomPanel, constraints);
        this.controlPanel.add(this.bottomPanel);
        {
            // message panel
            this.messageLabel = new WrappedLabel();
            this.messageLabel.setFont(this.messageLabel.getFont().deriveFont(Font.BOLD));
            this.messageLabel.setForeground(errorColor);
            this.messageLabel.setHorizontalTextPosition(SwingConstants.CENTER);

            // The raw DefaultListModel is typed by the cast in updateMessage.
            this.complaintList = new JList<ComplianceIssue>(new DefaultListModel());
            this.complaintList.setCellRenderer(new ComplianceIssueRenderer());

            this.complaintScroll = new JScrollPane();
            this.complaintScroll.setViewportView(this.complaintList);
            // The issue list stays hidden until a failed PDF/A check fills it; updateMessage hides
            // it again before each evaluation.
            this.complaintScroll.setVisible(false);

            this.messagePanel.add(this.messageLabel, BorderLayout.NORTH);
            this.messagePanel.add(this.complaintScroll, BorderLayout.CENTER);
            this.messagePanel.setVisible(false);
        }

        this.scrollPane.setOpaque(true);
        // The scroll pane takes the center, so it gets all space left by the control and message
        // panels.
        this.setLayout(new BorderLayout());
        this.add(this.controlPanel, northConstraint);
        this.add(Box.createRigidArea(new Dimension(0, 10)));
        this.add(this.scrollPane, BorderLayout.CENTER);
        this.add(this.messagePanel, southConstraint);
        this.validate();

		// register listener
        this.actionHandler = new ActionHandler();
        this.firstViewRadio.addItemListener(this.actionHandler);
        this.secondViewRadio.addItemListener(this.actionHandler);
        this.thirdViewRadio.addItemListener(this.actionHandler);

        this.zoomCombo.addItemListener(this.actionHandler);
        this.fontSizeCombo.addItemListener(this.actionHandler);

        this.firstDocButton.addActionListener(this.actionHandler);
        this.prevDocButton.addActionListener(this.actionHandler);
        this.nextDocButton.addActionListener(this.actionHandler);
        this.lastDocButton.addActionListener(this.actionHandler);

        this.firstPageButton.addActionListener(this.actionHandler);
        this.prevPageButton.addActionListener(this.actionHandler);
        this.nextPageButton.addActionListener(this.actionHandler);
        this.lastPageButton.addActionListener(this.actionHandler);

        this.zoomOutButton.addActionListener(this.actionHandler);
        this.zoomInButton.addActionListener(this.actionHandler);

        // Key events from the document field commit a typed number, while events from the scroll
        // pane and later from view components scroll, page or zoom.
        this.keyHandler = new KeyHandler();
        this.documentField.addKeyListener(this.keyHandler);
        // One listener serves both as a component listener for resizes and as an adjustment
        // listener for vertical scrolling.
        this.scrollListener = new ScrollListener();
        this.scrollPane.addComponentListener(this.scrollListener);
        this.scrollPane.addKeyListener(this.keyHandler);
        this.scrollPane.getVerticalScrollBar()
        		.addAdjustmentListener(this.scrollListener);
        // The drag handler is attached to the PDF and image view components when they are created
        // and detached in detachView.
        this.dragHandler = new DragHandler();

        previousMode = VIEWER_TYPE_NONE;
        mode = VIEWER_TYPE_NONE;
        // Gives scale a value before any document is shown, because getScaleValue and showCurrent
        // dereference it.
        applyScaleFactor(1.0f);

        // With no documents set, this hides the control panel and, with mode NONE, the zoom and
        // bottom panels.
        this.updateLayout();
	}

	/**
	 * Change the foreground and set the parameter as a new GUI foreground color.<br>
	 */
	public void setForeground(final Color fg) {
		// The super constructor can call this method before the layout exists, hence the null
		// check below.
		super.setForeground(fg);
		// the layout may not have been built yet
		if (this.controlPanel == null)
			return;
		
		// Passes the color to the visible text controls; the panels themselves keep their own
		// foreground.
		this.firstViewRadio.setForeground(fg);
		this.secondViewRadio.setForeground(fg);
		this.thirdViewRadio.setForeground(fg);

		this.zoomLabel.setForeground(fg);
        this.zoomCombo.setForeground(fg);
	    this.fontSizeCombo.setForeground(fg);
        this.titleLabel.setForeground(fg);
        this.modeLabel.setForeground(fg);

        this.documentLabel.setForeground(fg);
        this.documentField.setForeground(fg);
        this.ofDocumentLabel.setForeground(fg);
        this.documentCountLabel.setForeground(fg);
        this.pageLabel.setForeground(fg);
        this.pageField.setForeground(fg);
        this.ofPageLabel.setForeground(fg);
        this.pageCountLabel.setForeground(fg);
	}
	
	/**
	 * Change the background and set the parameter as a new GUI background color.<br>
	 */
	public void setBackground(final Color bg) {
		super.setBackground(bg);
		// the layout may not have been built yet
		if (this.controlPanel == null)
			return;

		// Panels, radios, combo boxes and labels take the same background so the control area
		// looks uniform.
		this.titlePanel.setBackground(bg);
	    this.zoomPanel.setBackground(bg);
	    this.zoomControls.setBackground(bg);
	    this.fontSizePanel.setBackground(bg);
	    this.bottomPanel.setBackground(bg);
	    this.documentNavPanel.setBackground(bg);
	    this.modePanel.setBackground(bg);
	    this.pageNavPanel.setBackground(bg);
	    this.controlPanel.setBackground(bg);
	    this.messagePanel.setBackground(bg);
	    this.firstViewRadio.setBackground(bg);
	    this.secondViewRadio.setBackground(bg);
	    this.thirdViewRadio.setBackground(bg);
	    this.zoomCombo.setBackground(bg);
	    this.fontSizeCombo.setBackground(bg);
		this.titleLabel.setBackground(bg);
		this.modeLabel.setBackground(bg);
	}

	/**
	 * Sets the background color of the document view.
	 */
	public void setViewerBackground(final Color bg) {
		// Stored so that text, XML and HTML components created later use it; the current
		// component, if any, changes at once.
		this.backgroundColor = bg;
		if (this.viewComponent != null)
			this.viewComponent.setBackground(this.backgroundColor);
	}

	/**
	 * Sets the font of the controls.<br>
	 */
	public void setFont(final Font font) {
		// A null font only reaches super.setFont; the stored control font and the child controls
		// keep their previous font.
		super.setFont(font);
		// the layout may not have been built yet
		if (this.controlPanel == null)
			return;

		if (font != null) {
			this.font = font;

		    this.zoomCombo.setFont(this.font);
		    this.fontSizeCombo.setFont(this.font);
		    this.titleLabel.setFont(this.font);
		    this.fontSizeLabel.setFont(this.font);
		    this.modeLabel.setFont(this.font);
	        this.titleLabel.setFont(this.font);

	        this.thirdViewRadio.setFont(this.font);
	        this.secondViewRadio.setFont(this.font);
	        this.firstViewRadio.setFont(this.font);

	        this.pageLabel.setFont(this.font);
	        this.pageField.setFont(this.font);
	        this.ofPageLabel.setFont(this.font);
	        this.pageCountLabel.setFont(this.font);
	        this.documentLabel.setFont(this.font);
	        this.documentField.setFont(this.font);
	        this.ofDocumentLabel.setFont(this.font);
	        this.documentCountLabel.setFont(this.font);
		}
	}
	
	/**
	 * Takes over the options, adds the default font size to the list
	 * of font sizes and reads the page display options.
	 */
	public void applyOptions(final GeneralOptions prefs) {
		// A null argument keeps the current options and display flags.
		if (prefs == null)
			return;
		
		this.options = prefs;

		// fixing font sizes:
		final int oldSize = this.fontSize;
		// The options return the configured default size, with the current size as the fallback.
		this.fontSize = this.options.getDefaultFontSize(this.fontSize);
		// Example: a default of 13 is not among the sizes, so the combo gets a new model 8, 9, 10,
		// 11, 12, 13, 14, 16, 20, 22, 26; a listed size such as 14 keeps the original model.
		boolean sizeMissing = true;
		final List<Integer> sizes = new ArrayList<Integer>();
		for (final int current : this.fontSizes) {
			sizes.add(current);
			if (current == this.fontSize)
				sizeMissing = false;
		}
		if (sizeMissing) {
			// we need to correct the model
			sizes.add(this.fontSize);
			sizes.sort(Integer::compareTo);
			this.fontSizeCombo.setModel(new DefaultComboBoxModel<Integer>(sizes.toArray(new Integer[0])));
		}
		// Applies the new size to the current view only when it changed, since setFontSize
		// re-derives the fonts.
		if (oldSize != this.fontSize)
			this.setFontSize(this.fontSize);

		// page display options:
		this.showContinuously = this.showTwoPages = false;
		// Both layout flags are reset first so the two-page flag, read only when continuous
		// display is off, never survives from earlier options.
		this.smoothing = prefs.isSmoothingViewerUsed();
		this.showContinuously = prefs.isShowPagesContinuously();
		if (!this.showContinuously)
			this.showTwoPages = prefs.isShowTwoPages();
	}

	/**
	 * Associates a listener with this object.<br>
     */
    public void setListener(final ThumbnailListener listener) {
    	// Replaces any earlier listener; null is allowed and disables all notifications.
    	this.listener = listener;
    }

	/**
	 * Enables a PDF/A compliance check.<br>
     */
    public void setPdfaCheck(final boolean use, final boolean part2, final boolean b) {
		// Enabling the check reserves 100 pixels for the message panel; the level and variant
		// flags are read the next time updateMessage evaluates a new document.
		this.pdfaCheck = use;
		if (this.pdfaCheck)
			this.setMessageHeight(100);
		this.pdfaLevel2 = part2;
		this.pdfaVariantB = b;
    }
    
    /**
     * Adapt the message panel size that is currently in the south of the viewer panel,
     * for compliance issues.<br>
     */
    private final void setMessageHeight(final int height) {
		// Setting the size, preferred, minimum and maximum sizes makes BorderLayout honour the
		// height in the south region; the width follows the current width of this panel.
		final Dimension dim = new Dimension(this.getWidth(), height);
		this.messagePanel.setSize(dim);
		this.messagePanel.setPreferredSize(dim);
		this.messagePanel.setMinimumSize(dim);
		this.messagePanel.setMaximumSize(dim);
		this.validate();
    }

    /**
     * Enables the compliance messages below the document.<br>
     */
	public void setCheckCompliance(final boolean use) {
		// When checking was off, updateMessage had returned before recording lastStatusIndex, so
		// turning it on evaluates the current document immediately.
		this.checkCompliance = use;
		this.updateMessage();
	}

	/**
	 * Make the document info panel visible or not.<br>
	 */
	public void setDocumentInfoVisible(final boolean visible) {
		// updateLayout hides the control panel when this is false, and ScrollListener stops
		// refitting the scale.
		this.documentInfoVisible = visible;
		this.updateLayout();
	}

	/**
	 * Sets the page display mode: continuous pages, or else two pages side by side. This viewer
	 * has a single page layout, so the layout number is not used.
	 */
	public void setViewMode(final int layout, final boolean continuous, final boolean twoPages) {
		// Only PDF and image components created afterwards pick up these flags; an existing
		// component keeps its layout until the mode changes.
		this.showContinuously = continuous;
		// As in applyOptions, two-page display applies only when continuous display is off.
		this.showTwoPages = !continuous && twoPages;
	}

	public void setResizeRefresh(final boolean refresh) {
		// Read by ScrollListener.componentResized on every resize.
		this.resizeRefresh = refresh;
	}
	
	/**
	 * Shows the parameter document.<br>
	 */
	public void showDocument(final DocumentContent content) {
		// Wraps the single document into a one-element array and shows it right away.
		this.showDocuments(new DocumentContent[] { content });
	}

    /**
     * Shows these documents.<br>
     */
	public void showDocuments(final DocumentContent[] docs) {
		this.setDocuments(docs, true);
	}

    /**
     * Set up the array documents to be displayed in this viewer.
     */
    public void setDocuments(final DocumentContent[] docs, final boolean webStart) {
    	// docs must not be null, because its length is read below.
    	this.documents = docs;

    	// Clears the other sources and the message state so showCurrent and updateMessage read
    	// only the new array.
    	this.parsedDocuments = null;
    	this.images = null;
    	this.lastStatusIndex = -1;

	    // Rebuilds the controls only if they are missing; the constructor normally built them.
	    if (this.controlPanel == null)
	    	this.buildLayout();
	    this.documentCount = docs.length;

        // Resetting index makes setDocumentIndex(0) differ from the stored value, so the first
        // document renders even when index was already 0. With webStart false the caller has to
        // select a document itself.
        this.index = -1;
        if (webStart)
        	this.setDocumentIndex(0);
    }

	public void showParsedDocument(final ProgressReporter parsed) {	
		// Wraps the parsed object into a one-element array and shows it right away.
		this.setParsedDocuments(new ProgressReporter[] { parsed }, true);
	}

	/**
	 * Sets up viewer.<br>
	 * See "showParsedDocument".
	 */
    private final void setParsedDocuments(final ProgressReporter[] docs, final boolean webStart) {
    	// A null array is accepted and gives a document count of 0.
    	this.parsedDocuments = docs; // may be null

    	this.documents = null;
    	this.images = null;

	    if (this.controlPanel == null)
	    	this.buildLayout();
	    this.documentCount = (this.parsedDocuments != null) ? this.parsedDocuments.length : 0;

        this.index = -1;
        if (webStart)
        	this.setDocumentIndex(0);
    }

	/**
	 * Returns the current parsed document.<br>
	 */
	public ProgressReporter currentParsedDocument() {
		// index must point into the array; calling this before a document is selected fails on the
		// index -1.
		if (this.parsedDocuments == null)
			return null;
		
		return this.parsedDocuments[this.index];
	}

	/**
	 * Returns the MIME type of the current document.<br>
	 */
	public String getCurrentMimeType() {
		return this.currentMimeType;
	}

	/**
	 * Returns the page count of the current document.<br>
	 */
	public int getPageCount() {
		return this.pageCount;
	}

	/**
	 * Returns index.<br>
	 */
	public int getIndex() {
		return this.index;
	}

    /**
     * Returns document count.<br>
     */
	public int getDocumentCount() {
		return this.documentCount;
	}

    /**
     * Re-freshes the view on the event dispatch thread.<br>
     */
	private final void refreshView() {
        // Renders immediately on the event dispatch thread; from any other thread the rendering is
        // queued there, so Swing components are touched only on that thread.
        if (SwingUtilities.isEventDispatchThread())
        	this.showCurrent();
        else
        	SwingUtilities.invokeLater(this::showCurrent);
	}

	/**
	 * Show current document.
	 */
	private final void showCurrent() {
		// Start time for the render duration that is logged at the end.
		final long startTime = System.currentTimeMillis();
		// Saved before detection so that clearOnModeChange can tell whether the existing view
		// component fits the new mode.
		this.previousMode = this.mode;

		// Parsed documents report their own mode, raw bytes are sniffed by detectMode, and a
		// non-null image means image mode; an empty entry leaves mode NONE.
		this.mode = VIEWER_TYPE_NONE;
		if (this.parsedDocuments != null) {
			if (this.parsedDocuments[this.index] != null)
				this.mode = this.parsedDocuments[this.index].getMaximum();
		} else if (this.documents != null) {
			this.mode = detectMode(this.documents[this.index]);
		} else if (this.images != null) {
			if (this.images[this.index] != null)
				this.mode = VIEWER_TYPE_IMAGE;
		}
		// altType is the part after the slash, e.g. "application/pdf" gives "pdf", which selects
		// the configured scale factor for that type.
		this.currentMimeType = mimeTypeFor(this.mode);
		final int pos = this.currentMimeType.indexOf('/');
		final String altType = (pos < 0) ? this.currentMimeType : this.currentMimeType.substring(pos + 1);
		
		// Defaults that only the PDF and image views override.
		this.pageCount = 1;
		if (!this.scaleLocked) {
			final float scaleFactor = this.options.getImageScaleFactor(altType);
			this.applyScaleFactor(scaleFactor);
		}
        // Page 0 is stored before rendering, so showPdf and showImage compute fit scales for the
        // first page.
        this.storePageIndex(0);

		// A failed XML or HTML render falls back to plain text; the other rich modes fall back to
		// the binary summary.
		switch (this.mode) {
		case VIEWER_TYPE_BINARY:
			showBinary();
			break;
		case VIEWER_TYPE_PDF:
			try {
				showPdf();
			} catch (final Exception e) {
				this.showError(e, false);
			}
			break;
		case VIEWER_TYPE_IMAGE:
			try {
				showImage();
			} catch (final Exception e) {
				this.showError(e, false);
			}
			break;
		case VIEWER_TYPE_ZIP:
			try {
				showZip();
			} catch (final Exception e) {
				this.showError(e, false);
			}
			break;
		case VIEWER_TYPE_TEXT:
			this.showText();
			break;
		case VIEWER_TYPE_XML:
			try {
				this.showXml();
			} catch (final Exception e) {
				this.showError(e, true);
			}
			break;
		case VIEWER_TYPE_HTML:
			try {
				this.showHtml();
			} catch (final Exception e) {
				this.showError(e, true);
			}
			break;
		case VIEWER_TYPE_RTF:
			try {
				this.showRtf();
			} catch (final Exception e) {
				this.showError(e, false);
			}
			break;
		default:
			// Mode NONE: no component is rendered and the panel is repainted.
			this.repaintView();
		}

		final long endTime = System.currentTimeMillis();
		Logger.logInfo("Document of type '" + mimeTypeFor(this.mode) + "' (" + this.mode
				+ ") shown in secviewer in " + (endTime - startTime) + "ms.");
		
		// The component built by the show method is installed only now, and the view starts at the
		// top left corner.
		this.scrollPane.setViewportView(this.viewComponent);
		this.scrollPane.getViewport().setViewPosition(new Point(0, 0));
		// Layout first sets panel visibility and enables the buttons; the page selector then gets
		// one item per page.
		this.updateLayout();
		this.updatePageSelector();
		// Recorded last, so showXml during this call still compares with the previously shown
		// index.
		this.lastIndex = this.index;
	}

	/**
	 * Logs the failure with the document name and mode, then renders a simpler view.
	 */
	private final void showError(final Throwable t, final boolean tryText) {
		Logger.logExceptionWithMessage(t, "error showing document "
				+ this.getDocumentName() + " of type " + this.mode);
		final String msg = CertificateMessages.getMessage(90000018) + " "
				+ t.getMessage();

	    // try something else:
		this.previousMode = -1;
	    if (tryText) {
	    	this.mode = VIEWER_TYPE_TEXT;
	    	this.showText();
	    } else {
		    this.mode = VIEWER_TYPE_BINARY;
		    this.showBinary();
	    }
	    Logger.logWarning("Switching the viewer to " + ((tryText) ? "text" : "binary")
	    		+ " mode, because a more sophisticated mode failed: " + msg);
	}

	/**
	 * Detect mode using bytes and title.<br>
	 */
	private final static int detectMode(final DocumentContent content) {
		// A null entry or null content means nothing to show.
		if (content == null)
			return VIEWER_TYPE_NONE;

		final byte[] bytes = content.getContent();
		final String title = content.getTitle();
		if (bytes == null)
			return VIEWER_TYPE_NONE;
		// The checks run in a fixed order and the first match wins, so structured formats are
		// recognized before the image, text and binary fallbacks.
		if (StringUtil.isPdf(bytes))
			return VIEWER_TYPE_PDF;
		if (StringUtil.isXml(bytes, title))
			return VIEWER_TYPE_XML;
		if (StringUtil.isHtml(bytes, title))
			return VIEWER_TYPE_HTML;
		if (StringUtil.isRtf(bytes, title))
			return VIEWER_TYPE_RTF;
		if (StringUtil.isZip(bytes))
			return VIEWER_TYPE_ZIP;
		if (ImageUtils.isImage(bytes))
			return VIEWER_TYPE_IMAGE;
		// Content of 3,000,000 bytes or more is tested for text only on its first 3,000,000 bytes,
		// which bounds the work for large files.
		if (bytes.length < 3000000) {
			if (StringUtil.isTextBytes(bytes, title))
				return VIEWER_TYPE_TEXT;
		} else {
			final byte[] part = ArrayUtils.truncate(bytes, 3000000); // only check the first 3000000 bytes
			if (StringUtil.isTextBytes(part, title))
				return VIEWER_TYPE_TEXT;
		}
		return VIEWER_TYPE_BINARY;
	}
	
	/**
	 * Image mode always maps to a TIFF type here; showImage later replaces currentMimeType with
	 * the decoded image's own description. Unknown values give the generic binary type.
	 */
	private final static String mimeTypeFor(final int type) {
		switch (type) {
		case VIEWER_TYPE_PDF:
			return "application/pdf";
		case VIEWER_TYPE_TEXT:
			return "text/plain";
		case VIEWER_TYPE_XML:
			return "text/xml";
		case VIEWER_TYPE_HTML:
			return "text/html";
		case VIEWER_TYPE_RTF:
			return "text/rtf";
		case VIEWER_TYPE_IMAGE:
			return "image/tiff";
		case VIEWER_TYPE_ZIP:
			return "application/zip";
		case VIEWER_TYPE_BINARY:
		default:
			return "application/octet-stream";
		}
	}
	
	/**
	 * Raw documents supply getName and parsed ones getMessage; with no source set the name is
	 * null, and updateLayout then leaves the title unchanged.
	 */
	private final String getDocumentName() {
		if (this.documents != null)
			return this.documents[this.index].getName();
		if (this.parsedDocuments != null)
			return this.parsedDocuments[this.index].getMessage();
		return null;
	}
	
	// updates the layout depending on whether there is a document to be displayed, whether this document is xml
    private final void updateLayout() {
    	// The controls appear only when document info is enabled and some source is set.
    	final boolean showControls = this.documentInfoVisible
    			&& ((this.documents != null) || (this.parsedDocuments != null) || (this.images != null));

        // controlPanel
        if (showControls) {
        	// An already visible panel is validated at once; a newly shown one is validated on the
        	// event dispatch thread after the visibility change.
        	if (this.controlPanel.isVisible()) {
        		this.controlPanel.validate();
        	} else {
        		this.controlPanel.setVisible(true);
        		// The Thread object is only used as a Runnable by invokeLater; it is never
        		// started, so validate runs on the event dispatch thread.
        		final Thread t = new Thread(this::validate);
				SwingUtilities.invokeLater(t);
        	}
        } else {
        	this.controlPanel.setVisible(false);
        }
        
        // titleLabel:
        final String documentName = this.getDocumentName();
        if (documentName != null) {
        	if (this.viewComponent != null)
        		this.viewComponent.setToolTipText(documentName);
        	// Names longer than 50 characters are cut: a 60-character name becomes its first 48
        	// characters plus "..", 50 in all. The full name stays in the tooltips.
        	final int length = 50;
        	final boolean cut = documentName.length() > length;
        	this.titleLabel.setText((cut) ? documentName.substring(0, length-2) + ".." : documentName);
        	this.titleLabel.setToolTipText(documentName);
        }

        // documentNavPanel
        final boolean enableDocNav = this.documentCount > 1;
        this.documentNavPanel.setVisible(enableDocNav);

		// With nothing displayed, the zoom and bottom panels are hidden; the block below sets them
		// for every other mode.
		if (this.mode == VIEWER_TYPE_NONE) {
            this.bottomPanel.setVisible(false);
            this.zoomPanel.setVisible(false);
		} else {
            // bottomPanel, pageNavPanel, modePanel, zoomPanel, zoomControls, fontSizePanel
            this.bottomPanel.setVisible(true);
            // Only HTML and XML offer alternative view radios.
            this.modePanel.setVisible((this.mode == VIEWER_TYPE_HTML)
            		|| (this.mode == VIEWER_TYPE_XML));
        
            // page navigation panel:
            final boolean enablePageNav = this.pageCount > 1;
            this.pageNavPanel.setVisible(enablePageNav);

            // enable / disable zoom panel
            this.zoomPanel.setVisible((this.mode == VIEWER_TYPE_PDF)
            		|| (this.mode == VIEWER_TYPE_IMAGE)
            		|| (this.mode == VIEWER_TYPE_TEXT));

            // enable / disable zoom controls
            this.zoomControls
            		.setVisible(this.mode != VIEWER_TYPE_TEXT);

            // enable / disable font size panel
            this.fontSizePanel
            		.setVisible(this.mode == VIEWER_TYPE_TEXT);

            // adjust visibility of zoom / font controls (Html)
            if ((this.mode == VIEWER_TYPE_HTML)
            		|| (this.mode == VIEWER_TYPE_XML)) {
                if (this.firstViewRadio.isSelected()) {
                    // only display font size options when html is displayed as text
                    this.zoomPanel.setVisible(true);
                    this.fontSizePanel.setVisible(true);
                    this.zoomControls.setVisible(false);
                }
                if ((this.mode == VIEWER_TYPE_XML)
                		&& this.secondViewRadio.isSelected()) {
                    // only display font size options when xml is displayed as text
                    this.zoomPanel.setVisible(true);
                    this.fontSizePanel.setVisible(true);
                    this.zoomControls.setVisible(false);
                }
            }
        }
        
        // Refreshes button states and numbers before the final queued validate.
        this.updateControls();
        
        // Queued like above so that it runs on the event dispatch thread after the visibility
        // changes.
        final Thread t = new Thread(this::validate);
		SwingUtilities.invokeLater(t);
    }

	/**
	 * Enables or disables GUI buttons.<br>
	 */
	private final void updateControls() {
		// First and last are enabled when not already there, previous and next when a step in that
		// direction exists. Example: index 2 of 5 enables all four; index 0 of 1 disables all.
		this.firstDocButton.setEnabled(this.index != 0);
		this.prevDocButton.setEnabled(this.index > 0);
		
		this.nextDocButton.setEnabled(this.index < (this.documentCount - 1));
		this.lastDocButton.setEnabled(this.index != (this.documentCount - 1));

		// Same rule for pages; with pageIndex 0 and pageCount 1 every page button is disabled.
		this.firstPageButton.setEnabled(this.pageIndex != 0);
		this.prevPageButton.setEnabled(this.pageIndex > 0);
		
		this.nextPageButton.setEnabled(this.pageIndex < this.pageCount - 1);
		this.lastPageButton.setEnabled(this.pageIndex != (this.pageCount - 1));

		// The field is rewritten only when its number differs from index + 1, so text that already
		// matches keeps its caret; text that is not a number parses as -1 and is replaced.
		int tempInt = -1;
		try {
			tempInt = Integer.parseInt(this.documentField.getText());
		} catch (Exception e) {
			// ignore
		}
		if (tempInt != (this.index + 1))
			this.documentField.setText(String.valueOf(this.index + 1));
		
		this.documentCountLabel.setText(String.valueOf(this.documentCount));
		tempInt = -1;
		try {
			tempInt = Integer.parseInt(this.pageField.getText());
		} catch (Exception e) {
			// ignore
		}
		// Same comparison for the page label; here -1 never matches, because pageIndex + 1 is at
		// least 1.
		if (tempInt != (this.pageIndex + 1))
			this.pageField.setText(String.valueOf(this.pageIndex + 1));
		this.pageCountLabel.setText(String.valueOf(this.pageCount));

		// The item listener is removed around the programmatic selection so that it does not call
		// goToPage.
		if (this.pageSelector.getItemCount() > 0) {
			this.pageSelector.removeItemListener(this.actionHandler);
			this.pageSelector.setSelectedIndex(this.pageIndex);
			this.pageSelector.addItemListener(this.actionHandler);
		}

		// The label shows the factor as a whole percent, e.g. 1.5 gives "150%".
		if ((this.mode == VIEWER_TYPE_PDF)
				|| (this.mode == VIEWER_TYPE_IMAGE)) {
			this.zoomLabel.setText(((int)(this.getScaleValue() * 100)) + "%");
			// Indexes 0, 1 and 2 are the placeholder and the two fit entries; only a percentage
			// selection is moved to the current value.
			if (this.zoomCombo.getSelectedIndex() > 2)
				this.zoomCombo.setSelectedItem(((int)(this.getScaleValue() * 100)) + "%");
		}

		// Evaluated last, so it sees the component and mode that were just set.
		this.updateMessage();
	}

	private final void updatePageSelector() {
		// The listener is removed so that adding, removing and selecting items does not navigate.
		this.pageSelector.removeItemListener(this.actionHandler);

		// Brings the item count to pageCount: with 5 items and 3 pages, items at indexes 4 and 3
		// are removed; with 2 items and 4 pages, the numbers 3 and 4 are added.
		final int count = this.pageSelector.getItemCount();
		if (count > this.pageCount) {
			for (int i = count - 1; i >= this.pageCount; i--)
				this.pageSelector.removeItemAt(i);
		} else if (count < this.pageCount) {
			for (int i = count; i < this.pageCount; i++)
				this.pageSelector.addItem(i + 1);
		}
		this.pageSelector.setSelectedItem(String.valueOf(this.pageIndex + 1));

		this.pageSelector.addItemListener(this.actionHandler);
	}
	
	/**
	 * A component of the same mode is kept and reused by the show method; any other component is
	 * removed from the viewport and its resources are freed, and a null component makes the show
	 * method create a new one.
	 */
	private final void clearOnModeChange(final int mode) {
        if ((this.previousMode != mode) && (this.viewComponent != null)) {
        	this.scrollPane.getViewport().remove(this.viewComponent);
        	this.detachView();
			this.viewComponent = null;
        }
    }	

	private final void updateMessage() {
		// Only raw documents are checked, because the RTF branch reads bytes from the documents
		// array.
		if (!this.checkCompliance || (this.documents == null))
			return;
		// Runs once per shown document index; lastStatusIndex is reset by setDocuments to force a
		// new run.
		if (this.lastStatusIndex == this.index)
			return;
		
		String msg = "";
		boolean show = false;

		// The issue list is hidden first and reappears only when a PDF/A check fails.
		this.complaintScroll.setVisible(false);
		switch (this.mode) {
		case VIEWER_TYPE_PDF:
			// Warns when the renderer's current page has embedded media; the trailing spaces
			// separate a PDF/A message appended below.
			final PdfRendererPanel pdfRenderer = (PdfRendererPanel) this.viewComponent;
			final PdfPageObject pdfPage = pdfRenderer.getPage(pdfRenderer.getCurrentPage());
			if (pdfPage != null) {
				show = pdfPage.hasEmbeddedMedia();
				if (show)
					msg = CertificateMessages.getMessage(90000068) + "  ";
			}
			if (this.pdfaCheck) {
				final PdfDocument pdf = pdfRenderer.getDocumentData();
				final List<ComplianceIssue> matches = new ArrayList<ComplianceIssue>();
				// A false result means the document fails the selected PDF/A level and variant;
				// matches then holds the issues.
				if (!pdf.findMatches(matches, true, this.pdfaLevel2, this.pdfaVariantB)) {
					final int id;
					// Four combinations of level and variant select four different message ids.
					if (!this.pdfaLevel2 && this.pdfaVariantB)
						id = 10240010;
					else if (!this.pdfaLevel2)
						id = 10240011;
					else if (this.pdfaVariantB)
						id = 10240012;
					else
						id = 10240013;
					final int count = matches.size();
					Logger.logInfo("document is not pdf/a-" + ((this.pdfaLevel2) ? "2" : "1")
							+ ((this.pdfaVariantB) ? "b" : "a") + " compliant: "
							+ count + " complaints");
					msg += CertificateMessages.getMessage(id);
					show = true;
					// Every issue goes into the list, but only the first five are logged, followed
					// by "..." when there are more than five.
					final boolean commit = count > 5;
					int listed = 0;
					final DefaultListModel<ComplianceIssue> model = (DefaultListModel<ComplianceIssue>) this.complaintList.getModel();
					model.clear();
					for (final ComplianceIssue complaint : matches) {
						model.addElement(complaint);
						if (listed < 5) {
							listed++;
							Logger.logInfo(complaint.toString());
						}
					}
					if (commit)
						Logger.logInfo("...");
					// The list scrolls back to its first issue for each new document.
					this.complaintScroll.getViewport().setViewPosition(new Point(0, 0));
					this.complaintScroll.setVisible(true);
				}
			}
			break;
		case VIEWER_TYPE_HTML:
			// Only the shown code's HtmlEditorKit reports scripts, external links and unsafe
			// content; the first finding in that order decides the message.
			final JEditorPane htmlViewer = (JEditorPane) this.viewComponent;
			final EditorKit htmlKit = htmlViewer.getEditorKit();
			if (htmlKit instanceof HtmlEditorKit) {
				final HtmlEditorKit secKit = (HtmlEditorKit) htmlKit;
				if (secKit.hasScripts()) {
					show = true;
					msg = CertificateMessages.getMessage(90000054);
				} else if (secKit.hasExternalLinks()) {
					show = true;
					msg = CertificateMessages.getMessage(90000021);
				} else if(!secKit.isSafe()) {
					show = true;
					msg = CertificateMessages.getMessage(90000019);
				}
			}
			break;
		case VIEWER_TYPE_RTF:
			// The entry's title value is used as the charset for encoding the search strings, with
			// UTF-8 when it is null; an unsupported charset skips that search.
			final byte[] rtfBytes = this.documents[this.index].getContent();
			String charset = this.documents[this.index].getTitle();
			if (charset == null)
				charset = "UTF-8";
			byte[] check = null;
			try {
				check = "\\pict".getBytes(charset);
			} catch (final UnsupportedEncodingException e) {
				// ignored
			}
			// A match for the first string sets the first message; a match for the second string
			// appends the second, so both can appear together.
			if (check != null) {
				if (ArrayUtils.indexOf(check, rtfBytes) > -1) {
					show = true;
					msg = CertificateMessages.getMessage(90000091) + "  ";
				}
			}
			check = null;
			try {
				check = "\\ff".getBytes(charset);
			} catch (final UnsupportedEncodingException e) {
				// ignored
			}
			if (check != null) {
				if (ArrayUtils.indexOf(check, rtfBytes) > -1) {
					show = true;
					msg += CertificateMessages.getMessage(10030011);
				}
			}
			break;
		case VIEWER_TYPE_IMAGE:
			// An empty image, as reported by ImageBase, produces a warning; other RenderedImage
			// types are not checked.
			final ZoomableImagePanel imageViewer = (ZoomableImagePanel)this.viewComponent;
			final RenderedImage image = imageViewer.getImage();
			if (image instanceof ImageBase) {
				final ImageBase img = (ImageBase) image;
				show = img.isEmpty();
				if (show)
					msg = CertificateMessages.getMessage(90000069);
			}
			break;
		default:
			break;
		}
		
		// Warnings use the error color and a 100-pixel panel.
		if (show) {
			this.messageLabel.setForeground(this.errorColor);
			this.messageLabel.setText(msg);
			this.messageLabel.setToolTipText(msg);
			
			// make the message bigger:
			this.setMessageHeight(100);

			this.messagePanel.setVisible(show);
			this.messagePanel.validate();
		} else {
			// Without a warning, a PDF with the check enabled gets a short confirmation in
			// okColor; the id follows the same four combinations as above, and the panel shrinks
			// to 20 pixels.
			if (this.pdfaCheck && (this.mode == VIEWER_TYPE_PDF)) {
				final int id;
				if (!this.pdfaLevel2 && this.pdfaVariantB)
					id = 10250034;
				else if (!this.pdfaLevel2)
					id = 10250035;
				else if (this.pdfaVariantB)
					id = 10250036;
				else
					id = 10250037;
				msg = CertificateMessages.getMessage(id);
		
				this.messageLabel.setForeground(this.okColor);
				this.messageLabel.setText(msg);
				this.messageLabel.setToolTipText(msg);
				this.setMessageHeight(20);

				this.messagePanel.setVisible(true);			
				this.messagePanel.validate();
			} else {
				// No warning and no PDF/A confirmation: the message panel is hidden.
				this.messagePanel.setVisible(false);
			}
		}
		
		// Recorded only after a full evaluation, so an early return above does not mark the
		// document as done.
		this.lastStatusIndex = this.index;
	}

	/**
	 * Shows the current document as PDF.
	 */
	private final void showPdf() throws ParseException {
		// A renderer left over from an earlier PDF is reused; otherwise a new one is built with
		// the current layout flags.
		this.clearOnModeChange(VIEWER_TYPE_PDF);
		if (this.viewComponent == null) {
	    	// Character width data is loaded once, before the first renderer is created.
	    	if (!CharWidths.isLoaded() || !CharWidths.isReady())
	    		CharWidths.load(this.context.getResources());
			this.viewComponent = new PdfRendererPanel();
			this.viewComponent.setBackground(new Color(230, 230, 230));
			final PdfRendererPanel renderer = (PdfRendererPanel)this.viewComponent;
			renderer.setContinuousMode(this.showContinuously);
			renderer.setTwoPageMode(this.showTwoPages);
			renderer.setAnnotationsHidden(true);

			// These listeners give the renderer click zoom, drag scrolling and key navigation;
			// detachView removes them again.
			this.viewComponent.addMouseListener(this.dragHandler);
			this.viewComponent.addMouseMotionListener(this.dragHandler);
			this.viewComponent.addKeyListener(this.keyHandler);
		}

        final PdfDocument document;
	    // Raw bytes are parsed here; a parse failure becomes a ParseException carrying the error
	    // code as its offset, which makes showCurrent fall back to the binary summary.
	    if (null != this.documents) {
	    	try {
				document = new PdfDocument(this.documents[this.index].getContent(), true);
	    	} catch (final PdfException pe) {
				throw new ParseException(pe.getMessage(), pe.getErrorCode());
			}
	    } else {
	    	// A parsed entry in PDF mode must be a PdfDocument.
	    	document = (PdfDocument)this.parsedDocuments[this.index];
	    }
	    // Encryption is only logged; the document is still handed to the renderer.
	    if (document.isEncrypted()) {
	    	Logger.logInfo("pdf document is encrypted");
	    }

		this.pageCount = document.getPageCount();
		// For a fit mode the factor is computed from the first page (pageIndex is 0 here) and the
		// scroll pane size, then stored.
		if (this.scale.isSpecial()) {
			final PdfPageObject current = ((PdfDocumentBase) document).getPage(this.pageIndex);
			final float fix = this.computePdfScale(this.scale, this.scrollPane.getWidth(),
					this.scrollPane.getHeight(), current, document);
			this.applyScaleFactor(fix);
	    }

		final PdfRendererPanel renderer = (PdfRendererPanel)this.viewComponent;
		// Anti-aliasing follows the option returned by isPrintPdfAnnotations.
		renderer.setAntiAlias(this.options.isPrintPdfAnnotations());
		renderer.setDocument(document);
		// A factor of 0 or below, such as a fit scale before layout, leaves the renderer's zoom as
		// it is.
		if (this.getScaleValue() > 0.0f)
			renderer.setZoom(this.getScaleValue());
	}

	/**
	 * This method is called only from within 'showCurrent'.
	 */
	private final void showXml() throws ParseException, BadLocationException {
		// The radio labels and mnemonics are set only when a new XML component is created.
		this.clearOnModeChange(VIEWER_TYPE_XML);
        if (this.viewComponent == null) {
            // initialize mode buttons
            this.secondViewRadio.setText(CertificateMessages.getMessage(10240008));
            this.secondViewRadio.setToolTipText(CertificateMessages.getMessage(10040026));
            this.thirdViewRadio.setText(CertificateMessages.getMessage(10240009));
            this.thirdViewRadio.setToolTipText(CertificateMessages.getMessage(10040027));
            this.secondViewRadio.setMnemonic('X');
            this.thirdViewRadio.setMnemonic('L');

        	final XmlViewPanel xmlViewer = new XmlViewPanel(this.options);
			xmlViewer.setFont(this.monoFont);
			xmlViewer.setBackground(this.backgroundColor);
			this.viewComponent = xmlViewer;

			JRadioButton defView;
			// Option 1 selects the source radio, 2 the third radio, and any other value the second
			// radio.
			switch (this.options.getXmlDefaultView()) {
			case 1: defView = this.firstViewRadio;  break;
			case 2: defView = this.thirdViewRadio;  break;
			default: defView = this.secondViewRadio;  break;
			}
            // Selecting a radio that was not selected fires ActionHandler, which calls refreshView
            // and renders again; returning here prevents loading the data twice.
            final boolean viewState = defView.isSelected();
            defView.setSelected(true);

			if (!viewState) // would otherwise get called twice
				return;
		}
	    final DocumentContent content = this.documents[this.index];
		// The title value serves as charset; when it is null the charset is detected from the
		// bytes, and a detection failure leaves it null.
		String charSet = content.getTitle();
		if (charSet == null) {
			try {
				charSet = StringUtil.detectCharset(content.getContent());
			} catch (final Exception e) {
				// charset stays unknown
			}
		}
		
		final XmlViewPanel xmlViewer = (XmlViewPanel)this.viewComponent;
		// Keeps the font size combo in step with the font actually used.
		this.fontSizeCombo.setSelectedItem(this.monoFont.getSize());
        // A new document loads through setXmlData or showXmlData, while a radio change on the same
        // document goes through the update methods; the boolean tells the panel whether the second
        // radio is selected.
        if (this.index != this.lastIndex) {
            if (this.firstViewRadio.isSelected())
            	xmlViewer.setXmlData(content.getContent(), charSet);
            else
            	xmlViewer.showXmlData(content.getContent(), charSet,
            			this.secondViewRadio.isSelected());
        } else {
            if (this.firstViewRadio.isSelected())
                xmlViewer.updateXmlData(content.getContent(), charSet);
            else
                xmlViewer.updateData(content.getContent(), charSet,
                		this.secondViewRadio.isSelected());
        }
		// Each render starts at the first row.
		xmlViewer.scrollToRow(0);
	}

	/**
	 * This method is called only from within 'showCurrent'.
	 */
	private final void showHtml() {
		this.clearOnModeChange(VIEWER_TYPE_HTML);
        if (this.viewComponent == null) {
            // init mode buttons
            this.secondViewRadio.setText(CertificateMessages.getMessage(10240005));
            this.secondViewRadio.setToolTipText(CertificateMessages.getMessage(10040022));
            this.thirdViewRadio.setText(CertificateMessages.getMessage(10040009));
            this.thirdViewRadio.setToolTipText(CertificateMessages.getMessage(10040023));
            this.secondViewRadio.setMnemonic('C');
            this.thirdViewRadio.setMnemonic('E');

            this.viewComponent = new JEditorPane();
            this.viewComponent.setBackground(this.backgroundColor);
            this.viewComponent.setFont(this.monoFont);
            // Same double-render guard as in showXml.
            final boolean viewState = this.secondViewRadio.isSelected();
            this.secondViewRadio.setSelected(true);
            if (!viewState) // would otherwise get called twice
                return;
        }

        final JEditorPane editor = (JEditorPane) this.viewComponent;
        // The second and third radios render HTML with the shown code's editor kit, whose first
        // argument is whether the third radio is selected; the first radio shows the markup as
        // plain text.
        if (this.secondViewRadio.isSelected()
        		|| this.thirdViewRadio.isSelected()) {
            editor.setEditorKit(new HtmlEditorKit(this.thirdViewRadio.isSelected(), true));
            editor.setContentType("text/html");
            // This Swing document property makes the pane ignore a charset declared inside the
            // HTML, so the text decoded below is used as it is.
            editor.getDocument().putProperty("IgnoreCharsetDirective", true);
        } else {
        	this.fontSizeCombo.setSelectedItem(this.monoFont.getSize());
            editor.setContentType("text/plain");
        }
        
		final DocumentContent content = this.documents[this.index];
	    final byte[] htmlBytes = content.getContent();
	    String charSet = content.getTitle();
		// The title value is the charset, detected from the bytes when null.
		if (charSet == null) {
			try {
				charSet = StringUtil.detectCharset(htmlBytes);
			} catch (final Exception e) {
				// charset stays unknown
			}
		}
		editor.setText(StringUtil.decodeBytes(htmlBytes, charSet));
        // Read-only, and the caret at 0 keeps the view at the top.
        editor.setEditable(false);
        editor.setCaretPosition(0);
	}

	/**
	 * Rich Text Format (*.rtf).
	 * Method called only from 'showCurrent'.
	 */
	private final void showRtf() {
		this.clearOnModeChange(VIEWER_TYPE_RTF);
        if (this.viewComponent == null) {
        	this.viewComponent = new JEditorPane();
        	this.viewComponent.setBackground(this.backgroundColor);
    		// A fresh pane gets a small size and is installed in the viewport before its content
    		// is set; showCurrent installs it again afterwards.
    		this.viewComponent.setSize(10, 10);
    		this.scrollPane.setViewportView(this.viewComponent);
        }
		
	    final DocumentContent content = this.documents[this.index];

		final JEditorPane editor = (JEditorPane) this.viewComponent;
		// currentMimeType is "text/rtf" here, so the pane switches to Swing's RTF editor kit
		// before the text is set.
		editor.setContentType(this.currentMimeType);
    	editor.setText(StringUtil.decodeBytes(content.getContent(), content.getTitle()));
        editor.setEditable(false);
        editor.setCaretPosition(0);
    }

	/**
	 * Shows a zip archive.
	 */
	private final void showZip() {
		this.clearOnModeChange(VIEWER_TYPE_ZIP);
		// A zip tree of an earlier zip document is reused and loaded with the new content and
		// name.
		if (this.viewComponent == null)
        	this.viewComponent = new ZipTreePanel();
		final ZipTreePanel zipTree = (ZipTreePanel)this.viewComponent;
		zipTree.load(this.documents[this.index].getContent(), this.getDocumentName());
	}

	/**
	 * Method called only from within 'showCurrent'.
	 */
	private final void showText() {
		this.clearOnModeChange(VIEWER_TYPE_TEXT);
		// A new text area wraps long lines at word boundaries, so horizontal scrolling is not
		// needed.
		if (this.viewComponent == null) {
			final JTextArea textArea = new JTextArea();
			textArea.setBackground(Color.white);
			textArea.setEditable(false);
			textArea.setFont(this.monoFont);
			textArea.setLineWrap(true);
			textArea.setWrapStyleWord(true);
			Logger.logInfo("Font for text display: " + this.monoFont.getFontName() + " " + this.monoFont.getSize());
			this.viewComponent = textArea;
			this.viewComponent.setBackground(this.backgroundColor);
		    // Aligns the font size combo with the text area's font.
		    this.fontSizeCombo.setSelectedItem(this.monoFont.getSize());
		}

		final DocumentContent content = this.documents[this.index];
		// The bytes are decoded with the title value as charset.
		final String text = StringUtil.decodeBytes(content.getContent(), content.getTitle());
		((JTextComponent)this.viewComponent).setText(text);
		((JTextComponent)this.viewComponent).setEditable(false);
		((JTextComponent)this.viewComponent).setCaretPosition(0);
	}

	/**
	 * Shows name and size of a document that cannot be displayed.
	 */
	private final void showBinary() {
		// The summary is an HTML pane showing the name, the size and a fixed message.
		this.clearOnModeChange(VIEWER_TYPE_BINARY);
		final JTextPane pane;
		if (this.viewComponent == null) {
			pane = new JTextPane();
			pane.setBackground(Color.white);
			pane.setEditable(false);
			pane.setEditorKit(new HtmlEditorKit(false, true));
			pane.setContentType("text/html");
			this.viewComponent = pane;
		} else {
			pane = (JTextPane) this.viewComponent;
		}

		// Ampersands are replaced first, so the entities inserted for angle brackets are not
		// escaped again; e.g. "a<b>&c" becomes "a&lt;b&gt;&amp;c".
		final String documentName = this.getDocumentName();
		// the name is escaped, it is shown as HTML
		final String nameText = (documentName != null)
				? documentName.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				: "-";
		final String header = "<html>" + CertificateMessages.getMessage(10280024) + " " + nameText + "<br>";
		final String withSize;
		// The byte size is known only for raw documents; parsed documents show "?".
		if ((this.documents != null) && (this.documents[this.index] != null))
			withSize = header + CertificateMessages.getMessage(10280025) + " " + this.documents[this.index].getContent().length
					+ " bytes <br><br>";
		else
			withSize = header + CertificateMessages.getMessage(10280025) + " ? bytes <br><br>";
		final String text = withSize + CertificateMessages.getMessage(10280026);
		pane.setText(text + "</html>");
		pane.setEditable(false);
		pane.setCaretPosition(0);
	}

	/**
	 * Clears the view when there is nothing to display.
	 */
	private final void repaintView() {
		// Drops any component of another mode; showCurrent then installs the null component, which
		// empties the viewport.
		this.clearOnModeChange(VIEWER_TYPE_NONE);
		final Graphics graphics = this.getGraphics();
		// getGraphics is null while the panel is not displayable, and then no repaint is
		// attempted.
		if (graphics != null)
			this.update(graphics);
	}

	/**
	 * Shows the current document as image.
	 */
	private final void showImage() throws IOException, ImageReadException {
		this.clearOnModeChange(VIEWER_TYPE_IMAGE);
		// Settings are applied only to a newly created panel; a reused panel keeps its smoothing
		// and layout flags.
		if (this.viewComponent == null) {
			final ZoomableImagePanel imageViewer = new ZoomableImagePanel();
			imageViewer.setSmoothScaling(this.smoothing);
			imageViewer.setFlattenPages(this.options.isViewerCopyingToBufferedImage());
			imageViewer.setPagedLayout(this.showContinuously);
			imageViewer.setPagedLayoutAllowed(this.showTwoPages);
			imageViewer.addMouseListener(this.dragHandler);
			imageViewer.addMouseMotionListener(this.dragHandler);
			imageViewer.addKeyListener(this.keyHandler);
			this.viewComponent = imageViewer;
		}

		final RenderedImage panelImage;
		// All three sources end up as one image for the panel; an ImageBase provides the page
		// count and MIME description.
		if (this.images != null) {
			final RenderedImage got = this.images[this.index];
			if (got instanceof ImageBase) {
				final ImageBase ib = (ImageBase) got;
				this.currentMimeType = ib.getDescription();
				this.pageCount = ib.getProgress();
				panelImage = got;
			} else {
				// Any other RenderedImage counts as a single page with a fixed JPEG type.
				this.currentMimeType = "image/jpg";
				this.pageCount = 1;
				panelImage = got;
			}
		} else if (this.parsedDocuments != null) {
			final ImageBase ib = (ImageBase)this.parsedDocuments[this.index];
			this.currentMimeType = ib.getDescription();
			this.pageCount = ib.getProgress();
			panelImage = ib;
		} else {
			// Raw bytes are decoded here; an IOException or ImageReadException propagates to
			// showCurrent, which then shows the binary summary.
			final ImageBase image = ImageDecoder.readImage(this.documents[this.index].getContent());
			this.currentMimeType = image.getDescription();
			this.pageCount = image.getProgress();
			panelImage = image;
		}
		// A fit mode is turned into a numeric factor for the current page before the image is
		// handed to the panel.
		if (this.scale.isSpecial()) {
			final float fix = this.computeScale(this.scale, this.scrollPane.getWidth(),
					this.scrollPane.getHeight(), panelImage);
			this.applyScaleFactor(fix);
		}
		((ZoomableImagePanel)this.viewComponent).setImage(panelImage, this.getScaleValue());
	}

	@Override
	public void setBounds(final int x, final int y, final int width, final int height) {
		// Keeps the scroll pane at the full new size; it is null while the super constructor runs.
		super.setBounds(x, y, width, height);
		// during construction, the scroll pane may not have been initialized yet
		if (this.scrollPane != null)
			this.scrollPane.setBounds(0, 0, width, height);
	}

    /**
     * Compute a scaling factor for the panel displaying the argument image.
     */
    private final float computeScale(final Scaling scaling, final int viewportWidth,
    		final int viewportHeight, final RenderedImage image) {
		
		// Before layout the viewport has no size, so the configured factor is returned unchanged,
		// which may still be a negative fit marker.
		if ((viewportWidth <= 0) || (viewportHeight <= 0))
			return scaling.getFactor();
		
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		// Multi-page images use the size of the current page; in two-page mode the next page's
		// width is added, clamped to the last page.
		if (image instanceof ImageBase) {
			final ImageBase ib = (ImageBase)image;
			imageWidth = ((ImageBase)image).getPage(this.pageIndex).getWidth();
			imageHeight = ((ImageBase)image).getPage(this.pageIndex).getHeight();
			if (this.showTwoPages && (ib.getProgress() > 1)) {
				final RenderedImage second = ib.getPage(Math.min(this.pageIndex + 1, this.pageCount - 1));
				if (second != null)
					imageWidth += second.getWidth();
			}
		}
		float scale = 1;
		final int widthPadding = 4; // see image view
		// 30 pixels are reserved for the horizontal scroll bar when the given height is the scroll
		// pane's own height, otherwise 4.
		final int heightPadding = (this.scrollPane != null) && (this.scrollPane.getHeight() == viewportHeight)
				? 30 : 4; // for scrollbar
		// Example: viewport 800 by 600 and an image 1000 by 2000 with margin 24 give widthScale
		// (800 - 4 - 24) / 1000 = 0.772 and heightScale (600 - 30 - 24) / 2000 = 0.273; fit page
		// takes 0.273.
		final float widthScale = ((float)(viewportWidth - widthPadding - this.margin)) / imageWidth;
		final float heightScale = ((float)(viewportHeight - heightPadding - this.margin)) / imageHeight;

		final float scaleFactor = scaling.getFactor();
		// A negative factor is treated like fit width, so unresolved fit markers still yield a
		// usable positive scale.
		if (scaling.getFactor() < 0.0f || scaling.isFitWidth())
			scale = widthScale;
		else if (scaling.isFitHeight())
			scale = heightScale;
		else if (scaling.isFitPage())
			scale = Math.min(widthScale, heightScale);
		else
			scale = scaleFactor;
		
		return scale;
    }

    /**
     * Compute a scaling factor for the panel displaying the argument PDF file.
     */
    private final float computePdfScale(final Scaling scaling, final int viewportWidth, 
    		final int viewportHeight, final PdfPageObject current, final PdfDocument doc) {
		
		// Without a laid-out viewport the configured factor is returned unchanged.
		if ((viewportWidth <= 0) || (viewportHeight <= 0))
			return scaling.getFactor();
		
		// A missing page falls back to 100 percent.
		if (current == null)
			return 1;

		// Five units are added to both page dimensions before dividing.
		float imageWidth = current.getWidth() + 5;
		float imageHeight = current.getHeight() + 5;
		
		// In two-page mode the width of the next page, clamped to the last page, is added.
		if (this.showTwoPages && (doc.getPageCount() > 1))
			imageWidth += ((PdfDocumentBase) doc).getPage(Math.min(this.pageIndex + 1, this.pageCount - 1)).getWidth();

		if (imageWidth <= 0)
			return 1;

		float scale = 1;
		final int widthPadding = 4; // see image view
		final int heightPadding = (this.scrollPane != null) && (this.scrollPane.getHeight() == viewportHeight)
				? 30 : 4; // for scrollbar
		// Example: viewport 1000 by 800 and an A4 page 595 by 842 give 600 by 847, so widthScale
		// (1000 - 28) / 600 = 1.62 and heightScale (800 - 30 - 24) / 847 = 0.881; fit page picks
		// 0.881.
		final float widthScale = (viewportWidth - widthPadding - this.margin) / imageWidth;
		final float heightScale = (viewportHeight - heightPadding - this.margin) / imageHeight;

		final float scaleFactor = scaling.getFactor();
		if (scaling.getFactor() < 0.0f || scaling.isFitWidth())
			scale = widthScale;
		else if (scaling.isFitHeight())
			scale = heightScale;
		else if (scaling.isFitPage())
			scale = Math.min(widthScale, heightScale);
		else
			scale = scaleFactor;
		
		return scale;
    }

    public synchronized void setScale(final Scaling scaling) {
    	
    	// Calls before a view component exists are ignored.
    	if ((null == this.viewComponent) || (null == this.scrollPane))
    		return;

    	// A plain factor is used as it is; fit modes are resolved against the viewport below.
    	float fix = scaling.getFactor();
    	if (this.mode == VIEWER_TYPE_PDF) {
    		final PdfRendererPanel renderer = (PdfRendererPanel)this.viewComponent;
    		if (scaling.isSpecial()) {
    			final PdfDocument pdf = renderer.getDocumentData();
    			if (pdf != null) {
					final PdfPageObject current = ((PdfDocumentBase) pdf).getPage(this.pageIndex);
					fix = this.computePdfScale(scaling, this.scrollPane.getWidth(),
		    					this.scrollPane.getHeight(), current, pdf);
					// Selecting the placeholder fires ActionHandler, but applyZoomSelection
					// ignores index 0, so no second scaling happens.
					this.zoomCombo.setSelectedIndex(0); // clear combo box
    			} else {
    				this.applyScaleFactor(1.0f);
    			}
    		}
		    renderer.setZoom(fix);
    	} else if (this.mode == VIEWER_TYPE_IMAGE) {
    		final ZoomableImagePanel imageViewer = (ZoomableImagePanel)this.viewComponent;
    		// An image panel without an image width has nothing to fit, so the call ends before
    		// anything is stored.
    		if (scaling.isSpecial()) {
    			if ((imageViewer == null) || (imageViewer.getImageWidth() <= 0))
    				return;
    			
                final RenderedImage image = imageViewer.getImage();
    			fix = this.computeScale(scaling, this.scrollPane.getWidth(),
    					this.scrollPane.getHeight(), image);
    			this.zoomCombo.setSelectedIndex(0); // clear combo box
    		}
	    	imageViewer.setZoom(fix);
    	}

    	// The resolved factor becomes the current scale, so later zoom steps start from the actual
    	// value.
    	this.applyScaleFactor(fix);

		// this needs to be called in case the page view has changed, which is only necessary in continuous view mode
		if (this.showContinuously && !this.rescaling
				&& ((this.mode == VIEWER_TYPE_IMAGE) || (this.mode == VIEWER_TYPE_PDF))) {
			this.rescaling = true;
			try {
				this.setPageIndex(this.pageIndex, true);
			} finally {
				this.rescaling = false;
			}
		}

    	this.updateControls();
    }

    private final synchronized void applyScaleFactor(final float factor) {
    	// Every write of the current scale passes through here; the boolean passed to ofOrFit is
    	// always true.
    	this.scale = Scaling.ofOrFit(factor, true);
    }

    private final synchronized float getScaleValue() {
		// Synchronized like the writers, so readers see a complete Scaling.
		return this.scale.getFactor();
    }

    public synchronized Scaling getScale() {
		return this.scale;
    }

    public void setFontSize(final int size) {
    	// monoFont is updated so that text, XML and HTML components created later use the new
    	// size.
    	this.fontSize = size;
    	this.monoFont = this.monoFont.deriveFont((float)size);
    	
		// HTML changes size only in the source view, XML in the first two views, and text always;
		// PDF and image views are unaffected.
		switch (this.mode) {
	    case VIEWER_TYPE_HTML:
			if (this.firstViewRadio.isSelected()) {
				final JEditorPane editor = (JEditorPane) this.viewComponent;
		    	editor.setFont(editor.getFont().deriveFont((float)this.fontSize));
		    	editor.revalidate();
			}
	    	break;
	    case VIEWER_TYPE_XML:
			if (this.firstViewRadio.isSelected() || this.secondViewRadio.isSelected())
				((XmlViewPanel)this.viewComponent).setFontSize((float)this.fontSize);
			break;
	    case VIEWER_TYPE_TEXT:
			final JTextArea textArea = (JTextArea) this.viewComponent;
	    	textArea.setFont(textArea.getFont().deriveFont((float)this.fontSize));
	    	textArea.revalidate();
	    	break;
	    default:
	    }
	}

	/**
	 * Items are Integers; other values are parsed from their string form, and a parse failure is
	 * logged while the previous size is applied again.
	 */
	private final void readFontSize() {
		try {
			final Object fontSize = this.fontSizeCombo.getSelectedItem();
			if (fontSize instanceof Number)
				this.fontSize = ((Number) fontSize).intValue();
			else
				this.fontSize = Integer.parseInt(String.valueOf(fontSize));
		} catch (final Exception e) {
			Logger.logException(e);
		}
		this.setFontSize(this.fontSize);
    }

	/**
	 * Applies the zoom level selected in the zoom combo box.
	 */
	private final void applyZoomSelection() {
		// The popup is closed first so the list does not stay open while the view rescales.
		if (this.zoomCombo.isPopupVisible())
    		this.zoomCombo.hidePopup();
		// Index 0 is the placeholder and changes nothing. Example: index 1 gives fit width, index
		// 9 gives 150, i.e. a factor of 1.5.
		if (this.zoomCombo.getSelectedIndex() > 0) {
		    int zoom = this.zoomLevels[this.zoomCombo.getSelectedIndex() - 1];
		    Scaling sc;
		    if (zoom == -1)
		    	sc = Scaling.ofFitWidth();
		    else if (zoom == -2)
		    	sc = Scaling.ofFitPage();
		    else {
		    	try {
			    	sc = Scaling.of((float)(zoom/100.0));
		    	} catch (final SecSignerException e) {
		    		Logger.logException(e);
		    		sc = Scaling.identity();
				}
		    }
			this.setScale(sc);
		}
    }

	// BEGIN navigation
	
	private final void handleDocumentKey(final KeyEvent event) {
		// Tab, F5 and Enter commit the typed number; other keys are ignored so that typing
		// continues.
		if ((event.getKeyCode() == KeyEvent.VK_TAB)
				|| (event.getKeyCode() == KeyEvent.VK_F5)
				|| (event.getKeyCode() == KeyEvent.VK_ENTER)) {
			// The field is 1-based: "3" selects index 2. Text that is not a number is logged and
			// selects the first document; too large numbers are clamped by setDocumentIndex, e.g.
			// "99" with five documents selects index 4.
			int toDocument = 0;
			String typedText = null;
			try {
				typedText = this.documentField.getText().trim();
				toDocument = Integer.parseInt(typedText) - 1;
			} catch (final NumberFormatException nfe) {
				Logger.logError("Cannot parse user input as document number."
						+ " it is not a valid number: " + typedText);
			}
			
			this.setDocumentIndex(toDocument);
		}
	}

	private final void handleViewKey(final KeyEvent event) {
		// Arrow up and down scroll by 10 pixels, page up and down by the block increment; left and
		// right change page, keypad 8 and 2 jump to the first and last page, and plus and minus
		// zoom.
		final int keyCode = event.getKeyCode();
		switch (keyCode) {
		case KeyEvent.VK_PAGE_UP:
		case KeyEvent.VK_UP: {
			final JScrollBar scrolli = this.scrollPane.getVerticalScrollBar();
			final int step = (keyCode == KeyEvent.VK_UP) ? 10 : scrolli.getBlockIncrement();
			scrolli.setValue(scrolli.getValue() - step);
			this.scrollPane.revalidate();
			break;
		}
		case KeyEvent.VK_PAGE_DOWN:
		case KeyEvent.VK_DOWN: {
			final JScrollBar scrolli = this.scrollPane.getVerticalScrollBar();
			final int step = (keyCode == KeyEvent.VK_DOWN) ? 10 : scrolli.getBlockIncrement();
			scrolli.setValue(scrolli.getValue() + step);
			break;
		}
		case KeyEvent.VK_LEFT:
		case KeyEvent.VK_NUMPAD4:
		case KeyEvent.VK_KP_LEFT:
			this.goPrevPage();
			break;
		case KeyEvent.VK_RIGHT:
		case KeyEvent.VK_NUMPAD6:
		case KeyEvent.VK_KP_RIGHT:
			this.goNextPage();
			break;
		case KeyEvent.VK_MINUS:
		case KeyEvent.VK_SUBTRACT:
			this.zoomOut();
			break;
		case KeyEvent.VK_NUMPAD2:
		case KeyEvent.VK_KP_DOWN:
			this.goLastPage();
			break;
		case KeyEvent.VK_NUMPAD8:
		case KeyEvent.VK_KP_UP:
			this.goFirstPage();
			break;
		case KeyEvent.VK_ADD:
		case KeyEvent.VK_PLUS:
			this.zoomIn();
			break;
		default:
		}
	}

	private final void goFirstDocument() {
		// setDocumentIndex ignores the call when the first document is already shown.
		this.setDocumentIndex(0);
    }

	private final void goPrevDocument() {
		// The bound checks keep these steps inside the array, so at either end nothing happens.
		if (this.index > 0)
			this.setDocumentIndex(this.index - 1);
    }

	private final void goNextDocument() {
		if (this.index < (this.documentCount - 1))
			this.setDocumentIndex(this.index + 1);
    }

	private final void goLastDocument() {
		// With no documents the target is -1, which setDocumentIndex handles like any other
		// change.
		this.setDocumentIndex(this.documentCount - 1);
    }

	private final void zoomIn() {
		// Each step multiplies by 1.1: 1.0 becomes 1.1, then 1.21; zoomOut divides by the same
		// value, so in and out return to the same scale up to float rounding.
		final float plus = this.getScaleValue() * 1.1f;
		try {
			this.setScale(Scaling.of(plus));
		} catch (final SecSignerException se) {
			this.setScale(Scaling.identity());
		}
		// The placeholder entry shows that the scale no longer matches a combo entry.
		this.zoomCombo.setSelectedIndex(0);
    }

	private final void zoomOut() {
		// Dividing by 1.1 mirrors zoomIn.
		final float minus = this.getScaleValue() / 1.1f;
		try {
			this.setScale(Scaling.of(minus));
		} catch (final SecSignerException se) {
			this.setScale(Scaling.identity());
		}
		this.zoomCombo.setSelectedIndex(0);
    }

	/**
	 * Goto the last page.
	 */
	private final void goLastPage() {
		// In two-page mode pages are shown in pairs starting at even indexes: with 6 pages the
		// last pair starts at index 4, with 7 pages the last page 7 stands alone at index 6.
		if (this.showTwoPages) {
			if (this.pageIndex != (this.pageCount - 2)) {
				if ((this.pageCount % 2) == 0) {
					final int base = (this.pageCount - 2);
					this.goToPage(base);
				} else {
					final int base = (this.pageCount - 1);
					this.goToPage(base);
				}
			}
		} else {
			if (this.pageIndex != (this.pageCount - 1))
				this.goToPage(this.pageCount - 1);
		}
	}
	
	/**
	 * Go to the next page.
	 */
	private final void goNextPage() {
		// In two-page mode the step is two pages, and it is taken only while a full step stays
		// below pageCount: at index 4 of 6 pages nothing happens.
		int increment = 1;
		if (this.showTwoPages)
			increment = 2;
		if (this.pageIndex < (this.pageCount - increment))
			this.goToPage(this.pageIndex + increment);
	}

	/**
	 * Go to the previous page.
	 */
	private final void goPrevPage() {
		// From index 1 in two-page mode the target is -1, which setPageIndex clamps to 0.
		int increment = 1;
		if (this.showTwoPages)
			increment = 2;
		if (this.pageIndex > 0)
			this.goToPage((this.pageIndex - increment));
	}

	/**
	 * Go to the first page.
	 */
	private final void goFirstPage() {
		if (this.pageIndex != 0)
			this.goToPage(0);
	}
	
	public void setDocumentIndex(final int idx) {
        // Re-selecting the shown index does nothing, which is why setDocuments resets index to -1
        // first.
        if (idx != this.index) {
        	// Clamped into range: 10 with three documents gives 2, and -5 gives 0.
        	this.index = Math.min(Math.max(0, idx), this.documentCount - 1);
			// The listener learns the new index before the document is rendered.
			if (this.listener != null)
        		this.listener.onSelect(this.index);
        	this.refreshView();
        }
    }

    /**
     * Shows the page with the given index.
     */
	public void goToPage(final int page) {
		this.setPageIndex(page, false);
	}
	
    /**
     * forceUpdate re-applies the same page, which setScale uses in continuous mode after a zoom.
     */
    public void setPageIndex(final int index, final boolean forceUpdate) {
        if ((this.pageIndex != index) || forceUpdate) {
            // The clamp keeps the index between 0 and pageCount - 1, e.g. -1 becomes 0.
            this.storePageIndex(Math.min(Math.max(0, index), this.pageCount - 1));
			if (this.listener != null)
        		this.listener.onToggle(this.pageIndex);
            if (this.mode == VIEWER_TYPE_PDF) {
            	final PdfRendererPanel renderer = (PdfRendererPanel)this.viewComponent;
            	// The renderer moves to the page; with rescale-per-page enabled, the configured
            	// factor for PDF is applied again for each page.
            	renderer.gotoPage(this.pageIndex);
                if (this.options.isRescaleEachPage())
        			this.setScale(Scaling.ofOrFit(this.options.getImageScaleFactor(".pdf"), true));
            } else if (this.mode == VIEWER_TYPE_IMAGE) {
            	// The scroll listener is detached while the image panel changes page, so the
            	// scrolling this causes is not read back as a page change.
            	this.scrollPane.getVerticalScrollBar().removeAdjustmentListener(this.scrollListener);
            	final ZoomableImagePanel imageViewer = (ZoomableImagePanel)this.viewComponent;
            	imageViewer.setPage(this.pageIndex, forceUpdate);
            	this.scrollPane.getVerticalScrollBar().addAdjustmentListener(this.scrollListener);
                // Images rescale with the configured factor for the TIFF type when
                // rescale-per-page is enabled.
                if (this.options.isRescaleEachPage())
        			this.setScale(Scaling.ofOrFit(this.options.getImageScaleFactor(".tif"), true));
            }
            // Buttons and the page number follow the new page.
            this.updateControls();
        }
    }

    private final void storePageIndex(final int index) {
    	// Writes pageIndex without rendering or notifying; used where the view has already moved
    	// to that page.
    	this.pageIndex = index;
    }

	public JScrollBar getVerticalScrollBar() {
		// Gives callers the scroll pane's vertical bar, or null before the layout is built.
		if (this.scrollPane != null)
			return this.scrollPane.getVerticalScrollBar();
		return null;
	}
	
	// END navigation

	public void reset() {
		// Frees the current view component's resources before the sources are dropped.
		this.detachView();
		// Filling with null also clears the array the caller passed in, because it was stored
		// without copying.
		if (this.documents != null)
			Arrays.fill(this.documents, null);
		this.documents = null;
		if (this.parsedDocuments != null)
			Arrays.fill(this.parsedDocuments, null);
		this.parsedDocuments = null;
		// With index -1 and no sources, the refresh shows mode NONE and hides the controls.
		this.index = -1;
		this.refreshView();
	}
	
	// frees resources of the view component and removes the listeners
	private final void detachView() {
		// Image and PDF views lose the drag and key listeners added when they were created; a zip
		// tree is closed; other components need no release.
		if (this.viewComponent != null) {
			if (this.viewComponent instanceof ZoomableImagePanel) {
				((ZoomableImagePanel)this.viewComponent).dispose();
				this.viewComponent.removeMouseListener(this.dragHandler);
				this.viewComponent.removeMouseMotionListener(this.dragHandler);
				this.viewComponent.removeKeyListener(this.keyHandler);
			} else if (this.viewComponent instanceof PdfRendererPanel) {
				((PdfRendererPanel)this.viewComponent).release();
				this.viewComponent.removeMouseListener(this.dragHandler);
				this.viewComponent.removeMouseMotionListener(this.dragHandler);
				this.viewComponent.removeKeyListener(this.keyHandler);
			} else if (this.viewComponent instanceof ZipTreePanel) {
				((ZipTreePanel)this.viewComponent).close();
			}
		}
	}

    /**
     * Draws one PDF/A issue as a label with an error or warning icon and its description.
     */
    private class ComplianceIssueRenderer extends DefaultListCellRenderer {
    	private static final long serialVersionUID = 1427551216549002483L;

		public Component getListCellRendererComponent(final JList<?> list, final Object value,
				final int index, final boolean isSelected, final boolean cellHasFocus) {
    		// Reuses the default label so selection colors and focus border stay standard.
    		final JLabel item = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    		boolean isError = true;
    		if (value instanceof ComplianceIssue) {
    			final ComplianceIssue complaint = (ComplianceIssue)value;
    			isError = complaint.isError();
    			String msg = complaint.getDescription();
    			// A value, when present, is appended in parentheses, e.g. description "x" with
    			// value "y" shows "x (y)".
    			if (complaint.hasValue())
    				msg += " (" + complaint.getValue() + ")";
    			item.setText(msg);
    			item.setToolTipText(msg);
    		} else {
        		item.setToolTipText(item.getText());			
    		}
    		// Values that are not issues count as errors for the icon choice; a failure while
    		// loading an icon leaves the label without one.
    		try {
	    		final ResourceJar resources = DocumentViewer.this.context.getResources();
	    		final Image img;
				if (isError)
					img = ImageBase.createAwtImage(resources.getEntryBytes("gfx/i_fehler.gif"));
				else
					img = ImageBase.createAwtImage(resources.getEntryBytes("gfx/i_warnung.gif"));
	    		if (img != null)
	    			item.setIcon(new ImageIcon(img));
    		} catch (final Exception e) {
			}
    		// The selected issue is drawn bold in the same font face and size.
    		if (isSelected)
    			item.setFont(new Font(item.getFont().getName(), Font.BOLD, item.getFont().getSize()));
    		return item;
    	}
    }

	/**
	 * Reacts to scroll pane resizes and vertical scrolling, refitting the scale and keeping
	 * pageIndex in step with continuous views.
	 */
	private class ScrollListener extends ComponentAdapter implements AdjustmentListener {

		/**
		 * Stays false until the scroll pane has had a positive size once; the first qualifying
		 * resize only records this and does not refit.
		 */
		private boolean viewportReady;

		private final void refitIfNeeded() {
			if (DocumentViewer.this.documentInfoVisible
					&& ((DocumentViewer.this.mode == VIEWER_TYPE_PDF)
							|| (DocumentViewer.this.mode == VIEWER_TYPE_IMAGE))) {
				// Refits when the zoom combo shows the placeholder or the scale is a fit mode; a
				// chosen percentage is kept as it is.
				if (this.viewportReady
						&& ((DocumentViewer.this.zoomCombo.getSelectedIndex() == 0)
								|| (DocumentViewer.this.getScale().isSpecial()))) {
					// refit the current scale when the viewport has changed size
					DocumentViewer.this.setScale(DocumentViewer.this.getScale());
				}
				// remember for the next time
				final Rectangle bounds = DocumentViewer.this.scrollPane.getBounds();
				if ((bounds != null) && (bounds.width > 0) && (bounds.height > 0))
					this.viewportReady = true;
			}
			// When the view is shorter than the viewport, the listener is told so it can react for
			// this document and page.
			if ((null != DocumentViewer.this.viewComponent) && (null != DocumentViewer.this.scrollPane)) {
				if ((DocumentViewer.this.viewComponent.getPreferredSize().height < DocumentViewer.this.scrollPane.getSize().height)
						&& (DocumentViewer.this.listener != null))
					DocumentViewer.this.listener.onResize(DocumentViewer.this.index, DocumentViewer.this.pageIndex);
			}			
		}

		/**
		 * Called on resize.
		 */
		public void componentResized(final ComponentEvent e) {
			// Resizes are ignored while the panel is hidden or resize refresh is off.
			if (DocumentViewer.this.isVisible()
					&& DocumentViewer.this.resizeRefresh)
				this.refitIfNeeded();
		}

		/**
		 * Called on scroll.
		 */
		public void adjustmentValueChanged(final AdjustmentEvent event) {
			// Fires onResize near the end of the content: with maximum 1000 and visible amount
			// 300, any value of 698 or more counts.
			if (DocumentViewer.this.viewComponent != null) {
				final JScrollBar bar = DocumentViewer.this.scrollPane.getVerticalScrollBar();
				final int max = bar.getMaximum();
				final int view = bar.getVisibleAmount();
				if (event.getValue() >= (max - view - 2)) {
					if (DocumentViewer.this.listener != null)
						DocumentViewer.this.listener.onResize(DocumentViewer.this.index, DocumentViewer.this.pageIndex);
				}

				// In continuous view the view itself tracks the page; its page is copied back only
				// after the scroll bar stopped adjusting, to avoid updates during a drag of the
				// thumb.
				if (DocumentViewer.this.showContinuously) {
					int current = DocumentViewer.this.pageIndex;
					if (DocumentViewer.this.mode == VIEWER_TYPE_PDF) {
						final PdfRendererPanel renderer = (PdfRendererPanel) DocumentViewer.this.viewComponent;
						current = renderer.getCurrentPage();
					} else if (DocumentViewer.this.mode == VIEWER_TYPE_IMAGE) {
						final ZoomableImagePanel imageViewer = (ZoomableImagePanel) DocumentViewer.this.viewComponent;
						current = imageViewer.getPageIndex();
					}
					if ((current != DocumentViewer.this.pageIndex) && !event.getValueIsAdjusting()) {
						DocumentViewer.this.storePageIndex(current);
						if (DocumentViewer.this.listener != null)
							DocumentViewer.this.listener.onToggle(DocumentViewer.this.pageIndex);
						DocumentViewer.this.updateControls();
					}
				}
			}
		}
	}

	/**
	 * Gives PDF and image views click-to-zoom and drag-to-scroll.
	 */
	private class DragHandler extends MouseAdapter {

	    private Point dragStart;
	    private boolean dragging;
		
	    /**
	     * Zoom in on a left click, zoom out on a right click.
	     */
		public void mouseClicked(final MouseEvent event) {
			if ((DocumentViewer.this.mode == VIEWER_TYPE_PDF)
					|| (DocumentViewer.this.mode == VIEWER_TYPE_IMAGE)) {
				// The comparison is exact, so a click with a modifier key held does nothing; a
				// plain left click zooms in, a plain right click zooms out.
				if (event.getModifiers() == MouseEvent.BUTTON1_MASK)
					DocumentViewer.this.zoomIn();
				else if (event.getModifiers() == MouseEvent.BUTTON3_MASK)
					DocumentViewer.this.zoomOut();
			}
		}

		public void mousePressed(final MouseEvent event) {
			if ((DocumentViewer.this.mode == VIEWER_TYPE_PDF)
					|| (DocumentViewer.this.mode == VIEWER_TYPE_IMAGE)) {
                // The start point is kept for the whole drag; each later event is measured from
                // it.
                this.dragStart = event.getPoint();
                this.dragging = true;
                DocumentViewer.this.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            }
        }

		public void mouseReleased(final MouseEvent event) {
			if ((DocumentViewer.this.mode == VIEWER_TYPE_PDF)
					|| (DocumentViewer.this.mode == VIEWER_TYPE_IMAGE)) {
                this.dragging = false;
                DocumentViewer.this.setCursor(Cursor.getDefaultCursor());
            }
        }

		public void mouseDragged(final MouseEvent evt) {
			// Dragging reuses mouseMoved, which acts only while the dragging flag is set.
			this.mouseMoved(evt);
		}

		public void mouseMoved(final MouseEvent evt) {
            if (this.dragging) {
                if (this.dragStart == null)
                    return;

				if ((DocumentViewer.this.mode == VIEWER_TYPE_PDF)
						|| (DocumentViewer.this.mode == VIEWER_TYPE_IMAGE)) {
                    final Point point = evt.getPoint();
                    // The scroll moves opposite to the mouse: dragging 30 pixels to the left
                    // scrolls the view 30 pixels to the right.
                    final int dx = this.dragStart.x - point.x;
                    final int dy = this.dragStart.y - point.y;
                    final JScrollBar horizontalBar = DocumentViewer.this.scrollPane.getHorizontalScrollBar();
                    final JScrollBar verticalBar = DocumentViewer.this.scrollPane.getVerticalScrollBar();
                    horizontalBar.setValue(horizontalBar.getValue() + dx);
                    verticalBar.setValue(verticalBar.getValue() + dy);
                    DocumentViewer.this.scrollPane.revalidate();
                    // Scrolling can bring another page into view, so the view's page is copied
                    // back, the listener is told, and the controls update.
                    int current = DocumentViewer.this.pageIndex;
                    if (DocumentViewer.this.mode == VIEWER_TYPE_PDF) {
                    	final PdfRendererPanel renderer = (PdfRendererPanel) DocumentViewer.this.viewComponent;
                        current = renderer.getCurrentPage();
					} else if (DocumentViewer.this.mode == VIEWER_TYPE_IMAGE) {
						final ZoomableImagePanel imageViewer = (ZoomableImagePanel) DocumentViewer.this.viewComponent;
						current = imageViewer.getPageIndex();
					}
					if (current != DocumentViewer.this.pageIndex) {
						DocumentViewer.this.storePageIndex(current);
						if (DocumentViewer.this.listener != null)
							DocumentViewer.this.listener.onToggle(DocumentViewer.this.pageIndex);
						DocumentViewer.this.updateControls();
					}
				}
            }
        }
	}

	private class KeyHandler extends KeyAdapter {

		/**
		 * Keys from the view or the scroll pane navigate the view; any other source registered
		 * with this handler is the document number field.
		 */
		public void keyReleased(final KeyEvent event) {
			final Object object = event.getSource();
			if ((object == DocumentViewer.this.viewComponent) || (object == DocumentViewer.this.scrollPane))
				DocumentViewer.this.handleViewKey(event);
			else
				DocumentViewer.this.handleDocumentKey(event);
		}
	}

    private class ActionHandler implements ActionListener, ItemListener {

        /**
         * Each button is matched by identity to its navigation or zoom action; other sources are
         * ignored.
         */
        public void actionPerformed(final ActionEvent event) {
        	final Object object = event.getSource();
        	if (object == DocumentViewer.this.firstDocButton)
    			DocumentViewer.this.goFirstDocument();
        	else if (object == DocumentViewer.this.prevDocButton)
    			DocumentViewer.this.goPrevDocument();
        	else if (object == DocumentViewer.this.nextDocButton)
    			DocumentViewer.this.goNextDocument();
        	else if (object == DocumentViewer.this.lastDocButton)
    			DocumentViewer.this.goLastDocument();
        	else if (object == DocumentViewer.this.firstPageButton)
    			DocumentViewer.this.goFirstPage();
        	else if (object == DocumentViewer.this.prevPageButton)
    			DocumentViewer.this.goPrevPage();
        	else if (object == DocumentViewer.this.nextPageButton)
    			DocumentViewer.this.goNextPage();
        	else if (object == DocumentViewer.this.lastPageButton)
    			DocumentViewer.this.goLastPage();
        	else if (object == DocumentViewer.this.zoomOutButton)
    			DocumentViewer.this.zoomOut();
        	else if (object == DocumentViewer.this.zoomInButton)
    			DocumentViewer.this.zoomIn();
        }

        public void itemStateChanged(final ItemEvent event) {
            // Only selections act; the deselect event that accompanies each change is ignored so
            // every change is handled once.
            if (event.getStateChange() == ItemEvent.SELECTED) {
                // do not act while this view has no width
                if ((DocumentViewer.this.scrollPane == null) || (DocumentViewer.this.scrollPane.getSize().width <= 0))
                	return; 
                final Object object = event.getSource();
				// A radio change renders the same document again; the mode is unchanged, so the
				// component is reused and, for XML, the update path runs.
				if (object instanceof JRadioButton)
					DocumentViewer.this.refreshView();
				else if (object == DocumentViewer.this.zoomCombo) {
					// An index of -1 means nothing is selected and is skipped.
					if (DocumentViewer.this.zoomCombo.getSelectedIndex() >= 0)
						DocumentViewer.this.applyZoomSelection();
				} else if (object == DocumentViewer.this.fontSizeCombo) {
                    DocumentViewer.this.readFontSize();
                } else if (object == DocumentViewer.this.pageSelector) {
                	// In two-page mode an odd index is rounded down to the start of its pair:
                	// index 5 goes to 4; index 0 and single-page mode go directly.
                	final int number = DocumentViewer.this.pageSelector.getSelectedIndex();
                	if (DocumentViewer.this.showTwoPages && (number > 0)) {
	                	int each = number;
	                	if ((each % 2) != 0)
	                		--each;
                		if (each != DocumentViewer.this.pageIndex)
                			DocumentViewer.this.goToPage(each);
	                } else {
	                	DocumentViewer.this.goToPage(number);
	                }
                }
            }
        }
    }
}
