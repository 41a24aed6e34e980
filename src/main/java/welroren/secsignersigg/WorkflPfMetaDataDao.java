/*
 * Stores name/value metadata for a portfolio within an org, and answers which names are reserved
 * or belong to the redirect-to-application settings. Adding deletes any entry with the same
 * portfolio, name and org before saving the new one, so a name is replaced rather than duplicated.
 * Reads query by example and can be flattened into a name-to-value map with toMetaDataMap.
 * findByPortfolioWithTypes can also attach metadata types fetched in one extra call. The query and
 * change methods throw SecSignerException on a null org ID, a null portfolio ID or a null or empty
 * name wherever they take one.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflMetaDataType;
import welroren.workflow.bo.WorkflPfMetaData;

public class WorkflPfMetaDataDao extends BaseDao<WorkflPfMetaData>
{
    /**
     * Only exact names match: "partnerNumber" is found, but a differently cased "PartnerNumber" is
     * not.
     */
    private static Set<String> reservedNames  = new HashSet<String>(Arrays.asList(
        "partnerNumber",
        "contractNumber",
        "infoData"
    ));

    private static Set<String> redirectSettingNames = new HashSet<>(Arrays.asList(
        "redirectToApplicationAtWorkflowEnd.Enabled",
        "redirectToApplicationAtWorkflowEnd.Url",
        "redirectToApplicationAtWorkflowEnd.DeclineUrl",
        "redirectToApplicationAtWorkflowEnd.Name",
        "redirectToApplicationAtWorkflowEnd.Message",
        "redirectToApplicationAtWorkflowEnd.Timeout"
    ));

    public static boolean isRedirectToApplication(final String newName)
    {
        if(StringUtil.isNullOrEmpty(newName))
            return false;

        // Matches by prefix, so it is true for all six names in redirectSettingNames. It is also
        // true for any other name starting with "redirectToApplication", such as
        // "redirectToApplicationX", which isRedirectSetting rejects.
        return newName.startsWith("redirectToApplication");
    }

    public static boolean isReservedName(final String newName)
    {
        if(StringUtil.isNullOrEmpty(newName))
            return false;

        return reservedNames.contains(newName);
    }

    public static boolean isRedirectSetting(final String newName)
    {
        if(StringUtil.isNullOrEmpty(newName))
        {
            return false;
        }

        return redirectSettingNames.contains(newName);
    }

    public WorkflPfMetaDataDao(final RequestContext requestContext, final DaoConfig thread)
    {
        super(requestContext, thread);
    }

    @Override
    protected WorkflPfMetaData createBo()
    {
        return new WorkflPfMetaData();
    }

    public void addMetaData(
        Long portfolioId,
        final String name,
        final String value,
        Long orgId,
        final Connection connection) throws SecSignerException, SQLException
    {
        // All optional fields (creation date, type ID and both user IDs) are passed as null.
        addMetaDataDetailed(portfolioId, name, value, null, null, null, null, orgId, connection);
    }

    public void addMetaDataDetailed(
        Long portfolioId,
        final String name,
        final String value,
        Long dateCreated,
        Long wflMetaDataTypeId,
        Long userIdId,
        Long externalUserId,
        Long orgId,
        final Connection connection) throws SecSignerException, SQLException
    {
        if(orgId == null)
        {
            throw new SecSignerException("Cannot add portfolio metadata. Org ID is null.");
        }

        if(portfolioId == null)
        {
            throw new SecSignerException("Cannot add portfolio metadata. Portfolio ID is null.");
        }

        if(StringUtil.isNullOrEmpty(name))
        {
            throw new SecSignerException("Cannot add portfolio metadata. Portfolio metadata name is null or empty.");
        }

        // Removing the old entry first makes adding act as a replace. If the save then fails, the
        // delete has already run on the same connection.
        deleteMetaData(portfolioId, name, orgId, connection);

        WorkflPfMetaData instance = new WorkflPfMetaData();
        instance.setWorkflPortfolioId(portfolioId);
        instance.setOrgId(orgId);
        instance.setName(name);
        instance.setValue(value);
        instance.setDateCreated(dateCreated);
        instance.setWflMetaDataTypeId(wflMetaDataTypeId);
        instance.setUserIdId(userIdId);
        instance.setExternalUserId(externalUserId);
        // The start date is always the time of the call; the creation date is only what the caller
        // passed.
        instance.setStartDate(new Date());

        try
        {
            this.save(instance, connection);
        }
        catch(BoException e)
        {
            throw new SecSignerException("Cannot add portfolio metadata for " + name, e);
        }
    }

    public WorkflPfMetaData findMetaData(
        Long portfolioId,
        String name,
        final Long orgId,
        final Connection connection) throws SecSignerException, SQLException
    {
        if(orgId == null)
        {
            throw new SecSignerException("Cannot get portfolio metadata. OrgID is null.");
        }

        if(portfolioId == null)
        {
            throw new SecSignerException("Cannot get portfolio metadata. Portfolio ID is null.");
        }

        if(StringUtil.isNullOrEmpty(name))
        {
            throw new SecSignerException("Cannot get portfolio metadata. Portfolio metadata name is null or empty.");
        }

        WorkflPfMetaData instance = new WorkflPfMetaData();
        instance.setWorkflPortfolioId(portfolioId);
        instance.setName(name);

        // Returns the first match in the order findByExample gives, or null when none exists.
        List<WorkflPfMetaData> instances = findByExample(instance, connection);

        if(instances.isEmpty())
            return null;

        return instances.get(0);
    }

    public List<WorkflPfMetaData> findAllByOrg(final Long orgId, final Connection connection)
        throws SecSignerException, SQLException
    {
        if(orgId == null)
        {
            throw new SecSignerException("Cannot get portfolio metadata. OrgID is null.");
        }

        WorkflPfMetaData instance = new WorkflPfMetaData();
        instance.setOrgId(orgId);

        // Returns every entry of the org across all its portfolios.
        return findByExample(instance, connection);
    }

    @NotNull
    public List<WorkflPfMetaData> findByPortfolio(
        Long portfolioId,
        final Long orgId,
        final Connection connection) throws SecSignerException, SQLException
    {
        // Runs the same query without attaching metadata types.
        return findByPortfolioWithTypes(portfolioId, orgId, false, connection);
    }

    @NotNull public List<WorkflPfMetaData> findByPortfolioWithTypes(
        final Long portfolioId,
        final Long orgId,
        final boolean loadMetaDataTypes,
        final Connection connection) throws SecSignerException, SQLException
    {
        if(orgId == null)
        {
            throw new SecSignerException("Cannot get portfolio metadata. OrgID is null.");
        }

        if(portfolioId == null)
        {
            throw new SecSignerException("Cannot get portfolio metadata. Portfolio ID is null.");
        }

        WorkflPfMetaData instance = new WorkflPfMetaData();
        instance.setWorkflPortfolioId(portfolioId);
        instance.setOrgId(orgId);

        final List<WorkflPfMetaData> metaDatas = findByExample(instance, connection);

        // The extra lookup runs only when requested and when there are results. Entries are left
        // untouched when the collected key list or the returned map is empty, and get null where
        // the map has no match.
        if(loadMetaDataTypes && !metaDatas.isEmpty())
        {
            // Null keys are dropped before the lookup, and the types for all entries come from a
            // single findMapByIds call scoped to the org.
            final List<Long> metaDataTypeIds = metaDatas.stream()
                                                        .map(WorkflPfMetaData::getDateCreated)
                                                        .filter(Objects::nonNull)
                                                        .collect(Collectors.toList());

            if(CollectionUtils.isNotEmpty(metaDataTypeIds))
            {
                final Map<Long, WflMetaDataType> metaDataTypes =
                    new WorkflowMetaDataTypeDao(context, session).findMapByIds(metaDataTypeIds, orgId, connection);

                if(CollectionUtils.isNotEmpty(metaDataTypes))
                {
                    for(final WorkflPfMetaData metaData : metaDatas)
                    {
                        metaData.setWflMetaDataType(metaDataTypes.get(metaData.getDateCreated()));
                    }
                }
            }
        }

        return metaDatas;
    }

    public Map<String, String> getMetaDataMap(Long portfolioId, Long orgId, final Connection connection)
        throws SecSignerException, SQLException
    {
        if(orgId == null)
        {
            throw new SecSignerException("Cannot get portfolio metadata. OrgID is null.");
        }

        if(portfolioId == null)
        {
            throw new SecSignerException("Cannot get portfolio metadata. Portfolio ID is null.");
        }

        WorkflPfMetaData instance = new WorkflPfMetaData();
        instance.setWorkflPortfolioId(portfolioId);
        instance.setOrgId(orgId);

        List<WorkflPfMetaData> instances = findByExample(instance, connection);
        // A duplicate name keeps the value of its later entry; see toMetaDataMap.
        return toMetaDataMap(instances);
    }

    public long deleteByPortfolio(Long portfolioId, Long orgId, final Connection connection)
        throws SecSignerException, SQLException
    {
        if(orgId == null)
        {
            throw new SecSignerException("Cannot delete portfolio metadata. Org ID is null.");
        }

        if(portfolioId == null)
        {
            throw new SecSignerException("Cannot delete portfolio metadata. Portfolio ID is null.");
        }

        WorkflPfMetaData instance = new WorkflPfMetaData();
        instance.setWorkflPortfolioId(portfolioId);
        instance.setOrgId(orgId);

        // Returns the number of rows deleted, which is 0 when the portfolio had none.
        return delete(instance, connection);
    }

    public long deleteMetaData(Long portfolioId, String name, Long orgId, final Connection connection)
        throws SecSignerException, SQLException
    {
        if(orgId == null)
        {
            throw new SecSignerException("Cannot delete portfolio metadata. Org ID is null.");
        }

        if(portfolioId == null)
        {
            throw new SecSignerException("Cannot delete portfolio metadata. Portfolio ID is null.");
        }

        if(StringUtil.isNullOrEmpty(name))
        {
            throw new SecSignerException("Cannot delete portfolio metadata. Name is null or empty.");
        }

        WorkflPfMetaData instance = new WorkflPfMetaData();
        instance.setWorkflPortfolioId(portfolioId);
        instance.setName(name);
        instance.setOrgId(orgId);

        // Deletes by portfolio, name and org together and returns the row count.
        // addMetaDataDetailed uses it to clear the old entry.
        return delete(instance, connection);
    }

    public static Map<String, String> toMetaDataMap(final List<WorkflPfMetaData> metaData)
    {
        if(CollectionUtils.isEmpty(metaData))
        {
            // Null or empty input gives an immutable empty map, so callers must not add to it.
            return Collections.emptyMap();
        }

        // Entries with a null name are skipped, null values are kept, and a later entry overwrites
        // an earlier one with the same name. For example, [a=1, a=2, (null name)=3] gives {a=2}.
        return metaData.stream()
                       .filter(m -> m.getName() != null)
                       .collect(HashMap::new, (m, c) -> m.put(c.getName(), c.getValue()), HashMap::putAll);
    }
}
