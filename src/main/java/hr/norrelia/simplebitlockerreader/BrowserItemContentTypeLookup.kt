/*
 * Adapts an item-level content-type function to index-based lookup over items.
 */
package hr.norrelia.simplebitlockerreader

class BrowserItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
