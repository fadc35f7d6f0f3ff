/*
 * Holds two shared content values, each built once at class load by passing a fixed number, false
 * and one button singleton to h0.c_2.c. Each value is cast to the four-type q_2 form and exposed
 * through its getter.
 */
package app.ui;

import a0.i_2;

import ha.x_2;

import org.jetbrains.annotations.NotNull;

import r.a0_2;

import sa.q_2;

public final class DialogButtons {
    @NotNull
    public static final DialogButtons INSTANCE = new DialogButtons();

    @NotNull
    public static q_2<a0_2, i_2, Integer, x_2> dontShowAgainContent = (q_2<a0_2, i_2, Integer, x_2>) (q_2) h0.c_2.c(-985542004, false, DontShowAgainButton.INSTANCE);

    @NotNull
    public static q_2<a0_2, i_2, Integer, x_2> getItContent = (q_2<a0_2, i_2, Integer, x_2>) (q_2) h0.c_2.c(-985541544, false, GetItButton.INSTANCE);

    @NotNull
    public final q_2<a0_2, i_2, Integer, x_2> getDontShowAgainContent() {
        return dontShowAgainContent;
    }

    @NotNull
    public final q_2<a0_2, i_2, Integer, x_2> getGetItContent() {
        return getItContent;
    }
}
