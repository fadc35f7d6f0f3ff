/*
 * On each drag movement, passes the pointer change to b1.n_2.e and combines the stored background
 * value with one rebuilt from the drag amount's two components through f_2.p.
 */
package app.ui

import b1.v_2
import kotlin.jvm.internal.Lambda
import q0.f_2
import q0.g_2

internal class DragChangeHandler(
    private val viewModel: ScreenState
) : Lambda<Unit>(2), (v_2, f_2) -> Unit {
    override fun invoke(
        it: v_2,
        dragAmount: f_2
    ) {
        b1.n_2.e(it)
        viewModel.setBackgroundColor(
            f_2.p(viewModel.getBackgroundColor(), g_2.a(f_2.k(dragAmount.s()),
                    f_2.l(dragAmount.s()))))
    }
}
