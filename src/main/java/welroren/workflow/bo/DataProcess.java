/*
 * A data process node with a short name, parent and child number, ordered by short name. toString
 * shows the label, falling back to the short name and then the name whenever
 * StringUtil.isNullOrEmpty reports the current choice.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.StringUtil;

public class DataProcess extends BusinessObject implements Comparable<DataProcess> {

	private static final long serialVersionUID = 20191030001L;

	private static final String[] attributeNames = new String[] { "shortName",
		"parentId", "childNr" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public String toString() {
		String result = getLabel();
		if (StringUtil.isNullOrEmpty(result))
			result = getShortName();
		if (StringUtil.isNullOrEmpty(result))
			result = getName();
		return result;
	}

	@Override
	public int compareTo(DataProcess t) {
		if (t == null)
			return 1;

		return shortName.compareTo(t.shortName);
	}

	/**
	 * No field of its own: the process id is the inherited id.
	 */
	public Long getDataProcessId() {
		return getId();
	}


	private Integer childNr;

	public Integer getChildNr() {
		return childNr;
	}

	public void setChildNr(Integer childNr) {
		this.childNr = childNr;
	}
}
