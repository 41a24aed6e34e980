/*
 * Gives the rest of the signer application typed access to its configuration, with a fallback
 * value for each setting. Most getters look up one property key and return its value or a built-in
 * default. Booleans go through the inherited isTrue helpers, and numbers, colors and file
 * extensions go through PropertyUtil lookups. Values come from two places: the PropertyUtil passed
 * to the constructor and kept in pu, and the inherited getProperties() store, which
 * setPriorityProperties feeds with overriding values. The many @Override appearance getters
 * forward to a second GeneralOptions built on the same PropertyUtil, while isHighSecurityLevel and
 * isLowSecurityLevelAcceptable combine several getters into a verdict and log a warning for each
 * setting that lowers it.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.util.Properties;

import welroren.common.GeneralOptions;
import welroren.common.PropertyUtil;

/**
 * Subclasses GeneralOptions, so the super constructor already receives the PropertyUtil. This
 * class adds signer-specific keys and keeps its own references in pu and go for the getters that
 * read through them.
 */
public class ConfigOptions extends GeneralOptions
{
	/**
	 * Property source for every getter that calls pu directly rather than getProperties(). It is
	 * assigned in initPropertyUtil, so any getter using it throws NullPointerException if it runs
	 * before that method.
	 */
	private PropertyUtil pu;
	/**
	 * Plain GeneralOptions instance over the same PropertyUtil. Because its runtime class is
	 * GeneralOptions, calls on it dispatch to the base implementations and never to the overrides
	 * in this class.
	 */
	private GeneralOptions go;

	/**
	 * Sets both fields from the same PropertyUtil, so pu and go cannot point at different sources.
	 * It runs from the constructor, and a subclass override must still set both fields or the
	 * forwarding getters fail on a null go.
	 */
	protected void initPropertyUtil(PropertyUtil pu)
	{
		this.pu = pu;
		go = new GeneralOptions(this.pu);
	}

	public ConfigOptions(PropertyUtil pu)
	{
		// Java requires super(pu) first. Only after it returns are this class's fields set by
		// initPropertyUtil.
		super(pu);
		// If this call were removed, every pu-based getter and every forwarding override would
		// throw NullPointerException on first use.
		initPropertyUtil(pu);
	}

	/**
	 * Passes p to the inherited property store, where getters that read through getProperties()
	 * can pick those values up. Getters that call pu or isTrue(pu, ...) read from the PropertyUtil
	 * field instead of this call path.
	 */
	public void setPriorityProperties(Properties p)
	{
		getProperties().setPriorityProperties(p);
	}

	/**
	 * Returns if the configuration is high security level.<p>
	 * @return 'true' if configuration is high security level, 'false' if configuration is low security level
	 */
	public boolean isHighSecurityLevel()
	{
		// Shared prefix; each warning below appends the specific reason to it.
		String logText = "Configuration is not on a high security level, because ";
		// Starts true and is only ever set to false. No check returns early, so all nine checks
		// run and a warning is logged for each weakening setting. For example, a configuration
		// with the PIN pad off and auto-sign on logs two warnings and returns false.
		boolean highSecLevel = true;
		// The first check reads isUsePinpad(), which this class does not declare, so its value and
		// default come from GeneralOptions.
		if (!isUsePinpad())
		{
			highSecLevel = false;
			Logger.logWarning(logText+"the card reader's PIN pad will not be used.");
		}
		// Auto-sign, auto-commit and auto-commit-init each weaken the level when true. All three
		// default to false in their getters below, so an unchanged configuration passes these
		// checks.
		if (isAutoSign())
		{
			highSecLevel = false;
			Logger.logWarning(logText+"the signature starts automatically.");
		}
		if (isAutoCommit())
		{
			highSecLevel = false;
			Logger.logWarning(logText+"the signature will be commited automatically.");
		}
		if (isAutoCommitInit())
		{
			highSecLevel = false;
			Logger.logWarning(logText+"the dialog with the signature certificate details will be commited automatically.");
		}
		// The CA-chain check, document display, verification details and OCSP each weaken the
		// level when false. All four default to true, so only an explicit setting fails them.
		if (!isCheckCaCert())
		{
			highSecLevel = false;
			Logger.logWarning(logText+"the certificate chain of the signer will not be compared to the known CA certificates.");
		}
		if (!isDisplayDocument())
		{
			highSecLevel = false;
			Logger.logWarning(logText+"the signed document will not be displayed.");
		}
		if (!isShowVerificationDetails())
		{
			highSecLevel = false;
			Logger.logWarning(logText+"the verification details will not be shown.");
		}
		if (!isEnableOcsp())
		{
			highSecLevel = false;
			Logger.logWarning(logText+"the online revocation check is disabled.");
		}
		// Presence of any one of the three software-key settings is enough. For example, a
		// configuration with only welroren.secsigner.softwarecert set still makes the result
		// false, even with key and holder unset.
		if (null != getSoftwareKey() || null != getSoftwareCert()
				|| null != getSoftwareCertHolder())
		{
			highSecLevel = false;
			Logger.logWarning(logText+"a software key is configured.");
		}
		return highSecLevel;
	}

	/**
	 * Returns if the configuration, which is considered as low security level, is acceptable.<p>
	 * This is not the case if 'isCheckCaCert == false'.<br>
	 * @return 'true' if low security level is acceptable, otherwise 'false'
	 */
	public boolean isLowSecurityLevelAcceptable() {
		// Only the CA-chain setting decides here, so a configuration that fails
		// isHighSecurityLevel because of the PIN pad or auto-sign is still acceptable. Turning off
		// checkcacert makes both this method and isHighSecurityLevel return false and log a
		// warning.
		boolean lowSecLevelAcceptable = true;
		if (!isCheckCaCert())
		{
			lowSecLevelAcceptable = false;
			Logger.logWarning("Configuration is on a low security level, because the certificate chain of the signer will not be compared to the known CA certificates.");
		}
		return lowSecLevelAcceptable;
	}

	public int getDialogBottomLineHeight()
	{
		// These dialog geometry getters read through pu, and the second argument is the value
		// returned when the key is missing.
		return pu.getPropertyInt("welroren.dialog.bottomlineheight", 2);
	}

	public int getDialogLeftElementHeight()
	{
		return pu.getPropertyInt("welroren.dialog.left.element.height", 404);
	}

	public int getDialogLeftElementWidth()
	{
		return pu.getPropertyInt("welroren.dialog.left.element.width", 40);
	}

	public boolean isDialogShowHeaders()
	{
		// Uses the isTrue overload that takes a PropertyUtil, so this flag is resolved against pu
		// rather than through the two-argument form used further down.
		return isTrue(pu, "welroren.dialog.showheaders", true);
	}

	public Color getDialogStatusPanelBackgroundColor()
	{
		// Color getters supply a java.awt.Color built from RGB components as the fallback for an
		// absent key.
		return pu.getPropertyColor("welroren.dialog.statuspanel.background.color", new Color(255, 255, 255));
	}

	public Color getDialogStatusPanelForegroundColor()
	{
		return pu.getPropertyColor("welroren.dialog.statuspanel.foreground.color", new Color(0, 51, 153));
	}

	public Color getDialogTextBackgroundColor()
	{
		return pu.getPropertyColor("welroren.dialog.textbackground.color", new Color(255, 255, 255));
	}

	public Color getDialogBogenColor()
	{
		// Passes null as the fallback, so with the key unset this returns null and callers must
		// handle a missing color.
		return pu.getPropertyColor("welroren.dialog.bogen.color", null);
	}

	public int getDialogBogenMitteWidth()
	{
		return pu.getPropertyInt("welroren.dialog.bogen.mitte.width", 40);
	}

	public int getDialogBogenMitteYOffset()
	{
		// Defaults to 0, so without configuration no vertical offset is applied to that element.
		return pu.getPropertyInt("welroren.dialog.bogen.mitte.yoffset", 0);
	}

	public boolean isLogoPopupShow()
	{
		// Both the logo popup and small version font flags are off unless configured.
		return isTrue(pu, "welroren.logo.popup.show", false);
	}

	public boolean isVersionFontSmall()
	{
		return isTrue(pu, "welroren.select.versionfontsmall", false);
	}

	public Color getDialogWarningColor()
	{
		return pu.getPropertyColor("welroren.dialog.warning.color", new Color(255, 0, 0));
	}

	public Color getDialogPseudonymColor()
	{
		return pu.getPropertyColor("welroren.dialog.pseudonym.color", new Color(0, 255, 0));
	}

	public boolean isEnforceAlgSuitability()
	{
		// Defaults to true, so algorithm suitability is enforced unless a configuration sets the
		// key to a false value.
		return isTrue(pu, "welroren.secsigner.enforcealgsuitability", true);
	}

	public boolean isLinkCopyright()
	{
		return isTrue(pu, "welroren.secsigner.link.copyright", true);
	}

	public boolean isLinkLogo()
	{
		return isTrue(pu, "welroren.secsigner.link.logo", true);
	}

	public boolean isMassSignature()
	{
		// Mass signature is off by default, and getSignatureLimit supplies a separate default of
		// 30 for the limit.
		return isTrue(pu, "welroren.secsigner.masssignature", false);
	}

	public boolean isMustUsePinpad()
	{
		return isTrue(pu, "welroren.secsigner.mustusepinpad", false);
	}

	public int getSignatureLimit()
	{
		// Returns the configured int or 30 when the key is unset. Any range check on this number
		// is left to the caller.
		return pu.getPropertyInt("welroren.secsigner.signaturelimit", 30);
	}

	public int getSelectCopyrightHeight()
	{
		return pu.getPropertyInt("welroren.select.copyright.height", 12);
	}

