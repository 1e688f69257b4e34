/*
 * Dismiss action: each call just sets the shared UiState.updateDialogClosed flag to true.
 */
package screens

import unnamed.UiState

internal object UpdateDialogCloseAction : () -> Unit {
    override fun invoke() {
        UiState.updateDialogClosed = true
    }
}
