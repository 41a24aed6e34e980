package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import welroren.common.GeneralOptions;

/**
 * Before clearance is given for a sign unit, this thread requests the signature PIN
 * at the sign unit. If a signature PIN is stored in the properties for the number of
 * the smart card, then this PIN is used. If the sign unit also has a decryption key
 * and it is required, then the decryption PIN is requested afterwards.
 * Each PIN is tried up to 3 times.
 * <p>
 * When the PINs have been verified, a ClearanceCheckThread is started for the sign unit
 * and this thread waits for the result of its first revocation check.
 * </p>
 */
public class GetClearanceThread extends Thread {
  /** General properties, e.g. stored signature PINs and the certificate check options. */
  private GeneralOptions options;
  /** How many minutes shall the signer be cleared for sign. */
  private long timeoutMinutes;
  /** The sign unit which the thread belongs to. */
  private SignUnit signUnit;
  /** How many days to alert before a certificate expires. */
  private int warnDays;
  /** Interval in milliseconds in which the revocation state of the signature certificate shall be checked. */
  private long ocspCacheMillis;
  /** Whether to validate the certificate chain and whether to check revocation state of the certificate. */
  private boolean validateChain, checkRevocation;
  /** The expiry date of the signature certifcate in the sign unit. */
  private Date certExpiry;
  /** When true, getting the PIN(s) has been cancelled by the user. */
  private boolean cancelled;
  /** Whether the user also needs a decryption key (and thus also PIN) at the sign unit that the thread belongs to. */
  private boolean decryptKeyRequired;

  /**
   * Construct this thread with belonging to a given sign unit, to run it
   * per given sign unit.
   *
   * @param signUnit
   *  The SignUnit for which the signature PIN(s) shall be entered.
   * @param clearanceMinutes
   *  How many minutes shall a clearance be valid into the future. After this time is elapsed,
   *  the sign unit that has been cleared for signature, is locked again.
   * @param expiryDate
   *  The expiry date of the signature certificate.
   * @param decryptKeyRequired
   *  Whether the user also needs a decryption key (and thus also PIN) at this sign unit.
   * @param properties
   *  The properties containing the card ID and PIN for automatic signature PIN verification.
   */
  public GetClearanceThread(
      SignUnit signUnit, int clearanceMinutes, Date expiryDate, boolean decryptKeyRequired,
      GeneralOptions properties) {
    if (null == properties) {
      throw new NullPointerException("Properties are null in GetSigClearanceThread.");
    }
    this.options = properties;
    this.signUnit = signUnit;
    timeoutMinutes = clearanceMinutes;
    certExpiry = expiryDate;
    this.decryptKeyRequired = decryptKeyRequired;
    warnDays = properties.getCertExpireWarnDays();
    ocspCacheMillis = properties.getOcspCacheTimeLimit() * 1000;
    validateChain = properties.isSecSignerApiValidateCertChain();
    checkRevocation = properties.isSecSignerApiCheckRevocation();
    setName("GetSigClearanceThread-" + ThreadNameUtil.getThreadName(this) + ">" + ThreadNameUtil.getCurrentThreadName());
  }

  /**
   * Tell this thread that the operator does no longer want the signature key at signUnit
   * to get sign clearance.
   */
  public void cancel() {
    cancelled = true;
  }

