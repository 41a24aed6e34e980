package welroren.secsignersigg;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * A queue of sign requests together with the constraints a sign unit must
 * meet to process them.
 */
class SignRequestQueue {

    /**
     * Queue ids start at 1 and increase for each new queue. idLock makes the read and the
     * increment one step, so parallel constructors never get the same id.
     */
    static private long nextId = 1;
    static private final Object idLock = new Object();

    /** id of the queue */
    private long queueId = 0;


    /** when the queue was created */
    private Date createdAt;

    /** a pending list of sign requests */
    private LinkedList<SignableDocument> pending;

    /** used to check whether a suitable sign unit is available */
    private SignerApi signUnitSelector;

    /** list of jobs that are being processed by sign units */
    private LinkedList<SignableDocument> inProgress;

    /** common object used with wait() and notify() */
    private final Object waitLock = new Object();

    /** true when the queue is empty and the waitLock has been notified */
    private boolean finished;
    /** null or the SignerException that ended the processing of this queue */
    private SignerException failure;

    /** the timeout after which this queue is cancelled when waiting for a suitable sign unit */
    private int timeoutSeconds;


    /** id of the sign unit that must process the queue or unspecified */
    private Long signUnitId;

    /** id of the user that must process the queue or unspecified */
    private Long userId;

    /** id of the user group that must process the queue or unspecified */
    private Long userGroupId;

    /** whether a seal is required or forbidden, or null if there isn't a constraint */
    private Boolean sealRequired;

    /** whether the use of pseudonyms is allowed **/
    private boolean pseudonymAllowed;

    /** whether a soft key has been assigned */
    private boolean softKeyAssigned;


    /**
     * Creates a new queue with the specified sign-requests to process.
     */
    protected SignRequestQueue(
                SignerApi signUnitSelector,
                SignableDocument[] requests,
                int timeout,

                Long signUnitId,
                Long userId,
                Long userGroupId,
                Boolean sealRequired,
                boolean pseudonymAllowed,
                boolean softKeyAssigned
            ) {
        synchronized(idLock) {
           queueId = nextId;
           nextId++;
        }

        createdAt = new Date();

        this.signUnitSelector = signUnitSelector;
        this.timeoutSeconds = timeout;

        this.signUnitId = signUnitId;
        this.userId = userId;
        this.userGroupId = userGroupId;
        this.sealRequired = sealRequired;
        this.pseudonymAllowed = pseudonymAllowed;
        this.softKeyAssigned = softKeyAssigned;

        Logger.info(
            "Creating a sign-request-queue. " +
            "Required signUnitId=" + (signUnitId == null ? "any" : signUnitId.toString()) + ", " +
            "required userIdId=" + (userId == null ? "any" : userId.toString()) + ", " +
            "required userGroupId=" + (userGroupId == null ? "any" : userGroupId.toString()) + ", " +
            "pseudonym " + (pseudonymAllowed ? "" : "NOT ") + "allowed, " +
            "soft key assigned=" + softKeyAssigned + ". " +
            (sealRequired == null
              ? "Don't care if the sign unit contains a seal."
              : "The sign unit must " + (sealRequired ? "" : "not ") + "contain a seal."
            )
        );

        // The array is copied into a new list, so later changes to the array do not affect the
        // queue. Each request points back to this queue, which lets it report the required user
        // and group ids.
        this.pending = new LinkedList<SignableDocument>(Arrays.asList(requests));
        for (SignableDocument srq : this.pending) {
            srq.setRequestQueue(this);
        }

        // A null element fails requireNonNull here with its 1-based position. By then the loop
        // above has already thrown a NullPointerException when it called setRequestQueue on that
        // element.
        this.inProgress = new LinkedList<SignableDocument>();
        int posn = 0;
        for (SignableDocument srq : this.pending) {
            posn++;
            Objects.requireNonNull(srq, "Sign-request " + posn + " in list is null.");

            // Each request is named by its 1-based position, so the third request is named "3".
            srq.setSignatureName(Integer.toString(posn));
        }
    }



