/*
 * Runs an endless background loop that prunes three collections shared with the caller about once
 * per second: pending log-in sessions, RADIUS packets kept for duplicate detection, and access
 * decisions keyed by ByteKey. Each collection has its own timeout in seconds. An entry is dropped
 * once its timestamp is older than the current time minus that timeout. If another thread changes
 * a collection during a pass, that pass is abandoned and retried on the next cycle.
 */
package welroren.secsignersigg;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Periodic thread that clears expired entries from memory.
 *
 */
public class ExpiryCleaner extends Thread {

    // ATTRIBUTES ------------------------------------------------------------------------------------------------------

    private HashSet<RadiusPacket> receivedPackets;
    private HashSet<PendingSession> loginSessions;
    private HashMap<ByteKey, AccessDecision> accessDecisions;
    private int packetTimeoutSeconds;
    private int sessionTimeoutSeconds;

    private int decisionTimeoutSeconds;

    // CONSTRUCTOR -----------------------------------------------------------------------------------------------------

    public ExpiryCleaner(HashSet<RadiusPacket> receivedPackets, int packetTimeoutSeconds, HashSet<PendingSession> loginSessions,
            int sessionTimeoutSeconds, HashMap<ByteKey, AccessDecision> accessDecisions, int decisionTimeoutSeconds) {
        this.receivedPackets = receivedPackets;
        this.packetTimeoutSeconds = packetTimeoutSeconds;
        this.loginSessions = loginSessions;
        this.sessionTimeoutSeconds = sessionTimeoutSeconds;
        this.accessDecisions = accessDecisions;
        this.decisionTimeoutSeconds = decisionTimeoutSeconds;
    }

    // MAIN  -----------------------------------------------------------------------------------------------------------

    @Override
    public void run() {
        // The loop has no exit condition, so the thread keeps running until the JVM stops.
        while (true) {

            // Remove expired log-in sessions
            long currentTimeMillis = System.currentTimeMillis();
            // Example: with a 60 second timeout at time 100000 ms, sessions created before 40000
            // ms are removed.
            long dueDate = currentTimeMillis - sessionTimeoutSeconds*1000;
            Iterator<PendingSession> it = loginSessions.iterator();
            try {
                while (it.hasNext()) {
                    PendingSession loginSession = it.next();
                    if (loginSession.getCreatedAt() < dueDate) {
                        Logger.logVerbose("Removed the Windows users \"" + loginSession.getName()
                                + "\" from the list of current log-in sessions due to a time out.");
                        // Removing through the iterator keeps the iteration valid, whereas
                        // removing through the set directly would make the next call to next
                        // throw.
                        it.remove();
                    }
                }
            } catch (ConcurrentModificationException e) {
                // Entries already removed in this pass stay removed, and the rest are checked
                // again on the next cycle.
                Logger.logTrace("Clean-up thread of the current Windows log-in users interrupted. Will continue the clean-up during the next run.");
            }

            // Remove expired RADIUS packets used to determine duplicate requests
            dueDate = currentTimeMillis - packetTimeoutSeconds*1000;
            Iterator<RadiusPacket> it2 = receivedPackets.iterator();
            try {
                while (it2.hasNext()) {
                    RadiusPacket testPacket = it2.next();
                    if (testPacket.getTimestamp() < dueDate) {
                        Logger.logVerbose("Removed a RADIUS packet from the list of received packets for duplicate " +
                                "detection due to a time out.");
                        it2.remove();
                    }
                }
            } catch (ConcurrentModificationException e) {
                Logger.logTrace("Clean-up thread of the received RADIUS packets interrupted. Will continue the clean-up during the next run.");
            }

            //Remove expired RADIUS session decisions
            dueDate = currentTimeMillis - decisionTimeoutSeconds*1000;
            // Iterating the map's value view lets remove() delete the whole key-value entry from
            // the map.
            Iterator<AccessDecision> it3 = accessDecisions.values().iterator();
            try {
                while (it3.hasNext()) {
                    AccessDecision testDecision = it3.next();
                    if (testDecision.getTimestamp() < dueDate) {
                        Logger.logVerbose("Removed a RADIUS access decision from the list due to a time out.");
                        it3.remove();
                    }
                }
            } catch (ConcurrentModificationException e) {
                Logger.logTrace("Clean-up thread of the received RADIUS access decisions interrupted. Will continue the clean-up during the next run.");
            }

            // Sleep 1 second between runs.
            try {
                // The sleep follows the three passes, so the time between passes is one second
                // plus the pass time.
                sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt is only logged and the loop continues, so interrupting does not
                // stop the thread.
                Logger.logWarning("Clean-up thread of the received RADIUS packets interrupted during sleep: " +
                        e.getMessage());
            }

        }
    }
}
