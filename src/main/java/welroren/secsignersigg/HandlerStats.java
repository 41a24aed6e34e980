package welroren.secsignersigg;

import java.util.HashMap;

/**
 * Keeps one histogram per method name for a single handler, created lazily on first use.
 */
public class HandlerStats {
    private HashMap<String, LatencyHistogram> histograms = new HashMap<String, LatencyHistogram>();
    private final String handler;

    HandlerStats(String handler) {
        this.handler = handler;
    }

    public void record(String method, long latency) {
        LatencyHistogram h = histograms.get(method);
        // The first get is unlocked, and the double check inside the lock keeps two racing threads
        // from creating separate histograms for one method.
        if (null == h) {
          synchronized (histograms) {
            h = histograms.get(method);
            if (null == h) {
              h = new LatencyHistogram(handler, method);
              histograms.put(method, h);
            }
          }
        }
        h.observe(latency);
    }

    public void appendTo(String prefix, StringBuilder sb) {
      // Iterates without the lock, so it can run at the same time as a put from record on the same
      // map.
      for (LatencyHistogram h : histograms.values()) {
        h.appendTo(prefix, sb);
      }
    }
}
