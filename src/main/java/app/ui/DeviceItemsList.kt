/*
 * Builds each row of a lazy client list. The caller's change flags are completed first and then
 * decide whether the row is drawn or D() is called. A drawn row casts the element at index to
 * ClientInfo, wraps DeviceItemContent in DragTarget, and then calls f0_2.a with a value of 4.
 */
package app.ui

import a0.i_2
import androidx.compose.foundation.lazy.k_2
import com.teltetix.iezvu.model.ClientInfo
import com.teltetix.iezvu.model.ClientsViewModel
import kotlin.jvm.internal.Lambda
import m0.f_2
import r.c0_2
import r.f0_2
import v1.g_2

class DeviceItemsList(
    private val items: List<*>,
    private val viewModel: ClientsViewModel
) : Lambda<Unit>(4), Function4<k_2, Int, i_2?, Int, Unit> {

    override fun invoke(
        `$this$items`: k_2,
        index: Int,
        composer: i_2?,
        changed: Int
    ) {

        var changed = changed
        // Bits 0xe describe the scope argument; when none are set, 4 or 2 is ORed in depending on
        // J for the scope, and bits 0x70 get 32 or 16 for index the same way.
        if (changed and 0xe == 0) {
            changed = changed or if (composer!!.J(`$this$items`)) 4 else 2

        }
        if (changed and 0x70 == 0) {
            changed = changed or if (composer!!.d(index)) 32 else 16

        }
        if (changed and 0x2db xor 0x92 != 0 || !composer!!.h()) {
            // An index outside items, or an element that is not a ClientInfo, throws here.
            val client = this.items[index] as ClientInfo
            val modifier = f_2.j
            DragTarget(c0_2.s(modifier, null, false, 3, null), client, h0.c_2.b(composer, -819904414, true,
                    DeviceItemContent(
                    client,
                    viewModel
                )) as Function2<i_2?, Int, Unit>, composer, 454)
            f0_2.a(
                c0_2.n(modifier, g_2.e(4)), composer,
                6
            )
        } else {
            composer.D()
        }
    }
}
