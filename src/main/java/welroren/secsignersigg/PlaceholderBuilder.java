/*
 * Builds mail placeholders for a workflow portfolio by delegating to a WorkflowMailer and passing
 * it the builder's title. buildPlaceholders returns a value map, and collectPlaceholderNames
 * gathers names through fillRemovedSignerPlaceholders. Subclasses override these two methods and
 * isExternal; isInternal always returns the opposite of isExternal.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;

public class PlaceholderBuilder {
	/**
	 * Both fields are filled only through setters. The base methods use only the title, while
	 * subclasses read the email address.
	 */
	private String title;
	private String emailAddress;
	
	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
			return title;
	}
	
	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
	
	public Map<String, String> buildPlaceholders(WorkflowMailer nb, RequestContext ctx, Connection conn,
			WorkflPortfolio pf, Long langId, int extId, IdProfile profile, WflPfStepSigner signer)
			throws SecSignerException, SecResultException, SQLException {
		final Map<String, String> placeholders = nb.createPlaceholders(pf, langId, this.getTitle(), extId, false, ctx,
						conn);

		// The signer values are filled from the profile, with null passed where the step signer
		// would go.
		nb.fillSignerPlaceholders(this.getTitle(), profile, null, pf, placeholders, ctx, conn);

		// Visible document names are joined with ", ", so names "A" and "B" become "A, B".
		placeholders.put("DOCUMENT_NAMES", CollectionUtils.join(
				nb.getVisibleDocumentNamesForUser(pf, langId, true, false, ctx, conn), ", "));
		return placeholders;
	}
	
	public Set<String> collectPlaceholderNames(WorkflowMailer nb, RequestContext ctx,
			Connection conn, WorkflPortfolio pf, Long langId, int extId,
			IdProfile profile, Map<String, String> extSignerPlaceholders)
			throws SecSignerException, SecResultException, SQLException {
		
		// A new set is made on each call, so callers, including subclasses, may add to the result.
		final Set<String> names = new HashSet<>();
		
		nb.fillRemovedSignerPlaceholders(this.getTitle(), pf, langId, extSignerPlaceholders, names, ctx, conn);
		return names;
	}
	
	public boolean isExternal() {
		return false;
	}
	
	public boolean isInternal() {
		return !isExternal();
	}
}
