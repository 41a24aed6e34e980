package welroren.secsignersigg;

/**
 * Thread that runs in the background and periodically attempts to renew the certificate via ACME.
 */


public class AcmeRenewalThread extends Thread {



    
    @Override
    public void run() {
        
        while (true) { // Run indefinitely in the background
            try {
                AcmeClient acmeclient = new AcmeClient();
                // A new client is created each round; renewal runs only when installCertificate
                // reports it is ready.
                boolean acmeReady = acmeclient.installCertificate();
                if (acmeReady) {
                    
                    acmeclient.renewCertificate(null, null);
                } 
                
            } catch (Exception e) {
                // Log the exception
                Logger.logException(e);
                Logger.logError("SecRouter's ACME certificate request failed: " + e.getMessage());
            }
            
            
            try {
                // 25 hours between attempts: 25 * 60 * 60 * 1000 = 90,000,000 ms, well within int
                // range.
                sleep(25 * 60 *60 * 1000); 
            } catch (InterruptedException e) {
                // An interrupt does not end the loop; the next attempt starts at once.
                Logger.logWarning("SecRouter's ACME certificate renewal thread interrupted during sleep: " + e.getMessage());
                
            }
        }
    }
}
