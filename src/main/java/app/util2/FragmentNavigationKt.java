package app.util2;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavDirections;
import androidx.navigation.fragment.a_2;

import org.jetbrains.annotations.NotNull;

import runtime.NullChecks;

public final class FragmentNavigationKt {

    public static final void navigateTo(@NotNull Fragment $this$navigate, @NotNull NavDirections directions) {
        // The receiver is checked under the name "<this>", then directions, before navigation.
        NullChecks.checkParameter($this$navigate, "<this>");
        NullChecks.checkParameter(directions, "directions");
        a_2.a($this$navigate).navigate(directions);
    }
}
