/*
 * Checks that RemoteAddressFilterLogic answers allowRequest from comma-separated allow and deny
 * regular-expression lists, built through the constructor or the fluent builder.
 */
package syrenia.filter.address;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RemoteAddressFilterLogicTest {

    @Test
    void denyWinsOverAllowAndUnmatchedIsDenied() {
        RemoteAddressFilterLogic logic = new RemoteAddressFilterLogic("t", "192\\.0\\.2\\.\\d+, 198\\.51\\.100\\.1", "192\\.0\\.2\\.66");
        assertFalse(logic.allowRequest("192.0.2.66"));
        assertTrue(logic.allowRequest("192.0.2.5"));
        assertTrue(logic.allowRequest("198.51.100.1"));
        assertFalse(logic.allowRequest("203.0.113.1"));
    }

    @Test
    void denyOnlyListLetsTheRestThroughAndNoListsDeny() {
        RemoteAddressFilterLogic denyOnly = new RemoteAddressFilterLogic("t", null, "192\\.0\\.2\\..*");
        assertFalse(denyOnly.allowRequest("192.0.2.1"));
        assertTrue(denyOnly.allowRequest("203.0.113.1"));
        // A blank allow list with no deny list refuses the address.
        assertFalse(new RemoteAddressFilterLogic("t", " ", null).allowRequest("203.0.113.1"));
    }

    @Test
    void badPatternAndChangeAfterCompleteAreRefused() {
        // The unclosed group cannot compile, which the constructor reports as
        // IllegalArgumentException; after complete() the builder refuses further changes.
        assertThrows(IllegalArgumentException.class, () -> new RemoteAddressFilterLogic("t", "192.0.2.(", null));
        RemoteAddressFilterLogic logic = new RemoteAddressFilterLogic().id("t").allow("x").complete();
        assertThrows(IllegalStateException.class, () -> logic.deny("y"));
    }
}
