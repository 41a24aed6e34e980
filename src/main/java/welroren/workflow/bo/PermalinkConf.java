/*
 * Stores a permalink for an organisation; the organisation id is kept in the inherited id field,
 * so the record's id and its organisation are one value.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BusinessObject;

public class PermalinkConf extends BusinessObject {

	private static final long serialVersionUID = 20241002001L;

	private static final String[] attributeNames = new String[] { "permalink", "orgId" };

	private String permalink;

	public PermalinkConf() {
	}

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Writes the inherited id field directly.
	 */
	public void setOrgId(Long orgId) {
		id = orgId;
	}

	public Long getOrgId() {
		return id;
	}

	public String getPermalink() {
		return permalink;
	}

	public void setPermalink(String permalink) {
		this.permalink = permalink;
	}

}
