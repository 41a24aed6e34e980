/*
 * Links one organisation to one trusted CA, with no validation of its own.
 */
package welroren.secpki.bo;

import welroren.secsignersigg.BusinessObject;

public class TrustedCAAccess extends BusinessObject
{
	private static final long serialVersionUID = 100008L;

	protected Long orgId;
	protected Long trustedCAId;

	private static final String[] attributeNames =
	{
		"OrgId",
		"TrustedCAId"
	};

	@Override
	public String getIdName()
	{
		// Names both columns, comma-separated, as the id, so the id is formed by the pair.
		return "TrustedCAId,OrgId";
	}

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public void setOrgId(Long orgId_)
	{
		orgId = orgId_;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setTrustedCAId(Long trustedCAId_)
	{
		trustedCAId = trustedCAId_;
	}

	public Long getTrustedCAId() {
		return trustedCAId;
	}
}
