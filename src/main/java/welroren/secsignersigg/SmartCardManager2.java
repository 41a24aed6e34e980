/*
 * Finds a smart card reader and identifies the inserted card on a background SearchThread, while
 * client threads block until a reader or card is ready. The thread obtains a reader from
 * SmartCardReader.createReader, then repeatedly calls updateCardState with a 500 ms pause between
 * calls. updateCardState reads the ATR, builds the card object for the detected type and hands it
 * to the registered CardReadyListeners. Reader, card, the status flags and pendingError are handed
 * over through this object's monitor: the thread calls notifyAll, and waitForCard and
 * runSearchRound wait on it. open() cancels and stops the search, close() only closes the reader,
 * and each of them also sets a reader state on SmartCardReader.
 */
package welroren.secsignersigg;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.List;

import welroren.common.GeneralOptions;
import welroren.windows.WinTools;

/**
 * Manages access to a single smart card at a time.
 * The instance maintains a separate thread for reader/smart card detection.
 */

public final class SmartCardManager2 implements Session
{
  /**
   * Set by the search thread once a reader is found, and cleared on a polling error or by
   * closeReader. The first wait in waitForCard lasts until it becomes non-null.
   */
  private SmartCardReader reader;
  /**
   * Null until identification succeeds, and reset to null by onCardRemoved.
   */
  private AbstractCard card;
  private SmartCardConnection context;
  private boolean allowReuse;
  private KeyValueStore secureStore;
  private SigningNotifier sessionOptions;
  /**
   * Volatile because the search thread reads it in its loop while other threads set it through
   * requestStop or open.
   */
  private volatile boolean stopRequested;
  private boolean cardInitialized;      // identification of the inserted card has been done
  private boolean cardInserted;
  private boolean searchRoundDone; // search thread must complete first search round before a client can take action
  private List<CardReadyListener> cardListeners;
  private SignerStatusCallback listener;
  private String readerName;
  private ReaderOptionsProvider searchFilter;
  /**
   * Set when the search gives up with restartOnLoss false. It ends the waits in both waitForCard
   * and runSearchRound.
   */
  private boolean noReaderFound;
  /**
   * The first veto raised by a CardReadyListener. waitForCard turns it into a SecSignerException.
   */
  private PropertyVetoException vetoException;
  /**
   * Set only by open(). It ends both wait loops in waitForCard.
   */
  private boolean cancelled;
  private boolean restartOnLoss;
  private GeneralOptions options;
  /**
   * An identification error stored by updateCardState and held until waitForCard rethrows it.
   */
  private SecSignerException pendingError;
  private WinTools winTools;
  /**
   * Replaced on each startSearchThread call. It must be non-null before joinSearchThread or
   * closeReader is called, since both dereference it.
   */
  private SearchThread searchThread;

  
  /**
   * constructs a smart card manager which can handle a single smart card at a time.
   * @param context A SmartCardConnection for accessing the smart card.
   * @param readerName The reader to use or null for an arbitrary one.
   * @param restartOnLoss If true, restart the reader search when no reader is detected.
   * @param searchFilter filters smart card readers
   * @param allowReuse flag passed on to Personalausweis cards
   * @param secureStore key-value storage passed on to D-Trust cards
   */
  public SmartCardManager2(SmartCardConnection context, 
                           String readerName,
                           boolean restartOnLoss,
                           ReaderOptionsProvider searchFilter,
                           WinTools winTools,
                           GeneralOptions options,
                           boolean allowReuse,
                           KeyValueStore secureStore,
                           SigningNotifier sessionOptions1)
  {
    // Only stores the arguments and starts no thread. A search must therefore be started through
    // runSearchRound or startSearchThread before waitForCard can return in any way other than via
    // open().
    this.context = context;
    this.stopRequested = false;
    this.cardInitialized = false;
    this.cardInserted = false;
    this.searchFilter = searchFilter;
    this.winTools = winTools;
    this.options = options;
    this.restartOnLoss = restartOnLoss;
    this.allowReuse = allowReuse;
    this.secureStore = secureStore;
    this.sessionOptions = sessionOptions1;
    
    searchRoundDone = false;
    
    cardListeners = new ArrayList<CardReadyListener>();
    // A null reader name is stored as an empty string, so createReader never receives null.
    this.readerName = (null == readerName) ? "" : readerName;
    noReaderFound = false;
    vetoException = null;
    cancelled = false;
  }

