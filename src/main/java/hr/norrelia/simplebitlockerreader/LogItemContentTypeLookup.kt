package hr.norrelia.simplebitlockerreader

/** Maps a log list index to the content type of the item at that index. */
class LogItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Applies the content-type function to the item; index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
