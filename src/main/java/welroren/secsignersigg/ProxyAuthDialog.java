/*
 * Modal prompt for HTTP proxy credentials that shows the proxy host and port and the realm, then
 * collects a user name and password. Without a context it falls back to a default component
 * factory and to options built from empty properties. OK, Enter and Alt+K set the confirm flag and
 * hide the dialog; Cancel and Alt+B clear the password and hide it. Because the dialog is only
 * hidden, the caller reads the fields afterwards, and each getter throws unless the flag was set.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import welroren.common.GeneralOptions;
import welroren.common.PropertyUtil;
import welroren.http.TCPHostPort;

public class ProxyAuthDialog extends ModalDialog {
    protected boolean initialized;
    JTextField userField = new JTextField();
    JPasswordField passwordField = new JPasswordField();
    
    private IconButton cancelButton;
    private IconButton okButton;
    
    /**
     * <code>true</code> if the user pushed <i>OK</i>
     */
    private boolean cancelled;
    JPanel separatorPanel = new JPanel();
    JLabel proxyLabel = new JLabel();
    JLabel proxyValue = new JLabel();
    JLabel realmLabel = new JLabel();
    JLabel realmValue = new JLabel();
    ImageLabel headerLabel = new ImageLabel();
    WrappedLabel passwordLabel = new WrappedLabel();
    WrappedLabel userLabel = new WrappedLabel();

    public ProxyAuthDialog(Frame parent, TCPHostPort proxy, String realm, SignerContext context) {
	super(parent, context);

	setupDialog(proxy, realm);
    }

    public ProxyAuthDialog(JDialog parent, TCPHostPort proxy, String realm, SignerContext context) {
	super(parent, context);

	setupDialog(proxy, realm);
    }

    private final void setupDialog(TCPHostPort proxy, String realm) {
	getContentPane().setLayout(null);
	getContentPane().setBackground(Color.white);
	getContentPane().setForeground(Color.black);
	getContentPane().setFont(new Font("Dialog", Font.PLAIN, 12));

	setSize(444,216);
	setVisible(false);
	
	SignerContext context = getContext();
	// Without a context, the buttons come from a factory built with null arguments, so the dialog
	// still works.
	ComponentFactory factory = context != null ? context.getHandler() : new DefaultComponentFactory(null, null);
	cancelButton = factory.createCancelButton(90);
	okButton = factory.createOkButton(70);
	getContentPane().add(userField);
	userField.setBounds(250,102,182,24);
	passwordField.setEchoChar('*');
	getContentPane().add(passwordField);
	passwordField.setBounds(250,132,182,24);
	getContentPane().add(okButton);
	okButton.setLocation(362,168);
	getContentPane().add(cancelButton);
	cancelButton.setLocation(250,168);
	headerLabel.setText("HTTP Proxy Autorisierung");
	getContentPane().add(headerLabel);
	headerLabel.setFont(new Font("Dialog", Font.BOLD, 12));
	headerLabel.setBounds(12,12,420,24);
	separatorPanel.setLayout(null);
	getContentPane().add(separatorPanel);
	separatorPanel.setBackground(Color.lightGray);
	separatorPanel.setBounds(12,36,420,1);
	proxyLabel.setText("Proxy:");
	getContentPane().add(proxyLabel);
	proxyLabel.setBounds(12,48,84,24);
	proxyValue.setText("...");
	getContentPane().add(proxyValue);
	proxyValue.setFont(new Font("Dialog", Font.BOLD, 12));
	proxyValue.setBounds(108,48,324,24);
	realmLabel.setText("Bereich:");
	getContentPane().add(realmLabel);
	realmLabel.setBounds(12,72,96,24);
	realmValue.setText("...");
	getContentPane().add(realmValue);
	realmValue.setFont(new Font("Dialog", Font.BOLD, 12));
	realmValue.setBounds(108,72,324,24);
	getContentPane().add(passwordLabel);
	passwordLabel.setForeground(new Color(0, 51, 153));
	passwordLabel.setFont(new Font("Dialog", Font.BOLD, 12));
	passwordLabel.setBounds(12,132,264,24);
	getContentPane().add(userLabel);
	userLabel.setForeground(new Color(0, 51, 153));
	userLabel.setFont(new Font("Dialog", Font.BOLD, 12));
	userLabel.setBounds(12,102,264,18);
	setTitle("WelroRen Proxy Interface");

	// Options built from empty properties supply the colors when there is no context.
	GeneralOptions options = (null == context)?null:context.getOptions();
	if(null == options) {
		options = new GeneralOptions(
				new PropertyUtil(new Properties()));
	}	
	setBackground(options.getPinDialogDlgBgColor());
	
	Color labelBgColor = options.getPinDialogTextBgColor();
	Color labelColor = options.getPinDialogTextColor();
	
	// set colors of the header label
	headerLabel.setBackground(labelBgColor);
	headerLabel.setForeground(labelColor);

	Color buttonBgColor = options.getPinDialogButtonColor();
	Color buttonColor = options.getPinDialogButtonText();
	okButton.setBackground(buttonBgColor);
	okButton.setForeground(buttonColor);
	cancelButton.setBackground(buttonBgColor);
	cancelButton.setForeground(buttonColor);
	
	// set color for the password caption
	Color statusColor = options.getPinDialogLPinInstructionColor();
	passwordLabel.setForeground(statusColor);

	// set color for the line below the header text
	Color lineColor = options.getPinDialogLineColor();
	separatorPanel.setBackground(lineColor);	
	
	// The resolver is set before the path because ImageLabel loads the image as soon as the path
	// changes and yields no icon without a resolver. Without a context, the text header remains.
	if(null != context) {
		headerLabel.setIconResolver(context.getResources());
		headerLabel.setNormalIconPath("gfx/h_proxyauthentication.gif");
	}
	// The header is moved to the corner and widened to 444 px in every case. The separator is
	// hidden even when only text is shown.
	headerLabel.setBounds(0,0,444,36);

	separatorPanel.setVisible(false);
	
	ButtonListener buttonListener = new ButtonListener();
	okButton.addActionListener(buttonListener);
	cancelButton.addActionListener(buttonListener);
	// center on screen	
	Dimension d = getSize();
	Dimension screenSize = getToolkit().getScreenSize();
	setLocation((int)Math.round((screenSize.width - d.width) / 2.0),
				(int)Math.round((screenSize.height - d.height) / 2.0));
	userLabel.setText("Benutzername");
	passwordLabel.setText("Kennwort");
	// The proxy must be non-null here. Host and port are joined by a colon.
	proxyValue.setText(proxy.getHostName() + ":" + proxy.getPort());
	realmValue.setText(realm);

	// The user field gets no handler, so Enter and the Alt shortcuts work only from the password
	// field or a button.
	KeyHandler kh = new KeyHandler();
	passwordField.addKeyListener(kh);
	okButton.addKeyListener(kh);
	cancelButton.addKeyListener(kh);
    }

    final void onOk(ActionEvent evt) {
	cancelled = true;
	// Hides rather than disposes, so the fields keep their text for the getters.
	setVisible(false);
    }

    public String getUserName() throws SecSignerException {
	if (!cancelled)
	    throw new SecSignerException(9, "Password dialog was canceled.");

	// Clears the field after reading it, so a second call returns an empty string.
	String tmp = userField.getText();
	userField.setText("");
	return tmp;
    }

    public String getPassword() throws SecSignerException {
	if (!cancelled)
	    throw new SecSignerException(9, "Password dialog was canceled.");

	String tmp = passwordField.getText();
	passwordField.setText("");
	return tmp;
    }

    final void onCancel(ActionEvent evt) {
	passwordField.setText("");
	setVisible(false);
    }


    /**
     * Size is read before super.addNotify because insets exist only once the peer is created. The
     * window grows by the insets, and each direct child shifts by the left and top inset. Example:
     * insets of 30 on top and 8 elsewhere turn 444 x 216 into 460 x 254.
     */
    public void addNotify() {
	Dimension d = getSize();
	super.addNotify();

	if(initialized)
	    return;

	// adjust offset from difference between getclientRect() and insets
	Dimension size = new Dimension(getInsets().left + getInsets().right +
				       d.width,
				       getInsets().top + getInsets().bottom +
				       d.height);
	setSize(size.width, size.height);

	// fix locations
	for(Component c : getComponents()) {
	    Point p = c.getLocation();
	    p.translate(getInsets().left, getInsets().top);
	    c.setLocation(p);
	}

	initialized = true;

	d = getSize();
	Dimension screenSize = getToolkit().getScreenSize();
	setLocation((int)Math.round((screenSize.width - d.width) / 2.0),
    				(int)Math.round((screenSize.height - d.height) / 2.0));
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
	    // Alt must be the only modifier. Alt+K confirms like OK, and Alt+B cancels like Cancel.
	    if ((e.getModifiers() == InputEvent.ALT_MASK) && (e.getKeyChar() == 'k')) {
		cancelled = true;
		setVisible(false);
	    } else if ((e.getModifiers() == InputEvent.ALT_MASK) && (e.getKeyChar() == 'b')) {
		passwordField.setText("");
		setVisible(false);
	    }

	}
	public void keyPressed(KeyEvent e) {
	    // Enter confirms on key press.
	    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
		cancelled = true;
		setVisible(false);
	    }
	    }
	public void keyReleased(KeyEvent e) {

	}
    }


}
