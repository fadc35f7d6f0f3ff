/*
 * Hosts a Compose screen for conference control inside a Fragment. The ClientsViewModel is created
 * lazily in the fragment's own ViewModelStore, with FragmentSupplier feeding
 * ViewModelStoreSupplier. onCreateView first installs a listener that navigates to the preferences
 * destination. It then asks the view model to fetch all clients and returns a ComposeView whose
 * content nests Surface around ConferenceControlContent, which reads the view model back through
 * viewModelOf. As a DeviceHandler callback it navigates up when done, but only for the guest user.
 */
package com.teltetix.iezvu.fragment;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import app.common.AppSettings;
import app.session.DeviceHandler;
import surface.SurfaceKt;
import app.ui.NavigationActions;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.compose.ui.platform.ComposeView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.navigation.fragment.FragmentKt;

import com.teltetix.iezvu.model.ClientsViewModel;
import com.teltetix.iezvu.model.ServiceAction;

import kotlin.Lazy;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ConferenceControlFragment extends Fragment implements DeviceHandler.Callback {
    @NotNull
    private final Lazy viewModel;

    public ConferenceControlFragment() {
        final Function0 fragmentSupplier = new FragmentSupplier(this);
        // The fragment itself is the owner, so the view model lives in this fragment's store. The
        // null last argument leaves the factory to the library default.
        this.viewModel = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(ClientsViewModel.class), new ViewModelStoreSupplier(fragmentSupplier), (Function0)null);
    }

    /**
     * Static accessor that lets ConferenceControlContent reach the private view model.
     */
    public static final ClientsViewModel viewModelOf(ConferenceControlFragment fragment) {
        return fragment.getViewModel();
    }

    private final ClientsViewModel getViewModel() {
        // The first call creates or fetches the ClientsViewModel; later calls return the same
        // instance.
        return (ClientsViewModel)this.viewModel.getValue();
    }

    @Override
    @NotNull
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // Registered before fetchAllClients, so the navigation listener is already in place when
        // the fetch starts.
        this.getViewModel().setListener(new ServiceAction() {
            @Override
            public void run() {
                FragmentKt.findNavController(ConferenceControlFragment.this).navigate(NavigationActions.conferenceControlPrefsAction());
            }
        });
        this.getViewModel().fetchAllClients();
        Context context = this.requireContext();
        Intrinsics.checkNotNullExpressionValue(context, "requireContext()");
        ComposeView composeView = new ComposeView(context);
        // Root composable: wraps the conference content in the surface
        final class ScreenContent extends Lambda implements Function2 {
            ScreenContent() {
                super(2);
            }

            public final void renderBody(@Nullable Composer $composer, int $changed) {
                if (($changed & 11 ^ 2) != 0 || !$composer.getSkipping()) {
                    SurfaceKt.Surface(false, (Function2)ComposableLambdaKt.composableLambda($composer, -819891443, true, new ConferenceControlContent(ConferenceControlFragment.this)), $composer, 48, 1);
                } else {
                    $composer.skipToGroupEnd();
                }

            }

            @Override
            public Object invoke(Object composer, Object changed) {
                this.renderBody((Composer)composer, ((Number)changed).intValue());
                return Unit.INSTANCE;
            }
        }
        composeView.setContent((Function2)ComposableLambdaKt.composableLambdaInstance(-985537499, true, new ScreenContent()));
        return composeView;
    }

    @Override
    public void onDone() {
        // Compares the stored name with the literal "guest"; any other name, including null,
        // leaves the screen in place.
        if (Intrinsics.areEqual(AppSettings.getName(), "guest")) {
            FragmentKt.findNavController(this).navigateUp();
        }
    }

    @Override
    public void onMessage(@Nullable String message) {
    }

    @Override
    public void onError(@Nullable String error) {
    }

}