    /**
     * Returns the next pending request and marks it as in progress.
     * Throws a NoSuchElementException if the sign unit does not suit this queue,
     * or if <code>wait</code> is true and the queue is empty with no request in progress.
     * If <code>wait</code> is true and requests are in progress, waits briefly once
     * for one of them to be re-queued. Otherwise returns null when the queue is empty.
     */
    protected synchronized SignableDocument getNext(SignUnit signUnit, boolean wait) {

        // The unit is checked before anything is removed. An unsuitable unit leaves the pending
        // list and the in-progress list unchanged.
        if (!signUnit.checkAccess(signUnitId, userId, userGroupId, sealRequired, pseudonymAllowed))
            throw new NoSuchElementException();

        SignableDocument sr = null;
        while (sr == null)
            try {
                 sr = this.pending.removeFirst();

            } catch (NoSuchElementException noel) {
                // Waiting happens at most once per call because wait is cleared first. If the
                // queue is still empty after one 50 ms pause, the next failure throws when wait
                // was true, or returns null otherwise.
                if (wait) {
                    wait = false;

                    // The pause is only worth it while requests are in progress, because requeue
                    // can add one back to the pending list and notify.
                    if (!this.inProgress.isEmpty())
                        try {
                            this.wait(50);
                            continue;
                        } catch (InterruptedException iex) {
                            Logger.exception(iex);
                            Logger.error("Interrupted in SignUnit.getNext() " + iex);
                            continue;
                        }

                    throw noel;
                }

                return null;
            }

        // The request is tracked as in progress until release or requeue removes it. The timeout
        // thread uses this list to reset its clock.
        this.inProgress.add(sr);

        return sr;
    }






    /**
     * Removes a request from the in-progress list and wakes up waiting threads.
     */
    protected synchronized void release(welroren.secsignersigg.SignableDocument sr) {
        // notifyAll wakes getNext callers paused in wait(50) as well as any other threads waiting
        // on this queue.
        this.inProgress.remove(sr);
        this.notifyAll();
    }





    /**
     * Checks whether the sign unit is suitable to process the jobs in this queue.
     */
    public boolean matches(SignUnit s) {
        return s.checkAccess(signUnitId, userId, userGroupId, sealRequired, pseudonymAllowed);
    }




    /**
     * Moves a request from the in-progress list back to the pending queue.
     */
    protected synchronized void requeue(welroren.secsignersigg.SignableDocument sr) {
        // The request goes to the end of the pending list, so other pending requests are handed
        // out before it again.
        this.pending.add(sr);
        this.inProgress.remove(sr);

        this.notify();
    }





    /**
     * The id of the user that must process these jobs, or null if unspecified.
     */
    public Long getUserId() {
        return userId;
    }

    /**
     * The id of the user group that must process these jobs, or null if unspecified.
     */
    public Long getUserGroupId() {
        return userGroupId;
    }





    /**
     * Returns the number of pending requests in the list.
     */
    protected int size() {
        return pending.size();
    }


    /**
     * This is equivalent to pending.isEmpty(). Unlike the getNext, release and requeue methods, it
     * is not synchronized.
     */
    protected boolean isEmpty() {
        return !pending.iterator().hasNext();
    }




    /**
     * Stores the failure that ended the processing of this queue and, if
     * <code>endOfJob</code> is true, marks the queue as finished and wakes up
     * the threads waiting for it.
     */
    public void finish(SignerException failure, boolean endOfJob) {
        // The failure is stored even when endOfJob is false, so a later finish or the timeout
        // thread decides when waiters wake up. A null failure clears any earlier failure.
        this.failure = failure;

        // The flag is set and waiters are notified inside waitLock, so waitUntilFinished cannot
        // miss the signal between its check and its wait.
        if (endOfJob)
            synchronized (this.waitLock) {
                this.finished = true;
                this.waitLock.notifyAll();
            }
    }




