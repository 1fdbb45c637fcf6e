/*
 * Application entry point that builds the app-wide configuration and firmware objects once and
 * exposes them through getters. onCreate passes one DbHelper to both the indication and reader
 * configuration stores. It then sends Logger output to a file logger and writes a block of device
 * details. Last, it installs a default uncaught exception handler that logs the exception and then
 * hands it to whichever handler was installed before.
 */
package com.mellelor.configapp;

import android.app.Application;
import android.os.Build;

import com.mellelor.configapp.firmwares.FirmwareKeysProvider;
import com.mellelor.configapp.firmwares.FirmwareListProvider;
import com.mellelor.configapp.indication.IndConfigsProvider;
import com.mellelor.configapp.readerconfig.MrConfigsRepository;

import java.io.IOException;

import app.data.AppUtils;
import app.data.FileLogger;

import di.DbHelper;

import logging.LogLevel;
import logging.Logger;

public final class ApplicationImpl extends Application {

    private IndConfigsProvider indication;
    private FirmwareKeysProvider firmwareRegistry;
    private FirmwareListProvider firmwares;
    private MrConfigsRepository readerConfig;

    /**
     * handler may be null when no default handler existed; then the exception is only logged.
     */
    private static void forwardUncaughtException(
            Thread.UncaughtExceptionHandler handler,
            Thread t,
            Throwable e
    ) {
        // The log line is written first, because the previous handler usually ends the process.
        Logger.error("ApplicationImpl", "Uncaught exception in " + t, e);

        if (handler != null) handler.uncaughtException(t, e);
    }

    public IndConfigsProvider getIndication() { return indication; }

    public FirmwareKeysProvider getFirmwareRegistry() { return firmwareRegistry; }

    public FirmwareListProvider getFirmwares() { return firmwares; }
    
    public MrConfigsRepository getReaderConfig() { return readerConfig; }

    @Override public void onCreate() {
        super.onCreate();

        // One DbHelper instance is shared by both database-backed providers created below.
        final DbHelper dbHelper = new DbHelper(this);

        new PreferenceObserver(this);

        indication = new IndConfigsProvider(this, dbHelper);
        readerConfig = new MrConfigsRepository(this, dbHelper);

        firmwareRegistry = new FirmwareKeyStore(this);
        firmwares = new FirmwareRepository(this);

        // If the file logger cannot be created, the error goes to whatever output Logger had
        // before, and the system info block is skipped.
        try {
            FileLogger logger = new FileLogger(
                    this,
                    LogLevel.VERBOSE,
                    2 * 1024 * 1024,
                    10);

            Logger.setOutput(logger);

            Logger.info("ApplicationImpl", "\n\n\n-------------------------------------------------");
            Logger.info("ApplicationImpl", "App launch system info:");

            Logger.info("ApplicationImpl", "OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")");
            Logger.info("ApplicationImpl", "OS API Level: " + Build.VERSION.SDK_INT);
            Logger.info("ApplicationImpl", "Brand: " + Build.BRAND);
            Logger.info("ApplicationImpl", "Manufacturer: " + Build.MANUFACTURER);
            Logger.info("ApplicationImpl", "Device: " + Build.DEVICE);
            Logger.info("ApplicationImpl", "Model: " + Build.MODEL);
            Logger.info("ApplicationImpl", "Product: " + Build.PRODUCT);
            Logger.info("ApplicationImpl", "ID: " + AppUtils.getAndroidId(this).toUpperCase());
        } catch (IOException e) {
            Logger.error("ApplicationImpl", "", e);
        }

        // Captured before the replacement, so the new handler can chain to it; the lambda closes
        // over this local value.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Installed at the end of onCreate, so exceptions thrown earlier in onCreate do not pass
        // through it.
        Thread.setDefaultUncaughtExceptionHandler(

                (t, e) -> forwardUncaughtException(handler, t, e)
        );
    }
}
