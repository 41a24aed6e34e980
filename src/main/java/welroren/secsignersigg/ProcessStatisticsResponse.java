/*
 * Response holding a flat set of job and runtime statistics: boxed Integer counters that stay null
 * until set, primitive long counters that default to 0, a boxed last-run time, a start date and a
 * free-text summary. Each field has a plain getter and setter. Three derived getters add selected
 * counters together on each call, so their results reflect whatever values were set beforehand,
 * and nothing is cached.
 */
package welroren.secsignersigg;

import java.util.Date;

import welroren.secpki.api.SecPKIResponse;

public class ProcessStatisticsResponse extends SecPKIResponse {
  /**
   * Fixed serialization version; changing it makes instances serialized under the old value fail
   * to deserialize.
   */
  private static final long serialVersionUID = 20231101001l;
  
  /**
   * The Integer counters are boxed, so null means not set; code that unboxes them, as
   * getProcessedWithRetries does, needs them set first.
   */
  private Integer jobCount;
  private Integer successCount;
  private Integer errorCount;
  private Integer warningCount;
  private Integer skippedCount;
  private Integer processedCount;
  /**
   * Primitive, so it reads 0 rather than null when never set.
   */
  private long durationMillis;
  private Integer retryCount;
  private Integer queuedCount;
  /**
   * Boxed Long, unlike the primitive counters around it, so a missing last-run time stays null.
   */
  private Long lastRunTime;
  /**
   * The long counters from here on default to 0, so the combined getters count any unset value as
   * 0.
   */
  private long bytesIn;
  private long bytesOut;
  private long packetsIn;
  private long packetsOut;
  private long connectionsOpen;
  private long connectionsClosed;
  private long requestsTotal;
  private long requestsFailed;
  private long cacheHits;
  private long cacheMisses;
  private long diskReads;
  private long diskWrites;
  private long netReceived;
  private long netSent;
  private long memoryUsed;
  private long memoryFree;
  private long threadsActive;
  private long threadsIdle;
  private long taskQueued;
  private long taskCompleted;
  private long taskFailed;
  private long taskRetried;
  private long taskCancelled; 
  private Date startDate;
  private String summary;

  public ProcessStatisticsResponse() {
  }

  public ProcessStatisticsResponse(int errCode, String errText) {
    super(errCode, errText);
  }

