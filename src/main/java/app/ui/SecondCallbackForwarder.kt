/*
 * Wraps secondCallback for ScreenGuideContent's second button and forwards each invoke unchanged.
 */
package app.ui

import kotlin.jvm.internal.Lambda

internal class SecondCallbackForwarder(
    private val callback: () -> Unit
) : Lambda<Unit>(0), () -> Unit {
    
    override fun invoke() {
        callback()
    }
}
