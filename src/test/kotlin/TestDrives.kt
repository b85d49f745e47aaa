/*
 * Builds disk images for tests: gzip-packed plain volumes from resources, MBR or GPT drives that
 * place them on 2048-sector boundaries, and BitLocker volumes made from a plain one. bitLocker()
 * encrypts every data sector with the chosen method and moves the first 16 sectors to an encrypted
 * header copy. It then writes three metadata blocks, whose entries seal the volume key under a
 * master key, which is sealed once by the password and once by RECOVERY.
 */
package hr.norrelia.simplebitlockerreader

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.zip.GZIPInputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Disk images for the stand-in USB drive: plain volumes from test resources, partition tables, BitLocker. */
object TestDrives {
    const val SECTOR = 512

    /** A plain volume image shipped with the tests (fat32, fat16, ntfs, exfat). */
    fun volume(name: String): ByteArray =
        GZIPInputStream(TestDrives::class.java.getResourceAsStream("/images/$name.img.gz")!!).use { it.readBytes() }

    /**
     * A temporary file, deleted when the JVM exits, for UsbDrive.plugIn.
     */
    fun file(bytes: ByteArray): File = File.createTempFile("drive", ".img").apply { deleteOnExit(); writeBytes(bytes) }

    /** A drive with an MBR holding [parts] (partition type to volume), each starting at a 1 MiB boundary. */
    fun mbr(vararg parts: Pair<Int, ByteArray>): ByteArray {
        // Needs at least one part; up to four fit the table before the signature at byte 510.
        val starts = layout(parts.map { it.second })
        // Drive size is the last start plus its sectors plus 2048 spare ones, e.g. one
        // 16384-sector volume gives 2048 + 16384 + 2048 sectors.
        val drive = ByteArray((starts.last() + parts.last().second.size / SECTOR + 2048).toInt() * SECTOR)
        val b = ByteBuffer.wrap(drive).order(ByteOrder.LITTLE_ENDIAN)
        parts.forEachIndexed { i, (type, vol) ->
            drive[446 + i * 16 + 4] = type.toByte()
            // Each 16-byte entry holds the type at +4, the first sector at +8 and the sector count
            // at +12.
            b.putInt(446 + i * 16 + 8, starts[i].toInt()).putInt(446 + i * 16 + 12, vol.size / SECTOR)
            System.arraycopy(vol, 0, drive, (starts[i] * SECTOR).toInt(), vol.size)
        }
        b.putShort(510, 0xAA55.toShort())
        return drive
    }

    /** A drive with a protective MBR and a GPT holding [parts] with their names. */
    fun gpt(vararg parts: Pair<String, ByteArray>): ByteArray {
        val starts = layout(parts.map { it.second })
        val drive = ByteArray((starts.last() + parts.last().second.size / SECTOR + 2048).toInt() * SECTOR)
        val b = ByteBuffer.wrap(drive).order(ByteOrder.LITTLE_ENDIAN)
        // One protective entry runs from sector 1 to the end of the drive.
        drive[446 + 4] = 0xEE.toByte(); b.putInt(446 + 8, 1).putInt(446 + 12, drive.size / SECTOR - 1)
        b.putShort(510, 0xAA55.toShort())
        "EFI PART".toByteArray().copyInto(drive, SECTOR)
        // Entries start at sector 2: 128 entries of 128 bytes each.
        b.putLong(SECTOR + 72, 2).putInt(SECTOR + 80, 128).putInt(SECTOR + 84, 128)
        parts.forEachIndexed { i, (name, vol) ->
            val e = 2 * SECTOR + i * 128
            drive[e] = 0xA2.toByte(); drive[e + 1] = 0xA0.toByte() // any non-zero type GUID
            // The last sector counts as inside the partition, hence the minus one.
            b.putLong(e + 32, starts[i]).putLong(e + 40, starts[i] + vol.size / SECTOR - 1)
            name.toByteArray(Charsets.UTF_16LE).copyInto(drive, e + 56)
            System.arraycopy(vol, 0, drive, (starts[i] * SECTOR).toInt(), vol.size)
        }
        return drive
    }

    private fun layout(vols: List<ByteArray>): List<Long> {
        var next = 2048L
        // Each volume takes its size rounded up to 2048 sectors: 69632 is exactly 34 × 2048, so
        // the next starts at 2048 + 69632 = 71680.
        return vols.map { v -> next.also { next += (v.size / SECTOR + 2047) / 2048 * 2048 } }
    }

