package sequences;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

class SequenceCollectionsKt extends SequenceBase {
    /**
     * Appends all elements to the given {@link Collection} and returns it.
     *
     * The operation is terminal.
     */
    public static final <T, C extends Collection<? super T>> C toCollection(Sequence<? extends T> sequence, C destination) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        Intrinsics.checkNotNullParameter(destination, "destination");
        // iterator() is called exactly once. A once-only sequence is used up here and cannot be
        // collected again.
        Iterator<? extends T> it = sequence.iterator();
        while (it.hasNext()) {
            destination.add(it.next());
        }
        return destination;
    }

    /**
     * Returns a {@link List} containing all elements of the original sequence.
     *
     * The operation is terminal.
     */
    public static <T> List<T> toList(Sequence<? extends T> sequence) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        return CollectionsKt.optimizeReadOnlyList(toMutableList(sequence));
    }

    /**
     * Always collects into a new ArrayList, so the caller gets a fresh list it may modify.
     */
    public static final <T> List<T> toMutableList(Sequence<? extends T> sequence) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        return toCollection(sequence, new ArrayList<T>());
    }
}
