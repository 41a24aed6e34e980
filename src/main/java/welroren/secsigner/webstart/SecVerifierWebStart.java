/*
 * Runs a signature verification as a stand-alone program: command-line pairs become a Properties
 * configuration, from which URLs, post parameters and indexed signature, document, timestamp,
 * OCSP, evidence-record and XML node-path values are read. loadConfiguration drives everything: it
 * fills the string fields, loadReferencedData then decodes the Base64 values or fetches the URL
 * values into the byte arrays, and index i of the per-signature arrays describes one
 * SignatureRecord passed to SecSigner.verify. Depending on the verify status, the result either
 * goes to handleVerifyStatus, which only opens the finish or error URL, or to outputRecords, which
 * posts the signature data to PostURL or offers to save it locally. The constructor calls
 * System.exit(0) as soon as loadConfiguration returns, so any work must be complete by the time
 * that method returns.
 */
package welroren.secsigner.webstart;

import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

import welroren.common.PropertyUtil;
import welroren.secsignersigg.AbstractSecSigner;
import welroren.secsignersigg.Base64Codec;
import welroren.secsignersigg.CertificateMessages;
import welroren.secsignersigg.ContentInfo;
import welroren.secsignersigg.DialogFactoryImpl;
import welroren.secsignersigg.DocumentContent;
import welroren.secsignersigg.EnvPathUtils;
import welroren.secsignersigg.FileUtils;
import welroren.secsignersigg.HttpUtils;
import welroren.secsignersigg.MessageDialog;
import welroren.secsignersigg.ProxyConfigAuthenticator;
import welroren.secsignersigg.SecFileChooser;
import welroren.secsignersigg.SignedData;
import welroren.secsignersigg.SignerApplication;
import welroren.secsignersigg.StringUtil;
import welroren.secsignersigg.VerificationException;
import welroren.secsignersigg.Logger;
import welroren.secsignersigg.SecSigner;
import welroren.secsignersigg.SecSignerConstants;
import welroren.secsignersigg.SecSignerException;
import welroren.secsignersigg.SignatureRecord;

/**
 * Holds two layers of parallel arrays: the raw Base64 or URL strings read from the configuration,
 * and the byte arrays built from them. Both are indexed by signature, except the evidence records,
 * which form one array shared by all signatures.
 */
public class SecVerifierWebStart {
    private SecSigner signer;
    /**
     * For each kind of input, loadConfiguration reads the URL key only when the Base64 key is
     * absent, so normally just one of the two arrays is filled; loadReferencedData rejects the
     * case where both are set.
     */
    private String[] documentsBase64;
    private String[] documentUrls;
    private String[] signaturesBase64;
    private String[] signatureUrls;
    private String[] timestampsBase64;
    private String[] timestampUrls;
    private String[] ocspResponsesBase64;
    private String[] ocspResponseUrls;
    private String[] evidenceRecordsBase64;
    private String[] evidenceRecordUrls;
    private String[] xmlDSigNodePaths;
    private String[] xmlDSigNodePathsBase64;
    /**
     * Filled by loadReferencedData with one slot per signature. A null slot means no data was
     * supplied or, for timestamps and OCSP responses, that fetching failed and was only logged.
     */
    private byte[][] documentData;
    private String[] documentFileNames;
    private byte[][] signatureData;
    private String[] signatureFileNames;
    private byte[][] timestampData;
    private byte[][] ocspResponseData;
    /**
     * Not tied to a signature index: the whole array is attached to every SignatureRecord.
     */
    private byte[][] evidenceRecordData;
    /**
     * Set when any signature fails to parse as SignedData but parses as a ContentInfo.
     * outputRecords then takes the plain signature bytes instead of the ciphered ones for every
     * record.
     */
    private boolean envelopedDataFound;
    private String postUrl;
    private String postSignedDataParam;
    /**
     * Defaults to true, so the document is posted unless PostSignedData is given with a value
     * other than 'on'.
     */
    private boolean postSignedData = true;
    private String finishUrl;
    private String cancelUrl;
    private String errorUrl;

    /**
     * Base for loading the property file and for resolving data locations. It stays null when
     * WebRunCodeBase is missing or cannot be parsed, and the local installation is then used.
     */
    private URL webRunCodeBase;

    private String charSet;
    /**
     * Hashtable rejects null keys and values, so missing PostParams values are stored as empty
     * strings. outputRecords later adds the Signature, SignedData and Timestamp entries to this
     * same map.
     */
    private Map<String, Object> postParams = new Hashtable<String, Object>();
    private Properties config;
    
    /**
     * Turns the arguments into properties pair by pair. For the args '-PostURL', 'x', 'Flag', 'y'
     * only PostURL=x is kept, because a name must start with '-' and the dash is stripped. With an
     * odd count, the integer division drops the last argument.
     */
    public static void main(String[] args){
    	Properties conf = new Properties();
    	for(int i = 0; i < args.length/2; i++){
    		String name = args[2*i];
    		String value = args[2*i + 1];
    		if(name.startsWith("-")){
    			conf.setProperty(name.substring(1), value);
    		}
    	}
    	// The instance is not kept: all work, including the System.exit call, happens inside the
    	// constructor.
    	new SecVerifierWebStart(conf);
    }
    
