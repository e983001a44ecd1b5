/*
 * Holds one process-wide tag that stays DART until setTag changes it. setTag takes any string, not
 * only the two constants.
 */
package push

/** Where the last assessment push came from; its go and close click events carry it as a suffix. */
object PushSource {
    const val ALARM = "alarm"
    const val DART = "dart"

    private var tag = DART

    fun setTag(source: String) {
        tag = source
    }

    fun getTag(): String = tag
}
