package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.SealConfig;

/**
 * seal configuration
 */
public class SealConfigDao extends BaseDao<SealConfig> {

    public SealConfigDao(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected SealConfig createBo() {
        return new SealConfig();
    }

    /**
     * Gets all seal configs for the given org.
     *
     * @param orgId Org ID to get the seal configs for
     * @return the list of seal configs
     * @throws SecSignerException when parameters are null
     * @throws SQLException       on database error
     */
    @NotNull
    public List<SealConfig> findByOrgId(Long orgId, Connection connection) throws SQLException, SecSignerException {
        if (orgId == null)
            throw new SecSignerException("Cannot get seal configs for org. OrgID is null.");

        SealConfig sealConfig = new SealConfig();
        sealConfig.setOrgId(orgId);
        return findByExample(sealConfig, connection);
    }

    /**
     * Gets the given seal config, if existing.
     *
     * @param sealConfigId ID to get the seal config for
     * @param orgId        Org ID to get the seal configs for
     * @return the seal config or null
     * @throws SecSignerException when parameters are null or more than 1 seal configs have been found
     * @throws SQLException       on database error
     */
    public SealConfig findByIdAndOrgId(Long sealConfigId, Long orgId, Connection connection) throws SecSignerException, SQLException {
        if (sealConfigId == null)
            throw new SecSignerException("Cannot get seal config. SealConfig ID is null.");

        if (orgId == null)
            throw new SecSignerException("Cannot get seal config with ID '" + sealConfigId + "'. OrgID is null.");

        SealConfig sealConfig = new SealConfig();
        sealConfig.setOrgId(orgId);
        sealConfig.setId(sealConfigId);
        List<SealConfig> list = findByExample(sealConfig, connection);

        if (list.isEmpty())
            return null;

        // More than one row for one ID means the data is inconsistent, so this throws instead of
        // picking a row.
        if (list.size() > 1)
            throw new SecSignerException("Found " + list.size() + " entries in SealConfig for sealconfig ID '" + sealConfigId +
                    "' and org ID '" + orgId + "'. Must be exactly 1!");

        return list.get(0);
    }

    /**
     * Gets the seal config with the given short name for the given org, if existing.
     * If more than one matches, the first one is returned.
     *
     * @param shortName Short name to get the seal config for
     * @param orgId     Org ID to get the seal configs for
     * @return the seal config or null
     * @throws SecSignerException when the short name is null or empty or the org ID is null
     * @throws SQLException       on database error
     */
    public SealConfig findByShortNameAndOrgId(String shortName, Long orgId, Connection connection) throws SecSignerException, SQLException {
        // An empty short name is rejected as well, since it cannot identify a config.
        if (StringUtil.isNullOrEmpty(shortName))
            throw new SecSignerException("Cannot get seal config for short name. SealConfig short name is null.");

        if (orgId == null)
            throw new SecSignerException("Cannot get seal config with short name '" + shortName + "'. OrgID is null.");

        SealConfig sealConfig = new SealConfig();
        sealConfig.setOrgId(orgId);
        sealConfig.setShortName(shortName);
        List<SealConfig> list = findByExample(sealConfig, connection);

        if (list.isEmpty())
            return null;

        // Short names are not taken as unique; duplicates only log a warning, and the first row in
        // query order is returned.
        if (list.size() > 1)
            Logger.warning("Found " + list.size() + " entries in SealConfig for sealconfig short name '" + shortName +
                    "' and org ID '" + orgId + "'. Will get the first.");

        return list.get(0);
    }

}
