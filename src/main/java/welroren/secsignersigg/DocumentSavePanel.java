/*
 * Shows the documents of the current signature records in a read-only view and writes the signed
 * result to disk when the save button is pressed. initLayout must run before refresh or saveFiles,
 * because it stores the owner in processMgr2 and caches its settings, and both later methods read
 * them. loadDocuments turns each record into one or more DocumentContent entries, expanding
 * parseable PDF or XML signatures into one entry per contained signature. saveFiles hands the
 * document bytes to saveBytes, writes the encoded container beside the returned name and, if
 * signed bytes exist, a third file with the configured suffix. collectSignatureInfo walks every
 * document through the document manager and restores the current one afterwards.
 */
package welroren.secsignersigg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Document Save Panel 
 * Displays the document(s) that will be saved and lets the user save them.
 */
public class DocumentSavePanel extends AbstractDocumentPanel {
	private ConfigOptions settings;
	
	private IconButton saveButton;

	/**
	 * Document Panel constructor
	 */
	public DocumentSavePanel() {
		super(35);
	}

	@Override
	public void initLayout() {
		// processMgr2 and settings are set before anything else runs, because refresh and
		// saveFiles dereference both without null checks.
		processMgr2 = getSecSignerProcessMgr().getOwner();
		settings = processMgr2.getSettings();
		super.initLayout();
	}

	@Override
	protected void initComponents() {
		super.initComponents();
		saveButton = theme.createButtonWithFallback("gfx/b_dokument_speichern_off.gif", "gfx/b_dokument_speichern_on.gif", 
				getString(91000009), 71); // Save document
		saveButton.setText(getString(10030002));

	    // Default x-offsets in the button panel; refresh may later move the save button to 15 when
	    // no back button is shown.
	    saveButton.setLocation(445, 8);
		buttonPanel.add(saveButton);
	    viewButton.setLocation(273, 8);
		
		SaveButtonListener listener = new SaveButtonListener();
	    
		saveButton.addActionListener(listener);

		saveButton.setMnemonic('S');
		
		allowViewSwitch = false;
	}

	@Override
	public void onShow() {
		super.onShow();
		refresh();
	}

	@Override
	public void refresh(){
		super.refresh();
		textLabel.setText(getString(10240006));
		
		// Re-read on every refresh, so a change to isSaveDocument takes effect the next time the
		// panel is shown.
		saveButton.setVisible(settings.isSaveDocument());
		
		// The save button moves to the left when there is no back button; with both visible it
		// keeps its default position.
		if (getForwardButton().isVisible()) {
			focusComponent(getForwardButton());
			
			// move the save button to the left
			if (!getBackButton().isVisible()) {
				saveButton.setLocation(15, 8);
			}
			else {
				saveButton.setLocation(445, 8);
			}
		}
		else {
			focusComponent(getBackButton());
		}
	}

	@Override
	protected void loadDocuments() {
		SignatureRecord[] records = getDocumentManager().getSignatureRecords();
		List<DocumentContent> contentList = new ArrayList<DocumentContent>();
		
		for (SignatureRecord record : records) {
			// Records backed by a stream get a placeholder text (string 10280029, UTF-8 encoded)
			// under the document file name instead of their content.
			if (null != record.getDocumentStream()) {
				DocumentContent d = new DocumentContent(getString(10280029).getBytes(StandardCharsets.UTF_8),
						"UTF-8", record.getDocumentFileName());
						
				contentList.add(d);
			}
			else {
				byte[] doc = record.getDocument();
				byte[] sig = record.getSignature();
				// The XML test uses the record's charset; any signature that is neither PDF nor
				// XML falls through to showing the raw document bytes.
				boolean isSg = StringUtil.isPdf(sig) || StringUtil.isXml(sig, record.getCharset());
			
				SignatureContainer signature;
				
				if (isSg) {
					String documentName = record.getDocumentFileName();
					// Name fallback: document file name, then signature file name, then a single
					// space, so the concatenated labels below never contain the text "null".
					if (null == documentName || documentName.isEmpty()) {
						documentName = record.getSignatureFileName();
					}
					if (null == documentName) {
						documentName = " ";
					}
					try {
						signature = SignedDocumentFactory.open(sig, record.getCharset(), false);
						int signatureCount = signature.getSignatureCount();
						// Example: a container named "a.pdf" with two signatures yields the
						// entries "a.pdf <label> 1" and "a.pdf <label> 2", each holding that
						// signature's digest; a container with zero signatures shows the signature
						// bytes whole.
						if (signatureCount > 0){
							for (int index = 0; index < signatureCount; ++index){
								DocumentContent d = new DocumentContent(signature.getDigest(index),
										record.getCharset(), documentName + " " + getString(10400002) + " " + (index + 1));
										
								contentList.add(d);
							}
						}
						else{
							DocumentContent d = new DocumentContent(sig, record.getCharset(), documentName);
									
							contentList.add(d);
						}
					} catch (Exception ex) {
						// When the container cannot be opened, the error is logged and the raw
						// document bytes are shown under the resolved name instead.
						Logger.logExceptionWithMessage(ex,"error creating pdf or xml signature object");
						DocumentContent d = new DocumentContent(doc, record.getCharset(), documentName);
							
						contentList.add(d);
					}
				}
				else {
					DocumentContent d = new DocumentContent(doc, record.getCharset(), record.getDocumentFileName());
						
					contentList.add(d);
				}
			}
		}
		
		DocumentContent[] documents = contentList.toArray(new DocumentContent[0]);
		documentView.setDocuments(documents, false);
		// Preselects the entry at the manager's getHeight index.
		documentView.setDocumentIndex(getDocumentManager().getHeight());
	}
	
