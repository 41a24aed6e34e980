/*
 * Contract for reading a permalink configuration together with its items, and for saving the
 * configuration and its items in separate calls.
 */
package welroren.secsignersigg;

public interface PermalinkWorkflowService {

	public ProcessFlagTo getPermalinkWorkflow(Long permalinkConfigId)
			throws RestException;

	public void savePermalinkConfigItems(Long permalinkConfigId,
			MailBatch permalinkConfig) throws RestException;

	public void savePermalinkConfig(MailBatch permalinkConfig) throws RestException;
}
