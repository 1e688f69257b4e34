/*
 * Inverts the given boolean state on each invocation, like the ads toggle.
 */
package screens

import androidx.compose.runtime.MutableState

internal class ToggleBlockIrAds(
    private val blockIrAds: MutableState<Boolean>
): ()->Unit {
    override fun invoke() {
        blockIrAds.value = !blockIrAds.value;
    }
}
