package welroren.secsignersigg;

import java.awt.Color;
import java.io.IOException;

import welroren.common.GeneralOptions;
import welroren.mail.SmtpHostPort;

/**
 * Class for settings and parameters in the config file secarchiveclientapp.properties.
 */
public class SecArchiveOptions extends GeneralOptions {

	public SecArchiveOptions() {
		super();
	}
	
	/**
	 * Key property: welroren.secarchive.documentroot
	 * @return String document root directory
	 */
	public String getDocumentRoot() {	
		// Lookup order: the qualified key first, then the short legacy key "documentroot". With
		// neither set, the result is null, so callers must handle a missing root. The inner lookup
		// is always evaluated, even when the qualified key is present.
		return getProperties().getProperty("welroren.secarchive.documentroot",
				getProperties().getProperty("documentroot"));
	}
	/**
	 * Key property: welroren.secarchive.documentdefect
	 * @return defect document directory, can be null
	 */
	public String getDocumentDefect() {
		// Null when neither key is set.
		return getProperties().getProperty("welroren.secarchive.documentdefect",
				getProperties().getProperty("documentdefect"));
	}

	/**
	 * Key property: welroren.secarchive.semaphoreinsuperdir
	 * @return true iff we use the super dir as semaphore
	 */
	public boolean isSemaphoreInSuperDir() {
		return isTrue(new String[] 
		                    {"welroren.secarchive.semaphoreinsuperdir", "semaphoreinsuperdir"}, false);
	}
	/**
	 * Key property: welroren.secarchive.semaphoreinsuperdirsuffix
	 * @return suffix, default is .idx
	 */
	public String getSemaphoreInSuperDirSuffix() {
		// When neither key is set, the suffix is ".idx". Only the short key carries the default,
		// so the qualified key overrides both.
		return getProperties().getProperty("welroren.secarchive.semaphoreinsuperdirsuffix",
				getProperties().getProperty("semaphoreinsuperdirsuffix", ".idx"));
	}

	/**
	 * Key property: welroren.secarchive.stopatmismatch
	 */
	public boolean isStopAtMismatch() {
		// Reads only the qualified key and defaults to true, so stopping at a mismatch is the
		// behaviour unless it is switched off explicitly.
		return isTrue("welroren.secarchive.stopatmismatch", true);
	}

	/**
	 * Key property: welroren.secarchive.allowskipbatches
	 */
	public boolean isAllowSkipBatches() {
		return isTrue(new String[] {"welroren.secarchive.allowskipbatches", "allowskipbatches"}, false);
	}

	/**
	 * Key property: welroren.secarchive.deletesubdirs
	 * @return Indicates if sub directories will be deleted.
	 */
	public boolean isDeleteSubdirs() {
		return isTrue(new String[] {"welroren.secarchive.deletesubdirs", "deletesubdirs"}, false);
	}

	/**
	 * Key property: welroren.secarchive.tobesigned.extension
	 * @return Comma separated list of document extensions.
	 */
	public String getToBeSignedExtension() {
		// The default list is "tiff,tif,pdf". Compare getDocFileNameFilter, whose default is
		// "tif,pdf".
		return getProperties().getProperty("welroren.secarchive.tobesigned.extension",
				getProperties().getProperty("tobesigned.extension", "tiff,tif,pdf"));
	}

	/**
	 * Key property: welroren.secarchive.stopifcanceled
	 * @return Stops the client if the current signature was canceled.
	 */
	public boolean isStopIfCanceled() {
		// All four spellings are passed to isTrue together, covering "canceled" and "cancelled"
		// and the old "kill" prefix. Removing one would silently ignore configuration files that
		// use that spelling.
		return isTrue(new String[] {
				"welroren.secarchive.stopifcanceled", "killifcanceled",
				"welroren.secarchive.stopifcancelled", "killifcancelled"
		}, false);
	}

	/**
	 * Key property: welroren.secarchive.stopifsmartcardremoved
	 * @return Stops the client if the smart card has been removed.
	 */
	public boolean isStopIfSmartcardRemoved() {
		return isTrue(new String[] {
				"welroren.secarchive.stopifsmartcardremoved", "killifsmartcardremoved"  
		}, false);
	}

