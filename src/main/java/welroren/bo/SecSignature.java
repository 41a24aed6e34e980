/*
 * Carries one stored signature with its audit data: the signed data and signature bytes, type ids,
 * document and server timestamps, the signing user and person, organisation and document type ids,
 * release and invalidation flags with their dates, and a transaction number. The 21 names in
 * attributeNames are the base class's view of the object. The Person and DocType objects, the
 * signature value bytes, the OCSP response and extension-data lists and the signature description
 * are held alongside them without being listed. setPerson keeps personId in step with the person
 * object, and validate checks that the required values are present.
 */
package welroren.bo;

import java.util.Date;
import java.util.List;

import welroren.secsignersigg.AuditedBusinessObject;
import welroren.secsignersigg.LengthLimitException;
import welroren.user.bo.Person;

  public class SecSignature extends AuditedBusinessObject
{
  
  private static final long serialVersionUID = 20200529001L;
  /**
   * Exposed under the attribute name UserIdId through getUserIdId and setUserIdId; setUserId
   * writes the same field.
   */
  private Long userId;
  
  private Long personId;
  
  private Long signDataTypeId;
  
  
  private Long signatureTypeId;
  
  /**
   * The byte array fields keep whatever array reference the setters receive, so a caller that
   * later modifies an array changes this object as well.
   */
  private byte[] signData;
  
  private byte[] signature;   
  
  private byte[] signatureValue;   
  
  private Long docTimestamp;
  
  private Long docTimestampTypeId;
  
  private byte[] serverTimestamp;
  
    /**
     * The setter is setServerTspTypeId, while the getter is getServerTSPTypeId, matching the
     * attribute spelling ServerTSPTypeId.
     */
    private Long serverTspTypeId;

    private Long refSecSignatureId;
  
  /**
   * Person who created the signature
   */
  private Person person;
  private DocType docType;
  
  private Long transactionNumber;
  /**
   * Not in attributeNames; the list accessors pass the list reference through unchanged.
   */
  private List<OcspResp> ocspResponses;
  
  private String signatureDescription;
  
  private List<SigExtData> sigExtDataList;
  
  /**
   * Order follows the trailing index comments. Description and DateCreated have no field in this
   * class; validate checks them through the inherited getDescription and getStartDate.
   */
  private static final String attributeNames[] = {
    "UserIdId",         //  0
    "PersonId",         //  1
    "SignDataTypeId",   //  2
    "SignatureTypeId",  //  3
    "SignData",         //  4
    "Signature",        //  5
    "Description",      //  6
    "DateCreated",      //  7
    "DocTypeId",        //  8
    "DocTimestamp",     //  9
    "DocTimestampTypeId",    // 10
    "OrgId",            // 11
    "ServerTimestamp",  // 12
    "ServerTSPTypeId",  // 13
    "RefSecSignatureId",// 14
    "ReleaseFlag",      // 15
    "ReleaseDate",      // 16
    "InvalidFlag",      // 17
    "InvalidateDate",   // 18	
    "TransactionNumber",// 19
    "SignedDocHashID",// 20
  };
  
  /**
   * Returns the names of BO attributes
   * 
   * @return a String array containing BO attribute names
   */
  @Override
  public String[] defAttributes() {
    return attributeNames;
  }
  
    /**
     * check if attribute values are within allowed range
     */
    @Override
    public void validate() throws LengthLimitException {
        // The checks run in order and the first failure throws: SignDataTypeId, Signature,
        // Description present and at most 512 characters, then a start date under the name
        // DateCreated. For example, a 513-character description with everything else set fails as
        // TOO_LONG. The inherited validate is not called.
        if (getSignDataTypeId() == null)
            throw new LengthLimitException(this,"SignDataTypeId",BoErrorType.REQUIRED);
        
        if (getSignature() == null)
            throw new LengthLimitException(this,"Signature",BoErrorType.REQUIRED);
        
        final String description = getDescription();
        if (description == null)
            throw new LengthLimitException(this,"Description",BoErrorType.REQUIRED);
        
        if (description.length() > 512)
            throw new LengthLimitException(this,"Description",BoErrorType.TOO_LONG);
        
        if (getStartDate() == null)
            throw new LengthLimitException(this,"DateCreated",BoErrorType.REQUIRED);
    }

  public void setUserId(Long userId) {
    this.userId = userId;
  }

  /** The userId field under its attribute name, "userIdId". */
  public Long getUserIdId() {
    return userId;
  }

  public void setUserIdId(Long userId) {
    this.userId = userId;
  }

