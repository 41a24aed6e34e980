package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 *  Base screen for the certificate management dialogs.
 *
 */
public abstract class SignerDialogBase extends AbstractScreen implements SignUnitChangeListener {

	private boolean enabled = true;
	private boolean signingCertAvailable;
	private boolean decryptCertAvailable;

	protected X509Cert signingCert;
	protected X509Cert encryptionCert;
	protected X509Cert decryptCert;

	private X509Cert utilCert;


	/**
	 * Initialize the class.
	 */
	@Override
	public void init() {
		refreshCertFlags();
		// The owner must be an AbstractProcessManager, or the cast throws. Registering makes this
		// screen receive sign-unit change events.
		AbstractProcessManager ourProcessMgr = (AbstractProcessManager) getOwner();
		ourProcessMgr.addListener(this);
	}


	/**
	 * Synchronized on this, the same monitor smartCardRemoved uses, so a refresh and a card
	 * removal don't interleave. If a lookup throws, the exception is logged and any flag not yet
	 * assigned keeps its previous value.
	 */
	private synchronized final void refreshCertFlags() {
		try {
			signingCertAvailable = getSigner().listSignatures() != null;
			decryptCertAvailable = getSigner().getSignUnit() != null;
		} catch (Exception e) {
			Logger.logException(e);
		}
	}



	public boolean isSigningCertAvailable() {
		return signingCertAvailable;
	}

	public boolean isDecryptCertAvailable() {
		return decryptCertAvailable;
	}


	/**
	 * @return True if the screen should be enabled.
	 */
	public boolean isEnabled() {
		return enabled;
	}


	public void setUtilCert(X509Cert utilityCert) {
		utilCert = utilityCert;
	}


	public X509Cert getUtilCert() {
		return utilCert;
	}


	public Signer getSigner() {
		return (Signer)super.getSecPkiClient();
	}


	/**
	 * Create the panel tree for all the screens of this screen (dialogs of workflows of one wizard page).
	 *
	 * @param dialogID Identifies the dialog to create the panels for.
	 *
	 * @return Panel for the specified dialog.
	 */
	@Override
	public SecDialogPanel createView(String dialogID) {

		// null and unknown dialog ids both give null; only unknown ids are logged.
		if (null == dialogID) {
			return null;
		}

		switch (dialogID) {
			case "SelectManageCerts" : return createSelectManageCertsDialog (dialogID);
			case "ManageCerts"       : return createManageCertsDialog (dialogID);
			case "PerformSigOcsp"    : return createPerformSigOcspDialog (dialogID);
			case "PerformUtilOcsp"   : return createPerformUtilOcspDialog (dialogID);
			case "PerformDecryptOcsp": return createPerformDecryptOcspDialog (dialogID);
			case "ShowSigCert"       : return createShowSigCertDialog (dialogID);
			case "ShowUtilCert"      : return createShowUtilCertDialog (dialogID);
			case "ShowDecryptCert"   : return createShowDecryptCertDialog (dialogID);
			case "AttributeCert"     : return createAttributeCertDialog (dialogID);
			// Card management is built by the "searchcard" screen; this screen only delegates to
			// it.
			case "ManageCard"        : return getOwner().findScreen("searchcard").createView(dialogID);
		}

		Logger.logInfo("Dialog-ID '" + dialogID + "' not defined in " + this);

		return null;
	}


	/**
	 * Create the select panel for the dialog workflow manage certificates.
	 *
	 * @param dialogID Identifies the dialog to create the panels for.
	 *
	 * @return Select panel for the specified certificate management dialog.
	 */
	public abstract SecDialogPanel createSelectManageCertsDialog(String dialogID);

	/**
	 * Create the panel for the dialog manage certificates.
	 *
	 * @param dialogID Identifies the dialog to create the panels for.
	 *
	 * @return Panel for the specified certificate management dialog.
	 */
	public abstract SecDialogPanel createManageCertsDialog(String dialogID);

	/**
	 * Create the panel for the dialog show signature certificate.
	 *
	 * @param dialogID Identifies the dialog to create the panels for.
	 *
	 * @return Panel for the specified certificate management dialog.
	 */
	public abstract SecDialogPanel createShowSigCertDialog(String dialogID);