	/**
	 * The create and verify layout heights use numbered keys with the suffixes 0 to 5 and 0 to 3,
	 * each with its own fallback. The create and verify defaults for 0 to 2 match, while create 3
	 * (15) and verify 3 (29) differ.
	 */
	public int getSelectCreateHeight0()
	{
		return pu.getPropertyInt("welroren.select.create.height.0", 28);
	}

	public int getSelectCreateHeight1()
	{
		return pu.getPropertyInt("welroren.select.create.height.1", 18);
	}

	public int getSelectCreateHeight2()
	{
		return pu.getPropertyInt("welroren.select.create.height.2", 15);
	}

	public int getSelectCreateHeight3()
	{
		return pu.getPropertyInt("welroren.select.create.height.3", 15);
	}

	public int getSelectCreateHeight4()
	{
		return pu.getPropertyInt("welroren.select.create.height.4", 18);
	}

	public int getSelectCreateHeight5()
	{
		return pu.getPropertyInt("welroren.select.create.height.5", 20);
	}

	public int getSelectInitHeight0Top()
	{
		return pu.getPropertyInt("welroren.select.init.height.0.top", 28);
	}

	public int getSelectVerifyHeight0()
	{
		return pu.getPropertyInt("welroren.select.verify.height.0", 28);
	}

	public int getSelectVerifyHeight1()
	{
		return pu.getPropertyInt("welroren.select.verify.height.1", 18);
	}

	public int getSelectVerifyHeight2()
	{
		return pu.getPropertyInt("welroren.select.verify.height.2", 15);
	}

	public int getSelectVerifyHeight3()
	{
		return pu.getPropertyInt("welroren.select.verify.height.3", 29);
	}

	public String getLicenseHtmlPath()
	{
		// Built from getLanguage() rather than a property. For example, a language of "de" gives
		// "signature/lizenz_de.html", and Java string concatenation turns a null language into
		// "signature/lizenz_null.html".
		return "signature/lizenz_"+getLanguage()+".html";
	}

	public boolean isAutoClose()
	{
		// From here most boolean getters use the two-argument isTrue inherited from
		// GeneralOptions, without the explicit PropertyUtil used by the earlier dialog flags.
		return isTrue("welroren.secsigner.autoclose", false);
	}

	public boolean isCollectRandom()
	{
		// Random collection is off unless the key is set to a true value.
		return isTrue("welroren.secsigner.collectrandom", false);
	}

	public String getPkcs7SignatureExtension()
	{
		// File-extension presets go through getPropertyFilenameExt on the inherited store, with
		// the literal second argument as the fallback extension.
		return getProperties().getPropertyFilenameExt("welroren.filenameextensionpreset.pkcs7signature", ".pkcs7");
	}

	public String getEmbeddedPkcs7SignatureExtension()
	{
		// Looks up the all-lowercase key first. If that is absent it falls back to the camel-case
		// key "embeddedPkcs7signature", and then to ".p7s". Java evaluates the inner lookup on
		// every call, even when the lowercase key is set.
		return getProperties().getPropertyFilenameExt("welroren.filenameextensionpreset.embeddedpkcs7signature", getProperties().getPropertyFilenameExt("welroren.filenameextensionpreset.embeddedPkcs7signature", ".p7s"));
	}

	public String getPdfSignatureExtension()
	{
		// The PDF, XML and TIFF presets default to a "-signed" suffix that includes the format
		// extension. The PKCS#7 presets default to a bare extension.
		return getProperties().getPropertyFilenameExt("welroren.filenameextensionpreset.pdfsignature", "-signed.pdf");
	}

	public String getXmlSignatureExtension()
	{
		return getProperties().getPropertyFilenameExt("welroren.filenameextensionpreset.xmlsignature", "-signed.xml");
	}

    public String getTiffSignatureExtension()
	{
		return getProperties().getPropertyFilenameExt("welroren.filenameextensionpreset.tiffsignature", "-signed.tif");
	}

    public String getEncryptedDocumentExtension()
	{
		// By default encrypted documents, PKCS#7 signatures and encrypted signatures (see
		// getEncryptedSignatureExtension) all get ".pkcs7". Only configuration keeps their file
		// names apart.
		return getProperties().getPropertyFilenameExt("welroren.filenameextensionpreset.encrypteddocument", ".pkcs7");
	}
	
	public boolean isReplaceSuffixInSignature()
	{
		// Off unless set to a true value.
		return isTrue("welroren.filenameextensionpreset.replacesuffixinsignature", false);
	}

	public boolean isAllowSignatureReplacement()
	{
		// Replacing a signature is allowed by default, but replacing it automatically is not, so
		// without configuration a replacement still needs the non-automatic path.
		return isTrue("welroren.secsigner.allowsignaturereplacement", true);
	}

	public boolean isAutoSignatureReplacement()
	{
		return isTrue("welroren.secsigner.autosignaturereplacement", false);
	}

	public boolean isResignFilesInDirectory()
	{
		// Defaults to true, unlike most flags in this area.
		return isTrue("welroren.secsigner.resignfilesindirectory", true);
	}

	public boolean isPostPlainDataInVerify()
	{
		return isTrue("welroren.secsigner.postplaindatainverify", false);
	}

	public boolean isVerifyAfterDecryption()
	{
		// Verifying after decryption is on unless configured off.
		return isTrue("welroren.secsigner.verifyafterdecryption", true);
	}

	public boolean isDisplayProfession()
	{
		return isTrue("welroren.secsigner.displayprofession", false);
	}

	public boolean isAutoAttributeCertSearch()
	{
		// Automatic attribute-certificate search defaults to on, and getAutoAttributeCertPath
		// below supplies the directory it uses.
		return isTrue("welroren.secsigner.autoattributecertsearch", true);
	}

	public boolean isSmartcardAutoSearch()
	{
		return isTrue("welroren.secsigner.smartcardautosearch", false);
	}

	public boolean isAllowSoftwareKey()
	{
		// Software keys are disallowed by default. isHighSecurityLevel separately treats any
		// configured software key, cert or holder file as lowering the security level.
		return isTrue("welroren.secsigner.allowsoftwarekey", false);
	}

	public boolean isSoftcertAutoSelect()
	{
		return isTrue("welroren.secsigner.softcertautoselect", false);
	}

	public boolean isContinueAtSoftKeyPinEntry()
	{
		// Defaults to false.
		return isTrue("welroren.secsigner.continueatsoftkeypinentry", false);
	}

	public boolean isAddPdfAnnotation()
	{
		// Adding a PDF annotation and editing its data are both on by default.
		// isEnforcePdfAnnotationDataEditing is a separate key that forces the edit window.
		return isTrue("welroren.secsigner.addpdfannotation", true);
	}

	public boolean isAllowPdfAnnotationDataEditing()
	{
		return isTrue("welroren.secsigner.allowpdfannotationdataediting", true);
	}

	public int getPdfAnnotationPosition()
	{
		// Returns the configured int or 6 when the key is absent. The meaning of each value is
		// decided by the code that places the annotation.
		return getProperties().getPropertyInt("welroren.secsigner.pdfannotationposition", 6);
	}

	public String getPdfAnnotationFormFieldName()
	{
		// No fallback is given, so the result is whatever getProperty returns for an absent key.
		return getProperties().getProperty("welroren.secsigner.pdfannotationformfieldname");
	}

	/**
	 * Breite der PDF Annotation.
	 */
	public int getPdfAnnotationWidth()
	{
		return getProperties().getPropertyInt("welroren.secsigner.pdfannotationwidth", 220);
	}

	/**
	 * Hoehe der PDF Annotation.
	 */
	public int getPdfAnnotationHeight()
	{
		return getProperties().getPropertyInt("welroren.secsigner.pdfannotationheight", 70);
	}

	/**
	 * Tests only that the key is present, not that it parses as a number. This lets a caller tell
	 * an explicit padding of 0 from an unset one, since getPdfAnnotationPaddingLeft returns 0 in
	 * both cases.
	 */
	public boolean hasPdfAnnotationPaddingLeft()
	{
		if (null != getProperties().getProperty("welroren.secsigner.pdfannotationpadding.left"))
			return true;
		else
			return false;
	}

	public int getPdfAnnotationPaddingLeft()
	{
		return getProperties().getPropertyInt("welroren.secsigner.pdfannotationpadding.left", 0);
	}

	/**
	 * Same presence test for the top padding, paired with getPdfAnnotationPaddingTop.
	 */
	public boolean hasPdfAnnotationPaddingTop()
	{
		if (null != getProperties().getProperty("welroren.secsigner.pdfannotationpadding.top"))
			return true;
		else
			return false;
	}

	public int getPdfAnnotationPaddingTop()
	{
		return getProperties().getPropertyInt("welroren.secsigner.pdfannotationpadding.top", 0);
	}

	/**
	 * Same presence test for the right padding, paired with getPdfAnnotationPaddingRight.
	 */
	public boolean hasPdfAnnotationPaddingRight()
	{
		if (null != getProperties().getProperty("welroren.secsigner.pdfannotationpadding.right"))
			return true;
		else
			return false;
	}

	public int getPdfAnnotationPaddingRight()
	{
		return getProperties().getPropertyInt("welroren.secsigner.pdfannotationpadding.right", 0);
	}

	/**
	 * Same presence test for the bottom padding, paired with getPdfAnnotationPaddingBottom.
	 */
	public boolean hasPdfAnnotationPaddingBottom()
	{
		if (null != getProperties().getProperty("welroren.secsigner.pdfannotationpadding.bottom"))
			return true;
		else
			return false;
	}

