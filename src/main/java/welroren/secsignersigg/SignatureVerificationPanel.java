package welroren.secsignersigg;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import welroren.common.GeneralOptions;
import welroren.secpki.api.SecPKIApi;

/**
 * The signature verification panel.
 */
public class SignatureVerificationPanel implements SignerContext, ProgressListener
{
	/** Reference to the {@link SigningBridge}. */
	private SigningBridge reportListener;

	/** App-Panel: file load buttons */
	private JButton loadSignatureButton, enterHashButton, loadDocumentButton, loadHashtreeButton;

	/** App-Panel: manual verification buttons */
	private JButton verifyButton, loadOcspButton;

	/** App-Panel: The hashes. */
	private JLabel signatureHashLabel, documentHashLabel, ocspHashLabel, timestampHashLabel;
	
	/** App-Panel: The hex input field. */
	private JTextField hashInputField;

	/** App-Panel: Import and continuation. */
	private JButton exportButton, enableContinueButton, continueButton;

	/** App-Panel: The file names. */
	private JLabel signatureFileLabel, documentFileLabel, ocspFileLabel, timestampFileLabel, hashtreeFileLabel;

	/** App-Panel: The status icon. */
	private ImageLabel statusImagePanel;

	/** App-Panel: The status. */
	private JLabel statusLabel;

	/** The main tabbed pane. */
	private JTabbedPane tabbedPane;

	/** The evidence record checking panel. */
	private ArchiveTimestampPanel hashtreeChecker;

	/** Flag if evidence records are only collected instead of being checked in the hash tree panel. */
	private boolean hashtreeLoaded;

	/** The load document flag. */
	private boolean documentsLoaded;

	/** The signature bytes and the document hash before loading hash tree or verifying signature. */
	private byte[] signatureBytes, documentHash;
	
	/** The index of the signature taken from signatureBytes if there is more than one. */ 
	private int selectedSignatureIndex;

	/** The digest over the signedData object when signature file is PDF. */
	private byte[] pdfSignedDataBytes;

	/** The document bytes, OCSP response and timestamp. */
	private byte[] documentBytes, ocspResponseBytes, timestampBytes;

	/** The buffered evidence records. */
	private List<ByteArrayOutputStream> evidenceRecordStreams;

	/** The evidence records as byte arrays. */
	private byte[][] evidenceRecordArrays;

	/** The verification reports of the signers. */
	private String[] signerReports;

	/** Options from general configuration. */
	private PkiApiOptions generalOptions;

	/** The resources for error messages etc. */
	private ResourceJar resourceJar;

	/** The component factory. */
	private DefaultComponentFactory componentFactory;

	/** The collection of icons used in our GUI. */
	private HashMap<String,ImageIcon> iconCache;

	/** The {@link SecSigner}. */
	private SecSigner signatureVerifier;

	/** The status of the manual signature verification. */
	private int signatureStatus;

	/** The status of the hash tree check. */
	private int hashtreeStatus;

	/** The {@link CertificateChainValidator}. */
	private CertificateChainValidator certificateValidator;

	/** Name of HTML report file. */
	private String reportPath;

	/** Text of status label to send to continuation. */
	private String statusMessage;

	/** Boolean verification result, non-null if finished verifying signature. */
	private Boolean verificationResult;

	/** The directory a file dialog starts in. */
	private String lastDirectory;

	/** The frame for modal dialogs */
	private Frame parentFrame;

	/** Flag from StringUtil.isPdf(). */
	private boolean isXmlSignature;
	
	/** Flag from StringUtil.isXml(). */
	private boolean isCmsSignature;

	/**
	 * Gets the file name to report for a full path name.
	 * @param docPath full path of signed file or signature file
	 * @param ext the suffix replacing the extension
	 * @return file path for report of verification
	 */
	private static String replaceExtension(String docPath, String ext)
	{
		// With no path, for example after manual hash input, the report name is the suffix alone.
		if (null == docPath)
		{
			return ext;
		}
		// Math.max maps "no separator" (-1) to 0 so the dot search starts at the beginning; only
		// dots in the last path element count.
		int lastSlash = Math.max(docPath.lastIndexOf(File.separator), 0);
		// The first dot of the file name starts the extension, so "/home/x/doc.tar.gz" with
		// "_report.html" gives "/home/x/doc_report.html", not "doc.tar_report.html".
		int dotIndex = docPath.indexOf('.', lastSlash);
		String base = dotIndex < 0 ? docPath : docPath.substring(0, dotIndex);
		return base + ext;
	}

	/**
	 * Sets the status for hash tree check.
	 * @param ts the new status for hash tree check
	 */
	private final void setHashtreeStatus(int ts)
	{
		// Every status change goes through here so the tab icons always match the stored status.
		hashtreeStatus = ts;
		updateTabIcons();
	}

	/**
	 * Sets the status or continuation icons on the tabs.
	 */
	private final void updateTabIcons()
	{
		// Icon names are built as prefix plus "-on.gif" or "-off.gif"; the tab that is currently
		// selected gets the "-on" variant.
		String prefix = documentsLoaded ? "gfx/tabLoadFilesOk" : "gfx/tabLoadFiles";
		String suffix = tabbedPane.getSelectedIndex() == 0 ? "-on.gif" : "-off.gif";
		String loadDocumentName = prefix + suffix;
		ImageIcon loadIcon = iconCache.get(loadDocumentName);
		tabbedPane.setIconAt(0, loadIcon);
		// Status 1 and 2 pick the ok and wrong icons; -1, -2 and any other value show the unknown
		// icon.
		switch (signatureStatus)
		{
			case 1: prefix = "gfx/tabSigCheckOk"; break;
			case 2: prefix = "gfx/tabSigCheckWrong"; break;
			default:
			// falls through to:
			case -1:
			// falls through to:
			case -2: prefix = "gfx/tabSigCheckUnknown"; break;
		}
		suffix = tabbedPane.getSelectedIndex() == 1 ? "-on.gif" : "-off.gif";
		String verifyName = prefix + suffix;
		ImageIcon verifyIcon = iconCache.get(verifyName);
		tabbedPane.setIconAt(1, verifyIcon);

		// Tab 2 exists only until enableContinue removes it, so its icon is set only while it is
		// there.
		if (tabbedPane.getTabCount() > 2)
		{
			switch (hashtreeStatus)
			{
				case 1: prefix = "gfx/tabHashtreeCheckOk"; break;
				case 2: prefix = "gfx/tabHashtreeCheckWrong"; break;
				default:
				case 0: prefix = "gfx/tabHashtreeCheckUnknown"; break;
			}
			suffix = tabbedPane.getSelectedIndex() == 2 ? "-on.gif" : "-off.gif";
			String hashtreeName = prefix + suffix;
			ImageIcon hashtreeIcon = iconCache.get(hashtreeName);
			tabbedPane.setIconAt(2, hashtreeIcon);
		}

		// The continuation tab is the last tab and is updated only when a SigningBridge is set;
		// its icon switches to "-on" once verificationResult is non-null.
		if (null != reportListener)
		{
			prefix = "gfx/tabContinue";
			suffix = null == verificationResult ? "-off.gif" : "-on.gif";
			String continuationName = prefix + suffix;
			ImageIcon continuationIcon = iconCache.get(continuationName);
			tabbedPane.setIconAt(tabbedPane.getTabCount() - 1, continuationIcon);
		}

		// Selecting tab 3 is how the result is forwarded: each icon refresh while that tab is
		// selected calls notifyContinuation again.
		if (tabbedPane.getSelectedIndex() == 3)
		{
			notifyContinuation();
		}
	}