	/**
	 * Key property: welroren.secarchive.certdir
	 * @return Path to the certificate directory.
	 */
	public String getCertDir() {
		// Null when neither key is set.
		return getProperties().getProperty("welroren.secarchive.certdir",
				getProperties().getProperty("certdir"));
	}

	/**
	 * Key property: welroren.secarchive.tempdirectory
	 * @return A temporary directory.
	 */
	public String getTempDirectory() {
		// Null when neither key is set.
		return getProperties().getProperty("welroren.secarchive.tempdirectory",
				getProperties().getProperty("tempdirectory"));
	}

	/**
	 * Key property: welroren.secarchive.dialogwidth
	 */
	public int getDialogWidth() {
		// An int is read for both keys. With neither key set, the result is 1024 by 768 (see the
		// height getter). How an unparsable value is treated is decided by getPropertyInt.
		return getProperties().getPropertyInt("welroren.secarchive.dialogwidth",
				getProperties().getPropertyInt("dialogwidth", 1024));
	}

	/**
	 * Key property: welroren.secarchive.dialogheight
	 */
	public int getDialogHeight() {
		return getProperties().getPropertyInt("welroren.secarchive.dialogheight",
				getProperties().getPropertyInt("dialogheight", 768));
	}
	
	/** 
	 * Position on the screen where dialog is to be displayed.
	 */
	public int getDialogLocationX() {
		// Has no short legacy key and no lower bound, so a negative coordinate is passed through
		// unchanged.
		return getProperties().getPropertyInt("welroren.secarchive.dialoglocation.x", 0);
	}
	/** 
	 * Position on the screen where dialog is to be displayed.
	 */
	public int getDialogLocationY() {
		return getProperties().getPropertyInt("welroren.secarchive.dialoglocation.y", 0);
	}

	public boolean isAttributeCertificateMandatory() {
		return isTrue(new String[] {
				"welroren.secarchive.attributecertificatemandatory", "attributecertificatemandatory"},
				false);
	}

	public boolean isValidateLoginCert() {
		return isTrue(new String[] {
				"welroren.secarchive.validatelogincert", "validatelogincert"},
				false);
	}

	public boolean isAutoCommitLogin() {
		return isTrue(new String[] {
				"welroren.secarchive.autocommitlogin", "autocommitlogin"},
				false);
	}

	public String getDocFileNameFilter() {
		// The default is "tif,pdf", without "tiff", unlike getToBeSignedExtension.
		return getProperties().getProperty("welroren.secarchive.docfilenamefilter",
				getProperties().getProperty("docfilenamefilter", "tif,pdf"));
	}

	/**
	 * Returns the parameter 'sigfilenamemode' as an int. Default is 0.
	 * @return 0, 1, 2
	 */
	public int getSigFileNameMode() { 
		// The short name is reused to build the qualified key and the log message, so the three
		// stay consistent.
		String s = "sigfilenamemode";
		// The qualified key wins over the short key. The short key in turn falls back to 0. So
		// "sigfilenamemode=2" alone yields 2, but adding
		// "welroren.secarchive.sigfilenamemode=1" yields 1.
		int i = getProperties().getPropertyInt("welroren.secarchive." + s,
				getProperties().getPropertyInt(s, 0));
		// Only 0, 1 and 2 are accepted. Any other value, such as 3 or -1, is logged and replaced
		// by 0 rather than passed on. So callers may rely on the range 0..2 and need no check of
		// their own.
		if (i < 0 || i > 2) {
			Logger.logInfo("The signature file name mode must be 0, 1 or 2." +
					" '" + i + "' is not valid." +
					" It was configured as parameter '" + s + 
					"' in SecArchiveClient configuration file '" +
					"secarchiveclientapp.properties" + "'.");
			return 0;
		}
		return i;
	}

	/**
	 * Key property: welroren.secarchive.sigfilenamesuffix
	 * @return The ending to be added if a signature file is written.
	 */
	public String getSigFileNameSuffix() {
		// The default suffix is ".pkcs7".
		return getProperties().getProperty("welroren.secarchive.sigfilenamesuffix",
				getProperties().getProperty("sigfilenamesuffix", ".pkcs7"));
	}


