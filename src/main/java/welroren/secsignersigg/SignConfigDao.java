package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.SignConfig;

/**
 * sign configuration
 */
public class SignConfigDao
        extends BaseDao<SignConfig> {

   /**
    * Constructor
    */
   public SignConfigDao(RequestContext context, DaoConfig session) {
      super(context, session);
   }

   @Override
   protected SignConfig createBo() {
      return new SignConfig();
   }

   /**
    * Gets all sign configs for the given org.
    *
    * @param orgId Org ID to get the sign configs for
    * @return the list of sign configs
    * @throws SecSignerException when parameters are null
    * @throws SQLException on database error
    */
   @NotNull
   public List<SignConfig> findByOrgId(Long orgId, Connection connection)
           throws SQLException, SecSignerException {
      if (orgId == null)
         throw new SecSignerException("Cannot get sign configs for org. OrgID is null.");

      SignConfig signConfig = new SignConfig();
      signConfig.setOrgId(orgId);
      return findByExample(signConfig, connection);
   }

   /**
    * Gets the given sign config, if existing.
    *
    * @param signConfigId ID to get the sign config for
    * @param orgId Org ID to get the sign configs for
    * @return the sign config or null
    * @throws SecSignerException when parameters are null or more than 1 sign configs have been found
    * @throws SQLException on database error
    */
   public SignConfig findByIdAndOrgId(Long signConfigId, Long orgId, Connection connection)
           throws SecSignerException, SQLException {
      if (signConfigId == null)
         throw new SecSignerException("Cannot get sign config. SignConfig ID is null.");

      if (orgId == null)
         throw new SecSignerException("Cannot get sign config with ID '" + signConfigId + "'. OrgID is null.");

      SignConfig signConfig = new SignConfig();
      signConfig.setOrgId(orgId);
      signConfig.setId(signConfigId);
      List<SignConfig> list = findByExample(signConfig, connection);

      if (list.isEmpty())
         return null;

      // More than one row for one ID means the data is inconsistent, so this throws instead of
      // picking a row.
      if (list.size() > 1)
         throw new SecSignerException("Found " + list.size() + " entries in SignConfig for signconfig ID '" + signConfigId +
                 "' and org ID '" + orgId + "'. Must be exactly 1!");

      return list.get(0);
   }

   /**
    * Gets the sign config with the given short name for the given org, if existing.
    * If more than one matches, the first one is returned.
    *
    * @param shortName Short name to get the sign config for
    * @param orgId Org ID to get the sign configs for
    * @return the sign config or null
    * @throws SecSignerException when the short name is null or empty or the org ID is null
    * @throws SQLException on database error
    */
   public SignConfig findByShortNameAndOrgId(String shortName, Long orgId, Connection connection)
           throws SecSignerException, SQLException {
      if (StringUtil.isNullOrEmpty(shortName))
         throw new SecSignerException("Cannot get sign config for short name. SignConfig short name is null or empty.");

      if (orgId == null)
         throw new SecSignerException("Cannot get sign config with short name '" + shortName + "'. OrgID is null.");

      SignConfig signConfig = new SignConfig();
      signConfig.setOrgId(orgId);
      signConfig.setShortName(shortName);
      List<SignConfig> list = findByExample(signConfig, connection);

      if (list.isEmpty())
         return null;

      // Short names are not taken as unique; duplicates only log a warning, and the first row in
      // query order is returned.
      if (list.size() > 1)
         Logger.warning("Found " + list.size() + " entries in SignConfig for signconfig short name '" + shortName +
                 "' and org ID '" + orgId + "'. Will get the first.");

      return list.get(0);
   }

}
