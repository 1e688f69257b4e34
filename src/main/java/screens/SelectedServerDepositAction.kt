/*
 * Click action that pushes a new Deposit screen onto the navigator given at construction.
 */
package screens

import cafe.adriel.voyager.navigator.Navigator

internal class SelectedServerDepositAction(
    private val navigator: Navigator,
) : () -> Unit {
    override fun invoke() {
        navigator.push(Deposit())
    }
}
