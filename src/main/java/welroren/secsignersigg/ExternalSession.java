package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.ExternalUser;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflowContext;

/**
 * Session of an external signer (type 6): a user without an account who follows the link of a
 * signature workflow. It keeps the state of the subtasks the signer goes through, named flags and
 * the workflow context.
 */
public class ExternalSession extends ServerSession
{
	/**
	 * These three collections are used only inside synchronized methods; the other fields are not
	 * guarded.
	 */
	private final Map<String, WorkflowSubtask> documentStates = new HashMap<>();
	private final Map<String, Boolean> booleanFlags = new HashMap<>();
	private final Set<String> markedKeys = new HashSet<>();
	private WorkflowContext workflowContext;
	private WorkflPfStep workflowStep;
	private WflPfStepSigner signer;
	private Long portfolioId;
	private Long workflowStepId;
	private String emailAddress;
	private ExternalUser externalUser;
	/** The portfolios this session has processed; a session of type 10 may cover several. */
	private final Set<Long> processedPortfolios = new HashSet<>();

	public ExternalSession(String identifier, String identity, InetAddress clientAddress, String userAgent, Long orgId)
	{
		super(identifier, identity, clientAddress, userAgent, orgId);
	}

	@Override
	public int getSessionType()
	{
		return 6;
	}

	/**
	 * Returns a hash of the secret that stands for the external signer where a user ID is kept. It
	 * is always negative, so it never equals the ID of a user.
	 */
	public Long getSecretHash()
	{
		// The hash is masked to 0..2147483647, then negated and lowered by 1, giving -1 to
		// -2147483648; e.g. a hash of 0 gives -1. Different secrets can give the same value.
		return Long.valueOf(-(getSecret().hashCode() & 0x7fffffffL) - 1);
	}

	/** Binds the session to the portfolio step that the signer's link leads to. */
	public void bindWorkflowStep(WorkflPfStep step)
	{
		this.workflowStep = step;
		// A step binding leaves the signer and the email address as they were.
		this.portfolioId = step.getPortfolioId();
		this.workflowStepId = step.getId();
	}

	/** Binds the session to the signer of the link; portfolio, step and email address are the signer's. */
	public void bindSigner(WflPfStepSigner signer)
	{
		this.signer = signer;
		// This overwrites the portfolio and step of an earlier step binding, but the bound step
		// object stays.
		this.portfolioId = signer.getPortfolioId();
		this.workflowStepId = signer.getWorkflPfStepId();
		this.emailAddress = signer.getEffectiveEmailAddress();
	}

	public WorkflPfStep getWorkflowStep()
	{
		return workflowStep;
	}

	/** Returns the bound signer, or {@code null} before {@link #bindSigner}. */
	public WflPfStepSigner getSigner()
	{
		return signer;
	}

	public Long getPortfolioId()
	{
		return portfolioId;
	}

	public Long getWorkflowStepId()
	{
		return workflowStepId;
	}

	/** Returns the email address of the bound signer, or {@code null} without one. */
	public String getEmailAddress()
	{
		return emailAddress;
	}

	/** Returns the secret of the signer's link; an external session is created with it as identity. */
	public String getSecret()
	{
		return getUserIdentity();
	}

	/** Returns the secret of the signer's link without its format prefix ("V4_" or "V5_"). */
	public String getBareSecret()
	{
		String secret = getSecret();
		// Both prefixes are 3 characters long, so substring(3) drops exactly the prefix. Older
		// secrets are returned whole.
		return isCurrentSecretFormat(secret) ? secret.substring(3) : secret;
	}

	/**
	 * Returns the secret of the link of an external signer in the current format: "V4_" and the
	 * signer's own secret. A signer without a secret gets a new one, which is stored.
	 */
	public static String upgradeSecret(WflPfStepSigner signer, RequestContext context, java.sql.Connection connection)
		throws ServiceException, java.sql.SQLException
	{
		String secret = signer.getExtUserName2();
		if (StringUtil.isNullOrEmpty(secret)) {
			// The new secret is stored before it is returned, so the link can later be resolved
			// through findBySecret.
			secret = generateSecret();
			signer.setExtUserName2(secret);
			try {
				new WorkflowPfStepSignerDao(context, null).updateBoDefault(signer, connection);
			}
			catch (LengthLimitException e) {
				// A secret too long to store fails as a ServiceException.
				throw new ServiceException("Cannot store the secret of the external signer " + signer.getId() + ": " + e.getMessage(), e);
			}
		}
		// An existing secret is kept; only the prefix is added.
		return "V4_" + secret;
	}

	/** Returns the state of the subtask with this name, or {@code null}. */
	public synchronized WorkflowSubtask getDocumentState(String name)
	{
		return documentStates.get(name);
	}

	public synchronized boolean hasDocumentState(String name)
	{
		return documentStates.containsKey(name);
	}

