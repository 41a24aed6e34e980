package welroren.secsignersigg;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import welroren.common.PropertyUtil;
import welroren.smartcard.SmartCardRemovalListener;
import welroren.xml.dsig.XPathTransformFilter;

public class SignerFacade
implements CompletionListener, SignatureCallback, SignatureDialogCallback
{
    
    private SignerApplication core;

    private ConfigOptions config;
    
    private Window parentWindow;
    private ParentWindowListener windowListener;
    private boolean ownsWindow;
    
    private JPanel panel;

    private Boolean cachedFlag;

    private SecSignerInitResult initResult;

    private FlagHolder signResult;

    private SecSignerVerifyResult verifyResult;
    
    private WaitState waitLock = new WaitState();
    
    /** Used to ensure that there is only one SecSignerFacade instance.
     */
    private static int activeCount;

    private boolean closed;
    
    /**
     * Creates a new SecsignerFacade object to sign data and verify signatures.
     * To initialize the sign units and do the signing (sign, verify) methods,
     * call the {@link #initSignUnits(Properties, Window, boolean)} method.
     *    
     * @param parentWindow used to calculate the position of desired dialog windows. Can be null.
     * @param panel the component where the smart card dialog is shown.
     * @param properties information about the desired behavior of the object. The values here can be overwritten in {@link #initSignUnits(Properties, Window, boolean)}.
     * @param installationPath path to the installation of secsigner. Set this to ensure that the signer finds it's files.
     * @throws SecSignerException when the instance cannot be constructed (or has to be closed immediately).
     */
    public SignerFacade(Window parentWindow, JPanel panel,
           Properties properties, String installationPath) throws SecSignerException 
    {
        // The single-instance slot is taken before any check that can throw. If the constructor
        // fails afterwards, for example on null properties or a licence failure, close() is never
        // reached and the slot is never released, so later constructions keep failing.
        acquireInstance();
        Logger.logInfo("SecSignerFacade.<init> pw=" + parentWindow + 
            ", pa=" + panel + ", pr=" + properties + ", ip=" + installationPath);
        
        this.parentWindow = parentWindow;
        this.panel = panel;
        
        if(parentWindow == null) 
        {
            Logger.logInfo("Parent window in SecSigner constructor is null. Thus, it has to be supplied in each following method call.");
        }
        
        Objects.requireNonNull(properties, "properties parameter is null");
        
        try {
            // The properties are cloned so that later changes by the caller do not affect the
            // core.
            core = new SignerApplication((Properties)properties.clone(), installationPath, new DialogFactoryImpl());
        } catch(ServiceException ex) {
            throw new SecSignerException(ex.getCode(), ex.getMessage());
        }
        
        config = core.getSettings();
        // Without a parent window no listener is attached, so closing the caller's window cannot
        // cancel a wait.
        if(parentWindow != null) {
            windowListener = new ParentWindowListener();
            parentWindow.addWindowListener(windowListener);
        }
        initialize(installationPath);
    }

    private static synchronized void acquireInstance()
    throws SecSignerException {
        // At most one facade may be open at a time; a second construction throws until close() has
        // run.
        if(0 < activeCount) {
            throw new SecSignerException(CertificateMessages.getMessage(10600025));
        }
        activeCount++;        
    }

    private static synchronized void releaseInstance() {
        activeCount--;
    }

    private final void ensureOpen()
    throws SecSignerException {
        if(this.closed) {
            throw new SecSignerException(CertificateMessages.getMessage(10600024));
        }
    }
    
    /**
     * Tries to access the sign units and initiates them at this instance of SecSignerFacade.
     * If a non-empty properties-object p is given, the p-values are used instead of
     * the installation's default values for this method call.
     * New instances of SignerFacade are still initialized with the default values even when an 
     * object p is given in this method.
     * 
     * @param properties - changed configuration settings for the current class
     * @param window - the source window for this dialog
     * @param modal - specifies if this dialog is modal or not
     * @return the result of the operation
     * @throws SecSignerException - if the initialization could not be done properly.
     */
    public final synchronized SecSignerInitResult initSignUnits(Properties properties, Window window, boolean modal)
    throws SecSignerException
    {
        Logger.logInfo("SecSignerFacade.initSignUnits ap=" + properties + ", m=" + modal);
        return initSignUnitsInternal(properties, window, modal, true);
    }
    
    public final synchronized SecSignerInitResult initSignUnitsInternal(Properties properties, Window window, boolean modal, boolean validate)
    throws SecSignerException 
    {
        
        ensureOpen();
        
        Logger.logInfo("SecSignerFacade.initSignUnits ap=" + properties + ", m=" + modal + ", v=" + validate);
        
        this.initResult = null;
        
        // are there new values?
        if(null != properties && !properties.isEmpty())
        {
            // apply new config values as default for now
            core.getSettings().setPriorityProperties(properties);
        }
              
     
        // validate is passed straight through as the prompt-on-denial flag. The public
        // initSignUnits always passes true.
        core.setPromptOnDenial(validate);
        createPinDialog(window, modal).showInitDialog(core, this);
        
        // State 0 makes cancel() call onCancel(), which supplies an empty SecSignerInitResult that
        // ends this wait. An interrupt is logged and the thread keeps waiting, so only a result
        // ends the loop.
        synchronized(waitLock) {
            waitLock.state = 0;
            while(null == this.initResult) {
                try{
                    waitLock.wait();
                } catch(InterruptedException ex) {
                    Logger.logInfo("Wait for result finished in initSignUnits");
                }
            }
        }
        
        // restore old configuration
        if(null != properties && !properties.isEmpty())
        {
            core.getSettings().setPriorityProperties((Properties)null);
        }
        // When throwIfError throws, the restore above has already run, so overrides never outlive
        // this call.
        this.initResult.throwIfError();
        return this.initResult;
    }
    
    public final boolean isAnySignUnitAvailable()
    throws SecSignerException {
        
        ensureOpen();
        
        Logger.logInfo("SecSignerFacade.isAnySignUnitAvailable");

        return core.isDeviceAvailable();
    }

    /**
     * Signs one or more {@link SignatureRecord}s.
     * 
     * @param signatureRecords array of objects that contains information about the signing
     * @param encryptionCerts optional X.509 certificates in DER-format for encryption, this can be null
     * @param sigKey optional signing key for the signature, this can be null
     * @param sigCert optional X.509-certificate in DER-format for signing, this can be null
     * @param prAttrCerts optional X.509 attribute certificates in DER-format, this can be null
     * @param window optional source window for the created signing dialog
     * @param modal specifies if this dialog is modal or not
     * @param prompt if true, the signing dialog is kept on top of other windows
     * @throws SecSignerException if signing couldn't be completed properly
     * @see SignatureRecord
     */
    public final synchronized void sign(SignatureRecord[] signatureRecords, byte[][] encryptionCerts,
            byte[] sigKey, byte[] sigCert, byte[][] prAttrCerts, Window window, boolean modal, boolean prompt) 
    throws SecSignerException {
        ensureOpen();
        Logger.logInfo("SecSignerFacade.sign dts=" + 
                ((null == signatureRecords? "null" : signatureRecords.length + "")) + " [sr], " +
                ((null == encryptionCerts? "null" : encryptionCerts.length + "")) + " [cc], " +
                ((null == sigKey? "null" : sigKey.length + "")) + " [sk], with" + 
                ((null == sigCert? "null" : sigCert.length + "")) + " [sc], with" +
                ((null == prAttrCerts? "null" : prAttrCerts.length + "")) + " [ac]");
        // Consistency checks for the input data:
        
        int recordCount = (null == signatureRecords)? 0 : signatureRecords.length;
        
        // Passing any non-null encryptionCerts array, even an empty one, switches encryption on
        // and triggers the checks below.
        boolean encrypt = (null != encryptionCerts);
        
        // Can encryption be enabled at all?
        if(encrypt && !this.config.isEncryptAllowed() ) {
            throw new SecSignerException("Encryption is not enabled");
        }
        
        for(int idx = 0; idx < recordCount; ++idx) {
            SignatureRecord signRecord = signatureRecords[idx];
            // Null records are skipped in validation but still counted in recordCount against the
            // record limit.
            if(null == signRecord) {
                Logger.logTrace("Signature record[" + idx + "] is null");
                continue;
            }
            int type = signRecord.getSignatureFormatType();
            Logger.logTrace("Signature record[" + idx + "]: SignatureFormatType=" + type);
            
            if(encrypt) {
                // signature formats Type-3 and Type-4 cannot be combined with encryption:
                if(type == 3) 
                {
                    throw new SecSignerException(2011, CertificateMessages.getMessage(94000200));
                } 
                else if(type == 4) 
                {
                    throw new SecSignerException(2011, CertificateMessages.getMessage(94000201));
                }
            }
            byte[] document = signRecord.getDocument();
            boolean hasDocument = (null != document); 
            if(hasDocument) 
            {
                // Content checks run only when document bytes are present. Documents given by URL,
                // file name or stream are not validated here.
                if(type == 3 && !StringUtil.isPdf(document) ) 
                {
                    throw new SecSignerException(-1, CertificateMessages.getMessage(94000204));
                } 
                else if(type == 4 && !StringUtil.isXml(document, null)) 
                {
                    throw new SecSignerException(-1, CertificateMessages.getMessage(94000205));
                } 
                else if(type == 6 && !StringUtil.isTiff(document)) 
                {
                    throw new SecSignerException(-1, CertificateMessages.getMessage(94000206));
                } 
            }
            
            
            Logger.logTrace("Signature record[" + idx + "]: document=" + (hasDocument? 
                    (document.length + " [bytes]") : "null"));
            Logger.logTrace("Signature record[" + idx + "]: documentFileName=" + signRecord.getDocumentFileName());
            Logger.logTrace("Signature record[" + idx + "]: documentFileNameExtension=" + signRecord.getDocumentFileNameExtension());
            Logger.logTrace("Signature record[" + idx + "]: documentType=" + signRecord.getDocumentType());
            Logger.logTrace("Signature record[" + idx + "]: charset=" + signRecord.getCharset());
            Logger.logTrace("Signature record[" + idx + "]: includeSignatureIntoPDF=" + signRecord.getIncludeSignatureIntoPDF());
            Logger.logTrace("Signature record[" + idx + "]: includeSignersCertificate=" + signRecord.getIncludeSignersCertificate());
            Logger.logTrace("Signature record[" + idx + "]: documentUrl=" + signRecord.getDocumentUrl());
            Logger.logTrace("Signature record[" + idx + "]: documentStream is " + ((null == signRecord.getDocumentStream())? "" : "not ") + "null");
            byte[] signature = signRecord.getSignature();
            Logger.logTrace("Signature record[" + idx + "]: signature=" + ((null == signature)? "null" : 
                (signature.length + " [bytes]")));
            Logger.logTrace("Signature record[" + idx + "]: signatureFileName=" + signRecord.getSignatureFileName());
            Logger.logTrace("Signature record[" + idx + "]: signatureUrl=" + signRecord.getSignatureUrl());
            byte[] oldSignature = signRecord.getOldSignature();
            Logger.logTrace("Signature record[" + idx + "]: oldSignature=" + ((null == oldSignature)? "null" : 
                (oldSignature.length + " [bytes]")));
            byte[][] evidences = signRecord.getEvidenceRecords();
            Logger.logTrace("Signature record[" + idx + "]: evidenceRecords=" + ((null == evidences)? "null" : 
                evidences.length + " [byte arrays]"));
            Logger.logTrace("Signature record[" + idx + "]: hashAlgorithm=" + signRecord.getHashAlgorithm());
            Logger.logTrace("Signature record[" + idx + "]: pssPadding=" + signRecord.isPssPadding());
            Logger.logTrace("Signature record[" + idx + "]: professionInfo=" + signRecord.getSignersProfessionInfo());
            Logger.logTrace("Signature record[" + idx + "]: description=" + signRecord.getDescription());
            String xmlDSigNameSpaceName = signRecord.getXmlDSigNameSpaceName();
            Logger.logTrace("Signature record[" + idx + "]: xmlDSigNameSpaceName=" + xmlDSigNameSpaceName);
            Logger.logTrace("Signature record[" + idx + "]: signatureID=" + signRecord.getSignatureID());
            Logger.logTrace("Signature record[" + idx + "]: xmlDSigReferenceUri=" + signRecord.getXmlDSigReferenceUri());
            String xmlDSigNodePath = signRecord.getXmlDSigNodePath();
            Logger.logTrace("Signature record[" + idx + "]: xmlDSigNodePath=" + xmlDSigNodePath);
            XPathTransformFilter[] xmlDSigTransformFilters = signRecord.getXmlDSigTransformFilter();
            Logger.logTrace("Signature record[" + idx + "]: xmlDSigTransformFilter=" + Arrays.toString(xmlDSigTransformFilters));
            Logger.logTrace("Signature record[" + idx + "]: pdfAnnotation=" + signRecord.getPDFAnnotation());
            // Any XMLDSig setting (namespace, node path or transform filters) is only accepted
            // when the format type is 4.
            if(null != xmlDSigNameSpaceName || null != xmlDSigNodePath || null != xmlDSigTransformFilters)
            {
                // XMLDSig settings are only allowed with format type 4:
                if(type != 4) {
                    throw new SecSignerException(-1, CertificateMessages.getMessage(94000203));
                }
            }
        }
        
        // The record-count limit is waived in evaluation mode and when working for the archive.
        // When it applies, the error dialog is shown before the exception is thrown, with error
        // code 15.
        if( !isEvaluationMode() && !core.isWorkingForSecArchive() &&
             (recordCount > getRecordLimit())
         ) {
            String message = CertificateMessages.getMessage(90000062);
            Logger.logError(message);
            Window sWindow = (null != window)? window : getParentWindow(true);
            // A window that is neither a Frame nor a Dialog fails here with ClassCastException.
            // The same cast pattern is used in every dialog factory below.
            MessageDialog dia = (sWindow instanceof Frame)? 
                    new MessageDialog((Frame)sWindow, message) :
                    new MessageDialog((Dialog)sWindow, message);
            dia.setVisible(true);
            throw new SecSignerException(15, message);
        }
        
        // !!
        // "Every method, which return a value or modifies the input array, uses a copy !!!"
        // !!
        final SignatureRecord[] cloneSigRecordsArray = copyRecords(signatureRecords);
        final byte[][] cloneEncryptionCerts = copyCertificates(encryptionCerts);
        final byte[] cloneSigKey = ArrayUtils.copyBytes(sigKey);
        final byte[] cloneSigCert = ArrayUtils.copyBytes(sigCert);
        final byte[][] clonePrAttrCerts = copyCertificates(prAttrCerts);
        
        SignatureDialogController dialogFactory = createSignDialog(window, modal, prompt);
        this.signResult = null;

        String excludeFilter = this.core.getSettings().getFilenameFilterExclude();
        final ExtensionFileFilter excludeExtensionFilter = 
                (null == excludeFilter)? null : new ExtensionFileFilter(excludeFilter);
        final boolean hasExcludeFilter = (null != excludeExtensionFilter);
        
        // saveEventually is true for records that carry document bytes in memory. Those records
        // are skipped when writing signature files later, so a signature file is only written for
        // documents that are named by URL or file name.
        final boolean[] saveEventually = new boolean[recordCount];
        for(int i = 0; i < saveEventually.length; ++i) {
            SignatureRecord rec = cloneSigRecordsArray[i];
            // The exclude check that follows calls rec.getDocumentFileName() without a null check,
            // so a null record combined with an active filename filter throws
            // NullPointerException.
            saveEventually[i] = null != rec && null != rec.getDocument();
            if(hasExcludeFilter) {
                String file2Sign = rec.getDocumentFileName();
                if(null == file2Sign) {
                    file2Sign = rec.getDocumentUrl();
                }
                // The file name is preferred over the URL here, while writing the signature file
                // below prefers the URL over the file name.
                if(null != file2Sign && excludeExtensionFilter.matchesExtension(file2Sign)) {
                    throw new SecSignerException("File name '" + file2Sign +
                        "' is not accepted by configuration 'welroren.filenamefilter.exclude'.");
                }
            }
        }
        
        try {
            dialogFactory.loadSignatureRecords(core, this, cloneSigRecordsArray, cloneEncryptionCerts,
                cloneSigKey, cloneSigCert, clonePrAttrCerts);
        } catch(ServiceException ex) {
            Logger.logException(ex);
            throw new SecSignerException(ex.getCode(), ex.getMessage());
        }
        
        // Signature files are written right after loadSignatureRecords returns, before the wait
        // loop below. Write errors are only logged and never fail the sign call.
        if(null != cloneSigRecordsArray) {
            // write signatures to files, if document is file system object:
            for(int idx = 0; idx < saveEventually.length; ++idx) {
                if(saveEventually[idx]) {
                    continue;
                }
                SignatureRecord rec = cloneSigRecordsArray[idx];
                if(null == rec) {
                    continue;
                }
                byte[] signature = rec.getSignature();
                if(null == signature) {
                    continue;
                }
                
                String file4Signature = rec.getDocumentUrl();
                if(null == file4Signature) {
                    file4Signature = rec.getDocumentFileName();
                }
                if(null != file4Signature) {
                    int type = rec.getSignatureFormatType();
                    String sigFile = null;
                    switch(type) {
                        // default comes first in the switch, but Java still picks the matching
                        // case label, so types 3 to 6 use their own suffix and every other type
                        // uses the default suffix.
                        default: sigFile = file4Signature + this.config.getPkcs7SignatureExtension(); 
                            break;
                        case 3: sigFile = 
                            EnvPathUtils.stripExtension(file4Signature) + this.config.getPdfSignatureExtension();
                            break;
                        case 4: sigFile = 
                            EnvPathUtils.stripExtension(file4Signature) + this.config.getXmlSignatureExtension();
                            break;
                        case 5: sigFile = file4Signature +
                            this.config.getEmbeddedPkcs7SignatureExtension();
                            break;
                        case 6: sigFile = 
                            EnvPathUtils.stripExtension(file4Signature) + this.config.getTiffSignatureExtension();
                            break;
                    }
                    try {
                        FileUtils.writeFile(sigFile, signature);
                    } catch(Exception ex) {
                        Logger.logInfo("Could not write signature to '" + sigFile + "': " + ex);
                    }
                }
            }
        }
        
        // State 1 routes cancel() to reset(), which produces a FlagHolder(true), and that is
        // turned into error 602 below.
        synchronized(waitLock) {
            waitLock.state = 1;
            while(null == this.signResult) {
                try{
                    waitLock.wait();
                } catch(InterruptedException ex) {
                    Logger.logInfo("Wait for result finished in sign");
                }
            }
        }

        // Both the clones and the caller's records are closed. copyRecords hands the same
        // StreamData to each clone, so the same stream may be closed twice.
        if(this.config.isCloseDocumentStreams()) {
            closeDocumentStreams(cloneSigRecordsArray);
            closeDocumentStreams(signatureRecords);
        }
        
        // A true flag comes only from reset(), which means cancel or abort. addSignatures sets it
        // to false.
        if(this.signResult.isFlag()) {
            throw new SecSignerException(602, CertificateMessages.getMessage(94000100));
        }

        // set signature results in given signatures:
        copyValuesBack(signatureRecords, cloneSigRecordsArray);
        Arrays.fill(cloneSigRecordsArray, null);
    }

    
    /**
     * Verifies an array of {@link SignatureRecord}s. For this, a dialog is shown. 
     * Note: the property "filenamefilter.exclude" does not apply to this method.
     * 
     * @param signatureRecords an array of objects that may contain signatures 
     * to be verified.
     * @param encryptionCertificates an array of encryption certificates
     * (in DER format) or null.
     * @param archiveMode archive mode flag.
     * @param offlineData if true, then all verification is done locally. If false,
     *        then OCSP or CRL access is done if required.
     * @param ocspCheckMode validates the signer's certificate by OCSP to check for revocation.
     * @param window the source window for the created verification dialog.
     * @param modal if true, then the dialog will be shown as a modal dialog.
     * @return the result of the verification.
     * @throws SecSignerException if verifying could not be completed properly.
     */
    public final SecSignerVerifyResult verify(SignatureRecord[] signatureRecords, 
            byte[][] encryptionCertificates, boolean archiveMode, 
            boolean offlineData, boolean ocspCheckMode, 
            Window window, boolean modal)
    throws SecSignerException 
    {
        ensureOpen();
        
        Logger.logInfo("SecSignerFacade.verify sigReca=" + signatureRecords +
            ", esc=" + encryptionCertificates + ", as=" + archiveMode + 
            ", ofd=" + offlineData + ",oscpm=" + ocspCheckMode + ", m=" + modal);
        
        SignatureWindow dialogFactory = createVerifyDialog(window, modal);

        // !!
        // "Every method, which return a value or modifies the input array, uses a copy !!!"
        // !!
        return verifyInternal(dialogFactory, signatureRecords, false, encryptionCertificates,
            archiveMode, offlineData, ocspCheckMode, false, false);
    }

    
    /**
     * validates the given X.509 certificate in DER format. 
     * 
     * @param certificate the X.509-certificate that is encoded in DER-format
     * @param window source window for the created verification dialog
     * @param modal specifies if this dialog is modal or not
     * @return validation result
     * @throws SecSignerException if validation could not be completed properly.
     */
    public final synchronized SecSignerVerifyResult verifyCertificate(byte[] certificate, Window window, 
            boolean modal) 
    throws SecSignerException {
        ensureOpen();
        
        Logger.logInfo("SecSignerFacade.verifyCertificate cert=" + certificate + ", m=" + modal);

        SignatureWindow dialogFactory = createVerifyDialog(window, modal);

        // The dialog is created before this null check, so a null certificate leaves an unused
        // dialog or frame behind.
        Objects.requireNonNull(certificate, "Certificate to be verified is null.");
        
        this.verifyResult = null;
        this.signResult = null;
        
        final byte[][] clonedCerts = new byte[1][];
        clonedCerts[0] = certificate.clone();
        
        // Certificate verification uses one empty record as a placeholder; the certificate itself
        // travels in clonedCerts.
        final SignatureRecord[] emptyArray = new SignatureRecord[1];
        emptyArray[0] = new SignatureRecord();
        
        dialogFactory.initialize(this.core, this, null, emptyArray, 
                false, clonedCerts, false, false, false, false);
        synchronized(waitLock) {
            waitLock.state = 2;
            while(null == this.verifyResult) {
                try{
                    waitLock.wait();
                } catch(InterruptedException ex) {
                    Logger.logInfo("Wait for result finished in verify");
                }
            }
        }
        
        return this.verifyResult;
    }
    
    
    /**
     * Performs a PDF/A compliance check.
     * 
     * @param signatureRecords an array of objects that may contain signatures 
     * @param window the source window for the created verification dialog.
     * @param modal if true, then the dialog will be shown as a modal dialog.
     * @return the result of the check.
     * @throws SecSignerException if the check could not be completed properly.
     */
    public final SecSignerVerifyResult verifyPDFACompliance(SignatureRecord[] signatureRecords,   
            Window window, boolean modal)
    throws SecSignerException {
        ensureOpen();
        
        Logger.logInfo("SecSignerFacade.verifyPDFACompliance sca=" + signatureRecords + 
            ", m=" + modal);
        
        SignatureWindow dialogFactory = createVerifyDialog(window, modal);
        return verifyInternal(dialogFactory, signatureRecords, false, (byte[][])null, 
                true, 
                false, // offlineData
                false, // ocspCheckMode
                true,  // pdfaCheck
                false); // dragAndDrop
    }
    

    /** Decrypts the given record.
     * @param signatureRecord a record that represents an encrypted document to be
     * decrypted.
     * @param offlineData if true, then all verification is done locally. If false,
     *        then OCSP or CRL access is done if required.
     * @param window the source window for the created verification dialog.
     * @param modal if true, the dialog is shown modal.
     * @return the result of the decryption.
     * @throws SecSignerException if decrypting or verifying could not be completed properly.
     */
    public final SecSignerVerifyResult decryptRecord(SignatureRecord signatureRecord,
            boolean offlineData, Window window, boolean modal)
    throws SecSignerException {
        SignatureRecord[] sca = {signatureRecord};
        return decrypt(sca, offlineData, window, modal);
    }
    
    /**
     * Decrypts an array of {@link SignatureRecord}s. For this, a dialog is shown.
     * 
     * @param signatureRecords an array of objects that may be encrypted. 
     * @param offlineData if true, then all verification is done locally. If false,
     *        then OCSP or CRL access is done if required.
     * @param window the source window for the created verification dialog.
     * @param modal if true, then the dialog will be shown as a modal dialog.
     * @return the result of the verification result.
     * @throws SecSignerException if decrypting or verifying could not be completed properly.
     */
    public final SecSignerVerifyResult decrypt(SignatureRecord[] signatureRecords,
           boolean offlineData, Window window, boolean modal) 
    throws SecSignerException {
        ensureOpen();
        
        Logger.logInfo("SecSignerFacade.decrypt sc=" + signatureRecords + ", ofd= " + offlineData + ", m=" + modal);
        
        if(!this.config.isEncryptAllowed()) {
            throw new SecSignerException("Encryption is not enabled");
        }
        SignatureWindow dialogFactory = createVerifyDialog(window, modal);
        return verifyInternal(dialogFactory, signatureRecords, 
                true, (byte[][])null, false, 
                offlineData,
                false, // ocspCheckMode 
                false, // pdfaCheck 
                false // dragAndDrop
        );
    }
    
    /**
     * Encrypts data for the given encryption certificates.
     * 
     * @param dataFileName the name of the data to be encrypted. If the data is loaded
     * by a file selection dialog, the name of the selected file is used instead.
     * @param data the data to be encrypted. If this is null, then a file selection 
     * dialog allows to select a file for reading. This file is not changed.
     * @param encryptCertificates the encryption certificates. If this is null, then
     * a file selection dialog allows to load them.
     * @param window the source window for the created dialog.
     * @return the encrypted data.
     * @throws SecSignerException if encrypting could not be completed properly.
     */
    public final DocumentContent encryptDataOnly(
            String dataFileName, byte[] data,
            byte[][] encryptCertificates, Window window)
    throws SecSignerException 
    {
        ensureOpen();
        
        Logger.logInfo("SecSignerFacade.encryptDataOnly, d=" + data + ",c=" +
                encryptCertificates);

        if(!this.config.isEncryptAllowed()) {
            throw new SecSignerException("Encryption is not enabled");
        }
        
        // Input data is cloned so that the core never changes the caller's array. With no data,
        // the user picks a file after seeing an information dialog.
        byte[] dataClone = (null == data)? null : data.clone();

        String fileName = dataFileName;
        
        if(null == dataClone)
        {
            // read file content
            Window sWindow = (null != window)? window : getParentWindow(true);
            MessageDialog dia = (sWindow instanceof Frame)? 
                    new MessageDialog((Frame)sWindow, CertificateMessages.getMessage(91000026), CertificateMessages.getMessage(10110002)) :
                    new MessageDialog((Dialog)sWindow, CertificateMessages.getMessage(91000026), CertificateMessages.getMessage(10110002));
            dia.setVisible(true);
            try {
                DocumentContent dokument = this.core.readDocument("*");
                dataClone = (dokument == null)? null : dokument.getContent();
                fileName = (dokument == null)? null : dokument.getName();
            } catch(ServiceException ex) {
                throw new SecSignerException(ex.getCode(), ex.getMessage());
            }
        }
        
        if(null == dataClone) {
            throw new SecSignerException("Error: Could not read data from file.");
        }

        byte[][] encryptCertClones = copyCertificates(encryptCertificates);
        if(null == encryptCertClones) 
        {
            Window sWindow = (null != window)? window : getParentWindow(true);
            MessageDialog dia = (sWindow instanceof Frame)? 
                    new MessageDialog((Frame)sWindow, CertificateMessages.getMessage(10110000), CertificateMessages.getMessage(10110001)) :
                    new MessageDialog((Dialog)sWindow, CertificateMessages.getMessage(10110000), CertificateMessages.getMessage(10110001));
           // The message dialog is shown on the event dispatch thread. invokeAndWait waits until
           // the dialog is done before the certificate file chooser opens.
           if(EventQueue.isDispatchThread()) {
                dia.setVisible(true);
            } else {
                try {
                    final MessageDialog fdia = dia;
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            fdia.setVisible(true);
                        }
                    });
                } catch(Exception ex) {
                    Logger.logException(ex);
                    throw new SecSignerException("Could not open the file-open-dialog to load encryption certificates: " + ex.getMessage());
                }
            }
            try {
                encryptCertClones = this.core.readFilesFromDialog("*.der");
            } catch(ServiceException ex) {
                throw new SecSignerException(ex.getCode(), ex.getMessage());
            }
            
        }
        if(null == encryptCertClones) {
            throw new SecSignerException("No encryption certificate(s) provided.");
        }
        
        try {
            // The result carries the encrypted bytes and the file name, which is the name of the
            // chosen file when the data was loaded from disk.
            return new DocumentContent(
                this.core.unwrapKey(dataClone, encryptCertClones), null, fileName);
        } catch(ServiceException ex) {
            Logger.logException(ex);
            throw new SecSignerException(ex.getCode(), "encryptDataOnly() failed: " + ex.getMessage());
        }
    }
    
    /**
     * Saves the first available encryption certificate to a file.
     * 
     * @throws SecSignerException if this facade is closed.
     */
    public final void saveEncryptCertificate()
    throws SecSignerException {
        ensureOpen();
        
        Logger.logInfo("SecSignerFacade.saveEncryptCertificate of first sign unit");

        // Serves as the owner window for the save dialog and for error messages. It is never
        // disposed.
        JFrame frame = new JFrame("SecSigner");
        frame.setSize(200, 34);
        frame.setVisible(true);
        try {
            this.core.setWindow(frame);
            this.core.refreshCertificates(false); 
            this.core.saveEncryptCertificate((SignUnit)null);
        } catch(Exception ex) {
            MessageDialog dia = new MessageDialog(frame, ex.getMessage());
            dia.setVisible(true);
        }
        
    }

    /**
     * Sets whether random bytes are collected.
     * 
     * @param flag true to collect random bytes
     * @throws SecSignerException - if this facade is closed
     */
    public final void setCollectRandom(boolean flag)
    throws SecSignerException {
        ensureOpen();
        
        Logger.logInfo("SecSignerFacade.setCollectRandom " + flag);
        
        this.core.setSilentMode(flag);
    }
    
    /**
     * Feeds the SecSigner with random values from outside. 
     * 
     * @param randomBytes the random values
     * @throws SecSignerException - if the bytes could not be processed properly
     */
    public final void feedRandomBytes(byte[] randomBytes)
    throws SecSignerException {
        ensureOpen();

        Logger.logInfo("SecSignerFacade.nextRandomBytes a=" + randomBytes);

        try {
            this.core.fillRandom(randomBytes);
        } catch(ServiceException ex) {
            throw new SecSignerException(ex.getCode(), ex.getMessage());
        }
    }
    
    /**
     * Returns the extended options of the current configuration.
     * 
     * @return the extension options
     * @throws SecSignerException - if this facade is closed
     */
    public final SecSignerExtOptions getExtOptions()
    throws SecSignerException {
        ensureOpen();
        return new SecSignerExtOptions(this.config);
    }
    
    /**
     * Signs the input data with the authentication key of the card.
     * 
     * @param clearData the data to be signed
     * @return the signed hashed data
     * @throws SecSignerException - if the signing failed
     */
    public final byte[] signWithAuthKey(byte[] clearData)
    throws SecSignerException {
        ensureOpen();
        Logger.logInfo("SecSignerFacade.signWithAuthKey of first sign unit h=" 
                + HexUtil.toHex(clearData));
        try {
            // Throws NullPointerException for null clearData, and that exception is not wrapped.
            return this.core.encrypt(clearData.clone());
        } catch(ServiceException ex) {
            throw new SecSignerException(ex.getCode(), ex.getMessage());
        }
    }
    
    /**
     * Get the signing certificate of the card.
     * 
     * @return the encoded signing certificate or null
     * @throws SecSignerException - if there was an error while getting the parameter
     */
    public final byte[] getSigningCert()
    throws SecSignerException
    {
        ensureOpen();
        Logger.logInfo("SecSignerFacade.getSigningCert of first sign unit");
        try {
            X509Cert cert = this.core.getSignCertificate();
            return (cert == null)? null : cert.getEncoded();
        } catch(Exception ex) {
            Logger.logException(ex);
            throw new SecSignerException("Cannot get signing cert: " + ex);
        }
    }
    
    /**
     * Get the authentication certificate.
     * 
     * @see #getSigningCert()
     * @return the authentication certificate from the card
     * @throws SecSignerException - if there was an error while getting the parameter
     */
    public final byte[] getAuthCert()
    throws SecSignerException 
    {
        ensureOpen();
        Logger.logInfo("SecSignerFacade.getAuthCert of first sign unit");
        try {
            X509Cert cert = this.core.getDefaultCertificate();
            return (cert == null)? null : cert.getEncoded();
        } catch(Exception ex) {
            Logger.logException(ex);
            throw new SecSignerException("Cannot get auth cert: " + ex);
        }
    }
    
    /**
     * Get the decryption certificate.
     * 
     * @see #getSigningCert()
     * @return the decryption certificate from the card
     * @throws SecSignerException - if there was an error while getting the parameter
     */
    public final byte[] getDecryptCert()
    throws SecSignerException
    {
        ensureOpen();
        Logger.logInfo("SecSignerFacade.getDecryptCert of first sign unit");
        try {
            X509Cert cert = this.core.getTimestampCertificate();
            return (cert == null)? null : cert.getEncoded();
        } catch(Exception ex) {
            Logger.logException(ex);
            throw new SecSignerException("Cannot get decrypt cert: " + ex);
        }
    }
    
    /**
     * Get an attribute certificate.
     * 
     * @see #getSigningCert()
     * @param certIdx - the index of the required attribute certificate
     * @return the required attribute certificate from the card
     * @throws SecSignerException - if there was an error while getting the parameter
     */
    public final byte[] getAttributeCert(int certIdx)
    throws SecSignerException 
    {
        ensureOpen();
        Logger.logInfo("SecSignerFacade.getAttributeCert i=" + certIdx);
        try {
            // An index out of range, or a null slot, ends up as a SecSignerException through the
            // generic catch.
            return this.core.getSlotInfo(certIdx).getEncoded();
        } catch (Exception ex) {
            Logger.logException(ex);
            throw new SecSignerException("Cannot get attrib cert: " + ex);
        }
        
    }
    
    /**
     * Get the number of attribute certificates.
     * 
     * @see #getSigningCert()
     * @return the number of attribute certificates
     * @throws SecSignerException - if there was an error while getting the parameter
     */
    public final int getAttributeCertCount()
    throws SecSignerException {
        ensureOpen();
        Logger.logInfo("SecSignerFacade.getAttributeCertCount");
        return this.core.getActiveSlot();
    }
    
    /**
     * Adds an attribute certificate.
     * 
     * @param licCert the attribute certificate
     * @throws SecSignerException - if the certificate cannot be added
     */
    public final void addAttributeCert(byte[] licCert) 
    throws SecSignerException {
        ensureOpen();
        Logger.logInfo("SecSignerFacade.addAttributeCert + ac=" + licCert);
        try {
            this.core.importLicence(licCert.clone());
        } catch(ServiceException ex) {
            throw new SecSignerException(ex.getCode(), ex.getMessage());
        }
    }
    
    /**
     * Prompts the user to enter the desired information for changing the user PIN
     * 
     * @param window the source window for the dialog
     * @param modal specifies if the dialog is modal or not
     * @throws SecSignerException when the PIN cannot be set
     */
    public final void changePin(Window window, boolean modal)
    throws SecSignerException {
        ensureOpen();
        Logger.logInfo("SecSignerFacade.changePin m=" + modal);
        runPinChange(createPinDialog(window, modal), 0);
    }
    
    /**
     * Prompts the user to enter the desired information for changing the transport PIN
     * 
     * @param window the source window for the dialog
     * @param modal specifies if the dialog is modal or not
     * @throws SecSignerException when the PIN cannot be set
     */
    public final void changeTransPin(Window window, boolean modal)
    throws SecSignerException {
        ensureOpen();
        Logger.logInfo("SecSignerFacade.changeTransPin m=" + modal);
        runPinChange(createPinDialog(window, modal), 2);
    }

    public final String getSignerName()
    throws SecSignerException {
        ensureOpen();
        SignUnit[] units = this.core.getCertificateEntries();
        // The signer name, serial, issuer and title accessors all read only the first certificate
        // entry and return null when there is none.
        if(null != units && 1 <= units.length) {
            return units[0].getSigningCert().getSubject().toString();
        }
        return null;
    }
    
    public final String getSignerSerial()
    throws SecSignerException {
        ensureOpen();
        SignUnit[] units = this.core.getCertificateEntries();
        if(null != units && 1 <= units.length) {
            return units[0].getSigningCert().getSerialNumber().toString();
        }
        return null;
    }
    
    public final String getSignerIssuer()
    throws SecSignerException {
        ensureOpen();
        SignUnit[] units = this.core.getCertificateEntries();
        if(null != units && 1 <= units.length) {
            return units[0].getSigningCert().getIssuer().toString();
        }
        return null;
    }

    public final String getSignerTitle()
    throws SecSignerException {
        ensureOpen();
        SignUnit[] units = this.core.getCertificateEntries();
        if(null != units && 1 <= units.length) {
            AbstractCard card = units[0].getCard();
            return (null == card)? null : card.getIssuer();
        }
        return null;
    }

    /**
     * Get the version hash of SecSigner.
     * 
     * @return the information about this Java-release of SecSigner
     * @throws SecSignerException - if there was an error while getting the parameter
     */
    public final String getVersionHash()
    throws SecSignerException
    {
        ensureOpen();
        Logger.logInfo("SecSignerFacade.getVersionHash");
        return SignerApplication.getVendorName();
    }
    
    /**
     * Get the information about the version of SecSigner.
     * 
     * @return the information about this Java-release of SecSigner
     * @throws SecSignerException - if there was an error while getting the parameter
     */
    public final String getVersion()
    throws SecSignerException
    {
        ensureOpen();
        Logger.logInfo("SecSignerFacade.getVersion");
        return SignerApplication.getVersionString();
    }
    
    /**
     * Get the version date of SecSigner.
     * 
     * @return the information about this Java-release of SecSigner
     * @throws SecSignerException - if there was an error while getting the parameter
     */
    public final String getVersionDate()
    throws SecSignerException
    {
        ensureOpen();
        Logger.logInfo("SecSignerFacade.getVersionDate");
        return SignerApplication.getBuildDate();
    }

    /**
     * Cancels the running operation.
     */
    public void cancel() {
        Logger.logWarning("SecSigner canceled.");
        // Each branch sets the result field that the matching wait loop polls and then notifies
        // waitLock, so a blocked initSignUnits, runPinChange, sign or verify call returns instead
        // of waiting forever. If nothing is waiting, the result field is still overwritten, and
        // the next operation clears it before it waits.
        switch(waitLock.state) {
            case 0:
                onCancel();
                break;
            case 1:
                reset();
                break;
            case 2:
                onFinished();
                break;
            default:
                Logger.logError("Cannot cancel SecSigner, because of " +
                        "an unknown wait type: " + waitLock.state);
        }
    }
    
    /**
     *  Closes the object for usage.
     */
    public final void close() {
        // Calling close() again does nothing, so releaseInstance is never called twice.
        if(this.closed) {
            return;
        }
        Logger.logInfo("SecSignerFacade.close");
        this.closed = true;
        // Release errors are ignored so that the window cleanup and the instance-slot release
        // always happen.
        try {
            this.core.release();
        } catch(Exception ex) {
            ; // no problem during close
        }
        if(null != this.parentWindow) {
            this.parentWindow.removeWindowListener(windowListener);
            windowListener = null;
            // Only a JFrame created by getParentWindow is disposed; a window supplied by the
            // caller is left open.
            if(this.ownsWindow) {
                Logger.logInfo("Disposing self-created parent window. " + this.parentWindow);
                parentWindow.dispose();
            } else {
                Logger.logInfo("Not disposing parent frame of external app.");
            }
        }
        this.core.dispose();
        this.core = null;
        this.config = null;
        Logger.closeInstance();
        // Released last, so a new facade can only be built once this one is fully torn down.
        releaseInstance();
    }

    /**
     * Adds a removal listener to the device.
     * 
     * @param scrl listener
     * @throws SecSignerException if this facade is closed
     */
    public final void addSmartCardRemovalListener(SmartCardRemovalListener scrl)
    throws SecSignerException {
        ensureOpen();
        Logger.logInfo("SecSignerFacade.addSmartCardRemovalListener l=" + scrl);
        this.core.addRemovalListener(scrl);
    }
    
    /**
     * Removes a removal listener from the device.
     * 
     * @param scrl listener
     * @throws SecSignerException if this facade is closed
     */
    public final void removeSmartCardRemovalListener(SmartCardRemovalListener scrl)
    throws SecSignerException {
        ensureOpen();
        Logger.logInfo("SecSignerFacade.removeSmartCardRemovalListener l=" + scrl);
        this.core.removeRemovalListener(scrl);
    }

    protected final void addSmartCardInsertionCertListener(
            SmartCardInsertionCertListener scrl)
    throws SecSignerException {
        ensureOpen();
        Logger.logInfo("SecSignerFacade.addSmartCardInsertionCertListener l=" + scrl);
        this.core.addInsertionListener(scrl);
    }
    
    /**
     * Three ways of hosting the dialog. If a panel exists, the dialog is embedded in it. If modal
     * is true, it runs in an owned JDialog. Otherwise it runs in a new standalone JFrame. Closing
     * with the window button is disabled, so the dialog itself must produce a result.
     */
    private final SmartCardDialogFactory createPinDialog(Window sWindow, boolean modal) {
        if(hasPanel()) {
            Window sourceWindow = (null != sWindow)? sWindow : getParentWindow(false);
            this.core.setWindow(sourceWindow);
            return new SmartCardDialogFactory(sourceWindow, this.panel);
        } else if(modal) {
            Window sourceWindow = (null != sWindow)? sWindow : getParentWindow(true);
            JDialog dialog = (sourceWindow instanceof Frame)?
                new JDialog((Frame)sourceWindow, modal) :
                new JDialog((Dialog)sourceWindow, modal);
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            this.core.setWindow(dialog);
            return new SmartCardDialogFactory(dialog);    
        } else {
            String frameTitle = this.config.getTitle();
            JFrame frame = new JFrame(frameTitle);
            frame.toFront();
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            this.core.setWindow(frame);
            return new SmartCardDialogFactory(frame);
        }
        
    }

    private final SignatureDialogController createSignDialog(Window sWindow, boolean modal, boolean prompt) {
        if(hasPanel()) {
            Window sourceWindow = (null != sWindow)? sWindow : getParentWindow(false);
            this.core.setWindow(sourceWindow);
            return new SignatureDialogController(sourceWindow, this.panel);
        } else if(modal) {
            Window sourceWindow = (null != sWindow)? sWindow : getParentWindow(true);
            JDialog dialog = (sourceWindow instanceof Frame)?
                new JDialog((Frame)sourceWindow, modal) :
                new JDialog((Dialog)sourceWindow, modal);
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            // prompt keeps the signing dialog above other windows. It has no effect in panel mode.
            dialog.setAlwaysOnTop(prompt);
            this.core.setWindow(dialog);
            return new SignatureDialogController(dialog);    
        } else {
            String frameTitle = this.config.getTitle();
            JFrame frame = new JFrame(frameTitle);
            frame.toFront();
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            frame.setAlwaysOnTop(prompt);
            this.core.setWindow(frame);
            return new SignatureDialogController(frame);
        }
    }
    
    private final SignatureWindow createVerifyDialog(Window sWindow, boolean modal) {
        if(hasPanel()) {
            Window sourceWindow = (null != sWindow)? sWindow : getParentWindow(false);
            this.core.setWindow(sourceWindow);
            return new SignatureWindow(sourceWindow, this.panel);
        } else if(modal) {
            Window sourceWindow = (null != sWindow)? sWindow : getParentWindow(true);
            JDialog dialog = (sourceWindow instanceof Frame)?
                new JDialog((Frame)sourceWindow, modal) :
                new JDialog((Dialog)sourceWindow, modal);
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            this.core.setWindow(dialog);
            return new SignatureWindow(dialog);    
        } else {
            String frameTitle = this.config.getTitle();
            JFrame frame = new JFrame(frameTitle);
            frame.toFront();
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            this.core.setWindow(frame);
            return new SignatureWindow(frame);
        }
    }
    
    private final void initialize(String installationPath)
    throws SecSignerException 
    {
        
        // If the licence check fails, the core is released and the constructor throws. The
        // instance slot taken in the constructor stays taken.
        try {
            this.core.checkLicence();
        } catch(ServiceException ex) {
            
            final String licText = core.getMessage(90000002);
            Logger.logError(licText);
            this.core.release();
            throw new SecSignerException(ex.getStatus(), licText + ": " + ex.getMessage());
        }
        final String licText = core.getMessage(90000001);
        Logger.logInfo(licText);
        Logger.logInfo("Version: " + getVersion() + " " + getVersionHash());
    
        // Goes through the public setter, which runs ensureOpen. That works because closed is
        // still false during construction.
        this.setCollectRandom(this.config.isCollectRandom());

        // force an update of the card stack
        this.core.downloadUpdates();
        this.core.reloadCertStack(false);
        
        String licencePath = this.core.getSettings().getLicence();
        if(!StringUtil.isNullOrEmpty(licencePath)) {
            try {
                byte[] content = null;
                // The path is first tried as a URL. A MalformedURLException, or any error while
                // loading, makes the code treat it as a file; relative paths are resolved against
                // installationPath when one is given.
                try {
                    new URL(licencePath);
                    Logger.logInfo("Licence file path " + licencePath + " is a URL.");
                    DocumentContent cont = new FileUtils().loadDocument((URL)null, licencePath);
                    content = cont.getContent();
                } catch(Exception ex) {
                    Logger.logInfo("Licence file path " + licencePath + 
                            " is not a URL and hence will be regarded as local file in SecSigner's installation path.");
                    File licenceFile = new File(licencePath);
                    if( ! licenceFile.isAbsolute() ) {
                        if(null != installationPath) {
                            File installPath = new File( installationPath );
                            licenceFile  = new File( installPath, licencePath ); 
                        }
                    }
                    content = FileUtil.readFileBytes( licenceFile );
                }
                // A bad licence file is only logged. Construction still succeeds.
                this.loadLicence(content);
            } catch (Exception ex) {
                Logger.logException(ex);
                Logger.logError("Could not use the licence file '" + licencePath 
                    + "': " + ex.getMessage());
            }
        }
        
        this.applyTiffSetting();
    }

    private final boolean hasPanel() {
        return null != this.panel;
    }

    /**
     * When create is true, a caller-supplied parent that is no longer displayable is replaced by a
     * new JFrame. Once replaced, ownsWindow is true and close() disposes the new frame. The
     * listener stays on the old window, and close() tries to remove it from the new one.
     */
    private final Window getParentWindow(boolean create) {
        if(null != this.parentWindow && !this.ownsWindow && create &&
              !this.parentWindow.isDisplayable()) {
            Logger.logInfo("Replacing sWindow " + this.parentWindow);
            this.parentWindow = null;
        }
        if(null == this.parentWindow) {
            this.ownsWindow = true;
            this.parentWindow = new JFrame();
        }
        return this.parentWindow;
    }
    
    protected final boolean isEvaluationMode() {
        // The evaluation flag is read from config once and cached for the life of the facade, even
        // if initSignUnits changes the settings later.
        if(null == this.cachedFlag) {
            this.cachedFlag = this.config.isEvaluationEnabled();
        }
        return this.cachedFlag;
    }
    
    private final void applyTiffSetting() {
        boolean flag = this.config.isTiffSigCreationEnabled();
        SmartCardUnitFactory.setDriverEnabled(flag);
    }

    protected final int getRecordLimit() {
        return this.config.getSignatureLimit();
    }
    
    public final void loadLicence(byte[] licenceArray)
    throws SecSignerException
    {
        try {
            Licence licence = new Licence(licenceArray);
            Date now = new Date();
            // A licence whose timestamp lies in the future is rejected.
            if(licence.getTimestamp().after(now)) {
                throw new SecSignerException("Licence invalid before " +
                    licence.getTimestamp());
            }
            ByteArrayOutputStream bos;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            ResourceJar resJar = null;
            ZipInputStream zis0 = new ZipInputStream(new ByteArrayInputStream(licence.getLicenceXml()));
            for(;;) {
                ZipEntry entry = zis0.getNextEntry();
                if (entry == null) {
                    break;
                }
                if (entry.isDirectory()) {
                    continue;
                }
                int pos = entry.getName().lastIndexOf('/');
                // Entries with no '/' at all, or with '/' only as the first character, are
                // ignored. Only the part after the last '/' is matched.
                if(0 >= pos) {
                    continue; // entries outside a directory are skipped
                }
                String entryName = entry.getName().substring(pos + 1);
                if (entryName.equalsIgnoreCase("secure.properties")) {
                    Properties props = new Properties();
                    // Properties.load reads the zip entry until its end. The stream stays open so
                    // the loop can go on to the next entry.
                    props.load(zis0);
                    this.core.getSettings().setPriorityProperties(new PropertyUtil(props));
                } else if (entryName.startsWith("lizenz")) {
                    bos = new ByteArrayOutputStream();
                    StreamUtils.copyStream(zis0, bos);
                    this.core.setLicenceBytes(bos.toByteArray());
                } else if (entryName.equalsIgnoreCase("gfx.jar")) {
                    bos = new ByteArrayOutputStream();
                    StreamUtils.copyStream(zis0, bos);
                    resJar = new ResourceJar(bos.toByteArray());
                } else if (entryName.equalsIgnoreCase("not-valid-after.txt")) {
                    String line = HttpMessage.readLine(zis0);
                    Date notValidAfter;
                    try {
                        // The date must be in yyyy-MM-dd format. For example, "2020-01-31" is
                        // parsed as local midnight, so the licence is rejected as soon as that day
                        // has started.
                        notValidAfter = sdf.parse(line.trim());
                    } catch(Exception ex) {
                        throw new ParseException("Content of " + entryName +
                                " is no valid date " + line, 0);
                    }
                    if(notValidAfter.before(now)) {
                        throw new SecSignerException("Licence is not valid after " +
                            notValidAfter);
                    }
                }
            }
            zis0.close();
            // The component factory is only replaced after every entry has been read and all date
            // checks have passed.
            if(null != resJar) {
                this.core.setDefaultConfig(new DefaultComponentFactory(resJar, 
                    this.core.getSettings()));
            }
        } catch(Exception ex) {
            throw new SecSignerException("Licence invalid: " + ex.getMessage());
        }
    }
    
    private final synchronized SecSignerVerifyResult verifyInternal(SignatureWindow dialogFactory, 
            SignatureRecord[] records, boolean decrypt, byte[][] prEncCerts,
            boolean archiveMode,
            boolean offlineData, boolean ocspCheckMode, boolean pdfaCheckMode, boolean dragAndDropVerification)
    throws SecSignerException {
        
        this.verifyResult = null;
        this.signResult = null;
        
        SignatureRecord[] cloneSigRecordsArray = copyRecords(records);
        
        byte[][] recipientCerts = copyCertificates(prEncCerts);
        
        dialogFactory.initialize(this.core, this, 
                (archiveMode || dragAndDropVerification)? this:null, 
                        cloneSigRecordsArray, decrypt, recipientCerts, offlineData,
                        ocspCheckMode, pdfaCheckMode, dragAndDropVerification);
        
        synchronized(waitLock) {
            waitLock.state = 2;
            // Waits for either result because signResult or verifyResult may arrive first. Both
            // fields are cleared at the top of the method, so a value from an earlier call cannot
            // end this wait early.
            while(null == this.verifyResult && null == this.signResult) {
                try{
                    waitLock.wait();
                } catch(InterruptedException ex) {
                    Logger.logInfo("Wait for result finished in verify_");
                }
            }
        }
        // set signature results in given signatures:
        copyValuesBack(records, cloneSigRecordsArray);
        
        // A non-null signResult here means addSignatures or reset ran during verification. The
        // call then returns code 9 (or -2 if a file write failed) and never checks verifyResult
        // for errors.
        if(null != this.signResult) {
            if(dragAndDropVerification) {
                SignatureRecord[] signatureRecords = dialogFactory.getDialogState().getRecords();
                
                int count = (null == signatureRecords)? 0 : signatureRecords.length;
                boolean fail = false;
                for(int i = 0; i < count; ++i) {
                    SignatureRecord oServiceRecord = signatureRecords[i];
                    // The ciphered signature is written in preference to the plain one. If both
                    // are null, writeFile receives null. The records come from the dialog state,
                    // so every entry has to be non-null.
                    byte[] signature = oServiceRecord.getSignatureCiphered();
                    if(null == signature) {
                        signature = oServiceRecord.getSignature();
                    }
                    String file4Signature = oServiceRecord.getDocumentUrl();
                    
                    try {
                        String sigFile;
                        int type = oServiceRecord.getSignatureFormatType();
                        // The target file name follows the same suffix rules as in sign(). Types
                        // 3, 4 and 6 replace the document's extension; type 5 and other types
                        // append a suffix. For example, with a type-5 suffix of ".p7s", "a.pdf"
                        // becomes "a.pdf.p7s".
                        switch(type) {
                            default: sigFile = file4Signature + this.config.getPkcs7SignatureExtension();
                                break;
                            case 3: sigFile = 
                                EnvPathUtils.stripExtension(file4Signature) + this.config.getPdfSignatureExtension();
                                    break;
                            case 4: sigFile = 
                                EnvPathUtils.stripExtension(file4Signature) + this.config.getXmlSignatureExtension();
                                    break;
                            case 5: sigFile = file4Signature + this.config.getEmbeddedPkcs7SignatureExtension();
                                    break;
                            case 6: sigFile =
                                EnvPathUtils.stripExtension(file4Signature) + this.config.getTiffSignatureExtension();
                                    break;
                        }
                        FileUtils.writeFile(sigFile, signature);
                    } catch(IOException ioe) {
                        Logger.logError("Could not save signature file: " + ioe);
                        fail = true;
                    }                    
                }
                if(fail) {
                    return new SecSignerVerifyResult(-2);
                }
            }
            return new SecSignerVerifyResult(9);  
        }
        
        // After a drag-and-drop verification, the embedded documents are written back next to
        // their signature. Existing files are never overwritten, and records with no document, or
        // with no name and no usable directory, are skipped.
        if(dragAndDropVerification) {
            int count = (null == records)? 0 : records.length;
            boolean fail = false;
            for(int i = 0; i < count; ++i) {
                SignatureRecord oServiceRecord = records[i];
                byte[] document = oServiceRecord.getDocument();
                if(null == document) {
                    continue;
                }
                String file4Document = oServiceRecord.getDocumentUrl();
                if(null == file4Document) {
                    String docname = oServiceRecord.getDocumentFileName();
                    if(null == docname) {
                        continue;
                    }
                    String signatureUrlfile4Signature = oServiceRecord.getSignatureUrl();
                    File directory = new File(signatureUrlfile4Signature).getParentFile();
                    if(!directory.exists() || !directory.isDirectory()) {
                        continue;
                    }
                    file4Document = new File(directory, docname).getAbsolutePath();
                }
                // Skipping existing files keeps a document that is already on disk from being
                // replaced by the copy extracted from the signature.
                if(null != file4Document && (new File(file4Document)).exists()) {
                    continue;
                }
                
                try {
                    FileUtils.writeFile(file4Document, document);
                } catch(IOException ioe) {
                    Logger.logError("Could not save signature file: " + ioe);
                    fail = true;
                }                    
            }
            if(fail) {
                return new SecSignerVerifyResult(-2);
            }
        }
        // Only reached when no signResult arrived, so verifyResult is non-null at this point.
        this.verifyResult.throwIfError();
        return this.verifyResult;
    }

    
    private final synchronized void runPinChange(SmartCardDialogFactory df, int command)
    throws SecSignerException {
        this.initResult = null;
        df.showPinDialog(this.core, this, command);
        synchronized(waitLock) {
            waitLock.state = 0;
            while(null == this.initResult) {
                try{
                    waitLock.wait();
                } catch(InterruptedException ex) {
                    Logger.logInfo("Wait for result finished in changePin");
                }
            }
        }
        this.initResult.throwIfError();
    }
    
    @Override
    public final void onCancel() {
        // The result is set before the lock is taken. The waiter checks the field again once the
        // lock is released, so it still sees the new value.
        this.initResult = new SecSignerInitResult();
        synchronized(waitLock)
        {
            waitLock.notify();
        }
    }

    @Override
    public void onSuccess (byte[] certificate, byte[] savedXmlConfiguration, byte[] savedTrustCenterXmlConfiguration)
    {
        this.initResult = new SecSignerInitResult(certificate, savedXmlConfiguration, savedTrustCenterXmlConfiguration);
        synchronized(waitLock)
        {
            waitLock.notify();
        }
    }

    @Override
    public final void reset() {
        // FlagHolder(true) marks a cancelled or failed signing; sign() turns it into error 602.
        this.signResult = new FlagHolder(true);
        synchronized(waitLock) {
            waitLock.notify();
        }
    }

    @Override
    public void addSignatures(List<SignatureRecord> signatures) {
        // The list is not used. Completion alone ends the wait, and the results arrive through the
        // shared cloned records.
        this.signResult = new FlagHolder(false);
        synchronized(waitLock) {
            waitLock.notify();
        }
    }

    @Override
    public void onFinished() {
        this.verifyResult = new SecSignerVerifyResult();
        synchronized(waitLock) {
            waitLock.notify();
        }
    }

    @Override
    public void onProgress(int value) {
        // Any progress callback ends the verify wait immediately, with the value used as the
        // result code.
        this.verifyResult = new SecSignerVerifyResult(value);
        synchronized(waitLock) {
            waitLock.notify();
        }
    }
    
    /** Holds the kind of result being waited for: 0 = init or PIN change, 1 = sign, 2 = verify. */
    class WaitState {
        public volatile int state;
    }
    
    private static SignatureRecord[] copyRecords(SignatureRecord[] recs) 
    throws SecSignerException 
    {
        SignatureRecord[] cloned_recs = null;
        if(null != recs) {
            cloned_recs = new SignatureRecord[recs.length];
            for(int i = 0; i < recs.length; ++i) {
                SignatureRecord srs = recs[i];
                // The stream is detached before the deep copy so that the copy does not try to
                // duplicate it, and then both the clone and the original refer to the same stream.
                // The stream is not put back on the original. A null record throws
                // NullPointerException here.
                StreamData stream = srs.getDocumentStream();
                srs.setDocumentStream((StreamData)null);
                cloned_recs[i] = srs.getDeepCopy();
                cloned_recs[i].setDocumentStream(stream);
            }
        }
        return cloned_recs;
    }

    private static byte[][] copyCertificates(byte[][] certs) {
        return ArrayUtils.copyArray(certs);
    }

    private static void copyValuesBack(SignatureRecord[] destination, SignatureRecord[] source) 
    throws SecSignerException 
    {
        // The clone array and the original must both be null or both non-null and of the same
        // length. A null entry in destination throws NullPointerException.
        if((null == destination) != (null == source)) {
            throw new SecSignerException("SignatureRecord clone is null while " +
                    "original is not null or vice versa.");
        }
        if(null == destination) {
            return;
        }
        if(destination.length != source.length) {
            throw new SecSignerException("SignatureRecord clone's length " +
                    "differs from original length.");
        }
        for(int idx = 0; idx < destination.length; ++idx) {
            destination[idx].copyValues(source[idx]);
        }
    }
    
    private static void closeDocumentStreams(SignatureRecord[] recs) {
        if(null == recs) {
            return;
        }
        for(int i = 0; i < recs.length; ++i) {
            SignatureRecord rec = recs[i];
            StreamData stream = (null == rec)? null : rec.getDocumentStream();
            if(null == stream) {
                continue;
            }
            try {
                stream.close();
            } catch(IOException ex) {
                Logger.logTrace("Could not close document stream for siugnature container " + 
                    i + ": " + ex);
            }
        }
    }
    
    
    /**
     * Verifies signature records that are supplied by drag and drop into the verification dialog.
     * 
     * @param window - source window for the dialog for this operation
     * @param modal - specifies if this dialog is modal or not
     * @return the result of the verification
     * @throws SecSignerException - if there was an exception when processing the object
     */
    public final SecSignerVerifyResult dragAndDropVerify(Window window, boolean modal)
    throws SecSignerException {
        ensureOpen();
        Logger.logInfo("SecSignerFacade.dragAndDrop m=" + modal);
        
        // Starts a verification with one empty record; the dialog collects the actual files by
        // drag and drop.
        boolean decrypt = true;
        boolean archiveMode = false;
        boolean pdfaCheckMode = false;
        SignatureRecord[] srs = { new SignatureRecord() };
        SignatureWindow dialogFactory = createVerifyDialog(window, modal);
        return verifyInternal(dialogFactory, srs, decrypt, (byte[][])null, archiveMode, false, false, pdfaCheckMode, true);
    }
    
    
    class ParentWindowListener extends WindowAdapter {
        
        /**
         * When the parent window is closing or closed, any pending wait is cancelled so the
         * calling thread is not blocked forever.
         */
        @Override
        public void windowClosing(WindowEvent e) {
            Logger.logWarning("SecSigner canceled, because the parent window is closing.");
            cancel();
        }

        @Override
        public void windowClosed(WindowEvent e) {
            Logger.logWarning("SecSigner canceled, because the parent window is closed.");
            cancel();
        }
        
    }
    
}
