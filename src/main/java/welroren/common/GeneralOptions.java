package welroren.common;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

import welroren.mail.SmtpHostPort;
import welroren.secsignersigg.SecSignerException;
import welroren.secsignersigg.ServerConfig;
import welroren.secsignersigg.StringUtil;
import welroren.secsignersigg.EnvPathUtils;
import welroren.secsignersigg.PasswordUtil;
import welroren.secsignersigg.Logger;

public class GeneralOptions {

	private byte[] originalPropertiesFileContent;

	private PropertyUtil propertyUtil;
	private boolean initialized;


	public GeneralOptions(PropertyUtil props) {
		initWithProperties(props);
	}


	/**
	 * Does not initialize this object instance yet. {@link #initWithProperties(PropertyUtil)}
	 * must be called first before accessing any options.
	 */
	protected GeneralOptions() {
		super();
	}


	/**
	 * The stored PropertyUtil is what every getter reads later, so the second call is refused to
	 * keep the option source fixed for the lifetime of the object.
	 */
	public void initWithProperties(PropertyUtil props) {
		if (initialized) {
			throw new IllegalStateException("Cannot call initWithProperties twice.");
		}
		this.propertyUtil = props;
		// The original file content is captured once at initialisation; later changes to the file
		// are not reflected in this field.
		originalPropertiesFileContent = props.getOrginalPropertiesFileContent();
		initialized = true;
	}


	public boolean isInitialized() {
		return initialized;
	}


	protected PropertyUtil getProperties() {
		return propertyUtil;
	}


	public String getOriginalPropertiesFilePath() {
		return propertyUtil.getOriginalFilePath();
	}


	// getters
	public String getLanguage() {
		return getProperties().getProperty("welroren.language", "en");
	}


	public String getRegion() {
		return getProperties().getProperty("welroren.region", "US");
	}


	public int getButtonsAlignFont() {
		return getProperties().getPropertyInt("welroren.buttons.alignfont", -1);
	}


	public boolean isButtonsAllowPlainText() {
		return isTrue("welroren.buttons.allowplaintext", true);
	}


	public boolean isButtonsAllowScaleText() {
		return isTrue("welroren.buttons.allowscaletext", true);
	}


	public boolean isButtonsBoldFont() {
		return isTrue("welroren.buttons.boldfont", false);
	}


	public boolean isButtonsCapitals() {
		return isTrue("welroren.buttons.capitals", false);
	}


	public Color getButtonsFontColor() {
		return getProperties().getPropertyColor("welroren.buttons.fontcolor", Color.WHITE);
	}


	public int getButtonsFontSize() {
		return getProperties().getPropertyInt("welroren.buttons.fontsize", 11);
	}


	public int getButtonsLabelFontSize() {
		return getProperties().getPropertyInt("welroren.buttons.labelfontsize", 12);
	}


	public int getButtonsMinimalFontSize() {
		return getProperties().getPropertyInt("welroren.buttons.minimalfontsize", 5);
	}


	public boolean isButtonsWideFocus() {
		return isTrue("welroren.buttons.widefocus", false);
	}


	public Color getButtonsFocusColor() {
		return getProperties().getPropertyColor("welroren.buttons.focuscolor");
	}


	public Color getButtonsOverFontColor() {
		return getProperties().getPropertyColor("welroren.buttons.overfontcolor", Color.WHITE);
	}


	public Color getDialogHeaderFontColor() {
		return getProperties().getPropertyColor("welroren.dialogheader.fontcolor", new Color(255, 255, 255));
	}


	public int getDialogHeaderFontSize() {
		return getProperties().getPropertyInt("welroren.dialogheader.fontsize", 12);
	}


	public int getDialogHeaderFontX() {
		return getProperties().getPropertyInt("welroren.dialogheader.fontx", 12);
	}


	public int getDialogHeaderFontY() {
		return getProperties().getPropertyInt("welroren.dialogheader.fonty", 22);
	}


	public Color getDialogBackgroundColor() {
		return getProperties().getPropertyColor("welroren.dialog.background.color", new Color(255, 255, 255));
	}


	public int getDialogBogenObenHeight() {
		return getProperties().getPropertyInt("welroren.dialog.bogen.oben.height", 29);
	}


	public Color getDialogColorTitelText() {
		return getProperties().getPropertyColor("welroren.dialog.color.titeltext", new Color(0, 77, 145));
	}


	public Color getDialogFirstBottomPanelColor() {
		return getProperties().getPropertyColor("welroren.dialog.firstbottompanel.color", new Color(0, 51, 102));
	}


	public boolean isDialogFirstBottomPanelShow() {
		return isTrue("welroren.dialog.firstbottompanel.show", true);
	}


	public Color getDialogFirstTopPanelColor() {
		return getProperties().getPropertyColor("welroren.dialog.firsttoppanel.color", new Color(0, 51, 102));
	}


	public boolean getDialogFirstTopPanelShow() {
		return isTrue("welroren.dialog.firsttoppanel.show", true);
	}


	public Color getDialogForegroundColor() {
		return getProperties().getPropertyColor("welroren.dialog.foreground.color", new Color(0, 0, 0));
	}


	public Color getDialogHighlightColor() {
		return getProperties().getPropertyColor("welroren.dialog.highlight.color", new Color(0, 0, 0));
	}


	public int getFlagAlignLeft() {
		return getProperties().getPropertyInt("welroren.flag.align.left", 17);
	}


	public int getFlagAlignTop() {
		return getProperties().getPropertyInt("welroren.flag.align.top", 1);
	}


	public boolean isInitSmartcardDialogAllowAlternateReader() {
		return isTrue("welroren.initsmartcarddialog.allowAlternateReader", true);
	}


	public Color getInitSmartcardDialogBalkColor() {
		return getProperties().getPropertyColor("welroren.initsmartcarddialog.balkcolor", new Color(0, 0, 255));
	}


	public Color getInitSmartcardDialogDlgBgColor() {
		return getProperties().getPropertyColor("welroren.initsmartcarddialog.dlgbgcolor", new Color(255, 255, 255));
	}


	public Color getInitSmartcardDialogLineColor() {
		return getProperties().getPropertyColor("welroren.initsmartcarddialog.linecolor", new Color(192, 192, 192));
	}


	public Color getInitSmartcardDialogTextBgColor() {
		return getProperties().getPropertyColor("welroren.initsmartcarddialog.textbgcolor",
				new Color(255, 255, 255));
	}


	public Color getInitSmartcardDialogTextColor() {
		return getProperties().getPropertyColor("welroren.initsmartcarddialog.textcolor", new Color(0, 0, 0));
	}


	public Color getOkDialogButtonColor() {
		return getProperties().getPropertyColor("welroren.okdialog.buttoncolor", new Color(53, 59, 135));
	}


	public Color getOkDialogButtonText() {
		return getProperties().getPropertyColor("welroren.okdialog.buttontext", new Color(255, 255, 255));
	}


	public Color getOkDialogDlgBgColor() {
		return getProperties().getPropertyColor("welroren.okdialog.dlgbgcolor", new Color(255, 255, 255));
	}


	public Color getOkDialogHeaderBgColor() {
		return getProperties().getPropertyColor("welroren.okdialog.headerbgcolor", new Color(255, 255, 255));
	}


	public Color getOkDialogHeaderHeaderText() {
		return getProperties().getPropertyColor("welroren.okdialog.headertext", new Color(0, 0, 0));
	}


	public Color getOkDialogLineColor() {
		return getProperties().getPropertyColor("welroren.okdialog.linecolor", new Color(192, 192, 192));
	}


	public int getOkDialogLineHeight() {
		return getProperties().getPropertyInt("welroren.okdialog.line.height", 1);
	}


	public boolean isOkdialogSaveEnabled() {
		return isTrue("welroren.okdialog.saveoption", false);
	}


	public Color getPinDialogButtonColor() {
		return getProperties().getPropertyColor("welroren.pindialog.buttoncolor", new Color(53, 59, 135));
	}


	/**
	 * The button text color for buttons in PIN input dialogs.
	 */
	public Color getPinDialogButtonText() {
		return getProperties().getPropertyColor("welroren.pindialog.buttontext", Color.BLUE);
	}