  public AbstractCard getCard()
  { return card;
  }

  /**
   * Waits until a card reader is found and, if requested, until the inserted card
   * has been identified.
   * @param waitForInit if true, also wait for the identification of the inserted card
   * @throws SecSignerException if the search was cancelled, no reader or card was found
   * or the card was rejected
   */
  public synchronized void waitForCard(boolean waitForInit)
  throws SecSignerException
  { 
    // Phase one: blocks on this monitor until the search thread publishes a reader, gives up, or
    // sees a veto, or until open() cancels. Interrupts are swallowed and the condition is simply
    // checked again.
    while (reader == null && !noReaderFound && !cancelled && vetoException == null)
    { try 
      { wait();
      } catch (InterruptedException e) {}
    }
    
    // These checks run in a fixed order, so a missing reader is reported ahead of a cancel, and a
    // cancel ahead of a veto.
    if (noReaderFound)
    { throw new SecSignerException(605,"No reader found");
    }
    
    if (cancelled)
      throw new SecSignerException(602,"Smart card search canceled");
    
    if (vetoException != null)
    {
      // The default code for a veto. It is raised to 615 only when the vetoed property name equals
      // the cancel marker below.
      int ecode = 602;
      
      PropertyChangeEvent evt = vetoException.getPropertyChangeEvent();
      if (null != evt && "prop-veto-cancel-SecSigner".equals(evt.getPropertyName()))
      {
        // a listener vetoed the card and asks SecSigner to cancel
        Logger.logWarning("A smart card insertion listener has rejected the inserted card and requests SecSigner to cancel.");
        ecode = 615;
      }
      
      throw new SecSignerException(ecode, vetoException.getMessage());
    }
    
    // Phase two: with waitForInit set, also wait until the search thread has finished a round and
    // has attempted to identify the card.
    if (!waitForInit) return;
    
    // Wait until smart card is initialized or if no initialization
    // will ever happen.
    while (!cancelled && (!searchRoundDone || !cardInitialized))
    { try
      { wait();
      } catch (InterruptedException e)
      { Logger.logWarning("interrupted during waitForSmartCardInit: " + e.getMessage());
      }
    }
    
    if (cancelled) 
      throw new SecSignerException(602,
                                   "Canceled during smart card search");
    
    if (vetoException != null) 
    {
      throw new SecSignerException(602, vetoException.getMessage());
    }
    
    // Checked before the null-card test below, because a failed identification also leaves card
    // null and would otherwise be reported only as error 606.
    if (null != pendingError) 
    {
      SecSignerException providable = pendingError;
      pendingError = null; // avoid getting the error twice
      throw providable;
    }
    
    // Reached when identification yields no card and no error. This happens for a non-zero type id
    // without a branch, or after a CardStatusException that was only logged.
    if (null == card)
    { throw new SecSignerException(606, 
                                   "No card found.");
    }
  }

