/*
 * Pairs the id of a configuration import/export with the name of one table that it covers. It
 * reports itself as neither persistent nor single-keyed, and it has no validate override.
 */
package welroren.bo;

import welroren.secsignersigg.BusinessObject;

/** 
 * Fuehrt alle Tabellen jener Konfiguration auf, die gleichzeitig in einem Export bearbeitet werden sollen.
 *  
 */
public class CnfgImpExpTables extends BusinessObject {	
	private static final long serialVersionUID = 20210712001L;
	
	private static final String[] attributeNames = {
		"configImpExportId", 
		"affectedTable",
	};

	private Long configImpExportId; 
    /**
     * A plain table name string; no length check is made here.
     */
    private String affectedTable;
    
    @Override
    public String[] defAttributes() { return attributeNames; }

    @Override
    public boolean isSingleKey() {
    	return false;
    }

	@Override
	public boolean isPersistent() {
		return false;
	}

	public CnfgImpExpTables() {
    }
    
    public void setConfigImpExportId(Long configImpExportId) {
		this.configImpExportId = configImpExportId;
	}

	public void setAffectedTable(String affectedTable) {
		this.affectedTable = affectedTable;
	}


	public Long getConfigImpExportId() {
		return configImpExportId;
	}

	public String getAffectedTable() {
		return affectedTable;
	}
}
