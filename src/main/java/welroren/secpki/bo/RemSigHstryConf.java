/*
 * Holds per-organisation remote signature history settings: an enable flag, a day count, a set of
 * nullable Boolean logging flags, two date format strings, an export order, an export language, an
 * action type filter id and the time of the last export. The organisation id is its id name and
 * the only value validate requires, and isPersistent returns false. The only logic is
 * buildExportColumns. It turns the comma-separated export order into a full column list, adding
 * any default columns that were not named.
 */
package welroren.secpki.bo;

import java.util.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.StringUtil;
import welroren.secsignersigg.LengthLimitException;

public class RemSigHstryConf extends BusinessObject {

    private static final long serialVersionUID = 20210525001L;
    private Long orgId;
    private Boolean enableRemSigHstry;
    /**
     * This is a nullable Integer, and nothing here checks its range, so null, zero or negative
     * values are all accepted.
     */
    private Integer deleteAfterDays; 
    private Boolean logUserName;
    private Boolean logUserFirstName;
    private Boolean logUserLastName;
    private Boolean logUserEmailAddr;
    private Boolean logMobilePhoneNr;
    private Boolean logUserDepartment;
    private Boolean logBrowserIpAddr;
    private Boolean logBrwsrUserAgent;
    private Boolean logDocumentName;
    private Boolean logSignatureType;
    /**
     * The date format strings are stored as given; this class neither parses nor checks them.
     */
    private String uiDateFormat;
    private String exportDateFormat;
    private String modifiedBy;
    private String exportOrder;
    private Long fltRemSigActTypeId;
    private String exportLanguageId;

    /**
     * Two listed names have no field of their own here: dateChanged goes to the inherited end
     * date, and exportedLast is declared near the end of the class.
     */
    private static final String[]attributeNames = { 
            "orgId" 
            , "dateChanged"
            , "modifiedBy"
            , "enableRemSigHstry"
            , "deleteAfterDays"
            , "logUserName"
            , "logUserFirstName"
            , "logUserLastName"
            , "logUserEmailAddr"
            , "logMobilePhoneNr"
            , "logUserDepartment"
            , "logBrowserIpAddr"
            , "logBrwsrUserAgent"
            , "logDocumentName"
            , "logSignatureType"
            , "uiDateFormat"
            , "exportDateFormat"
            , "exportOrder"
            , "exportedLast"          
            , "exportLanguageId"
            , "fltRemSigActTypeId"
    };

