/*
 * Static helpers that stand in for the phone and its user in Robolectric tests. ready() grants the
 * Bluetooth and location permissions and turns both on. launch() and start() bring up
 * MainActivity2 as the launcher does, and choose() hands an action to MainFragment. runStarted()
 * runs the service the app last asked Android to start, and await() drives the main looper
 * alongside real worker threads until a condition holds. The remaining helpers read what the
 * screen shows or build zips, cache files and DSMap2 readings.
 */
package com.mellelor.configapp;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralevel.android.mrframework.DeviceInfo;
import com.mellelor.configapp.serviceactions.ServiceAction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import util.hex.Bytes;

/**
 * The Android host of the tests: what a user's phone has granted and switched on, the app started
 * from the launcher, and what a user does and sees in it.
 */
public final class Host {

    /**
     * Only static members; no instances.
     */
    private Host() {
    }

    /** Bluetooth and location permissions granted, Bluetooth and location on. */
    public static void ready() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
    }

    /** Starts MainActivity2 as the launcher does. */
    public static ActivityController<MainActivity2> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity2.class);
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(MainActivity2.class, intent).setup();
    }

    /** The app started from the launcher on a phone that is {@link #ready()}, its first page shown. */
    public static MainActivity2 start() {
        // ready() comes first because the first page depends on what is granted, as AppStartTest
        // shows.
        ready();
        MainActivity2 activity = launch().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The actions screen's choice of an action for these readers, handed to MainFragment. */
    public static void choose(MainActivity2 activity, ServiceAction action, DeviceInfo... devices) throws Exception {
        MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // handleServiceAction is private, so it is reached by reflection; renaming it or changing
        // its parameters makes getDeclaredMethod throw NoSuchMethodException.
        Method handle = MainFragment.class.getDeclaredMethod("handleServiceAction", DeviceInfo[].class,
                ServiceAction.class);
        handle.setAccessible(true);
        handle.invoke(main, devices, action);
        // Executing pending transactions puts the child fragment in place before the caller looks
        // for it.
        main.getChildFragmentManager().executePendingTransactions();
    }

    /** The intent of the service of this class that the app started last. */
    public static Intent started(Class<? extends Service> type) {
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        // Scans from the newest start backwards, so a service started again yields its latest
        // intent.
        for (int i = started.size() - 1; i >= 0; i--) {
            if (type.getName().equals(started.get(i).getComponent().getClassName())) {
                return started.get(i);
            }
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    /** The service the app last started of this class, created and handed that start as Android does. */
    public static <T extends Service> ServiceController<T> runStarted(Class<T> type) {
        // startCommand(0, 1) delivers the intent with no flags and start id 1.
        return Robolectric.buildService(type, started(type)).create().startCommand(0, 1);
    }

    /**
     * Runs the main looper, its clock going on no faster than real time, while the app's worker
     * threads and the stand-in readers work, until {@code done} holds (60 s at most).
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        // The first pass idles without moving the clock. Each later pass sleeps 10 ms of real time
        // and then advances the looper by 10 ms, so the looper's clock never runs ahead of the
        // wall-clock deadline. done is checked after each idle, and the timeout only before a
        // sleep.
        for (ShadowLooper.idleMainLooper(); !done.getAsBoolean(); ShadowLooper.idleMainLooper(10, MILLISECONDS)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    /** Drags the row across the list, as a finger swipes it away. */
    public static void swipe(RecyclerView list, View row) {
        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        // The finger goes down 5 px from the left at the row's vertical centre and moves in ten 20
        // ms steps to 5 plus the list's width; on a 1000 px list the steps are 105, 205 up to
        // 1005. It lifts at the width at 220 ms.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    5 + i * list.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, list.getWidth(), y, 0));
        // A second of looper time lets the swipe's animation and callbacks finish.
        ShadowLooper.idleMainLooper(1, SECONDS);
    }

    /** The texts the view shows, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only shown TextViews with text count. A TextView, a Button or EditText included, is
        // never descended into, and a group's hidden children drop out because isShown also checks
        // ancestors.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            texts.add(String.valueOf(((TextView) view).getText()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The texts shown in each row of the list, joined by spaces. */
    public static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // A null list gives an empty result.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            rows.add(String.join(" ", texts(list.getChildAt(i))));
        }
        return rows;
    }

    /** A zip of these entries: each a name, then its content (a String or bytes). */
    public static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // Entries come in name and content pairs; an odd count fails with
            // ArrayIndexOutOfBoundsException, and content other than a String or byte[] fails with
            // ClassCastException.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write(entries[i + 1] instanceof String text ? text.getBytes(StandardCharsets.UTF_8)
                        : (byte[]) entries[i + 1]);
            }
        }
        // Closing the ZipOutputStream writes the central directory before the bytes are taken.
        return out.toByteArray();
    }

    /** A file of the app's cache folder holding these bytes. */
    public static File file(String name, byte[] content) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // An existing file of that name is overwritten.
        Files.write(file.toPath(), content);
        return file;
    }

    /** A little-endian DSMap2 v2 blob read by its own table: key to the value's bytes in hex. */
    public static Map<Integer, String> dsMap(byte[] blob) {
        ByteBuffer in = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN);
        // The header must be a zero short followed by version byte 2, the layout DSMap2Test
        // checks.
        if (in.getShort() != 0 || in.get() != 2) throw new AssertionError("not a DSMap2 v2 blob");
        int count = in.getShort();
        // Values start after the 5-byte header and 6 bytes per row, and row offsets count from
        // there. For DSMap2Test's deduplicated blob, count 2 puts the heap at 17. Both rows, keys
        // 1 and 258, then read the single byte 07.
        int heap = 5 + 6 * count;
        Map<Integer, String> map = new TreeMap<>();
        for (int i = 0; i < count; i++) {
            // Keys are read unsigned, so 0x0102 comes out as 258 and a key above 0x7FFF stays
            // positive.
            int key = in.getShort() & 0xFFFF;
            int offset = heap + in.getShort();
            byte[] value = new byte[in.getShort()];
            System.arraycopy(blob, offset, value, 0, value.length);
            map.put(key, Bytes.toHex(value).toUpperCase());
        }
        return map;
    }
}
