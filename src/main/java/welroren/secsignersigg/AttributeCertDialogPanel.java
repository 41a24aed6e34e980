/*
 * Provides a fixed-layout panel that loads an attribute certificate file chosen by the user and
 * tries to parse it directly; if that fails, it offers a PIN field to turn the raw bytes into a
 * certificate through SignerDialogBase.encryptData. onOpen builds the components once and wires
 * both buttons to one listener that dispatches by event source. onShow resets visibility whenever
 * the panel appears. The fields certBytes, certificate, fileDirectory and fileBaseName carry state
 * from readAttributeCert to decryptCertificate, so decrypting relies on an earlier read having set
 * them.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigInteger;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A panel in the form of an applet used to read/decrypt an cryptographic
 * attribute certificate.
 */
public class AttributeCertDialogPanel extends AbstractDialogPanel
{
	/** An array containing the binary attribute certificate contents. */
	private byte[] certBytes;

	/** An attribute certificate instance derived from certBytes. */
	private AltCertificateParser certificate;

	/** A helper string to hold the path of the chosen certificate. */
	private String fileDirectory;

	/** A helper string to hold the basic filename of the chosen certificate. */
	private String fileBaseName;

	/**
	 * Most components are created when the field is initialized, but the two buttons are created
	 * in layoutComponents because they need the component factory from the process manager.
	 */
	WrappedLabel attrCertLabel = new WrappedLabel();
	WrappedLabel infoLabel = new WrappedLabel();
	IconButton readButton;
	IconButton decryptButton;
	JPasswordField pinField = new JPasswordField();
	JLabel pinLabel = new JLabel();
	ImageLabel arrowIcon = new ImageLabel();
	JScrollPane resultScroll = new JScrollPane();
	JTextArea resultArea = new JTextArea();
	private WrappedLabel holderLabel = new WrappedLabel();

	@Override
	public void onOpen()
	{
		super.onOpen();
		this.layoutComponents();
	}

	private final void layoutComponents()
	{
		// With a null layout every component needs explicit bounds, so all the rectangles below
		// are positions inside this 514x460 area.
		this.setLayout(null);
		this.setBackground(Color.white);
		this.setSize(514, 460);

		ComponentFactory factory = getProcessMgr().getSignerContext().getHandler();

		// The trailing 146 matches the 146-pixel width the button is given in setBounds below.
		readButton = factory.createButtonWithFallback("gfx/b_attributzertifikat_lesen_off.gif",
			"gfx/b_attributzertifikat_lesen_on.gif",
			localize(91000004), 146);
		decryptButton = factory.createButtonWithFallback("gfx/b_decipher_off.gif",
			"gfx/b_decipher_on.gif",
			localize(91000007), 146);

		attrCertLabel.setText(localize(92000500) + ":");
		attrCertLabel.setLayout(null);

		holderLabel.setText("");
		holderLabel.setBounds(new Rectangle(15, 170, 485, 69));
		holderLabel.setLayout(null);

		this.add(this.attrCertLabel);
		attrCertLabel.setBounds(new Rectangle(15, 75, 485, 36));
		infoLabel.setText(localize(92000501));
		this.add(infoLabel);
		infoLabel.setBounds(new Rectangle(15, 365, 485, 48));
		readButton.setBounds(new Rectangle(15, 115, 146, 16));
		pinField.setBounds(new Rectangle(128, 140, 149, 24));
		pinLabel.setBounds(new Rectangle(15, 140, 108, 24));
		pinLabel.setText(localize(92000511) + ":");
		decryptButton.setBounds(new Rectangle(291, 144, 146, 16));
		this.add(this.arrowIcon);
		this.arrowIcon.setBounds(0, 76, 13, 11);
		this.add(this.resultScroll);
		this.add(holderLabel, null);
		this.add(readButton);
		this.add(pinLabel);
		this.add(pinField);
		this.add(decryptButton);

		resultScroll.setBounds(new Rectangle(15, 241, 485, 115));

		// Putting the text area in the viewport lets long certificate dumps scroll inside the
		// 115-pixel-high area.
		resultScroll.getViewport().add(resultArea);
	
		this.arrowIcon.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
		this.arrowIcon.setNormalIconPath("gfx/pfeil.gif");
	
		// One listener instance serves both buttons and tells them apart by the event source.
		AttributeCertActionListener listener = new AttributeCertActionListener();

		readButton.addActionListener(listener);
		decryptButton.addActionListener(listener);
	}

	@Override
	public void onShow()
	{
		// Every show starts in the read state: the decrypt controls, info label and result area
		// stay hidden until a file has been read.
		decryptButton.setVisible(false);
		pinField.setVisible(false);
		pinLabel.setVisible(false);
		infoLabel.setVisible(false);
		resultScroll.setVisible(false);

		((Signer) getProcessMgr().getSecPkiClient()).addUnitChangeListener(this);
		this.setButtonsEnabled(true);
	}