	/** @inheritDoc */
	@Override
	public ResourceJar getResources()
	{
		return resourceJar;
	}

	/** @inheritDoc */
	@Override
	public GeneralOptions getOptions()
	{
		return generalOptions;
	}

	/** @inheritDoc */
	@Override
	public ComponentFactory getHandler()
	{
		return componentFactory;
	}

///////////////////////////////////////////////////////////////////////////
// Begin listener callbacks:
///////////////////////////////////////////////////////////////////////////

	/**
	 * Action for {@link #loadSignatureButton}: Loads a signature file.
	 */
	final void loadSignatureFile()
	{
		SecFileChooser sfc = new SecFileChooser(parentFrame, "Signaturdokument laden", FileDialog.LOAD, "*");
		sfc.setDirectory(lastDirectory);
		sfc.show();
		File file = sfc.getSelectedFile();
		if (null != file)
		{
			InputStream is = null;
			try
			{
				is = new FileInputStream(file);
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				StreamUtils.copyStream(is, buffer);
				// setSignature already updates the buttons; the call below runs after it and the
				// result is the same.
				setSignature(buffer.toByteArray(), file.getAbsolutePath());
				updateButtonStates();
				// Loading a signature file switches the panel into collect mode: tab 2 goes away
				// and evidence records are then only buffered.
				enableContinue();
			}
			catch (IOException e)
			{
				String text = "Fehler beim Einlesen der Signaturdatei: " + e;
				Logger.logError(text);
				new MessageDialog(parentFrame, "Dateifehler", text, this).setVisible(true);
			}
			finally
			{
				try
				{
					// The stream is null if the FileInputStream constructor threw, so there is
					// nothing to close then.
					if (null != is)
					{
						is.close();
					}
				}
				catch (Exception e)
				{
					String text = "Fehler beim Einlesen der Signaturdatei: " + e;
					Logger.logError(text);
					new MessageDialog(parentFrame, "Dateifehler", text, this).setVisible(true);
					Logger.logException(e);
				}
			}
		}
	}

	/**
	 * Enables continuation after a successful file load.
	 */
	private final void enableContinue()
	{
		continueButton.setEnabled(true);
		// Tab indexes above 2 shift down by one after this removal.
		if (! hashtreeLoaded)
		{
			tabbedPane.remove(2);
		}
		setHashtreeStatus(-1);
		updateTabIcons();
		// The flag is set after setHashtreeStatus(-1), which refreshes the icons while the flag
		// still has its old value.
		hashtreeLoaded = true;
	}
	/**
	 * Resets objects holding document and signature, and sets buttons and text fields
	 * to the initial values. Also the hash tree icon is reset.
	 */
	private final void resetState()
	{
		statusLabel.setText("");
		signatureBytes = null;
		documentBytes = null;
		timestampBytes = null;
		ocspResponseBytes = null;
		documentHash = null;
		pdfSignedDataBytes = null;
		isXmlSignature = false;
		isCmsSignature = false;
		// A new list, not a cleared one, so arrays already built from the old streams keep their
		// content.
		evidenceRecordStreams = new ArrayList<ByteArrayOutputStream>();
		documentsLoaded = false;
		// -1 selects the unknown icon in updateTabIcons.
		signatureStatus = -1;
		hashtreeStatus = 0;
		hashtreeChecker.clearRecord();
		signatureHashLabel.setText("");
		documentHashLabel.setText("");
		ocspHashLabel.setText("");
		timestampHashLabel.setText("");
		signatureFileLabel.setText("");
		documentFileLabel.setText("");
		ocspFileLabel.setText("");
		timestampFileLabel.setText("");
		hashtreeFileLabel.setText("");
		hashInputField.setVisible(false);
		enterHashButton.setEnabled(true);
		loadDocumentButton.setEnabled(true);
		loadSignatureButton.setEnabled(true);
		loadHashtreeButton.setEnabled(true);
		verifyButton.setEnabled(false);
		loadOcspButton.setEnabled(false);
		exportButton.setEnabled(false);
		enableContinueButton.setEnabled(false);
		continueButton.setEnabled(false);
	}

	/**
	 * Set the states of buttons based on whether the signature and/or document have been parsed successfully.
	 * Call every time a document or signature has been set.
	 */
	private final void updateButtonStates()
	{
		loadDocumentButton.setEnabled(false);
		enterHashButton.setEnabled(false);
		if (null != signatureBytes)
		{
			if (null != documentBytes)
			{
				loadSignatureButton.setEnabled(false);
				loadHashtreeButton.setEnabled(false);
			}
			try
			{
				// Parsing is used only as a test: if the bytes are not a SignedData structure,
				// manual verification and OCSP loading stay disabled.
				new SignedData(signatureBytes);
				verifyButton.setEnabled(true);
				loadOcspButton.setEnabled(true);
			}
			catch (Exception e)
			{
				// not a signedData structure: verification stays disabled
			}
		}
		// Export and continuation become possible as soon as any input was set, even when the
		// signature could not be parsed.
		exportButton.setEnabled(true);
		enableContinueButton.setEnabled(true);
	}

