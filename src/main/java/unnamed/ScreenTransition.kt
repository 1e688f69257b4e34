package unnamed

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.transitions.ScaleTransition

// Screen transition content used by the app navigator.
internal val screenTransition:@Composable (navigator: Navigator) -> Unit = { navigator ->
    ScaleTransition(navigator)
}
