package welroren.secsignersigg;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigProv;
import welroren.user.bo.IdProfile;

public interface RemoteSignatureStateService {

	/**
	 * @return list of remote signature providers available to the session user.
	 * 
	 * @throws SQLException
	 * @throws ServiceException
	 */
	List<RemoteSigProv> getAvailableProviders()
			throws SQLException, SecSignerException;

	/**
	 * Provides data about the state of remote signature for the session user.
	 * 
	 * @param remoteSignatureTypeId
	 *            The signature type to be used
	 * @return Map containing the entries 'userremsigprovlist' (the providers
	 *         with their accounts and the session account),
	 *         'sealingremsigprovlist' (the providers supporting signature
	 *         type 17) and 'config' (the workflow configuration flags).
	 * 
	 * The data may be filtered by the passed remote signature type id.
	 * 
	 * @throws ServiceException
	 * @throws SQLException
	 * @throws RestException
	 */
	Map<String, Object> getProvidersState(Long remoteSignatureTypeId)
			throws SecSignerException, SQLException, SecResultException;

	/**
	 * @return a map with default values to check the identity verification
	 *         state of a session user or the data of an entered user.
	 */
	Map<String, Object> getDefaultIdentityState();

	/**
	 * Queries the Sign.me API for the identity state; the result is cached in the session.
	 */
	Map<String, Object> getSignmeIdentityState(RemoteSigProv identityVerifier,
			String identityId, boolean waitForCheckStatus)
			throws SecSignerException;

	Map<String, Object> getSwisscomIdentityState(
			RemoteSigProv identityVerifier, IdProfile profile)
			throws SecResultException, SQLException;

	/**
	 * Copies the state into the portal map and adds the computed flags. Returns whether the
	 * identity counts as identified.
	 */
	boolean mergeIdentityState(Map<String, Object> state,
			Map<String, Object> current, RemoteSigProv verifier);

	Map<String, Object> getAccountIdentityState(RemoteSigProv identityVerifier,
			RemSigProvAccnt account, IdProfile sessionUserProfile)
			throws SecResultException, SecSignerException, SQLException;

	Map<String, Object> getIdentityStateFromMap(Map<String, Object> map);

	Map<String, Object> getProviderDetails(RemoteSigProv prov);
}
