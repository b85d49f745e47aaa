package hr.norrelia.simplebitlockerreader

/** Default `LazyList` contentType for browser rows: always null. */
object BrowserItemNullKey : (Any?) -> Nothing? {
    /**
     * The argument is ignored, so every row gets null content type.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Nothing? = null
}
