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
        LatencyHistogram h;
        // The get and the check are both done under the lock, which keeps two racing threads
        // from creating separate histograms for one method.
        synchronized (histograms) {
          h = histograms.get(method);
          if (null == h) {
            h = new LatencyHistogram(handler, method);
            histograms.put(method, h);
          }
        }
        h.observe(latency);
    }

    public void appendTo(String prefix, StringBuilder sb) {
      // Iterates under the lock, so it cannot run at the same time as a put from record on the same
      // map.
      synchronized (histograms) {
        for (LatencyHistogram h : histograms.values()) {
          h.appendTo(prefix, sb);
        }
      }
    }
}
