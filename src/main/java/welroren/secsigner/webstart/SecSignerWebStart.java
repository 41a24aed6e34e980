package welroren.secsigner.webstart;

import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

import welroren.common.PropertyUtil;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.secsignersigg.AbstractSecSigner;
import welroren.secsignersigg.Base64Codec;
import welroren.secsignersigg.X509Cert;
import welroren.secsignersigg.CertificateMessages;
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
import welroren.secsignersigg.Logger;
import welroren.secsignersigg.SecSigner;
import welroren.secsignersigg.SecSignerConstants;
import welroren.secsignersigg.SecSignerException;
import welroren.secsignersigg.SignatureRecord;
import welroren.xml.XmlNameSpaceDef;
import welroren.xml.dsig.XPathTransformFilter;

/**
 * SecSigner auf Webbasis; Einstiegspunkt für signieren-Aufrufe
 */
public class SecSignerWebStart {
	/** Signaturdienst */
	private SecSigner signer;

	/** Ziel-URL nach erstellter und versendeter Signatur */
	private String finishUrl;
	/** Ziel-URL bei Abbruch */
	private String cancelUrl;
	/** Ziel-URL bei Fehler */
	private String errorUrl;

	/** Post-Ziel-URL für die Signatur; 'null' wenn die Signatur auf der Clientseite als Datei gespeichert werden soll */
	private String postUrl;
	/** ist true, wenn nach der Signatur auch die signierten Daten mit übertragen werden sollen, andernfalls false */
	private boolean postSignedData = true;
	/** ist true, wenn nach der Signatur auch die Zertifikate des Signierers übertragen werden sollen, andernfalls false */
	private boolean postCertificates;
	/** ist true, wenn nach der Signatur auch der Dateiname übermittelt werden soll, andernfalls false */
	private boolean postFileName;

	/** URL(s) für zu signierende Dokumente bzw. Archive */
	private String[] documentUrls;
	/** URL(s) für zu signierende Dokumentenströme */
	private String[] documentStreamUrls;

	/** Hash Algorithmus */
	private String hashAlgorithm;
	/** Padding-Schema */
	private boolean pssPadding = true;

	/** ist true, wenn nach der Signatur auch die Seriennummer des Signaturzertifikats übermittelt werden soll, andernfalls false */
	private boolean postSignCertSerial;
	/** ist true, wenn Signaturzeit und Signaturzertifikatsname übermittelt werden sollen */
	private boolean postSignerAndTime;

	/** XML-Pfade im Dokument, die signiert werden sollen (sofern es sich bei den Daten um ein XML-Dokument handelt) */
	private String[] xmlDSigNodePaths;
	/** IDs der in den Signaturen verwendeten XML-ID-Attribute (sofern verwendet) */
	private String[] xmlDSigSignatureIds;

	/** ist true, wenn die Funktion 'nur Verschlüßeln' aktiv ist, andernfalls false */
	private boolean encryptDataOnly;

	/** Dateipfade, unter denen die Signaturen gespeichert werden sollen (optional) */
	private String[] signaturePaths;
	/** Basis-URL für alle nachladbaren Ressourcen */
	private URL codeBase;

	/**
	 * Property keys for the visible PDF signature annotation. signDocuments reads most of them in
	 * two ways. The plain key is a default for all documents. The indexed forms key.0, key.1 and
	 * so on, read through readParamArray, give per-document values, and an indexed value wins over
	 * the plain one.
	 */
	public static final String PDF_DISPLAY_ANNOTATION = "PDFAnnotation.displayAnnotation";
	public static final String PDF_SIG_IMAGE_BASE64 = "PDFAnnotation.imageBase64";
	public static final String PDF_SIG_IMAGE_URL = "PDFAnnotation.imageURL";
	public static final String PDF_TRANSPARENT_BACKGROUND = "PDFAnnotation.transparentBackground";
	public static final String PDF_POSITION = "PDFAnnotation.position";
	public static final String PDF_ANNOT_WIDTH = "PDFAnnotation.width";
	public static final String PDF_ANNOT_HEIGHT = "PDFAnnotation.height";
	/**
	 * Keys ending in Base64 are decoded with Base64Codec before use. Text keys such as location,
	 * reason or contact info become UTF-8 strings, while image keys keep the decoded bytes.
	 */
	public static final String PDF_LOCATION = "PDFAnnotation.locationBase64";
	public static final String PDF_REASON = "PDFAnnotation.reasonBase64";
	public static final String PDF_SHOWDATE = "PDFAnnotation.showdate";
	public static final String PDF_SHOWTIME = "PDFAnnotation.showtime";
	public static final String PDF_SIG_BACKGROUND_IMAGE_TEXT_OVERLAY = "PDFAnnotation.sigBackgroundImageTextOverlay";
	public static final String PDF_FONT_SIZE = "PDFAnnotation.fontSize";
	public static final String PDF_CONTACTINFO_TYPE = "PDFAnnotation.contactInfoType";
	public static final String PDF_SIG_SIGNER_ICON_BASE64 = "PDFAnnotation.signerIconBase64";
	public static final String PDF_SHOW_SIGNER_ICON = "PDFAnnotation.showSignerIcon";
	public static final String PDF_SHOW_SIGNER_ICON_AS_HIGH_AS_ANNOTATION = "PDFAnnotation.showSignerIconAsHighAsAnnotation";
	public static final String PDF_SIG_SHOW_CONTACT_INFO = "PDFAnnotation.showContactInfo";
	public static final String PDF_SIG_CONTACT_INFO = "PDFAnnotation.contactInfoBase64";
	public static final String PDF_SIG_USER_INITIAL = "PDFAnnotation.userInitialBase64";
	public static final String PDF_INITIAL_FONT_SIZE = "PDFAnnotation.initialFontSize";
	public static final String PDF_PROCURATION_SIGNER_NAME_ADDITION = "PDFAnnotation.procurationNameAdditionBase64";
	public static final String PDF_SIG_DESCRIPTION = "PDFAnnotation.sigDescriptionBase64";
	public static final String PDF_SIG_USER_IMAGE_BASE64 = "PDFAnnotation.userSigImageBase64";
	public static final String PDF_SIG_USER_SIG_IMG_AS_BACKGROUND_IMG = "PDFAnnotation.userSigImageAsBackgroundImage";
	public static final String PDF_SIG_POS_ON_PAGE = "PDFAnnotation.sigPositionOnPage";
	/**
	 * This key is not read as a list. signDocuments builds three keys per document index from it,
	 * ending in .page, .x and .y.
	 */
	public static final String PDF_SIG_POS_ARRAY = "PDFAnnotation.sigPositionArray";
	public static final String PDF_SIG_POS_USES_PERCENT = "PDFAnnotation.sigPositionUsesPercent";
	public static final String PDF_SIG_SCALE_ANNOT_ELEMENTS = "PDFAnnotation.scaleSigAnnotationElements";
	public static final String PDF_SIG_POS_IN_FORM_FIELD_NAME = "PDFAnnotation.sigPositionInFormFieldNameBase64";
	public static final String PDF_SIG_POS_IN_OUTLINE_NAME = "PDFAnnotation.sigPositionInOutlineNameBase64";
	public static final String PDF_INITIAL_HANDWRITING_FONTFACE = "PDFAnnotation.initialHandwritingFontface";
	/**
	 * Like the background colour below, this key is read per document index with the suffixes .r,
	 * .g and .b, not through readParamArray.
	 */
	public static final String PDF_SIG_FONT_COLOR = "PDFAnnotation.sigFontColor";
	public static final String PDF_SIG_BACKGROUND_COLOR = "PDFAnnotation.sigBackgroundColor";
	public static final String PDF_SIG_ANNOT_LABELS = "PDFAnnotation.sigAnnotationLabels";
	public static final String PDF_SIG_POS_KEYWORD = "PDFAnnotation.sigPositionKeywordBase64";
	public static final String PDF_SIG_POS_ALIGNMENT = "PDFAnnotation.sigPositionAlignment";
	public static final String PDF_ESTIMATED_ANNOT_SIZE = "PDFAnnotation.estimatedAnnotationSize";
	public static final String PDF_SIG_POS_TEMPLATE_ID = "PDFAnnotation.sigPositionTemplateId";
	/**
	 * Despite the variable names used for them in signDocuments, the padding keys carry plain
	 * decimal integers parsed with Integer.parseInt, not Base64.
	 */
	public static final String PDF_SIG_PADDING = "PDFAnnotation.sigPadding";
	public static final String PDF_SIG_PADDING_LEFT = "PDFAnnotation.sigPaddingLeft";
	public static final String PDF_SIG_PADDING_TOP = "PDFAnnotation.sigPaddingTop";
	public static final String PDF_SIG_PADDING_RIGHT = "PDFAnnotation.sigPaddingRight";
	public static final String PDF_SIG_PADDING_BOTTOM = "PDFAnnotation.sigPaddingBottom";

	/** Zeichensatz für die Ausgabe-Seite */
	private String charSet;
	/** Platzhalter/Einfüge-Parameter */
	private Map<String, Object> postParams = new Hashtable<>();

	/**
	 * The command-line parameters. readProperty reads only these, while the merged public
	 * properties go solely to the SecSigner.
	 */
	private Properties properties;

	/**
	 * Programm-Haupteinstiegspunkt.
	 * @param args Kommandozeilenargumente wie "-ParameterName ParameterValue".
	 */
	public static void main(String[] args) {
		// Only command-line values end up here. Parameters from the public property file never
		// reach readProperty.
		Properties cmdLineProps = new Properties();

		// Arguments are taken strictly in pairs, so an odd trailing argument is dropped:
		// "-PostURL", "u", "-Modal" sets only PostURL=u. A pair whose key lacks the leading dash
		// is skipped as a whole, so "x", "y", "-A", "b" yields just A=b.
		for(int i = 0; i < args.length / 2; i++) {
			String key = args[2 * i], value = args[2 * i + 1];

			if(key.startsWith("-"))
				cmdLineProps.setProperty(key.substring(1), value);
		}

		// The constructor performs the whole session and ends the JVM itself, so the new object is
		// not used afterwards.
		new SecSignerWebStart(cmdLineProps);
	}

	/**
	 * Konstruktor.
	 * @param properties Kommandozeilenargumente in Form der Property-Liste 'properties'.
	 */
	public SecSignerWebStart(Properties properties) {
		this.properties = properties;

		// The temp directory below the WelroRen home is created if absent, and its absolute path
		// is handed to the proxy authenticator.
		File tempDir = new File(AbstractSecSigner.getWelroRenHome() + File.separator + ".welroren" + File.separator + "temp");
		tempDir.mkdirs();

		// Proxy bestimmen
		try {
			// Authenticator.setDefault applies to the whole JVM. Every later connection of this
			// run, including document fetches, the POST and the quiet URL calls, can therefore ask
			// this authenticator for proxy credentials.
			Authenticator.setDefault(new ProxyConfigAuthenticator(new DialogFactoryImpl(), null, null, tempDir.getAbsolutePath(), getJarPath()));
		} catch(SecSignerException e) {
			Logger.exception(e);

			// A failed proxy setup is reported by dialog and error URL, yet signing still starts
			// below, since showError neither throws nor returns a status.
			String strError = "Error reading the proxy settings: " + e;
			new MessageDialog((Frame) null, "Proxy error", strError).setVisible(true);
			showError(-1, strError);
		}

		// Signieren starten
		signDocuments();

		// The exit status is 0 for success and failure alike, so outcomes reach the web side only
		// through the finish, cancel or error URLs. Exiting also closes any windows that are still
		// open.
		System.exit(0);
	}

	/**
	 * Looks only at the command-line properties, and null means the key was not given. Callers
	 * mostly wrap the result in emptyToNull, so an empty value then counts as absent.
	 */
	private final String readProperty(String strKey) {
		return properties.getProperty(strKey);
	}

	/**
	 * Chooses the public property source by codeBase. Without it, a local file next to
	 * SecSigner.jar is used, named after the configuration selection. With it,
	 * secsigner.properties is fetched from the codebase. Every failure becomes a
	 * SecSignerException, which the caller turns into an initialisation error. Afterwards the
	 * command-line properties are copied over the loaded ones.
	 */
	private final PropertyUtil loadPublicProperties() throws SecSignerException {
		// die Properties zur Steuerung aller moeglichen Optionen
		final String strPublicPropertyFile = "secsigner.properties";

		PropertyUtil propertyUtil;

		if(null == codeBase) {
			// lokale public properties nehmen
			Logger.info("The locally installed public SecSigner property file (" + strPublicPropertyFile + ") will be used since no web-run codebase has been specified in the secsignerwr file.");

			String strLocalPropertyFile;
			// CONFIG_A reuses the public file name, while B and C have their own files. Any other
			// selection aborts loading with an exception.
			switch(SignerApplication.getConfigSelection()) {
			case CONFIG_A:
				strLocalPropertyFile = strPublicPropertyFile;
				break;
			case CONFIG_B:
				strLocalPropertyFile = "secsignerB.properties";
				break;
			case CONFIG_C:
				strLocalPropertyFile = "secsignerC.properties";
				break;
			default:
				throw new SecSignerException("Illegal SecSigner config selection in webrun sign.");
			}

			String strLocalPropertyPath;
			try {
				FileUtils dataLoader = new FileUtils();
				String strJarFilePath = "SecSigner.jar";
				File fJarPath = dataLoader.findInstallDir(strJarFilePath, null);

				// ergaenze Exportpfad um Properties-Datei
				strLocalPropertyPath = fJarPath.getAbsolutePath() + '/' + strLocalPropertyFile;
			} catch(IOException e) {
				Logger.exception(e);
				throw new SecSignerException("SecSigner webrun sign program archive not found: " + e.getMessage());
			}

			try {
				Logger.info("Loading local public SecSigner property file from '" + strLocalPropertyPath + " for webrun sign call.");
				// Any failure, a missing file included, is wrapped together with the path, so the
				// initialisation dialog shows where the file was looked for.
				propertyUtil = new PropertyUtil(new FileInputStream(strLocalPropertyPath));
			} catch(Exception e) {
				Logger.exception(e);
				throw new SecSignerException("Public local SecSigner property file (" + strLocalPropertyPath + ") could not be loaded for webrun sign call: " + e);
			}
		} else {
			try {
				Logger.info("Loading public SecSigner property file from '" + strPublicPropertyFile + "' in webrun sign base URL '" + codeBase + "'.");
				// Properties-Datei von der Codebase laden
				DocumentContent lsp = HttpUtils.fetch(codeBase + strPublicPropertyFile, true, null, 1,
						Integer.MAX_VALUE, false);
				propertyUtil = new PropertyUtil(new ByteArrayInputStream(lsp.getContent()));
			} catch(Exception e) {
				Logger.exception(e);
				throw new SecSignerException("Public SecSigner property file (" + strPublicPropertyFile + ") could not be loaded from webrun sign codebase: " + e);
			}
		}

		//
		// Kommandozeilenparameter in Properties aufnehmen
		//

		properties.forEach((k, v) -> {
			// Command-line values are put after loading, so they override keys of the same name
			// from the property file. Each one is logged together with its value.
			Logger.info("Cmd line param " + k + "=" + v + " inserted in the loaded public properties file.");
			propertyUtil.put(k, v);
		});

		return propertyUtil;
	}