  /**
   * Run this thread to get the signature PIN (and dec PIN) and then start ClearanceCheckThread. (see class description)
   *
   */
  @Override
  public void run() {
    Exception ex = null;
    Exception decEx = null;
    // triesleft-- > 0 gives exactly three tries: 3, 2 and 1 pass, and 0 stops.
    for (int triesleft = 3; triesleft-- > 0 && !cancelled; ) {
      ex = null;
      byte cachedPin[] = null;
      String cardid = signUnit.getCardId();
      Logger.logTrace("Smart card number " + cardid);
      if (null != cardid) {
        String storedPin = options.getStoredSigPin(cardid);
        if (null != storedPin) {    // Will be used below for signUnit.verifySignaturePin(cachedPin)
          try {
            // The stored PIN is Base64 encoded; if decoding fails, the user is asked for the PIN
            // instead.
            cachedPin = Base64Codec.decode(storedPin.getBytes(StandardCharsets.UTF_8));
            Logger.logWarning("Will use the signature PIN given in the properties file for this smart card having the number " + cardid);
          }
          catch (Exception base64Ex) {
            Logger.logException(base64Ex);
            Logger.logError("Could not Base64 decode the signature PIN given in the properties file for this smart card having the number " + cardid + ": " + base64Ex.getMessage());
          }
        }
      }
      try {
        if (null != cachedPin) {
          // Will enable the sig key and check the PIN for a smart card whose PIN is given in the properties
          signUnit.verifyPin(cachedPin);
        }
        else {
          // Will enable the sig key and check the PIN entered by the user
          signUnit.prepareForSigning();
        }
        // A verified PIN leaves the loop with ex still null, which later selects the success
        // branch.
        break;
      }
      catch (SecSignerException gsPinEx) {
        Logger.logException(gsPinEx);
        ex = gsPinEx;
        if (gsPinEx.getStatus() == 603) {    // Wrong signature PIN entered
          Logger.logWarning("Wrong signature PIN entered at " + signUnit + ": " + gsPinEx +
              ". Try again. Mind the PIN error counter! Remove this card if you cannot remember the signature PIN.");
        }
        else if (gsPinEx.getStatus() == 602) {    // User denied to enter the signature PIN
          Logger.logError("User denied to enter the signature PIN at " + signUnit + " " + gsPinEx);
          cancelled = true;
          break;    // Do not try again
        }
      }
      catch (Exception otherEx) {
        Logger.logException(otherEx);
        ex = otherEx;
      }
      String msg = "Cannot verify signature PIN of smart card in " + signUnit + ", because of a technical problem " + ex;
      // A wrong stored PIN would use up the card's PIN error counter on every try, so the process
      // exits at once instead of retrying.
      if (null != cachedPin) {
        msg = msg + ". SecPKI will exit. Please correct the PIN of the card having the number " + cardid + " in the properties file before restarting!";
        Logger.logError(msg);
        signUnit.sendNotification(msg);
        System.exit(72);
      }
      else {
        Logger.logWarning(msg + ". Retrying.");
      }
      try {
        Thread.sleep(1000);
      }
      catch (InterruptedException is) {
        Logger.logWarning("Interrupted while waiting for the next trial to verify the user's signature PIN at the card reader: " + is.getMessage());
        Logger.logException(is);
      }
    }
    // The decryption PIN is only asked for when the signature PIN step was not cancelled; this
    // runs even after three failed signature tries, whose ex is reported below.
    if (!cancelled && signUnit.hasDecryptionKey() && decryptKeyRequired) {
      for (int triesleft = 3; triesleft-- > 0 && !cancelled; ) {
        Logger.logInfo(" ********   ATTENTION: please enter the PIN of your DECRYPTION key on " + signUnit);
        decEx = null;
        try {
          signUnit.verifyAuthOrDecryptPin(false, null, false);
          Logger.logInfo("Decryption PIN ok for smart card in " + signUnit);
          break;
        }
        catch (SecSignerException decPinEx) {
          Logger.logException(decPinEx);
          decEx = decPinEx;
          if (decPinEx.getStatus() == 603) {    // Wrong decryption PIN entered
            Logger.logWarning("Wrong decryption PIN entered at " + signUnit + " " + decPinEx +
                ". Try again. Mind the PIN error counter! Remove this card if you cannot remember the decryption PIN.");
          }
          else if (decPinEx.getStatus() == 602) {    // User denied to enter the decryption PIN
            Logger.logError("User denied to enter the decryption PIN at " + signUnit + " " + decPinEx);
            cancelled = true;
            break;    // Do not try again
          }
        }
        catch (Exception otherEx) {
          Logger.logException(otherEx);
          decEx = otherEx;
        }
        String msg = "Cannot verify decryption PIN of smart card in " + signUnit + ", because of a technical problem " + decEx + ". Retrying.";
        Logger.logWarning(msg);
        try {
          Thread.sleep(1000);
        }
        catch (InterruptedException is) {
          Logger.logWarning("Interrupted while waiting for the next trial to verify the user's decryption PIN at the card reader: " + is.getMessage());
          Logger.logException(is);
        }
      }
    }
    if (cancelled) {
      Logger.logWarning("Remove the card from " + signUnit + " and reinsert it to ask the user again for permission");
    }
    else if (null != ex) {
      Logger.logError("Failed 3 times to verify signature PIN of smart card in " + signUnit + ". Remove the card and reinsert to try again.");
    }
    else if (null != decEx) {
      Logger.logError("Failed 3 times to verify decryption PIN of smart card in " + signUnit + ". Remove the card and reinsert to try again.");
    }
    else {
      ClearanceCheckThread clearanceThread = signUnit.getClearanceThread();
      if (null != clearanceThread) {
        // Only one check thread may govern the unit; the old one is stopped so it does not lock
        // the unit when its own time ends.
        clearanceThread.stopRunning();
      }
      Date timeOfClearance = new Date();

      // Minutes are converted with long arithmetic, e.g. 30 minutes gives 1,800,000 ms.
      long timeOfEnd = System.currentTimeMillis() + timeoutMinutes * 60L * 1000L;
      // Start a new clearance check thread, which runs until the end of the clearance time.
      clearanceThread = new ClearanceCheckThread(signUnit, timeOfEnd, validateChain, checkRevocation, warnDays, certExpiry, ocspCacheMillis);
      clearanceThread.start();
      signUnit.setClearanceThread(clearanceThread);
      signUnit.setValidationDate(timeOfClearance);
      Logger.logTrace("Waiting for the result of the first revocation check of the sign unit.");
      // Holding the thread's monitor before checking isDone() means its notifyAll cannot be missed
      // between the check and wait().
      synchronized (clearanceThread) {
        // After an interruption the sign unit is locked and the wait is continued
        while (true) {
          try {
            while (!clearanceThread.isDone()) {
              clearanceThread.wait();
            }
            signUnit.clearToSign();
            break;
          }
          catch (InterruptedException is) {
            Logger.logException(is);
            Logger.logError("GetSigClearanceThread.java interrupted in wait for OCSP check");
            try {
              signUnit.resetPinState();
            }
            catch (Exception externalEx) {
              Logger.logException(externalEx);
            }
          }
        }
      }
    }
    // Wakes callers waiting on the sign unit in every outcome, including cancellation and failure.
    synchronized (signUnit) {
      signUnit.notifyAll();
    }
    signUnit.clearGetClearanceThread();
  }
}
