package quarero

/**
 * Stateless singleton marker whose only value is the object itself.
 */
object NoPointer
