/*
 * Response carrying a List of ImportMedium objects. The setter keeps the caller's list instance
 * itself, so later changes to that list show through getImportMediums; the field is null until the
 * setter runs.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.ImportMedium;

public class ImportMediumResponse extends SecPKIResponse {
  private static final long serialVersionUID = 100005l;
  
  private List<ImportMedium> importMediums;
  
  public ImportMediumResponse(){
  }
  
  public ImportMediumResponse(int errCode, String errText){
    super(errCode, errText);
  }
  
  public List<ImportMedium> getImportMediums() {
    return importMediums;
  }

  public void setImportMediums(List<ImportMedium> importMediums) {
    this.importMediums = importMediums;
  }
}
