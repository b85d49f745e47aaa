/*
 * Loads one image file fully into memory on an IO coroutine. It then hands the decoded bitmap or
 * an error to the viewer, but only while its starting token is still current, so a newer image or
 * a closed viewer discards the result.
 */
package hr.norrelia.simplebitlockerreader

import java.io.ByteArrayOutputStream
import java.io.IOException

/** Show an image in the viewer from the current volume. */
suspend fun MainActivity.showImage(file: FsEntry, vol: FsVolume, myToken: Int) {
    try {
        if (file.size > MAX_IMAGE_BYTES) throw IOException(s.imageTooLarge)
        // Files over MAX_IMAGE_BYTES were rejected just before, so toInt cannot overflow.
        val baos = ByteArrayOutputStream(file.size.toInt())
        val ok = vol.copyFile(file, baos, {}, { myToken != viewerToken }) // cancelled when the viewer token changes
        // The token changed mid-copy, so nothing is shown; the newer load owns the viewer.
        if (!ok) return
        val bytes = baos.toByteArray()
        val bmp = decodeImage(bytes) ?: throw IOException(s.imageDecodeFailed)
        runOnUiThread { if (myToken == viewerToken) { viewerBitmap = bmp; viewerLoading = false } }
    } catch (e: Throwable) {
        val txt = e.message ?: e.javaClass.simpleName
        addLog("Image ${file.name}: $txt")
        runOnUiThread { if (myToken == viewerToken) { viewerBitmap = null; viewerLoading = false; viewerMessage = "${s.error}: $txt" } }
    }
}
