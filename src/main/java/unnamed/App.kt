/*
 * Builds the app's root composable: the light and dark color schemes, the theme choice, snack
 * messages shown through one snackbar host, and a full-size surface holding the navigator, which
 * starts on Main.
 */
package unnamed

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import cafe.adriel.voyager.navigator.Navigator
import config.Config
import screens.Main
import screens.theme.*

private val LightColors = lightColorScheme(
    primary = md_theme_light_primary,
    onPrimary = md_theme_light_onPrimary,
    primaryContainer = md_theme_light_primaryContainer,
    onPrimaryContainer = md_theme_light_onPrimaryContainer,
    secondary = md_theme_light_secondary,
    onSecondary = md_theme_light_onSecondary,
    secondaryContainer = md_theme_light_secondaryContainer,
    onSecondaryContainer = md_theme_light_onSecondaryContainer,
    error = md_theme_light_error,
    onError = md_theme_light_onError,
    background = md_theme_light_background,
    onBackground = md_theme_light_onBackground,
    surface = md_theme_light_surface,
    onSurface = md_theme_light_onSurface,
)

/**
 * Both schemes set only these fourteen roles; every other role keeps the Material 3 default for
 * its light or dark scheme.
 */
private val DarkColors = darkColorScheme(
    primary = md_theme_dark_primary,
    onPrimary = md_theme_dark_onPrimary,
    primaryContainer = md_theme_dark_primaryContainer,
    onPrimaryContainer = md_theme_dark_onPrimaryContainer,
    secondary = md_theme_dark_secondary,
    onSecondary = md_theme_dark_onSecondary,
    secondaryContainer = md_theme_dark_secondaryContainer,
    onSecondaryContainer = md_theme_dark_onSecondaryContainer,
    error = md_theme_dark_error,
    onError = md_theme_dark_onError,
    background = md_theme_dark_background,
    onBackground = md_theme_dark_onBackground,
    surface = md_theme_dark_surface,
    onSurface = md_theme_dark_onSurface,
)

/**
 * The whole app: the bridge is assigned before UiState.init, the theme follows UiState.theme, the
 * Persian texts lay out right to left, and the snack texts are shown over every screen.
 */
@Composable
fun App(mmBridge: MmBridge) {
    // These lines run on every recomposition of App, not only once, so UiState.init is called
    // again each time.
    UiState.mmBridge = mmBridge
    UiState.init()
    // Keyed on Unit, so the config load starts once, when App first enters composition.
    LaunchedEffect(Unit) { Config.loadPelriVan() }
    // System follows the device's dark mode; the when has no else, so a new Theme value needs a
    // branch here.
    val dark = when (UiState.theme.value) {
        Config.Theme.System -> isSystemInDarkTheme()
        Config.Theme.Dark -> true
        Config.Theme.Light -> false
    }
    val snackbar = remember { SnackbarHostState() }
    // Restarts when UiState.snack differs at a recomposition, cancelling any snackbar still
    // showing. The text is cleared only after showSnackbar returns, and an empty text shows
    // nothing.
    LaunchedEffect(UiState.snack) {
        if (UiState.snack.isNotEmpty()) snackbar.showSnackbar(UiState.snack)
        UiState.snack = ""
    }
    // Errors share the same host, whose state shows one snackbar at a time, so an error and a
    // snack queue one after the other.
    LaunchedEffect(UiState.snackError) {
        if (UiState.snackError.isNotEmpty()) snackbar.showSnackbar(UiState.snackError)
        UiState.snackError = ""
    }
    MaterialTheme(colorScheme = if (dark) DarkColors else LightColors) {
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            Surface(Modifier.fillMaxSize()) {
                // The Box draws the snackbar host after the navigator, so it sits above the
                // screens, aligned to the bottom center.
                Box(Modifier.fillMaxSize()) {
                    Navigator(Main(), content = screenTransition)
                    SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
                }
            }
        }
    }
}
