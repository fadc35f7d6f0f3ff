/*
 * Writes it.d() of each received j_2 into the offset state through DragOverlaySize.writeSize,
 * where GraphicsLayerTransform reads it back.
 */
package app.ui

import a0.m0_2
import d1.j_2
import kotlin.jvm.internal.Lambda
import v1.m_2

internal class PositionChangeHandler(
    private val offset: m0_2<m_2>
) : Lambda<Unit>(1), (j_2) -> Unit {
    
    override fun invoke(it: j_2) {
        DragOverlaySize.writeSize(offset, it.d())
    }
}
