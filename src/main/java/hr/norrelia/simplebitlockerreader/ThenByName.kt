/*
 * Wraps a comparator and breaks its ties by case-insensitive name, so two equal sizes fall back to
 * a.txt before B.txt.
 */
package hr.norrelia.simplebitlockerreader

class ThenByName(private val prev: Comparator<FsEntry>) : Comparator<FsEntry> {
    override fun compare(a: FsEntry, b: FsEntry): Int { val c = prev.compare(a, b); return if (c != 0) c else compareValues(a.name.lowercase(), b.name.lowercase()) }
}