    /**
     * The order matters here: the authenticator must be installed before loadConfiguration fetches
     * the property file or any data over HTTP.
     */
    public SecVerifierWebStart(Properties config) {
        this.config = config;

        /*
         * Make sure the temp directory exists.
         */
        File temp = new File(AbstractSecSigner.getWelroRenHome() + File.separator + ".welroren" + File.separator + "temp");
        // mkdirs also creates missing parent directories and leaves an existing directory as it
        // is.
        temp.mkdirs();

        /*
         * Enable the custom authenticator.
         */
        try {
            // Installed as the process-wide default, so later URL connections that request
            // credentials use it, together with the temp directory and the jar path.
            Authenticator.setDefault(new ProxyConfigAuthenticator(new DialogFactoryImpl(), null, null, temp.getAbsolutePath(), SecSignerWebStart.getJarPath()));
        }
        catch (SecSignerException e) {
            Logger.error(e);
            String message = "Error reading the proxy settings: " + e;
            new MessageDialog((Frame) null, "Proxy error", message).setVisible(true);
            // A proxy failure is reported but does not stop the run; configuration loading still
            // follows.
            reportError(message);
        }

        loadConfiguration();
        // Ends the JVM with status 0 whether verification succeeded or failed. Outcomes are
        // signalled only through dialogs and the finish, cancel or error URLs.
        System.exit(0);
    }

    private final String getConfigValue(String name) {
        return config.getProperty(name);
    }

    /**
     * Returns the SecSigner properties either from webRunCodeBase or from the installation
     * directory. Every failure is wrapped in a SecSignerException, which loadConfiguration shows
     * as one initialisation error.
     */
    private final PropertyUtil loadPropertyFile() throws SecSignerException {
        String fileName = "secsigner.properties";
        String codeBase = null;

        /*
         * Load the SecSigner properties from the web codebase if one is given, else from the local installation
         * next to SecSigner.jar.
         */
        if (null == webRunCodeBase) {
            Logger.logInfo("The locally installed public SecSigner property file (" + fileName + ") will be used since " + 
                "no web-run codebase has been specified in the secverifierwr file.");
            // The config selection chooses among three file names only in the local case; the
            // remote branch always fetches secsigner.properties.
            switch (SignerApplication.getConfigSelection()) {
                case CONFIG_A:
                    fileName = "secsigner.properties";
                    break;
     
                case CONFIG_B:
                    fileName = "secsignerB.properties";
                    break;

                case CONFIG_C:
                    fileName = "secsignerC.properties";
                    break;

                default:
                    throw new SecSignerException("Illegal SecSigner config selection in webrun sign.");
            }

            /*
             * Determine the property file location relative to the program archive.
             */
            try {
                // findInstallDir locates the directory holding SecSigner.jar. That path plus '/'
                // plus the file name gives, for CONFIG_B, '<installdir>/secsignerB.properties'.
                codeBase = new FileUtils().findInstallDir("SecSigner.jar", (String) null).getAbsolutePath();
            }
            catch (IOException e) {
                Logger.error(e);
                throw new SecSignerException("SecSigner webrun verify program archive not found: " + e.getMessage());
            }
            codeBase = codeBase + '/' + fileName;
            
            try {
                Logger.logInfo("Loading local public SecSigner property file from '" + codeBase + " for webrun verify call.");
                return new PropertyUtil(new FileInputStream(codeBase));
            }
            catch (Exception e) {
                Logger.error(e);
                throw new SecSignerException("Public local SecSigner property file (" + codeBase + 
                    ") could not be loaded for webrun verify call: " + e);
            }
        }
        else {
            try {
                Logger.logInfo("Loading public SecSigner property file from '" + fileName + "' in webrun verify base URL '" + webRunCodeBase + "'.");
                // The address is built by plain string concatenation. A codebase ending in '/app/'
                // yields '/app/secsigner.properties', while one without a trailing slash glues the
                // file name onto its last path segment.
                DocumentContent data = HttpUtils.fetch(webRunCodeBase + fileName, true, null, 1, Integer.MAX_VALUE, false);
                return new PropertyUtil(new ByteArrayInputStream(data.getContent()));
            }
            catch (Exception e) {
                Logger.error(e);
                throw new SecSignerException("Public SecSigner property file (" + fileName + 
                    ") could not be loaded from webrun verify codebase: " + e);
            }
        }
    }

