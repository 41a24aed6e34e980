/*
 * Keeps process-wide usage counters for signatures, verifications, identifications and log-ins,
 * checks each against limits from the licence settings, and persists them in a single database
 * row. Record methods raise a running total and a pending delta, call checkLicenceLimit, and for
 * signature and identification kinds also book the amount on a user contingent, reverting both
 * increments if that booking fails. The sole instance starts a background thread that periodically
 * calls synchronizeCounters, which reloads the totals from the row (or zeroes them at a new
 * counting year), adds the pending deltas, clears them and writes the sums back. Every mutating
 * method and the synchronisation are synchronized on the instance, so they never run at the same
 * time.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.LicenceCounter;

public class LicenceCounters
{
  /**
   * Set by the constructor, which refuses a second instance; stays null until the first
   * construction.
   */
  private static LicenceCounters instance;

  /**
   * Each pair is a running total for the current counting year and a pending delta not yet written
   * to the database; record methods raise both, and synchronizeCounters folds the delta into the
   * stored value and resets it to zero.
   */
  private long signatureCount;
  private long pendingSignatureCount;

  private long signedPageCount;
  private long pendingSignedPageCount;

  /**
   * No method here increments this pair or the timestamp pair; their values change only in
   * synchronizeCounters.
   */
  private long certificateVerificationCount;
  private long pendingCertificateVerificationCount;

  private long emailSignatureVerificationCount;
  private long pendingEmailSignatureVerificationCount;

  private long timestampCount;
  private long pendingTimestampCount;

  private long secSignIdLoginCount;
  private long pendingSecSignIdLoginCount;
  private long passwordLoginCount;
  private long pendingPasswordLoginCount;
  private long fidoLoginCount;
  private long pendingFidoLoginCount;
  private long totpLoginCount;
  private long pendingTotpLoginCount;
  private long mailOtpLoginCount;
  private long pendingMailOtpLoginCount;
  private long smsLoginCount;
  private long pendingSmsLoginCount;

  private long simpleSignatureCount;
  private long pendingSimpleSignatureCount;

  private long advancedSignatureCount;
  private long pendingAdvancedSignatureCount;

  private long remoteIdentificationCount;
  private long pendingRemoteIdentificationCount;

  private long advancedSealSignatureCount;
  private long pendingAdvancedSealSignatureCount;

  private long qualifiedSealIdSignatureCount;
  private long pendingQualifiedSealIdSignatureCount;

  private long qualifiedSignatureCount;
  private long pendingQualifiedSignatureCount;

  private long qualifiedSealSignatureCount;
  private long pendingQualifiedSealSignatureCount;

  private long simpleRemoteSignatureCount;
  private long pendingSimpleRemoteSignatureCount;

  private long advancedRemoteSignatureCount;
  private long pendingAdvancedRemoteSignatureCount;

  private long qualifiedRemoteSignatureCount;
  private long pendingQualifiedRemoteSignatureCount;

  private long qualifiedRemoteSealSignatureCount;
  private long pendingQualifiedRemoteSealSignatureCount;

  private long eidIdentificationCount;
  private long pendingEidIdentificationCount;

  /**
   * Licence limits and the licence file date, read once in the constructor; a limit of zero or
   * less disables the check for that counter.
   */
  private DateUtil2             licenceSettings;
  /**
   * Time of the last administrator notification, shared by all counters, so at most one
   * notification goes out per 24 hours in total.
   */
  private Date                  lastWarningDate;

  public LicenceCounters()
  {
    // The instance is registered before the licence is read and the thread is started, and a
    // second construction throws, so only one updater thread is ever started by this class.
    if (null != instance)
      throw new IllegalStateException("There can only be one instance of LicenceCounters.");

    instance = this;

    // Must be read before the thread starts, because synchronizeCounters and every limit check
    // dereference licenceSettings.
    licenceSettings = RequestContext.getInstance().getLicence();

    // The updater runs for the life of the process; its name combines the new thread's name with
    // the name of the thread that created the counters.
    Thread thread = new Thread(new LicenceCounterUpdater());
    thread.setName("LicCntDb-" + ThreadNameUtil.getThreadName(thread) + ">" + ThreadNameUtil.getCurrentThreadName());
    Logger.logInfo("Starting licence counters with database update thread " + thread.getName());
    thread.start();
  }

  /**
   * Endless loop: each cycle reads the interval, opens a connection without auto-commit,
   * synchronizes the counters and commits; any exception is logged and passed with the connection
   * to handleError, the connection is closed in every case, and the thread then sleeps.
   */
  class LicenceCounterUpdater implements Runnable
  {
    /**
     * Re-read at the start of every cycle, so a changed setting takes effect after the current
     * sleep; it is passed to Thread.sleep and is therefore in milliseconds.
     */
    private long updateInterval;

    @Override
    public void run()
    {
      while (true)
      {
        Connection connection = null;
        RequestContext context = RequestContext.getInstance();
        updateInterval = context.getSettings().getLicenceCounterUpdateInterval();
        DbOperations mgr = context.getDbOperations();

        try
        {
          connection = mgr.openConnection();
          // Auto-commit is off so the read and the insert or update done in synchronizeCounters
          // are committed together by the next line.
          connection.setAutoCommit(false);

          synchronizeCounters(connection);

          connection.commit();
        }
        catch (Exception e)
        {
          Logger.logError("Rollback licence counter update due to: " + e.getMessage());
          Logger.logException(e);
          // handleError gets the connection even if openConnection failed and it is still null; a
          // failure in handleError is only logged so the loop keeps running.
          try { mgr.handleError(connection, e); } catch (SQLException e2) {
            Logger.logException(e2);
            Logger.logError("Rollback licence counter update failed due to: " + e2.getMessage());
          }
        }
        finally
        {
          try
          {
            // Closing sits in finally so the connection is released whether the cycle committed or
            // failed.
            mgr.closeConnection(connection);
          } catch (Exception e) {
            Logger.logException(e);
          }
        }
        try
        {
          // An interruption only ends the sleep early; the loop continues and starts the next
          // cycle at once.
          Thread.sleep(updateInterval);
        }
        catch (InterruptedException e)
        {
          Logger.logError("Licence counter update interrupted during sleep: " + e.getMessage());
          Logger.logException(e);
        }
      }
    }
  }

  /** Books an operation on the user's contingent; a contingent error is reported as a ServiceException. */
  private static void updateContingent(UserContingentUpdate update, Long contingentId,
      SecSignID secSignId, String signerEmail) throws ServiceException
  {
    try
    {
      // Every record method in this class passes null as the SecSignID; the string argument goes
      // through as the last parameter of updateCounters.
      UserContingentCounters.updateCounters(update, contingentId, secSignId, signerEmail);
    }
    catch (ServiceException e)
    {
      // A ServiceException is rethrown unchanged so callers see the original; only other
      // SecSignerExceptions are wrapped, keeping their message and cause.
      throw e;
    }
    catch (SecSignerException e)
    {
      throw new ServiceException(e.getMessage(), e);
    }
  }

  /** Checks that the user's contingent allows an operation; a contingent error is reported as a ServiceException. */
  private static void checkContingent(UserContingentUpdate update, Long contingentId,
      Connection connection) throws ServiceException
  {
    try
    {
      // Unlike updateContingent this books nothing; it only checks the contingent on the caller's
      // connection.
      UserContingentCounters.checkCounters(update, contingentId, connection);
    }
    catch (ServiceException e)
    {
      throw e;
    }
    catch (SecSignerException e)
    {
      throw new ServiceException(e.getMessage(), e);
    }
  }

  /**
   * Returns null until the constructor has run.
   */
  public static LicenceCounters getInstance()
  {
    return instance;
  }

  /**
   * The count is raised before the limit check, so the limit is compared with a value that
   * includes this call; if the check throws, the increment is not undone.
   */
  public synchronized void recordSignatureVerification()
    throws ServiceException
  {
    pendingSignatureCount++;
    signatureCount++;
    checkLicenceLimit("signature verification", signatureCount, licenceSettings.getMaxSignatureVerifications());
  }

  public long getSignatureCount()
  {
    return signatureCount;
  }

  /**
   * Example with limit 500 and 480 pages counted: recording 30 pages gives 510 and throws, while
   * recording 20 gives exactly 500 and only warns, since 500 is at least 450.
   */
  public synchronized void recordSignedPages(int pages)
    throws ServiceException
  {
    signedPageCount += pages;
    pendingSignedPageCount += pages;
    checkLicenceLimit("signed document pages verification", signedPageCount, licenceSettings.getMaxSignedPageVerifications());
  }

  public long getSignedPageCount()
  {
    return signedPageCount;
  }

  /**
   * Records each signature of the document with count 1, classified by its signing certificate:
   * qualified seal, qualified, qualified seal ID, advanced seal, or advanced otherwise.
   */
  public synchronized void recordSignedData(SignedData signedData, Long userId,
	      Long contingentId, String secSignId)
		  throws ServiceException
  {
	// A null document is only traced and counts nothing.
	if(signedData == null)
	{
		Logger.logTrace("Can't count signature as SignedData is null");
		return;
	}

	int count = signedData.getSignatureCount();
    for (int i = 0; i < count; i++)
    {
      // A certificate that fails to parse is logged and skipped; a ServiceException from a record
      // call is not caught, so it ends the loop with the earlier signatures already counted.
      try
      {
        X509Cert signingCert = signedData.getCertificate(i);
        // Qualification is tested first, so a qualified seal certificate is counted as a qualified
        // seal signature and never reaches the seal ID test.
        if (signingCert.isQualifiedCertificate())
        {
        	if (signingCert.isSealCertificate())
            	recordQualifiedSealSignature(1, userId, contingentId, secSignId);
            else
            	recordQualifiedSignature(1, userId, contingentId, secSignId);
        }
        else if(signingCert.isSealCertificate())
        {
        	// A seal ID certificate counts as qualified seal ID only when its issuer organization
        	// equals one fixed name, ignoring case; any other seal certificate counts as advanced
        	// seal.
        	if(signingCert.isSealIdCertificate() && 
        	   signingCert.getIssuerOrganization().equalsIgnoreCase("D-Trust GmbH"))
        		recordQualifiedSealIdSignature(1, userId, contingentId, secSignId);
        	else
          		recordAdvancedSealSignature(1, userId, contingentId, secSignId);
        }
        else
        {
          recordAdvancedSignature(1, userId, contingentId, secSignId);
        }
      }
      catch (ParseException e) {
        Logger.logException(e);
        Logger.logWarning("Can't parse certificate of signature: " + e.getMessage());
      }
    }
  }

  /**
   * Pre-checks an operation without changing any counter: each branch compares the current total
   * plus count with the per-kind limit and, except for codes 2 and 24, with the local or remote
   * aggregate limit, then sets the matching contingent field to minus count. For a code with no
   * case, no licence limit is checked and the update carries only the user id.
   */
  public synchronized void recordOperation(int operation, int count, Long userId,
      Long contingentId, Connection connection) throws ServiceException
  {
	UserContingentUpdate update = new UserContingentUpdate();
	update.userIdId = userId;
	switch(operation)
    {
        case 2:
        case 24:
            // Example: with 95 simple signatures counted, count 10 and limit 100, the sum 105
            // exceeds the limit and the method throws before the contingent is checked.
            checkLicenceLimit("simple signature creation", simpleSignatureCount + count,
                    licenceSettings.getMaxSimpleSignatures());
            update.simpleSig = -1L * count;
            break;
        case 3:
            checkLicenceLimit("advanced signature creation",
                    advancedSignatureCount + count,
                    licenceSettings.getMaxAdvancedSignatures());
            checkLicenceLimit("local signature creation",
                    getLocalSignatureCount() + count,
                    licenceSettings.getMaxLocalSignatures());
            update.advancedSig = -1L * count;
            break;
        case 4:
            checkLicenceLimit("qualified signature creation",
                    qualifiedSignatureCount + count,
                    licenceSettings.getMaxQualifiedSignatures());
            checkLicenceLimit("local signature creation",
                    getLocalSignatureCount() + count,
                    licenceSettings.getMaxLocalSignatures());
            update.qualifiedSig = -1L * count;
            break;
        case 8:
            checkLicenceLimit("advanced remote signature creation",
                    advancedRemoteSignatureCount + count,
                    licenceSettings.getMaxAdvancedRemoteSignatures());
            checkLicenceLimit("remote signature creation",
                    getRemoteSignatureCount() + count,
                    licenceSettings.getMaxRemoteSignatures());
            update.advancedRmtSig = -1L * count;
            break;
        case 9:
            checkLicenceLimit("qualified remote signature creation",
                    qualifiedRemoteSignatureCount + count,
                    licenceSettings.getMaxQualifiedRemoteSignatures());
            checkLicenceLimit("remote signature creation",
                    getRemoteSignatureCount() + count,
                    licenceSettings.getMaxRemoteSignatures());
            update.qualifiedRmtSig = -1L * count;
            break;
        case 17:
            checkLicenceLimit("qualified remote seal signature creation",
                    qualifiedRemoteSealSignatureCount + count,
                    licenceSettings.getMaxQualifiedRemoteSealSignatures());
            checkLicenceLimit("remote signature creation",
                    getRemoteSignatureCount() + count,
                    licenceSettings.getMaxRemoteSignatures());
            update.qualifiedRmtSeal = -1L * count;
            break;
        case 18:
            checkLicenceLimit("simple remote signature creation",
                    simpleRemoteSignatureCount + count,
                    licenceSettings.getMaxSimpleRemoteSignatures());
            checkLicenceLimit("remote signature creation",
                    getRemoteSignatureCount() + count,
                    licenceSettings.getMaxRemoteSignatures());
            update.simpleRmtSig = -1L * count;
            break;
    }
	// Runs for every code after the switch, on the caller's connection.
	checkContingent(update, contingentId,
	                                                   connection);
  }
  
  /**
   * Records a finished operation by calling the record method for its code with the same
   * arguments; codes without a case record nothing.
   */
  public synchronized void dispatchOperation(int operation, int count, Long userId,
	  								         Long contingentId, String secSignId)
    		throws ServiceException
  {
	switch(operation)
    {
        case 2:
        case 24:
        	recordSimpleSignature(count, userId, contingentId, secSignId);
            break;
        case 8:
        	recordAdvancedRemoteSignature(count, userId, contingentId, secSignId);
            break;
        case 9:
        	recordQualifiedRemoteSignature(count, userId, contingentId, secSignId);
            break;
        case 17:
        	recordQualifiedRemoteSealSignature(count, userId, contingentId, secSignId);
            break;
        case 18:
        	recordSimpleRemoteSignature(count, userId, contingentId, secSignId);
            break;
    }
  }
  
  /**
   * Aggregate for the local signature limit, summing the five non-remote advanced, seal and
   * qualified totals; simple signatures are not part of it.
   */
  private final long getLocalSignatureCount() 
  {
	  return advancedSignatureCount + advancedSealSignatureCount +
	  		 qualifiedSealIdSignatureCount + qualifiedSignatureCount +
	  		 qualifiedSealSignatureCount;
  }
  
  /**
   * Aggregate for the remote signature limit across the four remote signature kinds.
   */
  private final long getRemoteSignatureCount() 
  {
	  return simpleRemoteSignatureCount + advancedRemoteSignatureCount +
	  		 qualifiedRemoteSignatureCount + qualifiedRemoteSealSignatureCount;
  }

  /**
   * Pattern of this and the other record methods that book a contingent: raise total and pending
   * by count, check the limits on the new totals, then book minus count on the user contingent; if
   * the booking throws, both increments are reverted before the exception propagates, so a
   * rejected operation is not counted.
   */
  public synchronized void recordSimpleSignature(int count, Long userId, 
	      Long contingentId, String secSignId) throws ServiceException
  {
	simpleSignatureCount += count;
    pendingSimpleSignatureCount += count;
    checkLicenceLimit("simple signature creation", simpleSignatureCount,
    		licenceSettings.getMaxSimpleSignatures());

    UserContingentUpdate update = new UserContingentUpdate();
	update.userIdId = userId;
	// Example: count 3 books -3 on the simple signature contingent field.
	update.simpleSig = -1L * count;
	
	try {
	  updateContingent(update, contingentId,
	                                                      null, secSignId);
	}
	catch (ServiceException e) {
	  simpleSignatureCount -= count;
	  pendingSimpleSignatureCount -= count;
	  throw e;
	}
  }

  public long getSimpleSignatureCount()
  {
    return simpleSignatureCount;
  }

  /**
   * Checks both the advanced limit and the combined local limit; either check can throw after the
   * increment.
   */
  public synchronized void recordAdvancedSignature(int count, Long userId, 
      Long contingentId, String secSignId) throws ServiceException
  {
    advancedSignatureCount += count;
    pendingAdvancedSignatureCount += count;
    checkLicenceLimit("advanced signature creation", advancedSignatureCount,
    		licenceSettings.getMaxAdvancedSignatures());
    // getLocalSignatureCount already includes this call's count, because the advanced total was
    // raised above.
    checkLicenceLimit("local signature creation", getLocalSignatureCount(),
    		licenceSettings.getMaxLocalSignatures());

    UserContingentUpdate update = new UserContingentUpdate();
	update.userIdId = userId;
	update.advancedSig = -1L * count;
	
	try {
	  updateContingent(update, contingentId,
		                                                  null, secSignId);
	}
	catch (ServiceException e) {
	  advancedSignatureCount -= count;
	  pendingAdvancedSignatureCount -= count;
	  throw e;
	}
  }

  public long getAdvancedSignatureCount()
  {
    return advancedSignatureCount;
  }
  
  /**
   * Check only: compares the current total plus count with the limit and checks the identification
   * contingent on the caller's connection; recordRemoteIdentificationWithRollback is the variant
   * that counts and books.
   */
  public synchronized void recordRemoteIdentification(int count, Long userId,
                                                      Long contingentId,
	    Connection connection)
		throws ServiceException
  {
    checkLicenceLimit("remote identification", remoteIdentificationCount + count,
    		licenceSettings.getMaxRemoteIdentifications());
    
    UserContingentUpdate update = new UserContingentUpdate();
	update.userIdId = userId;
	update.identification = -1L * count;

	checkContingent(update, contingentId,
	                                                   connection);
  }

  /**
   * Counting counterpart of recordRemoteIdentification: increment, limit check, then minus count
   * booked on the identification contingent field.
   */
  public synchronized void recordRemoteIdentificationWithRollback(int count,
	                                                                      Long userId,
                                                                        Long contingentId,
      String secSignId)
		  throws ServiceException
  {
	remoteIdentificationCount += count;
    pendingRemoteIdentificationCount += count;
    checkLicenceLimit("remote identification", remoteIdentificationCount,
    		licenceSettings.getMaxRemoteIdentifications());

    UserContingentUpdate update = new UserContingentUpdate();
	update.userIdId = userId;
	update.identification = -1L * count;
	
	try {
	// the counters are rolled back if the user contingent can't be decreased
	  updateContingent(update, contingentId,
		                                                  null, secSignId);
	}
	catch (ServiceException e) {
	  remoteIdentificationCount -= count;
	  pendingRemoteIdentificationCount -= count;
	  throw e;
	}
  }

  public long getRemoteIdentificationCount()
  {
    return remoteIdentificationCount;
  }

  /**
   * Check only, with no contingent: with limit 100, count 1 passes with a warning when 99 are
   * done, and throws when 100 are done.
   */
  public synchronized void checkEidIdentification(int count)
    throws ServiceException
  {
    checkLicenceLimit("eID identification", eidIdentificationCount + count,
    		licenceSettings.getMaxEidIdentifications());
  }

  /**
   * Counts eID identifications with no contingent booking and therefore no rollback.
   */
  public synchronized void recordEidIdentification(int count)
    throws ServiceException
  {
    eidIdentificationCount += count;
    pendingEidIdentificationCount += count;
    checkLicenceLimit("eID identification", eidIdentificationCount,
    		licenceSettings.getMaxEidIdentifications());
  }

  public long getEidIdentificationCount()
  {
    return eidIdentificationCount;
  }

  /**
   * Books on the advanced seal contingent field and counts towards the local aggregate.
   */
  public synchronized void recordAdvancedSealSignature(int count, Long userId, 
      Long contingentId, String secSignId) throws ServiceException
  {
    advancedSealSignatureCount += count;
    pendingAdvancedSealSignatureCount += count;
    checkLicenceLimit("advanced seal signature creation", advancedSealSignatureCount,
    		licenceSettings.getMaxAdvancedSealSignatures());
    checkLicenceLimit("local signature creation", getLocalSignatureCount(),
    		licenceSettings.getMaxLocalSignatures());
    
    UserContingentUpdate update = new UserContingentUpdate();
	update.userIdId = userId;
	update.advancedSeal = -1L * count;
	
	try {
	  updateContingent(update, contingentId,
		                                                  null, secSignId);
	}
	catch (ServiceException e) {
	  advancedSealSignatureCount -= count;
	  pendingAdvancedSealSignatureCount -= count;
	  throw e;
	}
  }

  public long getAdvancedSealSignatureCount()
  {
    return advancedSealSignatureCount;
  }
  
  /**
   * Reached from recordSignedData for seal ID certificates of the issuer checked there; counts
   * towards the local aggregate like the other non-remote kinds.
   */
  public synchronized void recordQualifiedSealIdSignature(int count, Long userId, 
	      Long contingentId, String secSignId) throws ServiceException
	{
	    qualifiedSealIdSignatureCount += count;
	    pendingQualifiedSealIdSignatureCount += count;
	    checkLicenceLimit("qualified seal id signature creation", qualifiedSealIdSignatureCount,
	    		licenceSettings.getMaxQualifiedSealIdSignatures());
	    checkLicenceLimit("local signature creation", getLocalSignatureCount(),
	    		licenceSettings.getMaxLocalSignatures());
	    
	    UserContingentUpdate update = new UserContingentUpdate();
		update.userIdId = userId;
		update.qualifiedSealId = -1L * count;
		
		try {
		  updateContingent(update, contingentId,
			                                                  null, secSignId);
		}
		catch (ServiceException e) {
		  qualifiedSealIdSignatureCount -= count;
		  pendingQualifiedSealIdSignatureCount -= count;
		  throw e;
		}
	 }

	 public long getQualifiedSealIdSignatureCount()
	 {
		return qualifiedSealIdSignatureCount;
	 }

  /**
   * Books on the qualifiedSig contingent field, the same field recordOperation checks for code 4.
   */
  public synchronized void recordQualifiedSignature(int count, Long userId, 
      Long contingentId, String secSignId) throws ServiceException
  {
    qualifiedSignatureCount += count;
    pendingQualifiedSignatureCount += count;
    checkLicenceLimit("qualified signature creation", qualifiedSignatureCount,
        licenceSettings.getMaxQualifiedSignatures());
    checkLicenceLimit("local signature creation", getLocalSignatureCount(),
        licenceSettings.getMaxLocalSignatures());

    UserContingentUpdate update = new UserContingentUpdate();
	update.userIdId = userId;
	update.qualifiedSig = -1L * count;
	
	try {
	  updateContingent(update, contingentId,
		                                                  null, secSignId);
	}
	catch (ServiceException e) {
	  qualifiedSignatureCount -= count;
	  pendingQualifiedSignatureCount -= count;
	  throw e;
	}
  }

  public long getQualifiedSignatureCount()
  {
    return qualifiedSignatureCount;
  }
  
  /**
   * Books on the qualifiedSeal contingent field and counts towards the local aggregate.
   */
  public synchronized void recordQualifiedSealSignature(int count, Long userId, 
	      Long contingentId, String secSignId) throws ServiceException
  {
    qualifiedSealSignatureCount += count;
    pendingQualifiedSealSignatureCount += count;
    checkLicenceLimit("qualified seal signature creation", qualifiedSealSignatureCount,
    		licenceSettings.getMaxQualifiedSealSignatures());
    checkLicenceLimit("local signature creation", getLocalSignatureCount(),
    		licenceSettings.getMaxLocalSignatures());
    
    UserContingentUpdate update = new UserContingentUpdate();
	update.userIdId = userId;
	update.qualifiedSeal = -1L * count;
	
	try {
	  updateContingent(update, contingentId,
		                                                  null, secSignId);
	}
	catch (ServiceException e) {
	  qualifiedSealSignatureCount -= count;
	  pendingQualifiedSealSignatureCount -= count;
	  throw e;
	}
  }

  public long getQualifiedSealSignatureCount()
  {
    return qualifiedSealSignatureCount;
  }
  
  /**
   * Remote kinds check their own limit first and then the remote aggregate from
   * getRemoteSignatureCount, both including this call's count.
   */
  public synchronized void recordSimpleRemoteSignature(int count, Long userId, 
	      Long contingentId, String secSignId) throws ServiceException
  {
    simpleRemoteSignatureCount += count;
    pendingSimpleRemoteSignatureCount += count;
    checkLicenceLimit("simple remote signature creation", simpleRemoteSignatureCount,
    		licenceSettings.getMaxSimpleRemoteSignatures());
    checkLicenceLimit("remote signature creation", getRemoteSignatureCount(),
    		licenceSettings.getMaxRemoteSignatures());

    UserContingentUpdate update = new UserContingentUpdate();
	update.userIdId = userId;
	update.simpleRmtSig = -1L * count;
	
	try {
	  updateContingent(update, contingentId,
		                                                  null, secSignId);
	}
	catch (ServiceException e) {
	  simpleRemoteSignatureCount -= count;
	  pendingSimpleRemoteSignatureCount -= count;
	  throw e;
	}
  }

  public long getSimpleRemoteSignatureCount()
  {
    return simpleRemoteSignatureCount;
  }
  
  /**
   * Books on the advancedRmtSig field, the same field recordOperation checks for code 8.
   */
  public synchronized void recordAdvancedRemoteSignature(int count, Long userId, 
	      Long contingentId, String secSignId) throws ServiceException
  {
    advancedRemoteSignatureCount += count;
    pendingAdvancedRemoteSignatureCount += count;
    checkLicenceLimit("advanced remote signature creation", advancedRemoteSignatureCount,
    		licenceSettings.getMaxAdvancedRemoteSignatures());
    checkLicenceLimit("remote signature creation", getRemoteSignatureCount(),
    		licenceSettings.getMaxRemoteSignatures());

    UserContingentUpdate update = new UserContingentUpdate();
	update.userIdId = userId;
	update.advancedRmtSig = -1L * count;
	
	try {
	  updateContingent(update, contingentId,
		                                                  null, secSignId);
	}
	catch (ServiceException e) {
	  advancedRemoteSignatureCount -= count;
	  pendingAdvancedRemoteSignatureCount -= count;
	  throw e;
	}
  }

  public long getAdvancedRemoteSignatureCount()
  {
    return advancedRemoteSignatureCount;
  }
  
  /**
   * Books on the qualifiedRmtSig field, the same field recordOperation checks for code 9.
   */
  public synchronized void recordQualifiedRemoteSignature(int count, Long userId, 
	      Long contingentId, String secSignId) throws ServiceException
  {
    qualifiedRemoteSignatureCount += count;
    pendingQualifiedRemoteSignatureCount += count;
    checkLicenceLimit("qualified remote signature creation", qualifiedRemoteSignatureCount,
    		licenceSettings.getMaxQualifiedRemoteSignatures());
    checkLicenceLimit("remote signature creation", getRemoteSignatureCount(),
    		licenceSettings.getMaxRemoteSignatures());

    UserContingentUpdate update = new UserContingentUpdate();
	update.userIdId = userId;
	update.qualifiedRmtSig = -1L * count;
	
	try {
	  updateContingent(update, contingentId,
		                                                  null, secSignId);
	}
	catch (ServiceException e) {
	  qualifiedRemoteSignatureCount -= count;
	  pendingQualifiedRemoteSignatureCount -= count;
	  throw e;
	}
  }

  public long getQualifiedRemoteSignatureCount()
  {
    return qualifiedRemoteSignatureCount;
  }
  
  /**
   * Books on the qualifiedRmtSeal field, the same field recordOperation checks for code 17.
   */
  public synchronized void recordQualifiedRemoteSealSignature(int count,
                                                              Long userId,
	      Long contingentId, String secSignId) throws ServiceException
  {
    qualifiedRemoteSealSignatureCount += count;
    pendingQualifiedRemoteSealSignatureCount += count;
    checkLicenceLimit("qualified remote seal signature creation",
    		qualifiedRemoteSealSignatureCount, licenceSettings.getMaxQualifiedRemoteSealSignatures());
    checkLicenceLimit("remote signature creation", getRemoteSignatureCount(),
    		licenceSettings.getMaxRemoteSignatures());

    UserContingentUpdate update = new UserContingentUpdate();
	update.userIdId = userId;
	update.qualifiedRmtSeal = -1L * count;
	
	try {
	  updateContingent(update, contingentId,
		                                                  null, secSignId);
	}
	catch (ServiceException e) {
	  qualifiedRemoteSealSignatureCount -= count;
	  pendingQualifiedRemoteSealSignatureCount -= count;
	  throw e;
	}
  }

  public long getQualifiedRemoteSealSignatureCount()
  {
    return qualifiedRemoteSealSignatureCount;
  }

  public long getCertificateVerificationCount()
  {
    return certificateVerificationCount;
  }

  public synchronized void recordEmailSignatureVerification()
    throws ServiceException
  {
    emailSignatureVerificationCount++;
    pendingEmailSignatureVerificationCount++;

    // E-mail signature verifications are counted in the e-mail
    // verification counter only, not in the signature verification counter.

    signatureCount--;
    pendingSignatureCount--;

    // Example: one recordSignatureVerification followed by this call leaves signatureCount where
    // it started and raises the e-mail count by one; only the e-mail limit is checked here.
    checkLicenceLimit("e-mail signature verification", emailSignatureVerificationCount,
    		licenceSettings.getMaxEmailSignatureVerifications());
  }

  public long getEmailSignatureVerificationCount()
  {
    return emailSignatureVerificationCount;
  }

  public long getTimestampCount()
  {
    return timestampCount;
  }

  /**
   * Each log-in method counts one log-in of its kind and checks that kind's limit; log-ins book
   * nothing on a contingent.
   */
  public synchronized void recordSecSignIdLogin()
    throws ServiceException
  {
    secSignIdLoginCount++;
    pendingSecSignIdLoginCount++;
    checkLicenceLimit("SecSign ID log-in", secSignIdLoginCount,
    		licenceSettings.getMaxSecSignIdLogins());
  }

  public long getSecSignIdLoginCount()
  {
    return secSignIdLoginCount;
  }

  public synchronized void recordPasswordLogin()
    throws ServiceException
  {
    passwordLoginCount++;
    pendingPasswordLoginCount++;
    checkLicenceLimit("Password log-in", passwordLoginCount,
    		licenceSettings.getMaxPasswordLogins());
  }

  public long getPasswordLoginCount()
  {
    return passwordLoginCount;
  }

  public synchronized void recordFidoLogin()
    throws ServiceException
  {
    fidoLoginCount++;
    pendingFidoLoginCount++;
    checkLicenceLimit("FIDO log-in", fidoLoginCount,
    		licenceSettings.getMaxFidoLogins());
  }

  public long getFidoLoginCount()
  {
    return fidoLoginCount;
  }

  public synchronized void recordTotpLogin()
    throws ServiceException
  {
    totpLoginCount++;
    pendingTotpLoginCount++;
    checkLicenceLimit("TOTP log-in", totpLoginCount,
                      licenceSettings.getMaxTotpLogins());
  }

  public long getTotpLoginCount()
  {
    return totpLoginCount;
  }

  public synchronized void recordMailOtpLogin()
    throws ServiceException
  {
    mailOtpLoginCount++;
    pendingMailOtpLoginCount++;
    checkLicenceLimit("Mail OTP log-in", mailOtpLoginCount,
                      licenceSettings.getMaxMailOtpLogins());
  }

  public long getMailOtpLoginCount()
  {
    return mailOtpLoginCount;
  }

  public synchronized void recordSmsLogin()
    throws ServiceException
  {
    smsLoginCount++;
    pendingSmsLoginCount++;
    checkLicenceLimit("SMS", smsLoginCount,
                      licenceSettings.getMaxSmsLogins());
  }

  public long getSmsLoginCount()
  {
    return smsLoginCount;
  }


  /**
   * Three outcomes: a limit of zero or less, or a value below 90 percent of the limit, is only
   * traced; a value above the limit throws a ServiceException; a value from 90 percent of the
   * limit up to the limit logs a warning and may notify the administrator. Example with limit
   * 1000: 899 is traced, 900 and 1000 warn, 1001 throws.
   */
  private final void checkLicenceLimit(String counterName, long value, long limit)
    throws ServiceException
  {
    String warning = null;
    String  warningSubject = null;
    Date yearOfDelivery = licenceSettings.getLicenceFileDate();
    // Both dates appear only in the message texts, formatted as day, month and year.
    Date startOfCountingYear = DateUtil2.getStartOfCountingYear();
    if ((limit > 0) && (value > limit))
    {
      SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
      // counterName is made plural by appending s, so the names passed in are singular.
      String errorMessage = "In the counting period starting on " +
                            dateFormat.format(startOfCountingYear) + " " + value + " " +
                            counterName + "s have been performed. " +
                            "Your license file of " + 
                            dateFormat.format(yearOfDelivery) +
                            " is valid for up to " + limit + " " + counterName + 
                            "s per year. Please contact Example Vendor to extend your license.";
      throw new ServiceException(errorMessage);
    } 
    else if ((limit > 0) && (value >= (0.9 * limit)))
    {
      // 0.9 * limit is compared as a double, so for limit 15 the warning starts at 13.5, that is
      // from value 14.
      warningSubject = "SecPKI license: " + counterName + " volume about to be exhausted.";
      SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
      warning = "In the counting period starting on " +
                dateFormat.format(startOfCountingYear) +
                " " + value + " " + counterName + 
                "s have been performed. " +
                "Your license file of " + 
                dateFormat.format(yearOfDelivery) +
                " is valid for up to " + limit +
                " " + counterName + "s per year. Please contact Example Vendor " +
                "if you wish to extend your license.";
      Logger.logWarning(warning);
    } 
    else
    {
      Logger.logTrace("Current licence counter of " + counterName + "s: " + value);    
    }
    if (null != warning)
    {
      // 24 * 60 * 60 * 1000 is 86,400,000 ms; because lastWarningDate is shared, a warning sent
      // for one counter suppresses the notifications for all counters for that period, though each
      // warning is still logged.
      if ((lastWarningDate == null) || (System.currentTimeMillis() - lastWarningDate.getTime() > 24 * 60 * 60 * 1000l))
      {
        // Send the warning, but not more than once per day
        RequestContext context = RequestContext.getInstance();
        context.notifyAdministrator(warningSubject, warning, false);
        lastWarningDate = new Date();
      }
    }
  }

  /**
   * Called by the updater thread inside its transaction; it holds the instance lock for the whole
   * database round trip, so record calls wait meanwhile. Afterwards each total equals the stored
   * value (or zero after a yearly reset) plus the deltas recorded since the previous call, and
   * every delta is zero.
   */
  private final synchronized void synchronizeCounters(Connection connection)
    throws SecSignerException, SQLException, BoException
  {
    LicenceCounter newCounters = new LicenceCounter();
    LicenceCounter oldCounters = null;

    LicenceCounterDao dao = new LicenceCounterDao(RequestContext.getInstance(), null);
    // The table must hold at most one row: none leads to an insert, one to an update, more to an
    // exception.
    List list = dao.readAllBos(connection);

    if ((null != list)&&(!list.isEmpty()))
    {
      if (list.size() != 1)
        throw new ServiceException("Found more than one row in table " +
                                   "LicenceCounter.");
      LicenceCounter singleRow = (LicenceCounter)list.get(0);

      // If the row was last reset before the current counting year began, every total restarts at
      // 0 and the row gets the current date as reset date, so only the pending deltas carry into
      // the new year.
      Date oldCountingYearStart = singleRow.getResetDate();
      Date currentCountingYearStart = DateUtil2.getStartOfCountingYear();
      // Reset the counters if the last reset was before the start of the
      // current counting year.
      if (oldCountingYearStart.before(currentCountingYearStart))
      {      
        Logger.logInfo("The last licence counters reset date was on " + 
                    oldCountingYearStart + " which was before the start " + 
                    "of the current licence counting year. Hence, the " + 
                    "counters will be reset now.");
        newCounters.setResetDate(new Date());
        signatureCount = 0;
        signedPageCount = 0;
      
        simpleSignatureCount = 0;
        advancedSignatureCount = 0;
        remoteIdentificationCount = 0;
        eidIdentificationCount = 0;
        
        advancedSealSignatureCount = 0;
        qualifiedSealIdSignatureCount = 0;
        qualifiedSignatureCount = 0;
        qualifiedSealSignatureCount = 0;
        
        simpleRemoteSignatureCount = 0;
        advancedRemoteSignatureCount = 0;
        qualifiedRemoteSignatureCount = 0;
        qualifiedRemoteSealSignatureCount = 0;
        
        certificateVerificationCount = 0;
        emailSignatureVerificationCount = 0;
        timestampCount = 0;
        secSignIdLoginCount = 0;
        passwordLoginCount = 0;
        fidoLoginCount = 0;
        totpLoginCount = 0;
        mailOtpLoginCount = 0;
        smsLoginCount = 0;
      }
      else
      {
        // Stored values replace the in-memory totals instead of being added to them, since the
        // totals already contain the pending deltas that are added again below. Example: stored
        // 40, pending 3, in memory 43; after the addition the total is 43 again, or 48 if the
        // stored value had meanwhile become 45.
        signatureCount = singleRow.getVerifiedSig();
        signedPageCount = singleRow.getVerifiedSigPage();
        
        simpleSignatureCount = singleRow.getSimpleSig();
        advancedSignatureCount = singleRow.getAdvancedSig();
        remoteIdentificationCount = singleRow.getRmtIdentification();
        eidIdentificationCount = singleRow.getEidIdentification();
        
        advancedSealSignatureCount = singleRow.getAdvancedSeal();
        qualifiedSealIdSignatureCount = singleRow.getQualifiedSealId();
        qualifiedSignatureCount = singleRow.getQualifiedSig();
        qualifiedSealSignatureCount = singleRow.getQualifiedSeal();
        
        simpleRemoteSignatureCount = singleRow.getSimpleRmtSig();
        advancedRemoteSignatureCount = singleRow.getAdvancedRmtSig();
        qualifiedRemoteSignatureCount = singleRow.getQualifiedRmtSig();
        qualifiedRemoteSealSignatureCount = singleRow.getQualifiedRmtSeal();
        
        // These two totals are read from and written back to the columns used here and in the
        // matching setters below; the mapping must stay the same in both places.
        certificateVerificationCount = singleRow.getCreatedEmailSig();
        emailSignatureVerificationCount = singleRow.getVerifiedEmailSig();
        timestampCount = singleRow.getSecRouterCertLogin();
        secSignIdLoginCount = singleRow.getSecSignIdLogin();
        passwordLoginCount = singleRow.getPasswordLogin();
        fidoLoginCount = singleRow.getFidoLogin();
        totpLoginCount = singleRow.getTotpLogin();
        mailOtpLoginCount = singleRow.getMailotpLogin();
        smsLoginCount = singleRow.getSms();
      }
      // A non-null value marks that a row exists, so the write below is an update; this fresh
      // object is passed as the old-values argument of dao.update.
      oldCounters = new LicenceCounter();
    }

    // Runs in all three cases, so deltas recorded before a yearly reset are counted in the new
    // year.
    signatureCount += pendingSignatureCount;
    signedPageCount += pendingSignedPageCount;
    
    simpleSignatureCount += pendingSimpleSignatureCount;
    advancedSignatureCount += pendingAdvancedSignatureCount;
    remoteIdentificationCount += pendingRemoteIdentificationCount;
    eidIdentificationCount += pendingEidIdentificationCount;
    
    advancedSealSignatureCount += pendingAdvancedSealSignatureCount;
    qualifiedSealIdSignatureCount += pendingQualifiedSealIdSignatureCount;
    qualifiedSignatureCount += pendingQualifiedSignatureCount;
    qualifiedSealSignatureCount += pendingQualifiedSealSignatureCount;
    
    simpleRemoteSignatureCount += pendingSimpleRemoteSignatureCount;
    advancedRemoteSignatureCount += pendingAdvancedRemoteSignatureCount;
    qualifiedRemoteSignatureCount += pendingQualifiedRemoteSignatureCount;
    qualifiedRemoteSealSignatureCount += pendingQualifiedRemoteSealSignatureCount;

    certificateVerificationCount += pendingCertificateVerificationCount;
    emailSignatureVerificationCount += pendingEmailSignatureVerificationCount;
    timestampCount += pendingTimestampCount;
    secSignIdLoginCount += pendingSecSignIdLoginCount;
    passwordLoginCount += pendingPasswordLoginCount;
    fidoLoginCount += pendingFidoLoginCount;
    totpLoginCount += pendingTotpLoginCount;
    mailOtpLoginCount += pendingMailOtpLoginCount;
    smsLoginCount += pendingSmsLoginCount;

    // Deltas are cleared while the lock is still held, so any record call after this method
    // returns starts a new delta.
    pendingSignatureCount = 0;
    pendingSignedPageCount = 0;
    
    pendingSimpleSignatureCount = 0;
    pendingAdvancedSignatureCount = 0;
    pendingRemoteIdentificationCount = 0;
    pendingEidIdentificationCount = 0;
    
    pendingAdvancedSealSignatureCount = 0;
    pendingQualifiedSealIdSignatureCount = 0;
    pendingQualifiedSignatureCount = 0;
    pendingQualifiedSealSignatureCount = 0;
    
    pendingSimpleRemoteSignatureCount = 0;
    pendingAdvancedRemoteSignatureCount = 0;
    pendingQualifiedRemoteSignatureCount = 0;
    pendingQualifiedRemoteSealSignatureCount = 0;
    
    pendingCertificateVerificationCount = 0;
    pendingEmailSignatureVerificationCount = 0;
    pendingTimestampCount = 0;
    pendingSecSignIdLoginCount = 0;
    pendingPasswordLoginCount = 0;
    pendingFidoLoginCount = 0;
    pendingTotpLoginCount = 0;
    pendingMailOtpLoginCount = 0;
    pendingSmsLoginCount = 0;

    // The row is rebuilt from all totals, so each column is overwritten with the merged value.
    newCounters.setVerifiedSig(Long.valueOf(signatureCount));
    newCounters.setVerifiedSigPage(Long.valueOf(signedPageCount));
    
    newCounters.setSimpleSig(Long.valueOf(simpleSignatureCount));
    newCounters.setAdvancedSig(Long.valueOf(advancedSignatureCount));
    newCounters.setRmtIdentification(Long.valueOf(remoteIdentificationCount));
    newCounters.setEidIdentification(Long.valueOf(eidIdentificationCount));
    
    newCounters.setAdvancedSeal(Long.valueOf(advancedSealSignatureCount));
    newCounters.setQualifiedSealId(Long.valueOf(qualifiedSealIdSignatureCount));
    newCounters.setQualifiedSig(Long.valueOf(qualifiedSignatureCount));
    newCounters.setQualifiedSeal(Long.valueOf(qualifiedSealSignatureCount));
    
    newCounters.setSimpleRmtSig(Long.valueOf(simpleRemoteSignatureCount));
    newCounters.setAdvancedRmtSig(Long.valueOf(advancedRemoteSignatureCount));
    newCounters.setQualifiedRmtSig(Long.valueOf(qualifiedRemoteSignatureCount));
    newCounters.setQualifiedRmtSeal(Long.valueOf(qualifiedRemoteSealSignatureCount));
    
    newCounters.setCreatedEmailSig(Long.valueOf(certificateVerificationCount));
    newCounters.setVerifiedEmailSig(Long.valueOf(emailSignatureVerificationCount));
    newCounters.setSecRouterCertLogin(Long.valueOf(timestampCount));
    newCounters.setSecSignIdLogin(Long.valueOf(secSignIdLoginCount));
    newCounters.setPasswordLogin(Long.valueOf(passwordLoginCount));
    newCounters.setFidoLogin(Long.valueOf(fidoLoginCount));
    newCounters.setTotpLogin(Long.valueOf(totpLoginCount));
    newCounters.setMailotpLogin(Long.valueOf(mailOtpLoginCount));
    newCounters.setSms(Long.valueOf(smsLoginCount));

    if (null == oldCounters)
    {
      Logger.logInfo ("Creating new licence counters.");
      // With no row found, the reset date is now, which starts the first counting period at this
      // moment.
      newCounters.setResetDate(new Date());
      dao.insert(newCounters, connection);
    }
    else
    {
      // An update that changes any other number of rows than one throws, so the updater logs it
      // and calls handleError instead of committing.
      long rows = dao.update(newCounters, oldCounters, connection);

      if (1 != rows)
        throw new ServiceException("The update in table LicenceCounter " +
                                   "has changed " + rows + " rows.");
    }
  }
}