	public String getPinDialogDefaultHeader() {
		return getProperties().getProperty("welroren.pindialog.defaultheader", "gfx/h_login.gif");
	}


	public Color getPinDialogDlgBgColor() {
		return getProperties().getPropertyColor("welroren.pindialog.dlgbgcolor", new Color(255, 255, 255));
	}


	public Color getPinDialogLineColor() {
		return getProperties().getPropertyColor("welroren.pindialog.linecolor", new Color(192, 192, 192));
	}


	public Color getPinDialogLPinInstructionColor() {
		return getProperties().getPropertyColor("welroren.pindialog.lPinInstructioncolor", new Color(0, 51, 153));
	}


	public Color getPinDialogTextBgColor() {
		return getProperties().getPropertyColor("welroren.pindialog.textbgcolor", new Color(255, 255, 255));
	}


	public Color getPinDialogTextColor() {
		return getProperties().getPropertyColor("welroren.pindialog.textcolor", new Color(0, 0, 0));
	}


	public int getSelectAlignFontBottom() {
		return getProperties().getPropertyInt("welroren.select.alignfont.bottom", 0);
	}


	public int getSelectAlignFontLeft() {
		return getProperties().getPropertyInt("welroren.select.alignfont.left", 27);
	}


	public int getSelectAlignFontRight() {
		return getProperties().getPropertyInt("welroren.select.alignfont.right", 13);
	}


	public int getSelectAlignFontTop() {
		return getProperties().getPropertyInt("welroren.select.alignfont.top", 4);
	}


	public Color getSelectBackground() {
		return getProperties().getPropertyColor("welroren.select.background", new Color(0, 51, 102));
	}


	public Color getSelectBottomPanelColor() {
		return getProperties().getPropertyColor("welroren.select.bottompanel.color", new Color(0, 51, 102));
	}


	public int getSelectBottomPanelHeight() {
		return getProperties().getPropertyInt("welroren.select.bottompanel.height", 2);
	}


	public boolean isSelectBottomPanelShow() {
		return isTrue("welroren.select.bottompanel.show", true);
	}


	public Color getSelectDialogPanelSpacerColor() {
		return getProperties().getPropertyColor("welroren.select.dialogpanelspacer.color", new Color(255, 255, 255));
	}


	public boolean isSelectDialogPanelSpacerShow() {
		return isTrue("welroren.select.dialogpanelspacer.show", true);
	}


	public Color getSelectDisabledFontColor() {
		return getProperties().getPropertyColor("welroren.select.disabledfontcolor", new Color(104, 116, 149));
	}


	public int getSelectExtraAlignfontBottom() {
		return getProperties().getPropertyInt("welroren.select.extra.alignfont.bottom", 0);
	}


	public int getSelectExtraAlignfontLeft() {
		return getProperties().getPropertyInt("welroren.select.extra.alignfont.left", 30);
	}


	public int getSelectExtraAlignfontRight() {
		return getProperties().getPropertyInt("welroren.select.extra.alignfont.right", 13);
	}


	public int getSelectExtraAlignfontTop() {
		return getProperties().getPropertyInt("welroren.select.extra.alignfont.top", 6);
	}


	public boolean isSelectFontBold() {
		return isTrue("welroren.select.font.bold", false);
	}


	public boolean isSelectFontCapitals() {
		return isTrue("welroren.select.font.capitals", false);
	}


	public int getSelectFontGap() {
		return getProperties().getPropertyInt("welroren.select.fontgap", 3);
	}


	public int getSelectFontSize() {
		return getProperties().getPropertyInt("welroren.select.fontsize", 0);
	}


	public Color getSelectHighlightFontColor() {
		return getProperties().getPropertyColor("welroren.select.highlightfontcolor", new Color(255, 204, 43));
	}


	public Color getSelectLeftPanelColor() {
		return getProperties().getPropertyColor("welroren.select.leftpanel.color", new Color(255, 255, 255));
	}


	public int getSelectLeftPanelHeight() {
		return getProperties().getPropertyInt("welroren.select.leftpanel.height", 47);
	}


	public int getSelectLogoLeft() {
		return getProperties().getPropertyInt("welroren.select.logo.left", 15);
	}


	public int getSelectLogoWidth() {
		return getProperties().getPropertyInt("welroren.select.logo.width", 151);
	}


	public int getSelectLogoHeight() {
		return getProperties().getPropertyInt("welroren.select.logo.height", 47);
	}


	public boolean isSelectNumbering() {
		return isTrue("welroren.select.numbering", false);
	}


	public boolean isTiffSigCreationEnabled() {
		return isTrue("welroren.tiff.insertsignature.allow", false);
	}


	public Color getSelectPanelBackground() {
		return getProperties().getPropertyColor("welroren.select.panelbackground", new Color(0, 51, 102));
	}


	public boolean isSelectTopFontBold() {
		return isTrue("welroren.select.topfont.bold", false);
	}


	public Color getSelectionDialogButtonColor() {
		return getProperties().getPropertyColor("welroren.selectiondialog.buttoncolor", new Color(53, 59, 135));
	}


	public Color getSelectionDialogButtonText() {
		return getProperties().getPropertyColor("welroren.selectiondialog.buttontext", new Color(255, 255, 255));
	}


	public Color getSelectionDialogDlgBgColor() {
		return getProperties().getPropertyColor("welroren.selectiondialog.dlgbgcolor", new Color(255, 255, 255));
	}


	public int getSelectiondDialogGapButton() {
		return getProperties().getPropertyInt("welroren.selectiondialog.gap.button", 8);
	}


	public int getSelectionDialogGapHeader() {
		return getProperties().getPropertyInt("welroren.selectiondialog.gap.header", 12);
	}


	public int getSelectionDialogGapLeft() {
		return getProperties().getPropertyInt("welroren.selectiondialog.gap.left", 12);
	}


	public int getSelectionDialogGapRight() {
		return getProperties().getPropertyInt("welroren.selectiondialog.gap.right", 12);
	}


	public int getSelectionDialogGapTop() {
		return getProperties().getPropertyInt("welroren.selectiondialog.gap.top", 12);
	}


	public Color getSelectionDialogHeaderBgColor() {
		return getProperties().getPropertyColor("welroren.selectiondialog.headerbgcolor",
				new Color(255, 255, 255));
	}


	public int getSelectionDialogHeaderBottom() {
		return getProperties().getPropertyInt("welroren.selectiondialog.headerbottom", 0);
	}


	public int getSelectionDialogHeaderLeft() {
		return getProperties().getPropertyInt("welroren.selectiondialog.headerleft", 0);
	}


	public int getSelectionDialogHeaderRight() {
		return getProperties().getPropertyInt("welroren.selectiondialog.headerright", 0);
	}


	public Color getSelectionDialogHeaderTextColor() {
		return getProperties().getPropertyColor("welroren.selectiondialog.headertext", new Color(0, 0, 0));
	}


	public int getSelectionDialogHeaderTop() {
		return getProperties().getPropertyInt("welroren.selectiondialog.headertop", 0);
	}


	public int getSelectionDialogLineHeight() {
		return getProperties().getPropertyInt("welroren.selectiondialog.line.height", 1);
	}


	public int getSelectionDialogLineWidth() {
		return getProperties().getPropertyInt("welroren.selectiondialog.line.width", 420);
	}


	public int getSelectionDialogLineX() {
		return getProperties().getPropertyInt("welroren.selectiondialog.line.x", 12);
	}


	public int getSelectionDialogLineY() {
		return getProperties().getPropertyInt("welroren.selectiondialog.line.y", 36);
	}


	public Color getSelectionDialogLineColor() {
		return getProperties().getPropertyColor("welroren.selectiondialog.linecolor", new Color(192, 192, 192));
	}


	/**
	 * This option is <code>true</code> by default.
	 * 
	 * <pre>
	 *    welroren.usepinpad=on
	 * </pre>
	 */
	public boolean isUsePinpad() {
		return isTrue("welroren.usepinpad", true);
	}


	/**
	 * Whether log messages are written to standard output. This option is <code>true</code> by
	 * default.
	 * 
	 * <pre>
	 *    log.stdoutactive=on
	 * </pre>
	 */
	public boolean isLogStdoutActive() {
		return isTrue("log.stdoutactive", true);
	}


