/*
 * Describes a refusal that moves from an old portfolio and document to new ones, with a page
 * number, a reason text and a change-document flag. validate enforces the rules before use: the
 * reason may be at most 400 characters, and the old document id, old portfolio id, page and
 * changeDocument must be present. The new ids are not checked.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class WorkflPfRefuse extends BusinessObject {
  
  /**
   * The attribute names spell ID in upper case, like the names passed to LengthLimitException
   * below, rather than following the field names.
   */
  private static final String[] attributeNames = { "oldPortfolioID", "newPortfolioID", "oldDocumentID", "newDocumentID", "page", "reason", "changeDocument" };
  
  private static final long serialVersionUID = 20240816001L;
  private Long oldPortfolioId;
  private Long newPortfolioId;
  private Long oldDocumentId;
  private Long newDocumentId;
  private Integer page;
  private String reason;
  private Boolean changeDocument;

  @Override
  public String[] defAttributes() {
    return attributeNames;
  }
  
  @Override
  public void validate() throws LengthLimitException {
    // The checks run in a fixed order and the first failure throws, so each call reports only one
    // problem. A reason that is too long is reported even if every required field is also missing.
    String string = getReason();
    // A null reason passes. Exactly 400 characters pass, and 401 characters throw TOO_LONG with
    // the limit 400.
    if (string != null && string.length() > REASON_LENGTH) {
      throw new LengthLimitException(this, reasonLegacyName, BoErrorType.TOO_LONG, REASON_LENGTH);
    }
    if (getOldDocumentId() == null) {
      // Missing required values are also reported through LengthLimitException, but with
      // BoErrorType.REQUIRED and no limit.
      throw new LengthLimitException(this, oldDocumentIdLegacyName, BoErrorType.REQUIRED);
    }
    if (getOldPortfolioId() == null) {
      throw new LengthLimitException(this, oldPortfolioIdLegacyName, BoErrorType.REQUIRED);
    }
    if (getPage() == null) {
      throw new LengthLimitException(this, pageLegacyName, BoErrorType.REQUIRED);
    }
    if (getChangeDocument() == null) {
      throw new LengthLimitException(this, changeDocumentLegacyName, BoErrorType.REQUIRED);
    }
  }

  public Long getOldPortfolioId() {
    return oldPortfolioId;
  }

  public void setOldPortfolioId(Long oldPortfolioId) {
    this.oldPortfolioId = oldPortfolioId;
  }

  public void setNewPortfolioId(Long newPortfolioId) {
    this.newPortfolioId = newPortfolioId;
  }

  public Long getOldDocumentId() {
    return oldDocumentId;
  }

  public void setOldDocumentId(Long oldDocumentId) {
    this.oldDocumentId = oldDocumentId;
  }

  public Long getNewDocumentId() {
    return newDocumentId;
  }

  public void setNewDocumentId(Long newDocumentId) {
    this.newDocumentId = newDocumentId;
  }

  public Integer getPage() {
    return page;
  }

  public void setPage(Integer page) {
    this.page = page;
  }

  public String getReason() {
    return reason;
  }

  public void setReason(String reason) {
    this.reason = reason;
  }

  public Boolean getChangeDocument() {
    return changeDocument;
  }

  public void setChangeDocument(Boolean changeDocument) {
    this.changeDocument = changeDocument;
  }
  
  private static final String oldPortfolioIdLegacyName = "oldPortfolioID";
  private static final String oldDocumentIdLegacyName = "oldDocumentID";
  private static final String pageLegacyName = "page";
  private static final String reasonLegacyName = "reason";
  private static final String changeDocumentLegacyName = "changeDocument";
  
  private static final int REASON_LENGTH = 400;

  /**
   * The getter for newPortfolioId is spelled getNewPortfolioID, unlike setNewPortfolioId, so
   * callers must use that spelling.
   */
  public Long getNewPortfolioID() {
    return newPortfolioId;
  }
}
