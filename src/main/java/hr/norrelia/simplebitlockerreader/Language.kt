package hr.norrelia.simplebitlockerreader

/**
 * As a data class, equality compares code, nativeName and strings together.
 */
data class Language(val code: String, val nativeName: String, val strings: Strings)
