/*
 * Holds five values for a dialog, each in a container made by h1_2.e: a visibility flag starting
 * false, a background color and a content color both starting from the f_2 companion value c(), a
 * nullable content function and a nullable dialog value. Getters read a container and setters
 * replace its value. Colors are stored wrapped by f_2.d and read back as longs through s(). No
 * method ties the fields together, so callers choose the order of setting content, colors and
 * visibility.
 */
package app.ui;

import a0.h1_2;
import a0.i_2;
import a0.m0_2;

import ha.x_2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import q0.f_2;

import sa.p_2;

public final class ScreenState {
    @NotNull
    private final m0_2 dialogValue;
    @NotNull
    private final m0_2 backgroundColor;
    @NotNull
    private final m0_2 content;
    @NotNull
    private final m0_2 contentColor;
    @NotNull
    private final m0_2 isShown = h1_2.e(Boolean.FALSE, null, 2, null);

    public ScreenState() {
        f_2.a_2 companion = f_2.b;
        this.backgroundColor = h1_2.e(f_2.d(companion.c()), null, 2, null);
        this.contentColor = h1_2.e(f_2.d(companion.c()), null, 2, null);
        this.content = h1_2.e(null, null, 2, null);
        this.dialogValue = h1_2.e(null, null, 2, null);
    }

    @Nullable
    public final Object getDialogValue() {
        return this.dialogValue.getValue();
    }

    public final long getContentColor() {
        // The cast holds because the constructor and setContentColor, the only writers, both store
        // f_2.d results. The same holds for the background color.
        return ((f_2) this.contentColor.getValue()).s();
    }

    public final long getBackgroundColor() {
        return ((f_2) this.backgroundColor.getValue()).s();
    }

    @Nullable
    public final p_2<i_2, Integer, x_2> getContent() {
        return (p_2) this.content.getValue();
    }

    public final boolean isShown() {
        // The container only ever holds the initial FALSE or a value boxed by setShown.
        return ((Boolean) this.isShown.getValue()).booleanValue();
    }

    public final void setDialogValue(@Nullable Object obj) {
        this.dialogValue.setValue(obj);
    }

    public final void setContentColor(long value) {
        this.contentColor.setValue(f_2.d(value));
    }

    public final void setBackgroundColor(long value) {
        this.backgroundColor.setValue(f_2.d(value));
    }

    public final void setContent(@Nullable p_2<? super i_2, ? super Integer, x_2> content) {
        this.content.setValue(content);
    }

    public final void setShown(boolean value) {
        this.isShown.setValue(Boolean.valueOf(value));
    }
}
