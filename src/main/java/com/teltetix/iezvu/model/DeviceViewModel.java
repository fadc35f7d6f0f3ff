/*
 * Keeps the selected device, its DeviceHandler and the EzCastPlugin in MutableLiveData so screens
 * can observe them through read-only LiveData views, while the cast-running flag and the
 * ScreenCastService are plain fields that notify no one. The update methods push new values to
 * observers, and the constructor seeds the device with a demo default so the first observer gets a
 * value at once.
 */
package com.teltetix.iezvu.model;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezdisplay.service.ScreenCastService;
import com.teltetix.iezvu.demo.DemoDeviceInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import app.host.EzCastPlugin;
import app.session.DeviceHandler;

public final class DeviceViewModel extends ViewModel {
    @NotNull
    private final MutableLiveData<DeviceInfo> mutableDevice = new MutableLiveData();
    @NotNull
    private final LiveData<DeviceInfo> device;
    @NotNull
    private final MutableLiveData<DeviceHandler> mutableController;
    @NotNull
    private final LiveData<DeviceHandler> controller;
    @NotNull
    private final MutableLiveData<EzCastPlugin> mutableServiceFunc;
    @NotNull
    private final LiveData<EzCastPlugin> serviceFunc;
    /**
     * Plain field, not LiveData: changing it through setCastRunning triggers no observer, so
     * readers must poll isCastRunning.
     */
    private boolean castRunning;
    @Nullable
    private ScreenCastService castService;

    @NotNull
    public final LiveData<EzCastPlugin> getServiceFunc() {
        return this.serviceFunc;
    }

    @NotNull
    public final LiveData<DeviceInfo> getDevice() {
        return this.device;
    }

    @NotNull
    public final LiveData<DeviceHandler> getController() {
        return this.controller;
    }

    @Nullable
    public final ScreenCastService getCastService() {
        return this.castService;
    }

    public final boolean isCastRunning() {
        return this.castRunning;
    }

    /**
     * LiveData.setValue must run on the main thread, so calling any of the three update methods
     * from a background thread throws.
     */
    public final void updateServiceFunc(@NotNull EzCastPlugin baseServiceFunc) {
        this.mutableServiceFunc.setValue(baseServiceFunc);
    }

    public final void updateController(@NotNull DeviceHandler controller) {
        this.mutableController.setValue(controller);
    }

    public final void updateDevice(@NotNull DeviceInfo device) {
        this.mutableDevice.setValue(device);
    }

    public final void setCastRunning(boolean castRunning) {
        this.castRunning = castRunning;
    }

    public final void setCastService(@Nullable ScreenCastService castService) {
        this.castService = castService;
    }

    public DeviceViewModel() {
        // mutableDevice is created by its field initializer, which runs before this body, so it
        // can be wrapped here; the other two mutable holders must be created before their
        // read-only views are assigned.
        this.device = (LiveData)this.mutableDevice;
        this.mutableController = new MutableLiveData();
        this.controller = (LiveData)this.mutableController;
        this.mutableServiceFunc = new MutableLiveData();
        this.serviceFunc = (LiveData)this.mutableServiceFunc;
        this.mutableDevice.setValue(DemoDeviceInfo.createDefault());
    }
}
