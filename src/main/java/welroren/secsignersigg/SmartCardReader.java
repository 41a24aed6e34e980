/*
 * Defines the common base for card readers, whose subclasses supply the raw card access, and a
 * static search that picks a reader driver. The search runs under one shared lock and tries PC/SC,
 * then CT-API, then PKCS#11 on each pass, returning the first reader a driver yields. A static
 * reader state, written by setReaderState from another thread, wakes a search waiting for a user
 * answer; the value 2 cancels the search. Each reader also keeps a bounded log of error details
 * that flushErrorLog writes out as warnings.
 */
package welroren.secsignersigg;

import java.util.Iterator;
import java.util.LinkedList;

import welroren.common.GeneralOptions;
import welroren.windows.WinTools;

public abstract class SmartCardReader {

  /**
   * Methods for card access
   */
  
  public abstract byte[] transmit( byte [] commandAPDU ) throws SecSignerException;
  public abstract byte[] readAtr() throws SecSignerException;
  public abstract String getReaderName();
  public abstract String getCardType();
  public abstract void connect() throws SecSignerException;
  public abstract boolean isConnected() throws SecSignerException;
  
  /**
   * Whether this reader may be reset.
   * @return true by default
   */
  public boolean  isResettable() {
        return true;  
  }
  
	public static final String[] knownReaderNames = new String[] {
				"CCV Card Star Medic 2",
				"Cherry SmartBoard", "German Telematics", "Hypercom", 
			    "Kobil Kaan","Omnikey CardMan",
			    "Orga", "Reiner SCT cyberJack", "SCM Chipdrive Pinpad",
			    "SCM Chipdrive desktop pro", "SCM eHealth",
			    "Towitoko Chipdrive" };
	
	/**
	 * Holds at most the 30 most recent entries; it is guarded by its own monitor, not by the
	 * static lock.
	 */
	private LinkedList<String> errorLog = new LinkedList<String>();
    /**
     * createReader overwrites both timeouts on every search with option values clamped to 0..99,
     * or 99 when no options are given.
     */
    protected static int firstDigitTimeout = 99;
	protected static int  successiveDigitTimeout = 10;

	/**
	 * Serializes all searches and is the monitor on which a search waits and setReaderState
	 * notifies.
	 */
	private static final Object lock = new Object();
    /**
     * 0 means no answer yet, 2 means cancelled; any other value only ends the wait.
     */
    private static int readerState = 0;

