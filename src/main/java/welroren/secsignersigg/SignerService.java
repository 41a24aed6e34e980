package welroren.secsignersigg;

import java.util.List;

/**
 * Interface fuer den Zugriff auf den Signaturdienst.
 */
public interface SignerService extends TlsSessionCacheHolder
{
	/**
	 * Liefert die Konfiguration des Signiersystems.
	 */
	public TlsClientSessionCache getSignerConfig();

	/**
	 * Liefert den Timeout fuer den Signierdienst.
	 */
	public int getTimeout();

	/**
	 * Liefert die Anzahl der Versuche fuer den Signierdienst.
	 */
	public int getRetries();

	/**
	 * Liefert den Schluesselhalter fuer den Signiervorgang.
	 */
	public ResourceJar getSigningKey();

	/**
	 * Liefert die Zertifikatskette.
	 */
	public List<byte[]> getCertificateChain();

	/**
	 * Uebergibt die zu signierenden Daten an den Signaturdienst.
	 *
	 * @param outProps Signaturdaten
	 * @param userID Nummer des Benutzers
	 * @param orgID Nummer der Organisation
	 * @param toSignProps optionale Angaben fuer die Signatur
	 * @exception SecSignerException bei Fehler
	 */
	public void submitSignature(
			SignedData outProps,
			Long userID,
			Long orgID,
			String toSignProps)
	throws SecSignerException;
}
