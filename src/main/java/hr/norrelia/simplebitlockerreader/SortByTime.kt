/*
 * Orders entries by their sortTime value, smallest first; equal values tie.
 */
package hr.norrelia.simplebitlockerreader

class SortByTime : Comparator<FsEntry> { override fun compare(a: FsEntry, b: FsEntry) = compareValues(a.sortTime, b.sortTime) }
