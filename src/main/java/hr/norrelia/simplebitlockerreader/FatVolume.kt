/*
 * Reads a FAT16 or FAT32 volume through a caller-supplied function that returns the bytes at an
 * absolute offset. open parses the boot sector once, derives the byte offsets of the active FAT,
 * the root directory and the data area, and fixes the FAT type from the cluster count. list and
 * copyFile both turn a starting cluster into runs of consecutive clusters through runs, which
 * walks the FAT with nextCluster and its small page cache. Those runs are then read as contiguous
 * byte ranges. The label is filled only as a side effect of listing the root directory.
 */
package hr.norrelia.simplebitlockerreader

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream

/**
 * Read-only FAT16/FAT32 reader: little-endian 8.3 short names plus FAT LFN
 * long names (VFAT), following FAT chains allocation-unit by allocation-unit and
 * streaming file data in chunks (no full-file buffering). FAT12 is rejected.
 */
class FatVolume private constructor(
    private val read: (Long, Int) -> ByteArray,
    private val fat32: Boolean,
    private val clusterSize: Int,
    private val fatOffset: Long,
    private val dataOffset: Long,
    private val clusterCount: Long,
    private val rootCluster: Long,
    private val rootDirOffset: Long,
    private val rootDirBytes: Int,
) : FsVolume {

    /**
     * Set only while list parses the root directory (dir == null) and meets a volume-label entry,
     * so it stays empty until the root has been listed.
     */
    override var label: String = ""
        private set

    /** FAT table pages cached with bounded LRU eviction. */
    private val fatPages = object : LinkedHashMap<Long, ByteArray>(16, 0.75f, true) {
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<Long, ByteArray>?
        ) = size > MAX_FAT_PAGES
    }

    /**
     * Every volume read goes through here so that a truncated read raises IOException instead of
     * yielding misparsed bytes.
     */
    private fun readExact(offset: Long, size: Int): ByteArray =
        read(offset, size).also {
            if (it.size != size) throw IOException("Short read at offset $offset.")
        }

    private fun checkCluster(cluster: Long) {
        // Data clusters are numbered from 2, so clusterCount 10 accepts 2 through 11.
        if (cluster !in 2L until clusterCount + 2) {
            throw IOException("Invalid cluster number $cluster.")
        }
    }

    /**
     * Cluster 2 is the first cluster of the data area, hence the subtraction.
     */
    private fun clusterOffset(cluster: Long) =
        dataOffset + (cluster - 2) * clusterSize

    /**
     * Synchronized because an access-ordered LinkedHashMap changes its structure even on lookups.
     */
    @Synchronized
    private fun nextCluster(cluster: Long): Long? {
        // Entries are 4 bytes on FAT32 and 2 on FAT16; cluster 5000 on FAT32 lies 20000 bytes into
        // the FAT, on page 4 at offset 3616, and aligned entries never straddle two pages.
        val entryOffset = fatOffset + cluster * (if (fat32) 4L else 2L)
        val pageIndex = entryOffset / FAT_PAGE
        val page = fatPages.getOrPut(pageIndex) {
            readExact(pageIndex * FAT_PAGE, FAT_PAGE)
        }
        val within = (entryOffset % FAT_PAGE).toInt()
        val value: Long = if (fat32) {
            // The top four bits of a FAT32 entry are not part of the cluster number.
            u32(page, within) and 0x0FFFFFFF
        } else {
            u16(page, within).toLong()
        }
        // Free, reserved, bad-cluster and end-of-chain values fall outside these ranges and end
        // the chain with null.
        val isEntry = if (fat32) value in 2..0xFFFFFF6 else value in 2..0xFFF6
        return if (isEntry) value else null
    }

    /**
     * Resolve a cluster chain into runs of consecutive clusters, so each run
     * can be read as one contiguous byte range.
     */
    private fun runs(firstCluster: Long, clustersNeeded: Long): List<Run> {
        // A negative clustersNeeded follows the chain to its end, and a first cluster of 0 means
        // nothing is allocated; for example, chain 5→6→7→10 yields Run(5,3) and Run(10,1).
        if (firstCluster == 0L || clustersNeeded == 0L) return emptyList()
        checkCluster(firstCluster)
        val result = mutableListOf<Run>()
        var runStart = firstCluster
        var runLength = 1L
        var current = firstCluster
        var clustersSeen = 1L
        while (clustersNeeded < 0 || clustersSeen < clustersNeeded) {
            val next = nextCluster(current) ?: break
            checkCluster(next)
            // A chain longer than the number of clusters on the volume must revisit a cluster.
            if (clustersSeen > clusterCount) throw IOException("FAT chain loop detected.")
            if (next == current + 1) {
                runLength++
            } else {
                result.add(Run(runStart, runLength))
                runStart = next
                runLength = 1
            }
            clustersSeen++
            current = next
        }
        // The run still open when the loop ends is added here, so a non-empty result always ends
        // with it.
        result.add(Run(runStart, runLength))
        return result
    }

    /** Raw contents of a directory. Directory data is intentionally bounded
     *  while volume files still stream without an all-data buffer. */
    private fun readDirectoryData(dir: FsEntry?): ByteArray {
        if (dir == null && !fat32) {
            // A FAT16 root directory is a fixed-size region, not a cluster chain.
            return readExact(rootDirOffset, rootDirBytes)
        }
        val out = ByteArrayOutputStream()
        // The FAT32 root is an ordinary chain from rootCluster, and a subdirectory starts at its
        // entry's first cluster.
        for (r in runs(dir?.id ?: rootCluster, -1)) {
            var offset = clusterOffset(r.start)
            var remaining = r.count * clusterSize
            while (remaining > 0) {
                val chunk = minOf(remaining, COPY_CHUNK.toLong()).toInt()
                // Checked before each read, so the buffer never grows past MAX_DIRECTORY_BYTES.
                if (out.size() + chunk > MAX_DIRECTORY_BYTES) {
                    throw IOException("Directory is too large.")
                }
                out.write(readExact(offset, chunk))
                offset += chunk
                remaining -= chunk
            }
        }
        return out.toByteArray()
    }

    private fun shortName(data: ByteArray, off: Int): String {
        val raw = data.copyOfRange(off, off + 11)
        if (raw[0] == 0x05.toByte()) raw[0] = 0xE5.toByte() // KANJI lead byte escape
        val base = String(raw, 0, 8, Charsets.ISO_8859_1).trimEnd()
        val ext = String(raw, 8, 3, Charsets.ISO_8859_1).trimEnd()
        // Bits 0x08 and 0x10 of byte 12 ask for the base name and the extension to be shown in
        // lowercase.
        val flags = u8(data, off + 12)
        val b = if (flags and 0x08 != 0) base.lowercase() else base
        val e = if (flags and 0x10 != 0) ext.lowercase() else ext
        // "README  TXT" becomes "README.TXT", and an empty extension gives no dot.
        return if (e.isEmpty()) b else "$b.$e"
    }

    override fun list(dir: FsEntry?): List<FsEntry> {
        val data = readDirectoryData(dir)
        val entries = mutableListOf<FsEntry>()
        // VFAT long-name accumulation: position → code-unit chunk, valid only
        // when every position 1..count is present and the short-name checksum
        // matches (otherwise the short name stands).
        val lfn = HashMap<Int, String>()
        // -1 never equals an unsigned byte, so no fragment is kept until a group-start entry sets
        // the checksum.
        var lfnChecksum = -1
        var lfnPositions = 0

        var off = 0
        while (off + 32 <= data.size) {
            val first = u8(data, off)
            if (first == 0x00) break // no more entries
            val attr = u8(data, off + 11)
            when {
                first == 0xE5 -> lfn.clear() // deleted entry
                // The first entry of a group has flag 0x40 and the highest order, which is
                // therefore the group's fragment count.
                attr and 0x3F == 0x0F -> {
                    val order = first and 0x1F
                    if (first and 0x40 != 0) {
                        lfn.clear() // a new long-name record group starts here
                        lfnChecksum = u8(data, off + 13)
                        lfnPositions = order
                    }
                    // Each fragment holds 13 UTF-16LE code units split over three fields (5 at
                    // byte 1, 6 at byte 14, 2 at byte 28), which are reassembled into 26 bytes.
                    if (order in 1..20 && u8(data, off + 13) == lfnChecksum) {
                        val chunk = ByteArray(26)
                        System.arraycopy(data, off + 1, chunk, 0, 10)
                        System.arraycopy(data, off + 14, chunk, 10, 12)
                        System.arraycopy(data, off + 28, chunk, 22, 4)
                        lfn[order] = String(chunk, Charsets.UTF_16LE)
                    }
                }
                // Tested after the long-name case because the long-name attribute 0x0F also has
                // bit 0x08 set.
                attr and 0x08 != 0 -> { // volume label
                    if (dir == null) label = String(
                        data, off, 11, Charsets.ISO_8859_1
                    ).trimEnd()
                    lfn.clear()
                }
                else -> {
                    var sum = 0
                    for (i in 0 until 11) {
                        // Rotate-right-and-add over the 11 raw short-name bytes; it must equal the
                        // checksum stored in the long-name entries.
                        sum = (((sum and 1) shl 7) + (sum shr 1) + u8(data, off + i)) and 0xFF
                    }
                    // The number of stored fragments must equal the count announced by the group
                    // start, or the short name is used.
                    val longName = if (lfnPositions > 0 && lfn.size == lfnPositions &&
                        sum == lfnChecksum
                    ) {
                        buildString {
                            for (i in 1..lfnPositions) append(lfn[i].orEmpty())
                        }.let {
                            // The name ends at the first NUL, which also drops the padding after
                            // it.
                            val end = it.indexOf('\u0000')
                            if (end >= 0) it.substring(0, end) else it
                        }
                    } else ""
                    lfn.clear()
                    lfnPositions = 0
                    val name = longName.ifEmpty { shortName(data, off) }
                    // The dot entries are skipped, so only real children are listed.
                    if (name != "." && name != "..") {
                        val modTime = u16(data, off + 22)
                        val modDate = u16(data, off + 24)
                        // FAT16 uses only the low word at offset 26, while FAT32 adds the high
                        // word at offset 20.
                        val cluster = (if (fat32) u16(data, off + 20).toLong() shl 16 else 0L) or
                            u16(data, off + 26).toLong()
                        entries.add(FsEntry(
                            name = name,
                            isDirectory = attr and 0x10 != 0,
                            size = u32(data, off + 28),
                            modified = timestamp(modDate, modTime),
                            sortTime = (modDate.toLong() shl 16) or modTime.toLong(),
                            id = cluster,
                        ))
                    }
                }
            }
            off += 32
        }
        // Directories come first, then names ordered without regard to case.
        return entries.sortedWith(
            compareByDescending<FsEntry> { it.isDirectory }.thenBy { it.name.lowercase() },
        )
    }

    override fun copyFile(
        file: FsEntry,
        out: OutputStream,
        progress: (Long) -> Unit,
        cancelled: () -> Boolean,
    ): Boolean {
        // Follow only as many clusters as the file size needs.
        val neededClusters = (file.size + clusterSize - 1) / clusterSize
        var copied = 0L
        for (r in runs(file.id, neededClusters)) {
            var offset = clusterOffset(r.start)
            var remaining = r.count * clusterSize
            // Stops inside the last cluster once file.size bytes have been copied.
            while (remaining > 0 && copied < file.size) {
                // Checked before each chunk; returning false leaves the chunks already written in
                // out.
                if (cancelled()) return false
                val chunk = minOf(remaining, COPY_CHUNK.toLong(), file.size - copied).toInt()
                out.write(readExact(offset, chunk))
                offset += chunk
                remaining -= chunk
                copied += chunk
                progress(copied)
            }
        }
        // A chain that ends early leaves copied below file.size.
        if (copied != file.size) throw IOException("File is incomplete on the drive.")
        return true
    }

    /**
     * A first cluster and the count of clusters that directly follow it on disk.
     */
    private class Run(val start: Long, val count: Long)

    companion object {
        private const val COPY_CHUNK = 256 * 1024
        private const val MAX_DIRECTORY_BYTES = 8 * 1024 * 1024L
        private const val FAT_PAGE = 4096
        private const val MAX_FAT_PAGES = 64 // at most 256 KiB of FAT cache

        /** @throws IOException when the data is not a readable FAT16/32 volume. */
        fun open(read: (Long, Int) -> ByteArray): FatVolume {
            // Boot sector signature bytes 0x55 0xAA at offset 510, read little-endian as 0xAA55.
            val bpb = read(0, 512)
            if (bpb.size < 512 || u16(bpb, 510) != 0xAA55) throw IOException("Not a FAT volume.")
            val bytesPerSector = u16(bpb, 11)
            val sectorsPerCluster = u8(bpb, 13)
            val reservedSectors = u16(bpb, 14)
            val fatCount = u8(bpb, 16)
            val rootEntries = u16(bpb, 17)
            // The 16-bit fields at 19 and 22 are used when nonzero; otherwise the 32-bit fields at
            // 32 and 36 apply.
            val totalSectors = (if (u16(bpb, 19) != 0) u16(bpb, 19).toLong() else u32(bpb, 32))
            val sectorsPerFat = if (u16(bpb, 22) != 0) u16(bpb, 22).toLong() else u32(bpb, 36)
            if (bytesPerSector !in listOf(512, 1024, 2048, 4096) ||
                sectorsPerCluster !in listOf(1, 2, 4, 8, 16, 32, 64, 128) ||
                fatCount == 0 || sectorsPerFat == 0L || reservedSectors == 0
            ) {
                throw IOException("Unsupported FAT geometry.")
            }
            // Root directory size is rounded up to whole sectors, so 512 entries at 512 bytes per
            // sector take 32 sectors; zero entries take none.
            val rootDirSectors = ((rootEntries.toLong() * 32) + bytesPerSector - 1) / bytesPerSector
            val fatStart = reservedSectors.toLong()
            val dataStart = fatStart + fatCount * sectorsPerFat + rootDirSectors
            // Positions here are in sectors and are converted to bytes only when the instance is
            // built.
            val clusterCount = (totalSectors - dataStart) / sectorsPerCluster
            // The FAT type is decided by the cluster count.
            if (clusterCount < 4085) throw IOException("FAT12 volumes are not supported.")
            val fat32 = clusterCount >= 65525
            val extFlags = u16(bpb, 40)
            // On FAT32, flag 0x80 selects a single active FAT whose index is in the low four bits;
            // an index past fatCount falls back to the first FAT.
            val activeFat = if (fat32 && extFlags and 0x80 != 0) extFlags and 0x0F else 0
            return FatVolume(
                read = read,
                fat32 = fat32,
                clusterSize = sectorsPerCluster * bytesPerSector,
                fatOffset = (fatStart + (if (activeFat < fatCount) activeFat else 0) *
                    sectorsPerFat) * bytesPerSector,
                dataOffset = dataStart * bytesPerSector,
                clusterCount = clusterCount,
                rootCluster = if (fat32) u32(bpb, 44) else 0,
                rootDirOffset = (fatStart + fatCount * sectorsPerFat) * bytesPerSector,
                rootDirBytes = rootEntries * 32,
            )
        }

        private fun u8(b: ByteArray, o: Int) = b[o].toInt() and 0xFF
        private fun u16(b: ByteArray, o: Int) = u8(b, o) or (u8(b, o + 1) shl 8)
        /**
         * Little-endian, the byte order of all FAT on-disk fields.
         */
        private fun u32(b: ByteArray, o: Int) = u16(b, o).toLong() or (u16(b, o + 2).toLong() shl 16)

        /**
         * The date packs day in bits 0–4, month in 5–8 and years since 1980 in 9–15; the time
         * packs hours in 11–15 and minutes in 5–10, and seconds are not shown.
         */
        private fun timestamp(date: Int, time: Int): String {
            val day = date and 0x1F
            val month = (date shr 5) and 0x0F
            val year = 1980 + (date shr 9)
            // A zero month or day marks an unset date, which gives an empty string.
            if (month == 0 || day == 0) return ""
            return "%02d.%02d.%04d %02d:%02d".format(
                day, month, year, time shr 11, (time shr 5) and 0x3F,
            )
        }
    }
}