  public void setPersonId(Long personId) {
    this.personId = personId;
  }
  
  public Long getSignDataTypeId() {
    return signDataTypeId;
  }
  
  public void setSignDataTypeId(Long typeId) {
    this.signDataTypeId = typeId;
  }
  
  public Long getSignatureTypeId() {
    return signatureTypeId;
  }
  
  public void setSignatureTypeId(Long typeId) {
    this.signatureTypeId = typeId;
  }
  
  public byte[] getSignData() {
    return signData;
  }
  
  public void setSignData(byte[] signData) {
    this.signData = signData;
  }
  
  public byte[] getSignature() {
    return signature;
  }
  
  public void setSignature(byte[] signature) {
    this.signature = signature;
  }
  
  public byte[] getSignatureValue() {
    return signatureValue;
  }
  
  public void setSignatureValue(byte[] signatureValue) {
    this.signatureValue = signatureValue;
  }
  
  public void setDocTimestamp(Long docTimestamp) {
    this.docTimestamp = docTimestamp;
  }
  
  public void setPerson(Person person) {
    this.person = person;
    // A null person clears personId as well, so after this call the id matches the person that is
    // held.
    setPersonId(person == null ? null : person.getId());
  }
  
  public DocType getDocType() {
    return docType;
  }
  
  public Long getDocTimestampTypeId() {
    return docTimestampTypeId;
  }
  
  public void setDocTimestampTypeId(Long docTimestampTypeId) {
    this.docTimestampTypeId = docTimestampTypeId;
  }

    public byte[] getServerTimestamp() {
        return serverTimestamp;
    }

    public void setServerTspTypeId(Long serverTspTypeId) {
        this.serverTspTypeId = serverTspTypeId;
    }

    public void setRefSecSignatureId(Long refSecSignatureId) {
        this.refSecSignatureId = refSecSignatureId;
    }
    
    public void setOcspResponses(List<OcspResp> ocspResponses) {
        this.ocspResponses = ocspResponses;
    }

    public List<OcspResp> getOcspResponses() {
        return ocspResponses;
    }
    
    public List<SigExtData> getSigExtDataList() {
        return this.sigExtDataList;
    }

    public void setSigExtDataList(List<SigExtData> sigExtDataList) {
        this.sigExtDataList = sigExtDataList;
    }
    
    public void setSignatureDescription (String description) {
        this.signatureDescription = description;
    }
    
    public void setTransactionNumber (Long transactionNumber) {
        this.transactionNumber = transactionNumber;
    }
    
    public Long getTransactionNumber () {
        return transactionNumber;
    }
    

  /**
   * These back the attributes DocTypeId, OrgId, ReleaseFlag, ReleaseDate, InvalidFlag,
   * InvalidateDate and SignedDocHashID.
   */
  private Long docTypeId;
  private Long orgId;
  private Boolean releaseFlag;
  private Date releaseDate;
  private Boolean invalidFlag;
  private Date invalidateDate;
  private Long signedDocHashID;

  public Long getPersonId() {
    return personId;
  }

  public Long getDocTypeId() {
    return docTypeId;
  }

  public void setDocTypeId(Long docTypeId) {
    this.docTypeId = docTypeId;
  }

  public Long getDocTimestamp() {
    return docTimestamp;
  }

  public Long getOrgId() {
    return orgId;
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public void setServerTimestamp(byte[] serverTimestamp) {
    this.serverTimestamp = serverTimestamp;
  }

  public Long getServerTSPTypeId() {
    return serverTspTypeId;
  }

  public Long getRefSecSignatureId() {
    return refSecSignatureId;
  }

  public Boolean getReleaseFlag() {
    return releaseFlag;
  }

  public void setReleaseFlag(Boolean releaseFlag) {
    this.releaseFlag = releaseFlag;
  }

  public Date getReleaseDate() {
    return releaseDate;
  }

  public void setReleaseDate(Date releaseDate) {
    this.releaseDate = releaseDate;
  }

  public Boolean getInvalidFlag() {
    return invalidFlag;
  }

  public void setInvalidFlag(Boolean invalidFlag) {
    this.invalidFlag = invalidFlag;
  }

  public Date getInvalidateDate() {
    return invalidateDate;
  }

  public void setInvalidateDate(Date invalidateDate) {
    this.invalidateDate = invalidateDate;
  }

  public Long getSignedDocHashID() {
    return signedDocHashID;
  }

  public void setSignedDocHashID(Long signedDocHashID) {
    this.signedDocHashID = signedDocHashID;
  }
  }
