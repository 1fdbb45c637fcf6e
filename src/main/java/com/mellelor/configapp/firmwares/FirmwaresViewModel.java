/*
 * Starts a firmware sync through FwSyncService when the view model is created, and keeps a flag
 * that is true until the service reports sync state 2 or 3 in a local broadcast. The receiver is
 * registered before the service is started, so a state broadcast sent after the start is not
 * missed. Once it receives one of those states, it unregisters itself and sets the flag to false.
 * onCleared unregisters it as well, in case the view model is cleared before the sync ends.
 */
package com.mellelor.configapp.firmwares;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mellelor.configapp.FwSyncService;

/**
 * The view model for {@link FirmwareSelectionFragment}.
 */
public final class FirmwaresViewModel extends AndroidViewModel {
    /**
     * Starts true, so observers first show the waiting screen.
     */
    private final MutableLiveData<Boolean> mIsCheckingUpdates = new MutableLiveData<>(true);

    private final LocalBroadcastManager mBroadcastManager;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if (intent.getAction() == null) {
                return;
            }
            if (!intent.getAction().equals(FwSyncService.ACTION_SYNC_STATE_CHANGED)) {
                return;
            }
            // A missing extra gives -1, which matches neither state and keeps the check running.
            final int state = intent.getIntExtra(FwSyncService.EXTRA_SYNC_STATE, -1);
            if (state == 3 || state == 2) {
                // After the flag is set to false, later sync broadcasts are ignored.
                mBroadcastManager.unregisterReceiver(this);
                // setValue is used because LocalBroadcastManager delivers broadcasts on the main
                // thread.
                mIsCheckingUpdates.setValue(false);
            }
        }
    };

    public FirmwaresViewModel(@NonNull Application application) {
        super(application);
        mBroadcastManager = LocalBroadcastManager.getInstance(application);
        mBroadcastManager.registerReceiver(mReceiver, new IntentFilter(FwSyncService.ACTION_SYNC_STATE_CHANGED));
        Intent serviceIntent = new Intent(application, FwSyncService.class);
        serviceIntent.setAction(FwSyncService.ACTION_FORCE_SYNC);
        application.startService(serviceIntent);
    }

    /**
     * @return {@code {@link LiveData}<Boolean>}: if {@code true} firmware update check is still in progress.
     */
    LiveData<Boolean> isCheckingUpdates() {
        return mIsCheckingUpdates;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        mBroadcastManager.unregisterReceiver(mReceiver);
    }
}