	/**
	 * Sets the signature field from loaded signature file.
	 * @param bytes the signature content
	 * @param path the full path to the loaded file
	 */
	private final void setSignature(byte[] bytes, String path)
	{
		signatureBytes = bytes;
		// parseSignature computes nothing while documentHash is non-null, so a stale hash here
		// would hide the new signature.
		documentHash = null;
		pdfSignedDataBytes = null;
		String fileName = null == path ? "" : path;
		signatureFileLabel.setText(fileName);
		reportPath = replaceExtension(path, "_report.html");
		updateButtonStates();
	}

	/**
	 * Sets the document hash from a loaded file or from manual input.
	 * @param hash the document hash
	 * @param path the full path to the loaded file, or null
	 */
	private final void setDocumentHash(byte[] hash, String path)
	{
		try
		{
			// Converting to hex first means a failing conversion leaves documentHash and the
			// labels unchanged.
			String hexVal = HexUtil.toHex(hash);
			signatureHashLabel.setText(hexVal);
			documentHash = hash;
			String fileName = null == path ? "" : path;
			signatureFileLabel.setText(fileName);
			reportPath = replaceExtension(path, "_report.html");
			updateButtonStates();
		}
		catch (Exception e)
		{
			String text = "Fehler im Hashwert: " + e;
			Logger.logError(text);
			new MessageDialog(parentFrame, "Fehler", text, this).setVisible(true);
		}
	}

	/**
	 * Action for {@link #enterHashButton}: Enters document hash in hex format.
	 */
	final void enterHash()
	{
		// Entering a hash discards everything loaded before; the value is taken over only in
		// submitHash.
		resetState();
		hashInputField.setVisible(true);
	}

	/**
	 * Action for {@link #loadDocumentButton}: Loads an original document.
	 */
	final void loadDocument()
	{
		// The reset happens before the dialog, so cancelling it still leaves the panel empty.
		resetState();
		SecFileChooser sfc = new SecFileChooser(parentFrame, "Dokument laden", FileDialog.LOAD, null);
		sfc.setDirectory(lastDirectory);
		sfc.show();
		File file = sfc.getSelectedFile();
		if (null != file)
		{
			InputStream is = null;
			try
			{
				is = new FileInputStream(file);
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				StreamUtils.copyStream(is, buffer);
				Sha256Digest sha = new Sha256Digest();
				sha.update(buffer.toByteArray());
				byte[] bytes = sha.doFinal();
				// The SHA-256 digest of the file content is stored as documentHash.
				setDocumentHash(bytes, file.getAbsolutePath());
			}
			catch (IOException e)
			{
				String text = "Fehler beim Einlesen des Dokuments: " + e;
				Logger.logError(text);
				new MessageDialog(parentFrame, "Dateifehler", text, this).setVisible(true);
			}
			finally
			{
				try
				{
					if (null != is)
					{
						is.close();
					}
				}
				catch (Exception e)
				{
					String text = "Fehler beim Einlesen des Dokuments: " + e;
					Logger.logError(text);
					new MessageDialog(parentFrame, "Dateifehler", text, this).setVisible(true);
					Logger.logException(e);
				}
			}
		}
	}

	/**
	 * Action for {@link #hashInputField}: Sets the hex value as {@link #documentHash}.
	 */
	final void submitHash()
	{
		hashInputField.setVisible(false);
		String hexValue = hashInputField.getText().trim();
		// Blank input only hides the field and leaves documentHash as it was.
		if (! hexValue.isEmpty())
		{
			try
			{
				// Input that is not valid hex ends in the error dialog and leaves documentHash
				// unchanged.
				byte[] hash = HexUtil.fromHex(hexValue);
				setDocumentHash(hash, null);
			}
			catch (Exception e)
			{
				String text = "Fehler bei der Eingabe des Hashwertes: " + e;
				Logger.logError(text);
				new MessageDialog(parentFrame, "Eingabefehler", text, this).setVisible(true);
			}
		}
	}

	/**
	 * Action for "Load..." button next to {@link #documentFileLabel}: Loads the document file.
	 */
	final void loadDocumentFile()
	{
		SecFileChooser sfc = new SecFileChooser(parentFrame, "Dokument laden", FileDialog.LOAD, null);
		sfc.setDirectory(lastDirectory);
		sfc.show();
		File file = sfc.getSelectedFile();
		if (null != file)
		{
			InputStream is = null;
			try
			{
				is = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				StreamUtils.copyStream(is, bos);
				documentBytes = bos.toByteArray();
				// A report name taken from the signature file has priority; the document path is
				// used only when none is set.
				if (null == reportPath)
				{
					reportPath = replaceExtension(file.getAbsolutePath(), "_report.html");
				}
				updateButtonStates();
			}
			catch (IOException e)
			{
				String text = "Fehler beim Einlesen des Dokuments: " + e;
				Logger.logError(text);
				new MessageDialog(parentFrame, "Dateifehler", text, this).setVisible(true);
				// A read error returns before the label and duplicate checks; the finally block
				// still closes the stream.
				return;
			}
			finally
			{
				try
				{
					if (null != is)
					{
						is.close();
					}
				}
				catch (Exception e)
				{
					String text = "Fehler beim Einlesen des Dokuments: " + e;
					Logger.logError(text);
					new MessageDialog(parentFrame, "Dateifehler", text, this).setVisible(true);
					Logger.logException(e);
				}
			}
			documentFileLabel.setText(file.getAbsolutePath());
			// The checks compare whole file contents, not hashes; a match drops the document so
			// the same file cannot be used in two roles.
			if (Arrays.equals(documentBytes, signatureBytes))
			{
				String text = "Das Dokument hat den gleichen Hashwert wie die Signatur. " +
					"Bitte w\u00e4hlen Sie nicht die Signaturdatei als Dokument, " +
					"sondern das Dokument, auf das sich die Sigantur bezieht.";
				Logger.logError(text);
				new MessageDialog(parentFrame, "Falsche Datei gew\u00e4hlt", text, this).setVisible(true);
				documentBytes = null;
			}
			else if (null != ocspResponseBytes && Arrays.equals(documentBytes, ocspResponseBytes))
			{
				String text = "Das Dokument hat den gleichen Hashwert wie die OCSP-Antwort. " +
					"Bitte w\u00e4hlen Sie nicht die OCSP-Antwort als Dokument oder umgekehrt.";
				Logger.logError(text);
				new MessageDialog(parentFrame, "Falsche Datei gew\u00e4hlt", text, this).setVisible(true);
				documentBytes = null;
			}
			else if (null != timestampBytes && Arrays.equals(documentBytes, timestampBytes))
			{
				String text = "Das Dokument hat den gleichen Hashwert wie der Zeitstempel. " +
					"Bitte w\u00e4hlen Sie nicht den Zeitstempel als Dokument oder umgekehrt.";
				Logger.logError(text);
				new MessageDialog(parentFrame, "Falsche Datei gew\u00e4hlt", text, this).setVisible(true);
				documentBytes = null;
			}
		}
	}

