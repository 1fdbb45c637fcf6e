/*
 * Single-method test used to select items of type T.
 */
package rules;

/**
 * Tells whether an item is one that is looked for.
 */
public interface Predicate<T> {

    boolean matches(T item);
}