	public String getSigFileNameSuffixPdf() {
		// The default suffix is "-signed.pdf".
		return getProperties().getProperty("welroren.secarchive.sigfilenamesuffixpdf",
				getProperties().getProperty("sigfilenamesuffixpdf", "-signed.pdf"));
	}
	
	/**
	 * Key property: welroren.secarchive.sigfilenamesuffixtiff
	 * @return The ending to be added if a tiff file is written.
	 */
	public String getSigFileNameSuffixTiff() {
		// Only the qualified key is read. The TIFF suffix therefore has no short legacy key,
		// unlike the PDF and PKCS7 suffixes.
		return getProperties().getProperty("welroren.secarchive.sigfilenamesuffixtiff", "-signed.tiff");
	}
	

	/**
	 * @return True if signature is to be included in the pdf.
	 */
	public boolean isIncludeSigIntoPdf() {
		return isTrue(new String[] {
				"welroren.secarchive.includesigintopdf", 
				"includesigintopdf" }, false);
	}

	/**
	 * @return True if signature is to be included in the tiff.
	 */
	public boolean isIncludeSigIntoTiff() {
		// Only the qualified key is read, whereas the PDF counterpart also accepts
		// "includesigintopdf".
		return isTrue("welroren.secarchive.includesigintotiff", false);
	}

	/**
	 * @return Should a message be displayed if the document is not pdf?
	 */
	public boolean isNonPdfWarning() {
		// The key is spelled "nonpdfawarning". A configuration file must use exactly this
		// spelling.
		return isTrue(new String[] {
				"welroren.secarchive.nonpdfawarning", 
				"nonpdfawarning" }, false);
	}

	/**
	 * @return Is a PDF/A document required?
	 */
	public boolean isPdfARequired() {
		// The key is mixed case ("pdfaRequired"), unlike the other keys here. Whether the match is
		// case sensitive depends on the properties lookup.
		return isTrue(new String[] {
				"welroren.secarchive.pdfaRequired", 
				"pdfaRequired" }, false);
	}

	/**
	 * Key property: secsigner.hashalg, default is autoselect.
	 */
	public String getHashAlgorithm() {
		// Read from the "secsigner." namespace, not "welroren.secarchive.". The default is
		// "autoselect".
		return getProperties().getProperty("secsigner.hashalg", "autoselect");
	}


	public boolean isRsaPssPadding () {
		// RSA-PSS padding is on unless "secsigner.padding.rsapss" turns it off.
		return isTrue("secsigner.padding.rsapss", true);
	}

	/**
	 * Key property: secsigner.signdatatype, default is binary.
	 */
	public int getSignDataType() {
		// Defaults to the int value of SecSignerConstants.SIGNDATATYPE_BINARY. Only the
		// "secsigner." key is read, not a secarchive key.
		return getProperties().getPropertyInt("secsigner.signdatatype", SecSignerConstants.SIGNDATATYPE_BINARY.intValue());
	}

	/**
	 * 
	 * @return Use the internal image viewer?
	 */
	public boolean isUseInternalViewer() {
		return isTrue(new String[] {
				"welroren.secarchive.useinternalviewer", 
				"useinternalviewer" }, true);
	}

	public boolean isViewThumbnails() {
		return isTrue(new String[] {
				"welroren.secarchive.viewthumbnails", 
				"viewthumbnails" }, false);
	}

	/**
	 * Key property: welroren.secarchive.rotationangle
	 * @return Initial rotation of displayed document.
	 */
	public int getRotationAngle() { 
		// The value is passed through unchecked, so any int may reach the viewer. The default is
		// 0.
		return getProperties().getPropertyInt("welroren.secarchive.rotationangle", getProperties().getPropertyInt("rotationangle", 0));
	}

	/**
	 * Key property: welroren.secarchive.dossiercountoption
	 * @return A series of numbers with ',' as separator.
	 */
	public String getDossierCountOption() { 
		// The default is a comma-separated list of numbers. The default of getDossierCountDefault,
		// 50, is one of its entries.
		return getProperties().getProperty("welroren.secarchive.dossiercountoption",
				getProperties().getProperty("dossiercountoption",
				"1,5,10,20,25,30,40,50,60,70,80,90,100" ));
	}

