/*
 * Checks CollectionArrays. toArray sizes its result by what the iterator yields, not by size().
 * toArrayInto fills an array in place if it is large enough and marks the end with null; otherwise
 * it makes a new array of the same component type.
 */
package support.collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class CollectionArraysTest {

    /** Reports a size that its iterator does not keep to. */
    private static Collection<Object> sized(int size, Object... items) {
        return new AbstractCollection<Object>() {
            @Override
            public Iterator<Object> iterator() {
                return Arrays.asList(items).iterator();
            }

            @Override
            public int size() {
                return size;
            }
        };
    }

    @Test
    public void arraysFollowTheIteratorNotTheSize() {
        // Size 3 with one element gives a one-slot array; size 1 with three elements gives three
        // slots.
        assertArrayEquals(new Object[] {"a"}, CollectionArrays.toArray(sized(3, "a")));
        assertArrayEquals(new Object[] {"a", "b", "c"}, CollectionArrays.toArray(sized(1, "a", "b", "c")));

        Object[] dest = {"x", "y", "z", "w"};
        assertSame(dest, CollectionArrays.toArrayInto(List.of("a", "b"), dest));
        // The slot right after the last element, index 2, is set to null, and index 3 keeps its w.
        assertArrayEquals(new Object[] {"a", "b", null, "w"}, dest);
        Object[] grown = CollectionArrays.toArrayInto(List.of("a", "b"), new String[1]);
        assertArrayEquals(new String[] {"a", "b"}, grown);
        // The grown array keeps the String[] type of the array passed in, not Object[].
        assertSame(String[].class, grown.getClass());
        Object[] empty = {"x"};
        CollectionArrays.toArrayInto(List.of(), empty);
        // Even an empty collection writes the null marker into slot 0.
        assertNull(empty[0]);
    }
}