    /**
     * Reads every setting in a fixed order, builds the signer, then runs verify. The signature
     * values must come first because their count sizes the document, timestamp, OCSP and node-path
     * arrays. Errors end in a dialog plus reportError; the method then returns and the constructor
     * exits.
     */
    private final void loadConfiguration() {
        /*
         * Web-run codebase parameter from the webrun config that will be helpful when loading SecSigner property files
         * and other remote data.
         */
        String webRunCodeBaseValue = emptyToNull(getConfigValue("WebRunCodeBase"));
        if (null != webRunCodeBaseValue) {
            try {
                // A malformed value leaves webRunCodeBase null, so after the error is reported the
                // run continues with the local property file.
                webRunCodeBase = new URL(webRunCodeBaseValue);
                Logger.logInfo("WebRunCodeBase=" + webRunCodeBase);
            }
            catch (Exception e) {
                String errorMessage = "The web run codebase URL " + webRunCodeBaseValue + " could not be parsed: " + e.getMessage();
                Logger.logError(errorMessage);
                new MessageDialog((Frame) null, "Datenfehler", errorMessage).setVisible(true);
                reportError(errorMessage);
            }
        }
        
        /*
         * PostURL
         */
        if (postUrl == null)
            postUrl = emptyToNull(getConfigValue("PostURL"));
        // A null PostURL makes outputRecords save signatures to local files instead of posting
        // them.
        Logger.logInfo("PostURL=" + postUrl);
        /*
         * PostSignedData
         */
        this.postSignedDataParam = emptyToNull(getConfigValue("PostSignedData"));
        // Only the text 'on', in any letter case, enables posting document data. Any other
        // non-empty value such as 'yes' disables it, and an absent value keeps the default true.
        if (null != postSignedDataParam)
            this.postSignedData = postSignedDataParam.equalsIgnoreCase("on");
        Logger.logInfo("PostSignedData=" + postSignedData);
        /*
         * FinishURL
         */
        finishUrl = emptyToNull(getConfigValue("FinishURL"));
        Logger.logInfo("FinishURL=" + finishUrl);
        /*
         * CancelURL
         */
        cancelUrl = emptyToNull(getConfigValue("CancelURL"));
        Logger.logInfo("CancelURL=" + cancelUrl);
        /*
         * ErrorURL
         */
        errorUrl = emptyToNull(getConfigValue("ErrorURL"));
        Logger.logInfo("ErrorURL=" + errorUrl);
        /*
         * PostParams
         */
        String paramNames = emptyToNull(getConfigValue("PostParams"));
        // Names are comma-separated and trimmed, so 'a, b' registers the keys 'a' and 'b'. Each
        // gets the config value of that name, or an empty string when it is missing.
        if (null != paramNames) {
            StringTokenizer t = new StringTokenizer(paramNames, ",");
            while (t.hasMoreTokens()) {
                String name = t.nextToken();
                String value = emptyToNull(getConfigValue(name.trim()));
                if (null == value)
                    value = "";
                postParams.put(name.trim(), value);
                Logger.logInfo("PostParams: " + name.trim() + "=" + value);
            }
        }
        /*
         * CharSet
         */
        charSet = emptyToNull(getConfigValue("CharSet"));
        Logger.logInfo("CharSet=" + charSet);
        /*
         * Base64Signature
         */
        signaturesBase64 = readIndexedValues("Base64Signature");
        // signatureCount comes from whichever signature source exists, with Base64 checked first.
        // It fixes the length of every array read with readIndexedValuesCount below, while
        // evidence records are counted on their own.
        int signatureCount = null == signaturesBase64 ? 0 : signaturesBase64.length;
        /*
         * SignatureURL
         */
        if (null == signaturesBase64) {
            // SignatureURL is consulted only when there is no Base64Signature, so Base64 wins when
            // both are configured.
            signatureUrls = readIndexedValues("SignatureURL");
            signatureCount = null == signatureUrls ? 0 : signatureUrls.length;
        }
        /*
         * Base64Document
         */
        documentsBase64 = readIndexedValuesCount("Base64Document", signatureCount);
        /*
         * DocumentURL
         */
        if (null == documentsBase64)
            documentUrls = readIndexedValuesCount("DocumentURL", signatureCount);
        /*
         * Base64Timestamp
         */
        timestampsBase64 = readIndexedValuesCount("Base64Timestamp", signatureCount);
        /*
         * TimestampURL
         */
        if (null == timestampsBase64)
            timestampUrls = readIndexedValuesCount("TimestampURL", signatureCount);
        /*
         * Base64OCSPResponse
         */
        ocspResponsesBase64 = readIndexedValuesCount("Base64OCSPResponse", signatureCount);
        /*
         * OCSPResponseURL
         */
        if (null == ocspResponsesBase64)
            ocspResponseUrls = readIndexedValuesCount("OCSPResponseURL", signatureCount);
        /*
         * Base64EvidenceRecord
         */
        evidenceRecordsBase64 = readIndexedValues("Base64EvidenceRecord");
        /*
         * EvidenceRecordURL
         */
        if (null == evidenceRecordsBase64)
            evidenceRecordUrls = readIndexedValues("EvidenceRecordURL");
        /*
         * DocumentType
         */
        Integer signDataType = null;
        // DocumentType must be a number matching one of the SIGNDATATYPE constants. An unmatched
        // number leaves signDataType null, and a non-numeric value only logs a warning.
        String docTypeParamText = emptyToNull(getConfigValue("DocumentType"));
        if (null != docTypeParamText) {
            Logger.logInfo("DocumentType=" + docTypeParamText);
            try {
                int signDataTypeParam = Integer.parseInt(docTypeParamText);
                if (SecSignerConstants.SIGNDATATYPE_BINARY.intValue() == signDataTypeParam)
                    signDataType = SecSignerConstants.SIGNDATATYPE_BINARY;
                else
                    if (SecSignerConstants.SIGNDATATYPE_HTML.intValue() == signDataTypeParam)
                        signDataType = SecSignerConstants.SIGNDATATYPE_HTML;
                    else
                        if (SecSignerConstants.SIGNDATATYPE_IMAGE.intValue() == signDataTypeParam)
                            signDataType = SecSignerConstants.SIGNDATATYPE_IMAGE;
                        else
                            if (SecSignerConstants.SIGNDATATYPE_PDF.intValue() == signDataTypeParam)
                                signDataType = SecSignerConstants.SIGNDATATYPE_PDF;
                            else
                                if (SecSignerConstants.SIGNDATATYPE_PLAINTEXT.intValue() == signDataTypeParam)
                                    signDataType = SecSignerConstants.SIGNDATATYPE_PLAINTEXT;
                                else
                                    if (SecSignerConstants.SIGNDATATYPE_RTF.intValue() == signDataTypeParam)
                                        signDataType = SecSignerConstants.SIGNDATATYPE_RTF;
                                    else
                                        if (SecSignerConstants.SIGNDATATYPE_XML.intValue() == signDataTypeParam)
                                            signDataType = SecSignerConstants.SIGNDATATYPE_XML;
                                        else
                                            if (SecSignerConstants.SIGNDATATYPE_ZIP.intValue() == signDataTypeParam)
                                                signDataType = SecSignerConstants.SIGNDATATYPE_ZIP;
                                            else
                                                if (SecSignerConstants.SIGNDATATYPE_ZKS.intValue() == signDataTypeParam)
                                                    signDataType = SecSignerConstants.SIGNDATATYPE_ZKS;
            }
            catch (NumberFormatException e) {
                Logger.logWarning("Cannot parse data format type param: " + e);
            }
        }
        /*
         * XmlDSigNodePath
         */
        xmlDSigNodePaths = readIndexedValuesCount("XmlDSigNodePath", signatureCount);
        /*
         * XmlDSigNodePathBase64
         */
        if (null == xmlDSigNodePaths)
            xmlDSigNodePathsBase64 = readIndexedValuesCount("XmlDSigNodePathBase64", signatureCount);
        /*
         * Modal
         */
        boolean modal = true;
        // Modal defaults to true; any given value other than 'on' (ignoring case) turns it off.
        String modalValue = emptyToNull(getConfigValue("Modal"));
        Logger.logInfo("Modal=" + modalValue);
        if (null != modalValue)
            modal = modalValue.equalsIgnoreCase("on");
        /*
         * Read signer properties file.
         */
        try {
            // The signer gets no owner window, and the loaded properties are wrapped in a new
            // PropertyUtil before being passed on.
            Window owner = null;
            PropertyUtil props = loadPropertyFile();
            signer = new SecSigner(owner, new PropertyUtil(props), SecSignerWebStart.getJarPath());
        }
        catch (Exception e) {
            Logger.error(e);
            String message = "Aufgrund eines technischen Fehlers konnte der SecSigner nicht aufgerufen werden: " + e; 
            new MessageDialog((Frame) null, "Initialisierungsfehler",  message).setVisible(true);
            reportError(message);
            // Without a signer nothing else can run, so the method stops here and the constructor
            // then exits.
            return;
        }
        /*
         * Call the verify method on the signer.
         */
        try {
            // With no signature configured, verify starts with one empty record, no documents and
            // nonBlocking set to true, so SecSigner shows its own dialog. The resulting status
            // goes straight to handleVerifyStatus.
            if (null == signaturesBase64 && null == signatureUrls) { // no data/URL => show dialog
                try {
                    SignatureRecord[] records = new SignatureRecord[1];
                    records[0] = new SignatureRecord();
                    boolean autoReturn = false;
                    boolean urlReturns = false;
                    boolean nonBlocking = true;
                    byte[][] docs = null;
                    handleVerifyStatus(signer.verify(records, docs, urlReturns, nonBlocking, autoReturn, modal).getStatus());
                }
                catch (Exception e) {
                    Logger.error(e);
                    Logger.logInfo(e.toString());
                    // Any failure of this interactive verify is handled like a cancellation: only
                    // the cancel URL is opened, not the error URL.
                    if (null != cancelUrl) {
                        Logger.logInfo("show CancelURL: " + cancelUrl);
                        SecSignerWebStart.callUrlQuietly(cancelUrl);
                    }
                }
            }
            else { // signature data given => verify it
                /*
                 * Import the base64-encoded or URL-referenced records.
                 */
                boolean plainDataPosted = signer.getExtOptions().isPlainDataPosted();
                // Decodes or fetches all referenced data. A VerificationException or IOException
                // from here falls through to the outer catch and is shown as a verification error.
                loadReferencedData();

                // One record per signature. Every array indexed in this loop has signatureCount
                // slots, because loadReferencedData sizes them from the same signature source and
                // creates arrays of nulls for URLs and names when Base64 data was used.
                SignatureRecord[] records = new SignatureRecord[signatureCount];
                boolean[] docsPassed = new boolean[signatureCount];
                for (int i = 0; i < signatureCount; i++) {
                    records[i] = new SignatureRecord();
                    records[i].setSignature(signatureData[i]);
                    records[i].setSignatureFileName(signatureFileNames[i]);
                    records[i].setSignatureUrl(signatureUrls[i]);
                    records[i].setDocument(documentData[i]);
                    // Without a document file name, use the signature file name or URL for signed data containers.
                    String postedDocFileName = documentFileNames[i];
                    // A PDF or XML signature may carry its document, so it also supplies the
                    // document name: the signature's file name is used, or its URL if no file name
                    // came back. For Base64 signatures both are null, so the name stays null.
                    if (null == postedDocFileName && (StringUtil.isPdf(signatureData[i]) || StringUtil.isXml(signatureData[i], null))) {
                        postedDocFileName = null == signatureFileNames[i] ? signatureUrls[i] : signatureFileNames[i];
                    }
                    records[i].setDocumentFileName(postedDocFileName);
                    records[i].setDocumentType(signDataType);
                    records[i].setDocumentUrl(documentUrls[i]);
                    records[i].setTimestamp(timestampData[i]);
                    records[i].setOCSPResponseFirstSigner(ocspResponseData[i]);
                    // Every record receives the same evidence-record array.
                    records[i].setEvidenceRecords(evidenceRecordData);
                    records[i].setXmlDSigNodePath(xmlDSigNodePaths[i]);
                    docsPassed[i] = null != documentData[i];
                }

                try {
                    boolean autoReturn = false;
                    boolean urlReturns = true;
                    boolean nonBlocking = false;
                    byte[][] docs = null;
                    int verifyStatus = signer.verify(records, docs, urlReturns, nonBlocking, autoReturn, modal).getStatus();
                    // Status 9, or an active plain-data-posted option, sends the records to
                    // outputRecords for saving or posting. Every other status only triggers the
                    // finish or error URL.
                    if (!plainDataPosted && verifyStatus != 9) {
                        handleVerifyStatus(verifyStatus);
                    }
                    else {
                        outputRecords(records);
                    }
                }
                catch (Exception e) {
                    Logger.error(e);
                    Logger.logInfo(e.toString());
                    if (null != cancelUrl) {
                        Logger.logInfo("Show CancelURL: " + cancelUrl);
                        SecSignerWebStart.callUrlQuietly(cancelUrl);
                    }
                }
            }
        }
        /*
         * Error while importing signature data.
         */
        catch (Exception e) {
            // Reached by failures in loadReferencedData or while building the records. The
            // exception message is shown to the user, and reportError opens the error URL.
            Logger.error(e);
            String message = e.getMessage();
            new MessageDialog((Frame) null, "Fehler bei Signaturprüfung", message).setVisible(true);
            reportError(message);
        }
    }