  /**
   * Asks the connection for a type id derived from the ATR and maps it to a display name used for
   * logging and for the listener. It then constructs the matching card class. Id 0 throws error
   * 606, which happens after the name "unknown" has been shown.
   */
  private final void identifyCard(byte[] atr) throws SecSignerException
  {
    Logger.logInfo("Identifying inserted smart card");
    // Cleared first, so a failure below cannot leave the previous card in place.
    card = null;
    long id = context.detectCardType(atr);
    String cardName = "unknown";
    if(id == 32L)
    { cardName = "A-Trust";
    }
    if(id == 2097152L)
    { cardName = "A-Trust ECC ACOS";
    }
    if(id == 2147483648L)
    { cardName = "A-Trust ECC CardOS 5.3";
    }
    if(id == 524288L)
    { cardName = "Deutsche Telekom TeleSec ECC";
    }
    if(id == 64L)
    { cardName = "BNotK UA";
    }
    if(id == 1024L)
    { cardName = "Siemens Mitarbeiterkarte V4.2C";
    }
    if(id == 8L)
    { cardName = "Siemens Mitarbeiterkarte V5.3";
    }
    if(id == 33554432L)
    { cardName = "Deutsche Rentenversicherung";
    }
    if(id == 32768L)
    { cardName = "D-Trust card V4.1/V4.4";
    }
    if(id == 4L)
    { cardName = "elektronische Gesundheitskarte";
    }
    if(id == 16L)
    { cardName = "e-card B\u00fcrgerkarte";
    }
    if(id == 128L)
    { cardName = "Personalausweis";
    }
    if(id == 34359738368L)
    { cardName = "eA light CardOS 5.0";
    }
    // The id is logged in hex; for example, 32 appears as 20.
    Logger.logInfo("Most likely card type=" + Long.toHexString(id) + 
        " (" + cardName + ")");
    if (null != listener) 
      listener.showInfo(1, cardName);
        
    if (id == 0L)
    { // no relevant smart card inserted
      throw new SecSignerException(606, 
                                   "Inserted card type is unknown.");
    }

    // Only CardStatusException is handled here. A SecSignerException thrown inside the block
    // passes up to updateCardState, which stores it as pendingError.
    try 
    {
        // The first ifs stand alone, so for id 32 the later chains are still evaluated but match
        // nothing.
        if (id == 32L)
        { card = new SecretPinCard(context);
        }

        if (id == 2097152L)
        {
            card = new SecSignerCard(context, false);
        } else if (id == 2147483648L)
        {
            card = new SecSignerCard(context, true);
        } 
        
        if (id == 524288L)
        {
            // This option decides which certificate EsignCard opens; create receives its negation.
            boolean forNetKey = options.isTcosCardSignWithNetkeyInsteadOfSigg();
            // With a listener present and the choice option on, a probe card is opened first. An
            // issuer common name starting with TKS selects NetKey. Otherwise, or when the
            // certificate is missing or cannot be parsed, the listener's isCancelled result
            // decides.
            if (null != listener && options.isTcosCardSignWithNetkeyChoice()) {
                card = EsignCard.create(context, !forNetKey); // try to open SigG certificate
                byte[] cert = card.getCertificate();
                boolean isTeleSecNetKeyCard = false;
                try {
                    if(null == cert) {
                        throw new Exception("SmartCard lacks signature certificate.");
                    }
                    X509Cert certi = new X509Cert(cert);
                    String issuer = certi.getIssuerCommonName();
                    if(issuer.startsWith("TKS")) {
                        Logger.logInfo("TeleSec card lacks qualified certificate.");
                        isTeleSecNetKeyCard = true;
                    } else {
                        isTeleSecNetKeyCard = listener.isCancelled();
                    }
                } catch (Exception ex) {
                    Logger.logTrace("TeleSec card: " + ex.getMessage());
                    isTeleSecNetKeyCard = listener.isCancelled();
                }

                forNetKey = isTeleSecNetKeyCard;
            }
            
            // The card is created again with the final choice, replacing the probe instance.
            card = EsignCard.create(context, !forNetKey);
        } else if (id == 64L)
        { card = new BnotkUaCard(context);
        } else if (id == 1024L)
        { card = new EmployeeCard(context, false);
        } else if (id == 8L)
        { card = new EmployeeCard(context, true);
        } else if (id == 33554432L)
        { card = SignatureCard.openCard(context);
        } else if (id == 32768L)
        { card = DTrustCardV4.openCard(context, secureStore);
        } else if (id == 4L)
        { card = GematikCard.openCard(context);
        } else if (id == 16L)
        { card = new EcardPinCard(context, atr);
        } else if (id == 128L)
        { 
            // allowReuse and sessionOptions are used only for this card type, just as secureStore
            // is used only for the D-Trust branch.
            card = new NpaPaceCard(context, allowReuse, null, sessionOptions);
        } else if (id == 34359738368L)
        { card = new CardOs5PinCard(context);
        }
    } catch (CardStatusException ex)
    { Logger.logError(cardName + " smart card not available: " + ex.getMessage());
      Logger.logException(ex); // Card seems to be inserted, but processing is not (yet) possible.
    }

    // The listener receives either the product name or, when no card was built, the fixed
    // unknown-type text.
    if (null != card)
    { Logger.logInfo("Smart card found: " + card.getProductName());
      Logger.logInfo("Smart card reader firmware: " + card.getIssuer());
      
      if (null != listener) 
        listener.showInfo(1, card.getProductName());
    } else if (null != listener) 
      listener.showInfo(2, "Unbekannter Typ");

  }