	/**
	 * Action for {@link #loadOcspButton}: Loads an OCSP response from file.
	 */
	final void loadOcspFile()
	{
		SecFileChooser sfc = new SecFileChooser(parentFrame, "OCSP-Sperrauskunft laden", FileDialog.LOAD, null);
		sfc.setDirectory(lastDirectory);
		sfc.show();
		File file = sfc.getSelectedFile();
		if (null != file)
		{
			InputStream is = null;
			try
			{
				is = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				StreamUtils.copyStream(is, bos);
				ocspResponseBytes = bos.toByteArray();
			}
			catch (IOException e)
			{
				String text = "Fehler beim Einlesen der OCSP-Antwort: " + e;
				Logger.logError(text);
				new MessageDialog(parentFrame, "Dateifehler", text, this).setVisible(true);
				return;
			}
			finally
			{
				try
				{
					if (null != is)
					{
						is.close();
					}
				}
				catch (Exception e)
				{
					String text = "Fehler beim Einlesen der OCSP-Antwort: " + e;
					Logger.logError(text);
					new MessageDialog(parentFrame, "Dateifehler", text, this).setVisible(true);
					Logger.logException(e);
				}
			}
			ocspFileLabel.setText(file.getAbsolutePath());
			// Same duplicate rule as for documents: a file equal to another loaded input is
			// dropped again.
			if (Arrays.equals(ocspResponseBytes, signatureBytes))
			{
				String text = "Die OCSP-Antwort hat den gleichen Hashwert wie die Signatur. " +
					"Bitte w\u00e4hlen Sie nicht die Signaturdatei als OCSP-Antwort.";
				Logger.logError(text);
				new MessageDialog(parentFrame, "Falsche Datei gew\u00e4hlt", text, this).setVisible(true);
				ocspResponseBytes = null;
			}
			else if (null != documentBytes && Arrays.equals(ocspResponseBytes, documentBytes))
			{
				String text = "Die OCSP-Antwort hat den gleichen Hashwert wie das Dokument. " +
					"Bitte w\u00e4hlen Sie nicht das Dokument als OCSP-Antwort oder umgekehrt.";
				Logger.logError(text);
				new MessageDialog(parentFrame, "Falsche Datei gew\u00e4hlt", text, this).setVisible(true);
				ocspResponseBytes = null;
			}
			else if (null != timestampBytes && Arrays.equals(ocspResponseBytes, timestampBytes))
			{
				String text = "Die OCSP-Antwort hat den gleichen Hashwert wie der Zeitstempel. " +
					"Bitte w\u00e4hlen Sie nicht den Zeitstempel als OCSP-Antwort oder umgekehrt.";
				Logger.logError(text);
				new MessageDialog(parentFrame, "Falsche Datei gew\u00e4hlt", text, this).setVisible(true);
				ocspResponseBytes = null;
			}
		}
	}

	/**
	 * Loads a timestamp from file and shows its path in {@link #timestampFileLabel}.
	 */
	final void loadTimestampFile()
	{
		SecFileChooser sfc = new SecFileChooser(parentFrame, "Zeitstempel laden", FileDialog.LOAD, null);
		sfc.setDirectory(lastDirectory);
		sfc.show();
		File file = sfc.getSelectedFile();
		if (null != file)
		{
			InputStream is = null;
			try
			{
				is = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				StreamUtils.copyStream(is, bos);
				timestampBytes = bos.toByteArray();
			}
			catch (IOException e)
			{
				String text = "Fehler beim Einlesen des Zeitstempels: " + e;
				Logger.logError(text);
				new MessageDialog(parentFrame, "Dateifehler", text, this).setVisible(true);
				return;
			}
			finally
			{
				try
				{
					if (null != is)
					{
						is.close();
					}
				}
				catch (Exception e)
				{
					String text = "Fehler beim Einlesen des Zeitstempels: " + e;
					Logger.logError(text);
					new MessageDialog(parentFrame, "Dateifehler", text, this).setVisible(true);
					Logger.logException(e);
				}
			}
			timestampFileLabel.setText(file.getAbsolutePath());
			// Same duplicate rule: a timestamp equal to the signature, document or OCSP response
			// is dropped again.
			if (Arrays.equals(timestampBytes, signatureBytes))
			{
				String text = "Der Zeitstempel hat den gleichen Hashwert wie die Signatur. " +
					"Bitte w\u00e4hlen Sie nicht die Signaturdatei als Zeitstempel oder umgekehrt.";
				Logger.logError(text);
				new MessageDialog(parentFrame, "Falsche Datei gew\u00e4hlt", text, this).setVisible(true);
				timestampBytes = null;
			}
			else if (null != documentBytes && Arrays.equals(timestampBytes, documentBytes))
			{
				String text = "Der Zeitstempel hat den gleichen Hashwert wie das Dokument. " +
					"Bitte w\u00e4hlen Sie nicht das Dokument als Zeitstempel oder umgekehrt.";
				Logger.logError(text);
				new MessageDialog(parentFrame, "Falsche Datei gew\u00e4hlt", text, this).setVisible(true);
				timestampBytes = null;
			}
			else if (null != ocspResponseBytes && Arrays.equals(timestampBytes, ocspResponseBytes))
			{
				String text = "Der Zeitstempel hat den gleichen Hashwert wie die OCSP-Antwort. " +
					"Bitte w\u00e4hlen Sie nicht die OCSP-Antwort als Zeitstempel oder umgekehrt.";
				Logger.logError(text);
				new MessageDialog(parentFrame, "Falsche Datei gew\u00e4hlt", text, this).setVisible(true);
				timestampBytes = null;
			}
		}
	}

