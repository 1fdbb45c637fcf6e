package sequences;

import kotlin.sequences.Sequence;

import java.util.Iterator;
import java.util.List;

/**
 * Provides functions to create sequences.
 */
public final class SequencesKt extends SequenceCollectionsKt {

    /**
     * Wraps the iterator in a sequence that can be iterated only once. A second iterator() call
     * throws IllegalStateException.
     */
    public static <T> Sequence<T> asSequence(Iterator<? extends T> iterator) {
        return SequenceBuildersKt.iteratorToSequence(iterator);
    }

    /**
     * Returns a {@link List} containing all elements of the original sequence.
     *
     * The operation is terminal.
     */
    public static <T> List<T> toList(Sequence<? extends T> sequence) {
        return SequenceCollectionsKt.toList(sequence);
    }
}
