package hr.norrelia.simplebitlockerreader

/** Unlock using the saved password. */
suspend fun MainActivity.unlockSaved(saved: String) {
    // busy is cleared on the UI thread even when doUnlock throws.
    try { doUnlock(saved, false, true) } finally { runOnUiThread { busy = false } }
}
