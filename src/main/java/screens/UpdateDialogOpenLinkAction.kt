/*
 * Dialog action that hands the URL fixed at construction to UiState.mmBridge.openLink.
 */
package screens

import unnamed.UiState

internal class UpdateDialogOpenLinkAction(
    private val updateUrl: String,
) : () -> Unit {
    override fun invoke() {
        UiState.mmBridge.openLink(updateUrl)
    }
}
