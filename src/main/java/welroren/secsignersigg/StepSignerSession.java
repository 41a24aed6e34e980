package welroren.secsignersigg;

import java.net.InetAddress;

/**
 * Session of a signer who opened the permalink of a workflow template (type 24). Until the signer
 * has entered his data it belongs to the template; then it is converted into the session of a
 * signer of the started workflow.
 */
public class StepSignerSession extends ExternalSession
{
	private Long signerId;
	private boolean converted;

	public StepSignerSession(String identifier, String identity, InetAddress clientAddress, String userAgent, Long orgId)
	{
		super(identifier, identity, clientAddress, userAgent, orgId);
	}

	@Override
	public int getSessionType()
	{
		return 24;
	}

	/** Returns the ID of the workflow the permalink points to. */
	public Long getSignerId()
	{
		return signerId;
	}

	public void setSignerId(Long signerId)
	{
		this.signerId = signerId;
	}

	public boolean isConverted()
	{
		return converted;
	}

	/** The signer has entered his data for the workflow that the permalink starts. */
	public void initFromStepSignerData(CardRequest request)
	{
		converted = true;
	}
}
