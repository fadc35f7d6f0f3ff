/*
 * At drag start, stores payload and dropTarget in ScreenState and raises the dialog flag. It then
 * saves, as the content value, the offset state's value combined through f_2.p with the start
 * position.
 */
package app.ui

import a0.i_2
import a0.m0_2
import q0.f_2
import kotlin.jvm.internal.Lambda

internal class DragStartHandler(
    private val viewModel: ScreenState,
    private val payload: Any,
    private val dropTarget: Function2<i_2?, Int, Unit>,
    private val offset: m0_2<f_2>
) : Lambda<Unit>(1), (f_2) -> Unit {
    
    override fun invoke(it: f_2) {
        viewModel.setShown(payload)
        viewModel.setDialogValue(true)
        val contentColor = getOffsetValue(offset)
        viewModel.setContentColor(f_2.p(contentColor, it.s()))
        viewModel.setContent(dropTarget)
    }
}