	/**
	 * This option controls whether the logging output has to be written to a file or not. This
	 * option is <code>true</code> by default.
	 * 
	 * <pre>
	 *    log.fileactive=on
	 * </pre>
	 */
	public boolean isLogFileActive() {
		return isTrue("log.fileactive", true);
	}


	/**
	 * Name of the log file with environment variables expanded. Falls back to the default name if
	 * the configured name contains illegal characters or does not end with ".log".
	 */
	public String getLogFilename() {
		// Log file names come from the environment-expanded value and are checked with
		// allowPercent true, so an unexpanded "%VAR%" still passes the character check.
		final String defaultName = "examplesoft.log";
		String fileName = EnvPathUtils.expandEnvVars(getProperties().getProperty("log.filename", defaultName));
		try {
			// Any rejection, including a null from expansion, falls back to the default name after
			// printing the reason to stderr. Logging is not used here, since the log file is what
			// is being configured.
			checkFileNameForIllegalValue(fileName, "log", false, true);
			return fileName;
		} catch (Exception e) {
			System.err.println("The log file name defaults to " + defaultName
					+ " because the configured name cannot be used: " + e.getMessage());
			return defaultName;
		}
	}

	/**
	 * This parameter defines the directory that contains the log files. No default is defined.
	 * 
	 * @return the configured directory with environment variables expanded, or null if no
	 *         directory was set.
	 */
	public String getLogDir() {
		// No default is defined, so a null result means no log directory was configured.
		return EnvPathUtils.expandEnvVars(getProperties().getProperty("log.dir"));
	}


	/**
	 * This option is <code>true</code> by default.
	 * 
	 * <pre>
	 * log.filenamealter=on
	 * </pre>
	 */
	public boolean isLogFilenameAlter() {
		return isTrue("log.filenamealter", true);
	}


	/**
	 * This option is <code>false</code> by default.
	 * 
	 * <pre>
	 * log.filenamedate=on
	 * </pre>
	 */
	public boolean isLogFilenameDate() {
		return isTrue("log.filenamedate", false);
	}


	/**
	 * Controls whether log files are gzipped. Default is true.
	 * 
	 * <pre>
	 * log.gzip=on
	 * </pre>
	 */
	public boolean isLogGzip() {
		return isTrue("log.gzip", true);
	}


	public int getLogMaxLogType(int defaultNoOfLogFiles) {
		return getProperties().getPropertyInt("log.maxlogtype", defaultNoOfLogFiles);
	}


	/**
	 * The configured URL of a logstash instance, or null if not set.
	 */
	public String getLogstashUrl() {
		return getProperties().getProperty("log.logstash.url");
	}


	public boolean isSmoothingViewerUsed() {
		return isTrue(new String[] { "smoothingviewer", "welroren.smoothingviewer" }, true);
	}


	/**
	 * Whether images are copied to a BufferedImage instead of being drawn directly by the viewer.
	 * 
	 * @return <code>false</code> by default.
	 */
	public boolean isViewerCopyingToBufferedImage() {
		return isTrue(new String[] { "copytobufferedimage", "welroren.copytobufferedimage" }, false);
	}


	/**
	 * Configures CT-API card reader drivers. This option is <code>true</code> by default.
	 */
	public boolean isSupportReaderCtapi() {
		return isTrue("welroren.supportreaderctapi", true);
	}


	/**
	 * Configures PC/SC card reader drivers. This option is <code>true</code> by default.
	 */
	public boolean isSupportReaderPcsc() {
		return isTrue("welroren.supportreaderpcsc", true);
	}


	/**
	 * For PC/SC, specifies a list of card reader hardware to be ignored, separated by commas or
	 * semicolons.
	 */
	public String[] getExcludedPcscCardReaders() {
		List<String> result = new ArrayList<String>();
		String property = getProperties().getProperty("welroren.excludedreaderspcsc");
		if (null != property) {
			// Both ',' and ';' separate entries, and blank entries such as in "a,,b" are dropped.
			// Example: " A ; B,," yields ["A","B"].
			StringTokenizer tokenizer = new StringTokenizer(property, ",;");
			while (tokenizer.hasMoreTokens()) {
				// trim all elements
				String token = tokenizer.nextToken().trim();
				if (!token.isEmpty()) {
					result.add(token);
				}
			}
		}
		// The result is never null; an unset property gives an empty array.
		return result.toArray(new String[] {});
	}


	public boolean isDebugReader() {
		return isTrue("welroren.debugreader", false);
	}


	public boolean isSupportReaderPcscWithoutSecurePin() {
		return isTrue("welroren.supportreaderpcscwithoutsecurepin", true);
	}


	/**
	 * Configures PKCS #11 card reader drivers. This option is <code>true</code> by default.
	 */
	public boolean isSupportReaderPkcs11() {
		return isTrue("welroren.supportreaderpkcs11", true);
	}


	/**
	 * Controls whether the last used PKCS #11 reader is remembered. This option is
	 * <code>true</code> by default.
	 */
	public boolean isRememberPkcs11() {
		return isTrue("welroren.rememberreaderpkcs11", true);
	}


	/**
	 * This option is <code>true</code> by default.
	 */
	public boolean isSupportedReaderCyberJackCtApi() {
		return isTrue("welroren.supportreadercptai.cyberjack", true);
	}


	/**
	 * This option controls whether the support for Kobil / Kaan card reader is enabled or not. This
	 * option is <code>true</code> by default.
	 * 
	 * <pre>
	 *    welroren.supportreaderctapi.kaan=on
	 * </pre>
	 */
	public boolean isSupportedReaderKaanCtApi() {
		String[] key = { "welroren.supportreaderctapi.kaan", "welroren.supportreaderctapi.kobil" };
		return isTrue(key, true);
	}


	/**
	 * This option controls whether the support for TOWITOKO card reader CT-API is enabled or not.
	 * This option is <code>true</code> by default.
	 * 
	 * <pre>
	 *    welroren.supportreaderctapi.chipdrive=on
	 * </pre>
	 */
	public boolean isSupportedReaderChipdriveCtApi() {
		String[] key = { "welroren.supportreaderctapi.towitoko", "welroren.supportreaderctapi.chipdrive" };
		return isTrue(key, true);
	}


	/**
	 * This option is <code>true</code> by default.
	 */
	public boolean isSupportedReaderChipdrivePinpadCtApi() {
		String[] key = { "welroren.supportreaderctapi.towitokopinpad", "welroren.supportreaderctapi.chipdrivepinpad" };
		return isTrue(key, true);
	}


	/**
	 * This option is <code>true</code> by default.
	 */
	public boolean isSupportedReaderChipdriveDesktopCtApi() {
		return isTrue("welroren.supportreaderctapi.chipdrivedesktop", true);
	}


	/**
	 * This option controls whether the support for ORGA card reader is enabled or not. This option
	 * is <code>true</code> by default.
	 * 
	 * <pre>
	 *    welroren.supportreaderctapi.orga=on
	 * </pre>
	 */
	public boolean isSupportedReaderOrgaCtApi() {
		return isTrue("welroren.supportreaderctapi.orga", true);
	}


	/**
	 * This option controls whether the support for CardMan card reader is enabled or not. This
	 * option is <code>true</code> by default.
	 * 
	 * <pre>
	 *    welroren.supportreaderctapi.cardman=on
	 * </pre>
	 */
	public boolean isSupportedReaderCardManCtApi() {
		String[] key = { "welroren.supportreaderctapi.cardman", "welroren.supportreaderctapi.omnikey" };
		return isTrue(key, true);
	}


	/**
	 * This option controls whether the support for OmniKey 8751 card reader is enabled or not. This
	 * option is <code>true</code> by default.
	 * 
	 * <pre>
	 *    welroren.supportreaderctapi.omnikey8751=on
	 * </pre>
	 */
	public boolean isSupportedReaderOmnikey8751eHealthCtApi() {
		return isTrue("welroren.supportreaderctapi.omnikey8751", true);
	}


	/**
	 * CardStar card reader with CT-API support.
	 * 
	 * @return <code>true</code> by default.
	 */
	public boolean isSupportedReaderCardStarCtApiCom() {
		String[] key = new String[] { "welroren.supportreaderctapi.celectroniccom",
				"welroren.supportreaderctapi.cardstarcom", "welroren.supportreaderctapi.cardstarmedic2com" };
		return isTrue(key, true);
	}