	public int getPdfAnnotationPaddingBottom()
	{
		return getProperties().getPropertyInt("welroren.secsigner.pdfannotationpadding.bottom", 0);
	}

	public boolean hasPdfAnnotationPadding()
	{
		// Tests the key without a side suffix, a single padding value separate from the four
		// side-specific keys above. This class leaves it to callers to decide which one takes
		// precedence.
		if (null != getProperties().getProperty("welroren.secsigner.pdfannotationpadding"))
			return true;
		else
			return false;
	}

	public int getPdfAnnotationPadding()
	{
		return getProperties().getPropertyInt("welroren.secsigner.pdfannotationpadding", 0);
	}

	/**
	 * Presence test for the contact-info key, which getPdfAnnotationContactInfo reads as an int
	 * defaulting to 0.
	 */
	public boolean hasPdfAnnotationContactInfo()
	{
		if (null != getProperties().getProperty("welroren.secsigner.pdfannotationcontactinfo"))
			return true;
		else
			return false;
	}

	public int getPdfAnnotationContactInfo()
	{
		return getProperties().getPropertyInt("welroren.secsigner.pdfannotationcontactinfo", 0);
	}

	public boolean hasPdfAnnotationFontSize()
	{
		// Lets a caller tell a configured font size from the default, because
		// getPdfAnnotationFontSize returns 10 both when the key is unset and when it is set to 10.
		if (null != getProperties().getProperty("welroren.secsigner.pdfannotationfontsize"))
			return true;
		else
			return false;
	}

	public int getPdfAnnotationFontSize()
	{
		return getProperties().getPropertyInt("welroren.secsigner.pdfannotationfontsize", 10);
	}

	public boolean isPdfAnnotationShowDate()
	{
		// Showing the date and showing labels in the annotation both default to true.
		return isTrue("welroren.secsigner.pdfannotationshowdate", true);
	}

	public boolean isPdfAnnotationShowLabels()
	{
		return isTrue("welroren.secsigner.pdfannotationshowlabels", true);
	}

	/**
	 * Default: false<br>
	 *  - true: Die Annotation hat Hintergrund transparent<br>
	 *  - false: Die Annotation nicht transparent.
	 */
	public boolean isPdfAnnotationTransparentBg()
	{
		return isTrue("welroren.secsigner.pdfannotationtransparentbg", false);
	}

	public String getPdfAnnotationBackgroundImage()
	{
		// The explicit null fallback means no background image is used unless a path is
		// configured.
		return getProperties().getProperty("welroren.secsigner.pdfannotationbackgroundimage", null);
	}

	/**
	 * Ist dieses Feld auf false gesetzt, so bedeutet dies, dass KEIN Signatur Icon in die Signatur Annotation
	 * eingefuegt wird.
	 */
	public boolean isPdfAnnotationShowSignerIcon()
	{
		return isTrue("welroren.secsigner.pdfannotationshowsignericon", true);
	}

	/**
	 * Hier kann die Signer Icon Datei mit dem Pfad hinterlegt werden.
	 */
	public String getPdfAnnotationSignerIcon()
	{
		// Only consulted meaningfully when isPdfAnnotationShowSignerIcon allows an icon. A null
		// result means no file is configured.
		return getProperties().getProperty("welroren.secsigner.pdfannotationsignericon", null);
	}

	/**
	 * Hier kann dann ein Ort angegeben werden, der in der Annotation erscheinen soll.<br>
	 * Anmerkung: Wird nicht standardmaessig gesetzt.
	 */
	public String getPdfAnnotationLocation()
	{
		return getProperties().getProperty("welroren.secsigner.pdfannotationlocation", null);
	}

	/**
	 * Hier kann dann ein Grund angegeben werden, der in der Annotation erscheinen soll.<br>
	 * Anmerkung: Wird nicht standardmaessig gesetzt.
	 */
	public String getPdfAnnotationReason()
	{
		return getProperties().getProperty("welroren.secsigner.pdfannotationreason", null);
	}

	/**
	 * Die Breite des Positionier Dialogs, -1 wenn nicht gesetzt.
	 */
	public int getPdfAnnotationPositionerDialogWidth()
	{
		// -1 is the unset marker, so callers must check for it before using the value as a size.
		return getProperties().getPropertyInt("welroren.secsigner.pdfannotation.positionerdialog.width", -1);
	}

	/**
	 * Die Hoehe des Positionier Dialogs, -1 wenn nicht gesetzt.
	 */
	public int getPdfAnnotationPositionerDialogHeight()
	{
		return getProperties().getPropertyInt("welroren.secsigner.pdfannotation.positionerdialog.height", -1);
	}

	/**
	 * Das Verifizierungslevel fuer die PDF/A Ueberpruefung.
	 */
	public int getPdfaVerificationLevel()
	{
		// Returns the configured level or 3 when the key is absent.
		return getProperties().getPropertyInt("welroren.secsigner.pdfa.verificationlevel", 3);
	}
	
	public boolean isAutoSwitchToSignDlg()
	{
		// Off unless configured.
		return isTrue("welroren.secsigner.autoswitchtosigndlg", false);
	}

	/**
	 * true, um dem User bei der PDF Annotation aufzuzwingen das auch das Edit Fenster hochkommt.
	 */
	public boolean isEnforcePdfAnnotationDataEditing()
	{
		return isTrue("welroren.secsigner.enforcepdfannotationdataediting", false);
	}

	public boolean isParentAlignment()
	{
		// Both flags default to false.
		return isTrue("welroren.secsigner.parentalignment", false);
	}

	public boolean isSendVerifyRequest()
	{
		return isTrue("welroren.secsigner.sendverifyrequest", false);
	}
	
	/**
	 * enthält Filter für OCSP-Responses
	 */
	public String getOcspResponseFilter()
	{
		// Falls back to the "*.ors" pattern when the key is unset.
		return getProperties().getProperty("welroren.filenamefilter.ocspresponse", "*.ors");
	}

	public boolean isAutoSign()
	{
		// isHighSecurityLevel reads this flag, so enabling auto-sign also logs a warning there and
		// lowers the level.
		return isTrue("welroren.secsigner.autosign", false);
	}

	public boolean isCheckPdfa()
	{
		// PDF/A checking is off by default, and getPdfaVerificationLevel supplies the level used
		// when it runs.
		return isTrue("welroren.secsigner.checkpdfa", false);
	}

	public boolean isEncryptAllowed()
	{
		// When isUseWorkDirAsPubPropPath() is true, encryption is allowed and the key is not read
		// at all. Otherwise the key decides, read through pu and defaulting to false.
		return isUseWorkDirAsPubPropPath() ? true
				: isTrue(pu, "welroren.encrypt.allow", false);
	}

	public int getEncryptionCipherId()
	{
		// Returns the configured id or 5 when unset. The id is passed on as a number, without a
		// name lookup here.
		return getProperties().getPropertyInt("welroren.secsigner.encryption.cipherid",
				5);
	}

	public boolean isEncryptCertsAllowChange()
	{
		// Changing encryption certificates is allowed by default, but auto-commit for them is off
		// by default.
		return isTrue("welroren.encryptcerts.allowchange", true);
	}

	public boolean isEncryptCertsAutoCommit()
	{
		return isTrue("welroren.encryptcerts.autocommit", false);
	}

	public String getEncryptedSignatureExtension()
	{
		// Same ".pkcs7" fallback as the other PKCS#7 and encrypted presets.
		return getProperties().getPropertyFilenameExt("welroren.filenameextensionpreset.encryptedsignature", ".pkcs7");
	}

	public String getPkcs7FileFilter()
	{
		// Fallback is a semicolon-separated list of wildcard patterns, so callers splitting it
		// must use ';' as the separator.
		return getProperties().getProperty("welroren.filenamefilter.pkcs7", "*.pkcs7;*.p7;*.p7s;*.p7m;*.pk7;*.cms;*.ads;*.pdf;*.xml");
	}

	/**
	 * Dateinamenfilter fuer Zeitstempel<br>
	 */
	public String getTimestampExtension()
	{
		// Despite the method name, this reads a filenamefilter key with plain getProperty, not
		// getPropertyFilenameExt like the other extension getters, and falls back to ".tsp".
		return getProperties().getProperty("welroren.filenamefilter.timestamp", ".tsp");
	}

	public String getHashAlgorithm()
	{
		// No fallback is given, so when the key is absent the result is whatever getProperty
		// returns.
		return getProperties().getProperty("welroren.secsigner.hashalg");
	}

	public String getSignedDataFileName()
	{
		// Falls back to the fixed name "Signaturdokument.data".
		return getProperties().getProperty("welroren.filenamepreset.signeddata",
				"Signaturdokument.data");
	}

	public boolean isAllowSaveEncryptCert()
	{
		return isTrue("welroren.secsigner.allowsaveencryptcert", true);
	}

	public boolean isAllowSignAfterVerify()
	{
		return isTrue("welroren.secsigner.allowsignafterverify", false);
	}

	public boolean isAutoCommit()
	{
		// Both auto-commit flags are read by isHighSecurityLevel, where a true value lowers the
		// level.
		return isTrue("welroren.secsigner.autocommit", false);
	}

	public boolean isAutoCommitInit()
	{
		return isTrue("welroren.secsigner.autocommitinit", false);
	}

	public boolean isAutoSaveReport()
	{
		// Saving the report automatically is off by default, and so is the fixed-name variant
		// checked separately below it.
		return isTrue("welroren.secsigner.autosavereport", false);
	}

	public boolean isAutoSaveReportFixedName()
	{
		return isTrue("welroren.secsigner.autosavereport.fixedname", false);
	}

