/*
 * Holds the outcome of a certificate check as a serializable bean: payload, certificate and chain
 * bytes, subject, issuer and several date fields, many status flags, scores and an optional HTML
 * report. Every field is set and read through plain accessors with no validation, so keeping
 * fields consistent with each other is up to the caller. A few fields start at non-zero defaults
 * instead of Java's zero values. All field types are serializable, so an instance can be passed or
 * stored as a whole.
 */
package welroren.secsignersigg;

import java.io.Serializable;
import java.util.Date;

public class CertCheckResult implements Serializable {

  /**
   * Fixes the serialization identity; changing it makes previously serialized CertCheckResult data
   * fail to deserialize with an InvalidClassException.
   */
  private static final long serialVersionUID = 20210803001L;

  /**
   * The setter stores the caller's array itself, not a copy, so later writes to that array by the
   * caller show up in getPayload.
   */
  private byte[] payload;

  private String label;

  private String subject;

  private String issuer;

  private String name;

  /**
   * Dates are mutable and, like the arrays, kept by reference, so the caller's Date object is
   * shared with this result.
   */
  private Date startDate;

  private Date endDate;

  /**
   * Starts at -1, so a result whose index was never set reads -1 instead of 0, which keeps it
   * apart from an explicitly set 0.
   */
  private int index = -1;

  private byte[] digest;

  private String region;

  private String country;

  private Date issueDate;

  /**
   * Defaults to 4 until setVersion is called, so a freshly built result reports version 4, not 0.
   */
  private int version = 4;

  private String contact;

  private String code;

  private byte[] certificate;

  private Date createdDate;

  private Date modifiedDate;

  private Date lastUsedDate;

  private byte[] hash;

  private Date expiryDate;

  /**
   * Primitive flags default to false, so an unset flag cannot be told apart from one explicitly
   * set to false.
   */
  private boolean enabled;

  private boolean locked;

  private String note;

  private String[] tags;

  private boolean flagged;

  /**
   * The boxed Integer and Boolean fields start as null, unlike the primitive ones, so getLimit,
   * getActive and getOptional can return null and must be checked before auto-unboxing.
   */
  private Integer priority;

  private Integer limit;

  private Boolean active;

  private boolean visible;

  private boolean editable;

  private boolean deleted;

  private boolean archived;

  private boolean verified;

  private boolean published;

  private boolean cancelled;

  /**
   * Starts at -1 rather than 0, so a retry count that was never set reads -1.
   */
  private int retryCount = -1;

  private boolean strict;

  private Boolean optional;

  private String reason;

  private int count;

  private float[] scores;

  private String comment;

  private byte[] signature;

  /**
   * An array of byte arrays; setChain keeps the outer array and its inner arrays as given, so both
   * levels stay shared with the caller.
   */
  private byte[][] chain;

  /** The HTML report of the check, if the server made one. */
  private String reportHtml;

  public void setPayload(byte[] payload) {
    this.payload = payload;
  }

  public byte[] getPayload() {
    return payload;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }

  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public void setIssuer(String issuer) {
    this.issuer = issuer;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setStartDate(Date startDate) {
    this.startDate = startDate;
  }

  public void setEndDate(Date endDate) {
    this.endDate = endDate;
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public void setDigest(byte[] digest) {
    this.digest = digest;
  }

  public void setRegion(String region) {
    this.region = region;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public Date getIssueDate() {
    return issueDate;
  }

  public void setIssueDate(Date issueDate) {
    this.issueDate = issueDate;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  public int getVersion() {
    return version;
  }

  public void setContact(String contact) {
    this.contact = contact;
  }

  public String getContact() {
    return contact;
  }

  public void setCertificate(byte[] certificate) {
    this.certificate = certificate;
  }

  public byte[] getCertificate() {
    return certificate;
  }

  public Date getCreatedDate() {
    return createdDate;
  }

  public void setCreatedDate(Date createdDate) {
    this.createdDate = createdDate;
  }

  public Date getModifiedDate() {
    return modifiedDate;
  }

  public void setModifiedDate(Date modifiedDate) {
    this.modifiedDate = modifiedDate;
  }

  public Date getLastUsedDate() {
    return lastUsedDate;
  }

  public void setLastUsedDate(Date lastUsedDate) {
    this.lastUsedDate = lastUsedDate;
  }

  public void setHash(byte[] hash) {
    this.hash = hash;
  }

  public Date getExpiryDate() {
    return expiryDate;
  }

  public void setExpiryDate(Date expiryDate) {
    this.expiryDate = expiryDate;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public boolean isLocked() {
    return locked;
  }

  public void setLocked(boolean locked) {
    this.locked = locked;
  }

  public void setNote(String note) {
    this.note = note;
  }

  public void setTags(String[] tags) {
    this.tags = tags;
  }

  public void setFlagged(boolean flagged) {
    this.flagged = flagged;
  }

  public void setPriority(Integer priority) {
    this.priority = priority;
  }

  public Integer getLimit() {
    return limit;
  }

  public void setLimit(Integer limit) {
    this.limit = limit;
  }

  public void setActive(Boolean active) {
    this.active = active;
  }

  public Boolean getActive() {
    return active;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setEditable(boolean editable) {
    this.editable = editable;
  }

  public boolean isEditable() {
    return editable;
  }

  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }

  public boolean isDeleted() {
    return deleted;
  }

  public void setArchived(boolean archived) {
    this.archived = archived;
  }

  public boolean isArchived() {
    return archived;
  }

  public void setVerified(boolean verified) {
    this.verified = verified;
  }

  public boolean isVerified() {
    return verified;
  }

  public void setPublished(boolean published) {
    this.published = published;
  }

  public boolean isPublished() {
    return published;
  }

  public boolean isCancelled() {
    return cancelled;
  }

  public void setCancelled(boolean cancelled) {
    this.cancelled = cancelled;
  }

  public int getRetryCount() {
    return retryCount;
  }

  public void setRetryCount(int retryCount) {
    this.retryCount = retryCount;
  }

  public boolean isStrict() {
    return strict;
  }

  public void setStrict(boolean strict) {
    this.strict = strict;
  }

  public void setOptional(Boolean optional) {
    this.optional = optional;
  }

  public Boolean getOptional() {
    return optional;
  }

  public void setReason(String reason) {
    this.reason = reason;
  }

  public int getCount() {
    return count;
  }

  public void setCount(int count) {
    this.count = count;
  }

  public float[] getScores() {
    return scores;
  }

  /**
   * The float array is kept by reference too; getScores hands back that same array, so changing
   * its elements changes this result.
   */
  public void setScores(float[] scores) {
    this.scores = scores;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public String getComment() {
    return comment;
  }

  public void setSignature(byte[] signature) {
    this.signature = signature;
  }

  public byte[] getSignature() {
    return signature;
  }

  public void setChain(byte[][] chain) {
    this.chain = chain;
  }

  public byte[][] getChain() {
    return chain;
  }

  public String getIssuer() {
    return issuer;
  }

  /**
   * Returns null when setReportHtml was never called.
   */
  public String getReportHtml() {
    return reportHtml;
  }

  public void setReportHtml(String reportHtml) {
    this.reportHtml = reportHtml;
  }
}
