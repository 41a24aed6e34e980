package welroren.secsigner.ext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JFrame;

import welroren.common.GeneralOptions;
import welroren.common.PropertyUtil;
import welroren.secsigner.webstart.SecSignerWebStart;
import welroren.secsigner.webstart.SecVerifierWebStart;
import welroren.secsignersigg.AbstractSecSigner;
import welroren.secsignersigg.Base64Codec;
import welroren.secsignersigg.CertificateMessages;
import welroren.secsignersigg.EnvPathUtils;
import welroren.secsignersigg.FileUtil;
import welroren.secsignersigg.FileUtils;
import welroren.secsignersigg.MessageDialog;
import welroren.secsignersigg.SignedData;
import welroren.secsignersigg.SignerApplication;
import welroren.secsignersigg.StreamUtils;
import welroren.secsignersigg.StringUtil;
import welroren.secsignersigg.TimeStampToken;
import welroren.secsignersigg.Logger;
import welroren.secsignersigg.SecSignerConstants;
import welroren.secsignersigg.SecSignerException;
import welroren.secsignersigg.SignatureRecord;

/**
* Main entry point for signing and verifying files with the SecSigner library.
* This class is called by SecSigner.exe.
*/
public class SecSignerMain {

	private SecSignerAdapter adapter;

	boolean embedInSameFile;
    /**
	* String for the input file path.
	*/
	private String inputPath;

	/**
	* String for the output file path.
	*/
	private String outputPath;


	/**
	* Creates the adapter for the selected configuration and returns the file arguments.
	* @param args The program arguments.
	* @return The input paths found in <code>args</code>.
	* @throws SecSignerException If the configuration or the program archive cannot be found.
	*/
	private final String[] createAdapter(final String[] args) throws SecSignerException {

		String configFileName = null;
		
		switch (SignerApplication.getConfigSelection()) {
		case CONFIG_A: configFileName = "secsigner.properties"; break;
		case CONFIG_B: configFileName ="secsignerB.properties"; break;
		case CONFIG_C: configFileName = "secsignerC.properties";break;
		default: 
			throw new SecSignerException("Illegal SecSigner config selection.");
		}

        String exeBaseDir = null;

		try {
			exeBaseDir = new FileUtils().findInstallDir("SecSigner.jar", null).getAbsolutePath();
		} catch (final IOException e) {
            Logger.exception(e);
            throw new SecSignerException("Program archive not found: " + e.getMessage());
		}

		final Properties properties = new Properties();
		
		
		final String[] files =parseArguments(args, properties);

		
		adapter = new SecSignerAdapter(exeBaseDir, properties, exeBaseDir + '/' + configFileName);
		
		return files;
		
	}


	private final void signSingleFile(
			final File fileToBeSigned, 
			final boolean isEncryptionRequested, 
			final boolean isPdfEmbeddedSignature, 
			final boolean isXmlEmbeddedSignature, 
			final boolean isEmbeddedSignature, 
			final byte[][] encryptionCertificates
	) throws SecSignerException {
		// An empty array requests encryption; null requests none.
		final byte[][] certificates = isEncryptionRequested ? new byte[0][] : null;
		final SignatureRecord[] records = new SignatureRecord[1];
		records[0] = loadDocumentRecord(fileToBeSigned, true);
		
		// Format types: 0 detached, 3 PDF embedded, 4 XML embedded, 5 embedded PKCS#7; PDF wins
		// over XML over embedded.
		int type = 0;
		
		if (isPdfEmbeddedSignature) {
			type = 3;
		} else if (isXmlEmbeddedSignature) {
			type = 4;
		} else if (isEmbeddedSignature) {
			type = 5;
		}
		
		records[0].setSignatureFormatType(type);
		
		final String documentUrl = fileToBeSigned.getAbsolutePath();
		
		if (isPdfEmbeddedSignature) {
			final String signatureExtension = adapter.getExtOptions().getSignatureFileNameExtensionPresetPdf(); 
			records[0].setSignatureUrl(documentUrl.substring(0, documentUrl.length() - 4) + signatureExtension);
		} else if (isXmlEmbeddedSignature) {
			final String signatureExtension = adapter.getExtOptions().getSignatureFileNameExtensionPresetXml(); 
			records[0].setSignatureUrl(documentUrl.substring(0, documentUrl.length() - 4) + signatureExtension);
		} else {
			final boolean replaceSuffixInSignature = adapter.getExtOptions().isSuffixReplacedInSignature();
			final int p = documentUrl.lastIndexOf('.');
			final String signatureFileExtension = isEmbeddedSignature ? adapter.getExtOptions().getSignatureFileNameExtensionPresetEmbeddedPkcs7() : adapter.getExtOptions().getSignatureFileNameExtensionPresetPkcs7();
			// With suffix replacement, "doc.txt" gives "doc" plus the extension; a leading dot (p
			// == 0) keeps the full name.
			final String signatureUrl = replaceSuffixInSignature && p > 0 ? documentUrl.substring(0, p): documentUrl;
			records[0].setSignatureUrl(signatureUrl + signatureFileExtension);
		}
		
		adapter.signMulti(records, certificates, encryptionCertificates);
		
		writeSignatureRecord(records[0], isEncryptionRequested, isPdfEmbeddedSignature, isXmlEmbeddedSignature, isEmbeddedSignature);
		if (adapter.getExtOptions().isMailSignatures()) {
			String msg = records[0].getSignatureUrl();
			// For detached signatures the document location is added to the mail text.
			if (records[0].getSignatureFormatType() == 0) {
				msg += ", " + records[0].getDocumentUrl();
			}
			mailSignatureLink(msg);
		}
		
	}

	
	private final void mailSignatureLink(final String link) throws SecSignerException {
		
		final String recipient = adapter.getExtOptions().getSignatureMailRecipient();
		final String subject = adapter.getExtOptions().getSignatureMailSubject();
		final String mailBody = adapter.getExtOptions().getSignatureMailBody();
		final String signatureMailRunDLL = adapter.getExtOptions().getSignatureMailRunDLL();
		
		String body = mailBody + "["+CertificateMessages.getMessage(10600029)+": " + link + "]\n\n";
		
		try {
            // Sending is done by a Windows handler; elsewhere an exception is raised and only
            // logged.
            if (!System.getProperty("os.name").toLowerCase().contains("windows"))
                throw new Exception("Mail is supported for Windows only.");
			Runtime.getRuntime().exec(
					new String[] {
							signatureMailRunDLL, 
							"url.dll,FileProtocolHandler", 
							"mailto:" + (null == recipient ? "" : recipient) + "?Subject=" + mailtoEncode(subject) + "&Body=" + mailtoEncode(body)
					}, 
					null
			);
		} catch (final Exception e1) {
			Logger.error(null == e1.getMessage() ? "" + e1 : e1.getMessage());
		}
		
	}

