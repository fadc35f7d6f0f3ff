/*
 * Performs the same reset as DragCancelHandler but in the reverse order, clearing the dialog flag
 * before restoring the background value.
 */
package app.ui

import q0.f_2
import kotlin.jvm.internal.Lambda

internal class DragEndHandler(
    private val viewModel: ScreenState
) : Lambda<Unit>(0), () -> Unit {
    
    override fun invoke() {
        viewModel.setDialogValue(false)
        viewModel.setBackgroundColor(f_2.b.c())
    }
}