	/**
	 * Action for {@link #loadHashtreeButton}: Loads a hashtree file.
	 */
	final void loadHashtreeFile()
	{
		SecFileChooser sfc =
			new SecFileChooser(parentFrame, "Hashwertbaum laden (Evidence Record)", FileDialog.LOAD, "ers");
		sfc.setDirectory(lastDirectory);
		sfc.show();
		File file = sfc.getSelectedFile();
		if (null != file)
		{
			try
			{
				InputStream is = new FileInputStream(file);
				// loadHashtree closes the stream itself in its finally block.
				loadHashtree(is, file.getAbsolutePath());
				// Buttons are enabled again only when loadHashtree returns without an exception.
				enableAfterHashtree();
			}
			catch (IOException e)
			{
				String text = "Fehler beim Einlesen der Datei mit dem Hashwertbaum: " + e;
				Logger.logError(text);
				new MessageDialog(parentFrame, "Dateifehler", text, this).setVisible(true);
				Logger.logException(e);
			}
		}
	}

	/**
	 * Loads an evidence record from an {@link InputStream}.
	 * @param inputStream the {@link InputStream}
	 * @param reportPath the path or label shown for the loaded hash tree
	 */
	private final void loadHashtree(InputStream inputStream, String reportPath)
	{
		if (! hashtreeLoaded)
		{
			// The check status is reset to unknown only when the record is checked here, not when
			// it is only collected.
			setHashtreeStatus(0);
		}
		statusMessage = "";
		try
		{
			// parseSignature must run first because it sets documentHash, selectedSignatureIndex
			// and the format flags used below and in startVerification.
			parseSignature();
		}
		catch (Exception e)
		{
			String msg = "Parse error when handling supposed signatur: " + e;
			Logger.logError(msg);
			new MessageDialog(parentFrame, "Signaturdatei ung\u00fcltig", e.getMessage(), this).setVisible(true);
			return;
		}

		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			StreamUtils.copyStream(inputStream, baos);
			if (hashtreeLoaded)
			{
				evidenceRecordStreams.add(baos);
			}
			else
			{
				// The document hash is passed only when there are no signature bytes; otherwise
				// the checker works from the signature itself.
				hashtreeChecker.load(this, baos.toByteArray(), signatureBytes, selectedSignatureIndex,
					signatureBytes == null ? documentHash : null, documentBytes,
					ocspResponseBytes, timestampBytes, certificateValidator, resourceJar);
			}
		}
		catch (Exception e)
		{
			Logger.logException(e);
			statusMessage = "Fehler: Der Hashwertbaum hat ein ung\u00fcltiges Format: " + e;
			// A record that cannot be read counts as a failed result for the continuation.
			setVerificationResult(false);
			Logger.logError(statusMessage);
			new MessageDialog(parentFrame, "Formatfehler", statusMessage, this).setVisible(true);
			return;
		}
		finally
		{
			try
			{
				if (null != inputStream)
				{
					inputStream.close();
				}
			}
			catch (Exception e)
			{
				statusMessage = "Fehler beim Einlesen des Hashwertbaums: " + e;
				Logger.logError(statusMessage);
				new MessageDialog(parentFrame, "Dateifehler", statusMessage, this).setVisible(true);
				Logger.logException(e);
			}
		}
		// The label names the extra buffered records, e.g. three buffered streams give " [2
		// weitere]"; with one or none nothing is added.
		int additionalRecords = evidenceRecordStreams.size() - 1;
		hashtreeFileLabel.setText(reportPath + (additionalRecords < 1 ? "" : " [" + additionalRecords + " weitere]"));

		if (! hashtreeLoaded)
		{
			SignerInfo signerInfo = hashtreeChecker.getRecord();
			// getState, getCheck, getInfo and getReason of the checked record fill the signature,
			// document, timestamp and OCSP hash labels; missing values leave a label as it was.
			ByteKey hash = signerInfo.getState();
			if (null != hash)
			{
				signatureHashLabel.setText("Signaturhashwert = " + HexUtil.toHex(hash.getBytes()));
			}
			hash = signerInfo.getCheck();
			if (null != hash)
			{
				documentHashLabel.setText("Dokumenthashwert = " + HexUtil.toHex(hash.getBytes()));
			}
			hash = signerInfo.getInfo();
			if (null != hash)
			{
				timestampHashLabel.setText("Zeitstempelhashwert = " + HexUtil.toHex(hash.getBytes()));
			}
			hash = signerInfo.getReason();
			if (null != hash)
			{
				ocspHashLabel.setText("OCSP-Hashwert = " + HexUtil.toHex(hash.getBytes()));
			}
		}

		// All load and verify buttons are locked after a record; enableAfterHashtree unlocks them
		// again.
		loadSignatureButton.setEnabled(false);
		enterHashButton.setEnabled(false);
		loadDocumentButton.setEnabled(false);
		loadHashtreeButton.setEnabled(false);
		verifyButton.setEnabled(false);
		loadOcspButton.setEnabled(false);
		exportButton.setEnabled(false);