	/**
	 * Key property: welroren.secarchive.dossiercountdefault
	 * @return Default for number of documents per batch
	 */
	public int getDossierCountDefault() { 
		// The default is 50, which also appears in the default option list of
		// getDossierCountOption.
		return getProperties().getPropertyInt("welroren.secarchive.dossiercountdefault",
				getProperties().getPropertyInt("dossiercountdefault", 50));
	}

	/**
	 * Key property: welroren.secarchive.ignoredirnameprefixforsort
	 * @return True if the ordering for the batches should ignore the prefix of a directory name.
	 */
	public boolean isIgnoreDirNamePrefixForSort() {
		return isTrue(new String[] {
				"welroren.secarchive.ignoredirnameprefixforsort",
				"ignoredirnameprefixforsort" }, true);
	}

	/**
	 * Key property: welroren.secarchive.pagespersample
	 * @return Number of pages we check for each document in a batch. Default is 3.
	 */
	public int getPagesPerSample() {
		// The default is 3 pages per document.
		return getProperties().getPropertyInt("welroren.secarchive.pagespersample",
				getProperties().getPropertyInt("pagespersample", 3));
	}

	/**
	 * Key property: welroren.secarchive.updatewaittime
	 * @return Time we wait for an update. Default is 55.
	 */
	public int getUpdateWaitTime() {
		// The default is 55. The unit is not stated here.
		return getProperties().getPropertyInt("welroren.secarchive.updatewaittime",
				getProperties().getPropertyInt("updatewaittime", 55));
	}

	/**
	 * Key property: welroren.secarchive.showsamplesdialog
	 * @return Indicates showing the samples dialog?
	 */
	public boolean isShowSamplesDialog() {
		return isTrue(new String[] {
				"welroren.secarchive.showsamplesdialog", 
				"showsamplesdialog"}, true);	
	}

	/**
	 * Key property: welroren.secarchive.samplesPercentRequired
	 * @return The number of samples per batch in percent.
	 */
	public float getSamplesPercentRequired() {
		// -1 is the default when neither key is set. It lies outside any valid percentage, so
		// callers can tell "not configured" apart from 0.
		return getProperties().getPropertyFloat("welroren.secarchive.samplesPercentRequired",
				getProperties().getPropertyFloat("samplesPercentRequired", -1.0F));
	}

	/**
	 * Key property: welroren.secarchive.samplesAbsoluteRequired
	 * @return The number of samples per batch in absolute numbers.
	 */
	public int getSamplesAbsoluteRequired() {			
		// -1 is the default when neither key is set, as with the percentage variant. Callers must
		// not treat it as a real count.
		return getProperties().getPropertyInt("welroren.secarchive.samplesAbsoluteRequired",
				getProperties().getPropertyInt("samplesAbsoluteRequired", -1));	
	}

	/**
	 * Key property: welroren.secarchive.totalPagesPercentRequired
	 * @return The number of total pages to be checked per batch in percent.
	 */
	public float getTotalPagesPercentRequired() {
		// Default -1 when unset, following the same convention as getSamplesPercentRequired.
		return getProperties().getPropertyFloat("welroren.secarchive.totalPagesPercentRequired",
				getProperties().getPropertyFloat("totalPagesPercentRequired", -1.0F));
	}

	/**
	 * Key property: welroren.secarchive.totalPagesAbsoluteRequired
	 * @return The number of total pages to be checked per batch in absolute numbers.
	 */
	public int getTotalPagesAbsoluteRequired() {			
		// Default -1 when unset, following the same convention as getSamplesAbsoluteRequired.
		return getProperties().getPropertyInt("welroren.secarchive.totalPagesAbsoluteRequired",
				getProperties().getPropertyInt("totalPagesAbsoluteRequired", -1));	
	}

	/**
	 * Key property: welroren.secarchive.firstselectedindex
	 * @return The index of the first document to select. Default is 10.
	 */
	public int getFirstSelectedIndex() { 
		// The default is 10, and no check against the batch size happens here.
		return getProperties().getPropertyInt("welroren.secarchive.firstselectedindex",
				getProperties().getPropertyInt("firstselectedindex", 10));
	}

