/*
 * Draws label the same way as StyledTextButtonLabel, but passes the fixed change bits 384 instead
 * of deriving them from flags.
 */
package app.ui

import a0.i_2
import kotlin.jvm.internal.Lambda
import r.a0_2
import y.c0_2

internal class TextButtonLabel(
    private val label: String?
) : Lambda<Unit>(3), Function3<a0_2, i_2?, Int, Unit>{
    override fun invoke(
        textButton: a0_2, composer: i_2?, changed: Int
    ) {

        if (changed and 0x51 xor 0x10 != 0 || !composer!!.h()) {
            // label is nullable, but a null label throws here when drawn.
            c0_2.b(label!!, null, getCellColor(), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, null,
                null, composer, 384, 0, 65530)
        } else {
            composer.D()
        }
    }
}
