package welroren.secsignersigg;

import java.util.Date;
import java.util.HashMap;

/**
 * A thread that checks whether a sign unit is cleared for signing.
 * It checks revocation and certificate expiry.
 */
class ClearanceCheckThread extends Thread {
  /** The sign unit that belongs to this thread. */
  private SignUnit signUnit;
  /** The time when the sign unit shall no longer be allowed. */
  private long endTime;
  /** Whether this thread shall keep running. */
  private boolean running = true;
  /** The Java time when a warning about certificate expiry shall be given. */
  private long expiryWarnMillis;
  /** The time when the certificate of the sign unit was checked for validity last time. */
  private static HashMap<Long, Long> lastOcspCheckTimes = new HashMap<Long, Long>();
  /** The time when the operator was warned about certificate expiry last time. */
  private static HashMap<Long, Long> lastExpiryWarnTimes = new HashMap<Long, Long>();
  /** Interval in milliseconds in which the revocation state of the signature certificate shall be checked. */
  private long checkIntervalMillis;
  /** The expiry date of the signature certifcate in this sign unit. */
  private Date certExpiry;
  /** Whether the first revocation check has been performed. */
  private boolean done;
  /** Whether to check the certificate validity and the certificate itself (not the signature key). */
  private boolean checkValidity;
  /** Whether to check revocation state of the certificate. Only relevant if checkValidity is true. */
  private boolean checkRevocation;
  /** Whether the ocsp check has to be repeated after an interruption. */
  private boolean ocspRetry;

  /**
   * Construct a ClearanceCheckThread for an sign unit.
   * @param signUnit
   *  the sign unit to be checked for clearance
   * @param endTime
   *  the time when clearance shall end, i.e. signing shall no longer be allowed
   * @param checkValidity
   *  whether to check validity of the certificate (not the signature key)
   * @param checkRevocation
   *  whether to check revocation state of the certificate; only relevant if checkValidity is true
   * @param warnDays
   *  days before certificate expiry that shall the operator alarmed
   * @param expiry
   *  the expiry time of the certificate
   * @param checkIntervalMillis
   *  interval in milliseconds in which the revocation state of the signature certificate shall be checked
   */
  public ClearanceCheckThread(
      SignUnit signUnit, long endTime,
      boolean checkValidity, boolean checkRevocation,
      long warnDays, Date expiry, long checkIntervalMillis) {
    setName("CheckSigClearanceThread-" + ThreadNameUtil.getThreadName(this));
    setDaemon(true);
    this.signUnit = signUnit;
    this.endTime = endTime;
    this.checkValidity = checkValidity;
    // Without validity checks no first check happens, so isDone() must be true at once or
    // GetClearanceThread would wait forever.
    if (!checkValidity) {
      done = true;                                        // There is no first check to wait for
    }
    this.checkRevocation = checkRevocation;
    // run() reads certExpiry.getTime() as a map key, so it is set whatever warnDays is.
    this.certExpiry = expiry;
    if (warnDays > 0) {
      // Warning time is expiry minus warnDays whole days; e.g. warnDays 30 puts it 2,592,000,000
      // ms before expiry.
      this.expiryWarnMillis = expiry.getTime() - warnDays * 86400000L;
    }
    // Intervals below one second fall back to one day (86,400,000 ms).
    this.checkIntervalMillis = checkIntervalMillis < 1000 ? 86400000L : checkIntervalMillis;
    Logger.logTrace("Will check the signature certificate in " + this.signUnit + " every " + this.checkIntervalMillis / 1000 + " seconds.");
  }

  /**
   * Stop the checks of this thread.
   */
  public void stopRunning() {
    running = false;
  }

  /**
   * Determine whether the first revocation check of the sign unit has been carried out.
   * @return
   *  whether the first revocation check of the sign unit has been carried out
   */
  public boolean isDone() {
    return done;
  }

