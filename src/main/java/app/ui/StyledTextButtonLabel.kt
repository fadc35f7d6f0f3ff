/*
 * Draws label in getCellColor through c0_2.b as a button's content. Part of flags from its creator
 * is forwarded as that call's change bits.
 */
package app.ui

import a0.i_2
import kotlin.jvm.internal.Lambda
import r.a0_2
import y.c0_2

internal class StyledTextButtonLabel(
        private val label: String,
        private val flags: Int
) : Lambda<Unit>(3), Function3<a0_2, i_2?, Int, Unit> {
    override fun invoke(
            textButton: a0_2,
            composer: i_2?,
            changed: Int) {

        // Drawing happens whenever (changed & 0x51) != 0x10; at exactly 0x10 only a false h()
        // leads to drawing.
        if (changed and 0x51 xor 0x10 != 0 || !composer!!.h()) {
            // The bits passed are ((flags >> 9) & 14) | 384; for flags = 4096 that is 8 | 384 =
            // 392.
            c0_2.b(
                    label, null, getCellColor(), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, null, null,
                    composer, flags shr 9 and 14 or 384, 0, 65530
            )
        } else {
            composer.D()
        }
    }
}
