/*
 * Click action that pushes a fresh ServersList screen, keeping the current screen beneath it.
 */
package screens

import cafe.adriel.voyager.navigator.Navigator

internal class SelectedServerListAction(
    private val navigator: Navigator,
) : () -> Unit {
    override fun invoke() {
        navigator.push(ServersList())
    }
}