	/**
	 * Key property: welroren.secarchive.firstselectedpageindex
	 * @return The index of the first page of a document to select. Default is 1.
	 */
	public int getFirstSelectedPageIndex() { 
		// The default is 1.
		return getProperties().getPropertyInt("welroren.secarchive.firstselectedpageindex",
				getProperties().getPropertyInt("firstselectedpageindex", 1));
	}

	/**
	 * Key property: welroren.secarchive.mustcheckfirstdocument
	 * @return Forces selecting first document in a batch for visual inspection?
	 */	
	public boolean isMustCheckFirstDocument() {
		// The short key is mixed case ("mustCheckFirstDocument"), whereas the qualified key is all
		// lower case.
		return isTrue(new String[] {
				"welroren.secarchive.mustcheckfirstdocument", 
				"mustCheckFirstDocument"}, false);	
	}
	/**
	 * Key property: welroren.secarchive.mustchecklastdocument
	 * @return Forces selecting last document in a batch for visual inspection?
	 */	
	public boolean isMustCheckLastDocument() {
		// The short key is mixed case ("mustCheckLastDocument"), whereas the qualified key is all
		// lower case.
		return isTrue(new String[] {
				"welroren.secarchive.mustchecklastdocument", 
				"mustCheckLastDocument"}, false);	
	}
	/**
	 * Key property: welroren.secarchive.mustcheckfirstpage
	 * @return Requires checking first pages of all documents in a batch?
	 */	
	public boolean isMustCheckFirstPage() {	
		return isTrue("welroren.secarchive.mustcheckfirstpage", false);
	}
	/** 
	 * Key property: welroren.secarchive.mustchecklastpage
	 * @return Requires checking last pages of all documents in a batch?
	 */
	public boolean isMustCheckLastPage() {	
		return isTrue("welroren.secarchive.mustchecklastpage", false);
	}

	/**
	 * 
	 * @return Show the next batch automatically?
	 */
	public boolean isAutoShowNextBatch() {
		return isTrue(new String[] {
				"welroren.secarchive.autoshownextbatch", "autoshownextbatch"}, false);
	}
	
	public boolean isAutoShowNextDocument() {
		return isTrue(new String[] {
				"welroren.secarchive.autoshownextdocument", "autoshownextdocument"}, false);
	}

	public boolean isAutoCommitBatch() {
		return isTrue(new String[] {
				"welroren.secarchive.autocommitbatch", "autocommitbatch"}, false);
	}
	
	/**
	 * Key property: welroren.secarchive.randomdocumentoption
	 * @return Shall we show a random document option?
	 */
	public boolean isRandomDocumentOption() {
		return isTrue(new String[] {
				"welroren.secarchive.randomdocumentoption", "randomdocumentoption"}, false);
	}
	
	/**
	 * Key property: welroren.secarchive.documentselectioninbatchoverview
	 */
	public boolean isDocumentSelectionInBatchOverview() {
		return isTrue(new String[] {
				"welroren.secarchive.documentselectioninbatchoverview", "documentselectioninbatchoverview"}, 
				false);
	}

	/**
	 * Key property: welroren.secarchive.showallbatchesinoverview
	 */
	public boolean isShowAllBatchesInOverview() {
		return isTrue(new String[] {
				"welroren.secarchive.showallbatchesinoverview", "showallbatchesinoverview"},
				true);
	}
	
	/**
	 * Key property: welroren.secarchive.maxdocmem
	 * @return Maximum document memory setting, can be null.
	 */
	public String getMaxDocMem() {
		// The short key is mixed case ("maxDocMem"). The result stays a raw string and is null
		// when neither key is set.
		return getProperties().getProperty("welroren.secarchive.maxdocmem", getProperties().getProperty("maxDocMem"));
	}

	/**
	 * Key property: welroren.secarchive.generatesignatureprotocol
	 */
	public boolean isGenerateSignatureProtocol() {
		return isTrue(new String[] {
				"welroren.secarchive.generatesignatureprotocol", 
				"generatesignatureprotocol"}, false);
	}

	public String getSignaturePurpose() {
		return getProperties().getProperty("welroren.secarchive.signaturepurpose", getProperties().getProperty("signaturepurpose"));
	}	

	public boolean isNewlineUnix() {
		return isTrue(new String[] {
				"welroren.secarchive.newline.unix", "newline.unix" }, false);
	}	

