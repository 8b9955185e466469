/*
 * Content type function that gives null for any item passed in.
 */
package art.lazying.musia

internal object PracticePlayerNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
