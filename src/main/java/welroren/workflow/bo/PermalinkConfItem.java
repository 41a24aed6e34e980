/*
 * One column entry of a permalink configuration: column name, position, alias and mandatory flag.
 * Its identity is the pair of permalinkConfId and columnName given by getIdName, and isSingleKey
 * and isPersistent both return false.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BusinessObject;

public class PermalinkConfItem extends BusinessObject {

	private static final long serialVersionUID = 20241002001L;

	private Long permalinkConfId;

	/**
	 * permalinkConfId comes first here, matching its place as the first key column.
	 */
	private static final String[] attributeNames = new String[] {
		"permalinkConfId", "columnName", "columnIndex", "columnAlias",
		"mandatoryColumn" };

	@Override
	public String getIdName() {
		return "permalinkConfId,columnName";
	}

	@Override
	public boolean isSingleKey() {
		return false;
	}

	@Override
	public boolean isPersistent() {
		return false;
	}

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public void setPermalinkConfId(Long permalinkConfId) {
		this.permalinkConfId = permalinkConfId;
	}


	private String columnName;
	/**
	 * No validate is defined here, so any of these may be null and any column index, including
	 * negative ones, is kept as given.
	 */
	private Integer columnIndex;
	private String columnAlias;
	private Boolean mandatoryColumn;

	public Long getPermalinkConfId() {
		return permalinkConfId;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public Integer getColumnIndex() {
		return columnIndex;
	}

	public void setColumnIndex(Integer columnIndex) {
		this.columnIndex = columnIndex;
	}

	public String getColumnAlias() {
		return columnAlias;
	}

	public void setColumnAlias(String columnAlias) {
		this.columnAlias = columnAlias;
	}

	public Boolean getMandatoryColumn() {
		return mandatoryColumn;
	}

	public void setMandatoryColumn(Boolean mandatoryColumn) {
		this.mandatoryColumn = mandatoryColumn;
	}
}
