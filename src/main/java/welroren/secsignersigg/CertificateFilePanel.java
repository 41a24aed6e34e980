/*
 * A dialog panel that either loads an X.509 certificate from a file the user picks and shows it as
 * text, or saves a given certificate's encoded bytes to a file. The mode is fixed when the panel
 * is constructed. onOpen builds the layout and wires the single action button, whose click runs
 * loadCertificate or saveCertificate depending on the mode. Loading replaces the certificate
 * field, setCertificate sets it from outside, and saving reads it.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class CertificateFilePanel extends AbstractDialogPanel {
	
	private X509Cert certificate;
	/**
	 * True selects load mode, which the no-argument constructor uses.
	 */
	private boolean loadMode; // else save mode
	/**
	 * Passed to saveBytes as the suggested name; it stays empty unless setFileName is called.
	 */
	private String fileName = "";
	
	private WrappedLabel statusLabel = new WrappedLabel();
	
	private IconButton actionButton = new IconButton();
	
	private JScrollPane scrollPane = new JScrollPane();
	private JTextArea textArea = new JTextArea();
	
	
	public CertificateFilePanel() {
		this(true);
	}
	
	public CertificateFilePanel(boolean load) {
		loadMode = load;
	}
	
	
	// Methods of AbstractDialogPanel

	@Override
	public void onOpen() {
		super.onOpen();
		
		buildLayout();
	}
	
	// End of methods of AbstractDialogPanel
	
	
	private final void buildLayout() {
		
		// With the layout manager switched off, every child below needs explicit pixel bounds.
		setLayout(null);
        setBackground(Color.white);
        setSize(514, 460);
        
        ComponentFactory f = getProcessMgr().getSignerContext().getHandler();
        
        statusLabel.setText(localize(92000700));
        statusLabel.setAlignment(2);
        statusLabel.setLayout(null);
        add(statusLabel);
        statusLabel.setBounds(new Rectangle(15, 396, 378, 16));
        
        actionButton.setBounds(399, 396, 100, 16);
        add(actionButton);
        add(scrollPane);
        scrollPane.setBounds(new Rectangle(5, 75, 500, 285));
        textArea.setText("<" + localize(92000702) + ">");
        scrollPane.getViewport().add(textArea);
        textArea.setBounds(0, 0, 497, 307);
        
        
        statusLabel.setText(loadMode ? localize(92000700) : localize(92000703));
        
        if (loadMode) {
        	f.applyButtonImagesSized("gfx/b_laden_off.gif",
        			"gfx/b_laden_on.gif",
        			actionButton, localize(92000701), 100);
        }
        else {
        	f.applyButtonImagesSized("gfx/b_speichern_off.gif",
        			"gfx/b_speichern_on.gif",
        			actionButton, localize(91000009), 100);        	
        }
        
        CertFileListener al12 = new CertFileListener();
        actionButton.addActionListener(al12);
        
	}
	
	@Override
	public void onShow() {
		super.onShow();
		textArea.setEditable(false);
		setButtonsEnabled(true);
		repaint();
	}
	
	
	// Funktionen
	
	final void onActionClicked() {
		if (loadMode) {
			loadCertificate();
		}
		else {
			saveCertificate();
		}
	}
	
	/**
	 * The file dialog offers .der and .crt files, and null data clears the certificate. Bytes that
	 * do not parse are logged and rethrown, and the outer catch shows them in a message dialog.
	 * The last line always rebuilds the text from the certificate field, so after a failed parse
	 * the earlier certificate, or the no-certificate text, is shown.
	 */
	private final void loadCertificate() {
		try {
			byte[] data = getProcessMgr().getSecPkiClient().readFileFromSelection(
					"*.der;*.crt"); // $NON-NLS-1$
			
			if (data != null) {
				try {
					certificate = new X509Cert(data);
				}
				catch(Exception e) {
					Logger.logException(e);
					throw new SecSignerException("invalid certificate: " + e);
				}
			}
			else {
				certificate = null;
			}
			textArea.setCaretPosition(0);
		}
		catch(Exception ex) {
			this.textArea.setText("<" + localize(92000702) + ">");
			Logger.logError("Error loading from file: " + ex);
			MessageDialog d =
				new MessageDialog((Frame) getWindow(),
						localize(92000704) + ": " + ex);
			d.setVisible(true);
		}
		textArea.setText((certificate != null ? certificate.toString() : "<Kein Zertifikat geladen>"));
	}
	
	/**
	 * Any exception while encoding or saving is only logged; no message reaches the user.
	 */
	final void saveCertificate() {
		try {
			byte[] data = certificate.getEncoded();
			
			String txt = "Zertifikat speichern unter";
			getProcessMgr().getSecPkiClient().saveBytes(data, txt, fileName);
		}
		catch(Exception ex) {
			Logger.logError("Error writing to file: " + ex);
		}
	}
	
	
	/**
	 * Null shows the placeholder text. The caret goes to position 0 so the text is shown from its
	 * start.
	 */
	public void setCertificate(X509Cert certificate) {
		this.certificate = certificate;
		textArea.setText(this.certificate != null ? this.certificate.toString() : "<" + localize(92000702) + ">");
		textArea.setCaretPosition(0);
		repaint();
	}
	
	public void setFileName(String s) {
		this.fileName = s;
	}
	
	
	/**
	 * Removing the smart card moves on to nextAction only in save mode; in load mode the panel
	 * stays.
	 */
	@Override
	public void smartCardRemoved() {
		
		if (!loadMode) {
			selectProcess(nextAction);
		}
	}
	
	
	// Inner Classes
	
	class CertFileListener implements ActionListener {
		
		@Override
		public void actionPerformed(ActionEvent event) {
			Object src = event.getSource();
			
			if (src == actionButton) onActionClicked();
		}
	}
}
