// Stand-in for androidx.core.splashscreen, which no registry here serves as a jar: installing
// the splash screen does nothing.
package androidx.core.splashscreen

import android.app.Activity

class SplashScreen {
    companion object {
        fun Activity.installSplashScreen(): SplashScreen = SplashScreen()
    }
}