	/**
	 * Create the panel for the dialog show utility certificate.
	 *
	 * @param dialogID Identifies the dialog to create the panels for.
	 *
	 * @return Panel for the specified certificate management dialog.
	 */
	public abstract SecDialogPanel createShowUtilCertDialog(String dialogID);

	/**
	 * Create the panel for the dialog show decryption certificate.
	 *
	 * @param dialogID Identifies the dialog to create the panels for.
	 *
	 * @return Panel for the specified certificate management dialog.
	 */
	public abstract SecDialogPanel createShowDecryptCertDialog(String dialogID);

	/**
	 * Create the panel for the dialog attribute certificate list.
	 *
	 * @param dialogID Identifies the dialog to create the panels for.
	 *
	 * @return Panel for the specified certificate management dialog.
	 */
	public abstract SecDialogPanel createAttributeCertDialog(String dialogID);

	/**
	 * Create the panel for the dialog check signature certificate status.
	 *
	 * @param dialogID Identifies the dialog to create the panels for.
	 *
	 * @return Panel for the specified certificate management dialog.
	 */
	public abstract SecDialogPanel createPerformSigOcspDialog(String dialogID);

	/**
	 * Create the panel for the dialog check utility certificate status.
	 *
	 * @param dialogID Identifies the dialog to create the panels for.
	 *
	 * @return Panel for the specified certificate management dialog.
	 */
	public abstract SecDialogPanel createPerformUtilOcspDialog(String dialogID);

	/**
	 * Create the panel for the dialog check decryption certificate status.
	 *
	 * @param dialogID Identifies the dialog to create the panels for.
	 *
	 * @return Panel for the specified certificate management dialog.
	 */
	public abstract SecDialogPanel createPerformDecryptOcspDialog(String dialogID);




	/**
	 * @see welroren.secsignersigg.SignUnitChangeListener#onSignUnitChanged(welroren.secsignersigg.SignUnit,
	 *      welroren.secsignersigg.AbstractCard, welroren.secsignersigg.SignerStatusCallback)
	 */
	@Override
	public void onSignUnitChanged(SignUnit signUnit, AbstractCard card, SignerStatusCallback callback) {
		refreshCertFlags();
	}

	@Override
	public void smartCardRemoved() {
		// Clears all certificate state under the same lock as refreshCertFlags.
		synchronized(this) {
			signingCert = null;
			encryptionCert = null;
			decryptCert = null;
			signingCertAvailable = false;
			decryptCertAvailable = false;
			utilCert = null;
		}
	}

	/**
	 * @param key Must not be empty; its upper case bytes are repeated to form the 8 byte key.
	 */
	public static AltCertificateParser encryptData(byte[] plainData, String key) throws SecSignerException {

		byte[] skey;
		// Upper-casing means keys that differ only in case give the same DES key. A null key
		// throws NullPointerException and an empty key throws ArrayIndexOutOfBoundsException at
		// the first copy. Both happen outside the try, so they are not wrapped.
		skey = key.toUpperCase().getBytes(StandardCharsets.UTF_8);

		byte[] datakey = new byte[8];
		int k = 0;
		// Cycles through the key bytes to fill 8 bytes, so "ab" gives ABABABAB. Only the first 8
		// bytes of a longer key are used.
		for (int i = 0; i < 8; i++) {
			datakey[i] = skey[k++];
			if (k == skey.length) {
				k = 0;
			}
		}

		DesEngine des = new DesEngine();
		try {
			des.initEncrypt(datakey);

			// Must be first block.
			byte[] block1 = { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
					(byte) 0xff };

			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			AesOutputStream bcos = new AesOutputStream(bo, des, false, false);
			bcos.write(block1);
			bcos.write(plainData);
			bcos.finish();

			byte[] attrCertData = bo.toByteArray();
			return new AltCertificateParser(attrCertData);
		} catch (Exception | OutOfMemoryError e) {
			// Every failure, including OutOfMemoryError, is logged and rethrown as
			// SecSignerException with the original message.
			Logger.logException(e);
			throw new SecSignerException(e.getMessage());
		}
	}

}