    // ---- BitLocker, built from ../shared/BITLOCKER.md's facts ----

    const val RECOVERY = "111111-222222-333333-444444-555555-666666-000011-123453"
    private val GUID = byteArrayOf(0x3B, 0xD6.toByte(), 0x67, 0x49, 0x29, 0x2E, 0xD8.toByte(), 0x4A,
        0x83.toByte(), 0x99.toByte(), 0xF6.toByte(), 0xA3.toByte(), 0x39, 0xE3.toByte(), 0xD0.toByte(), 0x01)
    private const val HEADER_SECTORS = 16
    private val random = SecureRandom()

    /** Encrypts [plain] as a BitLocker volume with [method], a password and a recovery-key protector. */
    fun bitLocker(plain: ByteArray, method: Int, password: String): ByteArray {
        val area = 65536
        // The metadata areas and the header copy go where the plain volume holds only zeros.
        val free = (1 until plain.size / area).map { it.toLong() * area }
            .filter { o -> (0 until area).all { plain[(o + it).toInt()] == 0.toByte() } }.take(4)
        // Three metadata copies and one header copy.
        val (meta, header) = free.take(3) to free[3]
        val fvek = ByteArray(64).also(random::nextBytes)
        // 0x8000, 0x8002 and 0x8004 use 16-byte AES keys; the others use 32.
        val klen = if (method == 0x8000 || method == 0x8002 || method == 0x8004) 16 else 32
        // With 0x8000, each 32-byte half holds a 16-byte key followed by zeros.
        if (method == 0x8000) { fvek.fill(0, 16, 32); fvek.fill(0, 48, 64) }
        // One key for plain CBC, two halves for XTS or for CBC with the diffuser, e.g. 0x8004
        // keeps 2 × 16 = 32 bytes.
        val fvekLen = when (method) { 0x8002 -> 16; 0x8003, 0x8004 -> 32; else -> 64 }
        val vmk = ByteArray(32).also(random::nextBytes)

        val vol = ByteArray(plain.size)
        for (o in 0 until plain.size step SECTOR) {
            // Skips the first 16 sectors, which go elsewhere, and the metadata and header-copy
            // areas, which are zero in the plain image and get their content below.
            if (o < HEADER_SECTORS * SECTOR || meta.any { o >= it && o < it + area } || o - header in 0 until HEADER_SECTORS * SECTOR) continue
            encryptSector(plain, o, vol, o.toLong(), method, fvek, klen)
        }
        // The plain first 16 sectors are encrypted with the header copy's offset as their position
        // and written there, so a reader must fetch them from that place.
        for (o in 0 until HEADER_SECTORS * SECTOR step SECTOR) encryptSector(plain, o, vol, header + o, method, fvek, klen, header.toInt() + o)

        val b = ByteBuffer.wrap(vol).order(ByteOrder.LITTLE_ENDIAN)
        // Sector 0 becomes the BitLocker boot sector; sectors 1 to 15 stay zero.
        vol.fill(0, 0, SECTOR)
        "-FVE-FS-".toByteArray().copyInto(vol, 3)
        b.putShort(11, SECTOR.toShort())
        GUID.copyInto(vol, 160)
        // Three 8-byte metadata offsets from byte 176 on.
        meta.forEachIndexed { i, m -> b.putLong(176 + 8 * i, m) }
        b.putShort(510, 0xAA55.toShort())

        // The key entry holds the FVEK cut to fvekLen and sealed under the VMK; both VMK entries
        // seal the same VMK.
        val entries = vmkEntry(0x2000, passwordHash(password), vmk) + vmkEntry(0x0800, recoveryHash(RECOVERY), vmk) +
            entry(3, 5, ccm(vmk, keyEntry(method, fvek.copyOf(fvekLen))))
        for (m in meta) {
            val mb = ByteBuffer.wrap(vol, m.toInt(), area).order(ByteOrder.LITTLE_ENDIAN)
            "-FVE-FS-".toByteArray().copyInto(vol, m.toInt())
            // Block fields: version 2, the volume size in bytes, 16 header sectors and the header
            // copy's offset.
            mb.putShort(m.toInt() + 10, 2).putLong(m.toInt() + 16, plain.size.toLong())
                .putInt(m.toInt() + 28, HEADER_SECTORS).putLong(m.toInt() + 56, header)
            // The metadata header at +64 gives its total size (48 bytes of header plus the
            // entries), version 1 and header size 48; the method sits at +100, and entries follow
            // at +112 = 64 + 48.
            mb.putInt(m.toInt() + 64, 48 + entries.size).putInt(m.toInt() + 68, 1).putInt(m.toInt() + 72, 48)
                .putShort(m.toInt() + 64 + 36, method.toShort())
            entries.copyInto(vol, m.toInt() + 112)
        }
        return vol
    }

