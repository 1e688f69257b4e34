/*
 * Holds a debug flag, a version number and shared Compose colors given as ARGB values.
 */
package unnamed

import androidx.compose.ui.graphics.Color

object Constants {
    const val IsDebug = false
    const val Version = 11
    val PrimaryColor = Color(0xFFfbb440)
    val PrimaryColorLight = Color(0xFFFFE9DA)
    val SuccessColor = Color(0xFF37933D)
    val ErrorColor = Color(0xFFc92323)
}
