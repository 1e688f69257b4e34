package screens

import androidx.compose.runtime.MutableState
import unnamed.UiState

//Stop loading and set request err
internal class SnackErrorAndStopLoading(private val loading: MutableState<Boolean>) :
    (String) -> Unit {
    /**
     * Used only for failures, and resetting loading ends the loading state.
     */
    override fun invoke(it: String) { UiState.snackError = it; loading.value = false }
}
