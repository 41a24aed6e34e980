package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.WorkflAccess;
import welroren.workflow.bo.WorkflAdmin;
import welroren.workflow.bo.Workflow;

public class WorkflowTemplateService
{
	/**
	 * Retrieves the workflow templates of a signer
	 * for the admin role.
	 *
	 * @param requestContext The request context for database operations.
	 * @param appThread The current server thread.
	 * @param connection The database connection.
	 * @return workflow templates as a list
	 * @throws SecResultException
	 * @throws SQLException
	 */
	@NotNull
	public static List<Workflow> getAdminWorkflows(final SecSignID signer, final ServerSession session, final Long orgId, final RequestContext requestContext, final SecAppServerThread appThread, final Connection connection) throws SecResultException, SQLException, SecSignerException
	{
		try
		{
			return loadWorkflows(new WorkflAdmin(), signer, session, orgId, requestContext, appThread, connection);
		}
		catch (InstantiationException | IllegalAccessException e)
		{
			// This code should not be reached.
			throw new SecResultException(e.getMessage(), e);
		}
	}

	/**
	 * Retrieves the workflow templates of a signer
	 * for the access role.
	 *
	 * @param signer    SecSigner of which the workflow templates will be loaded
	 * @param session   The server session within to look for user templates.<br>
	 *                  If no value is set a database query is used.
	 * @param requestContext The request context for database operations.
	 * @param appThread The current server thread.
	 * @param connection The database connection.
	 * @return workflow templates as a list
	 * @throws SecResultException If the role pattern cannot be built.
	 */
	public static List<Workflow> getAccessWorkflows(final SecSignID signer, final ServerSession session, final Long orgId, final RequestContext requestContext, final SecAppServerThread appThread, final Connection connection) throws SecResultException, SQLException, SecSignerException
	{
		try
		{
			return loadWorkflows(new WorkflAccess(), signer, session, orgId, requestContext, appThread, connection);
		}
		catch (InstantiationException | IllegalAccessException e)
		{
			// This code should not be reached.
			throw new SecResultException(e.getMessage(), e);
		}
	}

