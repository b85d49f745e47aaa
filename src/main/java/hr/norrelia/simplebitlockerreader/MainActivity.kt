/*
 * Hosts the whole app in one Compose activity. It finds a USB mass-storage device, asks permission
 * through a broadcast and scans its partitions. It then either mounts a plain FAT, exFAT or NTFS
 * volume directly, or unlocks an encrypted one through NativeBridge and mounts the decrypted view.
 * Compose state fields drive every panel, while slow work runs on IO coroutines that post results
 * back to the main thread. busy guards the buttons while work runs; viewerToken and cancelCopy let
 * pending image loads and copies notice they are stale. closeDrive resets all of it and runs
 * before any new drive opens.
 */
package hr.norrelia.simplebitlockerreader

import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.biometrics.BiometricPrompt
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.WindowManager
import android.webkit.MimeTypeMap
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import hr.norrelia.simplebitlockerreader.ui.theme.SimpleBitLockerReaderTheme
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Scale that a double tap in the viewer switches to; a second double tap returns to 1.
 */
private const val ZOOM = 3f
// Upper limit of zoom when viewing an image.
internal const val MAX_ZOOM = 8f
// Image limits: source file size and maximum side in pixels.
internal const val MAX_IMAGE_BYTES = 64L * 1024 * 1024 // source file larger than 64 MB is rejected immediately
/**
 * decodeImage doubles its sample size until the longer side fits: an 8000-pixel side gets sample 2
 * (4000 px), and a 9000-pixel side gets sample 4 (2250 px).
 */
private const val MAX_IMAGE_SIDE = 4096
// Broadcast action for the USB permission request.
private const val ACTION_USB_PERMISSION = "hr.norrelia.simplebitlockerreader.USB_PERMISSION"
// Subfolder under Download/ that copied files go to.
internal const val DOWNLOAD_FOLDER = "SimpleUSB"
// Sort modes.
private const val SORT_NAME = 0; private const val SORT_DATE = 1; private const val SORT_SIZE = 2
/**
 * Tab indices, in the same order as the titles listed in Screen's TabRow.
 */
private const val TAB_DRIVE = 0; private const val TAB_LOG = 1; private const val TAB_SETTINGS = 2

/**
 * API 33 and later use the typed getParcelableExtra, earlier versions the untyped one; both give
 * null when the intent carries no device.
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

/** The app's one screen: the terms, then the Drive, Log and Settings tabs, drawn with Compose. */
class MainActivity : ComponentActivity() {
    // Holds language code, dark theme, accepted terms and the fingerprint gate; read in onCreate
    // and written as each setting changes.
    private val prefs by lazy { getSharedPreferences("settings", Context.MODE_PRIVATE) }
    private val usbManager by lazy { getSystemService(Context.USB_SERVICE) as UsbManager }
    // Secrets stored under the keys that rememberedName builds.
    private val remembered by lazy { RememberedPasswords(this) }

    // Default until onCreate reads the saved language code.
    private var language by mutableStateOf(LANGUAGES[0])
    // Every visible string goes through this getter, so changing language recomposes with the new
    // set.
    val s: Strings get() = language.strings
    private var palette by mutableStateOf(DARK_PALETTE)
    private var termsAccepted by mutableStateOf(false)
    private var aboutOpen by mutableStateOf(false)
    private var tab by mutableIntStateOf(TAB_DRIVE)
    // Only ever changed on the main thread (addLog posts there); the Log tab shows and clears it.
    private val log = mutableStateListOf<String>()
    var status by mutableStateOf("")
    // While true, drive actions are disabled and the progress bar shows; background and startCopy
    // set it, and their finally blocks clear it.
    var busy by mutableStateOf(false)
    // Shows the cancel-copy button; copySelectedEntries' finally clears it.
    var copying by mutableStateOf(false)
    // Volatile because the IO copy reads it through saveToDownloads' stop check while the main
    // thread sets it from the Cancel button or closeDrive.
    @Volatile var cancelCopy = false

    // The drive, its volumes and the volume that is open.
    private var usb: UsbMassStorage? = null
    // The open device; a detach broadcast is matched on its name, and rememberedName builds keys
    // from it.
    private var drive: UsbDevice? = null
    private var volumes by mutableStateOf<List<VolumeInfo>>(emptyList())
    // Set when an encrypted volume is found; isLocked turns false after unlock, and mount clears
    // the field once files are shown.
    private var locked by mutableStateOf<BitLockerVolume?>(null)
    // Non-null once a file system is mounted; this switches the Drive tab from DrivePanel to
    // Browser.
    private var volume by mutableStateOf<FsVolume?>(null)
    var showPassword by mutableStateOf(false)
    private var password by mutableStateOf("")
    private var rememberPassword by mutableStateOf(false)
    // When on, a remembered secret is only used after a successful fingerprint prompt.
    private var biometricGate by mutableStateOf(false)
    private var rememberedNames by mutableStateOf<List<String>>(emptyList())