	/**
	 * Key property: welroren.secarchive.dochashsigner.errormsg
	 */
	public String getDocHashSignerErrorMsg() {			
		return getProperties().getProperty("welroren.secarchive.dochashsigner.errormsg", getProperties().getProperty("dochashsigner.errormsg"));
	}

	public boolean isAutoStartSecSigner() {
		// The default is true.
		return isTrue(new String[] {
				"welroren.secarchive.autostartsecsigner", "autostartsecsigner"}, true);
	}

	public int getDelaySignOption() {
		// Unlike sigfilenamemode, only the qualified key is read, although the short name is built
		// the same way. No range check is applied, and the default is 0.
		String s = "delaysignoption";
		// Any int is returned unchanged, with no range check, unlike getSigFileNameMode.
		return getProperties().getPropertyInt("welroren.secarchive." + s, 0);
	}

	public boolean isAutoCommit() {
		// The default is true, whereas the related batch and login auto-commit flags default to
		// false.
		return isTrue(new String[] {
				"welroren.secarchive.autocommit", "autocommit"}, true);
	}
	/**
	 * @return estimated millis per signature.
	 */
	public int getMillisPerSigEstimate() {
		// The default is 800 milliseconds per signature.
		return getProperties().getPropertyInt("welroren.secarchive.millispersigestimate",
				getProperties().getPropertyInt("millispersigestimate", 800));
	}

	public boolean isReturnDocHashInsteadOfSig() {
		return isTrue(new String[] {
				"welroren.secarchive.returndochashinsteadofsig", 
				"returndochashinsteadofsig"} , false);
	}

	/* (non-Javadoc)
	 * welroren.secarchive.returnaugmentedsiginsteadofsig=yes
	 */
	public boolean isReturnAugmentedSigInsteadOfSig() {
		// Reads only the qualified key. The default is true.
		return isTrue("welroren.secarchive.returnaugmentedsiginsteadofsig", true);
	}

	/* (non-Javadoc)
	 * welroren.secarchive.writeorsfile=yes
	 */
	public boolean isWriteOrsFile() {
		// Both keys are accepted. The default is true.
		return isTrue(new String[] {
				"welroren.secarchive.writeorsfile", "writeorsfile"}, true);			
	}

	public boolean isVerifyAfterSign() {
		return isTrue(new String[] {"welroren.secarchive.verifyaftersign", "verifyaftersign"}, false);
	}

	public boolean isReturnSigHashInsteadOfOcsp() {
		return isTrue(new String[] {
				"welroren.secarchive.returnsighashinsteadofocsp", 
				"returnsighashinsteadofocsp"} , false);
	}
	
	public boolean isStoreSignaturesAtVerify() {
		return isTrue(new String[] {
				"welroren.secarchive.storesignaturesatverify", 
				"storesignaturesatverify"} , false);
	}
	
	public boolean isStoreDocumentsAtVerify() {
		return isTrue(new String[] {
				"welroren.secarchive.storedocumentsatverify", 
				"storedocumentsatverify"} , false);
	}	
	
	/**
	 * @return Name of the SecPKI property file, default is secpki.properties.
	 */
	public String getSecPkiProperties() {
		// The default file name is "secpki.properties".
		return getProperties().getProperty("welroren.secarchive.secpkiproperties",
				getProperties().getProperty("secpkiproperties", "secpki.properties"));
	}
	
	public boolean isCompareAttributeCerts() {
		return isTrue(new String[] {
				"welroren.secarchive.compareattributecerts", 
				"compareattributecerts"} , false);
	}	
	
	public boolean isRequireQualifiedCert() {
		return isTrue(new String[] {
				"welroren.secarchive.requirequalifiedcert", 
				"requirequalifiedcert"} , false);
	}	
	
	public boolean isRequireNonRepudiationFlag() {
		return isTrue(new String[] {
				"welroren.secarchive.requirenonrepudiationflag", 
				"requirenonrepudiationflag"} , false);
	}	
	
	public boolean isInsertTimestampsIntoVerifiedSigs() {
		return isTrue("welroren.secarchive.inserttimestampsintoverifiedsigs", false);
	}		

