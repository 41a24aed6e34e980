/*
 * Response carrying a List of ProcessAccess objects. The setter stores the caller's list instance
 * rather than a copy, so later changes to it show through getProcessAccesses; the field is null
 * until set.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;
import welroren.workflow.bo.ProcessAccess;

public class ProcessAccessResponse extends SecPKIResponse {
  private static final long serialVersionUID = 100005l;
  
  private List<ProcessAccess> processAccesses;
  
  public ProcessAccessResponse(){
  }
  
  public ProcessAccessResponse(int errCode, String errText) {
    super(errCode, errText);
  }
  
  public List<ProcessAccess> getProcessAccesses(){
    return processAccesses;
  }

    public void setProcessAccesses(List<ProcessAccess> processAccesses) {
        this.processAccesses = processAccesses;
    }
}
