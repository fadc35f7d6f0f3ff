/*
 * Function0 that returns the fragment it was built with; ConferenceControlFragment passes it to
 * ViewModelStoreSupplier as the owner producer for its view model.
 */
package com.teltetix.iezvu.fragment;

import androidx.fragment.app.Fragment;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

public final class FragmentSupplier extends Lambda<Fragment> implements Function0<Fragment> {
    final Fragment $this_viewModels;

    @Override
    @NotNull
    public final Fragment invoke() {
        return this.$this_viewModels;
    }

    public FragmentSupplier(final Fragment fragment) {
        super(0);
        this.$this_viewModels = fragment;
    }
}
