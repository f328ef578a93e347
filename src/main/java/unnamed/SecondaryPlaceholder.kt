package unnamed

/**
 * Declares no members of its own; everything comes from Placeholder.
 */
class SecondaryPlaceholder : Placeholder