	/**
	 * Programmteil zum Senden der Daten an den SecSigner.
	 */
	@SuppressWarnings("ConvertToTryWithResources")
	private final void signDocuments() {
		// Stays false unless Modal=on; only the final sign call reads it.
		boolean modal = false;

		try {
			// CodeBase
			String strCodeBase = emptyToNull(readProperty("WebRunCodeBase"));

			// A codebase URL that does not parse is reported, but the run continues with codeBase
			// null. loadPublicProperties then uses the local file, and fetchUrl gets no base.
			if(null != strCodeBase) {
				try {
					codeBase = new URL(strCodeBase);
					Logger.info("WebRunCodeBase=" + codeBase);
				} catch(Exception e) {
					String strMessage = "The web run codebase URL " + strCodeBase + " could not be parsed: " + e.getMessage();
					Logger.error(strMessage);

					new MessageDialog((Frame) null, "Datenfehler", strMessage).setVisible(true);
					showError(-1, strMessage);
				}
			}

			// Datei-URLs
			documentUrls = readParamValues("DocumentURL");

			if(null != documentUrls)
				for(String str: documentUrls)
					Logger.debug("Read parameter DocumentURL '" + str + "'");

			// File subjects are only used when no DocumentURL was given. Each non-null subject
			// opens its own file chooser, and every chosen file becomes a file URL, so three
			// subjects yield between zero and three URLs depending on the user's choices.
			String[] fileSubjects = readParamValues("FileSubject");

			if(null != fileSubjects) {
				if(null == documentUrls) {
					List<String> lUrls = new ArrayList<>();

					for(String s: fileSubjects)
						if(null != s) {
							SecFileChooser fsd = new SecFileChooser(null, s, 0, 0, null);
							fsd.show();
							File f = fsd.getSelectedFile();

							// A cancelled chooser returns null and adds no URL. If every chooser
							// is cancelled, documentUrls stays null.
							if(null != f)
								lUrls.add("file:///" + f.getAbsolutePath());
						}

					if(!lUrls.isEmpty())
						documentUrls = lUrls.toArray(new String[0]);
				} else
					Logger.info("Ignoring given file subjects as data itself has been submitted.");
			}

			// Daten
			byte[][] data = null;
			// Inline text documents take precedence, and DocumentBase64 is only read when no
			// Document parameter exists. Each text is normalised and stored as UTF-8 bytes. An
			// entry whose conversion throws is logged and stays null, while it still counts as a
			// document.
			String[] strData = readParamValues("Document");

			if(null != strData) {
				int n = strData.length;
				data = new byte[n][];

				for(int i = 0; i < n; i++) {
					try {
						data[i] = StringUtil.normalize(strData[i]).getBytes(StandardCharsets.UTF_8);
					} catch(Exception e) {
						Logger.exception(e);
					}
				}
			} else {
				// Base64 documents are decoded in parameter order. If decoding throws, the
				// exception reaches the outermost catch, which only logs it, so no dialog or URL
				// follows.
				String[] strDataBase64 = readParamValues("DocumentBase64");

				if(null != strDataBase64) {
					int n = strDataBase64.length;
					boolean[] sel = new boolean[n];
					int nSelected = 0;

					for(int i = 0; i < n; i++) {
						sel[i] = !strDataBase64[i].isEmpty();
						nSelected += sel[i] ? 1: 0;
					}

					data = new byte[nSelected][];

					int index = 0;

					for(int i = 0; i < n; i++)
						if(sel[i])
							data[index++] = Base64Codec.decode(strDataBase64[i]);
				}
			}

			// nDocuments starts from the inline data count. Stream URLs, document URLs or
			// file-open mode may replace it further down, and every per-document array afterwards
			// is sized by it.
			int nDocuments = 0;

			if(null != data) {
				// Documents over 1000 bytes are logged by length only, so a 4096-byte PDF appears
				// as Document=[4096 byte]. Smaller ones are logged as UTF-8 text.
				nDocuments = data.length;

				// Datenausgabe bei mehr als 1000 Byte auf die Groesse beschraenken
				for(int i = 0; i < nDocuments; i++)
					Logger.info("Document=" + (null == data[i] ? null: data[i].length > 1000 ? "[" + data[i].length + " byte]": new String(data[i], StandardCharsets.UTF_8)));
			}

			documentStreamUrls = readParamValues("DocumentStreamURL");

			if(null != documentStreamUrls) {
				// Streams are the lowest-priority source and are dropped when inline data or
				// document URLs exist. Otherwise nDocuments takes the stream count and data gets
				// that many null slots, because the content is handed over as InputStreams later.
				if((null != data) || (null != documentUrls)) {
					// Datenstroeme bekommen keine Prio - DocumentURLs oder Daten kommen zuerst
					Logger.warn("Both document(s) and document stream(s) given - ignore document stream(s)");
					documentStreamUrls = null;
				} else {
					nDocuments = documentStreamUrls.length;
					data = new byte[nDocuments][];
				}
			}

			// When both forms are present, the URL list wins; the Base64 list is only used if
			// OldSignatureURL is absent.
			String[] oldSignatureItems = readParamValues("OldSignatureURL");
			String[] oldSignatureItemsBase64 = readParamValues("Base64OldSignature");
			String strEncryptDataOnly = emptyToNull(readProperty("EncryptDataOnly"));
			// Only "on", in any letter case, enables encrypt-only mode; any other value leaves it
			// off.
			encryptDataOnly = "on".equalsIgnoreCase(strEncryptDataOnly) ? true: false;

			if(null != strEncryptDataOnly)
				Logger.info("EncryptDataOnly=" + strEncryptDataOnly);

			if(postUrl == null)
				postUrl = emptyToNull(readProperty("PostURL"));

			Logger.info("PostURL=" + postUrl);
			finishUrl = emptyToNull(readProperty("FinishURL"));
			Logger.info("FinishURL=" + finishUrl);

			// The Post switches share one rule. An absent or empty value keeps the field default,
			// which is true for PostSignedData and false for the others. "on" in any letter case
			// sets true, and any other value such as "off" or "yes" sets false.
			String str = emptyToNull(readProperty("PostSignedData"));

			if(null != str)
				postSignedData = str.equalsIgnoreCase("on") ? true: false;

			Logger.info("PostSignedData=" + postSignedData);

			str = emptyToNull(readProperty("PostFileName"));

			if(null != str)
				postFileName = str.equalsIgnoreCase("on") ? true: false;

			Logger.info("PostFileName=" + postFileName);

			str = emptyToNull(readProperty("PostSignCertSerialNumber"));

			if(null != str)
				postSignCertSerial = str.equalsIgnoreCase("on") ? true: false;

			Logger.info("PostSignCertSerialNumber=" + postSignCertSerial);

			str = emptyToNull(readProperty("PostSignerAndSigningTime"));

			if(null != str)
				postSignerAndTime = str.equalsIgnoreCase("on") ? true: false;

			Logger.info("PostSignerAndSigningTime=" + postSignerAndTime);

			str = emptyToNull(readProperty("PostCertificates"));

			if(null != str)
				postCertificates = str.equalsIgnoreCase("on") ? true: false;

			Logger.info("PostCertificates=" + postCertificates);
			cancelUrl = emptyToNull(readProperty("CancelURL"));
			Logger.info("CancelURL=" + cancelUrl);
			errorUrl = emptyToNull(readProperty("ErrorURL"));
			Logger.info("ErrorURL=" + errorUrl);

			// PostParams names further command-line parameters that are echoed in the POST. Tokens
			// are split on commas only. The value lookup uses each token exactly as written, while
			// the stored key is trimmed, and a name without a value is sent as an empty string.
			String postParamNames = emptyToNull(readProperty("PostParams"));

			if(null != postParamNames) {
				StringTokenizer st = new StringTokenizer(postParamNames, ",");

				while(st.hasMoreTokens()) {
					String strName = st.nextToken();
					String strValue = emptyToNull(readProperty(strName));

					if(null == strValue)
						strValue = "";

					postParams.put(strName.trim(), strValue);
					Logger.info("PostParams: " + strName.trim() + "=" + strValue);
				}
			}

			charSet = emptyToNull(readProperty("CharSet"));
			Logger.info("CharSet=" + charSet);

			// The number must equal one of the SecSignerConstants document types. A number that
			// matches none leaves impliedDocType null, just like an absent parameter, and a
			// non-number is only logged.
			str = emptyToNull(readProperty("DocumentType"));
			Integer impliedDocType = null;

			if(null != str) {
				Logger.info("DocumentType=" + str);

				try {
					int d_type = Integer.parseInt(str);

					if(SecSignerConstants.SIGNDATATYPE_BINARY == d_type)
						impliedDocType = SecSignerConstants.SIGNDATATYPE_BINARY;
					else if(SecSignerConstants.SIGNDATATYPE_HTML == d_type)
						impliedDocType = SecSignerConstants.SIGNDATATYPE_HTML;
					else if(SecSignerConstants.SIGNDATATYPE_IMAGE == d_type)
						impliedDocType = SecSignerConstants.SIGNDATATYPE_IMAGE;
					else if(SecSignerConstants.SIGNDATATYPE_PDF == d_type)
						impliedDocType = SecSignerConstants.SIGNDATATYPE_PDF;
					else if(SecSignerConstants.SIGNDATATYPE_PLAINTEXT == d_type)
						impliedDocType = SecSignerConstants.SIGNDATATYPE_PLAINTEXT;
					else if(SecSignerConstants.SIGNDATATYPE_RTF == d_type)
						impliedDocType = SecSignerConstants.SIGNDATATYPE_RTF;
					else if(SecSignerConstants.SIGNDATATYPE_XML == d_type)
						impliedDocType = SecSignerConstants.SIGNDATATYPE_XML;
					else if(SecSignerConstants.SIGNDATATYPE_ZIP == d_type)
						impliedDocType = SecSignerConstants.SIGNDATATYPE_ZIP;
					else if(SecSignerConstants.SIGNDATATYPE_ZKS == d_type)
						impliedDocType = SecSignerConstants.SIGNDATATYPE_ZKS;
				} catch(NumberFormatException e) {
					Logger.error("Cannot parse data format type param: " + e.toString());
				}
			}

			str = emptyToNull(readProperty("SignatureFormatType"));
			// Stays 0 unless a parseable number is given. deliverResults later names signature
			// files differently for format types 3 and 4.
			int signatureFormatType = 0;

			if(null != str)
				try {
					signatureFormatType = Integer.parseInt(str);
				} catch(NumberFormatException e) {
					Logger.error("Cannot parse signature format type param: " + e.toString());
				}

			Logger.info("SignatureFormatType=" + signatureFormatType);

			// Without HashAlg, the literal "autoselect" is stored in every record.
			hashAlgorithm = emptyToNull(readProperty("HashAlg"));

			if(null == hashAlgorithm)
				hashAlgorithm = "autoselect";

			Logger.info("HashAlg=" + hashAlgorithm);

			// Defaults to true. A given value keeps it true only if it is "on", so
			// PaddingRsaPss=off turns RSA-PSS padding off.
			str = emptyToNull(readProperty("PaddingRsaPss"));

			if(null != str)
				pssPadding = str.equalsIgnoreCase("on") ? true: false;

			Logger.info("PaddingRsaPss=" + pssPadding);


			xmlDSigNodePaths = readParamValues("XmlDSigNodePath");

			String[] xmlDSigNodePathsBase64 = readParamValues("XmlDSigNodePathBase64");

			if(null != xmlDSigNodePathsBase64) {
				// The plain form wins over the Base64 form when both are given; decoded Base64
				// paths are read as UTF-8.
				if(null != xmlDSigNodePaths)
					Logger.error("Error: Both XmlDSigNodePath and XmlDSigNodePathBase64 parameters given. Will use XmlDSigNodePath.");
				else {
					xmlDSigNodePaths = new String[xmlDSigNodePathsBase64.length];

					for(int i = 0; i < xmlDSigNodePathsBase64.length; i++)
						if(!xmlDSigNodePathsBase64[i].isEmpty())
							xmlDSigNodePaths[i] = new String(Base64Codec.decode(xmlDSigNodePathsBase64[i]), StandardCharsets.UTF_8);
				}
			}

			xmlDSigSignatureIds = readParamValues("XmlDSigSignatureId");

			try {
				// Signaturdienst instanziieren
				final Window eltern = null;
				// Runs only now, after codeBase has been parsed, because the property source
				// depends on it. Any failure in this block ends the run with a dialog and the
				// error URL.
				final PropertyUtil propsSS = loadPublicProperties();
				this.signer = new SecSigner(eltern, new PropertyUtil(propsSS),
						getJarPath());
			} catch(Exception e) {
				Logger.exception(e);

				String strMessage = "Aufgrund eines technischen Fehlers konnte der SecSigner nicht aufgerufen werden: " + e;
				new MessageDialog((Frame) null, "Initialisierungsfehler", strMessage).setVisible(true);
				showError(-1, strMessage);
				return;
			}

			// Only "on" makes the sign call modal.
			str = emptyToNull(readProperty("Modal"));
			Logger.info("Modal=" + str);

			if(null != str)
				modal = str.equalsIgnoreCase("on");

			str = emptyToNull(readProperty("Init"));
			Logger.info("Init=" + str);

			// Init mode signs nothing; it initialises the sign units and delivers only
			// certificates. postCertificates is forced on and deliverResults gets null, which
			// counts as zero documents. A POST then carries the certificates, the PostParams
			// values and, if enabled, the serial number. Without PostURL only the finish URL is
			// called. Failures call the cancel URL without a dialog.
			if((null != str) && str.equalsIgnoreCase("on")) {
				// initSignUnits ausfuehren und Ergebnis ueber POST zurueckgeben
				boolean bIgnoreUnregistered = false;

				try {
					this.signer.initSignUnits(bIgnoreUnregistered);

					postCertificates = true;

					deliverResults(null);
				} catch(Exception e) {
					Logger.error("initSignUnits failed: " + e.getMessage());
					Logger.exception(e);

					// keine Meldung, nur CancelURL aufrufen

					if(null != cancelUrl) {
						Logger.info("show CancelURL: " + cancelUrl);
						callUrlQuietly(cancelUrl);
					}
				}

				return;
			}

			byte[][] cipherCerts = null;

			try {
				// Has to follow the signer creation, because loadCipherCerts switches on random
				// collection on the signer when certificates are given. A null result means the
				// output is not encrypted.
				cipherCerts = loadCipherCerts();
			} catch(Exception e) {
				Logger.exception(e);

				str = e.getMessage();
				new MessageDialog((Frame) null, "Datenfehler", str).setVisible(true);
				showError(-1, str);
				return;
			}

			try {
				// Marks that the document content is not supplied here; the records then carry no
				// document URL.
				boolean bFileOpen = false;

				String strLoadCharset = null;
				String[] filenames = null;

				if(null != documentUrls) {
					int nDocumentUrls = documentUrls.length;

					// A count mismatch is checked only when both counts are positive, and it is
					// reported without stopping.
					if((nDocumentUrls > 0) && (nDocuments > 0) && (nDocumentUrls != nDocuments)) {
						String strMessage = "Es sind " + nDocumentUrls + " URLs f\u00fcr " + nDocuments
								+ " Dokumente \u00fcbergeben worden werden.";

						Logger.error(strMessage);

						new MessageDialog((Frame) null, "Datenfehler", strMessage).setVisible(true);
						showError(-1, strMessage);
					}

					// Any URL starting with "fileopen" or "streamfileopen" switches to file-open
					// mode with one empty document slot. More than one URL in this mode is
					// reported as an error, but the loop still runs to the end.
					for(int i = 0; i < nDocumentUrls; i++)
						if(documentUrls[i].startsWith("fileopen") || documentUrls[i].startsWith("streamfileopen")) {
							bFileOpen = true;
							nDocuments = 1;
							data = new byte[nDocuments][];

							if(nDocumentUrls > 1) {
								String strMessage = "'Fileopen' kann nur f\u00fcr die Einzelsignatur verwendet werden.";

								Logger.error(strMessage);

								new MessageDialog((Frame) null, "Datenfehler", strMessage).setVisible(true);
								showError(-1, strMessage);
							}
						}

					// URLs are fetched only when no inline data exists and no file-open URL was
					// seen. nDocuments then becomes the URL count, and file names are kept per
					// document. The first URL that fails to load ends the whole run.
					if(!bFileOpen && (nDocuments == 0)) {
						nDocuments = nDocumentUrls;
						data = new byte[nDocuments][];
						filenames = new String[nDocuments];

						for(int i = 0; i < nDocuments; i++)
							try {
								DocumentContent loadedData = fetchUrl(documentUrls[i]);

								Logger.debug("Read " + loadedData.getLength() + "bytes from url '" + documentUrls[i] + "'.");

								data[i] = loadedData.getContent();
								filenames[i] = loadedData.getName();
								// Each fetch overwrites the charset, so the encoding reported for
								// the last URL is applied to every record.
								strLoadCharset = loadedData.getEncoding();
							} catch(Exception e) {
								Logger.exception(e);

								String strMessage = "Von der URL " + documentUrls[i] + " konnten keine Daten gelesen werden: " + e;

								new MessageDialog((Frame) null, "Datenfehler", strMessage).setVisible(true);
								showError(-1, strMessage);
								return;
							}
					}
				} else if(nDocuments == 0) {
					// When there are no data, URLs or streams, file-open mode is used with one
					// slot per load-document description, or a single slot when none is given.
					bFileOpen = true;

					String[] nolapins = readParamValues("welroren.secsigner.loaddocumentdescription");

					nDocuments = (null == nolapins) ? 1: Math.max(1, nolapins.length);
					data = new byte[nDocuments][];
				}

				// Indexed like the records; an entry stays null when no old signature belongs to
				// that document.
				byte[][] old_signatures = new byte[nDocuments][];

				if(null != oldSignatureItems) {
					// A count mismatch is reported, but the loop still runs over nDocuments. With
					// fewer URLs than documents, the array access throws inside the try, and the
					// catch below shows a dialog naming a null URL and stops. Extra URLs are not
					// read.
					if(oldSignatureItems.length != nDocuments) {
						String strMessage = "Es sind " + oldSignatureItems.length + " Signaturen für " + nDocuments + " Dokumente übergeben worden.";

						Logger.error(strMessage);

						new MessageDialog((Frame) null, "Datenfehler", strMessage).setVisible(true);
						showError(-1, strMessage);
					}

					for(int i = 0; i < nDocuments; i++)
						try {
							old_signatures[i] = fetchUrl(oldSignatureItems[i]).getContent();
						} catch(Exception e) {
							Logger.exception(e);

							String strMessage = "Von der URL " + (i < oldSignatureItems.length ? oldSignatureItems[i] : null) + " konnte nicht gelesen werden: " + e;

							new MessageDialog((Frame) null, "Datenfehler", strMessage).setVisible(true);
							return;
						}
				} else if(null != oldSignatureItemsBase64) {
					// Same count check as for URLs. The decode loop below has no local catch, so a
					// missing entry or a decode failure reaches the start-error catch further
					// down.
					if(oldSignatureItemsBase64.length != nDocuments) {
						String strMessage = "Es sind " + oldSignatureItemsBase64.length + " Signaturen für " + nDocuments + " Dokumente übergeben worden.";

						Logger.error(strMessage);

						new MessageDialog((Frame) null, "Datenfehler", strMessage).setVisible(true);
						showError(-1, strMessage);
					}

					for(int i = 0; i < nDocuments; i++)
						if(!oldSignatureItemsBase64[i].isEmpty())
							old_signatures[i] = Base64Codec.decode(oldSignatureItemsBase64[i]);
				}

				// Gives later code a null-filled array, so documentUrls[i] can be read for every
				// document.
				if(null == documentUrls)
					documentUrls = new String[nDocuments];

				InputStream[] dataStreams = new InputStream[nDocuments];

				if(null != documentStreamUrls)
					for(int i = 0; i < nDocuments; i++) {
						// Stream URLs are opened directly with java.net.URL and not through the
						// codebase, so they must be absolute. The open streams are handed to the
						// records.
						dataStreams[i] = new URL(documentStreamUrls[i]).openStream();
					}

				// An item is created for a document only when some annotation parameter applies to
				// it. A document without any keeps null, which its record receives as is.
				PDFAnnotationDataItem[] pdfAnnotationDataItems = new PDFAnnotationDataItem[nDocuments];

				// 'PDFAnnotation.displayAnnotation'
				String[] strDisplayAnnotations = readParamArray(PDF_DISPLAY_ANNOTATION, true);

				// With three documents, displayAnnotation=on, displayAnnotation.0=off and
				// displayAnnotation.1=off give false for documents 0 and 1 and true for document
				// 2. A displayAnnotation.1 given alone is never read, because the indexed list
				// must start at .0 and ends at the first gap.
				str = readProperty(PDF_DISPLAY_ANNOTATION);
				Logger.info(PDF_DISPLAY_ANNOTATION + "=" + (str));
				// Boolean blocks like this one act only when the default is "on" or indexed values
				// exist. A plain "off" alone leaves every item untouched.
				boolean bSigAnnotation = null != emptyToNull(str) && str.equalsIgnoreCase("on");

				if((null != strDisplayAnnotations) || bSigAnnotation) {
					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != strDisplayAnnotations) && (j < strDisplayAnnotations.length) && (null != strDisplayAnnotations[j])) {
							boolean singlePDFAnnotation = strDisplayAnnotations[j].equalsIgnoreCase("on");
							pdfAnnotationDataItems[j].setPdfDisplayAnnotation(singlePDFAnnotation);
						} else {
							pdfAnnotationDataItems[j].setPdfDisplayAnnotation(bSigAnnotation);
						}
					}
				}

