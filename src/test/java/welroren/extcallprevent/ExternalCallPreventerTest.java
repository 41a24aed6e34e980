package welroren.extcallprevent;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * A native wrapper may only be used by the welroren packages: the check looks at the caller of
 * the method that creates the preventer.
 */
class ExternalCallPreventerTest {

    /** Stands for a wrapper such as CtApi.createCtApi. */
    private static void wrapper() {
        // The preventer checks the caller of this method, so it has to be created one call deeper
        // than the code being checked.
        new ExternalCallPreventer();
    }

    @Test
    void ownCallersPassOthersAreRefused() {
        // The caller of wrapper() is this test class.
        assertDoesNotThrow(() -> wrapper());
        // Created here, the checked caller is the test framework.
        assertThrows(SecurityException.class, ExternalCallPreventer::new);
    }
}