	public boolean isAutoShowDocInSign()
	{
		return isTrue("welroren.secsigner.autoshowdocinsign", false);
	}

	public boolean isCheckCaCert()
	{
		// Defaults to true. It is the only setting read by both isHighSecurityLevel and
		// isLowSecurityLevelAcceptable, so switching it off fails both checks.
		return isTrue("welroren.secsigner.checkcacert", true);
	}

	public boolean isDisplayDocument()
	{
		// Displaying the document defaults to true, and isHighSecurityLevel treats false as
		// lowering the level.
		return isTrue("welroren.secsigner.displaydocument", true);
	}

	public Color getDisplayProfessionColor()
	{
		// Falls back to black.
		return getProperties().getPropertyColor("welroren.secsigner.displayprofessioncolor", new Color(0, 0, 0));
	}

	public boolean isEncryptionMandatory()
	{
		// Encryption is optional by default.
		return isTrue("welroren.secsigner.encryption.mandatory", false);
	}

	public boolean isMustReadBeforeSign()
	{
		// The must-read and must-see-all checks both default to off.
		return isTrue("welroren.secsigner.mustreadbeforesign", false);
	}

	public boolean isMustSeeAllDocsBeforeSign()
	{
		return isTrue("welroren.secsigner.mustseealldocsbeforesign", false);
	}

	public boolean isSaveDocument()
	{
		return isTrue("welroren.secsigner.savedocument", true);
	}

	public boolean isSaveEncryptCertsInStore()
	{
		// Storing encryption certificates defaults to on.
		return isTrue("welroren.secsigner.saveencryptcertsinstore", true);
	}

	public boolean isShowCommitButtonInVerify()
	{
		return isTrue("welroren.secsigner.showcommitbuttoninverify", false);
	}

	public boolean isAutoCommitVerify()
	{
		return isTrue("welroren.secsigner.autocommitverify", false);
	}

	public boolean isShowSaveOcspButton()
	{
		// The save-OCSP, display-document and print-document buttons are all shown by default.
		return isTrue("welroren.secsigner.showsaveocspbutton", true);
	}

	public boolean isShowDisplayDocButton()
	{
		return isTrue("welroren.secsigner.showdisplaydocbutton", true);
	}

	public boolean isShowPrintDocButton()
	{
		return isTrue("welroren.secsigner.showprintdocbutton", true);
	}

	public boolean isShowReportInBrowser()
	{
		return isTrue("welroren.secsigner.showreportinbrowser", false);
	}

	public boolean isShowVerificationDetails()
	{
		// isHighSecurityLevel reads this flag, so hiding verification details lowers the security
		// level.
		return isTrue("welroren.secsigner.showverificationdetails", true);
	}

	public boolean isTimestampRequestInAdvance()
	{
		return isTrue("welroren.secsigner.timestamprequestinadvance", false);
	}

	public String getTitle()
	{
		// Falls back to the built-in title when the key is unset. resolveTitle reads the same key
		// with a caller-supplied fallback.
		return pu.getProperty("welroren.secsigner.title", "SecSigner");
	}

	/** @return the configured title, or the given one if none is configured */
	public String resolveTitle(String defaultTitle)
	{
		return pu.getProperty("welroren.secsigner.title", defaultTitle);
	}

	/** @return the window width in pixels or as "nn%" of the screen, or null for the default */
	public String getWindowWidth()
	{
		// Returned as raw text without parsing, so interpreting pixel or percentage values is up
		// to the caller.
		return pu.getProperty("welroren.secsigner.window.width");
	}

	/** @return the window height in pixels or as "nn%" of the screen, or null for the default */
	public String getWindowHeight()
	{
		return pu.getProperty("welroren.secsigner.window.height");
	}

	/** @return the fixed window x position, or -1 for none */
	public int getWindowX()
	{
		// -1 marks an unset position, for both x and y.
		return pu.getPropertyInt("welroren.secsigner.window.x", -1);
	}

	/** @return the fixed window y position, or -1 for none */
	public int getWindowY()
	{
		return pu.getPropertyInt("welroren.secsigner.window.y", -1);
	}

	public boolean isCenterOnOwner()
	{
		// Centering on the owner and a resizable window both default to true.
		return isTrue("welroren.secsigner.window.centeronowner", true);
	}

	public boolean isWindowResizable()
	{
		return isTrue("welroren.secsigner.window.resizable", true);
	}

	public boolean isUseMaximumWindowBounds()
	{
		// Defaults to false.
		return isTrue("welroren.secsigner.window.usemaximumbounds", false);
	}

	public boolean isWarningIfSignatureRequiresViewing()
	{
		return isTrue("welroren.secsigner.warningifsignaturerequiresviewing", false);
	}

	public boolean isTimestamp()
	{
		// Timestamping is on by default but not mandatory. The timestamp keys here have no
		// "secsigner" segment, unlike the server keys further down.
		return isTrue("welroren.timestamp", true);
	}

	public boolean isTimestampMandatory()
	{
		return isTrue("welroren.timestamp.mandatory", false);
	}

	/**
	 * OCSP im Verifizierungsbereich
	 **/
	public boolean isEnableOcsp()
	{
		// isHighSecurityLevel reads this key, so disabling it lowers the level.
		return isTrue("welroren.verify.enableocsp", true);
	}

	public boolean isOcspMandatory()
	{
		// OCSP is optional by default, but the automatic OCSP after timestamping defaults to on.
		return isTrue("welroren.secsigner.ocspmandatory", false);
	}

	public boolean isAutoOcspAfterTimestamping()
	{
		return isTrue("welroren.secsigner.autoocsp.aftertimestamping", true);
	}

	/**
	 * This and the overrides that follow only forward to go, so they return whatever
	 * GeneralOptions computes from the same PropertyUtil. To change one of these values, edit
	 * GeneralOptions, not these overrides.
	 */
	@Override
	public boolean isInitSmartcardDialogAllowAlternateReader()
	{
		return go.isInitSmartcardDialogAllowAlternateReader();
	}

	@Override
	public Color getInitSmartcardDialogBalkColor()
	{
		return go.getInitSmartcardDialogBalkColor();
	}

	@Override
	public Color getInitSmartcardDialogDlgBgColor()
	{
		return go.getInitSmartcardDialogDlgBgColor();
	}

	@Override
	public Color getInitSmartcardDialogLineColor()
	{
		return go.getInitSmartcardDialogLineColor();
	}

	@Override
	public Color getInitSmartcardDialogTextBgColor()
	{
		return go.getInitSmartcardDialogTextBgColor();
	}

	@Override
	public Color getInitSmartcardDialogTextColor()
	{
		return go.getInitSmartcardDialogTextColor();
	}

	@Override
	public Color getOkDialogButtonColor()
	{
		return go.getOkDialogButtonColor();
	}

	@Override
	public Color getOkDialogButtonText()
	{
		return go.getOkDialogButtonText();
	}

	@Override
	public Color getOkDialogDlgBgColor()
	{
		return go.getOkDialogDlgBgColor();
	}

	@Override
	public Color getOkDialogHeaderBgColor()
	{
		return go.getOkDialogHeaderBgColor();
	}

	@Override
	public Color getOkDialogHeaderHeaderText()
	{
		return go.getOkDialogHeaderHeaderText();
	}

	@Override
	public Color getOkDialogLineColor()
	{
		return go.getOkDialogLineColor();
	}

	@Override
	public int getOkDialogLineHeight()
	{
		return go.getOkDialogLineHeight();
	}

	@Override
	public boolean isOkdialogSaveEnabled()
	{
		return go.isOkdialogSaveEnabled();
	}

	@Override
	public Color getPinDialogButtonColor()
	{
		return go.getPinDialogButtonColor();
	}

	@Override
	public Color getPinDialogButtonText()
	{
		return go.getPinDialogButtonText();
	}

	@Override
	public String getPinDialogDefaultHeader()
	{
		return go.getPinDialogDefaultHeader();
	}

	@Override
	public Color getPinDialogDlgBgColor()
	{
		return go.getPinDialogDlgBgColor();
	}

	@Override
	public Color getPinDialogLineColor()
	{
		return go.getPinDialogLineColor();
	}

	@Override
	public Color getPinDialogLPinInstructionColor()
	{
		return go.getPinDialogLPinInstructionColor();
	}

	@Override
	public Color getPinDialogTextBgColor()
	{
		return go.getPinDialogTextBgColor();
	}

	@Override
	public Color getPinDialogTextColor()
	{
		return go.getPinDialogTextColor();
	}

	@Override
	public int getSelectAlignFontBottom()
	{
		return go.getSelectAlignFontBottom();
	}

	@Override
	public int getSelectAlignFontLeft()
	{
		return go.getSelectAlignFontLeft();
	}

	@Override
	public int getSelectAlignFontRight()
	{
		return go.getSelectAlignFontRight();
	}

	@Override
	public int getSelectAlignFontTop()
	{
		return go.getSelectAlignFontTop();
	}

	@Override
	public int getButtonsAlignFont()
	{
		return go.getButtonsAlignFont();
	}

	@Override
	public boolean isButtonsAllowPlainText()
	{
		return go.isButtonsAllowPlainText();
	}

	@Override
	public boolean isButtonsAllowScaleText()
	{
		return go.isButtonsAllowScaleText();
	}

	@Override
	public boolean isButtonsBoldFont()
	{
		return go.isButtonsBoldFont();
	}

	@Override
	public boolean isButtonsCapitals()
	{
		return go.isButtonsCapitals();
	}

	@Override
	public Color getButtonsFontColor()
	{
		return go.getButtonsFontColor();
	}