    /**
     * Collects values from the plain key or from 'key.0', then from 'key.1', 'key.2' and so on up
     * to the first missing or empty index. Example: with Base64Signature, Base64Signature.1 and
     * Base64Signature.3 set, the result has two values, since the gap at .2 stops the scan. When
     * the plain key is set, 'key.0' is never read. Returns null when the first value is missing.
     */
    private final String[] readIndexedValues(String key) {
        String value = emptyToNull(getConfigValue(key));
        int signIdx = -1;
        if (null == value) {
            value = emptyToNull(getConfigValue(key + ".0"));
            signIdx = 0;
        }
        Logger.logInfo(key + (signIdx < 0 ? "" : ".0") + "=" + value);
        if (null != value) {
            LinkedList<String> values = new LinkedList<String>();
            values.add(value);
            signIdx = 1;
            while (null != value) {
                value = emptyToNull(getConfigValue(key + "." + signIdx));
                if (null != value) {
                    Logger.logInfo(key + "." + signIdx + "=" + value);
                    values.add(value);
                    signIdx++;
                }
            }
            return values.toArray(new String[0]);
        }
        return null;
    }

    /**
     * Returns exactly count slots: the first from the plain key or 'key.0', the rest from 'key.1'
     * up to 'key.(count-1)'. Gaps stay null and do not stop the scan, so count 3 with only key and
     * key.2 set gives [v0, null, v2]. A missing first value, or a count of 0, yields null, and the
     * caller then treats that whole kind of data as absent.
     */
    private final String[] readIndexedValuesCount(String key, int count) {
        if (0 == count)
            return null;
        String[] values = new String[count];
        values[0] = emptyToNull(getConfigValue(key));
        String suffix = "";
        if (null == values[0]) {
            values[0] = emptyToNull(getConfigValue(key + ".0"));
            suffix = ".0";
        }
        Logger.logInfo(key + suffix + "=" + values[0]);
        if (null == values[0])
            return null;
        for (int i = 1; i < count; i++) {
            values[i] = emptyToNull(getConfigValue(key + "." + i));
            if (null != values[i])
                Logger.logInfo(key + "." + i + "=" + values[i]);
        }
        return values;
    }