	/**
	 * The action listener for the button that shows us to choose a file.
	 */
	final void readAttributeCert(ActionEvent e)
	{
		// Setting the panel to its initial state.
		decryptButton.setVisible(false);
		pinField.setVisible(false);
		pinLabel.setVisible(false);
		resultScroll.setVisible(false);
		// Clearing both fields first means a failed read leaves no data from a previously chosen
		// file behind.
		certificate = null;
		certBytes = null;

		// Getting the raw bytes (and name, directory of the file in
		// fileBaseName/fileDirectory).
		try
		{
			Signer signer = (Signer)getProcessMgr().getSecPkiClient();
			FileSelection fs =
				signer.getResult(signer.getOptions().getFilenameFilterAttributeCert());
			fileDirectory = fs.getDirectory();
			fileBaseName = fs.getFileName();
			// The path is the directory and file name joined directly, e.g. "/certs/" + "a.ac"
			// gives "/certs/a.ac"; with no chosen file name, null is passed instead.
			certBytes = FileUtil.readFileBytes(fileBaseName != null ? fileDirectory + fileBaseName : null);
		}
		catch(Exception ex)
		{
			// Any failure is logged and reported, and certBytes keeps the null set above, so the
			// parse step below is skipped.
			Logger.logException(ex);
			new MessageDialog((Frame)getWindow(),
				localize(92000502) + ": " + ex.getMessage()).
				setVisible(true);
		}

		// Getting the ASN.1 structure.
		if(certBytes != null)
		{
			try
			{
				// A parse failure leaves certificate null, which sends control to the PIN-entry
				// branch below, the same as when no bytes were read.
				certificate = new AltCertificateParser(certBytes);
			}
			catch(Exception ex)
			{
				Logger.logException(ex);
				new MessageDialog((Frame)getWindow(),
					localize(92000503)).
					setVisible(true);
			}
		}

		// Setting the components' state depending on certificate's initial state.
		if(certificate != null)
		{
			resultScroll.setVisible(true);
			resultArea.setText(certificate.toString());
			// Moving the caret to 0 scrolls the dump back to its first line.
			resultArea.setCaretPosition(0);
			holderLabel.setText(String.valueOf(certificate.getBaseIssuer()));
		}
		else
		{
			// Without a parsed certificate the bytes are treated as needing a PIN, so the decrypt
			// controls appear and focus moves to the PIN field.
			decryptButton.setVisible(true);
			pinField.setVisible(true);
			pinLabel.setVisible(true);
			holderLabel.setText(null);
			pinField.requestFocus();
		}
		this.setMessageLabelText("");
	}

	/**
	 * Depending on certificate's serial number, maybe checks some more data
	 * and configure 'infoLabel'.
	 */
	private final void updateMatchLabel()
	{
		// infoLabel shows only when a certificate is loaded, the signer is ready and both serial
		// numbers are equal; an exception while reading the signer's certificate leaves matches
		// false and hides it.
		boolean matches = false;
		if(certificate != null)
		{
			Signer signer = (Signer)getProcessMgr().getSecPkiClient();

			if(signer.isReady())
			{
				BigInteger serialNrCer = certificate.getSerialNumber();
				try
				{
					matches = serialNrCer.equals(signer.getCertificate().getSerialNumber());
				}
				catch(Exception ex)
				{
					Logger.logException(ex);
				}
			}
		}
		this.infoLabel.setVisible(matches);
	}

	/**
	 * The action listener for the button that will manage certificate's
	 * decryption on user's PIN introduction.
	 */
	final void decryptCertificate(ActionEvent e)
	{
		// An empty PIN only shows a message and leaves the panel unchanged.
		String pin = pinField.getText();
		if(pin.isEmpty())
		{
			new MessageDialog((Frame)getWindow(),
				localize(92000504)).
				setVisible(true);
			return;
		}
		// The field is cleared before the attempt, so after a wrong PIN the user has to type it
		// again.
		pinField.setText(null);
		try
		{
			// On failure the method shows a message and returns early, so the decrypt controls
			// stay visible and certificate keeps its previous value for another try.
			certificate = SignerDialogBase.encryptData(certBytes, pin);
		}
		catch(Exception ex)
		{
			new MessageDialog((Frame)getWindow(),
				localize(92000505) + ": " + ex.getMessage() +
				" " + localize(92000506)).
				setVisible(true);
			return;
		}

		resultScroll.setVisible(true);
		resultArea.setText(certificate.toString());
		resultArea.setCaretPosition(0);
		holderLabel.setText(String.valueOf(certificate.getBaseIssuer()));
		decryptButton.setVisible(false);
		pinField.setVisible(false);
		pinLabel.setVisible(false);

		// The suggested save name drops the last extension and appends .atz, e.g. cert.p7 becomes
		// cert.atz; with no dot or a leading dot (idx 0) the whole name is kept, so .hidden
		// becomes .hidden.atz.
		String newFilename = "";
		int idx = fileBaseName.lastIndexOf('.');
		if(idx > 0)
		{
			newFilename = fileBaseName.substring(0, idx);
		}
		else
		{
			newFilename = fileBaseName;
		}

		Signer signer = (Signer)getProcessMgr().getSecPkiClient();

		// The user may edit the suggested path; a null answer skips saving without any message.
		String newFile = signer.requestString(
			fileDirectory + newFilename + ".atz",
			"Entschlüsseltes Attributzertifikat speichern");
		
		if(newFile != null)
		{
			try
			{
				// The certificate's encoding is written to the chosen path, and a dialog reports
				// either success or the exception text.
				signer.writeFile(certificate.getEncoded(), newFile);
				new MessageDialog((Frame)getWindow(),
					localize(92000507),
					localizeWith(92000508, newFile)).
					setVisible(true);
			}
			catch(Exception ex)
			{
				Logger.logException(ex);
				new MessageDialog((Frame)getWindow(),
					newFile + ": " + ex.getMessage()).
					setVisible(true);
			}
		}
	}

	@Override
	public void smartCardRemoved()
	{
		// Card removal re-checks the serial-number match and so decides whether infoLabel is
		// shown.
		updateMatchLabel();
	}

	/**
	 * An action listener for the buttons.
	 */
	class AttributeCertActionListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			Object source = e.getSource();

			if(source == readButton)
			{
				readAttributeCert(e);
			}
			else if(source == decryptButton)
			{
				decryptCertificate(e);
			}
		}
	}
}
