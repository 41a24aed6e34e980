/*
 * Sorts portfolio steps into shared collections. addPortfolio drops steps that are finished,
 * processed, protected, need approval or offer several options. It then reuses any open,
 * compatible collection with room, or else creates one, records the entry and stamps the
 * portfolio's owner info with the collection token. Two maps index the same collections, by token
 * and by pair of portfolio id and step id, and findById and findByKey read them. The workflow
 * configuration is loaded lazily and kept for later calls.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

/**
 * This registry allows for the aggregation of multiple workflow portfolios into a single collection of signing tasks.
 */
public class WorkflowCollectionRegistry
{
	/**
	 * Loaded by the first call that passes every filter, using that portfolio's org, and then
	 * reused for every later portfolio.
	 */
	private WorkflowConf conf;
	private Map<String, WorkflowCollection> collectionsById;
	/**
	 * Several pairs can map to one collection; a lookup here lets a repeated addPortfolio for the
	 * same pair return the earlier token.
	 */
	private Map<Pair<Long, Long>, WorkflowCollection> collectionsByKey;

	public WorkflowCollectionRegistry()
	{
		super();

		collectionsById = new HashMap<>();
		collectionsByKey = new HashMap<>();
	}

	public void addPortfolio(final WorkflPortfolio portfolio, final WorkflPfStep step, final RequestContext context, final Connection connection)
		throws SecResultException, SecSignerException, SQLException
	{
		if (portfolio == null || step == null)
			return;

		// A pair that is already registered only gets its owner info rewritten, so its documents
		// are never counted twice.
		final WorkflowCollection existingCollection = this.findByKey(portfolio.getId(), step.getId());
		if (existingCollection != null)
		{
			portfolio.setOwnerInfo(existingCollection.getToken());
			return;
		}

		// If a step is already signed off, or if the workflow is finished already, do not set the token.
		if (WorkflPfStatusDao.isFinished(portfolio.getPortfolioState().intValue()))
		{
			Logger.logWarning("Cannot add workflow portfolio to collection. The workflow portfolio is already in state finished or ended (" + WorkflPfStatusDao.getStatusDescription(portfolio.getPortfolioState().intValue()) + ").");
			return;
		}
		if (SoapUtils.isExactlyTrue(step.getProcessed()))
		{
			Logger.logWarning("Cannot add workflow portfolio to collection. The workflow portfolio step was already processed.");
			return;
		}

		final WflActionOptionDao actionOptionDao = new WflActionOptionDao(context, null);
		// Steps that need access protection or signature approval are skipped without a warning.
		if (actionOptionDao.requiresAccessProtection(step.getWorkflowActionId(), connection))
			return;
		if (actionOptionDao.requiresSignatureApproval(step.getWorkflowActionId(), connection))
			return;

		if (conf == null)
			conf = WorkflowConfService.findConfig(portfolio.getOrgId(), connection);
		final Long targetId;
		final Set<Long> documentIds;
		try
		{
			if (actionOptionDao.hasMultipleOptions(step.getWorkflowActionId(), connection))
			{
				Logger.logWarning("Cannot add workflow portfolio to collection. The workflow portfolio step contains more than one alternative action option.");
				return;
			}

			targetId = actionOptionDao.getActionTypeId(step.getWorkflowActionId(), connection);
			documentIds = PortfolioDownloads.collectDocumentIds(portfolio, step.getId(), context, connection);
		}
		catch (SecSignerException | SQLException e)
		{
			// Signer and SQL failures from these lookups reach the caller wrapped as
			// SecResultException.
			throw new SecResultException(e.getMessage(), e);
		}

		WorkflowCollection collection;
		// findAny over HashMap values, so when several collections qualify, the one chosen is not
		// fixed. The overflow filter uses this step's document count, so that a collection holding
		// 60 documents rejects a step with 4.
		collection = this.collectionsById.values().stream()
				.filter(candidate -> candidate.canAccept(portfolio, step, targetId))
				.filter(WorkflowCollection::hasRoom)
				.filter(WorkflowCollection::isOpen)
				.filter(candidate -> !candidate.wouldOverflow(documentIds.size()))
				.findAny().orElse(null);

		if (collection == null)
		{
			collection = new WorkflowCollection();
			// A new collection takes its entry limit from the configuration. The token and the
			// pair key are registered before addEntry runs.
			collection.setMaxEntries(conf.getIntSetting("max_number_of_workflows_in_collection"));
			this.collectionsById.put(collection.getToken(), collection);
			this.collectionsByKey.put(WorkflowCollection.keyOf(portfolio, step), collection);
		}
		else
		{
			this.collectionsByKey.put(WorkflowCollection.keyOf(portfolio, step), collection);
		}

		// The overflow filter above only covered existing collections, so a step with 64 or more
		// documents makes addEntry throw IndexOutOfBoundsException here, even on a new collection.
		collection.addEntry(portfolio.getId(), step.getId(), documentIds.size(), targetId, portfolio.getName());
		portfolio.setOwnerInfo(collection.getToken());
	}

	@NotNull
	public Map<String, WorkflowCollection> getCollectionsById()
	{
		// A read-only view that still reflects later additions.
		return Collections.unmodifiableMap(this.collectionsById);
	}

	public WorkflowCollection findByKey(final Long portfolioId, final Long stepId)
	{
		return this.collectionsByKey.get(WorkflowCollection.keyOf(portfolioId, stepId));
	}

	public WorkflowCollection findById(final String token)
	{
		return this.collectionsById.get(token);
	}

	/**
	 * Pairs that were never placed in a collection are ignored.
	 */
	public void markEntryDone(final Long portfolioId, final Long stepId)
	{
		final WorkflowCollection collection = this.findByKey(portfolioId, stepId);

		// The entry was never added to a collection.
		if (collection == null)
			return;

		collection.markEntryDone(portfolioId, stepId);
	}
}
