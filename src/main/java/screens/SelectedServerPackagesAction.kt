/*
 * Click action that pushes a new Packages screen onto the navigator it holds.
 */
package screens

import cafe.adriel.voyager.navigator.Navigator

internal class SelectedServerPackagesAction(
    private val navigator: Navigator,
) : () -> Unit {
    override fun invoke() {
        navigator.push(Packages())
    }
}
