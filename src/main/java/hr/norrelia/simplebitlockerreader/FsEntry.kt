/*
 * Holds one listing entry; validSize defaults to size, sortTime to zero and contiguous to false.
 */
package hr.norrelia.simplebitlockerreader

data class FsEntry(
    val name: String,
    val isDirectory: Boolean,
    val size: Long,
    val modified: String,
    val sortTime: Long = 0,
    val id: Long,
    val validSize: Long = size,
    val contiguous: Boolean = false,
)
