/*
 * Holds up to four optional actions, one for each side of a rectangle, and any of them may be
 * null. A second constructor fills in defaults from a bit mask before delegating to the main one.
 */
package app.layout;

import ha.x_2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import q0.h_2;

import ta.g_2;
import ta.n_2;

public final class RectAnchors {
    @Nullable
    private sa.a_2<x_2> leftAction;
    @Nullable
    private sa.a_2<x_2> topAction;
    @Nullable
    private sa.a_2<x_2> rightAction;
    @Nullable
    private sa.a_2<x_2> bottomAction;

    public RectAnchors(@NotNull h_2 rect, @Nullable sa.a_2<x_2> leftAction, @Nullable sa.a_2<x_2> topAction, @Nullable sa.a_2<x_2> rightAction, @Nullable sa.a_2<x_2> bottomAction) {
        n_2.f(rect, "rect");
        this.leftAction = leftAction;
        this.topAction = topAction;
        this.rightAction = rightAction;
        this.bottomAction = bottomAction;
    }

    // Default-argument constructor: each set bit of the mask selects the default for that argument.
    public RectAnchors(h_2 rect, sa.a_2 action, sa.a_2 action2, sa.a_2 action3, sa.a_2 action4, int i, g_2 defaultConstructorMarker) {
        // A mask of 6 turns action and action2 into null and keeps rect, action3 and action4; bit
        // 1 substitutes h_2.e.a() for rect.
        this((i & 1) != 0 ? h_2.e.a() : rect, (i & 2) != 0 ? null : action, (i & 4) != 0 ? null : action2, (i & 8) != 0 ? null : action3, (i & 16) != 0 ? null : action4);
    }
}