	private static String mailtoEncode(final String s) throws IOException {
		return null == s ? "" : URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}
	
    /**
	* Writes <code>signatureRecord</code> into an encrypted file, if
	* <code>isEncryptionRequested==true</code>, into an unencrypted file otherwise.
	* @param signatureRecord Contains signature to write.
	* @param isEncryptionRequested True if signature should be encrypted when written into a file.
	* @param isPdfEmbeddedSignature True if signature is an embedded PDF signature.
	* @param isXmlEmbeddedSignature True if signature is an embedded XML signature.
	* @param isEmbeddedSignature True if signature is an embedded PKCS#7 signature.
	* @throws SecSignerException If signature cannot be processed.
	*/
	private final void writeSignatureRecord(
		final SignatureRecord signatureRecord, 
		final boolean isEncryptionRequested, 
		final boolean isPdfEmbeddedSignature,
		final boolean isXmlEmbeddedSignature, 
		final boolean isEmbeddedSignature
	) throws SecSignerException {
		
		final String documentUrl = signatureRecord.getDocumentUrl();
		if (null == documentUrl)
			throw new SecSignerException("Error: Missing document URL.");
		
		String signatureUrl;
		
		if (null != outputPath) {
			signatureUrl = outputPath;
			// The output path is cleared after use so that only the first record written takes it;
			// later records fall back to derived names.
			outputPath = null;
		} else if (embedInSameFile) {
			signatureUrl = documentUrl;
		} else if (signatureRecord.getSignatureUrl() != null) {
			signatureUrl = signatureRecord.getSignatureUrl();
		} else if (isPdfEmbeddedSignature){
			final String signatureExtension = adapter.getExtOptions().getSignatureFileNameExtensionPresetPdf(); 
			// The last four characters are replaced, which assumes an extension such as ".pdf" or
			// ".xml".
			signatureUrl = documentUrl.substring(0, documentUrl.length() - 4) + signatureExtension;
		} else if (isXmlEmbeddedSignature){
			final String signatureExtension = adapter.getExtOptions().getSignatureFileNameExtensionPresetXml(); 
			signatureUrl = documentUrl.substring(0, documentUrl.length() - 4) + signatureExtension;
		} else {
			final boolean replaceSuffixInSignature = adapter.getExtOptions().isSuffixReplacedInSignature();
			final int p = documentUrl.lastIndexOf('.');
			final String signatureFileExtension = isEmbeddedSignature ? adapter.getExtOptions().getSignatureFileNameExtensionPresetEmbeddedPkcs7() : adapter.getExtOptions().getSignatureFileNameExtensionPresetPkcs7();
			signatureUrl = (replaceSuffixInSignature && p > 0 ? documentUrl.substring(0, p): documentUrl) + signatureFileExtension;
		}
		
		File signatureFile = new File(signatureUrl);
	
		// Without replacement allowed, the name is counted up until no file exists, e.g. "a.p7s",
		// "a_2.p7s", "a_3.p7s".
		while (signatureFile.exists() && ! adapter.getExtOptions().isSignatureReplacementAllowed()) {
			signatureUrl = nextFreeFileName(signatureUrl);
			signatureFile = new File(signatureUrl);
		}
	
	
		File cipherFile = null;
		if (isEncryptionRequested) {
			final String str = adapter.getExtOptions().getEncryptedFileNameExtensionPreset();
			cipherFile = new File(documentUrl + str);
		}
	
	
		try {

			// With encryption the plain signature is not written; only the ciphered one below.
			if (null == cipherFile) {
				FileUtils.writeFile(signatureFile, signatureRecord.getSignature(),
						(embedInSameFile || adapter.getExtOptions().isSignatureReplacementAutomatic()) ? null : adapter.getFrame());
			}
		} catch (final Exception ex) {
			throw new SecSignerException("Cannot write signature into file '"+signatureFile.getAbsolutePath()+"': " + ex);
		}
	
		try {
			final byte[] cipher = signatureRecord.getSignatureCiphered();
			if (null != cipher) {
				FileUtils.writeFile(cipherFile, cipher, adapter.getFrame());
			}

		} catch (final Exception ex) {
			throw new SecSignerException("Cannot write encrypted signature into file '"+signatureFile.getAbsolutePath()+"': " + ex);
		}
		
		final byte[] timestamp = signatureRecord.getTimestamp();
		
		if (null != timestamp) {
			
			final String timestampUrl = signatureRecord.getDocumentUrl().concat(".tsr");
			
			try {
				FileUtils.writeFile(timestampUrl, timestamp, adapter.getFrame());
			} catch (final Exception e) {
				throw new SecSignerException("Cannot write timestamp into file '"+timestampUrl+"': " + e);
			}
			
		}
	
		// A failed delete is only logged; the signature stays written.
		if (isPdfEmbeddedSignature &&  adapter.getExtOptions().isRemoveDocumentAfterPDFSignature()
				&& !new File(documentUrl).getAbsoluteFile().equals(signatureFile.getAbsoluteFile())) {

			try {
				File documentFile = new File(documentUrl);
				if(documentFile.delete()==false) {
					throw new Exception("Could not delete file '"+documentFile+"'.");
				}

			} catch (Exception ex) {
				if(null==ex.getMessage()) {
					Logger.error(""+ex);
				} else {
					Logger.error(ex.getMessage());
				}
			}

		}
	
	}

