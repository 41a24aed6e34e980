/*
 * Holds the JSON bytes of a configuration export or import for an organisation, with two flags,
 * export and imported. It extends the audited base class. The constructor sets the flags, and
 * setNotImported offers an inverted way to set imported.
 */
package welroren.bo;

import welroren.secsignersigg.AuditedBusinessObject;

/** 
 * Speichert die JSON-Daten fuer einen Export oder Import
 *  
 */
public class ConfigImpExport extends AuditedBusinessObject {	
	private static final long serialVersionUID = 20210712002L;
	
	private static final String[] attributeNames = {
		"dateCreated",
		"imported",
		"export",
		"json",
		"orgId",
	}; 

	private Boolean export;
    private Boolean imported;
	/**
	 * Raw bytes; this class does not fix their encoding.
	 */
	private byte[] json;
	private Long orgId;

	public ConfigImpExport() {
    	// A new object counts as imported and not as an export until a setter changes this.
    	export = Boolean.FALSE;
    	imported = Boolean.TRUE;
	}
	
    @Override
    public String[] defAttributes() { return attributeNames; }

    public void setNotImported(Boolean notImported) {
		// Unboxes the argument, so null throws NullPointerException, while true stores imported as
		// false.
		setImported(!notImported);
	}

	public void setImported(Boolean imported) {
		this.imported = imported;
	}

	public byte[] getJson() {
		return json;
	}

	public void setJson(byte[] json) {
		this.json = json;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public Boolean getImported() {
		return imported;
	}

	public Boolean getExport() {
		return export;
	}
	

	public void setExport(Boolean export) {
		this.export = export;
	}
}
