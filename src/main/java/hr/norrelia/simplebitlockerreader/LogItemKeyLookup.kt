package hr.norrelia.simplebitlockerreader

/** Maps a log list index to the key of the item at that index. */
class LogItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Applies the key function to the item; index must be within items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
