/*
 * Copies a multi-selection from the open volume into the shared Downloads collection. startCopy
 * runs it on an IO coroutine after setting busy, copying, cancelCopy and the keep-screen-on flag.
 * A depth-first walk first flattens the selection into (file, relative folder) pairs. Each pair
 * then goes through saveToDownloads, whose callback posts throttled percentage lines to status.
 * The outer finally always hands that UI state back on the main thread, whether the copy ends
 * normally, is cancelled or fails.
 */
package hr.norrelia.simplebitlockerreader

import android.os.SystemClock
import android.view.WindowManager

/**
 * Multi-select copy: recursively collects all files under selected items and copies them to
 * Download/SimpleUSB preserving relative path (keeps structure). Shows progress with % based on
 * total size; cancel stops the copy before the next file.
 */
suspend fun MainActivity.copySelectedEntries(items: List<FsEntry>, vol: FsVolume) {
    try { // finally always clears keep-screen-on and resets copying and busy
        try {
            val files = mutableListOf<Pair<FsEntry, String>>() // file + relative dir inside destination
            // Pairs are added in walk order with the folder path built from the selected item
            // down. For example, a selected folder Photos holding 2024/a.jpg yields (a.jpg,
            // "Photos/2024"), while a file selected at the top gets an empty prefix.
            fun collect(it: FsEntry, prefix: String) {
                // Checked at every node, so a cancel during a slow listing stops the walk early.
                if (cancelCopy) return
                if (!it.isDirectory) { files.add(it to prefix); return }
                val sub = if (prefix.isEmpty()) it.name else "$prefix/${it.name}"
                for (child in vol.list(it)) collect(child, sub)
            }
            for (it in items) collect(it, "")
            // The total is the sum of the entries' reported sizes, not of bytes written, and it
            // feeds both the percentage and the final speed.
            val totalAll = files.sumOf { it.first.size }
            var doneAll = 0L
            val started = SystemClock.elapsedRealtime()
            var lastUi = 0L
            // Snapshot of the flag: when a cancel came during the walk, the loop copies nothing.
            var cancelled = cancelCopy
            for ((i, pair) in files.withIndex()) {
                if (cancelled) break
                val (f, rel) = pair
                val ok = saveToDownloads(vol, f, rel) { delta ->
                    val now = SystemClock.elapsedRealtime()
                    // Posts at most once per 300 ms; lastUi starts at 0, so the first callback
                    // posts at once.
                    if (now - lastUi > 300L) {
                        lastUi = now
                        // Treats delta as bytes so far within the current file: 40 MB done plus 5
                        // MB into a file of a 100 MB total gives 45. An all-empty selection shows
                        // 100.
                        val pct = if (totalAll > 0) (doneAll + delta) * 100 / totalAll else 100
                        val line = "${s.copying} ${i + 1}/${files.size}: ${f.name} · $pct % (${formatSize(totalAll)})"
                        runOnUiThread { status = line }
                    }
                }
                // False means this file was stopped and its entry removed; the loop exits at the
                // next check.
                if (!ok) cancelled = true
                doneAll += f.size
            }
            if (cancelled) runOnUiThread { status = s.copyCancelled }
            else {
                // The 0.1 s floor avoids dividing by zero; 250 MB in 10 s shows 25.0 MB/s in
                // decimal megabytes, unlike the 1024-based formatSize.
                val secs = maxOf(0.1, (SystemClock.elapsedRealtime() - started) / 1000.0)
                val speed = String.format("%.1f MB/s", totalAll / 1e6 / secs)
                val line = "${s.copiedTo} Download/$DOWNLOAD_FOLDER: ${files.size} ${s.filesCountSuffix} (${formatSize(totalAll)}, $speed)"
                addLog("Copied ${files.size} files (${formatSize(totalAll)}, $speed)")
                runOnUiThread { status = line }
            }
        } catch (e: Exception) {
            val txt = e.message ?: e.javaClass.simpleName
            addLog("Copy failed: $txt")
            runOnUiThread { status = "${s.copyFailed}: $txt" }
        }
    } finally {
        runOnUiThread { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); copying = false; busy = false }
    }
}
