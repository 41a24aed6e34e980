/*
 * Placeholder builder for external recipients. It adds the builder's email address to the
 * inherited placeholders and names, and reports itself as external.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;

public class ExternalEmailPlaceholders extends PlaceholderBuilder {

	@Override
	public Map<String, String> buildPlaceholders(final WorkflowMailer nb,final RequestContext ctx,
			final Connection conn,final WorkflPortfolio pf,final Long langId, final int extId,
			final IdProfile profile,final WflPfStepSigner signer) 
					throws SecSignerException, SecResultException, SQLException {
		// The base builds its values with the title. The email entry is put afterwards, so it
		// replaces any base value under the same key.
		Map<String, String> placeholders = super.buildPlaceholders(nb, ctx, conn, pf, langId, extId, profile,
				signer);
		
		placeholders.put("SIGNATURE_PORTAL_EXT_EMAIL_ADDRESS", this.getEmailAddress());
		
		return placeholders;
	}

	@Override
	public Set<String> collectPlaceholderNames(final WorkflowMailer nb,final RequestContext ctx,
						   final Connection conn,final WorkflPortfolio pf,final Long langId, final int extId,
						   final IdProfile profile, final Map<String, String> extSignerPlaceholders)
							   throws SecSignerException, SecResultException, SQLException {
	    // The names set receives the key wrapped in percent signs, while the map from
	    // buildPlaceholders uses the bare key.
	    final Set<String> names = super.collectPlaceholderNames(nb, ctx, conn, pf, langId, extId, profile, extSignerPlaceholders);
	    
		names.add("%SIGNATURE_PORTAL_EXT_EMAIL_ADDRESS%");

		return names;
	}

	@Override
	public boolean isExternal() {
		// This makes the inherited isInternal return false.
		return true;
	}
}
