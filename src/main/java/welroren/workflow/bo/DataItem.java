/*
 * Describes a data item with a short name, organisation, description, parent and child number,
 * plus a revision and a usage count. The static findMatchingKey looks a key up in a map and falls
 * back to wildcard entries for its path prefixes. getOrgId and setOrgId work on the same
 * dataItemId field as setDataItemId.
 */
package welroren.workflow.bo;

import java.util.Map;

import welroren.secsignersigg.BusinessObject;

public class DataItem extends BusinessObject {

	private static final long serialVersionUID = 20191030001L;

	/**
	 * Returns the key itself if the map holds a non-null value for it, otherwise the first
	 * matching wildcard key, or null; a key mapped to null counts as absent.
	 */
	public static String findMatchingKey(Map<String, ?> data, String key) {

		String foundKey = key;
		if (data.get(foundKey) != null)
			return foundKey;
		int separatorPos = foundKey.lastIndexOf('/');
		while (separatorPos >= 1) {
			foundKey = key.substring(0, separatorPos + 1);
			if (data.get(foundKey + "*") != null)
				return foundKey + "*";
			foundKey = key.substring(0, separatorPos);
			separatorPos = foundKey.lastIndexOf('/');
		}
		// The dot pass runs over the whole key the same way: "x.y.z" tries "x.y.*" and then "x.*",
		// and "a/b.c" tries "a/b.*".
		separatorPos = key.lastIndexOf('.');
		while (separatorPos >= 1) {
			String parentKey = key.substring(0, separatorPos + 1);
			if (data.get(parentKey + "*") != null)
				return parentKey + "*";
			String subKey = key.substring(0, separatorPos);
			separatorPos = subKey.lastIndexOf('.');
		}
		return null;
	}

	protected Long dataItemId;

	private static final String[] attributeNames = new String[] { "shortName",
		"orgId", "description", "parentId", "childNr" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public void setDataItemId(Long dataItemId) {
		this.dataItemId = dataItemId;
	}

	/** The organisation of the item, which setDataItemId sets: its orgId attribute. */
	public Long getOrgId() {
		// Returns the dataItemId field, so setOrgId and setDataItemId overwrite each other's
		// value.
		return dataItemId;
	}

	public void setOrgId(Long orgId) {
		this.dataItemId = orgId;
	}

	private Long revision;

	public Long getRevision() {
		return revision;
	}

	public void setRevision(Long revision) {
		this.revision = revision;
	}

	/** Not stored: how many objects use the item, 0 for a new one. */
	private Long usageCount;

	public void setUsageCount(Long usageCount) {
		this.usageCount = usageCount;
	}

	private Integer childNr;

	public Integer getChildNr() {
		return childNr;
	}

	public void setChildNr(Integer childNr) {
		this.childNr = childNr;
	}
}
