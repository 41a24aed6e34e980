package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflActionOption;

/**
 * Business logic for WflActionOption.
 */
public class WflActionOptionDao
        extends BaseDao<WflActionOption> {

    /**
     * Creates a {@code WflActionOptionDao} instance.
     *
     * @param context the context to use.
     * @param session the session to use.
     */
    public WflActionOptionDao(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected WflActionOption createBo() {
        return new WflActionOption();
    }

    /**
     * Gets all WorkflAccessType and SigApprovals for the given WorkflowAction.
     *
     * @param workflowActionId ID of the WorkflowAction whose options shall be got.
     * @param conn DB connection to work with.
     * @return A list of all WflActionOption objects for the given WorkflowAction.
     * @throws SQLException on database error.
     */
    @NotNull
    public List<WflActionOption> getActionOptions(@NotNull Long workflowActionId, @NotNull Connection conn) throws SQLException {
        Objects.requireNonNull(workflowActionId, "Can't get WflActionOptions For WorkflowAction because workflowActionId is null");

        WflActionOption example = new WflActionOption();
        example.setWorkflowActionId(workflowActionId);
        example.setOrderBy("dfltAlternative DESC");

        return findByExample(example, conn);
    }

    /**
     * Within a given workflowActionId, deletes all WflActionOption entities that don't match the
     * given actionTypeIdToKeep AND sigApprovalTypeIdToKeep.
     *
     * @param workflowActionId ID of the WorkflowAction whose options need to be deleted.
     * @param actionTypeIdToKeep The wfl action type that needs to be kept if there is a
     *                           WflActionOption connected to it.
     * @param sigApprovalTypeIdToKeep The sig approval type that needs to be kept if there is a
     *                                WflActionOption connected to it.
     * @param conn DB connection to work with.
     * @return The number of deleted WflActionOptions.
     * @throws SQLException on database error.
     * @throws SecSignerException if there was an unsuccessful deletion of a single WflActionOption.
     */
    public long deleteOtherSigOptions(@NotNull Long workflowActionId, @NotNull Long actionTypeIdToKeep, @NotNull Long sigApprovalTypeIdToKeep, @NotNull Connection conn)
    throws SecSignerException, SQLException {
        Objects.requireNonNull(workflowActionId, "Can't delete WflActionOptions Of WorkflowAction because workflowActionId is null");
        Objects.requireNonNull(actionTypeIdToKeep, "Can't delete WflActionOptions Of WorkflowAction because actionTypeIdToKeep is null");
        Objects.requireNonNull(sigApprovalTypeIdToKeep, "Can't delete WflActionOptions Of WorkflowAction because sigApprovalTypeIdToKeep is null");

        List<WflActionOption> options = getActionOptions(workflowActionId, conn);

        // Delete options only if there is one connected to the given actionType+sigApprov.
        if (options.stream().anyMatch(option -> option.getWflActionTypeId().equals(actionTypeIdToKeep)
                && option.getSigApprovalId().equals(sigApprovalTypeIdToKeep))) {
            Logger.logTrace("Deleting all other WflActionOptions of WorkflowActionId " + workflowActionId
                    + " and only keep the option with ActionTypeId " + actionTypeIdToKeep
                    + " and SigAppovTypeId " + sigApprovalTypeIdToKeep + ".");

            for (WflActionOption option : options) {
                if (!(option.getWflActionTypeId().equals(actionTypeIdToKeep)
                        && option.getSigApprovalId().equals(sigApprovalTypeIdToKeep))) {
                    // The delete key is WorkflowActionId + action type + sig approval + access type,
                    // so each delete is meant to hit exactly one row. Any count other
                    // than 1 aborts with an exception, after earlier deletes have already run.
                    WflActionOption optionToDelete = new WflActionOption();
                    optionToDelete.setWorkflowActionId(workflowActionId);
                    optionToDelete.setWflActionTypeId(option.getWflActionTypeId());
                    optionToDelete.setSigApprovalId(option.getSigApprovalId());
                    optionToDelete.setAccessTypeId(option.getAccessTypeId());

                    long deleted = delete(optionToDelete, conn);

                    if (deleted == 1L) {
                        Logger.logTrace("Deleted WflActionOption: " + option);
                    } else {
                        throw new SecSignerException("Error deleting WflActionOption " + option
                                + ". The deleted count is " + deleted);
                    }
                } else {
                    Logger.logTrace("Keeping WflActionOption: " + option);
                }
            }

            return options.size() - 1;
        } else {
            Logger.logError("Can't delete all other WflActionOptions of WorkflowActionId " + workflowActionId
                    + " and only keep the option with ActionTypeId " + actionTypeIdToKeep
                    + " and SigAppovTypeId " + sigApprovalTypeIdToKeep
                    + " because this option doesn't exist.");
            for (WflActionOption option : options) {
                Logger.logTrace("Existing WflActionOption: " + option);
            }

            return 0L;
        }
    }

    /**
     * Within a given workflowActionId, deletes all WflActionOption entities that don't match the given accessTypeId to keep.
     *
     * @param workflowActionId ID of the WorkflowAction whose options need to be deleted.
     * @param accessTypeIdToKeep The access type that needs to be kept if there is a
     *                           WflActionOption connected to it.
     * @param conn DB connection to work with.
     * @return The number of deleted WflActionOptions.
     * @throws SQLException on database error.
     * @throws SecSignerException if there was an unsuccessful deletion of a single WflActionOption.
     */
    public long deleteOtherAccessOptions(@NotNull Long workflowActionId, @NotNull Long accessTypeIdToKeep, @NotNull Connection conn)
    throws SecSignerException, SQLException {
        Objects.requireNonNull(workflowActionId, "Can't delete WflActionOptions Of WorkflowAction because workflowActionId is null");
        Objects.requireNonNull(accessTypeIdToKeep, "Can't delete WflActionOptions Of WorkflowAction because accessTypeIdToKeep is null");

        List<WflActionOption> options = getActionOptions(workflowActionId, conn);

        // Delete options only if there is one connected to the given access type.
        if (options.stream().anyMatch(option -> option.getAccessTypeId().equals(accessTypeIdToKeep))) {
            Logger.logTrace("Deleting all other WflActionOptions of WorkflowActionId " + workflowActionId
                    + " and only keep the option with AccessTypeId " + accessTypeIdToKeep + ".");
            long deletedCount = 0;

            for (WflActionOption option : options) {
                if (!option.getAccessTypeId().equals(accessTypeIdToKeep)) {
                    // The delete key also includes the access type here, so each delete is meant
                    // to hit exactly one row; any other count throws.
                    WflActionOption optionToDelete = new WflActionOption();
                    optionToDelete.setWorkflowActionId(workflowActionId);
                    optionToDelete.setWflActionTypeId(option.getWflActionTypeId());
                    optionToDelete.setSigApprovalId(option.getSigApprovalId());
                    optionToDelete.setAccessTypeId(option.getAccessTypeId());

                    long deleted = delete(optionToDelete, conn);

                    if (deleted == 1L) {
                        Logger.logTrace("Deleted WflActionOption: " + option);
                        deletedCount++;
                    } else {
                        throw new SecSignerException("Error deleting WflActionOption " + option
                                + ". The deleted count is " + deleted);
                    }
                } else {
                    Logger.logTrace("Keeping WflActionOption: " + option);
                }
            }

            return deletedCount;
        } else {
            Logger.logError("Can't delete all other WflActionOptions of WorkflowActionId " + workflowActionId
                    + " and only keep the options with AccessTypeId " + accessTypeIdToKeep
                    + " because this option doesn't exist.");
            for (WflActionOption option : options) {
                Logger.logTrace("Existing WflActionOption: " + option);
            }

            return 0L;
        }
    }

    /**
     * Gets the WorkflSigApprovalType for the given WorkflowAction. This is only possible if there
     * is only one WflActionOption for it. If there are more, an {@link IllegalAccessError}
     * will be thrown.
     *
     * @param workflowActionId ID of the workflow action whose SigApproval is of interest.
     * @param conn DB connection to work with.
     * @return The WflActionOption's WorkflSigApprovalType.
     * @throws SQLException on database error.
     * @throws IllegalAccessError If there is no WflActionOption or more than one.
     */
    @NotNull
    public Long getSigApprovalTypeId(@NotNull Long workflowActionId, @NotNull Connection conn) throws SQLException {
        Objects.requireNonNull(workflowActionId, "Can't get WorkflSigApprovalType because workflowActionId is null");

        List<WflActionOption> options = filterByAccessType(getActionOptions(workflowActionId, conn));

        if (options.isEmpty()) {
            throw new IllegalAccessError("There are no WflActionOption objects for WorkflowActionId " + workflowActionId
                    + ". This should not happen -> DB is inconsistent.");
        } else if (options.size() != 1) {
            throw new IllegalAccessError("There are more than one WflActionOption objects for WorkflowActionId "
                    + workflowActionId + ". This should not happen. " +
                    "In this case getWorkflSigApprovalTypes should be called.");
        }

        Long sigApprovalTypeId = options.get(0).getSigApprovalId();
        // The sig approval ID is logged through WorkflAccessTypeDao.typeToCode.
        Logger.logTrace("Received SigApprovalId " + WorkflAccessTypeDao.typeToCode(sigApprovalTypeId.intValue())
                + " (" + sigApprovalTypeId + ") for WorkflowActionId " + workflowActionId);
        return sigApprovalTypeId;
    }

    /**
     * Gets the WorkflSigApprovalTypes for the given WorkflowAction. If there is only one option,
     * getWorkflSigApprovalType should be called.
     *
     * @param workflowActionId ID of the workflow action whose SigApprovalTypes are of interest.
     * @param conn DB connection to work with.
     * @return The WflActionOptions' WorkflSigApprovalTypes.
     * @throws SQLException on database error.
     */
    @NotNull
    public List<Long> getSigApprovalTypeIds(@NotNull Long workflowActionId, @NotNull Connection conn) throws SQLException {
        Objects.requireNonNull(workflowActionId, "Can't get WorkflSigApprovalType because workflowActionId is null");

        List<WflActionOption> options = getActionOptions(workflowActionId, conn);

        if (options.isEmpty()) {
            throw new IllegalAccessError("There are no WflActionOption objects for WorkflowActionId " + workflowActionId
                    + ". This should not happen -> DB is inconsistent.");
        }

        List<Long> sigApprovalTypeIds = filterByAccessType(options).stream()
            .map(WflActionOption::getSigApprovalId)
            .collect(Collectors.toList());
        Logger.logTrace("Received SigApprovalIds "
            + sigApprovalTypeIds.stream().map(id -> WorkflAccessTypeDao.typeToCode(id.intValue()))
                                .collect(Collectors.joining(","))
            + " (" + sigApprovalTypeIds.stream().map(Object::toString).collect(Collectors.joining(","))
            + ") for WorkflowActionId " + workflowActionId);
        return sigApprovalTypeIds;
    }

    /**
     * Gets the WorkflActionTypeId for the given WorkflowAction. This is only possible if there
     * is only one WflActionOption for it. If there are more, an {@link IllegalAccessError}
     * will be thrown.
     *
     * @param workflowActionId ID of the workflow action whose ActionType is of interest.
     * @param conn DB connection to work with.
     * @return The WflActionOption's WorkflActionTypeId.
     * @throws SQLException on database error.
     * @throws IllegalAccessError If there is no WflActionOption or more than one.
     */
    @NotNull
    public Long getActionTypeId(@NotNull Long workflowActionId, @NotNull Connection conn) throws SQLException {
        Objects.requireNonNull(workflowActionId, "Can't get WorkflActionTypeId because workflowActionId is null");

        List<WflActionOption> options = filterByAccessType(getActionOptions(workflowActionId, conn));

        if (options.isEmpty()) {
            throw new IllegalAccessError("There are no WflActionOption objects for WorkflowActionId " + workflowActionId
                    + ". This should not happen -> DB is inconsistent.");
        } else if (options.size() != 1) {
            throw new IllegalAccessError("There are more than one WflActionOption objects for WorkflowActionId "
                    + workflowActionId + ". This should not happen. " +
                    "In this case getWorkflActionTypeIds should be called.");
        }

        Long actionTypeId = options.get(0).getWflActionTypeId();
        Logger.logTrace("Received ActionTypeId " + WorkflActionTypeDao.getActionTypeName(actionTypeId.intValue())
                + " (" + actionTypeId + ") for WorkflowActionId " + workflowActionId);
        return actionTypeId;
    }

    /**
     * Gets the WorkflActionTypeIds for the given WorkflowAction. If there is only one option,
     * getWorkflActionTypeId should be called.
     *
     * @param workflowActionId ID of the workflow action whose ActionTypes are of interest.
     * @param conn DB connection to work with.
     * @return The WflActionOptions' WorkflActionTypeIds.
     * @throws SQLException on database error.
     */
    @NotNull
    public List<Long> getActionTypeIds(@NotNull Long workflowActionId, @NotNull Connection conn) throws SQLException {
        Objects.requireNonNull(workflowActionId, "Can't get WorkflActionTypeId because workflowActionId is null");

        List<WflActionOption> options = getActionOptions(workflowActionId, conn);

        if (options.isEmpty()) {
            throw new IllegalAccessError("There are no WflActionOption objects for WorkflowActionId " + workflowActionId
                    + ". This should not happen -> DB is inconsistent.");
        }

        List<Long> actionTypeIds = filterByAccessType(options).stream()
            .map(WflActionOption::getWflActionTypeId)
            .collect(Collectors.toList());
        Logger.logTrace("Received ActionTypeIds "
            + actionTypeIds.stream().map(id -> WorkflActionTypeDao.getActionTypeName(id.intValue()))
                           .collect(Collectors.joining(","))
            + " (" + actionTypeIds.stream().map(Object::toString).collect(Collectors.joining(","))
            + ") for WorkflowActionId " + workflowActionId);
        return actionTypeIds;
    }

    /**
     * Gets the AccessTypeId for the given WorkflowAction. This is only possible if all
     * WflActionOptions for it have the same AccessTypeId. If not, an {@link IllegalAccessError}
     * will be thrown.
     *
     * @param workflowActionId ID of the workflow action whose AccessType is of interest.
     * @param conn DB connection to work with.
     * @return The WflActionOptions' AccessTypeId.
     * @throws SQLException on database error.
     * @throws IllegalAccessError If there is no WflActionOption or more than one AccessTypeId.
     */
    @NotNull
    public Long getAccessTypeId(@NotNull Long workflowActionId, @NotNull Connection conn) throws SQLException {
        Objects.requireNonNull(workflowActionId, "Can't get WorkflAccessTypeId because workflowActionId is null");

        List<Long> options = getActionOptions(workflowActionId, conn).stream()
            .map(WflActionOption::getAccessTypeId)
            .distinct()
            .collect(Collectors.toList());

        if (options.isEmpty()) {
            throw new IllegalAccessError("There are no WflActionOption objects for WorkflowActionId " + workflowActionId
                    + ". This should not happen -> DB is inconsistent.");
        } else if (options.size() != 1) {
            throw new IllegalAccessError("There are more than one WflActionOption objects for WorkflowActionId "
                    + workflowActionId + ". This should not happen. " +
                    "In this case getWorkflAccessTypeIds should be called.");
        }

        Long accessTypeId = options.get(0);
        Logger.logTrace("Received AccessTypeId " + WorkflAccessTypeDao.typeToCode(accessTypeId.intValue())
                + " (" + accessTypeId + ") for WorkflowActionId " + workflowActionId);
        return accessTypeId;
    }

    /**
     * Gets the AccessTypeIds for the given WorkflowAction.
     *
     * @param workflowActionId ID of the workflow action whose AccessTypes are of interest.
     * @param conn DB connection to work with.
     * @return The AccessTypeIds.
     * @throws SQLException on database error.
     */
    @NotNull
    public List<Long> getAccessTypeIds(@NotNull Long workflowActionId, @NotNull Connection conn) throws SQLException {
        Objects.requireNonNull(workflowActionId, "Can't get WorkflAccessTypeIds because workflowActionId is null");

        List<WflActionOption> options = getActionOptions(workflowActionId, conn);

        if (options.isEmpty()) {
            throw new IllegalAccessError("There are no WflActionOption objects for WorkflowActionId " + workflowActionId
                    + ". This should not happen -> DB is inconsistent.");
        }

        List<Long> accessTypeIds = options.stream()
            .map(WflActionOption::getAccessTypeId)
            .distinct()
            .collect(Collectors.toList());
        Logger.logTrace("Received AccessTypeIds "
            + accessTypeIds.stream().map(id -> WorkflAccessTypeDao.typeToCode(id.intValue()))
                               .collect(Collectors.joining(","))
            + " (" + accessTypeIds.stream().map(Object::toString).collect(Collectors.joining(","))
            + ") for WorkflowActionId " + workflowActionId);
        return accessTypeIds;
    }

    /**
     * Takes a list of WflActionOption objects and, if they have different AccessTypeIds,
     * keeps only those with the first AccessTypeId.
     *
     * @param options A list of WflActionOption objects to be filtered.
     * @return A list of WflActionOption objects with only one AccessType.
     */
    @NotNull
    public static List<WflActionOption> filterByAccessType(@NotNull List<WflActionOption> options) {
        Objects.requireNonNull(options, "Can't get filtered WflActionOption list because the given list is null");
        List<Long> accessIDs = options.stream()
            .map(WflActionOption::getAccessTypeId)
            .distinct()
            .collect(Collectors.toList());

        if (accessIDs.size() <= 1) {
            return options;
        }

        Long accessTypeID = accessIDs.get(0);
        List<WflActionOption> filteredOptions = options.stream()
            .filter(option -> option.getAccessTypeId().equals(accessTypeID))
            .collect(Collectors.toList());

        assert filteredOptions != null : "options list is null";

        return filteredOptions;
    }

    /**
     * Takes a newly filled WflActionOption and updates the given one with its values.
     *
     * @param newOption a newly filled WflActionOption with the new values for the other option.
     * @param targetOption The target WflActionOption this update procedure will produce.
     * @param conn DB connection to work with.
     * @throws SecSignerException if anything unexpected happens during the update.
     */
    public void updateOption(@NotNull WflActionOption newOption, @NotNull WflActionOption targetOption,
        Connection conn) throws SecSignerException {
        Objects.requireNonNull(newOption, "Given new action option must not be null.");
        Objects.requireNonNull(targetOption, "Given target action option must not be null.");
        try {
            updateBo(newOption, targetOption, conn);
        } catch (SQLException | BoException | SecSignerException e) {
            throw new SecSignerException("Error updating WflActionOption "
                + targetOption + " with new values " + newOption, e);
        }
    }

    /**
     * Within a given workflowActionId, checks if there are multiple WflActionOption entities.
     *
     * @param workflowActionId ID of the WorkflowAction whose options need to be checked.
     * @param conn DB connection to work with.
     * @throws SQLException on database error.
     * @throws IllegalAccessError if there is no WflActionOption.
     * @return {@code true} if there are multiple WflActionOptions, {@code false} if there is only one.
     */
    public boolean hasMultipleOptions(@NotNull Long workflowActionId, @NotNull Connection conn)
            throws SQLException {
        Objects.requireNonNull(workflowActionId, "Can't get WflActionOption Count For WorkflowAction because workflowActionId is null");

        WflActionOption example = new WflActionOption();
        example.setWorkflowActionId(workflowActionId);

        long optionCount = countBo(example, conn);

        if (optionCount == 0L) {
            throw new IllegalAccessError("There are no WflActionOption objects for WorkflowActionId " + workflowActionId
                    + ". This should not happen -> DB is inconsistent.");
        }

        return optionCount > 1L;
    }

    /**
     * Checks if the given WorkflowAction requires signature approval.
     *
     * @param workflowActionId ID of the workflow action whose SigApprovalTypes are of interest.
     * @param conn DB connection to work with.
     * @return {@code true}, if there is a WflActionOption with {@code WorkflSigApprovalTypeId}
     * other than 1, {@code false} otherwise or if list is empty.
     */
    public boolean requiresSignatureApproval(@NotNull Long workflowActionId, @NotNull Connection conn)
            throws SQLException {
        Objects.requireNonNull(workflowActionId, "Cannot check signature approval. WorkflowActionId is null.");

        List<Long> sigApprovalIds = getSigApprovalTypeIds(workflowActionId, conn);

        if (CollectionUtils.isEmpty(sigApprovalIds)) {
            return false;
        }

        return sigApprovalIds.stream()
                             .filter(Objects::nonNull)
                             .anyMatch(sigApprovalId -> sigApprovalId.intValue() != 1);
    }

    /**
     * Checks if the given WorkflowAction requires access protection.
     *
     * @param workflowActionId ID of the workflow whose AccessTypes are of interest.
     * @param conn DB connection to work with.
     * @return {@code true}, if there is a WflActionOption with {@code AccessTypeId}
     * other than 1, {@code false} otherwise or if list is empty.
     */
    public boolean requiresAccessProtection(@NotNull Long workflowActionId, @NotNull Connection conn)
            throws SQLException {
        Objects.requireNonNull(workflowActionId, "Cannot check access protection. WorkflowActionId is null.");

        List<Long> accessIds = getAccessTypeIds(workflowActionId, conn);

        if (CollectionUtils.isEmpty(accessIds)) {
            return false;
        }

        return accessIds.stream()
                        .filter(Objects::nonNull)
                        .anyMatch(accessId -> accessId.intValue() != 1);
    }
}
