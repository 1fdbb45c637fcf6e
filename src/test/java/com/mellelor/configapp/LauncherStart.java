/*
 * Drives the whole app once under Robolectric with native graphics. It writes a firmware catalogue
 * for the server to serve, attaches two readers, launches the main activity and starts the sync
 * service. It waits until the list shows both readers with their pictures and the sync has stored
 * firmware, then draws the decor view into a PNG and prints the screen's texts. Everything it
 * writes goes under target/start, relative to the working directory.
 */
package com.mellelor.configapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import storage.ConfigStore;
import stubs.fwserver.FirmwareServer;
import stubs.reader.StandInReader;
import util.hex.Bytes;

/**
 * The README's start command (not one of the tests): the app started on the Robolectric host as
 * a user's launcher does, on a phone with Bluetooth on and the app's permissions granted, with two
 * stand-in readers in range and the firmware server's stand-in, which the app syncs from. Saves the screen it shows to target/start/screen.png and prints its
 * visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LauncherStart {

    @Test
    public void start() throws Exception {
        // Called before any reader is built or the activity launched, so whatever it prepares is
        // in place for both.
        Host.ready();
        // The firmware server's stand-in, filled with one firmware for both readers, and the app
        // pointed at it: the sync the app starts reads it.
        File served = new File("target/start/firmware-server");
        served.mkdirs();
        byte[] image = "stand-in firmware image".getBytes();
        Files.write(new File(served, "fw3.bin").toPath(), image);
        // The hash field is the hex MD5 of the very bytes written to fw3.bin, so the two always
        // match. The hardware revisions 73 and 75 and the firmware revisions 258 and 512 (0x0102
        // and 0x0200, as set on the readers below) are both listed, so the one entry applies to
        // each reader.
        Files.writeString(new File(served, "mrupdate.json").toPath(), "{\"firmwares\":[{\"hw_revisions\":[73,75],"
                + "\"fw_revisions\":[258,512],\"revision\":3,\"description\":\"Firmware 3\",\"url\":\"fw3.bin\","
                + "\"hash\":\"" + Bytes.toHex(MessageDigest.getInstance("MD5").digest(image)) + "\",\"key\":null}]}");
        FirmwareServer server = new FirmwareServer(served);
        // commit rather than apply writes the URL synchronously, so the service started after the
        // launch reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(FwSyncService.PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(FwSyncService.KEY_SERVER, server.getBaseUrl()).commit();
        // Both readers get the key derived from 1234, the password printed at the end, so the app
        // can open them with it.
        byte[] key = new ConfigStore(RuntimeEnvironment.getApplication()).deriveKey("1234");
        // The first reader advertises at -58 dBm and the second at -71, so the first is the
        // stronger signal.
        new StandInReader("C0:FF:EE:00:00:01").key(key).capabilities(1, 2, 3, 6, 8, 9, 14, 16)
                .hardwareRevision(73).firmwareRevision(0x0102).serial(0x00C0FFEE).attach().advertise(-58);
        new StandInReader("C0:FF:EE:00:00:02").key(key).capabilities(1, 2, 3, 6, 8, 9, 14, 16)
                .hardwareRevision(75).firmwareRevision(0x0200).serial(0x00BADA55).attach().advertise(-71);

        // visible() attaches the window, so the decor view is laid out and has a real size by the
        // time it is drawn below.
        View root = Host.launch().visible().get().getWindow().getDecorView();
        // Started after the URL is stored, so the sync reads the server set above.
        ServiceController<FwSyncService> sync = Host.runStarted(FwSyncService.class);
        // The scan hears both readers, their pictures load on Glide's own threads, the sync ends.
        RecyclerView list = root.findViewById(R.id.readers_list_recycler_view);
        // Glide delivers the pictures from its own threads at no fixed point, so the wait covers
        // both images as well as the row count; the firmware check holds only once the sync has
        // stored its result.
        Host.await(() -> list.getChildCount() == 2
                && ((ImageView) list.getChildAt(0).findViewById(R.id.device_image)).getDrawable() != null
                && ((ImageView) list.getChildAt(1).findViewById(R.id.device_image)).getDrawable() != null
                && !((ApplicationImpl) RuntimeEnvironment.getApplication()).getFirmwares().loadFirmwares().isEmpty());

        // Uses the root's laid-out size; an unlaid root would have width 0, and createBitmap
        // rejects that.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File png = new File("target/start/screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getPath() + " (readers' password: 1234)");
        Host.texts(root).forEach(text -> System.out.println("  " + text));
        System.out.println("Firmwares synced from " + server.getBaseUrl() + ": "
                + ((ApplicationImpl) RuntimeEnvironment.getApplication()).getFirmwares().loadFirmwares());
        // The service is destroyed and the server closed only after everything has been printed,
        // including the server's URL.
        sync.destroy();
        server.close();
    }
}