  /**
   * The token is opened from the Pkcs11Reader rather than from an ATR. A null result only notifies
   * the listener, and waitForCard then reports error 606.
   */
  private final void identifyPkcs11Card(Pkcs11Reader reader)
  throws SecSignerException
  {
    if (null != listener) listener.showInfo(1, 
                                            Pkcs11SmartCardToken.displayName);
    card = Pkcs11SmartCardToken.open(reader, context);

    if (null != card)
    { Logger.logInfo("PKCS#11 SmartCard found: " + card.getProductName());
      Logger.logInfo("PKCS#11 Smartcard reader firmware: " + card.getIssuer());
    } else if (null != listener) 
      listener.showInfo(2, "Unbekannter Typ");

  }

  /**
   * Requests the search thread to stop.
   */
  public void requestStop()
  {
    // Only sets the flag. The search thread notices it at the top of its next loop iteration, so
    // stopping can lag by one sleep plus one polling call.
    stopRequested = true;
  }

  public void joinSearchThread() throws InterruptedException
  {
    // Blocks until run() of the current search thread returns.
    searchThread.join();
  }


  /**
   * A background thread to detect available smart card readers and inserted
   * smart cards.
   */
  class SearchThread extends Thread
  {
    private SmartCardManager2 owner;
    private CardSearchState state;
    
    /**
     * A daemon thread, so it does not keep the JVM running. A null state is replaced by a fresh
     * CardSearchState built from the manager's options.
     */
    public SearchThread(SmartCardManager2 owner, CardSearchState state)
    {
      setDaemon(true);
      this.owner = owner;
      this.state = state == null ? new CardSearchState(options) : state;
    }
    