    /**
     * Logs the message and opens the error URL if one is set. Failures while opening it are caught
     * and only logged.
     */
    private final void reportError(String message) {
        Logger.logError("verifyError: " + message);
        if (null != errorUrl) {
            Logger.logInfo("show ErrorURL: " + errorUrl);
            try {
                SecSignerWebStart.callUrlQuietly(errorUrl);
            }
            catch (Exception e) {
                Logger.logError("Error-URL could not be retrieved: " + e.getMessage());
                Logger.error(e);
            }
        }
    }

    /**
     * Maps a verify status to a follow-up URL. Statuses 1, 4, 6 and 13 open the finish URL; 2, 5,
     * 14, -1, -2 and any other value open the error URL. Nothing is opened when the chosen URL is
     * not configured.
     */
    private final void handleVerifyStatus(int verifyStatus) throws IOException {
        /*
         * Signature valid
         */
        if (verifyStatus == 1) {
            Logger.logInfo("Signature valid");

            if (null != finishUrl)
                SecSignerWebStart.callUrlQuietly(finishUrl);
        }
        else
            /*
             * Signature invalid
             */
            if (verifyStatus == 2) {
                Logger.logInfo("Signature invalid");

                if (null != errorUrl)
                    SecSignerWebStart.callUrlQuietly(errorUrl);
            }
            else
                /*
                 * Certificate valid
                 */
                if (verifyStatus == 4) {
                    Logger.logInfo("Certificate valid");

                    if (null != finishUrl)
                        SecSignerWebStart.callUrlQuietly(finishUrl);
                }
                else
                    /*
                     * Certificate invalid
                     */
                    if (verifyStatus == 5) {
                        Logger.logInfo("Certificate invalid");

                        if (null != errorUrl)
                            SecSignerWebStart.callUrlQuietly(errorUrl);
                    }
                    else
                        /*
                         * Unsigned data decrypted
                         */
                        if (verifyStatus == 6) {
                            Logger.logInfo("Unsigned data decrypted");
                                    
                            if (null != finishUrl)
                                SecSignerWebStart.callUrlQuietly(finishUrl);}
                        else
                            /*
                             * Timestamp valid
                             */
                            if (verifyStatus == 13) {
                                Logger.logInfo("Timestamp valid");

                                if (null != finishUrl)
                                    SecSignerWebStart.callUrlQuietly(finishUrl);
                            }
                            else
                                /*
                                 * Timestamp invalid
                                 */
                                if (verifyStatus == 14) {
                                    Logger.logInfo("Timestamp invalid");

                                    if (null != errorUrl)
                                        SecSignerWebStart.callUrlQuietly(errorUrl);
                                }
                                else
                                    if (verifyStatus == -2) {
                                        if (null != errorUrl)
                                            SecSignerWebStart.callUrlQuietly(errorUrl);
                                    }
                                    else
                                        if (verifyStatus == -1) {
                                            if (null != errorUrl)
                                                SecSignerWebStart.callUrlQuietly(errorUrl);
                                        }
                                        else {
                                            /*
                                             * Unknown
                                             */
                                            Logger.logInfo("Unknown verify status: " + verifyStatus);
                                            if (null != errorUrl)
                                                SecSignerWebStart.callUrlQuietly(errorUrl);
                                        }
    }

