package welroren.secsignersigg;

import java.sql.Connection;

/**
 * Supplies the certificate chain validators and OCSP checkers that signature verification uses.
 */
public interface VerifierFactory {

	/**
	 * @param trustAnchorId the trust anchor configuration, or null for the default
	 * @param connection the database connection, or null
	 * @return the chain validator
	 */
	CertificateChainValidator getProvider(Long trustAnchorId, Connection connection);

	/**
	 * @param connection the database connection, or null
	 * @return the OCSP checker
	 */
	OcspChecker createDbHandler(Connection connection);

	/**
	 * @return true if the certificate stack may be refreshed when a validation is undetermined
	 */
	boolean isCertStackRefreshEnabled();

	/**
	 * Load a newer certificate stack.
	 * @return true if a newer certificate stack has been loaded
	 */
	boolean downloadCertStack();
}
