package hr.norrelia.simplebitlockerreader

/** Default `LazyList` contentType for log lines: always null. */
object LogItemNullKey : (Any?) -> Nothing? {
    /**
     * The argument is ignored, so every line gets null content type.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Nothing? = null
}
