/*
 * Undecorated prompt for a token PIN, laid out once in the constructors with absolute pixels and
 * colors from the context options. The PIN can be typed into a password field, or a PIN pad can
 * report keystrokes through the PinCallback methods, which draw one star per digit. OK, Enter and
 * Alt+K set the confirm flag and close the dialog. Cancel and Alt+B clear the field and close it.
 * getPin returns the typed PIN only if the flag was set, then empties the field.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Objects;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class PinDialog extends SecDialog implements PinCallback {
	protected boolean initialized;

	private JPasswordField pinField = new JPasswordField();

	private IconButton cancelButton;

	private IconButton okButton;

	/**
	 * <code>true</code> if the user pushed <i>OK</i>
	 */
	private boolean cancelled;

	/** shows one star per entered PIN digit */
	private JLabel starsLabel = new JLabel();

	private JPanel separatorPanel = new JPanel();

	private JLabel issuedToLabel = new JLabel();

	private JLabel issuedToValue = new JLabel();

	private JLabel issuedByLabel = new JLabel();

	private JLabel issuedByValue = new JLabel();

	private JLabel issuerDetailValue = new JLabel();

	private JLabel messageLabel = new JLabel();

	/** header with the PIN request */
	private ImageLabel promptLabel = new ImageLabel();

	/**
	 * True when the options carry a non-empty extra warning. showPinEntry then shrinks the message
	 * font so both texts fit.
	 */
	private boolean hasExtraWarning;

	/**
	 * Non-null only when the caller asked to close the parent, in which case dispose closes that
	 * window.
	 */
	private Window owner;
	
	public PinDialog(
		JDialog parent,
		boolean closeParent,
		LabeledStrings certName,
		Integer tries,
		Integer maxTries,
		String tokenName,
		boolean firstAttempt,
		boolean hideInput,
		boolean isHandler,
		SignerContext context) 
	{
		super(parent, isHandler, context);
		
		if (closeParent) {
			this.owner = parent;
		}
    	setupDialog(certName,tries,maxTries,tokenName,firstAttempt,hideInput);
	}

	public PinDialog(
		Frame parent,
		boolean closeParent,
		LabeledStrings certName,
		Integer tries,
		Integer maxTries,
		String tokenName,
		boolean firstAttempt,
		boolean hideInput,
		boolean isHandler,
		SignerContext context) 
	{
		super(parent, isHandler, context);
		
		if (closeParent) {
			this.owner = parent;
		}
    	setupDialog(certName,tries,maxTries,tokenName,firstAttempt,hideInput);
	}

	private final void setupDialog(LabeledStrings certName, Integer tries, Integer maxTries, String tokenName, boolean firstAttempt, boolean hideInput) {

		// With a null layout, each child is placed by the setBounds or setLocation calls below,
		// and addNotify later shifts them all by the window insets.
		getContentPane().setLayout(null);
		getContentPane().setBackground(Color.WHITE);

		setSize(444,233);
		setVisible(false);
		this.setUndecorated(true);
		
		Color frameColor = (null == getContext()) ?  
				Color.BLACK : getContext().getOptions().getPinDialogButtonColor();
		// Each strip is 3 px thick along one edge of the 444 x 233 window: bottom at y 230, left
		// at x 0, right at x 441, top at y 0. The dialog is undecorated, so these strips are its
		// only visible frame.
		int border = 3; // 3 Pixel
		javax.swing.JPanel fillPanel;
		
		fillPanel = new javax.swing.JPanel();
		fillPanel.setBackground(frameColor);
		fillPanel.setBounds(0,this.getHeight()-border,this.getWidth(),this.getHeight());
		fillPanel.setLayout(null);
		getContentPane().add(fillPanel);
		
		fillPanel = new javax.swing.JPanel();
		fillPanel.setBackground(frameColor);
		fillPanel.setBounds(0,0,border,this.getHeight());
		fillPanel.setLayout(null);
		getContentPane().add(fillPanel);
		
		fillPanel = new javax.swing.JPanel();
		fillPanel.setBackground(frameColor);
		fillPanel.setBounds(this.getWidth()-border,0,this.getWidth(),this.getHeight());
		fillPanel.setLayout(null);
		getContentPane().add(fillPanel);
		
		fillPanel = new javax.swing.JPanel();
		fillPanel.setBackground(frameColor);
		fillPanel.setBounds(0,0,this.getWidth(),border);
		fillPanel.setLayout(null);
		getContentPane().add(fillPanel);

		
		ComponentFactory handler = getContext().getHandler();
		cancelButton = handler.createCancelButton(71);
		okButton = handler.createOkButton(60);

		pinField.setEchoChar('*');
		getContentPane().add(pinField);
		pinField.setBounds(288,132,144,24);
		
		// Uses the password field's bounds so PIN pad stars appear where typed input would. It
		// stays hidden until showPinEntry.
		starsLabel.setVisible(false);
		starsLabel.setFont(new Font("Dialog", Font.BOLD, 28));
		starsLabel.setBounds(288,132,144,24);
		getContentPane().add(starsLabel);		

		getContentPane().add(okButton);
		okButton.setLocation(372,168);
		okButton.setCursor(
			java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
		promptLabel.setText("Bitte geben Sie Ihre PIN ein:");
		getContentPane().add(promptLabel);
		promptLabel.setFont(new Font("Dialog", Font.BOLD, 12));
		promptLabel.setBounds(12,12,420,24);
		separatorPanel.setLayout(null);
		getContentPane().add(separatorPanel);
		separatorPanel.setBackground(Color.lightGray);
		separatorPanel.setBounds(12,36,420,1);
		issuedToLabel.setText("ausgestellt für:");
		getContentPane().add(issuedToLabel);
		issuedToLabel.setBounds(12,48,96,24);
		issuedToValue.setText("");
		getContentPane().add(issuedToValue);
		issuedToValue.setFont(new Font("Dialog", Font.BOLD, 12));
		issuedToValue.setBounds(108,48,324,24);
		issuedByLabel.setText("ausgestellt von:");
		getContentPane().add(issuedByLabel);
		issuedByLabel.setBounds(12,72,96,24);
		issuedByValue.setText("");
		getContentPane().add(issuedByValue);
		issuedByValue.setFont(new Font("Dialog", Font.BOLD, 12));
		issuedByValue.setBounds(108,72,324,24);
		messageLabel.setText("...");
		getContentPane().add(messageLabel);
		messageLabel.setForeground(new Color(0, 51, 153));
		messageLabel.setFont(new Font("Dialog", Font.BOLD, 12));
		messageLabel.setBounds(12,132,264,98);
		getContentPane().add(cancelButton);
		cancelButton.setLocation(288,168);
		getContentPane().add(issuerDetailValue);
		issuerDetailValue.setFont(new Font("Dialog", Font.BOLD, 12));
		issuerDetailValue.setBounds(108,96,324,24);

		setTitle(CertificateMessages.getMessage(90000305));
		
		// Example: when the issuer common name and organization are both set, the name fills the
		// issued-by line and the organization fills the detail line at y 96. When there is no
		// common name, the organization takes the issued-by line. With no certificate, both
		// captions are hidden.
		if(null != certName) {
			issuedToValue.setText(certName.getSubjectShortName());
			String leftLabel = certName.getIssuerCommonName();
			String rightText = certName.getIssuerOrganization();
			
			// If we have two labels specified, show the second one as detail
			// text right below the first one.
			//
			if(null != leftLabel) {
				issuedByValue.setText(leftLabel);
				issuerDetailValue.setText(rightText);
			} else {
				issuedByValue.setText(rightText);
			}
		} else {
			issuedByLabel.setVisible(false);
			issuedToLabel.setVisible(false);
		}

		// set colors
		if(null != getContext()) {
			// set colors concerning the dialog itself
			Color pinDlgBgColor = getContext().getOptions().getPinDialogDlgBgColor();
			getContentPane().setBackground(pinDlgBgColor);
			
			// set colors concerning labels
			Color labelBgColor = getContext().getOptions().getPinDialogTextBgColor();
			Color labelColor = getContext().getOptions().getPinDialogTextColor();
			
			// set colors of label where request to pin is displayed
			promptLabel.setBackground(labelBgColor);
			promptLabel.setForeground(labelColor);
			
			// set button colors
			Color buttonBgColor = getContext().getOptions().getPinDialogButtonColor();
			Color buttonColor = getContext().getOptions().getPinDialogButtonText();
			okButton.setBackground(buttonBgColor);
			okButton.setForeground(buttonColor);
			
			// set color for label where pinentry status is displayed
			Color statusColor = getContext().getOptions().getPinDialogLPinInstructionColor();
			messageLabel.setForeground(statusColor);

			// set color for the line between header and detail
			Color lineColor = getContext().getOptions().getPinDialogLineColor();
			separatorPanel.setBackground(lineColor);
			
			// set image as header if specified in properties
			String img = getContext().getOptions().getPinDialogDefaultHeader();
			// A configured header image replaces the text header. It is stretched to 444 x 36 px
			// and moved to the window's top left corner.
			if(null != img) {
				handler.fillStretchedLabel
						(promptLabel, img, CertificateMessages.getMessage(91000039), 117, 444, 36);
				promptLabel.setLocation(0,0);
				// hide the separator line below the header
				separatorPanel.setVisible(false);
			}
			
			String attemptText;
			// The attempt suffix is empty when both counts are null. If numericEquals reports them
			// unequal, message 90000301 gets tries and max tries; otherwise 90000302 gets tries
			// alone. Null counts print as 0, so tries 2 and maxTries null give the parameters 2
			// and 0.
			if (tries == null && maxTries == null) {
				attemptText = "";
			} else if (!SoapUtils.numericEquals(tries, maxTries)) {
				String[] attParms = {Objects.toString(tries, "0"), Objects.toString(maxTries, "0")};
				attemptText = CertificateMessages.formatMessage(90000301, attParms) + ":";
			} else {
				attemptText = CertificateMessages.formatMessage(90000302, Objects.toString(tries, "0")) + ":";
			}
			
			String extraHint = getContext().getOptions().getExtraPinWarning();
			hasExtraWarning = (null != extraHint && !extraHint.isEmpty());
		
			// Hidden input leaves only the message. The field and buttons go, and the message
			// widens from 264 to 432 px, reaching the 444 px right edge.
			if (hideInput) {
				cancelButton.setVisible(false);
				pinField.setVisible(false);
				okButton.setVisible(false);
			
				String htmlSafeTokenName = StringUtil.escapeXmlAttribute(CertificateMessages.formatMessage(90000303, tokenName) + " " + attemptText + ".");
				// Texts are escaped before being wrapped in HTML, so markup in the token name or
				// warning shows as plain text. Only the inserted line breaks remain markup.
				messageLabel.setText("<html>" + (hasExtraWarning ? StringUtil.escapeXmlAttribute(extraHint) + "<br><br>" : "") + htmlSafeTokenName + "</html>");
				messageLabel.setBounds(12, 132, 432, 98);
			} else {
				String htmlSafeTokenName;
				if (firstAttempt) {
					htmlSafeTokenName = StringUtil.escapeXmlAttribute(CertificateMessages.formatMessage(90000304, tokenName) + " " + attemptText + ".");
				} else {
					htmlSafeTokenName = StringUtil.escapeXmlAttribute(CertificateMessages.formatMessage(90000306, tokenName) + " " + attemptText + ".");
				}
				messageLabel.setText("<html>" + (hasExtraWarning ? StringUtil.escapeXmlAttribute(extraHint) + "<br><br>" : "") + htmlSafeTokenName + "</html>");
			}
		}
		
		ButtonListener buttonListener = new ButtonListener();
		okButton.addActionListener(buttonListener);
		cancelButton.addActionListener(buttonListener);
		
		// The shortcuts act only while the field or a button has focus, because the handler is not
		// on the dialog itself.
		KeyHandler kh = new KeyHandler();
		pinField.addKeyListener(kh);
		okButton.addKeyListener(kh);
		cancelButton.addKeyListener(kh);
	}
	
	/**
	 * Size is read before super.addNotify because insets are known only once the peer exists. The
	 * window then grows by the insets, and each direct child shifts by the left and top inset,
	 * keeping the pixel layout inside the border.
	 */
	public void addNotify() {
		Dimension size = getSize();
		super.addNotify();
		if(initialized)
			return;
		Dimension insetSize = new Dimension(getInsets().left + getInsets().right + size.width,
				getInsets().top + getInsets().bottom + size.height);
		setSize(insetSize.width, insetSize.height);
		for(Component c : getComponents()) {
			Point p = c.getLocation();
			p.translate(getInsets().left, getInsets().top);
			c.setLocation(p);
		}
		initialized = true;
		Dimension d = getSize();
		Dimension screenSize = getToolkit().getScreenSize();
		// Centered horizontally and a quarter of the way down the free vertical space. Example: a
		// 1920 x 1080 screen and a 444 x 233 window give x = round(1476 / 2) = 738 and y =
		// round(847 / 4) = 212.
		setLocation((int)Math.round((screenSize.width - d.width) / 2.0),
					(int)Math.round((screenSize.height - d.height) / 4.0));
	}

	/**
	 * Disposes the owner window instead of this dialog if it was handed over
	 * for closing.
	 */
	public void dispose() {
		// If the owner disposes the windows it owns, that call re-enters here. Clearing the field
		// first sends the re-entry to super.dispose instead of back to the owner.
		if( owner != null ) {
			Window owner = this.owner;
			this.owner = null;
			owner.dispose();
		} else {
			super.dispose();
		}
	}


	/**
	 * Sets the flag that getPin checks before it returns the PIN.
	 */
	final void onOk(ActionEvent evt) {
		cancelled = true;
		dispose();
	}

	/**
	 * Clears the field after reading it, so a second call returns an empty string. A dialog closed
	 * only through Cancel or Alt+B leaves the flag unset, and this throws with code 9.
	 */
	public String getPin() throws SecSignerException {
		if (!cancelled)
			throw new SecSignerException(
				9,
				"PIN dialog was canceled.");
		String result = new String(pinField.getPassword());
		pinField.setText("");
		return result;
	}

	/**
	 * The PIN pad callbacks of {@link SecretDialog}: the entry starts, a digit is typed or deleted, the
	 * entry is cleared; the PIN itself never reaches this dialog then. validate, show and dispose
	 * are the dialog's own.
	 */
	public String getResult() throws SecSignerException {
		return getPin();
	}

	public void startPinEntry() {
		showPinEntry();
	}

	public void accept() {
		addStar();
	}

	public void cancel() {
		removeStar();
	}

	public void reset() {
		clearStars();
	}

	/**
	 * Restores the 264 px message width that hidden input widened, so the message no longer
	 * overlaps the stars at x 288. A 10 pt font is used when the extra warning shares the label.
	 */
	public void showPinEntry() {		
		if(hasExtraWarning) {
			messageLabel.setFont(new Font("Dialog", Font.BOLD, 10));		
		}
		messageLabel.setBounds(12,132,264,98);		
		starsLabel.setVisible(true);
	}

	/**
	 * Only the count of digits is kept, as stars, never the digits themselves.
	 */
	public void addStar() {
		String txt = starsLabel.getText();
		starsLabel.setText(txt + '*');
	}

	/**
	 * A delete with no stars left is ignored.
	 */
	public void removeStar() {
		String txt = starsLabel.getText();
		int len = txt.length();
		if (len > 0)
			starsLabel.setText(txt.substring(0, len - 1));
	}	
	
	public void clearStars() {
		starsLabel.setText("");
	}
	
	final void onCancel(ActionEvent evt) {
		pinField.setText("");
		dispose();
	}

	class ButtonListener implements ActionListener {
		public void actionPerformed(ActionEvent ev) {
			Object o = ev.getSource();
			if (o == okButton)
				onOk(ev);
			else if (o == cancelButton)
				onCancel(ev);
		}
	}
	class KeyHandler implements KeyListener {
		public void keyTyped(KeyEvent e) {
			// Modifiers must equal Alt exactly, so Alt combined with another modifier does
			// nothing.
			if ((e.getModifiers() == InputEvent.ALT_MASK)
				&& (e.getKeyChar() == 'k')) {
				cancelled = true;
				dispose();
			} else if ((e.getModifiers() == InputEvent.ALT_MASK)
				&& (e.getKeyChar() == 'b')) {
				pinField.setText("");
				dispose();
			}
		}

		public void keyPressed(KeyEvent e) {
		}
		public void keyReleased(KeyEvent e) {
			// Enter confirms on key release, including when a button has focus.
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				cancelled = true;
				dispose();
			}
		}
	}
}