    /**
     * Turns the configured strings into bytes in this order: signatures, documents, timestamps,
     * OCSP responses, node paths and evidence records; then it checks each signature against its
     * document. The signature count set first sizes all per-signature arrays, so the later loops
     * expect the string arrays to hold at least that many entries.
     */
    private final void loadReferencedData() throws IOException, VerificationException {
        int signCount = 0;
        if (signaturesBase64 != null) {
            signCount = signaturesBase64.length;
            // Base64 and URL sources of one kind may not both be set; each kind below repeats this
            // check.
            if (signatureUrls != null)
                throw new VerificationException("URL and BASE64 signature are mutually exclusive");
            signatureData = new byte[signCount][];
            signatureFileNames = new String[signCount];
            for (int i = 0; i < signCount; i++)
                signatureData[i] = Base64Codec.decode(signaturesBase64[i]);
            // Base64 signatures have no URLs or file names, but loadConfiguration reads both
            // arrays per signature, so arrays of nulls are created for them.
            signatureUrls = new String[signCount];
        }
        else
            if (signatureUrls != null) {
                signCount = signatureUrls.length;
                signatureData = new byte[signCount][];
                signatureFileNames = new String[signCount];
                for (int i = 0; i < signCount; i++)
                    try {
                        DocumentContent data = fetchData(signatureUrls[i]);
                        signatureData[i] = null == data ? null : data.getContent();
                        signatureFileNames[i] = null == data ? null : data.getName();
                    }
                    catch (Exception e) {
                        // Only a MalformedURLException gets a second try; any other fetch failure
                        // aborts the whole load.
                        if (! (e instanceof MalformedURLException)) 
                            throw new VerificationException("Cannot load signature data from " + signatureUrls[i] + ": " + e); 
                        
                        try {
                            // Local files need a three-slash URL prefix!
                            DocumentContent data = fetchData("file:///" + signatureUrls[i]);
                            signatureData[i] = null == data ? null : data.getContent();
                            signatureFileNames[i] = null == data ? null : data.getName();
                        }
                        catch (Exception e2) {
                            throw new VerificationException("Cannot load signature data from " + signatureUrls[i] + ": " + e2);
                        }
                    }
            }
            else
                throw new VerificationException("No signature data given");
        /*
         * Load document data and file names.
         */
        documentData = new byte[signCount][];
        documentFileNames = new String[signCount];
        // Documents are optional. With neither source, the data stays null and documentUrls
        // becomes an array of nulls, leaving the final check to take the document embedded in the
        // signature.
        if (documentsBase64 != null) {
            if (documentUrls != null)
                throw new VerificationException("URL and BASE64 document are mutually exclusive");
            for (int i = 0; i < signCount; i++)
                documentData[i] = Base64Codec.decode(documentsBase64[i]);
            documentUrls = new String[signCount];
        }
        else
            if (documentUrls != null)
                for (int i = 0; i < signCount; i++)
                    try {
                        // A failed document fetch aborts the load, whereas failed timestamp, OCSP
                        // and evidence-record fetches below are only logged.
                        DocumentContent data = fetchData(documentUrls[i]);
                        documentData[i] = null == data ? null : data.getContent();
                        documentFileNames[i] = null == data ? null : data.getName();
                    }
                    catch (Exception e) {
                        throw new VerificationException("Cannot load document data from " + documentUrls[i] + ": " + e);
                    }
            else
                documentUrls = new String[signCount];
        /* 
         * Load timestamp data.
         */
        timestampData = new byte[signCount][];
        if (null != timestampsBase64) {
            if (null != timestampUrls)
                throw new VerificationException("URL and BASE64 timestamp are mutually exclusive");
            for (int i = 0; i < signCount; i++)
                timestampData[i] = Base64Codec.decode(timestampsBase64[i]);
        }
        else
            if (null != timestampUrls)
                for (int i = 0; i < signCount; i++)
                    try {
                        // A failed fetch leaves that timestamp null. The exception, including the
                        // one raised when fetchData returns null, is only logged.
                        timestampData[i] = fetchData(timestampUrls[i]).getContent();
                    }
                    catch (Exception e) {
                        Logger.error(e);
                    }
        /* 
         * Load OCSP response data.
         */
        ocspResponseData = new byte[signCount][];
        if (null != ocspResponsesBase64) {
            if (null != ocspResponseUrls)
                throw new VerificationException("URL and BASE64 OCSP are mutually exclusive");
            for (int i = 0; i < signCount; i++)
                ocspResponseData[i] = Base64Codec.decode(ocspResponsesBase64[i]);
        }
        else
            if (null != ocspResponseUrls)
                for (int i = 0; i < signCount; i++) {
                    try {
                        ocspResponseData[i] = fetchData(ocspResponseUrls[i]).getContent();
                    }
                    catch (Exception e) {
                        Logger.error(e);
                    }
                }
        /* 
         * Load XML DSig node paths.
         */
        if (null != xmlDSigNodePathsBase64) {
            // Base64 node paths are decoded as UTF-8 text; a null slot from readIndexedValuesCount
            // stays null.
            xmlDSigNodePaths = new String[signCount];
            for (int i = 0; i < signCount; i++)
                xmlDSigNodePaths[i] = null == xmlDSigNodePathsBase64[i] ? null : new String(Base64Codec.decode(xmlDSigNodePathsBase64[i]),
                    StandardCharsets.UTF_8);
        }
        else
            if (null == xmlDSigNodePaths)
               xmlDSigNodePaths = new String[signCount];
        /* 
         * Load evidence record data.
         */
        int erBase64Count = null == evidenceRecordsBase64 ? 0 : evidenceRecordsBase64.length; 
        int erCount = null == evidenceRecordUrls ? 0 : evidenceRecordUrls.length;
        // Evidence records have their own count, independent of the signatures; a single record
        // alongside three signatures gives a one-element array.
        if (erBase64Count > 0) {
            if (erCount != 0)
                throw new VerificationException("URL and BASE64 ERS are mutually exclusive");

            evidenceRecordData = new byte[erBase64Count][];
            for (int i = 0; i < erBase64Count; i++)
                evidenceRecordData[i] = Base64Codec.decode(evidenceRecordsBase64[i]);
        }
        else
            if (erCount > 0) {
                // The try wraps the whole loop, so the first failed fetch stops loading the
                // remaining evidence records, which stay null; the error is only logged.
                try {
                    evidenceRecordData = new byte[erCount][];
                    for (int i = 0; i < erCount; i++)
                        evidenceRecordData[i] = fetchData(evidenceRecordUrls[i]).getContent();
                }
                catch (Exception e) {
                    Logger.error(e);
                }
            }
        /*
         * Check signature data and document data validity.
         */
        for (int i = 0; i < signCount; i++) {
            /*
             * Parse SignedData and check if there is encapsulated data.
             */
            SignedData parser = null;
            // Each signature is first parsed as SignedData. If that fails, it is tried as a
            // ContentInfo, and success there sets envelopedDataFound, which then applies to all
            // records.
            try {
                parser = new SignedData(signatureData[i]);
            }
            catch (Exception e) {
                /*
                 * Check if this signature data is an EnvelopedData.
                 */
                try {
                    ContentInfo cms = new ContentInfo(new ByteArrayInputStream(signatureData[i]));
                    cms.parseContent();
                    envelopedDataFound = true;
                }
                catch (Exception e2) {
                    Logger.logInfo("Not Signed- or EnvelopedData");
                    Logger.error(e);
                    Logger.error(e2);
                }
            }
            // A signature that is not SignedData must not come with a separate document. For
            // SignedData without a supplied document, the embedded content is used, and a
            // signature without embedded content fails. When both exist, they must be
            // byte-identical.
            if (null == parser) {
                if (null != documentData[i])
                    throw new VerificationException("encr and plain document given!");
            }
            else
                if (null == documentData[i]) {
                    if (null == parser.getContent3())
                        throw new VerificationException("no document given!");
                    // use embedded document
                    documentData[i] = parser.getContent3();
                }
                else
                    if (null != parser.getContent3() && !Arrays.equals(parser.getContent3(), documentData[i]))
                        throw new VerificationException("signedData within signature and signedDataURL NOT equal!");
        }
    }

