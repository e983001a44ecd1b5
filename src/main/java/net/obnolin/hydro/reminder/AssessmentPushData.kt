/*
 * Holds an assessment push's id, title and body, with @Keep keeping the class from shrinking.
 */
package net.obnolin.hydro.reminder

import androidx.annotation.Keep

@Keep
data class AssessmentPushData(
    var id: String,
    var title: String,
    var body: String,
)
