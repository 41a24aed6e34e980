package welroren.secsignersigg;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import welroren.smartcard.ctapi.CtApi;
import welroren.smartcard.pkcs11.Pkcs11;

/**
 * An instance of this abstract class manages the sign units and hands sign request queues over to them.
 * It registers a shutdown hook that closes it.
 *
 */
public abstract class SignerApi implements SignUnitChangeListener {

  /** The sign units managed by this SignerApi. */
  protected volatile SignUnit signUnits[];
  /** Sign request queues that still are to be treated. */
  private List<SignRequestQueue> signQueues = new LinkedList<>();
  /** Basic configuration to access smart cards. */
  protected SmartCardUnitFactory config;

  /**
   * Construct this SignerApi and add shut-down hook that closes the SignerApi, so that
   * it will not be necessary to do that manually.
   */
  protected SignerApi() {
    // The hook calls close() at JVM exit, so close() may run twice if it is also called directly.
    Thread closeHook = new Thread(new ShutdownHook());
    Runtime.getRuntime().addShutdownHook(closeHook);
  }

  /**
   * Get the smart card configuration.
   * @return the smart card configuration
   */
  public SmartCardUnitFactory getConfig() {
    return config;
  }

  /**
   * Retrieve the sign units.
   * @return
   *  the sign units managed by this SignerApi.
   */
  protected SignUnit[] getSignUnits() {
    return signUnits;
  }

  /**
   * Return the highest amount limit of all sign units of this SignerApi.
   * @return
   *  the amount limit
   */
  protected long getMaxAmount() {
    long maxAmount = 0;
    if (signUnits != null) {
      for (SignUnit signUnit : signUnits) {
        long am = signUnit.getSignUnitId();
        if (am > maxAmount) {
          maxAmount = am;
        }
      }
    }
    return maxAmount;
  }

  /**
   * Queue documents to be signed by any of the sign units managed by this SignerApi
   * or by a given sign unit, and wait until the queue has been processed.
   * @param toSign
   *  the documents to be signed
   * @param signUnit
   *  an additional sign unit which may generate the signatures, or {@code null}
   * @param timeLimit
   *  passed to the sign request queue
   * @param signingTime
   *  passed to the sign request queue
   * @param orderId
   *  passed to the sign request queue
   * @param timestampRequested
   *  passed to the sign request queue
   * @param smartCardRequired
   *  passed to the sign request queue
   * @param stopOnError
   *  whether to throw an exception when any document could not be signed
   * @param retries
   *  passed to the sign request queue
   * @throws SignerException
   *  when there are no sign units, when documents could not be signed and {@code stopOnError} is set
   *  or no document was signed, or when there is a license problem
   */
  public void signDocuments(
      SignableDocument toSign[], SignUnit signUnit, Long timeLimit, Long signingTime, Long orderId,
      Boolean timestampRequested, boolean smartCardRequired, boolean stopOnError, int retries) throws SignerException {
    SignRequestQueue queue = new SignRequestQueue(this, toSign, retries, timeLimit,
        signingTime, orderId, timestampRequested, smartCardRequired, null != signUnit);
    synchronized (signQueues) {
      signQueues.add(queue);
    }
    // A set, so a given unit that is already managed receives the queue only once.
    Set<SignUnit> assignableSignUnits = new HashSet<>();
    SignUnit[] availableSignUnits = getSignUnits();
    if (null != availableSignUnits) {
      assignableSignUnits.addAll(Arrays.asList(availableSignUnits));
    }
    if (null != signUnit) {
      assignableSignUnits.add(signUnit);
    }
    if (assignableSignUnits.isEmpty()) {
      throw new SignerException(false, "There are no sign units available.");
    }
    for (SignUnit usedSignUnit : assignableSignUnits) {
      usedSignUnit.enqueueRequest(queue);
    }
    // Waits until the sign request queue has been processed
    Logger.logTrace("Waiting for sign request queue to finish");
    try {
      queue.waitUntilFinished();
    }
    catch (SignerException ex) {
      Logger.logError("A SignUnit could not complete its signature task: " + ex.getMessage());
      if (stopOnError) {
        throw ex;
      }
    }
    finally {
      synchronized (signQueues) {
        signQueues.remove(queue);
      }
    }
    // Entries left in the queue are documents that were not signed.
    int numTasks = queue.size();
    if (0 < numTasks) {
      String errorMsg = numTasks + " documents could not be signed.";
      if (0 != retries) {
        errorMsg += " Maybe all readers were waiting for card and PIN?";
      }
      // Without stopOnError, a partial failure is only logged; a failure of every document still
      // throws.
      if (stopOnError || numTasks >= toSign.length) {
        throw new SignerException(false, errorMsg);
      }
      Logger.logError(errorMsg);
    }
    try {
      for (SignableDocument sr : toSign) {
        for (SignData sd : sr.getDataItems()) {
          SignedData msg = sd.getKeyInfo();
          Long orderIdForPlugIn = null;
          // The plug-in order ID is the request's time limit if set, otherwise its user ID.
          if (sr.getTimeLimit() != null) {
            orderIdForPlugIn = sr.getTimeLimit();
          }
          else if (sr.getUserId() != null) {
            orderIdForPlugIn = sr.getUserId().longValue();
          }
          // Plug-ins are only run when a context is available
          if (null != ServerHolder.getContext()) {
            ServerHolder.getContext().submitSignature(msg, orderIdForPlugIn, sr.getSigningTime(), null);
          }
        }
      }
    }
    catch (SecSignerException ex) {
      Logger.logException(ex);
      throw new SignerException(15, false, "Could not create signatures due to a license problem: " + ex.getMessage());
    }
  }

