/*
 * Response carrying a List of ImportCont objects. The setter keeps the caller's list instance, so
 * later changes to that list show through getImportConts; the field is null until set.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.ImportCont;

public class ImportContResponse extends SecPKIResponse {
  private static final long serialVersionUID = 100005l;
  
  private List<ImportCont> importConts;
  
  public ImportContResponse(){
  }
  
  public ImportContResponse(int errCode, String errText){
    super(errCode, errText);
  }
  
  public List<ImportCont> getImportConts() {
    return importConts;
  }

  public void setImportConts(List<ImportCont> importConts) {
    this.importConts = importConts;
  }
}
