package hr.norrelia.simplebitlockerreader

/** Long-press toggles selection for this entry; see [BrowserEntryClick]. */
class BrowserEntryLongClick(
    private val activity: MainActivity,
    private val entry: FsEntry
) : () -> Unit {
    /**
     * Unlike a tap, this toggles whether or not a selection is active.
     */
    override fun invoke() {
        activity.toggleSelected(entry)
    }
}
