package hr.norrelia.simplebitlockerreader

/** Finds the volumes on a USB mass-storage device and identifies the filesystem of each. */
object VolumeScanner {
    // BitLocker GUID 4967D63B-2E29-4AD8-8399-F6A339E3D001, in the mixed-endian byte order
    // it has when stored on disk.
    private val BITLOCKER_GUID = byteArrayOf(
        0x3B, 0xD6.toByte(), 0x67, 0x49, 0x29, 0x2E, 0xD8.toByte(), 0x4A,
        0x83.toByte(), 0x99.toByte(), 0xF6.toByte(), 0xA3.toByte(), 0x39, 0xE3.toByte(), 0xD0.toByte(), 0x01
    )

    /** Lists the volumes on the drive: the whole drive if sector 0 is itself a recognized boot sector,
     *  otherwise the GPT partitions (protective MBR type 0xEE) or the 4 primary MBR slots. */
    fun scan(ms: UsbMassStorage): List<VolumeInfo> {
        /** One primary MBR partition slot (start/count are 32-bit LBA values read from the table). */
        data class MbrEntry(val type: Int, val start: Long, val count: Long)

        val sec = ByteArray(ms.blockSize)
        ms.readBlocks(0, 1, sec)
        // Sector 0 is a boot sector itself: whole drive, no partition table
        if (detectFs(sec) != null) {
            return listOf(volume(ms, "Whole drive (no partitions)", 0, ms.blockCount, sec))
        }
        // The boot signature at 510 reads as 0xAA55 through little-endian u16 (bytes 55 AA).
        // Without it sector 0 holds no partition table, so nothing is listed.
        if (u16(sec, 510) != 0xAA55) return emptyList()
        // GPT (protective MBR type 0xEE)
        val mbr = (0..3).map { i ->
            val off = 446 + i * 16
            // Each 16-byte slot holds the type byte at +4, the start LBA at +8 and the sector
            // count at +12.
            MbrEntry(sec[off + 4].toInt() and 0xFF, u32(sec, off + 8), u32(sec, off + 12))
        }
        // Any slot of type 0xEE marks a protective MBR, so the other slots are ignored and only
        // the GPT is read.
        if (mbr.any { it.type == 0xEE }) return scanGpt(ms)
        // Regular MBR: the 4 primary slots.
        return mbr.mapIndexedNotNull { i, e ->
            if (e.type == 0 || e.count == 0L) return@mapIndexedNotNull null
            volume(ms, "MBR partition ${i + 1} (type 0x%02X)".format(e.type), e.start, e.count)
        }
    }

    /** Lists every populated GPT partition (start/end LBA + name). */
    private fun scanGpt(ms: UsbMassStorage): List<VolumeInfo> {
        val sec = ByteArray(ms.blockSize)
        ms.readBlocks(1, 1, sec)                                            // header: LBA 1
        if (String(sec, 0, 8, Charsets.US_ASCII) != "EFI PART") return emptyList()
        val firstEntryLba = u64(sec, 72)
        val numEntries = u32(sec, 80).toInt()
        val entrySize  = u32(sec, 84).toInt()
        // These limits keep the table read to at most 1024 × 4096 bytes. The 128-byte minimum
        // covers the name field, which ends at offset 128.
        if (numEntries <= 0 || numEntries > 1024 || entrySize < 128 || entrySize > 4096) return emptyList()

        val bytes   = numEntries.toLong() * entrySize
        // Rounds up to whole blocks: 128 entries × 128 bytes = 16384 bytes, which is 32 blocks of
        // 512.
        val blocks  = ((bytes + ms.blockSize - 1) / ms.blockSize).toInt()
        val table   = ByteArray(blocks * ms.blockSize)
        ms.readBlocks(firstEntryLba, blocks, table)

        val out = mutableListOf<VolumeInfo>()
        for (i in 0 until numEntries) {
            val o = i * entrySize
            // skip empty slots (all-zero type GUID)
            if ((0 until 16).all { table[o + it].toInt() == 0 }) continue
            val first = u64(table, o + 32)
            val last  = u64(table, o + 40)
            // The name field is 72 bytes (36 UTF-16 units), padded with NULs.
            val name  = String(table, o + 56, 72, Charsets.UTF_16LE).trimEnd('\u0000')
            out += volume(ms, "GPT partition ${i + 1}" + (if (name.isNotBlank()) " \"$name\"" else ""),
                first, last - first + 1)
        }
        return out
    }

    /** Builds a VolumeInfo at a partition start, reading its first sector if not supplied. */
    private fun volume(ms: UsbMassStorage, label: String, start: Long, count: Long,
                       firstSec: ByteArray? = null): VolumeInfo {
        // Sector 0 is passed in for the whole-drive case, so it is not read twice.
        val sec = firstSec ?: run { val s = ByteArray(ms.blockSize); ms.readBlocks(start, 1, s); s }
        val head = (0 until 16).joinToString(" ") { "%02X".format(sec[it].toInt() and 0xFF) }
        return VolumeInfo(label, start, count, detectFs(sec) ?: "unknown", head)
    }

    private fun hasGuidAt(s: ByteArray, off: Int): Boolean {
        // A buffer too short for a GUID at this offset counts as no match, not an error.
        if (s.size < off + 16) return false
        for (k in 0..15) if (s[off + k] != BITLOCKER_GUID[k]) return false
        return true
    }

    /** FS type from a boot sector, or null if not a recognized filesystem.
        A volume counts as BitLocker when either
          (1) the OEM string at offset 3 is "-FVE-FS-", or
          (2) the BitLocker GUID is found in the boot sector at offset 424 or 160,
              whatever the OEM string says. */
    fun detectFs(s: ByteArray): String? {
        // The buffer must hold at least 90 bytes, because the FAT32 check reads up to offset 90.
        val oem = String(s, 3, 8, Charsets.US_ASCII)
        if (oem == "-FVE-FS-") return "BitLocker"
        // BitLocker is checked before NTFS, so a BitLocker volume is reported as such whatever its
        // OEM string.
        if (hasGuidAt(s, 424) || hasGuidAt(s, 160)) return "BitLocker"
        if (oem == "NTFS    ") return "NTFS (unencrypted)"
        if (oem == "EXFAT   ") return "exFAT (unencrypted)"
        if (String(s, 82, 8, Charsets.US_ASCII) == "FAT32   ") return "FAT32 (unencrypted)"
        if (String(s, 54, 8, Charsets.US_ASCII) == "FAT16   ") return "FAT16 (unencrypted)"
        return null
    }

    private fun u16(a: ByteArray, o: Int): Int = (a[o].toInt() and 0xFF) or ((a[o + 1].toInt() and 0xFF) shl 8)
    /**
     * The result is a Long, so values at or above 2^31 stay positive.
     */
    private fun u32(a: ByteArray, o: Int): Long =
        ((a[o].toLong() and 0xFF)) or ((a[o + 1].toLong() and 0xFF) shl 8) or
        ((a[o + 2].toLong() and 0xFF) shl 16) or ((a[o + 3].toLong() and 0xFF) shl 24)
    private fun u64(a: ByteArray, o: Int): Long {
        var v = 0L
        for (k in 0..7) v = v or ((a[o + k].toLong() and 0xFF) shl (8 * k))
        return v
    }
}
