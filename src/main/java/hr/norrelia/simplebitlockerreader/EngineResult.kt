/*
 * Pairs a success flag with a message, returned together as one result.
 */
package hr.norrelia.simplebitlockerreader

data class EngineResult(
    val success: Boolean,
    val message: String
)