	@Override
	public String[] defAttributes() {
		return attributeNames;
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
	public String getIdName() {
		return "OrgId";
	}

	@Override
	public void validate() throws LengthLimitException {
		// Only orgId is required, so every flag, format, filter and the export order may stay
		// null.
		if (getOrgId() == null)
			throw new LengthLimitException(this, "OrgId", BoErrorType.REQUIRED);
	}

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Boolean getEnableRemSigHstry() {
        return enableRemSigHstry;
    }

    public void setEnableRemSigHstry(Boolean enableRemSigHstry) {
        this.enableRemSigHstry = enableRemSigHstry;
    }

    public Integer getDeleteAfterDays() {
        return deleteAfterDays;
    }

    public void setDeleteAfterDays(Integer deleteAfterDays) {
        this.deleteAfterDays = deleteAfterDays;
    }

    public Boolean getLogUserFirstName() {
        return logUserFirstName;
    }

    public void setLogUserFirstName(Boolean logUserFirstName) {
        this.logUserFirstName = logUserFirstName;
    }

    public Boolean getLogUserLastName() {
        return logUserLastName;
    }

    public void setLogUserLastName(Boolean logUserLastName) {
        this.logUserLastName = logUserLastName;
    }

    public Boolean getLogUserEmailAddr() {
        return logUserEmailAddr;
    }

    public void setLogUserEmailAddr(Boolean logUserEmailAddr) {
        this.logUserEmailAddr = logUserEmailAddr;
    }

    public Boolean getLogUserDepartment() {
        return logUserDepartment;
    }

    public void setLogUserDepartment(Boolean logUserDepartment) {
        this.logUserDepartment = logUserDepartment;
    }

    public Boolean getLogBrowserIpAddr() {
        return logBrowserIpAddr;
    }

    public void setLogBrowserIpAddr(Boolean logBrowserIpAddr) {
        this.logBrowserIpAddr = logBrowserIpAddr;
    }

    public Boolean getLogBrwsrUserAgent() {
        return logBrwsrUserAgent;
    }

    public void setLogBrwsrUserAgent(Boolean logBrwsrUserAgent) {
        this.logBrwsrUserAgent = logBrwsrUserAgent;
    }

    public Boolean getLogDocumentName() {
        return logDocumentName;
    }

    public void setLogDocumentName(Boolean logDocumentName) {
        this.logDocumentName = logDocumentName;
    }

    public Boolean getLogSignatureType() {
        return logSignatureType;
    }

    public void setLogSignatureType(Boolean logSignatureType) {
        this.logSignatureType = logSignatureType;
    }

    public Boolean getLogMobilePhoneNr() {
        return logMobilePhoneNr;
    }

    public void setLogMobilePhoneNr(Boolean logMobilePhoneNr) {
        this.logMobilePhoneNr = logMobilePhoneNr;
    }

    public Boolean getLogUserName() {
        return logUserName;
    }

    public void setLogUserName(Boolean logUserName) {
        this.logUserName = logUserName;
    }

    public String getUiDateFormat() {
        return uiDateFormat;
    }

    public void setUiDateFormat(String uiDateFormat) {
        this.uiDateFormat = uiDateFormat;
    }

    public String getExportDateFormat() {
        return exportDateFormat;
    }

    public void setExportDateFormat(String exportDateFormat) {
        this.exportDateFormat = exportDateFormat;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    /**
     * buildExportColumns reads this field through getExportOrder().
     */
    public void setExportOrder(String exportOrder) {
        this.exportOrder = exportOrder;
    }

    public Long getFltRemSigActTypeId() {
        return fltRemSigActTypeId;
    }

    public void setFltRemSigActTypeId(Long fltRemSigActTypeId) {
        this.fltRemSigActTypeId = fltRemSigActTypeId;
    }
    
    public String getExportLanguageId() {
        return exportLanguageId;
    }

    public void setExportLanguageId(String languageId) {
        this.exportLanguageId = languageId;
    }

    /**
     * Builds the export column list. The configured columns come first, then any remaining default
     * columns, and "id" is always dropped. Example: with exportOrder set to "userid,username", the
     * result starts with useridid and username, followed by the other defaults in HashSet order,
     * which is not defined.
     */
    public String [] buildExportColumns() {
        // This list is filled first with the configured or default names, then topped up with any
        // defaults not yet present.
        List<String> exExportOrder = new ArrayList<>();
        // There are 23 defaults in a fixed order. The last step removes "id", so no path ever
        // returns it.
        List<String> defOrder = Arrays.asList("id", "useridid", "username", "firstname", "lastname", "emailaddress", "department", "orgid", 
                "documentname", "datecreated", "identificationtype", "remsigprovtypeid", "shortname", "remsigactiontypeid", "browseripaddr", 
                "browseruseragent", "smscount", "portfolioid", "workflowstepid", "wflactiontypeid", "actiontypeid", "actiontypedesc", "signaturetype");
        // The export order is split on commas, the StringUtil check drops empty entries, and
        // "userid" is renamed "useridid" to match the default name. Entries are neither trimmed
        // nor deduplicated. For example, "userid, username" keeps " username" with its leading
        // space, and the defaults later add "username" again. Unknown names are kept as written.
        if (getExportOrder() != null) {
            exExportOrder.addAll(Arrays.stream(getExportOrder().split(",")).filter(x -> x != null && !StringUtil.isNullOrEmpty(x)).map(x -> {if (x.equals("userid")) {return "useridid";} else { return x;}}).collect(Collectors.toList()));
        } else {
            // Without an export order, the defaults are copied in order, and the set difference
            // below then has nothing left to add. The result is defOrder without "id": 22 columns
            // in their fixed order.
            exExportOrder.addAll(defOrder);
        }
        
        // Matching against the defaults is exact and case-sensitive, so "UserName" in the export
        // order does not stop "username" from being appended.
        HashSet<String> all = new HashSet<String>(defOrder);
        exExportOrder.forEach(i -> all.remove(i));
        // The leftover defaults are appended in HashSet iteration order, not in defOrder order.
        exExportOrder.addAll(all);
        //remove id
        exExportOrder.removeIf(t -> "id".equals(t));
        return exExportOrder.toArray(new String[0]);
    }


	private Date exportedLast;

	/**
	 * dateChanged has no field. Its getter and setter use the inherited end date, so both names
	 * always show the same value.
	 */
	public Date getDateChanged() {
		return getEndDate();
	}

	public void setDateChanged(Date dateChanged) {
		setEndDate(dateChanged);
	}

	public String getExportOrder() {
		return exportOrder;
	}

	public Date getExportedLast() {
		return exportedLast;
	}

	public void setExportedLast(Date exportedLast) {
		this.exportedLast = exportedLast;
	}
}