		if (! hashtreeLoaded)
		{
			// verify the signature if document and signature are present or the signature is PDF or XML
			if (null != documentBytes && null != signatureBytes || isXmlSignature || isCmsSignature)
			{
				startVerification();
			}
			// With a document the signature tab is shown, otherwise the hash tree tab.
			if (null != documentBytes)
			{
				tabbedPane.setSelectedIndex(1);
			}
			else
			{
				tabbedPane.setSelectedIndex(2);
			}
		}
	}

	/**
	 * Sets the verification result and updates the tab icons if a continuation is listening.
	 * @param success if signature check or hash tree check was successful
	 */
	private final void setVerificationResult(boolean success)
	{
		// verificationResult becomes non-null here, which turns the continuation icon on.
		verificationResult = success;
		if (null != reportListener)
		{
			updateTabIcons();
		}
	}

	/**
	 * Notifies a listening {@link SigningBridge} of this panel about continuation of last transaction.
	 */
	private final void notifyContinuation()
	{
		if (null != reportListener)
		{
			// Outside collect mode the one record held by hashtreeChecker is sent; in collect mode
			// the arrays built in startVerification are sent.
			if (! hashtreeLoaded)
			{
				try
				{
					evidenceRecordArrays = new byte[1][];
					evidenceRecordArrays[0] = hashtreeChecker.getParser().getEncoded();
				}
				catch (Exception e)
				{
					Logger.logError("Could not retrieve evidence record: " + e);
					// On failure null is forwarded instead of the records.
					evidenceRecordArrays = null;
				}
			}
			reportListener.forward(verificationResult, statusMessage, evidenceRecordArrays, signerReports);
		}
	}

	/**
	 * Resets all loaded data and the tab icons.
	 */
	final void reset()
	{
		resetState();
		updateTabIcons();
	}

	/**
	 * Action for {@link #verifyButton}: Shows the signature check tab page and starts the verification.
	 */
	final void showHashtreeTab()
	{
		tabbedPane.setSelectedIndex(1);
		documentsLoaded = true;
		startVerification();
		updateTabIcons();
	}

	/**
	 * Imports the hash trees matching the signature or document hash from the SecPKI server.
	 */
	final void importFromSecPki()
	{
		String appAccountName = null, pin = null, orgShortName = null;
		// Index -1 is tried first and index 0 is the fallback for account name, PIN and prefix;
		// each one missing after both ends the import with a failed result.
		appAccountName = generalOptions.getAccountName(-1);
		if (null == appAccountName)
		{
			appAccountName = generalOptions.getAccountName(0);
		}
		if (null == appAccountName)
		{
			statusMessage = "Error: No account name for SecPKI-API access provided.";
			Logger.logError(statusMessage);
			new MessageDialog(parentFrame, "Fehler beim Hashwertbaum-Import", statusMessage, this).setVisible(true);
			setVerificationResult(false);
			return;
		}
		pin = generalOptions.getPin(-1);
		if (null == pin)
		{
			pin = generalOptions.getPin(0);
		}
		if (null == pin)
		{
			statusMessage = "Error: No pin for account " + appAccountName + " for SecPKI-API access provided.";
			Logger.logError(statusMessage);
			new MessageDialog(parentFrame, "Fehler beim Hashwertbaum-Import", statusMessage, this).setVisible(true);
			setVerificationResult(false);
			return;
		}
		orgShortName = generalOptions.getProxyPropertyPrefix(-1);
		if (null == orgShortName)
		{
			orgShortName = generalOptions.getProxyPropertyPrefix(0);
		}
		if (null == orgShortName)
		{
			statusMessage = "Error: No org short name for SecPKI-API access provided.";
			Logger.logError(statusMessage);
			new MessageDialog(parentFrame, "Fehler beim Hashwertbaum-Import", statusMessage, this).setVisible(true);
			setVerificationResult(false);
			return;
		}
		try
		{
			SecPKIApi api = new SecPKIApi();
			CertificateListResponse response = null;
			int proxyConfigIndex = 0;
			boolean errorOccured = true;
			String account = null, accountPin = null;
			try
			{
				// Computes documentHash, which the request below sends; a parse error ends the
				// import without changing verificationResult.
				parseSignature();
			}
			catch (Exception e)
			{
				String msg = "Parse error when handling supposed signatur: " + e;
				Logger.logError(msg);
				new MessageDialog(parentFrame, "Signaturdatei ung\u00fcltig", e.getMessage(), this).setVisible(true);
				return;
			}
			// Each proxy configuration is tried in turn until one answers with status 0 or no
			// further prefix exists; per-index account and PIN override the defaults.
			while (errorOccured && null != orgShortName)
			{
				account = generalOptions.getAccountName(proxyConfigIndex);
				accountPin = generalOptions.getPin(proxyConfigIndex);
				OverSignaturesRequest request = new OverSignaturesRequest();
				request.setHashes(documentHash);
				request.setApplicationPINAuthentication(null == account ? appAccountName : account,
					null == accountPin ? pin : accountPin, orgShortName);
				response = api.getOverSignatures(request);
				errorOccured = null == response || 0 != response.getStatusCode();
				// For a PDF signature, the SHA-256 of the selected signed data object is tried as
				// a second hash with the same configuration.
				if (errorOccured && null != pdfSignedDataBytes)
				{
					Logger.logTrace("Could not find hash over signed PDF document: " +
						new String(Base64Codec.encode(documentHash, false)));
					Logger.logTrace("Try to find hash over signed data object from PDF signature: " +
						new String(Base64Codec.encode(pdfSignedDataBytes, false)));
					request = new OverSignaturesRequest();
					request.setHashes(pdfSignedDataBytes);
					request.setApplicationPINAuthentication(null == account ? appAccountName : account,
						null == accountPin ? pin : accountPin, orgShortName);
					response = api.getOverSignatures(request);
					errorOccured = null == response || 0 != response.getStatusCode();
				}
				++proxyConfigIndex;
				orgShortName = generalOptions.getProxyPropertyPrefix(proxyConfigIndex);
			}
			// Only the last response is evaluated; if no request returned anything, nothing is
			// reported here.
			if (null != response)
			{
				statusMessage = response.getStatusMsg();
				int statusCode = response.getStatusCode();

				if (0 != statusCode && statusMessage.startsWith("Der gesuchte Hashwert wurde im Hashwert-Archiv nicht gefunden"))
				{
					statusMessage = response.getStatusMsg();
					statusCode = response.getStatusCode();
				}
				if (0 != statusCode)
				{
					Logger.logError("Error from SecPKIServer: " + statusMessage);
					new MessageDialog(parentFrame, "Hashwertbaum passt nicht", statusMessage, this).setVisible(true);
					showInvalidHashtree();
					setVerificationResult(false);
				}
				else
				{
					byte[][] certs = response.getEncodedCerts();
					int n = null == certs ? 0 : certs.length;
					if (n > 0)
					{
						// Records are saved to disk when the option asks for it or when there are
						// several of them, so none is lost.
						if (generalOptions.getTcosSignatureCertificateChoice() || n > 1)
						{
							if (n > 1)
							{
								new MessageDialog(parentFrame, "Mehr als ein Beweisdokument",
									"Zum gepr\u00fcften Hashwert gibt es mehr als ein Beweisdokument." +
									" Bitte speichern Sie zun\u00e4chst alle Beweisdokumente.", this).setVisible(true);
							}
							SecFileChooser sfc = new SecFileChooser(parentFrame,
								"Hashwertbaum speichern (Evidence Record)", FileDialog.SAVE, "ers");
							sfc.setDirectory(lastDirectory);
							sfc.setSelectedFile("Hashtree.ers");
							sfc.show();
							File file = sfc.getSelectedFile();
							if (null != file)
							{
								String fullPath = file.getAbsolutePath();
								for (int i = 0; i < n; ++i)
								{
									try
									{
										if (n > 1)
										{
											// With several records each gets its index before the
											// extension, e.g. "Hashtree.ers" becomes
											// "Hashtree_0.ers", "Hashtree_1.ers".
											file = new File(EnvPathUtils.stripExtension(fullPath) + "_" + i +
												EnvPathUtils.getExtensionWithDot(fullPath));
										}
										FileUtils.writeFile(file, certs[i], parentFrame);
									}
									catch (Exception e)
									{
										String text = "Error: Could not write evidence record to file: " + e;
										Logger.logError(text);
										new MessageDialog(parentFrame,
											"Fehler beim Schreiben des Beweisdokuments", text, this).setVisible(true);
									}
								}
							}
						}
						// Every imported record goes through loadHashtree, so in collect mode all
						// are buffered and otherwise each is checked in turn.
						for (int i = 0; i < n; ++i)
						{
							loadHashtree(new ByteArrayInputStream(certs[i]), "[Imported]");
						}
						enableAfterHashtree();
						// In collect mode the buffered records are verified together with the
						// signature right away.
						if (hashtreeLoaded)
						{
							showHashtreeTab();
						}
					}
					else
					{
						statusMessage = "Der importierte Hashwertbaum ist leer.";
						Logger.logError(statusMessage);
						new MessageDialog(parentFrame, "Fehler beim Hashwertbaum-Import", statusMessage, this).setVisible(true);
						setVerificationResult(false);
					}
				}
			}
		}
		catch (Exception e)
		{
			statusMessage = e.getMessage();
			Logger.logError(statusMessage);
			new MessageDialog(parentFrame, "Fehler beim Hashwertbaum-Import", statusMessage, this).setVisible(true);
			Logger.logException(e);
			setVerificationResult(false);
		}
	}

	/**
	 * Parses and checks the signature or document bytes and sets the digest to be verified
	 * in {@link #documentHash}.
	 * @throws ParseException if the signature or documents are invalid or not to be selected as signature.
	 */
	private final void parseSignature() throws ParseException
	{
		if (null == documentHash)
		{
			if (null == signatureBytes)
			{
				if (null == documentBytes)
				{
					throw new ParseException("Bitte lesen Sie ein Dokument und/oder" +
						" eine Signatur bzw. die zugeh\u00f6rigen Hashwerte ein.", 0);
				}
				// With only a document, the hash is SHA-256 over the document bytes.
				Sha256Digest sha = new Sha256Digest();
				sha.update(documentBytes);
				documentHash = sha.doFinal();
			}
			else
			{
				// This local copy shadows the field; for XML it is swapped for the selected
				// signature, and the field keeps the whole file.
				byte[] signatureBytes = this.signatureBytes;
				// isXmlSignature holds the result of StringUtil.isPdf and isCmsSignature that of
				// StringUtil.isXml; the branches below follow these results.
				isXmlSignature = StringUtil.isPdf(this.signatureBytes);
				isCmsSignature = StringUtil.isXml(this.signatureBytes, null);
				if (isCmsSignature || isXmlSignature)
				{
					SignatureContainer signedDocument;
					if (isXmlSignature)
					{
						signedDocument = new SignablePdf(this.signatureBytes);
					}
					else
					{
						signedDocument = new PdfSignatureData(XmlParser.parseUtf8(this.signatureBytes));
					}
					int signerCount = signedDocument.getSignatureCount();
					if (signerCount == 0)
					{
						throw new ParseException("Das XML-Dokument enth\u00e4lt keine Signaturen.", 0);
					}
					else
					{
						// With one signature index 0 is used; with more the user picks one in a
						// modal dialog.
						selectedSignatureIndex = 0;
						if (signerCount > 1)
						{
							String[] signerNames = new String[signerCount];
							for (int i = 0; i < signerCount; ++i)
							{
								Date signingTime = signedDocument.getSigningTime(i);
								X509Cert cert = signedDocument.getCertificate(i);
								DistinguishedName dn = null == cert ? null : cert.getSubject();
								if (dn == null)
								{
									signerNames[i] = "Signatur " + i + " vom " + signingTime + ".";
								}
								else
								{
									signerNames[i] = "Signatur " + i + " vom " + signingTime +
										". Unterzeichner: " + dn.toShortString();
								}
							}
							SignatureSelectionDialog ssd =
								new SignatureSelectionDialog(parentFrame, signerNames, this);
							// The dialog is modal, so this runs only after it was closed.
							selectedSignatureIndex = ssd.getSelectedIndex();
						}
						if (isXmlSignature)
						{
							// For this format the file hash stays the lookup hash; the signed data
							// hash is kept apart for the second SecPKI request.
							byte[] bytes = ((SignablePdf)
								signedDocument).getDocumentSecurity(selectedSignatureIndex).getEncoded();
							Sha256Digest pdfSha = new Sha256Digest();
							pdfSha.update(bytes);
							pdfSignedDataBytes = pdfSha.doFinal();
						}
						else
						{
							signatureBytes =
								((PdfSignatureData)signedDocument).getSignatureBytes(selectedSignatureIndex);
						}
					}
				}

				// The hash is SHA-256 over the signature file, or over the selected signature
				// bytes in the isXml case.
				Sha256Digest digest = new Sha256Digest();
				digest.update(signatureBytes);
				documentHash = digest.doFinal();
			}
		}
	}

	/**
	 * Enables buttons after hash tree is loaded or imported.
	 */
	private final void enableAfterHashtree()
	{
		loadSignatureButton.setEnabled(true);
		enterHashButton.setEnabled(true);
		loadDocumentButton.setEnabled(true);
		loadHashtreeButton.setEnabled(true);
		verifyButton.setEnabled(false);
		loadOcspButton.setEnabled(false);
		// Export stays possible only in collect mode.
		exportButton.setEnabled(hashtreeLoaded);
		enableContinueButton.setEnabled(false);
	}

	/**
	 * Starts the verification of {@link #documentBytes}, {@link #signatureBytes}, {@link #ocspResponseBytes}
	 * and available {@link #evidenceRecordStreams} in a background thread.
	 */
	private final void startVerification()
	{
		SignatureRecord signatureRecord = new SignatureRecord();
		// Without a signature file the document itself is passed as the signature and no separate
		// document is set.
		signatureRecord.setDocument(null == signatureBytes ? null : documentBytes);
		signatureRecord.setSignature(null == signatureBytes ? documentBytes : signatureBytes);
		signatureRecord.setTimestamp(timestampBytes);
		signatureRecord.setOCSPResponseFirstSigner(ocspResponseBytes);
		signatureRecord.setDocumentFileName(documentFileLabel.getText());
		signatureRecord.setSignatureFileName(signatureFileLabel.getText());
		// Buffered records are copied into evidenceRecordArrays, which notifyContinuation later
		// forwards.
		int n = evidenceRecordStreams.size();
		if (n > 0)
		{
			evidenceRecordArrays = new byte[n][];
			for (int i = 0; i < n; ++i)
			{
				evidenceRecordArrays[i] = evidenceRecordStreams.get(i).toByteArray();
			}
			signatureRecord.setEvidenceRecords(evidenceRecordArrays);
		}
		// Format type 3 follows isXmlSignature and 4 follows isCmsSignature; with both set, 4 is
		// used.
		if (isXmlSignature)
		{
			signatureRecord.setSignatureFormatType(3);
		}
		if (isCmsSignature)
		{
			signatureRecord.setSignatureFormatType(4);
		}
		// Verification runs outside the GUI thread; the results come back through
		// onVerificationStatus or onVerificationError.
		new Thread(new VerificationTask(signatureRecord)).start();
	}

	/**
	 * Invoked when verification fails.
	 */
	private final void onVerificationError()
	{
		Logger.logError(CertificateMessages.getMessage(92000220));
		// -2 shows the unknown icon.
		signatureStatus = -2;
		updateTabIcons();
	}

	/**
	 * Handles the status of a finished signature verification.
	 * @param status status code of the verification
	 */
	private final void onVerificationStatus(int status)
	{
		Logger.logError(CertificateMessages.getMessage(60002006) + ": " + status);
		signatureStatus = status;
		updateTabIcons();
		// In collect mode the result is forwarded at once and the first tab is shown.
		if (hashtreeLoaded)
		{
			notifyContinuation();
			tabbedPane.setSelectedIndex(0);
		}
		else
		{
			tabbedPane.setSelectedIndex(2);
		}
	}

