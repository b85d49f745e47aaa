/*
 * Compares names case-insensitively by lowercasing both sides.
 */
package hr.norrelia.simplebitlockerreader

class SortByName : Comparator<FsEntry> { override fun compare(a: FsEntry, b: FsEntry) = compareValues(a.name.lowercase(), b.name.lowercase()) }