	public boolean isAllowPseudonym() {
		return isTrue(new String[] {
				"welroren.secarchive.allowpseudonym", "allowpseudonym"}, 
				false);
	}	

	/**
	 * @return Allowed maximum age for a signature, default is 0.
	 */
	public int getAllowedSignatureMaxAge() {
		// The default is 0 when neither key is set.
		return getProperties().getPropertyInt("welroren.secarchive.allowedsignaturemaxage",
				getProperties().getPropertyInt("allowedsignaturemaxage", 0));
	}	

	/**
	 * @return Allowed future age tolerance for a signature, default is 0.
	 */
	public int getSignatureFutureAgeTolerance() {
		// The default is 0 when neither key is set.
		return getProperties().getPropertyInt("welroren.secarchive.signaturefutureagetolerance",
				getProperties().getPropertyInt("signaturefutureagetolerance", 0));
	}

	/**
	 * Shall the suitability of signature algorithms be checked? Default is true.
	 * @return Check or not the suitability of signature algorithms.
	 */
	public boolean isEnforceAlgSuitability() {
		// Algorithm suitability is checked unless it is switched off. The default is true.
		return isTrue(new String[] {
				"welroren.secarchive.enforcealgsuitability", 
				"enforcealgsuitability"} , true);
	}		
	
	/**
	 * Write all docs to this directory.
	 */
	public String getWriteAllDocsToDir() {
		// Null when neither key is set.
		return getProperties().getProperty("welroren.secarchive.writealldocstodir",
				getProperties().getProperty("writealldocstodir"));
	}	

	public boolean isReturnIfSignatureWasCanceled() {
		// Both spellings of "canceled" are accepted here, but there is no short legacy key, unlike
		// isStopIfCanceled.
		return isTrue(new String[] {
				"welroren.secarchive.returnifsignaturewascanceled", 
				"welroren.secarchive.returnifsignaturewascancelled"}, 
				false);
	}

	/*
	 * welroren.secarchive.sortfilescriterion, default is -1
	 */
	public int getSortFilesCriterion() {
		// Default -1 when unset. Only the qualified key is read.
		return getProperties().getPropertyInt("welroren.secarchive.sortfilescriterion", -1);	
	}
	/*
	 * welroren.secarchive.sortdirscriterion, default is -1
	 */
	public int getSortDirsCriterion() {
		// Default -1 when unset. Only the qualified key is read.
		return getProperties().getPropertyInt("welroren.secarchive.sortdirscriterion", -1);	
	}
	
	/*
	 * @return Debug result path header parameter 'caller', default is APP_VERIFY_REQUESTOR
	 */
	public String getDebugResultPathCaller() {
		// Falls back to the short key, and then to "APP_VERIFY_REQUESTOR".
		return getProperties().getProperty("welroren.secarchive.debugresultpath.caller",
				getProperties().getProperty("debugresultpath.caller", "APP_VERIFY_REQUESTOR"));
	}
	
	/*
	 * @return Debug result path header parameter 'pin', default is 123456
	 */
	public String getDebugResultPathPin() {
		// Falls back to the short key, and then to a fixed default value.
		return getProperties().getProperty("welroren.secarchive.debugresultpath.pin",
				getProperties().getProperty("debugresultpath.pin", "123456"));
	}
	
	/**
	 * @return Use VBG mode?
	 */
	public boolean isVbgMode() {
		return isTrue("welroren.secarchive.vbgmode", false);
	}	

	/**
	 * @return Debug result path, can be null.
	 */
	public String getDebugResultPath() {
		// Null when neither key is set.
		return getProperties().getProperty("welroren.secarchive.debugresultpath",
				getProperties().getProperty("debugresultpath"));
	}
	
	/**
	 * @return Show doc nr in front of doc name?
	 */
	public boolean isShowNrBeforeDocName() {
		return isTrue(new String[] {
				"welroren.secarchive.shownrbeforedocname", "shownrbeforedocname"},
				true);
	}
	
	/**
	 * @return Label document nr in thumbnail view?
	 */
	public boolean isLabelDocumentPagNr() {
		return isTrue(new String[] {
				"welroren.secarchive.labeldocumentpagnr", "labeldocumentpagnr"},
				false);
	}
	