	/**
	 * This option controls whether the support for Cherry card reader is enabled or not. This
	 * option is <code>true</code> by default.
	 * 
	 * <pre>
	 *    welroren.supportreaderctapi.cherry=on
	 * </pre>
	 */
	public boolean isSupportedReaderCherryCtApi() {
		return isTrue("welroren.supportreaderctapi.cherry", true);
	}


	/**
	 * This option controls whether the support for SCM health card reader is enabled or not.
	 * This option is <code>true</code> by default.
	 * 
	 * <pre>
	 *    welroren.supportreaderctapi.scmhealth=on
	 * </pre>
	 */
	public boolean isSupportedReaderScmHealthCtApi() {
		return isTrue("welroren.supportreaderctapi.scmhealth", true);
	}


	/**
	 * This option controls whether the support for German Telematics card reader is enabled or not.
	 * This option is <code>true</code> by default.
	 */
	public boolean isSupportedReaderGermanTelematicsCtApi() {
		String[] property = { "welroren.supportreaderctapi.telematics",
				"welroren.supportreaderctapi.germantelematics" };
		return isTrue(property, true);
	}


	/**
	 * This option controls whether the support for Hypercom card reader is enabled or not. This
	 * option is <code>true</code> by default.
	 * 
	 * <pre>
	 *    welroren.supportreaderctapi.hypercom=on
	 * </pre>
	 */
	public boolean isSupportedReaderHypercomCtApi() {
		return isTrue("welroren.supportreaderctapi.hypercom", true);
	}


	/**
	 * This option controls whether the support for CardStar card reader is enabled or not. This
	 * option is <code>true</code> by default.
	 * 
	 * <pre>
	 *    welroren.supportreaderctapi.cardstar=on
	 * </pre>
	 */
	public boolean isSupportedReaderCardStarCtApi() {
		String[] key = new String[] { "welroren.supportreaderctapi.celectronic",
				"welroren.supportreaderctapi.cardstar", "welroren.supportreaderctapi.cardstarmedic2" };
		return isTrue(key, true);
	}


	/**
	 * @return true if the property "welroren.tcoscard.signaturecertificatechoice" is set to "1"
	 */
	public boolean isTcosCardSignWithNetkeyInsteadOfSigg() {
		return 1 == getTcosSignatureCertificateChoice();
	}


	/**
	 * @return true if the property "welroren.tcoscard.signaturecertificatechoice" is set to "2"
	 */
	public boolean isTcosCardSignWithNetkeyChoice() {
		return 2 == getTcosSignatureCertificateChoice();
	}


	/**
	 * @return 0 unless a different value is configured for the property
	 *         "welroren.tcoscard.signaturecertificatechoice"
	 */
	private final int getTcosSignatureCertificateChoice() {
		return getProperties().getPropertyInt("welroren.tcoscard.signaturecertificatechoice", 0);
	}


	/**
	 * Height of the show documents dialog; 600 by default.
	 * 
	 * <pre>
	 *    welroren.showdocdialog.height = 600
	 * </pre>
	 */
	public int getShowDocDialogHeight() {
		return getProperties().getPropertyInt("welroren.showdocdialog.height", 600);
	}


	/**
	 * Width of the show documents dialog; 800 by default.
	 * 
	 * <pre>
	 *    welroren.showdocdialog.width = 800
	 * </pre>
	 */
	public int getShowDocDialogWidth() {
		return getProperties().getPropertyInt("welroren.showdocdialog.width", 800);
	}


	/**
	 * Configures whether the client always shows all pages of a multi-page document on the screen.
	 * 
	 * @see #isShowTwoPages()
	 */
	public boolean isShowPagesContinuously() {
		return isTrue("welroren.showpagescontinuously", false);
	}


	/**
	 * Configures whether the client shows two pages of a multi-page document on the screen at the
	 * same time.
	 * 
	 * @see #isShowPagesContinuously()
	 */
	public boolean isShowTwoPages() {
		return isTrue("welroren.showtwopages", false);
	}


	/**
	 * Organization short name, or null if not set.
	 * 
	 * property welroren.orgshortname
	 */
	public String getOrgShortName() {
		return getProperties().getProperty("welroren.orgshortname");
	}


	/**
	 * Configures whether certificates with pseudonyms are allowed; <code>true</code> by default.
	 */
	public boolean isCertAllowPseudonym() {
		return isTrue("welroren.cert.allowpseudonym", true);
	}


	/**
	 * Configures whether certificates using Elliptic Curve Cryptography (ECC) are allowed;
	 * <code>true</code> by default.
	 */
	public boolean isCertAllowECC() {
		return isTrue("welroren.cert.allowecc", true);
	}


	/**
	 * If <code>on</code>, only qualified certificates are accepted. Falls back to the property
	 * welroren.secsigner.requirequalifiedcert if welroren.cert.requirequalified is not set.
	 */
	public boolean isQualifiedCertRequired() {
		// The old key supplies the default for the new one, so the new key wins when both are set.
		// Any value other than "on" (case-insensitive) means false; values are not trimmed.
		final String defVal = getProperties().getProperty("welroren.secsigner.requirequalifiedcert", "off");
		return getProperties().getProperty("welroren.cert.requirequalified", defVal).equalsIgnoreCase("on");
	}


	/**
	 * The default file name of OCSP responses - may be overridden in properties.
	 * <ul>
	 * <li><code>welroren.filenamepreset.ocspresponse = OCSP-Response.der</code></li>
	 * </ul>
	 */
	public String getFilenamePresetOcspResponse() {
		return getProperties().getProperty("welroren.filenamepreset.ocspresponse", "OCSP-Response.der");
	}


	/**
	 * Maximum size in megabytes of a file opened to be signed; 10 by default.
	 * 
	 * <pre>
	 *    welroren.fileopen.maxsizemb=10
	 * </pre>
	 */
	public int getFileOpenMaxSizeMb() {
		return getProperties().getPropertyInt("welroren.fileopen.maxsizemb", 10);
	}


	/**
	 * This option controls whether S/MIME capabilities are used with PKCS #7; <code>false</code> by
	 * default.
	 */
	public boolean isPkcs7SmimeCap() {
		return isTrue("welroren.pkcs7.smimecap", false);
	}


	/**
	 * Configures whether document annotations from a PDF are rendered when printing a PDF.
	 * 
	 * <pre>
	 *    welroren.secsigner.printpdfannotations=on
	 * </pre>
	 */
	public boolean isPrintPdfAnnotations() {
		return isTrue("welroren.secsigner.printpdfannotations", true);
	}


	/**
	 * Default view mode for XML content; 3 by default.
	 */
	public int getXmlDefaultView() {
		return getProperties().getPropertyInt("welroren.xmldefaultview", 3);
	}


	public int getDefaultFontSize(int defValue) {
		return getProperties().getPropertyInt("welroren.secsigner.defaultfontsize", defValue);
	}


	/**
	 * This file type filter property defines the files the client should show when displaying
	 * attribute certificates.
	 * 
	 * <pre>
	 * welroren.filenamefilter.attributecert=*.crt;*.atz;*.der;*.cry
	 * </pre>
	 * 
	 * @return file type filter property defining attribute certificate files. Returns
	 *         <code>*.crt;*.atz;*.der;*.cry</code> by default, where multiple file types are
	 *         separated by <code>;</code>.
	 */
	public String getFilenameFilterAttributeCert() {
		return getProperties().getProperty("welroren.filenamefilter.attributecert", "*.crt;*.atz;*.der;*.cry");
	}


	public float getImageScaleFactor() {
		return getProperties().getPropertyFloat("welroren.imagescalefactor", -1);
	}


	/**
	 * Allows for specifying a file extension-specific image size factor.
	 * 
	 * @param fileExtension
	 *            file extension, mainly pdf, rtf, tif, ...
	 */
	public float getImageScaleFactor(String fileExtension) {
		// A null extension uses the global factor only.
		if (null == fileExtension)
			return getImageScaleFactor();
		// The extension is normalised to start with one dot. Example: "pdf" and ".pdf" both read
		// "welroren.imagescalefactor.pdf", falling back to the global factor and then -1.
		return getProperties()
				.getPropertyFloat(
						"welroren.imagescalefactor" + (fileExtension.startsWith(".") ? fileExtension : "."
								+ fileExtension), getImageScaleFactor());
	}


