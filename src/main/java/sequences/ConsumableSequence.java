package sequences;

import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A wrapper sequence that ensures a sequence can be consumed only once (iterated only once).
 *
 * @param <T> Type of the elements in the sequence.
 */
public final class ConsumableSequence<T> implements Sequence<T> {

    private final AtomicReference<Sequence<T>> sourceRef;

    public ConsumableSequence(Sequence<? extends T> sequence) {
        Intrinsics.checkNotNullParameter(sequence, "sequence");
        this.sourceRef = new AtomicReference<>((Sequence<T>) sequence);
    }

    @Override
    public Iterator<T> iterator() {
        // getAndSet(null) is atomic, so even with concurrent callers exactly one call gets the
        // source and every later call throws.
        Sequence<T> source = this.sourceRef.getAndSet(null);
        if (source == null) {
            throw new IllegalStateException("This sequence can be consumed only once.");
        }
        return source.iterator();
    }
}
