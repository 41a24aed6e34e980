/*
 * Holds the bytes of one uploaded document with its original file extension and its document
 * index, tied to an upload record through workflPfUpldDocId. It only stores values and lists four
 * attribute names.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BusinessObject;

public class WorkflPfUpDocDat extends BusinessObject {
  private static final long serialVersionUID = 20220323001L;
  private static final String[] attributeNames = new String[] {"workflPfUpldDocId", "documentData", "originalFileExt", "documentIndex"};
  private Long workflPfUpldDocId;
  private String originalFileExt;
  private Long documentIndex;
  private byte[] documentData;

  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  
  public Long getWorkflPfUpldDocId() {
    return workflPfUpldDocId;
  }

  
  public void setWorkflPfUpldDocId(Long workflPfUpldDocId) {
    this.workflPfUpldDocId = workflPfUpldDocId;
  }

  
  /**
   * The array is returned and stored as the same reference, not copied, so a caller that changes
   * the array after get or set changes this object's data.
   */
  public byte[] getDocumentData() {
    return documentData;
  }

  
  public void setDocumentData(byte[] documentData) {
    this.documentData = documentData;
  }

  
  public String getOriginalFileExt() {
    return originalFileExt;
  }

  
  public void setOriginalFileExt(String originalFileExt) {
    this.originalFileExt = originalFileExt;
  }


  
  public Long getDocumentIndex() {
    return documentIndex;
  }


  
  public void setDocumentIndex(Long documentIndex) {
    this.documentIndex = documentIndex;
  }
}
