/*
 * Immutable record of a volume's label, start LBA, sector count and strings.
 */
package hr.norrelia.simplebitlockerreader

data class VolumeInfo(
    val label: String,
    val startLba: Long,
    val sectorCount: Long,
    val fileSystem: String,
    val firstBytesHex: String
)
