/*
 * Resets ScreenState to its idle values: background value back to f_2.b.c() and the dialog flag
 * cleared.
 */
package app.ui

import q0.f_2
import kotlin.jvm.internal.Lambda

internal class DragCancelHandler(
    private val viewModel: ScreenState
) : Lambda<Unit>(0), () -> Unit {
    
    override fun invoke() {
        viewModel.setBackgroundColor(f_2.b.c())
        viewModel.setDialogValue(false)
    }
}