	/**
	 * Determines whether every page in a file gets rescaled individually. By default this is
	 * <code>false</code>.
	 */
	public boolean isRescaleEachPage() {
		return isTrue("welroren.imagescaleeachpage", false);
	}


	/**
	 * Warning threshold in days prior to certificate expiration date; 30 by default.
	 */
	public int getCertExpireWarnDays() {
		return getProperties().getPropertyInt("welroren.cert.expirewarndays", 30);
	}


	public int getDialogHeaderHeight() {
		return getProperties().getPropertyInt("welroren.dialog.headerheight", 29);
	}


	public int getDialogStatusPanelHeight() {
		return getProperties().getPropertyInt("welroren.dialog.statuspanel.height", 29);
	}


	public int getSelectBottomPanelTop() {
		return getProperties().getPropertyInt("welroren.select.bottompanel.top", 0);
	}


	public boolean isDialogStatusPanelShow() {
		return isTrue("welroren.dialog.statuspanel.show", true);
	}


	public int getButtonBottomOffset() {
		return getProperties().getPropertyInt("welroren.dialog.button.bottomoffset", 63);
	}


	public int getStatusBottomOffset() {
		return getProperties().getPropertyInt("welroren.dialog.statuspanel.bottomoffset", 29);
	}


	public boolean isBottomLineEnabled() {
		return isTrue("welroren.dialog.bottomline.show", true);
	}


	public Color getDialogBorderColor() {
		return getProperties().getPropertyColor("welroren.dialog.border.color", new Color(0, 51, 102));
	}


	public Color getDialogSecondaryColor() {
		return getProperties().getPropertyColor("welroren.dialog.secondary.color", new Color(0, 51, 102));
	}


	public Color getDialogTertiaryColor() {
		return getProperties().getPropertyColor("welroren.dialog.tertiary.color", new Color(128, 128, 128));
	}


	public boolean isSelectLeftPanelShow() {
		return isTrue("welroren.select.leftpanel.show", false);
	}


	/**
	 * This option is 15 minutes per default.
	 * <ul>
	 * <li>property keys: secappserver.ocsp.cachetimelimit, welroren.ocsp.cachetimelimit</li>
	 * </ul>
	 */
	public int getOcspCacheTimeLimit() {
		return getProperties().getPropertyInt(new String[] { "secappserver.ocsp.cachetimelimit", "welroren.ocsp.cachetimelimit" }, 15);
	}


	public int getOcspTimeTolerance() {
		return getProperties().getPropertyInt("welroren.ocsp.timetolerance", 60);
	}


	/**
	 * Read timeout in seconds for OCSP lookups. Default is 30.
	 */
	public int getOcspReadTimeout() {
		return getProperties().getPropertyInt("welroren.ocsp.readtimeout", 30);
	}


	/**
	 * Threshold for time difference between connection errors that are considered as separate
	 * errors.
	 * 
	 * @return milliseconds
	 */
	public int getOcspConnectErrorRetryThresholdMillis() {
		return getProperties().getPropertyInt("welroren.ocsp.connecterror.retrythresholdmillis", 1000);
	}


	/**
	 * @return value of configuration property <code>welroren.jdkurlconnection</code>;
	 *         <code>true</code> by default.
	 */
	public boolean isUseJdkUrlConnection() {
		return isUseJdkUrlConnection(true);
	}


	/**
	 * @param defValue
	 *            default value for {@link #isUseJdkUrlConnection()}
	 * @return <code>true</code> if property <code>welroren.jdkurlconnection</code> is
	 *         <code>on</code>, or <code>defValue</code> if no property value is given.
	 */
	protected boolean isUseJdkUrlConnection(boolean defValue) {
		// The name says OCSP socket factory, but this reads "welroren.jdkurlconnection". Any
		// value other than "on" gives false rather than the default.
		String ocspSocketFactory = getProperties().getProperty("welroren.jdkurlconnection");
		if (null == ocspSocketFactory)
			return defValue;
		return ocspSocketFactory.equalsIgnoreCase("on");
	}


	/**
	 * Minimal minor version of Transport Layer Security.
	 * 
	 * <pre>
	 *    welroren.tls.minversionminor=3
	 * </pre>
	 * 
	 * @return 1 by default
	 */
	public int getTlsMinVersionMinor() {
		return getProperties().getPropertyInt("welroren.tls.minversionminor", 1);
	}


	public int getTlsMaxVersionMinor() {
		return getProperties().getPropertyInt("welroren.tls.maxversionminor", Integer.MAX_VALUE);
	}


	/**
	 * HTTP header Strict-Transport-Security max-age in seconds.
	 * 
	 * @return the configured value or -1 if not set.
	 */
	public int getHstsMaxAgeSeconds() {
		return getProperties().getPropertyInt("hstsMaxAgeSeconds", -1);
	}


	public String getOversigTimeStampServerUrl() {
		return getProperties().getProperty("oversig.timestampserver.url");
	}


	/**
	 * HTTP username for authentication with timestamp server.
	 * 
	 * @return the username
	 */
	public String getOversigTimeStampServerHttpUsername() {
		return getProperties().getProperty("oversig.timestampserver.httpusername");
	}


	/**
	 * HTTP password for authentication with timestamp server.
	 * 
	 * @return the password
	 */
	public String getOversigTimeStampServerHttpPassword() {
		// Decryption of the encrypted property is evaluated on every call, even when the plain
		// password is set, because the argument is computed first.
		return getProperties().getProperty(
				"oversig.timestampserver.httppassword",
				PasswordUtil.decryptPassword(getProperties().getProperty("oversig.timestampserver.encrhttppassword")));
	}


	public String getOversigTimeStampServerKeyFilename() {
		return getProperties().getProperty("oversig.timestampserver.keyfilename");
	}


	/** Returns "oversig.timestampserver.certfilename" */
	public static String getOversigTimestampServerCertFilePropName() {
		return "oversig.timestampserver.certfilename";
	}


	/** Returns e.g. "oversig.timestampserver.0.certfilename"; a negative number omits the index. */
	public static String getOversigTimestampServerCertFilePropName(int certNum) {
		// Example: certNum 0 gives "oversig.timestampserver.0.certfilename", and -1 gives the
		// unindexed key.
		return "oversig.timestampserver." + (certNum < 0 ? "" : certNum + ".") + "certfilename";
	}


	public String getOversigTimeStampServerCertFilename() {
		return getProperties().getProperty(getOversigTimestampServerCertFilePropName());
	}


	public String getOversigTimeStampServerCertFilename(int certNum) {
		return getProperties().getProperty(getOversigTimestampServerCertFilePropName(certNum));
	}


	public String getOversigTimestampServerKeyPassword() {
		return getProperties().getProperty("oversig.timestampserver.keypassword",
				PasswordUtil.decryptPassword(getProperties().getProperty("oversig.timestampserver.encrkeypassword")));
	}


	/**
	 * Checks key <code>oversig.timestampserver.signreq</code>; <code>false</code> by default.
	 * 
	 * @return <code>true</code> or <code>false</code>
	 */
	public boolean isOversigTimeStampServerSignReq() {
		return isTrue("oversig.timestampserver.signreq", false);
	}


	/**
	 * Time tolerance in days for timestamp generation in the future. Returns 2 if not set
	 * differently in property file.
	 */
	public int getOversigTSPServerFutureTimetolerance() {
		return getProperties().getPropertyInt("oversig.timestampserver.future.timetolerance", 2);
	}


	/**
	 * @return the configured maximum of timestamp requests per day, or -1 if not set.
	 */
	public int getTimestampSendRequestsMaxPerDay() {
		return getProperties().getPropertyInt("timestamp.request.send.maxperday",
		// default: no restriction
				-1);
	}


	public Color getXmlViewerAttributeNameColor() {
		return getProperties().getPropertyColor("welroren.xmlviewer.attributename.color", new Color(0, 128, 0));
	}


