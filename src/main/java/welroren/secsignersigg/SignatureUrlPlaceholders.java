/*
 * Placeholder builder that passes the email address to the mailer instead of the title, and fills
 * signer values from the step signer instead of the profile. It also adds an editor URL built from
 * the tenant id and the signer secret returned by upgradeSecret. It reports no placeholder names
 * at all.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;

public class SignatureUrlPlaceholders extends PlaceholderBuilder {
	
	@Override
	public Map<String, String> buildPlaceholders(WorkflowMailer nb, RequestContext ctx, Connection conn,
			WorkflPortfolio pf, Long langId, int extId, IdProfile profile, WflPfStepSigner signer)
			throws SecSignerException, SecResultException, SQLException {
		final Map<String, String> placeholders = nb.createPlaceholders(pf, langId, this.getEmailAddress(), extId, false, ctx,
				conn);

		nb.fillSignerPlaceholders(this.getEmailAddress(), null, signer, pf, placeholders, ctx, conn);

		placeholders.put("DOCUMENT_NAMES", CollectionUtils.join(
				nb.getVisibleDocumentNamesForUser(pf, langId, true, false, ctx, conn), ", "));
				
		// upgradeSecret is called on every build, after the standard values are filled, and its
		// result becomes part of the URL.
		final String pfSignerId = ExternalSession.upgradeSecret(signer, ctx, conn);
		
		placeholders.put("SIGNATURE_PORTAL_EXT_SIGNATURE_URL",
				SignatureEditorPage.buildEditorUrl(nb.getTenantId(), pfSignerId, null));
				
		return placeholders;
	}

	@Override
	public Set<String> collectPlaceholderNames(WorkflowMailer nb, RequestContext ctx, Connection conn,
			WorkflPortfolio pf, Long langId, int extId, IdProfile profile,
			Map<String, String> extSignerPlaceholders) {
		// Collections.emptySet is immutable, so callers must not add to the set returned here.
		return Collections.emptySet();
	}	
}
