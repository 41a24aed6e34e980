/*
 * Builds a statistics map for the session's organisation on GET and renders it into an HTML
 * pattern. doGet stores the map from computeStatistics in the result field, and createHtml reads
 * that field, so createHtml relies on doGet having run first. computeStatistics checks a right,
 * counts template workflows, loads the organisation's portfolios and tallies them by status, then
 * loads their documents and steps to derive minimum, maximum and average sizes, and finally counts
 * signature history entries by action type. POST and DELETE requests are refused.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowHistory;

public class SignaturePortalStatistic extends WorkflowServiceBase {

	@Override
	protected Set<Integer> allowedMethods() {
		// All three methods reach the handlers below, but only doGet produces data; the other two
		// always throw.
		return methodsGetPostDelete;
	}

	@Override
	protected void doGet(RequestContext requestContext, Connection connection) throws SQLException, SecSignerException, SecResultException {
		// A request in the REST default form is rejected, so statistics are computed only for the
		// other form.
		if (isUsingRestDefaults()) {
			throw wrongParameterCount();
		} else {
						
			// The map is kept in the result field rather than returned, because createHtml later
			// reads it from there.
			this.result = computeStatistics(requestContext,connection);
			
			return;
		}
	}
	
	/**
	 * Computes the statistic on the fly and returns it.
	 */
	private final Map<String, Object> computeStatistics(RequestContext requestContext, Connection connection)
			throws SecResultException, SecSignerException, SQLException {
		// The right is checked before any query runs, so nothing is read for a caller who fails
		// this check.
		this.requireRight("welroren.secsignid.rest.signatureportal.v1.SPStatistic.getSignaturePortalStatistic",
				requestContext, connection);	

		Map<String, Object> statisticsMap = new HashMap<String, Object>();
		
		Long orgId = getSessionOrgId();

		WorkflowService workflowSrv = new WorkflowService(requestContext, null);
		// The example workflow matches the session organisation and isTemplate true, so countBo
		// yields the number of template workflows.
		Workflow workflow = new Workflow();
		workflow.setOrgId(orgId);
		workflow.setIsTemplate(true);
		
		// This key is all lower case, unlike the camel-case keys written later, and templates that
		// read the map must use it as written.
		statisticsMap.put("numberoftemplates", workflowSrv.countBo(workflow,connection));
				
		WorkflPortfolioJob portfolioJob = new WorkflPortfolioJob(requestContext, null);
		WorkflDocumentDao workflDocumentJob = new WorkflDocumentDao(requestContext, null);
		WorkflowPfStepSignerDao workflPfStepSignerJob = new WorkflowPfStepSignerDao(requestContext, null);
		WorkflPfStepDao workflPfStepJob = new WorkflPfStepDao(requestContext, null);

		// ------------------- START BUILDING THE FILTER ------------------ //
		WorkflPortfolio workflPortfolioFilter = new WorkflPortfolio();
		// The select template sets id, creator, status, state and both dates; the loops below read
		// each result's id, status id and creation date.
		workflPortfolioFilter.setId(1L);
		workflPortfolioFilter.setCreatedBy(1L);
		workflPortfolioFilter.setWorkflPfStatusId(1);
		workflPortfolioFilter.setPortfolioState(1);
		workflPortfolioFilter.setDateCreated(new Date());
		workflPortfolioFilter.setDateChanged(new Date());
		
		WorkflPortfolio wPortfolioFilter = new WorkflPortfolio();
		wPortfolioFilter.setOrgId(orgId);
		wPortfolioFilter.setSelectTemplate(workflPortfolioFilter);
		
		// wPortfolioFilter restricts the search to the session organisation, so every later count
		// covers only that organisation's portfolios.
		List<WorkflPortfolio> workflPortfolios = portfolioJob.findByExample(wPortfolioFilter,connection);
		// ------------------- STOP BUILDING THE FILTER ------------------ //
		
		Map<Long, PortfolioSizeTracker> portfolioSizes = new HashMap<Long, PortfolioSizeTracker>();
		long numberOfAllPortfolios = workflPortfolios.size();
		long numberOfNotStartedPortfolios = 0;
		long numberOfOrphanPortfolios = 0;
		long numberOfCanceledPortfolios = 0;
		long numberOfInvalidatedPortfolios = 0;
		long numberOfPendingPortfolios = 0;
		long numberOfDeletedPortfolios = 0;
		long numberOfFinishedPortfolios = 0;
		long numberOfRejectedPortfolios = 0;
		long numberOfErrorPortfolios = 0;
		long smallestPortfolio;
		long biggestPortfolio;
		long averageSizePortfolio;
		long smallestPortfolioNumDoc;
		long biggestPortfolioNumDoc;
		long averageSizePortfolioNumDoc;
		int leastSignerPortfolio;
		int mostSignerPortfolio;
		int averageSignerPortfolio;
		int leastStepsPortfolio;
		int mostStepsPortfolio;
		int averageStepsPortfolio;
		
		// Starts at the current time and is lowered to the earliest creation date found, so it
		// stays "now" when no portfolio has a date.
		Date signaturportaldatefrom = new Date();
		
		// STEP 1 - Collect portfolio details
		for (WorkflPortfolio workflowPortfolio : workflPortfolios) {
		
			// One tracker per portfolio id; steps 2 and 3 fill and read these trackers, and their
			// key set becomes the id list for the later queries.
			portfolioSizes.put(workflowPortfolio.getId(), new PortfolioSizeTracker(workflowPortfolio));
			
			if (workflowPortfolio.getDateCreated() != null && workflowPortfolio.getDateCreated().getTime() < signaturportaldatefrom.getTime())
			   signaturportaldatefrom = workflowPortfolio.getDateCreated(); 
			
			// Status ids 3 and 11 both count as finished, and 8, 9, 25 and 41 all count as
			// deleted; any id not listed falls to default and is counted as pending.
			switch (workflowPortfolio.getWorkflPfStatusId()) {
				case 1: {
					numberOfNotStartedPortfolios ++;
					break;
				}
				case 3:
				case 11: {
					numberOfFinishedPortfolios ++;
					break;
				}
				case 4:
				{
					numberOfRejectedPortfolios ++;
					break;
				}
				case 5: {
					numberOfErrorPortfolios ++;
					break;
				}
				case 8:
				case 9:
				case 25:
				case 41: {
					numberOfDeletedPortfolios ++;
					break;
				}
				case 19: {
					numberOfCanceledPortfolios ++;
					break;	
				}
				case 33:
				{
					numberOfInvalidatedPortfolios ++;
					break;
				}
				default:
				{
					numberOfPendingPortfolios ++;
					
					break;
				}
			}
		}

        statisticsMap.put("numOfAllPortfolios", numberOfAllPortfolios);
        statisticsMap.put("numOfNotStartedPortfolios", numberOfNotStartedPortfolios);
        statisticsMap.put("numOfOrphanPortfolios", numberOfOrphanPortfolios);
        statisticsMap.put("numOfPendingPortfolios", numberOfPendingPortfolios);
        statisticsMap.put("numOfFinishedPortfolios", numberOfFinishedPortfolios);
        statisticsMap.put("numOfDeletedPortfolios", numberOfDeletedPortfolios);
        statisticsMap.put("numOfCanceledPortfolios", numberOfCanceledPortfolios);
        statisticsMap.put("numOfRejectedPortfolios", numberOfRejectedPortfolios);
        statisticsMap.put("numOfInvalidatedPortfolios", numberOfInvalidatedPortfolios);
        statisticsMap.put("numOfErrorPortfolios", numberOfErrorPortfolios);
        statisticsMap.put("signaturportaldatefrom", signaturportaldatefrom);

        // STEP 2 - Collect documents, steps and signers of each portfolio
		List<Long> allPortfolioIds = new ArrayList<Long>(portfolioSizes.keySet());
		
		// Both bulk lookups run only when portfolios exist, so they are never called with an empty
		// id list.
		if (! workflPortfolios.isEmpty())
		{
			// Documents and steps are fetched in one call each for all ids, then looked up per
			// portfolio by its id below.
			Map portfolioDocs = workflDocumentJob.findByPortfolioIds(allPortfolioIds, false,connection);			
			Map portfolioSteps = workflPfStepJob.findByPortfolioIds(allPortfolioIds,connection);					

			for (WorkflPortfolio workflowPortfolio : workflPortfolios) {
				PortfolioSizeTracker pSizeTracker = portfolioSizes.get(workflowPortfolio.getId());
				
				List workflowDocs = (List) portfolioDocs.get(workflowPortfolio.getId());
				long totalSize = WorkflDocumentDao.sumFileSizes(workflowDocs);
				
				// initialize details and sizes
				pSizeTracker.setPageCount(CollectionUtils.size(workflowDocs));
				pSizeTracker.setAttachmentSize(totalSize);
				pSizeTracker.setSignerCount(CollectionUtils.size((List) portfolioSteps.get(workflowPortfolio.getId())));
				// Unlike the two bulk lookups, countByStep is called once per portfolio inside
				// this loop.
				pSizeTracker.setFieldCount((int) workflPfStepSignerJob.countByStep(workflowPortfolio.getId(),connection));
			}
		}			
		
		// STEP 3 : Compute global values
        smallestPortfolio = portfolioSizes.isEmpty() ? 0 : Long.MAX_VALUE;
		biggestPortfolio = 0;
		smallestPortfolioNumDoc = portfolioSizes.isEmpty() ? 0 : Long.MAX_VALUE;
		biggestPortfolioNumDoc = 0;
		leastSignerPortfolio = portfolioSizes.isEmpty() ? 0 : Integer.MAX_VALUE;
		mostSignerPortfolio = 0;
		leastStepsPortfolio = portfolioSizes.isEmpty() ? 0 : Integer.MAX_VALUE;
		mostStepsPortfolio = 0;
		long totalSize = 0;
		long totalNumberOfDocs = 0;
		int totalSigners = 0;
		int totalSteps = 0;
		
		// With no portfolios this loop never runs, so the minimum values, which then start at 0,
		// and the maximum values all stay 0.
		for (PortfolioSizeTracker pSizeTracker: portfolioSizes.values())
		{
			if (pSizeTracker.getAttachmentSize() < smallestPortfolio)
				smallestPortfolio = pSizeTracker.getAttachmentSize();
			if (pSizeTracker.getAttachmentSize() > biggestPortfolio)
				biggestPortfolio = pSizeTracker.getAttachmentSize();
			if (pSizeTracker.getPageCount() < smallestPortfolioNumDoc)
				smallestPortfolioNumDoc = pSizeTracker.getPageCount();
			if (pSizeTracker.getPageCount() > biggestPortfolioNumDoc)
				biggestPortfolioNumDoc = pSizeTracker.getPageCount();
			if (pSizeTracker.getFieldCount() < leastSignerPortfolio)
				leastSignerPortfolio = pSizeTracker.getFieldCount();
			if (pSizeTracker.getFieldCount() > mostSignerPortfolio)
				mostSignerPortfolio = pSizeTracker.getFieldCount();
			if (pSizeTracker.getSignerCount() < leastStepsPortfolio)
				leastStepsPortfolio = pSizeTracker.getSignerCount();
			if (pSizeTracker.getSignerCount() > mostStepsPortfolio)
				mostStepsPortfolio = pSizeTracker.getSignerCount();
			
			totalSize += pSizeTracker.getAttachmentSize();
			totalNumberOfDocs += pSizeTracker.getPageCount();
			totalSigners += pSizeTracker.getFieldCount();
			totalSteps += pSizeTracker.getSignerCount();
		}
		
		// at least 1 as divisor, so an organisation without portfolios does not fail
		averageSizePortfolio = totalSize/Math.max(1, portfolioSizes.size());
		averageSizePortfolioNumDoc = totalNumberOfDocs/Math.max(1, portfolioSizes.size());
		// Signer and step averages are also raised to at least 1: a total of 1 over 3 portfolios
		// gives 1/3 = 0, reported as 1, and an organisation without portfolios reports 1 here
		// while its minimum and maximum stay 0.
		averageSignerPortfolio = Math.max(1, totalSigners/Math.max(1, portfolioSizes.size()));
		averageStepsPortfolio = Math.max(1, totalSteps/Math.max(1, portfolioSizes.size()));
		
		statisticsMap.put("smallestPortfolio", smallestPortfolio);
		statisticsMap.put("biggestPortfolio", biggestPortfolio);
		statisticsMap.put("averageSizePortfolio", averageSizePortfolio);
		// The int and long values are all stored as Long, so every numeric statistic in the map
		// has the same boxed type.
		statisticsMap.put("smallestPortfolioNumDoc", Long.valueOf(smallestPortfolioNumDoc));
		statisticsMap.put("biggestPortfolioNumDoc", Long.valueOf(biggestPortfolioNumDoc));
		statisticsMap.put("averageSizePortfolioNumDoc", averageSizePortfolioNumDoc);
		statisticsMap.put("leastSignerPortfolio", Long.valueOf(leastSignerPortfolio));
		statisticsMap.put("mostSignerPortfolio", Long.valueOf(mostSignerPortfolio));
		statisticsMap.put("averageSignerPortfolio", Long.valueOf(averageSignerPortfolio));
		statisticsMap.put("leastStepsPortfolio", Long.valueOf(leastStepsPortfolio));
		statisticsMap.put("mostStepsPortfolio", Long.valueOf(mostStepsPortfolio));
		statisticsMap.put("averageStepsPortfolio", Long.valueOf(averageStepsPortfolio));
        
		// STEP 4 - Count signatures of the portfolios by signature type
		WorkflowHistoryService workflHistoryJob = new WorkflowHistoryService(requestContext, null);
		// Only history entries with status 20 are requested; unlike step 2 this call is not
		// guarded by the empty check, so it also runs with an empty id list.
		Collection<List<WorkflowHistory>> allHistories = workflHistoryJob
				.findHistoriesByPortfolios(allPortfolioIds,new int[] { 20 },connection)
				.values();
		
		long numberOfSimpleSignatures = 0;
		long numberOfAdvanceSignatures = 0;
		long numberOfQualifiedSignatures = 0;
		long numberOfDigitalSealSignatures = 0;
		
		long numberOfSimpleRemoteSignatures = 0;
		long numberOfAdvanceRemoteSignatures = 0;
		long numberOfQualifiedRemoteSignatures = 0;
		long numberOfDigitalRemoteSealSignatures = 0;
		
		for (List<WorkflowHistory> historiesValues : allHistories) {	
			
			for (WorkflowHistory history : historiesValues) {
				
			   // Entries are checked for status 20 again here, so only those entries are counted
			   // whatever the lookup returns.
			   if (history.getWorkflPfStatusId() == 20)
			   {
				   // Action types not listed, such as 6 or 7, are skipped; 8, 9, 17 and 18 are the
				   // remote counterparts of the advanced, qualified, seal and simple types.
				   switch (history.getWflActionTypeId().intValue()) {
				   
				        case 2: 
				        	numberOfSimpleSignatures++;
						   break;
				        case 3:
				        	numberOfAdvanceSignatures++;
						   break;
				        case 4:
				        	numberOfQualifiedSignatures++;
						   break;
				        case 5:
				        	numberOfDigitalSealSignatures++;
						   break;
				        case 8:
				        	numberOfAdvanceRemoteSignatures++;
						   break;
				        case 9:
				        	numberOfQualifiedRemoteSignatures++;
						   break;
				        case 17:
				        	numberOfDigitalRemoteSealSignatures++;
						   break;
				        case 18:
				        	numberOfSimpleRemoteSignatures++;
						   break;
				   }
			   }			

			}
		}
		
		statisticsMap.put("numberOfSimpleSignatures", numberOfSimpleSignatures);
		// The map keys spell "Advanced" while the local counters say "Advance"; readers of the map
		// must use the key as written.
		statisticsMap.put("numberOfAdvancedSignatures", numberOfAdvanceSignatures);
		statisticsMap.put("numberOfQualifiedSignatures", numberOfQualifiedSignatures);
		statisticsMap.put("numberOfDigitalSealSignatures", numberOfDigitalSealSignatures);
		statisticsMap.put("numberOfSimpleRemoteSignatures", numberOfSimpleRemoteSignatures);
		statisticsMap.put("numberOfAdvancedRemoteSignatures", numberOfAdvanceRemoteSignatures);
		statisticsMap.put("numberOfQualifiedRemoteSignatures", numberOfQualifiedRemoteSignatures);
		statisticsMap.put("numberOfDigitalRemoteSealSignatures", numberOfDigitalRemoteSealSignatures);
		
		return statisticsMap;
		
	}
	
	@Override
	protected void doPost(RequestContext requestContext, Connection connection) throws SecResultException {
		throw methodNotAllowed();
	}

	@Override
	protected void doDelete(RequestContext requestContext, Connection connection) throws SecResultException {
		throw methodNotAllowed();
	}

	@Override
	public StringBuilder createHtml() {
        StringBuilder page = getPatternText("pattern/pattern_signatureportal_statistic_details.html");
        // Keys in the pattern are replaced by the escaped values of the result map filled during
        // doGet.
        StringUtil.replaceKeysEscaped(page, toReplacementMap(this.result));
        return page;
	}

}
