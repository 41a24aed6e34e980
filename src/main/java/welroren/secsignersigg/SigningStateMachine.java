/*
 * Declares a stateful signing exchange. Its operations feed, submit and verify data, accept a
 * dialog, and cancel or reset, each able to throw CardStatusException or SecSignerException;
 * queries report state, progress and retries.
 */
package welroren.secsignersigg;

public interface SigningStateMachine {
    void feed(final byte[] data) throws CardStatusException, SecSignerException;

    boolean accept(final SecretDialog kcb) throws CardStatusException, SecSignerException;

    boolean canProceed();

    void submit(final byte[] data, final byte[] transferCertificate) throws CardStatusException, SecSignerException;

    void cancel() throws CardStatusException, SecSignerException;

    void verify(final byte[] data, final byte[] encData) throws CardStatusException, SecSignerException;

    void reset() throws CardStatusException, SecSignerException;

    boolean isDone();

    boolean isFailed();

    boolean isWaiting();

    String getState();

    int getProgress();

    int getRetries();
}
