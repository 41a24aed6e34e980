/*
 * Builds RestPathParams from a path and a query and checks how path segments after the resource
 * name and query parameters are read by index and by key. Segments that are missing or cannot be
 * parsed give null instead of an error.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * The path parameters of a REST URL, which the REST requests read by index: they follow the
 * resource name after the API version.
 */
class RestPathParamsTest {

    private static RestPathParams params(String path, String query) {
        return new RestPathParams(new RequestTarget(path, query));
    }

    @Test
    void segmentsFollowTheResourceName() {
        // Segments are counted from right after "OidcClient", so "12" is index 0.
        RestPathParams p = params("rest/v1/OidcClient/12/recreateSecret", "add=true");
        assertEquals(List.of("12", "recreateSecret"), p.getPathSegments());
        assertEquals(Long.valueOf(12), p.getPathSegmentAsLong(0));
        assertEquals(Optional.of("true"), p.getOptionalParameter("add"));
    }

    @Test
    void queryValuesKeepTheirEqualsSignsAndRepeatedKeysAllTheirValues() {
        // Only the first '=' separates key from value, so "YWJj==" stays whole. A repeated key
        // gives a list instead of a single string.
        RestPathParams p = params("rest/v1/OidcClient", "state=YWJj==&id=1&id=2");
        assertEquals(Optional.of("YWJj=="), p.getOptionalParameter("state"));
        assertEquals(Optional.of(List.of("1", "2")), p.getOptionalParameter("id"));
    }

    @Test
    void uiPathsHaveOneMoreSegmentBeforeTheResource() {
        // Here the resource name comes after "v1/ui", and the segments start after it.
        RestPathParams p = params("rest/signatureportal/v1/ui/SPTemplate/5", null);
        assertEquals(List.of("5"), p.getPathSegments());
    }

    @Test
    void listRequestsHaveNoSegments() {
        assertFalse(params("rest/v1/OidcClient", null).hasPathSegments());
        // A path outside "rest/" has no segments at all.
        assertFalse(params("index.html", null).hasPathSegments());
    }

    @Test
    void unparsableOrMissingSegmentsGiveNull() {
        RestPathParams p = params("rest/v1/OidcClient/abc", null);
        // "abc" is not a number, so it gives null instead of an exception. Index 1 is past the
        // only segment.
        assertNull(p.getPathSegmentAsLong(0));
        assertNull(p.getPathSegment(1));
        // True as soon as any one of the given names is among the segments.
        assertTrue(p.containsAnySegment("x", "abc"));
    }
}
