package org.prirevia.clearimageiptv.ui

/** Content type used for every item: always null. */
object NullContentType : (Any?) -> Any? {
    /**
     * Every item shares one content type, so any item's layout can be reused for another.
     */
    override fun invoke(item: Any?): Any? = null
}