    @Override
    public void run()
    {
      while (!stopRequested)
      {
        // Once every part of the search is done, the state is replaced by a fresh one marked
        // finished, so the next reader search starts over.
        if (state.isSearchComplete()) {
            Logger.logInfo("Restarting card reader search");
            state = new CardSearchState(options);
            state.markFinished();
        }

        // Reader discovery runs only while no reader is held. After that, each iteration only
        // polls the card.
        if (null == reader)
        { try
          { reader = SmartCardReader.createReader(owner, readerName, state, 
                                              listener, searchFilter, winTools, 
                                              options);
          } catch(Exception er)
          {
            Logger.logException(er);
            Logger.logError("Exception while searching card reader: " + er);
          }
          
          state.markFinished();
          
          // Without a reader, restartOnLoss starts a fresh state and retries after 2000 ms.
          // Otherwise noReaderFound is set, the user is warned and the thread ends.
          if (null == reader)
          { if (restartOnLoss)
          { Logger.logInfo("Restarting card reader search, because the reader " +
                          "could not be found. Maybe it is not connected.");
          state = new CardSearchState(options); // Restart
          } else
          { Logger.logError("No card reader found. Giving up.");
              noReaderFound = true;
              if (null != listener) {
                  
                  String msg = CertificateMessages.getMessage(10280110);
                  listener.showWarning(2, msg);
              }
          }
          } else
          { Logger.logInfo("Card reader found: " + reader.getReaderName());
          }
          
          // Wakes threads blocked in waitForCard or runSearchRound so they re-check reader and
          // noReaderFound.
          synchronized (owner)
          { owner.notifyAll();
          }
          
          if (null == reader)
          { if (restartOnLoss)
          { try { sleep(2000);} catch (Exception ex)
            { Logger.logTrace("sleep before reopening lost reader interrupted");
            }
            continue;
          } else
            // no reader found
              return;
          }
        }
        { try
          { synchronized (owner)
          { updateCardState();
            }
          } catch (Exception er)
          { Logger.logException(er);
            // Any polling failure drops the reader, treats the card as removed and starts a fresh
            // search state. The next iteration then searches for a reader again.
            Logger.logError("Exception while searching for smart cards: " + er + " Reseting card reader");
            try {
                if(null != reader) {
                    reader.connect();
                }
            } catch (Exception ex) {
                Logger.logError("Error when closing card reader : " +ex.getMessage());
            } finally {
                reader = null;
            }
            onCardRemoved();
            state = new CardSearchState(options);
          }
          // The pause between two card polls.
          try { sleep(500);}
          catch (InterruptedException ex){ Logger.logException(ex); }
        }
      } // while

      // Reached only when the loop exits because a stop was requested. The give-up path returns
      // earlier and skips this cleanup.
      if (null != listener) 
        listener.cancel();

      if (stopRequested && null != reader)
      { try
        { reader.connect();
        } catch(Exception e)
        { Logger.logError("Error when closing card reader : " + e.getMessage());
        } finally
        { reader = null;
        }
      }
    }
  }

  /**
   * Starts a search thread only if none is alive, then waits until it finishes one updateCardState
   * round or gives up. An existing card is selected again; if that select fails, the card is
   * dropped as if it had been removed. When a thread is already running, the method returns at
   * once.
   */
  public void runSearchRound()
  {
      boolean searching = false;
      if(searchThread != null) {
          searching = searchThread.isAlive();
      }
      if(!searching) {
          // Reset before starting, so a round completed earlier cannot satisfy the wait below.
          searchRoundDone = false;
          startSearchThread(null);

          synchronized (this)
          { while (!searchRoundDone && !noReaderFound)
          { try {wait();} catch(InterruptedException e) {}
          }
          } 
          
            if(null != card) {
                try {
                    card.selectApplication();
                } catch(Exception er) {
                    Logger.logWarning("The newly created search thread tried a select on "
                            + "the inserted card which did not succeed. The card needs "
                            + "a reset: " + er.getLocalizedMessage());
                    onCardRemoved();
                }
            }
      }
  }

  /**
   * Also callable with a prepared state. The thread name joins the new thread's name with the
   * caller's.
   */
  final void startSearchThread(CardSearchState state)
  {
      searchThread = new SearchThread(this, state);
      searchThread.setName("Card-" + ThreadNameUtil.getThreadName(searchThread)
          + ">" + ThreadNameUtil.getCurrentThreadName());
      Logger.logTrace("New SmartCard search thread created, designation is " + searchThread.getName());
      searchThread.start();
  }

  public SmartCardReader getReader()
  { return reader;
  }
  
  public GeneralOptions getOptions() {
	  return options;
  }

