package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A dialog page with the common header, status text and back button.
 */
public class DialogPage extends Page implements Showable {

	/**
	 * The highlight foreground color.
	 */
	protected Color highlightColor;

	/**
	 * The background color of the dialog page.
	 */
	protected Color backgroundColor;

	/**
	 * The text foreground color of the dialog page.
	 */
	protected Color foregroundColor;

	/**
	 * The bottom panel of the dialog.
	 */
	private JPanel bottomPanel = new JPanel();
	
	/**
	 * The top panel of the dialog.
	 */
	private JPanel topPanel = new JPanel();
	
	/**
	 * The image label of the dialog header image, if it is set.
	 */
	private ImageLabel headerImage = new ImageLabel();
	
	/**
	 * The image label of the dialog bottom line image, if it is set.
	 */
	private ImageLabel bottomLineImage = new ImageLabel();
	
	/**
	 * The label with the status text at the bottom of the dialog.
	 */
	private JLabel statusLabel = new JLabel();
	
	/**
	 * The back button.
	 */
	protected IconButton backButton = new IconButton();
	
	/**
	 * The {@link Font} to show plain text in the dialog.
	 */
	protected Font plainFont;
	
	/**
	 * The {@link Font} to show italic text in the dialog.
	 */
	protected Font italicFont;
	
	/**
	 * The {@link Font} to show bold text in the dialog.
	 */
	protected Font boldFont;
	
	/**
	 * The {@link Font} to show small but bold text in the dialog.
	 */
	protected Font smallBoldFont;
	
	/**
	 * The {@link Font} to show the dialog title.
	 */
	protected Font titleFont;
	
	/**
	 * The {@link Font} to show the dialog title in bold characters.
	 */
	protected Font titleBoldFont;
	