	/**
	* Signs all files in the directory given by <code>fileToBeSigned</code>.
	* Files regarded as signatures are skipped; for embedded PDF signatures
	* only PDF files are signed.
	* If no file can be signed, a message dialog is shown.
	* @param fileToBeSigned File Object of the path to be signed
	* @param isEncryptionRequested True if signature should be encrypted when written into a file.
	* @param isPdfEmbeddedSignature True if signature is an embedded PDF signature.
	* @param isXmlEmbeddedSignature True if signature is an embedded XML signature.
	* @param isEmbeddedSignature True if signature is an embedded PKCS#7 signature.
	* @param encryptionCertificates if null use the certificate provided by the configuration.
	* @param properties Can be used to pass runtime options.
	* @throws SecSignerException If signing or writing files fails.
	*/
	private final void signDirectory(
		final File fileToBeSigned, 
		final boolean isEncryptionRequested, 
		final boolean isPdfEmbeddedSignature, 
		final boolean isXmlEmbeddedSignature, 
		final boolean isEmbeddedSignature, 
		final byte[][] encryptionCertificates, 
		Properties properties
	) throws SecSignerException {
		// Since this is always true, existing signature files in the directory are skipped and the
		// re-sign branch below is not reached.
		final boolean allowResignedFiles = true; 
		final File[] filesInDir = fileToBeSigned.listFiles();
		final int fileCount = null == filesInDir ? 0 : filesInDir.length;
		final List signatureRecords = new ArrayList();
		
		for (int i = 0; i < fileCount; i++) {
        	
			final File file = filesInDir[i];
			
			if (file.isDirectory()) {
				continue;
			} else if (isSignedFileCandidate(file) ) {
				if (allowResignedFiles) continue; //avoid re-signing
				final SignatureRecord record = loadSignatureRecordFromFile(file);
				if (null!=record) {
					final byte[] signature = record.getSignature();
					
					if (null != signature) {
						final byte[] oldSignature = new byte[signature.length];
						System.arraycopy(signature, 0, oldSignature, 0, oldSignature.length);
						record.setOldSignature(oldSignature);
						record.setSignature(null);
					}
					
					signatureRecords.add(record);
				}
			} else if (!file.getName().toLowerCase().endsWith(".pdf") && isPdfEmbeddedSignature) {
				continue;
			} else {
								
				final SignatureRecord record = loadDocumentRecord(file, false);
				
				if (null != record) {
					signatureRecords.add(record);
				}
				
			}
        	
		}
		
		final int recordCount = signatureRecords.size();
		
		// With nothing to sign, a dialog names the directory instead of calling the signer.
		if (recordCount < 1) {
		
			final JFrame dialogFrame = new JFrame();
			
			final MessageDialog dialog = new MessageDialog(
				dialogFrame, 
				CertificateMessages.getMessage(10600010), 
				CertificateMessages.formatMessage(10600011, null == fileToBeSigned ? "" : fileToBeSigned.getAbsolutePath())
			);
			dialog.setVisible(true);
			dialogFrame.dispose();
		

		} else {
			final SignatureRecord[] records = (SignatureRecord[])signatureRecords.toArray(new SignatureRecord[0]);
			final int len = null == records ? 0 : records.length;
			
			int type = 0;
			
			if (isPdfEmbeddedSignature) {
				type = 3;
			} else if (isXmlEmbeddedSignature) {
				type = 4;
			} else if (isEmbeddedSignature) {
				type = 5;
			}
			
			for (int i = 0; i < len; i++) {
				records[i].setSignatureFormatType(type);
			}
			
			final byte[][] certificates = isEncryptionRequested ? new byte[0][] : null;
			
			adapter.signMulti(records, certificates, encryptionCertificates);
			
			// recordCount equals the array length, since records came from the same list.
			for (int i = 0; i < recordCount; i++) {
				writeSignatureRecord(records[i], isEncryptionRequested, isPdfEmbeddedSignature, isXmlEmbeddedSignature, isEmbeddedSignature);
			}
			
		}
	}
    
    /**
	* Returns the next candidate file name: a number after the last '_' is incremented,
	* otherwise "_2" is inserted before the extension.
	*/
    private static String nextFreeFileName(final String fileName) {
		
		final int lastUnderline = fileName.lastIndexOf('_');
		final int lastDot = fileName.lastIndexOf('.');
		
		if (lastUnderline >= 0) {
			
			// With no dot after the last '_', "_2" is inserted before the dot; with no dot at all
			// lastDot is -1 and substring throws.
			if (lastDot <= lastUnderline) {
				
				return fileName.substring(0, lastDot) + "_2" + fileName.substring(lastDot);
				
			} else {
				
				try {
					// "a_3.p7s" becomes "a_4.p7s"; a non-numeric part like "my_file.p7s" gives
					// "my_file_2.p7s".
					final int num = Integer.parseInt(
						fileName.substring(lastUnderline + 1, lastDot)
					) + 1;
					return fileName.substring(0, lastUnderline + 1) + num + fileName.substring(lastDot);
				} catch (final Exception ex) {
					
					return fileName.substring(0, lastDot) + "_2" + fileName.substring(lastDot);
					
				}
				
			}
			
		} else if (lastDot >= 0) {
			
			return fileName.substring(0, lastDot) + "_2" + fileName.substring(lastDot);
			
		} else {
			
			return fileName + "_2";
			
		}
		
	}
	
	/**
	* Loads the given file, or all files of the given directory, and verifies them as PDF/A documents.
	*/
	private final void verifyDocumentFiles(final String path) throws SecSignerException {
		final File file = new File(path);
		// listFiles includes subdirectories, which then fail in readFileBytes.
		final File[] documentFiles = file.isDirectory() ? file.listFiles() : new File[]{file};
		final SignatureRecord[] records = new SignatureRecord[documentFiles.length];
		
		for (int i = 0; i < documentFiles.length; i++) {
			
			final byte[] document = readFileBytes(documentFiles[i]);
			
        	final SignatureRecord signatureRecord =  new SignatureRecord();
        	signatureRecord.setDocument(document);
        	signatureRecord.setDocumentType(FileUtils.detectDataType(document, null, null));
        	signatureRecord.setDocumentUrl(documentFiles[i].getAbsolutePath());
        	signatureRecord.setDocumentFileName(documentFiles[i].getName());
        	records[i] = signatureRecord;
		}
		
		adapter.verifyPdfaCompliance(records);
	}
	