  /**
   * Called by the search thread.
   * @throws SecSignerException 
   */
  private final synchronized void updateCardState()
  throws SecSignerException
  {
        // Runs on the search thread under this monitor. A disconnected reader is handled as
        // removal of the card. With a connected reader, identification happens only while card is
        // null and cardInitialized is false. Every call ends by setting searchRoundDone and waking
        // all waiters, whether or not a card was found.
        boolean readerPresent = false;
    	if (null != reader) {
    		readerPresent = reader.isConnected();
    	}
        if(!readerPresent)
        {
          onCardRemoved();
          // let a smart card be detected again
        } else
        { 
          // Set before identification, so that onCardRemoved knows there is a card to clear.
          cardInserted = true;
          
          if (null == card && !cardInitialized)
          { // No smart card object exists yet, but one is inserted
        	  if (null != listener) {
        		  listener.confirm();
        	  }
        	                      
          byte[] atr = reader.readAtr();
          try {
            // The ATR path is used unless PKCS#11 support applies and the reader is a
            // Pkcs11Reader. Null options count as PKCS#11 support.
            if ((null != options && !options.isSupportReaderPkcs11()) || !(reader instanceof Pkcs11Reader)) {
                identifyCard(atr);
            } else {
                identifyPkcs11Card((Pkcs11Reader)reader);
            }
          } catch (SecSignerException error) {
              // pending error from identifyCard should be returned from waitForCard()
              pendingError = error;
          }

          if (null != card)
          {
            // Listeners run in registration order. The first veto is stored and the remaining
            // listeners are skipped. The loop variable shadows the field, which is why the
            // callback is passed as this.listener.
            for (CardReadyListener listener : cardListeners)
            { try
            { listener.onCardReady(card, this.listener, null);
            } catch(PropertyVetoException e) {
                Logger.logException(e);
                vetoException = e;
                
                break;
            }
            }
          } // smart card identified
          
          // Set even when identification failed, so a card left in the reader is not tried again
          // until onCardRemoved clears the flag, and it does so only with restartOnLoss.
          cardInitialized = true;
          
          if(null != listener)
          { listener.cancel();
          }
          }
          
          // else already initialized
        }
      searchRoundDone = true;
      notifyAll();
  }
  
  /**
   * Clears the card and informs listeners at most once per insertion, guarded by cardInserted.
   * With restartOnLoss false, cardInitialized stays true, so a newly inserted card is not
   * identified.
   */
  private final void onCardRemoved()
  {
    if(null != listener && null != reader)
    { listener.clearMessages();
    }

    if (cardInserted)
    { cardInserted = false;
    // Smart card object becomes unusable without receiving an error:
    card = null;
    
    if (restartOnLoss)
    { cardInitialized = false;
    }
    
    for (CardReadyListener listener : cardListeners)
    { listener.smartCardRemoved();
    }
    }
  }

  /**
   * A listener added after identification is not called for the current card. It only sees later
   * cards and removals.
   */
  public void addCardListener(CardReadyListener listener)
  { cardListeners.add(listener);
  }

  /**
   * Sets a new listener to interact
   * with the user.
   */
  public void setListener(SignerStatusCallback listener)
  { if (null != listener)
    { this.listener = listener;
      // The callback receives a reference back to this session. A null argument keeps the previous
      // listener.
      listener.setEvent(this);
    }
  }


  /**
   * Closes the card reader, if one is open.
   */
  public void closeReader()
  { Logger.logInfo(searchThread.getName() + " closing reader");
    // The log line above uses searchThread, so a thread must have been started. Under the monitor,
    // connect is called and the reference is cleared even if that call fails, so a running search
    // thread then looks for a reader again.
    synchronized (this)
    { Logger.logInfo(searchThread.getName() + " close");
      if (null != reader)
      { try
        { reader.connect();
        } catch(Exception e)
        { Logger.logError("Error when closing card reader : " + e.getMessage());
        } finally
        { reader = null;
        }
      }
    }
  }


  /**
   * Setting cancelled first makes waitForCard throw 602. The method then stops the thread, closes
   * the reader, passes 2 to setReaderState and wakes all waiters.
   */
  @Override
  public void open() {
    cancelled = true;
    requestStop();
    closeReader();
    SmartCardReader.setReaderState(2);
    synchronized (this) {
        notifyAll();
    }
  }


  /**
   * Closes the reader without stopping the search thread, then passes 1 to setReaderState.
   */
  @Override
  public void close() {
    closeReader();
    SmartCardReader.setReaderState(1);
  }


}
