package hr.norrelia.simplebitlockerreader

/**
 * As a data class, equality compares code, label and strings together.
 */
data class Language(val code: String, val label: String, val strings: Strings)