	/**
	* Creates the record for a document to be signed.
	* @param documentFile The document.
	* @param forSigning True if a single file is signed; an existing signature is then attached as old signature.
	* @return The record, or <code>null</code> if a signature already exists and files in directories are not re-signed.
	* @throws SecSignerException If the file cannot be read.
	*/
	private final SignatureRecord loadDocumentRecord(final File documentFile, final boolean forSigning) throws SecSignerException {

				byte[] document = null;
		        FileInputStream docIn = null;
				
		        try {
		        	// The bytes are read into memory; the document stream is set only after an
		        	// OutOfMemoryError.
		        	document = readFileBytes(documentFile);
		        } catch(OutOfMemoryError ex) {
		        	// the file is too large for memory: inform the user and pass it as a stream
		        	try {
			        	System.gc();
			        	JFrame frame = new JFrame();
			        	MessageDialog md = new MessageDialog(frame, CertificateMessages.getMessage(10600026), CertificateMessages.getMessage(10600027));
			            md.setVisible(true);
			        	frame.dispose();
		        		docIn = new FileInputStream(documentFile);
		        	} catch (Exception exc) {
		    			final String errorMessage = "Could not create FileInputStream for file '"+documentFile.getAbsolutePath()+"': " + exc;
		    			Logger.error(errorMessage);
		    			throw new SecSignerException(exc.getMessage());
		        	}
		        } catch (Exception ex) {
		            throw new SecSignerException(ex.getMessage());
		        }

		
		final String signatureUrl = documentFile.getAbsolutePath() + adapter.getExtOptions().getSignatureFileNameExtensionPresetPkcs7();
		File oldSignatureFile = new File(signatureUrl);
		byte[] oldSignature = null;
	
		if (oldSignatureFile.exists()) {
			
			if (forSigning) {

				// The last existing numbered signature, e.g. "doc.p7s_2" after "doc.p7s", is read
				// as old signature so the new one is added to it.
				String name = nextFreeFileName(signatureUrl);
				File candidate = new File(name);
				while (candidate.exists() && ! adapter.getExtOptions().isSignatureReplacementAllowed()) {
					oldSignatureFile = candidate;
			    	name = nextFreeFileName(name);
			    	candidate = new File(name);
				}
			
				oldSignature = readFileBytes(oldSignatureFile);

			} else {
		
				// In directory mode an already signed document is skipped unless re-signing is
				// configured.
				if (!adapter.getExtOptions().isResignFilesInDirectory())
		    		return null;
		    	
		    
		    }
		
		}
		                                                                              
		final SignatureRecord signatureRecord = new SignatureRecord();
		if (null != document){
			final Integer documentType = FileUtils.detectDataType(document, documentFile.getName(), null);
			signatureRecord.setDocument(document);
			signatureRecord.setDocumentType(documentType);
		} else {
			signatureRecord.setDocumentStream(docIn);
		}
		signatureRecord.setOldSignature(oldSignature);
		signatureRecord.setDocumentUrl(documentFile.getAbsolutePath());
		signatureRecord.setDocumentFileName(documentFile.getName());
		
		// A null hash algorithm leaves the record default.
		final String hashAlgorithm = adapter.getExtOptions().getDesiredHashAlg();
		if (null != hashAlgorithm) {
			signatureRecord.setHashAlgorithm(hashAlgorithm);
		}
		
		return signatureRecord;
	}
	
	/**
	* Verifies the content of the file, which path name is given by parameter.
	* @param pathName Path name of the file to be verified.
	* @throws SecSignerException If verification fails.
	*/
	private final void verifyFile(final String pathName) throws SecSignerException {

        try {
        	// The file content is passed as a single raw signature without a record.
        	byte[][] p7sArray = new byte[1][];
        	byte[] sig = FileUtil.readFileBytes(pathName);
        	p7sArray[0] = sig;
			adapter.verify(null,p7sArray, true, false, true, false);
        	
		} catch (Exception ex) {
			throw new SecSignerException("Error: " + ex);
		}

	}
    
	/**
	* Verifies the records and writes new signatures as well as decrypted signatures
	* and extracted documents to files.
	*/
	private final void verifyRecords(final SignatureRecord[] records) throws SecSignerException {

		final int len = null == records ? 0 : records.length;

		if (len > 0) {
        
			adapter.verify(records, null, true, false, true,false);
			
			
			for (int i = 0; i < len; i++) {
					
				final byte   [] document = records[i].getDocument();
        		final byte   [] newSignature = records[i].getSignature();
        		final byte   [] sigBytes  = records[i].getOldSignature();
        		final byte   [] decrypted = records[i].getSignatureDecrypted();
        		final String signatureFileName = records[i].getSignatureFileName();
				final String documentFileName = records[i].getDocumentFileName();
        		String documentUrl = records[i].getDocumentUrl();
        		final String signatureExtension = adapter.getExtOptions().getSignatureFileNameExtensionPresetPkcs7();
        		
        		String signatureUrl = records[i].getSignatureUrl();
        		
        		if (null == signatureUrl) {
	        		if (null != signatureFileName) {
	        			signatureUrl = signatureFileName;
	        		} else if (null != documentUrl){
	        			signatureUrl = documentUrl + signatureExtension;
	        		} else if (null != documentFileName) {
	        			signatureUrl = documentFileName + signatureExtension;
	        		} else {
	        			signatureUrl = "signature" + signatureExtension;
	        		}
        		}
        	
        		
        		// A new signature is written only when the record carried an old one, i.e. a
        		// signature was added.
        		if(null != sigBytes){
        			try {
        				Logger.info("Writing new signature to "+signatureUrl);
							FileUtils.writeFile(signatureUrl, newSignature);
        			} catch (Exception ex) {
						throw new SecSignerException("Cannot write signature into file '"+signatureUrl+"': " + ex);
					}
        		}
        		
        		
        		// Decrypted signatures and extracted documents are written only when configured.
        		if (!adapter.getExtOptions().getSaveExtractedOrDecryptedDocument()) {
        			Logger.info("Not writing the possibly decrypted signature and document to files, because the regarding property is off.");
        			continue;
        		}
        		
	        	if (null != decrypted) {
	        		// An existing file is not overwritten: "a.p7s" becomes "a_decrypted.p7s".
	        		if (new File(signatureUrl).exists()) {
						
						final int p = signatureUrl.lastIndexOf('.');
	        			
						if (p < 0)
	        				signatureUrl += signatureExtension;
						else
	        				signatureUrl = signatureUrl.substring(0, p) + "_decrypted" + signatureUrl.substring(p);
	        			
	        		}
					
					final File decryptedSigFile = new File(signatureUrl);
        			
        			if (null != document) {
	        			
        				if (null == documentUrl) {
	        				final String extension = records[i].getDocumentFileNameExtension();
	        				final String candidateUrl = decryptedSigFile.getParent() + File.separator + 
	        					(null == documentFileName ? "document" + (null == extension ? ".data" : extension) : documentFileName);
	        				// Names from the signature are used only if they resolve inside the
	        				// signature directory, so names like "../x" are dropped.
	        				documentUrl = isInDirectory(decryptedSigFile.getParent(), candidateUrl) ? candidateUrl : null;
	        			}
	        			
	        			records[i].setDocumentUrl(documentUrl);
	        			
        			}
        			
        			try {
        				Logger.info("Writing decrypted signature to "+signatureUrl);
						FileUtils.writeFile(signatureUrl, decrypted);
        			} catch (Exception ex) {
						throw new SecSignerException("Cannot write decrypted signature into file '"+signatureUrl+"': " + ex);
					}
        			
        		}
        		
        		if (null != document) {
	        		
	        		if (null == documentUrl && null != documentFileName) {
	        				final String signatureDirectory = new File(signatureUrl).getParent();
	        				final String candidateUrl = signatureDirectory + File.separator + documentFileName;
	        				if (isInDirectory(signatureDirectory, candidateUrl)) {
	        					documentUrl = candidateUrl;
	        				}
	        		}
	        	
	        		// The document is written only if it differs from the decrypted signature and
	        		// no file exists there; the prompt is used only for a single record.
	        		if (null != documentUrl && ! Arrays.equals(document, decrypted) && ! new File(documentUrl).exists()) {
								try {
									Logger.info("Writing decrypted document to "+documentUrl);
									FileUtils.writeFile(documentUrl, document, len == 1 ? adapter.getFrame() : null);
								} catch (Exception ex) {
									// The message names the signature path, not the document path.
									throw new SecSignerException("Cannot write document into file '"+signatureUrl+"': " + ex);
								}
	        		}
        		}
        	
        	}
					
		}
	
	}

