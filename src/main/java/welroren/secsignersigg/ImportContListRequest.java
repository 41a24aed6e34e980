/*
 * Carries an optional import id for the reqGetImportContList operation, with failures reported as
 * an ImportContResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ImportContListRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100006L;

    /**
     * Boxed, so it can be null, and it stays null until setImportId is called.
     */
    private Integer importId;


    public void setImportId(Integer importId) {
        this.importId = importId;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.SigImportSecAppServer.reqGetImportContList";
    }


    /**
     * Builds a new response from the given code and text each call.
     */
    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorText) {
        return new ImportContResponse(errorCode, errorText);
    }

    public Integer getImportId() {
        return importId;
    }
}