	public Color getXmlViewerBraceColor() {
		return getProperties().getPropertyColor("welroren.xmlviewer.brace.color", new Color(64, 64, 64));
	}


	public Color getXmlViewerColonColor() {
		return getProperties().getPropertyColor("welroren.xmlviewer.colon.color", new Color(64, 64, 64));
	}


	public Color getXmlViewerCommaColor() {
		return getProperties().getPropertyColor("welroren.xmlviewer.comma.color", new Color(64, 64, 64));
	}


	public Color getXmlViewerCommentColor() {
		return getProperties().getPropertyColor("welroren.xmlviewer.comment.color", new Color(128, 128, 128));
	}


	public Color getXmlViewerErrorColor() {
		return getProperties().getPropertyColor("welroren.xmlviewer.error.color", new Color(255, 0, 0));
	}


	public Color getXmlViewerTagColor() {
		return getProperties().getPropertyColor("welroren.xmlviewer.tag.color", new Color(0, 0, 255));
	}


	public Color getXmlViewerTextColor() {
		return getProperties().getPropertyColor("welroren.xmlviewer.text.color", new Color(0, 0, 0));
	}


	/**
	 * Get the program configured for opening files with a certain file extension.
	 * 
	 * @param extension
	 *            file extension such as <code>xml</code>, optionally starting with a dot.
	 */
	public String getOpenProgramName(final String extension) {
		// A null extension throws NullPointerException, unlike getImageScaleFactor(String), which
		// handles null.
		String dottedExtension = extension.startsWith(".") ? extension : "." + extension;
		return getProperties().getProperty("welroren.open" + dottedExtension, null);
	}


	public boolean isSelectExtraFontBold(boolean defValue) {
		final String selectExtraFontBoldString = getProperties().getProperty("welroren.select.extrafontbold");
		if (null != selectExtraFontBoldString) {
			return (selectExtraFontBoldString.equalsIgnoreCase("on"));
		}
		return defValue;
	}


	public Color getFlagColor(Color defaultValue) {
		return getProperties().getPropertyColor("welroren.flag.color", defaultValue);
	}


	public String getOkDialogDefaultHeader() {
		return getProperties().getProperty("welroren.okdialog.defaultheader", "gfx/hinweis.gif");
	}


	public int getOkDialogLineWidth(int defValue) {
		return getProperties().getPropertyInt("welroren.okdialog.line.width", defValue);
	}


	public int getOkDialogLineX(int defValue) {
		return getProperties().getPropertyInt("welroren.okdialog.line.x", defValue);
	}


	public int getOkDialogLineY(int defValue) {
		return getProperties().getPropertyInt("welroren.okdialog.line.y", defValue);
	}


	public Color getOkDialogTextBgColor(Color defValue) {
		return getProperties().getPropertyColor("welroren.okdialog.textbgcolor", defValue);
	}


	public Color getOkDialogTextColor(Color defValue) {
		return getProperties().getPropertyColor("welroren.okdialog.textcolor", defValue);
	}


	public Color getSelectExtraFontColor(Color defValue) {
		return getProperties().getPropertyColor("welroren.select.extrafontcolor", defValue);
	}


	public Color getSelectFontColor(Color defValue) {
		return getProperties().getPropertyColor("welroren.select.fontcolor", defValue);
	}


	public boolean isSelectFontCurrentBold(boolean defValue) {
		final String selectDocNrFontBoldString = getProperties().getProperty("welroren.select.font.current.bold");
		if (null != selectDocNrFontBoldString) {
			return (selectDocNrFontBoldString.equalsIgnoreCase("on"));
		} else
			return defValue;
	}


	public Color getSelectionDialogSpaceBgColor(Color defValue) {
		return getProperties().getPropertyColor("welroren.selectiondialog.spacebgcolor", defValue);
	}


	public Color getSelectSiggFunctionFontColor(Color defValue) {
		return getProperties().getPropertyColor("welroren.select.siggfunctionfontcolor", defValue);
	}


	/**
	 * The configured popup logo image.
	 */
	public String getLogoPopup() {
		return getProperties().getProperty("welroren.logo.popup");
	}


	/**
	 * A negative alt selects the unindexed prefix. Example: alt 2 gives
	 * "welroren.secappserver.proxy.2.".
	 */
	private static String getProxyPropertyPrefix(int alt) {
		String result = "welroren.secappserver.proxy.";
		if (alt >= 0)
			result += (alt + ".");
		return result;
	}


	/**
	 * Returns proxy server name, or <code>null</code> if no configuration is active.
	 * 
	 * @param alt
	 *            alt number of proxy, if more than one proxy is configured.
	 */
	public String getProxyServerName(int alt) {
		final String propPrefix = getProxyPropertyPrefix(alt);
		return getProperties().getProperty(propPrefix + "server");
	}


	/**
	 * @param alt
	 * @return the port given in the properties or -1 if property is not set
	 */
	public int getProxyServerPort(int alt) {
		final String propPrefix = getProxyPropertyPrefix(alt);
		return getProperties().getPropertyInt(propPrefix + "port", -1);
	}


	/**
	 * @param alt
	 * @return the user name or <code>null</code> if no user name is given.
	 */
	public String getProxyUserName(int alt) {
		final String propPrefix = getProxyPropertyPrefix(alt);
		return getProperties().getProperty(propPrefix + "username");
	}


	/**
	 * @param alt
	 * @return the proxy password unencrypted or <code>null</code> if no password was given.
	 * @see #getProxyPasswordEncrypted(int)
	 */
	public String getProxyPassword(int alt) {
		final String propPrefix = getProxyPropertyPrefix(alt);
		return getProperties().getProperty(propPrefix + "password");
	}


	/**
	 * Reads the property welroren.secappserver.proxy.[n.]encryptedpassword or
	 * welroren.secappserver.proxy.[n.]encrpassword.
	 * 
	 * @param alt
	 * @return the encrypted proxy password or null if no password was given.
	 * @see #getProxyPassword(int)
	 */
	public String getProxyPasswordEncrypted(int alt) {
		final String propPrefix = getProxyPropertyPrefix(alt);
		final String superKey = propPrefix;
		// The key "encryptedpassword" is listed before "encrpassword" in the lookup array.
		return getProperties().getProperty(
				new String[] { superKey + "encryptedpassword", superKey + "encrpassword" }, null);
	}


	/**
	 * @param alt
	 *            index of the bypass host.
	 * @return the host name to be bypassed for proxy server or null if no host name was given
	 */
	public String getProxyBypassHost(int alt) {
		// Unlike the other proxy getters, this always appends the index, so a negative alt
		// produces keys such as "bypass.-1".
		return getProperties().getProperty("welroren.secappserver.proxy.bypass." + alt);
	}


	/**
	 * @return the URL from where the proxy config file can be read
	 */
	public String getProxyAutoConfUrl() {
		return getProperties().getProperty("proxy.autoconfurl");
	}


	/**
	 * @return the property proxy.https.bypass or null if not set
	 */

	public String getProxyHttpsBypass() {
		return getProperties().getProperty("proxy.https.bypass");
	}


	/**
	 * @return the property proxy.https.list or null if not set
	 */
	public String getProxyHttpsList() {
		return getProperties().getProperty("proxy.https.list");
	}


	/**
	 * @return <code>true</code> if the user should never be asked for the proxy password;
	 *         <code>false</code> by default.
	 */
	public boolean isNeverAskUserForProxyPassword() {
		return isTrue("proxy.password.neveraskuser", false);
	}


	/**
	 * @return <code>true</code> if present proxy system property values should be maintained;
	 *         <code>false</code> by default.
	 */
	public boolean isProxyMaintainSystemProperties() {
		return isTrue("proxy.maintain.systemproperties", false);
	}


	/**
	 * The configuration directory, with environment variables expanded.
	 */
	public String getConfigDir() {
		return EnvPathUtils.expandEnvVars(getProperties().getProperty("welroren.configdir"));
	}


