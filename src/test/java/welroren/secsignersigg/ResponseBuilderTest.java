/*
 * Builds HTTP response headers with ResponseBuilder and checks the status line, length, cookies,
 * caching headers and the empty line that ends the header.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The header of the web server's answers: error answers, cached files and streamed content.
 */
class ResponseBuilderTest {

    @Test
    void errorAnswerHasStatusLengthAndCookies() {
        String header = new ResponseBuilder().status(405).serverName("SecSign").contentType("application/json")
                .length(12).cookies(List.of(new Cookie("sid", "abc"))).build();
        assertTrue(header.startsWith("HTTP/1.1 405 Method Not Allowed\r\n"));
        assertTrue(header.contains("Content-Length: 12\r\n"));
        assertTrue(header.contains("Set-Cookie: sid=abc"));
        // Error answers are marked as not to be stored, even though cacheable was not set.
        assertTrue(header.contains("Cache-Control: no-store\r\n"));
        assertTrue(header.endsWith("\r\n\r\n"));
    }

    @Test
    void notModifiedAnswerCarriesNoBodyHeaders() {
        // The content has 3 bytes, yet status 304 leaves Content-Length out. The ETag is quoted
        // and revalidation gives no-cache.
        String header = ResponseBuilder.of(new DocumentContent(new byte[] {1, 2, 3}, "app.css"))
                .cacheable(true).etag("v1").revalidate(true).status(304).build();
        assertTrue(header.startsWith("HTTP/1.1 304 Not Modified"));
        assertFalse(header.contains("Content-Length"));
        assertTrue(header.contains("ETag: \"v1\""));
        assertTrue(header.contains("Cache-Control: no-cache"));
    }

    @Test
    void unknownLengthIsNotSent() {
        // A length of -1 stands for an unknown length, so the 4 bytes given do not produce a
        // Content-Length.
        assertFalse(ResponseBuilder.fromBytes(new byte[4]).length(-1).build().contains("Content-Length"));
    }
}
