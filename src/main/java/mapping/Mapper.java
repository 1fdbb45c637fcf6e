/*
 * Generic one-way conversion from an input item to an output value.
 */
package mapping;

/**
 * Turns an item into another.
 */
public interface Mapper<I, O> {

    O map(I item);
}
