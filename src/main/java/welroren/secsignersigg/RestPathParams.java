package welroren.secsignersigg;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Gives access to the positional REST path segments and the query parameters of a request.<br>
 * Use {@link #getPathSegment(int)} for positional REST path arguments and {@link #getOptionalParameter(String)} for query parameters.
 * 
 */
public class RestPathParams extends RequestTarget
{
    private List<String> pathSegments;

    private Set<String> pathSegmentSet;

    private String apiName;

    Map<String, Object> parameters;

    public RestPathParams(RequestTarget target)
    {
        super(target.getPath(), target.getQuery());
        parameters = Url.parseQuery(target.getQuery());
    }

    @Override
    protected void parseSegments()
    {
        // The parent parses first; this class's fields are then filled once, and later calls
        // return early once pathSegments is set.
        super.parseSegments();
        if (pathSegments != null)
            return;
        // Empty defaults mean non-REST or too-short paths give no segments instead of null fields.
        pathSegments = Collections.emptyList();
        pathSegmentSet = Collections.emptySet();

        if (!this.isRestPath())
            return;

        String pathPattern = RestRequestResolver.stripBasePath(this.getPath());
        String[] pathComponents = StringUtil.splitOnChar(pathPattern, '/');
        // At least two components are needed: the API name and one segment. Otherwise no segments
        // remain and apiName stays null.
        if (pathComponents == null || pathComponents.length <= 1)
            return;

        // For "ui/x/seg", "x" becomes the API name and segments start at "seg"; otherwise the
        // first component is the API name.
        int apiSliceStart = 1;
        // paths below "ui" have one more segment in front of the API name:
        if (pathComponents[0].equals("ui"))
        {
            apiSliceStart++;
        }

        apiName = pathComponents[apiSliceStart - 1];
        pathSegments = CollectionUtils.listOf(Arrays.copyOfRange(pathComponents, apiSliceStart, pathComponents.length));
        pathSegmentSet = new HashSet<>(pathSegments);
    }

    /**
     * Returns all positional REST path segments as an unmodifiable list.
     * 
     * @return positional path segments after the API segment, empty if no additional path parameters exist
     */
    public List<String> getPathSegments()
    {
        // Wrapping is done on each call; callers must not rely on changing the returned list.
        return Collections.unmodifiableList(pathSegments);
    }

    /**
     * Returns whether positional REST path segments are available.
     * 
     * @return {@code true} if at least one positional REST path segment exists
     */
    public boolean hasPathSegments()
    {
        return !pathSegments.isEmpty();
    }

    /**
     * Returns the number of positional REST path segments.
     * 
     * @return count of positional REST path segments
     */
    public int getPathSegmentCount()
    {
        return pathSegments.size();
    }

    /**
     * Returns the positional REST path segment at {@code index}.
     * 
     * @param index
     *            zero-based position, where zero is the segment after the API name
     * @return path segment at {@code index} or {@code null} if {@code index} is outside the available range
     */
    public String getPathSegment(final int index)
    {
        // Out of range indices return null rather than throwing.
        if (index < 0 || index >= pathSegments.size())
            return null;

        return pathSegments.get(index);
    }

    /**
     * Returns the positional REST path segment at {@code index} as integer value.
     * 
     * @param index
     *            zero-based position, where zero is the segment after the API name
     * @return path segment as integer or {@code null} if it is missing or not numeric
     */
    public Integer getPathSegmentAsInteger(final int index)
    {
        String pathSegment = getPathSegment(index);
        if (pathSegment == null)
        {
            return null;
        }

        try
        {
            // Input failing isInteger returns null with a trace; values that pass but exceed the
            // range still throw inside valueOf and are logged then returned as null.
            if (!StringUtil.isInteger(pathSegment))
            {
                Logger.logTrace("REST path parameter '" + pathSegment + "' at index " + index + " is not numeric. Return null as Integer value.");
                return null;
            }

            return Integer.valueOf(pathSegment);
        }
        catch (Exception e)
        {
            Logger.logException(e);
            return null;
        }
    }

    /**
     * Returns the positional REST path segment at {@code index} as long value.
     * 
     * @param index
     *            zero-based position, where zero is the segment after the API name
     * @return path segment as long or {@code null} if it is missing or not numeric
     */
    public Long getPathSegmentAsLong(final int index)
    {
        String pathSegment = getPathSegment(index);
        if (pathSegment == null)
        {
            return null;
        }

        try
        {
            if (!StringUtil.isInteger(pathSegment))
            {
                Logger.logTrace("REST path parameter '" + pathSegment + "' at index " + index + " is not numeric. Return null as Long value.");
                return null;
            }

            return Long.valueOf(pathSegment);
        }
        catch (Exception e)
        {
            Logger.logException(e);
            return null;
        }
    }

    /**
     * Returns optional endpoint-specific command data. Prefer {@link #getSegment(String)} for named REST path arguments.
     * 
     * @param key
     *            parameter key
     * @return parameter or empty optional
     */
    public Optional<Object> getOptionalParameter(final String key)
    {
        return Optional.ofNullable(parameters.get(key));
    }

    /**
     * Checks whether any of the supplied path segments is present.
     * 
     * @param values
     *            possible path segments
     * @return {@code true} if at least one path segment matches
     */
    public boolean containsAnySegment(final String... values)
    {
        for (String value : values)
        {
            if (pathSegmentSet.contains(value))
                return true;
        }
        return false;
    }

    /**
     * Finds the first path segment that matches one of the supplied values.
     * 
     * @param values
     *            possible path segments
     * @return the matching value or {@code null}
     */
    public String findFirstSegment(final String... values)
    {
        for (String value : values)
        {
            if (pathSegmentSet.contains(value))
                return value;
        }
        return null;
    }

    /**
     * Checks whether the segment at {@code index} equals the supplied value.
     * 
     * @param index
     *            zero-based path segment index
     * @param value
     *            expected value
     * @return {@code true} if the segment equals the value
     */
    public boolean isPathSegmentEqual(final int index, final String value)
    {
        // A null value throws; a missing segment compares unequal.
        return Objects.requireNonNull(value, "Cannot check if path components is equal. Given value is null.").equals(getPathSegment(index));
    }
    
    /**
     * Returns a named REST path parameter according to the existing endpoint convention.
     * 
     * @param key
     *            path segment name
     * @return path segment value or {@code null}
     */
    public String getPathParam(final String key)
    {
        return getSegment(key);
    }
    
    /**
     * Returns a named REST path parameter as long value.
     * 
     * @param key
     *            path segment name
     * @return path segment value as long or {@code null}
     */
    public Long getPathParamAsLong(final String key)
    {
        String value = getPathParam(key);
        if (value == null)
        {
            return null;
        }

        try
        {
            if (!StringUtil.isInteger(value))
            {
                Logger.logTrace("REST path parameter value '" + value + "' for path '" + key + "' is not numeric. Return null as Long value.");
                return null;
            }

            return Long.valueOf(value);
        }
        catch (Exception e)
        {
            Logger.logException(e);
            return null;
        }
    }
    
    /**
     * Returns a named REST path parameter as int value.
     * 
     * @param key
     *            path segment name
     * @return path segment value as int or {@code null}
     */
    public Integer getPathParamAsInteger(final String key)
    {
        String value = getPathParam(key);
        if (value == null)
        {
            return null;
        }

        try
        {
            if (!StringUtil.isInteger(value))
            {
                Logger.logTrace("REST path parameter value '" + value + "' for path '" + key + "' is not numeric. Return null as Integer value.");
                return null;
            }

            return Integer.valueOf(value);
        }
        catch (Exception e)
        {
            Logger.logException(e);
            return null;
        }
    }
    
    /**
     * Clears existing path segments.<br>
     */
    public void clearPathSegments()
    {
        // Clearing only non-empty collections avoids the unmodifiable empty defaults, whose clear
        // would throw.
        if (CollectionUtils.size(pathSegments) > 0)
        {
            pathSegments.clear();
        }
        
        if (CollectionUtils.size(pathSegmentSet) > 0)
        {
            pathSegmentSet.clear();
        }
        
    }
    
}