	@Override
	public int getButtonsFontSize()
	{
		return go.getButtonsFontSize();
	}

	@Override
	public int getButtonsLabelFontSize()
	{
		return go.getButtonsLabelFontSize();
	}

	@Override
	public int getButtonsMinimalFontSize()
	{
		return go.getButtonsMinimalFontSize();
	}

	@Override
	public boolean isButtonsWideFocus()
	{
		return go.isButtonsWideFocus();
	}

	@Override
	public Color getButtonsOverFontColor()
	{
		return go.getButtonsOverFontColor();
	}

	@Override
	public Color getDialogHeaderFontColor()
	{
		return go.getDialogHeaderFontColor();
	}

	@Override
	public int getDialogHeaderFontSize()
	{
		return go.getDialogHeaderFontSize();
	}

	@Override
	public int getDialogHeaderFontX()
	{
		return go.getDialogHeaderFontX();
	}

	@Override
	public int getDialogHeaderFontY()
	{
		return go.getDialogHeaderFontY();
	}

	@Override
	public Color getDialogBackgroundColor()
	{
		return go.getDialogBackgroundColor();
	}

	@Override
	public int getDialogBogenObenHeight()
	{
		return go.getDialogBogenObenHeight();
	}

	@Override
	public Color getDialogFirstBottomPanelColor()
	{
		return go.getDialogFirstBottomPanelColor();
	}

	@Override
	public boolean isDialogFirstBottomPanelShow()
	{
		return go.isDialogFirstBottomPanelShow();
	}

	@Override
	public Color getDialogFirstTopPanelColor()
	{
		return go.getDialogFirstTopPanelColor();
	}

	@Override
	public boolean getDialogFirstTopPanelShow()
	{
		return go.getDialogFirstTopPanelShow();
	}

	@Override
	public Color getDialogForegroundColor()
	{
		return go.getDialogForegroundColor();
	}

	@Override
	public Color getDialogHighlightColor()
	{
		return go.getDialogHighlightColor();
	}

	@Override
	public int getFlagAlignLeft()
	{
		return go.getFlagAlignLeft();
	}

	@Override
	public int getFlagAlignTop()
	{
		return go.getFlagAlignTop();
	}

	@Override
	public int getDialogHeaderHeight()
	{
		return go.getDialogHeaderHeight();
	}

	@Override
	public int getDialogStatusPanelHeight()
	{
		return go.getDialogStatusPanelHeight();
	}

	@Override
	public boolean isDialogStatusPanelShow()
	{
		return go.isDialogStatusPanelShow();
	}

	@Override
	public Color getSelectBackground()
	{
		return go.getSelectBackground();
	}

	@Override
	public Color getSelectPanelBackground()
	{
		return go.getSelectPanelBackground();
	}

	@Override
	public boolean isSelectTopFontBold()
	{
		return go.isSelectTopFontBold();
	}

	@Override
	public Color getSelectionDialogButtonColor()
	{
		return go.getSelectionDialogButtonColor();
	}

	@Override
	public Color getSelectionDialogButtonText()
	{
		return go.getSelectionDialogButtonText();
	}

	@Override
	public Color getSelectionDialogDlgBgColor()
	{
		return go.getSelectionDialogDlgBgColor();
	}

	@Override
	public int getSelectiondDialogGapButton()
	{
		return go.getSelectiondDialogGapButton();
	}

	@Override
	public int getSelectionDialogGapHeader()
	{
		return go.getSelectionDialogGapHeader();
	}

	@Override
	public int getSelectionDialogGapLeft()
	{
		return go.getSelectionDialogGapLeft();
	}

	@Override
	public int getSelectionDialogGapRight()
	{
		return go.getSelectionDialogGapRight();
	}

	@Override
	public int getSelectionDialogGapTop()
	{
		return go.getSelectionDialogGapTop();
	}

	@Override
	public Color getSelectionDialogHeaderBgColor()
	{
		return go.getSelectionDialogHeaderBgColor();
	}

	@Override
	public int getSelectionDialogHeaderBottom()
	{
		return go.getSelectionDialogHeaderBottom();
	}

	@Override
	public int getSelectionDialogHeaderLeft()
	{
		return go.getSelectionDialogHeaderLeft();
	}

	@Override
	public int getSelectionDialogHeaderRight()
	{
		return go.getSelectionDialogHeaderRight();
	}

	@Override
	public Color getSelectionDialogHeaderTextColor()
	{
		return go.getSelectionDialogHeaderTextColor();
	}

	@Override
	public int getSelectionDialogHeaderTop()
	{
		return go.getSelectionDialogHeaderTop();
	}

	@Override
	public int getSelectionDialogLineHeight()
	{
		return go.getSelectionDialogLineHeight();
	}

	@Override
	public int getSelectionDialogLineWidth()
	{
		return go.getSelectionDialogLineWidth();
	}

	@Override
	public int getSelectionDialogLineX()
	{
		return go.getSelectionDialogLineX();
	}

	@Override
	public int getSelectionDialogLineY()
	{
		return go.getSelectionDialogLineY();
	}

	@Override
	public Color getSelectionDialogLineColor()
	{
		return go.getSelectionDialogLineColor();
	}

	@Override
	public Color getSelectBottomPanelColor()
	{
		return go.getSelectBottomPanelColor();
	}

	@Override
	public int getSelectBottomPanelHeight()
	{
		return go.getSelectBottomPanelHeight();
	}

	@Override
	public boolean isSelectBottomPanelShow()
	{
		return go.isSelectBottomPanelShow();
	}

	@Override
	public int getSelectBottomPanelTop()
	{
		return go.getSelectBottomPanelTop();
	}

	@Override
	public Color getSelectDialogPanelSpacerColor()
	{
		return go.getSelectDialogPanelSpacerColor();
	}

	@Override
	public boolean isSelectDialogPanelSpacerShow()
	{
		return go.isSelectDialogPanelSpacerShow();
	}

	@Override
	public Color getSelectDisabledFontColor()
	{
		return go.getSelectDisabledFontColor();
	}

	@Override
	public int getSelectExtraAlignfontBottom()
	{
		return go.getSelectExtraAlignfontBottom();
	}

	@Override
	public int getSelectExtraAlignfontLeft()
	{
		return go.getSelectExtraAlignfontLeft();
	}

	@Override
	public int getSelectExtraAlignfontRight()
	{
		return go.getSelectExtraAlignfontRight();
	}

	@Override
	public int getSelectExtraAlignfontTop()
	{
		return go.getSelectExtraAlignfontTop();
	}

	@Override
	public boolean isSelectFontBold()
	{
		return go.isSelectFontBold();
	}

	@Override
	public boolean isSelectFontCapitals()
	{
		return go.isSelectFontCapitals();
	}

	@Override
	public int getSelectFontGap()
	{
		return go.getSelectFontGap();
	}

	@Override
	public int getSelectFontSize()
	{
		return go.getSelectFontSize();
	}

	@Override
	public Color getSelectHighlightFontColor()
	{
		return go.getSelectHighlightFontColor();
	}

	@Override
	public Color getSelectLeftPanelColor()
	{
		return go.getSelectLeftPanelColor();
	}

	@Override
	public int getSelectLeftPanelHeight()
	{
		return go.getSelectLeftPanelHeight();
	}

	@Override
	public boolean isSelectLeftPanelShow()
	{
		return go.isSelectLeftPanelShow();
	}

	@Override
	public Color getXmlViewerAttributeNameColor()
	{
		return go.getXmlViewerAttributeNameColor();
	}

	@Override
	public Color getXmlViewerBraceColor()
	{
		return go.getXmlViewerBraceColor();
	}

	@Override
	public Color getXmlViewerColonColor()
	{
		return go.getXmlViewerColonColor();
	}

	@Override
	public Color getXmlViewerCommaColor()
	{
		return go.getXmlViewerCommaColor();
	}

	@Override
	public Color getXmlViewerCommentColor()
	{
		return go.getXmlViewerCommentColor();
	}

	@Override
	public Color getXmlViewerErrorColor()
	{
		return go.getXmlViewerErrorColor();
	}

	@Override
	public Color getXmlViewerTagColor()
	{
		return go.getXmlViewerTagColor();
	}

	@Override
	public Color getXmlViewerTextColor()
	{
		return go.getXmlViewerTextColor();
	}

	/**
	 * Passes filePath through unchanged, so the choice of program for a file is made entirely in
	 * GeneralOptions.
	 */
	@Override
	public String getOpenProgramName(String filePath)
	{
		return go.getOpenProgramName(filePath);
	}

	@Override
	public Color getButtonsFocusColor()
	{
		return go.getButtonsFocusColor();
	}

	/**
	 * The overrides that take a default, such as this one, pass that default straight to go, so
	 * the caller's fallback is used when the key is missing.
	 */
	@Override
	public boolean isSelectExtraFontBold(boolean def)
	{
		return go.isSelectExtraFontBold(def);
	}

	@Override
	public Color getFlagColor(Color def)
	{
		return go.getFlagColor(def);
	}

	@Override
	public String getOkDialogDefaultHeader()
	{
		return go.getOkDialogDefaultHeader();
	}

	/**
	 * The caller's defaultValue is passed through to go unchanged.
	 */
	@Override
	public int getOkDialogLineWidth(int defaultValue)
	{
		return go.getOkDialogLineWidth(defaultValue);
	}

	@Override
	public int getOkDialogLineX(int defaultValue)
	{
		return go.getOkDialogLineX(defaultValue);
	}

	@Override
	public int getOkDialogLineY(int defaultValue)
	{
		return go.getOkDialogLineY(defaultValue);
	}