	/**
	 * This property defines the name of the sub directory of the configuration directory.
	 * 
	 * <pre>
	 * welroren.configsubdirname=.examplesoft
	 * </pre>
	 * 
	 * @return the property welroren.configsubdirname or
	 *         the default value <i>.examplesoft</i> if not set or empty
	 */
	public String getConfigSubDirName() {
		final String configSubDirName = getProperties().getProperty("welroren.configsubdirname");
		// An empty value counts as unset and yields ".examplesoft".
		return StringUtil.isNullOrEmpty(configSubDirName) ? ".examplesoft" : configSubDirName;
	}


	public boolean isSecSignerApiValidateCertChain() {
		// Anything but "off" enables chain validation, so a misspelled value keeps validation on.
		return !getProperties().getProperty("secsignerapi.validatecertchain", "on").equalsIgnoreCase("off");
	}


	/**
	 * Returns false if the API shall not check a certificate's revocation status.
	 */
	public boolean isSecSignerApiCheckRevocation() {
		final String checkRevocation = getProperties().getProperty("secsignerapi.checkrevocation");
		// The newer key takes precedence whenever present; "secsignerapi.checkocsp" is consulted
		// only if it is absent.
		if (null != checkRevocation)
			return !checkRevocation.equalsIgnoreCase("off");
		// Fall back to previous option.
		return !getProperties().getProperty("secsignerapi.checkocsp", "on").equalsIgnoreCase("off");
	}


	public boolean isSecSignerApiGenCertPss() {
		return isTrue("secsignerapi.gencert.pss", true);
	}


	public boolean isSecSignerApiEnableDecrypt() {
		return isTrue("secsignerapi.enabledecrypt", false);
	}


	public int getSecSignerApiClearanceMinutes() {
		return getProperties().getPropertyInt("secsignerapi.clearance.minutes", -1);
	}


	public int getSecSignerApiClearanceSigCount() {
		return getProperties().getPropertyInt("secsignerapi.clearance.sigcount", -1);
	}


	/**
	 * @return the name of the card reader property for index.
	 */
	public static String getCardReaderPropName(int index) {
		return "secsignerapi.cardreader." + index;
	}


	/**
	 * @return the name of the card reader.
	 */
	public String getCardReader(int index) {
		return getProperties().getProperty(getCardReaderPropName(index));
	}


	/**
	 * @return the PIN for given key ID String or null if none was defined.
	 */
	public String getStoredSigPin(String keyId) {
		return getProperties().getProperty("secsignerapi.sigpin." + keyId);
	}


	/**
	 * @return can for given key ID String or null if none was defined.
	 */
	public String getStoredCardAccessNumber(String keyId) {
		return getProperties().getProperty("secsignerapi.can." + keyId);
	}


	/**
	 * @param index
	 * @return the soft cert key file name or null if none was defined for given index.
	 */
	public String getSoftCertKeyFilename(int index) {
		return getProperties().getProperty("secsignerapi.softcert." + index + ".keyfilename");
	}


	/**
	 * @param index
	 * @return the soft cert certificate file name or null if none was defined for given index.
	 */
	public String getSoftCertCertFilename(int index) {
		return getProperties().getProperty("secsignerapi.softcert." + index + ".certfilename");
	}


	/**
	 * @param index
	 * @return the soft cert key password or null if none was defined for given index.
	 */
	public String getSoftCertKeyPassword(int index) {
		return getProperties().getProperty("secsignerapi.softcert." + index + ".password",
				PasswordUtil.decryptPassword(getProperties().getProperty("secsignerapi.softcert." + index + ".encrpassword")));
	}


	/**
	 * @return the configured Java version string (e.g. 1.7), or null if not set
	 */
	public String getJvmVersion() {
		return getProperties().getProperty("welroren.jvm.version");
	}


	public String getResourceJarName() throws IOException {
		return getResourceJarName(false);
	}


	/**
	 * @param allowSlashColon
	 *            also allow slashes and colons so that URL and paths can be read
	 * 
	 * @return the name of the resource jar from options.
	 */
	public String getResourceJarName(boolean allowSlashColon) throws IOException {
		// Unlike the other getters, this reads the field directly and skips getProperties(), so
		// overriding getProperties() does not affect it.
		final String fileName = propertyUtil.getProperty("welroren.resource");
		checkFileNameForIllegalValue(fileName, "jar", allowSlashColon);
		return fileName;
	}


	public String getTableCheckFieldName(String tableName) {
		return getProperties().getProperty(tableName + ".checkfield");
	}


	/** Does not check if this type is italics or not. */
	public String getTableRowItalicsFieldName(String tableName) {
		return getProperties().getProperty(tableName + ".rowitalicsfield");
	}


	public String getTableColumnDisplayName(String tableName, int columnNo) throws SecSignerException {
		final String key = tableName + ".header." + columnNo + ".displayname";
		String displayName = getProperties().getProperty(key);
		if (null == displayName) {
			throw new SecSignerException(key + " missing");
		}
		return displayName;
	}


	public String getTableColumnName(String tableName, int columnNo) throws SecSignerException {
		final String key = tableName + ".header." + columnNo + ".name";
		String columnName = getProperties().getProperty(key);
		if (null == columnName) {
			throw new SecSignerException(key + " missing");
		}
		return columnName;
	}


	public int getTableHeaderCount(String tableName) throws SecSignerException {
		final String key = tableName + ".header.count";
		// A missing or negative count is treated as absent and reported as missing.
		int columnCount = getProperties().getPropertyInt(key, -1);
		if (columnCount < 0) {
			throw new SecSignerException(key + " missing");
		}
		return columnCount;
	}


	/**
	 * Return the header column width in pixels, as configured in the property file. If no such
	 * configuration exists, a negative number is returned.
	 * 
	 * @param setName
	 * @param columnIndex
	 * @return the header column width in pixels
	 */
	public int getTableHeaderWidth(String setName, int columnIndex) {
		final String key = setName + ".header." + columnIndex + ".width";
		return getProperties().getPropertyInt(key, -1);
	}


	/**
	 * Return the boolean value that states if the header column is editable in the table as
	 * configured in the property file.
	 * 
	 * @param setName
	 * @param columnIndex
	 * @return <code>true</code>, if the column is editable. If not set, the method returns
	 *         <code>false</code>
	 */
	public boolean getTableHeaderEditable(String setName, int columnIndex) {
		return isTrue(setName + ".header." + columnIndex + ".editable", false);
	}


	public int getTableCheckFieldTrueValue(String tableName) {
		final String key = tableName + ".checkfield.true";
		return getProperties().getPropertyInt(key, 1);
	}


	public int getTableRowItalicsFieldTrueValue(String tableName) {
		final String key = tableName + ".rowitalicsfield.true";
		return getProperties().getPropertyInt(key, 1);
	}


	public String getHelp() {
		return getProperties().getProperty("welroren.help");
	}


	/**
	 * Additional pin warning text.
	 * 
	 * @return additional pin warning text or an empty string if no such text is configured.
	 * 
	 * @see #getFalsePinWarning(String)
	 */
	public String getExtraPinWarning() {
		return getProperties().getProperty("welroren.extrapinwarning", "");
	}


	/**
	 * Warning to be shown when a false PIN has been entered.
	 * 
	 * @param defaultText
	 *            default pin warning text.
	 * @return the value of <code>welroren.falsepinwarning</code>, or <code>defaultText</code>
	 *         if not configured.
	 * 
	 * @see #getExtraPinWarning()
	 */
	public String getFalsePinWarning(final String defaultText) {
		return getProperties().getProperty("welroren.falsepinwarning", defaultText);
	}


	/**
	 * Timeout in seconds for the first PIN digit on readers with an integrated pinpad; 99 by
	 * default.
	 */
	public int getTimeOutFirstPINDigit() {
		return getProperties().getPropertyInt("welroren.pinpad.timeoutfirstdigit", 99);
	}


	/**
	 * Timeout in seconds for the successive PIN digits on readers with an integrated pinpad; 10 by
	 * default.
	 */
	public int getTimeOutSuccessivePINDigits() {
		return getProperties().getPropertyInt("welroren.pinpad.timeoutsuccessivedigits", 10);
	}


