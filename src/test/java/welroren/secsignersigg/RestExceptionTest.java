package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The error answer of a REST request: HTTP statuses pass through, application result codes are
 * answered with a server error, except the codes with their own status.
 */
class RestExceptionTest {

    @Test
    void httpStatusesAreAnsweredAsGiven() {
        assertEquals(404, new RestException("not found", 404).getHttpStatus());
        // A cause does not change the status that was given.
        assertEquals(403, new RestException("forbidden", 403, new IllegalStateException()).getHttpStatus());
    }

    @Test
    void applicationCodesBecomeServerErrorsUnlessMapped() {
        // An application code lies outside the HTTP range. It is kept as the code, and the answer
        // is 500.
        RestException signingFailed = new RestException("Cannot insert signature", 6900003, new String[] {"io"});
        assertEquals(500, signingFailed.getHttpStatus());
        assertEquals(6900003, signingFailed.getCode());
        // This code has a status of its own, so it is not answered with 500.
        assertEquals(409, new RestException("session exists", 2000006).getHttpStatus());
        // Without any code, the answer is a server error.
        assertEquals(500, new RestException("no code").getHttpStatus());
    }

    @Test
    void messageCarriesTheCause() {
        RestException e = new RestException("Save failed", new IllegalStateException("disk full"));
        // The cause's message is appended after ": ".
        assertEquals("Save failed: disk full", e.getMessage());
    }
}