    /**
     * Every entry starts with 8 bytes: total size, type, value type and version 1, each 16-bit
     * little-endian.
     */
    private fun entry(type: Int, valueType: Int, value: ByteArray): ByteArray =
        ByteBuffer.allocate(8 + value.size).order(ByteOrder.LITTLE_ENDIAN)
            .putShort((8 + value.size).toShort()).putShort(type.toShort()).putShort(valueType.toShort()).putShort(1).put(value).array()

    /**
     * A key value: size, fields 0, 1 and 1, the 32-bit method, then the key bytes.
     */
    private fun keyEntry(method: Int, key: ByteArray): ByteArray =
        ByteBuffer.allocate(12 + key.size).order(ByteOrder.LITTLE_ENDIAN)
            .putShort((12 + key.size).toShort()).putShort(0).putShort(1).putShort(1).putInt(method).put(key).array()

    /**
     * The value is 26 zero bytes and the protection type, then a stretch-key entry with 0x1000 and
     * the salt, then the VMK sealed with a key stretched from initial and that salt.
     */
    private fun vmkEntry(protection: Int, initial: ByteArray, vmk: ByteArray): ByteArray {
        val salt = ByteArray(16).also(random::nextBytes)
        val stretchKey = entry(0, 3, ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(0x1000).put(salt).array())
        val head = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN).put(ByteArray(26)).putShort(protection.toShort()).array()
        return entry(2, 8, head + stretchKey + entry(0, 5, ccm(stretch(initial, salt), keyEntry(0x2000, vmk))))
    }

    private fun passwordHash(password: String) = sha256(sha256(password.toByteArray(Charsets.UTF_16LE)))

    /**
     * Each of the eight groups is divided by 11 and stored as a 16-bit value, e.g. 111111 / 11 =
     * 10101, making 16 bytes to hash.
     */
    private fun recoveryHash(key: String): ByteArray {
        val b = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
        key.split("-").forEach { b.putShort((it.toInt() / 11).toShort()) }
        return sha256(b.array())
    }

    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)

    private fun stretch(initial: ByteArray, salt: ByteArray): ByteArray {
        // 88 bytes: the last hash (zero at first), the initial hash, the salt, and a 64-bit
        // counter at byte 80.
        val buf = ByteBuffer.allocate(88).order(ByteOrder.LITTLE_ENDIAN).put(ByteArray(32)).put(initial).put(salt)
        val md = MessageDigest.getInstance("SHA-256")
        for (counter in 0L until 0x100000L) {
            buf.putLong(80, counter)
            // Each round writes its hash back into the first 32 bytes; 0x100000 is 1048576 rounds.
            md.update(buf.array()); md.digest(buf.array(), 0, 32)
        }
        return buf.array().copyOf(32)
    }

    /**
     * Only the first klen bytes of key are used.
     */
    private fun ecb(key: ByteArray, klen: Int, block: ByteArray): ByteArray =
        Cipher.getInstance("AES/ECB/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, 0, klen, "AES")) }.doFinal(block)

    /** AES-256-CCM (12-byte nonce, 16-byte tag) as an entry value: nonce, MAC, ciphertext. */
    private fun ccm(key: ByteArray, plain: ByteArray): ByteArray {
        val nonce = ByteArray(12).also(random::nextBytes)
        // A 16-byte block: flags, the 12-byte nonce, and a 3-byte big-endian number that is the
        // length in the first MAC block and the counter in keystream blocks.
        fun block(flags: Int, tail: Int) = byteArrayOf(flags.toByte()) + nonce +
            byteArrayOf((tail shr 16).toByte(), (tail shr 8).toByte(), tail.toByte())
        // 0x3A marks a 16-byte tag and a 3-byte length field with no associated data.
        var x = ecb(key, 32, block(0x3A, plain.size))
        for (i in plain.indices step 16) {
            // The last block is padded with zeros, for the MAC only.
            val p = plain.copyOfRange(i, minOf(i + 16, plain.size)).copyOf(16)
            x = ecb(key, 32, ByteArray(16) { (x[it].toInt() xor p[it].toInt()).toByte() })
        }
        val s0 = ecb(key, 32, block(2, 0))
        // The tag is the CBC-MAC XORed with keystream block 0.
        val mac = ByteArray(16) { (x[it].toInt() xor s0[it].toInt()).toByte() }
        val out = ByteArray(plain.size)
        for (i in plain.indices) {
            // Keystream block i / 16 + 1, so counter 1 covers bytes 0 to 15.
            val s = ecb(key, 32, block(2, i / 16 + 1))
            out[i] = (plain[i].toInt() xor s[i % 16].toInt()).toByte()
        }
        return nonce + mac + out
    }

    private fun encryptSector(src: ByteArray, srcOff: Int, dst: ByteArray, offset: Long, method: Int, fvek: ByteArray,
                              klen: Int, dstOff: Int = srcOff) {
        val d = src.copyOfRange(srcOff, srcOff + SECTOR)
        // The sector's byte offset, little-endian, in a 16-byte block whose upper 8 bytes are
        // zero.
        val offBlock = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(offset).array()
        val out = if (method == 0x8004 || method == 0x8005) {
            // XTS takes the first klen bytes as the data key and the next klen as the tweak key,
            // with sector number offset / 512.
            xts(fvek.copyOf(klen), fvek.copyOfRange(klen, 2 * klen), d, offset / SECTOR)
        } else {
            // The diffuser changes d in place before CBC; its key is the second 32 bytes of the
            // FVEK.
            if (method == 0x8000 || method == 0x8001) diffuse(d, fvek.copyOfRange(32, 64), klen, offBlock)
            // The IV is the offset block encrypted with the data key.
            val iv = ecb(fvek, klen, offBlock)
            Cipher.getInstance("AES/CBC/NoPadding")
                .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(fvek, 0, klen, "AES"), IvParameterSpec(iv)) }.doFinal(d)
        }
        out.copyInto(dst, dstOff)
    }

    /** The inverse of the decryption's sector-key XOR, diffuser B and diffuser A. */
    private fun diffuse(d: ByteArray, tweakKey: ByteArray, klen: Int, offBlock: ByteArray) {
        // A 32-byte sector key: the offset block encrypted, then again with byte 15 set to 0x80;
        // it repeats across the 512 bytes.
        val key = ecb(tweakKey, klen, offBlock) + ecb(tweakKey, klen, offBlock.copyOf().also { it[15] = 0x80.toByte() })
        for (i in d.indices) d[i] = (d[i].toInt() xor key[i % 32].toInt()).toByte()
        val w = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer()
        val n = w.limit()
        val ra = intArrayOf(9, 0, 13, 0); val rb = intArrayOf(0, 10, 0, 25)
        // Each pass walks the 128 32-bit words from last to first and subtracts what a decryption
        // pass adds, so decryption restores them; these five passes use the rotations in ra.
        repeat(5) { for (i in n - 1 downTo 0) w.put(i, w[i] - (w[(i - 2 + n) % n] xor Integer.rotateLeft(w[(i - 5 + n) % n], ra[i % 4]))) }
        // Three passes use the rotations in rb, with the neighbours at +2 and +5.
        repeat(3) { for (i in n - 1 downTo 0) w.put(i, w[i] - (w[(i + 2) % n] xor Integer.rotateLeft(w[(i + 5) % n], rb[i % 4]))) }
    }

    private fun xts(k1: ByteArray, k2: ByteArray, d: ByteArray, sector: Long): ByteArray {
        // The tweak is the sector number, little-endian in 16 bytes, encrypted with k2.
        var t = ecb(k2, k2.size, ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(sector).array())
        val out = ByteArray(d.size)
        for (i in d.indices step 16) {
            val x = ByteArray(16) { (d[i + it].toInt() xor t[it].toInt()).toByte() }
            val c = ecb(k1, k1.size, x)
            for (j in 0 until 16) out[i + j] = (c[j].toInt() xor t[j].toInt()).toByte()
            var carry = 0
            // Multiplies the tweak by x: each byte shifts left and takes the top bit of the byte
            // before; a bit carried out of byte 15 comes back as 0x87 in byte 0.
            t = ByteArray(16) { j -> val v = t[j].toInt() and 0xFF; ((v shl 1) or carry).toByte().also { carry = v shr 7 } }
            if (carry != 0) t[0] = (t[0].toInt() xor 0x87).toByte()
        }
        return out
    }
}
