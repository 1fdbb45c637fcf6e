/*
 * Checks that a sequence made from an iterator can be walked only once, because the iterator is
 * spent, and that constrainOnce returns such a sequence as it is.
 */
package sequences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.List;

import kotlin.sequences.Sequence;

import org.junit.Test;

public class SequencesKtTest {

    @Test
    public void iteratorSequenceIsConsumedOnlyOnce() {
        List<Integer> items = Arrays.asList(1, 2, 3);
        Sequence<Integer> sequence = SequencesKt.asSequence(items.iterator());
        assertEquals(items, SequencesKt.toList(sequence));
        // The second pass throws instead of quietly giving an empty list.
        assertThrows(IllegalStateException.class, () -> SequencesKt.toList(sequence));
        // An already once-only sequence is not wrapped again.
        assertSame(sequence, SequenceBuildersKt.constrainOnce(sequence));
    }
}
