/*
 * Applies key to the item at a list index.
 */
package hr.norrelia.simplebitlockerreader

class BrowserItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
