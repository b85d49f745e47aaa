/*
 * Declares volume read access: list returns a directory's entries, and copyFile writes one entry
 * to an OutputStream, taking progress and cancellation callbacks.
 */
package hr.norrelia.simplebitlockerreader

import java.io.IOException
import java.io.OutputStream

/** Read access to a mounted volume (filesystem-agnostic). */
interface FsVolume {
    val label: String
    @Throws(IOException::class)
    fun list(dir: FsEntry?): List<FsEntry>
    @Throws(IOException::class)
    fun copyFile(file: FsEntry, out: OutputStream, progress: (Long) -> Unit, cancelled: () -> Boolean): Boolean
}