	/**
	 * The page shown on a back event.
	 */
	private String backPage;

		
	public void build() {
		
		// use absolute positioning
		setLayout(null);
		// Placeholder size only; the children are placed with absolute bounds for a page about 539
		// pixels wide.
		setSize(20, 40);
		
		// add the status label at the bottom of any dialog
		this.statusLabel.setBounds(14, 424, 492, 24);
		add(this.statusLabel);
		
		// get the needed resources
		SecSignOptions options = getPageManager().getLogin().getSettings();
		ResourceJar jar = getPageManager().getLogin().getResources();
		
		// get the button factory
		ComponentFactory buttonFactory = getPageManager().getLogin().getHandler();

		// set the fonts
		this.plainFont = buttonFactory.derivePlainFont(new Font("Dialog", Font.PLAIN, 12));
		this.italicFont = buttonFactory.deriveItalicFont(new Font("Dialog", Font.ITALIC, 12));
		this.boldFont = buttonFactory.deriveBoldFont( new Font("Dialog", Font.BOLD, 12));
		this.smallBoldFont = buttonFactory.deriveBoldSmallFont(new Font("Dialog", Font.BOLD, 11));
		
		// The title fonts are not scaled by the button factory, unlike the other fonts above.
		this.titleFont = new Font("Dialog", Font.PLAIN, 14);
		this.titleBoldFont = new Font("Dialog", Font.BOLD, 14);

		// get the background color of the dialog page.
		this.backgroundColor = options.getDialogBackgroundColor();

		// set this background color as the background color of the dialog
		setBackground(this.backgroundColor);

		// get the dialog page text foreground color
		this.foregroundColor = options.getDialogForegroundColor();
		
		// set this foreground color the text foreground color of the dialog
		setForeground(this.foregroundColor);

		// get the dialog page highlight foreground color
		this.highlightColor = options.getDialogHighlightColor();

		// load the dialog header image at the top, if set, with the configured header height
		if (null != jar.getEntryBytes("gfx/dialogheader.gif")) {
			int headerImageHeight = getPageManager().getLogin().getSettings().getDialogHeaderHeight();
			this.headerImage.setIconResolver(jar);
			this.headerImage.setNormalIconPath("gfx/dialogheader.gif");
			this.headerImage.setBounds(0, 0, 539, headerImageHeight);
			add(this.headerImage);
		}

		// add the bottom line image
		if (null != jar.getEntryBytes("gfx/dialogbottomline.gif")) {
			this.bottomLineImage.setIconResolver(jar);
			this.bottomLineImage.setNormalIconPath("gfx/dialogbottomline.gif");
			this.bottomLineImage.setBounds(0, 420, 539, 2);
			add(this.bottomLineImage);
		}
		
		// add the top panel if desired
		if (options.getDialogFirstTopPanelShow()) {
			Color bg1 = options.getDialogFirstTopPanelColor();
			// create the top panel
			this.topPanel.setBackground(bg1);
			this.topPanel.setBounds(0, 0, 539, 24);
			this.topPanel.setLayout(null);
			add(this.topPanel);
		}
		
		// add the bottom panel if desired
		if (options.isDialogFirstBottomPanelShow()) {
			Color bg2 = options.getDialogFirstBottomPanelColor();
			this.bottomPanel.setBackground(bg2);
			this.bottomPanel.setBounds(0, 425,	539, 2);
			this.bottomPanel.setLayout(null);
			add(this.bottomPanel);
		}
		
		// show the status panel with the label with the signature status text
		if (options.isDialogStatusPanelShow()) {
			// When the status panel is enabled, the label is given new bounds with the configured
			// height; it is already added at the top of build.
			Color bg3 = options.getStatusPanelBackground();
			Color fg3 = options.getStatusPanelForeground();
			int statusHeight = options.getDialogStatusPanelHeight();
			this.statusLabel.setBackground(bg3);
			this.statusLabel.setForeground(fg3);
			this.statusLabel.setText("...");
			this.statusLabel.setBounds(14, 424, 502, statusHeight);
			add(this.statusLabel);
		}
		
		// set the status text
		setStatusText("");
		
		// add the back button
		this.backButton = buttonFactory.createButtonWithFallback(
				"gfx/b_zurueck_off.gif", "gfx/b_zurueck_on.gif", getText(91000037), 
				71);
		this.backButton.setToolTipText(getPageManager().getLogin().getMessage(91000037));
		this.backButton.setBounds(345, 402, 96, 24);
		add(this.backButton);
		// set the alignment of the button
		this.backButton.setAlignment(2);
		// set the visibility corresponding to the back page
		this.backButton.setVisible(null != this.backPage);
		// add the mnemonic for this button
		this.backButton.setMnemonic('Z');
		
		// create an event listener for the button
		ActionListener actionListener = new BackButtonListener();
		this.backButton.addActionListener(actionListener);
	}
	
	
	/**
	 * Set the page name from the given page title.
	 * 
	 * @param pageTitle
	 *   the page specific page title.
	 */
	public void setPageTitle(String pageTitle) {
		super.setPageName(getPageManager().getLogin().getMessage(93090000) + " " + 
				pageTitle + " - WelroRen SecAuthenticator");
	}
	
	
	/**
	 * Define and show the dialog status text.
	 * 
	 * @param statusText
	 *   the new status text to be shown or <code>null</code>.
	 */
	public void setStatusText(String statusText) {
		this.statusLabel.setText(statusText);
		this.statusLabel.repaint();
	}
	
	
	/**
	 * Get the text corresponding to the defined message id of this dialog.<br/>
	 * See {@link CertificateMessages CertificateMessages} for the valid key names and the labels.
	 * 
	 * @param key
	 *   the key of the message to be retreaved.
	 * 
	 * @return
	 *   the message text corresponding to the defined message id.
	 */
	public static String getText(int key) {
		return CertificateMessages.getMessage(key);
	}
	
	
	/**
	 * Event is called if the <code>back</code> button is clicked.<br/>
	 * Can be overwritten to define the previous dialog if needed.
	 */
	protected void onBack() {
		// onShow goes to backPage; with no back page set, nothing happens.
		onShow();
	}
	
	
	@Override
	public void onShow() {
		if (null != this.backPage) showPage(this.backPage);	
	}
	
	
	/**
	 * Set the page with the given pageId as the page previously shown
	 * by the {@link #onBack()} event.
	 * 
	 * @param pageId
	 *   the page ID of the page which should be shown by the back event.
	 */
	public void setBackPage(String pageId) {
		this.backPage = pageId;
	}
	
	
	/**
	 * Inner class for the listener responding to the back button click event.
	 */
	class BackButtonListener implements ActionListener {
		
		@Override
		public void actionPerformed(ActionEvent event) {
			// Reacts only to events from the current back button, since build replaces that field
			// with the factory's button.
			if (event.getSource() == DialogPage.this.backButton) onBack();
		}
		
	}
	
}
