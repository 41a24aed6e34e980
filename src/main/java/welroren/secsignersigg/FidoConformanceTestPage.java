/*
 * Admin page that renders the FIDO conformance test template, substituting the organization name
 * and the org's conformance REST endpoint.
 */
package welroren.secsignersigg;

import java.sql.Connection;

public class FidoConformanceTestPage extends AdminPage
{

	// member variables
	private String orgName;

	public FidoConformanceTestPage(String orgName, SecSignWebRequest request, Connection connection)
	{
		super(request, "fido_conformance_test_interop_webapp.html", connection);
		this.orgName = orgName;
	}

	@Override
	protected void fillPlaceholders(StringBuilder buffer)
	{
		String _orgName = this.orgName;
		// A null or empty name falls back to a fixed sample vendor name.
		if(_orgName == null || _orgName.isEmpty())
		{
			_orgName = "Sample Vendor Inc.";
		}
		String placeholder = "EXAMPLE CORPORATION";
		// Only the first occurrence is replaced, and the template must contain it, since indexOf
		// returns -1 when it is absent.
		int pos = buffer.indexOf(placeholder);
		buffer.replace(pos, pos + placeholder.length(), _orgName);

		placeholder = "https://webauthn.org";
		pos = buffer.indexOf(placeholder);
		// The org's base URL with /rest/v2/FIDOConformanceTest appended as a path.
		buffer.replace(pos, pos + placeholder.length(), UrlBuilder.of(OrgConfigDao.getBaseUrl(request.getOrgId())).appendPath("/rest/v2/FIDOConformanceTest").build());
	}

}