	@Override
	public Color getOkDialogTextBgColor(Color defaultColor)
	{
		return go.getOkDialogTextBgColor(defaultColor);
	}

	@Override
	public Color getOkDialogTextColor(Color defaultColor)
	{
		return go.getOkDialogTextColor(defaultColor);
	}

	@Override
	public Color getSelectExtraFontColor(Color defaultColor)
	{
		return go.getSelectExtraFontColor(defaultColor);
	}

	@Override
	public Color getSelectFontColor(Color defaultColor)
	{
		return go.getSelectFontColor(defaultColor);
	}

	@Override
	public boolean isSelectFontCurrentBold(boolean defaultValue)
	{
		return go.isSelectFontCurrentBold(defaultValue);
	}

	@Override
	public Color getSelectionDialogSpaceBgColor(Color defaultColor)
	{
		return go.getSelectionDialogSpaceBgColor(defaultColor);
	}

	@Override
	public Color getSelectSiggFunctionFontColor(Color defaultColor)
	{
		return go.getSelectSiggFunctionFontColor(defaultColor);
	}

	/**
	 * Also forwarded to go, so the reported JVM version comes from GeneralOptions.
	 */
	@Override
	public String getJvmVersion()
	{
		return go.getJvmVersion();
	}

	@Override
	public String getLogoPopup()
	{
		return go.getLogoPopup();
	}

	@Override
	public int getSelectLogoLeft()
	{
		return go.getSelectLogoLeft();
	}

	@Override
	public int getSelectLogoWidth()
	{
		return go.getSelectLogoWidth();
	}

	@Override
	public int getSelectLogoHeight()
	{
		return go.getSelectLogoHeight();
	}

	@Override
	public boolean isSelectNumbering()
	{
		return go.isSelectNumbering();
	}

	@Override
	public boolean isTiffSigCreationEnabled()
	{
		return go.isTiffSigCreationEnabled();
	}

	/**
	 * No fallback, so with the key unset nothing is excluded by this setting.
	 */
	public String getFilenameFilterExclude()
	{
		return getProperties().getProperty("welroren.filenamefilter.exclude");
	}

	/**
	 * Liefert den Produktnamen, oder def, falls kein Name da ist.<br>
	 */
	public String getProductName(String def)
	{
		// Read through pu with the caller's fallback, so the caller chooses the name used when
		// none is configured.
		return pu.getProperty("welroren.secsigner.productname", def);
	}

	/**
	 * Die Farbe der linken Seite des Dialogs.
	 */
	public Color getDialogLeftColor()
	{
		// Uses the one-argument getPropertyColor with no fallback color, so the result for an
		// absent key depends on PropertyUtil.
		return pu.getPropertyColor("welroren.dialog.left.color");
	}

	/**
	 * The eIDAS server name and URL have no fallback.
	 */
	public String getEidasSignatureServerName()
	{
		return getProperties().getProperty("welroren.secsigner.eidas.signatureserver.name");
	}

	public String getEidasSignatureServerUrl()
	{
		return getProperties().getProperty("welroren.secsigner.eidas.signatureserver.url");
	}

	/**
	 * Liefert den Property-Namen der Zertifikatsdatei des Zeitstempelservers mit dem Index i (0 = ohne Index).<br>
	 */
	public static String getTimestampServerCertFileName(int i)
	{
		// Returns a key name, not a setting value. Index 0 maps to the unnumbered key, and any
		// other index, negative included, is inserted as a segment. For example, 2 gives
		// "welroren.secsigner.timestampserver.2.certfilename". It is static so callers can build
		// the key without an instance.
		return i == 0 ? "welroren.secsigner.timestampserver.certfilename"
				: "welroren.secsigner.timestampserver." + i + ".certfilename";
	}

	/**
	 * Uses the same index rule as getTimestampServerCertFileName: 0 is unnumbered and 1 reads
	 * "welroren.secsigner.timestampserver.1.url". A caller can loop i upward until a null URL is
	 * returned.
	 */
	public String getTimestampServerUrl(int i)
	{
		return getProperties().getProperty(
				i == 0 ? "welroren.secsigner.timestampserver.url"
						: "welroren.secsigner.timestampserver." + i + ".url");
	}

	/**
	 * Same index-to-key rule, for the server's display name.
	 */
	public String getTimestampServerName(int i)
	{
		return getProperties().getProperty(
				i == 0 ? "welroren.secsigner.timestampserver.name"
						: "welroren.secsigner.timestampserver." + i + ".name");
	}

	/**
	 * Same index-to-key rule. The HTTP credentials are read without a fallback.
	 */
	public String getTimestampServerHttpUsername(int i)
	{
		return getProperties().getProperty(
				i == 0 ? "welroren.secsigner.timestampserver.httpusername"
						: "welroren.secsigner.timestampserver." + i + ".httpusername");
	}

	public String getTimestampServerHttpPassword(int i)
	{
		return getProperties().getProperty(
				i == 0 ? "welroren.secsigner.timestampserver.httppassword"
						: "welroren.secsigner.timestampserver." + i + ".httppassword");
	}

	/**
	 * Same index-to-key rule, for the key file name.
	 */
	public String getTimestampServerKeyFileName(int i)
	{
		return getProperties().getProperty(
				i == 0 ? "welroren.secsigner.timestampserver.keyfilename"
						: "welroren.secsigner.timestampserver." + i + ".keyfilename");
	}

	public String getTimestampServerCertFile(int i)
	{
		// Builds the key with the static helper, so the cert-file key scheme lives in one place
		// and this getter follows any change made there.
		return getProperties().getProperty(getTimestampServerCertFileName(i));
	}

	/**
	 * Same index-to-key rule, for the key password.
	 */
	public String getTimestampServerKeyPassword(int i)
	{
		return getProperties().getProperty(
				i == 0 ? "welroren.secsigner.timestampserver.keypassword"
						: "welroren.secsigner.timestampserver." + i + ".keypassword");
	}

	public boolean isTimestampServerSignRequested(int i, boolean def)
	{
		// Same index-to-key rule, built inline for the signreq key.
		String s = getProperties().getProperty(
				i == 0 ? "welroren.secsigner.timestampserver.signreq"
						: "welroren.secsigner.timestampserver." + i + ".signreq");
		if (null != s)
		{
			// Only the text "on", in any letter case, turns the flag on. Any other stored value
			// ends up at def. For example, "true" with def false returns false, and "off" with def
			// true returns true, so the key can switch the flag on but not off.
			if (s.equalsIgnoreCase("on"))
				return true;
		}
		return def;
	}

	/**
	 * Liefert den Dateinamen des Software-Schluessels oder null, wenn keiner gesetzt ist.<br>
	 */
	public String getSoftwareKey()
	{
		// This and the two getters below are the three settings that isHighSecurityLevel tests for
		// presence.
		return getProperties().getProperty("welroren.secsigner.softwarekey");
	}

	/**
	 * Liefert den Dateinamen des Software-Zertifikats oder null, wenn keiner gesetzt ist.<br>
	 */
	public String getSoftwareCert()
	{
		return getProperties().getProperty("welroren.secsigner.softwarecert");
	}

	/**
	 * Liefert den Dateinamen des Zertifikathalters oder null, wenn keiner gesetzt ist.<br>
	 */
	public String getSoftwareCertHolder()
	{
		return getProperties().getProperty("welroren.secsigner.softwarecertholder");
	}

	/**
	 * Liefert den Pfad zum Verzeichnis fuer die AC Auto-Suche.<br>
	 */
	public String getAutoAttributeCertPath(String defaultValue)
	{
		// The caller's defaultValue is returned when the key is absent.
		return getProperties().getProperty("welroren.secsigner.autoattributecertpath", defaultValue);
	}

	/**
	 * Same pattern: the caller provides the fallback certificate store.
	 */
	public String getEncryptCertStore(String defaultValue)
	{
		return getProperties().getProperty("welroren.secsigner.encryptcertstore", defaultValue);
	}

	public String getSecsignerHeight()
	{
		// Height and width are raw strings, unlike getSecsignerX and getSecsignerY, which parse to
		// int with -1 for unset.
		return getProperties().getProperty("welroren.secsigner.height");
	}

	public String getSecsignerWidth()
	{
		return getProperties().getProperty("welroren.secsigner.width");
	}

	public int getSecsignerX()
	{
		return getProperties().getPropertyInt("welroren.secsigner.x", -1);
	}

	public int getSecsignerY()
	{
		return getProperties().getPropertyInt("welroren.secsigner.y", -1);
	}

	public boolean isSaveExtractedOrDecryptedDocument()
	{
		// Saving extracted or decrypted documents is on by default.
		return isTrue("welroren.secsigner.saveextractedordecrypteddocument", true);
	}

	public boolean isEditGivenPdfAnnotationData()
	{
		// Editing given annotation data and annotation dimensions are both allowed by default.
		return isTrue("welroren.secsigner.editgivenpdfannotationdata", true);
	}

	public boolean isEditPdfAnnotationDimension()
	{
		return isTrue("welroren.secsigner.editpdfannotationdimension", true);
	}

	public boolean isShowPrevButtonWhenSigning()
	{
		// Defaults to true.
		return isTrue("welroren.secsigner.showprevbuttonwhensigning", true);
	}

	/**
	 * The send-verify-request account, organisation short name and PIN have no fallback.
	 */
	public String getSendVerifyRequestAccount()
	{
		return getProperties().getProperty("welroren.secsigner.sendverifyrequest.account");
	}

	public String getSendVerifyRequestOrgShortName()
	{
		return getProperties().getProperty("welroren.secsigner.sendverifyrequest.orgshortname");
	}

