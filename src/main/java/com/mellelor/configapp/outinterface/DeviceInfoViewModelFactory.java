/*
 * Creates view models by reflection, passing the same DeviceInfo array and Application to the
 * constructor of the requested class that takes exactly (DeviceInfo[], Application). Any failure,
 * whether lookup, access or construction, leaves create through sneakyThrow without being wrapped.
 */
package com.mellelor.configapp.outinterface;

import android.app.Application;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.dralevel.android.mrframework.DeviceInfo;

import java.lang.reflect.Constructor;

import kotlin.jvm.internal.Intrinsics;

final class DeviceInfoViewModelFactory implements ViewModelProvider.Factory {
    private final DeviceInfo[] devices;
    private final Application application;

    public DeviceInfoViewModelFactory(DeviceInfo[] devices, Application application) {
        Intrinsics.checkNotNullParameter(devices, "devices");
        Intrinsics.checkNotNullParameter(application, "application");
        this.devices = devices;
        this.application = application;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        try {
            Intrinsics.checkNotNullParameter(modelClass, "modelClass");
            // The class must declare a constructor with exactly these two parameter types, or
            // getDeclaredConstructor throws NoSuchMethodException, which reaches the caller as is.
            Constructor<T> constructor = modelClass.getDeclaredConstructor(DeviceInfo[].class, Application.class);
            T instance = constructor.newInstance(this.devices, this.application);
            Intrinsics.checkNotNullExpressionValue(instance, "modelClass.getDeclaredCo…nce(devices, application)");
            return instance;
        } catch (Throwable throwable) {
            // sneakyThrow never returns; the throw is there only so the compiler accepts this path
            // as ending.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked reflection exceptions unchanged without declaring them.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws E {
        throw (E) throwable;
    }
}
