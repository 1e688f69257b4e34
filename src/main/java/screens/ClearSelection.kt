package screens

import androidx.compose.runtime.MutableState
import api.requests.models.Package

/**
 * Removes the selected package
 */
internal class ClearSelection(private val selected: MutableState<Package?>) : () -> Unit {
    /**
     * Nulling the selection is what closes the confirm dialog.
     */
    override fun invoke() { selected.value = null } //Cancel dialog
}
