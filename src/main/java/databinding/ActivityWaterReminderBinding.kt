/*
 * Holds typed references to the views of the water reminder layout, each looked up once when the
 * binding is built. Every property is non-null, so an id missing from the layout makes
 * construction throw. inflate casts the layout's root, so that root must be a ConstraintLayout.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.obnolin.health.fasting.R

/** The views of layout activity_water_reminder, as view binding would generate them. */
class ActivityWaterReminderBinding private constructor(val root: ConstraintLayout) {
    val statusBarSpace: View = root.findViewById(R.id.statusBarSpace)
    val tvTitle: TextView = root.findViewById(R.id.tvTitle)
    val ivClose: ImageView = root.findViewById(R.id.ivClose)
    val ivSetting: ImageView = root.findViewById(R.id.ivSetting)
    val progressWater: ProgressBar = root.findViewById(R.id.progressWater)
    val tvPercent: TextView = root.findViewById(R.id.tvPercent)
    val ivFace: ImageView = root.findViewById(R.id.ivFace)
    val tvAmount: TextView = root.findViewById(R.id.tvAmount)
    val btnDrink: Button = root.findViewById(R.id.btnDrink)
    val viewCircle: View = root.findViewById(R.id.viewCircle)
    val adArea: FrameLayout = root.findViewById(R.id.adArea)
    /**
     * AndroidWaterReminderActivity puts its MREC MaxAdView here as the first child, which is where
     * AdsTest reads it.
     */
    val mrecAdContainer: FrameLayout = root.findViewById(R.id.mrecAdContainer)
    val bannerAdContainer: FrameLayout = root.findViewById(R.id.bannerAdContainer)
    val noAdImage: ImageView = root.findViewById(R.id.noAdImage)
    val noAdTitle: TextView = root.findViewById(R.id.noAdTitle)
    val noAdDesc: TextView = root.findViewById(R.id.noAdDesc)

    companion object {
        // No parent is passed and attachToRoot is false, so root is attached to nothing. Whoever
        // uses the binding must add it to the screen, for example as the content view.
        fun inflate(inflater: LayoutInflater) =
            ActivityWaterReminderBinding(inflater.inflate(R.layout.activity_water_reminder, null, false) as ConstraintLayout)
    }
}
