/*
 * Orders entries by their size field, smallest first; equal sizes tie.
 */
package hr.norrelia.simplebitlockerreader

class SortBySize : Comparator<FsEntry> { override fun compare(a: FsEntry, b: FsEntry) = compareValues(a.size, b.size) }
