package com.mellelor.configapp.firmwares;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.dralevel.android.mrframework.DeviceInfo;
import com.mellelor.configapp.ApplicationImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import firmware.Firmware;
import kotlin.Pair;
import kotlin.TuplesKt;

/**
 * Provides access to valid firmwares available for specific hardware/firmware revisions.
 */
public final class AvailableFirmwaresViewModel extends AndroidViewModel {
    public static final String TAG = "AvailableFirmwaresViewModel";
    public static final Companion Companion = new Companion();

    private final ExecutorService executor;
    /**
     * Caches one LiveData per revision pair, keyed by the pair TuplesKt.to builds from hwRev and fwRev.
     * Repeated requests for the same revisions share one filtered list.
     */
    private final Map<Pair<Integer,Integer>,LiveData<List<Firmware>>> firmwaresLiveData;
    private final FirmwareListProvider firmwaresProvider;
    private final FirmwareKeysProvider keysProvider;

    public AvailableFirmwaresViewModel(@NonNull Application application) {
        super(application);
        // One thread runs the refreshes of every cached list, so two refreshes never run at the
        // same time.
        executor = Executors.newSingleThreadExecutor();
        firmwaresLiveData = new HashMap<>();
        firmwaresProvider = ((ApplicationImpl) application).getFirmwares();
        keysProvider = ((ApplicationImpl) application).getFirmwareRegistry();
    }

    /**
     * @param forDevice Describes hardware device for which to obtain a list of available firmwares.
     * @return {@link LiveData} with valid firmwares for passed device.
     */
    public final LiveData<List<Firmware>> getAvailableFirmwares(@NonNull DeviceInfo forDevice) {
        // -1 is the default when a revision is missing. Any negative value is rejected and is
        // never cached.
        final int hwRev = forDevice.getInt("hwRev", -1);
        final int fwRev = forDevice.getInt("fwRev", -1);
        if (!(hwRev >= 0 && fwRev >= 0)) {
            throw new IllegalStateException("Illegal device description: " + forDevice);
        }

        Pair<Integer,Integer> key = TuplesKt.to(hwRev, fwRev);
        LiveData<List<Firmware>> value = firmwaresLiveData.get(key);
        if (value == null) {
            value = new FilteredFirmwaresLiveData(executor, firmwaresProvider, keysProvider, hwRev, fwRev);
            firmwaresLiveData.put(key, value);
        }

        return value;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Lets a queued refresh finish, then ends the thread.
        executor.shutdown();
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