    // The browser.
    val path = mutableStateListOf<FsEntry>()
    // Raw listing of the folder at the end of path; shownEntries sorts a copy each time it is
    // called.
    private var entries by mutableStateOf<List<FsEntry>>(emptyList())
    private var sortMode by mutableIntStateOf(SORT_NAME)
    // Entries marked for copying; it survives folder changes and is cleared after a copy or by
    // closeDrive.
    val selected = mutableStateListOf<FsEntry>()
    private var confirmCopy by mutableStateOf(false)

    // The picture viewer.
    private var viewerImages by mutableStateOf<List<FsEntry>>(emptyList())
    // -1 hides the viewer; any other value indexes viewerImages.
    var viewerIndex by mutableIntStateOf(-1)
    // Incremented when another image is shown, when the viewer closes and when the drive closes. A
    // load started with an older value stops copying and drops its result. Volatile because the IO
    // load reads it.
    @Volatile var viewerToken = 0
    var viewerBitmap by mutableStateOf<Bitmap?>(null)
    var viewerLoading by mutableStateOf(false)
    var viewerMessage by mutableStateOf<String?>(null)
    // Applied through graphicsLayer; showImage resets scale to 1 and both pans to 0 for every
    // image.
    var viewerScale by mutableFloatStateOf(1f)
    var viewerPanX by mutableFloatStateOf(0f)
    var viewerPanY by mutableFloatStateOf(0f)

    // Handles both the permission reply and device detach; a broadcast without a device extra is
    // ignored.
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val device = intent.usbDevice() ?: return
            when (intent.action) {
                ACTION_USB_PERMISSION ->
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) openDrive(device)
                    else { status = s.usbDenied; addLog("USB permission refused for ${device.deviceName}") }
                // Only the open drive's detach counts; with no drive open, drive is null and
                // nothing matches.
                UsbManager.ACTION_USB_DEVICE_DETACHED -> if (device.deviceName == drive?.deviceName) {
                    closeDrive()
                    status = s.driveRemoved
                    addLog("Drive ${device.deviceName} disconnected")
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getString returns the default when no code is stored, so the !! does not throw for a
        // missing key.
        language = languageFor(prefs.getString("language", LANGUAGES[0].code)!!)
        palette = if (prefs.getBoolean("dark", true)) DARK_PALETTE else LIGHT_PALETTE
        termsAccepted = prefs.getBoolean("termsAccepted", false)
        biometricGate = prefs.getBoolean("biometricGate", false)
        rememberedNames = remembered.names()
        val filter = IntentFilter(ACTION_USB_PERMISSION).apply { addAction(UsbManager.ACTION_USB_DEVICE_DETACHED) }
        // Registered here and removed first in onDestroy, so it lives exactly as long as the
        // activity.
        ContextCompat.registerReceiver(this, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        setContent { SimpleBitLockerReaderTheme(darkTheme = palette.dark, dynamicColor = false) { Screen() } }
        // The launch intent is handled only on a fresh start, not after a recreation that restores
        // state.
        if (savedInstanceState == null) onNewIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Attach intents are ignored until the terms are accepted; a null device makes checkDrive
        // pick the first mass-storage device.
        if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED && termsAccepted) checkDrive(intent.usbDevice())
    }

    override fun onDestroy() {
        // The receiver is removed before closeDrive, so no broadcast arrives while state is torn
        // down.
        unregisterReceiver(usbReceiver)
        closeDrive()
        super.onDestroy()
    }

    /** Adds a line to the Log tab; callable from any thread. */
    fun addLog(line: String) {
        Log.i("SimpleUSB", line)
        // Logcat gets the line at once from any thread; the Compose list is changed only on the
        // main thread.
        runOnUiThread { log.add(line) }
    }

