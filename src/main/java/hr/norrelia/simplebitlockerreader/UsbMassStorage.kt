/*
 * Locates and drives the USB mass-storage interface of an attached device. open finds the
 * interface and its bulk endpoints, claims the interface and builds an instance. It then runs
 * init, which polls readiness and reads capacity to set blockSize and blockCount. readBytes maps a
 * byte range onto whole blocks, and readBlocks splits a block range into READ commands. Every
 * transfer goes through the synchronized command method, which shares the cbw/csw buffers and the
 * tag counter, so reads are only valid once open has returned.
 */
package hr.norrelia.simplebitlockerreader

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.Closeable
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Minimal USB Mass Storage (Bulk-Only Transport / SCSI transparent command set) driver
 * on top of the Android USB Host API. Supports only what is needed to read sectors from
 * a drive: TEST UNIT READY, REQUEST SENSE, READ CAPACITY(10/16) and READ(10/16).
 */
class UsbMassStorage private constructor(
    private val connection: UsbDeviceConnection,
    private val usbInterface: UsbInterface,
    private val outEndpoint: UsbEndpoint,
    private val inEndpoint: UsbEndpoint
) : Closeable {

    /**
     * Holds 512 until readCapacity overwrites it, and after init it is always in
     * 1..MAX_READ_BYTES.
     */
    var blockSize: Int = 512
        private set
    /**
     * Stores the last LBA plus one, and stays 0 before init, so readBlocks rejects any nonzero
     * read.
     */
    var blockCount: Long = 0
        private set

    /**
     * Multiplies as Long, so 3,000,000,000 blocks of 512 bytes gives 1,536,000,000,000 without
     * overflow.
     */
    val capacityBytes: Long get() = blockCount * blockSize

    /**
     * Increments once per command and must be echoed back in the matching CSW.
     */
    private var tag = 1
    private val cbw = ByteArray(31)
    private val csw = ByteArray(13)

    companion object {
        private const val TIMEOUT_MS = 5000
        // MAX_TRANSFER caps a single bulk IN call, while MAX_READ_BYTES caps one READ command and
        // the block size.
        private const val MAX_TRANSFER = 16 * 1024
        private const val MAX_READ_BYTES = 64 * 1024

        /** Currently opened device. */
        @Volatile var activeInstance: UsbMassStorage? = null

        fun findMassStorageDevices(usbManager: UsbManager): List<UsbDevice> =
            usbManager.deviceList.values.filter { findInterface(it) != null }

        private fun findInterface(device: UsbDevice): UsbInterface? =
            (0 until device.interfaceCount).map { device.getInterface(it) }.firstOrNull {
                // These are the USB class codes for mass storage, the SCSI transparent command set
                // and Bulk-Only Transport.
                it.interfaceClass == 0x08 && it.interfaceSubclass == 0x06 && it.interfaceProtocol == 0x50
            }

        /**
         * Opens the device and initializes communication. The caller must already have
         * USB host permission for the device (usbManager.requestPermission).
         */
        fun open(usbManager: UsbManager, device: UsbDevice): UsbMassStorage {
            val intf = findInterface(device) ?: throw IOException("Device is not a USB mass storage drive.")
            var bulkIn: UsbEndpoint? = null
            var bulkOut: UsbEndpoint? = null
            // If several bulk endpoints exist, the last IN and the last OUT found are used.
            for (i in 0 until intf.endpointCount) {
                val ep = intf.getEndpoint(i)
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (ep.direction == UsbConstants.USB_DIR_IN) bulkIn = ep else bulkOut = ep
                }
            }
            if (bulkIn == null || bulkOut == null) throw IOException("Bulk endpoints not found.")

            val connection = usbManager.openDevice(device)
                ?: throw IOException("Cannot open device (no permission?).")
            // Passing true lets Android detach a kernel driver that already holds the interface.
            if (!connection.claimInterface(intf, true)) {
                connection.close()
                throw IOException("Cannot claim USB interface.")
            }
            val msc = UsbMassStorage(connection, intf, bulkOut, bulkIn)
            // Set before init, and a failed init clears it again through close.
            activeInstance = msc
            try {
                msc.init()
            } catch (e: Exception) {
                // Releases the interface and the connection so a failed init does not leave the
                // device claimed.
                msc.close()
                throw e
            }
            return msc
        }
    }

    private fun init() {
        // Retry TEST UNIT READY until the drive reports it is ready.
        var ok = false
        // Makes up to 10 attempts with a 300 ms pause, so a slow drive gets about 3 seconds plus
        // command time.
        for (attempt in 1..10) {
            // An all-zero 6-byte block is TEST UNIT READY with no data phase, and false means the
            // CSW reported a nonzero status.
            if (command(ByteArray(6), null, 0, 0)) { ok = true; break }
            requestSense()
            Thread.sleep(300)
        }
        if (!ok) throw IOException("Drive is not responding. If it is a hard disk, the phone may not supply enough power.")
        readCapacity()
    }

    private fun requestSense() {
        val data = ByteArray(18)
        // Opcode 0x03 with an allocation length of 18 at byte 4.
        val cb = byteArrayOf(0x03, 0, 0, 0, 18, 0)
        // Sense data is fetched only for its effect on the drive, so both its contents and any
        // failure are discarded.
        try { command(cb, data, 0, 18) } catch (_: IOException) { /* ignore */ }
    }

    private fun readCapacity() {
        val data = ByteArray(8)
        val cb = ByteArray(10).apply { this[0] = 0x25.toByte() } // READ CAPACITY(10)
        if (!command(cb, data, 0, 8)) throw IOException("READ CAPACITY failed.")
        val bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        // Masks to an unsigned value, because the Int read would otherwise turn 0xFFFFFFFF into
        // -1.
        val lastLba = bb.int.toLong() and 0xFFFFFFFFL
        blockSize = bb.int

        // A 32-bit maximum means the true last LBA did not fit, so READ CAPACITY(16) is issued.
        if (lastLba == 0xFFFFFFFFL) {
            // Block count does not fit in 32 bits: use READ CAPACITY(16).
            val data16 = ByteArray(32)
            val cb16 = ByteArray(16).apply {
                this[0] = 0x9E.toByte() // SERVICE ACTION IN(16)
                this[1] = 0x10          // READ CAPACITY(16)
                // Byte 13 is the low byte of the allocation length, here 32.
                this[13] = 32
            }
            if (!command(cb16, data16, 0, 32)) throw IOException("READ CAPACITY(16) failed.")
            val bb16 = ByteBuffer.wrap(data16).order(ByteOrder.BIG_ENDIAN)
            // The reply starts with an 8-byte last LBA followed by a 4-byte block length.
            blockCount = bb16.long + 1
            blockSize = bb16.int
        } else {
            blockCount = lastLba + 1
        }
        // Guarantees that chunkBlocks below is at least 1 and that one block fits in a single
        // READ.
        if (blockSize <= 0 || blockSize > MAX_READ_BYTES) throw IOException("Unusual block size: $blockSize")
    }

    /**
     * Reads [count] blocks starting at [lba] into [dest] starting at [destOffset].
     */
    fun readBlocks(lba: Long, count: Int, dest: ByteArray, destOffset: Int = 0) {
        require(count >= 0)
        // With blockCount 100, lba 98 and count 2 pass, while count 3 fails.
        require(lba >= 0 && lba + count <= blockCount) { "Read beyond end of drive: LBA $lba + $count" }
        require(destOffset + count.toLong() * blockSize <= dest.size) { "Buffer too small." }

        // A 512-byte block gives 128 blocks per command, and a 4096-byte block gives 16.
        val chunkBlocks = maxOf(1, MAX_READ_BYTES / blockSize)
        var done = 0
        while (done < count) {
            val blocks = minOf(chunkBlocks, count - done)
            val cur = lba + done
            // READ(10) is used while the range stays within 32-bit LBAs, and bytes 7-8 carry the
            // big-endian block count.
            val cb = if (cur + blocks <= 0xFFFFFFFFL) {
                ByteArray(10).apply {
                    this[0] = 0x28.toByte() // READ(10)
                    setBE32(this, 2, cur)
                    this[7] = (blocks ushr 8).toByte()
                    this[8] = blocks.toByte()
                }
            } else {
                ByteArray(16).apply {
                    this[0] = 0x88.toByte() // READ(16)
                    setBE64(this, 2, cur)
                    // READ(16) carries the LBA in bytes 2-9 and the count in bytes 10-13.
                    setBE32(this, 10, blocks.toLong())
                }
            }
            val ok = command(cb, dest, destOffset + done * blockSize, blocks * blockSize)
            if (!ok) {
                // Sense data is collected before throwing so the drive can accept the next
                // command.
                requestSense()
                throw IOException("Read failed at LBA $cur.")
            }
            done += blocks
        }
    }

    fun readBytes(offset: Long, length: Int): ByteArray {
        val result = ByteArray(length)
        if (length == 0) return result
        // With blockSize 512, offset 1000 and length 100, blocks 1-2 are read into 1024 bytes and
        // copying starts at 488.
        val firstLba = offset / blockSize
        val lastLba = (offset + length - 1) / blockSize
        val buf = ByteArray(((lastLba - firstLba + 1) * blockSize).toInt())
        readBlocks(firstLba, (lastLba - firstLba + 1).toInt(), buf)
        val start = (offset - firstLba * blockSize).toInt()
        System.arraycopy(buf, start, result, 0, length)
        return result
    }

    @Synchronized
    private fun command(cb: ByteArray, data: ByteArray?, dataOffset: Int, dataLength: Int): Boolean {
        // Post-increment: this command uses the old value and the next command gets a new one.
        val tag = this.tag++
        cbw.fill(0)
        ByteBuffer.wrap(cbw).order(ByteOrder.LITTLE_ENDIAN).apply {
            putInt(0, 0x43425355)   // signature dCBWSignature
            putInt(4, tag)          // dCBWTag
            putInt(8, dataLength)   // dCBWDataTransferLength
        }
        // 0x80 marks a device-to-host data phase, which is the only direction used here.
        cbw[12] = if (dataLength > 0) 0x80.toByte() else 0x00.toByte() // bmCBWFlags
        cbw[13] = 0                                                   // bCBWLUN
        cbw[14] = cb.size.toByte()                                    // bCBWCBLength
        System.arraycopy(cb, 0, cbw, 15, cb.size)

        var n = connection.bulkTransfer(outEndpoint, cbw, cbw.size, TIMEOUT_MS)
        if (n != cbw.size) throw IOException("Failed to send command.")

        // Reads in MAX_TRANSFER pieces, and a zero or short transfer ends the data phase, leaving
        // any unfilled bytes unchanged.
        if (dataLength > 0 && data != null) {
            var done = 0
            while (done < dataLength) {
                val len = minOf(MAX_TRANSFER, dataLength - done)
                n = connection.bulkTransfer(inEndpoint, data, dataOffset + done, len, TIMEOUT_MS)
                if (n < 0) throw IOException("Data transfer failed.")
                if (n == 0) break
                done += n
                if (n < len) break // short packet - end of data
            }
        }

        // The 13-byte status wrapper must carry the standard CSW signature and this command's tag.
        n = connection.bulkTransfer(inEndpoint, csw, csw.size, TIMEOUT_MS)
        if (n != csw.size) throw IOException("Command status not received.")
        val bb = ByteBuffer.wrap(csw).order(ByteOrder.LITTLE_ENDIAN)
        if (bb.getInt(0) != 0x53425355) throw IOException("Invalid device response (CSW).")
        if (bb.getInt(4) != tag) throw IOException("Response does not match command.")
        // Byte 12 is the command status: 0 returns true, and any other value returns false without
        // throwing.
        return csw[12].toInt() == 0
    }

    override fun close() {
        // Clears the shared reference no matter which instance it points to.
        activeInstance = null
        // Errors on release are swallowed so that connection.close still runs.
        try { connection.releaseInterface(usbInterface) } catch (_: Exception) {}
        connection.close()
    }

    private fun setBE32(buf: ByteArray, offset: Int, v: Long) {
        // Writes the most significant byte first, so 0x12345678 becomes 12 34 56 78, and higher
        // bits of v are dropped.
        for (i in 0..3) buf[offset + i] = (v shr (24 - 8 * i)).toByte()
    }
    private fun setBE64(buf: ByteArray, offset: Int, v: Long) {
        for (i in 0..7) buf[offset + i] = (v shr (56 - 8 * i)).toByte()
    }
}
