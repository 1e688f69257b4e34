/*
 * Another singleton callback whose invocation changes no state and navigates nowhere.
 */
package screens

internal object MainOverlayCallback4 : () -> Unit {
    override fun invoke() {}
}
