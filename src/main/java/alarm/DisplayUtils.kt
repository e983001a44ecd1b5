/*
 * Supplies pixel sizes for native screens: the status bar height comes from the platform's
 * dimension resource found by name, and dp values are scaled by display density.
 */
package alarm

import android.annotation.SuppressLint
import android.content.Context
import kotlin.math.roundToInt

object DisplayUtils {
    /** The system's status bar height in pixels, 0 where it has none. */
    @SuppressLint("DiscouragedApi", "InternalInsetResource")
    fun getStatusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    /**
     * For example, 300 dp at density 2.75 gives 825 pixels, and a fractional result rounds to the
     * nearest pixel.
     */
    fun dpToPx(context: Context, dp: Double): Int = (dp * context.resources.displayMetrics.density).roundToInt()
}
