/*
 * Drives the import-medium screens: createView maps a view name to the main menu, the search page
 * or the contract list page, and wires each page back to this controller. It holds the state those
 * pages share: the last search criteria, the last medium list and the medium chosen on the search
 * page. It also wraps the two remote list calls and reports their errors through the owning
 * AppController.
 */
package welroren.secsignersigg;

import java.util.Date;
import java.util.List;

import welroren.secpki.bo.ImportCont;
import welroren.secpki.bo.ImportMedium;

public class ImportMediumController extends AbstractScreen {

  /**
   * Set by the search page's isNextEnabled and read by the contract list page's loader thread.
   */
  private ImportMedium selectedMedium;
  private Integer idTo;
  private Integer idFrom;
  private Date dateFrom;
  private Date dateTo;
  private ImportMedium[] mediums;
  
  public SecDialogPanel createView(String viewName) {
    
    // A null or unknown view name falls through and returns null.
    SecDialogPanel ret = null;
    if (null != viewName) {
      switch (viewName) {
        
        case "AdminMainMenu":
          return createMainMenu();
          
        case "SearchImportMedium":
          SecDialogPanel panel = createSearchPage(viewName);
          panel.setTitle("sigimport");
          panel.setMessage("SearchImportMedium");          
          return panel;
          
        case "ViewImportMedium":              
          panel = createViewPage(viewName);
          panel.setTitle("sigimport");
          panel.setMessage("ViewImportMedium");          
          return panel;
      }
    }
    return ret;
  }

  protected MainMenuPanel createMainMenu() {
    AppController ac = (AppController) this.getOwner();
    return (MainMenuPanel) ac.showMainMenu(this);
  }

  public SecDialogPanel createSearchPage(String viewName) {
    ImportMediumSearchPage ret = new ImportMediumSearchPage();
    // setProcessMgr precedes onOpen because the page's layout code reads resources through the
    // process manager.
    ret.setProcessMgr(this);
    ret.onOpen();
    ret.setHeaderTitle("Importmedium Hauptmenü");
    ret.setSecSelect("AdminMainMenu");
    // Next leads to the contract list, which loads the contracts of the medium selected here.
    ret.setNextAction("ViewImportMedium");
    ret.setBackAction((String) null);
    return ret;
  }
  
  public SecDialogPanel createViewPage(String viewName) {
    ContractListPage ret = new ContractListPage();
    ret.setProcessMgr(this);
    ret.onOpen();
    ret.setHeaderTitle("Akte anzeigen");
    ret.setSecSelect("AdminMainMenu");
    ret.setNextAction((String) null);
    ret.setBackAction("SearchImportMedium");
    return ret;
  }

  public ImportMedium[] searchMediums(Date from, Date to, Integer importMediumId, Integer status) {
    try {

      ImportMediumListRequest req = new ImportMediumListRequest();
      req.setFromDate(from);
      req.setToDate(to);
      req.setMediumId(importMediumId);
      req.setStatus(status);
      ImportMediumResponse resp = ((AppController) this.getOwner()).getApiClient().getImportMediumList(req);

      // A non-zero status code counts as failure; the mediums field then keeps its previous value,
      // so the last successful list is returned.
      if (0 != resp.getStatusCode()) {
        ((AppController) this.getOwner()).showError(resp.getStatusCode(), resp.getStatusMsg(), true);
      } else {

        List<ImportMedium> mediums = resp.getImportMediums();
        if (null != mediums) {
          this.mediums = mediums.toArray(new ImportMedium[0]);
        }
        else {
          // A missing list becomes an empty array, so pages can tell an empty result apart from
          // null, which means no search has succeeded yet.
          this.mediums = new ImportMedium[0];
        }        
      }
    } catch (Exception ex) {
      ((AppController) this.getOwner()).showError(-1, ex.getMessage(), true);
      // After reporting and logging, the method still returns the previous list, which is null if
      // no search ever succeeded.
      Logger.logException(ex);
    }

    return this.mediums;
  }
  
  public ImportCont[] searchContracts(int importId) {
    try {

      ImportContListRequest req = new ImportContListRequest();
      req.setImportId(importId);
      ImportContResponse resp = ((AppController) this.getOwner()).getApiClient().getImportContList(req);

      // Unlike searchMediums, a failure returns null rather than a cached result, while an empty
      // or missing list returns an empty array.
      if (0 != resp.getStatusCode()) {
        ((AppController) this.getOwner()).showError(resp.getStatusCode(), resp.getStatusMsg(), true);
        return null;
        
      } else {

        List<ImportCont> conts = resp.getImportConts();
        if (null == conts) {
          return new ImportCont[0];
        }
        return conts.toArray(new ImportCont[0]);        
      }
    } catch (Exception ex) {
      ((AppController) this.getOwner()).showError(-1, ex.getMessage(), true);
      Logger.logException(ex);
      return null;
    }
  }

  public Date getDateFrom() {
    return dateFrom;
  }

  public void setDateFrom(Date dateFrom) {
    this.dateFrom = dateFrom;
  }

  public Date getDateTo() {
    return dateTo;
  }

  public void setDateTo(Date dateTo) {
    this.dateTo = dateTo;
  }

  public void setIdFrom(Integer idFrom) {
    this.idFrom = idFrom;
  }

  public void setIdTo(Integer idTo) {
    this.idTo = idTo;
  }

  public void setSelectedMedium(ImportMedium med) {
    this.selectedMedium = med;
  }

  public ImportMedium getSelectedMedium() {
    return this.selectedMedium;
  }
  
  public ImportMedium[] getMediums() {
    return this.mediums;
  }
}
