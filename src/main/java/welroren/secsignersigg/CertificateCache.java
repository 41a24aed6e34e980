/*
 * Holds one certificate map per org id and calls the loader only when that id has no entry yet;
 * entries are never removed.
 */
package welroren.secsignersigg;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class CertificateCache {
    private final Map<Long, Map<String, Object>> entries = new ConcurrentHashMap<>();

    public Map<String, Object> getOrLoad(Long key, Function<Long, Map<String, Object>> loader) {
        return entries.computeIfAbsent(key, loader);
    }
}
