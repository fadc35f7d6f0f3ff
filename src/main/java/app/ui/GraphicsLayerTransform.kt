/*
 * Sets the overlay layer's two offset values and its alpha from ScreenState. The content and
 * background values are combined and then shifted by 200 and 250. Alpha stays 0 until
 * PositionChangeHandler has written a size.
 */
package app.ui

import a0.m0_2
import kotlin.jvm.internal.Lambda
import q0.f_2
import r0.i0_2
import v1.m_2

internal class GraphicsLayerTransform(
    private val state: ScreenState,
    private val offset: m0_2<m_2>
) : Lambda<Unit>(1), (i0_2) -> Unit {
    
    override fun invoke(graphicsLayer: i0_2) {
        val backgroundOffset = f_2.p(state.getContentColor(), state.getBackgroundColor())
        // Hidden until a size has been measured
        val isZeroOffset = m_2.e(DragOverlaySize.readSize(offset), m_2.b.a())
        val alpha = if (isZeroOffset) 0.0f else 0.9f
        graphicsLayer.a(alpha)
        // For a combined value with components 500 and 600, the layer receives 300 and 350.
        graphicsLayer.l(f_2.k(backgroundOffset) - 200)
        graphicsLayer.b(f_2.l(backgroundOffset) - 250)
    }
}