	/** Keeps the state of a subtask under its name, replacing an earlier state of the same name. */
	public synchronized void putDocumentState(WorkflowSubtask subtask)
	{
		// States are keyed by name, so a later subtask with the same name replaces the earlier
		// one.
		documentStates.put(subtask.getName(), subtask);
	}

	/** Returns the states of the subtasks in the order the signer goes through them. */
	public synchronized List<WorkflowSubtask> getSortedDocumentStates()
	{
		// The sort runs on a copy, so callers may change the list without touching the session.
		List<WorkflowSubtask> states = new ArrayList<>(documentStates.values());
		states.sort(WorkflowSubtask::compareBySubtaskOrder);
		return states;
	}

	/** Returns the state of the first subtask, or {@code null} without any. */
	public synchronized WorkflowSubtask getFirstDocumentState()
	{
		List<WorkflowSubtask> states = getSortedDocumentStates();
		return states.isEmpty() ? null : states.get(0);
	}

	public synchronized void setBooleanFlag(String name, boolean value)
	{
		booleanFlags.put(name, value);
	}

	/** Returns a flag; a flag never set is {@code false}. */
	public synchronized boolean getBooleanFlag(String name)
	{
		// A null entry and a missing one both read as false.
		return Boolean.TRUE.equals(booleanFlags.get(name));
	}

	public synchronized Map<String, Boolean> getBooleanFlags()
	{
		// Callers get a copy, not the live map.
		return new HashMap<>(booleanFlags);
	}

	/** Marks that a step was handled, so it is not offered again. */
	public synchronized void markKey(String key)
	{
		markedKeys.add(key);
	}

	public synchronized boolean isMarked(String key)
	{
		return markedKeys.contains(key);
	}

	public WorkflowContext getWorkflowContext()
	{
		return workflowContext;
	}

	public void setWorkflowContext(WorkflowContext workflowContext)
	{
		this.workflowContext = workflowContext;
	}

	/**
	 * Returns whether a secret has the current format: "V4_" names a signer by its own secret,
	 * "V5_" a permalink. Older secrets carry their portfolio and step in a ticket.
	 */
	public static boolean isCurrentSecretFormat(String secret)
	{
		// The prefix check is case-sensitive.
		return secret != null && (secret.startsWith("V4_") || secret.startsWith("V5_"));
	}

	public boolean hasCurrentSecretFormat()
	{
		return isCurrentSecretFormat(getSecret());
	}

	/**
	 * Reads the portfolio ID ("portfolioId") and step ID ("workflowStepId") of a secret in an
	 * older format. No such ticket is issued any longer and none can be read, so the map is empty.
	 */
	public static Map<String, Object> decodeTicket(String secret)
	{
		Logger.logWarning("Cannot decode external signer ticket of an older format: " + (secret == null ? null : StringUtil.truncate(secret, 3)));
		return new HashMap<>();
	}

	/** Creates a new random secret for the link of an external signer, without format prefix. */
	public static String generateSecret()
	{
		// 32 random bytes (256 bits), rendered as hex.
		byte[] secret = new byte[32];
		RequestContext.getRandom().nextBytes(secret);
		return HexUtil.toHex(secret);
	}

	/** Binds the signer named by a secret in the current signer format ("V4_"). */
	public void loadSigner(RequestContext context, Connection connection) throws SQLException, SecSignerException
	{
		String secret = getSecret();
		// Only "V4_" secrets name a signer. "V5_" permalinks and older secrets leave the session
		// unbound.
		if (secret == null || !secret.startsWith("V4_")) {
			return;
		}
		WflPfStepSigner stepSigner = new WorkflowPfStepSignerDao(context, null).findBySecret(secret.substring(3), connection);
		// An unknown secret leaves the session unbound, without an error.
		if (stepSigner != null) {
			bindSigner(stepSigner);
		}
	}

	public ExternalUser getExternalUser()
	{
		return externalUser;
	}

	public void setExternalUser(ExternalUser externalUser)
	{
		this.externalUser = externalUser;
	}

	public synchronized void markPortfolioProcessed(Long portfolioId)
	{
		processedPortfolios.add(portfolioId);
	}

	public synchronized boolean isPortfolioProcessed(Long portfolioId)
	{
		// A null id never counts as processed.
		return portfolioId != null && processedPortfolios.contains(portfolioId);
	}

	/**
	 * Loads the action type of the step this session signs, the signature type the remote
	 * signature providers are filtered by; null while no step is bound.
	 */
	public Long loadStepSessionId(Connection connection) throws SQLException
	{
		WorkflPfStep step = getWorkflowStep();
		return step == null ? null : BlFactory.getInstance(WflActionOptionDao.class).getActionTypeId(step.getWorkflowActionId(), connection);
	}
}
