/*
 * Exposes an organisation's duplicate-check configuration over REST. GET starts from a fixed,
 * ordered list of fifteen IdProfile column names, all set to false. It then marks each column
 * found among the stored items and derives the enabled and ignore-null flags from them. POST
 * deletes the stored configuration and, only when enable-duplicate-check is true, inserts a new
 * one plus one item for each posted IdProfile.* parameter whose value parses as true. DELETE is
 * rejected.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.DuplCheckConf;
import welroren.user.bo.DuplCheckItem;

public class DuplicateCheckResource extends RestRequest {

    @Override
    protected void doGet(RequestContext ctx, Connection conn) throws SQLException, SecSignerException, SecResultException {
        //  Get duplicate check configuration
        if (this.isUsingRestDefaults()) {
            throw wrongParameterCount();
        } else {
            if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.DuplicateCheck.getDuplicateCheckConfiguration", ctx, conn)) {
                throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get duplicate check configuration.", 403);
            }
            Long orgId = getSessionOrgId();
            // A missing session org is reported as a 500 server error rather than as a client
            // error.
            if (orgId == null) {
                throw new SecResultException("Cannot get duplicate check entries. OrgId is null.", 500);
            }
            Logger.logInfo("Get duplicate check config for org " + orgId + " by user " + permissionChecker.getUserName());

            // LinkedHashMap keeps the columns in this order in the response. The keys also act as
            // the list of known names that stored items are checked against below.
            Map<String, Object> dupCheckItems = new LinkedHashMap<>();
            dupCheckItems.put("IdProfile.title", Boolean.FALSE);
            dupCheckItems.put("IdProfile.nobilityTitle", Boolean.FALSE);
            dupCheckItems.put("IdProfile.firstName", Boolean.FALSE);
            dupCheckItems.put("IdProfile.middleName", Boolean.FALSE);
            dupCheckItems.put("IdProfile.lastName", Boolean.FALSE);
            dupCheckItems.put("IdProfile.birthDate", Boolean.FALSE);
            dupCheckItems.put("IdProfile.birthPlace", Boolean.FALSE);
            dupCheckItems.put("IdProfile.birthCountry", Boolean.FALSE);
            dupCheckItems.put("IdProfile.emailAddress", Boolean.FALSE);
            dupCheckItems.put("IdProfile.address1", Boolean.FALSE);
            dupCheckItems.put("IdProfile.address2", Boolean.FALSE);
            dupCheckItems.put("IdProfile.city", Boolean.FALSE);
            dupCheckItems.put("IdProfile.zip", Boolean.FALSE);
            dupCheckItems.put("IdProfile.state", Boolean.FALSE);
            dupCheckItems.put("IdProfile.country", Boolean.FALSE);

            // These all-false values are what the client receives when no configuration, or no
            // items, are stored.
            Map<String, Object> returnValue = new LinkedHashMap<>();
            returnValue.put("enabled", Boolean.FALSE);
            returnValue.put("profileupdate", Boolean.FALSE);
            returnValue.put("ignorenullvalues", Boolean.FALSE);
            returnValue.put("items", dupCheckItems);

            DuplCheckConfDao duplCheckConfDao = new DuplCheckConfDao(ctx, getIdentityProvider());
            DuplCheckConf dbDuplCheckConf = duplCheckConfDao.getConfigByOrgId(getSessionOrgId(), conn);
            if (dbDuplCheckConf == null) {
                Logger.logTrace("Did not find a duplicate check config for org '" + orgId + "'.");
            } else {
                List<DuplCheckItem> dbDuplCheckItems = dbDuplCheckConf.getDuplicateCheckItems();
                if (dbDuplCheckItems == null || dbDuplCheckItems.isEmpty()) {
                    Logger.logTrace("Found a duplicate check config for org '" + orgId + "' but no corresponding duplicate check items.");
                } else {
                    boolean isEnabled = false;
                    boolean ignoreNullValues = false;
                    for (DuplCheckItem dbDuplCheckItem : dbDuplCheckItems) {
                        // ignoreNullValues is OR-ed across items, so items flagged false, true and
                        // false report true.
                        ignoreNullValues |= dbDuplCheckItem.getIgnoreNullValues();
                        // An unknown column name only gets a warning. enabled is therefore derived
                        // rather than stored: it becomes true only when at least one stored column
                        // matches a known name.
                        if (dupCheckItems.get(dbDuplCheckItem.getColumnName()) == null) {
                            Logger.logWarning("Duplicate check item from database '" + dbDuplCheckItem.getColumnName() + "' is not valid.");
                        } else {
                            isEnabled = true;
                            dupCheckItems.put(dbDuplCheckItem.getColumnName(), Boolean.TRUE);
                        }
                    }
                    returnValue.put("enabled", isEnabled);
                    returnValue.put("profileupdate", dbDuplCheckConf.getProfileUpdate());
                    returnValue.put("ignorenullvalues", ignoreNullValues);
                    returnValue.put("items", dupCheckItems);
                }
            }
            result = returnValue;
        }
    }

    @Override
    protected void doPost(RequestContext ctx, Connection conn) throws SQLException, SecSignerException, SecResultException {
        //  Store/update duplicate check configuration
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.DuplicateCheck.updateDuplicateCheckConfiguration", ctx, conn)) {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update duplicate check configuration.", 403);
        }
        Logger.logInfo("Update duplicate check configuration.");
        if (this.isUsingRestDefaults()) {
            throw wrongParameterCount();
        } else {
            Long orgId = getSessionOrgId();
            if (orgId == null) {
                throw new SecResultException("Cannot update duplicate check entries. OrgId is null.", 500);
            }

            // Delete existing DuplCheckConf in the database

            DuplCheckConfDao duplCheckConfDao = new DuplCheckConfDao(ctx, getIdentityProvider());
            // The old configuration is removed first. An enable-duplicate-check value other than a
            // case-insensitive "true" therefore leaves the org with nothing stored, which GET
            // reports as all false.
            duplCheckConfDao.deleteByOrgId(orgId, conn);

            boolean enableDuplicateCheck = Boolean.parseBoolean(getFirstParamValue("enable-duplicate-check"));
            if (enableDuplicateCheck) {
                DuplCheckConf dupCheckConf = new DuplCheckConf();
                dupCheckConf.setOrgId(orgId);
                // Boolean.valueOf gives false for a null value or any value other than a
                // case-insensitive "true".
                dupCheckConf.setProfileUpdate(Boolean.valueOf(getFirstParamValue("enable-duplicate-check-profile")));
                dupCheckConf.setDateChanged(new Date());
                dupCheckConf.setModifiedBy(getSessionUserIdId());
                try {
                    // The items below take their configuration ID from dupCheckConf.getId(), read
                    // after this insert.
                    duplCheckConfDao.insert(dupCheckConf, conn);
                } catch (BoException ex) {
                    throw new SecResultException("Cannot insert updated duplicate check config: " + ex.getMessage(), 500, ex);
                }

                DuplCheckItemDao duplCheckItemDao = new DuplCheckItemDao(ctx, getIdentityProvider());
                // One posted ignore-null-values flag is copied to every item; GET later ORs them
                // back into a single value.
                Boolean ignoreNullValues = Boolean.valueOf(getFirstParamValue("ignore-null-values"));
                for (String columnName : getParams().keySet()) {
                    // Any key starting with IdProfile. is stored as posted, without being checked
                    // against the fifteen names GET knows. GET warns about unknown names and skips
                    // them.
                    if (columnName.startsWith("IdProfile.") && Boolean.parseBoolean(getFirstParamValue(columnName))) {
                        DuplCheckItem dupCheckItem = new DuplCheckItem();
                        dupCheckItem.setDuplCheckConfId(dupCheckConf.getId());
                        dupCheckItem.setColumnName(columnName);
                        dupCheckItem.setIgnoreNullValues(ignoreNullValues);
                        try {
                            duplCheckItemDao.insert(dupCheckItem, conn);
                        } catch (BoException ex) {
                            Logger.logExceptionWithMessage(ex, "Cannot insert entry '" + columnName + "' into table DuplicateCheck");
                            throw new SecResultException("Cannot insert entry '" + columnName + "' into table DuplicateCheck: " + ex.getMessage(), 500, ex);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void doDelete(RequestContext ctx, Connection conn) throws SecResultException {
        throw methodNotAllowed();
    }

    @Override
    protected Set<Integer> allowedMethods() {
        return methodsGetPostPut;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StringBuilder createHtml() {
        return null;
    }
}
