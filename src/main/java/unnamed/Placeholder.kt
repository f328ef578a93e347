package unnamed

/** Marker interface of the placeholders; it declares no members. */
interface Placeholder
