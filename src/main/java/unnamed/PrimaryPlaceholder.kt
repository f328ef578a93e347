package unnamed

/**
 * Declares no members of its own; everything comes from vv1.
 */
class PrimaryPlaceholder : vv1