	/**
	 * @param baseKey
	 *            property key of the SMTP host.
	 * @return the SMTP configuration, or null if no host is configured.
	 */
	protected SmtpHostPort getGeneralSmtpServer(final String baseKey) {
		final String key = baseKey;
		final String host = getProperties().getProperty(key);
		// An empty host is treated like an unset one, so no SMTP configuration is built.
		if (null == host || host.isEmpty())
			return null;

		Logger.logInfo(key + "=" + host);
		String usernameKey = key + ".auth.username";
		final String username = getProperties().getProperty(usernameKey);

		String passwordKey = key + ".auth.password";
		String encrPasswordKey = key + ".auth.encrpassword";
		String encryptedPasswordKey = key + ".auth.encryptedpassword";
		// The plain password takes precedence. Otherwise "encrpassword", and then
		// "encryptedpassword", is decrypted; the decryption runs even when the plain password is
		// present.
		final String password = getProperties().getProperty(passwordKey, PasswordUtil.decryptPassword(getProperties().getProperty(encrPasswordKey,
				getProperties().getProperty(encryptedPasswordKey))));

		final boolean useTLS = isTrue(key + ".tls", ServerConfig.unusedDefaultDisabled);

		final String checkStartTLSStr = key + ".starttls";
		final String checkStartTLSProp = getProperties().getProperty(checkStartTLSStr);
		Boolean checkStartTLS = null;
		// STARTTLS and plain-text-only stay null when unset, so SmtpHostPort can tell "not
		// configured" from an explicit choice. Any value other than "off" counts as true.
		if (null != checkStartTLSProp) {
			checkStartTLS = !(checkStartTLSProp.equalsIgnoreCase("off"));
		}

		final String plainTextOnlyStr = key + ".plaintextonly";
		final String plainTextOnlyProp = getProperties().getProperty(plainTextOnlyStr);
		Boolean plainTextOnly = null;
		if (null != plainTextOnlyProp)
			plainTextOnly = !(plainTextOnlyProp.equalsIgnoreCase("off"));
		// The port is always 25 here; no port property is read.
		SmtpHostPort config = new SmtpHostPort(host, 25, username, password, useTLS,
				checkStartTLS, plainTextOnly, 17L);
		return config;
	}


	/**
	 * Allows to override the default behavior of checking non-signature certificates for signing.
	 * This method returns true unless the property is set to 'off'.
	 */
	public boolean isCheckNonSignatureCertificatesForSigning() {
		return isTrue("welroren.checknonsignaturecertforsigning", true);
	}


	public int getWarningDialogExtraHeight() {
		return getProperties().getPropertyInt("welroren.dialogs.warning.extraheight", 0);
	}


	/**
	 * Every single-key boolean option goes through this method, so only "on"/"off" are recognised;
	 * values such as "true" or "1" log an error and fall back to the default.
	 */
	protected boolean isTrue(String eventName, boolean defaultValue) {
		return isTrue(getProperties(), eventName, defaultValue);
	}


	/**
	 * Returns true for the value "on" and false for "off" (ignoring case and surrounding blanks).
	 * If the property is not set, or has any other value, the default value is returned.
	 */
	protected static boolean isTrue(PropertyUtil option, String key, boolean defaultValue) {
		// Unlike the array variant, surrounding blanks are trimmed but inner blanks are kept, so
		// "o n" is invalid here.
		String value = option.getProperty(key);
		if (null == value)
			return defaultValue;
		value = value.trim();
		if (value.equalsIgnoreCase("on"))
			return true;
		else if (value.equalsIgnoreCase("off"))
			return false;
		Logger.logError("Property value for '" + key + "' is not valid: '" + value + "'. "
				+ "The default value '" + defaultValue + "' will be used instead.");
		return defaultValue;
	}


	/**
	 * Convenience method to verify a boolean config value from several properties at once. Typical
	 * use is for old config values which have been superseded by new ones. This way it is possible
	 * to add the new property name, but support old config options, too.
	 * 
	 * @param keys
	 *            property names
	 * @param defaultValue
	 *            default value
	 * @return the value of the first property set to "on" or "off", or the default value if none
	 *         is set. Conflicting later values are logged and ignored.
	 */
	protected boolean isTrue(String[] keys, boolean defaultValue) {
		// The first key set to a valid "on" or "off" fixes the result. A later key agreeing with
		// it is accepted silently, and a conflicting one is logged and ignored. Example: {"a"=off,
		// "b"=on} yields false.
		boolean firstValueDetected = false, result = defaultValue;
		String names = "";

		if (keys == null)
			return defaultValue;

		for (int i = 0; i < keys.length; ++i) {
			// The names accumulate only up to the current key, so the conflict message lists the
			// keys read so far.
			names += (i > 0 ? ", " : "") + keys[i];

			final String value = getProperties().getProperty(keys[i]);
			if (null != value) {
				// All spaces are removed, not just leading and trailing ones, so "o n" counts as
				// "on". The single-key variant only trims the ends.
				final String valueTmp = StringUtil.replaceAllOf(value, " ", "");
				if (valueTmp.equalsIgnoreCase("on")) {
					// Once a value has been detected, an agreeing "on" only keeps result true. A
					// conflicting "on" after an "off" falls through to the error branch.
					if (!firstValueDetected || result) {
						firstValueDetected = true;
						result = true;
					} else {
						Logger.logError("Incompatible values for equivalent properties '" + names
								+ "' have been set. Using value '" + result + "'.");
					}
				} else if (valueTmp.equalsIgnoreCase("off")) {
					if (!firstValueDetected || !result) {
						firstValueDetected = true;
						result = false;
					} else {
						Logger.logError("Incompatible values for equivalent properties '" + names
								+ "' have been set. Using value '" + result + "'.");
					}
				} else {
					// Invalid values neither set firstValueDetected nor change the result, so a
					// later valid key can still decide.
					Logger.logError("Property value for '" + keys[i] + "' is not valid: '" + valueTmp + "'.");
				}
			}
		}

		return result;
	}


	/**
	 * The two-argument check never permits a percent sign, so names that come from
	 * environment-variable expansion must use the four-argument form with allowPercent set.
	 */
	protected static void checkFileNameForIllegalValue(final String fileName, final String shouldBeExtension,
			boolean isDetachedSignatureOrigin) throws IOException {
		checkFileNameForIllegalValue(fileName, shouldBeExtension, isDetachedSignatureOrigin, false);
	}


	/**
	 * Rejects a file name unless every character is a letter, digit, dot, underscore or hyphen
	 * (plus '/' and ':' when isDetachedSignatureOrigin, and '%' when allowPercent), it has at most
	 * one dot and it ends with '.' plus shouldBeExtension. Example: "app.log" passes for "log",
	 * while "app.v2.log" fails on the second dot and "app_log" fails on the suffix.
	 */
	protected static void checkFileNameForIllegalValue(final String fileName, final String shouldBeExtension,
			boolean isDetachedSignatureOrigin, boolean allowPercent) throws IOException {
		// A null name throws NullPointerException here instead of IOException, so callers catching
		// only IOException see it escape.
		Objects.requireNonNull(fileName, "No file name to check for illegal values configured.");
		// The flag is set by the first dot, so a second dot anywhere fails. This also rejects
		// paths such as "../x.jar" even when slashes are allowed.
		boolean isFirstDot = false;
		for (int i = 0, len = fileName.length(); i < len; i++) {
			final char ch = fileName.charAt(i);
			if (ch == '.') {
				if (isFirstDot)
					throw new IOException("The configured file name \"" + fileName + "\" contains more than one dot.");
				isFirstDot = true;
			}

			if (ch == '.' || (ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || ch == '_' || ch == '-'
					|| isDetachedSignatureOrigin && (ch == '/' || ch == ':')
					// percent is only permitted when requested
					|| allowPercent && ch == '%') {
				// ok
			} else {
				throw new IOException("The configured file name \"" + fileName + "\" contains the illegal character '" + ch
						+ "'.");
			}
		}
		// The suffix test lower-cases only the file name, so "APP.LOG" passes for "log", but a
		// shouldBeExtension with capitals could never match.
		final String suffix = '.' + shouldBeExtension;
		// An empty name passes the character loop but fails here, because "" never ends with
		// ".log".
		if (!fileName.toLowerCase().endsWith(suffix)) {
			throw new IOException("The configured file name \"" + fileName + "\" does not end with \"" + suffix + "\".");
		}
	}


	public boolean isUseWorkDirAsPubPropPath() {
		return false;
	}
}