    /**
     * Throws the stored failure, if any.
     */
    public void throwFailure() throws SignerException {
        if (null != this.failure)
            throw this.failure;
    }


    /**
     * Returns the timeout in seconds for waiting for a suitable sign unit.
     */
    public int getTimeoutSeconds() {
        return this.timeoutSeconds;
    }




    /**
     * Watches the queue until it is empty and cancels the remaining requests
     * when no suitable sign unit becomes available within the timeout.
     */
    class NoCardTimeoutThread extends Thread {
        private SignRequestQueue owner;

        public NoCardTimeoutThread(SignRequestQueue owner) {
            this.setDaemon(true);
            this.owner = owner;
        }

        /**
         * clock marks the last time work was in progress or a suitable unit was seen. The timeout
         * is measured from that moment.
         */
        public void run() {
            long clock = System.currentTimeMillis();
            while (true) {

                // The thread locks the queue object, the same lock that getNext, release and
                // requeue use, so the lists do not change during one check.
                synchronized (owner) {

                    if (!inProgress.isEmpty()) {
                        clock = System.currentTimeMillis();
                    } else if (pending.isEmpty()) {
                        synchronized (waitLock) {
                            finished = true;
                            waitLock.notifyAll();
                        }

                        break;

                    } else if (!softKeyAssigned && !signUnitSelector.canServe(owner)) {

                        String withdrawTheReleague = null;

                        // A timeout of 0 means wait forever. A negative timeout always fails at
                        // once, because the elapsed time in milliseconds is never at or below a
                        // negative limit. For example, timeout 30 fails once more than 30000 ms
                        // have passed.
                        if (owner.timeoutSeconds == 0 ||
                                System.currentTimeMillis() - clock <= owner.timeoutSeconds * 1000);
                            // all is well
                        else
                            withdrawTheReleague = owner.timeoutSeconds < 0

                                ? "because no suitable smartcard or soft token is available."
                                : "because the timeout of " + owner.timeoutSeconds + " seconds for waiting for a " +
                                    "suitable smart card and its PIN or for a suitable soft token has been hit.";

                        // no suitable sign unit or timeout exceeded
                        if (withdrawTheReleague != null) {
                            Logger.warning("Interrupting a sign request queue, " + withdrawTheReleague);

                            // The message counts the pending documents before the list is cleared
                            // below. Requests already in progress are not counted.
                            failure = new SignerException(
                                false,
                                pending.size() + " documents could not be signed, " + withdrawTheReleague
                            );

                            // cancel
                            pending.clear();

                            synchronized (waitLock) {
                                finished = true;
                                waitLock.notifyAll();
                            }

                            break;
                        }

                    } else  {
                        if (softKeyAssigned)
                            Logger.debug("A suitable SoftSignUnit has been assigned to this signature request.");
                        else
                            Logger.debug("At least one suitable, enabled smartcard sign unit is available for this signature request.");

                        // restart nocard wait clock
                        clock = System.currentTimeMillis();
                    }
                }

                // sleep before next attempt to find a suitable sign unit
                try {
                    // The thread polls every 5 ms. An interrupt is only logged, and polling
                    // continues.
                    this.sleep(5);
                }  catch (InterruptedException iex) {
                    Logger.warning("NoCardTimeOutThread interrupted during sleep: " + iex.getMessage());
                }
            }
        }
    }


    /**
     * Blocks the caller until this queue has been completed, then throws the
     * stored failure, if any.
     */
    protected void waitUntilFinished() throws SignerException {
        (new NoCardTimeoutThread(this)).start();

        synchronized (this.waitLock) {
            // finished is checked under waitLock, so a finish that happened before this point is
            // not missed. An interrupt ends the wait early, and the method then goes on to
            // throwFailure.
            while (!finished)
                try {
                    waitLock.wait();
                } catch (InterruptedException ioex) {
                    Logger.warning("Interrupted while waiting for a sign request queue to finish: " + ioex.getMessage());
                    Logger.exception(ioex);
                    break;
                }
        }

        this.throwFailure();
    }
}
