/*
 * Reads an exFAT volume through a caller-supplied positional read function, without writing to it.
 * open parses the 512-byte boot sector into geometry and region offsets; list and copyFile then
 * turn cluster chains into runs of consecutive clusters and read those runs from the cluster heap.
 * Chains are walked through nextCluster, which caches 4096-byte FAT pages. The page cache and the
 * volume label are the only mutable state, and the label is filled in only when list parses the
 * root directory. Directories given to list and files given to copyFile are FsEntry values
 * produced by list, whose id, contiguous and size fields locate the data.
 */
package hr.norrelia.simplebitlockerreader

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream

/**
 * Read-only exFAT driver. Only files and directories are interpreted: allocation bitmap,
 * up-case table and checksums are ignored. Loops in FAT chains are rejected.
 */
internal class ExFatVolume private constructor(
    private val read: (offset: Long, length: Int) -> ByteArray,
    private val clusterSize: Int,
    private val fatOffset: Long,
    private val heapOffset: Long,
    private val clusterCount: Long,
    private val rootCluster: Long,
) : FsVolume {

    private var labelText = ""
    /**
     * Stays empty until list(null) meets a volume label entry in the root directory.
     */
    override val label: String get() = labelText
    private data class Run(val start: Long, val count: Long)

    /**
     * The map is access-ordered (third argument true), so removeEldestEntry evicts the least
     * recently used page once more than 64 are held, capping the cache at 256 KiB.
     */
    private val fatPages = object : LinkedHashMap<Long, ByteArray>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, ByteArray>?): Boolean = size > MAX_FAT_PAGES
    }

    /**
     * Any short result becomes an IOException, so callers can index the returned array without
     * checking its length.
     */
    private fun readExact(offset: Long, size: Int): ByteArray =
        read(offset, size).also { if (it.size != size) throw IOException("Short read at offset $offset.") }

    private fun checkCluster(c: Long) {
        // Cluster numbering starts at 2, so the valid range is 2 to clusterCount + 1; with
        // clusterCount 1000, cluster 1001 passes and 1002 fails.
        if (c < 2 || c >= clusterCount + 2) throw IOException("Invalid cluster number $c.")
    }

    /**
     * Example: heapOffset 0x100000, clusterSize 4096 and cluster 5 give 0x100000 + 3 × 4096 =
     * 0x103000.
     */
    private fun clusterOffset(c: Long): Long = heapOffset + (c - 2) * clusterSize

    /**
     * Synchronized because even a cache hit reorders the access-ordered map.
     */
    @Synchronized
    private fun nextCluster(c: Long): Long {
        // Entries are 4 bytes, and fatOffset is a whole number of sectors, so an entry never
        // straddles two 4096-byte pages.
        val pos = fatOffset + c * 4
        val page = pos / FAT_PAGE
        val data = fatPages.getOrPut(page) { readExact(page * FAT_PAGE, FAT_PAGE) }
        return u32(data, (pos % FAT_PAGE).toInt())
    }

    /**
     * A clustersNeeded of -1 follows the chain to its end marker; cluster 0 or a zero count yields
     * no runs.
     */
    private fun runs(firstCluster: Long, contiguous: Boolean, clustersNeeded: Long): List<Run> {
        if (firstCluster == 0L || clustersNeeded == 0L) return emptyList()
        checkCluster(firstCluster)
        if (contiguous) {
            if (clustersNeeded < 0) throw IOException("Contiguous chain without a length.")
            // The first cluster is already checked, so only the last cluster of a contiguous range
            // needs checking.
            checkCluster(firstCluster + clustersNeeded - 1)
            return listOf(Run(firstCluster, clustersNeeded))
        }
        val runs = mutableListOf<Run>()
        var current = firstCluster
        var runStart = current
        var runLength = 1L
        var count = 1L
        while (clustersNeeded < 0 || count < clustersNeeded) {
            val next = nextCluster(current)
            // An entry of 0 or of 0xFFFFFFF7 and above ends the walk, so the chain can come up
            // short; copyFile reports this by comparing sizes.
            if (next >= 0xFFFFFFF7L || next == 0L) break
            checkCluster(next)
            // At most clusterCount distinct valid clusters exist, so a longer walk must have
            // revisited one.
            if (count > clusterCount) throw IOException("FAT chain loop detected.")
            // Example: the chain 10→11→12→20 gives runs (10,3) and (20,1).
            if (next == current + 1) {
                runLength++
            } else {
                runs.add(Run(runStart, runLength))
                runStart = next
                runLength = 1
            }
            current = next
            count++
        }
        runs.add(Run(runStart, runLength))
        return runs
    }

    /**
     * Rounds up: 5000 bytes with 4096-byte clusters need 2 clusters, and 0 bytes need 0.
     */
    private fun clustersFor(bytes: Long): Long = (bytes + clusterSize - 1) / clusterSize

    private fun readDirectoryData(dir: FsEntry?): ByteArray {
        // The root has no stream entry that states its length, so its chain is followed to the
        // end.
        val segmentRuns = if (dir == null) runs(rootCluster, contiguous = false, clustersNeeded = -1)
        else runs(dir.id, dir.contiguous, clustersFor(dir.size))

        val output = ByteArrayOutputStream()
        for (run in segmentRuns) {
            var offset = clusterOffset(run.start)
            var remaining = run.count * clusterSize
            while (remaining > 0) {
                // Checked before each chunk, so the buffer never grows past 64 MiB.
                if (output.size() + minOf(remaining, COPY_CHUNK.toLong()) > MAX_DIRECTORY_BYTES) {
                    throw IOException("Directory is too large.")
                }
                val size = minOf(remaining, COPY_CHUNK.toLong()).toInt()
                output.write(readExact(offset, size))
                offset += size
                remaining -= size
            }
        }
        return output.toByteArray()
    }

    override fun list(dir: FsEntry?): List<FsEntry> {
        val data = readDirectoryData(dir)


        val result = mutableListOf<FsEntry>()
        var pos = 0
        while (pos + 32 <= data.size) {
            val type = data[pos].u8
            if (type == 0x00) break                      // end of directory
            // The character count is capped at 11 UTF-16 units (22 bytes), which fits inside the
            // 32-byte entry after its two header bytes.
            if (type == 0x83 && dir == null) {           // volume label
                val len = minOf(data[pos + 1].u8, 11)
                labelText = String(data, pos + 2, len * 2, Charsets.UTF_16LE)
            }
            // Every other type, including entries with the in-use bit cleared, advances by one
            // 32-byte slot.
            if (type != 0x85) { pos += 32; continue }    // only File entries matter

            val secondaryCount = data[pos + 1].u8
            // A File entry plus its secondaries, so a count of 2 spans 96 bytes; a set cut off by
            // the end of the data stops parsing.
            val groupSize = (secondaryCount + 1) * 32
            if (pos + groupSize > data.size) break

            val attrs = u16(data, pos + 4)
            val modified = u32(data, pos + 12)

            var nameUnits = 0
            var hasStream = false
            var fileContiguous = false
            var fileStart = 0L
            var fileSize = 0L
            var fileValidSize = 0L
            val name = StringBuilder()
            var sub = 1
            // Secondary types other than Stream Extension and File Name are ignored.
            while (sub <= secondaryCount) {
                val e = pos + sub * 32
                when (data[e].u8) {
                    0xC0 -> {                            // Stream Extension
                        // Bit 1 marks data stored as one contiguous range with no FAT chain.
                        fileContiguous = data[e + 1].u8 and 0x02 != 0
                        nameUnits = data[e + 3].u8
                        fileValidSize = u64(data, e + 8)
                        fileStart = u32(data, e + 20)
                        fileSize = u64(data, e + 24)
                        hasStream = true
                    }
                    // Each name entry adds 15 UTF-16 units, so a 20-unit name uses two entries and
                    // is trimmed to nameUnits below.
                    0xC1 -> name.append(String(data, e + 2, 30, Charsets.UTF_16LE))  // File Name
                }
                sub++
            }
            // Sizes with the top bit set read as negative Longs, and such sets are dropped.
            if (hasStream && fileSize >= 0L && fileValidSize >= 0L) {
                val validSize = minOf(fileSize, fileValidSize)
                result.add(FsEntry(name.substring(0, minOf(nameUnits, name.length)),
                    attrs and 0x10 != 0, fileSize, timestamp(modified), modified, fileStart, validSize, fileContiguous))
            }
            pos += groupSize
        }
        // Directories come first, then names in case-insensitive order.
        return result.sortedWith(compareByDescending<FsEntry> { it.isDirectory }.thenBy { it.name.lowercase() })
    }

    override fun copyFile(
        file: FsEntry,
        out: OutputStream,
        progress: (bytesDone: Long) -> Unit,
        cancelled: () -> Boolean,
    ): Boolean {
        var done = 0L
        for (run in runs(file.id, file.contiguous, clustersFor(file.size))) {
            var offset = clusterOffset(run.start)
            var byteCount = run.count * clusterSize
            // The last cluster is usually only partly used, so the file size also bounds the loop.
            while (byteCount > 0 && done < file.size) {
                if (cancelled()) return false
                val size = minOf(byteCount, minOf(COPY_CHUNK.toLong(), file.size - done)).toInt()
                // Bytes past validSize are zeros and are not read: validSize 1000, done 0 and a
                // 4096-byte chunk read 1000 bytes and pad the rest with 3072 zeros.
                val stored = minOf(size.toLong(), maxOf(0L, file.validSize - done)).toInt()
                val data = when (stored) {
                    size -> readExact(offset, size)
                    0 -> ByteArray(size)
                    else -> readExact(offset, stored).copyOf(size)
                }
                out.write(data)
                offset += size
                done += size
                progress(done)
                byteCount -= size
            }
        }
        // A chain that ended early leaves done below the file size.
        if (done != file.size) throw IOException("File is incomplete on the drive.")
        return true
    }

    companion object {
        private const val COPY_CHUNK = 256 * 1024
        private const val MAX_DIRECTORY_BYTES = 64L * 1024 * 1024
        private const val FAT_PAGE = 4096
        private const val MAX_FAT_PAGES = 64

        fun open(read: (offset: Long, length: Int) -> ByteArray): ExFatVolume {
            val boot = read(0, 512)
            // The file system name sits at offset 3 as eight space-padded ASCII bytes.
            if (boot.size < 512 || String(boot, 3, 8, Charsets.US_ASCII) != "EXFAT   ") {
                throw IOException("Not an exFAT volume.")
            }
            val bytesPerSectorShift = boot[108].u8
            val sectorsPerClusterShift = boot[109].u8
            // Sectors of 512 to 4096 bytes and clusters of at most 2^25 bytes keep clusterSize
            // within an Int.
            if (bytesPerSectorShift !in 9..12 || sectorsPerClusterShift > 25 - bytesPerSectorShift) {
                throw IOException("Unsupported exFAT geometry.")
            }
            val bytesPerSector = 1L shl bytesPerSectorShift
            return ExFatVolume(
                read = read,
                clusterSize = (bytesPerSector shl sectorsPerClusterShift).toInt(),
                fatOffset = u32(boot, 80) * bytesPerSector,
                heapOffset = u32(boot, 88) * bytesPerSector,
                clusterCount = u32(boot, 92),
                rootCluster = u32(boot, 96),
            )
        }

        /**
         * Packed date and time; 0x58A37000 decodes to year 44 + 1980, month 5, day 3, hour 14 and
         * minute 0, giving "03.05.2024 14:00". A zero month or day gives an empty string.
         */
        private fun timestamp(t: Long): String {
            val year = 1980 + (t shr 25 and 0x7F).toInt()
            val month = (t shr 21 and 0xF).toInt()
            val day = (t shr 16 and 0x1F).toInt()
            val hour = (t shr 11 and 0x1F).toInt()
            val minute = (t shr 5 and 0x3F).toInt()
            return if (month == 0 || day == 0) "" else "%02d.%02d.%04d %02d:%02d".format(day, month, year, hour, minute)
        }

        private val Byte.u8: Int get() = toInt() and 0xFF
        /**
         * Little-endian fields, widened to Long from 32 bits upward so they are never read as
         * negative values.
         */
        private fun u16(b: ByteArray, o: Int) = b[o].u8 or (b[o + 1].u8 shl 8)
        private fun u32(b: ByteArray, o: Int) = u16(b, o).toLong() or (u16(b, o + 2).toLong() shl 16)
        private fun u64(b: ByteArray, o: Int) = u32(b, o) or (u32(b, o + 4) shl 32)
    }
}
