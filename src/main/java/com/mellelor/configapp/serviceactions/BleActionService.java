/*
 * Base service that runs each start request for a Bluetooth task on one background thread owned by
 * the service instance. It stops itself when there is no default adapter, when the adapter is off,
 * or when Bluetooth starts turning off. onCreate registers a Bluetooth state receiver, and
 * onDestroy unregisters it and shuts the executor down. Subclasses put their work in
 * onHandleIntent and must call super from the three lifecycle methods marked CallSuper.
 */
package com.mellelor.configapp.serviceactions;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import logging.Logger;

public abstract class BleActionService extends Service {

  /**
   * Names are built from the class name, so this one becomes
   * com.mellelor.configapp.serviceactions.BleActionService.$ActionDeviceUpdated.
   */
  public static final String ACTION_DEVICE_UPDATED = BleActionService.class.getName()
      + ".$ActionDeviceUpdated";
  public static final String EXTRA_DEVICE = BleActionService.class.getName() + ".$ExtraDevice";

  public static final String ACTION_UPDATE_EVENT = BleActionService.class.getName()
      + "ActionUpdateEvent";
  public static final String EXTRA_EVENT_CODE = BleActionService.class.getName()
      + "ExtraEventCode";
  public static final String EXTRA_PROGRESS = BleActionService.class.getName()
      + "ExtraProgress";

  // Stops the service once the Bluetooth adapter starts turning off.
  private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent == null) {
        return;
      }
      String action = intent.getAction();
      if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
        return;
      }
      // ERROR is the fallback when the intent carries no state extra, so a missing state never
      // matches STATE_TURNING_OFF.
      int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
      if (state == BluetoothAdapter.STATE_TURNING_OFF) {
        stopSelf();
      }
    }
  };

  private static Thread newThread(@NonNull String serviceName, @NonNull Runnable runnable) {
    // A service name of Upload gives the thread name BleActionService[Upload].
    return new Thread(runnable, BleActionService.class.getSimpleName() + "[" + serviceName + "]");
  }

  private final ExecutorService executor;

  @CallSuper
  @Override
  public void onCreate() {
    super.onCreate();
    IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    registerReceiver(bluetoothStateReceiver, filter);
  }

  @CallSuper
  @Override
  public void onDestroy() {
    super.onDestroy();
    unregisterReceiver(bluetoothStateReceiver);
    // shutdownNow interrupts the task in progress and drops queued intents that have not started.
    executor.shutdownNow();
  }

  protected BleActionService(String threadName) {
    // A single-thread executor runs queued intents one at a time, in the order their start
    // commands arrived; it exists from construction, before onCreate runs.
    executor = Executors.newSingleThreadExecutor(runnable -> newThread(threadName, runnable));
  }

  @CallSuper
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter == null) {
      Logger.debug(BleActionService.class.getSimpleName(), "Default Bluetooth adapter is null");
      stopSelf();
      return START_NOT_STICKY;
    }
    if (!adapter.isEnabled()) {
      Logger.debug(BleActionService.class.getSimpleName(), "Default Bluetooth adapter is disabled.");
      stopSelf();
      return START_NOT_STICKY;
    }
    // Work is queued only after both checks pass, and every path returns START_NOT_STICKY, so the
    // system does not restart the service to redeliver a request.
    executor.execute(() -> handleIntent(intent));
    return START_NOT_STICKY;
  }

  protected abstract void onHandleIntent(@Nullable Intent intent);

  private void handleIntent(@Nullable Intent intent) {
    onHandleIntent(intent);
  }

  @Override
  public final IBinder onBind(Intent intent) {
    // Only the started form of the service is supported; any bind attempt throws.
    throw new RuntimeException(getClass().getName() + " does not support binding.");
  }
}
