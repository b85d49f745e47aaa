// Stand-in for the USB drive and the phone's USB host under Robolectric: a mass-storage UsbDevice
// whose UsbDeviceConnection answers the Bulk-Only Transport that UsbMassStorage speaks from a disk
// image file, read-only, and a UsbManager that answers a permission request. Not part of the app.
package hr.norrelia.simplebitlockerreader.stubs

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers

object UsbDrive {
    const val BLOCK_SIZE = 512
    internal val images = HashMap<String, RandomAccessFile>()
    private var count = 0

    /** Whether the stand-in user allows access when the app asks for it. */
    @JvmStatic var allowPermission = true

    /** Plugs in a drive holding [image]; [permitted] says whether the app may open it already. */
    fun plugIn(context: Context, image: File, permitted: Boolean = true, serial: String = "SERIAL${count + 1}"): UsbDevice {
        val name = "/dev/bus/usb/001/%03d".format(++count)
        val intf = UsbInterface(0, 0, "Mass storage", 8, 6, 0x50).apply {
            setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)))
        }
        val config = UsbConfiguration(1, "Default", 0, 100).apply { setInterfaces(arrayOf(intf)) }
        val reader = object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String) = serial }
        val device = UsbDevice.Builder(name, 0x1234, 0x5678, 0, 0, 0, "Stand-in", "USB drive", "1.0",
            arrayOf(config), serial, false, false, false, false, false).build(reader)
        images[name] = RandomAccessFile(image, "r")
        usbManager(context).addOrUpdateUsbDevice(device, permitted)
        return device
    }

    /** Unplugs [device]: its connection stops answering and the system's broadcast goes out. */
    fun unplug(context: Context, device: UsbDevice) {
        images.remove(device.deviceName)?.close()
        usbManager(context).removeUsbDevice(device)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    private fun usbManager(context: Context): ShadowUsbManager =
        Shadow.extract(context.getSystemService(Context.USB_SERVICE))
}

/** Answers UsbManager.requestPermission as the user would, by UsbDrive.allowPermission. */
@Implements(UsbManager::class)
class ShadowUsbPermission : ShadowUsbManager() {
    @Implementation
    protected fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        // The platform asks the user in a dialog and answers later; here the answer comes at once
        // from allowPermission, and the PendingIntent is sent inside this call.
        if (UsbDrive.allowPermission) grantPermission(device)
        val answer = Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, UsbDrive.allowPermission)
        pi.send(org.robolectric.RuntimeEnvironment.getApplication(), 0, answer)
    }
}

/** The drive's side of the Bulk-Only Transport: command wrapper, data phase, status wrapper. */
@Implements(UsbDeviceConnection::class)
class ShadowUsbDriveConnection {
    @RealObject private lateinit var real: UsbDeviceConnection
    private var data = ByteArray(0)
    private var dataPos = 0
    private var status: ByteArray? = null

    /**
     * Claiming and releasing always succeed here, while the real calls can return false; close
     * does nothing, so unlike a real connection this one keeps answering after it is closed.
     */
    @Implementation protected fun claimInterface(intf: UsbInterface, force: Boolean) = true
    @Implementation protected fun releaseInterface(intf: UsbInterface) = true
    @Implementation protected fun close() {}

    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int) =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    /**
     * The timeout is ignored: an IN transfer with nothing pending returns -1 at once instead of
     * waiting.
     */
    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val image = UsbDrive.images[ReflectionHelpers.getField<UsbDevice>(real, "mDevice").deviceName] ?: return -1
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) return command(image, buffer.copyOfRange(offset, offset + length))
        if (dataPos < data.size) {
            val n = minOf(length, data.size - dataPos)
            System.arraycopy(data, dataPos, buffer, offset, n)
            dataPos += n
            return n
        }
        val csw = status ?: return -1
        status = null
        System.arraycopy(csw, 0, buffer, offset, csw.size)
        return csw.size
    }

    private fun command(image: RandomAccessFile, cbw: ByteArray): Int {
        val w = ByteBuffer.wrap(cbw).order(ByteOrder.LITTLE_ENDIAN)
        if (cbw.size != 31 || w.getInt(0) != 0x43425355) return -1
        val tag = w.getInt(4)
        val cb = ByteBuffer.wrap(cbw, 15, 16).order(ByteOrder.BIG_ENDIAN)
        val blocks = image.length() / UsbDrive.BLOCK_SIZE
        var failed = false
        data = when (cbw[15].toInt() and 0xFF) {
            0x00 -> ByteArray(0) // TEST UNIT READY
            0x03 -> ByteArray(18).also { it[0] = 0x70; it[7] = 10 } // REQUEST SENSE: no sense
            0x25 -> ByteBuffer.allocate(8).putInt(minOf(blocks - 1, 0xFFFFFFFFL).toInt()).putInt(UsbDrive.BLOCK_SIZE).array()
            0x9E -> ByteBuffer.allocate(32).putLong(blocks - 1).putInt(UsbDrive.BLOCK_SIZE).array()
            0x28 -> read(image, cb.getInt(17).toLong() and 0xFFFFFFFFL, cb.getShort(22).toInt() and 0xFFFF, blocks)
            0x88 -> read(image, cb.getLong(17), cb.getInt(25), blocks)
            else -> null
        } ?: ByteArray(0).also { failed = true }
        dataPos = 0
        // Residue is always 0, and a failure leaves no sense data because REQUEST SENSE always
        // answers no sense, unlike a real drive.
        status = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0x53425355).putInt(tag).putInt(0).put((if (failed) 1 else 0).toByte()).array()
        return cbw.size
    }

    private fun read(image: RandomAccessFile, lba: Long, count: Int, blocks: Long): ByteArray? {
        if (lba < 0 || lba + count > blocks) return null
        val out = ByteArray(count * UsbDrive.BLOCK_SIZE)
        synchronized(image) { image.seek(lba * UsbDrive.BLOCK_SIZE); image.readFully(out) }
        return out
    }
}
