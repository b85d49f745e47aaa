/*
 * Holds one volume's start address, sector count, description, and BitLocker and locked flags.
 */
package hr.norrelia.simplebitlockerreader

data class BitLockerVolume(
    val startLba: Long,
    val sectorCount: Long,
    val description: String,
    val isBitLocker: Boolean,
    val isLocked: Boolean
)
