/*
 * Collects Content-Security-Policy directives and their sources, then renders them as one header
 * value. Each add method funnels into the same map and creates a directive's set on first use. As
 * a result, directives keep the order in which they were first added, and each source appears once
 * per directive, in first-added order. Null directives and null source collections are ignored,
 * and every add returns the builder for chaining.
 */
package welroren.secsignersigg;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ContentSecurityPolicyBuilder {

	/**
	 * Example: addSelf("script-src") followed by addSources("script-src", "'self'", "data:")
	 * leaves one entry, script-src with 'self' and data:, because the set drops the repeated
	 * 'self'.
	 */
	private final Map<String, Set<String>> directives = new LinkedHashMap<>();
	
	public ContentSecurityPolicyBuilder addSelf(final String directive) {
		
		if (directive == null) return this;
		
		directives.computeIfAbsent(directive, k -> new LinkedHashSet<>()).add("'self'");
		return this;
		
	}
	
	public ContentSecurityPolicyBuilder addDirective(NamedSet namedSet) {

		if (namedSet != null) {
			addSourceValues(namedSet.getName(), namedSet.getValues());
		}
		
		return this;
	}
	
    public ContentSecurityPolicyBuilder addSource(String directive, String source) {

    	if (directive == null || source == null) return this;
    	
    	return addSourceValues(directive, Collections.singleton(source));
    }

    public ContentSecurityPolicyBuilder addSources(String directive, String... sources) {
    	
    	if (directive == null || sources == null) return this;
    	
    	return addSourceValues(directive, Arrays.asList(sources));
    }
    
    public ContentSecurityPolicyBuilder addSourceValues(String directive, Collection<String> sources) {
    	
    	if (directive == null || sources == null) return this;
    	
		directives.computeIfAbsent(directive, k -> new LinkedHashSet<>()).addAll(sources);

        return this;
        
    }

    public ContentSecurityPolicyBuilder addDirectives(List<NamedSet> directives) {
        
    	if (CollectionUtils.isNotEmpty(directives)) {
    		directives.forEach(d -> this.directives.computeIfAbsent(d.getName(), k -> new LinkedHashSet<>()).addAll(d.getValues()));
        }
        
        return this;
    }
	
    public List<NamedSet> getDirectives() {
        
    	return directives.entrySet().stream()
            .map(entry -> new NamedSet(entry.getKey(), entry.getValue()))
            .collect(Collectors.toList());
    }
    
	public String toHeaderString() {
		
		// Directives are joined with "; ". An empty builder gives an empty string, because joining
		// an empty stream yields no text.
		return directives.entrySet().stream()
            .map(entry -> NamedSet.toDisplayString(entry.getKey(), entry.getValue()))
            .collect(Collectors.joining("; "));
	}

	public boolean isEmpty () {
	
		return directives.isEmpty();
		
	}

}