	/**
	 * @return Table font size.
	 */	
	public int getTableFontSize() {
		return getProperties().getPropertyInt("welroren.secarchive.tablefontsize", 12);	
	}
	
	/**
	 * @return Dialog background color.
	 */	
	public Color getDialogColor() {
		// Falls back to a fixed RGB color (0x00, 0x33, 0x66) when the key is missing.
		return getProperties().getPropertyColor("welroren.secarchive.dialogcolor", new Color(0x00, 0x33, 0x66));
	}
	
	/**
	 * @return Height of select button.
	 */	
	public int getSelectButtonHeight() {
		return getProperties().getPropertyInt("welroren.secarchive.selectbuttonheight", 34);	
	}

	/**
	 * @return Let the cancel button read 'Cancel'?
	 */
	public boolean isCancelButtonReadsCancel() {
		return isTrue("welroren.secarchive.cancelbuttonreadscancel", true);
	}	

	/**
	 * @return Disable select when signing?
	 */
	public boolean isDisableSelectWhenSigning() {
		return isTrue("welroren.secarchive.disableselectwhensigning", false);
	}
	
	/**
	 * @return Show first and last document only?
	 */
	public boolean isFirstAndLastDocumentOnly() {
		return isTrue("welroren.secarchive.firstandlastdocumentonly", false);
	}

	/**
	 * @return Does the error message mention that documents may be deleted?
	 */
	public boolean isErrorMessageIncludesDeletion()
	{
		return isTrue("welroren.secarchive.errormessageincludesdeletion", false);
	}

	/**
	 * @return Show a second dialog on image deviation?
	 */
	public boolean isImageDeviationShowSecondDialog()
	{
		return isTrue("welroren.secarchive.imagedeviation.showseconddialog", true);
	}

	/**
	 * @return Value of welroren.secarchive.calldocumentdocument, default is true.
	 */
	public boolean isCallDocumentDocument()
	{
		return isTrue("welroren.secarchive.calldocumentdocument", true);
	}

	/**
	 * @return Page Selection Dialog?
	 */
	public boolean isPageSelection()
	{
		return isTrue("welroren.secarchive.ispageselection", false);
	}

	public boolean isMustCheckFirstAndLastDocumentAdditionally()
	{
		return isTrue("welroren.secarchive.mustcheckfirstandlastdocumentadditionally", false);
	}
	
	public String getEmailReceiver() {
		// Uses the "secsignerapi.email." namespace. There is no default, so the result is null
		// when unset.
		return getProperties().getProperty("secsignerapi.email.receiver");
	}

	public String getEmailSender() {
		// No default, so the result is null when unset.
		return getProperties().getProperty("secsignerapi.email.sender");
	}

	public SmtpHostPort getEmailSendTo() {
		// Parsed by the inherited getGeneralSmtpServer from the "secsignerapi.email.sendto" key.
		return getGeneralSmtpServer("secsignerapi.email.sendto");
	}

	public boolean isStopAfterSigning() {
		return isTrue("welroren.secarchive.stopaftersigning", false);
	}
	
	public boolean isRestoreSemaphoreIfCanceled() {
		// Defaults to true, unlike the other cancel-related flags. Both spellings of "canceled"
		// are accepted.
		return isTrue(new String[] {
				"welroren.secarchive.restoresemaphoreifcanceled", 
				"welroren.secarchive.restoresemaphoreifcancelled"}, 
				true);
	}
	
	public boolean isYieldStreamsToSecSigner() {
		return isTrue("welroren.secarchive.yieldstreamstosecsigner", false);
	}

	/**
	 * @return Name of the resource jar file.
	 * @throws IOException 
	 */
	@Override
	public String getResourceJarName() throws IOException {
		// Delegates with true to the inherited overload.
		return getResourceJarName(true);
	}


	/**
	 * @return Is the page selection controlled by the keyboard? 
	 */
	public boolean isKeyboardControlsPageSelection()
	{
		return isTrue("welroren.secarchive.keyboardcontrolspageselection", false);
	}

	/**
	 * @return Write a temporary signature file first? 
	 */ 
	public boolean isTempSignatureFileFirst() {
		return isTrue("welroren.secarchive.tempsignaturefilefirst", false);
	}
}
