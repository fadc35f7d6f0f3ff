/*
 * Navigates from a fragment with the NavController of its enclosing navigation host, after
 * Kotlin's parameter checks reject null arguments.
 */
package app.util2;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavDirections;
import androidx.navigation.fragment.NavHostFragment;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class FragmentNavigationKt {

    public static final void navigateTo(@NotNull Fragment $this$navigate, @NotNull NavDirections directions) {
        Intrinsics.checkNotNullParameter($this$navigate, "<this>");
        Intrinsics.checkNotNullParameter(directions, "directions");
        // findNavController throws if the fragment is not inside a navigation host.
        NavHostFragment.findNavController($this$navigate).navigate(directions);
    }
}
