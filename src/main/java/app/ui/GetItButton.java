/*
 * Supplies the three-argument body that emits the "Get it" label. J casts its arguments and hands
 * them to content, which passes the text, the cell color and the composer to c0_2.b.
 */
package app.ui;

import a0.i_2;

import ha.x_2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import r.a0_2;

import sa.q_2;

import ta.n_2;
import ta.o_2;

import y.c0_2;

final class GetItButton extends o_2 implements q_2 {
    public static final GetItButton INSTANCE = new GetItButton();

    GetItButton() {
        super(3);
    }

    public final void content(@NotNull a0_2 $this$Button, @Nullable i_2 composer, int i) {
        n_2.f($this$Button, "$this$Button");
        // If i masked with 81 leaves exactly 16 and composer.h() is true, composer.D() runs
        // instead of the label. Otherwise the label is emitted.
        if (((i & 81) ^ 16) == 0 && composer.h()) {
            composer.D();
        } else {
            c0_2.b("Get it", null, ConferenceControlFragmentKt.getCellColor(), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, null, null, composer, 390, 0, 65530);
        }
    }

    @Override
    public Object J(Object obj, Object obj2, Object obj3) {
        // The third argument must be a Number, since its int value is the flag word tested above.
        content((a0_2) obj, (i_2) obj2, ((Number) obj3).intValue());
        return x_2.a;
    }
}
