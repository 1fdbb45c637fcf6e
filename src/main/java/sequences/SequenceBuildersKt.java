package sequences;

import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;

import java.util.Iterator;

/**
 * Provides functions to create sequences.
 */
class SequenceBuildersKt extends SequenceBuildersBase {
    /**
     * Creates a sequence that returns all elements from this iterator. The sequence is constrained
     * to be iterated only once.
     */
    public static <T> Sequence<T> iteratorToSequence(final Iterator<? extends T> iterator) {
        Intrinsics.checkNotNullParameter(iterator, "<this>");
        // iterator() always returns the same iterator, so the once-only wrapper keeps a second
        // pass from reusing a partly consumed iterator.
        return constrainOnce(new Sequence<T>() {
            @Override
            public Iterator<T> iterator() {
                return (Iterator<T>) iterator;
            }
        });
    }

    public static final <T> Sequence<T> constrainOnce(Sequence<? extends T> sequence) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        // A sequence that is already once-only is returned as is, so wrappers never nest.
        return sequence instanceof ConsumableSequence ? (Sequence) sequence : new ConsumableSequence(sequence);
    }
}
