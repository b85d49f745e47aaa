package hr.norrelia.simplebitlockerreader

import java.io.IOException

// Reads shorter than a chunk are served from 64kB chunks of the volume.
// The most recently used chunks are kept in memory so repeated reads do not go back to the disk every time.
class CachedReader(private val size: Long, private val readRaw: (Long, Int) -> ByteArray) {
    companion object {
        private const val CHUNK = 65536
        private const val MAX_CHUNKS = 48
    }

    /**
     * Access order plus removeEldestEntry makes this an LRU cache of at most 48 chunks, about 3MB.
     */
    private val chunks = object : LinkedHashMap<Long, ByteArray>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, ByteArray>?) = size > MAX_CHUNKS
    }

    @Synchronized
    fun read(offset: Long, length: Int): ByteArray {
        if (offset < 0 || length < 0 || offset + length > size) throw IOException("Read beyond the end of the volume.")
        if (length >= CHUNK) return readRaw(offset, length)

        val result = ByteArray(length)
        var done = 0
        while (done < length) {
            val pos = offset + done
            val index = pos / CHUNK
            val buffer = chunks.getOrPut(index) {
                val start = index * CHUNK
                readRaw(start, minOf(CHUNK.toLong(), size - start).toInt())
            }
            val bufferOffset = (pos % CHUNK).toInt()
            // A read spanning chunks is copied in pieces: offset 65530, length 10 takes 6 bytes
            // from chunk 0, then 4 from chunk 1.
            val count = minOf(length - done, buffer.size - bufferOffset)
            // If readRaw returns a short buffer, this stops an endless loop.
            if (count <= 0) throw IOException("Read beyond the end of the volume.")
            System.arraycopy(buffer, bufferOffset, result, done, count)
            done += count
        }
        return result
    }
}
