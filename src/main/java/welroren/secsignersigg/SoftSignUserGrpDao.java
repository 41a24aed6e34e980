/*
 * Reads and writes the links between soft sign units (seals) and user groups by query-by-example
 * on SoftSignUserGrp. saveSealLinks turns a map of per-seal flags into inserts, updates or
 * deletes, and looks up the stored link with findByUnitAndGroup before deciding. getLinkedSeals
 * reads a group's links, loads each linked SoftSignUnit and builds one property map per seal.
 * getLinkedSealsForGroups merges those maps over several groups.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SoftSignUnit;
import welroren.workflow.bo.SoftSignUserGrp;

public class SoftSignUserGrpDao extends BaseDao<SoftSignUserGrp> {

    public SoftSignUserGrpDao(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected SoftSignUserGrp createBo() {
        return new SoftSignUserGrp();
    }

    public List<SoftSignUserGrp> findByUserGroupId(Long groupID, Connection connection) {
        SoftSignUserGrp softSignUserGrp = new SoftSignUserGrp();
        softSignUserGrp.setUserGroupId(groupID);

        // A SQLException is logged and becomes an empty list, so callers cannot tell a failed read
        // from a group with no links.
        try {
            return findByExample(softSignUserGrp, connection);
        } catch (SQLException e) {
            Logger.error("Error while retrieving SoftSignUnits linked to given groupID" + groupID +
                    " from DB: " + e.getMessage());
            return Collections.emptyList();
        }
    }

    public SoftSignUserGrp findByUnitAndGroup(Long softSignUnitId, Long groupID, Connection connection) throws SecSignerException, SQLException {
        SoftSignUserGrp softSignUserGrp = new SoftSignUserGrp();
        softSignUserGrp.setSoftSignUnitId(softSignUnitId);
        softSignUserGrp.setUserGroupId(groupID);

        List<SoftSignUserGrp> list = findByExample(softSignUserGrp, connection);

        // Zero rows give null and one row is returned; two or more rows for the same unit and
        // group raise SecSignerException.
        if (list.isEmpty()) {
            return null;
        } else if (list.size() == 1) {
            return list.get(0);
        } else {
            throw new SecSignerException(115,
                    "Found " + list.size() + " SoftSignUserGrp objects for softSignUnitID '" +
                            softSignUnitId + "' and groupID '" + groupID + "'. Only one expected.");
        }
    }

    public void saveSealLinks(@NotNull Map<String, Object> sealData, @NotNull Long groupID, Connection connection) throws SecSignerException, SQLException, BoException {
        Objects.requireNonNull(sealData, "Given seals map must not be null.");
        Objects.requireNonNull(groupID, "Given user group ID must not be null.");

        // Keys are seal IDs as decimal text, so a non-numeric key throws NumberFormatException.
        // Writes for earlier keys are already done when a later key fails.
        for (String sealIdStr : sealData.keySet()) {
            Long softSignUnitId = Long.parseLong(sealIdStr);
            SoftSignUserGrp softSignUserGrp = findByUnitAndGroup(softSignUnitId, groupID, connection);

            Object sealDataObj = sealData.get(sealIdStr);
            if (sealDataObj instanceof Map) {
                Map<?, ?> sealDataMap = (Map<?, ?>) sealDataObj;
                // Keys must all be strings and values all Boolean; an empty map passes, because
                // allMatch is true on an empty stream.
                boolean isValidMap = sealDataMap.keySet().stream().allMatch(key -> key instanceof String) &&
                        sealDataMap.values().stream().allMatch(value -> value instanceof Boolean);

                if (isValidMap) {
                    Map<String, Boolean> sealProperties = (Map<String, Boolean>) sealDataObj;
                    // With no stored link, a row is inserted only when linked is true, and main
                    // defaults to false. For example, {linked=true} for seal 7 inserts unit 7 with
                    // main=false, while {linked=false} does nothing.
                    if (softSignUserGrp == null) {
                        if (sealProperties.containsKey("linked") && true == sealProperties.get("linked")) {
                            softSignUserGrp = new SoftSignUserGrp();
                            softSignUserGrp.setUserGroupId(groupID);
                            softSignUserGrp.setSoftSignUnitId(softSignUnitId);
                            softSignUserGrp.setMain(sealProperties.getOrDefault("main", false));

                            save(softSignUserGrp, connection);
                        }
                    } else {
                        // A stored link needs both keys. linked=false deletes it; otherwise it is
                        // written only when main differs. For example, a stored main=false with
                        // {linked=true, main=true} sets main to true.
                        if (sealProperties.containsKey("linked") && sealProperties.containsKey("main")) {
                            if (false == sealProperties.get("linked")) {
                                deleteByBo(softSignUserGrp, connection);
                            } else if (!softSignUserGrp.getMain().equals(sealProperties.get("main")) || !sealProperties.get("linked")) {
                                softSignUserGrp.setMain(sealProperties.get("main"));
                                updateBoDefault(softSignUserGrp, connection);
                            }
                        } else {
                            throw new SecSignerException("Seal data must contain 'linked' and 'main' keys.");
                        }
                    }
                } else {
                    // A map with wrong key or value types is skipped and the loop moves on to the
                    // next seal.
                    System.out.println("Invalid map structure for seal ID: " + sealIdStr);
                }
            } else {
                // A value that is not a map ends the call with IllegalArgumentException.
                throw new IllegalArgumentException("Given seal data must be of type Map.");
            }
        }
    }

    public Map<Long, Map<String, Object>> getLinkedSeals(@NotNull Long groupID, RequestContext ctx, Connection connection) {
        Objects.requireNonNull(groupID, "Given user group ID must not be null.");

        try {
            List<SoftSignUserGrp> softSignUserGrpList = findByUserGroupId(groupID, connection);
            Map<Long, Map<String, Object>> linkedSealsProperties = new HashMap<>();

            for (SoftSignUserGrp softSignUserGrp : softSignUserGrpList) {
                SoftSignUnit softSignUnit = new SoftSignUnitDao(ctx, null).findById(softSignUserGrp.getSoftSignUnitId(), connection);

                // subject and valid come from the context's soft sign unit info, active comes from
                // the unit, and main comes from the link row.
                Map<String, Object> properties = new HashMap<>();
                properties.put("subject", ctx.getSoftSignUnitInfo().getSealName(softSignUnit));
                properties.put("valid", ctx.getSoftSignUnitInfo().isSealValid(softSignUnit));
                properties.put("active", softSignUnit.isActive());
                properties.put("main", softSignUserGrp.getMain());

                linkedSealsProperties.put(softSignUserGrp.getSoftSignUnitId(), properties);
            }

            return linkedSealsProperties;
        } catch (SecSignerException | SQLException e) {
            Logger.error("Error while retrieving linked seals for user group ID " + groupID + " from DB: " + e.getMessage());
            return Collections.emptyMap();
        }
    }

    public Map<Long, Map<String, Object>> getLinkedSealsForGroups(@NotNull List<Long> userGroupIds, RequestContext ctx, Connection connection) {
        Objects.requireNonNull(userGroupIds, "Given user group list must not be null.");

        Map<Long, Map<String, Object>> allLinkedSeals = new HashMap<>();

        if (userGroupIds.isEmpty()) {
            return allLinkedSeals;
        }

        // putAll keys by seal ID, so a seal linked to several groups keeps the properties of the
        // last such group in the list. For example, seal 5 is main in group 1 and not main in
        // group 2; with the list [1, 2] it ends with main=false.
        for (Long userGroupId : userGroupIds) {
            Map<Long, Map<String, Object>> linkedSeals = getLinkedSeals(userGroupId, ctx, connection);
            allLinkedSeals.putAll(linkedSeals);
        }

        return allLinkedSeals;
    }

}