 /**
   * Assign all open sign request queues to a sign unit in which a card was inserted.
   * @param signUnit
   *  a sign unit which the card was inserted in
   * @param smartCard
   *  the card designated to the given sign unit
   * @param config
   *  the callback of the sign unit
   */
  @Override
  public void onSignUnitChanged(SignUnit signUnit, AbstractCard smartCard, SignerStatusCallback config) {
    Logger.logInfo("Assigning all open sign request queues to " + signUnit + ", because a card was inserted.");
    // Queues added or removed meanwhile wait for this lock, so the list stays consistent while
    // units are assigned.
    synchronized (signQueues) {
      for (SignRequestQueue signQueue : signQueues) {
        signUnit.enqueueRequest(signQueue);
      }
    }
  }

  /**
   * A card was removed; nothing is done here.
   */
  @Override
  public void smartCardRemoved() {
  }

  /**
   * Examine whether a sign unit of this SignerApi can serve the sign request queue.
   * @param signQueue
   *  the queue that should be signed with this sign unit
   * @return
   *  whether a matching sign unit available in this SignerApi can be used
   */
  public boolean canServe(SignRequestQueue signQueue) {
    SignUnit[] signUnitArray = getSignUnits();
    int numSignUnits = signUnitArray == null ? 0 : signUnitArray.length;
    for (int i = 0; i < numSignUnits; ++i) {
      // First pass: an enabled matching unit is enough; re-enabling is only tried when none
      // exists.
      if (signQueue.matches(signUnitArray[i])) {
        if (signUnitArray[i].isEnabled()) {
          return true;
        }
      }
    }
    // Try to re-enable a matching sign unit that uses a soft key reader
    for (int i = 0; i < numSignUnits; ++i) {
      if (signQueue.matches(signUnitArray[i])) {
        // Reads the volatile field signUnits, which may differ from the local array if close()
        // runs in parallel.
        AbstractCard smartCard = null == signUnits[i] ? null : signUnits[i].getCard();
        if (smartCard instanceof SoftKeyReader) {
          Logger.logInfo("Try to re-enable " + signUnits[i]);
          try {
            signUnits[i].onCardReady(smartCard, null, null);
            if (signUnitArray[i].isEnabled()) {
              return true;
            }
            Logger.logWarning(signUnits[i] + " has not yet been re-enabled. Please repeat sign request if necessary.");
          }
          catch (Exception ex) {
            Logger.logError("Could not re-enable " + signUnits[i] + ": " + ex);
          }
        }
      }
    }
    return false;
  }

  /**
   * Close this SecSignerApi, i.e. close all sign units and unload the CT-API and PKCS#11 libraries.
   * @throws SignerException
   *  when closing the smart card readers caused problems
   */
  public void close() throws SignerException {
    String failedReaders = "";
    if (null != signUnits) {
      for (int i = 0; i < signUnits.length; ++i) {
        // Assumes no element is null; a reader that fails to close keeps its entry until the array
        // is dropped.
        String readerName = signUnits[i].toString();
        try {
          signUnits[i].close();
          signUnits[i] = null;
          Logger.logInfo("Successfully closed card reader " + readerName);
        }
        catch (SecSignerException ex) {
          Logger.logError("Cannot close card reader " + readerName + ": " + ex);
          Logger.logException(ex);
          failedReaders += readerName + " ";
        }
      }
      signUnits = null;
    }
    config = null;
    // After close(), signQueues is null, so signDocuments and onSignUnitChanged would throw.
    signQueues = null;
    Logger.logInfo("Unloading all CT-API libraries");
    CtApi.unloadAllLibs();
    Logger.logInfo("Unloading all PKCS#11 libraries");
    Pkcs11.unloadAllLibs();
    Logger.closeInstance();
    // Libraries are unloaded and the logger closed before the exception, so close failures never
    // stop the rest of the shutdown.
    if (!failedReaders.isEmpty()) {
      throw new SignerException(true, "Some card readers could not be closed: " + failedReaders);
    }
  }

  /**
   * Shutdown hook that closes this SignerApi.<br>
   * ATTENTION: do not throw any exception here.
   */
  class ShutdownHook implements Runnable {
    /**
     * Carry out shut-down, i.e. close this SignerApi.
     */
    @Override
    public void run() {
      System.out.println("SecSignerApi is being shut down.");
      try {
        close();
      }
      catch (Exception ex) {
        System.err.println("SecSignerApi could not be shut down: " + ex);
        ex.printStackTrace();
      }
    }
  }

  /**
   * Determine whether there is exactly one sign unit and it is configured.
   *
   * @return
   *  whether there is exactly one sign unit and it is configured
   */
  public boolean isSingleUnit() {
    return signUnits != null && signUnits.length == 1 && signUnits[0].isEnabled();
  }

}
