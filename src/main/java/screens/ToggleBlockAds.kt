/*
 * Flips the given boolean state each time it is called as a function.
 */
package screens

import androidx.compose.runtime.MutableState

internal class ToggleBlockAds(
    private val blockAds: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        blockAds.value = !blockAds.value;
    }
}
