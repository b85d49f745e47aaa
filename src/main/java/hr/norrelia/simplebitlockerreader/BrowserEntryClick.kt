package hr.norrelia.simplebitlockerreader

/**
 * Click handling for a single browser row: toggles the entry while a selection is active,
 * opens folders, forwards images to the viewer, and opens other files.
 */
class BrowserEntryClick(
    private val activity: MainActivity,
    private val entry: FsEntry
) : () -> Unit {
    override fun invoke() {
        // Order matters: while any entry is selected, a tap only toggles selection, even on
        // folders and images.
        when {
            activity.selected.isNotEmpty() -> activity.toggleSelected(entry)
            entry.isDirectory -> activity.openFolder(activity.path.toList() + entry)
            activity.isImage(entry) -> activity.openViewer(entry)
            else -> activity.openFile(entry)
        }
    }
}