  /**
   * Integer setters accept null, and the matching getters hand it back unchanged.
   */
  public void setJobCount(Integer jobCount) {
    this.jobCount = jobCount;
  }
  public Integer getJobCount() {
    return this.jobCount;
  }
  public void setSuccessCount(Integer successCount) {
    this.successCount = successCount;
  }
  public Integer getSuccessCount() {
    return this.successCount;
  }
  public void setErrorCount(Integer errorCount) {
    this.errorCount = errorCount;
  }
  public Integer getErrorCount() {
    return this.errorCount;
  }
  public void setWarningCount(Integer warningCount) {
    this.warningCount = warningCount;
  }
  public Integer getWarningCount() {
    return this.warningCount;
  }
  public void setSkippedCount(Integer skippedCount) {
    this.skippedCount = skippedCount;
  }
  public Integer getSkippedCount() {
    return this.skippedCount;
  }
  public void setProcessedCount(Integer processedCount) {
    this.processedCount = processedCount;
  }
  public Integer getProcessedCount() {
    return this.processedCount;
  }
  /**
   * Adds processedCount and retryCount: for example, 40 processed and 3 retries give 43. Both are
   * unboxed with intValue, so a null in either throws NullPointerException. The addition is done
   * in int before widening to long, so sums beyond Integer.MAX_VALUE wrap negative.
   */
  public long getProcessedWithRetries() {
    return processedCount.intValue() + this.retryCount.intValue();
  }
  public long getDurationMillis() {
    return this.durationMillis;
  }
  public void setDurationMillis(long durationMillis) {
    this.durationMillis = durationMillis;
  }
  public Integer getRetryCount() {
    return this.retryCount;
  }
  public void setRetryCount(Integer retryCount) {
    this.retryCount = retryCount;
  }
  public void setQueuedCount(Integer queuedCount) {
    this.queuedCount = queuedCount;
  }
  public Integer getQueuedCount() {
    return this.queuedCount;
  }
  public void setLastRunTime(Long lastRunTime) {
    this.lastRunTime = lastRunTime;
  }
  public Long getLastRunTime() {
    return this.lastRunTime;
  }
  public void setBytesIn(long bytesIn) {
    this.bytesIn = bytesIn;
  }
  public long getBytesIn() {
    return this.bytesIn;
  }
  public void setBytesOut(long bytesOut) {
    this.bytesOut = bytesOut;
  }
  public long getBytesOut() {
    return this.bytesOut;
  }
  public void setPacketsIn(long packetsIn) {
    this.packetsIn = packetsIn;
  }
  public long getPacketsIn() {
    return this.packetsIn;
  }
  public void setPacketsOut(long packetsOut) {
    this.packetsOut = packetsOut;
  }
  public long getPacketsOut() {
    return this.packetsOut;
  }
  public long getConnectionsOpen() {
    return this.connectionsOpen;
  }
  public void setConnectionsOpen(long connectionsOpen) {
    this.connectionsOpen = connectionsOpen;
  }
  public void setConnectionsClosed(long connectionsClosed) {
    this.connectionsClosed = connectionsClosed;
  }
  public long getConnectionsClosed() {
    return this.connectionsClosed;
  }
  public long getRequestsTotal() {
    return this.requestsTotal;
  }
  public void setRequestsTotal(long requestsTotal) {
    this.requestsTotal = requestsTotal;
  }
  public void setRequestsFailed(long requestsFailed) {
    this.requestsFailed = requestsFailed;
  }
  public long getRequestsFailed() {
    return this.requestsFailed;
  }
  public void setCacheHits(long cacheHits) {
    this.cacheHits = cacheHits;
  }
  public long getCacheHits() {
    return this.cacheHits;
  }
  public void setCacheMisses(long cacheMisses) {
    this.cacheMisses = cacheMisses;
  }
  public long getCacheMisses() {
    return this.cacheMisses;
  }
  public void setDiskReads(long diskReads) {
    this.diskReads = diskReads;
  }
  public long getDiskReads() {
    return this.diskReads;
  }
  public void setDiskWrites(long diskWrites) {
    this.diskWrites = diskWrites;
  }
  public long getDiskWrites() {
    return this.diskWrites;
  }
  public void setNetReceived(long netReceived) {
    this.netReceived = netReceived;
  }
  public long getNetReceived() {
    return this.netReceived;
  }
  public void setNetSent(long netSent) {
    this.netSent = netSent;
  }
  public long getNetSent() {
    return this.netSent;
  }
  /**
   * Sums packetsOut, requestsTotal, requestsFailed, cacheHits and cacheMisses through their
   * getters; for example, 10, 200, 5, 150 and 50 give 415. Unset fields add 0, and the long sum
   * wraps only past Long.MAX_VALUE.
   */
  public long getCombinedTotal() {
    return getPacketsOut() + getRequestsTotal() + getRequestsFailed() + getCacheHits() + getCacheMisses();
  }
  public void setMemoryUsed(long memoryUsed) {
    this.memoryUsed = memoryUsed;
  }
  public long getMemoryUsed() {
    return this.memoryUsed;
  }
  public void setMemoryFree(long memoryFree) {
    this.memoryFree = memoryFree;
  }
  public long getMemoryFree() {
    return this.memoryFree;
  }
  public void setThreadsActive(long threadsActive) {
    this.threadsActive = threadsActive;
  }
  public long getThreadsActive() {
    return this.threadsActive;
  }
  public void setThreadsIdle(long threadsIdle) {
    this.threadsIdle = threadsIdle;
  }
  public long getThreadsIdle() {
    return this.threadsIdle;
  }
  public void setTaskQueued(long taskQueued) {
    this.taskQueued = taskQueued;
  }
  public long getTaskQueued() {
    return this.taskQueued;
  }
  public void setTaskCompleted(long taskCompleted) {
    this.taskCompleted = taskCompleted;
  }
  public long getTaskCompleted() {
    return this.taskCompleted;
  }
  public void setTaskFailed(long taskFailed) {
    this.taskFailed = taskFailed;
  }
  public long getTaskFailed() {
    return this.taskFailed;
  }
  public void setTaskRetried(long taskRetried) {
    this.taskRetried = taskRetried;
  }
  public long getTaskRetried() {
    return this.taskRetried;
  }
  public void setTaskCancelled(long taskCancelled) {
    this.taskCancelled = taskCancelled;
  }
  public long getTaskCancelled() {
    return this.taskCancelled;
  }
  /**
   * Sums diskReads, diskWrites, netReceived and netSent; for example, 7 + 3 + 1000 + 800 = 1810.
   * Unlike getCombinedTotal, it uses none of the request, packet or cache counters.
   */
  public long getCombinedSecondary() {
    return getDiskReads() + getDiskWrites() + getNetReceived() + getNetSent();
  }
  /**
   * Stores the caller's Date instance itself, so changing that Date afterwards changes what
   * getStartDate returns.
   */
  public void setStartDate(Date startDate) {
    this.startDate = startDate;
  }
  public Date getStartDate() {
    return this.startDate;
  }
  public void setSummary(String summary) {
    this.summary = summary;
  }
  public String getSummary() {
    return this.summary;
  }
}
