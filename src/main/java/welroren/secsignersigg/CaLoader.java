package welroren.secsignersigg;

import java.sql.Connection;

/**
 * Interface to component that loads certification authorities.
 */
public interface CaLoader {

	boolean isEnabled();
	boolean isValid();
	/**
	 * Loads a chain validator for one signature context from the given database connection.
	 */
	CertificateChainValidator loadCa(Long context, Connection db);
}
