package screens

import android.app.Activity
import pro.fendetor.MyApplication

/**
 * The activity that shows the app, for the screens that start Android intents themselves.
 */
object AndroidPlatformContext {
    val androidActivity: Activity?
        get() = MyApplication.mainActivity
}
