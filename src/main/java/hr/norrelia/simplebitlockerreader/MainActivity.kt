package hr.norrelia.simplebitlockerreader

import android.content.Intent
import android.hardware.usb.UsbDevice
import android.os.Build

private const val ZOOM = 3f
// Upper limit of zoom when viewing an image.
private const val MAX_ZOOM = 8f
// Image limits: source file size and maximum side in pixels.
private const val MAX_IMAGE_BYTES = 64L * 1024 * 1024 // source file larger than 64 MB is rejected immediately
private const val MAX_IMAGE_SIDE = 4096
// Broadcast action for the USB permission request.
private const val ACTION_USB_PERMISSION = "hr.norrelia.simplebitlockerreader.USB_PERMISSION"
// Subfolder under Download/ that copied files go to.
private const val DOWNLOAD_FOLDER = "SimpleUSB"
// Sort modes.
private const val SORT_NAME = 0; private const val SORT_DATE = 1; private const val SORT_SIZE = 2
private const val TAB_DRIVE = 0; private const val TAB_LOG = 1; private const val TAB_SETTINGS = 2

/**
 * API 33+ uses the typed overload. Older releases use the untyped call and the inferred UsbDevice
 * type.
 */
@Suppress("DEPRECATION") // getParcelableExtra(String) is deprecated from API 33
private fun Intent.usbDevice(): UsbDevice? =
    if (Build.VERSION.SDK_INT >= 33) getParcelableExtra("device", UsbDevice::class.java)
    else getParcelableExtra("device")

/** Recovery key is 48 digits in 8 groups of 6, separated by '-'. */
internal val RECOVERY_KEY = Regex("""^\d{6}(-\d{6}){7}$""")
/** File extensions treated as images. */
internal val IMAGE_EXTENSIONS = setOf(
    "jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif",
)
