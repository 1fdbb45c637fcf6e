/*
 * Raises the connection MTU and returns an MtuResult with the status and MTU size, but only when
 * the MtuReader's current value is below the requested one. Otherwise execute calls requestMtu and
 * blocks on an Exchanger until onMtuChanged delivers the stack's answer. Null means the request
 * could not be started.
 */
package ble.command;

import android.bluetooth.BluetoothGatt;

import java.util.Objects;
import java.util.concurrent.Exchanger;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import logging.Logger;
import results.MtuResult;

/**
 * Increases MTU value for GATT connection
 */
public class IncreaseMtuCommand extends BleCommand<MtuResult> {
    private static final String TAG = "IncreaseMtuCommand";

    private final Exchanger<MtuResult> resultExchanger = new Exchanger<>();

    private final int mtu;
    private final MtuReader reader;

    public IncreaseMtuCommand(int mtu, MtuReader reader) {
        this.mtu = mtu;
        this.reader = Objects.requireNonNull(reader);
    }

    @Override
    public boolean expectsResult() {
        return true;
    }

    @Override
    public MtuResult execute(BluetoothGatt gatt, long timeout, TimeUnit timeUnit) throws InterruptedException, TimeoutException {
        final int currentMtu = reader.getCurrentMtu();
        // Example: requesting 185 while the current MTU is 247 sends nothing and reports 247 with
        // GATT_SUCCESS, so the result can exceed the request.
        if (currentMtu >= mtu) {
            Logger.debug(TAG, "Current MTU " + currentMtu + " is greater/equals requested " + mtu + ". Skip operation.");
            return new MtuResult(BluetoothGatt.GATT_SUCCESS, currentMtu);
        }
        Logger.debug(TAG, gatt.getDevice().getAddress() + " execute " + IncreaseMtuCommand.class.getSimpleName() + " with MTU " + mtu);
        if (!gatt.requestMtu(mtu)) {
            Logger.warn(TAG, gatt.getDevice().getAddress() + " impossible to request the new MTU value: " + mtu);
            return null;
        }
        return resultExchanger.exchange(null, timeout, timeUnit);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        try {
            // The mtu argument is the size the stack reports, which can differ from the requested
            // field. The one-second wait keeps this callback from blocking when execute has
            // stopped waiting.
            resultExchanger.exchange(new MtuResult(status, mtu), 1000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Logger.error(TAG, "", e);
            Thread.currentThread().interrupt();
        } catch (TimeoutException e) {
            Logger.warn(TAG, "", e);
        }
    }

    public interface MtuReader {
        int getCurrentMtu();
    }
}
