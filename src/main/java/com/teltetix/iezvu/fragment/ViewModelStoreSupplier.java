/*
 * Function0 that yields a ViewModelStore: each invoke calls the owner producer, casts the result
 * to ViewModelStoreOwner and returns that owner's store. ConferenceControlFragment hands it to
 * createViewModelLazy, so the ClientsViewModel is kept in the fragment's own store. A producer
 * whose result is not a ViewModelStoreOwner fails with a ClassCastException.
 */
package com.teltetix.iezvu.fragment;

import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

public final class ViewModelStoreSupplier extends Lambda<ViewModelStore> implements Function0<ViewModelStore> {
    final Function0 $ownerProducer;

    @Override
    @NotNull
    public final ViewModelStore invoke() {
        ViewModelStore viewModelStore = ((ViewModelStoreOwner)this.$ownerProducer.invoke()).getViewModelStore();
        Intrinsics.checkExpressionValueIsNotNull(viewModelStore, "ownerProducer().viewModelStore");
        return viewModelStore;
    }

    public ViewModelStoreSupplier(final Function0 ownerProducer) {
        super(0);
        this.$ownerProducer = ownerProducer;
    }
}
