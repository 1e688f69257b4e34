/*
 * Stateless singleton callback whose invocation does nothing; it fits any no-argument action slot.
 */
package screens

internal object MainOverlayCallback2 : () -> Unit {
    override fun invoke() {}
}
