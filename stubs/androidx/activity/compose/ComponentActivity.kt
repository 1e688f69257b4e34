// Stand-in for androidx.activity.compose.setContent, which no registry here serves as a jar:
// it keeps the activity's composable so that the host can show it in a Compose scene.
package androidx.activity.compose

import android.app.Activity
import androidx.compose.runtime.Composable
import java.util.WeakHashMap

/**
 * The composable each activity set, for the host to show.
 */
val activityContents = WeakHashMap<Activity, @Composable () -> Unit>()

fun Activity.setContent(content: @Composable () -> Unit) {
    activityContents[this] = content
}