  /**
   * Run this thread until sign clearance ends. Check whether the certificate is revoked in longer intervals
   * and warn the administrator when the certificate is about to expire.
   */
  @Override
  public void run() {
    // Runs until stopped or until the clearance end time passes; the subtraction keeps the
    // comparison correct even near long overflow.
    while (running && endTime - System.currentTimeMillis() > 0) {
      // The check times are static and keyed by certificate expiry, so threads for the same
      // certificate share one check interval; the maps are not synchronized.
      Long longObject = lastOcspCheckTimes.get(certExpiry.getTime());
      long lastOcspCheckTime = longObject == null ? 0 : longObject;
      boolean ocspTestedRecently = System.currentTimeMillis() - lastOcspCheckTime <= checkIntervalMillis;
      if (ocspRetry || !ocspTestedRecently) {
        // The time is recorded before the check, so a failing check is not retried every five
        // seconds unless ocspRetry is set.
        lastOcspCheckTimes.put(certExpiry.getTime(), System.currentTimeMillis());
        longObject = lastExpiryWarnTimes.get(certExpiry.getTime());
        long lastExpiryWarnTime = longObject == null ? 0 : longObject;
        // The expiry warning is given at most once a day per certificate, and only after the
        // warning time has been reached.
        if (expiryWarnMillis > 0 && lastExpiryWarnTime + 86400000L < System.currentTimeMillis()) {
          lastExpiryWarnTimes.put(certExpiry.getTime(), System.currentTimeMillis());
          if (expiryWarnMillis - System.currentTimeMillis() < 0) {
            String warnmsg = "The signature certificate of " + signUnit + " is expiring at " + certExpiry + ".";
            Logger.logWarning(warnmsg);
            signUnit.sendNotification(warnmsg);
          }
        }
        if (checkValidity) {
          int certState = 0;
          boolean success = false;
          try {
            SignUnitCertificateCheckResult result[] = signUnit.checkCertificates(checkRevocation, null);
            certState = result[0].getState();
            byte ocspInfo[] = result[0].getOcspResponse();
            if (null != ocspInfo) {
              signUnit.setStoredBytes(ocspInfo);
            }
            success = true;     // Everything seams to be done properly; certState may still indicate an error
            ocspRetry = false;
          }
          catch (SignerException ex) {
            Logger.logException(ex);
            String warnmsg = "The validity of the signature certificate in " + signUnit + " could not be checked: " + ex;
            Logger.logWarning(warnmsg);
            // After an interruption the operator was already told once, so retries stay quiet.
            if (!ocspRetry) {
              signUnit.sendNotification(warnmsg);
            }
            int status = ex.getStatus();
            // Only status 313 or 318 after the first check has finished leads to a retry; any
            // other failure ends the loop and locks the sign unit.
            if ((status == 313 || status == 318) && isDone()) {           // Unwarned potential interruption of signature certificate validation
              Logger.logWarning("Connection to OCSP responder has been interrupted - OCSP request will be repeated.");
              ocspRetry = true;
            }
            else {
              break;
            }
          }
          if (success) {
            String misbehaviour = null;
            boolean trusted = false;
            switch (certState) {
              case 1:
                misbehaviour = " is not issued by a trusted certificate authority.";
                break;
              case 2:
                misbehaviour = " is not known in the trust center which issued the certificate.";
                break;
              case 3:
                misbehaviour = " was revoked according to OCSP.";
                break;
              case 4:
                Logger.logInfo("The signature certificate in " + signUnit + " is valid according to OCSP.");
                trusted = true;
                break;
              case 5:
                misbehaviour = " was revoked according to a CRL.";
                break;
              case 6:
                Logger.logInfo("The signature certificate in " + signUnit + " is valid according to CRL.");
                trusted = true;
                break;
              case 7:
                Logger.logInfo("The signature certificate in " + signUnit + " was issued by a trusted CA, but has not been checked for revocation.");
                trusted = true;
                break;
              default:
                misbehaviour = " has an unknown revocation state: " + certState;
                break;
            }
            // Every state except 4, 6 and 7 ends clearance: the loop breaks and the unit is locked
            // below.
            if (!trusted) {
              String warnMsg = "The signature certificate in " + signUnit + misbehaviour + " Please remove.";
              Logger.logWarning(warnMsg);
              signUnit.sendNotification(warnMsg);
              break;
            }
          }
        }
      }
      // Wakes GetClearanceThread, which waits on this object for the first check result.
      synchronized (this) {
        done = true;
        notifyAll();
      }
      try {
        sleep(5000); // Wait five seconds before the next round
      }
      catch (InterruptedException ex) {
        Logger.logException(ex);
      }
    }
    // After stopRunning() the unit is left as it is, because a newer thread now owns it.
    if (running) {
      Logger.logInfo("Signature clearance time of " + signUnit + " has ended.");
      try {
        signUnit.resetPinState();
        signUnit.setValidationDate((Date) null);
        synchronized (this) {
          done = true;
          notifyAll();
        }
      }
      catch (Exception ex) {
        Logger.logError("Cannot lock sign unit, but signature clearance time has ended." + ex);
        Logger.logException(ex);
      }
    }
  }
}