	/**
	 * Fills four caller-supplied arrays indexed by document, so each must hold at least getWidth()
	 * slots. The current document is read at signer index getPageCount(), every other document at
	 * signer 0; keyTypes is "ecdsa" when the certificate has an EC public key, else "rsa". A
	 * document that throws or has no certificate leaves its slots untouched.
	 */
	protected void collectSignatureInfo(String[] subjectNames, 
			String[] digestNames, String[] keyTypes, byte[][] signatures) {
		int count = getDocumentManager().getWidth();
		int currentIndex = getDocumentManager().getHeight();
		
		for (int i=0; i < count; ++i) {
			try {
				int signerIndex = (i == currentIndex) ? getDocumentManager().getPageCount() : 0;
				// Switches the model to document i; the current document is restored after
				// the loop.
				getDocumentManager().setTimeout(i);
				SignatureContainer doc = getDocumentManager().parseDocument();
				
				if (doc != null) {
					signatures[i] = doc.getSignatureValue(signerIndex);
					X509Cert cert = doc.getCertificate(signerIndex);
					
					if (null != cert) {
						DistinguishedName subject = cert.getSubject();
						subjectNames[i] = subject.toDisplayString();
						digestNames[i] = doc.getDigestAlgorithm(signerIndex).getDigestName();
						keyTypes[i] = (null == cert.getEcPublicKey()) ? "rsa" : "ecdsa";
					}
				}
			}
			catch (Exception ex) {
				// Ignore
			}
		}
		try {
			// Switches the manager back to the document that was current before the loop.
			getDocumentManager().setTimeout(currentIndex);
		}
		catch (Exception ex) {
			// Ignore
		}
	}
	
	/**
	 * Intentionally empty: selecting an entry in this view triggers no action.
	 */
	@Override
	protected void onSelectionChanged(int signatureIndex) {
	}

	/**
	 * save all files
	 */
	private final void saveFiles() {
		FileOutputStream out = null;
		// The button stays disabled for the whole save and is re-enabled only after try, catch and
		// finally have all finished.
		saveButton.setEnabled(false);
		
		try {
			byte[] doc = getDocumentManager().getKeyBytes();
			SignatureContainer signature = getDocumentManager().parseDocument();
			String documentName = getDocumentManager().getSignerName();
			
			// Name fallback chain: signer name, then subject name of signature 0, then the
			// configured signed-data file name with its extension replaced by one detected from
			// the document bytes.
			if (null == documentName) {
				documentName = signature.getSubjectName(0);
			}
			
			if (null == documentName) {
				documentName = settings.getSignedDataFileName();
				if (null != documentName) {
					documentName = EnvPathUtils.replaceExtension(documentName, 
							MultiSignProcess.detectExtension(null, null, doc));
				}
			}
			
			byte[] signedDocumentBytes = signature.getEncoded();
			String fullDocumentName = processMgr2.saveBytes(doc, null, documentName);
			
			if (null != fullDocumentName) {
				String signedDocumentName;
				// Example for PDF containers: "report.pdf" becomes "report-signed.pdf" and
				// "report" becomes "report-signed"; any other container gets ".pkcs7" appended, so
				// "report.txt" becomes "report.txt.pkcs7".
				if (signature instanceof PdfSignatureData || signature instanceof SignablePdf) {
					String extension = EnvPathUtils.getExtensionWithDot(fullDocumentName);
					
					if (null == extension) {
						extension = "";
					}
					
					signedDocumentName = EnvPathUtils.stripExtension(fullDocumentName) + "-signed" + 
							extension;
				}
				else {
					signedDocumentName = fullDocumentName + ".pkcs7";
				}
				
				out = processMgr2.openOutputStream(signedDocumentName);
				out.write(signedDocumentBytes);
				out.close();
			}

			// Skipped when the document was not saved.
			if (null != fullDocumentName && null != (doc = getDocumentManager().getSignedBytes())) {
				String name = settings.getAdditionalFileSuffix();
				out = processMgr2.openOutputStream(fullDocumentName + name);
				out.write(doc);
				out.close();
			}
		}
		catch (Exception e) {
			// Any failure in the three writes ends the save and shows message 90000006 followed by
			// the exception text.
			processMgr2.getGuiFactory().createMessageDialog(getParentWindow(), getString(90000006) + e.getMessage()).setVisible(true);
		}
		finally {
			try {
				// Closes a stream left open when a write threw before its own close call.
				if (out != null) {
					out.close();
				}
			}
			catch (Exception e) {
				// do nothing
			}
		}

		saveButton.setEnabled(true);
		focusComponent(getBackButton());
	}
	
	class SaveButtonListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent ae) {
			if (ae.getSource() == saveButton) {
				saveFiles();
			}
		}
	}		
}
