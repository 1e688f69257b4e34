/*
 * Composable entry point that renders App with the supplied MmBridge implementation.
 */
package unnamed

import androidx.compose.runtime.Composable

@Composable
fun MainView(mmBridge: MmBridge) = App(mmBridge)
