/*
 * Filter and paging criteria for listing signatures from the long-term archive server operation.
 * Every criterion is a nullable reference type, so an unset filter stays null rather than taking a
 * default such as 0 or an empty string.
 */
package welroren.secsignersigg;

import java.util.Date;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class SecSignatureListRequest extends SecPKIRequest {


    private static final long serialVersionUID = 100018L;

    /**
     * Status filter for the signatures to be returned
     */
    private Integer status;

    /**
     * OffSet for paging
     */
    private Integer offset;

    /**
     * Limit for paging
     */
    private Integer limit;

    /**
     * Minimum date for the signatures to be returned
     */
    private Date fromDate;

    /**
     * Maximum date for the signatures to be returned
     */
    private Date toDate;

    /***
     * Search filter for the results
     */
    private String search;

    @Override
    public String getRequestName() {
        // The operation name targets the archive server, unlike the mobile requests in this
        // package.
        return "welroren.secappserver.pki.PKILongTermArchiveSecAppServer.reqGetSecSignatureList";
    }

    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        // Errors come back as a SessionListResponse, so list callers handle one response type for
        // both success and failure.
        return new SessionListResponse(errorCode, errorMessage);
    }

    public void setStatus(final Integer status) {
        this.status = status;
    }

    public void setOffset(final Integer offset) {
        this.offset = offset;
    }

    public void setLimit(final Integer limit) {
        this.limit = limit;
    }

    public void setFromDate(final Date fromDate) {
        this.fromDate = fromDate;
    }

    public void setToDate(final Date toDate) {
        this.toDate = toDate;
    }

    public void setSearch(final String search) {
        this.search = search;
    }

    public Integer getStatus() {
        return status;
    }

    public Integer getOffset() {
        return offset;
    }

    public Integer getLimit() {
        return limit;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public String getSearch() {
        return search;
    }
}
