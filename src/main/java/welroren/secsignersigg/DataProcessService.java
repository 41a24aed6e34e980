/*
 * Service over data processes, which form a tree linked by parent ids and addressed by dotted
 * short-name paths such as "A.B.C". getRootDataProcess loads every row into the BaseDao cache and
 * hangs the top-level processes under a synthetic empty root. findById, flatten and
 * importDotComNames then walk that in-memory tree. resolveDotComName instead resolves a path one
 * segment at a time against the database, unless the cache is already loaded. importDotComNames
 * stores each missing path segment as a new row. Access rows live in ProcessAccessDao, which the
 * lookup by group and deleteDataProcess use.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.ProcessAccess;

public class DataProcessService extends BaseDao<DataProcess>
{

	public DataProcessService(RequestContext context, DaoConfig session)
	{
		super(context, session);
	}

	public Map<DataProcess, ProcessAccess> getUserGroupDataProcesses(Long userGroupId, Connection conn) throws SQLException, SecSignerException 
	{		
		DataProcess sample = new DataProcess();
		ProcessAccess join = new ProcessAccess();

		// Each process found maps to its ProcessAccess row whose USERGROUPID matches the given id.
		Map<DataProcess, ProcessAccess> dataProcesses = mapAssociated(sample, userGroupId, null, null, new ProcessAccessDao(context, session), "USERGROUPID", join, true, conn);
		return dataProcesses;
	}

	public List<DataProcess> getDataProcesses(Long processId, Connection conn) throws SQLException 
	{
		DataProcess sample = new DataProcess();

		List<DataProcess> dataProcesses = findAssociatedList(sample, processId, null, null, new ProcessAccessDao(context, session), "USERGROUPID", conn);
		return dataProcesses;
	}

	/**
	 * Tries the cache first, then searches the tree below rootDataProcess one level at a time. The
	 * root itself is never compared, and a root without children gives null.
	 */
	public DataProcess findById(DataProcess rootDataProcess, Long dataProcessId)
    {
        DataProcess dp = (DataProcess) getCached(dataProcessId);

        if (dp!=null)
        {
            // dataProcess found in cache
            return dp;
        }

        @SuppressWarnings("unchecked") List<DataProcess> allLevels = (List<DataProcess>) rootDataProcess.getChildren();
        if (CollectionUtils.isEmpty(allLevels))
        {
            return null;
        }

        // Breadth-first search: each pass checks one level and gathers the next level in
        // interimList, so the shallowest match is returned.
        List<DataProcess> currentList = new ArrayList<>(allLevels);

        while(!currentList.isEmpty())
        {
            List<DataProcess> interimList = new ArrayList<>();
            for (DataProcess current : currentList)
            {
                if (current.getId().equals(dataProcessId))
                {
                    return  current;
                }

                @SuppressWarnings("unchecked") List<DataProcess> children = (List<DataProcess>) current.getChildren();
                if (CollectionUtils.isNotEmpty(children))
                {
                    interimList.addAll(children);
                }
            }

            currentList = interimList;
        }

        return null;
    }

	public BusinessObject getDataProcessByDotName(String dotCompliantName, Connection conn) throws SQLException, BoException {
		return resolveDotComName(dotCompliantName, null, conn);
	}

	/**
	 * With the cache loaded, the whole dotted name is looked up in cacheByTableName. Otherwise
	 * each segment is queried by short name plus the previous segment's id. No match for a segment
	 * gives null; more than one match throws.
	 */
	public BusinessObject resolveDotComName(String dotCompliantName, Map<String, BusinessObject> parentDataProcessCache, Connection conn)
			throws SQLException, BoException {
		
		if (isCacheLoaded())
		{
			return cacheByTableName.get(dotCompliantName);
		}


		BusinessObject parentDataProcess = null;
		BusinessObject dataProcess = null;
		Long parentDataProcessId = null;
		StringTokenizer tokenizer = new StringTokenizer(dotCompliantName, ".");

		while (tokenizer.hasMoreTokens())
		{
			String token = tokenizer.nextToken();

			// The key joins the parent id and the segment, so "A.B" uses "null-A" and then "<id of
			// A>-B"; equal names under different parents stay apart.
			String dataProcessCacheKey = parentDataProcessId + "-" + token;
			if (parentDataProcessCache != null && parentDataProcessCache.containsKey(dataProcessCacheKey))
			{
				dataProcess = parentDataProcessCache.get(dataProcessCacheKey);
			}
			else
			{
				dataProcess = createBo();
				dataProcess.setShortName(token);
				dataProcess.setParentId(parentDataProcessId);

				if (parentDataProcessId == null)
				{
					// The first segment has no parent id, and parentId is listed among the
					// example's null attributes for that query.
					dataProcess.setUpdateNullAttributes(new String[] { "parentId" });
				}

				List<BusinessObject> dataProcesses = findByExample(dataProcess, conn);

				if (dataProcesses.isEmpty())
				{
					Logger.logTrace("BO \"" + token + "\" with parentId " + parentDataProcessId + " does not exist.");
					return null;
				}
				else if (dataProcesses.size() > 1)
				{
					throw new BoException("Found " + dataProcesses.size() + " BOs for " + token + " parentId " + parentDataProcessId);
				}

				dataProcess = dataProcesses.get(0);

				// The resolved node is linked to the node of the previous segment in both
				// directions, so the returned process carries its chain of parents.
				if (null != parentDataProcess) 
				{
					parentDataProcess.addChild(dataProcess);
					dataProcess.setParent(parentDataProcess);
				}

				if (parentDataProcessCache != null)
				{
					parentDataProcessCache.put(dataProcessCacheKey, dataProcess);
				}
			}
			
			parentDataProcess = dataProcess;
			// The id of this segment becomes the parent id for the next segment's query and cache
			// key.
			parentDataProcessId = parentDataProcess.getId();
		}

		return dataProcess;
	}

	public static List<DataProcess> flatten(DataProcess rootDataProcess)
	{
		return flatten(rootDataProcess, false);
	}
	
	/**
	 * Collects the tree in level order, root first. For a root with children a and b, where a has
	 * child c, the result is [root, a, b, c]; with onlyWithChildren it is [root, a], since the
	 * filter also applies to the root.
	 */
	public static List<DataProcess> flatten(DataProcess rootDataProcess, boolean onlyWithChildren) 
	{
		List<DataProcess> flattenedProcesses = new ArrayList<>();
		
		List<DataProcess> currentList = new ArrayList<DataProcess>(Collections.singletonList(rootDataProcess));
		
		while(CollectionUtils.isNotEmpty(currentList))
		{
			List<DataProcess> nextList = new ArrayList<DataProcess>();
			
			for(DataProcess dataProcess : currentList) 
			{
				if (onlyWithChildren)
				{
					if (dataProcess.hasChildren())
					{
						flattenedProcesses.add(dataProcess);
					}
				}
				else
				{
					flattenedProcesses.add(dataProcess);
				}
				
				@SuppressWarnings("unchecked") List<DataProcess> children = (List<DataProcess>) dataProcess.getChildren();
				
				if(CollectionUtils.isNotEmpty(children)) 
				{
					nextList.addAll(children);
				}
			}
			
			currentList = nextList;
		}
		
		return flattenedProcesses;
	}
	
	public DataProcess getDataProcess(Long dataProcessId, Connection conn) throws SQLException, SecSignerException
	{
		return getById(dataProcessId, conn);			
	}
	
    public DataProcess getSecPkiAdmProcess(Connection conn) throws SQLException
    {
  	    DataProcess example = new DataProcess();
  	    example.setShortName("SecPKIAdm");
        List<DataProcess> secPKIAdmProcessList = findByExample(example, conn);

        if (!secPKIAdmProcessList.isEmpty())
        {
        	// Only the first process with short name "SecPKIAdm" is returned; null if there is
        	// none.
        	return secPKIAdmProcessList.get(0);
        }
        
        return null;
    }
    
	@Override
	protected DataProcess createBo() 
	{
		return new DataProcess();
	}

	public BusinessObject getRootDataProcess(Connection conn) throws SQLException
    {
		DataProcess dataProcess = new DataProcess();
        // An empty example matches every row, so all processes are loaded.
        List<DataProcess> dataProcesses = findByExample(new DataProcess(), conn);

        // With no rows, the bare root is returned and the cache is left as it was.
        if (!dataProcesses.isEmpty())
        {
            clearCache();
            loadCache(dataProcesses);
            attachAll(dataProcess);
        }

        return dataProcess;
    }

    /**
     * Each dotted name is walked from the root, reusing existing children that match by short name
     * and creating the rest. Once one segment is created, every later segment of that name is
     * created too, because the new node has no children yet.
     */
    public void importDotComNames(String[] dataProcessTreeDotComNames, Connection conn) throws SQLException, SecSignerException, BoException
    {
    		
        if(dataProcessTreeDotComNames == null)
        {
            throw new SecSignerException("missing dotComNames to import");
        }

        BusinessObject root = getRootDataProcess(conn);
   		
        for(String b : dataProcessTreeDotComNames)
        {
        	BusinessObject parent = root;
            StringTokenizer tok = new StringTokenizer(b, ".");
            while(tok.hasMoreTokens())
            {
                String key = tok.nextToken();
                boolean exists = false;

                // Check if element exists yet
                for (BusinessObject child : parent.getChildren())
                {
                	if (child.getShortName().equals(key))
                	{
                		parent = child;
                		exists = true;
                		break;
                	}
                }
                
                if (!exists)
                {
                	Logger.logTrace("Import dot com name: "+ b);
                	
                	DataProcess dataProcess = new DataProcess();
                	
                	dataProcess.setShortName(key);
                    // Processes directly under the synthetic root get a null parent, since the
                    // root is not a stored row.
                    dataProcess.setParent(parent == root ? null : parent);          
                    // secondaryId is the parent's child count before the new child is added: a
                    // parent that already has 2 children gives 2.
                    dataProcess.setSecondaryId(Long.valueOf(parent.childCount()));
                    dataProcess.setDescription(" ");

                    parent.addChild(dataProcess);
                    parent = dataProcess;

                    // database insert
                    save(dataProcess, conn);
                }
            }
        }
    }

	public List<DataProcess> getAllDataProcesses(Connection conn, boolean forInit) throws SQLException
    {
		List<DataProcess> processList = readAllBos(conn);
		
        // With forInit the rows are added to the cache without clearing it first.
        if(forInit && CollectionUtils.isNotEmpty(processList))
        {
            loadCache(processList);
        }

        return processList;
    }
	
	public void deleteDataProcess(Long dataProcessId, Connection conn) throws SecSignerException, SQLException
    {
        if(dataProcessId == null)
        {
            // The process access rows are removed before the process itself.
            throw new SecSignerException("Cannot delete data process. dataProcess ID is null.");
        }

        // 1. delete all process accesses for data process id

        new ProcessAccessDao(context, session).deleteByDataProcess(dataProcessId, conn);

        // 2. delete data process

        DataProcess dp = new DataProcess();
        dp.setId(dataProcessId);

        long deleted = insertBo(dp, conn);

        // More than one affected row throws; zero rows passes and is only logged.
        if(deleted > 1)
        {
            throw new SecSignerException("Deleted " + deleted + " entries in DataProcess for DataProcessId " + dataProcessId + ". Must be exactly 1!");
        }
        Logger.logTrace("Deleted " + deleted + " entries in DataProcess for DataProcessId " + dataProcessId + ".");
    }

}
