/*
 * Reads and writes each organisation's eID configuration row, and derives URLs, private keys and
 * the usable config type from it. findConfig, save, the delete methods and updateConfigType all
 * look up or count rows by orgId before reading or writing. The row holds two variants:
 * eID-Service, which uses a SAML receiver URL and two encrypted private keys, and AusweisIdent,
 * which uses OIDC client fields. configTypeSelect picks one of the two, and getConfigType reports
 * that choice only when the chosen variant's fields are all set.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.EidConfig;

public class EidConfigService extends BaseDao<EidConfig> {

	public EidConfigService(RequestContext c, DaoConfig session) {
		super(c, session);
	}

	@Override
	@NotNull
	protected EidConfig createBo() {
		return new EidConfig();
	}

	@NotNull
	public EidConfig getConfig(@NotNull Long orgId, @NotNull Connection conn) throws SecSignerException, SQLException {
		// Passing isAutoCreate=true means a missing row yields an unsaved default object rather
		// than null. The call still throws SecSignerException when the org has more than one row.
		EidConfig result = findConfig(orgId, true, conn);
		Objects.requireNonNull(result, "eID config is null");
		return result;
	}

	/**
	 * Returns the org's single row. With no row it returns null, or with isAutoCreate a new
	 * EidConfig that is not persisted; callers must pass it to save to store it. Two or more rows
	 * throw instead of one being picked.
	 */
	@Nullable
	public EidConfig findConfig(@NotNull Long orgId, boolean isAutoCreate, @NotNull Connection conn) throws SecSignerException, SQLException {
		Objects.requireNonNull(orgId, "Cannot get eID settings for an orgid because orgid is null!");
		EidConfig query = new EidConfig();
		query.setOrgId(orgId);
		List<EidConfig> result = findByExample(query, conn);
		if (result.isEmpty()) {
			if (isAutoCreate) {
				EidConfig newEidConfig = new EidConfig();
				newEidConfig.setOrgId(orgId);
				// The default selection 1 is the eID-Service variant, going by getConfigType and
				// EidConfigTypeService.getTypeName.
				newEidConfig.setConfigTypeSelect(Long.valueOf(1L));
				return newEidConfig;
			} else {
				return null;
			}
		} else if (result.size() > 1) {
			throw new SecSignerException(
				"Found " + result.size() + " entries in EidConfig for orgid '" + orgId + "'. Must be exactly 1!");
		} else {
			return result.get(0);
		}
	}

	/**
	 * save and updateConfigType both create rows through this override, which calls saveBoFlagged
	 * with flag false.
	 */
	@Override
	public void insert(BusinessObject b, Connection connection)
		throws SecSignerException, LengthLimitException, SQLException {
		saveBoFlagged(b, connection, false);
	}

	/**
	 * Upsert keyed on orgId. With no matching row the object is inserted; otherwise updateWhere
	 * writes its values into the rows with that orgId. A null BO throws NullPointerException and a
	 * null orgId throws SecSignerException, both before any query.
	 */
	public void save(@NotNull EidConfig eidConfig, @NotNull Connection conn)
		throws SecSignerException, SQLException, LengthLimitException, BoException {
		Objects.requireNonNull(eidConfig, "Can't set eID Config because the BO is null");
		if (eidConfig.getOrgId() == null) {
			throw new SecSignerException("Cannot update eID config for an orgid because orgid is null!");
		}
		EidConfig query = new EidConfig();
		query.setOrgId(eidConfig.getOrgId());
		List<EidConfig> result = findByExample(query, conn);
		if (result.isEmpty()) {
			insert(eidConfig, conn);
		} else {
			updateWhere(eidConfig, query, conn);
		}
	}

	public static String getMetadataUrl(@NotNull EidConfig eidConfig) {
		// Plain string concatenation, so a null receiver URL yields the text "null?metadata=true".
		return eidConfig.getSamlReqReceiverUrl() + "?metadata=true";
	}

	/**
	 * Uses the explicit issuerUrl when set, otherwise the org's base URL; getResponseUrl does the
	 * same with oidcIssuerUrl.
	 */
	@NotNull
	public static String getRequestUrl(@NotNull EidConfig eidConfig) {
		if (eidConfig.getIssuerUrl() != null) {
			return eidConfig.getIssuerUrl();
		} else {
			return OrgConfigDao.getBaseUrl(eidConfig.getOrgId());
		}
	}

	@NotNull
	public static String getResponseUrl(@NotNull EidConfig eidConfig) {
		if (eidConfig.getOidcIssuerUrl() != null) {
			return eidConfig.getOidcIssuerUrl();
		} else {
			return OrgConfigDao.getBaseUrl(eidConfig.getOrgId());
		}
	}

	@NotNull
	public static String getOidcResponseUrl(@NotNull EidConfig eidConfig) {
		// Example: with oidcIssuerUrl unset and base URL B, the result is B + "/eIdOidcResponse".
		return getResponseUrl(eidConfig) + "/" + "eIdOidcResponse";
	}

	/**
	 * Parses the stored encrypted key info, unlocked with a password made of a fixed prefix plus
	 * the orgId, so the password differs per org. Parse, I/O and check failures are logged and
	 * rethrown as SecResultException with status 500.
	 */
	public static KeyFilter loadRequestSigningKey(@NotNull EidConfig eidConfig) throws SecResultException {
		try {
			return PrivateKeyInfoCrypto.parseKeyData(PrivateKeyInfoCrypto.parseEncryptedKeyInfo(
				new ByteArrayInputStream(eidConfig.getReqSigningPrivKey()),
				"<REQUEST_KEY_PASSWORD_PREFIX>" + eidConfig.getOrgId()));
		} catch (ParseException | IOException | SecSignerCheckException e) {
			Logger.logException(e);
			throw new SecResultException("Can't read SAML request signing key from DB", 500);
		}
	}

	/**
	 * Same steps as loadRequestSigningKey, but for respDecrypPrivKey with its own password prefix.
	 */
	public static KeyFilter loadResponseDecryptionKey(@NotNull EidConfig eidConfig) throws SecResultException {
		try {
			return PrivateKeyInfoCrypto.parseKeyData(PrivateKeyInfoCrypto.parseEncryptedKeyInfo(
				new ByteArrayInputStream(eidConfig.getRespDecrypPrivKey()),
				"<RESPONSE_KEY_PASSWORD_PREFIX>" + eidConfig.getOrgId()));
		} catch (ParseException | IOException | SecSignerCheckException e) {
			Logger.logException(e);
			throw new SecResultException("Can't read SAML response decryption key from DB", 500);
		}
	}

	/**
	 * Type 1 needs the SAML receiver URL and both private keys; type 2 needs the OIDC client id,
	 * secret and endpoint. Example: configTypeSelect 2 with oidcEndpoint unset returns null, even
	 * when every eID-Service field is filled.
	 */
	public static Long getConfigType(@Nullable EidConfig eidConfig) {
		if (eidConfig == null) {
			return null;
		} else if (eidConfig.getConfigTypeSelect().intValue() == 1 && isEidServiceComplete(eidConfig)) {
			return 1L;
		} else if (eidConfig.getConfigTypeSelect().intValue() == 2 && isAusweisIdentComplete(eidConfig)) {
			return 2L;
		} else {
			return null;
		}
	}

	private static boolean isEidServiceComplete(@NotNull EidConfig eidConfig) {
		return eidConfig.getSamlReqReceiverUrl() != null
			&& eidConfig.getReqSigningPrivKey() != null
			&& eidConfig.getRespDecrypPrivKey() != null;
	}

	private static boolean isAusweisIdentComplete(@NotNull EidConfig eidConfig) {
		return eidConfig.getOidcClientId() != null
			&& eidConfig.getOidcClientSecret() != null
			&& eidConfig.getOidcEndpoint() != null;
	}

	/**
	 * Clears the eID service fields of the org's EidConfig row, if there is exactly one.
	 */
	public void deleteEidService(@NotNull Long orgId, @NotNull Connection conn)
		throws SecResultException, SQLException, LengthLimitException, SecSignerException, BoException {
		Objects.requireNonNull(orgId, "Cannot delete eID service config for an orgid because orgid is null!");
		EidConfig filter = new EidConfig();
		filter.setOrgId(orgId);
		// The purge runs only when exactly one row exists; zero or several rows log a warning and
		// change nothing.
		long cnt = countBo(filter, conn);
		if (cnt == 1L) {
			EidConfig toPurge = new EidConfig();
			// Names the eID-Service columns the update writes from this otherwise empty object;
			// the OIDC columns and configTypeSelect are not in the list.
			toPurge.setSelectedAttributes(new String[] {"reqSigningPrivKey", "respDecrypPrivKey", "samlReqReceiverUrl", "issuerUrl"});
			long updateCount = updateWhere(toPurge, filter, conn);
			// Any update count other than 1 becomes a SecResultException with status 500.
			if (updateCount == 1L) {
				Logger.logTrace("Deleted eID Service config for orgId " + orgId);
			} else {
				throw new SecResultException("Can't delete eID service config from db because updateCount is " + updateCount, 500);
			}
		} else {
			Logger.logWarning("Can't delete eID service config for orgId " + orgId + " because there are " + cnt + " EidConfig rows.");
		}
	}

	/**
	 * Clears the AusweisIdent fields of the org's EidConfig row, if there is exactly one.
	 */
	public void deleteAusweisIdent(@NotNull Long orgId, @NotNull Connection conn)
		throws SecResultException, SQLException, LengthLimitException, SecSignerException, BoException {
		Objects.requireNonNull(orgId, "Cannot delete eID AusweisIDent config for an orgid because orgid is null!");
		EidConfig filter = new EidConfig();
		filter.setOrgId(orgId);
		long cnt = countBo(filter, conn);
		if (cnt == 1L) {
			EidConfig toPurge = new EidConfig();
			// Mirror of deleteEidService for the OIDC columns; it includes oidcIssuerUrl, so
			// getResponseUrl falls back to the base URL once that column is cleared.
			toPurge.setSelectedAttributes(new String[] {"oidcEndpoint", "oidcClientId", "oidcClientSecret", "oidcIssuerUrl"});
			long updateCount = updateWhere(toPurge, filter, conn);
			if (updateCount == 1L) {
				Logger.logTrace("Deleted AusweisIdent config for orgId " + orgId);
			} else {
				throw new SecResultException("Can't delete AusweisIdent config from db because updateCount is " + updateCount, 500);
			}
		} else {
			Logger.logWarning("Can't delete AusweisIdent config for orgId " + orgId + " because there are " + cnt + " EidConfig rows.");
		}
	}

	/**
	 * Sets the selected config type, creating the org's EidConfig row if there is not exactly one.
	 */
	public void updateConfigType(@NotNull Long orgId, @NotNull Long newConfigType, @NotNull Connection conn)
		throws SecResultException, SecSignerException, SQLException, BoException {
		Objects.requireNonNull(orgId, "Cannot update eID config type for an orgid because orgid is null!");
		// Only 1 and 2 are accepted; any other value throws SecResultException before the database
		// is touched.
		if (newConfigType != null && (newConfigType.intValue() == 1
			|| newConfigType.intValue() == 2)) {
			EidConfig filter = new EidConfig();
			filter.setOrgId(orgId);
			// With exactly one row, only configTypeSelect is written. With any other count, a new
			// row carrying this orgId and type is inserted.
			if (countBo(filter, conn) == 1L) {
				EidConfig newValue = new EidConfig();
				newValue.setConfigTypeSelect(newConfigType);
				long updateCount = updateWhere(newValue, filter, conn);
				if (updateCount == 1) {
					Logger.logTrace("Changed selected eID config type for orgId " + orgId);
				} else {
					throw new SecResultException("Can't change eID config type because updateCount is " + updateCount, 500);
				}

			} else {
				EidConfig newEidConfig = new EidConfig();
				newEidConfig.setConfigTypeSelect(newConfigType);
				newEidConfig.setOrgId(orgId);
				insert(newEidConfig, conn);
				Logger.logTrace("Changed selected eID config type for orgId " + orgId);
			}
		} else {
			throw new SecResultException("Can't update eID config type because it's unknown", 500);
		}
	}

	/**
	 * Writes the values into the rows that match the filter.
	 *
	 * @return the number of rows updated
	 */
	private long updateWhere(EidConfig values, EidConfig filter, Connection conn)
		throws SecSignerException, SQLException, BoException {
		try {
			// The filter goes first and the values second; a DatabaseException is rewrapped as
			// SecSignerException with its message.
			return update(filter, values, conn);
		} catch (DatabaseException e) {
			throw new SecSignerException("Could not update the eID settings: " + e.getMessage(), e);
		}
	}
}