	/**
	 * Closes SecSigner component.
	 *
	 */
	public void close(){
		adapter.close();
	}

	private static byte[] readFileBytes(final File file) throws SecSignerException {
		
		try {
			final FileInputStream in = new FileInputStream(file);
			final ByteArrayOutputStream out = new ByteArrayOutputStream();

			StreamUtils.copyStream(in, out);

			in.close();

			return out.toByteArray();
			
		} catch (Exception ex) {
			throw new SecSignerException("Cannot read '" + file.getAbsolutePath() + "': " + ex);
		}
		
	}
	
	private static String canonicalPath(String path)  throws IOException {
		final File file = new File(path);
		return file.getCanonicalPath();
	}
	
	private static boolean isInDirectory(final String directory, final String path) {
		try {
			final String base = new File(String.valueOf(directory)).getCanonicalPath();
			final String target = new File(path).getCanonicalPath();
			// A trailing separator is added so "/a/bc" does not count as inside "/a/b".
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (final IOException ex) {
			Logger.exception(ex);
			return false;
		}
	}
	
	/**
	* Tests if the file given by <code>file</code> is regarded to be
	* the signature of another file.<br>
	* Returns <code>true</code> if any of the following cases holds:
	* <ul>
	* <li>The file name is a signature file name.</li>
	* <li>The file name ends with "-signed.pdf".</li>
	* <li>The file name ends with "encrypted".</li>
	* </ul>
	* Directories are never regarded as signatures.
	* @param file The file to be tested.
	* @return <code>true</code> iff the file name signals it is a signature.
	*/
	private static boolean isSignedFileCandidate(final File file) {
		
		// file is dereferenced here, so the null check below never applies.
		if (file.isDirectory()) return false;
		
		final String fileName = (null == file ? "" : file.getName()).toLowerCase();
		
		return  EnvPathUtils.isPkcs7File(fileName) || 
		        fileName.endsWith("-signed.pdf") ||
		        fileName.endsWith("encrypted")
		;
	}

	/**
	* Tests if the file name end with '.ers'.
	* @param file The file to be tested.
	* @return <code>true</code> if file is an evidence record file.
	*/
	private static boolean isEvidenceRecordFile(final File file) {
		if (file.isDirectory()) return false;
		final String fileName = (null == file ? "" : file.getName()).toLowerCase();
		return fileName.endsWith(".ers");
	}
	
    /**
	* Tries to load a signature record from a file.<br>
	* If the file has an embedded signature extension, the signed document is looked up
	* in the file without that extension, in a single file of the same directory with the same
	* base name, or under the document name stored in the signature.
	* Timestamp (.tsr), OCSP response (.ors) and evidence record files
	* (.ers, or numbered as NAME_0.ers, NAME_1.ers, ...) of the document are read too.
	* @param file A file containing a signature.
	* @return A {@link welroren.secsignersigg.SignatureRecord} object with the signature.<br> - or - <br>
	*         <code>null</code> if the file does not exist.
	*/
	private final SignatureRecord loadSignatureRecordFromFile(final File file) {

		SignatureRecord sigRecord = null;
		if (file.exists()) {
			
			try {
				
				final String  fileName = file.getName();
				final byte[] sigCont = readFileBytes(file);
				
				sigRecord = new SignatureRecord();
				
				sigRecord.setSignature(sigCont);
				try {
					// a file that parses as timestamp is kept as timestamp instead of signature
					new TimeStampToken(new ByteArrayInputStream(sigCont));
					// A timestamp file is kept as timestamp, not as signature.
					sigRecord.setSignature(null);
					sigRecord.setTimestamp(sigCont);
				} catch (Exception exc) {
				}
        		
				final String name = file.getAbsolutePath();
				
				sigRecord.setSignatureFileName(fileName);
				sigRecord.setSignatureUrl(name);
				// A PDF carries its own document, so its name is the document name.
				if(StringUtil.isPdf(sigCont)) {
					sigRecord.setDocumentFileName(fileName);
				}
				final int p = name.lastIndexOf('.');
				
				if (p > 0) {
					final String ext = name.substring(p);

					if (adapter.getExtOptions().isEmbeddedSignatureExtension(ext)) {
						String documentName = name.substring(0, p);
						
						boolean documentIsAttachment = false;
						
						File sigDocFile = null;
						File signatureTimestampFile = null;
						File signatureOcspResponseFile = null;
						File evidenceRecordFile = null;
						
						if (null != documentName) {
							sigDocFile = new File(documentName);
							signatureTimestampFile = new File(documentName+".tsr");
							signatureOcspResponseFile = new File(documentName+".ors");
							evidenceRecordFile = new File(documentName+".ers");
							// The document is the signature path minus the embedded-signature
							// extension, e.g. "doc.pdf.p7s" gives "doc.pdf".
							if (sigDocFile.exists()) {
								documentIsAttachment = !sigDocFile.isDirectory();
							} else {
								// look for exactly one other file with the same base name
								sigDocFile = null;
								documentName = null;
								final File parentDirectory = file.getParentFile();
								final File[] fileList = null == parentDirectory ? null : parentDirectory.listFiles();
								final int fileListSize = null == fileList ? 0 : fileList.length;
								final String signatureFileNameStemWithoutExt = EnvPathUtils.stripExtension(fileName);
								
								for (int i = 0; i < fileListSize; i++) {
									final File candidate = fileList[i];
									
									if (candidate.isFile()) {
										final String candidateName = candidate.getName();

										// Timestamp and OCSP files with the same base name are not
										// document candidates.
										if (
												!fileName.equalsIgnoreCase(candidateName)
												&& !candidateName.endsWith(".tsr")
												&& !candidateName.endsWith(".ors")
												&& signatureFileNameStemWithoutExt.equalsIgnoreCase(EnvPathUtils.stripExtension(candidateName))
										) {
											
											if (null == documentName) {
												documentIsAttachment = true;
												sigDocFile = candidate;
												documentName = sigDocFile.getAbsolutePath();
											} else {
												// more than one candidate: the document is ambiguous
												documentIsAttachment = false;
												sigDocFile = null;
												documentName = null;
											}

										}

									}

								}
								if(null!=documentName) {
									signatureTimestampFile = new File(documentName+".tsr");
									signatureOcspResponseFile = new File(documentName+".ors");
									evidenceRecordFile = new File(documentName+".ers");
								}
							}
						}
						SignedData parser = null;
						boolean hasEncapsulatedDocument = false;
						
						// Only non-PDF, non-XML content is parsed as PKCS#7; parse failures are
						// ignored.
						if (null != sigCont && !StringUtil.isPdf(sigCont) && !StringUtil.isXml(sigCont, null)) {
							try {
								parser = new SignedData(sigCont);
								hasEncapsulatedDocument = null != parser.getContent3();
								// An encapsulated document comes from the signature, so no file is
								// attached.
								if (hasEncapsulatedDocument) {
									sigDocFile = null;
								}
							} catch (Exception ex) {
							}
						}
						
						if (!documentIsAttachment && !hasEncapsulatedDocument && null != parser) {
							try {
								documentName = parser.getSubjectName(0);
								if (null != documentName)  {
									sigRecord.setDocumentFileName(documentName);
									final File namedDocFile = new File(file.getParentFile(), documentName);
									// A document name from the signature is used only if it stays
									// inside the signature directory.
									if (isInDirectory(file.getParent(), namedDocFile.getPath())) {
										sigDocFile = namedDocFile;
									}
								}
							} catch (Exception ex) {
							}
						}
						
						if (null != sigDocFile && sigDocFile.exists()) {
							byte[] sigDocCont = null;
							FileInputStream sigDocCont2 = null;
							
							// Files under 10,000,000 bytes are read into memory; larger ones are
							// passed as a stream.
							if(sigDocFile.length() < 10000000) {
								Logger.info("Reading signed file into buffer");
								try {
									sigDocCont = readFileBytes(sigDocFile);
								} catch (Exception ex) {
									Logger.exception(ex);
								}
							} else {
								Logger.info("Keeping stream from signed file");
								try {
									sigDocCont2 = new FileInputStream(sigDocFile);
								} catch (FileNotFoundException exc) {
									Logger.exception(exc);
								}
								
							}
							
							sigRecord.setDocument(sigDocCont);
							sigRecord.setDocumentStream(sigDocCont2);
							sigRecord.setDocumentFileName(documentName);
        					sigRecord.setDocumentUrl(sigDocFile.getAbsolutePath());
						}
						
						if (null != signatureTimestampFile && signatureTimestampFile.exists()) {
    					
		        			try {
								byte[] tstCont = readFileBytes(signatureTimestampFile);
	        					sigRecord.setTimestamp(tstCont);
							} catch (SecSignerException ex) {
								Logger.exception(ex);
							}	
	        		
        				}
					
        				if (null != signatureOcspResponseFile && signatureOcspResponseFile.exists()) {
        					
		        			try {
								byte[] ocspResponse = readFileBytes(signatureOcspResponseFile);
	        					sigRecord.setOCSPResponseFirstSigner(ocspResponse);
							} catch (SecSignerException ex) {
								Logger.exception(ex);
							}	
            			
        				}
					
        				if (null != evidenceRecordFile && evidenceRecordFile.exists()) {
        					
		        			try {
								byte[][] evidenceRecords = new byte[1][];
								evidenceRecords[0] = readFileBytes(evidenceRecordFile);
								
								sigRecord.setEvidenceRecords(evidenceRecords);
									
							} catch (SecSignerException ex) {
								Logger.exception(ex);
							}	
	        		
        				}
        				
        				// Numbered records replace a single ".ers" record when at least one is
        				// found.
        				final String ersFileName = null != evidenceRecordFile ? evidenceRecordFile.getAbsolutePath() : null;
        				String basename = null != ersFileName ? EnvPathUtils.stripExtension(ersFileName) : null;
        				
        	 			if(null!=basename) {
        	 				// numbered evidence records: NAME_0.ers, NAME_1.ers, ...
       	    				int i = 0;
      	    				// First "doc.pdf_0.ers" is tried, then the base with one more
      	    				// extension removed, e.g. "doc_0.ers".
      	    				File ersFile = new File(basename + "_" + i + ".ers");
     	    				if (!ersFile.exists()) {
    	    					basename = EnvPathUtils.stripExtension(basename);
   	    						ersFile = new File(basename + "_" + i + ".ers");
     	    				}

        	 				final List<byte[]> evidenceRecordsList = new ArrayList<byte[]>();

    	    				while (ersFile.exists()) {
    	    					
    	    					try {
    	    						evidenceRecordsList.add(readFileBytes(ersFile));
    	    					} catch (SecSignerException ex) {
    	    						Logger.exception(ex);
    	    					}	
    	    					
    	    					i++;
    	    					ersFile = new File(basename + "_" + i + ".ers");
        						
        					}
        					
    	    				if (i > 0) {
    	    				
    	    					final byte[][] evidenceRecords = evidenceRecordsList.toArray(new byte[0][0]);
    	    					Logger.info("Found " + i + " evidence records.");
    	    					sigRecord.setEvidenceRecords(evidenceRecords);
        					
    	    				}
        	 			}
						
					}
					
				}
				
			} catch (final SecSignerException ex) {
				
				Logger.exception(ex);
				
			}
			
		}
		
		return sigRecord;
		
	}
	
	private final void setEmbedInSameFile(final boolean embedInSameFile) {
		this.embedInSameFile = embedInSameFile;
	}

	/**
	* Signs or verifies the files given by <code>args</code>.<br>
	* If the last argument names a ".secsignerwr" or ".secverifierwr" file, its content
	* is split into arguments which are passed to SecSignerWebStart or SecVerifierWebStart.
	* @param args The program arguments.
	*/
	public static void main(final String[] args) {
		SecSignerMain signerMain = null;
		try {
            final PropertyUtil properties = new PropertyUtil();
            properties.setProperty("log.fileactive", "on");
            properties.setProperty("log.filename", "secsigner.log");
            properties.setProperty("log.filenamealter", "on");
            properties.setProperty("log.maxlogtype", "60");
            final File logDirectory = new File(AbstractSecSigner.getWelroRenHome() + File.separator + ".welroren" + File.separator + "temp");
            logDirectory.mkdirs();
            new Logger(new GeneralOptions(properties), logDirectory, 50);

			boolean bWebStart = false, bWebVerify = false;

			if (args.length > 0) {
				String fileName = args[args.length - 1];
				Logger.info("SecSignerMain.main() last argument: " + fileName);

				// Quotes around the last argument are removed before the extension check.
				if (fileName.startsWith("\""))
					fileName = fileName.substring(1);
				
				if (fileName.endsWith("\""))
					fileName = fileName.substring(0, fileName.length() - 1);
					
				File inputFile = new File(fileName);
				fileName = inputFile.getCanonicalPath();
				Logger.info("SecSignerMain.main() last argument converted to canonical path "+fileName);
				
				bWebStart = fileName.endsWith(".secsignerwr");
				bWebVerify = fileName.endsWith(".secverifierwr");
				if (bWebStart || bWebVerify) {
					// The parameter file is read as UTF-8.
					final String params = new String(FileUtil.readFileBytes(fileName), StandardCharsets.UTF_8);
					// lines starting with "//" are comments; blank lines are removed;
					// whitespace outside of quotes separates the arguments
					String[] newArgs = params.replaceAll("(?m)^//.*$", "")
					                       .replaceAll("(?m)^[ \t]*\r?\n", "")
						                   .split("[\\s]+(?=([^\"]*\"[^\"]*\")*[^\"]*$)");

					// trim arguments and remove enclosing quotes
					final String[] oldArgs = newArgs;
					final List<String> newArgsList = new ArrayList<String>(oldArgs.length);
					for (String arg: oldArgs){
						arg=arg.trim();
						if (!arg.isEmpty()){
							if (arg.startsWith("\"") && arg.endsWith("\"")) {
								arg=arg.substring(1,arg.length()-1);
							}
							newArgsList.add(arg);
						}
					}
					newArgs = newArgsList.toArray(new String[0]);
					
					if (bWebStart) {
						SecSignerWebStart.main(newArgs);
					} else {
						SecVerifierWebStart.main(newArgs);
					}
				}
			}
			
			if (!bWebStart && !bWebVerify) {
				Logger.info("SecSignerMain.main() probably called by SecSigner.exe via the Windows explorer context menu.");
				signerMain = new SecSignerMain();
				signerMain.init(args, signerMain.createAdapter(args));
			}
			
		} catch (final Exception ex) {
            // Status 602 means the user cancelled; no error dialog is shown.
            if (ex instanceof SecSignerException && ((SecSignerException) ex).getStatus() == 602)
                Logger.warning("User has cancelled SecSigner process");
            else {
                Logger.exception(ex);
                final JFrame dialogFrame = new JFrame();
                final MessageDialog dialog = new MessageDialog(dialogFrame,
                        CertificateMessages.getMessage(24020024),
                        ex.toString());
                dialog.setVisible(true);
                dialogFrame.dispose();
            }
		} finally{
			if (null != signerMain){
				try{
					Logger.info("Closing SecSignerMain.");
					signerMain.close();
				}catch (Exception e1){
					Logger.exception(e1);
				}
			}
		}
		// The process always exits with code 0 here, so open windows do not keep it alive.
		System.exit(0);
	}

	public void init(final String[] args, String[] fileNames) throws IOException, SecSignerException {
		
		boolean encrypt = false;
		boolean pdf_sig = false;
		boolean xml_sig = false;
		boolean getEnCert = false;
		boolean encryptDataOnly = false;
		boolean verify = false;
		boolean verifyPdfA = false;
		boolean verifyCert = false;
		boolean embedInSamePdf = false;
		boolean embedded_sig = false;
		
		Properties properties = null;
		
		int ttl = 1;
		
		// without file names, wait for files from drag and drop
		while (ttl != 0) {
        	
			inputPath = null;
			
			final int len = null == fileNames ? 0 : fileNames.length;
			
			// A single empty argument counts the same as no argument.
			if (len < 1 || (len == 1 && fileNames[0].isEmpty())) {
				adapter.dragAndDrop(false);
			} else {
				ttl = 0;
				// Only the first input path is handled; further paths are read as certificate
				// files by readCertificates.
				if (null != fileNames && fileNames.length >= 1) {
					inputPath = fileNames[0];
				} else
					inputPath = null;
				Logger.info("Filename passed to SecSignerMain: " + inputPath);
			}

			if (null != inputPath) {
				// markers appended to the path select the operation
				if (inputPath.endsWith("!!!verifycert!!!")) {
					// The marker length is subtracted, e.g. "!!!verifycert!!!" has 16 characters,
					// so 17 also removes the one character before it ("~" when added by
					// parseArguments).
					inputPath = inputPath.substring(0, inputPath.length() - 17);
					verifyCert = true;
				}
				// Only one of the following markers is taken from the end of the path; a
				// "!!!verifycert!!!" marker may sit in front of it because it is stripped first.
				if (inputPath.endsWith("!!!encrypt!!!")) {
					inputPath = inputPath.substring(0, inputPath.length() - 14);
					encrypt = true;
				} else if (inputPath.endsWith("!!!embedinsd!!!")) {
					inputPath = inputPath.substring(0, inputPath.length() - 16);
					embedded_sig = true;
				}else if (inputPath.endsWith("!!!embedinsamepdf!!!")) {
					inputPath = inputPath.substring(0, inputPath.length() - 21);
					pdf_sig = true;
					embedInSamePdf = true;
				}else if (inputPath.endsWith("!!!embedinpdf!!!")) {
					inputPath = inputPath.substring(0, inputPath.length() - 17);
					pdf_sig = true;
				} else if (inputPath.endsWith("!!!embedinxml!!!")) {
					inputPath = inputPath.substring(0, inputPath.length() - 17);
					xml_sig = true;
				} else if (inputPath.endsWith("!!!saveEncryptCert!!!")) {
					getEnCert = true;
				} else if (inputPath.endsWith("!!!encryptDataOnly!!!")) {
					inputPath = inputPath.substring(0, inputPath.length() - 22);
					encryptDataOnly = true;
				} else if (inputPath.endsWith("!!!verify!!!")) {
					inputPath = inputPath.substring(0, inputPath.length() - 13);
					verify = true;
				} else if (inputPath.endsWith("!!!verifypdfa!!!")) {
					inputPath = inputPath.substring(0, inputPath.length() - 17);
					verifyPdfA = true;
				}
				
				final byte[][] encryptionCertificates = readCertificates(args);
				setEmbedInSameFile(embedInSamePdf);
				if (getEnCert) {
					adapter.saveEncryptCertificate();
				} else if (encryptDataOnly) {
					adapter.encryptFile(canonicalPath(inputPath));
				} else if (verifyPdfA) {
					verifyDocumentFiles(canonicalPath(inputPath));
				} else {
					// The canonical path is used so that checks on the name and parent directory
					// act on the resolved file.
					inputPath = canonicalPath(inputPath);
                    final File inputFile = new File(inputPath);
				
					if (inputFile.isDirectory()) {

						if (verify) {
							
							final File[] fileList = inputFile.listFiles();
							final List fileRecords = new ArrayList();
							
							final int fileListSize = null == fileList ? 0 : fileList.length;
							
							for (int i = 0; i < fileListSize; i++) {
								
								if (isSignedFileCandidate(fileList[i])) {
									final SignatureRecord record = loadSignatureRecordFromFile(fileList[i]);
									
									if (null != record) {
										fileRecords.add(record);
									}
									
								}
									
							}
							
							verifyRecords((SignatureRecord[])fileRecords.toArray(new SignatureRecord[0]));
							
						} else {
							
							signDirectory(
								inputFile, 
								encrypt, 
								pdf_sig, 
								xml_sig,
								embedded_sig,
								encryptionCertificates,
								properties
							);
							
						}
        				
					} else {
						
						final boolean isEvidenceRecordFile = isEvidenceRecordFile(inputFile);
						
						if (verifyCert) {
							verifyFile(inputPath);
						} else if (verify || (isSignedFileCandidate(inputFile) && ! pdf_sig) || isEvidenceRecordFile) {
							final SignatureRecord[] records = new SignatureRecord[1];
							
							if (isEvidenceRecordFile) {
								final byte[][] candidates = new byte[][]{FileUtil.readFileBytes(inputFile)};
								final String[] candi = new String[]{inputPath};
								records[0] = new SignatureRecord();
								records[0].setEvidenceRecords(candidates);
								records[0].setEvidenceRecordFileNames(candi);
							} else {
								records[0] = loadSignatureRecordFromFile(inputFile);
								String name = inputPath.toLowerCase();
								// A name ending in "xml" is verified as an embedded XML signature
								// of an XML document.
								if(name.endsWith("xml")) {
									records[0].setSignatureFormatType(4);
									records[0].setDocumentType(SecSignerConstants.SIGNDATATYPE_XML);
								}
							} 

							// loadSignatureRecordFromFile returns null when the file does not
							// exist; then nothing is verified.
							if (null != records[0]) {
								verifyRecords(records);
							}
    				
						} else {
							signSingleFile(
								inputFile, 
								encrypt, 
								pdf_sig, 
								xml_sig,
								embedded_sig,
								encryptionCertificates
							);
							
						}
        		
					}
				
				}
        	
			}
			
        }
		
}	

	/**
	* Reads the encryption certificates from the second and third file name given in <code>args</code>.<br>
	* @param args Arguments passed to <code>SecSignerMain.main</code>.
	* @return The certificates read, an empty array if the first certificate cannot be read,
	* or <code>null</code> if fewer than two file names are given or the second certificate cannot be read.
	*/
	private final byte[][] readCertificates(final String[] args) {
		
		byte[][] encryptionCertificates = null;
		final String[] files = parseArguments(args, null);
		
		// The first path is the document; certificates start at the second path.
		if(files != null && files.length >= 2) {
						
			try {
				final byte[] primaryCert = FileUtil.readFileBytes(files[1]);
				
				if (files.length >= 3) {
					
					try {
						
						final byte[] appendix = FileUtil.readFileBytes(files[2]);
						
						encryptionCertificates = new byte[][]{primaryCert, appendix};
						
					} catch (final Exception exc) {
						
						// If the second certificate cannot be read, the result stays null.
						Logger.info("Error: Could not read certificate from file '" + files[2]+ "': " + exc);
						
					}
					
				} else {
					
					encryptionCertificates = new byte[][]{primaryCert};
					
				}
				
			} catch (final Exception exc) {
				
				// An unreadable first certificate yields an empty array instead of null.
				return new byte[0][];
				
			}
			
		}
		
		return encryptionCertificates;
		
	}
	
    /**
	* Parses the input arguments and separates them in paths and options.<br>
	* "-in" and "-out" select whether following paths are input paths or the output path.
	* "-base64" marks the next path as Base64 encoded.
	* "-embedded" and "-pdf" append the regarding marker to the next input path.
	* Other arguments that start with '-' are options.
	* The option fragment before the first '=' character is accepted as key in a properties file.
	* The option fragment after the first '=' character is accepted as value in a properties file.
	* Example:
	* <code>arg[0]="-add.param1=someValue"</code> will be transformed as key-value pair:
	* <ul>
	* 	<li>Key: 'add.param1'</li>
	* 	<li>Value: 'someValue'</li>
	* </ul>
	* @param args The input arguments.
	* @param properties Can be used to pass runtime options. If <code>null</code> only the paths are returned. 
	* @return Array containing the input paths.
	*/
	private final String[] parseArguments(final String[] args, Properties properties) {

		if (null == args) return null;

		final List retVal = new ArrayList();
		boolean inputSequence = true;
		boolean base64 = false;
		// A marker set by "-embedded" or "-pdf" is appended to the next input path only, then
		// cleared.
		String pathExtension = "";
        
		for (int i = 0; i < args.length; i++) {
			
			if (args[i].equalsIgnoreCase("-in")) {
				inputSequence = true;
			} else if (args[i].equalsIgnoreCase("-out")) {
				inputSequence = false;
			} else if (args[i].equalsIgnoreCase("-base64")) {
				base64 = true;
			} else if (args[i].equalsIgnoreCase("-embedded")) {
				pathExtension = "~!!!embedinsd!!!";
			} else if (args[i].equalsIgnoreCase("-pdf")) {
				pathExtension = "~!!!embedinpdf!!!";
			} else if (args[i].startsWith("-")) {
				final int equalPos = args[i].indexOf('=');

				// A key must have at least two characters after the "-" and a non-empty value,
				// e.g. "-ab=1" has '=' at 3; "-a=1" is rejected.
				if (null != properties && equalPos > 2 && equalPos < args[i].length() - 1)
					properties.setProperty(
							args[i].substring(1, equalPos),
							args[i].substring(equalPos + 1)
							);
				else {
					Logger.error("Option " + args[i] +" is not supported.");
				}
			} else {
                // a path, Base64-decoded if "-base64" preceded it
                String inputPath = null;
				try {
                    if (base64)
                        inputPath = new String(Base64Codec.decode(args[i]), StandardCharsets.UTF_8);
                    else
                        inputPath = args[i];
                } catch (Exception e) {
                    Logger.error("Base64 decoding of the parameter \"" + args[i] + "\" failed: " + e.getMessage());
                    Logger.exception(e);
                    // A path that fails Base64 decoding ends the process with exit code 3.
                    System.exit(3);
                }

                if (inputSequence) {
					retVal.add(inputPath + pathExtension);
                    pathExtension = "";
					base64 = false;
				} else {
					// Only the last path after "-out" is kept; it is consumed by the next
					// signature written.
					outputPath = inputPath;
					Logger.info("Target: " + outputPath);
					base64 = false;
				}
			}
		}

		// Options and "-out" paths are not part of the result.
		return (String[])retVal.toArray(new String[0]);
	}

}
