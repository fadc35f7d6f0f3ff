/*
 * Wraps callback in its own Lambda so ScreenGuideContent can remember one instance per callback.
 */
package app.ui

import kotlin.jvm.internal.Lambda

internal class ScreenGuideCallbackForwarder(
    private val callback: () -> Unit
) : Lambda<Unit>(0), () -> Unit {
    
    override fun invoke() {
        callback()
    }
}