    /**
     * Treats an empty string like an absent setting. Whitespace is not trimmed, so ' ' stays a
     * value.
     */
    private static String emptyToNull(String s) {
        if (null != s)
            if (s.isEmpty())
                s = null;
        return s;
    }
    
    /**
     * Loads the location through FileUtils with webRunCodeBase as the base, which is null when no
     * codebase was configured. The returned content carries both the bytes and a name.
     */
    private final DocumentContent fetchData(String location) throws IOException {
        return new FileUtils().loadDocument(getWebRunCodeBase(), location, true, false);
    }

    /**
     * Chooses what to send for each record: ciphered document and signature bytes win over plain
     * ones, except that signatures use plain bytes whenever envelopedDataFound is set. It then
     * either saves each signature through a file dialog, when there is no PostURL, or posts all of
     * them in one request, and opens the finish or error URL.
     */
    private final void outputRecords(SignatureRecord[] records) throws IOException {
        
        int signatureCount = null == records ? 0 : records.length;
        byte[][] postDocs = new byte[signatureCount][];
        byte[][] postSigs = new byte[signatureCount][];
        byte[][] postTime = new byte[signatureCount][];
        String[] postNames = new String[signatureCount];
        // The format type of the first record decides the file naming for all records.
        int sigType = signatureCount > 0 ? records[0].getSignatureFormatType() : 0;
        for (int i = 0; i < signatureCount; i++) {
            /* 
             * postDocs
             */
            postDocs[i] = records[i].getDocumentCiphered();
            if (null == postDocs[i])
                postDocs[i] = records[i].getDocument();
            /* 
             * postSigs
             */
            postSigs[i] = envelopedDataFound ? null : records[i].getSignatureCiphered();
            if (null == postSigs[i])
                postSigs[i] = records[i].getSignature();
            /* 
             * postTime
             */
            postTime[i] = records[i].getTimestamp();
            /*
             * postNames
             */
            postNames[i] = records[i].getSignatureUrl();
            // Names fall back in this order: signature URL, signature file name, document URL,
            // document file name, then 'signature_' plus the index, e.g. 'signature_1' for the
            // second record.
            if (null == postNames[i]) {
                postNames[i] = records[i].getSignatureFileName();
                if (null == postNames[i])
                    postNames[i] = records[i].getDocumentUrl();
                if (null == postNames[i]) {
                    postNames[i] = records[i].getDocumentFileName();
                    if (null == postNames[i])
                        postNames[i] = "signature_" + i; 
                }
            }
        }
        /*
         * Save the signature to a local file if no PostURL is given.
         */
        if (null == postUrl) {
            /*
             * The save dialogs are run on the EDT.
             */
            for (int i = 0; i < signatureCount; i++) {
                // Types 3 and 4 keep the extension and insert '-signed' before it, so
                // 'contract.pdf' becomes 'contract-signed.pdf' and 'contract' becomes
                // 'contract-signed'. Other types append '.pkcs7', e.g. 'signature_0.pkcs7'.
                if (sigType == 4 || sigType == 3) {
                    String postNameExt = EnvPathUtils.getExtensionWithDot(postNames[i]);
                    postNames[i] = EnvPathUtils.stripExtension(postNames[i]) + (null == postNameExt ? "-signed" : 
                        postNameExt.isEmpty() ? "-signed" : "-signed" + postNameExt);
                }
                else
                    postNames[i] = postNames[i] + ".pkcs7";
                try {
                    // invokeAndWait runs the save dialog on the event thread and blocks until it
                    // finishes, so the dialogs appear one after another before this method
                    // returns.
                    SwingUtilities.invokeAndWait(new SaveSignatureTask(postSigs[i], postNames[i]));
                }
                catch (Exception e) {
                    Logger.error(e);
                    Logger.logInfo("Could not wait for saving the signature to a file: " + e);
                }
            }
            // Without PostURL, the finish URL is opened even if the user cancelled every save
            // dialog.
            if (null != finishUrl) {
                Logger.logInfo("post not sent; show FinishURL: " + finishUrl);
            	SecSignerWebStart.callUrlQuietly(finishUrl);
            }
        }
        else {
            boolean postDone = false;
            try {
                for (int i = 0; i < signatureCount; i++) {
                    // Add the signature data to the post parameters.
                    String postSuffix = signatureCount > 1 ? "." + i : "";
                    String signatureParamName = "Signature" + postSuffix;
                    String signatureParam = new String(Base64Codec.encode(postSigs[i], false), StandardCharsets.UTF_8);
                    // Values go into the shared postParams map, so a configured PostParams entry
                    // with the same name is replaced.
                    postParams.put(signatureParamName, signatureParam);
                    // Add the document data if the PostSignedData parameter is on.
                    if (postSignedData) {
                        // Document data is posted only when PostSignedData allows it and the
                        // record has a document.
                        if (postDocs[i] != null) {
                            String signedDataParamName = "SignedData" + postSuffix;
                            String signedDataParam = new String(Base64Codec.encode(postDocs[i], false), StandardCharsets.UTF_8);
                            postParams.put(signedDataParamName, signedDataParam);
                        }
                    }
                    // Add the timestamp data if it is present.
                    if (postTime[i] != null) {
                        String timestampParamName = "Timestamp" + postSuffix;
                        String timestampParam = new String(Base64Codec.encode(postTime[i], false), StandardCharsets.UTF_8);
                        postParams.put(timestampParamName, timestampParam);
                    }
                }
                // All parameters go out in one request using the configured character set;
                // postDone is set only if the call returns without an exception.
                HttpUtils.post(postUrl, postParams, charSet, false);
                postDone = true;
            }
            catch (Exception e) {
                Logger.logInfo(e + "");
            	new MessageDialog((Frame) null, "Übertragungsfehler", 
            	    "Die Signatur konnte nicht gesendet werden. Technische Ursache: " + e).show();
            	if (null != errorUrl)
                    SecSignerWebStart.callUrlQuietly(errorUrl);
            }
            catch (OutOfMemoryError e) {
                Logger.error(e);
                new MessageDialog((Frame) null, CertificateMessages.getMessage(10600027)).setVisible(true);
                if (null != errorUrl)
                    SecSignerWebStart.callUrlQuietly(errorUrl);
            }
            // After a failed post, the catch has already shown a dialog and opened the error URL;
            // the else branch then shows a second dialog, and reportError opens the error URL
            // again if one is set.
            if (postDone) {
                if (null != finishUrl) {
                    Logger.logInfo("show FinishURL: " + finishUrl);
                    SecSignerWebStart.callUrlQuietly(finishUrl);
                }
            }
            else {
                String message = "Keine Antwort vom Webserver auf das Prüfergebnis erhalten.";
                new MessageDialog((Frame) null, "Kommunikationsfehler", message).setVisible(true);
                reportError(message);
            }
        }
    }
    
