/*
 * Gathers per-handler request latencies and renders a Prometheus-style text page that also reports
 * JVM, operating system, memory and database pool figures. record routes each observation by
 * handler name to a HandlerStats, creating it on first use, and HandlerStats in turn routes it by
 * method to a LatencyHistogram. toPrometheusText reads JVM and OS values fresh on each call, walks
 * the pools from the ConnectionManager singleton once per pool metric family, and appends the
 * handler histograms last.
 */
package welroren.secsignersigg;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.HashMap;
import java.util.Iterator;

// The MetricsRegistry collects metrics, and generates prometheus output
public class MetricsRegistry {
    /**
     * Maps handler name to its stats; record adds entries and nothing in this class removes them.
     */
    private HashMap<String, HandlerStats> handlers = new HashMap<String, HandlerStats>();

    public void record(final String handler, final String method, long milliseconds) {
        // The first lookup is done without the lock, so a handler that already exists is found
        // without synchronizing; the lock is taken only when the handler looks new.
        HandlerStats h = handlers.get(handler);
        if (null == h) {
            synchronized (handlers) {
                // The lookup is repeated under the lock because another thread may have created
                // the entry between the unlocked check and taking the lock. Without this second
                // lookup, two threads could each put a HandlerStats, and the latencies recorded
                // into the replaced one would be lost.
                h = handlers.get(handler);
                if (null == h) {
                    h = new HandlerStats(handler);
                    handlers.put(handler, h);
                }
            }
        }

        // Recording happens outside the registry lock; HandlerStats takes its own lock only to
        // find or create the histogram for the method.
        h.record(method, milliseconds);
    }

