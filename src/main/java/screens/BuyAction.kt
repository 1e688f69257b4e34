package screens

import androidx.compose.runtime.MutableState
import api.requests.models.BuyPackage
import api.requests.models.Package
import cafe.adriel.voyager.navigator.Navigator
import unnamed.UiState

/**
 * Purchases package
 */
internal class BuyAction(private val loading: MutableState<Boolean>,
                private val selected: MutableState<Package?>,
                private val navigator: Navigator) : () -> Unit {
    override fun invoke() {
        //Buy package
        loading.value = true
        // The id is read before the selection is cleared below. A null selection throws here.
        BuyPackage(selected.value!!.id,
                   UiState.session.value.token,
                   PopAndSnack(navigator),
                   SnackErrorAndStopLoading(loading))
        // Cleared immediately, so the dialog closes while the request is still running.
        selected.value = null
    } //Buy package and dispose dialog
}
