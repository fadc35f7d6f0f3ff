/*
 * Draws a guide column with two text lines of size 18 and 14, the drawable
 * ic_conference_control_guide and two buttons wired to callback and secondCallback. The column's
 * node is set up by hand first: the measurePolicy, density, layoutDirection and viewConfiguration
 * values are written into it through t1_2.c, and the children are emitted afterwards. Each button
 * callback is wrapped once in a forwarder and reused while the callback stays the same. Button
 * contents come from GuideButtonContents.
 */
package app.ui

import a0.a1_2
import a0.e_2
import a0.h_2
import a0.i_2
import a0.t1_2
import androidx.compose.ui.platform.e0_2
import com.teltetix.ezcastpro.R
import kotlin.jvm.internal.Lambda
import m0.f_2
import r.c0_2
import r.f0_2
import v1.g_2

internal class ScreenGuideContent(
    private val callback: () -> Unit,
    private val flags: Int,
    private val secondCallback: () -> Unit
) : Lambda<Unit>(2), Function2<i_2?, Int, Unit> {
    override fun invoke(composer: i_2?, changed: Int) {

        // The body runs when (changed & 0xb) != 2; with changed = 2 it runs only if h() returns
        // false, otherwise D() is called.
        if (changed and 0xb xor 2 != 0 || !composer!!.h()) {
            val emptyModifier = f_2.j
            val modifier =
                c0_2.q(
                    c0_2.m(emptyModifier, 0.0f, 1, null), null, false, 3, null)
            val colors = r0.c0_2.b
            val modifier2 = o.b_2.d(modifier, colors.f(), null, 2, null)
            val centerHorizontally = m0.a_2.a.b()
            composer!!.u(-1113030915)
            val measurePolicy = r.i_2.a(r.a_2.a.d(),
                centerHorizontally, composer, 48)
            composer.u(1376089394)
            val density = composer.w(e0_2.c())
            val layoutDirection = composer.w(e0_2.f())
            val viewConfiguration = composer.w(e0_2.h())
            val nodeCompanion = f1.a_2.g
            val constructor = nodeCompanion.a()
            val skippableUpdate = d1.p_2.a(modifier2)
          
            // Emit the column's layout node
            if (composer.i() !is e_2)
            {
                // h_2.b() is reached only when i() is not an e_2, and before any node is created.
                h_2.b()
            }
            composer.z()
            // f() selects between creating the node from nodeCompanion.a() through j and calling
            // n() instead.
            if (composer.f()) {
                composer.j(constructor)
            } else {
                composer.n()
            }
            composer.A()
            // The four t1_2.c writes pair each value with its nodeCompanion entry and sit between
            // A() and c(), ahead of all child content.
            val updater = t1_2.a(composer)
            t1_2.c(updater, measurePolicy, nodeCompanion.d())
            t1_2.c(updater, density, nodeCompanion.b())
            t1_2.c(updater, layoutDirection, nodeCompanion.c())
            t1_2.c(updater, viewConfiguration, nodeCompanion.f())
            composer.c()
            // skippableUpdate, built by d1.p_2.a from modifier2, receives the composer wrapped
            // through a1_2.
            skippableUpdate.invoke(a1_2.a(a1_2.b(composer)), composer, 0)
            composer.u(2058660585)

            composer.u(276693625)

            val padding = 8f
            val text = "Drag the device to the screen"
            y.c0_2.b(text, r.s_2.h(emptyModifier, g_2.e(padding)), colors.a(), v1.q_2.c(18), null, null, null, 0L,
                    null, null, 0L, 0, false, 0, null, null, composer, 3510, 0, 65520)

            y.c0_2.b("Full screen, 2-/ 4-split screen supported", r.s_2.h(emptyModifier, g_2.e(padding)),
                    colors.a(), v1.q_2.c(14), null, null, null, 0L, null, null, 0L, 0, false, 0, null, null,
                    composer, 3510, 0, 65520)

            f0_2.a(c0_2.n(emptyModifier, g_2.e(40)), composer, 6)

            o.k_2.a(i1.c_2.c(R.drawable.ic_conference_control_guide, composer, 0), "", null, null, null, 0.0f,
                    null, composer, 56, 124)

            f0_2.a(c0_2.n(emptyModifier, g_2.e(22)), composer, 6)

            // A new ScreenGuideCallbackForwarder is built only when J(callback) is true or v()
            // returns the i_2.a.a() marker. Otherwise the value from v() is reused, so o() is
            // given a new value only when callback changes.
            composer.u(-3686930)
            val invalid = composer.J(callback)
            var rememberedValue = composer.v()
            if (invalid || rememberedValue === i_2.a.a()) {
                rememberedValue = ScreenGuideCallbackForwarder(callback)
                composer.o(rememberedValue)
            }
            composer.I()
            val callback_3 = rememberedValue as () -> Unit
            val buttonHeight = 55f
            // The button's modifier applies buttonHeight (55) and the same padding (8) used on
            // both texts.
            val modifier_6 = r.s_2.h(c0_2.n(c0_2.m(emptyModifier, 0.0f, 1, null), g_2.e(buttonHeight)),
                    g_2.e(padding))
            val rememberComposableLambda = GuideButtonContents.primaryButtonContent()
            y.f_2.a(callback_3, modifier_6, false, null, null, null, null, null, null, rememberComposableLambda,
                    composer, 805306416, 508)

            // Repeats the remember pattern for secondCallback, with SecondCallbackForwarder and
            // the secondary button content.
            composer.u(-3686930)
            val invalid_2 = composer.J(secondCallback)
            var rememberedValue_2 = composer.v()
            if (invalid_2 || rememberedValue_2 === i_2.a.a()) {
                rememberedValue_2 = SecondCallbackForwarder(secondCallback)
                composer.o(rememberedValue_2)
            }
            composer.I()
            y.f_2.a(rememberedValue_2 as () -> Unit, r.s_2.h(c0_2.n(c0_2.m(emptyModifier, 0.0f, 1, null),
                    g_2.e(buttonHeight)), g_2.e(padding)), false, null, null, null, null, null, null,
                    GuideButtonContents.secondaryButtonContent(), composer, 805306416, 508)
            // These closing calls follow the u calls and the node set-up made above; keep them in
            // step when adding or removing any of those openings.
            composer.I()
            composer.I()
            composer.p()
            composer.I()
            composer.I()
        } else {
            composer.D()
        }
    }
}