    /**
     * Returns the parsed codebase, which is null when none was given or parsing failed.
     */
    private final URL getWebRunCodeBase() {
        return webRunCodeBase;
    }

    /**
     * Runnable handed to invokeAndWait that holds one signature and its proposed file name for a
     * save dialog.
     */
    class SaveSignatureTask implements Runnable {
        private byte[] signatureBytes;
        private String fileName;

        /**
         * Creates a new SaveSignatureTask object.
         * 
         * @param signatureBytes byte[]
         * @param fileName String
         */
        public SaveSignatureTask(byte[] signatureBytes, String fileName) {
            this.signatureBytes = signatureBytes;
            this.fileName = fileName;
        }

        /**
         * Saves the signature to a local file.
         */
        @Override
        public void run() {
            try {
                SecFileChooser saveDialog = new SecFileChooser(
                    null, CertificateMessages.getMessage(10350002),
                    1, 0, null);
                // The proposed name is preselected so the user can accept it or pick another
                // location.
                saveDialog.setSelectedFile(fileName);
                saveDialog.show();
                File file = saveDialog.getSelectedFile();
                // getSelectedFile is null when the dialog was dismissed without a choice, and
                // nothing is written then.
                if (null != file)
                    FileUtils.writeFile(file, signatureBytes);
            }
            catch (Exception e) {
                // Dialog and write errors are only logged here, so one failed save does not stop
                // outputRecords from offering the next one.
                Logger.error(e);
                Logger.logInfo("Could not save the signature to file: " + e);
            }
        }
    }
}
