package sequences;

/**
 * Base of the sequence function classes; it adds no members.
 */
class SequenceBase {
}
