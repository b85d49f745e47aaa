/*
 * Bridges Kotlin to the native library, which is loaded the first time the object is used. The
 * native side pulls raw sectors through readRaw. The activity calls setVolume and unlock, then
 * readDecrypted and the size and method queries, and finally close. readRaw reads through the
 * UsbMassStorage marked active and reports -1 on any failure.
 */
package hr.norrelia.simplebitlockerreader

import android.util.Log

object NativeBridge {

    /** Disk-read callback for the native side. */
    @JvmStatic
    fun readRaw(offset: Long, buffer: ByteArray, length: Int): Int {
        // -1 tells the native side that no drive is active.
        val usb = UsbMassStorage.activeInstance ?: return -1
        return try {
            val bytes = usb.readBytes(offset, length)
            // Copies exactly length bytes into the caller's buffer and reports that count.
            System.arraycopy(bytes, 0, buffer, 0, length)
            length
        } catch (e: Exception) {
            Log.e("BitLockerBridge", "readRaw($offset, $length) failed", e)
            -1
        }
    }

    external fun close()
    external fun decryptedSize(): Long
    external fun encryptionMethod(): Int
    external fun version(): String
    external fun isUnlocked(): Boolean
    external fun lastError(): String
    external fun readDecrypted(offset: Long, size: Int): ByteArray?
    external fun setVolume(startLba: Long, sectorCount: Long, blockSize: Int)
    external fun unlock(secret: ByteArray, isRecoveryKey: Boolean): Int

    fun encryptionMethodName(method: Int): String = when (method) {
        0 -> "none"
        0x8000 -> "AES-128-CBC + Diffuser"
        0x8001 -> "AES-256-CBC + Diffuser"
        0x8002 -> "AES-128-CBC"
        0x8003 -> "AES-256-CBC"
        0x8004 -> "AES-128-XTS"
        0x8005 -> "AES-256-XTS"
        else -> "unknown (0x%04X)".format(method)
    }

    /**
     * Runs on first access to the object, before any external call.
     */
    init { System.loadLibrary("bitlocker") }
}
