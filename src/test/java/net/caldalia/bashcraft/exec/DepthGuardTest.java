/*
 * Checks that nested scopes are capped at the given depth and freed on close, and how the spent
 * count carries through nesting.
 */
package net.caldalia.bashcraft.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DepthGuardTest {

    @Test
    void depthIsLimitedAndGivenBackOnClose() {
        try (DepthGuard.Scope outer = DepthGuard.enter(2).orElseThrow()) {
            try (DepthGuard.Scope inner = DepthGuard.enter(2).orElseThrow()) {
                // Two scopes are open against a limit of 2, so a third is refused; once the inner
                // one closes, one more fits again.
                assertTrue(DepthGuard.enter(2).isEmpty());
            }
            DepthGuard.enter(2).orElseThrow().close();
        }
        assertTrue(DepthGuard.enter(0).isEmpty());
    }

    @Test
    void budgetStartsFreshOnlyAtTheOutermostEntry() {
        try (DepthGuard.Scope outer = DepthGuard.enter(5).orElseThrow()) {
            // Traced through these calls, each spend adds one while the count is below its
            // argument: 0 goes to 1, then 1 to 2, and then 2 is refused and stays 2.
            assertTrue(DepthGuard.spend(2));
            try (DepthGuard.Scope inner = DepthGuard.enter(5).orElseThrow()) {
                assertTrue(DepthGuard.spend(2));
                assertFalse(DepthGuard.spend(2));
            }
            assertEquals(2, DepthGuard.spent());
        }
        try (DepthGuard.Scope again = DepthGuard.enter(5).orElseThrow()) {
            assertEquals(0, DepthGuard.spent());
        }
    }

    @Test
    void aWokenJobKeepsWhatItSpent() {
        try (DepthGuard.Scope woken = DepthGuard.enter(5, 7).orElseThrow()) {
            try (DepthGuard.Scope inner = DepthGuard.enter(5, 100).orElseThrow()) {
                // Only the outermost enter sets the starting count, so 7 stays and the inner 100
                // is ignored.
                assertEquals(7, DepthGuard.spent());
            }
            assertTrue(DepthGuard.spend(8));
            assertFalse(DepthGuard.spend(8));
            assertEquals(8, DepthGuard.spent());
        }
    }
}
