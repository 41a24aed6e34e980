/*
 * Accumulates latency observations in milliseconds for one handler and method pair into cumulative
 * bucket counters, a running count and a running sum. It writes them out as text lines in
 * histogram exposition form, with bucket bounds in seconds. observe may be called from many
 * threads at once because each counter is an AtomicLong, and appendTo reads the counters and
 * formats them under a metric-name prefix supplied by the caller.
 */
package welroren.secsignersigg;

import java.util.concurrent.atomic.AtomicLong;

public class LatencyHistogram {
    private final String handler;
    private final String method;
    /**
     * Buckets are cumulative: each one counts every observation below its bound, so one call to
     * observe usually increments several of them.
     */
    private AtomicLong bucketUnder100ms = new AtomicLong();
    private AtomicLong bucketUnder200ms = new AtomicLong();
    private AtomicLong bucketUnder400ms = new AtomicLong();
    private AtomicLong bucketUnder1s = new AtomicLong();
    private AtomicLong bucketUnder2s = new AtomicLong();
    private AtomicLong bucketUnder4s = new AtomicLong();
    private AtomicLong bucketUnder8s = new AtomicLong();
    private AtomicLong bucketUnder15s = new AtomicLong();
    private AtomicLong bucketUnder30s = new AtomicLong();
    private AtomicLong bucketUnder60s = new AtomicLong();
    private AtomicLong bucketUnder120s = new AtomicLong();
    private AtomicLong count = new AtomicLong();
    private AtomicLong sum = new AtomicLong();

    LatencyHistogram(String handler, String method) {
      this.handler = handler;
      this.method = method;
    }

    public void observe(long milliseconds) {
        // The tests are independent ifs rather than else-if, which gives the cumulative counts;
        // for example, 350 ms fails the 100 ms and 200 ms tests and increments the 400 ms bucket
        // and the eight larger ones, nine buckets in all.
        if (milliseconds < 100L) {
            bucketUnder100ms.incrementAndGet();
        }
        if (milliseconds < 200L) {
            bucketUnder200ms.incrementAndGet();
        }
        if (milliseconds < 400L) {
            bucketUnder400ms.incrementAndGet();
        }
        if (milliseconds < 1000L) {
            bucketUnder1s.incrementAndGet();
        }
        if (milliseconds < 2000L) {
            bucketUnder2s.incrementAndGet();
        }
        if (milliseconds < 4000L) {
            bucketUnder4s.incrementAndGet();
        }
        if (milliseconds < 8000L) {
            bucketUnder8s.incrementAndGet();
        }
        if (milliseconds < 15000L) {
            bucketUnder15s.incrementAndGet();
        }
        if (milliseconds < 30000L) {
            bucketUnder30s.incrementAndGet();
        }
        if (milliseconds < 60000L) {
            bucketUnder60s.incrementAndGet();
        }
        if (milliseconds < 120000L) {
            bucketUnder120s.incrementAndGet();
        }
        // Observations of 120 000 ms or more touch no bucket and show up only in count and sum,
        // which the +Inf line reports.
        count.incrementAndGet();
        sum.addAndGet(milliseconds);
    }

    /**
     * Writes one line of the form prefix, then bucket{handler,method,le}, then the value; le is
     * the bucket's upper bound in seconds, passed as text.
     */
    private final void appendBucket(String prefix, long v, String le, StringBuilder sb) {
      sb.append(prefix);
      sb.append("bucket{handler=\"");
      sb.append(handler);
      sb.append("\",method=\"");
      sb.append(method);
      sb.append("\",le=\"");
      sb.append(le);
      sb.append("\"} ");
      sb.append(v);
      sb.append("\n");
    }

    public void appendTo(String prefix, StringBuilder sb) {
      // each stat is atomic, so we don't need any synchronization
      long v100ms = bucketUnder100ms.get();
      long v200ms = bucketUnder200ms.get();
      long v400ms = bucketUnder400ms.get();
      long v1s = bucketUnder1s.get();
      long v2s = bucketUnder2s.get();
      long v4s = bucketUnder4s.get();
      long v8s = bucketUnder8s.get();
      long v15s = bucketUnder15s.get();
      long v30s = bucketUnder30s.get();
      long v60s = bucketUnder60s.get();
      long v120s = bucketUnder120s.get();
      long vCount = count.get();
      appendBucket(prefix, v100ms, "0.1", sb);
      appendBucket(prefix, v200ms, "0.2", sb);
      appendBucket(prefix, v400ms, "0.4", sb);
      appendBucket(prefix, v1s, "1", sb);
      appendBucket(prefix, v2s, "2", sb);
      appendBucket(prefix, v4s, "4", sb);
      appendBucket(prefix, v8s, "8", sb);
      appendBucket(prefix, v15s, "15", sb);
      appendBucket(prefix, v30s, "30", sb);
      appendBucket(prefix, v60s, "60", sb);
      appendBucket(prefix, v120s, "120", sb);
      // The +Inf bucket reuses the total count, since every observation falls below infinity.
      appendBucket(prefix, vCount, "+Inf", sb);

      sb.append(prefix);
      sb.append("sum{handler=\"");
      sb.append(handler);
      sb.append("\",method=\"");
      sb.append(method);
      sb.append("\"} ");
      // Sum is kept in milliseconds and divided by 1000.0 only here, so 1500 ms of total latency
      // prints as 1.5, matching the seconds used in the le labels.
      sb.append(sum.get()/1000.0); // in seconds
      sb.append("\n");

      sb.append(prefix);
      sb.append("count{handler=\"");
      sb.append(handler);
      sb.append("\",method=\"");
      sb.append(method);
      sb.append("\"} ");
      sb.append(vCount);
      sb.append("\n");
    }

}