	/**
	 * Tries PC/SC, CT-API and PKCS#11 in turn until a reader is found,
	 * the search is complete or the search is cancelled.
	 *
	 * @return the reader found, or null
	 * @throws SecSignerException
	 *             if CT-API or PKCS#11 fail with status 600
	 */
	public static SmartCardReader createReader(
			SmartCardManager2 scModule,
			final String givenReaderName,
			CardSearchState scs,
			SignerStatusCallback messaging,
			ReaderOptionsProvider cardOptionsProvider,
			WinTools winTools,
            GeneralOptions opts
	) throws SecSignerException {

		synchronized (lock) {
            // Clamping example: an option of 150 gives 99, one of -5 gives 0.
            firstDigitTimeout = Math.max(0, Math.min(99, (null == opts ?
                    99 : opts.getTimeOutFirstPINDigit())));
            successiveDigitTimeout = Math.max(0, Math.min(99, (null == opts
                                ? 99 : opts.getTimeOutSuccessivePINDigits())));

			String readerName = givenReaderName;
			Logger.logInfo( "Preferred Reader = " + readerName );
            // Cleared at the start so a cancel left from an earlier search does not stop this one.
            readerState = 0;
			boolean newReaderNameCalc = true;
			boolean interactionAllowed = false;
			// If the search state is already finished, every driver is tried at once; otherwise a
			// non-empty preferred name makes the first pass look only for that reader, through
			// drivers whose keyword occurs in the name.
			if (scs.isFinished()) {
				interactionAllowed = true;
			} else if (null != readerName && !readerName.isEmpty()) {
				newReaderNameCalc = false;
			}

			Logger.logInfo("Will try " + scs.describeMissingDrivers() );

			// Despite the names, these test for the keyword anywhere in the reader name, and a
			// null name matches none of them.
			boolean startsWithPcscKeyword = null != givenReaderName && givenReaderName.toLowerCase().contains("pcsc");
			boolean startsWithCtapiKeyword = null != givenReaderName && givenReaderName.toLowerCase().contains("ct-api");
			boolean startsWithPkcs11Keyword = null != givenReaderName && givenReaderName.toLowerCase().contains("pkcs#11");

			while (!scs.isSearchComplete() ) { 
                // the preferred reader was not found: ask the user and wait for an answer
                if ( interactionAllowed && ! newReaderNameCalc ) {
                        if ( null != messaging ) {
                                messaging.showMessage( givenReaderName );
                        } else {
                                // With no callback nobody can answer, so the search is marked
                                // cancelled and returns null at the next check.
                                readerState = 2;
                        }
                        while ( readerState == 0 ) {
                                try {
                                        // wait releases the lock so setReaderState can notify; the
                                        // loop re-checks after spurious wakeups or swallowed
                                        // interrupts.
                                        lock.wait();
                                } catch ( Exception e ) {
                                }
                        }
                        newReaderNameCalc = true;
                }
                if ( isStateCancelled() ) {
                        return null;
                }

                SmartCardReader r = null;

                if ( ( ( null == opts) || ( opts.isSupportReaderPcsc()
                                                       ) ) && !scs.isPcscSkipped() && ( interactionAllowed || startsWithPcscKeyword ) ) {
                        try {
                        	String[] exclReaders = null != opts ? opts.getExcludedPcscCardReaders() : new String[0];
                        	
                            // Any reader returned ends the search; a SecSignerException only falls
                            // through to the next driver.
                            r = PcscCard.openReader( scModule, readerName, newReaderNameCalc, scs, messaging, cardOptionsProvider.getPcscPath(), exclReaders, false);
                            return r;
                        } catch ( SecSignerException e ) {
                            Logger.logError("PC/SC failed: " + e);
                        } catch ( UnsatisfiedLinkError e ) {
                            Logger.logError("PC/SC unsatisfied link: " + e);
                            // A missing native library marks PC/SC skipped so later passes do not
                            // try it again.
                            scs.skipPcsc();
                        }
                }
                if ( isStateCancelled() ) {
                        return null;
                }
                // try CT-API
                if ( ( ( null == opts )  || ( opts.isSupportReaderCtapi() ) ) && !scs.isAllDriversReady() && ( interactionAllowed || startsWithCtapiKeyword ) ) {
                        try {
                            boolean debugReader = (null != opts ? opts.isDebugReader()
                                                                : false);
                            r = CtApiReader.openReader( readerName, newReaderNameCalc, scs, messaging,cardOptionsProvider.getCtApiPath() , debugReader );
                            return r;
                        } catch ( SecSignerException e ) {
                            Logger.logError("CT-API failed: " + e);
                            // Status 600 aborts the whole search instead of moving on to PKCS#11.
                            if ( 600 == e.getStatus() ) {
                                throw e;
                            }
                        }
                }

                if ( isStateCancelled() ) {
                        return null;
                }
                // try PKCS#11
                if ( ( ( null == opts ) || ( opts.isSupportReaderPkcs11() ) ) && !scs.isAllPkcs11Done() && ( interactionAllowed || startsWithPkcs11Keyword ) ) {
                        try {

                            Pkcs11Reader pkcs11Reader = Pkcs11Reader.findReader(readerName , newReaderNameCalc , scs , messaging , cardOptionsProvider.getPkcs11Path() , winTools );

                            Logger.logInfo("PKCS#11 reader found: " + pkcs11Reader.getReaderInfo());
                            return pkcs11Reader;
                        } catch ( SecSignerException e ) {
                            Logger.logError("PKCS#11 failed: " + e);
                            // As with CT-API, status 600 is passed to the caller and other
                            // failures let the loop go on.
                            if ( 600 == e.getStatus() ) {
                                throw e;
                            }
                        }
                }

                // further runs try all drivers
                interactionAllowed = true;

                // further runs no longer look for the preferred reader
                readerName =  "" ;

        } // while(not finished)
        // Reached when the search state reports the search complete without any driver yielding a
        // reader.
        return null;

	}
	}


    /**
     * Sets the reader state and wakes up a waiting search.
     * @param i status flag, 2 cancels the search
     */
    public static void setReaderState(int i){
        // Any non-zero value releases a waiting search; 2 also makes it return null at its next
        // cancel check.
        readerState = i;
        synchronized(lock){  lock.notifyAll(); }
    }

    protected static boolean isStateCancelled() {
            return readerState == 2;
    }

    protected void addErrorInfo(String info) {
    	synchronized (errorLog) {
        	errorLog.add(info);
        	// Example: the 31st entry pushes the size to 31, so the oldest is dropped and 30
        	// remain.
        	if (errorLog.size() > 30)
        		errorLog.removeFirst();
		}
    }

	public void flushErrorLog() {
    	synchronized (errorLog) {
    		Iterator<String> it = errorLog.iterator();
            // Entries are logged in insertion order, then the list is emptied so each entry is
            // reported once.
            while (it.hasNext())
            	Logger.logWarning("Error related smart card info: " + it.next());
            errorLog.clear();
		}
	}
}
