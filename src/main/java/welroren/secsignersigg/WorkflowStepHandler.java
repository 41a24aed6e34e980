/*
 * Serves REST requests on workflow steps and portfolio steps, writing each response into the
 * inherited result field. GET chooses one of five readers from the Portfolio, Workflow and
 * SPWorkflowStep parameters, each checking a right or portfolio access before mapping steps by ID.
 * POST dispatches on path parameters to delegation, placeholder filling, reminding or informing
 * signers, step creation or comments. Creating a step runs access, state and index checks, shifts
 * indexes, creates the step and, when it lands at the current position, moves the portfolio onto
 * it and notifies signers.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfMessage;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowStep;

public class WorkflowStepHandler extends WorkflowPortfolioBase {

	@Override
	protected Set<Integer> allowedMethods() {
		return methodsGetPostPutDelete;
	}

	@Override
	protected void doDelete(RequestContext ctx, Connection con) throws SecResultException {
		throw methodNotAllowed();
	}

	@Override
	protected void doGet(RequestContext ctx, Connection con) throws SQLException, SecSignerException, SecResultException {
		Long workflowPortfolioId = getParamLong("Portfolio");
		Long workflowId = getParamLong("Workflow");
		Long spWorkflowStepId = getParamLong("SPWorkflowStep");
		// At least one of these three parameters must be present, and Portfolio and Workflow may
		// not be given together. SPWorkflowStep combines with either one or stands alone.
		if (workflowPortfolioId == null && workflowId == null && spWorkflowStepId == null) {
			throw unknownParameter();
		}
		if (workflowPortfolioId != null && workflowId != null) {
			throw wrongParameterCount();
		}
		// Without a step ID the request lists steps; with one it returns a single step's details.
		// For example, Portfolio=5 with SPWorkflowStep=9 calls getStepDetailsInPortfolio(5, 9),
		// while SPWorkflowStep=9 alone looks the portfolio step up by its own ID.
		if (spWorkflowStepId == null) {
			if (workflowId != null) {
				result = getPortfolioWorkflowSteps(workflowId, ctx, con);
			} else if (workflowPortfolioId != null) {
				result = getPortfolioSteps(workflowPortfolioId, ctx, con);
			}
		} else {
			if (workflowId != null) {
				result = getWorkflowStepDetails(workflowId, spWorkflowStepId, ctx, con);
			} else if (workflowPortfolioId != null) {
				result = getStepDetailsInPortfolio(workflowPortfolioId, spWorkflowStepId, ctx, con);
			} else {
				result = getPortfolioStepById(spWorkflowStepId, ctx, con);
			}
		}
	}

	/**
	 * Lists every step of a workflow, keyed by the step ID as a string, after requireRight for the
	 * step-list right. A workflow with no steps is reported as a 500 error rather than an empty
	 * map.
	 */
	private final Map<String, Object> getPortfolioWorkflowSteps(Long workflowId, RequestContext ctx, Connection con) throws SecResultException, SecSignerException, SQLException {
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepList", ctx, con);
		WorkflowStepDao wsDao = new WorkflowStepDao(ctx, getIdentityProvider());
		List<WorkflowStep> workflowSteps = wsDao.getStepsByWorkflowId(workflowId, con);
		if (workflowSteps.isEmpty()) {
			throw new SecResultException("Workflow with ID '" + workflowId + "' has no workflow steps.", 500);
		}
		Map<String, Object> res = new HashMap<String, Object>();
		for (WorkflowStep step : workflowSteps) {
			res.put(String.valueOf(step.getId()), getStepDetails(step, ctx, con));
		}
		return res;
	}

	private final Map<String, Object> getPortfolioSteps(Long portfolioId, RequestContext ctx, Connection con) throws SecResultException, SecSignerException, SQLException {
		// Access is checked on the loaded portfolio instead of through requireRight. The DAO
		// returns the steps ordered, but they are put into a HashMap, so the response map does not
		// keep that order.
		WorkflPortfolio portfolio = getPortfolio(portfolioId, ctx, con);
		checkPortfolioAccess(portfolio, null, "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepList", false, true, ctx, con);
		WorkflPfStepDao wppsDao = new WorkflPfStepDao(ctx, getIdentityProvider());
		List<WorkflPfStep> portfolioSteps = wppsDao.findOrderedByPortfolioId(portfolioId, con);
		if (portfolioSteps.isEmpty()) {
			// An empty step list is normal only for a portfolio that isNewState reports as new,
			// which gets an empty map; any other portfolio gets a 500 error.
			if (WorkflPortfolioJob.isNewState(portfolio)) {
				return Collections.emptyMap();
			}
			throw new SecResultException("Portfolio with ID '" + portfolioId + "' has no workflow portfolio steps.", 500);
		}
		Map<String, Object> res = new HashMap<String, Object>();
		for (WorkflPfStep step : portfolioSteps) {
			res.put(String.valueOf(step.getId()), getPortfolioStepDetails(step, portfolio, ctx, con));
		}
		return res;
	}

	/**
	 * The step must belong to the workflow. The list is checked first, giving 404 when the ID is
	 * absent, and only then is the step loaded through getWorkflowStep.
	 */
	private final Map<String, Object> getWorkflowStepDetails(Long workflowId, Long workflowStepId, RequestContext ctx, Connection con) throws SQLException, SecSignerException, SecResultException {
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepDetails", ctx, con);
		WorkflowStepDao wsDao = new WorkflowStepDao(ctx, getIdentityProvider());
		List<WorkflowStep> workflowSteps = wsDao.getStepsByWorkflowId(workflowId, con);
		if (workflowSteps.isEmpty()) {
			throw new SecResultException("Workflow with ID '" + workflowId + "' has no workflow steps.", 500);
		}
		// IDs are compared with equals, so boxed Long values match by value, not by identity.
		if (!(workflowSteps.stream().anyMatch(s -> s.getId().equals(workflowStepId)))) {
			throw new SecResultException("Workflow step with ID '" + workflowStepId + "' does not exists in workflow with ID '" + workflowId + "'.", 404);
		}
		WorkflowStep workflowStep = getWorkflowStep(workflowStepId, ctx, con);
		return getStepDetails(workflowStep, ctx, con);
	}

	/**
	 * Same pattern as getWorkflowStepDetails, but for portfolio steps. The step must appear among
	 * the portfolio's steps, else 404, and the portfolio is loaded afterwards for the detail map.
	 */
	private final Map<String, Object> getStepDetailsInPortfolio(Long portfolioId, Long workflowPortfolioStepId, RequestContext ctx, Connection con) throws SQLException, SecSignerException, SecResultException {
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepDetails", ctx, con);
		WorkflPfStepDao wppsDao = new WorkflPfStepDao(ctx, getIdentityProvider());
		List<WorkflPfStep> portfolioSteps = wppsDao.findOrderedByPortfolioId(portfolioId, con);
		if (portfolioSteps.isEmpty()) {
			throw new SecResultException("Portfolio with ID '" + portfolioId + "' has no workflow portfolio steps.", 500);
		}
		if (!(portfolioSteps.stream().anyMatch(s -> s.getId().equals(workflowPortfolioStepId)))) {
			throw new SecResultException("Workflow portfolio step with ID '" + workflowPortfolioStepId + "' does not exists in portfolio with ID '" + portfolioId + "'.", 404);
		}
		WorkflPfStep portfolioStep = getPortfolioStep(workflowPortfolioStepId, ctx, con);
		WorkflPortfolio portfolio = getPortfolio(portfolioId, ctx, con);
		return getPortfolioStepDetails(portfolioStep, portfolio, ctx, con);
	}

	private final Map<String, Object> getPortfolioStepById(Long workflowPortfolioStepId, RequestContext ctx, Connection con) throws SQLException, SecSignerException, SecResultException {
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepDetails", ctx, con);
		// Looks the step up directly. The portfolio used for the details is then taken from the
		// step's own portfolio ID.
		WorkflPfStep portfolioStep = new WorkflPfStepDao(ctx, getIdentityProvider()).findById(workflowPortfolioStepId, con);
		if (portfolioStep == null) {
			throw notFound("WorkflPfStep", workflowPortfolioStepId);
		}
		WorkflPortfolio portfolio = getPortfolio(portfolioStep.getPortfolioId(), ctx, con);
		return getPortfolioStepDetails(portfolioStep, portfolio, ctx, con);
	}

	@Override
	protected void doPost(RequestContext ctx, Connection con) throws SQLException, SecSignerException, SecResultException {
		Long portfolioId = getParamLong("Portfolio");
		// WorkflowStep takes precedence; SPWorkflowStep is read only when WorkflowStep is absent.
		Long workflowStepId = getParamLong("WorkflowStep");
		if (workflowStepId == null) {
			workflowStepId = getParamLong("SPWorkflowStep");
		}
		// external sessions supply the portfolio and step IDs themselves
		if (session instanceof ExternalSession) {
			// These values replace whatever the request supplied, so for an external session the
			// portfolio and step parameters have no effect.
			ExternalSession es = (ExternalSession) session;
			portfolioId = es.getPortfolioId();
			workflowStepId = es.getWorkflowStepId();
		}
		// Branches are tested in this order and only the first match runs. Remind and Inform are
		// also reached through an action query parameter of remind or inform.
		if (hasPathParam("Delegate")) {
			if (workflowStepId == null || portfolioId == null) {
				throw unknownParameter();
			}
			addDelegate(portfolioId, workflowStepId, getParams(), ctx, con);
		} else if (hasPathParam("Placeholder")) {
			if (workflowStepId == null || portfolioId == null) {
				throw unknownParameter();
			}
			addPlaceholder(portfolioId, workflowStepId, ctx, con);
		} else if (hasPathParam("Remind") || isRemindAction()) {
			if (workflowStepId == null) {
				throw unknownParameter();
			}
			// A step whose processed flag is set can no longer be reminded or informed, so both
			// branches load the step and refuse it first.
			WorkflPfStep workflPfStep = getPortfolioStep(workflowStepId, ctx, con);
			if (SoapUtils.isTrue(workflPfStep.getProcessed())) {
				throw new SecSignerException("Error while reminding signers of workflow step: step was already processed");
			}
			remindSigners(workflPfStep, ctx, con);
		} else if (hasPathParam("Inform") || isInformAction()) {
			if (workflowStepId == null) {
				throw unknownParameter();
			}
			WorkflPfStep workflPfStep = getPortfolioStep(workflowStepId, ctx, con);
			if (SoapUtils.isTrue(workflPfStep.getProcessed())) {
				throw new SecSignerException("Error while informing signers of workflow step: step was already processed");
			}
			informSigners(workflPfStep, ctx, con);
		} else if (hasPathParam("Create")) {
			// Create needs a request body. With an Index path parameter the step goes to that
			// index, otherwise after the highest existing index.
			Map<String, Object> params = getParams();
			if (params == null) {
				throw new SecSignerException("Missing expected request body of schema 'SPWorkflowStep'");
			}
			WorkflPfStep result;
			if (hasPathParam("Index")) {
				Long index = getParamLong("Index");
				if (index == null) {
					throw new SecSignerException("Missing expected url param 'Index'");
				}
				result = insertPortfolioStep(portfolioId, index, params, ctx, con);
			} else {
				result = appendPortfolioStep(portfolioId, params, ctx, con);
			}
			// The local result shadows the field, hence this.result for the response.
			this.result = getStepDetails(result, ctx, con);
		} else if (hasPathParam("Message")) {
			addComment(portfolioId, workflowStepId, getParams(), ctx, con);
		} else {
			throw unknownParameter();
		}
	}
	
	/**
	 * Appends by asking the DAO for the highest workflow index and inserting one above it; for
	 * example, a maximum of 3 gives index 4. A null maximum is treated as a missing portfolio, and
	 * SQL errors are wrapped in SecSignerException.
	 */
	private final WorkflPfStep appendPortfolioStep(Long portfolioId, Map<String, Object> params, RequestContext ctx, Connection con) throws SecSignerException, SecResultException, SQLException {
		WorkflPfStepDao wflPfStepDao = new WorkflPfStepDao(ctx, getIdentityProvider());
		Long lastIndex;
		try {
			lastIndex = wflPfStepDao.getMaxWorkflowIndex(portfolioId, con);
		} catch (SQLException ex) {
			throw new SecSignerException("Error while determining the highest workflow index for portfolio " + portfolioId, ex);
		}
		if (lastIndex == null) {
			throw new SecSignerException("Portfolio not found " + portfolioId);
		}
		Long newIndex = lastIndex + 1;
		// insertPortfolioStep still runs validateStepIndex, which accepts exactly this value as
		// its upper bound.
		return insertPortfolioStep(portfolioId, newIndex, params, ctx, con);
	}
	
	/**
	 * Inserts a new step at newIndex. The portfolio is loaded and its access checked; it must then
	 * be ordered, have no workflow context and be in an allowed state. The current step is read
	 * and the index validated before any indexes are shifted, so a rejected index leaves step
	 * indexes unchanged.
	 */
	private final WorkflPfStep insertPortfolioStep(Long portfolioId, Long newIndex, Map<String, Object> params, RequestContext ctx, Connection con) throws SecSignerException, SecResultException, SQLException {
		Logger.logTrace("Trying to insert workflow step to portfolio " + portfolioId + " at index " + newIndex);

		WorkflPortfolio portfolio = getPortfolioOrFail(portfolioId, ctx, con);

		checkPortfolioAccess(portfolio, null, "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.createWorkflowStepPortfolio", false, true, ctx, con);
		
		if (!portfolio.getSigPosBySigner()) { //e.g. isOrdered
			throw new SecSignerException("Inserting new steps into unordered portfolios is not supported yet");
		}
		if (portfolio.getWorkflowContextId() != null) {
			throw new SecSignerException("Inserting new steps into portfolios with workflow context is not supported yet");
		}
		this.checkPortfolioStateLists(portfolio, DEFAULT_STEP_TYPES, null);
		// The portfolio's current step, whose index is the lowest allowed insert position.
		WorkflPfStep currentStep = getPortfolioStep(portfolio.getWorkflPfStepId(), ctx, con);
		boolean isCurrentPosition = validateStepIndex(portfolioId, newIndex, currentStep, ctx, con);
		WorkflPfStepDao wflPfStepDao = new WorkflPfStepDao(ctx, getIdentityProvider());
		// Runs before the new step is created at newIndex.
		wflPfStepDao.increaseIndexesFrom(portfolioId, newIndex, con);

		WorkflPfStep newStep;
		try {
			WorkflDocumentDao wDocDao = new WorkflDocumentDao(ctx, getIdentityProvider());
			// The new step includes placeholders and receives the portfolio's document names. The
			// remaining collections passed to createPortfolioStep are empty.
			boolean includePlaceholders = true;

			// create step
			newStep = createPortfolioStep(portfolio, params, newIndex.intValue(), wDocDao.findNamesByPortfolio(portfolioId, con), Collections.emptyMap(), Collections.emptyList(), Collections.emptyMap(), includePlaceholders, ctx, con);

		} catch (SQLException ex) {
			// SQL failures while creating the step are logged and rethrown as SecSignerException.
			// The index shift above has already run by then.
			Logger.logException(ex);
			throw new SecSignerException("Error while addind a step to WorkflPortfolio for workflowPortfolioId " + portfolio.getId() + " Reason: " + ex.getLocalizedMessage(), ex);
		}
		
		// Inserting at the current step's index makes the new step current, so the portfolio is
		// reassigned to it. If the old current step still has signers from getStepSigners, those
		// get SignatureTaskWithFlag tasks and the new step's signers plain BasicTask ones, all
		// sent in one batch.
		if (isCurrentPosition) {
			try {
				WorkflPortfolioJob job = new WorkflPortfolioJob(ctx, getIdentityProvider());
				job.reassignPortfolio(portfolioId, newStep.getId(), con);
				List<WflPfStepSigner> notSignedSigners = getStepSigners(currentStep, portfolioId, ctx, con);
				// If the old step yields no signers, no notifications go out at all, not even to
				// the new step's signers.
				if (!notSignedSigners.isEmpty()) {
					StepHolder stepHolder = new StepHolder();
					stepHolder.setPortfolio(portfolio);
					stepHolder.setStep(newStep);
					List<BasicTask> signatureTasks = new ArrayList<>();
					for (WflPfStepSigner wflPfStepSigner : notSignedSigners) {
						BasicTask signTask = new SignatureTaskWithFlag(wflPfStepSigner, portfolio, stepHolder);
						signatureTasks.add(signTask);
					}
					for (WflPfStepSigner newSigner : getStepSigners(newStep, portfolioId, ctx, con)) {
						BasicTask newSignTask = new BasicTask(newSigner, portfolio);
						signatureTasks.add(newSignTask);
					}
					this.sendNotifications(signatureTasks, ctx, con);
				}
			} catch (BoException | SQLException ex) {
				throw new SecSignerException("Error while updating the current step of the portfolio", ex);
			}
		}

		// The history entry pairs the previous current step with the new step, whether or not the
		// new step became current.
		StepPair holder = new StepPair();
		holder.setCurrentStep(currentStep);
		holder.setNextStep(newStep);
		ctx.getHistoryService().recordHistoryWithAction(portfolio, currentStep, holder, WorkflowTask.create(29), null);
		return newStep;
	}

	/**
	 * A workflpfmessageid key in the body selects updateComment; any other body creates a new
	 * comment.
	 */
	private final void addComment(Long portfolioId, Long workflowStepId, Map<String, Object> params, RequestContext ctx, Connection con) throws SecResultException {
		if (params.containsKey("workflpfmessageid")) {
			updateComment(portfolioId, workflowStepId, params, ctx, con);
		} else {
			insertComment(portfolioId, workflowStepId, params, ctx, con);
		}
	}

	/**
	 * Builds the message for the given step and portfolio, with creation and change dates set to
	 * the same instant and the creator taken from getCurrentUserId. Save failures are logged and
	 * wrapped in SecResultException; on success the saved message becomes the response.
	 */
	private final void insertComment(Long portfolioId, Long workflowStepId, Map<String, Object> params, RequestContext ctx, Connection con) throws SecResultException {
		WorkflPfMessageDao dao = new WorkflPfMessageDao(ctx, getIdentityProvider());
		WorkflPfMessage wPfMessage = new WorkflPfMessage();
		wPfMessage.setWorkflPfStepId(workflowStepId);
		wPfMessage.setWorkflPortfolioId(portfolioId);
		Date now = new Date();
		wPfMessage.setCreatedBy(getCurrentUserId(true, ctx, con));
		wPfMessage.setDateCreated(now);
		wPfMessage.setDateChanged(now);
		wPfMessage.setMessageBody((String) params.get("messagebody"));
		try {
			dao.save(wPfMessage, con);
		} catch (BoException | SecSignerException | SQLException ex) {
			Logger.logException(ex);
			throw new SecResultException("Error while inserting comment for workflowstep " + workflowStepId + " Reason: " + ex.getLocalizedMessage(), ex);
		}
		this.result = messageToMap(wPfMessage, ctx, con);
	}

	private final void updateComment(Long portfolioId, Long workflowStepId, Map<String, Object> params, RequestContext ctx, Connection con) {
		// updating an existing comment is not implemented
	}

	/**
	 * Accepts indexes from the current step's index up to one past the highest existing index, and
	 * returns true when the insert lands on the current index. For example, with current index 2
	 * and highest index 4, values 2 to 5 pass, 2 returns true, and 1 and 6 throw.
	 */
	private final boolean validateStepIndex(Long portfolioId, Long newIndex, WorkflPfStep currentStep, RequestContext ctx, Connection con) throws SecSignerException {

		if (newIndex < 0) {
			throw new SecSignerException("Step index must start at zero");
		}
		// get last step index
		WorkflPfStepDao wflPfStepDao = new WorkflPfStepDao(ctx, getIdentityProvider());
		Long lastIndex;
		try {
			lastIndex = wflPfStepDao.getMaxWorkflowIndex(portfolioId, con);
		} catch (SQLException ex) {
			throw new SecSignerException("Error while determining the highest workflow index for portfolio " + portfolioId, ex);
		}
		if (newIndex > lastIndex + 1) {
			throw new SecSignerException("Step index is above maximum step index " + lastIndex);
		}
		Long currentIndex = currentStep.getWorkflowIndex();
		if (newIndex < currentIndex) {
			throw new SecSignerException("Step index is lower than the current step's index " + currentIndex);
		}
		// longValue avoids comparing the two Long objects by identity.
		return newIndex.longValue() == currentIndex.longValue();
	}

	/**
	 * Only the first value of the action parameter counts, compared case-sensitively.
	 */
	private final boolean isInformAction() {
		return(hasParameter("action")&&getFirstParamValue("action").equals("inform"));
	}
	
	private final boolean isRemindAction() {
		return(hasParameter("action")&&getFirstParamValue("action").equals("remind"));
	}

	/**
	 * Sends a ReviewTask to each active signer of the step and reports status informed. The
	 * empty-list check runs before the active filter, so a step whose signers are all inactive
	 * sends nothing and still reports informed. SQL and result errors are wrapped in
	 * SecSignerException, while the SecSignerException thrown for an empty step passes through
	 * unwrapped.
	 */
	private final void informSigners(WorkflPfStep portfolioStep, RequestContext ctx, Connection con) throws SecSignerException {
		try {
			WorkflPortfolio portfolio = getPortfolio(portfolioStep.getPortfolioId(), ctx, con);
			List<WflPfStepSigner> notSignedSigners = getStepSigners(portfolioStep, portfolio.getId(), ctx, con);
			if (notSignedSigners.isEmpty()) {
				throw new SecSignerException("Error while informing signers of workflow portfolio step " + portfolioStep.getId() + " no signers in step");
			}
			List<BasicTask> signatureTasks = new ArrayList<>();
			for (WflPfStepSigner wflPfStepSigner : notSignedSigners) {
				if (wflPfStepSigner.isActive()) {
					BasicTask signTask = new ReviewTask(wflPfStepSigner, portfolio);
					signatureTasks.add(signTask);
				}
			}
			this.sendNotifications(signatureTasks, ctx, con);
			this.result.put("status", "informed");
		} catch (SQLException | SecResultException ex) {
			Logger.logException(ex);
			throw new SecSignerException("Error while informing participants of WorkflPortfolio for workflowPortfolioId " + portfolioStep.getPortfolioId() + " Reason: " + ex.getLocalizedMessage(), ex);
		}
	}	
	
	/**
	 * Same as informSigners but without the isActive filter, so every signer from getStepSigners
	 * gets a ReviewTask, and the status is reminded.
	 */
	private final void remindSigners(WorkflPfStep portfolioStep, RequestContext ctx, Connection con) throws SecSignerException {
		try {
			WorkflPortfolio portfolio = getPortfolio(portfolioStep.getPortfolioId(), ctx, con);
			List<WflPfStepSigner> notSignedSigners = getStepSigners(portfolioStep, portfolio.getId(), ctx, con);
			if (notSignedSigners.isEmpty()) {
				throw new SecSignerException("Error while reminding signers of workflow portfolio step " + portfolioStep.getId() + " no signers in step");
			}
			List<BasicTask> signatureTasks = new ArrayList<>();
			for (WflPfStepSigner wflPfStepSigner : notSignedSigners) {
				BasicTask signTask = new ReviewTask(wflPfStepSigner, portfolio);
				signatureTasks.add(signTask);
			}
			this.sendNotifications(signatureTasks, ctx, con);
			this.result.put("status", "reminded");
		} catch (SQLException | SecResultException ex) {
			Logger.logException(ex);
			throw new SecSignerException("Error while reminding participants of WorkflPortfolio for workflowPortfolioId " + portfolioStep.getPortfolioId() + " Reason: " + ex.getLocalizedMessage(), ex);
		}
	}	
	
	/**
	 * Fills a step's placeholder with signer data from the request body, records it in the history
	 * and notifies the new signer when the portfolio's ordering allows.
	 */
	private final void addPlaceholder(Long portfolioId, Long workflowStepId, RequestContext ctx, Connection con) throws SecSignerException, SecResultException, SQLException {
		if (portfolioId == null || workflowStepId == null) {
			throw new SecResultException("Either portfolio ID is null or the workflow step ID is null. Both are required to add a placeholder. (portfolioId=" + portfolioId + ", workflowStepId=" + workflowStepId + ").", 400);
		}
		WorkflowPfStepSignerDao wssDao = new WorkflowPfStepSignerDao(ctx, getIdentityProvider());
		WorkflPortfolio portfolio = getPortfolio(portfolioId, ctx, con);
		WorkflPfStep portfolioStep = getPortfolioStep(workflowStepId, ctx, con);
		checkPortfolioAccess(portfolio, portfolioStep.getId(), "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.updateWorkflowStepPortfolio", false, true, ctx, con);
		this.checkPortfolioStateLists(portfolio, DEFAULT_STEP_TYPES, null);
		// Signer type 4 marks the placeholder entry that is still to be filled.
		final List<WflPfStepSigner> stepSigners = wssDao.findByStep(portfolioStep.getId(), con);
		WflPfStepSigner placeholderSigner = null;
		// The first signer of that type is taken. A step with signers but none of that type counts
		// as already filled and is refused. A step with no signers at all continues with no
		// previous placeholder signer.
		for (WflPfStepSigner stepSigner : stepSigners) {
			if (stepSigner.getWorkflSignerTypeId() != null && stepSigner.getWorkflSignerTypeId().intValue() == 4) {
				placeholderSigner = stepSigner;
				break;
			}
		}
		if (placeholderSigner == null && !stepSigners.isEmpty()) {
			throw new SecSignerException("Placeholder step was already set to a signer and cannot be set again. Try editing the signer via PATCH /SPWorkflowStepSigner/{wflStepSignerId}");
		}
		Map<String, Object> params = getParams();
		// The body is checked by validateStepAuthUpdate before any of its fields are read.
		validateStepAuthUpdate(portfolioStep, params, ctx, con);
		String placeholderName = (String) params.get("placeholder_name");
		String signerType = (String)params.get("signer_type");
		String username = (String) params.get("name");
		String firstname = (String)params.get("firstname");
		String lastname = (String)params.get("lastname");
		String title = (String)params.get("title");
		String emailaddress = getEmailAddress(params);
		String phoneNumber = getPhoneNumber(params);
		SignerType st = new SignerType(signerType);
		// External signers are allowed only on steps whose action type is non-finalizing, else
		// error 491. Without an email address, the user name is used as the address.
		if (st.isExternal()) {
			WflActionOptionDao wActionOptionDao = new WflActionOptionDao(ctx, null);
			Long actionType = wActionOptionDao.getActionTypeId(portfolioStep.getActionOptionId(), con);
			if (!WorkflActionTypeDao.isNonFinalizingType(actionType.intValue())) {
				String actionName = WorkflActionTypeDao.getActionTypeName(actionType.intValue());
				throw new SecResultException("Cannot set placeholder in workflow step as the workflow step action '" + actionName + "' is not allowed for an external signer.", 491);
			}
			if (emailaddress == null) {
				emailaddress = username; // email equals email in USERNAME
			}	
		}	
		
		// The signer values travel to createPlaceholderSigner in numbered text slots; text7 is not
		// set.
		TextFields aSigner = new TextFields();
		aSigner.setText2(placeholderName);
		aSigner.setText1(username);
		aSigner.setText3(signerType);
		aSigner.setText6(title);
		aSigner.setText4(firstname);
		aSigner.setText5(lastname);
		aSigner.setText8(emailaddress);
		aSigner.setText9(phoneNumber);
		WorkflStepSigner wflStepSigner = createPlaceholderSigner(portfolioStep, portfolioId, aSigner, ctx, con);
		
		// The portfolio is refreshed after the signer is created and before the history entry is
		// written.
		ctx.getPortfolioService().refreshPortfolios(Collections.singletonList(portfolio));
		// The previous signer may be null when the step had no signers. The cast requires
		// createPlaceholderSigner to return a WflPfStepSigner.
		WflPfStepSigner wflPfStepSigner = placeholderSigner;
		StepSignerPair holder = new StepSignerPair();
		holder.setCurrentSigner(wflPfStepSigner);
		holder.setNextSigner((WflPfStepSigner) wflStepSigner);
		ctx.getHistoryService().recordHistoryWithAction(portfolio, portfolioStep, holder, WorkflowTask.create(27), null);
		List<BasicTask> notificationTasks = new ArrayList<>();
		// In an ordered portfolio the new signer is notified only if this step is the portfolio's
		// current step; in an unordered one, always. sendNotifications runs even with an empty
		// task list.
		if (portfolio.getSigPosBySigner()) {
			if (portfolio.getWorkflPfStepId().equals(portfolioStep.getId())) {
				BasicTask basicTask = new BasicTask(wflStepSigner, portfolio);
				notificationTasks.add(basicTask);
			}
		} else {
			BasicTask basicTask = new BasicTask(wflStepSigner, portfolio);
			notificationTasks.add(basicTask);
		}
		sendNotifications(notificationTasks, ctx, con);
	}

	@Override
	public StringBuilder createHtml() {
		return null;
	}

}