    // Uses 1024-based units: 1536 gives "1.5 KB", 3 221 225 472 gives "3.00 GB". Formatting
    // follows the default locale, so the decimal mark can be a comma.
    fun formatSize(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
        bytes < 1024L * 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024))
        else -> "%.2f GB".format(bytes / (1024.0 * 1024 * 1024))
    }

    /** Runs [work] off the UI thread while busy; a failure goes to the status line and the log. */
    private fun background(work: suspend () -> Unit) {
        // Set on the calling main thread before the launch, so the progress bar and disabled
        // buttons appear at once.
        busy = true
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                work()
            } catch (e: Exception) {
                val txt = e.message ?: e.javaClass.simpleName
                addLog("Error: $txt")
                withContext(Dispatchers.Main) { status = "${s.error}: $txt" }
            } finally {
                // busy is cleared in finally after both success and failure; work that clears it
                // itself, as unlockSaved does, just clears it twice.
                withContext(Dispatchers.Main) { busy = false }
            }
        }
    }

    // ---- Check USB drive ----

    fun checkDrive(device: UsbDevice? = null) {
        // Without an explicit device, only the first mass-storage device found is tried.
        val found = device ?: UsbMassStorage.findMassStorageDevices(usbManager).firstOrNull()
        if (found == null) {
            status = s.noDrive
            addLog("No USB mass-storage device found")
            return
        }
        if (!usbManager.hasPermission(found)) {
            addLog("Asking for USB permission for ${found.deviceName}")
            // setPackage makes the broadcast explicit to this app, which the not-exported receiver
            // requires. FLAG_MUTABLE lets the system fill in the device and the granted flag.
            val intent = Intent(ACTION_USB_PERMISSION).setPackage(packageName)
            usbManager.requestPermission(found, PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_MUTABLE))
            // The answer arrives in usbReceiver, which opens the drive only if permission was
            // granted.
            return
        }
        openDrive(found)
    }

    private fun openDrive(device: UsbDevice) {
        // Any earlier drive is closed first, so at most one UsbMassStorage and one native volume
        // are open.
        closeDrive()
        status = ""
        background {
            val ms = UsbMassStorage.open(usbManager, device)
            // Published as soon as the device opens, so closeDrive can release it even if the scan
            // later fails.
            withContext(Dispatchers.Main) { usb = ms; drive = device }
            addLog("Drive ${device.deviceName}: ${ms.blockCount} blocks of ${ms.blockSize} bytes")
            val found = VolumeScanner.scan(ms)
            for (v in found) addLog("${v.label}: start ${v.startLba}, ${v.sectorCount} sectors, ${v.fileSystem}, ${v.firstBytesHex}")
            withContext(Dispatchers.Main) { volumes = found }
            // When both kinds exist, the first encrypted volume wins and no plain volume is
            // mounted.
            val bitLocker = found.firstOrNull { it.fileSystem == "BitLocker" }
            val plain = found.firstOrNull { it.fileSystem.endsWith("(unencrypted)") }
            when {
                bitLocker != null -> {
                    // locked must be set before rememberedName, which reads it; saved is the
                    // stored secret, or null when nothing matches.
                    val saved = withContext(Dispatchers.Main) {
                        locked = BitLockerVolume(bitLocker.startLba, bitLocker.sectorCount, bitLocker.label, true, true)
                        status = s.bitLockerFound
                        rememberedName()?.let { remembered.load(it) }
                    }
                    // The prompt is started on the main thread; its success path starts a new
                    // background job, because this one ends and clears busy.
                    if (saved != null && biometricGate) withContext(Dispatchers.Main) { askFingerprint(saved) }
                    else if (saved != null) unlockSaved(saved)
                }
                plain != null -> {
                    // Byte offset of the partition: start LBA 2048 with 512-byte blocks gives 1
                    // 048 576.
                    val start = plain.startLba * ms.blockSize
                    // The reader presents the partition from offset 0 and shifts each read by
                    // start onto the drive.
                    val reader = CachedReader(plain.sectorCount * ms.blockSize) { off, len -> ms.readBytes(start + off, len) }
                    mount(plain.fileSystem, reader)
                }
                else -> withContext(Dispatchers.Main) { status = s.noFilesystem }
            }
        }
    }

    /** Closes the volume and the drive: "Close drive", and a drive that was unplugged. */
    fun closeDrive() {
        // Resetting viewerToken here makes any image load in flight discard its result; setting
        // cancelCopy makes a running copy stop.
        volume = null; locked = null; volumes = emptyList(); entries = emptyList()
        path.clear(); selected.clear(); viewerImages = emptyList(); viewerIndex = -1; viewerToken++
        password = ""; cancelCopy = true
        // The native side is only closed when a drive was opened, so calling this with nothing
        // open touches only Kotlin state.
        if (usb != null) NativeBridge.close()
        usb?.close(); usb = null; drive = null
    }

    /** Opens the file system [fs] (VolumeScanner's name) read through [reader]; false if none reads it. */
    private suspend fun mount(fs: String, reader: CachedReader): Boolean {
        val read: (Long, Int) -> ByteArray = reader::read
        // Matched by prefix of VolumeScanner's name, so a name with a suffix such as
        // "(unencrypted)" still matches; a name matching none of the prefixes returns false.
        val vol = when {
            fs.startsWith("NTFS") -> NtfsVolume.open(read)
            fs.startsWith("exFAT") -> ExFatVolume.open(read)
            fs.startsWith("FAT32") || fs.startsWith("FAT16") -> FatVolume.open(read)
            else -> return false
        }
        // The root is listed before any state changes, so a failure leaves the previous view and
        // reaches background's error path.
        val root = vol.list(null)
        addLog("Opened $fs \"${vol.label}\"")
        withContext(Dispatchers.Main) {
            // Clearing locked hides the unlock form; the empty path means the browser starts at
            // the root.
            volume = vol; locked = null; path.clear(); entries = root; status = ""
        }
        return true
    }

    // ---- Unlock ----

    private fun rememberedName(): String? {
        // A drive with serial X whose volume starts at LBA 2048 and has 1000 sectors gives
        // "X:2048:1000"; null when nothing is locked.
        val v = locked ?: return null
        // Reading the serial can throw SecurityException, and the device name is used instead.
        val serial = try { drive?.serialNumber } catch (e: SecurityException) { null }
        return "${serial ?: drive?.deviceName}:${v.startLba}:${v.sectorCount}"
    }

    /** Unlocks with a remembered secret once a fingerprint is recognised. */
    private fun askFingerprint(saved: String) {
        // Only success unlocks, on a new background job; an error or a cancel leaves the password
        // form to be typed into.
        val callback = FingerprintAuthCallback({ ok ->
            if (ok) background { unlockSaved(saved) }
        }, this)
        // The negative button only logs; the prompt then closes without unlocking.
        BiometricPrompt.Builder(this)
            .setTitle(s.biometricUnlockTitle)
            .setNegativeButton(s.cancel, mainExecutor) { _, _ -> addLog("Fingerprint check cancelled") }
            .build()
            .authenticate(CancellationSignal(), mainExecutor, callback)
    }

    /**
     * Unlocks the BitLocker volume with [secret], a recovery key when it matches RECOVERY_KEY, and
     * opens its file system. Runs off the UI thread; the caller sets and clears busy.
     */
    suspend fun doUnlock(secret: String, remember: Boolean, fromSaved: Boolean) {
        // Returns quietly when nothing is locked, no drive is open or the secret is blank, so
        // status stays as it was.
        val v = locked ?: return
        val ms = usb ?: return
        if (secret.isBlank()) return
        withContext(Dispatchers.Main) { status = s.unlocking }
        val result = try {
            // Tells the native side where the volume lies, in drive blocks, before each attempt.
            NativeBridge.setVolume(v.startLba, v.sectorCount, ms.blockSize)
            // Only a trimmed secret that fits RECOVERY_KEY counts as a key; a password is passed
            // untrimmed, so its spaces stay part of it.
            val isKey = RECOVERY_KEY.matches(secret.trim())
            val key = if (isKey) secret.trim() else secret
            // The secret goes as UTF-8 bytes; any code other than the two known ones takes its
            // message from lastError.
            when (NativeBridge.unlock(key.toByteArray(Charsets.UTF_8), isKey)) {
                UNLOCKED -> EngineResult(true, "Unlocked with ${if (isKey) "recovery key" else "password"}")
                WRONG_SECRET -> EngineResult(false, s.wrongPassword)
                else -> EngineResult(false, "${s.error}: ${NativeBridge.lastError()}")
            }
        } catch (e: Exception) {
            EngineResult(false, "${s.error}: ${e.message ?: e.javaClass.simpleName}")
        }
        addLog((if (fromSaved) "Remembered secret: " else "") + result.message)
        // A failure only updates status; locked stays set, so the form can be tried again.
        if (!result.success) {
            withContext(Dispatchers.Main) { status = result.message }
            return
        }
        // For example, method 0x8005 logs "AES-256-XTS".
        addLog("Engine ${NativeBridge.version()}, ${NativeBridge.encryptionMethodName(NativeBridge.encryptionMethod())}")
        // A remembered secret is never saved again; a typed one is saved only when asked and when
        // a key can be built.
        if (remember && !fromSaved) {
            rememberedName()?.let { remembered.save(it, secret) }
            withContext(Dispatchers.Main) { rememberedNames = remembered.names() }
        }
        // The decrypted volume is read through the cache; a null native read becomes an
        // IOException carrying the native error.
        val reader = CachedReader(NativeBridge.decryptedSize()) { off, len ->
            NativeBridge.readDecrypted(off, len) ?: throw IOException(NativeBridge.lastError())
        }
        // Only the first 512 bytes of the decrypted volume are given to detection.
        val fs = VolumeScanner.detectFs(reader.read(0, 512))
        addLog("Inner file system: ${fs ?: "unknown"}")
        // Marked unlocked and the field cleared before mounting, so even an unknown inner file
        // system no longer shows the unlock form.
        withContext(Dispatchers.Main) { locked = v.copy(isLocked = false); password = "" }
        when {
            fs == null -> withContext(Dispatchers.Main) { status = s.fsNotDetected }
            !mount(fs, reader) -> withContext(Dispatchers.Main) { status = "${s.unlockedNotSupported} $fs" }
        }
    }

    // ---- Browse ----

    fun openFolder(newPath: List<FsEntry>) {
        // Lists off the main thread, then replaces path and entries in one main-thread step so
        // they always match.
        val vol = volume ?: return
        background {
            val list = vol.list(newPath.lastOrNull())
            withContext(Dispatchers.Main) { path.clear(); path.addAll(newPath); entries = list }
        }
    }

    fun toggleSelected(entry: FsEntry) {
        // remove returns false when the entry is absent, so one call toggles it.
        if (!selected.remove(entry)) selected.add(entry)
    }

    // Folders come first, then the chosen key, then the name without regard to case; by size, two
    // 10 KB files sort a.txt before B.txt.
    private fun shownEntries(): List<FsEntry> {
        val order = when (sortMode) {
            SORT_DATE -> SortByTime()
            SORT_SIZE -> SortBySize()
            else -> SortByName()
        }
        // sortedWith returns a new list and leaves entries as listed.
        return entries.sortedWith(DirectoriesFirst().then(ThenByName(order)))
    }

    // ---- View pictures and open files ----

    fun isImage(entry: FsEntry): Boolean =
        !entry.isDirectory && entry.name.substringAfterLast('.', "").lowercase() in IMAGE_EXTENSIONS

    fun openViewer(entry: FsEntry) {
        // Images are taken in the order the browser shows them, so the viewer's neighbours match
        // the list; a missing entry gives -1, which showImage ignores.
        viewerImages = shownEntries().filter(::isImage)
        showImage(viewerImages.indexOf(entry))
    }

    fun showImage(index: Int) {
        val vol = volume ?: return
        if (index !in viewerImages.indices) return
        viewerIndex = index
        // Each image gets a new token on the main thread; the previous load sees the change and
        // stops.
        val token = ++viewerToken
        viewerBitmap = null; viewerMessage = null; viewerLoading = true
        viewerScale = 1f; viewerPanX = 0f; viewerPanY = 0f
        val file = viewerImages[index]
        // Hands off to the suspending showImage extension, which fills viewerBitmap or
        // viewerMessage.
        lifecycleScope.launch(Dispatchers.IO) { showImage(file, vol, token) }
    }

    private fun closeViewer() {
        // Incrementing the token makes a load in flight stop copying and drop its bitmap.
        viewerIndex = -1; viewerToken++; viewerBitmap = null
    }

    /** Decodes a picture no larger than MAX_IMAGE_SIDE on its longer side; null when it cannot. */
    fun decodeImage(bytes: ByteArray): Bitmap? {
        // The first pass reads only the dimensions; undecodable bytes leave them non-positive and
        // give null.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Steps by powers of two, so a 4096-pixel side keeps sample 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_IMAGE_SIDE) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        // Can still return null when the full decode fails.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }

    fun openFile(entry: FsEntry) {
        val vol = volume ?: return
        status = "${s.opening} ${entry.name}"
        background {
            // The folder is wiped each time, so only the last opened file stays in the cache.
            val dir = File(cacheDir, "open").apply { deleteRecursively(); mkdirs() }
            val file = File(dir, entry.name)
            // Copied whole, with no progress callback and a stop check that never stops.
            file.outputStream().use { vol.copyFile(entry, it, {}, { false }) }
            // The authority is packageName plus ".fileprovider"; getUriForFile throws when no
            // provider with that authority covers the file.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            val ext = entry.name.substringAfterLast('.', "").lowercase()
            // Unknown extensions fall back to the generic binary type.
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
            val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            withContext(Dispatchers.Main) {
                // A missing viewer app shows a status message rather than going to background's
                // error path.
                status = try { startActivity(view); "" } catch (e: ActivityNotFoundException) { s.noAppForFile }
            }
        }
    }

    // ---- Copy ----

    private fun startCopy() {
        val vol = volume ?: return
        // A snapshot, so toggling rows during the copy does not change what is copied.
        val items = selected.toList()
        confirmCopy = false
        // Reset because closeDrive or an earlier cancel can leave it true.
        cancelCopy = false
        busy = true
        copying = true
        // Keeps the screen on for the whole copy; copySelectedEntries' finally clears the flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        lifecycleScope.launch(Dispatchers.IO) {
            copySelectedEntries(items, vol)
            // Runs after copySelectedEntries returns, which handles its own exceptions, so the
            // selection clears after success, cancel and failure alike.
            withContext(Dispatchers.Main) { selected.clear() }
        }
    }

    /**
     * Copies [file] to Download/DOWNLOAD_FOLDER/[relativeDir]. Returns false when cancelled, and
     * then leaves no partial file.
     */
    fun saveToDownloads(vol: FsVolume, file: FsEntry, relativeDir: String, progress: (Long) -> Unit): Boolean {
        // A relative folder "Photos/2024" gives Download/SimpleUSB/Photos/2024; an empty one goes
        // straight into Download/SimpleUSB.
        val dir = if (relativeDir.isEmpty()) DOWNLOAD_FOLDER else "$DOWNLOAD_FOLDER/$relativeDir"
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, file.name)
            put(MediaStore.Downloads.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/$dir")
            // IS_PENDING keeps the entry hidden from other apps until it is set back to 0 after a
            // complete copy.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("Cannot create ${file.name}")
        val ok = try {
            // copyFile gets cancelCopy as its stop check; a false result means it stopped early.
            contentResolver.openOutputStream(uri)!!.use { vol.copyFile(file, it, progress) { cancelCopy } }
        } catch (e: Exception) {
            // A failing copy deletes the pending entry, then rethrows to copySelectedEntries.
            contentResolver.delete(uri, null, null); throw e
        }
        if (!ok) { contentResolver.delete(uri, null, null); return false }
        // Publishes the finished file.
        contentResolver.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
        return true
    }

    // ---- Settings ----

    private fun chooseLanguage(l: Language) { language = l; prefs.edit().putString("language", l.code).apply() }
    // apply writes the preference asynchronously; the palette changes at once.
    private fun chooseDark(dark: Boolean) {
        palette = if (dark) DARK_PALETTE else LIGHT_PALETTE
        prefs.edit().putBoolean("dark", dark).apply()
    }

    // ---- Screen ----

    @Composable
    private fun Screen() {
        // The terms cover everything until they are accepted or while About is open; the viewer
        // likewise replaces the tabs while an image index is set.
        val p = palette
        Column(Modifier.fillMaxSize().background(p.background)) {
            when {
                !termsAccepted || aboutOpen -> Terms(p)
                viewerIndex >= 0 -> Viewer(p)
                else -> {
                    TabRow(selectedTabIndex = tab, containerColor = p.surface, contentColor = p.text) {
                        listOf(s.tabDrive, s.tabLog, s.tabSettings).forEachIndexed { i, title ->
                            Tab(selected = tab == i, onClick = { tab = i }, text = { Text(title) })
                        }
                    }
                    if (busy) LinearProgressIndicator(Modifier.fillMaxWidth(), color = p.highlight)
                    Box(Modifier.weight(1f).padding(8.dp)) {
                        when (tab) {
                            TAB_DRIVE -> if (volume != null) Browser(p) else DrivePanel(p)
                            TAB_LOG -> LogPanel(p)
                            TAB_SETTINGS -> SettingsPanel(p)
                        }
                    }
                    if (status.isNotEmpty()) Text(status, Modifier.padding(8.dp), color = p.highlight)
                    // Cancel only sets the flag; the copy stops at its next check.
                    if (copying) Button(onClick = { cancelCopy = true }, Modifier.padding(8.dp)) { Text(s.cancelCopy) }
                }
            }
        }
        // Placed outside the column so it shows over whichever screen is current.
        if (confirmCopy) AlertDialog(
            onDismissRequest = { confirmCopy = false },
            title = { Text(s.copyConfirmTitle) },
            text = { Text(s.copyConfirmBody) },
            confirmButton = { TextButton(onClick = { startCopy() }) { Text(s.copy) } },
            dismissButton = { TextButton(onClick = { confirmCopy = false }) { Text(s.cancel) } },
        )
    }

    // Serves both the first run (accept or quit) and About (close only), chosen by termsAccepted.
    @Composable
    private fun Terms(p: Palette) {
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            Text(s.termsTitle, color = p.text, fontWeight = FontWeight.Bold)
            Text(s.termsText, Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(vertical = 8.dp), color = p.text)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (termsAccepted) {
                    Button(onClick = { aboutOpen = false }) { Text(s.close) }
                } else {
                    // Persisted, so the terms are skipped on later starts.
                    Button(onClick = { termsAccepted = true; prefs.edit().putBoolean("termsAccepted", true).apply() }) { Text(s.termsAccept) }
                    Button(onClick = { finish() }) { Text(s.quit) }
                }
            }
        }
    }

    // Lists the found volumes, with 512-byte sectors assumed when no drive is open, and shows the
    // unlock form only while the volume is locked.
    @Composable
    private fun DrivePanel(p: Palette) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(s.connectHint, color = p.text)
            Button(onClick = { checkDrive() }, enabled = !busy) { Text(s.checkDrive) }
            // For example, 1000 sectors of 512 bytes show "500.0 KB".
            for (v in volumes) Text("${v.label}: ${v.fileSystem}, ${formatSize(v.sectorCount * (usb?.blockSize ?: 512))}", color = p.text)
            val v = locked
            if (v != null && v.isLocked) {
                Text("${s.drive}: ${v.description}", color = p.text)
                // remember keeps one gesture object across recompositions.
                val gesture = remember { PasswordPressGesture(this@MainActivity) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = password, onValueChange = { password = it },
                        label = { Text(s.passwordOrKey) }, singleLine = true, modifier = Modifier.weight(1f),
                        visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    )
                    Text(if (showPassword) s.hidePassword else s.showPassword, color = p.accent,
                        modifier = Modifier.padding(4.dp).pointerInput(Unit) {
                            detectTapGestures(onPress = { with(gesture) { onPress(it) } })
                        })
                }
                Row(Modifier.clickable { rememberPassword = !rememberPassword }, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = rememberPassword, onCheckedChange = { rememberPassword = it })
                    Text(s.rememberPasswordLabel, color = p.text)
                }
                // Password and the remember choice are copied before launch, so edits during the
                // unlock do not change what is used.
                Button(enabled = !busy && password.isNotBlank(), onClick = {
                    val secret = password; val keep = rememberPassword
                    background { doUnlock(secret, keep, false) }
                }) { Text(s.unlock) }
            }
            // Also clears status, which closeDrive leaves alone.
            if (usb != null) Button(onClick = { closeDrive(); status = "" }, enabled = !busy) { Text(s.closeDrive) }
        }
    }

    // Sorting is recomputed on every recomposition of the browser.
    @Composable
    private fun Browser(p: Palette) {
        val shown = shownEntries()
        Column(Modifier.fillMaxSize()) {
            Text("${s.drive}: ${volume?.label.orEmpty()}", color = p.text, fontWeight = FontWeight.Bold)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Up drops the last folder; at the root it is disabled.
                Button(onClick = { openFolder(path.dropLast(1)) }, enabled = path.isNotEmpty() && !busy) { Text(s.up) }
                Text("/" + path.joinToString("/") { it.name }, Modifier.padding(start = 8.dp), color = p.text)
            }
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                listOf(SORT_NAME to s.columnName, SORT_DATE to s.columnDate, SORT_SIZE to s.columnSize).forEach { (mode, title) ->
                    val weight = when (mode) { SORT_NAME -> NAME_WEIGHT; SORT_DATE -> DATE_WEIGHT; else -> SIZE_WEIGHT }
                    // A header click sets the sort mode; there is no reverse order.
                    Text(title, Modifier.weight(weight).clickable { sortMode = mode }, color = if (sortMode == mode) p.highlight else p.accent,
                        fontWeight = FontWeight.Bold, textAlign = if (mode == SORT_SIZE) TextAlign.End else TextAlign.Start)
                }
            }
            HorizontalDivider(color = p.divider)
            if (shown.isEmpty()) Text(s.emptyFolder, color = p.text)
            val row = BrowserRowContent(shown, this@MainActivity, p)
            // Row keys are entry names, which the list requires to be unique within the shown
            // folder.
            val keys = BrowserItemKeyLookup({ (it as FsEntry).name }, shown)
            LazyColumn(Modifier.weight(1f)) {
                items(shown.size, key = { keys(it)!! }, contentType = BrowserItemContentTypeLookup(BrowserItemNullKey, shown)) {
                    row.invoke(this, it)
                }
            }
            Text("${shown.count { !it.isDirectory }} ${s.filesCountSuffix}  ·  ${s.openHintShort}", color = p.text)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The copy starts only after the confirmation dialog.
                if (selected.isNotEmpty()) Button(onClick = { confirmCopy = true }, enabled = !busy) { Text("${s.copy} (${selected.size})") }
                Button(onClick = { closeDrive(); status = "" }, enabled = !busy) { Text(s.closeDrive) }
            }
        }
    }

    // Click and long click respond only while selectionActive is true; a selected row gets the
    // surface colour and a check mark.
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun FileRow(palette: Palette, entry: FsEntry, selected: Boolean, selectionActive: Boolean,
                onClick: () -> Unit, onLongClick: () -> Unit) {
        Row(
            Modifier.fillMaxWidth()
                .background(if (selected) palette.surface else Color.Transparent)
                .combinedClickable(enabled = selectionActive, onClick = onClick, onLongClick = onLongClick)
                .padding(vertical = 6.dp)
        ) {
            // Folders are shown in brackets and in the folder colour.
            Text((if (selected) "✓ " else "") + (if (entry.isDirectory) "[${entry.name}]" else entry.name),
                Modifier.weight(NAME_WEIGHT), color = if (entry.isDirectory) palette.folder else palette.text,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(entry.modified, Modifier.weight(DATE_WEIGHT), color = palette.text, fontSize = 12.sp, maxLines = 1)
            Text(if (entry.isDirectory) "" else formatSize(entry.size), Modifier.weight(SIZE_WEIGHT), color = palette.text,
                fontSize = 12.sp, maxLines = 1, textAlign = TextAlign.End)
        }
    }

    // Back closes the viewer, not the activity.
    @Composable
    private fun Viewer(p: Palette) {
        BackHandler { closeViewer() }
        val gesture = remember { ImageViewerSwipeGesture(this@MainActivity, 100f) }
        Column(Modifier.fillMaxSize().background(Color.Black)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Button(onClick = { closeViewer() }, Modifier.padding(4.dp)) { Text(s.close) }
                Text("${viewerIndex + 1}/${viewerImages.size}  ${viewerImages.getOrNull(viewerIndex)?.name.orEmpty()}",
                    color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Two separate pointer handlers: one follows swipes through the gesture object, the
            // other catches double taps.
            Box(Modifier.weight(1f).fillMaxWidth()
                .pointerInput(Unit) { awaitEachGesture { with(gesture) { trackSwipe() } } }
                .pointerInput(Unit) {
                    detectTapGestures(onDoubleTap = {
                        viewerScale = if (viewerScale > 1f) 1f else ZOOM; viewerPanX = 0f; viewerPanY = 0f
                    })
                }, contentAlignment = Alignment.Center) {
                val bmp = viewerBitmap
                when {
                    bmp != null -> Image(bmp.asImageBitmap(), viewerImages.getOrNull(viewerIndex)?.name,
                        Modifier.fillMaxSize().graphicsLayer(scaleX = viewerScale, scaleY = viewerScale,
                            translationX = viewerPanX, translationY = viewerPanY))
                    viewerLoading -> Text("${s.opening} …", color = Color.White)
                    else -> Text(viewerMessage.orEmpty(), color = p.error)
                }
            }
        }
    }

    @Composable
    private fun LogPanel(p: Palette) {
        // Copied, so the rows built in this composition see one fixed list.
        val lines = log.toList()
        Column(Modifier.fillMaxSize()) {
            // Clears the Log tab only; Logcat keeps its lines.
            Button(onClick = { log.clear() }) { Text(s.clearLog) }
            val row = LogLineContent(lines, p)
            val keys = LogItemKeyLookup({ it }, lines)
            LazyColumn(Modifier.weight(1f)) {
                // Lines may repeat, so the index makes each key unique.
                items(lines.size, key = { it to keys(it) }, contentType = LogItemContentTypeLookup(LogItemNullKey, lines)) {
                    row.invoke(this, it)
                }
            }
        }
    }

    @Composable
    private fun SettingsPanel(p: Palette) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Text(s.languageLabel, color = p.text, fontWeight = FontWeight.Bold)
            for (l in LANGUAGES) Row(Modifier.selectable(language == l) { chooseLanguage(l) }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = language == l, onClick = { chooseLanguage(l) })
                Text(l.nativeName, color = p.text)
            }
            Text(s.themeLabel, color = p.text, fontWeight = FontWeight.Bold)
            // Each choice persists at once through chooseDark.
            for ((dark, title) in listOf(true to s.themeDark, false to s.themeLight)) Row(Modifier.selectable(palette.dark == dark) { chooseDark(dark) }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = palette.dark == dark, onClick = { chooseDark(dark) })
                Text(title, color = p.text)
            }
            // Shared by the row click and the switch, so both persist the same way.
            val gate = { on: Boolean -> biometricGate = on; prefs.edit().putBoolean("biometricGate", on).apply() }
            Row(Modifier.clickable { gate(!biometricGate) }, verticalAlignment = Alignment.CenterVertically) {
                Text(s.biometricGateLabel, Modifier.weight(1f), color = p.text)
                Switch(checked = biometricGate, onCheckedChange = gate)
            }
            Text(s.rememberedListTitle, color = p.text, fontWeight = FontWeight.Bold)
            for (name in rememberedNames) Text(name, color = p.text)
            // Clears the store and the shown list together.
            Button(onClick = { remembered.forgetAll(); rememberedNames = emptyList(); addLog("Remembered passwords forgotten") },
                enabled = rememberedNames.isNotEmpty()) { Text(s.forgetRemembered) }
            Button(onClick = { aboutOpen = true }) { Text(s.aboutLabel) }
        }
    }

    // Codes that NativeBridge.unlock returns; any other value is treated as an error.
    private companion object {
        // NativeBridge.unlock's results.
        const val UNLOCKED = 0
        const val WRONG_SECRET = 1
        // The browser's column widths.
        const val NAME_WEIGHT = 1.7f
        const val DATE_WEIGHT = 1.4f
        const val SIZE_WEIGHT = 0.9f
    }
}