				// 'PDFAnnotation.signerIconBase64'
				String[] signerIconItems = readParamArray(PDF_SIG_SIGNER_ICON_BASE64, true);

				str = readProperty(PDF_SIG_SIGNER_ICON_BASE64);
				Logger.info(PDF_SIG_SIGNER_ICON_BASE64 + "=" + (str));

				// The global icon is decoded once, and the same byte array is set on every
				// document that has no indexed icon.
				boolean bGlobalSignerIcon = null != emptyToNull(str) && !str.isEmpty();

				if((null != signerIconItems) || (bGlobalSignerIcon)) {
					byte[] sig_sig_icon = null;

					if(bGlobalSignerIcon) {
						sig_sig_icon = Base64Codec.decode(emptyToNull(str));
					}

					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != signerIconItems) && (j < signerIconItems.length) && (null != signerIconItems[j]))
							pdfAnnotationDataItems[j].setPdfSignatureSignerIcon(Base64Codec.decode(signerIconItems[j]));
						else
							pdfAnnotationDataItems[j].setPdfSignatureSignerIcon(sig_sig_icon);
					}
				}

				// 'PDFAnnotation.showSignerIcon'
				String[] showSignerIconItems = readParamArray(PDF_SHOW_SIGNER_ICON, true);

				str = readProperty(PDF_SHOW_SIGNER_ICON);
				Logger.info(PDF_SHOW_SIGNER_ICON + "=" + (str));

				boolean bGlobalShowSignerIcon = null != emptyToNull(str) && str.equalsIgnoreCase("on");

				if((null != showSignerIconItems) || (bGlobalShowSignerIcon)) {
					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != showSignerIconItems) && (j < showSignerIconItems.length) && (null != showSignerIconItems[j])) {
							boolean singleShowSignerIcon = showSignerIconItems[j].equalsIgnoreCase("on");
							pdfAnnotationDataItems[j].setPdfShowSignerIcon(singleShowSignerIcon);
						} else {
							pdfAnnotationDataItems[j].setPdfShowSignerIcon(bGlobalShowSignerIcon);
						}
					}
				}

				// 'PDFAnnotation.showSignerIconAsHighAsAnnotation'
				String[] showSignerIconAsHighAsAnnotItems = readParamArray(PDF_SHOW_SIGNER_ICON_AS_HIGH_AS_ANNOTATION, true);

				str = readProperty(PDF_SHOW_SIGNER_ICON_AS_HIGH_AS_ANNOTATION);
				Logger.info(PDF_SHOW_SIGNER_ICON_AS_HIGH_AS_ANNOTATION + "=" + (str));

				boolean bGlobalShowSignerIconAsHighAsAnnotation = null != emptyToNull(str) && str.equalsIgnoreCase("on");

				if((null != showSignerIconAsHighAsAnnotItems) || (bGlobalShowSignerIconAsHighAsAnnotation)) {
					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != showSignerIconAsHighAsAnnotItems) && (j < showSignerIconAsHighAsAnnotItems.length) && (null != showSignerIconAsHighAsAnnotItems[j]))
							pdfAnnotationDataItems[j].setPdfShowSignerIconAsHighAsAnnotation(showSignerIconAsHighAsAnnotItems[j].equalsIgnoreCase("on"));
						else
							pdfAnnotationDataItems[j].setPdfShowSignerIconAsHighAsAnnotation(bGlobalShowSignerIconAsHighAsAnnotation);
					}
				}

				// 'PDFAnnotation.imageBase64' / 'PDFAnnotation.imageURL'
				String[] imgBase64Items = readParamArray(PDF_SIG_IMAGE_BASE64, true);

				// Precedence per document is: indexed Base64 image, then indexed image URL, then
				// global Base64, then global URL. For the Base64 form, only whether a global image
				// exists is logged, never its data.
				String strImageBase64 = readProperty(PDF_SIG_IMAGE_BASE64);
				boolean bGlobalImageBase64 = null != emptyToNull(strImageBase64) && !strImageBase64.isEmpty();
				Logger.info(PDF_SIG_IMAGE_BASE64 + "=" + (bGlobalImageBase64));

				String[] imgUrlItems = readParamArray(PDF_SIG_IMAGE_URL, true);

				String strImageUrl = readProperty(PDF_SIG_IMAGE_URL);
				boolean bGlobalSigImageUrl = null != emptyToNull(strImageUrl) && !strImageUrl.isEmpty();
				Logger.info(PDF_SIG_IMAGE_URL + "=" + (strImageUrl));

				if((null != imgBase64Items) || (null != imgUrlItems) || (bGlobalImageBase64) || (bGlobalSigImageUrl)) {
					byte[] sig_img_base64 = null;
					byte[] sig_img_url = null;

					if(bGlobalImageBase64) {
						sig_img_base64 = Base64Codec.decode(emptyToNull(strImageBase64));
					}
					if(bGlobalSigImageUrl) {
						// The global URL image is fetched once before the loop, even when a global
						// Base64 image will take precedence. A fetch failure propagates to the
						// start-error catch.
						sig_img_url = fetchUrl(emptyToNull(strImageUrl)).getContent();
					}

					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != imgBase64Items) && (j < imgBase64Items.length) && (null != imgBase64Items[j]))
							pdfAnnotationDataItems[j].setPdfSigBackgroundImage(Base64Codec.decode(imgBase64Items[j]));
						else if((null != imgUrlItems) && (j < imgUrlItems.length) && (null != imgUrlItems[j])) {
							if(0 != 0) {
								Logger.warn("Both URL and Base64 encoded signature image given for document " + j + ". Skipping URL.");
							} else {
								pdfAnnotationDataItems[j].setPdfSigBackgroundImage(fetchUrl(imgUrlItems[j]).getContent());
							}
						} else {
							if(bGlobalImageBase64 && bGlobalSigImageUrl) {
								Logger.warn("Both URL and Base64 encoded signature image given for all documents. Skipping URL for document " + j + ".");
							}

							if(null != sig_img_base64)
								pdfAnnotationDataItems[j].setPdfSigBackgroundImage(sig_img_base64);
							else
								pdfAnnotationDataItems[j].setPdfSigBackgroundImage(sig_img_url);
						}
					}
				}

				// 'PDFAnnotation.transparentBackground'
				String[] displaySignatureImageTransparentItems = readParamArray(PDF_TRANSPARENT_BACKGROUND, true);

				str = readProperty(PDF_TRANSPARENT_BACKGROUND);
				boolean bGlobalTransparent = null != emptyToNull(str) && str.equalsIgnoreCase("on");
				Logger.info(PDF_TRANSPARENT_BACKGROUND + "=" + (str));

				if((null != displaySignatureImageTransparentItems) || (bGlobalTransparent)) {
					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != displaySignatureImageTransparentItems) && (j < displaySignatureImageTransparentItems.length) && (null != displaySignatureImageTransparentItems[j]))
							pdfAnnotationDataItems[j].setPdfTransparentBackground(displaySignatureImageTransparentItems[j].equalsIgnoreCase("on"));
						else
							pdfAnnotationDataItems[j].setPdfTransparentBackground(bGlobalTransparent);
					}
				}

				// 'PDFAnnotation.fontSize'
				String[] fontSizes = readParamArray(PDF_FONT_SIZE, true);

				str = readProperty(PDF_FONT_SIZE);
				String strGlobalFontSize = null == str ? null: emptyToNull(str);
				Logger.info(PDF_FONT_SIZE + "=" + (strGlobalFontSize));

				// Numeric annotation values here and below are parsed without a local catch. A
				// value such as "12pt" throws NumberFormatException, which aborts the run through
				// the start-error dialog and the error URL.
				if((null != fontSizes) || (null != strGlobalFontSize)) {
					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != fontSizes) && (j < fontSizes.length) && (null != fontSizes[j]))
							pdfAnnotationDataItems[j].setPdfSigFontSize(Integer.parseInt(fontSizes[j]));
						else if(null != strGlobalFontSize)
							pdfAnnotationDataItems[j].setPdfSigFontSize(Integer.parseInt(strGlobalFontSize));
					}
				}

				// 'PDFAnnotation.showContactInfo'
				String[] showContactInfoItems = readParamArray(PDF_SIG_SHOW_CONTACT_INFO, true);

				str = readProperty(PDF_SIG_SHOW_CONTACT_INFO);
				Logger.info(PDF_SIG_SHOW_CONTACT_INFO + "=" + (str));

				boolean bGlobalShowContactInfo = null != emptyToNull(str) && str.equalsIgnoreCase("on");

				if((null != showContactInfoItems) || (bGlobalShowContactInfo)) {
					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != showContactInfoItems) && (j < showContactInfoItems.length) && (null != showContactInfoItems[j])) {
							boolean singleShowContactInfo = showContactInfoItems[j].equalsIgnoreCase("on");
							pdfAnnotationDataItems[j].setPdfSigShowContactInfo(singleShowContactInfo);
						} else {
							pdfAnnotationDataItems[j].setPdfSigShowContactInfo(bGlobalShowContactInfo);
						}
					}
				}

				// 'PDFAnnotation.contactInfoBase64'
				String[] contactInfo = readParamArray(PDF_SIG_CONTACT_INFO, true);

				str = readProperty(PDF_SIG_CONTACT_INFO);
				Logger.info(PDF_SIG_CONTACT_INFO + "=" + (str));

				String strGlobalContactInfo = null == str ? null: emptyToNull(str);

				// Contact info, like every text key ending in Base64, is Base64-decoded and read
				// as UTF-8 before it is set.
				if((null != contactInfo) || (null != strGlobalContactInfo)) {
					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != contactInfo) && (j < contactInfo.length) && (null != contactInfo[j]))
							pdfAnnotationDataItems[j].setPdfSigContactInfo(new String(Base64Codec.decode(contactInfo[j]), StandardCharsets.UTF_8));
						else if(null != strGlobalContactInfo)
							pdfAnnotationDataItems[j].setPdfSigContactInfo(new String(Base64Codec.decode(strGlobalContactInfo), StandardCharsets.UTF_8));
					}
				}

				// 'PDFAnnotation.contactInfoType'
				String[] contactInfoType = readParamArray(PDF_CONTACTINFO_TYPE, true);

				str = readProperty(PDF_CONTACTINFO_TYPE);
				String strGlobalContactInfoType = null == str ? null: emptyToNull(str);
				Logger.info(PDF_CONTACTINFO_TYPE + "=" + (strGlobalContactInfoType));

				if((null != contactInfoType) || (null != strGlobalContactInfoType)) {
					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != contactInfoType) && (j < contactInfoType.length) && (null != contactInfoType[j])) {
							pdfAnnotationDataItems[j].setPdfSigAnnotContactInfoTypeId(Integer.parseInt(contactInfoType[j]));
						} else if(null != strGlobalContactInfoType) {
							pdfAnnotationDataItems[j].setPdfSigAnnotContactInfoTypeId(Integer.parseInt(strGlobalContactInfoType));
						}
					}
				}

				// 'PDFAnnotation.locationBase64'
				String[] strLocationsBase64 = readParamArray(PDF_LOCATION, true);

				str = readProperty(PDF_LOCATION);

				String strGlobalLocation = null == str ? null: emptyToNull(str);
				Logger.info(PDF_LOCATION + "=" + (strGlobalLocation));

				if((null != strLocationsBase64) || (null != strGlobalLocation)) {
					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != strLocationsBase64) && (j < strLocationsBase64.length) && (null != strLocationsBase64[j]))
							pdfAnnotationDataItems[j].setPdfSigLocation(new String(Base64Codec.decode(strLocationsBase64[j]), StandardCharsets.UTF_8));
						else if(null != strGlobalLocation)
							pdfAnnotationDataItems[j].setPdfSigLocation(new String(Base64Codec.decode(strGlobalLocation), StandardCharsets.UTF_8));
					}
				}

				// 'PDFAnnotation.position'
				String[] positionItems = readParamArray(PDF_POSITION, true);

				str = readProperty(PDF_POSITION);
				String strGlobalPosition = null == str ? null: emptyToNull(str);
				Logger.info(PDF_POSITION + "=" + (strGlobalPosition));

				if((null != positionItems) || (null != strGlobalPosition)) {
					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != positionItems) && (j < positionItems.length) && (null != positionItems[j]))
							pdfAnnotationDataItems[j].setPdfSigPosition(Integer.valueOf(positionItems[j]));
						else if(null != strGlobalPosition)
							pdfAnnotationDataItems[j].setPdfSigPosition(Integer.valueOf(strGlobalPosition));
					}
				}

				// 'PDFAnnotation.width'
				String[] pdfSigWidthItems = readParamArray(PDF_ANNOT_WIDTH, true);

				str = readProperty(PDF_ANNOT_WIDTH);

				String strGlobalWidth = null == str ? null: emptyToNull(str);
				Logger.info(PDF_ANNOT_WIDTH + "=" + (strGlobalWidth));

				if((null != pdfSigWidthItems) || (null != strGlobalWidth)) {
					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != pdfSigWidthItems) && (j < pdfSigWidthItems.length) && (null != pdfSigWidthItems[j]))
							pdfAnnotationDataItems[j].setPdfSigWidth(Integer.parseInt(pdfSigWidthItems[j]));
						else if(null != strGlobalWidth)
							pdfAnnotationDataItems[j].setPdfSigWidth(Integer.parseInt(strGlobalWidth));
					}
				}

				// 'PDFAnnotation.height'
				String[] pdfSigHeightItems = readParamArray(PDF_ANNOT_HEIGHT, true);

				str = readProperty(PDF_ANNOT_HEIGHT);

				String strGlobalHeight = null == str ? null: emptyToNull(str);
				Logger.info(PDF_ANNOT_HEIGHT + "=" + (strGlobalHeight));

				if((null != pdfSigHeightItems) || (null != strGlobalHeight)) {
					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != pdfSigHeightItems) && (j < pdfSigHeightItems.length) && (null != pdfSigHeightItems[j]))
							pdfAnnotationDataItems[j].setPdfSigHeight(Integer.parseInt(pdfSigHeightItems[j]));
						else if(null != strGlobalHeight)
							pdfAnnotationDataItems[j].setPdfSigHeight(Integer.parseInt(strGlobalHeight));
					}
				}

				// 'PDFAnnotation.reasonBase64'
				String[] strReasonsBase64 = readParamArray(PDF_REASON, true);

				str = readProperty(PDF_REASON);

				String strGlobalReason = null == str ? null: emptyToNull(str);
				Logger.info(PDF_REASON + "=" + (strGlobalReason));

				if((null != strReasonsBase64) || (null != strGlobalReason)) {
					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != strReasonsBase64) && (j < strReasonsBase64.length) && (null != strReasonsBase64[j]))
							pdfAnnotationDataItems[j].setPdfSigReason(new String(Base64Codec.decode(strReasonsBase64[j]), StandardCharsets.UTF_8));
						else if(null != strGlobalReason)
							pdfAnnotationDataItems[j].setPdfSigReason(new String(Base64Codec.decode(strGlobalReason), StandardCharsets.UTF_8));
					}
				}

				// 'PDFAnnotation.showdate'
				String[] showDateItems = readParamArray(PDF_SHOWDATE, true);

				str = readProperty(PDF_SHOWDATE);

				boolean bGlobalShowDate = null != emptyToNull(str) && str.equalsIgnoreCase("on");
				Logger.info(PDF_SHOWDATE + "=" + bGlobalShowDate);

				// Unlike most boolean keys, showdate applies whenever the plain key is present at
				// all. showdate=off, or even an empty value, explicitly sets false on every
				// document without an indexed value and creates its item.
				if((null != showDateItems) || (null != str)) {
					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != showDateItems) && (j < showDateItems.length) && (null != showDateItems[j]))
							pdfAnnotationDataItems[j].setPdfSigShowDate(showDateItems[j].equalsIgnoreCase("on"));
						else
							pdfAnnotationDataItems[j].setPdfSigShowDate(bGlobalShowDate);
					}
				}

				// 'PDFAnnotation.showtime'
				String[] showTimeItems = readParamArray(PDF_SHOWTIME, true);

				str = readProperty(PDF_SHOWTIME);

				boolean bGlobalShowTime = null != emptyToNull(str) && str.equalsIgnoreCase("on");
				Logger.info(PDF_SHOWTIME + "=" + bGlobalShowTime);

				// Same presence rule as showdate: any plain showtime value, "off" included, is
				// written to all documents.
				if((null != showTimeItems) || (null != str)) {
					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != showTimeItems) && (j < showTimeItems.length) && (null != showTimeItems[j]))
							pdfAnnotationDataItems[j].setPdfSigShowTime(showTimeItems[j].equalsIgnoreCase("on"));
						else
							pdfAnnotationDataItems[j].setPdfSigShowTime(bGlobalShowTime);
					}
				}

				// 'PDFAnnotation.userInitialBase64'
				String[] userInitialItems = readParamArray(PDF_SIG_USER_INITIAL, true);

				str = readProperty(PDF_SIG_USER_INITIAL);
				Logger.info(PDF_SIG_USER_INITIAL + "=" + (str));

				String strGlobalUserInitial = null == str ? null: emptyToNull(str);

				if((null != userInitialItems) || (null != strGlobalUserInitial)) {
					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != userInitialItems) && (j < userInitialItems.length) && (null != userInitialItems[j]))
							pdfAnnotationDataItems[j].setPdfSigUserInitial(new String(Base64Codec.decode(userInitialItems[j]), StandardCharsets.UTF_8));
						else if(null != strGlobalUserInitial)
							pdfAnnotationDataItems[j].setPdfSigUserInitial(new String(Base64Codec.decode(str), StandardCharsets.UTF_8));
					}
				}

				// 'PDFAnnotation.procurationNameAdditionBase64'
				String[] procuraionSignerNameItems = readParamArray(PDF_PROCURATION_SIGNER_NAME_ADDITION, true);

				str = readProperty(PDF_PROCURATION_SIGNER_NAME_ADDITION);
				Logger.info(PDF_PROCURATION_SIGNER_NAME_ADDITION + "=" + (str));

				String strGlobalProcuraionSignerName = null == str ? null: emptyToNull(str);

				if((null != procuraionSignerNameItems) || (null != strGlobalProcuraionSignerName)) {
					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != procuraionSignerNameItems) && (j < procuraionSignerNameItems.length) && (null != procuraionSignerNameItems[j]))
							pdfAnnotationDataItems[j].setProcurationSignerNameAddition(new String(Base64Codec.decode(procuraionSignerNameItems[j]), StandardCharsets.UTF_8));
						else if(null != strGlobalProcuraionSignerName)
							pdfAnnotationDataItems[j].setProcurationSignerNameAddition(new String(Base64Codec.decode(strGlobalProcuraionSignerName), StandardCharsets.UTF_8));
					}
				}

				// 'PDFAnnotation.sigDescriptionBase64'
				String[] strDescriptionsBase64 = readParamArray(PDF_SIG_DESCRIPTION, true);

				str = readProperty(PDF_SIG_DESCRIPTION);
				Logger.info(PDF_SIG_DESCRIPTION + "=" + (str));

				String strGlobalDescription = null == str ? null: emptyToNull(str);

				if((null != strDescriptionsBase64) || (null != strGlobalDescription)) {
					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != strDescriptionsBase64) && (j < strDescriptionsBase64.length) && (null != strDescriptionsBase64[j]))
							pdfAnnotationDataItems[j].setPdfSigDescription(new String(Base64Codec.decode(strDescriptionsBase64[j]), StandardCharsets.UTF_8));
						else if(null != strGlobalDescription)
							pdfAnnotationDataItems[j].setPdfSigDescription(new String(Base64Codec.decode(strGlobalDescription), StandardCharsets.UTF_8));
					}
				}

				// 'PDFAnnotation.sigBackgroundImageTextOverlay'
				String[] textOverlayItems = readParamArray(PDF_SIG_BACKGROUND_IMAGE_TEXT_OVERLAY, true);

				str = readProperty(PDF_SIG_BACKGROUND_IMAGE_TEXT_OVERLAY);
				boolean bGlobalTextOverlay = null != emptyToNull(str) && str.equalsIgnoreCase("on");
				Logger.info(PDF_SIG_BACKGROUND_IMAGE_TEXT_OVERLAY + "=" + (bGlobalTextOverlay));

				if((null != textOverlayItems) || (bGlobalTextOverlay)) {
					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != textOverlayItems) && (j < textOverlayItems.length) && (null != textOverlayItems[j]))
							pdfAnnotationDataItems[j].setPdfSigBackgroundImageTextOverlay(textOverlayItems[j].equalsIgnoreCase("on"));
						else
							pdfAnnotationDataItems[j].setPdfSigBackgroundImageTextOverlay(bGlobalTextOverlay);
					}
				}

				// 'PDFAnnotation.userSigImageBase64'
				String[] userSigImageItems = readParamArray(PDF_SIG_USER_IMAGE_BASE64, true);

				str = readProperty(PDF_SIG_USER_IMAGE_BASE64);
				Logger.info(PDF_SIG_USER_IMAGE_BASE64 + "=" + (str));

				// Decoded once and shared like the signer icon; documents with their own indexed
				// image get that image instead.
				boolean bGlobalUserSigImage = null != emptyToNull(str) && !str.isEmpty();

				if((null != userSigImageItems) || (bGlobalUserSigImage)) {
					byte[] sig_user_sig = null;

					if(bGlobalUserSigImage) {
						sig_user_sig = Base64Codec.decode(emptyToNull(str));
					}

					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != userSigImageItems) && (j < userSigImageItems.length) && (null != userSigImageItems[j]))
							pdfAnnotationDataItems[j].setPdfSigUserSignatureImage(Base64Codec.decode(userSigImageItems[j]));
						else
							pdfAnnotationDataItems[j].setPdfSigUserSignatureImage(sig_user_sig);
					}
				}

				// 'PDFAnnotation.userSigImageAsBackgroundImage'
				String[] userSigImageAsBackgroundItems = readParamArray(PDF_SIG_USER_SIG_IMG_AS_BACKGROUND_IMG, true);

				str = readProperty(PDF_SIG_USER_SIG_IMG_AS_BACKGROUND_IMG);
				Logger.info(PDF_SIG_USER_SIG_IMG_AS_BACKGROUND_IMG + "=" + (str));

				boolean bGlobalUserSigImageAsBackground = null != emptyToNull(str) && str.equalsIgnoreCase("on");

				if((null != userSigImageAsBackgroundItems) || (bGlobalUserSigImageAsBackground)) {
					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != userSigImageAsBackgroundItems) && (j < userSigImageAsBackgroundItems.length) && (null != userSigImageAsBackgroundItems[j]))
							pdfAnnotationDataItems[j].setPdfSigUserSignatureImageAsBackgroundImage(userSigImageAsBackgroundItems[j].equalsIgnoreCase("on"));
						else
							pdfAnnotationDataItems[j].setPdfSigUserSignatureImageAsBackgroundImage(bGlobalUserSigImageAsBackground);
					}
				}

				// 'PDFAnnotation.sigPositionOnPage'
				String[] positionOnPageItems = readParamArray(PDF_SIG_POS_ON_PAGE, true);

				str = readProperty(PDF_SIG_POS_ON_PAGE);
				String strGlobalPositionOnPage = null == str ? null: emptyToNull(str);
				Logger.info(PDF_SIG_POS_ON_PAGE + "=" + (strGlobalPositionOnPage));

				if((null != positionOnPageItems) || (null != strGlobalPositionOnPage)) {
					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != positionOnPageItems) && (j < positionOnPageItems.length) && (null != positionOnPageItems[j]))
							pdfAnnotationDataItems[j].setPdfSignaturePositionOnPage(Integer.parseInt(positionOnPageItems[j]));
						else if(null != strGlobalPositionOnPage)
							pdfAnnotationDataItems[j].setPdfSignaturePositionOnPage(Integer.parseInt(strGlobalPositionOnPage));
					}
				}

				// 'PDFAnnotation.sigPositionArray.page/.x/.y'
				for(int j = 0; j < nDocuments; j++) {
					// All three keys must be non-empty. sigPositionArray.0.page=1, .0.x=100 and
					// .0.y=50 set {1, 100, 50} on document 0, while a missing .0.y leaves document
					// 0 without a position array.
					String strSingleDocSigPosItemPage = emptyToNull(readProperty(PDF_SIG_POS_ARRAY + "." + j + ".page"));
					String strSingleDocSigPosItemX = emptyToNull(readProperty(PDF_SIG_POS_ARRAY + "." + j + ".x"));
					String strSingleDocSigPosItemY = emptyToNull(readProperty(PDF_SIG_POS_ARRAY + "." + j + ".y"));
					Logger.info(PDF_SIG_POS_ARRAY + ".page for document " + j + "=" + strSingleDocSigPosItemPage);
					Logger.info(PDF_SIG_POS_ARRAY + ".x for document " + j + "=" + strSingleDocSigPosItemX);
					Logger.info(PDF_SIG_POS_ARRAY + ".y for document " + j + "=" + strSingleDocSigPosItemY);

					if(null != strSingleDocSigPosItemPage && null != strSingleDocSigPosItemX && null != strSingleDocSigPosItemY) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						pdfAnnotationDataItems[j].setPdfSigPositionArray(new int[]{Integer.parseInt(strSingleDocSigPosItemPage), Integer.parseInt(strSingleDocSigPosItemX), Integer.parseInt(strSingleDocSigPosItemY)});
					}
				}

				// 'PDFAnnotation.sigPositionUsesPercent'
				String[] positionUsesPercent = readParamArray(PDF_SIG_POS_USES_PERCENT, true);

				str = readProperty(PDF_SIG_POS_USES_PERCENT);
				Logger.info(PDF_SIG_POS_USES_PERCENT + "=" + (str));

				boolean bGlobalPositionUsesPercent = null != emptyToNull(str) && str.equalsIgnoreCase("on");

				if((null != positionUsesPercent) || (bGlobalPositionUsesPercent)) {
					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != positionUsesPercent) && (j < positionUsesPercent.length) && (null != positionUsesPercent[j]))
							pdfAnnotationDataItems[j].setPdfSignaturePositionUsesPercent(positionUsesPercent[j].equalsIgnoreCase("on"));
						else
							pdfAnnotationDataItems[j].setPdfSignaturePositionUsesPercent(bGlobalPositionUsesPercent);
					}
				}

				// 'PDFAnnotation.sigPadding'
				String[] strPaddingsBase64 = readParamArray(PDF_SIG_PADDING, true);

				str = readProperty(PDF_SIG_PADDING);
				String strGlobalPadding = null == str ? null: emptyToNull(str);
				Logger.info(PDF_SIG_PADDING + "=" + (strGlobalPadding));

				// Values are plain integers parsed with parseInt, as are the four side paddings
				// below.
				if((null != strPaddingsBase64) || (null != strGlobalPadding)) {
					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != strPaddingsBase64) && (j < strPaddingsBase64.length) && (null != strPaddingsBase64[j]))
							pdfAnnotationDataItems[j].setPdfSigPadding(Integer.parseInt(strPaddingsBase64[j]));
						else if(null != strGlobalPadding)
							pdfAnnotationDataItems[j].setPdfSigPadding(Integer.parseInt(strGlobalPadding));
					}
				}

				// 'PDFAnnotation.sigPaddingLeft'
				String[] strPaddingLeftBase64 = readParamArray(PDF_SIG_PADDING_LEFT, true);

				str = readProperty(PDF_SIG_PADDING_LEFT);
				String strGlobalPaddingLeft = null == str ? null: emptyToNull(str);
				Logger.info(PDF_SIG_PADDING_LEFT + "=" + (strGlobalPaddingLeft));

				if((null != strPaddingLeftBase64) || (null != strGlobalPaddingLeft)) {
					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != strPaddingLeftBase64) && (j < strPaddingLeftBase64.length) && (null != strPaddingLeftBase64[j]))
							pdfAnnotationDataItems[j].setPaddingLeft(Integer.parseInt(strPaddingLeftBase64[j]));
						else if(null != strGlobalPaddingLeft)
							pdfAnnotationDataItems[j].setPaddingLeft(Integer.parseInt(strGlobalPaddingLeft));
					}
				}

				// 'PDFAnnotation.sigPaddingTop'
				String[] strPaddingTopBase64 = readParamArray(PDF_SIG_PADDING_TOP, true);

				str = readProperty(PDF_SIG_PADDING_TOP);
				String strGlobalPaddingTop = null == str ? null: emptyToNull(str);
				Logger.info(PDF_SIG_PADDING_TOP + "=" + (strGlobalPaddingTop));

				if((null != strPaddingTopBase64) || (null != strGlobalPaddingTop)) {
					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != strPaddingTopBase64) && (j < strPaddingTopBase64.length) && (null != strPaddingTopBase64[j]))
							pdfAnnotationDataItems[j].setPaddingTop(Integer.parseInt(strPaddingTopBase64[j]));
						else if(null != strGlobalPaddingTop)
							pdfAnnotationDataItems[j].setPaddingTop(Integer.parseInt(strGlobalPaddingTop));
					}
				}

				// 'PDFAnnotation.sigPaddingRight'
				String[] strPaddingRightBase64 = readParamArray(PDF_SIG_PADDING_RIGHT, true);

				str = readProperty(PDF_SIG_PADDING_RIGHT);
				String strGlobalPaddingRight = null == str ? null: emptyToNull(str);
				Logger.info(PDF_SIG_PADDING_RIGHT + "=" + (strGlobalPaddingRight));

				if((null != strPaddingRightBase64) || (null != strGlobalPaddingRight)) {
					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != strPaddingRightBase64) && (j < strPaddingRightBase64.length) && (null != strPaddingRightBase64[j]))
							pdfAnnotationDataItems[j].setPaddingRight(Integer.parseInt(strPaddingRightBase64[j]));
						else if(null != strGlobalPaddingRight)
							pdfAnnotationDataItems[j].setPaddingRight(Integer.parseInt(strGlobalPaddingRight));
					}
				}

				// 'PDFAnnotation.sigPaddingBottom'
				String[] strPaddingBottomBase64 = readParamArray(PDF_SIG_PADDING_BOTTOM, true);

				str = readProperty(PDF_SIG_PADDING_BOTTOM);
				String strGlobalPaddingBottom = null == str ? null: emptyToNull(str);
				Logger.info(PDF_SIG_PADDING_BOTTOM + "=" + (strGlobalPaddingBottom));

				if((null != strPaddingBottomBase64) || (null != strGlobalPaddingBottom)) {
					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != strPaddingBottomBase64) && (j < strPaddingBottomBase64.length) && (null != strPaddingBottomBase64[j]))
							pdfAnnotationDataItems[j].setPaddingBottom(Integer.parseInt(strPaddingBottomBase64[j]));
						else if(null != strGlobalPaddingBottom)
							pdfAnnotationDataItems[j].setPaddingBottom(Integer.parseInt(strGlobalPaddingBottom));
					}
				}

				// 'PDFAnnotation.scaleSigAnnotationElements'
				String[] scaleSigAnnotationItems = readParamArray(PDF_SIG_SCALE_ANNOT_ELEMENTS, true);

				str = readProperty(PDF_SIG_SCALE_ANNOT_ELEMENTS);
				Logger.info(PDF_SIG_SCALE_ANNOT_ELEMENTS + "=" + (str));

				boolean bGlobalScaleSigAnnotation = null != emptyToNull(str) && str.equalsIgnoreCase("on");

				if((null != scaleSigAnnotationItems) || (bGlobalScaleSigAnnotation)) {
					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != scaleSigAnnotationItems) && (j < scaleSigAnnotationItems.length) && (null != scaleSigAnnotationItems[j]))
							pdfAnnotationDataItems[j].setPdfSigScaleAnnotElements(scaleSigAnnotationItems[j].equalsIgnoreCase("on"));
						else
							pdfAnnotationDataItems[j].setPdfSigScaleAnnotElements(bGlobalScaleSigAnnotation);
					}
				}

				// 'PDFAnnotation.sigPositionInFormFieldNameBase64'
				String[] positionInFormFieldItems = readParamArray(PDF_SIG_POS_IN_FORM_FIELD_NAME, true);

				str = readProperty(PDF_SIG_POS_IN_FORM_FIELD_NAME);
				Logger.info(PDF_SIG_POS_IN_FORM_FIELD_NAME + "=" + (str));

				String strGlobalPositionInFormField = null == str ? null: emptyToNull(str);

				if((null != positionInFormFieldItems) || (null != strGlobalPositionInFormField)) {
					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != positionInFormFieldItems) && (j < positionInFormFieldItems.length) && (null != positionInFormFieldItems[j]))
							pdfAnnotationDataItems[j].setPdfSigPositionInFormField(new String(Base64Codec.decode(positionInFormFieldItems[j]), StandardCharsets.UTF_8));
						else if(null != strGlobalPositionInFormField)
							pdfAnnotationDataItems[j].setPdfSigPositionInFormField(new String(Base64Codec.decode(strGlobalPositionInFormField), StandardCharsets.UTF_8));
					}
				}

				// 'PDFAnnotation.sigPositionInOutlineNameBase64'
				String[] positionInOutlineItems = readParamArray(PDF_SIG_POS_IN_OUTLINE_NAME, true);

				str = readProperty(PDF_SIG_POS_IN_OUTLINE_NAME);
				Logger.info(PDF_SIG_POS_IN_OUTLINE_NAME + "=" + (str));

				String strGlobalPositionInOutline = null == str ? null: emptyToNull(str);

				if((null != positionInOutlineItems) || (null != strGlobalPositionInOutline)) {
					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != positionInOutlineItems) && (j < positionInOutlineItems.length) && (null != positionInOutlineItems[j]))
							pdfAnnotationDataItems[j].setPdfSigPositionInOutlineName(new String(Base64Codec.decode(positionInOutlineItems[j]), StandardCharsets.UTF_8));
						else if(null != strGlobalPositionInOutline)
							pdfAnnotationDataItems[j].setPdfSigPositionInOutlineName(new String(Base64Codec.decode(strGlobalPositionInOutline), StandardCharsets.UTF_8));
					}
				}

				// 'PDFAnnotation.initialFontSize'
				String[] initialFontSizeItems = readParamArray(PDF_INITIAL_FONT_SIZE, true);

				str = readProperty(PDF_INITIAL_FONT_SIZE);
				String strGlobalInitialFontSize = null == str ? null: emptyToNull(str);
				Logger.info(PDF_INITIAL_FONT_SIZE + "=" + (strGlobalInitialFontSize));

				if((null != initialFontSizeItems) || (null != strGlobalInitialFontSize)) {
					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != initialFontSizeItems) && (j < initialFontSizeItems.length) && (null != initialFontSizeItems[j]))
							pdfAnnotationDataItems[j].setPdfSigInitialFontSize(Integer.parseInt(initialFontSizeItems[j]));
						else if(null != strGlobalInitialFontSize)
							pdfAnnotationDataItems[j].setPdfSigInitialFontSize(Integer.parseInt(strGlobalInitialFontSize));
					}
				}

				// 'PDFAnnotation.initialHandwritingFontface'
				String[] initialHandwritingFontfaceItems = readParamArray(PDF_INITIAL_HANDWRITING_FONTFACE, true);

				str = readProperty(PDF_INITIAL_HANDWRITING_FONTFACE);
				Logger.info(PDF_INITIAL_HANDWRITING_FONTFACE + "=" + (str));

				boolean bGlobalInitialHandwritingFontFace = null != emptyToNull(str) && str.equalsIgnoreCase("on");

				if((null != initialHandwritingFontfaceItems) || (bGlobalInitialHandwritingFontFace)) {
					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != initialHandwritingFontfaceItems) && (j < initialHandwritingFontfaceItems.length) && (null != initialHandwritingFontfaceItems[j]))
							pdfAnnotationDataItems[j].setPdfSigInitialHandwritingFontFace(initialHandwritingFontfaceItems[j].equalsIgnoreCase("on"));
						else
							pdfAnnotationDataItems[j].setPdfSigInitialHandwritingFontFace(bGlobalInitialHandwritingFontFace);
					}
				}

				// 'PDFAnnotation.sigFontColor.<n>.r/.g/.b'
				for(int j = 0; j < nDocuments; j++) {
					// Colour components come from the keys .r, .g and .b per document index and
					// are stored as floats in that order. For example, sigFontColor.0.r=0, .0.g=0
					// and .0.b=1 give {0.0, 0.0, 1.0}. The log messages label them .0, .1 and .2.
					// All three components are needed, and a non-number throws
					// NumberFormatException.
					String c0 = emptyToNull(readProperty(PDF_SIG_FONT_COLOR + "." + j + ".r"));
					String c1 = emptyToNull(readProperty(PDF_SIG_FONT_COLOR + "." + j + ".g"));
					String c2 = emptyToNull(readProperty(PDF_SIG_FONT_COLOR + "." + j + ".b"));
					Logger.info(PDF_SIG_FONT_COLOR + ".0 for document " + j + "=" + c0);
					Logger.info(PDF_SIG_FONT_COLOR + ".1 for document " + j + "=" + c1);
					Logger.info(PDF_SIG_FONT_COLOR + ".2 for document " + j + "=" + c2);

					if(null != c0 && null != c1 && null != c2) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						pdfAnnotationDataItems[j].setPdfSigFontColor(new float[]{Float.parseFloat(c0), Float.parseFloat(c1),
								Float.parseFloat(c2)});
					}
				}

				// 'PDFAnnotation.sigBackgroundColor.<n>.r/.g/.b'
				for(int j = 0; j < nDocuments; j++) {
					// Same three-key rule as the font colour above.
					String c0 = emptyToNull(readProperty(PDF_SIG_BACKGROUND_COLOR + "." + j + ".r"));
					String c1 = emptyToNull(readProperty(PDF_SIG_BACKGROUND_COLOR + "." + j + ".g"));
					String c2 = emptyToNull(readProperty(PDF_SIG_BACKGROUND_COLOR + "." + j + ".b"));
					Logger.info(PDF_SIG_BACKGROUND_COLOR + ".0 for document " + j + "=" + c0);
					Logger.info(PDF_SIG_BACKGROUND_COLOR + ".1 for document " + j + "=" + c1);
					Logger.info(PDF_SIG_BACKGROUND_COLOR + ".2 for document " + j + "=" + c2);

					if(null != c0 && null != c1 && null != c2) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						pdfAnnotationDataItems[j].setPdfSigBackgroundColor(new float[]{Float.parseFloat(c0), Float.parseFloat(c1),
								Float.parseFloat(c2)});
					}
				}

				// 'PDFAnnotation.sigAnnotationLabels'
				String[] sigAnnotationLabelsItems = readParamArray(PDF_SIG_ANNOT_LABELS, true);

				str = readProperty(PDF_SIG_ANNOT_LABELS);
				Logger.info(PDF_SIG_ANNOT_LABELS + "=" + (str));

				boolean bGlobalSigAnnotationLabels = null != emptyToNull(str) && str.equalsIgnoreCase("on");

				if((null != sigAnnotationLabelsItems) || (bGlobalSigAnnotationLabels)) {
					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != sigAnnotationLabelsItems) && (j < sigAnnotationLabelsItems.length) && (null != sigAnnotationLabelsItems[j]))
							pdfAnnotationDataItems[j].setPdfSigAnnotLabels(sigAnnotationLabelsItems[j].equalsIgnoreCase("on"));
						else
							pdfAnnotationDataItems[j].setPdfSigAnnotLabels(bGlobalSigAnnotationLabels);
					}
				}

				// 'PDFAnnotation.sigPositionKeywordBase64'
				String[] strKeywordBase64 = readParamArray(PDF_SIG_POS_KEYWORD, true);

				str = readProperty(PDF_SIG_POS_KEYWORD);
				Logger.info(PDF_SIG_POS_KEYWORD + "=" + (str));

				String strGlobalKeyword = null == str ? null: emptyToNull(str);

				if((null != strKeywordBase64) || (null != strGlobalKeyword)) {
					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != strKeywordBase64) && (j < strKeywordBase64.length) && (null != strKeywordBase64[j]))
							pdfAnnotationDataItems[j].setSigPosKeyword(new String(Base64Codec.decode(strKeywordBase64[j]), StandardCharsets.UTF_8));
						else if(null != strGlobalKeyword)
							pdfAnnotationDataItems[j].setSigPosKeyword(new String(Base64Codec.decode(strGlobalKeyword), StandardCharsets.UTF_8));
					}
				}

				// 'PDFAnnotation.sigPositionAlignment'
				String[] strAlignment = readParamArray(PDF_SIG_POS_ALIGNMENT, true);

				str = readProperty(PDF_SIG_POS_ALIGNMENT);
				String strGlobalAlignment = null == str ? null: emptyToNull(str);
				Logger.info(PDF_SIG_POS_ALIGNMENT + "=" + (strGlobalAlignment));

				if((null != strAlignment) || (null != strGlobalAlignment)) {
					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != strAlignment) && (j < strAlignment.length) && (null != strAlignment[j]))
							pdfAnnotationDataItems[j].setSigPosAlignment(Integer.parseInt(strAlignment[j]));
						else if(null != strGlobalAlignment)
							pdfAnnotationDataItems[j].setSigPosAlignment(Integer.parseInt(strGlobalAlignment));
					}
				}

				// 'PDFAnnotation.estimatedAnnotationSize'
				String[] estimatedAnnotationSizeItems = readParamArray(PDF_ESTIMATED_ANNOT_SIZE, true);

				str = readProperty(PDF_ESTIMATED_ANNOT_SIZE);
				String strGlobalEstimatedAnnotationSize = null == str ? null: emptyToNull(str);
				Logger.info(PDF_ESTIMATED_ANNOT_SIZE + "=" + (strGlobalEstimatedAnnotationSize));

				if((null != estimatedAnnotationSizeItems) || (null != strGlobalEstimatedAnnotationSize)) {
					for(int j = 0; j < nDocuments; j++) {
						if(null == pdfAnnotationDataItems[j])
							pdfAnnotationDataItems[j] = new PDFAnnotationDataItem();

						if((null != estimatedAnnotationSizeItems) && (j < estimatedAnnotationSizeItems.length) && (null != estimatedAnnotationSizeItems[j]))
							pdfAnnotationDataItems[j].setEstimatedAnnotSize(Integer.parseInt(estimatedAnnotationSizeItems[j]));
						else if(null != strGlobalEstimatedAnnotationSize)
							pdfAnnotationDataItems[j].setEstimatedAnnotSize(Integer.parseInt(strGlobalEstimatedAnnotationSize));
					}
				}

				// nur verschluesseln
				if(encryptDataOnly) {
					// Mehrfachsignatur bei Nur-verschlüsseln-Option abfangen
					if(nDocuments > 1) {
						str = "Funktion 'nur verschl\u00fcsseln' ist nur f\u00fcr einzelne Dokumente verf\u00fcgbar.";
						Logger.error(str);

						new MessageDialog((Frame) null, "Laufzeitfehler", str).setVisible(true);
						showError(-1, str);
						return;
					}

					// Encrypt-only works on the first document and its URL alone. Success delivers
					// that single record, while failure calls the cancel URL without a dialog, and
					// both outcomes end the run here.
					byte[] doc = (null == data || data.length < 1) ? null: data[0];
					SignatureRecord sigRecord[] = new SignatureRecord[1];
					sigRecord[0] = new SignatureRecord();
					sigRecord[0].setDocument(doc);
					sigRecord[0].setDocumentUrl((null == documentUrls || documentUrls.length < 1) ? null: documentUrls[0]);

					// starte Verschluesselung
					try {
						signer.encryptDataOnly(sigRecord[0], cipherCerts);
						deliverResults(sigRecord);
					} catch(Exception e) {
						Logger.error("encryptDataOnly failed: " + e.getMessage());
						Logger.exception(e);

						// keine Meldung, nur CancelURL aufrufen

						if(null != cancelUrl) {
							Logger.info("show CancelURL: " + cancelUrl);
							callUrlQuietly(cancelUrl);
						}
						return;
					}

					return;
				}

				// Only file-open mode may proceed without a data array; otherwise the run ends
				// with an error.
				if((null == data) && (!bFileOpen)) {
					str = "Keine Daten zum Signieren gefunden.";
					new MessageDialog((Frame) null, "Laufzeitfehler", str).setVisible(true);
					showError(-1, str);
					return;
				}

				if(null != xmlDSigNodePaths) {
					// A count mismatch is reported without stopping; the records below index this
					// array, like the signature IDs, by document.
					if(xmlDSigNodePaths.length != nDocuments) {
						str = "Es sind " + xmlDSigNodePaths.length + " XmlDSigNodePath für " + nDocuments +
								" Dokumente übergeben worden werden.";

						Logger.error(str);

						new MessageDialog((Frame) null, "Datenfehler", str).setVisible(true);
						showError(-1, str);
					}
				}

				if(null != xmlDSigSignatureIds) {
					if(xmlDSigSignatureIds.length != nDocuments) {
						str = "Es sind " + xmlDSigSignatureIds.length + " XmlDSigSignatureId für " + nDocuments +
								" Dokumente übergeben worden werden.";

						Logger.error(str);

						new MessageDialog((Frame) null, "Datenfehler", str).setVisible(true);
						showError(-1, str);
					}
				}

				XPathTransformFilter[][] xpathTransformFilter = new XPathTransformFilter[nDocuments][];

				for(int i = 0; i < nDocuments; i++) {
					try {
						// With one document, filter keys carry no document suffix, such as
						// XmlDSigTransformMethod and XmlDSigTransformMethod.0. With several
						// documents, document 1 uses XmlDSigTransformMethod.1,
						// XmlDSigTransformMethod.1.0 and so on.
						String strXPathSuffix = nDocuments > 1 ? "." + i: "";

						xpathTransformFilter[i] = readXPathFilters(strXPathSuffix);

						// A single document whose unsuffixed keys yield no filters also tries the
						// ".0" suffix, so parameters written for document 0 of a batch still
						// apply.
						if(nDocuments == 1 && null == xpathTransformFilter[i])
							xpathTransformFilter[i] = readXPathFilters(".0");

						for(int k = 0; k < (null == xpathTransformFilter[i] ? 0: xpathTransformFilter[i].length); k++) {
							XPathTransformFilter xptf = xpathTransformFilter[i][k];
							Logger.info("XPathExpression " + k + " for document " + i + "=" + xptf.getXPathExpression());
							Logger.info("TransformFilter " + k + " for document " + i + "=" + xptf.getTransformMethod());
						}
					} catch(Exception e) {
						Logger.exception(e);

						str = e.getMessage();
						new MessageDialog((Frame) null, "Datenfehler", str).setVisible(true);
						showError(-1, str);
						return;
					}
				}

				signaturePaths = readParamValues("SignaturePath");

				if(null != signaturePaths) {
					// Signature paths are all-or-nothing. There must be exactly one per document
					// and none may be blank; otherwise all are dropped. They are only consulted
					// when no PostURL is set.
					if(signaturePaths.length == nDocuments) {
						for(int i = 0; i < nDocuments; i++) {
							if(signaturePaths[i] == null || signaturePaths[i].trim().isEmpty()) {
								Logger.error("Parameter " + i + " for SignaturePath is not valid. All given SignaturePath parameters will be ignored.");
								signaturePaths = null;
								break;
							}
						}
					} else {
						Logger.error(nDocuments + " documents given but only " + signaturePaths.length + " SignaturePath paramaters. The latter will be ignored.");
						signaturePaths = null;
					}
				}

				// Hook fuer abgeleitete Klassen
				onSignerCreated(this.signer);

				// Records are filled in document order, so index i of data, old signatures,
				// streams, filters, IDs, node paths and annotation items all refer to the same
				// document.
				SignatureRecord[] sigRecords = new SignatureRecord[nDocuments];

				for(int i = 0; i < nDocuments; i++) {
					sigRecords[i] = new SignatureRecord();
					sigRecords[i].setDocumentType(impliedDocType);
					sigRecords[i].setSignatureFormatType(signatureFormatType);
					sigRecords[i].setOldSignature(old_signatures[i]);
					sigRecords[i].setDocument(data[i]);

					if(null != filenames)
						sigRecords[i].setDocumentFileName(filenames[i]);

					// In file-open mode no URL is recorded, so entries such as "fileopen" never
					// reach the signer as a document URL.
					sigRecords[i].setDocumentUrl(bFileOpen ? null: documentUrls[i]);
					sigRecords[i].setDocumentStream(dataStreams[i]);
					sigRecords[i].setCharset(strLoadCharset);
					sigRecords[i].setHashAlgorithm(hashAlgorithm);
					sigRecords[i].setPssPadding(pssPadding);
					// The signer's certificate is included in every signature built here, and no
					// parameter changes that.
					sigRecords[i].setIncludeSignersCertificate(Boolean.TRUE);
					sigRecords[i].setXmlDSigTransformFilter(xpathTransformFilter[i]);
					sigRecords[i].setSignatureID((null == xmlDSigSignatureIds) ? null: xmlDSigSignatureIds[i]);
					sigRecords[i].setXmlDSigNodePath((null == xmlDSigNodePaths) ? null: xmlDSigNodePaths[i]);
					sigRecords[i].setPDFAnnotation(pdfAnnotationDataItems[i]);
				}

				try {
					// Any exception from signing, or from deliverResults including its URL calls,
					// ends in the cancel URL without a dialog.
					signer.sign(sigRecords, cipherCerts, null, null, null, modal);

					deliverResults(sigRecords);
				} catch(Exception e) {
					Logger.error(e.getMessage());
					Logger.exception(e);

					// keine Meldung, nur CancelURL aufrufen

					if(null != cancelUrl) {
						Logger.info("show CancelURL: " + cancelUrl);
						callUrlQuietly(cancelUrl);
					}
				}
			} catch(Exception e) {
				// Catches failures in document loading and parameter parsing, such as a
				// NumberFormatException from an annotation value, and reports them by dialog and
				// error URL.
				Logger.exception(e);

				String strMessage = "Fehler beim Start SecSigner: " + e;
				new MessageDialog((Frame) null, "Laufzeitfehler", strMessage).setVisible(true);
				showError(-1, strMessage);
			}
		} catch(Exception e) {
			// Failures outside the inner try are only logged here, with no dialog and no error
			// URL.
			Logger.exception(e);
		}
	}

	/**
	 * Reads a parameter that may be given plain or indexed, with the plain key counted as the
	 * first value.
	 */
	private final String[] readParamValues(String strKey) {
		return readParamArray(strKey, false);
	}

	/**
	 * With bDisplayKey false, the plain key comes first: if present it becomes element 0 and the
	 * search continues at key.1, so key.0 is then skipped. Document=a, Document.0=x, Document.1=b
	 * yields [a, b]. If the plain key is absent, or bDisplayKey is true, the list starts at key.0.
	 * The method returns null when nothing is found.
	 */
	private final String[] readParamArray(String strKey, boolean bDisplayKey) {
		String str = bDisplayKey ? null: emptyToNull(readProperty(strKey));
		boolean bSingle = true;

		if(null == str) {
			str = emptyToNull(readProperty(strKey + ".0"));
			bSingle = false;
		}

		if(bDisplayKey && (null != str))
			Logger.info(strKey + (bSingle ? "": ".0") + "=" + (str));

		if(null != str) {
			// n>1 Parameter
			List<String> list = new LinkedList<>();
			list.add(str);

			// Stops at the first missing or empty index. For key.0, key.1 and key.3 it returns two
			// values, and key.3 is never read.
			for(int i = 1; null != str; i++) {
				str = emptyToNull(readProperty(strKey + "." + i));

				if(null != str) {
					Logger.info(strKey + "." + i + "=" + (str));
					list.add(str);
				}
			}

			return list.toArray(new String[0]);
		}

		return null;
	}

	/**
	 * Treats an empty string like an absent parameter; values made only of whitespace are kept.
	 */
	protected static String emptyToNull(String str) {
		if(null != str && str.isEmpty())
			str = null;

		return str;
	}

	/**
	 * Called once after the parameters are read and before the records are built and signed. The
	 * Init and encrypt-only paths return earlier and never reach it. It does nothing here.
	 */
	protected void onSignerCreated(SecSigner sig) {
		// NOOP
	}

	/**
	 * Creates a fresh loader per call and passes the current codebase, which is null when
	 * WebRunCodeBase was not given or did not parse.
	 */
	private final DocumentContent fetchUrl(String strInputUrl) throws IOException {
		FileUtils dl = new FileUtils();
		return dl.loadDocument(getCodeBase(), strInputUrl, true, false);
	}

	/**
	 * Logs the message and quietly requests the error URL if one is set. It neither throws nor
	 * stops the caller, so each call site decides for itself whether to return.
	 */
	private final void showError(int nSiggCode, String strMessage) {
		Logger.error("SecSigner error: " + strMessage);

		if(null != errorUrl) {
			Logger.info("Show ErrorURL: " + errorUrl);

			try {
				callUrlQuietly(errorUrl);
			} catch (Exception e) {
				Logger.error("Error-URL could not be retrieved: " + e.getMessage());
				Logger.exception(e);
			}
		}
	}

	/**
	 * Collects the per-document results from the records and either saves them locally or posts
	 * them. A null array counts as zero documents, which the Init path uses to post only
	 * certificates and parameters.
	 */
	private final void deliverResults(SignatureRecord[] sigRecords) throws IOException {
		int nDocuments = null == sigRecords ? 0: sigRecords.length;

		byte[][] signed_records = new byte[nDocuments][];

		for(int i = 0; i < nDocuments; i++) {
			// The encrypted document is preferred, and the plain one is used when the record holds
			// no encrypted form; signatures follow the same rule below.
			signed_records[i] = sigRecords[i].getDocumentCiphered();

			if(null == signed_records[i])
				signed_records[i] = sigRecords[i].getDocument();
		}

		byte[][] signatures = new byte[nDocuments][];

		for(int i = 0; i < nDocuments; i++) {
			signatures[i] = sigRecords[i].getSignatureCiphered();

			if(null == signatures[i])
				signatures[i] = sigRecords[i].getSignature();
		}

		String[] fileNames = new String[nDocuments];
		Arrays.setAll(fileNames, i -> sigRecords[i].getDocumentFileName());
		String[] signatureFileNames = new String[nDocuments];

		// Without stream URLs, a null-filled array is used so that the name fallback below can
		// index it for every document.
		if(null == documentStreamUrls)
			documentStreamUrls = new String[nDocuments];

		// The name fallback per document is: signature URL, else signature file name, else
		// document URL, else document file name, else stream URL, else "signature". Whatever is
		// chosen still gets the suffix below.
		for(int i = 0; i < nDocuments; i++) {
			signatureFileNames[i] = sigRecords[i].getSignatureUrl();

			if(null == signatureFileNames[i]) {
				signatureFileNames[i] = sigRecords[i].getSignatureFileName();

				if(null == signatureFileNames[i])
					signatureFileNames[i] = sigRecords[i].getDocumentUrl();

				if(null == signatureFileNames[i]) {
					signatureFileNames[i] = sigRecords[i].getDocumentFileName();

					if(null == signatureFileNames[i])
						signatureFileNames[i] = documentStreamUrls[i];

					if(null == signatureFileNames[i])
						signatureFileNames[i] = "signature";
				}
			}

			// Formate 3 und 4: Suffix '-signed' vor der Dateiendung, sonst Endung '.pkcs7'
			int outputFormat = sigRecords[i].getSignatureFormatType();

			// For formats 3 and 4, "-signed" goes before the extension reported by EnvPathUtils,
			// or is appended when it reports none or an empty one.
			if(outputFormat == 4 || outputFormat == 3) {
				String strFileNameExt = EnvPathUtils.getExtensionWithDot(signatureFileNames[i]);
				signatureFileNames[i] = EnvPathUtils.stripExtension(signatureFileNames[i]) +
						(null == strFileNameExt ? "-signed" : strFileNameExt.isEmpty()
								? "-signed": "-signed" + strFileNameExt);

			} else {
				// With format type 0 and a document URL ending in report.pdf, the name becomes
				// that URL plus ".pkcs7"; with no source at all it is signature.pkcs7.
				signatureFileNames[i] += ".pkcs7";
			}
		}

		// Without PostURL, each signature is written to its SignaturePath or offered through a
		// save dialog. A failure for one document is logged, and the next document is still
		// processed.
		if(null == postUrl) {
			// Ergebnis-Daten per Filesave dem Client anbieten
			for(int i = 0; i < nDocuments; i++) {
				try {
					// A missing signature is an error unless the extended options allow empty
					// documents, in which case it is only logged and nothing is saved.
					if(null == signatures[i]) {
						if(!signer.getExtOptions().allowEmptyDocuments())
							throw new Exception("Signature" + (nDocuments > 1 ? "." + i: "") + " has not been created.");
						else
							Logger.info("Signature" + (nDocuments > 1 ? "." + i: "") + " has not been created.");
					} else if(null != signaturePaths) {
						try {
							FileUtils.writeFile(new File(signaturePaths[i]), signatures[i]);
						} catch(Exception e) {
							Logger.exception(e);
							Logger.error("Could not save the signature to file '" + signaturePaths[i] + "': " + e);
						}
					} else {
						// invokeAndWait shows the dialog on the Swing event thread and blocks
						// until it closes, so the dialogs appear one after another in document
						// order.
						SignatureSaver signatureSaver = new SignatureSaver(signatures[i], signatureFileNames[i]);

						SwingUtilities.invokeAndWait(signatureSaver);
					}
				} catch(Exception e) {
					Logger.exception(e);
					Logger.error("Could not wait for saving the signature to a file: " + e);
				}
			}

			// Beende Ablauf mit einem Finish-URL-Aufruf
			if(null != finishUrl) {
				// The finish URL is requested after the loop, whatever happened to the individual
				// saves.
				Logger.info("post not sent; show FinishURL: " + finishUrl);
				callUrlQuietly(finishUrl);
			}
		} else {
			String strMessage = null;
			boolean bPostSuccess = false;

			// Signatur(en) und ggf. Dokument(e) per POST an die PostURL senden

			try {
				for(int i = 0; i < nDocuments; i++) {
					// Field names get an index only when there are several documents: one document
					// posts Signature, two post Signature.0 and Signature.1. The same suffix
					// applies to SignedData, FileName and SigFileName.
					String strIndex = nDocuments > 1 ? "." + i: "";

					// A missing signature aborts the whole POST unless empty documents are
					// allowed, in which case an empty Signature field is sent.
					if(null == signatures[i]) {
						if(!signer.getExtOptions().allowEmptyDocuments())
							throw new Exception("Signature" + strIndex + " has not been created.");
						else
							postParams.put("Signature" + strIndex, "");
					} else
						postParams.put("Signature" + strIndex, Base64Codec.encode(signatures[i],
								false));

					if(postSignedData)
						postParams.put("SignedData" + strIndex, (null == signed_records[i]) ? new byte[0] :
								Base64Codec.encode(signed_records[i], false));

					// When enabled, FileName is always sent as Base64 of the UTF-8 name, and as
					// Base64 of nothing when the record has no file name.
					if(postFileName) {
						byte tmpBuf[] = null == fileNames[i] ? new byte[0]: fileNames[i].getBytes(StandardCharsets.UTF_8);

						postParams.put("FileName" + strIndex,
								new String(Base64Codec.encode(tmpBuf, false), StandardCharsets.UTF_8));

						if(signatureFileNames[i] != null)
							postParams.put("SigFileName" + strIndex,
									new String(Base64Codec.encode(signatureFileNames[i]
											.getBytes(StandardCharsets.UTF_8), false), StandardCharsets.UTF_8));
					}
				}

				// Holds the signing certificate once it is fetched, so the serial-number and
				// signer steps reuse it.
				byte[] certBytes = null;

				if(postCertificates) {
					certBytes = signer.getSigningCert();

					if(null != certBytes)
						postParams.put("Base64IdentityCert", Base64Codec.encode(certBytes, false));

					byte[] authCert = signer.getAuthCert();

					if(null != authCert)
						postParams.put("Base64UtilityCert", Base64Codec.encode(authCert, false));

					byte[] decryptCert = signer.getDecryptCert();

					if(null != decryptCert)
						postParams.put("Base64DecryptCert", Base64Codec.encode(decryptCert, false));
				}

				// Fetches the signing certificate if the certificate block did not. Any failure
				// here is only logged, and the POST goes ahead without SignCertSerialNumber.
				if(postSignCertSerial) {
					if(null == certBytes)
						certBytes = signer.getSigningCert();

					try {
						if(null == certBytes) {
							throw new Exception("No signature certificate available");
						}

						X509Cert cad = new X509Cert(certBytes);
						String strSerialNumber = cad.getSerialNumber().toString();

						postParams.put("SignCertSerialNumber", strSerialNumber);
					} catch(Exception e) {
						Logger.error("Could not determine signature certificate's serial number: " + e);
					}
				}

				// nur bei Einzelsignatur moeglich
				if(postSignerAndTime && (nDocuments > 0))
					if(nDocuments > 1) {
						// Signer name and signing time are only produced for exactly one document.
						// With several documents the fields are left out and an error is logged.
						Logger.error("Multi signature mode does not support posting of signer's name and signing time.");
					} else {
						if(null == certBytes)
							certBytes = signer.getSigningCert();

						try {
							if(null == certBytes) {
								throw new Exception("No signature certificate available");
							}

							// Signer's Anzeigename
							X509Cert cad = new X509Cert(certBytes);
							String strSignerName = cad.getSubject().toDisplayString();

							postParams.put("Signer", strSignerName);

							// Signaturzeit
							SignedData sp = new SignedData(signatures[0]);
							// The time is taken from the last signer info in the signature, at
							// index count minus one; with three signer infos, index 2 is used.
							int nSignatureCount = sp.getSignatureCount();
							Date signerDate = sp.getSigningTime(nSignatureCount - 1);
							// SimpleDateFormat uses the JVM's default time zone, so the posted
							// time is in the client's zone, in the form dd.MM.yyyy HH:mm:ss.
							SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
							String strSignerDate = sdf.format(signerDate);

							postParams.put("SigningTime", strSignerDate);
						} catch(Exception e) {
							Logger.error("Could not determine signing time / signer's name: " + e);
						}
					}

				// POST an URL absenden
				HttpUtils.post(postUrl, postParams, charSet, true);

				// Set only when the POST call returned without an exception; every other outcome
				// leads to the error branch below.
				bPostSuccess = true;
			} catch(Exception e) {
				Logger.error("Could not post the signature: " + e);
				Logger.exception(e);

				strMessage = e.getLocalizedMessage();

				// Fehlermeldung anzeigen
				new MessageDialog((Frame) null, "\u00dcbertragungsfehler",
						"Die Signatur konnte nicht gesendet werden. Technische Ursache: " + e).setVisible(true);
			} catch(OutOfMemoryError ome) {
				// OutOfMemoryError is an Error, not an Exception, so it needs its own catch to get
				// a dialog instead of escaping the method.
				Logger.error("Could not post the signature since there is not enough RAM: " + ome);
				Logger.exception(ome);

				strMessage = ome.getLocalizedMessage();

				// Fehlermeldung anzeigen
				new MessageDialog((Frame) null, CertificateMessages.getMessage(10600027)).setVisible(true);
			}

			if(bPostSuccess) {
				// Beende Ablauf mit einem Finish-URL-Aufruf
				if(null != finishUrl) {
					Logger.info("show FinishURL: " + finishUrl);
					callUrlQuietly(finishUrl);
				}
			} else {
				// strMessage is null when the caught exception had no localized message. A generic
				// message with its own dialog is then used before the error URL is requested.
				if(null == strMessage) {
					strMessage = "Keine Antwort vom Webserver auf das Signaturergebnis erhalten.";
					new MessageDialog((Frame) null, "Kommunikationsfehler", strMessage).setVisible(true);
				}

				showError(-1, strMessage);
			}
		}
	}

	/**
	 * Liest den Parameter strKey sowie die indizierten Parameter strKey.0, strKey.1, ... bis zum ersten fehlenden
	 * indizierten Wert.
	 * @param strKey Parametername
	 * @return Liste der gefundenen Parameterwerte (ggf. leer)
	 */
	private final LinkedList<String> readIndexedParams(String strKey) {
		// Unlike readParamArray, this collects both the plain key and key.0. The plain key is read
		// first, and its absence does not stop the loop, while the first missing index from .0
		// onward does. CipherCertURL=a with CipherCertURL.0=b gives [a, b], and CipherCertURL.1
		// given alone gives an empty list.
		int nCount = -1;
		LinkedList<String> results = new LinkedList<>();

		while(true) {
			String strComposedKey = strKey;

			if(nCount >= 0)
				strComposedKey += "." + nCount;

			String str = emptyToNull(readProperty(strComposedKey));

			if(null != str) {
				Logger.info(strComposedKey + "=" + (str));
				results.add(str);
			} else if(nCount >= 0)
				break;

			nCount++;
		}

		return results;
	}

	private final byte[][] loadCipherCerts() throws SecSignerException {
		// URL certificates fill the first slots and Base64 ones follow. Two URLs and one Base64
		// value give slots 0 and 1 fetched and slot 2 decoded.
		LinkedList<String> llCertfetchList = readIndexedParams("CipherCertURL"), llCertDecList = readIndexedParams("CipherCertBase64");

		// Wenn keine Parameter fuer CipherCert angegeben sind, werden die Daten nicht verschluesselt
		int nCertfetchListSize = llCertfetchList.size();
		int nCertListSize = nCertfetchListSize + llCertDecList.size();
		byte[][] cipherCerts = (0 == nCertListSize) ? null: new byte[nCertListSize][];

		// With no certificate at all, null is returned and nothing is encrypted. Otherwise the
		// signer is told to collect random data, so it must already exist.
		if(0 == nCertListSize)
			Logger.info("Signature will not be encrypted.");
		else
			// Zufallsdaten fuer die Verschluesselung sammeln
			signer.setCollectRandom(true);

		// The first certificate that cannot be fetched or decoded aborts loading with a
		// SecSignerException naming its source; the caller then shows it and stops.
		for(int i = 0; i < nCertfetchListSize; i++) {
			String nc = llCertfetchList.get(i);

			try {
				DocumentContent lsd = fetchUrl(nc);
				cipherCerts[i] = lsd.getContent();
			} catch(Exception e) {
				throw new SecSignerException("Could not read a cert from URL " + nc + ": " + e);
			}
		}

		for(int i = 0; i < llCertDecList.size(); i++) {
			String nc = llCertDecList.get(i);

			try {
				// The Base64 text is normalised before it is decoded.
				byte[] bytes = Base64Codec.decode(StringUtil.normalize(nc));
				cipherCerts[nCertfetchListSize + i] = bytes;
			} catch(Exception e) {
				throw new SecSignerException("Could not decode the cipher cert " + nc + ": " + e);
			}
		}

		return cipherCerts;
	}

	/**
	 * ermittelt aufgrund von kommandozeilenparametern ein array von 0-N xpath-transform-filtern
	 * @param strXPathSuffix Suffix der Parameternamen
	 * @return XPath expression filters oder 'null'
	 * @throws SecSignerException
	 */
	private final XPathTransformFilter[] readXPathFilters(String strXPathSuffix) throws SecSignerException {
		// Builds one filter per pair of transform method and expression under the given suffix.
		// Methods and expressions must come in equal numbers; when there are none of either, the
		// method returns null.
		LinkedList<String> lTransformMethods = readIndexedParams("XmlDSigTransformMethod" + strXPathSuffix);
		int nTransformMethods = lTransformMethods.size();

		boolean fromBase64 = false;
		LinkedList<String> lXPathExpressions = readIndexedParams("XmlDSigXPathExpression" +
				strXPathSuffix);
		int nXPathExpressions = lXPathExpressions.size();

		// Expressions come from the plain key if any exist, else from the Base64 key, else from
		// the 64 key. Values from either of the latter two are decoded from Base64 to UTF-8.
		if(0 == nXPathExpressions) {
			fromBase64 = true;
			lXPathExpressions = readIndexedParams("XmlDSigXPathExpressionBase64" + strXPathSuffix);
			nXPathExpressions = lXPathExpressions.size();

			if(0 == nXPathExpressions) {
				lXPathExpressions = readIndexedParams("XmlDSigXPathExpression64" + strXPathSuffix);
				nXPathExpressions = lXPathExpressions.size();
			}
		}

		if(nTransformMethods != nXPathExpressions) {
			throw new SecSignerException("Inconsistent paramters: Submitted " + nTransformMethods + " XmlDSigTransformMethod" + strXPathSuffix + "s and " + nXPathExpressions + " XmlDSigXPathExpression" + strXPathSuffix + "s.");
		}

		if(nXPathExpressions > 0) {
			LinkedList<XPathTransformFilter> lTransformFilters = new LinkedList<>();

			for(int i = 0; i < nXPathExpressions; i++) {
				// Namespace prefixes belong to filter i. With suffix "", the keys are
				// XmlDSigNameSpace.0.Key and XmlDSigNameSpace.0.Value plus their indexed forms.
				// Keys and values pair up by position and must match in number.
				LinkedList<String> lXPathNameSpaceDefKeys = readIndexedParams("XmlDSigNameSpace" + strXPathSuffix + "." + i + ".Key");
				LinkedList<String> lXPathNameSpaceDefValues = readIndexedParams("XmlDSigNameSpace" + strXPathSuffix + "." + i + ".Value");
				int nXPathNameSpaceDefKeys = lXPathNameSpaceDefKeys.size();
				int nXPathNameSpaceDefValues = lXPathNameSpaceDefValues.size();

				if(nXPathNameSpaceDefKeys != nXPathNameSpaceDefValues) {
					throw new SecSignerException("Inconsistent paramters: Submitted " + nXPathNameSpaceDefKeys + " XmlDSigNameSpace" + strXPathSuffix + "." + i + ".Keys and " + nXPathNameSpaceDefValues + " XmlDSigNameSpace" + strXPathSuffix + "." + i + ".Values.");
				}

				// Without namespace definitions the array stays null, which the log message below
				// also tests.
				XmlNameSpaceDef keyValue[] = nXPathNameSpaceDefKeys > 0 ? new XmlNameSpaceDef[nXPathNameSpaceDefKeys]: null;

				for(int j = 0; j < nXPathNameSpaceDefKeys; j++) {
					keyValue[j] = new XmlNameSpaceDef(lXPathNameSpaceDefKeys.get(j), lXPathNameSpaceDefValues.get(j));
				}

				try {
					// create filter
					XPathTransformFilter xptf = new XPathTransformFilter();

					// set filter method and xpath
					int transformMethod = Integer.parseInt(lTransformMethods.get(i));

					// Only 0, 1 and 2 are accepted. The thrown exception, like any other in this
					// block, is rewrapped as a SecSignerException carrying its text.
					if(transformMethod != 0 && transformMethod != 1 && transformMethod != 2)
						throw new SecSignerException("Paramter XmlDSigTransformMethod can only take values 0 (intersect), 1 (subtract), or 2 (union).");

					xptf.setTransformMethod(transformMethod);

					String xpathExpression = lXPathExpressions.get(i);

					String strXPathExpression = fromBase64 ? new String(Base64Codec.decode(xpathExpression), StandardCharsets.UTF_8) : xpathExpression;

					Objects.requireNonNull(strXPathExpression, "xpath-expression " + i + " is null");

					xptf.setXPathExpression(strXPathExpression);

					// set namespace pairs
					xptf.setNameSpacePrefixDefs(keyValue);

					lTransformFilters.add(xptf);

					Logger.info("XPathTransformFilter." + i + "=" + transformMethod + ", " + strXPathExpression + (null == keyValue ? "": ", [namespace def map]"));
				} catch(Exception e) {
					throw new SecSignerException(e + "");
				}
			}

			return lTransformFilters.toArray(new XPathTransformFilter[0]);
		}

		return null;
	}

	/**
	 * URL aufrufen, ohne die Antwort des Webservers anzuzeigen.
	 */
	protected static void callUrlQuietly(String strUrl) throws IOException, MalformedURLException {
		// Requests the URL with a GET and discards the body. The response code is read, the error
		// or normal stream is opened only to be closed, and the code is logged. An error status
		// with a body therefore returns normally; only connection or stream failures throw
		// IOException.
		Logger.info("Will retrieve the content of the URL " + strUrl + " but will not display the answer of the web server anywhere.");
		HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
		conn.setDoOutput(false);
		conn.setUseCaches(false);
		conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");
		conn.setRequestProperty("accept", "application/json");
		conn.setAllowUserInteraction(true);
		int responseCode = conn.getResponseCode();
		// getErrorStream is non-null only for an error response with data; otherwise the normal
		// input stream is opened instead.
		InputStream is = conn.getErrorStream();

		if(null == is)
			is = conn.getInputStream();

		is.close();
		Logger.info("GET finished with reponse code " + responseCode);
	}

	private final URL getCodeBase() {
		return codeBase;
	}

	/**
	 * Speicherdialog fuer die Signatur.
	 */
	class SignatureSaver implements Runnable {
		/**
		 * The signature bytes and suggested file name for one save dialog, set once by the
		 * constructor.
		 */
		private byte[] signatureData;
		private String fileName;

		public SignatureSaver(byte[] signatureData, String fileName) {
			this.signatureData = signatureData;
			this.fileName = fileName;
		}

		@Override
		public void run() {
			// Runs on the Swing event thread through invokeAndWait. A cancelled dialog leaves the
			// selected file null and writes nothing. Write errors are logged, not rethrown, so the
			// caller's loop goes on.
			try {
				// SaveDialog instanziieren
				SecFileChooser fc = new SecFileChooser(null, CertificateMessages.getMessage(10350002),
						1, 0, null);
				// Preselects the name from the fallback chain in deliverResults, which may be a
				// full URL.
				fc.setSelectedFile(fileName);

				// SaveDialog anzeigen
				fc.show();

				File datei = fc.getSelectedFile();

				// Datei gewaehlt?
				if(null != datei)
					FileUtils.writeFile(datei, signatureData);
			} catch(Exception e) {
				Logger.exception(e);
				Logger.error("Could not save the signature to file: " + e);
			}
		}
	}

	/**
	 * Returns the absolute directory in which findInstallDir finds SecSigner.jar, used for the
	 * proxy authenticator and the SecSigner instance. A failed lookup becomes a
	 * SecSignerException, which the constructor reports as a proxy error.
	 */
	protected static String getJarPath() throws SecSignerException {
		String strJarPath;

		try {
			FileUtils dataLoader = new FileUtils();
			String strJarFilePath = "SecSigner.jar";
			File fJarPath = dataLoader.findInstallDir(strJarFilePath, null);

			strJarPath = fJarPath.getAbsolutePath();
		} catch(IOException e) {
			Logger.exception(e);
			throw new SecSignerException("Program archive not found: " + e.getMessage());
		}

		return strJarPath;
	}
}
