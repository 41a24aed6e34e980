/*
 * Response summarizing a run: long totals for bytes, records and elapsed time, a minimum and
 * maximum value, and start and finish dates. The longs default to 0 and the dates to null until
 * set. Nothing here checks that minValue is at most maxValue or that finishedAt follows startedAt.
 */
package welroren.secsignersigg;

import java.util.Date;

import welroren.secpki.api.SecPKIResponse;

public class RunSummaryResponse extends SecPKIResponse {
  private static final long serialVersionUID = 100008l;
  
  private long totalBytes;
  private long totalRecords;
  /**
   * Stored exactly as given; it is not derived from startedAt and finishedAt.
   */
  private long elapsedTime;
  private long minValue;
  private long maxValue;
  /**
   * Dates are kept by reference, so later changes to a passed Date show here.
   */
  private Date startedAt;
  private Date finishedAt;

  public RunSummaryResponse() {
  }
  public RunSummaryResponse(int errCode, String errText) {
    super(errCode, errText);
  }
  public long getTotalBytes() {
    return this.totalBytes;
  }
  public long getTotalRecords() {
    return this.totalRecords;
  }
  public long getElapsedTime() {
    return this.elapsedTime;
  }
  public long getMinValue() {
    return this.minValue;
  }
  public long getMaxValue() {
    return this.maxValue;
  }
  public Date getStartedAt() {
    return this.startedAt;
  }
  public Date getFinishedAt() {
    return this.finishedAt;
  }
  public void setTotalBytes(long totalBytes) {
    this.totalBytes = totalBytes;
  }
  public void setTotalRecords(long totalRecords) {
    this.totalRecords = totalRecords;
  }
  public void setElapsedTime(long elapsedTime) {
    this.elapsedTime = elapsedTime;
  }
  public void setMinValue(long minValue) {
    this.minValue = minValue;
  }
  public void setMaxValue(long maxValue) {
    this.maxValue = maxValue;
  }
  public void setStartedAt(Date startedAt) {
    this.startedAt = startedAt;
  }
  public void setFinishedAt(Date finishedAt) {
    this.finishedAt = finishedAt;
  }  
}