	public String getSendVerifyRequestPin()
	{
		return getProperties().getProperty("welroren.secsigner.sendverifyrequest.pin");
	}

	/**
	 * Off unless set to a true value.
	 */
	public boolean isDoNotSignTwice()
	{
		return isTrue("welroren.secsigner.donotsigntwice", false);
	}

	/**
	 * Ist 'welroren.secsigner.showattributecertoption' nicht gesetzt, gilt 'welroren.secsigner.attributecert'.
	 */
	public boolean isShowAttributeCertOption()
	{
		// The inner isTrue supplies the fallback of the outer one. If showattributecertoption is
		// unset, attributecert decides, and if both are unset the result is true. The inner lookup
		// runs even when the outer key is set.
		return isTrue("welroren.secsigner.showattributecertoption",
				isTrue("welroren.secsigner.attributecert", true));
	}

	public int getInitSmartcardVerticalStretch()
	{
		// This and the three margin and offset getters below read through pu, each with its own
		// fallback.
		return pu.getPropertyInt("welroren.secsigner.initsmartcardverticalstretch", 0);
	}

	public int getDialogBottomButtonMargin()
	{
		return pu.getPropertyInt("welroren.dialog.bottombuttonmargin", 63);
	}

	public int getDialogStatusMargin()
	{
		return pu.getPropertyInt("welroren.dialog.statusmargin", 29);
	}

	public int getSelectBottomVerticalOffset()
	{
		return pu.getPropertyInt("welroren.select.bottomverticaloffset", 7);
	}

	/**
	 * The header and text getters return the caller's fallback when their keys are missing.
	 */
	public String getLoadDocumentHeader(String def)
	{
		return getProperties().getProperty("welroren.secsigner.loaddocumentheader", def);
	}

	public String getLoadDocumentText(String def)
	{
		return getProperties().getProperty("welroren.secsigner.loaddocumenttext", def);
	}

	/**
	 * Properties/SecSigner: welroren.secsigner.loaddocumentdescription.['indexNr']<br>
	 * Bei negativem Index ohne Indexangabe.
	 */
	public String getLoadDocumentDescription(int i)
	{
		// A negative i reads the unnumbered key, while 0 and above append "." plus i. For example,
		// -1 reads "welroren.secsigner.loaddocumentdescription" and 0 reads ".0" on that key.
		// Unlike the timestamp-server keys, index 0 is numbered here.
		return getProperties().getProperty("welroren.secsigner.loaddocumentdescription"+(i < 0 ? "" : "."+i));
	}

	public boolean isAllowEmptyDocuments()
	{
		// Empty documents are rejected by default.
		return (isTrue("welroren.secsigner.allowemptydocuments", false));
	}

	public boolean isResizeable()
	{
		// Resizing is on by default through this key, which is separate from
		// welroren.secsigner.window.resizable read by isWindowResizable.
		return (isTrue("welroren.secsigner.resizeable", true));
	}

	public boolean isSwitchLabelPositionForDocumentLoading()
	{
		return (isTrue("welroren.secsigner.switchlabelpositionfordocumentloading", false));
	}

	public boolean isDisableSelectWhenSigning()
	{
		return (isTrue("welroren.secsigner.disableselectwhensigning", false));
	}

	public String getCertStackDownloadUrl() {
		// The certificate-stack and algorithm-catalogue download endpoints fall back to built-in
		// HTTPS addresses when their keys are unset.
		return getProperties().getProperty("welroren.secsigner.certstackdownload.url", "https://www.vendor.example/dev/certs-secsigner/cgi-bin/getCertStack.py");
	}

	public String getCertStackDownloadName() {
		return getProperties().getProperty("welroren.secsigner.certstackdownload.name", "https://www.vendor.example/dev/certs-secsigner/cgi-bin/getCertStackName.py");
	}

	public boolean isCertStackDownloadConfirm() {
		// Confirm, acknowledge and enable for the certificate-stack download all default to true.
		return isTrue("welroren.secsigner.certstackdownload.confirm", true);
	}

	public boolean isCertStackDownloadAcknowledge() {
		return isTrue("welroren.secsigner.certstackdownload.acknowledge", true);
	}

	public boolean isCertStackDownloadEnabled() {
		return isTrue("welroren.secsigner.certstackdownload.enabled", true);
	}

	public String getAlgoCatDownloadUrl() {
		return getProperties().getProperty("welroren.secsigner.algocatdownload.url", "https://www.vendor-intl.example/dev/algocat/cgi-bin/getAlgoCat.py");
	}

	public String getAlgoCatDownloadName() {
		return getProperties().getProperty("welroren.secsigner.algocatdownload.name", "https://www.vendor-intl.example/dev/algocat/cgi-bin/getAlgoCatName.py");
	}

	public boolean isAlgoCatDownloadEnabled() {
		// The algorithm-catalogue download is enabled by default.
		return isTrue("welroren.secsigner.algocatdownload.enabled", true);
	}
	
	public boolean isAssumeCalledBySecArchive() {
		// Read through pu, unlike the surrounding flags, with a fallback of false.
		return isTrue(pu, "welroren.secsigner.assumecalledbysecarchive", false);
	}

	/**
	 * Properties/SecSigner: welroren.secsigner.reportdir<br>
	 * Default: 'null'
	 */
	public String getReportDir()
	{
		return getProperties().getProperty("welroren.secsigner.reportdir");
	}

	public boolean isSelectSiggFontSmall()
	{
		// Read through pu and defaults to true.
		return isTrue(pu, "welroren.select.siggfontsmall", true);
	}

	public boolean isShowPathForDocumentLoading()
	{
		// The document-loading options default to off, except for replacing the label and drawing
		// its border, which default to on.
		return (isTrue("welroren.secsigner.showpathfordocumentloading", false));
	}

	public boolean isDeleteOptionForDocumentLoading()
	{
		return isTrue("welroren.secsigner.deleteoptionfordocumentloading", false);
	}

	public boolean isShowOptionForDocumentLoading()
	{
		return isTrue("welroren.secsigner.showoptionfordocumentloading", false);
	}

	public boolean isReplaceLabelForDocumentLoading()
	{
		return isTrue("welroren.secsigner.replacelabelfordocumentloading", true);
	}
	
	public boolean isLabelBorderForDocumentLoading()
	{
		return isTrue("welroren.secsigner.labelborderfordocumentloading", true);
	}

	public boolean isAlterDescriptionForDocumentLoading(int index)
	{
		// The index is always appended, 0 and negatives included. For example, index 3 reads
		// "welroren.secsigner.alterdescriptionfordocumentloading.3", with false when unset.
		return isTrue("welroren.secsigner.alterdescriptionfordocumentloading."+index, false);
	}

	public boolean isReturnEmptyRecordsForDocumentLoading()
	{
		// Defaults to true, so empty records are returned unless configured otherwise.
		return isTrue("welroren.secsigner.returnemptyrecordsfordocumentloading", true);
	}

	/**
	 * Liefert false, wenn die Endung in 'welroren.secsigner.embeddedsignatureextension' (getrennt durch ',' oder
	 * ';') aufgefuehrt ist, sonst true.
	 */
	public boolean isEmbeddedSignatureExtensionAllowed(String extension)
	{
		// With no exclusion list configured, every extension is allowed.
		String fileExtensionFilterExclude = getProperties().getProperty("welroren.secsigner.embeddedsignatureextension");
		if (null == fileExtensionFilterExclude)
			return true;
		// Dots are stripped from both sides so ".p7s" and "p7s" compare equal. Spaces are stripped
		// and ';' is turned into ',' so both separators work.
		extension = StringUtil.replaceAllOf(extension, ".", "");
		fileExtensionFilterExclude = StringUtil.replaceAllOf(fileExtensionFilterExclude, ".", "");
		fileExtensionFilterExclude = StringUtil.replaceAllOf(fileExtensionFilterExclude, " ", "");
		fileExtensionFilterExclude = StringUtil.replaceAllOf(fileExtensionFilterExclude, ";", ",");
		// A list that is empty once cleaned, such as " ; ", excludes nothing.
		if (fileExtensionFilterExclude.isEmpty())
			return true;
		// Compares each comma-separated entry ignoring case and returns false on the first match,
		// then compares the last entry after the loop. For example, the list "pdf; .XML" becomes
		// "pdf,XML": the extension ".xml" is not matched by "pdf", is matched by "XML", and the
		// result is false.
		int index = fileExtensionFilterExclude.indexOf(',');
		while (index > 0)
		{
			String filter = fileExtensionFilterExclude.substring(0, index);
			if (filter.equalsIgnoreCase(extension))
				return false;
			fileExtensionFilterExclude = fileExtensionFilterExclude.substring(index+1);
			index = fileExtensionFilterExclude.indexOf(',');
		}
		return !fileExtensionFilterExclude.equalsIgnoreCase(extension);
	}

	public boolean isCheckOldSignatures()
	{
		// Checking old signatures defaults to on.
		return isTrue("welroren.secsigner.checkoldsignatures", true);
	}

	public boolean isDisplayCardNumber()
	{
		// Showing the card number defaults to off.
		return isTrue("welroren.secsigner.displaycardnumber", false);
	}

	public boolean isPdfAnnotationOnNewPageWarning()
	{
		return isTrue("welroren.secsigner.pdfannotationonnewpagewarning", true);
	}

	public boolean isExeMailSignaturesSend()
	{
		// This key reads "mail.exe" while the address, subject and body keys read "exe.mail", so
		// the two orders must match what is configured.
		return isTrue("welroren.secsigner.mail.exe.signatures.send",false);
	}

