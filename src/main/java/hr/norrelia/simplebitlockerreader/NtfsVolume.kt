/*
 * Reads an NTFS volume through a caller-supplied byte reader. open checks the boot sector, derives
 * the cluster and record sizes, then loads the $MFT runlist and the volume label before returning
 * the volume. Each record read goes through mftRuns. A record's attributes are parsed after fixups
 * and merged with those of its extension records, and same-type, same-name extents are joined into
 * one Stream. list walks a folder's $I30 index root and, recursively, its INDX nodes into FsEntry
 * values. copyFile streams a file's $DATA runs to an OutputStream in bounded chunks.
 */
package hr.norrelia.simplebitlockerreader

import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Minimal read-only NTFS: file records from $MFT with fixups applied, streams assembled
 * from runlists (also from extension records via $ATTRIBUTE_LIST), folder indexes walked
 * in full, and raw data copied with zero-fill past the initialized size.
 */
class NtfsVolume private constructor(
    private val read: (offset: Long, size: Int) -> ByteArray,
    private val clusterSize: Int,
    private val recordSize: Int,
) : FsVolume {

    /**
     * Set only by loadLabel; it stays empty when the volume record has no name attribute or
     * reading it fails.
     */
    override var label: String = ""
        private set

    /** Runlist of $MFT's $DATA stream; every record is numbered through it. */
    private var mftRuns: List<Run> = emptyList()

    /**
     * Every direct disk read goes through here, so a reader that returns fewer bytes than asked
     * fails at once instead of yielding a truncated structure.
     */
    private fun readExact(offset: Long, size: Int): ByteArray {
        val b = read(offset, size)
        if (b.size != size) throw IOException("Short read at offset $offset.")
        return b
    }

    /** Undo the multi-sector fixup; throws when a sector's check bytes don't match. */
    private fun fixup(b: ByteArray) {
        // The update sequence array starts at usaOff: its first pair is the check value, and each
        // later pair is the original last two bytes of one 512-byte sector. For a 1024-byte record
        // with usaCount 3, the sectors end at 512 and 1024.
        val usaOff = u16(b, 4)
        val usaCount = u16(b, 6)
        if (usaCount < 1 || (usaCount shl 1) + usaOff > b.size) throw IOException("Damaged NTFS record.")
        for (i in 1 until usaCount) {
            // Sector i ends at byte i*512; sectors beyond the buffer are skipped rather than
            // rejected.
            val end = i shl 9
            if (end > b.size) break
            if (b[end - 2] != b[usaOff] || b[end - 1] != b[usaOff + 1]) {
                throw IOException("Damaged NTFS record (incomplete write).")
            }
            b[end - 2] = b[usaOff + (i shl 1)]
            b[end - 1] = b[usaOff + (i shl 1) + 1]
        }
    }

    /**
     * vcn is the stream's first cluster for this run, count is its length in clusters, and lcn is
     * its first cluster on the volume.
     */
    private class Run(val vcn: Long, val count: Long, val lcn: Long) // lcn == -1 → hole

    /** Read `size` bytes at byte `position` within a stream given by its runlist. */
    private fun readFromRuns(runs: List<Run>, position: Long, size: Int): ByteArray {
        val out = ByteArray(size)
        var done = 0
        while (done < size) {
            // Example with 4096-byte clusters: position 10000 gives vcn 2, and a run with vcn 0
            // and count 3 gives inRun 10000 and avail 12288 - 10000 = 2288 bytes.
            val vcn = (position + done) / clusterSize
            // A linear search each step; a vcn not covered by any run means the request lies past
            // the mapped stream.
            val run = runs.firstOrNull { vcn >= it.vcn && vcn < it.vcn + it.count }
                ?: throw IOException("Read outside of the stored data.")
            // Byte offset from the start of the run; it can span several clusters of the run.
            val inRun = (position + done) - (run.vcn * clusterSize)
            val avail = run.count * clusterSize - inRun
            val chunk = min((size - done).toLong(), avail).toInt()
            if (run.lcn >= 0) {
                val part = readExact(run.lcn * clusterSize + inRun, chunk)
                System.arraycopy(part, 0, out, done, chunk)
            } // holes stay zero
            done += chunk
        }
        return out
    }

    /**
     * Each runlist entry has a header byte whose low nibble is the byte count of the length and
     * whose high nibble is the byte count of the offset. Offsets are signed deltas from the
     * previous run's lcn, so lcn accumulates across entries. An offset size of 0 marks a sparse
     * hole.
     */
    private fun decodeRuns(rec: ByteArray, start: Int, end: Int, firstVcn: Long): List<Run> {
        val runs = mutableListOf<Run>()
        var pos = start
        var lcn = 0L
        var vcn = firstVcn
        while (pos < end) {
            val header = u8(rec, pos)
            // A zero header byte ends the runlist.
            if (header == 0) break
            val lenSize = header and 0x0F
            val offSize = header shr 4
            pos++
            if (lenSize == 0 || lenSize > 8 || offSize > 8 || pos + lenSize + offSize > end) {
                throw IOException("Damaged NTFS run list.")
            }
            var length = 0L
            for (i in 0 until lenSize) length = length or (u8(rec, pos + i).toLong() shl (i * 8))
            pos += lenSize
            if (length <= 0) throw IOException("Damaged NTFS run list.")
            if (offSize == 0) {
                runs.add(Run(vcn, length, -1L))
            } else {
                var delta = 0L
                for (i in 0 until offSize) delta = delta or (u8(rec, pos + i).toLong() shl (i * 8))
                // sign-extend
                if (offSize < 8 && (u8(rec, pos + offSize - 1) and 0x80) != 0) {
                    delta = delta or (-1L shl (offSize * 8))
                }
                pos += offSize
                lcn += delta
                // A negative running lcn cannot address the volume, so the runlist is rejected.
                if (lcn < 0) throw IOException("Damaged NTFS run list.")
                runs.add(Run(vcn, length, lcn))
            }
            // The next run starts where this one ends in the stream, whether or not it was a hole.
            vcn += length
        }
        return runs
    }

    private class Attr(
        val type: Int,
        val name: String,
        val flags: Int,
        // resident → value; non-resident → runs + real size
        val value: ByteArray?,
        val startVcn: Long,
        val runs: List<Run>,
        val realSize: Long,
        val initializedSize: Long,
        val compressionUnit: Int,
    )

    private class Stream(
        val flags: Int,
        val value: ByteArray?,
        val runs: List<Run>,
        val realSize: Long,
        val initializedSize: Long,
        val compressionUnit: Int,
    )

    /** State of one folder index walk. */
    private class IndexWalk(
        val allocation: Stream?,
        val indexRecordSize: Int,
        val result: ArrayList<FsEntry>,
        val visited: HashSet<Long> = HashSet(),
    )

    /**
     * Walks the attribute headers from the offset stored at 0x14 of the record. It stops quietly
     * at the 0xFFFFFFFF end marker or at the first header whose length, value or runlist offset
     * does not fit, keeping the attributes parsed so far.
     */
    private fun parseAttributes(rec: ByteArray): List<Attr> {
        val attrs = mutableListOf<Attr>()
        var off = u16(rec, 0x14)
        while (off + 16 <= rec.size) {
            val type = u32(rec, off)
            if (type == 0xFFFFFFFFL) break // end marker
            val len = u32(rec, off + 4).toInt()
            if (len < 16 || off + len > rec.size) break
            val nonResident = u8(rec, off + 8) != 0
            val nameLen = u8(rec, off + 9)
            val nameOff = u16(rec, off + 10)
            val flags = u16(rec, off + 12)
            // The name is UTF-16LE and is used only when it fits inside this attribute; otherwise
            // it is treated as unnamed.
            val name = if (nameLen > 0 && nameOff + nameLen * 2 <= len) {
                String(rec, off + nameOff, nameLen * 2, Charsets.UTF_16LE)
            } else ""
            if (!nonResident) {
                // Resident layout: the value length is at 0x10 and the value offset at 0x14, both
                // relative to the attribute.
                val vlen = u32(rec, off + 0x10).toInt()
                val voff = u16(rec, off + 0x14)
                if (vlen < 0 || voff + vlen > len) break
                attrs.add(
                    Attr(type.toInt(), name, flags, rec.copyOfRange(off + voff, off + voff + vlen),
                        0, emptyList(), vlen.toLong(), vlen.toLong(), 0)
                )
            } else {
                // Non-resident headers are at least 0x40 bytes long; they hold the start VCN
                // (0x10), runlist offset (0x20), compression unit (0x22), real size (0x30) and
                // initialized size (0x38).
                if (len < 0x40) break
                val firstVcn = u64(rec, off + 0x10)
                val runsOff = u16(rec, off + 0x20)
                val unitShift = u16(rec, off + 0x22)
                val realSize = u64(rec, off + 0x30)
                val initSize = u64(rec, off + 0x38)
                if (runsOff < 0x40 || runsOff > len) break
                attrs.add(
                    Attr(type.toInt(), name, flags, null, firstVcn,
                        decodeRuns(rec, off + runsOff, off + len, firstVcn),
                        realSize, initSize, unitShift)
                )
            }
            off += len
        }
        return attrs
    }

    /** All extents of the attribute stream (type + name) from the pre-parsed records. */
    private fun stream(attrs: List<Attr>, type: Int, name: String): Stream? {
        // Sorting by startVcn puts the extents in stream order, so their runs concatenate into one
        // continuous runlist. Flags and sizes come from the first extent.
        val parts = attrs.filter { it.type == type && it.name == name }.sortedBy { it.startVcn }
        if (parts.isEmpty()) return null
        val first = parts[0]
        if (first.value != null) {
            return Stream(first.flags, first.value, emptyList(), first.realSize, first.initializedSize, 0)
        }
        val runs = mutableListOf<Run>()
        for (p in parts) runs.addAll(p.runs)
        return Stream(first.flags, null, runs, first.realSize, first.initializedSize, first.compressionUnit)
    }

    private fun streamBytes(s: Stream): ByteArray {
        s.value?.let { return it }
        // Only streams up to MAX_SMALL_STREAM are read whole into memory; larger or negative sizes
        // are refused.
        if (s.realSize !in 0..MAX_SMALL_STREAM.toLong()) throw IOException("NTFS attribute is too large.")
        return readFromRuns(s.runs, 0, s.realSize.toInt())
    }

    private fun readRecord(number: Long): ByteArray {
        // Records are numbered through the $MFT runlist, so mftRuns must be loaded before any
        // record other than the boot-time one can be read.
        val rec = readFromRuns(mftRuns, number * recordSize, recordSize)
        if (String(rec, 0, 4, Charsets.US_ASCII) != "FILE") {
            throw IOException("Damaged NTFS file record $number.")
        }
        fixup(rec)
        return rec
    }

    /** Attributes of a record chained through extension records via $ATTRIBUTE_LIST. */
    private fun attributes(recordNumber: Long, baseRec: ByteArray? = null): List<Attr> {
        // A caller that already holds the fixed-up record passes it as baseRec, which avoids
        // reading it again through mftRuns.
        val rec = baseRec ?: readRecord(recordNumber)
        val attrs = ArrayList(parseAttributes(rec))
        val list = stream(attrs, ATTR_LIST, "")
        if (list != null) {
            val bytes = streamBytes(list)
            val extraRecords = LinkedHashSet<Long>()
            var p = 0
            // Each $ATTRIBUTE_LIST entry is at least 26 bytes; its length is at +4 and its file
            // reference at +0x10, masked to the record number.
            while (p + 26 <= bytes.size) {
                val entryLen = u16(bytes, p + 4)
                if (entryLen < 26) break
                val refRecord = u64(bytes, p + 0x10) and RECORD_MASK
                // The base record is already parsed. The LinkedHashSet removes repeated record
                // numbers while keeping first-seen order, so each extension record is read once.
                if (refRecord != recordNumber) extraRecords.add(refRecord)
                p += entryLen
            }
            for (r in extraRecords) attrs.addAll(parseAttributes(readRecord(r)))
        }
        return attrs
    }

    private fun loadMft(mftOffset: Long) {
        // Record 0 is read straight from the boot-sector position, because the $MFT's own runlist
        // is not known yet.
        val boot = readExact(mftOffset, recordSize)
        if (String(boot, 0, 4, Charsets.US_ASCII) != "FILE") {
            throw IOException("NTFS file table not found.")
        }
        fixup(boot)
        val data = stream(parseAttributes(boot), ATTR_DATA, "")?.runs
            ?: throw IOException("NTFS file table has no data.")
        // This first assignment is needed: attributes below reads extension records through
        // mftRuns, which must already map at least the base record's part of the table.
        mftRuns = data
        // The real table may continue in extension records; take the complete run list.
        mftRuns = stream(attributes(0, boot), ATTR_DATA, "")?.runs ?: data
    }

    private fun loadLabel() {
        try {
            val name = stream(attributes(VOLUME_RECORD), ATTR_VOLUME_NAME, "")
            if (name != null) label = String(streamBytes(name), Charsets.UTF_16LE)
        } catch (_: Exception) {
            // An unreadable volume name leaves the label empty.
        }
    }

    override fun list(dir: FsEntry?): List<FsEntry> {
        // A null folder means the root record.
        val attrs = attributes(dir?.id ?: ROOT_RECORD)
        val ir = stream(attrs, ATTR_INDEX_ROOT, INDEX_NAME)
        val data = ir?.value ?: throw IOException("Not a folder.")
        if (data.size < 32) throw IOException("Damaged NTFS folder.")
        // Offset 8 of the index root value holds the size of each INDX node; the node header
        // begins at 0x10.
        val walk = IndexWalk(stream(attrs, ATTR_INDEX_ALLOCATION, INDEX_NAME), u32(data, 8).toInt(), ArrayList())
        val indexRecordSize = walk.indexRecordSize
        if (indexRecordSize !in 512..65536 || indexRecordSize % 512 != 0) {
            throw IOException("Damaged NTFS folder.")
        }
        walkNode(walk, data, 0x10)
        val result = walk.result
        // Entries reporting size 0 take the size of their $DATA stream (non-folder entries only).
        for (i in result.indices) {
            val e = result[i]
            // The size copied into the index key can be 0, so such files are looked up in their
            // own record.
            if (!e.isDirectory && e.size == 0L) {
                try {
                    val real = stream(attributes(e.id), ATTR_DATA, "")?.realSize ?: 0L
                    if (real > 0L) result[i] = e.copy(size = real)
                } catch (_: Exception) {
                    // Unreadable record: the entry keeps its index size.
                }
            }
        }
        // Folders come first, then names in case-insensitive order.
        return result.sortedWith(compareByDescending<FsEntry> { it.isDirectory }.thenBy { it.name.lowercase() })
    }

    /**
     * Node header: offset 0 gives the first entry and offset 4 the end of the entries, both
     * relative to nodeStart. Flag bit 1 means the entry ends with an 8-byte child VCN, and flag
     * bit 2 marks the terminating entry, which carries no key.
     */
    private fun walkNode(walk: IndexWalk, buf: ByteArray, nodeStart: Int) {
        val firstEntry = nodeStart + u32(buf, nodeStart).toInt()
        val limit = min(buf.size.toLong(), nodeStart + u32(buf, nodeStart + 4)).toInt()
        var pos = firstEntry
        while (pos + 16 <= limit && pos >= nodeStart) {
            val entryLen = u16(buf, pos + 8)
            val keyLen = u16(buf, pos + 10)
            val flags = u16(buf, pos + 12)
            if (entryLen < 16 || pos + entryLen > limit) break
            // The child is walked before this entry's own key is added, so entries are collected
            // in index order.
            if (flags and 1 != 0 && entryLen >= 24) walkChild(walk, u64(buf, pos + entryLen - 8))
            if (flags and 2 != 0) break // last entry: subnode only
            // $I30 keys are file-name attributes (>= 0x42 bytes)
            if (keyLen >= 0x42 && keyLen + 16 <= entryLen) addEntry(walk, buf, pos)
            pos += entryLen
        }
    }

    private fun walkChild(walk: IndexWalk, vcn: Long) {
        // The visited set stops cycles in damaged indexes, and MAX_INDEX_NODES bounds the total
        // work for one folder.
        if (!walk.visited.add(vcn)) return // each node is walked once
        if (walk.visited.size > MAX_INDEX_NODES) throw IOException("Folder is too large.")
        val alloc = walk.allocation ?: throw IOException("Damaged NTFS folder.")
        // Node VCNs count clusters when a cluster is no larger than an index node, and 512-byte
        // units otherwise. Example: with 4096-byte clusters and 4096-byte nodes, VCN 3 is at byte
        // 12288 of the allocation.
        val byteOffset = vcn * if (clusterSize <= walk.indexRecordSize) clusterSize else 512
        val node = readFromRuns(alloc.runs, byteOffset, walk.indexRecordSize)
        if (String(node, 0, 4, Charsets.US_ASCII) != "INDX") {
            throw IOException("Damaged NTFS folder.")
        }
        fixup(node)
        walkNode(walk, node, 0x18)
    }

    /**
     * The $FILE_NAME key starts at p+0x10. Relative to p, the modification time is at 0x20, the
     * size at 0x40, the attribute flags at 0x48, the name length at 0x50, the namespace at 0x51
     * and the UTF-16LE name at 0x52.
     */
    private fun addEntry(walk: IndexWalk, buf: ByteArray, p: Int) {
        // The low 48 bits of the file reference are the record number; the upper 16 bits are the
        // sequence number.
        val record = u64(buf, p) and RECORD_MASK
        val nameLen = u8(buf, p + 0x50)
        val nameSpace = u8(buf, p + 0x51)
        // DOS-only names duplicate the Win32 one; records below 16 are system files.
        if (nameSpace == 2 || record < FIRST_USER_RECORD || p + 0x52 + nameLen * 2 > buf.size) return
        val attrFlags = u32(buf, p + 0x48)
        walk.result.add(
            FsEntry(
                String(buf, p + 0x52, nameLen * 2, Charsets.UTF_16LE),
                attrFlags and 0x10000000L != 0L,
                u64(buf, p + 0x40), // logical size from the $FILE_NAME copy
                timestamp(u64(buf, p + 0x20)),
                u64(buf, p + 0x20),
                record,
            )
        )
    }

    override fun copyFile(
        file: FsEntry,
        out: OutputStream,
        progress: (Long) -> Unit,
        cancelled: () -> Boolean,
    ): Boolean {
        // A record without an unnamed $DATA stream counts as a successful empty copy.
        val data = stream(attributes(file.id), ATTR_DATA, "") ?: return true // no data stream
        if (data.flags and FLAG_ENCRYPTED != 0) {
            throw IOException("Files encrypted by Windows (EFS) are not supported.")
        }
        if (data.flags and FLAG_COMPRESSED != 0 && data.compressionUnit != 0) {
            throw IOException("Files compressed by NTFS are not supported.")
        }
        // A resident value is written in one piece, and progress is reported once with its size.
        data.value?.let {
            out.write(it)
            progress(it.size.toLong())
            return true
        }
        val realSize = data.realSize
        // Bytes between the initialized size and the real size are written as zeros instead of
        // being read.
        val initialized = min(data.initializedSize, realSize)
        var written = 0L
        // Runs are copied in order, and copying stops once realSize bytes are written, so any
        // slack in the last cluster is never sent. A false return means the copy was cancelled;
        // true means done.
        for (run in data.runs) {
            var voff = run.lcn * clusterSize
            var left = run.count * clusterSize
            while (left > 0 && written < realSize) {
                if (cancelled()) return false
                val want = min(left, min(COPY_CHUNK.toLong(), realSize - written)).toInt()
                // Example: initialized 1000, realSize 5000 and written 0 give want 5000 and live
                // 1000, so 1000 bytes are read and 4000 zero bytes are appended.
                val live = if (run.lcn < 0) 0 else min(want.toLong(), max(0L, initialized - written)).toInt()
                val chunk = when (live) {
                    want -> readExact(voff, want)
                    // Holes, and spans wholly past the initialized size, are written as zeros
                    // without touching the disk.
                    0 -> ByteArray(want)
                    else -> {
                        val head = readExact(voff, live)
                        head.copyOf(want) // zero tail beyond the initialized size
                    }
                }
                out.write(chunk)
                val n = chunk.size.toLong()
                voff += n
                written += n
                // progress receives the running total, not the size of this chunk.
                progress(written)
                left -= n
            }
        }
        // Runs that end before realSize leave written short, which is reported as an error.
        if (written != realSize) throw IOException("File is incomplete on the drive.")
        return true
    }

    companion object {
        private const val ROOT_RECORD = 5L
        private const val VOLUME_RECORD = 3L
        private const val FIRST_USER_RECORD = 16L
        private const val ATTR_DATA = 0x80
        private const val ATTR_LIST = 0x20
        private const val ATTR_VOLUME_NAME = 0x60
        private const val ATTR_INDEX_ROOT = 0x90
        private const val ATTR_INDEX_ALLOCATION = 0xA0
        private const val INDEX_NAME = "\$I30"
        private const val FLAG_COMPRESSED = 0x0001
        private const val FLAG_ENCRYPTED = 0x4000
        private const val MAX_INDEX_NODES = 200_000
        private const val MAX_SMALL_STREAM = 16 * 1024 * 1024
        private const val COPY_CHUNK = 256 * 1024
        private const val RECORD_MASK = 0xffff_ffff_ffffL

        /**
         * Steps must run in this order: geometry from the boot sector, then the $MFT runlist, then
         * the label, which is read through that runlist.
         */
        fun open(read: (offset: Long, size: Int) -> ByteArray): NtfsVolume {
            val boot = read(0, 512)
            if (boot.size < 512 || String(boot, 3, 8, Charsets.US_ASCII) != "NTFS    ") {
                throw IOException("Not an NTFS volume.")
            }
            val bytesPerSector = u16(boot, 11)
            val sectorsPerCluster = u8(boot, 13).let {
                // Values above 128 encode a power of two: 244 gives 1 shl 12 = 4096 sectors.
                if (it <= 128) it else 1 shl (256 - it)
            }
            if (bytesPerSector !in listOf(512, 1024, 2048, 4096) || sectorsPerCluster !in 1..4096) {
                throw IOException("Unsupported NTFS geometry.")
            }
            val clusterSize = bytesPerSector * sectorsPerCluster
            val mftCluster = u64(boot, 0x30)
            val rawRecord = boot[0x40].toInt()
            // A negative byte gives a size of 2^n bytes, for example -10 gives 1024; a positive
            // byte counts clusters.
            val recordSize = if (rawRecord < 0) 1 shl (-rawRecord) else rawRecord * clusterSize
            if (recordSize !in 512..65536 || recordSize % 512 != 0) {
                throw IOException("Unsupported NTFS record size.")
            }
            val vol = NtfsVolume(read, clusterSize, recordSize)
            vol.loadMft(mftCluster * clusterSize)
            vol.loadLabel()
            return vol
        }

        /**
         * All readers are little-endian; u32 and u64 return Long, and u64 can come out negative
         * when the top bit is set.
         */
        private fun u8(b: ByteArray, o: Int) = b[o].toInt() and 0xFF
        private fun u16(b: ByteArray, o: Int) = u8(b, o) or (u8(b, o + 1) shl 8)
        private fun u32(b: ByteArray, o: Int) = u16(b, o).toLong() or (u16(b, o + 2).toLong() shl 16)
        private fun u64(b: ByteArray, o: Int) = u32(b, o) or (u32(b, o + 4) shl 32)

        private fun timestamp(fileTime: Long): String {
            if (fileTime <= 0) return ""
            // FILETIME counts 100 ns units since 1601; dividing by 10,000 gives milliseconds, and
            // the constant shifts the epoch to 1970. The result is formatted in the JVM's default
            // time zone.
            val millis = fileTime / 10_000L - 11_644_473_600_000L
            return SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(Date(millis))
        }
    }
}
