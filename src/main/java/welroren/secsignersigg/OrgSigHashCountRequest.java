/*
 * Built in one step with an organisation id, a date range and a deleted-items flag for
 * reqGetOrgSigHashCount. Only getters follow the constructor, and failures are reported as a
 * ScheduledJobResponse.
 */
package welroren.secsignersigg;

import java.util.Date;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class OrgSigHashCountRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100007L;

    private Date fromDate;
    private Date toDate;
    private Boolean includeDeleted;

    /**
     * No null checks are made. The organisation id is passed to the inherited setOrgId rather than
     * kept in a field of this class, and the Date objects are kept by reference.
     */
    public OrgSigHashCountRequest(Long orgId, Date fromDate, Date toDate, Boolean includeDeleted) {
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.includeDeleted = includeDeleted;
        super.setOrgId(orgId);
    }

    public Date getFromDate() {
        return fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public Boolean getIncludeDeleted() {
        return includeDeleted;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.reqGetOrgSigHashCount";
    }


    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorText) {
        return new ScheduledJobResponse(errorCode, errorText);
    }

}
