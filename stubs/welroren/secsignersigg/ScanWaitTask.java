/*
 * Stand-in for the ACME client task that orders and installs a certificate from Let's Encrypt (the
 * connection test's "letsencrypt" mode runs it against the Let's Encrypt staging server). No ACME
 * server can be reached from this machine: each step is refused with that message.
 */
package welroren.secsignersigg;

public class ScanWaitTask {

    /**
     * Always throws here; the real task orders the certificate.
     */
    public void execute() throws SecSignerException {
        throw new SecSignerException("No ACME server can be reached from this machine to order a certificate.");
    }

    public void process(Object request, Object response) throws SecSignerException {
        execute();
    }
}
