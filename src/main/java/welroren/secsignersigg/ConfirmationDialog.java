package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Map;

/**
 * The texts and icon that a service has the mobile device show when the user confirms an
 * authentication session, per language ID.
 */
public class ConfirmationDialog
{
	private final String serviceName;
	/**
	 * All three maps are keyed by language ID. A language that was never set gives null from each
	 * getter.
	 */
	private final Map<Integer, String> transactionIds = new HashMap<>();
	private final Map<Integer, String> serviceAddresses = new HashMap<>();
	private final Map<Integer, byte[]> passIcons = new HashMap<>();

	public ConfirmationDialog(String serviceName)
	{
		this.serviceName = serviceName;
	}

	public String getServiceName()
	{
		return serviceName;
	}

	/**
	 * Sets all three values at once. A second call for the same language replaces all of them,
	 * nulls included.
	 */
	public void setTexts(int languageId, String transactionId, String serviceAddress, byte[] passIconData)
	{
		transactionIds.put(languageId, transactionId);
		serviceAddresses.put(languageId, serviceAddress);
		passIcons.put(languageId, passIconData);
	}

	/** Returns the transaction ID text in a language, or {@code null}. */
	public String getTransactionId(int languageId)
	{
		return transactionIds.get(languageId);
	}

	public String getServiceAddress(int languageId)
	{
		return serviceAddresses.get(languageId);
	}

	public byte[] getPassIconData(int languageId)
	{
		// The stored array itself is returned, so a caller's changes show in later calls.
		return passIcons.get(languageId);
	}
}