///////////////////////////////////////////////////////////////////////////
// End listener callbacks.
///////////////////////////////////////////////////////////////////////////

	/**
	 * Makes the {@link #statusImagePanel} show the image indicating a bad hash tree.
	 */
	private final void showInvalidHashtree()
	{
		setHashtreeStatus(2);
		statusImagePanel.setNormalIconPath("gfx/i_nicht_gueltig.gif");
		statusLabel.setText("Hashwertbaum nicht g\u00fcltig!");
		statusLabel.setForeground(Color.RED);
	}

	/**
	 * Shows or hides the parent frame.
	 * @param visible true for making the parent frame visible
	 */
	protected void setParentFrameVisible(boolean visible)
	{
		parentFrame.setVisible(visible);
	}

	@Override
	public void onProgress(String message, boolean status)
	{
		statusMessage = message;
		if (status)
		{
			// A passing check shows the valid icon in dark green; a failing one goes through
			// showInvalidHashtree.
			statusImagePanel.setNormalIconPath("gfx/i_gueltig.gif");
			setHashtreeStatus(1);
			statusLabel.setForeground(new Color(0, 100, 0));
		}
		else
		{
			showInvalidHashtree();
		}
		// Both outcomes set verificationResult, which enables the continuation.
		setVerificationResult(status);
		statusLabel.setText(message);
	}

	/**
	 * Tab change event is a change of status.
	 */
	class TabChangeHandler implements ChangeListener
	{
		/** Reference to enclosing verification panel. */
		SignatureVerificationPanel owner;

		@Override
		public void stateChanged(ChangeEvent e)
		{
			owner.updateTabIcons();
		}
	}

	/**
	 * Closing this window means termination of the program.
	 */
	class CloseHandler extends WindowAdapter
	{
		@Override
		public void windowClosing(WindowEvent e)
		{
			// Closing the window ends the whole JVM, not only this panel.
			System.exit(0);
		}
	}

	/**
	 * Runs the signature verification in the background.
	 */
	class VerificationTask implements Runnable
	{
		/** The {@link SignatureRecord} to use. */
		private SignatureRecord record;

		/**
		 * Initializes the runnable.
		 * @param signatureRecord the signature and document bytes to process
		 */
		VerificationTask(SignatureRecord signatureRecord)
		{
			this.record = signatureRecord;
		}

		/**
		 * Starts verification of manually entered signature and document.
		 */
		@Override
		public void run()
		{
			SignatureRecord[] records = new SignatureRecord[1];
			records[0] = record;
			byte[][] evidenceRecords = null;
			try
			{
				// Only the single record built in startVerification is checked; its evidence
				// records travel inside the record, so null is passed here.
				int status = signatureVerifier.verify(records, evidenceRecords, false, false,
					false, false).getStatus();
				// Only status 1 counts as success.
				verificationResult = status == 1;
				int numSigners = records[0].getNumberOfSigners();
				// One report per signer in the record, stored for the continuation.
				signerReports = new String[numSigners];
				for (int i = 0; i < numSigners; ++i)
				{
					signerReports[i] = records[0].getVerificationReport(i);
				}
				onVerificationStatus(status);
			}
			catch (SecSignerException e)
			{
				onVerificationError();
			}
		}
	}

	/**
	 * Lets the user choose one of several signatures.
	 */
	class SignatureSelectionDialog extends ModalDialog implements ActionListener
	{
		/** Shows the list of signers. */
		private JComboBox<String> comboBox;

		/**
		 * Sets up the list of signers and shows the dialog.
		 * @param parent the parent frame to show the dialog as.
		 * @param signers the list of signing times and signer certificates
		 * @param exceptionHandler the exception handler
		 */
		public SignatureSelectionDialog(Frame parent, String[] signers, SignerContext exceptionHandler)
		{
			super(parent, "Signatur ausw\u00e4hlen", exceptionHandler);
			setBounds(200,200,500,80);
			setBackground(Color.white);
			setLayout(new GridLayout(2, 1));
			JLabel message = new JLabel("Bitte w\u00e4hlen Sie eine Signatur aus");
			message.setBackground(Color.white);
			add(message);
			comboBox = new JComboBox<String>(signers);
			comboBox.addActionListener(this);
			comboBox.requestFocus();
			// No entry is preselected, so closing without a choice leaves the index at -1.
			comboBox.setSelectedItem(null);
			add(comboBox);
			setVisible(true);
		}

		/**
		 * @return the selected item or -1 if no selection
		 */
		public int getSelectedIndex()
		{
			return comboBox.getSelectedIndex();
		}

		/** @inheritDoc */
		@Override
		public void actionPerformed(ActionEvent ev)
		{
			// Any choice closes the dialog, which lets the constructor return to the caller.
			dispose();
		}
	}
}
