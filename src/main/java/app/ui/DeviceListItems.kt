/*
 * Builds each row of a lazy list of SplitArea entries by handing the element at index to
 * RenderSplitItem with the shared ClientsViewModel. The caller's flags are completed first. A
 * second flag word, infoChanged, is then derived for the element itself. Each word decides in turn
 * whether drawing continues or D() is called.
 */
package app.ui

import a0.i_2
import androidx.compose.foundation.lazy.k_2
import com.teltetix.iezvu.model.ClientsViewModel
import com.teltetix.iezvu.model.SplitArea
import kotlin.jvm.internal.Lambda

class DeviceListItems(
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
        if (changed and 0xe == 0) {
            changed = changed or if (composer!!.J(`$this$items`)) 4 else 2

        }
        if (changed and 0x70 == 0) {
            changed = changed or if (composer!!.d(index)) 32 else 16

        }
        if (changed and 0x2db xor 0x92 != 0 || !composer!!.h()) {
            val info = this.items[index] as SplitArea
            // Change flags for the item itself, derived from the scope flags
            var infoChanged = changed and 0xe
            // infoChanged holds only bits of 0xe, so this test always passes and 32 or 16 is
            // always ORed in.
            if (infoChanged and 0x70 == 0) {
                infoChanged = infoChanged or if (composer!!.J(info)) 32 else 16
            }
            if (infoChanged and 0x2d1 xor 0x90 != 0 || !composer!!.h()) {
                // RenderSplitItem receives ((infoChanged >> 3) & 14) | 64; for infoChanged = 36
                // that is 4 | 64 = 68, for 18 it is 2 | 64 = 66.
                RenderSplitItem(
                    info,
                    viewModel, composer,
                    infoChanged shr 3 and 14 or 64
                )
            } else {
                composer.D()
            }
        } else {
            composer.D()
        }
    }
}
