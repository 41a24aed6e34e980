/*
 * Collects optional filter values for the reqGetImportMediumList operation: a date range, a medium
 * id and a status. Failures are reported as an ImportMediumResponse.
 */
package welroren.secsignersigg;

import java.util.Date;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ImportMediumListRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100007L;

    /**
     * The Date objects are kept by reference, not copied, so changing a Date after passing it in
     * also changes what this request holds.
     */
    private Date fromDate;
    private Date toDate;
    /**
     * Both ids are boxed and stay null until their setters are called.
     */
    private Integer mediumId;
    private Integer status;


    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    public void setMediumId(Integer mediumId) {
        this.mediumId = mediumId;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.SigImportSecAppServer.reqGetImportMediumList";
    }


    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorText) {
        return new ImportMediumResponse(errorCode, errorText);
    }

    public Date getFromDate() {
        return fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public Integer getMediumId() {
        return mediumId;
    }

    public Integer getStatus() {
        return status;
    }
}