	public String getExeMailSignaturesTo()
	{
		// Address, subject and body fall back to empty strings rather than null, so callers get
		// text they can use without a null check.
		return getProperties().getProperty("welroren.secsigner.exe.mail.signatures.to", "");
	}

	public String getExeMailSignaturesSubject()
	{
		return getProperties().getProperty("welroren.secsigner.exe.mail.signatures.subject", "");
	}

	public String getExeMailSignaturesBody()
	{
		return getProperties().getProperty("welroren.secsigner.exe.mail.signatures.body", "");
	}

	public String getExeMailSignaturesRunDll()
	{
		// Falls back to the command name "rundll32".
		return getProperties().getProperty("welroren.secsigner.exe.mail.signatures.rundll", "rundll32");
	}

	public boolean isRemoveDocumentAfterPdfSignature()
	{
		return isTrue("welroren.secsigner.removedocumentafterpdfsignature", false);
	}

	public boolean isGetScreenSizeFromGraphicsEnvironment()
	{
		// Defaults to true.
		return isTrue("welroren.secsigner.getscreensizefromgraphicsenvironment", true);
	}

	public boolean isSoftKeyFileMustExist()
	{
		return isTrue("welroren.secsigner.softkeyfilemustexist", false);
	}

	public String getLicence()
	{
		// No fallback.
		return getProperties().getProperty("welroren.secsigner.licence");
	}

	public boolean isSignStreamFromFileName()
	{
		return isTrue("welroren.secsigner.sign.streamfromfilename", false);
	}

	public boolean isCardNeedsPin()
	{
		// Defaults to true, so a card is treated as needing a PIN unless configured otherwise.
		return isTrue("welroren.secsigner.cardneedspin", true);
	}

	public int getExePreselectedFormat()
	{
		// Returns the configured format number or 2 when unset. The mapping from number to format
		// is made by the caller.
		return getProperties().getPropertyInt("welroren.secsigner.exe.preselectedformat", 2);
	}
	
	public boolean isOfferPropertiesFileChoice()
	{
		// This key has no "secsigner" segment.
		return isTrue("welroren.offerpropertiesfilechoice", false);
	}

	public boolean isGuiEnabled()
	{
		// The GUI is enabled by default, and the check feature is disabled by default.
		return isTrue("welroren.secsigner.guienabled", true);
	}

	public boolean isCheckEnabled()
	{
		return isTrue("welroren.secsigner.checkenabled", false);
	}

	public boolean isAlwaysOnTop()
	{
		return isTrue("welroren.secsigner.alwaysontop", false);
	}

	public boolean isAnnotationsAllowed()
	{
		return isTrue("welroren.secsigner.annotationsallowed", true);
	}

	public boolean isCardRequired()
	{
		// A card is required by default, but a certificate is not.
		return isTrue("welroren.secsigner.cardrequired", true);
	}

	public boolean isCertificateRequired()
	{
		return isTrue("welroren.secsigner.certificaterequired", false);
	}

	public boolean isMultiUnitSelectable()
	{
		return isTrue("welroren.secsigner.multiunitselectable", false);
	}

	public boolean isAnyUnitSelected()
	{
		// Multi-unit selection and any-unit-selected both default to off.
		return isTrue("welroren.secsigner.anyunitselected", false);
	}

	public boolean isShowResultFirst()
	{
		return isTrue("welroren.secsigner.showresultfirst", false);
	}

	public boolean isAutoCommitVisible()
	{
		return isTrue("welroren.secsigner.autocommitvisible", false);
	}

	public boolean isShowErrorOnly()
	{
		return isTrue("welroren.secsigner.showerroronly", false);
	}

	public boolean isBusyWhileSigning()
	{
		// Defaults to true.
		return isTrue("welroren.secsigner.busywhilesigning", true);
	}

	public boolean isSigningEnabled()
	{
		// Signing and verification are both enabled by default.
		return isTrue("welroren.secsigner.signingenabled", true);
	}

	public boolean isVerifyEnabled()
	{
		return isTrue("welroren.secsigner.verifyenabled", true);
	}

	public boolean isOptionEnabled()
	{
		return isTrue("welroren.secsigner.optionenabled", false);
	}

	public boolean isCloseDocumentStreams()
	{
		return isTrue("welroren.secsigner.closedocumentstreams", false);
	}

	public boolean isEvaluationEnabled()
	{
		return isTrue("welroren.secsigner.evaluationenabled", false);
	}

	public boolean isSignatureMissingAllowed()
	{
		// A missing signature is not allowed by default.
		return isTrue("welroren.secsigner.signaturemissingallowed", false);
	}

	public boolean isShowCardHolder()
	{
		// Defaults to true, unlike the mode flags below it.
		return isTrue("welroren.secsigner.showcardholder", true);
	}

	public boolean isRawDocumentMode()
	{
		return isTrue("welroren.secsigner.rawdocumentmode", false);
	}

	public boolean isSignaturePolicyShown()
	{
		return isTrue("welroren.secsigner.signaturepolicyshown", false);
	}

	public boolean isSignerSelectionEnabled()
	{
		return isTrue("welroren.secsigner.signerselectionenabled", false);
	}

	public boolean isSoftKeyOnly()
	{
		// Defaults to false, as does isTransportPinFatal.
		return isTrue("welroren.secsigner.softkeyonly", false);
	}

	public boolean isTransportPinFatal()
	{
		return isTrue("welroren.secsigner.transportpinfatal", false);
	}

	public int getRowSpacing()
	{
		// These layout ints default to 0, except the view mode, which defaults to 1.
		return getProperties().getPropertyInt("welroren.secsigner.rowspacing", 0);
	}

	public int getViewMode()
	{
		return getProperties().getPropertyInt("welroren.secsigner.viewmode", 1);
	}

	public int getViewLayout()
	{
		return getProperties().getPropertyInt("welroren.secsigner.viewlayout", 0);
	}

	public int getLayoutOffset()
	{
		return getProperties().getPropertyInt("welroren.secsigner.layoutoffset", 0);
	}

	public String getOutputDir()
	{
		// The explicit null fallback means no output directory is set unless configured.
		return getProperties().getProperty("welroren.secsigner.outputdir", null);
	}

	public String getAdditionalFileSuffix()
	{
		// Falls back to an empty suffix, so appending it leaves the file name unchanged.
		return getProperties().getProperty("welroren.secsigner.additionalfilesuffix", "");
	}

	public String getTimestampServerHashAlgorithm(int i)
	{
		// Same index-to-key rule as the other timestamp-server getters: 0 is unnumbered, and any
		// other index becomes a ".i." segment.
		return getProperties().getProperty(
				i == 0 ? "welroren.secsigner.timestampserver.hashalg"
						: "welroren.secsigner.timestampserver." + i + ".hashalg");
	}

	public String getTimestampServerPolicyOid(int i)
	{
		// Same index-to-key rule, for the policy OID.
		return getProperties().getProperty(
				i == 0 ? "welroren.secsigner.timestampserver.policyoid"
						: "welroren.secsigner.timestampserver." + i + ".policyoid");
	}

	public String getTimestampServerKeyAlias(int i)
	{
		// Same index-to-key rule, for the key alias.
		return getProperties().getProperty(
				i == 0 ? "welroren.secsigner.timestampserver.keyalias"
						: "welroren.secsigner.timestampserver." + i + ".keyalias");
	}

	public boolean isSmartCardEnabled()
	{
		// The smart card is enabled by default, while the search-disabled flag is off by default.
		return isTrue("welroren.secsigner.smartcardenabled", true);
	}

	public boolean isSearchDisabled()
	{
		return isTrue("welroren.secsigner.searchdisabled", false);
	}

	/**
	 * Properties/SecSigner: welroren.secsigner.releaseoncommit<br>
	 * Default: 'true': the signer is released when a verification is committed.
	 */
	public boolean isReleaseOnCommit()
	{
		return isTrue("welroren.secsigner.releaseoncommit", true);
	}

	/**
	 * Properties/SecSigner: welroren.secsigner.issuernottrusted<br>
	 * Default: 'false'
	 */
	public boolean isIssuerNotTrustedEnabled()
	{
		return isTrue("welroren.secsigner.issuernottrusted", false);
	}

	/**
	 * Properties/SecSigner: welroren.secsigner.timestamponly<br>
	 * Default: 'false': the timestamp page finishes signing; 'true': it only leads on.
	 */
	public boolean isTimestampOnly()
	{
		return isTrue("welroren.secsigner.timestamponly", false);
	}

	/**
	 * Properties/SecSigner: welroren.secsigner.retryallowed<br>
	 * Default: 'false': a timestamp chain validation without result is not repeated.
	 */
	public boolean isRetryAllowed()
	{
		return isTrue("welroren.secsigner.retryallowed", false);
	}

	/**
	 * Properties/SecSigner: welroren.secsigner.lastsignaturedir<br>
	 * Default: 'null': the directory the verifier's file chooser starts in for signatures.
	 */
	public String getLastSignatureDir()
	{
		return getProperties().getProperty("welroren.secsigner.lastsignaturedir");
	}

	/**
	 * Properties/SecSigner: welroren.secsigner.lasttimestampdir<br>
	 * Default: 'null'
	 */
	public String getLastTimestampDir()
	{
		return getProperties().getProperty("welroren.secsigner.lasttimestampdir");
	}

	/**
	 * Properties/SecSigner: welroren.secsigner.lastevidencedir<br>
	 * Default: 'null'
	 */
	public String getLastEvidenceDir()
	{
		return getProperties().getProperty("welroren.secsigner.lastevidencedir");
	}
}
