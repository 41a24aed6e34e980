/*
 * Decides which login methods apply to a user for a named use case. A use case description leads
 * to group login settings; each setting leads to GrpLoginGroup rows that name generic user groups
 * and to its own GrpLoginMethod rows. The finders express this chain as nested example conditions
 * passed to findByExample. findAllowedMethods narrows the groups by the user's IP through the
 * directory hierarchy, and findMethodsForUserGroups starts from a local user group.
 * assignLoginMethods writes a new setting, its methods and its group link in that order.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.GrpLoginGroup;
import welroren.mobile.bo.GrpLoginMethod;
import welroren.mobile.bo.GrpLoginSetting;
import welroren.mobile.bo.GrpLoginUseCase;
import welroren.mobile.bo.LoginType;
import welroren.workflow.bo.UserGroupIpRange;

public class GrpLoginMethodRepository extends BaseDao<GrpLoginMethod>
{
	public GrpLoginMethodRepository(RequestContext context, DaoConfig session)
	{
		super(context, session);
	}

	@Override
	protected GrpLoginMethod createBo()
	{
		return new GrpLoginMethod();
	}

	@Override
	public void save(BusinessObject bo, Connection conn) throws SecSignerException, LengthLimitException, SQLException
	{
		save(bo, conn, false);
	}
	
	/**
	 * Loads every generic group configured for the use case and expands each into its directory
	 * group hierarchy. It keeps the group ids whose hierarchy has a range containing the user's
	 * IP, and fetches methods only for those. If none qualify, it returns an empty list without a
	 * method query. The session parameter shadows the DAO session used elsewhere in the class.
	 */
	@NotNull
	public List<GrpLoginMethod> findAllowedMethods(String useCase, String userIp, InetAddress userip, List<UserGroupIpRange> userGroupIps, IdentifiedSession session, Long orgId, Connection conn) throws SecSignerException, SQLException, BoException, AttributeNotFoundException, DisallowedAttributeException
	{
		DirectoryServiceManager dirServiceManager = DirectoryServiceManager.create(session, orgId).enableAllServices();
		List<Long> groupIds = findGroupIdsByUseCase(useCase, conn);
		Map<Long, Set<DirectoryUserGroup>> groupMap = dirServiceManager.getGroupHierarchies(groupIds);

		Set<Long> allowedIds = new HashSet<>();

		for (Map.Entry<Long, Set<DirectoryUserGroup>> entry : groupMap.entrySet())
		{
			// A group whose hierarchy has no range containing the IP is left out of allowedIds.
			if (dirServiceManager.isInIpRange(userIp, null, entry.getValue(), userip, userGroupIps, conn, false))
				allowedIds.add(entry.getKey());
		}

		if (CollectionUtils.isNotEmpty(allowedIds))
		{
			return findMethodsByGroupIds(useCase, allowedIds, conn);
		}

		return Collections.emptyList();
	}

	/**
	 * Maps one local user group id to its type-one generic groups in orgId, deduplicates their ids
	 * and fetches methods for them. If there is no generic group, the result is an empty list. A
	 * null orgId throws from findByReferenceIds.
	 */
	@NotNull
	public List<GrpLoginMethod> findMethodsForUserGroups(String useCase, Long userGroupId, Long orgId, Connection conn) throws SecSignerException, SQLException, AttributeNotFoundException, DisallowedAttributeException, BoException
	{
		GenericUserGroupRepository genericUserGroupRepository = new GenericUserGroupRepository(context, session);
		List<GenericUserGroup> genericUserGroupList = genericUserGroupRepository.findByReferenceId(userGroupId, orgId, conn);

		if (genericUserGroupList.isEmpty())
		{
			return Collections.emptyList();
		}

		List<Long> genericIds = genericUserGroupList.stream().map(GenericUserGroup::getId).distinct().collect(Collectors.toList());

		return findMethodsByGroupIds(useCase, genericIds, conn);
	}

	/**
	 * Builds a three-level condition. It selects methods whose setting id belongs to settings
	 * whose use case has the given description and whose id appears in GrpLoginGroup rows for the
	 * given generic group ids.
	 */
	private final List<GrpLoginMethod> findMethodsByGroupIds(String useCase, Collection<Long> genericUserGroupIds, Connection connection) throws AttributeNotFoundException, DisallowedAttributeException, BoException, SQLException
	{
		GrpLoginMethod genericGroupCondition = new GrpLoginMethod();
		GrpLoginSetting loginSettingSubCondition = new GrpLoginSetting();
		loginSettingSubCondition.setId(0L);
		GrpLoginSetting loginSettingMainCondition = new GrpLoginSetting();
		loginSettingMainCondition.setName("GrpLoginSetting");
		loginSettingMainCondition.remove(loginSettingSubCondition);

		GrpLoginUseCase useCaseSubCondition = new GrpLoginUseCase();
		useCaseSubCondition.setId(0L);
		GrpLoginUseCase useCaseMainCondition = new GrpLoginUseCase();
		useCaseMainCondition.setName("GrpLoginUseCase");
		useCaseMainCondition.remove(useCaseSubCondition);
		useCaseMainCondition.setDescription(useCase);
		loginSettingMainCondition.addCondition("grpLoginUseCaseId", Types.VARCHAR, useCaseMainCondition);

		GrpLoginGroup loginGroupSubCondition = new GrpLoginGroup();
		GrpLoginGroup loginGroupMainCondition = new GrpLoginGroup();
		loginGroupMainCondition.setGrpLoginSettingId(0L);
		loginGroupSubCondition.setName("GrpLoginGroup");
		loginGroupSubCondition.remove(loginGroupMainCondition);
		loginGroupSubCondition.addCondition("genericUserGroupId", Types.VARCHAR, genericUserGroupIds);
		loginSettingMainCondition.addCondition("grpLoginSettingId", Types.VARCHAR, loginGroupSubCondition);

		genericGroupCondition.addCondition("grpLoginSettingId", Types.VARCHAR, loginSettingMainCondition);
		return findByExample(genericGroupCondition, connection);
	}
	
	/**
	 * Assign login methods for specific use cases to a group 
	 * @throws AttributeNotFoundException, DisallowedAttributeException, BoException, SecSignerException, SQLException, LengthLimitException
	 */
	public void assignLoginMethods(GenericUserGroup genericUserGroup, List<Long> loginMethods, String grpUseCaseDescription, Connection connection)
			throws AttributeNotFoundException, DisallowedAttributeException, BoException, SecSignerException, SQLException, LengthLimitException
	{
		// An empty list throws, so a setting is never saved without methods.
		if (CollectionUtils.isEmpty(loginMethods))
			throw new SecSignerException("Missing group login type ids");

		GrpLoginUseCaseDao useCaseDao = new GrpLoginUseCaseDao(context, session);
		GrpLoginUseCase cond = new GrpLoginUseCase();
		cond.setDescription(grpUseCaseDescription);
		List<GrpLoginUseCase> useCaseList = useCaseDao.findByExample(cond, connection);

		if (useCaseList.isEmpty())
			throw new SecSignerException("Group login use case description not found: " + grpUseCaseDescription);

		// If several use cases share the description, the first one returned is used.
		GrpLoginUseCase useCase = useCaseList.get(0);

		GrpLoginSettingDao settingDao = new GrpLoginSettingDao(context, session);

		GrpLoginSetting setting = new GrpLoginSetting();
		// Builds the setting description. For example, group "Sales", use case "web" and ids 2 and
		// 5 give "Sales for usecase web and login types " followed by the two type descriptions
		// joined with ", ".
		String loginNames = loginMethods.stream().map(i -> LoginType.getLoginTypeDescription(i.intValue())).collect(Collectors.joining(", "));
		setting.setDescription(genericUserGroup.getName() + " for usecase " + grpUseCaseDescription + " and login types " + loginNames);
		setting.setGrpLoginUseCaseId(useCase.getId());
		// Saved before the methods and the group link, because both read setting.getId(), which
		// must hold the new id at this point.
		settingDao.save(setting, connection);

		GrpLoginMethodRepository methodRepo = new GrpLoginMethodRepository(context, session);
		
		List<GrpLoginMethod> methods = new ArrayList<GrpLoginMethod>();
		
		for (Long loginMethod : loginMethods)
		{
			GrpLoginMethod method = new GrpLoginMethod();
			method.setGrpLoginSettingId(setting.getId());
			method.setLoginTypeId(loginMethod);
			// Every method from one call gets priority 1, so this call sets no order among them.
			method.setPriority(1);
			methods.add(method);
		}
		
		methodRepo.saveAll(methods, connection);

		
		GrpLoginGroupRepository groupRepo = new GrpLoginGroupRepository(context, session);
		GrpLoginGroup grpLoginGroup = new GrpLoginGroup();
		grpLoginGroup.setGrpLoginSettingId(setting.getId());
		// genericUserGroup must already be saved, since its id goes into the link row.
		grpLoginGroup.setGenericUserGroupId(genericUserGroup.getId());
		groupRepo.save(grpLoginGroup, connection);
	}

	/**
	 * Returns the generic user group id of each GrpLoginGroup row whose setting belongs to a use
	 * case with this description. Ids are not deduplicated, so a group linked through two settings
	 * appears twice. BoException and SQLException are logged and wrapped in SecSignerException.
	 */
	public List<Long> findGroupIdsByUseCase(String useCase, Connection conn) throws SecSignerException
	{
		try
		{
			GrpLoginUseCase subCond1 = new GrpLoginUseCase();
			subCond1.setDescription(useCase);
			GrpLoginUseCase exCond = new GrpLoginUseCase();
			exCond.setIdentifier(0L);
			subCond1.remove(exCond);
			subCond1.setName("GRPLOGINUSECASE");

			GrpLoginSetting params = new GrpLoginSetting();
			GrpLoginSetting exCond2 = new GrpLoginSetting();
			exCond2.setIdentifier(0L);
			params.remove(exCond2);
			params.addCondition("GRPLOGINUSECASEID", Types.VARCHAR, subCond1);
			params.setName("GRPLOGINSETTING");

			GrpLoginGroup con = new GrpLoginGroup();
			GrpLoginGroup con2 = new GrpLoginGroup();
			con2.setGenericUserGroupId(0L);
			con.remove(con2);
			con.addCondition("GRPLOGINSETTINGID", Types.VARCHAR, params);

			GrpLoginGroupRepository repository = new GrpLoginGroupRepository(context, session);
			List<GrpLoginGroup> items = repository.findByExample(con, conn);

			if (!items.isEmpty())
			{
				return items.stream().map(GrpLoginGroup::getGenericUserGroupId).collect(Collectors.toList());
			}
			else
			{
				return Collections.emptyList();
			}
		}
		catch (BoException | SQLException e)
		{
			Logger.logException(e);
			throw new SecSignerException("Error while fetching all generic user groups for use case " + useCase + " Reason: " + e.getLocalizedMessage(), e);
		}
	}
}
