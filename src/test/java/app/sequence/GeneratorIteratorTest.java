/*
 * Checks that GeneratorIterator stops once the step function returns null.
 */
package app.sequence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class GeneratorIteratorTest {
    @Test
    public void aNullStepEndsTheIteration() {
        // Seed 1 steps to 2; 2 fails v < 2, so the following step yields null and iteration ends
        // after two values.
        GeneratorIterator it = new GeneratorIterator(new GeneratorSequence(() -> 1, v -> (Integer) v < 2 ? (Integer) v + 1 : null));
        assertEquals(1, it.next());
        assertEquals(2, it.next());
        assertFalse(it.hasNext());
    }
}
