/*
 * Puts folders before files and leaves every other tie to later comparators.
 */
package hr.norrelia.simplebitlockerreader

class DirectoriesFirst : Comparator<FsEntry> { override fun compare(a: FsEntry, b: FsEntry) = compareValues(b.isDirectory, a.isDirectory) }