	@NotNull
	private static <T extends BusinessObject & WorkflowIdHandler> List<Workflow> loadWorkflows(final T role, final SecSignID signer, final ServerSession session, final Long orgId, final RequestContext requestContext, final SecAppServerThread appThread, final Connection connection) throws SecResultException, SQLException, SecSignerException, InstantiationException, IllegalAccessException
	{
		// Each pattern part is created reflectively from the runtime class of the role, so the
		// union holds only parts of the same role type as the caller passed.
		@SuppressWarnings("unchecked") final Class<? extends WorkflowIdHandler> roleClass = (Class<? extends WorkflowIdHandler>) role.getClass();
		final String pattern = role.getClass().getSimpleName();
		Logger.logInfo("Get workflow templates for user " + signer + " with role " + pattern);
		// Without a session the cache is skipped entirely and the database is queried on every
		// call; the result is also not cached in that case.
		if (session != null)
		{
			// The cache is keyed by the user id and the simple class name of the role, so the
			// admin and access lists for one user are cached separately.
			final Optional<List<Workflow>> cacheResult = session.getTemplatesForUser(signer.getUserIdId(), pattern);
			if (cacheResult.isPresent())
			{
				Logger.logTrace("Found workflow templates for user " + signer + " with role " + pattern + " in session cache.");
				return cacheResult.get();
			}
		}

		// Build a union pattern of the user's groups, generic groups,
		// mapped external groups and the user itself.

		final Long userId = signer.getUserIdId();
		final UserGroupDao dao = new UserGroupDao(requestContext, appThread);
		final List<UserGroup> userGroups = dao.findByUserIdWithOptions(userId, false, false, connection);

		// pattern1 carries only a template id of 1 and is removed from every part and from the
		// final union.
		final T pattern1 = (T) roleClass.newInstance();
		pattern1.setTemplateId(1L);
		final T pattern3 = (T) roleClass.newInstance();

		// add user group part
		final Set<Long> groupIds;
		if (!userGroups.isEmpty())
		{
			// Group ids are collected first so that external groups already reached through a
			// direct membership are not added to the union twice.
			groupIds = userGroups.stream().map(UserGroup::getId).collect(Collectors.toSet());
			for (final UserGroup userGroup : userGroups)
			{
				final T clone2 = (T) roleClass.newInstance();
				clone2.setUserId(userGroup.getId());
				clone2.remove(pattern1);
				clone2.setName(pattern); // set label
				try
				{
					pattern3.save(clone2);
				}
				catch (BoException e)
				{
					throw new SecResultException("Cannot add usergroup union pattern", e);
				}
			}
		}
		else
		{
			groupIds = Collections.emptySet();
		}

		{
			// Add user generic group part (PortfolioID).
			final Set<Long> enabledPortfolioIds = new HashSet<>();

			// A signer group without a reference id contributes nothing, neither a pattern part
			// nor an external group lookup.
			for (final DirectoryUserGroup craft : WorkflowServiceBase.getSignerGroups(signer, session, orgId, requestContext, appThread, connection))
			{
				if (craft.getReferenceId().isPresent())
				{
					final T clone2 = (T) roleClass.newInstance();
					clone2.setPortfolioId(craft.getReferenceId().get());
					clone2.remove(pattern1);
					clone2.setName(pattern); // set label
					try
					{
						pattern3.save(clone2);
					}
					catch (BoException e)
					{
						throw new SecResultException("Cannot add user generic usergroup id union pattern", e);
					}

					// Disabled groups still add their portfolio part, but only enabled ones are
					// followed to mapped external groups.
					if (craft.isEnabled())
						enabledPortfolioIds.add(craft.getReferenceId().get());
				}
			}

			// Add external groups derived from mappings to the enabled portfolio IDs.
			if (!enabledPortfolioIds.isEmpty())
			{
				final Set<Long> extGroupIds = new HashSet<>();
				final UserGroupExtGroupMapDao mapDao = new UserGroupExtGroupMapDao(requestContext, appThread);
				final GenericUserGroupRepository repository = new GenericUserGroupRepository(requestContext, appThread);
				for (final Long portfolioId : enabledPortfolioIds)
				{
					// The loop calls getId3 on the referenced group without a null check.
					final ExtUserGroup references = (ExtUserGroup) repository.getReferencedGroup(portfolioId, connection);
					final List<Long> groupIdsFromMappings = mapDao.findUserGroupIds(references.getId(), connection);
					if (CollectionUtils.isNotEmpty(groupIdsFromMappings))
						extGroupIds.addAll(groupIdsFromMappings);
				}

				if (!extGroupIds.isEmpty())
				{
					for (final Long groupId : extGroupIds)
					{
						if (groupIds.contains(groupId))
						{
							// Skip the ID we already found among the direct group memberships.
							continue;
						}

						final T clone2 = (T) roleClass.newInstance();
						clone2.setUserId(groupId);
						clone2.remove(pattern1);
						clone2.setName(pattern); // set label
						try
						{
							pattern3.save(clone2);
						}
						catch (BoException e)
						{
							throw new SecResultException("Cannot add usergroup union pattern", e);
						}
					}
				}
			}
		}

		// add user part
		{
			// The user's own part stores the user id through setOrgId.
			final T clone2 = (T) roleClass.newInstance();
			clone2.setOrgId(userId);
			clone2.remove(pattern1);
			clone2.setName(pattern);
			try
			{
				pattern3.save(clone2);
			}
			catch (BoException e)
			{
				throw new SecResultException("Cannot add user user union pattern", e);
			}
		}

		// Get all templates that match the pattern role
		pattern3.remove(pattern1);
		pattern3.setName(pattern);

		final Workflow workflow1 = new Workflow();
		// Only non-deleted templates of the given organisation that are not deleted when processed
		// are matched.
		workflow1.setOrgId(orgId);
		workflow1.setIsTemplate(true);
		workflow1.setDeleted(false);
		workflow1.setDeleteWhenProc(false);
		try
		{
			workflow1.addCondition("workflowId", 12, pattern3);
		}
		catch (BoException e)
		{
			throw new SecResultException("Cannot get workflows for role " + role + " with pattern " + pattern3, e);
		}

		final WorkflowService service = new WorkflowService(requestContext, appThread);
		final List<Workflow> workflows = service.findByExample(workflow1, connection);
		if (session != null)
		{
			// cache for 30 minutes
			session.cacheTemplatesForUser(signer.getUserIdId(), pattern, workflows, 1800000L);
		}
		Logger.logInfo("Found " + CollectionUtils.size(workflows) + " workflow templates for user " + signer + " with role " + pattern);
		return workflows;
	}
}
