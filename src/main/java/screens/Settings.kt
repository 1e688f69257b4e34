/*
 * Builds a settings screen with a theme card and an ads card under a top bar that receives the
 * current navigator. The ads card keeps two boolean states, each seeded from Config. Each state is
 * turned into a flow and handed to its own collector, which runs in a scope tied to this
 * composition. Both states are then passed to AdsCardContent.
 */
package screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import config.Config

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class Settings: Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws when no navigator is provided, so this screen must be shown inside
        // a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow
        Scaffold(
            topBar = { ContentTopBar(navigator) },
            content = { paddingValues ->
                Column(Modifier.padding(paddingValues)) {
                    Column(Modifier.padding(10.dp)){
                        Theme()
                        Spacer(modifier = Modifier.height(10.dp))
                        Ads()
                    }
                }
            }
        )
    }

    @Composable
    fun Theme() {
        // These three labels are handed to ThemeCardContent in this order.
        val themes = listOf("پوسته سیستم", "تاریک", "روشن")
        Card {
            ThemeCardContent(themes)
        }
    }

    @Composable
    fun Ads() {
        // This scope is cancelled when Ads leaves the composition, which stops both flow
        // collectors.
        val scope = rememberCoroutineScope()

        // Each toggle state is observed as a flow for as long as this composition lives.
        val blockAdsState = remember { mutableStateOf(Config.blockAds) }
        // Because of remember, the collector is launched only once; without it, each recomposition
        // would start another collector. snapshotFlow first emits the current value, then emits
        // again on each distinct change.
        remember {
            snapshotFlow { blockAdsState.value }
                .onEach(AdsCollector())
                .launchIn(scope)
        }

        val blockIrAdsState = remember { mutableStateOf(Config.blockIrAds) }
        remember {
            snapshotFlow { blockIrAdsState.value }
                .onEach(IrAdsCollector())
                .launchIn(scope)
        }

        Card {
            AdsCardContent(blockAdsState,blockIrAdsState)
        }
    }
}
