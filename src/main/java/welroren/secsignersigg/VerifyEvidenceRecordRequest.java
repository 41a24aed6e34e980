/*
 * Request with no fields of its own, identified by the fixed name from getRequestName.
 * getErrorResponse builds a TimestampRequestResponse with the given code and text.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class VerifyEvidenceRecordRequest extends SecPKIRequest {
  private static final long serialVersionUID = 20210806001l;

  public String getRequestName() {
    return "welroren.secappserver.pki.PKILongTermArchiveSecAppServer.reqVerifyEvidenceRecord";
  }

  public SecPKIResponse getErrorResponse(int errCode, String errText) {
    return new TimestampRequestResponse(errCode, errText);
  }  
 }
