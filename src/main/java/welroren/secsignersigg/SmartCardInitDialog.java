/*
 * Presents a fixed-layout progress window for smart card initialization and acts as its own status
 * callback. Most status methods update one row of labels, set that row's state icon, append a
 * prefixed line to the on-screen log and call raise. raise shows the window only once the parent
 * is showing, using the superclass show because the overridden show does nothing. Button presses
 * go through ButtonListener to onOk or onCancel, which reset rows and notify the Session given to
 * setEvent. Components use absolute pixel bounds, which addNotify shifts once by the window
 * insets.
 */
package welroren.secsignersigg;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import welroren.common.GeneralOptions;

/**
 * A modeless dialog showing the progress of smart card initialization.
 */
public class SmartCardInitDialog extends SecDialog implements
		ViewableDocument {
	/**
	 * Set after the first addNotify so the inset correction and recentering happen only once.
	 */
	private boolean sizeAdjusted;

	private String header;

	/**
	 * Session notified by onOk and onCancel; null until initialize or setEvent supplies one, in
	 * which case the buttons only change the display.
	 */
	private Session listener;

	/**
	 * Localized caption texts, computed once in initialize; each is also prepended to the log
	 * lines of the matching row so the log names where a message appeared.
	 */
	private String infoPrefix;

	private String errorPrefix;

	private String alertPrefix;

	private String statusPrefix;

	private String logPrefix;

	/**
	 * Every line ever logged, in order; refreshLog copies the whole list into logList on each
	 * change.
	 */
	private List<String> logLines = new ArrayList<String>();

	/**
	 * Normal text color from the options, used to restore rows after they were switched to red.
	 */
	private Color textColor;

	/**
	 * Ensures toFront is called only on the first successful raise.
	 */
	private boolean raised;

	/**
	 * Whether the cancel button may be offered by showMessage and clearMessages; turned off in
	 * initialize when the options disallow an alternate reader.
	 */
	private boolean alternateReaderAllowed = true;

	private ImageLabel headerText = new ImageLabel();

	private ImageLabel stepIndicator = new ImageLabel();

	private ImageLabel errorIndicator = new ImageLabel();

	private ImageLabel cardIndicator = new ImageLabel();

	private ImageLabel pinIndicator = new ImageLabel();

	private ImageLabel tokenIndicator = new ImageLabel();

	private ImageLabel progressIndicator = new ImageLabel();

	private WrappedLabel headerLabel = new WrappedLabel();

	private JPanel separatorLine = new JPanel();

	private JLabel readerLabel = new JLabel();

	private JLabel readerValueLabel = new JLabel();

	private JLabel statusMessage = new JLabel();

	private JLabel pinLabel = new JLabel();

	private JLabel errorCaption = new JLabel();

	private JLabel errorText = new JLabel();

	private JLabel warningLabel = new JLabel();

	private JLabel stepPercentLabel = new JLabel();

	private JLabel infoCaption = new JLabel();

	private JLabel infoText = new JLabel();

	private JLabel alertCaption = new JLabel();

	private JLabel alertText = new JLabel();

	private JLabel pinCaption = new JLabel();

	private JLabel pinText = new JLabel();

	private JLabel tokenCaption = new JLabel();

	private JLabel tokenText = new JLabel();

	private JLabel progressCaption = new JLabel();

	private JLabel progressPercentLabel = new JLabel();

	private JLabel logCaption = new JLabel();

	/**
	 * Occupies the same bounds origin as infoText; setCardPin hides this bar when it shows
	 * infoText, and onCardInserted shows the bar again.
	 */
	private Canvas stepBar = new Canvas();

	private Canvas progressBar = new Canvas();

	private IconButton okButton;

	private IconButton cancelButton;

	private JList<String> logList = new JList<String>();

	private JScrollPane logScroll = new JScrollPane();

	/**
	 * Both constructors pass only nulls to initialize, so the title, listener and initial-text
	 * branches there are not taken from these constructors.
	 */
	public SmartCardInitDialog(JDialog owner, SignerContext context) {
		super(owner, context);
		initialize(null, null, null, null, null);
	}

	public SmartCardInitDialog(Frame owner, SignerContext context) {
		super(owner, context);
		initialize(null, null, null, null, null);
	}

	/**
	 * Builds the dialog's components.
	 * 
	 * @param title
	 *            String
	 * @param listener
	 *            Session
	 * @param initialText
	 *            String
	 * @param headerText
	 *            String
	 * @param userText
	 *            String
	 */
	private final void initialize(String title, Session listener,
			String initialText, String headerText, String userText) {
		// Buttons come from the context's component factory, so they exist before any layout or
		// listener code below uses them.
		ComponentFactory bf = getContext().getHandler();
		okButton = bf.createOkButton(71);
		cancelButton = bf.createCancelButton(130);
		if (null != title) {
			this.header = title;
			headerLabel.setText(title);
			headerLabel.getAccessibleContext().setAccessibleName(title);
		}
		this.listener = listener;
		if (null != initialText) {
			errorText.setText(initialText);
			errorText.getAccessibleContext().setAccessibleName(initialText);
		}
		if (null != headerText) {
			alertText.setText(headerText);
			alertText.getAccessibleContext().setAccessibleName(headerText);
		}
		if (null != userText) {
			pinText.setText(userText);
			pinText.getAccessibleContext().setAccessibleName(userText);
		}
		// A null layout means every component below is placed by setBounds or setLocation in
		// pixels relative to the content pane.
		getContentPane().setLayout(null);
		getContentPane().setBackground(Color.white);
		// Content-area size of the design; addNotify later grows the window by the insets so this
		// area keeps these dimensions.
		setSize(647, 465);
		setVisible(false);
		Font textFont = bf.derivePlainFont(new Font("Dialog", 0, 12));
		Font headerFont = bf.deriveBoldFont(new Font("Dialog", 1, 12));
		this.headerText.setFont(headerFont);
		this.headerText.setBounds(12, 12, 635, 24);
		getContentPane().add(this.headerText);
		separatorLine.setLayout(null);
		separatorLine.setBackground(Color.lightGray);
		separatorLine.setBounds(12, 36, 635, 1);
		getContentPane().add(separatorLine);
		readerLabel.setFont(textFont);
		readerLabel.setBounds(12, 48, 132, 24);
		getContentPane().add(readerLabel);
		readerValueLabel.setFont(textFont);
		readerValueLabel.setBounds(24, 72, 144, 24);
		getContentPane().add(readerValueLabel);
		statusMessage.setFont(headerFont);
		statusMessage.setBounds(190, 72, 444, 24);
		getContentPane().add(statusMessage);
		pinLabel.setFont(textFont);
		pinLabel.setBounds(12, 132, 132, 24);
		getContentPane().add(pinLabel);
		stepIndicator.setFont(headerFont);
		stepIndicator.setBounds(12, 156, 10, 20);
		getContentPane().add(stepIndicator);
		// Rows from here on share one grid: a 10-pixel indicator at x 12, a caption at x 24 and a
		// value at x 190, stepping down about 24 pixels per row.
		getContentPane().add(infoCaption);
		infoCaption.setFont(textFont);
		infoCaption.setBounds(24, 156, 144, 20);
		getContentPane().add(infoText);
		infoText.setFont(headerFont);
		infoText.setBounds(190, 156, 444, 22);
		infoText.setVisible(false);
		getContentPane().add(stepBar);
		stepBar.setBackground(Color.blue);
		stepBar.setForeground(Color.black);
		stepBar.setBounds(190, 156, 1, 22);
		stepBar.setFont(textFont);
		stepPercentLabel.setText("0 %");
		getContentPane().add(stepPercentLabel);
		stepPercentLabel.setForeground(Color.blue);
		stepPercentLabel.setFont(headerFont);
		stepPercentLabel.setBounds(193, 156, 25, 20);
		stepPercentLabel.setVisible(false);
		getContentPane().add(errorIndicator);
		errorIndicator.setFont(headerFont);
		errorIndicator.setBounds(12, 180, 10, 20);
		getContentPane().add(errorCaption);
		errorCaption.setFont(textFont);
		errorCaption.setBounds(24, 180, 144, 24);
		getContentPane().add(errorText);
		errorText.setFont(headerFont);
		errorText.setBounds(190, 180, 214, 24);
		getContentPane().add(warningLabel);
		warningLabel.setFont(textFont);
		warningLabel.setForeground(Color.red);
		warningLabel.setBounds(404, 180, 85, 24);
		warningLabel.setVisible(false);
		getContentPane().add(headerLabel);
		headerLabel.setForeground(Color.red);
		headerLabel.setFont(headerFont);
		headerLabel.setBounds(490, 180, 160, 70);
		getContentPane().add(cardIndicator);
		cardIndicator.setFont(headerFont);
		cardIndicator.setBounds(12, 204, 10, 20);
		getContentPane().add(alertCaption);
		alertCaption.setFont(textFont);
		alertCaption.setBounds(24, 204, 144, 20);
		getContentPane().add(alertText);
		alertText.setFont(headerFont);
		alertText.setBounds(190, 204, 250, 24);
		getContentPane().add(pinIndicator);
		pinIndicator.setFont(headerFont);
		pinIndicator.setBounds(12, 228, 10, 20);
		getContentPane().add(pinCaption);
		pinCaption.setFont(textFont);
		pinCaption.setBounds(24, 228, 144, 20);
		getContentPane().add(pinText);
		pinText.setFont(headerFont);
		pinText.setBounds(190, 228, 290, 24);
		getContentPane().add(tokenIndicator);
		tokenIndicator.setFont(headerFont);
		tokenIndicator.setBounds(12, 252, 10, 20);
		getContentPane().add(tokenCaption);
		tokenCaption.setFont(textFont);
		tokenCaption.setBounds(24, 252, 144, 20);
		getContentPane().add(tokenText);
		tokenText.setFont(headerFont);
		tokenText.setBounds(190, 252, 444, 24);
		getContentPane().add(progressIndicator);
		progressIndicator.setFont(headerFont);
		progressIndicator.setBounds(12, 276, 10, 20);
		getContentPane().add(progressCaption);
		progressCaption.setFont(textFont);
		progressCaption.setBounds(24, 276, 156, 20);
		progressCaption.setVisible(false);
		getContentPane().add(progressBar);
		progressBar.setBackground(Color.blue);
		progressBar.setForeground(Color.black);
		progressBar.setBounds(190, 276, 1, 24);
		progressBar.setVisible(false);
		progressBar.setFont(textFont);
		progressPercentLabel.setText("0 %");
		getContentPane().add(progressPercentLabel);
		progressPercentLabel.setFont(headerFont);
		progressPercentLabel.setBounds(190, 298, 25, 20);
		progressPercentLabel.setVisible(false);
		getContentPane().add(okButton);
		okButton.setLocation(565, 432);
		getContentPane().add(cancelButton);
		cancelButton.setLocation(420, 432);
		cancelButton.setVisible(false);
		logCaption.setFont(textFont);
		logCaption.setText("Log:");
		getContentPane().add(logCaption);
		logCaption.setBounds(12, 312, 108, 24);
		setTitle("Acme " + "SmartCard-Interface");
		logScroll.getViewport().setView(logList);
		logScroll.setBounds(12, 336, 624, 84);
		getContentPane().add(logScroll);
		// Set after the earlier title, so this localized title is the one the window keeps.
		setTitle(localize(91000042) + ":");
		this.headerText.setText(localize(91000042) + ":");
		infoPrefix = localize(10280100) + ":";
		errorPrefix = localize(10280101) + ":";
		alertPrefix = localize(10280102) + ":";
		statusPrefix = localize(10280103) + ":";
		logPrefix = localize(10280104) + ":";
		readerLabel.setText(localize(10280105)
				+ ":");
		readerValueLabel.setText(alertPrefix);
		alertCaption.setText(alertPrefix);
		progressCaption.setText(localize(10280106)
				+ ":");
		// Captions reuse the prefix strings, so the token row's caption matches the prefix of
		// showProgress log lines and the PIN row's caption matches showInfo's.
		tokenCaption.setText(logPrefix);
		pinCaption.setText(statusPrefix);
		warningLabel.setText(localize(10280109)
				+ ":");
		errorCaption.setText(errorPrefix);
		infoCaption.setText(infoPrefix);
		pinLabel.setText(localize(10280108) + ":");
		GeneralOptions options = getContext().getOptions();
		// Colors from the options replace the white background and default colors set above; the
		// bar color is shared by both progress bars and their percent labels.
		Color c = options.getInitSmartcardDialogDlgBgColor();
		getContentPane().setBackground(c);
		c = options.getInitSmartcardDialogTextBgColor();
		textColor = options.getInitSmartcardDialogTextColor();
		this.headerText.setBackground(c);
		this.headerText.setForeground(textColor);
		readerLabel.setForeground(textColor);
		readerValueLabel.setForeground(textColor);
		statusMessage.setForeground(textColor);
		pinLabel.setForeground(textColor);
		errorCaption.setForeground(textColor);
		errorText.setForeground(textColor);
		infoCaption.setForeground(textColor);
		infoText.setForeground(textColor);
		alertCaption.setForeground(textColor);
		alertText.setForeground(textColor);
		pinCaption.setForeground(textColor);
		pinText.setForeground(textColor);
		tokenCaption.setForeground(textColor);
		tokenText.setForeground(textColor);
		progressCaption.setForeground(textColor);
		logCaption.setForeground(textColor);
		logList.setForeground(textColor);
		if (!options.isInitSmartcardDialogAllowAlternateReader()) {
			alternateReaderAllowed = false;
		}
		c = options.getInitSmartcardDialogLineColor();
		separatorLine.setBackground(c);
		c = options.getInitSmartcardDialogBalkColor();
		progressBar.setBackground(c);
		progressPercentLabel.setForeground(c);
		stepBar.setBackground(c);
		stepPercentLabel.setForeground(c);
		c = options.getOkDialogButtonColor();
		Color t = options.getOkDialogButtonText();
		okButton.setBackground(c);
		okButton.setForeground(t);
		cancelButton.setBackground(c);
		cancelButton.setForeground(t);
		// The header label is filled with a stretched image and message and moved to the top-left
		// corner, and the separator is hidden, so the header image takes the place of the line.
		bf.fillStretchedLabel(this.headerText, "gfx/h_initsmartcard.gif",
				CertificateMessages.getMessage(91000038), 292,
				647, 36);
		this.headerText.setLocation(0, 0);
		separatorLine.setVisible(false);
		ResourceJar r = getContext().getResources();
		// The indicators receive the resource jar as icon resolver so that updateIndicator can
		// later set icons by path.
		tokenIndicator.setIconResolver(r);
		stepIndicator.setIconResolver(r);
		errorIndicator.setIconResolver(r);
		cardIndicator.setIconResolver(r);
		pinIndicator.setIconResolver(r);
		progressIndicator.setIconResolver(r);
		okButton.setMnemonic('A');
		cancelButton.setMnemonic('W');
		// One listener handles both mouse clicks and action events for both buttons.
		ButtonListener listener1 = new ButtonListener();
		cancelButton.addMouseListener(listener1);
		okButton.addMouseListener(listener1);
		cancelButton.addActionListener(listener1);
		okButton.addActionListener(listener1);
		// Centers the dialog on the screen. Example: a 1920x1080 screen gives ((1920 - 647) / 2,
		// (1080 - 465) / 2), rounded to (637, 308). addNotify repeats this after the size changes.
		Dimension ds = getSize();
		Dimension ss = getToolkit().getScreenSize();
		setLocation((int) Math.round((ss.width - ds.width) / 2.0),
				(int) Math.round((ss.height - ds.height) / 2.0));
		okButton.requestFocus();
	}

	@Override
	public void addNotify() {
		// The size is read before super.addNotify because the insets only become known once the
		// native peer exists.
		Dimension ds = getSize();
		super.addNotify();
		if (sizeAdjusted) {
			return;
		}
		// Grows the window so the content area keeps its designed size. Example: insets of 30 top,
		// 8 on each side and 8 bottom turn 647x465 into 663x503.
		setSize(getInsets().left + getInsets().right + ds.width, getInsets().top
				+ getInsets().bottom + ds.height);
		// Moves each direct child by the left and top inset, since positions were laid out as if
		// there were no window border.
		for (Component c : getComponents()) {
			Point loc = c.getLocation();
			loc.translate(getInsets().left, getInsets().top);
			c.setLocation(loc);
		}
		sizeAdjusted = true;
		ds = getSize();
		Dimension ss = getToolkit().getScreenSize();
		setLocation((int) Math.round((ss.width - ds.width) / 2.0),
				(int) Math.round((ss.height - ds.height) / 2.0));
	}

	/**
	 * Returns this dialog as card handle.
	 * 
	 * @return this dialog
	 */
	@Override
	public SignerStatusCallback getCardHandle(int i) {
		// The dialog itself receives the card status calls, whatever index is passed.
		return this;
	}

	/**
	 * This dialog offers no card listener.
	 * 
	 * @return always null
	 */
	@Override
	public SignUnitChangeListener getCardListener(int i) {
		return null;
	}

	/**
	 * Ignored; the dialog is shown by {@link #raise()}.
	 */
	@Override
	public void show() {
		// Only logs; raise calls super.show to display the dialog.
		Logger.logInfo("SmartCardInitDlg.show() ignored");
	}

	@Override
	public void confirm() {
	}

	@Override
	public void cancel() {
		// Only hides the window; unlike onCancel it does not notify the session.
		setVisible(false);
	}

	/**
	 * If the parent is showing, shows the dialog if it is not shown yet and
	 * brings it to front the first time.
	 */
	public void raise() {
		// Nothing is shown while the parent is not showing, so status updates made earlier only
		// change labels until a later raise succeeds.
		if (getParent().isShowing()) {
			if (!isShowing()) {
				try {
					// Exceptions from showing are logged rather than thrown, so a status update
					// never fails because of display problems.
					super.show();
				} catch (Exception e) {
					Logger.logException(e);
				}
			}
			if (!raised) {
				raised = true;
				toFront();
			}
		}
	}

	/**
	 * Displays a localized error message in the status line and offers the
	 * alternate button if allowed.
	 * 
	 * @param message
	 *            not used
	 */
	@Override
	public void showMessage(String message) {
		// The message argument is not shown; the status line always shows the same localized text
		// in red, and the log line carries no prefix.
		cancelButton.setVisible(alternateReaderAllowed);
		cancelButton.requestFocus();
		String txt = localize(10280110);
		this.statusMessage.setText(txt);
		statusMessage.getAccessibleContext().setAccessibleName(txt);
		statusMessage.setForeground(Color.red);
		logLines.add(txt);
		refreshLog();
	}

	/**
	 * Displays an informative message to the caller, using a general style.
	 * 
	 * @param state
	 *            the current processing step which will be highlighted if
	 *            present
	 * @param text
	 *            the text to display
	 */
	@Override
	public void setCardPin(int state, String text) {
		cancelButton.setVisible(false);
		pinText.setText("");
		pinText.getAccessibleContext().setAccessibleName("");
		// State 1 swaps the step bar for infoText in normal color, and state 2 shows infoText in
		// red. Other states keep whichever of the two is visible.
		if (1 == state) {
			stepBar.setVisible(false);
			infoText.setVisible(true);
			infoText.setForeground(textColor);
		}
		infoText.setText(text);
		infoText.getAccessibleContext().setAccessibleName(text);
		if (2 == state) {
			infoText.setForeground(Color.red);
			infoText.setVisible(true);
			stepBar.setVisible(false);
		}
		// Every status method clears or overwrites the PIN row and hides the cancel button, so
		// that button stays visible only until the next status call.
		updateIndicator(stepIndicator, state);
		logLines.add(infoPrefix + text);
		refreshLog();
		raise();
	}

	/**
	 * Displays an error.
	 * 
	 * @param state
	 *            the current processing step which will be highlighted if
	 *            present
	 * @param text
	 *            the text to display
	 */
	@Override
	public void showError(int state, String text) {
		cancelButton.setVisible(false);
		pinText.setText("");
		pinText.getAccessibleContext().setAccessibleName("");
		errorText.setText(text);
		errorText.getAccessibleContext().setAccessibleName(text);
		updateIndicator(errorIndicator, state);
		logLines.add(errorPrefix + text);
		refreshLog();
		raise();
	}

	/**
	 * Displays a warning.
	 * 
	 * @param state
	 *            the current processing step which will be highlighted if
	 *            present
	 * @param text
	 *            the text to display
	 */
	@Override
	public void showWarning(int state, String text) {
		cancelButton.setVisible(false);
		pinText.setText("");
		pinText.getAccessibleContext().setAccessibleName("");
		alertText.setText(text);
		alertText.getAccessibleContext().setAccessibleName(text);
		// Red is set only for state 2 and is not reset here; only onOk restores the normal color
		// of this row.
		if (2 == state) {
			alertText.setForeground(Color.red);
		}
		updateIndicator(cardIndicator, state);
		logLines.add(alertPrefix + text);
		refreshLog();
		raise();
	}

	/**
	 * Displays an informative message which represents the current processing
	 * state of the token.
	 * 
	 * @param state
	 *            the current processing step which will be highlighted if
	 *            present; 2 shows the text in red
	 * @param text
	 *            the textual representation of the token state
	 */
	@Override
	public void showInfo(int state, String text) {
		cancelButton.setVisible(false);
		pinText.setText(text);
		pinText.getAccessibleContext().setAccessibleName(text);
		// Unlike the warning row, this row goes back to the normal color for any state other than
		// 2.
		if (2 == state) {
			this.pinText.setForeground(Color.red);
		} else {
			this.pinText.setForeground(textColor);
		}
		updateIndicator(pinIndicator, state);
		logLines.add(statusPrefix + text);
		refreshLog();
		raise();
	}

	/**
	 * Displays a line in the token row and adds it to the log.
	 * 
	 * @param state
	 *            the current processing step which will be highlighted if
	 *            present
	 * @param text
	 *            the textual representation of the information to log
	 */
	@Override
	public void showProgress(int state, String text) {
		cancelButton.setVisible(false);
		tokenText.setText(text);
		tokenText.getAccessibleContext().setAccessibleName(text);
		updateIndicator(tokenIndicator, state);
		logLines.add(logPrefix + text);
		refreshLog();
		raise();
	}

	/**
	 * From the contents of the logLines list, regenerates the logList and
	 * scrolls it to the bottom position.
	 */
	private final void refreshLog() {
		// Rebuilds the list model from the full log every time, then scrolls to a y position equal
		// to the list's height so the newest line comes into view.
		logList.setListData(logLines.toArray(new String[0]));
		Point pos = new Point(0, (int) logList.getSize().getHeight());
		logScroll.getViewport().setViewPosition(pos);
	}

	/**
	 * Updates the specified indicator label corresponding to the given state
	 * with the symbol specified for the state and ensures that the dialog is
	 * shown if it was not shown yet.
	 * 
	 * @param indicator
	 *            the indicator label to update
	 * @param state
	 *            the caller-specific state value
	 */
	private final void updateIndicator(ImageLabel indicator, int state) {
		// States 0 and 2 show the animated arrow and 1 shows the check mark; any other value
		// leaves the current icon unchanged.
		switch (state) {
		case 0:
		case 2: {
			indicator.setNormalIconPath("gfx/l_arrowani.gif");
			break;
		}
		case 1: {
			indicator.setNormalIconPath("gfx/l_oksign.gif");
			break;
		}
		}
		// Calling raise here makes every icon update display the dialog if the parent is showing.
		raise();
	}

	/**
	 * Updates the step progress bar.
	 * 
	 * @param percent
	 *            the progress step, shown multiplied by ten as percentage
	 */
	@Override
	public void onCardInserted(int percent) {
		cancelButton.setVisible(false);
		// Each unit adds 35 pixels minus a 15-pixel offset. Example: percent 6 gives 420 * 6 / 12
		// - 15 = 195, puts the label at x 193 + 195 + 15 = 403, and shows "60 %".
		int width = (420 * percent) / 12 - 15;
		int maxWidth = 410;
		stepBar.setSize(width, 22);
		stepBar.setVisible(true);
		stepPercentLabel.setVisible(true);
		stepPercentLabel.setBounds(193 + width + 15, 177, 25, 20);
		// The label is hidden when the bar is narrower than 20 pixels, for instance at percent 0
		// (width -15), and when it exceeds 410.
		if (width < 20 || width > maxWidth) {
			stepPercentLabel.setVisible(false);
		}
		// Clamps the bar to 410 pixels. Example: percent 13 gives 440, so the bar is cut to 410
		// and the label is moved to x 618, but it stays hidden.
		if (width >= maxWidth) {
			this.stepPercentLabel.setBounds(193 + maxWidth + 15, 177, 25, 20);
			stepBar.setSize(maxWidth, 22);
		}
		// The text is ten times the unit, so 12 reads "120 %".
		stepPercentLabel.setText(percent * 10 + " %");
		repaint();
	}

	/**
	 * Updates the user interface to signal the current progress.
	 * 
	 * @param percent
	 *            the percentage value, between 0 and 100, signaling the
	 *            progress to the user
	 */
	@Override
	public void onCardRemoved(int percent) {
		cancelButton.setVisible(false);
		progressCaption.setVisible(true);
		progressBar.setVisible(true);
		// The bar scales 0 to 100 onto 0 to 419 pixels. Example: 50 gives 209 pixels and a label
		// at x 177 + 209 = 386. Below 100 the row keeps the arrow icon, and at 100 or more it gets
		// the check mark.
		progressBar.setSize((419 * percent) / 100, 24);
		if (percent < 100) {
			updateIndicator(progressIndicator, 0);
		} else {
			updateIndicator(progressIndicator, 1);
		}
		int width = (419 * percent) / 100;
		progressPercentLabel.setVisible(true);
		progressPercentLabel.setBounds(177 + width, 300, 35, 20);
		progressPercentLabel.setText(percent + " %");
		raise();
	}

	/**
	 * Shows a localized message in red in the PIN row and clears the token
	 * row.
	 */
	@Override
	public void clearMessages() {
		// The PIN row shows a fixed localized text in red, which stays red until showInfo or onOk
		// sets the color again.
		pinText.setText(localize(10280107) + ".");
		pinText.getAccessibleContext().setAccessibleName(
				localize(10280107) + ".");
		pinText.setForeground(Color.red);
		progressPercentLabel.setVisible(false);
		// Re-offers the cancel button when an alternate reader is allowed; the token row is
		// emptied.
		cancelButton.setVisible(alternateReaderAllowed);
		tokenText.setText("");
		tokenText.getAccessibleContext().setAccessibleName("");
		raise();
	}

	private static String localize(int id) {
		return CertificateMessages.getMessage(id);
	}

	/**
	 * Sets the session notified when a button of the dialog is pressed.
	 * 
	 * @param event
	 *            the session to notify
	 */
	@Override
	public void setEvent(Session event) {
		// Replaces any earlier session; later button presses notify only this one.
		this.listener = event;
	}

	/**
	 * Resets the PIN row and notifies the session.
	 */
	final void onOk() {
		cancelButton.setVisible(false);
		pinText.setText("");
		pinText.getAccessibleContext().setAccessibleName("");
		pinText.setForeground(textColor);
		alertText.setForeground(textColor);
		// With no session set, the press only resets the PIN row and colors.
		if (null != listener) {
			listener.close();
		}
	}

	final void onCancel() {
		// Hides the window and removes the ok button before calling open on the session, so the
		// dialog stays hidden until a later raise shows it.
		super.hide();
		okButton.setVisible(false);
		if (null != listener) {
			listener.open();
		}
	}

	/**
	 * Determines whether the current processing has been cancelled.
	 * 
	 * @return always false
	 */
	@Override
	public boolean isCancelled() {
		// No button or method in this dialog sets a cancelled state, so callers never see a
		// cancellation here.
		return false;
	}

	/**
	 * Mouse clicks and action events are mapped the same way; sources other than the two buttons
	 * are ignored.
	 */
	class ButtonListener extends MouseAdapter implements ActionListener {
		@Override
		public void mouseClicked(MouseEvent e) {
			Object o = e.getSource();
			// A press on cancelButton runs onOk, and a press on okButton runs onCancel.
			if (o == cancelButton) {
				onOk();
			} else if (o == okButton) {
				onCancel();
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Object o = e.getSource();
			if (o == cancelButton) {
				onOk();
			} else if (o == okButton) {
				onCancel();
			}
		}
	}
}