    // Generate prometheus text output for all metrics.
    public String toPrometheusText() {
        // Each section below is a HELP line, a TYPE line, then one or more samples, following the
        // Prometheus text exposition format.
        final StringBuilder b = new StringBuilder();

        // Show secPKI version
        b.append("# HELP secpki_version_info SecPKI version.\n");
        b.append("# TYPE secpki_version_info gauge\n");
        b.append("secpki_version_info{secpki_version=\"");
        // Only the major release goes into the label; the sample value is the constant 1, and the
        // information lives in the label.
        b.append(SecSignerVersion.getMajorRelease());
        b.append("\"} 1\n");

        // Show Java version
        b.append("# HELP secpki_java_info SecPKI Java environment.\n");
        b.append("# TYPE secpki_java_info gauge\n");
        b.append("secpki_java_info{java_vm_vendor=\"");
        // System.getProperty returns null for an unset key, and StringBuilder.append then writes
        // the text null into the label.
        b.append(System.getProperty("java.vm.vendor"));
        b.append("\", java_vm_name=\"");
        b.append(System.getProperty("java.vm.name"));
        b.append("\", java_vm_version=\"");
        b.append(System.getProperty("java.vm.version"));
        b.append("\", java_runtime_version=\"");
        b.append(System.getProperty("java.runtime.version"));
        b.append("\", java_vm_specification_vendor=\"");
        b.append(System.getProperty("java.vm.specification.vendor"));
        b.append("\"} 1\n");

        // Show OS Information
        b.append("# HELP secpki_os_info SecPKI operating system environment.\n");
        b.append("# TYPE secpki_os_info gauge\n");
        b.append("secpki_os_info{os_name=\"");
        b.append(System.getProperty("os.name"));
        b.append("\", os_arch=\"");
        b.append(System.getProperty("os.arch"));
        b.append("\", os_version=\"");
        b.append(System.getProperty("os.version"));
        b.append("\"} 1\n");

        // List Memory Info
        final Runtime runtime = Runtime.getRuntime();

        b.append("# HELP secpki_free_mem SecPKI free memory.\n");
        b.append("# TYPE secpki_free_mem gauge\n");
        b.append("secpki_free_mem ");
        // Runtime figures are in bytes: freeMemory and totalMemory describe the current heap,
        // while maxMemory is the most the JVM will try to use and is Long.MAX_VALUE when there is
        // no limit.
        b.append(runtime.freeMemory());
        b.append("\n");

        b.append("# HELP secpki_total_mem SecPKI total memory.\n");
        b.append("# TYPE secpki_total_mem gauge\n");
        b.append("secpki_total_mem ");
        b.append(runtime.totalMemory());
        b.append("\n");

        b.append("# HELP secpki_max_mem SecPKI maximum memory.\n");
        b.append("# TYPE secpki_max_mem gauge\n");
        b.append("secpki_max_mem ");
        b.append(runtime.maxMemory());
        b.append("\n");

        final MemoryMXBean mem = ManagementFactory.getMemoryMXBean();
        // Heap and non-heap figures come from the memory MXBean; getMax and getInit can return -1
        // when undefined, and that -1 is written as is.
        final MemoryUsage heap = mem.getHeapMemoryUsage();

        b.append("# HELP secpki_heap_mem_committed SecPKI committed heap memory.\n");
        b.append("# TYPE secpki_heap_mem_committed gauge\n");
        b.append("secpki_heap_mem_committed ");
        b.append(heap.getCommitted());
        b.append("\n");

        b.append("# HELP secpki_heap_mem_init SecPKI initial heap memory.\n");
        b.append("# TYPE secpki_heap_mem_init gauge\n");
        b.append("secpki_heap_mem_init ");
        b.append(heap.getInit());
        b.append("\n");

        b.append("# HELP secpki_heap_mem_max SecPKI maximum heap memory.\n");
        b.append("# TYPE secpki_heap_mem_max gauge\n");
        b.append("secpki_heap_mem_max ");
        b.append(heap.getMax());
        b.append("\n");

        b.append("# HELP secpki_heap_mem_used SecPKI used heap memory.\n");
        b.append("# TYPE secpki_heap_mem_used gauge\n");
        b.append("secpki_heap_mem_used ");
        b.append(heap.getUsed());
        b.append("\n");

        final MemoryUsage heapNon = mem.getNonHeapMemoryUsage();

        b.append("# HELP secpki_non_heap_mem_committed SecPKI committed heap memory.\n");
        b.append("# TYPE secpki_non_heap_mem_committed gauge\n");
        b.append("secpki_non_heap_mem_committed ");
        b.append(heapNon.getCommitted());
        b.append("\n");

        b.append("# HELP secpki_non_heap_mem_init SecPKI initial non-heap memory.\n");
        b.append("# TYPE secpki_non_heap_mem_init gauge\n");
        b.append("secpki_non_heap_mem_init ");
        b.append(heapNon.getInit());
        b.append("\n");

        b.append("# HELP secpki_non_heap_mem_max SecPKI maximum non-heap memory.\n");
        b.append("# TYPE secpki_non_heap_mem_max gauge\n");
        b.append("secpki_non_heap_mem_max ");
        b.append(heapNon.getMax());
        b.append("\n");

        b.append("# HELP secpki_non_heap_mem_used SecPKI used non-heap memory.\n");
        b.append("# TYPE secpki_non_heap_mem_used gauge\n");
        b.append("secpki_non_heap_mem_used ");
        b.append(heapNon.getUsed());
        b.append("\n");

        // Show hardware
        b.append("# HELP secpki_cpu_count SecPKI available processors.\n");
        b.append("# TYPE secpki_cpu_count gauge\n");
        b.append("secpki_cpu_count ");
        b.append(runtime.availableProcessors());
        b.append("\n");

        // Show system load
        b.append("# HELP secpki_system_load_avg SecPKI OS load average\n");
        b.append("# TYPE secpki_system_load_avg gauge\n");
        b.append("secpki_system_load_avg ");
        // getSystemLoadAverage returns a negative value where the platform cannot provide a load
        // average, and that value is printed unchanged.
        b.append(ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage());
        b.append("\n");

        // Show the status of the database connection pools
        b.append("# HELP secpki_db_conn_counter SecPKI active database connections.\n");
        b.append("# TYPE secpki_db_conn_counter gauge\n");

        // Each pool metric family fetches a fresh iterator, because an iterator is used up after
        // one pass; the pools are walked again for the waiting and maximum families.
        final Iterator<ConnectionPool> pools = ConnectionManager.getInstance().getPools();

        while (pools.hasNext()) {

                final ConnectionPool cp = pools.next();
                final String poolIdentificator = cp.getAlias();
                b.append("secpki_db_conn_count{pool=\"");
                b.append(poolIdentificator);
                b.append("\"} ");
                // One sample per pool, labelled with the pool alias, carrying the number of
                // connections currently in use.
                b.append(cp.getActiveCount()); // get db connection counter
                b.append("\n");
        }

        b.append("# HELP secpki_db_conn_threads_waiting_count SecPKI threads waiting to get a database connection.\n");
        b.append("# TYPE secpki_db_conn_threads_waiting_count gauge\n");

        final Iterator<ConnectionPool> poolsW = ConnectionManager.getInstance().getPools();

        while (poolsW.hasNext()) {

            final ConnectionPool cp = poolsW.next();
            final String poolIdentificator = cp.getAlias();
            b.append("secpki_db_conn_threads_waiting_count{pool=\"");
            b.append(poolIdentificator);
            b.append("\"} ");
            // The number of threads currently blocked waiting for a connection from this pool.
            b.append(cp.getWaitingThreadCount());
            b.append("\n");
        }

        b.append("# HELP secpki_db_conn_max SecPKI configured maximum allowed database connections.\n");
        b.append("# TYPE secpki_db_conn_max gauge\n");

        final Iterator<ConnectionPool> poolsMax = ConnectionManager.getInstance().getPools();

        while (poolsMax.hasNext()) {

            final ConnectionPool cp = poolsMax.next();
            final String poolIdentificator = cp.getAlias();
            b.append("secpki_db_conn_max{pool=\"");
            b.append(poolIdentificator);
            b.append("\"} ");
            // The configured ceiling of the pool, which lets a reader compare it with the active
            // count above.
            b.append(cp.getMaxConnections());
            b.append("\n");
        }


        b.append("# HELP secpki_http_request_duration_seconds Histogram of latencies for HTTP requests.\n");
        b.append("# TYPE secpki_http_request_duration_seconds histogram\n");

        // Each HandlerStats hands this prefix to every one of its histograms, which append bucket,
        // sum and count to it to form the full series names.
        final String hist = "secpki_http_request_duration_seconds_";
	for (HandlerStats h : handlers.values()) {
	  h.appendTo(hist, b);
	}

        return b.toString();
    }
}
