package sequences;

/**
 * Base of the sequence builder functions; it adds no members.
 */
class SequenceBuildersBase {
}
