package welroren.secsignersigg;

/**
 * Recipient entry of a group tree; group, certificate, role and tags can be changed, and the
 * fields of an e-mail pattern that is handed on in this form are set from the pattern.
 */
public class RecipientData extends TransferObject
{
  private static final long serialVersionUID = -1002423794318632277L;
  
  public enum Role
  {
    /**
     * Each role carries a numeric code alongside its ordinal; the codes run 1 to 9 in declaration
     * order.
     */
    ADMIN(1), SECSIGNID(2), WORKFLOW_STARTER(3), WORKFLOW_MANAGER(4),
    WORKFLOW_OBSERVER(5), SIGNER(6), EXTERN_SIGNER(7), CLOSURE(8),
    SCHEDULE(9);
    
    private final int code;
    
    private Role(int code)
    {
      this.code = code;
    }
  }
  
  private Long recipientId;
  private Long groupId;
  private Integer sortIndex;
  private Long parentId;
  private String label;
  private byte[] certificate;
  private Boolean active;
  private Role role;
  private String[] tags;
  
  public Long getRecipientId()
  {
    return recipientId;
  }
  
  public Long getGroupId()
  {
    return groupId;
  }
  
  public void setGroupId(Long groupId)
  {
    this.groupId = groupId;
  }
  
  public Integer getSortIndex()
  {
    return sortIndex;
  }
  
  public Long getParentId()
  {
    return parentId;
  }
  
  public String getLabel()
  {
    return label;
  }
  
  /**
   * Returns the stored array itself, so changes by the caller show up in this object.
   */
  public byte[] getCertificate()
  {
    return certificate;
  }
  
  public void setCertificate(byte[] certificate)
  {
    this.certificate = certificate;
  }
  
  public Boolean getActive()
  {
    return active;
  }
  
  public void setRole(Role role)
  {
    this.role = role;
  }
  
  public String[] getTags()
  {
    return tags;
  }
  
  public void setTags(String[] tags)
  {
    this.tags = tags;
  }
  
  /**
   * The fields of an e-mail pattern, as TransferObject.copyFromBo hands them on under their names
   * in EMailPattern: the type is the sort index, the subject the label, the organisation the
   * recipient id, the language the parent id, the body the certificate, an old format the active flag.
   */
  public void setEMailPttrnTypeId(Integer type)
  {
    this.sortIndex = type;
  }
  
  public void setSubject(String subject)
  {
    this.label = subject;
  }
  
  public void setOrgId(Long orgId)
  {
    this.recipientId = orgId;
  }
  
  public void setLanguageId(Long languageId)
  {
    this.parentId = languageId;
  }
  
  public void setEmailBody(byte[] body)
  {
    this.certificate = body;
  }
  
  public void setOldFormat(Boolean oldFormat)
  {
    this.active = oldFormat;
  }
  
  /**
   * Counts the starter, manager and observer roles as signing roles besides SIGNER; EXTERN_SIGNER
   * and a null role do not count.
   */
  public boolean isSigningRole()
  {
    return Role.SIGNER == role || Role.WORKFLOW_STARTER == role
        || Role.WORKFLOW_MANAGER == role || Role.WORKFLOW_OBSERVER == role;
  }
}
